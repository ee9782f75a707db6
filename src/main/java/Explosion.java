import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

/**
 * Fixed pool of explosion sprites, type 0 for a bullet and type 1 for a tank. When its frames have
 * played an explosion hides and tells its owner, if it has one.
 */
final class Explosion extends Sprite {

    private static final Image image = BattleTankMIDlet.loadImage("/explosion.png");
    //the frames each type plays, one a game frame
    private static final int[][] sequences = {{0, 1, 0},
        {1, 1, 2, 2, 3, 3, 2, 2, 3, 3, 2, 2, 1, 1}};
    private static final Explosion[] pool = new Explosion[16];

    //the tank told when this explosion ends, or null
    public Tank owner;

    static {
        for (int i = 0; i < pool.length; i++) {
            pool[i] = new Explosion();
        }
    }

    private Explosion() {
        super(image, 16, 16);
        defineReferencePixel(8, 8);
        setVisible(false);
    }

    //centres an explosion on x,y; with none free the first one is ended early
    static Explosion spawn(int x, int y, int type) {
        Explosion e = pool[0];
        for (int i = 0; i < pool.length; i++) {
            if (!pool[i].isVisible()) {
                e = pool[i];
                break;
            }
        }
        e.finish();
        e.setFrameSequence(sequences[type]);
        e.setRefPixelPosition(x, y);
        e.setVisible(true);
        return e;
    }

    static void addAllTo(LayerManager layerManager) {
        for (int i = 0; i < pool.length; i++) {
            layerManager.append(pool[i]);
        }
    }

    //one step a frame
    static void updateAll() {
        for (int i = 0; i < pool.length; i++) {
            Explosion e = pool[i];
            if (e.isVisible()) {
                if (e.getFrame() == e.getFrameSequenceLength() - 1) {
                    e.finish();
                } else {
                    e.nextFrame();
                }
            }
        }
    }

    //hides every explosion; no owner is told
    static void hideAll() {
        for (int i = 0; i < pool.length; i++) {
            pool[i].setVisible(false);
            pool[i].owner = null;
        }
    }

    private void finish() {
        setVisible(false);
        if (owner != null) {
            Tank destroyed = owner;
            owner = null;
            destroyed.onDestroyed();
        }
    }
}
