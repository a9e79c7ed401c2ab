import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import javax.microedition.rms.RecordStore;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * What the game tests set up the same way: the phone's record store in memory, the loading steps
 * of a new city, its start values, the canvas, the saves' clean-up, and Game's private statics
 * by name.
 */
final class NewCity {
    private NewCity() {
    }

    /** Records in memory, as the phone's record store (the only part of the host the tests use). */
    static void recordsInMemory() {
        if (MIDletBridge.getMicroEmulator() == null) {
            final RecordStoreManager records = new MemoryRecordStoreManager();
            MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(NewCity.class.getClassLoader(),
                    new Class[] {MicroEmulator.class},
                    new InvocationHandler() {
                        public Object invoke(Object proxy, Method method, Object[] args) {
                            return method.getName().equals("getRecordStoreManager") ? records : null;
                        }
                    }));
        }
    }

    /**
     * The loading steps of a new city (state 5), with the units of the map or (units false) none;
     * returns its Board, the one Game shows.
     */
    static Board load(boolean units) throws Exception {
        FontLoader.init();
        GameScreen.loadLayers("/8", 30, 17, true);
        Board.loadTypeData();
        call("resetCounters");
        BoardGrid.init();
        GameConstants.init();
        SaveManager.createDefaults();
        Game.startLevel(10000, 0);
        Board board = new Board(10000, units, -1);
        set("cityBoard", board);
        return board;
    }

    /** The values the city tests start from, in the city (state 18) with no dialog. */
    static void startValues() {
        Game.coins = 1000;
        Game.goods = 200;
        Game.playerLevel = 0;
        Game.levelTarget = 10;
        Game.screenState = 18;
        DialogManager.isShowing = false;
    }

    /** The canvas, made without its constructor (which wants a display and starts the game's thread). */
    static Game canvas() throws Exception {
        Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafe.setAccessible(true);
        Object u = unsafe.get(null);
        return (Game) u.getClass().getMethod("allocateInstance", Class.class).invoke(u, Game.class);
    }

    /** Deletes the city's save (named save) and its buildings' records. */
    static void deleteSaves(String save) throws Exception {
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals(save) || names[i].startsWith("10000buildingsave")) {
                RecordStore.deleteRecordStore(names[i]);
            }
        }
    }

    /** Runs Game's private static method of that name. */
    static Object call(String name) throws Exception {
        Method method = Game.class.getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(null);
    }

    /** Sets Game's private static field of that name. */
    static void set(String name, Object value) throws Exception {
        Field field = Game.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
