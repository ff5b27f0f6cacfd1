/*
 * Device capabilities, set up once by GloftMAHE.startApp with the design screen size of the build.
 * The wide (landscape, touch) builds use the extended menu layout: the extra main-menu item 44,
 * UI page 5 and the alternate navigation table. This 240x320 build has the plain layout.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

final class DeviceCaps
{
    private static boolean extended;

    static void setup(MIDlet midlet, Canvas canvas, int width, int height)
    {
        extended = width > height;
    }

    /** True for the extended menu layout. */
    static boolean isExtended()
    {
        return extended;
    }

    /** True when the platform wants the game left after the ending; no device of this build does. */
    static boolean hasExitOption()
    {
        return false;
    }
}
