/*
 * Stand-in for the maker's in-app purchase service (cash packs paid by premium SMS). It offers the
 * four cash packs with plain names, amounts and prices, but it never sends an SMS: every purchase
 * (Shop.buy) ends unpaid, in state FAILED with no error code, so Game shows its own failure message
 * (12295) and credits nothing; nothing waits for a code and no code is ever valid. Asking about the
 * packs again (request) leaves it ready. No connection is ever opened, so the fields
 * that ConnectionCloseTask touches stay unused. States are those Game.updateMenu switches on.
 */
import javax.microedition.io.Connection;

final class IapManager
{

    static final int NOT_READY = 0;
    static final int FAILED = 3;
    static final int READY = 6;

    /** Read and written by ConnectionCloseTask. */
    static boolean cancelled;
    static boolean connectionClosed;
    static Connection connection;

    /** The pack (1 to 4) of the last purchase, 0 for none; Shop sets it. */
    static int selectedPack;

    private static final String[] NAMES = {"15 Cash", "40 Cash", "110 Cash", "250 Cash"};
    private static final long[] AMOUNTS = {15, 40, 110, 250};
    private static final String[] PRICES = {"$0.99", "$1.99", "$4.99", "$9.99"};

    private static int state = NOT_READY;
    private static boolean initialised;

    private IapManager()
    {
    }

    static void init()
    {
        init(null);
    }

    /** Sets the service up; it is then ready to take a purchase. */
    static void init(String configuration)
    {
        initialised = true;
        state = READY;
    }

    static void setProfile(int id)
    {
    }

    /** Asks the service for news of a purchase; no answer ever arrives. */
    static void checkStatus()
    {
    }

    /** Opens a purchase session. */
    static void start()
    {
        reset();
    }

    static void setItem(String name)
    {
    }

    static void setPrice(String text)
    {
    }

    static void setCode(String text)
    {
    }

    /** The text sent with the SMS. */
    static void setMessage(String text)
    {
    }

    /** Lets the service work; no SMS answer ever arrives. */
    static void update()
    {
    }

    /** Closes the purchase session. */
    static void finish()
    {
        reset();
        selectedPack = 0;
    }

    static int getState()
    {
        return state;
    }

    /** Same numbering as getState. */
    static int getStatus()
    {
        return state;
    }

    /** No error code: a failure gets Game's generic message. */
    static int getError()
    {
        return 0;
    }

    /** Back to ready (or not ready before init) after a failure. */
    static void reset()
    {
        state = initialised ? READY : NOT_READY;
    }

    static void resetPurchase()
    {
        selectedPack = 0;
    }

    /**
     * Asks the service again about an item (its packs, and a purchase that waits for its code):
     * the packs are at hand and nothing waits, so it is ready (not ready before init).
     */
    static void request(String itemName)
    {
        reset();
    }

    /** Sends the purchase of a pack by SMS (Shop.buy): nothing is sent, so it fails. */
    static void send(int pack)
    {
        selectedPack = pack;
        state = FAILED;
    }

    /** Nothing bought is waiting to be credited. */
    static boolean hasPending()
    {
        return false;
    }

    /** Whether a purchase from before waits to be finished; none does. */
    static boolean isAvailable()
    {
        return false;
    }

    static boolean isSupported()
    {
        return true;
    }

    /** No operator or payment options to choose from. */
    static String[] getPrimaryOptions()
    {
        return null;
    }

    static String[] getSecondaryOptions()
    {
        return null;
    }

    static void selectOption(String name)
    {
    }

    static void sendPrimary(String name)
    {
        state = READY;
    }

    static void sendSecondary(String name)
    {
        state = READY;
    }

    /** No SMS carried a code, so none is right. */
    static boolean verifyCode(int entered)
    {
        return false;
    }

    static int getSelectedPack()
    {
        return selectedPack;
    }

    /**
     * Name of cash pack 1 to 4; another pack number throws ArrayIndexOutOfBoundsException, which
     * Game takes as "no such pack". Items other than "Cash" are not sold.
     */
    static String getValue(int pack, String itemName)
    {
        String name = NAMES[pack - 1];
        return "Cash".equals(itemName) ? name : "";
    }

    /** Cash credited by pack 1 to 4 of the item (Game asks with its cash item, 110). */
    static long getAmount(long itemId, int pack)
    {
        return pack >= 1 && pack <= AMOUNTS.length ? AMOUNTS[pack - 1] : 0;
    }

    static String getItemPrice(int pack, String itemName)
    {
        return pack >= 1 && pack <= PRICES.length && "Cash".equals(itemName) ? PRICES[pack - 1] : "";
    }

    static String getItemLabel(int pack, String itemName)
    {
        String p = getItemPrice(pack, itemName);
        return "".equals(p) ? "" : "Charged by SMS: " + p;
    }
}
