import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The end of a level from the MIDlet's start: level failed (20) restarts fresh or from the
 * checkpoint snapshot, level complete (19) scores and saves "MAHE", the result screen (21) shows the
 * medals and unlocks the next level, and after the last level (index 8) the ending (24) and the
 * credits (25).
 * Cheat keys end the levels: '#' 9 1 7 3 opens cheat mode, then 8 '#' completes and 9 '#' fails.
 */
public class FinishTest
{
    static Object get(String name) throws Exception
    {
        java.lang.reflect.Field f = Game.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void cheat(int digit) throws Exception
    {
        Emulator.press('0' + digit);
        Emulator.press('#');
    }

    /** Presses the key every second until the state is reached. */
    static void pressUntil(int key, int state, long millis) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        while (Game.focusIndex != state && System.currentTimeMillis() < end)
        {
            Emulator.press(key);
            Emulator.waitFor(state, 700);
        }
        assertEquals("state", state, Game.focusIndex);
    }

    /** Level complete, then the result screen until its last medal; returns the medals shown. */
    static int complete() throws Exception
    {
        cheat(8);
        assertTrue("level complete", Emulator.waitFor(19, 5000));
        assertTrue("result screen", Emulator.waitFor(21, 10000));
        Thread.sleep(500);
        long end = System.currentTimeMillis() + 30000;
        while (!((Integer) get("lastMode") == 3 && (Integer) get("choiceIndex") == (Integer) get("choiceCount") - 1)
                && System.currentTimeMillis() < end)
            Thread.sleep(100);
        assertEquals("last medal shown", 3, get("lastMode"));
        return (Integer) get("choiceIndex") + 1;
    }

    @Test
    public void levelsEndScoreSaveUnlockAndRestart() throws Exception
    {
        Emulator.toMainMenu();
        for (int i = 0; i < 12 && ListMenu.getSelectedId() != 39; i++)
            Emulator.press(Features.keyDown);
        assertEquals("new game item", 39, ListMenu.getSelectedId());
        pressUntil(Features.keyFire, 11, 10000);
        Emulator.press(Features.keyDown);
        pressUntil(Features.keyFire, 4, 10000);
        assertEquals("difficulty NORMAL", 1, Game.gameMode);
        pressUntil(Features.keyFire, 17, 30000);
        for (int k : new int[] { '#', '9', '1', '7', '3' })
            Emulator.press(k);

        // Level 0 has no checkpoint: failing restarts it fresh.
        byte[] fresh = (byte[]) get("configData");
        cheat(9);
        assertTrue("level failed", Emulator.waitFor(20, 5000));
        assertTrue("restarted", Emulator.waitFor(17, 10000));
        assertNotSame("fresh snapshot buffer", fresh, get("configData"));
        assertFalse("no snapshot", (Boolean) call("hasSavedLevel"));

        // Completing level 0 with no counters meets objective 1 only: one medal, score 1, saved.
        assertEquals("medals", 1, complete());
        assertEquals("the finished level is torn down", 0, Game.bulletCount);
        assertEquals("score", 1, ((int[]) get("levelScore"))[0]);
        byte[] rec = MathUtil.loadRecord("MAHE");
        assertEquals("record: next level", 1, MathUtil.readShort(rec, 6));
        assertEquals("record: score", 1, rec[10]);
        assertEquals("record: objective 1", 1, MathUtil.readShort(rec, 19));
        assertFalse(((boolean[]) get("levelUnlocked"))[1]);
        pressUntil(Features.keyFire, 4, 10000);
        assertTrue("select unlocks level 1", ((boolean[]) get("levelUnlocked"))[1]);
        assertEquals(1, Game.currentLevel);
        pressUntil(Features.keyFire, 17, 30000);

        // Level 1 has a checkpoint strip at the start: failing restores its snapshot.
        Thread.sleep(1000);
        assertTrue("checkpoint saved", (Boolean) call("hasSavedLevel"));
        byte[] snapshot = (byte[]) get("configData");
        cheat(9);
        assertTrue("level failed", Emulator.waitFor(20, 5000));
        assertTrue("restarted", Emulator.waitFor(17, 10000));
        assertSame("restored from the snapshot", snapshot, get("configData"));
        assertTrue((Boolean) call("hasSavedLevel"));
        assertTrue("the player is back", Game.player != null);
        for (int i = 0; i < Game.bulletCount; i++)
            assertTrue("the passed checkpoint stays gone", Game.entityPool[i].type != 106);
        assertEquals("level 1: objective 2 (counter 6 is 0)", 2, complete());

        // Right soft unlocks level 2 and goes back to the main menu.
        pressUntil(Features.keyRightSoft, 6, 15000);
        assertTrue("right soft unlocks level 2", ((boolean[]) get("levelUnlocked"))[2]);
        for (int i = 0; i < 12 && ListMenu.getSelectedId() != 50; i++)
            Emulator.press(Features.keyDown);
        assertEquals("continue item", 50, ListMenu.getSelectedId());
        pressUntil(Features.keyFire, 4, 10000);
        assertEquals("continue plays level 2", 2, Game.currentLevel);

        for (int level = 2; level <= 8; level++)
        {
            pressUntil(Features.keyFire, 17, 30000);
            assertEquals(level, Game.currentLevel);
            if (level < 8)
            {
                complete();
                pressUntil(Features.keyFire, 4, 10000);
            }
        }
        // The last level is ended by play: the lock-on wears its boss down (no unlock cheat, so
        // completedAll is still false and the ending shows).
        LockOnTest.wearDownTheBoss();
        assertEquals("all objectives of level 2", 3, ((int[]) get("levelScore"))[2]);
        pressUntil(Features.keyFire, 24, 10000);
        pressUntil(Features.keyFire, 25, 20000);
        pressUntil(Features.keyLeftSoft, 18, 10000);
        pressUntil(Features.keyRightSoft, 6, 10000);
    }

    static Object call(String name) throws Exception
    {
        java.lang.reflect.Method m = Game.class.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(null);
    }
}
