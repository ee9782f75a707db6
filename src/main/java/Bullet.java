import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

/**
 * Fixed pool of ten sprites. Visibility marks a bullet as in flight, so any invisible bullet is
 * free for fire() to reuse.
 */
final class Bullet extends Sprite {

    private static final Image image = BattleTankMIDlet.loadImage("/Bullet.png");
    private final int index; //the index in the bullet array
    private int dx, dy;
    private int damage;
    private boolean playerBullet; //true if the bullet hits enemy tanks
    static TileMap levelMap;

    /**
     * The pool size caps bullets in flight across all tanks together. When all ten are visible,
     * fire() returns null.
     */
    private static Bullet[] pool = new Bullet[10];

    static {
        for (int i = 0; i < pool.length; i++) {
            pool[i] = new Bullet(i);
        }
    }

    private Bullet(int i) {
        super(image, 3, 5);
        index = i;
        // Sprite transforms keep the reference pixel in place. Pinning it to the tip (column 1,
        // row 0 of the 3x5 frame) keeps the tip on the firing point after rotation.
        defineReferencePixel(1, 0);
        setVisible(false);
    }

    //fires a bullet from the given position in the given direction
    static Bullet fire(int x, int y, int dir, int speed, boolean fromPlayer, int damage) {
        Bullet b = null;
        //find a free bullet
        for (int i = 0; i < pool.length; i++) {
            if (!pool[i].isVisible()) {
                b = pool[i];
                break;
            }
        }
        // Callers must accept null here. PlayerTank stores it and tries again on a later press.
        if (b == null) {
            return null;
        }

        //configure the bullet
        b.playerBullet = fromPlayer;
        b.damage = damage;
        switch (dir) {
            case 0: //up
                b.dx = 0;
                b.dy = -speed;
                b.setTransform(TRANS_NONE);
                break;
            case 1: //right
                b.dx = speed;
                b.dy = 0;
                b.setTransform(TRANS_ROT90);
                break;
            case 2: //down
                b.dx = 0;
                b.dy = speed;
                b.setTransform(TRANS_ROT180);
                break;
            case 3: //left
                b.dx = -speed;
                b.dy = 0;
                b.setTransform(TRANS_ROT270);
                break;
        }
        b.setRefPixelPosition(x, y);
        b.setVisible(true);

        return b;
    }

    static void addToLayer(LayerManager layerManager) {
        for (int i = 0; i < pool.length; i++) {
            layerManager.append(pool[i]);
        }
    }

    /**
     * Per bullet: move, then bounds, tanks, breakable tiles, other bullets. A bullet removed at
     * one step skips the rest, so later checks never see off-map coordinates.
     */
    static void updateAll() {
        bullets:
        for (int i = 0; i < pool.length; i++) {
            Bullet b = pool[i];
            if (!b.isVisible()) {
                continue;
            }

            //move
            b.move(b.dx, b.dy);
            int x = b.getRefPixelX();
            int y = b.getRefPixelY();

            //has the bullet left the map?
            if (x < 0 || x >= levelMap.getWidth() || y < 0 || y >= levelMap.getHeight()) {
                b.explode();
                continue;
            }

            //let's see if it has hit any tank
            if (b.playerBullet) { //this is a player bullet
                for (int enemyIdx = 1; enemyIdx < 4; enemyIdx++) {
                    EnemyTank enemy = Tank.getTank(enemyIdx);
                    // With pixelLevel false the test uses bounding rectangles. Invisible sprites
                    // never collide, so hidden tanks and free pool slots are skipped.
                    if (enemy != null && b.collidesWith(enemy, false)) {

                        //the enemy has been hit
                        enemy.onShot();
                        b.explode();
                        // The labelled continue leaves the enemy loop and skips the remaining
                        // checks for this bullet.
                        continue bullets;
                    }
                }
            } else { //this is an enemy bullet
                PlayerTank player = Tank.getPlayer();
                if (b.collidesWith(player, false)) {
                    player.onShot();
                    b.explode();
                    continue;
                }
            }

            //has the bullet hit the map? If so, destroy the bullet
            if (levelMap.hitBreakable(x, y, b.damage)) {
                b.explode();
                continue;
            }

            //has the bullet hit any other projectile? (checking only bullets with higher indices)
            for (int idx = b.index + 1; idx < pool.length; idx++) {
                if (b.collidesWith(pool[idx], false)) {
                    //destroy both projectiles
                    b.explode();
                    pool[idx].explode();
                    break;
                }
            }
        }
    }

    /**
     * Hiding first frees the pool slot. The explosion appears at the tip.
     */
    private void explode() {
        setVisible(false);
        Explosion.spawn(getRefPixelX(), getRefPixelY(), 0);
    }

    /**
     * Frees every slot without explosions, ready for a new stage.
     */
    public static void hideAll() {
        for (int i = 0; i < pool.length; i++) {
            pool[i].setVisible(false);
        }
    }
}
