import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite read from a pack item: frames (rectangles of palette-indexed pixels with an offset from
 * the point they are drawn at), colour palettes, animations (lists of frames) and, for a font, a
 * character map. The game's 400x240 landscape picture is shown turned a quarter turn on the 240x400
 * portrait screen, so every frame is painted turned the way Game's …Mirrored helpers turn drawing:
 * logical (x, y) lands on screen at (portraitWidth - 1 - y, x).
 *
 * Data layout (little-endian; s8 is a signed byte):
 *   u8 paletteCount, u8 colourCount, then paletteCount * colourCount u32 colours 0xAARRGGBB
 *     (alpha 0 is transparent)
 *   u16 frameCount, then per frame: u8 kind, u8 width, u8 height, s8 offsetX, s8 offsetY and
 *     kind 0: u8 colour index filling the whole rectangle
 *     kind 1: height bytes, one per row, bit 7 the leftmost pixel (width at most 8); a set bit is
 *             colour 1, a clear bit colour 0
 *     kind 2: width * height bytes, one colour index per pixel, row after row
 *   u8 animCount, then per animation: u8 n, then n times u8 frame, u8 time (10 ms units, 0 holds
 *     the frame), s8 dx, s8 dy
 *   u8 rangeCount (the character map, 0 for a plain sprite), then per range: u16 firstChar,
 *     u16 count, u16 firstFrame
 *
 * Flags (paint, measure): 1 mirrors the frame left to right, 2 top to bottom.
 */
public class BitmapFont {

    /** Width of the portrait screen: the x that a logical y is reflected against. */
    static int portraitWidth = 240;

    /**
     * Palette slots (three, one for each of Game's settings): the sprites listed in instances[slot]
     * follow the slot's setting, each with its mapping (target palette << 10 | source palette, -1
     * for none) that Game.reloadFonts applies.
     */
    static BitmapFont[][] instances = new BitmapFont[3][0];
    static short[][] mappings = new short[3][0];
    private static int[] settings = new int[3];

    /** Number of colour palettes (Game builds the images of each for the font). */
    int paletteCount;
    /** Set to 1 by Game once the font is built. */
    int ready;
    /** Flags that the frames are measured with by Sprite.getBounds; 0 draws them as stored. */
    int measureFlags;

    private int[][] palettes;
    private byte[] kinds;
    private int[] widths;
    private int[] heights;
    private int[] offsetsX;
    private int[] offsetsY;
    private byte[][] pixels;
    private int[][] animFrames;
    private int[][] animTimes;
    private int[][] animX;
    private int[][] animY;
    private int[] charFirst;
    private int[] charCount;
    private int[] charFrame;
    private short[] advances;
    /** Tallest frame: the line height of a font. */
    private int lineHeight;

    private int palette;
    private int style;
    private boolean cached;
    /** Images of the frames already turned for the screen, per palette; null until built. */
    private Image[][] images;

    public BitmapFont() {
    }

    /** Reads the sprite from data at offset (layout in the class comment). */
    void load(byte[] data, int offset) {
        int pos = offset;
        int paletteCount = data[pos++] & 0xff;
        int colourCount = data[pos++] & 0xff;
        palettes = new int[paletteCount][colourCount];
        for (int p = 0; p < paletteCount; p++) {
            for (int c = 0; c < colourCount; c++) {
                palettes[p][c] = Game.readInt(data, pos);
                pos += 4;
            }
        }
        this.paletteCount = paletteCount;
        int frameCount = Game.readShort(data, pos) & 0xffff;
        pos += 2;
        kinds = new byte[frameCount];
        widths = new int[frameCount];
        heights = new int[frameCount];
        offsetsX = new int[frameCount];
        offsetsY = new int[frameCount];
        pixels = new byte[frameCount][];
        lineHeight = 0;
        for (int f = 0; f < frameCount; f++) {
            kinds[f] = data[pos++];
            widths[f] = data[pos++] & 0xff;
            heights[f] = data[pos++] & 0xff;
            offsetsX[f] = data[pos++];
            offsetsY[f] = data[pos++];
            int size = kinds[f] == 0 ? 1 : (kinds[f] == 1 ? heights[f] : widths[f] * heights[f]);
            pixels[f] = new byte[size];
            System.arraycopy(data, pos, pixels[f], 0, size);
            pos += size;
            if (heights[f] > lineHeight) {
                lineHeight = heights[f];
            }
        }
        int animCount = data[pos++] & 0xff;
        animFrames = new int[animCount][];
        animTimes = new int[animCount][];
        animX = new int[animCount][];
        animY = new int[animCount][];
        for (int a = 0; a < animCount; a++) {
            int n = data[pos++] & 0xff;
            animFrames[a] = new int[n];
            animTimes[a] = new int[n];
            animX[a] = new int[n];
            animY[a] = new int[n];
            for (int i = 0; i < n; i++) {
                animFrames[a][i] = data[pos++] & 0xff;
                animTimes[a][i] = (data[pos++] & 0xff) * 10;
                animX[a][i] = data[pos++];
                animY[a][i] = data[pos++];
            }
        }
        int rangeCount = pos < data.length ? data[pos++] & 0xff : 0;
        charFirst = new int[rangeCount];
        charCount = new int[rangeCount];
        charFrame = new int[rangeCount];
        for (int r = 0; r < rangeCount; r++) {
            charFirst[r] = Game.readShort(data, pos) & 0xffff;
            charCount[r] = Game.readShort(data, pos + 2) & 0xffff;
            charFrame[r] = Game.readShort(data, pos + 4) & 0xffff;
            pos += 6;
        }
        images = new Image[paletteCount][];
        palette = 0;
    }

    /**
     * Builds the turned images of palette pal for frames first to last (-1: up to the last frame),
     * so that painting them needs no conversion. With copyFrom >= 0 the palette shares the images of
     * palette copyFrom instead.
     */
    void buildPalette(int pal, int first, int last, int copyFrom) {
        if (pal < 0 || pal >= palettes.length) {
            return;
        }
        if (copyFrom >= 0 && copyFrom < palettes.length) {
            images[pal] = images[copyFrom];
            return;
        }
        if (last < 0 || last >= widths.length) {
            last = widths.length - 1;
        }
        for (int f = first < 0 ? 0 : first; f <= last; f++) {
            image(pal, f);
        }
    }

    /** true keeps every image once built; false drops the built images and paints from pixels. */
    void setCached(boolean keep) {
        cached = keep;
        if (!keep) {
            dropImages();
        }
    }

    /** Drops the built images; they are built again when needed. */
    void dropImages() {
        if (images != null) {
            for (int p = 0; p < images.length; p++) {
                images[p] = null;
            }
        }
    }

    /** Palette used by the next paints and strings. */
    void selectPalette(int pal) {
        if (pal >= 0 && pal < palettes.length) {
            palette = pal;
        }
    }

    void setPalette(int pal) {
        selectPalette(pal);
    }

    /** Text style: 1 adds a shadow, 2 an outline, both in palette 0. */
    void setStyle(int style) {
        this.style = style;
    }

    /** Advance of each glyph (indexed by frame) in pixels. */
    void setWidths(short[] advances) {
        this.advances = advances;
    }

    /** Palette target takes the colours of palette source; the images of target are rebuilt. */
    void remap(int target, int source) {
        if (target < 0 || target >= palettes.length || source < 0 || source >= palettes.length) {
            return;
        }
        System.arraycopy(palettes[source], 0, palettes[target], 0, palettes[target].length);
        images[target] = null;
    }

    /** Makes count palette slots (kept when there are already that many). */
    static void initPalettes(int count) {
        if (instances.length == count) {
            return;
        }
        instances = new BitmapFont[count][0];
        mappings = new short[count][0];
        settings = new int[count];
    }

    /** Sets slot's palette: every sprite of the slot paints with palette value. */
    static void setPalette(int slot, int value) {
        if (slot < 0 || slot >= settings.length) {
            return;
        }
        settings[slot] = value;
        for (int k = 0; k < instances[slot].length; k++) {
            if (instances[slot][k] != null) {
                instances[slot][k].selectPalette(value);
            }
        }
    }

    /** Puts slot's sprites back on palette 0 and drops their images (their colours may change). */
    static void reset(int slot) {
        if (slot < 0 || slot >= settings.length) {
            return;
        }
        settings[slot] = 0;
        for (int k = 0; k < instances[slot].length; k++) {
            if (instances[slot][k] != null) {
                instances[slot][k].dropImages();
                instances[slot][k].selectPalette(0);
            }
        }
    }

    static void applySetting(int slot, int value) {
        setPalette(slot, value);
    }

    /**
     * Rearranges pixels for drawRGB: the result is width x height. Flag 1 mirrors the source left
     * to right, 2 top to bottom; 4 then turns it a quarter turn clockwise, and the source is then
     * height x width. dst is used when it is large enough.
     */
    static int[] transformPixels(int[] src, int width, int height, int transform, int[] dst) {
        boolean turn = (transform & 4) != 0;
        int srcWidth = turn ? height : width;
        int srcHeight = turn ? width : height;
        if (dst == null || dst.length < width * height) {
            dst = new int[width * height];
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int sx = turn ? y : x;
                int sy = turn ? srcHeight - 1 - x : y;
                if ((transform & 1) != 0) {
                    sx = srcWidth - 1 - sx;
                }
                if ((transform & 2) != 0) {
                    sy = srcHeight - 1 - sy;
                }
                dst[y * width + x] = src[sy * srcWidth + sx];
            }
        }
        return dst;
    }

    // ---- painting ----

    /** Paints frame at (x + offX, y + offY) in the landscape picture. */
    void paint(Graphics g, int frame, int x, int y, int flags, int offX, int offY) {
        if (frame < 0 || frame >= widths.length || widths[frame] == 0 || heights[frame] == 0) {
            return;
        }
        int w = widths[frame];
        int h = heights[frame];
        int left = x + offX + ((flags & 1) != 0 ? -offsetsX[frame] - w : offsetsX[frame]);
        int top = y + offY + ((flags & 2) != 0 ? -offsetsY[frame] - h : offsetsY[frame]);
        // the turned rectangle: h wide and w tall on the screen
        int screenX = portraitWidth - top - h;
        int screenY = left;
        Image img = (images[palette] != null && images[palette][frame] != null) || cached ? image(palette, frame) : null;
        if (img == null) {
            int[] rgb = transformPixels(rgb(palette, frame), h, w, 4 | (flags & 3), null);
            g.drawRGB(rgb, 0, h, screenX, screenY, h, w, true);
        } else if ((flags & 3) == 0) {
            g.drawImage(img, screenX, screenY, Graphics.TOP | Graphics.LEFT);
        } else {
            // a left-right mirror of the picture is a top-bottom one on the screen (transform 1),
            // and the other way round (2)
            g.drawRegion(img, 0, 0, h, w, flags & 3, screenX, screenY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws text with its anchor (Graphics HCENTER 1, VCENTER 2, LEFT 4, RIGHT 8, TOP 16, BOTTOM
     * 32) at (x, y) in the current palette and style.
     */
    void drawString(Graphics g, String text, int x, int y, int anchor) {
        if (text == null) {
            return;
        }
        int width = stringWidth(text);
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= lineHeight / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= lineHeight;
        }
        int textPalette = palette;
        if ((style & 3) != 0) {
            palette = 0;
            if ((style & 2) != 0) {
                drawLine(g, text, x - 1, y);
                drawLine(g, text, x + 1, y);
                drawLine(g, text, x, y - 1);
                drawLine(g, text, x, y + 1);
            }
            if ((style & 1) != 0) {
                drawLine(g, text, x + 1, y + 1);
            }
            palette = textPalette;
        }
        drawLine(g, text, x, y);
    }

    private void drawLine(Graphics g, String text, int x, int y) {
        for (int i = 0; i < text.length(); i++) {
            int frame = glyph(text.charAt(i));
            paint(g, frame, x, y, 0, 0, 0);
            x += advance(frame);
        }
    }

    int stringWidth(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += advance(glyph(text.charAt(i)));
        }
        return width;
    }

    /** Frame of character c, or -1 when the font has none. */
    private int glyph(char c) {
        for (int r = 0; r < charFirst.length; r++) {
            if (c >= charFirst[r] && c < charFirst[r] + charCount[r]) {
                return charFrame[r] + c - charFirst[r];
            }
        }
        return -1;
    }

    /** Pen advance after a glyph; an unknown character advances like a space. */
    private int advance(int frame) {
        if (frame < 0) {
            frame = glyph(' ');
            if (frame < 0) {
                return lineHeight / 2;
            }
        }
        if (advances != null && frame < advances.length) {
            return advances[frame];
        }
        return widths[frame] + 1;
    }

    // ---- measuring ----

    /** Rectangle of frame drawn at (x, y): left, top, right, bottom. */
    void measure(int[] bounds, int frame, int x, int y, int flags) {
        computeBounds(bounds, frame, x, y, flags, false);
    }

    /** Rectangle of frame aframe of animation anim drawn at (x, y): left, top, right, bottom. */
    void measure(int[] bounds, int anim, int aframe, int x, int y, int flags) {
        if (anim < 0 || anim >= animFrames.length || animFrames[anim].length == 0) {
            bounds[0] = bounds[1] = bounds[2] = bounds[3] = 0;
            return;
        }
        aframe = aframe < 0 ? 0 : aframe % animFrames[anim].length;
        computeBounds(bounds, animFrames[anim][aframe], x + animX[anim][aframe], y + animY[anim][aframe], flags, false);
    }

    /**
     * Rectangle of frame drawn at (x, y): left and top, then right and bottom, or width and height
     * when asSize is true.
     */
    void computeBounds(int[] bounds, int frame, int x, int y, int flags, boolean asSize) {
        if (frame < 0 || frame >= widths.length) {
            bounds[0] = x;
            bounds[1] = y;
            bounds[2] = asSize ? 0 : x;
            bounds[3] = asSize ? 0 : y;
            return;
        }
        int w = widths[frame];
        int h = heights[frame];
        bounds[0] = x + ((flags & 1) != 0 ? -offsetsX[frame] - w : offsetsX[frame]);
        bounds[1] = y + ((flags & 2) != 0 ? -offsetsY[frame] - h : offsetsY[frame]);
        bounds[2] = asSize ? w : bounds[0] + w;
        bounds[3] = asSize ? h : bounds[1] + h;
    }

    /** Rectangle of frame aframe of animation anim from the drawing point: x, y, width, height. */
    void getFrameBounds(int anim, int aframe, int[] bounds, int flags) {
        measure(bounds, anim, aframe, 0, 0, flags);
        bounds[2] -= bounds[0];
        bounds[3] -= bounds[1];
    }

    /** Number of frames in animation anim. */
    int frameCount(int anim) {
        return anim >= 0 && anim < animFrames.length ? animFrames[anim].length : 0;
    }

    /** Frame shown at step aframe of animation anim, and how long it stays (ms, 0 holds). */
    int animFrame(int anim, int aframe) {
        return animFrames[anim][aframe];
    }

    int animTime(int anim, int aframe) {
        return animTimes[anim][aframe];
    }

    int animOffsetX(int anim, int aframe) {
        return animX[anim][aframe];
    }

    int animOffsetY(int anim, int aframe) {
        return animY[anim][aframe];
    }

    int frameHeight(int frame) {
        return frame >= 0 && frame < heights.length ? heights[frame] : 0;
    }

    int getFrameX(int frame) {
        return frame >= 0 && frame < offsetsX.length ? offsetsX[frame] : 0;
    }

    int getFrameY(int frame) {
        return frame >= 0 && frame < offsetsY.length ? offsetsY[frame] : 0;
    }

    int getFrameWidth(int frame) {
        return frame >= 0 && frame < widths.length ? widths[frame] : 0;
    }

    int getFrameHeight(int frame) {
        return frameHeight(frame);
    }

    /**
     * Screen point where the frames are anchored for a sprite placed at (x, y): sprites are drawn
     * unprojected, so it is the point itself.
     */
    int ox(int x, int y) {
        return x;
    }

    int oy(int x, int y) {
        return y;
    }

    // ---- pixels ----

    /** The frame's colours in palette pal, row after row (width x height). */
    private int[] rgb(int pal, int frame) {
        int w = widths[frame];
        int h = heights[frame];
        int[] colours = palettes[pal];
        byte[] src = pixels[frame];
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int index;
                switch (kinds[frame]) {
                    case 0:
                        index = src[0] & 0xff;
                        break;
                    case 1:
                        index = (src[y] >> (7 - x)) & 1;
                        break;
                    default:
                        index = src[y * w + x] & 0xff;
                        break;
                }
                out[y * w + x] = index < colours.length ? colours[index] : 0;
            }
        }
        return out;
    }

    /** The turned image of frame in palette pal, built and kept on first use. */
    private Image image(int pal, int frame) {
        if (widths[frame] == 0 || heights[frame] == 0) {
            return null;
        }
        if (images[pal] == null) {
            images[pal] = new Image[widths.length];
            Cache.add(this);
        }
        if (images[pal][frame] == null) {
            int w = widths[frame];
            int h = heights[frame];
            int[] turned = transformPixels(rgb(pal, frame), h, w, 4, null);
            images[pal][frame] = Image.createRGBImage(turned, h, w, true);
        }
        return images[pal][frame];
    }
}
