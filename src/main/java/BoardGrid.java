/*
 * Level rows and the items: one row of rows per level (the items the level gives and its goals),
 * the item table items, the items waiting on the level-up screen (pendingItems), and the counts
 * of buildings the player put up (builtCounts by category and subtype, builtTotals by category).
 * Levels are counted as Game.playerLevel counts them: 0 is the first level (a new city), and
 * Game.nextStage passes the level just reached. Every level reached gives one speed-up; no level
 * sets goals (nothing in the game reads whether they are met), so there is no goal to check.
 */
import java.util.Vector;

final class BoardGrid
{

    /**
     * Columns of a row: two items, each followed by its count, then the first goal and the number
     * of goals (0 in every row).
     */
    static final int ITEM_A = 0;
    static final int ITEM_B = 2;

    /** Columns of an item: its name (text id) and its kind. */
    static final int NAME = 0;

    /**
     * Kind of an item that ends the run a building is timing (Unit.open). Items of kinds 4 and 5
     * would not be used from the level-up screen (Game, state 17); no item has them.
     */
    static final int SPEED_UP = 0;

    private static final int LEVELS = 50;
    private static final int MAX_SAVED_PENDING = 31;

    /** The usable items: name (text id), kind. */
    static final int[][] items = {{11630, SPEED_UP}};

    /** One row per level, the first level (0) first. */
    static final int[][] rows = new int[LEVELS][];

    static {
        for (int i = 0; i < LEVELS; i++)
        {
            rows[i] = new int[]{0, 1, -1, 0, 0, 0};
        }
    }

    /** Row of the current level. */
    static int currentRow;
    /** Goals of the current row that are done, one bit each; kept in the save's header. */
    static int goalsDone;
    /** Item put to use last. */
    static int selected;
    /** Item picked on the shop's item page. */
    static int selectedItem;
    /** Items (Integer indexes into items) the level-up screen offers. */
    static final Vector pendingItems = new Vector();

    static final int[][] builtCounts = new int[7][100];
    static final int[] builtTotals = new int[7];

    private BoardGrid()
    {
    }

    /** Row index of a level, 0 being the first. */
    static int rowOf(int level)
    {
        return level < 0 ? 0 : (level >= LEVELS ? LEVELS - 1 : level);
    }

    /** A new city: level 1, nothing built, no items waiting. */
    static void init()
    {
        currentRow = 0;
        goalsDone = 0;
        selected = 0;
        selectedItem = 0;
        pendingItems.removeAllElements();
        for (int i = 0; i < builtCounts.length; i++)
        {
            for (int j = 0; j < builtCounts[i].length; j++)
            {
                builtCounts[i][j] = 0;
            }
            builtTotals[i] = 0;
        }
    }

    /**
     * The city reached a level: its row applies and its items wait on the level-up screen (which
     * offers the items of the level just reached).
     */
    static void setLevel(int level)
    {
        currentRow = rowOf(level);
        goalsDone = 0;
        pendingItems.removeAllElements();
        int[] row = rows[currentRow];
        if (row[ITEM_A] >= 0)
        {
            pendingItems.addElement(new Integer(row[ITEM_A]));
        }
        if (row[ITEM_B] >= 0)
        {
            pendingItems.addElement(new Integer(row[ITEM_B]));
        }
    }

    /** Buys one of the item (the shop has taken its price). */
    static void purchase(int item)
    {
        if (item >= 0 && item < items.length)
        {
            GameConstants.add(item, 1);
        }
    }

    /** Takes the item off the level-up screen and puts it to use on the city (state 19). */
    static void useItem(int item)
    {
        pendingItems.removeElement(new Integer(item));
        choose(item);
        Game.cleanupState(Game.screenState);
        Game.setState(19, true);
    }

    /**
     * The item that item-use mode (state 19) uses. An item is used once on a building (Unit.itemUsed)
     * in a round; choosing starts a new round, so every building can take it again.
     */
    static void choose(int item)
    {
        selected = item;
        GameScreen.selectedIndex = item;
        Game.getCurrentView().clearActiveFlags();
    }

    /** What the current level gave, as the level-up screen shows it: "name xcount", each item. */
    static String levelItems()
    {
        int[] row = rows[currentRow];
        StringBuffer text = new StringBuffer();
        for (int i = ITEM_A; i <= ITEM_B; i += ITEM_B - ITEM_A)
        {
            if (row[i] >= 0 && row[i] < items.length)
            {
                text.append(text.length() > 0 ? ", " : "").append(Game.getText(items[row[i]][NAME]))
                        .append(" x").append(row[i + 1]);
            }
        }
        return text.toString();
    }

    static void onBuild(Unit unit)
    {
        if (inRange(unit))
        {
            builtCounts[unit.category][unit.subtype]++;
            builtTotals[unit.category]++;
        }
    }

    /** A harvest: no goal counts it. */
    static void onHarvest(Unit unit)
    {
    }

    /** Checks the goals of the current row: it has none. */
    static void refresh()
    {
    }

    /** Every city frame: no goal to check. */
    static void update()
    {
    }

    /**
     * Writes the section: 1 (u8), current row, selected, selectedItem, the waiting items (count,
     * then each).
     */
    static int save(int offset, byte[] data)
    {
        offset = Game.writeByte(data, offset, (byte) 1);
        offset = Game.writeInt(data, offset, currentRow);
        offset = Game.writeInt(data, offset, selected);
        offset = Game.writeInt(data, offset, selectedItem);
        int n = pendingItems.size() < MAX_SAVED_PENDING ? pendingItems.size() : MAX_SAVED_PENDING;
        offset = Game.writeInt(data, offset, n);
        for (int i = 0; i < n; i++)
        {
            offset = Game.writeInt(data, offset, ((Integer) pendingItems.elementAt(i)).intValue());
        }
        return offset;
    }

    /** Reads what save wrote; -1 when it is not that section. */
    static int load(int offset, byte[] data)
    {
        if (data[offset] != 1)
        {
            return -1;
        }
        offset++;
        int row = Game.readInt(data, offset);
        if (row < 0 || row >= LEVELS)
        {
            return -1;
        }
        // goalsDone came with the save's header, before this section.
        int done = goalsDone;
        init();
        goalsDone = done;
        currentRow = row;
        selected = Game.readInt(data, offset + 4);
        selectedItem = Game.readInt(data, offset + 8);
        int n = Game.readInt(data, offset + 12);
        offset += 16;
        if (n < 0 || n > MAX_SAVED_PENDING)
        {
            return -1;
        }
        for (int i = 0; i < n; i++)
        {
            pendingItems.addElement(new Integer(Game.readInt(data, offset)));
            offset += 4;
        }
        return offset;
    }

    private static boolean inRange(Unit unit)
    {
        return unit.category >= 0 && unit.category < builtCounts.length && unit.subtype >= 0
                && unit.subtype < builtCounts[0].length;
    }
}
