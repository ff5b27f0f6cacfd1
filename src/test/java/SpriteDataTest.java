import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SpriteDataTest
{
    /** One 5x8 white module, one frame, one animation; palette ARGB8888, run-length 0x27F1. */
    private static final int[] SPRITE = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x01, // format flags 0x01000000
            0x01, 0x00, 0x00, 0x05, 0x08,                  // 1 module: bitmap 5x8
            0x01, 0x00, 0x00, 0x00, 0x00, 0x00,            // 1 frame-part: module 0 at 0,0
            0x01, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x05, 0x08, // 1 frame of 1 part, bounds
            0x01, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00,      // 1 anim-frame: frame 0, duration 1
            0x01, 0x00, 0x01, 0x00, 0x00,                  // 1 animation of 1 anim-frame
            0x88, 0x88, 0x01, 0x02,                        // ARGB8888, 1 palette of 2 colours
            0x00, 0x00, 0x00, 0x00, 0xFF, 0xFF, 0xFF, 0xFF,
            0xF1, 0x27, 0x02, 0x00, 0xA8, 0x01 };          // module 0: 40 pixels of colour 1

    @Test
    public void drawsAFrameOfASpriteFromAPack() throws Exception
    {
        TestPacks.setUpDevice();
        byte[] sprite = new byte[SPRITE.length];
        for (int i = 0; i < sprite.length; i++)
            sprite[i] = (byte) SPRITE[i];
        MathUtil.openArchive(TestPacks.writePack("sprite-test", new int[] { 0 }, new byte[][] { sprite }));
        SpriteData data = new SpriteData();
        data.loadData(MathUtil.readBytes(0), 0);
        MathUtil.closeArchive();
        data.decodeSet(0, 0, -1, -1);

        Image image = Image.createImage(10, 10);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 10, 10);
        data.drawFrame(g, 0, 2, 1, 0);

        int[] rgb = new int[100];
        image.getRGB(rgb, 0, 10, 0, 0, 10, 10);
        assertEquals(0xFFFFFF, rgb[1 * 10 + 2] & 0xFFFFFF);
        assertEquals(0xFFFFFF, rgb[8 * 10 + 6] & 0xFFFFFF);
        assertEquals(0, rgb[0] & 0xFFFFFF);
        assertEquals(0, rgb[9 * 10 + 7] & 0xFFFFFF);
    }
}
