/*
 * Walks the main menu's screens in one MIDlet run, using reflection helpers that read and write
 * Game's private static fields and a helper that moves ListMenu's cursor to an item id. The tests
 * run in name order, a_ to h_, so each starts from the screen the previous one left, and menu()
 * brings it back to the main menu with the right soft key. Progress is faked by setting
 * currentWorld to 3, and the main menu is re-entered before its offered items are checked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The main menu's entries, one after the other in one MIDlet run (the order matters: exit ends it).
 * The entries that start a level are in MenuPlayTest (a level has no way back here yet).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
    /**
     * Reads a static field of Game by name, private ones included; the value comes back boxed, so
     * callers cast it to Integer, Boolean or String.
     */
    static Object get(String name) throws Exception
    {
        Field f = Game.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /**
     * Field.set unboxes the value, so an Integer suits an int field; a value of the wrong type
     * throws IllegalArgumentException.
     */
    static void set(String name, Object value) throws Exception
    {
        Field f = Game.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Only the low 28 bits of each itemList entry are compared with the id, so higher bits set in
     * an entry do not stop a match.
     */
    static boolean offers(int id)
    {
        for (int i = 0; i < ListMenu.itemCount; i++)
            if ((ListMenu.itemList[i] & 0xfffffff) == id)
                return true;
        return false;
    }

    /** Moves the cursor of the shown menu to the item and selects it. */
    static void choose(int id) throws Exception
    {
        // The search starts downwards; when a press leaves selectedIndex unchanged, the cursor is
        // at an end and the search turns upwards, so an item above is still found within 30
        // presses.
        int key = Features.keyDown;
        for (int i = 0; i < 30 && ListMenu.getSelectedId() != id; i++)
        {
            int before = ListMenu.selectedIndex;
            Emulator.press(key);
            if (ListMenu.selectedIndex == before)
                key = Features.keyUp;
        }
        assertEquals("cursor on item", id, ListMenu.getSelectedId());
        Emulator.press(Features.keyFire);
    }

    static void enter(int id, int state) throws Exception
    {
        choose(id);
        assertTrue("item " + id + " leads to state " + state, Emulator.waitFor(state, 5000));
        Thread.sleep(500);
    }

    /** The main menu, reached from the start the first time and with the back key afterwards. */
    static void menu() throws Exception
    {
        // A null game means no MIDlet has run yet, so only the first call starts one; later calls
        // go back with the soft key.
        if (Emulator.game == null)
            Emulator.toMainMenu();
        if (Game.focusIndex != 6)
            Emulator.press(Features.keyRightSoft);
        assertTrue("main menu", Emulator.waitFor(6, 5000));
        Thread.sleep(500);
    }

    /**
     * The key stays pressed on return; the caller releases it, as test c does after each check.
     */
    static void hold(int key, long millis) throws InterruptedException
    {
        Emulator.game.keyPressed(key);
        Thread.sleep(millis);
    }

    @Test
    public void a_mainMenuOffersPlayWithoutProgressAndNoDpadItem() throws Exception
    {
        menu();
        // Ids 37, 39, 19, 40, 41, 42 and 43 are the entries shown with no progress; 50 is
        // continue.
        assertTrue(offers(37) && offers(39) && offers(19) && offers(40) && offers(41) && offers(42) && offers(43));
        assertFalse("continue without progress", offers(50));
        assertFalse("d-pad item on a 240x320 device", offers(44));
    }

    @Test
    public void b_helpPagesMoveAndWrap() throws Exception
    {
        menu();
        enter(41, 15);
        // Three pages: right from page 0 gives 1, left twice gives 0 and then wraps to 2, and
        // right from 2 wraps to 0.
        assertEquals(3, get("pageCount"));
        Emulator.press(Features.keyRight);
        assertEquals(1, get("pageIndex"));
        Emulator.press(Features.keyLeft);
        Emulator.press(Features.keyLeft);
        assertEquals("wraps back", 2, get("pageIndex"));
        Emulator.press(Features.keyRight);
        assertEquals("wraps forward", 0, get("pageIndex"));
    }

    @Test
    public void c_aboutShowsTheVersionAndScrolls() throws Exception
    {
        menu();
        enter(42, 18);
        assertTrue((String) get("currentText"), ((String) get("currentText")).contains("1.0.0"));
        // fadeTimer holds the text's scroll position here: it falls as the text scrolls up, and
        // rises once '2' is held.
        int y = (Integer) get("fadeTimer");
        Thread.sleep(300);
        assertTrue("scrolls up", (Integer) get("fadeTimer") < y);
        hold('8', 500);
        assertEquals("8 speeds up", 4, get("gridSize"));
        Emulator.game.keyReleased('8');
        hold('2', 200);
        y = (Integer) get("fadeTimer");
        Thread.sleep(300);
        assertTrue("2 reverses", (Integer) get("fadeTimer") > y);
        Emulator.game.keyReleased('2');
    }

    @Test
    public void d_optionsSetSoundVibrationAndDifficulty() throws Exception
    {
        menu();
        enter(40, 8);
        assertFalse("no erase without progress", offers(46));
        // Each sub-screen returns to the options screen (8) after a choice, so these steps chain
        // 8, 22, 10, 8 twice.
        enter(9, 22);
        enter(183, 10);
        enter(11, 8);
        assertEquals("music off", false, get("hasSound"));
        enter(9, 22);
        enter(184, 10);
        enter(10, 8);
        assertEquals("effects on", true, get("musicEnabled"));
        boolean vibration = Game.soundEnabled;
        // Item 47 stays on the options screen and toggles soundEnabled in place, so choose is used
        // instead of enter.
        choose(47);
        assertTrue("vibration toggled", Game.soundEnabled != vibration);
        enter(30, 11);
        enter(32, 8);
        assertEquals("difficulty", 1, Game.gameMode);
    }

    @Test
    public void e_levelSelectSlidesAndALockedLevelRefuses() throws Exception
    {
        menu();
        enter(19, 7);
        // From page 0, right gives 1; left twice gives 0 and then wraps to 8, a level that is
        // still locked, so fire keeps screen 7.
        Emulator.press(Features.keyRight);
        Thread.sleep(600);
        assertEquals(1, Game.currentLevel);
        Emulator.press(Features.keyLeft);
        Thread.sleep(600);
        Emulator.press(Features.keyLeft);
        Thread.sleep(600);
        assertEquals("wraps to the last page", 8, Game.currentLevel);
        Emulator.press(Features.keyFire);
        Thread.sleep(1000);
        assertEquals("locked level refuses", 7, Game.focusIndex);
    }

    @Test
    public void f_newGameWithoutProgressGoesToDifficulty() throws Exception
    {
        menu();
        enter(39, 11);
        assertEquals(6, get("mpMax"));
    }

    @Test
    public void g_withProgressContinueNewGameAsksAndEraseTakesContinueAway() throws Exception
    {
        menu();
        set("currentWorld", 3);
        enter(41, 15);
        menu();
        assertTrue("continue with progress", offers(50));
        assertFalse(offers(37));
        choose(39);
        Thread.sleep(800);
        assertEquals("new game asks", 17, get("selectedIndex"));
        // In these confirm prompts fire alone keeps the first answer, which test h shows as NO; up
        // and then fire picks the other answer.
        Emulator.press(Features.keyUp);
        Emulator.press(Features.keyFire);
        assertTrue("then difficulty", Emulator.waitFor(11, 5000));
        assertEquals("progress reset", 1, get("currentWorld"));
        set("currentWorld", 3);
        menu();
        enter(40, 8);
        choose(46);
        Thread.sleep(800);
        assertEquals("erase asks", 48, get("selectedIndex"));
        Emulator.press(Features.keyUp);
        Emulator.press(Features.keyFire);
        Thread.sleep(1000);
        // After the erase, selectedIndex -1 marks the message screen, which the next fire closes.
        assertEquals("message shown", -1, get("selectedIndex"));
        assertEquals(1, get("currentWorld"));
        Emulator.press(Features.keyFire);
        Thread.sleep(800);
        menu();
        assertFalse("no continue after erase", offers(50));
        assertTrue(offers(37));
    }

    @Test
    public void h_exitAsksAndYesEndsTheMidlet() throws Exception
    {
        menu();
        choose(43);
        Thread.sleep(800);
        assertEquals("exit asks", 14, get("selectedIndex"));
        Emulator.press(Features.keyFire);
        Thread.sleep(800);
        assertEquals("NO stays", 6, Game.focusIndex);
        choose(43);
        Thread.sleep(800);
        Emulator.press(Features.keyUp);
        Emulator.press(Features.keyFire);
        Thread.sleep(1000);
        // MIDlet keeps a private destroyed flag, read by reflection; a frameCounter that does not
        // move for half a second shows the game loop has stopped.
        Field destroyed = javax.microedition.midlet.MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertTrue("MIDlet destroyed", destroyed.getBoolean(GloftMAHE.instance));
        int frame = MathUtil.frameCounter;
        Thread.sleep(500);
        assertEquals("loop stopped", frame, MathUtil.frameCounter);
    }
}
