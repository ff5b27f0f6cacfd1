/*
 * Reads the shipped packs through the program's own readers after TestPacks.setUpDevice: the boot
 * text table, every listed sprite entry, and each of the 23 UI pages. A test fails on any
 * exception thrown while reading or decoding, or on a failed assertion.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The shipped packs (src/main/resources) read through the program's own readers. */
public class PacksTest
{
    @Test
    public void bootTextTableNamesTheTextPackAndHoldsEveryId() throws Exception
    {
        TestPacks.setUpDevice();
        MathUtil.loadResource("/4", 0, 1);
        assertEquals("4", MathUtil.getString(0));
        // Each id from 1 through 220 must give a non-empty string, while entry 0 must be the text
        // "4".
        for (int id = 1; id <= 220; id++)
            assertTrue("string " + id, MathUtil.getString(id).length() > 0);
    }

    @Test
    public void everySpriteEntryLoadsAndDecodes() throws Exception
    {
        TestPacks.setUpDevice();
        int[] sets = new int[56]; // /24: the 55 animation sets
        sets[0] = 24;
        for (int i = 1; i < sets.length; i++)
            sets[i] = i - 1;
        // Each row is a pack number followed by the entry indexes to read from it. The last row is
        // sets, so pack 24 is read for entries 0 through 54.
        int[][] sprites = { { 6, 1, 2 }, { 7, 0, 1, 2 }, { 8, 0, 1, 2 }, { 9, 0, 1, 2 }, { 10, 0, 1, 2 },
                { 11, 0, 1, 2 }, { 12, 0, 1, 2 }, { 22, 0, 1, 2, 3, 4, 5, 6, 7 }, sets };
        for (int[] pack : sprites)
        {
            MathUtil.openArchive("/" + pack[0]);
            for (int i = 1; i < pack.length; i++)
            {
                SpriteData data = new SpriteData();
                data.loadData(MathUtil.readBytes(pack[i]), 0);
                data.decodeSet(0, 0, -1, -1);
            }
            MathUtil.closeArchive();
        }
    }

    @Test
    public void everyUiPageParsesAndFitsTheWidgetSlots() throws Exception
    {
        TestPacks.setUpDevice();
        ListMenu.initArrays();
        MathUtil.openArchive("/5");
        for (int page = 0; page < 23; page++)
        {
            ListMenu.parsePage(page);
            ListMenu.clearRow(page); // fails when a page holds more entries than its 24 widget slots
        }
        MathUtil.closeArchive();
    }
}
