/*
 * Keeps the game's shared world state in static fields and provides helpers that read and change
 * it: hit tests, distance estimates, tile lookups on a byte grid, a key-driven progress bar,
 * background spawns, parsing of packed animation data, and a full-screen colour fade. Every method
 * works on the same static fields, so the order of calls matters. initBuffers must allocate the
 * spawn arrays before updateSpawns fills them and drawSpawns reads them. startFade arms the fade
 * that updateFade advances and resetFade ends, and addQuad records rectangles only while that fade
 * is active, for drawQuads to paint later.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameWorld extends MathUtil implements Tickable {

    static boolean active = true;
    static Player player;
    static boolean sceneFlag;
    static boolean levelFlag;
    static int sceneCounter;
    static Actor focusActor;
    public static DialogLine dialog;
    public static int[][] dataRows = new int[20][];
    public static Sprite mainSprite;
    public static Font[] fonts;

    private static long timestamp;

    public static final int[] SPRITE_NEIGHBOR_TABLE = {0, 1, -1, -1, -1, 24, 3, 4, 0, 6, -1, 26, 9, -1, 38, -1, 8, 30, -1, -1, 19, 34, 40, 49};
    public static String[] strings_score;
    public static int level_number;
    public static final int[] text_offsets;
    public static final int[] offsets;
    public static int score_ball;
    static boolean stageFlag;
    public static boolean roundFlag;
    private static boolean localFlag;
    public static boolean modeFlag;
    public static final int[] stageTable;
    private static boolean[] stageSwitches;
    public static int cameraTargetX;
    /**
     * Map dimensions: [0] and [1] are columns and rows for tileAt, and [2] and [3] are the world
     * width and height that tileTypeAt checks before dividing by the 40-unit cell size.
     */
    public static int[] mapSize;
    /**
     * Row-major tile bytes, indexed col + row * mapSize[0]; lookups return the stored value plus
     * one, so a cleared cell reads as 1.
     */
    private static byte[] collision;
    public static boolean bossFlag;
    public static int frame_counter;
    /**
     * View bounds used by updateSpawns: [0] and [2] are the left and right edges in world units,
     * and [3] is the vertical extent that spawn heights are taken as fractions of.
     */
    public static int[] collisionRect;
    public static Actor[] actorList;
    private static int modeOffset;
    public static int bloodMode;
    public static int deltaTime;
    private static int subState;
    public static int progress;
    public static int maxVolume;
    private static int progressStart;
    /**
     * When true, the next stepProgress call restarts the bar from its start value; it is set each
     * time the bar reaches full or empty.
     */
    private static boolean fullscreen;
    public static boolean rangeActive;
    public static int brightness;
    private static int messageTick;
    private static String messageText;
    private static int messageFlags;
    private static int messageOffset;
    private static int fire_counter;
    /**
     * One byte block per animation and frame, holding the raw frame bytes plus two trailing bytes
     * with the little-endian offset of the frame's step list within the block.
     */
    public static byte[][][] frameData;
    public static short[] frameIds;
    /**
     * Extra operand byte counts for animation ops 100 and above, indexed by op - 100.
     */
    private static int[] commandSizes;
    private static boolean overlayFlag;
    private static boolean screenEntered;
    private static int screenTimer;
    /**
     * Selects spawn behaviour in updateSpawns; only 0, 1 and 2 do anything.
     */
    private static int spawnMode;

    public static int selectedTab;
    /**
     * World x of each spawn slot, with -1 marking a free slot that updateSpawns refills on its
     * next call.
     */
    public static int[] checkpoints;

    private static int[] spawnYs;
    private static byte[] spawnFrames;
    private static int[] spawnSpeeds;

    private static int flagBits;

    public static int activeEffects;
    private static int effectStep;
    public static int tintMode;
    public static int gravity;
    private static int maxQuads;
    /**
     * Rectangles recorded by addQuad as {x, y, w, h}, allocated on first use with maxQuads rows;
     * cellSize counts the rows in use.
     */
    private static int[][] mapGrid;
    private static int cellSize;

    /**
     * Fade direction: true fades the band from 176 down to 0, false from 0 up to 176.
     */
    private static boolean cursorVisible;
    /**
     * True while a fade is active; it gates addQuad and is cleared only by resetFade.
     */
    public static boolean controlsInverted;
    private static int fadeStep;
    private static int animTimer;
    /**
     * Current fade level in the range 0 to 176, recomputed each updateFade from animTimer.
     */
    public static int fadeBand;
    private static int bandColor;
    private static int bandColorPrev;
    /**
     * Cached 400x120 solid image of bandColor, rebuilt only when the colour changes or after
     * resetFade drops it.
     */
    private static Image bandImage;
    private static int bandScale;

    /**
     * Treats an actor of type 2 (unless params[0] is 7) as a segment from (params[1], params[2])
     * scaled by 256 to its current (x, y), and tests it against box b = {left, top, right,
     * bottom}. Cheap bounding checks run first, and MathUtil.collision only settles the cases they
     * cannot reject.
     */
    public static boolean collidesWithBox(Actor a, int[] b) {
        if (a == null || b == null)
            return false;
        {
            char first2 = 2;
            if (a.type == first2 && a.params[0] != 7) {
                int left = a.params[1] << 8;
                int top = a.params[2] << 8;
                int right = a.x;
                int bot = a.y;
                int width = b[2] - b[0];
                int heii2 = b[3] - b[1];
                int one2 = b[0];
                int two2 = b[1];
                int ter = heii2;
                // Quick rejection when the segment lies entirely on one side of the box
                if (left < one2 && right < one2 || top < two2 && bot < two2 || top > two2 + ter && bot > two2 + ter
                        || left > one2 + width && right > one2 + width
                        || MathUtil.collision(left, top, right, bot, one2, two2, width, ter) == 0)
                    return false;
                return true;
            } else
                return false;
        }
    }

    public static boolean collidesWithActor(Actor a, int[] b) {
        if (a == null || a.hitBox == null || b == null)
            return false;
        {
            char first2 = 2;
            if (a.type == first2 && a.params[0] != 7) {
                // The hit box is itself passed as an actor, so it registers only if it also has
                // type 2 and params[0] other than 7.
                return collidesWithBox(a.hitBox, b);
            } else
                return false;
        }
    }

    // Approximate distance without a square root (octagonal estimate)
    public static int estimateDistance(int v, int v1, int x, int y) {
        // Both differences are shifted right by 8, so the result is in whole units. The
        // subtraction binds before the shift.
        int dx2 = x - v >> 8;
        int dy2 = y - v1 >> 8;
        int dx = dx2;
        if ((dx == 0) && (dy2 == 0))
            return 0;
        int dy;
        {
            if (dx < 0)
                dx = -dx;
            if (dy2 < 0)
                dy = -dy2;
            else
                dy = dy2;
        }
        int dxy;
        dxy = dx > dy ? dy : dx;
        // Computes max + min - min/2 - min/4 + min/8, which is roughly max + 0.375·min. For dx =
        // dy = 100 this gives 200 - 50 - 25 + 12 = 137, against a true distance of about 141.
        return ((dx + dy) - (dxy >> 1)) - (dxy >> 2) + (dxy >> 3);
    }

    public static int distanceBetween(Actor a, Actor b) {
        return estimateDistance(a.x, a.y, b.x, b.y);
    }

    /**
     * Takes world coordinates and maps them to a cell 40 units on a side; for example, (85, 130)
     * on a 10-column map reads index 2 + 3·10 = 32. Points off the map return 2, the same value a
     * stored 1 gives.
     */
    public static int tileTypeAt(int x2, int y2) {
        if (x2 < 0 || x2 >= mapSize[2] || y2 < 0 || y2 >= mapSize[3])
            return 2;
        else
            return collision[(x2 / 40) + ((y2 / 40) * mapSize[0])] + 1;
    }

    public static int tileAt(int col, int row) {
        if (col < 0 || col >= mapSize[0] || row < 0 || row >= mapSize[1])
            return 2;
        else
            return collision[col + (row * mapSize[0])] + 1;
    }

    /**
     * Zeroes the cell, so tileAt reports 1 for it afterwards. It returns false without writing
     * when the cell is off the map.
     */
    public static boolean clearTile(int col, int row, int i) {
        if (col < 0 || col >= mapSize[0] || row < 0 || row >= mapSize[1])
            return false;
        else
            collision[col + (row * mapSize[0])] = 0;
        return true;
    }

    /**
     * Steps from row in increments of vy until Actor.isBlocking accepts the tile, and returns the
     * signed row distance. For example, starting at row 5 with vy = 1 and the first blocking tile
     * at row 8, it returns 3. It returns 0 if the scan leaves the checked range first.
     */
    public static int scanToBlock(int col, int row, int vy) {
        int cur = row + vy;
        while (!Actor.isBlocking(tileAt(col, cur))) {
            if (row < 0 || row >= mapSize[1])
                return 0;
            cur += vy;
            if (cur < 0 || cur >= mapSize[1])
                return 0;
        }
        return cur - row;
    }

    public static void setModeTwo() {
        // bloodMode 2 always pairs with modeOffset 0, and setModeOne pairs mode 1 with offset 16.
        bloodMode = 2;
        modeOffset = 0;
    }

    public static void setModeOne() {
        bloodMode = 1;
        modeOffset = 16;
    }

    public static void setStageFive(int a2) {
        deltaTime = 5;
    }

    public static void setState5() {
        subState = 2;
    }

    // Returns 1 when the bar is full, 0 when it is empty, 2 while still running
    public static int stepProgress(int c, int a, int b, int d) {
        // A restart happens only after a previous run finished. Before that, progress simply
        // continues from whatever value it holds.
        if (fullscreen) {
            progressStart = a;
            maxVolume = 100;
            progress = progressStart;
            fullscreen = false;
        }
        progress--;
        if (queryKeys(3, 16416))
            progress += d;
        if (progress >= maxVolume) {
            progress = maxVolume;
            fullscreen = true;
            return 1;
        }
        // Any value of 1 or below counts as empty and is snapped to 0, so the bar never reports 1
        // as a running value.
        if (progress <= 1) {
            progress = 0;
            fullscreen = true;
            return 0;
        }
        return 2;
    }

    public static void setRange(int a) {
        // brightness never drops below 1; a non-positive request turns the range off instead.
        if (a <= 0) {
            brightness = 1;
            rangeActive = false;
        } else {
            brightness = a;
            rangeActive = true;
        }
    }

    public static void resetRange() {
        brightness = 1;
        rangeActive = false;
    }

    /**
     * These predicates read cameraTargetX as a state code; updateSpawns uses jumping() to halve
     * spawn speeds.
     */
    static boolean canJumpFrom() {
        return cameraTargetX == 6;
    }

    static boolean idleOrWalking() {
        return cameraTargetX == 0 || cameraTargetX == 1;
    }

    static boolean isDashing() {
        return cameraTargetX == 3;
    }

    static boolean jumping() {
        return cameraTargetX == 4;
    }

    static boolean dead() {
        return cameraTargetX == 5;
    }

    static boolean inputAllowed() {
        return cameraTargetX == 7 || cameraTargetX == 8;
    }

    /**
     * Restarts the message display from tick 0 with fixed flags and a 24-step counter; only v is
     * stored.
     */
    private static void startMessage(String v, int offs, int off1) {
        messageTick = 0;
        messageText = v;
        messageFlags = 512;
        fire_counter = 24;
        messageOffset = 0;
    }

    // Splits packed animation data into per-frame blocks; each block ends with the offset of its command list
    private static void loadFrames(byte[] data) {
        // Byte 0 holds the animation count. Each animation starts with a 2-byte little-endian id,
        // a frame-count byte and two skipped bytes.
        int pos = 0;
        pos++;
        short animCount = (short) data[0];
        frameData = new byte[animCount][][];
        frameIds = new short[animCount];

        for (int anim = 0; anim < animCount; ++anim) {
            frameIds[anim] = (short) ((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
            pos += 2;
            byte frameCount = data[pos++];
            pos += 2;
            frameData[anim] = new byte[frameCount][];
            int[] bodyOffsets = new int[frameCount];

            for (int frame = 0; frame < frameCount; ++frame) {
                int start = pos;
                // Each frame header is a kind byte and one more byte; kinds 2 and 3 carry two
                // extra bytes, so the step list starts at offset 6 for them and at offset 4
                // otherwise.
                byte kind = data[pos++];
                ++pos;
                switch (kind) {
                    case 2:
                        pos += 2;
                        break;
                    case 3:
                        pos += 2;
                        break;
                    default:
                        break;
                }

                short stepCount = (short) ((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
                pos += 2;
                int bodyStart = pos;

                for (int step = 0; step < stepCount; ++step) {
                    // Each step is two skipped bytes, then a command count, then commands made of
                    // an op byte and its operands.
                    pos += 2;
                    byte commandCount = data[pos++];

                    for (int cmd = 0; cmd < commandCount; ++cmd) {
                        byte op = data[pos++];
                        // Because op is a signed byte, this branch covers ops 100 to 127. Their
                        // sizes come from commandSizes, which must hold an entry for every such op
                        // the data uses.
                        if (op >= 100) {
                            pos += lookupSpriteIndex(op);
                        } else {
                            switch (op) {
                                case 11:
                                case 12:
                                case 21:
                                case 31:
                                case 41:
                                    pos += 2;
                                    pos += 2;
                                    break;
                                case 22:
                                case 32:
                                case 42:
                                    ++pos;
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
                                    // Gives ops 34, 35 and 36 operands of 4, 6 and 8 bytes: ((op -
                                    // 34) % 3 + 1) · 2, plus 2.
                                    pos += ((op - 34) % 3 + 1 << 1) + 2;
                                    break;
                                case 37:
                                case 38:
                                case 39:
                                    // Gives ops 37, 38 and 39 operands of 2, 4 and 6 bytes, since
                                    // (op - 34) % 3 is 0, 1 and 2 for them.
                                    pos += (op - 34) % 3 + 1 << 1;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }

                int length = pos - start;
                // Two extra bytes are reserved so the step-list offset travels with the frame;
                // readers need it to skip the variable-length header.
                frameData[anim][frame] = new byte[length + 2];
                bodyOffsets[frame] = bodyStart - start;
                System.arraycopy(data, start, frameData[anim][frame], 0, length);
                frameData[anim][frame][length] = (byte) bodyOffsets[frame];
                frameData[anim][frame][length + 1] = (byte) (bodyOffsets[frame] >> 8);
            }
        }

    }

    static int lookupSpriteIndex(int op) {
        return commandSizes[op - 100];
    }

    public static void enterScreen() {
        int h = 480;
        int w = 800;
        int y2 = 0;
        int x2 = 0;
        // Switches layer 4 on over a fixed 800x480 viewport at the origin; leaveScreen undoes both
        // and clears the timer.
        MathUtil.enableLayer(4);
        MathUtil.setViewport(x2, y2, w, h);
        screenEntered = true;
        screenTimer = 0;
    }

    private static void leaveScreen() {
        MathUtil.disableLayer(4);
        MathUtil.resetViewport();
        screenEntered = false;
        screenTimer = 0;
    }

    // Scales the alpha of every non-transparent pixel of a frame by perc percent
    private static void fadeFrame(Font fontIn, int k, int perc) {
        // Works on font.pixels[0][k] as ARGB ints. Pixels whose RGB is 0xFF00FF are left
        // untouched, and every other pixel has its alpha scaled. For example, alpha 200 at perc 50
        // becomes 100, while the colour bits are kept.
        if (k < 0 || k > fontIn.glyphCount)
            return;
        Font font = fontIn;
        int frame = k;
        int px = 0;
        for (; px < font.pixels[0][frame].length; ++px)
            if (((font.pixels[0][frame][px]) & (0x00ffffff)) != (0x00ff00ff)) {
                int temp = ((font.pixels[0][frame][px] >> (0x18 & 0x1f)) & 0x000000ff);
                temp = temp * perc / 100;
                font.pixels[0][frame][px] &= 0x00ffffff;
                font.pixels[0][frame][px] |= (temp & (0x000000ff)) << (0x18 & 0x1f);
            }
    }

    public static void initBuffers(int modeIn, int act) {
        spawnMode = modeIn;
        selectedTab = act;
        spawnSpeeds = new int[act];
        spawnFrames = new byte[act];
        checkpoints = new int[act];
        spawnYs = new int[act];
        // Every slot starts free, so the first updateSpawns call places all of them.
        for (int b = 0; b < act; b++)
            checkpoints[b] = -1;
    }

    // Moves the background spawns and respawns those that left the visible area
    public static void updateSpawns() {
        // Offsets of 102400, 204800 and 307200 world units (400, 800 and 1200 after the >>8 scale)
        // set where spawns appear and how far outside the view they may drift.
        int a = 204800 / 2;
        int b = 204800;
        int c2 = a + b;
        if (spawnMode >= 0 && spawnMode <= 2) {
            int b2 = 0;
            for (; b2 < selectedTab; ++b2) {
                if (checkpoints[b2] == -1) {
                    // The sign of a random int picks the side: a new spawn appears between a and b
                    // beyond the right edge or before the left edge.
                    if (MathUtil.randomInt() >= 0)
                        checkpoints[b2] = MathUtil.randomRange(collisionRect[2] + a, collisionRect[2] + b);
                    else
                        checkpoints[b2] = MathUtil.randomRange(collisionRect[0] - b, collisionRect[0] - a);
                    if (spawnMode == 1) {
                        int maxSpeedHigh = -10240;
                        int maxSpeedLow = -3584;
                        // Shifting a negative speed right keeps its sign, so -10240 becomes -5120
                        // while jumping.
                        if (jumping()) {
                            maxSpeedHigh >>= 1;
                            maxSpeedLow >>= 1;
                        }
                        // Slots in the upper half by index get the faster speed, the lowest band
                        // (6/7 to the full height) and frame 0; the rest are slower, higher and
                        // use frame 1.
                        if (b2 > (selectedTab >> 1)) {
                            spawnSpeeds[b2] = maxSpeedHigh;
                            spawnYs[b2] = MathUtil.randomRange(collisionRect[3] * 6 / 7, collisionRect[3]);
                            spawnFrames[b2] = 0;
                        } else {
                            spawnSpeeds[b2] = maxSpeedLow;
                            spawnYs[b2] = MathUtil.randomRange(collisionRect[3] * 3 / 5, collisionRect[3] * 6 / 7);
                            spawnFrames[b2] = 1;
                        }
                    } else if (spawnMode == 0) {
                        spawnSpeeds[b2] = 3584;
                        spawnYs[b2] = MathUtil.randomRange(collisionRect[3] * 3 / 5, collisionRect[3] * 6 / 7);
                        spawnFrames[b2] = (byte) MathUtil.randomRange(0, 2);
                    } else if (spawnMode == 2) {
                        // In mode 2 the frame fixes the height and a base x: frames 21 and 22 sit
                        // a and a/2 past the right edge, and frames 20 and 23 use the right edge
                        // itself once they are moving.
                        checkpoints[b2] = collisionRect[2] - c2;
                        spawnFrames[b2] = (byte) MathUtil.randomRange(20, 23);
                        switch (spawnFrames[b2]) {
                            case 20:
                                spawnYs[b2] = 39168;
                                break;
                            case 21:
                                spawnYs[b2] = 38144;
                                checkpoints[b2] = collisionRect[2] + a;
                                break;
                            case 22:
                                spawnYs[b2] = 42240;
                                checkpoints[b2] = collisionRect[2] + (a >> 1);
                                break;
                            case 23:
                                spawnYs[b2] = 33792;
                                break;
                        }
                    }
                } else {
                    if (spawnMode == 2) {
                        int c3 = collisionRect[2];
                        switch (spawnFrames[b2]) {
                            case 21:
                                c3 = collisionRect[2] + a;
                                break;
                            case 22:
                                c3 = collisionRect[2] + (a >> 1);
                                break;
                        }
                        // Mode 2 ignores speeds and derives x from frame_counter, looping every
                        // 1600 units. For example, frame_counter 300 gives 600/3 = 200, so x is
                        // the base minus 200 << 8.
                        checkpoints[b2] = c3 - ((frame_counter << 1) / 3 % 1600 << 8);
                    } else
                        checkpoints[b2] += spawnSpeeds[b2];
                    // A slot that drifts more than c2 past either edge is freed and will be placed
                    // again on the next call.
                    if (checkpoints[b2] > collisionRect[2] + c2 || checkpoints[b2] < collisionRect[0] - c2)
                        checkpoints[b2] = -1;
                }
            }
        }
    }

    public static void drawSpawns(int spawnSpriteType) {
        for (int b = 0; b < selectedTab; ++b)
            if (checkpoints[b] != -1) {
                // Draws each live slot with its frame from fonts[spawnSpriteType], converting both
                // world coordinates through cellX and cellY.
                fonts[spawnSpriteType].drawFrame(MathUtil.graphics, spawnFrames[b], 0, cellX(checkpoints[b]), cellY(spawnYs[b]), 0);
            }
    }

    public static void markFlag(int index, boolean a) {
        // Only ever sets bits and never clears them. Java masks the shift count, so an index of 32
        // sets bit 0 again.
        if (a)
            if ((flagBits & (1 << index)) == 0)
                flagBits |= 1 << index;
    }

    public static void setSpeedLow() {
        // The two presets start activeEffects at opposite ends, 0 rising by 4 or 60 falling by 4.
        activeEffects = 0;
        effectStep = 4;
    }

    public static void setSpeedHigh() {
        activeEffects = 60;
        effectStep = -4;
    }

    private static void resetMode() {
        tintMode = 0;
        gravity = 0;
    }

    public static void setTintOne() {
        tintMode = 1;
        gravity = 0;
    }

    public static void setTintTwo() {
        tintMode = 2;
        gravity = 255;
    }

    public static void addQuad(int x, int y, int w, int h) {
        // Rectangles are kept only while a fade is active, so the fade and its markers belong
        // together.
        if (!controlsInverted)
            return;
        if (mapGrid == null) {
            mapGrid = new int[maxQuads][];
            cellSize = 0;
        }
        if (mapGrid[cellSize] == null)
            mapGrid[cellSize] = new int[4];
        mapGrid[cellSize][0] = x;
        mapGrid[cellSize][1] = y;
        mapGrid[cellSize][2] = w;
        mapGrid[cellSize][3] = h;
        ++cellSize;
    }

    public static void drawQuads(Graphics paramGraphics) {
        if (cellSize <= 0)
            return;
        int i = 0;
        while (i < cellSize) {
            int x = mapGrid[i][0];
            if (x < 0)
                x = 0;
            int y = mapGrid[i][1];
            if (y < 0)
                y = 0;
            int w = mapGrid[i][2];
            int h = mapGrid[i][3];
            // A zero-sized rectangle ends drawing for every entry after it as well, not just for
            // itself.
            if ((w == 0) || (h == 0))
                return;
            // Draws frame 5 of fonts[26] centred in the rectangle, after negative corners have
            // been clamped to 0.
            fonts[26].drawFrame(paramGraphics, 5, 0, x + (w >> 1), y + (h >> 1), 0);
            i++;
        }
    }

    public static void startFade(int a, boolean b) {
        // A new call takes effect only when no fade is running or when it reverses the direction;
        // repeated calls in the same direction keep the fade's progress.
        if (!controlsInverted || b != cursorVisible) {
            controlsInverted = true;
            // The duration a is split into 500-unit steps. For example, a = 2000 gives 4 steps of
            // 176 / 4 = 44.
            bandScale = a / 500;
            if (bandScale <= 0) {
                bandScale = 1;
            }
            fadeStep = 176 / bandScale;
            cursorVisible = b;
            if (cursorVisible) {
                fadeBand = 176;
                animTimer = a;
            } else {
                fadeBand = 0;
                animTimer = 0;
            }
        }
    }

    public static void updateFade() {
        if (cursorVisible) {
            // animTimer / 500 truncates toward zero, so fadeBand holds at 0 while animTimer lies
            // between -500 and 500 and turns negative only at -500 or below. That is when the fade
            // ends and the player's next state becomes 20.
            fadeBand = fadeStep * (animTimer / 500);
            if (fadeBand < 0) {
                fadeBand = 0;
                resetFade();
                player.nextState = 20;
            } else
                animTimer -= MathUtil.frameTime;
        } else {
            fadeBand = fadeStep * (animTimer / 500);
            // At full band the player's next state becomes 101, but the fade stays active with
            // fadeBand pinned at 176 until resetFade runs.
            if (fadeBand >= 176) {
                fadeBand = 176;
                player.nextState = 101;
            } else
                animTimer += MathUtil.frameTime;
        }
    }

    private static void drawBand(Graphics g, int color) {
        int h = 480;
        int w = 800;
        int y2 = 0;
        int x2 = 0;
        char e = 120;
        char f = 400;
        bandColor = color;
        // The 400x120 tile is refilled only when the colour changes, and is drawn in a 2x4 grid
        // that covers 800x480. Anchor 20 is TOP | LEFT.
        if (bandColor != bandColorPrev || bandImage == null) {
            bandImage = null;
            int numPixels = e * f;
            int[] pixels = new int[numPixels];
            while (numPixels > 0) {
                --numPixels;
                pixels[numPixels] = bandColor;
            }
            bandColorPrev = bandColor;
            bandImage = MathUtil.createRgbImage(pixels, f, e, true);
        }
        for (int i = 0; i < 2; ++i) {
            for (int j = 0; j < 4; ++j)
                MathUtil.drawImage(bandImage, x2 + i * f, y2 + j * e, 20);
        }
    }

    private static void drawClippedBand(Graphics g, int color, int x, int y, int w, int h) {
        bandColor = color;
        if (bandColor != bandColorPrev || bandImage == null) {
            bandImage = null;
            int numPixels = 120 * 400;
            int[] pixels = new int[numPixels];
            while (numPixels > 0) {
                --numPixels;
                pixels[numPixels] = bandColor;
            }
            bandColorPrev = bandColor;
            bandImage = MathUtil.createRgbImage(pixels, 400, 120, true);
        }
        // Adding one tile in each direction makes the grid cover w and h even when they are not
        // multiples of 400 and 120; the clip trims the excess.
        int iw = w / 400 + 1;
        int ih = h / 120 + 1;
        // Despite their names, in portrait these four hold clip x, y, width and height and restore
        // g directly. In landscape they hold the raw clip as y, x, height and width, which is the
        // argument order the restore passes to MathUtil.setClip.
        int oldY = GameConfig.landscape ? g.getClipY() : g.getClipX();
        int oldX = GameConfig.landscape ? g.getClipX() : g.getClipY();
        int oldH = GameConfig.landscape ? g.getClipHeight() : g.getClipWidth();
        int oldW = GameConfig.landscape ? g.getClipWidth() : g.getClipHeight();
        if (GameConfig.landscape)
            MathUtil.setClip(g, x, y, w, h);
        else
            g.setClip(x, y, w, h);
        int i = 0;
        while (i < ih) {
            int k = 0;
            for (; k < iw; k++) {
                MathUtil.drawImage(bandImage, x + k * 400, y + i * 120, 20);
            }
            i++;
        }
        if (GameConfig.landscape)
            MathUtil.setClip(g, oldY, oldX, oldH, oldW);
        else
            g.setClip(oldY, oldX, oldH, oldW);
    }

    private static void resetFade() {
        // Clearing the active flag stops addQuad recording, and dropping the image forces the next
        // band draw to rebuild it.
        controlsInverted = false;
        bandImage = null;
        bandColor = 0;
        bandScale = 0;
    }
}
