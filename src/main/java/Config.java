/**
 * Build-time settings read as static fields; every value here is a default that other code may
 * overwrite while running.
 */
final class Config
{
    /**
     * Default screen size in pixels, passed to ScreenSetup.init on first start.
     */
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public static boolean optionFlagA = true;
    public static int frameCounter = 0;
    public static int frameIndex = 0;
    public static boolean optionFlagB = true;
    public static boolean optionFlagC = false;
    public static boolean optionFlagD = true;
    public static boolean optionFlagE = true;
    public static boolean optionFlagF = false;
    public static boolean optionFlagG = false;
    public static boolean optionFlagH = true;
    public static boolean optionFlagI = false;
    public static boolean optionFlagJ = false;
    public static boolean optionFlagK = false;
    /**
     * Tile edge length in pixels; cellSize and gridSize hold the same value of 16.
     */
    public static int tileSize = 16;
    public static boolean optionFlagL = true;
    /**
     * Multiplier of 1 leaves sizes unchanged.
     */
    public static int scaleFactor = 1;
    public static boolean optionFlagM = false;
    public static boolean optionFlagN = false;
    public static boolean optionFlagO = false;
    public static boolean optionFlagP = true;
    public static boolean optionFlagQ = false;
    /**
     * Delay in milliseconds, so 3000 is three seconds.
     */
    public static int frameDelayMs = 3000;
    public static boolean optionFlagR = true;
    public static boolean optionFlagS = true;
    public static boolean optionFlagT = false;
    public static boolean optionFlagU = false;
    public static boolean optionFlagV = false;
    public static int cellSize = 16;
    public static boolean optionFlagW = false;
    /**
     * -1 is used as "no index", matching noneValue and keyNoneCode.
     */
    public static int noneIndex = -1;
    public static boolean optionFlagX = false;
    /**
     * Both timeouts are 1000 ms, so the limit equals the default and allows no longer wait.
     */
    public static int timeoutMs = 1000;
    public static int maxTimeoutMs = 1000;
    public static boolean optionFlagY = true;
    /**
     * Negative key codes sit outside the range of printable characters, so they cannot collide
     * with ordinary character keys.
     */
    public static int keyLeftCode = -6;
    public static int keyRightCode = -7;
    public static int keyUpCode = -5;
    /**
     * -1 marks "no key pressed" and must not be reused for a real key.
     */
    public static int keyNoneCode = -1;
    public static int keyFireCode = -2;
    public static int keyDownCode = -3;
    public static int keyStarCode = -4;
    public static int keyHashCode = -8;
    public static boolean optionFlagZ = true;
    public static boolean optionFlagAA = false;
    public static boolean optionFlagAB = false;
    public static boolean optionFlagAC = false;
    public static boolean optionFlagAD = false;
    /**
     * Starting level and stage count from zero.
     */
    public static int startLevel = 0;
    public static int startStage = 0;
    public static boolean optionFlagAE = false;
    /**
     * Two equal margins of 8 pixels.
     */
    public static int paddingA = 8;
    public static int paddingB = 8;
    public static boolean optionFlagAF = true;
    public static boolean hideHud = true;               // cleared when the player enters an Actor case-38 zone
    public static boolean optionFlagAH = false;
    /**
     * Volume on a 0 to 100 scale, so 50 is half volume.
     */
    public static int volumeLevel = 50;
    public static boolean optionFlagAI = true;
    public static boolean optionFlagAJ = true;
    /**
     * Buffer and item limits; raising them raises memory use on small devices.
     */
    public static int bufferSize = 32;
    public static int maxItems = 10;
    public static boolean optionFlagAK = true;
    /**
     * Number of lives given at the start of a game.
     */
    public static int lives = 3;
    public static boolean optionFlagAL = true;
    public static boolean optionFlagAM = false;
    public static boolean optionFlagAN = true;
    public static boolean optionFlagAO = true;
    public static boolean optionFlagAP = true;
    public static boolean optionFlagAQ = true;
    public static boolean optionFlagAR = true;
    public static boolean optionFlagAS = true;
    public static boolean optionFlagAT = true;
    public static boolean optionFlagAU = true;
    public static boolean optionFlagAV = true;
    public static boolean optionFlagAW = true;
    public static int maxPlayers = 5;
    public static boolean optionFlagAX = true;
    public static boolean optionFlagAY = false;
    public static boolean optionFlagAZ = false;
    public static boolean optionFlagBA = false;
    /**
     * Upper bound on speed; values above 7 are meant to be capped.
     */
    public static int speedLimit = 7;
    /**
     * Sound buffer of 256 entries.
     */
    public static int soundBufferSize = 256;
    public static boolean optionFlagBB = false;
    public static boolean optionFlagBC = true;
    public static boolean optionFlagBD = false;
    public static boolean optionFlagBE = false;
    public static boolean optionFlagBF = false;
    public static boolean optionFlagBG = false;
    public static boolean optionFlagBH = false;
    public static int noneValue = -1;
    public static boolean optionFlagBI = false;
    /**
     * Four channels.
     */
    public static int channelCount = 4;
    public static boolean optionFlagBJ = false;
    public static boolean optionFlagBK = true;
    public static boolean optionFlagBL = false;
    public static boolean optionFlagBM = false;
    public static boolean optionFlagBN = true;
    /**
     * Six levels; with startLevel at 0 the valid levels run from 0 to 5, while minLevel below is
     * 1.
     */
    public static int levelCount = 6;
    public static boolean optionFlagBO = false;
    public static boolean optionFlagBP = false;
    public static boolean optionFlagBQ = false;
    public static boolean optionFlagBR = false;
    public static boolean optionFlagBS = false;
    public static boolean optionFlagBT = false;
    public static boolean optionFlagBU = false;
    public static boolean optionFlagBV = false;
    public static boolean optionFlagBW = false;
    /**
     * Entry count of the cache, separate from the byte limit in maxCacheBytes.
     */
    public static int cacheSize = 16;
    public static boolean optionFlagBX = true;
    /**
     * At 20 frames per second each frame gets 50 ms.
     */
    public static int fpsLimit = 20;
    public static int retryCount = 3;
    /**
     * Lengths of SpriteData's two shared pixel buffers (ints, one decoded module each).
     */
    public static int pixelBufferSize = 51200;
    public static int secondPixelBufferSize = 51200;
    /**
     * Image sizes up to 256 by 256 pixels are accepted.
     */
    public static int imageWidthLimit = 256;
    public static int imageHeightLimit = 256;
    public static boolean optionFlagBY = false;
    public static boolean optionFlagBZ = false;
    public static boolean optionFlagCA = false;
    public static boolean optionFlagCB = true;
    public static boolean optionFlagCC = false;
    public static boolean optionFlagCD = true;
    public static boolean optionFlagCE = false;
    public static boolean optionFlagCF = true;
    public static boolean optionFlagCG = true;
    public static boolean optionFlagCH = true;
    public static boolean optionFlagCI = true;
    public static boolean optionFlagCJ = false;
    public static boolean optionFlagCK = false;
    public static boolean optionFlagCL = false;
    public static boolean optionFlagCM = false;
    public static boolean optionFlagCN = false;
    public static boolean optionFlagCO = false;
    /**
     * Default selection is index 1, not the first entry.
     */
    public static int defaultIndex = 1;
    public static boolean optionFlagCP = false;
    public static boolean optionFlagCQ = false;
    public static boolean optionFlagCR = false;
    public static boolean optionFlagCS = false;
    public static boolean optionFlagCT = false;
    public static boolean optionFlagCU = false;
    public static boolean optionFlagCV = false;
    public static boolean optionFlagCW = false;
    public static boolean optionFlagCX = true;
    public static boolean optionFlagCY = false;
    public static boolean optionFlagCZ = true;
    public static boolean optionFlagDA = true;
    public static boolean optionFlagDB = true;
    public static boolean optionFlagDC = false;
    public static boolean optionFlagDD = false;
    public static boolean optionFlagDE = false;
    public static boolean optionFlagDF = true;
    public static int gridSize = 16;
    public static boolean optionFlagDG = false;
    public static boolean optionFlagDH = false;
    public static boolean optionFlagDI = false;
    public static boolean optionFlagDJ = false;
    public static boolean optionFlagDK = true;
    public static boolean optionFlagDL = true;
    public static boolean optionFlagDM = false;
    public static boolean optionFlagDN = true;
    public static boolean optionFlagDO = false;
    public static boolean optionFlagDP = true;
    public static boolean optionFlagDQ = true;
    public static boolean optionFlagDR = true;
    public static boolean optionFlagDS = false;
    public static boolean optionFlagDT = true;
    public static boolean optionFlagDU = true;
    public static boolean optionFlagDV = true;
    public static boolean optionFlagDW = true;
    public static boolean optionFlagDX = true;
    public static boolean optionFlagDY = true;
    public static boolean optionFlagDZ = false;
    public static boolean optionFlagEA = false;
    public static boolean optionFlagEB = false;
    public static boolean optionFlagEC = false;
    public static boolean optionFlagED = false;
    public static boolean optionFlagEE = false;
    public static boolean optionFlagEF = false;
    public static boolean optionFlagEG = false;
    public static boolean optionFlagEH = true;
    public static boolean optionFlagEI = false;
    public static boolean optionFlagEJ = false;
    public static boolean optionFlagEK = true;
    public static boolean optionFlagEL = true;
    public static boolean optionFlagEM = true;
    public static boolean optionFlagEN = true;
    public static boolean optionFlagEO = false;
    public static boolean optionFlagEP = true;
    public static boolean optionFlagEQ = false;
    public static boolean optionFlagER = true;
    public static boolean optionFlagES = false;
    public static boolean optionFlagET = true;
    public static boolean optionFlagEU = false;
    public static boolean optionFlagEV = true;
    public static boolean optionFlagEW = false;
    public static boolean optionFlagEX = false;
    public static boolean optionFlagEY = false;
    public static boolean optionFlagEZ = true;
    public static boolean optionFlagFA = true;
    public static boolean optionFlagFB = false;
    public static boolean optionFlagFC = true;
    public static boolean optionFlagFD = false;
    public static boolean optionFlagFE = false;
    public static boolean optionFlagFF = true;
    public static boolean optionFlagFG = false;
    public static boolean optionFlagFH = false;
    public static boolean optionFlagFI = false;
    public static boolean optionFlagFJ = true;
    public static boolean optionFlagFK = false;
    public static boolean optionFlagFL = false;
    public static boolean optionFlagFM = false;
    public static boolean optionFlagFN = true;
    public static boolean optionFlagFO = false;
    public static boolean optionFlagFP = false;
    public static boolean optionFlagFQ = false;
    public static boolean optionFlagFR = false;
    public static boolean optionFlagFS = false;
    public static boolean optionFlagFT = false;
    public static boolean optionFlagFU = false;
    public static boolean optionFlagFV = false;
    public static boolean optionFlagFW = false;
    public static boolean optionFlagFX = false;
    public static boolean optionFlagFY = false;
    public static boolean optionFlagFZ = false;
    public static boolean optionFlagGA = false;
    public static boolean optionFlagGB = true;
    public static boolean optionFlagGC = false;
    public static boolean optionFlagGD = false;
    public static boolean optionFlagGE = false;
    public static boolean optionFlagGF = false;
    public static boolean optionFlagGG = false;
    public static boolean optionFlagGH = false;
    public static boolean optionFlagGI = false;
    public static boolean optionFlagGJ = false;
    public static boolean optionFlagGK = false;
    public static boolean optionFlagGL = true;
    public static boolean optionFlagGM = false;
    public static boolean optionFlagGN = false;
    public static boolean optionFlagGO = false;
    public static boolean optionFlagGP = true;
    /**
     * Frames the player stands idle before Player.updateIdleInput replays the idle animation.
     */
    public static int idleDelay = 600;
    public static boolean optionFlagGQ = false;
    public static boolean optionFlagGR = true;
    public static boolean optionFlagGS = false;
    public static boolean optionFlagGT = false;
    public static boolean optionFlagGU = false;
    public static boolean optionFlagGV = false;
    public static boolean optionFlagGW = false;
    public static boolean optionFlagGX = true;
    public static boolean optionFlagGY = false;
    public static boolean optionFlagGZ = false;
    public static boolean optionFlagHA = false;
    public static boolean optionFlagHB = false;
    public static boolean optionFlagHC = false;
    public static boolean optionFlagHD = false;
    public static boolean optionFlagHE = true;
    public static boolean optionFlagHF = true;
    public static boolean optionFlagHG = false;
    public static boolean optionFlagHH = false;
    public static boolean optionFlagHI = false;
    public static boolean optionFlagHJ = false;
    public static boolean optionFlagHK = true;
    public static boolean optionFlagHL = false;
    public static boolean optionFlagHM = true;
    public static boolean optionFlagHN = true;
    public static boolean optionFlagHO = true;
    public static boolean optionFlagHP = true;
    public static boolean optionFlagHQ = true;
    public static boolean optionFlagHR = false;
    public static boolean optionFlagHS = true;
    public static boolean optionFlagHT = true;
    public static boolean optionFlagHU = false;
    public static boolean optionFlagHV = false;
    public static boolean optionFlagHW = true;
    public static boolean optionFlagHX = true;
    public static boolean optionFlagHY = true;
    public static boolean optionFlagHZ = true;
    public static boolean optionFlagIA = false;
    public static boolean optionFlagIB = false;
    public static boolean optionFlagIC = false;
    public static boolean optionFlagID = false;
    public static boolean optionFlagIE = false;
    /**
     * HUD stays for 500 ms and shows five rows.
     */
    public static int hudTimeoutMs = 500;
    public static int hudRowCount = 5;
    /**
     * 65280 is 0xFF00, a mask keeping bits 8 to 15, the green byte of an 0xRRGGBB color.
     */
    public static int colorMask = 65280;
    public static int colorOffset = 0;
    public static boolean optionFlagIF = false;
    public static boolean optionFlagIG = false;
    /**
     * Four bits per pixel gives 16 colors; two bytes per pixel holds a 16-bit color.
     */
    public static int bitsPerPixel = 4;
    public static int bytesPerPixel = 2;
    public static boolean optionFlagIH = false;
    public static boolean optionFlagII = false;
    public static boolean optionFlagIJ = false;
    public static int minLevel = 1;

    /**
     * Sprite format switches of SpriteData. Those marked (layout) change how sprite bytes are
     * parsed, so the packs must be written for these values.
     */
    public static boolean shapeModules = true;          // (layout) modules may be shapes
    public static boolean shortPartOffsets = true;      // (layout) 16-bit part offsets with flag 0x400
    public static boolean partPaletteSets = true;       // (layout) palette byte per part with flag 0x4000
    public static boolean checkFormatFlags = true;      // (layout) optional fields follow the format flags
    public static boolean collisionRects = true;        // (layout) collision rects with flag 0x8000
    public static boolean shortModuleIds = true;        // (layout) 16-bit frame ids with flag 0x200000
    public static boolean shortFrameOffsets = true;     // (layout) 16-bit anim-frame offsets with flag 0x40000
    public static boolean shortAnimIds = true;          // (layout) 16-bit anim lengths with flag 0x80000
    public static boolean bitmapModules = true;         // (layout) pixel block after the animations
    public static boolean rleSigned = true;             // (layout) also: colour count 0 means 256
    public static boolean rleAlpha = true;              // (layout) also: colour count 0 means 256
    public static boolean pixel8888 = true;             // (layout) palette colour formats read
    public static boolean pixel4444 = true;
    public static boolean pixel1555 = true;
    public static boolean pixel565 = true;
    public static boolean pixel888 = true;
    public static boolean trueColorPalettes = true;
    public static boolean rle128 = true;
    public static boolean rleMasked = true;
    public static boolean packed4Bit = true;
    public static boolean packed2Bit = true;
    public static boolean packed1Bit = true;
    public static boolean glyphMapFonts = true;
    // Off: the UI pages give every text box a palette index, and no code loads remaps for the fonts.
    public static boolean paletteRemap = false;
    public static boolean storeFrameRects = true;
    public static boolean measureByDrawing = true;
    public static boolean textEscapes = true;
    public static boolean lineStyles = true;
    public static boolean transformTables = true;
    public static boolean flipOffsets = true;
    public static boolean rotateOffsets = true;
    public static boolean extendedFrameModules = true;
    public static boolean extendedPartModules = true;
    public static boolean hyperFrames = true;
    public static boolean cacheRgbFrames = true;
    public static boolean scaling = true;
    public static boolean drawRgbDirect = false;
    /**
     * Palette sets per sprite and palette-remap tables per sprite.
     */
    public static int maxPaletteSets = 16;
    public static int maxPaletteMaps = 4;
    /**
     * Shorts of SpriteData.wrapText's result: line count, then end, width and style per line.
     */
    public static int lineBreakBufferSize = 256;

    /**
     * Run-time state shared by Actor and the player; Actor reads and writes these while a level runs.
     */
    public static boolean hintVisible;                  // a hint actor's prompt is up (Actor sets and clears it)
    public static boolean inShade;                      // the player touches a shade zone this frame
    public static boolean zonesDirty;                   // the Player zone queue holds rects not yet consumed by Actor's frozen draw
    public static boolean onVehicle;                    // the player rides an actor; pushed back, it plays frame 27
    public static boolean attached;                     // the player's animator is tied to an actor's position
    public static boolean bonusEnabled;                 // set by pickup 13; case-19 zones respond to the player only while set
    public static int scoreMultiplier = 1;              // score multiplier, doubled by each Actor case-30 zone
    public static boolean stopRequested;                // set when the player leaves the actor that held it
    public static boolean resetRequested;               // set together with stopRequested
    public static boolean trapEnabled;                  // cleared when the player stands inside a case-0 trigger zone
    public static boolean bottomPromptLock;             // set when an actor takes the player into state 78
    public static boolean flashAlways;                  // the alarm border flashes in every actor state, not just state 8
    public static boolean noHitCheck;                   // projectiles skip their hit test on the player
    public static boolean overlayOnPlayer;              // the player plays overlay frame 214 instead of the actor
    public static boolean followFocus;                  // zone tests use the focus actor's bounds instead of the player's
    public static boolean meleeDisabled;                // actors do not melee the player at close range
    public static boolean simpleMode;                   // actors skip their attack action (64) and only move
    public static boolean useAltAnim;                   // an actor arriving while paused sets the player's frame 27 instead of 5
    public static boolean altAnim;                      // with an item equipped, a case-18 zone sets the player's frame 214

    // Actor.draw (player case, dark levels): when set, the darkness tint is drawn before the player instead of
    // over it. A switch nothing in any file sets.
    static boolean lightingUnder;

    static boolean lightingFirst() {
        return lightingUnder;
    }
}
