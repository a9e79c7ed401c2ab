import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Building on the city: the shop's picks and the modes' OK / Cancel (BuildControls, as the screens
 * call them) on the Board's rules and Game's prices: place and pay, blocked cells, move, sell,
 * store and put back, the sell dialog, sowing, and the price and room rules.
 */
@RunWith(EmulatorRunner.class)
public class BuildTest {
    // shop page 4 lists the types on sale in table order: cottage (0) first, the field (500) last
    private static final int COTTAGE = 0;
    private static final int FIELD = 11;
    private static final int WHEAT = 0;

    private Board board;
    private int[][] savedRows;

    @Before
    public void emptyCity() throws Exception {
        NewCity.recordsInMemory();
        // no map units and no blocked tiles: every cell is free
        board = NewCity.load(false);
        savedRows = new int[Board.typeData.length][];
        for (int i = 0; i < savedRows.length; i++) {
            savedRows[i] = Board.typeData[i] == null ? null : Board.typeData[i].clone();
        }
        NewCity.startValues();
        Game.cameraX = 0;
        Game.cameraY = 0;
        Game.balance = 10;
        Game.residents = 10;
        Game.housingRoom = 100;
        Game.bonusRate = 0;
        Game.demoMode = false;
        Game.saveRecord(BuildControls.STORE, new byte[3]);
    }

    @After
    public void restoreTable() {
        for (int i = 0; i < savedRows.length; i++) {
            Board.typeData[i] = savedRows[i];
        }
        Game.demoMode = false;
    }

    @Test
    public void aBoughtBuildingIsPaidMarkedAndCounted() {
        BuildControls.pick(4, COTTAGE);
        Unit cottage = board.selected;
        assertEquals(2, board.actionState);
        assertEquals(0, cottage.typeId);
        assertEquals(1000, Game.coins);
        assertEquals(-1, board.tileAt(0, cottage.worldX, cottage.worldY));

        BuildControls.ok();
        assertEquals(800, Game.coins);
        assertEquals(0, board.actionState);
        assertNull(board.selected);
        assertEquals(3, board.tileAt(0, cottage.worldX, cottage.worldY));
        assertEquals(15, Game.residents);
        assertEquals(1, Game.buildingCounts[0][0]);
    }

    @Test
    public void aBuildingDoesNotStandOnAnother() {
        Unit cottage = place(COTTAGE);
        BuildControls.pick(4, COTTAGE);
        Unit second = board.selected;
        // drag the new one onto the first: red, and OK takes nothing
        press(second);
        board.pointerDrag(centreX(cottage), centreY(cottage));
        assertTrue(Board.placementBad);
        BuildControls.ok();
        assertEquals(800, Game.coins);
        assertEquals(2, board.actionState);
        // Cancel takes it away and leaves the first as it was
        BuildControls.cancel();
        assertEquals(0, board.actionState);
        assertNull(board.buildings[second.index]);
        assertEquals(800, Game.coins);
        assertEquals(3, board.tileAt(0, cottage.worldX, cottage.worldY));
    }

    @Test
    public void tooFewCoinsOrTooLittleRoomPlacesNothing() {
        Game.coins = 150;
        BuildControls.pick(4, COTTAGE);
        assertEquals(0, board.actionState);
        assertEquals(0, board.buildingCount);
        assertEquals(12313, DialogManager.messageId);

        DialogManager.isShowing = false;
        Game.coins = 1000;
        // a cottage brings 5 people: 96 + 5 is past the room of 100
        Game.residents = 96;
        BuildControls.pick(4, COTTAGE);
        assertEquals(0, board.buildingCount);
        assertEquals(11294, DialogManager.messageId);
        assertEquals(1000, Game.coins);
        Game.residents = 95;
        assertTrue(Game.canAffordCoins(0));
    }

    @Test
    public void aMovedBuildingGoesBackOnCancelAndStaysWhereItIsDropped() {
        Unit cottage = place(COTTAGE);
        int x = cottage.worldX;
        int y = cottage.worldY;
        BuildControls.enter(1);
        press(cottage);
        assertEquals(cottage, board.selected);
        board.pointerDrag(centreX(cottage) + 96, centreY(cottage) + 48);
        assertEquals(-1, board.tileAt(0, x, y));
        assertFalse(Board.placementBad);
        BuildControls.cancel();
        assertEquals(x, cottage.worldX);
        assertEquals(y, cottage.worldY);
        assertEquals(3, board.tileAt(0, x, y));
        assertEquals(0, board.actionState);

        BuildControls.enter(1);
        press(cottage);
        board.pointerDrag(centreX(cottage) + 96, centreY(cottage) + 48);
        BuildControls.ok();
        assertEquals(-1, board.tileAt(0, x, y));
        assertEquals(3, board.tileAt(0, cottage.worldX, cottage.worldY));
        assertTrue(cottage.worldX != x);
        assertEquals(0, board.actionState);
        assertEquals(800, Game.coins);
    }

    @Test
    public void aModeDoesNotKeepTheFieldTappedBefore() {
        Unit cottage = place(COTTAGE);
        Unit field = place(FIELD);
        BuildControls.cancel();
        // the field's tap opens the crops and selects it; the player goes back and moves
        tap(field);
        assertEquals(field, board.selected);
        BuildControls.enter(1);
        press(cottage);
        assertEquals(cottage, board.selected);
        assertEquals(4, cottage.mode);
    }

    @Test
    public void aSoldBuildingPaysItsSellPriceAfterTheDialog() {
        Unit cottage = place(COTTAGE);
        BuildControls.enter(3);
        tap(cottage);
        assertTrue(DialogManager.isShowing);
        assertEquals(2, DialogManager.dialogType);
        assertEquals("Sell Cottage for 20 coins?", DialogManager.text);
        // OK of the dialog in the city (Game, state 18, actionState 3)
        board.removeSelected();
        assertEquals(820, Game.coins);
        assertEquals(10, Game.residents);
        assertEquals(0, Game.buildingCounts[0][0]);
        assertNull(board.buildings[cottage.index]);
        assertEquals(-1, board.tileAt(0, cottage.worldX, cottage.worldY));
    }

    @Test
    public void aCropIsSoldWithItsFieldAndACashBuildingNotInTheDemo() {
        Unit field = place(FIELD);
        BuildControls.cancel();
        sow(field);
        Unit wheat = board.buildings[0] != null ? board.buildings[0] : board.buildings[1];
        assertEquals(501, wheat.typeId);
        BuildControls.enter(3);
        tap(wheat);
        // a crop counts as its field (10 percent of 100) plus itself (10 percent of 20)
        assertEquals("Sell Field + Wheat for 12 coins?", DialogManager.text);
        board.removeSelected();
        assertEquals(1000 - 100 - 20 + 12, Game.coins);

        DialogManager.isShowing = false;
        Unit cottage = place(COTTAGE);
        BuildControls.enter(3);
        Board.typeData[0][5] = 1;
        Game.demoMode = true;
        tap(cottage);
        assertEquals(11292, DialogManager.messageId);
    }

    @Test
    public void aStoredBuildingIsWrittenDownAndPutBackWithoutPaying() {
        Unit cottage = place(COTTAGE);
        int x = cottage.worldX;
        BuildControls.enter(4);
        tap(cottage);
        assertNull(board.buildings[cottage.index]);
        assertEquals(-1, board.tileAt(0, x, cottage.worldY));
        assertArrayEquals(new int[] {0}, BuildControls.stored());
        assertEquals("Cottage x1", BuildControls.label(6, 0));
        BuildControls.cancel();

        BuildControls.pick(6, 0);
        assertEquals(5, board.actionState);
        Unit back = board.selected;
        assertEquals(0, back.typeId);
        BuildControls.ok();
        assertEquals(800, Game.coins);
        assertEquals(3, board.tileAt(0, back.worldX, back.worldY));
        assertEquals(0, BuildControls.stored().length);
        assertNull(BuildControls.label(6, 0));
        // storing and putting back counts the building once
        assertEquals(15, Game.residents);
    }

    @Test
    public void aTappedFieldIsSownWithTheCropPicked() {
        Unit field = place(FIELD);
        // a bought field chains into placing another; Cancel ends it
        assertEquals(500, board.selected.typeId);
        BuildControls.cancel();
        assertEquals(900, Game.coins);
        sow(field);
        assertNull(board.buildings[field.index]);
        Unit wheat = null;
        for (int i = 0; i < board.buildingCount; i++) {
            if (board.buildings[i] != null) {
                wheat = board.buildings[i];
            }
        }
        assertEquals(501, wheat.typeId);
        assertEquals(field.worldX, wheat.worldX);
        assertEquals(field.worldY, wheat.worldY);
        assertEquals(7, wheat.mode);
        assertEquals(6, board.tileAt(0, wheat.worldX, wheat.worldY));
        assertEquals(880, Game.coins);
        assertEquals(0, board.actionState);
        assertEquals(18, Game.screenState);
    }

    @Test
    public void buyItemRoundsThePriceAndChargesGroupSevenItsBonus() {
        // outside the demo prices above 100 go down to hundreds
        Board.typeData[0][7] = 250;
        assertTrue(Game.buyItem(0));
        assertEquals(800, Game.coins);
        // group 7 costs (1 + bonusRate) times its price
        Board.typeData[350] = Board.typeData[0].clone();
        Board.typeData[350][4] = 700;
        Board.typeData[350][5] = 0;
        Board.typeData[350][7] = 50;
        Game.bonusRate = 2;
        assertTrue(Game.buyItem(700));
        assertEquals(650, Game.coins);
    }

    // Buys type entry of shop page 4 and confirms it where it starts; returns it.
    private Unit place(int entry) {
        BuildControls.pick(4, entry);
        Unit unit = board.selected;
        assertNotNull(unit);
        BuildControls.ok();
        return unit;
    }

    // A tap of the field in the city opens the crops (Unit.onClick), where the wheat is picked.
    private void sow(Unit field) {
        tap(field);
        assertEquals(13, Game.screenState);
        assertEquals(5, Game.shopPage);
        assertEquals(field, board.selected);
        BuildControls.pick(5, WHEAT);
    }

    private void tap(Unit unit) {
        press(unit);
        board.pointerUp(centreX(unit), centreY(unit));
    }

    // a press on a building, with the draw list of this frame that the Board finds it in
    private void press(Unit unit) {
        Renderer.update();
        board.pointerDown(centreX(unit), centreY(unit));
    }

    // the middle of a building's footprint on the screen
    private static int centreX(Unit unit) {
        return unit.worldX + unit.size * 24 - Game.cameraX;
    }

    private static int centreY(Unit unit) {
        return unit.worldY - Game.cameraY;
    }
}
