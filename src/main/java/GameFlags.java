/*
 * The tutorial: the guided steps that a new city starts with. Each step shows its message over the
 * city (the tutorial overlay, state 12, or the same overlay in the city, state 18; the world waits
 * until it is tapped away), guides the player to its target on the map (the Board's guidance
 * cursor, or a selection that lets only taps on the target through), and is done when the player
 * does what it asks: the game reports that through trigger (14 a building counted, 15 goods used,
 * 16 a harvest) and stepDone (Board: the new building stands on the cursor, step 10). Its state
 * is the array values, saved with the city.
 */
import javax.microedition.lcdui.Graphics;

final class GameFlags
{

    /** Slots of values. */
    private static final int INDEX = 0;    // position in STEPS
    private static final int OPEN = 1;     // 1 while the step's message is shown
    private static final int TEXT = 2;     // text id of that message
    private static final int STEP = 3;     // id of the current step, 0 between steps
    private static final int TARGET_X = 4; // world point the pointer shows, 0 0 for none
    private static final int TARGET_Y = 5;
    private static final int COUNT = 6;

    /** How long the pointer takes to move onto a new target, in ms. */
    private static final int POINTER_MS = 500;

    /** The type the first steps build (a cottage) and where: the left corner of a free cell of the new city's map (/7). */
    private static final int BUILD_TYPE = 0;
    private static final int BUILD_X = 48;
    private static final int BUILD_Y = 192;

    /**
     * The steps in order: step id, text id of its message, and what ends it: the trigger event
     * (14, 15, 16), the step id itself for stepDone, or 0 for a tap on the message. Steps 10,
     * 15, 16 and 17 show their message in state 12 (Game.resume sends that state to the menu
     * when the game comes back from an interruption); step 11 shows it over the city in state 18,
     * where the building being placed waits for OK.
     * 10 build: the guidance cursor shows where the building from the shop goes;
     * 11 confirm: the cursor stays until the building is paid for (OK);
     * 15 goods: only the cottage pointed at takes taps (selection mode 1), a tap brings it goods;
     * 16 harvest: only the field pointed at takes taps (selection mode 2): sow it, then harvest;
     * 17 the end: a tap, then the city plays freely.
     */
    private static final int[][] STEPS = {
        {10, 11700, 10},
        {11, 11701, 14},
        {15, 11702, 15},
        {16, 11703, 16},
        {17, 11704, 0},
    };

    /** The tutorial's state. */
    static final int[] values = new int[COUNT];

    /** The tutorial is running (the city is not saved on leaving through state 28). */
    static boolean enabled;
    /** Saving on interruption is held off: a step's message is open. */
    static boolean suspended;
    /** A step's message holds the world (walkers wait). */
    static boolean locked;
    /** The pointer is moving onto a new target; the Board hides the outline of a placed building meanwhile. */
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

    /** The player did what step stepId asks (Board: the building stands on the cursor). */
    static void stepDone(int stepId)
    {
        if (enabled && values[STEP] != 0 && values[STEP] == stepId)
        {
            complete();
        }
    }

    /** A game event (14 a building counted, 15 goods used, 16 a harvest): ends a step waiting for it. */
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

    /** Starts the next step when none is running, or ends the tutorial after the last. */
    static void updateLogic()
    {
        if (!enabled || values[STEP] != 0)
        {
            return;
        }
        if (values[INDEX] >= STEPS.length)
        {
            clear();
            return;
        }
        int[] s = STEPS[values[INDEX]];
        values[STEP] = s[0];
        values[TEXT] = s[1];
        values[OPEN] = 1;
        locked = true;
        suspended = true;
        if (Game.screenState == 18 && s[0] != 11)
        {
            Game.setState(12, true);
        }
        begin(s[0]);
        // a target out of view (a continued city keeps its camera) is scrolled into it
        int x = values[TARGET_X] - Game.cameraX;
        int y = values[TARGET_Y] - Game.cameraY;
        if (values[STEP] != 0 && (values[TARGET_X] != 0 || values[TARGET_Y] != 0) && (x < 40 || x > 360 || y < 40 || y > 200))
        {
            Game.scrollTo(values[TARGET_X] - Game.screenWidth / 2,
                    values[TARGET_Y] - Game.screenHeight / 2);
        }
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

    /** Touches go to the open message: a tap (lift) closes it. Returns whether the touch was taken. */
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

    /** Draws the pointer at the target and the open message, in a box away from the target. */
    static void paint(Graphics g)
    {
        if (!enabled)
        {
            return;
        }
        int targetY = values[TARGET_Y] - Game.cameraY;
        if (values[STEP] != 0 && (values[TARGET_X] != 0 || values[TARGET_Y] != 0))
        {
            // an arrow pointing left at the target (the right corner of its footprint), sliding in
            int x = values[TARGET_X] - Game.cameraX + (busy ? (POINTER_MS - pointerMs) / 10 : 0);
            g.setColor(0xFFFF55);
            Game.fillTriangleMirrored(g, x, targetY, x + 16, targetY - 10, x + 16, targetY + 10, true);
            Game.fillRectMirrored(g, x + 16, targetY - 4, 12, 8, true);
        }
        if (isOpen())
        {
            int top = targetY > 0 && targetY < 120 ? 136 : 26;
            g.setColor(0x202040);
            Game.fillRectMirrored(g, 20, top, 360, 64, true);
            g.setColor(0xFFFFFF);
            Game.drawRectMirrored(g, 20, top, 360, 64, true);
            GameScreen.drawLines(g, Game.getText(values[TEXT]), 28, top, 344, 64);
        }
    }

    /** Writes the tutorial section: u8 state (1 running), u8 slot count, the slots (int each). */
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

    /**
     * Reads the section save wrote. A running tutorial continues at its step, which starts again
     * (its message, cursor or selection), so the world is not held until then.
     */
    static int load(int offset, byte[] data)
    {
        int state = data[offset];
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
        enabled = (state & 1) != 0;
        locked = false;
        suspended = false;
        busy = false;
        values[OPEN] = 0;
        values[STEP] = 0;
        // The building being placed is not saved (Board.saveBuildings skips mode 1), so the
        // step that confirms it goes back to the step that places it.
        if (enabled && values[INDEX] > 0 && values[INDEX] < STEPS.length && STEPS[values[INDEX]][0] == 11)
        {
            values[INDEX]--;
        }
        return offset;
    }

    /** What a step arms on the Board as it starts. */
    private static void begin(int stepId)
    {
        Board board = Game.getCurrentView();
        switch (stepId)
        {
            case 10:
                board.startCursor(BUILD_TYPE, BUILD_X, BUILD_Y);
                break;
            case 15:
            {
                // the cottage that selection mode 1 lets through: the last of its type
                board.beginSelection(BUILD_TYPE, 0, 0, 1);
                Unit unit = last(board, BUILD_TYPE, false);
                if (unit != null)
                {
                    setTarget(unit.worldX + unit.size * 48, unit.worldY);
                }
                break;
            }
            case 16:
            {
                // the last field, sown or not
                Unit unit = last(board, 5, true);
                if (unit == null)
                {
                    complete();
                    return;
                }
                board.beginSelection(unit.typeId, unit.worldX, unit.worldY, 2);
                break;
            }
            case 17:
                values[TARGET_X] = 0;
                values[TARGET_Y] = 0;
                break;
            default:
                break;
        }
    }

    /** What a step disarms on the Board as it ends. */
    private static void end(int stepId)
    {
        Board board = Game.getCurrentView();
        switch (stepId)
        {
            case 11:
                board.stopCursor();
                break;
            case 15:
            case 16:
                board.deactivate();
                break;
            default:
                break;
        }
    }

    /** The building in the highest slot of a type (or of a category). */
    private static Unit last(Board board, int kind, boolean category)
    {
        Unit found = null;
        for (int i = 0; i < board.buildingCount; i++)
        {
            Unit unit = board.buildings[i];
            if (unit != null && (category ? unit.category : unit.typeId) == kind)
            {
                found = unit;
            }
        }
        return found;
    }

    private static void close()
    {
        values[OPEN] = 0;
        locked = false;
        suspended = false;
        busy = false;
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
        end(values[STEP]);
        values[INDEX]++;
        values[STEP] = 0;
    }
}
