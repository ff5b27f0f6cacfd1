/**
 * Holds global, mutable settings as public static fields: screen size, sound and display toggles,
 * key codes, layout measures, limits and timing values. None of them is final, so any class can
 * change a value at run time and every reader sees the new value. No instance is ever needed,
 * since every member is static. Values are read directly by name, with no accessor, so a change
 * here takes effect for the next reader.
 */
final class Features {

    /**
     * Passed to DeviceCaps.setup on first start; Animation lays out with the literals 240 and 320
     * instead of reading these.
     */
    public static int  screenWidth          = 240;
    public static int  screenHeight         = 320;
    public static boolean soundOn           = true;
    public static boolean vibrateOn         = true;
    public static boolean musicOn           = true;
    public static boolean hintsOn           = true;
    public static int  cellSize             = 16;
    public static boolean showFps           = true;
    public static int  speedLevel           = 1;
    public static boolean cheatsEnabled     = true;
    public static boolean allowPause        = true;
    public static boolean showScore         = true;
    public static boolean fastMode          = true;
    public static boolean lowMemory         = true;
    public static int  tileSize             = 16;
    public static int  stepSize             = 1;
    public static int  noneValue            = -1;
    public static boolean autoSave          = true;

    public static int  keyLeftSoft          = -6;
    public static int  keyRightSoft         = -7;
    public static int  keyFire              = -5;   
    public static int  keyUp                = -1;
    public static int  keyDown              = -2;
    public static int  keyLeft              = -3;
    public static int  keyRight             = -4;
    public static int  keyClear             = -8;

    public static boolean touchEnabled      = true;
    public static int  paddingX             = 8;
    public static int  paddingY             = 8;
    public static boolean borderOn          = true;
    public static boolean shadowOn          = true;
    public static boolean gridOn            = true;
    public static int  menuRowHeight        = 32;
    public static int  menuItemGap          = 10;
    public static boolean wrapText          = true;

    public static int  defaultLevel         = 1;
    public static boolean debugMode         = false;
    public static boolean logEnabled        = false;
    public static boolean vsyncOn           = true;
    public static boolean demoMode          = false;
    public static boolean netEnabled        = false;
    public static boolean animateOn         = true;
    public static boolean blinkOn           = true;
    public static boolean glowOn            = true;
    public static boolean traceOn           = false;
    public static boolean profileOn         = false;

    public static int  startScreen          = 0;
    public static boolean recordsOn         = false;
    public static int  maxPlayers           = 7;
    public static int  maxEntries           = 256;
    public static boolean rankingOn         = true;
    public static int  noSlot               = -1;
    public static int  defaultSlot          = 4;
    public static boolean shopOn            = true;
    public static boolean helpOn            = true;
    public static int  maxRetries           = 6;
    public static int  retryDelay           = 16;
    public static boolean creditsOn         = true;
    public static int  timeoutSeconds       = 18;
    public static int  sampleRate           = 8000;
    public static int  bufferSize           = 4300;

    public static boolean musicLoop         = true;
    public static boolean sfxLoop           = true;
    public static boolean fadeOn            = true;
    public static boolean pauseOnCall       = true;
    public static boolean resumeOnFocus     = true;
    public static boolean saveOnExit        = true;
    public static boolean loadOnStart       = true;
    public static boolean confirmExit       = true;
    public static boolean confirmDelete     = true;

    public static boolean autoRotate        = true;
    public static boolean fullscreen        = true;

    public static boolean vibrateOnHit      = true;
    public static int  iconSize             = 16;
    public static boolean showStatus        = true;
    public static boolean showHud           = true;
    public static boolean showMinimap       = true;

    public static boolean showTimer         = true;
    public static boolean showCombo         = true;

    public static boolean showCoins         = true;
    public static boolean showLives         = true;
    public static boolean showHealth        = true;
    public static boolean showAmmo          = true;
    public static boolean showLevelName     = true;
    public static boolean showPlayerName    = true;

    public static boolean showBanner        = true;
    public static boolean showAds           = true;

    public static boolean showIcons         = true;
    public static boolean showBorders       = true;
    public static boolean showShadows       = true;
    public static boolean showParticles     = true;
    public static boolean showTrails        = true;
    public static boolean showOverlay       = true;
    public static boolean showCursor        = true;
    public static boolean showGrid          = true;

    public static boolean showLabels        = true;
    public static boolean showTooltips      = true;
    public static boolean showHints         = true;

    public static boolean showNotices       = true;
    public static boolean showWarnings      = true;

    public static int  maxFrameMillis       = 800;

    public static boolean playSounds        = true;
    public static boolean playMusic         = true;
    public static boolean playEffects       = true;
}
