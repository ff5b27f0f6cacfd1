/*
 * Runs a 128x128 game screen as a state machine in which every piece of state is static and
 * shared. tick() latches key input, applies a pending screen switch and sends message codes to the
 * current screen through handleMessage; onPaint sends the draw code. The codes are 0 for setup, 1
 * for per-tick update, 2 for draw, 3 for leave, 4 for shown and 5 for hidden. updateIntro and
 * updateMenu branch on the same 0/1/2 (and 3) codes passed as n. updateCamera turns the current
 * gamePhase into a clamped camera offset and publishes it to Animation layer 0 and to the
 * cameraBounds and boxBuffer arrays in 8.8 fixed point. unloadLevel, unloadAssets and resetState
 * drop the level-wide references so a new level starts empty.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameScreen2 extends GameCanvas {
    private static boolean firstLaunch = true;
    static boolean suspended = false;
    static Actor player;
    static Sprite cursorSprite;
    static Sprite bgmTrack;
    static Sprite lastEntity;
    public static LevelData hud
    ;
    public static MenuNode bonusTimer;
    public static Sprite activeTrack;
    public static Sprite goalEntity;
    /**
     * Receives the old currentScreenId whenever tick applies a pending switch; starts at -1.
     */
    private static int savedPhase;
    /**
     * Id of the screen that receives handleMessage codes; the constructor starts at 1.
     */
    public static int currentScreenId;
    /**
     * Target screen for a switch that is waiting; -1 once tick has applied it.
     */
    private static int levelPhase;
    /**
     * When true, the next tick sends code 3 to the old screen, moves currentScreenId to levelPhase
     * and forces a code 0 for the new screen.
     */
    private static boolean busy2;
    /**
     * Makes the next tick reset frameCount and elapsedTicks and send code 0 to the current screen.
     */
    private static boolean needsInit;
    private static int frameCount;
    /**
     * Sum of GameCanvas.frameTime over the ticks since the last setup message.
     */
    private static int elapsedTicks;
    public static int frameCounter = 0;
    private static int menuIndex;
    private static int nextState;
    private static int subState;
    private static boolean optionFlag;
    private static boolean backgroundLoaded;
    private static boolean altMode = false;
    private static int[] customNames;
    /**
     * Menu item codes for the screen handlers; updateMenu copies menuSource into it, so a source
     * longer than 20 would overflow it.
     */
    private static int[] itemCodes = new int[20];
    private static int menuLabel;
    private static int cursor;
    private static int itemCount;
    private static int scrollOffset;
    private static int inputMode;
    private static int difficulty;
    /**
     * The intro screen's two entries: 218 toggles the submenu and 184 toggles music.
     */
    private static int[] bottomMenuCodes = {184, 218};
    private static int[] altMenuCodes = {28, 29, 30};
    private static int[] menuSource;
    private static boolean busyFlag;
    private static boolean dialogAnswered;
    /**
     * Only when this is 1 does the dialog branch in tick react to the mask 3332.
     */
    private static int fireState;
    /**
     * Set by tick to 1 when mask 1028 was pressed along with the 3332 confirm, otherwise 0.
     */
    private static int dialogResult;
    private static boolean pendingRedraw;
    private static boolean layoutDirty;
    private static boolean firstFrame;
    private static boolean busy;
    public static int[] SCREEN_COLORS;
    private static int menuScroll;
    private static int score;
    private static Image cachedImage;
    private static Graphics offscreenGraphics;
    private static Graphics backBufferGraphics;
    private static int moveCooldown;
    private static int rightDelay;
    private static int leftDelay;
    /**
     * Indexed by SCREEN_COLORS values; true means that entry can be selected and confirmed in
     * updateMenu.
     */
    private static boolean[] flags;
    /**
     * Counts updates spent with moveCooldown equal to leftDelay or rightDelay; on reaching
     * repeatLimit the cooldown is cleared.
     */
    private static int repeatCounter;
    private static int repeatLimit;
    private static boolean musicSuppressed;
    public static SpriteSheet[] sprites;
    private static Animation backBuffer;
    public static Animation mapLayer;
    public static SpriteSheet[] digitSprites;
    private static String currentText;
    private static short[] textLines;
    public static boolean needsRedraw;
    private static boolean drawHeader;
    private static int tickCount;
    public static int currentLevel;
    public static int[] layoutParams;
    private static byte[] collisionData;
    private static SpriteSheet[] overlayWidgets;
    private static int gamePhase;
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    /**
     * Visible 128x128 view in 8.8 fixed point: [0] left, [1] top, [2] right, [3] bottom.
     */
    public static int[] cameraBounds;
    /**
     * Same layout as cameraBounds, but widened by 89 px on the left, right and top and by 38 px
     * below the view.
     */
    private static int[] boxBuffer;
    /**
     * Optional camera limits in the same order as the clip fields (left, top, right, bottom); 0
     * means no limit for that side.
     */
    public static int[] followFlags;
    /**
     * Phase that updateCamera restores once a phase-8 follow reaches its target.
     */
    private static int returnPhase;
    public static Sprite followTarget;
    /**
     * Step limit handed to clampDelta on both axes while following; it is also the arrival
     * threshold.
     */
    private static int followSpeed;
    /**
     * Clip fields are rebuilt on every updateCamera call from layoutParams 7 to 10 and then
     * narrowed by followFlags.
     */
    private static int clipLeft;
    private static int clipTop;
    private static int clipRight;
    private static int clipBottom;
    /**
     * A nonzero value replaces the amount subtracted from posY in phases 3, 4 and 6; focusOffsetY
     * does the same for posX.
     */
    static int focusOffsetX;
    static int focusOffsetY;
    /**
     * Countdown decremented once per phase-1 update; while it is positive, phase 1 keeps moving
     * the camera horizontally.
     */
    public static int minIndex;
    public static int frame;
    public static Sprite[] sprites2;
    public static int entityCount;
    public static Sprite[] entities;
    public static int overlayCount;
    public static Sprite[] bullets;
    static boolean followLocked;
    private static Animation hudBar;
    /**
     * Despite the name, holds the keys newly pressed since the previous tick minus the consumed
     * ones; it is rebuilt every tick.
     */
    static int heldKeys;
    /**
     * Press edges gathered between ticks; tick folds them into heldKeys and then clears them.
     */
    private static int pressedKeys;
    /**
     * Current key-down mask, with consumed keys removed on each tick.
     */
    private static int keyState;
    /**
     * Holds the keyState seen on the previous tick and is used to detect a change in the held
     * keys.
     */
    static int scrollPos;
    /**
     * Counts ticks during which keyState stayed unchanged and nonzero, beginning at 0 on the
     * second tick after the change.
     */
    private static int holdFrames;
    /**
     * Keys marked as used; tick removes them from both heldKeys and keyState and then clears this
     * mask.
     */
    private static int consumedKeys;
    /**
     * Ticks since the last tick that had new presses, counting that tick as 1.
     */
    private static int keysDown;
    static int mapLevelId;
    public static boolean scaleEnabled;
    /**
     * When scaleEnabled is true, divides the horizontal auto-scroll speed in phase 10.
     */
    public static int scaleDivisor;
    public static byte[][][] tileMaps;
    public static short[] spriteFlags;
    public static MapData levelData;
    private static int flashTimer;
    private static int flashPhase;
    static Animation cameraLayer;
    private static Animation bossHud;
    private static Animation bossBar;
    static int selectedLevel;
    /**
     * Indexed by level; a nonzero entry changes the prefix of that level's first objective line in
     * the menu.
     */
    private static int[] flagBytes;
    private static int[] flagShorts;
    private static int clearColor;
    public static int fadeLevel;
    private static boolean canPlay;
    private static boolean inSubmenu;
    /**
     * Player whose state is checked before updateMenu starts music track 0.
     */
    private static Player music;
    private static boolean hasFocus;

    /**
     * Starts on screen 1 with needsInit set, so the first tick sends the setup code before any
     * update.
     */
    GameScreen2(final Object object, final Object o) {
        super(object, o);
        GameScreen2.currentScreenId = 1;
        GameScreen2.savedPhase = -1;
        GameScreen2.levelPhase = -1;
        GameScreen2.busy2 = false;
        GameScreen2.needsInit = true;
        GameScreen2.frameCount = 0;
        GameScreen2.elapsedTicks = 0;
    }

    @Override
    final void onPaint() {
        // While a dialog is up (busyFlag), the screen repaints only on request or while paused,
        // and restoreMenu then draws over it.
        if (GameScreen2.busyFlag) {
            if (GameScreen2.needsRedraw || GameCanvas.paused) {
                this.handleMessage(2);
                restoreMenu();
            }
        } else {
            this.handleMessage(2);
            // Resets the clip to the full 128x128 view before the overlay, since the screen's draw
            // code may have narrowed it.
            setClip(0, 0, 128, 128);
            if (GameScreen2.currentScreenId != 23) {
                drawOverlay();
            }
        }
    }

    public final void tick() {
        ++GameScreen2.tickCount;
        // A pending screen switch is applied at the very start of the tick, so the old screen gets
        // its leave code 3 before the new one gets code 0 in the same tick.
        if (GameScreen2.busy2) {
            this.handleMessage(3);
            GameScreen2.busy2 = false;
            GameScreen2.needsInit = true;
            GameScreen2.savedPhase = GameScreen2.currentScreenId;
            GameScreen2.currentScreenId = GameScreen2.levelPhase;
            GameScreen2.levelPhase = -1;
        }
        if (GameScreen2.needsInit) {
            GameScreen2.needsInit = false;
            GameScreen2.frameCount = 0;
            GameScreen2.elapsedTicks = 0;
            this.handleMessage(0);
        }
        // New presses this tick restart keysDown at 0, and the increment below makes it 1.
        if (GameScreen2.heldKeys != 0) {
            GameScreen2.keysDown = 0;
        }
        ++GameScreen2.keysDown;
        // Example: keyState goes from 0 to K and stays there. The next tick sets holdFrames to -1
        // and skips the increment because scrollPos is still 0. The tick after that leaves it at
        // 0, and it then goes to 1, 2 and so on.
        if (GameScreen2.scrollPos != GameScreen2.keyState) {
            GameScreen2.holdFrames = -1;
        }
        if (GameScreen2.scrollPos != 0) {
            ++GameScreen2.holdFrames;
        }
        GameScreen2.scrollPos = GameScreen2.keyState;
        // The consumed mask is applied before both masks are cleared; clearing first would let
        // consumed keys reach the handlers as fresh presses.
        GameScreen2.heldKeys = (GameScreen2.pressedKeys & ~GameScreen2.consumedKeys);
        GameScreen2.keyState &= ~GameScreen2.consumedKeys;
        GameScreen2.pressedKeys = 0;
        GameScreen2.consumedKeys = 0;
        if (GameScreen2.busyFlag) {
            // The dialog only takes the confirm mask when fireState is 1; the 1028 check then
            // decides between the two dialog answers.
            if (GameScreen2.fireState == 1 && wasKeyPressed(3332)) {
                playAsync(16, 1);
                GameScreen2.needsRedraw = true
                ;
                if (wasKeyPressed(1028)) {
                    GameScreen2.dialogResult = 1;
                } else {
                    GameScreen2.dialogResult = 0;
                }
            }
            // Mask 49184 closes the dialog through inputMode 3 and raises dialogAnswered; sound 15
            // is skipped when the current screen is already 3.
            if (wasKeyPressed(49184)) {
                if (GameScreen2.currentScreenId != 3) {
                    playAsync(15, 1);
                }
                GameScreen2.inputMode = 3;
                GameScreen2.dialogAnswered = true;
            }
            // handleCommand may clear busyFlag; if it does, the screen gets its update code in
            // this same tick, so no tick is lost.
            handleCommand(true);
            if (!GameScreen2.busyFlag) {
                this.handleMessage(1);
            }
        } else {
            this.handleMessage(1);
        }
        ++GameScreen2.frameCount;
        // elapsedTicks adds real frame time, while frameCount counts ticks; both restart together
        // whenever the setup code runs.
        GameScreen2.elapsedTicks += GameCanvas.frameTime;
    }

    @Override
    public final void hideNotify() {
        super.hideNotify();
        // Sound is stopped before the screen gets code 5, so a handler cannot leave audio playing
        // while the canvas is hidden.
        stopSound();
        handleMessage(5);
    }

    @Override
    public final void showNotify() {
        super.showNotify();
        stopSound();
        // Forces a full redraw, including the cached header, because the offscreen contents cannot
        // be relied on after the canvas was hidden.
        GameScreen2.needsRedraw = true;
        GameScreen2.drawHeader = true;
        GameScreen2.firstFrame = true;
        handleMessage(4);
        // Music track 0 restarts only on the listed screen ids and only while the music option
        // (canPlay) is on.
        if (GameScreen2.canPlay) {
            switch (GameScreen2.currentScreenId) {
                case 6:
                case 7:
                case 8:
                case 10:
                case 11:
                case 15:
                case 18: {
                    playAsync(0, 1
                    );
                    break;
                }
            }
        }
    }

    /**
     * Order matters: sprites and level-wide references (including tile maps and level data) go
     * first, then up to 12 digit sheets are released, then assets and buffers. This assumes
     * digitSprites has at least 12 slots.
     */
    private static void unloadLevel() {
        resetSprites();
        resetState(true);
        if (GameScreen2.digitSprites != null) {
            for (byte b = 0; b < 12; ++b) {
                if (GameScreen2.digitSprites[b] != null) {
                    GameScreen2.digitSprites[b].release();
                    GameScreen2.digitSprites[b] = null;
                }
            }
        }
        GameScreen2.digitSprites = null;
        unloadAssets();
        releaseBuffers();
        // Clearing poolActive last leaves the sprite pool inactive until a new level sets it
        // again.
        Sprite.poolActive = false;
    }

    /**
     * Resets animation layer 0 and drops the collision, layout and overlay references;
     * updateCamera needs layoutParams again before it can run.
     */
    private static void unloadAssets() {
        Animation.reset(0);
        GameScreen2.collisionData = null;
        GameScreen2.layoutParams = null;
        if (GameScreen2.overlayWidgets != null) {
            for (int i = 0; i < GameScreen2.overlayWidgets.length; ++i) {
                if (GameScreen2.overlayWidgets[i] != null) {
                    GameScreen2.overlayWidgets[i] = null;
                }
            }
        }
        GameScreen2.overlayWidgets = null;
        releaseBuffers();
    }

    /**
     * The argument decides whether the tile maps, sprite flags and level data are also dropped;
     * unloadLevel passes true.
     */
    private static void resetState(final boolean b) {
        // The player is released only when it reports ready; in both cases the reference is then
        // cleared.
        if (GameScreen2.player != null && GameScreen2.player.ready) {
            GameScreen2.player.release();
        }
        Actor.loading = false;
        Actor.pendingCount = 0;
        GameScreen2.mapLayer = null;
        GameScreen2.mapLevelId = -1;
        GameScreen2.player = null;
        GameScreen2.hud = null;
        GameScreen2.cursorSprite = null;
        GameScreen2.bgmTrack = null;
        GameScreen2.lastEntity = null;
        GameScreen2.selectedLevel = -1;
        GameScreen2.goalEntity = null;
        GameScreen2.activeTrack = null;
        GameScreen2.hudBar = null;
        GameScreen2.entityCount = 0;
        GameScreen2.cameraLayer = null;
        GameScreen2.backBuffer = null;
        GameScreen2.bossHud = null;
        GameScreen2.bossBar = null;
        GameScreen2.flashTimer = 0;
        GameScreen2.flashPhase = 0;
        GameScreen2.clearColor = 16777215;
        GameScreen2.fadeLevel = 0;
        // Releasing bonusTimer also releases the MenuNode cursors, so those two always go
        // together.
        if (GameScreen2.bonusTimer != null) {
            GameScreen2.bonusTimer.release();
            MenuNode.releaseCursors();
            GameScreen2.bonusTimer = null;
        }
        GameScreen2.frameCounter = 0;
        GameScreen2.minIndex = 0;
        LevelData.loaded = false;
        Sprite.spriteCounter = 0;
        GameScreen2.flashTimer = 0;
        // Only the first 20 slots of entities, bullets and sprites2 are cleared; each array must
        // hold at least 20 entries.
        if (GameScreen2.entities != null) {
            for (int i = 0; i < 20; ++i) {
                if (GameScreen2.entities[i] != null) {
                    GameScreen2.entities[i] = null;
                }
            }
        }
        GameScreen2.overlayCount = 0;
        if (GameScreen2.bullets != null) {
            for (int j = 0; j < 20; ++j) {
                if (GameScreen2.bullets[j] != null) {
                    GameScreen2.bullets[j] = null;
                }
            }
        }
        GameScreen2.frame = 0;
        if (GameScreen2.sprites2 != null) {
            for (int k = 0; k < 20; ++k) {
                if (GameScreen2.sprites2[k] != null) {
                    GameScreen2.sprites2[k] = null;
                }
            }
        }
        GameScreen2.cameraOffsetX = 0;
        GameScreen2.cameraOffsetY = 0;
        Sprite.activeCounter = 0;
        if (b) {
            GameScreen2.tileMaps = null;
            GameScreen2.spriteFlags = null;
            GameScreen2.levelData = null;
        }
        resetScale();
        releaseBuffers();
    }

    /**
     * Phases 11 and above are ignored, so the valid range is 0 to 10. The check uses the old
     * phase: leaving phase 3, or setting it again, clears both focus offsets.
     */
    public static void setPhase(final int gamePhase) {
        if (gamePhase >= 11) {
            return;
        }
        if (GameScreen2.gamePhase == 3) {
            GameScreen2.focusOffsetX = 0;
            GameScreen2.focusOffsetY = 0;
        }
        GameScreen2.gamePhase = gamePhase;
    }

    /**
     * A null sprite leaves the phase unchanged. Otherwise the current phase is saved for the
     * return and the camera switches to phase 8; a speed of 0 or less becomes 8.
     */
    public static void startFollow(final Sprite sprite, final int n) {
        if (sprite != null) {
            GameScreen2.returnPhase = GameScreen2.gamePhase;
            GameScreen2.followTarget = sprite;
            GameScreen2.gamePhase = 8;
            if (n > 0) {
                GameScreen2.followSpeed = n;
                return;
            }
            GameScreen2.followSpeed = 8;
        }
    }

    public static int getPhase() {
        return GameScreen2.gamePhase;
    }

    // Moves the camera according to the current phase, then clamps it to the level bounds.
    public static void updateCamera() {
        // Positions are in 8.8 fixed point, so >> 8 gives pixels. A target of pos - 64 puts that
        // point at the centre of the 128-pixel view.
        switch (GameScreen2.gamePhase) {
            // Phase 0 snaps straight to the player with no easing, then hands over to phase 1 and
            // resets the followFlags limits.
            case 0: {
                final int n = (GameScreen2.player.posX >> 8) - 64;
                final int n2 = (((Sprite) GameScreen2.player).posY >> 8) - 64;
                GameScreen2.cameraOffsetX = n;
                GameScreen2.cameraOffsetY = n2;
                setPhase(1);
                resetBox(GameScreen2.followFlags);
                break;
            }
            case 1: {
                // Phase 1 keeps the player 32 px from the left edge and 96 px from the top, or 96
                // px from the left when bit 0 of collisionFlags is set. Example: posX 0x5000 is 80
                // px, so the target camera x is 48.
                int n3 = (GameScreen2.player.posX >> 8) - 32;
                final int n4 = (((Sprite) GameScreen2.player).posY >> 8) - 96;
                if ((GameScreen2.player.collisionFlags & 0x1) != 0x0) {
                    n3 = (GameScreen2.player.posX >> 8) - 96;
                }
                int step = 8;
                // For types 6 and 13 in stance 2 or 4 with the matching key held, the target moves
                // to 112 or 16 px and the step limit drops to 4.
                if (((Sprite) GameScreen2.player).type == 6 || ((Sprite) GameScreen2.player).type == 13) {
                    switch (GameScreen2.player.stance) {
                        case 2: {
                            if (isKeyHeld(4112)) {
                                n3 = (GameScreen2.player.posX >> 8) - 112;
                                step = 4;
                                break;
                            }
                            break;
                        }
                        case 4: {
                            if (isKeyHeld(8256)) {
                                n3 = (GameScreen2.player.posX >> 8) - 16;
                                step = 4;
                                break;
                            }
                            break;
                        }
                    }
                }
                final int n5 = n3 - GameScreen2.cameraOffsetX;
                final int n6 = n4 - GameScreen2.cameraOffsetY;
                // The horizontal target is followed only under these conditions, or while minIndex
                // is still counting down; otherwise camera x stays where it is.
                if (isKeyHeld(13018) || GameScreen2.player.attachment != null || ((Sprite) GameScreen2.player).type == 6 || ((Sprite) GameScreen2.player).type == 13 || (((Sprite) GameScreen2.player).type == 11 && GameScreen2.levelData == null) || ((Sprite) GameScreen2.player).type == 24 || ((Sprite) GameScreen2.player).type == 25 || ((Sprite) GameScreen2.player).type == 59 || ((Sprite) GameScreen2.player).type == 29 || GameScreen2.minIndex > 0) {
                    // An instant bonusTimer passes a step limit of 0 to clampDelta.
                    if (GameScreen2.bonusTimer != null && GameScreen2.bonusTimer.isInstant()) {
                        step = 0;
                    }
                    // While followLocked is set and level data is present, horizontal easing waits
                    // until the player is idle.
                    if (!GameScreen2.followLocked || GameScreen2.levelData == null || GameScreen2.player.isIdle()) {
                        GameScreen2.cameraOffsetX += clampDelta(n5, step
                        );
                    }
                }
                if (--GameScreen2.minIndex < 0) {
                    GameScreen2.minIndex = 0;
                }
                // The vertical position is always eased, with a step limit of 5.
                GameScreen2.cameraOffsetY += clampDelta(n6, 5
                );
                break;
            }
            case 3:
            case 4:
            case 6: {
                // n7 is subtracted from posY and n8 from posX. The defaults are 115 vertically and
                // 64 horizontally; phases 4 and 6 use 64 vertically. The horizontal limit is 16
                // and the vertical limit is 12.
                int n7 = 115;
                int n8 = 64;
                if (GameScreen2.gamePhase == 6) {
                    n7 = 64;
                    n8 = 64;
                } else if (GameScreen2.gamePhase == 4) {
                    n7 = 64;
                }
                // Since 0 means no override, a focus offset of exactly 0 cannot be requested.
                if (GameScreen2.focusOffsetX != 0) {
                    n7 = GameScreen2.focusOffsetX;
                }
                if (GameScreen2.focusOffsetY != 0) {
                    n8 = GameScreen2.focusOffsetY;
                }
                final int n9 = (GameScreen2.player.posX >> 8) - n8;
                final int n10 = (((Sprite) GameScreen2.player).posY >> 8) - n7;
                final int n11 = n9 - GameScreen2.cameraOffsetX;
                final int n12 = n10 - GameScreen2.cameraOffsetY;
                GameScreen2.cameraOffsetX += clampDelta(n11, 16);
                GameScreen2.cameraOffsetY += clampDelta(n12, 12
                );
                break;
            }
            case 8: {
                if (GameScreen2.followTarget != null) {
                    final int n13 = clamp((GameScreen2.followTarget.posX >> 8) - 64, GameScreen2.layoutParams[7], GameScreen2.layoutParams[8]);
                    final int n14 = clamp((GameScreen2.followTarget.posY >> 8) - 64, GameScreen2.layoutParams[9], GameScreen2.layoutParams[10]);
                    final int n15 = n13 - GameScreen2.cameraOffsetX;
                    final int n16 = n14 - GameScreen2.cameraOffsetY;
                    GameScreen2.cameraOffsetX += clampDelta(n15, GameScreen2.followSpeed
                    );
                    GameScreen2.cameraOffsetY += clampDelta(n16, GameScreen2.followSpeed
                    );
                    // Arrival means both axes are closer than followSpeed to the centred target. A
                    // target in mode 0 always returns to phase 1.
                    if (absValue(n13 - GameScreen2.cameraOffsetX) < GameScreen2.followSpeed && absValue(n14 - GameScreen2.cameraOffsetY) < GameScreen2.followSpeed) {
                        if (GameScreen2.followTarget.mode == 0) {
                            GameScreen2.returnPhase = 1;
                        }
                        if (GameScreen2.returnPhase == 1) {
                            // Returning to phase 1 sets minIndex to 32, so phase 1 keeps tracking
                            // horizontally for 32 calls even if its other conditions fail.
                            GameScreen2.minIndex = 32;
                        }
                        setPhase(GameScreen2.returnPhase
                        );
                        if (GameScreen2.followTarget != null) {
                            GameScreen2.followTarget = null;
                        }
                    }
                    break;
                }
                break;
            }
            case 9: {
                if (GameScreen2.followTarget != null) {
                    // Phase 9 follows the target horizontally only, placing it 40 px from the left
                    // edge.
                    final int n17 = 40;
                    final int n18 = (GameScreen2.followTarget.posX >> 8) - n17;
                    final int n19 = n18 - GameScreen2.cameraOffsetX;
                    GameScreen2.cameraOffsetX += clampDelta(n19, GameScreen2.followSpeed
                    );
                    break;
                }
                break;
            }
            case 10: {
                final int n20 = 96;
                final int n21 = (((Sprite) GameScreen2.player).posY >> 8) - n20;
                final int n22 = n21 - GameScreen2.cameraOffsetY;
                // Phase 10 scrolls at 1792, which is 7 px per tick in 8.8, and negated when the
                // player faces left. A speed under 1024 in magnitude is used instead. Example:
                // velocityX 512 moves 2 px, and -100 >> 8 gives -1 because the shift rounds down.
                int n23 = 1792;
                if (GameScreen2.player.isFacingLeft()) {
                    n23 = -1792;
                }
                if (1024 > absValue(((Sprite) GameScreen2.player).velocityX)) {
                    n23 = ((Sprite) GameScreen2.player).velocityX;
                }
                if (GameScreen2.scaleEnabled) {
                    n23 /= GameScreen2.scaleDivisor;
                }
                GameScreen2.cameraOffsetX += n23 >> 8;
                GameScreen2.cameraOffsetY += clampDelta(n22, 5
                );
                break;
            }
        }
        // layoutParams 7 and 8 are the x limits and 9 and 10 the y limits. Any phase not handled
        // above still gets clamped here.
        GameScreen2.clipLeft = GameScreen2.layoutParams[7];
        GameScreen2.clipTop = GameScreen2.layoutParams[9];
        GameScreen2.clipRight = GameScreen2.layoutParams[8];
        GameScreen2.clipBottom = GameScreen2.layoutParams[10];
        // The followFlags limits are skipped in phases 2, 6 and 8; each limit is itself clamped
        // into the level range before use.
        if (GameScreen2.gamePhase != 2 && GameScreen2.gamePhase != 6 && GameScreen2.gamePhase != 8) {
            if (GameScreen2.followFlags[0] != 0) {
                GameScreen2.clipLeft = clamp(GameScreen2.followFlags[0], GameScreen2.layoutParams[7], GameScreen2.layoutParams[8]
                );
            }
            if (GameScreen2.followFlags[1] != 0) {
                GameScreen2.clipTop = clamp(GameScreen2.followFlags[1], GameScreen2.layoutParams[9], GameScreen2.layoutParams[10]
                );
            }
            if (GameScreen2.followFlags[2] != 0) {
                GameScreen2.clipRight = clamp(GameScreen2.followFlags[2], GameScreen2.layoutParams[7], GameScreen2.layoutParams[8]
                );
            }
            if (GameScreen2.followFlags[3] != 0) {
                GameScreen2.clipBottom = clamp(GameScreen2.followFlags[3], GameScreen2.layoutParams[9], GameScreen2.layoutParams[10]
                );
            }
        }
        GameScreen2.cameraOffsetX = clamp(GameScreen2.cameraOffsetX, GameScreen2.clipLeft, GameScreen2.clipRight
        );
        GameScreen2.cameraOffsetY = clamp(GameScreen2.cameraOffsetY, GameScreen2.clipTop, GameScreen2.clipBottom
        );
        if (GameScreen2.activeTrack != null) {
            Animation.setPosition(0, GameScreen2.activeTrack.offsets[11], GameScreen2.activeTrack.offsets[12]
            );
        } else {
            final int n24 = GameScreen2.cameraOffsetX / 10;
            final int n25 = GameScreen2.cameraOffsetY;
            Animation.setPosition(0, n24, n25
            );
        }
        // Layer 0 finally takes the clamped camera offset in pixels.
        Animation.setPosition(0, GameScreen2.cameraOffsetX, GameScreen2.cameraOffsetY
        );
        GameScreen2.cameraBounds[1] = GameScreen2.cameraOffsetY << 8;
        GameScreen2.cameraBounds[0] = GameScreen2.cameraOffsetX << 8;
        // + binds tighter than <<, so this is (y + 128) << 8. Example: camera y 100 gives top
        // 25600 and bottom 58368.
        GameScreen2.cameraBounds[3] = GameScreen2.cameraOffsetY + 128 << 8;
        GameScreen2.cameraBounds[2] = GameScreen2.cameraOffsetX + 128 << 8;
        GameScreen2.boxBuffer[1] = (GameScreen2.cameraOffsetY - 89) << 8;
        GameScreen2.boxBuffer[0] = (GameScreen2.cameraOffsetX - 89) << 8;
        GameScreen2.boxBuffer[3] = (GameScreen2.cameraOffsetY + 128 + 38) << 8;
        GameScreen2.boxBuffer[2] = (GameScreen2.cameraOffsetX + 128 + 89) << 8;
    }

    private void updateIntro(final int n) {
        // Setup builds the two-item menu and puts the cursor on item 0 when hasFocus is set,
        // otherwise on item 1; difficulty 1 repeats the same choice.
        if (n == 0) {
            setItems(-1, GameScreen2.bottomMenuCodes, 3);
            GameScreen2.cursor = ((GameScreen2.hasFocus) ? 0 : 1);
            setSelection(2, 0, false
            );
            GameScreen2.needsRedraw = true;
            setScrollOffset(GameScreen2.itemCount);
            switch (GameScreen2.difficulty) {
                case 1: {
                    if (GameScreen2.hasFocus) {
                        GameScreen2.cursor = 0;
                        break;
                    }
                    GameScreen2.cursor = 1;
                    break;
                }
            }
            GameScreen2.drawHeader = true;
        }
        if (n == 1) {
            moveSelection();
            if (wasKeyPressed(3332)) {
                playAsync(16, 1
                );
            }
            if (wasKeyPressed(49184)) {
                GameScreen2.needsRedraw = true
                ;
                // The top four bits are masked off before the code is compared, so flag bits
                // stored there do not affect which item is matched.
                if ((GameScreen2.itemCodes[GameScreen2.cursor] & 0xFFFFFFF) == 0xDA) {
                    if (GameScreen2.inSubmenu) {
                        GameScreen2.inSubmenu = false
                        ;
                    } else {
                        // Turning the submenu on stops any current sound, takes focus and plays
                        // sound 15; turning it off just clears the flag.
                        stopSound();
                        GameScreen2.inSubmenu = true
                        ;
                        GameScreen2.hasFocus = true
                        ;
                        playAsync(15, 1
                        );
                    }
                } else if ((GameScreen2.itemCodes[GameScreen2.cursor] & 0xFFFFFFF) == 0xB8) {
                    // The 184 entry toggles music: off stops sound, and on plays track 4 and takes
                    // focus.
                    if (GameScreen2.canPlay) {
                        stopSound();
                        GameScreen2.canPlay = false
                        ;
                    } else {
                        GameScreen2.canPlay = true
                        ;
                        GameScreen2.hasFocus = true
                        ;
                        playAsync(4, 1
                        );
                    }
                }
                // With both options off, focus is dropped and sound stops, so the next setup
                // places the cursor on item 1.
                if (!GameScreen2.canPlay && !GameScreen2.inSubmenu) {
                    GameScreen2.hasFocus = false
                    ;
                    stopSound();
                }
            } else if (wasKeyPressed(65536)) {
                playAsync(14, 1
                );
                GameScreen2.inputMode = 4;
                GameScreen2.nextState = 12;
            }
            handleCommand(true
            );
        }
        if (n == 2) {
            if (!GameScreen2.needsRedraw && !GameCanvas.paused) {
                return;
            }
            GameScreen2.drawHeader = true
            ;
            // The scene and texts are drawn into animation layer 0's canvas by swapping
            // GameCanvas.offscreen. It must be restored before the blit below, or the frame would
            // be drawn into itself.
            if (true) {
                GameScreen2.backBufferGraphics = GameCanvas.offscreen;
                GameCanvas.offscreen = Animation.getCanvasGraphics(0
                );
                drawScene();
                GameScreen2.sprites[7].drawText(GameCanvas.offscreen, GameCanvas.getText(9), 5, 10, 6
                );
                showMessage(64, 38, true
                );
                GameCanvas.offscreen = GameScreen2.backBufferGraphics;
                GameScreen2.backBufferGraphics = null;
                GameScreen2.drawHeader = false;
            }
            if (!GameScreen2.backgroundLoaded) {
                setClip(0, 0, 128, 128
                );
            }
            // Each redraw blits layer 0's frame and then calls showMessage again with false on top
            // of it.
            GameCanvas.offscreen.drawImage(Animation.getFrameImage(0), 0, 0, 0
            );
            showMessage(64, 38, false
            );
        }
    }

    /**
     * Must be paired with popOffscreen; calling pop without a push sets GameCanvas.offscreen to
     * null.
     */
    private static void pushOffscreen() {
        GameScreen2.backBufferGraphics = GameCanvas.offscreen;
        GameCanvas.offscreen = GameScreen2.offscreenGraphics;
    }

    private static void popOffscreen() {
        GameCanvas.offscreen = GameScreen2.backBufferGraphics;
        GameScreen2.backBufferGraphics = null;
    }

    /**
     * Creates the cached image lazily at GameConfig.settingA by settingB and reuses it until
     * releaseOffscreen.
     */
    private static void createOffscreen() {
        if (GameScreen2.cachedImage == null || GameScreen2.offscreenGraphics == null) {
            GameScreen2.offscreenGraphics = (GameScreen2.cachedImage = Image.createImage(GameConfig.settingA, GameConfig.settingB)).getGraphics();
        }
    }

    /**
     * Does nothing when no cached image exists.
     */
    private static void drawOffscreen() {
        if (GameScreen2.cachedImage != null) {
            GameCanvas.offscreen.drawImage(GameScreen2.cachedImage, 0, 0, 0
            );
        }
    }

    private static void releaseOffscreen() {
        GameScreen2.cachedImage = null;
        GameScreen2.offscreenGraphics = null;
    }

    private void updateMenu(final int n) {
        if (n == 0) {
            GameScreen2.busy = false
            ;
            // Copies menuSource into itemCodes and keeps a reference to it in customNames; the
            // source must not exceed the 20 slots of itemCodes.
            final int[] source = GameScreen2.menuSource;
            GameScreen2.customNames = source;
            GameScreen2.itemCount = source.length;
            GameScreen2.menuLabel = 19;
            for (int i = 0; i < GameScreen2.itemCount; i++) {
                GameScreen2.itemCodes[i] = source[i];
            }
            resetCursor(-1, 3);
            setSelection(-1, -1, false
            );
            GameScreen2.needsRedraw = true
            ;
            GameScreen2.menuScroll = 0;
            GameScreen2.currentLevel = 0;
            GameScreen2.score = 0;
            createOffscreen();
            GameScreen2.drawHeader = true
            ;
            // Sprite sheet 5 is loaded from resource "/6" only once; later setups reuse it.
            if (GameScreen2.sprites[5] == null) {
                loadResource("/6"
                );
                GameScreen2.sprites[5] = createSprite(2, 1, true, true
                );
                finishLoad();
            }
            GameScreen2.needsRedraw = true
            ;
        }
        if (n == 3) {
            GameScreen2.needsRedraw = false
            ;
        }
        if (n == 1) {
            // Music track 0 is started at most once per setup, because busy stays true afterwards.
            // 400 is Player.STARTED, so a track that is already playing is not restarted.
            if (!GameScreen2.musicSuppressed && !GameScreen2.busy && GameScreen2.canPlay && (GameScreen2.music == null || (GameScreen2.music != null && GameScreen2.music.getState() != 400))) {
                GameScreen2.busy = true
                ;
                playAsync(0, 1
                );
            }
            if (GameScreen2.dialogAnswered) {
                GameScreen2.dialogAnswered = false
                ;
            }
            // A step needs moveCooldown at 0 and repeatCounter at 0. Mask 4112 steps score back
            // and wraps from 0 to the last index, loading rightDelay as the cooldown.
            if (wasKeyPressed(4112) && GameScreen2.moveCooldown == 0 && GameScreen2.repeatCounter == 0) {
                playAsync(16, 1
                );
                if (GameScreen2.score > 0) {
                    --GameScreen2.score;
                } else {
                    GameScreen2.score = GameScreen2.SCREEN_COLORS.length - 1;
                }
                GameScreen2.moveCooldown = GameScreen2.rightDelay;
                GameScreen2.currentLevel = GameScreen2.score;
                GameScreen2.needsRedraw = true
                ;
            }
            // Mask 8256 steps score forward and loads leftDelay as the cooldown.
            if (wasKeyPressed(8256) && GameScreen2.moveCooldown == 0 && GameScreen2.repeatCounter == 0) {
                playAsync(16, 1
                );
                if (GameScreen2.score + 1 < GameScreen2.SCREEN_COLORS.length) {
                    ++GameScreen2.score;
                } else {
                    GameScreen2.score = 0;
                }
                GameScreen2.moveCooldown = GameScreen2.leftDelay;
                GameScreen2.currentLevel = GameScreen2.score;
                GameScreen2.needsRedraw = true
                ;
            }
            // Confirming only works for an entry whose flags value is true; it sets target screen
            // 17, menuIndex 1 and pending index 4.
            if (wasKeyPressed(49184) && GameScreen2.flags[GameScreen2.SCREEN_COLORS[GameScreen2.currentLevel]] && GameScreen2.moveCooldown == 0 && GameScreen2.repeatCounter == 0) {
                playAsync(16, 1
                );
                GameScreen2.nextState = 17;
                GameScreen2.menuIndex = 1;
                setPendingIndex(4
                );
            }
            if (wasKeyPressed(65536)) {
                playAsync(14, 1
                );
                setPendingIndex(6
                );
            }
            // Example with repeatLimit 3 and nonzero delays: a step on tick 0 counts 1, tick 1
            // counts 2 and tick 2 counts 3 and clears the cooldown. Tick 3 resets the counter, so
            // the next step can happen on tick 4.
            if (GameScreen2.moveCooldown == GameScreen2.leftDelay) {
                if (++GameScreen2.repeatCounter >= GameScreen2.repeatLimit) {
                    GameScreen2.moveCooldown = 0;
                }
            } else if (GameScreen2.moveCooldown == GameScreen2.rightDelay) {
                if (++GameScreen2.repeatCounter >= GameScreen2.repeatLimit) {
                    GameScreen2.moveCooldown = 0;
                }
            } else {
                GameScreen2.repeatCounter = 0;
            }
            // The confirm selection is shown only when the current entry is unlocked; otherwise
            // index -1 is passed.
            if (GameScreen2.currentLevel >= 0 && GameScreen2.flags[GameScreen2.SCREEN_COLORS[GameScreen2.currentLevel]]) {
                setSelection(2, 0, false
                );
            } else {
                setSelection(2, -1, false
                );
            }
        }
        if (n == 2 && (GameScreen2.needsRedraw || GameCanvas.paused)) {
            // The background scene is drawn into the cached image only when drawHeader is set;
            // other redraws just blit the cache.
            if (GameScreen2.drawHeader) {
                pushOffscreen();
                drawScene();
                popOffscreen();
                GameScreen2.drawHeader = false;
            }
            drawOffscreen();
            final int currentLevel = GameScreen2.currentLevel;
            GameScreen2.sprites[7].setFontIndex(0);
            // The number shown is currentLevel + 1, so entry 0 appears as 1.
            GameScreen2.sprites[7].drawText(GameCanvas.offscreen, new StringBuffer().append(GameCanvas.getText(182)).append(" ").append(currentLevel + 1).toString(), 64, 1, 17
            );
            GameScreen2.sprites[7].setFontIndex(5);
            GameScreen2.sprites[7].drawText(GameCanvas.offscreen, GameCanvas.getText(currentLevel + 20), 64, 13, 17
            );
            // A locked entry draws frame currentLevel with font index 1 and an extra icon from
            // sheet 11; font index 0 is restored afterwards.
            if (GameScreen2.flags[GameScreen2.SCREEN_COLORS[currentLevel]]) {
                GameScreen2.sprites[14].setFontIndex(0);
                GameScreen2.sprites[14].drawFrame(GameCanvas.offscreen, currentLevel, 0, 14, 20, 0
                );
            } else {
                GameScreen2.sprites[14].setFontIndex(1);
                GameScreen2.sprites[14].drawFrame(GameCanvas.offscreen, currentLevel, 0, 14, 20, 0
                );
                GameScreen2.sprites[11].drawIcon(GameCanvas.offscreen, 17, 39, 53, 0
                );
            }
            GameScreen2.sprites[14].setFontIndex(0);
            GameScreen2.sprites[6].setFontIndex(5);
            GameScreen2.sprites[6].drawText(GameCanvas.offscreen, GameCanvas.getText(135), 50, 23, 20
            );
            GameScreen2.sprites[6].setFontIndex(0);
            // Each level's description uses every other text id starting at 136, so level 2 uses
            // text 140.
            GameScreen2.currentText = GameCanvas.getText(136 + (currentLevel << 1));
            GameScreen2.textLines = GameScreen2.sprites[6].measureLines(GameScreen2.currentText, 58, 0);
            GameScreen2.sprites[6].drawWrapped(GameCanvas.offscreen, GameScreen2.currentText, GameScreen2.textLines, 50, 31, 0, 999, 20);
            GameScreen2.sprites[6].setFontIndex(5);
            GameScreen2.currentText = GameCanvas.getText(154);
            GameScreen2.sprites[6].drawText(GameCanvas.offscreen, GameScreen2.currentText, 16, 64, 20
            );
            GameScreen2.sprites[6].setFontIndex(0);
            // Each of the three objective lines gets one of two prefixes depending on its flag.
            // flagBytes is indexed by level, while flagShorts uses slots level * 3 + 1 and level *
            // 3 + 2.
            if (GameScreen2.flagBytes[currentLevel] != 0) {
                GameScreen2.currentText = new StringBuffer().append("\\41. ").append(GameCanvas.getText(currentLevel + 155)).append("\n").toString();
            } else {
                GameScreen2.currentText = new StringBuffer().append("\\01. ").append(GameCanvas.getText(currentLevel + 155)).append("\n").toString();
            }
            if (GameScreen2.flagShorts[currentLevel * 3 + 1] != 0) {
                GameScreen2.currentText = new StringBuffer().append(GameScreen2.currentText).append("\\42. ").append(GameCanvas.getText(currentLevel + 164)).append("\n").toString();
            } else {
                GameScreen2.currentText = new StringBuffer().append(GameScreen2.currentText).append("\\02. ").append(GameCanvas.getText(currentLevel + 164)).append("\n").toString();
            }
            if (GameScreen2.flagShorts[currentLevel * 3 + 2] != 0) {
                GameScreen2.currentText = new StringBuffer().append(GameScreen2.currentText).append("\\43. ").append(GameCanvas.getText(currentLevel + 173)).toString();
            } else {
                GameScreen2.currentText = new StringBuffer().append(GameScreen2.currentText).append("\\03. ").append(GameCanvas.getText(currentLevel + 173)).toString();
            }
            GameScreen2.textLines = GameScreen2.sprites[6].measureLines(GameScreen2.currentText, 100, 0);
            GameScreen2.sprites[6].drawWrapped(GameCanvas.offscreen, GameScreen2.currentText, GameScreen2.textLines, 16, 72, 0, 999, 20);
            fillRect(GameCanvas.offscreen, 0, 113, 128, 15
            );
            // One indicator per SCREEN_COLORS entry, 12 px apart starting at x 27, with frame 31
            // for the current entry and 30 for the others. Example: entry 2 is drawn at x 51.
            for (int i = 0; i < GameScreen2.SCREEN_COLORS.length; ++i) {
                if (i == GameScreen2.currentLevel) {
                    GameScreen2.sprites[14].drawFrame(GameCanvas.offscreen, 31, 0, i * 12 + 27, 123, 0
                    );
                } else {
                    GameScreen2.sprites[14].drawFrame(GameCanvas.offscreen, 30, 0, i * 12 + 27, 123, 0
                    );
                }
            }
            setClip(0, 0, 128, 128
            );
            drawOverlay();
            // Clearing needsRedraw here means the menu is drawn again only after an input change,
            // a setup or a pause.
            GameScreen2.needsRedraw = false
            ;
        }
    }
}
