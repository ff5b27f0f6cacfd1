import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Level 0, the soldier ahead (uid 3) up close. Within 40 px it grabs the player (state 66, the key
 * prompt); with no key the player is thrown (54) and the soldier hits him (65, 25 points). Fire
 * within 30 px of it grabs the soldier: facing the player it mostly counters (74; the player, in
 * 56, is thrown off and comes back), else the takedown kills it (player 18, soldier 21) and counts
 * in counters[3]. Last, the meter grab (soldier state 34, player 29/30): mashing fire wins it.
 */
public class GrabTest
{
    static Actor soldier;

    static int dist()
    {
        return Game.distanceBetween(Game.player, soldier);
    }

    /** Walks right until the soldier is at most px away. */
    static void walkUpTo(int px) throws InterruptedException
    {
        Emulator.game.keyPressed(Features.keyRight);
        for (int t = 0; t < 300 && dist() > px; t++)
            Thread.sleep(5);
        Emulator.game.keyReleased(Features.keyRight);
    }

    static boolean waitFor(Actor a, int state, long millis) throws InterruptedException
    {
        for (long end = System.currentTimeMillis() + millis; a.state != state && System.currentTimeMillis() < end; )
            Thread.sleep(2);
        return a.state == state;
    }

    @Test
    public void grabLostThenTakedown() throws Exception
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
        soldier = Game.findEntityAt(3);
        assertTrue("the soldier ahead", soldier != null && soldier.type == 1);

        // No key in the prompt: the player is thrown and hit.
        walkUpTo(42);
        assertTrue("the soldier grabs", waitFor(soldier, 66, 5000));
        int health = Game.player.attributes[3];
        assertTrue("the player is thrown", waitFor(Game.player, 54, 5000));
        assertTrue("the soldier hits him", waitFor(soldier, 65, 3000));
        for (int t = 0; t < 200 && Game.player.attributes[3] > health - 25; t++)
            Thread.sleep(10);
        assertTrue("25 points lost", Game.player.attributes[3] <= health - 25);

        // Fire within 30 px: counters (the player is let go) until a takedown kills the soldier.
        int kills = Game.counters[3];
        boolean takedown = false;
        for (int i = 0; i < 40 && !takedown; i++)
        {
            if (dist() > 20)
                walkUpTo(20);
            if (!waitFor(soldier, 66, 3000) || dist() > 30)
                continue;
            Emulator.game.keyPressed(Features.keyFire);
            for (int t = 0; t < 50 && Game.player.state != 56 && Game.player.state != 18; t++)
                Thread.sleep(2);
            Emulator.game.keyReleased(Features.keyFire);
            takedown = Game.player.state == 18;
            if (Game.player.state == 56)
                assertTrue("the countered player is let go", waitFor(Game.player, 1, 3000));
        }
        assertTrue("the takedown", takedown);
        assertTrue("kills the soldier", soldier.state == 21 || soldier.attributes[9] == 0);
        assertTrue("and counts it", Game.counters[3] == kills + 1);
        Thread.sleep(1000);
        assertTrue("the soldier is gone", Game.findEntityAt(3) == null && Game.player.state == 1);

        // The lunging grab of a soldier that starts in state 34 (none in level 0's data: the second
        // soldier is set so): the player, held (30), mashes fire; the meter (Game.darkLevel) fills
        // to 100, he turns (31) and the soldier dies.
        soldier = Game.findEntityAt(4);
        soldier.attributes[19] = 34;
        soldier.state = 34;
        Emulator.game.keyPressed(Features.keyRight);
        for (int t = 0; t < 1000 && Game.player.state != 29 && Game.player.state != 30; t++, Thread.sleep(10))
            if (Game.activeDialog != null)
            {
                Emulator.game.keyReleased(Features.keyRight);
                Emulator.press(Features.keyFire);
                Emulator.game.keyPressed(Features.keyRight);
            }
        Emulator.game.keyReleased(Features.keyRight);
        assertTrue("the soldier lunges and holds the player", waitFor(Game.player, 30, 3000));
        int meter = 0;
        for (int t = 0; t < 60 && Game.player.state == 30; t++)
        {
            Emulator.game.keyPressed(Features.keyFire);
            Thread.sleep(40);
            Emulator.game.keyReleased(Features.keyFire);
            Thread.sleep(60);
            meter = Math.max(meter, Game.darkLevel);
        }
        assertTrue("the meter fills", meter == 100 && Game.player.state != 17);
        for (int t = 0; t < 300 && soldier.attributes[9] > 0; t++)
            Thread.sleep(10);
        assertTrue("the soldier dies", soldier.attributes[9] == 0);
    }
}
