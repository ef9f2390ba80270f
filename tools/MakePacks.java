// Generates the game's resource packs: blank placeholder art, fonts drawn from a standard font, strings, sounds.
//
// Run from the project root:  java tools/MakePacks.java OUTDIR
// Writes OUTDIR/c, m, cl, i, l1..l5 (resource packs read by GameScreen.loadResourceFile) and OUTDIR/lb.png.
// Pack: LE u16 offset count (entries + 1), LE u32 offsets into the data, then the entries.
// Sheets are in the format PngSpriteCache.loadPngSprite reads, frame sets in the one parseFrameData reads,
// string blocks are a BE u16 count followed by writeUTF strings. Only the JDK is needed (AWT runs headless).
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Builds every resource file with plain byte streams: frames and frame sets are encoded into byte
 * arrays, then pack() writes each group of entries to one file under the output directory, in the
 * order the reader indexes them.
 */
public class MakePacks {
    /**
     * Screen-sized sheet box; every full-screen sheet uses it, and record() requires each 'n'
     * frame to match it exactly.
     */
    static final int SW = 176, SH = 220;
    static final String MONO = Font.MONOSPACED;

    /** A sheet frame: kind 'n' (sheet size) or 'p' (own size, drawn at offset ox,oy); px = palette indices. */
    record Fr(char kind, int w, int h, int ox, int oy, byte[] px) {
        /**
         * Writes palette index k into the fw x fh rectangle at (x, y) of this frame's row-major
         * px, one Arrays.fill per row from j*w+x to j*w+x+fw; there is no clipping, so a rectangle
         * past the frame edge throws. Returning this lets calls chain, as in rect(...).fill(...)
         * for the HUD bar.
         */
        Fr fill(int x, int y, int fw, int fh, int k) {
            for (int j = y; j < y + fh; j++) Arrays.fill(px, j * w + x, j * w + x + fw, (byte) k);
            return this;
        }
    }

    /**
     * A 'p' frame of its own size, placed at (x, y) on the sheet and filled with index k.
     */
    static Fr rect(int x, int y, int w, int h, int k) {
        return new Fr('p', w, h, x, y, new byte[w * h]).fill(0, 0, w, h, k);
    }

    /**
     * An 'n' frame at offset 0 with the given size, filled with index k; record() only accepts it
     * when w and h equal the sheet box.
     */
    static Fr full(int w, int h, int k) {
        return new Fr('n', w, h, 0, 0, new byte[w * h]).fill(0, 0, w, h, k);
    }

    /** A disc of colour k in a d x d frame, the corners transparent (index 0). */
    static Fr disc(int x, int y, int d, int k) {
        // Starts fully transparent, so only pixels inside the circle get colour k.
        Fr f = rect(x, y, d, d, 0);
        double r = d / 2.0;
        // Tests each pixel's centre: for d = 24, r = 12, corner pixel (0,0) has its centre at
        // hypot(-11.5, -11.5) ≈ 16.3 > 12 and stays 0.
        for (int j = 0; j < d; j++)
            for (int i = 0; i < d; i++)
                if (Math.hypot(i + 0.5 - r, j + 0.5 - r) <= r) f.px[j * d + i] = (byte) k;
        return f;
    }

    /** Pixels set by drawing s (antialiasing off), centred by advance width; baseline < 0 centres the ink vertically. */
    static boolean[] ink(int w, int h, String s, Font font, int baseline) {
        // Draws white on the image's black background so that any non-black pixel counts as ink.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        // With antialiasing off, pixels come out either drawn or untouched rather than blended, so
        // the mask below matches the glyph shape.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(font);
        FontMetrics fm = g.getFontMetrics();
        if (baseline < 0) {
            // Pixel bounds of the trimmed text with the baseline at y = 0, so r.y is negative for
            // ink above it; baseline = (h - r.height) / 2 - r.y puts the ink top at (h - r.height)
            // / 2. For h = 24, r.height = 12, r.y = -12: baseline = 6 + 12 = 18, ink on rows 6 to
            // 17.
            Rectangle r = font.createGlyphVector(g.getFontRenderContext(), s.trim()).getPixelBounds(null, 0, 0);
            baseline = (h - r.height) / 2 - r.y;
        }
        g.setColor(java.awt.Color.WHITE);
        // Horizontal centring uses the advance width of the untrimmed string, not its ink bounds.
        g.drawString(s, (w - fm.stringWidth(s)) / 2, baseline);
        g.dispose();
        boolean[] m = new boolean[w * h];
        // Pixel i maps to (i % w, i / w), the same row-major order as Fr.px, so masks copy
        // straight into frames.
        for (int i = 0; i < m.length; i++) m[i] = (img.getRGB(i % w, i / w) & 0xFFFFFF) != 0;
        return m;
    }

    /** Text of colour fg on a flat background bg, as a 'p' frame at (x, y). */
    static Fr text(int x, int y, int w, int h, String s, Font font, int bg, int fg) {
        // A baseline of -1 asks ink() to centre the glyphs vertically in the h-pixel box.
        boolean[] m = ink(w, h, s, font, -1);
        Fr f = rect(x, y, w, h, bg);
        for (int i = 0; i < m.length; i++) if (m[i]) f.px[i] = (byte) fg;
        return f;
    }

    static void check(boolean ok, String what) {
        if (!ok) throw new IllegalStateException(what);
    }

    /** One frame record; depth 1 when only palette indices 0 and 1 occur, else depth 8. */
    static byte[] record(Fr f, int sw, int sh, int colours) {
        // 'n' frames carry no size of their own in the record, so they must equal the sheet box.
        check(f.kind == 'p' || (f.w == sw && f.h == sh), "'n' frame must have the sheet size");
        // Width, height and both offsets are written as single bytes, so each must lie in 0..255.
        check(f.w <= 255 && f.h <= 255 && f.ox >= 0 && f.ox <= 255 && f.oy >= 0 && f.oy <= 255, "frame too big");
        int max = 0;
        // The mask 255 reads each byte as unsigned, so indices up to 255 compare correctly against
        // colours.
        for (byte b : f.px) max = Math.max(max, b & 255);
        check(max < colours, "pixel outside the palette");
        // Frames using only indices 0 and 1 (every font glyph) get depth 1; level and menu frames
        // use indices of 2 or more and get depth 8, one byte per pixel.
        int depth = max > 1 ? 8 : 1;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(f.kind);
        if (f.kind == 'p') o.writeBytes(new byte[] {(byte) f.w, (byte) f.h, (byte) f.ox, (byte) f.oy});
        o.write(depth);
        o.write(0);
        if (depth == 8) {
            o.writeBytes(f.px);
        } else {
            // Packs pixels MSB-first across the whole frame with no row padding: pixel i goes to
            // byte i >> 3, bit 7 - (i & 7). A 7 x 12 glyph has 84 pixels and takes 11 bytes.
            byte[] bits = new byte[(f.px.length + 7) / 8];
            for (int i = 0; i < f.px.length; i++) if (f.px[i] != 0) bits[i >> 3] |= 0x80 >> (i & 7);
            o.writeBytes(bits);
        }
        // Record lengths are stored as unsigned shorts in the sheet header, so each must stay
        // below 65535.
        check(o.size() < 65535 && f.w * f.h + f.h < 65535, "frame record too long");
        return o.toByteArray();
    }

    /** A sprite sheet of box w x h; transparent = palette index 0 is see-through. */
    static byte[] sheet(int w, int h, boolean transparent, int[] pal, List<Fr> frames) throws IOException {
        // Frame records are encoded first because their lengths go into the header before any
        // record data.
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        List<byte[]> recs = new ArrayList<>();
        for (Fr f : frames) recs.add(record(f, w, h, pal.length));
        o.write(new byte[] {0x50, 0, 0});
        // DataOutputStream writes these shorts big-endian, unlike pack()'s little-endian offsets;
        // the first holds one more than the frame count, and the last is three bytes per palette
        // colour plus one.
        for (int v : new int[] {frames.size() + 1, w, h, 1, 0, 3 * pal.length + 1}) o.writeShort(v);
        // The length table precedes the records, so frame n starts after the sum of the first n
        // lengths.
        for (byte[] r : recs) o.writeShort(r.length);
        o.writeByte(0);
        // 0 makes palette index 0 see-through; -1 is written as 0xFFFF.
        o.writeShort(transparent ? 0 : -1);
        o.writeByte(0);
        // Each colour is stored as three bytes R, G, B; the top byte of the int is dropped.
        for (int c : pal) o.write(new byte[] {(byte) (c >> 16), (byte) (c >> 8), (byte) c});
        for (byte[] r : recs) o.write(r);
        return bo.toByteArray();
    }

    /** Frame set builder: groups of (frame, dx, dy) with an optional box, then sequences of groups. */
    static class FS {
        /**
         * Groups and sequences are buffered separately so bytes() can write both counts first,
         * then every group before any sequence.
         */
        final ByteArrayOutputStream g = new ByteArrayOutputStream(), s = new ByteArrayOutputStream();
        int ng, ns;

        /**
         * The leading byte holds the frame count, with 0x80 set when no box follows; a box is four
         * bytes. Each value keeps only its low 8 bits. Example: group(null, 1, 4, 5) writes 0x81,
         * 1, 4, 5.
         */
        FS group(int[] box, int... fxy) {
            int n = fxy.length / 3;
            g.write(box == null ? n | 0x80 : n);
            if (box != null) for (int v : box) g.write(v);
            for (int v : fxy) g.write(v);
            ng++;
            return this;
        }

        /** flags 0 = play once, 8 = loop; every frame lasts dur/32 s and moves ddy pixels down. */
        FS seq(int flags, int dur, int ddy, int... groups) {
            s.write(flags);
            s.write(groups.length | 0x80);
            for (int gi : groups) s.writeBytes(new byte[] {(byte) gi, (byte) dur, 0, (byte) ddy});
            ns++;
            return this;
        }

        byte[] bytes() {
            // Both counts and every group index are single bytes, so they stay below 128.
            check(ng < 128 && ns < 128, "too many groups or sequences");
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            o.write(ng);
            o.write(ns);
            o.writeBytes(g.toByteArray());
            o.writeBytes(s.toByteArray());
            return o.toByteArray();
        }
    }

    /**
     * Writes the n low-order bytes of v, least significant first; write() keeps only the low 8
     * bits of each shift.
     */
    static void le(ByteArrayOutputStream o, int v, int n) {
        for (int i = 0; i < n; i++) o.write(v >> (8 * i));
    }

    /**
     * The table holds entries+1 offsets: 0, then each entry's cumulative end, relative to the data
     * after the table, so entry k spans offsets k to k+1. Entries of 10 and 4 bytes give count 3
     * and offsets 0, 10, 14. Entry order is the index the reader uses.
     */
    static void pack(Path dir, String name, byte[]... entries) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        le(o, entries.length + 1, 2);
        int off = 0;
        le(o, 0, 4);
        for (byte[] e : entries) le(o, off += e.length, 4);
        for (byte[] e : entries) o.writeBytes(e);
        Files.write(dir.resolve(name), o.toByteArray());
        StringBuilder sb = new StringBuilder(name + ":");
        for (byte[] e : entries) sb.append(' ').append(e.length);
        System.out.println(sb);
    }

    /**
     * The count is a big-endian u16; each string follows as writeUTF, a u16 length plus modified
     * UTF-8.
     */
    static byte[] strings(String... s) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        o.writeShort(s.length);
        for (String t : s) {
            // Splits on both spaces and newlines, so every word, including the two around a \n,
            // must be 22 characters or fewer; empty strings pass.
            for (String word : t.split("[ \n]")) check(word.length() <= 22, "word too long: " + word);
            o.writeUTF(t);
        }
        return bo.toByteArray();
    }

    /**
     * A single writeUTF string with no count, used as a font descriptor.
     */
    static byte[] utf(String s) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        new DataOutputStream(bo).writeUTF(s);
        return bo.toByteArray();
    }

    /** A monospace font: {sheet of cw x ch glyphs in colour rgb, descriptor = the characters in glyph order}. */
    static byte[][] font(int cw, int ch, int rgb, Font f, String chars) throws IOException {
        // Glyph frames are listed in the order of chars, so glyph i is chars.charAt(i); in the
        // digit font, glyph 5 is '5'.
        List<Fr> glyphs = new ArrayList<>();
        // Ascent and descent come from a throwaway 1x1 graphics; a baseline of ch - descent puts
        // descenders on the cell's bottom row. With ch = 12 and a descent of 3, the baseline is
        // row 9.
        int descent = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics().getFontMetrics(f).getDescent();
        for (char c : chars.toCharArray()) {
            boolean[] m = ink(cw, ch, String.valueOf(c), f, ch - descent);
            // Each glyph is an 'n' frame of the cell size using only indices 0 and 1, so record()
            // gives it depth 1. With palette {0, rgb} and index 0 transparent, only ink draws.
            Fr g = full(cw, ch, 0);
            for (int i = 0; i < m.length; i++) if (m[i]) g.px[i] = 1;
            glyphs.add(g);
        }
        check(chars.length() < 128, "too many glyphs");
        return new byte[][] {sheet(cw, ch, true, new int[] {0, rgb}, glyphs), utf(chars)};
    }

    /** A Standard MIDI File, type 0: the notes one after another, an eighth note each at 120 bpm. */
    static byte[] midi(int... notes) {
        // The track goes to its own buffer first because its byte length must precede it in the
        // file.
        ByteArrayOutputStream t = new ByteArrayOutputStream(), o = new ByteArrayOutputStream();
        // Delta time 0, then a program change on channel 0.
        t.writeBytes(new byte[] {0, (byte) 0xC0, 11});
        // For each note: note-on at velocity 100 after delta 0, then note-off after 48 ticks. With
        // 96 ticks per quarter note, that is an eighth note; 120 bpm is the SMF default, since no
        // tempo event is written.
        for (int n : notes) t.writeBytes(new byte[] {0, (byte) 0x90, (byte) n, 100, 48, (byte) 0x80, (byte) n, 0});
        // End-of-track meta event, required to close every MTrk chunk.
        t.writeBytes(new byte[] {0, (byte) 0xFF, 0x2F, 0});
        o.writeBytes("MThd".getBytes());
        // Header chunk length 6, format 0, one track, division 96 ticks per quarter note.
        o.writeBytes(new byte[] {0, 0, 0, 6, 0, 0, 0, 1, 0, 96});
        o.writeBytes("MTrk".getBytes());
        // The track length is a 4-byte big-endian value, as SMF requires.
        for (int i = 3; i >= 0; i--) o.write(t.size() >> (8 * i));
        o.writeBytes(t.toByteArray());
        return o.toByteArray();
    }

    /** A minimal AMR file: the magic and n NO_DATA frames. */
    static byte[] amr(int n) {
        // The 6-byte magic is copied into an array padded to 6 + n, and then every byte after it
        // is set to the one-byte frame value.
        byte[] b = Arrays.copyOf("#!AMR\n".getBytes(), 6 + n);
        Arrays.fill(b, 6, b.length, (byte) 0x7C);
        return b;
    }

    /** Panel frame set: group 0 = text area; 1 strip; 2 panel; 3 panel + "more" arrow; 4 panel + "end" mark. */
    static byte[] panelSet(int[] area, int stripDy, int panel, int dx, int dy, int arrow) {
        // Group 0 carries only the text-area box and no frames; group 1 draws frame 0 at (0,
        // stripDy). Sequence 0 plays groups 1 and 2 once. Sequences 1 and 2 loop the panel
        // alternating with panel+arrow or panel+end mark. Here arrow and arrow+1 index frame pairs
        // of panelSheet().
        return new FS().group(area).group(null, 0, 0, stripDy).group(null, panel, dx, dy)
                .group(null, panel, dx, dy, arrow, 0, 0).group(null, panel, dx, dy, arrow + 1, 0, 0)
                .seq(0, 4, 0, 1, 2).seq(8, 4, 0, 2, 3).seq(8, 4, 0, 2, 4).bytes();
    }

    static byte[] panelSheet() throws IOException {
        // Frames 0 to 3 are the strip and panel backgrounds used as the panel argument. Frames
        // 4/5, 6/7 and 8/9 are arrow/end pairs placed for each panel, matching the arrow values 4,
        // 6 and 8 given to panelSet.
        int[] pal = {0x2A1A10, 0x4A3020, 0x1A2038, 0x182A30, 0xDDAA55, 0x88CC66};
        return sheet(SW, SH, false, pal, List.of(rect(0, 0, 176, 8, 1), rect(0, 0, 176, 56, 0),
                rect(0, 0, 168, 150, 2), rect(0, 0, 176, 92, 3),
                rect(164, 46, 8, 6, 4), rect(164, 46, 8, 6, 5),     // game arrow, end mark
                rect(160, 174, 8, 6, 4), rect(160, 174, 8, 6, 5),   // help (panel at 4,34)
                rect(164, 82, 8, 6, 4), rect(164, 82, 8, 6, 5)));   // intro
    }

    // Copy of GameScreen.pathTable: per level {bg seq, layer}, {loop, l, hit, l, complete, l}, {loop, l, hit, l}, decorations.
    static final byte[][][] PATHS = {
            {{1, 2}, {2, 3, 5, 3, 3, 3}, {4, 4, 6, 4}, {7, 3}},
            {{1, 2}, {2, 3, 5, 3, 3, 3}, {4, 2, 6, 2}, {7, 1}, {8, 0}},
            {{1, 1}, {2, 2, 4, 2, 3, 2}, {5, 3, 6, 3}, {7, 1}, {8, 1}},
            {{1, 1}, {2, 3, 5, 3, 4, 3}, {3, 2, 6, 2}},
            {{1, 2}, {3, 3, 5, 3, 4, 3}, {6, 2, 7, 2}, {2, 1}, {8, 1}, {9, 1}}};
    /**
     * One entry per level, stored as palette index 1, the colour of the full-screen background
     * frame.
     */
    static final int[] LEVEL_BG = {0x2E5A2E, 0x5A2E2E, 0x2E3E6A, 0x6A5A2E, 0x4A2E5A};
    /**
     * Fills palette indices 2 and up; level() rotates through them by level.
     */
    static final int[] SPRITE_COLS = {0xE04040, 0xE0A040, 0xE0E040, 0x40E040, 0x40E0E0, 0x4080E0,
            0xA040E0, 0xE040A0, 0xFFFFFF, 0x909090, 0xA06030, 0x30A070};

    /** Level L (0-based): {sheet, frame set}. */
    static byte[][] level(int lv) throws IOException {
        // Index 0 is the transparent slot (the sheet is built with transparent = true), index 1 is
        // the level background, and indices 2 to 13 are sprite colours.
        int[] pal = new int[2 + SPRITE_COLS.length];
        pal[0] = 0xFF00FF;
        pal[1] = LEVEL_BG[lv];
        System.arraycopy(SPRITE_COLS, 0, pal, 2, SPRITE_COLS.length);
        int[] c = new int[12];
        // Shifts the colour choice by 3 per level: for lv = 1, c[0] = 2 + 3 = 5 and c[11] = 2 +
        // (14 % 12) = 4.
        for (int i = 0; i < 12; i++) c[i] = 2 + (i + 3 * lv) % SPRITE_COLS.length;
        List<Fr> f = new ArrayList<>(List.of(full(SW, SH, 1),
                disc(24, 96, 24, c[0]), disc(24, 96, 24, c[1]), disc(24, 96, 24, c[2]),      // 1-3 ball loop
                disc(22, 94, 28, c[3]), disc(20, 92, 32, c[4]), disc(28, 100, 16, c[5]),     // 4-6 ball hit
                rect(21, 93, 30, 30, c[6]), rect(18, 90, 36, 36, c[7]), rect(16, 88, 40, 40, c[8]), // 7-9 complete
                rect(128, 92, 24, 32, c[9]), rect(128, 94, 24, 30, c[10]),                    // 10-11 row 2 loop
                rect(126, 90, 28, 36, c[11]), rect(132, 98, 16, 20, c[0])));                  // 12-13 row 2 hit
        // Each decoration gets two frames, the second 4 px lower, so decoration d owns frames 14 +
        // 2d and 15 + 2d. They are built for all three even when PATHS lists fewer.
        int[] decoX = {10, 124, 152};
        for (int d = 0; d < 3; d++) {                                                         // 14-19 decorations
            f.add(rect(decoX[d], 28, 12, 12, c[d + 4]));
            f.add(rect(decoX[d], 32, 12, 12, c[d + 7]));
        }
        // Group 0 holds the box and the background frame. Each later group i holds frame i alone,
        // so group and frame numbers match from 1 up.
        FS fs = new FS().group(new int[] {76, 60, 24, 24}, 0, 0, 0);
        for (int i = 1; i < f.size(); i++) fs.group(null, i, 0, 0);
        byte[][] rows = PATHS[lv];
        int n = 0;
        // n is one more than the largest sequence index at even positions of the rows. For lv = 0
        // the indices are 1 to 7, so n = 8.
        for (byte[] row : rows) for (int k = 0; k < row.length; k += 2) n = Math.max(n, row[k] + 1);
        int[][] seq = new int[n][];
        // Every slot starts as a background sequence playing group 0, duration 16. This includes
        // slot 0 and rows[0][0], which get no assignment of their own; the shared array is only
        // read.
        Arrays.fill(seq, new int[] {0, 16, 0});                 // {flags, duration, groups...}: background
        // Flags 8 loop the ball animation, groups 1 to 3. The hit and complete sequences below use
        // flags 0 and play once.
        seq[rows[1][0]] = new int[] {8, 6, 1, 2, 3};
        seq[rows[1][2]] = new int[] {0, 4, 4, 5, 6};
        seq[rows[1][4]] = new int[] {0, 6, 7, 8, 9};
        seq[rows[2][0]] = new int[] {8, 8, 10, 11};
        seq[rows[2][2]] = new int[] {0, 4, 12, 13};
        // Row r from 3 up loops decoration groups 14 + 2(r - 3) and 15 + 2(r - 3). For lv = 4,
        // sequence 8 gets groups 16 and 17.
        for (int r = 3; r < rows.length; r++) seq[rows[r][0]] = new int[] {8, 8, 14 + 2 * (r - 3), 15 + 2 * (r - 3)};
        // Elements from index 2 on are the group list; ddy is always 0 here.
        for (int[] s : seq) fs.seq(s[0], s[1], 0, Arrays.copyOfRange(s, 2, s.length));
        return new byte[][] {sheet(SW, SH, true, pal, f), fs.bytes()};
    }

    public static void main(String[] args) throws Exception {
        // Set before any AWT class is touched, so fonts and images work without a display.
        System.setProperty("java.awt.headless", "true");
        Path out = Path.of(args[0]);
        Files.createDirectories(out);
        Font plain = new Font(MONO, Font.PLAIN, 11), bold = new Font(MONO, Font.BOLD, 17);

        // /c: common strings, menu font, text panels
        StringBuilder ascii = new StringBuilder();
        // Printable ASCII from '!' to '~' (94 glyphs, space excluded), under font()'s 128 limit.
        for (char ch = 33; ch <= 126; ch++) ascii.append(ch);
        byte[][] menuFont = font(7, 12, 0xFFEECC, plain, ascii.toString());
        // Entry order in c: strings, menu font sheet and descriptor, panel sheet, then three panel
        // frame sets.
        pack(out, "c", strings(S8), menuFont[0], menuFont[1], panelSheet(),
                panelSet(new int[] {8, 6, 160, 44}, 24, 1, 0, 0, 4),
                panelSet(new int[] {10, 40, 156, 138}, 100, 2, 4, 34, 6),
                panelSet(new int[] {8, 6, 160, 80}, 42, 3, 0, 0, 8));

        // /m: menu scene (background + sliding title banner), menu strings, menu music
        List<Fr> mf = new ArrayList<>(List.of(full(SW, SH, 0)));
        // The banner drops 6 px per frame and holds at y = 26 for the last two frames, so the
        // looping sequence changes only the colour.
        int[] bannerY = {2, 8, 14, 20, 26, 26};
        // Background indices 2 to 7 give each banner frame its own colour; index 8 is the text
        // colour, the last of menuPal's 9 entries.
        for (int i = 0; i < bannerY.length; i++) mf.add(text(28, bannerY[i], 120, 24, "KEY TIMING", bold, 2 + i, 8));
        FS ms = new FS().group(new int[] {88, 104, 16, 13}, 0, 0, 0);
        for (int i = 1; i < mf.size(); i++) ms.group(null, i, 0, 0);
        // Sequence 0 plays the slide (groups 1 to 5) once; sequence 1 loops groups 5 and 6.
        ms.seq(0, 3, 0, 1, 2, 3, 4, 5).seq(8, 8, 0, 5, 6);
        int[] menuPal = {0x102040, 0x000000, 0x603020, 0x804020, 0xA05020, 0xC06020, 0xE07020, 0x208060, 0xFFEECC};
        pack(out, "m", sheet(SW, SH, false, menuPal, mf), ms.bytes(), strings(S0), midi(60, 64, 67, 72, 67, 64, 62, 60));

        // /cl: HUD, digit and big fonts, game-over panel, sounds, ending text
        List<Fr> hud = new ArrayList<>(List.of(rect(0, 0, 176, 20, 1).fill(40, 6, 80, 8, 2), disc(0, 0, 10, 3),
                rect(0, 0, 6, 6, 4)));
        for (String k : new String[] {"1", "2", "3", "5"}) hud.add(text(0, 0, 24, 24, k, bold, 5, 6));
        int[] hudPal = {0xFF00FF, 0x203040, 0x40E060, 0xFF9020, 0xFFFF80, 0x3050A0, 0xFFFFFF};
        // Groups 1 to 3 draw the bar plus one, two or three discs at x = 4, 16 and 28, the same 12
        // px spacing as groups 4 to 6.
        FS hs = new FS().group(new int[] {124, 4, 0, 0}, 0, 0, 0)
                .group(new int[] {40, 6, 80, 8}, 0, 0, 0, 1, 4, 5)
                .group(new int[] {0, 0, 0, 0}, 0, 0, 0, 1, 4, 5, 1, 16, 5)
                .group(new int[] {0, 0, 0, 0}, 0, 0, 0, 1, 4, 5, 1, 16, 5, 1, 28, 5);
        for (int i = 0; i < 3; i++) hs.group(null, 1, 4 + 12 * i, 5);
        // Sequence i shows group 4 + i four times, each step 8 px lower (ddy 8), played once.
        for (int i = 0; i < 3; i++) hs.seq(0, 6, 8, 4 + i, 4 + i, 4 + i, 4 + i);
        byte[][] digits = font(8, 12, 0xFFFFFF, plain, "0123456789");
        byte[][] big = font(12, 18, 0xFFDD33, bold, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!?.:-");
        List<Fr> go = new ArrayList<>();
        String letters = "GAMEOVER";
        // Four letters per row, 28 px apart; i = 5 ('V') lands at (64, 84). These are frames 0 to
        // 7.
        for (int i = 0; i < 8; i++) go.add(text(36 + 28 * (i % 4), 56 + 28 * (i / 4), 20, 24, letters.substring(i, i + 1), bold, 1, 2));
        // Frames 8 to 13: two rules, two small squares, and two choice labels that differ only in
        // where the marker sits.
        go.addAll(List.of(rect(28, 52, 120, 3, 3), rect(28, 112, 120, 3, 3), rect(26, 140, 6, 6, 6), rect(144, 140, 6, 6, 6),
                text(0, 0, 136, 16, "> CONTINUE    QUIT", plain, 4, 5), text(0, 0, 136, 16, "  CONTINUE  > QUIT", plain, 4, 5)));
        int[] goPal = {0xFF00FF, 0xAA2020, 0xFFE040, 0x80C0FF, 0x001188, 0xFFFFFF, 0xFF80C0};
        FS gs = new FS();
        // Group k draws letters 0 to k at zero offset: for k = 2, fxy = {0,0,0, 1,0,0, 2,0,0}.
        // Only group 0 carries the box.
        for (int k = 0; k < 8; k++) {                       // group k = letters 0..k
            int[] fxy = new int[3 * (k + 1)];
            for (int i = 0; i <= k; i++) fxy[3 * i] = i;
            gs.group(k == 0 ? new int[] {20, 50, 136, 110} : null, fxy);
        }
        // Groups 12 and 13 pair the two rules and the two squares. Sequence 0 reveals the letters
        // one by one; sequences 2 and 3 play the squares in opposite orders, then together.
        gs.group(null, 8, 0, 0).group(null, 9, 0, 0).group(null, 10, 0, 0).group(null, 11, 0, 0)  // groups 8-11
                .group(null, 8, 0, 0, 9, 0, 0).group(null, 10, 0, 0, 11, 0, 0)                  // groups 12-13
                .group(null, 12, 20, 122)                                                        // 14: choice label
                .seq(0, 4, 0, 0, 1, 2, 3, 4, 5, 6, 7).seq(0, 6, 0, 8, 9, 12).seq(0, 6, 0, 10, 11, 13).seq(0, 6, 0, 11, 10, 13);
        // Entry order in cl: HUD sheet and set (0 to 1), digit font (2 to 3), big font (4 to 5),
        // game-over sheet and set (6 to 7), five sounds (8 to 13), ending strings (14).
        pack(out, "cl", sheet(SW, SH, true, hudPal, hud), hs.bytes(), digits[0], digits[1], big[0], big[1],
                sheet(SW, SH, true, goPal, go), gs.bytes(), amr(10), amr(12), midi(72, 76, 79, 84),
                amr(14), midi(48, 47, 45, 43, 41), midi(60, 62, 64, 65, 67, 69, 71, 72), strings(S6));

        // /i: six story pictures (two flat frames each) and their texts
        int[] introPal = {0x402010, 0x604020, 0x103050, 0x205080, 0x501050, 0x802080,
                0x105010, 0x208020, 0x505010, 0x808020, 0x105050, 0x208080};
        List<Fr> in = new ArrayList<>();
        FS is = new FS();
        // Frame i is filled with palette index i and group i holds frame i alone, so each picture
        // is a flat colour.
        for (int i = 0; i < 12; i++) {
            in.add(rect(0, 4, 176, 110, i));
            is.group(null, i, 0, 0);
        }
        // Sequence k plays groups 2k and 2k + 1 once, one sequence per S7 text.
        for (int k = 0; k < 6; k++) is.seq(0, 16, 0, 2 * k, 2 * k + 1);
        pack(out, "i", sheet(SW, SH, false, introPal, in), is.bytes(), strings(S7));

        // /l1 .. /l5
        for (int lv = 0; lv < 5; lv++) {
            // Level lv is 0-based, but files are numbered from 1 (l1 to l5).
            byte[][] l = level(lv);
            pack(out, "l" + (lv + 1), l[0], l[1], strings(LEVELS[lv]));
        }

        // /lb.png splash logo
        BufferedImage logo = new BufferedImage(140, 60, BufferedImage.TYPE_INT_RGB);
        // The logo is a plain PNG, not a pack; ink pixels take one colour and all others the
        // background colour.
        boolean[] m = ink(140, 60, "KEY TIMING", new Font(MONO, Font.BOLD, 18), -1);
        for (int i = 0; i < m.length; i++) logo.setRGB(i % 140, i / 140, m[i] ? 0xFFDD33 : 0x101828);
        ImageIO.write(logo, "png", out.resolve("lb.png").toFile());
        System.out.println("lb.png: 140x60");
    }

    /**
     * 23 entries, a count the static check enforces; empty entries pass strings().
     */
    static final String[] S8 = {"Enable sound?", "", "READY", "", "BALL LOST", "", "Skip", "Score: ",
            "Best combo: ", "Hits %: ", "Time: ", "Perfect: ", "Total: ", "Results", "Paused", "Resume", "Sound",
            "Quit", "5 or fire selects", "Sound on", "Sound off", "On", "Off"};
    /**
     * 16 entries. The help text is one string, and each of its words must still pass the
     * 22-character check.
     */
    static final String[] S0 = {"Start", "Help", "Settings", "About", "Exit", "Sound", "",
            "A key, 1, 2, 3 or 5, appears in the box. Press it in time to score and to fill the gauge. "
                    + "A wrong key or a late one costs score and gauge. Fill the gauge to finish the level; "
                    + "when the gauge runs empty you lose a ball. The soft key pauses the game. "
                    + "Fire or 5 turns the page.",
            "", "Key Timing", "Version 1.0", "Press any key", "High score", "Back", "On", "Off"};
    /**
     * One text per intro sequence built for pack i.
     */
    static final String[] S7 = {
            "Long ago the town of Tempo kept time with a great clockwork heart.",
            "One night the heart skipped a beat, and every clock in town fell silent.",
            "Without time the bakers burned the bread and the trains ran wild.",
            "The old keeper said only a steady hand could wind the heart again.",
            "Four keys open its five halls: one, two, three and five.",
            "You take the keys and step into the first hall. Keep the beat!"};
    /**
     * Three strings per level, written as the third entry of that level's pack. The \n is one of
     * the word separators strings() checks.
     */
    static final String[][] LEVELS = {
            {"Level 1: the Gate Hall.\nWatch the box and press the key it shows. Keep the beat!",
                    "The gate swings open. Well played!", "The gate stays shut. Try again."},
            {"Level 2: the Bell Hall.\nThe bells ring faster here. Stay sharp!",
                    "The bells ring in tune again!", "The bells fall silent. Try again."},
            {"Level 3: the Gear Hall.\nThe gears turn quickly. Do not press a wrong key!",
                    "The gears mesh once more!", "The gears grind to a halt. Try again."},
            {"Level 4: the Spring Hall.\nThe great spring is slack. Wind it with steady keys.",
                    "The spring is tight and ready!", "The spring slips loose. Try again."},
            {"Level 5: the Heart Hall.\nThe clockwork heart waits. One last rhythm to go!",
                    "The heart beats again!", "The heart stays still. Try again."}};
    /**
     * 42 lines, each held to 20 characters by the check below, tighter than the 22-character word
     * limit.
     */
    static final String[] S6 = {
            "The last key falls", "silent at last.", "The heart of Tempo", "beats once more.",
            "Tick, tock, tick,", "steady and true.", "Down in the square", "the clocks wake up.",
            "The bakers bake", "their bread on time.", "The trains run", "right to the minute.",
            "The bells ring out", "across the valley.", "People leave home", "to hear the sound.",
            "Nobody knows who", "mended the heart.", "Only the keys know:", "1, 2, 3 and 5.",
            "The old keeper", "smiles and nods.", "He hangs the keys", "back on their hook.",
            "Some day the heart", "may skip again.", "Then Tempo will", "call on you again.",
            "Until that day,", "rest your fingers.", "You kept the beat", "through five halls.",
            "Thank you", "for playing!", "KEY TIMING", "Version 1.0",
            "Made with care", "and a steady beat.", "Press any key", "to go on.", "THE END", ""};

    static {
        // Runs at class initialisation, before main, so a wrong count stops the run before any
        // file is written. It sits after the arrays it reads, because Java forbids reading a
        // static field by simple name before its declaration.
        check(S8.length == 23 && S0.length == 16 && S7.length == 6 && S6.length == 42, "string block sizes");
        for (String s : S6) check(s.length() <= 20, "ending line too long: " + s);
    }
}
