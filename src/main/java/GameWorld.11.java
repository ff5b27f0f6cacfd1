/*
 * Draws the in-game HUD and handles stage completion. drawGameScreen draws the health, weapon and
 * ammo displays and the countdown gauge from the player's stats. drawPopups animates floating "+N"
 * pickup notices. drawSmallNumber and drawLargeNumber draw numbers as digit frames. handleState
 * scores the three goals of the finished stage from the counters in timers and saves progress as
 * if the next stage had been reached. Everything here shares static fields, and handleState and
 * handlePhase expect phase 0 to run before the later phases.
 */
import javax.microedition.lcdui.Graphics;

public final class GameWorld
        extends MathUtil
        implements Tickable {
    static boolean enabled = true;
    private static boolean paused = false;
    private static boolean paused2 = false;
    public static int state;
    private static int menuState;
    public static int cameraTargetX;
    static int cameraY;
    static boolean attackFlag;
    /**
     * Popup slots: popupValues holds each slot's icon frame, with -1 meaning the slot is free. The
     * parallel arrays below hold that slot's animation counters and are all sized 10 by
     * initPopups.
     */
    static int[] popupValues;
    static int[] popupCounts;
    static int[] popupY;
    static int[] hpTable;
    static int[] mpTable;
    /**
     * Per-popup value passed as the last argument to drawText. It rises from 100 to 160, holds
     * while hpTable counts down, then falls back to 100.
     */
    private static int[] heightMap;
    public static final int[] levelTypes;
    private static int fadeLevel;
    /**
     * Used as the state of updateMessage: 0 starts the hint, 2 animates it, and -1 means it is
     * finished.
     */
    static int bestScore;
    private static Sprite menuSprite;
    private static String hintText;
    private static int hintTimer;
    private static int previousLevel;
    private static int depth;
    public static Font[] sprites;
    public static Sprite backdrop;
    public static Font[] enemySprites;
    private static int ammoCount;
    private static int bonusTimer;
    private static int lastSelection;
    private static int hoveredItem;
    private static boolean dirty;
    static PlayerActor player;
    public static Hud2 hud;
    public static Actor baseEntity;
    public static Skill activeSkill;
    public static int coinCount;
    public static int diamondCount;
    private static Sprite currentButton;
    public static int level;
    private static int lastPage;
    public static DialogLine dialog;
    private static int[] levelOrder;
    /**
     * Goal count per stage. Each entry is the sum of that stage's three flags in columnsB.
     */
    private static int[] columnsA;
    /**
     * Three goal flags per stage at index stage*3+goal. handleState only ever sets these flags, so
     * a goal once met stays recorded.
     */
    private static int[] columnsB;
    public static final int[] armorIds;
    private static int stageCount;
    private static int[] branchUnlocked;
    static int[] timers;
    public static boolean endingFlag;
    private static boolean confirmed;
    static boolean redrawPending;
    private static boolean inputBlocked;
    private static boolean menuOpened;

    /**
     * Draws one of two HUD layouts. In state four it draws the timed gauge view and always returns
     * early. Otherwise it draws the health bar, weapon icon, ammo counts and charge bar.
     */
    private static void drawGameScreen(Graphics graphics) {
        Font labelFont;
        int textId;
        String string;
        int barY;
        short posX;
        int labelY;
        if (GameWorld.isStateFour()) {
            if (Hud2.barVisible) {
                Hud.drawLayer(11);
                // The bar is 132 px wide when full, for example values[3]=50 and values[8]=200
                // give 33 px.
                MathUtil.fillRect(Hud.partX(11, 2), Hud.partY(11, 2), 132 * hud.values[3] / hud.values[8], 14);
                Hud.drawLayer(16);
                // Every partial-width fillRect here is followed by a call covering the whole 800
                // by 480 screen before other drawing goes on. Keep these pairs together when
                // moving code.
                MathUtil.fillRect(0, 0, 800, 480);
            }
            Hud.drawLayer(14);
            int gaugeX = Hud.partX(14, 0);
            int gaugeY = Hud.partY(14, 0);
            if (!player.active2) {
                // Decrements a shared timer as a side effect of drawing, so it ticks once per
                // drawn frame while active2 is false.
                --Actor.hudTimer;
                sprites[13].drawFrame(graphics, 51, 0, gaugeX, gaugeY, 0);
                enemySprites[6].drawFrame(graphics, 90, 0, gaugeX + 25, gaugeY, 0);
            } else {
                // The gauge spans 95 px at gaugeValue 240, so a gaugeValue of 120 gives 47 px.
                MathUtil.fillRect(gaugeX, gaugeY, 95 * Actor.gaugeValue / 240, 22);
                sprites[13].drawFrame(graphics, 51, 0, gaugeX, gaugeY, 0);
                MathUtil.fillRect(0, 0, 800, 480);
            }
            // Because && binds tighter than ||, this reads as (activeSkill != null && attackFlag)
            // || dialog != null.
            boolean blocked = activeSkill != null && attackFlag || dialog != null;
            if (blocked) {
                player.cameraLocked = false;
                return;
            }
            if (Actor.countdown <= 0) {
                return;
            }
            posX = Hud.partX(13, 0);
            short timerY = Hud.partY(13, 0);
            if (player.cameraLocked && menuState != 12 && player.canMove) {
                if (PlayerActor.paused) {
                    if ((System.currentTimeMillis() & 0x200L) != 0) {
                        // Frame 1 shows on every third frame and frame 0 on the others, giving a
                        // flicker.
                        if (MathUtil.frameCounter % 3 != 0) {
                            sprites[16].drawFrame(graphics, 2, 0, 735, 395, 0);
                        } else {
                            sprites[16].drawFrame(graphics, 2, 1, 735, 395, 0);
                        }
                    }
                    Hud.drawLayer(13);
                    if (MathUtil.frameCounter % 3 != 0) {
                        sprites[13].drawFrame(graphics, 42, 0, posX, timerY, 0);
                    } else {
                        sprites[13].drawFrame(graphics, 41, 0, posX, timerY, 0);
                    }
                } else {
                    if (MathUtil.frameCounter % 3 != 0) {
                        sprites[16].drawFrame(graphics, 2, 0, 735, 395, 0);
                    } else {
                        sprites[16].drawFrame(graphics, 2, 1, 735, 395, 0);
                    }
                    Hud.drawLayer(13);
                    if (MathUtil.frameCounter % 3 != 0) {
                        sprites[13].drawFrame(graphics, 42, 0, posX, timerY, 0);
                    } else {
                        sprites[13].drawFrame(graphics, 41, 0, posX, timerY, 0);
                    }
                }
            } else {
                Font icons = sprites[13];
                int frame = icons.frameId(40, 0);
                int frameW = icons.frameWidth(frame);
                int frameH = icons.frameHeight(frame);
                Hud.drawLayer(13);
                // The countdown is scaled against 140, so a countdown of 70 fills half the icon
                // frame's width.
                MathUtil.fillRect(posX, timerY, frameW * Actor.countdown / 140, frameH);
                sprites[13].drawFrame(graphics, 41, 0, posX, timerY, 0);
                MathUtil.fillRect(0, 0, 800, 480);
            }
            return;
        }
        if (PlayerActor.leftHeld && baseEntity != null) {
            Hud.drawLayer(11);
            MathUtil.fillRect(Hud.partX(11, 2), Hud.partY(11, 2), 132 * baseEntity.stats[2] / 1000, 14);
            Hud.drawLayer(16);
        } else {
            Hud.drawLayer(9);
            posX = Hud.partX(9, 1);
            labelY = Hud.partY(9, 1);
            sprites[4].setPalette(6);
            // isStateFour() is always false here because that branch has already returned, so text
            // 106 appears only when cameraTargetX is 5.
            if (!GameWorld.isStateFour() && GameWorld.cameraTargetX != 5) {
                labelFont = sprites[4];
                textId = 105;
                string = MathUtil.getString(textId);
                labelFont.drawText(graphics, string, posX, labelY, 20);
            } else {
                labelFont = sprites[4];
                textId = 106;
                string = MathUtil.getString(textId);
                labelFont.drawText(graphics, string, posX, labelY, 20);
            }
            // Health is scaled to 132 px, for example stats[3]=30 of stats[2]=120 gives 33 px.
            MathUtil.fillRect(Hud.partX(9, 2), Hud.partY(9, 2), 132 * player.stats[3] / player.stats[2], 14);
            Hud.drawLayer(16);
            MathUtil.fillRect(0, 0, 800, 480);
            // The full-screen call just above has already run, so returning here and below needs
            // no further reset.
            if (player.actionType == 9 || player.actionType == 34) return;
            if (GameWorld.isStateSix()) {
                return;
            }
            int countX = Hud.partX(12, 1);
            int countY = Hud.partY(12, 1);
            int iconX = Hud.partX(12, 0);
            int iconY = Hud.partY(12, 0);
            // When any of these holds, the icon and counter move to layer 9's parts 5 and 6
            // instead of layer 12's.
            if (player.currentStep == 2 || !player.canSwitchWeapon() || player.prevState == -1 || player.aiming || player.actionType == 34) {
                iconX = Hud.partX(9, 5);
                iconY = Hud.partY(9, 5);
                countX = Hud.partX(9, 6);
                countY = Hud.partY(9, 6);
            }
            if (player.currentStep != -1) {
                // A pending backdrop animation plays at the icon spot until it finishes. It is
                // then dropped, and the plain icon is drawn on later frames.
                if (backdrop != null) {
                    if (backdrop.isFinished()) {
                        backdrop = null;
                    } else {
                        backdrop.setPosition(iconX, iconY);
                        backdrop.advance(MathUtil.frameDelta);
                        backdrop.animate();
                    }
                } else {
                    if (player.currentStep != 0 || player.actionType != 3) {
                        // frameBuffer holds 7 entries per step, and entry 5 is the icon frame, so
                        // currentStep 2 reads index 19.
                        sprites[13].drawFrame(graphics, PlayerActor.frameBuffer[player.currentStep * 7 + 5], 0, iconX, iconY, 0);
                    }
                    if (player.stats[10] == 0) {
                        if ((player.stats[11] == 0 || player.currentStep == 0) && GameWorld.isBlinkOn()) {
                            sprites[13].drawFrame(graphics, 39, 0, iconX - 15, iconY, 0);
                        }
                    }
                }
            }
            // This block runs when the counts are non-zero, when there is no step, or during the
            // blink phase, so an empty count flashes.
            if (player.currentStep == -1 || player.stats[10] != 0 || player.stats[11] != 0 || GameWorld.isBlinkOn()) {
                if (player.currentStep == 0) {
                    if (player.actionType == 3) {
                        sprites[13].drawFrame(graphics, 45, 0, iconX, iconY, 0);
                        if (player.stats[11] != 0) {
                            Font icons = sprites[13];
                            int frame = icons.frameId(45, 0);
                            int frameW = icons.frameWidth(frame);
                            int frameH = icons.frameHeight(frame);
                            // The fill grows leftward from iconX - frameW in proportion to
                            // stats[10]/stats[11].
                            MathUtil.fillRect(iconX - frameW, iconY, frameW * player.stats[10] / player.stats[11], frameH);
                            sprites[13].drawFrame(graphics, 46, 0, iconX, iconY, 0);
                            MathUtil.fillRect(0, 0, 800, 480);
                        }
                    }
                } else {
                    if (player.animation.frameIndex() == 81) return;
                    if (player.animation.frameIndex() == 80) return;
                    // Lays out "current / max". Current is at countX, frame 19 is at +20 and max
                    // is at +30. Frame 7 replaces max when stats[11] is -1 or the step is 2.
                    GameWorld.drawSmallNumber(graphics, player.stats[10], countX, countY);
                    if (player.stats[11] == -1 || player.currentStep == 2) {
                        sprites[13].drawFrame(graphics, 7, 0, countX + 30, countY, 0);
                    } else {
                        GameWorld.drawSmallNumber(graphics, player.stats[11], countX + 30, countY);
                    }
                    sprites[13].drawFrame(graphics, 19, 0, countX + 20, countY, 0);
                }
            }
            if (player.stats[16] > 0) {
                sprites[13].drawFrame(graphics, 5, 0, Hud.partX(9, 3), Hud.partY(9, 3), 0);
                GameWorld.drawSmallNumber(graphics, player.stats[16], Hud.partX(9, 4), Hud.partY(9, 4));
            }
            if (!player.canTakeInput()) return;
            Hud.drawPart(15, 1);
            Hud.drawPart(15, 2);
            int barX = Hud.partX(15, 2);
            barY = Hud.partY(15, 2);
            // stats[21] runs on a scale of 10, drawn as 100 px, so 7 gives 70 px. At 10 or more,
            // frame 52 alternates with 51 on even frames.
            MathUtil.fillRect(barX, barY, 100 * player.stats[21] / 10, 22);
            if (player.stats[21] < 10 || MathUtil.frameCounter % 2 != 0) {
                sprites[13].drawFrame(graphics, 51, 0, barX, barY, 0);
            } else {
                sprites[13].drawFrame(graphics, 52, 0, barX, barY, 0);
            }
        }
        MathUtil.fillRect(0, 0, 800, 480);
    }

    /**
     * Allocates and resets all ten popup slots. It must run before drawPopups, which reads these
     * arrays.
     */
    private static void initPopups() {
        popupValues = new int[10];
        popupCounts = new int[10];
        popupY = new int[10];
        heightMap = new int[10];
        hpTable = new int[10];
        mpTable = new int[10];
        int n = 0;
        while (n < 10) {
            GameWorld.popupCounts[n] = 1;
            GameWorld.popupValues[n] = -1;
            GameWorld.heightMap[n] = 100;
            GameWorld.hpTable[n] = 5;
            GameWorld.mpTable[n] = 12;
            GameWorld.popupY[n] = 240;
            ++n;
        }
    }

    // Floating "+N" popups: each rises, holds for a while, then disappears.
    private static void drawPopups(Graphics graphics) {
        // Each active slot rises 6 px per frame from y 240 to 120, which takes 20 frames. It then
        // holds for 12 frames, counted by mpTable, before the slot is freed.
        int holding;
        int i = 0;
        while (i < GameWorld.popupValues.length) {
            holding = 0;
            if (GameWorld.player.carried != null) {
                // A popup is hidden while the player carries an actor of kind 23.
                holding = ((Actor) GameWorld.player.carried).kind == 23 ? 1 : 0;
            }
            if (GameWorld.popupValues[i] != -1 && GameWorld.state == 17 && holding == 0 && !Actor.frozen) {
                if (GameWorld.isStateSix()) {
                    // In state six only popup 13 is shown. The return also skips every later slot
                    // for this frame.
                    if (GameWorld.popupValues[i] != 13)
                        return;
                }
                Font popupFont = enemySprites[9];
                popupFont.drawFrame(graphics, GameWorld.popupValues[i], 0, 380, GameWorld.popupY[i], 0);
                GameWorld.sprites[4].setPalette(0);
                // Traced: heightMap goes 100 to 160 in 6 frames. hpTable then drops from 5 to -1
                // while heightMap holds, and the value falls 10 per frame back to the 100 floor.
                if (GameWorld.heightMap[i] < 160 && GameWorld.hpTable[i] > 0) {
                    GameWorld.heightMap[i] += 10;
                }
                if (GameWorld.heightMap[i] >= 160) {
                    --GameWorld.hpTable[i];
                }
                if (GameWorld.hpTable[i] <= 0) {
                    GameWorld.heightMap[i] -= 10;
                }
                if (GameWorld.heightMap[i] < 100) {
                    GameWorld.heightMap[i] = 100;
                }
                String digits = "";
                if (GameWorld.popupCounts[i] > 10) {
                    digits = digits + GameWorld.popupCounts[i] / 10;
                }
                digits = digits + GameWorld.popupCounts[i] % 10;
                // The text shows the full count, for example " + 12", centred half the icon's
                // width right of x 380.
                String popupText = " + " + GameWorld.popupCounts[i];
                int textX = 380 + popupFont.frameWidth(popupFont.frameId(GameWorld.popupValues[i], 0)) / 2;
                GameWorld.sprites[4].drawText(graphics, popupText, textX, GameWorld.popupY[i], 36, GameWorld.heightMap[i]);
                if (GameWorld.popupY[i] > 120) {
                    GameWorld.popupY[i] -= 6;
                } else {
                    --GameWorld.mpTable[i];
                }
                if (GameWorld.mpTable[i] <= 0) {
                    GameWorld.popupValues[i] = -1;
                }
            } else {
                // Inactive slots, or slots hidden by the conditions above, restart from y 240 with
                // fresh counters. heightMap is not reset here. Slot 9 resets its count to 0 and
                // the others to 1.
                GameWorld.popupY[i] = 240;
                GameWorld.mpTable[i] = 12;
                GameWorld.hpTable[i] = 5;
                if (i == 9) {
                    GameWorld.popupCounts[i] = 0;
                } else {
                    GameWorld.popupCounts[i] = 1;
                }
            }
            ++i;
        }
    }

    /**
     * A small state machine on bestScore. Case 0 builds the hint sprite and text, and with
     * hintTimer at 0 the code below moves it straight to 2 in the same call. Case 2 animates and
     * draws the hint until the sprite finishes, then sets -1. From then on the default case
     * returns at once.
     */
    private static void updateMessage() {
        Font font = sprites[13];
        switch (bestScore) {
            case 0: {
                hintText = MathUtil.getString(104);
                sprites[4].setText(hintText);
                menuSprite = new Sprite(font, 0, 0);
                menuSprite.setOffset(33, 2);
                menuSprite.setPosition(30, 140);
                hintTimer = 0;
                bestScore = 1;
                break;
            }
            case 1: {
                break;
            }
            case 2: {
                if (!menuSprite.isFinished()) {
                    menuSprite.advance(MathUtil.frameDelta);
                    menuSprite.animate();
                    sprites[4].setPalette(0);
                    hintText = MathUtil.getString(104);
                    sprites[4].drawText(screen, hintText, 4, 180, 6);
                    return;
                }
                hintTimer = 0;
                bestScore = -1;
            }
            default:
                return;
        }
        // A negative hintTimer delays the move to state 2, counting up by one per call.
        if (hintTimer < 0) {
            ++hintTimer;
            return;
        }
        bestScore = 2;
    }

    /**
     * Digit frames are 9 plus the digit, each 10 px apart. Negative values draw as 0, and at least
     * two digits are always drawn, so 7 gives frames 9 and 16. The hundreds digit is kept when
     * thousands were drawn, so 1005 gives 1, 0, 0, 5.
     */
    private static void drawSmallNumber(Graphics graphics, int number, int left, int top) {
        int digitWidth = 20;
        int y = top;
        int x = left;
        int value = number;
        Graphics g = graphics;
        if (value < 0) {
            value = 0;
        }
        Font s = sprites[13];
        int thousands = 0;
        if (value >= 1000) {
            thousands = value / 1000;
            s.drawFrame(g, 9 + thousands, 0, x, y, 0);
            x += digitWidth / 2;
            value %= 1000;
        }
        if (value >= 100 || thousands > 0) {
            s.drawFrame(g, 9 + value / 100, 0, x, y, 0);
            x += digitWidth / 2;
            value %= 100;
        }
        s.drawFrame(g, 9 + value / 10, 0, x, y, 0);
        x += digitWidth / 2;
        s.drawFrame(g, 9 + value % 10, 0, x, y, 0);
    }

    /**
     * Same layout as drawSmallNumber, with digit frames at 7 plus the digit and 20 px apart. For
     * example, 305 draws frames 10, 7 and 12 at x, x+20 and x+40. The suffix frame 17 then follows
     * at x+60.
     */
    private static void drawLargeNumber(Graphics graphics, int value, int x, int y, boolean withSuffix) {
        if (value < 0) {
            value = 0;
        }
        Font s = enemySprites[28];
        int thousands = 0;
        if (value >= 1000) {
            thousands = value / 1000;
            s.drawFrame(graphics, 7 + thousands, 0, x, y, 0);
            x += 20;
            value %= 1000;
        }
        if (value >= 100 || thousands > 0) {
            s.drawFrame(graphics, 7 + value / 100, 0, x, y, 0);
            x += 20;
            value %= 100;
        }
        s.drawFrame(graphics, 7 + value / 10, 0, x, y, 0);
        x += 20;
        s.drawFrame(graphics, 7 + value % 10, 0, x, y, 0);
        if (withSuffix) {
            int step = 20;
            s.drawFrame(graphics, 17, 0, x += step, y, 0);
        }
    }

    public static void drawGauge(Graphics gr, int x, int y, int max, int value) {
        // The band is value*100/max wide and starts 50 px left of x, so 30 of 60 gives 50 px. The
        // full-screen band afterwards undoes the limit.
        MathUtil.fillBand(gr, x - 50, 0, value * 100 / max, 480);
        enemySprites[6].drawFrame(gr, 104, 0, x, y, 0);
        MathUtil.fillBand(gr, 0, 0, 800, 480);
    }

    public static void startStage() {
        // Sounds and buffers are cleared before action 19 is queued, so the queued action starts
        // from an empty state.
        stopAllSounds();
        MathUtil.clearBuffers();
        queueAction(19);
    }

    /**
     * Phase 0 scores and saves the finished stage and loads its assets. Phase 1 is the per-tick
     * update, and phase 2 draws the result screen.
     */
    private void handleState(int phase) {
        int index;
        if (phase == 0) {
            previousLevel = 1;
            releaseResources();
            MathUtil.resetPalette();
            MathUtil.resetState();
            int stage = GameWorld.cameraTargetX;
            // The first goal always counts; the other two depend on the stage's counters.
            stageCount = 0;
            branchUnlocked[0] = 0;
            branchUnlocked[1] = 0;
            branchUnlocked[2] = 0;
            // stageCount ends between 1 and 3, matching the flags set in branchUnlocked.
            stageCount = 1;
            branchUnlocked[0] = 1;
            // Each stage tests two counters in timers, either against a minimum or for zero. For
            // example, stage 0 with timers[1]=30 and timers[3]=4 unlocks only goal 1, so
            // stageCount is 2.
            switch (stage) {
                case 0: {
                    if (timers[1] >= 25) {
                        branchUnlocked[1] = 1;
                        ++stageCount;
                    }
                    if (timers[3] >= 10) {
                        branchUnlocked[2] = 1;
                        ++stageCount;
                    }
                    break;
                }
                case 1: {
                    if (timers[6] == 0) {
                        branchUnlocked[1] = 1;
                        ++stageCount;
                    }
                    if (timers[1] >= 25) {
                        branchUnlocked[2] = 1;
                        ++stageCount;
                    }
                    break;
                }
                case 2: {
                    if (timers[5] == 0) {
                        branchUnlocked[1] = 1;
                        ++stageCount;
                    }
                    if (timers[7] == 0) {
                        branchUnlocked[2] = 1;
                        ++stageCount;
                    }
                    break;
                }
                case 3: {
                    if (timers[3] >= 10) {
                        branchUnlocked[1] = 1;
                        ++stageCount;
                    }
                    if (timers[5] == 0) {
                        branchUnlocked[2] = 1;
                        ++stageCount;
                    }
                    break;
                }
                case 4: {
                    if (timers[4] >= 35) {
                        branchUnlocked[1] = 1;
                        ++stageCount;
                    }
                    if (timers[7] == 0) {
                        branchUnlocked[2] = 1;
                        ++stageCount;
                    }
                    break;
                }
                case 5: {
                    if (timers[1] >= 10) {
                        branchUnlocked[1] = 1;
                        ++stageCount;
                    }
                    if (timers[6] == 0) {
                        branchUnlocked[2] = 1;
                        ++stageCount;
                    }
                    break;
                }
                case 6: {
                    if (timers[3] >= 5) {
                        branchUnlocked[1] = 1;
                        ++stageCount;
                    }
                    if (timers[8] >= 25) {
                        branchUnlocked[2] = 1;
                        ++stageCount;
                    }
                    break;
                }
                case 7: {
                    if (timers[3] >= 5) {
                        branchUnlocked[1] = 1;
                        ++stageCount;
                    }
                    if (timers[1] >= 20) {
                        branchUnlocked[2] = 1;
                        ++stageCount;
                    }
                    break;
                }
                case 8: {
                    if (timers[6] == 0) {
                        branchUnlocked[1] = 1;
                        ++stageCount;
                    }
                    if (timers[1] >= 20) {
                        branchUnlocked[2] = 1;
                        ++stageCount;
                    }
                }
            }
            columnsB[stage * 3 + 0] = 1;
            int branch = 1;
            while (branch < 3) {
                if (branchUnlocked[branch] != 0) {
                    columnsB[stage * 3 + branch] = 1;
                }
                ++branch;
            }
            // Since flag 0 is always set, each scored stage's total is 1 to 3.
            columnsA[stage] = columnsB[stage * 3 + 0] + columnsB[stage * 3 + 1] + columnsB[stage * 3 + 2];
            // Save as if the next stage were reached, then restore the current values.
            int savedTarget = cameraTargetX;
            int savedDepth = 0;
            savedDepth = depth;
            index = 0;
            // Moves cameraTargetX to the entry after the current one in levelOrder. If the current
            // stage is last or not listed, it stays unchanged.
            while (index < levelOrder.length - 1) {
                if (cameraTargetX == levelOrder[index]) {
                    cameraTargetX = levelOrder[index + 1];
                    break;
                }
                ++index;
            }
            // depth becomes one past the next stage, capped at levelTypes.length.
            if (cameraTargetX >= depth) {
                depth = cameraTargetX + 1;
                if (depth > levelTypes.length) {
                    depth = levelTypes.length;
                }
            }
            // The save sees the advanced target and depth. lastPage keeps the next stage, and the
            // two values are then put back as they were.
            saveProgress(2);
            lastPage = cameraTargetX;
            depth = savedDepth;
            cameraTargetX = savedTarget;
            MathUtil.loadImage("/12");
            sprites[1] = loadSprite(1, 1, false, false);
            MathUtil.clearFlags();
            Hud.setLayerFont(1, sprites[1]);
            // Clearing both selections to -1 means no item counts as hovered or chosen yet.
            hoveredItem = -1;
            lastSelection = -1;
            dirty = false;
        }
        if (phase == 1) {
            // previousLevel starts at 1, so the second phase-1 call takes it to -1 and plays sound
            // 7 once. Later calls skip this block.
            if (previousLevel >= 0) {
                --previousLevel;
                if (previousLevel < 0) {
                    int soundId = 7;
                    playSound(7, 1);
                }
            }
            // This is true once fadeLevel reaches 3, since 300 > 255 while 200 is not.
            if (fadeLevel * 100 > 255) {
                queueAction(21);
            }
            String counterText = " s_stateFrameCounter = " + fadeLevel;
        }
        if (phase == 2) {
            if (GameConfig.fastMode) {
                MathUtil.drawBackdrop(screen, MathUtil.currentImage(), 0, 0, 20, false);
            } else {
                MathUtil.drawBackdrop(screen, MathUtil.currentImage(), 0, 0, 20);
            }
            // The message depends on whether cameraTargetX is 8. It is wrapped to the screen width
            // minus 60 and centred.
            String message = cameraTargetX == 8 ? MathUtil.getString(62) : MathUtil.getString(63);
            String wrapped = sprites[5].wrapText(message, GameConfig.screenWidth - 60);
            sprites[5].drawText(screen, wrapped, GameConfig.screenWidth / 2, GameConfig.screenHeight / 2, 3);
        }
    }

    public static void finishStage() {
        stopAllSounds();
        // A running cutscene is finished before action 20 is queued.
        if (player.aiming) {
            player.finishCutscene();
        }
        queueAction(20);
    }

    private static void handlePhase(int phase) {
        // Phase 0 resets scrolling and the bonus timer and draws a new ammoCount from
        // MathUtil.randomRange(0, 20).
        if (phase == 0) {
            setScroll(-1, -1, false);
            bonusTimer = 0;
            ammoCount = MathUtil.randomRange(0, 20);
        }
        if (phase == 1) {
            // The save is loaded before action 17 is queued, and the mode check comes after, so
            // hasSavedLevel sees the loaded data.
            loadSavedGame(false);
            queueAction(17);
            if (GameWorld.hasSavedLevel()) {
                GameWorld.setModeOne();
            }
        }
    }
}
