/*
 * The player's stock of usable items: how many of each item (by its index in BoardGrid.items, the
 * index GameScreen.selectedIndex names) the player holds. Item-use mode (state 19) shows the count
 * of the chosen item and Board refuses the use when it is 0. Levels and the shop add to it.
 */
final class GameConstants
{

    /** Most items the stock (and its save section) holds. */
    static final int MAX_ITEMS = 59;

    private static final int[] counts = new int[MAX_ITEMS];

    private GameConstants()
    {
    }

    /** A new city holds no items. */
    static void init()
    {
        for (int i = 0; i < MAX_ITEMS; i++)
        {
            counts[i] = 0;
        }
    }

    /** How many of item i the player holds; 0 for no item (-1). */
    static int getCount(int item)
    {
        return item >= 0 && item < MAX_ITEMS ? counts[item] : 0;
    }

    /** The number shown for item i in item-use mode: how many are left. */
    static int getValue(int item)
    {
        return getCount(item);
    }

    /** Adds (or, negative, takes) amount of item i. */
    static void add(int item, int amount)
    {
        if (item >= 0 && item < MAX_ITEMS)
        {
            counts[item] += amount;
            if (counts[item] < 0)
            {
                counts[item] = 0;
            }
        }
    }

    /** The items the new level's row of BoardGrid.rows gives. */
    static void setLevel(int level)
    {
        int[] row = BoardGrid.rows[BoardGrid.rowOf(level)];
        add(row[0], row[1]);
        add(row[2], row[3]);
    }

    /** Every city frame; items do not change with time. */
    static void update()
    {
    }

    /** Writes the stock: item count (int), then each count (int). */
    static int save(int offset, byte[] data)
    {
        offset = Game.writeInt(data, offset, MAX_ITEMS);
        for (int i = 0; i < MAX_ITEMS; i++)
        {
            offset = Game.writeInt(data, offset, counts[i]);
        }
        return offset;
    }

    /** Reads what save wrote; -1 when it does not fit. */
    static int load(int offset, byte[] data)
    {
        int n = Game.readInt(data, offset);
        offset += 4;
        if (n < 0 || n > MAX_ITEMS || offset + 4 * n > data.length)
        {
            return -1;
        }
        init();
        for (int i = 0; i < n; i++)
        {
            counts[i] = Game.readInt(data, offset);
            offset += 4;
        }
        return offset;
    }
}
