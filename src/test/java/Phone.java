import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game as the phone runs it: MicroEmulator starts the MIDlet GloftLBCE headless, once for the
 * whole test run; taps go through the canvas' own pointer callbacks.
 */
final class Phone {
    private static Class<?> game;

    static synchronized Class<?> start() throws Exception {
        if (game == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--resizableDevice", "240", "400", "--rms", "memory",
                    "--propertiesjad", "program.jad", "--appclasspath", "target/classes", "GloftLBCE"});
            while (MIDletBridge.getCurrentMIDlet() == null || get("instance") == null) {
                Thread.sleep(50);
            }
        }
        return game;
    }

    static Object get(String name) throws Exception {
        if (game == null) {
            if (MIDletBridge.getCurrentMIDlet() == null) {
                return null;
            }
            game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("Game");
        }
        Field field = game.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static void waitForState(int state) throws Exception {
        while (((Integer) get("screenState")).intValue() != state) {
            Thread.sleep(50);
        }
    }

    /** A tap at a point of the 400 x 240 landscape picture, which the screen shows turned. */
    static void tap(int x, int y) throws Exception {
        Object canvas = get("instance");
        press("pointerPressed", canvas, 239 - y, x);
        press("pointerReleased", canvas, 239 - y, x);
    }

    private static void press(String callback, Object canvas, int x, int y) throws Exception {
        Method method = game.getDeclaredMethod(callback, int.class, int.class);
        method.setAccessible(true);
        method.invoke(canvas, x, y);
        Thread.sleep(200);
    }

    static Object call(String name) throws Exception {
        Method method = game.getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(null);
    }
}
