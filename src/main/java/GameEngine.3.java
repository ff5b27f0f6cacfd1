/*
 * Runs a per-frame game loop: update() advances staged state, reads the keys and follows a cheat
 * key sequence, and render() paints the HUD plus optional heap, FPS and cheat-status bands. State
 * changes are staged: setting dimScreen makes the next update() send message 3, move focusIndex
 * into pendingAction and adopt pendingState, and then initPending sends message 0 with the frame
 * counters reset. showNotify() arms lastKey and actionDelay so that update() plays a sound after a
 * delay for certain focus states. Static helpers build a 55-entry flag table from packed records
 * and load a string table from an archive entry.
 */
import java.io.ByteArrayInputStream;

public final class GameEngine extends MathUtil
{
    /**
     * All fields are static, so building an engine resets shared state: focus 1, no pending action
     * or state, and initPending set so the first update() sends message 0.
     */
    GameEngine(Object gameScreen, Object storageFile)
    {
        super(gameScreen, storageFile);
        focusIndex = 1;
        pendingAction = -1;
        pendingState = -1;
        dimScreen = false;
        initPending = true;
        fillLevel = 0;
        elapsedTime = 0;
    }

    final void render()
    {
        if(featureTwo)
        {
            // With featureTwo, the HUD is repainted only when needsRedraw or a full repaint is
            // flagged, and the scroll state is set for painting and then restored from the saved
            // bottomPanel and cursorX2 values.
            if(needsRedraw || MathUtil.fullRepaint)
            {
                handleMessage(2);
                int i = cursorX2;
                int j = bottomPanel;
                boolean flag = clipped;
                if(deviceType == 1)
                {
                    if(hasSpecialKey)
                        setScrollState(2, 0, flag);
                    else
                        setScrollState(-1, 0, flag);
                } else
                {
                    setScrollState(-1, -1, flag);
                }
                paintHud();
                setScrollState(j, i, flag);
                needsRedraw = true;
            }
        } else
        {
            handleMessage(2);
            // A pending state of 19 suppresses the HUD paint.
            if(pendingState != 19)
                paintHud();
            needsRedraw = true;
        }
        if(featureSix)
        {
            // Used heap is total minus free, in KB; for example, total 2048K and free 512K show
            // "HEAP = 1536K / 2048K" on a white 20-pixel band at the top.
            int k = (int)(Runtime.getRuntime().freeMemory() / 1024L);
            int l = (int)(Runtime.getRuntime().totalMemory() / 1024L);
            if(sprites != null && sprites[4] != null && sprites[4].getImage() != null)
            {
                MathUtil.setClip(0, 0, MathUtil.getScreenWidth(), MathUtil.getScreenHeight());
                MathUtil.setColor(0xffffffff);
                MathUtil.fillRect(0, 0, MathUtil.getScreenWidth(), 20);
                sprites[4].setStyle(1);
                sprites[4].drawString(MathUtil.graphics, (new StringBuffer()).append("HEAP = ").append(l - k).append("K / ").append(l).append("K").toString(), 5, 5, 20);
            }
        }
        if(featureThree)
        {
            fpsFrames++;
            long l1;
            // Frames are counted since fpsTimestamp, and once more than a second has passed
            // comboCount becomes 1000 * frames / elapsed ms, truncated; for example, 45 frames
            // over 1500 ms give 30.
            if((l1 = System.currentTimeMillis()) - fpsTimestamp > 1000L)
            {
                comboCount = 1000 * fpsFrames / (int)(l1 - fpsTimestamp);
                fpsFrames = 0;
                fpsTimestamp = l1;
            }
            if(sprites != null && sprites[4] != null && sprites[4].getImage() != null)
            {
                // The FPS band moves below the heap band when both are shown.
                int i1 = featureSix ? 20 : 0;
                MathUtil.setClip(0, 0, MathUtil.getScreenWidth(), MathUtil.getScreenHeight());
                MathUtil.setColor(0xff000000);
                MathUtil.fillRect(0, i1, MathUtil.getScreenWidth() / 3, 20);
                sprites[4].setStyle(0);
                sprites[4].drawString(MathUtil.graphics, (new StringBuffer()).append("FPS = ").append(comboCount).toString(), 5, i1 + 5, 20);
            }
        }
        // The cheat status text stays for cheatIndex2 frames (30 when set) and is then cleared.
        if(cheatCode != null)
            if(cheatIndex2 > 0)
            {
                cheatIndex2--;
                MathUtil.setColor(0xff000000);
                MathUtil.fillRect(0, 0, MathUtil.getScreenWidth() / 3, 20);
                MathUtil.setColor(0xffffffff);
                MathUtil.drawString(cheatCode, 0, 0, 20);
            } else
            {
                cheatCode = null;
            }
    }

    public final void update()
    {
        debugMode++;
        // The staged transition runs once: the old focus becomes pendingAction, pendingState
        // becomes the focus, and initPending forces the reset below in this same frame.
        if(dimScreen)
        {
            handleMessage(3);
            dimScreen = false;
            initPending = true;
            pendingAction = focusIndex;
            focusIndex = pendingState;
            pendingState = -1;
        }
        if(initPending)
        {
            initPending = false;
            fillLevel = 0;
            elapsedTime = 0;
            handleMessage(0);
        }
        // first pressed key, or 0 when none is down
        int k;
        for(k = 0; k < 25; k++)
            if(MathUtil.keyStates[k] > 0)
                break;

        if(k >= 25)
            k = 0;
        // When the pressed key changes away from a real key, that key is kept in heldKey and
        // keyRepeat restarts, so keyRepeat counts frames since the last change.
        if(currentIndex != k)
        {
            if(currentIndex != 0)
            {
                heldKey = currentIndex;
                keyRepeat = 0;
            }
            currentIndex = k;
        }
        keyRepeat++;
label0:
        {
            // The labelled block lets cheat handling exit early through break label0, which skips
            // the sequence tracking below.
            if(checkFlags(1, 0x40000))
            {
                if(cheatActive)
                    toggleFeature(0);
            } else
            if(checkFlags(1, 0x80000))
            {
                // When cheat mode is off, this input arms sequence entry from the first step. When
                // it is on, the first bitMasks entry matched by checkFlags(4, ...) toggles the
                // feature with that index, and if none matches, cheat mode closes.
                if(!cheatActive)
                {
                    canFire = true;
                    cheatIndex = 0;
                    break label0;
                }
                for(int j = 0; j < bitMasks.length; j++)
                    if(checkFlags(4, bitMasks[j]))
                    {
                        toggleFeature(j);
                        break label0;
                    }

                canFire = cheatActive = false;
                cheatCode = "Close Cheat";
                cheatIndex2 = 30;
            }
            // cheat key sequence being entered
            if(canFire)
                if(checkFlags(1, bitFlags[cheatIndex]))
                {
                    // Each matching step advances cheatIndex, and matching the whole bitFlags
                    // sequence opens cheat mode. Any other key input while armed resets to the
                    // first step.
                    if(++cheatIndex >= bitFlags.length)
                    {
                        cheatActive = true;
                        canFire = false;
                        cheatIndex = 0;
                        cheatCode = "Open Cheat";
                        cheatIndex2 = 30;
                    }
                } else
                if(hasKeyInput())
                {
                    canFire = false;
                    cheatIndex = 0;
                }
        }
        if(featureTwo)
        {
            if(deviceType == 1 && checkFlags(1, 3332))
            {
                startSound(26, 1);
                needsRedraw = true;
                if(checkFlags(1, 1028))
                    deviceVariant = 1;
                else
                    deviceVariant = 0;
            }
            // The key mask depends on deviceType; a match sets phase 3 and gameOver.
            if(checkFlags(1, deviceType == 1 ? 49184 : 16416))
            {
                startSound(15, 1);
                phase = 3;
                gameOver = true;
            }
            if(deviceType == 1 && hasSpecialKey)
                if(checkFlags(1, 0x10000))
                {
                    startSound(27, 1);
                    helpOpened = false;
                    phase = 3;
                }
            updateFade(true);
            // featureTwo is tested again because it may have changed after the outer check; if it
            // is now off, message 1 is still sent this frame, as in the else branch.
            if(!featureTwo)
                handleMessage(1);
        } else
        {
            handleMessage(1);
        }
        // fillLevel counts frames and elapsedTime sums MathUtil.frameTime, both since the last
        // reset in the initPending block.
        fillLevel++;
        elapsedTime += MathUtil.frameTime;
        // This plays the sound that showNotify() deferred. actionDelay drops by one each frame, so
        // with 16 the sound plays on the 17th update(). Focus 17 keeps retrying until
        // isStatePaused() holds, and focus states not listed drop the sound.
        if(lastKey >= 0)
        {
            if(actionDelay <= 0)
                switch(focusIndex)
                {
                case 3: // '\003'
                case 6: // '\006'
                case 7: // '\007'
                case 8: // '\b'
                case 10: // '\n'
                case 11: // '\013'
                case 15: // '\017'
                case 18: // '\022'
                    startSound(lastKey, 0);
                    lastKey = -1;
                    break;

                case 17: // '\021'
                    if(isStatePaused())
                    {
                        startSound(lastKey, 0);
                        lastKey = -1;
                    }
                    break;

                default:
                    lastKey = -1;
                    break;
                }
            actionDelay--;
        }
        Scheduler.resume();
        // Both counters count down one per frame and stop at zero.
        if(debugCount > 0)
            debugCount--;
        if(debugIndex > 0)
            debugIndex--;
    }

    public final void hideNotify()
    {
        super.hideNotify();
        // Message 5 is sent after the superclass has handled the hide.
        handleMessage(5);
    }

    public final void showNotify()
    {
        super.showNotify();
        handleMessage(4);
        // This focus list must match the one in update(), or the armed sound would be dropped
        // there instead of played.
        switch(focusIndex)
        {
        case 3: // '\003'
        case 6: // '\006'
        case 7: // '\007'
        case 8: // '\b'
        case 10: // '\n'
        case 11: // '\013'
        case 15: // '\017'
        case 18: // '\022'
            lastKey = 0;
            actionDelay = 16;
            break;

        case 17: // '\021'
            if(isStatePaused())
            {
                lastKey = 6;
                actionDelay = 16;
            }
            break;

        default:
            break;
        }
    }

    /**
     * Clears the flags, sets 50 and 54, then walks compressedData records, where value 0 is a
     * record type and value 4 is an index. levelUnlocks maps the type to a flag, and the per-type
     * tables map the index. Negative entries are skipped. For example, a record of type 3 with
     * index 0 finds levelUnlocks[3] = -1 and so skips that step, but defaultSet[0] = 2, so
     * flags[2] = 1. Records must hold at most 30 values, the size of aword0.
     */
    private static void buildFlagTable()
    {
        for(int i = 0; i < 55; i++)
            flags[i] = 0;

        short aword0[] = new short[30];
        int i = 0;
        flags[50] = 1;
        flags[54] = 1;
        // records: a count byte followed by that many little-endian shorts
        while(i < compressedData.length)
        {
            byte byte0 = compressedData[i++];
            for(int j = 0; j < byte0; j++)
                aword0[j] = (short)((compressedData[i++] & 0xff) + (compressedData[i++] << 8));

            if(aword0[0] < levelUnlocks.length && levelUnlocks[aword0[0]] != -1)
                flags[levelUnlocks[aword0[0]]] = 1;
            if(aword0[0] == 3 && aword0[4] < defaultSet.length && defaultSet[aword0[4]] >= 0)
                flags[defaultSet[aword0[4]]] = 1;
            if(aword0[0] == 4 && aword0[4] < enemyTypes.length && enemyTypes[aword0[4]] >= 0)
                flags[enemyTypes[aword0[4]]] = 1;
            if(aword0[0] == 15 && aword0[4] < itemTypes.length && itemTypes[aword0[4]] >= 0)
                flags[itemTypes[aword0[4]]] = 1;
            if(aword0[0] == 0 && aword0[4] < dangerCells.length && dangerCells[aword0[4]] >= 0)
                flags[dangerCells[aword0[4]]] = 1;
            if(aword0[0] == 1)
                flags[dangerCells[0]] = 1;
            if(aword0[0] == 21)
                flags[dangerCells[1]] = 1;
            if(aword0[0] == 11)
                flags[26] = 1;
        }
    }

    /**
     * Under Config.optionFlagAI, UTF-8 goes through MathUtil.decodeUtf8 rather than the String
     * constructor. Any exception, such as an unsupported encoding, yields null, which then becomes
     * that label.
     */
    private static String decodeString(byte abyte0[], int i, int j, String s)
    {
        try
        {
            if(Config.optionFlagAI)
            {
                if(!s.equals("UTF-8"))
                    return new String(abyte0, i, j, s);
                else
                    return MathUtil.decodeUtf8(abyte0, i, j);
            } else
            {
                return new String(abyte0, i, j, s);
            }
        }
        catch(Exception exception)
        {
            return null;
        }
    }

    /**
     * Entry layout: a header, a count, that many cumulative end offsets, then the string bytes, so
     * the last offset is the total length. For example, offsets 3 and 8 give string 0 from bytes 0
     * to 2 and string 1 from bytes 3 to 7. On any failure labels is left null or partly filled,
     * and a count of 0 leaves an empty array.
     */
    private static void loadStrings(String s, int i)
    {
        try
        {
            MathUtil.openArchive(s);
            MathUtil.loadEntry(i);
            byte abyte0[] = MathUtil.getEntryData(i);
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
            labels = null;
            MathUtil.skipHeader(bytearrayinputstream);
            int j = MathUtil.readInt(bytearrayinputstream);
            labels = new String[j];
            int ai[] = new int[j];
            // end offset of each string
            for(int k = 0; k < j; k++)
                ai[k] = MathUtil.readInt(bytearrayinputstream);

            abyte0 = new byte[ai[j - 1]];
            MathUtil.readFully(bytearrayinputstream, abyte0, 0, abyte0.length);
            // The archive can be closed before decoding because all the bytes have already been
            // copied out.
            bytearrayinputstream.close();
            MathUtil.closeArchive();
            for(int l = 0; l < j; l++)
                if(l == 0)
                    labels[l] = decodeString(abyte0, 0, ai[l], MathUtil.encoding);
                else
                    labels[l] = decodeString(abyte0, ai[l - 1], ai[l] - ai[l - 1], MathUtil.encoding);

        }
        catch(Exception exception) { }
    }

    private static void initGame()
    {
        Hud.drawHeader(2, 0, 0, 0);
        fillTint(0x70000000);
    }

    /**
     * A lastKey of -1 means no sound is pending; actionDelay is the number of frames still to
     * wait.
     */
    private static int actionDelay = 0;
    private static int lastKey = -1;
    public static int focusIndex;
    private static int pendingAction;
    private static int pendingState;
    private static int fillLevel;
    private static int elapsedTime;
    private static boolean dimScreen;
    private static boolean clipped;
    private static int bottomPanel;
    private static int cursorX2;
    private static int[] keyCodes2;
    private static boolean gameOver;
    private static boolean gameWon;
    private static int deviceType;
    private static boolean helpOpened;
    private static boolean hasSpecialKey;
    private static int deviceVariant;
    private static boolean initPending;
    /**
     * bitFlags holds the steps of the cheat key sequence in order; bitMasks indexes match the
     * argument passed to toggleFeature().
     */
    private static int[] bitFlags;
    private static int[] bitMasks;
    private static boolean canFire;
    private static int cheatIndex;
    private static boolean cheatActive;
    private static String cheatCode;
    private static int cheatIndex2;
    public static int spawnCount;
    private static int heldKey;
    private static int keyRepeat;
    private static int currentIndex;
    private static int debugIndex;
    static boolean dirty;
    private static boolean needsRedraw;
    private static int fpsFrames;
    /**
     * comboCount holds the last FPS measurement shown by render().
     */
    private static int comboCount;
    private static long fpsTimestamp;
    public static int coins;
    public static int score;
    public static int[] mapSize;
    private static int debugCount;
    public static int debugMode = 0;
    private static boolean featureTwo;
    private static boolean featureThree;
    private static boolean featureSix;
    public static int phase;
    public static Entity currentDialog;
    public static Song sprites[];
    /**
     * The per-type lookup tables map a record's index to a flag slot, and a negative entry means
     * no flag.
     */
    public static final int defaultSet[] = {
        2
    };
    public static final int itemTypes[];
    public static final int enemyTypes[];
    public static final int dangerCells[] = {
        0, 34, 33
    };
    public static final int[] soundCues;
    private static boolean bannerShown;
    public static String labels[];
    private static int flags[] = new int[55];
    /**
     * Indexed by record type; -1 means that type sets no flag.
     */
    public static final int[] levelUnlocks = {
        0, 1, -1, -1, -1, 24, 3, 4, 0, 6, 
        -1, 26, 9, -1, 38, -1, 8, 30, -1, -1, 
        19, 34, 40, 51
    };
    private static byte compressedData[];
}
