import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import org.junit.Test;

/**
 * The start and the new city, as a player meets them: the phone starts GloftLBCE, the splash runs
 * its frames, the title (state 4) comes with the record header written on the way, and a tap on
 * the title loads a new city (state 18, under the tutorial's first message in state 12).
 */
public class StartTest {
    @Test(timeout = 120000)
    public void theMidletReachesTheTitle() throws Exception {
        Phone.start();
        if (!inTheCity()) {
            Phone.waitForState(4);
        }
        // initialize wrote the record header: a zero, then the three digits of MIDlet-Version.
        Method load = Phone.start().getDeclaredMethod("loadRecord", String.class);
        load.setAccessible(true);
        assertArrayEquals(new byte[] {0, 1, 0, 0}, (byte[]) load.invoke(null, "RMSHeader"));
    }

    @Test(timeout = 120000)
    public void aTapOnTheTitleBuildsANewCity() throws Exception {
        Phone.start();
        if (!inTheCity()) {
            Phone.waitForState(4);
            Phone.tap(200, 120);
            while (!inTheCity()) {
                Thread.sleep(50);
            }
        }
        assertEquals(1000, Phone.get("coins"));
        assertEquals(10, Phone.get("balance"));
        assertEquals(200, Phone.get("goods"));
        // Level 1 (the level index starts at 0) and its target, the first of levelThresholds.
        assertEquals(0, Phone.get("playerLevel"));
        assertEquals(10, Phone.get("levelTarget"));
        // The city holds the units that the map records of /7 place: 21 roads, five houses, two
        // production buildings and a field.
        Object board = Phone.call("getCurrentView");
        java.lang.reflect.Field count = board.getClass().getDeclaredField("buildingCount");
        count.setAccessible(true);
        assertEquals(29, count.getInt(board));
    }

    /** The city (18), or the city under the tutorial's first message (12). */
    private static boolean inTheCity() throws Exception {
        int state = ((Integer) Phone.get("screenState")).intValue();
        return state == 18 || state == 12;
    }
}
