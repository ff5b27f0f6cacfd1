import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.Test;

/**
 * Level 0: the player targets the soldier ahead (uid 3, 110 px to the right) and the target marker
 * lights (Actor.aggressive, positions 15/16 of its track 28). Shots fired as it lights kill the
 * soldier while it is lit, and the kill is counted: counters[1] and the meter attributes[21] go up
 * by one and the "+N" popup slot 9 starts. The kill's roll (> 15 of 100) is pinned for the shots.
 */
public class KillTest
{
    /** MathUtil's source answering 58 every time: random(0, 100) gives 58, random(0, 10) 8. */
    static class Roll extends Random
    {
        @Override
        public int nextInt()
        {
            return 58;
        }
    }

    @Test
    public void aKillWithTheMarkerLitIsCounted() throws Exception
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
        assertEquals("the start weapon", 1, Game.player.mode);
        for (int t = 0; t < 100 && Game.player.target != soldier; t++)
            Thread.sleep(20);
        assertTrue("the player targets the soldier", Game.player.target == soldier);
        // the marker's start of a lit stretch (1250 ms; the shots land within about 400 ms)
        for (int t = 0; t < 300 && Actor.aggressive; t++)
            Thread.sleep(10);
        for (int t = 0; t < 300 && !Actor.aggressive; t++)
            Thread.sleep(10);
        assertTrue("the marker lights", Actor.aggressive);

        int kills = Game.counters[1];
        int meter = Game.player.attributes[21];
        Field f = MathUtil.class.getDeclaredField("random");
        f.setAccessible(true);
        Object source = f.get(null);
        f.set(null, new Roll());
        try
        {
            Emulator.game.keyPressed(Features.keyFire);
            Thread.sleep(150);
            Emulator.game.keyReleased(Features.keyFire);
            for (int t = 0; t < 100 && soldier.attributes[9] > 0; t++)
                Thread.sleep(10);
        }
        finally
        {
            f.set(null, source);
        }
        assertTrue("the soldier is killed", soldier.attributes[9] == 0);
        assertEquals("the kill is counted", kills + 1, Game.counters[1]);
        assertEquals("the meter", meter + 1, Game.player.attributes[21]);
        assertEquals("the popup slot 9", 10, Game.hintAnims[9]);
    }
}
