import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Buying cash with in-app purchase on (IAP-EnableIAP: 1): the purchase screen (state 22, layer
 * 18) driven by taps through Game's frames, the billing stand-in that answers unpaid, the offer
 * arrangement, the code entry, the exchange of cash for coins, and the one credit of a paid
 * purchase, which only these tests can make (they set the stand-in's state themselves).
 */
@RunWith(EmulatorRunner.class)
public class CashTest {
    private Game game;
    private int[] savedRow;

    @Before
    public void cityWithPurchaseOn() throws Exception {
        // the city that a purchase saves, as loading makes it
        NewCity.load(false);
        savedRow = Board.typeData[0].clone();
        // The canvas the MIDlet makes: its constructor wants a display; what the purchase uses of
        // it (the frame, getCashText, buyCash) does not.
        game = NewCity.canvas();
        GloftLBCE.game = game;
        // what loadAppProperties makes of IAP-EnableIAP: 1
        Game.demoMode = true;
        Game.iapWithSms = true;
        Game.balance = 10;
        Game.coins = 1000;
        Game.busy = false;
        Game.screenState = 18;
        DialogManager.isShowing = false;
        IapManager.init();
    }

    @After
    public void purchaseOff() throws Exception {
        // the frames left a draw queue that nothing here empties: back to none, as before a frame
        NewCity.set("drawQueue", null);
        Board.typeData[0] = savedRow;
        Game.demoMode = false;
        Game.iapWithSms = false;
        Game.screenState = 18;
        DialogManager.isShowing = false;
        IapManager.reset();
    }

    @Test
    public void anUnpaidPurchaseShowsTheFailureAndCreditsNothing() throws Exception {
        // the city's Buy cash button
        Game.initSession(false, 18);
        frames(1);
        assertEquals(22, Game.screenState);
        assertEquals(1, Game.gameState);
        // the second of the four offers, and OK of its confirmation
        tap(282, 71);
        assertTrue(DialogManager.isShowing);
        tap(130, 166);
        frames(3);
        assertEquals(12295, DialogManager.messageId);
        assertEquals(10, Game.balance);
        assertFalse(Game.busy);
        assertEquals(1, Game.gameState);
        // the message closes on the offers; Back returns to the city
        tap(200, 166);
        assertFalse(DialogManager.isShowing);
        assertEquals(22, Game.screenState);
        tap(50, 218);
        assertEquals(18, Game.screenState);
    }

    @Test
    public void aPaidPurchaseIsCreditedOnce() throws Exception {
        Game.initSession(false, 18);
        frames(1);
        tap(282, 71);
        tap(130, 166);
        // the SMS got paid (state 7): only a test can tell the stand-in so
        standIn(7);
        frames(3);
        // the second offer's amount is credited
        assertEquals(10 + Game.activeCosts[2], Game.balance);
        assertEquals(6, Game.gameState);
        assertFalse(Game.busy);
    }

    @Test
    public void tooLittleCashOpensThePurchaseOnlyWithPurchaseOn() throws Exception {
        // a type paid in cash (currency, column 5): in the demo its price 250 is 250 % 100 = 50 cash
        Board.typeData[0][5] = 1;
        Board.typeData[0][7] = 250;
        Game.balance = 20;
        assertFalse(Game.canAffordCoins(0));
        assertEquals(22, Game.screenState);
        assertEquals(1, Game.gameState);
        assertEquals("Not enough cash.", DialogManager.text);
        frames(1);
        tap(200, 166);
        assertFalse(DialogManager.isShowing);
        assertEquals(1, Game.gameState);
        tap(50, 218);
        assertEquals(18, Game.screenState);

        // IAP-EnableIAP: 0 never opens it
        Game.demoMode = false;
        Game.iapWithSms = false;
        Game.initSession(false, 18);
        assertEquals(18, Game.screenState);
        GameScreen.showShortage(1);
        assertEquals(18, Game.screenState);
        assertEquals(12314, DialogManager.messageId);
    }

    @Test
    public void setupOffersMovesOneTwoOrThreeOffersToTheFront() throws Exception {
        offers(null, "40 Cash", null, null);
        assertEquals("40 Cash", Game.configEntry1);
        assertEquals(2, Game.firstOfferIndex);
        assertEquals(15, Game.firstOfferFrame);
        assertNull(Game.configEntry2);
        assertNull(Game.configEntry4);

        offers("15 Cash", null, null, "250 Cash");
        assertEquals("15 Cash", Game.configEntry1);
        assertEquals(0, Game.firstOfferIndex);
        assertEquals("250 Cash", Game.configEntry2);
        assertEquals(6, Game.secondOfferIndex);
        assertEquals(17, Game.secondOfferFrame);
        assertNull(Game.configEntry3);
        assertNull(Game.configEntry4);

        offers(null, "40 Cash", "110 Cash", "250 Cash");
        assertEquals("40 Cash", Game.configEntry1);
        assertEquals("110 Cash", Game.configEntry2);
        assertEquals(4, Game.secondOfferIndex);
        assertEquals("250 Cash", Game.configEntry3);
        assertEquals(6, Game.thirdOfferIndex);
        assertEquals(17, Game.thirdOfferFrame);
        assertNull(Game.configEntry4);
    }

    @Test
    public void thePaymentModeCountsTheOffersAndPicksTheirLayout() {
        Game.gameState = 1;
        Game.configEntry1 = "15 Cash";
        Game.configEntry2 = null;
        Game.configEntry3 = null;
        Game.configEntry4 = null;
        assertEquals(1, Game.getPaymentMode());
        assertTrue(Game.isChoiceValid(100));
        assertFalse(Game.isChoiceValid(1));
        Game.configEntry2 = "40 Cash";
        assertEquals(2, Game.getPaymentMode());
        assertTrue(Game.isChoiceValid(1));
        assertFalse(Game.isChoiceValid(100));
        Game.configEntry3 = "110 Cash";
        assertTrue(Game.isChoiceValid(150));
        assertFalse(Game.isChoiceValid(170));
        Game.configEntry4 = "250 Cash";
        assertEquals(4, Game.getPaymentMode());
        assertTrue(Game.isChoiceValid(170));
        assertTrue(Game.isChoiceValid(0));
        assertEquals(4096, Game.stateFlags());
        // the exchange always has its two offers; other steps show what is tagged with the step
        Game.gameState = 2;
        assertEquals(2, Game.getPaymentMode());
        assertTrue(Game.isChoiceValid(2));
        assertFalse(Game.isChoiceValid(170));
        assertEquals(8192, Game.stateFlags());
        Game.gameState = 4;
        assertTrue(Game.isChoiceValid(4));
        assertFalse(Game.isChoiceValid(5));
        // without SMS billing there is one way to pay
        Game.iapWithSms = false;
        Game.gameState = 1;
        assertEquals(1, Game.getPaymentMode());
    }

    @Test
    public void theCodeTakesFiveDigitsAndReadsFromItsLast() {
        Game.stateCounter = 0;
        Game.appendDigit(1);
        Game.appendDigit(12);
        Game.appendDigit(3);
        assertEquals(123, Game.stateCounter);
        assertEquals(3, Game.digitAt(0));
        assertEquals(1, Game.digitAt(2));
        assertEquals(-1, Game.digitAt(3));
        for (int digit = 4; digit <= 6; digit++) {
            Game.appendDigit(digit);
        }
        assertEquals(12345, Game.stateCounter);
        Game.appendDigit(20);
        assertEquals(1234, Game.stateCounter);
        Game.appendDigit(21);
        assertEquals(-1, Game.digitAt(0));
        // a leading 0 is lost
        Game.appendDigit(10);
        Game.appendDigit(7);
        assertEquals(7, Game.stateCounter);
    }

    @Test
    public void aWrongCodeIsRefusedAndCreditsNothing() throws Exception {
        Game.initSession(false, 18);
        frames(1);
        // the service sent a code by SMS (state 2): only a test can tell the stand-in so
        standIn(2);
        tap(282, 71);
        tap(130, 166);
        assertEquals(4, Game.gameState);
        tap(159, 110);
        tap(201, 110);
        assertEquals(12, Game.stateCounter);
        tap(243, 188);
        assertEquals(12379, DialogManager.messageId);
        assertEquals(10, Game.balance);
    }

    @Test
    public void theExchangeChargesCashForCoinsOrRefuses() throws Exception {
        Game.initSession(false, 18);
        frames(1);
        tap(350, 218);
        assertEquals(2, Game.gameState);
        tap(117, 85);
        assertEquals(2000, Game.coins);
        assertEquals(0, Game.balance);
        assertEquals(7, Game.gameState);
        // again with no cash: refused, and the message closes on the exchange
        tap(117, 85);
        assertEquals(12314, DialogManager.messageId);
        assertEquals(2000, Game.coins);
        tap(200, 166);
        assertEquals(2, Game.gameState);
    }

    // Game's frames as the loop runs them (nothing is drawn: there is no screen).
    private void frames(int n) throws Exception {
        Method frame = Game.class.getDeclaredMethod("runGameFrame");
        frame.setAccessible(true);
        for (int i = 0; i < n; i++) {
            frame.invoke(game);
        }
    }

    // A tap at a point of the landscape picture: the press frame, then the lift frame.
    private void tap(int x, int y) throws Exception {
        Game.touchX = x;
        Game.touchY = y;
        Method input = Game.class.getDeclaredMethod("processInput", int.class);
        input.setAccessible(true);
        input.invoke(null, 1);
        frames(1);
        input.invoke(null, 2);
        frames(1);
        input.invoke(null, 0);
    }

    private static void standIn(int state) throws Exception {
        Field field = IapManager.class.getDeclaredField("state");
        field.setAccessible(true);
        field.setInt(null, state);
    }

    // The offer names as the stand-in would give them, arranged by setupOffers at step 1.
    private static void offers(String a, String b, String c, String d) throws Exception {
        Game.gameState = 1;
        Game.configEntry1 = a;
        Game.configEntry2 = b;
        Game.configEntry3 = c;
        Game.configEntry4 = d;
        Game.activeCosts = new int[12];
        NewCity.call("setupOffers");
    }
}
