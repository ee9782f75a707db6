import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet the way the phone does, presses keys through the canvases and
 * reads the running objects.
 */
class Phone {

    //a Random whose numbers the test sets
    static class FixedRandom extends Random {
        int value;

        public int nextInt(int n) {
            return value % n;
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static final FixedRandom fixed = new FixedRandom();

    //starts a new MIDlet in the headless host and waits for its menu
    static BattleTankMIDlet launch() throws Exception {
        final BattleTankMIDlet old = BattleTankMIDlet.getInstance();
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "BattleTankMIDlet"});
        waitFor(new Condition() {
            public boolean holds() {
                BattleTankMIDlet m = BattleTankMIDlet.getInstance();
                return m != old && m != null && current(m) instanceof MenuCanvas;
            }
        });
        return BattleTankMIDlet.getInstance();
    }

    //launches and picks Start Game; enemies are drawn from the given random numbers
    static GameCanvas startGame(Random random) throws Exception {
        BattleTankMIDlet.random = random;
        final BattleTankMIDlet midlet = launch();
        press((Canvas) current(midlet), Canvas.FIRE);
        waitFor(new Condition() {
            public boolean holds() {
                return current(midlet) == midlet.gameCanvas;
            }
        });
        return midlet.gameCanvas;
    }

    //as startGame, then waits out the stage message and dismisses it
    static GameCanvas playGame(Random random) throws Exception {
        GameCanvas game = startGame(random);
        waitCountdown(game);
        press(game, Canvas.UP);
        release(game, Canvas.UP);
        return game;
    }

    //waits until a key may dismiss the stage or game-over message
    static void waitCountdown(final GameCanvas game) throws Exception {
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return ((Integer) get(game, "countdown")).intValue() < 0;
            }
        });
    }

    static void waitVisible(final Sprite sprite) throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                return sprite.isVisible();
            }
        });
    }

    static Displayable current(BattleTankMIDlet midlet) {
        return Display.getDisplay(midlet).getCurrent();
    }

    static void press(Canvas c, int gameAction) {
        if (c instanceof MenuCanvas) {
            ((MenuCanvas) c).keyPressed(c.getKeyCode(gameAction));
        } else {
            ((GameCanvas) c).keyPressed(c.getKeyCode(gameAction));
        }
    }

    static void release(GameCanvas c, int gameAction) {
        c.keyReleased(c.getKeyCode(gameAction));
    }

    static void pause() throws Exception {
        MIDletBridge.getMIDletAccess(BattleTankMIDlet.getInstance()).pauseApp();
        //the loop finishes the frame it is in
        Thread.sleep(60);
    }

    static void resume() throws Exception {
        MIDletBridge.getMIDletAccess(BattleTankMIDlet.getInstance()).startApp();
    }

    static void waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    //a private field of an object, or of a class for a static one
    static Object get(Object owner, String name) throws Exception {
        Field f = (owner instanceof Class ? (Class) owner : owner.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner instanceof Class ? null : owner);
    }

    //the canvas painted into an image, as the ARGB pixels
    static int[] paint(Canvas c) {
        Image image = Image.createImage(c.getWidth(), c.getHeight());
        if (c instanceof MenuCanvas) {
            ((MenuCanvas) c).paint(image.getGraphics());
        } else {
            ((GameCanvas) c).paint(image.getGraphics());
        }
        int[] rgb = new int[c.getWidth() * c.getHeight()];
        image.getRGB(rgb, 0, c.getWidth(), 0, 0, c.getWidth(), c.getHeight());
        return rgb;
    }

    //how many pixels of the colour lie in rows y0 to y1
    static int count(int[] rgb, int width, int colour, int y0, int y1) {
        int n = 0;
        for (int i = y0 * width; i < y1 * width; i++) {
            if ((rgb[i] & 0xFFFFFF) == colour) {
                n++;
            }
        }
        return n;
    }
}
