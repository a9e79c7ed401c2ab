import java.util.Hashtable;

/**
 * The sprite bank: every sprite of the pack /5, read once at start (Game.initialize) and kept.
 * Item 0 of /5 is the directory, u16 count then count u16 sprite ids; item k + 1 is the sprite
 * (BitmapFont data) with the k-th id. Ids: 0 the map's ground tiles, 19 the walkers, 20 the shared
 * effects, 40 the large sprite set, and graphics id * 100 + variant the buildings (graphics id =
 * category + 2; variant 0 is the look of a category's buildings that have none of their own).
 */
final class FontLoader {

    private static Hashtable sprites = new Hashtable();

    static void init() {
        sprites = new Hashtable();
        try {
            Game.loadResource("/5");
            byte[] directory = Game.readBlockBytes(0);
            int count = Game.readShort(directory, 0) & 0xffff;
            for (int k = 0; k < count; k++) {
                int id = Game.readShort(directory, 2 + 2 * k) & 0xffff;
                // palette 0 is built at once, and images built later are kept too
                sprites.put(new Integer(id), Game.loadSprite(k + 1, 1, true, true));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Game.releaseResources();
    }

    /** The sprite with id, or null when the bank has none. */
    static BitmapFont get(int id) {
        return (BitmapFont) sprites.get(new Integer(id));
    }
}
