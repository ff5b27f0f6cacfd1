/*
 * Runs a game's frame loop as a MathUtil subclass: tick advances counters, applies a queued state
 * change, reads held keys and plays sounds, while update draws through runState and drawHud. All
 * state sits in static fields that every method shares. state, menuState and frameTick hold the
 * current, pending and previous states, and actionQueued and loaded make the next tick call
 * runState(3) and then runState(0). hideNotify and showNotify set the resume flag and arm a
 * delayed sound replay that tick counts down. The helpers fill a 54-entry flag table from a record
 * stream and load a string table from a resource section.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Every field is static, so all instances share one state, and each constructor call resets the
 * startup values.
 */
public final class GameWorld extends MathUtil implements Tickable {

    // ===== Booleans =====
    static boolean enabled = true;
    private static boolean paused;
    /**
     * paused2 is cleared at the end of drawBackground, so each time it is set the overlay is drawn
     * for one background pass.
     */
    private static boolean paused2;
    private static boolean actionQueued;
    private static boolean loaded;
    private static boolean introDone;
    private static boolean dirty;
    public static boolean active;
    private static boolean confirmed;
    private static boolean dirty2;
    private static boolean showDialog;
    public static boolean autoFire;

    // ===== Objects =====
    public static DialogLine dialog;
    private static MenuController menu;
    public static Achievements achievements;

    // ===== Int fields =====
    private static int frameTick;
    /**
     * The switches in tick and showNotify branch on state; menuState is the pending state (-1 for
     * none), and frameTick gets the previous state when tick applies the pending one.
     */
    public static int state;
    private static int menuState;
    private static int fadeLevel;
    private static int elapsedTicks;
    public static int clearColor2 = 0;
    /**
     * While lastSoundId is 0 or more a replay is armed, and comboCount is the number of ticks that
     * pass before it is tried.
     */
    private static int comboCount = 0;
    private static int lastSoundId = -1;
    private static int lastSelection;
    private static int hoveredItem;
    public static int level;
    private static int menuOffset;
    public static int highScore;
    public static int currentDialogLine;
    static int busyCount;
    /**
     * boxTransition is the index of the first held key, lastKind is the last nonzero index it
     * moved away from, and activeTicks counts ticks since that move.
     */
    private static int lastKind;
    private static int activeTicks;
    private static int boxTransition;
    private static int cooldownA;
    private static int cooldownB;
    private static int currentVolume;

    // ===== Arrays =====
    private static int[] flags = new int[54];
    /**
     * Indexed by a record's first value; for example, type 5 sets flags[24].
     */
    public static final int[] typeFlags = {0, 1, -1, -1, -1, 24, 3, 4, 0, 6, -1, 26, 9, -1, 38, -1, 8, 30, -1, -1, 19, 34,
            40, 49};
    public static final int[] subtypeFlags3 = {2};
    public static final int[] pickupIds = {0, 34, 33};
    public static final int[] enemies;
    public static final int[] subtypeFlags15;
    private static byte[] levelData2;

    // ===== String array =====
    public static String[] labels;

    // ===== Constructor =====
    GameWorld(Object o1, Object o2) {
        super(o1, o2);
        achievements = Achievements.create(this);
        // No previous or pending state yet; loaded = true makes the first tick reset the counters
        // and call runState(0).
        state = 1;
        frameTick = -1;
        menuState = -1;
        actionQueued = false;
        loaded = true;
        fadeLevel = 0;
        elapsedTicks = 0;
    }

    // ===== update() =====
    final void update() {
        // While active, nothing is drawn until introDone or forceRefresh is set, and this early
        // return leaves introDone false.
        if (active) {
            if (introDone || MathUtil.forceRefresh) {
                runState(2);

                int k = lastSelection;
                int l = hoveredItem;
                boolean flag = dirty;

                // With menuOffset 1 the temporary pair is (2 or -1 by dirty2, 0); otherwise it is
                // (-1, -1).
                int i = menuOffset == 1 ? (dirty2 ? 2 : -1) : -1;
                int j = menuOffset == 1 ? 0 : -1;

                // draw with a temporary setting, then restore the saved one
                setScroll(i, j, flag);

                drawHud();

                setScroll(l, k, flag);
            } else {
                return;
            }
        } else {
            runState(2);
            // When not active, state 19 in menuState skips the HUD pass.
            if (menuState != 19) {
                drawHud();
            }
        }
        // Set after any drawing pass, so later active frames draw without needing forceRefresh.
        introDone = true;
    }

    // ===== tick() =====
    public final void tick() {
        clearColor2++;

        // Calling hide and then show re-runs the resume flag logic and re-arms the sound replay.
        if (MathUtil.forceRefresh) {
            hideNotify();
            showNotify();
        }

        // Order matters: runState(3) runs for the old state, then the state fields shift, and
        // loaded makes runState(0) run for the new state in this same tick.
        if (actionQueued) {
            runState(3);
            actionQueued = false;
            loaded = true;
            frameTick = state;
            state = menuState;
            menuState = -1;
        }

        if (loaded) {
            loaded = false;
            fadeLevel = 0;
            elapsedTicks = 0;
            runState(0);
        }

        // index of the first pressed key, 0 if none
        int firstPressed = 0;
        // Only indexes 0 to 24 are scanned, and a press at index 0 gives the same result as no
        // press.
        for (int k = 0; k < 25; k++) {
            if (MathUtil.keyStates[k] > 0) {
                firstPressed = k;
                break;
            }
        }
        // Example: the index goes 0, 5, 0. The first change just stores 5; the second stores
        // lastKind = 5 and resets activeTicks, which the next line makes 1.
        if (boxTransition != firstPressed) {
            if (boxTransition != 0) {
                lastKind = boxTransition;
                activeTicks = 0;
            }
            boxTransition = firstPressed;
        }
        activeTicks++;

        if (achievements != null) {
            achievements.update();
        }

        if (active) {
            // With menuOffset 1, a match on 3332 plays sound 20 and sets highScore to 1 or 0 by
            // whether 1028 also matches; the confirm below then picks sound 12 or 21 from it.
            if (menuOffset == 1 && queryKeys(1, 3332)) {
                playSound(20, 1);
                introDone = true;
                if (queryKeys(1, 1028)) {
                    highScore = 1;
                } else {
                    highScore = 0;
                }
            }
            if (queryKeys(1, menuOffset == 1 ? 49184 : 16416)) {
                if (highScore == 1) {
                    playSound(12, 1);
                } else {
                    playSound(21, 1);
                }
                level = 3;
                confirmed = true;
            }

            if (menuOffset == 1 && dirty2 && queryKeys(1, 65536)) {
                playSound(21, 1);
                showDialog = false;
                level = 3;
            }

            // runState(1) runs on every tick except those where active stays set through
            // updateTransition.
            updateTransition(true);

            if (!active) {
                runState(1);
            }
        } else {
            runState(1);
        }

        // Both counters restart when loaded is handled; elapsedTicks sums frameTime, not ticks.
        fadeLevel++;
        elapsedTicks += MathUtil.frameTime;

        // showNotify sets comboCount to 16, so the check first sees 0 on the 17th tick after it.
        if (lastSoundId >= 0) {
            if (comboCount <= 0) {
                switch (state) {
                    case 3:
                    case 6:
                    case 7:
                    case 8:
                    case 10:
                    case 11:
                    case 15:
                    case 18:
                    case 22:
                    case 23:
                        if (autoFire && currentVolume == 0) {
                            playSound(lastSoundId, 0);
                        }
                        lastSoundId = -1;
                        break;
                    case 17:
                        // State 17 keeps the replay armed until isStateFour, and comboCount keeps
                        // dropping below zero while it waits.
                        if (isStateFour()) {
                            if (autoFire && currentVolume == 0) {
                                playSound(lastSoundId, 0);
                            }
                            lastSoundId = -1;
                        }
                        break;
                    case 25:
                        if (autoFire && currentVolume == 0) {
                            playSound(lastSoundId, 0);
                        }
                        lastSoundId = -1;
                        break;
                    // Any other state drops the replay without playing.
                    default:
                        lastSoundId = -1;
                        break;
                }
            }
            comboCount--;
        }

        MenuController.updateAll();

        // Both cooldowns count down by one per tick and stop at zero.
        if (cooldownA > 0) {
            cooldownA--;
        }
        if (cooldownB > 0) {
            cooldownB--;
        }
    }

    // ===== hideNotify() =====
    public final void hideNotify() {
        // For example, state 3 or 5 gives true, and states 0 to 2 and 4 give false.
        if (state > 2 && state != 4) {
            Config.resumePaused = true;
        } else {
            Config.resumePaused = false;
        }

        super.hideNotify();
        runState(5);
    }

    // ===== showNotify() =====
    public final void showNotify() {
        super.showNotify();
        runState(4);

        // These are the same states that tick checks, so the replay is armed only where tick can
        // play it.
        switch (state) {
            case 3:
            case 6:
            case 7:
            case 8:
            case 10:
            case 11:
            case 15:
            case 18:
            case 22:
            case 23:
                lastSoundId = 0;
                comboCount = 16;
                break;
            case 25:
                lastSoundId = 0;
                comboCount = 16;
                break;
            default:
                break;
        }

        switch (state) {
            case 3:
            case 6:
            case 8:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 18:
                // State 3 calls pointerReleased only while active, state 8 only while inactive,
                // and the other listed states always do.
                boolean cond = (state == 3) ? !active : (state == 8 && active);
                if (cond) {
                    break;
                }
                pointerReleased(0, 0);
                break;
            default:
                break;
        }
    }

    private static void initFlags() {
        int i;
        for (i = 0; i < 54; i++) {
            flags[i] = 0;
        }

        // A record can hold at most 30 values.
        short[] s = new short[30];
        i = 0;
        flags[48] = 1;
        flags[52] = 1;
        // each record: a count, then that many little-endian 16-bit values
        while (i < levelData2.length) {
            byte b = levelData2[i++];
            for (int k = 0; k < b; k++) {
                // The low byte is masked and the high byte keeps its sign, so bytes 0x05, 0x00
                // give 5 and any high byte of 0x80 or more gives a negative value.
                s[k] = (short) ((levelData2[i++] & 255) + (levelData2[i++] << 8));
            }
            if (s[0] < typeFlags.length && typeFlags[s[0]] != -1) {
                flags[typeFlags[s[0]]] = 1;
            }
            // For types 3, 4, 15 and 0, the fifth value selects an entry from that type's table.
            if (s[0] == 3 && s[4] < subtypeFlags3.length && subtypeFlags3[s[4]] >= 0) {
                flags[subtypeFlags3[s[4]]] = 1;
            }
            if (s[0] == 4 && s[4] < enemies.length && enemies[s[4]] >= 0) {
                flags[enemies[s[4]]] = 1;
            }
            if (s[0] == 15 && s[4] < subtypeFlags15.length && subtypeFlags15[s[4]] >= 0) {
                flags[subtypeFlags15[s[4]]] = 1;
            }
            if (s[0] == 0 && s[4] < pickupIds.length && pickupIds[s[4]] >= 0) {
                flags[pickupIds[s[4]]] = 1;
            }
            // Types 1 and 21 set flags[0] and flags[34] whatever their subtype; type 11 sets
            // flags[26], the same index typeFlags gives it.
            if (s[0] == 1) {
                flags[pickupIds[0]] = 1;
            }
            if (s[0] == 21) {
                flags[pickupIds[1]] = 1;
            }
            if (s[0] == 11) {
                flags[26] = 1;
            }
        }
    }

    private static String decodeString(byte[] data, int offset, int length, String encoding) {
        try {
            String result = null;
            // With customUtf8, only "UTF-8" goes to decodeUtf8; other encodings use the String
            // constructor, and any failure returns null.
            if (Config.customUtf8) {
                if (encoding.equals("UTF-8")) {
                    result = MathUtil.decodeUtf8(data, offset, length);
                } else {
                    result = new String(data, offset, length, encoding);
                }
            } else {
                result = new String(data, offset, length, encoding);
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static void loadStringTable(String resource, int section) {
        try {
            MathUtil.openResource(resource);
            MathUtil.selectEntry(section);
            byte[] raw = MathUtil.readEntry(section);
            ByteArrayInputStream bis = new ByteArrayInputStream(raw);

            // If parsing fails later, labels is left null or as an array whose unfilled entries
            // are null.
            labels = null;
            MathUtil.skipHeader(bis);

            int count = MathUtil.readInt(bis);
            labels = new String[count];

            // end offsets of each string in the buffer
            int[] offsets = new int[count];
            for (int i = 0; i < count; i++) {
                offsets[i] = MathUtil.readInt(bis);
            }

            // The last end offset is the total byte length of all strings.
            byte[] strBuf = new byte[offsets[count - 1]];
            MathUtil.readFully(bis, strBuf, 0, strBuf.length);
            bis.close();

            MathUtil.closeResource();

            // Example: offsets {3, 7} give string 0 from bytes 0 to 2 and string 1 from 4 bytes
            // starting at 3.
            for (int i = 0; i < count; i++) {
                if (i == 0) {
                    labels[i] = decodeString(strBuf, 0, offsets[i], MathUtil.textEncoding);
                } else {
                    labels[i] = decodeString(strBuf, offsets[i - 1], offsets[i] - offsets[i - 1], MathUtil.textEncoding);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            try {
                MathUtil.closeResource();
            } catch (Exception e2) {
            }
        }
    }

    // ===== Display and Drawing =====
    private static void drawBackground() {

        // The overlay is drawn into the buffer's graphics, and the graphics target is then reset
        // to null before the layer is drawn.
        if (paused2) {
            Graphics cleanG = MathUtil.getBufferGraphics();
            MathUtil.setGraphics(cleanG);

            RenderState.set(2, 0, 0, 0);

            // translucent black overlay
            if (Config.largeScreen) {
                // Large screens fill a fixed 800 by 480 area; other sizes use drawBand.
                MathUtil.setColor(0x70000000);
                MathUtil.fillRect(MathUtil.screenLayer, 0, 0, 800, 480);
            } else {
                drawBand(MathUtil.screenLayer, 0x70000000);
            }

            MathUtil.setGraphics((Graphics) null);
        }
        if (Config.largeScreen) {
            MathUtil.drawImage(MathUtil.screenLayer, MathUtil.getBackBuffer(), 0, 0, 20, false);
        } else {
            MathUtil.drawImage(MathUtil.screenLayer, MathUtil.getBackBuffer(), 0, 0, 20);
        }

        // Cleared on every call, so the overlay needs paused2 set again before the next pass.
        paused2 = false;
    }


}
