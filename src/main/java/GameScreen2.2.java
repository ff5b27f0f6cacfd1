/*
 * Runs a per-screen state machine for a 128x128 game canvas: handleMessage takes a lifecycle
 * message and runs the branch for currentScreenId. The splash, loading, main-menu, in-game and
 * transition screens are handled inline, and the other screens are passed to helper methods with
 * the same message. All state is held in static fields shared by every screen, so values one
 * screen leaves behind (cursor, menuIndex, nextState, currentLevel, stateArgs) steer how the next
 * screen starts. Screens move on by handing a screen id to setPendingIndex, often through loading
 * screen 4, which forwards to nextState once loading ends. In screen 17 the update message builds
 * the sorted draw lists that the following paint message reads, so update must run before paint.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Every field is static, so state survives from one screen to the next and from one instance to
 * another; only a few calls, such as setScrollOffset and drawFooter, go through the instance.
 */
public final class GameScreen2 extends GameCanvas {
    /**
     * Set when screen 1 is entered from the HAS-BLOOD application property: true unless the
     * property equals "0", and also true when reading it throws. It picks the loading-bar style:
     * tiled sprite frames when true, an outlined rectangle with a yellow fill when false.
     */
    private static boolean firstLaunch = true;
    /**
     * When true, the in-game target cursor is drawn even while a level script is running, and it
     * is forced to sequence 4 for kind-1 targets.
     */
    static boolean highlightMode = false;
    /**
     * Actor driven by in-game update and paint. Its animation channels are committed every update,
     * and its typeId picks the paint layout (38 boss HUD, 18 letterbox, 72 weapon marker).
     */
    static Actor player;
    /**
     * Recomputed on every in-game update as whether the player's posBox is in range of
     * cameraBounds; stays at its old value while the player is not loaded.
     */
    static boolean playerHit;
    /**
     * Same test as playerHit, applied to the companion hud's posBox.
     */
    static boolean partnerHit;
    public static Companion hud;
    /**
     * Overlay object updated each in-game frame and dropped once it is no longer visible. While it
     * is set and its dirty flag is false, the paint clip leaves room for it below the play area.
     */
    public static Bonus bonusTimer;
    public static Sprite trackedSprite;
    /**
     * Read, not written, here; compared with screen ids 4, 12, 20 and 22 to vary how the menu and
     * in-game screens enter and paint.
     */
    private static int savedPhase;
    /**
     * Selects the switch branch in handleMessage and, before dispatch, decides busyFlag, isOnline
     * and dirtyHeader.
     */
    public static int currentScreenId;
    /**
     * When it equals 22 on main-menu exit, the offscreen buffer and menu sprites 3, 12 and 14 are
     * released and a garbage collection is requested.
     */
    private static int levelPhase;
    private static boolean blackout;
    private static boolean holdFlag;
    private static int holdCounter;
    /**
     * Splash screen 2 waits until this passes 6000 before moving on to the loading screen.
     */
    private static int elapsedTicks;
    /**
     * Starts true so that the first hover frame draws the hint panel; cleared after each full
     * redraw of that panel.
     */
    public static boolean hoverHudDirty = true;
    /**
     * Selects the loading-screen variant: 0 paints a plain black background, 1 and 3 paint a
     * gradient with level text, and 4 uses a centred layout. On entry it also sets progressMax (0
     * gives 18, 1 gives 30, 2 gives 4, 4 gives 3).
     */
    private static int menuIndex;
    /**
     * Screen id the loading screen forwards to when loading ends; -1 means none, and then no
     * progress bar is drawn. Value 17 makes the loading screen wait for a key press instead of
     * forwarding by itself.
     */
    private static int nextState;
    /**
     * Loading progress count. The bar width is 128 * loadIndex / progressMax, capped at 128; for
     * example, 9 of 18 gives a 64-pixel bar.
     */
    private static int loadIndex;
    private static int progressMax;
    /**
     * Set on loading-screen entry and cleared once canScroll lets the screen forward to nextState,
     * so the forward happens once.
     */
    private static boolean dirty2;
    /**
     * Read as the end-of-loading signal: once it is true, the loading screen forwards to nextState
     * or, for nextState 17, shows a blinking prompt and waits for key mask 16416.
     */
    private static boolean canScroll;
    private static int pendingSelection = -1;
    private static int pendingTarget = -1;
    private static boolean lockInput = false;
    /**
     * Nine-slot argument block shared between screens; slot 0 keeps the menu cursor on exit, and
     * slots 1 and 2 are zeroed before some menu choices.
     */
    private static int[] stateArgs = new int[9];
    /**
     * Item ids of the visible main-menu entries, indexed by cursor, up to 20 of them.
     */
    private static int[] menuItems = new int[20];
    private static int scrollTop;
    /**
     * Index into menuItems of the highlighted main-menu entry, saved to stateArgs[0] when the menu
     * exits.
     */
    private static int cursor;
    private static int baseY;
    /**
     * Set to 2 or 4 by main-menu choices and by a finished key combo; its meaning is given by code
     * that reads it elsewhere.
     */
    private static int inputMode;
    private static int scrollBottom;
    /**
     * Set to 6 together with nextState for the new-game and level-menu choices.
     */
    private static int busy2;
    private static int lastSelection = -1;
    /**
     * Item ids passed to setItems when the main menu is entered; the selection branch tests the
     * same ids. Entries 47 or 34 and 41 are removed depending on hasSave and the full version.
     */
    private static int[] actionKeys = {34, 47, 36, 41, 19, 37, 38, 39, 40};
    /**
     * Item ids for a secondary menu; not read in this method.
     */
    private static int[] secondaryMenuItems = {48, 49, 9, 38, 35, 40};
    private static int[] offsetPair = {184, 218};
    private static int[] iconFrames = {28, 29, 30};
    private static int[] itemValues;
    /**
     * When true, the main menu paints the option dialog at panelY instead of the normal message
     * text, and resetState is skipped.
     */
    private static boolean dialogVisible;
    /**
     * One-shot flag consumed by the next main-menu update; with dialogId and dialogResult it
     * decides whether to quit (14) or start over (17).
     */
    private static boolean dialogAnswered;
    private static int channelIndex;
    /**
     * Id of the open dialog, checked when dialogAnswered is seen: 14 halts and stops everything,
     * 17 clears settings and starts loading a new game.
     */
    private static int dialogId;
    /**
     * 1 means the dialog was confirmed; reset to 0 when the menu is shown. It also picks which
     * option button is highlighted (1 gives index 0, otherwise 1).
     */
    private static int dialogResult;
    private static boolean repaintPending;
    private static int dialogSlot;
    /**
     * Frame index of the hover animation in digitSprites[10]; it advances every third frameCount
     * and wraps to 0 at that sequence's frame count.
     */
    private static int hoverFrame;
    private static boolean extraFlagB;
    /**
     * True on screen 12, kept on 17, false on other screens. In screen 17 paint, together with
     * savedPhase 12, it repaints the dark overlay for the first three paints.
     */
    private static boolean busyFlag;
    /**
     * Mirror of busyFlag with the two ids swapped: true on 17, kept on 12, false on other screens.
     */
    private static boolean isOnline;
    /**
     * Counts screen 17 paints after a return from screen 12; passing 3 ends the dark overlay and
     * resets it to 0.
     */
    private static int animFrame2;
    /**
     * Set on screen 4 and kept through screens 17, 20 and 12. While set after savedPhase 4, 12 or
     * 20, screen 17 keeps painting a dark overlay for up to 15 frames.
     */
    private static boolean dirtyHeader;
    /**
     * Frame counter for the dirtyHeader overlay; reset to 0 whenever the overlay ends.
     */
    private static int statusFrames;
    /**
     * Key-mask sequences typed on the main menu. Each press that matches advances the index, any
     * other frame resets it, and finishing a sequence sets inputMode 2.
     */
    private static int[] comboKeysA;
    private static int[] comboKeysB;
    private static int comboIndexA;
    private static int comboIndexB;
    /**
     * Set on loading-screen entry so that the first paint is not clipped to the bar strip; it is
     * cleared on the first paint that sees nextState 17.
     */
    private static boolean firstFrame;
    /**
     * Top of the dialog panel, 44 - lastWidth / 2, which centres a panel of height lastWidth
     * around y 44; for example, lastWidth 20 gives 24.
     */
    private static int panelY;
    /**
     * Sticky save flag: once busy passes 1 it stays true. It decides whether the menu offers item
     * 47 or item 34 and whether item 36 asks for confirmation.
     */
    private static boolean hasSave;
    /**
     * Makes sure menu music is started once per main-menu entry.
     */
    private static boolean musicStarted;
    public static boolean isRetry;
    /**
     * One-shot flag; when set, entering screen 17 resets the entry and caption and then clears it.
     */
    private static boolean levelLoaded;
    /**
     * When set, the next loading-screen repaint skips the level text once and clears the flag.
     */
    private static boolean hasShownBonus;
    /**
     * Makes the main-menu entry play sound 0 asynchronously once, then it is cleared.
     */
    private static boolean extraLevelsShown;
    public static final int[] frameTable;
    /**
     * Height used to centre the dialog panel; compared with 12 + dialogSlot to decide whether
     * setSelectionY must be called.
     */
    private static int lastWidth;
    private static Image backgroundImage;
    /**
     * Level chosen on the last continue; clamped to levelCount.length - 1 before it is copied into
     * currentLevel.
     */
    private static int levelIndex;
    private static int menuDepth;
    private static boolean backgroundLoaded;
    /**
     * One-slot image cache created on screen 1 entry; slot 0 is decoded from resource "/7" the
     * first time the main menu is entered.
     */
    private static Image[] frameImages;
    /**
     * Sixteen-slot sprite table. Slots 0 and 1 hold splash and bar frames, slot 6 is the main text
     * font, slot 7 the loading-text font, and slots 3, 12 and 14 hold menu art that is freed on
     * some exits.
     */
    public static Sprite2[] sprites;
    /**
     * Sprite sets for HUD drawing: 4 hint icons, 6 target cursor, 7 pickup icons, 8 HUD and
     * transition icons, 10 boss and hover overlay.
     */
    public static Sprite2[] digitSprites;
    private static String currentText;
    private static short[] textLines;
    public static boolean needsRedraw;
    private static boolean drawHeader;
    private static int hintTicks;
    /**
     * Level number used for loading text (string 86 + currentLevel), for blockedRows matching and
     * for continue.
     */
    public static int currentLevel;
    public static int menuOffset;
    /**
     * Only its length is used here, as the upper bound that levelIndex is clamped to.
     */
    private static int[] levelCount;
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    /**
     * Camera rectangle tested against sprite boxes for visibility and against player and companion
     * boxes.
     */
    public static int[] cameraBounds;
    /**
     * Second box tested for kind-9 sprites whose params[7] is 4; if they overlap it, they are
     * drawn even when off camera.
     */
    private static int[] boxBuffer;
    /**
     * Camera limits compared with cameraOffsetX/Y in the boss HUD; an edge arrow is drawn for each
     * side the camera can still scroll toward.
     */
    private static int clipLeft;
    private static int clipTop;
    private static int clipRight;
    private static int clipBottom;
    static int tickCount;
    /**
     * Number of kind-2 sprites copied into sprites2 this update, at most 20; each is ticked once
     * and reset to 0 every update.
     */
    public static int frame;
    public static Sprite[] sprites2;
    /**
     * Live sprite list and its length. Sprites flagged 0x8000 are recycled and the survivors
     * packed toward the front when needsCompact is set.
     */
    private static int activeSpriteCount;
    private static Sprite[] activeSprites;
    /**
     * Draw list built each update, kept sorted by priority and then posY, capped at 19 entries,
     * and painted in that order.
     */
    public static int entityCount;
    public static Sprite[] entities;
    public static int overlayCount;
    /**
     * List of targetable sprites, at most 19, ticked each update; a kind-104 sprite with params[2]
     * equal to 6 is inserted at the front.
     */
    public static Sprite[] bullets;
    /**
     * True when the level script has just advanced and is not waiting. It is passed to every tick
     * call, and it hides the boss arrows and hover hints.
     */
    static boolean followLocked;
    /**
     * Cursor animation built on first use from digitSprites[6]; in weapon mode it marks the weapon
     * position, otherwise it marks the current target.
     */
    private static Animation hudBar;
    /**
     * Id of the last target the cursor played its start sequence for; -1 means none, so a new
     * target restarts sequence 3.
     */
    private static int lastHudId;
    /**
     * Decremented on every in-game paint. While it is 0 or more and key mask 16416 is not held,
     * cursor sequence 3 is held at its middle frame.
     */
    static int hudTimer;
    /**
     * When true, the cursor is also drawn over kind-11 targets; it is cleared once the cursor y
     * passes 32.
     */
    static boolean hudFlag;
    /**
     * Set elsewhere to ask the next in-game update to remove sprites flagged 0x8000 from
     * activeSprites.
     */
    public static boolean needsCompact;
    /**
     * Range of messages shown full-screen during a level script, with a step delay; all three set
     * to -1 means no message. useStringTable picks getText over the messages array.
     */
    static int messageIndex;
    static int messageEnd;
    static int messageDelay;
    static boolean useStringTable;
    /**
     * Letterbox fade amount from 0 to 16. Mode 1 counts down to 0 and then sets the mode to 0,
     * mode 2 counts up and holds at 16, and mode 0 leaves it alone.
     */
    private static int fadeLevel;
    private static int fadeMode;
    /**
     * Countdown lowered by one on each in-game paint until it reaches 0.
     */
    public static int phase;
    /**
     * One-shot request for a red border frame on the next in-game paint.
     */
    private static boolean flashRed;
    /**
     * Active level script. While it is running the frame counter is paused; it is dropped, and
     * three key masks cleared, once it completes or after an ended script is run to completion.
     */
    public static Cutscene levelData;
    /**
     * Height of the black bottom bar, moved by scrollStep each paint and held between 0 and 13.
     */
    private static int scrollX;
    private static int scrollStep;
    public static String[] messages;
    private static Animation bossHud;
    private static Animation bossBar;
    /**
     * HUD repaint flags: menuDirty repaints the whole 22-pixel top bar and clears the others, and
     * the others repaint single parts of it.
     */
    public static boolean menuDirty;
    public static boolean needsHudRedraw;
    public static boolean needsBarRefresh;
    public static boolean needsBarRedraw;
    /**
     * Pickup popups. An entry of -1 in levelIds is free and has its y, life, ammo and hp reset; a
     * used entry shows its icon and value rising by 6 pixels a frame, then counts down its life.
     */
    static int[] levelIds;
    static int[] hpValues;
    static int[] popupY;
    static int[] ammoValues;
    static int[] popupLife;
    private static Animation transitionBar;
    private static String transitionText;
    /**
     * Transition banner step: 0 builds the banner and falls through to 1, 1 plays it until
     * finished, and -1 or any other value draws nothing.
     */
    static int transitionStep;
    private static int busy;
    /**
     * Slot 0 collects scaled frame time while no level script is running.
     */
    static int[] frameCounters;
    /**
     * Allows menu music and the screen 20 sound to play.
     */
    private static boolean canPlay;
    private static boolean inSubmenu;
    private static int tipVariant;
    private static Player music;
    private static boolean hasFocus;
    /**
     * Caption text and its lifetime. The timer drops by 3 each paint and the caption is cleared at
     * 0 or below; it is drawn only while followLocked and no bonus overlay is up.
     */
    private static int captionTimer;
    private static String caption;
    /**
     * One-shot request for a translucent flash that is drawn only on blink frames.
     */
    static boolean flashScreen;
    /**
     * Each row holds a level number at index 0 followed by sprite ids; in that level, those
     * sprites are always treated as visible.
     */
    private static int[][] blockedRows;

    // Dispatches a state machine message (0 enter, 1 update, 2 paint, 3 exit, 4 show, 5 hide) to the current screen.
    private void handleMessage(int message) {
        // Any exception thrown while handling a message is caught below and the message is
        // dropped, so a failure ends only the current call.
        try {
            // busyFlag, isOnline and dirtyHeader are updated before dispatch so that every branch
            // sees values for the current screen; screen 17 keeps what screen 12 or 4 left.
            if (currentScreenId == 12) {
                busyFlag = true;
            } else if (currentScreenId != 17) {
                busyFlag = false;
            }

            if (currentScreenId == 17) {
                isOnline = true;
            } else if (currentScreenId != 12) {
                isOnline = false;
            }

            if (currentScreenId == 4) {
                dirtyHeader = true;
            } else if (currentScreenId != 17 && currentScreenId != 20 && currentScreenId != 12) {
                dirtyHeader = false;
            }

            switch (currentScreenId) {
                case 1:
                    if (message == 0) {
                        // Startup screen: opens resource "/1", sets the text encoding, allocates
                        // the image and sprite tables, resets input and restores channel volumes
                        // before building the tables.
                        GameCanvas.loadResource("/1", 0, 1);
                        GameCanvas.setEncoding("UTF-8");
                        frameImages = new Image[1];
                        sprites = new Sprite2[16];
                        hasFocus = false;
                        backgroundLoaded = false;
                        menuDepth = 0;
                        GameCanvas.resetInput();
                        applyChannelVolumes();
                        initTables();

                        try {
                            firstLaunch = !GameCanvas.midlet.getAppProperty("HAS-BLOOD").equals("0");
                        } catch (Exception e) {
                            firstLaunch = true;
                        }
                    }

                    if (message == 1) {
                        // Startup does no work per frame; the first update moves straight on to
                        // screen 2.
                        setPendingIndex(2);
                    }

                    if (message == 4) {
                        // Show clears and hide sets backgroundLoaded, so the flag records whether
                        // the canvas is hidden.
                        backgroundLoaded = false;
                    }

                    if (message == 5) {
                        backgroundLoaded = true;
                    }
                    return;
                case 2:
                    if (message == 0) {
                        // Splash sprites are loaded only when slot 0 is empty; exit sets slot 0 to
                        // null, so coming back here loads them again.
                        if (sprites[0] == null) {
                            GameCanvas.loadResource("/5");
                            sprites[0] = createSprite(0, 1, true, true);
                            sprites[1] = createSprite(1, 1, true, true);
                            GameCanvas.closeResource();
                        }

                        needsRedraw = true;
                        // Opens resource "/1" again and clears level, offset and progress counters
                        // before the splash is shown.
                        GameCanvas.loadResource("/1", 0, 1);
                        currentLevel = 0;
                        menuOffset = 0;
                        loadIndex = 0;
                        progressMax = 0;
                    }

                    if (message == 1 && elapsedTicks > 6000 && elapsedTicks > 6000) {
                        // After the wait, the splash sends the loading screen (menuIndex 0) on to
                        // screen 3.
                        nextState = 3;
                        menuIndex = 0;
                        setPendingIndex(4);
                    }

                    // Paints only when a redraw is pending or the canvas is paused: clears to
                    // black and draws frames 0 and 2 of the splash sprite at (61, 73).
                    if (message == 2 && (needsRedraw || GameCanvas.paused)) {
                        GameCanvas.setColor(0);
                        GameCanvas.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
                        needsRedraw = false;
                        sprites[0].drawFrame(GameCanvas.offscreen, 0, 0, 61, 73, 0);
                        sprites[0].drawFrame(GameCanvas.offscreen, 2, 0, 61, 73, 0);
                        ensurePanelLoaded();
                    }

                    if (message == 3) {
                        loadIndex = 0;
                        sprites[0] = null;
                        currentLevel = 0;
                        // Leaving the splash drops its first sprite and reloads settings.
                        loadSettings();
                    }
                    return;
                case 3:
                    runVersionMenu(message);
                    return;
                case 4:
                    if (message == 0) {
                        // Loading entry: selection is reset, canScroll and dirty2 are primed, and
                        // the bar restarts from 0 with a target that depends on menuIndex; other
                        // menuIndex values keep the old progressMax.
                        setSelection(-1, -1, false);
                        canScroll = false;
                        dirty2 = true;
                        loadIndex = 0;
                        switch (menuIndex) {
                            case 0:
                                progressMax = 18;
                                break;
                            case 1:
                                progressMax = 30;
                                break;
                            case 2:
                                progressMax = 4;
                                break;
                            case 4:
                                progressMax = 3;
                                break;
                            default:
                                break;
                        }

                        halt();
                        // Picks one of three tips from the clock.
                        tipVariant = GameCanvas.time % 3;
                        if (sprites[6] != null) {
                            sprites[6].setColorMode(0);
                        }

                        needsRedraw = true;
                        // Channels are rebuilt here except when loading into the game; for
                        // nextState 17 they are rebuilt only after the player confirms.
                        if (nextState != 17) {
                            rebuildChannels();
                        }

                        firstFrame = true;
                    }

                    if (message == 3) {
                        // Whatever variant ran, leaving the loading screen sets menuIndex to 3.
                        menuIndex = 3;
                    }

                    if (message == 1) {
                        // When loading into the game has finished, the player must press key mask
                        // 16416; this rebuilds channels, plays sound 15 and moves to screen 17.
                        if (nextState == 17 && canScroll && wasKeyPressed(16416)) {
                            if (nextState == 17) {
                                rebuildChannels();
                                applyChannelVolumes();
                            }

                            play(15);
                            setPendingIndex(nextState);
                            nextState = -1;
                        }

                        // For any other target the screen moves on by itself once updateLoading
                        // sets canScroll; dirty2 makes that happen only once.
                        updateLoading();
                        if (dirty2) {
                            if (canScroll) {
                                if (nextState != 17) {
                                    setPendingIndex(nextState);
                                    nextState = -1;
                                }

                                dirty2 = false;
                            }
                        }
                    }

                    if (message == 2) {
                        if (menuIndex != 4) {
                            if (!firstFrame) {
                                // After the first frame only the strip around the loading text and
                                // bar, from y 118 minus the font height, is repainted.
                                GameCanvas.setClip(0, 118 - sprites[7].getHeight(), 128, 10 + sprites[7].getHeight());
                            }

                            if (menuIndex != 0) {
                                // The gradient background is repainted fully on a redraw or pause,
                                // otherwise only its bottom 17 pixels once loading has ended.
                                if (needsRedraw || GameCanvas.paused || canScroll) {
                                    if (GameCanvas.paused || needsRedraw) {
                                        GameCanvas.setClip(0, 0, 128, 128);
                                    } else {
                                        GameCanvas.setClip(0, 111, 128, 17);
                                    }

                                    GameCanvas.fillGradient(0, 0, 128, 128, 0, 3355443, 32);
                                    if (hasShownBonus) {
                                        hasShownBonus = false;
                                    } else if ((needsRedraw || GameCanvas.paused) && menuIndex != 2) {
                                        // Level text comes from string 86 + currentLevel, wrapped
                                        // to 112 pixels and centred at (64, 60); a missing string
                                        // is drawn as empty.
                                        int textBase = 86;
                                        currentText = getText(textBase + currentLevel);
                                        if (currentText == null) {
                                            currentText = "";
                                        }

                                        textLines = sprites[6].wrapText(currentText, 112, 0);
                                        sprites[6].setAlign(1);
                                        sprites[6].setColorMode(1);
                                        sprites[6].drawWrapped(GameCanvas.offscreen, currentText, textLines, 64, 60, 0, 100, 3);
                                    }

                                    needsRedraw = false;
                                }
                            } else {
                                GameCanvas.setColor(0);
                                GameCanvas.fillRect(0, 0, 128, 128);
                            }

                            int barWidth = 0;
                            // For example, loadIndex 15 of progressMax 30 gives a 64-pixel bar,
                            // which the tiled style draws as 64 / 8 = 8 frames.
                            barWidth = progressMax > 0 ? 128 * loadIndex / progressMax : 0;
                            if (barWidth > 128) {
                                barWidth = 128;
                            }

                            if (sprites[7] != null) {
                                // When loading into the game, the finished state draws only a
                                // blinking prompt (string 13) and returns before the bar and clip
                                // reset.
                                if (nextState == 17) {
                                    if (firstFrame) {
                                        firstFrame = false;
                                    }

                                    if (canScroll) {
                                        if (isBlinkPhase()) {
                                            sprites[6].setColorMode(3);
                                            sprites[6].drawString(GameCanvas.offscreen, GameCanvas.getString(13), 64, 120, 3);
                                            sprites[6].setColorMode(0);
                                        }
                                        return;
                                    }

                                    sprites[7].setColorMode(0);
                                    sprites[7].drawString(GameCanvas.offscreen, getText(12), 64, 114, 3);
                                } else if (getText(12) != null && !canScroll) {
                                    sprites[7].drawString(GameCanvas.offscreen, getText(12), 64, 114, 3);
                                }
                            }

                            // No bar when there is nothing to forward to; the clip is reset to the
                            // full screen afterwards for the next painter.
                            if (nextState != -1) {
                                if (firstLaunch) {
                                    for (int i = 0; i < barWidth / 8; ++i) {
                                        sprites[1].drawFrame(GameCanvas.offscreen, 0, 0, 0 + (i << 3), 120, 0);
                                    }
                                } else {
                                    GameCanvas.setColor(16777215);
                                    GameCanvas.drawRect(0, 120, 127, 6);
                                    GameCanvas.setColor(16707584);
                                    GameCanvas.fillRect(1, 121, barWidth - 1 - 1, 5);
                                }

                                GameCanvas.setClip(0, 0, 128, 128);
                            }
                        } else {
                            // Variant 4 draws on black with the text at y 54 and an outlined bar
                            // at y 64, while the tiled style still uses y 120.
                            GameCanvas.setColor(0);
                            GameCanvas.fillRect(0, 0, 128, 128);
                            int barWidth = 0;
                            barWidth = 128 * loadIndex / progressMax;
                            if (barWidth > 128) {
                                barWidth = 128;
                            }

                            sprites[7].drawString(GameCanvas.offscreen, getText(12), 64, 54, 3);
                            if (firstLaunch) {
                                for (int i = 0; i < barWidth / 8; ++i) {
                                    sprites[1].drawFrame(GameCanvas.offscreen, 0, 0, 0 + (i << 3), 120, 0);
                                }
                            } else {
                                GameCanvas.setColor(16777215);
                                GameCanvas.drawRect(0, 64, 127, 6);
                                GameCanvas.setColor(16707584);
                                GameCanvas.fillRect(1, 65, barWidth - 1 - 1, 5);
                            }
                        }
                    }
                    return;
                case 6:
                    if (message == 0) {
                        musicStarted = false;
                        // Main-menu entry: builds the offscreen buffer, loads sound 0, fills the
                        // menu from actionKeys, then removes the items that do not apply.
                        createOffscreen();
                        drawHeader = true;
                        ensureSoundLoaded(0);
                        setItems(0, actionKeys, 3);
                        // Once busy passes 1, hasSave is set and stays set: the menu then drops
                        // item 34 and keeps item 47, and without a save it is the other way round.
                        hasSave = hasSave || busy > 1;
                        if (!hasSave) {
                            removeItem(47, true);
                        }

                        if (hasSave) {
                            removeItem(34, true);
                        }

                        // Item 41 is offered only in the full version.
                        if (!DeviceInfo.isFullVersion()) {
                            removeItem(41, true);
                        }

                        setSelection(-1, 0, false);
                        needsRedraw = true;
                        this.setScrollOffset(baseY);
                        // Dialog panel is centred around y 44 using half of lastWidth.
                        panelY = 44 - (lastWidth >> 1);
                        // Returning from screens 4 or 22, or after extra levels were shown, plays
                        // sound 0 once asynchronously.
                        if (canPlay && (savedPhase == 4 || savedPhase == 22 || extraLevelsShown)) {
                            playAsync(0, 1);
                            extraLevelsShown = false;
                        }

                        if (frameImages[0] == null) {
                            GameCanvas.loadResource("/7");
                            // The first block read from "/7" is discarded; the second holds the
                            // encoded image bytes that createImage decodes.
                            GameCanvas.readBytes(0);
                            byte[] imageData = GameCanvas.readBytes(0);
                            frameImages[0] = Image.createImage(imageData, 0, imageData.length);
                            GameCanvas.closeResource();
                        }
                    }

                    if (message == 3) {
                        // Saves the cursor so the menu can restore its place when entered again.
                        stateArgs[0] = cursor;
                        if (levelPhase == 22) {
                            releaseOffscreen();
                            if (sprites[3] != null) {
                                sprites[3].release();
                                sprites[3] = null;
                            }

                            sprites[12].release();
                            sprites[12] = null;
                            sprites[14].release();
                            sprites[14] = null;
                            System.gc();
                        }
                    }

                    if (message == 4) {
                        dialogResult = 0;
                    }

                    if (message == 1) {
                        // Music starts once per entry while the canvas is visible and sound is
                        // allowed, unless a player exists and is in the STARTED state (400).
                        if (!backgroundLoaded && !musicStarted && canPlay
                                && (music == null || music != null && music.getState() != 400)) {
                            musicStarted = true;
                            play(0);
                        }

                        // A finished dialog is handled in place of normal input for one frame: a
                        // confirmed quit (14) halts and stops all, and a confirmed new game (17)
                        // resets settings and sets up loading for screen 11.
                        if (dialogAnswered) {
                            dialogAnswered = false;
                            if (dialogId == 14 && dialogResult == 1) {
                                halt();
                                GameCanvas.stopAll();
                                return;
                            }

                            if (dialogId == 17 && dialogResult == 1) {
                                inputMode = 4;
                                nextState = 11;
                                busy2 = 6;
                                resetSettings();
                                prepareLoading(3);
                                stateArgs[1] = 0;
                            }
                        } else {
                            // Hidden key sequences; a completed first sequence skips the second check.
                            comboCheck: {
                                if (wasKeyPressed(comboKeysA[comboIndexA])) {
                                    ++comboIndexA;
                                    if (comboIndexA == comboKeysA.length) {
                                        comboIndexA = 0;
                                        inputMode = 2;
                                        break comboCheck;
                                    }
                                } else {
                                    comboIndexA = 0;
                                }

                                if (wasKeyPressed(comboKeysB[comboIndexB])) {
                                    ++comboIndexB;
                                    if (comboIndexB == comboKeysB.length) {
                                        comboIndexB = 0;
                                        inputMode = 2;
                                    }
                                } else {
                                    comboIndexB = 0;
                                }
                            }

                            // Key mask 3332 only gives audio feedback (sound 16); moving the
                            // cursor is left to moveSelection.
                            if (wasKeyPressed(3332)) {
                                play(16);
                            }

                            moveSelection();
                            // Confirm key: dispatches on the item id under the cursor. 36 starts a
                            // new game, asking first when a save exists; 47 continues at the last
                            // level through the loading screen; 34 restarts from level 0 with
                            // isRetry set.
                            if (wasKeyPressed(49184)) {
                                int selected = menuItems[cursor];
                                play(15);
                                if (selected == 36) {
                                    isRetry = false;
                                    if (hasSave) {
                                        inputMode = 2;
                                        showMessage2(17, 0, true);
                                    } else {
                                        inputMode = 4;
                                        nextState = 11;
                                        busy2 = 6;
                                        currentLevel = 0;
                                        stateArgs[1] = 0;
                                    }
                                } else if (selected == 47) {
                                    nextState = 17;
                                    menuIndex = 1;
                                    isRetry = false;
                                    setPendingIndex(4);
                                    // Clamp keeps a saved levelIndex inside levelCount, for
                                    // example 7 with 5 levels becomes 4.
                                    if (levelIndex >= levelCount.length) {
                                        levelIndex = levelCount.length - 1;
                                    }

                                    currentLevel = levelIndex;
                                } else if (selected == 37) {
                                    // The other ids mostly set inputMode 4 and a nextState (8, 15,
                                    // 18, 7); 40 asks for quit confirmation and 41 goes straight
                                    // to screen 22.
                                    inputMode = 4;
                                    nextState = 8;
                                    busy2 = 6;
                                    stateArgs[2] = 0;
                                } else if (selected == 38) {
                                    inputMode = 4;
                                    nextState = 15;
                                } else if (selected == 39) {
                                    inputMode = 4;
                                    nextState = 18;
                                } else if (selected == 40) {
                                    inputMode = 2;
                                    showMessage2(14, 0, true);
                                } else if (selected == 19) {
                                    inputMode = 4;
                                    nextState = 7;
                                } else if (selected == 34) {
                                    currentLevel = 0;
                                    nextState = 17;
                                    menuIndex = 1;
                                    isRetry = true;
                                    setPendingIndex(4);
                                } else if (selected == 41) {
                                    setPendingIndex(22);
                                }
                            }
                        }

                        // Menu animation runs every update, including frames that handled a
                        // dialog.
                        animateMenu(true);
                    }

                    // Painting is skipped while a confirmed new game is waiting to leave for
                    // screen 11.
                    if (message == 2 && (dialogId != 17 || nextState != 11)) {
                        if (needsRedraw || GameCanvas.paused) {
                            // Static layers (highlight, background, logo frames, dialog or
                            // message, overlay, HUD) are drawn only once after entry; later
                            // redraws only copy the offscreen image and redraw the live item.
                            if (drawHeader) {
                                drawHighlight();
                                drawMenuBackground();
                                if (sprites[12] != null && !dialogVisible) {
                                    sprites[12].drawFrame(GameCanvas.offscreen, 0, 64, sprites[12].getFrameHeight(0) / 2, 0);
                                    sprites[12].drawFrame(GameCanvas.offscreen, 1, 96, 125, 0);
                                }

                                if (dialogVisible) {
                                    panelY = 44 - (lastWidth >> 1);
                                    // The selection height is reset only when the stored height
                                    // does not match the dialog slot.
                                    if (lastWidth != 12 + dialogSlot) {
                                        this.setSelectionY(dialogSlot);
                                    }

                                    // Dialog buttons are drawn twice: once into the static layer
                                    // and once more each redraw, with the final argument telling
                                    // the calls apart.
                                    drawOptionButton(24, panelY, dialogSlot, dialogResult == 1 ? 0 : 1, false, currentText);
                                } else {
                                    showMessage(64, 38, true);
                                }

                                drawOverlay();
                                updateHud();
                                drawHeader = false;
                            }

                            drawOffscreen();
                            if (dialogVisible) {
                                drawOptionButton(24, panelY, dialogSlot, dialogResult == 1 ? 0 : 1, true, currentText);
                            } else {
                                showMessage(64, 38, false);
                            }

                            needsRedraw = false;
                        }

                        // resetState runs on every paint unless the dialog is up.
                        if (!dialogVisible) {
                            resetState();
                        }
                    }
                    return;
                case 7:
                    updateMenu(message);
                    return;
                case 8:
                    runLevelMenu(message);
                    return;
                case 10:
                    handleMenuInput(message);
                    return;
                case 11:
                    runOptionsMenu(message);
                    return;
                case 12:
                    handleGameInput(message);
                    return;
                case 14:
                    runInfoScreen(message);
                    return;
                case 15:
                    runSimpleMenu(message);
                    return;
                case 16:
                    runListMenu(message);
                    return;
                case 17:
                    if (message == 0) {
                        // Game-screen entry: tables are rebuilt and menuIndex set to 3 so that a
                        // later loading pass uses the plain variant. Coming from screen 4 or after
                        // a level load clears the entry and caption.
                        setSelection(-3, -2, false);
                        initTables();
                        menuIndex = 3;
                        if (savedPhase == 4 || levelLoaded) {
                            resetEntry();
                            clearCaption();
                        }

                        if (levelLoaded) {
                            levelLoaded = false;
                        }

                        menuDirty = true;
                        // Remembers the level for a later continue and clears the skip flag that
                        // the target cursor may have set.
                        levelIndex = currentLevel;
                        stateArgs[0] = 0;
                        Sprite.skipUpdate = false;
                    }

                    if (message == 1) {
                        update: {
                            // While a bonus overlay is up it is updated first. Key mask 65536
                            // during an ended script restarts it and drops the overlay, and the
                            // break then skips the whole world update for this frame.
                            if (bonusTimer != null) {
                                bonusTimer.update();
                                if (wasKeyPressed(65536) && levelData != null && levelData.active && levelData.ended) {
                                    play(14);
                                    levelData.restart();
                                    levelData.ended = true;
                                    bonusTimer.release();
                                    bonusTimer = null;
                                    break update;
                                }

                                if (!bonusTimer.isVisible()) {
                                    bonusTimer = null;
                                }
                            }

                            // Camera is moved before the visibility tests so that cameraBounds
                            // matches this frame.
                            tickCamera();
                            if (player != null && player.isLoaded()) {
                                // The player's animation channels 1, 0 and 2 are updated and
                                // committed before its box is tested against the camera.
                                player.setAnim(1);
                                player.setAnim(0);
                                player.setAnim(2);
                                player.commit();
                                playerHit = isInRange(player.posBox, cameraBounds);
                            }

                            if (hud != null && hud.isLoaded()) {
                                hud.setAnim(0);
                                hud.setAnim(1);
                                hud.commit();
                                partnerHit = isInRange(hud.posBox, cameraBounds);
                            }

                            entityCount = 0;
                            overlayCount = 0;
                            frame = 0;
                            // Compaction keeps order. For example, with 5 sprites where slots 1
                            // and 3 are flagged, slots 0, 2 and 4 move to 0, 1 and 2 and the count
                            // becomes 3.
                            if (needsCompact) {
                                int kept = 0;

                                for (int i = 0; i < activeSpriteCount; ++i) {
                                    if ((activeSprites[i].flags & 0x8000) != 0) {
                                        activeSprites[i].recycle();
                                        activeSprites[i] = null;
                                    } else {
                                        if (kept != i) {
                                            activeSprites[kept] = activeSprites[i];
                                            activeSprites[i] = null;
                                        }

                                        ++kept;
                                    }
                                }

                                activeSpriteCount = kept;
                            }

                            needsCompact = false;
                            // Becomes 1 once any visible kind-1 or kind-27 sprite is on screen and
                            // not blocked while a spawn cooldown is running; in that case the
                            // cooldown is not lowered this frame.
                            int spawnFound = 0;

                            for (int i = 0; i < activeSpriteCount; ++i) {
                                Sprite sprite = activeSprites[i];
                                // Dead sprites are skipped, except that kind-2 sprites are always
                                // processed, and dead kind-1 sprites of type 31 still get their
                                // dormant update.
                                if (!sprite.isAlive() && sprite.kind != 2) {
                                    if (sprite.kind == 1 && sprite.typeId == 31) {
                                        sprite.updateDormant();
                                    }
                                } else {
                                    sprite.setState(3);
                                    // Live kind-2 sprites are also collected for ticking, up to 20
                                    // of them.
                                    if (sprite.kind == 2) {
                                        if (frame <= 19) {
                                            insertSprite(sprites2, sprite, frame, frame);
                                            ++frame;
                                        }
                                    }

                                    // Decide whether the sprite is drawn this frame.
                                    boolean visible;
                                    visibility: {
                                        // Kind-8 sprites with an owner and flag 8 are always
                                        // visible. Otherwise a blockedRows match for the current
                                        // level forces visibility, then the rules for kinds 100
                                        // and 9 apply, then the camera test for sprites not
                                        // flagged 0x10 or 0x8000.
                                        if (sprite.kind == 8 && sprite.owner != null && (sprite.flags & 8) != 0) {
                                            visible = true;
                                        } else {
                                            for (int row = 0; row < blockedRows.length; ++row) {
                                                for (int col = 1; col < blockedRows[row].length; ++col) {
                                                    if (currentLevel == blockedRows[row][0] && sprite.id == blockedRows[row][col]) {
                                                        visible = true;
                                                        break visibility;
                                                    }
                                                }
                                            }

                                            if (sprite.kind == 100 && sprite.params[0] == 6 && (sprite.flags & 0x10) == 0) {
                                                visible = true;
                                            } else if (sprite.kind == 9 && sprite.params[7] == 4 && boxesIntersect(sprite.box, boxBuffer)) {
                                                visible = true;
                                            } else if ((sprite.flags & 0x10) == 0 && (sprite.flags & 0x8000) == 0) {
                                                if (sprite.kind != 100 && sprite.kind != 101 && sprite.kind != 103 && sprite.kind != 105) {
                                                    // Ordinary sprites are visible when flag 8 is set or
                                                    // their box meets the camera; kinds 100, 101, 103
                                                    // and 105 fall back to hidden.
                                                    visible = (sprite.flags & 8) != 0 || boxesIntersect(sprite.box, cameraBounds);
                                                } else {
                                                    visible = false;
                                                }
                                            } else {
                                                visible = false;
                                            }
                                        }
                                    }

                                    if (visible) {
                                        if (Sprite.spawnCooldown > 0 && spawnFound == 0 && (sprite.kind == 1 || sprite.kind == 27)
                                                && sprite.isOnScreen() && !Sprite.isBlocked(sprite)) {
                                            spawnFound = 1;
                                        }

                                        // Keep entities sorted by draw priority, then by y.
                                        if (entityCount < 19) {
                                            boolean inserted = false;

                                            // Insertion keeps the list stable. For example, a
                                            // sprite with priority 2 and posY 40 goes in front of
                                            // the first entry with a higher priority, or with
                                            // equal priority and a larger posY; otherwise it is
                                            // appended.
                                            for (int slot = 0; slot < entityCount; ++slot) {
                                                Sprite other = entities[slot];
                                                if (sprite.priority() < other.priority()
                                                        || sprite.priority() == other.priority() && sprite.posY < other.posY) {
                                                    insertSprite(entities, sprite, slot, entityCount);
                                                    ++entityCount;
                                                    inserted = true;
                                                    break;
                                                }
                                            }

                                            if (!inserted) {
                                                insertSprite(entities, sprite, entityCount, entityCount);
                                                ++entityCount;
                                            }
                                        }
                                    }

                                    // Targetable sprites are listed whether visible or not, up to
                                    // 19.
                                    if (isTargetable(sprite)) {
                                        if (overlayCount < 19) {
                                            if (sprite.kind == 104 && sprite.params[2] == 6) {
                                                insertSprite(bullets, sprite, 0, overlayCount);
                                            } else {
                                                insertSprite(bullets, sprite, overlayCount, overlayCount);
                                            }

                                            ++overlayCount;
                                        }
                                    }
                                }
                            }

                            // The spawn cooldown counts down one step per update in which no spawn
                            // candidate was seen, and never goes below 0.
                            if (spawnFound == 0) {
                                if (Sprite.spawnCooldown <= 0) {
                                    Sprite.spawnCooldown = 0;
                                } else {
                                    --Sprite.spawnCooldown;
                                }
                            }

                            followLocked = false;
                            if (levelData != null) {
                                // A script step that finishes advances the script; followLocked is
                                // set unless the script is now waiting, which freezes the ticks
                                // below.
                                if (levelData.isDone()) {
                                    levelData.advance();
                                    if (!levelData.waiting) {
                                        followLocked = true;
                                    }
                                }

                                if (levelData.isComplete()) {
                                    levelData = null;
                                    clearKeyBits(16416);
                                    clearKeyBits(32768);
                                    clearKeyBits(65536);
                                } else if (levelData.ended) {
                                    while (!levelData.isComplete()) {
                                        levelData.advance();
                                    }

                                    GameCanvas.flushFrame();
                                    levelData = null;
                                    clearKeyBits(16416);
                                    clearKeyBits(32768);
                                    clearKeyBits(65536);
                                }
                            }

                            // Ticks happen after the lists are built, so every ticked sprite was
                            // alive and listed this frame.
                            for (int i = 0; i < frame; ++i) {
                                sprites2[i].tick(followLocked);
                            }

                            for (int i = 0; i < overlayCount; ++i) {
                                if (bullets[i].isAlive()) {
                                    bullets[i].tick(followLocked);
                                }
                            }

                            if (player != null) {
                                player.tick(followLocked);
                                if (player.weapon != null) {
                                    player.weapon.tick(followLocked);
                                }
                            }

                            // Fade advances once per update; mode 2 holds at 16 and does not reset
                            // the mode, so the screen stays faded until the mode changes
                            // elsewhere.
                            switch (fadeMode) {
                                case 1:
                                    --fadeLevel;
                                    if (fadeLevel <= 0) {
                                        fadeLevel = 0;
                                        fadeMode = 0;
                                    }
                                    break;
                                case 2:
                                    ++fadeLevel;
                                    if (fadeLevel >= 16) {
                                        fadeLevel = 16;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }

                        // Key mask 32768, or a pause while the canvas is visible, marks the canvas
                        // hidden, enters pause, darkens the screen and switches to screen 12.
                        if (wasKeyPressed(32768) || GameCanvas.paused && !backgroundLoaded) {
                            play(14);
                            backgroundLoaded = true;
                            GameCanvas.enterPause();
                            GameCanvas.setColor(0);
                            GameCanvas.setClip(0, 0, 128, 128);
                            GameCanvas.drawRegion(GameCanvas.offscreen, 0, 0, 128, 128);
                            setPendingIndex(12);
                        }

                        if (levelData == null) {
                            // Frame time is added to the level counter only while no script is
                            // running.
                            frameCounters[0] += GameCanvas.scaleTicks(GameCanvas.frameTime, 100);
                        }
                    }

                    if (message == 2) {
                        // Right after returning from screen 12, the first three paints only
                        // repaint the darkened screen.
                        if (savedPhase == 12 && currentScreenId == 17 && busyFlag && ++animFrame2 <= 3) {
                            GameCanvas.setColor(0);
                            GameCanvas.setClip(0, 0, 128, 128);
                            GameCanvas.drawRegion(GameCanvas.offscreen, 0, 0, 128, 128);
                        } else {
                            busyFlag = false;
                            animFrame2 = 0;
                            if (fadeMode != 0) {
                                GameCanvas.setColor(0);
                                GameCanvas.setClip(0, 0, 128, 128);
                                GameCanvas.drawRegion(GameCanvas.offscreen, 0, 0, 128, 128);
                                // For example, fadeLevel 8 gives inset 32, so the play clip starts
                                // at y 32 and is 64 pixels tall; the top is never above y 22,
                                // under the HUD.
                                int inset = 64 * fadeLevel / 16;
                                int top = inset;
                                if (inset < 22) {
                                    top = 22;
                                }

                                GameCanvas.setClip(0, top, 128, 128 - (inset << 1));
                            } else {
                                // Without a fade, the bottom bar slides by scrollStep and is drawn
                                // scrollX pixels tall, and the play clip is narrowed to lie
                                // between the HUD and that bar.
                                scrollX += scrollStep;
                                if (scrollX <= 0) {
                                    scrollX = 0;
                                } else if (scrollX >= 13) {
                                    scrollX = 13;
                                }

                                if (scrollX > 0) {
                                    int viewTop = 22;
                                    int barTop = 128 - scrollX;
                                    GameCanvas.setColor(0);
                                    GameCanvas.setClip(0, 0, 128, 128);
                                    GameCanvas.fillRect(0, 0, 128, 22);
                                    if (bonusTimer != null && !bonusTimer.dirty) {
                                        GameCanvas.setClip(0, 135, 128, -7);
                                    }

                                    GameCanvas.fillRect(0, barTop, 128, scrollX);
                                    GameCanvas.setClip(0, 0, 128, 128);
                                    // Space is kept under the HUD for a clean bonus overlay by
                                    // moving the play area down 61 pixels.
                                    if (fadeLevel == 0 && bonusTimer != null && !bonusTimer.dirty) {
                                        viewTop += 61;
                                    }

                                    GameCanvas.setClip(0, viewTop, 128, barTop - viewTop);
                                }
                            }

                            // Player types 38 and 18 paint black bands above and below a 76-pixel
                            // view and redraw the background inside it each frame.
                            if ((((Sprite) player).typeId == 38 || ((Sprite) player).typeId == 18) && fadeMode == 0) {
                                if (needsRedraw || GameCanvas.paused || extraFlagB) {
                                    GameCanvas.setColor(0);
                                    GameCanvas.drawRegion(GameCanvas.offscreen, 0, 0, 128, 26);
                                    GameCanvas.drawRegion(GameCanvas.offscreen, 0, 102, 128, 26);
                                    needsRedraw = false;
                                    extraFlagB = false;
                                }

                                GameCanvas.drawBackground(GameCanvas.offscreen, 0, 26, 128, 76);
                            }

                            // Final clip for the world layer: the full play area when the player
                            // is grounded and nothing else is shown, a middle strip while
                            // hovering, or the upper strip when a bonus overlay is up.
                            if (scrollX <= 0 && fadeMode == 0 && bonusTimer == null && player != null && !player.isAirborne()) {
                                GameCanvas.setClip(0, 22, 128, 106);
                            } else if (player != null && player.hovering && bonusTimer == null) {
                                GameCanvas.setClip(0, 42, 128, 60);
                            } else if (fadeMode == 0 && bonusTimer != null && !bonusTimer.dirty) {
                                GameCanvas.setClip(0, 22, 128, 45);
                            }

                            Animation.setLayer(0);
                            Animation.drawAt(GameCanvas.offscreen, 0, 22, 0);

                            // Entities are drawn in list order, so lower priority and smaller posY
                            // end up underneath.
                            for (int i = 0; i < entityCount; ++i) {
                                if (entities[i].isAlive() || entities[i].kind == 2) {
                                    entities[i].draw(GameCanvas.offscreen);
                                }
                            }

                            cursorDraw: {
                                // Player type 72 shows the cursor on its weapon's stored position
                                // (params 18 and 19) instead of on a target.
                                if (((Sprite) player).typeId == 72) {
                                    if (player.weapon != null) {
                                        if (hudBar == null) {
                                            hudBar = new Animation(digitSprites[6], 0, 0);
                                        }

                                        hudBar.setSequence(0, 1);
                                        hudBar.setPosition(toScreenX(player.weapon.params[18]), toScreenY(player.weapon.params[19]));
                                        hudBar.update(GameCanvas.frameTime);
                                        hudBar.render();
                                    }
                                } else {
                                    Sprite target = player.target;
                                    --hudTimer;
                                    // The target cursor is shown only without a script, unless
                                    // highlightMode is set, and only while the player is grounded
                                    // or has cooldown -1.
                                    if ((levelData == null || highlightMode) && (!player.isAirborne() || player.cooldown == -1)) {
                                        if (target == null) {
                                            lastHudId = -1;
                                        } else {
                                            if (hudBar == null) {
                                                hudBar = new Animation(digitSprites[6], toScreenX(target.posX), toScreenY(target.posY) + 22);
                                                hudBar.setSequence(1, 1);
                                                lastHudId = -1;
                                            }

                                            // Switching to a new target restarts the cursor's
                                            // sequence 3.
                                            if (lastHudId != target.id) {
                                                lastHudId = target.id;
                                                hudBar.setSequence(3, 1);
                                            }

                                            if (((Sprite) player).typeId != 3) {
                                                hudBar.update(GameCanvas.frameTime);
                                            }

                                            int cursorX = toScreenX(target.posX);
                                            int cursorY = toScreenY(target.posY);
                                            // Kind-1 targets pick their sequence by state (2
                                            // airborne, 5 when params[23] is 150 or more,
                                            // otherwise 3), nudge by one pixel toward their
                                            // facing, and lift 28 or 18 pixels. Kind 19 lifts 14,
                                            // and kinds other than 11, 12 and 19 skip the cursor.
                                            if (target.kind != 11) {
                                                if (target.kind == 1) {
                                                    if (player.isAirborne()) {
                                                        hudBar.setSequence(2, -1);
                                                    } else if (target.params[23] >= 150) {
                                                        hudBar.setSequence(5, -1);
                                                    } else {
                                                        hudBar.setSequence(3, -1);
                                                    }

                                                    if (highlightMode) {
                                                        hudBar.setSequence(4, -1);
                                                    }

                                                    if (hudBar.getSequence() == 3 && hudTimer >= 0 && !isKeyHeld(16416)) {
                                                        hudBar.setFrame(hudBar.getFrameCount() / 2);
                                                    }

                                                    if (target.isFacingLeft()) {
                                                        --cursorX;
                                                    } else {
                                                        ++cursorX;
                                                    }

                                                    if (player.isAirborne()) {
                                                        cursorY -= 28;
                                                    } else {
                                                        cursorY -= 18;
                                                    }
                                                } else if (target.kind == 19) {
                                                    cursorY -= 14;
                                                    hudBar.setSequence(1, -1);
                                                } else if (target.kind != 12) {
                                                    break cursorDraw;
                                                }
                                            }

                                            hudBar.setPosition(cursorX, cursorY + 22);
                                            // Drawn only when the player's cooldownCount is not
                                            // -1, and for kind-11 targets only while hudFlag is
                                            // set.
                                            if (player.cooldownCount != -1 && (target.kind != 11 || hudFlag)) {
                                                if (cursorY > 32) {
                                                    hudFlag = false;
                                                }

                                                hudBar.render();
                                            }

                                            Sprite.skipUpdate = false;
                                            // When the cursor set holds 12 or 13 sequences, sprite
                                            // updates are told to skip.
                                            if (hudBar.getSequenceCount() == 13 || hudBar.getSequenceCount() == 12) {
                                                Sprite.skipUpdate = true;
                                            }
                                        }
                                    }
                                }
                            }

                            if (hud != null && hud.isLoaded()) {
                                hud.draw();
                            }

                            if (currentScreenId == 17) {
                                if (player != null && player.marker != null && player.marker.getImage() == digitSprites[6]) {
                                    player.marker.render();
                                }

                                Graphics g = GameCanvas.offscreen;
                                if (phase > 0) {
                                    --phase;
                                }

                                hudBlock: {
                                    // Boss HUD for player type 38: two animations centred at (64,
                                    // 64), with the bar sequence chosen by kill count (8 for none,
                                    // 9 for 1 to 9, 10 for 10 or more).
                                    if (((Sprite) player).typeId == 38) {
                                        if (bonusTimer == null) {
                                            GameCanvas.setClip(0, 0, 128, 128);
                                            if (bossHud == null) {
                                                bossHud = new Animation(digitSprites[10], 0, 0);
                                            } else if (bossHud.getImage() != digitSprites[10]) {
                                                bossHud.setImage(digitSprites[10]);
                                            }

                                            bossHud.setSequence(1, -1);
                                            bossHud.update(GameCanvas.frameTime);
                                            bossHud.setPosition(64, 64);
                                            bossHud.render();
                                            if (bossBar == null) {
                                                bossBar = new Animation(digitSprites[10], 0, 0);
                                            }

                                            int barSequence = 8;
                                            if (Actor.killCount > 0 && Actor.killCount < 10) {
                                                barSequence = 9;
                                            } else if (Actor.killCount >= 10) {
                                                barSequence = 10;
                                            }

                                            bossBar.setSequence(barSequence, -1);
                                            bossBar.update(GameCanvas.frameTime);
                                            bossBar.setPosition(64, 64);
                                            bossBar.render();
                                            // Edge arrows point to each side the camera can still
                                            // scroll toward, switching to a second arrow set at 10
                                            // or more kills.
                                            if (!followLocked && (bonusTimer == null || bonusTimer != null && !bonusTimer.isInstant())
                                                    && getPhase() != 8) {
                                                int arrowFrame;
                                                if (cameraOffsetX > clipLeft) {
                                                    if (Actor.killCount >= 10) {
                                                        arrowFrame = 13;
                                                    } else {
                                                        arrowFrame = 4;
                                                    }

                                                    bossHud.getImage().drawFrame(g, arrowFrame, 0, 64, 64, 0);
                                                }

                                                if (cameraOffsetX < clipRight) {
                                                    if (Actor.killCount >= 10) {
                                                        arrowFrame = 14;
                                                    } else {
                                                        arrowFrame = 5;
                                                    }

                                                    bossHud.getImage().drawFrame(g, arrowFrame, 0, 64, 64, 0);
                                                }

                                                if (cameraOffsetY > clipTop) {
                                                    if (Actor.killCount >= 10) {
                                                        arrowFrame = 11;
                                                    } else {
                                                        arrowFrame = 2;
                                                    }

                                                    bossHud.getImage().drawFrame(g, arrowFrame, 0, 64, 64, 0);
                                                }

                                                if (cameraOffsetY < clipBottom) {
                                                    if (Actor.killCount >= 10) {
                                                        arrowFrame = 12;
                                                    } else {
                                                        arrowFrame = 3;
                                                    }

                                                    bossHud.getImage().drawFrame(g, arrowFrame, 0, 64, 64, 0);
                                                }

                                                // Hint text appears for the first 32 counts of
                                                // hintTicks. With cooldown set and fewer than 9
                                                // kills, only the bottom band is cleared when there
                                                // are no kills. From 9 kills on, or with no
                                                // cooldown, hint string 83 or 85 is drawn, plus
                                                // label 82 and its icon when there is no cooldown.
                                                if (hintTicks < 32) {
                                                    if (player.cooldown != -1) {
                                                        if (Actor.killCount < 9) {
                                                            if (Actor.killCount == 0) {
                                                                GameCanvas.setColor(0);
                                                                GameCanvas.drawRegion(g, 0, 102, 128, 26);
                                                            }

                                                            break hudBlock;
                                                        }

                                                        if (Actor.killCount == 9) {
                                                            needsRedraw = true;
                                                        }
                                                    } else {
                                                        needsRedraw = true;
                                                    }

                                                    if (needsRedraw || GameCanvas.paused) {
                                                        int hintText = 83;
                                                        if (player.cooldown != -1) {
                                                            hintText = 85;
                                                        }

                                                        sprites[6].setColorMode(0);
                                                        if (player.cooldown == -1) {
                                                            digitSprites[4].drawFrame(g, 71, 0, 32 + measureText(getText(82)) + 10, 91, 0);
                                                            sprites[6].drawString(g, getText(82), 32, 95, 20);
                                                        }

                                                        sprites[6].drawWrapped(g, getText(hintText), sprites[6].wrapText(getText(hintText), 150, 250), 64, 110, 0, 4, 17);
                                                        needsRedraw = false;
                                                    }
                                                } else {
                                                    hintTicks = 0;
                                                }
                                            }
                                        }
                                    } else if (scrollX <= 0 && fadeMode == 0) {
                                        // Standard HUD, drawn only when no fade or bottom bar is
                                        // showing: a full 22-pixel bar repaint when dirty or
                                        // paused, otherwise only the parts flagged. While it is
                                        // hidden, menuDirty is set so that the bar repaints when
                                        // it shows again.
                                        if (menuDirty || GameCanvas.paused) {
                                            GameCanvas.setClip(0, 0, 128, 22);
                                            GameCanvas.setColor(4218216);
                                            GameCanvas.fillRect(0, 0, 128, 22);
                                            GameCanvas.setColor(1588298);
                                            GameCanvas.drawRect(0, 0, 127, 21);
                                            Sprite2 hudIcons = digitSprites[8];
                                            updateHudBar();
                                            sprites[6].setColorMode(0);
                                            this.drawFooter();
                                            this.drawHeader2();
                                            if (player.heldItem != -1) {
                                                hudIcons.drawFrame(g, 33, 0, 16, 73, 0);
                                            }

                                            menuDirty = false;
                                            needsHudRedraw = false;
                                            needsBarRefresh = false;
                                            needsBarRedraw = false;
                                        }

                                        if (needsHudRedraw) {
                                            updateHudBar();
                                            needsHudRedraw = false;
                                        }

                                        // Header part 2 is redrawn every frame while the player's
                                        // params 9 and 10 are both 0.
                                        if (needsBarRefresh || player.params[9] == 0 && player.params[10] == 0) {
                                            this.drawHeader2();
                                        }

                                        if (needsBarRedraw) {
                                            this.drawFooter();
                                            needsBarRedraw = false;
                                        }
                                    } else {
                                        menuDirty = true;
                                    }
                                }

                                // A dirty bonus overlay is drawn with text cleared and a full
                                // clip, taking the place of the popups this frame.
                                if (fadeLevel == 0 && bonusTimer != null && bonusTimer.dirty) {
                                    clearAllText();
                                    GameCanvas.setClip(0, 0, 128, 128);
                                    bonusTimer.draw();
                                    restoreState();
                                    bonusTimer.dirty = false;
                                } else {
                                    for (int i = 0; i < levelIds.length; ++i) {
                                        if (levelIds[i] != -1) {
                                            Sprite2 icons = digitSprites[7];
                                            icons.drawFrame(g, levelIds[i], 0, 90, popupY[i], 0);
                                            if (fadeLevel == 0 && bonusTimer != null) {
                                                bonusTimer.dirty = true;
                                            }

                                            sprites[6].setColorMode(0);
                                            sprites[6].drawString(g, " + " + hpValues[i], 90 + icons.getFrameWidth(icons.frameFor(levelIds[i], 0)) / 2, popupY[i], 36);
                                            // For example, a popup starting at y 98 rises 6 pixels
                                            // a frame until it is at most 63 plus the icon height,
                                            // then lives 12 more frames.
                                            if (popupY[i] > 63 + icons.getFrameHeight(icons.frameFor(levelIds[i], 0))) {
                                                popupY[i] -= 6;
                                            } else {
                                                --popupLife[i];
                                            }

                                            if (popupLife[i] <= 0) {
                                                levelIds[i] = -1;
                                            }
                                        } else {
                                            // A free slot resets its popup for its next use; slot
                                            // 9 starts with hp value 0, the others with 1.
                                            popupY[i] = 98;
                                            popupLife[i] = 12;
                                            ammoValues[i] = 5;
                                            if (i == 9) {
                                                hpValues[i] = 0;
                                            } else {
                                                hpValues[i] = 1;
                                            }
                                        }
                                    }
                                }

                                // Script messages cover the screen with black and centred wrapped
                                // text. A delay of 0 waits for key mask 16416 with a blinking
                                // prompt, a positive delay counts down, and a negative delay
                                // advances on its own; after the last message the script restarts.
                                if (messageIndex != -1 && messageEnd != -1 && messageDelay != -1 && levelData != null) {
                                    GameCanvas.offscreen.setColor(0);
                                    GameCanvas.offscreen.fillRect(0, 0, GameConfig.settingA, GameConfig.settingB);
                                    sprites[6].setColorMode(2);
                                    String text;
                                    if (useStringTable) {
                                        text = getText(messageIndex);
                                    } else {
                                        text = messages[messageIndex];
                                    }

                                    short[] lines = sprites[6].wrapText(text, GameConfig.settingA - 20, GameConfig.settingB - 40);
                                    sprites[6].drawWrapped(GameCanvas.offscreen, text, lines, GameConfig.settingA >> 1, GameConfig.settingB >> 1, 0, 100, 3);
                                    if (messageDelay == 0) {
                                        if (isBlinkPhase()) {
                                            sprites[6].drawString(GameCanvas.offscreen, GameCanvas.getString(13), 64, 120, 3);
                                        }

                                        levelData.play();
                                        if (wasKeyPressed(16416)) {
                                            if (messageIndex < messageEnd) {
                                                ++messageIndex;
                                            } else {
                                                messageDelay = -1;
                                                messageEnd = -1;
                                                messageIndex = -1;
                                                levelData.restart();
                                            }
                                        }
                                    } else if (messageDelay-- > 0) {
                                        levelData.play();
                                    } else if (messageDelay < 0) {
                                        if (messageIndex < messageEnd) {
                                            ++messageIndex;
                                        } else {
                                            messageDelay = -1;
                                            messageEnd = -1;
                                            messageIndex = -1;
                                            levelData.restart();
                                        }
                                    }
                                }
                            }

                            // Hover mode with no cooldown: the overlay animation plays when no
                            // bonus is shown, and the hint panel (strings 85, 82, 84) is redrawn
                            // when dirty.
                            if (player != null && player.hovering && player.cooldown == -1) {
                                if (bonusTimer == null) {
                                    clearAllText();
                                    GameCanvas.offscreen.setClip(0, 0, 128, 128);
                                    if (digitSprites[10] != null) {
                                        if (GameCanvas.frameCount % 3 == 0) {
                                            ++hoverFrame;
                                        }

                                        int frameTotal = digitSprites[10].getFrameCount(0);
                                        if (hoverFrame >= frameTotal) {
                                            hoverFrame = 0;
                                        }

                                        digitSprites[10].drawFrame(GameCanvas.offscreen, 0, hoverFrame, 64, 64, 0);
                                    }

                                    restoreState();
                                }

                                if (hoverHudDirty || needsRedraw || GameCanvas.paused) {
                                    GameCanvas.setClip(0, 0, 128, 128);
                                    GameCanvas.setColor(0);
                                    GameCanvas.drawRegion(GameCanvas.offscreen, 0, 102, 128, 26);
                                    if (!followLocked && bonusTimer == null && getPhase() != 8) {
                                        GameCanvas.setColor(4218216);
                                        GameCanvas.drawRegion(GameCanvas.offscreen, 0, 22, 128, 20);
                                        sprites[6].drawWrapped(GameCanvas.offscreen, getText(85), sprites[6].wrapText(getText(85), 200, 250), 64, 27, 0, 4, 17);
                                        digitSprites[4].drawFrame(GameCanvas.offscreen, 70, 0, 32 + measureText(getText(82)) + 10, 91, 0);
                                        sprites[6].setColorMode(0);
                                        sprites[6].drawString(GameCanvas.offscreen, getText(82), 32, 95, 20);
                                        sprites[6].drawWrapped(GameCanvas.offscreen, getText(84), sprites[6].wrapText(getText(84), 150, 200), 62, 110, 0, 4, 17);
                                    } else {
                                        hintTicks = 0;
                                    }

                                    hoverHudDirty = false;
                                }
                            }

                            // Effects and the caption are drawn over the world and HUD but under
                            // the red frame, script layer and flash.
                            drawEffects(GameCanvas.offscreen);
                            if (caption != null) {
                                if (captionTimer >= 0) {
                                    captionTimer -= 3;
                                }

                                if (captionTimer <= 0) {
                                    clearCaption();
                                }

                                sprites[6].setColorMode(0);
                                if (followLocked && bonusTimer == null) {
                                    sprites[6].setAlign(1);
                                    if (caption != null) {
                                        short[] captionLines = sprites[6].wrapText(caption, 98, 0);
                                        sprites[6].drawWrapped(GameCanvas.offscreen, caption, captionLines, 5, 80, 0, 4, 20);
                                    }
                                }
                            }

                            // Red border, 3 pixels wide, around the play area; it starts at y 83
                            // instead of 22 when a bonus overlay is up.
                            if (flashRed) {
                                flashRed = false;
                                GameCanvas.offscreen.setColor(16711680);
                                int frameTop = 22;
                                if (bonusTimer != null) {
                                    frameTop = 83;
                                }

                                int frameHeight = 128 - frameTop;
                                GameCanvas.setClip(0, frameTop, 128, 128 - frameTop);
                                GameCanvas.drawRegion(GameCanvas.offscreen, 0, frameTop, 3, frameHeight);
                                GameCanvas.drawRegion(GameCanvas.offscreen, 0, frameTop, 128, 3);
                                GameCanvas.drawRegion(GameCanvas.offscreen, 0, 125, 128, 3);
                                GameCanvas.drawRegion(GameCanvas.offscreen, 125, frameTop, 3, frameHeight);
                            }

                            if (levelData != null) {
                                levelData.draw(GameCanvas.offscreen);
                            }

                            if (flashScreen) {
                                if (isBlinkPhase()) {
                                    GameCanvas.setAlphaColor(1157562368);
                                    GameCanvas.drawRegion(GameCanvas.offscreen, 0, 0, 128, 128);
                                }

                                flashScreen = false;
                            }

                            // Blackout covers the whole frame last, apart from the transition
                            // banner.
                            if (blackout) {
                                GameCanvas.setColor(0);
                                GameCanvas.drawRegion(GameCanvas.offscreen, 0, 0, 128, 128);
                            }

                            Sprite2 transitionSprites = digitSprites[8];
                            clearAllText();
                            GameCanvas.setClip(0, 22, 128, 128);
                            // Transition banner shows string 104 with a sequence-29 animation at
                            // (5, 40) until the animation finishes, then sets the step to -1.
                            switch (transitionStep) {
                                case 0:
                                    transitionText = getText(104);
                                    transitionBar = new Animation(transitionSprites, 0, 0);
                                    transitionBar.setSequence(29, 2);
                                    sprites[7].setText(transitionText);
                                    transitionBar.setPosition(5, 40);
                                    transitionStep = 1;
                                    // fall through
                                case 1:
                                    if (!transitionBar.isFinished()) {
                                        transitionBar.update(GameCanvas.frameTime);
                                        transitionBar.render();
                                        sprites[7].drawString(GameCanvas.offscreen, transitionText, 15, 36, 20);
                                    } else {
                                        transitionStep = -1;
                                    }
                                    break;
                                default:
                                    break;
                            }

                            restoreState();
                            // The dark overlay after entering from screens 4, 12 or 20 lasts while
                            // dirtyHeader is set, for at most 15 paints; any other case clears it
                            // and resets the counter.
                            if (savedPhase != 4 && savedPhase != 12 && savedPhase != 20 || currentScreenId != 17 || !dirtyHeader
                                    || ++statusFrames > 15) {
                                dirtyHeader = false;
                                statusFrames = 0;
                            } else {
                                GameCanvas.setColor(0);
                                GameCanvas.setClip(0, 0, 128, 128);
                                GameCanvas.drawRegion(GameCanvas.offscreen, 0, 0, 128, 128);
                            }
                        }
                    }

                    // On show, the HUD and bonus overlay are marked for repaint, because the
                    // screen contents may have been lost while the canvas was hidden.
                    if (message == 4) {
                        backgroundLoaded = false;
                        if (bonusTimer != null) {
                            bonusTimer.dirty = true;
                        }

                        menuDirty = true;
                    }

                    if (message == 5) {
                        backgroundLoaded = true;
                    }
                    return;
                case 18:
                    handleLevelSelect(message);
                    return;
                case 19:
                    updateState(message);
                    return;
                case 20:
                    if (message == 0) {
                        // Screen 20 prepares HUD status, starts the bar at a random point from 0
                        // to 20 and moves on to screen 17. If play is not allowed and no submenu
                        // is open, or something is already playing, sound 5 may play and entry is
                        // not reset.
                        updateHudStatus();
                        progressMax = 0;
                        loadIndex = GameCanvas.getRandom(0, 20);
                        Sprite.skipUpdate = false;
                        if (!isPlaying()) {
                            dirtyHeader = true;
                        }

                        setModeOne(false);
                        setPendingIndex(17);
                        if (!canPlay && !inSubmenu || isPlaying()) {
                            if (canPlay) {
                                play(5);
                            }
                            return;
                        }

                        resetEntry();
                    }
                    return;
                case 21:
                    enterStage(message);
                    return;
                case 22:
                    onEnter(message);
                    return;
                case 23:
                    onCommand(message);
                    return;
                default:
                    new StringBuffer().append("State [").append(currentScreenId).append("] is undefined. Message sent was: ")
                            .append(message);
                    break;
            }
            return;
        } catch (Exception e) {
            new StringBuffer().append("Exception from StateMachine messageID[").append(message).append("] and stateID[")
                    .append(currentScreenId).append("]");
            return;
        }
    }
}
