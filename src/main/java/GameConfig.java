/**
 * Central configuration table: tuning constants and feature toggles.
 */
final class GameConfig {

    // Display & screen
    public static int SCREEN_WIDTH = 320;
    /**
     * SCREEN_WIDTH and SCREEN_HEIGHT reach Bootstrap.launch from GloftMAHE.startApp; DialogPanel
     * lays itself out with the literals 320 and 240 instead, so its positions do not follow these
     * fields.
     */
    public static int SCREEN_HEIGHT = 240;

    /**
     * None of these fields is final, so any code may reassign them at run time; every boolean
     * toggle starts out true.
     */
    public static boolean enableFlag01 = true;
    public static boolean enableFlag02 = true;
    public static boolean enableFlag03 = true;
    public static boolean enableFlag04 = true;

    /**
     * tileSize and gridSize both start at 16, and stepSize and gridStep both at 1, but they are
     * separate fields, so changing one leaves its pair untouched.
     */
    public static int tileSize = 16;
    public static boolean enableFlag05 = true;
    public static int stepSize = 1;

    public static boolean enableFlag06 = true;
    public static boolean enableFlag07 = true;
    public static boolean enableFlag08 = true;
    public static int gridSize = 16;
    public static int gridStep = 1;

    /**
     * noIndex and noValue both hold -1, a value outside every array index range, so it cannot
     * collide with a real position.
     */
    public static int noIndex = -1;
    public static boolean enableFlag09 = true;
    /**
     * The eight key codes cover -1 through -8, each used once, and being negative they never equal
     * the positive codes MIDP's Canvas reports for keypad keys such as KEY_NUM0.
     */
    public static int keyLeftCode = -6;
    public static int keyRightCode = -7;
    public static int keyUpCode = -5;
    public static int keyFireCode = -1;
    public static int keyDownCode = -2;
    public static int keyPauseCode = -3;
    public static int keySelectCode = -4;
    public static int keyBackCode = -8;

    public static boolean enableFlag10 = true;
    /**
     * cellWidth and cellHeight start equal at 8, half of tileSize's 16.
     */
    public static int cellWidth = 8;
    public static int cellHeight = 8;
    public static boolean enableFlag11 = true;
    public static boolean enableFlag12 = true;
    public static boolean enableFlag13 = true;
    public static int fontSize = 32;
    public static int lineSpacing = 10;
    public static boolean enableFlag14 = true;
    /**
     * startLevel begins at 1 rather than 0 and maxLives at 7; nothing in this class bounds either,
     * so no check here stops a negative value.
     */
    public static int startLevel = 1;
    public static boolean enableFlag15 = true;
    public static boolean enableFlag16 = true;
    public static boolean enableFlag17 = true;
    public static int maxLives = 7;
    public static int bufferSize = 256;
    public static boolean enableFlag18 = true;
    public static int noValue = -1;
    public static int volumeLevel = 4;
    public static boolean enableFlag19 = true;
    public static boolean enableFlag20 = true;
    public static int frameSkip = 6;
    public static int animDelay = 16;
    public static boolean enableFlag21 = true;
    public static int rowCount = 18;
    public static int sampleRate = 8000;

    /**
     * Nothing in this class derives sampleBufferSize from sampleRate; each is a separate value, so
     * changing one leaves the other as it is.
     */
    public static int sampleBufferSize = 4300;

    public static boolean enableFlag22 = true;

    public static boolean enableFlag23 = true;
    public static boolean enableFlag24 = true;
    public static boolean enableFlag25 = true;
    public static boolean enableFlag26 = true;
    public static boolean enableFlag27 = true;
    public static boolean enableFlag28 = true;
    public static boolean enableFlag29 = true;
    public static boolean enableFlag30 = true;
    public static boolean enableFlag31 = true;
    public static boolean enableFlag32 = true;

    public static boolean enableFlag33 = true;
    public static int textPadding = 16;

    public static boolean enableFlag34 = true;
    public static boolean enableFlag35 = true;
    public static boolean enableFlag36 = true;
    public static boolean enableFlag37 = true;
    public static boolean enableFlag38 = true;
    public static boolean enableFlag39 = true;
    public static boolean enableFlag40 = true;
    public static boolean enableFlag41 = true;
    public static boolean enableFlag42 = true;
    public static boolean enableFlag43 = true;

    public static boolean enableFlag44 = true;
    public static boolean enableFlag45 = true;
    public static boolean enableFlag46 = true;
    public static boolean enableFlag47 = true;
    public static boolean enableFlag48 = true;
    public static boolean enableFlag49 = true;
    public static boolean enableFlag50 = true;
    public static boolean enableFlag51 = true;

    public static boolean enableFlag52 = true;
    public static boolean enableFlag53 = true;
    public static boolean enableFlag54 = true;
    public static boolean enableFlag55 = true;
    public static boolean enableFlag56 = true;
    public static boolean enableFlag57 = true;
    public static boolean enableFlag58 = true;
    public static boolean enableFlag59 = true;
    public static int menuDelay = 750;
    public static boolean enableFlag60 = true;

    public static boolean enableFlag61 = true;
    public static boolean enableFlag62 = true;
}
