import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * From the main menu into level 0: a soldier spots the player and chases (1) or reloads (13), the player
 * walks right on the key and attacks with fire (3; next to the soldier a melee strike, 18), and walking on
 * (past the cutscene) to the exit zone ends the level.
 */
public class LevelTest
{
    @Test
    public void playerWalksAttacksAndReachesTheExitOfLevel0() throws Exception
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
        Thread.sleep(1500);
        assertTrue("a soldier chases the player", soldierInState(1) || soldierInState(13));

        int x = Game.player.posX;
        hold(Features.keyRight, 400);
        assertTrue("moved right", Game.player.posX > x + (20 << 8));
        Thread.sleep(500);
        Emulator.game.keyPressed(Features.keyFire);
        boolean attacked = false;
        for (int i = 0; i < 40 && !attacked; i++, Thread.sleep(20))
            attacked = Game.player.state == 3 || Game.player.state == 18;
        Emulator.game.keyReleased(Features.keyFire);
        assertTrue("fire attacks", attacked);
        Thread.sleep(1000);
        assertTrue("still playing", Game.focusIndex == 17);

        int y = Game.player.posY;
        hold(Features.keyUp, 600);
        assertTrue("moved up", Game.player.posY < y - (10 << 8));
        Emulator.game.keyPressed(Features.keyRight);
        for (int i = 0; i < 20 && Game.focusIndex != 19; i++, Thread.sleep(1000))
            if (Game.activeDialog != null)      // the cutscene on the way (CutsceneTest): fire
                Emulator.press(Features.keyFire);
        boolean ended = Emulator.waitFor(19, 5000);
        Emulator.game.keyReleased(Features.keyRight);
        assertTrue("the exit zone ends the level", ended);
    }

    private static void hold(int key, long millis) throws InterruptedException
    {
        Emulator.game.keyPressed(key);
        Thread.sleep(millis);
        Emulator.game.keyReleased(key);
        Thread.sleep(100);
    }

    private static boolean soldierInState(int state)
    {
        for (int i = 0; i < Game.bulletCount; i++)
            if (Game.entityPool[i] != null && Game.entityPool[i].type == 1 && Game.entityPool[i].state == state)
                return true;
        return false;
    }
}
