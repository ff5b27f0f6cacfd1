import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Level 0 opens behind the letterbox bars (flashPhase 32), which open. Walking right, above the
 * soldier's reach (his grab locks the player, GrabTest), brings the type-103 trigger into range; it
 * starts script 1 (letterbox, then the bottom dialog bar on lines 0..1, the track paused). Fire
 * shows the second line, fire
 * again closes the bar, the track's last frame opens a balloon over the first soldier (uid 3) that
 * closes on its timer and flashes the red border, the track ends and play goes on.
 */
public class CutsceneTest
{
    static void fire() throws InterruptedException
    {
        Emulator.game.keyPressed(Features.keyFire);
        Thread.sleep(300);
        Emulator.game.keyReleased(Features.keyFire);
        Thread.sleep(1000);
    }

    @Test
    public void cutsceneShowsADialogThatFireAdvances() throws Exception
    {
        Emulator.toMainMenu();
        Emulator.press(Features.keyFire);
        assertTrue("level loading", Emulator.waitFor(4, 10000));
        for (int i = 0; i < 30 && !Emulator.waitFor(17, 1000); i++)
            if (Game.focusIndex == 4)
                Emulator.press(Features.keyFire);
        assertTrue("in level", Emulator.waitFor(17, 5000));
        Field phase = Game.class.getDeclaredField("flashPhase");
        phase.setAccessible(true);
        assertTrue("the level starts behind the bars", phase.getInt(null) > 8);
        for (int t = 0; t < 50 && phase.getInt(null) > 0; t++)
            Thread.sleep(100);
        assertEquals("which open", 0, phase.getInt(null));
        Emulator.game.keyPressed(Features.keyUp);
        for (int t = 0; t < 100 && Game.player.posY > 180 << 8; t++)
            Thread.sleep(10);
        Emulator.game.keyReleased(Features.keyUp);
        Emulator.game.keyPressed(Features.keyRight);
        for (int t = 0; t < 100 && Game.currentAnim == null; t++)
            Thread.sleep(100);
        Emulator.game.keyReleased(Features.keyRight);
        assertTrue("the cutscene runs", Game.currentAnim != null && Game.currentAnim.isRunning());
        Field step = Game.class.getDeclaredField("fadeStep");
        step.setAccessible(true);
        boolean bars = false;
        for (int t = 0; t < 30 && !bars; t++, Thread.sleep(100))
            bars = Game.fadeOffset > 0 || step.getInt(null) > 0;
        assertTrue("letterbox bars close in (each paint adds fadeStep)", bars);
        Thread.sleep(1500);
        TransitionEffect dialog = Game.activeDialog;
        assertTrue("the dialog shows", dialog != null && dialog.isActive());
        Field line = TransitionEffect.class.getDeclaredField("displayIndex");
        line.setAccessible(true);
        assertTrue("first line", line.getInt(dialog) == 0);
        fire();
        assertTrue("fire shows the second line", Game.activeDialog == dialog && line.getInt(dialog) == 1);
        Actor soldier = Game.findEntityAt(3);
        Emulator.press(Features.keyFire);
        boolean balloon = false, border = false;
        for (int t = 0; t < 200 && !(balloon && border); t++, Thread.sleep(10))
        {
            balloon |= soldier.effect != null && soldier.effect.isActive();
            border |= Game.flashDuration > 0;
        }
        assertTrue("fire closes the dialog", Game.activeDialog == null);
        assertTrue("the cutscene ends", Game.currentAnim == null);
        assertTrue("then the soldier's balloon shows", balloon);
        assertTrue("and the red border flashes", border);
        for (int t = 0; t < 60 && soldier.effect.isActive(); t++)
            Thread.sleep(100);
        assertTrue("and closes on its timer", !soldier.effect.isActive());
        int x = Game.player.posX;
        Emulator.game.keyPressed(Features.keyRight);
        Thread.sleep(1000);
        Emulator.game.keyReleased(Features.keyRight);
        assertTrue("play goes on", Game.focusIndex == 17 && Game.player.posX > x);
    }
}
