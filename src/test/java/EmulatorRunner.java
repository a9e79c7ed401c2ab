import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * Runs a test class the way MicroEmulator runs the game: loaded by its MIDlet class loader, which
 * rewrites the game's resource calls so that "".getClass().getResourceAsStream("/3") finds the
 * packs that the build put in target/classes.
 */
public class EmulatorRunner extends BlockJUnit4ClassRunner {
    private static MIDletClassLoader loader;

    public EmulatorRunner(Class<?> testClass) throws InitializationError {
        super(load(testClass));
    }

    private static synchronized Class<?> load(Class<?> testClass) throws InitializationError {
        try {
            if (loader == null) {
                // Classes outside the two folders (JUnit) come from the test's own loader; their
                // files are not handed on, so that the emulator's loader does not define copies.
                ClassLoader parent = new ClassLoader(EmulatorRunner.class.getClassLoader()) {
                    public URL getResource(String name) {
                        return name.endsWith(".class") ? null : super.getResource(name);
                    }
                };
                loader = new MIDletClassLoader(parent);
                loader.addURL(new File("target/classes").toURI().toURL());
                loader.addURL(new File("target/test-classes").toURI().toURL());
                Field delegating = MIDletClassLoader.class.getDeclaredField("delegatingToParent");
                delegating.setAccessible(true);
                delegating.setBoolean(loader, true);
                MIDletResourceLoader.classLoader = loader;
            }
            return loader.loadClass(testClass.getName());
        } catch (Exception e) {
            throw new InitializationError(e);
        }
    }
}
