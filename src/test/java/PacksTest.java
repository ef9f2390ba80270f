/*
 * Splits each resource pack in target/classes into entries and feeds its string blocks, font
 * sheets and frame sets through a separately loaded copy of PngSpriteCache and TextRenderer. The
 * helpers check that every asked-for string exists, that group and frame indices are in range, and
 * that each built image has the size the sheet records. Sheets load first because fonts and frame
 * sets take the id loadPngSprite returns.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.stream.IntStream;

import org.junit.Test;

/** Every pack entry the game reads, read through the game's own loaders. */
public class PacksTest {
    /**
     * Set once by the test and used by every helper in place of class names.
     */
    Class<?> cache, text;

    @Test(timeout = 90000)
    public void everyEntryLoadsAndHoldsWhatTheGameAsksFor() throws Exception {
        Phone.start(); // images are built by MicroEmulator's device
        // a fresh copy of the game classes, so that the running game's slots are not touched
        ClassLoader game = new URLClassLoader(new URL[] {new File("target/classes").toURI().toURL()}, Phone.emulator);
        cache = game.loadClass("PngSpriteCache");
        text = game.loadClass("TextRenderer");
        Phone.call(cache, "allocateSprites", 32);
        Phone.call(cache, "allocateFrames", 32);
        // Five slots suffice: the blocks loaded are 8, 0, 6, 7 and 1, and each level reuses block
        // 1's slot because loadBlock finds it by id.
        Phone.call(text, "loadStrings", 5);

        byte[][] c = pack("c");
        strings(c[0], 8, IntStream.concat(IntStream.of(0, 2, 4), IntStream.rangeClosed(6, 22)).toArray());
        font(c[1], c[2]);
        frameSets(c[3], c[4], c[5], c[6]);
        byte[][] m = pack("m");
        frameSets(m[0], m[1]);
        strings(m[2], 0, IntStream.rangeClosed(0, 15).filter(i -> i != 6).toArray());
        byte[][] cl = pack("cl");
        frameSets(cl[0], cl[1]);
        font(cl[2], cl[3]);
        font(cl[4], cl[5]);
        frameSets(cl[6], cl[7]);
        strings(cl[14], 6, IntStream.rangeClosed(0, 41).toArray());
        byte[][] i = pack("i");
        frameSets(i[0], i[1]);
        strings(i[2], 7, IntStream.rangeClosed(0, 5).toArray());
        // Every level pack has the same layout: a sheet, one frame set and string block 1.
        for (int level = 1; level <= 5; level++) {
            byte[][] l = pack("l" + level);
            frameSets(l[0], l[1]);
            strings(l[2], 1, 0, 1, 2);
        }
    }

    /** Pack: u16 LE count of offsets N+1, N+1 u32 LE offsets from the data start, data. */
    static byte[][] pack(String name) throws Exception {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(new File("target/classes", name).toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // Example: a count of 3 gives n = 2 entries and data starting at 2 + 4 * 3 = 14.
        int n = b.getShort() - 1, data = 2 + 4 * (n + 1);
        int[] at = new int[n + 1];
        for (int k = 0; k <= n; k++) at[k] = b.getInt();
        // The last offset marks the end of the data, so the file must be exactly that long.
        assertEquals(name + " ends where its last offset says", b.capacity(), data + at[n]);
        byte[][] entries = new byte[n][];
        for (int k = 0; k < n; k++) {
            entries[k] = new byte[at[k + 1] - at[k]];
            b.position(data + at[k]);
            b.get(entries[k]);
        }
        return entries;
    }

    int sheet(byte[] data) {
        int id = (Integer) Phone.call(cache, "loadPngSprite", new ByteArrayInputStream(data), false);
        assertTrue("sheet loads", id >= 0);
        return id;
    }

    /** Frame {width, height} as the sheet gives them: own size for 'j'..'s' records, else the sheet's. */
    static int[][] frameSizes(byte[] sheet) {
        ByteBuffer b = ByteBuffer.wrap(sheet);
        // These header fields are read big-endian, the ByteBuffer default, unlike the
        // little-endian pack index.
        int frames = b.getShort(3) - 1, w = b.getShort(5), h = b.getShort(7), palette = b.getShort(13);
        int[][] sizes = new int[frames][];
        // at is the first record's kind byte: past 15 header bytes, two bytes per frame, four
        // bytes and the palette bytes, less one.
        int at = 15 + 2 * frames + 4 + palette - 1;
        for (int f = 0; f < frames; f++) {
            char kind = (char) sheet[at];
            boolean own = kind >= 'j' && kind <= 's' && kind != 'n' && kind != 'o';
            sizes[f] = own ? new int[] {sheet[at + 1] & 255, sheet[at + 2] & 255} : new int[] {w, h};
            // Masking reads the length as unsigned, so lengths up to 65535 still move at forward.
            at += b.getShort(15 + 2 * f) & 0xffff;
        }
        return sizes;
    }

    /**
     * The sheet is loaded once and each frame set is built over it, so every set indexes the same
     * frames.
     */
    void frameSets(byte[] sheetData, byte[]... sets) {
        int sheet = sheet(sheetData);
        int[][] sizes = frameSizes(sheetData);
        for (byte[] set : sets) {
            int slot = (Integer) Phone.call(cache, "loadFrameSet", sheet, true, true, new ByteArrayInputStream(set));
            assertTrue("frame set loads", slot >= 0);
            byte[][] groups = ((byte[][][]) Phone.get(cache, "groupFrameIndices"))[slot];
            for (byte[] sequence : ((byte[][][]) Phone.get(cache, "sequenceFrames"))[slot])
                for (byte group : sequence) assertTrue("sequence uses group " + group, group >= 0 && group < groups.length);
            for (byte[] group : groups)
                for (byte frame : group) {
                    assertTrue("frame " + frame + " is in the sheet", frame >= 0 && frame < sizes.length);
                    // Asks the cache to build the frame, then reads it back from
                    // frames[slot][frame] to measure it.
                    Phone.call(cache, "loadFrame", slot, frame, false);
                    assertSize("frame " + frame, sizes[frame], ((Object[][]) Phone.get(cache, "frames"))[slot][frame]);
                }
        }
    }

    void font(byte[] sheetData, byte[] descriptor) throws Exception {
        int sheet = sheet(sheetData);
        // Line spacing -1 and character spacing 0; only the bounds loadBank takes from the sheet's
        // size are checked.
        int bank = (Integer) Phone.call(text, "loadBank", sheet, new ByteArrayInputStream(descriptor), -1, 0);
        assertTrue("font loads", bank >= 0);
        int[] bounds = ((int[][]) Phone.get(text, "bounds"))[bank];
        String chars = new DataInputStream(new ByteArrayInputStream(descriptor)).readUTF();
        // rebuildBank calls prepareFrames, after which frames[bank] must hold one glyph per
        // descriptor character.
        Phone.call(text, "rebuildBank", bank);
        Object[] glyphs = ((Object[][]) Phone.get(cache, "frames"))[bank];
        assertEquals("a glyph per character", chars.length(), glyphs.length);
        for (Object glyph : glyphs) assertSize("glyph", bounds, glyph);
    }

    void strings(byte[] data, int block, int... indices) {
        // loadBlock swallows read errors, so a broken block shows up here as getString failing,
        // not at load.
        Phone.call(text, "loadBlock", block, data);
        for (int k : indices) assertNotNull("block " + block + " string " + k, Phone.call(text, "getString", block, k));
    }

    static void assertSize(String what, int[] size, Object image) {
        assertNotNull(what + " builds", image);
        assertEquals(what + " width", size[0], Phone.call(image, "getWidth"));
        assertEquals(what + " height", size[1], Phone.call(image, "getHeight"));
    }
}
