import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Canvas that keeps the game's shared state in static fields. The pointer handlers store the
 * rotated touch point and set a flag for each event kind.
 */
final class Game extends Canvas implements Runnable, Drawable {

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
    private static Graphics cachedGraphics = null;
    /**
     * Screen size used when rotating touch coordinates.
     */
    static int screenExtent = 240;
    static Game instance;
    private static Hashtable table;
    private static Random random;
    private static String textEncoding;
    private static int[] packSlots;
    /**
     * Text pack tables, indexed by pack id.
     */
    private static byte[][] textData;
    private static int[] textCounts;
    private static int[][] textOffsets;
    private static RecordStore recordStore;
    private static int fillIndex;
    private static int[] fillColors;
    private static int[][] fillBuffers;
    static int keyStates;
    private static int keyLatches;
    private static int touchType;
    static int touchX;
    static int touchY;
    private static boolean pressed;
    private static boolean released;
    private static boolean dragged;

    // XXTEA encryption
    private static byte[] encrypt(byte[] encoded, byte[] key) {
        if (encoded.length == 0)
            return encoded;

        int[] v = toIntArray(encoded, true, null);
        int[] k = toIntArray(key, false, null);
        int n = v.length;
        // Data shorter than two words is not mixed but still goes back through the byte
        // conversion.
        if( n >= 2)
        {
            // A key shorter than four words is padded with zero words, so every k[(p & 3) ^ e]
            // index stays in range.
            if( k.length < 4)
            {
                int k2[] = new int[4];
                System.arraycopy( k, 0, k2, 0, k.length);
                k = k2;
            }
            int _y = v[ n - 1];
            int sum = 0;
            final int delta = 0x9e3779b9;
            // More rounds for short data: with two words this gives 6 + 26 = 32 rounds.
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
        encoded = toByteArray(v, false, null);
        return encoded;    
    }

    // XXTEA decryption
    private static byte[] decrypt(byte[] encoded, byte[] key) {
        if (encoded == null)
            return encoded;
        if (encoded.length == 0)
            return encoded;
        int[] v = toIntArray(encoded, false, null);
        int[] k = toIntArray(key, false, null);
        int n = v.length;
        int n5 = n - 1;
        // Mirrors encrypt: fewer than two words are left unmixed.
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
            // Delta is odd, so the sum starts at delta times count and reaches zero only after
            // exactly count rounds, undoing the encryption rounds in reverse.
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
        encoded = toByteArray(v, true, null);
        return encoded;
    }

    /**
     * Indices 0 to 17 map to a code. Anything else gives null.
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
        int key = 0;
        try {
            key = readPackId(in);
            textCounts[key] = readInt(in);
            // The count is capped at 1024 because getText keeps the entry index in the lower 10
            // bits, 0 to 1023.
            if (textCounts[key] > 1024) {
                textCounts[key] = 1024;
            }
            // Offset 0 stays 0, so entry i spans textOffsets[i] up to textOffsets[i + 1]. The last
            // offset is the total byte length.
            textOffsets[key] = new int[textCounts[key] + 1];
            for (int i = 1; i < textCounts[key] + 1; ++i) {
                textOffsets[key][i] = readInt(in);
            }
            textData[key] = new byte[textOffsets[key][textCounts[key]]];
            readFully(in, textData[key], 0, textData[key].length);
        } catch (Exception ex) {
        }
        // Any read failure is swallowed, leaving that pack partly filled. The returned id is
        // whatever was read before the failure, or 0 if the id itself failed.
        return key;
    }

    // key holds the pack in its upper bits and the entry in its lower 10 bits
    private static String getText(int key) {
        String v = null;
        // Key (2 << 10) | 5 = 2053 gives pack 2, entry 5.
        int k1 = (key >> 10);
        int k2 = (key & 0x03ff);
        try {
            int length = textOffsets[k1][k2 + 1] - textOffsets[k1][k2];
            // Empty entries and any lookup or decoding failure give null rather than an empty
            // string.
            if (length == 0) {
                return null;
            }
            v = new String(textData[k1], textOffsets[k1][k2], length, textEncoding);
        } catch (Exception v2) {
        }
        return v;
    }

    /**
     * packSlots maps a slot to its pack index, with -1 marking an empty slot, so a second call for
     * the same slot does nothing.
     */
    private static void unloadTextPack(int delete) {
        if (packSlots == null)
            return;
        int imageIndex = packSlots[delete];
        if (imageIndex == -1)
            return;
        textOffsets[imageIndex] = null;
        textData[imageIndex] = null;
        textCounts[imageIndex] = 0;
        packSlots[delete] = -1;
    }

    // replaces each %s0..%s9 with the matching argument
    static String format(String s, String[] prefixword2) {
        int v = s.indexOf('%');
        if (v < 0)
            return s;
        String full = "";
        int startIndex = 0, endIndex = 0;
        endIndex = -1;
        do {
            endIndex = s.indexOf('%', endIndex);
            if (endIndex < 0 || endIndex == s.length() - 1) {
                full = full + s.substring(startIndex);
                // Setting -1 ends the do-while once the tail is appended, since continue jumps to
                // the loop test.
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
            full = full + s.substring(startIndex, endIndex) + prefixword2[digit];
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

    private static byte[] readRecord(String name, byte[] key) {
        byte[] encrypted = null;

        try {
            open(name);
            // Only record 1 is used. A missing record or a store error gives null, and close runs
            // in every case.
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

    private static void writeRecord(String name, byte[] saveb, int off, int len, byte[] key) {
        if (key != null) {
            saveb = encrypt(saveb, key);
            // Encrypted output is word-aligned, so the length is taken from the result.
            len = saveb.length;
        }

        try {
            open(name);
            // The first add creates record 1. Store errors are ignored, so a failed save is
            // silent.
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
        // Only one colour is cached. A new colour overwrites slot 0 and refills all 256 entries.
        if (index == -1 || fillBuffers == null) {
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
        int cx = getClipStart(g, true);
        int cy = getClipEnd(g, true);
        int cw = getClipSize(g, true);
        int ch = getClipExtent(g, true);

        int width2, height2, x2, y2;
        // The target rectangle is intersected with the current clip. Nothing is drawn if the
        // result is empty.
        x2 = ( x > cx) ? x : cx;
        y2 = ( y > cy) ? y : cy;
        width2 = ( x + width < cx + cw) ? x + width : cx + cw;
        width2 -= x2;
        height2 = ( y + height < cy + ch)? y + height : cy + ch;
        height2 -= y2;

        if( width2 > 0 && height2 > 0)
        {
            setClipMirrored(g, x2, y2, width2, height2, true);
            x = x2;
            // The y coordinate is flipped against Surface.height before drawing.
            y = Surface.height - y2 - height2;
            width = width2;
            height = height2;
            // Areas under 256 pixels fit in the buffer and are drawn as one block. Larger ones are
            // tiled in 16x16 blocks, and the clip set above trims tiles that run past the edge.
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
            // Restores the caller's clip.
            setClipMirrored(g, cx, cy, cw, ch, true);
        }
    }

    static final void clearKey(int n, boolean key2) {
        keyStates &= ~(1 << n);
        // Only bits 0 to 4 have a latch to clear.
        if( ((1 << n) & 0x1f) != 0)
            keyLatches &= ~(1 << n);
    }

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
                // Colour steps are 16.16 fixed point. Red 0 to 255 across a width of 101 gives len
                // 100 and dr = 16711680 / 100 = 167116 per line. Horizontal types need a width of
                // at least 2 and vertical types a height of at least 2, since len is the divisor.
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
            // Any other type draws nothing.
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

    // maps the touch point onto the rotated screen
    private static final void rotateTouch(){
        // With screenExtent 240, a touch at (10, 50) becomes (50, 230).
        int oldY = touchY;
        touchY = screenExtent - touchX;
        touchX = oldY;
    }

    protected final void pointerReleased(int x, int y) {
        touchX = x;
        touchY = y;
        rotateTouch();
        released = true;
    }

    protected final void pointerPressed(int x, int y) {
        touchX = x;
        touchY = y;
        rotateTouch();
        pressed = true;
    }

    protected final void pointerDragged(int x, int y) {
        touchX = x;
        touchY = y;
        rotateTouch();
        dragged = true;
    }

    private static boolean isTouchTypeTwo(int action ) {
        if( touchType == 2){
            return true;
        }
        return false;
    }

    private static boolean isTouchTypeOne(int action ) {
        if( touchType == 1){
            return true;
        }
        return false;
    }

    private static boolean isTouchTypeThree(int action ) {
        if( touchType == 3){
            return true;
        }
        return false;
    }

    static boolean isTouchInRect(int index, int type, int x, int y, int width, int height) {
        boolean e = false;
        // The bounds are strict, so a touch exactly on an edge does not count.
        if (touchX > x && touchX < x + width && touchY > y && touchY < y + height) {
            switch (type) {
            case 0:
                e = (touchType == 0);
                break;
            case 1:
                e = isTouchTypeOne(0);
                break;
            case 2:
                e = isTouchTypeTwo(0);
                break;
            case 3:
                e = isTouchTypeThree(0);
                break;
            case 4:
                e = (touchType == 4);
                break;
            default:
                break;
            }
        }
        return e;
    }

    static void openShop(String cash) {
        Shop.show(cash);
    }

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
