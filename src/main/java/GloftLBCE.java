/*
 * The MIDlet that the phone starts. It creates the Game canvas with itself and its Display and
 * starts the main loop (which makes the canvas current), and holds the references that the game
 * reads back from it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftLBCE extends MIDlet {
    static GloftLBCE instance;
    static GloftLBCE midletInstance;
    static GloftLBCE app;
    static Game game;
    static Display screenDisplay;
    private int status;

    protected void startApp() {
        if (game == null) {
            instance = this;
            midletInstance = this;
            app = this;
            screenDisplay = Display.getDisplay(this);
            game = new Game(this, screenDisplay);
            game.startLoop();
        } else {
            game.showNotify();
        }
    }

    protected void pauseApp() {
        game.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
        if (game != null) {
            game.hideNotify();
            Game.runState = -1;
        }
    }

    void setStatus(int status) {
        this.status = status;
    }
}
