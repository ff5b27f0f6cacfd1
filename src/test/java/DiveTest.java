import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Level 0: '*' hides the player (state 53) only where the tile allows it (tile 14, left of the
 * start); on plain ground it is ignored.
 */
public class DiveTest
{
    @Test
    public void starHidesThePlayerOnlyOnItsTile() throws Exception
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
        Emulator.press(Canvas.KEY_STAR);
        Thread.sleep(300);
        assertTrue("ignored on plain ground", Game.player.state != 53);

        Emulator.game.keyPressed(Features.keyLeft);
        for (int t = 0; t < 40 && Game.player.posX >= 60 << 8; t++)
            Thread.sleep(50);
        Emulator.game.keyReleased(Features.keyLeft);
        Thread.sleep(300);
        assertTrue("on the tile", Game.tileAt((Game.player.posX >> 8) / 20, (Game.player.posY >> 8) / 20) == 14);
        Emulator.press(Canvas.KEY_STAR);
        boolean hidden = false;
        for (int t = 0; t < 20 && !hidden; t++, Thread.sleep(50))
            hidden = Game.player.state == 53;
        assertTrue("'*' hides the player", hidden);
    }
}
