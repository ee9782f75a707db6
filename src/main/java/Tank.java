import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

/**
 * Base of all tanks. Slot 0 holds the player, slots 1 to 3 the enemies on the map. The image holds
 * 16x16 frames: 0-3 player, 4-7 LightTank, 8-11 SmartTank (up, right, down, left).
 */
abstract class Tank extends Sprite {

    private static final Image image = BattleTankMIDlet.loadImage("/tanks.png");
    //number of enemies each stage brings
    private static final int STAGE_ENEMIES = 10;
    //one step along each direction: up, right, down, left
    static final int[] stepX = {0, 1, 0, -1};
    static final int[] stepY = {-1, 0, 1, 0};

    static TileMap map;
    static LayerManager layerManager;
    private static final Tank[] tanks = new Tank[4];
    //enemies of this stage not spawned yet
    private static int enemiesLeft;

    protected int speed;
    protected int direction;
    protected boolean fireLatched;
    protected int frameCounter;

    Tank() {
        super(image, 16, 16);
        defineReferencePixel(8, 8);
        setDirection(0);
    }

    //one frame sequence for each direction
    protected abstract int[][] getFrameSequences();

    //called when this tank's explosion has played
    public abstract void onDestroyed();

    //a new layer manager means a new game
    static void setLayerManager(LayerManager aLayerManager) {
        layerManager = aLayerManager;
        reset();
    }

    static PlayerTank getPlayer() {
        return (PlayerTank) tanks[0];
    }

    //the enemy in slot i (1 to 3), null for an empty slot
    static EnemyTank getTank(int i) {
        return (EnemyTank) tanks[i];
    }

    //at a new stage the player comes back as after a destruction
    static void respawnPlayer() {
        //onDestroyed appends the player again
        layerManager.remove(tanks[0]);
        tanks[0].onDestroyed();
    }

    /**
     * Fills slot i with the stage's next enemy at the top edge. When the stage has none left and
     * every slot is empty, the next stage starts.
     */
    static void spawnNext(int i) {
        tanks[i] = null;
        if (enemiesLeft > 0) {
            enemiesLeft--;
            EnemyTank enemy;
            if (BattleTankMIDlet.randomInt(2) == 0) {
                enemy = new LightTank();
            } else {
                enemy = new SmartTank();
            }
            enemy.slot = i;
            enemy.setPosition((i - 1) * 96, 0);
            enemy.setDirection(2);
            layerManager.append(enemy);
            tanks[i] = enemy;
        } else if (tanks[1] == null && tanks[2] == null && tanks[3] == null) {
            enemiesLeft = STAGE_ENEMIES;
            BattleTankMIDlet.getInstance().gameCanvas.startStage();
        }
    }

    //moves the enemies; the player is moved by the game canvas
    static void updateAll() {
        for (int i = 1; i < tanks.length; i++) {
            //a hidden enemy is exploding
            if (tanks[i] != null && tanks[i].isVisible()) {
                tanks[i].update();
            }
        }
    }

    //a new game: a new player, empty slots and a full stage
    static void reset() {
        for (int i = 0; i < tanks.length; i++) {
            if (tanks[i] != null) {
                layerManager.remove(tanks[i]);
                tanks[i] = null;
            }
        }
        tanks[0] = new PlayerTank();
        enemiesLeft = STAGE_ENEMIES;
    }

    public void update() {
        frameCounter++;
    }

    /**
     * Moves speed pixels along the direction. Returns false, without moving, when the new place
     * collides with the map or with another visible tank.
     */
    protected boolean tryMove() {
        int dx = stepX[direction] * speed;
        int dy = stepY[direction] * speed;
        if (map.collides(getX() + dx, getY() + dy, getWidth(), getHeight())) {
            return false;
        }
        move(dx, dy);
        for (int i = 0; i < tanks.length; i++) {
            if (tanks[i] != null && tanks[i] != this && collidesWith(tanks[i], false)) {
                move(-dx, -dy);
                return false;
            }
        }
        return true;
    }

    //turns the tank; -1 leaves the heading as it is
    protected void setDirection(int dir) {
        if (dir != -1) {
            direction = dir;
            setFrameSequence(getFrameSequences()[dir]);
        }
    }
}
