import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Level 4 (the map view, reached through the cheat and the level select): the player is pinned to
 * the view's centre; the tank passing under it gives the scope (state 69), where the keys pan the
 * camera; fire gives the firing state 72, which pans the same camera and fires shots from the
 * view's bottom; fire again returns to 69.
 */
public class AimTest
{
    static boolean atCentre()
    {
        return Math.abs((Game.player.posX >> 8) - Game.viewX - 120) <= 4
                && Math.abs((Game.player.posY >> 8) - Game.viewY - 160) <= 4;
    }

    /** Pans down (away from the soldier beside the start, who grabs a player he reaches). */
    static void panDownTo(int y) throws Exception
    {
        Emulator.game.keyPressed(Features.keyDown);
        for (int t = 0; t < 150 && Game.viewY < y; t++)
            Thread.sleep(20);
        Emulator.game.keyReleased(Features.keyDown);
        Thread.sleep(200);
    }

    @Test
    public void scopeAndFiringPanOneCamera() throws Exception
    {
        Emulator.toMainMenu();
        BossTest.keys("#91737#0#");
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
        for (int t = 0; t < 200 && Game.player.state != 69; t++)
            Thread.sleep(50);
        assertEquals("the tank under the view's centre gives the scope", 69, Game.player.state);

        panDownTo(110);
        assertTrue("the scope pans the camera", Game.viewY >= 110);
        assertTrue("the player stays at the view's centre", atCentre());

        Emulator.press(Features.keyFire);
        assertEquals("fire: the firing state", 72, Game.player.state);
        int y = Game.viewY;
        panDownTo(y + 30);
        assertTrue("it pans the same camera", Game.viewY >= y + 30);
        assertTrue("the player stays at the view's centre", atCentre());
        boolean shotInView = false;
        for (int t = 0; t < 20 && !shotInView; t++, Thread.sleep(50))
            for (int k = 0; k < Game.bulletCount; k++)
            {
                Actor e = Game.entityPool[k];
                shotInView |= e != null && e.type == 2 && (e.posX >> 8) >= Game.viewX
                        && (e.posX >> 8) <= Game.viewX + 240 && (e.posY >> 8) > Game.viewY + 160;
            }
        assertTrue("shots from the view's bottom", shotInView);

        Emulator.press(Features.keyFire);
        assertEquals("fire again: back to the scope", 69, Game.player.state);
    }
}
