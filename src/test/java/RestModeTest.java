import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Level 7 (index 6), the level of player states 63 and 64, reached through the level select: the
 * player waits in state 0 until the level's start script (a trigger in view, event 100) hands him his
 * resting state 63; the direction keys move him (state 64) over walkable tiles, within the map that
 * the edge lock at its left edge gives his moves, to the exit zone, which ends the level (19, 21).
 */
public class RestModeTest
{
    @Test
    public void theStartScriptRestsThePlayerAndTheKeysMoveHimToTheExit() throws Exception
    {
        Emulator.toLevel(6);
        Player p = Game.player;
        assertTrue("the start script gives state 63", Emulator.walk(0, () -> p.state == 63, 5000));
        int x = p.posX;
        assertTrue("right moves him in state 64",
                Emulator.walk(Features.keyRight, () -> p.state == 64 && p.posX > x + (20 << 8), 5000));
        assertTrue("the exit ends the level", Emulator.walk(Features.keyRight, () -> Game.focusIndex == 19, 60000));
        assertTrue("result screen", Emulator.waitFor(21, 10000));
    }
}
