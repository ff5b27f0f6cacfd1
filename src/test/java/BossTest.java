import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The boss level (index 4), reached from the start through the cheat (unlock all levels) and the
 * level select: its tank (type 8, the chaser) patrols its waypoints and fires; a soldier's shots
 * fly at the height the game gives them, above the tank's, and pass over it; the player's special
 * (armed by the kind-28 zone around its start) fired from the scope leaves a fire at the view's
 * centre, on the tank's path, that wears its health down (the HUD bar's values), and its death ends
 * the level (state 19).
 */
public class BossTest
{
    static void keys(String s) throws Exception
    {
        for (char c : s.toCharArray())
            Emulator.press(c);
    }

    @Test
    public void theTankActsAndItsDeathEndsTheLevel() throws Exception
    {
        Emulator.toMainMenu();
        keys("#91737#0#");
        while (ListMenu.getSelectedId() != 19)
            Emulator.press(Features.keyDown);
        Emulator.press(Features.keyFire);
        assertTrue("level select", Emulator.waitFor(7, 10000));
        Thread.sleep(1500);
        for (int i = 0; i < 4; i++)
        {
            Emulator.press(Features.keyRight);
            Thread.sleep(1200);
        }
        for (int i = 0; i < 40 && Game.focusIndex != 17; i++)
        {
            Emulator.press(Features.keyFire);
            Thread.sleep(700);
        }
        assertTrue("level plays", Emulator.waitFor(17, 1000));
        assertEquals(4, Game.currentLevel);

        Creature tank = Game.chaser;
        assertTrue("the tank", tank != null && tank.type == 8);
        assertTrue("the HUD bar's values", tank.attributes[3] > 0 && tank.attributes[8] == 100);
        int x = tank.posX;
        boolean aimed = false;
        for (int t = 0; t < 200 && !aimed; t++)
        {
            aimed = tank.state == 7;
            Thread.sleep(50);
        }
        assertTrue("it moves along its waypoints", tank.posX != x);
        assertTrue("it aims at the soldier", aimed);

        for (int n = 0; n < 4; n++)
        {
            // a soldier's shot (kind 1) from 20 px left of the tank, through it; made while the
            // frame loop is held, as the loop's own actors make theirs
            MathUtil.suspended = true;
            Thread.sleep(200);
            Game.spawnEntity(1, 0, tank.posX - (20 << 8), tank.posY - (8 << 8), 0, tank.posX, tank.posY, false, 0);
            MathUtil.suspended = false;
            Thread.sleep(300);
        }
        assertEquals("shots above its height pass over it", 100, tank.attributes[3]);

        // the special, armed by the kind-28 zone around the player's start; from the scope (state
        // 69) its missile flies to the view's centre, where the tank passes, and leaves a fire
        // there that takes 1 a tick from the tank inside it
        assertTrue("the zone arms the special", Actor.globalFlag);
        boolean lowered = false;
        for (int t = 0; t < 800 && Game.focusIndex == 17; t++)
        {
            Player p = Game.player;
            if (p != null && p.armed2 && p.state == 69)
                Emulator.press(Features.keyRightSoft);
            lowered |= tank.attributes[3] < 100;
            Thread.sleep(50);
        }
        assertTrue("the special's fire lowers its health", lowered);
        assertTrue("its death ends the level", Emulator.waitFor(19, 5000));
    }
}
