/*
 * Runs the game's shared screen and session logic through static state: it draws the bottom HUD
 * and action prompt, steps the fade between screens, animates a two-choice dialog, and stores
 * progress and per-level snapshots in byte buffers. updateFade watches phase and, once a fade-out
 * ends, queues the next screen or flips into a fade-in; the draw methods rely on needsRedraw,
 * which fades and selections set. Progress lives in saveBuffer, whose layout comes from
 * SaveLayout. loadProgress creates that buffer and so must run before saveProgress. Level
 * snapshots live in configData, filled by saveLevelState and checked by hasSavedLevel.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Every member is static; extending MathUtil lets the code call drawing, key, string and record
 * helpers such as setColor, bufferGraphics and getTile without qualifying them.
 */
public final class GameEngine extends MathUtil {
	private static boolean firstFrame = true;
	static Player2 player;
	public static Entity focusEntity;
	static boolean dirty;
	static Entity bossSprite;
	public static Entity enemy;
	public static TransitionEffect activeDialog;
	public static int focusIndex;
	public static Song[] sprites;
	public static MediaEngine camera;
	private static MediaEngine fontSmall;
	public static Song[] animFrames2;
	private static String currentText;
	/**
	 * +1 while elapsedTicks counts up to 300, -1 while it counts down to 0, and 0 when no fade is
	 * running.
	 */
	private static int fadeDirection;
	/**
	 * Fade progress in frameDelta units, kept between 0 and 300 by updateFade.
	 */
	private static long elapsedTicks;
	private static short[] textWidths;
	private static boolean needsRedraw; // Flag indicating screen needs redrawing
	private static int nextScreen;
	private static int[] scratchValues = new int[55];
	private static int cursorX2;
	private static int bottomPanel;
	private static boolean clipped;
	/**
	 * A non-zero value starts a fade-out; when the fade-out ends, updateFade picks the follow-up
	 * action from this value and resets it to 0.
	 */
	public static int phase;
	private static int[] valueTable;
	private static boolean gameWon;
	private static int deviceType;
	private static int selectedIndex;
	private static String menuLabel;
	private static int deviceVariant;
	private static boolean hasSpecialKey;
	private static int brightness;
	private static int dialogTarget;
	/**
	 * Dialog animation state: 2 while sliding in, 3 or 4 once the dialog is shown.
	 */
	private static int lastMode;
	private static int cursorX;
	/**
	 * Progress record whose size and offsets come from SaveLayout; byte 0 equal to 1 marks it
	 * valid.
	 */
	private static byte[] saveBuffer;
	/**
	 * Always 23468 bytes once allocated; slots that are never written stay filled with -1.
	 */
	private static byte[] configData; // Level state buffer
	public static boolean soundEnabled;
	private static String[] menuLabels;
	private static boolean godMode;
	public static boolean bossAlive;
	private static boolean featureTwo;
	private static boolean featureFive;
	public static boolean featureFour;
	private static boolean featureThree;
	private static boolean featureSix;
	/**
	 * Message shown after a cheat toggle; cheatIndex2 is set to 30 with it.
	 */
	private static String cheatCode;
	private static int cheatIndex2;
	private static int[] paletteColors; // Color palette for tile rendering
	static boolean levelLoaded2;
	private static boolean stageFlag;
	private static boolean optionFlag;
	public static boolean gameActive;
	private static int savedLevel;
	private static int progressLevel;
	private static int[] keyCodes;
	private static boolean[] levelUnlocked;
	private static int[] hitboxSizes;
	/**
	 * Holds three entries for each entry of hitboxSizes, saved as shorts from
	 * SaveLayout.scoresOffset.
	 */
	private static int[] objectiveDone;
	public static int currentLevel;
	public static int gameMode;
	private static boolean completedAll;
	public static int[] mapSize;
	public static final int[] levelTable;
	public static int coinCount;
	public static int keyCount;
	static int tickCount;
	public static int frameCounter;
	public static int entityCount;
	public static Entity[] bulletPool;
	public static int flashMode;
	private static boolean hintFlag;
	public static TimelineTrack currentAnim;
	private static boolean overlayFlag;
	public static int fadeOffset;
	static MediaEngine actionSprite;
	private static int currentWorld;
	private static boolean hasSound;
	private static boolean musicEnabled;

	private static void drawHud() {
		// Draws straight to the fragment's Graphics unless buffered drawing is on.
		Graphics g = getFragmentGraphics();
		if (useBufferGraphics()) {
			g = bufferGraphics;
		}
		// Skips the whole HUD when nothing changed, unless an animation is running outside focus
		// 12 to 14, or the focus is 17 or 20.
		if (!needsRedraw && !fullRepaint
				&& (currentAnim == null || focusIndex == 12 || focusIndex == 13 || focusIndex == 14)
				&& focusIndex != 20 && focusIndex != 17) {
			return;
		}
		// Clears the 240 by 15 strip at y 305 before the panels are drawn over it.
		if (clipped) {
			setColor(0); // black
			clearRect(g, 0, 305, 240, 15);
		}
		// The values -1, -2 and -3 in cursorX2 and bottomPanel suppress the top and bottom panel
		// frames of sprites[9].
		if (cursorX2 != -1 && bottomPanel != -3 && cursorX2 != -2) {
			sprites[9].drawFrame(g, 4, 0, 0, 320, 0);
		}
		if (bottomPanel != -1 && bottomPanel != -3 && bottomPanel != -2) {
			sprites[9].drawFrame(g, 5, 0, 240, 320, 0);
		}
		if (sprites != null && sprites[5] != null) {
			sprites[5].setPalette(0);
			if (cursorX2 != -1 && cursorX2 == -2 && animFrames2 != null && sprites[13] != null) {
				sprites[13].drawFrame(g, 28, 0, 0, 320, 0);
			}
			if (bottomPanel != -1) {
				if (currentAnim != null && currentAnim.active && focusIndex == 17) {
					sprites[13].drawFrame(g, 31, 0, 240, 320, 0);
				} else if (bottomPanel != -2 && bottomPanel == -3) {
					if (focusIndex != 17) {
						return;
					}
					if (fadeOffset > 0 || flashMode != 0 || activeDialog != null) {
						return;
					}
					Song font = sprites[13];
					boolean hidden;
					// In the ending state the prompt needs only a pending turn and a player who
					// can act; otherwise the player must also be idle, unpaused, not attacking and
					// free of dialogs and animations.
					if (isStateEnding()) {
						hidden = !(player.pendingTurn != -1 && player.canAct());
					} else {
						hidden = !(player.actionType != 2
								&& !Entity.isPaused()
								&& player.canAct()
								&& player.pendingTurn != -1
								&& !player.attacking
								&& player.animFrame != 34
								&& !isStateResult()
								&& activeDialog == null
								&& currentAnim == null);
					}
					if (hidden) {
						return;
					}
					int scoreX = LevelMap.getEntryX(12, 2);
					int scoreY = LevelMap.getEntryY(12, 2);
					// Created once and then reused, so its animation keeps running from frame to
					// frame instead of restarting.
					if (actionSprite == null)
						actionSprite = new MediaEngine(font, 0, 0);
					actionSprite.advance(MathUtil.frameDelta);
					actionSprite.setPosition(scoreX, scoreY);
					// Track 42 plays until it finishes; any other track is replaced by track 43,
					// which then repeats.
					if (actionSprite.getTrack() != 42 || actionSprite.isFinished()) {
						actionSprite.startTrack(43, -1);
					}
					actionSprite.render();
				}
			}
		}
	}

	private static boolean updateFade(boolean flag) {
		// Any non-zero phase starts a fade-out when no fade is running, so setting phase is enough
		// to trigger a screen change.
		if (phase != 0) {
			if (fadeDirection == 0) {
				fadeDirection = -1;
			}
		}
		// Returns true only on the frame a fade completes. For example, with frameDelta 50 a full
		// fade-in from 0 takes six frames to pass 300, and it is then clamped to 300.
		if (fadeDirection > 0) {
			elapsedTicks += (long) MathUtil.frameDelta;
			needsRedraw = true;
			if (elapsedTicks > 300L) {
				elapsedTicks = 300L;
				fadeDirection = 0;
				return true;
			}
		} else if (fadeDirection < 0) {
			elapsedTicks -= (long) MathUtil.frameDelta;
			needsRedraw = true;
			if (elapsedTicks <= 0L) {
				elapsedTicks = 0L;
				fadeDirection = 0;
				// When the fade-out ends, phase 4 opens nextScreen and phase 1 opens screen 4.
				// Phases 2 and 3 record whether the game was won and start a fade-in, which later
				// returns true again at 300.
				if (phase == 4) {
					queueLevel(nextScreen);
				} else if (phase == 1) {
					queueLevel(4);
				} else if (phase == 2) {
					gameWon = true;
					fadeDirection = 1;
				} else if (phase == 3) {
					gameWon = false;
					fadeDirection = 1;
				}
				phase = 0;
				return true;
			}
		}
		return false;
	}

	private static void beginSelection(int index, int variant, boolean flag) {
		deviceType = 1;
		hasSpecialKey = flag;
		selectedIndex = index;
		// The text is wrapped at width 160 and laid out before Song.lastLineCount is read, so
		// brightness holds this label's line count. Line breaks are then measured separately at
		// width 180.
		menuLabel = MathUtil.getString(index);
		deviceVariant = variant;
		currentText = sprites[5].wrapText(menuLabel, 160);
		sprites[5].layoutText(currentText);
		brightness = Song.lastLineCount();
		textWidths = sprites[5].getLineBreaks(currentText, 180, 0);
		needsRedraw = true;
	}

	// Toggles on and off roughly every half second
	public static boolean isBlinkOn() {
		// Bit 0x200 of the millisecond clock flips every 512 ms, so the result stays on for 512 ms
		// and then off for 512 ms.
		if ((System.currentTimeMillis() & 0x200L) != 0L) {
			return true;
		}
		return false;
	}

	private void initSlide(int offset) {
		// Starts the slide with the cursor at 0; dialogTarget later moves the text down by half
		// its value.
		dialogTarget = offset + 32;
		lastMode = 2;
		cursorX = 0;
	}

	private static boolean updateDialog(int x, int y, int variant, boolean flag, String text) {
		int halfH = y / 2;
		switch (lastMode) {
			case 2:
				// While sliding, the cursor moves 4 pixels per call until it reaches half of y.
				// For y = 100 the half is 50, so 13 calls are needed, since 4 × 13 = 52. During
				// the slide the method returns false.
				if ((cursorX += 4) >= halfH) {
					lastMode = 3;
				}
				break;
			case 3:
			case 4:
				// Keep the cursor animations running
				if (fontSmall != null) {
					fontSmall.advance(MathUtil.frameDelta);
				}
				if (camera != null) {
					camera.advance(MathUtil.frameDelta);
				}
				// The two cursor animations are created on first use from sprites[9], with tracks
				// 0 and 3. Track 0 is restarted below whenever it finishes, so it repeats.
				if (fontSmall == null) {
					fontSmall = new MediaEngine(sprites[9], 0, 0);
					fontSmall.startTrack(0, -1);
				}
				if (camera == null) {
					camera = new MediaEngine(sprites[9], 0, 0);
					camera.startTrack(3, -1);
				}
				// Both cursor animations sit on the first option at y 197 when variant is 0, and
				// on the second option at y 229 otherwise.
				fontSmall.setPosition(120, variant == 0 ? 197 : 229);
				camera.setPosition(120, variant == 0 ? 197 : 229);
				fontSmall.render();
				camera.render();
				if (fontSmall.isFinished()) {
					fontSmall.startTrack(0, -1);
				}
				sprites[5].setPalette(0);
				String upper = text.toUpperCase();
				textWidths = sprites[5].getLineBreaks(upper, 220, 0);
				// The message is upper-cased and re-measured at width 220 on every call, then
				// centred at x 120 and y = x + dialogTarget/2.
				sprites[5].drawWrapped(MathUtil.bufferGraphics, upper, textWidths, 120, x + (dialogTarget >> 1), 0, 100,
						Graphics.HCENTER | Graphics.VCENTER);
				// deviceVariant picks which of the two option strings gets palette 4; the other
				// one uses palette 0.
				sprites[5].setPalette(deviceVariant == 1 ? 4 : 0);
				sprites[5].drawText(MathUtil.bufferGraphics, lookupString(6), 120, 197, Graphics.HCENTER | Graphics.VCENTER);
				sprites[5].setPalette(deviceVariant == 0 ? 4 : 0);
				sprites[5].drawText(MathUtil.bufferGraphics, lookupString(7), 120, 229, Graphics.HCENTER | Graphics.VCENTER);
				lastMode = 4;
				return true;
			default:
				break;
		}
		return false;
	}

	public static final String lookupString(int id) {
		String s = MathUtil.getString(id);
		return s;
	}

	private static void saveProgress(int mode) {
		// Mode 0 writes the validity byte plus the level and settings; mode 1 writes settings
		// only; modes 2 and 3 write level progress and all per-level bytes and scores.
		switch (mode) {
		case 0:
			// loadProgress accepts the record only when byte 0 is 1, so mode 0 is what makes a
			// freshly created buffer loadable.
			MathUtil.writeByte(saveBuffer, 0, (byte) 1);
			MathUtil.writeShort(saveBuffer, 6, (short) currentLevel);
			// Indexes keyCodes with currentWorld - 1, so currentWorld must be at least 1 here.
			MathUtil.writeShort(saveBuffer, 8, (short) keyCodes[currentWorld - 1]);
			MathUtil.writeByte(saveBuffer, 1, (byte) (hasSound ? 1 : 0));
			MathUtil.writeByte(saveBuffer, 2, (byte) (musicEnabled ? 1 : 0));
			MathUtil.writeByte(saveBuffer, 5, (byte) (soundEnabled ? 1 : 0));
			MathUtil.writeByte(saveBuffer, 3, (byte) gameMode);
			break;
		case 1:
			MathUtil.writeByte(saveBuffer, 1, (byte) (hasSound ? 1 : 0));
			MathUtil.writeByte(saveBuffer, 2, (byte) (musicEnabled ? 1 : 0));
			MathUtil.writeByte(saveBuffer, 5, (byte) (soundEnabled ? 1 : 0));
			MathUtil.writeByte(saveBuffer, 3, (byte) gameMode);
			MathUtil.writeByte(saveBuffer, 4, (byte) (completedAll ? 1 : 0));
			break;
		case 2:
		case 3:
			MathUtil.writeShort(saveBuffer, 6, (short) currentLevel);
			MathUtil.writeByte(saveBuffer, 4, (byte) (completedAll ? 1 : 0));
			MathUtil.writeShort(saveBuffer, 8, (short) keyCodes[currentWorld - 1]);
			for (int i = 0; i < hitboxSizes.length; i++) {
				MathUtil.writeByte(saveBuffer, i + 10, (byte) hitboxSizes[i]);
			}
			// Two bytes per entry, starting at the scores offset
			for (int i = 0; i < hitboxSizes.length * 3; i++) {
				// Scores are written as shorts two bytes apart: entry 5 goes to scoresOffset + 10.
				MathUtil.writeShort(saveBuffer, SaveLayout.scoresOffset + (i << 1), (short) objectiveDone[i]);
			}
			break;
		default:
			break;
		}
		// Errors from saveRecord are ignored, so the in-memory buffer is updated even when the
		// store fails.
		try {
			MathUtil.saveRecord("MAHE", saveBuffer);
		} catch (Exception e) {
		}
	}

	private static void resetSaveBuffer() {
		// Clears the static gameplay flags on Player2, Monster and Entity before allocating a
		// fresh level snapshot buffer.
		Monster.spawned = false;
		Entity.bonusCount = 0;
		Player2.cameraFollowLocked = true;
		Player2.alive = false;
		Player2.boosting = false;
		Monster.triggered = false;
		Player2.hasShield = false;
		if (configData != null) {
			configData = null;
		}
		configData = new byte[23468];
		for (int i = 0; i < configData.length; i++) {
			// Fills every byte with -1 so that unused entity slots stay set to -1.
			configData[i] = -1;
		}
	}

	// Writes the player and entity state of the current level into configData
	public static void saveLevelState() {
		int count;
		// A buffer of the right size is refilled in place; otherwise resetSaveBuffer allocates
		// one, which also clears the static flags.
		if (configData != null && configData.length == 23468) {
			for (int i = 0; i < configData.length; i++) {
				configData[i] = -1;
			}
		} else {
			resetSaveBuffer();
		}
		new StringBuffer().append("Save Level Info:").append(entityCount);
		MathUtil.writeShort(configData, 0, (short) coinCount);
		MathUtil.writeShort(configData, 2, (short) keyCount);
		MathUtil.writeShort(configData, 4, (short) entityCount);
		MathUtil.writeShort(configData, 6, (short) ((Entity) player).spawnId);
		// Positions are shifted right by 8, keeping only the whole-pixel part: 5120 becomes 20.
		MathUtil.writeShort(configData, 8, (short) (player.posX >> 8));
		MathUtil.writeShort(configData, 10, (short) (player.posY >> 8));
		// With target2 set, the player's own frame and track are stored. Otherwise a fixed state
		// code (63, 69 or 1, chosen by game state) is stored with track 0, and the paused case
		// also stores the fading flag at offset 60.
		if (player.target2 != null) {
			MathUtil.writeShort(configData, 14, (short) player.animFrame);
			MathUtil.writeShort(configData, 12, (short) player.anim.getTrack());
		} else {
			if (isStateResult()) {
				MathUtil.writeShort(configData, 14, (short) 63);
			} else if (isStatePaused()) {
				MathUtil.writeShort(configData, 14, (short) 69);
				MathUtil.writeShort(configData, 60, (short) (Entity.fading ? 1 : 0));
			} else {
				MathUtil.writeShort(configData, 14, (short) 1);
			}
			MathUtil.writeShort(configData, 12, (short) 0);
		}
		MathUtil.writeInt(configData, 16, player.flags);
		MathUtil.writeShort(configData, 20, (short) ((Entity) player).facing);
		MathUtil.writeShort(configData, 22, (short) player.actionType);
		MathUtil.writeShort(configData, 24, (short) player.stats[10]);
		MathUtil.writeShort(configData, 26, (short) player.stats[11]);
		MathUtil.writeShort(configData, 28, (short) player.stats[16]);
		MathUtil.writeShort(configData, 30, (short) player.stats[0]);
		MathUtil.writeShort(configData, 32, (short) player.stats[12]);
		MathUtil.writeShort(configData, 34, (short) player.stats[13]);
		MathUtil.writeShort(configData, 36, (short) player.stats[14]);
		MathUtil.writeShort(configData, 38, (short) player.stats[15]);
		MathUtil.writeShort(configData, 50, (short) player.pendingTurn);
		MathUtil.writeShort(configData, 52, (short) player.pendingAction);
		MathUtil.writeShort(configData, 54, (short) player.stats[21]);
		if (enemy != null) {
			MathUtil.writeShort(configData, 56, (short) (Entity.isPaused() ? 1 : 0));
			MathUtil.writeShort(configData, 58, (short) enemy.stats[2]);
		}
		count = entityCount;
		// Each entity takes an 18-byte record starting at offset 68
		for (int i = 0; i < entityCount; i++) {
			// Entity records are 18 bytes each from offset 68, so entity 3 starts at 122. Fields:
			// spawnId +0, x +2, y +4, frame +6, animFrame +8, flags +10 (int), facing +14, and a
			// value that depends on kind at +16.
			int j = (i * 18) + 68;
			if (i > count) {
				j -= 18;
			}
			if (bulletPool[i] != null && bulletPool[i].kind == 0) {
				count = i;
			}
			// Entities are skipped if null, of kind 0, with spawnId -1, or with flag bit 0x8000
			// set; their slots keep the -1 fill.
			if (bulletPool[i] != null && ((Entity) bulletPool[i]).spawnId != -1
					&& (bulletPool[i].flags & 0x8000) == 0 && bulletPool[i].kind != 0) {
				MathUtil.writeShort(configData, j, (short) ((Entity) bulletPool[i]).spawnId);
				// These branches reset animFrame on the live entity itself, before it is written
				// at +8, so saving also changes the running game state.
				if (bulletPool[i].kind == 1 && bulletPool[i].animFrame == 10) {
					bulletPool[i].animFrame = 0;
				}
				if (bulletPool[i].kind == 20 && !isStateEnding()) {
					bulletPool[i].animFrame = 0;
					MathUtil.writeShort(configData, j + 16, (short) bulletPool[i].stats[5]);
				}
				if (isStatePaused()) {
					if (bulletPool[i].kind == 8) {
						MathUtil.writeShort(configData, j + 16, (short) bulletPool[i].sprite.frameIndex);
					}
					if (bulletPool[i].kind == 14) {
						bulletPool[i].animFrame = 0;
						MathUtil.writeShort(configData, j + 16, (short) bulletPool[i].stats[4]);
					}
				}
				int px = bulletPool[i].posX >> 8;
				int py = bulletPool[i].posY >> 8;
				MathUtil.writeShort(configData, j + 2, (short) px);
				MathUtil.writeShort(configData, j + 4, (short) py);
				MathUtil.writeShort(configData, j + 6, (short) bulletPool[i].getCurrentFrame());
				MathUtil.writeShort(configData, j + 8, (short) bulletPool[i].animFrame);
				MathUtil.writeInt(configData, j + 10, bulletPool[i].flags);
				MathUtil.writeShort(configData, j + 14, (short) ((Entity) bulletPool[i]).facing);
			}
		}
	}

	private static void loadProgress() {
		saveBuffer = null;
		try {
			saveBuffer = MathUtil.loadRecord("MAHE");
		} catch (Exception e) {
		}
		// A stored record is used only if it is long enough and byte 0 is 1.
		if (saveBuffer != null && saveBuffer.length >= SaveLayout.size && saveBuffer[0] == 1) {
			savedLevel = currentLevel = MathUtil.readShort(saveBuffer, 6);
			// The short at offset 8 is read as an index into keyCodes. If it is 2, the levels at
			// keyCodes[0] to keyCodes[2] are unlocked and currentWorld becomes 1 + keyCodes[2].
			for (int i = 0; i < keyCodes.length && i <= MathUtil.readShort(saveBuffer, 8); i++) {
				levelUnlocked[keyCodes[i]] = true;
			}
			currentWorld = 1 + keyCodes[MathUtil.readShort(saveBuffer, 8)];
			gameMode = MathUtil.readByte(saveBuffer, 3);
			completedAll = MathUtil.readByte(saveBuffer, 4) == 1;
			soundEnabled = MathUtil.readByte(saveBuffer, 5) == 1;
			for (int i = 0; i < hitboxSizes.length; i++) {
				hitboxSizes[i] = MathUtil.readByte(saveBuffer, i + 10);
			}
			for (int i = 0; i < hitboxSizes.length * 3; i++) {
				objectiveDone[i] = MathUtil.readShort(saveBuffer, SaveLayout.scoresOffset + (i << 1));
			}
			levelLoaded2 = MathUtil.readByte(saveBuffer, SaveLayout.flagOffset) == 1;
			return;
		}
		// No valid save data: start a fresh one
		if (saveBuffer == null) {
			saveBuffer = new byte[SaveLayout.size];
		} else if (saveBuffer.length < SaveLayout.size || saveBuffer[0] != 1) {
			saveBuffer = null;
			saveBuffer = new byte[SaveLayout.size];
		}
		for (int i = 0; i < SaveLayout.size; i++) {
			saveBuffer[i] = 0;
		}
		saveProgress(0);
	}

	private static boolean hasSavedLevel() {
		if (configData != null && configData.length == 23468) {
			// Reports a snapshot only when the buffer has the expected size and the entity count
			// stored at offset 4 is positive.
			if ((MathUtil.readShort(configData, 4)) <= 0) {
				return false;
			}
			return true;
		}
		return false;
	}

	private static void resetProgress() {
		currentLevel = 0;
		progressLevel = 0;
		currentWorld = 1;
		stageFlag = false;
		gameMode = 0;
		// Starts at index 1, so levelUnlocked[0] keeps its current value.
		for (int i = 1; i < levelUnlocked.length; i++) {
			levelUnlocked[i] = false;
		}
		for (int i = 0; i < hitboxSizes.length; i++) {
			hitboxSizes[i] = 0;
		}
		for (int i = 0; i < hitboxSizes.length * 3; i++) {
			objectiveDone[i] = 0;
		}
	}

	// Draws a small filled triangle pointing in the given direction
	private static void drawArrow(int x, int y, int direction, int style) {
		// Directions 0 and 1 stack horizontal lines whose y moves up for 0 and down for 1. Other
		// directions stack vertical lines whose x moves left for 2 and right otherwise.
		if (direction != 0 && direction != 1) {
			int lineX = x;
			int top = y - 5;
			int bottom = y + 5;
			while (top <= bottom) {
				drawLine(lineX, top, lineX, bottom);
				top++;
				bottom--;
				lineX += direction == 2 ? -1 : 1;
			}
		} else {
			// Each line is 2 pixels shorter than the one before, from 11 wide down to 1, so six
			// lines form the triangle in the current colour.
			int left = x - 5;
			int right = x + 5;
			int lineY = y;
			while (left <= right) {
				drawLine(left, lineY, right, lineY);
				left++;
				right--;
				lineY += direction == 0 ? -1 : 1;
			}
		}
	}

	public static void playSound(int id) {
		// Does nothing when sound is off.
		if (soundEnabled) {
			MathUtil.startSound(id);
		}
	}

	private static void toggleFeature(int id) {
		// Each toggle flips its flag, shows its menuLabels text with " disable" appended when the
		// flag is now off, and sets cheatIndex2 to 30.
		switch (id) {
			case 0:
				// Only works in focus 17; turning it off stops the player, picks a state that fits
				// the current game state, resets depth and the scroll bounds to the map size, and
				// clears the targets and the boss sprite.
				if (focusIndex == 17) {
					godMode = !godMode;
					if (!godMode) {
						// Restore the player to a normal state
						((Entity) player).velX = 0;
						player.velY = 0;
						if (isStateResult()) {
							player.animFrame = 63;
							player.setAnimation(0, -1);
						} else if (Entity.isPaused()) {
							player.setState(60);
							player.setAnimation(216, 1);
						} else {
							player.setState(1);
						}
						((Entity) player).depth = 20;
						Player2.scrollState[0] = 0;
						Player2.scrollState[1] = 0;
						Player2.scrollState[2] = mapSize[2];
						Player2.scrollState[3] = mapSize[3];
						if (!Entity.isPaused()) {
							player.target2 = null;
							player.target3 = null;
						}
						bossSprite = null;
					}
					cheatCode = menuLabels[id];
					if (!godMode) cheatCode += " disable";
					cheatIndex2 = 30;
					return;
				}
				break;
		case 1:
			bossAlive = !bossAlive;
			cheatCode = menuLabels[id];
			if (!bossAlive) cheatCode += " disable";
			cheatIndex2 = 30;
			return;
		case 2:
			featureTwo = !featureTwo;
			cheatCode = menuLabels[id];
			if (!featureTwo) cheatCode += " disable";
			cheatIndex2 = 30;
			return;
		case 3:
			featureThree = !featureThree;
			cheatCode = menuLabels[id];
			if (!featureThree) cheatCode += " disable";
			cheatIndex2 = 30;
			return;
		case 4:
				featureFour = !featureFour;
				cheatCode = menuLabels[id];
				if (!featureFour) cheatCode += " disable";
				cheatIndex2 = 30;
				return;
		case 5:
				featureFive = !featureFive;
				cheatCode = menuLabels[id];
				if (!featureFive) cheatCode += " disable";
				cheatIndex2 = 30;
				return;
		case 6:
			featureSix = !featureSix;
			cheatCode = menuLabels[id];
			if (!featureSix) cheatCode += " disable";
			cheatIndex2 = 30;
			return;
		case 7: // Unlock all levels
			cheatCode = menuLabels[id];
			cheatIndex2 = 30;
			// Unlocks every level and sets currentWorld to the full length of levelTable.
			completedAll = true;
			currentWorld = levelTable.length;
			for (int i = 0; i < levelUnlocked.length; i++) {
				levelUnlocked[i] = true;
			}
			break;
		case 8:
				// Cases 8 and 9 act only in focus 17 and jump straight to play or to level entry.
				if (focusIndex == 17) {
					cheatCode = menuLabels[id];
					cheatIndex2 = 30;
					enterPlaying();
					return;
				}
				break;
		case 9:
				if (focusIndex == 17) {
					cheatCode = menuLabels[id];
					cheatIndex2 = 30;
					enterLevel();
				}
				break;
		default:
			break;
		}
	}

	// Debug view: fills every visible non-empty tile and prints its value
	private static void drawTileDebug() {
		// coinCount and keyCount act as the scroll offset in pixels over 20-pixel tiles. With
		// coinCount 45, firstCol is 2 and tileX starts at -5, so the first column is partly off
		// screen.
		int firstCol = coinCount / 20;
		int firstRow = keyCount / 20;
		int lastCol = (coinCount + 240) / 20;
		int lastRow = (keyCount + 320) / 20;
		int tileX = firstCol * 20 - coinCount;
		for (int col = firstCol; col <= lastCol; col++) {
			int tileY = firstRow * 20 - keyCount;
			for (int row = firstRow; row <= lastRow; row++) {
				int tile;
				// Adding the offset back to the screen position gives the tile column and row
				// again; each positive tile value picks its colour from paletteColors.
				if ((tile = getTile((tileX + coinCount) / 20, (tileY + keyCount) / 20)) > 0) {
					setColor(paletteColors[tile]);
					fillRect(bufferGraphics, tileX, tileY, 20, 20);
					bufferGraphics.drawString("" + tile, tileX + 10, tileY + 10, 0);
				}
				tileY += 20;
			}
			tileX += 20;
		}
	}

	private static void loadGameSprites() {
		// Sprites from pack "/22" are loaded only when missing and stay cached between calls; each
		// openPack is matched by a closePack before the sprites are handed to LevelMap layers.
		openPack("/22");
		if (sprites[11] == null) {
			sprites[11] = loadSprite(6, 1, false, false);
		}
		if (sprites[14] == null) {
			sprites[14] = loadSprite(5, 2, true, false);
			configureSprite(sprites[14], 2, 40);
		}
		if (sprites[10] == null) {
			sprites[10] = loadSprite(2, 1, true, false);
		}
		closePack();
		LevelMap.setLayer(6, sprites[11]);
		LevelMap.setLayer(4, sprites[14]);
		LevelMap.setLayer(5, sprites[10]);
		openPack("/12");
		// sprites[1] is always reloaded from pack "/12", unlike the cached sprites above.
		sprites[1] = loadSprite(1, 1, true, true);
		closePack();
		LevelMap.setLayer(1, sprites[1]);
		LevelMap.tileAnims = null;
		// Replaces any earlier tile animations with an empty 24 by 24 grid.
		LevelMap.tileAnims = new MediaEngine[24][];
		for (int i = 0; i < 24; i++) {
			LevelMap.tileAnims[i] = new MediaEngine[24];
		}
	}

	// 0: show the hint, 1: handle input, 2: draw
	private static void updateHint(int step) {
		if (step == 0) {
			// Hides the soft keys, shows message 12, and marks the hint as seen in levelLoaded2.
			setSoftKeys(-1, -1, false);
			HintBox.show(MathUtil.getString(12), 0);
			levelLoaded2 = true;
			setHintState(0);
		}
		if (step == 1) {
			int key = 0;
			// Key events are checked in a fixed order and the first match wins; its code goes to
			// HintBox, and a true result moves on to screen 6.
			if (isKeyEvent(1, 65536)) {
				key = 26;
			} else if (isKeyEvent(1, 4112)) {
				key = 23;
			} else if (isKeyEvent(1, 8256)) {
				key = 24;
			} else if (isKeyEvent(1, 1028)) {
				key = 21;
			} else if (isKeyEvent(1, 2304)) {
				key = 32;
			} else if (isKeyEvent(1, 32768) || isKeyEvent(1, 16416)) {
				key = 25;
			}
			if (HintBox.handleKey(key)) {
				queueLevel(6);
			}
		}
		if (step == 2) {
			HintBox.draw(bufferGraphics);
		}
	}
}
