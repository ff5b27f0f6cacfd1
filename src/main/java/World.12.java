/**
 * Holds the game's shared static state and drives four per-frame jobs from it: the notice/dialog
 * setup (setupNotice fills noticeParams, clearNotice resets it), sound playback on Animator
 * channel 0 with gating, cooldowns and rate limiting, the HUD action icons drawn by updateHud2
 * from the player's and actors' state, and drawing of pending item slots. Table lookups match
 * mapData rows against menuTexts names to set up sprite layers. Touch callbacks go to
 * displayCanvas, and selectTouchedSprite retargets the player on a touched child. All methods read
 * and write the same static fields, so player, spriteSets, displayCanvas and the tables must be
 * set before any of them runs.
 */
public final class World extends MathUtil implements Updatable {

    static boolean active = true;
    static Player player;
    static boolean fullScreen;
    public static Actor cursor;
    private static int lastScene;

    public static int frameCounter3;
    private static int pendingState;

    private static int animTick;
    private static int elapsedTicks;
    public static int[][] angleTable = new int[20][];
    private static int frameCounter;
    public static TextRenderer[] spriteSets;
    private static Animator cursorB;
    private static String currentText;

    private static int frameCounter2;
    private static long elapsedTime;
    private static int hintTimer = 0;
    private static int lastLayout = -1;

    private static int holdTicks;

    public static final int[] keyCodesB;
    public static int level;
    public static boolean flagI;
    public static boolean flagK;

    private static Animator audio;
    private static Animator ambientSound;
    public static int difficulty;
    public static final int[] hitTable;
    public static int difficulty2;

    public static int maxLives;
    public static int activeCount2;

    public static Actor[] effectSprites;
    private static Animator actionBar;

    public static short[] animDurations;
    public static Dialog dialog2;
    /**
     * Zeroed in place by clearCounters; its length is never changed here.
     */
    static int[] scoreTable;
    /**
     * Number of pending item slots that drawPendingItems walks; 1 and 2 pick special offset rules.
     */
    static int slotCount;
    public static int[] alarmValues;
    public static boolean allowMove;
    /**
     * Null after clearLoadState; updateHud2 tests it for null to decide whether some action icons
     * are drawn.
     */
    private static Animator[] pendingItems;

    /**
     * Index of the first slot drawPendingItems draws; slots below it are skipped.
     */
    private static int bankIndex;
    /**
     * Base x used by drawPendingItems; each slot adds its own offset to it.
     */
    private static int bankCount;
    /**
     * Shared y position of every pending item slot.
     */
    private static int bankOffset;

    /**
     * Per-slot x offsets, used when slotCount is neither 1 nor 2.
     */
    private static int[] angleValues;
    private static int[] slotWidths;

    /**
     * Notice layout written by setupNotice: [0] text id, [1] text length, [2] 0 or the full length
     * when persistent, [3] duration or 10000, [4] 100, [5] the flag as 0/1, [6..8] style values,
     * [9] 1 when persistent.
     */
    private static int[] noticeParams;
    private static String dialogText;
    static Animator dialogAnim;
    private static String[] menuTexts;
    /**
     * Each row holds a type in column 0, an index into menuTexts in column 1 and a layer type in
     * column 2; row i maps to TextRenderer layer i.
     */
    private static int[][] mapData;
    public static boolean autoFire;
    public static boolean autoMode;

    /**
     * One value per sound id, indexed 0..49; a new sound is dropped while lastSound plays unless
     * its value is strictly lower, and the value is also passed to Animator.play.
     */
    private static byte[] byteBufferC;
    /**
     * While positive, sounds 14, 19 and 25 are rejected; playSound sets it to 40 or 20.
     */
    private static int ambientCooldown;
    /**
     * While positive, sound 25 is rejected by the effect check; playSound sets it to 5.
     */
    private static int cooldownB;
    private static int lastSound;
    private static int prevSound;
    /**
     * Last play time in milliseconds for sound ids 8..49 at index id - 8; -1 means never played.
     */
    private static long[] soundTimes;
    private static int lastVolume;
    /**
     * Must be allocated with at least 50 entries before loadSoundMask; entry i is true when sound
     * id i appears in orderBuffer.
     */
    private static boolean[] usedFlags;
    private static int[] orderBuffer;

    public static InputHandler displayCanvas;
    public static boolean bannerShown;
    public static boolean bannerEnabled;
    public static boolean alertShown;

    /**
     * Blink counter whose parity picks the animation frame; updateHud2 keeps it within 0..5.
     */
    private static int blinkPhase;
    private static int blinkPhase2;
    private static boolean blinkReady;
    public static boolean actionIconShown;

    /**
     * Drops the pending items and disables movement; after this drawPendingItems draws nothing
     * until allowMove is set again.
     */
    public static void clearLoadState() {
        pendingItems = null;
        allowMove = false;
        bankIndex = 0;
        Actor.chainCount = 0;
    }

    /**
     * Draws slots bankIndex..slotCount-1 at (bankCount + offset, bankOffset); every slot is
     * skipped while alarmValues[0] is 5 or Actor.isPoisoned is set. Example: slotCount 3,
     * bankCount 100, angleValues[2] 40 draws slot 2 at x 140.
     */
    private static void drawPendingItems() {
        if (allowMove) {
            int i = 0;
            while (i < slotCount) {
                if (bankIndex <= i && alarmValues[0] != 5 && !Actor.isPoisoned) {
                    // pendingItems and the offset arrays must hold at least slotCount entries
                    // whenever allowMove is true.
                    pendingItems[i].setTarget(MathUtil.drawTarget);
                    int offset = angleValues[i];
                    // A single slot sits at the base x; two slots take their offset from
                    // slotWidths instead of angleValues.
                    if (slotCount == 1) {
                        offset = 0;
                    } else if (slotCount == 2) {
                        offset = slotWidths[i] * 400 / 400;
                    }
                    pendingItems[i].setPosition(bankCount + offset, bankOffset);
                    pendingItems[i].render();
                }
                i++;
            }
        }
    }

    /**
     * Timed notice of 40 with the flag off; the chosen style decides its placement values.
     */
    public static void showDialog(int textId, int style) {
        setupNotice(textId, style, 40, false);
    }

    /**
     * Uses style 4 with the flag on; a value outside 1..10000 also makes an open dialog2
     * persistent.
     */
    public static void showNotice(int textId, int value) {
        setupNotice(textId, 4, value, true);
        if ((value <= 0 || value > 10000) && dialog2 != null) {
            dialog2.persistent = true;
        }
    }

    private static void setupNotice(int textId, int style, int value, boolean flag) {
        // A negative id is the way to remove the current notice.
        if (textId < 0) {
            clearNotice();
        } else {
            // The array is kept between calls and only replaced when missing or shorter than 12
            // entries.
            if (noticeParams == null || noticeParams != null && noticeParams.length < 12) {
                noticeParams = null;
                noticeParams = new int[12];
            }
            noticeParams[0] = textId;
            int[] params = noticeParams;
            int id = textId;
            String text;
            params[1] = (text = MathUtil.getText(textId)).length();
            noticeParams[2] = 0;
            noticeParams[4] = 100;
            noticeParams[5] = flag ? 1 : 0;
            // values outside 1..10000 mean the notice stays until cleared
            if (value <= 0 || value > 10000) {
                // Index 9 is set to 1 only here; a timed notice and clearNotice set it back to 0.
                noticeParams[9] = 1;
                noticeParams[3] = 10000;
                noticeParams[2] = noticeParams[1];
                // The animation is created once and reused until clearNotice drops it.
                if (dialogAnim == null) {
                    dialogAnim = new Animator(spriteSets[7], 0, 0);
                    dialogAnim.setAnimation(11, -1);
                }
                // Persistent notices always use style 5, whatever style was passed. Example:
                // showNotice(id, 0) ends with [3] = 10000, [2] = text length, [6..8] = 200, 210,
                // 33.
                style = 5;
            } else {
                noticeParams[3] = value;
                noticeParams[9] = 0;
            }
            int id2 = textId;
            String text2;
            dialogText = text2 = MathUtil.getText(textId);
            // Unknown style numbers, including 0, fall to the default values 10, 50, 20.
            switch (style) {
                case 1:
                    noticeParams[6] = 10;
                    noticeParams[7] = 67;
                    noticeParams[8] = 20;
                    break;
                case 2:
                    noticeParams[6] = 390;
                    noticeParams[7] = 50;
                    noticeParams[8] = 24;
                    break;
                case 3:
                    noticeParams[6] = 390;
                    noticeParams[7] = 67;
                    noticeParams[8] = 24;
                    break;
                case 4:
                    noticeParams[6] = 200;
                    noticeParams[7] = 90;
                    noticeParams[8] = 3;
                    break;
                case 5:
                    noticeParams[6] = 200;
                    noticeParams[7] = 210;
                    noticeParams[8] = 33;
                    break;
                default:
                    noticeParams[6] = 10;
                    noticeParams[7] = 50;
                    noticeParams[8] = 20;
                    break;
            }
            return;
        }
    }

    /**
     * Resets spriteSets[4]'s alpha even when no notice was ever set; the array itself is kept for
     * reuse.
     */
    private static void clearNotice() {
        dialogText = null;
        dialogAnim = null;
        spriteSets[4].setAlpha(0, 255);
        if (noticeParams == null) {
            return;
        }
        noticeParams[4] = 100;
        noticeParams[3] = 0;
        noticeParams[9] = 0;
        if (dialog2 != null) {
            dialog2.persistent = false;
        }
    }

    private static void clearCounters() {
        int i = 0;
        while (i < scoreTable.length) {
            scoreTable[i] = 0;
            i++;
        }
    }

    /**
     * Linear scan of menuTexts returning the first equal entry, or -1; every entry must be
     * non-null.
     */
    private static int indexOfName(String name) {
        if (name == "") {
            return -1;
        }
        int i = 0;
        while (i < menuTexts.length) {
            if (menuTexts[i].equals(name)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * Resets one TextRenderer layer per mapData row and gives it the type in column 2.
     */
    private static void initSpriteLayers() {
        int i = 0;
        while (i < mapData.length) {
            TextRenderer.resetLayer(i);
            TextRenderer.setLayerType(i, mapData[i][2]);
            i++;
        }
    }

    /**
     * Walks every layer that has tiles and pushes each packed tile onto its sprite; null sprites
     * and -1 entries are skipped.
     */
    private static void updateSpriteSlots() {
        int i = 0;
        while (i < mapData.length) {
            if (TextRenderer.layerTiles[i] != null) {
                int j = 0;
                while (j < TextRenderer.layerTiles[i].length) {
                    TextRenderer label = TextRenderer.layerSprites[i][j];
                    short packed = TextRenderer.layerTiles[i][j];
                    // high bits hold the first value, low 10 bits the second
                    if (label != null && packed != -1) {
                        // Example: packed 2053 gives 2053 >> 10 = 2 and 2053 & 1023 = 5. The shift
                        // keeps the sign, so other negative values give a negative first part.
                        label.setTile(packed >> 10, packed & 1023);
                    }
                    j++;
                }
            }
            i++;
        }
    }

    /**
     * indexOfName runs again for each row; an unknown name gives -1, which matches only rows whose
     * column 1 is -1.
     */
    private static boolean hasEntry(int type, String name) {
        if (name == "") {
            return false;
        }
        int i = 0;
        while (i < mapData.length) {
            if (mapData[i][0] == type && mapData[i][1] == indexOfName(name)) {
                return true;
            }
            i++;
        }
        return false;
    }

    /**
     * Same match as hasEntry but returns the first matching row index, or -1.
     */
    private static int findEntryIndex(int type, String name) {
        int i = 0;
        while (i < mapData.length) {
            if (mapData[i][0] == type && mapData[i][1] == indexOfName(name)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * Any exception from the player is reported as not playing.
     */
    private static boolean isSoundReady() {
        try {
            return Animator.isPlaying(0);
        } catch (Exception ex) {
            return false;
        }
    }

    private static void playSound(int soundId, int vol) {
        int soundId2 = soundId;
        int volume = vol;
        // Ids outside 0..49 are ignored, and nothing plays unless autoFire or autoMode is on.
        if (soundId2 < 0 || soundId2 >= 50 || (!autoFire && !autoMode)) {
            return;
        }
        // Ids 8 and up need autoMode; ids below 8 need autoFire or frameCounter3 equal to 3.
        // Example: id 3 with autoFire off and frameCounter3 3 passes.
        if ((autoFire || soundId2 >= 8 || frameCounter3 == 3) && (autoMode || soundId2 < 8)) {
            if (isAmbientSound(soundId2) && ambientCooldown > 0 || isEffectSound(soundId2) && cooldownB > 0) {
                return;
            }
            try {
                // While lastSound is still playing, a sound whose byteBufferC value is not lower
                // is dropped; a failed status check is ignored and playback goes on.
                if (lastSound >= 0 && Animator.isPlaying(0) && byteBufferC[soundId2] >= byteBufferC[lastSound]) {
                    return;
                }
            } catch (Exception ex) {
            }
            // When both modes are on, the volume argument is replaced by 1.
            if (autoFire && autoMode) {
                volume = 1;
            }
            lastVolume = volume;
            // a repeated common sound switches to its alternate variant
            if (soundId2 == prevSound && 8 <= soundId2 && soundId2 <= 28) {
                if (soundId2 == 8) {
                    soundId2 = 29;
                } else if (soundId2 == 9) {
                    soundId2 = 30;
                } else if (soundId2 == 10) {
                    soundId2 = 31;
                } else if (soundId2 == 11) {
                    soundId2 = 32;
                } else if (soundId2 == 12) {
                    soundId2 = 33;
                } else if (soundId2 == 13) {
                    soundId2 = 34;
                } else if (soundId2 == 14) {
                    soundId2 = 35;
                } else if (soundId2 == 15) {
                    soundId2 = 36;
                } else if (soundId2 == 16) {
                    soundId2 = 37;
                } else if (soundId2 == 17) {
                    soundId2 = 38;
                } else if (soundId2 == 18) {
                    soundId2 = 39;
                } else if (soundId2 == 19) {
                    soundId2 = 40;
                } else if (soundId2 == 20) {
                    soundId2 = 41;
                } else if (soundId2 == 21) {
                    soundId2 = 42;
                } else if (soundId2 == 22) {
                    soundId2 = 43;
                } else if (soundId2 == 23) {
                    soundId2 = 44;
                } else if (soundId2 == 24) {
                    soundId2 = 45;
                } else if (soundId2 == 25) {
                    soundId2 = 46;
                } else if (soundId2 == 26) {
                    soundId2 = 47;
                } else if (soundId2 == 27) {
                    soundId2 = 48;
                } else if (soundId2 == 28) {
                    soundId2 = 49;
                }
            }
            // Created lazily with all entries at -1 so the first play of each id always passes the
            // time check.
            if (soundTimes == null) {
                soundTimes = new long[42];
                int i = 0;
                while (i < 42) {
                    soundTimes[i] = -1;
                    i++;
                }
            }
            // the same common sound is not replayed within 1.5 seconds
            if (8 <= soundId2 && soundId2 <= 49) {
                int slot = soundId2 - 8;
                long currentTimeMillis;
                if ((currentTimeMillis = System.currentTimeMillis()) - soundTimes[slot] > 1500 || soundTimes[slot] == -1) {
                    soundTimes[slot] = currentTimeMillis;
                    new StringBuffer().append("play common sound, index = ").append(soundId2);
                } else {
                    new StringBuffer().append("return sound played too fast, index = ").append(soundId2);
                    return;
                }
            }
            // Cooldowns start only once the sound has passed every check; 25 is ambient, so it
            // takes this branch and never sets cooldownB.
            if (isAmbientSound(soundId2)) {
                if (soundId2 == 14 || soundId2 == 25) {
                    ambientCooldown = 40;
                } else {
                    ambientCooldown = 20;
                }
            } else if (isEffectSound(soundId2)) {
                cooldownB = 5;
            }
            try {
                try {
                    // The calling thread sleeps 50 ms before each play.
                    Thread.sleep(50);
                } catch (Exception ex) {
                }
                // lastSound changes only on a successful play; on failure the sound resource is
                // reloaded and recovered, and prevSound is still updated.
                Animator.play(0, soundId2, volume, 100, byteBufferC[soundId2]);
                lastSound = soundId2;
            } catch (Exception ex) {
                try {
                    Animator.reload("/23", soundId2);
                    MathUtil.recoverAudio();
                } catch (Exception ex2) {
                }
            }
            prevSound = soundId2;
        }
    }

    /**
     * Same gating and cooldowns as playSound, at volume 1.
     */
    public static void playSoundOnce(int soundId) {
        playSound(soundId, 1);
    }

    /**
     * Stops channel 0 only when the given id is the current sound and the channel reports playing.
     */
    public static void stopSound(int soundId) {
        for (int i = 0; i < 1; i++) {
            if (soundId == Animator.getCurrentSound(0) && isSoundReady()) {
                Animator.stop(0);
                return;
            }
        }
    }

    private static void stopAllSounds() {
        for (int i = 0; i < 1; i++) {
            Animator.stop(0);
        }
    }

    private static void stopSoundChannel() {
        int i = 0;
        Animator.stop(0);
    }

    /**
     * Ids 14, 19 and 25 share ambientCooldown.
     */
    private static boolean isAmbientSound(int sound) {
        if (sound == 14 || sound == 19 || sound == 25) return true;
        return false;
    }

    /**
     * Only id 25 is checked against cooldownB.
     */
    private static boolean isEffectSound(int sound) {
        if (sound == 25) return true;
        return false;
    }

    /**
     * holdTicks 0 or 2 selects the common set and 1 selects a theme by hitTable[difficulty]; any
     * other value, or a table value outside 0..4, keeps the previous orderBuffer.
     */
    private static void loadSoundMask() {
        MathUtil.loadResource("/0");
        if (holdTicks == 0) {
            orderBuffer = SoundSets.common;
        } else if (holdTicks == 1) {
            switch (World.hitTable[difficulty]) {
                case 0:
                    orderBuffer = SoundSets.themeA;
                    break;
                case 1:
                    orderBuffer = SoundSets.themeB;
                    break;
                case 2:
                    orderBuffer = SoundSets.themeC;
                    break;
                case 3:
                    orderBuffer = SoundSets.themeD;
                    break;
                case 4:
                    orderBuffer = SoundSets.themeE;
                    break;
            }
        } else if (holdTicks == 2) {
            orderBuffer = SoundSets.common;
        }
        // Flags are cleared and rebuilt on every call; orderBuffer entries must be valid ids in
        // 0..49.
        int i = 0;
        while (i < 50) {
            usedFlags[i] = false;
            i++;
        }
        int i2 = 0;
        while (i2 < orderBuffer.length) {
            usedFlags[orderBuffer[i2]] = true;
            i2++;
        }
    }

    /**
     * Touch coordinates are passed unchanged to displayCanvas, which must be set before any touch
     * arrives.
     */
    public final void pointerPressed(int x, int y) {
        displayCanvas.touchDown(x, y);
    }

    public final void pointerReleased(int x, int y) {
        displayCanvas.touchUp(x, y);
    }

    public final void pointerDragged(int x, int y) {
        displayCanvas.touchDrag(x, y);
    }

    private static void updateHud2() {
        // In these states nothing is drawn and touch region 10 is left as it is.
        if (player.state == 9 && player.target2.attributes[2] == 2 || pendingState == 12 || Player.frozen && !Actor.aiming && player.state != 66
                || (player.state == 76 || player.state == 78) && difficulty != 7) {
            return;
        }
        if (player.state != 53 && player.state != 58) {
            // Keeps blinkPhase in 0..5: above 5 it is set back to 5 (unless Actor.isFlipped) and
            // blinkReady goes false, at 0 or below it is clamped to 0 and blinkReady goes true.
            if (blinkPhase > 5 || (player.state == 9 && player.target2.state == 2)) {
                if (!Actor.isFlipped) {
                    blinkPhase = 5;
                }
                blinkReady = false;
            } else if (blinkPhase <= 0) {
                blinkPhase = 0;
                blinkReady = true;
            }
            // Only the first matching branch draws the base icon at (310, 205); holding input 5
            // shows frame 10.
            if (displayCanvas.isPressed(5) && (actionIconShown || player.attributes[11] > 0 || player.attributes[10] > 0) && player.state != 82 && player.state != 83
                    && player.state != 76) {
                spriteSets[16].drawFrame(MathUtil.graphics, 10, 310, 205, 0);
            } else if (player.state == 83 && player.target != null) {
                spriteSets[16].drawFrame(MathUtil.graphics, 10, 310, 205, 0);
            } else if (isHardMode()) {
                if (Actor.burstCount > 0 && player.specialReady) {
                    spriteSets[16].drawAnimated(MathUtil.graphics, 0, blinkPhase % 2, 310, 205, 0);
                    blinkPhase++;
                } else if (player.specialReady) {
                    spriteSets[16].drawFrame(MathUtil.graphics, 9, 310, 205, 0);
                    if (actionIconShown) {
                        blinkPhase--;
                    }
                }
            } else if (player.state == 59 && !blinkReady) {
                if (pendingItems == null) {
                    spriteSets[16].drawFrame(MathUtil.graphics, 9, 310, 205, 0);
                }
            } else if (blinkReady && actionIconShown && pendingItems == null) {
                spriteSets[16].drawAnimated(MathUtil.graphics, 0, blinkPhase % 2, 310, 205, 0);
                blinkPhase++;
            } else if (allowMove && alarmValues[0] == 5 || player.state == 86) {
                spriteSets[16].drawAnimated(MathUtil.graphics, 0, blinkPhase2 % 2, 310, 205, 0);
                blinkPhase2++;
            } else if (player.state == 83 && player.target != null) {
                if (actionIconShown || player.attributes[11] > 0 || player.attributes[10] > 0) {
                    spriteSets[16].drawFrame(MathUtil.graphics, 9, 310, 205, 0);
                }
                if (actionIconShown) {
                    blinkPhase--;
                }
            } else if (!allowMove && player.state != 76 && player.state != 82 && player.state != 83) {
                if (actionIconShown || player.attributes[11] > 0 || player.attributes[10] > 0) {
                    spriteSets[16].drawFrame(MathUtil.graphics, 9, 310, 205, 0);
                }
                if (actionIconShown) {
                    blinkPhase--;
                }
            }
            if (Actor.isPoisoned) {
                spriteSets[16].drawAnimated(MathUtil.graphics, 8, blinkPhase2 % 2, 310, 205, 0);
                blinkPhase2++;
            }
            // hudA marks that frame 12 was drawn this frame and so suppresses frame 15 and the
            // frame 11 fallback below; hudB stops the aiming check drawing frame 12 again.
            int hudA = 0;
            int hudB = 0;
            int i = 0;
            while (i < activeCount2) {
                // An actor counts only when its box meets the player's, nothing is frozen, the
                // player is in state 43, the state passes isPickupType and pickup is enabled.
                if ((effectSprites[i].kind == 12 || effectSprites[i].kind == 15 && effectSprites[i].attributes[2] == 20
                        || effectSprites[i].state == 5 && player.attributes[22] > 0) && !Actor.isFrozen && rectsIntersect(effectSprites[i].targetBox, player.collisionBox) && 43 == player.state
                        && Actor.isPickupType(player.state) && player.pickupEnabled) {
                    hudA = 1;
                    hudB = 1;
                    actionIconShown = true;
                    spriteSets[16].drawFrame(MathUtil.graphics, 12, 310, 205, 0);
                }
                i++;
            }
            if (Actor.aiming && hudB == 0 && !Actor.isFrozen) {
                hudA = 1;
                actionIconShown = true;
                spriteSets[16].drawFrame(MathUtil.graphics, 12, 310, 205, 0);
            }
            // Icons drawn after the base icon at the same spot cover it, so the first match in
            // this chain is the one shown on top.
            if (Actor.isFrozen && player.target != null && distanceBetween(player.target, player) <= 30) {
                actionIconShown = true;
                spriteSets[16].drawFrame(MathUtil.graphics, 20, 310, 205, 0);
            } else if (player.target != null && distanceBetween(player.target, player) <= 30 && !isGameOverMode() && player.state != 73 && player.state != 74
                    && player.state != 75 && player.state != 76 && !player.target.isMode12() && hudA == 0 && player.target.state != 40 && player.state != 32
                    && player.state != 33 && player.state != 3 || player.state == 66 || isGameOverMode() && Actor.isDragging || player.state == 56) {
                actionIconShown = true;
                spriteSets[16].drawFrame(MathUtil.graphics, 15, 310, 205, 0);
                alertShown = true;
                if (Actor.isDragging && player.target == null) {
                    Actor.isDragging = false;
                }
            } else if (Player.paused && difficulty2 != 7 || isHardMode() && player.specialReady) {
                if (!Player.paused || pendingItems == null) {
                    actionIconShown = true;
                    spriteSets[16].drawFrame(MathUtil.graphics, 18, 310, 205, 0);
                }
            } else if (player.state != 9 && !Actor.debugView) {
                if (Actor.dying) {
                    if (allowMove) {
                        spriteSets[16].drawFrame(MathUtil.graphics, 15, 310, 205, 0);
                    }
                } else if (allowMove && alarmValues[0] == 5) {
                    actionIconShown = false;
                    if (player.sprite.getFrame() == 5) {
                        spriteSets[16].drawFrame(MathUtil.graphics, 15, 310, 205, 0);
                    } else {
                        spriteSets[16].drawFrame(MathUtil.graphics, 11, 310, 205, 0);
                    }
                } else if (player.state == 83 && player.target != null) {
                    actionIconShown = false;
                    if (player.attributes[11] > 0 || player.attributes[10] > 0) {
                        spriteSets[16].drawFrame(MathUtil.graphics, 11, 310, 205, 0);
                    }
                } else if (!allowMove && hudA == 0 && !isHardMode() && player.state != 76 && player.state != 82 && player.state != 83 && player.state != 56) {
                    actionIconShown = false;
                    if (player.attributes[11] > 0 || player.attributes[10] > 0) {
                        spriteSets[16].drawFrame(MathUtil.graphics, 11, 310, 205, 0);
                        alertShown = false;
                    }
                }
            } else {
                actionIconShown = true;
                spriteSets[16].drawFrame(MathUtil.graphics, 19, 310, 205, 0);
            }
            // The flip marker at (345, 175) is drawn only when no action icon is up, but the phase
            // still advances.
            if (Actor.isFlipped && player.state != 76 && player.state != 29 && player.state != 30 && player.state != 53 && player.state != 56) {
                if (!actionIconShown) {
                    spriteSets[16].drawAnimated(MathUtil.graphics, 5, blinkPhase % 2, 345, 175, 0);
                }
                blinkPhase++;
            }
            // The hint at (370, 100) needs attributes[21] of at least 10 and is hidden while an
            // alert is shown or a leader of kind 23 is present.
            if (player.attributes[21] >= 10 && player.state != 9 && !Player.paused && !isHardMode() && dialog2 == null && Player.levelActive) {
                boolean leaderFlag = false;
                if (player.leader != null) {
                    leaderFlag = ((Actor) player.leader).kind == 23;
                }
                if (player.state != 76 && !leaderFlag && !Actor.isFrozen && player.state != 22 && player.state != 44 && player.state != 45
                        && player.state != 46 && player.state != 47 && player.state != 48 && player.state != 49 && player.state != 50
                        && player.state != 51 && player.state != 29 && player.state != 30 && !alertShown) {
                    spriteSets[16].drawAnimated(MathUtil.graphics, 2, blinkPhase % 2, 370, 100, 0);
                }
                blinkPhase++;
            }
            // Actor.hidden is cleared as soon as the player leaves state 9 with debugView off;
            // until then frame 26 stays drawn.
            if (Actor.hidden) {
                if (player.state != 9 && !Actor.debugView) {
                    Actor.hidden = false;
                } else {
                    spriteSets[16].drawFrame(MathUtil.graphics, 26, 345, 175, 0);
                }
            }
        } else if (Actor.isFlipped) {
            spriteSets[16].drawAnimated(MathUtil.graphics, 6, blinkPhase % 2, 345, 175, 0);
            blinkPhase++;
        }
        // When an in-range target or an enabled banner applies, touch region 10 is registered and
        // drawn pressed (frame 14) or blinking; otherwise its state is cleared.
        if ((player.attributes[16] > 0 && player.target != null && player.isWithinRange(player.target) && (player.state == 1 || player.state == 4) || bannerShown && bannerEnabled
                || player.leader != null && ((Actor) player.leader).kind == 23 && player.attributes[16] > 0 && player.target != null && player.isWithinRange(player.target))
                && !Actor.isFrozen) {
            displayCanvas.setRegion(10, 345, 125, 50, 50, 0);
            if (displayCanvas.isPressed(10)) {
                spriteSets[16].drawFrame(MathUtil.graphics, 14, 370, 150, 0);
                return;
            } else {
                spriteSets[16].drawAnimated(MathUtil.graphics, 1, blinkPhase % 2, 370, 150, 0);
                blinkPhase++;
                return;
            }
        } else if (player.attributes[16] > 0 && player.target != null && player.isWithinRange(player.target) && bannerShown) {
            return;
        }
        displayCanvas.clearState(10);
    }

    /**
     * Works only when frameCounter3 is 17, more than one child is active and the player already
     * has a target.
     */
    public final void selectTouchedSprite(int x, int y) {
        if (frameCounter3 != 17) {
            return;
        }
        if (Player.activeCount > 1) {
            if (player.target == null) {
                return;
            }
            int i = 0;
            while (i < Player.activeCount) {
                int[] bounds;
                (bounds = new int[4])[0] = toTileX(player.children[i].bounds[0]);
                bounds[1] = toTileY(player.children[i].bounds[1]);
                // Width and height are fixed-point spans shifted down 8 bits. Example: bounds 2560
                // and 5120 give (5120 - 2560) >> 8 = 10.
                bounds[2] = player.children[i].bounds[2] - player.children[i].bounds[0] >> 8;
                bounds[3] = player.children[i].bounds[3] - player.children[i].bounds[1] >> 8;
                int py = y;
                int px = x;
                int[] rect = bounds;
                // Edges count as inside, and the first child hit becomes the new target.
                if (px >= rect[0] && px <= rect[0] + rect[2] && py >= rect[1] && py <= rect[1] + rect[3]) {
                    new StringBuffer().append("========= target touch index :").append(i);
                    player.target = player.children[i];
                    return;
                }
                i++;
            }
        }
    }

}
