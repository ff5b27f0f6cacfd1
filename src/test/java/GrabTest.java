import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Level 0, the soldier ahead (uid 3) up close. Within 40 px it grabs the player (state 66, the key
 * prompt) and locks him (canAct2/canAct false: a held direction key does not move him). With no
 * fire he is thrown (54) and hit (65, 25 points). Fire in the prompt turns it into the hold
 * (soldier 69, player 55 held by it), whose end frees him: he walks past the soldier, is thrown
 * when the hold runs out, and from its facing side fire within 30 px is the takedown (player 18,
 * soldier 21), counted in counters[3]. Last, the meter grab (soldier state 34, player 29/30):
 * mashing fire wins it.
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
    public void grabLocksHoldFreesTakedown() throws Exception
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

        // The grab locks the player (a held direction key does not move him); with no fire in the
        // prompt he is thrown and hit.
        walkUpTo(42);
        assertTrue("the soldier grabs", waitFor(soldier, 66, 5000));
        int x = Game.player.posX;
        Emulator.game.keyPressed(Features.keyRight);
        Thread.sleep(300);
        Emulator.game.keyReleased(Features.keyRight);
        assertTrue("the grabbed player is locked", !Game.player.canAct2 && !Game.player.canAct && Game.player.posX == x);
        int health = Game.player.attributes[3];
        assertTrue("the player is thrown", waitFor(Game.player, 54, 5000));
        assertTrue("the soldier hits him", waitFor(soldier, 65, 3000));
        for (int t = 0; t < 200 && Game.player.attributes[3] > health - 25; t++)
            Thread.sleep(10);
        assertTrue("25 points lost", Game.player.attributes[3] <= health - 25);

        // Fire in the next prompt (pressed until the soldier takes it, Actor.keyMode 1): the hold.
        assertTrue("the soldier grabs again", waitFor(soldier, 66, 5000));
        Field keyMode = Actor.class.getDeclaredField("keyMode");
        keyMode.setAccessible(true);
        while (soldier.state == 66 && keyMode.getInt(null) != 1)
        {
            Emulator.game.keyPressed(Features.keyFire);
            Thread.sleep(40);
            Emulator.game.keyReleased(Features.keyFire);
            Thread.sleep(40);
        }
        assertTrue("the hold", waitFor(soldier, 69, 2000) && Game.player.grabbedBy == soldier);
        assertTrue("held and locked", Game.player.state == 55 && !Game.player.canAct2);
        assertTrue("the hold's end frees him", waitFor(Game.player, 1, 1000) && Game.player.canAct2 && Game.player.canAct);
        Emulator.game.keyPressed(Features.keyRight);
        for (int t = 0; t < 200 && Game.player.posX - soldier.posX < 30 << 8; t++)
            Thread.sleep(5);
        Emulator.game.keyReleased(Features.keyRight);
        assertTrue("he walks past the soldier", Game.player.posX - soldier.posX >= 30 << 8);
        assertTrue("thrown when the hold runs out", waitFor(Game.player, 54, 3000) && waitFor(Game.player, 1, 2000));

        // Fire within 30 px of the soldier, facing the player (right): the takedown.
        int kills = Game.counters[3];
        Emulator.game.keyPressed(Features.keyLeft);
        for (int t = 0; t < 100 && dist() > 20; t++)
            Thread.sleep(5);
        Emulator.game.keyReleased(Features.keyLeft);
        Emulator.game.keyPressed(Features.keyFire);
        boolean takedown = waitFor(Game.player, 18, 1000);
        Emulator.game.keyReleased(Features.keyFire);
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
