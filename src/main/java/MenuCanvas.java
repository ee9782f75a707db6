/*
 * Shows the start menu: a background image with ten text items, one highlighted, that the up and
 * down keys move through with wraparound. The constructor picks the font and spacing, and on
 * screens narrower than 240 pixels it scales the background to the screen width with scaleImage;
 * paint then lays out the items from those values. Fire acts on the highlighted index: item 0
 * starts the game through the MIDlet, item 9 shuts the MIDlet down, and the rest ask the platform
 * to open a web page. Every key press ends with a repaint.
 */
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//A starting menu canvas
public final class MenuCanvas extends Canvas {

    //properties
    private Image background;
    //index of the selected menu item
    private int selected = 0;
    /**
     * Used from keyPressed to start the game, make platform requests and destroy the MIDlet.
     */
    private BattleTankMIDlet midlet;
    //the main menu strings
    private String[] items = new String[10];
    /**
     * Chosen once in the constructor by screen width, which is why it can be final; paint applies
     * it to every item.
     */
    private final Font font;
    private String label;
    /**
     * textX, topMargin and lineHeight are set in the constructor; textY is recomputed for each
     * item in paint.
     */
    private int textX, textY, topMargin, lineHeight;
    /**
     * Public and static so the game canvas's More command opens the same page as menu item 8.
     */
    public static String homeUrl = "http://tankbattle.portal.example";

    //constructor
    public MenuCanvas(BattleTankMIDlet aMIDlet) {
        //set the game canvas properties
        setFullScreenMode(true);

        //save the link to the MIDlet
        midlet = aMIDlet;

        //load resources
        try {
            background = Image.createImage("/menubg.png");
        } catch (IOException e) {
        }

        //initialize list of menus
        items[0] = "Start Game";
        items[1] = "More Game / Application";
        items[2] = "Chat";
        items[3] = "Music / MP3";
        items[4] = "+18";
        items[5] = "Friends";
        items[6] = "Free Portal Site";
        items[7] = "Picture Voting";
        items[8] = "More";
        items[9] = "Quit";

        //settting menu coordinates
        if (getWidth() < 240) {
            // Screens narrower than 240 pixels get the small font and tighter rows: item i sits at
            // (i + 1) * 18 + 5, so the last item, i = 9, lands at y = 185.
            font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                    Font.SIZE_SMALL);
            textX = 7;
            topMargin = 5;
            lineHeight = 18;

            int w = background.getWidth();
            int h = background.getHeight();
            int lw = getWidth();
            // The height keeps the image's aspect ratio; a 240 by 320 image on a 176-pixel-wide
            // screen gives lh = 176 * 320 / 240 = 234 after integer division.
            int lh = lw * h / w;
            // scale the background to the screen width
            background = scaleImage(background, lw, lh);
        } else {
            // Wider screens draw the background unscaled, with the medium font and rows 25 apart
            // after a 15-pixel margin, so the last item lands at y = 265.
            font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                    Font.SIZE_MEDIUM);
            textX = 7;
            topMargin = 15;
            lineHeight = 25;
        }
    }

    //paint the menu
    protected final void paint(Graphics aGraphics) {
        //the following line aims to draw the background logos
        aGraphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);

        //paint the menus
        aGraphics.setColor(0xFFFFFF); //set white as the color
        aGraphics.setFont(font);

        // The colour is set for each item because only the selected index is yellow, and every
        // item after it must go back to white.
        for (int i = 0; i < items.length; i++) {
            //calculate the text y position
            //if this is the chosen text, set a different color
            if (i == selected) {
                aGraphics.setColor(0xFFD800); //set yellow as the color
            } else {
                aGraphics.setColor(0xFFFFFF); //set white as the color
            }
            label = items[i];

            // Adding 1 to i leaves one empty row above the first item.
            textY = (i + 1) * lineHeight + topMargin;
            aGraphics.drawString(label, textX, textY,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    //process user input
    protected final void keyPressed(int aKeyCode) {
        //make selected menus
        switch (getGameAction(aKeyCode)) {
            case Canvas.UP:
                // Moving up from index 0 wraps to the last index, 9; moving down from 9 wraps back
                // to 0.
                selected--;
                if (selected < 0) {
                    selected = items.length - 1;
                }
                break;
            case Canvas.DOWN:
                selected++;
                if (selected > items.length - 1) {
                    selected = 0;
                }
                break;
            case Canvas.FIRE:
                // The cases follow the order of the items array, so reordering items needs the
                // same change here.
                switch (selected) {
                    case 0: //Start Game
                        midlet.StartTheGame();
                        break;
                    case 1: //More Game / Application
                        // A failed platform request is caught and ignored, and the menu stays on
                        // screen.
                        try {
                            midlet.
                                    platformRequest("http://gamemoreurl.portal.example");
                        } catch (ConnectionNotFoundException notFound) {
                        }
                        break;
                    case 2: //Chat
                        try {
                            midlet.platformRequest("http://gamechaturl.portal.example");
                        } catch (ConnectionNotFoundException notFound) {
                        }
                        break;
                    case 3: //Music
                        try {
                            midlet.platformRequest("http://gamemusicurl.portal.example");
                        } catch (ConnectionNotFoundException notFound) {
                        }
                        break;
                    case 4: //+18
                        try {
                            midlet.
                                    platformRequest("http://game18url.portal.example");
                        } catch (ConnectionNotFoundException notFound) {
                        }
                        break;
                    case 5: //Friends
                        try {
                            midlet.
                                    platformRequest("http://friends.portal.example");
                        } catch (ConnectionNotFoundException notFound) {
                        }
                        break;
                    case 6: //Portal site
                        try {
                            midlet.
                                    platformRequest("http://site.portal.example");
                        } catch (ConnectionNotFoundException notFound) {
                        }
                        break;
                    case 7: //Picture voting
                        try {
                            midlet.
                                    platformRequest("http://vote.portal.example");
                        } catch (ConnectionNotFoundException notFound) {
                        }
                        break;
                    case 8: //more
                        try {
                            midlet.
                                    platformRequest(homeUrl);
                        } catch (ConnectionNotFoundException notFound) {
                        }
                        break;
                    case 9: //quit 
                        // MIDP does not call destroyApp when the MIDlet calls notifyDestroyed
                        // itself, so it is called first to run the MIDlet's own shutdown.
                        midlet.destroyApp(true);
                        midlet.notifyDestroyed();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // Runs for every key, including ones with no game action, so the highlight always matches
        // selected.
        repaint(); //repaint the screen since we have new input
    }

    /**
     * Nearest-neighbour resize: each target pixel copies the source pixel at the proportional
     * position, with no blending.
     */
    private static Image scaleImage(Image source, int targetWidth,
            int targetHeight) {
        // Original source image attributes
        int sourceWidth = source.getWidth(), sourceHeight = source.getHeight();
        // The stride equals the width, so getRGB packs the rows with no gaps and row r starts at r
        // * sourceWidth.
        int sourceRowStride = source.getWidth();
        int[] sourceRGB = new int[sourceRowStride * source.getHeight()];
        // Extract the source bitmap RGB values
        source.getRGB(sourceRGB, 0, sourceWidth, 0, 0, sourceRowStride,
                sourceHeight);
        // Target image (copy) RGB values array
        int[] targetRGB = new int[targetWidth * targetHeight];
        // Row traversal
        for (int y = 0; y < targetHeight; y++) {
            int targetPos = y * targetWidth;
            // Integer division maps target row y to source row y * sourceHeight / targetHeight;
            // with 320 source rows and 234 target rows, row 100 reads source row 136.
            int sourcePos = ((y * sourceHeight) / targetHeight) * sourceWidth;
            // Column traversal
            for (int x = 0; x < targetWidth; x++) {
                // Columns are mapped the same way, by x * sourceWidth / targetWidth, and added to
                // the start of the row.
                int pixel = sourceRGB[sourcePos + ((x * sourceRowStride) / targetWidth)];
                targetRGB[targetPos + x] = pixel;
            }
        }
        // Passing true keeps the alpha bytes read by getRGB, so transparent pixels stay
        // transparent.
        Image outImage = Image.
                createRGBImage(targetRGB, targetWidth, targetHeight, true);
        return outImage;
    }
}
