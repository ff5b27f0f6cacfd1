/*
 * Runs several game screens as per-frame step functions, where step 0 sets a screen up, 1 updates
 * its logic, 2 draws it and 3 tears it down, and queueLevel(n) hands control to another screen.
 * The level-complete screen turns the counters gathered during play into objective flags, saves
 * progress with the next level already applied, and fades to black over the frozen back buffer.
 * The round screen then uses objectiveCount from that pass to reveal one typed message and one
 * medal per objective met, before moving currentLevel to its successor and queuing the next
 * screen. keyCodes serves as the level order throughout: a level found at index k is followed by
 * the level at k + 1. A blurred pulse of the back buffer and an intro hint with its own progress
 * animation share the same static state.
 */
import javax.microedition.lcdui.Graphics;

public final class GameEngine extends MathUtil {

	static Player2 player;
	public static Entity currentDialog;
	static boolean stateFlag;
	private static int pendingState;
	private static int fillLevel;
	public static Song[] sprites;
	public static Song[] animFrames2;
	private static String currentText;  // level title drawn on the round screen
	private static int mode;
	private static int nextScreen;
	private static int fadeTimer;
	private static int fadeDuration;
	private static int[] flags = new int[55];
	public static int phase;
	public static final int[] actionCodes;
	private static int lastMode;
	private static boolean featureSix;
	private static boolean optionEnabled;
	private static boolean roundFlag;
	private static boolean exitRequested;
	public static boolean gameOver2;
	private static int savedLevel;
	private static int[] keyCodes;
	private static boolean[] levelUnlocked;
	private static int[] levelScore;
	private static int[] objectiveDone;   // completion flags per level, three objectives each
	private static int objectiveCount;
	private static int[] objectiveFlags;  // objectives met on the level just finished
	public static int currentLevel;
	public static int gameMode;
	private static boolean completedAll;
	public static final int[] levelTable;
	static int stateCounter;
	public static int selection;
	private static int textOffset;
	private static int textStep;
	private static String introText;
	private static int messageX;
	private static int messageOffset;
	private static int messageLimit;
	private static boolean cutsceneDone;
	private static boolean bannerShown;
	private static MediaEngine progressBar;
	private static String hintText;
	private static int fadeCounter;
	private static int currentWorld;
	private static int[] roundScores;
	private static MediaEngine buttonA;
	private static MediaEngine buttonB;
	private static MediaEngine bannerFont;
	private static MediaEngine arrowWidget;
	private static int displayedLevel;
	private static boolean isReplay;
	private static boolean roundEnded;

	/**
	 * Small state machine on currentRound. Case 0 breaks into the check after the switch, and
	 * fadeCounter was just set to 0, so the same call moves on to state 2. State 1 is only held
	 * while fadeCounter is negative. State 2 draws the hint until progressBar finishes and then
	 * parks at -1, which the default case ignores.
	 */
	private static void updateIntroPhase() {
		Song overlay = sprites[13];
		switch (currentRound) {
			case 0: {
				hintText = MathUtil.getText(104);
				sprites[4].prepareText(hintText);
				progressBar = new MediaEngine(overlay, 0, 0);
				progressBar.setAnimation(32, 2);
				progressBar.setPosition(15, 66);
				fadeCounter = 0;
				currentRound = 1;
				break;
			}
			case 2: {
				if (!progressBar.isFinished()) {
					progressBar.update(MathUtil.frameDelta);
					progressBar.draw();
					sprites[4].setColorIndex(0);
					hintText = MathUtil.getText(104);
					sprites[4].drawString(MathUtil.screenGraphics, hintText, 2, 85, 6);
				} else {
					fadeCounter = 0;
					currentRound = -1;
				}
				return;
			}
			case 1: break;
			default: return;
		}
		if (fadeCounter < 0) {
			fadeCounter++;
		} else {
			currentRound = 2;
		}
	}

	/**
	 * Digits are frames 9 to 18 of sprites[13], 5 px apart, and at least two are always drawn. For
	 * example, 7 shows "07" and 1005 shows "1005", because hundreds are forced once thousands
	 * appear. The thousands part is not reduced mod 10, so the layout covers values up to 9999.
	 * Negative values draw as "00".
	 */
	private static void drawNumber(Graphics graphics, int value, int x, int y) {
		int spacing = 20;
		int y2 = y;
		int x2 = x;
		int v = value;
		Graphics g = graphics;
		if (v < 0) {
			v = 0;
		}
		Song layer = sprites[13];
		int thousands = 0;
		if (v >= 1000) {
			thousands = v / 1000;
			layer.drawFrame(g, thousands + 9, 0, x2, y2, 0);
			x2 += 5;
			v %= 1000;
		}
		if (v >= 100 || thousands > 0) {
			layer.drawFrame(g, v / 100 + 9, 0, x2, y2, 0);
			x2 += 5;
			v %= 100;
		}
		layer.drawFrame(g, v / 10 + 9, 0, x2, y2, 0);
		x2 += 5;
		layer.drawFrame(g, v % 10 + 9, 0, x2, y2, 0);
	}

	/**
	 * Same layout as drawNumber, but it uses frames 7 to 16 of animFrames2[28] with 10 px spacing
	 * and can add frame 17 after the last digit. For example, 42 with the suffix draws frames 11
	 * and 9, then 17 at x + 20.
	 */
	private static void drawSmallNumber(Graphics graphics, int value, int x, int y, boolean showSuffix) {
		if (value < 0) {
			value = 0;
		}
		Song layer = animFrames2[28];
		int thousands = 0;
		if (value >= 1000) {
			thousands = value / 1000;
			layer.drawFrame(graphics, thousands + 7, 0, x, y, 0);
			x += 10;
			value %= 1000;
		}
		if (value >= 100 || thousands > 0) {
			layer.drawFrame(graphics, value / 100 + 7, 0, x, y, 0);
			x += 10;
			value %= 100;
		}
		layer.drawFrame(graphics, value / 10 + 7, 0, x, y, 0);
		x += 10;
		layer.drawFrame(graphics, value % 10 + 7, 0, x, y, 0);
		if (showSuffix) {
			x += 10;
			layer.drawFrame(graphics, 17, 0, x, y, 0);
		}
	}

	public static void drawProgressBar(Graphics graphics, int x, int y, int total, int value) {
		// The clip starts 23 px left of x and is value * 46 / total wide, so only that share of
		// frame 104 shows: total 10 and value 5 give 23 px. A total of 0 throws
		// ArithmeticException.
		MathUtil.setClip(graphics, x - 23, 0, value * 46 / total, 320);
		animFrames2[6].drawFrame(graphics, 104, 0, x, y, 0);
		// Restores the full 240x320 clip so later drawing is not cut off.
		MathUtil.setClip(graphics, 0, 0, 240, 320);
	}

	public static void enterPlaying() {
		stopAllSounds();
		MathUtil.clearKeys();
		queueLevel(19);
	}

	/**
	 * Step 0 runs once when the level ends. It scores the level, records the best objectives ever
	 * met, saves, and reloads the background layer. Step 1 waits until the fade is opaque. Step 2
	 * draws the fade.
	 */
	private static void updateLevelSelect(int step) {
		if (step == 0) {
			releaseResources();
			MathUtil.clearImageCache();
			MathUtil.clearSoundCache();
			int lvl = currentLevel;
			objectiveCount = 0;
			objectiveFlags[0] = 0;
			objectiveFlags[1] = 0;
			objectiveFlags[2] = 0;
			// The first objective counts as met whenever this runs. Each case below checks two
			// more per-level conditions on counters. For example, level 0 with counters[1] = 30
			// and counters[3] = 4 gives flags {1,1,0} and objectiveCount 2.
			objectiveCount = 1;
			objectiveFlags[0] = 1;
			switch (lvl) {
				case 0:
					if (counters[1] >= 25) {
						objectiveFlags[1] = 1;
						objectiveCount++;
					}
					if (counters[3] >= 10) {
						objectiveFlags[2] = 1;
						objectiveCount++;
					}
					break;
				case 1:
					if (counters[6] == 0) {
						objectiveFlags[1] = 1;
						objectiveCount++;
					}
					if (counters[1] >= 25) {
						objectiveFlags[2] = 1;
						objectiveCount++;
					}
					break;
				case 2:
					if (counters[5] == 0) {
						objectiveFlags[1] = 1;
						objectiveCount++;
					}
					if (counters[7] == 0) {
						objectiveFlags[2] = 1;
						objectiveCount++;
					}
					break;
				case 3:
					if (counters[3] >= 10) {
						objectiveFlags[1] = 1;
						objectiveCount++;
					}
					if (counters[5] == 0) {
						objectiveFlags[2] = 1;
						objectiveCount++;
					}
					break;
				case 4:
					if (counters[4] >= 35) {
						objectiveFlags[1] = 1;
						objectiveCount++;
					}
					if (counters[7] == 0) {
						objectiveFlags[2] = 1;
						objectiveCount++;
					}
					break;
				case 5:
					if (counters[1] >= 10) {
						objectiveFlags[1] = 1;
						objectiveCount++;
					}
					if (counters[6] == 0) {
						objectiveFlags[2] = 1;
						objectiveCount++;
					}
					break;
				case 6:
					if (counters[3] >= 5) {
						objectiveFlags[1] = 1;
						objectiveCount++;
					}
					if (counters[8] >= 25) {
						objectiveFlags[2] = 1;
						objectiveCount++;
					}
					break;
				case 7:
					if (counters[3] >= 5) {
						objectiveFlags[1] = 1;
						objectiveCount++;
					}
					if (counters[1] >= 20) {
						objectiveFlags[2] = 1;
						objectiveCount++;
					}
					break;
				case 8:
					if (counters[6] == 0) {
						objectiveFlags[1] = 1;
						objectiveCount++;
					}
					if (counters[1] >= 20) {
						objectiveFlags[2] = 1;
						objectiveCount++;
					}
					break;
			}
			// objectiveDone is only ever set here, so levelScore (0 to 3) reflects every objective
			// met in any play of the level. If an earlier run met objective 2, the example above
			// scores 3.
			objectiveDone[lvl * 3] = 1;
			for (int k = 1; k < 3; k++) {
				if (objectiveFlags[k] != 0) {
					objectiveDone[lvl * 3 + k] = 1;
				}
			}
			levelScore[lvl] = objectiveDone[lvl * 3]
					+ objectiveDone[lvl * 3 + 1]
					+ objectiveDone[lvl * 3 + 2];
			int savedCurrent = currentLevel;
			int savedWorld = currentWorld;
			// Moves to the successor level. A level that is missing from keyCodes, or is its last
			// entry, stays unchanged.
			for (int k = 0; k < keyCodes.length - 1; k++) {
				if (currentLevel == keyCodes[k]) {
					currentLevel = keyCodes[k + 1];
					break;
				}
			}
			// For example, finishing level 2 with successor 3 while currentWorld is 3 raises it to
			// 4. currentWorld is never raised past levelTable.length.
			if (currentLevel >= currentWorld) {
				currentWorld = currentLevel + 1;
				if (currentWorld > levelTable.length) {
					currentWorld = levelTable.length;
				}
			}
			// Progress is saved with the advanced level and world, then both are restored, so this
			// screen and the round screen still refer to the finished level. savedLevel keeps the
			// successor.
			saveProgress(2);
			savedLevel = currentLevel;
			currentWorld = savedWorld;
			currentLevel = savedCurrent;
			MathUtil.openArchive("/12");
			sprites[1] = loadLayer(1, 1, true, true);
			MathUtil.closeArchive();
			ListMenu.setSprite(1, sprites[1]);
		}
		if (step == 1) {
			startSound(8, 1);
			// fillLevel * 10 first exceeds 255 at fillLevel 26 (260), when the overlay is fully
			// opaque.
			if (fillLevel * 10 > 255) {
				queueLevel(21);
			}
		}
		if (step == 2) {
			MathUtil.drawImage(
				MathUtil.screenGraphics,
				MathUtil.backBuffer(),
				0,
				0,
				20
			);
			int alpha;
			// The black overlay's alpha is fillLevel * 10 capped at 255, shifted into the top byte
			// of an ARGB colour. For example, fillLevel 12 gives alpha 120.
			if ((alpha = fillLevel * 10) > 255) {
				alpha = 255;
			}
			MathUtil.setFillColor(alpha << 24);
			MathUtil.fillAlphaRect(MathUtil.screenGraphics, 0, 0, 240, 320);
			String text;
			// Level 8 gets text 62 and every other level gets text 63. The text is wrapped to the
			// screen width minus 60 and centred.
			if (currentLevel == 8) {
				text = MathUtil.getText(62);
			} else {
				text = MathUtil.getText(63);
			}
			text = sprites[5].wrapText(text, Config.screenWidth - 60);
			sprites[5].drawString(MathUtil.screenGraphics, text, Config.screenWidth / 2, Config.screenHeight / 2, 3);
		}
	}

	public static void enterLevel() {
		stopAllSounds();
		if (player.playing) {
			player.stop();
		}
		// Only the first call resets the pulse and clears keys. introStarted stays true, so later
		// calls do not restart it.
		if (!introStarted) {
			bobFrame = 0;
			MathUtil.clearKeys();
			introStarted = true;
		}
		queueLevel(20);
	}

	private static boolean introStarted;
	private static int bobOffset;
	private static int bobFrame;

	/**
	 * Step 1 steps bobFrame from 0 to 19 and calls resetSaveState at 20, or at once if either
	 * pixel buffer is missing. The offset rises from 1 to 30 and back: bobFrame 5 gives 1 + 145 /
	 * 10 = 15, and 10 gives 30. bannerShown is true only at that peak. Without an intro, step 1
	 * loads the game state and queues screen 17 instead.
	 */
	private void drawScrollingBackdrop(int step) {
		if (step == 0) {
			setScrollState(-1, -1, false);
			fadeDuration = 0;
			fadeTimer = MathUtil.randomInt(0, 20);
		}
		if (step == 1) {
			if (introStarted && !MathUtil.isBusy()) {
				if (Song.brain == null) {
					resetSaveState();
				} else if (Song.bufferB == null) {
					resetSaveState();
				} else {
					if (bobFrame == 10) {
						bannerShown = true;
					} else {
						bannerShown = false;
					}
					if (bobFrame < 10) {
						bobOffset = 1 + 29 * bobFrame / 10;
					} else {
						bobOffset = 1 + 29 * (20 - bobFrame) / 10;
					}
					if (++bobFrame >= 20) {
						resetSaveState();
					}
				}
			}
			if (!introStarted) {
				loadGameState(false);
				queueLevel(17);
				if (hasSavedLevel()) {
					setSpeedSlow();
				}
			}
		}
		if (step == 2) {
			Graphics screen = MathUtil.screenGraphics;
			if (introStarted) {
				// copy the back buffer strip by strip, blur each strip and draw it back
				int strips;
				// Strip height is the number of whole 240-pixel rows Song.brain holds. Fewer than
				// one row ends the effect.
				if ((strips = Song.brain.length / 240) < 1) {
					resetSaveState();
					return;
				}
				int stripCount = 320 / strips;
				for (int s = 0; s < stripCount; s++) {
					int offset = s * strips;
					MathUtil.grabRgb(MathUtil.backBuffer(), Song.brain, 0, 240, 0, offset, 240, strips);
					// The second pass swaps the width and height arguments, so it works on the
					// first pass's output with axes exchanged, and the result lands back in
					// 240-wide rows before drawing.
					blurTranspose(Song.brain, Song.bufferB, 240, 0, strips, bobOffset);
					blurTranspose(Song.bufferB, Song.brain, strips, 0, 240, bobOffset);
					MathUtil.drawRgb(screen, Song.brain, 0, 240, 0, offset, 240, strips, true);
				}
				// Rows left over after the whole strips are redone as one shorter strip. A buffer
				// of 240 * 50 gives six strips of 50 rows (300) plus a final 20, while 240 * 32
				// gives ten strips and no remainder.
				int done = stripCount * strips;
				int rest;
				if ((rest = 320 - done) != 0) {
					MathUtil.grabRgb(MathUtil.backBuffer(), Song.brain, 0, 240, 0, done, 240, rest);
					blurTranspose(Song.brain, Song.bufferB, 240, 0, rest, bobOffset);
					blurTranspose(Song.bufferB, Song.brain, rest, 0, 240, bobOffset);
					MathUtil.drawRgb(screen, Song.brain, 0, 240, 0, done, 240, rest, true);
				}
			}
		}
	}

	static int currentRound;
	static int[] counters;
	private static int choiceCount;
	private static int choiceIndex;
	private static int frameIndex;

	/**
	 * Round result screen. lastMode 0 starts a message; 1 types it; 2 plays the arrow curve; 3
	 * shows the medal for choiceIndex. choiceCount comes from objectiveCount, so updateLevelSelect
	 * step 0 must run first. Holding the 49184 key mask skips ahead one mode. In mode 3 without
	 * it, the screen advances on its own until the last objective.
	 */
	private static void updateRoundScreen(int step) {
		if (step == 0) {
			int levelIndex = currentLevel;
			for (int k = 0; k < keyCodes.length - 1; k++) {
				if (levelIndex == keyCodes[k]) {
					levelIndex = keyCodes[k + 1];
					break;
				}
			}
			// The scroll state depends on whether the finished level has a successor inside
			// levelTable.
			if (levelIndex >= levelTable.length) {
				setScrollState(-1, 0, false);
			} else {
				setScrollState(2, 0, false);
			}
			releaseResources();
			MathUtil.clearImageCache();
			MathUtil.clearSoundCache();
			MathUtil.randomInt(0, 20);
			if (sprites[11] == null || sprites[12] == null) {
				MathUtil.openArchive("/22");
				if (sprites[11] == null) {
					sprites[11] = loadLayer(6, 1, false, false);
				}
				if (sprites[12] == null) {
					sprites[12] = loadLayer(4, 1, true, false);
				}
				MathUtil.closeArchive();
			}
			currentText = MathUtil.getText(20 + currentLevel);
			if (roundScores == null) {
				roundScores = new int[9];
			}
			for (int i3 = 0; i3 < roundScores.length; i3++) {
				roundScores[i3] = 0;
			}
			frameIndex = 0;
			// All four widgets start at y -100, off-screen, and are moved into place only when
			// their objective is revealed.
			buttonA = new MediaEngine(sprites[12], 0, -100);
			buttonA.setAnimation(1, 1);
			buttonB = new MediaEngine(sprites[12], 0, -100);
			buttonB.setAnimation(2, 1);
			bannerFont = new MediaEngine(sprites[12], 0, -100);
			bannerFont.setAnimation(3, 1);
			arrowWidget = new MediaEngine(sprites[12], 0, -100);
			arrowWidget.setAnimation(8, 1);
			choiceCount = objectiveCount;
			choiceIndex = 0;
			displayedLevel = currentLevel;
			lastMode = 0;
		}
		if (step == 1) {
			switch (lastMode) {
				case 0:
					initMessage(MathUtil.getText(155 + currentLevel), 212, 24);
					lastMode = 1;
					break;
				case 2:
					if (arrowWidget.isFinished()) {
						lastMode = 3;
						if (choiceIndex == 0) {
							buttonA.setPosition(120, 150);
							buttonA.setAnimation(1, 1);
						} else if (choiceIndex == 1) {
							buttonB.setPosition(120, 150);
							buttonB.setAnimation(2, 1);
						} else if (choiceIndex == 2) {
							bannerFont.setPosition(120, 150);
							bannerFont.setAnimation(3, 1);
						}
					}
					break;
				case 3:
					// Auto-advance only while the 49184 mask is not held, so a held key does not
					// also trigger the key branch below for the same choice.
					if (!checkFlags(1, 49184) && choiceIndex < choiceCount - 1) {
						choiceIndex++;
						frameIndex = 0;
						// Text 164 + level is used only when the second revealed choice has
						// objectiveFlags[1] set. Otherwise text 173 + level is used.
						if (choiceIndex == 1 && objectiveFlags[1] == 1) {
							initMessage(MathUtil.getText(164 + currentLevel), 212, 24);
							lastMode = 1;
							break;
						}
						initMessage(MathUtil.getText(173 + currentLevel), 212, 24);
						lastMode = 1;
					}
					break;
			}
			// On the last level, isReplay is always false. Elsewhere, the 65536 mask leaves this
			// screen at once, whatever has been revealed.
			if (currentLevel >= levelTable.length - 1) {
				isReplay = false;
			} else {
				isReplay = checkFlags(1, 65536);
			}
			if ((choiceIndex >= choiceCount - 1 && lastMode == 3) || isReplay) {
				if (checkFlags(1, 49184) || isReplay) {
					for (int k = 0; k < keyCodes.length - 1; k++) {
						if (currentLevel == keyCodes[k]) {
							currentLevel = keyCodes[k + 1];
							break;
						}
					}
					// levelUnlocked is indexed before the clamp below, so it is written for the
					// successor even when that lies past levelTable.
					levelUnlocked[currentLevel] = true;
					if (currentLevel >= currentWorld) {
						currentWorld = currentLevel + 1;
						if (currentWorld > levelTable.length) {
							currentWorld = levelTable.length;
						}
					}
					if (currentLevel >= levelTable.length) {
						currentLevel = levelTable.length - 1;
						resetRound();
						// The first completion in gameMode 1 goes to screen 24 once. After that,
						// or in other modes, the end goes through screen 4 with mode 2 and target
						// 25.
						if (gameMode == 1 && !completedAll) {
							completedAll = true;
							MathUtil.clearKeys();
							queueLevel(24);
							return;
						}
						mode = 2;
						if (Platform.exitAfterEnding()) {
							exitRequested = true;
						}
						nextScreen = 25;
						queueLevel(4);
					} else {
						// Both masks can match in the same frame. The 49184 block runs second, so
						// its nextScreen 17 and mode 1 win.
						if (checkFlags(1, 65536)) {
							startSound(27, 1);
							mode = 2;
							nextScreen = 6;
							queueLevel(4);
						}
						if (checkFlags(1, 49184)) {
							startSound(15, 1);
							nextScreen = 17;
							mode = 1;
							queueLevel(4);
						}
					}
				}
			} else if (checkFlags(1, 49184)) {
				switch (lastMode) {
					case 1:
						startSound(12, 1);
						lastMode = 2;
						arrowWidget.setPosition(120, 240);
						arrowWidget.setAnimation(8, 1);
						// Skipping from mode 1 sets frameIndex to the last curve entry, so the
						// arrow jumps straight to its final pose.
						frameIndex = AnimCurve.values.length - 1;
						break;
					case 2:
						lastMode = 3;
						if (choiceIndex == 0) {
							buttonA.setPosition(120, 150);
							buttonA.setAnimation(1, 1);
						} else if (choiceIndex == 1) {
							buttonB.setPosition(120, 150);
							buttonB.setAnimation(2, 1);
						} else if (choiceIndex == 2) {
							bannerFont.setPosition(120, 150);
							bannerFont.setAnimation(3, 1);
						}
						break;
					case 3:
						choiceIndex++;
						frameIndex = 0;
						if (choiceIndex == 1 && objectiveFlags[1] == 1) {
							initMessage(MathUtil.getText(164 + currentLevel), 212, 24);
						} else {
							initMessage(MathUtil.getText(173 + currentLevel), 212, 24);
						}
						lastMode = 1;
						break;
				}
			}
		}
		if (step == 2) {
			if (sprites[1] != null) {
				sprites[1].drawLayer(MathUtil.screenGraphics, 0, 0, 0, 0);
			}
			sprites[5].setColorIndex(0);
			sprites[11].drawFrame(MathUtil.screenGraphics, displayedLevel, 0, 90, 30, 0);
			sprites[5].setColorIndex(4);
			sprites[5].drawString(MathUtil.screenGraphics, currentText, 120, 4, 17);
			sprites[5].setColorIndex(0);
			sprites[12].drawFrame(MathUtil.screenGraphics, 0, 0, 120, 150, 0);
			fillTintRect(MathUtil.screenGraphics, 1879048192, 10, 195, 220, 100);
			sprites[4].setColorIndex(0);
			Song textLayer = sprites[4];
			textLayer.drawString(MathUtil.screenGraphics, MathUtil.getText(154), 120, 199, 17);
			switch (lastMode) {
				case 1: {
					Song textFont = sprites[4];
					int anchor = 20;
					int textY = 221;
					int textX = 14;
					boolean messageDone;
					// The layout array holds the line count at index 0, then 3 shorts per line
					// when Config.optionFlagGP is set and 2 otherwise. Each line's second short
					// sits at (line - 1) * stride + 1.
					short[] target = textFont.layoutText(introText, messageX, -1);
					short[] targetCopy = new short[31];
					// The full layout is copied before the partial layout is computed, so the
					// comparison below reads values taken from the full text. The copy covers the
					// count plus ten lines at stride 3, or fifteen at stride 2. arraycopy throws
					// if target is shorter than 31.
					System.arraycopy(target, 0, targetCopy, 0, targetCopy.length);
					if (textOffset >= introText.length()) {
						textFont.drawWrapped(MathUtil.screenGraphics, introText, target, textX, textY, 0, 1000, anchor);
						// Once all text is shown, messageOffset counts frames up to messageLimit
						// as a hold before the arrow starts.
						if (messageOffset >= messageLimit) {
							messageDone = true;
						} else {
							messageOffset++;
							messageDone = false;
						}
					} else {
						String substring;
						short[] lineWidths = textFont.layoutText(
							substring = introText.substring(0, textOffset), messageX, -1
						);
						short lastLine = lineWidths[0];
						short lineWidth;
						if (Config.optionFlagGP) {
							lineWidth = lastLine > 0
								? lineWidths[(lastLine - 1) * 3 + 1]
								: 0;
						} else {
							lineWidth = lastLine > 0
								? lineWidths[((lastLine - 1) << 1) + 1]
								: 0;
						}
						short oldLastLine;
						if (Config.optionFlagGP) {
							oldLastLine = lastLine > 0
								? targetCopy[(lastLine - 1) * 3 + 1]
								: 0;
						} else {
							oldLastLine = lastLine > 0
								? targetCopy[((lastLine - 1) << 1) + 1]
								: 0;
						}
						// The partial text's last line never keeps a larger value than the same
						// line in the full text's layout.
						if (Config.optionFlagGP) {
							if (lineWidth > oldLastLine) {
								lineWidths[(lastLine - 1) * 3 + 1] = targetCopy[(lastLine - 1) * 3 + 1];
							}
						} else if (lineWidth > oldLastLine) {
							lineWidths[((lastLine - 1) << 1) + 1] = targetCopy[((lastLine - 1) << 1) + 1];
						}
						textFont.drawWrapped(MathUtil.screenGraphics, substring, lineWidths, textX, textY, 0, 1000, anchor);
						// Typing speed is textStep characters per frame, clamped to the text
						// length so the next frame takes the finished branch.
						if ((textOffset += textStep) >= introText.length()) {
							textOffset = introText.length();
						}
						messageDone = false;
					}
					if (messageDone) {
						startSound(12, 1);
						lastMode = 2;
						arrowWidget.setPosition(120, 240);
						arrowWidget.setAnimation(8, 1);
					}
					if (choiceIndex == 1) {
						buttonA.draw();
						buttonA.update(MathUtil.frameDelta);
					} else if (choiceIndex == 2) {
						buttonA.draw();
						buttonA.update(MathUtil.frameDelta);
						buttonB.draw();
						buttonB.update(MathUtil.frameDelta);
					}
					break;
				}
				case 2:
					sprites[4].drawWrapped(MathUtil.screenGraphics, introText,
						sprites[4].layoutText(introText, messageX, -1),
						14, 221, 0, 1000, 20);
					// frameIndex stops at the last AnimCurve entry, holding the arrow's final pose
					// once the curve has played.
					if (++frameIndex >= AnimCurve.values.length) {
						frameIndex = AnimCurve.values.length - 1;
					}
					arrowWidget.applyCurve(AnimCurve.values[frameIndex]);
					arrowWidget.draw();
					arrowWidget.update(MathUtil.frameDelta);
					if (choiceIndex == 1) {
						buttonA.draw();
						buttonA.update(MathUtil.frameDelta);
					} else if (choiceIndex == 2) {
						buttonA.draw();
						buttonA.update(MathUtil.frameDelta);
						buttonB.draw();
						buttonB.update(MathUtil.frameDelta);
					}
					break;
				case 3:
					sprites[4].drawWrapped(MathUtil.screenGraphics, introText,
						sprites[4].layoutText(introText, messageX, -1),
						14, 221, 0, 1000, 20);
					arrowWidget.draw();
					buttonA.draw();
					buttonA.update(MathUtil.frameDelta);
					if (choiceIndex == 0) {
						buttonA.draw();
						buttonA.update(MathUtil.frameDelta);
					} else if (choiceIndex == 1) {
						buttonA.draw();
						buttonA.update(MathUtil.frameDelta);
						buttonB.draw();
						buttonB.update(MathUtil.frameDelta);
					} else if (choiceIndex == 2) {
						buttonA.draw();
						buttonA.update(MathUtil.frameDelta);
						buttonB.draw();
						buttonB.update(MathUtil.frameDelta);
						bannerFont.draw();
						bannerFont.update(MathUtil.frameDelta);
					}
					break;
			}
		}
		if (step == 3) {
			// Clears counters 0 to 8 together with roundScores, so counters must hold at least
			// nine entries. The widgets are dropped so step 0 builds fresh ones next time.
			for (int i2 = 0; i2 < roundScores.length; i2++) {
				int[] scores = roundScores;
				counters[i2] = 0;
				scores[i2] = 0;
			}
			buttonA = null;
			buttonB = null;
			bannerFont = null;
			arrowWidget = null;
		}
	}

}
