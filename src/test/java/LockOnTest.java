import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Levels 3, 8 and 9 (indices 2, 7, 8), reached through the level select and the next-level choice of
 * the result screen: the lock-on (player state 34), started on levels 3 and 9 by their script (command
 * 21) and on level 8 by its exit zone, takes from the boss (type 5, Game.enemy) a fifth of 60 every 27
 * frames; at 0 the boss dies and the level completes (19, 21). The player holds right throughout and
 * presses fire only while a dialog is open. After level 9 the credits follow (25).
 */
public class LockOnTest
{
    /** Holds right, with fire only for an open dialog, until the test holds. */
    static boolean hold(java.util.function.BooleanSupplier until, long millis) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        Emulator.game.keyPressed(Features.keyRight);
        while (!until.getAsBoolean() && System.currentTimeMillis() < end)
        {
            Thread.sleep(300);
            if (Game.activeDialog != null && Game.activeDialog.isActive())
                Emulator.press(Features.keyFire);
        }
        return until.getAsBoolean();
    }

    static void wearDownTheBoss() throws Exception
    {
        Player p = Game.player;
        assertTrue("the lock-on starts", hold(() -> p.state == 34, 60000));
        if (Game.currentLevel == 2)
            assertNotNull("the scope's set is loaded", Game.animFrames2[28]);
        int health = Game.enemy.attributes[2];
        assertTrue("the boss's health falls", hold(() -> Game.enemy.attributes[2] < health, 5000));
        assertTrue("its death completes the level", hold(() -> Game.focusIndex == 19, 20000));
        Emulator.game.keyReleased(Features.keyRight);
        assertTrue("result screen", Emulator.waitFor(21, 10000));
    }

    @Test
    public void theLockOnWearsTheBossDownOnLevels3_8And9() throws Exception
    {
        Emulator.toLevel(2);
        wearDownTheBoss();
        for (int i = 0; i < 60 && Game.focusIndex != 6; i++)
        {
            Emulator.press(Features.keyRightSoft);
            Thread.sleep(700);
        }
        Emulator.selectLevel(7);
        wearDownTheBoss();
        for (int i = 0; i < 60 && !(Game.focusIndex == 17 && Game.currentLevel == 8); i++)
        {
            Emulator.press(Features.keyFire);
            Thread.sleep(700);
        }
        assertEquals("level 9", 8, Game.currentLevel);
        wearDownTheBoss();
        for (int i = 0; i < 60 && Game.focusIndex != 25; i++)
        {
            Emulator.press(Features.keyFire);
            Thread.sleep(700);
        }
        assertEquals("credits", 25, Game.focusIndex);
    }
}
