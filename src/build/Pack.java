import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import javax.imageio.ImageIO;

/**
 * Build step: packs the readable data sources in src/main/data into the binary resources that the
 * game loads (/g, /d1, /d2, /s, /s5, /s200, /s201, /t0, /t1, /l0a, /l0b).
 *
 * Usage: java Pack.java SOURCE_DIR OUTPUT_DIR. Each SOURCE_DIR/NAME.pack becomes OUTPUT_DIR/NAME;
 * the other files there are included by the packs.
 * A source is either "@png W H RRGGBB" (a plain one-colour PNG) or a pack of entries, each started
 * by "@entry INDEX KIND [FILE...]"; the entry's text follows, or is read from the files, one after
 * the other. Lines whose first non-blank character is '#' are comments. Kinds are described at
 * their compile methods below.
 */
public class Pack {
    static File sourceDir;

    public static void main(String[] args) throws Exception {
        sourceDir = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        for (File f : sourceDir.listFiles()) {
            String name = f.getName();
            if (!name.endsWith(".pack")) continue;
            try {
                byte[] data = build(read(f));
                Files.write(new File(out, name.substring(0, name.length() - 5)).toPath(), data);
            } catch (RuntimeException e) {
                throw new RuntimeException(name + ": " + e.getMessage(), e);
            }
        }
    }

    static List<String> read(File f) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().startsWith("#")) lines.add(line);
        }
        return lines;
    }

    static byte[] build(List<String> lines) throws IOException {
        TreeMap<Integer, byte[]> entries = new TreeMap<>();
        for (int i = 0; i < lines.size(); i++) {
            String[] head = lines.get(i).trim().split("\\s+");
            if (head[0].equals("@png")) return png(num(head[1]), num(head[2]), Integer.parseInt(head[3], 16));
            if (!head[0].equals("@entry")) {
                if (head[0].isEmpty()) continue;
                throw new RuntimeException("expected @entry: " + lines.get(i));
            }
            List<String> body = new ArrayList<>();
            while (i + 1 < lines.size() && !lines.get(i + 1).trim().startsWith("@entry")) body.add(lines.get(++i));
            if (head.length > 3) {
                body = new ArrayList<>();
                for (int f = 3; f < head.length; f++) body.addAll(read(new File(sourceDir, head[f])));
            }
            try {
                entries.put(num(head[1]), compile(head[2], body));
            } catch (RuntimeException e) {
                throw new RuntimeException("entry " + head[1] + ": " + e.getMessage(), e);
            }
        }
        // The loader reads count-1 entries: the last offset only marks the end.
        int count = entries.lastKey() + 2;
        Bytes b = new Bytes();
        b.u16(count);
        int offset = 2 + 4 * count;
        for (int n = 0; n < count; n++) {
            b.s32(offset);
            byte[] e = entries.get(n);
            if (e != null) offset += e.length;
        }
        for (byte[] e : entries.values()) b.write(e, 0, e.length);
        return b.toByteArray();
    }

    static byte[] compile(String kind, List<String> body) {
        switch (kind) {
            case "bytes": return bytes(body);
            case "text": return text(body);
            case "glyphs": return glyphs(body);
            case "rle": return rle(body);
            case "scripts": return scripts(body);
            case "sprite": return new SpriteSource(body).toBytes();
            case "smaf": return smaf(num(body.get(0).trim()));
            default: throw new RuntimeException("unknown kind " + kind);
        }
    }

    static int num(String s) {
        return s.startsWith("0x") ? Integer.parseInt(s.substring(2), 16) : s.startsWith("-0x")
            ? -Integer.parseInt(s.substring(3), 16) : Integer.parseInt(s);
    }

    /** Little-endian byte writer. */
    static class Bytes extends ByteArrayOutputStream {
        void u8(int v) { write(v); }
        void u16(int v) { write(v); write(v >> 8); }
        void s32(int v) { u16(v); u16(v >> 16); }
        void be32(int v) { write(v >> 24); write(v >> 16); write(v >> 8); write(v); }
        void ascii(String s) { byte[] a = s.getBytes(StandardCharsets.ISO_8859_1); write(a, 0, a.length); }
    }

    /**
     * bytes: on each line, numbers are written as u8 until a width word (u8, s16, s32) changes it;
     * "hex" makes the following tokens hex byte strings, "str" writes the rest of the line as ASCII.
     * A line "obj KIND X Y E0 ..." is one level object record: its value count, then each as s16.
     */
    static byte[] bytes(List<String> body) {
        Bytes b = new Bytes();
        for (String line : body) line(b, line);
        return b.toByteArray();
    }

    static void line(Bytes b, String line) {
        String[] t = line.trim().split("\\s+");
        if (t[0].equals("obj")) {
            b.u8(t.length - 1);
            for (int i = 1; i < t.length; i++) b.u16(num(t[i]));
            return;
        }
        String width = "u8";
        for (int i = 0; i < t.length; i++) {
            String w = t[i];
            if (w.isEmpty()) continue;
            if (w.equals("str")) {
                b.ascii(line.substring(line.indexOf("str") + 4));
                return;
            }
            if (w.equals("u8") || w.equals("s16") || w.equals("s32") || w.equals("hex")) {
                width = w;
            } else if (width.equals("hex")) {
                for (int k = 0; k < w.length(); k += 2) b.u8(Integer.parseInt(w.substring(k, k + 2), 16));
            } else if (width.equals("u8")) {
                b.u8(num(w));
            } else if (width.equals("s16")) {
                b.u16(num(w));
            } else {
                b.s32(num(w));
            }
        }
    }

    /**
     * scripts: cutscene scripts. Each "script" line starts the next script; the lines after it are
     * its opcodes in the bytes syntax. Written as one ignored byte, then each script as u16 length
     * and its bytes.
     */
    static byte[] scripts(List<String> body) {
        Bytes b = new Bytes();
        b.u8(0);
        Bytes script = null;
        for (String line : body) {
            if (line.trim().isEmpty()) continue;
            if (line.trim().equals("script")) {
                if (script != null) flushScript(b, script);
                script = new Bytes();
            } else {
                line(script, line);
            }
        }
        if (script != null) flushScript(b, script);
        return b.toByteArray();
    }

    static void flushScript(Bytes b, Bytes script) {
        b.u16(script.size());
        b.write(script.toByteArray(), 0, script.size());
    }

    /**
     * text: lines "INDEX TEXT"; each string is written with a 0 terminator, missing indices as empty
     * strings. Escapes: \n new line, \xNN one byte, \\ a backslash.
     */
    static byte[] text(List<String> body) {
        TreeMap<Integer, String> strings = new TreeMap<>();
        for (String line : body) {
            if (line.trim().isEmpty()) continue;
            int space = line.indexOf(' ');
            strings.put(num(space < 0 ? line : line.substring(0, space)), space < 0 ? "" : line.substring(space + 1));
        }
        Bytes b = new Bytes();
        for (int i = 0; strings.size() > 0 && i <= strings.lastKey(); i++) {
            b.ascii(unescape(strings.getOrDefault(i, "")));
            b.u8(0);
        }
        return b.toByteArray();
    }

    static String unescape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                if (n == 'n') {
                    c = '\n';
                } else if (n == 'x') {
                    c = (char) Integer.parseInt(s.substring(i + 1, i + 3), 16);
                    i += 2;
                } else {
                    c = n;
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * glyphs: lines "CHARS COMMANDS". CHARS (no spaces; \xNN escapes) is the glyph's character
     * followed by the characters that share it. Commands: "R x y w h" fills a rectangle, "L x1 y1
     * x2 y2" draws a line, "F" switches to the second colour; each value is -2..13.
     */
    static byte[] glyphs(List<String> body) {
        Bytes b = new Bytes();
        for (String line : body) {
            String[] t = line.trim().split("\\s+");
            if (t[0].isEmpty()) continue;
            String chars = unescape(t[0]);
            b.u8(chars.charAt(0));
            for (int i = 1; i < chars.length(); i++) check(b, chars.charAt(i));
            if (chars.length() > 1) b.u8(0x0F);
            for (int i = 1; i < t.length; i++) {
                String c = t[i];
                check(b, c.charAt(0));
                if (c.equals("R") || c.equals("L")) {
                    check(b, glyphPoint(t[i + 1], t[i + 2]));
                    check(b, glyphPoint(t[i + 3], t[i + 4]));
                    i += 4;
                }
            }
            b.u8(0x0A);
        }
        return b.toByteArray();
    }

    static int glyphPoint(String x, String y) {
        return ((num(x) + 2) << 4) | (num(y) + 2);
    }

    static void check(Bytes b, int v) {
        if (v == 0x0A || v == 0x0F || v > 255) throw new RuntimeException("glyph byte " + v + " is reserved");
        b.u8(v);
    }

    /**
     * rle: the map as a grid, one row a line, one character a cell: 0-9 then a-z for 10..35.
     * Written run-length coded: a byte c without bit 7 repeats the next byte c times.
     */
    static byte[] rle(List<String> body) {
        Bytes b = new Bytes();
        String cells = "0123456789abcdefghijklmnopqrstuvwxyz";
        for (String line : body) {
            String row = line.trim();
            for (int i = 0; i < row.length(); ) {
                int run = 1;
                while (i + run < row.length() && run < 127 && row.charAt(i + run) == row.charAt(i)) run++;
                int v = cells.indexOf(row.charAt(i));
                if (v < 0) throw new RuntimeException("bad map cell " + row.charAt(i));
                b.u8(run);
                b.u8(v);
                i += run;
            }
        }
        return b.toByteArray();
    }

    /** smaf N: the plainest valid SMAF clip (type 1 of AudioClip) with N bytes of silent ADPCM. */
    static byte[] smaf(int n) {
        Bytes atr = new Bytes();
        atr.ascii("ATR\0");
        atr.be32(6 + 24 + 8 + n);
        atr.write(new byte[] {0, 0, 0x11, 0, 2, 2}, 0, 6);
        atr.ascii("Atsq");
        atr.be32(16);
        int g = n * 500 / 8000;
        atr.write(new byte[] {0, 1, (byte) g, (byte) g, (byte) 0xFF, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, 0, 16);
        atr.ascii("Awa\u0001");
        atr.be32(n);
        atr.write(new byte[n], 0, n);
        Bytes b = new Bytes();
        b.ascii("MMMD");
        b.be32(13 + atr.size() + 2);
        b.ascii("CNTI");
        b.be32(5);
        b.write(new byte[5], 0, 5);
        b.write(atr.toByteArray(), 0, atr.size());
        int crc = 0xFFFF;
        for (byte v : b.toByteArray()) {
            crc ^= (v & 0xFF) << 8;
            for (int k = 0; k < 8; k++) crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        crc = ~crc & 0xFFFF;
        b.u8(crc >> 8);
        b.u8(crc);
        return b.toByteArray();
    }

    static byte[] png(int w, int h, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /**
     * sprite: the first line is "sheet W H" (modules are rectangles on one sheet) or "modules"
     * (each module its own image). Then:
     *   palette C1 C2 ...        one line per palette, colours as ARGB4444 hex (alpha 0 = clear)
     *   module X Y W H COLOUR    (sheet) the rectangle, filled on the sheet with colour index COLOUR
     *   module W H COLOUR        (modules) an image of that size in one colour
     *   frame M DX DY [FLAGS], ...            one frame: its parts, comma-separated
     *   anim F DUR DX DY [FLAGS] [*N], ...    one animation: its entries; *N repeats an entry
     * Frames and animations are numbered in the order they are written. Pixels are 8 bpp raw.
     */
    static class SpriteSource {
        boolean sheet;
        int sheetW, sheetH;
        List<int[]> palettes = new ArrayList<>(), modules = new ArrayList<>();
        List<List<int[]>> frames = new ArrayList<>(), anims = new ArrayList<>();

        SpriteSource(List<String> body) {
            for (String line : body) {
                String[] t = line.trim().split("\\s+", 2);
                if (t[0].isEmpty()) continue;
                String rest = t.length > 1 ? t[1] : "";
                switch (t[0]) {
                    case "sheet": sheet = true; sheetW = num(rest.split("\\s+")[0]); sheetH = num(rest.split("\\s+")[1]); break;
                    case "modules": sheet = false; break;
                    case "palette": palettes.add(nums(rest, 16)); break;
                    case "module": modules.add(nums(rest, 10)); break;
                    case "frame": frames.add(list(rest, 4)); break;
                    case "anim": anims.add(list(rest, 5)); break;
                    default: throw new RuntimeException("unknown sprite line " + line);
                }
            }
        }

        static int[] nums(String s, int radix) {
            if (s.trim().isEmpty()) return new int[0];
            String[] t = s.trim().split("\\s+");
            int[] v = new int[t.length];
            for (int i = 0; i < t.length; i++) v[i] = radix == 16 ? Integer.parseInt(t[i], 16) : num(t[i]);
            return v;
        }

        static List<int[]> list(String s, int width) {
            List<int[]> items = new ArrayList<>();
            if (s.trim().isEmpty()) return items;
            for (String item : s.split(",")) {
                String[] t = item.trim().split("\\s+");
                int repeat = 1, n = t.length;
                if (t[n - 1].startsWith("*")) repeat = num(t[--n].substring(1));
                int[] v = new int[width];
                for (int i = 0; i < n; i++) v[i] = num(t[i]);
                for (int r = 0; r < repeat; r++) items.add(v);
            }
            return items;
        }

        byte[] toBytes() {
            Bytes b = new Bytes();
            b.write(new byte[6], 0, 6);
            b.u16(modules.size());
            for (int[] m : modules) {
                if (sheet) { b.u8(m[0]); b.u8(m[1]); b.u8(m[2]); b.u8(m[3]); } else { b.u8(m[0]); b.u8(m[1]); }
            }
            List<int[]> parts = new ArrayList<>();
            for (List<int[]> f : frames) parts.addAll(f);
            b.u16(parts.size());
            for (int k = 0; k < 4; k++) for (int[] p : parts) b.u8(p[k]);
            b.u16(frames.size());
            int start = 0;
            for (List<int[]> f : frames) { b.u16(start); start += f.size(); }
            List<int[]> entries = new ArrayList<>();
            for (List<int[]> a : anims) entries.addAll(a);
            b.u16(entries.size());
            for (int[] e : entries) b.u8(e[0]);
            for (int k = 1; k < 4; k++) for (int[] e : entries) b.u8(e[k]);
            for (int[] e : entries) b.u8((e[4] & 15) | (((e[0] >> 8) & 3) << 6));
            b.u16(anims.size());
            start = 0;
            for (List<int[]> a : anims) { b.u16(start); start += a.size(); }
            b.u16(0);
            b.u8(palettes.size());
            b.u8(palettes.get(0).length);
            for (int[] p : palettes) for (int c : p) b.u16(c);
            b.u16(22018);
            if (sheet) {
                byte[] px = new byte[sheetW * sheetH];
                for (int[] m : modules) {
                    for (int y = m[1]; y < m[1] + m[3]; y++) for (int x = m[0]; x < m[0] + m[2]; x++) px[y * sheetW + x] = (byte) m[4];
                }
                b.u16(0);
                b.u16(sheetW);
                b.u16(sheetH);
                b.write(px, 0, px.length);
            } else {
                for (int[] m : modules) {
                    byte[] px = new byte[m[0] * m[1]];
                    java.util.Arrays.fill(px, (byte) m[2]);
                    b.u16(px.length);
                    b.write(px, 0, px.length);
                }
            }
            return b.toByteArray();
        }
    }
}
