import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The start job: the phone starts GloftLBCE in the emulator, the splash runs its frames and the
 * title (state 4) is reached, with the record header written on the way.
 */
public class StartTest {
    @Test(timeout = 60000)
    public void theMidletReachesTheTitle() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--resizableDevice", "240", "400", "--rms", "memory",
                "--propertiesjad", "program.jad", "--appclasspath", "target/classes", "GloftLBCE"});
        Field state = null;
        int screenState = -1;
        while (screenState != 4) {
            Thread.sleep(100);
            if (state == null && MIDletBridge.getCurrentMIDlet() != null) {
                state = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("Game").getDeclaredField("screenState");
                state.setAccessible(true);
            }
            if (state != null) {
                screenState = state.getInt(null);
            }
        }
        assertEquals(4, screenState);
        // initialize wrote the record header: a zero, then the three digits of MIDlet-Version.
        java.lang.reflect.Method load = state.getDeclaringClass().getDeclaredMethod("loadRecord", String.class);
        load.setAccessible(true);
        assertArrayEquals(new byte[] {0, 1, 0, 0}, (byte[]) load.invoke(null, "RMSHeader"));
    }
}
