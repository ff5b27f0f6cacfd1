/*
 * MIDlet entry point: it builds the single Game canvas on first start, resumes it on every start,
 * and forwards pause and destroy to MathUtil.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftMAHE extends MIDlet
{
    private static Game canvas = null;
    public static GloftMAHE instance = null;

    public GloftMAHE() {
        instance = this;
    }

    public final void startApp() {
        // startApp runs again after every pause, so the canvas is created, initialized and passed
        // to DeviceCaps only the first time.
        if (canvas == null) {
            canvas = new Game(this, Display.getDisplay(this));
            canvas.initialize();
            DeviceCaps.setup(instance, canvas, Features.screenWidth, Features.screenHeight);
        }
        canvas.resume();
    }

    public final void pauseApp() {
        MathUtil.pause();
    }

    public final void destroyApp(boolean unconditional) {
        if (canvas != null) {
            MathUtil.shutdown();
        }
    }


}
