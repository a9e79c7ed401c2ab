import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Saving and continuing, and the menu's ways out of a city: the save (saveGame: the slot header,
 * the values and sections of writeSaveData, the buildings in chunks) read back by loadGame and
 * loadBuildings, the slot rules of loadSlot and clearSlot, an interruption (hideNotify) and where
 * update sends the game back, and the menu's start over through the loading of a new city.
 */
@RunWith(EmulatorRunner.class)
public class MenuSaveTest {
    private static final String SAVE = "LittleCityGameData";

    private Board board;

    @Before
    public void aCity() throws Exception {
        NewCity.recordsInMemory();
        GameFlags.clear();
        board = NewCity.load(true);
        NewCity.startValues();
        Game.balance = 10;
        Game.population = 0;
        Game.needsInit = false;
        SoundPlayer.active = false;
    }

    @After
    public void noSaveLeft() throws Exception {
        GameFlags.suspended = false;
        NewCity.deleteSaves(SAVE);
    }

    @Test
    public void aSavedCityComesBackWithItsValuesAndBuildings() throws Exception {
        Game.coins = 777;
        Game.balance = 12;
        Game.goods = 150;
        Game.population = 7;
        NewCity.set("businessCount", 3);
        GameConstants.add(2, 4);
        SaveManager.spawn(null, 1, 25);
        Unit working = board.buildings[25];
        working.remainingMs = 1234;
        working.startedAt = 5678L;
        Game.saveGame();

        Game.coins = 0;
        Game.balance = 0;
        Game.goods = 0;
        Game.population = 0;
        Game.playerLevel = 9;
        Game.levelTarget = 0;
        NewCity.set("businessCount", 0);
        GameConstants.init();
        SaveManager.createDefaults();
        assertTrue(((Boolean) NewCity.call("loadGame")).booleanValue());
        assertEquals(777, Game.coins);
        assertEquals(12, Game.balance);
        assertEquals(150, Game.goods);
        assertEquals(7, Game.population);
        assertEquals(3, get("businessCount"));
        assertEquals(4, GameConstants.getCount(2));
        assertEquals(1, SaveManager.items.size());
        // a city saved at the first level (index 0) comes back at the first level and its target
        assertEquals(0, Game.playerLevel);
        assertEquals(10, Game.levelTarget);

        // 29 buildings: a chunk of 20 and one of 9
        Board loaded = new Board(10000, false, 0);
        loaded.loadBuildings(10000);
        assertEquals(board.buildingCount, loaded.buildingCount);
        for (int i = 0; i < board.buildingCount; i++) {
            Unit before = board.buildings[i];
            Unit after = loaded.buildings[i];
            assertEquals(before.typeId, after.typeId);
            assertEquals(before.worldX, after.worldX);
            assertEquals(before.worldY, after.worldY);
            assertEquals(before.mode, after.mode);
        }
        assertEquals(1234, loaded.buildings[25].remainingMs);
        assertEquals(5678L, loaded.buildings[25].startedAt);
    }

    @Test
    public void theSlotHeaderKeepsItsFieldsButNotTheFlush() throws Exception {
        Game.playerLevel = 300;
        GameScreen.savedState = 5;
        BoardGrid.goalsDone = 3;
        NewCity.set("playFrames", new Long(1234567890123L));
        Game.promoShown = 1;
        Game.itemUseMode = true;
        Game.saveGame();
        byte[] data = Game.loadRecord(SAVE);
        assertEquals(1, data[0]);
        // only the low 8 bits of the level fit in its byte
        assertEquals((byte) 300, data[1]);
        assertEquals(1, data[2]);
        assertEquals(10000, Game.readInt(data, 3));
        assertEquals(5, Game.readInt(data, 7));
        assertEquals(3, Game.readInt(data, 11));
        assertEquals(1234567890123L, Game.readLong(data, 15));
        assertEquals(1, data[23]);

        GameScreen.savedState = 0;
        BoardGrid.goalsDone = 0;
        NewCity.set("playFrames", new Long(0L));
        Game.promoShown = 0;
        assertEquals(24, slot(data));
        assertEquals(5, GameScreen.savedState);
        assertEquals(3, BoardGrid.goalsDone);
        assertEquals(new Long(1234567890123L), get("playFrames"));
        assertEquals(1, Game.promoShown);
        assertFalse(Game.itemUseMode);
    }

    @Test
    public void anEmptyClearedOrShortRecordIsNoSave() throws Exception {
        assertEquals(-1, slot(null));
        byte[] shortRecord = {1, 2, 3};
        assertEquals(-1, slot(shortRecord));
        byte[] cleared = new byte[24];
        assertEquals(-1, slot(cleared));

        Game.saveRecord(SAVE, shortRecord);
        assertFalse(((Boolean) NewCity.call("loadGame")).booleanValue());
    }

    @Test
    public void anInterruptionSavesTheCityAndReturnsToTheMenu() throws Exception {
        Game game = canvas();
        game.hideNotify();
        assertTrue(Game.needsInit);
        assertEquals(1, Game.loadRecord(SAVE)[0]);
        game.resume();
        assertFalse(Game.needsInit);
        assertEquals(14, Game.screenState);
    }

    @Test
    public void updateSendsToTheMenuOnlyTheStatesItLists() throws Exception {
        Game game = canvas();
        // the city while its music still plays stays
        Game.screenState = 18;
        SoundPlayer.active = true;
        Game.needsInit = true;
        game.resume();
        assertEquals(18, Game.screenState);
        SoundPlayer.active = false;
        // the tutorial's overlay goes to the menu only on steps 10, 15, 16 and 17
        int[] steps = {10, 11, 15, 16, 17, 18};
        int[] states = {14, 12, 14, 14, 14, 12};
        for (int i = 0; i < steps.length; i++) {
            Game.screenState = 12;
            GameFlags.values[3] = steps[i];
            Game.needsInit = true;
            game.resume();
            assertEquals(states[i], Game.screenState);
        }
        GameFlags.values[3] = 0;
        // the shop stays
        Game.screenState = 13;
        Game.needsInit = true;
        game.resume();
        assertEquals(13, Game.screenState);
    }

    @Test
    public void anInterruptionSavesOnlyInTheListedStatesAndNotDuringTheTutorial() throws Exception {
        Game game = canvas();
        Game.screenState = 16;
        game.hideNotify();
        assertEquals(null, Game.loadRecord(SAVE));
        Game.needsInit = false;
        Game.screenState = 18;
        GameFlags.suspended = true;
        game.hideNotify();
        assertEquals(null, Game.loadRecord(SAVE));
    }

    @Test
    public void startOverFromTheMenuLoadsANewCity() throws Exception {
        Game.coins = 500;
        Game.playerLevel = 2;
        Game.saveGame();
        // one building (a road, 302) in storage
        Game.saveRecord("buildingStoreSave", new byte[] {1, 1, 0, 46, 1});
        Game game = canvas();
        Game.screenState = 14;
        DialogManager.show(2, 11311, true, false);
        // a tap on the dialog's OK (layer 17, page 2): the press, then the lift
        Game.touchX = 130;
        Game.touchY = 166;
        frame(game, 1);
        frame(game, 2);
        assertEquals(5, Game.screenState);
        assertEquals(0, Game.loadRecord(SAVE)[0]);
        assertEquals(0, Game.loadRecord("buildingStoreSave")[0]);
        for (int i = 0; i < 20 && Game.screenState == 5; i++) {
            frame(game, 0);
        }
        assertEquals(18, Game.screenState);
        assertEquals(1000, Game.coins);
        assertEquals(10, Game.balance);
        assertEquals(200, Game.goods);
        assertEquals(0, Game.playerLevel);
        assertEquals(10, Game.levelTarget);
        assertNotNull(Game.getCurrentView());
        assertTrue(Game.getCurrentView() != board);
        assertEquals(29, Game.getCurrentView().buildingCount);
    }

    // the canvas, made without its constructor (which starts the game's own thread)
    private static Game canvas() throws Exception {
        Game game = NewCity.canvas();
        // the first frame has not been shown: update asks for no repaint
        NewCity.set("frameInProgress", Boolean.TRUE);
        NewCity.set("fpsDivisor", 12);
        return game;
    }

    // one frame of the game with the touch phase (0 none, 1 press, 2 lift)
    private static void frame(Game game, int phase) throws Exception {
        NewCity.set("touchType", phase);
        Method run = Game.class.getDeclaredMethod("runGameFrame");
        run.setAccessible(true);
        run.invoke(game);
    }

    private static int slot(byte[] data) throws Exception {
        Method load = Game.class.getDeclaredMethod("loadSlot", int.class, byte[].class);
        load.setAccessible(true);
        return ((Integer) load.invoke(null, 0, data)).intValue();
    }

    private static Object get(String name) throws Exception {
        Field field = Game.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }
}
