/*
 * Runs the game's screen effects and HUD: background particles, a box blur, sprite alpha scaling,
 * a timed fade with masked clip rects, and the heads-up display with score popups. All state is in
 * static fields, so initSprites must run before updateSprites and drawSprites, and initPopups
 * before drawPopups. A fade starts with startFade, advances once per tick in updateFade and ends
 * in stopFade. While it is active, addClipRect records rectangles that buildClipPixels copies from
 * the screen, taking alpha from a mask, and drawClipRects draws back. HUD bars are drawn by
 * narrowing the clip with MathUtil.setClip, letting a ListMenu page draw into it, and restoring
 * the full 240x320 clip.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends MathUtil
{
	static Player2 player;
	static boolean busy;
	static boolean levelLoaded;
	static int scrollX;
	static int lastWave;
	static Entity targetEntity;
	public static Monster chaser;
	public static Entity enemy;
	public static Dialog activeDialog;
	public static Song[] sprites;
	public static Effect effect;
	public static Song[] animFrames2;
	public static final int[] indexTable = {0, 1, -1, -1, -1, 24, 3, 4, 0, 6, -1, 26, 9, -1, 38, -1, 8, 30, -1, -1, 19, 34,
			40, 51};
	public static String[] strings;
	public static int phase;
	
	// current level number
	public static int currentLevel;
	public static int[] stageValues;
	public static int tickCount;
	public static int bestTimeA;
	public static int bestTimeB;
	// view bounds: [0] left, [2] right, [3] bottom
	public static int[] cameraBounds;
	static int offsetX;
	static int offsetY;
	public static int keyCount;
	static boolean bossWave;
	
	public static TimelineTrack currentAnim;        // active timeline animation (null = none playing)
	
	private static byte[] blurKernel;             // lookup table: sum -> sum / kernelSize
	private static int blurRadius;                // radius the lookup table was built for
	private static int effectType;                // 0, 1 or 2: kind of background particles
	
	// particles
	public static int spriteCount;
	public static int[] spriteX;  // x world position of each particle (-1 = inactive)
	private static int[] spriteY;
	private static byte[] spriteFrames;
	private static int[] spriteSpeed;
	
	// bitmask of set bits
	private static int spawnTimer;
	
	public static int fadeLevel;
	private static int fadeStep;
	public static int blendMode;
	public static int blendAlpha;
	
	// clip rect rendering
	private static int maxClipRects;
	private static int[][] clipRects;
	private static int clipCount;
	// pre-processed pixel buffers for clips, built in buildClipPixels()
	private static int[][] clipPixels;
	
	private static boolean fadeIn;
	public static boolean active;
	private static int fadeStepPx;                     // px per step (176 / steps)
	private static int fadeTimer2;                     // time counting down (fadeIn) or up (fadeOut)
	/**
	 * Fade progress from 0 to 176, recomputed by updateFade from fadeTimer2 and fadeStepPx.
	 */
	public static int comboMultiplier;
	/**
	 * hudOffsetX holds the colour last asked for in fillTint or fillTintRect, and hudOffsetY the
	 * colour that iconImage was built with; the image is rebuilt only when the two differ.
	 */
	private static int hudOffsetX;
	private static int hudOffsetY;
	private static Image iconImage;
	private static int fadeDivisor;
	
	// score popups
	static int[] popupSprite;
	static int[] colOffsets;
	static int[] popupY;
	private static int[] frameOffsets;
	static int[] peakCounts;
	static int[] frameCounts;
	
	/**
	 * Mask pixels read by buildClipPixels; cameraZoom is used there as the mask's row stride.
	 */
	private static int[] pixels;
	static int cameraZoom;
	private static byte[] dataBytes;
	
	/** Horizontal box blur of each row of src; the result is written transposed into dst. */
	private static void boxBlur(int[] src, int[] dst, int w, int y0, int h, int radius)
	{
		// The table is allocated once and reused by every call; its size limits kernelSize * 256
		// to 15616, so radius must stay at 30 or less.
		if (blurKernel == null) { blurKernel = new byte[15616]; }  // 256 * 61 entries, max radius 30
		int last = w - 1;
		int kernelSize = radius * 2 + 1;
		// The division table is rebuilt only when the radius changes. For radius 2, kernelSize is
		// 5 and entry i holds i / 5, so a channel sum of 1000 maps to 200.
		if (blurRadius != radius)
		{
			for (int i = 0; i < kernelSize * 256; ++i) blurKernel[i] = (byte)(i / kernelSize);
			blurRadius = radius;
		}
		int ofs = 0;  // source row start
		for (int y = 0; y < h; ++y)
		{
			// Output is transposed: pixel (x, y) lands at dst[x * h + y], because di starts at y
			// and grows by h per x. Running the blur twice therefore blurs both directions.
			int di = y;
			int a = 0, r = 0, g = 0, b = 0;
			// Primes the window for x = 0; reads past either end are clamped to the edge pixel, so
			// edge colours are repeated rather than fading to black.
			for (int k = -radius; k <= radius; ++k)
			{
				int pixel = src[ofs + (k < 0 ? 0 : k > last ? last : k)];
				a += pixel >>> 24;
				r += pixel >> 16 & 0xFF;
				g += pixel >> 8 & 0xFF;
				b += pixel & 0xFF;
			}
			for (int x = 0; x < w; ++x)
			{
				dst[di] = (blurKernel[a] & 0xFF) << 24 | (blurKernel[r] & 0xFF) << 16 | (blurKernel[g] & 0xFF) << 8
						| blurKernel[b] & 0xFF;
				// Slides the window one pixel: the sample entering on the right is added and the
				// one leaving on the left is subtracted, so each pixel costs a constant number of
				// steps whatever the radius.
				int next = x + radius + 1;
				if (next > last) next = last;
				int prev = x - radius;
				if (prev < 0) prev = 0;
				int added = src[ofs + next];
				int removed = src[ofs + prev];
				a += (added >>> 24) - (removed >>> 24);
				r += (added & 0xFF0000) - (removed & 0xFF0000) >> 16;
				g += (added & 0xFF00) - (removed & 0xFF00) >> 8;
				b += (added & 0xFF) - (removed & 0xFF);
				di += h;
			}
			ofs += w;  // advance to next row
		}
	}
	/** Multiply the alpha of a sprite frame by pct percent. Skips pure-magenta (transparent key) pixels. */
	private static void applyAlpha(Song b, int w, int pct)
	{
		// Frame indices outside 0..lastFrame are ignored without error.
		if (w < 0 || w > b.lastFrame) return;
		int i, alpha;
		for (i = 0; i < b.framePixels[w].length; ++i)
		{
			if ((b.framePixels[w][i] & 0x00FFFFFF) == 0x00FF00FF) continue;  // magenta = transparent key
			alpha = b.framePixels[w][i] >> 24 & 0xFF;
			// Example: alpha 200 at pct 50 gives 100. A pct above 100 can go past 255, and only
			// the low 8 bits are kept.
			int result = alpha * pct / 100;
			b.framePixels[w][i] &= 0x00FFFFFF;
			b.framePixels[w][i] |= (result & 0xFF) << 24;
		}
	}
	/** Initialize particles.
	 * @param mode  particle effect type (0, 1 or 2)
	 * @param count number of particles */
	public static void initSprites(int mode, int count)
	{
		// Every slot starts inactive (x = -1) and is given a position on the next updateSprites
		// call.
		effectType   = mode;
		spriteCount   = count;
		spriteSpeed  = new int[count];
		spriteFrames   = new byte[count];
		spriteX   = new int[count];
		spriteY  = new int[count];
		for (int i = 0; i < count; ++i) spriteX[i] = -1;
	}
	
	/** Update all particles for the current frame */
	public static void updateSprites()
	{
		// Spawned particles appear between 30720 and spawnFar units beyond the view edge. They are
		// removed once they are more than despawnDist (92160) units past either edge.
		int spawnFar = 61440;
		int despawnDist = spawnFar + 30720;
		switch (effectType)
		{
		case 0:
		case 1:
		case 2:
			for (int i = 0; i < spriteCount; ++i)
			{
				if (spriteX[i] == -1)
				{
					// spawn outside the left or right edge of the view
					if (MathUtil.nextInt() >= 0)
					{
						// nextInt() >= 0 chooses the right or left side, so the side is picked at
						// random for each spawn.
						spriteX[i] = MathUtil.randomRange(cameraBounds[2] + 30720, cameraBounds[2] + spawnFar);
					}
					else
					{
						spriteX[i] = MathUtil.randomRange(cameraBounds[0] - spawnFar, cameraBounds[0] - 30720);
					}
					if (effectType == 1)
					{
						int farSpeed = -10240;
						int nearSpeed = -3584;
						// While isStatePaused() holds, both speeds are halved for the particles
						// that spawn then.
						if (isStatePaused())
						{
							farSpeed = -5120;
							nearSpeed = -1792;
						}
						// Slots in the upper half of the array get the faster speed, frame 0 and
						// the lowest band of the view (6/7 of the bottom bound down to the
						// bottom). The rest move more slowly in the band from 3/5 to 6/7.
						if (i > spriteCount >> 1)
						{
							spriteSpeed[i] = farSpeed;
							spriteY[i] = MathUtil.randomRange(cameraBounds[3] * 6 / 7, cameraBounds[3]);
							spriteFrames[i] = 0;
						}
						else
						{
							spriteSpeed[i] = nearSpeed;
							spriteY[i] = MathUtil.randomRange(cameraBounds[3] * 3 / 5, cameraBounds[3] * 6 / 7);
							spriteFrames[i] = 1;
						}
					}
					else if (effectType == 0)
					{
						spriteSpeed[i] = 3584;
						spriteY[i] = MathUtil.randomRange(cameraBounds[3] * 3 / 5, cameraBounds[3] * 6 / 7);
						spriteFrames[i] = (byte) MathUtil.randomRange(0, 2);
					}
					else if (effectType == 2)
					{
						// Type 2 uses four fixed sprites (frames 20 to 23), each with its own
						// fixed height; frames 21 and 22 start at their own offsets to the right.
						spriteX[i] = cameraBounds[2] - despawnDist;
						spriteFrames[i] = (byte) MathUtil.randomRange(20, 23);
						switch (spriteFrames[i])
						{
						case 20:
							spriteY[i] = 39168;
							break;
						case 21:
							spriteY[i] = 38144;
							spriteX[i] = cameraBounds[2] + 30720;
							break;
						case 22:
							spriteY[i] = 42240;
							spriteX[i] = cameraBounds[2] + 15360;
							break;
						case 23:
							spriteY[i] = 33792;
							break;
						default:
							break;
						}
					}
				}
				else
				{
					if (effectType == 2)
					{
						int baseX = cameraBounds[2];
						switch (spriteFrames[i])
						{
						case 21:
							baseX = cameraBounds[2] + 30720;
							break;
						case 22:
							baseX = cameraBounds[2] + 15360;
							break;
						default:
							break;
						}
						// Position is taken from tickCount and not from accumulated speed, so the
						// sprites loop every 720 ticks. Example: tickCount 300 gives 600 / 3 =
						// 200, shifted left by 8 to 51200 units left of baseX.
						spriteX[i] = baseX - ((tickCount << 1) / 3 % 480 << 8);
					}
					else
					{
						spriteX[i] += spriteSpeed[i];
					}
					// A particle out of range is set back to inactive and respawns on the next
					// call.
					if (spriteX[i] > cameraBounds[2] + despawnDist || spriteX[i] < cameraBounds[0] - despawnDist)
					{
						spriteX[i] = -1;
					}
				}
			}
			break;
		default:
			break;
		}
	}
	
	/** Draw all active particles with the given sprite set */
	public static void drawSprites(int i)
	{
		// i selects the sprite set in animFrames2; each particle's stored frame index picks the
		// frame, and world positions are converted to screen space.
		for (int j=0; j < spriteCount; ++j)
			if (spriteX[j] != -1)
				animFrames2[i].drawFrame(MathUtil.screenGraphics, spriteFrames[j], 0, GameEngine.toScreenX(spriteX[j]), GameEngine.toScreenY(spriteY[j]), 0);
	}
	
	/** Set bit at position bitIndex */
	public static void unlock(int bitIndex, boolean lock)
	{
		// Only sets bits, never clears them; a call with lock false, or for a bit already set,
		// changes nothing.
		if (lock && ((spawnTimer & (1 << bitIndex)) == 0)) spawnTimer |= (1 << bitIndex);
	}
	
	
	/** Starts a fade-in: level counts up from 0. */
	public static void resetFadeIn()
	{
		// fadeLevel moves by fadeStep per step, 4 each way, so either fade takes 8 steps between 0
		// and 32.
		fadeLevel  = 0;
		fadeStep  = 4;
	}
	
	/** Starts a fade-out: level counts down from 32. */
	public static void resetFadeOut()
	{
		fadeLevel  = 32;
		fadeStep = -4;
	}
	
	/** Restore normal blend mode */
	public static void setBlendNormal()   { blendMode = 1; blendAlpha = 0; }
	/**
	 * Additive mode sets blendAlpha to 255; normal mode sets it to 0.
	 */
	public static void setBlendAdditive() { blendMode = 2; blendAlpha = 255; }
	
	// clip rect rendering
	
	public static void addClipRect(int x, int y, int w, int h)
	{
		// Rects are recorded only while a fade is active. Arrays are allocated on first use with
		// maxClipRects slots and reused after that.
		if (!active) return;  // not in fade mode
		if (clipRects == null) { clipRects = new int[maxClipRects][]; clipPixels = new int[maxClipRects][]; clipCount = 0; }
		if (clipRects[clipCount] == null) clipRects[clipCount] = new int[4];
		clipRects[clipCount][0] = x; clipRects[clipCount][1] = y;
		clipRects[clipCount][2] = w; clipRects[clipCount][3] = h;
		++clipCount;
	}
	
	/** Copy the screen content of each clip rect into clipPixels, taking the alpha from the mask pixels. */
	public static void buildClipPixels()
	{
		if (clipCount <= 0) return;
		
		int i, j, x, y, w, h, ii, d;
		for (i = 0; i < clipCount; ++i)
		{
			x = clipRects[i][0]; y = clipRects[i][1];
			w = clipRects[i][2]; h = clipRects[i][3];
			
			d = 0;
			if (x < 0) { x = 0; w -= MathUtil.abs(x); clipRects[i][2] = w; }
			if (x + w >= 240) { w = 240 - x; clipRects[i][2] = w; }
			// When the rect starts above the screen, d counts the cut-off rows so the mask read
			// below is offset by the same number of rows.
			if (y < 0) { d = MathUtil.abs(y); h -= MathUtil.abs(y); y = 0; clipRects[i][3] = h; }
			if (y + h >= 320) { h = 320 - y; clipRects[i][3] = h; }
			
			clipPixels[i] = null;  // free previous
			if (clipPixels[i] == null) clipPixels[i] = new int[w * h];
			
			// The array is filled with the current screen content under the rect, one row of w
			// pixels at a time.
			MathUtil.getRGB(MathUtil.getScreenImage(), clipPixels[i], 0, w, x, y, w, h);   // current game content
			
			ii = j = 0;
			for (y = 0; y < h; ++y)
			{
				for (x = 0; x < w; ++x)
				{
					// The mask's red channel becomes the alpha: a mask pixel of 0x80xxxx gives
					// alpha 0x80 and keeps the screen colour.
					clipPixels[i][j] = (clipPixels[i][j] & 0x00FFFFFF) |
							((pixels[ii + d * cameraZoom] & 0x00FF0000) << 8);
					// mask colour 0x020202 leaves the pixel empty
					if ((pixels[ii + d * cameraZoom] & 0x00FFFFFF) == 0x00020202) clipPixels[i][j] = 0;
					++ii; ++j;
				}
				// Moves ii to the start of the next mask row; the mask is cameraZoom pixels wide,
				// of which w were read.
				ii += cameraZoom - w;  // skip to next row in source
			}
		}
	}

/** Draw clip rects from pre-processed clipPixels buffer (no alloc, no pixel processing). */
public static void drawClipRects(Graphics g)
{
	if (clipCount <= 0) return;

	int xl, yl, ww, hh;
	for (int i = 0; i < clipCount; ++i)
	{
		// Uses the widths and heights already clipped by buildClipPixels, so that method must run
		// first for the rect sizes to match clipPixels. A zero-sized rect ends the loop for this
		// call.
		xl = clipRects[i][0] < 0 ? 0 : clipRects[i][0];
		yl = clipRects[i][1] < 0 ? 0 : clipRects[i][1];
		ww = clipRects[i][2];
		hh = clipRects[i][3];
		if (ww == 0 || hh == 0) return;

		MathUtil.drawRGB(g, clipPixels[i], 0, ww, xl, yl, ww, hh, true);
	}
}
	  
	 

	/** Starts a fade over the given duration.
	  * @param duration milliseconds of fade (one step per 500 ms).
	  * @param fadeIn true = count down from 176, false = count up from 0 */
	public static void startFade(int duration, boolean fadeIn)
	{
		// A second request in the same direction during a fade is ignored; one in the opposite
		// direction restarts it.
		if (active && fadeIn == GameEngine.fadeIn) return;
		active = true;
		
		// One step per 500 ms; durations under 500 still get one step. Example: 2000 ms gives 4
		// steps of 44, so 4 * 44 = 176.
		fadeDivisor = duration / 500; if (fadeDivisor<=0) fadeDivisor=1;
		fadeStepPx = 176 / fadeDivisor;
		
		GameEngine.fadeIn = fadeIn;
		if (fadeIn)
		{
			comboMultiplier = 176;
			fadeTimer2 = duration;
		}
		else
		{
			comboMultiplier = 0;
			fadeTimer2 = 0;
		}
	}
	  
	  
	 
	
	/** Tick one step of the fade. Called once per tick cycle. */
	public static void updateFade()
	{
		if (fadeIn)
		{
			// With a 2000 ms fade-in, a timer of 1499 gives 44 * 2 = 88. Integer division
			// truncates toward zero, so the value goes below 0, stopping the fade and setting the
			// player's depth to 20, only once the timer reaches -500.
			comboMultiplier = fadeStepPx * (fadeTimer2 / 500);
			if (comboMultiplier < 0) { comboMultiplier = 0; stopFade(); ((Entity)player).depth=20; }
			else fadeTimer2 -= MathUtil.frameTime;  // subtract tick cycle time each tick
		}
		else
		{
			comboMultiplier = fadeStepPx * (fadeTimer2 / 500);
			// Fade-out is clamped at 176 and then holds with the player's depth at 101. It stays
			// active until something calls stopFade, because this branch never does.
			if (comboMultiplier >= 176) { comboMultiplier = 176; ((Entity)player).depth=101; }
			else fadeTimer2 += MathUtil.frameTime;  // add tick cycle time each tick
		}
	}
	  
	  
/** Fill the 240x320 screen with 120x80 tiles of a solid colour image. */
public static void fillTint(int color)
{
	hudOffsetX = color;
	// The 120x80 tile image is built only when the colour differs from the cached one; after that,
	// the 2 by 4 grid covers the full 240x320 screen. Anchor 20 is TOP | LEFT in MIDP Graphics.
	if (color != hudOffsetY || iconImage == null)
	{
		iconImage = null;
		int[] buf = new int[120 * 80];
		int i = buf.length;
		while (i > 0)
		{
			--i;
			buf[i] = hudOffsetX;
		}
		hudOffsetY = hudOffsetX;
		iconImage = MathUtil.createRGBImage(buf, 120, 80, true);
	}
	for (int cx = 0; cx < 2; ++cx)
		for (int cy = 0; cy < 4; ++cy)
			MathUtil.drawImage(iconImage, cx * 120, cy * 80, 20);
}

/** Fill a rectangle with tiles of a solid colour image, clipped to that rectangle. */
private static void fillTintRect(Graphics g, int color, int x, int y, int w, int h)
{
	hudOffsetX = color;
	if (color != hudOffsetY || iconImage == null)
	{
		iconImage = null;
		int[] buf = new int[120 * 80];
		int i = buf.length;
		while (i > 0) { --i; buf[i] = hudOffsetX; }
		hudOffsetY = hudOffsetX;
		iconImage = MathUtil.createRGBImage(buf, 120, 80, true);
	}
	// One more tile than w / 120 and h / 80 is drawn so that partial widths are covered; the clip
	// cuts off the overhang and is restored afterwards.
	int nx = w / 120 + 1, ny = h / 80 + 1;
	int oldX = g.getClipX(), oldY = g.getClipY(), oldW = g.getClipWidth(), oldH = g.getClipHeight();
	g.setClip(x, y, w, h);
	for (int cy = 0; cy < ny; ++cy)
		for (int cx = 0; cx < nx; ++cx)
			MathUtil.drawImage(iconImage, cx * 120 + x, cy * 80 + y, 20);
	g.setClip(oldX, oldY, oldW, oldH);
}
	  
	  
/** Reset fade state. */
private static void stopFade() { active = false; iconImage = null; hudOffsetX = 0; fadeDivisor = 0; }
	  
	  
/** Draw HP bars, weapon icons and meters. */
private static void drawHud(Graphics g)
{
	// Paused layout: boss health, gauge and cooldown indicators, then an early return, so the
	// normal HUD below is skipped.
	if (isStatePaused())
	{
		if (Monster.active)
		{
			ListMenu.updatePage(11);
			// The bar width scales with health: stats[3] 50 of stats[8] 100 gives 33 of 66 pixels,
			// and page 16 is drawn into that clip.
			MathUtil.setClip(ListMenu.getEntryX(11, 2), ListMenu.getEntryY(11, 2), 66 * chaser.stats[3] / chaser.stats[8], 7);
			ListMenu.updatePage(16);
			MathUtil.setClip(0, 0, 240, 320);
		}
		ListMenu.updatePage(14);
		short gaugeX = ListMenu.getEntryX(14, 0);
		short gaugeY = ListMenu.getEntryY(14, 0);
		if (!player.showGauge)
		{
			Entity.gaugeTicks--;
			sprites[13].drawFrame(g, 50, 0, gaugeX, gaugeY, 0);
			animFrames2[6].drawFrame(g, 90, 0, gaugeX + 25, gaugeY, 0);
		}
		else
		{
			// Gauge width is 45 * gauge / 240, so a gauge of 120 shows 22 pixels.
			MathUtil.setClip(gaugeX, gaugeY, 45 * Entity.gauge / 240, 22);
			sprites[13].drawFrame(g, 50, 0, gaugeX, gaugeY, 0);
			MathUtil.setClip(0, 0, 240, 320);
		}
		if (currentAnim != null && bossWave || activeDialog != null)
		{
			player.autoCenter = false;
			return;
		}
		if (Entity.cooldown <= 0) return;
		short lx = ListMenu.getEntryX(13, 0);
		short ly = ListMenu.getEntryY(13, 0);
		if (player.autoCenter)
		{
			if (!Player2.cameraFollowLocked)
			{
				ListMenu.updatePage(13);
				// Frame 40 appears on one frame in three and frame 41 on the others, giving a
				// flicker.
				if (MathUtil.frameCount % 3 != 0)
				{
					sprites[13].drawFrame(g, 41, 0, lx, ly, 0);
					return;
				}
				sprites[13].drawFrame(g, 40, 0, lx, ly, 0);
				return;
			}
			// Bit 0x200 of the clock flips every 512 ms, so when the camera follow is locked the
			// icon is shown only in alternate half-second spans.
			if ((System.currentTimeMillis() & 0x200L) != 0L)
			{
				ListMenu.updatePage(13);
				if (MathUtil.frameCount % 3 != 0)
				{
					sprites[13].drawFrame(g, 41, 0, lx, ly, 0);
					return;
				}
				sprites[13].drawFrame(g, 40, 0, lx, ly, 0);
				return;
			}
		}
		else
		{
			ListMenu.updatePage(13);
			// Cooldown bar: 45 * cooldown / 140 pixels wide, so 70 shows 22.
			MathUtil.setClip(lx, ly, 45 * Entity.cooldown / 140, 22);
			sprites[13].drawFrame(g, 40, 0, lx, ly, 0);
			MathUtil.setClip(0, 0, 240, 320);
		}
		return;
	}
	// === ENEMY HP BAR ===
	if (Player2.alive && enemy != null)
	{
		ListMenu.updatePage(11);
		// Enemy health is scaled against a fixed 1000: stats[2] 500 gives 33 pixels.
		MathUtil.setClip(ListMenu.getEntryX(11, 2), ListMenu.getEntryY(11, 2), 66 * enemy.stats[2] / 1000, 7);
		ListMenu.updatePage(16);
	}
	else
	{
		ListMenu.updatePage(9);
		short startX2 = ListMenu.getEntryX(9, 1), startY2 = ListMenu.getEntryY(9, 1);
		sprites[4].setPalette(6);
		if (!isStatePaused() && currentLevel != 5)
		{
			sprites[4].drawString(g, MathUtil.getText(105), startX2, startY2, 20);
		}
		else
		{
			sprites[4].drawString(g, MathUtil.getText(106), startX2, startY2, 20);
		}
		MathUtil.setClip(ListMenu.getEntryX(9, 2), ListMenu.getEntryY(9, 2), 66 * player.stats[3] / player.stats[2], 7);
		ListMenu.updatePage(16);
		MathUtil.setClip(0, 0, 240, 320);
		
		// States 9 and 34, and the result state, show only the label and health bar.
		if (player.state == 9 || player.state == 34) return;
		if (isStateResult()) return;
		
		short lvlBarX = ListMenu.getEntryX(12, 1);
		short lvlBarY = ListMenu.getEntryY(12, 1);
		short ammoIconX = ListMenu.getEntryX(12, 0);
		short ammoIconY = ListMenu.getEntryY(12, 0);
		
		// In these states the ammo icon and counters move to the alternate slots of page 9.
		if (player.actionType == 2 || !player.canAct() || player.pendingTurn == -1 || player.attacking || player.state == 34)
		{
			ammoIconX = ListMenu.getEntryX(9, 5);
			ammoIconY = ListMenu.getEntryY(9, 5);
			lvlBarX  = ListMenu.getEntryX(9, 6);
			lvlBarY  = ListMenu.getEntryY(9, 6);
		}
		
		if (player.actionType != -1)
		{
			if (effect != null)
			{
				if (effect.isFinished()) effect = null;
				else
				{
					effect.setPosition(ammoIconX, ammoIconY);
					effect.update(MathUtil.frameTime);
					effect.draw();
				}
			}
			else
			{
				// weapon icon: frame actionType*7+5 of the ammo table
				sprites[13].drawFrame(g, Player2.ammoCosts[player.actionType * 7 + 5], 0, ammoIconX, ammoIconY, 0);
				// Out-of-ammo warning: frame 38 is drawn left of the icon when the current count
				// is zero and, unless the action type is 0, the second count is also zero. It
				// appears only during the blink phase.
				if (player.stats[10] == 0 && (player.stats[11] == 0 || player.actionType == 0) && isBlinkPhase())
				{
					sprites[13].drawFrame(g, 38, 0, ammoIconX - 15, ammoIconY, 0);
				}
			}
		}
		// Counters are hidden only when the player has ammo-type 0 stats at zero and the blink
		// phase is off, which makes the empty state flash.
		if (player.actionType == -1 || player.stats[10] != 0 || player.stats[11] != 0 || isBlinkPhase())
		{
			if (player.actionType == 0)
			{
				if (player.state == 3)
				{
					// charge bar
					short shotBarX = ListMenu.getEntryX(9, 7), shotBarY = ListMenu.getEntryY(9, 7);
					sprites[13].drawFrame(g, 44, 0, shotBarX, shotBarY, 0);
					
					if (player.stats[11] != 0)
					{
						// The charge bar fills from the right: stats[10] 3 of stats[11] 4 gives 36
						// of 48 pixels, starting 12 pixels in.
						MathUtil.setClip(shotBarX + (48 - 48 * player.stats[10] / player.stats[11]), shotBarY, 48 * player.stats[10] / player.stats[11], 18);
						sprites[13].drawFrame(g, 45, 0, shotBarX, shotBarY, 0);
						MathUtil.setClip(0, 0, 240, 320);
					}
				}
			}
			else
			{
				if (player.anim.getId() == 81 || player.anim.getId() == 80) return;
				drawNumber(g, player.stats[10], lvlBarX, lvlBarY);
				
				// A second count of -1, or action type 2, shows frame 7 in place of a number.
				if (player.stats[11] != -1 && player.actionType != 2)
					drawNumber(g, player.stats[11], lvlBarX + 15, lvlBarY);
				else
					sprites[13].drawFrame(g, 7, 0, lvlBarX + 15, lvlBarY + 4, 0);
				sprites[13].drawFrame(g, 19, 0, lvlBarX + 10, lvlBarY, 0);
			}
		}
		if (player.stats[16] > 0 && !player.isHurt())
		{
			// shield icon and count
			sprites[13].drawFrame(g, 5, 0, ListMenu.getEntryX(9, 3), ListMenu.getEntryY(9, 3), 0);
			drawNumber(g, player.stats[16], ListMenu.getEntryX(9, 4), ListMenu.getEntryY(9, 4));
		}
		
		if (!player.canPlay()) return;
		
		if (player.stats[21] >= 10) ListMenu.updateEntry(15, 0);
		ListMenu.updateEntry(15, 1);
		ListMenu.updateEntry(15, 2);
		
		// super move meter
		short moveBarX2 = ListMenu.getEntryX(15, 2), moveBarY2 = ListMenu.getEntryY(15, 2);
		// The super meter fills in tenths of 50 pixels and is full at 10. When full it switches
		// between frames 51 and 50 on alternate frames.
		MathUtil.setClip(moveBarX2, moveBarY2, 50 * player.stats[21] / 10, 22);
		if (player.stats[21] >= 10 && MathUtil.frameCount % 2 == 0)
			sprites[13].drawFrame(g, 51, 0, moveBarX2, moveBarY2, 0);
		else
			sprites[13].drawFrame(g, 50, 0, moveBarX2, moveBarY2, 0);
	}
	// Leaves the full-screen clip in place for whatever is drawn next.
	MathUtil.setClip(0, 0, 240, 320);
}


/** Reset the score popups */
private static void initPopups()
{
	// Ten popup slots; popupSprite -1 marks a free slot. Each slot uses the same arrays at the
	// same index.
	popupSprite = new int[10];
	colOffsets = new int[10];
	popupY = new int[10];
	frameOffsets = new int[10];
	peakCounts = new int[10];
	frameCounts = new int[10];
	for (int i=0;i< 10;i++)
	{
		colOffsets[i] = 1;
		popupSprite[i] = -1;
		frameOffsets[i] = 100;
		peakCounts[i] = 5;
		frameCounts[i] = 12;
		popupY[i] = 120;
	}
}

/** Draw rising score popups */
private static void drawPopups(Graphics g)
{
	for (int i=0;i< popupSprite.length;i++)
	{
		if (popupSprite[i]!=-1)
		{
			Song bd = animFrames2[9];
			bd.drawFrame(g, popupSprite[i],0,170,popupY[i],0);
			sprites[4].setPalette(0);
			// frameOffsets is the alpha passed to drawStringAlpha: it rises by 10 a frame from 100
			// to 160, holds for peakCounts (5) frames, then falls back to a floor of 100.
			if (frameOffsets[i] < 160 && peakCounts[i] > 0) frameOffsets[i] += 10;
			if (frameOffsets[i] >=160) peakCounts[i]--;
			if (peakCounts[i] <=0) frameOffsets[i] -= 10;
			if (frameOffsets[i] < 100) frameOffsets[i] = 100;
			String s1 = "";
			// The value is split into tens and units with a space between them: 25 gives " + 2 5",
			// and 123 gives "12" and "3".
			if (colOffsets[i] >= 10) s1 = "" + colOffsets[i]/10;
			String s2 = "" + colOffsets[i]%10;
			sprites[4].drawStringAlpha(g, " + "+s1+" "+ s2,170+bd.getModuleWidth(bd.getFrameModule(popupSprite[i],0))/2,popupY[i],36,frameOffsets[i]);
			// Popups rise 6 pixels a frame from 120 until they reach 60, then stay there for
			// frameCounts (12) frames before the slot is freed.
			if (popupY[i] > 60) popupY[i] -= 6;
			else frameCounts[i]--;
			if (frameCounts[i] <= 0) popupSprite[i] = -1;
		}
		else
		{
			//reset
			popupY[i] = 120;
			frameCounts[i]	=	12;
			peakCounts[i] =	5;
			// Freed slots are reset every frame, so a new popup only needs popupSprite and
			// colOffsets set. Slot 9's default value is 0, while the others default to 1.
			if (i == 9)
			colOffsets[i] = 0;
			else
			colOffsets[i] = 1;
			
		}
	}
}


}
