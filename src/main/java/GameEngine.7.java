/*
 * Runs several menu screens of a MIDP game and reloads a level from saved data. Each screen
 * handler takes a step code: 0 sets up soft keys, fade and list contents; 1 reads input through
 * checkFlags and picks the next screen by setting phase and nextScreen or by calling queueLevel; 2
 * redraws; 3 and 4 release or reset state for that screen. The handlers share static fields, so a
 * dialog opened with beginSelection is resolved on a later step-1 call that tests gameOver and
 * then dialogId and deviceVariant. loadGameState loads the level's collision data and then either
 * rebuilds the player and entities from configData and compressedData or spawns them fresh from
 * compressedData.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends MathUtil
{
    /**
     * Chooses what handlePauseMenu step 0 does: when true it opens dialog 8 and sets gameWon; when
     * false it switches sound and music on straight away and shows no dialog.
     */
    private static boolean perRow = true;

    /* ===== state ===== */
    public static Entity focusActor;
    static boolean dirty;
    static int scrollX;
    static int lives;
    static int frameCount;
    static int keyState;

    static Player2 player;
    public static Monster chaser;
    public static Entity enemy;

    private static int pendingAction;
    private static int pendingState;
    private static int elapsedTime;
    public static Song[] sprites;
    private static String currentText;
    private static int fadeDirection;
    private static long elapsedTicks;
    private static short[] textWidths;
    private static boolean needsRedraw;
    private static int mode;
    private static int nextScreen;
    private static int fadeTimer;
    private static int[] stateValues = new int[55];
    public static int phase;
    /**
     * Selects which setting the on/off screen in handleMainMenu edits: 1 is hasSound, 2 is
     * musicEnabled, 3 is soundEnabled; any other value leaves all three unchanged.
     */
    private static int menuKind;
    private static int[] menuLayout;
    private static int[] armorIds;
    public static final int[] actionCodes;
    private static int[] emptySlots;
    /**
     * While true, step 2 of handleStageSelect and handlePauseMenu draws the dialog through
     * updateDialog instead of the normal screen content.
     */
    private static boolean gameWon;
    /**
     * Tested at the start of step 1. When it is set, the handler clears it and acts on dialogId
     * and deviceVariant before it reads any list input.
     */
    private static boolean gameOver;
    private static int dialogId;
    /**
     * Dialog choice. A value of 1 is drawn as option 0 and is treated as the accepting answer; any
     * other value is drawn as option 1.
     */
    private static int deviceVariant;
    private static boolean hasSpecialKey;
    private static int brightness;
    private static boolean helpOpened;
    /**
     * Compared with 32 + brightness so that prepareDialog runs again only when the dialog that is
     * set up does not match.
     */
    private static int dialogTarget;
    private static int lastMode;
    private static byte[] configData;
    public static boolean soundEnabled;
    private static boolean canFire;
    private static boolean cheatActive;
    private static boolean featureFive;
    private static boolean reloadPending;
    /**
     * Scroll step for the help text in pixels per update: 2 by default, 4 and -2 while the
     * matching checkFlags(0, ...) masks are met.
     */
    private static int gridSize;
    /**
     * Holds textWidths[0] from the help layout and is used as the line count when the scroll limit
     * is computed.
     */
    private static int gridX;
    private static boolean exitRequested;
    /**
     * Holds playerSpeed or enemySpeed while the level carousel is sliding, which also gives the
     * slide direction. A value of 0 means no slide is running.
     */
    private static int gridOffsetX;
    private static int playerSpeed;
    private static int enemySpeed;
    private static MediaEngine background;
    private static MediaEngine foreground;
    public static boolean gameOver2;
    private static Image backBuffer2;
    private static Graphics backGraphics;
    /**
     * Maps each carousel position to an index into levelUnlocked; its length is the number of
     * carousel pages and page dots.
     */
    public static final int[] hitbox;
    private static int bonusCount;
    private static boolean[] levelUnlocked;
    /**
     * Counts the updates of the current slide. It is set back to 0 on the first idle update after
     * gridOffsetX is cleared.
     */
    private static int slideFrames;
    private static int slideDuration;
    private static int slideStep;
    public static int currentLevel;
    public static int[] mapSize;
    private static byte[] collisionData;
    /**
     * Holds the level's entity records: for each record, a length byte followed by that many
     * little-endian shorts.
     */
    private static byte[] compressedData;
    public static final int[] levelTable;
    private static String[] levelNames;
    public static int lives2;
    public static int coinCount;
    public static int keyCount;
    static int frameCount2;
    public static int spawnCount;
    public static int mapScrollX;
    public static int bulletCount;
    private static MediaEngine hasWeapon;
    private static boolean fadeDone2;
    public static TimelineTrack currentAnim;
    private static boolean fadeIn;
    /**
     * Index 2 is incremented on each non-fresh call to loadGameState.
     */
    static int[] counters;
    private static boolean hasSound;
    private static boolean musicEnabled;

    // On/off option screen state handler
    private void handleMainMenu(int step)
    {
        // Enter step: the list shows the armorIds items, and the highlight starts on row 0 when
        // the chosen setting is on and on row 1 when it is off.
        if (step == 0) {
            setSoftKeys(2, 0, false);
            fadeDirection = 1;
            elapsedTicks = 0L;
            needsRedraw = true;
            ListMenu.setItems(-1, armorIds, armorIds.length);
            ListMenu.loadPage(-1, 21, 0);
            lastMode = 2;

            switch (menuKind) {
                case 1:
                    if (hasSound) {
                        ListMenu.selectedIndex = 0;
                    } else {
                        ListMenu.selectedIndex = 1;
                    }
                    break;
                case 2:
                    if (musicEnabled) {
                        ListMenu.selectedIndex = 0;
                    } else {
                        ListMenu.selectedIndex = 1;
                    }
                    break;
                case 3:
                    if (soundEnabled) {
                        ListMenu.selectedIndex = 0;
                    } else {
                        ListMenu.selectedIndex = 1;
                    }
                    break;
            }
        }

        if (step == 1) {
            if (
                checkFlags(1, 3332)) {
                startSound(26, 1);
            }

            ListMenu.pollNavigation();

            // Applies the highlighted row: item code 10 turns the setting on and 11 turns it off.
            // The mask 0xfffffff keeps the low 28 bits of the list entry. saveProgress(1) stores
            // the change before the screen returns to 13.
            if (checkFlags(1, 49184)) {
                if ((ListMenu.itemList[ListMenu.selectedIndex] & 0xfffffff) == 10) {
                    switch (menuKind) {
                        case 1:
                            hasSound = true;
                            startSound(8, 1);
                            break;
                        case 2:
                            musicEnabled = true;
                            startSound(15, 1);
                            break;
                        case 3:
                            soundEnabled = true;
                            playSound(300);
                            break;
                    }
                } else if ((ListMenu.itemList[ListMenu.selectedIndex] & 0xfffffff) ==  11) {
                    switch (menuKind) {
                        case 1:
                            hasSound = false;
                            stopSoundChannel(0);
                            break;
                        case 2:
                            musicEnabled = false;
                            stopExtraSounds();
                            break;
                        case 3:
                            soundEnabled = false;
                            break;
                    }
                }

                startSound(15, 1);
                saveProgress(1);
                phase = 4;
                nextScreen = 13;
            } else if (checkFlags(1, 65536)) {
                startSound(27, 1);
                phase = 4;
                nextScreen = 13;
            }

            updateFade(true);
        }

        if (step == 2) {
            if (
                needsRedraw || MathUtil.repaintAll) {
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the back image is drawn from the
                // top-left corner; an 18-pixel bar is then filled along the bottom edge.
                MathUtil.drawImage(MathUtil.screenGraphics, MathUtil.getBackImage(), 0, 0, 20);
                MathUtil.setClip(0);
                MathUtil.fillRect(MathUtil.screenGraphics, 0, Config.screenHeight - 18, Config.screenWidth, 18);
                sprites[5].setPalette(0);

                switch (menuKind) {
                    case 1:
                        ListMenu.drawLabel(183, 3, 1, 0, 0);
                        break;
                    case 2:
                        ListMenu.drawLabel(184, 3, 1, 0, 0);
                        break;
                    case 3:
                        ListMenu.drawLabel(47, 3, 1, 0, 0);
                        break;
                }
                ListMenu.updatePage(21);
            }
        }
    }

    private void handleStageSelect(int step) {
        // Enter step: list slot 3 gets 11 entries from menuLayout. The highlight goes back to row
        // 0 only when pendingAction is 17; otherwise it keeps the position stored in step 3.
        if (step == 0) {
            setSoftKeys(2, 0, false);
            fadeDirection = 1;
            elapsedTicks = 0L;
            needsRedraw = true;
            lastMode = 2;
            ListMenu.setItems(3, menuLayout, 11);
            ListMenu.loadPage(3, 6, 0);
            if (pendingAction == 17) {
                ListMenu.selectedIndex = 0;
            }

            stopSoundChannel(0);
        }

        if (step == 3) {
            // Stores the highlighted row in slotStarts[3] so that a later enter step can start on
            // it.
            ListMenu.slotStarts[3] = ListMenu.selectedIndex;
        }

        if (step == 4) {
            // When a dialog is showing, deviceVariant and the highlight are set back to the first
            // option.
            if (gameWon) {
                deviceVariant = 0;
                ListMenu.selectedIndex = 0;
            }
        }

        if (step == 1) {
            // Acts on the answer to a dialog opened below. For example, item 52 opens dialog 16,
            // and accepting it (deviceVariant 1) calls loadGameState(true) and queues screen 17.
            // Dialog 53 queues level 4 with mode 2, and dialog 14 stops all sounds and ends the
            // MIDlet. A declined dialog or any other id returns without reading list input on this
            // update.
            if (gameOver) {
                gameOver = false;
                elapsedTicks = 0L;
                fadeDirection = 1;

                if (dialogId == 53
                        && deviceVariant == 1) {
                    mode = 2;
                    nextScreen = 6;
                    queueLevel(4);
                    return;
                }

                if (dialogId == 14
                        && deviceVariant == 1) {
                    stopAllSounds();
                    GloftMAHE.instance.destroyApp(true);
                    return;
                }

                if (dialogId == 16
                        && deviceVariant == 1) {
                    loadGameState(true);
                    nextScreen = 17;
                    queueLevel(17);
                    return;
                }
            } else {
                if (
                    checkFlags(1, 3332)) {
                    startSound(26, 1);
                }

                ListMenu.navigate(true);

                // Item codes lead either to a direct screen change (51 goes to 17, 40 to 13, 41 to
                // 16) or to a confirmation dialog (52 opens 16, 38 opens 53, 43 opens 14). A code
                // that matches none of these still plays the sound.
                if (checkFlags(1, 49184)) {
                    if ((ListMenu.itemList[ListMenu.selectedIndex] & 0xfffffff) == 51) {
                        phase = 4;
                        nextScreen = 17;
                    } else if ((ListMenu.itemList[ListMenu.selectedIndex] & 0xfffffff) == 52) {
                        phase = 2;
                        helpOpened = true;
                        beginSelection(16, 0, true);
                    } else if ((ListMenu.itemList[ListMenu.selectedIndex] & 0xfffffff) == 40) {
                        phase = 4;
                        nextScreen = 13;
                    } else if ((ListMenu.itemList[ListMenu.selectedIndex] & 0xfffffff) == 41) {
                        phase = 4;
                        nextScreen = 16;
                    } else if ((ListMenu.itemList[ListMenu.selectedIndex] & 0xfffffff) == 38) {
                        phase = 2;
                        helpOpened = true;
                        beginSelection(53, 0, true);
                    } else if ((ListMenu.itemList[ListMenu.selectedIndex] & 0xfffffff) == 43) {
                        phase = 2;
                        helpOpened = true;
                        beginSelection(14, 0, true);
                    }

                    startSound(15, 1);
                } else if (
                    checkFlags(1, 65536)) {
                    startSound(27, 1);
                    phase = 4;
                    nextScreen = 17;
                }

                updateFade(true);
            }
        }

        if (step == 2) {
            if (
                needsRedraw || MathUtil.repaintAll) {
                MathUtil.clearScreen();
                MathUtil.drawImage(MathUtil.screenGraphics, MathUtil.getBackImage(), 0, 0, 20);
                MathUtil.setClip(0);
                MathUtil.fillRect(MathUtil.screenGraphics, 0, Config.screenHeight - 18, Config.screenWidth, 18);

                if (gameWon) {
                    // Runs prepareDialog only when dialogTarget does not match the current
                    // brightness, which avoids setting up the dialog again on every frame.
                    if (dialogTarget != 32 + brightness) {
                        prepareDialog(brightness);
                    }

                    if (helpOpened) {
                        int game = deviceVariant == 1 ? 0 : 1;

                        updateDialog(100, brightness, game, true, currentText);
                        return;
                    }
                } else if (pendingState == -1) {
                    ListMenu.updatePage(6);
                }
            }
        }
    }

    private static void loadGameState(boolean fresh) {
        // Clears the player and view flags before any data is read, so that a restore starts from
        // the same base as a fresh spawn.
        Player2.alive = false;
        Player2.boosting = false;
        Monster.viewLocked = false;
        Player2.hasShield = false;

        if (isStateResult()) {
            frameCount = 0;
            keyState = 0;
            scrollX = 0;
            lives = 0;
        }

        mapScrollX = 0;
        bulletCount = 0;

        if (fresh) {
            reloadPending = true;
        }

        // Drops the old collision array before the new one is loaded, so that the memory can be
        // reclaimed first. The level file used is the odd entry of levelNames; for example, level
        // 3 uses index 7.
        collisionData = null;
        MathUtil.loadFile(levelNames[(currentLevel << 1) + 1]);
        collisionData = MathUtil.loadData(2);
        MathUtil.releaseData();
        resetSaveBuffer();
        clearBuffer(false);

        if (currentAnim != null) {
            currentAnim.stop();
        }

        currentAnim = null;

        if (levelTable[currentLevel] == 4) {
            clearText(202, 99);
        }

        // The restore path runs only for a non-fresh load when a saved level exists. Otherwise the
        // else branch spawns the entities from compressedData, and the player gets full-map bounds
        // and actionType 1.
        if (!fresh && hasSavedLevel()) {
            if (hasSavedLevel() && compressedData != null) {
                // configData header: offsets 0, 2 and 4 hold the coin, key and entity-record
                // counts, and offset 6 holds the id of the player's record. The player's own
                // fields follow up to offset 60, and per-entity records start at 68.
                coinCount = MathUtil.readShort(configData, 0);
                keyCount = MathUtil.readShort(configData, 2);

                short entityCount = MathUtil.readShort(configData, 4);

                // Each entity record: a length byte followed by little-endian shorts
                int i = 0;
                while (i < compressedData.length) {
                    // Decodes one record. For example, the bytes 02 05 00 07 00 give the two
                    // shorts {5, 7}. Short 0 is passed to Entity.create and short 1 is the id
                    // matched against the saved records.
                    short[] entityData = new short[compressedData[i++] & 0xFF];

                    for (int j = 0; j < entityData.length; j++) {
                        entityData[j] = (short) ((compressedData[i] & 0xFF) | ((compressedData[i + 1] & 0xFF) << 8));
                        i += 2;
                    }

                    short category;
                    // The record whose id matches the one at offset 6 becomes the player. Its
                    // bounds span the whole map, and its parameters, combo state and action type
                    // are read from the fixed header offsets.
                    if ((category = entityData[1]) == MathUtil.readShort(configData, 6)) {
                        Entity e2;
                        player = (Player2) (e2 = Entity.create(entityData[0], entityData));
                        Player2.bounds[0] = 0;
                        Player2.bounds[1] = 0;
                        Player2.bounds[2] = mapSize[2];
                        Player2.bounds[3] = mapSize[3];
                        player.params[10] = MathUtil.readShort(configData, 24);
                        player.params[11] = MathUtil.readShort(configData, 26);
                        player.params[16] = MathUtil.readShort(configData, 28);
                        player.actionType = MathUtil.readShort(configData, 22);
                        player.params[0] = MathUtil.readShort(configData, 30);
                        player.params[12] = MathUtil.readShort(configData, 32);
                        player.params[13] = MathUtil.readShort(configData, 34);
                        player.params[14] = MathUtil.readShort(configData, 36);
                        player.params[15] = MathUtil.readShort(configData, 38);
                        player.combo = MathUtil.readShort(configData, 50);
                        player.comboTimer = MathUtil.readShort(configData, 52);
                        player.params[21] = MathUtil.readShort(configData, 54);

                        // The alive flag and the enemy's params[2] are restored only when an enemy
                        // already exists at this point.
                        if (enemy != null) {
                            Player2.alive = MathUtil.readShort(configData, 56) == 1;
                            enemy.params[2] = MathUtil.readShort(configData, 58);
                        }

                        if (isStatePaused() && (Entity.fading = MathUtil.readShort(configData, 60) != 0)) {
                            player.autoCenter = true;
                            Entity.cooldown = 140;
                        }

                        // Saved coordinates are whole units, and the shift gives positions with 8
                        // fractional bits; for example, a saved x of 30 becomes posX 7680.
                        e2.posX = MathUtil.readShort(configData, 8) << 8;
                        e2.posY = MathUtil.readShort(configData, 10) << 8;
                        e2.state = MathUtil.readShort(configData, 14);
                        e2.flags = MathUtil.readInt(configData, 16);

                        short param2 = MathUtil.readShort(configData, 20);
                        short param1 = MathUtil.readShort(configData, 12);

                        // handleKey gets the saved values only for kinds 0 to 99 that
                        // Entity.isSpecialType rejects.
                        if (e2.kind >= 0 && e2.kind < 100 && !Entity.isSpecialType(e2.kind)) {
                            e2.handleKey(param1, param2);
                        }
                    }

                    // Saved entity records start at offset 68, 18 bytes each
                    for (int k = 0; k < entityCount; k++) {
                        // Record k starts at 68 + 18k (k = 2 starts at 104). Its layout is: +0 id,
                        // +2 x, +4 y, +6 and +14 the two handleKey values, +8 state, +10 flags as
                        // an int, +16 one extra kind-dependent short.
                        int recOff = 68 + k * 18;
                        if (category == MathUtil.readShort(configData, recOff)) {
                            Entity e;
                            if ((e = Entity.create(entityData[0], entityData)).kind != 0) {
                                // Some kinds leave the loop early and skip the position restore:
                                // kind 20 outside the ending state keeps only params[5], and kind
                                // 8 with params[4] not equal to -1 gets a new TimelineTrack
                                // started at the slot found for params[4].
                                if (e.kind == 20) {
                                    if (!isStateEnding()) {
                                        e.params[5] = MathUtil.readShort(configData, recOff + 16);
                                        break;
                                    }
                                } else if (e.kind == 8) {
                                    // Kind 8 with params[0] equal to 1 becomes the chaser and gets
                                    // flag 4. In every other kind-8 case, flag 0x20 is cleared
                                    // when isStateOver holds.
                                    if (e.params[0] == 1) {
                                        Monster monster = (Monster) e;
                                        chaser = monster;
                                        monster.flags |= 4;
                                    } else {
                                        if ((e.flags & 0x20) != 0 && isStateOver()) {
                                            e.flags &= ~0x20;
                                        }

                                        if (e.params[4] != -1) {
                                            e.aiState = null;
                                            e.aiState = new TimelineTrack();
                                            int slot = TimelineTrack.findSlot(e.params[4]);
                                            e.aiState.start(slot, null);
                                            e.aiState.resume();
                                            break;
                                        }
                                    }
                                } else if (e.kind == 5) {
                                    enemy = e;
                                }

                                e.posX = MathUtil.readShort(configData, recOff + 2) << 8;
                                e.posY = MathUtil.readShort(configData, recOff + 4) << 8;
                                e.state = MathUtil.readShort(configData, recOff + 8);
                                e.flags = MathUtil.readInt(configData, recOff + 10);

                                if (e.kind == 8 && e.params[0] == 1) {
                                    chaser = (Monster) e;
                                }

                                short param2 = MathUtil.readShort(configData, recOff + 14);
                                short param1 = MathUtil.readShort(configData, recOff + 6);

                                // In the paused state, kinds 8 and 14 have their state set to 0
                                // and take the short at +16 into params[9] and params[4]
                                // respectively.
                                if (isStatePaused()) {
                                    if (e.kind == 8) {
                                        Entity mon = (Monster) e;
                                        mon.params[9] = MathUtil.readShort(configData, recOff + 16);
                                        mon.state = 0;
                                    }

                                    if (e.kind == 14) {
                                        e.state = 0;
                                        e.params[4] = MathUtil.readShort(configData, recOff + 16);
                                    }
                                }

                                if (e.kind != 18 && e.kind >= 0 && e.kind < 100 && !Entity.isSpecialType(e.kind)) {
                                    e.handleKey(param1, param2);
                                }
                            }

                            // Stops at the first saved record with the matching id, so each
                            // decoded entity takes at most one saved record.
                            break;
                        }
                    }
                }

                sortEntities(0);
                setScreenMode(0);

                // On level type 1 the enemy's animation mode follows its restored params[2]: 500
                // or less selects mode 1, and 501 or more selects mode 0.
                if (levelTable[currentLevel] == 1 && enemy != null && !isStateEnding()) {
                    if (enemy.params[2] <= 500) {
                        enemy.anim.sequence.setMode(1);
                    } else {
                        enemy.anim.sequence.setMode(0);
                    }
                }

                // Repeats the counter reset after the restore, so that frameCount, keyState,
                // scrollX and lives end at 0 in the result state.
                if (isStateResult()) {
                    frameCount = 0;
                    keyState = 0;
                    scrollX = 0;
                    lives = 0;
                }
            }
        } else {
            clearEntities();
            spawnEntities(compressedData, true);
            sortEntities(0);

            if (player != null) {
                Player2.bounds[0] = 0;
                Player2.bounds[1] = 0;
                Player2.bounds[2] = mapSize[2];
                Player2.bounds[3] = mapSize[3];
                player.actionType = 1;
                setScreenMode(0);
            }
        }

        // A fresh load finishes with clearAll; a reload only counts itself in counters[2].
        if (fresh) {
            clearAll();
        } else {
            counters[2]++;
        }

        onLevelLoaded();
    }

    // Help screen state handler
    private static void handleHelpScreen(int step)
    {
        if (step == 0) {
            // With exitRequested set, only the left soft key is shown, and the screen can be left
            // only through the 32768 mask, which queues level 27.
            if (exitRequested) {
                setSoftKeys(-1, 0, false);
            } else {
                setSoftKeys(2, -1, false);
            }

            String text = MathUtil.getString(54);
            currentText = text;
            // Puts the value of the MIDlet-Version application property into string 54. The text
            // then starts at screen height minus 32, so it scrolls in from near the bottom.
            currentText = MathUtil.formatString(text, MathUtil.midlet.getAppProperty("MIDlet-Version"));

            textWidths = sprites[4].layoutText(currentText, MathUtil.getScreenWidth() - 20, 0);
            fadeTimer = MathUtil.getScreenHeight() - 32;
            gridX = textWidths[0];
            gridSize = 2;

            startSound(0, 0);
        }

        if (step == 4) {
            // Clears the input state and sets the scroll speed back to the default.
            MathUtil.resetInput();
            gridSize = 2;
        }

        if (step == 1) {
            needsRedraw = true;

            if (
                exitRequested && checkFlags(1, 32768)) {
                exitRequested = false;
                queueLevel(27);
            } else if (!exitRequested && checkFlags(1, 65536)) {
                startSound(27, 1);
                queueLevel(6);
            } else if (
                checkFlags(0, 2304)) {
                gridSize = 4;
            } else if (
                checkFlags(0, 1028)) {
                gridSize = -2;
            } else {
                gridSize = 2;
            }

            // The limit is 320 - lineHeight * lines - 230. For example, a 15-pixel line and 20
            // lines give -210, so the text rises until its top passes y = -210 and then starts
            // again near the bottom.
            int lineHeight = sprites[4].getCharWidth() + sprites[4].getCharHeight() + 1;

            if (fadeTimer > 320 - lineHeight * gridX  - 230) {
                fadeTimer -= gridSize;
            } else {
                fadeTimer = MathUtil.getScreenHeight() - 32;
            }
        }

        if (step == 2) {
            // The text is laid out again at a fixed width of 220 and drawn centred on x = 120;
            // anchor 17 is Graphics.HCENTER | Graphics.TOP.
            drawBackground();
            ListMenu.drawLabelUpper(42, 3, 1, 0, 0);
            MathUtil.fillArea(MathUtil.screenGraphics, 0, 30, 240, 290);
            textWidths = sprites[4].layoutText(currentText, 220, 0);
            sprites[4].setPalette(1);
            sprites[4].drawText(MathUtil.screenGraphics, currentText, textWidths, 120, fadeTimer, 0, 999, 17);
            MathUtil.fillArea(MathUtil.screenGraphics, 0, 0, 240, 320);
            MathUtil.drawGradient(0, 240, 240, 80, -15448996, 0, 16);
        }
    }

    private void handlePauseMenu(int step) {
        if (step == 0) {
            // Either shows dialog 8 with its choice prepared, or turns sound and music on with no
            // question.
            if (perRow) {
                setSoftKeys(-1, -1, false);
                beginSelection(8, 1, false);
                gameWon = true;
                fadeDirection = 1;
                elapsedTicks = 0L;
                prepareDialog(brightness);
            } else {
                hasSound = true;
                musicEnabled = true;
                startSound(0, 0);
                gameOver = false;
                gameWon = false;
            }
        }

        if (step == 1) {
            // Answer to dialog 8: option 1 turns both sound and music on and starts sounds 0 and
            // 15, while any other choice turns both off.
            if (gameOver) {
                gameOver = false;

                if (dialogId == 8) {
                    if (deviceVariant == 1) {
                        hasSound = true;
                        musicEnabled = true;
                        try {
                            Thread.sleep(15L);
                        } catch (Exception ignored) {
                        }

                        startSound(0, 0);
                        startSound(15, 1);
                    } else {
                        hasSound = false;
                        musicEnabled = false;
                    }
                }
            }

            if (
                checkFlags(1, 16416)) {
                queueLevel(6);
                startSound(15, 1);
            }
        }

        if (step == 3) {
            ListMenu.releaseSprite(0);
            ListMenu.clearRow(0);
        }

        if (step == 4) {
            // Puts the dialog choice on the first option.
            deviceVariant = 1;
        }

        if (step == 2) {
            if (gameWon) {
                sprites[3].draw(MathUtil.screenGraphics, 0, 0, 120, 160, 0);
                fillTint(1879048192);
            } else {
                ListMenu.drawHeader(0, 0, 0, 0);
                sprites[14].draw(MathUtil.screenGraphics, 46, 0, 120, 320, 0);
            }

            if (
                gameWon) {
                int choice = deviceVariant == 1 ? 0 : 1;
                updateDialog(110, brightness, choice, true, MathUtil.getString(8));
                return;
            }

            // The prompt label 13 is drawn only on frames where isBlinkPhase is true.
            if (isBlinkPhase()) {
                ListMenu.drawLabel(13, 0, 1, 0, 0);
            }
        }
    }

    private void handleLevelSelect(int step) {
        if (step == 0) {
            // The two side animations are created once and reused; each later entry only restarts
            // tracks 11 and 10.
            if (background == null) {
                background = new MediaEngine(sprites[11], 20, 147);
            }

            background.startTrack(11, -1);

            if (foreground == null) {
                foreground = new MediaEngine(sprites[11], 220, 147);
            }

            foreground.startTrack(10, -1);
            ListMenu.setItems(9, emptySlots, 10);
            setSoftKeys(2, 0, false);
            fadeDirection = 1;
            elapsedTicks = 0L;
            needsRedraw = true;
            lastMode = 0;
            currentLevel = 0;
            bonusCount = 0;
            // A full-screen off-screen image is made on each entry. Step 2 draws into it and step
            // 3 drops it, so step 2 needs step 0 to have run first.
            backGraphics = (backBuffer2 = Image.createImage(Config.screenWidth, Config.screenHeight)).getGraphics();

            // Layer 12 is loaded from "/22" only if it is not loaded yet.
            if (sprites[12] == null) {
                MathUtil.loadFile("/22");
                sprites[12] = loadLayer(4, 1, true, false);
                MathUtil.releaseData();
            }
        }

        if (step == 3) {
            backBuffer2 = null;
            backGraphics = null;
        }

        if (step == 1) {
            if (gameOver) {
                gameOver = false;
                elapsedTicks = 0L;
                fadeDirection = 1;
            }

            if (
                checkFlags(1, 4112) && gridOffsetX == 0 && slideFrames == 0) {
                startSound(26, 1);

                if (bonusCount > 0) {
                    bonusCount--;
                } else {
                    bonusCount = hitbox.length - 1;
                }

                gridOffsetX = playerSpeed;
                currentLevel = bonusCount;
            }

            if (
                checkFlags(1, 8256) && gridOffsetX == 0 && slideFrames == 0) {
                startSound(26, 1);

                // Moves forward while hitbox at the current index plus 1 is below the page count;
                // otherwise it wraps to page 0. The slide kind here is enemySpeed.
                if (hitbox[bonusCount] + 1 < hitbox.length) {
                    bonusCount++;
                } else {
                    bonusCount = 0;
                }

                gridOffsetX = enemySpeed;
                currentLevel = bonusCount;
            }

            // A level can be started only when its hitbox entry is unlocked and no slide is
            // running; it then queues level 4 with mode 1 and next screen 17.
            if (levelUnlocked[hitbox[currentLevel]]
                    && checkFlags(1, 49184) && gridOffsetX == 0 && slideFrames == 0) {
                startSound(15, 1);
                nextScreen = 17;
                mode = 1;
                queueLevel(4);
            }

            if (
                checkFlags(1, 65536)) {
                startSound(27, 1);
                queueLevel(6);
            }

            // Counts slide updates until slideDuration is reached, then clears gridOffsetX.
            if (gridOffsetX == enemySpeed) {
                slideFrames++;

                if (slideFrames >= slideDuration) {
                    gridOffsetX = 0;
                }
            } else if (gridOffsetX == playerSpeed) {
                slideFrames++;

                if (slideFrames >= slideDuration) {
                    gridOffsetX = 0;
                }
            } else {
                slideFrames = 0;
            }

            // The right soft key is hidden while the shown page is locked.
            if (levelUnlocked[hitbox[currentLevel]]) {
                setSoftKeys(2, 0, false);
            } else {
                setSoftKeys(2, -1, false);
            }

            background.update(MathUtil.frameDelta);
            foreground.update(MathUtil.frameDelta);
        }

        if (step == 2 && (needsRedraw || MathUtil.repaintAll)) {
            // Swaps the shared screenGraphics for the back buffer's Graphics, so that every helper
            // draws off-screen; the original is restored and the buffer is copied to it at the
            // end.
            Graphics previous = MathUtil.screenGraphics;
            MathUtil.screenGraphics = backGraphics;
            ListMenu.drawHeader(2, 0, 0, 0);
            fillTintRect(MathUtil.screenGraphics, 1879048192, 20, 4, 200, 290);
            MathUtil.fillArea(MathUtil.screenGraphics, 20, 4, 200, 290);

            // Forward slide: the previous page moves left off screen while the current one comes
            // in from x = 200. For example, with slideStep 20 at frame 5, they are at -100 and
            // 100. Backward slide: the next page moves right and the current one comes in from
            // -200.
            if (gridOffsetX == enemySpeed) {
                drawUnitInfo(-slideFrames * slideStep,
                        currentLevel - 1 < 0 ? hitbox.length - 1 : currentLevel - 1);
                drawUnitInfo(200 - slideFrames * slideStep, currentLevel);
            } else if (gridOffsetX == playerSpeed) {
                drawUnitInfo(slideFrames * slideStep,
                        currentLevel + 1 >= hitbox.length ? 0 : currentLevel + 1);
                drawUnitInfo(-200 + slideFrames * slideStep, currentLevel);
            } else {
                drawUnitInfo(0, currentLevel);
            }

            MathUtil.fillArea(MathUtil.screenGraphics, 0, 0, 240, 320);
            background.render();
            foreground.render();

            // Draws one page dot for each carousel entry, at x = 40 + 20i on y = 304 (entry 3 is
            // at x = 100). The current entry uses frame 13 and the others use frame 12.
            for (int i = 0; i < hitbox.length; i++) {
                if (i == currentLevel) {
                    sprites[11].draw(MathUtil.screenGraphics, 13, 0, 40 + i * 20, 304, 0);
                } else {
                    sprites[11].draw(MathUtil.screenGraphics, 12, 0, 40 + i * 20, 304, 0);
                }
            }

            MathUtil.screenGraphics = previous;
            MathUtil.drawImage(previous, backBuffer2, 0, 0, 20);
        }
    }
}
