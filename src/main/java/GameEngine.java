/*
 * Holds the game's shared runtime state as static fields: the player and dialog references, entity
 * pools, level progress and unlocks, score, lives and HUD values, camera, fade and palette values,
 * loading progress and a set of debug toggles. Other classes read and write most of these fields
 * directly, so the values are shared through the class itself rather than passed between calls,
 * and nothing in the class guards concurrent access. A static initializer fills in defaults and
 * fixed lookup tables once, when the class is first initialized. The one method, queueLevel,
 * resets through MathUtil and then records a level number and a dim-screen flag for later pickup.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Final and made only of static members. Extending MathUtil lets code here call the inherited
 * static helpers, such as resetState, without naming a class.
 */
public final class GameEngine extends MathUtil {
    static boolean enabled = true;
    private static boolean active2 = true;
    /**
     * Fields declared without an initializer keep the language defaults (null, 0 or false) until
     * some caller assigns them, so player, currentDialog, images and similar references can be
     * null.
     */
    static Player2 player;
    public static Entity currentDialog;
    static boolean playerInside;
    static boolean dirty;
    static boolean levelLoaded;
    static int scrollX;
    static int lives;
    static int frameCount;
    static int keyState;
    static int frameCounter;
    static Entity bossSprite;
    static Entity activeEntity;
    public static Monster chaser;
    public static Entity enemy;
    public static TransitionEffect activeDialog;
    public static Entity focusEntry;
    private static int pendingAction;
    public static int focusIndex;
    private static int pendingState;
    private static boolean dimScreen;
    private static boolean transitionStarted;
    private static int fillLevel;
    private static int elapsedTime;
    public static int menuIndex = 0;
    /**
     * Twenty row slots, each null until assigned. Reading hitBoxes[i][j] before row i is set
     * throws a NullPointerException.
     */
    public static int[][] hitBoxes = new int[20][];
    public static int bufferCount;
    /**
     * Explicit declaration initializers like this one run in textual order, before the static
     * block further down.
     */
    private static Image backBuffer = null;
    private static int cameraX;
    private static boolean inMenu;
    public static Image[] images;
    public static Song[] sprites;
    public static MediaEngine camera;
    private static MediaEngine fontSmall;
    public static MediaEngine effect;
    public static Song[] animFrames2;
    private static String currentText;
    private static int fadeDirection;
    private static long textTimestamp;
    private static short[] textWidths;
    private static boolean needsRedraw;
    private static int fpsFrames;
    private static int comboCount;
    private static long fpsTimestamp;
    public static int debugMode = 0;
    private static int actionDelay = 0;
    private static int lastKey = -1;
    private static int mode;
    private static int fadeTimer;
    private static int fadeDuration;
    private static int fadeStep;
    private static boolean confirmed;
    private static boolean fadeDone;
    /**
     * Fifty-five counters, all zero at start.
     */
    private static int[] flags = new int[55];
    /**
     * Twenty-four entries, and -1 marks an index with no mapping (indices 2, 3, 4, 10, 13, 15, 18
     * and 19). For example, entityTypeMap[5] is 24 and entityTypeMap[2] is -1, so a caller must
     * test for -1 before using the result as an index.
     */
    public static final int[] entityTypeMap = {0, 1, -1, -1, -1, 24, 3, 4, 0, 6, -1, 26, 9, -1, 38, -1, 8, 30, -1, -1, 19, 34,
            40, 51};
    /**
     * Rows of three. Every value in the first column (0, 24, 34, 1, 19, 38) also appears in
     * entityTypeMap. The second column stays between 0 and 3. The third column holds 0 through 10
     * exactly once each, with 9 and 10 in swapped order in the last two rows.
     */
    private static int[][] layerTable = {{0, 0, 0}, {0, 1, 1}, {0, 2, 2}, {0, 3, 3}, {24, 0, 4}, {24, 1, 5}, {34, 0, 6},
            {1, 0, 7}, {1, 1, 8}, {19, 0, 10}, {38, 0, 9}};
    /**
     * Single-entry and short lists used as membership sets. Value 0 sits in both dangerCells and
     * specialCells, so a check against each list can match the same cell.
     */
    public static final int[] safeCells = {2};
    public static final int[] dangerCells = {0, 38};
    public static final int[] specialCells = {0, 34, 33};
    /**
     * Declared final without a value, so the static block must assign it exactly once; the same
     * holds for itemTypes, actionCodes, levelIds and levelTable.
     */
    public static final int[] enemyTypes;
    public static final int[] itemTypes;
    public static String[] labels;
    private static int cursorX2;
    private static int cursorY2;
    private static boolean clipped;
    public static int phase;
    private static int hpMax;
    private static int deviceType;
    private static int[] effectIds;
    private static int[] extraEffectIds;
    private static int[] bonusIds;
    private static int[] bonusFrames;
    public static final int[] actionCodes;
    private static int[] specialTypes;
    private static int[] slotAssignments;
    private static boolean menuOpen;
    private static boolean menuClosing;
    private static int menuX;
    private static int menuY;
    private static String statusText;
    private static int statusTimer;
    private static boolean statusVisible;
    private static int hintTimer;
    private static boolean firstFrame;
    private static int selectedIndex;
    private static int deviceVariant;
    private static int brightness;
    private static int dialogTarget;
    /**
     * saveBuffer, configData and saveBuffer2 are raw byte storage with no shown layout, and
     * saveBuffer starts out null.
     */
    private static byte[] saveBuffer;
    private static byte[] configData;
    public static boolean soundEnabled;
    static boolean showBanner;
    private static int[] bitFlags;
    private static int[] bitMasks;
    private static String[] menuLabels;
    private static boolean fastMove;
    private static int fadeLevel;
    private static boolean showRects;
    private static boolean showPhysics;
    public static boolean showFps;
    private static boolean goldenMode;
    private static boolean showHeap;
    public static boolean unlockLevels;
    private static boolean forceLevelComplete;
    private static boolean forceLevelFailed;
    private static String debugText;
    private static int debugCursor;
    private static int[] hitbox;
    private static int[] keyCodes;
    private static int cursorX;
    private static int cursorY;
    private static int[] debugColors;
    /**
     * Loading progress is spread over loadStep, loadProgress, loadIndex and loadDone. Only
     * loadStep, loadBarHeight and loadDone get explicit starting values below.
     */
    static boolean inTransition;
    private static boolean loading;
    private static int loadStep;
    private static MediaEngine loadingMedia;
    private static int loadX;
    private static int loadY;
    private static int loadBarHeight;
    private static int loadProgress;
    private static int[] loadOrder;
    private static int loadIndex;
    private static boolean loadDone;
    private static int scrollSpeed;
    private static int scrollOffset;
    private static boolean scrolling;
    private static int stepX;
    private static int stepY;
    private static int stepScale;
    private static int stepShift;
    private static MediaEngine backgroundMedia;
    private static MediaEngine foregroundMedia;
    public static boolean redrawAll;
    private static Image offscreenImage;
    private static Graphics offscreenGraphics;
    private static int offscreenMode;
    public static final int[] levelIds;
    private static int levelSelection;
    private static Image levelPreview;
    private static int[] stageIds;
    private static boolean[] levelUnlocked;
    private static int slideFrames;
    private static int slideStep;
    private static int slideCount;
    private static int[] levelScore;
    private static int[] objectiveDone;
    private static int objectiveCount;
    private static int[] objectiveFlags;
    /**
     * currentLevel and currentStage both start at 0. Arrays sized by levelIds hold nine entries,
     * so a level index above 8 would overflow them.
     */
    public static int currentLevel;
    public static int currentStage;
    private static boolean levelChosen;
    public static int[] levelResults;
    private static byte[] levelBytes;
    private static byte[] levelStateBytes;
    private static Song[] levelSongs;
    public static final int[] levelTable;
    public static boolean firstPlay;
    private static int[] levelModes;
    private static String[] levelPaths;
    public static int world;
    public static int score;
    public static int bestScore;
    private static int scoreTimer;
    private static int displayedScore;
    private static int bonusScore;
    public static int lives2;
    public static int livesMax;
    private static int hitCount;
    private static int comboTimer;
    private static int maxHitCount;
    public static int[] playerStats;
    public static int[] playerStatsMax;
    public static int[] playerBonus;
    private static int barWidth;
    private static Entity heldItem;
    private static int itemCooldown;
    private static int scrollX2;
    private static int scrollY;
    private static int shakeX;
    private static int shakeY;
    private static int shakeTimer;
    private static int flashTimer;
    private static int flashColor;
    static int viewX;
    static int viewY;
    public static int worldWidth;
    public static int worldHeight;
    /**
     * Pools sized once in the static block and never grown here, so the paired count fields are
     * the only record of how many slots are in use.
     */
    public static Entity[] activeEnemies;
    public static int activeEnemyCount;
    public static int spawnIndex;
    public static int spawnTimer;
    public static int spawnInterval;
    public static int entityCount;
    public static int enemyCountTotal;
    public static int deadEnemyCount;
    public static Entity[] tileEntities;
    public static int tileEntityCount;
    public static Entity[] itemPool;
    public static int itemPoolCount;
    public static Entity[] effectPool;
    static boolean bossActive;
    private static MediaEngine bossMedia;
    private static int bossIndex;
    static int bossType;
    public static boolean bossDefeated;
    private static int bossX;
    private static int bossY;
    private static int bossTimer;
    static int targetX;
    static int targetY;
    static int targetType;
    static boolean targetLocked;
    private static int pickupTimer;
    public static int coinCount;
    private static int timeLimit;
    public static int timeElapsed;
    private static Image hudImage;
    private static int hudX;
    private static int hudY;
    public static int health;
    public static int healthMax;
    private static int energy;
    private static boolean hudVisible;
    public static boolean hudDirty;
    public static int difficulty;
    private static int textColor;
    public static int flashMode;
    private static int flashCounter;
    private static int flashRate;
    private static String messageText;
    private static int messageTimer;
    private static int messageX;
    private static int messageY;
    public static byte[][][] mapLayers;
    public static short[] collisionTable;
    public static LevelData levelData;
    private static int[] animLengths;
    private static int animIndex;
    private static boolean animLoop;
    private static boolean animDone;
    private static int ditherIndex;
    public static int ditherLevel;
    private static int[] keyTable;
    private static int fadeX;
    private static int fadeY;
    private static boolean fadingIn;
    private static boolean fadingOut;
    private static byte[] paletteData;
    private static int paletteIndex;
    private static int paletteTarget;
    public static int paletteCount;
    public static int[] paletteColors;
    private static int[] paletteBackup;
    private static byte[] rawPalette;
    private static int[] fadedColors;
    private static int fadeStepIndex;
    public static int screenShake;
    private static int shakeCounter;
    public static int offsetX;
    public static int offsetY;
    private static MediaEngine tileMedia;
    static MediaEngine uiMedia;
    private static MediaEngine iconMedia;
    private static MediaEngine fontMedia;
    private static MediaEngine arrowWidget;
    private static int gridSpacing;
    private static int[][] gridCells;
    private static int gridSize;
    private static int[][] gridLinks;
    private static boolean gridReady;
    public static boolean gridVisible;
    private static int levelOffsetX;
    private static int bgOffset;
    public static int chainIndex;
    private static int chainTimer;
    private static int chainSize;
    private static Image chainImage;
    private static int chainFrame;
    /**
     * Arrays left null until assigned elsewhere.
     */
    static int[] gtm;
    static int[] dtm;
    static int[] stm;
    private static int[] xDo;
    static int[] pathX;
    static int[] pathY;
    private static MediaEngine progressBar;
    private static String hintText;
    private static int activeEntities;
    static int selectedEntity;
    private static int currentRound;
    private static int[] roundScores;
    static int[] counters;
    private static MediaEngine menuMedia;
    private static MediaEngine titleMedia;
    private static MediaEngine buttonB;
    private static MediaEngine bannerFont;
    private static int turtleCounter;
    private static int frameIndex;
    private static boolean blurEnabled;
    private static int blurCounter;
    private static int blurStep;
    private static int[] blendBuffer;
    private static int[] blankBuffer;
    private static int[] pixels;
    static int cameraZoom;
    static int cameraTilt;
    static int cameraLayers;
    public static int[] layerOffsets;
    public static boolean cameraLocked;
    private static MediaEngine[] fontList;
    private static int fontIndex;
    private static int fontColor;
    private static int fontShadow;
    private static int[] columnOffsets;
    private static int[] rowOffsets;
    private static int[] columnWidths;
    private static String levelTitle;
    private static MediaEngine titleFont;
    private static int[] levelSize;
    private static boolean showTitle;
    private static boolean showSubtitle;
    private static int[] chapterIds;
    private static int chapter;
    private static byte[] saveBuffer2;
    private static int[] bonusTable;
    private static int bonusIndex;
    private static int bonusTimer;
    static boolean canContinue;
    static boolean isReplay;

    static {
        int[] reservedTypes = {1, 34};
        // This block runs once, after all declaration initializers above it. Each final array left
        // unassigned at its declaration gets its single permitted assignment here: twenty-one
        // enemy codes here, and nine item codes next.
        enemyTypes = new int[]{14, 5, 12, 23, 21, 22, 25, 31, 35, 39, 18, 41, 42, 44, 46, 47, 48, 38, 8, 53, 49};
        itemTypes = new int[]{13, 17, 27, 32, 36, 37, 0, 45, 52};
        int[] digits = {1, 2, 3, 4, 5, 6, 7, 8, 9};
        labels = null;
        // -1 in both cursor coordinates, rather than 0, sets them apart from any real non-negative
        // position.
        cursorX2 = -1;
        cursorY2 = -1;
        clipped = false;
        effectIds = new int[]{37, 50, 39, 19, 40, 41, 42, 44, 43};
        extraEffectIds = new int[]{51, 52, 40, 41, 38, 43};
        bonusIds = new int[]{10, 11};
        bonusFrames = new int[]{183, 184};
        actionCodes = new int[]{31, 32, 33};
        int[] reservedPair = {6, 7};
        specialTypes = new int[]{9, 47, 30, 46};
        // Nine slots, all -1 at start, as many as levelIds has entries.
        slotAssignments = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1};
        firstFrame = true;
        saveBuffer = null;
        showBanner = false;
        // Each value has a single bit set (512, 2, 128, 8). Several bitMasks entries combine two
        // bits, for example 1028 = 1024 + 4 and 4112 = 4096 + 16.
        bitFlags = new int[]{512, 2, 128, 8};
        bitMasks = new int[]{262144, 2, 1028, 8, 4112, 16416, 8256, 128, 2304, 512};
        // Ten labels, the same count as bitMasks, and each label has a matching boolean field
        // below that starts false.
        menuLabels = new String[]{"Fast Move", "Show Rect", "Show Phy", "FPS", "Golden", "No used", "HEAP", "unlock level",
                "Level Complete", "Level Failed"};
        fastMove = false;
        showRects = false;
        showPhysics = false;
        showFps = false;
        goldenMode = false;
        showHeap = false;
        unlockLevels = false;
        forceLevelComplete = false;
        forceLevelFailed = false;
        debugText = null;
        debugCursor = 0;
        // Six integers with no shown structure beyond their order.
        hitbox = new int[]{4, 256, 128, 256, 8, 8};
        keyCodes = new int[]{64, 4, 16, 16, 4};
        debugColors = new int[]{0, 3394611, 3342336, 16711680, 16750848, 16776960, 10027263, 16711884, 255, 255, 255, 16711935,
                65535, 16776960, 65484, 52428, 13421772, 16750848, 16776960, 10027263, 16711884, 255, 255, 255,
                16711935, 7829503, 16742263, 7799039, 7829367};
        inTransition = false;
        loadStep = 0;
        loadBarHeight = 14;
        loadDone = false;
        scrollSpeed = 2;
        scrollOffset = 0;
        scrolling = false;
        stepX = 0;
        stepY = 0;
        stepScale = 1;
        stepShift = 2;
        redrawAll = false;
        offscreenMode = 0;
        // Identity mapping for nine levels. Its length, not its contents, sizes levelScore and
        // objectiveDone below.
        levelIds = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8};
        stageIds = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
        // Ten flags, matching stageIds rather than levelIds. Only index 0 starts unlocked.
        levelUnlocked = new boolean[]{true, false, false, false, false, false, false, false, false, false};
        slideFrames = 0;
        slideStep = 8;
        // Integer division by slideStep: 200 / 8 gives 25. A step of 7 would give 28 (200 / 7 is
        // about 28.57, truncated), so changing slideStep changes the count.
        slideCount = 200 / slideStep;
        // Nine level scores. objectiveDone gets 9 * 3 = 27 slots, room for three entries per
        // level, which matches objectiveFlags having three entries.
        levelScore = new int[levelIds.length];
        objectiveDone = new int[levelIds.length * 3];
        objectiveCount = 0;
        objectiveFlags = new int[3];
        currentLevel = 0;
        currentStage = 0;
        levelChosen = false;
        // Nine entries, one per level id, with values from 0 to 4 that never decrease (0, 0, 1, 1,
        // 2, 1, 3, 4, 4 dips once at index 5).
        levelTable = new int[]{0, 0, 1, 1, 2, 1, 3, 4, 4};
        firstPlay = true;
        // Nine entries of 0 or 1, one per level id.
        levelModes = new int[]{1, 1, 0, 0, 0, 0, 0, 1, 1};
        // Eighteen strings, two per level for the nine levels. Even positions repeat ("/7" twice,
        // "/8" three times, "/11" twice), while odd positions run "/13" to "/21" once each, so
        // level n's pair sits at indices 2n and 2n+1.
        levelPaths = new String[]{"/7", "/13", "/7", "/14", "/8", "/15", "/8", "/16", "/9", "/17", "/8", "/18", "/10", "/19",
                "/11", "/20", "/11", "/21"};
        world = 1;
        score = 0;
        bestScore = 0;
        scoreTimer = 0;
        displayedScore = 0;
        bonusScore = 0;
        lives2 = 0;
        // lives2 starts at 0 while the maximum is 4, so whatever sets the starting lives must do
        // it before play.
        livesMax = 4;
        hitCount = 0;
        comboTimer = 0;
        maxHitCount = 0;
        playerStats = new int[4];
        playerStatsMax = new int[4];
        playerBonus = new int[4];
        barWidth = 15;
        heldItem = null;
        itemCooldown = 10;
        scrollX2 = 0;
        scrollY = 0;
        shakeX = 0;
        shakeY = 0;
        shakeTimer = 0;
        flashTimer = 0;
        flashColor = 0;
        viewX = 0;
        viewY = 0;
        worldWidth = 0;
        worldHeight = 0;
        // Fixed capacity of thirty. activeEnemyCount starts at 0 and marks how many leading slots
        // are filled.
        activeEnemies = new Entity[30];
        activeEnemyCount = 0;
        spawnIndex = 0;
        spawnTimer = 0;
        spawnInterval = 20;
        entityCount = 0;
        enemyCountTotal = 0;
        deadEnemyCount = 0;
        // Large preallocated arrays (1500 tile entities, 200 items, 450 effects) whose slots are
        // all null. effectPool has no count field declared beside it.
        tileEntities = new Entity[1500];
        tileEntityCount = 0;
        itemPool = new Entity[200];
        itemPoolCount = 0;
        effectPool = new Entity[450];
        bossActive = false;
        bossMedia = null;
        // -1 here and in the target fields below stands for no boss or target chosen, distinct
        // from index or type 0.
        bossIndex = -1;
        bossType = -1;
        bossDefeated = false;
        targetX = -1;
        targetY = -1;
        targetType = -1;
        targetLocked = false;
        pickupTimer = 0;
        coinCount = 0;
        // timeLimit starts at 60 with timeElapsed at 0.
        timeLimit = 60;
        timeElapsed = 0;
        health = 0;
        // health starts at 0 against a healthMax of 100, and energy at 50.
        healthMax = 100;
        energy = 50;
        hudVisible = true;
        hudDirty = false;
        difficulty = 1;
        textColor = 16777215;
        flashMode = 0;
        flashCounter = 0;
        flashRate = 2;
        messageX = 0;
        messageY = 0;
        // Fourteen frame counts, one per entry.
        animLengths = new int[]{6, 6, 9, 2, 4, 4, 4, 4, 4, 6, 4, 2, 7, 2};
        animLoop = false;
        animDone = false;
        ditherIndex = 0;
        ditherLevel = 0;
        keyTable = new int[]{572662306, 1145324612, -2004318072, -1431655766};
        paletteData = null;
        // The palette stays null until loaded, so any palette read before that point gets null
        // arrays.
        paletteTarget = -1;
        paletteCount = 0;
        paletteColors = null;
        paletteBackup = null;
        rawPalette = null;
        fadedColors = null;
        fadeStepIndex = 0;
        screenShake = 0;
        shakeCounter = 0;
        offsetX = 0;
        offsetY = 0;
        gridSpacing = 5;
        gridReady = false;
        gridVisible = false;
        levelOffsetX = 0;
        bgOffset = 0;
        chainIndex = 0;
        chainTimer = 0;
        chainSize = 0;
        chainFrame = 0;
        selectedEntity = -1;
        currentRound = 1;
        counters = new int[9];
        int[][][] stageTimings = {{{330, 300, 330, 210, 330, 0, 330, 300, 210, 210, 330}, {8, 8, 8, 0, 8, 0, 8, 8, 0, 0, 8},
                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {3, 3, 3, 0, 3, 0, 3, 3, 0, 0, 3}},
                {{420, 420, 420, 240, 420, 0, 420, 390, 240, 240, 420}, {6, 6, 6, 0, 6, 0, 6, 6, 0, 0, 6},
                {2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2}, {1, 1, 1, 0, 1, 0, 1, 1, 0, 0, 1}}};
        turtleCounter = 100;
        frameIndex = 0;
        blurEnabled = false;
        blurCounter = 0;
        blurStep = 0;
        blendBuffer = null;
        // 1024 zero-filled ints, allocated up front, unlike blendBuffer and pixels, which stay
        // null.
        blankBuffer = new int[1024];
        pixels = null;
        cameraZoom = 0;
        cameraTilt = 0;
        // cameraLayers and the length of layerOffsets are both 3 but are set on their own, so
        // changing one does not resize or change the other.
        cameraLayers = 3;
        layerOffsets = new int[3];
        cameraLocked = false;
        fontIndex = 0;
        fontColor = 0;
        fontShadow = 0;
        // Three column offsets spaced 60 apart and centred on 0, plus two row offsets at -30 and
        // +30, give a three-by-two layout around a centre point.
        columnOffsets = new int[]{-60, 0, 60};
        rowOffsets = new int[]{-30, 30};
        levelTitle = null;
        // Two values, held in a mutable array.
        levelSize = new int[]{150, 100};
        showTitle = true;
        showSubtitle = true;
        chapterIds = new int[]{1, 2, 3, 4, 5};
        chapter = 0;
        bonusIndex = 0;
        bonusTimer = 0;
        // canContinue starts true and isReplay false.
        canContinue = true;
        isReplay = false;
    }

    // Resets first; any level other than -1 is then queued behind a dimmed screen.
    private static void queueLevel(int level) {
        // Because this call runs before the -1 test, queueLevel(-1) still resets the MathUtil
        // state; it only skips queueing a new level.
        MathUtil.resetState();
        if (level == -1) {
            return;
        }
        // Any value other than -1 is stored as given, with no range check. For example,
        // queueLevel(3) leaves pendingState at 3 and dimScreen true, and queueLevel(-2) is queued
        // in the same way.
        pendingState = level;
        dimScreen = true;
    }
}
