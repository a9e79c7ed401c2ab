/**
 * Shared screen, map and panel dimensions; hudTop works out to 236 - 39 = 197.
 */
interface Drawable
{

    static final int screenWidth = 400;
    static final int screenHeight = 236;
    static final int mapWidth = 400;
    static final int mapHeight = 370;
    static final int panelWidth = 120;
    static final int panelHeight = 60;
    static final int hudTop = screenHeight - 39;
    static final boolean ready = true;
}
