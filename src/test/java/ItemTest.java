import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Level 0: the player walks right on to the ammo pickup (type 12, kind 0, uid 15) and takes it with
 * fire; the pickup goes, weapon 1's ammo reserve (Player attributes[11], or 13/15 where weapon 1 is
 * the next or stashed weapon) grows and its "+N" popup (slot 0) rises to 60 and frees its slot;
 * the play time (counters[0]) counts meanwhile.
 */
public class ItemTest
{
    @Test
    public void playerPicksUpTheAmmoAhead() throws Exception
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
        Actor item = Game.findEntityAt(15);
        assertTrue("the pickup ahead", item != null && item.type == 12 && item.attributes[0] == 0);
        int ammo = Game.player.attributes[11], time = Game.counters[0];
        Emulator.game.keyPressed(Features.keyRight);
        for (int i = 0; i < 100 && Game.player.posX < item.posX - (8 << 8); i++)
            Thread.sleep(10);
        Emulator.game.keyReleased(Features.keyRight);
        Thread.sleep(300);
        for (int t = 0; t < 10 && Game.findEntityAt(15) != null; t++)
        {
            Emulator.press(Features.keyFire);
            if (Game.findEntityAt(15) != null)
                Thread.sleep(500);
        }
        assertTrue("the pickup is gone", Game.findEntityAt(15) == null);
        Player p = Game.player;     // weapon 1's reserve: slot 11 held, 13 next, 15 stashed
        assertTrue("weapon 1's ammo reserve grew", p.attributes[p.mode == 1 ? 11 : p.nextWeapon == 1 ? 13 : 15] > ammo);
        int top = Game.offsets[0];
        for (int t = 0; t < 300 && Game.hintAnims[0] != -1; t++, Thread.sleep(10))
            top = Math.min(top, Game.offsets[0]);
        assertTrue("its popup rose to 60 and freed its slot", top == 60 && Game.hintAnims[0] == -1);
        assertTrue("the play time counts", Game.counters[0] > time);
    }
}
