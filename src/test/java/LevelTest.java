import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** From the main menu into level 0: the player walks right on the key and attacks with fire. */
public class LevelTest
{
    @Test
    public void playerWalksAndAttacksInLevel0() throws Exception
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
        Thread.sleep(1000);
        int x = Game.player.posX;
        Emulator.game.keyPressed(Features.keyRight);
        Thread.sleep(800);
        Emulator.game.keyReleased(Features.keyRight);
        assertTrue("moved right", Game.player.posX > x + (20 << 8));
        Thread.sleep(500);
        Emulator.game.keyPressed(Features.keyFire);
        boolean attacked = false;
        for (int i = 0; i < 40 && !attacked; i++, Thread.sleep(20))
            attacked = Game.player.state == 3;
        Emulator.game.keyReleased(Features.keyFire);
        assertTrue("fire attacks", attacked);
        assertTrue("still playing", Game.focusIndex == 17);
    }
}
