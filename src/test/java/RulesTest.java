import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The rules the jobs rest on, checked with the game loop paused.
 */
public class RulesTest {

    private static int bulletsInFlight() throws Exception {
        Bullet[] pool = (Bullet[]) Phone.get(Bullet.class, "pool");
        int n = 0;
        for (int i = 0; i < pool.length; i++) {
            if (pool[i].isVisible()) {
                n++;
            }
        }
        return n;
    }

    //a new game whose enemies are all of one kind (0 LightTank, 1 SmartTank), paused with no bullet
    //in flight
    private static void pausedGame(int kind) throws Exception {
        Phone.fixed.value = kind;
        Phone.startGame(Phone.fixed);
        Phone.pause();
        Bullet.hideAll();
    }

    //one frame of the player with the fire key held or not
    private static void playerFrame(boolean fire) {
        Tank.getPlayer().setMovement(-1, fire);
        Tank.getPlayer().update();
    }

    @Test
    public void poolCapsBulletsAndThePlayerFiresOncePerPressTwiceAtMost() throws Exception {
        pausedGame(1);
        for (int i = 0; i < 10; i++) {
            assertNotNull(Bullet.fire(20, 20, 0, 1, false, 1));
        }
        assertNull(Bullet.fire(20, 20, 0, 1, false, 1));
        //a full pool: the press fires nothing, the next press after a slot frees does
        playerFrame(true);
        playerFrame(false);
        Bullet.hideAll();
        playerFrame(true);
        playerFrame(true);
        assertEquals(1, bulletsInFlight());
        playerFrame(false);
        playerFrame(true);
        assertEquals(2, bulletsInFlight());
        playerFrame(false);
        playerFrame(true);
        assertEquals(2, bulletsInFlight());
    }

    @Test
    public void bulletsExplodeAtTheEdgeOnTanksAndOnEachOther() throws Exception {
        pausedGame(0);
        EnemyTank enemy = Tank.getTank(2);
        int x = enemy.getRefPixelX();
        int y = enemy.getRefPixelY();
        //an enemy's bullet passes other enemies, the player's does not
        Bullet.fire(x, y + 20, 0, 6, false, 1);
        Bullet.updateAll();
        assertEquals(1, bulletsInFlight());
        Bullet.hideAll();
        Bullet.fire(x, y + 10, 0, 6, true, 1);
        Bullet.updateAll();
        assertEquals(0, bulletsInFlight());
        assertFalse(enemy.isVisible());
        //the map edge
        Bullet.fire(2, 120, 3, 6, true, 1);
        Bullet.updateAll();
        assertEquals(0, bulletsInFlight());
        //two bullets meeting
        Bullet.fire(40, 104, 2, 1, true, 1);
        Bullet.fire(40, 102, 0, 1, false, 1);
        Bullet.updateAll();
        assertEquals(0, bulletsInFlight());
    }

    @Test
    public void mapRulesForBricksWaterAndEdges() throws Exception {
        pausedGame(1);
        TileMap map = Tank.map;
        //level 1: a brick at cell 1,1, water at cell 3,3
        assertTrue(map.hitBreakable(20, 20, 0));
        assertEquals(1, map.getCell(1, 1));
        assertTrue(map.hitBreakable(20, 20, 1));
        assertEquals(0, map.getCell(1, 1));
        assertFalse(map.hitBreakable(20, 20, 1));
        assertFalse(map.hitBreakable(52, 52, 1));
        assertTrue(map.collides(48, 40, 16, 16));
        assertTrue(map.collides(-1, 100, 16, 16));
        assertTrue(map.collides(193, 100, 16, 16));
        assertFalse(map.collides(192, 100, 16, 16));
        //another tank stops the player
        PlayerTank player = Tank.getPlayer();
        EnemyTank enemy = Tank.getTank(1);
        player.setPosition(enemy.getX(), enemy.getY() + 17);
        player.setMovement(0, false);
        player.update();
        assertEquals(enemy.getY() + 17, player.getY());
        player.setMovement(2, false);
        player.update();
        assertEquals(enemy.getY() + 20, player.getY());
    }

    @Test
    public void smartTankTurnsByItsRuleAndFiresOnlyInALineOfSight() throws Exception {
        pausedGame(1);
        //up and left blocked in the corner: the decision on frame 48 turns right
        SmartTank corner = (SmartTank) Tank.getTank(1);
        corner.setDirection(0);
        for (int i = 1; i < 48; i++) {
            corner.update();
            assertEquals(0, corner.direction);
        }
        corner.update();
        assertEquals(1, corner.direction);
        //the brick of row 6 stands between the top tank and the player, and stays
        SmartTank top = (SmartTank) Tank.getTank(2);
        top.think();
        assertEquals(1, Tank.map.getCell(6, 6));
        assertEquals(0, bulletsInFlight());
        Tank.map.setCell(6, 6, 0);
        top.think();
        top.think();
        assertEquals(1, bulletsInFlight());
    }

    @Test
    public void lightTankTurnsWhenBlockedAndFiresAtRandom() throws Exception {
        pausedGame(0);
        Phone.fixed.value = 1;
        EnemyTank light = Tank.getTank(1);
        light.setDirection(3);
        light.update();
        light.update();
        assertEquals(1, light.direction);
        assertEquals(0, bulletsInFlight());
        Phone.fixed.value = 0;
        light.update();
        assertEquals(0, light.direction);
        assertEquals(1, bulletsInFlight());
    }
}
