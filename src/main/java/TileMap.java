import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.game.TiledLayer;

/**
 * The level: 13x13 cells of 16 pixels. A level file holds one character a cell in 13 lines: '#' a
 * brick, '~' water, anything else an empty cell.
 */
final class TileMap extends TiledLayer {

    private static final int CELLS = 13;
    private static final int CELL_SIZE = 16;
    //static tiles of the image; water takes tiles 2 and 3 in turn
    private static final int BRICK = 1;
    private static final int WATER = 2;

    //the animated tile that every water cell holds
    private final int water;
    private int frameCounter;

    TileMap() {
        super(CELLS, CELLS, BattleTankMIDlet.loadImage("/tiles.png"), CELL_SIZE, CELL_SIZE);
        water = createAnimatedTile(WATER);
    }

    //reads a level file
    void load(InputStream is) throws IOException {
        fillCells(0, 0, CELLS, CELLS, 0);
        int col = 0;
        int row = 0;
        int c;
        while (row < CELLS && (c = is.read()) != -1) {
            if (c == '\n') {
                row++;
                col = 0;
            } else if (c != '\r' && col < CELLS) {
                setCell(col++, row, c == '#' ? BRICK : c == '~' ? water : 0);
            }
        }
    }

    //true on a brick; a damage above 0 breaks it
    boolean hitBreakable(int x, int y, int damage) {
        int col = x / CELL_SIZE;
        int row = y / CELL_SIZE;
        if (getCell(col, row) != BRICK) {
            return false;
        }
        if (damage > 0) {
            setCell(col, row, 0);
        }
        return true;
    }

    //true when the rectangle leaves the map or touches a brick or water
    boolean collides(int x, int y, int w, int h) {
        if (x < 0 || y < 0 || x + w > getWidth() || y + h > getHeight()) {
            return true;
        }
        for (int row = y / CELL_SIZE; row <= (y + h - 1) / CELL_SIZE; row++) {
            for (int col = x / CELL_SIZE; col <= (x + w - 1) / CELL_SIZE; col++) {
                if (getCell(col, row) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    //water changes frame every eight game frames
    void animate() {
        if ((++frameCounter & 7) == 0) {
            setAnimatedTile(water, getAnimatedTile(water) == WATER ? WATER + 1 : WATER);
        }
    }
}
