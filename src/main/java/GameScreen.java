import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The screens: 30 layers read from the pack "/8" (one item a layer), drawn in the 400x240
 * landscape frame through Game's turned drawing helpers and taken input through Game.isTouchInRect.
 * A layer is data; what its elements do when tapped is the action code below.
 *
 * Layer item: u32 pageCount, u32 elementCount, then per element ten u32 (little-endian):
 * kind, page (-1 = every page), action, x, y, width, height, colour (0xRRGGBB, -1 = none),
 * text id (-1 = none) and value (the action's argument or the kind's data source).
 */
final class GameScreen {
    // element kinds
    static final int PANEL = 0;
    static final int BUTTON = 1;
    static final int TEXT = 2;
    static final int HOTSPOT = 3;
    static final int IMAGE = 4;
    static final int BAR = 5;
    static final int NUMBER = 6;
    static final int MESSAGE = 7;
    // an entry of the shop page's list (BuildControls.label of Game.shopPage and the value)
    static final int ENTRY = 8;
    // a button that is there only when the suite names a customer-care address (Game.hasSupportUrl)
    static final int SUPPORT_BUTTON = 9;

    // actions (0: none)
    static final int STATE = 1;
    static final int DIALOG = 2;
    static final int SHOP = 3;
    static final int CONFIRM = 4;
    static final int BUY_CASH = 5;
    static final int LEAVE_PURCHASE = 6;
    static final int RESUME = 7;
    // the city's modes (BuildControls): enter actionState <value>, OK, Cancel, pick entry <value>
    static final int MODE = 8;
    static final int MODE_OK = 9;
    static final int MODE_CANCEL = 10;
    static final int PICK = 11;
    // sound on/off: music and effects together (SoundPlayer.musicOn, soundOn)
    static final int SOUND = 12;
    // a button of the cash purchase (CashScreen.act <value>); that layer's texts with no text id
    // are CashScreen.text <value>
    static final int CASH = 20;
    static final int CASH_LAYER = 18;
    // items: pick item <value> into item-use mode (state 19); buy one of item <value> for
    // ITEM_PRICE cash (a yes/no dialog, which the shop's page 5 answers: Game, state 13)
    static final int USE_ITEM = 30;
    static final int BUY_ITEM = 31;
    static final int ITEM_PRICE = 10;
    // the page of the city's button layers (25, 3) in item-use mode
    static final int ITEM_USE_PAGE = 6;

    // each page keeps this many state slots
    static final int STATE_SLOTS = 16;
    // building names: text NAME_TEXT + the building's Board.typeData slot
    static final int NAME_TEXT = 10240;

    private static final int FIELDS = 10;

    static boolean needsRedraw;
    // set by screen code to leave the current state for the item-use mode (state 19)
    static boolean enterItemUse;
    static int currentPage;
    static int[][][] layerStates;
    static boolean storeLayerFlags;
    static Image overlayImage;
    static Image splashImage;
    static int savedState;
    static int scale = 1;
    static int selectedIndex = -1;
    static int selectedIndex2;

    private static int[][][] layers;
    private static int[] pageCounts;
    private static int dialogLayer = 17;
    private static int[] pressed;
    private static boolean[] visible;
    private static int[] imagePixels;
    private static Image pixelsOf;
    private static int lineHeight;

    /**
     * Reads count layers from the pack name, item i being layer i; dialog is the layer that
     * DialogManager fills. The layers stay in memory (keep). A missing or short pack leaves the
     * layers that could not be read empty.
     */
    static void loadLayers(String name, int count, int dialog, boolean keep) {
        layers = new int[count][][];
        pageCounts = new int[count];
        layerStates = new int[count][][];
        pressed = new int[count];
        visible = new boolean[count];
        dialogLayer = dialog;
        try {
            Game.loadResource(name);
            for (int i = 0; i < count; i++) {
                byte[] data = Game.readBlockBytes(i);
                int pages = Game.readInt(data, 0);
                int n = Game.readInt(data, 4);
                layers[i] = new int[n][FIELDS];
                for (int e = 0; e < n; e++) {
                    for (int f = 0; f < FIELDS; f++) {
                        layers[i][e][f] = Game.readInt(data, 8 + (e * FIELDS + f) * 4);
                    }
                }
                pageCounts[i] = pages < 1 ? 1 : pages;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Game.releaseResources();
        for (int i = 0; i < count; i++) {
            if (layers[i] == null) {
                layers[i] = new int[0][];
                pageCounts[i] = 1;
            }
            layerStates[i] = new int[pageCounts[i]][STATE_SLOTS];
            pressed[i] = -1;
            visible[i] = true;
        }
    }

    /** Makes a layer current; reset drops a button left pressed on it. */
    static void activate(int layer, boolean reset) {
        if (reset) {
            pressed[layer] = -1;
        }
        needsRedraw = true;
    }

    static void deactivate(int layer, boolean release) {
        pressed[layer] = -1;
    }

    static void releaseInstances(int layer) {
        deactivate(layer, true);
    }

    static void setVisible(int layer, boolean show) {
        visible[layer] = show;
    }

    /**
     * Builds a layer step by step for the states that load their screen one step a frame (Game's
     * layerLoading). The layers are in memory since loadLayers, so one step builds one.
     */
    static boolean loadLayer(int layer, boolean reset, int step) {
        activate(layer, reset);
        Game.transitionMax = 0;
        Game.animFrame = step + 1;
        return true;
    }

    /**
     * Per-frame work of a layer (states 9 and 11). The layers have no animation, so a frame only
     * asks for the layer to be drawn again (its numbers may have changed).
     */
    static void processEvents(int layer) {
        needsRedraw = true;
    }

    /** Per-frame work of the city's button layer. */
    static void update(int layer) {
        processEvents(layer);
    }

    /** Back to the first state: no button pressed, first page, no selection, no dialog. */
    static void reset() {
        releaseAll();
        currentPage = 0;
        selectedIndex = -1;
        selectedIndex2 = 0;
        enterItemUse = false;
        DialogManager.isShowing = false;
        needsRedraw = true;
    }

    /** Drops every layer's pressed button and asks for a full redraw. */
    static void releaseAll() {
        if (pressed != null) {
            for (int i = 0; i < pressed.length; i++) {
                releaseInstances(i);
            }
        }
        needsRedraw = true;
    }

    static void resetScrollState() {
        currentPage = 0;
        needsRedraw = true;
    }

    /** The building name of a type id (Board's type data slot of the id in the NAME_TEXT texts). */
    static String findName(int id) {
        String name = Game.getText(NAME_TEXT + id / 100 * 50 + id % 100);
        return name != null ? name : String.valueOf(id);
    }

    /** Not enough coins (0) or cash (1): the game's message for it. */
    static void showShortage(int currency) {
        // with in-app purchase (demo mode) too little cash opens the cash purchase (state 22),
        // the message over it; leaving it returns here (Game.restartLevel)
        if (currency == 1 && Game.demoMode && Game.screenState != 22) {
            Game.initSession(false, Game.screenState);
            if (Game.screenState == 22) {
                DialogManager.showText(1, Game.getText(12314));
                return;
            }
        }
        DialogManager.show(1, currency == 0 ? 12313 : 12314, true, true);
    }

    /**
     * Sends this frame's touch (phase 1 press, 2 lift, 3 drag) to a layer moved by (dx, dy). A press
     * marks the button under it; a lift on the marked button runs its action when act is set.
     * Returns whether a button of the layer is under the touch (on a lift with act: was taken).
     */
    static boolean dispatchEvent(int layer, int dx, int dy, int phase, boolean act) {
        int hit = hitElement(layer, dx, dy, phase);
        if (phase == 2 && act) {
            return take(layer, hit) >= 0;
        }
        return hit >= 0;
    }

    /**
     * Like dispatchEvent, for layers whose buttons answer a number (the dialog: 2 its one button,
     * 3 yes/OK, 4 no/cancel). Returns the value of the button taken, 0 when none.
     */
    static int processLayerInput(int layer, int dx, int dy, int phase, boolean act) {
        int hit = hitElement(layer, dx, dy, phase);
        if (phase == 2 && act) {
            hit = take(layer, hit);
            return hit >= 0 ? layers[layer][hit][9] : 0;
        }
        return 0;
    }

    private static int hitElement(int layer, int dx, int dy, int phase) {
        int[][] elements = layers[layer];
        int page = pageOf(layer);
        int hit = -1;
        for (int i = elements.length - 1; i >= 0 && hit < 0; i--) {
            int[] e = elements[i];
            if ((e[0] == BUTTON || e[0] == HOTSPOT || e[0] == ENTRY && BuildControls.label(Game.shopPage, e[9]) != null
                    || e[0] == SUPPORT_BUTTON && Game.hasSupportUrl)
                    && onPage(layer, e[1], page)
                    && Game.isTouchInRect(i, phase, e[3] + dx, e[4] + dy, e[5], e[6])) {
                hit = i;
            }
        }
        if (phase == 1) {
            pressed[layer] = hit;
            needsRedraw = true;
        } else if (phase == 3 && hit != pressed[layer]) {
            pressed[layer] = -1;
        }
        return hit;
    }

    // Runs the action of the lifted button if the press was on it; returns it, or -1.
    private static int take(int layer, int hit) {
        boolean taken = hit >= 0 && hit == pressed[layer];
        pressed[layer] = -1;
        needsRedraw = true;
        if (!taken) {
            return -1;
        }
        int[] e = layers[layer][hit];
        int value = e[9];
        switch (e[2]) {
            case STATE:
                Game.cleanupState(Game.screenState);
                Game.setState(value, true);
                break;
            case DIALOG:
                DialogManager.isShowing = false;
                break;
            case SHOP:
                Game.shopPage = value;
                if (Game.screenState != 13) {
                    Game.cleanupState(Game.screenState);
                    Game.setState(13, true);
                }
                break;
            case CONFIRM:
                DialogManager.show(2, value, true, false);
                break;
            case BUY_CASH:
                Game.initSession(false, Game.screenState);
                break;
            case LEAVE_PURCHASE:
                Game.restartLevel();
                break;
            case RESUME:
                // as loading ends: the city with its music
                Game.cleanupState(Game.screenState);
                Game.setState(18, true);
                SoundPlayer.play(Game.cityTrack, 1, false);
                break;
            case MODE:
                BuildControls.enter(value);
                break;
            case MODE_OK:
                BuildControls.ok();
                break;
            case MODE_CANCEL:
                BuildControls.cancel();
                break;
            case PICK:
                BuildControls.pick(Game.shopPage, value);
                break;
            case SOUND:
                SoundPlayer.musicOn = !SoundPlayer.musicOn;
                SoundPlayer.soundOn = SoundPlayer.musicOn;
                if (!SoundPlayer.musicOn) {
                    SoundPlayer.stopAll();
                }
                break;
            case CASH:
                CashScreen.act(value);
                break;
            case USE_ITEM:
                BoardGrid.choose(value);
                enterItemUse = true;
                break;
            case BUY_ITEM:
                BoardGrid.selectedItem = value;
                DialogManager.show(2, Game.format(Game.getText(11634), new String[] {
                        Game.getText(BoardGrid.items[value][BoardGrid.NAME]), String.valueOf(ITEM_PRICE)}));
                break;
            default:
                break;
        }
        return hit;
    }

    // The dialog layer's page is the dialog type; the city's button layers (25, 3 in demo mode)
    // show the Board's mode (actionState); the others show currentPage.
    private static int pageOf(int layer) {
        if ((layer == 25 || layer == 3) && Game.screenState == 19) {
            return ITEM_USE_PAGE;
        }
        if ((layer == 25 || layer == 3) && Game.getCurrentView() != null) {
            return Game.getCurrentView().actionState;
        }
        return layer == dialogLayer ? DialogManager.dialogType : currentPage;
    }

    // Whether an element with page p shows on the layer's page (-1: on every page); the cash
    // purchase layer's pages are the purchase's steps (CashScreen.shows).
    private static boolean onPage(int layer, int p, int page) {
        return p == -1 || (layer == CASH_LAYER ? CashScreen.shows(p) : p == page);
    }

    /** Draws a layer moved by (dx, dy) in the landscape frame. */
    static void drawLayer(Graphics g, int layer, int dx, int dy) {
        if (layers == null || !visible[layer]) {
            return;
        }
        Game.setClipMirrored(g, 0, 0, Game.screenWidth, Game.screenHeight, true);
        int[][] elements = layers[layer];
        int page = pageOf(layer);
        for (int i = 0; i < elements.length; i++) {
            int[] e = elements[i];
            if (!onPage(layer, e[1], page)) {
                continue;
            }
            int x = e[3] + dx;
            int y = e[4] + dy;
            int w = e[5];
            int h = e[6];
            int colour = e[7];
            String text = e[8] >= 0 ? Game.getText(e[8]) : layer == CASH_LAYER ? CashScreen.text(e[9]) : null;
            switch (e[0]) {
                case PANEL:
                    fill(g, colour, x, y, w, h);
                    break;
                case SUPPORT_BUTTON:
                    if (!Game.hasSupportUrl) {
                        text = null;
                        break;
                    }
                    // with an address it is an ordinary button
                case BUTTON:
                    // a pressed button shows lighter
                    fill(g, pressed[layer] == i ? colour | 0x404040 : colour, x, y, w, h);
                    g.setColor(0xffffff);
                    Game.drawRectMirrored(g, x, y, w, h, true);
                    break;
                case IMAGE:
                    if (splashImage != null) {
                        drawImage(g, splashImage, x, y, w, h);
                    } else {
                        fill(g, colour, x, y, w, h);
                    }
                    break;
                case BAR: {
                    // source 0: the loading step (Game.loadingStep, 13 steps)
                    int filled = Game.loadingStep * (w - 2) / 13;
                    fill(g, colour, x, y, w, h);
                    g.setColor(0xffffff);
                    Game.drawRectMirrored(g, x, y, w, h, true);
                    fill(g, 0xffd000, x + 1, y + 1, filled, h - 2);
                    break;
                }
                case NUMBER:
                    fill(g, colour, x, y, w, h);
                    text = (text != null ? text + " " : "") + numberOf(e[9]);
                    break;
                case TEXT:
                    fill(g, colour, x, y, w, h);
                    drawLines(g, text, x, y, w, h);
                    text = null;
                    break;
                case MESSAGE:
                    fill(g, colour, x, y, w, h);
                    drawLines(g, DialogManager.text, x, y, w, h);
                    break;
                case ENTRY:
                    text = BuildControls.label(Game.shopPage, e[9]);
                    if (text != null) {
                        fill(g, pressed[layer] == i ? colour | 0x404040 : colour, x, y, w, h);
                        g.setColor(0xffffff);
                        Game.drawRectMirrored(g, x, y, w, h, true);
                    }
                    break;
                default:
                    text = null;
                    break;
            }
            if (text != null && Game.fonts != null && Game.fonts[0] != null) {
                Game.fonts[0].selectPalette(1);
                Game.fonts[0].drawString(g, text, x + w / 2, y + h / 2, 3);
            }
        }
    }

    /** The city's overlay layers, drawn over the map. */
    static void draw(Graphics g, int layer, int dx, int dy) {
        drawLayer(g, layer, dx, dy);
    }

    private static void fill(Graphics g, int colour, int x, int y, int w, int h) {
        if (colour != -1 && w > 0 && h > 0) {
            g.setColor(colour);
            Game.fillRectMirrored(g, x, y, w, h, true);
        }
    }

    // texts "on" and "off" (the next id) of the sound switch
    private static final int SOUND_ON_TEXT = 11605;

    // source 0 coins, 1 cash, 2 goods, 3 level, 4 population of the level target, 5 sound on/off,
    // 6 items held (GameConstants), 30 the items the level just reached gave, 100 + i how many of
    // item i are held
    private static String numberOf(int source) {
        if (source >= 100) {
            return String.valueOf(GameConstants.getCount(source - 100));
        }
        if (source == 30) {
            return BoardGrid.levelItems();
        }
        switch (source) {
            case 0:
                return String.valueOf(Game.coins);
            case 1:
                return String.valueOf(Game.balance);
            case 2:
                return String.valueOf(Game.goods);
            case 3:
                return String.valueOf(Game.playerLevel + 1);
            case 4:
                return Game.population + "/" + Game.levelTarget;
            case 5:
                return Game.getText(SoundPlayer.musicOn ? SOUND_ON_TEXT : SOUND_ON_TEXT + 1);
            case 6: {
                int held = 0;
                for (int item = 0; item < GameConstants.MAX_ITEMS; item++) {
                    held += GameConstants.getCount(item);
                }
                return String.valueOf(held);
            }
            default:
                return "";
        }
    }

    // An image turned onto the portrait screen like the other landscape drawing, clipped to w x h.
    private static void drawImage(Graphics g, Image image, int x, int y, int w, int h) {
        int iw = Math.min(w, image.getWidth());
        int ih = Math.min(h, image.getHeight());
        if (pixelsOf != image || imagePixels == null || imagePixels.length != iw * ih) {
            imagePixels = new int[iw * ih];
            Game.getImageRgb(image, imagePixels, 0, iw, 0, 0, iw, ih);
            pixelsOf = image;
        }
        Game.drawRgbMirrored(g, imagePixels, 0, iw, x, y, iw, ih, false, true, 0, 20, true);
    }

    /** Text broken into lines that fit width w ('\n' also breaks), centred in the rectangle. */
    static void drawLines(Graphics g, String text, int x, int y, int w, int h) {
        if (text == null || Game.fonts == null || Game.fonts[0] == null) {
            return;
        }
        Vector lines = new Vector();
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String paragraph = text.substring(start, end);
            while (paragraph.length() > 0) {
                int cut = paragraph.length();
                while (cut > 1 && textWidth(paragraph.substring(0, cut)) > w) {
                    int space = paragraph.lastIndexOf(' ', cut - 1);
                    cut = space > 0 ? space : cut - 1;
                }
                lines.addElement(paragraph.substring(0, cut));
                paragraph = paragraph.substring(cut).trim();
            }
            start = end + 1;
        }
        int lineHeight = lineHeight();
        int top = y + (h - lines.size() * lineHeight) / 2 + lineHeight / 2;
        Game.fonts[0].selectPalette(1);
        for (int i = 0; i < lines.size(); i++) {
            Game.fonts[0].drawString(g, (String) lines.elementAt(i), x + w / 2, top + i * lineHeight, 3);
        }
    }

    private static int textWidth(String s) {
        return Game.fonts[0].stringWidth(s);
    }

    // the font's tallest glyph frame and 2 pixels between lines
    private static int lineHeight() {
        if (lineHeight == 0) {
            for (int frame = 0; frame < 256; frame++) {
                lineHeight = Math.max(lineHeight, Game.fonts[0].frameHeight(frame));
            }
            lineHeight += 2;
        }
        return lineHeight;
    }
}
