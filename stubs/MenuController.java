/*
 * Stand-in for the maker's cross-promotion screen (the offers of other games shown from the menu
 * and when the game is left through state 28). It has no offers: nothing is available, it shows
 * the message it is given and reports itself done.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class MenuController {
    private static String message;
    private static int width = 400;
    private static int height = 240;
    private static boolean shown;

    static void init(MIDlet midlet, Display display, int w, int h) {
        width = w;
        height = h;
    }

    /** No offers. */
    static boolean isPrimaryAvailable() {
        return false;
    }

    static boolean isSecondaryAvailable() {
        return false;
    }

    /** Draws the offers over the menu: there are none. */
    static void drawOverlay(Graphics g, Image overlay) {
    }

    static void showMessage(String text, int type) {
        message = text;
        shown = false;
    }

    /** Done once its message has been shown. */
    static boolean update(int step) {
        return shown;
    }

    static void paint(Graphics g) {
        g.setColor(0x000000);
        Game.fillRectMirrored(g, 0, 0, width, height, true);
        if (message != null && Game.fonts != null && Game.fonts[0] != null) {
            Game.fonts[0].selectPalette(1);
            Game.fonts[0].drawString(g, message, width / 2, height / 2, 3);
        }
        shown = true;
    }

    static void handlePress(int y, int x) {
    }

    static void handleHold(int y, int x) {
    }

    static void handleRelease(int y, int x) {
    }
}
