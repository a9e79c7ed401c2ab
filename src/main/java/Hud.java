/*
 * The city screen's side that the units reach: whose city the units act for (playerId, 0 for the
 * player on this phone) and opening a shop page from a tapped unit (an empty field opens page 5).
 */
final class Hud
{

    static int playerId;

    private Hud()
    {
    }

    /**
     * Opens shop page page (Game.shopPage, state 13) as a shop button does; item, when not -1,
     * is the entry chosen on it (BoardGrid.selectedItem, which page 5 buys).
     */
    static void open(int page, int item)
    {
        if (item != -1)
        {
            BoardGrid.selectedItem = item;
        }
        Game.shopPage = page;
        if (Game.screenState != 13)
        {
            Game.cleanupState(Game.screenState);
            Game.setState(13, true);
        }
    }
}
