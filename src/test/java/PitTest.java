import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.Test;

/**
 * Level 0, below the start (tools/makepacks.py): the player climbs down (45) and up (44) a ledge of
 * tile 21, moves right (51) and left (50) over tiles 22, climbs down and up a ladder (tiles 12 over
 * 13; 45 and 44), and on the lowest row steps up right (46, tiles 15, 23, 15) and down left (49,
 * tiles 15, 24, 15); it falls into a pit (52, tile 16), hangs (30) and climbs out on fire pressed
 * again and again (24).
 */
public class PitTest
{
    @Test
    public void playerClimbsStepsAndFallsOverTiles() throws Exception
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

        assertTrue("ledge down", move(Features.keyDown, state(45)));
        assertEquals("two rows down", 16, row());
        assertTrue("ledge up", move(Features.keyUp, state(44)));
        assertEquals("two rows up", 14, row());
        assertTrue("ledge down again", move(Features.keyDown, state(45)));
        assertTrue("over tiles 22, right", move(Features.keyRight, state(51)));
        assertEquals("four tiles right", 170, x());
        assertTrue("over tiles 22, left", move(Features.keyLeft, state(50)));
        assertEquals("four tiles left", 50, x());

        int y = row();
        assertTrue("ladder down", move(Features.keyDown, state(45)));
        assertTrue("below the ladder", row() >= y + 3);
        move(Features.keyRight, () -> x() >= 68);       // around the ladder, under its foot
        move(Features.keyUp, () -> row() == 20);
        move(Features.keyLeft, () -> x() < 60);
        assertTrue("ladder up", move(Features.keyUp, state(44)));
        assertTrue("above the ladder", row() <= 17);

        assertTrue("ladder down again", move(Features.keyDown, state(45)));
        move(Features.keyDown, () -> Game.player.posY >> 8 == 475);
        assertTrue("step up right", move(Features.keyRight, state(46)));
        assertEquals("a row up", 22, row());
        assertTrue("step down left", move(Features.keyLeft, state(49)));
        assertTrue("left of the step", x() < 120);

        assertTrue("into the pit", move(Features.keyUp, state(52)));
        boolean out = false;     // fire pressed again and again: the player climbs out (24)
        for (int t = 0; t < 60 && !out; t++)
        {
            Emulator.game.keyPressed(Features.keyFire);
            Thread.sleep(60);
            Emulator.game.keyReleased(Features.keyFire);
            Thread.sleep(60);
            out = Game.player.state == 24 || Game.player.state == 25 || Game.player.state == 26;
        }
        assertTrue("climbs out of the pit", out);
        for (int t = 0; t < 100 && Game.player.state != 1; t++)
            Thread.sleep(20);
        assertTrue("beside the pit", Game.player.state == 1 && Game.tileAt(x() / 20, row()) != 16);
    }

    private static int x()
    {
        return Game.player.posX >> 8;
    }

    private static int row()
    {
        return (Game.player.posY >> 8) / 20;
    }

    private static BooleanSupplier state(int state)
    {
        return () -> Game.player.state == state;
    }

    /** Holds key until done (at most 4 s), then waits for the player to stand (1) or hang (30). */
    private static boolean move(int key, BooleanSupplier done) throws InterruptedException
    {
        Emulator.game.keyPressed(key);
        boolean reached = false;
        for (int t = 0; t < 200 && !reached; t++, Thread.sleep(20))
        {
            if (Game.activeDialog != null)      // the level's cutscene (CutsceneTest): fire
                Emulator.press(Features.keyFire);
            reached = done.getAsBoolean();
        }
        Emulator.game.keyReleased(key);
        for (int t = 0; t < 100 && Game.player.state != 1 && Game.player.state != 30; t++)
            Thread.sleep(20);
        return reached;
    }
}
