import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Continue (offered with progress) loads the saved level and plays it. Play, level select and the
 * difficulty screen start a level through the same loading step (4, mode 1, then 17); a level has no
 * way back to the menu here yet, so this runs in its own MIDlet.
 */
public class MenuPlayTest
{
    @Test
    public void continueLoadsTheSavedLevel() throws Exception
    {
        Emulator.toMainMenu();
        MenuTest.set("currentWorld", 3);
        MenuTest.set("savedLevel", 2);
        MenuTest.enter(41, 15);
        MenuTest.menu();
        MenuTest.choose(50);
        assertTrue("loading", Emulator.waitFor(4, 5000));
        assertEquals(2, Game.currentLevel);
        assertEquals(17, MenuTest.get("nextScreen"));
        assertEquals(1, MenuTest.get("mode"));
        long end = System.currentTimeMillis() + 60000;
        while (!(Boolean) MenuTest.get("fadeDone") && System.currentTimeMillis() < end)
            Thread.sleep(200);
        Thread.sleep(1000);
        Emulator.press(Features.keyFire);
        assertTrue("level plays", Emulator.waitFor(17, 10000));
        assertEquals(2, Game.currentLevel);
    }
}
