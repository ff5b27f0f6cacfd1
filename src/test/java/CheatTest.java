/*
 * Drives cheat mode with key presses and reads Game's private static fields by reflection to check
 * each step. The tests run in name order and share one emulator, so b_levelFeatures starts where
 * a_sequenceOpensAndClosesInTheMenu ends: on the main menu, with cheat mode closed and every level
 * unlocked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Cheat mode from the MIDlet's start: '#' then 9, 1, 7, 3 opens it; while open, '*' toggles feature 0
 * and a key followed by '#' toggles that key's feature; '#' after any other key closes it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CheatTest
{
    static Object field(String name) throws Exception
    {
        // getDeclaredField finds private fields but only those declared on Game itself; get(null)
        // works because each field read here is static.
        java.lang.reflect.Field f = Game.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void keys(String s) throws Exception
    {
        for (char c : s.toCharArray())
            Emulator.press(c);
    }

    static boolean open() throws Exception
    {
        return (Boolean) field("cheatActive");
    }

    @Test
    public void a_sequenceOpensAndClosesInTheMenu() throws Exception
    {
        Emulator.toMainMenu();
        keys("#91");
        // After '#', 9 and 1, the match index is expected to be 2.
        assertEquals("two steps matched", 2, field("cheatIndex"));
        keys("0");
        assertEquals("a wrong key resets the sequence", 0, field("cheatIndex"));
        keys("73");
        assertTrue("not opened after a wrong key", !open());

        // The whole sequence is entered again from '#', since the wrong key reset it.
        keys("#9173");
        assertTrue("opened", open());
        assertEquals("Open Cheat", field("cheatCode"));
        keys("3#");
        assertTrue("FPS on", (Boolean) field("featureThree"));
        keys("6#");
        assertTrue("HEAP on", (Boolean) field("featureSix"));
        keys("7#");
        assertEquals("unlock level", field("cheatCode"));
        for (boolean unlocked : (boolean[]) field("levelUnlocked"))
            assertTrue("every level unlocked", unlocked);
        keys("3#");
        assertEquals("FPS disable", field("cheatCode"));
        // A second 6 '#' toggles the heap feature back off before 0 '#' closes the mode.
        keys("6#");
        keys("0#");
        assertTrue("closed", !open());
        assertEquals("Close Cheat", field("cheatCode"));
        // With the mode closed, '*' must neither reopen it nor toggle godMode.
        keys("*");
        assertTrue("'*' does nothing while closed", !open() && !(Boolean) field("godMode"));
    }

    @Test
    public void b_levelFeatures() throws Exception
    {
        // level 1 (locked at the start) from the level select
        while (ListMenu.getSelectedId() != 19)
            Emulator.press(Features.keyDown);
        Emulator.press(Features.keyFire);
        assertTrue("level select", Emulator.waitFor(7, 10000));
        Thread.sleep(1500);
        Emulator.press(Features.keyRight);
        Thread.sleep(1500);
        toLevel();
        assertEquals(1, Game.currentLevel);

        // The mode is reopened inside the level; '*' then toggles feature 0, godMode.
        keys("#9173*");
        assertTrue("fast move on", (Boolean) field("godMode"));
        int x = (Integer) field("viewX");
        Emulator.game.keyPressed(Features.keyRight);
        Thread.sleep(600);
        Emulator.game.keyReleased(Features.keyRight);
        Thread.sleep(300);
        assertTrue("the camera moves freely", (Integer) field("viewX") > x);
        keys("*");
        assertTrue("fast move off", !(Boolean) field("godMode"));
        keys("1#");
        assertTrue("show rect", (Boolean) field("bossAlive"));
        keys("2#");
        assertTrue("show phy", (Boolean) field("featureTwo"));

        keys("8#");
        assertTrue("level complete", Emulator.waitFor(19, 5000));
        assertTrue("result screen", Emulator.waitFor(21, 10000));
        // From the result screen, fire is pressed until a level plays again, so that 9 '#' has
        // something to fail.
        toLevel();
        keys("9#");
        assertTrue("level failed", Emulator.waitFor(20, 5000));
    }

    /** Fire until the level plays (state 17). */
    static void toLevel() throws Exception
    {
        // The loop makes at most 40 presses 700 ms apart, about 28 s in all; waitFor then gives
        // one more second before the assertion.
        for (int i = 0; i < 40 && Game.focusIndex != 17; i++)
        {
            Emulator.press(Features.keyFire);
            Thread.sleep(700);
        }
        assertTrue("level plays", Emulator.waitFor(17, 1000));
        Thread.sleep(1500);
    }
}
