/*
 * Builds small resource packs with TestPacks and checks MathUtil reading their entries and
 * strings, and drawing an RGB sprite clipped to an image's edges.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MathUtilTest
{
    @Test
    public void readsEntriesAndStringsOfAPack() throws Exception
    {
        TestPacks.setUpDevice();
        byte[] text = "Play\u00e9x%s".getBytes("UTF-8");
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        // The table holds a count of 2 and the end offsets 4 and text.length, then the text, so
        // string 0 is "Play" and string 1 the rest.
        TestPacks.le(table, 2, 4);
        TestPacks.le(table, 4, 4);
        TestPacks.le(table, text.length, 4);
        table.write(text);
        String pack = TestPacks.writePack("mathutil-test", new int[] { 0, 2, 17 },
                new byte[][] { table.toByteArray(), { 1, 0, (byte) 0xFE, (byte) 0xFF }, { 9 } });

        MathUtil.openArchive(pack);
        // The little-endian byte pairs 1,0 and 0xFE,0xFF read back as the shorts 1 and -2.
        assertArrayEquals(new short[] { 1, -2 }, (short[]) MathUtil.readObject(1));
        assertArrayEquals(new byte[] { 9 }, MathUtil.readBytes(2));
        assertEquals("audio/midi", MathUtil.getContentType(MathUtil.lastEntryType));
        MathUtil.closeArchive();

        MathUtil.loadResource(pack, 0, 1);
        assertEquals("Play", MathUtil.getString(0));
        assertEquals("\u00e9x1.0", MathUtil.formatString(MathUtil.getString(1), "1.0"));
    }

    /** A sprite partly off the surface is drawn cut (the emulator's drawRGB throws for it). */
    @Test
    public void drawRgbCutsWhatIsOffTheSurface() throws Exception
    {
        TestPacks.setUpDevice();
        Image image = Image.createImage(8, 8);
        int[] red = new int[16];
        java.util.Arrays.fill(red, 0xFFFF0000);
        // A 4x4 sprite at x -2, y 6 on the 8x8 white image keeps only columns 0..1 and rows 6..7,
        // so row 7 reads red, red, then white.
        MathUtil.drawRgb(image.getGraphics(), red, 0, 4, -2, 6, 4, 4, false);
        int[] row = new int[3];
        image.getRGB(row, 0, 3, 0, 7, 3, 1);
        assertArrayEquals(new int[] { 0xFFFF0000, 0xFFFF0000, 0xFFFFFFFF }, row);
    }
}
