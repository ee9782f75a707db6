import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.LayerManager;

/**
 * Main game canvas which coordinates the game objects
 * @file GameCanvas.java
 */
final class GameCanvas extends Canvas implements Runnable, CommandListener {

    //the midlet is needed for exiting the game
    private final BattleTankMIDlet midlet;
    //store here the tilemap layer
    private final TileMap level;
    //the player
    private PlayerTank tank;
    //all game layers: tanks, bullets, explosions and the tile map
    private final LayerManager layers;

    //a bold font is used for the game messages such as the lose message
    private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

    //are we playing the game?
    private volatile Thread gameThread = null;

    //the next direction that shall be took for the player
    private int pendingDirection = -1;

    //shall we fire?
    private boolean fireHeld = false;

    //has the game ended?
    private boolean gameOver = false;

    //used to display messages (game over, stage numbers) only during a given number of frames
    private int countdown = 10;

    //true if the stage message is being shown
    private boolean showingStage = false;

    //the current game stage
    private int stage = 0;

    //the time one game frame took
    private long frameTime = 0;

    /**
     * Tank.map and Bullet.levelMap must be set before startStage spawns and updates anything.
     * LayerManager paints earlier-appended layers on top, so explosions cover bullets and both
     * cover the map.
     */
    GameCanvas(BattleTankMIDlet aMidlet) {
        //get the midlet
        midlet = aMidlet;

        setFullScreenMode(true);

        //create the layer manager
        layers = new LayerManager();

        //create the level and all layers
        level = new TileMap();
        Tank.map = level;
        Bullet.levelMap = level;
        Explosion.addAllTo(layers);
        Bullet.addToLayer(layers);
        layers.append(level);
        Tank.setLayerManager(layers);
        tank = Tank.getPlayer();

        //display the first map
        startStage();

        addCommand(new Command("More", Command.HELP, 1));
        addCommand(new Command("Exit", Command.EXIT, 2));
        setCommandListener(this);
    }

    //proceeds to the next stage
    final void startStage() {
        // Pre-increment: stage 0 loads level 1, as after a restart.
        loadLevel(++stage);
        // Old bullets and explosions are cleared before tanks respawn.
        Bullet.hideAll();
        Explosion.hideAll();
        Tank.respawnPlayer();
        for (int i = 1; i < 4; i++)
            Tank.spawnNext(i);
        showingStage = true;
        // Ten frames must pass before a key can dismiss the stage message.
        countdown = 10;
    }

    //try to load the given level
    private boolean loadLevel(int number) {
        try {
            InputStream is;
            if (number > 0 && (is = this.getClass()
                    .getResourceAsStream("/levels/" + number + ".txt")) != null) {
                level.load(is);
                is.close();
            }
        } catch (IOException ex) {
            return false;
        }
        return true;
    }

    //start the game loop
    public synchronized void start() {
        // Every start creates a new thread. The identity check in run retires any earlier one.
        gameThread = new Thread(this);
        gameThread.start();
    }

    public synchronized void stop() {
        // The loop ends at its next check, after finishing the current frame.
        gameThread = null;
    }

    //main loop
    public void run() {
        Thread thisThread = Thread.currentThread();

        try {
            while (thisThread == gameThread) {
                //update game frame
                long currentTime = System.currentTimeMillis();

                // While hidden, nothing updates and the 20 ms sleep is skipped. frameTime is then
                // near 0 and the short wait paces the loop.
                if (isShown()) {
                    //check for end of game or stage display
                    // keyPressed restarts the game under the same lock.
                    synchronized (this) {
                        if (gameOver || showingStage) {
                            // Counts below zero. From 10 it takes 11 frames to reach -1, when
                            // keyPressed starts accepting keys.
                            countdown--;
                        } //control the player tank
                        //the pending direction is an accumulator, which accumulates the key presses and executes them at the next sprite iteration
                        else {
                            // The player updates before Bullet.updateAll, so a bullet fired now moves
                            // in the same frame.
                            tank.setMovement(pendingDirection, fireHeld);
                            tank.update();
                        }

                        //don't update in stage mode
                        if (!showingStage) {
                            Explosion.updateAll();
                            Bullet.updateAll();
                            Tank.updateAll();
                            level.animate();
                        }
                    }
                    //draw the new frame 
                    repaint();

                    // A shown frame always takes at least 20 ms, so the wait branch is reached
                    // only while hidden.
                    Thread.sleep(20);
                }
                frameTime = System.currentTimeMillis() - currentTime;
                //wait briefly if the frame was too fast, otherwise just yield
                if (frameTime < 1) {
                    // wait needs this object's monitor. With no notify it simply pauses for the
                    // remaining milliseconds.
                    synchronized (this) {
                        if (1 > frameTime) {
                            this.wait(1 - frameTime);
                            frameTime = System.currentTimeMillis() - currentTime;
                        }
                    }
                } else {
                    Thread.yield();
                }
            }
        } catch (InterruptedException e) {
        }
    }

    //refresh the game screen
    public final void paint(Graphics g) {
        final int w = getWidth();
        final int h = getHeight();

        g.setColor(0x000000);
        g.fillRect(0, 0, w, h);

        //paint layers - coordinate the tilemap and offset according to the player's position
        final int vX = centerOffset(tank.getX() + (tank.getWidth() / 2),
                level.getWidth(), w);
        final int vY = centerOffset(tank.getY() + (tank.getHeight() / 2),
                level.getHeight(), h);
        // The clip keeps layers inside the level area. The translate is undone before the HUD is
        // drawn.
        g.setClip(vX, vY, level.getWidth(), level.getHeight());
        g.translate(vX, vY);
        layers.paint(g, 0, 0);
        g.translate(-vX, -vY);
        g.setClip(0, 0, w, h);

        //draw the remaining lives and the score
        g.setColor(0xFFFFFF);
        g.drawString(Integer.toString(tank.score),
                getWidth() - 2, 1, Graphics.TOP | Graphics.RIGHT);
        if (gameOver) {
            g.setFont(font);
            final int xCentre = getWidth() / 2;
            final int yCentre = getHeight() / 2;

            // Four copies one pixel apart in white form an outline. The coloured copy drawn last
            // sits on top.
            g.drawString("You Lose", xCentre - 1, yCentre - 1, Graphics.BASELINE
                    | Graphics.HCENTER);
            g.drawString("You Lose", xCentre + 1, yCentre - 1, Graphics.BASELINE
                    | Graphics.HCENTER);
            g.drawString("You Lose", xCentre - 1, yCentre + 1, Graphics.BASELINE
                    | Graphics.HCENTER);
            g.drawString("You Lose", xCentre + 1, yCentre + 1, Graphics.BASELINE
                    | Graphics.HCENTER);
            g.setColor(0xff0000);

            g.drawString("You Lose", xCentre, yCentre, Graphics.BASELINE
                    | Graphics.HCENTER);

            //restore font
            g.setFont(Font.getDefaultFont());
        } else if (showingStage) {
            g.setFont(font);
            final int xCentre = getWidth() / 2;
            final int yCentre = getHeight() / 2;

            final String title = "Stage " + stage;
            g.drawString(title, xCentre - 1, yCentre - 1, Graphics.BASELINE
                    | Graphics.HCENTER);
            g.drawString(title, xCentre + 1, yCentre - 1, Graphics.BASELINE
                    | Graphics.HCENTER);
            g.drawString(title, xCentre - 1, yCentre + 1, Graphics.BASELINE
                    | Graphics.HCENTER);
            g.drawString(title, xCentre + 1, yCentre + 1, Graphics.BASELINE
                    | Graphics.HCENTER);
            g.setColor(0x0000FF);
            g.drawString(title, xCentre, yCentre, Graphics.BASELINE
                    | Graphics.HCENTER);
        } else {
            g.setColor(0xFFFFFF);
            g.drawString(String.valueOf(tank.lives), 0, 0,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    //get the layer offset according to the current position of obj 
    //return the offset in layer coordinates
    private static int centerOffset(int objpos, int levelSize, int screenSize) {
        int pos;

        if (screenSize >= levelSize) {
            pos = (screenSize - levelSize) / 2;
        } else {
            if (objpos <= screenSize / 2) {
                pos = 0;
            } else if (objpos >= levelSize - screenSize / 2) {
                pos = screenSize - levelSize;
            } else {
                pos = screenSize / 2 - objpos;
            }
        }
        return pos;
    }

    //adjust player movement
    protected final void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);

        //if the game has ended, any keypress starts new one
        if (gameOver && countdown < 0) {
            // The loop updates under the same lock, so no frame runs during the restart.
            synchronized (this) {
                gameOver = false;
                pendingDirection = -1;
                fireHeld = false;
                // Reset to 0 so startStage loads level 1.
                stage = 0;

                Tank.reset();
                // The player is fetched again so paint and the loop use the one Tank.reset leaves.
                tank = Tank.getPlayer();
                startStage();
            }
            return;
        }
        //if the stage message is being shown, pressing any key removes it
        if (showingStage && countdown < 0) {
            // The dismissing key is consumed and does not move or fire.
            showingStage = false;
            return;
        }
        if (action == Canvas.UP) {
            pendingDirection = 0;
        } else if (action == Canvas.RIGHT) {
            pendingDirection = 1;
        } else if (action == Canvas.LEFT) {
            pendingDirection = 3;
        } else if (action == Canvas.DOWN) {
            pendingDirection = 2;
        } else if (action == Canvas.FIRE) {
            fireHeld = true;
        } else if (keyCode == -8) {
            midlet.quit();
        }
    }

    //called when a key is released
    protected final void keyReleased(int keyCode) {
        // A direction is cleared only if it is the one now pending. Releasing an older key while a
        // newer one is held keeps the tank moving.
        switch (getGameAction(keyCode)) {
            case Canvas.UP:
                if (pendingDirection == 0) {
                    pendingDirection = -1;
                }
                break;
            case Canvas.DOWN:
                if (pendingDirection == 2) {
                    pendingDirection = -1;
                }
                break;
            case Canvas.LEFT:
                if (pendingDirection == 3) {
                    pendingDirection = -1;
                }
                break;
            case Canvas.RIGHT:
                if (pendingDirection == 1) {
                    pendingDirection = -1;
                }
                break;
            case Canvas.FIRE:
                fireHeld = false;
                break;
        }
    }

    public final void commandAction(Command aCommand,
            Displayable aDisplayable) {
        if (aCommand.getCommandType() == Command.HELP) {
            try {
                BattleTankMIDlet.getInstance().platformRequest(MenuCanvas.homeUrl);
            } catch (ConnectionNotFoundException ex) {
            }
        } else if (aCommand.getCommandType() == Command.EXIT) {
            midlet.quit();
        }
    }

    //end the game
    public void setGameOver() {
        // As with stage messages, a restart key is accepted only once countdown drops below zero.
        gameOver = true;
        countdown = 10;
    }
}
