import javax.microedition.lcdui.Display;

/**
 * Starts the MIDlet GloftMAHE in MicroEmulator (headless) once per test JVM (surefire forks one JVM per
 * test class) and drives it with keys, as a player would. Record stores are kept in memory, or with
 * -Dmicroemu.rms=file in files under user.home/.microemulator/suite-null (as the windowed emulator keeps them).
 */
final class Emulator
{
    static Game game;

    static Game start() throws Exception
    {
        if (game != null)
            return game;
        System.setProperty("java.awt.headless", "true");
        Thread t = new Thread(() -> org.microemu.app.Headless.main(new String[] {
                "--rms", System.getProperty("microemu.rms", "memory"), "--appclassloader", "system", "--resizableDevice", "240", "320", "--propertiesjad", "GloftMAHE.jad", "GloftMAHE" }));
        t.setDaemon(true);
        t.start();
        long end = System.currentTimeMillis() + 20000;
        while (game == null && System.currentTimeMillis() < end)
        {
            Thread.sleep(50);
            // Display.getDisplay is only asked once the loop runs: a first call racing the MIDlet's
            // own one makes two Displays, and the game's canvas then is never shown.
            if (MathUtil.frameCounter > 0 && Display.getDisplay(GloftMAHE.instance).getCurrent() instanceof Game)
                game = (Game) Display.getDisplay(GloftMAHE.instance).getCurrent();
        }
        return game;
    }

    /** Waits until the game's state (Game.focusIndex) is the given one. */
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

    /** From the start to the main menu (state 6): the sound question is answered with fire. */
    static void toMainMenu() throws Exception
    {
        start();
        if (!waitFor(3, 30000))
            throw new AssertionError("sound question not reached");
        Thread.sleep(1000);
        press(Features.keyFire);
        Thread.sleep(1000);
        press(Features.keyFire);
        if (!waitFor(6, 10000))
            throw new AssertionError("main menu not reached");
        Thread.sleep(2000);
    }

    /**
     * From the start into level n (0..8) as a player reaches it: the cheat ('#' 9 1 7 3 opens it, 7 '#'
     * unlocks all levels, 0 '#' closes it), the main menu's item 19 (level select), n pages right, fire.
     */
    static void toLevel(int n) throws Exception
    {
        toMainMenu();
        for (char c : "#91737#0#".toCharArray())
            press(c);
        selectLevel(n);
    }

    /** From the main menu into level n through the level select. */
    static void selectLevel(int n) throws Exception
    {
        while (ListMenu.getSelectedId() != 19)
            press(Features.keyDown);
        press(Features.keyFire);
        if (!waitFor(7, 10000))
            throw new AssertionError("level select not reached");
        Thread.sleep(1500);
        for (int i = 0; i < n; i++)
        {
            press(Features.keyRight);
            Thread.sleep(1200);
        }
        for (int i = 0; i < 40 && Game.focusIndex != 17; i++)
        {
            press(Features.keyFire);
            Thread.sleep(700);
        }
        if (!waitFor(17, 1000) || Game.currentLevel != n)
            throw new AssertionError("level " + n + " not reached");
    }

    /** Holds the key for a while, as a player walks, and presses fire (a script's dialog) until the test holds. */
    static boolean walk(int key, java.util.function.BooleanSupplier until, long millis) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        for (int i = 0; !until.getAsBoolean() && System.currentTimeMillis() < end; i++)
        {
            game.keyPressed(key);
            Thread.sleep(400);
            game.keyReleased(key);
            if (i % 4 == 3)
                press(Features.keyFire);
        }
        return until.getAsBoolean();
    }
}
