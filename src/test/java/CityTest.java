/*
 * Checks the city map that NewCity.load(true) builds before each test: the map size and units read
 * from the packs, how Game.scrollBy keeps the camera inside the map, how a fling set by
 * Board.setScrollOffset slows over Board.tick calls, and a walker from ResourceLoader moving along
 * roads. The map is loaded again for each test, but camera and clock values are static Game
 * fields, so tests that depend on the camera first move it to a known corner.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The new city's map: its reading, the camera's edges, the fling, and the walkers on the roads. */
@RunWith(EmulatorRunner.class)
public class CityTest {
    private Board board;

    @Before
    public void loadTheCity() throws Exception {
        board = NewCity.load(true);
    }

    @Test
    public void theMapIsReadFromItsRecordsAndSections() {
        // /6 holds 20 x 24 tiles of 48 x 24 pixels; the camera starts centred on it.
        assertEquals(960, Game.mapWidth);
        // 960 = 20 tiles x 48 pixels and 576 = 24 tiles x 24 pixels.
        assertEquals(576, Game.mapHeight);
        assertEquals(20, Position.mapSizes[0][2]);
        assertEquals(24, Position.mapSizes[0][3]);
        // /7: a camera record and 29 units, the first a road (302) at its cell.
        assertEquals(29, board.buildingCount);
        assertEquals(302, board.buildings[0].typeId);
    }

    @Test
    public void theCameraStopsAtEachEdge() {
        Game.scrollBy(-5000, -5000);
        assertEquals(0, Game.cameraX);
        assertEquals(0, Game.cameraY);
        Game.scrollBy(5000, 5000);
        // The far limits are the map size less a 400 x 240 view.
        assertEquals(960 - 400, Game.cameraX);
        assertEquals(576 - 240, Game.cameraY);
        Game.scrollBy(-100, 0);
        // 560 - 100 = 460.
        assertEquals(460, Game.cameraX);
    }

    @Test
    public void aFlingHalvesToRest() throws Exception {
        // Starting at the left edge keeps the rightward moves from being clamped.
        Game.scrollBy(-5000, -5000);
        Method fling = Board.class.getDeclaredMethod("setScrollOffset", int.class, int.class, int.class, int.class);
        fling.setAccessible(true);
        fling.invoke(board, 220, 100, 200, 100);
        // Each tick moves half as far as the previous one, rounded down, until it stops.
        int[] moves = {10, 5, 2, 1, 0};
        int x = Game.cameraX;
        for (int move : moves) {
            board.tick();
            assertEquals(move, Game.cameraX - x);
            x = Game.cameraX;
        }
    }

    @Test
    public void aWalkerStaysOnTheRoad() throws Exception {
        ResourceLoader.resetAll();
        // A seeded Random makes the walker's path the same on every run.
        NewCity.set("random", new java.util.Random(7));
        Game.frameDelta = 40;
        Game.elapsedMs = 20001;
        ResourceLoader.updateAll();
        ResourceLoader walker = ResourceLoader.persons[0];
        int direction = field(walker, "direction");
        assertTrue(direction != 0);
        int turns = 0;
        for (int step = 0; step < 2000; step++) {
            ResourceLoader.updateAll();
            // On every step the layer-0 tile under the walker must be 1, the road.
            assertEquals(1, board.tileAt(0, walker.worldX, walker.worldY));
            if (field(walker, "direction") != direction) {
                turns++;
                direction = field(walker, "direction");
            }
        }
        // At least two turns in 2000 steps shows the walker follows the road instead of standing
        // still.
        assertTrue(turns >= 2);
        // drawn while on the screen, not once the map is scrolled away from it
        assertTrue(walker.isActive());
        Game.scrollBy(5000, 5000);
        assertFalse(walker.isActive());
    }

    private static int field(ResourceLoader walker, String name) throws Exception {
        Field field = ResourceLoader.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(walker);
    }
}
