/*
 * Stand-in for the maker's shop front of the in-app purchase service (Game.openShop, buyCash,
 * getShopStatus, getShopResult). A purchase is handed to IapManager, which never gets it paid:
 * the status turns to IapManager.FAILED and the result stays unpaid.
 */
final class Shop
{

    static final int UNPAID = 0;

    private Shop()
    {
    }

    /** Opens the shop for an item ("Cash"). */
    static void show(String itemName)
    {
        if (IapManager.getState() == IapManager.NOT_READY)
        {
            IapManager.init();
        }
    }

    /** Buys pack 1 to 4 of the item (-1 when Game found no pack); it is never paid. */
    static void buy(int pack, String itemName)
    {
        IapManager.send(pack);
    }

    /** State of the purchase, numbered as IapManager.getState. */
    static int getStatus()
    {
        return IapManager.getState();
    }

    static int getResult()
    {
        return UNPAID;
    }
}
