import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Level 0: '*' hides the player (state 53, Player.armed) only where the tile allows it (tile 14,
 * left of the start); on plain ground it is ignored. Hidden, he is never noticed (Actor's
 * isInAggroRange): once combat ends (Actor.aiMode 0) the soldier does not take it up again until
 * '*' leaves the hide.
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
            hidden = Game.player.state == 53 && Game.player.armed;
        assertTrue("'*' hides the player", hidden);

        // The soldier fights from the start; with combat over, the hidden player is not noticed.
        Actor.aiMode = 0;
        Thread.sleep(1500);
        assertTrue("still hidden, not noticed", Game.player.state == 53 && Actor.aiMode == 0);
        Emulator.press(Canvas.KEY_STAR);
        assertTrue("'*' leaves the hide", Game.player.state != 53 && !Game.player.armed);
        for (int t = 0; t < 20 && Actor.aiMode == 0; t++)
            Thread.sleep(50);
        assertTrue("noticed again", Actor.aiMode != 0);
    }
}
