/*
 * Runs the per-frame overlays of a game screen from shared static state: a timed dialog box, sound
 * playback on audio channel 0, the on-screen touch buttons, tap-to-target and a game-over banner.
 * startDialog fills the twelve-slot dialogState array and dialogText, and paintDialog, called each
 * frame, reads and advances that state until closeDialog clears dialogText. playSound passes each
 * request through play flags, cooldowns, a priority check, an alternate-variant swap and a
 * per-sound 1.5-second throttle before starting it. updateHud draws buttons on MathUtil.gfx from
 * the player's type, stats and target, and sets the recording and noClip flags that it reads again
 * on later frames.
 */
import javax.microedition.lcdui.Graphics;

public final class GameWorld extends MathUtil implements Tickable {

    static boolean enabled = true;

    static PlayerActor player;
    static int cursorCol;
    static int frameCounter;
    public static DialogLine dialog;
    public static int state;
    private static int menuState;

    public static int[][] cellBounds = new int[20][];
    public static Font[] sprites;
    public static Font[] enemySprites;


    private static long startTime;
    private static short[] textWidths;
    public static int level;
    public static boolean bossAlive;
    public static boolean fireHeld;

    private static Sprite currentButton;
    private static Sprite bottomBar;
    public static int cameraTargetX;
    public static int gameSpeed;
    public static int activeTimer;
    public static Actor[] effects;
    static boolean attackFlag;
    private static Sprite bgmPlayer;
    public static int bloodMode;
    public static Marker activeSkill;

    static int[] timers;
    private static boolean cheatActive;
    public static int[] axisValues;
    public static boolean ambientOn;
    private static Sprite[] groupSprites;
    /**
     * Dialog slots: 0 text id, 1 text length, 2 characters revealed, 3 display ticks left, 4
     * opacity percent, 5 fast flag, 6 x, 7 y, 8 anchor flags, 9 key-dismiss mode, 10 and 11 the
     * backdrop's top-left corner.
     */
    private static int[] dialogState;
    private static String dialogText;
    static Sprite logoSprite;
    private static int[] slotCounts;
    public static boolean autoFire;
    public static boolean gameStarted;
    /**
     * One byte per sound id, read as its priority in playSound and passed to Sprite.start as its
     * last argument.
     */
    private static byte[] packedData;
    /**
     * While above zero, blocks sounds 14, 19 and 25 in playSound, which sets it to 20 or 40 when
     * one of them starts.
     */
    private static int cooldownA;
    private static int cooldownB;
    private static int lastSoundIndex;
    /**
     * The id actually played last, after any swap to an alternate, so a repeated request swaps
     * only on every other call.
     */
    private static int lastRequestedSound;
    /**
     * Last start time per sound id 8..49, stored at index id - 8, with -1 meaning never played;
     * allocated on the first playSound that gets past the filters.
     */
    private static long[] lastPlayTimes;
    private static int currentVolume;

    public static TouchKeyController touchControls;
    public static boolean hasSpecial;
    private static boolean cheatEnabled;
    public static boolean godMode;
    public static boolean noClip;
    private static int blinkTickA;
    private static int blinkTickB;
    private static boolean colliding;
    public static boolean recording;
    static boolean gameOver;

    /**
     * A negative id closes any open dialog instead of opening one.
     */
    private static void startDialog(int id, int style, int duration, boolean fast) {
        if (id < 0) {
            closeDialog();
            return;
        }
        // The array is allocated again only when missing or shorter than twelve slots, so a
        // reopened dialog reuses it.
        if (dialogState == null || dialogState != null && dialogState.length < 12) {
            dialogState = null;
            dialogState = new int[12];
        }
        dialogState[0] = id;
        int[] state = dialogState;
        int key = id;
        String text;
        // Storing the full length lets paintDialog tell when the typewriter reveal has finished.
        state[1] = (text = MathUtil.getString(id)).length();
        dialogState[2] = 0;
        dialogState[4] = 100;
        dialogState[5] = fast ? 1 : 0;
        // Durations from 1 to 10000 count down one per painted frame once the text is fully shown.
        // For example, 0 or 20000 selects key-dismiss mode instead.
        if (duration > 0 && duration <= 10000) {
            dialogState[3] = duration;
            dialogState[9] = 0;
        } else {
            // Out-of-range duration: show the full text at once until dismissed by a key
            dialogState[9] = 1;
            // Slot 2 is set to the full length, so paintDialog skips the reveal and starts the
            // countdown at once.
            dialogState[3] = 10000;
            dialogState[2] = dialogState[1];
            if (logoSprite == null) {
                (logoSprite = new Sprite(sprites[7], 0, 0)).setFrame(11, -1);
            }
            // Key-dismiss dialogs always use the style-5 position, whatever style the caller
            // passed.
            style = 5;
        }
        int key2 = id;
        String dialogString;
        dialogText = dialogString = MathUtil.getString(id);
        // Each style sets the anchor point and a Graphics anchor mask. 20 is LEFT|TOP, 24 is
        // RIGHT|TOP, 3 is HCENTER|VCENTER and 33 is HCENTER|BOTTOM.
        switch (style) {
            case 1:
                dialogState[6] = 10;
                dialogState[7] = 134;
                dialogState[8] = 20;
                return;
            case 2:
                dialogState[6] = 790;
                dialogState[7] = 110;
                dialogState[8] = 24;
                return;
            case 3:
                dialogState[6] = 790;
                dialogState[7] = 134;
                dialogState[8] = 24;
                return;
            case 4:
                dialogState[6] = 400;
                dialogState[7] = 180;
                dialogState[8] = 3;
                return;
            case 5:
                dialogState[6] = 400;
                dialogState[7] = 420;
                dialogState[8] = 33;
                return;
            default:
                dialogState[6] = 10;
                dialogState[7] = 110;
                dialogState[8] = 20;
                return;
        }
    }

    /**
     * Does nothing until startDialog has set dialogText, so dialogState is always allocated by the
     * time it is read here.
     */
    private static void paintDialog(Graphics graphics) {
        if (dialogText == null) {
            return;
        }
        // Reveals one character per painted frame. For a 5-character text, frames 1 to 4 show a
        // prefix plus one random letter, and frame 5 shows the whole text and starts the
        // countdown.
        dialogState[2]++;
        sprites[4].setText(dialogText);
        String text;
        if (dialogState[2] < dialogState[1]) {
            // Typewriter effect: revealed prefix followed by a random capital letter
            text = new StringBuffer().append(dialogText.substring(0, dialogState[2])).append((char) (65 + MathUtil.randomRange(0, 25))).toString();
        } else {
            text = dialogText;
            dialogState[3]--;
            int done = 0;
            // The dialog finishes when the countdown runs out or, in key-dismiss mode, when either
            // key query matches the mask 16416. Once finished, it fades out on every later frame.
            if (dialogState[3] <= 0 || dialogState[9] == 1 && (queryKeys(1, 16416) || queryKeys(0, 16416))) {
                done = 1;
                dialogState[3] = 0;
                logoSprite = null;
            }
            if (done != 0) {
                // Fast dialogs fade 12 points per frame and others 3. For example, a fast fade
                // goes 100, 88, ... 16, 4, then closes on the next step because -8 - 3 is not
                // above zero.
                if (dialogState[5] == 1) {
                    dialogState[4] -= 12;
                } else {
                    dialogState[4] -= 3;
                }
                if (dialogState[4] - 3 <= 0) {
                    closeDialog();
                    return;
                }
                // Converts the opacity percent to 0..255. For example, 50 becomes 127.
                sprites[4].setAlpha(0, dialogState[4] * 255 / 100);
            }
        }
        // Only fast dialogs get a translucent backdrop. It is shifted against the anchor flags so
        // it sits behind text drawn with the same anchor.
        if (dialogState[5] == 1) {
            // The first element of the result is used below as the line count that sets the
            // backdrop's height.
            textWidths = sprites[5].measureWords(dialogText, 780, 0);
            int x = dialogState[6] - 3;
            int y = dialogState[7] - 3;
            int flags;
            // The mask 0x2b picks out HCENTER, VCENTER, RIGHT and BOTTOM. LEFT and TOP need no
            // shift.
            if (((flags = dialogState[8]) & 0x2b) != 0) {
                if ((flags & 8) != 0) {
                    x -= Font.glyphWidth;
                } else if ((flags & 1) != 0) {
                    x -= Font.glyphWidth >> 1;
                }
                if ((flags & 0x20) != 0) {
                    y -= Font.lineHeight * textWidths[0];
                } else if ((flags & 2) != 0) {
                    y -= Font.lineHeight * textWidths[0] >> 1;
                }
            }
            // Only the top byte is set, giving a black fill whose opacity follows the fade. For
            // example, at 100 percent the alpha byte is 112, and at 50 percent it is 56.
            MathUtil.setColor(112 * dialogState[4] / 100 << 24);
            MathUtil.fillRect(graphics, x, y, Font.glyphWidth + 6, Font.lineHeight * textWidths[0]);
            // drawCenteredLabel reads slot 11 to place the game-over banner above this backdrop.
            dialogState[10] = x;
            dialogState[11] = y;
            if (dialogState[9] == 1 && logoSprite != null) {
                logoSprite.setPosition(674, 336);
            }
        }
        sprites[4].setMode(0);
        // Text as wide as the 780-pixel limit or wider is drawn wrapped across lines. Narrower
        // text goes through a single drawText call.
        if (Font.glyphWidth >= 780) {
            textWidths = sprites[4].measureWords(dialogText, 780, 0);
            sprites[4].drawWrapped(graphics, dialogText, textWidths, dialogState[6], dialogState[7] - 6, 0, 999, dialogState[8]);
        } else if (activeSkill == null && dialog == null) {
            sprites[4].drawText(graphics, text, dialogState[6], dialogState[7] - 6, dialogState[8]);
        } else if (dialogState[0] == 119) {
            sprites[4].drawText(graphics, text, dialogState[6], dialogState[7] - 6, dialogState[8]);
        } else {
            sprites[4].drawText(graphics, text, dialogState[6], dialogState[7] - 6, dialogState[8]);
        }
        // Restores full opacity so later users of sprites[4] are not drawn faded.
        sprites[4].setAlpha(0, 255);
        // The continue prompt shows only in key-dismiss mode, while the prompt sprite exists, and
        // on blink-on frames.
        if (dialogState[9] == 1 && logoSprite != null && isBlinkOn()) {
            Font font = sprites[4];
            int labelId = 13;
            String label;
            font.drawText(graphics, label = MathUtil.getString(13), 400, 450, 3);
        }
    }

    /**
     * sprites[4] is touched before the null check, so it must already be loaded even if no dialog
     * was ever opened.
     */
    private static void closeDialog() {
        dialogText = null;
        logoSprite = null;
        sprites[4].setAlpha(0, 255);
        if (dialogState == null) {
            return;
        }
        dialogState[4] = 100;
        dialogState[3] = 0;
        dialogState[9] = 0;
        // Hides the active skill marker together with the dialog.
        if (activeSkill != null) {
            Marker skill;
            (skill = activeSkill).visible = false;
        }
    }

    private static void clearTimers() {
        for (int i = 0; i < timers.length; i++) {
            timers[i] = 0;
        }
    }

    /**
     * Each cell entry packs two values, with the top bits shifted down by 10 and the low 10 bits
     * taken by the mask. For example, 3075 becomes 3 and 5. Entries of -1, or those with no font,
     * are skipped.
     */
    private static void refreshSlots() {
        for (int i = 0; i < slotCounts.length; i++) {
            for (int j = 0; j < Font.cellData[i].length; j++) {
                Font font = Font.cellFonts[i][j];
                short cell = Font.cellData[i][j];
                if (font != null && cell != -1) {
                    font.setCell(cell >> 10, cell & 0x3ff);
                }
            }
        }
        // Runs after every cell is set. Walks the same number of rows as slotCounts, so
        // Font.cellData must have at least that many rows.
        for (int i = 0; i < slotCounts.length; i++) {
            Font.selectRow(i);
            Font.fillRow(i, slotCounts[i]);
        }
    }

    /**
     * Any exception from the player query counts as not playing.
     */
    private static boolean isSoundReady() {
        try {
            return Sprite.isPlaying(0);
        } catch (Exception ex) {
            return false;
        }
    }

    private static void playSound(int index, int volume) {
        int vol = volume;
        int soundId = index;
        // Only ids 0..49 are accepted, and only while autoFire or gameStarted is set.
        if (index >= 0 && soundId < 50 && (autoFire || gameStarted)) {
            // Ids 0..7 play only when autoFire is set or state is 3. Ids 8 and up play only when
            // gameStarted is set.
            if ((autoFire || soundId >= 8 || state == 3) && (gameStarted || soundId < 8)) {
                // Sound 25 counts as both kinds, so it is blocked while either cooldown is
                // running.
                if (isSpecialSound(soundId) && cooldownA > 0 || isLoopSound(soundId) && cooldownB > 0) {
                    return;
                }
                try {
                    // While channel 0 is busy, a request starts only if its priority byte is lower
                    // than that of the sound last started. Errors during this check are ignored
                    // and the request goes on.
                    if (lastSoundIndex >= 0 && Sprite.isPlaying(0) && packedData[soundId] >= packedData[lastSoundIndex]) {
                        return;
                    }
                } catch (Exception ex) {}
                if (autoFire && gameStarted) {
                    vol = 1;
                }
                currentVolume = vol;
                // A sound of 8..28 requested twice in a row plays its alternate variant 29..49
                if (soundId == lastRequestedSound && 8 <= soundId && soundId <= 28) {
                    if (soundId == 8) {
                        soundId = 29;
                    } else if (soundId == 9) {
                        soundId = 30;
                    } else if (soundId == 10) {
                        soundId = 31;
                    } else if (soundId == 11) {
                        soundId = 32;
                    } else if (soundId == 12) {
                        soundId = 33;
                    } else if (soundId == 13) {
                        soundId = 34;
                    } else if (soundId == 14) {
                        soundId = 35;
                    } else if (soundId == 15) {
                        soundId = 36;
                    } else if (soundId == 16) {
                        soundId = 37;
                    } else if (soundId == 17) {
                        soundId = 38;
                    } else if (soundId == 18) {
                        soundId = 39;
                    } else if (soundId == 19) {
                        soundId = 40;
                    } else if (soundId == 20) {
                        soundId = 41;
                    } else if (soundId == 21) {
                        soundId = 42;
                    } else if (soundId == 22) {
                        soundId = 43;
                    } else if (soundId == 23) {
                        soundId = 44;
                    } else if (soundId == 24) {
                        soundId = 45;
                    } else if (soundId == 25) {
                        soundId = 46;
                    } else if (soundId == 26) {
                        soundId = 47;
                    } else if (soundId == 27) {
                        soundId = 48;
                    } else if (soundId == 28) {
                        soundId = 49;
                    }
                }
                if (lastPlayTimes == null) {
                    lastPlayTimes = new long[42];
                    for (int j = 0; j < 42; j++) {
                        lastPlayTimes[j] = -1L;
                    }
                }
                // Common sounds are not replayed within 1.5 seconds
                if (8 <= soundId && soundId <= 49) {
                    int slot = soundId - 8;
                    long now;
                    // A rejected request returns before lastRequestedSound is updated, so the next
                    // request for the same id is still compared with the older value.
                    if ((now = System.currentTimeMillis()) - lastPlayTimes[slot] <= 1500L && lastPlayTimes[slot] != -1L) {
                        new StringBuffer().append("return sound played too fast, index = ").append(soundId);
                        return;
                    }
                    lastPlayTimes[slot] = now;
                    new StringBuffer().append("play common sound, index = ").append(soundId);
                }
                // Ids 14 and 25 set a 40-tick cooldown and 19 sets 20.
                if (isSpecialSound(soundId)) {
                    if (soundId != 14 && soundId != 25) {
                        cooldownA = 20;
                    } else {
                        cooldownA = 40;
                    }
                } else if (isLoopSound(soundId)) {
                    cooldownB = 5;
                }
                try {
                    // Channel 0 is the only channel used, and volume 100 is passed alongside the
                    // chosen level.
                    Sprite.start(0, soundId, vol, 100, packedData[soundId]);
                    try {
                        // Pauses the calling thread for 50 ms after each start. Any interrupt is
                        // ignored.
                        Thread.sleep(50L);
                    } catch (Exception ex) {}
                    lastSoundIndex = soundId;
                } catch (Exception ex) {
                    new StringBuffer().append(" Player crushed index is : ").append(soundId);
                    try {
                        // If the player fails, the sound data is reloaded from "/23" and
                        // MathUtil.restart is called. A second failure prints only the first
                        // exception's stack trace.
                        Sprite.load("/23", soundId);
                        MathUtil.restart();
                    } catch (Exception ex2) {
                        ex.printStackTrace();
                    }
                }
                lastRequestedSound = soundId;
            }
            return;
        }
    }

    /**
     * Always passes volume 1.
     */
    public static void playSoundOnce(int sound) {
        playSound(sound, 1);
    }

    /**
     * Stops channel 0 only when it is playing this exact id. The one-pass loop runs the check
     * once.
     */
    public static void stopSoundIfPlaying(int sound) {
        for (int pass = 0; pass < 1; pass++) {
            if (sound == Sprite.getPlayingSound(0) && isSoundReady()) {
                Sprite.stop(0);
                return;
            }
        }
    }

    private static void stopAllSounds() {
        for (int channel = 0; channel < 1; channel++) {
            Sprite.stop(0);
        }
    }

    private static void stopChannel() {
        int channel = 0;
        Sprite.stop(0);
    }

    private static boolean isSpecialSound(int id) {
        if (id != 14 && id != 19 && id != 25) {
            return false;
        }
        return true;
    }

    private static boolean isLoopSound(int id) {
        if (id == 25) {
            return true;
        }
        return false;
    }

    /**
     * All three pointer events go unchanged to touchControls, which must be set before any touch
     * arrives.
     */
    public final void pointerPressed(int x, int y) {
        touchControls.onPress(x, y);
    }

    public final void pointerReleased(int x, int y) {
        touchControls.onRelease(x, y);
    }

    public final void pointerDragged(int x, int y) {
        touchControls.onDrag(x, y);
    }

    /**
     * Draws the joystick and the action, hint and special buttons each frame from the player's
     * state. Side effects on recording, noClip, colliding and the blink counters carry over to the
     * next frame.
     */
    private void updateHud() {
        int skillActive = 0;
        if (activeSkill != null && activeSkill.active) {
            skillActive = 1;
        }
        // The HUD is hidden during attacks without flag 0x10000, during non-ambient dialogs, in
        // blood mode 1 or when player stat 3 is zero or less. An active skill marker overrides all
        // of these.
        if ((!ambientOn && attackFlag && (((Actor) player).flags & 0x10000) == 0 || dialog != null && !ambientOn || bloodMode == 1 || player.stats[3] <= 0)
                && skillActive == 0) {
            return;
        }
        // Widget mode is off while an instant dialog is up or in state four.
        if (activeSkill != null && activeSkill.isDone() && dialog != null && dialog.isInstant() || dialog != null && dialog.isInstant()) {
            TouchKeyController.inWidgetMode = false;
        } else {
            TouchKeyController.inWidgetMode = true;
        }
        if (isStateFour()) {
            TouchKeyController.inWidgetMode = false;
        }
        if ((!Actor.locked || ambientOn && axisValues[0] == 2) && player.actorType != 86 && player.actorType != 87 && !Actor.stunned && player.actorType != 16
                && (!isStateFour() && menuState != 12)) {
            if (touchControls.hasWidget(10000)) {
                // The angle key -9999 means no direction is held, so the neutral joystick frame 0
                // is drawn. Otherwise the frame is the current key code.
                if (touchControls.getAngleKey() == -9999) {
                    sprites[16].drawFrame(MathUtil.gfx, 0, 130, 350, 0);
                } else {
                    sprites[16].drawFrame(MathUtil.gfx, TouchKeyController.getCurrentKeyCode(), 130, 350, 0);
                }
            } else if (player.actorType != 86 && player.actorType != 87) {
                sprites[16].drawFrame(MathUtil.gfx, 0, 130, 350, 0);
            }
        }
        if (player.actorType != 34 && player.actorType != 61 && player.actorType != 16) {
            // These player types and situations show no right-hand buttons at all.
            if (player.actorType == 9 && player.weapon.stats[2] == 2 || menuState == 12 || PlayerActor.inWater && !Actor.pickupReady && player.actorType != 66
                    || (player.actorType == 76 || player.actorType == 78) && cameraTargetX != 7) {
                return;
            }
            if (player.actorType != 53 && player.actorType != 58) {
                // blinkTickA acts as both an animation counter and a switch. Above 5 it is pulled
                // back to 5 and clears colliding, unless a hint is showing. At 0 or below it is
                // held at 0 and sets colliding.
                if (blinkTickA <= 5 && (player.actorType != 9 || player.weapon.actorType != 2)) {
                    if (blinkTickA <= 0) {
                        blinkTickA = 0;
                        colliding = true;
                    }
                } else {
                    if (!Actor.showHint) {
                        blinkTickA = 5;
                    }
                    colliding = false;
                }
                if (touchControls.isRegionActive(5) && (recording || player.stats[11] > 0 || player.stats[10] > 0) && player.actorType != 82 && player.actorType != 83
                        && player.actorType != 76) {
                    sprites[16].drawFrame(MathUtil.gfx, 10, 620, 410, 0);
                } else if (player.actorType == 83 && player.target != null) {
                    sprites[16].drawFrame(MathUtil.gfx, 10, 620, 410, 0);
                } else if (isStateFour()) {
                    if (Actor.comboCount > 0 && player.canMove) {
                        // drawAnim with blinkTickA % 2 alternates two frames on successive ticks.
                        // The increment advances the blink.
                        sprites[16].drawAnim(MathUtil.gfx, 0, blinkTickA % 2, 620, 410, 0);
                        blinkTickA++;
                    } else if (player.canMove) {
                        sprites[16].drawFrame(MathUtil.gfx, 9, 620, 410, 0);
                        if (recording) {
                            blinkTickA--;
                        }
                    }
                } else if (player.actorType == 59 && !colliding) {
                    if (groupSprites == null) {
                        sprites[16].drawFrame(MathUtil.gfx, 9, 620, 410, 0);
                    }
                } else if (colliding && recording && groupSprites == null) {
                    sprites[16].drawAnim(MathUtil.gfx, 0, blinkTickA % 2, 620, 410, 0);
                    blinkTickA++;
                } else if (ambientOn && axisValues[0] == 5 || player.actorType == 86) {
                    sprites[16].drawAnim(MathUtil.gfx, 0, blinkTickB % 2, 620, 410, 0);
                    blinkTickB++;
                } else if (player.actorType == 83 && player.target != null) {
                    if (recording || player.stats[11] > 0 || player.stats[10] > 0) {
                        sprites[16].drawFrame(MathUtil.gfx, 9, 620, 410, 0);
                    }
                    if (recording) {
                        blinkTickA--;
                    }
                } else if (!ambientOn && player.actorType != 76 && player.actorType != 82 && player.actorType != 83) {
                    if (recording || player.stats[11] > 0 || player.stats[10] > 0) {
                        sprites[16].drawFrame(MathUtil.gfx, 9, 620, 410, 0);
                    }
                    if (recording) {
                        blinkTickA--;
                    }
                }
                if (Actor.cutscene) {
                    sprites[16].drawAnim(MathUtil.gfx, 8, blinkTickB % 2, 620, 410, 0);
                    blinkTickB++;
                }
                int hudBlock = 0;
                int hitFlag = 0;
                // Checks the first activeTimer effects against the player's bounds. An overlap
                // while the player is type 43 and able to act shows frame 12 and sets hudBlock,
                // which hides the target button below.
                for (int index = 0; index < activeTimer; index++) {
                    if ((((Actor) effects[index]).typeId == 12 || ((Actor) effects[index]).typeId == 15 && effects[index].stats[2] == 20
                            || effects[index].actorType == 5 && player.stats[22] > 0) && !Actor.paused && rectsIntersect(effects[index].hitBox, player.bounds)
                            && 43 == player.actorType && Actor.isActionAllowed(player.actorType) && player.canAct) {
                        hudBlock = 1;
                        hitFlag = 1;
                        recording = true;
                        sprites[16].drawFrame(MathUtil.gfx, 12, 620, 410, 0);
                    }
                }
                if (Actor.pickupReady && hitFlag == 0 && !Actor.paused) {
                    hudBlock = 1;
                    recording = true;
                    sprites[16].drawFrame(MathUtil.gfx, 12, 620, 410, 0);
                }
                // The target-range test uses a fixed 80-unit distance. While paused this shows
                // frame 20. Otherwise frame 15 shows and noClip is set, which later hides the rage
                // indicator.
                if (Actor.paused && player.target != null && distanceBetween(player.target, player) <= 80) {
                    recording = true;
                    sprites[16].drawFrame(MathUtil.gfx, 20, 620, 410, 0);
                } else if (player.target != null && distanceBetween(player.target, player) <= 80 && !isStateSix() && player.actorType != 73 && player.actorType != 74
                        && player.actorType != 75 && player.actorType != 76 && !player.target.isStunnedBy() && hudBlock == 0 && player.target.actorType != 40 && player.actorType != 32
                        && player.actorType != 33 && player.actorType != 3 || player.actorType == 66 || isStateSix() && Actor.magnetOn || player.actorType == 56) {
                    recording = true;
                    sprites[16].drawFrame(MathUtil.gfx, 15, 620, 410, 0);
                    noClip = true;
                    // Magnet mode is turned off once there is no target left to pull toward.
                    if (Actor.magnetOn && player.target == null) {
                        Actor.magnetOn = false;
                    }
                } else if (PlayerActor.leftHeld && gameSpeed != 7 || isStateFour() && player.canMove) {
                    if (!PlayerActor.leftHeld || groupSprites == null) {
                        recording = true;
                        sprites[16].drawFrame(MathUtil.gfx, 18, 620, 410, 0);
                    }
                } else if (player.actorType != 9 && !Actor.inSafeZone) {
                    if (Actor.locked) {
                        if (ambientOn) {
                            sprites[16].drawFrame(MathUtil.gfx, 15, 620, 410, 0);
                        }
                    } else if (ambientOn && axisValues[0] == 5) {
                        recording = false;
                        if (player.ammo.ammoType() == 5) {
                            sprites[16].drawFrame(MathUtil.gfx, 15, 620, 410, 0);
                        } else {
                            sprites[16].drawFrame(MathUtil.gfx, 11, 620, 410, 0);
                        }
                    } else if (player.actorType == 83 && player.target != null) {
                        recording = false;
                        if (player.stats[11] > 0 || player.stats[10] > 0) {
                            sprites[16].drawFrame(MathUtil.gfx, 11, 620, 410, 0);
                        }
                    } else if (!ambientOn && hudBlock == 0 && !isStateFour() && player.actorType != 76 && player.actorType != 82 && player.actorType != 83
                            && player.actorType != 56) {
                        recording = false;
                        if (player.stats[11] > 0 || player.stats[10] > 0) {
                            sprites[16].drawFrame(MathUtil.gfx, 11, 620, 410, 0);
                            noClip = false;
                        }
                    }
                } else {
                    recording = true;
                    sprites[16].drawFrame(MathUtil.gfx, 19, 620, 410, 0);
                }
                if (Actor.showHint && player.actorType != 76 && player.actorType != 29 && player.actorType != 30 && player.actorType != 53 && player.actorType != 56) {
                    if (!recording) {
                        sprites[16].drawAnim(MathUtil.gfx, 5, blinkTickA % 2, 685, 365, 0);
                    }
                    blinkTickA++;
                }
                // The indicator at (735, 195) shows once stat 21 reaches 10. It is skipped for the
                // listed actor types, for a type-23 mount, while paused or while noClip is set.
                if (player.stats[21] >= 10 && player.actorType != 9 && !PlayerActor.leftHeld && !isStateFour() && activeSkill == null && PlayerActor.playerActive) {
                    int rider = 0;
                    if (player.mount != null) {
                        rider = ((Actor) player.mount).typeId == 23 ? 1 : 0;
                    }
                    if (player.actorType != 76 && rider == 0 && !Actor.paused && player.actorType != 22 && player.actorType != 44 && player.actorType != 45
                            && player.actorType != 46 && player.actorType != 47 && player.actorType != 48 && player.actorType != 49 && player.actorType != 50
                            && player.actorType != 51 && player.actorType != 29 && player.actorType != 30 && !noClip) {
                        sprites[16].drawAnim(MathUtil.gfx, 2, blinkTickA % 2, 735, 195, 0);
                    }
                    blinkTickA++;
                }
                // The flash marker stays pending until the player is neither type 9 nor in a safe
                // zone, and only then is it cleared.
                if (Actor.flashPending) {
                    if (player.actorType != 9 && !Actor.inSafeZone) {
                        Actor.flashPending = false;
                    } else {
                        sprites[16].drawFrame(MathUtil.gfx, 26, 685, 365, 0);
                    }
                }
            } else if (Actor.showHint) {
                sprites[16].drawAnim(MathUtil.gfx, 6, blinkTickA % 2, 685, 365, 0);
                blinkTickA++;
            }
            // When the special move is available, touch region 10 is registered as a 100 by 100
            // box at (685, 270). The button blinks until the region is pressed, then shows frame
            // 14.
            if ((player.stats[16] > 0 && player.target != null && player.isNear(player.target) && (player.actorType == 1 || player.actorType == 4) || hasSpecial && godMode
                    || player.mount != null && ((Actor) player.mount).typeId == 23 && player.stats[16] > 0 && player.target != null
                    && player.isNear(player.target)) && !Actor.paused) {
                touchControls.setRegion(10, 685, 270, 100, 100, 0);
                if (!touchControls.isRegionActive(10)) {
                    sprites[16].drawAnim(MathUtil.gfx, 1, blinkTickA % 2, 735, 320, 0);
                    blinkTickA++;
                    // Returning here skips the branch below, so region 10 stays registered while
                    // the button is blinking.
                    return;
                }
                sprites[16].drawFrame(MathUtil.gfx, 14, 735, 320, 0);
            } else if (player.stats[16] <= 0 || player.target == null || !player.isNear(player.target) || !hasSpecial) {
                touchControls.clearRegion(10);
            }
        }
    }

    // Makes the candidate whose on-screen box contains the touch point the player's target
    public final void selectTargetAt(int x, int y) {
        // Tap-to-target works only in state 17.
        if (state != 17) {
            return;
        }
        // Runs only with more than one candidate and a current target. The first entries of
        // player.slots, as many as PlayerActor.idleTicks, are the candidates.
        if (PlayerActor.idleTicks > 1 && player.target != null) {
            for (int index = 0; index < PlayerActor.idleTicks; index++) {
                int[] box;
                (box = new int[4])[0] = toCellX(player.slots[index].rect[0]);
                box[1] = toCellY(player.slots[index].rect[1]);
                box[2] = player.slots[index].rect[2] - player.slots[index].rect[0] >> 8;
                box[3] = player.slots[index].rect[3] - player.slots[index].rect[1] >> 8;
                int ty = y;
                int tx = x;
                int[] b = box;
                // Edges are inclusive, and the first candidate whose box contains the tap wins.
                if ((tx >= b[0] && tx <= b[0] + b[2] && ty >= b[1] && ty <= b[1] + b[3] ? 1 : 0) != 0) {
                    new StringBuffer().append("========= target touch index :").append(index);
                    player.target = player.slots[index];
                    return;
                }
            }
        }
    }

    /**
     * Draws the game-over label with an icon, centered on x = 400. Its height sits 40 pixels above
     * the last fast-dialog backdrop's top edge, or at 200 if no dialog was ever opened.
     */
    private static void drawCenteredLabel() {
        if (gameOver) {
            int centerY = 200;
            if (dialogState != null && dialogState[11] != 0) {
                centerY = dialogState[11] - 40;
            }
            sprites[4].setMode(0);
            int msgId = 56;
            String msg;
            String label = msg = MathUtil.getString(56);
            sprites[4].setText(label);
            // The box is as wide as the icon plus the label plus 12 pixels of padding, and twice
            // the label height tall.
            int iconWidth = enemySprites[8].frameWidth(15);
            int totalWidth = Font.labelWidth() + iconWidth;
            int boxHeight = Font.labelHeight() << 1;
            MathUtil.setColor(-1610612736);
            MathUtil.fillRect(MathUtil.gfx, 400 - totalWidth / 2 - 6, centerY - boxHeight / 2 - 20, totalWidth + 12, boxHeight);
            // The icon is placed by its center and the text starts right after the icon's width,
            // so the pair is centered as one.
            enemySprites[8].drawFrame(MathUtil.gfx, 15, 400 - totalWidth / 2 + enemySprites[8].frameWidth(15) / 2, centerY - 20, 6);
            sprites[4].drawText(MathUtil.gfx, label, 400 - totalWidth / 2 + iconWidth, centerY - 20, 6);
        }
    }
}
