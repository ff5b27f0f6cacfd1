import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Level 0: the player's shots (fire) reach the soldier ahead (uid 3, 110 px to the right) and
 * kill it.
 */
public class KillTest
{
    @Test
    public void playersShotsKillASoldier() throws Exception
    {
        Emulator.toMainMenu();
        Emulator.press(Features.keyFire);
        assertTrue("level loading", Emulator.waitFor(4, 10000));
        for (int i = 0; i < 30 && Game.focusIndex != 17; i++)
        {
            Thread.sleep(1000);
            if (Game.focusIndex == 4)
                Emulator.press(Features.keyFire);
        }
        assertTrue("in level", Emulator.waitFor(17, 5000));
        Actor soldier = Game.findEntityAt(3);
        assertTrue("the soldier ahead", soldier != null && soldier.type == 1 && soldier.attributes[9] > 0);
        for (int t = 0; t < 40 && soldier.attributes[9] > 0; t++)
        {
            Emulator.game.keyPressed(Features.keyFire);
            Thread.sleep(150);
            Emulator.game.keyReleased(Features.keyFire);
            Thread.sleep(350);
        }
        assertTrue("the soldier is killed", soldier.attributes[9] == 0);
    }
}
