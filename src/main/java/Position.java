import javax.microedition.lcdui.Graphics;

/**
 * Two things the game keeps under one name.
 *
 * An instance plays the animations of one sprite (a BitmapFont) and places them: x and y are the
 * point it was last placed or drawn at in the 400x240 picture, ox and oy an offset for the next
 * draw, index the animation (-1: none chosen, shown as animation 0) and frameIndex the step in it.
 * step adds elapsed time, advance moves on through the steps that the time has covered.
 *
 * The static members are the map's tile layers (layer 0 is the city ground). A layer is a grid of
 * tiles of one tileset sprite (tile n is its frame n), seen through a 400x240 viewport from its
 * camera; it has no back buffer and is drawn from its tiles every frame. Map data read by loadTiles:
 * a header of dataOffset bytes whose first u16 is the width and second u16 the height in tiles, then
 * one byte per tile, row after row (255: no tile). The per-tile attribute bytes (the same grid, from
 * byte 0) are Board's; the ground has no mirrored tiles, so no flip data is read.
 */
final class Position {

    private static final int LAYERS = 2;

    /**
     * Per layer: camera x, camera y, width and height in tiles, palette, width and height in pixels,
     * and the origin (where the map's top left corner is drawn, seen from the camera).
     */
    static int[][] tileData = new int[LAYERS][9];
    /** Per layer: tile width and height, width and height in tiles. */
    static int[][] mapSizes = new int[LAYERS][4];

    private static int viewWidth = 400;
    private static int viewHeight = 240;
    private static int tileWidth = 48;
    private static int tileHeight = 24;
    private static byte[][] tiles = new byte[LAYERS][];
    private static int[] tileOffsets = new int[LAYERS];
    private static BitmapFont[] tilesets = new BitmapFont[LAYERS];
    private static boolean[] enabled = new boolean[LAYERS];

    final BitmapFont font;
    /** The same sprite, under the name Unit uses. */
    final BitmapFont picture;
    int index = -1;
    int frameIndex;
    int x;
    int y;
    int ox;
    int oy;
    private int loops;
    private int time;
    private boolean ended;

    Position(BitmapFont sprite) {
        font = sprite;
        picture = sprite;
    }

    // ---- animation ----

    /**
     * Starts animation anim, played loops times (-1: for ever) and then held on its last frame. The
     * animation already running is not restarted.
     */
    void play(int anim, int loops) {
        if (anim == index && !ended) {
            this.loops = loops;
            return;
        }
        index = anim;
        this.loops = loops;
        frameIndex = 0;
        time = 0;
        ended = false;
    }

    void setAnimation(int anim, int loops) {
        play(anim, loops);
    }

    /** Adds ms of elapsed time. */
    void step(int ms) {
        time += ms;
    }

    /** Moves on through the steps that the elapsed time has covered. */
    void advance() {
        int anim = index < 0 ? 0 : index;
        int count = font == null ? 0 : font.frameCount(anim);
        if (count == 0 || ended) {
            time = 0;
            return;
        }
        while (true) {
            int length = font.animTime(anim, frameIndex);
            if (length <= 0 || time < length) {
                return;
            }
            time -= length;
            if (frameIndex + 1 < count) {
                frameIndex++;
            } else if (loops < 0 || --loops > 0) {
                frameIndex = 0;
            } else {
                ended = true;
                time = 0;
                return;
            }
        }
    }

    void advance(int ms) {
        step(ms);
        advance();
    }

    /** The sprite frame the animation shows now. */
    int currentFrame() {
        int anim = index < 0 ? 0 : index;
        if (font == null || font.frameCount(anim) == 0) {
            return 0;
        }
        return font.animFrame(anim, frameIndex);
    }

    /** Drops the offset of the last draw. */
    void reset() {
        ox = 0;
        oy = 0;
    }

    /** Draws the current frame at (x, y) of the picture, moved by the offset; keeps x and y. */
    void paint(Graphics g, int x, int y) {
        this.x = x;
        this.y = y;
        int anim = index < 0 ? 0 : index;
        if (font == null || font.frameCount(anim) == 0) {
            return;
        }
        font.paint(g, font.animFrame(anim, frameIndex), x + ox + font.animOffsetX(anim, frameIndex),
                y + oy + font.animOffsetY(anim, frameIndex), 0, 0, 0);
    }

    // ---- tile layers ----

    /** Size of the viewport and of one tile, for every layer. */
    static void setViewport(int width, int height, int tileW, int tileH) {
        viewWidth = width;
        viewHeight = height;
        tileWidth = tileW;
        tileHeight = tileH;
    }

    /**
     * Makes layer a map of tileset's frames from map (layout in the class comment; tiles start at
     * dataOffset), drawn in palette pal and moved by (originX, originY); visible switches it on.
     * attrs and flipData are not read here (see the class comment).
     */
    static void loadTiles(int layer, byte[] map, byte[] attrs, byte[] flipData, BitmapFont tileset, int pal,
            int dataOffset, int originX, int originY, boolean visible) {
        int cols = Game.readShort(map, 0) & 0xffff;
        int rows = Game.readShort(map, 2) & 0xffff;
        tiles[layer] = map;
        tileOffsets[layer] = dataOffset;
        tilesets[layer] = tileset;
        enabled[layer] = visible;
        mapSizes[layer] = new int[] {tileWidth, tileHeight, cols, rows};
        tileData[layer] = new int[] {0, 0, cols, rows, pal, cols * tileWidth, rows * tileHeight, originX, originY};
    }

    static void setEnabled(int layer, boolean on) {
        enabled[layer] = on;
    }

    /** Moves the layer's camera: (x, y) of the map shows at the viewport's top left corner. */
    static void set(int layer, int x, int y) {
        tileData[layer][0] = x;
        tileData[layer][1] = y;
    }

    static void setPosition(int layer, int x, int y) {
        set(layer, x, y);
    }

    /** With a Graphics, draws the layer at (x, y) of the picture; the layer keeps no picture. */
    static void apply(Graphics g, int layer, int x, int y) {
        if (g != null) {
            draw(g, layer, x, y);
        }
    }

    /**
     * Asks for the whole layer to be drawn again. Layers are drawn from their tiles every frame, so
     * there is nothing to redo.
     */
    static void refresh(int layer) {
    }

    static void reset(int layer) {
        refresh(layer);
    }

    /** Asks for a region of the viewport to be drawn again (see refresh). */
    static void invalidate(int layer, int x, int y, int width, int height) {
    }

    /** Draws the tiles of the layer that its camera sees, with the viewport at (x, y) of the picture. */
    static void draw(Graphics g, int layer, int x, int y) {
        BitmapFont tileset = tilesets[layer];
        byte[] map = tiles[layer];
        if (!enabled[layer] || tileset == null || map == null) {
            return;
        }
        int[] data = tileData[layer];
        int cols = data[2];
        int rows = data[3];
        // the map point at the viewport's top left corner
        int left = data[0] - data[7];
        int top = data[1] - data[8];
        int firstCol = Math.max(0, floorDiv(left, tileWidth));
        int firstRow = Math.max(0, floorDiv(top, tileHeight));
        int lastCol = Math.min(cols - 1, floorDiv(left + viewWidth - 1, tileWidth));
        int lastRow = Math.min(rows - 1, floorDiv(top + viewHeight - 1, tileHeight));
        tileset.selectPalette(data[4]);
        for (int row = firstRow; row <= lastRow; row++) {
            for (int col = firstCol; col <= lastCol; col++) {
                int cell = row * cols + col;
                int tile = map[tileOffsets[layer] + cell] & 0xff;
                if (tile == 255) {
                    continue;
                }
                tileset.paint(g, tile, x + col * tileWidth - left, y + row * tileHeight - top, 0, 0, 0);
            }
        }
    }

    private static int floorDiv(int a, int b) {
        return a >= 0 ? a / b : -((-a + b - 1) / b);
    }

    /** Draws frame of font at map point (x, y) of the layer, on the screen. */
    static void drawAt(int layer, BitmapFont font, int frame, int x, int y, int flags) {
        if (font != null) {
            int[] data = tileData[layer];
            font.paint(Game.screenGraphics, frame, x - data[0] + data[7], y - data[1] + data[8], flags, 0, 0);
        }
    }
}
