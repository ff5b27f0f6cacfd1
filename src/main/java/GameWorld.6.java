/*
 * Drives the front-end screens: main menu, options, help, two paged text views, a save-slot list
 * and two short list pages. Each screen is one method taking a phase number: 0 sets the screen up,
 * 1 reads keys and acts on the selected item, 2 paints, and 3 (where handled) copies
 * Hud.selectedIndex into Hud.savedSelection. All state is static and shared between screens. A
 * chosen item mostly sets busyCount and spawnCount, sometimes also spawnInterval or a queueAction
 * call, before updateTransition(true) runs at the end of the input phase. Prompts opened with
 * startTitle are answered on a later frame through confirmed, difficulty and highScore.
 */
import javax.microedition.lcdui.Graphics;

public final class GameWorld extends MathUtil implements Tickable {
    static boolean enabled = true;
    private static boolean paused2;
    static int menuState;
    public static Stage stage;
    private static int startDelay;
    private static boolean dirty;
    public static Font[] sprites;
    private static String currentText;
    private static int frameDelay;
    private static long startTime;
    private static short[] textWidths;
    private static boolean introDone;
    public static int scrollPos = 0;
    private static int selectMode;
    private static int spawnCount;
    private static boolean redrawPending;
    private static boolean busy;
    private static int[] values = new int[54];
    private static boolean highlight;
    public static int busyCount;
    /**
     * runSlotSelect copies this into spawnCount when left with mask 65536, and compares it with 8
     * on confirm. Main menu items 39 and 40 store 6, options items 9 and 30 store 8, help item 9
     * stores 13, and a slot confirm stores 11.
     */
    private static int spawnInterval;
    private static int[] menuItems;
    public static final int[] introCodes;
    public static final int[] armorIds;
    public static final int[] colOffsets;
    private static int[] extraItems;
    public static boolean active;
    private static boolean confirmed;
    private static int menuOffset;
    /**
     * The confirm handlers compare this with the ids the item handlers pass to startTitle (14, 17,
     * 48). The options screen sets it to -1 while it shows the progress-reset notice.
     */
    public static int difficulty;
    private static String titleKey;
    public static int highScore;
    private static int currentLevel;
    private static boolean showDialog;
    /**
     * Before a prompt is painted this is compared with 64 + currentLevel, and any other value
     * makes layoutDialog run again. backAlpha is 190 minus half of this value.
     */
    private static int clearColor2;
    private static int clearColor;
    private static int backAlpha;
    public static boolean lastFlag;
    public static boolean continueAvailable;
    /**
     * On the main menu this is a two-state flag: 0 while the loader sprite plays, 1 once it has
     * finished and normal input and painting take over.
     */
    private static int cameraX;
    private static Sprite loader;
    /**
     * Zero-based page shown in the page label; it wraps both ways within 0..pageCount-1.
     */
    private static int pageIndex;
    private static int pageCount;
    /**
     * Step in pixels for each page of the paged text. initPageList divides by it, so it must be
     * nonzero before those screens open.
     */
    private static int fontHeight;
    /**
     * Scroll position into the paged text; updatePages keeps it a multiple of fontHeight between 0
     * and the start of the last page.
     */
    private static int pageOffset;
    /**
     * Measured extent of each paged text; it has one entry, so nodeCount always returns to 0.
     */
    private static int[] auxTable2;
    private static int nodeCount;
    private static boolean menuReturn;
    public static boolean paused;
    private static Sprite overlay;
    public static boolean loadingSave;
    private static int lastLevel;
    private static int[] levelData;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static boolean saveExists;
    public static final int[] levelTypes;
    public static int offsetX;
    public static int offsetY;
    static int cursorX;
    static int cursorY;
    public static int anchorY;
    public static int anchorX;
    static int timer;
    private static int level;
    public static boolean soundOn;
    public static boolean musicPlaying;
    public static Achievements achievements;

    // phase 0 sets the screen up, 1 handles input, 2 paints, 3 stores the menu selection
    private void runMainMenu(int phase) {
        // This line can turn continueAvailable on, once level passes 1, but never turns it off.
        if (phase == 0) {
            continueAvailable = continueAvailable || level > 1;
            startFade(-1, -1, false);
            frameDelay = 1;
            startTime = 0L;
            introDone = true;
            clearColor = 2;
            // For example clearColor2 100 gives a backAlpha of 140; paint recomputes it every
            // frame, so this only seeds it.
            backAlpha = 190 - (clearColor2 >> 1);
            // playSound(0, 0) runs only when sound is on, nothing is playing, and sprite 0 is
            // inactive or in a state other than 0. Otherwise, on a return entry (startDelay 4 or
            // 26, or menuReturn) while music plays, playSound(0, 1) is used instead.
            if (soundOn && !musicPlaying && (!Sprite.isActive(0) || Sprite.getState(0) != 0)) {
                playSound(0, 0);
            } else if ((startDelay == 4 || startDelay == 26 || menuReturn) && musicPlaying) {
                playSound(0, 1);
            }
            // menuReturn is cleared here, so the return-entry sound case above fires once per
            // return.
            if (menuReturn) {
                menuReturn = false;
            }
            Hud.setMenu(0, menuItems, 10);
            // Items 50 and 37 get setItemState under opposite conditions, so exactly one of them
            // is flagged depending on continueAvailable. Item 44 is flagged only without the
            // alternate layout, which also picks layout 4 over 5.
            if (!continueAvailable) {
                Hud.setItemState(50, true);
            }
            if (continueAvailable) {
                Hud.setItemState(37, true);
            }
            if (!Platform.useAltLayout()) {
                Hud.setItemState(44, true);
            }
            if (Platform.useAltLayout()) {
                Hud.setLayout(0, 5, 0);
            } else {
                Hud.setLayout(0, 4, 0);
            }
            // The loader sprite is made only on the first entry. Since cameraX is reset to 0 on
            // every entry, later entries wait on the same sprite's isFinished() result.
            if (loader == null) {
                this.loader = new Sprite(sprites[14], 400, 240);
                this.loader.setAnimation(5, 1);
                this.loader.setTiming(2000, 2000);
            }
            cameraX = 0;
            paused2 = true;
        }
        if (phase == 3) {
            Hud.savedSelection[0] = Hud.selectedIndex;
        }
        if (phase == 1) {
            // Until the loader reports finished, keys are not read.
            if (cameraX == 0) {
                if (this.loader.isFinished()) {
                    cameraX = 1;
                }
            } else {
                // Handling a prompt answer takes the whole frame, so menu keys are not read. The
                // 14 and 17 cases match the ids that items 43 and 39 pass to startTitle, and each
                // acts only when highScore is 1.
                if (confirmed) {
                    confirmed = false;
                    startTime = 0L;
                    frameDelay = 1;
                    if (difficulty == 14 && highScore == 1) {
                        // The return leaves updateTransition uncalled for this frame.
                        MathUtil.exitGame();
                        return;
                    }
                    // Starting over on top of existing progress resets it and saves with mode 3,
                    // then sets up spawnCount 11 with spawnInterval 6. That is the same target
                    // item 39 uses without progress, except that frameDelay is -1 here rather than
                    // 0.
                    if (difficulty == 17 && highScore == 1) {
                        busyCount = 4;
                        spawnCount = 11;
                        spawnInterval = 6;
                        resetProgress();
                        saveProgress(3);
                        Hud.savedSelection[1] = 0;
                        frameDelay = -1;
                    }
                } else {
                    // Mask 15700 only triggers sound 20; the scroll update below runs either way.
                    if (queryKeys(1, 15700)) {
                        playSound(20, 1);
                    }
                    Hud.updateMenuScroll(true);
                    // During a forced redraw, selectedIndex is cleared after scrolling, so no item
                    // is acted on in that frame.
                    if (MathUtil.forceRedraw) {
                        Hud.selectedIndex = -1;
                    }
                    if (Hud.selectedIndex >= 0) {
                        int item = Hud.selectedItem();
                        if (queryKeys(1, 49184)) {
                            playSound(12, 1);
                            // With progress present, item 39 opens prompt 17 and leaves the rest
                            // to the confirmed branch. With none, it goes straight to spawnCount
                            // 11, spawnInterval 6 and a cleared savedSelection[1].
                            if (item == 39) {
                                loadingSave = false;
                                showDialog = true;
                                if (continueAvailable) {
                                    busyCount = 2;
                                    startTitle(17, 0, true);
                                } else {
                                    busyCount = 4;
                                    spawnCount = 11;
                                    spawnInterval = 6;
                                    frameDelay = 0;
                                    cameraTargetX = 0;
                                    Hud.savedSelection[1] = 0;
                                }
                            } else if (item == 50) {
                                loadingSave = false;
                                spawnCount = 17;
                                selectMode = 1;
                                queueAction(4);
                                if (lastLevel >= levelTypes.length) {
                                    lastLevel = levelTypes.length - 1;
                                }
                                cameraTargetX = lastLevel;
                            } else if (item == 40) {
                                busyCount = 4;
                                spawnCount = 8;
                                spawnInterval = 6;
                                // savedSelection[2] is the slot the options and help screens write
                                // in phase 3, so it is reset here.
                                Hud.savedSelection[2] = 0;
                            } else if (item == 41) {
                                busyCount = 4;
                                spawnCount = 15;
                            } else if (item == 42) {
                                busyCount = 4;
                                spawnCount = 18;
                            } else if (item == 43) {
                                showDialog = true;
                                busyCount = 2;
                                startTitle(14, 0, true);
                            } else if (item == 19) {
                                busyCount = 4;
                                spawnCount = 7;
                            } else if (item == 37) {
                                cameraTargetX = 0;
                                loadingSave = true;
                                spawnCount = 17;
                                selectMode = 1;
                                queueAction(4);
                            } else if (item == 44) {
                                queueAction(26);
                            }
                        }
                    }
                }
                // Runs on every input frame after the loader finishes, including frames spent on a
                // prompt answer, except the exit case.
                this.updateTransition(true);
            }
        }
        if (phase == 2) {
            // While the loader plays, the splash is drawn and the rest of the menu paint is
            // skipped.
            if (cameraX == 0) {
                Hud.drawPanel(2, 0, 0, 0);
                Hud.drawLayout(17);
                this.loader.update();
                sprites[14].drawFrame(MathUtil.screen, 45, 0, 798, 2, 0);
                Hud.drawLayout(3);
                this.loader.draw(MathUtil.topLayer);
                return;
            }
            // Painting is skipped while introDone is false unless MathUtil.forceRedraw is set;
            // every screen's setup sets introDone to true.
            if (!introDone && !MathUtil.forceRedraw) {
                return;
            }
            // paused2 is true only on the first paint after setup. Panel 2 is drawn once into the
            // back buffer, and the target is reset to null before the background is copied to the
            // screen.
            if (paused2) {
                MathUtil.setTarget(MathUtil.getBackBuffer());
                Hud.drawPanel(2, 0, 0, 0);
                MathUtil.setTarget((Graphics) null);
            }
            // With alpha support the background is copied through blitImage; otherwise drawImage
            // is used.
            if (GameConfig.alphaSupported) {
                MathUtil.blitImage(MathUtil.screen, MathUtil.backgroundImage(), 0, 0, 20, false);
            } else {
                MathUtil.drawImage(MathUtil.screen, MathUtil.backgroundImage(), 0, 0, 20);
            }
            paused2 = false;
            // While active, the full 800 by 480 screen is dimmed with translucent black (alpha
            // 0x70), through drawBand where the alpha fill is not used.
            if (active) {
                if (GameConfig.alphaSupported) {
                    MathUtil.setArgbColor(0x70000000);
                    MathUtil.fillRectAlpha(MathUtil.screen, 0, 0, 800, 480);
                } else {
                    drawBand(MathUtil.screen, 0x70000000);
                }
                backAlpha = 190 - (clearColor2 >> 1);
                // For currentLevel 40 the layout is kept only while clearColor2 is 104.
                if (clearColor2 != 64 + currentLevel) {
                    layoutDialog(currentLevel);
                }
                if (showDialog) {
                    animateSlide(backAlpha, currentLevel, highScore, true, currentText);
                }
            } else {
                // Without a prompt, the layout follows the same platform choice as setup, and
                // sprite 14 frame 45 is drawn over it.
                if (Platform.useAltLayout()) {
                    Hud.drawLayout(5);
                } else {
                    Hud.drawLayout(4);
                }
                Hud.drawLayout(3);
                sprites[14].drawFrame(MathUtil.screen, 45, 0, 798, 2, 0);
            }
        }
    }

    private void runOptionsMenu(int phase) {
        if (phase == 0) {
            startFade(2, -1, false);
            frameDelay = 1;
            startTime = 0L;
            introDone = true;
            Hud.setMenu(2, colOffsets, colOffsets.length);
            // Item 46 is flagged when no progress exists, the same call made after a reset below.
            if (!continueAvailable) {
                Hud.setItemState(46, true);
            }
            Hud.setLayout(2, 19, 0);
            clearColor = 2;
            paused2 = true;
            if (soundOn && !musicPlaying) {
                playSound(0, 0);
            }
        }
        if (phase == 3) {
            Hud.savedSelection[2] = Hud.selectedIndex;
        }
        if (phase == 1) {
            // Only the answer to prompt 48 with highScore 1 acts. It wipes progress, saves with
            // mode 3 and clears saveExists. It then wraps string 49 as a notice and switches paint
            // to it by setting difficulty to -1 and active to true.
            if (confirmed) {
                confirmed = false;
                startTime = 0L;
                frameDelay = 1;
                if (difficulty == 48 && highScore == 1) {
                    resetProgress();
                    saveExists = false;
                    saveProgress(3);
                    String text = MathUtil.getString(49);
                    menuOffset = 0;
                    difficulty = -1;
                    titleKey = text;
                    currentText = sprites[5].wrapText(titleKey, 160);
                    sprites[5].prepareText(currentText);
                    // currentLevel takes Font.lastHeight() right after prepareText, and the prompt
                    // paint passes it on.
                    currentLevel = Font.lastHeight();
                    introDone = true;
                    active = true;
                    Hud.setItemState(46, true);
                    Hud.resetMenu(2, colOffsets.length);
                }
            } else {
                // This screen uses mask 3332 for the sound cue and Hud.updateMenu rather than
                // updateMenuScroll.
                if (queryKeys(1, 3332)) {
                    playSound(20, 1);
                }
                Hud.updateMenu();
                if (queryKeys(1, 49184)) {
                    // the low 28 bits hold the item id
                    int itemId = Hud.itemIds[Hud.selectedIndex] & 268435455;
                    // Item 46 defers the reset to prompt 48, answered in the confirmed branch on a
                    // later frame.
                    if (itemId == 46) {
                        busyCount = 2;
                        showDialog = true;
                        startTitle(48, 0, true);
                        playSound(12, 1);
                    } else if (itemId == 9) {
                        playSound(12, 1);
                        busyCount = 4;
                        spawnCount = 22;
                        spawnInterval = 8;
                        saveProgress(1);
                        Hud.selectedIndex = -1;
                    } else if (itemId == 47) {
                        // The flag toggles, vibrates for 300 only when switched on, and is saved
                        // with mode 1.
                        lastFlag = !lastFlag;
                        if (lastFlag) {
                            vibrate(300);
                        }
                        saveProgress(1);
                        Hud.selectedIndex = -1;
                        playSound(12, 1);
                    } else if (itemId == 30) {
                        busyCount = 4;
                        spawnCount = 11;
                        spawnInterval = 8;
                        playSound(12, 1);
                    }
                } else if (queryKeys(1, 65536)) {
                    playSound(21, 1);
                    busyCount = 4;
                    spawnCount = 6;
                }
            }
            this.updateTransition(true);
        }
        if (phase == 2) {
            if (!introDone && !MathUtil.forceRedraw) {
                return;
            }
            drawBackground();
            if (active) {
                if (GameConfig.alphaSupported) {
                    MathUtil.setArgbColor(0x70000000);
                    MathUtil.fillRectAlpha(MathUtil.screen, 0, 0, 800, 480);
                } else {
                    drawBand(MathUtil.screen, 0x70000000);
                }
                // The post-reset notice is re-measured at width 460 every frame and centred at x
                // 400. String 13 blinks at y 455 while isBlinkOn() is true.
                if (difficulty == -1) {
                    sprites[5].setPalette(0);
                    textWidths = sprites[5].measureLines(currentText, 460, 0);
                    sprites[5].drawWrapped(MathUtil.screen, currentText, textWidths, 400, 170, 0, 999, 17);
                    if (isBlinkOn()) {
                        sprites[5].setPalette(3);
                        sprites[5].drawString(MathUtil.screen, MathUtil.getString(13), 400, 455, 33);
                    }
                } else {
                    if (clearColor2 != 64 + currentLevel) {
                        layoutDialog(currentLevel);
                    }
                    if (showDialog) {
                        animateSlide(70, currentLevel, highScore, true, currentText);
                    }
                }
            } else {
                Hud.drawCaption(40, 3, 1, 0, 0);
                Hud.drawLayout(19);
            }
        }
    }

    private void runHelpMenu(int phase) {
        // Reuses the options menu and layout 19, but flags items 46 and 30 and starts with entry 0
        // selected. No prompt answers are handled here.
        if (phase == 0) {
            startFade(2, -1, false);
            frameDelay = 1;
            startTime = 0L;
            introDone = true;
            Hud.setMenu(2, colOffsets, colOffsets.length);
            Hud.setLayout(2, 19, 0);
            Hud.setItemState(46, true);
            Hud.setItemState(30, true);
            clearColor = 2;
            Hud.selectedIndex = 0;
        }
        if (phase == 3) {
            Hud.savedSelection[2] = Hud.selectedIndex;
        }
        if (phase == 1) {
            if (queryKeys(1, 3332)) {
                playSound(20, 1);
            }
            Hud.updateMenu();
            if (queryKeys(1, 49184)) {
                int itemId = Hud.itemIds[Hud.selectedIndex] & 268435455;
                // Item 9 goes to spawnCount 23 and records 13 in spawnInterval; item 47 behaves as
                // on the options screen.
                if (itemId == 9) {
                    playSound(12, 1);
                    busyCount = 4;
                    spawnCount = 23;
                    spawnInterval = 13;
                    saveProgress(1);
                } else if (itemId == 47) {
                    lastFlag = !lastFlag;
                    if (lastFlag) {
                        vibrate(300);
                    }
                    saveProgress(1);
                    Hud.selectedIndex = -1;
                    playSound(12, 1);
                }
            } else if (queryKeys(1, 65536)) {
                playSound(21, 1);
                busyCount = 4;
                spawnCount = 12;
            }
            this.updateTransition(true);
        }
        if (phase == 2) {
            if (!introDone && !MathUtil.forceRedraw) {
                return;
            }
            if (GameConfig.alphaSupported) {
                MathUtil.blitImage(MathUtil.screen, MathUtil.backgroundImage(), 0, 0, 20, false);
            } else {
                MathUtil.drawImage(MathUtil.screen, MathUtil.backgroundImage(), 0, 0, 20);
            }
            // An 18-pixel black strip is filled along the bottom edge of the GameConfig screen
            // before the caption and menu.
            MathUtil.setColor(0);
            MathUtil.fillRect(MathUtil.screen, 0, GameConfig.height - 18, GameConfig.width, 18);
            sprites[5].setPalette(0);
            Hud.drawCaption(40, 3, 1, 0, 0);
            Hud.drawLayout(19);
        }
    }

    /**
     * Measures string 100 at screen width minus 220 (580 on an 800-wide screen). pageCount is its
     * first measured value rounded up to whole fontHeight steps: 250 with step 40 gives 6 full
     * pages plus 1 for the remainder, so 7.
     */
    private static void initPageList() {
        pageIndex = 0;
        nodeCount = 0;
        pageOffset = 0;
        auxTable2 = new int[1];
        pageCount = 0;
        for (int i = 0; i < 1; i++) {
            textWidths = sprites[4].measureLines(MathUtil.getString(100), MathUtil.screenWidth() - 220, 0);
            auxTable2[i] = textWidths[0];
            pageCount += auxTable2[i] / fontHeight + (auxTable2[i] % fontHeight != 0 ? 1 : 0);
        }
        sprites[4].setPalette(0);
    }

    /**
     * Each key press moves one fontHeight step, keeping pageIndex in step with pageOffset. With
     * extent 250 and step 40, forward presses give 0, 40 … 240 and then wrap to 0 when the offset
     * reaches 280, while pageIndex runs 0..6.
     */
    private static void updatePages() {
        if (queryKeys(1, 8256)) {
            playSound(20, 1);
            if (++pageIndex >= pageCount) {
                pageIndex = 0;
            }
            pageOffset += fontHeight;
            // Passing the end of the text moves to the next entry, which wraps back to 0 because
            // there is only one.
            if (pageOffset >= auxTable2[nodeCount]) {
                nodeCount++;
                pageOffset = 0;
                if (nodeCount >= 1) {
                    nodeCount = 0;
                }
            }
        } else if (queryKeys(1, 4112)) {
            playSound(20, 1);
            if (--pageIndex < 0) {
                pageIndex = pageCount - 1;
            }
            if (pageOffset != 0) {
                pageOffset -= fontHeight;
            } else {
                // Backward from the top lands on the start of the last page: the extent minus its
                // remainder, or minus one full step when it divides evenly. So 250 gives 240 and
                // 240 gives 200; a text no taller than one step stays at 0.
                if (auxTable2[nodeCount > 0 ? nodeCount - 1 : 0] > fontHeight) {
                    int rest = auxTable2[nodeCount > 0 ? nodeCount - 1 : 0] % fontHeight;
                    pageOffset = auxTable2[nodeCount > 0 ? nodeCount - 1 : 0] - (rest != 0 ? rest : fontHeight);
                } else {
                    pageOffset = 0;
                }
                if (--nodeCount < 0) {
                    nodeCount = 0;
                }
            }
            if (pageOffset < 0) {
                pageOffset = 0;
                if (--nodeCount < 0) {
                    nodeCount = 0;
                }
            }
        }
        // The shown text is reloaded on every update from string 100 plus nodeCount.
        currentText = MathUtil.getString(100 + nodeCount);
    }

    /**
     * Re-measures the text every frame and draws only a fontHeight-tall window from pageOffset,
     * centred on screen. The 1-based label, such as "3/7", is drawn 20 pixels above the bottom.
     * The side images at x 60 and 740 use frames 14 or 10 and 13 or 9 of sprites[9], chosen by
     * achievements bits 4 and 6.
     */
    private static void drawPages() {
        textWidths = sprites[4].measureLines(currentText, MathUtil.screenWidth() - 220, 0);
        sprites[4].drawWrapped(MathUtil.screen, currentText, textWidths, MathUtil.screenWidth() >> 1, MathUtil.screenHeight() >> 1, pageOffset,
                fontHeight, 3);
        String pageLabel = new StringBuffer().append(pageIndex + 1).append("/").append(pageCount).toString();
        sprites[4].drawString(MathUtil.screen, pageLabel, MathUtil.screenWidth() >> 1, MathUtil.screenHeight() - 20, 3);
        if (achievements.isSet(4)) {
            sprites[9].drawFrame(MathUtil.screen, 14, 0, 60, 240, 0);
        } else {
            sprites[9].drawFrame(MathUtil.screen, 10, 0, 60, 240, 0);
        }
        if (achievements.isSet(6)) {
            sprites[9].drawFrame(MathUtil.screen, 13, 0, 740, 240, 0);
        } else {
            sprites[9].drawFrame(MathUtil.screen, 9, 0, 740, 240, 0);
        }
    }

    /**
     * Paged text screen: setup resets the paging, input pages through updatePages, and mask 65536
     * queues action 6. Paging still runs on that same frame.
     */
    private void runLevelList(int phase) {
        if (phase == 0) {
            initPageList();
            startFade(2, -1, false);
            frameDelay = 1;
            startTime = 0L;
            introDone = true;
            paused2 = true;
        }
        if (phase == 1) {
            if (queryKeys(1, 65536)) {
                playSound(21, 1);
                queueAction(6);
            }
            updatePages();
            updateTransition(true);
        }
        if (phase == 2) {
            if (!introDone && !MathUtil.forceRedraw) {
                return;
            }
            drawBackground();
            drawPages();
            Hud.drawCaptionBox(41, 3, 1, 0, 0);
            Hud.drawCaptionBox(41, 3, 1, 0, 0);
            sprites[4].setPalette(0);
            sprites[4].setPalette(0);
            sprites[4].setStyle(-1);
        }
    }

    /**
     * Same paging as runLevelList, but it also runs Hud.updateMenu and queues action 12 on mask
     * 65536. It paints the pages last, so they sit above the background, strip and caption box.
     */
    private void runStageSelect(int phase) {
        if (phase == 0) {
            initPageList();
            startFade(2, -1, false);
            frameDelay = 1;
            startTime = 0L;
            introDone = true;
            paused2 = true;
        }
        if (phase == 1) {
            Hud.updateMenu();
            if (queryKeys(1, 65536)) {
                playSound(21, 1);
                queueAction(12);
            }
            updatePages();
            updateTransition(true);
        }
        if (phase == 2) {
            if (!introDone && !MathUtil.forceRedraw) {
                return;
            }
            if (GameConfig.alphaSupported) {
                MathUtil.blitImage(MathUtil.screen, MathUtil.backgroundImage(), 0, 0, 20, false);
            } else {
                MathUtil.drawImage(MathUtil.screen, MathUtil.backgroundImage(), 0, 0, 20);
            }
            drawBackground();
            MathUtil.setColor(0);
            MathUtil.fillRect(MathUtil.screen, 0, GameConfig.height - 18, GameConfig.width, 18);
            Hud.drawCaptionBox(41, 3, 1, 0, 0);
            sprites[4].setPalette(0);
            sprites[4].setStyle(-1);
            drawPages();
        }
    }

    /**
     * Save-slot list on layout 20, starting with nothing selected; item 33 is flagged false when
     * saveExists is off.
     */
    private void runSlotSelect(int phase) {
        if (phase == 0) {
            startFade(2, -1, false);
            frameDelay = 1;
            startTime = 0L;
            introDone = true;
            Hud.setMenu(-1, armorIds, armorIds.length);
            Hud.setLayout(-1, 20, 0);
            Hud.selectedIndex = -1;
            if (!saveExists) {
                Hud.setItemState(33, false);
            }
            clearColor = 2;
            paused2 = true;
        }
        if (phase == 1) {
            if (queryKeys(1, 3332)) {
                playSound(20, 1);
            }
            Hud.updateMenu();
            if (queryKeys(1, 49184)) {
                // cameraTargetY takes the selected slot index as it stands.
                cameraTargetY = Hud.selectedIndex;
                playSound(12, 1);
                busyCount = 4;
                // A spawnInterval of 8, as the options items store, leads to spawnCount 8. Any
                // other value takes the main menu's play route (spawnCount 17, selectMode 1,
                // action 4), with busyCount dropped to 0 and spawnInterval set to 11.
                if (spawnInterval == 8) {
                    spawnCount = 8;
                    saveProgress(1);
                } else {
                    busyCount = 0;
                    spawnCount = 17;
                    selectMode = 1;
                    spawnInterval = 11;
                    saveProgress(1);
                    queueAction(4);
                }
            } else if (queryKeys(1, 65536)) {
                playSound(21, 1);
                busyCount = 4;
                spawnCount = spawnInterval;
            }
            this.updateTransition(true);
        }
        if (phase == 2) {
            if (!introDone && !MathUtil.forceRedraw) {
                return;
            }
            drawBackground();
            Hud.drawCaption(30, 3, 1, 0, 0);
            Hud.drawLayout(20);
        }
    }

    /**
     * Help-item list on layout 21. A confirm saves with mode 1, and both confirm and mask 65536 go
     * to spawnCount 8.
     */
    private void runSubPage(int phase) {
        if (phase == 0) {
            startFade(2, -1, false);
            frameDelay = 1;
            startTime = 0L;
            introDone = true;
            Hud.setMenu(-1, introCodes, introCodes.length);
            Hud.setLayout(-1, 21, 0);
            clearColor = 2;
            paused2 = true;
        }
        if (phase == 1) {
            if (queryKeys(1, 3332)) {
                playSound(20, 1);
            }
            Hud.updateMenu();
            if (queryKeys(1, 49184)) {
                playSound(12, 1);
                saveProgress(1);
                busyCount = 4;
                spawnCount = 8;
            } else if (queryKeys(1, 65536)) {
                playSound(21, 1);
                busyCount = 4;
                spawnCount = 8;
            }
            this.updateTransition(true);
        }
        if (phase == 2) {
            if (!introDone && !MathUtil.forceRedraw) {
                return;
            }
            drawBackground();
            Hud.drawLayout(21);
        }
    }

    /**
     * Same list as runSubPage, but both exits go to spawnCount 13 and setup leaves paused2 alone.
     * Paint draws the background image and bottom strip itself instead of calling drawBackground.
     */
    private void runInfoPage(int phase) {
        if (phase == 0) {
            startFade(2, -1, false);
            frameDelay = 1;
            startTime = 0L;
            introDone = true;
            Hud.setMenu(-1, introCodes, introCodes.length);
            Hud.setLayout(-1, 21, 0);
            clearColor = 2;
        }
        if (phase == 1) {
            if (queryKeys(1, 3332)) {
                playSound(20, 1);
            }
            Hud.updateMenu();
            if (queryKeys(1, 49184)) {
                playSound(12, 1);
                saveProgress(1);
                busyCount = 4;
                spawnCount = 13;
            } else if (queryKeys(1, 65536)) {
                playSound(21, 1);
                busyCount = 4;
                spawnCount = 13;
            }
            this.updateTransition(true);
        }
        if (phase == 2) {
            if (!introDone && !MathUtil.forceRedraw) {
                return;
            }
            if (GameConfig.alphaSupported) {
                MathUtil.blitImage(MathUtil.screen, MathUtil.backgroundImage(), 0, 0, 20, false);
            } else {
                MathUtil.drawImage(MathUtil.screen, MathUtil.backgroundImage(), 0, 0, 20);
            }
            MathUtil.setColor(0);
            MathUtil.fillRect(MathUtil.screen, 0, GameConfig.height - 18, GameConfig.width, 18);
            sprites[5].setPalette(0);
            Hud.drawLayout(21);
        }
    }

}
