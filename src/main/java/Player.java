/*
 * The player the units act for while Game.online is set (Hud.playerId names them): what they
 * hold. Only the player on this phone exists, so their balance is the city's coins and their
 * items are the stock in GameConstants.
 */
final class Player
{

    private Player()
    {
    }

    /** Coins the player holds. */
    static int balance(int player)
    {
        return Game.coins;
    }

    /** How many of item the player holds. */
    static int count(int player, int item)
    {
        return GameConstants.getCount(item);
    }
}
