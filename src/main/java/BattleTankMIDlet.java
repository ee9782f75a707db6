import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone creates. It shows the menu, starts the game canvas and holds what the
 * game classes share: images, random numbers and the end of the game.
 */
public class BattleTankMIDlet extends MIDlet {

    private static BattleTankMIDlet instance;
    //the source of randomInt
    static Random random = new Random();
    private MenuCanvas menu;
    //null until the game is started from the menu
    GameCanvas gameCanvas;

    public BattleTankMIDlet() {
        instance = this;
    }

    static BattleTankMIDlet getInstance() {
        return instance;
    }

    //loads an image from the jar, null if it is missing
    static Image loadImage(String name) {
        try {
            return Image.createImage(name);
        } catch (IOException e) {
            return null;
        }
    }

    //a number from 0 to n-1
    static int randomInt(int n) {
        return random.nextInt(n);
    }

    //the player has no lives left
    static void gameOver() {
        instance.gameCanvas.setGameOver();
    }

    //menu item 0: show the game and start its loop
    void StartTheGame() {
        gameCanvas = new GameCanvas(this);
        Display.getDisplay(this).setCurrent(gameCanvas);
        gameCanvas.start();
    }

    //end the MIDlet as the menu's Quit does
    void quit() {
        destroyApp(true);
        notifyDestroyed();
    }

    protected void startApp() {
        if (menu == null) {
            menu = new MenuCanvas(this);
            Display.getDisplay(this).setCurrent(menu);
        } else if (gameCanvas != null
                && Display.getDisplay(this).getCurrent() == gameCanvas) {
            //back from a pause: the game goes on
            gameCanvas.start();
        }
    }

    protected void pauseApp() {
        if (gameCanvas != null) {
            gameCanvas.stop();
        }
    }

    protected void destroyApp(boolean unconditional) {
        //the game loop stops as in a pause
        pauseApp();
    }
}
