/*
 * The tutorial: the guided steps that a new city starts with. Each step may show a message (the
 * tutorial overlay, state 12, which holds the world until it is tapped away), may point at a place
 * on the map (setTarget), and is done when the player does what it asks: the game reports that
 * through trigger (14 built, 15 goods used, 16 harvested) and showFeedback (Board: the building
 * stands on the target, step 10). Its state is the array values (Board calls it flags), saved
 * with the city. The step list is STEPS; while it is empty a new city's tutorial ends at once.
 */
import javax.microedition.lcdui.Graphics;

final class GameFlags
{

    /** Slots of values. */
    private static final int INDEX = 0;    // position in STEPS
    private static final int OPEN = 1;     // 1 while the step's message is shown
    private static final int TEXT = 2;     // text id of that message
    private static final int STEP = 3;     // id of the current step, 0 between steps
    private static final int TARGET_X = 4; // world point the pointer shows
    private static final int TARGET_Y = 5;
    private static final int TIMER = 6;    // ms spent in the current step
    private static final int COUNT = 7;

    /** How long the pointer takes to move onto a new target, in ms. */
    private static final int POINTER_MS = 500;

    /**
     * The steps in order: step id, text id of its message (0 for none), and what ends it: the
     * trigger event (14, 15, 16), the step id itself for showFeedback, or 0 for a tap on the
     * message.
     */
    private static final int[][] STEPS = {};

    /** The tutorial's state; flags is the same array. */
    static final int[] values = new int[COUNT];
    static final int[] flags = values;

    /** The tutorial is running. */
    static boolean enabled;
    /** Saving on interruption is held off (while the tutorial runs). */
    static boolean suspended;
    /**
     * The tutorial holds the world (its message is open: walkers wait). After load: the save was
     * made during the tutorial, so it is not continued.
     */
    static boolean locked;
    /** The pointer is moving onto a new target. */
    static boolean busy;

    private static int pointerMs;

    private GameFlags()
    {
    }

    /** Readies the tutorial for a city being loaded; the saved state comes from load or reset. */
    static void init()
    {
        busy = false;
        pointerMs = 0;
    }

    /** No tutorial (start over). */
    static void clear()
    {
        for (int i = 0; i < COUNT; i++)
        {
            values[i] = 0;
        }
        enabled = false;
        suspended = false;
        locked = false;
        busy = false;
    }

    /** A new city: the tutorial starts from its first step. */
    static void reset()
    {
        clear();
        enabled = true;
        suspended = true;
    }

    static boolean isOpen()
    {
        return values[OPEN] == 1;
    }

    /** Points at a world point for the current step. */
    static void setTarget(int worldX, int worldY)
    {
        values[TARGET_X] = worldX;
        values[TARGET_Y] = worldY;
        busy = true;
        pointerMs = 0;
    }

    /** The player did what step stepId asks (Board: the building stands on the target). */
    static void showFeedback(int stepId)
    {
        if (enabled && values[STEP] != 0 && values[STEP] == stepId)
        {
            complete();
        }
    }

    /** A game event (14 built, 15 goods used, 16 harvested): ends a step waiting for it. */
    static void trigger(int event)
    {
        if (enabled && values[STEP] != 0 && event != 0 && STEPS[values[INDEX]][2] == event)
        {
            complete();
        }
    }

    /** Every city frame. */
    static void update()
    {
        updateLogic();
    }

    /** Moves to the next step when none is running, and counts the step's time. */
    static void updateLogic()
    {
        if (!enabled)
        {
            return;
        }
        if (values[STEP] == 0)
        {
            if (values[INDEX] >= STEPS.length)
            {
                finish();
                return;
            }
            int[] s = STEPS[values[INDEX]];
            values[STEP] = s[0];
            values[TIMER] = 0;
            if (s[1] != 0)
            {
                values[TEXT] = s[1];
                values[OPEN] = 1;
                locked = true;
                if (Game.screenState == 18)
                {
                    Game.setState(12, true);
                }
            }
        }
        values[TIMER] += Game.frameDelta;
    }

    /** Moves the pointer. */
    static void updateEffects()
    {
        if (busy)
        {
            pointerMs += Game.frameDelta;
            if (pointerMs >= POINTER_MS)
            {
                busy = false;
            }
        }
    }

    /** Touches go to the open message: a tap closes it. Returns whether the touch was taken. */
    static boolean handleInput(int x, int y, int phase, boolean flag)
    {
        if (!isOpen())
        {
            return false;
        }
        if (phase == 2)
        {
            close();
            if (values[STEP] != 0 && STEPS[values[INDEX]][2] == 0)
            {
                complete();
            }
        }
        return true;
    }

    /** Draws the pointer on the target and the open message. */
    static void paint(Graphics g)
    {
        if (!enabled)
        {
            return;
        }
        if (values[STEP] != 0 && (values[TARGET_X] != 0 || values[TARGET_Y] != 0))
        {
            int lift = busy ? (POINTER_MS - pointerMs) / 20 : 0;
            int x = values[TARGET_X] - Game.dragX;
            int y = values[TARGET_Y] - Game.dragY - lift;
            g.setColor(0xFFFF55);
            Game.fillTriangleMirrored(g, x - 8, y - 16, x + 8, y - 16, x, y, true);
        }
        if (isOpen())
        {
            g.setColor(0x202040);
            Game.fillRectMirrored(g, 20, 170, 360, 60, true);
            g.setColor(0xFFFFFF);
            Game.drawRectMirrored(g, 20, 170, 360, 60, true);
            String text = Game.getText(values[TEXT]);
            if (text != null && Game.fonts != null && Game.fonts[0] != null)
            {
                Game.fonts[0].drawString(g, text, 200, 200, 3);
            }
        }
    }

    /** Writes the tutorial section: running (u8), slot count (u8), the slots (int each). */
    static int save(int offset, byte[] data)
    {
        offset = Game.writeByte(data, offset, (byte) (enabled ? 1 : 0));
        offset = Game.writeByte(data, offset, (byte) COUNT);
        for (int i = 0; i < COUNT; i++)
        {
            offset = Game.writeInt(data, offset, values[i]);
        }
        return offset;
    }

    /** Reads the section save wrote; a save made during the tutorial sets locked. */
    static int load(int offset, byte[] data)
    {
        boolean running = data[offset] == 1;
        int count = data[offset + 1];
        offset += 2;
        for (int i = 0; i < count; i++)
        {
            int v = Game.readInt(data, offset);
            offset += 4;
            if (i < COUNT)
            {
                values[i] = v;
            }
        }
        values[OPEN] = 0;
        enabled = false;
        suspended = false;
        busy = false;
        locked = running;
        return offset;
    }

    private static void close()
    {
        values[OPEN] = 0;
        locked = false;
        if (Game.screenState == 12)
        {
            Game.setState(18, true);
        }
    }

    private static void complete()
    {
        if (isOpen())
        {
            close();
        }
        values[INDEX]++;
        values[STEP] = 0;
        values[TIMER] = 0;
        values[TARGET_X] = 0;
        values[TARGET_Y] = 0;
    }

    private static void finish()
    {
        clear();
    }
}
