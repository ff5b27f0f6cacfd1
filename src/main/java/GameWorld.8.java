/*
 * Holds the shared static state of a running level and supplies the level-info page, level
 * teardown and reset, the two sound-options menus and the per-frame camera. unloadLevel calls
 * resetLevel(true) first and then frees sprites and map layers, so actors are dropped before their
 * media. The menu handlers are driven by a phase number: 0 builds the menu, 1 handles input each
 * tick, 2 paints, and 3 cancels a pending delayed sound. updateCamera reads player, levelBounds
 * and cameraLimits and writes viewRect and activeRect, so all of these must be set before it runs.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameWorld extends MathUtil implements Tickable {
    static boolean active = true;
    private static boolean optionsOpened;
    static PlayerActor player;
    static int cursorCol;
    static Actor char2;
    static Actor char3;
    public static Hud2 hud;
    public static Actor focusActor;
    public static Cutscene cutscene;
    public static Actor bossActor;
    public static int scrollSpeed = 0;
    /**
     * Starts with 20 rows, but a full resetLevel replaces it with 30 empty rows and sets
     * eventCount back to 0.
     */
    public static int[][] eventData = new int[20][];
    public static int eventCount;
    private static Image overlayImage = null;
    public static Sprite[] sprites;
    public static Media currentMedia;
    public static Sprite[] levelSprites;
    private static String text;
    private static int menuPage;
    private static long menuTime;
    private static short[] lineBreaks;
    private static boolean needsRedraw;
    public static int selectedLevel = 0;
    private static int nextState;
    public static int fadeMode;
    public static final int[] optionItems;
    private static boolean loading;
    private static boolean loaded;
    private static boolean saving;
    private static int menuMode;
    private static boolean introDone;
    private static Media menuMedia;
    public static final int[] levelIds;
    /**
     * Indexed through levelIds, not by the level position; drawLevelInfo uses it to pick the
     * normal or dimmed preview and the lock frame.
     */
    private static boolean[] unlocked;
    /**
     * 0 draws rank frame 4; any other value r draws frame r + 4. A non-zero value also ticks the
     * first goal box.
     */
    private static int[] levelRanks;
    /**
     * Three slots per level; drawLevelInfo reads slots level*3+1 and level*3+2 for the second and
     * third goal ticks.
     */
    private static int[] challengeDone;
    public static int currentLevel;
    public static int[] levelBounds;
    private static byte[] levelData;
    private static Sprite[] tileSprites;
    public static final int[] levelThemes;
    /**
     * Countdown in menu ticks; -1 means no sound is pending.
     */
    private static int soundDelay;
    public static int cameraMode;
    public static int cameraX;
    public static int cameraY;
    private static int comboTimer;
    private static int comboCount;
    private static int bonusCount;
    public static int pickupCount;
    public static int pickupTotal;
    /**
     * Visible area as {left, top, right, bottom} in 8.8 units, rebuilt from the camera at the end
     * of every updateCamera.
     */
    public static int[] viewRect;
    /**
     * The visible area widened by fixed margins, also in 8.8 units.
     */
    public static int[] activeRect;
    /**
     * Entries 0 to 3 override min X, min Y, max X and max Y. 0 means no override, so a limit of
     * exactly 0 cannot be set. Camera mode 0 clears the array.
     */
    public static int[] cameraLimits;
    private static int returnCameraMode;
    private static Actor panTarget;
    private static int panSpeed;
    /**
     * startShake ignores new requests while this is above zero.
     */
    private static int shakeTime;
    private static int shakeX;
    private static int shakeY;
    private static int cameraMinX;
    private static int cameraMinY;
    private static int cameraMaxX;
    private static int cameraMaxY;
    /**
     * When non-zero, replaces the default vertical or horizontal offset in camera modes 3, 4, 6
     * and 13. Leaving mode 3 resets both to 0.
     */
    static int fixedOffsetY;
    static int fixedOffsetX;
    /**
     * While positive, camera mode 1 keeps following the player horizontally even when no other
     * follow condition holds.
     */
    public static int followTimer;
    public static int objectCount;
    public static Actor[] projectiles;
    public static int spawnIndex;
    public static int spawnTimer;
    public static int bossPhase;
    public static Actor[] enemies;
    public static int enemyCount;
    public static Actor[] objects;
    static boolean followMount;
    private static Media bossMedia;
    static int checkpoint;
    static int lastCheckpoint;
    private static Image fadeImage;
    private static int fadeStep;
    private static int fadeTimer;
    private static boolean hudVisible;
    public static boolean slowMotion;
    public static int slowMotionFactor;
    private static int fadeColor;
    public static int fadeAlpha;
    public static byte[][][] mapLayers;
    public static short[] mapTiles;
    public static Mount mount;
    private static boolean paused;
    private static int dialogId;
    public static int dialogLine;
    public static int[] dialogOffsets;
    private static int[] dialogWidths;
    private static byte[] dialogText;
    private static int[] dialogLines;
    private static int hintTimer;
    public static int flashTimer;
    private static int flashColor;
    private static Media effectMedia;
    static Media backgroundMedia;
    static int queuedTrack;
    private static int[] tileFlags;
    static int lives;
    public static boolean musicOn;
    public static boolean soundOn;
    private static int frameCounter;
    /**
     * Compared with 1 in the main options menu to decide whether track 0 is stopped on leaving and
     * restarted in phase 3.
     */
    private static int musicResume;
    static boolean levelComplete;

    /**
     * Draws one level's info page shifted right by offsetX. Draw order matters: the lock icon is
     * drawn after the preview so it sits on top. The title text gets level + 1, so level 0 shows
     * as 1. Text ids come from fixed bases plus the level: description 136 + 2*level (level 3
     * gives 142) and goals 155/164/173 + level. The goal bases are 9 apart, so a level above 8
     * would read the next goal's text.
     */
    private static void drawLevelInfo(int offsetX, int level) {
        sprites[4].setPalette(0);
        Sprite font = sprites[4];
        Graphics canvas = MathUtil.graphics;
        StringBuffer buffer = new StringBuffer();
        int titleId = 182;
        String title;
        font.drawString(canvas, buffer.append(title = MathUtil.getText(182)).append(" ").append(level + 1).toString(), offsetX + 96, 50, 20);
        sprites[5].setPalette(4);
        int nameId;
        String name;
        sprites[5].drawString(MathUtil.graphics, name = MathUtil.getText(nameId = level + 20), offsetX + 96, 80, 20);
        if (unlocked[levelIds[level]]) {
            sprites[11].setPalette(0);
            sprites[11].drawFrame(MathUtil.graphics, level, 0, offsetX + 96, 190, 0);
        } else {
            sprites[11].setPalette(1);
            // A locked level uses palette 1 and the dimmed flag on the same preview frame.
            sprites[11].setDimmed(true);
            sprites[11].drawFrame(MathUtil.graphics, level, 0, offsetX + 96, 190, 0);
            sprites[11].setDimmed(false);
            sprites[14].drawFrame(MathUtil.graphics, 44, 0, offsetX + 96 + 70, 277, 0);
        }
        sprites[11].setPalette(0);
        if (levelRanks[level] != 0) {
            // Example: rank 2 draws frame 2 - 1 + 5 = 6; an unranked level draws frame 4.
            sprites[12].drawFrame(MathUtil.graphics, levelRanks[level] - 1 + 5, 0, offsetX + 600, 95, 0);
        } else {
            sprites[12].drawFrame(MathUtil.graphics, 4, 0, offsetX + 600, 95, 0);
        }
        sprites[4].setPalette(5);
        Sprite headingFont = sprites[4];
        Graphics headingCanvas = MathUtil.graphics;
        int headingId = 135;
        String heading;
        headingFont.drawString(headingCanvas, heading = MathUtil.getText(135), offsetX + 96, 128, 20);
        sprites[4].setPalette(0);
        int descriptionId;
        String description;
        text = description = MathUtil.getText(descriptionId = 136 + (level << 1));
        // The description wraps at 624 pixels and is drawn with a maximum of 999 lines, so in
        // practice every line is shown.
        lineBreaks = sprites[4].wrapText(text, 624, 0);
        sprites[4].drawWrappedText(MathUtil.graphics, text, lineBreaks, offsetX + 96, 156, 0, 999, 20);
        sprites[4].setPalette(5);
        int goalsId = 154;
        String goals;
        text = goals = MathUtil.getText(154);
        sprites[4].drawString(MathUtil.graphics, text, offsetX + 96 + 144, 190, 20);
        sprites[4].setPalette(0);
        // checkbox frame 14, tick frame 9
        sprites[11].drawFrame(MathUtil.graphics, 14, 0, offsetX + 240, 228, 0);
        // The first goal is ticked by any non-zero rank, not by a challengeDone slot.
        if (levelRanks[level] != 0) {
            sprites[11].drawFrame(MathUtil.graphics, 9, 0, offsetX + 240, 228, 0);
        }
        // The checkbox width is taken from frame 14's module so the goal text starts just right of
        // the box and, wrapped at 480 - checkWidth, stays within 480 pixels overall.
        int checkWidth = sprites[11].frameWidth(sprites[11].frameModule(14, 0));
        int firstGoalId;
        String firstGoal;
        text = firstGoal = MathUtil.getText(firstGoalId = level + 155);
        lineBreaks = sprites[4].wrapText(text, 480 - checkWidth, 0);
        sprites[4].drawWrappedText(MathUtil.graphics, text, lineBreaks, offsetX + 240 + checkWidth, 228, 0, 999, 20);
        sprites[11].drawFrame(MathUtil.graphics, 14, 0, offsetX + 240, 286, 0);
        if (challengeDone[level * 3 + 1] != 0) {
            sprites[11].drawFrame(MathUtil.graphics, 9, 0, offsetX + 240, 286, 0);
        }
        int secondGoalId;
        String secondGoal;
        text = secondGoal = MathUtil.getText(secondGoalId = level + 164);
        lineBreaks = sprites[4].wrapText(text, 480 - checkWidth, 0);
        sprites[4].drawWrappedText(MathUtil.graphics, text, lineBreaks, offsetX + 240 + checkWidth, 286, 0, 999, 20);
        sprites[11].drawFrame(MathUtil.graphics, 14, 0, offsetX + 240, 344, 0);
        if (challengeDone[level * 3 + 2] != 0) {
            sprites[11].drawFrame(MathUtil.graphics, 9, 0, offsetX + 240, 344, 0);
        }
        int thirdGoalId;
        String thirdGoal;
        text = thirdGoal = MathUtil.getText(thirdGoalId = level + 173);
        lineBreaks = sprites[4].wrapText(text, 480 - checkWidth, 0);
        sprites[4].drawWrappedText(MathUtil.graphics, text, lineBreaks, offsetX + 240 + checkWidth, 344, 0, 999, 20);
        if (!unlocked[levelIds[level]]) {
            sprites[14].drawFrame(MathUtil.graphics, 44, 0, offsetX + 96 + 70, 277, 0);
        }
    }

    /**
     * Tears down a loaded level. The level reset runs first, while actors can still dismount and
     * release, and only then are the sprites and map layers freed, ending with a memory-free pass.
     */
    private static void unloadLevel() {
        stopSounds();
        resetLevel(true);
        if (levelSprites != null) {
            // Only the first 54 sprite slots are visited; each is released before its reference is
            // cleared.
            for (int index = 0; index < 54; index++) {
                if (levelSprites[index] != null) {
                    levelSprites[index].release();
                    levelSprites[index] = null;
                }
            }
        }
        levelSprites = null;
        unloadLayers();
        MathUtil.freeMemory();
    }

    /**
     * Unloads media layers 0 and 1, and layer 2 except on a boss stage, then drops the level
     * bounds, tile sprites and tile flags. updateCamera reads levelBounds, so it must not run
     * after this until the next level is loaded.
     */
    private static void unloadLayers() {
        Media.unload(0);
        Media.unload(1);
        if (!isBossStage()) {
            Media.unload(2);
        }
        levelData = null;
        levelBounds = null;
        if (tileSprites != null) {
            for (int index = 0; index < tileSprites.length; index++) {
                if (tileSprites[index] != null) {
                    tileSprites[index] = null;
                }
            }
        }
        tileSprites = null;
        tileFlags = null;
        MathUtil.freeMemory();
    }

    /**
     * Clears per-level play state: timers, dialog, combo, camera, actor slots, particles, fades
     * and cutscene. With full set it also releases all actors and drops the map layers, tiles,
     * mount and event table. With full false those survive and only the per-attempt state is
     * cleared. Either way lives goes back to 3 and player and hud become null.
     */
    private static void resetLevel(boolean full) {
        // The player dismounts before the player reference is cleared below, so the mount is never
        // left holding a dropped rider.
        if (player != null && player.riding) {
            player.dismount();
        }
        Actor.frozen = false;
        Actor.freezeTimer = 0;
        Actor.hitStopTimer = 0;
        Actor.hitStopFrames = 0;
        Actor.bossActive = false;
        if (full) {
            Actor.releaseAll();
        }
        comboTimer = 0;
        comboCount = 0;
        PlayerActor.invincible = false;
        PlayerActor.comboHits = 0;
        PlayerActor.canJump = true;
        PlayerActor.canAttack = true;
        dialogId = -1;
        dialogLine = 0;
        dialogLines = null;
        dialogText = null;
        dialogOffsets = null;
        dialogWidths = null;
        currentMedia = null;
        lastCheckpoint = -1;
        hudVisible = true;
        spawnTimer = 0;
        spawnIndex = 0;
        player = null;
        hud = null;
        char2 = null;
        char3 = null;
        queuedTrack = -1;
        lives = 3;
        bossActor = null;
        bossMedia = null;
        bossPhase = 0;
        effectMedia = null;
        backgroundMedia = null;
        flashTimer = 0;
        flashColor = 0;
        fadeColor = 16777215;
        fadeAlpha = 0;
        // A running cutscene is stopped and the shared cutscene state is reset before the
        // reference is dropped.
        if (cutscene != null) {
            cutscene.stop();
            Cutscene.reset();
            cutscene = null;
        }
        scrollSpeed = 0;
        followTimer = 0;
        flashTimer = 0;
        resetDialog();
        stopShake();
        resetEffects();
        levelComplete = false;
        Actor.clearTargets();
        if (enemies != null) {
            // The enemy, object and projectile arrays are kept for reuse; only their first 200,
            // 450 and 30 slots are emptied.
            for (int index = 0; index < 200; index++) {
                if (enemies[index] != null) {
                    enemies[index] = null;
                }
            }
        }
        enemyCount = 0;
        if (objects != null) {
            for (int index = 0; index < 450; index++) {
                if (objects[index] != null) {
                    objects[index] = null;
                }
            }
        }
        objectCount = 0;
        if (projectiles != null) {
            for (int index = 0; index < 30; index++) {
                if (projectiles[index] != null) {
                    projectiles[index] = null;
                }
            }
        }
        cameraX = 0;
        cameraY = 0;
        Actor.killCount = 0;
        if (full) {
            mapLayers = null;
            mapTiles = null;
            mount = null;
            eventData = null;
            eventCount = 0;
            eventData = new int[30][];
        }
        bonusCount = 0;
        pickupCount = 0;
        // Each live particle is released and has its slot marked -1 before the pool is replaced by
        // a new 1000-entry array, so stale references held elsewhere see the particle as unused.
        for (int index = 0; index < Actor.particleCount; index++) {
            Actor.particles[index].release();
            Particle particle;
            (particle = Actor.particles[index]).slot = -1;
        }
        Actor.particles = null;
        Actor.particles = new Particle[1000];
        Actor.particleCount = 0;
        Actor.particleCursor = 0;
        Actor.particlesFull = false;
        resetSpawns();
        Actor.spawnEnabled = true;
        hintTimer = 0;
        resetHints();
        fadeImage = null;
        fadeStep = 0;
        fadeTimer = 0;
        Actor.cutsceneMode = false;
        frameCounter = 0;
        MathUtil.freeMemory();
    }

    /**
     * Themes 0, 1, 2 and 4 keep background layer 0 still; updateCamera moves layer 0 only for the
     * other themes.
     */
    public static boolean isFixedBackground(int theme) {
        switch (theme) {
            case 0:
            case 1:
            case 2:
            case 4:
                return true;
            default:
                return false;
        }
    }

    /**
     * Main-menu sound options. Music and sound toggles share sound channel 0, so turning sound on
     * while music plays stops channel 0 and schedules sound 12 three ticks later through
     * soundDelay. The delay counts 3, 2, 1, 0 and fires when it reaches -1, four ticks after being
     * set. Every toggle is saved at once and the selection cleared, so each press is handled once.
     */
    private void updateOptionsMenu(int phase) {
        if (phase == 0) {
            showMenu(2, -1, false);
            menuPage = 1;
            menuTime = 0L;
            needsRedraw = true;
            Menu.setItems(-1, optionItems, optionItems.length);
            Menu.setLayout(-1, 22, 0);
            int count = Menu.itemCount;
            GameWorld self = this;
            int mode = 2;
            menuMode = 2;
            Menu.selected = -1;
            optionsOpened = true;
        }
        if (phase == 3) {
            soundDelay = -1;
            // Restarts menu track 0 under the same condition that stops it on the back key.
            if (musicResume == 1 && musicOn && !soundOn) {
                playSound(0, 0);
            }
        }
        if (phase == 1) {
            if (soundDelay >= 0 && --soundDelay < 0) {
                int soundId = 12;
                playSound(12, 1);
            }
            // Sound 20 plays for any key in mask 3332 before Menu.update acts on that input.
            if (isKeyActive(1, 3332)) {
                int soundId = 20;
                playSound(20, 1);
            }
            Menu.update();
            if (isKeyActive(1, 49184)) {
                // The top four bits of the item id are masked off before it is matched against 183
                // and 184.
                if ((Menu.itemIds[Menu.selected] & 0xfffffff) == 183) {
                    // The assignment flips musicOn and tests the new value: on plays track 0, and
                    // off stops channel 0 only if track 0 is the one playing there.
                    if (musicOn = !musicOn) {
                        playSound(0, 0);
                    } else if (Media.currentTrack(0) == 0 && Media.isPlaying(0)) {
                        int channel = 0;
                        Media.stop(0);
                    }
                } else if ((Menu.itemIds[Menu.selected] & 0xfffffff) == 184) {
                    // The four branches cover the new sound state against musicOn. Sound on with
                    // music off plays 12 now. Sound on with music on stops channel 0 and delays
                    // 12. Sound off with music on clears musicResume. The last branch stops track
                    // 0 when music is off.
                    if ((soundOn = !soundOn) && !musicOn) {
                        int soundId = 12;
                        playSound(12, 1);
                    } else if (soundOn && musicOn) {
                        int channel = 0;
                        Media.stop(0);
                        soundDelay = 3;
                    } else if (!soundOn && musicOn) {
                        musicResume = 0;
                    } else if (Media.currentTrack(0) == 0 && Media.isPlaying(0) && !musicOn) {
                        int channel = 0;
                        Media.stop(0);
                    }
                }
                saveOptions(1);
                Menu.selected = -1;
            } else if (isKeyActive(1, 65536)) {
                int soundId = 21;
                playSound(21, 1);
                fadeMode = 4;
                nextState = 8;
                if (musicResume == 1 && musicOn && !soundOn) {
                    int channel = 0;
                    Media.stop(0);
                }
            }
            processMenu(true);
        }
        if (phase == 2) {
            // Painting is skipped unless this menu asked for a redraw or a full repaint is
            // pending.
            if (!needsRedraw && !MathUtil.repaintAll) {
                return;
            }
            drawBackground();
            Menu.drawSoftKeys(9, 3, 1, 0, 0);
            Menu.paint(21);
        }
    }

    /**
     * Same sound-options menu as updateOptionsMenu, but using music track 7. Back queues state 13
     * instead of 8. Turning sound off has no musicResume handling. Painting draws the shared
     * background image instead of drawBackground and blacks out an 18-pixel strip at the bottom
     * for the soft keys.
     */
    private void updatePauseOptionsMenu(int phase) {
        if (phase == 0) {
            showMenu(2, -1, false);
            menuPage = 1;
            menuTime = 0L;
            needsRedraw = true;
            Menu.setItems(-1, optionItems, optionItems.length);
            Menu.setLayout(-1, 22, 0);
            int count = Menu.itemCount;
            GameWorld self = this;
            int mode = 2;
            menuMode = 2;
            Menu.selected = -1;
        }
        if (phase == 3) {
            soundDelay = -1;
        }
        if (phase == 1) {
            if (soundDelay >= 0 && --soundDelay < 0) {
                int soundId = 12;
                playSound(12, 1);
            }
            if (isKeyActive(1, 3332)) {
                int soundId = 20;
                playSound(20, 1);
            }
            Menu.update();
            if (isKeyActive(1, 49184)) {
                if ((Menu.itemIds[Menu.selected] & 0xfffffff) == 183) {
                    if (musicOn = !musicOn) {
                        playSound(7, 1);
                    } else if (Media.currentTrack(0) == 7 && Media.isPlaying(0)) {
                        int channel = 0;
                        Media.stop(0);
                    }
                } else if ((Menu.itemIds[Menu.selected] & 0xfffffff) == 184) {
                    if ((soundOn = !soundOn) && !musicOn) {
                        int soundId = 12;
                        playSound(12, 1);
                    } else if (soundOn && musicOn) {
                        int channel = 0;
                        Media.stop(0);
                        soundDelay = 3;
                    }
                }
                saveOptions(1);
                Menu.selected = -1;
            } else if (isKeyActive(1, 65536)) {
                int soundId = 21;
                playSound(21, 1);
                fadeMode = 4;
                nextState = 13;
            }
            processMenu(true);
        }
        if (phase == 2) {
            if (!needsRedraw && !MathUtil.repaintAll) {
                return;
            }
            // The background is drawn stretched or at its own size depending on
            // Screen.stretchBackground.
            if (Screen.stretchBackground) {
                MathUtil.drawImage(MathUtil.graphics, MathUtil.getBackground(), 0, 0, 20, false);
            } else {
                MathUtil.drawImage(MathUtil.graphics, MathUtil.getBackground(), 0, 0, 20);
            }
            MathUtil.setColor(0);
            MathUtil.fillRect(MathUtil.graphics, 0, Screen.height - 18, Screen.width, 18);
            Menu.drawSoftKeys(9, 3, 1, 0, 0);
            Menu.paint(22);
        }
    }

    /**
     * Ignores modes 15 and above. Whenever the current mode is 3, even if 3 is set again, the
     * fixed offsets are cleared so they cannot carry into the next mode.
     */
    public static void setCameraMode(int mode) {
        if (mode >= 15) {
            return;
        }
        if (cameraMode == 3) {
            fixedOffsetY = 0;
            fixedOffsetX = 0;
        }
        cameraMode = mode;
    }

    /**
     * Starts a pan to target by switching to mode 8 and saving the current mode, which
     * updateCamera restores once the target is reached. A null target leaves the camera unchanged.
     * A speed of 0 or less falls back to 20 pixels per frame.
     */
    public static void panCameraTo(Actor target, int speed) {
        if (target != null) {
            returnCameraMode = cameraMode;
            panTarget = target;
            cameraMode = 8;
            if (speed > 0) {
                panSpeed = speed;
                return;
            }
            panSpeed = 20;
        }
    }

    public static int getCameraMode() {
        return cameraMode;
    }

    public static void stopShake() {
        shakeTime = 0;
        shakeX = 0;
        shakeY = 0;
    }

    /**
     * A shake already in progress is never replaced; the new offsets apply only when shakeTime is
     * 0 or less.
     */
    public static void startShake(int offsetX, int offsetY, int duration) {
        if (shakeTime <= 0) {
            shakeX = offsetX;
            shakeY = offsetY;
            shakeTime = duration;
        }
    }

    /**
     * Moves the camera in pixels by the current mode, then clamps it to the level bounds or
     * cameraLimits. After that it positions the map layers and rebuilds viewRect and activeRect.
     * Most modes ease toward a target through cameraStep, so the camera trails the actor rather
     * than snapping. The view is 800 by 480 pixels, which is why targets subtract 400 and 240 or
     * 360 from the actor position.
     */
    public static void updateCamera() {
        // actor positions are 8.8 fixed point
        switch (cameraMode) {
            case 0:
                {
                    int targetX = (player.x >> 8) - 400;
                    int targetY = (player.y >> 8) - 240;
                    cameraX = targetX;
                    cameraY = targetY;
                    if (isChaseStage()) {
                        setCameraMode(11);
                    } else if (Actor.hasFocus()) {
                        setCameraMode(10);
                    } else {
                        setCameraMode(1);
                    }
                    clearArray(cameraLimits);
                    break;
                }
            case 1:
                {
                    int targetX = (player.x >> 8) - 400;
                    int targetY = (player.y >> 8) - 360;
                    // Flag bit 1 on the player moves the target 200 pixels further left.
                    if ((((Actor) player).flags & 1) != 0) {
                        targetX = (player.x >> 8) - 600;
                    }
                    if (player.state == 9 && currentLevel == 5) {
                        targetY -= 100;
                    }
                    if (player.target != null) {
                        // 204800 and 122880 are 800 and 480 pixels in 8.8 units, so the camera
                        // centres between the player and its target only while both fit in one
                        // view width or height. The vertical centre is then raised by a further 40
                        // pixels.
                        if (MathUtil.abs(player.x - player.target.x) <= 204800) {
                            targetX = ((player.x >> 8) + (player.target.x >> 8) >> 1) - 400;
                        }
                        if (MathUtil.abs(player.y - player.target.y) <= 122880) {
                            int centerY;
                            targetY = (centerY = ((player.y >> 8) + (player.target.y >> 8) >> 1) - 240) - 40;
                        }
                    }
                    int maxStep = 20;
                    if (player.state == 12 || player.state == 20 || player.state == 40 || player.state == 41 || player.state == 42) {
                        maxStep = 60;
                    }
                    if (player.state == 6 || player.state == 11) {
                        // When the player is in state 6 or 11 and holds a key matching its
                        // direction, the view looks ahead. It uses an offset of 700 or 100 instead
                        // of 400 and a slower step of 16.
                        switch (player.direction) {
                            case 2:
                                if (isKeyActive(0, 4112)) {
                                    targetX = (player.x >> 8) - 700;
                                    maxStep = 16;
                                }
                                break;
                            case 4:
                                if (isKeyActive(0, 8256)) {
                                    targetX = (player.x >> 8) - 100;
                                    maxStep = 16;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    int dx = targetX - cameraX;
                    int dy = targetY - cameraY;
                    // Horizontal following happens only while one of these conditions holds.
                    // Otherwise cameraX stays put, which gives the player a dead zone. An active
                    // cutscene sets the step to 0, and while followMount is set with a mount the
                    // camera waits until the player is grounded.
                    if (isKeyActive(0, 13018) || player.target != null || player.state == 6 || player.state == 11
                            || player.state == 9 && mount == null || player.state == 22 || player.state == 23 || player.state == 27 || isBossStage()
                            || followTimer > 0) {
                        if (cutscene != null && cutscene.isActive()) {
                            maxStep = 0;
                        }
                        if (!followMount || mount == null || player.isGrounded()) {
                            cameraX += cameraStep(dx, maxStep);
                        }
                    }
                    // Counts down the grace period set when a pan returns to mode 1, never going
                    // below 0.
                    if (--followTimer < 0) {
                        followTimer = 0;
                    }
                    // Vertical follow always runs, capped at 8 pixels per frame.
                    cameraY += cameraStep(dy, 8);
                    break;
                }
            case 3:
            case 4:
            case 6:
            case 13:
                {
                    // Default offsets put the player at x 400 and y 432. Mode 6 uses 400,240, mode
                    // 13 uses 200,240 and mode 4 uses 400,240. A non-zero fixed offset overrides
                    // either axis.
                    int offsetY = 432;
                    int offsetX = 400;
                    if (cameraMode == 6) {
                        offsetY = 240;
                        offsetX = 400;
                    } else if (cameraMode == 13) {
                        offsetX = 200;
                        offsetY = 240;
                    } else if (cameraMode == 4) {
                        offsetY = 240;
                    }
                    if (fixedOffsetY != 0) {
                        offsetY = fixedOffsetY;
                    }
                    if (fixedOffsetX != 0) {
                        offsetX = fixedOffsetX;
                    }
                    int targetX = (player.x >> 8) - offsetX;
                    int targetY = (player.y >> 8) - offsetY;
                    int dx = targetX - cameraX;
                    int dy = targetY - cameraY;
                    cameraX += cameraStep(dx, 60);
                    cameraY += cameraStep(dy, 60);
                    break;
                }
            case 8:
                if (panTarget != null) {
                    int targetX;
                    int targetY;
                    if (panTarget == focusActor) {
                        targetX = (panTarget.x >> 8) - 400 + 50;
                        targetY = (panTarget.y >> 8) - 240 - 44;
                    } else {
                        targetX = (panTarget.x >> 8) - 400;
                        targetY = (panTarget.y >> 8) - 240;
                    }
                    targetX = clamp(targetX, levelBounds[7], levelBounds[8]);
                    targetY = clamp(targetY, levelBounds[9], levelBounds[10]);
                    int dx = targetX - cameraX;
                    int dy = targetY - cameraY;
                    cameraX += cameraStep(dx, panSpeed);
                    cameraY += cameraStep(dy, panSpeed);
                    // The pan ends when both axes are within panSpeed of the target. If the
                    // target's health is 0 the camera returns to mode 1 instead of the saved mode.
                    // A return to mode 1 sets followTimer to 32 so the camera catches up with the
                    // player horizontally.
                    if (MathUtil.abs(targetX - cameraX) < panSpeed && MathUtil.abs(targetY - cameraY) < panSpeed) {
                        if (((Actor) panTarget).health == 0) {
                            returnCameraMode = 1;
                        }
                        if (returnCameraMode == 1) {
                            followTimer = 32;
                        }
                        setCameraMode(returnCameraMode);
                        if (panTarget != null) {
                            panTarget = null;
                        }
                    }
                }
                break;
            case 9:
                // Auto-scroll moves scrollSpeed pixels per frame horizontally and leaves cameraY
                // alone.
                cameraX += scrollSpeed;
                break;
            case 10:
                // Locks onto focusActor with no easing, which needs focusActor to be non-null in
                // this mode.
                cameraX = (focusActor.x >> 8) - 300;
                cameraY = (focusActor.y >> 8) - 480;
                break;
            case 12:
                {
                    // While mounted, eases toward the player with an X offset of 200, or 600 when
                    // flag bit 1 is set.
                    if (mount != null && mount.isMounted()) {
                        int targetX = (player.x >> 8) - 200;
                        int targetY = (player.y >> 8) - 360;
                        if ((((Actor) player).flags & 1) != 0) {
                            targetX = (player.x >> 8) - 600;
                        }
                        int dx = targetX - cameraX;
                        int dy = targetY - cameraY;
                        cameraX += cameraStep(dx, 60);
                        cameraY += cameraStep(dy, 60);
                        break;
                    }
                    int targetY;
                    int dy = (targetY = (player.y >> 8) - 360) - cameraY;
                    // Unmounted, X scrolls by a constant 3072, which is 12 pixels a frame, signed
                    // by facing. When |velocityX| is below 1024 the player's own speed is used
                    // instead, for example 512 moves 2 pixels. The shift floors, so -100 >> 8 is
                    // -1.
                    int scroll = 3072;
                    if (player.isFacingLeft()) {
                        scroll = -3072;
                    }
                    if (1024 > MathUtil.abs(((Actor) player).velocityX)) {
                        scroll = ((Actor) player).velocityX;
                    }
                    if (slowMotion) {
                        // Slow motion divides the scroll speed before the pixel shift, so factor 2
                        // turns 12 pixels into 6.
                        scroll /= slowMotionFactor;
                    }
                    cameraX += scroll >> 8;
                    cameraY += cameraStep(dy, 8);
                    break;
                }
            case 14:
                {
                    if (mount != null && mount.isMounted()) {
                        // Same as mode 12 but follows player.carrier; unmounted, X scrolls by the
                        // carrier's velocity without a constant minimum.
                        int targetX = (player.carrier.x >> 8) - 200;
                        int targetY = (player.carrier.y >> 8) - 360;
                        int dx = targetX - cameraX;
                        int dy = targetY - cameraY;
                        cameraX += cameraStep(dx, 60);
                        cameraY += cameraStep(dy, 60);
                        break;
                    }
                    int targetY;
                    int dy = (targetY = (player.carrier.y >> 8) - 360) - cameraY;
                    int scroll = ((Actor) player.carrier).velocityX;
                    if (slowMotion) {
                        scroll /= slowMotionFactor;
                    }
                    cameraX += scroll >> 8;
                    cameraY += cameraStep(dy, 60);
                    break;
                }
            default:
                break;
        }
        cameraMinX = levelBounds[7];
        cameraMinY = levelBounds[9];
        cameraMaxX = levelBounds[8];
        cameraMaxY = levelBounds[10];
        // Modes 2, 6 and 8 ignore cameraLimits. Otherwise each non-zero limit replaces its bound
        // after being clamped into the level bounds, so a limit can narrow the range but never
        // widen it.
        if (cameraMode != 2 && cameraMode != 6 && cameraMode != 8) {
            if (cameraLimits[0] != 0) {
                cameraMinX = clamp(cameraLimits[0], levelBounds[7], levelBounds[8]);
            }
            if (cameraLimits[1] != 0) {
                cameraMinY = clamp(cameraLimits[1], levelBounds[9], levelBounds[10]);
            }
            if (cameraLimits[2] != 0) {
                cameraMaxX = clamp(cameraLimits[2], levelBounds[7], levelBounds[8]);
            }
            if (cameraLimits[3] != 0) {
                cameraMaxY = clamp(cameraLimits[3], levelBounds[9], levelBounds[10]);
            }
        }
        // Shake is added after clamping, so a shake can push the view past the level edge.
        cameraX = clamp(cameraX, cameraMinX, cameraMaxX) + shakeX;
        cameraY = clamp(cameraY, cameraMinY, cameraMaxY) + shakeY;
        int layerX = cameraX;
        int layerY = cameraY;
        if (!isFixedBackground(levelThemes[currentLevel])) {
            Media.setLayerPosition(0, layerX, layerY);
        }
        Media.setLayerPosition(1, cameraX, cameraY);
        // Layer 2 does not follow the camera for theme 3.
        if (levelThemes[currentLevel] != 3) {
            Media.setLayerPosition(2, cameraX, cameraY);
        }
        viewRect[1] = cameraY << 8;
        viewRect[0] = cameraX << 8;
        // Addition binds tighter than the shift, so this is (cameraY + 480) << 8, the bottom edge
        // in 8.8 units.
        viewRect[3] = cameraY + 480 << 8;
        viewRect[2] = cameraX + 800 << 8;
        // The active area extends 560 pixels left, 336 up and 144 down beyond the view. To the
        // right it extends 560 pixels, or only 40 on a chase stage.
        if (isChaseStage()) {
            activeRect[1] = cameraY - 336 << 8;
            activeRect[0] = cameraX - 560 << 8;
            activeRect[3] = cameraY + 480 + 144 << 8;
            activeRect[2] = cameraX + 800 + 40 << 8;
            return;
        }
        activeRect[1] = cameraY - 336 << 8;
        activeRect[0] = cameraX - 560 << 8;
        activeRect[3] = cameraY + 480 + 144 << 8;
        activeRect[2] = cameraX + 800 + 560 << 8;
    }

    // moves halfway toward the target, limited to maxStep per frame
    private static int cameraStep(int distance, int limit) {
        // Example: distance 100 with limit 20 gives 50, capped to 20; distance -7 gives -3. With
        // slowMotionFactor 2 the cap of 20 becomes 10. Integer division means distances of -1 to 1
        // give 0, so the camera settles one pixel short at most.
        int maxStep = limit;
        if (slowMotion) {
            maxStep = limit / slowMotionFactor;
        }
        int step;
        if ((step = distance / 2) > maxStep) {
            step = maxStep;
        } else if (step < -maxStep) {
            step = -maxStep;
        }
        return step;
    }
}
