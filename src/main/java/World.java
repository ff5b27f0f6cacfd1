/*
 * Holds the game's shared world state as static fields: sprite pools with their counters, camera
 * and cursor positions, score, lives, timers, flags and fixed lookup tables. Because the class is
 * final and every member is static, one copy of this state is shared by every caller. The only
 * behaviour is setPendingState, which resets MathUtil's state and, for any state other than -1,
 * records the state and raises dimScreen. Static initializers run from top to bottom, so a field
 * whose initializer reads another field, such as levelStars or mapData, must stay declared below
 * the field it reads.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends MathUtil, so unqualified calls here such as indexOfName resolve first to members
 * inherited from it.
 */
public final class World extends MathUtil implements GameConstants {
	/**
	 * Starts true, so the world counts as active as soon as the class is initialized.
	 */
	static boolean active = true;
	private static boolean busy;
	private static boolean loaded;

	static Player player;
	public static Actor cameraTarget;
	static boolean playerCollidedA;
	static boolean dirty;
	static boolean fullScreen;
	static int cursorX;
	static int cursorY;
	static int pendingAction;
	static int scrollX;
	static int scrollY2;
	static Actor boardSprite;
	static Actor panelSprite;
	public static Chaser camera;
	public static Actor playerSprite;
	public static DialogBox dialog;
	public static Actor cursor;
	private static int lastScene;
	public static int frameCounter3;
	private static int pendingState;
	private static boolean dimScreen;
	private static boolean firstFrame;

	private static int animTick;
	private static int elapsedTicks;
	public static int activeLevel = 0;
	/**
	 * Only the outer array of 20 slots is allocated; every row stays null until something assigns
	 * it, so indexing a row first throws NullPointerException.
	 */
	public static int[][] angleTable = new int[20][];

	public static int levelIndex;

	private static TextRenderer currentMap = null;

	private static int frameCounter;
	private static boolean loopPaused;

	public static Image[] images;
	public static TextRenderer[] spriteSets;
	public static Animator cursorA;
	private static Animator cursorB;
	private static Animator cursorC;
	public static Animator cursorSprite;

	public static TextRenderer[] blockTypes;

	private static String currentText;
	private static int frameCounter2;

	private static long elapsedTime;
	private static short[] textWidths;
	private static boolean animating;
	public static int bonusCount = 0;
	private static int hintTimer = 0;
	/**
	 * Starts at -1, which differs from every value in layoutTable (0 to 8), so the first
	 * comparison against a real layout always sees a change.
	 */
	private static int lastLayout = -1;
	private static int holdTicks;
	private static int duration;
	private static int scrollY;
	private static int livesValue;

	private static boolean redrawPending;
	private static boolean finished;
	/**
	 * Fixed at 53 slots; an index of 53 or more throws ArrayIndexOutOfBoundsException.
	 */
	private static int[] flags = new int[53];
	/**
	 * Holds 24 entries, several of them -1, so a value read from here can't be used as an array
	 * index until it has been checked for -1.
	 */
	public static final int[] frameIndexMap = { 0, 1, -1, -1, -1, 23, 3, 4, 0, 6, -1, 25, 9, -1, 37, -1, 8, 29, -1, -1, 18, 33, 39, 48 };
	/**
	 * Eleven rows of three ints. The third column runs 0 to 8 over the first nine rows, then the
	 * last two rows hold 10 and then 9, so that column is not simply the row number.
	 */
	private static int[][] layerTable = {{0,0,0},{0,1,1},{0,2,2},{0,3,3},{23,0,4},{23,1,5},{33,0,6},{1,0,7},{1,1,8},{18,0,10},{37,0,9}};
	
	public static final int [] rowOffsets = {2};
	public static final int [] colOffsets = {0,37};
	public static final int [] dirOffsets = {0,33,32};
	
	public static final int[] keyCodesA = {14,5,12,22,20,21,24,30,34,38,17,40,41,42,44,45,46,37,8,50,52};
	public static final int[] typeFifteenFlags = {13,16,26,31,35,36,0,43,49};
	public static String[] labels = null;
	
	/**
	 * Starts at -1 like lastAction below, so the first real cursor position or action never
	 * matches the stored one.
	 */
	private static int lastCursorX = -1;
	private static int lastAction = -1;
	private static boolean cursorLocked = false;
	
	public static int level;
	private static int livesValue2;
	private static int[] itemCountsSource = {37,50,39,19,40,41,42,44,43};
	public static final int [] gridTable = {51,52,40,41,38,43};
	public static final int [] keyCodesD = {10,11};
	public static final int [] helpIds = {183,184};
	public static final int [] keyCodesF = {31,32,33};
	public static final int [] colStarts = {9,47,30,46};
	
	/**
	 * Nine -1 entries, the same length as itemCountsSource, hitTable, hitCounts and scoreTable,
	 * which keeps a shared nine-slot index in range for all of them.
	 */
	private static int[] colBuffer = {-1,-1,-1,-1,-1,-1,-1,-1,-1};
	public static boolean effectsEnabled;
	private static boolean updatePending;
	private static int menuIndex;
	public static int score;
	private static String statusText;
	public static int highScore;
	private static boolean statusVisible;
	private static int statusTimer;
	private static boolean firstUpdate = true;
	private static int viewX;
	private static int viewY;
	private static int viewWidth;
	private static int viewHeight;
	private static byte[] byteBufferA = null;
	private static byte[] byteBufferB;
	public static boolean levelComplete;
	static boolean gameOverShown = false;
	static boolean hudHidden = false;

	private static int fadeLevel = 0;
	private static Animator fadeAnim;
	private static int fadeX;
	private static int fadeY;
	private static int fadeStep = 8;
	private static int fadeTimer;
	private static int[] fadeColors;
	private static int fadeIndex;
	private static boolean confirmed = false;
	private static int maxItems = 2;
	private static int itemOffset = 0;

	public static boolean inputEnabled;
	public static boolean finished2 = false;
	private static boolean bonusUnlocked = false;
	public static boolean keyHeld = false;
	public static boolean levelLoaded = false;

	private static int stateA = 0;
	private static int stateB = 0;
	private static int stateC = 1;
	private static int stateD = 2;
	private static Animator arrowLeft;
	private static Animator arrowRight;
	public static boolean menuVisible = false;
private static Image backBuffer;
	private static Graphics backGraphics;

	private static int currentLevelStage = 0;
	public static final int [] layoutTable = {0,1,2,3,4,5,6,7,8};
	public static int frameTotal;
	private static Image foreImage;

	/**
	 * Ten entries; enabledFlags below has a matching ten, with only index 0 true at start.
	 */
	private static int[] levelSequence = {0,1,2,3,4,5,6,7,8,9};
	private static boolean[] enabledFlags = {true,false,false,false,false,false,false,false,false,false};

	private static int currentTab = 0;
	private static int cellSize = 8;
	/**
	 * Computed once at class initialization as 320 / 8 = 40; assigning cellSize later does not
	 * change this value.
	 */
	private static int gridWidth = 320 / cellSize;
	/**
	 * Sized from layoutTable's length, so it gets 9 entries. layoutTable must stay declared above
	 * this line, or the class won't compile.
	 */
	private static int[] levelStars = new int[layoutTable.length];
	/**
	 * Three slots per layout: 9 × 3 = 27 entries. Layout i therefore owns indexes 3i to 3i + 2.
	 */
	private static int[] cellFlags = new int[layoutTable.length * 3];

	private static int cellIndex = 0;
	private static int[] cellCounts = new int[3];
	public static int difficulty = 0;
	public static int playerMode = 0;
	public static boolean confirmed2 = false;
	public static int [] mapSize;

	private static byte[] mapLayout;
	private static byte[] scriptBytes;
	
	private static TextRenderer[] actorSprites;
	/**
	 * Nine entries with values 0 to 4, so a value read from here stays inside any table of at
	 * least five entries.
	 */
	public static final int[] hitTable = {0,0,1,1,2,1,3,4,4};
	public static boolean bossActive = true;
	private static int[] hitCounts = {1,1,0,0,0,0,0,1,1};
	private static String[] helpStrings = {"/7","/13","/7","/14","/8","/15","/8","/16","/9","/17","/8","/18","/10","/19","/11","/20","/11","/21"};

	private static int currentItem = -1;
	public static int difficulty2 = 1;
	public static int cameraX = 0;
	public static int cameraY = 0;
	private static int scoreA = 0;
	private static int scoreB = 0;
	private static int scoreC = 0;
	public static int credits = 0;
	
	/**
	 * Starts at 4 while lives starts at 0; nothing here sets one from the other.
	 */
	public static int maxLives = 4;
	private static int bonusA = 0;
	private static int bonusB = 0;
	private static int bonusC = 0;
	public static int[] anchors = new int[4];
	public static int[] clipBounds = new int[4];
	public static int[] followWeights = new int[4];

	private static int maxCount = 15;
	private static Actor currentSprite = null;
	private static int panSpeed = 10;
	private static int penaltyA = 0;
	private static int penaltyB = 0;
	private static int penaltyC = 0;
	private static int clampMinX = 0;
	private static int clampMinY = 0;
	private static int clampMaxX = 0;
	private static int clampMaxY = 0;
	static int focusOffsetX = 0;
	static int focusOffsetY = 0;

	public static int lives = 0;
	public static int cachedSpriteCount = 0;
	/**
	 * Each sprite pool is a fixed-size array (30, 1500, 200 and 450 slots) paired with a separate
	 * counter. Adding beyond a pool's length throws ArrayIndexOutOfBoundsException instead of
	 * growing the pool.
	 */
	public static Actor[] activeSprites = new Actor[30];
	public static int cloudCount = 0;
	public static int cooldown = 0;
	public static int itemCount = 0;
	public static int spawnRate = 20;
	public static int hitCount = 0;
	public static int activeCount = 0;
	public static int killCount = 0;
	public static Actor[] allSprites = new Actor[1500];

	public static int activeCount2 = 0;
	public static Actor[] effectSprites = new Actor[200];
	public static int dynamicCount = 0;
	public static Actor[] decorSprites = new Actor[450];

	static boolean blocked = false;
	private static Animator actionBar = null;
	private static int lastState = -1;
	/**
	 * Starts at -1 rather than 0, like hitTarget, endIndex and countdown below.
	 */
	static int deaths = -1;
	public static boolean quitRequested = false;
	private static int[] indexTable = new int[500];
	private static int orderCount = 0;
	private static int lastKey = 0;
	private static int idleTicks = 0;
	private static int idleState = 0;
	static int hitTarget = -1;
	static int endIndex = -1;
	static int countdown = -1;
	static boolean restartRequested = false;
	private static int flashLevel = 0;
	public static int flashMode = 0;
	private static int blinkTimer = 60;
	public static int flashTimer = 0;
	public static int shakeY = 0;
	private static Image backgroundImage;
	private static int fadeStep2 = 0;
	private static int flashColor;
	public static int lightLevel = 100;
	private static int maxVolume = 50;
	private static boolean showHud = true;

	public static boolean cameraSmoothing = false;
	public static int enemyCount = 1;
	private static int clearColor = 0xffffff;
	public static int backgroundOffset = 0;
	private static int comboTimer = 0;
	private static int comboLimit = 2;
	private static String comboText;
	private static int comboCount;
	private static int bossPhase = 0;
	private static int bossTimer = 0;
	public static byte[][][] animFrames;
	public static short[] animDurations;

	public static Dialog dialog2;
	/**
	 * Fourteen entries, each between 2 and 9.
	 */
	private static int[] animOffsets = {6,6,9,2,4,4,4,4,4,6,4,2,7,2};
	private static boolean animationDone = false;
	private static boolean animationQueued = false;

	private static int bufferIndex = 0;
	public static int keyMask = 0;
	/**
	 * Two of these four patterns, 0x88888888 and 0xaaaaaaaa, have the top bit set, so as Java ints
	 * they are negative. Signed comparisons such as < or > on them give different results than the
	 * hex digits suggest.
	 */
	private static int[] keyTable = {0x22222222,0x44444444,0x88888888,0xaaaaaaaa};

	private static int laneType = -1;
	public static int laneCount = 0;
	public static int[] laneX = null;
	private static int[] laneFrame = null;
	private static byte[] packedData = null;
	private static int[] laneSpeed = null;
	private static int flagBits = 0;
	public static int coinCount = 0;
	private static int offsetStep = 0;
	public static int alphaMode = 0;
	public static int alphaValue = 0;

	private static Animator backgroundMap;
	static Animator cursorSpriteB;
	private static Animator iconAnim;
	private static Animator faceAnim;
	private static Animator iconSpriteC;

	private static int gravity = 5;
	private static int[][] collisionGrid;
	private static int actionCount = 0;
	private static boolean fadeIn = false;
	public static boolean fading = false;
	private static int bombTimer = 0;
	private static int bombRadius = 0;
	public static int explosionCount = 0;
	private static int explosionTimer = 0;
	private static int explosionRadius = 0;
	private static Image explosionImage;
	private static int hitFlash = 0;
	static int[] popupIcon;
	static int[] colSums;
	static int[] diagSums;
	private static int[] diagBuffer;
	static int[] popupLife;
	static int[] popupTimer;
	private static Animator overlaySprite;
	private static String overlayText;
	private static int overlayTimer;
	static int overlayIndex = -1;
	private static int furthestStage = 1;
	private static int[] pickedOptions;
	/**
	 * Nine slots, matching the other nine-length tables such as hitTable.
	 */
	static int[] scoreTable = new int[9];
	static {
		// These arrays are locals of the static block, so none of them exists once the block
		// finishes.
		int[] pairIds = {1, 33};
		int[] stageNumbers = {1, 2, 3, 4, 5, 6, 7, 8, 9};
		int[] extraIds = {6, 7};
		// Indexed as [set][row][column]: two sets, four rows in each and eleven columns per row.
		// Columns 3, 5, 8 and 9 hold 0 in the second and fourth rows of both sets, and column 5 is
		// also 0 in the first row.
		int[][][] stageTimings = {
				{
				        {330,300,330,210,330,0,330,300,210,210,330},
				        {8,8,8,0,8,0,8,8,0,0,8},
				        {0,0,0,0,0,0,0,0,0,0,0},
				        {3,3,3,0,3,0,3,3,0,0,3}
				},{
				        {420,420,420,240,420,0,420,390,240,240,420},
				        {6,6,6,0,6,0,6,6,0,0,6},
				        {2,2,2,2,2,2,2,2,2,2,2},
				        {1,1,1,0,1,0,1,1,0,0,1}
		}};
	};

	private static Animator badgeAnim;
	private static Animator alarmAnim;
	private static Animator starAnim;
	private static Animator medalAnim;
	private static int badgeTimer = 100;
	private static int badgeCount = 0;
	private static boolean autoAdvance = false;
	private static int alarmTimer = 0;
	private static int alarmCount = 0;
	private static int[] alarmBuffer = null;
	static int alarmA = 0;
	static int alarmB = 0;
	static int slotCount = 3;
	/**
	 * Sized 3 to match slotCount's starting value. The array keeps length 3 even if slotCount is
	 * changed later, so an index of slotCount - 1 is only safe while slotCount is at most 3.
	 */
	public static int [] alarmValues = new int[3];
	public static boolean allowMove = false;

	private static Animator[] pendingItems;
	private static int bankIndex = 0;
	private static int bankCount = 0;
	private static int bankOffset = 0;
	/**
	 * A symmetric set of three values centred on 0.
	 */
	private static int[] angleValues = {-60,0,60};
	/**
	 * Two values, one for each side of a central position.
	 */
	private static int [] slotWidths = {-35, 35};

	private static int [] noticeParams;
	private static String dialogText = null;
	static Animator dialogAnim;
	private static String [] menuTexts = {"/24","/6"};
	/**
	 * Five rows of three ints: an id, the result of indexOfName on one of the two menuTexts
	 * entries, and a value (100 for the first three rows, 50 for the last two). indexOfName runs
	 * during class initialization, so any World field it reads that is declared below this line
	 * still holds its default value. menuTexts must stay declared above this line.
	 */
	private static int[][] mapData={{0,indexOfName(menuTexts[0]),100},{1,indexOfName(menuTexts[0]),100},{33,indexOfName(menuTexts[0]),100},{1,indexOfName(menuTexts[1]),50},{2,indexOfName(menuTexts[1]),50}};
	public static boolean autoFire = true;
	public static boolean autoMode = true;

	// Resets first; a state of -1 only resets and queues nothing.
	private static void setPendingState(int state) {
		MathUtil.resetState();
		if(state == -1) return;
		pendingState = state;
		dimScreen = true;
	}
	/**
	 * Five entries; introIndex starts at -1, one below the first valid index.
	 */
	private static int[] introSounds = {1,2,3,4,5};
	private static int introTimer = 0;
	private static int introIndex = -1;
	private static int ambientCooldown = 0;
	private static int cooldownB = 0;
	private static int[] indexBuffer;
	private static int lastSound = -1;
	private static int prevSound = -1;
	private static int lastVolume = -1;
	private static byte[] byteBufferC;
	private static int[] orderBuffer;
	private static long[] soundTimes;
	/**
	 * Fixed at 50 flags, all false at start.
	 */
	private static boolean[] usedFlags = new boolean[50];
	public static InputHandler displayCanvas;

	public static boolean bannerShown = false;
	public static boolean bonusShown = false;
	public static boolean tutorialShown = false;
	public static boolean achievementShown = false;
	private static boolean pendingAlert = false;
	public static boolean bossIntroShown = false;
	public static boolean alertShown = false;
	public static boolean demoMode = false;

	private static int blinkPhase = 0;
	private static int blinkPhase2 = 0;

	private static boolean vibrationEnabled = true;
	public static boolean exitRequested = false;

	static boolean musicEnabled = true;
	static boolean soundPlaying = false;

}
