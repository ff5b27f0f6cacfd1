import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.Test;

/**
 * From the main menu into level 0: a soldier spots the player and chases (1) or reloads (13); the player
 * backs off left and turns: the soldier ahead stays its target farther than 128 px, and the attack (3)
 * faces it (facing, 0..255, points right) and ends standing (1, animation 0); down the ladder (tiles 12
 * over 13) the landing turns (10, animation 78), sliding on the way the player faces until the animation
 * ends; up and right, the player attacks with fire (3; next to the soldier a melee strike, 18), and walking
 * on (past the cutscene and the kind-12 zone, which spawns a flyer) to the exit zone ends the level.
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

        hold(Features.keyLeft, () -> x() <= 28);
        hold(Features.keyRight, () -> !Game.player.isLeftFacing());
        Thread.sleep(300);
        Actor target = Game.player.target;
        assertTrue("the soldier ahead, farther than 128 px, is the target",
                target != null && target.type == 1 && (target.posX >> 8) - x() > 128);
        Emulator.game.keyPressed(Features.keyFire);
        boolean fired = false;
        for (int i = 0; i < 40 && !fired; i++, Thread.sleep(20))
            fired = Game.player.state == 3;
        Emulator.game.keyReleased(Features.keyFire);
        int facing = Game.player.facing;
        assertTrue("the attack faces the soldier", fired && (facing < 64 || facing > 192 && facing < 256));
        for (int i = 0; i < 100 && Game.player.state == 3; i++)
            Thread.sleep(20);
        assertTrue("the attack ends standing", Game.player.state == 1 && Game.player.getCurrentAction() == 0);

        hold(Features.keyRight, () -> x() >= 44);           // over the ladder (column 2)
        hold(Features.keyDown, () -> Game.player.state == 10);
        int x10 = x();
        assertTrue("landed below the ladder (10, animation 78)", Game.player.getCurrentAction() == 78);
        for (int i = 0; i < 50 && Game.player.state == 10; i++)
            Thread.sleep(20);
        assertTrue("state 10 slides right while animation 78 plays", Game.player.state == 1 && x() > x10);

        int y = Game.player.posY;
        hold(Features.keyUp, 600);
        assertTrue("moved up", Game.player.posY < y - (10 << 8));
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

        Emulator.game.keyPressed(Features.keyRight);
        boolean flyer = false;
        for (int i = 0; i < 2000 && Game.focusIndex != 19; i++, Thread.sleep(10))
        {
            if (i % 100 == 0 && Game.activeDialog != null)      // the cutscene on the way (CutsceneTest): fire
                Emulator.press(Features.keyFire);
            for (int k = 0; k < Game.bulletCount; k++)          // not the object (5) or the prop (14)
                flyer |= Game.entityPool[k] != null && Game.entityPool[k].type == 4 && Game.entityPool[k].ownerId != 5
                        && Game.entityPool[k].ownerId != 14;
        }
        boolean ended = Emulator.waitFor(19, 5000);
        Emulator.game.keyReleased(Features.keyRight);
        assertTrue("the kind-12 zone on the way spawns a flyer", flyer);
        assertTrue("the exit zone ends the level", ended);
    }

    private static void hold(int key, long millis) throws InterruptedException
    {
        Emulator.game.keyPressed(key);
        Thread.sleep(millis);
        Emulator.game.keyReleased(key);
        Thread.sleep(100);
    }

    /** Holds key until done (at most 4 s). */
    private static void hold(int key, BooleanSupplier done) throws InterruptedException
    {
        Emulator.game.keyPressed(key);
        for (int t = 0; t < 400 && !done.getAsBoolean(); t++)
            Thread.sleep(10);
        Emulator.game.keyReleased(key);
    }

    private static int x()
    {
        return Game.player.posX >> 8;
    }

    private static boolean soldierInState(int state)
    {
        for (int i = 0; i < Game.bulletCount; i++)
            if (Game.entityPool[i] != null && Game.entityPool[i].type == 1 && Game.entityPool[i].state == state)
                return true;
        return false;
    }
}
