import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * In level 0 the left soft key opens the pause menu (state 12); each entry is used once (after resume
 * the player's input ticks again), and hiding the canvas (a shown Form, the emulator's pauseApp) stops
 * the game, showing it again opens the menu.
 */
public class PauseTest
{
    static void toLevel() throws Exception
    {
        Emulator.press(Features.keyFire);
        assertTrue("loading screen", Emulator.waitFor(4, 10000));
        for (int i = 0; i < 40 && Game.focusIndex != 17; i++)
        {
            Thread.sleep(1000);
            Emulator.press(Features.keyFire);
        }
        assertTrue("in the level", Emulator.waitFor(17, 5000));
        Thread.sleep(1500);
    }

    static void pauseMenu(int row) throws Exception
    {
        Emulator.press(Features.keyLeftSoft);
        assertTrue("pause menu", Emulator.waitFor(12, 5000));
        Thread.sleep(1000);
        for (int i = 0; i < row; i++)
            Emulator.press(Features.keyDown);
        assertEquals("row " + row, new int[] { 51, 52, 40, 41, 38, 43 }[row], ListMenu.itemList[ListMenu.selectedIndex]);
        Emulator.press(Features.keyFire);
    }

    /** The question is up; up selects YES, fire answers. */
    static void yes() throws Exception
    {
        Thread.sleep(1500);
        Emulator.press(Features.keyUp);
        Emulator.press(Features.keyFire);
    }

    static void setCurrent(Object d) throws Exception
    {
        Display.getDisplay(GloftMAHE.instance).setCurrent((javax.microedition.lcdui.Displayable) d);
        Thread.sleep(1000);
    }

    @Test
    public void eachPauseEntryAndHideShow() throws Exception
    {
        Emulator.toMainMenu();
        toLevel();

        pauseMenu(0); // resume
        assertTrue("resume", Emulator.waitFor(17, 5000));
        Thread.sleep(1000);
        // Resumed, the level's input ticks again (Player.shouldTickInput: the HUD meter, the
        // player's gated update).
        for (int t = 0; t < 40 && !Game.player.shouldTickInput(); t++)
            Thread.sleep(50);
        assertTrue("input ticks after the pause", Game.player.shouldTickInput());

        Player before = Game.player;
        pauseMenu(1); // restart: YES reloads the level
        yes();
        assertTrue("restarted", Emulator.waitFor(17, 10000));
        assertNotSame("new player", before, Game.player);
        Thread.sleep(1000);

        pauseMenu(2); // options -> 13 -> 23 -> 14: sound OFF, saved
        assertTrue("options", Emulator.waitFor(13, 5000));
        Thread.sleep(1000);
        Emulator.press(Features.keyFire);
        assertTrue("sound settings", Emulator.waitFor(23, 5000));
        Thread.sleep(1000);
        Emulator.press(Features.keyFire);
        assertTrue("ON/OFF page", Emulator.waitFor(14, 5000));
        Thread.sleep(1000);
        assertEquals("ON/OFF rows", 10, ListMenu.itemList[0]);
        Emulator.press(Features.keyDown);
        Emulator.press(Features.keyFire);
        assertTrue("back to options", Emulator.waitFor(13, 5000));
        assertEquals("sound OFF saved", 0, MathUtil.loadRecord("MAHE")[1]);
        Thread.sleep(1000);
        Emulator.press(Features.keyFire);
        assertTrue(Emulator.waitFor(23, 5000));
        Thread.sleep(1000);
        Emulator.press(Features.keyFire);
        assertTrue(Emulator.waitFor(14, 5000));
        Thread.sleep(1000);
        assertEquals("OFF preselected", 1, ListMenu.selectedIndex);
        Emulator.press(Features.keyUp);
        Emulator.press(Features.keyFire);
        assertTrue(Emulator.waitFor(13, 5000));
        assertEquals("sound ON saved", 1, MathUtil.loadRecord("MAHE")[1]);
        Thread.sleep(1000);
        Emulator.press(Features.keyRightSoft);
        assertTrue("back to the pause menu", Emulator.waitFor(12, 5000));
        Thread.sleep(1000);
        Emulator.press(Features.keyRightSoft);
        assertTrue("back closes the menu", Emulator.waitFor(17, 5000));

        pauseMenu(3); // help pages, back to the pause menu
        assertTrue("help", Emulator.waitFor(16, 5000));
        Thread.sleep(1000);
        Emulator.press(Features.keyRight);
        Emulator.press(Features.keyRightSoft);
        assertTrue("help back", Emulator.waitFor(12, 5000));
        Thread.sleep(1000);
        Emulator.press(Features.keyRightSoft);
        assertTrue("level again", Emulator.waitFor(17, 5000));
        Thread.sleep(1000);

        // Hidden by another screen, the level stops; shown again, the pause menu is open.
        setCurrent(new Form("call"));
        int frame = MathUtil.frameCounter;
        Thread.sleep(500);
        assertTrue("stopped", MathUtil.suspended && frame == MathUtil.frameCounter);
        setCurrent(Emulator.game);
        assertTrue("pause menu after showNotify", Emulator.waitFor(12, 5000));
        Thread.sleep(1000);
        Emulator.press(Features.keyFire);
        assertTrue("resumed", Emulator.waitFor(17, 5000));
        Thread.sleep(1000);

        // The emulator's pause (pauseApp) and resume (startApp).
        MIDletBridge.getMIDletAccess(GloftMAHE.instance).pauseApp();
        frame = MathUtil.frameCounter;
        Thread.sleep(1000);
        assertEquals("no frames while paused", frame, MathUtil.frameCounter);
        MIDletBridge.getMIDletAccess(GloftMAHE.instance).startApp();
        assertTrue("pause menu after startApp", Emulator.waitFor(12, 5000));
        Thread.sleep(1000);

        Emulator.press(Features.keyUp);
        Emulator.press(Features.keyUp); // main menu entry (38), from resume upwards
        assertEquals(38, ListMenu.itemList[ListMenu.selectedIndex]);
        Emulator.press(Features.keyFire);
        yes();
        assertTrue("main menu", Emulator.waitFor(6, 15000));
        Thread.sleep(1500);

        // In a menu, hide/show keeps the menu and starts the menu music again (sound 0).
        setCurrent(new Form("call"));
        assertTrue(MathUtil.suspended);
        java.lang.reflect.Field lastKey = Game.class.getDeclaredField("lastKey");
        lastKey.setAccessible(true);
        Display.getDisplay(GloftMAHE.instance).setCurrent(Emulator.game);
        Thread.sleep(300);
        assertEquals("menu music (sound 0) armed by showNotify", 0, lastKey.getInt(null));
        Thread.sleep(1500);
        assertEquals("and started", -1, lastKey.getInt(null));
        assertEquals("still the main menu", 6, Game.focusIndex);

        toLevel();
        pauseMenu(5); // exit: YES ends the MIDlet
        yes();
        java.lang.reflect.Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        for (int i = 0; i < 50 && !destroyed.getBoolean(GloftMAHE.instance); i++)
            Thread.sleep(100);
        assertTrue("MIDlet ended", destroyed.getBoolean(GloftMAHE.instance));
    }
}
