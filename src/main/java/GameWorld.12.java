/*
 * Runs several game screens from shared static state, plus helpers for recoloured actor
 * silhouettes and key-press prompt sequences. Each screen handler is called with a phase number: 0
 * sets the screen up, 1 reads input and advances state, 2 draws, and 3 (stage) or 4 (scroll) tears
 * down or resets. The stage handler runs a sequence of card rounds between levels: typewriter
 * text, a zooming choice card, then a card reveal. It then moves cameraTargetX to the next entry
 * of levelOrder and queues the next screen through nextScreen and queueAction(4). The prompt
 * methods must be called in order: initPrompts builds one sprite per expected key, then
 * updatePrompts is polled each frame until it reports success or failure, then clearPrompts.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Every member is static, and the handlers share data only through the fields below, so phase 0 of
 * a handler must run before its other phases read those fields.
 */
public final class GameWorld extends MathUtil implements Tickable
{
    // Constants

    public static final int    NUM_CARDS                    = 8;

    /**
     * Spot where a revealed card is placed in state 3; frame 0 of sprites[12] is also drawn here
     * every frame.
     */
    private static final int   CARD_BACK_X        = 460;
    private static final int   CARD_BACK_Y        = 160;

    /**
     * Spot where cardFour, the choice card, appears when the text step ends.
     */
    private static final int   CHOICE_CARD_X        = 400;
    private static final int   CHOICE_CARD_Y        = 340;

    /**
     * Colour of the band behind the dialogue text, a rectangle at x 140 and y 240, 520 wide and
     * 200 high; it goes through setAlphaColor or drawClippedBand.
     */
    private static final int   BAND_COL     = 0x70000000;
    private static final int   BAND_Y       = 240;
    private static final int   BAND_H       = 200;

    // State
    static boolean             enabled = true;
    /**
     * Set in setup so the next stage draw paints sprites[1] into the back buffer once; that draw
     * then clears it.
     */
    private static boolean     paused2;
    static int                 stateValue;
    public  static Controller  controller;
    public  static Actor       currentActor;
    private static boolean     pendingRefresh;
    private static boolean     pendingReload;
    private static boolean     pendingReset;
    public  static Font[]      sprites;
    public  static Sprite      cursorSprite;
    public  static Font[]      effectSheets;
    private static String      currentText;
    private static int         frameDelay;
    private static long        startTime;
    /**
     * Layout array from Font.layout; entry 0 holds the segment count, the same way handleStage
     * reads it.
     */
    private static short[]     textWidths;
    private static boolean     introDone;
    /**
     * Written together with nextScreen just before queueAction(4): 2 for screens 25 and 6, 1 for
     * screen 17.
     */
    private static int         livesLeft;
    private static int         nextScreen;
    /**
     * handleScroll uses this as the current y coordinate of the credits text.
     */
    private static int         ammoCount;
    public  static int         currentIndex;
    public  static boolean     active;
    private static boolean     confirmed;
    private static int         menuOffset;
    public  static int         difficulty;
    private static String      titleKey;
    /**
     * handleMenu stores Font.defaultHeight() here.
     */
    private static int         currentLevel;
    /**
     * Step of the stage sequence: 0 loads text, 1 types it out, 2 zooms the choice card, 3 shows
     * the revealed card.
     */
    private static int         subState;
    /**
     * Pixels the credits move up per update; both setup and phase 4 set it to 4.
     */
    private static int         scrollStep;
    private static int         lineHeight;
    public  static boolean     endingFlag;
    private static boolean     flagY;
    private static Sprite      spareSprite;
    /**
     * Maps each level to the next one: the entry after a match is the successor, and the last
     * entry has no successor.
     */
    private static int[]       levelOrder;
    /**
     * Written with the advanced cameraTargetX before that value is clamped, so it needs an entry
     * for every value levelOrder can yield.
     */
    private static boolean[]   levelCompleted;
    /**
     * Copied into dashTimer at stage setup as the number of card rounds.
     */
    private static int         stageCount;
    /**
     * Entry 1 chooses the text shown after the first round: 164 + level when it is 1, 173 + level
     * otherwise.
     */
    private static int[]       branchUnlocked;
    /**
     * Current level index on the stage screen; it offsets text ids 20, 155, 164 and 173 and seeds
     * comboTimer.
     */
    public  static int         cameraTargetX;
    public  static int         cameraTargetY;
    public  static boolean     allowBack;
    /**
     * Only its length is used here, as the level count.
     */
    public  static int[]       levelTypes;
    /**
     * viewX and viewY are subtracted in drawSprite to turn world positions into screen positions.
     */
    public  static int         viewX;
    public  static int         viewY;
    public  static int         displayMode;
    static int                 frameCount;
    /**
     * Typewriter progress: each draw frame adds charStep, and the sum is capped at textValue's
     * length.
     */
    private static int         charPos;
    private static int         charStep;
    private static String      textValue;
    private static int         textStyle;
    /**
     * Once the whole text is shown, counts draw frames up to fireLevel before state 2 begins.
     */
    private static int         pauseCounter;
    private static int         fireLevel;
    public  static byte[][][]  levelData;
    public  static Skill       activeSkill;
    /**
     * One past the highest level reached, capped at levelTypes.length.
     */
    private static int         depth;
    private static int[]       hitCounts;
    static int[]               timers;
    private static Sprite      cardOne;
    private static Sprite      badgeSprite;
    private static Sprite      cardThree;
    private static Sprite      cardFour;
    /**
     * Index into Tables.zoomCurve that gives cardFour's scale in state 2.
     */
    private static int         hoverIndex;
    /**
     * Frame of sprites[11] drawn at (142, 50); setup sets it to cameraTargetX.
     */
    private static int         comboTimer;
    /**
     * True while mask 65536 is reported, except on the last level.
     */
    private static boolean     cheatActive;
    /**
     * dashTimer is the number of card rounds; dashDirection is the current round, counted from 0.
     */
    private static int         dashTimer;
    private static int         dashDirection;
    static int                 promptCount;
    /**
     * One key index per prompt; without randomize, an entry of -1 gets no sprite.
     */
    public  static int[]       promptKeys;
    public  static boolean     promptActive;
    private static Sprite[]    promptSprites;
    /**
     * Index of the next prompt the player must press.
     */
    private static int         promptIndex;
    private static int         promptX;
    private static int         promptY;
    /**
     * Chooses the second playSound argument for the credits sound: 0 when set, 1 otherwise.
     */
    public  static boolean     autoFire;


    private static void handleStage(int phase) {

        if (phase == 0) {
            // Looks up the successor of the current level; if the level is not found, next stays
            // equal to cameraTargetX.
            int next = cameraTargetX;
            for (int i = 0; i < levelOrder.length - 1; i++) {
                if (next == levelOrder[i]) {
                    next = levelOrder[i + 1];
                    break;
                }
            }

            // Chooses the setScroll mode by whether a level follows the current one.
            if (next >= levelTypes.length) {
                setScroll(-1, 0, false);
            } else {
                setScroll(2, 0, false);
            }

            releaseResources();
            MathUtil.prepareFrame();
            MathUtil.prepareLayers();
            MathUtil.randomRange(0, 20);

            // Sheets 11 and 12 are loaded only when missing and are kept across visits; the pack
            // is open only for as long as the loads run.
            if (sprites[11] == null || sprites[12] == null) {
                MathUtil.openPack("/22");

                if (sprites[11] == null) {
                    sprites[11] = loadSprite(4, 1, false, false);
                }
                if (sprites[12] == null) {
                    sprites[12] = loadSprite(5, 1, true, false);
                }
                MathUtil.closePack();
            }

            // Level title: with cameraTargetX 3 this reads text 23.
            String text = MathUtil.getText(20 + cameraTargetX);
            currentText = text;

            // Allocated once, then zeroed on every visit.
            if (hitCounts == null) {
                hitCounts = new int[NUM_CARDS + 1];
            }
            int i = 0;
            while (i < hitCounts.length) {
                hitCounts[i] = 0;
                i++;
            }

            hoverIndex = 0;

            // All four card sprites use sheet 12 and start off screen at y -100; cardFour, with
            // animation 8, is the choice card.
            cardOne = new Sprite(sprites[12], 0, -100);
            cardOne.setAnimation(1, 1);

            badgeSprite = new Sprite(sprites[12], 0, -100);
            badgeSprite.setAnimation(2, 1);

            cardThree = new Sprite(sprites[12], 0, -100);
            cardThree.setAnimation(3, 1);

            cardFour = new Sprite(sprites[12], 0, -100);
            cardFour.setAnimation(8, 1);

            // Round counting starts at 0 and runs up to stageCount - 1.
            dashTimer = stageCount;
            dashDirection = 0;
            comboTimer = cameraTargetX;
            subState = 0;
            paused2 = true;
        }

        if (phase == 1) {

            // subState moves 0 → 1 → 2 → 3, then back to 1 for each further round.
            switch (subState) {
                case 0:
                    String text = MathUtil.getText(155 + cameraTargetX);
                    initText(text, 512, 24);
                    subState = 1;
                    break;

                case 1 /* STATE_TEXT_TYPEWRITER */:
                    // Typewriter effect handled in the draw phase
                    break;

                case 2 /* STATE_CARD_SELECT */:
                    // When the choice card's animation ends, the card for the current round is
                    // placed: cardOne for round 0, badgeSprite for 1, cardThree for 2; later
                    // rounds place none.
                    if (cardFour.isFinished()) {
                        subState = 3;
                        switch (dashDirection) {
                            case 0:
                                cardOne.setPosition(CARD_BACK_X, CARD_BACK_Y);
                                cardOne.setAnimation(1, 1);
                                break;
                            case 1:
                                badgeSprite.setPosition(CARD_BACK_X, CARD_BACK_Y);
                                badgeSprite.setAnimation(2, 1);
                                break;
                            case 2:
                                cardThree.setPosition(CARD_BACK_X, CARD_BACK_Y);
                                cardThree.setAnimation(3, 1);
                                break;
                        }
                    }
                    break;

                case 3 /* STATE_CARD_REVEAL */:

                    // Moves to the next round whenever mask 49184 is not reported and rounds
                    // remain; with dashTimer 3, rounds 0 and 1 advance and round 2 waits.
                    if (!queryKeys(1, 49184) && dashDirection < dashTimer - 1) {
                        int n = 0;
                        dashDirection++;
                        hoverIndex = n;
                        if (dashDirection == 1 && branchUnlocked[1] == 1) {
                            text = MathUtil.getText(164 + cameraTargetX);
                            initText(text, 512, 24);
                            subState = 1;
                        } else {
                            text = MathUtil.getText(173 + cameraTargetX);
                            initText(text, 512, 24);
                            subState = 1;

                        }
                    }

                    break;
            }

            // The skip key is only honoured before the last level
            if (cameraTargetX >= levelTypes.length - 1) {
                cheatActive = false;
            } else {
                cheatActive = queryKeys(1, 65536);
            }

            // Leaving needs the final round shown in state 3; the skip key alone skips the input
            // block below but passes the inner test only in that final state.
            if ((dashDirection >= dashTimer - 1 && subState == 3) || cheatActive) {
                if ((queryKeys(1, 49184) || cheatActive) && dashDirection >= dashTimer - 1 && subState == 3) {

                    // Same successor lookup as in setup, now written back to cameraTargetX.
                    for (int i = 0; i < levelOrder.length - 1; i++) {
                        if (cameraTargetX == levelOrder[i]) {
                            cameraTargetX = levelOrder[i + 1];
                            break;
                        }
                    }
                    levelCompleted[cameraTargetX] = true;
                    // Reaching level 4 with depth 3 sets depth to 5, unless levelTypes.length is
                    // smaller.
                    if (cameraTargetX >= depth) {
                        depth = cameraTargetX + 1;
                        if (depth > levelTypes.length) {
                            depth = levelTypes.length;
                        }
                    }

                    // Past the last level: the index is clamped back to the last level. The first
                    // time through, with cameraTargetY 1 and allowBack clear, the handler queues
                    // action 24 and returns; otherwise it queues screen 25.
                    if (cameraTargetX >= levelTypes.length) {
                        cameraTargetX = levelTypes.length - 1;
                        loadSprites();
                        if (cameraTargetY == 1 && !allowBack) {
                            playSound(12, 1);
                            allowBack = true;
                            MathUtil.flushState();
                            queueAction(24);
                            return;
                        }
                        playSound(12, 1);
                        livesLeft = 2;

                        if (Platform.hasEnding()) {
                            endingFlag = true;
                        }
                        nextScreen = 25;
                        queueAction(4);
                    } else {
                        // Both branches can run in the same frame; if they do, the later values of
                        // nextScreen and livesLeft stay.
                        if (queryKeys(1, 65536)) {
                            playSound(21, 1);
                            livesLeft = 2;
                            nextScreen = 6;
                            queueAction(4);
                        }
                        if (queryKeys(1, 49184)) {
                            playSound(12, 1);
                            nextScreen = 17;
                            livesLeft = 1;
                            queueAction(4);
                        }
                    }
                }
            } else {
                // Manual advance, reached only while the sequence is not finished.
                if (queryKeys(1, 49184) || cheatActive) {
                    switch (subState) {
                        case 1 /* STATE_TEXT_TYPEWRITER */:
                            playSound(10, 1);
                            subState = 2;
                            cardFour.setPosition(CHOICE_CARD_X, CHOICE_CARD_Y);
                            cardFour.setAnimation(8, 1);
                            // Setting the last curve index makes the card appear at its final
                            // scale without zooming.
                            hoverIndex = Tables.zoomCurve.length - 1;

                            break;
                        case 2 /* STATE_CARD_SELECT */:
                            subState = 3;
                            switch (dashDirection) {
                                case 0:
                                    cardOne.setPosition(CARD_BACK_X, CARD_BACK_Y);
                                    cardOne.setAnimation(1, 1);
                                    break;
                                case 1:
                                    badgeSprite.setPosition(CARD_BACK_X, CARD_BACK_Y);
                                    badgeSprite.setAnimation(2, 1);
                                    break;
                                case 2:
                                    cardThree.setPosition(CARD_BACK_X, CARD_BACK_Y);
                                    cardThree.setAnimation(3, 1);
                                    break;
                            }
                            break;
                        // No bound check is needed here: this branch runs only while dashDirection
                        // < dashTimer - 1 in state 3.
                        case 3 /* STATE_CARD_REVEAL */:
                            dashDirection++;
                            hoverIndex = 0;
                            if (dashDirection == 1 && branchUnlocked[1] == 1) {
                                String text = MathUtil.getText(164 + cameraTargetX);
                                initText(text, 512, 24);
                            } else {
                                String text = MathUtil.getText(173 + cameraTargetX);
                                initText(text, 512, 24);
                            }
                            subState = 1;
                            break;
                    }
                }
            }

        }

        if (phase == 2) {
            // The background frame goes into the back buffer only on the first draw after setup;
            // the buffer is then copied to the screen every frame.
            if (sprites[1] != null) {
                if (paused2) {
                    MathUtil.setTarget(MathUtil.getBufferGraphics());
                    sprites[1].drawFrame(MathUtil.screen, 1, 0, 400, 240, 0);
                    MathUtil.setTarget((Graphics) null);
                }
                if (GameConfig.useAlphaFill) {
                    MathUtil.drawImageEx(MathUtil.screen, MathUtil.getBuffer(), 0, 0, 20, false);
                } else {
                    MathUtil.drawImage(MathUtil.screen, MathUtil.getBuffer(), 0, 0, 20);
                }
                paused2 = false;
            }

            sprites[5].setStyle(0);

            sprites[11].drawFrame(MathUtil.screen, comboTimer, 0, 142, 50, 0);

            sprites[5].setStyle(4);
            // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so the title is centred on x 472.
            sprites[5].drawString(MathUtil.screen, currentText, 472, 48, 17);

            sprites[5].setStyle(0);
            sprites[12].drawFrame(MathUtil.screen, 0, 0, CARD_BACK_X, CARD_BACK_Y, 0);

            if (GameConfig.useAlphaFill) {
                MathUtil.setAlphaColor(BAND_COL);
                MathUtil.fillAlphaRect(MathUtil.screen, 140, BAND_Y, 520, BAND_H);
            } else {
                drawClippedBand(MathUtil.screen, BAND_COL, 140, BAND_Y, 520, BAND_H);
            }

            sprites[4].setStyle(0);
            sprites[4].drawString(MathUtil.screen, MathUtil.getText(154), 144, 244, 20);

            String displayText;

            // The draw phase also advances the state, and its case 0 mirrors the update's, so text
            // is ready whichever phase runs first.
            switch (subState) {
                case 0:
                    displayText = MathUtil.getText(155 + cameraTargetX);
                    initText(displayText, 512, 24);
                    subState = 1;
                    break;

                case 1 /* STATE_TEXT_TYPEWRITER */:
                    Font f = sprites[4];
                    int n2 = 292;
                    int n3 = 144;
                    int n4 = textStyle;
                    int n5 = 20;
                    int n6 = 0;
                    Font font = f;
                    boolean done = false;

                    // Lays out the full text and copies its first 31 entries as reference widths
                    // for the partial line.
                    short[] currentWidths = f.layout(textValue, n4, -1);
                    short[] array5 = new short[31];
                    System.arraycopy(currentWidths, 0, array5, 0, array5.length);

                    // Full text shown: draw all of it, then wait fireLevel frames through
                    // pauseCounter.
                    if (charPos >= textValue.length()) {
                        font.drawText(MathUtil.screen, textValue, currentWidths, n3, n2, n6, 1000, n5);
                        if (pauseCounter >= fireLevel) {
                            done = true;
                        } else {
                            pauseCounter++;
                        }
                    } else {
                        // Each segment has 3 entries in wideLayout and 2 otherwise; the shift
                        // binds after the subtraction. With segCount 3, the width is at index 1 +
                        // 4 = 5, or 1 + 6 = 7 in wideLayout.
                        String lastChunk = textValue.substring(0, charPos);
                        currentWidths = font.layout(lastChunk, n4, -1);
                        int segCount = currentWidths[0];
                        short lastW;
                        if (GameConfig.wideLayout) {
                            lastW = segCount > 0 ? currentWidths[1 + (segCount - 1) * 3] : 0;
                        } else {
                            lastW = segCount > 0 ? currentWidths[1 + (segCount - 1 << 1)] : 0;
                        }
                        short fullW;
                        if (GameConfig.wideLayout) {
                            fullW = segCount > 0 ? array5[1 + (segCount - 1) * 3] : 0;
                        } else {
                            fullW = segCount > 0 ? array5[1 + (segCount - 1 << 1)] : 0;
                        }
                        // Keep the partial line no wider than it is in the full text
                        if (GameConfig.wideLayout) {
                            if (lastW > fullW) {
                                currentWidths[1 + (segCount - 1) * 3] = array5[1 + (segCount - 1) * 3];
                            }
                        } else if (lastW > fullW) {
                            currentWidths[1 + (segCount - 1 << 1)] = array5[1 + (segCount - 1 << 1)];
                        }
                        font.drawText(MathUtil.screen, lastChunk, currentWidths, n3, n2, n6, 1000, n5);
                        // The cap keeps the next substring call in range.
                        charPos += charStep;
                        if (charPos >= textValue.length()) {
                            charPos = textValue.length();
                        }
                    }
                    // Same transition the update phase runs when the key is pressed in state 1.
                    if (done) {
                        playSound(10, 1);
                        subState = 2;
                        cardFour.setPosition(CHOICE_CARD_X, CHOICE_CARD_Y);
                        cardFour.setAnimation(8, 1);
                    }
                    // Cards from earlier rounds stay visible: round 1 shows cardOne, round 2 shows
                    // cardOne and badgeSprite.
                    if (dashDirection == 1) {
                        cardOne.update();
                        cardOne.draw(MathUtil.spriteGraphics);
                    } else if (dashDirection == 2) {
                        cardOne.update();
                        cardOne.draw(MathUtil.spriteGraphics);

                        badgeSprite.update();
                        badgeSprite.draw(MathUtil.spriteGraphics);
                    }

                    break;
                case 2 /* STATE_CARD_SELECT */:
                    sprites[4].drawText(MathUtil.screen, textValue,
                            sprites[4].layout(textValue, textStyle, -1),
                            144, (292), 0, 1000, 20);

                    // The zoom moves one curve entry per draw frame and stops at the last entry.
                    hoverIndex++;
                    if (hoverIndex >= Tables.zoomCurve.length) {
                        hoverIndex = Tables.zoomCurve.length - 1;
                    }
                    cardFour.setScale(Tables.zoomCurve[hoverIndex]);
                    cardFour.update();
                    cardFour.draw(MathUtil.spriteGraphics);

                    if (dashDirection == 1) {
                        cardOne.update();
                        cardOne.draw(MathUtil.spriteGraphics);
                    } else if (dashDirection == 2) {
                        cardOne.update();
                        cardOne.draw(MathUtil.spriteGraphics);

                        badgeSprite.update();
                        badgeSprite.draw(MathUtil.spriteGraphics);
                    }
                    break;
                case 3:

                    sprites[4].drawText(MathUtil.screen, textValue,
                            sprites[4].layout(textValue, textStyle, -1),
                            144, (292), 0, 1000, 20);

                    cardFour.update();

                    // Cards revealed so far are drawn: round 0 up to cardOne, round 1 adds
                    // badgeSprite, round 2 adds cardThree.
                    if (dashDirection == 0) {
                        cardOne.update();
                        cardOne.draw(MathUtil.spriteGraphics);
                    } else if (dashDirection == 1) {
                        cardOne.update();
                        cardOne.draw(MathUtil.spriteGraphics);

                        badgeSprite.update();
                        badgeSprite.draw(MathUtil.spriteGraphics);
                    } else if (dashDirection == 2) {
                        cardOne.update();
                        cardOne.draw(MathUtil.spriteGraphics);

                        badgeSprite.update();
                        badgeSprite.draw(MathUtil.spriteGraphics);

                        cardThree.update();
                        cardThree.draw(MathUtil.spriteGraphics);
                    }
                    break;
            }

        }

        // Teardown zeroes the counters and drops the card sprites, so setup builds new ones on the
        // next visit.
        if (phase == 3) {
            int iCardClear = 0;

            for (iCardClear = 0; iCardClear < hitCounts.length; iCardClear++) {
                hitCounts[iCardClear] = 0;
                timers[iCardClear] = 0;
            }

            cardOne = null;
            badgeSprite = null;
            cardThree = null;
            cardFour = null;
        }
    }

    /**
     * Title screen: setup wraps text 61 to 160 px and calls saveProgress(2). Update consumes the
     * confirmed flag. Draw dims the back buffer and shows a centred title over a blinking line.
     */
    private static void handleMenu(int phase) {
        if (phase == 0) {
            setScroll(-1, -1, false);
            menuOffset = 0;
            difficulty = 61;
            titleKey = MathUtil.getText(61);
            currentText = sprites[5].wrap(titleKey, 160);
            sprites[5].prepare(currentText);
            currentLevel = Font.defaultHeight();
            introDone = true;
            active = true;
            frameDelay = 1;
            startTime = 0L;
            allowBack = true;
            saveProgress(2);
        }

        if (phase == 1) {
            // Clearing the flag first means action 4 is queued once for each confirmation.
            if (confirmed) {
                confirmed = false;
                livesLeft = 2;
                if (Platform.hasEnding()) {
                    endingFlag = true;
                }
                nextScreen = 25;
                queueAction(4);
            }
        }

        if (phase == 2 && active) {
            MathUtil.prepareFrame();
            if (GameConfig.useAlphaFill) {
                MathUtil.drawImageEx(MathUtil.screen, MathUtil.getBuffer(), 0, 0, 20, false);
                MathUtil.setAlphaColor(0xD0000000);
                // Dims the whole 800 × 480 screen over the copied buffer.
                MathUtil.fillAlphaRect(MathUtil.screen, 0, 0, 800, 480);
            } else {
                MathUtil.drawImage(MathUtil.screen, MathUtil.getBuffer(), 0, 0, 20);
                drawBand(MathUtil.screen, 0xD0000000);
            }
            MathUtil.setFillColor(0);
            // Black strip across the bottom 20 pixels, y 460 to 480.
            MathUtil.fillArea(0, 460, 800, 20);
            String title = MathUtil.getText(61);
            sprites[5].setStyle(0);
            textWidths = sprites[5].layout(title, 780, 0);
            // Anchor 3 is HCENTER | VCENTER, so the title centres on (400, 240).
            sprites[5].drawText(MathUtil.screen, title, textWidths, 400, 240, 0, 100, 3);
            if (isBlinkOn()) {
                sprites[5].setStyle(3);
                sprites[5].drawString(MathUtil.screen, MathUtil.getText(13), 400, 430, 3);
            }
        }
    }

    /**
     * Credits screen: text 218 gets the MIDlet-Version property from the application descriptor
     * inserted, then scrolls upward and starts over at the bottom.
     */
    private static void handleScroll(int phase) {
        switch (phase) {
            case 0:
                setScroll(-1, 0, false);

                String creditsText = MathUtil.getText(218);
                currentText = creditsText;
                creditsText = MathUtil.format(creditsText, MathUtil.midlet.getAppProperty("MIDlet-Version"));
                currentText = creditsText;

                // On an 800-pixel screen this gives 780, the same width the draw phase uses.
                int maxWidth = MathUtil.getWidth() - 20;
                textWidths = sprites[4].layout(creditsText, maxWidth, 0);

                // The text starts 32 pixels above the bottom edge.
                ammoCount = MathUtil.getHeight() - 32;
                lineHeight = textWidths[0];
                scrollStep = 4;
                if (autoFire) {
                    playSound(0, 0);
                } else {
                    playSound(0, 1);
                }
                paused2 = true;
                break;

            case 1: // Update & input
                introDone = true;
                // Mask 32768 leaves the screen through action 18 and sets flagY.
                if (queryKeys(1, 32768)) {
                    playSound(12, 1);
                    flagY = true;
                    queueAction(18);
                }

                int totalLines = sprites[4].getHeight() + sprites[4].getSpacing() + 1;
                // With totalLines 20 and lineHeight 30, the threshold is 480 - 600 - 460 = -580;
                // the text moves up scrollStep pixels per update until it reaches that y, then
                // jumps back to the bottom.
                if (ammoCount > 480 - totalLines * lineHeight - 460) {
                    ammoCount -= scrollStep;
                } else {
                    ammoCount = MathUtil.getHeight() - 32;
                }
                return;

            case 2: // Draw
                drawBackground();
                textWidths = sprites[4].layout(currentText, 780, 0);
                sprites[4].setStyle(0);
                // Anchor 17 is HCENTER | TOP, so lines are centred on x 400 from y = ammoCount.
                sprites[4].drawText(MathUtil.screen, currentText, textWidths, 400, ammoCount, 0, 999, 17);
                MathUtil.setClip(MathUtil.screen, 0, 0, 800, 480);
                // Clip is reset to the full screen, then a gradient covers the bottom 120 pixels
                // from y 360.
                MathUtil.fillGradient(0, 360, 800, 120, -15448996, 0, 16);
                return;

            case 4: // Reset scroll speed
                // Phase 4 releases the keys and puts the scroll speed back to 4.
                MathUtil.releaseKeys();
                scrollStep = 4;
                return;
        }
    }

    /**
     * Draws an actor's current frame as a recoloured silhouette: with color2 other than -2, inner
     * pixels get color1 and edge pixels get color2. With only color1 other than -2, the shape is
     * filled with color1; with both -2, the colours are left as they are. Returns early if there
     * is no animation.
     */
    public static void drawSprite(Graphics g, Actor object, int color1, int color2, int yPos) {
        if (object == null || object.anim == null) {
            return;
        }

        int frame = object.anim.getData().getFrame(object.getAnimationId(), object.getFrameIndex());
        int cx = object.anim.getData().getFrameWidth(frame);
        int cy = object.anim.getData().getFrameHeight(frame);
        int imageCorX = object.anim.getData().getOffsetX(object.getAnimationId(), object.getFrameIndex());
        int imageCorY = object.anim.getData().getOffsetY(object.getAnimationId(), object.getFrameIndex());
        // Flag bits 1 and 2 mirror the frame horizontally and vertically, so the offsets change
        // sign.
        if ((object.anim.flags & 1) != 0) {
            imageCorX = -imageCorX;
        }
        if ((object.anim.flags & 2) != 0) {
            imageCorY = -imageCorY;
        }
        int boundingCorX = object.anim.getData().getBoundsX(frame);
        int boundingCorY = object.anim.getData().getBoundsY(frame);
        if ((object.anim.flags & 1) != 0) {
            // Under a mirror the bounds move to the other side of the frame: bounds x 5 with width
            // 20 becomes -25.
            boundingCorX = -boundingCorX - cx;
        }
        if ((object.anim.flags & 2) != 0) {
            boundingCorY = -boundingCorY - cy;
        }
        int[] rgbData3 = new int[cx * cy];
        int[] rgbData2;
        // The transform flags depend on the draw path: the alpha path adds bit 4, and also bits 1
        // and 2 when no flags are set; the other path passes the flags unchanged.
        if (GameConfig.useAlphaFill) {
            if (object.anim.flags == 0) {
                rgbData2 = Font.transform(object.anim.getData().getPixels(frame, rgbData3), cx, cy, object.anim.flags | 1 | 2 | 4);
            } else {
                rgbData2 = Font.transform(object.anim.getData().getPixels(frame, rgbData3), cx, cy, object.anim.flags | 4);
            }
        } else {
            rgbData2 = Font.transform(object.anim.getData().getPixels(frame, rgbData3), cx, cy, object.anim.flags);
        }
        // Copied back so the neighbour tests below read the transformed pixels.
        System.arraycopy(rgbData2, 0, rgbData3, 0, rgbData3.length);

        int tmp_i = 0;
        for (int y = 0; y < cy; y++) {
            for (int x = 0; x < cx; x++) {
                // Treat the key colours as transparent
                if ((rgbData3[tmp_i] & 0xFFFFFF) == 0x930093 || (rgbData3[tmp_i] & 0xFFFFFF) == 0x940094) {
                    rgbData3[tmp_i] = 0xFF00FF;
                }
                // Pixels already equal to 0xFF00FF count as transparent and keep that value.
                if ((rgbData3[tmp_i] & 0xFFFFFF) != 0xFF00FF) {
                    // Left and upper neighbours were converted earlier in this row-order scan, but
                    // right and lower ones still hold raw key colours, so those two are also
                    // compared against 0x930093 and 0x940094. Any non-transparent pixel on the
                    // outer border always counts as an edge.
                    if (color2 != -2) {
                        // Interior pixels get color1, edge pixels get color2
                        if (y != 0 && x != 0 && x < cx - 1 && y < cy - 1
                                && (rgbData3[(x - 1) + y * cx] & 0xFFFFFF) != 0xFF00FF
                                && (rgbData3[x + (y - 1) * cx] & 0xFFFFFF) != 0xFF00FF
                                && (rgbData3[(x + 1) + y * cx] & 0xFFFFFF) != 0xFF00FF
                                && (rgbData3[x + (y + 1) * cx] & 0xFFFFFF) != 0xFF00FF
                                && (rgbData3[(x + 1) + y * cx] & 0xFFFFFF) != 0x930093
                                && (rgbData3[x + (y + 1) * cx] & 0xFFFFFF) != 0x930093
                                && (rgbData3[(x + 1) + y * cx] & 0xFFFFFF) != 0x940094
                                && (rgbData3[x + (y + 1) * cx] & 0xFFFFFF) != 0x940094) {
                            rgbData3[tmp_i] = color1;
                        } else {
                            rgbData3[tmp_i] = color2;
                        }
                    } else if (color1 != -2) {
                        rgbData3[tmp_i] = color1;
                    }
                }
                tmp_i++;
            }
        }
        if (GameConfig.useAlphaFill) {
            // Positions carry 8 fraction bits: posX 5120 gives x 20, before the frame offsets are
            // added and viewX is subtracted.
            MathUtil.drawRgb(g, rgbData3, 0, cx, (object.posX >> 8) + imageCorX + boundingCorX - viewX, (object.posY >> 8) + imageCorY + boundingCorY - viewY, cx, cy, true);
            return;
        }
        // processAlpha is true, so pixels are drawn with their alpha bytes.
        g.drawRGB(rgbData3, 0, cx, (object.posX >> 8) + imageCorX + boundingCorX - viewX, (object.posY >> 8) + imageCorY + boundingCorY - viewY, cx, cy, true);
    }

    /**
     * Builds a new sprite array of promptCount entries and starts the prompt sequence. With
     * randomize, every key is drawn from randomRange(0, 9); otherwise entries of -1 keep a null
     * sprite. Animation 47 + key shows each prompt unless Actor.hidePrompts is set.
     */
    public static void initPrompts(int x, int y, boolean randomize) {
        if (promptSprites != null || promptSprites != null && promptSprites.length < promptCount) {
            promptSprites = null;
        }
        promptSprites = new Sprite[promptCount];
        for (int i = 0; i < promptCount; i++) {
            if (randomize) {
                promptKeys[i] = MathUtil.randomRange(0, 9);
            } else if (promptKeys[i] == -1) {
                continue;
            }
            promptIndex = 0;
            promptX = x;
            promptY = y;
            promptActive = true;
            promptSprites[i] = new Sprite(effectSheets[6], x, y);
            if (!Actor.hidePrompts) {
                promptSprites[i].setAnimation(47 + promptKeys[i], -1);
            }
        }
    }

    public static int pollPrompts() {
        return updatePrompts(false);
    }

    /**
     * Returns 1 once every prompt has been pressed in order, 2 once a failure animation has
     * finished, and 0 while waiting. A correct press breaks out of the labelled block, which skips
     * the failure step.
     */
    public static int updatePrompts(boolean skipInput) {
        handleInput: {
            if (canAdvance() || skipInput) {
                if (!skipInput && promptIndex < promptCount) {
                    // Some single-bit masks are widened to also accept a second bit; for example
                    // key 2 gives 4, which becomes 1028 (4 + 1024).
                    int keyMask = 1 << promptKeys[promptIndex];
                    // Some prompt keys also accept an alternative key code
                    switch (keyMask) {
                        case 4:
                            keyMask = 1028;
                            break;
                        case 16:
                            keyMask = 4112;
                            break;
                        case 32:
                            keyMask = 16416;
                            break;
                        case 64:
                            keyMask = 8256;
                            break;
                        case 256:
                            keyMask = 2304;
                            break;
                        default:
                            break;
                    }
                    if (queryKeys(1, keyMask)) {
                        // The last correct press ends the sequence at once.
                        if (++promptIndex >= promptCount) {
                            promptActive = false;
                            return 1;
                        }
                        break handleInput;
                    }
                }
                // When an advance is allowed but the expected key is not reported, or skipInput is
                // set, the current prompt plays failure animation 57 + key once.
                if (promptSprites != null && promptIndex < promptCount && promptSprites[promptIndex] != null && !Actor.hidePrompts) {
                    promptSprites[promptIndex].setAnimation(57 + promptKeys[promptIndex], 1);
                }
            }
        }
        // Any prompt whose failure animation has finished ends the sequence with result 2.
        for (int i = 0; i < promptCount; i++) {
            if (promptSprites != null && promptSprites[i] != null && promptSprites[i].getAnimation() >= 57 && promptSprites[i].isFinished()) {
                promptActive = false;
                return 2;
            }
        }
        return 0;
    }

    /**
     * Resets everything initPrompts set up, and Actor.promptTimer as well.
     */
    public static void clearPrompts() {
        promptSprites = null;
        promptActive = false;
        promptIndex = 0;
        Actor.promptTimer = 0;
    }

    public static void startEffect(int dialogId, int skillIndex) {
        // A fixed 40 goes in the third argument and false in the fourth.
        startDialog(dialogId, skillIndex, 40, false);
    }

    public static void startCountdown(int dialogId, int skillLevel) {
        // A skillLevel outside 1 to 10000 marks the active skill finished straight away.
        startDialog(dialogId, 4, skillLevel, true);
        if (skillLevel <= 0 || skillLevel > 10000) {
            if (activeSkill != null) {
                activeSkill.finished = true;
            }
        }
    }

}
