import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The MIDlet starts in the emulator, reaches the main menu, and a key moves the selection. */
public class StartTest
{
    @Test
    public void reachesTheMainMenuAndTheSelectionMoves() throws Exception
    {
        assertTrue("the MIDlet shows its canvas", Emulator.start() != null);
        Emulator.toMainMenu();
        int before = ListMenu.selectedIndex;
        Emulator.press(Features.keyDown);
        assertTrue("selection moved", ListMenu.selectedIndex != before);
    }
}
