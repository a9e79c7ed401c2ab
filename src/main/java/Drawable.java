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
    // the volume bar (key 255), drawn unturned at the left edge: top and height of its outline; its
    // fill starts at BAR_HEIGHT / 2, so the top is half the height
    static final int BAR_TOP = 30;
    static final int BAR_HEIGHT = 60;
    static final boolean ready = true;
}
