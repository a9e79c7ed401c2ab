import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import javax.microedition.lcdui.Graphics;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Produce, collect and grow on the new city's map: a building's cycle from the tap to its yield
 * (Unit's modes on the game clock), the pick-ups that Game's spawners make and what taking them
 * adds, a harvest, the level up and its next target, and the items: the level-up screen, the item
 * list, item-use mode (state 19) and the shop's sale for cash, through Game's frames as the loop
 * runs them.
 */
@RunWith(EmulatorRunner.class)
public class GrowTest {
    private static final int SPEED_UP = 0;
    private static final int COINS = 1;
    private static final int PEOPLE = 2;
    private static final int GOODS = 4;
    private static final int CASH = 5;

    private Board board;
    private Game game;

    @Before
    public void aNewCity() throws Exception {
        NewCity.recordsInMemory();
        GameFlags.clear();
        board = NewCity.load(true);
        GameScreen.reset();
        Game.isLoaded = true;
        NewCity.startValues();
        Game.balance = 10;
        Game.population = 0;
        Game.demoMode = false;
        Game.online = false;
        Game.itemUseMode = false;
        Game.elapsedMs = 0;
        Game.frameDelta = 0;
        ResourceLoader.resetAll();
        Renderer.update();
        game = NewCity.canvas();
        NewCity.set("frameInProgress", Boolean.TRUE);
        NewCity.set("fpsDivisor", 12);
        NewCity.set("playFrames", 0L);
    }

    @Test
    public void aHouseStartedByATapPaysOutWhenItsTimerRunsOut() throws Exception {
        Unit house = unit(0);
        assertEquals(15, house.mode);
        house.onClick();
        // the cottage's row: 5 goods, 1500 / 50 s
        assertEquals(195, Game.goods);
        assertEquals(3, house.mode);
        assertEquals(30000, house.remainingMs);
        clock(30000);
        house.tick();
        assertEquals(3, house.mode);
        clock(30001);
        house.tick();
        assertEquals(14, house.mode);
        clock(30002);
        house.tick();
        // its rent (40 coins) and 3 people come out as pick-ups; it waits for the next tap
        assertPickUps(new int[][] {{COINS, 40}, {PEOPLE, 3}});
        assertEquals(15, house.mode);
        assertEquals(1000, Game.coins);
    }

    @Test
    public void aTapWithTooFewGoodsOrCoinsStartsNothing() {
        Unit house = unit(0);
        Game.goods = 4;
        house.onClick();
        assertEquals(15, house.mode);
        assertEquals(4, Game.goods);
        assertEquals(12312, DialogManager.messageId);
        // the sawmill (category 4) is started with 10 coins
        Unit sawmill = unit(400);
        assertEquals(16, sawmill.mode);
        Game.coins = 9;
        sawmill.onClick();
        assertEquals(16, sawmill.mode);
        assertEquals(9, Game.coins);
        assertEquals(12313, DialogManager.messageId);
    }

    @Test
    public void onlineASpeedUpHeldTakesATenthOffTheCycleThatATapStarts() {
        Game.online = true;
        GameConstants.add(SPEED_UP, 1);
        Unit house = unit(0);
        house.onClick();
        assertEquals(3, house.mode);
        assertEquals(30000 - 3000, house.remainingMs);
        Unit sawmill = unit(400);
        sawmill.onClick();
        assertEquals(3, sawmill.mode);
        assertEquals(45000 - 4500, sawmill.remainingMs);
    }

    @Test
    public void eachCategoryStartsAndGoesOnAsItsCycleSays() throws Exception {
        Unit market = build(100);
        Unit bakery = build(200);
        Unit hostel = build(202);
        Unit sawmill = unit(400);
        assertEquals(16, market.mode);
        assertEquals(3, bakery.mode);
        assertEquals(40000, bakery.remainingMs);
        assertEquals(3, hostel.mode);
        sawmill.onClick();
        assertEquals(990, Game.coins);
        clock(100000);
        hostel.tick();
        bakery.tick();
        sawmill.tick();
        clock(100001);
        bakery.tick();
        sawmill.tick();
        // the hostel times nothing; the bakery and the started sawmill pay and run again by themselves
        assertEquals(3, hostel.mode);
        assertEquals(3, bakery.mode);
        assertEquals(3, sawmill.mode);
        assertEquals(Game.elapsedMs, sawmill.startedAt);
        assertPickUps(new int[][] {{COINS, 30}, {PEOPLE, 3}, {COINS, 40}, {PEOPLE, 3}});
    }

    @Test
    public void pickUpsAreSplitAsTheSpawnersSplitThem() {
        Unit house = unit(0);
        Game.spawnCoins(250, house);
        assertPickUps(new int[][] {{COINS, 83}, {COINS, 83}, {COINS, 84}});
        SaveManager.createDefaults();
        Game.spawnCoins(1000, house);
        assertPickUps(new int[][] {{COINS, 200}, {COINS, 200}, {COINS, 200}, {COINS, 200}, {COINS, 200}});
        SaveManager.createDefaults();
        // people: at most three pick-ups of at least 3; goods one; cash split as the coins are
        Game.spawnPopulation(2, house);
        Game.spawnPopulation(7, house);
        Game.spawnGoods(30, house);
        Game.spawnCash(250, house);
        assertPickUps(new int[][] {{PEOPLE, 3}, {PEOPLE, 3}, {PEOPLE, 7}, {PEOPLE, 7}, {PEOPLE, 7}, {GOODS, 30},
                {CASH, 83}, {CASH, 83}, {CASH, 84}});
    }

    @Test
    public void aTapOnAPickUpTakesItAndDoesNotReachTheBuildingUnderIt() throws Exception {
        Unit house = unit(0);
        Game.spawnCoins(40, house);
        // the pick-up's square (12 pixels, drawn above its spot) lies where a tap starts the house
        int[] p = (int[]) SaveManager.items.elementAt(0);
        p[2] = house.worldX + house.size * 24 - 6;
        p[3] = house.worldY + 6;
        tap(house);
        assertEquals(0, SaveManager.items.size());
        assertEquals(1040, Game.coins);
        assertEquals(15, house.mode);
        assertEquals(200, Game.goods);
    }

    @Test
    public void aHarvestCountsAndLeavesAnEmptyField() throws Exception {
        Unit wheat = sow(unit(500));
        assertEquals(1, Game.buildingCounts[5][1]);
        assertEquals(1, BoardGrid.builtCounts[5][1]);
        int total = Game.categoryCounts[5];
        int built = BoardGrid.builtTotals[5];
        clock(60001);
        wheat.tick();
        assertEquals(8, wheat.mode);
        wheat.onClick();
        assertEquals(11, wheat.mode);
        clock(61002);
        wheat.tick();
        assertEquals(0, Game.buildingCounts[5][1]);
        assertEquals(total - 1, Game.categoryCounts[5]);
        assertEquals(0, BoardGrid.builtCounts[5][1]);
        assertEquals(built - 1, BoardGrid.builtTotals[5]);
        // 3 people and the wheat's 30 goods; the crop is an empty field again
        assertPickUps(new int[][] {{PEOPLE, 3}, {GOODS, 30}});
        assertEquals(500, wheat.typeId);
        assertEquals(3, wheat.mode);
    }

    @Test
    public void aCropWithoutATableRowIsHarvestedAndStays() throws Exception {
        Unit wheat = sow(unit(500));
        int[] row = Board.typeData[251];
        wheat.setMode(11);
        clock(Game.elapsedMs + 1001);
        Board.typeData[251] = null;
        try {
            wheat.tick();
        } finally {
            Board.typeData[251] = row;
        }
        assertEquals(501, wheat.typeId);
        assertEquals(3, wheat.mode);
    }

    @Test
    public void aFillInBlackIsDrawnFromItsOwnBuffer() {
        final int[][] drawn = new int[1][];
        Game.setFillColor(0);
        Game.fillBlended(new Graphics() {
            public int getClipX() {
                return 0;
            }

            public int getClipY() {
                return 0;
            }

            public int getClipWidth() {
                return 240;
            }

            public int getClipHeight() {
                return 400;
            }

            public void setClip(int x, int y, int width, int height) {
            }

            public void drawRGB(int[] rgb, int offset, int scan, int x, int y, int width, int height, boolean alpha) {
                drawn[0] = rgb;
            }
        }, 0, 0, 8, 8);
        assertEquals(0, drawn[0][0]);
    }

    @Test
    public void reachingTheTargetRaisesTheLevelAndItsItemIsPutToUse() throws Exception {
        Game.population = 8;
        SaveManager.spawn(null, PEOPLE, 3);
        Game.frameDelta = 4000;
        SaveManager.update();
        assertEquals(17, Game.screenState);
        assertEquals(1, Game.playerLevel);
        assertEquals(15, Game.levelTarget);
        assertEquals(1, Game.population);
        assertEquals(1, GameConstants.getCount(SPEED_UP));
        // OK of the level-up screen: back to the city, where the speed-up is put to use
        tap(200, 164);
        assertEquals(19, Game.screenState);
        assertTrue(Game.itemUseMode);
        assertEquals(SPEED_UP, GameScreen.selectedIndex);
        assertEquals(0, BoardGrid.pendingItems.size());
        // the next target is the next of levelThresholds
        Game.addPopulation(14);
        assertEquals(2, Game.playerLevel);
        assertEquals(20, Game.levelTarget);
        assertEquals(2, GameConstants.getCount(SPEED_UP));
    }

    @Test
    public void theLastLevelKeepsItsTarget() {
        Game.playerLevel = 50;
        Game.levelTarget = 1000;
        Game.addPopulation(1200);
        assertEquals(50, Game.playerLevel);
        assertEquals(1000, Game.population);
        assertEquals(18, Game.screenState);
    }

    @Test
    public void aSpeedUpIsUsedOnceAndRefusedWhenNoneIsLeft() throws Exception {
        Unit house = unit(0);
        Unit other = unit(0, 1);
        house.onClick();
        GameConstants.add(SPEED_UP, 1);
        pickFromTheItemList();
        assertEquals(19, Game.screenState);
        tap(house);
        assertEquals(0, GameConstants.getCount(SPEED_UP));
        assertTrue(house.itemUsed);
        frame(0);
        frame(0);
        // the run ended at once: the rent is out, the house waits again
        assertEquals(15, house.mode);
        assertEquals(2, SaveManager.items.size());
        tap(other);
        assertTrue(DialogManager.isShowing);
        assertEquals(9220, DialogManager.messageId);
        assertEquals(15, other.mode);
    }

    @Test
    public void aSpeedUpTakesOnlyARunningTimer() throws Exception {
        Unit house = unit(0);
        Unit wheat = sow(unit(500));
        GameConstants.add(SPEED_UP, 2);
        pickFromTheItemList();
        // a house waiting for its tap times nothing
        tap(house);
        assertTrue(DialogManager.isShowing);
        assertEquals(11324, DialogManager.messageId);
        assertEquals(2, GameConstants.getCount(SPEED_UP));
        DialogManager.isShowing = false;
        DialogManager.messageId = -1;
        // a growing crop ripens; then it can't take one until it is harvested
        tap(wheat);
        frame(0);
        assertEquals(8, wheat.mode);
        assertEquals(1, GameConstants.getCount(SPEED_UP));
        assertFalse(DialogManager.isShowing);
        tap(wheat);
        assertTrue(DialogManager.isShowing);
        assertEquals(11324, DialogManager.messageId);
        assertEquals(1, GameConstants.getCount(SPEED_UP));
    }

    @Test
    public void doneEndsItemUseAndTheCityTakesTapsAgain() throws Exception {
        Unit house = unit(0);
        GameConstants.add(SPEED_UP, 1);
        pickFromTheItemList();
        tap(360, 224);
        assertEquals(18, Game.screenState);
        assertFalse(Game.itemUseMode);
        tap(house);
        assertEquals(3, house.mode);
        assertEquals(1, GameConstants.getCount(SPEED_UP));
    }

    @Test
    public void theShopSellsAnItemForTenCash() throws Exception {
        Game.shopPage = 5;
        Game.screenState = 13;
        tap(125, 161);
        assertEquals("Buy one Speed-up for 10 cash?", DialogManager.text);
        tap(130, 166);
        assertFalse(DialogManager.isShowing);
        assertEquals(1, GameConstants.getCount(SPEED_UP));
        assertEquals(0, Game.balance);
        // with no cash left the sale is refused
        tap(125, 161);
        tap(130, 166);
        assertEquals(12314, DialogManager.messageId);
        assertEquals(1, GameConstants.getCount(SPEED_UP));
        assertEquals(0, Game.balance);
    }

    // The item list (state 20) from the shop's Use, and its speed-up: item-use mode on the city.
    private void pickFromTheItemList() throws Exception {
        Game.shopPage = 5;
        Game.screenState = 13;
        tap(320, 161);
        assertEquals(20, Game.screenState);
        tap(160, 114);
        frame(0);
    }

    // A crop sown on the field as the Board sows one: the crop takes the field's place and grows.
    private Unit sow(Unit field) {
        board.buildings[field.index] = null;
        field.reset();
        Unit crop = Unit.create(board, field.worldX, field.worldY, 7, new int[] {1, 0, -1});
        crop.worldX = field.worldX;
        crop.worldY = field.worldY;
        crop.setMode(7);
        Game.onPlace(crop);
        assertEquals(501, crop.typeId);
        Renderer.update();
        return crop;
    }

    // A new building of a type, started as a bought one is (mode 6).
    private Unit build(int id) {
        Unit unit = Unit.create(board, 0, 0, id / 100 + 2, new int[] {id % 100, 0, -1});
        unit.setMode(6);
        return unit;
    }

    private Unit unit(int id) {
        return unit(id, 0);
    }

    // The map's nth building of a type.
    private Unit unit(int id, int nth) {
        for (int i = 0; i < board.buildingCount; i++) {
            if (board.buildings[i] != null && board.buildings[i].typeId == id && nth-- == 0) {
                return board.buildings[i];
            }
        }
        return null;
    }

    // The game clock (Game's frames count it in frames of 1/12 s).
    private static void clock(long ms) throws Exception {
        Game.elapsedMs = ms;
        NewCity.set("playFrames", ms * 12 / 1000);
    }

    private static void assertPickUps(int[][] expected) {
        assertEquals(expected.length, SaveManager.items.size());
        for (int i = 0; i < expected.length; i++) {
            int[] p = (int[]) SaveManager.items.elementAt(i);
            assertEquals("kind of " + i, expected[i][0], p[0]);
            assertEquals("amount of " + i, expected[i][1], p[1]);
        }
    }

    // A tap in the middle of a building's footprint.
    private void tap(Unit unit) throws Exception {
        tap(unit.worldX + unit.size * 24 - Game.cameraX, unit.worldY - Game.cameraY);
    }

    // A tap at a point of the landscape picture: the press frame, then the lift frame.
    private void tap(int x, int y) throws Exception {
        Game.touchX = x;
        Game.touchY = y;
        frame(1);
        frame(2);
        frame(0);
    }

    // One of Game's frames with the touch phase (0 none, 1 press, 2 lift), on the game clock.
    private void frame(int phase) throws Exception {
        Method input = Game.class.getDeclaredMethod("processInput", int.class);
        input.setAccessible(true);
        input.invoke(null, phase);
        Method run = Game.class.getDeclaredMethod("runGameFrame");
        run.setAccessible(true);
        run.invoke(game);
    }
}
