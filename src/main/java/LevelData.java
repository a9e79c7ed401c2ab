/**
 * Values of the level being loaded. tiles[1] is its music: entry 0 is the city track (1 or 2) that
 * the loading screen (Game state 5) picks and state 19 plays.
 */
final class LevelData {

    static final int[][] tiles = new int[2][1];
}
