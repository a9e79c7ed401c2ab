/*
 * The pick-ups: what buildings yield comes out as pick-ups on the map (Game.spawnCoins and the
 * other spawners) and is added to the player's stock when collected, by a tap on it or by itself
 * after a while. Kinds: 1 coins, 2 population, 4 goods, 5 cash. They are saved with the city.
 * Placeholder art: a small square in the kind's colour.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final class SaveManager
{

    /** Fields of a pick-up (an int[]), which is also its saved record of 6 ints. */
    private static final int KIND = 0;
    private static final int AMOUNT = 1;
    private static final int X = 2;
    private static final int Y = 3;
    private static final int AGE = 4;
    private static final int SLOT = 5;
    private static final int FIELDS = 6;

    /** Rising time, and the time after which a pick-up collects itself, in ms. */
    private static final int RISE_MS = 400;
    private static final int LIFE_MS = 4000;
    private static final int SIZE = 12;
    /** Most pick-ups kept at once; the oldest is collected to make room. */
    private static final int MAX = 100;

    /** The pick-ups lying on the map. */
    static final Vector items = new Vector();

    private static int spawned;

    private SaveManager()
    {
    }

    /** A new city has no pick-ups. */
    static void createDefaults()
    {
        items.removeAllElements();
    }

    /** The city is being loaded: the pick-ups read from the save show again from the start. */
    static void load()
    {
        for (int i = 0; i < items.size(); i++)
        {
            ((int[]) items.elementAt(i))[AGE] = 0;
        }
    }

    /**
     * A pick-up of the kind and amount comes out of source (a map object; the screen centre when it
     * is none).
     */
    static void spawn(Object source, int kind, int amount)
    {
        if (amount <= 0)
        {
            return;
        }
        if (items.size() >= MAX)
        {
            collect(0);
        }
        int[] p = new int[FIELDS];
        p[KIND] = kind;
        p[AMOUNT] = amount;
        if (source instanceof Sprite)
        {
            p[X] = ((Sprite) source).worldX;
            p[Y] = ((Sprite) source).worldY;
        }
        else
        {
            p[X] = Game.cameraX + Game.screenWidth / 2;
            p[Y] = Game.cameraY + Game.screenHeight / 2;
        }
        // Pick-ups from one source fan out side by side.
        p[SLOT] = spawned++ % 5;
        p[X] += (p[SLOT] - 2) * (SIZE + 2);
        items.addElement(p);
    }

    /** Every city frame: pick-ups rise, and collect themselves when their time is up. */
    static void update()
    {
        for (int i = items.size() - 1; i >= 0; i--)
        {
            int[] p = (int[]) items.elementAt(i);
            p[AGE] += Game.frameDelta;
            if (p[AGE] >= LIFE_MS)
            {
                collect(i);
            }
        }
    }

    /**
     * Whether the tap lands on a pick-up; that one is collected, and the tap goes no further.
     */
    static boolean collectTapped()
    {
        for (int i = items.size() - 1; i >= 0; i--)
        {
            int[] p = (int[]) items.elementAt(i);
            int x = screenX(p);
            int y = screenY(p);
            if (Game.curCursorX >= x - 4 && Game.curCursorX < x + SIZE + 4 && Game.curCursorY >= y - 4
                    && Game.curCursorY < y + SIZE + 4)
            {
                collect(i);
                return true;
            }
        }
        return false;
    }

    static void draw()
    {
        Graphics g = Game.screenGraphics;
        if (g == null)
        {
            return;
        }
        for (int i = 0; i < items.size(); i++)
        {
            int[] p = (int[]) items.elementAt(i);
            int x = screenX(p);
            int y = screenY(p);
            if (x < -SIZE || x > Game.screenWidth || y < -SIZE || y > Game.screenHeight)
            {
                continue;
            }
            g.setColor(colour(p[KIND]));
            Game.fillRectMirrored(g, x, y, SIZE, SIZE, true);
            g.setColor(0x000000);
            Game.drawRectMirrored(g, x, y, SIZE, SIZE, true);
        }
    }

    /** Writes the pick-ups: count (int), then 6 ints each. */
    static int save(int offset, byte[] data)
    {
        offset = Game.writeInt(data, offset, items.size());
        for (int i = 0; i < items.size(); i++)
        {
            int[] p = (int[]) items.elementAt(i);
            for (int f = 0; f < FIELDS; f++)
            {
                offset = Game.writeInt(data, offset, p[f]);
            }
        }
        return offset;
    }

    /** Reads what save wrote; -1 when it does not fit. */
    static int load(int offset, byte[] data)
    {
        items.removeAllElements();
        int n = Game.readInt(data, offset);
        offset += 4;
        if (n < 0 || offset + n * FIELDS * 4 > data.length)
        {
            return -1;
        }
        for (int i = 0; i < n; i++)
        {
            int[] p = new int[FIELDS];
            for (int f = 0; f < FIELDS; f++)
            {
                p[f] = Game.readInt(data, offset);
                offset += 4;
            }
            items.addElement(p);
        }
        return offset;
    }

    private static void collect(int index)
    {
        int[] p = (int[]) items.elementAt(index);
        items.removeElementAt(index);
        switch (p[KIND])
        {
            case 1:
                Game.addCoins(p[AMOUNT]);
                break;
            case 2:
                Game.addPopulation(p[AMOUNT]);
                break;
            case 4:
                Game.addGoods(p[AMOUNT]);
                break;
            case 5:
                Game.addCash(p[AMOUNT]);
                break;
            default:
                break;
        }
    }

    private static int screenX(int[] p)
    {
        return p[X] - Game.cameraX;
    }

    private static int screenY(int[] p)
    {
        int rise = p[AGE] < RISE_MS ? p[AGE] : RISE_MS;
        return p[Y] - Game.cameraY - SIZE - rise / 20;
    }

    private static int colour(int kind)
    {
        switch (kind)
        {
            case 1:
                return 0xFFD700;
            case 2:
                return 0x4080FF;
            case 4:
                return 0xA0522D;
            case 5:
                return 0x30C030;
            default:
                return 0xFFFFFF;
        }
    }
}
