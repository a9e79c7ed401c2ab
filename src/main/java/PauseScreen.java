/**
 * What the game does when it is interrupted (Game.hideNotify): a gesture cut off by the
 * interruption is dropped, so no button acts on return, and the screen is drawn again in full.
 */
final class PauseScreen {
    static void show() {
        GameScreen.releaseAll();
    }
}
