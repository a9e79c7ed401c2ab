import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas and game loop in one class. All fields are static, so every instance shares one game
 * state. screenState selects which input, update and draw branch runs each frame.
 */
final class Game extends Canvas implements Runnable, Drawable {
    private static byte[] keyBytes;
    private static byte[] dataBuffer;
    private static int[][] decodeTables;
    private static int mapWidthInfo;
    public static boolean pendingItemUse;
    public static int cameraX;
    public static int cameraY;
    private static int currentLevelId;
    static int frameOffset;
    public static int loadingMode;
    public static int screenState;
    static int frameCount;
    public static int chunkCount;
    static int dragX;
    static int dragY;
    /**
     * Set when a press fell through to the view. Hold and release then go to the view; the flag is
     * cleared after the hold.
     */
    private static boolean pendingTap;
    public static BitmapFont[] fonts;
    static int coinCount;
    public static int coins;
    public static int balance;
    public static int bonusTimer;
    public static int killCount;
    public static int levelTarget;
    public static int defaultLevel;
    public static int ammoCount;
    public static int buildingLimit;
    public static int capacity;
    public static int cashLimit;
    public static int bonusRate;
    static int[][] gridData;
    static int[] rowTotals;
    private static int[] keyBuffer;
    static int[][] collisionMap;
    private static Board activeScreen;
    private static Board fontBank;
    private static boolean pendingNetResult;
    static long elapsedMs;
    static int mapWidth;
    static boolean isLoaded;
    public static long frameStartTime;
    static boolean flushPending;
    private static Thread gameThread;
    public static boolean needsRedraw2;
    public static int animFrame;
    public static int transitionMax;
    static boolean inputLocked;
    private static int fpsDivisor;
    /**
     * Counts frames spent in gameplay states; it is long so the scaling by 1000 cannot overflow.
     */
    private static long fps;
    private static int blockInput;
    private static int keyPressedMask;
    private static int keyReleasedMask;
    /**
     * Keys newly pressed this frame, copied from keyPressedMask when input is latched.
     */
    private static int keysPressed;
    /**
     * Keys currently down: gains newly pressed keys and loses released ones each latch.
     */
    private static int keysHeld;
    private static int keysReleased;
    public static byte saveVersionByte;
    private static int barValue;
    private static boolean barVisible;
    private static int barTimer;
    private static boolean levelStartPending;
    private static boolean bossActive;
    private static boolean bossPhase2;
    static int[][] buyCounts;
    private static boolean mapLoaded;
    static boolean needsRedraw3;
    /**
     * -1 in either coordinate means no new pointer position this frame.
     */
    private static int pointerX;
    private static int pointerY;
    public static boolean fullRedraw;
    public static String configEntry1;
    public static String configEntry2;
    public static String configEntry3;
    public static String configEntry4;
    private static boolean resumePending;
    private static int drawCount;
    private static BitmapFont[] drawQueue;
    private static int[] drawX;
    private static int[] drawOffsetX;
    private static int[] drawOffsetY;
    static final int[] baseCosts;
    static boolean busy;
    private static int nextState;
    static int gameState;
    static int idleTimeout;
    static int stateCounter;
    private static int menuIndex1;
    private static int menuIndex2;
    private static int pendingPurchase;
    static boolean demoMode;
    public static int queuedAction;
    public static int pendingTransition;
    private static int[] keySettings;
    private static BitmapFont activeLayer;
    public static Graphics screenGraphics = null;
    private static Graphics backGraphics = null;
    static int pendingAction;
    static int screenWidth = 400;
    static int screenHeight = 240;
    static int frameDelta;
    /**
     * Sum of frameDelta over frames whose update step completed.
     */
    private static int totalDelta;
    static int curCursorX;
    static int curCursorY;

    /**
     * Runs one frame. On a normal frame it handles touch phases, latches keys, updates the current
     * state, then draws. While a layer is being built step by step, it advances the build and
     * draws the progress box instead.
     */
    private void runGameFrame() {

        try {

                // fps counts only frames spent in gameplay states (see the end of this branch), so
                // elapsedMs grows only while playing. For example, with fpsDivisor 30, 300 counted
                // frames give 10000. A divisor of 0 throws, and the outer catch drops the whole
                // frame.
                elapsedMs = fps * 1000L / fpsDivisor;

                // When needsRedraw2 is set, a layer is being built one step per frame. This branch
                // is skipped and the loading code after it runs instead. The normal path always
                // returns before reaching that code.
                if (!needsRedraw2) {
                    // New arrays every frame, so nothing queued in an earlier frame survives. Each
                    // holds 100 entries.
                    drawQueue = new BitmapFont[100];
                    drawX = new int[100];
                    drawOffsetX = new int[100];
                    drawOffsetY = new int[100];

                    // Leaves the current state and switches to 19. The one-argument call on the
                    // current state precedes every switch in this method.
                    if (GameScreen.backupLayers) {
                        setState(screenState);
                        setState(19, true);
                        GameScreen.backupLayers = false;
                    }

                    int x = curCursorX;
                    // y is measured from the bottom of the screen. The menu handlers take y before
                    // x.
                    int y = screenHeight - curCursorY;

                    // Press, hold and release are each tested on their own, so one frame can run
                    // more than one phase. The fourth dispatchEvent argument is the phase: 1 on
                    // press, 2 on hold, 3 on release.
                    if (isPressPhase(0)) {
                        // The menu gets raw coordinates before the switch. The switch has no case
                        // 28, so nothing else handles them.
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
                                // State 13 has sub-pages chosen by chunkCount (4, 5 or 6). Any
                                // other value ignores input here and draws only the frame.
                                if (chunkCount == 4) {
                                    GameScreen.dispatchEvent(6, 0, 0, 1, false);
                                } else if (chunkCount == 5) {
                                    // While a dialog is showing, input goes to layer 17 instead of
                                    // the page, here and in the other states.
                                    if (true == DialogManager.isShowing) {
                                        GameScreen.processLayerInput(17, 0, 0, 1, false);
                                    } else {
                                        GameScreen.dispatchEvent(7, 0, 0, 1, false);
                                    }
                                } else if (chunkCount == 6) {
                                    GameScreen.dispatchEvent(8, 0, 0, 1, false);
                                }
                                break;
                            case 14:
                                if (!DialogManager.isShowing) {

                                    // The boss flags pick layer 22, 21 or 13. The loading and
                                    // drawing code for state 14 make the same choice, so the three
                                    // must stay in step.
                                    if (bossActive) {
                                        if (bossPhase2) {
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
                                    // Handlers are tried in order: layer 2, then layer 3 in demo
                                    // mode or 25 otherwise, then GameFlags. The first one that
                                    // returns true consumes the press. Only when all decline does
                                    // the view receive it.
                                    boolean z_ok = false;
                                    z_ok = GameScreen.dispatchEvent(2, 0, 0, 1, false);

                                    if (!z_ok) {
                                        if (demoMode) {
                                            z_ok = GameScreen.dispatchEvent(3, 0, 0, 1, false);
                                        } else {
                                            z_ok = GameScreen.dispatchEvent(25, 0, 0, 1, false);
                                        }
                                    }

                                    if (!z_ok) {
                                        z_ok = GameFlags.handleInput(0, 0, 1, false);
                                    }

                                    if (!z_ok) {
                                        // pendingTap records that no layer took the press and the
                                        // view got it instead. The hold and release branches below
                                        // read it to send the gesture to the view as a tap or drag
                                        // rather than to the layers.
                                        pendingTap = true;
                                        getCurrentView().onPress(curCursorX, curCursorY);
                                    }
                                }

                                break;
                            case 19:
                                if (true == DialogManager.isShowing) {
                                    GameScreen.processLayerInput(17, 0, 0, 1, false);
                                } else {
                                    boolean z_ok = false;
                                    z_ok = GameScreen.dispatchEvent(2, 0, 0, 1, false);

                                    if (!z_ok) {
                                        if (demoMode) {
                                            z_ok = GameScreen.dispatchEvent(3, 0, 0, 1, false);
                                        } else {
                                            z_ok = GameScreen.dispatchEvent(25, 0, 0, 1, false);
                                        }
                                    }
                                    if (!z_ok) {
                                        pendingTap = true;
                                        getCurrentView().onPress(curCursorX, curCursorY);
                                    }
                                }

                                break;
                            case 20:
                                // When selectedIndex2 is 3, state 20 neither takes input nor draws
                                // its layer.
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

                    if (isHoldPhase(0)) {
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
                                if (chunkCount == 4) {
                                    GameScreen.dispatchEvent(6, 0, 0, 2, true);
                                } else if (chunkCount == 5) {
                                    if (true == DialogManager.isShowing) {
                                        switch (GameScreen.processLayerInput(17, 0, 0, 2, true)) {
                                            case 3:
                                                // A purchase costs 10 from balance, and the same 10
                                                // is the threshold tested. When balance is short,
                                                // nothing is bought and mode 1 is requested.
                                                if (balance >= 10) {
                                                    BoardGrid.purchase(BoardGrid.selectedItem);
                                                    useCash(10);
                                                } else {
                                                    GameScreen.requestMode(1);
                                                }
                                                break;
                                        }
                                    } else {
                                        GameScreen.dispatchEvent(7, 0, 0, 2, true);
                                    }
                                } else if (chunkCount == 6) {
                                    GameScreen.dispatchEvent(8, 0, 0, 2, true);
                                }
                                break;
                            case 14:
                                if (!DialogManager.isShowing) {
                                    if (bossActive) {
                                        if (bossPhase2) {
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
                                            // Confirming message 11311 resets the game and reloads
                                            // through state 5. Any other confirm in this state
                                            // saves and clears pendingAction.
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
                                    // Assumes pendingItems holds at least one entry whenever layer
                                    // 11 reports true. On an empty vector elementAt(0) throws, and
                                    // the outer catch abandons the frame.
                                    int itemIndex = ((Integer) BoardGrid.pendingItems.elementAt(0)).intValue();
                                    if (BoardGrid.items[itemIndex][1] != 5 && BoardGrid.items[itemIndex][1] != 4) {
                                        // On level 10000 the item is used at once. Otherwise it is
                                        // deferred through pendingItemUse and applied by the state
                                        // 18 update step.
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
                                            if (3 == getCurrentView().mode) {
                                                getCurrentView().finishMode();
                                            }
                                            break;
                                    }
                                } else {
                                    boolean z_ok = false;
                                    // Sampled at hold time. While SaveManager reports busy, the
                                    // tap is not forwarded to the view.
                                    pendingNetResult = SaveManager.isBusy();
                                    // Without a view press, the hold goes through the layer chain
                                    // with the last argument true. With one, it is sent with
                                    // false, and the view gets onTap only if no layer took it and
                                    // no save is in progress.
                                    if (!pendingTap) {
                                        z_ok = GameScreen.dispatchEvent(2, 0, 0, 2, true);
                                        if (!z_ok) {
                                            if (demoMode) {
                                                z_ok = GameScreen.dispatchEvent(3, 0, 0, 2, true);
                                            } else {
                                                z_ok = GameScreen.dispatchEvent(25, 0, 0, 2, true);
                                            }
                                        }
                                        if (!z_ok) {
                                            GameFlags.handleInput(0, 0, 2, true);
                                        }
                                    } else {
                                        z_ok = GameScreen.dispatchEvent(2, 0, 0, 2, false);

                                        if (!z_ok) {
                                            if (demoMode) {
                                                z_ok = GameScreen.dispatchEvent(3, 0, 0, 2, false);
                                            } else {
                                                z_ok = GameScreen.dispatchEvent(25, 0, 0, 2, false);
                                            }
                                        }

                                        if (!z_ok) {
                                            z_ok = GameFlags.handleInput(0, 0, 2, true);
                                        }

                                        if (!pendingNetResult && !z_ok) {
                                            getCurrentView().onTap(curCursorX, curCursorY);
                                        }
                                    }
                                }
                                // Cleared after every hold in state 18, including while a dialog
                                // is showing, so a gesture never carries into the next press.
                                pendingTap = false;
                                break;
                            case 19:
                                if (true == DialogManager.isShowing) {
                                    GameScreen.processLayerInput(17, 0, 0, 2, true);
                                } else {
                                    boolean z_ok = false;
                                    pendingNetResult = SaveManager.isBusy();
                                    if (!pendingTap) {
                                        z_ok = GameScreen.dispatchEvent(2, 0, 0, 2, true);
                                        if (!z_ok) {
                                            if (demoMode) {
                                                GameScreen.dispatchEvent(3, 0, 0, 2, true);
                                            } else {
                                                GameScreen.dispatchEvent(25, 0, 0, 2, true);
                                            }
                                        }
                                    } else {

                                        z_ok = GameScreen.dispatchEvent(2, 0, 0, 2, false);

                                        if (!z_ok) {
                                            if (demoMode) {
                                                z_ok = GameScreen.dispatchEvent(3, 0, 0, 2, false);
                                            } else {
                                                z_ok = GameScreen.dispatchEvent(25, 0, 0, 2, false);
                                            }
                                        }

                                        if (!pendingNetResult && !z_ok) {
                                            getCurrentView().onTap(curCursorX, curCursorY);
                                            // A selected entry that is opened, younger than 300
                                            // and reward-ready shows message 11324. The selection
                                            // is cleared so the block below skips it.
                                            if (getCurrentView().selected != null && getCurrentView().selected.opened && getCurrentView().selected.age < 300 && getCurrentView().selected.rewardReady) {
                                                DialogManager.show(1, 11324, true, false);
                                                getCurrentView().selected = null;
                                            }

                                            // An unopened selection is opened once. Setting opened
                                            // and clearing the selection stops a later tap from
                                            // opening it again.
                                            if (getCurrentView().selected != null && !getCurrentView().selected.opened) {
                                                getCurrentView().selected.open();
                                                getCurrentView().selected.opened = true;
                                                getCurrentView().selected = null;
                                            }
                                        }
                                    }
                                    // In state 19 the flag is cleared only when no dialog is
                                    // showing.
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
                                    if (gameState == 5) {
                                        gameState = 5;
                                        stateCounter = 0;
                                    } else {
                                        gameState = 1;
                                    }

                                    if (DialogManager.dialogType == 1) {
                                        boolean shopMenuFlag = false;
                                        // Marks confirmations that should go through IapManager.
                                        // These are gameState 8 or any of the listed message ids.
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

                                                    // Status 8 moves gameState to 5. Any other status
                                                    // resets IapManager before the new request.
                                                    if (IapManager.getStatus() == 8) {
                                                        gameState = 5;
                                                    } else {
                                                        IapManager.reset();
                                                    }
                                                    IapManager.request(getPurchaseCode(0));
                                                    // The argument list may be shorter than four
                                                    // entries. Each missing one is stored as null rather
                                                    // than aborting the frame.
                                                    try {
                                                        configEntry1 = GloftLBCE.instance.getArgument(1);
                                                    } catch (ArrayIndexOutOfBoundsException e) {
                                                        configEntry1 = null;
                                                    }

                                                    try {
                                                        configEntry2 = GloftLBCE.instance.getArgument(2);
                                                    } catch (ArrayIndexOutOfBoundsException e) {
                                                        configEntry2 = null;
                                                    }

                                                    try {
                                                        configEntry3 = GloftLBCE.instance.getArgument(3);
                                                    } catch (ArrayIndexOutOfBoundsException e) {
                                                        configEntry3 = null;
                                                    }

                                                    try {
                                                        configEntry4 = GloftLBCE.instance.getArgument(4);
                                                    } catch (ArrayIndexOutOfBoundsException e) {
                                                        configEntry4 = null;
                                                    }

                                                    setupMenuItems();
                                                    busy = false;
                                                }
                                                break;
                                        }
                                    } else if (DialogManager.dialogType == 2) {
                                        int messageId = DialogManager.messageId;
                                        switch (GameScreen.processLayerInput(17, 0, 0, 2, true)) {
                                            case 3:
                                                // Confirming 12383 writes the save slot and stops
                                                // here. The purchase checks below do not run.
                                                if (12383 == messageId) {
                                                    writeSaveSlot();
                                                    pendingAction = -1;
                                                    break;
                                                }

                                                if (pendingPurchase == baseCosts[1]) {
                                                    gameState = 1;
                                                    IapManager.request(getPurchaseCode(0));

                                                    int sendMsg = IapManager.getStatus();

                                                    // The request is treated as handed over when busy,
                                                    // or when the status is 2 or 8. gameState then moves
                                                    // to 5.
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

                                                // queuedAction is consumed once and reset to -1.
                                                // idleTimeout restarts at 30000 in both branches.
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
                                                // Cancelling clears both the pending purchase and
                                                // the queued action. Message ids not listed below
                                                // leave gameState unchanged.
                                                pendingPurchase = -1;

                                                queuedAction = -1;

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
                                    int z_ok = 0;
                                    z_ok = GameScreen.processLayerInput(17, 0, 0, 2, true);

                                    switch (z_ok) {
                                        case 3:
                                            // The three sound flags are set after resetState, so
                                            // they always end on true whatever resetState leaves.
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

                    } //end hold event

                    if (isReleasePhase(0)) {
                        if (28 == screenState) {
                            MenuController.handleRelease(y, x);
                        }
                        switch (screenState) {

                            case 4:
                                GameScreen.dispatchEvent(1, 0, 0, 3, false);
                                break;
                            // State 8 reacts only to release.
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
                                if (chunkCount == 4) {
                                    GameScreen.dispatchEvent(6, 0, 0, 3, false);
                                } else if (chunkCount == 5) {
                                    if (true == DialogManager.isShowing) {
                                        GameScreen.processLayerInput(17, 0, 0, 3, false);
                                    } else {
                                        GameScreen.dispatchEvent(7, 0, 0, 3, false);
                                    }
                                } else if (chunkCount == 6) {
                                    GameScreen.dispatchEvent(8, 0, 0, 3, false);
                                }
                                break;
                            case 15:
                                GameScreen.dispatchEvent(14, 0, 0, 3, false);
                                break;
                            case 14:
                                if (!DialogManager.isShowing) {
                                    if (bossActive) {
                                        if (bossPhase2) {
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
                                    // The release goes to the layer chain only if the press did
                                    // not reach the view. Otherwise an open GameFlags panel still
                                    // sees the release before the view gets the drag.
                                    if (!pendingTap) {
                                        boolean z_ok = false;
                                        z_ok = GameScreen.dispatchEvent(2, 0, 0, 3, false);
                                        if (!z_ok) {
                                            if (demoMode) {
                                                z_ok = GameScreen.dispatchEvent(3, 0, 0, 3, false);
                                            } else {
                                                z_ok = GameScreen.dispatchEvent(25, 0, 0, 3, false);
                                            }
                                        }

                                        if (!z_ok) {
                                            GameFlags.handleInput(0, 0, 3, false);
                                        }
                                    } else {
                                        if (true == GameFlags.isOpen()) {
                                            GameFlags.handleInput(0, 0, 3, false);
                                        }
                                        getCurrentView().onDrag(curCursorX, curCursorY);
                                    }
                                }

                                break;
                            case 19:
                                if (true == DialogManager.isShowing) {
                                    GameScreen.processLayerInput(17, 0, 0, 3, false);
                                } else {
                                    if (!pendingTap) {
                                        boolean z_ok = false;
                                        z_ok = GameScreen.dispatchEvent(2, 0, 0, 3, false);

                                        if (!z_ok) {
                                            if (demoMode) {
                                                GameScreen.dispatchEvent(3, 0, 0, 3, false);
                                            } else
                                                GameScreen.dispatchEvent(25, 0, 0, 3, false);
                                        }
                                    } else {

                                        getCurrentView().onDrag(curCursorX, curCursorY);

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
                    } //end release event

                    // Key edges are latched only once blockInput has counted down to zero. Until
                    // then the masks filled by the key callbacks keep accumulating, so nothing is
                    // lost. Press is applied before release, so a key pressed and released in the
                    // same frame does not stay held. For example, held 0, pressed 0b0101, released
                    // 0b0100 leaves held at 0b0001.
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

                    // Update errors are caught here so drawing still runs this frame. A throw
                    // skips the frameCount, sound and delta updates below.
                    try {
                        switch (screenState) {
                            case 2:
                                BitmapFont.initPalettes(3);
                                for (int index = 0; index < 3; index++) {
                                    BitmapFont.setPalette(index, keySettings[index]);
                                }
                                // frameCount is incremented once per updated frame. The splash
                                // therefore lasts at least 40 frames before moving to state 4.
                                if (frameCount >= 40) {
                                    loadAppProperties();
                                    setState(screenState);
                                    setState(4, true);
                                }
                                break;
                            case 4: {
                                GameScreen.needsRedraw = true;
                                break;
                            }
                            case 5: {
                                resetLevelData();
                                // coinCount is the loading step, one per frame, capped at 13 so
                                // the last step repeats until the state changes.
                                if (++coinCount > 13) {
                                    coinCount = 13;
                                }

                                new StringBuffer().append("LoadingStep").append(coinCount).toString();
                                switch (coinCount) {
                                    case 2:
                                        loadAppProperties();
                                        loadResources();
                                        break;
                                    case 3: {
                                        GameScreen.activate(21, true);
                                        GameScreen.activate(22, true);
                                        GameScreen.activate(20, true);
                                        GameScreen.activate(24, true);
                                        GameScreen.activate(28, true);
                                        GameScreen.activate(29, true);

                                        buyCounts = new int[7][100];
                                        gridData = new int[7][100];
                                        // The loadCity result splits the remaining steps. When
                                        // true, steps 7 and 8 restore the saved board. When false,
                                        // steps 9 to 12 build a new game with default values.
                                        mapLoaded = loadCity();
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
                                        loadImages();
                                        break;
                                    case 7: {
                                        SaveManager.load();
                                        if (mapLoaded) {
                                            resetCounters();
                                            startLevel(10000, 0);
                                        }
                                        break;
                                    }
                                    case 8: {
                                        if (mapLoaded) {
                                            activeScreen = null;
                                            activeScreen = new Board(10000, false, 0);
                                            activeScreen.load(mapWidthInfo, keyBytes);
                                            activeScreen.setLevel(10000);
                                            mapLoaded = true;
                                            isLoaded = true;
                                            // From here gridData and buyCounts name the same
                                            // array. The separate gridData allocated at step 3 is
                                            // dropped.
                                            gridData = buyCounts;
                                        }
                                        break;
                                    }
                                    case 9: {
                                        if (mapLoaded) {
                                            break;
                                        }
                                        BoardGrid.init();
                                        resetCounters();
                                        coins = 1000;
                                        balance = 10;
                                        bonusTimer = 200;
                                        killCount = 0;
                                        defaultLevel = 1;
                                        new StringBuffer().append("s_level=").append(defaultLevel).toString();
                                        ammoCount = 10;
                                        buildingLimit = 100;
                                        capacity = 0;
                                        cashLimit = 0;
                                        bonusRate = 0;
                                        // defaultLevel is 1-based: level 1 reads keyBuffer[0].
                                        levelTarget = keyBuffer[defaultLevel - 1];
                                        startLevel(10000, 0);
                                        break;
                                    }
                                    case 10: {
                                        if (mapLoaded) {
                                            break;
                                        }
                                        activeScreen = new Board(10000, true, -1);
                                        break;
                                    }
                                    case 11: {
                                        if (mapLoaded) {
                                            break;
                                        }
                                        activeScreen.load(mapWidthInfo, keyBytes);
                                        break;
                                    }
                                    case 12: {
                                        // Defaults are created only for a new game, while
                                        // ResourceLoader.load runs on both paths.
                                        if (!mapLoaded) {
                                            GameFlags.reset();
                                            GameConstants.init();
                                            SaveManager.createDefaults();
                                        }
                                        ResourceLoader.load();
                                        break;
                                    }
                                    case 13: {
                                        setState(screenState);
                                        // Step 13 chooses where loading ends. A start from the
                                        // menu goes to state 14, flushPending goes to 19, and
                                        // otherwise play resumes in 18 with music.
                                        if (levelStartPending) {
                                            setState(14, true);
                                            levelStartPending = false;
                                        } else if (flushPending) {
                                            setState(19, true);
                                        } else {
                                            setState(18, true);
                                            SoundPlayer.play(pendingTransition, 1, false);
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
                                // Applies an item use deferred from a hold in state 17. It reads
                                // the head of pendingItems again, so that entry must still be
                                // there.
                                if (pendingItemUse) {
                                    int itemIndex = ((Integer) BoardGrid.pendingItems.elementAt(0)).intValue();
                                    BoardGrid.useItem(itemIndex);
                                    pendingItemUse = false;
                                }
                                if (!DialogManager.isShowing) {
                                    updateAll();
                                    if (true == GameFlags.isOpen()) {
                                        GameFlags.updateEffects();
                                    }
                                }
                                break;
                            }
                            case 19: {
                                if (!DialogManager.isShowing) {
                                    refreshViews();
                                }
                                break;
                            }
                            case 22: {
                                if (true != DialogManager.isShowing) {
                                    switch (gameState) {
                                        case -1:
                                            gameState = 1;
                                            break;
                                        case 1:

                                            if (pollPurchase() == 0) {
                                                gameState = 8;
                                                nextState = 8;
                                                menuIndex1 = -1;
                                                menuIndex2 = -1;
                                            }
                                            break;
                                        case 3:
                                            if (isPurchaseDone()) {
                                                gameState = 4;
                                            }
                                            break;
                                    }
                                }
                                break;
                            }
                            case 28: {
                                boolean menuReady = MenuController.update(0);
                                // Set on every menu frame, so a load started from the menu ends in
                                // state 14 at step 13.
                                levelStartPending = true;
                                if (menuReady) {
                                    setState(5, true);
                                }
                                break;
                            }
                            default:
                                break;
                        } //end switch

                        // frameCount and totalDelta advance only when the update step finished
                        // without an exception.
                        frameCount++;
                        SoundPlayer.update();
                        totalDelta += frameDelta;
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    } // end catch

                    //  draw to canvas
                    if (pointerX != -1 || pointerY != -1 || fullRedraw) {
                        if (fullRedraw) {
                            Position.set(0, dragX, dragY);
                        } else {
                            Position.set(0, pointerX, pointerY);
                        }

                        // Position is reset when drawCount reaches 50 or on a full redraw.
                        // drawCount is zeroed at the same time.
                        if (drawCount >= 50 || fullRedraw) {
                            Position.reset(0);
                            drawCount = 0;
                        }

                        Position.apply(null, 0, 0, 0);
                    }
                    // Cleared every frame, so a pointer position or full redraw request applies to
                    // a single frame only.
                    fullRedraw = false;
                    pointerX = -1;
                    pointerY = -1;

                    // Drawing always starts at scale 1, whatever a previous frame left.
                    GameScreen.scale = 1;
                    // Checked again because the update step may have started a step-wise load this
                    // frame. In that case drawing is skipped.
                    if (!needsRedraw2) {

                        try {
                            switch (screenState) {
                                case 0:
                                    if (activeLayer != null) {
                                        screenGraphics.setColor(-16471558);
                                        fillRectMirrored(screenGraphics, 0, 0, screenWidth, screenHeight, true);
                                        activeLayer.paint(screenGraphics, 0, screenWidth / 2, screenHeight / 2, 0, 0, 0);
                                    } else {
                                        screenGraphics.setColor(0x0);
                                        fillRectMirrored(screenGraphics, 0, 0, screenWidth, screenHeight, true);
                                    }
                                    break;
                                case 2:
                                    GameScreen.drawSprite(screenGraphics, 0, 0, 0);
                                    break;
                                case 18:

                                    if (!DialogManager.isShowing) {
                                        renderFrame();
                                        if (true == GameFlags.isOpen()) {
                                            GameFlags.paint(screenGraphics);
                                        }
                                    } else {
                                        // With a dialog showing, the page under it is repainted
                                        // only while needsRedraw is set. Setting it again keeps
                                        // that repaint going on later frames.
                                        if (true == GameScreen.needsRedraw) {
                                            renderFrame();
                                            GameScreen.needsRedraw = true;
                                            GameScreen.drawSprite(screenGraphics, 17, 0, 0);

                                        }

                                    }

                                    break;
                                case 19: {
                                    // resumePending forces one page draw in place of the dialog
                                    // sprite. It is then cleared and needsRedraw set, so the next
                                    // frames repaint normally.
                                    if (DialogManager.isShowing && !resumePending) {
                                        GameScreen.drawSprite(screenGraphics, 17, 0, 0);

                                    } else {
                                        renderPausedFrame();
                                        if (resumePending) {
                                            resumePending = false;
                                            GameScreen.needsRedraw = true;
                                        }
                                    }

                                    if (!DialogManager.isShowing) {
                                        setClipMirrored(screenGraphics, 0, 44, 17, 28, true);
                                        screenGraphics.setColor(0xFFFF55);
                                        fillTriangleMirrored(screenGraphics, 0, 60, 8, 60, 12, 44, true);
                                        fillTriangleMirrored(screenGraphics, 5, 57, 15, 57, 2, 70, true);
                                        fonts[0].drawString(screenGraphics, String.valueOf(GameConstants.getValue(GameScreen.selectedIndex)), 7, 58, 3);
                                    }
                                    break;
                                }
                                case 17:
                                    GameScreen.drawSprite(screenGraphics, 11, 0, 0);
                                    break;
                                case 12: {
                                    renderFrame();
                                    GameScreen.needsRedraw = true;
                                    GameFlags.paint(screenGraphics);
                                    break;
                                }
                                case 5:
                                    GameScreen.drawSprite(screenGraphics, 12, 0, 0);
                                    break;
                                case 11:
                                    GameScreen.drawSprite(screenGraphics, 5, 0, 0);
                                    break;
                                case 22: {
                                    if (true == DialogManager.isShowing && !resumePending) {
                                        screenGraphics.setColor(0x489C30);

                                        GameScreen.drawSprite(screenGraphics, 17, 0, 0);
                                    } else {
                                        GameScreen.drawSprite(screenGraphics, 18, 0, 0);
                                        if (resumePending) {
                                            resumePending = false;
                                            GameScreen.needsRedraw = true;
                                        }
                                    }

                                    break;
                                }
                                case 9: {
                                    if (DialogManager.isShowing && !resumePending) {
                                        GameScreen.drawSprite(screenGraphics, 17, 0, 0);
                                    } else {
                                        GameScreen.drawSprite(screenGraphics, 4, 0, 0);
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
                                        GameScreen.drawSprite(screenGraphics, 17, 0, 0);
                                    } else {
                                        // Sub-page 5 draws over nothing, while the other sub-pages
                                        // draw the game frame first.
                                        if (5 != chunkCount) {
                                            renderFrame();
                                        }
                                        switch (chunkCount) {
                                            case 5: {
                                                GameScreen.drawSprite(screenGraphics, 7, 0, 0);
                                                break;
                                            }
                                            case 4: {
                                                GameScreen.drawSprite(screenGraphics, 6, 0, 0);
                                                break;
                                            }
                                            case 6: {
                                                GameScreen.drawSprite(screenGraphics, 8, 0, 0);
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
                                        GameScreen.drawSprite(screenGraphics, 17, 0, 0);
                                    } else {
                                        GameScreen.drawSprite(screenGraphics, 20, 0, 0);
                                        if (resumePending) {
                                            resumePending = false;
                                            GameScreen.needsRedraw = true;
                                        }
                                    }
                                    break;
                                }
                                case 29: {
                                    if (DialogManager.isShowing && !resumePending) {
                                        GameScreen.drawSprite(screenGraphics, 17, 0, 0);
                                    } else {
                                        GameScreen.drawSprite(screenGraphics, 24, 0, 0);
                                        if (resumePending) {
                                            resumePending = false;
                                            GameScreen.needsRedraw = true;
                                        }
                                    }
                                    break;
                                }
                                case 15: {
                                    if (DialogManager.isShowing && !resumePending) {
                                        GameScreen.drawSprite(screenGraphics, 17, 0, 0);
                                    } else {
                                        GameScreen.drawSprite(screenGraphics, 14, 0, 0);
                                        if (resumePending) {
                                            resumePending = false;
                                            GameScreen.needsRedraw = true;
                                        }
                                    }

                                    break;
                                }
                                case 4:
                                    GameScreen.drawSprite(screenGraphics, 1, 0, 0);
                                    fonts[0].selectPalette(1);
                                    fonts[0].drawString(screenGraphics, "\u00a9 2013 BRIGHTLEAF", 200, 230, 3);
                                    break;
                                case 25:
                                    GameScreen.drawSprite(screenGraphics, 28, 0, 0);
                                    break;
                                case 26:
                                    SoundPlayer.loadBank(0);
                                    SoundPlayer.prepare();
                                    SoundPlayer.play(0, 1);
                                    GameScreen.drawSprite(screenGraphics, 29, 0, 0);
                                    break;
                                case 14:
                                    if (DialogManager.isShowing && !resumePending) {
                                        GameScreen.drawSprite(screenGraphics, 17, 0, 0);
                                    } else {
                                        if (bossActive) {
                                            if (bossPhase2) {
                                                GameScreen.drawSprite(screenGraphics, 22, 0, 0);
                                            } else {
                                                GameScreen.drawSprite(screenGraphics, 21, 0, 0);
                                            }
                                        } else {
                                            GameScreen.drawSprite(screenGraphics, 13, 0, 0);
                                        }

                                        if (0 == saveVersionByte && bossActive) {
                                            if (bossPhase2) {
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

                                    // State 14 always requests a redraw, with or without a dialog.
                                    GameScreen.needsRedraw = true;

                                    break;
                                case 20:
                                    if (3 != GameScreen.selectedIndex2) {
                                        GameScreen.drawSprite(screenGraphics, 19, 0, 0);
                                    }
                                    break;
                                case 16: {
                                    if (DialogManager.isShowing && !resumePending) {
                                        GameScreen.drawSprite(screenGraphics, 17, 0, 0);
                                    } else {
                                        GameScreen.drawSprite(screenGraphics, 15, 0, 0);
                                        if (resumePending) {
                                            resumePending = false;
                                            GameScreen.needsRedraw = true;
                                        }
                                    }
                                    break;
                                }
                            }

                            if (barTimer >= 0) {
                                if (barVisible) {
                                    GameScreen.needsRedraw = true;

                                    screenGraphics.setColor(0xffffff);// white outline
                                    screenGraphics.drawRoundRect(2, Drawable.BAR_TOP, 5, Drawable.BAR_HEIGHT, 2, 3);

                                    screenGraphics.setColor(0xA89FA8);

                                    // Fill height scales barValue (0 to 100) to BAR_HEIGHT minus
                                    // one pixel. For example, BAR_HEIGHT 60 and barValue 50 give
                                    // 29 pixels, starting at y 30 + 60 - 29 = 61. At barValue 0
                                    // the height is -1, and fillRect draws nothing.
                                    int barHeight = Drawable.BAR_HEIGHT * barValue / 100 - 1;

                                    screenGraphics.fillRect(3, (Drawable.BAR_HEIGHT >> 1) + Drawable.BAR_HEIGHT - barHeight, 4, barHeight);

                                    if (barTimer-- < 0) {
                                        barVisible = false;
                                    }
                                }
                            }

                        } catch (Exception exc) {
                            exc.printStackTrace();
                        }

                    } //end needRedraw

                    // Only these gameplay states advance the fps counter used for elapsedMs.
                    if (screenState == 8 || screenState == 9 || screenState == 10 || screenState == 11 || screenState == 12 || screenState == 13 || screenState == 17 || screenState == 18 || screenState == 19 || screenState == 20 || screenState == 22 || screenState == 23 || screenState == 24) {
                        fps++;
                    }
                    return;
                }

                // loading screens are built step by step, one step per frame
                resetLevelData();
                switch (screenState) {
                    case 9:
                        if (GameScreen.loadLayer(4, true, animFrame)) {
                            if (true == GameScreen.storeLayerFlags) {
                                GameScreen.layerStates[4][GameScreen.currentPage][11] = 1;
                            }
                            needsRedraw2 = false;
                        }
                        break;
                    case 11:
                        if (GameScreen.loadLayer(5, true, animFrame)) {
                            GameScreen.dispatchEvent(5, 0, 0, 1, false);
                            needsRedraw2 = false;
                            GameScreen.needsRedraw = true;
                        }
                        break;
                    case 14:
                        if (bossActive) {
                            if (bossPhase2) {
                                if (GameScreen.loadLayer(22, true, animFrame)) {
                                    // Layers 20 and 24 are turned off before the entry event, on
                                    // all three boss and normal paths.
                                    GameScreen.activate(20, false);
                                    GameScreen.activate(24, false);
                                    GameScreen.dispatchEvent(22, 0, 0, 1, false);
                                    needsRedraw2 = false;
                                }
                                break;
                            }
                            if (GameScreen.loadLayer(21, true, animFrame)) {
                                GameScreen.activate(20, false);
                                GameScreen.activate(24, false);
                                GameScreen.dispatchEvent(21, 0, 0, 1, false);
                                needsRedraw2 = false;
                            }
                            break;
                        }
                        if (GameScreen.loadLayer(13, true, animFrame)) {
                            GameScreen.activate(20, false);
                            GameScreen.activate(24, false);
                            GameScreen.dispatchEvent(13, 0, 0, 1, false);
                            needsRedraw2 = false;
                        }
                        break;
                    case 22:
                        if (GameScreen.loadLayer(18, true, animFrame)) {
                            needsRedraw2 = false;
                        }
                        break;
                    default:
                        break;
                }
                // the progress box is redrawn only on every other step
                if (animFrame % 2 != 0) {
                    return;
                }
                if (animFrame == 0) {
                    return;
                }
                if (loadingMode == 5) {
                    return;
                }
                renderFrame();
                setClipMirrored(screenGraphics, 165, 95, 70, 50, true);
                screenGraphics.setColor(-14600934);
                fillRectMirrored(screenGraphics, 165, 95, 70, 50, true);
                screenGraphics.setColor(0xff000000 | 69 << 16 | 186 << 8 | 8);
                drawRectMirrored(screenGraphics, 180, 107, 40, 6, true);
                screenGraphics.setColor(11206400);
                // The progress width scales the step to the 40-pixel bar. For example, animFrame 4
                // and transitionMax 9 give 5 * 40 / 10 = 20. A transitionMax of -1 divides by
                // zero.
                int progressWidth = (animFrame + 1) * 40 / (transitionMax + 1);
                fillRectMirrored(screenGraphics, 181, 108, progressWidth, 5, true);
                fonts[0].selectPalette(1);
                fonts[0].drawString(screenGraphics, getText(11307), 200, 125, 3);

            } catch(Exception e){
                e.printStackTrace();
            }

    }

}
