/*
 * JUnit tests that launch the MIDlet in the headless phone through Phone, drive it with key
 * presses and commands, and check the results by reading private fields, painting canvases into
 * pixel arrays and polling conditions until they hold or time out. Every test launches a fresh
 * MIDlet, and most set Phone.fixed as the random source so enemy kinds, turns and shots come out
 * as the test chooses. The static URL list is shared by all tests, so a test that reads it clears
 * it first.
 */
import static org.junit.Assert.*;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * One test for each job of the game, run in the headless phone.
 */
public class JobsTest {

    /**
     * Compared with a painted pixel masked to its RGB; the view test expects this colour exactly
     * where the map holds tile 1.
     */
    private static final int BRICK = 0xA05028;
    //the URLs the phone was asked to open
    private static final Vector urls = new Vector();

    static {
        // Any emulator message whose text contains "URL" is taken to end with the URL after its
        // last space, and that word is stored.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                if (text.indexOf("URL") >= 0) {
                    urls.addElement(text.substring(text.lastIndexOf(' ') + 1));
                }
            }
        });
    }

    //the menu item painted yellow
    private static int yellowItem(MenuCanvas menu) {
        // Ten menu rows of 18 pixels from y 23 are searched for the highlight colour; row 9, for
        // example, spans y 185 to 203.
        int[] rgb = Phone.paint(menu);
        int found = -1;
        for (int i = 0; i < 10; i++) {
            //narrow screen: rows of 18 pixels from y 23
            if (Phone.count(rgb, menu.getWidth(), 0xFFD800, 23 + i * 18, 41 + i * 18) > 0) {
                // Fails when a second row is also yellow, so at most one item may be highlighted;
                // -1 comes back when none is.
                assertEquals(-1, found);
                found = i;
            }
        }
        return found;
    }

    //the phone has gone back to its launcher
    private static void waitEnded(final BattleTankMIDlet midlet) throws Exception {
        // The launcher has taken over once the bridge's current MIDlet is no longer the one passed
        // in.
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != midlet;
            }
        });
    }

    @Test
    public void startShowsTheMenu() throws Exception {
        // Item 0 is highlighted when the menu first shows.
        MenuCanvas menu = (MenuCanvas) Phone.current(Phone.launch());
        assertEquals(0, yellowItem(menu));
        //scaled to the screen width
        assertEquals(menu.getWidth(), ((Image) Phone.get(menu, "background")).getWidth());
    }

    @Test
    public void menuSelectionWraps() throws Exception {
        MenuCanvas menu = (MenuCanvas) Phone.current(Phone.launch());
        // UP from item 0 wraps to item 9, the last of ten.
        Phone.press(menu, Canvas.UP);
        assertEquals(9, yellowItem(menu));
        // Two DOWN presses from item 9 pass through item 0 to item 1.
        Phone.press(menu, Canvas.DOWN);
        Phone.press(menu, Canvas.DOWN);
        assertEquals(1, yellowItem(menu));
    }

    @Test
    public void menuLinksAskThePlatform() throws Exception {
        MenuCanvas menu = (MenuCanvas) Phone.current(Phone.launch());
        // Cleared first because earlier tests may have filled the shared list.
        urls.clear();
        // Items 1 to 8 are each selected and fired in turn.
        for (int i = 1; i <= 8; i++) {
            Phone.press(menu, Canvas.DOWN);
            Phone.press(menu, Canvas.FIRE);
        }
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return urls.size() == 8;
            }
        });
        assertTrue(urls.contains(MenuCanvas.homeUrl));
        for (int i = 0; i < 8; i++) {
            // indexOf equals lastIndexOf only when the URL occurs once, so no two items may open
            // the same link.
            assertEquals(urls.indexOf(urls.elementAt(i)), urls.lastIndexOf(urls.elementAt(i)));
        }
    }

    @Test
    public void menuQuitEndsTheMidlet() throws Exception {
        BattleTankMIDlet midlet = Phone.launch();
        MenuCanvas menu = (MenuCanvas) Phone.current(midlet);
        // UP wraps to the last item, which quits.
        Phone.press(menu, Canvas.UP);
        Phone.press(menu, Canvas.FIRE);
        waitEnded(midlet);
    }

    @Test
    public void startGameShowsStageOne() throws Exception {
        GameCanvas game = Phone.startGame(new Random());
        // Tile 1 at cell 1,1 shows level 1 was loaded.
        assertEquals(1, Tank.map.getCell(1, 1));
        // Blue pixels are expected while the stage message is up, and none once it is dismissed.
        assertTrue(Phone.count(Phone.paint(game), game.getWidth(), 0x0000FF, 0, game.getHeight()) > 0);
        //held back until the countdown has passed
        Phone.press(game, Canvas.LEFT);
        // A key pressed during the countdown leaves the message showing.
        Phone.release(game, Canvas.LEFT);
        assertEquals(Boolean.TRUE, Phone.get(game, "showingStage"));
        Phone.waitCountdown(game);
        Phone.press(game, Canvas.LEFT);
        assertEquals(Boolean.FALSE, Phone.get(game, "showingStage"));
        assertEquals(0, Phone.count(Phone.paint(game), game.getWidth(), 0x0000FF, 0, game.getHeight()));
    }

    @Test
    public void directionKeysDriveThePlayer() throws Exception {
        GameCanvas game = Phone.playGame(Phone.fixed);
        final PlayerTank player = Tank.getPlayer();
        Phone.press(game, Canvas.UP);
        //stopped below the brick of row 6
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                // The brick of row 6 covers y 96 to 111, so the player stops with its top at 112.
                return player.getY() == 112;
            }
        });
        // Still at 112 after 100 ms, so the move stays blocked.
        Thread.sleep(100);
        assertEquals(112, player.getY());
        Phone.release(game, Canvas.UP);
        Phone.press(game, Canvas.RIGHT);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return player.getX() > 96;
            }
        });
        Phone.release(game, Canvas.RIGHT);
        // Waits for the loop to finish the frame it is in before the position is read.
        Thread.sleep(60);
        int x = player.getX();
        Thread.sleep(100);
        assertEquals(x, player.getX());
        // The player started at x 96, so every stop lies a whole number of 3-pixel steps from
        // there.
        assertEquals(0, (x - 96) % 3);
        // Direction 1 is right in the stepX and stepY order.
        assertEquals(1, player.direction);
    }

    @Test
    public void fireBreaksTheBrickAhead() throws Exception {
        GameCanvas game = Phone.playGame(Phone.fixed);
        Phone.press(game, Canvas.FIRE);
        //held for a few frames
        Thread.sleep(60);
        // The player faces up from column 96 / 16 = 6, so its shot reaches the brick at cell 6,6.
        Phone.release(game, Canvas.FIRE);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return Tank.map.getCell(6, 6) == 0;
            }
        });
    }

    @Test
    public void enemiesSpawnAtTheTopAndMove() throws Exception {
        Phone.playGame(new Random());
        for (int i = 1; i < 4; i++) {
            EnemyTank enemy = Tank.getTank(i);
            assertTrue(enemy instanceof LightTank || enemy instanceof SmartTank);
            // Slots 1, 2 and 3 start at x 0, 96 and 192.
            assertEquals((i - 1) * 96, enemy.getX());
        }
        //the first column is open all the way down
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return Tank.getTank(1).getY() > 0;
            }
        });
    }

    @Test
    public void scoreCountsEachEnemyKind() throws Exception {
        // With 0, randomInt(2) returns 0 in spawnNext, so every new enemy is a LightTank.
        Phone.fixed.value = 0;
        Phone.playGame(Phone.fixed);
        final PlayerTank player = Tank.getPlayer();
        EnemyTank light = Tank.getTank(1);
        assertTrue(light instanceof LightTank);
        light.onShot();
        // One LightTank hit gives 100 points.
        assertEquals(100, player.score);
        //the slot is refilled with a SmartTank, which takes two hits
        Phone.fixed.value = 1;
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return Tank.getTank(1) instanceof SmartTank;
            }
        });
        EnemyTank smart = Tank.getTank(1);
        smart.onShot();
        assertTrue(smart.isVisible());
        // The first hit leaves the SmartTank visible and adds nothing.
        assertEquals(100, player.score);
        smart.onShot();
        assertFalse(smart.isVisible());
        // The second hit adds 200, bringing the score from 100 to 300.
        assertEquals(300, player.score);
    }

    @Test
    public void hitPlayerLosesALifeAndRespawnsProtected() throws Exception {
        Phone.playGame(Phone.fixed);
        final PlayerTank player = Tank.getPlayer();
        Phone.pause();
        // Runs 100 player frames while the loop is stopped, before the shot.
        for (int i = 0; i < 100; i++) {
            player.update();
        }
        player.setPosition(48, 176);
        // An enemy's bullet, heading down at speed 4, starts 14 pixels above the player's centre.
        Bullet.fire(player.getRefPixelX(), player.getRefPixelY() - 14, 2, 4, false, 1);
        Phone.resume();
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                // The player starts with 2 lives, so one hit leaves 1.
                return player.lives == 1;
            }
        });
        assertFalse(player.isVisible());
        Phone.waitVisible(player);
        // The respawn place is 96,160, facing up.
        assertEquals(96, player.getX());
        assertEquals(160, player.getY());
        assertEquals(0, player.direction);
        // A shot right after the respawn costs no life and does not hide the player.
        player.onShot();
        assertEquals(1, player.lives);
        assertTrue(player.isVisible());
    }

    @Test
    public void thirdDestructionEndsTheGameAndAKeyRestarts() throws Exception {
        final GameCanvas game = Phone.playGame(Phone.fixed);
        final PlayerTank player = Tank.getPlayer();
        player.score = 500;
        // Three destructions take lives 2, 1 and 0; only the first two are followed by a respawn
        // to wait for.
        for (int life = 2; life >= 0; life--) {
            Phone.pause();
            for (int i = 0; i < 100; i++) {
                player.update();
            }
            player.onShot();
            Phone.resume();
            if (life > 0) {
                Phone.waitVisible(player);
            }
        }
        assertEquals(Boolean.TRUE, Phone.get(game, "gameOver"));
        // Red pixels are expected on the game-over screen.
        assertTrue(Phone.count(Phone.paint(game), game.getWidth(), 0xFF0000, 0, game.getHeight()) > 0);
        // FIRE during the countdown leaves the game over.
        Phone.press(game, Canvas.FIRE);
        assertEquals(Boolean.TRUE, Phone.get(game, "gameOver"));
        Phone.waitCountdown(game);
        Phone.press(game, Canvas.FIRE);
        assertEquals(Boolean.FALSE, Phone.get(game, "gameOver"));
        assertEquals(new Integer(1), Phone.get(game, "stage"));
        PlayerTank next = Tank.getPlayer();
        // Tank.reset builds a new PlayerTank with 2 lives and no score.
        assertNotSame(player, next);
        assertEquals(2, next.lives);
        assertEquals(0, next.score);
    }

    @Test
    public void lastEnemyOfAStageLeadsToTheNext() throws Exception {
        final GameCanvas game = Phone.playGame(Phone.fixed);
        Phone.waitFor(new Phone.Condition() {
            // Each poll shoots every visible enemy, so refilled slots are emptied too until the
            // stage runs out of enemies.
            public boolean holds() throws Exception {
                for (int i = 1; i < 4; i++) {
                    EnemyTank enemy = Tank.getTank(i);
                    if (enemy != null && enemy.isVisible()) {
                        enemy.onShot();
                    }
                }
                //set last of all by startStage
                return Phone.get(game, "showingStage").equals(Boolean.TRUE);
            }
        });
        assertEquals(new Integer(2), Phone.get(game, "stage"));
        //levels/2.txt: water, then a brick
        assertTrue(Tank.map.getCell(1, 1) < 0);
        assertEquals(1, Tank.map.getCell(4, 1));
        //there is no third level file: the map stays
        game.startStage();
        assertEquals(new Integer(3), Phone.get(game, "stage"));
        assertTrue(Tank.map.getCell(1, 1) < 0);
        assertEquals(1, Tank.map.getCell(4, 1));
    }

    @Test
    public void waterChangesFrame() throws Exception {
        Phone.playGame(Phone.fixed);
        // The water tile was the first animated tile the map created, so its index is -1.
        final int first = Tank.map.getAnimatedTile(-1);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return Tank.map.getAnimatedTile(-1) != first;
            }
        });
    }

    @Test
    public void viewFollowsThePlayerAcrossAndCentresTheMapDown() throws Exception {
        GameCanvas game = Phone.playGame(Phone.fixed);
        Phone.pause();
        PlayerTank player = Tank.getPlayer();
        int w = game.getWidth();
        //the player's x and the view's offset: at the left, in the middle and at the right
        int[][] cases = {{0, 0}, {96, -16}, {192, -32}};
        for (int i = 0; i < cases.length; i++) {
            player.setPosition(cases[i][0], 160);
            int[] rgb = Phone.paint(game);
            //screen row 94 shows map row 5
            for (int x = 4; x < w; x += 8) {
                // Row 94 minus the top margin of 6 is map y 88, which lies in row 5 (80 to 95).
                boolean brick = Tank.map.getCell((x - cases[i][1]) / 16, 5) == 1;
                assertEquals(brick, (rgb[94 * w + x] & 0xFFFFFF) == BRICK);
            }
        }
        //the 208 pixel map on a 220 pixel screen starts at y 6
        player.setPosition(96, 160);
        int[] rgb = Phone.paint(game);
        // Screen y 20 is map y 14, in row 0; y 23 is map y 17, in row 1, and at offset -16 screen
        // x 8 is column 1, where level 1 has a brick.
        assertTrue(BRICK != (rgb[20 * w + 8] & 0xFFFFFF));
        assertEquals(BRICK, rgb[23 * w + 8] & 0xFFFFFF);
    }

    @Test
    public void gameCommandsOpenTheHomeUrlAndQuit() throws Exception {
        GameCanvas game = Phone.playGame(Phone.fixed);
        urls.clear();
        game.commandAction(new Command("More", Command.HELP, 1), game);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return urls.contains(MenuCanvas.homeUrl);
            }
        });
        BattleTankMIDlet midlet = BattleTankMIDlet.getInstance();
        game.commandAction(new Command("Exit", Command.EXIT, 2), game);
        waitEnded(midlet);
        // Exit also ends the game loop, leaving no game thread.
        assertNull(Phone.get(game, "gameThread"));

        game = Phone.playGame(Phone.fixed);
        midlet = BattleTankMIDlet.getInstance();
        // A raw key code, not a game action, ends the MIDlet too.
        game.keyPressed(-8);
        waitEnded(midlet);
    }

    @Test
    public void pauseStopsTheLoopAndStartGoesOn() throws Exception {
        GameCanvas game = Phone.playGame(Phone.fixed);
        final EnemyTank enemy = Tank.getTank(1);
        Phone.pause();
        // The loop has stopped, so the enemy's frame count must not change while paused.
        final int frames = enemy.frameCounter;
        int y = enemy.getY();
        Thread.sleep(100);
        assertEquals(frames, enemy.frameCounter);
        Phone.resume();
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return enemy.frameCounter > frames;
            }
        });
        assertTrue(enemy.getY() >= y);
        // Resuming goes on with stage 1 and does not start a new stage.
        assertEquals(new Integer(1), Phone.get(game, "stage"));
    }
}
