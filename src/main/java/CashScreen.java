/*
 * The cash purchase screen (state 22, layer 18 of GameScreen): which of its elements show at the
 * purchase's step (Game.gameState, as Game.isChoiceValid and Game.stateFlags tell), the texts that
 * change (the offers as Game.setupOffers arranged them with the prices the billing service
 * reports, the price note, the code being entered, the exchange of cash for coins) and what its
 * buttons do.
 */
final class CashScreen
{

    // element pages of layer 18 from this value on are Game.stateFlags values (4096 buying cash,
    // 8192 the exchange); below it they are the choices of Game.isChoiceValid
    static final int FLAGS = 4096;

    // the confirmation of an offer ("Buy %s0 for %s1?") and the other texts of the screen
    static final int CONFIRM_TEXT = 12390;
    static final int EXCHANGE_TEXT = 12410;
    static final int EXCHANGED_TEXT = 12411;

    private CashScreen()
    {
    }

    /** Whether an element of layer 18 with this page shows now. */
    static boolean shows(int page)
    {
        return page >= FLAGS ? Game.stateFlags() == page : Game.isChoiceValid(page);
    }

    /**
     * The text of value: 1-4 the offer at that place (its name and price), 10-19 the digits 0-9,
     * 31 and 32 the two exchanges, 5 the price note (Game.pickMenuText), 6 the code entered so far,
     * 7 the coins the last exchange gave; null for any other value.
     */
    static String text(int value)
    {
        if (value >= 1 && value <= 4)
        {
            String name = name(value);
            return name == null ? null : name + " " + price(value);
        }
        if (value >= 10 && value <= 19)
        {
            return String.valueOf(value - 10);
        }
        switch (value)
        {
            case 5:
                return Game.pickMenuText();
            case 6:
            {
                // digitAt counts from the last digit entered; five places, the free ones as "_"
                StringBuffer code = new StringBuffer();
                for (int pos = 4; pos >= 0; pos--)
                {
                    if (Game.digitAt(pos) >= 0)
                    {
                        code.append(Game.digitAt(pos)).append(' ');
                    }
                }
                while (code.length() < 10)
                {
                    code.append("_ ");
                }
                return code.toString().trim();
            }
            case 7:
                return Game.format(Game.getText(EXCHANGED_TEXT), new String[] {String.valueOf(Game.lastCost)});
            case 31:
            case 32:
            {
                int pair = (value - 31) * 2;
                return Game.format(Game.getText(EXCHANGE_TEXT), new String[] {
                        String.valueOf(Game.baseCosts[pair + 1]), String.valueOf(Game.baseCosts[pair])});
            }
            default:
                return null;
        }
    }

    /**
     * A button of layer 18: 1-4 asks to buy the offer at that place (Game's dialog-type 2 answer
     * then takes Game.queuedAction to Game.selectPack), 10-20 enter a digit or delete the last
     * (Game.appendDigit), 30 checks the code (Game.confirmPurchase), 31 and 32 exchange cash for
     * coins (Game.buyCoins), 41 and 42 go to the purchase's step 1 (buying cash) or 2 (exchange).
     */
    static void act(int value)
    {
        if (value >= 1 && value <= 4)
        {
            if (name(value) != null)
            {
                Game.queuedAction = slot(value);
                DialogManager.show(2, CONFIRM_TEXT, true, false);
                DialogManager.text = Game.format(DialogManager.text, new String[] {name(value), price(value)});
            }
        }
        else if (value >= 10 && value <= 20)
        {
            Game.appendDigit(value);
        }
        else if (value == 30)
        {
            Game.confirmPurchase();
        }
        else if (value == 31 || value == 32)
        {
            Game.buyCoins(Game.baseCosts[(value - 31) * 2 + 1]);
        }
        else if (value == 41 || value == 42)
        {
            Game.gameState = value - 40;
        }
    }

    // The offer names setupOffers left at places 1-4 (configEntry1 to 4).
    private static String name(int place)
    {
        switch (place)
        {
            case 1:
                return Game.configEntry1;
            case 2:
                return Game.configEntry2;
            case 3:
                return Game.configEntry3;
            default:
                return Game.configEntry4;
        }
    }

    // The cost slot (0, 2, 4 or 6: pack 1 to 4) of the offer at a place: setupOffers moves one to
    // three offers to the front and keeps four where they are.
    static int slot(int place)
    {
        if (Game.getPaymentMode() == 4)
        {
            return (place - 1) * 2;
        }
        switch (place)
        {
            case 1:
                return Game.firstOfferIndex;
            case 2:
                return Game.secondOfferIndex;
            default:
                return Game.thirdOfferIndex;
        }
    }

    // The price the billing service gives for the pack of the offer at a place.
    private static String price(int place)
    {
        return IapManager.getItemPrice(slot(place) / 2 + 1, "Cash");
    }
}
