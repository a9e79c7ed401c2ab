/**
 * The title screen (state 4) coming back after an interruption: hideNotify stopped all sound, so
 * the title music starts again as on entering the title.
 */
final class PlayScreen {
    static void resume() {
        SoundPlayer.play(0, 1, false);
    }
}
