/*
 * Runs the screens of a game on a 128 by 128 offscreen buffer: a staged loader that fills shared
 * sprite and level tables, backdrop and soft-key overlay drawing chosen by the current screen id,
 * and a scrollable menu whose entries can be flagged as skipped. processLoadStep runs one step of
 * the branch picked by menuIndex on each call, then advances loadIndex until it reaches
 * progressMax and sets canScroll. Many steps read entries from a resource opened by an earlier
 * step, so the step order matters. drawScene picks a backdrop and then hands off to restoreMenu or
 * drawOverlay. Menu state is set by setItems and updateScroll and changed by moveSelection and
 * removeItem, and every field is static, so all screens share one copy.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds only static fields and static methods, so the loaded sprites, level tables and menu cursor
 * exist once and are shared by every screen that uses this class.
 */
public final class GameScreen2 extends GameCanvas
{
    /**
     * Read when digitSprites[1] is built during level loading: the three extra layers 65, 24 and
     * 61 are added only while this is false.
     */
    private static boolean firstLaunch = true;

    // ── Level / gameplay ─────────────────────────────────────────────
    public static int      currentLevel;

    /**
     * Chooses the backdrop in drawScene and gates overlay drawing. Screens 7 and 23 get no
     * overlay, 17 is clipped and can show the animated HUD, and 12 to 14 redraw only on request.
     */
    public static int      currentScreenId;

    /**
     * In drawOverlay, the values 17 and 4 hide the right soft-key icon.
     */
    private static int     levelPhase   = 0;
    /**
     * Set to false in its declaration.
     */
    private static boolean needsInit    = false;
    /**
     * Set once loadIndex reaches progressMax. After that, processLoadStep still runs the step at
     * loadIndex but stops advancing it.
     */
    private static boolean canScroll;
    private static int frameCount;

    private static int     menuIndex;
    static Actor  player;
    /**
     * Consulted by the animated HUD: once it is ready, showTwo selects animation 21 and showOne
     * selects 19.
     */
    public static LevelData hud;
    /**
     * Any non-null value stops the animated HUD from drawing.
     */
    public static MenuNode bonusTimer;
    public static Sprite activeTrack;
    public static Sprite goalEntity;
    /**
     * Target for inputMode 4 in handleCommand. During unloading, a value of 6 also loads sound 0.
     */
    private static int     nextState;
    /**
     * Step number within the current loader branch. It starts wherever the caller sets it and goes
     * up by one after each call.
     */
    private static int     loadIndex;
    /**
     * Exclusive bound on loadIndex. For example, a value of 30 runs steps 0 to 29 and then sets
     * canScroll.
     */
    private static int     progressMax;
    private static boolean dirty;
    private static boolean inMenu;
    private static boolean showHint;


    // ── Input ────────────────────────────────────────────────────────
    private static int     lastKeyMask   = -1;
    /**
     * Sentinels -1, -2 and -3 choose what the bottom strip shows: -1 hides the right icon, and -3
     * on screen 17 turns on the animated HUD. setSelection stores its first argument here and its
     * second in lastKeyMask.
     */
    private static int     activeKeyMask = -1;

    /**
     * When true, drawOverlay blacks out rows 113 to 127 before drawing the icons.
     */
    private static boolean confirmMode;

    // ── Menu navigation ──────────────────────────────────────────────
    private static int[] history = new int[9];
    /**
     * Keeps the caller's array from the last setItems call.
     */
    private static int[] customNames;
    /**
     * Working copy of the menu entries, limited to 20 slots. An entry with its high bit set is
     * skipped by the cursor.
     */
    private static int[] itemCodes = new int[20];
    /**
     * Index into itemCodes of the highlighted entry, in the range 0 to baseY - 1.
     */
    private static int     cursor;

    /**
     * Number of rows shown at once, taken from the first120 argument of updateScroll. It sets the
     * scroll window size.
     */
    private static int     cursorIndex;

    /**
     * Set by inputMode 2 and cleared by inputMode 3. While set, drawScene calls restoreMenu
     * instead of drawOverlay, and the right soft-key icon is hidden.
     */
    private static boolean busyFlag;
    private static boolean dirty2;
    /**
     * Pending command that handleCommand acts on and then resets to 0.
     */
    private static int     inputMode;
    private static int     extraFlagB;

    /**
     * Index of the first visible row. The visible rows run from scrollOffset to scrollOffset +
     * cursorIndex - 1.
     */
    private static int     scrollOffset;
    /**
     * Holds the count of live entries in itemCodes, not a coordinate. setItems sets it and
     * removeItem shrinks it.
     */
    private static int baseY;
    // ── Misc state flags ─────────────────────────────────────────────
    private static boolean actionPending;


    /**
     * When set, the right-key icon is drawn at the left position using frame 11.
     */
    private static boolean hasExtraLevels;
    private static boolean[]  flags;
    /**
     * Slot 0 holds the image decoded from resource /7.
     */
    private static Image[]  frameImages;
    /**
     * Fixed slots: 3 and 4 are backdrops, 6 and 7 refer to the same object, 11 holds the soft-key
     * icons, and 14 holds the frame pieces for screen 7.
     */
    public static Sprite2[]  sprites;
    /**
     * Twelve slots, built in level-loading steps 11 to 22 from resource /8. Slot 8 feeds the HUD
     * and slot 11 draws under it.
     */
    public static Sprite2[]  digitSprites;
    public static boolean      needsRedraw;
    private static boolean drawHeader;
    /**
     * Eleven level-size values filled in loading step 7 from the built animation's width and
     * height.
     */
    public static int[]    layoutParams;
    private static byte[]   collisionData;
    /**
     * Entry 0 of the second level resource. It is kept from step 6 until step 27 turns it into
     * entities.
     */
    private static byte[]   collisionData2;
    /**
     * Single sprite passed to Animation.build in step 7.
     */
    private static Sprite2[] overlayWidgets;
    /**
     * Per-level value. A value of 1 selects the build call with a true flag and mode 1.
     */
    private static int[]    levelCount;
    /**
     * Two resource names per level, at index 2 * level and 2 * level + 1. For example, level 3
     * uses entries 6 and 7.
     */
    private static String[] levelCodes;
    public static int      frame;
    /**
     * One value per digit-sprite slot. A value of 1 forces that slot to be built.
     */
    private static int[]   collisionFlagsArr;
    /**
     * Rows of {slot, frame index, entry index} applied in loading step 25.
     */
    private static int[][]  spriteUpdates;
    private static int     fadeLevel;
    private static int     fadeMode;
    public static Animator levelData;
    /**
     * Any positive value stops the animated HUD from drawing.
     */
    private static int     scrollX;
    /**
     * Created once on digitSprites[8] and then reused on every frame.
     */
    static Animation cameraLayer;
    /**
     * Diameter of the circle drawn over the HUD. It shrinks by 10 on each frame while it is
     * positive.
     */
    private static int     effectRadius;

    /**
     * Entry 7 of resource /4, read in startup step 12.
     */
    private static byte[]  saveData;

    /**
     * Indexed by sound id. Column 2 is passed to Sprite2.setPalette.
     */
    private static int[][] levelTable;

    // ── Drawing ───────────────────────────────────────────────────────

    private static void drawScene()
    {
        // Holds the sprites index of the backdrop to draw. The value 13 instead means a plain
        // filled box. For example, screen 8 sets it to 4, so sprites[4] is drawn.
        int fillColor = 3;
        switch (currentScreenId)
        {
            // Screen 3 uses the default backdrop sprites[3], but resets that sprite's state only
            // while busyFlag is set.
            case 3:
                if (busyFlag) {
                    sprites[3].setState(0);
                }
                break;
            case 6:
            case 7:
            case 8:
            case 10:
            case 11:
            case 15:
            case 18:
                fillColor = 4;
                sprites[4].setState(0);
                break;
            case 12:
            case 13:
            case 14:
            case 16:
            case 23:
                fillColor = 13; // no backdrop sprite, plain gray fill
                break;
            default:
                sprites[3].setState(0);
                break;
        }

        // Only the 13 marker skips the sprite path, so every other value must index a sprite that
        // has been loaded.
        if (fillColor == 13)
        {
            // Covers the whole 128 by 128 screen.
            GameCanvas.drawBox(0, 0, 128, 128, 0, 0x333333, 32);
        } else
        {
            // Draws the backdrop at the origin, then resets its state so the next frame starts
            // again from state 0.
            sprites[fillColor].draw(offscreen, 0, 0, 0, 0);
            sprites[fillColor].setState(0);
        }

        // Screen 7 adds a boxed panel and two frames of sprites[14], drawn at x 120 and x 7 with
        // 64 as the next argument.
        if (currentScreenId == 7)
        {
            GameCanvas.flushBuffer(0);
            GameCanvas.drawBox(10, 10, 108, 109);
            sprites[14].draw(offscreen, 28, 0, 120, 64, 0);
            sprites[14].draw(offscreen, 29, 0, 7, 64, 0);
        }


        // Screens 7 and 23 end here. On all others, busyFlag chooses between restoreMenu and
        // drawOverlay.
        if (currentScreenId != 7 && currentScreenId != 23)
        {
            if (busyFlag)
            {
                restoreMenu();
            } else
            {
                drawOverlay();
            }
        }
    }


    /**
     * Called as step 0 of the level-loading branch. It drops the frame image and the backdrop and
     * icon sprites loaded at startup, disposing each one it nulls except sprites[14].
     */
    private static void releaseResources()
    {
        if (frameImages[0] != null) frameImages[0] = null;
        if (sprites != null)
        {
            if (sprites[3] != null) {
                sprites[3].dispose();
                sprites[3] = null;
            }
            if (sprites[4] != null) {
                sprites[4].dispose();
                sprites[4] = null;
            }
            if (sprites[14] != null) sprites[14] = null;
            if (sprites[5] != null) {
                sprites[5].dispose();
                sprites[5] = null;
            }
            if (sprites[12] != null) {
                sprites[12].dispose();
                sprites[12] = null;
            }
        }
        // The offscreen buffer is released before the flush.
        releaseOffscreen();
        GameCanvas.flushBuffer();
    }

    // ── Loading state machine ─────────────────────────────────────────

    private static void processLoadStep()
    {
        // Any exception in a step is swallowed, so loadIndex still advances and the next call runs
        // the next step. Fields the failed step would have set stay as they were.
        try
        {
            // menuIndex picks the step list: 0 loads base resources, 1 loads a level, 2 frees
            // level data and reloads menu sprites, and 4 reloads a few menu sprites.
            if (menuIndex == 0)
            {
                // Step numbers without a case, such as 15 and 16 here, do nothing but still use up
                // an increment.
                switch (loadIndex)
                {
                    case 0:
                        // The path is "/" followed by string 0.
                        GameCanvas.openResource(
                                new StringBuffer().append("/").append(GameCanvas.getString(0)).toString(), 0);
                        break;

                    case 1:
                        GameCanvas.openResource("/2");
                        break;

                    case 2:
                        // Slot 7 refers to the same object as slot 6, so both slots change
                        // together.
                        sprites[6] = createSprite(1, 7, false, false);
                        sprites[7] = sprites[6];
                        int haveSimple;
                        // The id is looked up only when a mapping exists, and it is applied only
                        // when it is not -1.
                        if (hasSoundMapping(1, "/2") && (haveSimple = findSoundId(1, "/2")) != -1) {
                            sprites[6].setIndex(haveSimple);
                        }
                        break;
                    case 3:
                        // This step opens no resource, so it depends on the one opened at step 1.
                        short[] layidata = (short[]) GameCanvas.readObject(0);
                        sprites[6].setData(layidata);
                        sprites[7].copyFrom(sprites[6]);
                        sprites[7].reset();
                        break;
                    case 4:
                        finishStep();
                        break;

                    case 5:
                        GameCanvas.openResource("/5");
                        break;

                    case 6:
                        finishStep();
                        break;

                    case 7:
                        // Resource /6 stays open, and its entries 0 and 1 become the two
                        // backdrops.
                        GameCanvas.openResource("/6");
                        sprites[3] = createSprite(0, 1, true, false);
                        sprites[4] = createSprite(1, 1, true, false);
                        break;

                    case 8:
                        sprites[3] = createSprite(0, 1, true, false);
                        sprites[4] = createSprite(1, 1, true, false);
                        break;

                    case 9:
                        GameCanvas.openResource("/6");
                        sprites[5] = createSprite(2, 0, false, false);
                        // Mask 3 gives sprites[14] layers 0 and 1.
                        sprites[14] = createSprite(7, 3, true, true);
                        sprites[10] = createSprite(4, 0, false, false);
                        sprites[11] = createSprite(5, 1, true, true);
                        sprites[12] = createSprite(6, 1, true, true);
                        break;
                    case 10:
                        sprites[9] = createSprite(3, 0, false, false);
                        break;
                    case 11:
                        finishStep();
                        break;
                    case 12:
                        GameCanvas.openResource("/4");
                        // Entry 7 of /4 is kept as saveData.
                        saveData = (byte[]) GameCanvas.readObject(7);
                        finishStep();
                        break;

                    case 13:
                        GameCanvas.openResource("/3");
                        loadSoundData();
                        break;

                    case 14:
                        finishStep();
                        break;
                    case 17:
                        GameCanvas.openResource("/7");

                        // Entry 0 is read twice, and only the second result is decoded as an
                        // image.
                        GameCanvas.readBytes(0);
                        byte[] imgBytes = GameCanvas.readBytes(0);
                        frameImages[0] = Image.createImage(imgBytes, 0, imgBytes.length);
                        finishStep();
                        break;


                }
            } else if (menuIndex == 1)
            {
                switch (loadIndex)
                {
                    case 0:
                        // Frees the startup sprites before the level tables are read.
                        releaseResources();
                        break;

                    case 1:
                        GameCanvas.openResource("/4");
                        // Level tables are stored in static fields of other classes. Unloading
                        // step 0 clears them again.
                        LevelData.frameData = (int[][]) GameCanvas.readObject(0);
                        LevelData.tileIndex = (int[])   GameCanvas.readObject(1);
                        LevelData.tileExtra = (int[][]) GameCanvas.readObject(2);
                        Sprite.animTable    = (int[][]) GameCanvas.readObject(3);
                        // Entry 6 is read and its result is discarded.
                        GameCanvas.readObject(6);
                        Actor.heights      = (int[])   GameCanvas.readObject(4);
                        finishStep();
                        break;

                    case 2:
                        // The text block index is 1 + currentLevel. For example, level 0 uses
                        // block 1.
                        loadTexts(
                                new StringBuffer().append("/").append(GameCanvas.getString(0)).toString(),
                                1 + currentLevel);
                        break;

                    case 3:
                        // The even-indexed name is the level's first resource, and step 6 opens
                        // the odd one.
                        GameCanvas.openResource(levelCodes[currentLevel << 1]);
                        break;

                    case 4:
                        if (overlayWidgets != null) overlayWidgets = null;
                        overlayWidgets = new Sprite2[1];
                        overlayWidgets[0] = new Sprite2();
                        // With a mapping and a found id, the sprite gets no layers and takes its
                        // palette from levelTable. With a mapping but id -1, slot 0 keeps the
                        // blank Sprite2 from the line above. Without a mapping, the sprite gets
                        // layer 0 and is then disposed.
                        if (hasSoundMapping(0, "/10"))
                        {
                            int haveComplex;
                            if ((haveComplex = findSoundId(0, "/10")) != -1)
                            {
                                overlayWidgets[0] = createSprite(0, 1, false, false);
                                Sprite2.setPalette(haveComplex, levelTable[haveComplex][2]);
                                overlayWidgets[0].setIndex(haveComplex);
                            }
                        } else
                        {
                            overlayWidgets[0] = createSprite(0, 1, true, true);
                        }
                        break;

                    case 5:
                        finishStep();
                        break;

                    case 6:
                        GameCanvas.openResource(levelCodes[(currentLevel << 1) + 1]);
                        if (layoutParams != null) layoutParams = null;
                        if (collisionData2 != null) collisionData2 = null;
                        layoutParams = new int[11];
                        // The trailing arguments 12, 12 match the divisor 12 used for the layout
                        // counts in step 7.
                        Animation.setViewport(128, 106, 12, 12);
                        setPhase(0);
                        // Entry 0 is held until step 27, and entry 1 is handed to loadSprites.
                        collisionData2 = GameCanvas.readBytes(0);
                        loadSprites(GameCanvas.readBytes(1));
                        break;
                    case 7:
                        // Both flags become true exactly when levelCount for this level is 1.
                        boolean useComplexTiles = false;
                        if (levelCount[currentLevel] == 1)
                        {
                            useComplexTiles = true;
                        }

                        boolean isComplexTile = false;
                        switch (levelCount[currentLevel])
                        {
                            case 1:
                                isComplexTile = true;
                                break;
                            default:
                                isComplexTile = false;
                                break;
                        }

                        if (isComplexTile)
                        {
                            Animation.build(0, GameCanvas.readBytes(3), GameCanvas.readBytes(4), null, overlayWidgets[0], true, 16, useComplexTiles ? 1 : 0 , 0);
                            Animation.setPos(0, 0, 0);
                        } else
                        {
                            Animation.build(0, GameCanvas.readBytes(3), GameCanvas.readBytes(4), null, overlayWidgets[0], 0, 16, useComplexTiles ? 1 : 0, 0);
                            Animation.setPos(0, 0, 0);
                        }

                        // Worked example for a 240 by 180 build: [0] is 20, [1] is 15, [4] is 300,
                        // [8] is 112 and [10] is 52. [8] and [10] are how far the map is larger
                        // than 128, and they go negative for smaller maps.
                        layoutParams[2] = Animation.getWidth(0);
                        layoutParams[3] = Animation.getHeight(0);
                        layoutParams[5] = Animation.getWidth(0);
                        layoutParams[6] = Animation.getHeight(0);
                        layoutParams[0] = layoutParams[2] / 12;
                        layoutParams[1] = layoutParams[3] / 12;
                        layoutParams[4] = layoutParams[0] * layoutParams[1];
                        layoutParams[7] = 0;
                        layoutParams[9] = 0;
                        layoutParams[8] = layoutParams[2] - 128;
                        layoutParams[10] = layoutParams[3] - 128;
                        collisionData = GameCanvas.readBytes(2);
                        break;

                    case 8:
                        finishStep();
                        break;

                    case 9:
                        // Must run before steps 11 to 22, which read collisionFlagsArr.
                        buildCollisionFlags();
                        break;

                    case 10:
                        GameCanvas.openResource("/8");
                        // Allocated only when absent. Its 12 slots match steps 11 to 22.
                        if (digitSprites == null) digitSprites = new Sprite2[12];
                        break;


                    case 23:
                        finishStep();
                        break;

                    case 24:
                        GameCanvas.openResource("/9");
                        break;

                    case 25:
                        for (int h = 0; h < spriteUpdates.length; h++)
                        {
                            // Slots that are still null are skipped, so a row is only applied if
                            // its slot was built in steps 11 to 22.
                            if (digitSprites[spriteUpdates[h][0]] != null)
                            {
                                // Reads entries of /9, which was opened in step 24.
                                digitSprites[spriteUpdates[h][0]].setFrameData(spriteUpdates[h][1], GameCanvas.readBytes(spriteUpdates[h][2]));
                            }
                        }
                        break;

                    case 26:
                        finishStep();
                        break;

                    case 27:
                        // Entities are created only when the level supplied entry data. The two
                        // reset calls after this block run in either case.
                        if (collisionData2 != null)
                        {
                            parseEntries(collisionData2);
                            setupEntities(0);
                        }
                        clearSaveBuffer();
                        resetPlayCounts();
                        break;

                    case 28:
                        // Steps 28 and 29 do nothing, but they still use up an increment.
                        break;

                    case 29:
                        break;


                    default:
                        // Steps 11 to 22 map to slot n = loadIndex - 11. For example, step 14
                        // builds slot 3.
                        if (loadIndex >= 11 && loadIndex < 23)
                        {
                            int n = loadIndex - 11;
                            // A slot flagged other than 1 is still built if n is 3, 4, 6, 7, 8 or
                            // 11.
                            if (collisionFlagsArr[n] != 1)
                            {
                                boolean skipComplex = false;
                                switch (n)
                                {
                                    case 11:
                                    case 6:
                                    case 4:
                                    case 3:
                                    case 7:
                                    case 8:
                                        skipComplex = true;
                                        break;
                                    default:
                                        break;
                                }
                                // This break leaves the loadIndex switch, so the slot stays
                                // unbuilt.
                                if (!skipComplex) break;
                            }

                            // A slot that was already built is kept, and only null slots are
                            // created.
                            if (digitSprites[n] == null)
                            {
                                digitSprites[n] = new Sprite2();
                                switch (n)
                                {
                                    case 0:
                                    case 7:
                                    case 2:
                                    case 3:
                                    case 9:
                                    case 10:
                                        // Slots 0, 2, 3, 4, 5, 7, 9 and 10 all load with mask 0,
                                        // which gives them no layers.
                                        digitSprites[n] = createSprite(n, 0, false, false);
                                        break;
                                    case 4:
                                        digitSprites[n] = createSprite(n, 0, false, false);
                                        break;
                                    case 5:
                                        digitSprites[n] = createSprite(n, 0, false, false);
                                        break;
                                    case 1:
                                        digitSprites[n] = createSprite(n, 0, false, false);
                                        if (!firstLaunch)
                                        {
                                            // These three layers are added only while firstLaunch
                                            // is false.
                                            addLayer(digitSprites[1], 65, 1);
                                            addLayer(digitSprites[1], 24, 1);
                                            addLayer(digitSprites[1], 61, 1);
                                        }
                                        break;
                                    case 6:
                                        digitSprites[n] = createSprite(n, 1, true, true);
                                        break;
                                    case 11:
                                        digitSprites[n] = createSprite(n, 1, false, false, false);
                                        break;
                                    case 8:
                                        digitSprites[n] = createSprite(n, 1, false, false);
                                        break;
                                    default:
                                        digitSprites[n] = createSprite(n, 1, true, true);
                                        break;
                                }

                                int local;
                                // The palette comes from column 2 of levelTable's row for the
                                // found id.
                                if ((local = findSoundId(n, "/8")) != -1)
                                {
                                    Sprite2.setPalette(local, levelTable[local][2]);
                                    digitSprites[n].setIndex(local);
                                }
                            }
                        }
                        break;
                }
            } else if (menuIndex == 2)
            {
                switch (loadIndex)
                {
                    case 0:
                        // The helpers run first, and then the shared level tables are dropped.
                        drawHeaderTail();
                        resetState(true);
                        ensurePanelLoaded();
                        LevelData.frameData = null;
                        LevelData.tileIndex = null;
                        LevelData.tileExtra = null;
                        Sprite.animTable    = null;
                        Actor.heights       = null;
                        break;

                    case 1:
                        if (digitSprites != null) {
                            // Each built digit sprite is released, then the array is dropped, so
                            // step 10 of the next level load allocates a new one.
                            for (int i = 0; i < 12; i++) {
                                if (digitSprites[i] != null) {
                                    digitSprites[i].release();
                                    digitSprites[i] = null;
                                }
                            }
                        }
                        digitSprites = null;
                        break;

                    case 2:
                        unloadAssets();
                        // Only nextState 6 also loads sound 0.
                        if (nextState == 6) {
                            ensureSoundLoaded(0);
                        }
                        GameCanvas.flushBuffer();
                        break;

                    case 3:
                        // This step reloads from /6 and from /7 within one call. sprites[14] is
                        // rebuilt only if it is missing.
                        GameCanvas.openResource("/6");
                        if (sprites[14] == null) {
                            sprites[14] = createSprite(7, 3, true, true);
                        }
                        sprites[4] = createSprite(1, 1, true, false);
                        sprites[5] = createSprite(2, 0, false, false);
                        sprites[12] = createSprite(6, 1, true, true);
                        sprites[10] = createSprite(4, 0, false, false);
                        finishStep();
                        GameCanvas.openResource("/7");
                        GameCanvas.readBytes(0);
                        byte[] imgData = GameCanvas.readBytes(0);
                        frameImages[0] = Image.createImage(imgData, 0, imgData.length);
                        finishStep();
                        break;
                }
            } else if (menuIndex == 4)
            {
                switch (loadIndex)
                {
                    // Step 1 and steps 3 and up fall to the default branch.
                    case 0:
                        GameCanvas.openResource("/6");
                        sprites[4] = createSprite(1, 1, true, false);
                        break;

                    case 2:
                        sprites[12] = createSprite(6, 1, true, true);
                        sprites[14] = createSprite(7, 3, true, true);
                        finishStep();
                        break;

                    default:
                        System.gc();
                        break;

                }
            }
        } catch (Exception e1)
        {
        }

        if (!canScroll)
        {
            // The increment happens whether or not the step succeeded. With canScroll already set,
            // the same step runs again on every call.
            if (++loadIndex >= progressMax)
            {
                canScroll = true;
            }
        }
    }


    // ── Stage entry/exit ─────────────────────────────────────────────

    private static void parseEntries(byte[] stream)
    {
        // Assets are made ready before any entity is created.
        ensureAssetsLoaded();
        fadeLevel = 32;
        // Read position in the stream. Each entry is a count byte followed by that many two-byte
        // values.
        short pos = 0;
        try
        {
            while (pos < stream.length)
            {
                // each entry: a count byte followed by that many little-endian shorts
                int size = stream[pos++] & 0xFF;

                // A count of 0 makes entry[0] throw. The catch then ends parsing, and entities
                // created before that point are kept.
                short[] entry = new short[size];
                for (int i = 0; i < size; i++)
                {
                    // Two bytes combine low byte first. For example, 0x34 then 0x12 gives 0x1234.
                    entry[i] = (short) ((stream[pos] & 0xFF)
                            | ((stream[pos + 1] & 0xFF) << 8));
                    pos += 2;
                }

                short type = entry[0];
                // A skipped entry has already been read in full, so the next entry still starts at
                // the right byte.
                if (isLoopingId(type)) continue;

                Sprite entity = Sprite.create(type, entry);
                if (entity.kind == 0)
                {
                    // The entry of kind 0 becomes the player. If there are several, the last one
                    // wins.
                    player = (Actor) entity;


                } else if ((entity.kind == 8) &&
                        (entity.params[0] != 0) &&
                        (entity.params[9] != -1))
                {

                    // Kind 8 entries with a nonzero params[0] and a params[9] other than -1 get a
                    // new animator that starts playing at the frame derived from params[9].
                    entity.animator = null;
                    entity.animator = new Animator();
                    int haveComplex = Animator.toFrame(entity.params[9]);
                    entity.animator.setFrame(haveComplex);
                    entity.animator.play();
                }
            }
        } catch (Exception e)
        {
        }
    }

    /**
     * Same as the five-argument form with the last flag false.
     */
    private static Sprite2 createSprite(int complex, int complexity, boolean direction, boolean refer3)
    {
        return createSprite(complex, complexity, direction, refer3, false);
    }

    /**
     * Loads the sprite from the given entry of the open resource. With zeta set, it adds one layer
     * per set bit of the mask, and with delta also set it disposes the sprite before returning it.
     * For example, mask 3 gives layers 0 and 1, while mask 0 gives none.
     */
    private static Sprite2 createSprite(int uniformSmall, int gammaLarge, boolean zeta, boolean delta, boolean epsilon)
    {
        Sprite2 sprite = new Sprite2();
        sprite.load(GameCanvas.readBytes(uniformSmall), 0);

        // one layer per set bit of the mask
        for (int i = 0; gammaLarge >> i != 0; i++)
        {
            if ((gammaLarge >> i & 1) != 0)
            {
                if (zeta)
                {
                    sprite.addLayer(i, 0, -1, -1);
                }
            }
        }

        if (zeta)
        {
            if (delta)
            {
                sprite.dispose();
            }
        }
        return sprite;
    }

    // ── Selection state ───────────────────────────────────────────────

    private static void setSelection(int confirmed, int activated, boolean confirmingMode)
    {
        // The arguments are stored crosswise: activated goes to lastKeyMask and confirmed goes to
        // activeKeyMask.
        lastKeyMask = activated;
        activeKeyMask = confirmed;
        confirmMode = confirmingMode;
    }

    /**
     * Draws the bottom soft-key strip, which is a blackout bar, the left and right icons, and on
     * screen 17 either a static key frame or the animated HUD with an optional shrinking circle.
     * It returns early at several points.
     */
    private static void drawOverlay() {


        // Screen 17 limits drawing to the full 128 by 128 area.
        if (currentScreenId == 17)
        {
            GameCanvas.clip(0, 0, 128, 128);
        }
        Graphics g = offscreen;
        if (isReady())
        {
            g = offscreen;
        }

        // Nothing is drawn unless a redraw is requested or the game is paused, a level animator
        // exists outside screens 12 to 14, or the screen is 17, 20 or 21.
        if (!needsRedraw && !paused
                && (levelData == null || currentScreenId == 12 || currentScreenId == 13 || currentScreenId == 14)
                && currentScreenId != 21 && currentScreenId != 20 && currentScreenId != 17)
        {
            return;
        }

        if (confirmMode)
        {
            g.setColor(0);
            fillShape(g, 0, 113, 128, 15);
        }

        // The left icon is frame 11 at (10, 125).
        if (lastKeyMask != -1 && activeKeyMask != -3 && lastKeyMask != -2)
        {
            sprites[11].draw(offscreen, 11, 0, 10, 125, 0);
        }

        if (activeKeyMask != -1 && activeKeyMask != -3 && activeKeyMask != -2)
        {
            // hasExtraLevels moves the right-key icon to the left position. Otherwise it is frame
            // 13 at (118, 125), shown only when not busy and levelPhase is not 17 or 4.
            if (hasExtraLevels)
            {
                sprites[11].draw(offscreen, 11, 0, 10, 125, 0);
            } else if (!busyFlag && levelPhase != 17 && levelPhase != 4)
            {
                sprites[11].draw(offscreen, 13, 0, 118, 125, 0);
            }
        }

        // If sprites[7] is missing, nothing past this point is drawn.
        if (sprites != null && sprites[7] != null)
        {
            sprites[7].setState(0);
        } else
        {
            return;
        }

        // lastKeyMask -2 swaps in frame 25 of digitSprites[8] at the left.
        if (lastKeyMask != -1 && lastKeyMask == -2)
        {
            if ((digitSprites != null) && (digitSprites[8] != null)) {
                digitSprites[8].draw(g, 25, 0, 10, 125, 0);
            }
        }

        if (activeKeyMask != -1)
        {
            // On screen 17 with an active level animator, only frame 28 is drawn at (113, 125),
            // and drawing stops.
            if (levelData != null && levelData.active && (currentScreenId == 17))
            {
                if (currentScreenId == 17)
                {
                    digitSprites[8].draw(g, 28, 0, 113, 125, 0);
                    return;
                }
            } else if (activeKeyMask == -3)
            {
                // && binds tighter than ||, so this returns on any screen other than 17, or when
                // the player's target is of kind 26.
                if (currentScreenId != 17 ||
                        player.target != null &&
                        player.target.kind == 26) {
                    return;
                }
                if (scrollX > 0 || fadeMode != 0 || bonusTimer != null) {
                    return;
                }

                Sprite2 hudSprite = digitSprites[8];
                if (cameraLayer == null)  cameraLayer = new Animation(hudSprite, 0, 0);

                cameraLayer.update(frameTime);
                cameraLayer.setTarget(0, 128);
                // showTwo wins over showOne. Each animation restarts only when the current one has
                // finished or is a different one, so a running loop is not reset on every frame.
                if (hud != null && hud.isReady()
                        && (hud.showOne || hud.showTwo)) {
                    if (hud.showTwo) {
                        if(  cameraLayer.isDone() || cameraLayer.getState() != 21 ) {
                            cameraLayer.play(21, -1);
                        }
                    } else if ( hud.showOne) {
                        if(  cameraLayer.isDone() || cameraLayer.getState() != 19 ) {
                             cameraLayer.play(19, -1);
                        }
                    }
                } else {

                    // Any of these player conditions hides the HUD for this frame.
                    if (player.mode == 1 ||
                            player.state == 1 ||
                            player.state == -1 ||
                            player.blocked ||
                            ((Sprite) player).animId == 38) {
                        return;
                    }
                    if(  cameraLayer.getState()!=40 ||  cameraLayer.isDone() ) {
                         cameraLayer.play(40, -1);
                    }
                }
                digitSprites[11].draw(offscreen, 7, 0, 128, 128, 0);
                 cameraLayer.draw();
                // For example, a radius of 30 fills a circle at (102, 109) with size 30, then 20,
                // then 10, and then stops. A radius of 25 gives 25, 15 and 5, then ends at -5.
                if (effectRadius > 0)
                {
                    flushBuffer(0xFFFFFFFF);
                    fillArc(117 - (effectRadius >> 1), 124 - (effectRadius >> 1), effectRadius, effectRadius, 0, 360);
                    effectRadius -= 10;
                }
            }
        }
    }

    // ── Menu setup ───────────────────────────────────────────────────

    private static void setItems(int selectionIndex, int[] items, int first120)
    {
        // Keeps the caller's array as it is, while the loop below copies its values. The items
        // array must have at most 20 entries.
        customNames = items;

        baseY =  items.length;
        for (int i = 0; i < baseY; i++) {
            itemCodes[i] = items[i];
        }
        // Restores the cursor for this menu and sets the scroll window.
        updateScroll(selectionIndex, first120);
    }

    /**
     * A negative selectionIndex starts at the top. Otherwise the saved position from history is
     * used, and it is reset to 0 if it lies past the end of the list.
     */
    private static void updateScroll(int selectionIndex, int first120) {
        scrollOffset = 0;
        cursorIndex = first120;
        cursor = selectionIndex < 0 ? 0 : history[selectionIndex];
        if (cursor >= baseY) {
            cursor = 0;
        }
        // For example, with 5 visible rows and the cursor at 7, scrollOffset becomes 3, which
        // shows rows 3 to 7.
        if (cursor > cursorIndex - 1) {
            scrollOffset = cursor - (cursorIndex - 1);
        }
    }

    /**
     * Sets the high bit on entries equal to itemId. When lastLastOneNot is true, later entries
     * also shift down by one and the count shrinks. For example, removing B from [A, B, C] leaves
     * [A, C] with baseY 2. When it is false, the entry stays in place but is skipped by the
     * cursor.
     */
    private static void removeItem(int itemId, boolean lastLastOneNot) {
        boolean found = false;
        for (int i = 0; i < baseY; i++) {
            if (itemCodes[i] == itemId) {
                // the high bit marks an entry the cursor skips
                itemCodes[i] = itemCodes[i] | 0x80000000;
                if (lastLastOneNot) {
                    found = true;
                }
            }
            if (found) {
                itemCodes[i] = itemCodes[i + 1];
            }
        }
        if (found) {
            baseY--;
            if (cursor >= baseY) {
                cursor = 0;
            }
            if (cursor > cursorIndex - 1) {
                scrollOffset = cursor - (cursorIndex - 1);
            }
        }
    }

    /**
     * The first key mask moves the cursor backward and the second moves it forward. Both wrap
     * around, skip entries with the high bit set, and request a redraw.
     */
    private static void moveSelection()
    {
        if (wasKeyPressed(1028))
        {
            // When every entry fits in the window, only the cursor moves and scrollOffset is left
            // alone.
            if (baseY <= cursorIndex) {
                int focusIdx = cursor;
                while (focusIdx > -1) {
                    focusIdx--;
                    if (focusIdx < 0) {
                        focusIdx = baseY - 1;
                    }
                    if ((itemCodes[focusIdx] & 0x80000000) != Integer.MIN_VALUE) {
                        cursor = focusIdx;
                        break;
                    }
                }
            } else {
                // In a longer list, moving back past the top wraps to the last entry. For example,
                // with baseY 8 and 5 visible rows, cursor 0 becomes 7 and scrollOffset becomes 3.
                do {
                    cursor--;
                    if (cursor < scrollOffset) {
                        scrollOffset--;
                    }
                    if (cursor < 0) {
                        cursor = baseY - 1;
                        scrollOffset = 0 > (baseY - cursorIndex) ? 0 : (baseY - cursorIndex);
                    }
                } while ((itemCodes[cursor] & 0x80000000) == Integer.MIN_VALUE);
            }
            needsRedraw = true;
        }
        if (wasKeyPressed(2304))
        {
            if (baseY <= cursorIndex) {
                int focusIdx2 = cursor;
                while (focusIdx2 < baseY) {
                    focusIdx2++;
                    // In a short list, stepping past the last entry returns the cursor to 0.
                    if (focusIdx2 > baseY - 1) {
                        cursor = 0;
                        break;
                    }
                    if ((itemCodes[focusIdx2] & 0x80000000) != Integer.MIN_VALUE) {
                        cursor = focusIdx2;
                        break;
                    }
                }
            } else {
                // The window scrolls by one when the cursor passes its bottom row. Reaching the
                // end wraps both the cursor and scrollOffset to 0.
                do {
                    cursor++;
                    if (cursor > (scrollOffset + cursorIndex) - 1) {
                        scrollOffset++;
                    }
                    if (cursor == baseY) {
                        cursor = 0;
                        scrollOffset = 0;
                    }
                } while ((itemCodes[cursor] & 0x80000000) == Integer.MIN_VALUE);
            }
            needsRedraw = true;
        }
    }

    /**
     * Acts on the pending inputMode, clears it to 0 and returns true in every case.
     */
    private static boolean handleCommand(boolean cancelled)
    {


        if (inputMode == 4)
        {
            // Mode 4 moves to nextState, and mode 1 always moves to 4.
            setPendingIndex(nextState);
        } else if (inputMode == 1)
        {
            setPendingIndex(4);
        } else if (inputMode == 2)
        {
            // Modes 2 and 3 set or clear busyFlag and force both the header and the overlay to
            // redraw.
            busyFlag = true;
            drawHeader  = true;
            needsRedraw = true;
        } else if (inputMode == 3)
        {
            busyFlag = false;
            drawHeader  = true;
            needsRedraw = true;
        }

        inputMode = 0;

        return true;
    }

    // ── Dialog display ────────────────────────────────────────────────

    private static void showMessage(int messageId, int flags, boolean isConfirmation) {
        // Only isConfirmation is passed on, and the list is drawn at (64, 38).
        drawItemList(64, 38, isConfirmation, false);
    }
}
