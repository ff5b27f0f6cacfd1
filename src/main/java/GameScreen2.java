/*
 * Holds the static state of a GameCanvas subclass: phase and screen counters, key-input
 * bookkeeping, camera and clipping values, sprite and entity pools, sound player handles and many
 * fixed lookup tables. Every field is static, so all instances, and any class reaching the public
 * fields, share one copy. Field initializers run top to bottom when the class is first loaded, so
 * tables whose sizes or contents come from other fields are declared after those fields. The only
 * method, setPendingIndex, always clears the key state first and then, unless given -1, records a
 * new phase index and raises busy2.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Declared final, so no subclass can override GameCanvas behaviour here; all state sits in the
 * static fields below rather than in the instance.
 */
public final class GameScreen2 extends GameCanvas {
    /**
     * Starts true and is private, so only code in this class can clear it.
     */
    private static boolean firstLaunch = true;
    static boolean paused           = false;
    static Actor player;
    static Sprite cursorSprite;
    public static Sprite lastSprite;
    static boolean playerHit;
    static boolean partnerHit;
    static Sprite bgmTrack;
    static Sprite lastEntity;
    public static LevelData hud;
    public static MenuNode bonusTimer;
    public static Sprite activeTrack;
    public static Sprite goalEntity;
    /**
     * Private copy of a phase value, kept apart from levelPhase, which setPendingIndex overwrites.
     */
    private static int savedPhase;
    public static int currentScreenId;
    /**
     * Written only together with busy2 in setPendingIndex, so a true busy2 means this holds an
     * index that came through that method.
     */
    private static int levelPhase;
    /**
     * Stays true once setPendingIndex has stored an index; nothing here clears it again.
     */
    private static boolean busy2;
    private static boolean needsInit;
    private static int frameCount;
    private static int elapsedTicks;
    /**
     * Public and static, so any class can read or reset this counter.
     */
    public static int frameCounter = 0;
    public static boolean showHud = true;
    private static int menuIndex;
    private static int nextState;
    private static int loadIndex;
    private static int progressMax;
    private static boolean dirty2;
    private static boolean canScroll;
    /**
     * Both key trackers start at -1 rather than 0.
     */
    private static int lastKeyMask = -1;
    private static int lastKeyCode = -1;
    private static boolean inputLocked = false;
    /**
     * Nine slots, the same length as actionKeys and frameCounters.
     */
    private static int[] history = new int[9];
    private static int[] customNames;
    private static int[] itemCodes = new int[20];
    private static int itemCount;
    private static int cursor;
    private static int scrollOffset;
    private static int baseY;
    private static int cursorIndex;
    private static int inputMode;
    private static int difficulty;
    private static int extraFlagB;
    private static int highlightRow = -1;
    /**
     * Nine entries, while altKeys holds six, so code that walks both with one index must stay
     * below six.
     */
    private static int[] actionKeys = new int[] { 34, 47, 36, 41, 19, 37, 38, 39, 40 };
    private static int[] altKeys = new int[] { 48, 49, 9, 38, 35, 40 };
    private static int[] bottomMenuCodes = new int[] { 184, 218 };
    private static int[] menuIdsB = new int[] { 28, 29, 30 };
    private static int[] levelCache = new int[] { 9, 27, 43 };
    private static int[] menuSource = new int[] { 20, 21, 22, 23, 24, 25 };
    private static boolean busyFlag;
    private static boolean actionPending;
    private static int fireState;
    private static int dialogId;
    private static String loadedPath;
    private static int dialogResult;
    private static boolean isOnline;
    private static int dialogSlot;
    private static byte[] fileBuffer = null;
    private static int animFrame = 0;
    private static boolean loaded = false;
    private static boolean dirty = false;
    private static boolean animFlag = false;
    private static int animFrame2 = 0;
    private static boolean dirtyHeader = false;
    private static int statusFrames = 0;
    private static int[] comboKeysA = new int[] { 4, 256, 128, 256, 8, 8 };
    private static int[] comboKeysB = new int[] { 64, 4, 16, 16, 4 };
    private static boolean firstFrame = false;
    private static boolean gameFinished = false;
    private static int panelY;
    private static boolean hasSave;
    private static boolean busy = false;
    public static boolean isRetry = false;
    private static boolean hasBonus = false;
    private static int animFrame3 = 0;
    private static int frameCount2 = 0;
    private static boolean levelLoaded = false;
    private static boolean hasShownBonus;
    private static int scrollStep2 = 2;
    private static int visibleRow = 0;
    private static boolean hasExtraLevels = false;
    private static boolean extraLevelsShown = false;
    private static int pageIndex = 0;
    private static int pageCount = 0;
    private static int pageGroup = 0;
    private static int[] groupSizes;
    /**
     * Its length, 7, sizes flagBytes and flagShorts further down, so adding an entry here grows
     * both arrays as well.
     */
    public static final int[] SCREEN_COLORS = new int[] { 0, 1, 2, 3, 4, 5, 6 };
    private static int scrollPos;
    private static int score;
    private static int selectedRow;
    private static int optionRow = 1;
    /**
     * A fixed 2 by 2 grid, indexed levelGrid[row][col] with row and col each 0 or 1.
     */
    private static int[][] levelGrid = new int[][] { { 5, 2 }, { 6, 4 } };
    private static Image cachedImage;
    private static Graphics offscreenGraphics;
    private static Graphics backBufferGraphics;
    private static int levelIndex = 0;
    private static int moveCooldown = 0;
    private static int animPhase = 0;
    private static int leftDelay = 1;
    private static int rightDelay = 2;
    /**
     * Eight entries, matching the eight flags below, of which only the first starts true.
     */
    private static int[] levelChain = new int[] { 0, 1, 2, 3, 4, 5, 6, 7 };
    private static boolean[] flags = new boolean[] { true, false, false, false, false, false, false, false };
    private static int repeatCounter = 0;
    private static int repeatLimit = 8;
    private static int selectedLevel;
    private static boolean imagesReady;
    private static Image[] images;
    public static Layer[] layers;
    private static Animation titleAnim;
    private static Animation menuAnim;
    public static Animation mainAnim;
    public static Layer[] overlayLayers;
    private static String levelName;
    private static short[] shortTable;
    public static boolean redrawAll;
    private static boolean layersReady;
    private static int flashTimer = 0;
    public static int currentLevel = 0;
    public static int menuOffset = 0;
    private static boolean allLevelsDone = false;
    public static int[] stateValues;
    private static byte[] headerBytes;
    private static byte[] bodyBytes;
    private static Layer[] extraLayers;
    /**
     * Seven counts, the same length as SCREEN_COLORS.
     */
    private static int[] levelCount = new int[] { 0, 0, 0, 1, 4, 4, 4 };
    /**
     * Fourteen path-style strings in one flat array, so an index into it runs from 0 to 13.
     */
    private static String[] levelCodes = new String[] { "/10", "/13", "/10", "/14", "/10", "/15", "/12", "/16",
            "/11", "/17", "/11", "/18", "/11", "/19" };
    private static int gamePhase = 1;
    public static int cameraOffsetX = 0;
    public static int cameraOffsetY = 0;
    private static int menuTick = 0;
    private static int menuFlags = 0;
    /**
     * Four-slot arrays, like boxBuffer and followFlags, shaped for one value per edge or
     * direction.
     */
    public static int[] cameraBounds = new int[4];
    private static int[] boxBuffer = new int[4];
    public static int[] followFlags = new int[4];
    private static int returnPhase = 11;
    public static Sprite followTarget = null;
    /**
     * Starts at 8; read with followTarget, which is null until something assigns a sprite.
     */
    private static int followSpeed = 8;
    private static int clipLeft = 0;
    private static int clipTop = 0;
    private static int clipRight = 0;
    private static int clipBottom = 0;
    static int focusOffsetX = 0;
    static int focusOffsetY = 0;
    public static int minIndex = 0;
    public static int frame = 0;
    /**
     * The sprites2, entities and bullets pools are fixed arrays of 20 each; the counters beside
     * them cannot grow them, so they must stay within 20.
     */
    public static Sprite[] sprites2 = new Sprite[20];
    private static int[] collisionFlagsArr = new int[12];
    /**
     * Thirty-one entries, so a lookup needs an index from 0 to 30, and many slots hold -1 rather
     * than a type number.
     */
    public static final int[] collisionTypeMap = new int[] { 0, 1, -1, -1, -1, 2, -1, -1, 0, 4, -1, 5, -1, -1, -1, 7, -1,
            -1, -1, -1, 6, -1, -1, -1, -1, 4, -1, -1, -1, -1, -1 };
    /**
     * Three rows of three ints, read as spriteUpdates[row][column].
     */
    private static int[][] spriteUpdates = new int[][] { { 0, 0, 0 }, { 1, 0, 1 }, { 1, 1, 2 } };
    public static final int[] actionTypeMap = new int[] { 3 };
    public static final int[] itemTypeMap = new int[] { 9 };
    private static int activeSpriteCount = 0;
    /**
     * Fixed capacity of 290; activeSpriteCount starts at 0 and must not pass that length.
     */
    private static Sprite[] activeSprites = new Sprite[290];
    public static int entityCount = 0;
    public static Sprite[] entities = new Sprite[20];
    public static int overlayCount = 0;
    public static Sprite[] bullets = new Sprite[20];
    static boolean followLocked = false;
    private static Animation hudBar = null;
    private static int lastHudId = -1;
    static int hudTimer = -1;
    static boolean hudFlag = false;
    /**
     * Public flag, false at load; any class may set it.
     */
    public static boolean needsCompact = false;
    /**
     * Several int fields below hold key state, which clearKeys resets before setPendingIndex acts
     * on its argument.
     */
    static int heldKeys;
    private static int pressedKeys;
    private static int keyState;
    static int keysDown;
    private static int holdFrames;
    private static int consumedKeys;
    private static int keyFrames;
    /**
     * pendingRows and pendingCols are parallel arrays of 15; pendingCount starts at 0 and must
     * stay at or below 15.
     */
    private static int[] pendingRows = new int[15];
    private static int[] pendingCols = new int[15];
    private static int pendingCount = 0;
    static int messageIndex = -1;
    static int messageEnd = -1;
    static int mapLevelId = -1;
    static boolean useStringTable = false;
    private static int fadeLevel = 0;
    private static int fadeMode = 0;
    public static int phase = 0;
    private static boolean flashRed = false;
    public static int startValue = 0;
    public static int maxHealth = 100;
    public static boolean scaleEnabled = false;
    public static int scaleDivisor = 1;
    public static byte[][][] tileMaps;
    public static short[] spriteFlags;
    public static Animator levelData;
    /**
     * Seventeen sizes, so an index into this table runs from 0 to 16.
     */
    private static int[] customParamSizes = new int[] { 6, 6, 9, 2, 4, 4, 4, 4, 4, 2, 4, 6, 4, 6, 2, 7, 2 };
    private static int scrollX = 0;
    private static int scrollStep = 0;
    public static String[] messages = null;
    static Animation cameraLayer;
    private static int effectRadius;
    private static Animation bossHud;
    private static Animation bossBar;
    public static boolean menuDirty = true;
    public static boolean needsHudRedraw = true;
    public static boolean needsBarRefresh = true;
    public static boolean needsBarRedraw = true;
    private static boolean showHint = false;
    static int[] levelIds;
    static int[] hpValues;
    static int[] popupY;
    private static int[] healthValues;
    static int[] ammoValues;
    static int[] popupLife;
    private static Animation transitionBar;
    private static String transitionText;
    static int selectedLevel2 = -1;
    public static int menuSelection;
    private static int unlockedCount = 1;
    private static int[] actionCounts;
    static int[] frameCounters = new int[9];
    private static int dialogLine = 0;
    private static boolean hasNextLevel = false;
    /**
     * Sized from SCREEN_COLORS: 7 slots, one per entry.
     */
    private static int[] flagBytes = new int[SCREEN_COLORS.length];
    /**
     * Three slots per SCREEN_COLORS entry: 7 times 3 gives 21.
     */
    private static int[] flagShorts = new int[SCREEN_COLORS.length * 3];
    private static int textPosition = 0;
    private static int textSpeed = 2;
    private static String dialogText;
    private static int dialogFontSize;
    private static int dialogPause = 0;
    private static int dialogPauseMax = 0;
    private static Animation cursorAnim;
    private static Animation secondAnim;
    private static Animation thirdAnim;
    private static Animation pointerAnim;
    private static int animFrame4 = 100;
    private static int starSpace = 0;
    private static int starFrame = 0;
    private static byte[] packedLevelData;
    private static int clearColor = 0xFFFFFF;
    public static int weatherState = 0;
    private static boolean gameComplete = false;
    private static boolean soundEnabled = true;
    /**
     * Standard MIME type strings for WAV, MIDI and AMR audio, the form the Mobile Media API takes
     * when a Player is created from a stream.
     */
    private static String[] mimeTypes = new String[] { "audio/x-wav", "audio/midi", "audio/amr" };
    private static int[] lockedLevels = new int[] { 0, 16, 14, 15, 21, 10, 31, 34, 36, 35, 23 };
    private static int[] clearedLevels = new int[] { 0, 1, 2, 3, 4, 37 };
    /**
     * soundStreams and soundTypes both hold 38 slots, so one sound id from 0 to 37 indexes both.
     */
    private static ByteArrayInputStream[] soundStreams = new ByteArrayInputStream[38];
    private static int[] soundTypes = new int[38];
    private static byte[] soundData;
    private static int idleTick = -1;
    /**
     * Null until a Player is created elsewhere; currentSoundId and currentLoopCount start at -1
     * alongside it.
     */
    private static Player music = null;
    private static int currentSoundId = -1;
    private static int currentLoopCount = -1;
    /**
     * Kept as long values in milliseconds; the replay interval starts at 1000, one second.
     */
    private static long lastStartTime = -1L;
    private static long minReplayInterval = 1000L;
    static boolean threadBusy = false;
    private static boolean hasFocus = false;
    private static int[] trackQueue = new int[] { 1, 2, 3 };
    private static int captionTimer = 0;
    private static String caption = null;
    static boolean flashScreen = false;
    /**
     * Eighteen path strings; declared above levelTable so it is already filled when levelTable's
     * initializer runs.
     */
    private static String[] resourceNames = new String[] { "/0", "/2", "/3", "/5", "/6", "/7", "/8", "/9", "/10",
            "/11", "/12", "/13", "/14", "/15", "/16", "/17", "/18", "/19" };
    private static int[] channelLevels = new int[] { 30, 45, 40, 60, 45, 10 };
    /**
     * Twelve rows of three ints; the middle value of each row comes from resourceIndex, called
     * once during class initialization in declaration order, so a table it reads must be declared
     * above this line.
     */
    private static int[][] levelTable = new int[][] { { 1, resourceIndex("/2"), 0 }, { 0, resourceIndex("/10"), 1 },
            { 0, resourceIndex("/8"), 2 }, { 1, resourceIndex("/8"), 3 }, { 2, resourceIndex("/8"), 4 },
            { 7, resourceIndex("/8"), 5 }, { 8, resourceIndex("/8"), 4 }, { 5, resourceIndex("/8"), 5 },
            { 3, resourceIndex("/8"), 5 }, { 9, resourceIndex("/8"), 2 }, { 4, resourceIndex("/8"), 5 },
            { 6, resourceIndex("/8"), 4 } };
    /**
     * Twelve ids, the same count as the rows of levelTable.
     */
    private static int[] loopingIds = new int[] { 3, 12, 6, 27, 23, 14, 26, 23, 21, 13, 10, 31 };
    /**
     * A single row of nineteen values, reached as blockedRows[0][i] with i from 0 to 18.
     */
    private static int[][] blockedRows = new int[][] {
            { 6, 79, 82, 88, 89, 90, 19, 92, 91, 93, 96, 97, 138, 98, 401, 460, 461, 462, 463 }
    };
    /**
     * Four private ints with no initializer, so each starts at 0.
     */
    private static int savedState1;
    private static int savedState2;
    private static int savedState3;
    private static int savedState4;

    // Unused tables
    static {
        int[] pair = { 6, 7 };
        int[] palette = { 0, 3394611, 3342336, 16711680, 16750848, 16776960, 10027263, 16711884, 255, 255, 255, 255 };
        int[] starCounts = { 3, 3, 3, 0, 1, 1, 0 };
        (new int[1])[0] = 1;
        int[][][] levelTimings = {
                { { 330, 300, 330, 210, 330, 0, 330, 300, 210, 210, 330 },
                        { 8, 8, 8, 0, 8, 0, 8, 8, 0, 0, 8 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
                        { 3, 3, 3, 0, 3, 0, 3, 3, 0, 0, 3 } },
                { { 420, 420, 420, 240, 420, 0, 420, 390, 240, 240, 420 },
                        { 6, 6, 6, 0, 6, 0, 6, 6, 0, 0, 6 }, { 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2 },
                        { 1, 1, 1, 0, 1, 0, 1, 1, 0, 0, 1 } } };
    }

    /**
     * Example: setPendingIndex(3) clears keys, sets levelPhase to 3 and busy2 to true;
     * setPendingIndex(-1) only clears keys, and both fields keep their old values.
     */
    private static void setPendingIndex(int index) {
        // Runs before the -1 check, so input is reset even when no new index is given.
        clearKeys();
        // Only -1 is skipped; any other negative value is stored as the phase.
        if (index == -1) {
            return;
        }
        levelPhase = index;
        // Set after levelPhase, so any code that sees busy2 true finds the new index already in
        // place.
        busy2 = true;
    }
}
