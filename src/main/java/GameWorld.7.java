/*
 * Holds the game's shared static state, drives several menu-style screens, and rebuilds a level
 * from saved bytes. Each screen handler takes a phase code. Phase 0 prepares sprites, scroll
 * settings and timers. Phase 1 reads keys, advances animations and picks the next screen through
 * nextScreen or queueAction. Phase 2 renders into MathUtil.graphics or an off-screen buffer, and
 * phase 3 releases what the screen used. Prompt answers arrive through confirmed, difficulty and
 * highScore, which the next phase-1 call inspects. loadSavedGame rebuilds actors from the record
 * stream in levelData2 and patches them with values read at fixed offsets of saveData.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameWorld extends MathUtil implements Tickable {

    static boolean enabled = true;
    /**
     * In the level-select screen this is set at phase 0 and cleared after the first draw, so only
     * that first frame draws straight to the screen target instead of the back buffer.
     */
    private static boolean paused2;
    static PlayerActor player;
    static int coinCount;
    static int cursorRow;
    static int cursorCol;
    static int frameCounter;
    public static Hud2 hud;
    public static Actor baseEntity;
    public static DialogLine dialog;
    private static int frameTick;
    private static int menuState;
    private static int fadeLevel;
    private static boolean flashing;
    public static Font[] sprites;
    public static Sprite cameraRef;
    private static Sprite backButton;
    private static Sprite leftArrow;
    private static String currentText;
    private static int frameDelay;
    private static long startTime;
    /**
     * Result of wrapText; element 0 is read as the number of wrapped lines when the title scroller
     * computes its restart bound.
     */
    private static short[] textWidths;
    private static boolean introDone;
    public static int clearColor2 = 0;
    private static int livesLeft;
    private static int nextScreen;
    /**
     * Reused by the title scroller as the text's vertical position; it starts at screen width
     * minus 32 and falls by scrollStep each update.
     */
    private static int ammoCount;
    public static int level;
    public static final int[] doorIds;
    public static final int[] itemTable;
    public static final int[] labelTable;
    public static final int[] valueTable;
    private static int[] auxTable;
    public static boolean active;
    /**
     * Set when a prompt has been answered; difficulty then carries the prompt id and highScore the
     * answer, and each handler clears this flag once it has acted.
     */
    private static boolean confirmed;
    public static int difficulty;
    public static int highScore;
    private static int currentLevel;
    private static boolean showDialog;
    private static int dialogY;
    private static int subState;
    private static byte[] saveData;
    static boolean levelFlag;
    private static boolean dirty3;
    private static int scrollStep;
    private static int lineHeight;
    public static boolean endingFlag;
    private static boolean flagY;
    public static boolean fireHeld;
    public static boolean debugGrid;
    /**
     * Slide direction in level select: equal to minSpeed after a left move, maxSpeed after a right
     * move, 0 when idle.
     */
    private static int fpsCounter;
    private static int minSpeed;
    private static int maxSpeed;
    private static Sprite currentButton;
    private static Sprite bottomBar;
    private static Image backBuffer;
    private static Graphics backBufferGraphics;
    public static final int[] colorIndices;
    public static int frameLimit;
    /**
     * Indexed by the values stored in colorIndices, not by the carousel position; only a true
     * entry lets the selected level start.
     */
    private static boolean[] levelCompleted;
    /**
     * Progress of the level-select slide in steps: 0 when idle, counting up to slideDuration while
     * a slide runs.
     */
    private static int mapScrollX;
    private static int slideDuration;
    private static int slideWidth;
    private static int[] rowData;
    private static int[] columnData;
    private static int[] cellData;
    public static int cameraTargetX;
    public static int[] mapSize;
    private static byte[] levelData;
    private static byte[] levelData2;
    public static final int[] levelTypes;
    private static int[] layoutData;
    /**
     * Read at the odd index (cameraTargetX << 1) + 1, so each level owns a pair of entries;
     * cameraTargetX 2 reads entry 5.
     */
    private static String[] resourcePaths;
    public static int cameraX2;
    public static int cameraY;
    public static int bossSpawns;
    public static int missCount;
    public static int bonusCount;
    static int tickCount;
    static int stepCount;
    public static Marker activeSkill;
    static int[] timers;
    private static boolean overlayShown;
    public static boolean autoFire;
    public static boolean gameStarted;
    public static Achievements achievements;
    public static boolean player1;
    private static boolean resetPending;

    /**
     * Menu screen whose entries come from Hud slot group 3, filled from doorIds; the masked flag
     * of the selected slot decides the action, and some actions first open a prompt whose answer
     * is handled on a later update.
     */
    private void handleGameScreen(int t) {
        if (t == 0) {
            setScroll(-1, -1, false);
            frameDelay = 1;
            startTime = 0L;
            introDone = true;
            subState = 2;
            Hud.setSlotTable(3, doorIds, 3);
            Hud.setSlot(3, 6, 0);
            // Only a frameTick of 17 moves the highlight back to the first entry; otherwise the
            // previous selection is kept.
            if (frameTick == 17) Hud.selectedSlot = 0;
            // Pending input on channel 0 is discarded so it cannot act on the new screen, unless
            // its code is 21.
            if (Sprite.hasInput(0) && Sprite.inputCode(0) != 21) {
                Sprite.clearInput(0);
            }
        }

        if (t == 3) {
            Hud.slotValues[3] = Hud.selectedSlot;
            flashing = false;
        }

        if (t == 1) {
            // difficulty is compared with the same ids this method passes to startTitle (53, 14,
            // 16), and only a highScore of 1 takes the accepting branch; any other answer just
            // resets the timers.
            if (confirmed) {
                confirmed = false;
                startTime = 0L;
                frameDelay = 1;

                if (difficulty == 53 && highScore == 1) {
                    player1 = false;
                    Actor.player2 = false;
                    Actor.pendingFlag = false;

                    // Only for levels whose type is 4 is the cheat flag cleared when starting
                    // over.
                    if (levelTypes[cameraTargetX] == 4) Actor.cheatEnabled = false;

                    // Starting again gives two lives and routes to screen 6 through action 4.
                    livesLeft = 2;
                    nextScreen = 6;
                    queueAction(4);
                    return;
                } else if (difficulty == 14 && highScore == 1) {
                    stopAllSounds();
                    // Accepting prompt 14 stops all sounds and ends the application through
                    // destroyApp(true), so nothing after this runs.
                    GloftMAHE.instance.destroyApp(true);
                    return;
                } else if (difficulty == 16 && highScore == 1) {
                    // Passing true rebuilds the level from its data and ignores any saved state.
                    loadSavedGame(true);
                    nextScreen = 17;
                    queueAction(17);
                    return;
                }
            } else {
                if (queryKeys(1, 3332)) {
                    playSound(20, 1);
                }

                Hud.refresh(true);

                if (queryKeys(1, 49184)) {
                    // The flag is masked before comparison, so bits above the mask never affect
                    // which entry is matched; entries 51, 40 and 41 change screen directly, while
                    // 52, 38 and 43 open a prompt.
                    if ((Hud.slotFlags[Hud.selectedSlot] & 268435455) == 51) {
                        level = 4;
                        nextScreen = 17;
                    } else if ((Hud.slotFlags[Hud.selectedSlot] & 268435455) == 52) {
                        level = 2;
                        showDialog = true;
                        startTitle(16, 0, true);
                    } else if ((Hud.slotFlags[Hud.selectedSlot] & 268435455) == 40) {
                        level = 4;
                        nextScreen = 13;
                    } else if ((Hud.slotFlags[Hud.selectedSlot] & 268435455) == 41) {
                        level = 4;
                        nextScreen = 16;
                    } else if ((Hud.slotFlags[Hud.selectedSlot] & 268435455) == 38) {
                        level = 2;
                        showDialog = true;
                        startTitle(53, 0, true);
                    } else if ((Hud.slotFlags[Hud.selectedSlot] & 268435455) == 43) {
                        level = 2;
                        showDialog = true;
                        startTitle(14, 0, true);
                    }

                    // Entry 51 and the 65536 key both lead to screen 17 and share sound 21; every
                    // other accepted entry plays sound 12.
                    if ((Hud.slotFlags[Hud.selectedSlot] & 268435455) == 51) {
                        playSound(21, 1);
                    } else {
                        playSound(12, 1);
                    }
                } else if (queryKeys(1, 65536)) {
                    playSound(21, 1);
                    level = 4;
                    nextScreen = 17;
                }

                updateTransition(true);
            }
        }

        if (t == 2) {
            // Drawing is skipped unless the intro is done or the frame is marked dirty.
            if (!introDone && !MathUtil.dirty) return;

            MathUtil.flushFrame();

            if (GameConfig.landscape)
                MathUtil.drawTiled(MathUtil.graphics, MathUtil.getTileImage(), 0, 0, 20, false);
            else {
                MathUtil.drawTiledSimple(MathUtil.graphics, MathUtil.getTileImage(), 0, 0, 20);
            }

            // Black 18-pixel bars are painted over the top and bottom edges after the tiled
            // background.
            MathUtil.setFillColor(0);
            MathUtil.fillRect(MathUtil.graphics, 0, 0, GameConfig.screenWidth, 18);
            MathUtil.fillRect(MathUtil.graphics, 0, GameConfig.screenHeight - 18, GameConfig.screenWidth, 18);

            if (active) {
                // The title keeps animating until dialogY reaches 64 plus currentLevel.
                if (dialogY != 64 + currentLevel) animateTitle(currentLevel);
                if (showDialog) {
                    animateSlide(140, currentLevel, highScore, true, currentText);
                }
            } else if (menuState == -1) Hud.clearSlot(6);

            // Arrows are laid out from slot group 6. The two half-width terms cancel, so arrowX
            // equals centerX. With top 100, iconHeight 40, span 60 and arrowHeight 20, the up
            // arrow sits at 100 - 40 + 20 = 80 and the down arrow at 100 + 80 + 60 + 20 = 260.
            if (!active) {
                sprites[9].frameWidth(sprites[9].frameIndex(0, 0));
                int iconHeight = sprites[9].frameHeight(sprites[9].frameIndex(0, 0));
                int top = Hud.slotValue(6, 1);
                int centerX = Hud.slotCount(6, 1);
                int span = Hud.slotValue(6, 3) - top;
                int arrowWidth = sprites[9].frameWidth(sprites[9].frameIndex(11, 0));
                int arrowHeight = sprites[9].frameHeight(sprites[9].frameIndex(11, 0));
                int arrowX = centerX - (arrowWidth >> 1) + (arrowWidth >> 1);
                int upY = top - (arrowHeight << 1) + arrowHeight;
                int downY = top + iconHeight * 2 + span + (iconHeight >> 1);

                // An unlocked achievement shows a fixed frame; otherwise the arrow blinks,
                // switching subframe every four counts of fadeLevel (0 to 3 use subframe 0, 4 to 7
                // use subframe 1).
                if (achievements.isUnlocked(2))
                    sprites[9].drawFrame(MathUtil.graphics, 15, 0, arrowX, upY, 0);
                else if (difficulty != 16 && difficulty != 53 || highScore != 1)
                    sprites[9].drawFrame(MathUtil.graphics, 11, fadeLevel % 8 < 4 ? 0 : 1, arrowX, upY, 0);

                if (achievements.isUnlocked(8))
                    sprites[9].drawFrame(MathUtil.graphics, 16, 0, arrowX, downY, 0);
                else if ((difficulty == 16 || difficulty == 53) && highScore == 1) {
                    highScore = 0;
                    return;
                } else
                    sprites[9].drawFrame(MathUtil.graphics, 12, fadeLevel % 8 < 4 ? 0 : 1, arrowX, downY, 0);
            }
        }
    }

    /**
     * With flag true the level is built fresh from its data; with flag false, and when a save
     * exists, actors are rebuilt from levelData2 and patched from saveData. Both paths first drop
     * player flags, images, sprites and the active skill.
     */
    private static void loadSavedGame(boolean flag) {
        PlayerActor._blockLeft = false;
        PlayerActor._slideFlag = false;
        Hud2.visible = false;
        PlayerActor.inWater = false;
        player1 = false;
        Actor.player2 = false;
        Actor.pendingFlag = false;

        // In state six the four counters start from zero; they are cleared again after a restore.
        if (isStateSix()) {
            coinCount = 0;
            cursorCol = 0;
            frameCounter = 0;
            cursorRow = 0;
        }

        bossSpawns = 0;
        missCount = 0;

        if (flag) dirty3 = true;

        levelData = null;
        // The level resource must be loaded before readData(2) can fill levelData.
        MathUtil.loadResource(resourcePaths[(cameraTargetX << 1) + 1]);
        levelData = MathUtil.readData(2);
        MathUtil.releaseImages();
        releaseSprites();
        resetState(false);

        if (activeSkill != null) {
            activeSkill.release();
        }

        activeSkill = null;

        // Fresh path: a true flag or no saved level. The player, if one was parsed, gets bounds
        // covering the whole map and status 1.
        if (flag || !hasSavedLevel()) {
            resetLevelData();
            parseSprites(levelData2, true);
            sortSpritesById(0);

            if (player != null) {
                PlayerActor.bounds[0] = 0;
                PlayerActor.bounds[1] = 0;
                PlayerActor.bounds[2] = mapSize[2];
                PlayerActor.bounds[3] = mapSize[3];
                player.status = 1;
                setScreenState(0);
            }

        } else if (hasSavedLevel() && levelData2 != null) {
            cameraX2 = MathUtil.readShort(saveData, 0);
            cameraY = MathUtil.readShort(saveData, 2);
            short objectCount = MathUtil.readShort(saveData, 4);
            int offset = 0;

            // Each record: a length byte, then that many little-endian shorts.
            while (offset < levelData2.length) {
                int count;
                // The length byte is masked, so a record holds 0 to 255 shorts. Bytes 02 05 00 0A
                // 00 yield count 2 and record {5, 10}.
                short[] record = new short[count = levelData2[offset++] & 255];

                for (int n = 0; n < count; n++) {
                    record[n] = (short) (levelData2[offset] & 255 | (levelData2[offset + 1] & 255) << 8);
                    offset += 2;
                }

                short recordId;
                // record[1] is the record id and record[0] the kind passed to Actor.create. The
                // record whose id matches offset 6 becomes the player, filled from the block at
                // offsets 8 to 60.
                if ((recordId = record[1]) == MathUtil.readShort(saveData, 6)) {
                    short kind = record[0];
                    Actor created = Actor.create(kind, record);
                    player = (PlayerActor) created;
                    PlayerActor.bounds[0] = 0;
                    PlayerActor.bounds[1] = 0;
                    PlayerActor.bounds[2] = mapSize[2];
                    PlayerActor.bounds[3] = mapSize[3];
                    player.stats[10] = MathUtil.readShort(saveData, 24);
                    player.stats[11] = MathUtil.readShort(saveData, 26);
                    player.stats[16] = MathUtil.readShort(saveData, 28);
                    player.status = MathUtil.readShort(saveData, 22);
                    player.stats[0] = MathUtil.readShort(saveData, 30);
                    player.stats[12] = MathUtil.readShort(saveData, 32);
                    player.stats[13] = MathUtil.readShort(saveData, 34);
                    player.stats[14] = MathUtil.readShort(saveData, 36);
                    player.stats[15] = MathUtil.readShort(saveData, 38);
                    player.prevState = MathUtil.readShort(saveData, 50);
                    player.nextState = MathUtil.readShort(saveData, 52);
                    player.stats[21] = MathUtil.readShort(saveData, 54);

                    if (baseEntity != null) {
                        PlayerActor._blockLeft = MathUtil.readShort(saveData, 56) == 1;
                        baseEntity.stats[2] = MathUtil.readShort(saveData, 58);
                    }

                    // shieldOn is assigned only when isStateFour holds; a nonzero saved value also
                    // locks the camera and sets shieldTime to 140.
                    if (isStateFour() && (Actor.shieldOn = MathUtil.readShort(saveData, 60) != 0)) {
                        player.cameraLocked = true;
                        Actor.shieldTime = 140;
                    }

                    // Saved positions are whole units and are shifted left by 8 into the
                    // fixed-point form held in posX and posY, so 12 becomes 3072.
                    created.posX = MathUtil.readShort(saveData, 8) << 8;
                    created.posY = MathUtil.readShort(saveData, 10) << 8;
                    created.speed = MathUtil.readShort(saveData, 14);
                    created.flags = MathUtil.readInt(saveData, 16);
                    int homeY = MathUtil.readShort(saveData, 20);
                    int homeX = MathUtil.readShort(saveData, 12);
                    // Only types 0 to 99 that are not disabled are placed at their saved home
                    // point.
                    if (created.type >= 0 && created.type < 100 && !Actor.isDisabled(created.type))
                        created.place(homeX, homeY);
                }

                // Saved objects are 18-byte entries starting at offset 68.
                for (int slot = 0; slot < objectCount; slot++) {
                    int base = 68 + slot * 18;

                    if (recordId != MathUtil.readShort(saveData, base))
                        continue;

                    short kind = record[0];
                    Actor obj = Actor.create(kind, record);

                    if (obj.type != 0) {
                        // Outside state five, type 20 gets only its extra value back and keeps its
                        // created position.
                        if (obj.type == 20) {
                            if (!isStateFive()) {
                                obj.stats[5] = MathUtil.readShort(saveData, base + 16);
                                break;
                            }
                        } else if (obj.type == 8) {
                            if (obj.stats[0] == 1) {
                                hud = (Hud2) obj;
                                hud.flags |= 4;
                            } else {
                                // -33 is the complement of 32, so only that flag bit is cleared,
                                // and only in states seven and eight.
                                if ((obj.flags & 32) != 0 && isStateSevenOrEight()) obj.flags &= -33;

                                // An object with a marker id gets a freshly started Marker and
                                // skips the position restore below.
                                if (obj.stats[4] != -1) {
                                    obj.marker = null;
                                    obj.marker = new Marker();
                                    int markerType = Marker.typeFor(obj.stats[4]);
                                    Marker marker = obj.marker;
                                    marker.init(markerType, null);
                                    obj.marker.start();
                                    break;
                                }
                            }
                        } else if (obj.type == 5) baseEntity = obj;

                        obj.posX = MathUtil.readShort(saveData, base + 2) << 8;
                        obj.posY = MathUtil.readShort(saveData, base + 4) << 8;
                        obj.speed = MathUtil.readShort(saveData, base + 8);
                        obj.flags = MathUtil.readInt(saveData, base + 10);

                        if (obj.type == 8 && obj.stats[0] == 1) hud = (Hud2) obj;

                        int homeY = MathUtil.readShort(saveData, base + 14);
                        int homeX = MathUtil.readShort(saveData, base + 6);

                        // In state four, type 8 and type 14 are restored stopped, with their extra
                        // value put back.
                        if (isStateFour()) {
                            if (obj.type == 8) {
                                Hud2 hud2 = (Hud2) obj;
                                hud2.stats[9] = MathUtil.readShort(saveData, base + 16);
                                hud2.speed = 0;
                            }

                            if (obj.type == 14) {
                                obj.speed = 0;
                                obj.stats[4] = MathUtil.readShort(saveData, base + 16);
                            }
                        }

                        // Type 18 is never placed, even when its position was restored.
                        if (obj.type != 18 && obj.type >= 0 && obj.type < 100
                                && !Actor.isDisabled(obj.type))
                            obj.place(homeX, homeY);
                    }

                    break;
                }

            }

            // Sorting and the screen-state reset wait until every actor has been created.
            sortSpritesById(0);
            setScreenState(0);

            // On type-1 levels, base health decides the controller state: 480 selects state 1 and
            // 501 selects state 0.
            if (levelTypes[cameraTargetX] == 1 && baseEntity != null && !isStateFive()) {
                if (baseEntity.stats[2] <= 500) baseEntity.controller.state.setState(1);
                else {
                    baseEntity.controller.state.setState(0);
                }
            }

            if (isStateSix()) {
                coinCount = 0;
                cursorCol = 0;
                frameCounter = 0;
                cursorRow = 0;
            }
        }

        // A fresh start clears all timers; a restore only counts one more resume in timers[2].
        if (flag) clearTimers();
        else timers[2]++;

        closeDialog();
    }

    /**
     * Credits scroller: the version-formatted text scrolls up from the bottom and restarts once it
     * has passed. Keys speed it up, reverse it, or leave the screen.
     */
    private static void handleTitleScreen(int i) {
        String s;

        if (i == 0) {
            if (endingFlag) setScroll(-1, 0, false);
            else setScroll(2, -1, false);

            s = MathUtil.getText(54);

            currentText = s;
            // The MIDlet-Version application property is merged into text 54 before wrapping.
            currentText = MathUtil.format(s, MathUtil.midlet.getAppProperty("MIDlet-Version"));
            textWidths = sprites[4].wrapText(currentText, MathUtil.getScreenHeight() - 20, 0);
            ammoCount = MathUtil.getScreenWidth() - 32;
            lineHeight = textWidths[0];
            scrollStep = 4;

            // When flagY is set, music starts; autoFire selects 0 instead of 1 as the second
            // argument.
            if (flagY) {
                if (autoFire) playSound(0, 0);
                else playSound(0, 1);
            }

            paused2 = true;
        }

        if (i == 4) {
            MathUtil.resetFrame();
            scrollStep = 4;
        }

        if (i == 1) {
            introDone = true;

            // With endingFlag set, key 32768 ends the ending and goes to action 27; otherwise key
            // 65536 returns through action 6.
            if (endingFlag && queryKeys(1, 32768)) {
                endingFlag = false;

                if (flagY) {
                    playSound(12, 1);
                } else {
                    playSound(21, 1);
                }

                queueAction(27);
            } else if (!endingFlag && queryKeys(1, 65536)) {
                if (flagY) {
                    playSound(12, 1);
                } else {
                    playSound(21, 1);
                }

                queueAction(6);
            } else if (queryKeys(0, 2304) || fireHeld) scrollStep = 18;
            else if (queryKeys(0, 1028) || debugGrid) scrollStep = -4;
            else
                scrollStep = 4;

            // One wrapped row takes the font's line gap plus its character height plus one pixel.
            int rowHeight = sprites[4].lineGap() + sprites[4].charHeight() + 1;

            // Scroll the text up until it has passed, then restart from the bottom.
            if (ammoCount > 480 - rowHeight * lineHeight - 230) ammoCount -= scrollStep;
            else
                ammoCount = MathUtil.getScreenWidth() - 32;
        }

        if (i == 2) {
            drawBackground();
            Hud.drawBar(42, 3, 1, 0, 0);
            MathUtil.clipRect(MathUtil.graphics, 0, 30, 800, 450);
            // Text is rewrapped at 780 pixels every draw, replacing the phase-0 wrap, and drawn
            // centred on x 400 at height ammoCount.
            textWidths = sprites[4].wrapText(currentText, 780, 0);
            MathUtil.clipRect(MathUtil.graphics, 0, 0, 800, 410);
            sprites[4].setAlignment(1);
            sprites[4].drawWrapped(MathUtil.graphics, currentText, textWidths, 400, ammoCount, 0, 999, 17);
            // The header bar is drawn again under a clip of the top 50 rows, so it covers text
            // that has scrolled up under it.
            MathUtil.clipRect(MathUtil.graphics, 0, 0, 800, 50);
            Hud.drawBar(42, 3, 1, 0, 0);
            MathUtil.clipRect(MathUtil.graphics, 0, 0, 800, 480);
        }
    }

    /**
     * Options prompt screen. The three arrow and button sprites are created once and kept for
     * later visits. Prompt 8's answer decides gameStarted, and key 16416 returns to screen 6.
     */
    private void handleOptionsScreen(int i) {
        String s;

        if (i == 0) {
            setScroll(-1, -1, false);
            autoFire = false;
            gameStarted = true;

            if (leftArrow == null) {
                leftArrow = new Sprite(sprites[9], 0, 0);
                leftArrow.setAnim(0, -1);
            }

            if (backButton == null) {
                backButton = new Sprite(sprites[9], 0, 0);
                backButton.setAnim(1, -1);
            }

            if (cameraRef == null) {
                cameraRef = new Sprite(sprites[9], 0, 0);
                cameraRef.setAnim(4, -1);
            }

            playSound(0, 1);
            frameDelay = 1;
            startTime = 0L;
            animateTitle(currentLevel);
        }

        if (i == 1) {
            if (confirmed) {
                confirmed = false;

                // Accepting prompt 8 sets gameStarted and restarts sound 0 after a 15 ms pause;
                // any other answer clears gameStarted.
                if (difficulty == 8) {
                    if (highScore == 1) {
                        autoFire = false;
                        gameStarted = true;

                        try {
                            Thread.sleep(15L);
                        } catch (Exception ignored) {
                        }

                        playSound(0, 1);
                    } else {
                        autoFire = false;
                        gameStarted = false;
                    }
                }
            }

            if (queryKeys(1, 16416)) {
                queueAction(6);
                playSound(12, 1);
            }
        }

        // On exit, slot group 0 and pending input are cleared so they do not carry over.
        if (i == 3) {
            Hud.clearSlots(0);
            Hud.resetSlots(0);
            Sprite.clearInput(0);
        }

        if (i == 2) {
            // While a prompt is active, the backdrop frame is dimmed by a translucent fill; in
            // portrait the band helper paints it instead.
            if (active) {
                sprites[3].drawFrame(MathUtil.graphics, 0, 0, 400, 240, 0);

                if (GameConfig.landscape) {
                    MathUtil.setAlpha(1879048192);
                    MathUtil.fillRectGradient(MathUtil.graphics, 0, 0, 800, 480);
                } else drawBand(MathUtil.graphics, 1879048192);
            } else {
                Hud.setClip(0, 0, 0, 0);
                sprites[14].drawFrame(MathUtil.graphics, 46, 0, 120, 480, 0);
            }

            if (active) {
                animateSlide(110, currentLevel, highScore, true, s = MathUtil.getText(8));
            } else {
                MathUtil.getText(13);
                // The hint for slot 13 blinks while slot 0,1 is unset and stays on once it is set.
                if (!Hud.isSlotSet(0, 1) && isBlinkOn()) Hud.showSlotInfo(13, 0, 1, 0, 0);

                MathUtil.getText(13);

                if (Hud.isSlotSet(0, 1)) Hud.showSlotInfo(13, 0, 1, 0, 0);
            }
        }
    }

    /**
     * Level-select carousel. Left and right keys start a timed slide between panels, and a
     * completed level can be started. Drawing goes through a back buffer that lives from phase 0
     * to phase 3.
     */
    private void handleLevelSelectScreen(int i) {
        if (i == 0) {
            if (currentButton == null) {
                currentButton = new Sprite(sprites[9], 80, 203);
            }

            currentButton.setAnim(10, -1);

            if (bottomBar == null) {
                bottomBar = new Sprite(sprites[9], 720, 203);
            }

            bottomBar.setAnim(9, -1);
            Hud.setSlotTable(9, auxTable, 10);
            setScroll(2, 0, false);
            frameDelay = 1;
            startTime = 0L;
            introDone = true;
            subState = 0;
            cameraTargetX = 0;
            frameLimit = 0;

            if (GameConfig.landscape) {
                // In landscape the buffer takes height and width in swapped order.
                backBuffer = Image.createImage(GameConfig.screenHeight, GameConfig.screenWidth);
            } else {
                backBuffer = Image.createImage(GameConfig.screenWidth, GameConfig.screenHeight);
            }

            backBufferGraphics = backBuffer.getGraphics();

            // The sprite set from "/22" is loaded only once and stays in sprites[12] across
            // visits.
            if (sprites[12] == null) {
                MathUtil.loadResource("/22");
                sprites[12] = loadSprite(5, 1, true, true);
                MathUtil.releaseImages();
            }

            paused2 = true;
        }

        if (i == 3) {
            backBuffer = null;
            backBufferGraphics = null;
        }

        if (i == 1) {
            if (confirmed) {
                confirmed = false;
                startTime = 0L;
                frameDelay = 1;
            }

            // Moves are accepted only while no slide is running. Moving left from index 0 wraps to
            // the last index and starts a minSpeed slide.
            if (queryKeys(1, 4112) && fpsCounter == 0 && mapScrollX == 0) {
                playSound(20, 1);

                if (frameLimit > 0) {
                    frameLimit--;
                } else {
                    frameLimit = colorIndices.length - 1;
                }

                fpsCounter = minSpeed;
                cameraTargetX = frameLimit;
            }

            if (queryKeys(1, 8256) && fpsCounter == 0 && mapScrollX == 0) {
                playSound(20, 1);

                // Moving right from the last index wraps to index 0 before starting a maxSpeed
                // slide.
                if (frameLimit + 1 < colorIndices.length) {
                    frameLimit++;
                } else {
                    frameLimit = 0;
                }

                fpsCounter = maxSpeed;
                cameraTargetX = frameLimit;
            }

            // Only a level whose completed flag is set can start, giving one life and screen 17
            // through action 4.
            if (levelCompleted[colorIndices[cameraTargetX]] && queryKeys(1, 49184) && fpsCounter == 0 && mapScrollX == 0) {
                playSound(12, 1);
                nextScreen = 17;
                livesLeft = 1;
                queueAction(4);
            }

            if (queryKeys(1, 65536)) {
                playSound(21, 1);
                queueAction(6);
            }

            // Advance the slide animation until it has run its full length.
            if (fpsCounter == maxSpeed) {
                if (++mapScrollX >= slideDuration) {
                    fpsCounter = 0;
                }
            } else if (fpsCounter == minSpeed) {
                if (++mapScrollX >= slideDuration) {
                    fpsCounter = 0;
                }
            } else {
                mapScrollX = 0;
            }

            // The scroll setting uses 0 for a completed level and -1 otherwise as its second
            // argument.
            if (levelCompleted[colorIndices[cameraTargetX]]) {
                setScroll(2, 0, false);
            } else {
                setScroll(2, -1, false);
            }

            if (achievements.isUnlocked(4)) {
                currentButton.setAnim(14, -1);
            } else {
                currentButton.setAnim(10, -1);
            }

            if (achievements.isUnlocked(6)) {
                bottomBar.setAnim(13, -1);
            } else {
                bottomBar.setAnim(9, -1);
            }

            currentButton.update(MathUtil.timeStep);
            bottomBar.update(MathUtil.timeStep);
        }

        // Except on the first frame, everything is drawn into the back buffer and copied to the
        // saved graphics afterwards. The first frame also paints the dimmed panel directly on the
        // screen target.
        if (i == 2 && (introDone || MathUtil.dirty)) {
            Graphics g = MathUtil.graphics;

            if (!paused2) {
                MathUtil.graphics = backBufferGraphics;
            }

            if (paused2) {
                MathUtil.setGraphics(MathUtil.getGraphicsTarget());
                Hud.setClip(2, 0, 0, 0);

                if (GameConfig.landscape) {
                    MathUtil.setAlpha(1879048192);
                    MathUtil.fillRectGradient(MathUtil.graphics, 80, 50, 640, 356);
                } else {
                    drawClippedBand(MathUtil.graphics, 1879048192, 80, 50, 640, 356);
                }

                MathUtil.setGraphics((Graphics) null);
            }

            if (GameConfig.landscape) {
                MathUtil.drawTiled(MathUtil.graphics, MathUtil.getTileImage(), 0, 0, 20, false);
            } else {
                MathUtil.drawTiledSimple(MathUtil.graphics, MathUtil.getTileImage(), 0, 0, 20);
            }

            MathUtil.clipRect(MathUtil.graphics, 80, 50, 640, 356);

            // During a right slide the old panel leaves to the left while the new one enters from
            // 640. With slideWidth 80 and step 3 they sit at -240 and 400. A left slide mirrors
            // this, and indices wrap at both ends.
            if (fpsCounter == maxSpeed) {
                drawPanelEntry(-mapScrollX * slideWidth, cameraTargetX - 1 < 0 ? colorIndices.length - 1 : cameraTargetX - 1);
                drawPanelEntry(640 - mapScrollX * slideWidth, cameraTargetX);
            } else if (fpsCounter == minSpeed) {
                drawPanelEntry(mapScrollX * slideWidth, cameraTargetX + 1 >= colorIndices.length ? 0 : cameraTargetX + 1);
                drawPanelEntry(-640 + mapScrollX * slideWidth, cameraTargetX);
            } else {
                drawPanelEntry(0, cameraTargetX);
            }

            MathUtil.clipRect(MathUtil.graphics, 0, 0, 800, 480);
            currentButton.draw();
            bottomBar.draw();

            // Page dots are 20 pixels apart from x 320 on row 416, and frame 13 marks the selected
            // level.
            for (int dot = 0; dot < colorIndices.length; dot++) {
                if (dot == cameraTargetX) {
                    sprites[11].drawFrame(MathUtil.graphics, 13, 0, 320 + dot * 20, 416, 0);
                } else {
                    sprites[11].drawFrame(MathUtil.graphics, 12, 0, 320 + dot * 20, 416, 0);
                }
            }

            if (!paused2) {
                MathUtil.graphics = g;
                MathUtil.drawTiled(g, backBuffer, 0, 0, 20, false);
            }

            // Clearing this makes later frames use the back buffer.
            paused2 = false;
        }
    }
}
