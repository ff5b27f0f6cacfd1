/*
 * Keeps the game's shared screen state in static fields and draws the overlays on top of the
 * scene: drifting lane sprites, a timed fade with a colour tint, markers recorded during a fade,
 * the heads-up display, rising score popups and digit counters. The lane system needs initLanes
 * before updateLanes or drawLanes, and updateLanes advances or respawns each slot every frame
 * before drawLanes paints the slots still in use. A fade is started by startFade and advanced by
 * stepFade, which ends it through resetTint or by pinning explosionCount at 176; addMarker records
 * nothing unless a fade is running. initPopups must fill the popup arrays before drawPopups reads
 * them, and drawHud and drawPopups depend on player, spriteSets and blockTypes being set up
 * beforehand.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class World extends MathUtil implements Updatable
{
    //////////////////////////////////////////////////////////////
    //
    // DATA MEMBERS
    //
    //////////////////////////////////////////////////////////////

    // Primary game data
    static boolean active = true;
    static Player player;
    static boolean suspended;
    public static Chaser camera;
    public static Actor playerSprite;
    public static DialogBox dialog;
    public static Actor pointer;
    public static int screenState;
    private static int pendingState;
    /**
     * Twenty row slots are allocated here, but every row starts as null until it is filled
     * elsewhere.
     */
    public static int angleTable[][] = new int[20][];
    private static int keyRepeat;
    public static TextRenderer spriteSets[];
    public static Animator cursorSprite;
    public static TextRenderer blockTypes[];
    public static int level;
    public static int cameraX;
    static boolean flagG;
    private static boolean enabledFlags[];
    public static int difficulty;
    public static boolean dirty;
    public static int frameCounter3;
    public static int frameCounter;
    public static int anchors[];
    public static Actor activeSprites[];
    static boolean blocked;
    public static Dialog dialog2;

    // Lane state
    private static int laneType;
    public static int laneCount;
    public static int laneX[];
    private static int laneY[];
    private static byte laneFrame[];
    private static int laneSpeed[];

    // Misc variables
    private static int flagBits;
    public static int coinCount;
    private static int offsetStep;
    public static int alphaMode, alphaValue;

    // Marker data
    private static int markerCapacity;
    /**
     * Allocated lazily by addMarker with markerCapacity rows; actionCount gives how many rows are
     * in use.
     */
    private static int collisionGrid[][];                   // list of [x, y, width, height] entries
    private static int actionCount;

    /**
     * Initializes the lane system.
     *
     * @param mode  lane type: {@code 0}, {@code 1} or {@code 2}
     * @param count number of lane slots to allocate
     */
    public static void initLanes(int mode, int count)
    {
        // Every array is reallocated on each call, so any lane positions from an earlier call are
        // dropped.
        laneType = mode;
        laneCount = count;
        laneSpeed = new int[count];
        laneFrame = new byte[count];
        laneX = new int[count];
        laneY = new int[count];
        // -1 marks a free slot, which the next updateLanes call fills with a random position.
        for(int i = 0; i < count; i++) laneX[i] = -1;
    }

    /**
     * Updates lane positions and random parameters each frame.
     * Bounds-check each lane and randomize new positions as needed.
     */
    public static void updateLanes()
    {
        // The spawn band lies 51200 to 102400 beyond the anchors on either side, and maxX (153600)
        // is the distance past the anchors at which a lane is released.
        int xOffset1 = 51200;
        int xOffset2 = 102400;
        int maxX = xOffset1 + xOffset2;
        int type;

        switch(laneType)
        {
        case 0:
        case 1:
        case 2:
            for(int i = 0; i < laneCount; i++)
            {
                if(laneX[i] == -1)
                {                                                   // if not assigned
                    // A free slot starts on the right of anchors[2] when randomInt() is
                    // non-negative, and on the left of anchors[0] otherwise.
                    if(MathUtil.randomInt() >= 0)
                        laneX[i] = MathUtil.randomRange((anchors[2] + xOffset1), (anchors[2] + xOffset2));
                    else
                        laneX[i] = MathUtil.randomRange((anchors[0] - xOffset2), (anchors[0] - xOffset1));

                    if(laneType == 1)
                    {
                        int slowRate = -3584, fastRate = -10240;
                        // Hard mode halves both speeds, so -10240 becomes -5120 and -3584 becomes
                        // -1792, and the lanes drift more slowly.
                        if(isHardMode())
                        {
                            fastRate /= 2;
                            slowRate /= 2;
                        }

                        // The shift binds tighter than the comparison, so this is i > (laneCount
                        // >> 1); with laneCount 6 only lanes 4 and 5 get the fast speed and the
                        // upper band, while lanes 0 to 3 are slow.
                        if(i > laneCount >> 1)
                        {
                            laneSpeed[i] = fastRate;
                            // With anchors[3] = 700 the fast band is 600..700 and the slow band
                            // below is 420..600, so the two groups never share a band.
                            laneY[i] = MathUtil.randomRange(((anchors[3] * 6) / 7), anchors[3]);
                            laneFrame[i] = 0;
                        }
                        else
                        {
                            laneSpeed[i] = slowRate;
                            laneY[i] = MathUtil.randomRange(((anchors[3] * 3) / 5), ((anchors[3] * 6) / 7));
                            laneFrame[i] = 1;
                        }
                    }
                    else if(laneType == 0)
                    {
                        // Type 0 lanes all move the same way at a fixed +3584 per frame, and only
                        // their frame is random.
                        laneSpeed[i] = 3584;
                        laneY[i] = MathUtil.randomRange(((anchors[3] * 3) / 5), ((anchors[3] * 6) / 7));
                        laneFrame[i] = (byte) MathUtil.randomRange(0, 2);
                    }
                    else if(laneType == 2)
                    {
                        // For type 2 the random side chosen above is overwritten: the start X and
                        // a fixed Y depend only on the frame picked from 20..23.
                        laneX[i] = anchors[2] - maxX;
                        laneFrame[i] = (byte) MathUtil.randomRange(20, 23);
                        switch(laneFrame[i])
                        {
                        case 20: laneY[i] = 39168; break;
                        case 21: laneY[i] = 38144; laneX[i] = anchors[2] + 51200; break;
                        case 22: laneY[i] = 42240; laneX[i] = anchors[2] + 25600; break;
                        case 23: laneY[i] = 33792; break;
                        }
                    }
                }
                else
                {
                    if(laneType == 2)
                    {
                        // Type 2 lanes do not integrate a speed; their X is rebuilt each frame
                        // from the frame-specific base and frameCounter3.
                        type = anchors[2];
                        switch(laneFrame[i])
                        {
                        case 21: type = anchors[2] + 51200; break;
                        case 22: type = anchors[2] + 25600; break;
                        }
                        // The offset cycles with the frame counter; for example frameCounter3 =
                        // 300 gives (200 % 800) * 256 = 51200 left of the base, and the pattern
                        // repeats every 1200 counter ticks.
                        laneX[i] = type - (((2 * frameCounter3) / 3) % 800) * 256;
                    }
                    else
                    {
                        laneX[i] += laneSpeed[i];
                    }

                    // Leaving the band more than maxX beyond either anchor frees the slot, so the
                    // next update respawns it at a new random spot.
                    if(laneX[i] > (anchors[2] + maxX) || laneX[i] < (anchors[0] - maxX))
                    {
                        laneX[i] = -1; // reinitialize
                    }
                }
            }
            break;
        }
    }

    /**
     * Draws all active lane sprites using the specified sprites.
     *
     * @param lane index of the sprite set in {@code blockTypes} used for drawing
     */
    public static void drawLanes(int lane)
    {
        for(int i = 0; i < laneCount; i++)
        {
            // Only slots in use are drawn, and their stored coordinates are converted through
            // toTileX and toTileY.
            if(laneX[i] != -1)
            {
                blockTypes[lane].drawFrame(MathUtil.screenGraphics, laneFrame[i], 0, toTileX(laneX[i]), toTileY(laneY[i]), 0);
            }
        }
    }

    /**
     * Sets a specific bit flag in the general-purpose flag mask.
     *
     * @param index the bit index (0–31)
     * @param enable true = set the flag, false = leave the mask unchanged
     */
    public static void setFlag(int index, boolean enable)
    {
        // The mask only ever gains bits here; with enable false nothing changes. For example,
        // index 3 ORs in 8.
        if(enable && (flagBits & (1 << index)) == 0)
        {
            flagBits |= (1 << index);
        }
    }

    /**
     * Sets the offset for scrolling or animation to neutral position.
     */
    public static void resetOffset()
    {
        // Together with setOffsetRight this sets the two ends of the same range: 0 counting up by
        // 4, or 32 counting down by 4, which is eight steps either way.
        coinCount = 0;
        offsetStep = 4;
    }

    /**
     * Sets the offset for scrolling or animation to the maximum right.
     */
    public static void setOffsetRight()
    {
        coinCount = 32;
        offsetStep = -4;
    }

    /**
     * Sets the background blending mode to dark.
     */
    public static void setBlendDark()
    {
        // Dark and light set mode and starting alpha as a pair, so callers should use these
        // methods rather than setting one field alone.
        alphaMode = 1;
        alphaValue = 0;
    }

    /**
     * Sets the background blending mode to light.
     */
    public static void setBlendLight()
    {
        alphaMode = 2;
        alphaValue = 255;
    }

    /**
     * Adds a new marker to the list at the specified coordinates.
     * Markers are only recorded while a fade is running.
     *
     * @param x the X coordinate of the marker
     * @param y the Y coordinate of the marker
     * @param width the width of the marker area
     * @param height the height of the marker area
     */
    public static void addMarker(int x, int y, int width, int height)
    {
        // Markers are dropped when no fade is active, so only calls made during a fade are stored.
        if(!fading) return;
        if(collisionGrid == null)
        {
            // The grid is created only once, with markerCapacity rows; actionCount is set to zero
            // only here, so later calls keep adding after the last entry.
            collisionGrid = new int[markerCapacity][];
            actionCount = 0;
        }

        // Row arrays are created on first use and then reused, so older values are simply
        // overwritten.
        if(collisionGrid[actionCount] == null)
            collisionGrid[actionCount] = new int[4];

        collisionGrid[actionCount][0] = x;   // x1
        collisionGrid[actionCount][1] = y;   // y1
        collisionGrid[actionCount][2] = width; // width
        collisionGrid[actionCount][3] = height; // height

        actionCount++;
    }

    /**
     * Draws the stored markers on the specified graphics context.
     *
     * <p>This method iterates through the marker list (collisionGrid) and
     * draws a marker sprite at the center of each stored area. Drawing
     * stops at the first entry with a zero width or height.</p>
     *
     * @param graphics  the Graphics object used for rendering (must not be null)
     */
    public static void drawMarkers(Graphics graphics)
    {
        int x, y, width, height;
        // Nothing is drawn until addMarker has stored at least one entry.
        if(actionCount <= 0) return; // no actions

        for(int i = 0; i < actionCount; i++)
        {
            // Negative corners are clamped to 0 before the centre is found, so x = -10 with width
            // 20 draws at 10 instead of 0.
            x = collisionGrid[i][0] < 0 ? 0 : collisionGrid[i][0];
            y = collisionGrid[i][1] < 0 ? 0 : collisionGrid[i][1];
            width = collisionGrid[i][2];
            height = collisionGrid[i][3];

            // A zero-sized entry ends the whole pass, so entries after it are not drawn.
            if(width == 0 || height == 0) return;
            // The sprite is centred using half sizes; for width 30 and height 20 at (100, 50) it
            // lands at (115, 60).
            blockTypes[25].drawFrame(graphics, 5, 0, x + (width >> 1), y + (height >> 1), 0);
        }
    }

    /**
     * Starts the fade process.
     *
     * @param duration total duration of the fade
     * @param mode {@code true} to run from full (176) down to 0,
     * {@code false} to run from 0 up to full
     */
    public static void startFade(int duration, boolean mode)
    {
        // A repeated request in the direction already running is ignored, but a request in the
        // other direction restarts the fade from that direction's end.
        if(fading && (mode == (fadeIn)))
        {
            return;
        }

        fading = true;
        // The fade runs in whole 500-unit steps; for example duration 2000 gives hitFlash 4 and
        // fadeStep 44, and a duration under 500 still counts as one step.
        hitFlash = duration / 500;
        if(hitFlash <= 0) hitFlash = 1;

        fadeStep = 176 / hitFlash;
        fadeIn = mode;
        if(mode)
        {
            // Counting down starts full at 176 with fadeTime equal to duration, while counting up
            // starts at 0 with fadeTime 0.
            explosionCount = 176;
            fadeTime = duration;
        }
        else
        {
            explosionCount = 0;
            fadeTime = 0;
        }
    }


    /**
     * Executes one step of the fade transition.
     * Handles both directions.
     */
    public static void stepFade()
    {
        if(fadeIn)
        {
            // Integer division makes the level fall in steps of fadeStep. Because Java division
            // truncates toward zero, fadeTime between -499 and -1 still gives 0, so the end branch
            // fires only after fadeTime reaches -500 or lower.
            explosionCount = fadeStep * (fadeTime / 500);
            if(explosionCount < 0)
            {
                explosionCount = 0;
                // Ending the downward fade clears the tint cache and the fading flag and sets the
                // player's counter to 20.
                resetTint();
                ((Actor) player).counter = 20;
                return;
            }
            fadeTime -= MathUtil.frameTime;
        }
        else
        {
            explosionCount = fadeStep * (fadeTime / 500);
            // The upward fade ends when the stepped level reaches 176; with duration 1500,
            // fadeStep is 58 and 58 * 3 = 174, so the cap is reached only at fadeTime 2000 (232,
            // clamped to 176).
            if(explosionCount >= 176)
            {
                explosionCount = 176;
                ((Actor) player).counter = 101;
                return;
            }
            fadeTime += MathUtil.frameTime;
        }
    }

    /**
     * Draws a full-screen tint effect overlay.
     * Tiles a cached 200×60 color block 2×4 times over the 400×240 screen.
     *
     * @param graphics Graphics context used for rendering
     * @param colorValue color value used to fill the tint image
     */
    private static void drawTint(Graphics graphics, int colorValue)
    {
        final int startX = 0;
        final int startY = 0;
        final int blockHeight = 60;
        final int blockWidth = 200;
        // 20 has the value of Graphics.TOP | Graphics.LEFT, so each block is placed by its
        // top-left corner.
        final int anchor = 20;

        // explosionTimer holds the requested colour and explosionRadius the colour of the cached
        // image, so comparing them tells whether the image must be rebuilt.
        explosionTimer = colorValue;
        // Only rebuild cache if color or buffer changed
        if(explosionTimer != explosionRadius || explosionImage == null)
        {
            explosionImage = null;
            int bufferSize = blockWidth * blockHeight;
            // One 200x60 buffer is filled with the colour and turned into an image with alpha
            // processing enabled, since the last argument is true.
            int[] colorBuffer = new int[bufferSize];
            while(bufferSize > 0) colorBuffer[--bufferSize] = explosionTimer;
            explosionRadius = explosionTimer;
            explosionImage = MathUtil.createImage(colorBuffer, blockWidth, blockHeight, true);
        }

        // Draw using cached image
        for(int x = 0; x < 2; x++)
        {
            // 2 columns of 200 and 4 rows of 60 cover exactly 400 by 240.
            for(int y = 0; y < 4; y++)
            {
                MathUtil.drawImage(explosionImage, startX + (x * blockWidth), startY + (y * blockHeight), anchor);
            }
        }
    }

    /**
     * Draws a tinted overlay over a custom rectangular region.
     * Uses cached color buffer to minimize redraws and restores the previous clipping area.
     *
     * @param graphics Graphics context used for rendering
     * @param colorValue color value used to fill the tint image
     * @param startX X coordinate where the tint area begins
     * @param startY Y coordinate where the tint area begins
     * @param screenWidth total width of the area to tint
     * @param screenHeight total height of the area to tint
     */
    private static void drawTintedArea(Graphics graphics, int colorValue, int startX, int startY, int screenWidth, int screenHeight)
    {
        final int blockWidth = 200;
        final int blockHeight = 60;
        final int anchor = 20;

        // The cache check and rebuild match drawTint and share the same cached image, so switching
        // colours between the two methods rebuilds it each time.
        explosionTimer = colorValue;
        // Only rebuild cache if color or buffer changed
        if(explosionTimer != explosionRadius || explosionImage == null)
        {
            explosionImage = null;
            int bufferSize = blockWidth * blockHeight;
            int[] colorBuffer = new int[bufferSize];
            while(bufferSize > 0) colorBuffer[--bufferSize] = explosionTimer;
            explosionRadius = explosionTimer;
            explosionImage = MathUtil.createImage(colorBuffer, blockWidth, blockHeight, true);
        }

        // One extra block is always added so a part-block remainder is covered; a width of 400
        // gives 3 columns, and the clip trims the overflow.
        int xBlocks = (screenWidth / blockWidth) + 1;
        int yBlocks = (screenHeight / blockHeight) + 1;

        // Save current clip
        int prevClipX = graphics.getClipX();
        // The caller's clip is saved so the region clip set here does not leak into later drawing.
        int prevClipY = graphics.getClipY();
        int prevClipW = graphics.getClipWidth();
        int prevClipH = graphics.getClipHeight();
        graphics.setClip(startX, startY, screenWidth, screenHeight);

        for(int y = 0; y < yBlocks; y++)
        {
            for(int x = 0; x < xBlocks; x++)
            {
                MathUtil.drawImage(explosionImage, startX + (x * blockWidth), startY + (y * blockHeight), anchor);
            }
        }

        // Restore previous clip
        graphics.setClip(prevClipX, prevClipY, prevClipW, prevClipH);
    }

    /**
     * Resets tint and fade effects to their default state.
     */
    private static void resetTint()
    {
        // Clearing the image forces the next tint draw to rebuild it, and clearing fading also
        // stops addMarker from recording.
        fading = false;
        explosionImage = null;
        explosionTimer = 0;
        hitFlash = 0;
    }

    // TRANSITION VARIABLES
    public static boolean fading;
    private static boolean fadeIn;
    private static int fadeStep, fadeTime;
    public static int explosionCount;
    private static int explosionRadius, explosionTimer;
    private static Image explosionImage;
    private static int hitFlash;

    /**
     * Draws the heads-up display; the layout depends on whether hard mode is active.
     *
     * @param graphics  the Graphics object used for rendering (must not be null)
     */
    private static void drawHud(Graphics graphics)
    {
        int x, y;
        // Hard mode has its own layout and always returns before the normal HUD code below.
        if(isHardMode())
        {
            if(Chaser.paused)
            {
                ActorTable.drawRow(11);
                MathUtil.clipTo(ActorTable.getSlotX(11, 2), ActorTable.getSlotY(11, 2),
                         (66 * camera.attributes[3]) / camera.attributes[8], 7);
                ActorTable.drawRow(16);
                MathUtil.clipTo(0, 0, 400, 240);
            }

            ActorTable.drawRow(14);
            x = ActorTable.getSlotX(14, 0);
            y = ActorTable.getSlotY(14, 0);

            if(!player.active2)
            {
                // This counter is decremented on every frame the HUD is drawn in this state, so
                // the draw rate sets how fast it runs down.
                Actor.hudCounter--;
                spriteSets[13].drawFrame(graphics, 51, 0, x, y, 0);
                blockTypes[6].drawFrame(graphics, 90, 0, x + 25, y, 0);
            }
            else
            {
                // The gauge shows 45 * burstCount / 240 pixels; burstCount 120 gives 22 pixels,
                // about half of the 45.
                MathUtil.clipTo(x, y, (45 * Actor.burstCount) / 240, 22);
                spriteSets[13].drawFrame(graphics, 51, 0, x, y, 0);
                MathUtil.clipTo(0, 0, 400, 240);
            }

            if((dialog2 != null && blocked) || dialog != null)
            {
                // While a dialog is showing, the armed flag is cleared every frame, so it cannot
                // stay set under a dialog.
                player.armed2 = false;
                return;
            }

            if(Actor.effectTimer <= 0) return;
            x = ActorTable.getSlotX(13, 0);
            y = ActorTable.getSlotY(13, 0);

            if(player.armed2 && pendingState != 12 && player.active3)
            {
                if(Player.debugMode)
                {
                    if((System.currentTimeMillis() & 512) != 0)
                    {        // true for alternating 512 ms spans
                        // Frame 0 is used on two of every three ticks and frame 1 on the third,
                        // which gives a flicker.
                        if(MathUtil.tickCount % 3 != 0)
                            spriteSets[16].drawFrame(graphics, 2, 0, 370, 187, 0);
                        else
                            spriteSets[16].drawFrame(graphics, 2, 1, 370, 187, 0);
                    }
                    ActorTable.drawRow(13);
                    if(MathUtil.tickCount % 3 != 0)
                        spriteSets[13].drawFrame(graphics, 42, 0, x, y, 0);
                    else
                        spriteSets[13].drawFrame(graphics, 41, 0, x, y, 0);
                    return;
                }
                else
                {
                    if(MathUtil.tickCount % 3 != 0)
                        spriteSets[16].drawFrame(graphics, 2, 0, 370, 187, 0);
                    else
                        spriteSets[16].drawFrame(graphics, 2, 1, 370, 187, 0);
                    ActorTable.drawRow(13);
                    if(MathUtil.tickCount % 3 != 0)
                        spriteSets[13].drawFrame(graphics, 42, 0, x, y, 0);
                    else
                        spriteSets[13].drawFrame(graphics, 41, 0, x, y, 0);
                    return;
                }
            }
            else
            {
                int len2, len = spriteSets[13].getModuleIndex(40, 0);
                len2 = spriteSets[13].getModuleWidth(len);
                int height = spriteSets[13].getModuleHeight(len);
                ActorTable.drawRow(13);
                // The meter is clipped to effectTimer out of 140 of the module width; effectTimer
                // 70 shows half.
                MathUtil.clipTo(x, y, (len2 * Actor.effectTimer) / 140, height);
                spriteSets[13].drawFrame(graphics, 41, 0, x, y, 0);
                MathUtil.clipTo(0, 0, 400, 240);
            }
            return;
        }

        if(Player.paused && playerSprite != null)
        {
            ActorTable.drawRow(11);
            // While paused with a player sprite, the bar scales attributes[2] against a fixed
            // 1000; 500 fills 33 of 66 pixels. The clip is left set here and restored at the end
            // of the method.
            MathUtil.clipTo(ActorTable.getSlotX(11, 2), ActorTable.getSlotY(11, 2), (66 * playerSprite.attributes[2]) / 1000, 7);
            ActorTable.drawRow(16);
        }
        else
        {
            int index;
            ActorTable.drawRow(9);
            x = ActorTable.getSlotX(9, 1);
            y = ActorTable.getSlotY(9, 1);
            spriteSets[4].setPalette(6);

            // Which text entry labels the row depends on the mode, and difficulty 5 uses the same
            // entry as hard mode.
            if(isHardMode() || difficulty == 5) index = 106;
            else index = 105;

            spriteSets[4].drawText(graphics, MathUtil.getText(index), x, y, 20);

            // Health is attributes[3] over attributes[2] of 66 pixels; 50 of 100 shows 33.
            MathUtil.clipTo(ActorTable.getSlotX(9, 2), ActorTable.getSlotY(9, 2), (66 * player.attributes[3]) / player.attributes[2], 7);
            ActorTable.drawRow(16);
            MathUtil.clipTo(0, 0, 400, 240);

            // In these states and in game-over mode the weapon icon, counters and charge bar are
            // skipped.
            if(player.state == 9 || player.state == 34) return;
            if(isGameOverMode()) return;

            int x2 = ActorTable.getSlotX(12, 1);
            int y2 = ActorTable.getSlotY(12, 1); // slot1 = text

            // in these cases the alternate slots of row 9 are used instead
            x = ActorTable.getSlotX(12, 0);
            y = ActorTable.getSlotY(12, 0); // slot0 = image
            // When any of these conditions hold, the icon and its counter move to slots 5 and 6 of
            // row 9.
            if(player.mode == 2 || !player.canSwitchWeapons() || player.nextLevelA == -1 || player.forced || player.state == 34)
            {
                x = ActorTable.getSlotX(9, 5);
                y = ActorTable.getSlotY(9, 5);
                x2 = ActorTable.getSlotX(9, 6);
                y2 = ActorTable.getSlotY(9, 6);
            }

            // draw icon
            if(player.mode != -1)
            {
                if(cursorSprite != null)
                {
                    if(cursorSprite.isFinished())
                    {
                        // A finished cursor animation is released, so the static icon is drawn
                        // from the next frame on.
                        cursorSprite = null;
                    }
                    else
                    {
                        cursorSprite.setPosition(x, y);
                        cursorSprite.update(MathUtil.frameTime);
                        cursorSprite.draw();
                    }
                }
                else
                {
                    if(player.mode != 0 || player.state != 3)
                    {
                        // The icon frame comes from stepTable at mode * 7 + 5, so mode 2 reads
                        // entry 19.
                        spriteSets[13].drawFrame(graphics, Player.stepTable[(player.mode * 7) + 5], 0, x, y, 0);
                    }
                    // The small extra marker sits 15 pixels left of the icon and is drawn only
                    // when both counts are empty, or the first is empty in mode 0, and hasItems()
                    // is true.
                    if((player.attributes[10] == 0 && (player.attributes[11] == 0 || player.mode == 0)) && hasItems())
                        spriteSets[13].drawFrame(graphics, 39, 0, x - 15, y, 0);
                }
            }

            if(player.mode == -1 || player.attributes[10] != 0 ||
                    (player.attributes[11] != 0) ||
                    hasItems())
            {
                if(player.mode == 0)
                {
                    if(player.state == 3)
                    {
                        spriteSets[13].drawFrame(graphics, 45, 0, x, y, 0);
                        if(player.attributes[11] != 0)
                        {
                            int len2, len = spriteSets[13].getModuleIndex(45, 0);
                            len2 = spriteSets[13].getModuleWidth(len);
                            int height = spriteSets[13].getModuleHeight(len);
                            // The fill is clipped to attributes[10] over attributes[11] of the
                            // module width, starting one module width left of x.
                            MathUtil.clipTo(x - len2, y, (len2 * player.attributes[10]) / player.attributes[11], height);
                            spriteSets[13].drawFrame(graphics, 46, 0, x, y, 0);
                            MathUtil.clipTo(0, 0, 400, 240);
                        }
                    }
                }
                else
                {
                    // During animations 80 and 81 the method returns here, which also skips the
                    // item count and the charge bar below.
                    if(player.sprite.getAnimation() == 81 || player.sprite.getAnimation() == 80) return;

                    drawNumber(graphics, player.attributes[10], x2, y2); // draw number
                    // A -1 second count, or mode 2, shows frame 7 in place of a number.
                    if(player.attributes[11] != -1 && player.mode != 2)
                        drawNumber(graphics, player.attributes[11], x2 + 15, y2);
                    else
                        spriteSets[13].drawFrame(graphics, 7, 0, x2 + 15, y2, 0);
                    spriteSets[13].drawFrame(graphics, 19, 0, x2 + 10, y2, 0);
                }
            }

            if(player.attributes[16] > 0)
            {
                spriteSets[13].drawFrame(graphics, 5, 0, ActorTable.getSlotX(9, 3), ActorTable.getSlotY(9, 3), 0);
                drawNumber(graphics, player.attributes[16], ActorTable.getSlotX(9, 4), ActorTable.getSlotY(9, 4));
            }

            // charge bar of the special ability
            if(!player.canUseAbility()) return;
            // Both slots of row 15 are drawn first, and the charge fill is then clipped on top of
            // slot 2.
            ActorTable.drawSlot(15, 1);
            ActorTable.drawSlot(15, 2);

            x = ActorTable.getSlotX(15, 2);
            int maxChargeWidth = 50;
            // The fill is 50 * attributes[21] / 10 pixels, so a charge of 7 shows 35; charge 10 or
            // more fills the bar and switches to frame 52 on even ticks.
            MathUtil.clipTo(x, (y = ActorTable.getSlotY(15, 2)), (maxChargeWidth * player.attributes[21]) / 10, 22);
            if(player.attributes[21] >= 10 && MathUtil.tickCount % 2 == 0)
            {
                spriteSets[13].drawFrame(graphics, 52, 0, x, y, 0); // fully charged, blinking
            }
            else
            {
                spriteSets[13].drawFrame(graphics, 51, 0, x, y, 0);
            }
        }

        // This restores the full-screen clip for paths that left a narrower clip set, such as the
        // paused branch.
        MathUtil.clipTo(0, 0, 400, 240);
    }

    private static void initPopups()
    {
        // Ten popup slots are used, and popupIcon -1 marks a slot as free.
        popupIcon = new int[10];
        colSums = new int[10];
        diagSums = new int[10];
        diagBuffer = new int[10];
        popupLife = new int[10];
        popupTimer = new int[10];

        for(int i = 0; i < 10; i++)
        {
            colSums[i] = 1;
            popupIcon[i] = -1;
            diagBuffer[i] = 100;      // text transparency
            popupLife[i] = 5;       // time to display score
            popupTimer[i] = 12;       // time to display transparent score
            // 120 is the starting Y for each popup's rise.
            diagSums[i] = 120;
        }
    }

    static int popupIcon[];
    static int colSums[], diagSums[], popupLife[], popupTimer[];
    private static int diagBuffer[];

    /**
     * Renders all active popup messages to the screen.
     * <p>
     * This function handles a fixed-length array of popups (10 total),
     * skipping undefined slots and rendering:
     * <ul>
     *   <li>The icon associated with the popup</li>
     *   <li>The scrolling text (e.g., score value)</li>
     * </ul>
     *
     * @param graphics the Graphics context on which popups are rendered
     */
    private static void drawPopups(Graphics graphics)
    {
        boolean flag;
        for(int i = 0; i < popupIcon.length; i++)
        {
            flag = false;
            if(player.leader != null)
            {
                // The check only depends on the player, so it gives the same result for every slot
                // in this pass.
                flag = (((Actor) player.leader).kind == 23);
            }
            if(popupIcon[i] != -1 && screenState == 17 && !flag && !Actor.climbing)
            {

                if(isGameOverMode())
                {
                    // In game-over mode, active popups whose icon is not 13 are skipped.
                    if(popupIcon[i] != 13) continue; // if game over, don't display anything besides msg
                }

                TextRenderer timerSprite;
                (timerSprite = blockTypes[9]).drawFrame(graphics, popupIcon[i], 0, 190, diagSums[i], 0);

                spriteSets[4].setPalette(0);
                // Alpha rises 10 per frame from 100 to 160, which takes 6 frames. It then holds
                // while popupLife counts down from 5, falls by 10 per frame, and is clamped at
                // 100.
                if(diagBuffer[i] < 160 && popupLife[i] > 0) diagBuffer[i] += 10;
                if(diagBuffer[i] >= 160) popupLife[i]--;
                if(popupLife[i] <= 0) diagBuffer[i] -= 10;
                if(diagBuffer[i] < 100) diagBuffer[i] = 100;
                String t1 = "" + (colSums[i] > 10 ? colSums[i] / 10 : 0);
                String t2 = "" + colSums[i] % 10;

                // The text starts half the icon's module width to the right of x 190 and is drawn
                // at the popup's current alpha.
                spriteSets[4].drawTextFaded(graphics, " + " + colSums[i], 190 + timerSprite.getModuleWidth(timerSprite.getModuleIndex(popupIcon[i], 0)) / 2, diagSums[i], 36, diagBuffer[i]);

                // The popup rises 6 pixels per frame from 120 to 60, which takes 10 frames. It
                // then waits popupTimer frames (12 by default) before its slot is freed.
                if(diagSums[i] > 60) diagSums[i] -= 6;
                else popupTimer[i]--;
                if(popupTimer[i] <= 0) popupIcon[i] = -1;
            }
            else
            {
                // Slots that are free or hidden are reset every frame, so a popup hidden by screen
                // state or climbing restarts its rise when shown again. Slot 9 resets its count to
                // 0 and the others to 1.
                diagSums[i] = 120;
                popupTimer[i] = 12;
                popupLife[i] = 5;

                if(i == 9) colSums[i] = 0;
                else colSums[i] = 1;
            }
        }
    }

    /**
     * Draws a numeric value (0-9999) using a predefined number sprite sheet.
     * <p>
     * The number is rendered digit-by-digit to the right, starting at the given (x, y)
     * coordinates.
     * </p>
     *
     * @param graphics the Graphics context used for rendering
     * @param value the integer value to display (will be clamped to 0 if negative)
     * @param x the x-coordinate where the first (leftmost) digit will be drawn
     * @param y the y-coordinate where the digits will be drawn
     */
    private static void drawNumber(Graphics graphics, int value, int x, int y)
    {
        final int DIGIT_SPACING = 20;

        // Digits are drawn as frame digit + 9 and advance by DIGIT_SPACING >> 2 = 5 pixels. At
        // least two digits are always drawn, so 7 shows as "07".
        if(value < 0) value = 0;

        int t1 = 0;
        int fontIndex = 13;

        TextRenderer spriteSet = spriteSets[fontIndex];

        if(value >= 1000)
        {
            t1 = value / 1000;
            spriteSet.drawFrame(graphics, t1 + 9, 0, x, y, 0);
            x += DIGIT_SPACING >> 2;
            value %= 1000;
        }

        // Once a thousands digit is drawn, the hundreds digit is always drawn too, so 1005 shows
        // as "1005" and keeps its zeros.
        if(value >= 100 || t1 > 0)
        {
            spriteSet.drawFrame(graphics, (value / 100) + 9, 0, x, y, 0);
            x += DIGIT_SPACING >> 2;
            value %= 100;
        }

        spriteSet.drawFrame(graphics, (value / 10) + 9, 0, x, y, 0);
        x += DIGIT_SPACING >> 2;
        spriteSet.drawFrame(graphics, (value % 10) + 9, 0, x, y, 0);
    }

    /**
     * Draws a small numeric value using a predefined number sprite sheet.
     *
     * @param g graphics context
     * @param num number to display
     * @param x starting x-coordinate
     * @param y starting y-coordinate
     * @param plus whether to show a '+' sign after the number
     */
    private static void drawSmallNumber(Graphics g, int num, int x, int y, boolean plus)
    {
        final int DIGIT_SPACING = 10;

        int t1, t2;

        // The small digits use frame digit + 7 from blockTypes[27], advance a full 10 pixels, and
        // always show at least two digits. The optional plus sign is frame 17, placed after the
        // last digit.
        if(num < 0) num = 0;

        t1 = 0;
        TextRenderer nums = blockTypes[27];
        if(num >= 1000)
        {
            t1 = num / 1000;
            nums.drawFrame(g, t1 + 7, 0, x, y, 0);
            x += DIGIT_SPACING;
            num %= 1000;
        }

        if(num >= 100 || t1 > 0)
        {
            t2 = num / 100;
            nums.drawFrame(g, t2 + 7, 0, x, y, 0);
            x += DIGIT_SPACING;
            num %= 100;
        }

        t1 = num / 10;
        nums.drawFrame(g, t1 + 7, 0, x, y, 0);
        x += DIGIT_SPACING;
        nums.drawFrame(g, (num % 10) + 7, 0, x, y, 0);

        if(plus)
        {
            x += DIGIT_SPACING;
            nums.drawFrame(g, 17, 0, x, y, 0);
        }
    }

    /**
     * Draws a horizontal bar at a given position relative to a specific max/current value.
     *
     * @param g the Graphics context
     * @param x the x-coordinate of the bar's center
     * @param y the y-coordinate to begin drawing the bar
     * @param max the maximum value of the bar
     * @param current the current value to fill the bar
     */
    public static void drawBar(Graphics g, int x, int y, int max, int current)
    {
        int barWidth = 46;
        // The clip starts half the bar's width left of x and spans current/max of 46 pixels; max
        // 100 and current 50 reveal 23 pixels, the left half.
        MathUtil.setClip(g, x - 23, 0, (barWidth * current) / max, 240);
        blockTypes[6].drawFrame(g, 104, 0, x, y, 0);
        MathUtil.setClip(g, 0, 0, 400, 240);
    }

    /**
     * Stops all sounds, resets the shared state and queues state 19.
     */
    public static void reset()
    {
        // Sounds are stopped and the shared state is reset before state 19 is queued, so the next
        // state starts with nothing playing.
        stopAllSounds();
        MathUtil.resetState();
        setPendingState(19);
    }

}

// End of file
