import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Level 0: the counters the HUD draws (Game.drawHud: health attributes[3] of attributes[2], clip
 * attributes[10], reserve attributes[11], weapon icon weaponData[mode * 7 + 5]) follow the player:
 * '#' without special ammo changes nothing, fire empties the clip, the automatic reload refills it
 * from the reserve, the weapon pickup (uid 13) adds weapon 4, right soft switches weapons; the first
 * soldier's shots lower the health.
 */
public class HudTest
{
    @Test
    public void hudCountersFollowFireReloadPickupAndSwitch() throws Exception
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
        Player p = Game.player;
        assertTrue("health", p.attributes[2] > 0 && p.attributes[3] > 0);
        assertTrue("the soldier's shots lower the health bar", waitUntil(() -> p.attributes[3] < p.attributes[2], 8000));
        assertEquals("weapon 1", 1, p.mode);
        int clip = p.attributes[10], reserve = p.attributes[11];
        assertTrue("ammo", clip > 0 && reserve > 0);

        // '#' needs special ammo (attributes[16]) and a target: without them it is ignored.
        assertEquals(0, p.attributes[16]);
        Emulator.press(Canvas.KEY_POUND);
        Thread.sleep(300);
        assertTrue("'#' ignored", p.state == 1 && p.attributes[10] == clip && p.attributes[11] == reserve && p.mode == 1);

        Emulator.game.keyPressed(Features.keyFire);
        Thread.sleep(150);
        Emulator.game.keyReleased(Features.keyFire);
        assertTrue("fire lowers the clip", p.attributes[10] < clip);
        assertTrue("reload refills the clip from the reserve", waitUntil(() -> p.attributes[10] == clip, 3000));
        assertEquals("the reserve pays for it", reserve - clip, p.attributes[11]);

        Emulator.game.keyPressed(Features.keyRight);
        waitUntil(() -> p.posX >> 8 >= 85, 5000);
        Emulator.game.keyReleased(Features.keyRight);
        Thread.sleep(500);
        Emulator.press(Features.keyFire);
        assertTrue("the pickup adds weapon 4", p.mode == 4 && p.nextWeapon == 1);
        assertTrue("back to standing", waitUntil(() -> p.state == 1 && p.attributes[10] > 0, 3000));
        Thread.sleep(300);
        int icon = Player.weaponData[p.mode * 7 + 5];

        Emulator.press(Features.keyRightSoft);
        assertTrue("right soft switches to weapon 1", p.mode == 1 && p.nextWeapon == 4);
        assertTrue("its icon", Player.weaponData[p.mode * 7 + 5] != icon);
        assertTrue("and its counts", p.attributes[10] == clip && p.attributes[11] == reserve - clip);
        Thread.sleep(300);
        Emulator.press(Features.keyRightSoft);
        assertEquals("and back", 4, p.mode);

        assertEquals(17, Game.focusIndex);
    }

    private static boolean waitUntil(java.util.function.BooleanSupplier c, long millis) throws InterruptedException
    {
        long end = System.currentTimeMillis() + millis;
        while (!c.getAsBoolean() && System.currentTimeMillis() < end)
            Thread.sleep(10);
        return c.getAsBoolean();
    }
}
