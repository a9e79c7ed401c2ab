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

final class Game extends Canvas implements Runnable, Drawable {
    public static boolean isActive;
    private static String currentText;
    public static boolean smsAvailable;
    private static byte[] keyBytes;
    private static byte[] dataBytes;
    private static int[][] decodeTables;
    private static int[][] mapLayers;
    private static int mapWidthInfo;
    private static int mapHeightInfo;
    public static boolean pendingItemUse;
    public static int cameraX;
    public static int cameraY;
    private static int currentLevelId;
    static int frameOffset;
    public static int defaultLevel;
    public static int screenState;
    static int frameCount;
    public static int chunkCount;
    static int dragX;
    static int dragY;
    static boolean needsRedraw;
    private static boolean pendingTap;
    private static int fontCount;
    public static BitmapFont[] fonts;
    static int coinCount;
    public static int coins;
    private static int stateLock;
    public static int balance;
    public static int bonusTimer;
    public static int killCount;
    public static int levelTarget;
    public static int frameCount2;
    public static int ammoCount;
    public static int buildingLimit;
    public static int capacity;
    public static int cashLimit;
    public static int bonusRate;
    static int[][] gridData;
    static int[] rowTotals;
    private static int[] levelThresholds;
    static int[][] collisionMap;
    private static Board activeScreen;
    private static Board fontBank;
    private static boolean pendingNetResult;
    static long elapsedMs;
    static int mapWidth;
    static int mapHeight;
    static boolean isLoaded;
    public static int stepCounter;
    public static long frameStartTime;
    public static int waitTicks;
    public static long elapsedTime;
    public static int menuCount;
    public static long frameDuration;
    static boolean flushPending;
    private static Thread gameThread;
    public static boolean needsRedraw2;
    public static int animFrame;
    public static int transitionMax;
    static boolean inputLocked;
    public static int cursorX;
    public static int cursorY;
    private static int[] animSequence;
    private static int[] animSequenceShort;
    private static int fpsDivisor;
    private static long fps;
    private static int blockInput;
    private static int keyPressedMask;
    private static int keyReleasedMask;
    private static int keysPressed;
    private static int keysHeld;
    private static int keysReleased;
    public static byte saveVersionByte;
    private static int maxCash;
    private static boolean barVisible;
    private static int barTimer;
    private static boolean muted;
    private static boolean pendingReset;
    private static boolean bossActive;
    private static boolean bossPhase2;
    static int[][] buyCounts;
    private static boolean loadedFlag;
    static boolean needsRedraw3;
    static byte decodeMode;
    private static int itemIndex;
    public static boolean needsReload;
    private static int pointerX;
    private static int pointerY;
    public static boolean fullRedraw;
    public static String configEntry1;
    public static String configEntry2;
    public static String configEntry3;
    public static String configEntry4;
    public static String configEntry5;
    public static String configEntry6;
    public static int levelIndex;
    public static int levelIndex2;
    public static short[] glyphWidths;
    private static boolean resumePending;
    private static int tickBudget;
    private static BitmapFont[] drawQueue;
    private static int[] drawX;
    private static int[] drawOffsetX;
    private static int[] drawOffsetY;
    static final int[] baseCosts;
    private static int[] premiumCosts;
    static int[] activeCosts;
    static boolean busy;
    private static int nextState;
    static int idleTimeout;
    private static int startState;
    static int pendingCount;
    static int selectedCost;
    static int lastChoice;
    private static String[] labels;
    private static String[] menuItems2;
    private static int menuIndex1;
    private static int menuIndex2;
    static int lastCost;
    private static int pendingPurchase;
    public static int selectedMenu;
    private static String appVersion;
    static boolean iapWithSms;
    private static int startDelay;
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
    private static boolean paused;
    public static boolean gameOver;
    private static BitmapFont activeLayer;
    public static Graphics screenGraphics = null;
    private static Graphics backGraphics = null;
    public static Graphics paintGraphics = null;
    static boolean needsInit;
    static int pendingAction;
    private static long frameTimeNow;
    static int screenWidth = 400;
    static int screenHeight = 240;
    private static Display display;
    private static boolean firstFrame;
    static MIDlet midlet;
    private static int frameDelayMs = 40;
    private long lastFrameTime;
    private static int sleepMs = -1;
    private static Image cursorImage = null;
    private static Graphics tempGraphics = null;
    private static boolean useSoftKeys = true;
    static int frameDelta;
    private static long lastPaintTime;
    private static int totalElapsed;
    private static int frameCounter;
    static Game instance;
    static boolean urlPending = false;
    private static String pendingUrl = null;
    private static byte[] prevFlashes;
    private static byte[] flashes;
    private static int shakeTime;
    private static Hashtable keyCodeMap;
    private static Hashtable softKeyMap;
    private static int flashCount = 25;
    private static int maxTicks = 500;
    private static int fpsLimit = 5;
    private static int keyMaskAll = 65280;
    private static int pressMode = 0;
    private static boolean cheatOn = false;
    private static boolean showHud = true;
    private static int lastKey = -1;
    private static int scaleBase = 256;
    private static Random random;
    private static int[] tileIds;
    static final int angleSteps;
    static final int quarterCircle;
    private static int halfCircle;
    private static int threeQuarterCircle;
    private static int fullTurn;
    private static int sizeLimit;
    private static String currentResource;
    private static InputStream resourceStream;
    private static int loadState;
    private static byte[] resourceBytes;
    private static int streamOffset;
    private static int bytesConsumed;
    private static short blockCount;
    private static int[] blockIndices;
    private static short indexCount;
    private static short[] indexOffsets;
    private static int currentBlock;
    static int lastByte;
    private static boolean nonZeroFlag;
    private static byte[] skipBuffer;
    private static byte[][] dataChunks;
    private static byte[] inputBuffer;
    private static int inputLength;
    private static long timeStamp;
    private static long timeStamp2;
    private static byte[] outputBuffer;
    private static int inputPos;
    private static short[] probabilities;
    private static int blockIndex;
    private static int readCount;
    private static char[] hexDigits;
    private static byte[] paddingBytes;
    private static final char[] hexDigitsLower;
    private static String encoding;
    private static int[] thresholds;
    private static byte[][] chunkData;
    private static int[] offsetTable;
    private static int[][] tileTable;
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
    static int curCursorX;
    static int curCursorY;
    static int prevCursorX;
    static int prevCursorY;
    private static int savedCursorX;
    private static int savedCursorY;
    private static boolean needsRedrawA;
    private static boolean needsRedrawB;
    private static boolean needsRedrawC;

    static {
        angleSteps = 256;
        // A full turn is 256 angle steps, giving 64 for a quarter, 128 for a half and 192 for
        // three quarters. Multiplying before dividing keeps these results exact.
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
        currentText = "";
        smsAvailable = false;
        decodeTables = new int[4][4];
        mapLayers = new int[4][4];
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
        cameraX = 0;
        cameraY = 0;
        currentLevelId = 10000;
        frameOffset = 0;
        dragX = 0;
        dragY = 0;
        needsRedraw = false;
        pendingTap = false;
        fontCount = 1;
        coinCount = 0;
        // 50 thresholds in ascending order.
        levelThresholds = new int[]{10, 15, 20, 25, 30, 40, 50, 60, 70, 85, 100, 115, 130, 145, 175, 190, 210, 230, 250, 275, 300,
                325, 350, 375, 405, 435, 465, 495, 525, 565, 605, 645, 685, 725, 785, 845, 905, 965, 1025, 1105, 1185,
                1265, 1345, 1425, 1525, 1625, 1725, 1825, 1925, 2025};
        // Every cell starts at -1 rather than Java's default 0.
        collisionMap = new int[8][100];
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 100; col++) {
                collisionMap[row][col] = -1;
            }
        }
        needsRedraw2 = false;
        animFrame = 0;
        transitionMax = 0;
        int[] directionOrder = {0, 2, 1, 3};
        inputLocked = false;
        cursorX = 0;
        cursorY = 0;
        animSequence = new int[]{4, 6, 5, 3, 2};
        animSequenceShort = new int[]{4, 5, 3, 2};
        fpsDivisor = 12;
        fps = 0L;
        saveVersionByte = 0;
        maxCash = 100;
        barVisible = false;
        barTimer = 5;
        muted = false;
        pendingReset = true;
        bossActive = false;
        bossPhase2 = false;
        buyCounts = null;
        loadedFlag = false;
        itemIndex = 0;
        needsReload = true;
        pointerX = -1;
        pointerY = -1;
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
        // baseCosts and premiumCosts both hold 12 entries in matching positions.
        baseCosts = new int[]{10, 1000, 50, 6000, 50, 6000, 50, 6000, 1000, 10, 6000, 50};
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
        int[] wallMasks = {524288, 2, 8, 128, 512, 4, 16, 64, 256};
        paused = false;
        gameOver = false;
        activeLayer = null;
    }

    /**
     * palettes is a bit mask. For example 5 (binary 101) builds palettes 0 and 2. It must not be
     * negative: the arithmetic shift of a negative value never reaches zero, so the loop would not
     * end.
     */
    public static BitmapFont loadSprite(int id, int palettes, boolean preload, boolean buildCache) {
        BitmapFont sprite = new BitmapFont();
        sprite.load(readData(id), 0);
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

    private String getCashText(int index) {
        String text = null;
        String str = IapManager.getValue(index, "Cash");
        if ((str != "") && (str != " ")) {
            text = str;
        }

        return text;
    }

    /**
     * IAP-Profiles decides first: empty gives false. IAP-Test then overrides the profile list, "2"
     * forcing true and "1" forcing false. A missing property makes getAppProperty return null, and
     * the exception that follows lands in the catch, which also returns false.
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
            // splitSemicolon drops any text after the last ';', so a trailing ';' is added to keep
            // the final profile in the list.
            if (prop.length() > 0 && prop.charAt(prop.length() - 1) != ';') {
                prop = new StringBuffer().append(prop).append(";").toString();
            }
            String[] profiles;
            if ((profiles = splitSemicolon(prop)) == null) {
                return false;
            }
            // profiles for which purchases are offered
            String supported = "_5007_5009_5163_5165_5149_5151_5031_5033_5138_5140_5119_5017_5171_5173_5127_5129_5155_5157_5113_5161_";
            for (int i = 0; i < profiles.length; i++) {
                // Profiles 933, 5023 and 5025 are rejected even when they appear in the supported
                // list; any other listed profile found in it enables purchases.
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
     * Splits on ';' and keeps only the pieces that a ';' ends. Text after the last ';' is dropped,
     * and adjacent ';' give empty pieces. For example "a;;b;" gives {"a", "", "b"}, "a;b" gives
     * {"a"}, "" gives an empty array and null gives null.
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
     * Requires text to contain "<phone>" followed by "</phone>". If either is missing, indexOf
     * returns -1 and substring throws. The tags themselves never appear in the result.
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
        // With a number, "<support_number>" inside the phone section is replaced and the rest of
        // that section is kept. The section must then contain that tag. For example "Call<phone>
        // at <support_number></phone>." with "123" gives "Call at 123.".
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

    public static int getMaxTime() {
        return currentLevelId;
    }

    /**
     * instance is set before anything else runs. The key maps are filled before the game thread
     * starts, so the runner never sees them half built.
     */
    Game(Object midletObj, Object displayObj) {
        super();
        instance = this;
        pendingAction = -1;
        firstFrame = true;
        midlet = (MIDlet) midletObj;
        display = (Display) displayObj;
        resetSession();
        softKeyMap = new Hashtable();
        keyCodeMap = new Hashtable();
        // Keys are raw key codes: 48 to 57 are the characters '0' to '9', 35 is '#' and 42 is '*'.
        // The values are the game's own key ids.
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
        lastPaintTime = System.currentTimeMillis();
        this.lastFrameTime = lastPaintTime;
        int[][] touchAreas = {{285, 40, 30, 30}, {285, 72, 30, 30}, {285, 104, 30, 30}, {285, 136, 30, 30}, {285, 168, 30, 30},
                {235, 168, 30, 30}};
        try {
            // With fps still 0, this gives 0 ms.
            elapsedMs = fps * 1000L / fpsDivisor;
            gameThread = new Thread(new GameRunner(this));
            gameThread.start();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public static void resetState() {
        GameScreen.reset();
        GameFlags.clear();
        pendingItemUse = false;
        fontBank = null;
        activeScreen = null;
        BoardGrid.selected = 0;
    }

    /**
     * The new dimensions are ignored; only a full redraw is requested.
     */
    public final void sizeChanged(int width, int height) {
        GameScreen.needsRedraw = true;
    }

    /**
     * Runs its body only while needsInit is set, and needsInit is cleared inside. One request
     * therefore resets timing and the session once, then re-routes the current screen.
     */
    public final void update() {
        if (needsInit) {
            Game game = this;
            if (needsInit) {
                long now;
                // All three timestamps move to now, so the time spent before this call is not
                // measured as one long frame.
                frameTimeNow = now = System.currentTimeMillis();
                lastPaintTime = now;
                game.lastFrameTime = now;
                needsInit = false;
                game.resetSession();
                // No repaint is requested before the first frame has been shown.
                if (!firstFrame) {
                    game.repaint();
                }
                clearFlashes();
            }
            GameScreen.needsRedraw = true;
            switch (screenState) {
                case 12:
                    // State 12 moves to state 14 only for values 10, 15, 16 and 17 in
                    // GameFlags.values[3]. defaultLevel keeps 12 as the interrupted state.
                    switch (GameFlags.values[3]) {
                        case 10:
                        case 15:
                        case 16:
                        case 17:
                            defaultLevel = screenState;
                            setState(14, true);
                            break;
                        default:
                            break;
                    }
                    break;
                case 18:
                    // States 18 and 19 move to 14 only when SoundPlayer is not active. Otherwise
                    // they stay where they are.
                    if (!SoundPlayer.active) {
                        defaultLevel = 18;
                        setState(14, true);
                    }
                    break;
                case 19:
                    if (!SoundPlayer.active) {
                        defaultLevel = 19;
                        setState(14, true);
                    }
                    break;
                default:
                    break;
            }
            // Set for every pass through this block, whichever state was re-routed.
            resumePending = true;
            // Play state 4 resumes its own screen.
            if (screenState == 4) {
                PlayScreen.resume();
            }
        }
    }
}
