import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Levels 8 and 9 (indices 7, 8), reached through the level select and the next-level choice of the
 * result screen: the lock-on (player state 34), started on level 8 by its exit zone and on level 9 by
 * its script (command 21), takes from the boss (type 5, Game.enemy) a fifth of 60 every 27 frames;
 * at 0 the boss dies and the level completes (19, 21). After level 9 the credits follow (25).
 */
public class LockOnTest
{
    static void wearDownTheBoss() throws Exception
    {
        Player p = Game.player;
        assertTrue("the lock-on starts", Emulator.walk(Features.keyRight, () -> p.state == 34, 60000));
        int health = Game.enemy.attributes[2];
        assertTrue("the boss's health falls", Emulator.walk(0, () -> Game.enemy.attributes[2] < health, 5000));
        assertTrue("its death completes the level", Emulator.waitFor(19, 20000));
        assertTrue("result screen", Emulator.waitFor(21, 10000));
    }

    @Test
    public void theLockOnWearsTheBossDownOnLevels8And9() throws Exception
    {
        Emulator.toLevel(7);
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
