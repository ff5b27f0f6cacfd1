/*
 * Holds the game's shared state as static fields of one final class, so every part of the program
 * that touches them sees a single copy. Field initializers and the static block run once, in
 * textual order, when the class is first initialized. The only behaviour is a private helper that
 * clears input through MathUtil and then, unless handed -1, stores an action in menuState and
 * raises actionQueued for other code to act on. The class extends MathUtil and implements
 * Tickable.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Game world: the shared static state (sprites, tables, timers, flags and buffers) with its
 * initial values, and a small helper that queues a menu action.
 */
public final class GameWorld extends MathUtil implements Tickable
{
  /**
   * Starts true, while the private flags below get Java's defaults of false, zero or null because
   * they have no initializer.
   */
  static boolean enabled = true;
  private static boolean initialized;
  private static boolean suspended;
  /**
   * Null until assigned elsewhere, like every object reference here that has no initializer, so
   * code that reads it at start-up must allow for null.
   */
  static PlayerActor player;
  public static Actor cursorSprite;
  static boolean drawGrid;
  static boolean flagC;
  static boolean enemyHit;
  static int coinCount;
  static int cursorRow;
  static int cursorCol;
  static int frameCounter;
  static int frameCounter2;
  static Actor actorRef;
  static Actor rightButtonSprite;
  public static Hud2 hud;
  public static Actor baseEntity;
  public static DialogLine dialog;
  public static Actor bgLayer;
  private static int frameTick;
  public static int state;
  private static int menuState;
  private static boolean actionQueued;
  private static boolean loaded;
  private static int fadeLevel;
  private static int elapsedTicks;
  public static int scrollSpeed = 0;
  /**
   * Only the outer array of 20 slots exists at load; each row stays null until assigned, so
   * indexing cellBounds[i][j] first throws NullPointerException.
   */
  public static int[][] cellBounds = new int[20][];
  public static int doorCount;
  private static Image background = null;
  private static int animFrame;
  private static boolean flashing;
  public static Image[] images;
  public static Font[] sprites;
  public static Sprite cameraRef;
  private static Sprite backButton;
  private static Sprite leftArrow;
  public static Sprite backdrop;
  public static Font[] enemySprites;
  private static String currentText;
  private static int frameDelay;
  private static long startTime;
  private static short[] textWidths;
  private static boolean introDone;
  public static int clearColor2 = 0;
  private static int comboCount = 0;
  /**
   * Uses -1 as its starting value rather than 0, as do lastSelection, hoveredItem, busyCount and
   * the choice fields below.
   */
  private static int lastSoundId = -1;
  private static int livesLeft;
  private static int nextScreen;
  private static int ammoCount;
  private static int bonusTimer;
  private static boolean flagR;
  private static boolean introReady;
  /**
   * Holds 54 ints, all zero at load.
   */
  private static int[] flags = new int[54];
  /**
   * Being final only fixes the array reference; its 24 elements can still be overwritten by any
   * code that reaches this public field.
   */
  public static final int[] directionOffsets = { 0, 1, -1, -1, -1, 24, 3, 4, 0, 6, -1, 26, 9, -1, 38, -1, 8, 30, -1, -1, 19, 34, 40, 49 };
  /**
   * Holds eleven rows of three ints each; the third column runs 0 to 10 except rows 9 and 10,
   * which hold 10 and 9 in that order.
   */
  private static int[][] layerMap = { { 0, 0, 0 }, { 0, 1, 1 }, { 0, 2, 2 }, { 0, 3, 3 }, { 24, 0, 4 }, { 24, 1, 5 }, { 34, 0, 6 }, { 1, 0, 7 }, { 1, 1, 8 }, { 19, 0, 10 }, { 38, 0, 9 } };
  public static final int[] startMarker = { 2 };
  public static final int[] endMarker = { 0, 38 };
  public static final int[] pickupIds = { 0, 34, 33 };
  public static final int[] enemyTypes = { 14, 5, 12, 23, 21, 22, 25, 31, 35, 39, 18, 41, 42, 43, 45, 46, 47, 38, 8, 51, 53 };
  public static final int[] itemTypes = { 13, 17, 27, 32, 36, 37, 0, 44, 50 };
  /**
   * Runs once at class initialization, after every initializer written above it and before those
   * below it, starting with labels.
   */
  static
  {
    // Local tables built at class load; never read.
    int[] pairIds = { 1, 34 };
    int[] digitTable = { 1, 2, 3, 4, 5, 6, 7, 8, 9 };
    int[] pairTable = { 6, 7 };
    // Has the shape 2 by 4 by 11, so tuningTable[a][b][c] is valid for a in 0..1, b in 0..3 and c
    // in 0..10.
    int[][][] tuningTable = { { { 330, 300, 330, 210, 330, 0, 330, 300, 210, 210, 330 }, { 8, 8, 8, 0, 8, 0, 8, 8, 0, 0, 8 },
        { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 3, 3, 3, 0, 3, 0, 3, 3, 0, 0, 3 } },
        { { 420, 420, 420, 240, 420, 0, 420, 390, 240, 240, 420 }, { 6, 6, 6, 0, 6, 0, 6, 6, 0, 0, 6 },
        { 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2 }, { 1, 1, 1, 0, 1, 0, 1, 1, 0, 0, 1 } } };
  }
  /**
   * Set to null explicitly, which matches Java's default for a static reference.
   */
  public static String[] labels = null;
  private static int lastSelection = -1;
  private static int hoveredItem = -1;
  private static boolean dirty = false;
  public static int level;
  private static int spawnTimer;
  /**
   * Holds nine entries, the same count as auxTable, colorIndices and levelTypes.
   */
  private static int[] menuItems = { 37, 50, 39, 19, 40, 41, 42, 44, 43 };
  public static final int[] doorIds = { 51, 52, 40, 41, 38, 43 };
  public static final int[] introCodes = { 10, 11 };
  public static final int[] colorTable = { 183, 184 };
  public static final int[] armorIds = { 31, 32, 33 };
  public static final int[] colOffsets = { 9, 47, 30, 46 };
  /**
   * Holds nine entries, all starting at -1.
   */
  private static int[] auxTable = { -1, -1, -1, -1, -1, -1, -1, -1, -1 };
  public static boolean active;
  private static boolean confirmed;
  private static int menuOffset;
  public static int difficulty;
  private static String titleKey;
  public static int highScore;
  private static boolean dirty2;
  private static int currentLevel;
  private static boolean showDialog = true;
  private static int dialogY;
  private static int subState;
  private static int animCounter;
  private static int dialogY2;
  private static byte[] saveBuffer = null;
  private static byte[] levelData;
  public static boolean soundOn;
  static boolean bannerVisible = false;
  static boolean doorOpen = false;
  public static boolean bossAlive;
  private static int cameraX = 0;
  private static Sprite loader;
  private static int pageIndex;
  private static int pageCount;
  private static int fontHeight = 14;
  private static int pageOffset;
  private static int[] auxTable2;
  private static int nodeCount;
  private static boolean dirty3 = false;
  private static int scrollStep = 4;
  private static int lineHeight = 0;
  public static boolean endingFlag = false;
  private static boolean flagY = false;
  public static boolean fireHeld = false;
  public static boolean debugGrid = false;
  private static int fpsCounter = 0;
  private static int fpsValue = 0;
  private static int minSpeed = 1;
  private static int maxSpeed = 2;
  private static Sprite currentButton;
  private static Sprite bottomBar;
  public static boolean cutsceneActive = false;
  private static Image backBuffer;
  private static Graphics backBufferGraphics;
  private static int lastPage = 0;
  /**
   * Must stay declared above columnsA and columnsB: it is not a compile-time constant, so its
   * array exists only after this initializer has run.
   */
  public static final int[] colorIndices = { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
  public static int frameLimit;
  private static Image blankImage;
  /**
   * Holds ten entries, the same length as levelCompleted below.
   */
  private static int[] levelOrder = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
  /**
   * Only the first of the ten entries starts true.
   */
  private static boolean[] levelCompleted = { true, false, false, false, false, false, false, false, false, false };
  private static int mapScrollX = 0;
  private static int slideDuration = 8;
  /**
   * Computed once at class load as 640 / 8 = 80; changing slideDuration later does not update it,
   * and a slideDuration of 0 here would throw ArithmeticException during class initialization.
   */
  private static int slideWidth = 640 / slideDuration;
  /**
   * Length follows colorIndices: 9 here and 9 * 3 = 27 for columnsB, all zero at load.
   */
  private static int[] columnsA = new int[colorIndices.length];
  private static int[] columnsB = new int[colorIndices.length * 3];
  private static int stageCount = 0;
  /**
   * Holds three ints, zero at load.
   */
  private static int[] branchUnlocked = new int[3];
  public static int cameraTargetX = 0;
  public static int cameraTargetY = 0;
  public static boolean allowBack = false;
  public static int[] mapSize;
  private static byte[] collision;
  private static byte[] levelData2;
  private static Font[] hud2;
  public static final int[] levelTypes = { 0, 0, 1, 1, 2, 1, 3, 4, 4 };
  public static boolean bossFlag = true;
  private static int[] passable = { 1, 1, 0, 0, 0, 0, 0, 1, 1 };
  /**
   * Holds 18 strings, and some values such as "/7", "/8" and "/11" appear more than once.
   */
  private static String[] resourcePaths = { "/7", "/13", "/7", "/14", "/8", "/15", "/8", "/16", "/9", "/17", "/8", "/18", "/10", "/19",
      "/11", "/20", "/11", "/21" };
  private static int activeMenu = -1;
  public static int gameSpeed = 1;
  public static int cameraX2 = 0;
  public static int cameraY = 0;
  private static int pickupTimer = 0;
  private static int pickupCount = 0;
  private static int bulletCount = 0;
  public static int diamondCount = 0;
  public static int ammo = 4;
  private static int dropCount = 0;
  private static int cooldown = 0;
  private static int chargeLevel = 0;
  /**
   * collisionRect, enemyKinds and cameraLimits each hold four ints, zero at load.
   */
  public static int[] collisionRect = new int[4];
  public static int[] enemyKinds = new int[4];
  public static int[] cameraLimits = new int[4];
  private static int maxCapacity = 15;
  private static Actor focusEntity = null;
  private static int focusDelay = 20;
  private static int shakeDur = 0;
  private static int idleTimer = 0;
  private static int shakeOffsetY = 0;
  private static int boundsLeft = 0;
  private static int boundsTop = 0;
  private static int boundsRight = 0;
  private static int boundsBottom = 0;
  static int focusOffsetX = 0;
  static int focusOffsetY = 0;
  public static int zoom = 0;
  public static int numEffects = 0;
  /**
   * Fixed at 30 slots; every slot is null until filled, and the array never grows, so storing at
   * index 30 or more throws ArrayIndexOutOfBoundsException.
   */
  public static Actor[] actorList = new Actor[30];
  public static int bossSpawns = 0;
  public static int missCount = 0;
  public static int comboMultiplier = 0;
  public static int baseSpeed = 20;
  public static int selectedIndex = 0;
  public static int goldCoins = 0;
  public static int actorCount = 0;
  /**
   * Fixed at 1500 slots, all null at load; actorCount starts at 0 and nothing shown keeps the two
   * in step.
   */
  public static Actor[] actors = new Actor[1500];
  public static int activeTimer = 0;
  /**
   * Fixed at 200 slots, all null at load, with effectCount starting at 0.
   */
  public static Actor[] effects = new Actor[200];
  public static int effectCount = 0;
  /**
   * Fixed at 450 slots, all null at load.
   */
  public static Actor[] particles = new Actor[450];
  static boolean attackFlag = false;
  private static Sprite bgmPlayer = null;
  private static int lastTargetId = -1;
  static int busyCount = -1;
  public static boolean inputLocked = false;
  private static int lastKind;
  private static int activeTicks;
  private static int activeIndex;
  static int choiceIndex = -1;
  static int choiceEnd = -1;
  static int choiceTimer = -1;
  static boolean alarmTriggered = false;
  private static int bloodLevel = 0;
  public static int bloodMode = 0;
  private static int flashAlpha = 60;
  public static int deltaTime = 0;
  private static Image overlayImage;
  private static int overlayX;
  private static int overlayY;
  public static int accumulator = 0;
  public static int maxVolume = 100;
  private static int progressBase = 50;
  private static boolean fullscreen = true;
  public static boolean hudDirty = false;
  public static int brightness = 1;
  private static int clearColor = 16777215;
  public static int cameraBias = 0;
  private static int charPos = 0;
  private static int charStep = 2;
  private static String statusText;
  private static int pauseCounter;
  private static int fireLevel = 0;
  private static int statusTimer = 0;
  public static byte[][][] mapLayers;
  public static short[] mapIndex;
  public static MapData mapData;
  /**
   * Holds 14 ints.
   */
  private static int[] frameOffsets = { 6, 6, 9, 2, 4, 4, 4, 4, 4, 6, 4, 2, 7, 2 };
  private static boolean flagAa = false;
  private static boolean musicPlaying = false;
  private static int jingleIndex = 0;
  public static int jingleMask = 0;
  private static int[] jingleData = { 572662306, 1145324612, -2004318072, -1431655766 };
  private static int lastDirection = -1;
  public static int selectedTab = 0;
  public static int[] checkpoints = null;
  private static int[] chunkData = null;
  private static byte[] audioData = null;
  private static int[] rewardList = null;
  private static int flagBits = 0;
  public static int activeEffects = 0;
  private static int overlayStep = 0;
  public static int tintMode = 0;
  public static int gravity = 0;
  private static Sprite dialogPanel;
  static Sprite ammoBar;
  private static Sprite cardSprite;
  private static Sprite coinSprite;
  private static Sprite arrowSprite;
  private static int quadCapacity = 5;
  private static int[][] mapGrid;
  private static int cellSize;
  private static boolean cursorVisible = false;
  public static boolean controlsInverted = false;
  private static int animSpeed = 0;
  private static int animTimer = 0;
  public static int fadeBand = 0;
  private static int bandColor = 0;
  private static int bandColorPrev = 0;
  private static Image bandImage;
  private static int bandScale = 0;
  static int[] jumpTable;
  static int[] runTable;
  static int[] animationIds;
  private static int[] heightMap;
  static int[] hpTable;
  static int[] mpTable;
  private static Sprite menuSprite;
  private static String hintText;
  private static int hintTimer;
  static int bestScore = -1;
  private static int previousLevel = -1;
  private static int depth = 1;
  private static int[] hitCounts;
  /**
   * Holds nine ints, zero at load.
   */
  static int[] timers = new int[9];
  private static Sprite cardOne;
  private static Sprite badgeSprite;
  private static Sprite cardThree;
  private static Sprite cardFour;
  private static int hoverIndex = 100;
  private static int comboTimer = 0;
  private static boolean pendingReset = false;
  private static int dashTimer = 0;
  private static int dashDirection = 0;
  private static int[] lineBuffer = null;
  static int cameraShiftX = 0;
  static int cameraShiftY = 0;
  /**
   * Starts at 3, the same as the lengths of axisValues and groupOffsets, though nothing shown ties
   * them together.
   */
  static int groupCount = 3;
  public static int[] axisValues = new int[3];
  public static boolean ambientOn = false;
  private static Sprite[] groupSprites;
  private static int groupBaseIndex = 0;
  private static int groupX = 0;
  private static int groupY = 0;
  /**
   * Symmetric about zero, with three entries.
   */
  private static int[] groupOffsets = { -60, 0, 60 };
  private static int[] groupScale = { -35, 35 };
  private static int[] dialogState;
  private static String dialogText = null;
  static Sprite logoSprite;
  /**
   * Holds two ints.
   */
  private static int[] slotCounts = { 300, 100 };
  public static boolean autoFire = true;
  public static boolean gameStarted = true;
  private static int[] levelOrder2 = { 1, 2, 3, 4, 5 };
  private static int jumpTimer = 0;
  private static int jumpHeight = -1;
  private static byte[] packedData;
  private static int[] palette;
  private static int cooldownA = 0;
  private static int cooldownB = 0;
  private static int lastSoundIndex = -1;
  private static int lastY = -1;
  private static int currentVolume = -1;
  /**
   * Null until assigned, like palette and packedData above it.
   */
  private static long[] lastPlayTimes;
  public static TouchKeyController achievements;
  public static boolean hasSpecial = false;
  public static boolean helpOpen = false;
  public static boolean exitPrompt = false;
  public static boolean saveConfirm = false;
  private static boolean cheatEnabled = false;
  public static boolean godMode = false;
  public static boolean noClip = false;
  public static boolean infiniteAmmo = false;
  private static int blinkTickA = 0;
  private static int blinkTickB = 0;
  private static boolean colliding = true;
  public static boolean recording = false;
  static boolean playbackReady = true;
  static boolean gameOver = false;
  /**
   * Takes a new action for the menu state. It clears input first, then leaves the state as it was
   * for the sentinel -1 or overwrites it otherwise. Only one action is held: a second call before
   * anything reads actionQueued replaces the first, so with calls of 3 then 5, menuState ends at
   * 5.
   */
  private static void queueAction(int action) {
    // Called before the sentinel check, so input is reset even when the action is -1 and nothing
    // gets queued.
    MathUtil.resetInput();
    
    // Only -1 is treated as no action; 0 and every other negative value are stored as ordinary
    // actions.
    if (action == -1) {
        return;
    }
    
    // Written before the flag is raised, so menuState already holds the new action whenever
    // actionQueued is seen true after this call.
    menuState = action;
    // Never cleared in this class; it stays true until other code resets it, and a repeat call
    // while it is already true just leaves it true.
    actionQueued = true;
}
}
