/**
 * A BitmapFont carrying an extra int index.
 */
public final class TiledImage extends BitmapFont
{

    int index;
}
