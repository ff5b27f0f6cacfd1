/*
 * Runs the game's central state machine. A single method takes a lifecycle message and routes it
 * by the static `state` value, either to a per-screen handler or to inline code for the startup,
 * intro, loading and in-game states. Nearly everything is kept in static fields that all screens
 * share. Values set on entering one state (`cameraTargetX` as the level index, `nextScreen`,
 * `livesLeft`, the sheets in `sprites` and `enemySprites`) are read later by other states. On each
 * update message the in-game state ticks the player, hud, base entity and actor list and rebuilds
 * sorted draw and tick lists; on each draw message it paints layers, backgrounds, overlays, fades
 * and prompts in a fixed order.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field shown here is static, so all instances share one world. MathUtil's static helpers
 * are reached both directly and through `MathUtil.` qualified calls.
 */
public final class GameWorld extends MathUtil implements Tickable {

    /**
     * Gates gore. It is set on entering state 1 and is false only when the application property
     * reads exactly "0". When it is false, gore particles are deactivated during the tick and the
     * loading bar is drawn as plain rectangles instead of sprite segments.
     */
    static boolean enabled = true;
    /**
     * In state 4 this acts as a repaint request: while set, the next draw copies the whole
     * background again, not just the prompt band.
     */
    private static boolean paused, paused2;
    static PlayerActor player;
    /**
     * Recomputed each tick from viewBounds. drawGrid and enemyHit are true when the player's or
     * base entity's bounds intersect the view; flagC is true only when the hud's bounds lie wholly
     * inside it.
     */
    static boolean drawGrid, flagC, enemyHit;
    static int auxCounter;
    static int auxState;
    public static Hud hud;
    public static Actor baseEntity;
    public static DialogLine dialog;
    private static int gameMode;
    /**
     * Selects which branch of runState handles every message. The same value is checked again
     * during the in-game draw before the late overlays.
     */
    public static int state;
    private static boolean dimScreen;
    private static boolean overlayPending;
    private static int elapsedTicks;
    /**
     * Per-area rectangles in 8.8 fixed point (shifted right by 8 to get pixels): entries 0 to 3
     * are left, top, right and bottom, and entry 4 is the vertical background offset. Only the
     * first doorCount entries are read.
     */
    public static int[][] cellBounds = new int[20][];
    public static int doorCount;
    private static int animFrame;
    private static boolean flashing;
    public static Image[] images;
    public static Font[] sprites;
    public static Font[] enemySprites;
    private static String currentText;
    private static long timestamp;
    private static short[] textWidths;
    private static boolean introDone;
    public static int clearColor2 = 0;
    /**
     * In state 4 this picks the bar length and the background: 0 gives 18 steps on black, 1 gives
     * 74 steps over sprite art, and 2 gives 4 steps on black. Leaving state 4 and entering state
     * 17 both reset it to 3.
     */
    private static int livesLeft;
    /**
     * The state queued once the loading screen finishes; it is set to -1 after queuing. The value
     * 17 also makes the loading screen show a wrapped text page and wait for a key.
     */
    private static int nextScreen;
    /**
     * Progress count for the state 4 bar. The bar width is 800 * ammoCount / bonusTimer, and the
     * screen completes when ammoCount reaches bonusTimer.
     */
    private static int ammoCount;
    private static int bonusTimer;
    private static boolean resultPending;
    /**
     * In state 4 this becomes true once the bar is full. It then switches drawing to the prompt
     * band and lets the next update queue nextScreen.
     */
    private static boolean keyReleased;
    private static int[] slotValues = new int[54];
    public static String[] customTexts;
    public static int selectedIndex;
    private static int[] rowData;
    public static final int[] idTableA;
    public static final int[] idTableB;
    private static int[] slotBuffer;
    public static boolean soundOn;
    private static int[] pageBuffer;
    private static boolean forceReset;
    private static boolean exitRequested;
    public static boolean optionFlag;
    private static Sprite titleSprite;
    public static boolean menuFlag;
    private static int lastPage;
    public static final int[] idTableC;
    public static int frameIndex;
    private static Image blankImage;
    private static int[] bufferOne;
    private static int[] bufferTwo;
    private static int[] bufferThree;
    private static int[] bufferFour;
    /**
     * Used throughout state 17 as the level index, into levelTypes, into passable, and as an
     * offset for the intro text id (89 + level).
     */
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int[] mapSize;
    private static Font[] hud2;
    /**
     * Level type looked up by cameraTargetX. isMenuState of this value changes which tile layers
     * are refreshed, and types 0, 1, 2 and 4 skip the parallax background.
     */
    public static final int[] levelTypes;
    public static boolean bossFlag;
    /**
     * Per-level bit position. Entering state 17 ORs 1 << passable[level] into flagBits.
     */
    private static int[] passable;
    /**
     * Camera position in pixels. Actor positions are 8.8 fixed point, so comparisons shift this
     * left by 8.
     */
    public static int cameraX2;
    public static int cameraY;
    private static int bulletCount;
    public static int diamondCount;
    public static int ammo;
    public static int[] viewBounds;
    /**
     * Screen shake. While idleTimer or shakeOffsetY is non-zero, both are negated every tick until
     * shakeDur runs out, and then both are zeroed.
     */
    private static int shakeDur;
    private static int idleTimer;
    private static int shakeOffsetY;
    static int markerA;
    static int markerB;
    public static int markerC;
    public static int numEffects;
    /**
     * Holds at most 30 kind-2 actors collected each tick; they are ticked before the particle
     * list.
     */
    public static Actor[] actorList;
    public static int actorCount;
    public static Actor[] actors;
    /**
     * Length of the effects draw list, capped at 199 entries per tick.
     */
    public static int activeTimer;
    /**
     * Draw list, kept in isSpriteBefore order by insertion and drawn front to back in index order
     * after the background.
     */
    public static Actor[] effects;
    /**
     * Length of the particles tick list, capped at 449 entries per tick.
     */
    public static int effectCount;
    public static Actor[] particles;
    /**
     * True for the rest of a tick when a running script disallows actors. Every tick call receives
     * it, and several draw steps skip prompts while it is set.
     */
    static boolean attackFlag;
    /**
     * One indicator sprite on sheet enemySprites[8], created on first need and then reused by
     * moving it and switching its animation.
     */
    private static Sprite bgmPlayer;
    private static int lastTargetId;
    static int holdCounter;
    public static boolean inputLocked;
    static int textIndex;
    static int textEnd;
    static int textDelay;
    static boolean useLocalized;
    /**
     * Height step of the top and bottom black bars, from 0 to 16, driven by bloodMode each tick.
     */
    private static int bloodLevel;
    /**
     * 1 shrinks bloodLevel by one per tick and returns to 0 once it reaches 0; 2 grows it by one
     * per tick up to 16 and stays in mode 2.
     */
    public static int bloodMode;
    /**
     * Alpha percentage of the hit-flash border. It drops by 10 per draw and wraps to 60 at 0 or
     * below, so it cycles 60, 50, 40, 30, 20, 10.
     */
    private static int flashAlpha;
    public static int hitFlashTimer;
    private static Image tintImage;
    private static int tintTimer;
    private static int playerFlashTimer;
    private static boolean fadeFlag;
    public static boolean showFlag;
    public static int extraScore;
    public static int extraTime;
    public static Script activeSkill;
    private static boolean musicPlaying;
    private static int jingleIndex;
    public static int jingleMask;
    /**
     * Per-draw flash values used while musicPlaying is set. Each draw advances jingleIndex, masks
     * the value with jingleMask, and leaves the screen when the data runs out.
     */
    private static int[] jingleData;
    private static int flagBits;
    /**
     * Height of the cinematic top and bottom bars. letterboxSpeed is added every draw, and the
     * result is clamped to 0..60.
     */
    public static int letterbox;
    private static int letterboxSpeed;
    /**
     * 0 means no fade. 1 fades to black by 51 alpha per draw and then holds solid black; 2 fades
     * back by 51 per draw and calls endFade at 0 or below.
     */
    public static int fadeMode;
    public static int fadeAlpha;
    private static Sprite dialogPanel;
    private static Sprite cardSprite;
    private static Sprite coinSprite;
    private static Sprite arrowSprite;
    private static int busyCount;
    private static boolean comboActive;
    static int[] counters;
    static int[] limits;
    /**
     * timers[0] accumulates scaled frame time during state 17 ticks in which no script is active.
     */
    static int[] timers;
    private static boolean dialogOpen;
    static int iconCount;
    public static int[] iconState;
    public static boolean showIcons;
    private static Sprite[] iconSprites;
    private static int iconStart;
    private static int iconX;
    private static int iconY;
    private static int[] iconOffsets;
    private static int[] iconSlots;
    private static int[] slotCounts;
    public static boolean autoFire;
    public static boolean gameStarted;
    /**
     * Candidates for the button activated on entering a level. jumpHeight holds the index chosen
     * at random and jumpTimer the frame time accumulated since entry.
     */
    private static int[] buttonIds;
    private static int jumpTimer;
    private static int jumpHeight;

    // Dispatches a message (0 enter, 1 update, 2 draw, 3 leave, 4/5 pause toggles) to the current state
    private void runState(int msg) {
        // Any exception from a handler is caught at the end of runState. Its stack trace is
        // printed and the message is dropped, so the exception goes no further than this method.
        try {
            switch (state) {
                case 1:
                    int phase = msg;
                    if (msg == 0) {
                        // Opens the resource pack and sets UTF-8 text decoding before any strings
                        // or sprites are read. The sprite table gets 17 slots, which later code
                        // reads by fixed index.
                        MathUtil.openPack("/4", 0, 1);
                        MathUtil.setEncoding("UTF-8");
                        images = new Image[1];
                        sprites = new Font[17];
                        autoFire = false;
                        gameStarted = false;
                        soundOn = false;
                        flashing = false;
                        animFrame = 0;
                        MathUtil.initEngine();
                        // Slot storage must be allocated before each slot count is copied in, so
                        // these two steps must stay in this order.
                        Font.allocSlots(slotCounts.length);
                        for (int k = 0; k < slotCounts.length; k++) Font.setSlot(k, slotCounts[k]);
                        initPopups();
                        try {
                            // getAppProperty returns null when the property is absent, so equals
                            // throws and the catch falls back to gore enabled.
                            enabled = !MathUtil.midlet.getAppProperty("HAS-BLOOD").equals("0");
                        } catch (Exception ex) {
                            enabled = true;
                        }
                    }
                    // The first update leaves for state 2, so state 1 lasts a single tick.
                    if (phase == 1) queueAction(2);
                    // Message 4 clears and message 5 sets flashing. State 17 uses the same flag so
                    // that a full platform redraw opens the pause screen only once.
                    if (phase == 4) flashing = false;
                    if (phase == 5) flashing = true;
                    return;
                case 2:
                    phase = msg;
                    if (msg == 0) {
                        // The intro sheets are loaded only when missing. The archive is opened
                        // around the two loads and closed straight after, and sheet 15 is kept for
                        // the loading bar.
                        if (sprites[0] == null) {
                            MathUtil.openArchive("/12");
                            sprites[0] = loadSprite(0, 1, true, true);
                            sprites[15] = loadSprite(2, 1, true, true);
                            MathUtil.closeArchive();
                        }
                        introDone = true;
                        MathUtil.openPack("/4", 0, 1);
                        cameraTargetX = 0;
                        cameraTargetY = 0;
                        ammoCount = 0;
                        bonusTimer = 0;
                    }
                    if (phase == 1)
                        if (elapsedTicks > 5000) {
                            nextScreen = 3;
                            livesLeft = 0;
                            queueAction(4);
                        }
                    if (phase == 2) {
                        // Clears to black, then draws two frames of sheet 0 anchored at the
                        // 400,240 centre.
                        MathUtil.setColor(0);
                        MathUtil.fillRect(0, 0, MathUtil.screenWidth(), MathUtil.screenHeight());
                        sprites[0].drawFrame(MathUtil.graphics, 0, 0, 400, 240, 0);
                        sprites[0].drawFrame(MathUtil.graphics, 2, 0, 400, 240, 0);
                    }
                    // Leaving the intro drops sheet 0 so it can be reloaded later, resets the
                    // shared counters and runs loadProgress.
                    if (phase == 3) {
                        ammoCount = 0;
                        sprites[0] = null;
                        cameraTargetX = 0;
                        loadProgress();
                    }
                    return;
                case 3:
                    handleOptionsScreen(msg);
                    return;
                case 4:
                    phase = msg;
                    if (msg == 0) {
                        setScroll(-1, -1, false);
                        // Marks the bar as unfinished and the result as not yet delivered. The
                        // update step relies on both flags to queue nextScreen exactly once.
                        keyReleased = false;
                        resultPending = true;
                        ammoCount = 0;
                        // Chooses how many steps the bar needs. With livesLeft 1 the total is 74,
                        // so at ammoCount 37 the bar is 800 * 37 / 74 = 400 pixels wide. Any other
                        // livesLeft keeps the previous bonusTimer.
                        switch (livesLeft) {
                            case 0:
                                bonusTimer = 18;
                                break;
                            case 1:
                                bonusTimer = 74;
                                break;
                            case 2:
                                bonusTimer = 4;
                                break;
                            default:
                                break;
                        }
                        if (nextScreen != 3) stopChannel();
                        if (sprites[4] != null) sprites[4].setPalette(0);
                        // For the text page, the text id is 89 plus the level index, and a null
                        // text becomes empty. A full-screen image of one translucent ARGB colour
                        // is built, with width and height swapped when the display is rotated.
                        if (nextScreen == 17) {
                            if ((currentText = getText(89 + cameraTargetX)) == null) currentText = "";
                            textWidths = sprites[4].wrapText(currentText, 700, 0);
                            int[] fill = new int[GameConfig.screenW * GameConfig.screenH];
                            for (int k = 0; k < fill.length; k++)
                                fill[k] = 0x4C00346F;
                            if (GameConfig.rotated) blankImage = Image.createRGBImage(fill, GameConfig.screenH, GameConfig.screenW, true);
                            else blankImage = Image.createRGBImage(fill, GameConfig.screenW, GameConfig.screenH, true);
                        }
                        // The background is prepared once into the back buffer: black for
                        // livesLeft 0 or target state 6, otherwise frame 1 of sheet 1, which is
                        // loaded on demand.
                        if (livesLeft == 0 || nextScreen == 6) {
                            MathUtil.setColor(0);
                            MathUtil.fillRectOn(MathUtil.bufferGraphics(), 0, 0, 800, 480);
                        } else {
                            if (sprites[1] == null) {
                                MathUtil.openArchive("/12");
                                sprites[1] = loadSprite(1, 1, true, true);
                                MathUtil.closeArchive();
                            }
                            sprites[1].drawFrame(MathUtil.bufferGraphics(), 1, 0, 400, 240, 0);
                        }
                        // The translucent layer is painted into the buffer once and then released,
                        // because later draws copy the buffer instead.
                        if (nextScreen == 17) {
                            if (blankImage != null)
                                if (GameConfig.rotated) MathUtil.drawImageRotated(MathUtil.bufferGraphics(), blankImage, 0, 0, 20, false);
                                else MathUtil.drawImageOn(MathUtil.bufferGraphics(), blankImage, 0, 0, 20);
                            blankImage = null;
                        }
                        // Forces the first draw to copy the whole prepared background.
                        paused = true;
                    }
                    // Leaving restores livesLeft to 3 and releases the overlay image.
                    if (phase == 3) {
                        livesLeft = 3;
                        blankImage = null;
                    }
                    if (phase == 1) {
                        // The text page advances only after the bar has finished and a key in mask
                        // 16416 is newly pressed. Sound 12 plays, and nextScreen is cleared so the
                        // transition is not queued twice.
                        if (nextScreen == 17 && keyReleased && isKeyJustPressed(16416)) {
                            playSoundOnce(12);
                            queueAction(nextScreen);
                            nextScreen = -1;
                        }
                        // Input is flushed every tick until the bar is full, so presses made
                        // during loading do not carry into the next screen.
                        if (!keyReleased) flushInput();
                        // Other targets advance automatically on the first update after
                        // completion. resultPending makes this happen only once.
                        if (resultPending && keyReleased) {
                            if (nextScreen != 17) {
                                queueAction(nextScreen);
                                nextScreen = -1;
                            }
                            resultPending = false;
                        }
                    }
                    if (phase == 5) paused = true;
                    if (phase == 2) {
                        // The background is repainted fully on a repaint request or a platform
                        // full redraw. After completion, without a request, drawing is clipped to
                        // the band from y 405 to 455 so only the prompt area is refreshed.
                        if (paused || MathUtil.fullRedraw || keyReleased) {
                            if (keyReleased && !paused)
                                MathUtil.setClip(0, 405, 800, 50);
                            if (livesLeft == 0 || livesLeft == 2) {
                                MathUtil.setColor(0);
                                MathUtil.fillRect(0, 0, 800, 480);
                            } else if (GameConfig.rotated) {
                                MathUtil.drawImageRotated(MathUtil.graphics, MathUtil.backgroundImage(), 0, 0, 20, false);
                            } else {
                                MathUtil.drawImageOn(MathUtil.graphics, MathUtil.backgroundImage(), 0, 0, 20);
                            }
                            // The text page keeps the request set, because its text draw below
                            // clears it instead.
                            if (nextScreen != 17) paused = false;
                        }
                        // For example, bonusTimer 18 and ammoCount 9 give 400. If ammoCount
                        // overshoots to 20, the result 888 is capped at the screen width.
                        int width = 800 * ammoCount / bonusTimer;
                        if (width > 800) width = 800;
                        if (sprites[5] != null) {
                            // Before completion the page shows text 12 in the top-left corner.
                            // After completion it blinks text 13 at the bottom, and the break
                            // leaves the state switch, so the bar and the completion check are
                            // skipped.
                            if (nextScreen == 17) {
                                if (paused || MathUtil.fullRedraw || keyReleased) {
                                    sprites[4].drawWrapped(MathUtil.graphics, currentText, textWidths, 400, 240, 0, 100, 3);
                                    paused = false;
                                }
                                if (keyReleased) {
                                    if (isBlinkOn()) {
                                        MathUtil.setClip(0, 0, 800, 480);
                                        paused = false;
                                        sprites[5].setPalette(3);
                                        sprites[5].drawString(MathUtil.graphics, getText(13), 400, 430, 3);
                                    }
                                    break;
                                }
                                sprites[5].drawString(MathUtil.graphics, getText(12), 10, 5, 20);
                            } else if (getText(12) != null && !keyReleased) {
                                sprites[5].drawString(MathUtil.graphics, getText(12), 400, 430, 3);
                            }
                        }
                        int barWidth = width;
                        // Progress bar: sprite segments, or plain rectangles when blood is off
                        if (!keyReleased) {
                            if (enabled) {
                                // The bar is built from 16-pixel segments with any remainder
                                // dropped. A width of 410 gives 25 segments covering 400 pixels.
                                int reps = barWidth / 16;
                                for (int seg = 0; seg < reps; seg++)
                                    sprites[15].drawFrame(MathUtil.graphics, 0, 0, 0 + (seg << 4), 448, 0);
                            } else {
                                // Four one-pixel rails are drawn across the full width, then a
                                // 6-pixel fill to the bar width, then a 3-pixel lower band in a
                                // second colour.
                                MathUtil.setColor(0xB1B2B7);
                                MathUtil.fillRectOn(MathUtil.graphics, 0, 447, 800, 1);
                                MathUtil.fillRectOn(MathUtil.graphics, 0, 449, 800, 1);
                                MathUtil.fillRectOn(MathUtil.graphics, 0, 456, 800, 1);
                                MathUtil.fillRectOn(MathUtil.graphics, 0, 458, 800, 1);
                                MathUtil.setColor(0xFEF000);
                                MathUtil.fillRectOn(MathUtil.graphics, 0, 450, barWidth, 6);
                                MathUtil.setColor(0xE0F000);
                                MathUtil.fillRectOn(MathUtil.graphics, 0, 453, barWidth, 3);
                            }
                        }
                        // On completion the bar stops advancing, a full repaint is requested, and
                        // the next update queues the target.
                        if (!keyReleased && ammoCount >= bonusTimer) {
                            keyReleased = true;
                            paused = true;
                            return;
                        }
                    }
                    return;
                case 6:
                    handleMenuAction(msg);
                    return;
                case 7:
                    handleLevelSelectScreen(msg);
                    return;
                case 8:
                    runOptionsMenu(msg);
                    return;
                case 10:
                    runSubPage(msg);
                    return;
                case 11:
                    runSlotSelect(msg);
                    return;
                case 12:
                    handleGameScreen(msg);
                    return;
                case 13:
                    runHelpMenu(msg);
                    return;
                case 14:
                    runInfoPage(msg);
                    return;
                case 15:
                    runLevelList(msg);
                    return;
                case 16:
                    runStageSelect(msg);
                    return;
                case 17:
                    phase = msg;
                    // Kept so the per-draw sound update at the end of the draw branch can be
                    // called on this instance.
                    GameWorld gw = this;
                    if (phase == 0) {
                        setScroll(-3, -2, false);
                        initPopups();
                        livesLeft = 3;
                        // A new game (gameMode 4) or a forced reset picks a random button,
                        // restarts jumpTimer, closes any dialog and clears the actor freeze, hide
                        // and silence flags. forceReset is consumed once.
                        if (gameMode == 4 || forceReset) {
                            jumpHeight = MathUtil.random(0, buttonIds.length - 1);
                            currentButton(buttonIds[jumpHeight], 1);
                            jumpTimer = 0;
                            closeDialog();
                            Actor.frozen = false;
                            Actor.hidden = false;
                            Actor.silenced = false;
                        }
                        if (forceReset) {
                            forceReset = false;
                        }
                        // Records the entered level and ORs in its bit. A level whose passable
                        // value is 1 sets bit value 2, which is the bit the boss panel draw tests.
                        lastPage = cameraTargetX;
                        Feedback.channels[0] = 0;
                        flagBits |= 1 << passable[cameraTargetX];
                    }
                    if (phase == 1) {
                        jumpTimer += MathUtil.frameTime;
                        // The labelled block lets a skipped script end the world update early. The
                        // pause check and timer below the block still run in that tick.
                        tickBlock:
                        {
                            if (dialog != null) {
                                dialog.update();
                                // Skipping needs a newly pressed key in mask 65536 plus a
                                // skippable script with a skip request. It plays sound 21, skips
                                // the script, closes the dialog and clears all queued lines, and
                                // dialog is then null.
                                if (isKeyJustPressed(65536) && activeSkill != null && activeSkill.skippable && activeSkill.skipRequested) {
                                    playSoundOnce(21);
                                    activeSkill.skip();
                                    activeSkill.skipRequested = true;
                                    dialog.close();
                                    DialogLine.clearAll();
                                    dialog = null;
                                    break tickBlock;
                                }
                                if (!dialog.isOpen()) dialog = null;
                            }
                            // Example: idleTimer 4 with shakeDur 2 gives offsets -4 and then 4,
                            // after which both are zeroed. shakeDur is decremented only while an
                            // offset is non-zero.
                            if (idleTimer != 0 || shakeOffsetY != 0) {
                                if (shakeDur > 0) {
                                    idleTimer = -idleTimer;
                                    shakeOffsetY = -shakeOffsetY;
                                } else {
                                    idleTimer = 0;
                                    shakeOffsetY = 0;
                                }
                                shakeDur--;
                            }
                            updateCamera();
                            // Both permissions start every tick as true, so anything that clears
                            // them later in the tick blocks only that tick.
                            PlayerActor.canMove = true;
                            PlayerActor.canAttack = true;
                            // The player parts update in the order 1, 0, 2, and then finishUpdate
                            // runs before the visibility test reads the bounds.
                            if (player != null && player.isActive()) {
                                player.updatePart(1);
                                player.updatePart(0);
                                player.updatePart(2);
                                player.finishUpdate();
                                drawGrid = rectsIntersect(player.bounds, viewBounds);
                            }
                            if (hud != null && hud.isActive()) {
                                hud.updatePart(0);
                                hud.updatePart(1);
                                hud.finishUpdate();
                                flagC = rectInside(hud.bounds, viewBounds);
                            }
                            if (baseEntity != null && baseEntity.isActive()) {
                                baseEntity.updatePart(0);
                                baseEntity.updatePart(1);
                                baseEntity.finishUpdate();
                                enemyHit = rectsIntersect(baseEntity.bounds, viewBounds);
                            }
                            // All three list counts are zeroed before the lists are rebuilt from
                            // the actor array below.
                            activeTimer = 0;
                            effectCount = 0;
                            numEffects = 0;
                            Actor.beginFrame();
                            busyCount = 0;
                            // Drops actors flagged for removal and compacts the list
                            if (inputLocked) {
                                // A stable in-place compaction. For [A, B, C] with B flagged
                                // 0x8000, B is disposed, C slides to index 1 and actorCount
                                // becomes 2. It runs only when inputLocked is set, and the flag is
                                // cleared afterwards.
                                int kept = 0;
                                for (int k = 0; k < actorCount; k++) {
                                    if ((actors[k].flags & 0x8000) != 0) {
                                        actors[k].dispose();
                                        actors[k] = null;
                                    } else {
                                        if (kept != k) {
                                            actors[kept] = actors[k];
                                            actors[k] = null;
                                        }
                                        kept++;
                                    }
                                }
                                actorCount = kept;
                            }
                            inputLocked = false;
                            // Reused as a flag that becomes 1 once the first qualifying alert
                            // candidate is seen this tick; it then controls the alertTimer
                            // countdown.
                            int kept = 0;
                            for (int k = 0; k < actorCount; k++) {
                                Actor actor;
                                (actor = actors[k]).updatePart(3);
                                // Kind-2 actors go to actorList only while fewer than 30 are held;
                                // any beyond that are not ticked through it this frame.
                                if (actor.kind == 2)
                                    if (numEffects <= 29) {
                                        insertSprite(actorList, actor, numEffects, numEffects);
                                        numEffects++;
                                    }
                                if (isAttackTarget(actor)) {
                                    // While alertTimer is running, only the first active, visible
                                    // kind-1 target counts. If it is alive and its animator is on
                                    // animation 44, it is despawned.
                                    if (Actor.alertTimer > 0 && kept == 0 && actor.kind == 1 && actor.isActive() && !Actor.isHidden(actor)) {
                                        kept = 1;
                                        if (actor.kind == 1 && actor.isAlive() && actor.animator != null && actor.animator.getAnimation() == 44) {
                                            actor.despawn();
                                        }
                                    }
                                    // Insertion keeps the draw list ordered
                                    if (activeTimer < 199) {
                                        // Linear insertion keeps effects ordered. For list [a, b]
                                        // and an actor that sorts before b, the scan stops at
                                        // position 1 and inserts there. Appending happens only
                                        // when no entry sorts after it.
                                        int pos = 0;
                                        while (true) {
                                            if (pos >= activeTimer) {
                                                insertSprite(effects, actor, activeTimer, activeTimer);
                                                activeTimer++;
                                                break;
                                            }
                                            if (isSpriteBefore(actor, effects[pos])) {
                                                insertSprite(effects, actor, pos, activeTimer);
                                                activeTimer++;
                                                break;
                                            }
                                            pos++;
                                        }
                                    }
                                } else if (actor.kind == 1 && actor.isActive() && !actor.isLeaving() && actor.isAlive()) {
                                    // A hidden kind-1 actor that is not a target is despawned.
                                    // Otherwise it starts action 44 at the near screen edge and
                                    // exits.
                                    if (Actor.isHidden(actor)) actor.despawn();
                                    else {
                                        // Example: with a layer 1 scroll of 1000 and the actor
                                        // left of the camera, the exit point is x 1020, converted
                                        // to 8.8 by the left shift.
                                        int spawnX = Sprite.layerScrollX(1);
                                        int spawnY = actor.posY;
                                        if (actor.posX < cameraX2 << 8) spawnX += 20;
                                        else spawnX += 780;
                                        actor.startAction(44, spawnX << 8, spawnY);
                                        actor.exitScreen();
                                    }
                                }
                                if (isInteractable(actor))
                                    if (effectCount < 449) {
                                        // Kind 103 actors, and kind 7 actors with params[1] equal
                                        // to 18, are inserted at the front of the particles list
                                        // so they tick first. Others are appended.
                                        if (actor.kind != 103 && (actor.kind != 7 || actor.params[1] != 18))
                                            insertSprite(particles, actor, effectCount, effectCount);
                                        else insertSprite(particles, actor, 0, effectCount);
                                        effectCount++;
                                    }
                            }
                            // With no alert candidate this tick, alertTimer counts down by one and
                            // is held at 0, never below.
                            if (kept == 0)
                                if (Actor.alertTimer <= 0) Actor.alertTimer = 0;
                                else Actor.alertTimer--;
                            attackFlag = false;
                            // A running script steps once per tick. When it finishes, keys in
                            // three masks are consumed so the press that ended it does not act in
                            // the game.
                            if (activeSkill != null) {
                                if (activeSkill.isRunning()) {
                                    activeSkill.step();
                                    if (!activeSkill.allowsActors) attackFlag = true;
                                }
                                if (activeSkill.isFinished()) {
                                    activeSkill = null;
                                    consumeKeys(16416);
                                    consumeKeys(32768);
                                    consumeKeys(65536);
                                } else if (activeSkill.skipRequested) {
                                    // A skipped script is stepped to completion within this tick.
                                    // The clock is resynced afterwards so the catch-up time does
                                    // not count as a long frame, and the screen shake is cleared.
                                    while (!activeSkill.isFinished())
                                        activeSkill.step();
                                    MathUtil.resyncClock();
                                    clearShake();
                                    activeSkill = null;
                                    consumeKeys(16416);
                                    consumeKeys(32768);
                                    consumeKeys(65536);
                                }
                            }
                            for (int k = 0; k < numEffects; k++)
                                actorList[k].tick(attackFlag);
                            // Gore is deactivated when gore is disabled. Entries flagged 0x80 are
                            // handled by index, except off-view kind-1 actors, which are
                            // unflagged, deactivated and mark the layers for redraw. All other
                            // entries tick normally.
                            for (int k = 0; k < effectCount; k++)
                                if (!enabled && particles[k].isGore())
                                    particles[k].deactivate();
                                else if ((particles[k].flags & 0x80) != 0)
                                    if (particles[k].kind == 1 && !rectsIntersect(particles[k].hitBox, viewBounds)) {
                                        particles[k].flags &= 0xFFFFFF7F;
                                        particles[k].deactivate();
                                        Actor.layersDirty = true;
                                    } else Actor.processFlagged(k);
                                else particles[k].tick(attackFlag);
                            // The player and its partner tick last, after every list actor.
                            if (player != null) {
                                player.tick(attackFlag);
                                if (player.partner != null) player.partner.tick(attackFlag);
                            }
                            if (musicPlaying) MathUtil.advanceMusic(MathUtil.frameTime);
                            // Moves bloodLevel by one step per tick in the direction set by
                            // bloodMode and clamps it to 0..16.
                            switch (bloodMode) {
                                case 1:
                                    bloodLevel--;
                                    if (bloodLevel <= 0) {
                                        bloodLevel = 0;
                                        bloodMode = 0;
                                    }
                                    break;
                                case 2:
                                    bloodLevel++;
                                    if (bloodLevel >= 16) {
                                        bloodLevel = 16;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        // Opens the pause screen (state 12) on a newly pressed key in mask 32768,
                        // or on a platform full redraw when not already flagged. Setting flashing
                        // keeps the redraw path from firing again.
                        if (isKeyJustPressed(32768) || (MathUtil.fullRedraw && !flashing)) {
                            stopAllSounds();
                            playSoundOnce(21);
                            flashing = true;
                            MathUtil.pauseAudio();
                            queueAction(12);
                        }
                        // Only time outside scripts is accumulated into timers[0].
                        if (activeSkill == null) timers[0] += MathUtil.scaleTime(MathUtil.frameTime, 100);
                    }
                    if (phase == 2) {
                        MathUtil.setClip(0, 0, MathUtil.screenWidth(), MathUtil.screenHeight());
                        // Layers are refreshed only when something marked them dirty or actors
                        // need a redraw, and the dirty flag is cleared here.
                        int redraw = !Actor.layersDirty && !Actor.needsRedraw() ? 0 : 1;
                        Actor.layersDirty = false;
                        // Non-menu levels invalidate layer 0 plus layer 1 (outdoor) or layers 1
                        // and 2. Menu-type levels invalidate layers 1 and 2 only, and layer 0 is
                        // never updated for them.
                        if (redraw != 0)
                            if (!isMenuState(levelTypes[cameraTargetX])) {
                                Sprite.invalidateLayer(0);
                                if (isOutdoorLevel()) Sprite.invalidateLayer(1);
                                else {
                                    Sprite.invalidateLayer(1);
                                    Sprite.invalidateLayer(2);
                                }
                            } else {
                                Sprite.invalidateLayer(1);
                                Sprite.invalidateLayer(2);
                            }
                        int start = 0;
                        if (isMenuState(levelTypes[cameraTargetX])) start = 1;
                        for (int k = start; k < 4; k++)
                            Sprite.updateLayer(k);
                        Actor.prepareDraw();
                        // Layer draw order depends on level kind: layer 0 first, then layer 1
                        // alone for outdoor levels, otherwise layers 1 and 2.
                        if (!isMenuState(levelTypes[cameraTargetX])) {
                            Sprite.drawLayer(null, 0);
                            if (!isOutdoorLevel()) {
                                Sprite.drawLayer(null, 1);
                                Sprite.drawLayer(MathUtil.graphics, 2);
                            } else Sprite.drawLayer(MathUtil.graphics, 1);
                        } else {
                            Sprite.drawLayer(null, 1);
                            Sprite.drawLayer(MathUtil.graphics, 2);
                            if (levelTypes[cameraTargetX] != 1 && levelTypes[cameraTargetX] != 0 && levelTypes[cameraTargetX] != 2 && levelTypes[cameraTargetX] != 4) {
                                // The divisor for horizontal parallax: at 5 the background moves
                                // one pixel for every five the camera moves, and static
                                // backgrounds track the camera 1:1.
                                int scale = 5;
                                if (isStaticBackground()) scale = 1;
                                // During a running script in scene 9 with non-zero ammo, two
                                // copies 800 pixels apart scroll by bulletCount. Example:
                                // bulletCount 1000 places them at -200 and 600. bulletCount then
                                // grows by ammo on every draw.
                                if (activeSkill != null && activeSkill.isRunning() && ammo != 0
                                        && ((cameraTargetX == 0 && activeSkill.sceneId == 9) || (isStaticBackground() && activeSkill.sceneId == 9))) {
                                    int scrollY = diamondCount;
                                    int scrollX = bulletCount;
                                    if (diamondCount > 0) {
                                        scrollY += cameraY;
                                        scrollX = cameraX2;
                                    }
                                    if (GameConfig.rotated) {
                                        MathUtil.drawImageRotated(MathUtil.graphics, null, -scrollY, -scrollX % 800, 20, false);
                                        MathUtil.drawImageRotated(MathUtil.graphics, null, -scrollY, 800 - scrollX % 800, 20, false);
                                    } else {
                                        MathUtil.drawImage(null, -scrollX % 800, -scrollY, 20);
                                        MathUtil.drawImage(null, 800 - scrollX % 800, -scrollY, 20);
                                    }
                                    bulletCount += ammo;
                                } else {
                                    // Each visible area is clipped to its screen rectangle and
                                    // filled with a wrapped background. Example: cameraX2 4500 at
                                    // scale 5 gives 900 % 800 = 100, so the copies sit at -100 and
                                    // 700. The second copy is drawn only if it overlaps the clip.
                                    for (int area = 0; area < doorCount; area++)
                                        if (rectsIntersect(cellBounds[area], viewBounds)) {
                                            int left = cellBounds[area][0] >> 8;
                                            int top = cellBounds[area][1] >> 8;
                                            int areaWidth = (cellBounds[area][2] >> 8) - left;
                                            int areaHeight = (cellBounds[area][3] >> 8) - top;
                                            int clipX = toCellX(cellBounds[area][0]);
                                            int clipY = toCellY(cellBounds[area][1]);
                                            int bgX = -cameraX2 / scale % 800;
                                            int bgY = -cellBounds[area][4];
                                            int bgNextX = -cameraX2 / scale % 800 + 800;
                                            MathUtil.setClip(clipX, clipY, areaWidth, areaHeight);
                                            if (GameConfig.rotated) {
                                                // In rotated mode, backgrounds that are neither
                                                // static nor centred are placed 100 pixels further
                                                // along the first axis, and the second copy is
                                                // shifted back 5 pixels.
                                                if (!isStaticBackground() && !isCenteredBackground()) {
                                                    MathUtil.drawImageRotated(MathUtil.graphics, null, bgY + 100, bgX, 20, false);
                                                } else {
                                                    MathUtil.drawImageRotated(MathUtil.graphics, null, bgY, bgX, 20, false);
                                                }
                                            } else {
                                                MathUtil.drawImage(null, bgX, bgY, 20);
                                            }
                                            if (rangesOverlap(clipX, clipY, clipX + areaWidth, clipY + areaHeight, bgNextX, bgY, bgNextX + 800, bgY + 480)) {
                                                if (GameConfig.rotated) {
                                                    if (!isStaticBackground() && !isCenteredBackground()) {
                                                        MathUtil.drawImageRotated(MathUtil.graphics, null, bgY + 100, bgNextX - 5, 20, false);
                                                    } else {
                                                        MathUtil.drawImageRotated(MathUtil.graphics, null, bgY, bgNextX - 5, 20, false);
                                                    }
                                                } else {
                                                    MathUtil.drawImage(null, bgNextX, bgY, 20);
                                                }
                                            }
                                            MathUtil.setClip(0, 0, 800, 480);
                                            // Redraws tile layers 1 and 2 over the area, 40-pixel cells
                                            int firstCol = left / 40;
                                            int firstRow = top / 40;
                                            int lastCol = firstCol + areaWidth / 40;
                                            int lastRow = firstRow + areaHeight / 40;
                                            if (lastCol > mapSize[0] - 1) lastCol = mapSize[0] - 1;
                                            if (lastRow > mapSize[1] - 1) lastRow = mapSize[1] - 1;
                                            for (int layer = 1; layer < 3; layer++)
                                                for (int row = firstRow; row <= lastRow; row++)
                                                    for (int col = firstCol; col <= lastCol; col++) {
                                                        int offsetX = 0, offsetY = 0, tile;
                                                        // Tile 255 marks an empty cell. Cells are placed
                                                        // against the layer 1 scroll and skipped when fully
                                                        // off screen.
                                                        if ((tile = Sprite.tileAt(layer, col, row)) != 255) {
                                                            int drawX = col * 40 - Sprite.layerScrollX(1);
                                                            int drawY = row * 40 - Sprite.layerScrollY(1);
                                                            if (drawX <= 800 && drawX >= -40 && drawY <= 480 && drawY >= -40) {
                                                                int flip;
                                                                // Flip bit 1 moves the anchor 40 pixels right and
                                                                // bit 2 moves it 40 pixels down, so a mirrored tile
                                                                // still covers its own cell.
                                                                if (((flip = Sprite.tileFlags(layer, col, row)) & 1) != 0) offsetX += 40;
                                                                if ((flip & 2) != 0) offsetY += 40;
                                                                hud2[layer].drawTile(MathUtil.graphics, tile, drawX + offsetX, drawY + offsetY, flip);
                                                            }
                                                        }
                                                    }
                                        }
                                }
                            }
                        }
                        for (int k = 0; k < activeTimer; k++)
                            effects[k].draw(MathUtil.graphics);
                        // Player actions 60 and 59 use the partner marker branch at the end; every
                        // other action may show the shared indicator sprite.
                        if (player.action != 60 && player.action != 59) {
                            if (player.action == 9) {
                                // With the player in action 9 and the partner in action 2 or 3,
                                // animation 9 is placed at the cell converted from partner params
                                // 6 and 7. It always shows in level 0, and elsewhere only with a
                                // free camera or no running script.
                                if (player.partner != null && (player.partner.action == 2 || player.partner.action == 3)) {
                                    if (bgmPlayer == null) {
                                        (bgmPlayer = new Sprite(enemySprites[8], toCellX(player.partner.params[6]), toCellY(player.partner.params[7]))).setAnimation(9, 1);
                                        lastTargetId = -1;
                                    } else {
                                        bgmPlayer.setAnimation(9, 1);
                                        bgmPlayer.setPosition(toCellX(player.partner.params[6]), toCellY(player.partner.params[7]));
                                    }
                                    bgmPlayer.advance(MathUtil.frameTime);
                                    if (cameraTargetX == 0) bgmPlayer.draw();
                                    else if (isFreeCamera() || activeSkill == null || activeSkill != null && !activeSkill.isRunning()) {
                                        bgmPlayer.draw();
                                    }
                                }
                            } else if (player.action == 83 && player.target != null) {
                                if (bgmPlayer == null) {
                                    (bgmPlayer = new Sprite(enemySprites[8], player.target.screenX, ((Actor) player.target).screenY - 40)).setAnimation(30, 1);
                                    lastTargetId = -1;
                                } else {
                                    bgmPlayer.setPosition(player.target.screenX, ((Actor) player.target).screenY - 40);
                                }
                                if (PlayerActor.chargeLevel > 1 && PlayerActor.chargeLevel < 14) bgmPlayer.setAnimation(31, 1);
                                else if (PlayerActor.chargeLevel >= 14) bgmPlayer.setAnimation(32, 1);
                                else bgmPlayer.setAnimation(30, 1);
                                bgmPlayer.advance(MathUtil.frameTime);
                                if (activeSkill == null || activeSkill != null && !activeSkill.isRunning())
                                    bgmPlayer.draw();
                            } else if (player.action != 34 && !PlayerActor.inCutscene && !Actor.cinematic && player.target != null
                                    && distanceBetween(player.target, player) >= 80 && player.action != 53 && player.action != 58
                                    && (player.action != 86 && player.action != 87 || !rectsIntersect(player.hitBox, player.target.bounds)) && !attackFlag) {
                                updateHud(player.target);
                            }
                        } else if (player.partner != null) {
                            if (bgmPlayer == null) {
                                (bgmPlayer = new Sprite(enemySprites[8], toCellX(player.partner.params[18]), toCellY(player.partner.params[19]))).setAnimation(9, 1);
                                lastTargetId = -1;
                            } else {
                                bgmPlayer.setAnimation(9, 1);
                                bgmPlayer.setPosition(toCellX(player.partner.params[18]), toCellY(player.partner.params[19]));
                            }
                            if (activeSkill == null || activeSkill != null && !activeSkill.isRunning() || player.isRiding())
                                bgmPlayer.draw();
                        }
                        // Level 2 shows the base entity's health out of 1000, 90 pixels above it.
                        // The bar is hidden at full health, during animation 4, and while actors
                        // are busy.
                        if (cameraTargetX == 2)
                            if (baseEntity != null && !attackFlag && !Actor.isBusy() && baseEntity.sprite.getAnimation() != 4 && baseEntity.params[2] < 1000)
                                Actor.drawHealthBar(MathUtil.graphics, baseEntity.params[2], 1000, baseEntity.screenX, baseEntity.screenY - 90, false);
                        if (state == 17) {
                            if (player != null && player.effectSprite != null && player.effectSprite.getSheet() == enemySprites[8]) {
                                player.effectSprite.draw();
                            }
                            // On outdoor levels a new particle enters at the bottom edge every
                            // ninth frame, at a random x across the 800-pixel view. Skippable
                            // scripts suppress it.
                            if (isOutdoorLevel() && MathUtil.frameCount % 9 == 0 && (activeSkill == null || !activeSkill.skippable)) {
                                short[] particle;
                                (particle = new short[10])[1] = -1;
                                particle[2] = (short) (cameraX2 + MathUtil.random(0, 800));
                                particle[3] = (short) (cameraY + 480);
                                particle[5] = (short) (0 + MathUtil.random(0, 2));
                                particle[4] = 5;
                                particle[8] = -1;
                                particle[7] = 110;
                                Actor.spawnParticle(15, particle);
                            }
                            if (musicPlaying) {
                                // Each draw advances one entry, and the screen is left once
                                // jingleIndex passes the end of jingleData.
                                if (++jingleIndex >= jingleData.length) {
                                    leaveScreen();
                                } else {
                                    MathUtil.flashScreen(MathUtil.graphics, jingleData[jingleIndex] & jingleMask);
                                }
                            }
                            if (bossFlag && (flagBits & 2) != 0) {
                                Font sheet = enemySprites[15];
                                if (dialogPanel == null) (dialogPanel = new Sprite(sheet, 0, 0)).setAnimation(0, -1);
                                dialogPanel.advance(MathUtil.frameTime);
                                dialogPanel.draw();
                            }
                            // The struggle screen. Black bars 75 pixels high cover the top and
                            // bottom, and drawing is clipped to the 330-pixel middle. Three
                            // sprites share sheet 28 and are re-pointed to it if the sheet
                            // changed.
                            if (player.action == 34) {
                                Graphics gfx = MathUtil.graphics;
                                gfx.setColor(0);
                                if (GameConfig.rotated) MathUtil.fillRectOn(gfx, 0, 0, 800, 75);
                                else gfx.fillRect(0, 0, 800, 75);
                                if (GameConfig.rotated) MathUtil.fillRectOn(gfx, 0, 405, 800, 75);
                                else gfx.fillRect(0, 405, 800, 75);
                                if (GameConfig.rotated) MathUtil.setClipOn(gfx, 0, 75, 800, 330);
                                else gfx.setClip(0, 75, 800, 330);
                                if (cardSprite == null) cardSprite = new Sprite(enemySprites[28], 0, 0);
                                else if (cardSprite.getSheet() != enemySprites[28])
                                    cardSprite.setSheet(enemySprites[28]);
                                cardSprite.setAnimation(0, -1);
                                cardSprite.advance(MathUtil.frameTime);
                                cardSprite.setPosition(400, 240);
                                cardSprite.draw();
                                if (coinSprite == null) coinSprite = new Sprite(enemySprites[28], 0, 0);
                                else if (coinSprite.getSheet() != enemySprites[28])
                                    coinSprite.setSheet(enemySprites[28]);
                                int coinAnim = 0;
                                // The coin shows only while something is grabbed: animation 30 for
                                // charge 1 to 13 and 31 for charge 14 and up. Otherwise it is set
                                // to 0 and not drawn.
                                if (PlayerActor.chargeLevel > 0 && PlayerActor.chargeLevel < 14 && PlayerActor.grabbed != null)
                                    coinAnim = 30;
                                else if (PlayerActor.chargeLevel >= 14 && PlayerActor.grabbed != null)
                                    coinAnim = 31;
                                coinSprite.setAnimation(coinAnim, 1);
                                coinSprite.advance(MathUtil.frameTime);
                                coinSprite.setPosition(400, 240);
                                if (coinSprite.getAnimation() == 30 || coinSprite.getAnimation() == 31)
                                    coinSprite.draw();
                                if (arrowSprite == null) arrowSprite = new Sprite(enemySprites[28], 0, 0);
                                else if (arrowSprite.getSheet() != enemySprites[28])
                                    arrowSprite.setSheet(enemySprites[28]);
                                int arrowAnim = 29;
                                if (MathUtil.random(0, 2) == 1) arrowAnim = 28;
                                arrowSprite.setAnimation(arrowAnim, -1);
                                arrowSprite.advance(MathUtil.frameTime);
                                arrowSprite.setPosition(400, 285);
                                arrowSprite.draw();
                                drawSmallNumber(gfx, MathUtil.random(20, 30), 384, 278);
                                drawLargeNumber(gfx, 582, 265, 270, false);
                                drawLargeNumber(gfx, PlayerActor.struggle >> 1, 368, 165, true);
                                // The meter frame comes from struggle halved: above 100 gives
                                // frame 1, each lower band of 20 moves one frame on, and 0 or less
                                // draws none. Example: struggle 130 halves to 65, which is frame
                                // 4.
                                if (PlayerActor.struggle >> 1 > 100) cardSprite.getSheet().drawFrame(gfx, 1, 0, 400, 240, 0);
                                else if (80 < PlayerActor.struggle >> 1 && PlayerActor.struggle >> 1 <= 100)
                                    cardSprite.getSheet().drawFrame(gfx, 2, 0, 400, 240, 0);
                                else if (60 < PlayerActor.struggle >> 1 && PlayerActor.struggle >> 1 <= 80)
                                    cardSprite.getSheet().drawFrame(gfx, 3, 0, 400, 240, 0);
                                else if (40 < PlayerActor.struggle >> 1 && PlayerActor.struggle >> 1 <= 60)
                                    cardSprite.getSheet().drawFrame(gfx, 4, 0, 400, 240, 0);
                                else if (20 < PlayerActor.struggle >> 1 && PlayerActor.struggle >> 1 <= 40)
                                    cardSprite.getSheet().drawFrame(gfx, 5, 0, 400, 240, 0);
                                else if (0 < PlayerActor.struggle >> 1 && PlayerActor.struggle >> 1 <= 20)
                                    cardSprite.getSheet().drawFrame(gfx, 6, 0, 400, 240, 0);
                                // Prompts and the charge bar need no attack lock, no modal dialog
                                // and a screen state other than 8.
                                if (!attackFlag)
                                    if (dialog == null || dialog != null && !dialog.isModal())
                                        if (getScreenState() != 8) {
                                            if (GameConfig.rotated) MathUtil.setClip(0, 0, 800, 480);
                                            else gfx.setClip(0, 0, 800, 480);
                                            if (PlayerActor.chargeLevel >= 14) {
                                                MathUtil.setColor(0xFFFFFF);
                                                MathUtil.drawRect(351, 59, 98, 10);
                                                MathUtil.setColor(0xFF0000);
                                                // The fill width is twice the charge above 14, so
                                                // charge 30 fills 32 pixels inside the 98-pixel
                                                // outline.
                                                MathUtil.fillRect(352, 60, PlayerActor.chargeLevel - 14 << 1, 8);
                                            }
                                            if (coinSprite.getAnimation() != 31) {
                                                sprites[4].setPalette(0);
                                                sprites[4].drawWrapped(gfx, getText(128), sprites[4].wrapText(getText(128), 300, 250), 400, 411, 0, 4, 17);
                                            }
                                            // Text 129 blinks by switching to palette 3 on every
                                            // third frame. Once clearColor2 reaches 32 it is reset
                                            // to 0 and the prompt is skipped for that draw.
                                            if (clearColor2 < 32) {
                                                if (player.grabState == -1 || PlayerActor.chargeLevel >= 14) {
                                                    sprites[4].setPalette(0);
                                                    if (MathUtil.frameCount % 3 == 0)
                                                        sprites[4].setPalette(3);
                                                    else sprites[4].setPalette(0);
                                                    sprites[4].drawWrapped(gfx, getText(129), sprites[4].wrapText(getText(129), 300, 250), 400, 443, 0, 4, 17);
                                                }
                                            } else clearColor2 = 0;
                                        }
                                drawGameScreen(MathUtil.graphics);
                            } else if (letterbox <= 0 && bloodMode == 0 && player != null && !player.isDown) {
                                drawGameScreen(MathUtil.graphics);
                            }
                            // A red three-pixel border pulses while hitFlashTimer runs. The timer
                            // counts down even when gore is disabled and nothing is drawn.
                            if (hitFlashTimer > 0) {
                                if (enabled) {
                                    int red = 0xFF0000;
                                    if ((flashAlpha -= 10) <= 0) flashAlpha = 60;
                                    MathUtil.setArgbColor((255 * flashAlpha / 100 << 24) | red);
                                    MathUtil.fillRectAlpha(MathUtil.graphics, 3, 0, 794, 3);
                                    MathUtil.fillRectAlpha(MathUtil.graphics, 3, 477, 794, 3);
                                    MathUtil.fillRectAlpha(MathUtil.graphics, 0, 0, 3, 480);
                                    MathUtil.fillRectAlpha(MathUtil.graphics, 797, 0, 3, 480);
                                }
                                hitFlashTimer--;
                            }
                            if (tintTimer > 0) {
                                if (GameConfig.rotated) {
                                    MathUtil.setArgbColor(0x58FF0000);
                                    MathUtil.fillRectAlpha(MathUtil.graphics, 0, 0, 800, 480);
                                } else {
                                    // Unrotated, a 400 by 120 translucent image (48000 pixels) is
                                    // tiled 2 by 4 to cover 800 by 480. It is released after use,
                                    // so it is rebuilt on every draw while the tint lasts.
                                    int tint = 0x58FF0000;
                                    if (tintImage == null) {
                                        int remaining = 48000;
                                        int[] fill = new int[48000];
                                        while (remaining > 0) {
                                            remaining--;
                                            fill[remaining] = tint;
                                        }
                                        tintImage = MathUtil.createImage(fill, 400, 120, true);
                                    }
                                    for (int col = 0; col < 2; col++) {
                                        for (int row = 0; row < 4; row++) {
                                            MathUtil.drawImage(tintImage, col * 400, row * 120, 20);
                                        }
                                    }
                                    tintImage = null;
                                }
                                tintTimer--;
                            }
                            if (playerFlashTimer > 0) {
                                player.flashHurt();
                                playerFlashTimer--;
                            }
                            // The letterbox height moves by letterboxSpeed and is clamped to
                            // 0..60. Bars of that height are drawn at the top and bottom.
                            if ((letterbox += letterboxSpeed) <= 0) {
                                letterbox = 0;
                            } else {
                                if (letterbox >= 60) {
                                    letterbox = 60;
                                }
                                MathUtil.setColor(0);
                                MathUtil.fillRect(0, 0, 800, letterbox);
                                MathUtil.fillRect(0, 480 - letterbox, 800, letterbox);
                            }
                            Graphics gfx = MathUtil.graphics;
                            if (bloodMode != 0) {
                                MathUtil.setColor(0);
                                // Each of the two bars covers 240 * bloodLevel / 16 pixels: level
                                // 8 gives 120, and level 16 closes the screen completely.
                                int bar = 240 * bloodLevel / 16;
                                MathUtil.fillRectOn(gfx, 0, 0, 800, bar);
                                MathUtil.fillRectOn(gfx, 0, 480 - bar, 800, bar);
                            }
                            if (dialog != null) {
                                dialog.draw();
                                if (cameraTargetX == 8) {
                                    Tutorial.active = false;
                                }
                            }
                            // Text-card mode runs while all three indices are set and a script is
                            // active. It blacks out the screen and draws text from the localized
                            // table or from customTexts.
                            if (textIndex != -1 && textEnd != -1 && textDelay != -1 && activeSkill != null) {
                                MathUtil.setColor(0);
                                MathUtil.fillRectOn(MathUtil.graphics, 0, 0, GameConfig.screenW, GameConfig.screenH);
                                sprites[4].setPalette(2);
                                String text;
                                if (useLocalized) {
                                    text = getText(textIndex);
                                } else {
                                    text = customTexts[textIndex];
                                }
                                short[] lines = sprites[4].wrapText(text, GameConfig.screenW - 20, GameConfig.screenH - 40);
                                sprites[4].drawWrapped(MathUtil.graphics, text, lines, GameConfig.screenW >> 1, GameConfig.screenH >> 1, 0, 100, 3);
                                // A delay of 0 waits for a key in mask 16416, stepping textIndex
                                // up to textEnd. Past the end all three values reset to -1 and the
                                // script is skipped. Input to the script is held throughout.
                                if (textDelay == 0) {
                                    if (isBlinkOn()) {
                                        Feedback.trigger(13, 0, 1, 0, 0);
                                    }
                                    activeSkill.holdInput();
                                    if (isKeyJustPressed(16416)) {
                                        if (textIndex < textEnd) {
                                            textIndex++;
                                        } else {
                                            textDelay = -1;
                                            textEnd = -1;
                                            textIndex = -1;
                                            activeSkill.skip();
                                        }
                                    }
                                } else if (textDelay-- > 0) {
                                    activeSkill.holdInput();
                                } else if (textDelay < 0) {
                                    if (textIndex < textEnd) {
                                        textIndex++;
                                    } else {
                                        textDelay = -1;
                                        textEnd = -1;
                                        textIndex = -1;
                                        activeSkill.skip();
                                    }
                                }
                            }
                        }
                        // When the player is down, texts 88, 85 and 87 are shown under the same
                        // prompt conditions, and clearColor2 resets otherwise. The game screen is
                        // drawn in either case.
                        if (player != null && player.isDown) {
                            if (!attackFlag && (dialog == null || dialog != null && !dialog.isModal()) && getScreenState() != 8 && clearColor2 < 32) {
                                sprites[4].drawWrapped(MathUtil.currentGraphics(), getText(88), sprites[4].wrapText(getText(88), 200, 250), 400, 25, 0, 4, 17);
                                Font sheet = enemySprites[6];
                                Graphics gfx = MathUtil.currentGraphics();
                                String text = getText(85);
                                int textWidth = 0;
                                // Adds up the width of every character; the icon is then placed
                                // 10 pixels past that width from x 90.
                                for (int c = 0; c < text.length(); c++) {
                                    textWidth += sprites[4].charWidth(text.charAt(c));
                                }
                                sheet.drawFrame(gfx, 107, 0, 90 + textWidth + 10, 423, 0);
                                sprites[4].setPalette(0);
                                sprites[4].drawString(MathUtil.currentGraphics(), getText(85), 90, 423, 20);
                                sprites[4].drawWrapped(MathUtil.currentGraphics(), getText(87), sprites[4].wrapText(getText(87), 150, 200), 400, 443, 0, 4, 17);
                            } else {
                                clearColor2 = 0;
                            }
                            drawGameScreen(MathUtil.currentGraphics());
                        }
                        // Icons from iconStart onward are drawn unless iconState[0] is 5 or icons
                        // are hidden. A single icon has no offset, and two icons use twice their
                        // slot value.
                        if (showIcons) {
                            for (int k = 0; k < iconCount; k++) {
                                if (iconStart <= k && iconState[0] != 5 && !Actor.iconsHidden) {
                                    iconSprites[k].advance(MathUtil.frameTime);
                                    int offset = iconOffsets[k];
                                    if (iconCount == 1) {
                                        offset = 0;
                                    } else if (iconCount == 2) {
                                        offset = iconSlots[k] * 800 / 400;
                                    }
                                    iconSprites[k].setPosition(iconX + offset, iconY);
                                    iconSprites[k].draw();
                                }
                            }
                        }
                        drawHudLayer(MathUtil.graphics);
                        if (activeSkill != null) {
                            Graphics gfx = MathUtil.graphics;
                            Script script = activeSkill;
                            // Two-option choice boxes, the selected one drawn pressed
                            if (activeSkill.showChoice) {
                                sprites[4].setPalette(3);
                                // A selected box uses the next frame and drops its label 2 pixels;
                                // an unselected label is raised 2 pixels instead.
                                int yesFrame = 0;
                                int yesOffset = -2;
                                if (script.choice == 0) {
                                    yesFrame = 1;
                                    yesOffset = 2;
                                }
                                enemySprites[6].drawFrame(gfx, yesFrame + 106, 0, 340, 240, 0);
                                sprites[4].drawString(gfx, getText(6), 340, yesOffset + 240, 3);
                                int noFrame = 0;
                                int noOffset = -2;
                                if (script.choice == 1) {
                                    noFrame = 1;
                                    noOffset = 2;
                                }
                                enemySprites[6].drawFrame(gfx, noFrame + 106, 0, 460, 240, 0);
                                sprites[4].drawString(gfx, getText(7), 460, noOffset + 240, 3);
                            }
                        }
                        if (fadeMode != 0) {
                            Graphics gfx = MathUtil.graphics;
                            switch (fadeMode) {
                                case 1:
                                    // Fading out gives alpha 51, 102, 153 and 204 over four draws.
                                    // At 255 the fill becomes solid black and stays black until
                                    // the mode changes.
                                    if ((fadeAlpha += 51) < 255) {
                                        MathUtil.setArgbColor(fadeAlpha << 24);
                                        MathUtil.fillRectAlpha(gfx, 0, 0, 800, 480);
                                        break;
                                    }
                                    if (fadeAlpha >= 255) {
                                        fadeAlpha = 255;
                                        MathUtil.setColor(0);
                                        MathUtil.fillRectOn(gfx, 0, 0, 800, 480);
                                    }
                                    break;
                                case 2:
                                    // Alpha is lowered before it is used, so a fade back from 255
                                    // draws 204 first, and endFade runs once it reaches 0 or
                                    // below.
                                    MathUtil.setArgbColor((fadeAlpha -= 51) << 24);
                                    MathUtil.fillRectAlpha(gfx, 0, 0, 800, 480);
                                    if (fadeAlpha <= 0) {
                                        endFade();
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (dimScreen) {
                            // A fixed translucent black veil over the whole screen while dimScreen
                            // is set.
                            MathUtil.setArgbColor(0x90000000);
                            MathUtil.fillRectAlpha(MathUtil.graphics, 0, 0, 800, 480);
                        }
                        // The status panel is hidden only during a cutscene that has a base
                        // entity.
                        if (!PlayerActor.inCutscene || baseEntity == null) {
                            drawStatus(MathUtil.currentGraphics());
                        }
                        // These per-frame updates run once per draw message, after everything else
                        // has been painted.
                        updateTimers();
                        updatePopups();
                        updateMessages();
                        gw.updateSounds();
                    }
                    // Leaving the game stops audio, and messages 4 and 5 clear and set the same
                    // flashing flag as state 1.
                    if (phase == 3) MathUtil.stopAudio();
                    if (phase == 4) flashing = false;
                    if (phase == 5) flashing = true;
                    return;
                case 18:
                    handleTitleScreen(msg);
                    return;
                case 19:
                    handleState(msg);
                    return;
                case 20:
                    handlePhase(msg);
                    return;
                case 21:
                    handleStage(msg);
                    return;
                case 22:
                    handleKeyEvent(msg);
                    return;
                case 23:
                    handleKeyEventDraw(msg);
                    return;
                case 24:
                    handleMenu(msg);
                    return;
                case 25:
                    handleScroll(msg);
                    return;
                case 26:
                    runExtraScreen(msg);
                    return;
                case 27:
                    runBonusScreen(msg);
                    return;
                default:
                    new StringBuffer().append("State [").append(state).append("] is undefined. Message sent was: ").append(msg);
                    break;
            }
            return;
        } catch (Exception ex) {
            new StringBuffer().append("Exception from StateMachine messageID[").append(msg).append("] and stateID[").append(state).append("]");
            ex.printStackTrace();
            return;
        }
    }
}
