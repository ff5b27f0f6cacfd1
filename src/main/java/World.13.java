/*
 * Holds the game's shared static state and runs level setup and teardown, the on-screen button
 * hints, fade timing, title and message text, and the two save buffers. loadLevelData turns a
 * packed byte blob into actors and keeps the player, camera and player-sprite references plus
 * rectangle records in angleTable. unloadLevel releases those references, the block renderers and
 * the sounds. Drawing code reads fields that other methods set: setCursorState fills lastCursorX,
 * lastAction and flagT, and frameCounter3 and pendingState select which hints appear. stepFade and
 * updateMenuTransition are per-frame steps that keep their progress in static fields between
 * calls. saveSlot writes settings and progress into byteBufferA, and saveLevelInfo snapshots the
 * live actors into byteBufferB.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Every field and most methods are static, so all callers share one copy of this state. Helpers
 * such as setColor, fillRect, frameTime and displayGraphics come through MathUtil.
 */
public final class World extends MathUtil implements Updatable {
    static boolean active = true;
    private static boolean bossDefeated;
    private static boolean befeated;
    static Player player;
    public static Chaser camera;
    public static Actor playerSprite;
    public static DialogBox dialog;
    public static Actor cursor;
    /**
     * drawOverlay compares this with 10, 12, 13, 14, 17, 20 and 27 to decide which hint graphics
     * to show.
     */
    public static int frameCounter3;
    /**
     * When this equals 12, drawOverlay skips the left hint drawn from spriteSets[16] and the
     * right-hand spriteSets[13] hint.
     */
    private static int pendingState;
    private static boolean dimScreen;
    private static boolean firstFrame;
    /**
     * Has 20 slots. loadLevelData fills each slot with five ints taken from a kind-104 actor:
     * left, top, right, bottom and attributes[6].
     */
    public static int[][] angleTable = new int[20][];
    /**
     * Counts the angleTable slots filled so far and gives the next slot to write.
     */
    public static int levelIndex;
    private static boolean flagP;
    public static TextRenderer[] spriteSets;
    public static Animator cursorA;
    private static Animator cursorB;
    private static Animator cursorC;
    public static TextRenderer[] blockTypes;
    private static String currentText;
    /**
     * Fade direction: positive means fading in (elapsedTime rises toward 300), negative means
     * fading out (it falls toward 0), and zero means idle.
     */
    private static int frameCounter2;
    /**
     * Fade progress in milliseconds, kept between 0 and 300 by stepFade.
     */
    private static long elapsedTime;
    private static short[] textWidths;
    private static boolean animating;
    private static int hintTimer = 0;
    private static int duration;
    /**
     * lastCursorX, lastAction and flagT are set together by setCursorState. drawOverlay treats -1,
     * -2 and -3 as special values that hide or change the left and right hints.
     */
    private static int lastCursorX;
    private static int lastAction;
    private static boolean flagT;
    /**
     * The action stepFade runs once a fade-out reaches zero: 1, 2, 3 or 4, and 0 for none.
     */
    public static int level;
    public static final int[] gridTable;
    public static boolean active2;
    private static int menuCursor;
    public static int currentTextId;
    private static String currentTitle;
    /**
     * Chooses which of the two menu options updateMenuTransition highlights: 1 styles string 6
     * (left), 0 styles string 7 (right).
     */
    public static int keyRepeat;
    private static boolean flagV;
    private static int menuSelection;
    private static int lastPointerX;
    private static int lastPointerY;
    private static int dragOffset;
    /**
     * Settings and progress buffer that saveSlot fills and writes.
     */
    private static byte[] byteBufferA;
    /**
     * Level snapshot buffer of exactly 23468 bytes, filled with -1 before each save.
     */
    private static byte[] byteBufferB;
    public static boolean hasInput;
    public static boolean finished2;
    private static boolean flagY;
    private static int[] levelStars;
    private static int[] cellFlags;
    private static int[] levelSequence;
    public static int difficulty;
    public static int playerMode;
    public static boolean confirmed2;
    public static int cameraX;
    public static int cameraY;
    public static int credits;
    public static int maxLives;
    static int focusOffsetX;
    public static int killCount;
    /**
     * saveLevelInfo reads the first killCount entries of this array.
     */
    public static Actor[] allSprites;
    private static int flashLevel;
    public static int flashMode;
    public static short[] animDurations;
    public static Dialog dialog2;
    public static int coinCount;
    static Animator cursorSpriteB;
    private static int furthestStage;
    public static boolean autoFire;
    public static boolean autoMode;
    /**
     * introSounds[introIndex] is the sound that unloadLevel always releases, whatever usedFlags
     * says.
     */
    private static int[] introSounds;
    private static int introIndex;
    /**
     * Per-sound value passed to Animator.loadSoundData, indexed the same way as usedFlags.
     */
    private static int[] indexBuffer;
    /**
     * One flag for each of the 50 sound slots. A set flag means loadAllSounds loads that slot and
     * unloadUnusedSounds leaves it in place.
     */
    private static boolean[] usedFlags;
    public static InputHandler displayCanvas;
    private static boolean flagA;

    // Each record: a length byte, then that many little-endian shorts describing one actor.
    private static void loadLevelData(final byte[] data, final boolean restoring) {
        // The previous level's state is cleared before any new actor is created, so the references
        // set below always point at this level's actors.
        unloadLevelHelper();
        flashLevel = 32;
        short offset = 0;
        // Any exception during parsing, such as a record running past the end of data, ends the
        // loop quietly and keeps the actors already created.
        try {
            while (offset < data.length) {
                // The length byte is masked with 0xFF, so a record holds 0 to 255 shorts. A byte
                // of 3 is followed by six data bytes.
                final short[] array = new short[data[offset++] & 0xFF];
                for (int index = 0; index < array.length; ++index) {
                    // The low byte comes first: the bytes 0x34, 0x12 give 0x1234.
                    array[index] = (short)((data[offset++] & 0xFF) | (data[offset++] & 0xFF) << 8);
                }
                // The first short of the record picks the actor type, and the whole array is
                // passed on as its parameters.
                final Actor actor = Actor.createSprite(array[0], array);
                // The cast to Player means a kind-0 actor must be a Player. If several kind-0
                // records appear, the last one wins.
                if (actor.kind == 0) {
                    player = (Player)actor;
                }
                if (actor.kind == 5) {
                    playerSprite = actor;
                    // The player sprite always starts at pose 0.
                    playerSprite.sprite.pose.setPose(0);
                }
                // A kind-8 actor with attributes[0] == 1 becomes the camera and needs
                // blockTypes[6] to be loaded already. Any other kind-8 actor gets a Dialog only
                // when attributes[4] is not -1.
                if (actor.kind == 8) {
                    if (actor.attributes[0] == 1) {
                        camera = (Chaser)actor;
                        camera.animation = null;
                        // The camera's animation is rebuilt on block type 6 at the camera's own
                        // screen position.
                        camera.animation = new Animator(blockTypes[6], camera.screenX, ((Actor)camera).screenY);
                        ((Actor)camera).flags |= 0x4;
                    }
                    else if (actor.attributes[4] != -1) {
                        actor.ai = null;
                        actor.ai = new Dialog();
                        // Opens the Dialog chosen by attributes[4] and closes it at once, so the
                        // actor keeps its Dialog without leaving it open.
                        actor.ai.open(Dialog.forId(actor.attributes[4]), null);
                        actor.ai.close();
                    }
                }
                else if (!restoring && actor.kind == 104 && actor.attributes[2] == 13) {
                    // Rectangle records are collected only on a fresh load, not while restoring.
                    // This keeps a restore from adding a second copy of each region.
                    World.angleTable[World.levelIndex] = new int[5];
                    World.angleTable[World.levelIndex][0] = actor.posX;
                    World.angleTable[World.levelIndex][1] = actor.posY;
                    // posX and posY carry 8 extra low bits (saveLevelInfo stores them shifted
                    // right by 8), so the width and height in attributes are shifted left by 8 to
                    // match. For posX 2560 and attributes[0] 20, the right edge is 2560 + 5120 =
                    // 7680.
                    World.angleTable[World.levelIndex][2] = actor.posX + (actor.attributes[0] << 8);
                    World.angleTable[World.levelIndex][3] = actor.posY + (actor.attributes[1] << 8);
                    World.angleTable[World.levelIndex][4] = actor.attributes[6];
                    ++World.levelIndex;
                }
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Short form of createRendererFull with cellMode 0, so set bits in the mask only build cells
     * and apply no color, visibility or palette change.
     */
    private static TextRenderer createRenderer(final int resourceId, final int cellMask, final boolean buildCells, final boolean finish) {
        return createRendererFull(resourceId, cellMask, 0, 0, buildCells, finish, false);
    }

    /**
     * Loads the resource into a new renderer, then visits each set bit of cellMask. For each set
     * bit it applies the cellMode action using cellArg and, when buildCells is set, builds that
     * cell.
     */
    private static TextRenderer createRendererFull(final int resourceId, final int cellMask, final int cellMode, final int cellArg, final boolean buildCells, final boolean finish, final boolean extraFlag) {
        final TextRenderer textRenderer = new TextRenderer();
        textRenderer.setData(loadResource(resourceId), 0);
        // The loop stops once no higher bits remain. A mask of 0b1010 visits i = 0 to 3 and acts
        // only on 1 and 3.
        for (int i = 0; cellMask >> i != 0; ++i) {
            if ((cellMask >> i & 0x1) != 0x0) {
                if (cellMode != 0) {
                    if (cellMode == 1) {
                        textRenderer.setColor(i, cellArg);
                    }
                    else if (cellMode == 2) {
                        textRenderer.setVisible(i);
                    }
                    else if (cellMode == 3) {
                        textRenderer.setPalette(i, cellArg);
                    }
                }
                if (buildCells) {
                    textRenderer.setCell(i, 0, -1, -1);
                }
            }
        }
        // finish runs only when cells were built and the caller asked for it.
        if (buildCells && finish) {
            textRenderer.finish();
        }
        return textRenderer;
    }

    /**
     * Selects the sound pack and loads the slot only when it is not loaded yet, so repeated calls
     * do not load it twice. Exceptions are swallowed, and the slot then stays unloaded.
     */
    private static void loadSound(final int index) {
        try {
            selectPack("/0");
            new StringBuffer().append("load sound ").append(index);
            if (!Animator.isSoundLoaded(index)) {
                // The per-slot data is registered before the file is read.
                Animator.loadSoundData(index, World.indexBuffer[index]);
                Animator.loadSoundFile("/23", index);
            }
        }
        catch (Exception ex) {
            new StringBuffer().append("Exception while loading sound ").append(index);
        }
    }

    /**
     * Releases a slot only when it is loaded. A failure is swallowed, so teardown goes on.
     */
    private static void unloadSound(final int index) {
        try {
            new StringBuffer().append("unload sound ").append(index);
            if (Animator.isSoundLoaded(index)) {
                Animator.releaseSound(index);
            }
        }
        catch (Exception ex) {
            new StringBuffer().append("Exception while unloading sound ").append(index);
        }
    }

    /**
     * Walks all 50 slots, so usedFlags must hold at least 50 entries.
     */
    private static void loadAllSounds() {
        for (int i = 0; i < 50; ++i) {
            if (World.usedFlags[i]) {
                loadSound(i);
            }
        }
    }

    /**
     * The opposite of loadAllSounds: it releases every slot whose flag is clear.
     */
    private static void unloadUnusedSounds() {
        for (int i = 0; i < 50; ++i) {
            if (!World.usedFlags[i]) {
                unloadSound(i);
            }
        }
    }

    /**
     * Tears down in a fixed order: sprites, state and shared data first, then block renderers and
     * their buffers, then sounds, then the cached actor references, and finally MathUtil and the
     * resources.
     */
    private static void unloadLevel() {
        resetSprites();
        resetState(true);
        clearSharedData();
        if (blockTypes != null) {
            // Walks all 53 block-type slots. Each loaded renderer is released and its slot set to
            // null.
            for (int index = 0; index < 53; ++index) {
                if (World.blockTypes[index] != null) {
                    World.blockTypes[index].release();
                    World.blockTypes[index] = null;
                    // The shared buffer for a block type is released only when its entry index is
                    // greater than 1.
                    final int entryIndex = findEntryIndex(index, "/24");
                    if (entryIndex > 1) {
                        TextRenderer.releaseBuffer(entryIndex);
                    }
                }
            }
        }
        World.blockTypes = null;
        // unloadUnusedSounds reads usedFlags right after this call, so it sees the flags this call
        // leaves.
        loadSoundMask();
        unloadUnusedSounds();
        // The intro sound is released even when its flag is set.
        unloadSound(World.introSounds[World.introIndex]);
        if (playerSprite != null) {
            playerSprite = null;
        }
        if (player != null) {
            player = null;
        }
        if (World.camera != null) {
            World.camera = null;
        }
        MathUtil.reset();
        unloadResources();
    }

    /**
     * Stores the three values that drawOverlay reads on later frames.
     */
    private static void setCursorState(final int actionType, final int cursorX, final boolean screenAligned) {
        lastCursorX = cursorX;
        lastAction = actionType;
        flagT = screenAligned;
    }

    /**
     * Draws the softkey hints: a left hint at (0,240), a right hint at (400,240), an optional
     * black strip, and context graphics from spriteSets[16] and [13]. Several early returns end
     * the whole draw.
     */
    private static void drawOverlay() {
        Graphics graphics = getGraphics();
        // While paused, the hints are drawn straight to the display graphics.
        if (isPaused()) {
            graphics = MathUtil.displayGraphics;
        }
        // Hints appear only during animation, during a transition, while dialog2 is open (except
        // when frameCounter3 is 12, 13 or 14), or when frameCounter3 is 20 or 17.
        if (animating || MathUtil.transitionActive || (dialog2 != null && World.frameCounter3 != 12 && World.frameCounter3 != 13 && World.frameCounter3 != 14) || World.frameCounter3 == 20 || World.frameCounter3 == 17) {
            // flagT fills a black strip 15 pixels high along the bottom of the 400×240 area (y
            // from 225 to 240).
            if (flagT) {
                MathUtil.setColor(0);
                MathUtil.fillRect(graphics, 0, 225, 400, 15);
            }
            if (lastCursorX != -1 && lastAction != -3 && lastCursorX != -2) {
                // While key 12 or 5 is held, frame 19 is drawn on blink, drag or idle, and frame
                // 17 otherwise. The held-key drawing except the blink case goes to the display
                // graphics.
                if (World.displayCanvas.isPressed(12) || World.displayCanvas.isPressed(5)) {
                    if (World.displayCanvas.isBlinkOn()) {
                        World.spriteSets[9].draw(graphics, 19, 0, 0, 240, 0);
                    }
                    else if (InputHandler.isDragging() || InputHandler.isIdle()) {
                        World.spriteSets[9].draw(MathUtil.displayGraphics, 19, 0, 0, 240, 0);
                    }
                    else {
                        World.spriteSets[9].draw(MathUtil.displayGraphics, 17, 0, 0, 240, 0);
                    }
                }
                else if (World.currentTextId != -1 && World.frameCounter3 == 27) {}
                else {
                    World.spriteSets[9].draw(graphics, 17, 0, 0, 240, 0);
                }
            }
            // The right hint works like the left one with key 13 and frames 20 and 18. It is
            // hidden when frameCounter3 is 10.
            if (lastAction != -1 && lastAction != -3 && lastAction != -2) {
                if (World.displayCanvas.isPressed(13)) {
                    if (World.displayCanvas.isBlinkOn()) {
                        World.spriteSets[9].draw(graphics, 20, 0, 400, 240, 0);
                    }
                    else if (InputHandler.isDragging() || InputHandler.isIdle()) {
                        World.spriteSets[9].draw(MathUtil.displayGraphics, 20, 0, 400, 240, 0);
                    }
                    else {
                        World.spriteSets[9].draw(MathUtil.displayGraphics, 18, 0, 400, 240, 0);
                    }
                }
                else if (World.frameCounter3 != 10) {
                    World.spriteSets[9].draw(graphics, 18, 0, 400, 240, 0);
                }
            }
            if (World.spriteSets != null && World.spriteSets[5] != null) {
                World.spriteSets[5].setStyle(0);
                // When lastCursorX is -2, the spriteSets[16] hint is drawn at (0,40), using cell
                // 22 while key 12 is held on blink, drag or idle and cell 21 otherwise.
                if (lastCursorX != -1 && World.pendingState != 12 && lastCursorX == -2) {
                    if (World.displayCanvas.isPressed(12)) {
                        if (World.displayCanvas.isBlinkOn()) {
                            World.spriteSets[16].drawSprite(MathUtil.displayGraphics, 22, 0, 40, 0);
                        }
                        else if (InputHandler.isDragging() || InputHandler.isIdle()) {
                            World.spriteSets[16].drawSprite(MathUtil.displayGraphics, 22, 0, 40, 0);
                        }
                        else {
                            World.spriteSets[16].drawSprite(MathUtil.displayGraphics, 21, 0, 40, 0);
                        }
                    }
                    else {
                        World.spriteSets[16].drawSprite(MathUtil.displayGraphics, 21, 0, 40, 0);
                    }
                }
                if (lastAction != -1) {
                    if (World.dialog2 == null || !World.dialog2.ready || World.frameCounter3 != 17) {
                        if (lastAction == -2) {}
                        else if (lastAction == -3) {
                            // Each of these returns ends drawOverlay, not only this branch.
                            if (World.frameCounter3 != 17 || World.pendingState == 12) {
                                return;
                            }
                            if (World.coinCount > 0) {
                                return;
                            }
                            if (World.flashMode != 0) {
                                return;
                            }
                            if (World.dialog != null) {
                                return;
                            }
                            final TextRenderer textRenderer = World.spriteSets[13];
                            // The slot cursor is only shown while the player may switch.
                            boolean blocked = false;
                            // The slot cursor is blocked while a menu is open unless nextLevelA is
                            // set and switching is allowed. Outside a menu it is blocked by player
                            // mode 2, test mode, forced or state-34 play, game-over mode, or an
                            // open dialog.
                            if (isMenuOpen()) {
                                if (World.player.nextLevelA == -1 || !World.player.canSwitchWeapons()) {
                                    blocked = true;
                                }
                            }
                            else if (World.player.mode == 2 || Actor.isTestMode() || !World.player.canSwitchWeapons()) {
                                blocked = true;
                            }
                            else if (World.player.nextLevelA == -1 || World.player.forced || World.player.state == 34) {
                                blocked = true;
                            }
                            else if (isGameOverMode() || World.dialog != null || World.dialog2 != null) {
                                blocked = true;
                            }
                            if (blocked) {
                                return;
                            }
                            // The cursor sits at slot (12, 2) from ActorTable.
                            final short slotX = ActorTable.getSlotX(12, 2);
                            final short slotY = ActorTable.getSlotY(12, 2);
                            // The Animator is created once and reused on later frames.
                            if (World.cursorSpriteB == null) {
                                World.cursorSpriteB = new Animator(textRenderer, 0, 0);
                            }
                            World.cursorSpriteB.advance(MathUtil.frameTime);
                            World.cursorSpriteB.setPosition(slotX, slotY);
                            // When the animator is not at pose 43 or has finished, animation 44 is
                            // set again.
                            if (World.cursorSpriteB.getPose() != 43 || World.cursorSpriteB.isFinished()) {
                                World.cursorSpriteB.setAnimation(44, -1);
                            }
                            World.cursorSpriteB.play();
                        }
                    }
                    else if (World.frameCounter3 == 17) {
                        // With dialog2 ready on frameCounter3 17, the right hint comes from
                        // spriteSets[13]: frame 32 on blink, drag or idle while key 13 is held,
                        // and frame 31 otherwise.
                        if (World.pendingState != 12) {
                            if (World.displayCanvas.isPressed(13)) {
                                if (World.displayCanvas.isBlinkOn()) {
                                    World.spriteSets[13].draw(graphics, 32, 0, 400, 240, 0);
                                }
                                else if (InputHandler.isDragging() || InputHandler.isIdle()) {
                                    World.spriteSets[13].draw(graphics, 32, 0, 400, 240, 0);
                                }
                                else {
                                    World.spriteSets[13].draw(graphics, 31, 0, 400, 240, 0);
                                }
                            }
                            else {
                                World.spriteSets[13].draw(graphics, 31, 0, 400, 240, 0);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A per-frame step. It returns true only on the frame a fade in or fade out ends.
     */
    private static boolean stepFade(final boolean flag) {
        // A pending level action with no fade running starts a fade-out.
        if (World.level != 0 && World.frameCounter2 == 0) {
            World.frameCounter2 = -1;
        }
        if (World.frameCounter2 > 0) {
            // Fading in adds frameTime each frame and stops at 300. With frameTime 40 it reaches
            // 280 after 7 frames, then 320 on the 8th, which is clamped to 300 and ends the fade.
            World.elapsedTime += MathUtil.frameTime;
            World.animating = true;
            if (World.elapsedTime > 300L) {
                World.elapsedTime = 300L;
                World.frameCounter2 = 0;
                return true;
            }
        }
        else if (World.frameCounter2 < 0) {
            World.elapsedTime -= MathUtil.frameTime;
            World.animating = true;
            // When the fade-out reaches 0 the level action runs. Action 4 moves to the state held
            // in duration, action 1 moves to state 4, and actions 2 and 3 set or clear active2 and
            // then start a fade-in.
            if (World.elapsedTime <= 0L) {
                World.elapsedTime = 0L;
                World.frameCounter2 = 0;
                if (World.level == 4) {
                    setPendingState(World.duration);
                }
                else if (World.level == 1) {
                    setPendingState(4);
                }
                else if (World.level == 2) {
                    World.active2 = true;
                    World.frameCounter2 = 1;
                }
                else if (World.level == 3) {
                    World.active2 = false;
                    World.frameCounter2 = 1;
                }
                // Clearing level makes the action run only once.
                World.level = 0;
                return true;
            }
        }
        return false;
    }

    private void resetPointer(int index) {
        // Setting 2 restarts updateMenuTransition at its opening phase.
        lastPointerY = 2;
    }

    /**
     * The title wraps at width 160. menuSelection records the tick at which the text appeared.
     */
    private static void showTitle(final String currentTitle) {
        World.menuCursor = 0;
        World.currentTextId = -1;
        World.currentTitle = currentTitle;
        World.currentText = World.spriteSets[5].wrapText(World.currentTitle, 160);
        World.spriteSets[5].setLines(World.currentText);
        World.menuSelection = TextRenderer.nowTicks();
        World.animating = true;
    }

    /**
     * Shows the string with this id, wrapped at width 380 and measured at width 180. keyRepeat 0
     * starts with the right-hand option highlighted.
     */
    private static void showMessage(final int gameOverFlag, final int param, final boolean flag) {
        World.menuCursor = 2;
        World.flagV = true;
        World.currentTextId = gameOverFlag;
        World.currentTitle = getStringById(gameOverFlag);
        World.keyRepeat = 0;
        World.currentText = World.spriteSets[5].wrapText(World.currentTitle, 380);
        World.spriteSets[5].setLines(World.currentText);
        World.menuSelection = TextRenderer.nowTicks();
        World.textWidths = World.spriteSets[5].measureText(World.currentText, 180, 0);
        World.animating = true;
    }

    public static boolean isBlinkPhase() {
        // Bit 0x200 of the millisecond clock flips every 512 ms, so this is true for alternating
        // half-second phases.
        return (System.currentTimeMillis() & 0x200L) != 0x0L;
    }

    /**
     * lastPointerX becomes the vertical offset of the title: baseY + (lastPointerX >> 1). An
     * offset of 0 gives 32, which places the title 16 pixels below baseY.
     */
    private void startDrag(final int offset) {
        World.lastPointerX = offset + 32;
        World.lastPointerY = 2;
        World.dragOffset = 0;
    }

    /**
     * A two-option menu with a phase kept in lastPointerY. Phase 2 grows dragOffset by 4 per call
     * until it reaches half the height, so a height of 40 needs 5 calls. Phases 3 and 4 draw the
     * menu and return true, and other phases return false.
     */
    private static boolean updateMenuTransition(final int baseY, final int height, final int selection, final boolean flag, final String title) {
        final int halfHeight = height / 2;
        switch (World.lastPointerY) {
            case 2: {
                World.dragOffset += 4;
                if (World.dragOffset >= halfHeight) {
                    World.lastPointerY = 3;
                    break;
                }
                break;
            }
            case 3:
            case 4: {
                final TextRenderer textRenderer = World.spriteSets[9];
                // The width of cell 0 in spriteSets[9] is read before its cells are released, and
                // that width sets how far apart the options sit.
                final int cellOffset = World.spriteSets[9].cellOffset(0, 0);
                TextRenderer textRenderer2 = textRenderer;
                final int cellWidth = textRenderer2.cellWidth(cellOffset);
                World.spriteSets[9].releaseCells(World.spriteSets[9].cellOffset(0, 0));
                if (World.cursorC != null) {
                    World.cursorC.advance(MathUtil.frameTime);
                }
                if (World.cursorB != null) {
                    World.cursorB.advance(MathUtil.frameTime);
                }
                if (World.cursorA != null) {
                    World.cursorA.advance(MathUtil.frameTime);
                }
                // The three cursor animators are created once on first use: C with animation 0, B
                // with 1, A with 4.
                if (World.cursorC == null) {
                    textRenderer2 = World.spriteSets[9];
                    World.cursorC = new Animator(textRenderer2, 0, 0);
                    World.cursorC.setAnimation(0, -1);
                }
                if (World.cursorB == null) {
                    textRenderer2 = World.spriteSets[9];
                    World.cursorB = new Animator(textRenderer2, 0, 0);
                    World.cursorB.setAnimation(1, -1);
                }
                if (World.cursorA == null) {
                    textRenderer2 = World.spriteSets[9];
                    World.cursorA = new Animator(textRenderer2, 0, 0);
                    World.cursorA.setAnimation(4, -1);
                }
                if (selection == -1) {
                    // Because + binds tighter than >>, the offset is (10 + cellWidth) >> 1. A
                    // cellWidth of 50 gives 30, so the options sit at x 170 and 230.
                    World.cursorC.setPosition(200 - (10 + cellWidth >> 1), 127);
                    World.cursorA.setPosition(200 - (10 + cellWidth >> 1), 127);
                    World.cursorC.play();
                    World.cursorA.play();
                    World.cursorC.setPosition(200 + (10 + cellWidth >> 1), 127);
                    World.cursorA.setPosition(200 + (10 + cellWidth >> 1), 127);
                    World.cursorC.play();
                    World.cursorA.play();
                }
                else {
                    // With selection 0, cursor C sits on the left option; with any other value it
                    // sits on the right.
                    World.cursorC.setPosition((selection == 0) ? (200 - (10 + cellWidth >> 1)) : (200 + (10 + cellWidth >> 1)), 127);
                    World.cursorA.setPosition((selection == 0) ? (200 - (10 + cellWidth >> 1)) : (200 + (10 + cellWidth >> 1)), 127);
                    World.cursorC.play();
                    World.cursorA.play();
                    // Cursor B goes on the left only when selection is 1. On blink it plays
                    // animation 2 once.
                    World.cursorB.setPosition((selection == 1) ? (200 - (10 + cellWidth >> 1)) : (200 + (10 + cellWidth >> 1)), 127);
                    World.cursorA.setPosition((selection == 1) ? (200 - (10 + cellWidth >> 1)) : (200 + (10 + cellWidth >> 1)), 127);
                    if (World.displayCanvas.isBlinkOn()) {
                        World.cursorB.setAnimation(2, 1);
                    }
                    World.cursorB.play();
                    World.cursorA.play();
                }
                // Finished cursors go back to their looping animations for the next call.
                if (World.cursorC.isFinished()) {
                    World.cursorC.setAnimation(0, -1);
                }
                if (World.cursorB.isFinished()) {
                    World.cursorB.setAnimation(1, -1);
                }
                World.spriteSets[5].setStyle(0);
                final String upperCase = title.toUpperCase();
                World.textWidths = World.spriteSets[5].measureText(upperCase, 380, 0);
                final TextRenderer textRenderer3 = World.spriteSets[5];
                final Graphics graphics = MathUtil.displayGraphics;
                textRenderer2 = textRenderer3;
                // The title is upper-cased, centered at x 200 and drawn at baseY + lastPointerX /
                // 2.
                textRenderer2.drawText(graphics, upperCase, World.textWidths, 200, baseY + (World.lastPointerX >> 1), 0, 100, 3);
                World.spriteSets[5].setStyle((World.keyRepeat == 1) ? 4 : 0);
                World.spriteSets[5].drawTextLine(MathUtil.displayGraphics, getStringById(6), 200 - (10 + cellWidth >> 1), 127, 3);
                World.spriteSets[5].setStyle((World.keyRepeat == 0) ? 4 : 0);
                World.spriteSets[5].drawTextLine(MathUtil.displayGraphics, getStringById(7), 200 + (10 + cellWidth >> 1), 127, 3);
                // After the first draw the phase stays at 4, so each later call redraws the menu.
                World.lastPointerY = 4;
                return true;
            }
        }
        return false;
    }

    public static final String getText(final int id) {
        return getStringById(id);
    }

    /**
     * Fills byteBufferA for the given mode and then writes it. Offsets: 0 marker, 1 autoFire, 2
     * autoMode, 3 playerMode, 4 confirmed2, 5 hasInput, 6 difficulty (short), 8 stars (short), 10
     * onward one byte per cellFlags entry, and from Config.saveDataOffset three shorts per cell.
     */
    private static void saveSlot(final int mode) {
        switch (mode) {
            case 0: {
                // Mode 0 also writes the marker byte 1 at offset 0 along with the full settings.
                writeByte(World.byteBufferA, 0, (byte) 1);
                writeShort(World.byteBufferA, 6, (short)World.difficulty);
                // furthestStage must be at least 1, because index furthestStage - 1 is read.
                writeShort(World.byteBufferA, 8, (short) World.levelStars[World.furthestStage - 1]);
                writeByte(World.byteBufferA, 1, (byte)(World.autoFire ? 1 : 0));
                writeByte(World.byteBufferA, 2, (byte)(World.autoMode ? 1 : 0));
                writeByte(World.byteBufferA, 5, (byte)(World.hasInput ? 1 : 0));
                writeByte(World.byteBufferA, 3, (byte)World.playerMode);
                break;
            }
            case 1: {
                writeByte(World.byteBufferA, 1, (byte)(World.autoFire ? 1 : 0));
                writeByte(World.byteBufferA, 2, (byte)(World.autoMode ? 1 : 0));
                writeByte(World.byteBufferA, 5, (byte)(World.hasInput ? 1 : 0));
                writeByte(World.byteBufferA, 3, (byte)World.playerMode);
                writeByte(World.byteBufferA, 4, (byte)(World.confirmed2 ? 1 : 0));
                break;
            }
            case 2:
            case 3: {
                writeShort(World.byteBufferA, 6, (short)World.difficulty);
                writeByte(World.byteBufferA, 4, (byte)(World.confirmed2 ? 1 : 0));
                writeByte(World.byteBufferA, 3, (byte)World.playerMode);
                writeShort(World.byteBufferA, 8, (short) World.levelStars[World.furthestStage - 1]);
                for (int i = 0; i < World.cellFlags.length; ++i) {
                    writeByte(World.byteBufferA, i + 10, (byte) World.cellFlags[i]);
                }
                // Three sequence shorts are stored per cell. For 4 cells that is 12 shorts, or 24
                // bytes, starting at Config.saveDataOffset.
                for (int i = 0; i < World.cellFlags.length * 3; ++i) {
                    writeShort(World.byteBufferA, Config.saveDataOffset + (i << 1), (short) World.levelSequence[i]);
                }
                break;
            }
        }
        // A write failure is swallowed, and the buffer keeps the new values in memory.
        try {
            writeFile("MAHE", World.byteBufferA);
        }
        catch (Exception ex) {}
    }

    /**
     * Clears several static flags on Chaser, Player and Actor, then gives byteBufferB a fresh
     * 23468-byte buffer with every byte set to -1 (0xFF).
     */
    private static void resetSaveBuffer() {
        Chaser.paused = false;
        Actor.burstCount = 0;
        Player.debugMode = true;
        Player.paused = false;
        Player.boosted = false;
        Chaser.locked = false;
        Player.frozen = false;
        if (World.byteBufferB != null) {
            World.byteBufferB = null;
        }
        World.byteBufferB = new byte[23468];
        for (int i = 0; i < World.byteBufferB.length; ++i) {
            World.byteBufferB[i] = -1;
        }
    }

    /**
     * Snapshots the player and the other actors into byteBufferB. The static flags are reset only
     * when a new buffer has to be allocated; a buffer of the right size is reused and refilled
     * with -1.
     */
    public static void saveLevelInfo() {
        if (World.byteBufferB != null && World.byteBufferB.length == 23468) {
            for (int i = 0; i < World.byteBufferB.length; ++i) {
                World.byteBufferB[i] = -1;
            }
        }
        else {
            resetSaveBuffer();
        }
        new StringBuffer().append("Save Level Info:").append(World.killCount);
        // Header layout: 0 cameraX, 2 cameraY, 4 count, 6 owner id, 8 and 10 player position
        // without its low 8 bits, 12 pose, 14 state, 16 flags (int), then player fields up to
        // offset 58. Offset 60 is written only in hard mode.
        writeShort(World.byteBufferB, 0, (short)World.cameraX);
        writeShort(World.byteBufferB, 2, (short)World.cameraY);
        writeShort(World.byteBufferB, 4, (short) World.killCount);
        writeShort(World.byteBufferB, 6, (short) World.player.ownerId);
        writeShort(World.byteBufferB, 8, (short)(World.player.posX >> 8));
        writeShort(World.byteBufferB, 10, (short)(World.player.posY >> 8));
        // With a leader, the real state and pose are stored. Otherwise a fixed state is stored (63
        // in game-over mode, 69 in hard mode, 1 otherwise) with pose 0.
        if (World.player.leader != null) {
            writeShort(World.byteBufferB, 14, (short) World.player.state);
            writeShort(World.byteBufferB, 12, (short) World.player.sprite.getPose());
        }
        else {
            if (isGameOverMode()) {
                writeShort(World.byteBufferB, 14, (short)63);
            }
            else if (isHardMode()) {
                writeShort(World.byteBufferB, 14, (short)69);
                writeShort(World.byteBufferB, 60, (short)(Actor.blocked ? 1 : 0));
            }
            else {
                writeShort(World.byteBufferB, 14, (short)1);
            }
            writeShort(World.byteBufferB, 12, (short)0);
        }
        writeInt(World.byteBufferB, 16, ((Actor)World.player).flags);
        writeShort(World.byteBufferB, 20, (short) World.player.targetIndex);
        writeShort(World.byteBufferB, 22, (short) World.player.mode);
        writeShort(World.byteBufferB, 24, (short) World.player.attributes[10]);
        writeShort(World.byteBufferB, 26, (short) World.player.attributes[11]);
        writeShort(World.byteBufferB, 28, (short) World.player.attributes[16]);
        writeShort(World.byteBufferB, 30, (short) World.player.attributes[0]);
        writeShort(World.byteBufferB, 32, (short) World.player.attributes[12]);
        writeShort(World.byteBufferB, 34, (short) World.player.attributes[13]);
        writeShort(World.byteBufferB, 36, (short) World.player.attributes[14]);
        writeShort(World.byteBufferB, 38, (short) World.player.attributes[15]);
        writeShort(World.byteBufferB, 50, (short) World.player.nextLevelA);
        writeShort(World.byteBufferB, 52, (short) World.player.selectedIndex);
        writeShort(World.byteBufferB, 54, (short) World.player.attributes[21]);
        // Offsets 56 and 58 are written only when a player sprite exists, and otherwise stay -1.
        if (World.playerSprite != null) {
            writeShort(World.byteBufferB, 56, (short)(Actor.isTestMode() ? 1 : 0));
            writeShort(World.byteBufferB, 58, (short) World.playerSprite.attributes[2]);
        }
        // Actor records are 18 bytes each, starting at offset 68.
        int lastPlayerIndex = World.killCount;
        // Each actor record is 18 bytes, at 68 + index × 18. The player is not stored, so records
        // after the latest kind-0 actor move back 18 bytes. With the player at index 2: index 0
        // goes to 68, 1 to 86, 3 to 104 and 4 to 122.
        for (int index = 0; index < World.killCount; ++index) {
            int offset = 68 + index * 18;
            if (index > lastPlayerIndex) {
                offset -= 18;
            }
            if (World.allSprites[index] != null && ((Actor) World.allSprites[index]).kind == 0) {
                lastPlayerIndex = index;
            }
            // Actors that are null, have ownerId -1, carry flag 0x8000, or are the player are
            // skipped. A skipped non-player actor leaves its 18 bytes as 0xFF.
            if (World.allSprites[index] != null && World.allSprites[index].ownerId != -1 && (((Actor) World.allSprites[index]).flags & 0x8000) == 0x0 && ((Actor) World.allSprites[index]).kind != 0) {
                writeShort(World.byteBufferB, offset, (short) World.allSprites[index].ownerId);
                // These resets change the live actor's state before it is written at offset + 8,
                // so the saved state and the running game both show 0.
                if (((Actor) World.allSprites[index]).kind == 1 && World.allSprites[index].state == 10) {
                    World.allSprites[index].state = 0;
                }
                if (((Actor) World.allSprites[index]).kind == 20 && !isMenuOpen()) {
                    World.allSprites[index].state = 0;
                    // Offset + 16 holds one extra value per kind: attributes[5] for kind 20 when
                    // no menu is open, and in hard mode the waypoint value for kind 8 or
                    // attributes[4] for kind 14.
                    writeShort(World.byteBufferB, offset + 16, (short) World.allSprites[index].attributes[5]);
                }
                if (isHardMode()) {
                    if (((Actor) World.allSprites[index]).kind == 8) {
                        writeShort(World.byteBufferB, offset + 16, (short) World.allSprites[index].waypoint.value);
                    }
                    if (((Actor) World.allSprites[index]).kind == 14) {
                        World.allSprites[index].state = 0;
                        writeShort(World.byteBufferB, offset + 16, (short) World.allSprites[index].attributes[4]);
                    }
                }
                // Positions are stored with their low 8 bits dropped, the same scale as the
                // player's header position.
                final int tileX = World.allSprites[index].posX >> 8;
                final int tileY = World.allSprites[index].posY >> 8;
                writeShort(World.byteBufferB, offset + 2, (short)tileX);
                writeShort(World.byteBufferB, offset + 4, (short)tileY);
                writeShort(World.byteBufferB, offset + 6, (short) World.allSprites[index].getAnimId());
                writeShort(World.byteBufferB, offset + 8, (short) World.allSprites[index].state);
                // Flags take 4 bytes, from offset + 10 to offset + 13, so the target index goes at
                // offset + 14.
                writeInt(World.byteBufferB, offset + 10, ((Actor) World.allSprites[index]).flags);
                writeShort(World.byteBufferB, offset + 14, (short) World.allSprites[index].targetIndex);
            }
        }
    }
}
