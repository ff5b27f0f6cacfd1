import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;

/** Starts the MIDlet in MicroEmulator (headless) and drives it with keys, as a player would. */
public class StartTest
{
    static Game game;

    @BeforeClass
    public static void startMidlet() throws Exception
    {
        System.setProperty("java.awt.headless", "true");
        Thread t = new Thread(() -> org.microemu.app.Headless.main(new String[] {
                "--appclassloader", "system", "--propertiesjad", "GloftMAHE.jad", "GloftMAHE" }));
        t.setDaemon(true);
        t.start();
        long end = System.currentTimeMillis() + 20000;
        while (game == null && System.currentTimeMillis() < end)
        {
            Thread.sleep(50);
            if (GloftMAHE.instance != null && Display.getDisplay(GloftMAHE.instance).getCurrent() instanceof Game)
                game = (Game) Display.getDisplay(GloftMAHE.instance).getCurrent();
        }
        assertTrue("the MIDlet shows its canvas", game != null);
    }

    static boolean waitFor(int state, long millis) throws InterruptedException
    {
        long end = System.currentTimeMillis() + millis;
        while (Game.focusIndex != state && System.currentTimeMillis() < end)
            Thread.sleep(20);
        return Game.focusIndex == state;
    }

    static void press(int keyCode) throws InterruptedException
    {
        game.keyPressed(keyCode);
        Thread.sleep(150);
        game.keyReleased(keyCode);
        Thread.sleep(150);
    }

    @Test
    public void reachesTheMainMenuAndTheSelectionMoves() throws Exception
    {
        // boot, title and loading lead to the sound question (state 3): fire answers it, fire again
        // goes on to the main menu (state 6), whose selection moves once its intro track is done
        assertTrue("sound question", waitFor(3, 30000));
        Thread.sleep(1000);
        press(Features.keyFire);
        Thread.sleep(1000);
        press(Features.keyFire);
        assertTrue("main menu", waitFor(6, 10000));
        Thread.sleep(2000);
        int before = ListMenu.selectedIndex;
        press(Features.keyDown);
        assertTrue("selection moved", ListMenu.selectedIndex != before);
    }
}
