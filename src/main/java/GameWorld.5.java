/*
 * Holds the game's global state in static fields and runs the screens around play: the HUD soft
 * keys, fade transitions, a two-option confirmation slide, saved progress and a snapshot of the
 * current level. Progress lives in saveBuffer: loadProgress reads it from the "MAHE" record or
 * rebuilds it, and saveProgress rewrites parts of it and stores it back. The level snapshot is a
 * separate fixed-size levelData buffer; saveLevel fills it and hasSavedLevel checks it.
 * Transitions are driven by frameDelay and startTime: a positive delay counts up to 300, a
 * negative one counts down to 0 and then runs the action stored in level. Drawing targets
 * MathUtil.backBuffer or the graphics picked by useBackBuffer, so the fonts in sprites must be
 * loaded before any draw method runs.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Every field is static, so the instance and all static callers share one copy of the game state,
 * and MathUtil's static helpers are in scope.
 */
public final class GameWorld extends MathUtil implements Tickable
{
    static boolean enabled = true;
    private static boolean paused;
    private static boolean paused2;
    /**
     * drawHud and saveLevel read this without a null check, so it must be set before they run.
     */
    static PlayerActor player;
    public static Actor baseEntity;
    public static DialogLine dialog;
    public static int state;
    private static int menuState;
    private static boolean actionQueued;
    private static boolean loaded;
    private static boolean flashing;
    /**
     * Font slots are indexed by number; this class reads slots 1, 5, 9, 10, 11, 13, 14 and 16, and
     * loadSprites fills 1, 10, 11 and 14.
     */
    public static Font[] sprites;
    public static Sprite cameraRef;
    private static Sprite backButton;
    private static Sprite leftArrow;
    private static String currentText;
    /**
     * Sets the transition direction: above 0 counts startTime up, below 0 counts it down, and 0
     * means idle.
     */
    private static int frameDelay;
    /**
     * Transition progress in milliseconds, kept between 0 and 300 by updateTransition.
     */
    private static long startTime;
    private static short[] textWidths;
    private static boolean introDone;
    /**
     * Screen queued by updateTransition when a fade out finishes while level is 4.
     */
    private static int nextScreen;
    private static int lastSelection;
    private static int hoveredItem;
    private static boolean dirty;
    /**
     * Action to run when the current fade out ends (1 to 4); updateTransition resets it to 0
     * afterwards.
     */
    public static int level;
    public static final int[] armorIds;
    public static boolean active;
    private static int menuOffset;
    public static int difficulty;
    private static String titleKey;
    public static int highScore;
    private static boolean dirty2;
    private static int currentLevel;
    private static int dialogY;
    /**
     * Phase of animateSlide: 2 grows animCounter, and 3 or 4 draw the dialog.
     */
    private static int subState;
    private static int animCounter;
    /**
     * Persistent progress bytes of SaveFormat.BUFFER_SIZE length; byte 0 equal to 1 marks the
     * buffer as valid.
     */
    private static byte[] saveBuffer;
    /**
     * Level snapshot of exactly 23468 bytes; unused bytes hold -1.
     */
    private static byte[] levelData;
    public static boolean soundOn;
    static boolean bannerVisible;
    static boolean doorOpen;
    public static boolean bossAlive;
    private static Sprite currentButton;
    private static int lastPage;
    public static int frameLimit;
    private static int[] levelOrder;
    private static boolean[] levelCompleted;
    /**
     * columnsB holds three short entries for each entry here, so it must be at least three times
     * as long.
     */
    private static int[] columnsA;
    private static int[] columnsB;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static boolean allowBack;
    public static int cameraX2;
    public static int cameraY;
    public static int diamondCount;
    public static int ammo;
    public static int actorCount;
    public static Actor[] actors;
    public static int bloodMode;
    public static Marker activeSkill;
    public static int activeEffects;
    static Sprite ammoBar;
    /**
     * One-based: saveProgress reads levelOrder[depth - 1], so depth must be at least 1 before any
     * save.
     */
    private static int depth;
    public static boolean primaryOption;
    public static boolean secondaryOption;
    public static TouchKeyController achievements;

    /**
     * Draws the soft-key frames and the in-game action button over the current screen.
     */
    private static void drawHud()
    {
        // Draws to the back buffer when the platform uses one, or else straight to the screen
        // graphics.
        Graphics graphics = MathUtil.getGraphics();
        if (MathUtil.useBackBuffer()) {
            graphics = MathUtil.backBuffer;
        }

        // Skips the redraw when nothing has changed: it draws only while a transition or title is
        // active, a redraw is requested, or a skill is active outside states 12 to 14; states 20
        // and 17 always draw.
        if (!introDone && !MathUtil.redrawNeeded && (activeSkill == null || state == 12 || state == 13 || state == 14) && state != 20 && state != 17) {
            return;
        }

        // Blanks the 15-pixel strip at the bottom of the 800-by-480 screen before the keys are
        // drawn over it.
        if (dirty) {
            MathUtil.setColor(0x0);
            MathUtil.fillRect(graphics, 0, 465, 800, 15);
        }

        // Left soft key. Values -1 and -2 in lastSelection, or -3 in hoveredItem, leave it out; -2
        // gets its own button further down.
        if (lastSelection != -1 && hoveredItem != -3 && lastSelection != (-2)) {
            // Frame 17 is the idle key and 19 the pressed one; in state 27 the idle key shows only
            // while difficulty is -1.
            if (!achievements.isRegionActive(12) && !achievements.isRegionActive(5)) {
                if (difficulty == -1 || state != 27) {
                    sprites[9].drawFrame(graphics, 17, 0, 0, 480, 0);
                }
            } else if (achievements.isBlinkPhase()) {
                sprites[9].drawFrame(graphics, 19, 0, 0, 480, 0);
            } else if (!TouchKeyController.isDragging() && !TouchKeyController.isPressing()) {
                sprites[9].drawFrame(MathUtil.backBuffer, 17, 0, 0, 480, 0);
            } else {
                sprites[9].drawFrame(MathUtil.backBuffer, 19, 0, 0, 480, 0);
            }
        }

        // Right soft key, anchored at x 800, uses the same idle and pressed logic with frames 18
        // and 20 for touch region 13.
        if (hoveredItem != -1 && hoveredItem != (-3) && hoveredItem != (-2))
        {
            if (achievements.isRegionActive(13)) {
                if (achievements.isBlinkPhase()) {
                    sprites[9].drawFrame(graphics, 20, 0, 800, 480, 0);
                } else if (!TouchKeyController.isDragging() && !TouchKeyController.isPressing()) {
                    sprites[9].drawFrame(MathUtil.backBuffer, 18, 0, 800, 480, 0);
                } else {
                    sprites[9].drawFrame(MathUtil.backBuffer, 20, 0, 800, 480, 0);
                }
            } else if (state != 10) {
                sprites[9].drawFrame(graphics, 18, 0, 800, 480, 0);
            }
        }

        if (sprites != null) {
            if (sprites[5] != null) {
                sprites[5].setPalette(0);
                if (lastSelection != -1 && menuState != 12) {
                    // A lastSelection of -2 swaps the left key for the slot 16 button at x 80:
                    // frame 21 idle, 22 pressed.
                    if (lastSelection == (-2)) {
                        if (achievements.isRegionActive(12)) {
                            if (achievements.isBlinkPhase()) {
                                sprites[16].drawSprite(MathUtil.backBuffer, 22, 0, 80, 0);
                            } else if (!TouchKeyController.isDragging() && !TouchKeyController.isPressing()) {
                                sprites[16].drawSprite(MathUtil.backBuffer, 21, 0, 80, 0);
                            } else {
                                sprites[16].drawSprite(MathUtil.backBuffer, 22, 0, 80, 0);
                            }
                        } else {
                            sprites[16].drawSprite(MathUtil.backBuffer, 21, 0, 80, 0);
                        }
                    }
                }
                if (hoveredItem != -1) {
                    // In state 17 a ready active skill replaces the right key with slot 13 frames
                    // 31 (idle) and 32 (pressed).
                    if (activeSkill != null && activeSkill.ready && state == 17)
                    {
                        if (state == 17 && menuState != 12) {
                            if (achievements.isRegionActive(13)) {
                                if (achievements.isBlinkPhase()) {
                                    sprites[13].drawFrame(graphics, 32, 0, 800, 480, 0);
                                } else if (!TouchKeyController.isDragging() && !TouchKeyController.isPressing()) {
                                    sprites[13].drawFrame(graphics, 31, 0, 800, 480, 0);
                                } else {
                                    sprites[13].drawFrame(graphics, 32, 0, 800, 480, 0);
                                }
                            } else {
                                sprites[13].drawFrame(graphics, 31, 0, 800, 480, 0);
                            }
                        }
                    } else if (hoveredItem == (-3)) {
                        if (state == 17 && menuState != 12) {
                            // Effects, blood mode or an open dialog hide the bar and end the HUD
                            // pass early.
                            if (activeEffects > 0 || bloodMode != 0 || dialog != null) {
                                return;
                            } else {
                                Font font = sprites[13];

                                boolean ani = false;
                                // ani marks that the weapon cannot be switched now; in that case
                                // the bar is not shown.
                                if (isStateFive()) {
                                    ani = player.prevState == (-1) || !player.canSwitchWeapon();
                                } else if (player.currentStep == 2 || Actor.hasBonus() || !player.canSwitchWeapon() || player.prevState == -1 || player.aiming || player.frame == 34 || isStateSix() || dialog != null || activeSkill != null) {
                                    ani = true;
                                }
                                if (ani) {
                                    return;
                                }

                                // The bar's position comes from HUD slot 12, entry 2.
                                final short maxX = Hud.readSlotX(12, 2);
                                final short maxY = Hud.readSlotY(12, 2);
                                // Created once on first use and reused on later frames.
                                if (ammoBar == null) {
                                    ammoBar = new Sprite(font, 0, 0);
                                }
                                ammoBar.advance(MathUtil.frameTime);

                                ammoBar.setPosition(maxX, maxY);
                                // setAnimation(44, -1) runs whenever the sprite is not resting on
                                // frame 43 with its animation stopped.
                                if (ammoBar.getFrame() != 43 || ammoBar.isAnimating()) {
                                    ammoBar.setAnimation(44, -1);
                                }
                                ammoBar.show();
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Returns true only on the frame a transition completes. Example: with frameTime 50 and
     * startTime 280 while fading in, startTime becomes 330, is clamped to 300, frameDelay returns
     * to 0 and the method returns true.
     */
    private static boolean updateTransition(boolean shouldStartTransition)
    {
        // A pending level with no transition running starts a fade out.
        if (level != 0 && frameDelay == 0)
            frameDelay = -1;

        if (frameDelay > 0) {
            startTime += MathUtil.frameTime;
            introDone = true;
            if (startTime > 300) {
                startTime = 300;
                frameDelay = 0;
                return true;
            }
        } else if (frameDelay < 0) {
            startTime -= MathUtil.frameTime;
            introDone = true;
            if (startTime <= 0) {
                startTime = 0;
                frameDelay = 0;
                // Once the fade out ends, level 4 queues nextScreen and level 1 queues action 4;
                // levels 2 and 3 set active and start a fade in with frameDelay = 1.
                if (level == 4)
                    queueAction(nextScreen);
                else if (level == 1)
                    queueAction(4);
                else if (level == 2) {
                    active = true;
                    frameDelay = 1;
                } else if (level == 3) {
                    active = false;
                    frameDelay = 1;
                }
                // Clearing level makes the completion action run only once.
                level = 0;
                return true;
            }
        }
        return false;
    }

    /**
     * Prepares the prompt text: fetches string resource level, wraps it to 780 pixels and measures
     * its lines, and resets highScore so the second option starts highlighted in animateSlide.
     */
    private static void startTitle(int level, int difficulty, boolean isInitialSetup)
    {
        menuOffset = 2;
        dirty2 = true;
        // Stores the string id in difficulty; drawHud checks it against -1 in state 27.
        GameWorld.difficulty = level;
        GameWorld.titleKey = MathUtil.getString(level);
        highScore = 0;

        GameWorld.currentText = sprites[5].wrapText(GameWorld.titleKey, 780);

        sprites[5].setText(GameWorld.currentText);

        currentLevel = Font.defaultHeight();
        textWidths = sprites[5].measureLines(GameWorld.currentText, 180, 0);
        // Marking the intro active keeps drawHud from skipping its redraw.
        introDone = true;
    }

    public static boolean isBlinkOn() {
        // Bit 0x200 of the millisecond clock flips every 512 ms, so this is true for 512 ms and
        // then false for 512 ms.
        if ((System.currentTimeMillis() & 0x200) != 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Starts the slide-in: the dialog height becomes 64 + max, and the phase moves to the growing
     * step with the counter at zero.
     */
    private void animateTitle(int max) {
        dialogY = 64 + max;
        subState = 2;
        animCounter = 0;
    }

    /**
     * Returns true only while the dialog is drawn (phases 3 and 4). In phase 2 animCounter grows
     * by 4 per call until it reaches half the height; with height 100 that takes 13 calls (52 ≥
     * 50).
     */
    private static boolean animateSlide(int offsetY, int height, int selected, boolean rtl, String title) {

        int half = height / 2;
        switch (subState) {
            default:
                break;
            case 2:
                if ((animCounter += 4) >= half) {
                    subState = 3;
                }
                break;
            case 3:
            case 4:
                int size = 0;
                // size is the button width, used to place both buttons symmetrically around x 400.
                size = sprites[9].widthOf(sprites[9].frameWidth(0, 0));
                sprites[9].selectFrame(sprites[9].frameWidth(0, 0));

                if (leftArrow != null) {
                    leftArrow.advance(MathUtil.frameTime);
                }
                if (backButton != null) {
                    backButton.advance(MathUtil.frameTime);
                }
                if (cameraRef != null)
                {
                    cameraRef.advance(MathUtil.frameTime);
                }
                int border = 10;
                // The button sprites are created on first use and then kept, so later calls only
                // advance their animations.
                if (leftArrow == null) {
                    leftArrow = new Sprite(sprites[9], 0, 0);
                    leftArrow.setAnimation(0, -1);
                }
                if (backButton == null) {
                    backButton = new Sprite(sprites[9], 0, 0);
                    backButton.setAnimation(1, -1);
                }

                if (cameraRef == null)
                {
                    cameraRef = new Sprite(sprites[9], 0, 0);
                    cameraRef.setAnimation(4, -1);
                }

                // Buttons sit at 400 ∓ ((size + 10) >> 1); with size 120 that is 335 and 465.
                // selected 0 puts leftArrow on the left and backButton on the right, and selected
                // 1 swaps them.
                if (selected != -1)
                {
                    leftArrow.setPosition(selected == 0 ? 400 - (size + border >> 1) : 400 + (size + border >> 1), 255);
                    cameraRef.setPosition(selected == 0 ? 400 - (size + border >> 1) : 400 + (size + border >> 1), 255);
                    leftArrow.show();
                    cameraRef.show();
                    backButton.setPosition(selected == 1 ? 400 - (size + border >> 1) : 400 +
                            (size + border >> 1), 255);
                    cameraRef.setPosition(selected == 1 ? 400 - (size + border >> 1) : 400 +
                            (size + border >> 1), 255);
                    // During the blink phase the back button plays animation 2 once to show it
                    // being pressed.
                    if (achievements.isBlinkPhase()) {
                        backButton.setAnimation(2, 1);
                    }
                    backButton.show();
                    cameraRef.show();
                } else {
                    leftArrow.setPosition(400 - (size + border >> 1), 255);
                    cameraRef.setPosition(400 - (size + border >> 1), 255);
                    leftArrow.show();
                    cameraRef.show();
                    leftArrow.setPosition(400 + (size + border >> 1), 255);
                    cameraRef.setPosition(400 + (size + border >> 1), 255);
                    leftArrow.show();
                    cameraRef.show();

                }
                // Returns each button to its idle animation once it is animating.
                if (leftArrow.isAnimating())
                    leftArrow.setAnimation(0, -1);
                if (backButton.isAnimating())
                    backButton.setAnimation(1, -1);
                sprites[5].setPalette(0);
                String string = title.toUpperCase();
                textWidths = sprites[5].measureLines(string, 780, 0);
                // The upper-cased title is drawn centered at x 400, half the dialog height below
                // offsetY, minus 28.
                sprites[5].drawLines(MathUtil.backBuffer, string, textWidths, 400,
                        offsetY + (dialogY >> 1) - 28, 0, 100, 3);

                // Palette 4 marks the highlighted option: highScore 1 highlights string 6 on the
                // left, and 0 highlights string 7 on the right.
                sprites[5].setPalette(highScore == 1 ? 4 : 0);
                sprites[5].drawText(MathUtil.backBuffer, MathUtil.getString(6), 400 - (size + 10 >> 1), 255, 3);
                sprites[5].setPalette(highScore == 0 ? 4 : 0);
                sprites[5].drawText(MathUtil.backBuffer, MathUtil.getString(7), 400 + (size + 10 >> 1), 255, 3);
                subState = 4;
                return true;
        }
        return false;
    }

    public static final String getText(int resId) {
        return MathUtil.getString(resId);
    }

    /**
     * Buffer layout: byte 0 validity marker, 1 and 2 options, 3 cameraTargetY, 4 allowBack, 5
     * sound, 6–7 cameraTargetX, 8–9 level order entry, then columnsA as bytes from 10 and columnsB
     * as shorts from SaveFormat.ENTRY_OFFSET. Values are cut down to byte or short width.
     */
    private static void saveProgress(int operation) {

        switch (operation) {
            // Operation 0 writes the header, including the validity marker; operation 1 writes
            // only the settings.
            case 0:
                MathUtil.writeByte(saveBuffer, 0, (byte) 1);
                MathUtil.writeShort(saveBuffer, 6, (short) cameraTargetX);
                MathUtil.writeShort(saveBuffer, 8, (short) levelOrder[depth - 1]);
                MathUtil.writeByte(saveBuffer, 1, (byte) ((primaryOption ? 1 : 0)));
                MathUtil.writeByte(saveBuffer, 2, (byte) ((secondaryOption ? 1 : 0)));
                MathUtil.writeByte(saveBuffer, 5, (byte) (soundOn ? 1 : 0));
                MathUtil.writeByte(saveBuffer, 3, (byte) cameraTargetY);
                break;
            case 1:
                MathUtil.writeByte(saveBuffer, 1, (byte) ((primaryOption ? 1 : 0)));
                MathUtil.writeByte(saveBuffer, 2, (byte) ((secondaryOption ? 1 : 0)));
                MathUtil.writeByte(saveBuffer, 5, (byte) (soundOn ? 1 : 0));
                MathUtil.writeByte(saveBuffer, 3, (byte) cameraTargetY);
                MathUtil.writeByte(saveBuffer, 4, (byte) (allowBack ? 1 : 0));
                break;
            case 2:
            // Operations 2 and 3 also store the progress and both column tables.
            case 3:

                MathUtil.writeShort(saveBuffer, 6, (short) cameraTargetX);
                MathUtil.writeByte(saveBuffer, 4, (byte) (allowBack ? 1 : 0));
                MathUtil.writeByte(saveBuffer, 3, (byte) cameraTargetY);
                MathUtil.writeShort(saveBuffer, 8, (short) levelOrder[depth - 1]);

                for (int ui_i = 0; ui_i < columnsA.length; ui_i++)
                    MathUtil.writeByte(saveBuffer, 10 + ui_i, (byte) columnsA[ui_i]);

                for (int ui_i = 0; ui_i < columnsA.length * 3; ui_i++)
                    MathUtil.writeShort(saveBuffer, SaveFormat.ENTRY_OFFSET + (ui_i << 1), (short) columnsB[ui_i]);
                break;
            default:
                break;
        }

        // A failed record write is only logged; saveBuffer keeps its new contents either way.
        try
        {
            MathUtil.writeRecord("MAHE", saveBuffer);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Clears the player's per-level flags and allocates a new snapshot buffer filled with -1.
     */
    private static void resetLevelData() {
        Hud2.show = false;
        Actor.skinIndex = 0;
        PlayerActor.respawned = true;
        PlayerActor.armed = false;
        PlayerActor.jumping = false;
        Hud2.hudAnimating = false;
        PlayerActor.falling = false;
        if (levelData != null) {
            levelData = null;
        }

        levelData = new byte[23468];
        // The -1 fill makes the actor count at offset 4 read as -1, so hasSavedLevel reports no
        // save until saveLevel runs.
        for (int i = 0; i < levelData.length; i++) {
            levelData[i] = -1;
        }
    }

    /**
     * Serializes the player and the live actors of the current level into the level buffer.
     */
    public static void saveLevel() {

        // A buffer of the right size is reused and refilled with -1; anything else is replaced.
        if (levelData != null && (levelData.length == 23468)) {
            for (int i = 0; i < levelData.length; i++) {
                levelData[i] = -1;
            }
        } else {
            resetLevelData();
        }
        int offset = 0;


        new StringBuffer().append("Save Level Info:").append(actorCount);
        // The header holds the camera at offsets 0 and 2 and the actor count at 4; the player's
        // record runs from offset 6 to 60.
        MathUtil.writeShort(levelData, 0 + offset, (short) cameraX2);
        MathUtil.writeShort(levelData, 2 + offset, (short) cameraY);
        MathUtil.writeShort(levelData, 4 + offset, (short) actorCount);

        // player data
        MathUtil.writeShort(levelData, 6 + offset, (short) player.typeId);
        // The shift drops the 8 fraction bits of the fixed-point position; for example, posX
        // 0x1280 is stored as 18.
        MathUtil.writeShort(levelData, 8 + offset, (short) (player.posX >> 8));
        MathUtil.writeShort(levelData, 10 + offset, (short) (player.posY >> 8));
        // Without a held item the frame slot gets a fixed value chosen by the current state, and
        // the weapon slot gets 0.
        if (player.heldItem != null) {
            MathUtil.writeShort(levelData, 14 + offset, (short) player.frame);
            MathUtil.writeShort(levelData, 12 + offset, (short) player.weapon.getId());
        } else {
            if (isStateSix()) {
                MathUtil.writeShort(levelData, 14 + offset, (short) 63);
            } else if (isStateFour()) {
                MathUtil.writeShort(levelData, 14 + offset, (short) 69);

                MathUtil.writeShort(levelData, 60 + offset, (short) (Actor.flagSet ? 1 : 0));
            } else {
                MathUtil.writeShort(levelData, 14 + offset, (short) 1);
            }
            MathUtil.writeShort(levelData, 12 + offset, (short) 0);

        }
        MathUtil.writeShort(levelData, 16 + offset, ((Actor) player).flags);
        MathUtil.writeShort(levelData, 20 + offset, (short) player.health);
        MathUtil.writeShort(levelData, 22 + offset, (short) player.currentStep);
        MathUtil.writeShort(levelData, 24 + offset, (short) player.stats[10]);
        MathUtil.writeShort(levelData, 26 + offset, (short) player.stats[11]);
        MathUtil.writeShort(levelData, 28 + offset, (short) player.stats[16]);
        MathUtil.writeShort(levelData, 30 + offset, (short) player.stats[0]);
        MathUtil.writeShort(levelData, 32 + offset, (short) player.stats[12]);
        MathUtil.writeShort(levelData, 34 + offset, (short) player.stats[13]);
        MathUtil.writeShort(levelData, 36 + offset, (short) player.stats[14]);
        MathUtil.writeShort(levelData, 38 + offset, (short) player.stats[15]);

        MathUtil.writeShort(levelData, 50 + offset, (short) player.prevState);
        MathUtil.writeShort(levelData, 52 + offset, (short) player.nextState);
        MathUtil.writeShort(levelData, 54 + offset, (short) player.stats[21]);

        // Offsets 56 and 58 are written only when a base entity exists; otherwise they stay -1.
        if (baseEntity != null) {
            MathUtil.writeShort(levelData, 56 + offset, (short) (Actor.hasBonus() ? 1 : 0));
            MathUtil.writeShort(levelData, 58 + offset, (short) baseEntity.stats[2]);

        }

        // Actor records start at offset 68, 18 bytes each, so actor 3 starts at 68 + 54 = 122.
        // Within a record: 0 type, 2–4 position, 6 index, 8 frame, 10 flags, 14 health, 16
        // type-specific value.
        offset = 68;

        int total = actorCount;
        for (int i = 0; i < actorCount; i++) {
            int offsetLocal = offset + i * 18;

            if (i > total) {
                offsetLocal -= 18;
            }
            if (actors[i] != null) {
                if (actors[i].kind == 0) {
                    total = i;
                }
            }
            if ((actors[i] != null) && (actors[i].typeId != (-1))) {
                // Actors with flag bit 0x8000 set, or of kind 0, are not written, so their record
                // stays -1.
                if (((actors[i].flags & (32768)) == 0) && actors[i].kind != 0) {

                    MathUtil.writeShort(levelData, offsetLocal, (short) actors[i].typeId);
                    // Some actors have their live frame reset to 0 before it is stored, so saving
                    // changes the running actors as well as the buffer.
                    if (actors[i].kind == 1 && actors[i].frame == 10) {
                        actors[i].frame = 0;
                    }
                    if (actors[i].kind == 20 && !isStateFive()) {
                        actors[i].frame = 0;
                        MathUtil.writeShort(levelData, offsetLocal + 16, (short) actors[i].stats[5]);
                    }
                    if (isStateFour()) {
                        if (actors[i].kind == 8) {
                            MathUtil.writeShort(levelData, offsetLocal + 16, (short) actors[i].bag.amount);
                        }
                        if (actors[i].kind == 14) {
                            actors[i].frame = 0;
                            MathUtil.writeShort(levelData, offsetLocal + 16, (short) actors[i].stats[4]);
                        }
                    }

                    int tempX = actors[i].posX >> 8;
                    int tempY = actors[i].posY >> 8;
                    MathUtil.writeShort(levelData, offsetLocal + 2, (short) tempX);
                    MathUtil.writeShort(levelData, offsetLocal + 4, (short) tempY);

                    MathUtil.writeShort(levelData, offsetLocal + 6, (short) actors[i].getIndex());
                    MathUtil.writeShort(levelData, offsetLocal + 8, (short) actors[i].frame);
                    MathUtil.writeShort(levelData, offsetLocal + 10, actors[i].flags);
                    MathUtil.writeShort(levelData, offsetLocal + 14, (short) actors[i].health);

                }
            }
        }
    }


    /**
     * Reads saved progress. If the record is missing, too short or lacks marker 1, the buffer is
     * replaced with zeros and a fresh header is written.
     */
    private static void loadProgress() {
        int i;
        saveBuffer = null;
        try {
            saveBuffer = MathUtil.readRecord("MAHE");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (saveBuffer == null || saveBuffer.length < (SaveFormat.BUFFER_SIZE) || saveBuffer[0] != 1) {
            if (saveBuffer == null) {
                saveBuffer = new byte[SaveFormat.BUFFER_SIZE];
            } else if (saveBuffer.length < (SaveFormat.BUFFER_SIZE) || saveBuffer[0] != 1) {
                saveBuffer = null;
                saveBuffer = new byte[SaveFormat.BUFFER_SIZE];
            }
            for (i = 0; i < (SaveFormat.BUFFER_SIZE); i++) {
                saveBuffer[i] = 0;
            }
            // saveProgress(0) reads levelOrder[depth - 1], so depth must already be at least 1.
            saveProgress(0);
        } else {
            lastPage = cameraTargetX = MathUtil.readShort(saveBuffer, 6);
            // Marks every level in levelOrder up to and including the stored index as completed; a
            // stored 2 marks levelOrder[0] through levelOrder[2].
            for (i = 0; i < levelOrder.length && i <= MathUtil.readShort(saveBuffer, 8); i++) {
                levelCompleted[levelOrder[i]] = true;
            }

            depth = 1 + levelOrder[MathUtil.readShort(saveBuffer, 8)];
            cameraTargetY = MathUtil.readByte(saveBuffer, 3);

            allowBack = (MathUtil.readByte(saveBuffer, 4) == 1);
            soundOn = (MathUtil.readByte(saveBuffer, 5) == 1);
            for (i = 0; i < columnsA.length; i++) {
                columnsA[i] = MathUtil.readByte(saveBuffer, i + 10);
            }
            for (i = 0; i < columnsA.length * 3; i++) {
                columnsB[i] = MathUtil.readShort(saveBuffer, SaveFormat.ENTRY_OFFSET + (i << 1));
            }
            // The door flag lives at its own offset, SaveFormat.FLAG_OFFSET.
            doorOpen = MathUtil.readByte(saveBuffer, SaveFormat.FLAG_OFFSET) == 1;
        }
    }

    private static boolean hasSavedLevel() {
        short total;

        // True only for a buffer of the exact size whose actor count at offset 4 is positive;
        // after a reset that count reads -1, so the result is false.
        if (levelData == null || levelData.length != 23468)
            return false;

        total = MathUtil.readShort(levelData, 4);
        return total > 0;
    }

    /**
     * Resets progress to the first level with depth 1; the loop starts at index 1, so
     * levelCompleted[0] keeps its value.
     */
    private static void resetProgress() {

        cameraTargetX = 0;
        frameLimit = 0;
        depth = 1;
        bossAlive = false;
        cameraTargetY = 0;
        for (int i = 1; i < levelCompleted.length; i++) {
            levelCompleted[i] = false;
        }
        for (int i = 0; i < columnsA.length; i++) {
            columnsA[i] = 0;
        }
        for (int i = 0; i < columnsA.length * 3; i++) {
            columnsB[i] = 0;
        }
    }

    public static void playSfx(int sound) {
        // Sound effects play only while sound is on.
        if (soundOn)
            MathUtil.playSoundEffect(sound);
    }

    private static void drawBanner() {
        // Covers the bottom 75 pixels (y 405 to 480) with black while the banner is visible.
        if (bannerVisible) {
            MathUtil.setColor(0x0);
            MathUtil.fillRect(MathUtil.backBuffer, 0, 405, 800, 75);
        }
    }

    private static void loadSprites() {
        // Fonts from bank "/22" are loaded only into empty slots; slot 1 from "/12" is reloaded on
        // every call. The cache is cleared after each bank.
        MathUtil.selectBank("/22");
        if (sprites[11] == null) {
            sprites[11] = loadSprite(4, 1, false, false);
        }

        if (sprites[14] == null) {
            sprites[14] = loadSprite(7, 3, true, false);
            fadeFrame(sprites[14], 2, 40);

        }

        if (sprites[10] == null) {
            sprites[10] = loadSprite(3, 3, true, true);
        }

        MathUtil.clearCache();

        Hud.setFont(6, sprites[11]);
        Hud.setFont(4, sprites[14]);
        Hud.setFont(5, sprites[10]);

        MathUtil.selectBank("/12");
        sprites[1] = loadSprite(1, 1, true, true);
        MathUtil.clearCache();
        Hud.setFont(1, sprites[1]);

        // Replaces the 24-by-24 sprite grid, discarding all earlier entries.
        Hud.spriteGrid = null;
        Hud.spriteGrid = new Sprite[24][];
        for (int k1 = 0; k1 < 24; k1++) {
            Hud.spriteGrid[k1] = new Sprite[24];
        }

    }

    /**
     * Phase 0 sets up the screen, phase 1 handles input and phase 2 draws.
     */
    private static void handleMenuAction(int i2) {
        if (i2 == 0) {

            setScroll(-1, -1, false);
            String str = MathUtil.getString(12);
            Platform.showMessage(str, 0);
            doorOpen = true;

            Sprite.setLayer(0);
        }
        if (i2 == 1) {
            int ACTION_KEY_test = 0;
            // Maps the pressed key mask to a platform action code; the first match wins, and 0
            // means no key matched.
            if (queryKeys(1, 65536)) {
                ACTION_KEY_test = 26;
            } else if (queryKeys(1, 4112)) {
                ACTION_KEY_test = 23;
            } else if (queryKeys(1, 8256)) {
                ACTION_KEY_test = 24;
            } else if (queryKeys(1, 1028)) {
                ACTION_KEY_test = 21;
            } else if (queryKeys(1, 2304)) {
                ACTION_KEY_test = 32;
            } else if (queryKeys(1, 32768) || queryKeys(1, 16416)) {
                ACTION_KEY_test = 25;
            }
            // Action 6 is queued only when the platform accepts the mapped action.
            if (Platform.isPlatformAction(ACTION_KEY_test)) {
                queueAction(6);
            }
        }
        if (i2 == 2) {
            Platform.drawPlatform(MathUtil.backBuffer);
        }
    }

    private static void handleHelpAction(int i) {
        if (i == 0) {
            setScroll(-1, -1, false);
        }
        // In the input phase, key mask 16416 plays sound 12 and queues action 26.
        if (i == 1 && queryKeys(1, 16416)) {
            int goToMenu = 12;
            playSound(goToMenu, 1);
            queueAction(26);
        }
        if (i == 2) {
            Hud.setHudEntry(8, 0, 0, 0);
            MathUtil.setColor(0xffffffff);
            String message = getText(64);
            sprites[5].setPalette(0);
            // Draws string 64 centered on the screen, with the prompt string 13 below it blinking
            // in step with isBlinkOn.
            sprites[5].drawLines(MathUtil.backBuffer, message, sprites[5].measureLines(message, 780, 0), 400, 240,
                    0, 100, 3);
            if (isBlinkOn()) {
                sprites[5].setPalette(3);
                sprites[5].drawText(MathUtil.backBuffer, getText(13),
                        400, 430, 3);
            }
        }
    }
}
