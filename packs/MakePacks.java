/*
 * Build-time tool: turns the readable pack sources packs/*.txt into the binary packs that the game
 * reads from the jar root (Game.loadResource / seekToPosition / readObject / loadResource(int)).
 * Usage: java packs/MakePacks.java <source folder> <output folder>
 *
 * Source lines: "pack NAME", "raw", "item", "u8|u16|u32|u16be|u32be v...", "str \"text\"",
 * "png W H RRGGBB", "len8|len16|len32 <rest>", "texts" (then "ID text" lines), "table T..." and
 * "row v...", "# comment".
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class MakePacks {
    public static void main(String[] args) throws Exception {
        // The output folder is created if missing; the source folder must exist and be a
        // directory, because listFiles returns null otherwise and the sort then fails.
        File out = new File(args[1]);
        out.mkdirs();
        File[] sources = new File(args[0]).listFiles((d, n) -> n.endsWith(".txt"));
        // Sorting by name fixes the order in which packs are built, so an error always stops at
        // the same file.
        Arrays.sort(sources);
        for (File source : sources) {
            build(source, out);
        }
    }

    /**
     * Reads the source line by line as a small state machine. Directives fill the last opened
     * item, tables are written into an item when the next item starts or the file ends, text
     * sections become extra items, and the file named by the pack line is written once at the end.
     */
    static void build(File source, File outDir) throws IOException {
        String name = null;
        boolean raw = false, texts = false;
        List<ByteArrayOutputStream> items = new ArrayList<>();
        TreeMap<Integer, String> textLines = new TreeMap<>();
        int[] tableTypes = null;
        List<int[]> tableRows = null;
        int lineNo = 0;
        for (String line : Files.readAllLines(source.toPath(), StandardCharsets.UTF_8)) {
            lineNo++;
            String t = line.trim();
            // Blank lines and comment lines do not advance any state, but they still count in
            // lineNo, so error messages match the source file.
            if (t.isEmpty() || t.startsWith("#")) continue;
            try {
                // After a texts line, every later line is read as "ID text", whatever its first
                // word is. A line with no space stores "" for that ID, and a repeated ID replaces
                // the earlier text.
                if (texts) {
                    int sp = t.indexOf(' ');
                    String text = sp < 0 ? "" : t.substring(sp + 1);
                    textLines.put(Integer.parseInt(sp < 0 ? t : t.substring(0, sp)), text.replace("\\n", "\n"));
                    continue;
                }
                String[] w = t.split("\\s+", 2);
                String rest = w.length > 1 ? w[1] : "";
                switch (w[0]) {
                    case "pack": name = rest.trim(); break;
                    case "raw": raw = true; break;
                    case "texts": texts = true; break;
                    case "item":
                        // A pending table belongs to the item it follows, so it is written into
                        // that item before the new item opens. Clearing tableTypes keeps it from
                        // being written twice.
                        flushTable(items, tableTypes, tableRows);
                        tableTypes = null;
                        items.add(new ByteArrayOutputStream());
                        break;
                    case "table":
                        tableTypes = ints(rest);
                        tableRows = new ArrayList<>();
                        break;
                    // A row with no earlier table line throws, like a directive with no earlier
                    // item line. Both become the IOException below.
                    case "row": tableRows.add(ints(rest)); break;
                    default: items.get(items.size() - 1).write(directive(t));
                }
            } catch (RuntimeException e) {
                // Every RuntimeException, including a bad number or an index error, is rethrown
                // with the file and line, e.g. "a.txt:12: java.lang.NumberFormatException...".
                throw new IOException(source + ":" + lineNo + ": " + e, e);
            }
        }
        flushTable(items, tableTypes, tableRows);
        if (texts) {
            // Each section holds the 1024 IDs that share id >> 10. A highest ID of 2050 gives 3
            // sections, and sections with no IDs are still added, each with a count of 0.
            int sections = textLines.isEmpty() ? 0 : (textLines.lastKey() >> 10) + 1;
            for (int s = 0; s < sections; s++) items.add(textSection(s, textLines));
        }
        byte[] data;
        if (raw) {
            // Raw packs are the items joined end to end, with no header and no separating zero
            // bytes.
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            for (ByteArrayOutputStream item : items) all.write(item.toByteArray());
            data = all.toByteArray();
        } else {
            data = container(items);
        }
        // Needs a pack line; with a null name the File constructor throws outside the
        // line-numbered handler.
        Files.write(new File(outDir, name).toPath(), data);
    }

    /** u16 item count, u16 block count, u16 block start, u32 file offsets (items + 1), then the items. */
    static byte[] container(List<ByteArrayOutputStream> items) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        le(b, items.size(), 2);
        le(b, 1, 2);
        le(b, 0, 2);
        // Offsets count from the start of the file and point at each item's leading zero byte. For
        // items of 3 and 5 bytes: 6 + 4*3 = 18, then 18 + 4 = 22, then 22 + 6 = 28, which is the
        // file length.
        int offset = 6 + 4 * (items.size() + 1);
        le(b, offset, 4);
        for (ByteArrayOutputStream item : items) {
            offset += item.size() + 1;
            le(b, offset, 4);
        }
        for (ByteArrayOutputStream item : items) {
            // Each item gets one zero byte in front, which is why each offset step adds size + 1.
            b.write(0);
            b.write(item.toByteArray(), 0, item.size());
        }
        return b.toByteArray();
    }

    static ByteArrayOutputStream textSection(int section, TreeMap<Integer, String> lines) {
        int count = 0;
        // count is the highest index used in this section plus one. For IDs 1024 "ab" and 1026
        // "c", count is 3 and index 1 has no text.
        for (int id : lines.keySet()) if (id >> 10 == section) count = Math.max(count, (id & 1023) + 1);
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        le(b, section, 4);
        le(b, count, 4);
        for (int i = 0; i < count; i++) {
            String s = lines.get((section << 10) | i);
            if (s != null) text.write(s.getBytes(StandardCharsets.UTF_8), 0, s.getBytes(StandardCharsets.UTF_8).length);
            // Each entry is the end of its string within the text block, so a missing ID repeats
            // the previous end. The example above gives 2, 2, 3.
            le(b, text.size(), 4);
        }
        b.write(text.toByteArray(), 0, text.size());
        return b;
    }

    /** ResourceReader layout: 4 bytes skipped, u16 columns, u16 rows, column types, 'H', values. */
    static void flushTable(List<ByteArrayOutputStream> items, int[] types, List<int[]> rows) {
        if (types == null) return;
        // The table is appended after whatever directives its item already holds.
        ByteArrayOutputStream b = items.get(items.size() - 1);
        le(b, 0, 4);
        le(b, types.length, 2);
        le(b, rows.size(), 2);
        // Each column type is stored as one byte; the value width follows from it, shown below.
        for (int type : types) b.write(type);
        b.write('H');
        for (int[] row : rows) {
            if (row.length != types.length) throw new IllegalArgumentException("row has " + row.length + " values, table has " + types.length + " columns");
            // Type 32 stores 4 bytes, types 2 and above store 2, and types 0 and 1 store 1. A row
            // of 1 0x1234 with types 1 16 writes 01 34 12.
            for (int c = 0; c < types.length; c++) le(b, row[c], types[c] == 32 ? 4 : types[c] >= 2 ? 2 : 1);
        }
    }

    static byte[] directive(String t) {
        String[] w = t.split("\\s+", 2);
        String rest = w.length > 1 ? w[1] : "";
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        switch (w[0]) {
            case "u8": for (int v : ints(rest)) le(b, v, 1); break;
            case "u16": for (int v : ints(rest)) le(b, v, 2); break;
            case "u32": for (int v : ints(rest)) le(b, v, 4); break;
            case "u16be": for (int v : ints(rest)) be(b, v, 2); break;
            case "u32be": for (int v : ints(rest)) be(b, v, 4); break;
            case "str": {
                byte[] s = unquote(rest).getBytes(StandardCharsets.UTF_8);
                b.write(s, 0, s.length);
                break;
            }
            case "png": {
                String[] v = rest.trim().split("\\s+");
                byte[] p = png(Integer.parseInt(v[0]), Integer.parseInt(v[1]), Integer.parseInt(v[2], 16));
                b.write(p, 0, p.length);
                break;
            }
            case "len8": case "len16": case "len32": {
                // The rest of the line is itself a directive, so prefixes can nest. For example,
                // len16 str "hi" writes 02 00 68 69; the width in bytes is the number after "len"
                // divided by 8.
                byte[] inner = directive(rest);
                le(b, inner.length, Integer.parseInt(w[0].substring(3)) / 8);
                b.write(inner, 0, inner.length);
                break;
            }
            default: throw new IllegalArgumentException("unknown directive " + w[0]);
        }
        return b.toByteArray();
    }

    static int[] ints(String s) {
        s = s.trim();
        if (s.isEmpty()) return new int[0];
        String[] parts = s.split("\\s+");
        int[] v = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            String p = parts[i];
            // Hex goes through long so that values up to 0xFFFFFFFF parse; the cast keeps the low
            // 32 bits, so 0xFFFFFFFF becomes -1. Decimal may be negative.
            v[i] = p.startsWith("0x") ? (int) Long.parseLong(p.substring(2), 16) : Integer.parseInt(p);
        }
        return v;
    }

    static String unquote(String s) {
        s = s.trim();
        // Quotes are removed only when both ends have one, so a lone quote stays as text.
        if (s.startsWith("\"") && s.endsWith("\"") && s.length() >= 2) s = s.substring(1, s.length() - 1);
        return s.replace("\\n", "\n").replace("\\\"", "\"");
    }

    static void le(ByteArrayOutputStream b, int v, int n) {
        // write(int) keeps only the low 8 bits. 0x1234 with n = 2 gives 34 12, and bits above n
        // bytes are dropped.
        for (int i = 0; i < n; i++) b.write(v >>> (8 * i));
    }

    static void be(ByteArrayOutputStream b, int v, int n) {
        for (int i = n - 1; i >= 0; i--) b.write(v >>> (8 * i));
    }

    /** A PNG of a w x h rectangle of one RGB colour. */
    static byte[] png(int w, int h, int rgb) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            // Every scanline starts with PNG filter type 0 (None), then 3 bytes per pixel; the
            // shifts pick red, green and blue through write's low-byte rule.
            raw.write(0);
            for (int x = 0; x < w; x++) {
                raw.write(rgb >> 16);
                raw.write(rgb >> 8);
                raw.write(rgb);
            }
        }
        // Deflater's default output is zlib-wrapped data, the form that IDAT requires.
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) z.write(buf, 0, deflater.deflate(buf));
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0x89);
        byte[] sig = "PNG\r\n\u001a\n".getBytes(StandardCharsets.ISO_8859_1);
        b.write(sig, 0, sig.length);
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        be(ihdr, w, 4);
        be(ihdr, h, 4);
        // These are bit depth 8, colour type 2 (truecolour RGB), then compression, filter and
        // interlace method 0.
        ihdr.write(8);
        ihdr.write(2);
        ihdr.write(0);
        ihdr.write(0);
        ihdr.write(0);
        chunk(b, "IHDR", ihdr.toByteArray());
        chunk(b, "IDAT", z.toByteArray());
        chunk(b, "IEND", new byte[0]);
        return b.toByteArray();
    }

    static void chunk(ByteArrayOutputStream b, String type, byte[] data) {
        // The length counts only the data. The CRC covers the type and the data but not the
        // length, as PNG requires; the cast keeps the CRC's 32 bits.
        be(b, data.length, 4);
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        b.write(t, 0, 4);
        b.write(data, 0, data.length);
        be(b, (int) crc.getValue(), 4);
    }
}
