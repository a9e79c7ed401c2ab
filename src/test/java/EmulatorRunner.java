import java.io.File;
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
                loader = new MIDletClassLoader(EmulatorRunner.class.getClassLoader());
                loader.addURL(new File("target/classes").toURI().toURL());
                loader.addURL(new File("target/test-classes").toURI().toURL());
                MIDletResourceLoader.classLoader = loader;
            }
            return loader.loadClass(testClass.getName());
        } catch (Exception e) {
            throw new InitializationError(e);
        }
    }
}
