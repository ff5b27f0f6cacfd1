import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Level 0: the soldier ahead (uid 3) spots the player and its chase goes on (it fires its burst of
 * shots and reloads, no longer waiting on its looping spawn animation), and the player walking
 * into it does not kill it (the touch kill is the debug switch's, off in this build).
 */
public class ChaseTest
{
    @Test
    public void soldierFiresItsBurstAndSurvivesATouch() throws Exception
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
        assertTrue("the soldier ahead", soldier != null && soldier.type == 1);
        boolean fired = false;
        for (int i = 0; i < 100 && !fired; i++, Thread.sleep(20))
            fired = soldier.attributes[16] < 3 || soldier.state == 13;
        assertTrue("the soldier fires its burst", fired);

        Emulator.game.keyPressed(Features.keyRight);
        Thread.sleep(1500);
        Emulator.game.keyReleased(Features.keyRight);
        assertTrue("the player walked up to the soldier", Game.player.posX >= soldier.posX - (20 << 8));
        assertTrue("touching does not kill it", soldier.attributes[9] > 0);
    }
}
