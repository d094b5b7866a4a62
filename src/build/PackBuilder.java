/*
 * PackBuilder: writes the game's resource packs from the readable sources in src/main/packs.
 * Build-machine tool (Java 17), run by the build in generate-resources:
 *     java src/build/PackBuilder.java <packs source dir> <output dir>
 * Output: packs 1 .. 15 (files named just "1", "2", ...), logo.png and u.png.
 *
 * Pack container (read by GameCanvas.openResource/seekTo/readBytes), little-endian:
 *     u16 entry count, u16 1 (chunk files), u16 0 (first entry of the chunk),
 *     (count + 1) u32 absolute offsets, then every entry as one dropped 0 byte + its payload.
 *
 * Sources (comments start with '#' at the beginning of a line or after a space):
 *   text0.txt .. text8.txt  text sheets 0..8 -> pack /12. One string a line, "ID TEXT" (one space
 *                           after the id); ids not listed are empty; the sheet ends at the highest
 *                           id. Only whole-line comments. ASCII 32..126; the two characters \ and
 *                           n break a line in the game. Blob: u32 count, count u32 end offsets
 *                           (from the end of that table), then the UTF-8 text.
 *   sheets.txt              sprite sheets (/2 entries 0..50, missing ones empty), font and title
 *                           art (/1 entries 0..2), tile sheets (/13 entries 0..4); the table
 *                           language is described at its top. Binary format: see writeSheet.
 *   font5x7.txt             the bitmap font glyphs (format at its top), used by sheets.txt.
 *   level0.txt .. level6.txt levels 0..6 -> packs /3 .. /9; /10 and /11 are level 0 again.
 *                           "map" + rows of cells ('.' empty, "=#B-" solid with front tile 0..3),
 *                           "back TILE", "flip front|back COL ROW BITS", "actor KEY=VALUE ..."
 *                           (keys cat kind x y uid flags var area=L,T,R,B sheet mode p=A,B,C, the
 *                           16 record words in that order, missing ones 0), "script ID", then
 *                           "entry KIND [ACTOR]" and "key TICK [OP ARG ... [; OP ARG ...]]".
 *                           Entries: 0 actors, 1 grid, 2 its size, 3 unused (empty), 4 front map,
 *                           5 its size, 6 its flips, 7 scripts, 8 back map, 9 its size, 10 flips.
 *   sounds.txt              the 23 tracks of /15 (format at its top).
 * Generated without a source: /14 (256 u32 sine values, 1.0 = 1024), logo.png and u.png
 * (plain single-colour placeholders).
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;

public class PackBuilder {
    /** Map characters of solid cells; the position is the front tile index. */
    static final String SOLID = "=#B-";
    static final int MAP_ROWS = 14;
    static Path src;
    static String where = "";

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java PackBuilder.java <packs source dir> <output dir>");
            System.exit(2);
        }
        src = Path.of(args[0]);
        Path out = Path.of(args[1]);
        Files.createDirectories(out);
        try {
            Map<String, byte[]> sheets = readSheets("sheets.txt");
            List<byte[]> p1 = new ArrayList<>(), p2 = new ArrayList<>(), p12 = new ArrayList<>(), p13 = new ArrayList<>();
            for (int i = 0; i < 3; i++) p1.add(need(sheets, "1/" + i));
            for (int i = 0; i <= 50; i++) p2.add(sheets.containsKey("2/" + i) ? sheets.remove("2/" + i) : emptySheet());
            for (int i = 0; i < 5; i++) p13.add(need(sheets, "13/" + i));
            if (!sheets.isEmpty()) fail("sheets.txt: sheets with no place in a pack: " + sheets.keySet());
            writePack(out, "1", p1);
            writePack(out, "2", p2);
            for (int l = 0; l < 7; l++) writePack(out, "" + (3 + l), level("level" + l + ".txt"));
            writePack(out, "10", level("level0.txt"));
            writePack(out, "11", level("level0.txt"));
            for (int i = 0; i < 9; i++) p12.add(textSheet("text" + i + ".txt"));
            writePack(out, "12", p12);
            writePack(out, "13", p13);
            Bin sine = new Bin();
            for (int i = 0; i < 256; i++) sine.u32((int) Math.round(Math.sin(Math.PI * i / 128) * 1024));
            writePack(out, "14", List.of(sine.toByteArray()));
            writePack(out, "15", sounds("sounds.txt"));
            png(out.resolve("logo.png"), 64, 32, 0x3060C0);
            png(out.resolve("u.png"), 64, 32, 0xC0A040);
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            System.err.println("PackBuilder: " + where + ": " + e.getMessage());
            System.exit(1);
        }
        System.out.println("PackBuilder: packs written to " + out);
    }

    // ---- helpers

    /** Little-endian byte writer. */
    static class Bin extends ByteArrayOutputStream {
        Bin u8(int v) { write(v); return this; }
        Bin u16(int v) { write(v); write(v >> 8); return this; }
        Bin u32(int v) { u16(v); u16(v >> 16); return this; }
        Bin bytes(byte[] b) { write(b, 0, b.length); return this; }
    }

    static void fail(String message) {
        throw new IllegalArgumentException(message);
    }

    static byte[] need(Map<String, byte[]> sheets, String key) {
        byte[] b = sheets.remove(key);
        if (b == null) fail("sheets.txt: sheet " + key + " is missing");
        return b;
    }

    static List<String> lines(String file) throws IOException {
        where = file;
        return Files.readAllLines(src.resolve(file), StandardCharsets.UTF_8);
    }

    /** The words of a line with its comment (from a '#' at the start or after a space) removed. */
    static String[] words(String line) {
        int c = line.startsWith("#") ? 0 : line.indexOf(" #");
        String s = (c >= 0 ? line.substring(0, c) : line).trim();
        return s.isEmpty() ? new String[0] : s.split("\\s+");
    }

    static int num(String s) {
        return Integer.parseInt(s);
    }

    /** "I" or "I-J" as {I, J}. */
    static int[] range(String s) {
        int d = s.indexOf('-', 1);
        return d < 0 ? new int[] {num(s), num(s)} : new int[] {num(s.substring(0, d)), num(s.substring(d + 1))};
    }

    static void writePack(Path out, String name, List<byte[]> entries) throws IOException {
        Bin b = new Bin().u16(entries.size()).u16(1).u16(0);
        int pos = 6 + 4 * (entries.size() + 1);
        for (byte[] e : entries) {
            b.u32(pos);
            pos += 1 + e.length;
        }
        b.u32(pos);
        for (byte[] e : entries) b.u8(0).bytes(e);
        Files.write(out.resolve(name), b.toByteArray());
    }

    // ---- sheets

    /** One sheet being read: palettes, cells (w, h, ox, oy, pixels) and animations. */
    static class Sheet {
        List<int[]> palettes = new ArrayList<>();
        TreeMap<Integer, byte[]> cells = new TreeMap<>();
        TreeMap<Integer, int[][]> anims = new TreeMap<>();
    }

    static byte[] emptySheet() {
        return new Bin().u8(1).u8(1).u32(0).u16(0).u16(0).toByteArray();
    }

    static Map<String, byte[]> readSheets(String file) throws IOException {
        Map<String, byte[]> done = new LinkedHashMap<>();
        Sheet sheet = null;
        String key = null;
        List<String> lines = lines(file);
        for (int n = 0; n < lines.size(); n++) {
            where = file + ":" + (n + 1);
            String[] t = words(lines.get(n));
            if (t.length == 0) continue;
            if (t[0].equals("sheet")) {
                if (sheet != null) done.put(key, writeSheet(sheet));
                sheet = new Sheet();
                key = num(t[1]) + "/" + num(t[2]);
                if (done.containsKey(key)) fail("sheet " + key + " twice");
                continue;
            }
            if (sheet == null) fail("'" + t[0] + "' before any sheet");
            switch (t[0]) {
                case "pal": {
                    int[] p = new int[t.length];
                    for (int i = 1; i < t.length; i++) {
                        long v = Long.parseLong(t[i], 16);
                        p[i] = (int) (t[i].length() == 6 ? v | 0xFF000000L : v);
                    }
                    sheet.palettes.add(p);
                    break;
                }
                case "cell": {
                    int[] r = range(t[1]);
                    int w = num(t[2]), h = num(t[3]);
                    for (int i = r[0]; i <= r[1]; i++) {
                        int colour = t[6].equals("+") ? 1 + i - r[0] : num(t[6]);
                        byte[] c = new byte[4 + w * h];
                        c[0] = (byte) w;
                        c[1] = (byte) h;
                        c[2] = (byte) num(t[4]);
                        c[3] = (byte) num(t[5]);
                        Arrays.fill(c, 4, c.length, (byte) colour);
                        sheet.cells.put(i, c);
                    }
                    break;
                }
                case "anim": {
                    int[] r = range(t[1]);
                    for (int i = r[0]; i <= r[1]; i++) {
                        int[][] frames = new int[t.length - 2][];
                        for (int f = 0; f < frames.length; f++) {
                            String[] p = t[2 + f].split(":");
                            int cell = p[0].equals("+") ? i : num(p[0]);
                            frames[f] = p.length == 1 ? new int[] {cell, 0, 0, 4} : new int[] {cell, num(p[1]), num(p[2]), num(p[3])};
                        }
                        sheet.anims.put(i, frames);
                    }
                    break;
                }
                case "font":
                    font(sheet, t[1]);
                    where = file + ":" + (n + 1);
                    break;
                default:
                    fail("unknown word '" + t[0] + "'");
            }
        }
        if (sheet != null) done.put(key, writeSheet(sheet));
        return done;
    }

    /**
     * Sheet entry: u8 palette count; per palette u8 colour count and u32 0xAARRGGBB colours (colour
     * 0 transparent); u16 cell count; per cell u8 w, u8 h, s8 ox, s8 oy and w * h colour indexes;
     * u16 animation count; per animation u8 frame count and per frame u16 cell, s16 dx, s16 dy,
     * u8 ticks.
     */
    static byte[] writeSheet(Sheet s) {
        if (s.palettes.isEmpty()) fail("sheet without a palette");
        int colours = Integer.MAX_VALUE;
        Bin b = new Bin().u8(s.palettes.size());
        for (int[] p : s.palettes) {
            colours = Math.min(colours, p.length);
            b.u8(p.length);
            for (int c : p) b.u32(c);
        }
        int cellCount = s.cells.isEmpty() ? 0 : s.cells.lastKey() + 1;
        b.u16(cellCount);
        for (int i = 0; i < cellCount; i++) {
            byte[] c = s.cells.get(i);
            if (c == null) fail("cell " + i + " missing");
            for (int k = 4; k < c.length; k++) if (c[k] >= colours) fail("cell " + i + " uses a colour the palettes lack");
            b.bytes(c);
        }
        int animCount = s.anims.isEmpty() ? 0 : s.anims.lastKey() + 1;
        b.u16(animCount);
        for (int i = 0; i < animCount; i++) {
            int[][] frames = s.anims.get(i);
            if (frames == null || frames.length == 0) fail("animation " + i + " missing or empty");
            b.u8(frames.length);
            for (int[] f : frames) {
                if (f[0] >= cellCount || f[3] < 1) fail("animation " + i + ": bad frame");
                b.u16(f[0]).u16(f[1]).u16(f[2]).u8(f[3]);
            }
        }
        return b.toByteArray();
    }

    /**
     * Font cells from a glyph file: cell = character - 32; each glyph gets a 1-pixel outline all
     * round (colour 2) around its ink (colour 1), so a 5x7 glyph is a 7x9 cell. Space is built in.
     */
    static void font(Sheet sheet, String file) throws IOException {
        List<String> lines = lines(file);
        sheet.cells.put(0, outlined(new String[] {"...", "...", "...", "...", "...", "...", "..."}));
        for (int n = 0; n < lines.size(); n++) {
            if (!lines.get(n).startsWith(">")) continue;
            where = file + ":" + (n + 1);
            String chars = lines.get(n).substring(1);
            String[][] rows = new String[chars.length()][7];
            for (int r = 0; r < 7; r++) {
                String[] parts = lines.get(n + 1 + r).trim().split(" ");
                if (parts.length != chars.length()) fail("row " + (r + 1) + " has " + parts.length + " glyphs");
                for (int g = 0; g < parts.length; g++) rows[g][r] = parts[g];
            }
            for (int g = 0; g < chars.length(); g++) sheet.cells.put(chars.charAt(g) - 32, outlined(rows[g]));
        }
        for (int c = 32; c < 127; c++) if (!sheet.cells.containsKey(c - 32)) fail("no glyph for '" + (char) c + "'");
    }

    static byte[] outlined(String[] rows) {
        int gw = rows[0].length(), w = gw + 2, h = rows.length + 2;
        byte[] c = new byte[4 + w * h];
        c[0] = (byte) w;
        c[1] = (byte) h;
        for (int y = 0; y < rows.length; y++) {
            if (rows[y].length() != gw || !rows[y].matches("[#.]+")) fail("glyph rows must be equal runs of '#' and '.'");
            for (int x = 0; x < gw; x++) {
                if (rows[y].charAt(x) != '#') continue;
                for (int dy = 0; dy < 3; dy++) for (int dx = 0; dx < 3; dx++) {
                    int i = 4 + (y + dy) * w + x + dx;
                    if (c[i] == 0) c[i] = 2;
                }
            }
        }
        for (int y = 0; y < rows.length; y++) for (int x = 0; x < gw; x++) if (rows[y].charAt(x) == '#') c[4 + (y + 1) * w + x + 1] = 1;
        return c;
    }

    // ---- levels

    static List<byte[]> level(String file) throws IOException {
        List<String> lines = lines(file);
        List<String> map = new ArrayList<>();
        Bin actors = new Bin();
        int back = -1;
        List<int[]> flips = new ArrayList<>();
        Map<Integer, List<Entry>> scripts = new LinkedHashMap<>();
        List<Entry> entries = null;
        Entry entry = null;
        for (int n = 0; n < lines.size(); n++) {
            where = file + ":" + (n + 1);
            String[] t = words(lines.get(n));
            if (t.length == 0) continue;
            switch (t[0]) {
                case "map":
                    while (n + 1 < lines.size() && !lines.get(n + 1).isEmpty() && lines.get(n + 1).matches("[." + SOLID + "]+")) map.add(lines.get(++n));
                    break;
                case "back":
                    back = num(t[1]);
                    break;
                case "flip":
                    flips.add(new int[] {t[1].equals("front") ? 0 : t[1].equals("back") ? 1 : -1, num(t[2]), num(t[3]), num(t[4])});
                    if (flips.get(flips.size() - 1)[0] < 0) fail("flip front or flip back");
                    break;
                case "actor":
                    actors.u8(16);
                    for (int w : record(t)) actors.u16(w);
                    break;
                case "script":
                    entries = new ArrayList<>();
                    if (scripts.put(num(t[1]), entries) != null) fail("script " + t[1] + " twice");
                    entry = null;
                    break;
                case "entry":
                    if (entries == null) fail("entry outside a script");
                    entry = new Entry();
                    entry.head.u8(num(t[1])).u8(0);
                    if (num(t[1]) == 2 || num(t[1]) == 3) entry.head.u16(num(t[2]));
                    else if (t.length > 2) fail("only entry kinds 2 and 3 name an actor");
                    entries.add(entry);
                    break;
                case "key":
                    if (entry == null) fail("key outside an entry");
                    keyframe(entry, t);
                    break;
                default:
                    fail("unknown word '" + t[0] + "'");
            }
        }
        where = file;
        if (map.size() != MAP_ROWS) fail("the map needs " + MAP_ROWS + " rows, has " + map.size());
        int cols = map.get(0).length(), cells = cols * MAP_ROWS;
        byte[] grid = new byte[cells], front = new byte[cells], backMap = new byte[cells];
        byte[][] flipBits = {new byte[(cells + 3) / 4], new byte[(cells + 3) / 4]};
        for (int r = 0; r < MAP_ROWS; r++) {
            if (map.get(r).length() != cols) fail("map row " + r + " is not " + cols + " cells");
            for (int c = 0; c < cols; c++) {
                int tile = SOLID.indexOf(map.get(r).charAt(c));
                grid[r * cols + c] = (byte) (tile < 0 ? 0 : 1);
                front[r * cols + c] = (byte) (tile < 0 ? 255 : tile);
                backMap[r * cols + c] = (byte) back;
            }
        }
        if (back < 0) fail("no back tile");
        for (int[] f : flips) {
            int i = f[2] * cols + f[1];
            // two bits a cell, four cells a byte, the first cell in the top bits
            flipBits[f[0]][i >> 2] |= (byte) ((f[3] & 3) << ((3 - (i & 3)) * 2));
        }
        Bin blob = new Bin().u8(scripts.size());
        for (Map.Entry<Integer, List<Entry>> s : scripts.entrySet()) {
            blob.u16(s.getKey()).u8(s.getValue().size()).u16(0);
            for (Entry e : s.getValue()) blob.bytes(e.head.toByteArray()).u16(e.keys).bytes(e.body.toByteArray());
        }
        byte[] size = new Bin().u16(cols).u16(MAP_ROWS).toByteArray();
        return List.of(actors.toByteArray(), grid, size, new byte[0], front, size, flipBits[0], blob.toByteArray(), backMap, size,
                flipBits[1]);
    }

    /** The 16 words of an actor record from its KEY=VALUE pairs. */
    static int[] record(String[] t) {
        String[] keys = {"cat", "kind", "x", "y", "uid", "flags", "var", "area", "", "", "", "sheet", "mode", "p"};
        int[] w = new int[16];
        for (int i = 1; i < t.length; i++) {
            String[] kv = t[i].split("=");
            int at = Arrays.asList(keys).indexOf(kv[0]);
            if (kv.length != 2 || kv[0].isEmpty() || at < 0) fail("bad actor field '" + t[i] + "'");
            String[] v = kv[1].split(",");
            if (v.length > (at == 7 ? 4 : at == 13 ? 3 : 1)) fail("too many values in '" + t[i] + "'");
            for (int k = 0; k < v.length; k++) w[at + k] = num(v[k]);
        }
        return w;
    }

    /** A script entry: kind, a dropped byte and the actor id (kinds 2, 3); keyframes. */
    static class Entry {
        Bin head = new Bin(), body = new Bin();
        int keys;
    }

    /**
     * "key TICK OP ARG ... ; OP ARG ...": u16 tick, u8 op count, then each op as its byte and its
     * payload. The payload sizes are the ones GameCanvas.loadStage and runScripts consume.
     */
    static void keyframe(Entry entry, String[] t) {
        List<String[]> ops = new ArrayList<>();
        for (String part : String.join(" ", Arrays.copyOfRange(t, 2, t.length)).split(";")) {
            if (!part.isBlank()) ops.add(part.trim().split("\\s+"));
        }
        entry.keys++;
        entry.body.u16(num(t[1])).u8(ops.size());
        for (String[] o : ops) {
            int code = num(o[0]);
            int[] sizes = argSizes(code);
            if (o.length - 1 != sizes.length) fail("op " + code + " takes " + sizes.length + " arguments");
            entry.body.u8(code);
            for (int a = 0; a < sizes.length; a++) {
                int v = num(o[a + 1]);
                if (sizes[a] == 1) entry.body.u8(v);
                else if (sizes[a] == 2) entry.body.u16(v);
                else entry.body.u32(v);
            }
        }
    }

    /** Byte size of each argument of a script op. */
    static int[] argSizes(int op) {
        switch (op) {
            case 11: case 12: case 21: case 31: case 41: return new int[] {2, 2}; // x, y
            case 22: case 32: case 42: return new int[] {1}; // animation
            case 23: case 24: case 43: case 44: return new int[] {4}; // flags
            case 34: return new int[] {2, 2}; // actor id + 1 to 3 values
            case 35: return new int[] {2, 2, 2};
            case 36: return new int[] {2, 2, 2, 2};
            case 37: return new int[] {2}; // 1 to 3 values
            case 38: return new int[] {2, 2};
            case 39: return new int[] {2, 2, 2};
            case 100: return new int[] {2, 2, 2}; // actor uid, x, y
            case 101: case 102: case 104: return new int[] {2}; // 104: shake frames
            case 103: return new int[0];
            default: fail("unknown script op " + op); return null;
        }
    }

    // ---- text

    static byte[] textSheet(String file) throws IOException {
        TreeMap<Integer, String> texts = new TreeMap<>();
        List<String> lines = lines(file);
        for (int n = 0; n < lines.size(); n++) {
            where = file + ":" + (n + 1);
            String line = lines.get(n);
            if (line.isBlank() || line.startsWith("#")) continue;
            int sp = line.indexOf(' ');
            int id = num(sp < 0 ? line : line.substring(0, sp));
            String text = sp < 0 ? "" : line.substring(sp + 1);
            for (char ch : text.toCharArray()) if (ch < 32 || ch > 126) fail("text " + id + ": not ASCII 32..126");
            if (texts.put(id, text) != null) fail("text " + id + " twice");
        }
        int count = texts.isEmpty() ? 0 : texts.lastKey() + 1;
        Bin head = new Bin().u32(count), body = new Bin();
        for (int i = 0; i < count; i++) {
            body.bytes(texts.getOrDefault(i, "").getBytes(StandardCharsets.UTF_8));
            head.u32(body.size());
        }
        if (head.size() + body.size() > 32767) fail("text sheet too big for GameCanvas's short offsets");
        return head.bytes(body.toByteArray()).toByteArray();
    }

    // ---- sounds and images

    static List<byte[]> sounds(String file) throws IOException {
        byte[][] tracks = new byte[23][];
        List<String> lines = lines(file);
        for (int n = 0; n < lines.size(); n++) {
            where = file + ":" + (n + 1);
            String[] t = words(lines.get(n));
            if (t.length == 0) continue;
            int track = num(t[1]);
            if (t[0].equals("midi") != track < 12) fail("tracks 0..11 are midi, 12..22 wav");
            tracks[track] = t[0].equals("midi") ? midi(t) : wav(num(t[2]), num(t[3]));
        }
        where = file;
        for (int i = 0; i < tracks.length; i++) if (tracks[i] == null) fail("track " + i + " missing");
        return List.of(tracks);
    }

    /** Format-0 MIDI file, 96 ticks a quarter, 120 bpm: program change, then eighth notes. */
    static byte[] midi(String[] t) {
        Bin trk = new Bin();
        trk.u8(0).u8(0xFF).u8(0x51).u8(3).u8(0x07).u8(0xA1).u8(0x20); // tempo 500000 us a quarter
        trk.u8(0).u8(0xC0).u8(num(t[2]));
        for (int i = 3; i < t.length; i++) trk.u8(0).u8(0x90).u8(num(t[i])).u8(100).u8(48).u8(0x80).u8(num(t[i])).u8(0);
        trk.u8(0).u8(0xFF).u8(0x2F).u8(0);
        Bin b = new Bin();
        b.bytes("MThd".getBytes(StandardCharsets.US_ASCII)).bytes(new byte[] {0, 0, 0, 6, 0, 0, 0, 1, 0, 96});
        b.bytes("MTrk".getBytes(StandardCharsets.US_ASCII));
        int len = trk.size();
        b.u8(len >>> 24).u8(len >>> 16).u8(len >>> 8).u8(len).bytes(trk.toByteArray()); // big-endian
        return b.toByteArray();
    }

    /** WAV, PCM unsigned 8-bit mono 8000 Hz: a sine tone fading out. */
    static byte[] wav(int hz, int ms) {
        int n = 8 * ms;
        Bin b = new Bin();
        b.bytes("RIFF".getBytes(StandardCharsets.US_ASCII)).u32(36 + n).bytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        b.u32(16).u16(1).u16(1).u32(8000).u32(8000).u16(1).u16(8);
        b.bytes("data".getBytes(StandardCharsets.US_ASCII)).u32(n);
        for (int i = 0; i < n; i++) b.u8(128 + (int) Math.round(90.0 * (n - i) / n * Math.sin(2 * Math.PI * hz * i / 8000)));
        return b.toByteArray();
    }

    static void png(Path file, int w, int h, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
        ImageIO.write(img, "png", file.toFile());
    }
}
