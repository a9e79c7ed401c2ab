/**
 * The game's dialog: a message with its buttons, shown in the dialog layer (17) of GameScreen.
 * Type 1 has one button (answering 2), type 2 has OK (3) and Cancel (4); the states read the answer
 * from GameScreen.processLayerInput(17, ...), and taking a button closes the dialog.
 */
final class DialogManager {
    static boolean isShowing;
    static int dialogType;
    // the text id of the message, -1 for a text given as it is
    static int messageId = -1;
    static String text;

    /**
     * Shows text messageId. redraw asks for the page under the dialog to be drawn again; alert
     * (set by the game's failure messages) is drawn no differently by the plain dialog layer.
     */
    static void show(int type, int messageId, boolean redraw, boolean alert) {
        open(type, messageId, Game.getText(messageId));
        if (redraw) {
            GameScreen.needsRedraw = true;
        }
    }

    /** Shows a text that is already made (filled in with its values). */
    static void show(int type, String message) {
        showText(type, message);
    }

    static void showText(int type, String message) {
        open(type, -1, message);
        GameScreen.needsRedraw = true;
    }

    private static void open(int type, int id, String message) {
        dialogType = type;
        messageId = id;
        text = message;
        isShowing = true;
        GameScreen.activate(17, true);
    }
}
