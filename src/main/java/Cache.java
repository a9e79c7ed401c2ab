import java.util.Vector;

/**
 * The images built from the loaded sprites (BitmapFont turns each frame into a screen image the
 * first time it is drawn). clear frees them all when the game is torn down; they are built again
 * when drawn.
 */
final class Cache {

    private static final Vector fonts = new Vector();

    /** Called by a sprite when it starts keeping images. */
    static void add(BitmapFont font) {
        if (!fonts.contains(font)) {
            fonts.addElement(font);
        }
    }

    static void clear() {
        for (int i = 0; i < fonts.size(); i++) {
            ((BitmapFont) fonts.elementAt(i)).dropImages();
            // a sprite that had images gets them again when drawn (its pixels alone would be drawn
            // with drawRGB, which MicroEmulator does not blend: the clear parts came out black)
            ((BitmapFont) fonts.elementAt(i)).setCached(true);
        }
        fonts.removeAllElements();
    }
}
