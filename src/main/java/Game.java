/*
 * Runs the whole game on one MIDP Canvas. startLoop starts run(), which calls repaint and
 * serviceRepaints about once per frameDelayMs. paint turns the touch flags left by the pointer
 * callbacks into one touch phase, measures frameDelta and calls runGameFrame, which routes input,
 * update and drawing by screenState; setState and cleanupState enter and leave screens, and the
 * purchase screen (state 22) steps through its own gameState. The city's counters change through
 * the add, use, spawn, onBuild, onSell and onHarvest methods, and saveGame and loadGame keep them
 * in one little-endian record whose layout both must follow in the same order. Resources come from
 * packed files read item by item, some range-coded, parsed as typed arrays or text packs, and the
 * drawing helpers map a 400 by 240 landscape frame onto the device's quarter-turned screen.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Command;
import javax.microedition.rms.RecordStoreException;
/**
 * Canvas and game loop in one class. All fields are static, so every instance shares one game
 * state. screenState selects which input, update and draw branch runs each frame.
 * The pointer handlers store the rotated touch point and set a flag for each event kind.
 */
final class Game extends Canvas implements Runnable, Drawable {
    public static boolean isActive;
    private static String supportUrl;
    public static boolean smsAvailable;
    /**
     * Map key data read by loadMap; Board.markBlockedTiles and Board.computeTileCoords read it
     * together with mapWidthInfo, and releaseMap drops it during the state 28 teardown.
     */
    private static byte[] keyBytes;
    private static byte[] dataBytes;
    /**
     * 4 by 4 coordinate tables that Board.computeTileCoords fills each time loadMap reads a map.
     */
    private static int[][] tileCoordsX;
    private static int[][] tileCoordsY;
    /**
     * Built by loadMap from bytes 0 and 1 of the map data, byte 1 shifted up 16 bits; passed with
     * keyBytes to the board's tile marking and coordinate setup.
     */
    private static int mapWidthInfo;
    /**
     * Built the same way from bytes 2 and 3 of the map data.
     */
    private static int mapHeightInfo;
    public static boolean pendingItemUse;
    /**
     * Id of the map in play. 10000 is the city, which uses cityBoard; any other id is a level with
     * its own levelBoard, and getCurrentView chooses between them by this value. It is saved in
     * bytes 3 to 6 of the slot header.
     */
    private static int currentLevelId;
    static int frameOffset;
    /**
     * The screen state left by the latest setState call. restartLevel returns here when startState
     * is -1, and resume stores the interrupted state here before moving to state 14.
     */
    public static int previousState;
    /**
     * Current screen; runGameFrame picks its press, lift, drag, update and draw branches by this
     * value, and setState is the only place that assigns it.
     */
    public static int screenState;
    /**
     * Frames since the last setState, counted after each update; state 2 waits for 40 of them
     * before moving on to the title.
     */
    static int frameCount;
    /**
     * Sub-page of state 13: pages 4, 5 and 6 use layers 6, 7 and 8 for input and drawing, and page
     * 5 also skips drawing the world underneath.
     */
    public static int shopPage;
    /**
     * Top-left corner of the view in map pixels. startLevel centres it on the map, scrollBy keeps
     * it inside the map, and state 25 sets it directly.
     */
    static int cameraX;
    static int cameraY;
    static boolean needsRedraw;
    /**
     * Set when a press fell through to the view. Lift and drag then go to the view; the flag is
     * cleared after the lift.
     */
    private static boolean pendingTap;
    /**
     * Number of font slots; state 4 sizes the fonts array by it.
     */
    private static int fontCount;
    public static BitmapFont[] fonts;
    /**
     * Loading step of state 5, zeroed when state 5 is entered and advanced once per frame.
     */
    static int loadingStep;
    /**
     * Coins. addCoins keeps them at 0 or more and stamps coinsChangedAt; useCoins and buyItem
     * spend them, buyCoins and selectPack change them directly.
     */
    public static int coins;
    private static int stateLock;
    /**
     * Cash balance, the second currency. addCash and useCash keep it at 0 or more; finished
     * purchases (confirmPurchase, updateMenu service state 7, selectPack) add to it directly.
     */
    public static int balance;
    /**
     * Goods stock; addGoods clamps it at 0 and stamps goodsChangedAt.
     */
    public static int goods;
    /**
     * Population toward the next level. addPopulation calls nextStage once it reaches levelTarget,
     * and nextStage carries the excess into the new level.
     */
    public static int population;
    /**
     * Population needed for the next level: levelThresholds[playerLevel], or the table's last
     * entry once playerLevel has run past it.
     */
    public static int levelTarget;
    /**
     * Level index, 0 for a new city. It indexes levelThresholds, is saved as an int in the body
     * and as one byte (savedLevel) in the header, and stops growing at 50 in nextStage.
     */
    public static int playerLevel;
    /**
     * Residents, raised and lowered by each building type's attribute 8 in onBuild and onSell;
     * canAffordCoins refuses group 0 items that would push it over housingRoom.
     */
    public static int residents;
    /**
     * Housing room, changed by each building type's attribute 18; it caps residents for group 0
     * purchases.
     */
    public static int housingRoom;
    /**
     * Set to categoryCounts[1] whenever a row 1 or row 2 building is built or sold; compared with
     * staff to decide how many row 1 buildings stay visible.
     */
    public static int businessCount;
    /**
     * Staff available. When there are more row 1 buildings than staff, only the staff count
     * nearest an instant building stay visible (sortEntitiesByDistance).
     */
    public static int staff;
    /**
     * Multiplier for the coin prices of group 7 items in priceOf.
     */
    public static int bonusRate;
    /**
     * Building counts indexed by type id / 100 and type id % 100, 7 rows of 100. After loading
     * step 8 of a saved city it is the same array as buyCounts.
     */
    static int[][] buildingCounts;
    /**
     * Building count per row (type id / 100), allocated anew by resetCounters.
     */
    static int[] categoryCounts;
    /**
     * Population target for each level index, 50 entries.
     */
    private static int[] levelThresholds;
    static int[][] collisionMap;
    /**
     * Board of the city (level 10000); built at loading step 8 or 10, dropped in the teardown and
     * by resetState.
     */
    private static Board cityBoard;
    private static Board fontBank;
    /**
     * Whether the current lift collected a pick-up (SaveManager.collectTapped); such lifts are not
     * passed on to the view.
     */
    private static boolean pickupTapped;
    /**
     * Play time in ms, derived from playFrames at the start of each frame; the *ChangedAt stamps
     * record its value.
     */
    static long elapsedMs;
    /**
     * Map size in pixels, read from Position.tileData after loadMap; scrollBy keeps the camera
     * within it.
     */
    static int mapWidth;
    static int mapHeight;
    /**
     * Set only at loading step 8 after a saved city is rebuilt, and cleared by resetCounters.
     * While false, onBuild and onHarvest skip BoardGrid, and addResidents skips its refresh.
     */
    static boolean isLoaded;
    public static int stepCounter;
    /**
     * elapsedMs at the last change of coins; addCoins sets it only when the clamped value really
     * differs.
     */
    public static long coinsChangedAt;
    public static int waitTicks;
    /**
     * elapsedMs at the last change of cash, set by addCash on a real change.
     */
    public static long cashChangedAt;
    public static int menuCount;
    /**
     * elapsedMs at the last change of goods, set by addGoods on a real change.
     */
    public static long goodsChangedAt;
    /**
     * Item-use mode: true while state 19 is the mode the city plays in. setState sets it on
     * entering 19 and clears it on entering 18, and loading step 13 re-enters 19 when it is set.
     */
    static boolean itemUseMode;
    /**
     * Thread started by the constructor around an UpdateTask for this canvas.
     */
    private static Thread gameThread;
    /**
     * Set on entering states 9, 11 and 22, so runGameFrame builds that state's layer one step per
     * frame instead of running the normal frame; cleared when GameScreen.loadLayer reports the
     * layer done.
     */
    public static boolean layerLoading;
    /**
     * Build step passed to GameScreen.loadLayer; reset to 0 on entering a loading state, and it
     * also sets the progress bar width.
     */
    public static int animFrame;
    /**
     * Divisor, plus one, for the progress bar width.
     */
    public static int transitionMax;
    static boolean inputLocked;
    public static int cursorX;
    public static int cursorY;
    private static int[] animSequence;
    private static int[] animSequenceShort;
    /**
     * Frames per second used to turn playFrames into ms: with 12, 24 counted frames give 2000 ms.
     */
    private static int fpsDivisor;
    /**
     * Frames spent in gameplay states; saved in header bytes 15 to 22 and restored by loadSlot, so
     * play time survives a restart.
     */
    private static long playFrames;
    /**
     * While above 0, key events are not recorded and the per-frame key copy is skipped;
     * runGameFrame counts it down once per frame.
     */
    private static int blockInput;
    /**
     * Key bits gathered from keyPressed since the last copy; runGameFrame moves them to
     * keysPressed and clears them.
     */
    private static int keyPressedMask;
    private static int keyReleasedMask;
    /**
     * Keys pressed in the interval before this frame.
     */
    private static int keysPressed;
    /**
     * Keys currently down: each frame's pressed bits are added and its released bits removed.
     */
    private static int keysHeld;
    private static int keysReleased;
    /**
     * Header byte 23. While 0, and a primary promotion is available, state 14 draws the promotion
     * overlay; entering state 28 sets it to 1.
     */
    public static byte promoShown;
    private static int maxCash;
    /**
     * Volume bar: shown after the volume key and drawn while barTimer is 0 or more.
     */
    private static boolean barVisible;
    private static int barTimer;
    private static boolean muted;
    /**
     * True until the first updateGame, which may open a purchase session once.
     */
    private static boolean pendingReset;
    /**
     * Cross-promotion flags read from MenuController at loading step 2; together they choose layer
     * 22, 21 or 13 for state 14.
     */
    private static boolean primaryPromoAvailable;
    private static boolean secondaryPromoAvailable;
    /**
     * Allocated 7 by 100 at loading step 3; for a saved city, step 8 also makes it the
     * buildingCounts array.
     */
    static int[][] buyCounts;
    private static boolean loadedFlag;
    /**
     * Header byte 0: 1 when the slot holds a city. clearSlot writes 0, so the next load starts a
     * new game.
     */
    static boolean saveExists;
    /**
     * Header byte 1, the low 8 bits of playerLevel at the last save.
     */
    static byte savedLevel;
    private static int itemIndex;
    public static boolean needsReload;
    /**
     * Camera target of this frame's scroll, -1 when there is none; scrollBy sets both, and
     * runGameFrame applies and resets them.
     */
    private static int newCameraX;
    private static int newCameraY;
    /**
     * Makes the next frame reapply the camera from cameraX and cameraY and reset the Position
     * layer; cleared after use.
     */
    public static boolean fullRedraw;
    /**
     * Offer names 1 to 4 read through getCashText, null when absent. getPaymentMode counts the
     * non-null ones, and setupOffers moves the present ones to the front and clears the rest.
     */
    public static String configEntry1;
    public static String configEntry2;
    public static String configEntry3;
    public static String configEntry4;
    public static String configEntry5;
    public static String configEntry6;
    public static int levelIndex;
    public static int levelIndex2;
    public static short[] glyphWidths;
    /**
     * Set by resume. The next draw of a state whose dialog is showing draws the screen layer once
     * instead of the dialog, then clears this and asks for a redraw.
     */
    private static boolean resumePending;
    private static int tickBudget;
    /**
     * Queued dirty areas: font, frame id and offset per entry, 100 slots, reallocated at the start
     * of every normal frame and emptied by flushDraws.
     */
    private static BitmapFont[] drawQueue;
    private static int[] drawFrames;
    private static int[] drawOffsetX;
    private static int[] drawOffsetY;
    /**
     * Read in pairs: baseCosts[1] coins cost baseCosts[0] cash and baseCosts[3] coins cost
     * baseCosts[2] (buyCoins); the confirm dialog in state 22 compares pendingPurchase with
     * entries 1 and 3.
     */
    static final int[] baseCosts;
    /**
     * Copied into activeCosts by initSession.
     */
    private static int[] premiumCosts;
    /**
     * Offer table of the purchase flow: even slots hold the cash an offer gives (setupOffers fills
     * 0, 2, 4 and 6 from the service), odd slots the coin price selectPack charges. restartLevel
     * drops it.
     */
    static int[] activeCosts;
    /**
     * True while a purchase is being delivered or the service reports one pending; it keeps
     * updateMenu from delivering twice and sends the flow to step 5.
     */
    static boolean busy;
    /**
     * Holds the service error code in updateMenu, which picks the message shown from it.
     */
    private static int nextState;
    /**
     * Ms left before updateMenu gives up on the service; set to 30000 when a request starts and
     * reduced by frameDelta while waiting.
     */
    static int idleTimeout;
    /**
     * Screen that restartLevel returns to after the purchase screen; -1 sends it to previousState.
     */
    private static int startState;
    static int pendingCount;
    /**
     * Cash amount of the chosen offer, added to balance when the purchase completes.
     */
    static int selectedCost;
    static int lastChoice;
    private static String[] labels;
    private static String[] menuItems2;
    private static int menuIndex1;
    private static int menuIndex2;

	public static int lastCost;
    /**
     * Id of the coin pack being bought, -1 when none; kept after a shortfall so the confirm dialog
     * can still act on it.
     */
    private static int pendingPurchase;
    public static int selectedMenu;
    private static String appVersion;
    /**
     * Set in loadAppProperties to the same value as demoMode: IAP-EnableIAP is "1" and
     * IapManager.isSupported() holds.
     */
    static boolean iapWithSms;
    private static int startDelay;
    /**
     * Chooses layer 3 over 25 in the city, changes the price rules in priceOf and inCash, and lets
     * purchase sessions open.
     */
    static boolean demoMode;
    public static int menuSelection;
    public static int lastMenu;
    public static int keyUp;
    public static int keyDown;
    public static int keyLeft;
    public static int keyRight;
    public static int keyFire;
    public static int keySoft1;
    public static int keySoft2;
    public static boolean soundOn;
    public static int pendingAnim;
    static int lastAnim;
    private static int[] levelStepTable;
	static boolean paused;
    public static boolean gameOver;
    /**
     * Picture for state 0, drawn centred; loaded by loadStartupPicture and dropped at loading step
     * 2.
     */
    private static BitmapFont startupPicture;
    // game state global data
    public static Graphics screenGraphics = null;
    private static Graphics backGraphics = null;
    public static Graphics paintGraphics = null;
    static boolean needsInit;
    static int pendingAction;
    private static long frameTimeNow;
    /**
     * Logical screen size; the mirrored helpers turn this 400 by 240 frame a quarter turn onto the
     * device.
     */
    static int screenWidth = 400;
    static int screenHeight = 240;
    private static Display display;
    private static boolean frameInProgress;
    // game system state global data
    static MIDlet midlet;
    /**
     * Target frame period for run when sleepMs is negative: 40 ms allows at most 25 frames a
     * second.
     */
    private static int frameDelayMs = 40;
    private long lastFrameTime;
    // delay in milliseconds to sleep on each update (for throttling)
    // <0=no sleep, ==0 = Thread.yield(), >0 = Thread.sleep(sleepMs)
    private static int sleepMs = -1;
    private static Image cursorImage = null;
    private static Graphics tempGraphics = null;
    private static boolean useSoftKeys = true;
    /**
     * Ms since the previous frame, clamped to 0..1000 in paint; purchase timeouts count down by
     * it.
     */
    static int frameDelta;
    private static long lastPaintTime;
    private static int totalElapsed;
    private static int frameCounter;
    /**
     * The canvas last constructed.
     */
    static Game instance;
    /**
     * openUrl stores the address here and starts a GameLoop thread; launchPendingUrl passes it to
     * platformRequest and clears urlPending.
     */
    static boolean urlPending = false;
    private static String pendingUrl = null;
    /**
     * Flash counters of the last frame and of this one, flashCount slots each, stepped in paint
     * and zeroed by resetFlashes.
     */
    private static byte[] prevFlashes;
    private static byte[] flashes;
    // shake time, 0=inactive
    private static int shakeTime;
    /**
     * Filled by the constructor: keyCodeMap maps Canvas key codes (KEY_NUM0 to KEY_NUM9, KEY_STAR,
     * KEY_POUND and three more) to game key ids, softKeyMap holds a second small table of ids.
     */
    private static Hashtable keyCodeMap;
    private static Hashtable softKeyMap;
    // screen flashes efect
    private static int flashCount = 25;
    private static int maxTicks = 500;
    private static int fpsLimit = 5;
    private static int keyMaskAll = 65280;
    private static int pressMode = 0;
    private static boolean cheatOn = false;
    private static boolean showHud = true;
    private static int lastKey = -1;
    private static int scaleBase = 256;
    /**
     * Shared generator, reseeded with the current time by startLoop, on entering state 5 and by
     * loadCommonResources.
     */
    private static Random random;
    private static int[] tileIds;
    static final int angleSteps;
    static final int quarterCircle;
    private static int halfCircle;
    private static int threeQuarterCircle;
    private static int fullTurn;
    private static int sizeLimit;
    /**
     * Name of the pack open for item reads; loadResource(String) reopens only when the name
     * changes.
     */
    private static String currentResource;
    // used for data-loading
    private static InputStream resourceStream;
    /**
     * Where openStream reads from: 1 opens the named resource from the archive, 3 reads the byte
     * copy resourceBytes from streamOffset. loadResource(String) sets 1.
     */
    private static int loadState;
    private static byte[] resourceBytes;
    private static int streamOffset;
    /**
     * Bytes read from the current stream since it was opened, header included; seekToPosition
     * compares it with an item's offset to skip forward or reopen, and closeStream resets it.
     */
    private static int bytesConsumed;
    /**
     * Item count of the open pack. With blockCount and indexOffsets below, items are split into
     * blocks, each its own file, holding items from indexOffsets[b] up to the next block's first
     * item.
     */
    private static short itemCount;
    private static int[] blockIndices;
    private static short blockCount;
    private static short[] indexOffsets;
    /**
     * Block whose stream and blockPositions are loaded.
     */
    private static int currentBlock;
    /**
     * Flag byte that starts each item; 127 or more marks a compressed item, and 127 is then
     * subtracted.
     */
    static int lastByte;
    private static boolean nonZeroFlag;
    /**
     * 256-byte scratch buffer for skipping by reading.
     */
    private static byte[] skipBuffer;
    /**
     * String table from loadStringTable, one byte array per string; loaded once.
     */
    private static byte[][] dataChunks;
    /**
     * Compressed input of the decoder and its length; loadResource sets its last byte to -1.
     */
    private static byte[] inputBuffer;
    private static int inputLength;
    private static long timeStamp;
    private static long timeStamp2;
    /**
     * Decoder output for the item being unpacked; handed to the caller and then cleared.
     */
    private static byte[] outputBuffer;
    private static int inputPos;
    /**
     * Adaptive bit probabilities of the decoder, 11-bit values that start at 1024.
     */
    private static short[] probabilities;
    private static int blockIndex;
    private static int readCount;
    private static char[] hexDigits;
    private static byte[] paddingBytes;
    private static final char[] hexDigitsLower;
    /**
     * Charset findText decodes texts with.
     */
    private static String encoding;
    private static int[] thresholds;
    private static byte[][] chunkData;
    private static int[] offsetTable;
    private static int[][] tileTable;
    /**
     * Record store open between open and close; readRecord and writeRecord close it before
     * returning.
     */
    private static RecordStore recordStore;
    private static int maxSize;
    private static int minSize;
    private static int[] bitValues;
    private static int[][] decodeTable2;
    private static boolean wasOpened;
    static final boolean useMidi;
    private static boolean debugOn;
    static int lastFill;
    static int[][] mapCells;
    private static Image cachedImage;
    private static Graphics cachedGraphics;
    static Image splashImage;
    private static int chunkSize;
    private static int chunkOffset;
    private static int totalDelta;
    private static int pendingAction2;
    /**
     * Touch point of this frame, copied from touchX and touchY by processInput; the views get it
     * in pointerDown, pointerUp and pointerDrag.
     */
    static int curCursorX;
    static int curCursorY;
    /**
     * Touch point of the previous frame (prev), and the point saved after this frame's input
     * (saved).
     */
    static int prevCursorX;
    static int prevCursorY;
    private static int savedCursorX;
    private static int savedCursorY;
    private static boolean needsRedrawA;
    private static boolean needsRedrawB;
    private static boolean needsRedrawC;

    static {
        // With 256 steps per turn, quarterCircle is 90 * 256 / 360 = 64, and the others come out
        // as 128, 192 and 256.
        angleSteps = 256;
        quarterCircle = 90 * angleSteps / 360;
        halfCircle = 180 * angleSteps / 360;
        threeQuarterCircle = 270 * angleSteps / 360;
        fullTurn = 360 * angleSteps / 360;
        sizeLimit = 804;
        blockIndex = 0;
        readCount = 0;
        hexDigits = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        paddingBytes = new byte[]{-128, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        hexDigitsLower = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        encoding = "UTF-8";
        maxSize = 200;
        wasOpened = false;
        useMidi = false;
        debugOn = false;
        lastFill = 0;
        mapCells = null;
        cachedImage = null;
        cachedGraphics = null;
        splashImage = null;
        chunkSize = 0;
        chunkOffset = 0;
        supportUrl = "";
        smsAvailable = false;
        tileCoordsX = new int[4][4];
        tileCoordsY = new int[4][4];
        // Never true at run time; keeps these entry points referenced.
        if (System.currentTimeMillis() == -1L) {
            IapManager.init();
            IapManager.setProfile(0);
            IapManager.checkStatus();
            IapManager.start();
            IapManager.setItem("");
            IapManager.setPrice("");
            IapManager.setCode("");
            GloftLBCE.app.setStatus(0);
            IapManager.update();
            IapManager.finish();
        }
        pendingItemUse = false;
        currentLevelId = 10000;
        frameOffset = 0;
        cameraX = 0;
        cameraY = 0;
        needsRedraw = false;
        pendingTap = false;
        fontCount = 1;
        loadingStep = 0;
        // Population targets by level index: level 0 needs 10 and level 49 needs 2025. nextStage
        // and loadGame use the last entry once the level reaches 50.
        levelThresholds = new int[]{10, 15, 20, 25, 30, 40, 50, 60, 70, 85, 100, 115, 130, 145, 175, 190, 210, 230, 250, 275, 300,
                325, 350, 375, 405, 435, 465, 495, 525, 565, 605, 645, 685, 725, 785, 845, 905, 965, 1025, 1105, 1185,
                1265, 1345, 1425, 1525, 1625, 1725, 1825, 1925, 2025};
        collisionMap = new int[8][100];
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 100; col++) {
                collisionMap[row][col] = -1;
            }
        }
        layerLoading = false;
        animFrame = 0;
        transitionMax = 0;
        inputLocked = false;
        cursorX = 0;
        cursorY = 0;
        animSequence = new int[]{4, 6, 5, 3, 2};
        animSequenceShort = new int[]{4, 5, 3, 2};
        fpsDivisor = 12;
        playFrames = 0L;
        promoShown = 0;
        maxCash = 100;
        barVisible = false;
        barTimer = 5;
        muted = false;
        pendingReset = true;
        primaryPromoAvailable = false;
        secondaryPromoAvailable = false;
        buyCounts = null;
        loadedFlag = false;
        itemIndex = 0;
        needsReload = true;
        newCameraX = -1;
        newCameraY = -1;
        fullRedraw = false;
        configEntry1 = null;
        configEntry2 = null;
        configEntry3 = null;
        configEntry4 = null;
        configEntry5 = null;
        configEntry6 = null;
        levelIndex = 0;
        levelIndex2 = 0;
        glyphWidths = null;
        resumePending = false;
        // Read in pairs, cash price then coin amount: 10 cash for 1000 coins and 50 for 6000 in
        // the first two pairs.
        baseCosts = new int[]{10, 1000, 50, 6000, 50, 6000, 50, 6000, 1000, 10, 6000, 50};
        // Same layout as baseCosts; initSession copies it into activeCosts.
        premiumCosts = new int[]{15, 100, 40, 300, 110, 300, 250, 300, 1000, 10, 6000, 50};
        busy = false;
        idleTimeout = -1;
        startState = -1;
        pendingCount = 0;
        selectedCost = 0;
        lastChoice = -1;
        menuIndex1 = -1;
        menuIndex2 = -1;
        lastCost = 0;
        pendingPurchase = -1;
        selectedMenu = -1;
        demoMode = false;
        menuSelection = -1;
        lastMenu = 0;
        keyUp = 2;
        keyDown = 4;
        keyLeft = 6;
        keyRight = 14;
        keyFire = 15;
        keySoft1 = 16;
        keySoft2 = 17;
        soundOn = false;
        pendingAnim = -1;
        lastAnim = -1;
        levelStepTable = new int[]{0, 40, 0};
        paused = false;
        gameOver = false;
        startupPicture = null;
    }

    /**
     * Builds a sprite from item id of the pack currently open. One palette is built per set bit of
     * palettes: 5 (binary 101) builds palettes 0 and 2, and the loop stops once the mask shifted
     * right is 0. buildCache marks the sprite cached.
     */
    public static BitmapFont loadSprite(int id, int palettes, boolean preload, boolean buildCache) {
        BitmapFont sprite = new BitmapFont();
        sprite.load(loadResource(id), 0);
        // one palette is built for every bit set in the mask
        for (int bit = 0; palettes >> bit != 0; bit++) {
            if ((palettes >> bit & 1) != 0) {
                sprite.buildPalette(bit, 0, -1, -1);
            }
        }
        if (buildCache) {
            sprite.setCached(true);
        }
        return sprite;
    }

    /**
     * Reads the service's "Cash" text for offer index; the two blank values come back as null,
     * which getPaymentMode and setupOffers treat as an absent offer.
     */
    private String getCashText(int index) {
        String text = null;
        String str = IapManager.getValue(index, "Cash");
        if ((str != "") && (str != " ")) {
            text = str;
        }

        return text;
    }

    /**
     * Decides whether purchases are offered, from the IAP-Profiles and IAP-Test app properties. An
     * empty profile list gives false; IAP-Test "2" forces true and "1" forces false; otherwise the
     * list is split on ';' and any profile other than the three excluded ids that appears in the
     * supported list gives true. A missing property throws on equals, and the catch returns false.
     */
    private static boolean isIapEnabled() {
        try {
            String prop;
            if ((prop = ((MIDlet) GloftLBCE.midletInstance).getAppProperty("IAP-Profiles")).equals("")) {
                return false;
            }
            if (((MIDlet) GloftLBCE.midletInstance).getAppProperty("IAP-Test").equals("2")) {
                return true;
            }
            if (((MIDlet) GloftLBCE.midletInstance).getAppProperty("IAP-Test").equals("1")) {
                return false;
            }
            // splitSemicolon drops text after the last ';', so the final profile needs one:
            // "933;5007" becomes "933;5007;".
            if (prop.length() > 0 && prop.charAt(prop.length() - 1) != ';') {
                prop = new StringBuffer().append(prop).append(";").toString();
            }
            String[] profiles;
            if ((profiles = splitSemicolon(prop)) == null) {
                return false;
            }
            // profiles for which purchases are offered
            String supported = "_5007_5009_5163_5165_5149_5151_5031_5033_5138_5140_5119_5017_5171_5173_5127_5129_5155_5157_5113_5161_";
            // indexOf on the underscore-separated list finds the profile as a substring.
            for (int i = 0; i < profiles.length; i++) {
                if (!profiles[i].equals("933") && !profiles[i].equals("5023") && !profiles[i].equals("5025")
                        && supported.indexOf(profiles[i]) > -1) {
                    return true;
                }
            }
            return false;
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
    }

    /**
     * Splits on ';' keeping only pieces that a ';' ends: "a;;b;" gives {"a", "", "b"}, "a;b" gives
     * {"a"}, and "" gives an empty array. Null gives null.
     */
    private static String[] splitSemicolon(String text) {
        if (text == null) {
            return null;
        }
        Vector parts = new Vector();
        int pos = 0;
        while (pos < text.length()) {
            int end;
            if ((end = text.indexOf(';', pos)) != -1) {
                parts.addElement(text.substring(pos, end));
                pos = end + 1;
                continue;
            }
            pos = text.length();
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * Cuts the <phone>...</phone> part out of text and, when number is non-empty, puts its inner
     * text back with <support_number> replaced by number. For "Call <phone>at
     * <support_number></phone>!" and "123" the result is "Call at 123!"; with no number it is
     * "Call !". The text must hold both phone tags, and the inner part the support tag when a
     * number is given, or substring throws.
     */
    public static String replacePhoneSupportNumber(String text, String number) {
        if (text == null) {
            return null;
        }
        int start = text.indexOf("<phone>");
        int end = text.indexOf("</phone>", start + "<phone>".length());
        String before = text.substring(0, start);
        String phone = text.substring(start + "<phone>".length(), end);
        String after = text.substring(end + "</phone>".length(), text.length());
        String result;
        if (number != null && !number.equals("")) {
            int tag = phone.indexOf("<support_number>");
            int tagLength = "<support_number>".length();
            String filled = new StringBuffer().append(phone.substring(0, tag)).append(number)
                    .append(phone.substring(tag + tagLength, phone.length())).toString();
            result = new StringBuffer().append(before).append(filled).append(after).toString();
        } else {
            result = new StringBuffer().append(before).append(after).toString();
        }
        return result;
    }

    public static int getLevelId() {
        return currentLevelId;
    }

    /**
     * Sets up the canvas: stores the midlet and display, clears input, builds the key tables and
     * starts the update thread. frameInProgress starts true, so paint does nothing until run
     * clears it.
     */
    Game(Object midletObj, Object displayObj) {
        super();
        instance = this;
        pendingAction = -1;
        frameInProgress = true;
        midlet = (MIDlet) midletObj;
        display = (Display) displayObj;
        // Starts with no recorded keys or pending touches.
        resetSession();
        softKeyMap = new Hashtable();
        keyCodeMap = new Hashtable();
        // Canvas.KEY_NUM0 (48) to KEY_NUM9 (57), KEY_POUND (35) and KEY_STAR (42) each map to a
        // game key id.
        keyCodeMap.put(new Integer(48), new Integer(6));
        keyCodeMap.put(new Integer(49), new Integer(7));
        keyCodeMap.put(new Integer(50), new Integer(1));
        keyCodeMap.put(new Integer(51), new Integer(9));
        keyCodeMap.put(new Integer(52), new Integer(3));
        keyCodeMap.put(new Integer(53), new Integer(5));
        keyCodeMap.put(new Integer(54), new Integer(4));
        keyCodeMap.put(new Integer(55), new Integer(13));
        keyCodeMap.put(new Integer(56), new Integer(2));
        keyCodeMap.put(new Integer(57), new Integer(15));
        keyCodeMap.put(new Integer(35), new Integer(17));
        keyCodeMap.put(new Integer(42), new Integer(16));
        keyCodeMap.put(new Integer(21), new Integer(18));
        keyCodeMap.put(new Integer(22), new Integer(19));
        keyCodeMap.put(new Integer(-8), new Integer(24));
        softKeyMap.put(new Integer(20), new Integer(5));
        softKeyMap.put(new Integer(1), new Integer(1));
        softKeyMap.put(new Integer(6), new Integer(2));
        softKeyMap.put(new Integer(2), new Integer(3));
        softKeyMap.put(new Integer(5), new Integer(4));
        // Both clocks start now, so the first frameDelta is measured from construction.
        lastPaintTime = System.currentTimeMillis();
        this.lastFrameTime = lastPaintTime;
        try {
            // With playFrames still 0, this gives 0 ms.
            elapsedMs = playFrames * 1000L / fpsDivisor;
            gameThread = new Thread(new UpdateTask(this));
            gameThread.start();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Drops screen and flag state and both boards, so a later load builds them again.
     */
    public static void resetState() {
        GameScreen.reset();
        GameFlags.clear();
        pendingItemUse = false;
        fontBank = null;
        cityBoard = null;
        BoardGrid.selected = 0;
    }

    /**
     * The logical size stays 400 by 240; the screen only needs a full redraw.
     */
    public final void sizeChanged(int width, int height) {
        GameScreen.needsRedraw = true;
    }

    /**
     * Runs when the canvas is shown again. Only after hideNotify set needsInit does it restart the
     * clocks, so the first frameDelta after the pause is small, drop input from before the pause,
     * repaint when no frame is running and clear the flashes. States 12, 18 and 19 may then move
     * to state 14, keeping the interrupted state in previousState, and resumePending makes the
     * next draw show the screen once.
     */
    public final void resume() {
        if (needsInit) {
            if (needsInit) {
                long now;
                frameTimeNow = now = System.currentTimeMillis();
                lastPaintTime = now;
                this.lastFrameTime = now;
                needsInit = false;
                resetSession();
                if (!frameInProgress) {
                    repaint();
                }
                resetFlashes();
            }
            GameScreen.needsRedraw = true;
            switch (screenState) {
                case 12:
                    // State 12 moves to state 14 only for values 10, 15, 16 and 17 in
                    // GameFlags.values[3]. previousState keeps 12 as the interrupted state.
                    switch (GameFlags.values[3]) {
                        case 10:
                        case 15:
                        case 16:
                        case 17:
                            previousState = screenState;
                            setState(14, true);
                            break;
                        default:
                            break;
                    }
                    break;
                case 18:
                    if (!SoundPlayer.active) {
                        previousState = 18;
                        setState(14, true);
                    }
                    break;
                case 19:
                    if (!SoundPlayer.active) {
                        previousState = 19;
                        setState(14, true);
                    }
                    break;
                default:
                    break;
            }
            resumePending = true;
            if (screenState == 4) {
                PlayScreen.resume();
            }
        }
    }

    /**
     * Starts a new input session: keys and touches caught before it (or while the game was
     * hidden, when their releases may have been missed) are dropped, so none of them acts later.
     */
    private void resetSession() {
        keyPressedMask = 0;
        keyReleasedMask = 0;
        keysPressed = 0;
        keysHeld = 0;
        keysReleased = 0;
        pendingPress = false;
        pendingRelease = false;
        pendingDrag = false;
        setTouchType(0);
    }
  private static int[] keyBuffer;
  private static Board activeId;
  private static int drawCount;
  public static int cityTrack;

  /**
   * Makes a new screen state current, remembering the previous one in previousState. When enter is
   * false only the bookkeeping changes and no entry actions run. The loop lets a case move
   * straight on to another state in the same call.
   */
  public static void setState(int state, boolean enter)
  {
    // On a chained pass (state 30) the loop enters the next state without a second call.
    while (true)
    {
      // On a chained pass this records the state being left, so after state 30 moves on to 14,
      // previousState ends up as 30.
      previousState = screenState;
      screenState = state;
      frameCount = 0;
      if (!enter) {
        return;
      }
      switch (screenState)
      {
      case -1: 
        return;
      case 1: 
        return;
      case 2: 
        GameScreen.needsRedraw = true;
        GameScreen.activate(0, true);
        return;
      case 3: 
        return;
      case 4: 
      {
        GameScreen.needsRedraw = true;
        // State 4 opens pack "/3", creates the first font from item 0 once, builds all its
        // palettes and reads its widths, then closes the pack before the title music starts.
        loadResource("/3");
        if (fonts == null) {
          fonts = new BitmapFont[fontCount];
        }
        if (fonts[0] == null)
        {
          fonts[0] = new BitmapFont();
          fonts[0].load(loadResource(0), 0);
          for (int j = 0; j < fonts[0].paletteCount; j++) {
            fonts[0].buildPalette(j, 0, -1, -1);
          }
          // The widths come from entry fontCount, the one just past the font slots.
          fonts[0].setWidths((short[])readObject(fontCount));
          fonts[0].ready = 1;
        }
        // Closes "/3"; later item reads open their own pack.
        releaseResources();
        SoundPlayer.enabled = true;
        GameScreen.activate(1, true);
        SoundPlayer.setVolume(0);
        SoundPlayer.init();
        SoundPlayer.play(0, 1, false);
        return;
      }
      case 5: 
      {
        GameScreen.activate(12, true);
        GameScreen.activate(12, true);
        loadingStep = 0;
        drawCount = 0;
        GameScreen.needsRedraw = true;
        // Reseeds the generator and picks the city music: randomRange(0, 10) gives 0 to 9, so an
        // even draw chooses track 1 and an odd one track 2.
        long now = System.currentTimeMillis();
        if (random == null) {
          random = new Random(now);
        } else {
          random.setSeed(now);
        }
        LevelData.tiles[1][0] = (randomRange(0, 10) % 2 == 0 ? 1 : 2);
        cityTrack = LevelData.tiles[1][0];
        return;
      }
      case 6: 
        return;
      case 7: 
        return;
      case 8: 
        return;
      case 9: 
        GameScreen.needsRedraw = true;
        animFrame = 0;
        layerLoading = true;
        return;
      case 11: 
        GameScreen.needsRedraw = true;
        animFrame = 0;
        layerLoading = true;
        return;
      case 12: 
        GameScreen.needsRedraw = true;
        return;
      case 13: 
        return;
      case 14: 
        GameScreen.needsRedraw = true;
        GameScreen.selectedIndex = -1;
        SoundPlayer.pause();
        return;
      case 15: 
        GameScreen.needsRedraw = true;
        GameScreen.selectedIndex = -1;
        return;
      case 16: 
        GameScreen.needsRedraw = true;
        GameScreen.selectedIndex = -1;
        return;
      case 17: 
        GameScreen.needsRedraw = true;
        saveOnLevelUp();
        GameScreen.activate(11, false);
        return;
      case 18: 
        // The city takes taps as taps again: item-use mode (state 19, itemUseMode) ends however
        // the city is reached (its Done button, the menu's Resume, the shop).
        itemUseMode = false;
        return;
      case 19: 
        itemUseMode = true;
        SoundPlayer.play(cityTrack, 1, false);
        return;
      case 20: 
        if (3 != GameScreen.selectedIndex2)
        {
          GameScreen.activate(19, true);
          return;
        }
        break;
      case 22: 
        GameScreen.needsRedraw = true;
        animFrame = 0;
        layerLoading = true;
        return;
      case 25: 
        if (SoundPlayer.isPlaying(0) && (SoundPlayer.currentTrack == 1 || SoundPlayer.currentTrack == 2)) {
          SoundPlayer.pause();
        }
        // The camera goes to (0, 18), and to (0, 16) unless demoMode.
        cameraX = 0;
        cameraY = 18;
        if (!demoMode)
        {
          cameraY -= 2;
          return;
        }
        break;
      case 26: 
        cursorX = 16;
        cursorY = 0;
        return;
      case 27: 
        GameScreen.needsRedraw = true;
        GameScreen.dispatchEvent(20, 0, 0, 1, false);
        return;
      case 28: 
        promoShown = 1;
        // Leaving a level other than the city drops the active id and item-use mode.
        if (currentLevelId != 10000)
        {
          activeId = null;
          itemUseMode = false;
        }
        // The city is saved before the teardown unless GameFlags.enabled.
        if (!GameFlags.enabled) {
          saveGame();
        }
        Position.setEnabled(0, true);
        // Releases the map, the city and menu layers (3 or 25 by demoMode), sound, loaders and
        // caches, so the loading state 5 that follows builds them again.
        releaseMap();
        GameScreen.releaseInstances(13);
        GameScreen.releaseInstances(14);
        SoundPlayer.stop();
        GameScreen.releaseInstances(2);
        GameScreen.releaseInstances(demoMode ? 3 : 25);
        GameScreen.releaseInstances(21);
        GameScreen.releaseInstances(22);
        GameScreen.releaseInstances(20);
        GameScreen.releaseInstances(16);
        GameScreen.releaseInstances(17);
        GameScreen.releaseInstances(15);
        cityBoard = null;
        ResourceLoader.resetAll();
        Cache.clear();
        Board.clearSprites();
        Renderer.reset();
        if (GameScreen.overlayImage != null) {
          GameScreen.overlayImage = null;
        }
        GameScreen.reset();
        // Text 11307 is shown through MenuController once everything is released.
        MenuController.showMessage(getText(11307), 0);
        return;
      case 29: 
        GameScreen.activate(24, false);
        GameScreen.needsRedraw = true;
        GameScreen.dispatchEvent(24, 0, 0, 1, false);
        return;
      case 30: 
      {
        openUrl(supportUrl);
        // go on to state 14 in the same call
        enter = true;
        state = 14;
        continue;
      }
      default: 
        break;
      }
      return;
    }
  }

  /**
   * Undoes what setState entered for state: releases that screen's layer instances, and for state
   * 4 also stops the title music. Callers run it on the state being left before calling setState;
   * states with nothing to release return at once.
   */
  public static void cleanupState(int state)
  {
    switch (state)
    {
    case -1: 
      return;
    case 1: 
      return;
    case 2: 
      GameScreen.deactivate(0, true);
      return;
    case 3: 
      return;
    case 4: 
      GameScreen.releaseInstances(23);
      GameScreen.releaseInstances(1);
      try
      {
        // Player.STARTED is the playing state of a javax.microedition.media player; errors from
        // the player are ignored and SoundPlayer.stop runs anyway.
        if (SoundPlayer.getPlayer(0).getState() == javax.microedition.media.Player.STARTED) {
          SoundPlayer.getPlayer(0).stop();
        }
      }
      catch (Exception localException) {}
      SoundPlayer.stop();
      return;
    case 5: 
      GameScreen.releaseInstances(12);
      return;
    case 6: 
      return;
    case 7: 
      return;
    case 8: 
      return;
    case 9: 
      GameScreen.releaseInstances(4);
      return;
    case 11: 
      GameScreen.releaseInstances(5);
      return;
    case 12: 
      return;
    case 13: 
      return;
    case 14: 
      // Which instance is released depends on the cross-promotion flags. The overlay is dropped
      // only when promoShown is 1, the value state 28 sets.
      if (primaryPromoAvailable)
      {
        if (secondaryPromoAvailable) {
          GameScreen.releaseInstances(22);
        } else {
          GameScreen.releaseInstances(21);
        }
        if (promoShown == 1) {
          GameScreen.overlayImage = null;
        }
      }
      else
      {
        GameScreen.releaseInstances(13);
      }
      // Layers 20 and 24, which state 14 activates besides its own, are released on every path.
      GameScreen.releaseInstances(20);
      GameScreen.releaseInstances(24);
      return;
    case 17: 
      GameScreen.releaseInstances(11);
      return;
    case 18: 
      return;
    case 19: 
      return;
    case 20: 
      if (3 != GameScreen.selectedIndex2) {
        GameScreen.releaseInstances(19);
      }
      break;
    case 22: 
      GameScreen.releaseInstances(18);
      return;
    case 27: 
      return;
    default: 
      break;
    }
  }
    private static byte[] dataBuffer;
    /**
     * When this is 5, the loading branch draws no progress box.
     */
    public static int loadingMode;
    private static int volume;
    /**
     * Set on every frame of state 28; loading step 13 then ends in state 14 and clears it.
     */
    private static boolean levelStartPending;
    /**
     * Result of loadGame at loading step 3; steps 7 to 12 take the saved-city path or the new-city
     * path by it.
     */
    private static boolean saveLoaded;
    /**
     * Step of the purchase flow in state 22, changed by its dialogs, updateMenu, selectPack,
     * buyCoins and confirmPurchase; stateFlags and isChoiceValid read it.
     */
    static int gameState;
    /**
     * Number typed through appendDigit, at most 5 digits; confirmPurchase passes it to
     * IapManager.verifyCode.
     */
    static int stateCounter;
    /**
     * Offer pack waiting for confirmation, -1 when none; the confirm dialog in state 22 passes it
     * to selectPack.
     */
    public static int queuedAction;
    /**
     * Palette setting per font slot, applied in state 2 and by reloadFonts.
     */
    private static int[] slotPalettes = new int[3];

    /**
     * One frame's work, called from paint with screenGraphics set. The normal path allocates the
     * draw queue, routes this frame's touch phase (press, lift or drag) to the current screen,
     * copies the keys, runs the state's update and then draws it; the loading path builds one
     * layer step and may draw the progress box. Update and draw each catch their own exceptions,
     * so a failing update still draws.
     */
    private void runGameFrame() {

        try {

                // playFrames counts only frames spent in gameplay states (see the end of this branch), so
                // elapsedMs grows only while playing. For example, with fpsDivisor 30, 300 counted
                // frames give 10000. A divisor of 0 throws, and the outer catch drops the whole
                // frame.
                elapsedMs = playFrames * 1000L / fpsDivisor;

                // When layerLoading is set, a layer is being built one step per frame. This branch
                // is skipped and the loading code after it runs instead. The normal path always
                // returns before reaching that code.
                if (!layerLoading) {
                    // Fresh 100-slot queue each frame; queueDraw fills it during the update, and
                    // flushDraws, called by the world renderers, reads and empties it.
                    drawQueue = new BitmapFont[100];
                    drawFrames = new int[100];
                    drawOffsetX = new int[100];
                    drawOffsetY = new int[100];

                    // Another screen asked for item-use mode: the current state is cleaned up
                    // first, then state 19 is entered.
                    if (GameScreen.enterItemUse) {
                        cleanupState(screenState);
                        setState(19, true);
                        GameScreen.enterItemUse = false;
                    }

                    // y counts from the bottom: with screenHeight 240, a touch at curCursorY 40
                    // gives 200. MenuController gets (y, x) in that order.
                    int x = curCursorX;
                    int y = screenHeight - curCursorY;

                    // Press, lift and drag are each tested on their own, so one frame can run
                    // more than one phase. The fourth dispatchEvent argument is the phase: 1 on
                    // press, 2 on lift, 3 on drag.
                    if (isTouchPressed(0)) {
                        // State 28 has no case in the switch below; MenuController takes its press
                        // here.
                        if (28 == screenState) {
                            MenuController.handlePress(y, x);
                        }
                        switch (screenState) {
                            case 4:
                                GameScreen.dispatchEvent(1, 0, 0, 1, false);
                                break;
                            case 9:
                                GameScreen.dispatchEvent(4, 0, 0, 1, false);
                                break;
                            case 11:
                                GameScreen.dispatchEvent(5, 0, 0, 1, false);
                                break;
                            case 13:
                                // State 13 has sub-pages chosen by shopPage (4, 5 or 6). Any
                                // other value ignores input here and draws only the frame.
                                if (shopPage == 4) {
                                    GameScreen.dispatchEvent(6, 0, 0, 1, false);
                                } else if (shopPage == 5) {
                                    if (true == DialogManager.isShowing) {
                                        GameScreen.processLayerInput(17, 0, 0, 1, false);
                                    } else {
                                        GameScreen.dispatchEvent(7, 0, 0, 1, false);
                                    }
                                } else if (shopPage == 6) {
                                    GameScreen.dispatchEvent(8, 0, 0, 1, false);
                                }
                                break;
                            case 14:
                                if (!DialogManager.isShowing) {

                                    // The cross-promotion flags pick layer 22, 21 or 13. The
                                    // loading and drawing code for state 14 make the same choice,
                                    // so the three must stay in step.
                                    if (primaryPromoAvailable) {
                                        if (secondaryPromoAvailable) {
                                            GameScreen.dispatchEvent(22, 0, 0, 1, false);
                                        } else {
                                            GameScreen.dispatchEvent(21, 0, 0, 1, false);
                                        }
                                    } else {
                                        GameScreen.dispatchEvent(13, 0, 0, 1, false);
                                    }

                                } else {
                                    GameScreen.processLayerInput(17, 0, 0, 1, false);
                                }
                                break;
                            case 15:
                                GameScreen.dispatchEvent(14, 0, 0, 1, false);
                                break;
                            case 16:
                                GameScreen.dispatchEvent(15, 0, 0, 1, false);
                                break;
                            case 17:
                                GameScreen.dispatchEvent(11, 0, 0, 1, false);
                                break;
                            case 18:

                                if (true == DialogManager.isShowing) {
                                    GameScreen.processLayerInput(17, 0, 0, 1, false);
                                } else {
                                    // Layer chain for the city: layer 2, then 3 or 25 by demoMode,
                                    // then the GameFlags panel; the first that returns true takes
                                    // the press.
                                    boolean taken = GameScreen.dispatchEvent(2, 0, 0, 1, false);

                                    if (!taken) {
                                        if (demoMode) {
                                            taken = GameScreen.dispatchEvent(3, 0, 0, 1, false);
                                        } else {
                                            taken = GameScreen.dispatchEvent(25, 0, 0, 1, false);
                                        }
                                    }

                                    if (!taken) {
                                        taken = GameFlags.handleInput(0, 0, 1, false);
                                    }

                                    if (!taken) {
                                        // pendingTap records that no layer took the press and the
                                        // view got it instead. The lift and drag branches below
                                        // read it to send the gesture to the view as a tap or drag
                                        // rather than to the layers.
                                        pendingTap = true;
                                        // The view gets the raw cursor, not the flipped y.
                                        getCurrentView().pointerDown(curCursorX, curCursorY);
                                    }
                                }

                                break;
                            case 19:
                                if (true == DialogManager.isShowing) {
                                    GameScreen.processLayerInput(17, 0, 0, 1, false);
                                } else {
                                    boolean taken = GameScreen.dispatchEvent(2, 0, 0, 1, false);

                                    if (!taken) {
                                        if (demoMode) {
                                            taken = GameScreen.dispatchEvent(3, 0, 0, 1, false);
                                        } else {
                                            taken = GameScreen.dispatchEvent(25, 0, 0, 1, false);
                                        }
                                    }
                                    if (!taken) {
                                        pendingTap = true;
                                        getCurrentView().pointerDown(curCursorX, curCursorY);
                                    }
                                }

                                break;
                            case 20:
                                if (3 != GameScreen.selectedIndex2) {
                                    GameScreen.dispatchEvent(19, 0, 0, 1, false);
                                }
                                break;
                            case 22:
                                if (true == DialogManager.isShowing) {

                                    GameScreen.processLayerInput(17, 0, 0, 1, false);

                                } else {
                                    GameScreen.dispatchEvent(18, 0, 0, 1, false);
                                }
                                break;
                            case 26:
                                GameScreen.dispatchEvent(29, 0, 0, 1, false);
                                break;
                            case 27:

                                if (true == DialogManager.isShowing) {

                                    switch (GameScreen.processLayerInput(17, 0, 0, 1, false)) {
                                        case 3:
                                            GameScreen.needsRedraw = true;
                                            break;
                                        case 4:
                                            GameScreen.needsRedraw = true;
                                            break;
                                    }
                                } else {
                                    GameScreen.dispatchEvent(20, 0, 0, 1, false);
                                }
                                break;
                            case 29:
                                if (true == DialogManager.isShowing) {
                                    GameScreen.processLayerInput(17, 0, 0, 1, false);
                                } else {
                                    GameScreen.dispatchEvent(24, 0, 0, 1, false);
                                }
                                break;
                            case 25:
                                GameScreen.dispatchEvent(28, 0, 0, 1, false);
                                break;
                            case 3:
                                GameScreen.dispatchEvent(23, 0, 0, 1, false);
                                break;
                            case 12:
                                GameFlags.handleInput(0, 0, 1, false);
                                break;
                        }
                    } //end press event

                    if (isTouchReleased(0)) {
                        if (28 == screenState) {
                            MenuController.handleHold(y, x);
                        }
                        switch (screenState) {
                            case 4:
                                GameScreen.dispatchEvent(1, 0, 0, 2, true);
                                break;
                            case 9:
                                GameScreen.dispatchEvent(4, 0, 0, 2, true);
                                break;
                            case 11:
                                GameScreen.dispatchEvent(5, 0, 0, 2, true);
                                break;
                            case 13:
                                if (shopPage == 4) {
                                    GameScreen.dispatchEvent(6, 0, 0, 2, true);
                                } else if (shopPage == 5) {
                                    if (true == DialogManager.isShowing) {
                                        switch (GameScreen.processLayerInput(17, 0, 0, 2, true)) {
                                            case 3:
                                                // Confirm result 3 on shop page 5: the selected item
                                                // costs 10 cash, and a shortfall shows the cash
                                                // shortage instead.
                                                if (balance >= 10) {
                                                    BoardGrid.purchase(BoardGrid.selectedItem);
                                                    useCash(10);
                                                } else {
                                                    GameScreen.showShortage(1);
                                                }
                                                break;
                                        }
                                    } else {
                                        GameScreen.dispatchEvent(7, 0, 0, 2, true);
                                    }
                                } else if (shopPage == 6) {
                                    GameScreen.dispatchEvent(8, 0, 0, 2, true);
                                }
                                break;
                            case 14:
                                if (!DialogManager.isShowing) {
                                    if (primaryPromoAvailable) {
                                        if (secondaryPromoAvailable) {
                                            GameScreen.dispatchEvent(22, 0, 0, 2, true);
                                        } else {
                                            GameScreen.dispatchEvent(21, 0, 0, 2, true);
                                        }
                                    } else {
                                        GameScreen.dispatchEvent(13, 0, 0, 2, true);
                                    }

                                } else {
                                    switch (GameScreen.processLayerInput(17, 0, 0, 2, true)) {
                                        case 3:
                                            // Confirming message 11311 wipes the slot and reloads
                                            // as a new game through state 5; any other
                                            // confirmation saves.
                                            if (DialogManager.messageId == 11311) {
                                                resetGame();
                                                setState(5, true);

                                            } else {
                                                saveGame();
                                                pendingAction = -1;
                                            }
                                            break;
                                        case 4:
                                            GameScreen.needsRedraw = true;
                                            break;
                                    }
                                }
                                break;
                            case 15:
                                GameScreen.dispatchEvent(14, 0, 0, 2, true);
                                break;
                            case 16:
                                GameScreen.dispatchEvent(15, 0, 0, 2, true);
                                break;
                            case 17:
                                if (GameScreen.dispatchEvent(11, 0, 0, 2, true)) {
                                    // Head of BoardGrid.pendingItems. Items whose field 1 is 4 or
                                    // 5 are not used here; in the city the use happens at once,
                                    // elsewhere it waits for state 18.
                                    int itemIndex = ((Integer) BoardGrid.pendingItems.elementAt(0)).intValue();
                                    if (BoardGrid.items[itemIndex][1] != 5 && BoardGrid.items[itemIndex][1] != 4) {
                                        if (currentLevelId == 10000) {
                                            BoardGrid.useItem(itemIndex);
                                        } else {
                                            pendingItemUse = true;
                                        }
                                    }
                                }
                                break;
                            case 18:
                                if (true == DialogManager.isShowing) {
                                    switch (GameScreen.processLayerInput(17, 0, 0, 2, true)) {
                                        case 3:
                                            // The confirmation removes the selected building only
                                            // while the view is in action state 3.
                                            if (3 == getCurrentView().actionState) {
                                                getCurrentView().removeSelected();
                                            }
                                            break;
                                    }
                                } else {
                                    boolean taken = false;
                                    // Sampled at lift time. When the tap collects a pick-up, it
                                    // is not forwarded to the view.
                                    pickupTapped = SaveManager.collectTapped();
                                    // Without a view press, the lift goes through the layer chain
                                    // with the last argument true. With one, it is sent with
                                    // false, and the view gets onTap only if no layer took it and
                                    // it collected no pick-up.
                                    if (!pendingTap) {
                                        taken = GameScreen.dispatchEvent(2, 0, 0, 2, true);
                                        if (!taken) {
                                            if (demoMode) {
                                                taken = GameScreen.dispatchEvent(3, 0, 0, 2, true);
                                            } else {
                                                taken = GameScreen.dispatchEvent(25, 0, 0, 2, true);
                                            }
                                        }
                                        if (!taken) {
                                            GameFlags.handleInput(0, 0, 2, true);
                                        }
                                    } else {
                                        taken = GameScreen.dispatchEvent(2, 0, 0, 2, false);

                                        if (!taken) {
                                            if (demoMode) {
                                                taken = GameScreen.dispatchEvent(3, 0, 0, 2, false);
                                            } else {
                                                taken = GameScreen.dispatchEvent(25, 0, 0, 2, false);
                                            }
                                        }

                                        if (!taken) {
                                            taken = GameFlags.handleInput(0, 0, 2, true);
                                        }

                                        // No layer took the lift and it collected no pick-up, so
                                        // the lift ends the view's gesture.
                                        if (!pickupTapped && !taken) {
                                            getCurrentView().pointerUp(curCursorX, curCursorY);
                                        }
                                    }
                                }
                                // Cleared after every lift in state 18, including while a dialog
                                // is showing, so a gesture never carries into the next press.
                                pendingTap = false;
                                break;
                            case 19:
                                if (true == DialogManager.isShowing) {
                                    GameScreen.processLayerInput(17, 0, 0, 2, true);
                                } else {
                                    boolean taken = false;
                                    pickupTapped = SaveManager.collectTapped();
                                    if (!pendingTap) {
                                        taken = GameScreen.dispatchEvent(2, 0, 0, 2, true);
                                        if (!taken) {
                                            if (demoMode) {
                                                GameScreen.dispatchEvent(3, 0, 0, 2, true);
                                            } else {
                                                GameScreen.dispatchEvent(25, 0, 0, 2, true);
                                            }
                                        }
                                    } else {

                                        taken = GameScreen.dispatchEvent(2, 0, 0, 2, false);

                                        if (!taken) {
                                            if (demoMode) {
                                                taken = GameScreen.dispatchEvent(3, 0, 0, 2, false);
                                            } else {
                                                taken = GameScreen.dispatchEvent(25, 0, 0, 2, false);
                                            }
                                        }

                                        if (!pickupTapped && !taken) {
                                            getCurrentView().pointerUp(curCursorX, curCursorY);
                                            // A selected item already used, younger than 300 and
                                            // with its reward ready shows dialog 11324 and is
                                            // dropped from the selection.
                                            if (getCurrentView().selected != null && getCurrentView().selected.itemUsed && getCurrentView().selected.age < 300 && getCurrentView().selected.rewardReady) {
                                                DialogManager.show(1, 11324, true, false);
                                                getCurrentView().selected = null;
                                            }

                                            // An unused selected item is applied once and marked,
                                            // so a later tap cannot apply it again.
                                            if (getCurrentView().selected != null && !getCurrentView().selected.itemUsed) {
                                                getCurrentView().selected.applyItem();
                                                getCurrentView().selected.itemUsed = true;
                                                getCurrentView().selected = null;
                                            }
                                        }
                                    }
                                    pendingTap = false;

                                }

                                break;
                            case 20:
                                if (3 != GameScreen.selectedIndex2) {
                                    GameScreen.dispatchEvent(19, 0, 0, 2, true);
                                }
                                break;
                            case 22:

                                if (true == DialogManager.isShowing) {
                                    // Before the dialog result is read, a busy flow (step 5) stays
                                    // busy with its typed code cleared; any other step drops back
                                    // to 1.
                                    if (gameState == 5) {
                                        gameState = 5;
                                        stateCounter = 0;
                                    } else {
                                        gameState = 1;
                                    }

                                    if (DialogManager.dialogType == 1) {
                                        boolean shopMenuFlag = false;
                                        // shopMenuFlag marks the dialogs after which result 2
                                        // retries the purchase: step 8 or one of the service error
                                        // texts.
                                        if (gameState == 8 || DialogManager.messageId == 12295 || DialogManager.messageId == 12398 || DialogManager.messageId == 12399 || DialogManager.messageId == 12401 || DialogManager.messageId == 12400) {
                                            shopMenuFlag = true;
                                        }
                                        if (DialogManager.messageId == 12314) {
                                            gameState = 2;
                                        }

                                        switch (GameScreen.processLayerInput(17, 0, 0, 2, true)) {
                                            case 2:

                                                pendingPurchase = -1;
                                                if (shopMenuFlag) {

                                                    // Service status 8 keeps the flow busy; otherwise
                                                    // the service is reset before the new request.
                                                    if (IapManager.getStatus() == 8) {
                                                        gameState = 5;
                                                    } else {
                                                        IapManager.reset();
                                                    }
                                                    // The offer texts are read again after the retry
                                                    // request, then setupOffers reorders them.
                                                    IapManager.request(getPurchaseCode(0));
                                                    try {
                                                        configEntry1 = GloftLBCE.game.getCashText(1);
                                                    } catch (ArrayIndexOutOfBoundsException e) {
                                                        configEntry1 = null;
                                                    }

                                                    try {
                                                        configEntry2 = GloftLBCE.game.getCashText(2);
                                                    } catch (ArrayIndexOutOfBoundsException e) {
                                                        configEntry2 = null;
                                                    }

                                                    try {
                                                        configEntry3 = GloftLBCE.game.getCashText(3);
                                                    } catch (ArrayIndexOutOfBoundsException e) {
                                                        configEntry3 = null;
                                                    }

                                                    try {
                                                        configEntry4 = GloftLBCE.game.getCashText(4);
                                                    } catch (ArrayIndexOutOfBoundsException e) {
                                                        configEntry4 = null;
                                                    }

                                                    setupOffers();
                                                    busy = false;
                                                }
                                                break;
                                        }
                                    } else if (DialogManager.dialogType == 2) {
                                        int messageId = DialogManager.messageId;
                                        switch (GameScreen.processLayerInput(17, 0, 0, 2, true)) {
                                            case 3:
                                                if (12383 == messageId) {
                                                    saveGame();
                                                    pendingAction = -1;
                                                    break;
                                                }

                                                // Confirming a coin pack (pendingPurchase equal to
                                                // the coin amount baseCosts[1] or baseCosts[3])
                                                // sends a purchase request; the flow is marked busy
                                                // (5) when busy was already set or the service
                                                // status is 2 or 8.
                                                if (pendingPurchase == baseCosts[1]) {
                                                    gameState = 1;
                                                    IapManager.request(getPurchaseCode(0));

                                                    int sendMsg = IapManager.getStatus();

                                                    if (busy || 2 == sendMsg || sendMsg == 8) {
                                                        gameState = 5;
                                                    }

                                                    GameScreen.resetScrollState();
                                                    break;
                                                }
                                                if (pendingPurchase == baseCosts[3]) {
                                                    gameState = 1;
                                                    IapManager.request(getPurchaseCode(0));

                                                    int sendMsg = IapManager.getStatus();

                                                    if (busy || 2 == sendMsg || sendMsg == 8) {
                                                        gameState = 5;
                                                    }

                                                    GameScreen.resetScrollState();
                                                    break;
                                                }

                                                // Other confirmations buy the queued pack, or none
                                                // (-1), and start the 30 s timeout.
                                                if (-1 != queuedAction) {
                                                    selectPack(queuedAction);
                                                    idleTimeout = 30000;
                                                    queuedAction = -1;
                                                } else {
                                                    selectPack(-1);
                                                    idleTimeout = 30000;
                                                }
                                                break;
                                            case 4:
                                                pendingPurchase = -1;

                                                queuedAction = -1;

                                                // Cancelling sets the flow step each message returns
                                                // to.
                                                switch (messageId) {
                                                    case 12388:
                                                        gameState = 2;
                                                        break;
                                                    case 12383:
                                                        gameState = 4;
                                                        break;
                                                    case 12390:
                                                        gameState = 1;
                                                        break;
                                                    case 12382:
                                                        gameState = 5;
                                                        break;
                                                }
                                                break;
                                        }
                                    }
                                } else {
                                    GameScreen.dispatchEvent(18, 0, 0, 2, true);
                                }
                                break;
                            case 26:
                                GameScreen.dispatchEvent(29, 0, 0, 2, true);
                                break;
                            case 27:

                                if (true == DialogManager.isShowing) {

                                    switch (GameScreen.processLayerInput(17, 0, 0, 2, true)) {
                                        case 3:
                                            resetGame();
                                            setState(5, true);
                                        // Result 3 has no break, so after the restart it also asks
                                        // for a redraw.
                                        case 4:
                                            GameScreen.needsRedraw = true;
                                            break;
                                    }
                                } else {
                                    GameScreen.dispatchEvent(20, 0, 0, 2, true);
                                }
                                break;
                            case 29:
                                if (true == DialogManager.isShowing) {
                                    switch (GameScreen.processLayerInput(17, 0, 0, 2, true)) {
                                        case 3:
                                            // Resetting from state 29 turns music, sound and
                                            // vibration back on before reloading as a new game.
                                            resetState();
                                            SoundPlayer.musicOn = true;
                                            SoundPlayer.soundOn = true;
                                            SoundPlayer.vibrationOn = true;
                                            setState(5, true);
                                            resetGame();
                                            break;
                                    }
                                } else {
                                    GameScreen.dispatchEvent(24, 0, 0, 2, true);
                                }
                                break;
                            case 25:
                                GameScreen.dispatchEvent(28, 0, 0, 2, true);
                                break;
                            case 3:
                                GameScreen.dispatchEvent(23, 0, 0, 2, true);
                                break;
                            case 12:
                                GameFlags.handleInput(0, 0, 2, true);
                                break;
                        }

                    } //end lift event

                    if (isTouchDragged(0)) {
                        if (28 == screenState) {
                            // State 28 gets the drag through MenuController.handleRelease, with
                            // the same (y, x) order as the press.
                            MenuController.handleRelease(y, x);
                        }
                        switch (screenState) {

                            case 4:
                                GameScreen.dispatchEvent(1, 0, 0, 3, false);
                                break;
                            // State 8 reacts only to drag.
                            case 8:
                                GameScreen.dispatchEvent(2, 0, 0, 3, false);
                                break;
                            case 9:
                                GameScreen.dispatchEvent(4, 0, 0, 3, false);
                                break;
                            case 11:
                                GameScreen.dispatchEvent(5, 0, 0, 3, false);
                                break;
                            case 13:
                                if (shopPage == 4) {
                                    GameScreen.dispatchEvent(6, 0, 0, 3, false);
                                } else if (shopPage == 5) {
                                    if (true == DialogManager.isShowing) {
                                        GameScreen.processLayerInput(17, 0, 0, 3, false);
                                    } else {
                                        GameScreen.dispatchEvent(7, 0, 0, 3, false);
                                    }
                                } else if (shopPage == 6) {
                                    GameScreen.dispatchEvent(8, 0, 0, 3, false);
                                }
                                break;
                            case 15:
                                GameScreen.dispatchEvent(14, 0, 0, 3, false);
                                break;
                            case 14:
                                if (!DialogManager.isShowing) {
                                    if (primaryPromoAvailable) {
                                        if (secondaryPromoAvailable) {
                                            GameScreen.dispatchEvent(22, 0, 0, 3, false);
                                        } else {
                                            GameScreen.dispatchEvent(21, 0, 0, 3, false);
                                        }
                                    } else {
                                        GameScreen.dispatchEvent(13, 0, 0, 3, false);
                                    }
                                } else {
                                    GameScreen.processLayerInput(17, 0, 0, 3, false);
                                }
                                break;
                            case 16:
                                GameScreen.dispatchEvent(15, 0, 0, 3, false);
                                break;
                            case 17:
                                GameScreen.dispatchEvent(11, 0, 0, 3, false);
                                break;
                            case 18:
                                if (true == DialogManager.isShowing) {
                                    GameScreen.processLayerInput(17, 0, 0, 3, false);
                                } else {
                                    // The drag goes to the layer chain only if the press did
                                    // not reach the view. Otherwise an open GameFlags panel still
                                    // sees the drag before the view gets it.
                                    if (!pendingTap) {
                                        boolean taken = GameScreen.dispatchEvent(2, 0, 0, 3, false);
                                        if (!taken) {
                                            if (demoMode) {
                                                taken = GameScreen.dispatchEvent(3, 0, 0, 3, false);
                                            } else {
                                                taken = GameScreen.dispatchEvent(25, 0, 0, 3, false);
                                            }
                                        }

                                        if (!taken) {
                                            GameFlags.handleInput(0, 0, 3, false);
                                        }
                                    } else {
                                        if (true == GameFlags.isOpen()) {
                                            GameFlags.handleInput(0, 0, 3, false);
                                        }
                                        getCurrentView().pointerDrag(curCursorX, curCursorY);
                                    }
                                }

                                break;
                            case 19:
                                if (true == DialogManager.isShowing) {
                                    GameScreen.processLayerInput(17, 0, 0, 3, false);
                                } else {
                                    if (!pendingTap) {
                                        boolean taken = GameScreen.dispatchEvent(2, 0, 0, 3, false);

                                        if (!taken) {
                                            if (demoMode) {
                                                GameScreen.dispatchEvent(3, 0, 0, 3, false);
                                            } else
                                                GameScreen.dispatchEvent(25, 0, 0, 3, false);
                                        }
                                    } else {

                                        getCurrentView().pointerDrag(curCursorX, curCursorY);

                                    }
                                }
                                break;

                            case 20:
                                if (3 != GameScreen.selectedIndex2) {
                                    GameScreen.dispatchEvent(19, 0, 0, 3, false);
                                }
                                break;
                            case 22:

                                if (true == DialogManager.isShowing) {
                                    GameScreen.processLayerInput(17, 0, 0, 3, false);
                                } else {
                                    GameScreen.dispatchEvent(18, 0, 0, 3, false);
                                }
                                break;
                            case 26:
                                GameScreen.dispatchEvent(29, 0, 0, 3, false);
                                break;
                            case 27:
                                if (true == DialogManager.isShowing) {

                                    switch (GameScreen.processLayerInput(17, 0, 0, 3, false)) {
                                        case 2:
                                        case 3:
                                        case 4:
                                            GameScreen.needsRedraw = true;
                                            break;
                                    }
                                } else {
                                    GameScreen.dispatchEvent(20, 0, 0, 3, false);
                                }
                                break;
                            case 29:
                                if (true == DialogManager.isShowing) {
                                    GameScreen.processLayerInput(17, 0, 0, 3, false);
                                } else {
                                    GameScreen.dispatchEvent(24, 0, 0, 3, false);
                                }
                                break;
                            case 25:
                                GameScreen.dispatchEvent(28, 0, 0, 3, false);
                                break;
                            case 3:
                                GameScreen.dispatchEvent(23, 0, 0, 3, false);
                                break;
                            case 12:
                                GameFlags.handleInput(0, 0, 3, false);
                                break;
                        }
                    } //end drag event

                    // Keys are copied once per frame unless blockInput is counting down.
                    // keysPressed and keysReleased hold what arrived since the last copy; keysHeld
                    // gains the pressed bits and then loses the released ones, so a key pressed
                    // and released between two frames shows in both masks but not in keysHeld.
                    if (blockInput > 0) {
                        --blockInput;
                    } else {
                        keysPressed = keyPressedMask;
                        keysReleased = keyReleasedMask;
                        keyReleasedMask = 0;
                        keyPressedMask = 0;
                        keysHeld |= keysPressed;
                        keysHeld &= ~keysReleased;

                    }

                    try {
                        switch (screenState) {
                            case 2:
                                // State 2 sets the three font palettes each frame and after 40
                                // frames reads the app properties and moves to the title, state 4.
                                BitmapFont.initPalettes(3);
                                for (int index = 0; index < 3; index++) {
                                    BitmapFont.setPalette(index, slotPalettes[index]);
                                }
                                if (frameCount >= 40) {
                                    loadAppProperties();
                                    cleanupState(screenState);
                                    setState(4, true);
                                }
                                break;
                            case 4: {
                                GameScreen.needsRedraw = true;
                                break;
                            }
                            case 5: {
                                collectGarbage();
                                // loadingStep is the loading step, one per frame, capped at 13 so
                                // the last step repeats until the state changes.
                                if (++loadingStep > 13) {
                                    loadingStep = 13;
                                }

                                switch (loadingStep) {
                                    case 2:
                                        // Step 2: app properties, the common pack data, the
                                        // message screen and the promotion flags.
                                        loadAppProperties();
                                        loadCommonResources();
                                        break;
                                    case 3: {
                                        // Step 3 turns on the menu and shop layers, allocates the
                                        // count tables and reads the save.
                                        GameScreen.activate(21, true);
                                        GameScreen.activate(22, true);
                                        GameScreen.activate(20, true);
                                        GameScreen.activate(24, true);
                                        GameScreen.activate(28, true);
                                        GameScreen.activate(29, true);

                                        buyCounts = new int[7][100];
                                        buildingCounts = new int[7][100];
                                        saveLoaded = loadGame();
                                        break;
                                    }
                                    case 4: {
                                        GameScreen.activate(2, true);
                                        GameScreen.activate(demoMode ? 3 : 25, true);
                                        break;
                                    }
                                    case 5: {
                                        SoundPlayer.loadBank(1);
                                        SoundPlayer.prepare();
                                        break;
                                    }
                                    case 6:
                                        loadTitleResources();
                                        break;
                                    case 7: {
                                        // Step 7 loads the pick-ups, and for a saved city resets
                                        // the counters (keeping buildingCounts, since saveLoaded
                                        // is set) and loads the city map.
                                        SaveManager.load();
                                        if (saveLoaded) {
                                            resetCounters();
                                            startLevel(10000, 0);
                                        }
                                        break;
                                    }
                                    case 8: {
                                        if (saveLoaded) {
                                            cityBoard = null;
                                            // Step 8 rebuilds the saved city: a Board for 10000,
                                            // its blocked tiles from the map key data, then its
                                            // buildings.
                                            cityBoard = new Board(10000, false, 0);
                                            cityBoard.markBlockedTiles(mapWidthInfo, keyBytes);
                                            cityBoard.loadBuildings(10000);
                                            saveLoaded = true;
                                            isLoaded = true;
                                            // From here buildingCounts and buyCounts name the same
                                            // array. The separate buildingCounts allocated at step 3 is
                                            // dropped.
                                            buildingCounts = buyCounts;
                                        }
                                        break;
                                    }
                                    case 9: {
                                        if (saveLoaded) {
                                            break;
                                        }
                                        // Step 9, new game only: starting values, with population
                                        // 0 against the first target of 10.
                                        BoardGrid.init();
                                        resetCounters();
                                        coins = 1000;
                                        balance = 10;
                                        goods = 200;
                                        population = 0;
                                        previousState = 1;
                                        residents = 10;
                                        housingRoom = 100;
                                        businessCount = 0;
                                        staff = 0;
                                        bonusRate = 0;
                                        // previousState stands in for the level here, 1-based:
                                        // level 1 reads levelThresholds[0].
                                        levelTarget = levelThresholds[previousState - 1];
                                        startLevel(10000, 0);
                                        break;
                                    }
                                    case 10: {
                                        if (saveLoaded) {
                                            break;
                                        }
                                        // Steps 10 and 11, new game only: a fresh city board, then
                                        // its blocked tiles.
                                        cityBoard = new Board(10000, true, -1);
                                        break;
                                    }
                                    case 11: {
                                        if (saveLoaded) {
                                            break;
                                        }
                                        cityBoard.markBlockedTiles(mapWidthInfo, keyBytes);
                                        break;
                                    }
                                    case 12: {
                                        // Defaults are created only for a new game, while
                                        // ResourceLoader.resetAll runs on both paths.
                                        if (!saveLoaded) {
                                            GameFlags.reset();
                                            GameConstants.init();
                                            SaveManager.createDefaults();
                                        }
                                        // Runs for both saved and new games.
                                        ResourceLoader.resetAll();
                                        break;
                                    }
                                    case 13: {
                                        cleanupState(screenState);
                                        // Step 13 chooses where loading ends. A start from the
                                        // menu goes to state 14, itemUseMode goes to 19, and
                                        // otherwise play resumes in 18 with music.
                                        if (levelStartPending) {
                                            setState(14, true);
                                            levelStartPending = false;
                                        } else if (itemUseMode) {
                                            setState(19, true);
                                        } else {
                                            setState(18, true);
                                            SoundPlayer.play(cityTrack, 1, false);
                                        }
                                        break;
                                    }
                                }
                                break;
                            }
                            case 9: {
                                GameFlags.updateLogic();
                                GameScreen.processEvents(4);
                                break;
                            }
                            case 11: {
                                GameScreen.processEvents(5);
                                GameConstants.update();
                                break;
                            }
                            case 12: {
                                GameFlags.updateLogic();
                                GameFlags.updateEffects();
                                break;
                            }
                            case 18: {
                                // Applies an item use deferred from a lift in state 17. It reads
                                // the head of pendingItems again, so that entry must still be
                                // there.
                                if (pendingItemUse) {
                                    int itemIndex = ((Integer) BoardGrid.pendingItems.elementAt(0)).intValue();
                                    BoardGrid.useItem(itemIndex);
                                    pendingItemUse = false;
                                }
                                if (!DialogManager.isShowing) {
                                    // The city update pauses while a dialog is showing.
                                    updateGame();
                                    if (true == GameFlags.isOpen()) {
                                        GameFlags.updateEffects();
                                    }
                                }
                                break;
                            }
                            case 19: {
                                if (!DialogManager.isShowing) {
                                    // Item-use mode updates only the view, pick-ups and renderer
                                    // (refreshViews).
                                    refreshViews();
                                }
                                break;
                            }
                            case 22: {
                                if (true != DialogManager.isShowing) {
                                    switch (gameState) {
                                        // Purchase flow: -1 starts at 1; step 1 with no offers
                                        // (payment mode 0) goes to 8; step 3 polls the service
                                        // until updateMenu reports done, then moves to 4.
                                        case -1:
                                            gameState = 1;
                                            break;
                                        case 1:

                                            if (getPaymentMode() == 0) {
                                                gameState = 8;
                                                nextState = 8;
                                                menuIndex1 = -1;
                                                menuIndex2 = -1;
                                            }
                                            break;
                                        case 3:
                                            if (updateMenu()) {
                                                gameState = 4;
                                            }
                                            break;
                                    }
                                }
                                break;
                            }
                            case 28: {
                                boolean menuReady = MenuController.update(0);
                                // Set each frame so the load that follows the menu ends in state
                                // 14.
                                levelStartPending = true;
                                if (menuReady) {
                                    setState(5, true);
                                }
                                break;
                            }
                            default:
                                break;
                        } //end switch

                        // Counts after the state's update, so state 2's check of 40 sees the count
                        // before this frame.
                        frameCount++;
                        SoundPlayer.update();
                        // Sum of all frame times.
                        totalDelta += frameDelta;
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    } // end catch

                    //  draw to canvas
                    if (newCameraX != -1 || newCameraY != -1 || fullRedraw) {
                        // A pending scroll moves layer 0 to the new camera, or to cameraX and
                        // cameraY when fullRedraw is set. With 50 or more queued draws, or on a
                        // full redraw, the layer is reset first; then it is applied.
                        if (fullRedraw) {
                            Position.set(0, cameraX, cameraY);
                        } else {
                            Position.set(0, newCameraX, newCameraY);
                        }

                        if (drawCount >= 50 || fullRedraw) {
                            Position.reset(0);
                            drawCount = 0;
                        }

                        Position.apply(null, 0, 0, 0);
                    }
                    // The scroll target is used only once.
                    fullRedraw = false;
                    newCameraX = -1;
                    newCameraY = -1;

                    GameScreen.scale = 1;
                    if (!layerLoading) {

                        try {
                            switch (screenState) {
                                case 0:
                                    if (startupPicture != null) {
                                        // State 0 fills the screen and centres the startup picture
                                        // when it is loaded; otherwise the screen is black.
                                        screenGraphics.setColor(-16471558);
                                        fillRectMirrored(screenGraphics, 0, 0, screenWidth, screenHeight, true);
                                        startupPicture.paint(screenGraphics, 0, screenWidth / 2, screenHeight / 2, 0, 0, 0);
                                    } else {
                                        screenGraphics.setColor(0x0);
                                        fillRectMirrored(screenGraphics, 0, 0, screenWidth, screenHeight, true);
                                    }
                                    break;
                                case 2:
                                    GameScreen.drawLayer(screenGraphics, 0, 0, 0);
                                    break;
                                case 18:

                                    if (!DialogManager.isShowing) {
                                        renderFrame();
                                        if (true == GameFlags.isOpen()) {
                                            GameFlags.paint(screenGraphics);
                                        }
                                    } else {
                                        // With a dialog up, the world and the dialog layer are
                                        // drawn only when a redraw is asked for.
                                        if (true == GameScreen.needsRedraw) {
                                            renderFrame();
                                            GameScreen.needsRedraw = true;
                                            GameScreen.drawLayer(screenGraphics, 17, 0, 0);

                                        }

                                    }

                                    break;
                                case 19: {
                                    // Item use shows the dialog alone, or the dimmed world
                                    // (renderPausedFrame) when no dialog is up or once after a
                                    // resume.
                                    if (DialogManager.isShowing && !resumePending) {
                                        GameScreen.drawLayer(screenGraphics, 17, 0, 0);

                                    } else {
                                        renderPausedFrame();
                                        if (resumePending) {
                                            resumePending = false;
                                            GameScreen.needsRedraw = true;
                                        }
                                    }

                                    if (!DialogManager.isShowing) {
                                        // Top-left badge: two yellow triangles and the value of
                                        // the selected item from GameConstants.
                                        setClipMirrored(screenGraphics, 0, 44, 17, 28, true);
                                        screenGraphics.setColor(0xFFFF55);
                                        fillTriangleMirrored(screenGraphics, 0, 60, 8, 60, 12, 44, true);
                                        fillTriangleMirrored(screenGraphics, 5, 57, 15, 57, 2, 70, true);
                                        fonts[0].drawString(screenGraphics, String.valueOf(GameConstants.getValue(GameScreen.selectedIndex)), 7, 58, 3);
                                    }
                                    break;
                                }
                                case 17:
                                    GameScreen.drawLayer(screenGraphics, 11, 0, 0);
                                    break;
                                case 12: {
                                    renderFrame();
                                    GameScreen.needsRedraw = true;
                                    GameFlags.paint(screenGraphics);
                                    break;
                                }
                                case 5:
                                    GameScreen.drawLayer(screenGraphics, 12, 0, 0);
                                    break;
                                case 11:
                                    GameScreen.drawLayer(screenGraphics, 5, 0, 0);
                                    break;
                                case 22: {
                                    if (true == DialogManager.isShowing && !resumePending) {
                                        screenGraphics.setColor(0x489C30);

                                        GameScreen.drawLayer(screenGraphics, 17, 0, 0);
                                    } else {
                                        GameScreen.drawLayer(screenGraphics, 18, 0, 0);
                                        if (resumePending) {
                                            resumePending = false;
                                            GameScreen.needsRedraw = true;
                                        }
                                    }

                                    break;
                                }
                                case 9: {
                                    if (DialogManager.isShowing && !resumePending) {
                                        GameScreen.drawLayer(screenGraphics, 17, 0, 0);
                                    } else {
                                        GameScreen.drawLayer(screenGraphics, 4, 0, 0);
                                        if (resumePending) {
                                            resumePending = false;
                                            GameScreen.needsRedraw = true;
                                        }
                                    }

                                    break;
                                }
                                case 28: {
                                    MenuController.paint(screenGraphics);
                                    break;
                                }
                                case 13: {
                                    if (DialogManager.isShowing && !resumePending) {
                                        GameScreen.drawLayer(screenGraphics, 17, 0, 0);
                                    } else {
                                        // Shop page 5 draws only its own layer; pages 4 and 6 draw
                                        // over the world.
                                        if (5 != shopPage) {
                                            renderFrame();
                                        }
                                        switch (shopPage) {
                                            case 5: {
                                                GameScreen.drawLayer(screenGraphics, 7, 0, 0);
                                                break;
                                            }
                                            case 4: {
                                                GameScreen.drawLayer(screenGraphics, 6, 0, 0);
                                                break;
                                            }
                                            case 6: {
                                                GameScreen.drawLayer(screenGraphics, 8, 0, 0);
                                                break;
                                            }
                                        }

                                        if (resumePending) {
                                            resumePending = false;
                                            GameScreen.needsRedraw = true;
                                        }
                                    }
                                    break;
                                }
                                case 27: {
                                    if (DialogManager.isShowing && !resumePending) {
                                        GameScreen.drawLayer(screenGraphics, 17, 0, 0);
                                    } else {
                                        GameScreen.drawLayer(screenGraphics, 20, 0, 0);
                                        if (resumePending) {
                                            resumePending = false;
                                            GameScreen.needsRedraw = true;
                                        }
                                    }
                                    break;
                                }
                                case 29: {
                                    if (DialogManager.isShowing && !resumePending) {
                                        GameScreen.drawLayer(screenGraphics, 17, 0, 0);
                                    } else {
                                        GameScreen.drawLayer(screenGraphics, 24, 0, 0);
                                        if (resumePending) {
                                            resumePending = false;
                                            GameScreen.needsRedraw = true;
                                        }
                                    }
                                    break;
                                }
                                case 15: {
                                    if (DialogManager.isShowing && !resumePending) {
                                        GameScreen.drawLayer(screenGraphics, 17, 0, 0);
                                    } else {
                                        GameScreen.drawLayer(screenGraphics, 14, 0, 0);
                                        if (resumePending) {
                                            resumePending = false;
                                            GameScreen.needsRedraw = true;
                                        }
                                    }

                                    break;
                                }
                                case 4:
                                    GameScreen.drawLayer(screenGraphics, 1, 0, 0);
                                    fonts[0].selectPalette(1);
                                    fonts[0].drawString(screenGraphics, "\u00a9 2013 BRIGHTLEAF", 200, 230, 3);
                                    break;
                                case 25:
                                    GameScreen.drawLayer(screenGraphics, 28, 0, 0);
                                    break;
                                case 26:
                                    SoundPlayer.loadBank(0);
                                    SoundPlayer.prepare();
                                    SoundPlayer.play(0, 1);
                                    GameScreen.drawLayer(screenGraphics, 29, 0, 0);
                                    break;
                                case 14:
                                    if (DialogManager.isShowing && !resumePending) {
                                        GameScreen.drawLayer(screenGraphics, 17, 0, 0);
                                    } else {
                                        if (primaryPromoAvailable) {
                                            if (secondaryPromoAvailable) {
                                                GameScreen.drawLayer(screenGraphics, 22, 0, 0);
                                            } else {
                                                GameScreen.drawLayer(screenGraphics, 21, 0, 0);
                                            }
                                        } else {
                                            GameScreen.drawLayer(screenGraphics, 13, 0, 0);
                                        }

                                        // The promotion overlay draws over state 14 until
                                        // promoShown becomes 1, and needsRedraw keeps it on
                                        // screen.
                                        if (0 == promoShown && primaryPromoAvailable) {
                                            if (secondaryPromoAvailable) {
                                                MenuController.drawOverlay(screenGraphics, GameScreen.overlayImage);
                                            } else {
                                                MenuController.drawOverlay(screenGraphics, GameScreen.overlayImage);
                                            }
                                            GameScreen.needsRedraw = true;
                                        }

                                        if (resumePending) {
                                            resumePending = false;
                                            GameScreen.needsRedraw = true;
                                        }
                                    }

                                    GameScreen.needsRedraw = true;

                                    break;
                                case 20:
                                    if (3 != GameScreen.selectedIndex2) {
                                        GameScreen.drawLayer(screenGraphics, 19, 0, 0);
                                    }
                                    break;
                                case 16: {
                                    if (DialogManager.isShowing && !resumePending) {
                                        GameScreen.drawLayer(screenGraphics, 17, 0, 0);
                                    } else {
                                        GameScreen.drawLayer(screenGraphics, 15, 0, 0);
                                        if (resumePending) {
                                            resumePending = false;
                                            GameScreen.needsRedraw = true;
                                        }
                                    }
                                    break;
                                }
                            }

                            // Volume bar at the left edge, drawn while barTimer is 0 or more and
                            // the bar is visible.
                            if (barTimer >= 0) {
                                if (barVisible) {
                                    GameScreen.needsRedraw = true;

                                    screenGraphics.setColor(0xffffff);// white outline
                                    screenGraphics.drawRoundRect(2, Drawable.BAR_TOP, 5, Drawable.BAR_HEIGHT, 2, 3);

                                    screenGraphics.setColor(0xA89FA8);

                                    // Fill height scales volume (0 to 100) to BAR_HEIGHT minus
                                    // one pixel. For example, BAR_HEIGHT 60 and volume 50 give
                                    // 29 pixels, starting at y 30 + 60 - 29 = 61. At volume 0
                                    // the height is -1, and fillRect draws nothing.
                                    int barHeight = Drawable.BAR_HEIGHT * volume / 100 - 1;

                                    screenGraphics.fillRect(3, (Drawable.BAR_HEIGHT >> 1) + Drawable.BAR_HEIGHT - barHeight, 4, barHeight);

                                    if (barTimer-- < 0) {
                                        barVisible = false;
                                    }
                                }
                            }

                        } catch (Exception exc) {
                            exc.printStackTrace();
                        }

                    } //end layerLoading

                    // Only these gameplay states advance the playFrames counter used for elapsedMs.
                    if (screenState == 8 || screenState == 9 || screenState == 10 || screenState == 11 || screenState == 12 || screenState == 13 || screenState == 17 || screenState == 18 || screenState == 19 || screenState == 20 || screenState == 22 || screenState == 23 || screenState == 24) {
                        playFrames++;
                    }
                    return;
                }

                // loading screens are built step by step, one step per frame
                collectGarbage();
                // Loading branch: one GameScreen.loadLayer step per frame for the state's layer.
                // When it reports done, the state's entry work runs and layerLoading is cleared,
                // so the next frame is a normal one.
                switch (screenState) {
                    case 9:
                        if (GameScreen.loadLayer(4, true, animFrame)) {
                            // storeLayerFlags records the finished page in layerStates.
                            if (true == GameScreen.storeLayerFlags) {
                                GameScreen.layerStates[4][GameScreen.currentPage][11] = 1;
                            }
                            layerLoading = false;
                        }
                        break;
                    case 11:
                        if (GameScreen.loadLayer(5, true, animFrame)) {
                            // State 11's layer gets an entry press as soon as it is built.
                            GameScreen.dispatchEvent(5, 0, 0, 1, false);
                            layerLoading = false;
                            GameScreen.needsRedraw = true;
                        }
                        break;
                    case 14:
                        // Same three-way choice as state 14's input and draw code.
                        if (primaryPromoAvailable) {
                            if (secondaryPromoAvailable) {
                                if (GameScreen.loadLayer(22, true, animFrame)) {
                                    // Layers 20 and 24 are turned off before the entry event, on
                                    // all three cross-promotion and normal paths.
                                    GameScreen.activate(20, false);
                                    GameScreen.activate(24, false);
                                    GameScreen.dispatchEvent(22, 0, 0, 1, false);
                                    layerLoading = false;
                                }
                                break;
                            }
                            if (GameScreen.loadLayer(21, true, animFrame)) {
                                GameScreen.activate(20, false);
                                GameScreen.activate(24, false);
                                GameScreen.dispatchEvent(21, 0, 0, 1, false);
                                layerLoading = false;
                            }
                            break;
                        }
                        if (GameScreen.loadLayer(13, true, animFrame)) {
                            GameScreen.activate(20, false);
                            GameScreen.activate(24, false);
                            GameScreen.dispatchEvent(13, 0, 0, 1, false);
                            layerLoading = false;
                        }
                        break;
                    case 22:
                        if (GameScreen.loadLayer(18, true, animFrame)) {
                            layerLoading = false;
                        }
                        break;
                    default:
                        break;
                }
                // the progress box is redrawn only on every other step
                if (animFrame % 2 != 0) {
                    return;
                }
                // Step 0 draws nothing.
                if (animFrame == 0) {
                    return;
                }
                if (loadingMode == 5) {
                    return;
                }
                // Progress box: the world, then a 70 by 50 panel at (165, 95) with a 40-pixel bar
                // and text 11307.
                renderFrame();
                setClipMirrored(screenGraphics, 165, 95, 70, 50, true);
                screenGraphics.setColor(-14600934);
                fillRectMirrored(screenGraphics, 165, 95, 70, 50, true);
                screenGraphics.setColor(0xff000000 | 69 << 16 | 186 << 8 | 8);
                drawRectMirrored(screenGraphics, 180, 107, 40, 6, true);
                screenGraphics.setColor(11206400);
                // The bar grows with the step: animFrame 4 of transitionMax 9 gives 5 * 40 / 10 =
                // 20 of 40 pixels.
                int progressWidth = (animFrame + 1) * 40 / (transitionMax + 1);
                fillRectMirrored(screenGraphics, 181, 108, progressWidth, 5, true);
                fonts[0].selectPalette(1);
                fonts[0].drawString(screenGraphics, getText(11307), 200, 125, 3);

            } catch(Exception e){
                e.printStackTrace();
            }

    }
   public static int viewMode;
   static int frameTick;
   private static boolean running;
   static int loopCount;
   private static int savedReserve;
   static int[][] col1D;
   /**
    * Board of a level other than the city, built by startLevel and dropped by releaseMap.
    */
   private static Board levelBoard;
   /**
    * Value before the last change of each currency, set by its add method.
    */
   public static int previousCoins;
   public static int previousBalance;
   public static int previousGoods;
   private static int[] pendingRewards;
   /**
    * int table from item 0 of pack "/2".
    */
   private static int[] loadedLevel;
   /**
    * Set by seekToPosition for the item just reached: true when its flag byte marks it compressed.
    */
   private static boolean compressedFlag;
   private static int[] sectionIndex;
   private static byte[][] sectionBytes;
   private static int[] sectionSizes;
   private static int[][] sectionData;

   // Maps a key code to its bit in the key masks.
   private static int getKeyMask(int keyCode) {
      // Negative key codes other than -11 and -8 are folded to positive before matching. Unknown
      // codes give 0, so they leave the masks unchanged.
      if(keyCode < 0 && keyCode != -11 && keyCode != -8) {
         keyCode = -keyCode;
      }
      // Digit keys 48 to 57 (Canvas KEY_NUM0 to KEY_NUM9) take bits 0 to 9, so KEY_NUM5 (53) gives
      // 32. A code of -6 folds to 6 and gives 2048.
      switch(keyCode) {
      case -11:
         return 4194304;
      case -8:
         return 8388608;
      case 1:
         return 1024;
      case 2:
         return 4096;
      case 5:
         return 8192;
      case 6:
         return 2048;
      case 10:
         return 1048576;
      case 11:
         return 2097152;
      case 20:
         return 16384;
      case 21:
         return 32768;
      case 22:
         return 65536;
      case 35:
         return 524288;
      case 42:
         return 262144;
      case 48:
         return 1;
      case 49:
         return 2;
      case 50:
         return 4;
      case 51:
         return 8;
      case 52:
         return 16;
      case 53:
         return 32;
      case 54:
         return 64;
      case 55:
         return 128;
      case 56:
         return 256;
      case 57:
         return 512;
      case 255:
         return 131072;
      default:
         return 0;
      }
   }

   /**
    * The volume key is handled even while input is blocked; other keys add their bit to
    * keyPressedMask for the next copy.
    */
   protected final void keyPressed(int keyCode) {
      handleBarKey(keyCode);
      if(blockInput <= 0) {
         keyPressedMask |= getKeyMask(keyCode);
      }

   }

   /**
    * Needs cityBoard: the city's buildings are stored first, then the slot is marked used and the
    * record written.
    */
   public static void saveGame() {
      cityBoard.saveBuildings();
      saveExists = true;
      // Only the low 8 bits of playerLevel fit in the header byte.
      savedLevel = (byte)playerLevel;
      writeSaveData();
   }

   /**
    * Reads the game record: a 24-byte header (loadSlot), nine ints for the currencies and level,
    * then the GameFlags, GameConstants, BoardGrid and SaveManager sections, each taking the offset
    * and returning the next. The order must match writeSaveData. A missing record, locked flags, a
    * failing section or any exception gives false, and loading then builds a new city.
    */
   private static boolean loadGame() {
      byte[] data = loadRecord("LittleCityGameData");
      try {
         int offset = loadSlot(0, data);
         if(offset == -1) {
            return false;
         }

         if(data == null) {
            offset = -1;
         } else {
            // The body starts at 24: coins at 24, savedReserve 28, balance 32, goods 36,
            // population 40, playerLevel 44, then businessCount, staff and bonusRate at 48, 52 and
            // 56; GameFlags starts at 60.
            coins = readInt(data, offset);
            offset += 4;
            savedReserve = readInt(data, offset);
            offset += 4;
            balance = readInt(data, offset);
            offset += 4;
            goods = readInt(data, offset);
            offset += 4;
            population = readInt(data, offset);
            offset += 4;
            playerLevel = readInt(data, offset);
            offset += 4;
            // playerLevel indexes levelThresholds below, so it is kept at 0 or more. It is the
            // level's index (a new city has 0), so a saved 0 stays the first level.
            if(playerLevel < 0) {
               playerLevel = 0;
            }

            // residents and housingRoom are not saved; every load resets them to these defaults.
            residents = 10;
            housingRoom = 100;
            businessCount = readInt(data, offset);
            offset += 4;
            staff = readInt(data, offset);
            offset += 4;
            bonusRate = readInt(data, offset);
            offset += 4;
            // When playerLevel equals levelThresholds.length, the last entry is used so the lookup stays
            // in bounds.
            if(playerLevel != levelThresholds.length) {
               levelTarget = levelThresholds[playerLevel];
            } else {
               levelTarget = levelThresholds[playerLevel - 1];
            }
         }

         if(offset == -1) {
            return false;
         }

         // GameFlags.locked after reading its section also fails the load.
         offset = GameFlags.load(offset, data);
         if(GameFlags.locked) {
            return false;
         }

         offset = GameConstants.load(offset, data);
         if(offset == -1) {
            return false;
         }

         offset = BoardGrid.load(offset, data);
         // BoardGrid.load's result is passed on unchecked; only SaveManager's -1 fails the load
         // here.
         return SaveManager.load(offset, data) != -1;
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }
   }

   /**
    * Writes the whole save in the layout loadGame reads. The buffer size adds a fixed part, a part
    * that grows with field 5 of the current BoardGrid row, and 24 bytes per SaveManager item; each
    * section writer returns the next offset.
    */
   private static void writeSaveData() {
      byte[] data = new byte[473 + (1 + 4 * (34 + 10 * BoardGrid.rows[BoardGrid.currentRow][5] + 1) + 240 + 4 + 24 * SaveManager.items.size())];
      // Slot header: 24 bytes, read back by loadSlot.
      int offset = writeByte(data, 0, (byte)(true == saveExists?1:0));
      offset = writeByte(data, offset, savedLevel);
      offset = writeByte(data, offset, itemUseMode?(byte)1:(byte)0);
      // Bytes 3 to 22: level id, saved screen state, goals done and the 8-byte playFrames, all
      // little-endian.
      offset = writeInt(data, offset, currentLevelId);
      offset = writeInt(data, offset, GameScreen.savedState);
      offset = writeInt(data, offset, BoardGrid.goalsDone);
      offset = writeLong(data, offset, playFrames);
      offset = writeByte(data, offset, promoShown);
      offset = writeInt(data, offset, coins);
      offset = writeInt(data, offset, savedReserve);
      offset = writeInt(data, offset, balance);
      offset = writeInt(data, offset, goods);
      offset = writeInt(data, offset, population);
      offset = writeInt(data, offset, playerLevel);
      offset = writeInt(data, offset, businessCount);
      offset = writeInt(data, offset, staff);
      offset = writeInt(data, offset, bonusRate);
      // Section order matches loadGame.
      offset = GameFlags.save(offset, data);
      offset = GameConstants.save(offset, data);
      offset = BoardGrid.save(offset, data);
      SaveManager.save(offset, data);
      saveRecord("LittleCityGameData", data);
   }

   /**
    * Reads the 24-byte header into the fields and returns 24, the offset of the body; -1 when
    * there is no record, byte 0 is not 1, or the read fails.
    */
   private static int loadSlot(int start, byte[] data) {
      if(data == null) {
         return -1;
      }

      try {
         saveExists = 1 == data[0];
         if(!saveExists) {
            return -1;
         }

         savedLevel = data[1];
         itemUseMode = false;
         // Byte 2 holds itemUseMode on disk but is skipped here. itemUseMode always comes back
         // false after a load.
         currentLevelId = readInt(data, 3);
         GameScreen.savedState = readInt(data, 7);
         BoardGrid.goalsDone = readInt(data, 11);
         // Restores the play time, so elapsedMs goes on from the saved value.
         playFrames = readLong(data, 15);
         promoShown = data[23];
         if(saveExists) {
            return 24;
         }
      } catch (Exception e) {
         return -1;
      }

      return 24;
   }

   protected final void keyRepeated(int keyCode) {
      handleBarKey(keyCode);
   }

   /**
    * Key 255 is the volume key: it steps volume up by one while below 100, shows the bar for
    * barTimer frames and passes the volume to SoundPlayer; player errors are ignored.
    */
   private static void handleBarKey(int keyCode) {
      if(keyCode == 255 && volume < 100) {
         ++volume;
      } else if(keyCode == 255 && volume > 0) {
         --volume;
      }

      if(keyCode == 255) {
         barVisible = true;
         barTimer = 5;

         try {
            SoundPlayer.setVolume(volume);
         } catch (Exception e) {
            ;
         }
      }

   }

   /**
    * Releases are recorded the same way as presses, into keyReleasedMask.
    */
   protected final void keyReleased(int keyCode) {
      handleBarKey(keyCode);
      if(blockInput <= 0) {
         keyReleasedMask |= getKeyMask(keyCode);
      }

   }

   /**
    * City update for state 18, in order: view, pick-ups, BoardGrid (not on the level-up screen),
    * flags, constants, loaders unless flags are locked, renderer, then the city layer. On the
    * first call only, a purchase session may open with step 5 and state 18 to return to.
    */
   private static void updateGame() {
      try {
         if(pendingReset && IapManager.isAvailable() && demoMode) {
            initSession(false, -1);
            gameState = 5;
            startState = 18;
         }

         pendingReset = false;
         getCurrentView().tick();
         SaveManager.update();
         if(screenState != 17) {
            BoardGrid.update();
         }

         GameFlags.update();
         GameConstants.update();
         if(!GameFlags.locked) {
            ResourceLoader.updateAll();
         }

         Renderer.update();
         GameScreen.update(demoMode?3:25);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Runs only the view, pick-ups and renderer, so the rest of the city waits while an item is
    * used.
    */
   private static void refreshViews() {
      try {
         getCurrentView().tick();
         SaveManager.update();
         Renderer.update();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Text lookup by id: the id's upper bits name a section and its low 10 bits the entry, so 11307
    * is section 11, entry 43. On a miss the section's old pack is dropped, item section of "/EN"
    * is read as a pack, the pack is closed and the lookup runs once more; if it still fails the
    * result is null.
    */
   public static String getText(int textId) {
      String text = findText(textId);
      if(text == null) {
         int section = textId >> 10;
         unloadTextPack(section);
         loadResource("/EN");
         seekToPosition(section);
         // The first miss allocates 32 section slots, all empty.
         if(packSlots == null) {
            packSlots = new int[32];

            for(int index = 0; index < 32; ++index) {
               packSlots[index] = -1;
            }

            textData = new byte[32][];
            textOffsets = new int[32][];
            textCounts = new int[32];
         }

         // A compressed item is unpacked into memory before parsing.
         if(compressedFlag) {
            ByteArrayInputStream stream = new ByteArrayInputStream(loadResource(section));
            packSlots[section] = loadTextPack(stream);
         } else {
            packSlots[section] = loadTextPack(resourceStream);
         }

         // findText indexes by id >> 10, so the pack stored at item section must carry that same
         // id to be found.
         releaseResources();
         text = findText(textId);
      }

      return text;
   }

   /**
    * Reads a map from pack "/6" into Position layer 0 with a 400 by 240 viewport and 48 by 24
    * tiles. The city uses items 0 (key data) and 1 (map data); level n uses items 2 + 2n and 3 +
    * 2n, so level 3 reads items 8 and 9. The map size then comes from layer 0, and the pack is
    * closed.
    */
   private static void loadMap(int mapId) {
      BitmapFont font = FontLoader.get(0);
      loadResource("/6");
      Position.setViewport(screenWidth, screenHeight, 48, 24);
      if(mapId == 10000) {
         dataBuffer = loadResource(1);
         keyBytes = loadResource(0);
         mapWidthInfo = dataBuffer[0] | dataBuffer[1] << 16;
         mapHeightInfo = dataBuffer[2] | dataBuffer[3] << 16;
         Position.loadTiles(0, dataBuffer, keyBytes, null, font, 0, 16, 0, 0, true);
         Board.computeTileCoords(tileCoordsX, tileCoordsY, mapWidthInfo, keyBytes);
      } else {
         int keyIndex = 2 + (mapId << 1);
         int dataIndex = keyIndex + 1;
         dataBuffer = loadResource(dataIndex);
         keyBytes = loadResource(keyIndex);
         mapWidthInfo = dataBuffer[0] | dataBuffer[1] << 16;
         mapHeightInfo = dataBuffer[2] | dataBuffer[3] << 16;
         // The data item is read a second time for the tile load.
         byte[] tiles = loadResource(dataIndex);
         Position.loadTiles(0, tiles, loadResource(keyIndex), null, font, 0, 16, 0, 0, true);
         Board.computeTileCoords(tileCoordsX, tileCoordsY, mapWidthInfo, keyBytes);
      }

      mapWidth = Position.tileData[0][5];
      mapHeight = Position.tileData[0][6];
      releaseResources();
   }

   // Part of the teardown (state 28): lets go of the map that loadMap read and of a level's own
   // board. The load that follows (state 5) reads the map again through startLevel.
   private static void releaseMap() {
      keyBytes = null;
      dataBuffer = null;
      levelBoard = null;
   }

   /**
    * Startup: writes the "RMSHeader" record (a 0 byte and three version digits), loads fonts,
    * SoundPlayer.load(17), building types and the layers from "/8", then enters state 2 whatever
    * happened.
    */
   static void initialize() {
      try {
         try {
            byte[] header = loadRecord("RMSHeader");
            if(header == null) {
               header = new byte[4];
            } else if(header.length < 4) {
               header = new byte[4];
            }

            header[0] = 0;
            String version = midlet.getAppProperty("MIDlet-Version");
            if(version == null) {
               version = "0.0.0";
            }

            // Expects MIDlet-Version with single digits at positions 0, 2 and 4, so "1.2.3" stores
            // 1, 2 and 3; other forms throw, and the catch leaves the header unsaved.
            header[1] = (byte)Integer.parseInt(version.substring(0, 1));
            header[2] = (byte)Integer.parseInt(version.substring(2, 3));
            header[3] = (byte)Integer.parseInt(version.substring(4, 5));
            saveRecord("RMSHeader", header);
         } catch (Exception e) {
            e.printStackTrace();
         }

         FontLoader.init();
         SoundPlayer.load(17);
         Board.loadTypeData();
         GameScreen.loadLayers("/8", 30, 17, true);
      } catch (Exception e) {
         e.printStackTrace();
      }

      setState(2, true);
   }

   /**
    * Loading step 2: reads pack "/2", seeds the generator, starts flags and constants, shows
    * layers 15 to 17, starts MenuController and reads its promotion flags.
    */
   private static void loadCommonResources() {
      try {
         startupPicture = null;
         loadResource("/2");
         loadedLevel = (int[])readObject(0);
         readObject(1);
         releaseResources();
         long now = System.currentTimeMillis();
         if(random == null) {
            random = new Random(now);
         } else {
            random.setSeed(now);
         }

         GameFlags.init();
         GameConstants.init();
      } catch (Exception e) {
         e.printStackTrace();
      }

      GameScreen.setVisible(16, true);
      GameScreen.setVisible(17, true);
      GameScreen.setVisible(15, true);
      MenuController.init(GloftLBCE.instance, GloftLBCE.screenDisplay, screenWidth, screenHeight);
      primaryPromoAvailable = MenuController.isPrimaryAvailable();
      secondaryPromoAvailable = MenuController.isSecondaryAvailable();
   }

   /**
    * Loading step 6: shows layers 13 and 14 and, while no promotion has been shown, loads the
    * splash picture from "/4" once; a picture that fails to decode stays null.
    */
   private static void loadTitleResources() {
      GameScreen.setVisible(13, true);
      GameScreen.setVisible(14, true);
      if(promoShown == 0) {
         if(GameScreen.splashImage == null) {
            loadResource("/4");
            byte[] imageData = loadResource(0);

            try {
               GameScreen.splashImage = Image.createImage(new ByteArrayInputStream(imageData));
            } catch (Exception e) {
               ;
            }

            releaseResources();
         }

      }
   }

   /**
    * Clears the change stamps, starts new row counts and clears isLoaded. buildingCounts is kept
    * when saveLoaded is set, since step 8 then replaces it with the saved buyCounts.
    */
   private static void resetCounters() {
      previousCoins = 0;
      coinsChangedAt = 0L;
      previousBalance = 0;
      cashChangedAt = 0L;
      previousGoods = 0;
      goodsChangedAt = 0L;
      if(!saveLoaded) {
         buildingCounts = new int[7][100];
      }

      categoryCounts = new int[7];
      isLoaded = false;
   }

   // Runs before every step of a step-wise load (state 5, and the screens built one step a frame):
   // the data the last step let go is collected before the next step loads more, so the steps do
   // not pile up on a small heap. It keeps what the steps built, so it is safe on every frame.
   private static void collectGarbage() {
      System.gc();
   }

   /**
    * Writes a full save with the used flag off, so the next loadSlot returns -1 and loading builds
    * a new city.
    */
   public static void clearSlot() {
      saveExists = false;
      savedLevel = 0;
      itemUseMode = false;
      writeSaveData();
   }

   // Starts the game over: with the slot cleared, the loading that follows (state 5) finds no
   // saved city and builds a new one with the start values. The level is the one start value that
   // this new-city path does not set, so it goes back to the first level here, and the stored
   // buildings of the old city go with it (a zero flag byte is an empty store).
   static void resetGame() {
      clearSlot();
      playerLevel = 0;
      saveRecord("buildingStoreSave", new byte[3]);
   }

   /**
    * Moves the camera to (x, y) through scrollBy, so the target is kept inside the map.
    */
   public static void scrollTo(int x, int y) {
      if(cameraX != x || cameraY != y) {
         scrollBy(x - cameraX, y - cameraY);
      }

   }

   /**
    * Switches to map levelId: resets the renderer, stops the loaders, loads the map (and for a
    * level a Board loaded up to entryPoint), then centres the camera and refreshes layer 0. A 960
    * by 480 map starts at (280, 120). The centre is not clamped here.
    */
   public static void startLevel(int levelId, int entryPoint) {
      // needsReload is cleared only when the level changes.
      if(currentLevelId != levelId) {
         needsReload = false;
      }

      currentLevelId = levelId;
      Renderer.reset();
      ResourceLoader.stopAll();
      // Level 10000 uses the shared cityBoard; any other id builds a fresh Board, as
      // getCurrentView expects.
      if(levelId == 10000) {
         loadMap(10000);
      } else {
         loadMap(levelId);
         levelBoard = new Board(currentLevelId, true, 1);
         levelBoard.loadUpTo(entryPoint);
      }

      cameraX = (mapWidth >> 1) - screenWidth / 2;
      cameraY = (mapHeight >> 1) - screenHeight / 2;
      Position.setPosition(0, cameraX, cameraY);
      Position.refresh(0);
   }

   /**
    * Valid only after startLevel or the loader built the board for the current id.
    */
   public static Board getCurrentView() {
      return currentLevelId == 10000?cityBoard:levelBoard;
   }

   /**
    * Moves the camera by (dx, dy) inside the map. With mapWidth 960 and screenWidth 400, x stays
    * within 0..560, so 500 + 100 becomes 560. The scroll is queued for runGameFrame only when the
    * position changed.
    */
   public static void scrollBy(int dx, int dy) {
      int x = cameraX + dx;
      int y = cameraY + dy;
      if(x < 0) {
         x = 0;
      } else if(x > mapWidth - screenWidth) {
         x = mapWidth - screenWidth;
      }

      if(y < 0) {
         y = 0;
      } else if(y > mapHeight - screenHeight) {
         y = mapHeight - screenHeight;
      }

      if(cameraX != x || cameraY != y) {
         cameraX = x;
         cameraY = y;
         newCameraX = cameraX;
         newCameraY = cameraY;
      }

   }

   /**
    * Same drawing as renderFrame, with a dark panel over the whole screen before the city layers,
    * so the world is dimmed while the interface stays bright in item-use mode.
    */
   private static void renderPausedFrame() {
      try {
         flushDraws();
         Renderer.prepareFrame();
         Renderer.prepareLayers();
         Position.draw(screenGraphics, 0, 0, 0);
         getCurrentView().paintNothing(screenGraphics);
         Renderer.drawObjects();
         Renderer.drawOverlay();
         getCurrentView().paint(screenGraphics);
         SaveManager.draw();
         drawPanel(screenGraphics, 0, 0, screenWidth, screenHeight, true);
         GameScreen.draw(screenGraphics, 2, 0, 0);
         GameScreen.draw(screenGraphics, demoMode?3:25, 0, 0);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Draws the world: queued dirty areas first, then the tile layer, the view's under-layer,
    * objects and overlay, the view, pick-ups, and the layers 2 and 3 or 25.
    */
   private static void renderFrame() {
      try {
         flushDraws();
         Renderer.prepareFrame();
         Renderer.prepareLayers();
         Position.draw(screenGraphics, 0, 0, 0);
         getCurrentView().paintNothing(screenGraphics);
         Renderer.drawObjects();
         Renderer.drawOverlay();
         getCurrentView().paint(screenGraphics);
         SaveManager.draw();
         GameScreen.draw(screenGraphics, 2, 0, 0);
         GameScreen.draw(screenGraphics, !demoMode?25:3, 0, 0);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Residents stay at 0 or more; only gains refresh BoardGrid, and only once the city is loaded.
    */
   private static void addResidents(int amount) {
      if(amount != 0) {
         residents += amount;
         if(residents < 0) {
            residents = 0;
         }

         if(isLoaded && amount >= 0) {
            BoardGrid.refresh();
         }

      }
   }

   /**
    * Housing room stays at 0 or more.
    */
   private static void addHousingRoom(int amount) {
      if(amount == 0) {
         ;
      } else {
         housingRoom += amount;
         if(housingRoom < 0) {
            housingRoom = 0;
         }

      }
   }

   /**
    * Goods stay at 0 or more; the stamp moves only when the clamped value changed, so taking 5
    * from 0 goods leaves it.
    */
   public static void addGoods(int amount) {
      previousGoods = goods;
      goods += amount;
      if(goods < 0) {
         goods = 0;
      }

      if(previousGoods != goods) {
         goodsChangedAt = elapsedMs;
      }

   }

   /**
    * Drops goods worth amount as one pick-up of kind 4 at source.
    */
   public static void spawnGoods(int amount, Unit source) {
      SaveManager.spawn(source, 4, amount);
   }

   /**
    * 12312 is the shortage message; on success flag event 15 fires and sound 14 plays.
    */
   public static boolean useGoods(int amount) {
      // The balance is checked before deducting, so a failed use leaves goods unchanged.
      if(goods - amount < 0) {
         DialogManager.show(1, 12312, true, true);
         return false;
      } else {
         addGoods(-amount);
         GameFlags.trigger(15);
         SoundPlayer.play(14, 1);
         return true;
      }
   }

   /**
    * One call advances one level at most: population 25 against a target of 10 becomes 15 at the
    * next level, even when that already passes the new target.
    */
   public static void addPopulation(int amount) {
      population += amount;
      if(population < 0) {
         population = 0;
      } else if(population >= levelTarget) {
         nextStage();
      }
   }

   /**
    * Up to 3 population pick-ups: an amount of 3 or less gives amount pick-ups worth 3 each, a
    * larger one 3 pick-ups worth amount each. 2 gives two worth 3, 10 gives three worth 10.
    */
   public static void spawnPopulation(int amount, Unit source) {
      int count = amount > 3?3:amount;
      int value = amount > 3?amount:3;

      for(int index = 0; index < count; ++index) {
         SaveManager.spawn(source, 2, value);
      }

   }

   public static void addCoins(int amount) {
      previousCoins = coins;
      coins += amount;
      if(coins < 0) {
         coins = 0;
      }

      if(previousCoins != coins) {
         coinsChangedAt = elapsedMs;
      }

   }

   /**
    * Checks before spending, so a failed use leaves the coins and shows the coin shortage.
    */
   public static boolean useCoins(int amount) {
      if(coins - amount < 0) {
         GameScreen.showShortage(0);
         return false;
      } else {
         addCoins(-amount);
         return true;
      }
   }

   // Splits the amount over at most five spawned objects.
   public static void spawnCoins(int amount, Unit source) {
      // One pick-up per started 100, at most 5; each gets amount / count and the last gets what is
      // left. 250 gives 83, 83 and 84; 1000 gives five of 200. Zero or less spawns nothing.
      if(amount > 0) {
         int count = (amount - 1) / 100 + 1;
         if(count > 5) {
            count = 5;
         }

         int remaining = amount;
         int share = amount / count;

         for(int index = 0; index < count; ++index) {
            if(index == count - 1) {
               share = remaining;
            } else {
               remaining -= share;
            }

            SaveManager.spawn(source, 1, share);
         }
      }

   }

   /**
    * Cash stays at 0 or more; cashChangedAt moves only on a real change.
    */
   public static void addCash(int amount) {
      previousBalance = balance;
      balance += amount;
      if(balance < 0) {
         balance = 0;
      }

      if(previousBalance != balance) {
         cashChangedAt = elapsedMs;
      }

   }

   private static boolean useCash(int amount) {
      if(balance - amount < 0) {
         GameScreen.showShortage(1);
         return false;
      } else {
         addCash(-amount);
         return true;
      }
   }

   /**
    * Same split as spawnCoins, with pick-ups of kind 5.
    */
   public static void spawnCash(int amount, Unit source) {
      if(amount > 0) {
         int count = (amount - 1) / 100 + 1;
         if(count > 5) {
            count = 5;
         }

         int remaining = amount;
         int share = amount / count;

         for(int index = 0; index < count; ++index) {
            if(index == count - 1) {
               share = remaining;
            } else {
               remaining -= share;
            }

            SaveManager.spawn(source, 5, share);
         }
      }

   }

   /**
    * Checks without spending. Currency -1 means not for sale. The price is the one buyItem charges
    * (priceOf), in cash or coins as inCash says, and a shortfall shows that currency's shortage.
    * Group 0 items also need room: with 95 residents, room 100 and attribute 8 of 10, the purchase
    * is refused.
    */
   public static boolean canAffordCoins(int itemId) {
      int currency = Board.getTypeField(itemId, 5);
      if(currency == -1) {
         return false;
      } else {
         int price = priceOf(itemId);
         if(inCash(itemId)) {
            if(balance - price < 0) {
               GameScreen.showShortage(1);
               return false;
            }
         } else {
            if(coins - price < 0) {
               GameScreen.showShortage(0);
               return false;
            }
         }

         // Group 0 items also need room: attribute 8 plus residents must not exceed housingRoom.
         if(0 == itemId / 100) {
            int space = Board.getTypeField(itemId, 8);
            if(residents + space > housingRoom) {
               DialogManager.show(1, 11294, true, true);
               return false;
            }
         }

         return true;
      }
   }

   /**
    * Charges the item's price in its currency; currency -1 items cost nothing.
    */
   public static boolean buyItem(int itemId) {
      int currency = Board.getTypeField(itemId, 5);
      if(currency == -1) {
         return true;
      } else {
         if(inCash(itemId)) {
            return useCash(priceOf(itemId));
         } else {
            return useCoins(priceOf(itemId));
         }
      }
   }

   // The price that buyItem takes and canAffordCoins checks (the shop shows it too). In demo mode,
   // currency 1 keeps price % 100 (250 becomes 50). Otherwise prices over 100 drop to a multiple of
   // 100 (250 becomes 200).
   static int priceOf(int itemId) {
      int currency = Board.getTypeField(itemId, 5);
      int price = Board.getTypeField(itemId, 7);
      if(demoMode) {
         if(currency == 1) {
            price %= 100;
         }
      } else if(price > 100) {
         price -= price % 100;
      }

      // Coin-priced group 7 items are scaled by bonusRate: 200 with bonusRate 2 costs 600.
      if(!inCash(itemId) && 7 == itemId / 100) {
         price += bonusRate * price;
      }
      return price;
   }

   /**
    * Cash only in demoMode and only for a non-zero currency.
    */
   static boolean inCash(int itemId) {
      return Board.getTypeField(itemId, 5) != 0 && demoMode;
   }

	/**
	 * Set when URL-SUPPORT holds a usable address.
	 */
	public static boolean hasSupportUrl;

	static int mapWidth2;

	/**
	 * 2 when purchases go through the service, else 1.
	 */
	private static int payType;

	// Whether the units act for a player online (Unit: paid from Player's balance instead of the
	// city's goods and coins). This game has no online play, so it stays false.
	static boolean online;

	/**
	 * Reverses the counts of a sold unit and pays for it: the building's income, plus a tenth of
	 * attribute 7 for ids above 500.
	 */
	public static void onSell(Unit unit) {
        int i = unit.typeId;
        int currency = Board.getTypeField(i, 5);

        int sellPrice = Board.getBuildingIncome(unit);
        // Ids above 500 add 10 percent of their own attribute 7; a value of 200 there adds 20.
        if (i > 500) {
            sellPrice = Board.getBuildingIncome(unit) + Board.getTypeField(i, 7) * 10 / 100;
        }

        // A currency of -1 blocks the sale before any counter changes.
        if (currency == -1) return;

        // Coins are paid for currency 0, or for any currency outside demoMode.
        if (currency == 0 || demoMode == false) {
            addCoins(sellPrice);
        }

        // Type id 512 is row 5, column 12.
        int row = i / 100;
        int col = i % 100;

        // Update totals
        buildingCounts[row][col]--;
        categoryCounts[row]--;

        // Update BoardGrid
        BoardGrid.builtCounts[row][col]--;
        BoardGrid.builtTotals[row]--;

        // A planted crop also frees its plot (5,0)
        if (row == 5 && col != 0) {
            buildingCounts[row][0]--;
            categoryCounts[row]--;

            BoardGrid.builtCounts[row][0]--;
            BoardGrid.builtTotals[row]--;
        }

        // Remove the unit's stat contributions
        addResidents(-Board.getTypeField(i, 8));
        // The unit's housing room from attribute 18 goes too.
        addHousingRoom(-Board.getTypeField(i, 18));

        boolean adjust = false;
        // Staff shrinks only for row 2 units whose attribute 6 is 0.
        if (row == 2 && Board.getTypeField(i, 6) == 0) {
            adjust = true;
        }
        if (adjust) {
            addStaff(-Board.getTypeField(i, 17));
        }

        // businessCount is always the row 1 count. When it exceeds staff, only the staff
        // nearest type 1 entities stay visible; otherwise all objects are made visible.
        if (row == 2 || row == 1) {
            businessCount = categoryCounts[1];
            // Visibility is worked out again with the new counts.
            if (staff < businessCount) {
                sortEntitiesByDistance(staff);
            } else {
                showAllBuildings();
            }
        }
    }

    private static void addStaff(int amount) {
        staff += amount;
        // Clamped at zero: a staff of 3 reduced by 5 becomes 0.
        if (staff < 0) {
            staff = 0;
        }
    }

    /**
     * Moves to the next level: raises playerLevel, carries the extra population over, sets the
     * next target, informs BoardGrid and GameConstants, enters the level-up screen (state 17) and
     * plays sound 8.
     */
    public static void nextStage() {
        // Stage 50 is the last one; population is set to the target instead of advancing.
        if (playerLevel == 50) {
            population = levelTarget;
        } else {
            playerLevel++;
            // Population above the old target carries over: 12 against a target of 10 leaves 2.
            population = population - levelTarget;
            if (playerLevel == levelThresholds.length) {
                levelTarget = levelThresholds[playerLevel - 1];
            } else {
                levelTarget = levelThresholds[playerLevel];
            }
            BoardGrid.setLevel(playerLevel);

            GameConstants.setLevel(playerLevel);

            setState(17, true);

            SoundPlayer.play(8, 1);
        }
    }

    // Entering the level-up screen (state 17): nextStage has already applied the new level, so
    // the city is saved with it at once (as state 28 saves, not while the tutorial runs).
    private static void saveOnLevelUp() {
        // Skipped while GameFlags.enabled.
        if (!GameFlags.enabled) {
            saveGame();
        }
    }

    /**
     * Placement by the player, counted as not loaded.
     */
    public static void onPlace(Unit unit) {
        onBuild(unit, false);
    }

	/**
	 * Counts a new building in the city (other levels are ignored): its type and row counts,
	 * residents and housing room from its type slot, staff for new instant units, the row 1
	 * visibility rule, BoardGrid once the city is loaded, and flag event 14. onSell, onClear and
	 * onHarvest take counts back.
	 */
	public static void onBuild(Unit unit, boolean loaded) {
        if (currentLevelId != 10000) {
            return;
        }

        int type = unit.category;
        int subtype = unit.subtype;

        // Update board tracking
        buildingCounts[type][subtype]++;
        categoryCounts[type]++;

        // Only a loaded type 5 crop (from the map or the save) also counts its plot (5,0).
        // onPlace passes false.
        if (loaded && type == 5) {
            if (subtype != 0) {
                buildingCounts[type][0]++;
                categoryCounts[type]++;
            }
        }

        // Update residents and room
        addResidents(Board.getSlotField(unit.typeSlot, 8));
        addHousingRoom(Board.getSlotField(unit.typeSlot, 18));

        // Handle staff
        if (!loaded && unit.instant) {
            addStaff(Board.getSlotField(unit.typeSlot, 17));
        }

        // Update businessCount
        if (type == 2 || type == 1) {
            businessCount = categoryCounts[1];
            if (staff < businessCount) {
                sortEntitiesByDistance(staff);
                // No sound while loading (state 5).
                if (screenState != 5) {
                    SoundPlayer.play(11, 1);
                }
            } else {
                showAllBuildings();
            }
        }

        // Sync with BoardGrid
        if (isLoaded) {
            BoardGrid.onBuild(unit);
        }

        GameFlags.trigger(14);
    }

	/**
	 * Makes every building in the city's 200 slots visible.
	 */
	public static void showAllBuildings() {
        for (int i = 0; i < 200; i++) {
            if (cityBoard.buildings[i] != null) {
                cityBoard.buildings[i].visible = true;
            }
        }
    }

    /**
     * Keeps the maxVisible row 1 buildings nearest an instant building visible. Each row 1
     * building gets the squared distance to its nearest instant building, the list is
     * bubble-sorted ascending, and the rest are hidden. With instant buildings at (0,0) and
     * (100,0), one at (30,40) scores 2500. Without any instant building all score 268435455 and
     * stay in slot order.
     */
    public static void sortEntitiesByDistance(int maxVisible) {
        int unitCount = 0;
        // Room for 66 instant buildings and 100 row 1 buildings.
        int[] positionsX = new int[66]; 
        int[] positionsY = new int[66];
        int[] entityDistances = new int[100];
        int[] entityIndices = new int[100];
        int i;
        for (i = 0; i < 200; i++) {
            if (cityBoard.buildings[i] != null && cityBoard.buildings[i].instant) {
                // Distances are measured between the buildings' world positions (worldX, worldY),
                // the same for instant and for type 1 buildings.
                positionsX[unitCount] = cityBoard.buildings[i].worldX;
                positionsY[unitCount] = cityBoard.buildings[i].worldY;
                unitCount++;
            }
        }

        int entityCount = 0;
        for (i = 0; i < 200; i++) {
            if (cityBoard.buildings[i] != null && cityBoard.buildings[i].category == 1) {
                int posX = cityBoard.buildings[i].worldX;
                int posY = cityBoard.buildings[i].worldY;

                entityDistances[entityCount] = 268435455;
                for (int j = 0; j < unitCount; j++) {
                    int unitX = positionsX[j];
                    int unitY = positionsY[j];
                    int currentDist = (unitX - posX) * (unitX - posX) +
                            (unitY - posY) * (unitY - posY);

                    if (entityDistances[entityCount] > currentDist) {
                        entityDistances[entityCount] = currentDist;
                    }
                }

                entityIndices[entityCount] = i;
                entityCount++;
            }
        }

        for (i = entityCount - 1; i >= 0; --i) {
            for (int j = 0; j < i; ++j) {
                if (entityDistances[j] > entityDistances[j + 1]) {
                    int swapDistance = entityDistances[j];
                    int swapIndex = entityIndices[j];
                    entityDistances[j] = entityDistances[j + 1];
                    entityIndices[j] = entityIndices[j + 1];
                    entityDistances[j + 1] = swapDistance;
                    entityIndices[j + 1] = swapIndex;
                }
            }
        }

        for (i = 0; i < entityCount; ++i) {
            if (i < maxVisible) {
                cityBoard.buildings[entityIndices[i]].visible = true;
            } else {
                cityBoard.buildings[entityIndices[i]].hide();
            }
        }
    }

    /**
     * Takes a cleared crop (row 5, subtype other than 0) out of both count sets; its plot stays
     * counted.
     */
    public static void onClear(Unit unit) {
        int type = unit.category;
        int subtype = unit.subtype;
        if (type != 5 || subtype == 0) {
            return;
        }
        // Remove planted unit
        buildingCounts[type][subtype]--;
        categoryCounts[type]--;
        BoardGrid.builtCounts[type][subtype]--;
        BoardGrid.builtTotals[type]--;
    }

	/**
	 * A harvest informs BoardGrid once loaded; for row 5 it fires flag event 16 and uncounts the
	 * crop, leaving its plot (subtype 0).
	 */
	public static void onHarvest(Unit unit) {
        int type = unit.category;
        int subtype = unit.subtype;

        if (isLoaded) {
            BoardGrid.onHarvest(unit);
        }

        switch (type) {
            case 5:
                GameFlags.trigger(16);

                if (subtype != 0) {
                    buildingCounts[type][subtype]--;
                    categoryCounts[type]--;

                    BoardGrid.builtCounts[type][subtype]--;
                    BoardGrid.builtTotals[type]--;
                }
                break;
        }
    }

    /**
     * Queues a dirty area: frame textId of font at offset (x, y). Nothing is queued for a null
     * font, a negative id or before the first frame allocates the queue; it holds 100 entries per
     * frame.
     */
    public static void queueDraw(BitmapFont font, int textId, int x,
                                 int y) {
        if (font != null && textId >= 0 && drawQueue != null) {
            drawQueue[drawCount] = font;
            // drawFrames holds the frame id. x and y are offsets added to the frame's own position in
            // flushDraws.
            drawFrames[drawCount] = textId;
            drawOffsetX[drawCount] = x;
            drawOffsetY[drawCount] = y;
            drawCount++;
        }
    }

    /**
     * Marks the queued areas dirty in Position layer 0, merging overlaps: each area grows to cover
     * later areas that touch or overlap it, which are then skipped. Areas (0,0)-(10,10) and
     * (10,5)-(20,15) become one (0,0)-(20,15). Negative corners are clamped to 0. drawCount is
     * zeroed even when a frame lookup fails.
     */
    private static void flushDraws() {
        try {
            for (int i = 0; i < drawCount; i++) {
                if (drawQueue[i] == null) {
                    continue;
                }

                int x = drawQueue[i].getFrameX(drawFrames[i]) + drawOffsetX[i];
                int y = drawQueue[i].getFrameY(drawFrames[i]) + drawOffsetY[i];
                int width = drawQueue[i].getFrameWidth(drawFrames[i]);
                int height = drawQueue[i].getFrameHeight(drawFrames[i]);
                int maxX = x + width;
                int maxY = y + height;

                if (x < 0) {
                    x = 0;
                }

                if (y < 0) {
                    y = 0;
                }

                for (int j = i + 1; j < drawCount; j++) {
                    if (drawQueue[j] != null) {
                        int otherX = drawQueue[j].getFrameX(drawFrames[j]) + drawOffsetX[j];
                        int otherY = drawQueue[j].getFrameY(drawFrames[j]) + drawOffsetY[j];
                        int otherWidth = drawQueue[j].getFrameWidth(drawFrames[j]);
                        int otherHeight = drawQueue[j].getFrameHeight(drawFrames[j]);
                        int otherMaxX = otherX + otherWidth;
                        int otherMaxY = otherY + otherHeight;
                        if (otherX < 0) {
                            otherX = 0;
                        }

                        if (otherY < 0) {
                            otherY = 0;
                        }

                        if (maxX >= otherX && x <= otherMaxX &&
                                maxY >= otherY && y <= otherMaxY) {
                            if (otherX < x) {
                                x = otherX;
                            }

                            if (otherY < y) {
                                y = otherY;
                            }

                            if (otherMaxX > maxX) {
                                maxX = otherMaxX;
                            }

                            if (otherMaxY > maxY) {
                                maxY = otherMaxY;
                            }

                            drawQueue[j] = null;
                        }
                    }
                }

                Position.invalidate(0, x, y, maxX - x, maxY - y);
            }
        } catch (Exception ignored) {
            ;
        }
        drawCount = 0;
    }

    /**
     * Writes number digit by digit from 10^(digits-1) down: (42, 4) gives "0042". A larger number
     * keeps its extra digits in the first group, so (12345, 3) gives "12345"; digits 0 gives "".
     */
    public static String formatDigits(int number, int digits) {
        StringBuffer buffer = new StringBuffer();

        int divisor;
        int i;
        for (divisor = 1, i = 0; i < digits - 1; ++i) {
            divisor *= 10;
        }

        for (i = digits; i > 0; --i) {
            buffer.append(number / divisor);
            number %= divisor;
            divisor /= 10;
        }

        return buffer.toString();
    }

    /**
     * Flag for the purchase step: 8192 for steps 2 and 7, 4096 for steps 1, 3 to 6, 8 and 14,
     * otherwise 0.
     */
    static int stateFlags() {
        switch (gameState) {
            default:
                return 0;
            case 2:
            case 7:
                return 8192;
            case 1:
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
            case 14:
                return 4096;
        }
    }

    /**
     * At step 1, payment modes 1 to 4 each accept exactly one of the choices 100, 1, 150 and 170
     * and refuse the other three; any other choice, or any other mode or step, is valid when it is
     * 0 or equals gameState.
     */
    static boolean isChoiceValid(int choice) {
        if (getPaymentMode() == 1 && gameState == 1) {
            if (choice == 100) {
                return true;
            } else if (choice == 1) {
                return false;
            } else if (choice == 150) {
                return false;
            } else if (choice == 170) {
                return false;
            }
        }

        if (getPaymentMode() == 2 && gameState == 1) {
            if (choice == 100) {
                return false;
            } else if (choice == 1) {
                return true;
            } else if (choice == 150) {
                return false;
            } else if (choice == 170) {
                return false;
            }
        }

        if (getPaymentMode() == 3 && gameState == 1) {
            if (choice == 100) {
                return false;
            } else if (choice == 1) {
                return false;
            } else if (choice == 150) {
                return true;
            } else if (choice == 170) {
                return false;
            }
        }

        if (getPaymentMode() == 4 && gameState == 1) {
            if (choice == 100) {
                return false;
            } else if (choice == 1) {
                return false;
            } else if (choice == 150) {
                return false;
            } else if (choice == 170) {
                return true;
            }
        }

        return choice == 0 || choice == gameState;
    }

    /**
     * Edits the typed code: ids 10 to 19 stand for digits 0 to 9, 21 clears, 20 deletes the last
     * digit, and a digit is appended only while fewer than 5 are held. 123 with id 14 becomes
     * 1234. A leading 0 leaves the code at 0.
     */
    static void appendDigit(int digit) {
        switch (digit) {
            case 10:
                digit = 0;
                break;
            case 11:
                digit = 1;
                break;
            case 12:
                digit = 2;
                break;
            case 13:
                digit = 3;
                break;
            case 14:
                digit = 4;
                break;
            case 15:
                digit = 5;
                break;
            case 16:
                digit = 6;
                break;
            case 17:
                digit = 7;
                break;
            case 18:
                digit = 8;
                break;
            case 19:
                digit = 9;
        }

        if (digit == 21) {
            stateCounter = 0;
        } else if (digit == 20) {
            stateCounter /= 10;
        } else if (countDigits(stateCounter) < 5) {
            // mở rộng thành 5 chữ số
            stateCounter = stateCounter * 10 + digit;
        }
    }

    /**
     * Digit at pos counting from the ones place: 1234 at pos 2 gives 2. Past the last digit, or
     * with no digits, it returns -1.
     */
    static int digitAt(int pos) {
        int digits;
        if ((digits = countDigits(stateCounter)) > 0 && pos < digits) {
            if (pos == 0) {
                return stateCounter % 10;
            } else {
                int temp = stateCounter;
                int divisor = 1;

                // tăng lên đến 10^pos
                for (int i = 0; i < pos; ++i) {
                    divisor *= 10;
                }

                return temp / divisor % 10;
            }
        }

        return -1;
    }

    /**
     * Digits of a positive number; 0 and negatives count as 0.
     */
    private static int countDigits(int number) {
        int digits;
        // Đếm số chữ số
        for (digits = 0; number > 0; ++digits) {
            number /= 10;
        }

        return digits;
    }

    /**
     * Buys a coin pack with cash. id must be the coin amount baseCosts[1] (1000 coins for 10 cash)
     * or baseCosts[3] (6000 for 50). On success both balances change directly and the step becomes
     * 7; on a shortfall dialog 12314 shows and pendingPurchase stays set.
     */
    static void buyCoins(int id) {
        pendingPurchase = id;

        if (id == baseCosts[1] ) {
            if (balance >= baseCosts[0]) {
                coins += baseCosts[1];
                lastCost = baseCosts[1];
                balance -= baseCosts[0];
                gameState = 7;
                pendingPurchase = -1;
            } else
            // Not enough balance
            DialogManager.show(1, 12314, true, true);
        } else if (id == baseCosts[3] ) {
            if (balance >= baseCosts[2]) {
                coins += baseCosts[3];
                lastCost = baseCosts[3];
                balance -= baseCosts[2];
                gameState = 7;
                pendingPurchase = -1;
            } else
            // Not enough balance
            	DialogManager.show(1, 12314, true, true);
        }
    }

    /**
     * Checks the typed code with the service while it is in state 2 or has a pending purchase. A
     * match sets selectedCost from the selected pack (packs 1 to 4 read activeCosts 0, 2, 4 and
     * 6), credits it as cash, sets step 6 and saves; a mismatch shows 12379.
     */
    static void confirmPurchase() {
        boolean isok = false;
        if (IapManager.getState() == 2 || IapManager.hasPending()) {
            // call IAP
            if (isok = IapManager.verifyCode(stateCounter)) {

                if (IapManager.getSelectedPack() == 1) {
                    selectedCost = activeCosts[0];
                } else if (IapManager.getSelectedPack() == 2) {
                    selectedCost = activeCosts[2];
                } else if (IapManager.getSelectedPack() == 3) {
                    selectedCost = activeCosts[4];
                } else if (IapManager.getSelectedPack() == 4) {
                    selectedCost = activeCosts[6];
                } else {
                    selectedCost = 0;
                }
                busy = false;
            } else {
                // Verification failed
            	DialogManager.show(1, 12379, true, true);
            }
        }
        if (isok) {
            gameState = 6;
            balance = balance + selectedCost;
            saveGame();
        }
    }

    /**
     * Reads the app properties once, guarded by appVersion: whether purchases go through the
     * service (iapWithSms and demoMode), the support address, payType and smsAvailable.
     */
    private void loadAppProperties() {
        // Parse AppProperties
        try {
            if (appVersion != null) {
                return;
            }
            appVersion = ((MIDlet) GloftLBCE.instance)
                    .getAppProperty("MIDlet-Version");

            iapWithSms = demoMode = "1".equals(((MIDlet) GloftLBCE.instance)
                    .getAppProperty("IAP-EnableIAP"))
                    && IapManager.isSupported();
            try {
                // hasSupportUrl needs a URL-SUPPORT value longer than 10 characters.
                if ((supportUrl = GloftLBCE.instance
                        .getAppProperty("URL-SUPPORT")) != null
                        && !supportUrl.equals("0")
                        && !supportUrl.equals("")
                        && !supportUrl.equals(" ")
                        && supportUrl.length() > 10) {
                    hasSupportUrl = true;
                } else {
                    hasSupportUrl = false;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            payType = iapWithSms ? 2 : 1;
            // smsAvailable comes from the IAP-Profiles check.
            smsAvailable = isIapEnabled();
            new StringBuffer().append("s_isIapWithSms ").append(iapWithSms)
                    .toString();
            new StringBuffer().append("PayType ").append(payType).toString();
            new StringBuffer().append("version ").append(appVersion).toString();
        } catch (Exception ex) {
        }
    }

    /**
     * Starts buying offer pack. With the service, the chosen cash amount is remembered (or the
     * service purchase reset for -1) and the flow waits at step 3. Otherwise coins pay at once:
     * pack 0 with activeCosts {15, 100, ...} costs 100 coins and gives 15 cash. The typed code is
     * cleared either way.
     */
    static void selectPack(int pack) {
        queuedAction = pack;

        if (iapWithSms) {
            if (pack != -1) {
                selectedCost = activeCosts[pack];
            } else {
                IapManager.resetPurchase();
            }
            gameState = 3;
        } else if (coins >= activeCosts[pack + 1]) {
            selectedCost = activeCosts[pack];
            // Success update cost
            coins -= activeCosts[pack + 1];
            balance += activeCosts[pack];
            gameState = 6; // buy successfully
        } else {
            // Not enough coins
        	DialogManager.show(1, 12313, true, true);
        }
        stateCounter = 0;
    }

    /**
     * Opens the purchase screen (state 22) when purchases go through the service: copies
     * premiumCosts into activeCosts, remembers backState for restartLevel, starts at step 1, reads
     * and reorders the four offer texts, marks a pending purchase busy (step 5), picks the first
     * entry of each option list, and sets step 12 or 13 when a list came back empty. forceRetry
     * ends at step 2.
     */
    static void initSession(boolean forceRetry, int backState) {
        if (!iapWithSms) {
            return;
        }

        if (!demoMode) {
            return;
        }

        boolean isLabelGetError = false;

        stateCounter = 0;
        selectedCost = -1;
        activeCosts = new int[baseCosts.length];

        if (iapWithSms) {
            for (int i = 0; i < activeCosts.length; i++) {
                activeCosts[i] = premiumCosts[i];
            }
        } else {
            for (int i = 0; i < activeCosts.length; i++) {
                activeCosts[i] = baseCosts[i];
            }
        }

        // Remembered for restartLevel; -1 sends it to previousState instead.
        startState = backState;

        setState(22, true);

        gameState = 1;
        // Message text 12288, option 0 of the purchase texts.
        IapManager.setMessage(getOptionText(0));
        try {
            // Read the four optional config entries
            if ((configEntry1 = GloftLBCE.game.getCashText(1)) == " "
                    || configEntry1 == "") {
                configEntry1 = null;
            }
        } catch (ArrayIndexOutOfBoundsException ex) {
            configEntry1 = null;
        }

        try {
            if ((configEntry2 = GloftLBCE.game.getCashText(2)) == " "
                    || configEntry2 == "") {
                configEntry2 = null;
            }
        } catch (ArrayIndexOutOfBoundsException ex) {
            configEntry2 = null;
        }

        try {
            if ((configEntry3 = GloftLBCE.game.getCashText(3)) == " "
                    || configEntry3 == "") {
                configEntry3 = null;
            }
        } catch (ArrayIndexOutOfBoundsException ex) {
            configEntry3 = null;
        }

        try {
            if ((configEntry4 = GloftLBCE.game.getCashText(4)) == " "
                    || configEntry4 == "") {
                configEntry4 = null;
            }
        } catch (ArrayIndexOutOfBoundsException ex) {
            configEntry4 = null;
        }

        setupOffers();

        IapManager.getState();
        if ((busy = IapManager.hasPending()) && demoMode) {
            gameState = 5;
        }

        // The option lists are read only once; an index of -1 means not read yet.
        if (menuIndex1 == -1) {
            if ((labels = IapManager.getPrimaryOptions()) == null) {
                menuIndex1 = 0;
            } else if (labels.length >= 1) {
                menuIndex1 = 0;
                IapManager.selectOption(labels[0]);
            } else {
                isLabelGetError = true;
            }
        }

        if (menuIndex2 == -1) {
            // A second list with exactly one entry, or none, needs no choice.
            if ((menuItems2 = IapManager.getSecondaryOptions()) != null
                    && menuItems2.length != 1) {
                if (menuItems2.length >= 1) {
                    menuIndex2 = 0;
                    IapManager.selectOption(menuItems2[0]);
                } else {
                    isLabelGetError = true;
                }
            } else {
                menuIndex2 = 0;
            }
        }

        if (isLabelGetError) {
            if (menuIndex1 == -1) {
                gameState = 12;
            } else {
                gameState = 13;
            }
        }

        if (forceRetry) {
            gameState = 2;
        }
    }

    /**
     * Leaves the purchase screen without running the entry actions of the screen it returns to.
     */
    static void restartLevel() {
        activeCosts = null;
        cleanupState(screenState);

        if (startState != -1) {
            setState(startState, false);
        } else {
            setState(previousState, false);
        }
    }

    /**
     * Payment mode: 2 for steps 2 and 7; with the service, the number of present offers (0 to 4);
     * otherwise 1.
     */
    static int getPaymentMode() {
        if (gameState == 2 || gameState == 7) {
            return 2;
        } else if (iapWithSms) {
            int count = 0;

            if (configEntry1 != null) {
                ++count;
            }

            if (configEntry2 != null) {
                ++count;
            }

            if (configEntry3 != null) {
                ++count;
            }

            if (configEntry4 != null) {
                ++count;
            }

            return count;
        } else {
            return 1;
        }
    }

    // Settings the purchase service starts with: entry index of the IAP-Profiles app property,
    // the ';'-separated operator profiles that isIapEnabled checks; "" when there is no such entry.
    private static String getConfigString(int index) {
        String prop = midlet.getAppProperty("IAP-Profiles");
        // splitSemicolon keeps only pieces that a ';' ends, so the last profile gets one
        if (prop != null && !prop.endsWith(";")) {
            prop = prop + ";";
        }
        // profiles is null only when the property is missing.
        String[] profiles = splitSemicolon(prop);
        return profiles != null && index < profiles.length ? profiles[index] : "";
    }

    // The message that goes with a purchase: the purchase texts are section 12 of the text ids
    // (12288 on, with the messages 12295 to 12401), and option index is text 12288 + index.
    private static String getOptionText(int index) {
        return getText((12 << 10) + index);
    }

    // The billing items the service is asked for; item 0, the cash packs, is the only one sold
    // (the item that buyCash and the offer texts name).
    private static final String[] purchaseItems = {"Cash"};

    private static String getPurchaseCode(int item) {
        return purchaseItems[item];
    }
	public static int gameFlags;
	/**
	 * -1 until startLoop, 0 while run loops; a failure sets it back to -1, which ends the loop.
	 */
	static int runState = -1;
	
	/**
	 * Chooses message 12401 over 12400 for the error codes -9 and -1.
	 */
	public static boolean altErrorText;
	private static long rangeValue;
	private static long codeValue;
	/**
	 * Set by the pointer callbacks and consumed by paint, one per frame.
	 */
	private static boolean pendingPress;
	private static boolean pendingRelease;
	private static boolean pendingDrag;
	
	/**
	 * Palette index that applyPalette sets.
	 */
	static int paletteIndex;
	
	/**
	 * Cost slot and frame of each shown offer, filled by setupOffers.
	 */
	public static int secondOfferIndex;
	public static int firstOfferIndex;
	public static int thirdOfferIndex;
	
	public static int firstOfferFrame;
	public static int secondOfferFrame;
	public static int thirdOfferFrame;
	/**
	 * Set when a fourth offer was present at setupOffers.
	 */
	public static boolean hasFourthOffer;
	private static Unit mainEntity;
	private static Unit overlayEntity;
	static boolean optionFlag;
	public static int menuScroll;
	
	/**
	 * Polls the purchase service while step 3 waits. An error code above 0 ends with dialog 12295.
	 * Otherwise service state 0 starts the service and rereads the offers, 4 and 5 send the chosen
	 * options, 6 delivers the chosen offer once, 7 credits the cash and saves, 3 and 8 show
	 * errors, and 2 returns true. When idleTimeout runs out the flow drops to step 1 with an error
	 * message.
	 */
	private static boolean updateMenu() {
		Game game = GloftLBCE.game;
		int iapState = IapManager.getState();
		if ((nextState = IapManager.getError()) > 0) {
			gameState = 1;
			DialogManager.show(1, 12295, true, true);
			busy = false;
		} else {
			switch (iapState) {
			case 6: {
				if (!busy) {
					int offer = -1;
					// The offer number (1 to 4) is found by matching selectedCost against the even
					// cost slots.
					if (selectedCost == activeCosts[0]) {
						offer = 1;
					} else if (selectedCost == activeCosts[2]) {
						offer = 2;
					} else if (selectedCost == activeCosts[4]) {
						offer = 3;
					} else if (selectedCost == activeCosts[6]) {
						offer = 4;
					}
					busy = true;
					game.buyCash(offer);
					idleTimeout = 30000;
				} else {
					idleTimeout -= frameDelta;
				}
				break;
			}
			case 4: {
				if (labels != null) {
					String string = labels[menuIndex1];
					IapManager.sendPrimary(string);
				} else {
					idleTimeout -= frameDelta;
				}
				break;
			}
			case 2: {
				return true;
			}
			case 5: {
				if (menuItems2 != null) {
					String string = menuItems2[menuIndex2];
					IapManager.sendSecondary(string);
				} else {
					idleTimeout -= frameDelta;
				}
				break;
			}
			case 3: {
				nextState = IapManager.getError();
				// The flow returns to step 1.
				gameState = 6;
				gameState = 1;
				int message = 12295;
				switch (nextState) {
				case -9: {
					message = altErrorText ? 12401 : 12400;
					break;
				}
				case -2: {
					message = 12398;
					break;
				}
				case -4: {
					message = 12399;
					break;
				}
				case -1: {
					message = altErrorText ? 12401 : 12400;
					break;
				}
				}
				DialogManager.show(1, message, true, true);
				busy = false;
				IapManager.reset();
				break;
			}
			case 0: {
				idleTimeout -= frameDelta;
				String string = getConfigString(0);
				IapManager.init(string);
				// getCashText may throw for an offer that does not exist. That offer is then
				// treated as absent (null).
				try {
					configEntry1 = GloftLBCE.game.getCashText(1);
				} catch (ArrayIndexOutOfBoundsException e) {
					configEntry1 = null;
				}
				try {
					configEntry2 = GloftLBCE.game.getCashText(2);
				} catch (ArrayIndexOutOfBoundsException e) {
					configEntry2 = null;
				}
				try {
					configEntry3 = GloftLBCE.game.getCashText(3);
				} catch (ArrayIndexOutOfBoundsException e) {
					configEntry3 = null;
				}
				try {
					configEntry4 = GloftLBCE.game.getCashText(4);
				} catch (ArrayIndexOutOfBoundsException e) {
					configEntry4 = null;
				}
				break;
			}
			case 7: {
				busy = false;
				gameState = 6;
				balance += selectedCost;
				saveGame();
				return false;
			}
			case 8: {
				DialogManager.showText(1, getText(12295));
				gameState = 5;
				break;
			}
			case 1: {
				idleTimeout -= frameDelta;
				break;
			}
			}
		}
		if (idleTimeout <= 0) {
			if ((nextState = IapManager.getError()) == 0) {
				// With no error code the message key is the state times 10, which matches none of
				// the special codes: service state 4 gives 40 and the general 12295.
				nextState = iapState * 10;
			}
			gameState = 1;
			int message = 12295;
			switch (nextState) {
			case -9: {
				message = altErrorText ? 12401 : 12400;
				break;
			}
			case -2: {
				message = 12398;
				break;
			}
			case -4: {
				message = 12399;
				break;
			}
			case -1: {
				message = altErrorText ? 12401 : 12400;
				break;
			}
			}
			DialogManager.show(1, message, true, true);
			busy = false;
			IapManager.reset();
		}
		return false;
	}
	
	// Fills the offer prices and moves the available offers to the front slots
	private static void setupOffers() {
		// Cash amounts of offers 1 to 4 from the service go into the even slots.
		activeCosts[0] = (int) IapManager.getAmount(110L, 1);
		activeCosts[2] = (int) IapManager.getAmount(110L, 2);
		activeCosts[4] = (int) IapManager.getAmount(110L, 3);
		activeCosts[6] = (int) IapManager.getAmount(110L, 4);
		String[] names = new String[4];
		names[0] = configEntry1;
		names[1] = configEntry2;
		names[2] = configEntry3;
		names[3] = configEntry4;
		if (configEntry4 != null) {
			hasFourthOffer = true;
		}
		int[] costSlots = {0, 2, 4, 6};
		int[] extraCosts = {activeCosts[1], activeCosts[3], activeCosts[5], activeCosts[7]};
		int[] frames = {14, 15, 16, 17};
		// The compaction is only exact when getPaymentMode() equals the number of non-null names.
		// For example, names {null, A, null, B} with count 2 give entry1 = A (slot 2, frame 15)
		// and entry2 = B (slot 6, frame 17).
		if (getPaymentMode() != 1) {
			// Mode 2: the first present offer goes to slot 1 and the last of the others to slot 2.
			if (getPaymentMode() == 2) {
				int i;
				for (i = 0; i < names.length; i++) {
					if (names[i] != null) {
						configEntry1 = names[i];
						firstOfferIndex = costSlots[i];
						firstOfferFrame = frames[i];
						break;
					}
				}
				i++;
				for (; i < names.length; i++) {
					if (names[i] != null) {
						configEntry2 = names[i];
						secondOfferIndex = costSlots[i];
						secondOfferFrame = frames[i];
					}
				}
				configEntry3 = null;
			} else {
				// Mode 3: first, second and the last of the rest fill slots 1 to 3. Modes 0 and 4
				// return here and keep configEntry4.
				if (getPaymentMode() != 3) {
					return;
				}
				int i;
				for (i = 0; i < names.length; i++) {
					if (names[i] != null) {
						configEntry1 = names[i];
						firstOfferIndex = costSlots[i];
						firstOfferFrame = frames[i];
						break;
					}
				}
				i++;
				for (; i < names.length; i++) {
					if (names[i] != null) {
						configEntry2 = names[i];
						secondOfferIndex = costSlots[i];
						secondOfferFrame = frames[i];
						break;
					}
				}
				i++;
				for (; i < names.length; i++) {
					if (names[i] != null) {
						configEntry3 = names[i];
						thirdOfferIndex = costSlots[i];
						thirdOfferFrame = frames[i];
					}
				}
			}
		} else {
			// Mode 1: the last present offer fills slot 1.
			for (int i = 0; i < names.length; i++) {
				if (names[i] != null) {
					configEntry1 = names[i];
					firstOfferIndex = costSlots[i];
					firstOfferFrame = frames[i];
				}
			}
			configEntry2 = null;
			configEntry3 = null;
		}
		// Modes 1 to 3 clear the fourth slot.
		configEntry4 = null;
	}
	
	/**
	 * Applies the font remaps, then resets each of the 3 font slots and reapplies its palette
	 * setting.
	 */
	static void reloadFonts() {
		applyFontMappings();
		for (int i = 0; i < 3; ++i) {
			BitmapFont.reset(i);
			BitmapFont.applySetting(i, slotPalettes[i]);
		}
	}
	
	private static void applyFontMappings() {
		for (int i = 0; i < 3; ++i) {
			for (int k = 0; k < BitmapFont.mappings[i].length; ++k) {
				BitmapFont font = BitmapFont.instances[i][k];
				short mapping = BitmapFont.mappings[i][k];
				if (font == null || mapping == -1) continue;
				// Each mapping packs two numbers: 0x0805 remaps with (2, 5), the upper bits and
				// the low 10 bits.
				font.remap(mapping >> 10, (mapping & 0x3FF));
			}
		}
	}
	
	static void applyPalette(BitmapFont font) {
		font.setPalette(paletteIndex);
	}
	
	/**
	 * Draws a 22 by 7 bar with its top-left at (x - 10, y - 10): the fill is value / (max / 22)
	 * pixels, capped at 22, so 110 of 220 fills 11; an outline goes on top.
	 */
	public static void drawProgressBar(int x, int y, int value, int max) {
		x -= 10;
		y -= 10;
		screenGraphics.setColor(12311978);
		fillRectMirrored(screenGraphics, x, y, 22, 7, true);
		screenGraphics.setColor(16763921);
		int width = value / (max / 22);
		if (width > 22) {
			width = 22;
		}
		fillRectMirrored(screenGraphics, x, y, width, 7, true);
		screenGraphics.setColor(1135872);
		drawRoundRectMirrored(screenGraphics, x - 1, y, 22, 7, 2, 2, true);
	}
	
	/**
	 * Reads the startup picture once from item 0 of "/s03" and closes the pack.
	 */
	public static void loadStartupPicture() {
		if (startupPicture == null) {
			loadResource("/s03");
			byte[] data = loadResource(0);
			BitmapFont layer = new BitmapFont();
			layer.load(data, 0);
			startupPicture = layer;
			releaseResources();
		}
	}
	
	/**
	 * Label of the last of offers 1 to 4 that has a non-blank price, or " " when none has.
	 */
	public static String pickMenuText() {
		String string = " ";
		String[] stringArray = new String[4];
		stringArray[0] = IapManager.getItemPrice(1, "Cash");
		stringArray[1] = IapManager.getItemPrice(2, "Cash");
		stringArray[2] = IapManager.getItemPrice(3, "Cash");
		stringArray[3] = IapManager.getItemPrice(4, "Cash");
		for (int i = 0; i < stringArray.length; ++i) {
			if (stringArray[i] == null || " ".equals(stringArray[i]) || "".equals(stringArray[i])) continue;
			string = IapManager.getItemLabel(i + 1, "Cash");
		}
		if (string == null || "".equals(string)) {
			string = " ";
		}
		return string;
	}
	
	/**
	 * Starts the frame thread once: fixes the logical size, allocates the flash slots and seeds
	 * the generator; later calls return at once.
	 */
	protected final void startLoop() {
		if (runState > -1) {
			return;
		}
		screenWidth = 400;
		screenHeight = 240;
		prevFlashes = new byte[flashCount];
		flashes = new byte[flashCount];
		pendingAction2 = 0;
		long now = System.currentTimeMillis();
		if (random == null) {
			random = new Random(now);
		} else {
			random.setSeed(now);
		}
		runState = 0;
		new Thread(this).start();
	}
	
	/**
	 * When the canvas is hidden: stops all sound, saves in states 9, 13 to 15, 17 to 19 and 22
	 * unless GameFlags.suspended, then sets needsInit so run idles and paint skips frames until
	 * resume, and shows the pause screen.
	 */
	public final void hideNotify() {
		if (!needsInit) {
			SoundPlayer.stopAll();
			if (!GameFlags.suspended) {
				switch (screenState) {
				case 9:
				case 13:
				case 14:
				case 15:
				case 17:
				case 18:
				case 19:
				case 22: {
					saveGame();
					break;
				}
				}
			}
			if (!needsInit) {
				needsInit = true;
				PauseScreen.show();
			}
		}
	}
	
	public final void showNotify() {
		resume();
	}
	
	private void setFullscreen() {
			this.setFullScreenMode(true);
			if (display != null && display.getCurrent() != this) {
				display.setCurrent(this);
			}
	}
	
	/**
	 * Frame thread: makes the canvas current, then until runState drops below 0 repaints, waits
	 * for the paint (which runs the frame) and sleeps the rest of the period. While hidden it only
	 * sleeps 1 ms at a time. On exit it frees the flash buffers and string table and asks the
	 * midlet to close.
	 */
	public final void run() {
		try {
			setFullscreen();
			this.frameInProgress = false;
			while (runState > -1) {
				if (needsInit) {
					// Keeps lastFrameTime from passing the clock, so a clock set back cannot
					// lengthen the wait.
					this.lastFrameTime = Math.min(this.lastFrameTime, System.currentTimeMillis());
					Thread.sleep(1L);
					continue;
				}
				this.repaint();
				this.serviceRepaints();
				long now = System.currentTimeMillis();
				this.lastFrameTime = Math.min(this.lastFrameTime, now);
				if (sleepMs >= 0) {
					if (sleepMs == 0) {
						Thread.yield();
					} else {
						Thread.sleep(sleepMs);
					}
				} else {
					// Sleeps what is left of the 40 ms period: a 15 ms frame sleeps 25 ms, a 60 ms
					// frame 1 ms.
					Thread.sleep(Math.max(1L, frameDelayMs - (now - this.lastFrameTime)));
				}
				this.lastFrameTime = System.currentTimeMillis();
			}
		} catch (Exception exception) {
			runState = -1;
		}
		this.prevFlashes = null;
		this.flashes = null;
		dataChunks = null;
		System.gc();
		midlet.notifyDestroyed();
	}
	
	/**
	 * Runs one frame per paint call: steps the flash counters and shake, applies a pending action,
	 * turns at most one buffered touch into this frame's phase, measures frameDelta, then calls
	 * runGameFrame with this Graphics. Nothing runs while the canvas is hidden.
	 */
	public final void paint(Graphics graphics) {
		paintGraphics = graphics;
		// frameInProgress is true while a frame is being updated, so a nested paint call does not run
		// the update a second time.
		if (!needsInit && !this.frameInProgress) {
			this.frameInProgress = true;
			// Each flash counts up once per frame until 126; slots 18 and up are negated after
			// counting and reset to 0 on the next frame, so they end one frame after being
			// counted.
			for (int i = 0; i < flashCount; ++i) {
				this.prevFlashes[i] = this.flashes[i];
				if (this.flashes[i] == 0) continue;
				if (this.flashes[i] < 0) {
					this.flashes[i] = 0;
					continue;
				}
				if (this.flashes[i] >= 126) continue;
				this.flashes[i] = (byte) (this.flashes[i] + 1);
				if (i < 18) continue;
				this.flashes[i] = (byte) (-this.flashes[i]);
			}
			// A shake clears the flashes each frame; the value 0x7FFFFFFF never counts down.
			if (shakeTime > 0) {
				if (shakeTime != 0x7FFFFFFF) {
					shakeTime -= this.frameDelta;
				}
				resetFlashes();
			}
			
			// pendingAction2 1 sets touch type 4 and 2 sets 0 before the touch events; a buffered
			// touch then replaces it.
			switch (this.pendingAction2) {
			case 1: {
				processInput(4);
				break;
			}
			case 2: {
				processInput(0);
			}
			}
			// prevCursor keeps the point of the previous frame.
			this.prevCursorX = this.savedCursorX;
			this.prevCursorY = this.savedCursorY;
			// At most one touch event is handled per frame, in the order press, release, drag.
			// Handling a release also drops a pending drag.
			if (this.pendingPress) {
				processInput(1);
				this.pendingPress = false;
			} else if (this.pendingRelease) {
				processInput(2);
				this.pendingRelease = false;
				this.pendingDrag = false;
			} else if (this.pendingDrag) {
				processInput(3);
				this.pendingDrag = false;
			} else {
				processInput(0);
			}
			this.savedCursorX = this.curCursorX;
			this.savedCursorY = this.curCursorY;
			this.frameTimeNow = System.currentTimeMillis();
			// frameDelta is clamped to 0..1000 ms, so a long stall advances timers by at most a
			// second.
			this.frameDelta = (int) (this.frameTimeNow - lastPaintTime);
			if (this.frameDelta < 0) {
				this.frameDelta = 0;
			}
			if (this.frameDelta > 1000) {
				this.frameDelta = 1000;
			}
			lastPaintTime = this.frameTimeNow;
			this.totalElapsed += this.frameDelta;
			++this.frameCounter;
			try {
				backGraphics = graphics;
				screenGraphics = graphics;
				runGameFrame();
			} catch (Exception exception) {
				runState = -1;
			}
			this.frameInProgress = false;
			paintGraphics = null;
			return;
		}
	}

	/**
	 * Stores the URL and starts a GameLoop thread, so the frame does not wait; launchPendingUrl is
	 * the method that hands the stored URL to the platform.
	 */
	static final void openUrl(String url) {
		urlPending = true;
		pendingUrl = url;
		new Thread(new GameLoop()).start();
	}

	/**
	 * Passes the stored URL to platformRequest; errors are ignored.
	 */
	static final void launchPendingUrl() {
		urlPending = false;
		if (pendingUrl != null) {
			try {
				midlet.platformRequest(pendingUrl);
			} catch (Exception e) {
			}
		}
	}
	
	// Clears both flash buffers
	private static void resetFlashes() {
		if (prevFlashes != null && flashes != null) {
			for(int i = 0; i < flashCount; ++i) {
				prevFlashes[i] = 0;
				flashes[i] = 0;
			}
		}
	}

	// Misc helper methods
	static void debugLog(String s) {
	}
	
	/**
	 * randomRange(0, 10) with a draw of 37 gives 7.
	 */
	static int randomRange(int min, int max) {
		if (max == min) {
			return max;
		}
		int r = random.nextInt();
		if (r < 0) {
			r = -r;
		}
		// The result lies in [min, max), or is min when the bounds are equal.
		return min + r % (max - min);
	}
	
	// Reads a resource; compressed resources are unpacked with an LZMA range decoder
	private static byte[] loadResource(int index) {
		// Reads item index of the open pack as bytes. Plain items are copied; compressed ones
		// carry a 13-byte header (a property byte, then 4 bytes not read here, then the size, of
		// which bytes 5 to 8 are read) and are unpacked by the range decoder below. A failing
		// decode gives null.
		int size = seekToPosition(index);
		byte[] decompress = null;
		if (!compressedFlag) {
			decompress = new byte[size];
			readFully(decompress, 0, decompress.length);
		} else {
			try {
				// One byte more than the data, set to -1 below, so the decoder's refill reads have
				// a byte past the end.
				byte[] compressed = new byte[size + 1];
				readStreamFully(resourceStream, compressed, 0, size);
				
				// parse size of uncompressed chunk 
				int uncompressedSize = 0;
				for (int i = 0; i < 4; i++)
					uncompressedSize += (compressed[5 + i] & 0xFF) << (i << 3);
				
				// decode properties
				int propDecode = compressed[0] & 0xFF;
				// The property byte packs pb, lp and lc as (pb * 5 + lp) * 9 + lc: 93 gives pb 2,
				// lp 0, lc 3, and then 1846 + (768 << 3) = 7990 probabilities.
				int pb = propDecode / 45;
				int remainder = propDecode % 45;
				int lp = remainder / 9;
				int lc = remainder % 9;
				int probCount = 1846 + (768 << lc + lp);
				outputBuffer = new byte[uncompressedSize];
				probabilities = new short[probCount];
				int probBytes = probCount << 1;
				int requiredCount = 1846 + (768 << lc + lp);
				int state = 0;
				int prevIsMatch = 0;
				int prevByte = 0;
				int rep0 = 1;
				int rep1 = 1;
				int rep2 = 1;
				int rep3 = 1;
				int outPos = 0;
				int posMask = (1 << pb) - 1;
				int litPosMask = (1 << lp) - 1;
				if (probBytes >= requiredCount << 1) {
					for (int i = 0; i < requiredCount; i++)
						probabilities[i] = 1024;
					// rc_init()
					inputBuffer = compressed;
					inputLength = compressed.length;
					// Decoding starts after the 13-byte header; the first 5 bytes fill the code
					// value.
					inputPos = 13; // header size
					codeValue = 0L;
					rangeValue = 0xFFFFFFFFL;
					compressed[inputLength - 1] = -1;
					for (int i = 0; i < 5; i++) {
						codeValue = (codeValue << 8) | (inputBuffer[inputPos++] & 0xFF);
					}
					// Each pass decodes one literal or one match until the output is full.
					while (outPos < uncompressedSize) {
						int posState = outPos & posMask;
						// The match bit's probability depends on the state and the low pb bits of
						// the output position.
						if (decodeBit(0 + (state << 4) + posState) == 0) {
							// literal
							int litBase = 1846 + 768 * (((outPos & litPosMask) << lc) + ((prevByte & 0xFF) >> 8 - lc));
							// After a literal, states 0 to 3 go to 0, 4 to 9 drop by 3, and 10 and
							// 11 drop by 6.
							if (state < 4) {
								state = 0;
							} else if (state < 10) {
								state -= 3;
							} else {
								state -= 6;
							}
							// A literal right after a match is decoded against the byte at
							// distance rep0 until a bit differs, then as a plain literal.
							if (prevIsMatch != 0) {
								byte matchByte = outputBuffer[outPos - rep0];
								int symbol = 1;
								do {
									int matchBit = matchByte >> 7 & 1;
									matchByte <<= 1;
									int bit = decodeBit(litBase + (matchBit + 1 << 8) + symbol);
									symbol = symbol << 1 | bit;
									if (matchBit != bit) {
										for (; symbol < 256; symbol = symbol << 1 | decodeBit(litBase + symbol)) {}
										break;
									}
								} while (symbol < 256);
								prevByte = symbol & 0xFF;
								prevIsMatch = 0;
							} else {
								int symbol = 1;
								while ((symbol = symbol << 1 | decodeBit(litBase + symbol)) < 256) {}
								prevByte = symbol & 0xFF;
							}
							outputBuffer[outPos++] = (byte) prevByte;
							continue;
						}
						prevIsMatch = 1;
						int len;
						// Rep match: reuses one of the last four distances, shifting rep1 to rep3
						// so the one used becomes rep0.
						if (decodeBit(state + 192) == 1) {
							// repeated match
							if (decodeBit(state + 204) == 0) {
								if (decodeBit(240 + (state << 4) + posState) == 0) {
									// short rep: a single byte
									state = state < 7 ? 9 : 11;
									prevByte = outputBuffer[outPos - rep0] & 0xFF;
									outputBuffer[outPos++] = (byte) prevByte;
									continue;
								}
							} else {
								int distance;
								if (decodeBit(state + 216) == 0) {
									distance = rep1;
								} else {
									if (decodeBit(state + 228) == 0) {
										distance = rep2;
									} else {
										distance = rep3;
										rep3 = rep2;
									}
									rep2 = rep1;
								}
								rep1 = rep0;
								rep0 = distance;
							}
							len = decodeLength(1332, posState);
							state = state < 7 ? 8 : 11;
						} else {
							// new match
							rep3 = rep2;
							rep2 = rep1;
							rep1 = rep0;
							// New match: the distance slot comes from a 6-bit tree chosen by the
							// length (capped at 3); slots 4 and above add direct and reverse-coded
							// bits.
							state = state < 7 ? 7 : 10;
							len = decodeLength(818, posState);
							int posSlot;
							if ((posSlot = decodeBitTree(432 + ((len < 4 ? len : 3) << 6), 6)) >= 4) {
								int numDirectBits = (posSlot >> 1) - 1;
								int base = (2 | posSlot & 1) << numDirectBits;
								if (posSlot < 14) {
									rep0 = base + decodeReverseBits(base + 688 - posSlot - 1, numDirectBits);
								} else {
									// rc_direct_decode
									int count = numDirectBits - 4;
									long range = rangeValue;
									long code = codeValue;
									int direct = 0;
									// Direct bits are decoded without probabilities, halving the
									// range for each.
									for (int i = count; i > 0; i--) {
										range >>= 1;
										direct <<= 1;
										if (code >= range) {
											code -= range;
											direct |= 1;
										}
										if (range < 16777216L) {
											range <<= 8;
											code = code << 8 | inputBuffer[inputPos++] & 0xFF;
										}
									}
									rangeValue = range;
									codeValue = code;
									rep0 = base + (direct << 4) + decodeReverseBits(802, 4);
								}
							} else {
								rep0 = posSlot;
							}
							// Distances are coded less one.
							rep0++;
						}
						// The shortest match is 2 bytes; the copy stops at the end of the output.
						len += 2;
						do {
							prevByte = outputBuffer[outPos - rep0] & 0xFF;
							outputBuffer[outPos++] = (byte) prevByte;
						} while (--len > 0 && outPos < uncompressedSize);
					}
				}
				// The decoder tables are dropped after each item.
				probabilities = null;
				inputBuffer = null;
				System.gc();
				bytesConsumed += size;
				decompress = outputBuffer;
				outputBuffer = null;
			} catch(Exception e) { }
		}
		return decompress;
	}
	private static int[][] grids;
	public static int state;
	static int counter;
	public static int mode;
	static boolean enabled;
	public static long startTime;
	public static long lastTime;
	public static int selection;
	static byte flags;
	public static String message;
	public static int total;
	public static short[] shortValues;
	static int[] values;
	private static BitmapFont font;
	public static Graphics graphics = null;
	private static int[] blockPositions;

	// Reads the table of item offsets for the current block
	private static void buildBlockPositions() {
		// Reads the item offsets of the current block: one 4-byte little-endian offset per item
		// plus an end offset, so item i spans offsets i to i + 1.
		int blockSize;

		// The last block runs to itemCount. With offsets {0, 10} and itemCount 25, block 0 holds
		// 10 items and block 1 holds 15.
		if( currentBlock == blockCount - 1 )
			blockSize = itemCount - indexOffsets[currentBlock];
		else
			blockSize = indexOffsets[currentBlock + 1] - indexOffsets[currentBlock];

		blockPositions = new int[blockSize + 1];

		for( int i = 0; i < blockSize + 1;  i++ )
			blockPositions[i] = (readUnsignedByte() & 0xff) | ((readUnsignedByte() & 0xff) << 8) | ((readUnsignedByte() & 0xff) << 16) | ((readUnsignedByte() & 0xff) << 24);
	}

	/**
	 * Resources are looked up through String's class; a name starting with '/' is taken from the
	 * root of the archive.
	 */
	private static InputStream openResource( String resName ) {
		return "".getClass().getResourceAsStream( resName );
	}

	/**
	 * Opens pack name and reads its header: item count, block count and the first item of each
	 * block, all 2-byte little-endian, then block 0's item offsets. A name already open is kept as
	 * it is.
	 */
	static final void loadResource( String name ) {
		loadState = 1;

		if( currentResource == null || name == null || name.compareTo(currentResource) != 0 ) {
			releaseResources();

			currentResource = name;

			resourceBytes = null;
			streamOffset = 0;

			resourceStream = openStream( currentResource );

			itemCount = (short)readUnsignedShort();
			indexOffsets = new short[blockCount = (short)readUnsignedShort()];

			for( int i = 0; i < blockCount; i++ )
				indexOffsets[i] = (short)readUnsignedShort();

			currentBlock = 0;

			buildBlockPositions();
		}
	}

	/**
	 * Stream by loadState: 3 reads the byte copy from streamOffset, 1 opens the resource; other
	 * values give null.
	 */
	private static InputStream openStream( String resName ) {
		InputStream istr = null;

		if( loadState == 3 )
			istr = new ByteArrayInputStream( resourceBytes, streamOffset, resourceBytes.length - streamOffset );
		else if( loadState == 2 ){

		}
		else if( loadState == 1 )
			istr = openResource( resName );

		return istr;
	}

	/**
	 * Closes the pack stream; later item reads reopen it through seekToPosition.
	 */
	static final void releaseResources() {
		closeStream();

		if( loadState == 3 )
			resourceBytes = null;

		System.gc();
	}

	private static final void closeStream() {
		if( resourceStream != null ) {
			try { resourceStream.close(); } catch( Exception ignored ) { }

			resourceStream = null;
		}

		bytesConsumed = 0;
	}

	// Positions the stream at the given item and returns its remaining size
	private static int seekToPosition( int position )
	{
		// Moves the stream to item position and returns its size without its flag byte. The block
		// is the last one whose first item is at most position: offsets {0, 10} put item 12 in
		// block 1 at local index 2. Block 0 is the named file, block b the name plus "." + b, e.g.
		// "/EN.1". Backward moves reopen the file, forward moves skip.
		int newBlock;

		for( newBlock = blockCount - 1; newBlock >= 0 && indexOffsets[newBlock] > position; --newBlock )
			;

		// A block change reopens: block 0 through loadResource, which reads the header again,
		// other blocks directly with their own offsets.
		if( currentBlock != newBlock )	{
			currentBlock = newBlock;

			releaseResources();

			if( currentBlock == 0 ) {
				String saveResource = currentResource;

				currentResource = null;

				loadResource( saveResource );
			}
			else{
				resourceStream = openStream( currentResource + "." + currentBlock  );
				buildBlockPositions();
			}
		}
		else if( resourceStream == null ) {
			if( currentBlock == 0 ) {
				String saveResource = currentResource;

				currentResource = null;

				loadResource( saveResource );
			}
			else
				resourceStream = openStream( currentResource + "." + currentBlock  );
		}

		int blockIndex = position - indexOffsets[currentBlock];

		int itemOffset = blockPositions[blockIndex];
		int itemEnd = blockPositions[blockIndex + 1];
		int itemSize = itemEnd - itemOffset;

		// A position behind the stream reopens the file and skips from its start; otherwise only
		// the gap is skipped.
		if( bytesConsumed != itemOffset ) {
			if( bytesConsumed > itemOffset )	{
				closeStream();

				if( currentBlock == 0 )
					resourceStream = openStream( currentResource );
				else
					resourceStream = openStream( currentResource + "." + currentBlock );
			}
			else
				itemOffset -= bytesConsumed;

			skipBytes( itemOffset );
		}

		compressedFlag = false;

		if( itemSize > 0 )	{
			lastByte = readUnsignedByte() & 0xff;

			if( lastByte >= 127 ) {
				lastByte -= 127;
				compressedFlag = true;
			}

			--itemSize;
		}

		return itemSize;
	}

	/**
	 * Same as loadResource(int).
	 */
	static final byte[] readBlockBytes( int index ) {
		return loadResource( index );
	}

	/**
	 * Skips forward: on a byte copy (loadState 3) with stream skip, otherwise by reading into the
	 * 256-byte scratch buffer, which keeps bytesConsumed in step.
	 */
	private static void skipBytes( int skipCount ) {
		if( skipCount == 0 )
			return;

		if( loadState == 3 )	{
			bytesConsumed += skipCount;
			try { while( skipCount > 0 )
				skipCount -= resourceStream.skip( skipCount );
			}
			catch( Exception ignored ) { }
		}
		else	{
			if( skipBuffer == null )
				skipBuffer = new byte[256];

			for( ; skipCount > 256; skipCount -= 256 )
				readFully( skipBuffer, 0, 256 );

			if( skipCount > 0 )
				readFully( skipBuffer, 0, skipCount );
		}
	}

	/**
	 * One byte from the pack stream; a failed read gives 0, and bytesConsumed counts every call.
	 */
	private static int readUnsignedByte()  {
		int ret = 0;

		try { ret = resourceStream.read(); }
		catch( Exception ignored ) { }

		++bytesConsumed;

		return ret;
	}

	/**
	 * 2-byte little-endian value.
	 */
	private static int readUnsignedShort()  {
		return (readUnsignedByte() & 0xff) | ((readUnsignedByte() & 0xff) << 8);
	}

	/**
	 * Reads len bytes; bytesConsumed grows by len whatever was read.
	 */
	private static int readFully( byte buffer[], int pos, int len )  {
		int readbytes = 0;
		int remaining = len;

		try {
			while( remaining > 0 ) {
				int count = resourceStream.read( buffer, readbytes, remaining );

				remaining -= count;
				readbytes += count;
			}
		}
		catch( Exception ignored ) { }

		bytesConsumed += len;

		return len;
	}

	/**
	 * Reads item index as a typed value (readValue). A compressed item is unpacked first; a plain
	 * one is parsed from the stream and its bytes are added to bytesConsumed.
	 */
	static final Object readObject( int index ) {
		seekToPosition( index );

		readCount = 0;

		Object result;

		if( compressedFlag )  {
			byte[] temp = loadResource( index );

			result = readValue( new ByteArrayInputStream(temp) );
		}
		else
		{
			result = readValue( resourceStream );
			bytesConsumed += readCount;
		}

		return result;
	}

	/**
	 * Loads the string table of resource name once: a count byte, then each string as a length
	 * byte and its bytes, so at most 255 strings of 255 bytes. The open pack stream and its byte
	 * count are restored afterwards.
	 */
	static void loadStringTable( String name ) {
		if( dataChunks != null ) return;

		InputStream saveStream = resourceStream;
		int saveConsumed = bytesConsumed;

		resourceStream = openStream(name);
		dataChunks = new byte[readUnsignedByte()][];

		for( int i = 0; i < dataChunks.length; ++i )  {
			int size = readUnsignedByte();
			dataChunks[i] = new byte[size];

			readFully(dataChunks[i], 0, size);
		}

		try { resourceStream.close(); } catch( Exception ignored ) { }
		resourceStream = saveStream;
		bytesConsumed = saveConsumed;
	}
	/**
	 * UTF-8 string at index; an index past the table or a decoding error gives "".
	 */
	static String getString( int index ) {
		if( index >= dataChunks.length ) return "";

		try	 {
			return new String( dataChunks[index], "UTF-8");
		}
		catch( Exception ignored ) {
			return "";
		}
	}

	// Range decoder: decodes one bit and adapts its probability
	private static int decodeBit( int index ) {
		// Splits the range by the bit's 11-bit probability. A 0 keeps the lower part and moves the
		// probability 1/32 toward 2048; a 1 takes the upper part and moves it 1/32 toward 0. A
		// range under 2^24 pulls in the next input byte.
		long bound = (rangeValue >> 11) * probabilities[index];
		int bit;

		if( codeValue < bound ) 	{
			rangeValue = bound;
			probabilities[index] += (2048 - probabilities[index]) >> 5;
			bit = 0;
			if( rangeValue < 1<<24 )  	{
				codeValue = (codeValue << 8) | (inputBuffer[inputPos++] & 255);
				rangeValue <<= 8;
			}
		}
		else  {
			rangeValue -= bound;
			codeValue -= bound;
			probabilities[index] -= probabilities[index] >> 5;
			bit = 1;
			if( rangeValue < 1<<24 ) {
				codeValue = (codeValue << 8) | (inputBuffer[inputPos++] & 255);
				rangeValue <<= 8;
			}
		}

		return bit;
	}
	/**
	 * Reads numBits bits, high bit first, through a tree of probabilities at base; 3 bits give 0
	 * to 7.
	 */
	private static int decodeBitTree( int base, int numBits ) {
		int i =  1;

		for( int j = numBits; j > 0; --j )
			i = 2 * i + decodeBit(base + i);

		return i - (1 << numBits);
	}

	/**
	 * Length in three bands: 0 to 7 and 8 to 15 per position state, 16 to 271 shared.
	 */
	private static int decodeLength( int indexBase, int posState ) {
		int len;

		if( decodeBit(indexBase) == 0 )
			len = decodeBitTree(indexBase + 2 + (posState << 3), 3);
		else if( decodeBit(indexBase + 1) == 0 )
			len = 8 + decodeBitTree(indexBase + 2 + 128 + (posState << 3), 3);
		else
			len = 16 + decodeBitTree(indexBase + 2 + 128 + 128, 8);

		return len;
	}

	/**
	 * Reads numBits bits, low bit first: bits 1, 0, 1 in that order give 5.
	 */
	private static int decodeReverseBits( int base, int numBits )  {
		int i = 1;
		int result = 0;

		for( int j = 0; j < numBits; ++j )	{
			int k = decodeBit(base + i);

			i = 2 * i + k;
			result |= k << j;
		}

		return result;
	}

	/**
	 * Clip start in the turned frame: the device clip y is the logical x.
	 */
	static final int getClipStart( javax.microedition.lcdui.Graphics g, boolean yAxis ) {
		return yAxis ? g.getClipY() : g.getClipX();
	}

	/**
	 * Logical y of the clip, undoing the reflection: portraitWidth - clipX - clipWidth.
	 */
	static final int getClipEnd( javax.microedition.lcdui.Graphics g, boolean yAxis )
	{
		return yAxis ? BitmapFont.portraitWidth - g.getClipX() - g.getClipWidth() : g.getClipY();
	}

	/**
	 * Device clip height, the logical width.
	 */
	static final int getClipExtent( javax.microedition.lcdui.Graphics g, boolean yAxis )
	{
		return yAxis ? g.getClipHeight() : g.getClipWidth();
	}

	/**
	 * Device clip width, the logical height.
	 */
	static final int getClipSize( javax.microedition.lcdui.Graphics g, boolean yAxis )
	{
		return yAxis ? g.getClipWidth() : g.getClipHeight();
	}

	/**
	 * These helpers draw in a frame turned a quarter turn: y is reflected against
	 * BitmapFont.portraitWidth and becomes x, x becomes y, and width and height swap.
	 */
	static final void clipRectMirrored( javax.microedition.lcdui.Graphics g, int x, int y, int width, int height, boolean yAxis ) {
		g.clipRect(BitmapFont.portraitWidth - y - height, x, height, width);
	}

	static final void setClipMirrored( javax.microedition.lcdui.Graphics g, int x, int y, int width, int height, boolean yAxis ) {
		g.setClip(BitmapFont.portraitWidth - y - height, x, height, width);
	}

	static final void drawLineMirrored( javax.microedition.lcdui.Graphics g, int x, int y, int xe, int ye, boolean yAxis ) {
		// Lines reflect against portraitWidth - 1, the last device column.
		g.drawLine( BitmapFont.portraitWidth - y - 1, x, BitmapFont.portraitWidth - ye - 1, xe);
	}

	static final void fillRectMirrored( javax.microedition.lcdui.Graphics g, int x, int y, int width, int height, boolean yAxis ) {
		// With portraitWidth W, a 30 by 5 rectangle at (10, 20) lands at device (W - 25, 10), 5
		// wide and 30 high.
		g.fillRect(BitmapFont.portraitWidth - y - height, x, height, width);
	}

	static final void drawRectMirrored( javax.microedition.lcdui.Graphics g, int x, int y, int width, int height, boolean yAxis ) {
		g.drawRect(BitmapFont.portraitWidth - y - height - 1, x, height, width);
	}

	static final void drawRoundRectMirrored( javax.microedition.lcdui.Graphics g, int x, int y, int width, int height, int cr, int ca, boolean yAxis ) {
		// The two round-rectangle helpers reflect against screenHeight instead of portraitWidth
		// and pass the arc sizes swapped.
		g.drawRoundRect(screenHeight - y - height, x, height, width, ca, cr);
	}

	static final void fillRoundRectMirrored( javax.microedition.lcdui.Graphics g, int x, int y, int width, int height, int cr, int ca, boolean yAxis ) {
		g.fillRoundRect(screenHeight - y - height, x, height, width, ca, cr);
	}

	static final void fillArcMirrored( javax.microedition.lcdui.Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle, boolean yAxis ) {
		// Arcs start 90 degrees earlier to match the turned frame.
		g.fillArc((BitmapFont.portraitWidth - y) - height, x, height, width, startAngle - 90, arcAngle);
	}

	static final void drawArcMirrored( javax.microedition.lcdui.Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle, boolean yAxis ) {
		g.drawArc((BitmapFont.portraitWidth - y) - height, x, height, width, startAngle - 90, arcAngle);
	}

	static final void drawImageSafe( javax.microedition.lcdui.Graphics g, javax.microedition.lcdui.Image img, int x, int y, int anchor, boolean yAxis ) {
		try {
			// The image is always anchored at TOP|LEFT. Any exception, such as from a null image,
			// is swallowed.
			g.drawImage( img, x, y, Graphics.TOP | Graphics.LEFT );
		}
		catch( Exception ignored ) {
		}
	}

	/**
	 * Outlines the triangle, then fills it, in the turned frame.
	 */
	static final void fillTriangleMirrored( javax.microedition.lcdui.Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, boolean yAxis ) {
		drawLineMirrored( g, x1, y1, x2, y2, true );
		drawLineMirrored( g, x1, y1, x3, y3, true );
		drawLineMirrored( g, x3, y3, x2, y2, true );

		g.fillTriangle(BitmapFont.portraitWidth - y1 - 1, x1, BitmapFont.portraitWidth - y2 - 1, x2, BitmapFont.portraitWidth - y3 - 1, x3);
	}

	/**
	 * Draws pixel data in the turned frame. With rotate, the transform gains the quarter-turn bit
	 * (or, if it had it, loses it with both flip bits inverted) and the position is turned like
	 * the other helpers; a non-zero transform is then applied to the pixels by
	 * BitmapFont.transformPixels before drawRGB.
	 */
	static final void drawRgbMirrored( javax.microedition.lcdui.Graphics g, int[] rgbData, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha, boolean yAxis, int transform, int anchor, boolean rotate ) {
		if( rotate ) {
			int mirroredExtent = height;

			// A rotated transform swaps the meaning of both flip bits
			if(( transform & 4 ) != 0 ) {
				mirroredExtent = width;

				int bits = transform & ~4;

				if(( bits & 2 ) != 0 )
					bits &= ~2;
				else
					bits |= 2;

				if(( bits & 1 ) != 0 )
					transform = bits & ~1;
				else
					transform = bits | 1;
			}
			else
				transform |= 4;

			int oldX = x;
			x = BitmapFont.portraitWidth - y - mirroredExtent;
			y = oldX;
		}

		if( transform != 0 ) {
			int savedWidth = 0;

			// A quarter-turned copy swaps width and height and uses the new width as its row
			// length.
			if(( transform & 4 ) != 0 ) {
				savedWidth = width;
				width = height;
				height = scanlength;
				scanlength = width;
			}

			rgbData = BitmapFont.transformPixels( rgbData, width, height, transform, null );

			if(( transform & 4 ) != 0 )
				height = savedWidth;
		}

		g.drawRGB( rgbData, offset, scanlength, x, y, width, height, processAlpha );
	}

	static final void getImageRgb( javax.microedition.lcdui.Image image, int[] rgbData, int offset, int scanlength, int x, int y, int width, int height ) {
		image.getRGB( rgbData, offset, scanlength, x, y, width, height );
	}

	/**
	 * The write helpers store little-endian and return the position after the value: writeInt(a,
	 * 3, 0x01020304) puts 04 03 02 01 at 3 to 6 and returns 7.
	 */
	static int writeByte(byte[] arr, int pos, byte val) {
		arr[pos++] = val;
		return pos;
	}

	static int writeShort(byte[] arr, int pos, short val) {
		arr[pos++] = (byte)val;
		arr[pos++] = (byte)(val >>> 8);
		return pos;
	}

	static int writeInt(byte[] array, int pos, int val) {
		array[pos++] = (byte) (val);
		array[pos++] = (byte) (val >>> 8);
		array[pos++] = (byte) (val >>> 16);
		array[pos++] = (byte) (val >>> 24);

		return pos;
	}

	static int writeLong(byte[] array, int pos, long val) {
		array[pos++] = (byte) ((val) & 0xFF);
		array[pos++] = (byte) ((val >>> 8) & 0xFF);
		array[pos++] = (byte) ((val >>> 16) & 0xFF);
		array[pos++] = (byte) ((val >>> 24) & 0xFF);
		array[pos++] = (byte) ((val >>> 32) & 0xFF);
		array[pos++] = (byte) ((val >>> 40) & 0xFF);
		array[pos++] = (byte) ((val >>> 48) & 0xFF);
		array[pos++] = (byte) ((val >>> 56) & 0xFF);

		return pos;
	}

	static byte readByte(byte[] array, int pos) {
		return (array[pos]);
	}

	/**
	 * The read helpers are the inverses, reading little-endian from pos.
	 */
	static short readShort(byte[] array, int pos) {
		return (short) ( (array[pos++] & 0xFF) | ((array[pos] & 0xFF) << 8) );
	}

	static int readInt(byte[] array, int pos) {
		return (array[pos++] & 0xFF) | ((array[pos++] & 0xFF) << 8) | ((array[pos++] & 0xFF) << 16) | ((array[pos] & 0xFF) << 24);
	}

	static long readLong(byte[] array, int pos) {
		return (long) (array[pos++] & 0xFF) | ((long) (array[pos++] & 0xFF) << 8) | ((long) (array[pos++] & 0xFF) << 16) | ((long) (array[pos++] & 0xFF) << 24) |
		       ((long) (array[pos++] & 0xFF) << 32) | ((long) (array[pos++] & 0xFF) << 40) | ((long) (array[pos++] & 0xFF) << 48) | ((long) (array[pos] & 0xFF) << 56);
	}

	static void copyArray(Object src, int srcOffset, Object dst, int dstOffset, int size) {
		System.arraycopy(src, srcOffset, dst, dstOffset, size);
	}

	/**
	 * Appends srcArray at pos and returns the position after it.
	 */
	static int writeByteArray(byte[] dstArray, int pos, byte[] srcArray) {
		copyArray( srcArray, 0, dstArray, pos, srcArray.length);
		pos += srcArray.length;

		return pos;
	}

	/**
	 * Copies dstArray.length bytes from srcArray starting at pos into dstArray.
	 */
	static int readByteArray(byte[] srcArray, int pos, byte[] dstArray) {
		copyArray(srcArray, pos, dstArray, 0, dstArray.length);
		pos += dstArray.length;

		return pos;
	}

	// Reads a typed value: header low bits give the element type, high nibble the element width or nesting
	private static Object readValue( InputStream inStream ) {
		// Parses one value: the header's low 3 bits give the type, bit 3 a 2-byte size instead of
		// 1, and the high 4 bits the label. 0x12 reads an int[] of 2-byte values with a 1-byte
		// size. Any read error gives null.
		Object result = null;

		try	 {
			int header = readStreamByte( inStream );

			int label = header >> 4;
			int type = header & 7;
			int size;

			if(( header & 8 ) != 0 )
				size = readStreamShort(inStream);
			else
				size = readStreamByte(inStream);

			switch( type )   {
				case 0:
					{
						byte[] arr = new byte[size];
						for( int i = 0; i < size; i++ )
							arr[i] = (byte)readStreamByte(inStream);

						result = arr;

						break;
					}
				case 1:
					{
						short[] arr = new short[size];

						// Label 0 stores each element as one signed byte.
						if( label == 0 )
							for( int i = 0; i < size; i++ )
								arr[i] = (byte)readStreamByte( inStream );
						else
							for( int i = 0; i < size; i++ )
								arr[i] = (short)readStreamShort( inStream );

						result = arr;

						break;
					}
				case 2:
					{
						int[] arr = new int[size];

						// Label 0 reads bytes, 1 two-byte values, others four-byte values, all
						// sign-extended to int.
						if( label == 0 )
							for( int i = 0; i < size; i++ )
								arr[i] = (byte)readStreamByte( inStream );
						else if( label == 1 )
							for( int i = 0; i < size; i++ )
								arr[i] = (short)readStreamShort( inStream );
						else
							for( int i = 0; i < size; i++ )
								arr[i] = readStreamInt( inStream );

						result = arr;

						break;
					}
				// Types 3 to 7 are arrays of nested values: type & 3 picks byte, short or int (3
				// is int), and label 2 makes the outer array two-dimensional, other labels
				// three-dimensional.
				default:
					{
						Object[] arr;
						switch( type & 3 ) 		{
							case 0:
								if( label == 2 )
									arr = new byte[size][];
								else
									arr = new byte[size][][];
								break;
							case 1:
								if( label == 2 )
									arr = new short[size][];
								else
									arr = new short[size][][];
								break;
							default:
								if( label == 2 )
									arr = new int[size][];
								else
									arr = new int[size][][];
								break;
						}

						for( int i = 0; i < size; i++ )
							arr[i] = readValue( inStream );

						result = arr;

						break;
					}
			}
		}
		catch( Exception ignored ) { }

		return result;
	}

	/**
	 * Counts only bytes actually read; end of stream returns -1.
	 */
	private static int readStreamByte( InputStream inStream ) throws IOException {
		int byteRead = inStream.read();

		if( byteRead >= 0 )
			readCount++;

		return byteRead;
	}

	private static int readStreamShort( InputStream inStream ) throws IOException {
		return (readStreamByte( inStream ) & 0xff) | ((readStreamByte( inStream ) & 0xff) << 8);
	}

	private static int readStreamInt( InputStream inStream ) throws IOException {
		return (readStreamByte( inStream ) & 0xff) | ((readStreamByte(inStream) & 0xff) << 8) | ((readStreamByte( inStream ) & 0xff) << 16) | ((readStreamByte( inStream ) & 0xff) << 24);
	}

	/**
	 * Reads count bytes and adds count to readCount.
	 */
	private static int readStreamFully( InputStream inStream, byte[] buffer, int pos, int count ) {
		int readbytes = 0;
		int remaining = count;

		try {
			while( remaining > 0 ) {
				int read = inStream.read( buffer, readbytes, remaining );

				remaining -= read;
				readbytes += read;
			}
		}
		catch( Exception ignored ) { }

		readCount += count;

		return count;
	}

	/**
	 * Unpacks ints to bytes little-endian: {0x04030201} gives 1, 2, 3, 4. With hasSize the last
	 * int is the true byte length, and a length beyond the array's bytes gives null.
	 */
	private static byte[] intsToBytes( int[] intArray, boolean hasSize, byte[] altArray ) {
		byte[] byteArray = null;

		int size = intArray.length << 2;
		int byteCapacity;

		// When set, the last element holds the real byte length
		if( hasSize )	{
			byteCapacity = size;
			size = intArray[intArray.length - 1];
			if( size > byteCapacity )
				return null;
		}

		byteArray = new byte[size];

		for( int i = 0; i < size; i++ )
			byteArray[i] = (byte)(intArray[i >>> 2] >>> ((i & 3) << 3));

		return byteArray;
	}

	/**
	 * Packs bytes into ints little-endian, rounding up: 5 bytes give 2 ints. addSize appends the
	 * byte length as one more int.
	 */
	private static int[] bytesToInts( byte[] byteArray, boolean addSize, int[] altArray ) {
		int[] intArray;

		int intCount = (byteArray.length & 3) == 0 ? byteArray.length >>> 2 : (byteArray.length >>> 2) + 1;

		if( addSize )	{
			intArray = new int[intCount + 1];
			intArray[intCount] = byteArray.length;
		}
		else
			intArray = new int[intCount];

		int size = byteArray.length;

		for( int i = 0; i < size; i++ )
			intArray[i >>> 2] |= (0xff & byteArray[i]) << ((i & 3) << 3);

		return intArray;
	}

    private static int[][] valueGrid;
    static int stateValue;
    public static int sharedValue;
    public static boolean sharedFlag;
    static boolean stateFlag;
    private static int[] valueList;
    private static long timeValue;
    static boolean runFlag;
    public static String sharedText;
    public static int sharedCount;
    static int stateCount;
    /**
     * Touch height that rotateTouch reflects against.
     */
    static int screenExtent = 240;
    private static Hashtable table;
    private static String textEncoding;
    /**
     * Text sections: packSlots maps a section to the pack id loaded for it (-1 when empty);
     * textData, textCounts and textOffsets hold each pack's bytes, entry count and end offsets.
     */
    private static int[] packSlots;
    private static byte[][] textData;
    private static int[] textCounts;
    private static int[][] textOffsets;
    private static int fillIndex;
    private static int[] fillColors;
    private static int[][] fillBuffers;
    /**
     * Bit n for key n; clearKey clears it.
     */
    static int keyStates;
    private static int keyLatches;
    /**
     * Touch phase of this frame: 0 none, 1 press, 2 lift, 3 drag, 4 from pendingAction2.
     */
    private static int touchType;
    static int touchX;
    /**
     * Last touch point, already turned into the logical frame by rotateTouch.
     */
    static int touchY;
    private static boolean pressed;
    private static boolean released;
    private static boolean dragged;

    // XXTEA encryption
    private static byte[] encrypt(byte[] encoded, byte[] key) {
        // Encrypts over ints: the byte length is appended as a last int so decrypt can trim the
        // padding, a short key is padded to four ints with zeros, and 6 + 52 / n rounds run; 8
        // bytes give n = 3 and 23 rounds.
        if (encoded.length == 0)
            return encoded;

        int[] v = bytesToInts(encoded, true, null);
        int[] k = bytesToInts(key, false, null);
        int n = v.length;
        if( n >= 2)
        {
            if( k.length < 4)
            {
                int k2[] = new int[4];
                System.arraycopy( k, 0, k2, 0, k.length);
                k = k2;
            }
            int _y = v[ n - 1];
            int sum = 0;
            final int delta = 0x9e3779b9;
            int count = 6 + 52 / n;
            while( count-- > 0 )
            {	
                sum += delta;
                int e = (sum >>> 2) & 3;
                int p;
                for( p = 0; p < n - 1; p++)
                {
                    int _z = v[ p + 1];
                    int mx = ((_y >>> 5) ^ (_z << 2)) + ((_z >>> 3) ^ (_y << 4));
                    mx ^= (sum ^ _z) + (k[(p & 3) ^ e] ^ _y);
                    _y = v[ p] = (v[ p] + mx);
                }
                int _z = v[ 0];
                int mx = ((_y >>> 5) ^ (_z << 2)) + ((_z >>> 3) ^ (_y << 4));
                mx ^= (sum ^ _z) + (k[(p & 3) ^ e] ^ _y);
                _y = v[n - 1] = (v[ n - 1] + mx);
            }
        }
        encoded = intsToBytes(v, false, null);
        return encoded;    
    }

    // XXTEA decryption
    private static byte[] decrypt(byte[] encoded, byte[] key) {
        // Reverses encrypt: sum starts at delta times the rounds and falls to 0, then the trailing
        // length int trims the result; a length larger than the data gives null.
        if (encoded == null)
            return encoded;
        if (encoded.length == 0)
            return encoded;
        int[] v = bytesToInts(encoded, false, null);
        int[] k = bytesToInts(key, false, null);
        int n = v.length;
        int n5 = n - 1;
        if( n5 >= 1)
        {
            if( k.length < 4)
            {
                int k2[] = new int[4];
                System.arraycopy( k, 0, k2, 0, k.length);
                k = k2;
            }
            int _z = v[ 0];
            final int delta = 0x9e3779b9;
            int count = 6 + 52 / (n5 + 1);
            int sum = delta * count;
            while( sum != 0 )
            {	
                int e = (sum >>> 2) & 3;
                int p;
                for( p = n5; p > 0; p--)
                {	
                    int _y = v[ p - 1];
                    int z5 = _y >>> 5;
                    int y2 = _z << 2;
                    int mx = (z5 ^ y2) + (( _z >>> 3) ^ ( _y << 4));
                    mx ^= (sum ^ _z) + (k[(p & 3) ^ e] ^ _y);
                    _z = v[ p] = v[ p] - mx;
                }
                int _y = v[ n5];
                int z5 = _y >>> 5;
                int y2 = _z << 2;
                int mx = (z5 ^ y2) + ((_z >>> 3) ^ (_y << 4));
                mx ^= (sum ^ _z) + (k[(p & 3) ^ e] ^ _y);
                _z = v[ 0] = v[ 0] - mx;
                sum -= delta;
            }
        }
        encoded = intsToBytes(v, true, null);
        return encoded;
    }

    /**
     * Two-letter language code for index 0 to 17, null otherwise.
     */
    static String getLanguageCode(int lang) {
        switch (lang) {
        case 0:
            return "EN";
        case 1:
            return "DE";
        case 2:
            return "FR";
        case 3:
            return "IT";
        case 4:
            return "ES";
        case 5:
            return "BR";
        case 6:
            return "PT";
        case 7:
            return "JP";
        case 8:
            return "CN";
        case 9:
            return "KR";
        case 10:
            return "RU";
        case 11:
            return "TR";
        case 12:
            return "PL";
        case 13:
            return "CZ";
        case 14:
            return "NL";
        case 15:
            return "TH";
        case 16:
            return "VI";
        case 17:
            return "AR";
        default:
            return null;
        }
    }

    // reads a text pack: entry count, end offsets, then the text bytes
    private static int loadTextPack(InputStream in) {
        // Parses a text pack: pack id, entry count (capped at 1024), count end offsets, then all
        // text bytes. Entry i spans offsets i to i + 1, with offset 0 at the start; count 3 and
        // offsets {0, 5, 5, 12} give entries of 5, 0 and 7 bytes. A read error returns the id read
        // so far.
        int packId = 0;
        try {
            packId = readPackId(in);
            textCounts[packId] = readStreamInt(in);
            if (textCounts[packId] > 1024) {
                textCounts[packId] = 1024;
            }
            textOffsets[packId] = new int[textCounts[packId] + 1];
            for (int i = 1; i < textCounts[packId] + 1; ++i) {
                textOffsets[packId][i] = readStreamInt(in);
            }
            textData[packId] = new byte[textOffsets[packId][textCounts[packId]]];
            readStreamFully(in, textData[packId], 0, textData[packId].length);
        } catch (Exception ex) {
        }
        return packId;
    }

    // the pack id that leads a text pack
    private static int readPackId(InputStream in) throws java.io.IOException {
        return readStreamInt(in);
    }

    // key holds the pack in its upper bits and the entry in its lower 10 bits
    private static String findText(int key) {
        String text = null;
        // Key 11307 is pack 11, entry 43. An unloaded pack or an entry out of range gives null, as
        // does an empty entry.
        int pack = (key >> 10);
        int entry = (key & 0x03ff);
        try {
            int length = textOffsets[pack][entry + 1] - textOffsets[pack][entry];
            if (length == 0) {
                return null;
            }
            text = new String(textData[pack], textOffsets[pack][entry], length, encoding);
        } catch (Exception ex) {
        }
        return text;
    }

    /**
     * Frees the pack held for section and marks the section empty.
     */
    private static void unloadTextPack(int section) {
        if (packSlots == null)
            return;
        int packId = packSlots[section];
        if (packId == -1)
            return;
        textOffsets[packId] = null;
        textData[packId] = null;
        textCounts[packId] = 0;
        packSlots[section] = -1;
    }

    // replaces each %s0..%s9 with the matching argument
    static String format(String s, String[] args) {
        // "%s0 has %s1" with {"A", "B"} gives "A has B"; a '%' not followed by s and a digit stays
        // in the text, and a string without '%' comes back as it is.
        if (s.indexOf('%') < 0)
            return s;
        String full = "";
        int startIndex = 0, endIndex = 0;
        endIndex = -1;
        do {
            endIndex = s.indexOf('%', endIndex);
            if (endIndex < 0 || endIndex == s.length() - 1) {
                full = full + s.substring(startIndex);
                endIndex = -1;
                continue;
            }
            char c = s.charAt(endIndex + 1);
            if (c != 's') {
                endIndex++;
                continue;
            }
            int digit = -1;
            if (endIndex + 2 < s.length()) {
                digit = s.charAt(endIndex + 2) - '0';
            }
            if (digit < 0 || digit > 9) {
                endIndex++;
                continue;
            }
            full = full + s.substring(startIndex, endIndex) + args[digit];
            startIndex = endIndex + 2 + 1;
            endIndex = startIndex;
        } while (endIndex >= 0);
        return full;
    }

    private static void close() {
        if (recordStore == null)
            return;
        try {
            recordStore.closeRecordStore();
        } catch (RecordStoreException rse) {
        }
        recordStore = null;
    }

    /**
     * Opens the named store, creating it when missing.
     */
    private static void open(String name) throws RecordStoreException {
        recordStore = RecordStore.openRecordStore(name, true);
    }

    static byte[] loadRecord(String name) {
        String key = "";
        byte[] k = null;

        if( !"".equals( key) && key != null)
            k = key.getBytes();

        return readRecord(name, k);
    }

    /**
     * Reads record 1 of store name, null when it has none or cannot be opened, and closes the
     * store.
     */
    private static byte[] readRecord(String name, byte[] key) {
        byte[] encrypted = null;

        try {
            open(name);
            if (recordStore.getNumRecords() > 0) {
                encrypted = recordStore.getRecord(1);
            }
        } catch (RecordStoreException ex) {
            encrypted = null;
        }
        if (key != null) {
            encrypted = decrypt( encrypted, key);
        }
        close();

        return encrypted;
    }

    static void saveRecord(String name, byte[] saveb) {
        String key = "";
        byte[] k = null;

        if( !"".equals( key) && key != null)
            k = key.getBytes();
        writeRecord(name, saveb, 0, saveb.length, k);
    }

    /**
     * Writes saveb as record 1: replaces it when the store has records, else adds the first one.
     */
    private static void writeRecord(String name, byte[] saveb, int off, int len, byte[] key) {
        if (key != null) {
            saveb = encrypt(saveb, key);
            len = saveb.length;
        }

        try {
            open(name);
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, saveb, off, len);
            } else {
                recordStore.addRecord(saveb, off, len);
            }
        } catch (RecordStoreException ex) {
        }
        close();
    }

    // fills a 256-pixel buffer with the given colour
    static void setFillColor(int value) {
        // One cached colour: a colour not cached overwrites slot 0 and refills its 256 pixels,
        // while the cached colour reuses the buffer.
        int index;
        if (fillColors == null) {
            fillColors = new int[1];
            fillBuffers = new int[1][];
        }
        index = -1;
        for (int i = 0; i < fillColors.length; ++i) {
            if (fillColors[i] == value) {
                index = i;
                break;
            }
        }
        if (index == -1 || fillBuffers[index] == null) {
            fillIndex++;
            index = 0;
            fillColors[index] = value;
            if (fillBuffers[index] == null) {
                fillBuffers[index] = new int[256];
            }
            int i = 256;
            while (i > 0) {
                fillBuffers[index][--i] = value;
            }
        }
        fillIndex = index;
    }

    // fills the clipped area with the current fill buffer in 16x16 tiles
    static void fillBlended(Graphics g, int x, int y, int width, int height) {
        // Fills the rectangle cut to the clip with the fill buffer's pixels, in one drawRGB under
        // 256 pixels and in 16 by 16 tiles otherwise, then restores the clip.
        int cx = getClipStart(g, true);
        int cy = getClipEnd(g, true);
        int cw = getClipSize(g, true);
        int ch = getClipExtent(g, true);

        int clippedWidth, clippedHeight, clippedX, clippedY;
        clippedX = ( x > cx) ? x : cx;
        clippedY = ( y > cy) ? y : cy;
        clippedWidth = ( x + width < cx + cw) ? x + width : cx + cw;
        clippedWidth -= clippedX;
        clippedHeight = ( y + height < cy + ch)? y + height : cy + ch;
        clippedHeight -= clippedY;

        if( clippedWidth > 0 && clippedHeight > 0)
        {
            setClipMirrored(g, clippedX, clippedY, clippedWidth, clippedHeight, true);
            x = clippedX;
            // The y coordinate is flipped against BitmapFont.portraitWidth (the height) before drawing.
            y = BitmapFont.portraitWidth - clippedY - clippedHeight;
            width = clippedWidth;
            height = clippedHeight;
            if( height * width < 256){
                drawRgbMirrored(g, fillBuffers[fillIndex], 0, height, y, x, height, width, true, true, 0, -1, false);
            }
            else {
                int row, col, ey, ex;
                ey = y + height;
                ex = x + width;
                for( row = y; row < ey; row += 16)
                {
                    for( col = x; col < ex; col += 16)
                    {
                        drawRgbMirrored(g, fillBuffers[fillIndex], 0, 16, row, col, 16, 16, true, true, 0, -1, false);
                    }
                }
            }
            setClipMirrored(g, cx, cy, cw, ch, true);
        }
    }

    // a see-through dark panel over a rectangle of the landscape picture (the world under the
    // item-use mode), turned as yAxis asks. fillBlended's drawRGB blends on a phone, but the
    // emulator copies the pixels (alpha and clip dropped: a black screen), so the panel is a
    // see-through 16x16 image drawn in tiles, which both blend.
    private static Image panelTile;

    /**
     * Darkens a rectangle with a half-transparent black 16 by 16 image, created once from fill
     * colour 0x80000000 and tiled over the turned rectangle; the device clip is restored
     * afterwards.
     */
    static void drawPanel(Graphics g, int x, int y, int width, int height, boolean yAxis) {
        if (panelTile == null) {
            setFillColor(0x80000000);
            panelTile = Image.createRGBImage(fillBuffers[fillIndex], 16, 16, true);
        }
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        setClipMirrored(g, x, y, width, height, yAxis);
        // The loops run over width for device y and over height for device x, since the frame is
        // turned.
        for (int ty = 0; ty < width; ty += 16) {
            for (int tx = 0; tx < height; tx += 16) {
                g.drawImage(panelTile, BitmapFont.portraitWidth - y - height + tx, x + ty, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * Clears key n in keyStates, and in keyLatches only for keys 0 to 4.
     */
    static final void clearKey(int n, boolean key2) {
        keyStates &= ~(1 << n);
        if( ((1 << n) & 0x1f) != 0)
            keyLatches &= ~(1 << n);
    }

    /**
     * Fills a two-colour gradient with 1-pixel lines in the turned frame, stepping each channel in
     * 16.16 fixed point: 11 lines from red 0 to 100 step by 10. Types 4, 8, 16 and 32 put col1 at
     * the right, left, bottom or top; other types draw nothing.
     */
    static void fillGradient(Graphics g, int x, int y, int width, int height, int col1, int col2, int type) {
        int s_r, s_g, s_b;
        int s_r2, s_g2, s_b2;
        int dr, dg, db, sr, sg, sb, red, green, blue, right, bottom, i, len;

        s_r = ( col1 >> 16) & 0xff;
        s_g = ( col1 >> 8) & 0xff;
        s_b = ( col1 ) & 0xff;
        s_r2 = ( col2 >> 16) & 0xff;
        s_g2 = ( col2 >> 8) & 0xff;
        s_b2 = ( col2 ) & 0xff;

        dr = s_r2 - s_r;
        dg = s_g2 - s_g;
        db = s_b2 - s_b;

        right = x + width - 1;
        bottom = y + height - 1;
        sr = s_r << 16;
        sg = s_g << 16;
        sb = s_b << 16;

        switch( type)
        {
            case 4: // col1 at the right edge
                len = right - x;
                dr = ( dr << 16) / len;
                dg = ( dg << 16) / len;
                db = ( db << 16) / len;
                for( i = right; i >= x; i--){
                    blue = sb >> 16;
                    green = sg >> 16;
                    red = sr >> 16;
                    g.setColor( ( red << 16) | ( green << 8) | blue);
                    drawLineMirrored( g, i, y, i, bottom, true);
                    sr += dr;
                    sg += dg;
                    sb += db;
                }
                break;
            case 8: // col1 at the left edge
                len = right - x;
                dr = ( dr << 16) / len;
                dg = ( dg << 16) / len;
                db = ( db << 16) / len;
                for( i = x; i <= right; i++){
                    blue = sb >> 16;
                    green = sg >> 16;
                    red = sr >> 16;
                    g.setColor( ( red << 16) | ( green << 8) | blue);
                    drawLineMirrored( g, i, y, i, bottom, true);
                    sr += dr;
                    sg += dg;
                    sb += db;
                }
                break;
            case 0x10: // col1 at the bottom edge
                len = bottom - y;
                dr = ( dr << 16) / len;
                dg = ( dg << 16) / len;
                db = ( db << 16) / len;
                for( i = bottom; i >= y; i--){
                    blue = sb >> 16;
                    green = sg >> 16;
                    red = sr >> 16;
                    g.setColor( ( red << 16) | ( green << 8) | blue);
                    drawLineMirrored( g, x, i, right, i, true);
                    sr += dr;
                    sg += dg;
                    sb += db;
                }
                break;
            case 0x20: // col1 at the top edge
                len = bottom - y;
                dr = ( dr << 16) / len;
                dg = ( dg << 16) / len;
                db = ( db << 16) / len;
                for( i = y; i <= bottom; i++){
                    blue = sb >> 16;
                    green = sg >> 16;
                    red = sr >> 16;
                    g.setColor( ( red << 16) | ( green << 8) | blue);
                    drawLineMirrored( g, x, i, right, i, true);
                    sr += dr;
                    sg += dg;
                    sb += db;
                }
                break;
            default:
                break;
        }
    }

    public final void addCommand(Command cmd) {
        super.addCommand(cmd);
    }

    private static final void setTouchType(int type) {
        touchType = type;
    }

    // takes this frame's touch phase (0 none, 1 press, 2 lift, 3 drag) and moves the cursor to the
    // touch point
    private static void processInput(int type) {
        setTouchType(type);
        curCursorX = touchX;
        curCursorY = touchY;
    }

    // maps the touch point onto the rotated screen
    private static final void rotateTouch(){
        // Turns a device point into the logical frame: with screenExtent 240, (30, 100) becomes
        // (100, 210).
        int oldY = touchY;
        touchY = screenExtent - touchX;
        touchX = oldY;
    }

    /**
     * Each pointer callback stores the turned point and sets one flag; paint turns the flags into
     * one touch phase per frame.
     */
    protected final void pointerReleased(int x, int y) {
        touchX = x;
        touchY = y;
        rotateTouch();
        pendingRelease = true;
    }

    protected final void pointerPressed(int x, int y) {
        touchX = x;
        touchY = y;
        rotateTouch();
        pendingPress = true;
    }

    protected final void pointerDragged(int x, int y) {
        touchX = x;
        touchY = y;
        rotateTouch();
        pendingDrag = true;
    }

    private static boolean isTouchReleased(int action ) {
        if( touchType == 2){
            return true;
        }
        return false;
    }

    private static boolean isTouchPressed(int action ) {
        if( touchType == 1){
            return true;
        }
        return false;
    }

    private static boolean isTouchDragged(int action ) {
        if( touchType == 3){
            return true;
        }
        return false;
    }

    /**
     * True when the last touch lies strictly inside the rectangle and has phase type (0 none, 1
     * press, 2 lift, 3 drag, 4); a touch on the edge, x equal to 10 for a rectangle starting at
     * 10, misses.
     */
    static boolean isTouchInRect(int index, int type, int x, int y, int width, int height) {
        boolean hit = false;
        if (touchX > x && touchX < x + width && touchY > y && touchY < y + height) {
            switch (type) {
            case 0:
                hit = (touchType == 0);
                break;
            case 1:
                hit = isTouchPressed(0);
                break;
            case 2:
                hit = isTouchReleased(0);
                break;
            case 3:
                hit = isTouchDragged(0);
                break;
            case 4:
                hit = (touchType == 4);
                break;
            default:
                break;
            }
        }
        return hit;
    }

    static void openShop(String cash) {
        Shop.show(cash);
    }

    /**
     * Asks the shop for offer number price of the "Cash" item.
     */
    private void buyCash(int price) {
        String cash = "Cash";
        Shop.buy(price, cash);
    }

    static int getShopStatus() {
        return Shop.getStatus();
    }

    static int getShopResult() {
        return Shop.getResult();
    }
}
