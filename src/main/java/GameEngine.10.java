/*
 * Static game core that holds the shared world state: an entity pool kept sorted by owner id,
 * three per-frame lists built from it, a tile map, input helpers, fade and transition state, and
 * parsed animation scripts. updateEntities compacts the pool when entitiesDirty is set. It then
 * fills drawEntities, ordered by isLowerPriority, createdObjects with type-2 entities, and
 * placedEntities with entities that pass canInteract. World coordinates are fixed-point with 8
 * fractional bits and become screen pixels by subtracting the layer 1 offset. Every key query goes
 * through checkFlags, which turns a bitmask into key codes.
 */
import javax.microedition.lcdui.Image;

public final class GameEngine extends MathUtil {

    static boolean enabled = true;
    /**
     * Entities whose ownerId equals that of this controller's target are left out by canInteract.
     */
    static Controller targetedMonster;
    public static Entity focusEntity;
    static int mode;
    public static Hud hud;
    public static Level level;
    public static int tick = 0;
    public static int[][] levelData = new int[20][];
    private static Image bufferImage = null;
    public static Image[] images;
    public static SoundPlayer[] sprites;
    public static MediaEngine mediaEngine;
    private static long lastTime;
    public static int step;
    private static boolean initialized;
    private static boolean started;
    static boolean visible;
    public static int[] hitbox;
    public static int currentState;
    /**
     * [0] and [1] are the map width and height in tiles; [2] and [3] are the pixel limits that
     * tileAtPixel checks before dividing by the 20-pixel tile size.
     */
    public static int[] mapSize;
    /**
     * Row-major tile cells at index x + y * mapSize[0], holding the tile kind minus one, since
     * both readers add 1.
     */
    private static byte[] mapArea;
    public static int[] waitTimes;
    public static int scrollPos;
    /**
     * Rectangle that canInteract tests against entity bounds.
     */
    public static int[] defenseBuffer;
    public static int activeSprites;
    /**
     * Holds at most 30 type-2 entities, in pool order, rebuilt by updateEntities.
     */
    public static Entity[] createdObjects;
    /**
     * Number of live slots at the front of entityPool; addEntity caps it at 1500.
     */
    public static int sortBufferSize;
    public static Entity[] entityPool;
    public static int activeObjects;
    public static Entity[] drawEntities;
    public static int loadedObjects;
    public static Entity[] placedEntities;
    private static MediaEngine secondaryMedia;
    public static boolean entitiesDirty;
    private static int heldKey;
    /**
     * With heldKey, this gates checkFlags mode 3: a hit counts only on heldKey while timer2 is
     * below 5.
     */
    private static int timer2;
    private static int delay;
    public static int flashMode;
    public static int jumpTimer;
    private static Image clipImage;
    private static int imageX;
    public static int darkLevel;
    public static int fadeMax;
    private static int fadeStart;
    private static boolean fadeDirection;
    public static boolean scaleEnabled;
    public static int difficulty;
    private static int textOffset;
    private static String text;
    private static int textOffset2;
    private static int textScroll;
    private static int textEnd;
    /**
     * Indexed [animation][frame]; each frame holds its raw script bytes plus a two-byte
     * little-endian body offset.
     */
    public static byte[][][] animData;
    public static short[] animIds;
    /**
     * Operand lengths for script opcodes 100 and above, indexed by opcode minus 100.
     */
    private static int[] animLengths;
    /**
     * Length of the running transition; startTransition uses 20 when given 0.
     */
    private static int transInduflated;
    private static boolean trans;
    private static boolean fadeLayerActive;
    private static int transFrom;
    private static int startIndex;
    private static boolean blacklistSave;
    private static boolean saveLoaded;
    private static byte[] saveData;
    private static int clipCount;
    private static boolean fadeFlag;
    private static boolean musicPlaying;
    private static boolean musicOn;
    private static boolean musicEnabled;

    /**
     * Types 0, 2 and 200–202, and entities sharing the target's owner id, are always rejected. Any
     * other entity must have neither state bit 0x8000 nor 0x20, and must have state bit 4 set or
     * bounds touching defenseBuffer. targetedMonster must be non-null when the default branch
     * runs.
     */
    static boolean canInteract(Entity a) {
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
                excluded = targetedMonster.target != null && a.ownerId == ((Entity) targetedMonster.target).ownerId;
                break;
        }
        if (excluded) {
            return false;
        }
        if ((a.state & 0x8000) == 0 && (a.state & 0x20) == 0) {
            return (a.state & 4) != 0 || rectIntersects(a.bounds, defenseBuffer);
        }
        return false;
    }

    // Rebuilds the monster, draw and interaction lists from the entity pool
    private static void updateEntities() {
        // The counters restart at zero because all three lists are rebuilt from scratch each call.
        activeObjects = 0;
        loadedObjects = 0;
        activeSprites = 0;
        Entity.sortEntities();
        clipCount = 0;
        if (entitiesDirty) {
            // Stable in-place compaction: live entries slide down to index p, and entries with
            // state bit 0x8000 are disposed and nulled. Their relative order is kept, so the
            // owner-id order that findEntityAt relies on survives.
            int p = 0;
            for (int k = 0; k < sortBufferSize; k++) {
                if ((entityPool[k].state & 0x8000) != 0) {
                    entityPool[k].dispose();
                    entityPool[k] = null;
                } else {
                    if (p != k) {
                        entityPool[p] = entityPool[k];
                        entityPool[k] = null;
                    }
                    p++;
                }
            }
            sortBufferSize = p;
        }
        entitiesDirty = false;
        boolean nearby = false;
        for (int i = 0; i < sortBufferSize; i++) {
            Entity a = entityPool[i];
            // Bounds must be fresh before canInteract and the other rectangle tests below read
            // them.
            a.computeBounds(3);
            if (a.type == 2) {
                if (activeSprites <= 29) {
                    // Position and count are both activeSprites, the end of the list.
                    insertEntity(createdObjects, a, activeSprites, activeSprites);
                    activeSprites++;
                }
            }
            if (isNearCamera(a)) {
                // Only the first qualifying type-1 entity near the camera sets nearby, and only
                // while Entity.phase is positive. If none is found, phase counts down toward 0
                // after the loop.
                if (Entity.phase > 0 && !nearby && a.type == 1 && a.isCollidable() && !Entity.isInactive(a)) {
                    nearby = true;
                    if (a.type == 1 && a.isExploding() && a.target != null && a.target.getCurrentFrame() == 44) {
                        a.removeOverlay();
                    }
                }
                if (activeObjects < 199) {
                    boolean placed = false;
                    // Insertion by priority: the entity goes before the first entry it ranks lower
                    // than, so the list stays ascending by direction and then posY. For example,
                    // with directions [1, 3], a new entity of direction 2 lands at index 1.
                    for (int k = 0; k < activeObjects; k++) {
                        if (isLowerPriority(a, drawEntities[k])) {
                            insertEntity(drawEntities, a, k, activeObjects);
                            activeObjects++;
                            placed = true;
                            break;
                        }
                    }
                    if (!placed) {
                        insertEntity(drawEntities, a, activeObjects, activeObjects);
                        activeObjects++;
                    }
                }
            } else if (a.type == 1 && a.isCollidable() && !a.isMovable() && a.isExploding()) {
                if (Entity.isInactive(a)) {
                    a.removeOverlay();
                } else {
                    int ty = MediaEngine.getLayerX(1);
                    int myY = a.posY;
                    // scrollPos is in pixels, so it is shifted to fixed-point before comparing
                    // with posX. Entities to its left get the overlay at layer x + 20 and others
                    // at layer x + 220. For example, a layer x of 100 gives 120, passed on as 120
                    // << 8 = 30720.
                    if (a.posX < (scrollPos << 8)) {
                        ty += 20;
                    } else {
                        ty += 220;
                    }
                    a.attachOverlay(44, (ty << 8), myY);
                    a.showOverlay();
                }
            }
            if (canInteract(a)) {
                if (loadedObjects < 449) {
                    // Type 103 entities, and type 7 entities with stats[1] equal to 18, are
                    // inserted at index 0, so they precede the appended ones in placedEntities.
                    if (a.type != 103 && (a.type != 7 || a.stats[1] != 18)) {
                        insertEntity(placedEntities, a, loadedObjects, loadedObjects);
                    } else {
                        insertEntity(placedEntities, a, 0, loadedObjects);
                    }
                    loadedObjects++;
                }
            }
        }
        if (!nearby) {
            if (Entity.phase <= 0) {
                Entity.phase = 0;
            } else {
                Entity.phase--;
            }
        }
    }

    // Binary search over the pool, which is kept sorted by owner id
    static Entity findEntityAt(int a) {
        // A negative id never matches.
        if (a < 0) {
            return null;
        }
        int i = 0;
        // With distinct non-negative ids sorted ascending, id a cannot sit past index a, so the
        // search range is cut there. For example, id 5 in [0, 2, 5] is at index 2.
        int j = MathUtil.min(sortBufferSize - 1, a);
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
        int x1 = GameEngine.toScreenX(clip[0]);
        int y1 = GameEngine.toScreenY(clip[1]);
        int w = clip[2] - clip[0] >> 8;
        int h = clip[3] - clip[1] >> 8;
        MathUtil.fillRect(MathUtil.graphics, x1, y1, w, h);
    }

    /**
     * Disposes the pooled entities, then nulls the first 1000 slots of Entity.pool and resets
     * Entity.entityCount.
     */
    private static void clearAll() {
        removeAll();
        for (int i = 0; i < 1000; i++) {
            Entity.pool[i] = null;
            Entity.entityCount = 0;
        }
    }

    /**
     * Every slot below sortBufferSize must be non-null, or dispose fails.
     */
    private static void removeAll() {
        for (int i = 0; i < sortBufferSize; i++) {
            entityPool[i].dispose();
            entityPool[i] = null;
        }
        sortBufferSize = 0;
    }

    /**
     * Compares by getDirection, then by posY. Full ties return false, so a new entity is placed
     * after existing equals.
     */
    static boolean isLowerPriority(Entity a, Entity b) {
        if (a.getDirection() < b.getDirection()) {
            return true;
        } else if (a.getDirection() == b.getDirection() && a.posY < b.posY) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Appends without re-sorting; once 1500 entries exist, the object is dropped.
     */
    static void addEntity(Entity object) {
        if (sortBufferSize < 1500) {
            entityPool[sortBufferSize] = object;
            sortBufferSize++;
        }
    }

    /**
     * Exchange sort ascending by ownerId that also swaps whenever slot i holds -1.
     */
    private static void sortEntities(int left) {
        for (int i = 0; i < sortBufferSize - 1; i++) {
            for (int j = i; j < sortBufferSize; j++) {
                if (entityPool[i].ownerId > entityPool[j].ownerId || entityPool[i].ownerId == -1) {
                    Entity tmp = entityPool[i];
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
    private static boolean checkFlags(int check, int flags) {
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
                if (MathUtil.isKeyHit(a[i]) && a[i] == heldKey && timer2 < 5) {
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
     * Mode 3: true only for a hit on heldKey while timer2 is below 5.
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
     * Only type-2 entities whose stats[0] is not 7 are tested. The segment runs from (stats[1],
     * stats[2]), whole units shifted to fixed-point, to the current position. It is rejected early
     * when both ends lie beyond the same edge; otherwise MathUtil.clipRect returning 0 counts as a
     * miss.
     */
    public static boolean entityHitsRect(Entity a, int[] bounds2) {
        if (a == null || bounds2 == null) {
            return false;
        }
        if (a.type != 2 || a.stats[0] == 7) {
            return false;
        }
        int sx = a.stats[1] << 8;
        int sy = a.stats[2] << 8;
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
        if (MathUtil.clipRect(sx, sy, px, py, bounds2[0], bounds2[1], sw, sh)
                == 0) {
            return false;
        }
        return true;
    }

    /**
     * Same type filter as entityHitsRect, but tests the entity's hitBox2 rectangle.
     */
    public static boolean entityHitsArea(Entity a, int[] bounds) {
        if (a == null || a.hitBox2 == null || bounds == null) {
            return false;
        }
        if (a.type != 2 || a.stats[0] == 7) {
            return false;
        }
        return (rectIntersects(a.hitBox2, bounds));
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

    public static int distanceBetween(Entity a, Entity b) {
        return GameEngine.distanceApprox(a.posX, a.posY, b.posX, b.posY);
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
        return mapArea[x + y * mapSize[0]] + 1;
    }

    public static int tileAt(int x, int y) {
        if (x < 0 || x >= mapSize[0] || y < 0 || y >= mapSize[1]) {
            return 2;
        }
        return mapArea[x + y * mapSize[0]] + 1;
    }

    /**
     * Sets the cell to 0, which tileAt then reads as 1. Out-of-range cells return false.
     */
    public static boolean clearTile(int x, int y, int type) {
        if (x < 0 || x >= mapSize[0] || y < 0 || y >= mapSize[1]) {
            return false;
        }
        mapArea[x + y * mapSize[0]] = 0;
        return true;
    }

    /**
     * Walks column a from row yFrom in steps of yTo until Entity.isWalkableKind accepts the tile,
     * then returns the row distance covered; 0 means the walk was abandoned.
     */
    public static int scanForSolid(int a, int yFrom, int yTo) {
        int If;
        for (If = yFrom + yTo; !Entity.isWalkableKind(tileAt(a, If)); ) {
            if (yFrom < 0 || yFrom >= mapSize[1]) {
                return 0;
            }
            If += yTo;
            if (If < 0 || If >= mapSize[0]) {
                return 0;
            }
        }
        return If - yFrom;
    }

    public static void setSpeedFast() {
        flashMode = 2;
        delay = 0;
    }

    public static void setSpeedSlow() {
        flashMode = 1;
        delay = 16;
    }

    public static void setJumpTimer(int value) {
        jumpTimer = 5;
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
        if (clipImage == null) {
            byte p = 80;
            byte q = 120;
            int[] rgb = new int[q * p];
            int j = rgb.length;
            while (j > 0) {
                rgb[--j] = color;
            }
            clipImage = MathUtil.createImage(rgb, q, p, true);
        }
        for (int x = 0; x < 2; x++) {
            for (int y = 0; y < 4; y++) {
                MathUtil.drawImage(clipImage, x * 120, y * 80, 20);
            }
        }
        clipImage = null;
    }

    // Returns 1 when the level reaches the maximum, 0 when it runs out, 2 while running
    public static int updateFade(int currentCount, int startLevel, int incrementSpeed, int maximum) {
        // A restart sets darkLevel to startLevel and fadeMax to 100. Each call then subtracts 1,
        // and a quick re-press of key 5 or 11 adds 15, a net gain of 14. For example, 90 with a
        // press becomes 104, which is clamped to 100 and returns 1.
        if (fadeDirection) {
            fadeStart = startLevel;
            fadeMax = 100;
            darkLevel = fadeStart;
            fadeDirection = false;
        }
        darkLevel--;
        if (checkFlags(3, 16416)) {
            darkLevel += 15;
        }
        if (darkLevel >= fadeMax) {
            darkLevel = fadeMax;
            fadeDirection = true;
            return 1;
        } else if (darkLevel <= 0) {
            darkLevel = 0;
            fadeDirection = true;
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
            scaleEnabled = false;
        } else {
            difficulty = value;
            scaleEnabled = true;
        }
    }

    public static void clearRepeat() {
        scaleEnabled = false;
        difficulty = 1;
    }

    private static int measureText(String text) {
        int w = 0;
        for (int i = 0; i < text.length() - 1; i++) {
            w += GameEngine.sprites[4].charWidth(text.charAt(i));
        }
        return w;
    }

    /**
     * Each predicate only compares currentState with fixed codes: 6; 0 or 1; 4; 3; 5; 7 or 8.
     */
    static boolean isStateResult() {
        return (currentState == 6);
    }

    static boolean isStatePlaying() {
        return (currentState == 0 || currentState == 1);
    }

    static boolean isStatePaused() {
        return (currentState == 4);
    }

    static boolean isStateIntro() {
        return (currentState == 3);
    }

    static boolean isStateEnding() {
        return (currentState == 5);
    }

    static boolean isStateOver() {
        return (currentState == 7 || currentState == 8);
    }

    /**
     * Restarts message scrolling from fixed start values.
     */
    private static void initMessage(String s, int from, int to) {
        textOffset = 0;
        text = s;
        textOffset2 = 212;
        textEnd = 24;
        textScroll = 0;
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
        GameEngine.startTransition(a, 0, 100, 0, 0, 240, 320);
    }

    /**
     * Negative durations are ignored. Opens layer 0, which endTransition closes and clears.
     */
    public static void startTransition(int duration, int from, int to, int clipX, int clipY, int clipW, int clipH) {
        if (duration < 0) {
            return;
        }
        if (duration == 0) {
            transInduflated = 20;
        } else {
            transInduflated = duration;
        }
        MathUtil.beginLayer(0);
        MathUtil.setClipRect(clipX, clipY, clipW, clipH);
        MathUtil.setLayerRange(from, to, 1);
        transFrom = 0;
        trans = true;
    }

    private static void endTransition() {
        MathUtil.endLayer(0);
        MathUtil.clearLayer();
        trans = false;
    }

    /**
     * Opens full-screen layer 4; endFadeIn closes and clears it.
     */
    public static void startFadeIn() {
        MathUtil.beginLayer(4);
        MathUtil.setClipRect(0, 0, 240, 320);
        fadeLayerActive = true;
        transFrom = 0;
    }

    private static void endFadeIn() {
        MathUtil.endLayer(4);
        MathUtil.clearLayer();
        fadeLayerActive = false;
        transFrom = 0;
    }

    /**
     * Drops any loaded save bytes and clears the save flags and start index.
     */
    private static void resetSaveState() {
        saveData = null;
        startIndex = 0;
        saveLoaded = false;
        blacklistSave = false;
    }
}
