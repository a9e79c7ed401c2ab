/**
 * Makes the animation players (Position) and pictures of the map objects from the sprite bank
 * (FontLoader). Shared sprites (ids below 100) stay built for good; a building picture keeps its
 * built images while some unit uses it: load(graphicsId, variant) and loadPicture count a user,
 * release(BitmapFont) ends one, and the images are dropped when none is left.
 */
final class SpriteLoader {

    private static final java.util.Hashtable users = new java.util.Hashtable();

    /** A player of shared sprite id (19 walkers, 20 effects, 40 the large set). */
    static Position load(int id) {
        return new Position(FontLoader.get(id));
    }

    /** A player of the picture of a building, counted as one user of the picture. */
    static Position load(int graphicsId, int variant) {
        return new Position(loadPicture(graphicsId, variant, false, true));
    }

    /**
     * The picture of the buildings of graphics id and variant (the category's own look, variant 0,
     * when the variant has none), counted as one user. build builds its images now; cached keeps
     * the images once built.
     */
    static BitmapFont loadPicture(int graphicsId, int variant, boolean build, boolean cached) {
        BitmapFont picture = FontLoader.get(graphicsId * 100 + variant);
        if (picture == null) {
            picture = FontLoader.get(graphicsId * 100);
        }
        if (picture == null) {
            return null;
        }
        Integer count = (Integer) users.get(picture);
        users.put(picture, new Integer(count == null ? 1 : count.intValue() + 1));
        if (cached) {
            picture.setCached(true);
        }
        if (build) {
            picture.buildPalette(0, 0, -1, -1);
        }
        return picture;
    }

    /** Ends one use of a picture; the last one drops its images. */
    static void release(BitmapFont picture) {
        Integer count = picture == null ? null : (Integer) users.get(picture);
        if (count == null) {
            return;
        }
        if (count.intValue() > 1) {
            users.put(picture, new Integer(count.intValue() - 1));
        } else {
            users.remove(picture);
            picture.setCached(false);
        }
    }

    /**
     * Lets go of a player. A player holds nothing but its place in the animation; the use of its
     * picture ends with release(picture), which Unit calls for the same picture.
     */
    static void release(Position player) {
    }
}
