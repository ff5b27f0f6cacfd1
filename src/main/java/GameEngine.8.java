/*
 * Holds the game's shared state in static fields and supplies the screen routines that read and
 * write it. drawUnitInfo lays out one unit's information panel, at a horizontal offset, from the
 * text table and sprite sheets. releaseTitleImages tears everything down through
 * resetGameState(true) and then releaseLevelResources. The two confirm handlers are each stepped
 * with 0, 1 and 2 (set up, handle input, draw), and they leave by setting phase to 4 and a
 * nextScreen. The screen-mode value lives in the field lives: setScreenMode and showDialog change
 * it, and getScreenMode returns it.
 */
import javax.microedition.lcdui.Image;

// 메인 게임 클래스
public final class GameEngine extends MathUtil {
    static Player2 player;
    public static Entity boss;
    static boolean stateFlag;
    static Entity topMenuEntity;
    static Entity bottomMenuEntity;
    public static Monster chaser;
    public static TransitionEffect activeDialog;
    public static Entity focusEntry;
    public static int menuIndex = 0;
    /**
     * resetGameState(true) swaps this for a fresh 30-slot array, so its length after a full reset
     * differs from the 20 it starts with.
     */
    public static int[][] mapLayerBuffers = new int[20][];
    public static int editMode;
    public static Song[] sprites;
    public static MediaEngine effect;
    public static Song[] pauseMenuHPIcons;
    private static String infoText;
    private static int fadeDirection;
    private static long elapsedTicks;
    private static short[] layoutResult;
    private static boolean needsRedraw;
    /**
     * Target set by the confirm handlers alongside phase 4: 10 or 8 from updateConfirmScreen, 14
     * or 13 from updateConfirmOverlay.
     */
    private static int nextScreen;
    public static int phase;
    private static int selectedOption;
    private static int[] valueTable;
    /**
     * Loaded into MainCanvas as the confirm menu's entries; items 183 and 184 are told apart when
     * read back.
     */
    private static int[] menuItems;
    public static final int[] rewardPosX;
    private static int lastMode;
    private static boolean optionEnabled;
    private static boolean optionLocked;
    private static boolean optionVisible;
    public static final int[] unitLevelIndex;
    /**
     * Indexed through unitLevelIndex, not by unit number directly; false draws the portrait in
     * style 1 with a lock frame over it.
     */
    private static boolean[] levelUnlocked;
    /**
     * Per unit; 0 draws score frame 4 and leaves the first objective unchecked, any other value n
     * draws frame n + 4.
     */
    private static int[] levelScore;
    /**
     * Three entries per unit; drawUnitInfo reads only offsets 1 and 2, since the first check comes
     * from levelScore.
     */
    private static int[] objectiveDone;
    public static int currentLevel;
    public static int[] mapSize;
    private static byte[] collisionData;
    private static Song[] actorLayers;
    public static final int[] levelTable;
    /**
     * Holds the current screen mode, not a count: getScreenMode returns it, setScreenMode writes
     * values below 15, and showDialog forces 8.
     */
    public static int lives;
    public static int coinCount;
    public static int keyCount;
    private static int bgOffset;
    private static int scrollY;
    private static int bgScrollY;
    public static int scrollCounter;
    public static int[] layerValues;
    /**
     * The screen mode showDialog saw just before it switched to 8.
     */
    private static int maxRetries;
    private static Entity lastSprite;
    private static int dialogDuration;
    /**
     * While positive, setDialogPosition ignores new positions; clearDialogState sets it back to 0.
     */
    private static int dialogTimer;
    private static int dialogPosX;
    private static int dialogPosY;
    static int enemyKills;
    static int frameCount2;
    public static int coins;
    public static int spawnCount;
    public static Entity[] activeSprites;
    public static int entityCount2;
    public static int effectCount;
    public static int activeEntities;
    public static Entity[] effectPool;
    public static int effectCount2;
    public static Entity[] enemyList;
    private static MediaEngine hasWeapon;
    static int selectedUnit;
    private static Image backgroundImage;
    private static int imageX;
    private static int dustTimer;
    private static boolean fullRedraw;
    private static int backgroundColor;
    public static int coinsSpent;
    public static byte[][][] animFrames;
    public static short[] frameDurations;
    public static TimelineTrack currentAnim;
    private static boolean endingShown;
    private static boolean bannerShown;
    private static boolean introShown;
    private static int effectType;
    public static int lastWave;
    public static int[] spriteX;
    private static int[] spriteY;
    private static byte[] saveBytes;
    private static int[] spriteIndices;
    private static int spawnTimer;
    public static int fadeOffset;
    private static int fadeStep;
    private static MediaEngine iconSprite;
    static MediaEngine actionSprite;
    static int focusItemIndex;
    private static boolean pendingAction;
    private static int[] pixels;
    static int cameraLayers;
    private static boolean actionLocked;
    private static boolean actionReady;
    private static int chapter;
    static boolean isSkipMode;

    /**
     * Draws unit p1's panel with every x offset by p0: a heading with the unit number (p1 + 1),
     * its name, portrait, score badge, description, then three objective rows. Each row is a
     * checkbox frame 14 with check frame 9 over it when done. Rows are stacked by measuring the
     * wrapped text height.
     */
    private static void drawUnitInfo(int p0, int p1) {
        sprites[4].setStyle(0);
        sprites[4].drawString(MathUtil.graphics, MathUtil.getText(182) + " " + (p1 + 1), p0 + 120, 6, 17);
        sprites[5].setStyle(4);
        sprites[5].drawString(MathUtil.graphics, MathUtil.getText(p1 + 20), p0 + 120, 21, 17);
        if (levelUnlocked[unitLevelIndex[p1]]) {
            sprites[11].setStyle(0);
            sprites[11].drawFrame(MathUtil.graphics, p1, 0, p0 + 28, 39, 0);
        } else {
            sprites[11].setStyle(1);
            sprites[11].drawFrame(MathUtil.graphics, p1, 0, p0 + 28, 39, 0);
            sprites[14].drawFrame(MathUtil.graphics, 44, 0, p0 + 28 + 35, 82, 0);
        }
        sprites[11].setStyle(0);
        // Score frames start at 5 for a score of 1, so a score of 2 draws frame 6.
        if (levelScore[p1] != 0) {
            sprites[12].drawFrame(MathUtil.graphics, levelScore[p1] - 1 + 5, 0, p0 + 159, 82, 0);
        } else {
            sprites[12].drawFrame(MathUtil.graphics, 4, 0, p0 + 159, 82, 0);
        }
        sprites[4].setStyle(5);
        sprites[4].drawString(MathUtil.graphics, MathUtil.getText(135), p0 + 28, 126, 20);
        sprites[4].setStyle(0);
        // Descriptions take two text slots per unit: unit 3 reads text 142.
        infoText = MathUtil.getText(136 + (p1 << 1));
        layoutResult = sprites[4].wrapText(infoText, 192, 0);
        sprites[4].drawWrapped(MathUtil.graphics, infoText, layoutResult, p0 + 28, 140, 0, 999, 20);
        sprites[4].setStyle(5);
        infoText = MathUtil.getText(154);
        sprites[4].drawString(MathUtil.graphics, infoText, p0 + 28, 176, 20);
        sprites[4].setStyle(0);
        // 목표 항목: 체크박스와 설명
        sprites[11].drawFrame(MathUtil.graphics, 14, 0, p0 + 28, 196, 0);
        // The first objective counts as done whenever the unit has any score, rather than by an
        // objectiveDone entry.
        if (levelScore[p1] != 0) {
            sprites[11].drawFrame(MathUtil.graphics, 9, 0, p0 + 28, 196, 0);
        }
        infoText = MathUtil.getText(p1 + 155);
        // layoutResult[0] is the wrapped line count; a single line is counted as two, so every row
        // is at least two lines tall. A 3-line wrap stays 3.
        short lines = (layoutResult = sprites[4].wrapText(infoText, 160, 0))[0] == 1 ? (short) 2 : layoutResult[0];
        sprites[4].drawWrapped(MathUtil.graphics, infoText, layoutResult, p0 + 28 + 16, 196, 0, 999, 20);
        // With 2 lines, line height 12 and gap 2, the second row starts at 196 + 2 * 14 = 224.
        int y = 196 + lines * (sprites[4].getLineHeight() + sprites[4].getLineGap());
        sprites[11].drawFrame(MathUtil.graphics, 14, 0, p0 + 28, y, 0);
        if (objectiveDone[(p1 * 3) + 1] != 0) {
            sprites[11].drawFrame(MathUtil.graphics, 9, 0, p0 + 28, y, 0);
        }
        infoText = MathUtil.getText(p1 + 164);
        lines = (layoutResult = sprites[4].wrapText(infoText, 160, 0))[0] == 1 ? (short) 2 : layoutResult[0];
        sprites[4].drawWrapped(MathUtil.graphics, infoText, layoutResult, p0 + 28 + 16, y, 0, 999, 20);
        // Here the gap is added once for the whole row: 2 lines of height 12 with gap 2 move y
        // down by 26.
        y += (lines * sprites[4].getLineHeight() + sprites[4].getLineGap());
        sprites[11].drawFrame(MathUtil.graphics, 14, 0, p0 + 28, y, 0);
        if (objectiveDone[(p1 * 3) + 2] != 0) {
            sprites[11].drawFrame(MathUtil.graphics, 9, 0, p0 + 28, y, 0);
        }
        // The last row's height is not measured because nothing is drawn below it.
        infoText = MathUtil.getText(p1 + 173);
        layoutResult = sprites[4].wrapText(infoText, 160, 0);
        sprites[4].drawWrapped(MathUtil.graphics, infoText, layoutResult, p0 + 28 + 16, y, 0, 999, 20);
    }

    /**
     * Builds the five-value record handed to Entity.create: slot 0 repeats the id 202, slot 1 is
     * -1, slot 4 is 99, and slots 2 and 3 stay 0 from array creation.
     */
    private static void showStatusPopup(int p0, int p1) {
        short[] data;
        (data = new short[5])[0] = 202;
        data[1] = -1;
        data[4] = 99;
        Entity.create(202, data);
    }

    /**
     * Full teardown in order: clear, reset all game state including animation data, drop the icon
     * set, then level resources, then ask for memory to be reclaimed.
     */
    private static void releaseTitleImages() {
        clearAll();
        resetGameState(true);
        if (pauseMenuHPIcons != null) {
            // Assumes the icon array has at least 55 slots.
            for (int i = 0; i < 55; i++) {
                if (pauseMenuHPIcons[i] != null) {
                    pauseMenuHPIcons[i].release();
                    pauseMenuHPIcons[i] = null;
                }
            }
        }
        pauseMenuHPIcons = null;
        releaseLevelResources(); // 레벨 로드 리소스
        MathUtil.freeMemory();
    }

    /**
     * Layer 3 is reset only when the current level's levelTable entry is 4, so the result depends
     * on currentLevel at call time.
     */
    private static void releaseLevelResources() {
        MediaEngine.resetLayer(0);
        MediaEngine.resetLayer(1);
        MediaEngine.resetLayer(2);
        if (levelTable[currentLevel] == 4) {
            MediaEngine.resetLayer(3);
        }
        collisionData = null;
        mapSize = null;
        if (actorLayers != null) {
            for (int i = 0; i < actorLayers.length; i++) {
                if (actorLayers[i] != null) {
                    actorLayers[i] = null;
                }
            }
        }
        actorLayers = null;
        pixels = null;
        MathUtil.freeMemory();
    }

    /**
     * Returns every gameplay field to its starting value and empties the entity, effect, enemy and
     * sprite pools; p0 true also drops animation data and rebuilds mapLayerBuffers with editMode
     * 0.
     */
    private static void resetGameState(boolean p0) {
        // Reset runs on the player before the reference is cleared further down, and only when it
        // is attacking.
        if (player != null && player.attacking) {
            player.reset();
        }
        Entity.active = false;
        Entity.spawnCount2 = 0;
        Entity.targetTileX = 0;
        Entity.score = 0;
        Entity.enabled2 = false;
        Entity.clearCache();
        bgOffset = 0;
        scrollY = 0;
        Player2.alerted = false;
        Player2.alertTimer = 0;
        Player2.canGuard = true;
        Player2.drawSprites = true;
        effectType = -1;
        lastWave = 0;
        spriteIndices = null;
        saveBytes = null;
        spriteX = null;
        spriteY = null;
        effect = null;
        selectedUnit = -1;
        fullRedraw = true;
        effectCount = 0;
        entityCount2 = 0;
        player = null;
        chaser = null;
        topMenuEntity = null;
        bottomMenuEntity = null;
        focusItemIndex = -1;
        cameraLayers = 3;
        focusEntry = null;
        hasWeapon = null;
        activeEntities = 0;
        iconSprite = null;
        actionSprite = null;
        fadeOffset = 0;
        fadeStep = 0;
        // 16777215 is 0xFFFFFF, white as a 24-bit RGB colour.
        backgroundColor = 16777215;
        coinsSpent = 0;
        // The dialog is reset and its sprites cleared before the reference is dropped.
        if (activeDialog != null) {
            activeDialog.reset();
            TransitionEffect.clearSprites();
            activeDialog = null;
        }
        menuIndex = 0;
        coins = 0;
        fadeOffset = 0;
        resetSaveState();
        endFadeIn();
        clearDialogState();
        endTransition();
        reset();
        isSkipMode = false;
        Entity.clearQueue();
        if (effectPool != null) {
            // Loop bounds 200, 450 and 30 are fixed, so these arrays must be at least that long
            // when not null.
            for (int i = 0; i < 200; i++) {
                if (effectPool[i] != null) {
                    effectPool[i] = null;
                }
            }
        }
        effectCount2 = 0;
        if (enemyList != null) {
            for (int i = 0; i < 450; i++) {
                if (enemyList[i] != null) {
                    enemyList[i] = null;
                }
            }
        }
        spawnCount = 0;
        if (activeSprites != null) {
            for (int i = 0; i < 30; i++) {
                if (activeSprites[i] != null) {
                    activeSprites[i] = null;
                }
            }
        }
        coinCount = 0;
        keyCount = 0;
        Entity.phase = 0;
        if (p0) {
            animFrames = null;
            frameDurations = null;
            currentAnim = null;
            mapLayerBuffers = null;
            editMode = 0;
            mapLayerBuffers = new int[30][];
        }
        bgScrollY = 0;
        scrollCounter = 0;
        // Each live pool entry is released and marked with slot -1 before the pool is replaced by
        // an empty 1000-slot array and the count is zeroed.
        for (int i = 0; i < Entity.entityCount; i++) {
            Entity.pool[i].release();
            SpawnPoint spawn;
            (spawn = Entity.pool[i]).slot = -1;
        }
        Entity.pool = null;
        Entity.pool = new SpawnPoint[1000];
        Entity.entityCount = 0;
        Entity.cooldown = 0;
        Entity.dirty = false;
        clearRepeat();
        Entity.enabled = true;
        spawnTimer = 0;
        stopFade();
        backgroundImage = null;
        imageX = 0;
        dustTimer = 0;
        Entity.pauseFlag = false;
        chapter = 0;
        MathUtil.freeMemory();
    }

    /**
     * True only for modes 0, 2 and 4.
     */
    public static boolean isStandardMode(int p0) {
        switch (p0) {
            case 0:
            case 2:
            case 4:
                return true;
            default:
                return false;
        }
    }

    // 0: 초기화, 1: 입력 처리, 2: 그리기
    private void updateConfirmScreen(int p0) {
        // Set-up: fade direction 1, forces the first draw, loads the menu into page 22 with the
        // top entry selected.
        if (p0 == 0) {
            setScrollState(2, 0, false);
            fadeDirection = 1;
            elapsedTicks = 0L;
            needsRedraw = true;
            MainCanvas.setItems(-1, menuItems, menuItems.length);
            MainCanvas.loadPage(-1, 22, 0);
            lastMode = 2;
            MainCanvas.selectedIndex = 0;
        }
        if (p0 == 1) {
            // Sound 26 plays for any input matching mask 3332, before navigation is polled.
            if (checkFlags(1, 3332)) {
                startSound(26, 1);
            }
            MainCanvas.pollNavigation();
            if (checkFlags(1, 49184)) {
                // Item ids are compared on their low 28 bits; 183 sets selectedOption 1 and 184
                // sets 2, both going to screen 10.
                if ((MainCanvas.itemList[MainCanvas.selectedIndex] & 0xfffffff) == 183) {
                    phase = 4;
                    nextScreen = 10;
                    selectedOption = 1;
                } else if ((MainCanvas.itemList[MainCanvas.selectedIndex] & 0xfffffff) == 184) {
                    phase = 4;
                    nextScreen = 10;
                    selectedOption = 2;
                }
                // The confirm sound plays even when the selected item is neither 183 nor 184, and
                // then phase is left unchanged.
                startSound(15, 1);
            } else if (checkFlags(1, 65536)) {
                startSound(27, 1);
                phase = 4;
                nextScreen = 8;
            }
            // The fade advances on every input step, whatever was pressed.
            updateFade(true);
        }
        if (p0 == 2) {
            // Drawing is skipped unless this screen asked for it or a forced redraw is pending.
            if (!needsRedraw && !MathUtil.forceRedraw) {
                return;
            }
            initGame();
            MainCanvas.drawLabel(9, 3, 1, 0, 0);
            MainCanvas.updatePage(21);
        }
    }

    // 0: 초기화, 1: 입력 처리, 2: 그리기
    private void updateConfirmOverlay(int p0) {
        // Same set-up as updateConfirmScreen; only the exit screens and the drawing differ.
        if (p0 == 0) {
            setScrollState(2, 0, false);
            fadeDirection = 1;
            elapsedTicks = 0L;
            needsRedraw = true;
            MainCanvas.setItems(-1, menuItems, menuItems.length);
            MainCanvas.loadPage(-1, 22, 0);
            lastMode = 2;
            MainCanvas.selectedIndex = 0;
        }
        if (p0 == 1) {
            if (checkFlags(1, 3332)) {
                startSound(26, 1);
            }
            MainCanvas.pollNavigation();
            if (checkFlags(1, 49184)) {
                if ((MainCanvas.itemList[MainCanvas.selectedIndex] & 0xfffffff) == 183) {
                    phase = 4;
                    // Confirming leads to screen 14 and backing out to 13.
                    nextScreen = 14;
                    selectedOption = 1;
                } else if ((MainCanvas.itemList[MainCanvas.selectedIndex] & 0xfffffff) == 184) {
                    phase = 4;
                    nextScreen = 14;
                    selectedOption = 2;
                }
                startSound(15, 1);
            } else if (checkFlags(1, 65536)) {
                startSound(27, 1);
                phase = 4;
                nextScreen = 13;
            }
            updateFade(true);
        }
        if (p0 == 2) {
            if (!needsRedraw && !MathUtil.forceRedraw) {
                return;
            }
            // Repaints the saved screen image and covers the bottom 18 pixels with black for the
            // label bar instead of calling initGame.
            MathUtil.drawImage(MathUtil.graphics, MathUtil.getScreenImage(), 0, 0, 20);
            MathUtil.setColor(0);
            MathUtil.fillRect(MathUtil.graphics, 0, Config.screenHeight - 18, Config.screenWidth, 18);
            MainCanvas.drawLabel(9, 3, 1, 0, 0);
            MainCanvas.updatePage(21);
        }
    }

    /**
     * Modes 15 and above are ignored; leaving mode 3 clears enemyKills and frameCount2, so with
     * lives 3, setScreenMode(5) zeroes both and then sets 5.
     */
    public static void setScreenMode(int p0) {
        if (p0 >= 15) {
            return;
        }
        if (lives == 3) {
            enemyKills = 0;
            frameCount2 = 0;
        }
        lives = p0;
    }

    /**
     * A null entity changes nothing; otherwise the current mode is saved, mode 8 is entered and
     * the duration is p1, or 10 when p1 is zero or negative.
     */
    public static void showDialog(Entity p0, int p1) {
        if (p0 != null) {
            maxRetries = lives;
            lastSprite = p0;
            lives = 8;
            if (p1 > 0) {
                dialogDuration = p1;
                return;
            }
            dialogDuration = 10;
        }
    }

    public static int getScreenMode() {
        return lives;
    }

    public static void clearDialogState() {
        dialogTimer = 0;
        dialogPosX = 0;
        dialogPosY = 0;
    }

    // 타이머가 끝난 경우에만 새 위치를 적용
    public static void setDialogPosition(int x, int y, int p2) {
        // p2 becomes the new timer, so later calls are dropped until the timer is back at 0 or
        // below.
        if (dialogTimer <= 0) {
            dialogPosX = x;
            dialogPosY = y;
            dialogTimer = p2;
        }
    }
}
