/*
 * Holds the game's shared runtime state as static fields: the player and dialog references, entity
 * pools, level progress and unlocks, score, lives and HUD values, camera, fade and palette values,
 * loading progress and a set of debug toggles. Other classes read and write most of these fields
 * directly, so the values are shared through the class itself rather than passed between calls,
 * and nothing in the class guards concurrent access. A static initializer fills in defaults and
 * fixed lookup tables once, when the class is first initialized. The one method, queueLevel,
 * resets through MathUtil and then records a level number and a dim-screen flag for later pickup.
 *
 * Final and made only of static members. Extending MathUtil lets code here call the inherited
 * static helpers, such as resetState, without naming a class.
 *
 * Drives a state machine in which one entry point receives a numbered message and acts on it for
 * whichever state `focusIndex` currently selects. By the code, message 0 sets a state up, 1
 * advances its logic, 2 draws it, 3 tears it down, and 4 and 5 clear and set `inMenu`. The boot,
 * title, transition/loading and in-level states are handled inline, and every other state number
 * is passed on to its own handler. States move forward by calling `queueLevel` with the next state
 * number, and each handler reads and writes the shared static fields below. Exceptions thrown by
 * any handler are caught inside the dispatcher, so a failing state never propagates to the caller.
 *
 * All game state lives in static fields, so every handler and every state number works on the same
 * single set of values. `MathUtil` statics are still called with their class name even though this
 * class extends it.
 *
 * Runs a per-frame game loop: update() advances staged state, reads the keys and follows a cheat
 * key sequence, and render() paints the HUD plus optional heap, FPS and cheat-status bands. State
 * changes are staged: setting dimScreen makes the next update() send message 3, move focusIndex
 * into pendingAction and adopt pendingState, and then initPending sends message 0 with the frame
 * counters reset. showNotify() arms lastKey and actionDelay so that update() plays a sound after a
 * delay for certain focus states. Static helpers build a 55-entry flag table from packed records
 * and load a string table from an archive entry.
 *
 * Loads and releases the game's resources in small numbered steps, so that loading can be spread
 * over many calls. runPhase reads the static mode and fadeTimer fields and performs only the one
 * step they select. Mode 0 loads menu sprites, fonts, menu pages, sound timeouts and a splash
 * image. Mode 1 frees menu sprites, then loads a level's tables, tile layers, map sizes, collision
 * bytes, animation sets, entities and sounds. Mode 2 unloads the level again. Archives are opened
 * in one step and closed in a later one, so the steps must run in ascending order within a mode.
 *
 * Runs the game's shared screen and session logic through static state: it draws the bottom HUD
 * and action prompt, steps the fade between screens, animates a two-choice dialog, and stores
 * progress and per-level snapshots in byte buffers. updateFade watches phase and, once a fade-out
 * ends, queues the next screen or flips into a fade-in; the draw methods rely on needsRedraw,
 * which fades and selections set. Progress lives in saveBuffer, whose layout comes from
 * saveSize, scoresOffset and flagOffset. loadProgress creates that buffer and so must run before saveProgress. Level
 * snapshots live in configData, filled by saveLevelState and checked by hasSavedLevel.
 *
 * Every member is static; extending MathUtil lets the code call drawing, key, string and record
 * helpers such as setColor, bufferGraphics and tileAt without qualifying them.
 *
 * Runs a set of menu screens, each a handler that takes an event code: 0 sets the screen up, 1
 * runs one frame of input logic, 2 paints, 3 stores the list cursor in listMenu.slotStarts and 4
 * clears deviceVariant. All state is static and shared between handlers. A handler asks for a
 * screen change by setting phase to 4 with nextScreen, or by calling queueLevel. mpMax records
 * which screen to return to. A yes/no prompt is opened with beginSelection; its answer comes back
 * through gameOver, selectedIndex and deviceVariant and is read on the next logic frame. The page
 * viewers share initPaging, scrollPages and drawPageIndicator, which move through wrapped text
 * page by page.
 *
 * Every member is static, so all screen handlers read and write one shared set of menu state.
 *
 * Runs several menu screens of a MIDP game and reloads a level from saved data. Each screen
 * handler takes a step code: 0 sets up soft keys, fade and list contents; 1 reads input through
 * checkFlags and picks the next screen by setting phase and nextScreen or by calling queueLevel; 2
 * redraws; 3 and 4 release or reset state for that screen. The handlers share static fields, so a
 * dialog opened with beginSelection is resolved on a later step-1 call that tests gameOver and
 * then selectedIndex and deviceVariant. loadGameState loads the level's collision data and then either
 * rebuilds the player and entities from configData and compressedData or spawns them fresh from
 * compressedData.
 *
 * Holds the game's shared state in static fields and supplies the screen routines that read and
 * write it. drawUnitInfo lays out one unit's information panel, at a horizontal offset, from the
 * text table and sprite sheets. releaseTitleImages tears everything down through
 * resetGameState(true) and then releaseLevelResources. The two confirm handlers are each stepped
 * with 0, 1 and 2 (set up, handle input, draw), and they leave by setting phase to 4 and a
 * nextScreen. The screen-mode value lives in the field screenMode: setScreenMode and panTo change
 * it, and getScreenMode returns it.
 *
 * Keeps the game's shared static state and runs the per-frame camera plus the spawning of
 * projectiles, effects and ambient creatures. updateCamera picks a target point for the camera
 * mode held in screenMode and eases viewX/viewY toward it through computeStep. It then clamps
 * the result to bounds from mapSize or the layerValues overrides and pushes it to the MediaEngine
 * layers. Finally it rebuilds the colorTable and defenseBuffer rectangles that isNearCamera tests
 * entities against. The spawn methods fill a short init array and hand it to Actor.create. The
 * queueSceneCue family sets entityCount2 or effectCount first, and queueSceneCueFull reads and
 * resets them.
 *
 * Static game core that holds the shared world state: an entity pool kept sorted by owner id,
 * three per-frame lists built from it, a tile map, input helpers, fade and transition state, and
 * parsed animation scripts. updateEntities compacts the pool when auxFlag is set. It then
 * fills effectPool, ordered by isLowerPriority, activeSprites with type-2 entities, and
 * enemyList with entities that pass canInteract. World coordinates are fixed-point with 8
 * fractional bits and become screen pixels by subtracting the layer 1 offset. Every key query goes
 * through checkFlags, which turns a bitmask into key codes.
 *
 * Runs the game's screen effects and HUD: background particles, a box blur, sprite alpha scaling,
 * a timed fade with masked clip rects, and the heads-up display with score popups. All state is in
 * static fields, so initSprites must run before updateSprites and drawSprites, and initPopups
 * before drawPopups. A fade starts with startFade, advances once per tick in updateFade and ends
 * in stopFade. While it is active, addClipRect records rectangles that buildClipPixels copies from
 * the screen, taking alpha from a mask, and drawClipRects draws back. HUD bars are drawn by
 * narrowing the clip with MathUtil.setClip, letting a ListMenu page draw into it, and restoring
 * the full 240x320 clip.
 *
 * Runs several game screens as per-frame step functions, where step 0 sets a screen up, 1 updates
 * its logic, 2 draws it and 3 tears it down, and queueLevel(n) hands control to another screen.
 * The level-complete screen turns the counters gathered during play into objective flags, saves
 * progress with the next level already applied, and fades to black over the frozen back buffer.
 * The round screen then uses objectiveCount from that pass to reveal one typed message and one
 * medal per objective met, before moving currentLevel to its successor and queuing the next
 * screen. keyCodes serves as the level order throughout: a level found at index k is followed by
 * the level at k + 1. A blurred pulse of the back buffer and an intro hint with its own progress
 * animation share the same static state.
 *
 * Runs several screens of a static, frame-driven game loop, each handler taking a state code (0
 * sets up, 1 does per-frame logic, 2 paints, 4 restores). It also draws entity frames as
 * flat-coloured silhouettes, and runs a key-sequence prompt: resetSprites builds one animation per
 * expected key, advanceSprites checks input against it, and drawSprites shows the keys still
 * pending. A typed-out text overlay follows the same pattern: setText fills textState, drawText
 * advances and fades it each frame, and clearText ends it. Sound requests go through startSound,
 * which picks one of three channels by sound id and priority. All state is shared through static
 * fields, so these calls must run on the single game thread in that order.
 */
import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 메인 게임 클래스
public final class Game extends MathUtil {

    // Game state
    static boolean enabled = true;

    /**
     * Chooses what handlePauseMenu step 0 does: when true it opens dialog 8 and sets gameWon; when
     * false it switches sound and music on straight away and shows no dialog.
     */
    private static boolean active2 = true;

    /**
     * Fields declared without an initializer keep the language defaults (null, 0 or false) until
     * some caller assigns them, so player, currentDialog, images and similar references can be
     * null.
     *
     * Positions of the player and the other entities are fixed point with 8 fractional bits: `posX
     * >> 8` gives pixels, and 20 pixels is 5120.
     */
    static Player player;

    /* ===== state ===== */
    public static Actor currentDialog;

    static boolean playerInside;

    static boolean dirty;

    static boolean levelLoaded;

    static int scrollX;

    static int lives;

    static int frameCount;

    static int keyState;

    static int frameCounter2;

    static Actor bossSprite;

    static Actor bottomMenuEntity;

    public static Creature chaser;

    public static Actor enemy;

    /**
     * Held while a dialog runs; each in-level update calls its `update`, and the field is set to
     * null once `isActive` is false or the dialog is skipped.
     */
    public static TransitionEffect activeDialog;

    public static Actor focusEntry;

    static int pendingAction;

    public static ListMenu hud;

    /**
     * Number of the state that the dispatcher switch in `handleMessage` routes each message to.
     */
    public static int focusIndex;

    /**
     * Main-menu painting stops after the header unless this is -1.
     */
    private static int pendingState;

    private static boolean dimScreen;

    private static boolean initPending;

    private static int fillLevel;

    private static int elapsedTime;

    public static int menuIndex = 0;

    /**
     * Twenty row slots, each null until assigned. Reading hitBoxes[i][j] before row i is set
     * throws a NullPointerException.
     *
     * Rectangles for background areas, the first `bufferCount` of which are used. Indices 0 to 3
     * hold left, top, right and bottom in fixed point, and index 4 holds the vertical offset at
     * which `backBuffer` is drawn inside the area.
     *
     * Filled by loadEntities with one five-int box per qualifying type-104 entity; bufferCount is
     * the next free slot, and entries past the 20 slots are not possible without an exception.
     *
     * resetGameState(true) swaps this for a fresh 30-slot array, so its length after a full reset
     * differs from the 20 it starts with.
     */
    public static int[][] hitBoxes = new int[20][];

    public static int bufferCount;

    // State values the actor/player/script code keeps on the main class (Game itself does not read them).
    static boolean alarm; // Actor (shot update)
    static int alarmDelay; // Actor (shot update)
    static boolean altAnimsEnabled; // Player (alternate finishing anims)
    static boolean alternateMode; // Actor
    static int[] areaBounds = new int[4]; // Actor (rect test)
    static int billboardTimer; // Actor
    static boolean blockingEnabled; // Actor
    static int boostX; // Player (integrateMotion)
    static boolean bossShielded; // Actor (hits on the type-5 actor)
    static int bulletMode; // Actor
    static int cameraDx; // Actor (bonus zone)
    static int cameraDy; // Actor (bonus zone)
    static boolean cameraFrozen; // TimelineTrack (cmd 28)
    static int cameraLock; // Player (mount cursor)
    static int cameraVelX; // Actor (bonus zone)
    static int cameraVelY; // Actor (bonus zone)
    static boolean chaseEnabled; // Actor
    static boolean cutscene; // Player (shouldTickInput)
    static Actor cutsceneFocus; // TimelineTrack (cleared when the main track ends)
    static int dialogState; // Actor (0/1 = quiet)
    static boolean directionalFalls; // Actor
    static Actor enemyCreator; // Actor
    static int eventTimer; // Actor, TimelineTrack
    static int exitPhase; // Actor (level-exit zone)
    static boolean extendedMode; // Actor
    static int fadeRed; // TimelineTrack (event 112)
    static int fadeGreen; // TimelineTrack (event 112)
    static int fadeBlue; // TimelineTrack (event 112)
    static boolean flashPending; // Actor
    static int forcedDrift; // Actor (shots pushed sideways)
    static boolean fullPalette; // Actor
    static boolean fullSprites; // Actor
    static int gamePhase; // Actor (patrol)
    static int gameState; // Actor
    static Actor gate; // Player (blocking actor)
    static Actor heldActor; // Actor
    static boolean hideIndicators; // Actor
    static boolean highDetail; // Actor
    static int holdTimer; // TimelineTrack
    static boolean hudHidden; // TimelineTrack (cmd 18)
    static int inputLock; // Player
    static int landingCooldown; // Player (16 on landing)
    static int lockFrames; // Player (state 1)
    static boolean lockInput; // Player (set when weapon 3 is taken)
    static boolean locked; // Player (no attack input while set)
    static int[] mapData = new int[4]; // Player (charge zone rect)
    static int markerCount; // Actor (entries of markerX in use)
    static int[] markerX; // Actor (read only below markerCount)
    static boolean menuOpen; // Actor
    static int nextMenu; // TimelineTrack (5 or 32 after a cutscene)
    static Actor pendingBox; // Player (cleared on state 34)
    static int pendingDelay; // Actor
    static int pendingEvent; // Actor
    static Actor pendingTarget; // Actor (thrust hit test)
    static int[] playArea = new int[4]; // Actor (rect test)
    static int playerTeam = 1; // Player (auto-target); actors keep team 0, so every soldier is a foe
    static int remaining; // Actor (count)
    static int respawnX; // TimelineTrack (cmd 18)
    static int respawnY; // TimelineTrack (cmd 18)
    static int[] roomBounds = new int[4]; // Actor (fixed-point rect)
    static boolean roomChanged; // Actor
    static int scrollDx; // Actor
    static int scrollDy; // Actor
    static boolean scrollLocked; // TimelineTrack (cmd 5)
    static int selection; // Actor
    static int shakeTimer; // Player (scene step timer)
    static boolean skipPending; // TimelineTrack
    static int[] solidMap; // Actor (isWalkable)
    static int spawnX; // TimelineTrack (cmd 4)
    static int spawnY; // TimelineTrack (cmd 4)
    static int stageParam; // Actor (record load)
    static boolean switchUnlocked; // Actor
    static Actor teleportTarget; // Actor (warp zone)
    static int tiltX; // Player
    static int tiltY; // Player
    static boolean trackThreats; // Player
    static int trailLength; // Actor (isNearTrail)
    static boolean variantsEnabled; // Actor
    static int warpTarget; // TimelineTrack ((b << 16) | c)
    static boolean warping; // Player
    static int zoneCount; // Actor (entries of zones / zoneBoxes in use)
    static int[][] zones; // Actor (read only below zoneCount)
    static int[][] zoneBoxes; // Actor (read only below zoneCount)
    static int zoneLeft; // Actor (type-104 kind 19)
    static int zoneTop; // Actor (type-104 kind 19)
    static int zoneRight; // Actor (type-104 kind 19)
    static int zoneBottom; // Actor (type-104 kind 19)
    static int[] actorKinds = new int[21]; // Actor (one per type-4 kind, as enemyTypes)
    static int[] itemKinds = new int[21]; // Actor (one per type-4 kind, as enemyTypes)
    static int[] itemSpriteIds = {0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}; // Actor (one per type-4 kind, as enemyTypes; kind 1, the flyer of spawnFlyer, takes set 4)
    static int[] kindTable = new int[21]; // Actor (one per type-4 kind, as enemyTypes)
    static int[] typeCategory = new int[21]; // Actor (one per type-4 kind, as enemyTypes)
    static int[] monsterSpriteIds = new int[3]; // Actor (one per type-0 kind, as specialCells)
    static int[] objectSpriteIds = new int[1]; // Actor (one per type-3 kind, as safeCells)

    /**
     * Explicit declaration initializers like this one run in textual order, before the static
     * block further down.
     */
    private static Image backBuffer = null;

    private static int cameraX;

    private static boolean inMenu;

    public static Image[] images;

    public static SpriteData[] sprites;

    public static MediaEngine camera;

    private static MediaEngine fontSmall;

    public static MediaEngine effect;

    public static SpriteData[] animFrames2;

    private static String currentText;

    /**
     * +1 while elapsedTicks counts up to 300, -1 while it counts down to 0, and 0 when no fade is
     * running.
     */
    private static int fadeDirection;

    /**
     * Fade progress in frameDelta units, kept between 0 and 300 by updateFade.
     *
     * Set back to 0 on each screen init and whenever a prompt answer is handled.
     */
    private static long elapsedTicks;

    private static short[] textWidths;

    private static boolean needsRedraw;

    private static int fpsFrames;

    /**
     * comboCount holds the last FPS measurement shown by render().
     */
    private static int comboCount;

    private static long fpsTimestamp;

    /**
     * Text under the scoreboard and the tutorial is drawn only while this is below 32; at 32 or
     * more it is reset to 0 instead.
     */
    public static int debugMode = 0;

    /**
     * A lastKey of -1 means no sound is pending; actionDelay is the number of frames still to
     * wait.
     */
    private static int actionDelay = 0;

    private static int lastKey = -1;

    // level title drawn on the round screen
    /**
     * Picks the fade length when the transition screen is entered, and chooses between drawing the
     * buffered image and a black fill in its paint step; the transition exit sets it to 3.
     */
    private static int mode;

    // Flag indicating screen needs redrawing
    /**
     * State that the transition screen queues when it finishes; it is set back to -1 once it has
     * been queued.
     *
     * Target screen id; handlers set it together with phase = 4.
     *
     * Target set by the confirm handlers alongside phase 4: 10 or 8 from updateConfirmScreen, 14
     * or 13 from updateConfirmOverlay.
     */
    private static int nextScreen;

    /**
     * Counts paint calls on the transition screen and sets the progress bar width against
     * `fadeDuration`.
     */
    private static int fadeTimer;

    private static int fadeDuration;

    private static boolean confirmed;

    private static boolean fadeDone;

    /**
     * Fifty-five counters, all zero at start.
     *
     * One entry per animation set 0..54; mode 1 skips loading set idx when flags[idx] != 1, unless
     * the set is always loaded or the level needs it.
     */
    private static int[] flags = new int[55];

    /**
     * Twenty-four entries, and -1 marks an index with no mapping (indices 2, 3, 4, 10, 13, 15, 18
     * and 19). For example, indexTable[5] is 24 and indexTable[2] is -1, so a caller must
     * test for -1 before using the result as an index.
     *
     * Indexed by record type; -1 means that type sets no flag.
     */
    public static final int[] indexTable = {0, 1, -1, -1, -1, 24, 3, 4, 0, 6, -1, 26, 9, -1, 38, -1, 8, 30, -1, -1, 19, 34,
            40, 51};

    /**
     * Rows of three. Every value in the first column (0, 24, 34, 1, 19, 38) also appears in
     * indexTable. The second column stays between 0 and 3. The third column holds 0 through 10
     * exactly once each, with 9 and 10 in swapped order in the last two rows.
     *
     * Each row is {animation set index, part number, archive entry}; mode 1 step 70 uses it to
     * attach extra parts to sets that are already loaded, e.g. {24, 1, 5} gives set 24 part 1 from
     * entry 5.
     */
    private static int[][] layerTable = {{0, 0, 0}, {0, 1, 1}, {0, 2, 2}, {0, 3, 3}, {24, 0, 4}, {24, 1, 5}, {34, 0, 6},
            {1, 0, 7}, {1, 1, 8}, {19, 0, 10}, {38, 0, 9}};

    /**
     * Single-entry and short lists used as membership sets. Value 0 sits in both effectSpriteIds and
     * specialCells, so a check against each list can match the same cell.
     *
     * The per-type lookup tables map a record's index to a flag slot, and a negative entry means
     * no flag.
     */
    public static final int[] safeCells = {2};

    public static final int[] effectSpriteIds = {0, 38};

    public static final int[] specialCells = {0, 34, 33};

    /**
     * Declared final without a value, so the static block must assign it exactly once; the same
     * holds for itemTypes, actionCodes, hitbox and levelTable.
     */
    public static final int[] enemyTypes;

    public static final int[] itemTypes;

    public static String[] labels;

    private static int cursorX2;

    private static int bottomPanel;

    private static boolean clipped;

    /**
     * A non-zero value starts a fade-out; when the fade-out ends, updateFade picks the follow-up
     * action from this value and resets it to 0.
     */
    public static int phase;

    /**
     * Chooses which setting the toggle menu edits: 1 is hasSound, 2 is musicEnabled, 3 is
     * soundEnabled.
     *
     * Selects which setting the on/off screen in handleMainMenu edits: 1 is hasSound, 2 is
     * musicEnabled, 3 is soundEnabled; any other value leaves all three unchanged.
     */
    private static int hpMax;

    /**
     * Screen to come back to. The options menu returns here on back, and only a value of 8 stops
     * its confirm from starting a game.
     */
    private static int mpMax;

    private static int[] keyCodes2;

    private static int[] extraEffectIds;

    private static int[] valueTable;

    /**
     * Loaded into ListMenu as the confirm menu's entries; items 183 and 184 are told apart when
     * read back.
     */
    private static int[] armorIds;

    public static final int[] actionCodes;

    private static int[] emptySlots;

    private static int[] slotAssignments;

    /**
     * While true, step 2 of handleStageSelect and handlePauseMenu draws the dialog through
     * updateDialog instead of the normal screen content.
     */
    private static boolean gameWon;

    /**
     * Tested at the start of step 1. When it is set, the handler clears it and acts on selectedIndex
     * and deviceVariant before it reads any list input.
     */
    private static boolean gameOver;

    private static int deviceType;

    private static int selectedIndex;

    private static String menuLabel;

    /**
     * Dialog choice. A value of 1 is drawn as option 0 and is treated as the accepting answer; any
     * other value is drawn as option 1.
     */
    private static int deviceVariant;

    private static boolean hasSpecialKey;

    private static int brightness;

    private static boolean helpOpened;

    /**
     * Compared with 32 + brightness so that initSlide runs again only when the dialog that is
     * set up does not match.
     */
    private static int dialogTarget;

    /**
     * Dialog animation state: 2 while sliding in, 3 or 4 once the dialog is shown.
     */
    private static int lastMode;

    private static int cursorX;

    private static int cursorY;

    /**
     * saveBuffer, configData and saveBuffer2 are raw byte storage with no shown layout, and
     * saveBuffer starts out null.
     *
     * Progress record whose size and offsets come from saveSize, scoresOffset and flagOffset; byte 0 equal to 1 marks it
     * valid.
     */
    private static byte[] saveBuffer;

    /**
     * Always 23468 bytes once allocated; slots that are never written stay filled with -1.
     */
    private static byte[] configData;

    // Level state buffer
    public static boolean soundEnabled;

    static boolean showBanner;

    /**
     * bitFlags holds the steps of the cheat key sequence in order; bitMasks indexes match the
     * argument passed to toggleFeature().
     */
    private static int[] bitFlags;

    private static int[] bitMasks;

    private static String[] menuLabels;

    private static boolean canFire;

    private static int cheatIndex;

    private static boolean cheatActive;

    private static boolean godMode;

    public static boolean bossAlive;

    private static boolean featureTwo;

    private static boolean featureFive;

    public static boolean featureFour;

    private static boolean featureThree;

    private static boolean featureSix;

    /**
     * Message shown after a cheat toggle; cheatIndex2 is set to 30 with it.
     */
    private static String cheatCode;

    private static int cheatIndex2;

    /**
     * Key masks of the first main-menu key sequence; paletteIndex counts how many have been
     * matched in a row.
     */
    private static int[] hitboxSizes;

    /**
     * Key masks of the second key sequence, matched in order and tracked by downKeyIndex.
     */
    private static int[] downKeyCodes;

    private static int paletteIndex;

    private static int downKeyIndex;

    private static int[] debugColors;

    // Color palette for tile rendering
    /**
     * Loading progress is spread over dialogIndex, animTick, pageListIndex and optionFlag. Only
     * dialogIndex, fadeLevel and optionFlag get explicit starting values below.
     */
    static boolean levelLoaded2;

    private static boolean fullVersion;

    /**
     * Main-menu sub-state: 0 while menuWidget plays its intro, 1 once the menu accepts input.
     */
    private static int dialogIndex;

    private static MediaEngine menuWidget;

    private static int pageIndex;

    private static int pageCount;

    /**
     * Page size, in the units returned by wrapText, and the step for animTick. initPaging divides
     * by it, so it must be nonzero first.
     */
    private static int fadeLevel;

    /**
     * Offset into the current text that drawWrapped starts from; always a multiple of fadeLevel.
     */
    private static int animTick;

    /**
     * First wrapText value for each page-viewer text, from text id 100 upward.
     */
    private static int[] columnWidths;

    private static int pageListIndex;

    private static boolean optionFlag;

    /**
     * Scroll step for the help text in pixels per update: 2 by default, 4 and -2 while the
     * matching checkFlags(0, ...) masks are met.
     */
    private static int gridSize;

    /**
     * Holds textWidths[0] from the help layout and is used as the line count when the scroll limit
     * is computed.
     */
    private static int gridX;

    private static boolean exitRequested;

    /**
     * Holds playerSpeed or enemySpeed while the level carousel is sliding, which also gives the
     * slide direction. A value of 0 means no slide is running.
     */
    private static int gridOffsetX;

    private static int playerSpeed;

    private static int enemySpeed;

    private static int stepShift;

    private static MediaEngine background;

    private static MediaEngine foreground;

    public static boolean gameOver2;

    private static Image backBuffer2;

    private static Graphics backGraphics;

    private static int savedLevel;

    /**
     * Maps each carousel position to an index into levelUnlocked; its length is the number of
     * carousel pages and page dots.
     */
    public static int[] hitbox;

    private static int bonusCount;

    private static Image captionImage;

    private static int[] keyCodes;

    /**
     * Indexed through hitbox, not by unit number directly; false draws the portrait in
     * style 1 with a lock frame over it.
     */
    private static boolean[] levelUnlocked;

    /**
     * Counts the updates of the current slide. It is set back to 0 on the first idle update after
     * gridOffsetX is cleared.
     */
    private static int slideFrames;

    private static int slideDuration;

    private static int slideStep;

    /**
     * Per unit; 0 draws score frame 4 and leaves the first objective unchecked, any other value n
     * draws frame n + 4.
     */
    private static int[] levelScore;

    /**
     * Holds three entries for each entry of levelScore, saved as shorts from
     * scoresOffset.
     *
     * Three entries per unit; drawUnitInfo reads only offsets 1 and 2, since the first check comes
     * from levelScore.
     */
    private static int[] objectiveDone;

    // completion flags per level, three objectives each
    private static int objectiveCount;

    private static int[] objectiveFlags;

    // current level number
    // objectives met on the level just finished
    /**
     * currentLevel and gameMode both start at 0. Arrays sized by hitbox hold nine entries,
     * so a level index above 8 would overflow them.
     */
    public static int currentLevel;

    public static int gameMode;

    private static boolean completedAll;

    /**
     * Eleven map metrics computed in mode 1 step 7 from the tile layer sizes, with 20-pixel tiles
     * and a 240 by 320 view.
     *
     * [0] and [1] are the map width and height in tiles; [2] and [3] are the pixel limits that
     * tileAtPixel checks before dividing by the 20-pixel tile size.
     */
    public static int[] mapSize;

    /**
     * Row-major tile cells at index x + y * mapSize[0], holding the tile kind minus one, since
     * both readers add 1.
     */
    private static byte[] collisionData;

    /**
     * Holds the level's entity records: for each record, a length byte followed by that many
     * little-endian shorts.
     */
    private static byte[] compressedData;

    private static SpriteData[] actorLayers;

    public static int[] levelTable;

    public static boolean hasPowerup;

    private static int[] levelWorlds;

    /**
     * Holds two archive names per level: index currentLevel*2 holds the actor sprites and
     * currentLevel*2+1 holds the map data.
     */
    private static String[] levelNames;

    /**
     * Holds the current screen mode, not a count: getScreenMode returns it, setScreenMode writes
     * values below 15, and panTo forces 8.
     */
    public static int screenMode;

    /**
     * Camera x in whole units (positions are shifted right by 8), written by updateCamera and used
     * as the left edge of every view rectangle.
     */
    public static int viewX;

    public static int viewY;

    private static int bgOffset;

    static int scrollY;

    private static int bgScrollY;

    /**
     * Vertical offset for the scripted background scroll; when it is positive, the camera position
     * is added and `viewX` is used for the horizontal offset.
     */
    public static int bestTimeB;

    public static int bgScrollStep;

    static int hitCount;

    private static int comboTimer;

    private static int currentIndex;

    // view bounds: [0] left, [2] right, [3] bottom
    /**
     * Visible area, tested against entity and background rectangles to decide what counts as on
     * screen and what gets drawn.
     */
    public static int[] colorTable;

    /**
     * Wider test rectangle around the view, stored as min x, min y, max x, max y shifted left by
     * 8, and read by isNearCamera for kind 9 entities.
     *
     * Rectangle that canInteract tests against entity bounds.
     */
    public static int[] defenseBuffer;

    /**
     * Optional camera bounds as min x, min y, max x, max y. A zero entry leaves the matching
     * mapSize bound in force.
     */
    public static int[] layerValues;

    /**
     * The screen mode panTo saw just before it switched to 8.
     */
    private static int maxRetries;

    private static Actor chaseTarget;

    private static int panStep;

    /**
     * While `shakeOffsetX` or `shakeOffsetY` is nonzero, this counts down once per update; both offsets are
     * zeroed when it is no longer positive.
     *
     * While positive, setShake ignores new positions; clearShake sets it back to 0.
     */
    static int shakeTicks;

    private static int shakeOffsetX;

    private static int shakeOffsetY;

    private static int spawnCounterD;

    private static int spawnCounterE;

    private static int spawnCounterF;

    private static int spawnCounterG;

    static int enemyKills;

    static int frameCount2;

    /**
     * Frame countdown that keeps the mode 1 horizontal follow active while it is above zero; mode
     * 8 sets it to 32 when it hands over to mode 1.
     */
    public static int spawnCount;

    public static int mapScrollX;

    /**
     * Pools sized once in the static block and never grown here, so the paired count fields are
     * the only record of how many slots are in use.
     *
     * Holds at most 30 type-2 entities, in pool order, rebuilt by updateEntities.
     */
    public static Actor[] activeSprites;

    /**
     * Number of live slots at the front of entityPool; addEntity caps it at 1500.
     */
    public static int bulletCount;

    /** Flyers spawned by spawnFlyer in this level (at most two). */
    private static int flyerCount;

    public static int entityCount2;

    public static int effectCount;

    public static int activeEntities;

    public static int entityCount;

    public static int enemyCountTotal;

    public static int deadEnemyCount;

    public static Actor[] entityPool;

    public static int activeObjects;

    public static Actor[] effectPool;

    public static int effectCount2;

    public static Actor[] enemyList;

    static boolean bossWave;

    /**
     * Scripted fire: while set, actors shoot at (Actor.mode, Actor.targetTileY) until Actor.hitCount
     * runs out. Cleared with those three in resetGameState.
     */
    static boolean scriptedMode;

    /**
     * Drift pair in fixed point: script commands 2 and 3 set it, the player's scroll code tests
     * driftX == 0 and zeroes both.
     */
    static int driftX;

    static int driftY;

    private static MediaEngine targetMarker;

    /**
     * Id of the last target the marker animation was started for; -1 forces a restart on the next
     * matching frame.
     */
    private static int lastTargetId;

    static int hintTimer;

    public static boolean auxFlag;

    private static int heldKey;

    /**
     * With heldKey, this gates checkFlags mode 3: a hit counts only on heldKey while keyRepeat is
     * below 5.
     */
    private static int keyRepeat;

    static int targetX;

    static int targetY;

    /**
     * Pacing of the full-screen text card. 0 waits for a key, a positive value holds the card for
     * that many paints, and other negative values advance a page on every paint. -1 means no card.
     */
    static int selectedUnit;

    static boolean useTextTable;

    /**
     * Runs from 0 to 16 and sets the height of the black bars drawn while `flashMode` is nonzero.
     */
    private static int flashPhase;

    public static int flashMode;

    private static int flashAlpha;

    public static int flashDuration;

    private static Image backgroundImage;

    private static int imageX;

    // Paints left with the blinking red border (Actor.toggleBorder); nothing sets it above 0.
    private static int borderTimer;

    public static int darkLevel;

    public static int fadeMax;

    private static int fadeStart;

    private static boolean fadeDone2;

    public static boolean helpShown;

    public static int difficulty;

    private static int backgroundColor;

    public static int coinsSpent;

    private static int textOffset;

    private static int textStep;

    private static String introText;

    private static int messageX;

    private static int messageOffset;

    private static int messageLimit;

    /**
     * Indexed [animation][frame]; each frame holds its raw script bytes plus a two-byte
     * little-endian body offset.
     */
    public static byte[][][] animData;

    public static short[] animIds;

    public static TimelineTrack currentAnim;

    /**
     * Operand lengths for script opcodes 100 and above, indexed by opcode minus 100.
     */
    private static int[] animLengths;

    /**
     * Length of the running transition; startTransition uses 20 when given 0.
     */
    private static int fadeFrames;

    private static boolean cutsceneDone;

    private static boolean bannerShown;

    private static int fadeIndex;

    public static int fadeMask;

    private static int[] fadeTable;

    private static int fadeX;

    private static int startIndex;

    private static boolean introStarted;

    private static boolean saveLoaded;

    // active timeline animation (null = none playing)
    private static byte[] blurKernel;

    // lookup table: sum -> sum / kernelSize
    private static int blurRadius;

    // radius the lookup table was built for
    private static int effectType;

    // 0, 1 or 2: kind of background particles
    
    // particles
    public static int lastWave;

    public static int[] spriteX;

    // x world position of each particle (-1 = inactive)
    private static int[] spriteY;

    private static byte[] saveBytes;

    private static int[] spriteIndices;

    // bitmask of set bits
    /**
     * One bit per world, set from `levelWorlds` on level entry; bit value 2 enables the HUD icon.
     */
    private static int spawnTimer;

    /**
     * Height of the top and bottom letterbox bars, changed by `fadeStep` on every paint and
     * clamped to the range 0 to 32.
     */
    public static int fadeOffset;

    private static int fadeStep;

    /**
     * Selects the full-screen fade: 1 darkens toward black, 2 lightens back, 0 means no fade.
     * `blendAlpha` holds the current alpha.
     */
    public static int blendMode;

    public static int blendAlpha;

    private static MediaEngine iconSprite;

    static MediaEngine actionSprite;

    private static MediaEngine menuFont;

    private static MediaEngine labelFont;

    private static MediaEngine portraitC;

    // clip rect rendering
    private static int maxClipRects;

    private static int[][] clipRects;

    private static int clipCount;

    // pre-processed pixel buffers for clips, built in buildClipPixels()
    private static int[][] clipPixels;

    static boolean fadeIn;

    public static boolean active;

    private static int fadeStepPx;

    // px per step (176 / steps)
    private static int fadeTimer2;

    // time counting down (fadeIn) or up (fadeOut)
    /**
     * Fade progress from 0 to 176, recomputed by updateFade from fadeTimer2 and fadeStepPx.
     */
    public static int comboMultiplier;

    /**
     * hudOffsetX holds the colour last asked for in fillTint or fillTintRect, and hudOffsetY the
     * colour that iconImage was built with; the image is rebuilt only when the two differ.
     */
    private static int hudOffsetX;

    private static int hudOffsetY;

    private static Image iconImage;

    private static int fadeDivisor;

    // score popups
    /**
     * Arrays left null until assigned elsewhere.
     */
    static int[] hintAnims;

    static int[] colOffsets;

    static int[] offsets;

    private static int[] frameOffsets;

    static int[] peakCounts;

    static int[] frameCounts;

    private static MediaEngine progressBar;

    private static String hintText;

    private static int fadeCounter;

    static int focusItemIndex;

    private static int currentWorld;

    private static int[] roundScores;

    /**
     * Index 2 is incremented on each non-fresh call to loadGameState.
     */
    static int[] counters;

    private static MediaEngine buttonA;

    private static MediaEngine buttonB;

    private static MediaEngine bannerFont;

    private static MediaEngine arrowWidget;

    private static int displayedLevel;

    private static int frameIndex;

    private static boolean musicPlaying;

    private static int bobOffset;

    private static int bobFrame;

    private static int[] blendBuffer;

    private static int[] blankBuffer;

    /**
     * Mask pixels read by buildClipPixels; cameraZoom is used there as the mask's row stride.
     */
    private static int[] pixels;

    static int cameraZoom;

    static int cameraTilt;

    static int cameraLayers;

    public static int[] layerOffsets;

    public static boolean cameraLocked;

    private static MediaEngine[] fontList;

    private static int animTimerA;

    private static int animTimerB;

    private static int animTimerC;

    private static int[] spriteOffsetsA;

    private static int[] spriteOffsetsB;

    /**
     * Overlay slots: 0 text id, 1 length, 2 characters revealed, 3 frames left once fully shown, 4
     * opacity percent, 5 bubble flag, 6 and 7 anchor point, 8 anchor flags, 9 wait-for-key flag, 10
     * and 11 the bubble box origin from the last paint.
     */
    private static int[] textState;

    private static String levelTitle;

    private static MediaEngine hintFont;

    private static int[] levelSize;

    private static boolean hasSound;

    private static boolean musicEnabled;

    private static int[] levelIdList;

    private static int offset;

    /**
     * Per-sound priority, indexed by sound id; startSound compares entries and passes them to
     * playSound.
     */
    private static byte[] saveBuffer2;

    private static int[] bonusTable;

    /**
     * Restart cooldowns: startSound sets this to 20 for sounds 18 and 25 and debugIndex to 5 for
     * sounds 22 and 33, and a positive value blocks those sounds from starting again.
     */
    private static int debugCount;

    private static int debugIndex;

    static boolean hudVisible;

    static boolean isReplay;

    static int currentRound;

    private static int choiceCount;

    private static int choiceIndex;

    /**
     * Layout of the progress record in saveBuffer: bytes 0 to 18 hold the flags, settings, level
     * and the nine per-level bytes, scoresOffset starts the 27 objective shorts (3 per level) and
     * flagOffset holds the hint-seen byte; saveSize is the whole record.
     */
    private static final int saveSize = 74;
    private static final int scoresOffset = 19;
    private static final int flagOffset = 73;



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
        bottomPanel = -1;
        clipped = false;
        keyCodes2 = new int[]{37, 50, 39, 19, 40, 41, 42, 44, 43};
        extraEffectIds = new int[]{51, 52, 40, 41, 38, 43};
        valueTable = new int[]{10, 11};
        armorIds = new int[]{183, 184};
        actionCodes = new int[]{31, 32, 33};
        int[] reservedPair = {6, 7};
        emptySlots = new int[]{9, 47, 30, 46};
        // Nine slots, all -1 at start, as many as hitbox has entries.
        slotAssignments = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1};
        helpOpened = true;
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
        canFire = false;
        cheatActive = false;
        godMode = false;
        bossAlive = false;
        featureTwo = false;
        featureFive = false;
        featureFour = false;
        featureThree = false;
        featureSix = false;
        cheatCode = null;
        cheatIndex2 = 0;
        // Six integers with no shown structure beyond their order.
        hitboxSizes = new int[]{4, 256, 128, 256, 8, 8};
        downKeyCodes = new int[]{64, 4, 16, 16, 4};
        debugColors = new int[]{0, 3394611, 3342336, 16711680, 16750848, 16776960, 10027263, 16711884, 255, 255, 255, 16711935,
                65535, 16776960, 65484, 52428, 13421772, 16750848, 16776960, 10027263, 16711884, 255, 255, 255,
                16711935, 7829503, 16742263, 7799039, 7829367};
        levelLoaded2 = false;
        dialogIndex = 0;
        fadeLevel = 14;
        optionFlag = false;
        gridSize = 2;
        gridX = 0;
        exitRequested = false;
        gridOffsetX = 0;
        playerSpeed = 1;
        enemySpeed = 2;
        stepShift = 2;
        gameOver2 = false;
        savedLevel = 0;
        // Identity mapping for nine levels. Its length, not its contents, sizes levelScore and
        // objectiveDone below.
        hitbox = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8};
        keyCodes = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
        // Ten flags, matching keyCodes rather than hitbox. Only index 0 starts unlocked.
        levelUnlocked = new boolean[]{true, false, false, false, false, false, false, false, false, false};
        slideFrames = 0;
        slideDuration = 8;
        // Integer division by slideDuration: 200 / 8 gives 25. A step of 7 would give 28 (200 / 7 is
        // about 28.57, truncated), so changing slideDuration changes the count.
        slideStep = 200 / slideDuration;
        // Nine level scores. objectiveDone gets 9 * 3 = 27 slots, room for three entries per
        // level, which matches objectiveFlags having three entries.
        levelScore = new int[hitbox.length];
        objectiveDone = new int[hitbox.length * 3];
        objectiveCount = 0;
        objectiveFlags = new int[3];
        currentLevel = 0;
        gameMode = 0;
        completedAll = false;
        // Nine entries, one per level id, with values from 0 to 4 that never decrease (0, 0, 1, 1,
        // 2, 1, 3, 4, 4 dips once at index 5).
        levelTable = new int[]{0, 0, 1, 1, 2, 1, 3, 4, 4};
        hasPowerup = true;
        // Nine entries of 0 or 1, one per level id.
        levelWorlds = new int[]{1, 1, 0, 0, 0, 0, 0, 1, 1};
        // Eighteen strings, two per level for the nine levels. Even positions repeat ("/7" twice,
        // "/8" three times, "/11" twice), while odd positions run "/13" to "/21" once each, so
        // level n's pair sits at indices 2n and 2n+1.
        levelNames = new String[]{"/7", "/13", "/7", "/14", "/8", "/15", "/8", "/16", "/9", "/17", "/8", "/18", "/10", "/19",
                "/11", "/20", "/11", "/21"};
        screenMode = 1;
        viewX = 0;
        viewY = 0;
        bgOffset = 0;
        scrollY = 0;
        bgScrollY = 0;
        bestTimeB = 0;
        // bestTimeB starts at 0 while the maximum is 4, so whatever sets the starting lives must do
        // it before play.
        bgScrollStep = 4;
        hitCount = 0;
        comboTimer = 0;
        currentIndex = 0;
        colorTable = new int[4];
        defenseBuffer = new int[4];
        layerValues = new int[4];
        maxRetries = 15;
        chaseTarget = null;
        panStep = 10;
        shakeTicks = 0;
        shakeOffsetX = 0;
        shakeOffsetY = 0;
        spawnCounterD = 0;
        spawnCounterE = 0;
        spawnCounterF = 0;
        spawnCounterG = 0;
        enemyKills = 0;
        frameCount2 = 0;
        spawnCount = 0;
        mapScrollX = 0;
        // Fixed capacity of thirty. bulletCount starts at 0 and marks how many leading slots
        // are filled.
        activeSprites = new Actor[30];
        bulletCount = 0;
        entityCount2 = 0;
        effectCount = 0;
        activeEntities = 20;
        entityCount = 0;
        enemyCountTotal = 0;
        deadEnemyCount = 0;
        // Large preallocated arrays (1500 tile entities, 200 items, 450 effects) whose slots are
        // all null. enemyList has no count field declared beside it.
        entityPool = new Actor[1500];
        activeObjects = 0;
        effectPool = new Actor[200];
        effectCount2 = 0;
        enemyList = new Actor[450];
        bossWave = false;
        targetMarker = null;
        // -1 here and in the target fields below stands for no boss or target chosen, distinct
        // from index or type 0.
        lastTargetId = -1;
        hintTimer = -1;
        auxFlag = false;
        targetX = -1;
        targetY = -1;
        selectedUnit = -1;
        useTextTable = false;
        flashPhase = 0;
        flashMode = 0;
        // flashAlpha starts at 60 with flashDuration at 0.
        flashAlpha = 60;
        flashDuration = 0;
        darkLevel = 0;
        // health starts at 0 against a fadeMax of 100, and energy at 50.
        fadeMax = 100;
        fadeStart = 50;
        fadeDone2 = true;
        helpShown = false;
        difficulty = 1;
        backgroundColor = 16777215;
        coinsSpent = 0;
        textOffset = 0;
        textStep = 2;
        messageOffset = 0;
        messageLimit = 0;
        // Fourteen frame counts, one per entry.
        animLengths = new int[]{6, 6, 9, 2, 4, 4, 4, 4, 4, 6, 4, 2, 7, 2};
        cutsceneDone = false;
        bannerShown = false;
        fadeIndex = 0;
        fadeMask = 0;
        fadeTable = new int[]{572662306, 1145324612, -2004318072, -1431655766};
        blurKernel = null;
        // The palette stays null until loaded, so any palette read before that point gets null
        // arrays.
        effectType = -1;
        lastWave = 0;
        spriteX = null;
        spriteY = null;
        saveBytes = null;
        spriteIndices = null;
        spawnTimer = 0;
        fadeOffset = 0;
        fadeStep = 0;
        blendMode = 0;
        blendAlpha = 0;
        maxClipRects = 5;
        fadeIn = false;
        active = false;
        fadeStepPx = 0;
        fadeTimer2 = 0;
        comboMultiplier = 0;
        hudOffsetX = 0;
        hudOffsetY = 0;
        fadeDivisor = 0;
        focusItemIndex = -1;
        currentWorld = 1;
        counters = new int[9];
        int[][][] stageTimings = {{{330, 300, 330, 210, 330, 0, 330, 300, 210, 210, 330}, {8, 8, 8, 0, 8, 0, 8, 8, 0, 0, 8},
                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {3, 3, 3, 0, 3, 0, 3, 3, 0, 0, 3}},
                {{420, 420, 420, 240, 420, 0, 420, 390, 240, 240, 420}, {6, 6, 6, 0, 6, 0, 6, 6, 0, 0, 6},
                {2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2}, {1, 1, 1, 0, 1, 0, 1, 1, 0, 0, 1}}};
        displayedLevel = 100;
        frameIndex = 0;
        musicPlaying = false;
        bobOffset = 0;
        bobFrame = 0;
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
        animTimerA = 0;
        animTimerB = 0;
        animTimerC = 0;
        // Three column offsets spaced 60 apart and centred on 0, plus two row offsets at -30 and
        // +30, give a three-by-two layout around a centre point.
        spriteOffsetsA = new int[]{-60, 0, 60};
        spriteOffsetsB = new int[]{-30, 30};
        levelTitle = null;
        // Two values, held in a mutable array.
        levelSize = new int[]{150, 100};
        hasSound = true;
        musicEnabled = true;
        levelIdList = new int[]{1, 2, 3, 4, 5};
        offset = 0;
        debugCount = 0;
        debugIndex = 0;
        // hudVisible starts true and isReplay false.
        hudVisible = true;
        isReplay = false;
    }


    /**
     * All fields are static, so building an engine resets shared state: focus 1, no pending action
     * or state, and initPending set so the first update() sends message 0.
     */
    Game(Object midlet, Object display)
    {
        super(midlet, display);
        focusIndex = 1;
        pendingAction = -1;
        pendingState = -1;
        dimScreen = false;
        initPending = true;
        fillLevel = 0;
        elapsedTime = 0;
    }

    // Resets first; any level other than -1 is then queued behind a dimmed screen.
    private static void queueLevel(int level) {
        // Because this call runs before the -1 test, queueLevel(-1) still resets the MathUtil
        // state; it only skips queueing a new level.
        MathUtil.clearKeys();
        if (level == -1) {
            return;
        }
        // Any value other than -1 is stored as given, with no range check. For example,
        // queueLevel(3) leaves pendingState at 3 and dimScreen true, and queueLevel(-2) is queued
        // in the same way.
        pendingState = level;
        dimScreen = true;
    }

	/**
	 * Every branch checks `message` itself, so a state ignores message codes it does not handle.
	 * Both the routing and the handlers sit inside one try block, so a failure in any state is
	 * caught below and the message is dropped.
	 */
	private void handleMessage(final int message) {
		try {
			switch (focusIndex) {
			case 1:
				if (message == 0) {
					MathUtil.loadResource("/4", 0, 1);
					MathUtil.setEncoding("UTF-8");
					// `sprites` has 16 slots; this method uses slots 0, 1, 4, 5 and 15, and slots
					// 0 and 1 are loaded lazily by the states that draw them.
					images = new Image[1];
					sprites = new SpriteData[16];
					hasSound = false;
					musicEnabled = false;
					soundEnabled = false;
					inMenu = false;
					cameraX = 0;
					MathUtil.initSystem();
					// `initSystem` runs first, then the number of levels is set before each
					// level's entry from `levelSize` is passed on by index.
					SpriteData.setCount(levelSize.length);
					for (int i = 0; i < levelSize.length; i++) {
						SpriteData.setLayerSize(i, levelSize[i]);
					}
					initPopups();
					try {
						// Only an explicit "0" in the HAS-BLOOD property disables `enabled`. An
						// absent property makes `getAppProperty` return null, the `equals` call
						// then throws, and the catch leaves the flag true.
						enabled = !MathUtil.midlet
								.getAppProperty("HAS-BLOOD").equals("0");
					} catch (final Exception ex) {
						enabled = true;
					}
				}
				// The boot state queues the title state on its first update, so it lasts only one
				// logic step.
				if (message == 1)
					queueLevel(2);
				if (message == 4)
					inMenu = false;
				if (message == 5)
					inMenu = true;
				break;
			case 2:
				if (message == 0) {
					// The title image pair is loaded only when slot 0 is empty; exit (message 3)
					// clears slot 0 again, so each visit to the title screen reloads it from pack
					// "/12".
					if (sprites[0] == null) {
						MathUtil.openArchive("/12");
						sprites[0] = loadLayer(0, 1, true, true);
						sprites[15] = loadLayer(2, 1, true, true);
						MathUtil.closeArchive();
					}
					needsRedraw = true;
					MathUtil.loadResource("/4", 0, 1);
					currentLevel = 0;
					gameMode = 0;
					fadeTimer = 0;
					fadeDuration = 0;
				}
				// The title screen leaves only after `elapsedTime` exceeds 5000. It sets up the
				// transition screen (mode 0, target state 3) and queues state 4, which queues
				// state 3 itself once its fade completes.
				if (message == 1 && elapsedTime > 5000) {
					nextScreen = 3;
					mode = 0;
					queueLevel(4);
				}
				if (message == 2) {
					MathUtil.setColor(0x000000);
					MathUtil.fillRect(0, 0, MathUtil.getScreenWidth(), MathUtil.getScreenHeight());
					// Frames 0 and 2 are both anchored at 120,160, the centre of the 240x320
					// screen, on top of the black fill.
					sprites[0].drawPartsOf(MathUtil.graphics, 0, 0, 120, 160, 0, 0, 0);
					sprites[0].drawPartsOf(MathUtil.graphics, 2, 0, 120, 160, 0, 0, 0);
				}
				if (message == 3) {
					fadeTimer = 0;
					sprites[0] = null;
					currentLevel = 0;
					loadProgress();
				}
				break;
			case 3:
				handlePauseMenu(message);
				break;
			case 4:
				if (message == 0) {
					// Entry to the transition screen resets the fade and sets `confirmed`, so the
					// target state is queued exactly once after the fade completes.
					setSoftKeys(-1, -1, false);
					fadeDone = false;
					confirmed = true;
					fadeTimer = 0;
					// The fade lengths are counted in paint calls: mode 0 is 18, mode 1 is 75 and
					// mode 2 is 4. Any other mode keeps whatever `fadeDuration` already held.
					switch (mode) {
					case 0:
						fadeDuration = 18;
						break;
					case 1:
						fadeDuration = 75;
						break;
					case 2:
						fadeDuration = 4;
						break;
					default:
						break;
					}
					// The main sound is stopped for every target except state 3.
					if (nextScreen != 3)
						stopMainSound();
					if (sprites[4] != null)
						sprites[4].setFontSet(0);
					// Level text for the caption screen comes from string 89 plus the level index,
					// so level 2 reads string 91. A missing string becomes empty so that the
					// layout below still gets a value.
					if (nextScreen == 17) {
						// copy text from resources, wrapping as we go
						if ((currentText = lookupString(89 + currentLevel)) == null)
							currentText = "";
						// The line layout is computed once on entry at a width of 210 and reused
						// by every paint through `textWidths`.
						textWidths = sprites[4].wrapText(currentText, 210, 0);

						final int[] rgbData = new int[Config.screenWidth
								* Config.screenHeight];
						// translucent backdrop behind the caption text
						for (int i = 0; i < rgbData.length; i++) {
							rgbData[i] = 1275081839;
						}
						captionImage = Image.createRGBImage(rgbData,
								Config.screenWidth, Config.screenHeight, true);
					}
					// The backdrop is drawn once, straight into the screen graphics. Frame 1 of
					// slot 1 is used unless mode is 0 or the target is state 6; those cases get a
					// black fill.
					if (mode != 0 && nextScreen != 6) {
						if (sprites[1] == null) {
							MathUtil.openArchive("/12");
							sprites[1] = loadLayer(1, 1, true, true);
							MathUtil.closeArchive();
						}
						sprites[1].drawPartsOf(MathUtil.getBufferGraphics(), 1, 0,
								120, 160, 0, 0, 0);
					} else {
						MathUtil.setColor(0x000000);
						MathUtil.fillRect(MathUtil.getBufferGraphics(), 0, 0, 240, 320);
					}
					// The caption image is composited only on this entry frame and then dropped,
					// so the full-screen pixel array is not kept alive.
					if (nextScreen == 17) {
						if (captionImage != null) {
							MathUtil.drawImage(MathUtil.getBufferGraphics(),
									captionImage, 0, 0, Graphics.TOP | Graphics.LEFT);
						}
						captionImage = null;
					}
				}
				if (message == 3) {
					mode = 3;
					captionImage = null;
				}
				if (message == 1) {
					// When the target is the in-level state, the screen waits for the key code
					// 16416 after the fade finishes. All other targets are queued automatically by
					// the next block.
					if (nextScreen == 17 && fadeDone && isKeyPressed(16416)) {
						playShortSound(15);
						queueLevel(nextScreen);
						nextScreen = -1;
					}
					// `runPhase` is called once per update for as long as the fade is running.
					if (!fadeDone)
						runPhase();
					// Clearing `confirmed` after the first pass keeps `queueLevel` from being
					// called again on later updates before the state actually changes.
					if (confirmed && fadeDone) {
						if (nextScreen != 17) {
							queueLevel(nextScreen);
							nextScreen = -1;
						}
						confirmed = false;
					}
				}
				if (message == 4) {
					if (fadeTimer > 0)
						fadeTimer--;
				}
				if (message == 2) {
					// Modes 0 and 2 clear to black; every other mode shows the buffered image.
					if (mode != 0 && mode != 2) {
						MathUtil.drawImage(MathUtil.graphics, MathUtil.getBufferImage(),
								0, 0, Graphics.TOP | Graphics.LEFT);
					} else {
						MathUtil.setColor(0x000000);
						MathUtil.fillRect(0, 0, 240, 320);
					}
					int barWidth;
					// Bar width scales the fade progress to the 240-pixel screen. For example,
					// with `fadeDuration` 18 and `fadeTimer` 9, the width is 240*9/18 = 120. It is
					// capped at 240 because `fadeTimer` can run one step past the duration.
					if ((barWidth = 240 * fadeTimer / fadeDuration) > 240)
						barWidth = 240;
					if (sprites[5] != null) {
						if (nextScreen == 17) {
							sprites[4].drawWrappedText(MathUtil.graphics, currentText,
									textWidths, 120, 160, 0, 100,
									Graphics.VCENTER | Graphics.HCENTER);
							if (fadeDone) {
								if (isBlinkPhase()) {
									sprites[5].setFontSet(3);
									sprites[5].drawText(MathUtil.graphics,
											lookupString(13), 120, 295,
											Graphics.VCENTER | Graphics.HCENTER);
								}
								// Once the caption fade is done, this break leaves the whole case:
								// no progress bar is drawn and `fadeTimer` is not advanced, while
								// the prompt text blinks.
								break;
							}
							sprites[5].drawText(MathUtil.graphics, lookupString(12),
									10, 5, Graphics.TOP | Graphics.LEFT);
						} else if (lookupString(12) != null && !fadeDone) {
							sprites[5].drawText(MathUtil.graphics, lookupString(12),
									120, 295, Graphics.VCENTER | Graphics.HCENTER);
						}
					}
					if (!fadeDone) {
						int temp = barWidth;
						// With `enabled` set, the bar is drawn as 8-pixel tiles from slot 15, so a
						// width of 120 gives 15 tiles at x 0 to 112. Otherwise it is drawn as
						// plain filled rows between y 303 and 314.
						if (enabled) {
							int tempX = temp / 8;
							for (int i = 0; i < tempX; i++) {
								sprites[15].drawPartsOf(MathUtil.graphics, 0, 0,
										0 + (i << 3), 304, 0, 0, 0);
							}
						} else {
							MathUtil.setColor(11645623);
							MathUtil.fillRect(MathUtil.graphics, 0, 303, 240, 1);
							MathUtil.fillRect(MathUtil.graphics, 0, 305, 240, 1);
							MathUtil.fillRect(MathUtil.graphics, 0, 312, 240, 1);
							MathUtil.fillRect(MathUtil.graphics, 0, 314, 240, 1);
							MathUtil.setColor(16707584);
							MathUtil.fillRect(MathUtil.graphics, 0, 306, temp, 6);
							MathUtil.setColor(14741504);
							MathUtil.fillRect(MathUtil.graphics, 0, 309, temp, 3);
						}
					}
					// Fade time is counted in paint calls. Starting from 0, `fadeDone` becomes
					// true on paint `fadeDuration` + 1, which is the 19th paint for mode 0.
					if (!fadeDone && ++fadeTimer > fadeDuration) {
						fadeDone = true;
					}
				}
				break;
			case 6:
				runMainMenu(message);
				break;
			case 7:
				handleLevelSelect(message);
				break;
			case 8:
				runLoadMenu(message);
				break;
			case 10:
				runToggleMenu(message);
				break;
			case 11:
				runOptionsMenu(message);
				break;
			case 12:
				handleStageSelect(message);
				break;
			case 13:
				runHelpScreen(message);
				break;
			case 14:
				handleMainMenu(message);
				break;
			case 15:
				runPageViewer(message);
				break;
			case 16:
				runPageViewerMenu(message);
				break;
			case 17: {
				if (message == 0) {
					// Entry to the in-level state. A new song is picked at random from
					// `levelIdList` only when `pendingAction` is 4 or a reset is pending, and the
					// song timer `offset` is zeroed at the same time.
					setSoftKeys(-3, -2, false);
					initPopups();
					mode = 3;
					if (pendingAction == 4 || optionFlag) {
						int index = MathUtil.random(0, levelIdList.length - 1);
						queueSound(levelIdList[index], 1);
						offset = 0;
						clearText();
					}
					if (optionFlag)
						optionFlag = false;

					savedLevel = currentLevel;
					ListMenu.slotStarts[0] = 0;
					// Marks the world of the level just entered. For example,
					// `levelWorlds[currentLevel]` = 1 sets bit value 2, which later enables the
					// HUD icon.
					spawnTimer |= 1 << levelWorlds[currentLevel];
				}
				if (message == 1) {
					offset += MathUtil.frameTime;
					// Once more than 3000 time units have passed on a boss level, sound 6 is
					// requested on every update from then on, not just once.
					if (isStatePaused() && offset > 3000) {
						playShortSound(6);
					}
					// Labelled so that skipping a dialog can jump past the whole simulation step
					// for that update.
					update: {
						if (activeDialog != null) {
							activeDialog.update();
							// A dialog skip needs key code 65536 together with a current animation
							// whose `skippable` and `skipped` flags are both set. It finishes the
							// animation, resets and drops the dialog, and clears the
							// `TransitionEffect` sprites.
							if (isKeyPressed(65536) && currentAnim != null
									&& currentAnim.interruptible && currentAnim.skipping) {
								playShortSound(27);
								currentAnim.finish();
								currentAnim.skipping = true;
								activeDialog.reset();
								TransitionEffect.clearSprites();
								activeDialog = null;
								break update;
							}
							if (!activeDialog.isActive()) {
								activeDialog = null;
							}
						}
						// In godMode, one direction per update moves the camera 20 pixels and the
						// player 5120 fixed-point units, which is the same 20 pixels. The player
						// is then clamped inside the 240x320 view.
						if (godMode) {
							// free camera movement
							if (isKeyHeld(1028)) {
								viewY -= 20;
								if (player != null)
									player.posY -= 5120;
							} else if (isKeyHeld(2304)) {
								viewY += 20;
								if (player != null)
									player.posY += 5120;
							} else if (isKeyHeld(4112)) {
								viewX -= 20;
								if (player != null)
									player.posX -= 5120;
							} else if (isKeyHeld(8256)) {
								viewX += 20;
								if (player != null)
									player.posX += 5120;
							}
							if (player != null) {
								player.posX = clamp(player.posX,
										viewX << 8, (viewX + 240) << 8);
								player.posY = clamp(player.posY,
										viewY << 8, (viewY + 320) << 8);
							}
							// `screenMode` is forced to 0 only for the duration of `updateEntities`
							// and restored right after, so the rest of the game sees its real
							// value.
							final int savedDamage = screenMode;
							screenMode = 0;

							updateCamera();
							Player.levelActive = true;
							Player.sync = true;
							updateEntities();
							screenMode = savedDamage;
						} else {
							// A shake flips the sign of both offsets every update while the timer
							// is positive (3 becomes -3, then 3 again), and zeroes them when it
							// runs out.
							if (shakeOffsetX != 0 || shakeOffsetY != 0) {
								if (shakeTicks > 0) {
									shakeOffsetX = -shakeOffsetX;
									shakeOffsetY = -shakeOffsetY;
								} else {
									shakeOffsetX = 0;
									shakeOffsetY = 0;
								}
								shakeTicks--;
							}

							updateCamera();
							Player.levelActive = true;
							Player.sync = true;
							// Boxes 1, 0 and 2 are updated, then the tile cache is refreshed from
							// them, and only then is box 0 tested against the view. The player and
							// the enemy use an overlap test, while the chaser uses `rectContains`.
							if (player != null && player.isInteractable()) {
								player.updateBoundsFor(1);
								player.updateBoundsFor(0);
								player.updateBoundsFor(2);
								player.updateTileCache();
								playerInside = rectIntersects(player.boundsBox, colorTable);
							}
							if (chaser != null && chaser.isInteractable()) {
								chaser.updateBoundsFor(0);
								chaser.updateBoundsFor(1);
								chaser.updateTileCache();
								dirty = rectContains(chaser.boundsBox, colorTable);
							}
							if (enemy != null && enemy.isInteractable()) {
								enemy.updateBoundsFor(0);
								enemy.updateBoundsFor(1);
								enemy.updateTileCache();
								levelLoaded = rectIntersects(enemy.boundsBox, colorTable);
							}
							updateEntities();
							// `bossWave` is recomputed on every update. It is true only while a
							// running animation is not `cameraFree`, and it is passed to every
							// entity update below.
							bossWave = false;
							if (currentAnim != null) {
								if (currentAnim.isRunning()) {
									currentAnim.tick();
									if (!currentAnim.cameraFree) {
										bossWave = true;
									}
								}

								// A finished animation is simply dropped. A skipped one is first
								// stepped to its end in a tight loop so that its remaining effects
								// still apply, then the buffer and dialog state are cleared. Both
								// paths pass the same three key codes to `setKeyFlags`.
								if (currentAnim.isFinished()) {
									currentAnim = null;
									setKeyFlags(16416);
									setKeyFlags(32768);
									setKeyFlags(65536);
								} else if (currentAnim.skipping) {
									while (!currentAnim.isFinished()) {
										currentAnim.tick();
									}
									MathUtil.resyncClock();
									clearShake();
									currentAnim = null;
									setKeyFlags(16416);
									setKeyFlags(32768);
									setKeyFlags(65536);
								}
							}
							for (int i = 0; i < mapScrollX; i++) {
								activeSprites[i].update(bossWave);
							}
							for (int i = 0; i < effectCount2; i++) {
								// With `enabled` off, entities that report `isBloody` are removed.
								// Entities with flag 0x80 are not updated: a type-1 entity outside
								// the view loses the flag, is removed, and sets `pauseFlag` to
								// force a layer refresh on the next paint. Other flagged entities
								// are queued by index.
								if (!enabled && enemyList[i].isBloody()) {
									enemyList[i].markRemoved();
								} else if ((enemyList[i].flags & 0x80) != 0) {
									if (enemyList[i].type == 1
											&& !rectIntersects(enemyList[i].bounds, colorTable)) {
										enemyList[i].flags &= ~0x80;
										enemyList[i].markRemoved();
										Actor.pauseFlag = true;
									} else {
										Actor.addToBuffer(i);
									}
								} else {
									enemyList[i].update(bossWave);
								}
							}
							if (player != null) {
								player.update(bossWave);
								if (player.target2 != null) {
									player.target2.update(bossWave);
								}
							}
							// `advanceTimers` runs only while one of the two transition flags is
							// set.
							if (cutsceneDone || bannerShown) {
								MathUtil.advanceTimers(MathUtil.frameTime);
							}
							// `flashMode` 1 counts `flashPhase` down to 0 and then switches itself
							// off; mode 2 counts it up to 16 and holds there.
							switch (flashMode) {
							case 1:
								if (--flashPhase <= 0) {
									flashPhase = 0;
									flashMode = 0;
								}
								break;
							case 2:
								if (++flashPhase >= 16)
									flashPhase = 16;
								break;
							default:
								break;
							}
						}
					}
					// `&&` binds tighter than `||`, so key code 32768 pauses unconditionally,
					// while `wasHeld` pauses only when not already in a menu. Pausing stops the
					// audio and queues state 12.
					if (isKeyPressed(32768) || MathUtil.fullRepaint && !inMenu) {
						stopAllSounds();
						inMenu = true;
						MathUtil.stopAllAudio();
						queueLevel(12);
					}
					if (currentAnim == null) {
						// `counters[0]` advances only while no scripted animation is running.
						counters[0] += MathUtil.scale(MathUtil.frameTime, 100);
					}
				}
				if (message == 2) {

					MathUtil.setClip(0, 0, MathUtil.getScreenWidth(), MathUtil.getScreenHeight());

					// The short-circuit means `consumeDirty` is called only when
					// `pauseFlag` is false. `pauseFlag` is cleared afterwards, so a removal only
					// forces one refresh.
					boolean paint = Actor.pauseFlag || Actor.consumeDirty();
					Actor.pauseFlag = false;
					if (paint) {
						// In deferred levels, layer 0 is neither reset nor updated; its place is
						// taken by the background image drawn below.
						if (!isDeferredMode(levelTable[currentLevel])) {
							// Update static background layer
							MediaEngine.resetDirty(0);
							// Update all other layers
							if (isStateResult()) {
								MediaEngine.resetDirty(1);
							} else {
								MediaEngine.resetDirty(1);
								MediaEngine.resetDirty(2);
							}
						} else {
							MediaEngine.resetDirty(1);
							MediaEngine.resetDirty(2);
						}
					}
					int start = 0;
					if (isDeferredMode(levelTable[currentLevel]))
						start = 1;
					for (int z = start; z < 4; z++) {
						MediaEngine.updateLayer(z);
					}

					Actor.drawSorted();

					// Non-deferred levels paint layers 0 and 1 with a null Graphics and layer 2
					// onto the screen. When `isStateResult` holds, only layer 0 is painted with
					// null and layer 1 goes to the screen.
					if (!isDeferredMode(levelTable[currentLevel])) {
						MediaEngine.paint((Graphics) null, 0);
						if (!isStateResult()) {
							MediaEngine.paint((Graphics) null, 1);
							MediaEngine.paint(MathUtil.graphics, 2);
						} else {
							MediaEngine.paint(MathUtil.graphics, 1);
						}
					} else {
						MediaEngine.paint((Graphics) null, 1);
						MediaEngine.paint(MathUtil.graphics, 2);
						// Parallax divisor: the background moves at one fifth of the camera speed,
						// or at full speed on boss levels.
						int divisor = 5;
						if (isStatePaused())
							divisor = 1;
						// Scripted scrolling applies only to script 8 on level 0 or script 12 on a
						// boss level, and only while `bgScrollStep` is nonzero. Two copies 240
						// pixels apart tile the width: with b = 300, they land at x = -60 and x =
						// 180.
						if (currentAnim != null && currentAnim.isRunning()
								&& bgScrollStep != 0
								&& (currentLevel == 0 && currentAnim.scriptIndex == 8
								|| isStatePaused() && currentAnim.scriptIndex == 12)) {
							// scrolling background during scripted scenes
							int a = bestTimeB;
							int b = bgOffset;
							if (bestTimeB > 0) {
								a += viewY;
								b = viewX;
							}
							MathUtil.drawImage(backBuffer, -b % 240, -a,
									Graphics.TOP | Graphics.LEFT);
							MathUtil.drawImage(backBuffer, 240 - b % 240, -a,
									Graphics.TOP | Graphics.LEFT);
							// `bgOffset` grows by one step per paint while the scripted scroll is
							// active.
							bgOffset += bgScrollStep;
						} else {
							// Each background area that touches the view is drawn separately. The
							// area is converted from fixed point to pixels, and `backBuffer` is
							// drawn clipped to the area at the parallax offset, using the area's
							// own vertical offset from index 4.
							for (int ul = 0; ul < bufferCount; ul++) {
								if (rectIntersects(hitBoxes[ul], colorTable)) {
									int left = hitBoxes[ul][0] >> 8;
									int top = hitBoxes[ul][1] >> 8;
									int x2 = (hitBoxes[ul][2] >> 8) - left;
									int y2 = (hitBoxes[ul][3] >> 8) - top;

									int curX = toScreenX(hitBoxes[ul][0]);
									int curY = toScreenY(hitBoxes[ul][1]);

									// For example, with `viewX` 700 and divisor 5, the first
									// copy is at -140 and the second at 100, so together they
									// cover the 240-pixel width.
									int curX2 = -viewX / divisor % 240;
									int curY2 = -hitBoxes[ul][4];

									int curX2A = -viewX / divisor % 240 + 240;

									MathUtil.setClip(curX, curY, x2, y2);
									MathUtil.drawImage(backBuffer, curX2, curY2,
											Graphics.TOP | Graphics.LEFT);
									// The second copy is drawn only if it overlaps the clipped
									// area. The clip is then reset to the full screen, because the
									// later drawing expects it.
									if (rectOverlapsRaw(curX, curY, curX + x2, curY + y2,
											curX2A, curY2, curX2A + 240, curY2 + 320)) {
										MathUtil.drawImage(backBuffer, curX2A, curY2,
												Graphics.TOP | Graphics.LEFT);
									}
									MathUtil.setClip(0, 0, 240, 320);

									// tile range covered by this area
									int startCol = left / 20;
									int startRow = top / 20;
									int endCol = startCol + x2 / 20;
									int endRow = startRow + y2 / 20;
									if (endCol > mapSize[0] - 1)
										endCol = mapSize[0] - 1;
									if (endRow > mapSize[1] - 1)
										endRow = mapSize[1] - 1;

									// Planes 1 and 2 are redrawn over the background image. A
									// pixel value of 255 means an empty cell, and cells more than
									// one tile off screen are skipped.
									for (int i = 1; i < 3; i++) {
										for (int y = startRow; y <= endRow; y++) {
											for (int x = startCol; x <= endCol; x++) {
												int collideX = 0;
												int collideY = 0;
												int id;
												if ((id = MediaEngine.getPlanePixel(i, x, y)) != 255) {
													int drawX = x * 20
															- MediaEngine.getLayerX(1);
													// Both tile planes are placed using the scroll
													// position of layer 1, so they stay aligned with
													// that layer.
													int drawY = y * 20
															- MediaEngine.getLayerY(1);
													if (drawX <= 240 && drawX >= -20
															&& drawY <= 320 && drawY >= -20) {
														int tmpStack;
														if (((tmpStack = MediaEngine
																.getPlaneMask(i, x, y)) & 1) != 0) {
															collideX += 20;
														}
														if ((tmpStack & 2) != 0) {
															collideY += 20;
														}
														actorLayers[i].drawFrameAt(MathUtil.graphics,
																id, drawX + collideX,
																drawY + collideY, tmpStack);
													}
												}
											}
										}
									}
								}
							}
						}
					}

					// Every pooled effect is drawn. With `bossAlive` set, an overlay is added
					// showing the entity id, position in pixels and boxes: white for bounds, green
					// for the body box, red for the hit box.
					for (int i = 0; i < activeObjects; i++) {

						effectPool[i].draw(MathUtil.graphics);
						if (bossAlive) {
							effectPool[i].updateBoundsFor(3);
							int x = toScreenX(effectPool[i].bounds[0]);
							int y = toScreenY(effectPool[i].bounds[1]);

							MathUtil.setColor(-1);
							MathUtil.fillRect(x, y - 10, 20, 10);
							MathUtil.setColor(0x000000);
							MathUtil.drawString(Integer.toString(((Actor) effectPool[i]).ownerId),
									x, y, Graphics.LEFT | Graphics.BOTTOM);

							// Type-1 entities with a custom box get one built from `attributes[5..8]`:
							// an x,y offset from the entity position, then a width and height.
							if (effectPool[i].type == 1 && effectPool[i].isFleeingState()) {
								int[] bb = new int[4];
								bb[0] = effectPool[i].posX + effectPool[i].attributes[5];
								bb[1] = effectPool[i].posY + effectPool[i].attributes[6];
								bb[2] = bb[0] + effectPool[i].attributes[7];
								bb[3] = bb[1] + effectPool[i].attributes[8];
								drawClipped(bb, 0xFF);
							} else {
								drawClipped(effectPool[i].bounds, 0xFF);
							}

							if (effectPool[i] == player || effectPool[i] == player.target2) {
								MathUtil.setColor(-1);
								final int px = toScreenX(effectPool[i].bounds[0]);
								final int py = toScreenY(effectPool[i].bounds[1]);
								MathUtil.fillRect(px, py, 30, 20);
								MathUtil.setColor(0x000000);
								MathUtil.drawString(Integer.toString(effectPool[i].posX >> 8),
										px, py, Graphics.LEFT | Graphics.TOP);
								MathUtil.drawString(Integer.toString(effectPool[i].posY >> 8),
										px, py + 10, Graphics.LEFT | Graphics.TOP);
							}
							if (isStatePaused() && chaser != null) {
								MathUtil.setColor(-1);
								MathUtil.fillRect(0, 150, 30, 30);
								MathUtil.setColor(0x000000);
								MathUtil.drawString("DFA TANK: " + ((Actor) chaser).ownerId, 0, 150,
										Graphics.LEFT | Graphics.TOP);
								MathUtil.drawString(Integer.toString(chaser.posX >> 8), 0,
										160, Graphics.LEFT | Graphics.TOP);
								MathUtil.drawString(Integer.toString(chaser.posY >> 8),
										0, 170, Graphics.LEFT | Graphics.TOP);
							}

							effectPool[i].updateBoundsFor(1);
							drawClipped(effectPool[i].hitBox, 0x00FF00);

							effectPool[i].updateBoundsFor(0);
							drawClipped(effectPool[i].boundsBox, 0xFF0000);

							MathUtil.setColor(0xFF0000);
							MathUtil.fillRect(MathUtil.graphics, ((Actor) effectPool[i]).screenX,
									effectPool[i].drawY, 1, 1);
						}
					}
					// An actor's speech balloon (script event 102) is stepped and drawn over the actors.
					for (int i = 0; i < activeObjects; i++) {
						if (effectPool[i].effect != null) {
							effectPool[i].effect.update();
							effectPool[i].effect.paint();
						}
					}

					// marker drawn over the player's target
					hint: {
						if (player.state == 60) {
							if (player.target2 != null) {
								// `targetMarker` is created lazily from `animFrames2[8]` and reused on
								// later frames. Creating it resets `lastTargetId` so that the next
								// target starts a fresh track.
								if (targetMarker == null) {
									(targetMarker = new MediaEngine(animFrames2[8],
											toScreenX(player.target2.attributes[18]),
											toScreenY(player.target2.attributes[19])))
											.startTrack(9, 1);
									lastTargetId = -1;
								} else {
									targetMarker.startTrack(9, 1);
									targetMarker.setPosition(
											toScreenX(player.target2.attributes[18]),
											toScreenY(player.target2.attributes[19]));
								}
								if (currentAnim == null
										|| currentAnim != null && !currentAnim.isRunning()
										|| player.isOnScreen()) {
									targetMarker.render();
								}
							}
						} else if (player.state == 9) {
							// In state 9, the marker shows only while the held entity is in state
							// 2 or 3, and it is anchored at `attributes[6]`, `attributes[7]` instead of
							// `attributes[18]`, `attributes[19]`.
							if (player.target2 != null
									&& (player.target2.state == 2 || player.target2.state == 3)) {
								if (targetMarker == null) {
									(targetMarker = new MediaEngine(animFrames2[8],
											toScreenX(player.target2.attributes[6]),
											toScreenY(player.target2.attributes[7])))
											.startTrack(9, 1);
									lastTargetId = -1;
								} else {
									targetMarker.startTrack(9, 1);
									targetMarker.setPosition(
											toScreenX(player.target2.attributes[6]),
											toScreenY(player.target2.attributes[7]));
								}
								targetMarker.advance(MathUtil.frameTime);
								if (isStateEnding() || currentAnim == null
										|| currentAnim != null && !currentAnim.isRunning()) {
									targetMarker.render();
								}
							}
						} else if (player.state == 83 && player.target != null) {
							if (targetMarker == null) {
								(targetMarker = new MediaEngine(animFrames2[8],
										((Actor) player.target).screenX, player.target.drawY - 20))
										.startTrack(30, 1);
								lastTargetId = -1;
							} else {
								targetMarker.setPosition(((Actor) player.target).screenX,
										player.target.drawY - 20);
							}
							// The track follows `Player.charge`: charge 2 to 13 uses 31, 14 and up
							// uses 32, and lower charge uses 30.
							if (Player.charge > 1 && Player.charge < 14) {
								targetMarker.startTrack(31, 1);
							} else if (Player.charge >= 14) {
								targetMarker.startTrack(32, 1);
							} else {
								targetMarker.startTrack(30, 1);
							}
							targetMarker.advance(MathUtil.frameTime);
							if (currentAnim == null
									|| currentAnim != null && !currentAnim.isRunning()) {
								targetMarker.render();
							}
						} else if (player.state != 34 && !Player.paused) {
							Actor tempTarget = player.target;
							// `hintTimer` counts down once per paint in this branch. The
							// mid-animation seek below happens only while it is still
							// non-negative.
							hintTimer--;
							if (tempTarget == null) {
								lastTargetId = -1;
							} else if (!bossWave || tempTarget.isOnScreen()) {
								if (targetMarker == null) {
									(targetMarker = new MediaEngine(animFrames2[8],
											toScreenX(tempTarget.posX),
											toScreenY(tempTarget.posY))).startTrack(28, 1);
									lastTargetId = -1;
								}

								// Track 10 is restarted when the target id changes or the current
								// run has looped; the new id is recorded so the restart happens
								// once per target.
								if (lastTargetId != tempTarget.ownerId || targetMarker.isFinished()) {
									if (lastTargetId != tempTarget.ownerId) {
										lastTargetId = tempTarget.ownerId;
									}
									targetMarker.startTrack(10, 1);
								}
								if (player.state != 3)
									targetMarker.advance(MathUtil.frameTime);

								int curX = toScreenX(tempTarget.posX);
								int curY = toScreenY(tempTarget.posY);

								// Type-1 targets in states 34 to 37, or showing animation 55, get
								// no marker for this frame.
								if (tempTarget.type == 1) {
									if (tempTarget.state == 37
											|| tempTarget.state == 36
											|| tempTarget.state == 34
											|| tempTarget.state == 35
											|| tempTarget.getCurrentAction() == 55) {
										break hint;
									}
									// The looping track 28 is held at its midpoint while
									// `hintTimer` is non-negative and key code 16416 is not held.
									targetMarker.startTrack(28, -1);

									if (targetMarker.getTrack() == 28 && hintTimer >= 0
											&& !isKeyHeld(16416)) {
										targetMarker.seek(targetMarker.getLength() / 2);
									}

									if (tempTarget.state == 40) {
										if (tempTarget.isLeftFacing()) {
											curX += 45;
										} else {
											curX -= 45;
										}
										curY += 25;
									}

									// `attributes[11]` scales the offsets as a percentage. For a
									// standing target with value 50, y moves by -45*50/100 = -22
									// and x by 1*50/100 = 0. The values 0 and 100 use the unscaled
									// offsets in the else branch.
									if (tempTarget.attributes[11] > 0 && tempTarget.attributes[11] != 100) {
										int h2 = 1;
										int v2 = -45;
										if (tempTarget.isSleeping() || tempTarget.isRetreating()) {
											h2 = -4;
											v2 = -23;
										}
										if (tempTarget.isLeftFacing())
											curX -= h2 * tempTarget.attributes[11] / 100;
										else
											curX += h2 * tempTarget.attributes[11] / 100;
										curY += v2 * tempTarget.attributes[11] / 100;
									} else {
										int h2 = 1;
										int v2 = -45;
										if (tempTarget.isSleeping() || tempTarget.isRetreating()) {
											h2 = 8;
											v2 = -23;
										}
										if (tempTarget.isAttacking()) {
											h2 = tempTarget.isLeftFacing() ? -1 : 0;
											v2 = -25;
										}
										if (tempTarget.isLeftFacing())
											curX -= h2;
										else
											curX += h2;
										curY += v2;
									}
								} else {
									// Apart from type 1, only type 15 targets get a marker, placed
									// 35 pixels above the target.
									if (tempTarget.type != 15) {
										break hint;
									}
									curY -= 35;
								}

								targetMarker.setPosition(curX, curY);

								if (player.mode != -1) {
									targetMarker.render();
								}
								// `Actor.aggressive` is cleared each time this path runs and set only
								// while the marker shows frame 15 or 16.
								Actor.aggressive = false;
								if (targetMarker.getPosition() == 16 || targetMarker.getPosition() == 15) {
									Actor.aggressive = true;
								}
							}
						}
					}

					// On level 2, the enemy health bar appears only once its value in `attributes[2]`
					// drops below the full 1000, and it is drawn 90 pixels above the enemy.
					if (currentLevel == 2 && enemy != null && !bossWave
							&& !Player.paused && enemy.animator.getTrack() != 4
							&& enemy.attributes[2] < 1000) {
						Actor.drawBar(MathUtil.graphics, enemy.attributes[2], 1000, ((Actor) enemy).screenX, enemy.drawY - 90);
					}

					if (featureTwo)
						drawTileDebug();

					if (!godMode && focusIndex == 17) {

						if (player != null && player.animator != null
								&& player.animator.getSequence() == animFrames2[8]) {
							player.animator.render();
						}

						// Every ninth frame while `isStateResult` holds, a type-15 entity is
						// spawned at a random x across the view, at its bottom edge `viewY` +
						// 320.
						if (isStateResult() && MathUtil.frameCounter % 9 == 0
								&& (currentAnim == null || !currentAnim.interruptible)) {
							final short info[] = new short[10];
							info[1] = -1;
							info[2] = (short) (viewX + MathUtil.random(0, 240));
							info[3] = (short) (viewY + 320);
							info[5] = (short) (0 + MathUtil.random(0, 2));
							info[4] = 5;
							info[8] = -1;
							info[7] = 110;
							Actor.createActor(15, info);
						}

						if (cutsceneDone) {
							MathUtil.drawOverlay(MathUtil.graphics);
						}

						// While `bannerShown` is set, `fadeIndex` advances one entry of
						// `fadeTable` per paint, filling the screen with that entry masked by
						// `fadeMask`. Running past the end ends both the fade and the transition.
						// With only `cutsceneDone` set, the transition ends after `fadeFrames`
						// paints.
						if (bannerShown) {
							if ((++fadeIndex) >= fadeTable.length) {
								endFadeIn();
								endTransition();
							} else {
								MathUtil.fillScreen(MathUtil.graphics,
										fadeTable[fadeIndex] & fadeMask);
							}
						} else if (cutsceneDone && (++fadeIndex) >= fadeFrames) {
							endTransition();
						}
						// HUD icon
						if (hasPowerup && (spawnTimer & 2) != 0) {
							final SpriteData tmp1 = animFrames2[15];

							if (iconSprite == null) {
								(iconSprite = new MediaEngine(tmp1, 0, 0)).startTrack(0, -1);
							}
							iconSprite.advance(MathUtil.frameTime);
							iconSprite.render();
						}
						// Scoreboard
						if (player.state == 34) {
							final Graphics g = MathUtil.graphics;

							g.setColor(0x000000);
							g.fillRect(0, 0, 240, 75);
							g.fillRect(0, 245, 240, 75);
							g.setClip(0, 75, 240, 170);

							if (menuFont == null) {
								menuFont = new MediaEngine(animFrames2[28], 0, 0);
							} else if (menuFont.getSequence() != animFrames2[28]) {
								menuFont.setSequence(animFrames2[28]);
							}
							menuFont.startTrack(0, -1);
							menuFont.advance(MathUtil.frameTime);
							menuFont.setPosition(120, 160);
							menuFont.render();

							if (labelFont == null) {
								labelFont = new MediaEngine(animFrames2[28], 0, 0);
							} else if (labelFont.getSequence() != animFrames2[28]) {
								labelFont.setSequence(animFrames2[28]);
							}
							int t = 0;
							// The label track is 30 for charge 1 to 13 and 31 for charge 14 and up,
							// but only when `lastAttacker` is set; otherwise track 0 is started
							// and not rendered.
							if (Player.charge > 0 && Player.charge < 14
									&& Player.capturedTarget != null) {
								t = 30;
							} else if (Player.charge >= 14 && Player.capturedTarget != null) {
								t = 31;
							}
							labelFont.startTrack(t, 1);
							labelFont.advance(MathUtil.frameTime);
							labelFont.setPosition(120, 160);
							if (labelFont.getTrack() == 30 || labelFont.getTrack() == 31)
								labelFont.render();

							if (portraitC == null) {
								portraitC = new MediaEngine(animFrames2[28], 0, 0);
							} else if (portraitC.getSequence() != animFrames2[28]) {
								portraitC.setSequence(animFrames2[28]);
							}
							int anim = 29;
							// The portrait picks track 28 or 29 at random on every paint.
							if (MathUtil.random(0, 2) == 1) {
								anim = 28;
							}
							portraitC.startTrack(anim, -1);
							portraitC.advance(MathUtil.frameTime);
							portraitC.setPosition(120, 205);
							portraitC.render();

							drawNumber(g, MathUtil.random(20, 30), 104, 198);

							drawSmallNumber(g, 582, 55, 175, false);

							drawSmallNumber(g, Player.counterC >> 1, 108, 125, true);

							// The meter frame follows `counterC >> 1`: above 100 uses frame 1, 81
							// to 100 frame 2, and so on down to 1 to 20 frame 6; 0 or less draws
							// none. For example, `counterC` 130 gives 65, which is frame 4.
							if (Player.counterC >> 1 > 100) {
								menuFont.getSequence().drawPartsOf(g, 1, 0, 120, 160, 0, 0, 0);
							} else if (80 < (Player.counterC >> 1)
									&& (Player.counterC >> 1) <= 100) {
								menuFont.getSequence().drawPartsOf(g, 2, 0, 120, 160, 0, 0, 0);
							} else if (60 < (Player.counterC >> 1)
									&& (Player.counterC >> 1) <= 80) {
								menuFont.getSequence().drawPartsOf(g, 3, 0, 120, 160, 0, 0, 0);
							} else if (40 < (Player.counterC >> 1)
									&& (Player.counterC >> 1) <= 60) {
								menuFont.getSequence().drawPartsOf(g, 4, 0, 120, 160, 0, 0, 0);
							} else if (20 < (Player.counterC >> 1)
									&& (Player.counterC >> 1) <= 40) {
								menuFont.getSequence().drawPartsOf(g, 5, 0, 120, 160, 0, 0, 0);
							} else if (0 < (Player.counterC >> 1)
									&& (Player.counterC >> 1) <= 20) {
								menuFont.getSequence().drawPartsOf(g, 6, 0, 120, 160, 0, 0, 0);
							}

							if (!bossWave
									&& (activeDialog == null
									|| activeDialog != null && !activeDialog.isInstant())
									&& getScreenMode() != 8) {

								g.setClip(0, 0, 240, 320);

								// From charge 14 on, a red bar fills a 98-pixel outline at 2 pixels
								// per step, so charge 20 gives 12 pixels.
								if (Player.charge >= 14) {
									MathUtil.setColor(0xFFFFFF);
									MathUtil.drawRect(71, 59, 98, 6);

									MathUtil.setColor(0xFF0000);
									MathUtil.fillRect(72, 60, (Player.charge - 14) << 1, 4);
								}

								if (labelFont.getTrack() != 31) {
									sprites[4].setFontSet(0);
									sprites[4].drawWrappedText(g, lookupString(128),
											sprites[4].wrapText(lookupString(128), 150, 250),
											120, 268, 0, 4,
											Graphics.TOP | Graphics.HCENTER);
								}

								if (debugMode < 32) {
									if (player.lockedTarget == -1 || Player.charge >= 14) {
										sprites[4].setFontSet(0);
										// The prompt uses palette 3 on every third frame, which
										// makes it blink.
										if ((MathUtil.frameCounter % 3) == 0)
											sprites[4].setFontSet(3);
										else
											sprites[4].setFontSet(0);
										sprites[4].drawWrappedText(g, lookupString(129),
												sprites[4].wrapText(lookupString(129), 150, 250),
												120, 284, 0, 4,
												Graphics.TOP | Graphics.HCENTER);
									}
								} else {
									debugMode = 0;
								}
							}
							// The HUD is drawn either with the scoreboard, or when there is no
							// letterbox, no flash bars and no tutorial.
							drawHud(MathUtil.graphics);
						} else if (fadeOffset <= 0 && flashMode == 0
								&& player != null && !player.forced) {
							drawHud(MathUtil.graphics);
						}

						// red flashing border
						if (flashDuration > 0) {
							final int color = 0xFF0000;
							// Alpha drops by 10 per paint and wraps back to 60 once it reaches 0.
							// Multiplication and division bind before the shift, so 50 gives
							// 255*50/100 = 127, which is then shifted into the alpha byte and
							// combined with red.
							if ((flashAlpha -= 10) <= 0) {
								flashAlpha = 60;
							}
							final int alpha = 255 * flashAlpha / 100 << 24;
							MathUtil.setAlphaColor(alpha | color);
							// Four 3-pixel strips form the border; the vertical strips run the
							// full height and cover the corners.
							MathUtil.fillAlphaRect(MathUtil.graphics, 3, 0, 234, 3);
							MathUtil.fillAlphaRect(MathUtil.graphics, 3, 317, 234, 3);
							MathUtil.fillAlphaRect(MathUtil.graphics, 0, 0, 3, 320);
							MathUtil.fillAlphaRect(MathUtil.graphics, 237, 0, 3, 320);
							flashDuration--;
						}

						// `imageX` counts down the paints that still get the fade overlay.
						if (imageX > 0) {
							drawFade(1493106688);
							imageX--;
						}

						if (borderTimer > 0) {
							Actor.toggleBorder();
							borderTimer--;
						}

						// `fadeStep` is added on every paint, so a positive speed closes the
						// bars and a negative one opens them; the height stays between 0 and 32.
						if ((fadeOffset += fadeStep) <= 0) {
							fadeOffset = 0;
						} else {
							if (fadeOffset >= 32)
								fadeOffset = 32;
							MathUtil.setColor(0x000000);
							MathUtil.fillRect(0, 0, 240, fadeOffset);
							MathUtil.fillRect(0, 320 - fadeOffset, 240, fadeOffset);
						}

						{
							final Graphics g = MathUtil.graphics;
							if (flashMode != 0) {
								MathUtil.setColor(0x000000);
								// Bar height is 160*`flashPhase`/16, so phase 8 gives 80 pixels
								// each and phase 16 covers the whole 320-pixel screen.
								final int height = 160 * flashPhase / 16;
								MathUtil.fillRect(g, 0, 0, 240, height);
								MathUtil.fillRect(g, 0, 320 - height, 240, height);
							}

							if (activeDialog != null)
								activeDialog.paint();
							// The full-screen text card shows page `targetX` and advances until it
							// passes `targetY`, then resets all three fields and finishes the
							// animation. For example, 5 to 7 shows pages 5, 6 and 7.
							if (targetX != -1 && targetY != -1
									&& selectedUnit != -1 && currentAnim != null) {

								MathUtil.setColor(0x000000);
								MathUtil.fillRect(MathUtil.graphics, 0, 0, Config.screenWidth,
										Config.screenHeight);
								sprites[4].setFontSet(2);

								String str;
								if (useTextTable) {
									str = lookupString(targetX);
								} else {
									str = labels[targetX];
								}
								final short[] points = sprites[4].wrapText(str,
										Config.screenWidth - 20, Config.screenHeight - 40);

								sprites[4].drawWrappedText(MathUtil.graphics, str, points,
										Config.screenWidth >> 1,
										Config.screenHeight >> 1, 0, 100,
										Graphics.VCENTER | Graphics.HCENTER);

								if (selectedUnit == 0) {
									if (isBlinkPhase())
										ListMenu.drawLabel(13, 0, 1, 0, 0);
									currentAnim.pause();
									if (isKeyPressed(16416)) {
										if (targetX < targetY)
											targetX++;
										else {
											selectedUnit = -1;
											targetY = -1;
											targetX = -1;
											currentAnim.finish();
										}
									}
								} else if (selectedUnit-- > 0) {
									currentAnim.pause();
								} else if (selectedUnit < 0) {
									if (targetX < targetY)
										targetX++;
									else {
										selectedUnit = -1;
										targetY = -1;
										targetX = -1;
										currentAnim.finish();
									}
								}
							}
						}
					}

					// The tutorial text follows the same visibility rule as the scoreboard text,
					// and `drawHud` is still called when that rule fails.
					if (player != null && player.forced) {

						if (!bossWave
								&& (activeDialog == null
								|| activeDialog != null && !activeDialog.isInstant())
								&& getScreenMode() != 8
								&& debugMode < 32) {

							sprites[4].drawWrappedText(MathUtil.getGraphics(),
									lookupString(88),
									sprites[4].wrapText(lookupString(88), 200, 250),
									120, 25, 0, 4, Graphics.TOP | Graphics.HCENTER);

							// The icon is placed 10 pixels to the right of string 85, which is
							// drawn at x 90, so it follows the measured text width.
							animFrames2[6].drawPartsOf(MathUtil.getGraphics(), 107, 0,
									90 + measureText(lookupString(85)) + 10, 264, 0, 0, 0);

							sprites[4].setFontSet(0);
							sprites[4].drawText(MathUtil.getGraphics(),
									lookupString(85), 90, 264,
									Graphics.TOP | Graphics.LEFT);
							sprites[4].drawWrappedText(MathUtil.getGraphics(), lookupString(87),
									sprites[4].wrapText(lookupString(87), 150, 200),
									120, 284, 0, 4, Graphics.TOP | Graphics.HCENTER);

						} else {
							debugMode = 0;
						}
						drawHud(MathUtil.getGraphics());
					}

					drawPopups(MathUtil.getGraphics());
					// Dialogue is here.
					drawText(MathUtil.graphics);
					if (currentAnim != null) {

						final TimelineTrack timeline = currentAnim;
						final Graphics g = MathUtil.graphics;

						// Two choice buttons sit at x 60 and 180. The chosen one uses frame 107
						// with its text 2 pixels lower; the other uses frame 106 with its text 2
						// pixels higher.
						if (currentAnim.menuActive) {
							sprites[4].setFontSet(3);

							int frameShift = 0;
							int h = -2;
							if (timeline.selection == 0) {
								frameShift = 1;
								h = 2;
							}
							animFrames2[6].drawPartsOf(g, frameShift + 106, 0, 60, 160, 0, 0, 0);
							sprites[4].drawText(g, lookupString(6), 60, h + 160,
									Graphics.VCENTER | Graphics.HCENTER);

							int frameShift2 = 0;
							int h2 = -2;
							if (timeline.selection == 1) {
								frameShift2 = 1;
								h2 = 2;
							}
							animFrames2[6].drawPartsOf(g, frameShift2 + 106, 0, 180, 160, 0, 0, 0);
							sprites[4].drawText(g, lookupString(7), 180, h2 + 160,
									Graphics.VCENTER | Graphics.HCENTER);
						}
					}

					// fade fx
					if (blendMode != 0) {
						final Graphics g = MathUtil.graphics;
						switch (blendMode) {
						case 1:
							// Fading out adds 51 per paint, tinting at 51, 102, 153 and 204. At
							// 255 the screen is filled solid black and stays that way until the
							// mode changes.
							if ((blendAlpha += 51) < 255) {
								MathUtil.setAlphaColor(blendAlpha << 24);
								MathUtil.fillAlphaRect(g, 0, 0, 240, 320);
								break;
							}
							if (blendAlpha >= 255) {
								blendAlpha = 255;
								MathUtil.setColor(0x000000);
								MathUtil.fillRect(g, 0, 0, 240, 320);
							}
							break;
						case 2:
							// Fading in subtracts 51 per paint and switches itself off, resetting
							// both fields, once the alpha reaches 0.
							MathUtil.setAlphaColor((blendAlpha -= 51) << 24);
							MathUtil.fillAlphaRect(g, 0, 0, 240, 320);
							if (blendAlpha <= 0) {
								blendMode = 0;
								blendAlpha = 0;
							}
							break;
						default:
							break;
						}
					}

					// Once the intro has started and `MathUtil.isFinished` reports true, input is
					// cleared before `pendingState` is queued, so no press carries over into the next
					// state.
					if (introStarted && MathUtil.isFinished()) {
						MathUtil.clearKeys();
						queueLevel(pendingState);
					}

					drawClipRects(MathUtil.getGraphics());
					updateIntroPhase();

					if (showBanner) {
						MathUtil.setColor(0x000000);
						MathUtil.fillRect(MathUtil.graphics, 0, 245, 240, 75);
					}

					drawSprites();

					// The dim tint is drawn last, so it covers everything drawn above, including
					// the sprites.
					if (dimScreen) {
						MathUtil.setAlphaColor(-1879048192);
						MathUtil.fillAlphaRect(MathUtil.graphics, 0, 0, 240, 320);
					}
				}
				if (message == 3)
					MathUtil.clearKeys();
				if (message == 4)
					inMenu = false;
				if (message == 5)
					inMenu = true;

				break;
			}
			case 18:
				handleHelpScreen(message);
				break;
			case 19:
				updateLevelSelect(message);
				break;
			case 20:
				drawScrollingBackdrop(message);
				break;
			case 21:
				updateRoundScreen(message);
				break;
			case 22:
				updateConfirmScreen(message);
				break;
			case 23:
				updateConfirmOverlay(message);
				break;
			case 24:
				updateIntro(message);
				break;
			case 25:
				updateCredits(message);
				break;
			case 26:
				updateHint(message);
				break;
			case 27:
				runSplash(message);
				break;
			default:
				// Unknown state numbers reach this branch; the message is formatted here and no
				// game state changes.
				new StringBuffer().append("State [").append(focusIndex)
						.append("] is undefined. Message sent was: ")
						.append(message);
				break;
			}
		} catch (final Exception ex) {
			// A caught exception ends this message only; the next message is dispatched normally.
			new StringBuffer().append("Exception from StateMachine messageID[")
					.append(message).append("] and stateID[").append(focusIndex)
					.append("]");
		}
	}

    final void render()
    {
        if(gameWon)
        {
            // With gameWon, the HUD is repainted only when needsRedraw or a full repaint is
            // flagged, and the scroll state is set for painting and then restored from the saved
            // bottomPanel and cursorX2 values.
            if(needsRedraw || MathUtil.fullRepaint)
            {
                handleMessage(2);
                int i = cursorX2;
                int j = bottomPanel;
                boolean flag = clipped;
                if(deviceType == 1)
                {
                    if(hasSpecialKey)
                        setSoftKeys(2, 0, flag);
                    else
                        setSoftKeys(-1, 0, flag);
                } else
                {
                    setSoftKeys(-1, -1, flag);
                }
                paintHud();
                setSoftKeys(j, i, flag);
                needsRedraw = true;
            }
        } else
        {
            handleMessage(2);
            // A pending state of 19 suppresses the HUD paint.
            if(pendingState != 19)
                paintHud();
            needsRedraw = true;
        }
        if(featureSix)
        {
            // Used heap is total minus free, in KB; for example, total 2048K and free 512K show
            // "HEAP = 1536K / 2048K" on a white 20-pixel band at the top.
            int k = (int)(Runtime.getRuntime().freeMemory() / 1024L);
            int l = (int)(Runtime.getRuntime().totalMemory() / 1024L);
            if(sprites != null && sprites[4] != null && sprites[4].getPixelData() != null)
            {
                MathUtil.setClip(0, 0, MathUtil.getScreenWidth(), MathUtil.getScreenHeight());
                MathUtil.setColor(0xffffffff);
                MathUtil.fillRect(0, 0, MathUtil.getScreenWidth(), 20);
                sprites[4].setFontSet(1);
                sprites[4].drawText(MathUtil.graphics, (new StringBuffer()).append("HEAP = ").append(l - k).append("K / ").append(l).append("K").toString(), 5, 5, 20);
            }
        }
        if(featureThree)
        {
            fpsFrames++;
            long l1;
            // Frames are counted since fpsTimestamp, and once more than a second has passed
            // comboCount becomes 1000 * frames / elapsed ms, truncated; for example, 45 frames
            // over 1500 ms give 30.
            if((l1 = System.currentTimeMillis()) - fpsTimestamp > 1000L)
            {
                comboCount = 1000 * fpsFrames / (int)(l1 - fpsTimestamp);
                fpsFrames = 0;
                fpsTimestamp = l1;
            }
            if(sprites != null && sprites[4] != null && sprites[4].getPixelData() != null)
            {
                // The FPS band moves below the heap band when both are shown.
                int i1 = featureSix ? 20 : 0;
                MathUtil.setClip(0, 0, MathUtil.getScreenWidth(), MathUtil.getScreenHeight());
                MathUtil.setColor(0xff000000);
                MathUtil.fillRect(0, i1, MathUtil.getScreenWidth() / 3, 20);
                sprites[4].setFontSet(0);
                sprites[4].drawText(MathUtil.graphics, (new StringBuffer()).append("FPS = ").append(comboCount).toString(), 5, i1 + 5, 20);
            }
        }
        // The cheat status text stays for cheatIndex2 frames (30 when set) and is then cleared.
        if(cheatCode != null)
            if(cheatIndex2 > 0)
            {
                cheatIndex2--;
                MathUtil.setColor(0xff000000);
                MathUtil.fillRect(0, 0, MathUtil.getScreenWidth() / 3, 20);
                MathUtil.setColor(0xffffffff);
                MathUtil.drawString(cheatCode, 0, 0, 20);
            } else
            {
                cheatCode = null;
            }
    }

    public final void update()
    {
        debugMode++;
        // The staged transition runs once: the old focus becomes pendingAction, pendingState
        // becomes the focus, and initPending forces the reset below in this same frame.
        if(dimScreen)
        {
            handleMessage(3);
            dimScreen = false;
            initPending = true;
            pendingAction = focusIndex;
            focusIndex = pendingState;
            pendingState = -1;
        }
        if(initPending)
        {
            initPending = false;
            fillLevel = 0;
            elapsedTime = 0;
            handleMessage(0);
        }
        // first pressed key, or 0 when none is down
        int k;
        for(k = 0; k < 25; k++)
            if(MathUtil.keyStates[k] > 0)
                break;

        if(k >= 25)
            k = 0;
        // When the pressed key changes away from a real key, that key is kept in heldKey and
        // keyRepeat restarts, so keyRepeat counts frames since the last change.
        if(currentIndex != k)
        {
            if(currentIndex != 0)
            {
                heldKey = currentIndex;
                keyRepeat = 0;
            }
            currentIndex = k;
        }
        keyRepeat++;
label0:
        {
            // The labelled block lets cheat handling exit early through break label0, which skips
            // the sequence tracking below.
            if(checkFlags(1, 0x40000))
            {
                if(cheatActive)
                    toggleFeature(0);
            } else
            if(checkFlags(1, 0x80000))
            {
                // When cheat mode is off, this input arms sequence entry from the first step. When
                // it is on, the first bitMasks entry matched by checkFlags(4, ...) toggles the
                // feature with that index, and if none matches, cheat mode closes.
                if(!cheatActive)
                {
                    canFire = true;
                    cheatIndex = 0;
                    break label0;
                }
                for(int j = 0; j < bitMasks.length; j++)
                    if(checkFlags(4, bitMasks[j]))
                    {
                        toggleFeature(j);
                        break label0;
                    }

                canFire = cheatActive = false;
                cheatCode = "Close Cheat";
                cheatIndex2 = 30;
            }
            // cheat key sequence being entered
            if(canFire)
                if(checkFlags(1, bitFlags[cheatIndex]))
                {
                    // Each matching step advances cheatIndex, and matching the whole bitFlags
                    // sequence opens cheat mode. Any other key input while armed resets to the
                    // first step.
                    if(++cheatIndex >= bitFlags.length)
                    {
                        cheatActive = true;
                        canFire = false;
                        cheatIndex = 0;
                        cheatCode = "Open Cheat";
                        cheatIndex2 = 30;
                    }
                } else
                if(hasKeyInput())
                {
                    canFire = false;
                    cheatIndex = 0;
                }
        }
        if(gameWon)
        {
            if(deviceType == 1 && checkFlags(1, 3332))
            {
                startSound(26, 1);
                needsRedraw = true;
                if(checkFlags(1, 1028))
                    deviceVariant = 1;
                else
                    deviceVariant = 0;
            }
            // The key mask depends on deviceType; a match sets phase 3 and gameOver.
            if(checkFlags(1, deviceType == 1 ? 49184 : 16416))
            {
                startSound(15, 1);
                phase = 3;
                gameOver = true;
            }
            if(deviceType == 1 && hasSpecialKey)
                if(checkFlags(1, 0x10000))
                {
                    startSound(27, 1);
                    helpOpened = false;
                    phase = 3;
                }
            updateFade(true);
            // gameWon is tested again because it may have changed after the outer check; if it
            // is now off, message 1 is still sent this frame, as in the else branch.
            if(!gameWon)
                handleMessage(1);
        } else
        {
            handleMessage(1);
        }
        // fillLevel counts frames and elapsedTime sums MathUtil.frameTime, both since the last
        // reset in the initPending block.
        fillLevel++;
        elapsedTime += MathUtil.frameTime;
        // This plays the sound that showNotify() deferred. actionDelay drops by one each frame, so
        // with 16 the sound plays on the 17th update(). Focus 17 keeps retrying until
        // isStatePaused() holds, and focus states not listed drop the sound.
        if(lastKey >= 0)
        {
            if(actionDelay <= 0)
                switch(focusIndex)
                {
                case 3: // '\003'
                case 6: // '\006'
                case 7: // '\007'
                case 8: // '\b'
                case 10: // '\n'
                case 11: // '\013'
                case 15: // '\017'
                case 18: // '\022'
                    startSound(lastKey, 0);
                    lastKey = -1;
                    break;

                case 17: // '\021'
                    if(isStatePaused())
                    {
                        startSound(lastKey, 0);
                        lastKey = -1;
                    }
                    break;

                default:
                    lastKey = -1;
                    break;
                }
            actionDelay--;
        }
        MediaEngine.resume();
        // Both counters count down one per frame and stop at zero.
        if(debugCount > 0)
            debugCount--;
        if(debugIndex > 0)
            debugIndex--;
    }

    public final void hideNotify()
    {
        super.hideNotify();
        // Message 5 is sent after the superclass has handled the hide.
        handleMessage(5);
    }

    public final void showNotify()
    {
        super.showNotify();
        handleMessage(4);
        // This focus list must match the one in update(), or the armed sound would be dropped
        // there instead of played.
        switch(focusIndex)
        {
        case 3: // '\003'
        case 6: // '\006'
        case 7: // '\007'
        case 8: // '\b'
        case 10: // '\n'
        case 11: // '\013'
        case 15: // '\017'
        case 18: // '\022'
            lastKey = 0;
            actionDelay = 16;
            break;

        case 17: // '\021'
            if(isStatePaused())
            {
                lastKey = 6;
                actionDelay = 16;
            }
            break;

        default:
            break;
        }
    }

    /**
     * Clears the flags, sets 50 and 54, then walks compressedData records, where value 0 is a
     * record type and value 4 is an index. indexTable maps the type to a flag, and the per-type
     * tables map the index. Negative entries are skipped. For example, a record of type 3 with
     * index 0 finds indexTable[3] = -1 and so skips that step, but safeCells[0] = 2, so
     * flags[2] = 1. Records must hold at most 30 values, the size of aword0.
     */
    private static void buildFlagTable()
    {
        for(int i = 0; i < 55; i++)
            flags[i] = 0;

        short aword0[] = new short[30];
        int i = 0;
        flags[50] = 1;
        flags[54] = 1;
        // records: a count byte followed by that many little-endian shorts
        while(i < compressedData.length)
        {
            byte byte0 = compressedData[i++];
            for(int j = 0; j < byte0; j++)
                aword0[j] = (short)((compressedData[i++] & 0xff) + (compressedData[i++] << 8));

            if(aword0[0] < indexTable.length && indexTable[aword0[0]] != -1)
                flags[indexTable[aword0[0]]] = 1;
            if(aword0[0] == 3 && aword0[4] < safeCells.length && safeCells[aword0[4]] >= 0)
                flags[safeCells[aword0[4]]] = 1;
            if(aword0[0] == 4 && aword0[4] < enemyTypes.length && enemyTypes[aword0[4]] >= 0)
                flags[enemyTypes[aword0[4]]] = 1;
            if(aword0[0] == 15 && aword0[4] < itemTypes.length && itemTypes[aword0[4]] >= 0)
                flags[itemTypes[aword0[4]]] = 1;
            if(aword0[0] == 0 && aword0[4] < specialCells.length && specialCells[aword0[4]] >= 0)
                flags[specialCells[aword0[4]]] = 1;
            if(aword0[0] == 1)
                flags[specialCells[0]] = 1;
            if(aword0[0] == 21)
                flags[specialCells[1]] = 1;
            if(aword0[0] == 11)
                flags[26] = 1;
        }
    }

    /**
     * Under Config.optionFlagAI, UTF-8 goes through MathUtil.decodeUtf8 rather than the String
     * constructor. Any exception, such as an unsupported encoding, yields null, which then becomes
     * that label.
     */
    private static String decodeString(byte abyte0[], int i, int j, String s)
    {
        try
        {
            if(Config.optionFlagAI)
            {
                if(!s.equals("UTF-8"))
                    return new String(abyte0, i, j, s);
                else
                    return MathUtil.decodeUtf8(abyte0, i, j);
            } else
            {
                return new String(abyte0, i, j, s);
            }
        }
        catch(Exception exception)
        {
            return null;
        }
    }

    /**
     * Entry layout: a header, a count, that many cumulative end offsets, then the string bytes, so
     * the last offset is the total length. For example, offsets 3 and 8 give string 0 from bytes 0
     * to 2 and string 1 from bytes 3 to 7. On any failure labels is left null or partly filled,
     * and a count of 0 leaves an empty array.
     */
    private static void loadStrings(String s, int i)
    {
        try
        {
            MathUtil.openArchive(s);
            MathUtil.loadEntry(i);
            byte abyte0[] = MathUtil.readBytes(i);
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
            labels = null;
            MathUtil.skipHeader(bytearrayinputstream);
            int j = MathUtil.readInt(bytearrayinputstream);
            labels = new String[j];
            int ai[] = new int[j];
            // end offset of each string
            for(int k = 0; k < j; k++)
                ai[k] = MathUtil.readInt(bytearrayinputstream);

            abyte0 = new byte[ai[j - 1]];
            MathUtil.readFully(bytearrayinputstream, abyte0, 0, abyte0.length);
            // The archive can be closed before decoding because all the bytes have already been
            // copied out.
            bytearrayinputstream.close();
            MathUtil.closeArchive();
            for(int l = 0; l < j; l++)
                if(l == 0)
                    labels[l] = decodeString(abyte0, 0, ai[l], MathUtil.encoding);
                else
                    labels[l] = decodeString(abyte0, ai[l - 1], ai[l] - ai[l - 1], MathUtil.encoding);

        }
        catch(Exception exception) { MathUtil.closeArchive(); }
    }

    private static void initGame()
    {
        ListMenu.drawHeader(2, 0, 0, 0);
        fillTint(0x70000000);
    }

	/**
	 * Runs one loading or unloading step chosen by mode and fadeTimer; it never advances fadeTimer
	 * itself, and any exception ends the step silently, leaving whatever it had loaded so far in
	 * place.
	 */
	private static void runPhase() {
		try {

			// Steps that read entries depend on the archive opened by an earlier step: step 1
			// opens "/6" for steps 2 and 3, step 5 opens "/12" for step 6, and step 4 or 6 closes
			// it again.
			if (mode == 0) {
				switch (fadeTimer) {
				case 0:
					MathUtil
							.openArchivePart(
									new StringBuffer().append("/").append(
											MathUtil.getResourceDir(0)).toString(), 0);
					return;
				case 1:
					MathUtil.openArchive("/6");

					return;
				case 2:
					sprites[4] = loadLayer(2, 7, false, false);
					sprites[5] = loadLayer(1, 7, false, false);

					return;
				case 3:
					// The palette read here is shared by both font sprites loaded in step 2, so
					// step 2 must run before this step.
					short[] de = (short[]) MathUtil.readObject(0);
					sprites[4].setGlyphTable(de);

					sprites[5].setGlyphTable(de);

					return;
				case 4:
					MathUtil.closeArchive();

					return;
				case 5:
					MathUtil.openArchive("/12");

					return;
				case 6:
					if (sprites[1] == null)
						sprites[1] = loadLayer(1, 1, true, true);

					MathUtil.closeArchive();

					return;
				case 7:
					MathUtil.openArchive("/22");

				// Step 7 falls through to step 8, and both leave the switch to reach the
				// sprites[3] load below; every other mode 0 step returns early.
				case 8:
					break;
				case 9:
					sprites[9] = loadLayer(1, 1, true, true);

					sprites[10] = loadLayer(2, 1, true, false);

					sprites[11] = loadLayer(6, 0, false, false);

					sprites[13] = loadLayer(7, 1, true, true);

					sprites[14] = loadLayer(5, 2, true, false);

					applyAlpha(sprites[14], 2, 40);

					return;
				case 10:
					sprites[7] = loadLayer(3, 0, false, false);

					return;
				case 11:
					MathUtil.closeArchive();

					return;
				case 12:
					MathUtil.openArchive("/2");

					saveBuffer2 = (byte[]) MathUtil.readObject(2);

					bonusTable = (int[]) MathUtil.readObject(7);

					MathUtil.closeArchive();

					return;
				case 13:
					MathUtil.openArchive("/23");

					loadSounds(0, 9, true);

					loadSounds(26, 28, false);

					loadSounds(15, 16, false);

					return;
				case 14:
					MathUtil.closeArchive();

					return;
				case 15:
					MathUtil.openArchive("/5");

					ListMenu.initArrays();

					ListMenu.parsePage(0);

					ListMenu.parsePage(1);

					ListMenu.parsePage(2);

					ListMenu.parsePage(3);

					ListMenu.parsePage(4);

					if (DeviceCaps.isExtended()) {
						ListMenu.parsePage(5);
					}
					ListMenu.parsePage(6);

					ListMenu.parsePage(7);

					ListMenu.parsePage(8);

					ListMenu.parsePage(17);

					ListMenu.parsePage(19);

					ListMenu.parsePage(20);

					ListMenu.parsePage(21);

					ListMenu.parsePage(22);

					MathUtil.closeArchive();

					return;
				case 16:
					// Registers sprites loaded in steps 2, 6, 7 and 9 with the menu, so those
					// steps must have run first; a sprite whose step failed is registered as null.
					ListMenu.setFont(0, sprites[4]);

					ListMenu.setFont(1, sprites[5]);

					ListMenu.setSprite(0, sprites[3]);

					ListMenu.setSprite(1, sprites[1]);

					ListMenu.setSprite(3, sprites[9]);

					ListMenu.setSprite(4, sprites[14]);

					ListMenu.setSprite(5, sprites[10]);

					ListMenu.setSprite(6, sprites[11]);

					return;
				case 17:
					MathUtil.openArchive("/1");

					MathUtil.readBytes(0);

					byte[] dumdum = MathUtil.readBytes(0);
					Image d = Image.createImage(dumdum, 0, dumdum.length);
					images[0] = d;

					MathUtil.closeArchive();

					return;
				default:
					return;
				}
				sprites[3] = loadLayer(0, 1, true, true);
			} else if (mode == 1) {
				switch (fadeTimer) {
				case 0:
					// Frees the menu sprites before level data is loaded, unregistering each from
					// its ListMenu slot first, then calls freeMemory to make room for the level.
					loadLevelTiles();
					if (sprites != null) {
						if (sprites[3] != null) {
							sprites[3].releaseDecoded();
							sprites[3] = null;
						}
						if (sprites[11] != null) {
							ListMenu.releaseSprite(6);
							sprites[11] = null;
						}
						if (sprites[14] != null) {
							ListMenu.releaseSprite(4);
							sprites[14].releaseDecoded();
							sprites[14] = null;
						}
						if (sprites[1] != null) {
							ListMenu.releaseSprite(1);
							sprites[1].releaseDecoded();
							sprites[1] = null;
						}
						if (sprites[10] != null) {
							ListMenu.releaseSprite(5);
							sprites[10] = null;
						}
						if (sprites[12] != null) {
							sprites[12].releaseDecoded();
							sprites[12] = null;
						}

						ListMenu.clearRow(4);
						if (DeviceCaps.isExtended())
							ListMenu.clearRow(5);
						ListMenu.clearRow(3);
						ListMenu.clearRow(7);
						ListMenu.clearRow(17);
						ListMenu.clearRow(20);
						background = null;
						foreground = null;
					}
					MathUtil.freeMemory();

					return;
				case 1:
					MathUtil.openArchive("/2");

					MathUtil.readObject(4);

					// These tables are dropped again in mode 2 step 0.
					Actor.animTable = (int[]) MathUtil.readObject(1);

					Actor.angleTable = (int[]) MathUtil.readObject(0);

					Player.weaponData = (int[]) MathUtil.readObject(6);

					MathUtil.closeArchive();

					return;
				case 2:
					loadStrings(new StringBuffer().append("/").append(
							MathUtil.getResourceDir(0)).toString(),
							1 + currentLevel);

					return;
				case 3:
					// Opens the actor archive for this level, which step 4 reads and step 5
					// closes.
					MathUtil.openArchive(levelNames[currentLevel << 1]);

					return;
				case 4:
					if (actorLayers != null)
						actorLayers = null;
					actorLayers = new SpriteData[4];

					// Deferred-mode levels use only layers 1 and 2, plus layer 3 when the level
					// type is 4; other levels use layers 0 to 2, and layer 2 reuses layer 1's
					// sprite when isStateResult() is true.
					int lvl = levelTable[currentLevel];
					if (!isDeferredMode(lvl))
						actorLayers[0] = new SpriteData();
					actorLayers[1] = new SpriteData();

					actorLayers[2] = new SpriteData();
					if (levelTable[currentLevel] == 4)
						actorLayers[3] = new SpriteData();
					if (!isDeferredMode(lvl)) {
						actorLayers[0] = loadLayer(0, 1, true, true);

						actorLayers[1] = loadLayer(1, 1, true, true);
						if (isStateResult())
							actorLayers[2] = actorLayers[1];
						else
							actorLayers[2] = loadLayer(2, 1, true, true);
					}

					else {
						if (levelTable[currentLevel] == 4)
							actorLayers[3] = loadLayer(1, 1, true, true);
						actorLayers[1] = loadLayer(0, 1, true, true);
						actorLayers[2] = loadLayer(1, 1, true, true);
					}

					return;
				case 5:
					MathUtil.closeArchive();
					
					return;
				case 6:
					MathUtil.openArchive(levelNames[(currentLevel << 1) + 1]);

					if (mapSize != null)
						mapSize = null;

					if (compressedData != null)
						compressedData = null;

					mapSize = new int[11];

					MediaEngine.initLayers(240, 320, 20, 20);

					setScreenMode(0);
					// Entry 0 holds the packed entity records that step 72 passes to loadEntities.
					compressedData = MathUtil.readBytes(0);

					byte[] d = MathUtil.readBytes(1);
					loadAnimations(d);

					return;
				case 7:
					int compA = 0;

					int compB = 0;

					// Only layer 0 of a non-deferred level receives these values; level types 0, 1
					// and 4 set both to 1.
					if (levelTable[currentLevel] == 0
							|| levelTable[currentLevel] == 4
							|| levelTable[currentLevel] == 1) {
						compA = 1;
						compB = 1;
					}

					int tp = levelTable[currentLevel];

					// Tile layers take their three inputs from archive entries 3 to 5, 6 to 8 and
					// 9 to 11 in order, so the entry groups map to layers 1, 2, 3 in deferred mode
					// and to layers 0, 1, 2 otherwise.
					if (isDeferredMode(tp)) {
						MediaEngine.createAnimatedLayer(1,
								MathUtil.readBytes(3),
								MathUtil.readBytes(4),
								MathUtil.readBytes(5), actorLayers[1],
								1, 16, 0, 0);

						MediaEngine.setLayerPosition(1, 0, 0);

						MediaEngine.createAnimatedLayer(2,
								MathUtil.readBytes(6),
								MathUtil.readBytes(7),
								MathUtil.readBytes(8), actorLayers[2],
								1, 16, 0, 0);

						MediaEngine.setLayerPosition(2, 0, 0);

						if (levelTable[currentLevel] == 4) {
							MediaEngine.createLayer(3,
									MathUtil.readBytes(9),
									MathUtil.readBytes(10),
									MathUtil.readBytes(11), actorLayers[3],
									false, 16, 0, 0);

							MediaEngine.setLayerPosition(3, 0, 0);
							showStatusPopup(202, 99);
						}
					} else {
						MediaEngine.createAnimatedLayer(0,
								MathUtil.readBytes(3),
								MathUtil.readBytes(4),
								MathUtil.readBytes(5),
								actorLayers[0], 0, 16, compA, compB);

						MediaEngine.setLayerPosition(0, 0, 0);

						MediaEngine.createAnimatedLayer(1,
								MathUtil.readBytes(6),
								MathUtil.readBytes(7),
								MathUtil.readBytes(8), actorLayers[1],
								0, 16, 0, 0);

						MediaEngine.setLayerPosition(1, 0, 0);

						MediaEngine.createAnimatedLayer(2,
								MathUtil.readBytes(9),
								MathUtil.readBytes(10),
								MathUtil.readBytes(11), actorLayers[2],
								0, 16, 0, 0);

						MediaEngine.setLayerPosition(2, 0, 0);
					}

					// For example, a layer 1 of 480 by 640 pixels gives 24 columns, 32 rows, 768
					// tiles, mapSize[8] = 240 and mapSize[10] = 320.
					mapSize[2] = MediaEngine.getLayerWidth(1);

					mapSize[3] = MediaEngine.getLayerHeight(1);

					// In deferred mode no layer 0 exists, so mapSize[5] and mapSize[6] keep their
					// value from the new array, which is zero.
					if (!isDeferredMode(levelTable[currentLevel])) {
						mapSize[5] = MediaEngine.getLayerWidth(0);

						mapSize[6] = MediaEngine.getLayerHeight(0);
					}

					mapSize[0] = mapSize[2] / 20;

					mapSize[1] = mapSize[3] / 20;

					mapSize[4] = mapSize[0] * mapSize[1];

					mapSize[7] = 0;

					mapSize[9] = 0;

					mapSize[8] = mapSize[2] - 240;

					
					mapSize[10] = mapSize[3] - 320;
					collisionData = MathUtil.readBytes(2);

					return;
				case 8:
					MathUtil.closeArchive();
					
					return;
				case 9:
					buildFlagTable();

					return;
				case 10:
					MathUtil.openArchive("/24");

					// The set array is created only once; the first time, this step returns early,
					// and otherwise it breaks out of the switch, which also ends the step.
					if (animFrames2 == null) {
						animFrames2 = new SpriteData[55];

						return;
					}

					break;
				case 66:
					MathUtil.closeArchive();
					
					return;
				case 67:
					MathUtil.openArchive("/5");

					ListMenu.parsePage(9);

					ListMenu.parsePage(10);

					ListMenu.parsePage(11);

					ListMenu.parsePage(12);

					ListMenu.parsePage(13);

					ListMenu.parsePage(14);

					ListMenu.parsePage(15);

					ListMenu.parsePage(16);

					MathUtil.closeArchive();
					
					return;
				case 68:
					ListMenu.setSprite(7, sprites[13]);

					return;
				case 69:
					MathUtil.openArchive("/3");

					return;
				case 70:
					// Rows whose set was not loaded in steps 11 to 65 are skipped, and their
					// archive entries are never read.
					for (int idx = 0; idx < layerTable.length; idx++) {
						if (animFrames2[layerTable[idx][0]] != null)
							animFrames2[layerTable[idx][0]]
									.setPaletteMap(layerTable[idx][1],
											MathUtil.readBytes(layerTable[idx][2]));

					}

					break;
				case 71:
					MathUtil.closeArchive();
					
					return;
				case 72:
					// compressedData comes from step 6; if it is missing, no entities are created
					// but the buffers are still reset.
					if (compressedData != null) {
						loadEntities(compressedData, false);
						sortEntities(0);
					}

					resetSaveBuffer();

					clearBuffer();

					return;
				case 73:
					MathUtil.openArchive("/23");

					// Loads the sound slots 9 to 36 that mode 0 step 13 left out.
					loadSounds(9, 37, false);

					return;
				case 74:
					MathUtil.closeArchive();

					return;
				default:
					// Steps 11 to 65 each load one animation set, with idx 0..54; for example,
					// step 29 gives idx 18, which, when not flagged, loads only if the level type
					// is 0.
					if ((fadeTimer >= 11) && (fadeTimer < 66)) {
						int idx = fadeTimer - 11;

						// resources not flagged for this level are loaded only
						// when they are always needed or the level uses them
						if (flags[idx] != 1) {
							int idxA = idx;

							boolean alwaysLoaded = false;
							switch (idxA) {
							case 4:
							case 5:
							case 6:
							case 7:
							case 8:
							case 9:
							case 10:
							case 11:
							case 15:
							case 16:
							case 53:
								alwaysLoaded = true;
							}

							if (!alwaysLoaded) {
								int idxB = idx;

								boolean neededHere = false;
								switch (idxB) {
								case 18:
									if (levelTable[currentLevel] == 0) {
										neededHere = true;
									}
									break;
								case 20:
									if (isStateResult()) {
										neededHere = true;
									}
									break;
								case 28:
									if (currentLevel == 2) {
										neededHere = true;
									}
									break;
								case 29:
									if ((levelTable[currentLevel] == 0)
											|| (levelTable[currentLevel] == 2)) {
										neededHere = true;
									}
									break;
								case 38:
									if (levelTable[currentLevel] == 2) {
										neededHere = true;
									}
									break;
								case 43:
									if (levelTable[currentLevel] == 4) {
										neededHere = true;
									}
									break;
								}

								if (!neededHere) {
									return;
								}
							}

						}
						// A set that is already loaded is kept, so repeated runs of the same step
						// do nothing.
						if (animFrames2[idx] == null) {
							// This empty SpriteData stays in the slot for sets 20, 29 and 43, whose
							// steps keep only data taken from the loaded file and then dispose of
							// the file.
							animFrames2[idx] = new SpriteData();

							switch (idx) {
							case 0:
							case 1:
							case 34:
								animFrames2[idx] = loadLayer(idx, 0, false,
										false);

								if (idx == 0) {
									animFrames2[idx].setFrameAlpha(3, 128);
									animFrames2[idx].setFrameAlpha(4, 108);
								} else if (idx == 1) {
									animFrames2[idx].setFrameAlpha(5, 108);
								}

								return;
							case 4:
								animFrames2[idx] = loadLayer(idx, 0, false,
										false);

								animFrames2[idx].mergeAlpha(0, 0);

								animFrames2[idx].setFrameAlpha(0, 128);

								return;
							case 11:
								animFrames2[idx] = loadLayer(idx, 0, false,
										false);

								return;
							case 3:
							case 6:
							case 8:
							case 9:
								animFrames2[idx] = loadLayer(idx, 0, false,
										false);

								animFrames2[idx].enableBitmapMask();

								animFrames2[idx].setFontSet(1);

								break;
							case 24:
							case 32:
							case 38:
								animFrames2[idx] = loadLayer(idx, 1, true,
										false);

								return;
							case 19:
								if (currentLevel == 1)
									animFrames2[idx] = loadLayer(idx, 4,
											true, false);
								else
									animFrames2[idx] = loadLayer(idx, 1,
											true, false);

								return;
							case 18:
							case 33:
								animFrames2[idx] = loadLayer(idx, 1, true,
										true);

								return;
							case 23:
							case 26:
								animFrames2[idx] = loadLayer(idx, 1, true,
										true);

								return;
							case 15:
							case 16:
								animFrames2[idx] = loadLayer(idx, 1, true,
										true);

								return;
							case 12:
							case 41:
							case 42:
								animFrames2[idx] = loadLayerWith(
										idx, 1, 1, 108, false, false, false);

								if (isDeferredMode(levelTable[currentLevel])) {
									animFrames2[idx].setFontSet(0);
									return;
								}
								
								return;
							
							case 13:
							case 50:
								animFrames2[idx] = loadLayer(idx, 1, true,
										true);

								return;
							case 30:
								animFrames2[idx] = loadLayer(idx, 0, false,
										false);

								animFrames2[idx].enableBitmapMask();

								animFrames2[idx].setFontSet(1);

								return;
							case 28:
								animFrames2[idx] = loadLayer(idx, 0, false,
										false);

								animFrames2[idx].enableBitmapMask();

								animFrames2[idx].setFontSet(1);

								animFrames2[idx].setFrameAlpha(2, 160);

								animFrames2[idx].setFrameAlpha(3, 192);

								animFrames2[idx].setFrameAlpha(4, 176);

								animFrames2[idx].setFrameAlpha(5, 160);

								return;
							case 54:
								animFrames2[idx] = loadLayer(idx, 0, false,
										false);

								applyAlpha(animFrames2[idx], 1, 20);

								return;
							// Only frame 0's image is kept in backBuffer; sets 29 and 43 both
							// write the same field, so whichever loads last wins.
							case 29:
							case 43:
								SpriteData frameSource = loadLayer(idx, 1, true,
										false);

								backBuffer = frameSource.renderToImage(0);

								frameSource.release();

								return;
							default:
								animFrames2[idx] = loadLayer(idx, 1,
										false, false);

								animFrames2[idx].setFontSet(0);

								return;
							case 20:
								// Copies the whole image into pixels as ARGB ints, row-major with
								// width w; cameraZoom and cameraTilt record the image's width and
								// height.
								SpriteData pixelSource = loadLayer(idx, 1, true,
										false);

								Image image = pixelSource.renderToImage(0);

								int w = image.getWidth();

								int h = image.getHeight();

								cameraZoom = w;

								cameraTilt = h;

								pixels = new int[w * h];

								image.getRGB(pixels, 0, w, 0, 0, w, h);

								pixelSource.release();

								return;
							case 22:
								// Effect 2 with bit mask 1 marks frame 0, caches it and then
								// releases the file source.
								animFrames2[idx] = loadLayerWith(
										idx, 1, 2, -1, true, true,
										false);

								return;
							}
						}
						return;
					}
					break;
				}
			} else if (mode == 2) {
				// Undoes mode 1 in four steps: resetting game state and tables, unloading every
				// animation set, releasing level resources, then refreshing the layers.
				switch (fadeTimer) {
				case 0:
					clearAll();

					resetGameState(true);

					Actor.animTable = null;

					Actor.angleTable = null;

					Player.weaponData = null;

					return;
				case 1:
					if (animFrames2 != null) {
						for (int idx = 0; idx < 55; idx++) {
							if (animFrames2[idx] != null) {
								animFrames2[idx].release();
								animFrames2[idx] = null;
							}
						}
					}

					animFrames2 = null;

					return;
				case 2:
					releaseLevelResources();

					// Puts sprites[1] back in menu slot 1, which mode 1 step 0 had released.
					ListMenu.setSprite(1, sprites[1]);

					MathUtil.freeMemory();

					return;
				case 3:
					loadGameSprites();
				}
			}
			return;
		} catch (Exception e) {
			return;
		}

	}

	/**
	 * Parses packed entity records and creates each entity through Actor.create, storing the
	 * special ones in static fields. Each record is one count byte followed by that many
	 * little-endian 16-bit words, whose first word picks the entity kind. When noHitBoxes is
	 * false, type-104 entities with attributes[2] == 13 add a box to hitBoxes. Any exception, such as a
	 * truncated record, stops parsing and keeps the entities made so far.
	 */
	private static void loadEntities(byte[] data, boolean noHitBoxes) {
		setSpeedSlow();
		flashPhase = 32;
		short pos = 0;

		try {
			while (pos < data.length) {
				int count = data[(pos++)] & 0xFF;
				short[] words = new short[count];
				for (int w = 0; w < count; w++) {
					// For example, bytes 02 05 00 10 01 give count 2 and words {5, 0x0110}, that
					// is {5, 272}.
					words[w] = (short) ((data[(pos++)] & 0xFF) | (data[(pos++)] & 0xFF) << 8);
				}

				Actor entity = Actor.createActor(words[0], words);

				// A later type-0 record replaces an earlier one, so player ends up as the last
				// such entity.
				if (entity.type == 0)
					player = (Player) entity;

				if (entity.type == 5) {
					enemy = entity;

					entity.animator.sequence.setFontSet(0);
				}

				if (entity.type == 8) {
					// The chaser's animator is rebuilt on animation set 6, so that set must be loaded
					// before this call; other type-8 entities get a running timeline only when
					// attributes[4] is not -1.
					if (entity.attributes[0] == 1) {
						chaser = (Creature) entity;

						chaser.animator = null;

						chaser.animator = new MediaEngine(animFrames2[6],
								((Actor) chaser).screenX, chaser.drawY);

						chaser.flags |= 4;
					} else if (entity.attributes[4] != -1) {
						entity.ai = null;

						entity.ai = new TimelineTrack();

						int slot = TimelineTrack.findSlot(entity.attributes[4]);
						entity.ai.start(slot, null);

						entity.ai.resume();
					}

				} else if ((!noHitBoxes) && (entity.type == 104)) {
					if (entity.attributes[2] != 13)
						continue;
					// Boxes are {left, top, right, bottom, attributes[6]}; sizes are shifted left by 8,
					// so attributes[0] = 3 adds 768 to posX.
					hitBoxes[bufferCount] = new int[5];

					hitBoxes[bufferCount][0] = entity.posX;

					hitBoxes[bufferCount][1] = entity.posY;

					hitBoxes[bufferCount][2] = (entity.posX + (entity.attributes[0] << 8));

					hitBoxes[bufferCount][3] = (entity.posY + (entity.attributes[1] << 8));

					hitBoxes[bufferCount][4] = entity.attributes[6];

					bufferCount += 1;
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Loads archive entry idA with no frame effect; each set bit of idB still selects a frame to
	 * cache when c is true, and autoPlay decides whether the file source is released afterwards.
	 */
	private static SpriteData loadLayer(int idA, int idB, boolean c, boolean autoPlay) {
		return loadLayerWith(idA, idB, 0, 0, c, autoPlay, false);
	}

	/**
	 * Reads entry idA from the open archive into a new SpriteData, applies one effect to every frame
	 * selected by idB, and returns it. Effect 1 sets frame value val, effect 2 marks the frame,
	 * effect 3 sets the frame offset to val, and 0 does nothing. The source is released only when
	 * frames were cached, since uncached frames still need it.
	 */
	private static SpriteData loadLayerWith(int idA, int idB, int effect,
			int val, boolean c, boolean discardSource, boolean starA) {
		SpriteData p = new SpriteData();

		byte[] dumdum = MathUtil.readBytes(idA);
		p.loadData(dumdum, 0);

		// each set bit of idB selects a frame to adjust
		for (int idx = 0; (idB >> idx) != 0; idx++) {
			// For example, idB = 5 (binary 101) selects frames 0 and 2, and the loop stops at idx
			// 3 once idB >> 3 is 0.
			if (((idB >> idx) & 1) != 0) {
				switch (effect) {
				case 0:
					break;
				case 1:
					p.setFrameAlpha(idx, val);

					break;
				case 2:
					p.mergeAlphaWithLast(idx);

					break;
				case 3:
					p.mergeAlpha(idx, val);
				}

				if (c) {
					p.decodeSet(idx, 0, -1, -1);
				}

			}

		}

		if ((c) && (discardSource)) {
			p.releaseDecoded();
		}

		return p;
	}

	/**
	 * Loads sounds c to endA - 1 from "/23" after preparing "/0", skipping sounds that are already
	 * present. When starA is true the sound engine is first started with 37 slots, which is why
	 * mode 0 passes true only in its first call.
	 */
	private static void loadSounds(int c, int endA, boolean starA) {
		try {
			MathUtil.openArchive("/0");

			if (starA)
				MediaEngine.initEngine(37);

			for (int i = c; i < endA; i++) {
				new StringBuffer().append("sound ").append(i);
				if (!MediaEngine.hasSound(i)) {
					// bonusTable is read in mode 0 step 12, so loading sounds before that step
					// throws, and the catch then stops the rest of the range silently.
					MediaEngine.setTimeout(i, bonusTable[i]);
					MediaEngine.loadSound("/23", i);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Stores the three values as-is, with val in bottomPanel, y in cursorX2 and locked in clipped.
	 */
	private static void setSoftKeys(int val, int y, boolean locked) {
		cursorX2 = y;

		bottomPanel = val;

		clipped = locked;
	}

	private static void paintHud() {
		// Draws straight to the fragment's Graphics unless buffered drawing is on.
		Graphics g = getGraphics();
		if (useBufferGraphics()) {
			g = bufferGraphics;
		}
		// Skips the whole HUD when nothing changed, unless an animation is running outside focus
		// 12 to 14, or the focus is 17 or 20.
		if (!needsRedraw && !fullRepaint
				&& (currentAnim == null || focusIndex == 12 || focusIndex == 13 || focusIndex == 14)
				&& focusIndex != 20 && focusIndex != 17) {
			return;
		}
		// Clears the 240 by 15 strip at y 305 before the panels are drawn over it.
		if (clipped) {
			setColor(0); // black
			fillRect(g, 0, 305, 240, 15);
		}
		// The values -1, -2 and -3 in cursorX2 and bottomPanel suppress the top and bottom panel
		// frames of sprites[9].
		if (cursorX2 != -1 && bottomPanel != -3 && cursorX2 != -2) {
			sprites[9].drawPartsOf(g, 4, 0, 0, 320, 0, 0, 0);
		}
		if (bottomPanel != -1 && bottomPanel != -3 && bottomPanel != -2) {
			sprites[9].drawPartsOf(g, 5, 0, 240, 320, 0, 0, 0);
		}
		if (sprites != null && sprites[5] != null) {
			sprites[5].setFontSet(0);
			if (cursorX2 != -1 && cursorX2 == -2 && animFrames2 != null && sprites[13] != null) {
				sprites[13].drawPartsOf(g, 28, 0, 0, 320, 0, 0, 0);
			}
			if (bottomPanel != -1) {
				if (currentAnim != null && currentAnim.interruptible && focusIndex == 17) {
					sprites[13].drawPartsOf(g, 31, 0, 240, 320, 0, 0, 0);
				} else if (bottomPanel != -2 && bottomPanel == -3) {
					if (focusIndex != 17) {
						return;
					}
					if (fadeOffset > 0 || flashMode != 0 || activeDialog != null) {
						return;
					}
					SpriteData font = sprites[13];
					boolean hidden;
					// In the ending state the prompt needs only a pending turn and a player who
					// can act; otherwise the player must also be idle, unpaused, not attacking and
					// free of dialogs and animations.
					if (isStateEnding()) {
						hidden = !(player.nextWeapon != -1 && player.canSwitchWeapons());
					} else {
						hidden = !(player.mode != 2
								&& !Player.paused
								&& player.canSwitchWeapons()
								&& player.nextWeapon != -1
								&& !player.forced
								&& player.state != 34
								&& !isStateResult()
								&& activeDialog == null
								&& currentAnim == null);
					}
					if (hidden) {
						return;
					}
					int scoreX = ListMenu.getEntryX(12, 2);
					int scoreY = ListMenu.getEntryY(12, 2);
					// Created once and then reused, so its animation keeps running from frame to
					// frame instead of restarting.
					if (actionSprite == null)
						actionSprite = new MediaEngine(font, 0, 0);
					actionSprite.advance(MathUtil.frameTime);
					actionSprite.setPosition(scoreX, scoreY);
					// Track 42 plays until it finishes; any other track is replaced by track 43,
					// which then repeats.
					if (actionSprite.getTrack() != 42 || actionSprite.isFinished()) {
						actionSprite.startTrack(43, -1);
					}
					actionSprite.render();
				}
			}
		}
	}

	private static boolean updateFade(boolean flag) {
		// Any non-zero phase starts a fade-out when no fade is running, so setting phase is enough
		// to trigger a screen change.
		if (phase != 0) {
			if (fadeDirection == 0) {
				fadeDirection = -1;
			}
		}
		// Returns true only on the frame a fade completes. For example, with frameDelta 50 a full
		// fade-in from 0 takes six frames to pass 300, and it is then clamped to 300.
		if (fadeDirection > 0) {
			elapsedTicks += (long) MathUtil.frameTime;
			needsRedraw = true;
			if (elapsedTicks > 300L) {
				elapsedTicks = 300L;
				fadeDirection = 0;
				return true;
			}
		} else if (fadeDirection < 0) {
			elapsedTicks -= (long) MathUtil.frameTime;
			needsRedraw = true;
			if (elapsedTicks <= 0L) {
				elapsedTicks = 0L;
				fadeDirection = 0;
				// When the fade-out ends, phase 4 opens nextScreen and phase 1 opens screen 4.
				// Phases 2 and 3 record whether the game was won and start a fade-in, which later
				// returns true again at 300.
				if (phase == 4) {
					queueLevel(nextScreen);
				} else if (phase == 1) {
					queueLevel(4);
				} else if (phase == 2) {
					gameWon = true;
					fadeDirection = 1;
				} else if (phase == 3) {
					gameWon = false;
					fadeDirection = 1;
				}
				phase = 0;
				return true;
			}
		}
		return false;
	}

	private static void beginSelection(int index, int variant, boolean flag) {
		deviceType = 1;
		hasSpecialKey = flag;
		selectedIndex = index;
		// The text is wrapped at width 160 and laid out before SpriteData.lastLineCount is read, so
		// brightness holds this label's line count. Line breaks are then measured separately at
		// width 180.
		menuLabel = MathUtil.getString(index);
		deviceVariant = variant;
		currentText = sprites[5].wrapTextLines(menuLabel, 160);
		sprites[5].measureText(currentText);
		brightness = SpriteData.getTextHeight();
		textWidths = sprites[5].wrapText(currentText, 180, 0);
		needsRedraw = true;
	}

	// Toggles on and off roughly every half second
	public static boolean isBlinkPhase() {
		// Bit 0x200 of the millisecond clock flips every 512 ms, so the result stays on for 512 ms
		// and then off for 512 ms.
		if ((System.currentTimeMillis() & 0x200L) != 0L) {
			return true;
		}
		return false;
	}

	private void initSlide(int offset) {
		// Starts the slide with the cursor at 0; dialogTarget later moves the text down by half
		// its value.
		dialogTarget = offset + 32;
		lastMode = 2;
		cursorX = 0;
	}

	private static boolean updateDialog(int x, int y, int variant, boolean flag, String text) {
		int halfH = y / 2;
		switch (lastMode) {
			case 2:
				// While sliding, the cursor moves 4 pixels per call until it reaches half of y.
				// For y = 100 the half is 50, so 13 calls are needed, since 4 × 13 = 52. During
				// the slide the method returns false.
				if ((cursorX += 4) >= halfH) {
					lastMode = 3;
				}
				break;
			case 3:
			case 4:
				// Keep the cursor animations running
				if (fontSmall != null) {
					fontSmall.advance(MathUtil.frameTime);
				}
				if (camera != null) {
					camera.advance(MathUtil.frameTime);
				}
				// The two cursor animations are created on first use from sprites[9], with tracks
				// 0 and 3. Track 0 is restarted below whenever it finishes, so it repeats.
				if (fontSmall == null) {
					fontSmall = new MediaEngine(sprites[9], 0, 0);
					fontSmall.startTrack(0, -1);
				}
				if (camera == null) {
					camera = new MediaEngine(sprites[9], 0, 0);
					camera.startTrack(3, -1);
				}
				// Both cursor animations sit on the first option at y 197 when variant is 0, and
				// on the second option at y 229 otherwise.
				fontSmall.setPosition(120, variant == 0 ? 197 : 229);
				camera.setPosition(120, variant == 0 ? 197 : 229);
				fontSmall.render();
				camera.render();
				if (fontSmall.isFinished()) {
					fontSmall.startTrack(0, -1);
				}
				sprites[5].setFontSet(0);
				String upper = text.toUpperCase();
				textWidths = sprites[5].wrapText(upper, 220, 0);
				// The message is upper-cased and re-measured at width 220 on every call, then
				// centred at x 120 and y = x + dialogTarget/2.
				sprites[5].drawWrappedText(MathUtil.bufferGraphics, upper, textWidths, 120, x + (dialogTarget >> 1), 0, 100,
						Graphics.HCENTER | Graphics.VCENTER);
				// deviceVariant picks which of the two option strings gets palette 4; the other
				// one uses palette 0.
				sprites[5].setFontSet(deviceVariant == 1 ? 4 : 0);
				sprites[5].drawText(MathUtil.bufferGraphics, lookupString(6), 120, 197, Graphics.HCENTER | Graphics.VCENTER);
				sprites[5].setFontSet(deviceVariant == 0 ? 4 : 0);
				sprites[5].drawText(MathUtil.bufferGraphics, lookupString(7), 120, 229, Graphics.HCENTER | Graphics.VCENTER);
				lastMode = 4;
				return true;
			default:
				break;
		}
		return false;
	}

	public static final String lookupString(int id) {
		String s = MathUtil.getString(id);
		return s;
	}

	private static void saveProgress(int mode) {
		// Mode 0 writes the validity byte plus the level and settings; mode 1 writes settings
		// only; modes 2 and 3 write level progress and all per-level bytes and scores.
		switch (mode) {
		case 0:
			// loadProgress accepts the record only when byte 0 is 1, so mode 0 is what makes a
			// freshly created buffer loadable.
			MathUtil.writeByte(saveBuffer, 0, (byte) 1);
			MathUtil.writeShort(saveBuffer, 6, (short) currentLevel);
			// Indexes keyCodes with currentWorld - 1, so currentWorld must be at least 1 here.
			MathUtil.writeShort(saveBuffer, 8, (short) keyCodes[currentWorld - 1]);
			MathUtil.writeByte(saveBuffer, 1, (byte) (hasSound ? 1 : 0));
			MathUtil.writeByte(saveBuffer, 2, (byte) (musicEnabled ? 1 : 0));
			MathUtil.writeByte(saveBuffer, 5, (byte) (soundEnabled ? 1 : 0));
			MathUtil.writeByte(saveBuffer, 3, (byte) gameMode);
			break;
		case 1:
			MathUtil.writeByte(saveBuffer, 1, (byte) (hasSound ? 1 : 0));
			MathUtil.writeByte(saveBuffer, 2, (byte) (musicEnabled ? 1 : 0));
			MathUtil.writeByte(saveBuffer, 5, (byte) (soundEnabled ? 1 : 0));
			MathUtil.writeByte(saveBuffer, 3, (byte) gameMode);
			MathUtil.writeByte(saveBuffer, 4, (byte) (completedAll ? 1 : 0));
			break;
		case 2:
		case 3:
			MathUtil.writeShort(saveBuffer, 6, (short) currentLevel);
			MathUtil.writeByte(saveBuffer, 4, (byte) (completedAll ? 1 : 0));
			MathUtil.writeByte(saveBuffer, 3, (byte) gameMode);
			MathUtil.writeShort(saveBuffer, 8, (short) keyCodes[currentWorld - 1]);
			for (int i = 0; i < levelScore.length; i++) {
				MathUtil.writeByte(saveBuffer, i + 10, (byte) levelScore[i]);
			}
			// Two bytes per entry, starting at the scores offset
			for (int i = 0; i < levelScore.length * 3; i++) {
				// Scores are written as shorts two bytes apart: entry 5 goes to scoresOffset + 10.
				MathUtil.writeShort(saveBuffer, scoresOffset + (i << 1), (short) objectiveDone[i]);
			}
			break;
		default:
			break;
		}
		// Errors from saveRecord are ignored, so the in-memory buffer is updated even when the
		// store fails.
		try {
			MathUtil.saveRecord("MAHE", saveBuffer);
		} catch (Exception e) {
		}
	}

	private static void resetSaveBuffer() {
		// Clears the static gameplay flags on Player, Creature and Actor before allocating a
		// fresh level snapshot buffer.
		Creature.paused = false;
		Actor.globalStep = 0;
		Player.debugMode = true;
		Player.paused = false;
		Player.boosted = false;
		Creature.rangeLocked = false;
		Player.frozen = false;
		if (configData != null) {
			configData = null;
		}
		configData = new byte[23468];
		for (int i = 0; i < configData.length; i++) {
			// Fills every byte with -1 so that unused entity slots stay set to -1.
			configData[i] = -1;
		}
	}

	// Writes the player and entity state of the current level into configData
	public static void saveLevelState() {
		int count;
		// A buffer of the right size is refilled in place; otherwise resetSaveBuffer allocates
		// one, which also clears the static flags.
		if (configData != null && configData.length == 23468) {
			for (int i = 0; i < configData.length; i++) {
				configData[i] = -1;
			}
		} else {
			resetSaveBuffer();
		}
		new StringBuffer().append("Save Level Info:").append(bulletCount);
		MathUtil.writeShort(configData, 0, (short) viewX);
		MathUtil.writeShort(configData, 2, (short) viewY);
		MathUtil.writeShort(configData, 4, (short) bulletCount);
		MathUtil.writeShort(configData, 6, (short) ((Actor) player).ownerId);
		// Positions are shifted right by 8, keeping only the whole-pixel part: 5120 becomes 20.
		MathUtil.writeShort(configData, 8, (short) (player.posX >> 8));
		MathUtil.writeShort(configData, 10, (short) (player.posY >> 8));
		// With a ride (owner) set, the player's own frame and track are stored. Otherwise a fixed
		// state code (63, 69 or 1, chosen by game state) is stored with track 0, and the paused
		// case also stores the fading flag at offset 60.
		if (player.owner != null) {
			MathUtil.writeShort(configData, 14, (short) player.state);
			MathUtil.writeShort(configData, 12, (short) player.animator.getTrack());
		} else {
			if (isStateResult()) {
				MathUtil.writeShort(configData, 14, (short) 63);
			} else if (isStatePaused()) {
				MathUtil.writeShort(configData, 14, (short) 69);
				MathUtil.writeShort(configData, 60, (short) (Actor.globalFlag ? 1 : 0));
			} else {
				MathUtil.writeShort(configData, 14, (short) 1);
			}
			MathUtil.writeShort(configData, 12, (short) 0);
		}
		MathUtil.writeInt(configData, 16, player.flags);
		MathUtil.writeShort(configData, 20, (short) ((Actor) player).lastStatus);
		MathUtil.writeShort(configData, 22, (short) player.mode);
		MathUtil.writeShort(configData, 24, (short) player.attributes[10]);
		MathUtil.writeShort(configData, 26, (short) player.attributes[11]);
		MathUtil.writeShort(configData, 28, (short) player.attributes[16]);
		MathUtil.writeShort(configData, 30, (short) player.attributes[0]);
		MathUtil.writeShort(configData, 32, (short) player.attributes[12]);
		MathUtil.writeShort(configData, 34, (short) player.attributes[13]);
		MathUtil.writeShort(configData, 36, (short) player.attributes[14]);
		MathUtil.writeShort(configData, 38, (short) player.attributes[15]);
		MathUtil.writeShort(configData, 50, (short) player.nextWeapon);
		MathUtil.writeShort(configData, 52, (short) player.nextWeaponSub);
		MathUtil.writeShort(configData, 54, (short) player.attributes[21]);
		if (enemy != null) {
			MathUtil.writeShort(configData, 56, (short) (Player.paused ? 1 : 0));
			MathUtil.writeShort(configData, 58, (short) enemy.attributes[2]);
		}
		count = bulletCount;
		// Each entity takes an 18-byte record starting at offset 68
		for (int i = 0; i < bulletCount; i++) {
			// Actor records are 18 bytes each from offset 68, so entity 3 starts at 122. Fields:
			// ownerId +0, x +2, y +4, frame +6, state +8, flags +10 (int), lastStatus +14, and a
			// value that depends on kind at +16.
			int j = (i * 18) + 68;
			if (i > count) {
				j -= 18;
			}
			if (entityPool[i] != null && entityPool[i].type == 0) {
				count = i;
			}
			// Entities are skipped if null, of kind 0, with ownerId -1, or with flag bit 0x8000
			// set; their slots keep the -1 fill.
			if (entityPool[i] != null && ((Actor) entityPool[i]).ownerId != -1
					&& (entityPool[i].flags & 0x8000) == 0 && entityPool[i].type != 0) {
				MathUtil.writeShort(configData, j, (short) ((Actor) entityPool[i]).ownerId);
				// These branches reset state on the live entity itself, before it is written
				// at +8, so saving also changes the running game state.
				if (entityPool[i].type == 1 && entityPool[i].state == 10) {
					entityPool[i].state = 0;
				}
				if (entityPool[i].type == 20 && !isStateEnding()) {
					entityPool[i].state = 0;
					MathUtil.writeShort(configData, j + 16, (short) entityPool[i].attributes[5]);
				}
				if (isStatePaused()) {
					if (entityPool[i].type == 8) {
						MathUtil.writeShort(configData, j + 16, (short) entityPool[i].attributes[9]);
					}
					if (entityPool[i].type == 14) {
						entityPool[i].state = 0;
						MathUtil.writeShort(configData, j + 16, (short) entityPool[i].attributes[4]);
					}
				}
				int px = entityPool[i].posX >> 8;
				int py = entityPool[i].posY >> 8;
				MathUtil.writeShort(configData, j + 2, (short) px);
				MathUtil.writeShort(configData, j + 4, (short) py);
				MathUtil.writeShort(configData, j + 6, (short) entityPool[i].getCurrentAction());
				MathUtil.writeShort(configData, j + 8, (short) entityPool[i].state);
				MathUtil.writeInt(configData, j + 10, entityPool[i].flags);
				MathUtil.writeShort(configData, j + 14, (short) ((Actor) entityPool[i]).lastStatus);
			}
		}
	}

	private static void loadProgress() {
		saveBuffer = null;
		try {
			saveBuffer = MathUtil.loadRecord("MAHE");
		} catch (Exception e) {
		}
		// A stored record is used only if it is long enough and byte 0 is 1.
		if (saveBuffer != null && saveBuffer.length >= saveSize && saveBuffer[0] == 1) {
			savedLevel = currentLevel = MathUtil.readShort(saveBuffer, 6);
			// The short at offset 8 is read as an index into keyCodes. If it is 2, the levels at
			// keyCodes[0] to keyCodes[2] are unlocked and currentWorld becomes 1 + keyCodes[2].
			for (int i = 0; i < keyCodes.length && i <= MathUtil.readShort(saveBuffer, 8); i++) {
				levelUnlocked[keyCodes[i]] = true;
			}
			currentWorld = 1 + keyCodes[MathUtil.readShort(saveBuffer, 8)];
			gameMode = MathUtil.readByte(saveBuffer, 3);
			completedAll = MathUtil.readByte(saveBuffer, 4) == 1;
			soundEnabled = MathUtil.readByte(saveBuffer, 5) == 1;
			for (int i = 0; i < levelScore.length; i++) {
				levelScore[i] = MathUtil.readByte(saveBuffer, i + 10);
			}
			for (int i = 0; i < levelScore.length * 3; i++) {
				objectiveDone[i] = MathUtil.readShort(saveBuffer, scoresOffset + (i << 1));
			}
			levelLoaded2 = MathUtil.readByte(saveBuffer, flagOffset) == 1;
			return;
		}
		// No valid save data: start a fresh one
		if (saveBuffer == null) {
			saveBuffer = new byte[saveSize];
		} else if (saveBuffer.length < saveSize || saveBuffer[0] != 1) {
			saveBuffer = null;
			saveBuffer = new byte[saveSize];
		}
		for (int i = 0; i < saveSize; i++) {
			saveBuffer[i] = 0;
		}
		saveProgress(0);
	}

	private static boolean hasSavedLevel() {
		if (configData != null && configData.length == 23468) {
			// Reports a snapshot only when the buffer has the expected size and the entity count
			// stored at offset 4 is positive.
			if ((MathUtil.readShort(configData, 4)) <= 0) {
				return false;
			}
			return true;
		}
		return false;
	}

	private static void resetProgress() {
		currentLevel = 0;
		bonusCount = 0;
		currentWorld = 1;
		fullVersion = false;
		gameMode = 0;
		// Starts at index 1, so levelUnlocked[0] keeps its current value.
		for (int i = 1; i < levelUnlocked.length; i++) {
			levelUnlocked[i] = false;
		}
		for (int i = 0; i < levelScore.length; i++) {
			levelScore[i] = 0;
		}
		for (int i = 0; i < levelScore.length * 3; i++) {
			objectiveDone[i] = 0;
		}
	}

	// Draws a small filled triangle pointing in the given direction
	private static void drawArrow(int x, int y, int direction, int style) {
		// Directions 0 and 1 stack horizontal lines whose y moves up for 0 and down for 1. Other
		// directions stack vertical lines whose x moves left for 2 and right otherwise.
		if (direction != 0 && direction != 1) {
			int lineX = x;
			int top = y - 5;
			int bottom = y + 5;
			while (top <= bottom) {
				drawLine(lineX, top, lineX, bottom);
				top++;
				bottom--;
				lineX += direction == 2 ? -1 : 1;
			}
		} else {
			// Each line is 2 pixels shorter than the one before, from 11 wide down to 1, so six
			// lines form the triangle in the current colour.
			int left = x - 5;
			int right = x + 5;
			int lineY = y;
			while (left <= right) {
				drawLine(left, lineY, right, lineY);
				left++;
				right--;
				lineY += direction == 0 ? -1 : 1;
			}
		}
	}

	public static void playSound(int id) {
		// Does nothing when sound is off.
		if (soundEnabled) {
			MathUtil.vibrate(id);
		}
	}

	private static void toggleFeature(int id) {
		// Each toggle flips its flag, shows its menuLabels text with " disable" appended when the
		// flag is now off, and sets cheatIndex2 to 30.
		switch (id) {
			case 0:
				// Only works in focus 17; turning it off stops the player, picks a state that fits
				// the current game state, resets depth and the scroll bounds to the map size, and
				// clears the targets and the boss sprite.
				if (focusIndex == 17) {
					godMode = !godMode;
					if (!godMode) {
						// Restore the player to a normal state
						((Actor) player).velX = 0;
						player.velY = 0;
						if (isStateResult()) {
							player.state = 63;
							player.setFrame(0, -1);
						} else if (Player.paused) {
							player.setState(60);
							player.setFrame(216, 1);
						} else {
							player.setState(1);
						}
						((Actor) player).layer2 = 20;
						Player.viewClamp[0] = 0;
						Player.viewClamp[1] = 0;
						Player.viewClamp[2] = mapSize[2];
						Player.viewClamp[3] = mapSize[3];
						if (!Player.paused) {
							player.target2 = null;
							player.target3 = null;
						}
						bossSprite = null;
					}
					cheatCode = menuLabels[id];
					if (!godMode) cheatCode += " disable";
					cheatIndex2 = 30;
					return;
				}
				break;
		case 1:
			bossAlive = !bossAlive;
			cheatCode = menuLabels[id];
			if (!bossAlive) cheatCode += " disable";
			cheatIndex2 = 30;
			return;
		case 2:
			featureTwo = !featureTwo;
			cheatCode = menuLabels[id];
			if (!featureTwo) cheatCode += " disable";
			cheatIndex2 = 30;
			return;
		case 3:
			featureThree = !featureThree;
			cheatCode = menuLabels[id];
			if (!featureThree) cheatCode += " disable";
			cheatIndex2 = 30;
			return;
		case 4:
				featureFour = !featureFour;
				cheatCode = menuLabels[id];
				if (!featureFour) cheatCode += " disable";
				cheatIndex2 = 30;
				return;
		case 5:
				featureFive = !featureFive;
				cheatCode = menuLabels[id];
				if (!featureFive) cheatCode += " disable";
				cheatIndex2 = 30;
				return;
		case 6:
			featureSix = !featureSix;
			cheatCode = menuLabels[id];
			if (!featureSix) cheatCode += " disable";
			cheatIndex2 = 30;
			return;
		case 7: // Unlock all levels
			cheatCode = menuLabels[id];
			cheatIndex2 = 30;
			// Unlocks every level and sets currentWorld to the full length of levelTable.
			completedAll = true;
			currentWorld = levelTable.length;
			for (int i = 0; i < levelUnlocked.length; i++) {
				levelUnlocked[i] = true;
			}
			break;
		case 8:
				// Cases 8 and 9 act only in focus 17 and jump straight to play or to level entry.
				if (focusIndex == 17) {
					cheatCode = menuLabels[id];
					cheatIndex2 = 30;
					enterPlaying();
					return;
				}
				break;
		case 9:
				if (focusIndex == 17) {
					cheatCode = menuLabels[id];
					cheatIndex2 = 30;
					enterLevel();
				}
				break;
		default:
			break;
		}
	}

	// Debug view: fills every visible non-empty tile and prints its value
	private static void drawTileDebug() {
		// viewX and viewY act as the scroll offset in pixels over 20-pixel tiles. With
		// viewX 45, firstCol is 2 and tileX starts at -5, so the first column is partly off
		// screen.
		int firstCol = viewX / 20;
		int firstRow = viewY / 20;
		int lastCol = (viewX + 240) / 20;
		int lastRow = (viewY + 320) / 20;
		int tileX = firstCol * 20 - viewX;
		for (int col = firstCol; col <= lastCol; col++) {
			int tileY = firstRow * 20 - viewY;
			for (int row = firstRow; row <= lastRow; row++) {
				int tile;
				// Adding the offset back to the screen position gives the tile column and row
				// again; each positive tile value picks its colour from debugColors.
				if ((tile = tileAt((tileX + viewX) / 20, (tileY + viewY) / 20)) > 0) {
					setColor(debugColors[tile]);
					fillRect(bufferGraphics, tileX, tileY, 20, 20);
					bufferGraphics.drawString("" + tile, tileX + 10, tileY + 10, 0);
				}
				tileY += 20;
			}
			tileX += 20;
		}
	}

	private static void loadGameSprites() {
		// Sprites from pack "/22" are loaded only when missing and stay cached between calls; each
		// openPack is matched by a closePack before the sprites are handed to ListMenu layers.
		openArchive("/22");
		if (sprites[11] == null) {
			sprites[11] = loadLayer(6, 1, false, false);
		}
		if (sprites[14] == null) {
			sprites[14] = loadLayer(5, 2, true, false);
			applyAlpha(sprites[14], 2, 40);
		}
		if (sprites[10] == null) {
			sprites[10] = loadLayer(2, 1, true, false);
		}
		closeArchive();
		ListMenu.setSprite(6, sprites[11]);
		ListMenu.setSprite(4, sprites[14]);
		ListMenu.setSprite(5, sprites[10]);
		openArchive("/12");
		// sprites[1] is always reloaded from pack "/12", unlike the cached sprites above.
		sprites[1] = loadLayer(1, 1, true, true);
		closeArchive();
		ListMenu.setSprite(1, sprites[1]);
		ListMenu.widgets = null;
		// Replaces any earlier tile animations with an empty 24 by 24 grid.
		ListMenu.widgets = new MediaEngine[24][];
		for (int i = 0; i < 24; i++) {
			ListMenu.widgets[i] = new MediaEngine[24];
		}
	}

	// 0: show the hint, 1: handle input, 2: draw
	private static void updateHint(int step) {
		if (step == 0) {
			// Hides the soft keys, shows message 12, and marks the hint as seen in levelLoaded2.
			setSoftKeys(-1, -1, false);
			HintBox.show(MathUtil.getString(12), 0);
			levelLoaded2 = true;
			stopSoundChannel(0);
		}
		if (step == 1) {
			int key = 0;
			// Key events are checked in a fixed order and the first match wins; its code goes to
			// HintBox, and a true result moves on to screen 6.
			if (checkFlags(1, 65536)) {
				key = 26;
			} else if (checkFlags(1, 4112)) {
				key = 23;
			} else if (checkFlags(1, 8256)) {
				key = 24;
			} else if (checkFlags(1, 1028)) {
				key = 21;
			} else if (checkFlags(1, 2304)) {
				key = 32;
			} else if (checkFlags(1, 32768) || checkFlags(1, 16416)) {
				key = 25;
			}
			if (HintBox.handleKey(key)) {
				queueLevel(6);
			}
		}
		if (step == 2) {
			HintBox.draw(bufferGraphics);
		}
	}

    /**
     * Splash screen: on a matching key it plays sound 15 and queues screen 26; otherwise it only
     * paints.
     */
    private static void runSplash(int event){ // 0 - init, 1 - logic, 2 - paint
		if(event == 0){
			setSoftKeys(-1,-1, false);
		}
		if(event == 1)
		{
			if(checkFlags(1, 16416))
			{
				startSound(15, 1);
				queueLevel(26);
			}
		}
		if(event == 2){
			ListMenu.drawHeader(8, 0, 0, 0);
			MathUtil.setColor(0xFFFFFFFF);
			String textPress = MathUtil.getString(64);
			sprites[5].setFontSet(0);
			sprites[5].drawWrappedText(MathUtil.graphics,  textPress, sprites[5].wrapText(textPress,
			220, 0), 120, 160, 0, 100 , Graphics.VCENTER | Graphics.HCENTER);
			// Text 13 is drawn only in the blink phase, so the prompt flashes.
			if(isBlinkPhase())
			{
				sprites[5].setFontSet(3);
				sprites[5].drawText(MathUtil.graphics, MathUtil.getString(13), 120, 295, Graphics.VCENTER | Graphics.HCENTER);
			}
		}
	}

private void runMainMenu(int event){ // 0 - init, 1 - logic, 2 - paint
		if(event == 0){
			// Once set, fullVersion stays true; currentWorld above 1 also switches it on.
			fullVersion = fullVersion || currentWorld > 1;
			setSoftKeys(-1,0, false);
			fadeDirection = 1;
			elapsedTicks = 0;
			needsRedraw = true;
			// Centres the dialog vertically around 110. For example, a dialogTarget of 64 gives
			// cursorY 78.
			cursorY = 110 - (dialogTarget >> 1);
			lastMode = 2;
			startSound(0, 0);
			ListMenu.setItems(0, keyCodes2, 10);
			// Exactly one of items 50 and 37 stays, depending on fullVersion.
			if( !fullVersion )
			{
				ListMenu.removeItem(50, true);
			}
			if( fullVersion )
			{
				ListMenu.removeItem(37, true);
			}
			// Without a d-pad, item 44 is removed and page layout 4 is used instead of 5.
			if( !DeviceCaps.isExtended() )
			{
				ListMenu.removeItem(44, true);
			}
			if( DeviceCaps.isExtended() )
			{
				ListMenu.loadPage(0, 5, 0);
			}
			else
			{
				ListMenu.loadPage(0, 4, 0);
			}
			// menuWidget and camera are created only the first time and then reused. The intro
			// track starts only on that first creation.
			if(menuWidget == null){
				menuWidget = new MediaEngine(sprites[14], 120, 160);
				menuWidget.startTrack(5, 1);
			}
			// Reset on every init, so input is ignored again until menuWidget reports finished.
			dialogIndex = 0;
			if(camera == null){
				camera = new MediaEngine(sprites[9], 0, 0);
				camera.startTrack(3, -1);
			}
		}
		if(event == 3)
		{
			ListMenu.slotStarts[0] = ListMenu.selectedIndex;
		}
		if(event == 4)
		{
			deviceVariant = 0;
		}
		if(event == 1){
			if(dialogIndex == 0){
				if(menuWidget.isFinished())
					dialogIndex = 1;
			}else{
				// A prompt answer is consumed once. Its effect depends on which prompt was shown
				// (selectedIndex) and only acts when deviceVariant is 1.
				if( gameOver )
				{
					gameOver = false;
					elapsedTicks = 0;
					fadeDirection = 1;
					if( selectedIndex == 14 && deviceVariant == 1 )
					{
						quit();
						return;
					}
					if( selectedIndex == 17 && deviceVariant == 1 )
					{
						// Confirming prompt 17 resets level state, saves with argument 3 and heads
						// to screen 11, which returns to 6.
						phase = 4;
						nextScreen = 11;
						mpMax = 6;
						resetProgress();
						saveProgress(3);
						ListMenu.slotStarts[1] = 0;
						fadeDirection = -1;
					}
				}
				else
				{
					// two key sequences; completing the first skips the second
					codeCheck:
					{
						// If the expected mask is matched, progress moves on; if checkFlags is
						// false for it, progress drops back to 0. Completing the first sequence
						// sets phase 2 and breaks out, so the second sequence is not checked that
						// frame.
						if(checkFlags(1, hitboxSizes[paletteIndex]))
						{
							paletteIndex = paletteIndex + 1;
							if( paletteIndex == hitboxSizes.length ) 
							{
								paletteIndex = 0;
								phase = 2;
								break codeCheck;
							}
						}
						else
						{
							paletteIndex = 0;
						}
						if(checkFlags(1, downKeyCodes[downKeyIndex]))
						{
							downKeyIndex = downKeyIndex + 1;
							if( downKeyIndex == downKeyCodes.length ) 
							{
								downKeyIndex = 0;
								phase = 2;
							}
						}
						else
						{
							downKeyIndex = 0;
						}
					}
					int selectedId = ListMenu.getSelectedId();
					if( checkFlags(1, 49184) )
					{
						startSound(15, 1);
						// In the full version, a new game first asks prompt 17. Otherwise it goes
						// straight to screen 11 at level 0.
						if( selectedId == 39 )
						{
							gameOver2 = false;
							helpOpened = true;
							if( fullVersion )
							{
								phase = 2;
								beginSelection(17, 0, true);
								return;
							}
							phase = 4;
							nextScreen = 11;
							mpMax = 6;
							fadeDirection = 0;
							currentLevel = 0;
							ListMenu.slotStarts[1] = 0;
							return;
						}
						if( selectedId == 50 )
						{
							gameOver2 = false;
							nextScreen = 17;
							mode = 1;
							queueLevel(4);
							// Keeps the continue level inside levelTable. For example, with 10
							// entries a savedLevel of 12 becomes 9.
							if( savedLevel >= levelTable.length )
							{
								savedLevel = levelTable.length - 1;
							}
							currentLevel = savedLevel;
							return;
						}
						if( selectedId == 40 )
						{
							phase = 4;
							nextScreen = 8;
							mpMax = 6;
							ListMenu.slotStarts[2] = 0;
							return;
						}
						if( selectedId == 41 )
						{
							phase = 4;
							nextScreen = 15;
							return;
						}
						if( selectedId == 42 )
						{
							phase = 4;
							nextScreen = 18;
							return;
						}
						if( selectedId == 43 )
						{
							helpOpened = true;
							phase = 2;
							beginSelection(14, 0, true);
							return;
						}
						if( selectedId == 19 )
						{
							phase = 4;
							nextScreen = 7;
							return;
						}
						if( selectedId == 37 )
						{
							currentLevel = 0;
							gameOver2 = true;
							nextScreen = 17;
							mode = 1;
							queueLevel(4);
							return;
						}
						if( selectedId == 44 )
						{
							queueLevel(26);
						}
						// Every confirm returns early, even for an id not handled above, so
						// navigate and updateFade do not run on that frame.
						return;
					}
					if( checkFlags(1, 15700) )
					{
						startSound(26, 1);
					}
					ListMenu.navigate(true);
				}
				updateFade(true);
			}
		}
		if(event == 2){
			// During the intro the widget is drawn and fed the pressed keys until it finishes.
			if(dialogIndex == 0){
				ListMenu.drawHeader(2, 0, 0, 0);
				ListMenu.updatePage(17);
				menuWidget.render();
				sprites[14].drawPartsOf(MathUtil.graphics, 45, 0, 238, 2, 0, 0, 0);
				ListMenu.updatePage(3);
				menuWidget.advance(MathUtil.frameTime);
			}else{
				// Skips painting unless a redraw was requested or the surface is ready.
				if(!needsRedraw && !MathUtil.fullRepaint)
					return;
				ListMenu.drawHeader(2, 0, 0, 0);
				if(pendingState != -1)
					return;
				if(gameWon){
					fillTint(0x70000000);
					cursorY = 110 - (dialogTarget >> 1);
					// initSlide runs again whenever dialogTarget no longer equals 32 + brightness.
					if( dialogTarget != 32 + brightness )
					{
						initSlide(brightness);
					}
					if(helpOpened){
						updateDialog(cursorY,  brightness,(deviceVariant == 1) ? 0 : 1 , true, currentText);
					}
				}
				else
				{
					if( DeviceCaps.isExtended() )
					{
						ListMenu.updatePage(5);
					} 
					else
					{
						ListMenu.updatePage(4);
					}
					ListMenu.updatePage(3);
					sprites[14].drawPartsOf(MathUtil.graphics, 45, 0, 238, 2, 0, 0, 0);
				}
			}
		}
	}

	private void runLoadMenu(int event){
		if(event == 0){
			setSoftKeys(2,0, false);
			fadeDirection = 1;
			elapsedTicks = 0;
			needsRedraw = true;
			ListMenu.setItems(2, emptySlots, emptySlots.length);
			// Item 46 is shown only in the full version.
			if( !fullVersion )
			{
				ListMenu.removeItem(46, true);
			}
			ListMenu.loadPage(2, 19, 0);
			lastMode = 2;
		}
		if(event == 3)
		{
			ListMenu.slotStarts[2] = ListMenu.selectedIndex;
		}
		if(event == 4)
		{
			deviceVariant = 0;
		}
		if(event == 1){
			if( gameOver )
			{
				gameOver = false;
				elapsedTicks = 0;
				fadeDirection = 1;
				// Confirming prompt 48 wipes progress, clears completedAll and saves. It then
				// shows text 49 as a plain message (selectedIndex -1), wrapped to 160, and drops
				// item 46 from the list and viewport.
				if( selectedIndex == 48 && deviceVariant == 1 )
				{
					resetProgress();
					completedAll = false;
					saveProgress(3);
					String continueText = MathUtil.getString(49);
					deviceType = 0;
					selectedIndex = -1;
					menuLabel = continueText;
					currentText = sprites[5].wrapTextLines(menuLabel, 160);
					sprites[5].measureText(currentText);
					brightness = SpriteData.getTextHeight();
					needsRedraw = true;
					gameWon = true;
					ListMenu.removeItem(46, true);
					ListMenu.setViewport(2, emptySlots.length);
				}
			}
			else
			{
				if( checkFlags(1, 3332) )
				{
					startSound(26, 1);
				}
				ListMenu.pollNavigation();
				if( checkFlags(1, 49184) )
				{
					// The 0xfffffff mask removes the top four bits of an item entry so only its id
					// is compared.
					if( (ListMenu.itemList[ListMenu.selectedIndex] & 0xfffffff) == 46 )
					{
						phase = 2;
						helpOpened = true;
						beginSelection(48, 0, true);
					}
					else if( (ListMenu.itemList[ListMenu.selectedIndex] & 0xfffffff) == 9 )
					{
						phase = 4;
						nextScreen = 22;
						mpMax = 8;
					}
					else if( (ListMenu.itemList[ListMenu.selectedIndex] & 0xfffffff) == 47 )
					{
						soundEnabled = !soundEnabled;
						if(soundEnabled)
							playSound(300);
						saveProgress(1);
					}
					else if( (ListMenu.itemList[ListMenu.selectedIndex] & 0xfffffff) == 30 )
					{
						phase = 4;
						nextScreen = 11;
						mpMax = 8;
					}
					// The confirm sound plays after any selection, including one with no matching
					// id.
					startSound(15, 1);
				}
				else if( checkFlags(1, 65536) )
				{
					startSound(27, 1);
					phase = 4;
					nextScreen = 6;
				}
			}
			updateFade(true);
		}
		if(event == 2){
			if(!needsRedraw && !MathUtil.fullRepaint)
				return;
			initGame();
			if(gameWon){
				fillTint(0x70000000);
				// A selectedIndex of -1 marks a plain message with a flashing prompt; any other
				// value draws the prompt dialog.
				if(selectedIndex == -1)
				{
					sprites[5].setFontSet(0);
					textWidths = sprites[5].wrapText(currentText, 300, 0);
					sprites[5].drawWrappedText(MathUtil.graphics, currentText, textWidths, 120, 170, 0, 999 , Graphics.TOP | Graphics.HCENTER);
					if(isBlinkPhase())
					{
						sprites[5].setFontSet(3);
						sprites[5].drawText(MathUtil.graphics, MathUtil.getString(13), 120, 295, Graphics.HCENTER | Graphics.BOTTOM);
					}
				}
				else
				{
					if( dialogTarget != 32 + brightness )
					{
						initSlide(brightness);
					}
					if(helpOpened){
						updateDialog(70,  brightness,(deviceVariant == 1) ? 0 : 1 , true, currentText);
					}
				}
			}
			else
			{
				ListMenu.drawLabel(40, 3, Graphics.HCENTER, 0, 0);
				ListMenu.updatePage(19);
			}
		}
	}

	/**
	 * A reduced copy of the load menu without items 46 and 30. Back leads to 12 and item 9 opens
	 * 23, returning to 13.
	 */
	private void runHelpScreen(int event){
		if(event == 0){
			setSoftKeys(2,0, false);
			fadeDirection = 1;
			elapsedTicks = 0;
			needsRedraw = true;
			ListMenu.setItems(2, emptySlots, emptySlots.length);
			ListMenu.loadPage(2, 19, 0);
			ListMenu.removeItem(46, true);
			ListMenu.removeItem(30, true);
			lastMode = 2;
			// The cursor is put back on the first entry after the removals.
			ListMenu.selectedIndex = 0;
		}
		if(event == 3)
		{
			ListMenu.slotStarts[2] = ListMenu.selectedIndex;
		}
		if(event == 1){
			if( checkFlags(1, 3332) )
			{
				startSound(26, 1);
			}
			ListMenu.pollNavigation();
			if( checkFlags(1, 49184) )
			{
				if( (ListMenu.itemList[ListMenu.selectedIndex] & 0xfffffff) == 9 )
				{
					phase = 4;
					nextScreen = 23;
					mpMax = 13;
				}
				else if( (ListMenu.itemList[ListMenu.selectedIndex] & 0xfffffff) == 47 )
				{
					soundEnabled = !soundEnabled;
					if(soundEnabled)
						playSound(300);
					saveProgress(1);
				}
				startSound(15, 1);
			}
			else if( checkFlags(1, 65536) )
			{
				startSound(27, 1);
				phase = 4;
				nextScreen = 12;
			}
			updateFade(true);
		}
		if(event == 2){
			if(!needsRedraw && !MathUtil.fullRepaint)
				return;
			MathUtil.drawImage(MathUtil.graphics, getBufferImage(), 0, 0, Graphics.TOP | Graphics.LEFT);
			MathUtil.setColor(0);
			// Draws an 18-pixel black band along the bottom edge over the backdrop.
			MathUtil.fillRect(MathUtil.graphics, 0, Config.screenHeight - 18, Config.screenWidth, 18);
			sprites[5].setFontSet(0);
			ListMenu.drawLabel(40, 3, Graphics.HCENTER, 0, 0);
			ListMenu.updatePage(19);
		}
	}

	/**
	 * Only one text (id 100) is measured, since columnWidths has length 1.
	 */
	private static void initPaging(){
		pageIndex = 0;
		pageListIndex = 0;
		animTick = 0;
		pageCount = 0;
		columnWidths = new int[1];
		for(int i = 0; i < columnWidths.length; i++){
			textWidths = sprites[4].wrapText(MathUtil.getString(i + 100), getScreenWidth() - 20, 0);
			columnWidths[i] = textWidths[0];
			// Rounds up to whole pages. For example, a width of 25 with fadeLevel 10 gives 2 + 1 =
			// 3 pages.
			pageCount += (columnWidths[i] / fadeLevel) + (columnWidths[i] % fadeLevel != 0 ? 1 : 0);
		}
	}

	private static void scrollPages(){
		// Forward paging: the counter wraps to 0 and animTick moves by one page. When it reaches
		// the text width, the next text starts at 0. With width 25 and step 10, animTick goes 0,
		// 10, 20, then back to 0.
		if(checkFlags(1, 8256)){
			startSound(26, 1);
			if(++pageIndex >= pageCount)
				pageIndex = 0;
			if((animTick += fadeLevel) >= columnWidths[pageListIndex]){
				pageListIndex++;
				animTick = 0;
				if(pageListIndex >= columnWidths.length)
					pageListIndex = 0;
			}
		}else if(checkFlags(1, 4112)){
			startSound(26, 1);
			if(--pageIndex < 0)
				pageIndex = pageCount - 1;
			// Backward paging: within a text it steps back one page. From offset 0 it jumps to the
			// last page of the previous text, or of text 0 when already on the first text.
			if(animTick != 0){
				animTick -= fadeLevel;
			}else{
				if(columnWidths[pageListIndex > 0 ? pageListIndex - 1 : 0] > fadeLevel){
					int remainder = columnWidths[pageListIndex > 0 ? pageListIndex - 1 : 0] % fadeLevel;
					// The last page starts at width minus the remainder, or minus a full page when
					// the width divides evenly. For example, width 25 with step 10 gives 20, and
					// width 30 also gives 20.
					animTick = columnWidths[pageListIndex > 0 ? pageListIndex - 1 : 0] - (remainder != 0 ? remainder : fadeLevel);
				}else{
					animTick = 0;
				}
				if(--pageListIndex < 0)
					pageListIndex = 0;
			}
			// Guard that keeps the offset from ever going negative.
			if(animTick < 0){
				animTick = 0;
				if(--pageListIndex < 0)
					pageListIndex = 0;
			}
		}
		// Refreshed every frame, even with no key pressed, so the draw step always uses the
		// current text.
		currentText = MathUtil.getString(100 + pageListIndex);
	}

	private static void drawPageIndicator(){
		// draw label
		textWidths = sprites[4].wrapText(currentText, getScreenWidth() - 20, 0);
		// Draws only one page: the wrapped text from animTick onward, limited by fadeLevel.
		sprites[4].drawWrappedText(MathUtil.graphics, currentText, textWidths, getScreenWidth() >> 1, getScreenHeight() >> 1, animTick, fadeLevel, Graphics.VCENTER | Graphics.HCENTER);
		// draw current page and number of pages
		sprites[4].drawText(MathUtil.graphics, "" + (pageIndex + 1) + "/" + pageCount, getScreenWidth() >> 1, getScreenHeight() - 10, Graphics.VCENTER | Graphics.HCENTER);
		MathUtil.setColor(0xFFFFFFFF);
		// Two drawArrow calls at x 96 and 144, either side of the centred counter.
		drawArrow(96, getScreenHeight() - 10, 2, 5);
		drawArrow(144, getScreenHeight() - 10, 3, 5);
	}

	/**
	 * Page viewer reached from the load menu; back queues screen 6.
	 */
	private void runPageViewer(int event){
		if(event == 0){
			initPaging();
			setSoftKeys(2,-1, false);
			fadeDirection = 1;
			elapsedTicks = 0;
			needsRedraw = true;
		}
		if(event == 1){
			if( checkFlags(1, 65536) )
			{
				startSound(27, 1);
				queueLevel(6);
			}
			scrollPages();
			updateFade(true);
		}
		if(event == 2){
			if(!needsRedraw && !MathUtil.fullRepaint)
				return;
			initGame();
			MathUtil.setAlphaColor(0x80000000);
			// A translucent fill covers the full 240 by 320 area before the text is drawn.
			MathUtil.fillAlphaRect(MathUtil.graphics, 0, 0, 240, 320);
			// draw page indicator and label
			drawPageIndicator();
			ListMenu.drawLabelUpper(41, 3, Graphics.HCENTER, 0, 0);
			sprites[4].setFontSet(0);
			sprites[4].invalidateSpacing();
		}
	}

	/**
	 * Same pager as runPageViewer but reached from the help screen. It also polls list navigation,
	 * and back queues 12.
	 */
	private void runPageViewerMenu(int event){
		if(event == 0){
			initPaging();
			setSoftKeys(2,-1, false);
			fadeDirection = 1;
			elapsedTicks = 0;
			needsRedraw = true;
		}
		if(event == 1){
			ListMenu.pollNavigation();
			if( checkFlags(1, 65536) )
			{
				startSound(27, 1);
				queueLevel(12);
			}
			scrollPages();
			updateFade(true);
		}
		if(event == 2){
			if(!needsRedraw && !MathUtil.fullRepaint)
				return;
			MathUtil.drawImage(MathUtil.graphics, getBufferImage(), 0, 0, Graphics.TOP | Graphics.LEFT);
			initGame();

			MathUtil.setAlphaColor(0x80000000);
			MathUtil.fillAlphaRect(MathUtil.graphics, 0, 0, 240, 320);
			MathUtil.setColor(0);
			MathUtil.fillRect(MathUtil.graphics, 0, Config.screenHeight - 18, Config.screenWidth, 18);
			ListMenu.drawLabelUpper(41, 3, Graphics.HCENTER, 0, 0);
			sprites[4].setFontSet(0);
			sprites[4].invalidateSpacing();
			drawPageIndicator();
		}
	}

	
	private void runOptionsMenu(int event){ // 0 - init, 1 - logic, 2 - paint
		if(event == 0){
			setSoftKeys(2,0, false);
			fadeDirection = 1;
			elapsedTicks = 0;
			needsRedraw = true;
			ListMenu.setItems(-1, actionCodes, actionCodes.length);
			ListMenu.loadPage(-1, 20, 0);
			// The cursor starts on the stored gameMode row, and item 33 is listed only after
			// completedAll is set.
			ListMenu.selectedIndex = gameMode;
			if( !completedAll )
			{
				ListMenu.removeItem(33, false);
			}
			lastMode = 2;
		}
		if(event == 1){
			if( checkFlags(1, 3332) )
			{
				startSound(26, 1);
			}
			ListMenu.pollNavigation();
			if( checkFlags(1, 49184) )
			{
				// The chosen row index is stored directly as gameMode.
				gameMode = ListMenu.selectedIndex;
				startSound(15, 1);
				phase = 4;
				if( mpMax == 8 )
				{
					nextScreen = 8;
				}
				else
				{
					// When mpMax is not 8, confirming starts play: phase 0 replaces the 4 set just
					// above, and the menu queues screen 4 with 11 as the return point.
					phase = 0;
					nextScreen = 17;
					mode = 1;
					mpMax = 11;
					queueLevel(4);
				}
				saveProgress(1);
			}
			else if( checkFlags(1, 65536) )
			{
				startSound(27, 1);
				phase = 4;
				// Back returns to whichever screen opened this menu.
				nextScreen = mpMax;
			}
			updateFade(true);
		}
		if(event == 2){
			if(!needsRedraw && !MathUtil.fullRepaint)
				return;
			initGame();
			ListMenu.drawLabel(30, 3, Graphics.HCENTER, 0, 0);
			ListMenu.updatePage(20);
		}
	}

	private void runToggleMenu(int event){ // 0 - init, 1 - logic, 2 - paint
		if(event == 0){
			setSoftKeys(2,0, false);
			fadeDirection = 1;
			elapsedTicks = 0;
			needsRedraw = true;
			ListMenu.setItems(-1, valueTable, valueTable.length);
			ListMenu.loadPage(-1, 21, 0);
			lastMode = 2;
			// Preselects row 0 if the chosen setting is on, and row 1 if it is off.
			switch(hpMax)
			{
					case 1:
							if(hasSound)
							{
									ListMenu.selectedIndex = 0;
							}
							else
							{
									ListMenu.selectedIndex = 1;
							}
							break;
					case 2:
							if(musicEnabled)
							{
									ListMenu.selectedIndex = 0;
							}
							else
							{
									ListMenu.selectedIndex = 1;
							}
							break;
					case 3:
							if(soundEnabled)
							{
									ListMenu.selectedIndex = 0;
							}
							else
							{
									ListMenu.selectedIndex = 1;
							}
							break;
			}
		}
		if(event == 1){
			if( checkFlags(1, 3332) )
			{
				startSound(26, 1);
			}
			ListMenu.pollNavigation();
			if( checkFlags(1, 49184) )
			{
				// Item 10 turns the setting on and item 11 turns it off. Either way the choice is
				// saved and the menu returns to screen 8.
				if( (ListMenu.itemList[ListMenu.selectedIndex] & 0xfffffff) == 10 )
				{
					switch(hpMax)
					{
							case 1:
									hasSound = true;
									startSound(0, 0);
									break;
							case 2:
									musicEnabled = true;
									startSound(26, 1);
									break;
							case 3:
									soundEnabled = true;
									playSound(300);
									break;
					}
				}
				else if( (ListMenu.itemList[ListMenu.selectedIndex] & 0xfffffff) == 11 )
				{
					switch(hpMax)
					{
							case 1:
									hasSound = false;
									stopSoundChannel(0);
									break;
							case 2:
									musicEnabled = false;
									stopExtraSounds();
									break;
							case 3:
									soundEnabled = false;
									break;
					}
				}
				startSound(15, 1);
				saveProgress(1);
				phase = 4;
				nextScreen = 8;
				
			}
			else if( checkFlags(1, 65536) )
			{
				startSound(27, 1);
				phase = 4;
				nextScreen = 8;
			}
			updateFade(true);
		}
		if(event == 2){
			if(!needsRedraw && !MathUtil.fullRepaint)
				return;
			initGame();
			// The title text id depends on which setting hpMax selects.
			switch(hpMax)
			{
				case 1:
					ListMenu.drawLabel(183, 3, Graphics.HCENTER, 0, 0);
					break;
				case 2:
					ListMenu.drawLabel(184, 3, Graphics.HCENTER, 0, 0);
					break;
				case 3:
					ListMenu.drawLabel(47, 3, Graphics.HCENTER, 0, 0);
					break;
			}
			ListMenu.updatePage(21);
		}
	}

    // On/off option screen state handler
    private void handleMainMenu(int step)
    {
        // Enter step: the list shows the valueTable items, and the highlight starts on row 0 when
        // the chosen setting is on and on row 1 when it is off.
        if (step == 0) {
            setSoftKeys(2, 0, false);
            fadeDirection = 1;
            elapsedTicks = 0L;
            needsRedraw = true;
            ListMenu.setItems(-1, valueTable, valueTable.length);
            ListMenu.loadPage(-1, 21, 0);
            lastMode = 2;

            switch (hpMax) {
                case 1:
                    if (hasSound) {
                        ListMenu.selectedIndex = 0;
                    } else {
                        ListMenu.selectedIndex = 1;
                    }
                    break;
                case 2:
                    if (musicEnabled) {
                        ListMenu.selectedIndex = 0;
                    } else {
                        ListMenu.selectedIndex = 1;
                    }
                    break;
                case 3:
                    if (soundEnabled) {
                        ListMenu.selectedIndex = 0;
                    } else {
                        ListMenu.selectedIndex = 1;
                    }
                    break;
            }
        }

        if (step == 1) {
            if (
                checkFlags(1, 3332)) {
                startSound(26, 1);
            }

            ListMenu.pollNavigation();

            // Applies the highlighted row: item code 10 turns the setting on and 11 turns it off.
            // The mask 0xfffffff keeps the low 28 bits of the list entry. saveProgress(1) stores
            // the change before the screen returns to 13.
            if (checkFlags(1, 49184)) {
                if ((ListMenu.itemList[ListMenu.selectedIndex] & 0xfffffff) == 10) {
                    switch (hpMax) {
                        case 1:
                            hasSound = true;
                            startSound(8, 1);
                            break;
                        case 2:
                            musicEnabled = true;
                            startSound(15, 1);
                            break;
                        case 3:
                            soundEnabled = true;
                            playSound(300);
                            break;
                    }
                } else if ((ListMenu.itemList[ListMenu.selectedIndex] & 0xfffffff) ==  11) {
                    switch (hpMax) {
                        case 1:
                            hasSound = false;
                            stopSoundChannel(0);
                            break;
                        case 2:
                            musicEnabled = false;
                            stopExtraSounds();
                            break;
                        case 3:
                            soundEnabled = false;
                            break;
                    }
                }

                startSound(15, 1);
                saveProgress(1);
                phase = 4;
                nextScreen = 13;
            } else if (checkFlags(1, 65536)) {
                startSound(27, 1);
                phase = 4;
                nextScreen = 13;
            }

            updateFade(true);
        }

        if (step == 2) {
            if (
                needsRedraw || MathUtil.fullRepaint) {
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the back image is drawn from the
                // top-left corner; an 18-pixel bar is then filled along the bottom edge.
                MathUtil.drawImage(MathUtil.graphics, MathUtil.getBufferImage(), 0, 0, 20);
                MathUtil.setColor(0);
                MathUtil.fillRect(MathUtil.graphics, 0, Config.screenHeight - 18, Config.screenWidth, 18);
                sprites[5].setFontSet(0);

                switch (hpMax) {
                    case 1:
                        ListMenu.drawLabel(183, 3, 1, 0, 0);
                        break;
                    case 2:
                        ListMenu.drawLabel(184, 3, 1, 0, 0);
                        break;
                    case 3:
                        ListMenu.drawLabel(47, 3, 1, 0, 0);
                        break;
                }
                ListMenu.updatePage(21);
            }
        }
    }

    private void handleStageSelect(int step) {
        // Enter step: list slot 3 gets the extraEffectIds entries (11 rows visible). The highlight goes back to row
        // 0 only when pendingAction is 17; otherwise it keeps the position stored in step 3.
        if (step == 0) {
            setSoftKeys(2, 0, false);
            fadeDirection = 1;
            elapsedTicks = 0L;
            needsRedraw = true;
            lastMode = 2;
            ListMenu.setItems(3, extraEffectIds, 11);
            ListMenu.loadPage(3, 6, 0);
            if (pendingAction == 17) {
                ListMenu.selectedIndex = 0;
            }

            stopSoundChannel(0);
        }

        if (step == 3) {
            // Stores the highlighted row in slotStarts[3] so that a later enter step can start on
            // it.
            ListMenu.slotStarts[3] = ListMenu.selectedIndex;
        }

        if (step == 4) {
            // When a dialog is showing, deviceVariant and the highlight are set back to the first
            // option.
            if (gameWon) {
                deviceVariant = 0;
                ListMenu.selectedIndex = 0;
            }
        }

        if (step == 1) {
            // Acts on the answer to a dialog opened below. For example, item 52 opens dialog 16,
            // and accepting it (deviceVariant 1) calls loadGameState(true) and queues screen 17.
            // Dialog 53 queues level 4 with mode 2, and dialog 14 stops all sounds and ends the
            // MIDlet. A declined dialog or any other id returns without reading list input on this
            // update.
            if (gameOver) {
                gameOver = false;
                elapsedTicks = 0L;
                fadeDirection = 1;

                if (selectedIndex == 53
                        && deviceVariant == 1) {
                    mode = 2;
                    nextScreen = 6;
                    queueLevel(4);
                    return;
                }

                if (selectedIndex == 14
                        && deviceVariant == 1) {
                    stopAllSounds();
                    GloftMAHE.instance.destroyApp(true);
                    return;
                }

                if (selectedIndex == 16
                        && deviceVariant == 1) {
                    loadGameState(true);
                    nextScreen = 17;
                    queueLevel(17);
                    return;
                }
            } else {
                if (
                    checkFlags(1, 3332)) {
                    startSound(26, 1);
                }

                ListMenu.navigate(true);

                // Item codes lead either to a direct screen change (51 goes to 17, 40 to 13, 41 to
                // 16) or to a confirmation dialog (52 opens 16, 38 opens 53, 43 opens 14). A code
                // that matches none of these still plays the sound.
                if (checkFlags(1, 49184)) {
                    if ((ListMenu.itemList[ListMenu.selectedIndex] & 0xfffffff) == 51) {
                        phase = 4;
                        nextScreen = 17;
                    } else if ((ListMenu.itemList[ListMenu.selectedIndex] & 0xfffffff) == 52) {
                        phase = 2;
                        helpOpened = true;
                        beginSelection(16, 0, true);
                    } else if ((ListMenu.itemList[ListMenu.selectedIndex] & 0xfffffff) == 40) {
                        phase = 4;
                        nextScreen = 13;
                    } else if ((ListMenu.itemList[ListMenu.selectedIndex] & 0xfffffff) == 41) {
                        phase = 4;
                        nextScreen = 16;
                    } else if ((ListMenu.itemList[ListMenu.selectedIndex] & 0xfffffff) == 38) {
                        phase = 2;
                        helpOpened = true;
                        beginSelection(53, 0, true);
                    } else if ((ListMenu.itemList[ListMenu.selectedIndex] & 0xfffffff) == 43) {
                        phase = 2;
                        helpOpened = true;
                        beginSelection(14, 0, true);
                    }

                    startSound(15, 1);
                } else if (
                    checkFlags(1, 65536)) {
                    startSound(27, 1);
                    phase = 4;
                    nextScreen = 17;
                }

                updateFade(true);
            }
        }

        if (step == 2) {
            if (
                needsRedraw || MathUtil.fullRepaint) {
                MathUtil.clearScreen();
                MathUtil.drawImage(MathUtil.graphics, MathUtil.getBufferImage(), 0, 0, 20);
                MathUtil.setColor(0);
                MathUtil.fillRect(MathUtil.graphics, 0, Config.screenHeight - 18, Config.screenWidth, 18);

                if (gameWon) {
                    // Runs initSlide only when dialogTarget does not match the current
                    // brightness, which avoids setting up the dialog again on every frame.
                    if (dialogTarget != 32 + brightness) {
                        initSlide(brightness);
                    }

                    if (helpOpened) {
                        int game = deviceVariant == 1 ? 0 : 1;

                        updateDialog(100, brightness, game, true, currentText);
                        return;
                    }
                } else if (pendingState == -1) {
                    ListMenu.updatePage(6);
                }
            }
        }
    }

    private static void loadGameState(boolean fresh) {
        // Clears the player and view flags before any data is read, so that a restore starts from
        // the same base as a fresh spawn.
        Player.paused = false;
        Player.boosted = false;
        Creature.rangeLocked = false;
        Player.frozen = false;

        if (isStateResult()) {
            frameCount = 0;
            keyState = 0;
            scrollX = 0;
            lives = 0;
        }

        mapScrollX = 0;
        flyerCount = 0;

        if (fresh) {
            optionFlag = true;
        }

        // Drops the old collision array before the new one is loaded, so that the memory can be
        // reclaimed first. The level file used is the odd entry of levelNames; for example, level
        // 3 uses index 7.
        collisionData = null;
        MathUtil.openArchive(levelNames[(currentLevel << 1) + 1]);
        collisionData = MathUtil.readBytes(2);
        MathUtil.closeArchive();
        removeAll();
        resetGameState(false);

        if (currentAnim != null) {
            currentAnim.finish();
        }

        currentAnim = null;

        if (levelTable[currentLevel] == 4) {
            showStatusPopup(202, 99);
        }

        // The restore path runs only for a non-fresh load when a saved level exists. Otherwise the
        // else branch spawns the entities from compressedData, and the player gets full-map bounds
        // and weapon mode 1.
        if (!fresh && hasSavedLevel()) {
            if (hasSavedLevel() && compressedData != null) {
                // configData header: offsets 0, 2 and 4 hold the coin, key and entity-record
                // counts, and offset 6 holds the id of the player's record. The player's own
                // fields follow up to offset 60, and per-entity records start at 68.
                viewX = MathUtil.readShort(configData, 0);
                viewY = MathUtil.readShort(configData, 2);

                short entityCount = MathUtil.readShort(configData, 4);

                // Each entity record: a length byte followed by little-endian shorts
                int i = 0;
                while (i < compressedData.length) {
                    // Decodes one record. For example, the bytes 02 05 00 07 00 give the two
                    // shorts {5, 7}. Short 0 is passed to Actor.create and short 1 is the id
                    // matched against the saved records.
                    short[] entityData = new short[compressedData[i++] & 0xFF];

                    for (int j = 0; j < entityData.length; j++) {
                        entityData[j] = (short) ((compressedData[i] & 0xFF) | ((compressedData[i + 1] & 0xFF) << 8));
                        i += 2;
                    }

                    short category;
                    // The record whose id matches the one at offset 6 becomes the player. Its
                    // bounds span the whole map, and its parameters, combo state and action type
                    // are read from the fixed header offsets.
                    if ((category = entityData[1]) == MathUtil.readShort(configData, 6)) {
                        Actor e2;
                        player = (Player) (e2 = Actor.createActor(entityData[0], entityData));
                        Player.viewClamp[0] = 0;
                        Player.viewClamp[1] = 0;
                        Player.viewClamp[2] = mapSize[2];
                        Player.viewClamp[3] = mapSize[3];
                        player.attributes[10] = MathUtil.readShort(configData, 24);
                        player.attributes[11] = MathUtil.readShort(configData, 26);
                        player.attributes[16] = MathUtil.readShort(configData, 28);
                        player.mode = MathUtil.readShort(configData, 22);
                        player.attributes[0] = MathUtil.readShort(configData, 30);
                        player.attributes[12] = MathUtil.readShort(configData, 32);
                        player.attributes[13] = MathUtil.readShort(configData, 34);
                        player.attributes[14] = MathUtil.readShort(configData, 36);
                        player.attributes[15] = MathUtil.readShort(configData, 38);
                        player.nextWeapon = MathUtil.readShort(configData, 50);
                        player.nextWeaponSub = MathUtil.readShort(configData, 52);
                        player.attributes[21] = MathUtil.readShort(configData, 54);

                        // Player.paused and the enemy's attributes[2] are restored only when an enemy
                        // already exists at this point.
                        if (enemy != null) {
                            Player.paused = MathUtil.readShort(configData, 56) == 1;
                            enemy.attributes[2] = MathUtil.readShort(configData, 58);
                        }

                        if (isStatePaused() && (Actor.globalFlag = MathUtil.readShort(configData, 60) != 0)) {
                            player.armed2 = true;
                            Actor.globalTotal = 140;
                        }

                        // Saved coordinates are whole units, and the shift gives positions with 8
                        // fractional bits; for example, a saved x of 30 becomes posX 7680.
                        e2.posX = MathUtil.readShort(configData, 8) << 8;
                        e2.posY = MathUtil.readShort(configData, 10) << 8;
                        e2.state = MathUtil.readShort(configData, 14);
                        e2.flags = MathUtil.readInt(configData, 16);

                        short param2 = MathUtil.readShort(configData, 20);
                        short param1 = MathUtil.readShort(configData, 12);

                        // handleKey gets the saved values only for kinds 0 to 99 that
                        // Actor.isSkipAnim rejects.
                        if (e2.type >= 0 && e2.type < 100 && !Actor.isSkipAnim(e2.type)) {
                            e2.applyAction(param1, param2);
                        }
                    }

                    // Saved entity records start at offset 68, 18 bytes each
                    for (int k = 0; k < entityCount; k++) {
                        // Record k starts at 68 + 18k (k = 2 starts at 104). Its layout is: +0 id,
                        // +2 x, +4 y, +6 and +14 the two handleKey values, +8 state, +10 flags as
                        // an int, +16 one extra kind-dependent short.
                        int recOff = 68 + k * 18;
                        if (category == MathUtil.readShort(configData, recOff)) {
                            Actor e;
                            if ((e = Actor.createActor(entityData[0], entityData)).type != 0) {
                                // Some kinds leave the loop early and skip the position restore:
                                // kind 20 outside the ending state keeps only attributes[5], and kind
                                // 8 with attributes[4] not equal to -1 gets a new TimelineTrack
                                // started at the slot found for attributes[4].
                                if (e.type == 20) {
                                    if (!isStateEnding()) {
                                        e.attributes[5] = MathUtil.readShort(configData, recOff + 16);
                                        break;
                                    }
                                } else if (e.type == 8) {
                                    // Kind 8 with attributes[0] equal to 1 becomes the chaser and gets
                                    // flag 4. In every other kind-8 case, flag 0x20 is cleared
                                    // when isStateOver holds.
                                    if (e.attributes[0] == 1) {
                                        Creature monster = (Creature) e;
                                        chaser = monster;
                                        monster.flags |= 4;
                                    } else {
                                        if ((e.flags & 0x20) != 0 && isStateOver()) {
                                            e.flags &= ~0x20;
                                        }

                                        if (e.attributes[4] != -1) {
                                            e.ai = null;
                                            e.ai = new TimelineTrack();
                                            int slot = TimelineTrack.findSlot(e.attributes[4]);
                                            e.ai.start(slot, null);
                                            e.ai.resume();
                                            break;
                                        }
                                    }
                                } else if (e.type == 5) {
                                    enemy = e;
                                }

                                e.posX = MathUtil.readShort(configData, recOff + 2) << 8;
                                e.posY = MathUtil.readShort(configData, recOff + 4) << 8;
                                e.state = MathUtil.readShort(configData, recOff + 8);
                                e.flags = MathUtil.readInt(configData, recOff + 10);

                                if (e.type == 8 && e.attributes[0] == 1) {
                                    chaser = (Creature) e;
                                }

                                short param2 = MathUtil.readShort(configData, recOff + 14);
                                short param1 = MathUtil.readShort(configData, recOff + 6);

                                // In the paused state, kinds 8 and 14 have their state set to 0
                                // and take the short at +16 into attributes[9] and attributes[4]
                                // respectively.
                                if (isStatePaused()) {
                                    if (e.type == 8) {
                                        Actor mon = (Creature) e;
                                        mon.attributes[9] = MathUtil.readShort(configData, recOff + 16);
                                        mon.state = 0;
                                    }

                                    if (e.type == 14) {
                                        e.state = 0;
                                        e.attributes[4] = MathUtil.readShort(configData, recOff + 16);
                                    }
                                }

                                if (e.type != 18 && e.type >= 0 && e.type < 100 && !Actor.isSkipAnim(e.type)) {
                                    e.applyAction(param1, param2);
                                }
                            }

                            // Stops at the first saved record with the matching id, so each
                            // decoded entity takes at most one saved record.
                            break;
                        }
                    }
                }

                sortEntities(0);
                setScreenMode(0);

                // On level type 1 the enemy's animation mode follows its restored attributes[2]: 500
                // or less selects mode 1, and 501 or more selects mode 0.
                if (levelTable[currentLevel] == 1 && enemy != null && !isStateEnding()) {
                    if (enemy.attributes[2] <= 500) {
                        enemy.animator.sequence.setFontSet(1);
                    } else {
                        enemy.animator.sequence.setFontSet(0);
                    }
                }

                // Repeats the counter reset after the restore, so that frameCount, keyState,
                // scrollX and lives end at 0 in the result state.
                if (isStateResult()) {
                    frameCount = 0;
                    keyState = 0;
                    scrollX = 0;
                    lives = 0;
                }
            }
        } else {
            resetSaveBuffer();
            loadEntities(compressedData, true);
            sortEntities(0);

            if (player != null) {
                Player.viewClamp[0] = 0;
                Player.viewClamp[1] = 0;
                Player.viewClamp[2] = mapSize[2];
                Player.viewClamp[3] = mapSize[3];
                player.mode = 1;
                setScreenMode(0);
            }
        }

        // A fresh load finishes with clearBuffer; a reload only counts itself in counters[2].
        if (fresh) {
            clearBuffer();
        } else {
            counters[2]++;
        }

        clearText();
    }

    // Help screen state handler
    private static void handleHelpScreen(int step)
    {
        if (step == 0) {
            // With exitRequested set, only the left soft key is shown, and the screen can be left
            // only through the 32768 mask, which queues level 27.
            if (exitRequested) {
                setSoftKeys(-1, 0, false);
            } else {
                setSoftKeys(2, -1, false);
            }

            String text = MathUtil.getString(54);
            currentText = text;
            // Puts the value of the MIDlet-Version application property into string 54. The text
            // then starts at screen height minus 32, so it scrolls in from near the bottom.
            currentText = MathUtil.formatString(text, MathUtil.midlet.getAppProperty("MIDlet-Version"));

            textWidths = sprites[4].wrapText(currentText, MathUtil.getScreenWidth() - 20, 0);
            fadeTimer = MathUtil.getScreenHeight() - 32;
            gridX = textWidths[0];
            gridSize = 2;

            startSound(0, 0);
        }

        if (step == 4) {
            // Clears the input state and sets the scroll speed back to the default.
            MathUtil.clearKeys();
            gridSize = 2;
        }

        if (step == 1) {
            needsRedraw = true;

            if (
                exitRequested && checkFlags(1, 32768)) {
                exitRequested = false;
                queueLevel(27);
            } else if (!exitRequested && checkFlags(1, 65536)) {
                startSound(27, 1);
                queueLevel(6);
            } else if (
                checkFlags(0, 2304)) {
                gridSize = 4;
            } else if (
                checkFlags(0, 1028)) {
                gridSize = -2;
            } else {
                gridSize = 2;
            }

            // The limit is 320 - lineHeight * lines - 230. For example, a 15-pixel line and 20
            // lines give -210, so the text rises until its top passes y = -210 and then starts
            // again near the bottom.
            int lineHeight = sprites[4].getLineHeight() + sprites[4].getLineSpacing() + 1;

            if (fadeTimer > 320 - lineHeight * gridX  - 230) {
                fadeTimer -= gridSize;
            } else {
                fadeTimer = MathUtil.getScreenHeight() - 32;
            }
        }

        if (step == 2) {
            // The text is laid out again at a fixed width of 220 and drawn centred on x = 120;
            // anchor 17 is Graphics.HCENTER | Graphics.TOP.
            initGame();
            ListMenu.drawLabelUpper(42, 3, 1, 0, 0);
            MathUtil.setClip(MathUtil.graphics, 0, 30, 240, 290);
            textWidths = sprites[4].wrapText(currentText, 220, 0);
            sprites[4].setFontSet(1);
            sprites[4].drawWrappedText(MathUtil.graphics, currentText, textWidths, 120, fadeTimer, 0, 999, 17);
            MathUtil.setClip(MathUtil.graphics, 0, 0, 240, 320);
            MathUtil.fillGradient(0, 240, 240, 80, -15448996, 0, 16);
        }
    }

    private void handlePauseMenu(int step) {
        if (step == 0) {
            // Either shows dialog 8 with its choice prepared, or turns sound and music on with no
            // question.
            if (active2) {
                setSoftKeys(-1, -1, false);
                beginSelection(8, 1, false);
                gameWon = true;
                fadeDirection = 1;
                elapsedTicks = 0L;
                initSlide(brightness);
            } else {
                hasSound = true;
                musicEnabled = true;
                startSound(0, 0);
                gameOver = false;
                gameWon = false;
            }
        }

        if (step == 1) {
            // Answer to dialog 8: option 1 turns both sound and music on and starts sounds 0 and
            // 15, while any other choice turns both off.
            if (gameOver) {
                gameOver = false;

                if (selectedIndex == 8) {
                    if (deviceVariant == 1) {
                        hasSound = true;
                        musicEnabled = true;
                        try {
                            Thread.sleep(15L);
                        } catch (Exception ignored) {
                        }

                        startSound(0, 0);
                        startSound(15, 1);
                    } else {
                        hasSound = false;
                        musicEnabled = false;
                    }
                }
            }

            if (
                checkFlags(1, 16416)) {
                queueLevel(6);
                startSound(15, 1);
            }
        }

        if (step == 3) {
            ListMenu.releaseSprite(0);
            ListMenu.clearRow(0);
        }

        if (step == 4) {
            // Puts the dialog choice on the first option.
            deviceVariant = 1;
        }

        if (step == 2) {
            if (gameWon) {
                sprites[3].drawPartsOf(MathUtil.graphics, 0, 0, 120, 160, 0, 0, 0);
                fillTint(1879048192);
            } else {
                ListMenu.drawHeader(0, 0, 0, 0);
                sprites[14].drawPartsOf(MathUtil.graphics, 46, 0, 120, 320, 0, 0, 0);
            }

            if (
                gameWon) {
                int choice = deviceVariant == 1 ? 0 : 1;
                updateDialog(110, brightness, choice, true, MathUtil.getString(8));
                return;
            }

            // The prompt label 13 is drawn only on frames where isBlinkPhase is true.
            if (isBlinkPhase()) {
                ListMenu.drawLabel(13, 0, 1, 0, 0);
            }
        }
    }

    private void handleLevelSelect(int step) {
        if (step == 0) {
            // The two side animations are created once and reused; each later entry only restarts
            // tracks 11 and 10.
            if (background == null) {
                background = new MediaEngine(sprites[11], 20, 147);
            }

            background.startTrack(11, -1);

            if (foreground == null) {
                foreground = new MediaEngine(sprites[11], 220, 147);
            }

            foreground.startTrack(10, -1);
            ListMenu.setItems(9, emptySlots, 10);
            setSoftKeys(2, 0, false);
            fadeDirection = 1;
            elapsedTicks = 0L;
            needsRedraw = true;
            lastMode = 0;
            currentLevel = 0;
            bonusCount = 0;
            // A full-screen off-screen image is made on each entry. Step 2 draws into it and step
            // 3 drops it, so step 2 needs step 0 to have run first.
            backGraphics = (backBuffer2 = Image.createImage(Config.screenWidth, Config.screenHeight)).getGraphics();

            // Layer 12 is loaded from "/22" only if it is not loaded yet.
            if (sprites[12] == null) {
                MathUtil.openArchive("/22");
                sprites[12] = loadLayer(4, 1, true, false);
                MathUtil.closeArchive();
            }
        }

        if (step == 3) {
            backBuffer2 = null;
            backGraphics = null;
        }

        if (step == 1) {
            if (gameOver) {
                gameOver = false;
                elapsedTicks = 0L;
                fadeDirection = 1;
            }

            if (
                checkFlags(1, 4112) && gridOffsetX == 0 && slideFrames == 0) {
                startSound(26, 1);

                if (bonusCount > 0) {
                    bonusCount--;
                } else {
                    bonusCount = hitbox.length - 1;
                }

                gridOffsetX = playerSpeed;
                currentLevel = bonusCount;
            }

            if (
                checkFlags(1, 8256) && gridOffsetX == 0 && slideFrames == 0) {
                startSound(26, 1);

                // Moves forward while hitbox at the current index plus 1 is below the page count;
                // otherwise it wraps to page 0. The slide kind here is enemySpeed.
                if (hitbox[bonusCount] + 1 < hitbox.length) {
                    bonusCount++;
                } else {
                    bonusCount = 0;
                }

                gridOffsetX = enemySpeed;
                currentLevel = bonusCount;
            }

            // A level can be started only when its hitbox entry is unlocked and no slide is
            // running; it then queues level 4 with mode 1 and next screen 17.
            if (levelUnlocked[hitbox[currentLevel]]
                    && checkFlags(1, 49184) && gridOffsetX == 0 && slideFrames == 0) {
                startSound(15, 1);
                nextScreen = 17;
                mode = 1;
                queueLevel(4);
            }

            if (
                checkFlags(1, 65536)) {
                startSound(27, 1);
                queueLevel(6);
            }

            // Counts slide updates until slideDuration is reached, then clears gridOffsetX.
            if (gridOffsetX == enemySpeed) {
                slideFrames++;

                if (slideFrames >= slideDuration) {
                    gridOffsetX = 0;
                }
            } else if (gridOffsetX == playerSpeed) {
                slideFrames++;

                if (slideFrames >= slideDuration) {
                    gridOffsetX = 0;
                }
            } else {
                slideFrames = 0;
            }

            // The right soft key is hidden while the shown page is locked.
            if (levelUnlocked[hitbox[currentLevel]]) {
                setSoftKeys(2, 0, false);
            } else {
                setSoftKeys(2, -1, false);
            }

            background.advance(MathUtil.frameTime);
            foreground.advance(MathUtil.frameTime);
        }

        if (step == 2 && (needsRedraw || MathUtil.fullRepaint)) {
            // Swaps the shared screenGraphics for the back buffer's Graphics, so that every helper
            // draws off-screen; the original is restored and the buffer is copied to it at the
            // end.
            Graphics previous = MathUtil.graphics;
            MathUtil.graphics = backGraphics;
            ListMenu.drawHeader(2, 0, 0, 0);
            fillTintRect(MathUtil.graphics, 1879048192, 20, 4, 200, 290);
            MathUtil.setClip(MathUtil.graphics, 20, 4, 200, 290);

            // Forward slide: the previous page moves left off screen while the current one comes
            // in from x = 200. For example, with slideStep 20 at frame 5, they are at -100 and
            // 100. Backward slide: the next page moves right and the current one comes in from
            // -200.
            if (gridOffsetX == enemySpeed) {
                drawUnitInfo(-slideFrames * slideStep,
                        currentLevel - 1 < 0 ? hitbox.length - 1 : currentLevel - 1);
                drawUnitInfo(200 - slideFrames * slideStep, currentLevel);
            } else if (gridOffsetX == playerSpeed) {
                drawUnitInfo(slideFrames * slideStep,
                        currentLevel + 1 >= hitbox.length ? 0 : currentLevel + 1);
                drawUnitInfo(-200 + slideFrames * slideStep, currentLevel);
            } else {
                drawUnitInfo(0, currentLevel);
            }

            MathUtil.setClip(MathUtil.graphics, 0, 0, 240, 320);
            background.render();
            foreground.render();

            // Draws one page dot for each carousel entry, at x = 40 + 20i on y = 304 (entry 3 is
            // at x = 100). The current entry uses frame 13 and the others use frame 12.
            for (int i = 0; i < hitbox.length; i++) {
                if (i == currentLevel) {
                    sprites[11].drawPartsOf(MathUtil.graphics, 13, 0, 40 + i * 20, 304, 0, 0, 0);
                } else {
                    sprites[11].drawPartsOf(MathUtil.graphics, 12, 0, 40 + i * 20, 304, 0, 0, 0);
                }
            }

            MathUtil.graphics = previous;
            MathUtil.drawImage(previous, backBuffer2, 0, 0, 20);
        }
    }

    /**
     * Draws unit p1's panel with every x offset by p0: a heading with the unit number (p1 + 1),
     * its name, portrait, score badge, description, then three objective rows. Each row is a
     * checkbox frame 14 with check frame 9 over it when done. Rows are stacked by measuring the
     * wrapped text height.
     */
    private static void drawUnitInfo(int p0, int p1) {
        sprites[4].setFontSet(0);
        sprites[4].drawText(MathUtil.graphics, MathUtil.getString(182) + " " + (p1 + 1), p0 + 120, 6, 17);
        sprites[5].setFontSet(4);
        sprites[5].drawText(MathUtil.graphics, MathUtil.getString(p1 + 20), p0 + 120, 21, 17);
        if (levelUnlocked[hitbox[p1]]) {
            sprites[11].setFontSet(0);
            sprites[11].drawPartsOf(MathUtil.graphics, p1, 0, p0 + 28, 39, 0, 0, 0);
        } else {
            sprites[11].setFontSet(1);
            sprites[11].drawPartsOf(MathUtil.graphics, p1, 0, p0 + 28, 39, 0, 0, 0);
            sprites[14].drawPartsOf(MathUtil.graphics, 44, 0, p0 + 28 + 35, 82, 0, 0, 0);
        }
        sprites[11].setFontSet(0);
        // Score frames start at 5 for a score of 1, so a score of 2 draws frame 6.
        if (levelScore[p1] != 0) {
            sprites[12].drawPartsOf(MathUtil.graphics, levelScore[p1] - 1 + 5, 0, p0 + 159, 82, 0, 0, 0);
        } else {
            sprites[12].drawPartsOf(MathUtil.graphics, 4, 0, p0 + 159, 82, 0, 0, 0);
        }
        sprites[4].setFontSet(5);
        sprites[4].drawText(MathUtil.graphics, MathUtil.getString(135), p0 + 28, 126, 20);
        sprites[4].setFontSet(0);
        // Descriptions take two text slots per unit: unit 3 reads text 142.
        currentText = MathUtil.getString(136 + (p1 << 1));
        textWidths = sprites[4].wrapText(currentText, 192, 0);
        sprites[4].drawWrappedText(MathUtil.graphics, currentText, textWidths, p0 + 28, 140, 0, 999, 20);
        sprites[4].setFontSet(5);
        currentText = MathUtil.getString(154);
        sprites[4].drawText(MathUtil.graphics, currentText, p0 + 28, 176, 20);
        sprites[4].setFontSet(0);
        // 목표 항목: 체크박스와 설명
        sprites[11].drawPartsOf(MathUtil.graphics, 14, 0, p0 + 28, 196, 0, 0, 0);
        // The first objective counts as done whenever the unit has any score, rather than by an
        // objectiveDone entry.
        if (levelScore[p1] != 0) {
            sprites[11].drawPartsOf(MathUtil.graphics, 9, 0, p0 + 28, 196, 0, 0, 0);
        }
        currentText = MathUtil.getString(p1 + 155);
        // textWidths[0] is the wrapped line count; a single line is counted as two, so every row
        // is at least two lines tall. A 3-line wrap stays 3.
        short lines = (textWidths = sprites[4].wrapText(currentText, 160, 0))[0] == 1 ? (short) 2 : textWidths[0];
        sprites[4].drawWrappedText(MathUtil.graphics, currentText, textWidths, p0 + 28 + 16, 196, 0, 999, 20);
        // With 2 lines, line height 12 and gap 2, the second row starts at 196 + 2 * 14 = 224.
        int y = 196 + lines * (sprites[4].getLineHeight() + sprites[4].getLineSpacing());
        sprites[11].drawPartsOf(MathUtil.graphics, 14, 0, p0 + 28, y, 0, 0, 0);
        if (objectiveDone[(p1 * 3) + 1] != 0) {
            sprites[11].drawPartsOf(MathUtil.graphics, 9, 0, p0 + 28, y, 0, 0, 0);
        }
        currentText = MathUtil.getString(p1 + 164);
        lines = (textWidths = sprites[4].wrapText(currentText, 160, 0))[0] == 1 ? (short) 2 : textWidths[0];
        sprites[4].drawWrappedText(MathUtil.graphics, currentText, textWidths, p0 + 28 + 16, y, 0, 999, 20);
        // Here the gap is added once for the whole row: 2 lines of height 12 with gap 2 move y
        // down by 26.
        y += (lines * sprites[4].getLineHeight() + sprites[4].getLineSpacing());
        sprites[11].drawPartsOf(MathUtil.graphics, 14, 0, p0 + 28, y, 0, 0, 0);
        if (objectiveDone[(p1 * 3) + 2] != 0) {
            sprites[11].drawPartsOf(MathUtil.graphics, 9, 0, p0 + 28, y, 0, 0, 0);
        }
        // The last row's height is not measured because nothing is drawn below it.
        currentText = MathUtil.getString(p1 + 173);
        textWidths = sprites[4].wrapText(currentText, 160, 0);
        sprites[4].drawWrappedText(MathUtil.graphics, currentText, textWidths, p0 + 28 + 16, y, 0, 999, 20);
    }

    /**
     * Builds the five-value record handed to Actor.create: slot 0 repeats the id 202, slot 1 is
     * -1, slot 4 is 99, and slots 2 and 3 stay 0 from array creation.
     */
    private static void showStatusPopup(int p0, int p1) {
        short[] data;
        (data = new short[5])[0] = 202;
        data[1] = -1;
        data[4] = 99;
        Actor.createActor(202, data);
    }

    /**
     * Full teardown in order: clear, reset all game state including animation data, drop the icon
     * set, then level resources, then ask for memory to be reclaimed.
     */
    private static void releaseTitleImages() {
        clearAll();
        resetGameState(true);
        if (animFrames2 != null) {
            // Assumes the icon array has at least 55 slots.
            for (int i = 0; i < 55; i++) {
                if (animFrames2[i] != null) {
                    animFrames2[i].release();
                    animFrames2[i] = null;
                }
            }
        }
        animFrames2 = null;
        releaseLevelResources(); // 레벨 로드 리소스
        MathUtil.freeMemory();
    }

    /**
     * Layer 3 is reset only when the current level's levelTable entry is 4, so the result depends
     * on currentLevel at call time.
     */
    private static void releaseLevelResources() {
        MediaEngine.resetLayer(0);
        MediaEngine.resetLayer(1);
        MediaEngine.resetLayer(2);
        if (levelTable[currentLevel] == 4) {
            MediaEngine.resetLayer(3);
        }
        collisionData = null;
        mapSize = null;
        if (actorLayers != null) {
            for (int i = 0; i < actorLayers.length; i++) {
                if (actorLayers[i] != null) {
                    actorLayers[i] = null;
                }
            }
        }
        actorLayers = null;
        pixels = null;
        MathUtil.freeMemory();
    }

    /**
     * Returns every gameplay field to its starting value and empties the entity, effect, enemy and
     * sprite pools; p0 true also drops animation data and rebuilds hitBoxes with bufferCount
     * 0.
     */
    private static void resetGameState(boolean p0) {
        // A forced state is ended on the player before the reference is cleared further down,
        // and only while it is forced.
        if (player != null && player.forced) {
            player.endState();
        }
        scriptedMode = false;
        Actor.hitCount = 0;
        Actor.mode = 0;
        Actor.targetTileY = 0;
        Actor.enabled2 = false;
        Actor.clearCache();
        bgOffset = 0;
        scrollY = 0;
        Player.hitPending = false;
        Player.anchor = 0;
        Player.autoReset = true;
        Player.autoRun = true;
        effectType = -1;
        lastWave = 0;
        spriteIndices = null;
        saveBytes = null;
        spriteX = null;
        spriteY = null;
        effect = null;
        selectedUnit = -1;
        fadeDone2 = true;
        effectCount = 0;
        entityCount2 = 0;
        player = null;
        chaser = null;
        bossSprite = null;
        bottomMenuEntity = null;
        focusItemIndex = -1;
        cameraLayers = 3;
        focusEntry = null;
        targetMarker = null;
        activeEntities = 0;
        iconSprite = null;
        actionSprite = null;
        fadeOffset = 0;
        fadeStep = 0;
        // 16777215 is 0xFFFFFF, white as a 24-bit RGB colour.
        backgroundColor = 16777215;
        coinsSpent = 0;
        // The dialog is reset and its sprites cleared before the reference is dropped.
        if (activeDialog != null) {
            activeDialog.reset();
            TransitionEffect.clearSprites();
            activeDialog = null;
        }
        menuIndex = 0;
        spawnCount = 0;
        fadeOffset = 0;
        resetSaveState();
        endFadeIn();
        clearShake();
        endTransition();
        reset();
        hudVisible = false;
        Actor.clearBuffer();
        if (effectPool != null) {
            // Loop bounds 200, 450 and 30 are fixed, so these arrays must be at least that long
            // when not null.
            for (int i = 0; i < 200; i++) {
                if (effectPool[i] != null) {
                    effectPool[i] = null;
                }
            }
        }
        effectCount2 = 0;
        if (enemyList != null) {
            for (int i = 0; i < 450; i++) {
                if (enemyList[i] != null) {
                    enemyList[i] = null;
                }
            }
        }
        mapScrollX = 0;
        if (activeSprites != null) {
            for (int i = 0; i < 30; i++) {
                if (activeSprites[i] != null) {
                    activeSprites[i] = null;
                }
            }
        }
        viewX = 0;
        viewY = 0;
        Actor.phase = 0;
        if (p0) {
            animData = null;
            animIds = null;
            currentAnim = null;
            hitBoxes = null;
            bufferCount = 0;
            hitBoxes = new int[30][];
        }
        bgScrollY = 0;
        bestTimeB = 0;
        // Each live pool entry is released and marked unclaimed (owner -1) before the pool is
        // replaced by an empty 1000-slot array and the count is zeroed.
        for (int i = 0; i < Actor.slotCount; i++) {
            Actor.pool[i].clearLink();
            SpawnPoint spawn;
            (spawn = Actor.pool[i]).owner = -1;
        }
        Actor.pool = null;
        Actor.pool = new SpawnPoint[1000];
        Actor.slotCount = 0;
        Actor.globalTotal = 0;
        Actor.globalFlag = false;
        clearRepeat();
        Actor.enabled = true;
        spawnTimer = 0;
        stopFade();
        backgroundImage = null;
        imageX = 0;
        borderTimer = 0;
        Actor.pauseFlag = false;
        debugIndex = 0;
        MathUtil.freeMemory();
    }

    /**
     * True only for modes 0, 2 and 4.
     */
    public static boolean isDeferredMode(int p0) {
        switch (p0) {
            case 0:
            case 2:
            case 4:
                return true;
            default:
                return false;
        }
    }

    // 0: 초기화, 1: 입력 처리, 2: 그리기
    private void updateConfirmScreen(int p0) {
        // Set-up: fade direction 1, forces the first draw, loads the menu into page 22 with the
        // top entry selected.
        if (p0 == 0) {
            setSoftKeys(2, 0, false);
            fadeDirection = 1;
            elapsedTicks = 0L;
            needsRedraw = true;
            ListMenu.setItems(-1, armorIds, armorIds.length);
            ListMenu.loadPage(-1, 22, 0);
            lastMode = 2;
            ListMenu.selectedIndex = 0;
        }
        if (p0 == 1) {
            // Sound 26 plays for any input matching mask 3332, before navigation is polled.
            if (checkFlags(1, 3332)) {
                startSound(26, 1);
            }
            ListMenu.pollNavigation();
            if (checkFlags(1, 49184)) {
                // Item ids are compared on their low 28 bits; 183 sets hpMax 1 and 184
                // sets 2, both going to screen 10.
                if ((ListMenu.itemList[ListMenu.selectedIndex] & 0xfffffff) == 183) {
                    phase = 4;
                    nextScreen = 10;
                    hpMax = 1;
                } else if ((ListMenu.itemList[ListMenu.selectedIndex] & 0xfffffff) == 184) {
                    phase = 4;
                    nextScreen = 10;
                    hpMax = 2;
                }
                // The confirm sound plays even when the selected item is neither 183 nor 184, and
                // then phase is left unchanged.
                startSound(15, 1);
            } else if (checkFlags(1, 65536)) {
                startSound(27, 1);
                phase = 4;
                nextScreen = 8;
            }
            // The fade advances on every input step, whatever was pressed.
            updateFade(true);
        }
        if (p0 == 2) {
            // Drawing is skipped unless this screen asked for it or a forced redraw is pending.
            if (!needsRedraw && !MathUtil.fullRepaint) {
                return;
            }
            initGame();
            ListMenu.drawLabel(9, 3, 1, 0, 0);
            ListMenu.updatePage(21);
        }
    }

    // 0: 초기화, 1: 입력 처리, 2: 그리기
    private void updateConfirmOverlay(int p0) {
        // Same set-up as updateConfirmScreen; only the exit screens and the drawing differ.
        if (p0 == 0) {
            setSoftKeys(2, 0, false);
            fadeDirection = 1;
            elapsedTicks = 0L;
            needsRedraw = true;
            ListMenu.setItems(-1, armorIds, armorIds.length);
            ListMenu.loadPage(-1, 22, 0);
            lastMode = 2;
            ListMenu.selectedIndex = 0;
        }
        if (p0 == 1) {
            if (checkFlags(1, 3332)) {
                startSound(26, 1);
            }
            ListMenu.pollNavigation();
            if (checkFlags(1, 49184)) {
                if ((ListMenu.itemList[ListMenu.selectedIndex] & 0xfffffff) == 183) {
                    phase = 4;
                    // Confirming leads to screen 14 and backing out to 13.
                    nextScreen = 14;
                    hpMax = 1;
                } else if ((ListMenu.itemList[ListMenu.selectedIndex] & 0xfffffff) == 184) {
                    phase = 4;
                    nextScreen = 14;
                    hpMax = 2;
                }
                startSound(15, 1);
            } else if (checkFlags(1, 65536)) {
                startSound(27, 1);
                phase = 4;
                nextScreen = 13;
            }
            updateFade(true);
        }
        if (p0 == 2) {
            if (!needsRedraw && !MathUtil.fullRepaint) {
                return;
            }
            // Repaints the saved screen image and covers the bottom 18 pixels with black for the
            // label bar instead of calling initGame.
            MathUtil.drawImage(MathUtil.graphics, MathUtil.getBufferImage(), 0, 0, 20);
            MathUtil.setColor(0);
            MathUtil.fillRect(MathUtil.graphics, 0, Config.screenHeight - 18, Config.screenWidth, 18);
            ListMenu.drawLabel(9, 3, 1, 0, 0);
            ListMenu.updatePage(21);
        }
    }

    /**
     * Modes 15 and above are ignored; leaving mode 3 clears enemyKills and frameCount2, so with
     * screenMode 3, setScreenMode(5) zeroes both and then sets 5.
     */
    public static void setScreenMode(int p0) {
        if (p0 >= 15) {
            return;
        }
        if (screenMode == 3) {
            enemyKills = 0;
            frameCount2 = 0;
        }
        screenMode = p0;
    }

    /**
     * A null entity changes nothing; otherwise the current mode is saved, mode 8 is entered and
     * the pan step is step, or 10 when step is zero or negative.
     */
    public static void panTo(Actor target, int step) {
        if (target != null) {
            maxRetries = screenMode;
            chaseTarget = target;
            screenMode = 8;
            if (step > 0) {
                panStep = step;
                return;
            }
            panStep = 10;
        }
    }

    public static int getScreenMode() {
        return screenMode;
    }

    public static void clearShake() {
        shakeTicks = 0;
        shakeOffsetX = 0;
        shakeOffsetY = 0;
    }

    // 타이머가 끝난 경우에만 새 위치를 적용
    public static void setShake(int x, int y, int ticks) {
        // ticks becomes the new timer, so later calls are dropped until the timer is back at 0 or
        // below.
        if (shakeTicks <= 0) {
            shakeOffsetX = x;
            shakeOffsetY = y;
            shakeTicks = ticks;
        }
    }

	// Moves the camera toward its target for the current camera mode, clamps it
	// to the level bounds and updates the layer positions and view rectangles.
	public static void updateCamera() {
		int x;
		int y;
		switch (screenMode) {
			// Follow mode: the player sits 60 units from the left and 240 from the top of the
			// view, or 180 from the left when flag bit 0 is set.
			case 1: {
				x = (player.posX >> 8) - 60;
				y = (player.posY >> 8) - 240;
				if ((player.flags & 0x0001) != 0) {
					x = (player.posX >> 8) - 180;
				}

				if (player.target != null) {
					// With a target within 60<<10 raw units, the camera centres on the midpoint
					// instead, e.g. player at 1000 and target at 1040 gives x = 1020 - 120 = 900.
					if (MathUtil.abs(player.posX - player.target.posX) <= 60 << 10) {
						x = ((player.posX >> 8) + (player.target.posX >> 8) >> 1) - 120;
					}

					if (MathUtil.abs(player.posY - player.target.posY) <= 80 << 10) {
						y = ((player.posY >> 8) + (player.target.posY >> 8) >> 1) - 160;
					}
				}

				// dx caps the horizontal step per frame; the listed states allow a faster catch-up
				// of 30.
				int dx = 10;
				if (player.state == 12 || player.state == 20 || player.state == 40
						|| player.state == 41 || player.state == 42) {
					dx = 30;
				}

				if (player.state == 6 || player.state == 11) {
					switch (player.facing) {
						case 2: {
							if (checkFlags(0, 4112)) {
								x = (player.posX >> 8) - 210;
								dx = 8;
							}
							break;
						}
						case 4: {
							if (checkFlags(0, 8256)) {
								x = (player.posX >> 8) - 30;
								dx = 8;
							}
							break;
						}
					}
				}

				// x only moves when one of these conditions holds, so the camera can hold still
				// horizontally while y keeps easing with a cap of 4.
				int vx = x - viewX;
				int vy = y - viewY;
				if (checkFlags(0, 13018) || player.target != null
						|| ((player.state == 6) || (player.state == 11))
						|| (player.state == 9 && currentAnim == null)
						|| player.state == 22 || player.state == 23 || player.state == 27
						|| isStateResult() || spawnCount > 0) {
					// An instant transition sets the step cap to zero, freezing x for this frame.
					if (activeDialog != null && activeDialog.isInstant()) {
						dx = 0;
					}

					if (!bossWave || currentAnim == null || player.isInteractable()) {
						viewX += computeStep(vx, dx);
					}
				}

				spawnCount--;
				if (spawnCount < 0) {
					spawnCount = 0;
				}

				viewY += computeStep(vy, 4);
				break;
			}
			case 0: {
				// Snaps straight to the target with no easing, so a mode switch here jumps rather
				// than pans.
				x = (player.posX >> 8) - 120;
				y = (player.posY >> 8) - 160;
				viewX = x;
				viewY = y;
				if (isStatePaused()) {
					setScreenMode(11);
				} else {
					if (Player.paused) {
						setScreenMode(10);
					} else {
						setScreenMode(1);
					}
				}
				clearRect(layerValues);
				break;
			}
			case 3:
			case 4:
			case 6:
			case 13: {
				int margX = 288;
				int margY = 120;
				if (screenMode == 6) {
					margX = 160;
					margY = 120;
				} else {
					if (screenMode == 13) {
						margY = 60;
						margX = 160;
					} else if (screenMode == 4) {
						margX = 160;
					}
				}

				if (enemyKills != 0) {
					margX = enemyKills;
				}

				if (frameCount2 != 0) {
					margY = frameCount2;
				}

				// The x offset uses margY and the y offset uses margX; in mode 13 with no
				// overrides this puts the player 60 units from the left and 160 from the top.
				x = (player.posX >> 8) - margY;
				y = (player.posY >> 8) - margX;
				int vx = x - viewX;
				int vy = y - viewY;
				viewX += computeStep(vx, 30);
				viewY += computeStep(vy, 30);
				break;
			}
			case 14: {
				if (currentAnim != null && currentAnim.isRunning()) {
					x = (player.owner.posX >> 8) - 60;
					y = (player.owner.posY >> 8) - 240;
					int vx = x - viewX;
					int vy = y - viewY;
					viewX += computeStep(vx, 30);
					viewY += computeStep(vy, 30);
				} else {
					y = (player.owner.posY >> 8) - 240;
					// Between animations the camera scrolls by the ride's own horizontal speed
					// rather than easing, so it keeps pace with that entity.
					int vx = ((Actor) player.owner).velX;
					int vy = y - viewY;
					if (helpShown) {
						vx /= difficulty;
					}

					viewX += vx >> 8;
					viewY += computeStep(vy, 30);
				}
				break;
			}
			case 8: {
				if (chaseTarget != null) {
					if (chaseTarget == enemy) {
						x = (chaseTarget.posX >> 8) - 70;
						y = (chaseTarget.posY >> 8) - 204;
					} else {
						x = (chaseTarget.posX >> 8) - 120;
						y = (chaseTarget.posY >> 8) - 160;
					}
					x = clamp(x, mapSize[7], mapSize[8]);
					y = clamp(y, mapSize[9], mapSize[10]);

					int vx = x - viewX;
					int vy = y - viewY;
					// panStep is both the step cap and the arrival tolerance. Once both
					// axes are within it, the mode switches to maxRetries, forced to 1 for kind 0
					// targets. chaseTarget is then cleared, so the switch happens once.
					viewX += computeStep(vx, panStep);
					viewY += computeStep(vy, panStep);
					if (MathUtil.abs(x - viewX) < panStep && MathUtil.abs(y - viewY) < panStep) {
						if (chaseTarget.type == 0) {
							maxRetries = 1;
						}

						if (maxRetries == 1) {
							spawnCount = 32;
						}

						setScreenMode(maxRetries);
						if (chaseTarget != null) {
							chaseTarget = null;
						}
					}
				}
				break;
			}
			case 10: {
				// Snaps to a fixed offset from enemy each frame; enemy must be non-null while this
				// mode is active.
				x = (enemy.posX >> 8) - 40;
				y = (enemy.posY >> 8) - 320 + 40;
				viewX = x;
				viewY = y;
				break;
			}
			case 12: {
				if (currentAnim != null && currentAnim.isRunning()) {
					x = (player.posX >> 8) - 60;
					y = (player.posY >> 8) - 240;
					if ((player.flags & 0x0001) != 0) {
						x = (player.posX >> 8) - 180;
					}

					int vx = x - viewX;
					int vy = y - viewY;
					viewX += computeStep(vx, 30);
					viewY += computeStep(vy, 30);
				} else {
					y = (player.posY >> 8) - 240;
					// Auto-scroll speed of 36<<6 = 2304 raw units, which moves the camera 9 units
					// per frame after the shift by 8. A player moving slower than 1024 raw units
					// sets the speed instead, sign included.
					int vx = 36 << 6;
					int vy = y - viewY;
					if (player.isLeftFacing()) {
						vx = -vx;
					}

					if (1024 > MathUtil.abs(((Actor) player).velX)) {
						vx = ((Actor) player).velX;
					}

					if (helpShown) {
						vx /= difficulty;
					}

					viewX += vx >> 8;
					viewY += computeStep(vy, 4);
				}
				break;
			}
			case 9: {
				// Mode 9 pans by menuIndex units every frame with no target and no easing.
				viewX += menuIndex;
				break;
			}
		}

		// mapSize entries 7 and 8 bound x and entries 9 and 10 bound y. Modes other than 2, 6 and
		// 8 may narrow them with layerValues, each override still clamped inside the map bounds.
		spawnCounterD = mapSize[7];
		spawnCounterE = mapSize[9];
		spawnCounterF = mapSize[8];
		spawnCounterG = mapSize[10];
		if ((screenMode != 2) && (screenMode != 6) && (screenMode != 8)) {
			if (layerValues[0] != 0) {
				spawnCounterD = clamp(layerValues[0], mapSize[7], mapSize[8]);
			}

			if (layerValues[1] != 0) {
				spawnCounterE = clamp(layerValues[1], mapSize[9], mapSize[10]);
			}

			if (layerValues[2] != 0) {
				spawnCounterF = clamp(layerValues[2], mapSize[7], mapSize[8]);
			}

			if (layerValues[3] != 0) {
				spawnCounterG = clamp(layerValues[3], mapSize[9], mapSize[10]);
			}
		}

		// The shake offsets are added after clamping, so they can carry the view past the
		// bounds.
		viewX = clamp(viewX, spawnCounterD, spawnCounterF) + shakeOffsetX;
		viewY = clamp(viewY, spawnCounterE, spawnCounterG) + shakeOffsetY;
		// Layer 0 is left alone in deferred mode, and layer 3 only moves for level type 4.
		if (!isDeferredMode(levelTable[currentLevel])) {
			MediaEngine.setLayerPosition(0, viewX, viewY);
		}

		MediaEngine.setLayerPosition(1, viewX, viewY);
		MediaEngine.setLayerPosition(2, viewX, viewY);
		if (levelTable[currentLevel] == 4) {
			MediaEngine.setLayerPosition(3, viewX, viewY);
		}

		// View rectangle of 240 by 320 units. For example, viewX 100 gives colorTable[0] =
		// 100<<8 = 25600 and colorTable[2] = 340<<8.
		colorTable[1] = viewY << 8;
		colorTable[0] = viewX << 8;
		colorTable[3] = (viewY + 320) << 8;
		colorTable[2] = (viewX + 240) << 8;
		// The margin is 168 left, 224 above and 96 below; the right margin is 20 when paused and
		// 168 otherwise.
		if (isStatePaused()) {
			defenseBuffer[1] = (viewY - 224) << 8;
			defenseBuffer[0] = (viewX - 168) << 8;
			defenseBuffer[3] = (viewY + 320 + 96) << 8;
			defenseBuffer[2] = (viewX + 240 + 20) << 8;
		} else {
			defenseBuffer[1] = (viewY - 224) << 8;
			defenseBuffer[0] = (viewX - 168) << 8;
			defenseBuffer[3] = (viewY + 320 + 96) << 8;
			defenseBuffer[2] = (viewX + 240 + 168) << 8;
		}
	}

	/**
	 * Returns half the remaining distance, capped to plus or minus dx. For example, dist 100 with
	 * dx 10 gives 10, and dist 7 gives 3. A distance of 1 gives 0, so easing stops one unit short.
	 * With helpShown, integer division can bring the cap to 0 (dx 4, difficulty 5), which freezes
	 * that axis.
	 */
	private static int computeStep(int dist, int dx) {
		int maxStep = dx;
		if (helpShown) {
			maxStep = dx / difficulty;
		}

		int step = dist / 2;
		if (step > maxStep) {
			step = maxStep;
		} else {
			if (step < -maxStep) {
				step = -maxStep;
			}
		}

		return step;
	}

	public static Actor spawnEntity(int s1, int s2, int s3, int s4,
									 int s5, int s6, int s7,
									 boolean flag, int s9) {
		// Uses flags 100 and hiddenFlag 0.
		return spawnEntityEx(s1, s2, s3, s4, s5, s6, s7,
				flag, s9, 100, 0);
	}

	// Spawn a projectile/entity with full configuration.
	public static Actor spawnEntityEx(int type, int angle, int startX, int startY, int speed,
								int timeout, int startFrame, boolean flag, int seed2, int flags, int hiddenFlag) {
		switch (type) {
			case 2:
			case 5:
			case 8:
			case 12:
			case 18:
			case 20:
			case 27: {
				startSound(18, 1);
				break;
			}
			case 14:
			case 15: {
				startSound(13, 1);
				break;
			}
			case 16:
			case 17: {
				startSound(36, 1);
				break;
			}
			case 21:
			case 28: {
				startSound(20, 1);
				break;
			}
			case 23: {
				startSound(32, 1);
				break;
			}
			case 29: {
				startSound(16, 1);
				break;
			}
			default: {
				startSound(25, 1);
				break;
			}
		}

		// Shots are given a random aim spread, ±2 under the flag set and ±6 for type 2, but never
		// while Actor reports paused.
		int aimAngle = angle;
		if (!Player.paused) {
			if (checkFlags(0, 16416)) {
				aimAngle = angle + MathUtil.random(-2, 2);
			} else if (type == 2) {
				aimAngle = angle + MathUtil.random(-6, 6);
			}
		}

		// The speed magnitude is 32 by default, 3 for ranged kinds, 40 for type 13, 18 for types 16
		// and 17, 60 for type 18, and 15 for types 22 and 28.
		int magnitude = 32;
		if (Actor.isRangedType(type)) {
			magnitude = 3;
		} else if (type == 13) {
			magnitude = 40;
		} else {
			if (type != 16 && type != 17) {
				if (type == 18) {
					magnitude = 60;
				} else if (type == 22) {
					magnitude = 15;
				} else if (type == 28) {
					magnitude = 15;
				}
			} else {
				magnitude = 18;
			}
		}

		// Velocity is the magnitude times cosine and sine of the jittered angle; seed2 is then
		// added to the x part only, before both are shifted right by 8 into init.
		int velocityX = magnitude * MathUtil.cos(aimAngle);
		int velocityY = magnitude * MathUtil.sin(aimAngle);
		velocityX += seed2;
		// The shot's height goes into init[6] (its health) and defaults to 10240–12800. When the
		// relevant health equals 5120 it may drop lower: to 5120 on a valid aim, or with a 90% or 70%
		// roll (35<<1) into a lower range. Type 13 always gets 5120.
		int height = MathUtil.random(10240, 12800);
		int roll = MathUtil.random(0, 100);
		if (type != 27 && type != 26 && type != 0 && type != 2) {
			if (type == 1 || type == 25 || type == 5 || type == 8 || type == 12 || type == 18 || Actor.isRangedType(type)) {
				if (player.health == 5120) {
					if (Actor.canTargetAt(player, aimAngle)) {
						height = 5120;
					} else if (roll < 90) {
						height = MathUtil.random(8192, 10240);
					} else {
						height = MathUtil.random(10240, 12800);
					}
				}
			} else if (type == 13) {
				height = 5120;
			}
		} else {
			if (player.target != null && player.target.health == 5120) {
				if (roll < 35 << 1) {
					height = MathUtil.random(5120, 10240);
				} else {
					height = MathUtil.random(10240, 12800);
				}
			}
		}

		int shakeX = 1;
		int shakeY = 1;
		// Type 2 alternates between +3 and -3 on odd and even frames, and that value is passed to
		// setShake when flag is set.
		if (type == 2) {
			shakeY = 3;
			shakeX = 3;
			if (MathUtil.frameCounter % 2 == 0) {
				shakeY = -3;
				shakeX = -3;
			}
		}

		if (flag) {
			setShake(shakeX, shakeY, 2);
		}

		// Type 0 travels at a third of the speed while paused.
		if (type == 0 && isStatePaused()) {
			velocityX /= 3;
			velocityY /= 3;
		}

		short[] init = new short[10];
		init[0] = (short) type;
		init[1] = -1;
		init[2] = (short) (startX >> 8);
		init[3] = (short) (startY >> 8);
		init[4] = (short) (velocityX >> 8);
		init[5] = (short) (velocityY >> 8);
		init[6] = (short) height;
		init[7] = (short) (speed + 1);
		init[8] = (short) angle;
		init[9] = (short) flags;

		// Actor.create can return null, in which case the stats setup is skipped and null is
		// returned. stats 8 and 10 both start at timeout, stats 9 and 11 at startFrame, and stats
		// 12 holds posY minus startFrame.
		Actor entity = Actor.createActor(2, init);
		if (entity != null) {
			entity.attributes[8] = timeout;
			entity.attributes[9] = startFrame;
			entity.attributes[10] = timeout;
			entity.attributes[11] = startFrame;
			entity.attributes[12] = entity.posY - startFrame;
			entity.attributes[21] = hiddenFlag;
			if (type == 13 || type == 18 || type == 20) {
				entity.attributes[18] = 40;
			} else {
				entity.attributes[18] = 24;
			}
			entity.saveScreenPos();
			entity.animator = new MediaEngine(animFrames2[11], entity.screenX, entity.drawY);
		}

		return entity;
	}

	// Spawn an indicator entity (kind=15, gfx=4) at the given fixed-point position.
	public static void spawnIndicator(int x, int y) {
		short[] init = new short[10];
		init[1] = -1;
		// x and y are shifted right by 8 here, unlike spawnBlink, which takes x already in whole
		// units.
		init[2] = (short) (x >> 8);
		init[3] = (short) (y >> 8);
		init[5] = 31;
		init[4] = 4;
		init[8] = -1;
		Actor.createActor(15, init);
	}

	// Spawn a blink/flash effect entity (kind=15, gfx=36).
	public static void spawnBlink(int x) {
		short[] init = new short[10];
		init[1] = -1;
		init[2] = (short) x;
		// The y position is the camera's top edge, but never less than 20.
		if (viewY <= 20) {
			init[3] = 20;
		} else {
			init[3] = (short) viewY;
		}
		init[5] = 2;
		init[4] = 36;
		init[8] = -1;
		init[7] = 21;
		Actor entity = Actor.createActor(15, init);
		entity.velY = 1024;
		entity.attributes[11] = 1;
	}

	// Spawn a flying entity (kind=4) near the top of the visible layer.
	public static void spawnFlyer() {
		short[] init = new short[14];
		init[4] = 1;
		init[8] = 0;
		init[9] = 0;
		init[10] = 1;
		init[6] = 12;
		// At most two flyers are counted; flyerCount is only ever raised here.
		if (flyerCount >= 2) {
			return;
		}

		init[5] = 68;
		int side = MathUtil.random(0, 5);
		boolean rightSide = side > 2;

		if (rightSide) {
			if (MathUtil.frameCounter % 3 != 0) {
				startSound(28, 1);
			}

			init[7] = -6;
			init[11] = 3 << 10;
			init[12] = 3 << 10;
			// Both branches place the flyer 120–440 units right of and up to 40 above the layer 1
			// origin, differing only in graphic, speed fields and the chance of a sound.
			init[2] = (short) (MathUtil.random(120, 440) + MediaEngine.getLayerX(1));
			init[3] = (short) (MathUtil.random(-40, 0) + MediaEngine.getLayerY(1));
			init[5] = 86;
		} else {
			startSound(28, 1);
			init[7] = 100;
			init[11] = 6 << 10;
			init[12] = 6 << 10;
			init[2] = (short) (MathUtil.random(120, 440) + MediaEngine.getLayerX(1));
			init[3] = (short) (MathUtil.random(-40, 0) + MediaEngine.getLayerY(1));
			init[5] = 87;
		}

		flyerCount++;
		Actor.createActor(4, init);
	}

	// Spawn an ambient entity (kind=4, gfx=131) on a random matching tile.
	public static void spawnAmbientBug() {
		short[] init = new short[14];
		init[4] = 1;
		init[8] = 0;
		init[9] = 0;
		init[10] = 1;
		init[6] = 13;
		int tx = MathUtil.random(0, 12);
		int ty = MathUtil.random(8, 16);
		// Layer 1's position divided by 20 turns the random offset into a tile index, so the bug
		// lands on a visible tile.
		tx += MediaEngine.getLayerX(1) / 20;
		ty += MediaEngine.getLayerY(1) / 20;
		// Only tile types 1, 14 and 15 accept a bug, and no more than eight are created
		// (mapScrollX).
		if (tileAt(tx, ty) != 1 && tileAt(tx, ty) != 14 && tileAt(tx, ty) != 15) {
			return;
		}

		if (mapScrollX >= 8) {
			return;
		}

		init[5] = 131;
		init[7] = 20;
		init[11] = 0;
		init[12] = 0;
		// Centres the bug on its 20-unit tile, e.g. tile 3 gives x = 70.
		init[2] = (short) (tx * 20 + 10);
		init[3] = (short) (ty * 20 + 10);
		init[13] = 100;
		mapScrollX++;
		Actor.createActor(4, init);
	}

	// Spawn a visual puff effect (kind=7).
	public static Actor spawnPuff(int x, int y, int p3, int p4) {
		// Only variants 5 and 53 make a sound, and neither does for p4 of 16 or 17.
		if ((p3 == 5 || p3 == 53)
				&& p4 != 16 && p4 != 17) {
			if (p3 == 5 && p4 == 40) {
				startSound(28, 1);
			} else {
				startSound(12, 1);
			}
		}

		short[] regs = new short[7];
		regs[0] = 7;
		regs[1] = -1;
		regs[2] = (short) (x >> 8);
		regs[3] = (short) (y >> 8);
		regs[4] = (short) p3;
		regs[5] = (short) p4;
		regs[6] = 0;
		Actor LocoEntity = Actor.createActor(7, regs);
		return LocoEntity;
	}

	public static void queueSceneCue(int x, int y, int unused1, boolean unused2, boolean flagB, boolean flagC, int unused3, int s7) {
		// Ignores most of its parameters: it forces variant 6, scene -1, and flagD on.
		entityCount2 = 6;
		queueSceneCueFull(x, y, -1, false, false, false, true, s7);
	}

	public static void queueSceneCueMode(int x, int y, int sceneId, boolean flagA, boolean flagB, boolean flagC, int cueMode) {
		entityCount2 = cueMode;
		queueSceneCueFull(x, y, -1, false, flagB, false, true, -1);
	}

	public static void queueSceneCueSimple(int x, int y, int sceneId, boolean flagA, boolean flagB, boolean flagC, boolean flagD) {
		// flagB is always forced on, so every call ends with setShake(1, 1, 16).
		queueSceneCueFull(x, y, sceneId, flagA, true, flagC, flagD, -1);
	}

	private static void queueSceneCueFull(int x, int y, int sceneId,
										  boolean flagA, boolean flagB, boolean flagC, boolean flagD, int s7) {
		startSound(12, 1);
		playSound(300);
		// With flagC the depth-ordered puff below is skipped entirely; only the plain puffs are
		// spawned.
		if (flagC) {
			spawnPuff(x, y, 4, 0);
		}

		if (flagC) {
			if (flagD) {
				spawnPuff(x, y, 53, 0);
			}
		} else if (entityCount2 >= 0) {
			Actor entity;
			// Puff depth depends on the variant in entityCount2: 10 for variant 2; 19, 20 or 21
			// for variant 1 depending on pause and the player's target; and otherwise the player's
			// depth, one lower while paused. An s7 other than -1 overrides it.
			if (entityCount2 == 2) {
				entity = spawnPuff(x, y, 53, entityCount2);
				entity.layer2 = 10;
			} else if (entityCount2 == 1) {
				entity = spawnPuff(x, y, 53, entityCount2);
				if (isStatePaused()) {
					entity.layer2 = 19;
				} else {
					if (player.frameTimer > 0 && player.target != null && player.target.attributes[53] != 1) {
						entity.layer2 = 21;
					} else {
						entity.layer2 = 20;
					}
				}
			} else {
				entity = spawnPuff(x, y, 53, entityCount2);
				entity.layer2 = !isStatePaused() ? ((Actor) player).layer2 : ((Actor) player).layer2 - 1;
			}

			if (s7 != -1) {
				entity.layer2 = s7;
			}

			if (entity != null && effectCount > 0) {
				// A pending effectCount is handed to the puff once and then cleared.
				entity.attributes[3] = effectCount;
				effectCount = 0;
			}
		}

		startScene(sceneId);
		if (flagA) {
			// Only a negative sceneId together with flagA starts the fade-in.
			if (sceneId < 0) {
				fadeMask = -1;
				startFadeIn();
			}
		}

		if (flagB) {
			setShake(1, 1, 16);
		}
	}

	public static void queueCue(int zoneId, int enemyCount) {
		// zoneId and enemyCount are passed as the x and y of the cue, with scene 32 and flagB on.
		queueSceneCueFull(zoneId, enemyCount, 32, false, true, false, false, -1);
	}

	static boolean isNearCamera(Actor entity) {
		// Returns true for flagged kind 8 entities that have a brain, and for kind 9 entities with
		// attributes[7] of 4 that overlap defenseBuffer.
		if (entity.type == 8 && entity.ai != null && (entity.flags & 0x0008) != 0) {
			return true;
		}

		if (entity.type == 9 && entity.attributes[7] == 4 && rectIntersects(entity.bounds, defenseBuffer)) {
			return true;
		}

		// Entities with flag 0x10 or 0x8000 fall through to false. Kinds 100, 101, 103 and 105
		// return false while no boss is alive. Others return true when flag 0x08 is set or their
		// bounds overlap the view rectangle.
		if ((entity.flags & 0x0010) == 0 && (entity.flags & 0x8000) == 0) {
			boolean isHiddenEntity = false;
			switch (entity.type) {
				case 100:
				case 101:
				case 103:
				case 105:
					isHiddenEntity = !bossAlive;
			}

			if (!isHiddenEntity) {
				if ((entity.flags & 0x0008) != 0 || (entity.bounds != null && rectIntersects(entity.bounds, colorTable))) {
					return true;
				}

				return false;
			}
		}

		return false;
	}

	private static void insertEntity(Actor[] list, Actor entity, int from, int to) {
		// Shifts entries from..to-1 up by one slot and writes entity at from; the old entry at to
		// is overwritten, and to must be below list.length. An out-of-range from leaves the list
		// unchanged.
		if (from >= 0 && from < list.length) {
			for (int i = to; i > from; i--) {
				list[i] = list[i - 1];
			}

			list[from] = entity;
		}
	}

    /**
     * Types 0, 2 and 200–202, and entities sharing the target's owner id, are always rejected. Any
     * other entity must have neither flag bit 0x8000 nor 0x20, and must have flag bit 4 set or
     * bounds touching defenseBuffer. The player's held entity (target2) is rejected too.
     */
    static boolean canInteract(Actor a) {
        boolean excluded;
        switch (a.type) {
            case 0:
            case 2:
            case 200:
            case 201:
            case 202:
                excluded = true;
                break;
            default:
                excluded = player.target2 != null && a.ownerId == player.target2.ownerId;
                break;
        }
        if (excluded) {
            return false;
        }
        if ((a.flags & 0x8000) == 0 && (a.flags & 0x20) == 0) {
            return (a.flags & 4) != 0 || rectIntersects(a.bounds, defenseBuffer);
        }
        return false;
    }

    // Rebuilds the monster, draw and interaction lists from the entity pool
    private static void updateEntities() {
        // The counters restart at zero because all three lists are rebuilt from scratch each call.
        activeObjects = 0;
        effectCount2 = 0;
        mapScrollX = 0;
        Actor.resetBufferCount();
        clipCount = 0;
        if (auxFlag) {
            // Stable in-place compaction: live entries slide down to index p, and entries with
            // flag bit 0x8000 are disposed and nulled. Their relative order is kept, so the
            // owner-id order that findEntityAt relies on survives.
            int p = 0;
            for (int k = 0; k < bulletCount; k++) {
                if ((entityPool[k].flags & 0x8000) != 0) {
                    entityPool[k].release();
                    entityPool[k] = null;
                } else {
                    if (p != k) {
                        entityPool[p] = entityPool[k];
                        entityPool[k] = null;
                    }
                    p++;
                }
            }
            bulletCount = p;
        }
        auxFlag = false;
        boolean nearby = false;
        for (int i = 0; i < bulletCount; i++) {
            Actor a = entityPool[i];
            // Bounds must be fresh before canInteract and the other rectangle tests below read
            // them.
            a.updateBoundsFor(3);
            if (a.type == 2) {
                if (mapScrollX <= 29) {
                    // Position and count are both mapScrollX, the end of the list.
                    insertEntity(activeSprites, a, mapScrollX, mapScrollX);
                    mapScrollX++;
                }
            }
            if (isNearCamera(a)) {
                // Only the first qualifying type-1 entity near the camera sets nearby, and only
                // while Actor.phase is positive. If none is found, phase counts down toward 0
                // after the loop.
                if (Actor.phase > 0 && !nearby && a.type == 1 && a.isInteractable() && !Actor.isHarmless(a)) {
                    nearby = true;
                    if (a.type == 1 && a.isDying() && a.target != null && a.target.getCurrentAction() == 44) {
                        a.unlinkLeader();
                    }
                }
                if (activeObjects < 199) {
                    boolean placed = false;
                    // Insertion by priority: the entity goes before the first entry it ranks lower
                    // than, so the list stays ascending by direction and then posY. For example,
                    // with directions [1, 3], a new entity of direction 2 lands at index 1.
                    for (int k = 0; k < activeObjects; k++) {
                        if (isLowerPriority(a, effectPool[k])) {
                            insertEntity(effectPool, a, k, activeObjects);
                            activeObjects++;
                            placed = true;
                            break;
                        }
                    }
                    if (!placed) {
                        insertEntity(effectPool, a, activeObjects, activeObjects);
                        activeObjects++;
                    }
                }
            } else if (a.type == 1 && a.isInteractable() && !a.isBlocking() && a.isDying()) {
                if (Actor.isHarmless(a)) {
                    a.unlinkLeader();
                } else {
                    int ty = MediaEngine.getLayerX(1);
                    int myY = a.posY;
                    // screenMode is in pixels, so it is shifted to fixed-point before comparing
                    // with posX. Entities to its left get the overlay at layer x + 20 and others
                    // at layer x + 220. For example, a layer x of 100 gives 120, passed on as 120
                    // << 8 = 30720.
                    if (a.posX < (screenMode << 8)) {
                        ty += 20;
                    } else {
                        ty += 220;
                    }
                    a.spawnLinked(44, (ty << 8), myY);
                    a.setLeaderFlagsOn();
                }
            }
            if (canInteract(a)) {
                if (effectCount2 < 449) {
                    // Type 103 entities, and type 7 entities with attributes[1] equal to 18, are
                    // inserted at index 0, so they precede the appended ones in enemyList.
                    if (a.type != 103 && (a.type != 7 || a.attributes[1] != 18)) {
                        insertEntity(enemyList, a, effectCount2, effectCount2);
                    } else {
                        insertEntity(enemyList, a, 0, effectCount2);
                    }
                    effectCount2++;
                }
            }
        }
        if (!nearby) {
            if (Actor.phase <= 0) {
                Actor.phase = 0;
            } else {
                Actor.phase--;
            }
        }
    }

    // Binary search over the pool, which is kept sorted by owner id
    static Actor findEntityAt(int a) {
        // A negative id never matches.
        if (a < 0) {
            return null;
        }
        int i = 0;
        // With distinct non-negative ids sorted ascending, id a cannot sit past index a, so the
        // search range is cut there. For example, id 5 in [0, 2, 5] is at index 2.
        int j = MathUtil.min(bulletCount - 1, a);
        while (i <= j) {
            int k = (i + j) / 2;
            int nVal;
            // Slots with ownerId -1 are treated as larger than any id, so the search moves left.
            if ((nVal = entityPool[k].ownerId) == -1) {
                j = k - 1;
            } else if (nVal <= a) {
                if (nVal < a) {
                    i = k + 1;
                } else {
                    return entityPool[k];
                }
            } else {
                j = k - 1;
            }
        }
        return null;
    }

    /**
     * clip is a fixed-point rectangle [x1, y1, x2, y2]; subtraction happens before the shift. For
     * example, x1 2560 and x2 7680 give a width of 20 pixels.
     */
    private static void drawClipped(int[] clip, int color) {
        MathUtil.setColor(color);
        int x1 = Game.toScreenX(clip[0]);
        int y1 = Game.toScreenY(clip[1]);
        int w = clip[2] - clip[0] >> 8;
        int h = clip[3] - clip[1] >> 8;
        MathUtil.fillRect(MathUtil.graphics, x1, y1, w, h);
    }

    /**
     * Disposes the pooled entities, then nulls every slot of Actor.pool and resets
     * Actor.slotCount.
     */
    private static void clearAll() {
        removeAll();
        for (int i = 0; i < Actor.pool.length; i++) {
            Actor.pool[i] = null;
            Actor.slotCount = 0;
        }
    }

    /**
     * Every slot below bulletCount must be non-null, or release fails.
     */
    private static void removeAll() {
        for (int i = 0; i < bulletCount; i++) {
            entityPool[i].release();
            entityPool[i] = null;
        }
        bulletCount = 0;
    }

    /**
     * Compares by getLayer2, then by posY. Full ties return false, so a new entity is placed
     * after existing equals.
     */
    static boolean isLowerPriority(Actor a, Actor b) {
        if (a.getLayer2() < b.getLayer2()) {
            return true;
        } else if (a.getLayer2() == b.getLayer2() && a.posY < b.posY) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Appends without re-sorting; once 1500 entries exist, the object is dropped.
     */
    static void addEntity(Actor object) {
        if (bulletCount < 1500) {
            entityPool[bulletCount] = object;
            bulletCount++;
        }
    }

    /**
     * Exchange sort ascending by ownerId that moves entries holding -1 to the end.
     */
    private static void sortEntities(int left) {
        for (int i = 0; i < bulletCount - 1; i++) {
            for (int j = i; j < bulletCount; j++) {
                if (entityPool[j].ownerId != -1 && (entityPool[i].ownerId > entityPool[j].ownerId || entityPool[i].ownerId == -1)) {
                    Actor tmp = entityPool[i];
                    entityPool[i] = entityPool[j];
                    entityPool[j] = tmp;
                }
            }
        }
    }

    /**
     * Bits 0–9 map to key codes 6–15, bits 10–14 to 1–5, bit 15 to 18, bit 16 to 19, and bits 18
     * and 19 to 16 and 17. For example, 16416 (16384 + 32) gives codes 5 and 11. check selects the
     * test: 0 down, 1 hit, 2 released, 3 a quick re-hit of heldKey, 4 heldKey match, 5 clear.
     */
    static boolean checkFlags(int check, int flags) {
        int[] a = new int[20];
        int p = 0;
        if ((flags & 1) != 0) {
            a[p++] = 6;
        }
        if ((flags & 2) != 0) {
            a[p++] = 7;
        }
        if ((flags & 4) != 0) {
            a[p++] = 8;
        }
        if ((flags & 8) != 0) {
            a[p++] = 9;
        }
        if ((flags & 16) != 0) {
            a[p++] = 10;
        }
        if ((flags & 32) != 0) {
            a[p++] = 11;
        }
        if ((flags & 64) != 0) {
            a[p++] = 12;
        }
        if ((flags & 128) != 0) {
            a[p++] = 13;
        }
        if ((flags & 256) != 0) {
            a[p++] = 14;
        }
        if ((flags & 512) != 0) {
            a[p++] = 15;
        }
        if ((flags & 1024) != 0) {
            a[p++] = 1;
        }
        if ((flags & 2048) != 0) {
            a[p++] = 2;
        }
        if ((flags & 4096) != 0) {
            a[p++] = 3;
        }
        if ((flags & 8192) != 0) {
            a[p++] = 4;
        }
        if ((flags & 16384) != 0) {
            a[p++] = 5;
        }
        if ((flags & 32768) != 0) {
            a[p++] = 18;
        }
        if ((flags & 65536) != 0) {
            a[p++] = 19;
        }
        if ((flags & 262144) != 0) {
            a[p++] = 16;
        }
        if ((flags & 524288) != 0) {
            a[p++] = 17;
        }
        // Every test except mode 5 returns on the first matching key; mode 5 visits them all and
        // returns false.
        for (int i = 0; i < p; i++) {
            if (check == 0) {
                if (MathUtil.isKeyDown(a[i])) {
                    return true;
                }
            } else if (check == 1) {
                if (MathUtil.isKeyHit(a[i])) {
                    return true;
                }
            } else if (check == 2) {
                if (MathUtil.isKeyReleased(a[i])) {
                    return true;
                }
            } else if (check == 3) {
                if (MathUtil.isKeyHit(a[i]) && a[i] == heldKey && keyRepeat < 5) {
                    return true;
                }
            } else if (check == 4) {
                if (heldKey == a[i]) {
                    return true;
                }
            } else if (check == 5) {
                MathUtil.clearKey(a[i]);
            }
        }
        return false;
    }

    public static boolean isKeyHeld(int a) {
        return checkFlags(0, a);
    }

    public static boolean isKeyPressed(int a) {
        return checkFlags(1, a);
    }

    /**
     * Mode 3: true only for a hit on heldKey while keyRepeat is below 5.
     */
    public static boolean isKeyHeldWith(int a) {
        return checkFlags(3, a);
    }

    /**
     * MathUtil.getHeldKey returns -1 when no key is down.
     */
    public static boolean hasKeyInput() {
        return (MathUtil.getHeldKey() != -1);
    }

    public static void releaseKeys() {
        MathUtil.clearKeys();
    }

    /**
     * Clears, through checkFlags mode 5, every key mapped from mask a.
     */
    public static void setKeyFlags(int a) {
        checkFlags(5, a);
    }

    /**
     * rectIntersects treats an all-zero rectangle as empty.
     */
    public static void clearRect(int[] t) {
        t[0] = t[2] = 0;
        t[1] = t[3] = 0;
    }

    /**
     * Fixed-point world x to screen pixels. For example, wx 25600 with a layer x of 40 gives 60.
     */
    public static int toScreenX(int wx) {
        return (wx >> 8) - MediaEngine.getLayerX(1);
    }

    public static int toScreenY(int wy) {
        return (wy >> 8) - MediaEngine.getLayerY(1);
    }

    public static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    /**
     * Inclusive range test whose bounds may come in either order.
     */
    private static boolean inRange(int x, int a, int b) {
        return a < b ? (x >= a && x <= b) : (x >= b && x <= a);
    }

    /**
     * Tests whether a point lies inside the box spanned by two corners given in any order.
     */
    public static boolean rectOverlaps(
            int px, int py, int x1, int y1, int x2, int y2
    ) {
        return (inRange(px, x1, x2) && inRange(py, y1, y2));
    }

    public static boolean pointInRect(int px, int py, int[] r) {
        return (inRange(px, r[0], r[2]) && inRange(py, r[1], r[3]));
    }

    /**
     * Edges count as touching. An all-zero rectangle on either side never intersects.
     */
    public static boolean rectIntersects(int[] a, int[] b) {
        if (a[0] == 0 && a[2] == 0 && a[1] == 0 && a[3] == 0) {
            return false;
        }
        if (b[0] == 0 && b[2] == 0 && b[1] == 0 && b[3] == 0) {
            return false;
        }
        if (a[0] <= b[2] && a[2] >= b[0] && a[1] <= b[3] && a[3] >= b[1]) {
            return true;
        }
        return false;
    }

    /**
     * Inclusive overlap test that expects each min to be no greater than its max.
     */
    public static boolean rectOverlapsRaw(
            int ax1, int ay1, int ax2, int ay2, int bx1, int by1, int bx2, int by2
    ) {
        if (ax1 > bx2 || ax2 < bx1 || ay1 > by2 || ay2 < by1) {
            return false;
        }
        return true;
    }

    /**
     * True when a lies inside b, edges included.
     */
    public static boolean rectContains(int[] a, int[] b) {
        if (a[0] >= b[0] && a[1] >= b[1]
                && a[2] <= b[2] && a[3] <= b[3]) {
            return true;
        }
        return false;
    }

    /**
     * Only type-2 entities whose attributes[0] is not 7 are tested. The segment runs from (attributes[1],
     * attributes[2]), whole units shifted to fixed-point, to the current position. It is rejected early
     * when both ends lie beyond the same edge; otherwise MathUtil.segmentHitsRect returning 0 counts as a
     * miss.
     */
    public static boolean entityHitsRect(Actor a, int[] bounds2) {
        if (a == null || bounds2 == null) {
            return false;
        }
        if (a.type != 2 || a.attributes[0] == 7) {
            return false;
        }
        int sx = a.attributes[1] << 8;
        int sy = a.attributes[2] << 8;
        int px = a.posX;
        int py = a.posY;
        int sw = (bounds2[2] - bounds2[0]);
        int sh = (bounds2[3] - bounds2[1]);

        if ((sx < bounds2[0] && px < bounds2[0]) ||
                (sy < bounds2[1] && py < bounds2[1]) ||
                (sy > bounds2[1] + sh && py > bounds2[1] + sh) ||
                (sx > bounds2[0] + sw && px > bounds2[0] + sw)) {
            return false;
        }
        if (MathUtil.segmentHitsRect(sx, sy, px, py, bounds2[0], bounds2[1], sw, sh)
                == 0) {
            return false;
        }
        return true;
    }

    /**
     * Same type filter as entityHitsRect, but tests the entity's attackBox rectangle.
     */
    public static boolean entityHitsArea(Actor a, int[] bounds) {
        if (a == null || a.attackBox == null || bounds == null) {
            return false;
        }
        if (a.type != 2 || a.attributes[0] == 7) {
            return false;
        }
        return (rectIntersects(a.attackBox, bounds));
    }

    // Octagonal approximation of the distance, in whole units
    public static int distanceApprox(int x1, int y1, int x2, int y2) {
        // The result is dx + dy − 0.625·min(dx, dy). For dx = dy = 100 this gives 200 − 50 − 25 +
        // 12 = 137 against a true 141; for dx 100, dy 0 it gives exactly 100.
        int dx = (x2 - x1) >> 8;
        int dy = (y2 - y1) >> 8;
        if (dx == 0 && dy == 0) {
            return 0;
        }
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        int m = dx > dy ? dy : dx;
        return dx + dy - (m >> 1) - (m >> 2) + (m >> 3);
    }

    public static int distanceBetween(Actor a, Actor b) {
        return Game.distanceApprox(a.posX, a.posY, b.posX, b.posY);
    }

    /**
     * Outside the pixel limits the result is 2. For example, pixel (45, 10) reads tile (2, 0).
     */
    public static int tileAtPixel(int px, int py) {
        if (px < 0 || px >= mapSize[2] || py < 0 || py >= mapSize[3]) {
            return 2;
        }
        int x = px / 20;
        int y = py / 20;
        return collisionData[x + y * mapSize[0]] + 1;
    }

    public static int tileAt(int x, int y) {
        if (x < 0 || x >= mapSize[0] || y < 0 || y >= mapSize[1]) {
            return 2;
        }
        return collisionData[x + y * mapSize[0]] + 1;
    }

    /**
     * Sets the cell to 0, which tileAt then reads as 1. Out-of-range cells return false.
     */
    public static boolean clearTile(int x, int y) {
        if (x < 0 || x >= mapSize[0] || y < 0 || y >= mapSize[1]) {
            return false;
        }
        collisionData[x + y * mapSize[0]] = 0;
        return true;
    }

    /**
     * Walks the column from row yFrom in steps of yTo until Actor.isWalkableType accepts the tile,
     * then returns the row distance covered; 0 means the walk was abandoned.
     */
    public static int scanForSolid(int column, int yFrom, int yTo) {
        int row;
        for (row = yFrom + yTo; !Actor.isWalkableType(tileAt(column, row)); ) {
            if (yFrom < 0 || yFrom >= mapSize[1]) {
                return 0;
            }
            row += yTo;
            if (row < 0 || row >= mapSize[1]) {
                return 0;
            }
        }
        return row - yFrom;
    }

    public static void setSpeedFast() {
        flashMode = 2;
        flashPhase = 0;
    }

    public static void setSpeedSlow() {
        flashMode = 1;
        flashPhase = 16;
    }

    public static void setJumpTimer(int value) {
        flashDuration = 5;
    }

    public static void setShakeTimer() {
        imageX = 2;
    }

    /**
     * Builds a 120×80 solid image of color and tiles it 2×4 over the 240×320 screen; anchor 20 is
     * TOP|LEFT. The image is dropped afterward, so the next call rebuilds it in whatever color it
     * is given.
     */
    private static void drawFade(int color) {
        if (backgroundImage == null) {
            byte p = 80;
            byte q = 120;
            int[] rgb = new int[q * p];
            int j = rgb.length;
            while (j > 0) {
                rgb[--j] = color;
            }
            backgroundImage = MathUtil.createRgbImage(rgb, q, p, true);
        }
        for (int x = 0; x < 2; x++) {
            for (int y = 0; y < 4; y++) {
                MathUtil.drawImage(backgroundImage, x * 120, y * 80, 20);
            }
        }
        backgroundImage = null;
    }

    // Returns 1 when the level reaches the maximum, 0 when it runs out, 2 while running
    public static int stepProgress(int currentCount, int startLevel, int incrementSpeed, int maximum) {
        // A restart sets darkLevel to startLevel and fadeMax to 100. Each call then subtracts 1,
        // and a quick re-press of key 5 or 11 adds 15, a net gain of 14. For example, 90 with a
        // press becomes 104, which is clamped to 100 and returns 1.
        if (fadeDone2) {
            fadeStart = startLevel;
            fadeMax = 100;
            darkLevel = fadeStart;
            fadeDone2 = false;
        }
        darkLevel--;
        if (checkFlags(3, 16416)) {
            darkLevel += 15;
        }
        if (darkLevel >= fadeMax) {
            darkLevel = fadeMax;
            fadeDone2 = true;
            return 1;
        } else if (darkLevel <= 0) {
            darkLevel = 0;
            fadeDone2 = true;
            return 0;
        }
        return 2;
    }

    /**
     * Values of zero or below become a difficulty of 1 with scaling off.
     */
    public static void setRepeat(int value) {
        if (value <= 0) {
            difficulty = 1;
            helpShown = false;
        } else {
            difficulty = value;
            helpShown = true;
        }
    }

    public static void clearRepeat() {
        helpShown = false;
        difficulty = 1;
    }

    private static int measureText(String text) {
        int w = 0;
        for (int i = 0; i < text.length(); i++) {
            w += Game.sprites[4].getCharAdvance(text.charAt(i));
        }
        return w;
    }

    /**
     * Each predicate only compares currentLevel with fixed codes: 6; 0 or 1; 4; 3; 5; 7 or 8.
     */
    static boolean isStateResult() {
        return (currentLevel == 6);
    }

    static boolean isStatePlaying() {
        return (currentLevel == 0 || currentLevel == 1);
    }

    static boolean isStatePaused() {
        return (currentLevel == 4);
    }

    static boolean isStateIntro() {
        return (currentLevel == 3);
    }

    static boolean isStateEnding() {
        return (currentLevel == 5);
    }

    static boolean isStateOver() {
        return (currentLevel == 7 || currentLevel == 8);
    }

    /**
     * Restarts message scrolling from fixed start values.
     */
    private static void initMessage(String s, int from, int to) {
        textOffset = 0;
        introText = s;
        messageX = 212;
        messageLimit = 24;
        messageOffset = 0;
    }

    // Splits the animation script blob; each frame copy gets its body offset appended as two bytes
    private static void loadAnimations(byte[] data) {
        int pos = 0;
        // The header's first byte is the animation count. Each animation then has a little-endian
        // 16-bit id, a frame-count byte and two skipped bytes.
        short count = (short) data[pos++];
        animData = new byte[count][][];
        animIds = new short[count];
        for (int i = 0; i < count; i++) {
            animIds[i] = (short) ((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
            pos += 2;
            byte frames = data[pos++];
            pos += 2;
            animData[i] = new byte[frames][];
            int[] offs = new int[frames];
            for (int j = 0; j < frames; j++) {
                int pos2 = pos;
                // Frame header: a type byte, one more byte, and two extra bytes for types 2 and 3.
                byte mtype = data[pos++];
                pos++;
                switch (mtype) {
                    case 2:
                        pos += 2;
                        break;
                    case 3:
                        pos += 2;
                        break;
                    default:
                        break;
                }
                // Little-endian number of entries. Each entry is two bytes, a command-count byte,
                // then commands with opcode-specific operand sizes.
                short melen = (short) ((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
                pos += 2;
                int pose = pos;
                for (int k = 0; k < melen; k++) {
                    pos += 2;
                    byte melc = data[pos++];
                    for (int l = 0; l < melc; l++) {
                        byte meac;
                        if ((meac = data[pos++]) >= 100) {
                            // Opcode sizes of 100 and above come from animLengths, which must
                            // already be filled.
                            pos += getAnimLength(meac);
                        } else {
                            switch (meac) {
                                case 11:
                                case 12:
                                case 21:
                                case 31:
                                case 41:
                                    pos += 2 + 2;
                                    break;
                                case 22:
                                case 32:
                                case 42:
                                    pos++;
                                    break;
                                case 23:
                                case 24:
                                case 25:
                                case 43:
                                case 44:
                                    pos += 4;
                                    break;
                                case 26:
                                    pos += 8;
                                    break;
                                case 34:
                                case 35:
                                case 36:
                                    // (meac − 34) % 3 + 1 is shifted before the + 2, so 34 skips 4
                                    // bytes, 35 skips 6 and 36 skips 8.
                                    pos += (((meac - 34) % 3 + 1 << 1) + 2);
                                    break;
                                case 37:
                                case 38:
                                case 39:
                                    // 37 skips 2 bytes, 38 skips 4 and 39 skips 6. Opcodes not
                                    // listed have no operand bytes.
                                    pos += ((meac - 34) % 3 + 1 << 1);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
                // The frame is copied with two extra bytes holding the body offset, low byte
                // first. For example, a type-2 frame header of 4 bytes plus 2 count bytes stores
                // 6, 0.
                int len = pos - pos2;
                animData[i][j] = new byte[len + 2];
                offs[j] = pose - pos2;
                System.arraycopy(
                        data, pos2, animData[i][j], 0, len
                );
                animData[i][j][len] = (byte) offs[j];
                animData[i][j][len + 1] = (byte) (offs[j] >> 8
                );
            }
        }
    }

    /**
     * Opcode 100 reads index 0.
     */
    static int getAnimLength(int type) {
        return animLengths[type - 100];
    }

    /**
     * Full-screen 240×320 transition over range 0–100; a duration of 0 becomes 20.
     */
    public static void startScene(int a) {
        Game.startTransition(a, 0, 100, 0, 0, 240, 320);
    }

    /**
     * Negative durations are ignored. Opens layer 0, which endTransition closes and clears.
     */
    public static void startTransition(int duration, int from, int to, int clipX, int clipY, int clipW, int clipH) {
        if (duration < 0) {
            return;
        }
        if (duration == 0) {
            fadeFrames = 20;
        } else {
            fadeFrames = duration;
        }
        MathUtil.beginEffect(0);
        MathUtil.setEffectRect(clipX, clipY, clipW, clipH);
        MathUtil.setLayerRange(from, to, 1);
        fadeIndex = 0;
        cutsceneDone = true;
    }

    private static void endTransition() {
        MathUtil.endEffect(0);
        MathUtil.clearEffectRect();
        cutsceneDone = false;
    }

    /**
     * Opens full-screen layer 4; endFadeIn closes and clears it.
     */
    public static void startFadeIn() {
        MathUtil.beginEffect(4);
        MathUtil.setEffectRect(0, 0, 240, 320);
        bannerShown = true;
        fadeIndex = 0;
    }

    private static void endFadeIn() {
        MathUtil.endEffect(4);
        MathUtil.clearEffectRect();
        bannerShown = false;
        fadeIndex = 0;
    }

    /**
     * Drops any loaded save bytes and clears the save flags and start index.
     */
    private static void resetSaveState() {
        blurKernel = null;
        startIndex = 0;
        saveLoaded = false;
        introStarted = false;
    }

	
	/** Horizontal box blur of each row of src; the result is written transposed into dst. */
	private static void boxBlur(int[] src, int[] dst, int w, int y0, int h, int radius)
	{
		// The table is allocated once and reused by every call; its size limits kernelSize * 256
		// to 15616, so radius must stay at 30 or less.
		if (blurKernel == null) { blurKernel = new byte[15616]; }  // 256 * 61 entries, max radius 30
		int last = w - 1;
		int kernelSize = radius * 2 + 1;
		// The division table is rebuilt only when the radius changes. For radius 2, kernelSize is
		// 5 and entry i holds i / 5, so a channel sum of 1000 maps to 200.
		if (blurRadius != radius)
		{
			for (int i = 0; i < kernelSize * 256; ++i) blurKernel[i] = (byte)(i / kernelSize);
			blurRadius = radius;
		}
		int ofs = 0;  // source row start
		for (int y = 0; y < h; ++y)
		{
			// Output is transposed: pixel (x, y) lands at dst[x * h + y], because di starts at y
			// and grows by h per x. Running the blur twice therefore blurs both directions.
			int di = y;
			int a = 0, r = 0, g = 0, b = 0;
			// Primes the window for x = 0; reads past either end are clamped to the edge pixel, so
			// edge colours are repeated rather than fading to black.
			for (int k = -radius; k <= radius; ++k)
			{
				int pixel = src[ofs + (k < 0 ? 0 : k > last ? last : k)];
				a += pixel >>> 24;
				r += pixel >> 16 & 0xFF;
				g += pixel >> 8 & 0xFF;
				b += pixel & 0xFF;
			}
			for (int x = 0; x < w; ++x)
			{
				dst[di] = (blurKernel[a] & 0xFF) << 24 | (blurKernel[r] & 0xFF) << 16 | (blurKernel[g] & 0xFF) << 8
						| blurKernel[b] & 0xFF;
				// Slides the window one pixel: the sample entering on the right is added and the
				// one leaving on the left is subtracted, so each pixel costs a constant number of
				// steps whatever the radius.
				int next = x + radius + 1;
				if (next > last) next = last;
				int prev = x - radius;
				if (prev < 0) prev = 0;
				int added = src[ofs + next];
				int removed = src[ofs + prev];
				a += (added >>> 24) - (removed >>> 24);
				r += (added & 0xFF0000) - (removed & 0xFF0000) >> 16;
				g += (added & 0xFF00) - (removed & 0xFF00) >> 8;
				b += (added & 0xFF) - (removed & 0xFF);
				di += h;
			}
			ofs += w;  // advance to next row
		}
	}

	/** Multiply the alpha of a sprite frame by pct percent. Skips pure-magenta (transparent key) pixels. */
	private static void applyAlpha(SpriteData b, int w, int pct)
	{
		// Frame indices outside the decoded sets are ignored without error.
		if (w < 0 || w >= b.decodedPixels[0].length) return;
		int i, alpha;
		for (i = 0; i < b.decodedPixels[0][w].length; ++i)
		{
			if ((b.decodedPixels[0][w][i] & 0x00FFFFFF) == 0x00FF00FF) continue;  // magenta = transparent key
			alpha = b.decodedPixels[0][w][i] >> 24 & 0xFF;
			// Example: alpha 200 at pct 50 gives 100. A pct above 100 can go past 255, and only
			// the low 8 bits are kept.
			int result = alpha * pct / 100;
			b.decodedPixels[0][w][i] &= 0x00FFFFFF;
			b.decodedPixels[0][w][i] |= (result & 0xFF) << 24;
		}
	}

	/** Initialize particles.
	 * @param mode  particle effect type (0, 1 or 2)
	 * @param count number of particles */
	public static void initSprites(int mode, int count)
	{
		// Every slot starts inactive (x = -1) and is given a position on the next updateSprites
		// call.
		effectType   = mode;
		lastWave   = count;
		spriteIndices  = new int[count];
		saveBytes   = new byte[count];
		spriteX   = new int[count];
		spriteY  = new int[count];
		for (int i = 0; i < count; ++i) spriteX[i] = -1;
	}

	
	/** Update all particles for the current frame */
	public static void updateSprites()
	{
		// Spawned particles appear between 30720 and spawnFar units beyond the view edge. They are
		// removed once they are more than despawnDist (92160) units past either edge.
		int spawnFar = 61440;
		int despawnDist = spawnFar + 30720;
		switch (effectType)
		{
		case 0:
		case 1:
		case 2:
			for (int i = 0; i < lastWave; ++i)
			{
				if (spriteX[i] == -1)
				{
					// spawn outside the left or right edge of the view
					if (MathUtil.nextInt() >= 0)
					{
						// nextInt() >= 0 chooses the right or left side, so the side is picked at
						// random for each spawn.
						spriteX[i] = MathUtil.random(colorTable[2] + 30720, colorTable[2] + spawnFar);
					}
					else
					{
						spriteX[i] = MathUtil.random(colorTable[0] - spawnFar, colorTable[0] - 30720);
					}
					if (effectType == 1)
					{
						int farSpeed = -10240;
						int nearSpeed = -3584;
						// While isStatePaused() holds, both speeds are halved for the particles
						// that spawn then.
						if (isStatePaused())
						{
							farSpeed = -5120;
							nearSpeed = -1792;
						}
						// Slots in the upper half of the array get the faster speed, frame 0 and
						// the lowest band of the view (6/7 of the bottom bound down to the
						// bottom). The rest move more slowly in the band from 3/5 to 6/7.
						if (i > lastWave >> 1)
						{
							spriteIndices[i] = farSpeed;
							spriteY[i] = MathUtil.random(colorTable[3] * 6 / 7, colorTable[3]);
							saveBytes[i] = 0;
						}
						else
						{
							spriteIndices[i] = nearSpeed;
							spriteY[i] = MathUtil.random(colorTable[3] * 3 / 5, colorTable[3] * 6 / 7);
							saveBytes[i] = 1;
						}
					}
					else if (effectType == 0)
					{
						spriteIndices[i] = 3584;
						spriteY[i] = MathUtil.random(colorTable[3] * 3 / 5, colorTable[3] * 6 / 7);
						saveBytes[i] = (byte) MathUtil.random(0, 2);
					}
					else if (effectType == 2)
					{
						// Type 2 uses four fixed sprites (frames 20 to 23), each with its own
						// fixed height; frames 21 and 22 start at their own offsets to the right.
						spriteX[i] = colorTable[2] - despawnDist;
						saveBytes[i] = (byte) MathUtil.random(20, 23);
						switch (saveBytes[i])
						{
						case 20:
							spriteY[i] = 39168;
							break;
						case 21:
							spriteY[i] = 38144;
							spriteX[i] = colorTable[2] + 30720;
							break;
						case 22:
							spriteY[i] = 42240;
							spriteX[i] = colorTable[2] + 15360;
							break;
						case 23:
							spriteY[i] = 33792;
							break;
						default:
							break;
						}
					}
				}
				else
				{
					if (effectType == 2)
					{
						int baseX = colorTable[2];
						switch (saveBytes[i])
						{
						case 21:
							baseX = colorTable[2] + 30720;
							break;
						case 22:
							baseX = colorTable[2] + 15360;
							break;
						default:
							break;
						}
						// Position is taken from viewX and not from accumulated speed, so the
						// sprites loop every 720 ticks. Example: viewX 300 gives 600 / 3 =
						// 200, shifted left by 8 to 51200 units left of baseX.
						spriteX[i] = baseX - ((viewX << 1) / 3 % 480 << 8);
					}
					else
					{
						spriteX[i] += spriteIndices[i];
					}
					// A particle out of range is set back to inactive and respawns on the next
					// call.
					if (spriteX[i] > colorTable[2] + despawnDist || spriteX[i] < colorTable[0] - despawnDist)
					{
						spriteX[i] = -1;
					}
				}
			}
			break;
		default:
			break;
		}
	}

	
	/** Draw all active particles with the given sprite set */
	public static void drawParticles(int i)
	{
		// i selects the sprite set in animFrames2; each particle's stored frame index picks the
		// frame, and world positions are converted to screen space.
		for (int j=0; j < lastWave; ++j)
			if (spriteX[j] != -1)
				animFrames2[i].drawPartsOf(MathUtil.graphics, saveBytes[j], 0, Game.toScreenX(spriteX[j]), Game.toScreenY(spriteY[j]), 0, 0, 0);
	}

	
	/** Set bit at position bitIndex */
	public static void unlock(int bitIndex, boolean lock)
	{
		// Only sets bits, never clears them; a call with lock false, or for a bit already set,
		// changes nothing.
		if (lock && ((spawnTimer & (1 << bitIndex)) == 0)) spawnTimer |= (1 << bitIndex);
	}

	
	
	/** Starts a fade-in: level counts up from 0. */
	public static void resetFadeIn()
	{
		// fadeOffset moves by fadeStep per step, 4 each way, so either fade takes 8 steps between 0
		// and 32.
		fadeOffset  = 0;
		fadeStep  = 4;
	}

	
	/** Starts a fade-out: level counts down from 32. */
	public static void resetFadeOut()
	{
		fadeOffset  = 32;
		fadeStep = -4;
	}

	
	/** Restore normal blend mode */
	public static void setBlendNormal()   { blendMode = 1; blendAlpha = 0; }

	/**
	 * Additive mode sets blendAlpha to 255; normal mode sets it to 0.
	 */
	public static void setBlendAdditive() { blendMode = 2; blendAlpha = 255; }

	
	// clip rect rendering
	
	public static void addClipRect(int x, int y, int w, int h)
	{
		// Rects are recorded only while a fade is active. Arrays are allocated on first use with
		// maxClipRects slots and reused after that.
		if (!active) return;  // not in fade mode
		if (clipRects == null) { clipRects = new int[maxClipRects][]; clipPixels = new int[maxClipRects][]; clipCount = 0; }
		if (clipRects[clipCount] == null) clipRects[clipCount] = new int[4];
		clipRects[clipCount][0] = x; clipRects[clipCount][1] = y;
		clipRects[clipCount][2] = w; clipRects[clipCount][3] = h;
		++clipCount;
	}

	
	/** Copy the screen content of each clip rect into clipPixels, taking the alpha from the mask pixels. */
	public static void buildClipPixels()
	{
		if (clipCount <= 0) return;
		
		int i, j, x, y, w, h, ii, d;
		for (i = 0; i < clipCount; ++i)
		{
			x = clipRects[i][0]; y = clipRects[i][1];
			w = clipRects[i][2]; h = clipRects[i][3];
			
			d = 0;
			if (x < 0) { w -= MathUtil.abs(x); x = 0; clipRects[i][2] = w; }
			if (x + w >= 240) { w = 240 - x; clipRects[i][2] = w; }
			// When the rect starts above the screen, d counts the cut-off rows so the mask read
			// below is offset by the same number of rows.
			if (y < 0) { d = MathUtil.abs(y); h -= MathUtil.abs(y); y = 0; clipRects[i][3] = h; }
			if (y + h >= 320) { h = 320 - y; clipRects[i][3] = h; }
			
			clipPixels[i] = null;  // free previous
			if (clipPixels[i] == null) clipPixels[i] = new int[w * h];
			
			// The array is filled with the current screen content under the rect, one row of w
			// pixels at a time.
			MathUtil.getRGB(MathUtil.getBufferImage(), clipPixels[i], 0, w, x, y, w, h);   // current game content
			
			ii = j = 0;
			for (y = 0; y < h; ++y)
			{
				for (x = 0; x < w; ++x)
				{
					// The mask's red channel becomes the alpha: a mask pixel of 0x80xxxx gives
					// alpha 0x80 and keeps the screen colour.
					clipPixels[i][j] = (clipPixels[i][j] & 0x00FFFFFF) |
							((pixels[ii + d * cameraZoom] & 0x00FF0000) << 8);
					// mask colour 0x020202 leaves the pixel empty
					if ((pixels[ii + d * cameraZoom] & 0x00FFFFFF) == 0x00020202) clipPixels[i][j] = 0;
					++ii; ++j;
				}
				// Moves ii to the start of the next mask row; the mask is cameraZoom pixels wide,
				// of which w were read.
				ii += cameraZoom - w;  // skip to next row in source
			}
		}
	}

/** Draw clip rects from pre-processed clipPixels buffer (no alloc, no pixel processing). */
public static void drawClipRects(Graphics g)
{
	if (clipCount <= 0) return;

	int xl, yl, ww, hh;
	for (int i = 0; i < clipCount; ++i)
	{
		// Uses the widths and heights already clipped by buildClipPixels, so that method must run
		// first for the rect sizes to match clipPixels. A zero-sized rect ends the loop for this
		// call.
		xl = clipRects[i][0] < 0 ? 0 : clipRects[i][0];
		yl = clipRects[i][1] < 0 ? 0 : clipRects[i][1];
		ww = clipRects[i][2];
		hh = clipRects[i][3];
		if (ww == 0 || hh == 0) return;

		MathUtil.drawRgb(g, clipPixels[i], 0, ww, xl, yl, ww, hh, true);
	}
}

	  
	 

	/** Starts a fade over the given duration.
	  * @param duration milliseconds of fade (one step per 500 ms).
	  * @param fadeIn true = count down from 176, false = count up from 0 */
	public static void startFade(int duration, boolean fadeIn)
	{
		// A second request in the same direction during a fade is ignored; one in the opposite
		// direction restarts it.
		if (active && fadeIn == Game.fadeIn) return;
		active = true;
		
		// One step per 500 ms; durations under 500 still get one step. Example: 2000 ms gives 4
		// steps of 44, so 4 * 44 = 176.
		fadeDivisor = duration / 500; if (fadeDivisor<=0) fadeDivisor=1;
		fadeStepPx = 176 / fadeDivisor;
		
		Game.fadeIn = fadeIn;
		if (fadeIn)
		{
			comboMultiplier = 176;
			fadeTimer2 = duration;
		}
		else
		{
			comboMultiplier = 0;
			fadeTimer2 = 0;
		}
	}

	  
	  
	 
	
	/** Tick one step of the fade. Called once per tick cycle. */
	public static void stepFade()
	{
		if (fadeIn)
		{
			// With a 2000 ms fade-in, a timer of 1499 gives 44 * 2 = 88. Integer division
			// truncates toward zero, so the value goes below 0, stopping the fade and setting the
			// player's depth to 20, only once the timer reaches -500.
			comboMultiplier = fadeStepPx * (fadeTimer2 / 500);
			if (comboMultiplier < 0) { comboMultiplier = 0; stopFade(); ((Actor)player).layer2=20; }
			else fadeTimer2 -= MathUtil.frameTime;  // subtract tick cycle time each tick
		}
		else
		{
			comboMultiplier = fadeStepPx * (fadeTimer2 / 500);
			// Fade-out is clamped at 176 and then holds with the player's depth at 101. It stays
			// active until something calls stopFade, because this branch never does.
			if (comboMultiplier >= 176) { comboMultiplier = 176; ((Actor)player).layer2=101; }
			else fadeTimer2 += MathUtil.frameTime;  // add tick cycle time each tick
		}
	}

	  
	  
/** Fill the 240x320 screen with 120x80 tiles of a solid colour image. */
public static void fillTint(int color)
{
	hudOffsetX = color;
	// The 120x80 tile image is built only when the colour differs from the cached one; after that,
	// the 2 by 4 grid covers the full 240x320 screen. Anchor 20 is TOP | LEFT in MIDP Graphics.
	if (color != hudOffsetY || iconImage == null)
	{
		iconImage = null;
		int[] buf = new int[120 * 80];
		int i = buf.length;
		while (i > 0)
		{
			--i;
			buf[i] = hudOffsetX;
		}
		hudOffsetY = hudOffsetX;
		iconImage = MathUtil.createRgbImage(buf, 120, 80, true);
	}
	for (int cx = 0; cx < 2; ++cx)
		for (int cy = 0; cy < 4; ++cy)
			MathUtil.drawImage(iconImage, cx * 120, cy * 80, 20);
}

/** Fill a rectangle with tiles of a solid colour image, clipped to that rectangle. */
private static void fillTintRect(Graphics g, int color, int x, int y, int w, int h)
{
	hudOffsetX = color;
	if (color != hudOffsetY || iconImage == null)
	{
		iconImage = null;
		int[] buf = new int[120 * 80];
		int i = buf.length;
		while (i > 0) { --i; buf[i] = hudOffsetX; }
		hudOffsetY = hudOffsetX;
		iconImage = MathUtil.createRgbImage(buf, 120, 80, true);
	}
	// One more tile than w / 120 and h / 80 is drawn so that partial widths are covered; the clip
	// cuts off the overhang and is restored afterwards.
	int nx = w / 120 + 1, ny = h / 80 + 1;
	int oldX = g.getClipX(), oldY = g.getClipY(), oldW = g.getClipWidth(), oldH = g.getClipHeight();
	g.setClip(x, y, w, h);
	for (int cy = 0; cy < ny; ++cy)
		for (int cx = 0; cx < nx; ++cx)
			MathUtil.drawImage(iconImage, cx * 120 + x, cy * 80 + y, 20);
	g.setClip(oldX, oldY, oldW, oldH);
}

	  
	  
/** Reset fade state. */
private static void stopFade() { active = false; iconImage = null; hudOffsetX = 0; fadeDivisor = 0; }

	  
	  
/** Draw HP bars, weapon icons and meters. */
private static void drawHud(Graphics g)
{
	// Paused layout: boss health, gauge and cooldown indicators, then an early return, so the
	// normal HUD below is skipped.
	if (isStatePaused())
	{
		if (Creature.paused)
		{
			ListMenu.updatePage(11);
			// The bar width scales with health: attributes[3] 50 of attributes[8] 100 gives 33 of 66 pixels,
			// and page 16 is drawn into that clip.
			MathUtil.setClip(ListMenu.getEntryX(11, 2), ListMenu.getEntryY(11, 2), 66 * chaser.attributes[3] / chaser.attributes[8], 7);
			ListMenu.updatePage(16);
			MathUtil.setClip(0, 0, 240, 320);
		}
		ListMenu.updatePage(14);
		short gaugeX = ListMenu.getEntryX(14, 0);
		short gaugeY = ListMenu.getEntryY(14, 0);
		if (!player.active2)
		{
			Actor.globalMode--;
			sprites[13].drawPartsOf(g, 50, 0, gaugeX, gaugeY, 0, 0, 0);
			animFrames2[6].drawPartsOf(g, 90, 0, gaugeX + 25, gaugeY, 0, 0, 0);
		}
		else
		{
			// Gauge width is 45 * gauge / 240, so a gauge of 120 shows 22 pixels.
			MathUtil.setClip(gaugeX, gaugeY, 45 * Actor.globalStep / 240, 22);
			sprites[13].drawPartsOf(g, 50, 0, gaugeX, gaugeY, 0, 0, 0);
			MathUtil.setClip(0, 0, 240, 320);
		}
		if (currentAnim != null && bossWave || activeDialog != null)
		{
			player.armed2 = false;
			return;
		}
		if (Actor.globalTotal <= 0) return;
		short lx = ListMenu.getEntryX(13, 0);
		short ly = ListMenu.getEntryY(13, 0);
		if (player.armed2)
		{
			if (!Player.debugMode)
			{
				ListMenu.updatePage(13);
				// Frame 40 appears on one frame in three and frame 41 on the others, giving a
				// flicker.
				if (MathUtil.frameCounter % 3 != 0)
				{
					sprites[13].drawPartsOf(g, 41, 0, lx, ly, 0, 0, 0);
					return;
				}
				sprites[13].drawPartsOf(g, 40, 0, lx, ly, 0, 0, 0);
				return;
			}
			// Bit 0x200 of the clock flips every 512 ms, so when the camera follow is locked the
			// icon is shown only in alternate half-second spans.
			if ((System.currentTimeMillis() & 0x200L) != 0L)
			{
				ListMenu.updatePage(13);
				if (MathUtil.frameCounter % 3 != 0)
				{
					sprites[13].drawPartsOf(g, 41, 0, lx, ly, 0, 0, 0);
					return;
				}
				sprites[13].drawPartsOf(g, 40, 0, lx, ly, 0, 0, 0);
				return;
			}
		}
		else
		{
			ListMenu.updatePage(13);
			// Cooldown bar: 45 * cooldown / 140 pixels wide, so 70 shows 22.
			MathUtil.setClip(lx, ly, 45 * Actor.globalTotal / 140, 22);
			sprites[13].drawPartsOf(g, 40, 0, lx, ly, 0, 0, 0);
			MathUtil.setClip(0, 0, 240, 320);
		}
		return;
	}
	// === ENEMY HP BAR ===
	if (Player.paused && enemy != null)
	{
		ListMenu.updatePage(11);
		// Enemy health is scaled against a fixed 1000: attributes[2] 500 gives 33 pixels.
		MathUtil.setClip(ListMenu.getEntryX(11, 2), ListMenu.getEntryY(11, 2), 66 * enemy.attributes[2] / 1000, 7);
		ListMenu.updatePage(16);
	}
	else
	{
		ListMenu.updatePage(9);
		short startX2 = ListMenu.getEntryX(9, 1), startY2 = ListMenu.getEntryY(9, 1);
		sprites[4].setFontSet(6);
		if (!isStatePaused() && currentLevel != 5)
		{
			sprites[4].drawText(g, MathUtil.getString(105), startX2, startY2, 20);
		}
		else
		{
			sprites[4].drawText(g, MathUtil.getString(106), startX2, startY2, 20);
		}
		MathUtil.setClip(ListMenu.getEntryX(9, 2), ListMenu.getEntryY(9, 2), 66 * player.attributes[3] / player.attributes[2], 7);
		ListMenu.updatePage(16);
		MathUtil.setClip(0, 0, 240, 320);
		
		// States 9 and 34, and the result state, show only the label and health bar.
		if (player.state == 9 || player.state == 34) return;
		if (isStateResult()) return;
		
		short lvlBarX = ListMenu.getEntryX(12, 1);
		short lvlBarY = ListMenu.getEntryY(12, 1);
		short ammoIconX = ListMenu.getEntryX(12, 0);
		short ammoIconY = ListMenu.getEntryY(12, 0);
		
		// In these states the ammo icon and counters move to the alternate slots of page 9.
		if (player.mode == 2 || !player.canSwitchWeapons() || player.nextWeapon == -1 || player.forced || player.state == 34)
		{
			ammoIconX = ListMenu.getEntryX(9, 5);
			ammoIconY = ListMenu.getEntryY(9, 5);
			lvlBarX  = ListMenu.getEntryX(9, 6);
			lvlBarY  = ListMenu.getEntryY(9, 6);
		}
		
		if (player.mode != -1)
		{
			if (effect != null)
			{
				if (effect.isFinished()) effect = null;
				else
				{
					effect.setPosition(ammoIconX, ammoIconY);
					effect.advance(MathUtil.frameTime);
					effect.render();
				}
			}
			else
			{
				// weapon icon: frame mode*7+5 of the ammo table
				sprites[13].drawPartsOf(g, Player.weaponData[player.mode * 7 + 5], 0, ammoIconX, ammoIconY, 0, 0, 0);
				// Out-of-ammo warning: frame 38 is drawn left of the icon when the current count
				// is zero and, unless the action type is 0, the second count is also zero. It
				// appears only during the blink phase.
				if (player.attributes[10] == 0 && (player.attributes[11] == 0 || player.mode == 0) && isBlinkPhase())
				{
					sprites[13].drawPartsOf(g, 38, 0, ammoIconX - 15, ammoIconY, 0, 0, 0);
				}
			}
		}
		// Counters are hidden only when the player has ammo-type 0 stats at zero and the blink
		// phase is off, which makes the empty state flash.
		if (player.mode == -1 || player.attributes[10] != 0 || player.attributes[11] != 0 || isBlinkPhase())
		{
			if (player.mode == 0)
			{
				if (player.state == 3)
				{
					// charge bar
					short shotBarX = ListMenu.getEntryX(9, 7), shotBarY = ListMenu.getEntryY(9, 7);
					sprites[13].drawPartsOf(g, 44, 0, shotBarX, shotBarY, 0, 0, 0);
					
					if (player.attributes[11] != 0)
					{
						// The charge bar fills from the right: attributes[10] 3 of attributes[11] 4 gives 36
						// of 48 pixels, starting 12 pixels in.
						MathUtil.setClip(shotBarX + (48 - 48 * player.attributes[10] / player.attributes[11]), shotBarY, 48 * player.attributes[10] / player.attributes[11], 18);
						sprites[13].drawPartsOf(g, 45, 0, shotBarX, shotBarY, 0, 0, 0);
						MathUtil.setClip(0, 0, 240, 320);
					}
				}
			}
			else
			{
				if (player.animator.getTrack() == 81 || player.animator.getTrack() == 80) return;
				drawNumber(g, player.attributes[10], lvlBarX, lvlBarY);
				
				// A second count of -1, or action type 2, shows frame 7 in place of a number.
				if (player.attributes[11] != -1 && player.mode != 2)
					drawNumber(g, player.attributes[11], lvlBarX + 15, lvlBarY);
				else
					sprites[13].drawPartsOf(g, 7, 0, lvlBarX + 15, lvlBarY + 4, 0, 0, 0);
				sprites[13].drawPartsOf(g, 19, 0, lvlBarX + 10, lvlBarY, 0, 0, 0);
			}
		}
		if (player.attributes[16] > 0 && !player.isHurt())
		{
			// shield icon and count
			sprites[13].drawPartsOf(g, 5, 0, ListMenu.getEntryX(9, 3), ListMenu.getEntryY(9, 3), 0, 0, 0);
			drawNumber(g, player.attributes[16], ListMenu.getEntryX(9, 4), ListMenu.getEntryY(9, 4));
		}
		
		if (!player.shouldTickInput()) return;
		
		if (player.attributes[21] >= 10) ListMenu.updateEntry(15, 0);
		ListMenu.updateEntry(15, 1);
		ListMenu.updateEntry(15, 2);
		
		// super move meter
		short moveBarX2 = ListMenu.getEntryX(15, 2), moveBarY2 = ListMenu.getEntryY(15, 2);
		// The super meter fills in tenths of 50 pixels and is full at 10. When full it switches
		// between frames 51 and 50 on alternate frames.
		MathUtil.setClip(moveBarX2, moveBarY2, 50 * player.attributes[21] / 10, 22);
		if (player.attributes[21] >= 10 && MathUtil.frameCounter % 2 == 0)
			sprites[13].drawPartsOf(g, 51, 0, moveBarX2, moveBarY2, 0, 0, 0);
		else
			sprites[13].drawPartsOf(g, 50, 0, moveBarX2, moveBarY2, 0, 0, 0);
	}
	// Leaves the full-screen clip in place for whatever is drawn next.
	MathUtil.setClip(0, 0, 240, 320);
}

/** Reset the score popups */
private static void initPopups()
{
	// Ten popup slots; hintAnims -1 marks a free slot. Each slot uses the same arrays at the
	// same index.
	hintAnims = new int[10];
	colOffsets = new int[10];
	offsets = new int[10];
	frameOffsets = new int[10];
	peakCounts = new int[10];
	frameCounts = new int[10];
	for (int i=0;i< 10;i++)
	{
		colOffsets[i] = 1;
		hintAnims[i] = -1;
		frameOffsets[i] = 100;
		peakCounts[i] = 5;
		frameCounts[i] = 12;
		offsets[i] = 120;
	}
}

/** Draw rising score popups */
private static void drawPopups(Graphics g)
{
	for (int i=0;i< hintAnims.length;i++)
	{
		if (hintAnims[i]!=-1)
		{
			SpriteData bd = animFrames2[9];
			bd.drawPartsOf(g, hintAnims[i],0,170,offsets[i],0, 0, 0);
			sprites[4].setFontSet(0);
			// frameOffsets is the size percent passed to drawScaledText: it rises by 10 a frame from 100
			// to 160, holds for peakCounts (5) frames, then falls back to a floor of 100.
			if (frameOffsets[i] < 160 && peakCounts[i] > 0) frameOffsets[i] += 10;
			if (frameOffsets[i] >=160) peakCounts[i]--;
			if (peakCounts[i] <=0) frameOffsets[i] -= 10;
			if (frameOffsets[i] < 100) frameOffsets[i] = 100;
			String s1 = "";
			// The value is split into tens and units with a space between them: 25 gives " + 2 5",
			// and 123 gives "12" and "3".
			if (colOffsets[i] >= 10) s1 = "" + colOffsets[i]/10;
			String s2 = "" + colOffsets[i]%10;
			sprites[4].drawScaledText(g, " + "+s1+" "+ s2,170+bd.getRectWidth(bd.getFrameFlags(hintAnims[i],0))/2,offsets[i],36,frameOffsets[i]);
			// Popups rise 6 pixels a frame from 120 until they reach 60, then stay there for
			// frameCounts (12) frames before the slot is freed.
			if (offsets[i] > 60) offsets[i] -= 6;
			else frameCounts[i]--;
			if (frameCounts[i] <= 0) hintAnims[i] = -1;
		}
		else
		{
			//reset
			offsets[i] = 120;
			frameCounts[i]	=	12;
			peakCounts[i] =	5;
			// Freed slots are reset every frame, so a new popup only needs hintAnims and
			// colOffsets set. Slot 9's default value is 0, while the others default to 1.
			if (i == 9)
			colOffsets[i] = 0;
			else
			colOffsets[i] = 1;
			
		}
	}
}

	/**
	 * Small state machine on currentRound. Case 0 breaks into the check after the switch, and
	 * fadeCounter was just set to 0, so the same call moves on to state 2. State 1 is only held
	 * while fadeCounter is negative. State 2 draws the hint until progressBar finishes and then
	 * parks at -1, which the default case ignores.
	 */
	private static void updateIntroPhase() {
		SpriteData overlay = sprites[13];
		switch (currentRound) {
			case 0: {
				hintText = MathUtil.getString(104);
				sprites[4].measureText(hintText);
				progressBar = new MediaEngine(overlay, 0, 0);
				progressBar.startTrack(32, 2);
				progressBar.setPosition(15, 66);
				fadeCounter = 0;
				currentRound = 1;
				break;
			}
			case 2: {
				if (!progressBar.isFinished()) {
					progressBar.advance(MathUtil.frameTime);
					progressBar.render();
					sprites[4].setFontSet(0);
					hintText = MathUtil.getString(104);
					sprites[4].drawText(MathUtil.graphics, hintText, 2, 85, 6);
				} else {
					fadeCounter = 0;
					currentRound = -1;
				}
				return;
			}
			case 1: break;
			default: return;
		}
		if (fadeCounter < 0) {
			fadeCounter++;
		} else {
			currentRound = 2;
		}
	}

	/**
	 * Digits are frames 9 to 18 of sprites[13], 5 px apart, and at least two are always drawn. For
	 * example, 7 shows "07" and 1005 shows "1005", because hundreds are forced once thousands
	 * appear. The thousands part is not reduced mod 10, so the layout covers values up to 9999.
	 * Negative values draw as "00".
	 */
	private static void drawNumber(Graphics graphics, int value, int x, int y) {
		int spacing = 20;
		int y2 = y;
		int x2 = x;
		int v = value;
		Graphics g = graphics;
		if (v < 0) {
			v = 0;
		}
		SpriteData layer = sprites[13];
		int thousands = 0;
		if (v >= 1000) {
			thousands = v / 1000;
			layer.drawPartsOf(g, thousands + 9, 0, x2, y2, 0, 0, 0);
			x2 += 5;
			v %= 1000;
		}
		if (v >= 100 || thousands > 0) {
			layer.drawPartsOf(g, v / 100 + 9, 0, x2, y2, 0, 0, 0);
			x2 += 5;
			v %= 100;
		}
		layer.drawPartsOf(g, v / 10 + 9, 0, x2, y2, 0, 0, 0);
		x2 += 5;
		layer.drawPartsOf(g, v % 10 + 9, 0, x2, y2, 0, 0, 0);
	}

	/**
	 * Same layout as drawNumber, but it uses frames 7 to 16 of animFrames2[28] with 10 px spacing
	 * and can add frame 17 after the last digit. For example, 42 with the suffix draws frames 11
	 * and 9, then 17 at x + 20.
	 */
	private static void drawSmallNumber(Graphics graphics, int value, int x, int y, boolean showSuffix) {
		if (value < 0) {
			value = 0;
		}
		SpriteData layer = animFrames2[28];
		int thousands = 0;
		if (value >= 1000) {
			thousands = value / 1000;
			layer.drawPartsOf(graphics, thousands + 7, 0, x, y, 0, 0, 0);
			x += 10;
			value %= 1000;
		}
		if (value >= 100 || thousands > 0) {
			layer.drawPartsOf(graphics, value / 100 + 7, 0, x, y, 0, 0, 0);
			x += 10;
			value %= 100;
		}
		layer.drawPartsOf(graphics, value / 10 + 7, 0, x, y, 0, 0, 0);
		x += 10;
		layer.drawPartsOf(graphics, value % 10 + 7, 0, x, y, 0, 0, 0);
		if (showSuffix) {
			x += 10;
			layer.drawPartsOf(graphics, 17, 0, x, y, 0, 0, 0);
		}
	}

	public static void drawProgressBar(Graphics graphics, int x, int y, int total, int value) {
		// The clip starts 23 px left of x and is value * 46 / total wide, so only that share of
		// frame 104 shows: total 10 and value 5 give 23 px. A total of 0 throws
		// ArithmeticException.
		MathUtil.setClip(graphics, x - 23, 0, value * 46 / total, 320);
		animFrames2[6].drawPartsOf(graphics, 104, 0, x, y, 0, 0, 0);
		// Restores the full 240x320 clip so later drawing is not cut off.
		MathUtil.setClip(graphics, 0, 0, 240, 320);
	}

	public static void enterPlaying() {
		stopAllSounds();
		MathUtil.clearKeys();
		queueLevel(19);
	}

	/**
	 * Step 0 runs once when the level ends. It scores the level, records the best objectives ever
	 * met, saves, and reloads the background layer. Step 1 waits until the fade is opaque. Step 2
	 * draws the fade.
	 */
	private static void updateLevelSelect(int step) {
		if (step == 0) {
			releaseTitleImages();
			MathUtil.clearScreen();
			MathUtil.clearSoundCache();
			int lvl = currentLevel;
			objectiveCount = 0;
			objectiveFlags[0] = 0;
			objectiveFlags[1] = 0;
			objectiveFlags[2] = 0;
			// The first objective counts as met whenever this runs. Each case below checks two
			// more per-level conditions on counters. For example, level 0 with counters[1] = 30
			// and counters[3] = 4 gives flags {1,1,0} and objectiveCount 2.
			objectiveCount = 1;
			objectiveFlags[0] = 1;
			switch (lvl) {
				case 0:
					if (counters[1] >= 25) {
						objectiveFlags[1] = 1;
						objectiveCount++;
					}
					if (counters[3] >= 10) {
						objectiveFlags[2] = 1;
						objectiveCount++;
					}
					break;
				case 1:
					if (counters[6] == 0) {
						objectiveFlags[1] = 1;
						objectiveCount++;
					}
					if (counters[1] >= 25) {
						objectiveFlags[2] = 1;
						objectiveCount++;
					}
					break;
				case 2:
					if (counters[5] == 0) {
						objectiveFlags[1] = 1;
						objectiveCount++;
					}
					if (counters[7] == 0) {
						objectiveFlags[2] = 1;
						objectiveCount++;
					}
					break;
				case 3:
					if (counters[3] >= 10) {
						objectiveFlags[1] = 1;
						objectiveCount++;
					}
					if (counters[5] == 0) {
						objectiveFlags[2] = 1;
						objectiveCount++;
					}
					break;
				case 4:
					if (counters[4] >= 35) {
						objectiveFlags[1] = 1;
						objectiveCount++;
					}
					if (counters[7] == 0) {
						objectiveFlags[2] = 1;
						objectiveCount++;
					}
					break;
				case 5:
					if (counters[1] >= 10) {
						objectiveFlags[1] = 1;
						objectiveCount++;
					}
					if (counters[6] == 0) {
						objectiveFlags[2] = 1;
						objectiveCount++;
					}
					break;
				case 6:
					if (counters[3] >= 5) {
						objectiveFlags[1] = 1;
						objectiveCount++;
					}
					if (counters[8] >= 25) {
						objectiveFlags[2] = 1;
						objectiveCount++;
					}
					break;
				case 7:
					if (counters[3] >= 5) {
						objectiveFlags[1] = 1;
						objectiveCount++;
					}
					if (counters[1] >= 20) {
						objectiveFlags[2] = 1;
						objectiveCount++;
					}
					break;
				case 8:
					if (counters[6] == 0) {
						objectiveFlags[1] = 1;
						objectiveCount++;
					}
					if (counters[1] >= 20) {
						objectiveFlags[2] = 1;
						objectiveCount++;
					}
					break;
			}
			// objectiveDone is only ever set here, so levelScore (0 to 3) reflects every objective
			// met in any play of the level. If an earlier run met objective 2, the example above
			// scores 3.
			objectiveDone[lvl * 3] = 1;
			for (int k = 1; k < 3; k++) {
				if (objectiveFlags[k] != 0) {
					objectiveDone[lvl * 3 + k] = 1;
				}
			}
			levelScore[lvl] = objectiveDone[lvl * 3]
					+ objectiveDone[lvl * 3 + 1]
					+ objectiveDone[lvl * 3 + 2];
			int savedCurrent = currentLevel;
			int savedWorld = currentWorld;
			// Moves to the successor level. A level that is missing from keyCodes, or is its last
			// entry, stays unchanged.
			for (int k = 0; k < keyCodes.length - 1; k++) {
				if (currentLevel == keyCodes[k]) {
					currentLevel = keyCodes[k + 1];
					break;
				}
			}
			// For example, finishing level 2 with successor 3 while currentWorld is 3 raises it to
			// 4. currentWorld is never raised past levelTable.length.
			if (currentLevel >= currentWorld) {
				currentWorld = currentLevel + 1;
				if (currentWorld > levelTable.length) {
					currentWorld = levelTable.length;
				}
			}
			// Progress is saved with the advanced level and world, then both are restored, so this
			// screen and the round screen still refer to the finished level. savedLevel keeps the
			// successor.
			saveProgress(2);
			savedLevel = currentLevel;
			currentWorld = savedWorld;
			currentLevel = savedCurrent;
			MathUtil.openArchive("/12");
			sprites[1] = loadLayer(1, 1, true, true);
			MathUtil.closeArchive();
			ListMenu.setSprite(1, sprites[1]);
		}
		if (step == 1) {
			startSound(8, 1);
			// fillLevel * 10 first exceeds 255 at fillLevel 26 (260), when the overlay is fully
			// opaque.
			if (fillLevel * 10 > 255) {
				queueLevel(21);
			}
		}
		if (step == 2) {
			MathUtil.drawImage(
				MathUtil.graphics,
				MathUtil.getBufferImage(),
				0,
				0,
				20
			);
			int alpha;
			// The black overlay's alpha is fillLevel * 10 capped at 255, shifted into the top byte
			// of an ARGB colour. For example, fillLevel 12 gives alpha 120.
			if ((alpha = fillLevel * 10) > 255) {
				alpha = 255;
			}
			MathUtil.setAlphaColor(alpha << 24);
			MathUtil.fillAlphaRect(MathUtil.graphics, 0, 0, 240, 320);
			String text;
			// Level 8 gets text 62 and every other level gets text 63. The text is wrapped to the
			// screen width minus 60 and centred.
			if (currentLevel == 8) {
				text = MathUtil.getString(62);
			} else {
				text = MathUtil.getString(63);
			}
			text = sprites[5].wrapTextLines(text, Config.screenWidth - 60);
			sprites[5].drawText(MathUtil.graphics, text, Config.screenWidth / 2, Config.screenHeight / 2, 3);
		}
	}

	public static void enterLevel() {
		stopAllSounds();
		if (player.forced) {
			player.endState();
		}
		// Only the first call resets the pulse and clears keys. introStarted stays true, so later
		// calls do not restart it.
		if (!introStarted) {
			bobFrame = 0;
			MathUtil.clearKeys();
			introStarted = true;
		}
		queueLevel(20);
	}

	/**
	 * Step 1 steps bobFrame from 0 to 19 and calls resetSaveState at 20, or at once if either
	 * pixel buffer is missing. The offset rises from 1 to 30 and back: bobFrame 5 gives 1 + 145 /
	 * 10 = 15, and 10 gives 30. bannerShown is true only at that peak. Without an intro, step 1
	 * loads the game state and queues screen 17 instead.
	 */
	private void drawScrollingBackdrop(int step) {
		if (step == 0) {
			setSoftKeys(-1, -1, false);
			fadeDuration = 0;
			fadeTimer = MathUtil.random(0, 20);
		}
		if (step == 1) {
			if (introStarted && MathUtil.isFinished()) {
				if (SpriteData.pixelBuffer == null) {
					resetSaveState();
				} else if (SpriteData.getIntBuffer(SpriteData.pixelBuffer) == null) {
					resetSaveState();
				} else {
					if (bobFrame == 10) {
						bannerShown = true;
					} else {
						bannerShown = false;
					}
					if (bobFrame < 10) {
						bobOffset = 1 + 29 * bobFrame / 10;
					} else {
						bobOffset = 1 + 29 * (20 - bobFrame) / 10;
					}
					if (++bobFrame >= 20) {
						resetSaveState();
					}
				}
			}
			if (!introStarted) {
				loadGameState(false);
				queueLevel(17);
				if (hasSavedLevel()) {
					setSpeedSlow();
				}
			}
		}
		if (step == 2) {
			Graphics screen = MathUtil.graphics;
			if (introStarted) {
				// copy the back buffer strip by strip, blur each strip and draw it back
				int strips;
				// Strip height is the number of whole 240-pixel rows SpriteData.brain holds. Fewer than
				// one row ends the effect.
				if ((strips = SpriteData.pixelBuffer.length / 240) < 1) {
					resetSaveState();
					return;
				}
				int stripCount = 320 / strips;
				for (int s = 0; s < stripCount; s++) {
					int offset = s * strips;
					MathUtil.getRGB(MathUtil.getBufferImage(), SpriteData.pixelBuffer, 0, 240, 0, offset, 240, strips);
					// The second pass swaps the width and height arguments, so it works on the
					// first pass's output with axes exchanged, and the result lands back in
					// 240-wide rows before drawing.
					boxBlur(SpriteData.pixelBuffer, SpriteData.getIntBuffer(SpriteData.pixelBuffer), 240, 0, strips, bobOffset);
					boxBlur(SpriteData.getIntBuffer(SpriteData.pixelBuffer), SpriteData.pixelBuffer, strips, 0, 240, bobOffset);
					MathUtil.drawRgb(screen, SpriteData.pixelBuffer, 0, 240, 0, offset, 240, strips, true);
				}
				// Rows left over after the whole strips are redone as one shorter strip. A buffer
				// of 240 * 50 gives six strips of 50 rows (300) plus a final 20, while 240 * 32
				// gives ten strips and no remainder.
				int done = stripCount * strips;
				int rest;
				if ((rest = 320 - done) != 0) {
					MathUtil.getRGB(MathUtil.getBufferImage(), SpriteData.pixelBuffer, 0, 240, 0, done, 240, rest);
					boxBlur(SpriteData.pixelBuffer, SpriteData.getIntBuffer(SpriteData.pixelBuffer), 240, 0, rest, bobOffset);
					boxBlur(SpriteData.getIntBuffer(SpriteData.pixelBuffer), SpriteData.pixelBuffer, rest, 0, 240, bobOffset);
					MathUtil.drawRgb(screen, SpriteData.pixelBuffer, 0, 240, 0, done, 240, rest, true);
				}
			}
		}
	}

	/**
	 * Round result screen. lastMode 0 starts a message; 1 types it; 2 plays the arrow curve; 3
	 * shows the medal for choiceIndex. choiceCount comes from objectiveCount, so updateLevelSelect
	 * step 0 must run first. Holding the 49184 key mask skips ahead one mode. In mode 3 without
	 * it, the screen advances on its own until the last objective.
	 */
	private static void updateRoundScreen(int step) {
		if (step == 0) {
			int levelIndex = currentLevel;
			for (int k = 0; k < keyCodes.length - 1; k++) {
				if (levelIndex == keyCodes[k]) {
					levelIndex = keyCodes[k + 1];
					break;
				}
			}
			// The scroll state depends on whether the finished level has a successor inside
			// levelTable.
			if (levelIndex >= levelTable.length) {
				setSoftKeys(-1, 0, false);
			} else {
				setSoftKeys(2, 0, false);
			}
			releaseTitleImages();
			MathUtil.clearScreen();
			MathUtil.clearSoundCache();
			MathUtil.random(0, 20);
			if (sprites[11] == null || sprites[12] == null) {
				MathUtil.openArchive("/22");
				if (sprites[11] == null) {
					sprites[11] = loadLayer(6, 1, false, false);
				}
				if (sprites[12] == null) {
					sprites[12] = loadLayer(4, 1, true, false);
				}
				MathUtil.closeArchive();
			}
			currentText = MathUtil.getString(20 + currentLevel);
			if (roundScores == null) {
				roundScores = new int[9];
			}
			for (int i3 = 0; i3 < roundScores.length; i3++) {
				roundScores[i3] = 0;
			}
			frameIndex = 0;
			// All four widgets start at y -100, off-screen, and are moved into place only when
			// their objective is revealed.
			buttonA = new MediaEngine(sprites[12], 0, -100);
			buttonA.startTrack(1, 1);
			buttonB = new MediaEngine(sprites[12], 0, -100);
			buttonB.startTrack(2, 1);
			bannerFont = new MediaEngine(sprites[12], 0, -100);
			bannerFont.startTrack(3, 1);
			arrowWidget = new MediaEngine(sprites[12], 0, -100);
			arrowWidget.startTrack(8, 1);
			choiceCount = objectiveCount;
			choiceIndex = 0;
			displayedLevel = currentLevel;
			lastMode = 0;
		}
		if (step == 1) {
			switch (lastMode) {
				case 0:
					initMessage(MathUtil.getString(155 + currentLevel), 212, 24);
					lastMode = 1;
					break;
				case 2:
					if (arrowWidget.isFinished()) {
						lastMode = 3;
						if (choiceIndex == 0) {
							buttonA.setPosition(120, 150);
							buttonA.startTrack(1, 1);
						} else if (choiceIndex == 1) {
							buttonB.setPosition(120, 150);
							buttonB.startTrack(2, 1);
						} else if (choiceIndex == 2) {
							bannerFont.setPosition(120, 150);
							bannerFont.startTrack(3, 1);
						}
					}
					break;
				case 3:
					// Auto-advance only while the 49184 mask is not held, so a held key does not
					// also trigger the key branch below for the same choice.
					if (!checkFlags(1, 49184) && choiceIndex < choiceCount - 1) {
						choiceIndex++;
						frameIndex = 0;
						// Text 164 + level is used only when the second revealed choice has
						// objectiveFlags[1] set. Otherwise text 173 + level is used.
						if (choiceIndex == 1 && objectiveFlags[1] == 1) {
							initMessage(MathUtil.getString(164 + currentLevel), 212, 24);
							lastMode = 1;
							break;
						}
						initMessage(MathUtil.getString(173 + currentLevel), 212, 24);
						lastMode = 1;
					}
					break;
			}
			// On the last level, isReplay is always false. Elsewhere, the 65536 mask leaves this
			// screen at once, whatever has been revealed.
			if (currentLevel >= levelTable.length - 1) {
				isReplay = false;
			} else {
				isReplay = checkFlags(1, 65536);
			}
			if ((choiceIndex >= choiceCount - 1 && lastMode == 3) || isReplay) {
				if (checkFlags(1, 49184) || isReplay) {
					for (int k = 0; k < keyCodes.length - 1; k++) {
						if (currentLevel == keyCodes[k]) {
							currentLevel = keyCodes[k + 1];
							break;
						}
					}
					// levelUnlocked is indexed before the clamp below, so it is written for the
					// successor even when that lies past levelTable.
					levelUnlocked[currentLevel] = true;
					if (currentLevel >= currentWorld) {
						currentWorld = currentLevel + 1;
						if (currentWorld > levelTable.length) {
							currentWorld = levelTable.length;
						}
					}
					if (currentLevel >= levelTable.length) {
						currentLevel = levelTable.length - 1;
						loadGameSprites();
						// The first completion in gameMode 1 goes to screen 24 once. After that,
						// or in other modes, the end goes through screen 4 with mode 2 and target
						// 25.
						if (gameMode == 1 && !completedAll) {
							completedAll = true;
							MathUtil.clearKeys();
							queueLevel(24);
							return;
						}
						mode = 2;
						if (DeviceCaps.hasExitOption()) {
							exitRequested = true;
						}
						nextScreen = 25;
						queueLevel(4);
					} else {
						// Both masks can match in the same frame. The 49184 block runs second, so
						// its nextScreen 17 and mode 1 win.
						if (checkFlags(1, 65536)) {
							startSound(27, 1);
							mode = 2;
							nextScreen = 6;
							queueLevel(4);
						}
						if (checkFlags(1, 49184)) {
							startSound(15, 1);
							nextScreen = 17;
							mode = 1;
							queueLevel(4);
						}
					}
				}
			} else if (checkFlags(1, 49184)) {
				switch (lastMode) {
					case 1:
						startSound(12, 1);
						lastMode = 2;
						arrowWidget.setPosition(120, 240);
						arrowWidget.startTrack(8, 1);
						// Skipping from mode 1 sets frameIndex to the last curve entry, so the
						// arrow jumps straight to its final pose.
						frameIndex = AnimCurve.values.length - 1;
						break;
					case 2:
						lastMode = 3;
						if (choiceIndex == 0) {
							buttonA.setPosition(120, 150);
							buttonA.startTrack(1, 1);
						} else if (choiceIndex == 1) {
							buttonB.setPosition(120, 150);
							buttonB.startTrack(2, 1);
						} else if (choiceIndex == 2) {
							bannerFont.setPosition(120, 150);
							bannerFont.startTrack(3, 1);
						}
						break;
					case 3:
						choiceIndex++;
						frameIndex = 0;
						if (choiceIndex == 1 && objectiveFlags[1] == 1) {
							initMessage(MathUtil.getString(164 + currentLevel), 212, 24);
						} else {
							initMessage(MathUtil.getString(173 + currentLevel), 212, 24);
						}
						lastMode = 1;
						break;
				}
			}
		}
		if (step == 2) {
			if (sprites[1] != null) {
				sprites[1].drawFrame(MathUtil.graphics, 0, 0, 0, 0);
			}
			sprites[5].setFontSet(0);
			sprites[11].drawPartsOf(MathUtil.graphics, displayedLevel, 0, 90, 30, 0, 0, 0);
			sprites[5].setFontSet(4);
			sprites[5].drawText(MathUtil.graphics, currentText, 120, 4, 17);
			sprites[5].setFontSet(0);
			sprites[12].drawPartsOf(MathUtil.graphics, 0, 0, 120, 150, 0, 0, 0);
			fillTintRect(MathUtil.graphics, 1879048192, 10, 195, 220, 100);
			sprites[4].setFontSet(0);
			SpriteData textLayer = sprites[4];
			textLayer.drawText(MathUtil.graphics, MathUtil.getString(154), 120, 199, 17);
			switch (lastMode) {
				case 1: {
					SpriteData textFont = sprites[4];
					int anchor = 20;
					int textY = 221;
					int textX = 14;
					boolean messageDone;
					// The layout array holds the line count at index 0, then 3 shorts per line
					// when Config.optionFlagGP is set and 2 otherwise. Each line's second short
					// sits at (line - 1) * stride + 1.
					short[] target = textFont.wrapText(introText, messageX, -1);
					short[] targetCopy = new short[31];
					// The full layout is copied before the partial layout is computed, so the
					// comparison below reads values taken from the full text. The copy covers the
					// count plus ten lines at stride 3, or fifteen at stride 2. arraycopy throws
					// if target is shorter than 31.
					System.arraycopy(target, 0, targetCopy, 0, targetCopy.length);
					if (textOffset >= introText.length()) {
						textFont.drawWrappedText(MathUtil.graphics, introText, target, textX, textY, 0, 1000, anchor);
						// Once all text is shown, messageOffset counts frames up to messageLimit
						// as a hold before the arrow starts.
						if (messageOffset >= messageLimit) {
							messageDone = true;
						} else {
							messageOffset++;
							messageDone = false;
						}
					} else {
						String substring;
						short[] lineWidths = textFont.wrapText(
							substring = introText.substring(0, textOffset), messageX, -1
						);
						short lastLine = lineWidths[0];
						short lineWidth;
						if (Config.optionFlagGP) {
							lineWidth = lastLine > 0
								? lineWidths[(lastLine - 1) * 3 + 1]
								: 0;
						} else {
							lineWidth = lastLine > 0
								? lineWidths[((lastLine - 1) << 1) + 1]
								: 0;
						}
						short oldLastLine;
						if (Config.optionFlagGP) {
							oldLastLine = lastLine > 0
								? targetCopy[(lastLine - 1) * 3 + 1]
								: 0;
						} else {
							oldLastLine = lastLine > 0
								? targetCopy[((lastLine - 1) << 1) + 1]
								: 0;
						}
						// The partial text's last line never keeps a larger value than the same
						// line in the full text's layout.
						if (Config.optionFlagGP) {
							if (lineWidth > oldLastLine) {
								lineWidths[(lastLine - 1) * 3 + 1] = targetCopy[(lastLine - 1) * 3 + 1];
							}
						} else if (lineWidth > oldLastLine) {
							lineWidths[((lastLine - 1) << 1) + 1] = targetCopy[((lastLine - 1) << 1) + 1];
						}
						textFont.drawWrappedText(MathUtil.graphics, substring, lineWidths, textX, textY, 0, 1000, anchor);
						// Typing speed is textStep characters per frame, clamped to the text
						// length so the next frame takes the finished branch.
						if ((textOffset += textStep) >= introText.length()) {
							textOffset = introText.length();
						}
						messageDone = false;
					}
					if (messageDone) {
						startSound(12, 1);
						lastMode = 2;
						arrowWidget.setPosition(120, 240);
						arrowWidget.startTrack(8, 1);
					}
					if (choiceIndex == 1) {
						buttonA.render();
						buttonA.advance(MathUtil.frameTime);
					} else if (choiceIndex == 2) {
						buttonA.render();
						buttonA.advance(MathUtil.frameTime);
						buttonB.render();
						buttonB.advance(MathUtil.frameTime);
					}
					break;
				}
				case 2:
					sprites[4].drawWrappedText(MathUtil.graphics, introText,
						sprites[4].wrapText(introText, messageX, -1),
						14, 221, 0, 1000, 20);
					// frameIndex stops at the last AnimCurve entry, holding the arrow's final pose
					// once the curve has played.
					if (++frameIndex >= AnimCurve.values.length) {
						frameIndex = AnimCurve.values.length - 1;
					}
					arrowWidget.setPendingTempo(AnimCurve.values[frameIndex]);
					arrowWidget.render();
					arrowWidget.advance(MathUtil.frameTime);
					if (choiceIndex == 1) {
						buttonA.render();
						buttonA.advance(MathUtil.frameTime);
					} else if (choiceIndex == 2) {
						buttonA.render();
						buttonA.advance(MathUtil.frameTime);
						buttonB.render();
						buttonB.advance(MathUtil.frameTime);
					}
					break;
				case 3:
					sprites[4].drawWrappedText(MathUtil.graphics, introText,
						sprites[4].wrapText(introText, messageX, -1),
						14, 221, 0, 1000, 20);
					arrowWidget.render();
					if (choiceIndex == 0) {
						buttonA.render();
						buttonA.advance(MathUtil.frameTime);
					} else if (choiceIndex == 1) {
						buttonA.render();
						buttonA.advance(MathUtil.frameTime);
						buttonB.render();
						buttonB.advance(MathUtil.frameTime);
					} else if (choiceIndex == 2) {
						buttonA.render();
						buttonA.advance(MathUtil.frameTime);
						buttonB.render();
						buttonB.advance(MathUtil.frameTime);
						bannerFont.render();
						bannerFont.advance(MathUtil.frameTime);
					}
					break;
			}
		}
		if (step == 3) {
			// Clears counters 0 to 8 together with roundScores, so counters must hold at least
			// nine entries. The widgets are dropped so step 0 builds fresh ones next time.
			for (int i2 = 0; i2 < roundScores.length; i2++) {
				int[] scores = roundScores;
				counters[i2] = 0;
				scores[i2] = 0;
			}
			buttonA = null;
			buttonB = null;
			bannerFont = null;
			arrowWidget = null;
		}
	}

  private static void updateIntro(int state) {
    if (state == 0) {
      setSoftKeys(-1, -1, false);
      deviceType = 0;
      selectedIndex = 61;
      menuLabel = getString(61);
      // Pre-fits the menu label to 160 pixels so state 2 does not redo the fitting work.
      currentText = sprites[5].wrapTextLines(menuLabel, 160);
      sprites[5].measureText(currentText);
      brightness = SpriteData.getTextHeight();
      needsRedraw = true;
      gameWon = true;
      fadeDirection = 1;
      elapsedTicks = 0L;
      completedAll = true;
    }

    // gameOver is cleared first so this exit transition runs on one update only, even if later
    // updates still pass state 1.
    if (state == 1 && gameOver) {
      gameOver = false;
      mode = 2;
      if (DeviceCaps.hasExitOption()) {
        exitRequested = true;
      }

      nextScreen = 25;
      queueLevel(4);
    }

    // Paints only after state 0 has set gameWon.
    if (state == 2 && gameWon) {
      clearScreen();
      drawImage(graphics, getBufferImage(), 0, 0, 20);
      fillTint(-805306368);
      setColor(0);
      fillRect(0, 300, 240, 20);
      String title = getString(61);
      sprites[5].setFontSet(0);
      textWidths = sprites[5].wrapText(title, 220, 0);
      sprites[5]
          .drawWrappedText(graphics, title, textWidths, 120, 160, 0, 100, 3);
      // The hint line is drawn only on blink phases, so it flashes while the title stays.
      if (isBlinkPhase()) {
        sprites[5].setFontSet(3);
        String hint = getString(13);
        sprites[5].drawText(graphics, hint, 120, 295, 3);
      }
    }
  }

  private static void updateCredits(int state) {
    if (state == 0) {
      setSoftKeys(-1, 0, false);
      String credits = getString(218);
      currentText = credits;
      // Substitutes the MIDlet-Version application property into the credits string.
      currentText = formatString(credits, midlet.getAppProperty("MIDlet-Version"));
      textWidths = sprites[4].wrapText(
          currentText,
          getScreenWidth() - 20,
          0);
      // fadeTimer is the text's top y; it starts 32 pixels above the bottom of the screen.
      fadeTimer = getScreenHeight() - 32;
      // textWidths[0] is the wrapped line count; gridX keeps it for the scroll limit, and gridSize
      // is the scroll step in pixels per frame.
      gridX = textWidths[0];
      gridSize = 2;
      startSound(0, 0);
    }

    if (state == 4) {
      clearKeys();
      gridSize = 2;
    }

    if (state == 1) {
      needsRedraw = true;
      if (checkFlags(1, 32768)) {
        queueLevel(18);
      }

      // scroll the text up and restart below the screen once it has gone
      int lineHeight = sprites[4].getLineHeight() + sprites[4].getLineSpacing() + 1;
      // Example: 15-pixel lines and 20 lines give a limit of 320 - 300 - 360 = -340, so the text
      // moves up 2 pixels a frame until its top is at or above -340, then jumps back to the start.
      if (fadeTimer > 320 - lineHeight * gridX - 360) {
        fadeTimer -= gridSize;
      } else {
        fadeTimer = getScreenHeight() - 32;
      }
    }

    if (state == 2) {
      initGame();
      // Rewrapping at 220 on every paint does not change gridX, which still holds the line count
      // from the state 0 wrap.
      textWidths = sprites[4].wrapText(currentText, 220, 0);
      sprites[4].setFontSet(0);
      sprites[4]
          .drawWrappedText(graphics, currentText, textWidths, 120, fadeTimer, 0, 999, 17);
      // The clip is reset to the full screen so the gradient over the bottom band is not cut by
      // the text clip.
      setClip(graphics, 0, 0, 240, 320);
      fillGradient(
          0,
          240,
          240,
          80,
          -15448996, 0, 16);
    }
  }

  /**
   * fillColor paints interior pixels and edgeColor outline pixels; -2 for edgeColor fills the
   * whole shape, and -2 for both leaves the frame's own colours.
   */
  public static void drawSprite(Graphics graphics, Actor entity, int fillColor, int edgeColor,
      int style) {
    if (entity != null && entity.animator != null) {
      int frame = entity.animator.getSequence().getFrameFlags(entity.getCurrentAction(), entity.getLastFrame());
      int width = entity.animator.getSequence().getRectWidth(frame);
      int height = entity.animator.getSequence().getRectHeight(frame);
      int offsetX = entity.animator.getSequence().getFrameXOffset(entity.getCurrentAction(), entity.getLastFrame());
      int offsetY = entity.animator.getSequence().getYOffset(entity.animator.getSequence().frameStarts[entity.getCurrentAction()] + entity.getLastFrame());
      // Transform bit 1 mirrors horizontally and bit 2 vertically, so the offsets change sign.
      if ((entity.animator.anchor & 1) != 0) {
        offsetX = -offsetX;
      }

      if ((entity.animator.anchor & 2) != 0) {
        offsetY = -offsetY;
      }

      int frameX = entity.animator.getSequence().getRectX(frame);
      int frameY = entity.animator.getSequence().getRectY(frame);
      if ((entity.animator.anchor & 1) != 0) {
        // A mirrored frame box is reflected about the origin: frameX 3 with width 10 becomes -13.
        frameX = -frameX - width;
      }

      if ((entity.animator.anchor & 2) != 0) {
        frameY = -frameY - height;
      }

      // The buffer only grows; a reused buffer is cleared from blankBuffer in 1024-int chunks,
      // which needs blankBuffer to hold at least 1024 ints. For length 2500 the loop copies at 0
      // and 1024, then the tail copy clears the last 452.
      if (blendBuffer == null
          || blendBuffer != null && blendBuffer.length < width * height) {
        blendBuffer = new int[width * height];
      } else {
        int pos;
        for (pos = 0; pos + 1024 < blendBuffer.length; pos += 1024) {
          System.arraycopy(blankBuffer, 0, blendBuffer, pos, 1024);
        }

        System.arraycopy(blankBuffer, 0, blendBuffer, pos,
            blendBuffer.length - pos);
      }

      int[] pixels = entity.animator.getSequence().getFramePixels(frame, blendBuffer);
      pixels = SpriteData.transformPixels(pixels,
          width, height, entity.animator.anchor);
      // Copies the whole buffer length from pixels, so the transformed array must be at least as
      // long as the buffer, which may exceed width * height.
      System.arraycopy(pixels, 0, blendBuffer, 0, blendBuffer.length);
      int index = 0;

      // key colours become transparent magenta; inner pixels take the fill
      // colour, pixels on the border take the edge colour
      for (int row = 0; row < height; ++row) {
        for (int col = 0; col < width; ++col) {
          if ((blendBuffer[index] & 16777215) == 9633939
              || (blendBuffer[index] & 16777215) == 9699476) {
            blendBuffer[index] = 16711935;
          }

          if ((blendBuffer[index] & 16777215) != 16711935) {
            if (edgeColor != -2) {
              // Left and upper neighbours have already been processed in this scan, so only the
              // right and lower ones can still hold an unconverted key colour and are checked for
              // both key values.
              if (row != 0
                  && col != 0
                  && col < width - 1
                  && row < height - 1
                  && (blendBuffer[col - 1 + width * row] & 16777215) != 16711935
                  && (blendBuffer[col + width * (row - 1)] & 16777215) != 16711935
                  && (blendBuffer[col + 1 + width * row] & 16777215) != 16711935
                  && (blendBuffer[col + width * (row + 1)] & 16777215) != 16711935
                  && (blendBuffer[col + 1 + width * row] & 16777215) != 9633939
                  && (blendBuffer[col + width * (row + 1)] & 16777215) != 9633939
                  && (blendBuffer[col + 1 + width * row] & 16777215) != 9699476
                  && (blendBuffer[col + width * (row + 1)] & 16777215) != 9699476) {
                blendBuffer[index] = fillColor;
              } else {
                blendBuffer[index] = edgeColor;
              }
            } else if (fillColor != -2) {
              blendBuffer[index] = fillColor;
            }
          }

          ++index;
        }
      }

      // Positions are fixed point with 8 fractional bits; viewX and viewY are subtracted as
      // a view offset, and processAlpha lets the transparent pixels show through.
      graphics.drawRGB(blendBuffer, 0,
          width,
          (entity.posX >> 8) + offsetX + frameX - viewX,
          (entity.posY >> 8) + offsetY + frameY - viewY, width,
          height, true);
    }
  }

  public static void resetSprites(int x, int y,
      boolean randomize) {
    if (fontList != null || fontList != null
        && fontList.length < cameraLayers) {
      fontList = null;
    }

    // A fresh array is always allocated, so engines from an earlier prompt are dropped.
    fontList = new MediaEngine[cameraLayers];

    for (int i = 0; i < cameraLayers; ++i) {
      if (randomize) {
        layerOffsets[i] = random(0, 9);
      } else if (layerOffsets[i] == -1) {
        continue;
      }

      // Restarts the sequence at the first key and stores the anchor that drawSprites places the
      // keys around.
      animTimerA = 0;
      animTimerB = x;
      animTimerC = y;
      cameraLocked = true;
      fontList[i] = new MediaEngine(animFrames2[6], x, y);
      fontList[i]
          .startTrack(47 + layerOffsets[i], -1);
    }

  }

  public static int soundMutedState() {
    return advanceSprites(false);
  }

  /**
   * Returns 1 once every key has been matched, 2 when a miss animation has finished, and 0
   * otherwise.
   */
  public static int advanceSprites(boolean forced) {
    keyCheck: {
      if (hasKeyInput() || forced) {
        if (!forced && animTimerA < cameraLayers) {
          // The expected key is one bit chosen by the layer's offset; for offset 2 the mask 4
          // widens to 1028, so either bit is accepted.
          int keyMask = 1 << layerOffsets[animTimerA];
          // some buttons also accept a second key
          switch (keyMask) {
            case 4:
              keyMask = 1028;
              break;
            case 16:
              keyMask = 4112;
              break;
            case 32:
              keyMask = 16416;
              break;
            case 64:
              keyMask = 8256;
              break;
            case 256:
              keyMask = 2304;
              break;
            default:
              break;
          }

          if (checkFlags(1, keyMask)) {
            ++animTimerA;
            if (animTimerA >= cameraLayers) {
              cameraLocked = false;
              return 1;
            }
            // A correct key skips the miss animation; a wrong key, or a forced call, falls through
            // to it.
            break keyCheck;
          }
        }

        if (fontList != null && animTimerA < cameraLayers
            && fontList[animTimerA] != null) {
          // Tracks from 57 are the miss variants of the idle tracks started from 47.
          fontList[animTimerA]
              .startTrack(57 + layerOffsets[animTimerA], 1);
        }
      }
    }

    // Any engine on a miss track ending fails the whole sequence.
    for (int i = 0; i < cameraLayers; ++i) {
      if (fontList != null && fontList[i] != null
          && fontList[i].getTrack() >= 57
          && fontList[i].isFinished()) {
        cameraLocked = false;
        return 2;
      }
    }

    return 0;
  }

  public static void reset() {
    fontList = null;
    cameraLocked = false;
    animTimerA = 0;
    // Also resets the entity sequence step, so a new prompt starts from the first step.
    Actor.stage = 0;
  }

  private static void drawSprites() {
    if (cameraLocked) {
      for (int i = 0; i < cameraLayers; ++i) {
        // Keys already matched (index below animTimerA) are no longer advanced or drawn.
        if (animTimerA <= i) {
          fontList[i].advance(frameTime);
          int offset = spriteOffsetsA[i];
          // A single key is drawn at the anchor and two keys use the second offset table; more
          // keys use spriteOffsetsA.
          if (cameraLayers == 1) {
            offset = 0;
          } else if (cameraLayers == 2) {
            offset = spriteOffsetsB[i];
          }

          fontList[i].setPosition(
              animTimerB + offset, animTimerC);
          fontList[i].render();
        }
      }

    }
  }

  public static void showText(int textId, int position) {
    // Plain text at a preset position, fully shown for 40 frames before fading.
    setText(textId, position, 40, false);
  }

  public static void showTimedText(int textId, int duration) {
    setText(textId, 4, duration, true);
    // Text that waits for a key pauses the current timeline until clearText releases it.
    if ((duration <= 0 || duration > 10000)
        && currentAnim != null) {
      currentAnim.paused = true;
    }

  }

  private static void setText(int textId, int position, int duration, boolean bubble) {
    if (textId < 0) {
      clearText();
    } else {
      // The state array is created once and reused, so old slots such as the box origin carry over
      // between texts.
      if (textState == null || textState != null && textState.length < 12) {
        textState = null;
        textState = new int[12];
      }

      textState[0] = textId;
      textState[1] = getString(textId).length();
      textState[2] = 0;
      textState[4] = 100;
      textState[5] = bubble ? 1 : 0;
      // Durations from 1 to 10000 frames count down after typing; anything else shows the text at
      // once and waits for a key.
      if (duration > 0 && duration <= 10000) {
        textState[3] = duration;
        textState[9] = 0;
      } else {
        // no valid duration: shown in full until dismissed
        textState[9] = 1;
        textState[3] = 10000;
        textState[2] = textState[1];
        if (hintFont == null) {
          hintFont = new MediaEngine(sprites[7], 0, 0);
          hintFont.startTrack(11, -1);
        }

        // Wait-for-key text always uses the bottom preset, whatever position was passed.
        position = 5;
      }

      levelTitle = getString(textId);
      // Each preset sets x, y and anchor flags; position 5, for example, anchors at 120, 270 with
      // flags 33.
      switch (position) {
        case 1:
          textState[6] = 10;
          textState[7] = 190;
          textState[8] = 20;
          break;
        case 2:
          textState[6] = 230;
          textState[7] = 70;
          textState[8] = 24;
          break;
        case 3:
          textState[6] = 230;
          textState[7] = 190;
          textState[8] = 24;
          break;
        case 4:
          textState[6] = 120;
          textState[7] = 120;
          textState[8] = 3;
          break;
        case 5:
          textState[6] = 120;
          textState[7] = 270;
          textState[8] = 33;
          break;
        default:
          textState[6] = 10;
          textState[7] = 70;
          textState[8] = 20;
      }

    }
  }

  private static void drawText(Graphics graphics) {
    if (levelTitle != null) {
      // One character is revealed per frame, so a 30-character text takes 30 frames to type.
      ++textState[2];
      sprites[4].measureText(levelTitle);
      String shown;
      if (textState[2] < textState[1]) {
        // still typing: the revealed part followed by a random letter
        shown = new StringBuffer()
            .append(levelTitle.substring(0, textState[2])).append((char) (65 + random(0, 25))).toString();
      } else {
        shown = levelTitle;
        --textState[3];
        boolean fading = false;
        // Fading starts when the countdown ends, or, for wait-for-key text, when either flag set
        // reports the keys in 16416.
        if (textState[3] <= 0
            || textState[9] == 1
            && (checkFlags(1,
                16416) || checkFlags(0,
                    16416))) {
          fading = true;
          textState[3] = 0;
          hintFont = null;
        }

        if (fading) {
          if (textState[5] == 1) {
            // Bubbles fade by 12 percent a frame and plain text by 3, so plain text clears after
            // 33 fading frames.
            textState[4] -= 12;
          } else {
            textState[4] -= 3;
          }

          if (textState[4] - 3 <= 0) {
            clearText();
            return;
          }

          // Opacity percent maps to 0..255: 50 percent gives 127.
          sprites[4].setFrameAlpha(0, textState[4] * 255 / 100);
        }
      }

      if (textState[5] == 1) {
        textWidths = sprites[5].wrapText(
            levelTitle, 220, 0);
        int boxX = textState[6] - 3;
        int boxY = textState[7] - 3;
        int anchor;
        // move the bubble for right/centre and bottom/centre anchors
        if (((anchor = textState[8]) & 43) != 0) {
          if ((anchor & 8) != 0) {
            boxX -= SpriteData.textWidth;
          } else if ((anchor & 1) != 0) {
            boxX -= SpriteData.textWidth >> 1;
          }

          if ((anchor & 32) != 0) {
            boxY -= SpriteData.textHeight * textWidths[0];
          } else if ((anchor & 2) != 0) {
            boxY -= SpriteData.textHeight * textWidths[0] >> 1;
          }
        }

        // The bubble's backdrop alpha scales with opacity: 112 at full, 56 at half.
        setAlphaColor(112 * textState[4] / 100 << 24);
        fillAlphaRect(graphics, boxX, boxY, SpriteData.textWidth + 6, 6
            + SpriteData.textHeight * textWidths[0] + textWidths[0]);
        // The box origin is kept for drawProgressBar, which places its panel 40 pixels above it.
        textState[10] = boxX;
        textState[11] = boxY;
        if (textState[9] == 1 && hintFont != null) {
          hintFont.setPosition(224, boxY);
          hintFont.render();
          hintFont.advance(frameTime);
        }
      }

      sprites[4].setFontSet(0);
      // Text whose block reaches 220 pixels is wrapped and drawn whole, so the typing effect only
      // shows on narrower text.
      if (SpriteData.textWidth >= 220) {
        textWidths = sprites[4].wrapText(levelTitle, 220, 0);
        sprites[4]
            .drawWrappedText(graphics, levelTitle, textWidths, textState[6],
                textState[7], 0, 999, textState[8]);
      } else {
        sprites[4]
            .drawText(graphics, shown, textState[6],
                textState[7], textState[8]);
      }

      // Opacity is restored so other text drawn with this font is not faded.
      sprites[4].setFrameAlpha(0, 255);
    }
  }

  private static void clearText() {
    levelTitle = null;
    hintFont = null;
    sprites[4].setFrameAlpha(0, 255);
    if (textState != null) {
      textState[4] = 100;
      textState[3] = 0;
      textState[9] = 0;
      // Releases the timeline paused by showTimedText.
      if (currentAnim != null) {
        currentAnim.paused = false;
      }

    }
  }

  private static void clearBuffer() {
    for (int i = 0; i < counters.length; ++i) {
      counters[i] = 0;
    }

  }

  private static void loadLevelTiles() {
    for (int layer = 0; layer < levelSize.length; ++layer) {
      // Each saved entry packs two values, a high part above bit 10 and the low 10 bits: 2053
      // restores as 2 and 5. Entries of -1 or with no owner are skipped.
      for (int i = 0; i < SpriteData.savedTiles[layer].length; ++i) {
        SpriteData owner = SpriteData.savedTileOwners[layer][i];
        short tile = SpriteData.savedTiles[layer][i];
        if (owner != null && tile != -1) {
          owner.decodeSet(tile >> 10,
              tile & 1023, tile & 1023, -1);
        }
      }
    }

    // Layers are reset and resized only after all tiles are restored.
    for (int layer = 0; layer < levelSize.length; ++layer) {
      SpriteData.resetLayer(layer);
      SpriteData.setLayerSize(layer, levelSize[layer]);
    }

  }

  private static boolean isSoundLoaded(int channel) {
    try {
      // A channel that throws is reported as not playing, so callers treat it as free.
      return MediaEngine.isPlaying(channel);
    } catch (Exception e) {
      return false;
    }
  }

  public static void queueSound(int soundId, int loops) {
    startSound(soundId, loops);
  }

  public static void playShortSound(int soundId) {
    startSound(soundId, 1);
  }

  public static void stopSound(int soundId) {
    for (int channel = 0; channel < 3; ++channel) {
      // Stops only the first channel found playing this sound.
      if (soundId == MediaEngine.getSoundType(channel)
          && isSoundLoaded(channel)) {
        stopSoundChannel(channel);
        break;
      }
    }

  }

  private static void stopAllSounds() {
    for (int channel = 0; channel < 3; ++channel) {
      stopSoundChannel(channel);
    }

  }

  private static void stopMainSound() {
    stopSoundChannel(0);
  }

  private static void stopExtraSounds() {
    for (int i = 0; i < 2; ++i) {
      stopSoundChannel(i + 1);
    }

  }

  private static boolean isLongSound(int soundId) {
    return soundId == 18 || soundId == 25;
  }

  private static boolean isShortSound(int soundId) {
    return soundId == 22 || soundId == 33;
  }

  static void startSound(int soundId, int loops) {
    // Ids outside 0..36 are ignored; ids below 9 other than 7 need hasSound, ids from 9 and id 7
    // need musicEnabled, and id 7 also needs hasSound off.
    if (soundId >= 0 && soundId < 37) {
      if (!hasSound && soundId < 9 && soundId != 7) {
        return;
      }

      if (!musicEnabled && (soundId >= 9 || soundId == 7)) {
        return;
      }

      if (hasSound && soundId == 7) {
        return;
      }

      int channel;
      // Ids from 9 go to channels 1 and 2; lower ids share channel 0.
      if (soundId < 0 || soundId >= 9) {
        // channels 1 and 2: take the first free one
        channel = -1;
        for (int i = 0; i < 2; ++i) {
          int candidate = i + 1;
          if (!isSoundLoaded(candidate)) {
            channel = candidate;
            break;
          }

          // When a busy channel is already playing this sound, the request is dropped instead of
          // trying the other channel.
          if (soundId == MediaEngine.getSoundType(candidate)) {
            new StringBuffer()
                .append("same sound maybe playing now... + sound ID ")
                .append(soundId);
            channel = -1;
            break;
          }
        }
      } else if (isSoundLoaded(0)) {
        // channel 0: replace the playing sound only if the new one has a lower priority value
        int playing = MediaEngine.getSoundType(0);
        if (soundId == playing) {
          new StringBuffer().append("same sound is playing now... + sound ID ")
              .append(soundId);
          channel = -1;
        } else {
          // A lower priority value wins: a new sound at 2 replaces one at 5, while an equal value
          // keeps the playing sound.
          channel = saveBuffer2[soundId] >= saveBuffer2[playing] ? -1 : 0;
        }
      } else {
        channel = 0;
      }

      if (channel != -1
          && (!isLongSound(soundId) || debugCount <= 0)
          && (!isShortSound(soundId) || debugIndex <= 0)) {
        if (isLongSound(soundId)) {
          debugCount = 20;
        } else if (isShortSound(soundId)) {
          debugIndex = 5;
        }

        try {
          MediaEngine.playSound(channel, soundId,
              loops, 100,
              saveBuffer2[soundId]);
        } catch (Exception e) {
          try {
            // On a playback failure the sound is reloaded from that resource path and the error
            // handler runs; any further exception is discarded.
            MediaEngine.loadSound("/23", soundId);
            MathUtil.onSoundError();
          } catch (Exception ignored) {
          }
        }
      }

    }
  }

  private static void stopSoundChannel(int channel) {
    // Sound 6 fades out over 50 except in levels 2, 4, 5 and 7; every other sound stops at once.
    if (MediaEngine.getSoundType(channel) == 6 && currentLevel != 2
        && currentLevel != 4 && currentLevel != 5
        && currentLevel != 7) {
      MediaEngine.fadeOut(channel, 50);
    } else {
      MediaEngine.stopChannel(channel);
    }
  }

  private static void drawContinuePanel() {
    if (hudVisible) {
      // The panel sits 40 pixels above the overlay box when one has been set up, otherwise at y
      // 120.
      int centerY = 120;
      if (textState != null && textState[11] != 0) {
        centerY = textState[11] - 40;
      }

      sprites[4].setFontSet(0);
      String label = getString(56);
      sprites[4].measureText(label);
      int iconWidth = animFrames2[8].getRectWidth(15);
      // The panel is the label width plus the icon width, with 6 pixels padding per side and twice
      // the line height tall.
      int boxWidth = SpriteData.getTextWidth() + iconWidth;
      int boxHeight = SpriteData.getTextHeight() << 1;
      setAlphaColor(-1610612736);
      fillAlphaRect(graphics, 120 - boxWidth / 2 - 6, centerY - boxHeight / 2,
          boxWidth + 12, boxHeight);
      animFrames2[8].drawFrame(graphics, 15,
          120 - boxWidth / 2 + animFrames2[8].getRectWidth(15) / 2,
          centerY, 6);
      sprites[4].drawText(graphics, label, 120 - boxWidth / 2 + iconWidth, centerY, 6);
    }
  }

    // (Actor.java:456,5827,5894,5998,6046 and 9956,9966) A mode flag nothing in the build sets yet.
    static boolean specialMode;

    // Actor.setFrame (badge actions), chase/stand updates and linked removal test it.
    static boolean isSpecialMode() {
        return specialMode;
    }

    // (Actor.java:4093,4234 and 11514,15779) The points won by kills and bonus pickups.
    static int score;

    // Actor adds 10 for each harmful actor destroyed and 300 for a bonus spawn.
    static void addScore(int points) {
        score += points;
    }

    // Actor.update: while set, actors with flag 4 (other than type 103) only animate. Nothing sets it yet.
    static boolean zoneFrozen;

    // Actor.resetAttackCooldown: the player's attack cooldown (5 ticks once it has run out).
    static int attackCooldown;

    // Mode flags the Actor code tests and nothing in the build sets yet (one per caller's name).
    static boolean wideMode; // Actor.runPhase: in player state 76 the key prompt sits at x 120, not beside the player
    static boolean simpleAim; // Actor.updateChase: an attacking actor plays frame 186 instead of aiming 183..188 at its target
    // (Actor.java:6215,6223 and 16220,16347) While set, a hit also plays the player's reaction frame 2/3; type-14 kind-4 tests 4 px higher.
    static boolean reactive;
    static boolean heroBusy; // Actor.updateAlert and updateCombat: the actor keeps its side of the player and plays frame 53
    static boolean carryFrozen; // Actor.updateAction: the carried actor is not moved onto its carrier
    static boolean playerReady; // Actor.updateAi2: while it is clear, an attacking actor moves to depth 20
    static boolean hostile; // Actor.canAttack: an attacking actor may attack the player anywhere within 120

    static boolean isWide() {
        return wideMode;
    }

    static boolean isSimpleAim() {
        return simpleAim;
    }

    static boolean canReact() {
        return reactive;
    }

    static boolean isHeroBusy() {
        return heroBusy;
    }

    static boolean isCarryFrozen() {
        return carryFrozen;
    }

    static boolean isPlayerReady() {
        return playerReady;
    }

    static boolean isHostile() {
        return hostile;
    }

    static boolean hitAlways; // Actor.onHit: a player block no longer cancels hits on types 1 and 21

    static boolean alwaysHit() {
        return hitAlways;
    }

    // Actor (first actor to spot the player, while dialogState is not 0/1): the battle cue is taken, dialogState goes quiet.
    static void resetBattle() {
        dialogState = 0;
    }

    // Actor.act: the type-5 boss, dead (state 3 after its death action), ends the level once (state 19, as Creature's death).
    static void updateScene() {
        if (pendingState != 19) enterPlaying();
    }

    // Actor: the type-5 boss's health has run out; its sounds stop while it falls (updateScene then ends the level).
    static void onBossDefeated() {
        stopAllSounds();
    }

    // Actor: a type-17 enemy is killed; counters[3] is the count the level objectives test (>= 10, >= 5).
    static void onEnemyDefeated() {
        counters[3]++;
    }

    // Actor.updateChase2 / updateHoldPosition / enemy-creator update: an actor outside the view stops moving.
    static boolean shouldHalt(Actor a) {
        return a.bounds != null && !rectIntersects(a.bounds, colorTable);
    }

    // Actor (debris spawned at the attack box): the facing (1 = left, as flag 1) away from the player.
    static int facingFor(int x) {
        return x < player.posX ? 1 : 0;
    }

    // Actor.setAction: a box reaches one of the first len markers (markerX, -1 = unused) horizontally.
    static boolean isNearTrail(int[] box, int len) {
        for (int i = 0; i < len && i < markerCount; i++) {
            if (markerX[i] != -1 && markerX[i] >= box[0] && markerX[i] <= box[2]) return true;
        }
        return false;
    }

    // Actor: after the patrol spots the player (counters[5] = 1) and after bonus pickups: repaint the HUD strip
    // on the next paint (paintHud skips while needsRedraw is false).
    static void refreshHud() {
        needsRedraw = true;
    }

    // Mode flags Actor tests and nothing in any file sets (plain fields, default off).
    static boolean effectEnabled;   // Actor kind-35 zone: spawns its effect only when on
    static boolean editMode;        // Actor.clearSelection: the focus cursor removes actors instead of the player
    static boolean animating;       // Actor.draw: actor animators advance while a menu is open only when set
    static boolean altMode;         // Actor.setAnim: records of types 0 and 8 get flags 8 / 0xc
    static boolean secondaryMode;   // Actor.setAnim: type 1/21 records start with actionIndex 2
    static boolean restrictedMode;  // Actor.canAct: listed player slots block kind-15 objects
    static boolean compactMode;     // Actor: compact zone test and notifyNearby(70, 2, true)
    static boolean followMode;      // Actor camera-lock zone: tests the player's bounds
    static Actor activeMenu;        // Actor.draw: frame 15 hidden while a menu of type 11 is open

    static boolean isEffectEnabled() {
        return effectEnabled;
    }

    static boolean isInEditMode() {
        return editMode;
    }

    static boolean isAnimating() {
        return animating;
    }

    static boolean altModeActive() {
        return altMode;
    }

    static boolean secondaryModeActive() {
        return secondaryMode;
    }

    static boolean isRestrictedMode() {
        return restrictedMode;
    }

    static boolean isCompactMode() {
        return compactMode;
    }

    static boolean isFollowMode() {
        return followMode;
    }

    // Actor.setupPlacement (the player mounts a type-6 launcher outside its path mode): locks the
    // mount cursor to the camera, so Player.updateChase2 keeps it at the screen offsets the launcher
    // has just stored in attributes[8] and attributes[9].
    static void startPlacement() {
        cameraLock = 1;
    }

    // Actor.applyLinkedEffects, rule 24: once a linked source is harmless, the switch opens that
    // rule 20 of the link actors waits for.
    static void triggerEvent() {
        switchUnlocked = true;
    }

    // Actor (a kind-33 bomb whose animation has ended, before every type-1 actor is stunned): the
    // blast cue at (x, y) with its sound; plain spawns the plain puff 4 (plus puff 53 with smoke)
    // instead of the depth-ordered puff of queueSceneCueMode.
    static void spawnBlast(int x, int y, boolean plain, boolean smoke) {
        queueSceneCueFull(x, y, -1, false, false, plain, smoke, -1);
    }

    // Player.shouldTickInput (and Actor): true while the pause menu is up (state 12, which the
    // pause key queues).
    static boolean isPaused() {
        return focusIndex == 12;
    }

    // Player level modes that match none of the six isState* level codes. Nothing sets them.
    static boolean rideMode; // Player: a kind-20 owner carries the player 0x3c00 below it (camera mode 13)
    static boolean glowMode; // Player state 0: the player gets the sprites[20] track-3 glow
    static boolean fastMode; // Player.updateWalking: vertical steering 1280 instead of 1792

    static boolean isRideMode() {
        return rideMode;
    }

    static boolean isGlowMode() {
        return glowMode;
    }

    static boolean isFastMode() {
        return fastMode;
    }

    // Player (auto-target): a candidate can be picked only when its team is not the player's.
    static boolean isEnemyTeam(int team, int other) {
        return team != other;
    }

    // Player.updateMove: ±768 while the world scrolls and a direction is held, 0 otherwise.
    // Nothing reads it.
    static int scrollSpeed;

    // Player continueScene step 2: one tick of the wait that ends when hitCount reaches 8
    // (step 3 resets hitCount to 0).
    static void tickCounters() {
        hitCount++;
    }

    // Player (mount cursor, aim line): length of the straight line from (x1, y1) to (x2, y2)
    // (fixed point), or 0 when a tile an actor can not walk through lies on it. The line is
    // sampled once per 20-pixel tile, as Actor's clear-path test does.
    static int rayCast(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        int steps = (MathUtil.abs(dx) > MathUtil.abs(dy) ? MathUtil.abs(dx) : MathUtil.abs(dy)) / (20 << 8) + 1;
        for (int i = 1; i <= steps; i++) {
            if (Actor.isSolidTile(tileAtPixel((x1 + dx * i / steps) >> 8, (y1 + dy * i / steps) >> 8))) {
                return 0;
            }
        }
        return distanceApprox(x1, y1, x2, y2);
    }

    // Player.updateWalking (state 76): the path value at world x picks the walking speed
    // (normal band 125..150 facing right, 250..275 facing left). No file holds the path data,
    // so the value is the middle of the normal band for the player's facing.
    static int pathAngle(int x) {
        return player.isLeftFacing() ? 262 : 137;
    }

    // Player.takeDamage: called when the player's health runs out, right after state 17 is
    // entered. No piece holds its body.
    static void onPlayerDeath() {
    }

    // Player.updateIdle (state 2 of the threat tracking, only while trackThreats is set). No
    // piece holds its body.
    static void refresh() {
    }

    // Player.handleAttack: the hold prompt was won. No piece holds its body.
    static void clearFocus() {
    }

    // Touch input of the touch builds (Player's mount cursor adds stats << 8 to its x while
    // enabled). The 240x320 build has no pointer input; nothing creates it.
    static final class TouchInput {
        boolean enabled;
        int stats;
    }

    static TouchInput touchInput;
    // TimelineTrack (resume, tick): runs when a cutscene skip starts. Drops the text overlay, which
    // would otherwise outlive the skip, and so releases a track that a key-wait text paused.
    static void onSkip() {
        clearText();
    }

    static boolean inputLocked; // TimelineTrack (script command 30 toggles it)

    // TimelineTrack (3-value command 5): moves the player to warpTarget, x in the high 16 bits and
    // y in the low 16 bits, in whole pixels.
    static void startWarp() {
        player.posX = (warpTarget >> 16) << 8;
        player.posY = (warpTarget & 0xFFFF) << 8;
    }
}
