/*
 * Holds the game's session state in static fields and drives it. resetState empties everything a
 * stage builds, from entity pools and sprite arrays to the camera, dialogs and map data. The two
 * menu handlers react to an integer event: 0 sets the screen up, 1 reads input each tick, 2 draws
 * and 3 clears a countdown. updateCamera moves screenX and screenY toward a target picked by the
 * view state mode2, clamps them to map and override limits, then adds any shake and writes
 * viewBounds and collisionBounds. drawScrollingMap reads the screenX and viewBounds that
 * updateCamera last wrote. Actor positions are fixed-point with 8 fractional bits, so >> 8 gives
 * pixels and << 8 converts back.
 */
import javax.microedition.lcdui.Image;

public final class World extends MathUtil implements Updatable
{
    static boolean active = true;
    private static boolean loaded;
    static Player player;
    static int tickCounter;
    static Actor boardSprite;
    static Actor panelSprite;
    public static Chaser camera;
    public static Actor playerSprite;
    public static DialogBox dialog;
    public static Actor cursor;
    public static int scrollStep = 0;
    /**
     * Rows of currentMap hold a fixed-point rectangle in [0..3] and a vertical offset in [4], read
     * by drawScrollingMap. Only the first levelIndex rows are used, and resetState(true) replaces
     * the array with 30 rows.
     */
    public static int[][] currentMap = new int[20][];
    public static int levelIndex;
    private static TextRenderer backgroundRenderer = null;
    public static TextRenderer[] renderers;
    public static Animator cursorSprite;
    private static int cursorTimer;
    private static long timePlayed;
    private static boolean gameActive;
    private static int levelTimer;
    /**
     * Set to 4 by both menu handlers when the flag 65536 is seen, together with a levelTimer
     * value.
     */
    public static int mode;
    public static final int[] HELP_SPRITE_LAYOUT;
    private static int scrollSpeed;
    private static Animator effects;
    public static final int[] STAGE_TABLE;
    public static int difficulty;
    /**
     * [0] and [1] cap the tile column and row that drawScrollingMap visits; [7] to [10] are the
     * camera's minimum X, maximum X, minimum Y and maximum Y in pixels.
     */
    public static int[] mapSize;
    private static TextRenderer[] tiles;
    public static final int[] mapTextLength;
    /**
     * A countdown stepped once per input tick: when it drops from 0 to below 0, sound 12 plays. A
     * value of -1 keeps it idle.
     */
    private static int currentItem;
    /**
     * View state that picks the camera behaviour in updateCamera; 8 is the temporary pan state set
     * by panToTarget.
     */
    public static int mode2;
    public static int screenX;
    public static int screenY;
    private static int highScore;
    private static int score;
    private static int bgScrollX;
    public static int bgOffsetY;
    public static int bgScrollSpeed;
    /**
     * Visible rectangle in fixed-point units as minX, minY, maxX, maxY, rewritten on every
     * updateCamera call.
     */
    public static int[] viewBounds;
    /**
     * A wider rectangle around the view, rewritten with viewBounds on every updateCamera call.
     */
    public static int[] collisionBounds;
    /**
     * Camera-limit overrides in the order minX, minY, maxX, maxY; a zero entry means no override
     * for that side.
     */
    public static int[] camBounds;
    /**
     * View state that the pan in state 8 returns to once the target is reached.
     */
    private static int returnViewState;
    private static Actor panTarget;
    private static int panSpeed;
    /**
     * setShake only stores a new offset while this is zero or below, so an active shake can't be
     * replaced.
     */
    private static int shakeDuration;
    private static int shakeX;
    private static int shakeY;
    /**
     * Working limits that updateCamera recomputes from mapSize and camBounds on every call.
     */
    private static int camMinX;
    private static int camMinY;
    private static int camMaxX;
    private static int camMaxY;
    static int followOffsetY;
    static int followOffsetX;
    /**
     * While positive, view state 1 always follows the player horizontally. updateCamera lowers it
     * by one per call with a floor of 0, and a pan that ends in state 1 sets it to 32.
     */
    public static int catchUpTimer;
    public static int cachedSpriteCount;
    /**
     * resetState clears exactly 30 slots here, 200 in effectSprites and 450 in decorSprites, so
     * any non-null array must be at least that long.
     */
    public static Actor[] activeSprites;
    public static int sceneStep;
    public static int sceneTimer;
    public static int hudCounter;
    public static Actor[] effectSprites;
    public static int dynamicCount;
    public static Actor[] decorSprites;
    static boolean cameraLocked;
    private static Animator dialogAnimator;
    static int cursorRow;
    static int cursorColumn;
    static int selectedEntry;
    private static Image backgroundImage;
    private static int fadeStep;
    private static int fadeStep2;
    private static boolean hudVisible;
    public static boolean slowMotion;
    /**
     * Divisor used whenever slowMotion is set; it must then be non-zero, or clampStep and the
     * scrolling view states throw ArithmeticException.
     */
    public static int slowFactor;
    private static int tintColor;
    public static int tintLevel;
    public static byte[][][] collisionData;
    public static short[] colHeights;
    public static Dialog dialog2;
    private static boolean refreshPending;
    private static int weaponType;
    public static int unpackStride;
    public static int[] mapData;
    private static int[] mapOffsets;
    private static byte[] unpackBuffer;
    private static int[] mapDimensions;
    private static int flagBits;
    public static int gameVar;
    private static int isoRow;
    private static Animator bossSprite;
    static Animator bossSpriteAlt;
    static int msgState;
    static int msgStateMax;
    public static boolean autoFire;
    public static boolean autoMode;
    private static int stageEndTimer;
    private static int musicState;
    static boolean stageReady;

    /**
     * Returns the session to an empty stage. Passing path as true also clears the actor cache,
     * collision data, dialog2 and the map list, and allocates a fresh 30-row currentMap. Passing
     * false keeps those so the same stage data can be reused.
     */
    private static void resetState(boolean path)
    {
        // player is set to null further down, so a forced state has to be ended here while the
        // object is still reachable.
        if(player != null && player.forced)
        {
            player.endState();
        }
        Actor.alertFlag = false;
        Actor.score = Actor.spawnCount = Actor.aimY = 0;
        Actor.allowMove = false;
        if(path)
        {
            Actor.clearCache();
        }
        highScore = score = 0;
        Player.hitPending = false;
        Player.anchor = 0;
        Player.autoReset = true;
        Player.autoRun = true;
        weaponType = -1;
        unpackStride = 0;
        mapDimensions = null;
        unpackBuffer = null;
        mapData = null;
        mapOffsets = null;
        cursorSprite = null;
        selectedEntry = -1;
        hudVisible = true;
        sceneTimer = 0;
        sceneStep = 0;
        player = null;
        camera = null;
        boardSprite = null;
        panelSprite = null;
        msgState = -1;
        msgStateMax = 3;
        cursor = null;
        dialogAnimator = null;
        hudCounter = 0;
        bossSprite = null;
        bossSpriteAlt = null;
        gameVar = 0;
        isoRow = 0;
        tintColor = 0xffffff;
        tintLevel = 0;
        // The dialog is reset and its sprites cleared before the reference is dropped, so nothing
        // it drew stays registered.
        if(dialog != null)
        {
            dialog.reset();
            DialogBox.clearSprites();
            dialog = null;
        }
        scrollStep = 0;
        catchUpTimer = 0;
        gameVar = 0;
        resetHud();
        clearShake();
        clearTransition();
        stageReady = false;
        Actor.clearQueue();
        // The loop bounds are fixed capacities rather than array lengths, so a shorter array
        // throws ArrayIndexOutOfBoundsException.
        if(effectSprites != null)
        {
            for(int k = 0; k < 200; k++)
            {
                if(effectSprites[k] != null)
                {
                    effectSprites[k] = null;
                }
            }
        }
        dynamicCount = 0;
        if(decorSprites != null)
        {
            for(int k = 0; k < 450; k++)
            {
                if(decorSprites[k] != null)
                {
                    decorSprites[k] = null;
                }
            }
        }
        cachedSpriteCount = 0;
        if(activeSprites != null)
        {
            for(int k = 0; k < 30; k++)
            {
                if(activeSprites[k] != null)
                {
                    activeSprites[k] = null;
                }
            }
        }
        screenX = screenY = 0;
        Actor.phase = 0;
        if(path)
        {
            collisionData = null;
            colHeights = null;
            dialog2 = null;
            currentMap = null;
            levelIndex = 0;
            currentMap = new int[30][];
        }
        bgScrollX = 0;
        bgOffsetY = 0;
        // Each pooled entry up to the old entityCount is reset and unlinked with index -1 before
        // the pool is swapped for a fresh 1000-slot array. entityCount is zeroed only afterwards,
        // because the loop still needs the old count.
        for(int i = 0; i < Actor.entityCount; i++)
        {
            Actor.pool[i].reset();
            (Actor.pool[i]).index = -1;
        }
        Actor.pool = null;
        Actor.pool = new Waypoint[1000];
        Actor.entityCount = Actor.effectTimer = 0;
        Actor.blocked = false;
        resetShake();
        Actor.enabled = true;
        flagBits = 0;
        resetTint();
        backgroundImage = null;
        fadeStep = fadeStep2 = 0;
        Actor.debugMode = false;
        stageEndTimer = 0;
        MathUtil.reset();
    }

    /**
     * True for camera types 0, 1, 2 and 4. Called with mapTextLength[difficulty], it decides
     * whether tile layer 0 is left unpositioned by updateCamera and unreset by updateTileLayers.
     */
    public static boolean hasFixedCamera(int camType)
    {
        switch(camType)
        {
            case 0:
            case 1:
            case 2:
            case 4:
                return true;
        }
        return false;
    }

    /**
     * Has two paths. When dialog2 is an open kind-9 dialog and bgScrollSpeed is non-zero, in
     * difficulty 0 or hard mode, only a wrapping background strip is drawn and bgScrollX advances.
     * Otherwise each map region that meets the view gets a parallax background and then tile
     * layers 1 and 2.
     */
    private static void drawScrollingMap()
    {
        // parallax divisor for the background scroll
        int layer = 5;
        if(isHardMode())
        {
            layer = 1;
        }
        if(dialog2 != null && dialog2.isOpen() && bgScrollSpeed != 0 && (difficulty == 0 && dialog2.kind == 9 || isHardMode() && dialog2.kind == 9))
        {
            // The vertical position starts at bgOffsetY. When that is positive, screenY is added
            // and the horizontal position follows screenX instead of the self-advancing bgScrollX.
            int x = bgOffsetY;
            int y = bgScrollX;
            if(bgOffsetY > 0)
            {
                x += screenY;
                y = screenX;
            }
            ((TextRenderer) (null)).drawRegion(MathUtil.graphics, 0, -y % 400, -x, 0, 240, 320, 20);
            ((TextRenderer) (null)).drawRegion(MathUtil.graphics, 0, 400 - y % 400, -x, 0, 240, 320, 20);
            // The early return skips the tile layers entirely while this strip mode is active.
            bgScrollX += bgScrollSpeed;
            return;
        }
        for(int i = 0; i < levelIndex; i++)
        {
            // Regions outside the view rectangle are skipped, which keeps drawing cost tied to
            // what is visible.
            if(!MathUtil.rectsIntersect(currentMap[i], viewBounds))
            {
                continue;
            }
            int sx = currentMap[i][0] >> 8;
            int sy = currentMap[i][1] >> 8;
            int bw = (currentMap[i][2] >> 8) - sx;
            int bh = (currentMap[i][3] >> 8) - sy;
            int dx = toTileX(currentMap[i][0]);
            int dy = toTileY(currentMap[i][1]);
            // With layer 5 and screenX 1250, offX is -(250 % 400) = -250. The second copy then
            // lands at 150, so two 400-pixel copies cover the 400-pixel-wide clip.
            int offX = -screenX / layer % 400;
            int offY = -currentMap[i][4];
            int offX2 = -screenX / layer % 400 + 400;
            // Clipping to the region stops the background from spilling outside it; the clip is
            // restored to the full 400 by 240 screen right after.
            MathUtil.setClipRect(dx, dy, bw, bh);
            ((TextRenderer) (null)).drawRegion(MathUtil.graphics, 0, offX, offY, 0, 240, 320, 20);
            // The second background copy is drawn only when it actually overlaps the region
            // rectangle.
            if(rectsOverlap(dx, dy, dx + bw, dy + bh, offX2, offY, offX2 + 400, offY + 240))
            {
                ((TextRenderer) (null)).drawRegion(MathUtil.graphics, 0, offX2, offY, 0, 240, 320, 20);
            }
            MathUtil.setClipRect(0, 0, 400, 240);
            int h = bh;
            int w = bw;
            int pixelY1 = sy;
            int pixelX1 = sx;
            // Regions are turned into 20-pixel tile indices. The inclusive loops visit one extra
            // row and column so a partly covered tile at the far edge is still drawn.
            int tileY1 = pixelY1 / 20;
            int tileX1 = pixelX1 / 20;
            int tileY2 = tileY1 + h / 20;
            int tileX2 = tileX1 + w / 20;
            // Clamping to mapSize[0] - 1 and mapSize[1] - 1 keeps the tile lookup inside the map.
            if(tileX2 > mapSize[0] - 1)
            {
                tileX2 = mapSize[0] - 1;
            }
            if(tileY2 > mapSize[1] - 1)
            {
                tileY2 = mapSize[1] - 1;
            }
            for(int layerIdx = 1; layerIdx < 3; layerIdx++)
            {
                // tx runs over tile rows (tileY1 to tileY2) and ty over tile columns, and they are
                // passed to the tile calls in that order.
                for(int tx = tileY1; tx <= tileY2; tx++)
                {
                    for(int ty = tileX1; ty <= tileX2; ty++)
                    {
                        int langIdx = 0;
                        int tileIdx = 0;
                        int tileId = Animator.tileAt(layerIdx, ty, tx);
                        // Tile id 255 is never drawn.
                        if(tileId == 255)
                        {
                            continue;
                        }
                        int screenPixX = ty * 20 - Animator.offsetX(1);
                        int screenPixY = tx * 20 - Animator.offsetY(1);
                        // Tiles lying wholly outside the 400 by 240 screen, with one tile of
                        // slack, are culled before the flags lookup.
                        if(screenPixX > 400 || screenPixX < -20 || screenPixY > 240 || screenPixY < -20)
                        {
                            continue;
                        }
                        int flags = Animator.tileFlags(layerIdx, ty, tx);
                        // flipped tiles are drawn shifted by one tile
                        if((flags & 1) != 0)
                        {
                            langIdx += 20;
                        }
                        if((flags & 2) != 0)
                        {
                            tileIdx += 20;
                        }
                        tiles[layerIdx].drawTile(MathUtil.graphics, tileId, screenPixX + langIdx, screenPixY + tileIdx, flags);
                    }
                }
            }
        }
    }

    /**
     * Resets tile layers from var up to 3. Layer 0 is skipped under a fixed camera type, matching
     * updateCamera, which leaves layer 0 unpositioned in that case.
     */
    private static void updateTileLayers()
    {
        int var = 0;
        if(hasFixedCamera(mapTextLength[difficulty]))
        {
            var = 1;
        }
        for(int layer = var; layer < 4; layer++)
        {
            Animator.resetLayer(layer);
        }
    }

    /**
     * Per-event handler for the main menu. Event 0 loads HELP_SPRITE_LAYOUT into ActorTable and is
     * the only place here that sets loaded. Event 1 moves the selection, toggles autoFire or
     * autoMode, or leaves with mode 4. Event 2 draws.
     */
    private void handleMenuEvent(int event)
    {
        if(event == 0)
        {
            startScene(2, -1, false);
            cursorTimer = 1;
            timePlayed = 0L;
            gameActive = true;
            ActorTable.load(-1, HELP_SPRITE_LAYOUT, HELP_SPRITE_LAYOUT.length);
            ActorTable.startRow(-1, 22, 0);
            scrollSpeed = 2;
            ActorTable.selectedIndex = -1;
            loaded = true;
        }
        if(event == 3)
        {
            currentItem = -1;
            // Sound 0 plays again when the countdown is cleared, but only with musicState 1,
            // autoFire on and autoMode off.
            if(musicState == 1 && autoFire && !autoMode)
            {
                playSound(0, 0x0);
            }
        }
        if(event == 1)
        {
            // The pre-decrement happens only when currentItem is non-negative, so -1 stays put and
            // the sound fires once, on the tick the count passes zero.
            if(currentItem >= 0 && --currentItem < 0)
            {
                playSound(12, 0x1);
            }
            if(checkFlags(1, 3332))
            {
                playSound(20, 0x1);
            }
            ActorTable.moveSelection();
            if(checkFlags(1, 49184))
            {
                // Entries are compared on their low 28 bits only. selectedIndex must be a valid
                // entry while this flag is set, and it is reset to -1 once the choice is handled.
                if((ActorTable.entries[ActorTable.selectedIndex] & 0xfffffff) == 183)
                {
                    autoFire = !autoFire;
                    if(autoFire)
                    {
                        playSound(0, 0x0);
                    } else
                    if(Animator.getState(0) == 0 && Animator.isReady(0))
                    {
                        Animator.trigger(0);
                    }
                } else
                if((ActorTable.entries[ActorTable.selectedIndex] & 0xfffffff) == 184)
                {
                    autoMode = !autoMode;
                    // Order matters: autoMode has already been flipped, so each branch sees the
                    // new autoMode together with the current autoFire.
                    if(autoMode && !autoFire)
                    {
                        playSound(12, 0x1);
                    } else
                    if(autoMode && autoFire)
                    {
                        Animator.trigger(0);
                        // Starting the 3-tick countdown means sound 12 plays three input ticks
                        // after both options are on.
                        currentItem = 3;
                    } else
                    if(!autoMode && autoFire)
                    {
                        musicState = 0;
                    } else
                    if(Animator.getState(0) == 0 && Animator.isReady(0) && !autoFire)
                    {
                        Animator.trigger(0);
                    }
                }
                releaseSelection(0x1);
                ActorTable.selectedIndex = -1;
            } else
            if(checkFlags(1, 65536))
            {
                playSound(21, 0x1);
                mode = 4;
                levelTimer = 8;
                if(musicState == 1 && autoFire && !autoMode)
                {
                    Animator.trigger(0);
                }
            }
            checkFlag(true);
        }
        if(event == 2)
        {
            // Drawing is skipped only when neither gameActive nor MathUtil.ready is set.
            if(!gameActive && !MathUtil.ready)
            {
                return;
            }
            releaseResources();
            ActorTable.drawIconLabel(9, 3, 1, 0, 0);
            ActorTable.drawRow(21);
        }
    }

    /**
     * Same flow as handleMenuEvent, except for these points. Turning autoFire on plays sound 7.
     * Only animator state 7 is re-triggered. musicState is ignored. Leaving sets levelTimer to 13.
     * Event 2 fills a background rectangle instead of releasing resources, and draws row 22.
     */
    private void handleOptionsEvent(int event)
    {
        if(event == 0)
        {
            startScene(2, -1, false);
            cursorTimer = 1;
            timePlayed = 0L;
            gameActive = true;
            ActorTable.load(-1, HELP_SPRITE_LAYOUT, HELP_SPRITE_LAYOUT.length);
            ActorTable.startRow(-1, 22, 0);
            scrollSpeed = 2;
            ActorTable.selectedIndex = -1;
        }
        if(event == 3)
        {
            currentItem = -1;
        }
        if(event == 1)
        {
            if(currentItem >= 0 && --currentItem < 0)
            {
                playSound(12, 0x1);
            }
            if(checkFlags(1, 3332))
            {
                playSound(20, 0x1);
            }
            ActorTable.moveSelection();
            if(checkFlags(1, 49184))
            {
                if((ActorTable.entries[ActorTable.selectedIndex] & 0xfffffff) == 183)
                {
                    autoFire = !autoFire;
                    if(autoFire)
                    {
                        playSound(7, 0x1);
                    } else
                    if(Animator.getState(0) == 7 && Animator.isReady(0))
                    {
                        Animator.trigger(0);
                    }
                } else
                if((ActorTable.entries[ActorTable.selectedIndex] & 0xfffffff) == 184)
                {
                    autoMode = !autoMode;
                    if(autoMode && !autoFire)
                    {
                        playSound(12, 0x1);
                    } else
                    if(autoMode && autoFire)
                    {
                        Animator.trigger(0);
                        currentItem = 3;
                    }
                }
                releaseSelection(0x1);
                ActorTable.selectedIndex = -1;
            } else
            if(checkFlags(1, 65536))
            {
                playSound(21, 0x1);
                mode = 4;
                levelTimer = 13;
            }
            checkFlag(true);
        }
        if(event == 2)
        {
            if(!gameActive && !MathUtil.ready)
            {
                return;
            }
            MathUtil.fillRect(0, 0, 400, 240, 0, 12102574, 32);
            ActorTable.drawIconLabel(9, 3, 1, 0, 0);
            ActorTable.drawRow(22);
        }
    }

    /**
     * Values of 15 and above are ignored. Whenever the current state is 3, the follow offsets are
     * cleared before the switch, even if the new value is 3 again.
     */
    public static void setViewState(int value)
    {
        if(value >= 15)
        {
            return;
        }
        if(mode2 == 3)
        {
            followOffsetY = 0;
            followOffsetX = 0;
        }
        mode2 = value;
    }

    /**
     * A null target is ignored. Otherwise the current state is saved for the return, and a speed
     * of zero or less falls back to 10 pixels per step.
     */
    public static void panToTarget(Actor target, int speed)
    {
        if(target != null)
        {
            returnViewState = mode2;
            panTarget = target;
            mode2 = 8;
            if(speed > 0)
            {
                panSpeed = speed;
                return;
            }
            panSpeed = 10;
        }
    }

    public static int getViewState()
    {
        return mode2;
    }

    public static void clearShake()
    {
        shakeDuration = 0;
        shakeX = 0;
        shakeY = 0;
    }

    public static void setShake(int offsetX, int offsetY, int duration)
    {
        if(shakeDuration <= 0)
        {
            shakeX = offsetX;
            shakeY = offsetY;
            shakeDuration = duration;
        }
    }

    /**
     * Call once per tick before drawing: the chosen view state moves screenX and screenY, and the
     * result is then clamped, shaken and copied into the layer positions and the two bounds
     * arrays.
     */
    public static void updateCamera()
    {
        switch(mode2)
        {
            case 0:
                // State 0 centres the player on the 400 by 240 view at once, then switches to
                // state 11, 10 or 1 and clears the camBounds overrides.
                int zoomX = (player.posX >> 8) - 200;
                int zoomY = (player.posY >> 8) - 120;
                screenX = zoomX;
                screenY = zoomY;
                if(isHardMode())
                {
                    setViewState(11);
                } else
                if(Actor.isTestMode())
                {
                    setViewState(10);
                } else
                {
                    setViewState(1);
                }
                resetBounds(camBounds);
                break;

            case 3:
            case 4:
            case 6:
            case 13:
                // Target offsets by state: the default is (200, 216), states 4 and 6 use (200,
                // 120) and state 13 uses (100, 120). Non-zero follow offsets replace either axis.
                int oy = 216;
                int ox = 200;
                if(mode2 == 6)
                {
                    oy = 120;
                    ox = 200;
                } else
                if(mode2 == 13)
                {
                    ox = 100;
                    oy = 120;
                } else
                if(mode2 == 4)
                {
                    oy = 120;
                }
                if(followOffsetY != 0)
                {
                    oy = followOffsetY;
                }
                if(followOffsetX != 0)
                {
                    ox = followOffsetX;
                }
                int tx = (player.posX >> 8) - ox;
                int ty = (player.posY >> 8) - oy;
                int mx = tx - screenX;
                int my = ty - screenY;
                // Eases toward the target. With target 500 and screenX 400, clampStep(100, 30)
                // returns 30, so screenX becomes 430.
                screenX += clampStep(mx, 30);
                screenY += clampStep(my, 30);
                break;

            case 12:
                if(dialog2 != null && dialog2.isOpen())
                {
                    // With the dialog open, the camera follows with the player 100 pixels from the
                    // left edge, or 300 when flag bit 1 is set.
                    tx = (player.posX >> 8) - 100;
                    ty = (player.posY >> 8) - 180;
                    if((((Actor) (player)).flags & 1) != 0)
                    {
                        tx = (player.posX >> 8) - 300;
                    }
                    mx = tx - screenX;
                    my = ty - screenY;
                    screenX += clampStep(mx, 30);
                    screenY += clampStep(my, 30);
                    break;
                }
                ty = (player.posY >> 8) - 180;
                my = ty - screenY;
                // Otherwise the view scrolls on its own at 2304 fixed-point units, 9 pixels per
                // tick, negated when the player is flipped. It switches to the player's own velX
                // once its magnitude is under 1024.
                int vel = 2304;
                if(player.isFlipped())
                {
                    vel = -2304;
                }
                if(1024 > MathUtil.abs(((Actor) (player)).velX))
                {
                    vel = ((Actor) (player)).velX;
                }
                if(slowMotion)
                {
                    vel /= slowFactor;
                }
                screenX += vel >> 8;
                screenY += clampStep(my, 4);
                break;

            case 14:
                if(dialog2 != null && dialog2.isOpen())
                {
                    // Same as state 12, but it tracks player.leader, and its self-scroll always
                    // uses the leader's velocity with a vertical cap of 30.
                    tx = (player.leader.posX >> 8) - 100;
                    ty = (player.leader.posY >> 8) - 180;
                    mx = tx - screenX;
                    my = ty - screenY;
                    screenX += clampStep(mx, 30);
                    screenY += clampStep(my, 30);
                    break;
                }
                ty = (player.leader.posY >> 8) - 180;
                my = ty - screenY;
                vel = ((Actor) (player.leader)).velX;
                if(slowMotion)
                {
                    vel /= slowFactor;
                }
                screenX += vel >> 8;
                screenY += clampStep(my, 30);
                break;

            case 1:
                // The default follow state. The target sits 200 pixels right of the left edge, or
                // 300 with flag bit 1, and 180 pixels below the top.
                tx = (player.posX >> 8) - 200;
                ty = (player.posY >> 8) - 180;
                if((((Actor) (player)).flags & 1) != 0)
                {
                    tx = (player.posX >> 8) - 300;
                }
                if(player.state == 9 && difficulty == 5)
                {
                    ty -= 70;
                }
                if(player.target != null)
                {
                    // keep both the player and its target in view when they are close
                    if(MathUtil.abs(player.posX - player.target.posX) <= 102400)
                    {
                        tx = ((player.posX >> 8) + (player.target.posX >> 8) >> 1) - 200;
                    }
                    if(MathUtil.abs(player.posY - player.target.posY) <= 61440)
                    {
                        ty = ((player.posY >> 8) + (player.target.posY >> 8) >> 1) - 120;
                        ty -= 40;
                    }
                }
                // Horizontal step cap: 10 by default, 30 in the listed states, and 8 when the
                // lookahead flags are held during states 6 and 11.
                int tw = 10;
                if(player.state == 12 || player.state == 20 || player.state == 40 || player.state == 41 || player.state == 42)
                {
                    tw = 30;
                }
                if(player.state == 6 || player.state == 11)
                {
                    switch(player.direction)
                    {
                        case 2:
                            if(checkFlags(0, 4112))
                            {
                                tx = (player.posX >> 8) - 350;
                                tw = 8;
                            }
                            break;

                        case 4:
                            if(checkFlags(0, 8256))
                            {
                                tx = (player.posX >> 8) - 50;
                                tw = 8;
                            }
                            break;
                    }
                }
                mx = tx - screenX;
                my = ty - screenY;
                // Horizontal following only happens under one of these conditions; otherwise
                // screenX stays put while the player moves within the view.
                if(checkFlags(0, 13018) || player.target != null || player.state == 6 || player.state == 11 || (player.state == 9 && dialog2 == null) || player.state == 22 || player.state == 23 || player.state == 27 || isGameOverMode() || catchUpTimer > 0)
                {
                    if(dialog != null && dialog.hasNoDelay())
                    {
                        // A cap of 0 makes clampStep return 0, which freezes horizontal movement
                        // for this tick.
                        tw = 0;
                    }
                    if(!cameraLocked || dialog2 == null || player.isSelectable())
                    {
                        screenX += clampStep(mx, tw);
                    }
                }
                // The timer is stepped down even when no catch-up occurred, and is floored at
                // zero.
                catchUpTimer--;
                if(catchUpTimer < 0)
                {
                    catchUpTimer = 0;
                }
                // Vertical movement is always applied, capped at 4 pixels per tick.
                screenY += clampStep(my, 4);
                break;

            case 8:
                if(panTarget == null)
                {
                    break;
                }
                if(panTarget == playerSprite)
                {
                    // When panning to playerSprite, the target is shifted 50 pixels right and 44
                    // pixels up from centre.
                    tx = (panTarget.posX >> 8) - 200 + 50;
                    ty = (panTarget.posY >> 8) - 120 - 44;
                } else
                {
                    tx = (panTarget.posX >> 8) - 200;
                    ty = (panTarget.posY >> 8) - 120;
                }
                tx = clampValue(tx, mapSize[7], mapSize[8]);
                ty = clampValue(ty, mapSize[9], mapSize[10]);
                mx = tx - screenX;
                my = ty - screenY;
                screenX += clampStep(mx, panSpeed);
                screenY += clampStep(my, panSpeed);
                // The pan ends when both axes are closer than panSpeed. A target of kind 0 forces
                // a return to state 1, and a return to state 1 starts a 32-tick catch-up.
                if(MathUtil.abs(tx - screenX) < panSpeed && MathUtil.abs(ty - screenY) < panSpeed)
                {
                    if(((Actor) (panTarget)).kind == 0)
                    {
                        returnViewState = 1;
                    }
                    if(returnViewState == 1)
                    {
                        catchUpTimer = 32;
                    }
                    setViewState(returnViewState);
                    if(panTarget != null)
                    {
                        panTarget = null;
                    }
                }
                break;

            case 9:
                // Plain scrolling by scrollStep pixels per tick with no target.
                screenX += scrollStep;
                break;

            case 10:
                // Pins the view 40 pixels left of playerSprite and 240 pixels above it.
                screenX = (playerSprite.posX >> 8) - 40;
                screenY = (playerSprite.posY >> 8) - 240;
                break;
        }
        // Limits start from the map extents on every call, so overrides removed from camBounds
        // take effect on the next tick.
        camMinX = mapSize[7];
        camMinY = mapSize[9];
        camMaxX = mapSize[8];
        camMaxY = mapSize[10];
        // States 2, 6 and 8 ignore the overrides. Each non-zero override is clamped into the map
        // extents before use.
        if(mode2 != 2 && mode2 != 6 && mode2 != 8)
        {
            if(camBounds[0] != 0)
            {
                camMinX = clampValue(camBounds[0], mapSize[7], mapSize[8]);
            }
            if(camBounds[1] != 0)
            {
                camMinY = clampValue(camBounds[1], mapSize[9], mapSize[10]);
            }
            if(camBounds[2] != 0)
            {
                camMaxX = clampValue(camBounds[2], mapSize[7], mapSize[8]);
            }
            if(camBounds[3] != 0)
            {
                camMaxY = clampValue(camBounds[3], mapSize[9], mapSize[10]);
            }
        }
        // Shake is added after clamping, so it can push the view past the camera limits.
        screenX = clampValue(screenX, camMinX, camMaxX) + shakeX;
        screenY = clampValue(screenY, camMinY, camMaxY) + shakeY;
        int x2 = screenX;
        int y2 = screenY;
        // Layer 0 follows the camera only for non-fixed camera types, and layer 2 is left alone
        // for camera type 3.
        if(!hasFixedCamera(mapTextLength[difficulty]))
        {
            Animator.setLayerPos(0, x2, y2);
        }
        Animator.setLayerPos(1, screenX, screenY);
        if(mapTextLength[difficulty] != 3)
        {
            Animator.setLayerPos(2, screenX, screenY);
        }
        // Operator precedence makes screenY + 240 << 8 equal to (screenY + 240) << 8. With screenX
        // 100, viewBounds[0] is 25600 and viewBounds[2] is 128000.
        viewBounds[1] = screenY << 8;
        viewBounds[0] = screenX << 8;
        viewBounds[3] = screenY + 240 << 8;
        viewBounds[2] = screenX + 400 << 8;
        // The collision area extends 280 pixels left, 168 above and 72 below the view. Its right
        // margin is 20 pixels in hard mode and 280 otherwise.
        if(isHardMode())
        {
            collisionBounds[1] = screenY - 168 << 8;
            collisionBounds[0] = screenX - 280 << 8;
            collisionBounds[3] = screenY + 240 + 72 << 8;
            collisionBounds[2] = screenX + 400 + 20 << 8;
        } else
        {
            collisionBounds[1] = screenY - 168 << 8;
            collisionBounds[0] = screenX - 280 << 8;
            collisionBounds[3] = screenY + 240 + 72 << 8;
            collisionBounds[2] = screenX + 400 + 280 << 8;
        }
    }

    // Moves half the remaining distance, limited to maxStep (scaled down in slow motion).
    private static int clampStep(int delta, int maxStep)
    {
        int limit = maxStep;
        if(slowMotion)
        {
            limit = maxStep / slowFactor;
        }
        // Integer division truncates toward zero: a delta of -7 gives -3, and a delta of 1 gives
        // 0, so a one-pixel gap is never closed. A slowFactor larger than maxStep makes the limit
        // 0, which stops movement.
        int result = delta / 2;
        if(result > limit)
        {
            result = limit;
        } else
        if(result < -limit)
        {
            result = -limit;
        }
        return result;
    }
}
