import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Level 0: the soldier ahead (uid 3) spots the player and its chase goes on (it fires its burst of
 * shots and reloads, no longer waiting on its looping spawn animation), and the player walking
 * into it does not kill it (the touch kill is the debug switch's, off in this build). Once the
 * player has gone on and left it off screen, it walks after him.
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

        // Past the cutscene's dialog (fire), on to the right: off screen, the soldier walks after
        // the player (state 52).
        for (int i = 0; i < 3; i++, Thread.sleep(700))
            Emulator.press(Features.keyFire);
        int x = soldier.posX;
        Emulator.game.keyPressed(Features.keyRight);
        boolean chased = false;
        for (int t = 0; t < 40 && !chased; t++, Thread.sleep(50))
            chased = soldier.state == 52 && soldier.posX > x;
        Emulator.game.keyReleased(Features.keyRight);
        assertTrue("the soldier follows the player off screen", chased);
    }
}
