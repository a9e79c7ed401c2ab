import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The tutorial of a new city (GameFlags): its steps driven by what the player does, the Board's
 * guidance (the selection that refuses taps off the target, the cursor's outline), its section of
 * the save, and how loadGame, updateGame and state 28 read locked and enabled.
 */
@RunWith(EmulatorRunner.class)
public class TutorialTest {
    private static final String SAVE = "LittleCityGameData";
    // the outermost colour of the guidance cursor's yellow outline (Board.paintHighlight)
    private static final int YELLOW = 16748544;

    private Board board;

    @Before
    public void aNewCity() throws Exception {
        NewCity.recordsInMemory();
        board = NewCity.load(true);
        NewCity.startValues();
        NewCity.set("residents", 10);
        NewCity.set("housingRoom", 100);
        Game.elapsedMs = 100000;
        Game.frameDelta = 40;
        // as loading step 12 starts a new city
        GameFlags.reset();
    }

    @After
    public void noSaveLeft() throws Exception {
        GameFlags.clear();
        NewCity.deleteSaves(SAVE);
    }

    @Test
    public void theStepsGoInOrderAsThePlayerDoesWhatTheyAsk() throws Exception {
        // 10: the message over the city (state 12) holds the world until it is tapped away
        GameFlags.updateLogic();
        assertStep(10, 12);
        assertTrue(GameFlags.locked);
        tapTheMessage();
        assertEquals(18, Game.screenState);
        assertFalse(GameFlags.locked);
        // a cottage from the shop, tapped onto the cursor (its cell's corner is (48, 192))
        BuildControls.pick(4, 0);
        tapTheMap(62, 110);
        Unit cottage = board.selected;
        assertEquals(48, cottage.worldX);
        assertEquals(192, cottage.worldY);
        // 11: its message stays in the city, where OK pays for the cottage (a building counted)
        GameFlags.updateLogic();
        assertStep(11, 18);
        BuildControls.ok();
        assertEquals(800, Game.coins);
        // 15: only the cottage pointed at takes taps; a tap brings it goods
        GameFlags.updateLogic();
        assertStep(15, 12);
        tapTheMessage();
        cottage.onClick();
        assertEquals(195, Game.goods);
        // 16: the field, sown and then harvested
        GameFlags.updateLogic();
        assertStep(16, 12);
        tapTheMessage();
        board.selected = board.buildings[28];
        BuildControls.pick(5, 0);
        Unit wheat = board.buildings[28] != null ? board.buildings[28] : board.buildings[board.buildingCount - 1];
        assertEquals(501, wheat.typeId);
        Game.elapsedMs += 60001;
        wheat.tick();
        wheat.onClick();
        Game.elapsedMs += 1001;
        wheat.tick();
        // 17: the last message; a tap on it ends the tutorial, which does not come back
        GameFlags.updateLogic();
        assertStep(17, 12);
        tapTheMessage();
        GameFlags.updateLogic();
        assertFalse(GameFlags.enabled);
        assertEquals(0, GameFlags.values[0]);
        assertEquals(0, GameFlags.values[3]);
        assertEquals(18, Game.screenState);
        assertFalse(board.active);
    }

    @Test
    public void aTapOffTheTargetIsRefusedWhileASelectionIsArmed() throws Exception {
        Unit field = board.buildings[28];
        Unit mapCottage = board.buildings[21];
        // before the tutorial guides, every point goes through
        assertTrue(pointValid(at(mapCottage)));
        skipTo(2);
        // step 15, selection mode 1: only the cottage in the highest slot (the last of its type)
        assertTrue(board.active);
        assertTrue(pointValid(at(board.buildings[24])));
        assertFalse(pointValid(at(mapCottage)));
        assertFalse(pointValid(at(field)));
        // step 16, selection mode 2: only the building that owns the cell of the field
        GameFlags.trigger(15);
        GameFlags.updateLogic();
        assertEquals(16, GameFlags.values[3]);
        assertTrue(pointValid(at(field)));
        assertFalse(pointValid(at(board.buildings[24])));
        // and the selection is disarmed when the step ends
        GameFlags.trigger(16);
        assertFalse(board.active);
        assertTrue(pointValid(at(mapCottage)));
    }

    @Test
    public void theCursorIsOutlinedOnlyOnTheBuildingSteps() throws Exception {
        GameFlags.updateLogic();
        assertTrue(paintsYellow());
        GameFlags.stepDone(10);
        GameFlags.updateLogic();
        assertEquals(11, GameFlags.values[3]);
        assertTrue(paintsYellow());
        // between steps the cursor is still armed but not outlined
        GameFlags.values[3] = 0;
        assertFalse(paintsYellow());
        GameFlags.values[3] = 11;
        // the building counted ends the cursor
        GameFlags.trigger(14);
        GameFlags.updateLogic();
        assertEquals(15, GameFlags.values[3]);
        assertFalse(paintsYellow());
        GameFlags.values[3] = 10;
        assertFalse(paintsYellow());
    }

    @Test
    public void aSaveMadeWhileAMessageIsOpenContinuesTheCityAtItsStep() throws Exception {
        // step 15's message holds the world when the city is saved (the menu after an interruption)
        skipTo(2);
        assertTrue(GameFlags.locked);
        Game.coins = 640;
        Game.playerLevel = 1;
        Game.saveGame();
        Game.coins = 0;
        Game.playerLevel = 0;
        GameFlags.clear();
        assertTrue(((Boolean) NewCity.call("loadGame")).booleanValue());
        assertEquals(640, Game.coins);
        assertEquals(1, Game.playerLevel);
        assertTrue(GameFlags.enabled);
        assertFalse(GameFlags.locked);
        // the step starts again, with its message
        GameFlags.updateLogic();
        assertStep(15, 12);

        // the confirming step goes back to the building step: the building being placed is not saved
        GameFlags.reset();
        skipTo(1);
        Game.saveGame();
        assertTrue(((Boolean) NewCity.call("loadGame")).booleanValue());
        GameFlags.updateLogic();
        assertEquals(10, GameFlags.values[3]);
    }

    @Test
    public void theWalkersWaitWhileTheMessageIsOpen() throws Exception {
        ResourceLoader.resetAll();
        NewCity.set("random", new java.util.Random(7));
        Game.elapsedMs = 20001;
        ResourceLoader.updateAll();
        ResourceLoader walker = ResourceLoader.persons[0];
        // the first frame starts step 10: its message locks the world
        int x = walker.worldX;
        int y = walker.worldY;
        for (int i = 0; i < 20; i++) {
            NewCity.call("updateGame");
        }
        assertTrue(GameFlags.locked);
        assertEquals(x, walker.worldX);
        assertEquals(y, walker.worldY);
        tapTheMessage();
        for (int i = 0; i < 20; i++) {
            NewCity.call("updateGame");
        }
        assertTrue(x != walker.worldX || y != walker.worldY);
    }

    @Test
    public void leavingThroughState28SavesOnlyWithoutTheTutorial() throws Exception {
        Game.setState(28, true);
        assertNull(Game.loadRecord(SAVE));
        aNewCity();
        GameFlags.clear();
        Game.setState(28, true);
        assertEquals(1, Game.loadRecord(SAVE)[0]);
    }

    // runs the tutorial to the start of step index, each step done as the game reports it
    private static void skipTo(int index) {
        int[] ends = {-10, 14, 15, 16};
        GameFlags.updateLogic();
        for (int i = 0; i < index; i++) {
            if (ends[i] < 0) {
                GameFlags.stepDone(-ends[i]);
            } else {
                GameFlags.trigger(ends[i]);
            }
            GameFlags.updateLogic();
        }
    }

    private static void assertStep(int step, int state) {
        assertEquals(step, GameFlags.values[3]);
        assertTrue(GameFlags.isOpen());
        assertEquals(state, Game.screenState);
    }

    // a tap on the open message, as state 12 and 18 pass it on: the press, then the lift
    private static void tapTheMessage() {
        assertTrue(GameFlags.handleInput(0, 0, 1, false));
        assertTrue(GameFlags.handleInput(0, 0, 2, true));
        assertFalse(GameFlags.isOpen());
    }

    // a tap on the map as the city passes it to the Board: the press, then the lift
    private void tapTheMap(int x, int y) {
        board.pointerDown(x, y);
        board.pointerUp(x, y);
    }

    // the screen point in the middle of a building's footprint
    private static int[] at(Unit unit) {
        return new int[] {unit.worldX + unit.size * 24 - Game.cameraX, unit.worldY - Game.cameraY};
    }

    private boolean pointValid(int[] point) throws Exception {
        Method valid = Board.class.getDeclaredMethod("isPointValid", int.class, int.class);
        valid.setAccessible(true);
        return ((Boolean) valid.invoke(board, point[0], point[1])).booleanValue();
    }

    private boolean paintsYellow() {
        final Vector colours = new Vector();
        board.paint(new Graphics() {
            public void setColor(int rgb) {
                colours.addElement(new Integer(rgb));
            }
        });
        return colours.contains(new Integer(YELLOW));
    }
}
