/*
 * Runs the screen shown after a level ends and packs game state for saving. enterStage awards up
 * to two extra marks per level from frameCounters thresholds, moves currentLevel along levelChain,
 * and saves that progress. It then reveals each earned mark's text through a scrollPos state
 * machine and turns key presses into a pending state. Its phases must run in order: 0 sets up, 1
 * reads input, 2 updates and draws each frame, and 3 frees the animations and sprites[15].
 * saveLevelInfo writes the player and active sprites into a fixed 4686-byte buffer, and
 * hasSaveData checks that buffer.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen2 extends GameCanvas {
	static Actor player;
	static Sprite focusedSprite;
	public static final int[] SCREEN_COLORS;
	public static Sprite[] entities;
	public static int entityCount;

	public static int currentLevel;
	private static Animation cursorAnim;
	private static Animation secondAnim;
	private static Animation thirdAnim;
	private static Animation pointerAnim;
	private static int scrollPos;
	private static int dialogFontSize;
	private static int itemSelection;
	private static int itemTotal;
	private static int textPosition;
	private static int textSpeed;
	private static String dialogText;
	private static int animFrame4;
	private static boolean busyFlag;
	private static boolean actionPending;
	/**
	 * Holds 9 entries, created on the first pass through enterStage phase 0. Phase 0 and phase 3
	 * zero it, and phase 3 uses its length to decide how many frameCounters entries to clear.
	 */
	private static int[] actionCounts;
	private static Image cachedImage;
	private static int levelIndex;
	/**
	 * The level that follows levelChain[i] is levelChain[i + 1]. A level that is not in the chain,
	 * or is its last entry, stays unchanged when advanced.
	 */
	private static int[] levelChain;
	/**
	 * Only the length is read here, and it serves as the number of levels.
	 */
	private static int[] levelCount;
	private static int[] lockedLevels;
	private static int[] clearedLevels;
	private static int unlockedCount;
	private static boolean[] flags;
	private static String[] levelCodes;

	/**
	 * Marks earned per level: 1 for finishing the level plus one for each objective met, so from 1
	 * to 3.
	 */
	private static int[] flagBytes;
	/**
	 * Three slots per level starting at level*3: the finish mark and then the two objective marks,
	 * each 0 or 1.
	 */
	private static int[] flagShorts;
	public static boolean needsRedraw;
	private static int dialogPause;
	private static int dialogPauseMax;

	public static int menuOffset;
	private static int dialogLine;
	private static String currentText;
	static int[] frameCounters;

	private static boolean allLevelsDone;
	/**
	 * A 46-byte header followed by 16-byte sprite records, so there is room for (4686 - 46) / 16 =
	 * 290 records. Bytes that are never written stay at -1.
	 */
	private static byte[] packedLevelData;
	public static Sprite2[] sprites;
	private static Sprite[] activeSprites;
	private static int activeSpriteCount;
	public static int frame;
	private static int elapsedTicks;
	private static int menuIndex;
	private static int nextState;
	public static int menuSelection;
	public static int cameraOffsetX;
	public static int cameraOffsetY;

	private static int fireState;

	private static int lastKeyMask = -1;
	private static int prevKeyMask = -1;

	private static boolean confirmMode = false;

	private static boolean hasShownBonus;
	public static Sprite2[] digitSprites;
	private static int scrollOffset;
	private static int cursorIndex;
	private static boolean dirty;

	private static int frameCount;
	private static boolean hasNextLevel;


	/**
	 * Digits advance 4 pixels each and at least two are always drawn. A hundreds digit is forced
	 * once a thousands digit has been drawn, so 7 draws "07" and 1005 draws "1005" rather than
	 * "15".
	 */
	private static void drawNumber(Graphics graphics, int value, int x, int y) {
		if (value < 0) {
			value = 0;
		}

		// Digit glyphs start at frame 6 of the font sprite
		Sprite2 digits = digitSprites[8];
		int thousands = 0;
		if (value >= 1000) {
			thousands = value / 1000;
			digits.drawFrame(graphics, thousands + 6, 0, x, 11, 0);
			x += 4;
			value %= 1000;
		}

		if (value >= 100 || thousands > 0) {
			digits.drawFrame(graphics, value / 100 + 6, 0, x, 11, 0);
			x += 4;
			value %= 100;
		}

		digits.drawFrame(graphics, value / 10 + 6, 0, x, 11, 0);
		x += 4;
		digits.drawFrame(graphics, value % 10 + 6, 0, x, 11, 0);
	}

	/**
	 * Queues pending index 21, the same index that updateState phase 1 queues once its counter
	 * runs out.
	 */
	public static void startLevelSelect() {
		stopSound();
		setPendingIndex(21);
	}

	/**
	 * Clamps menuSelection to 0 or 1 before queuing pending index 20.
	 */
	public static void resumeLevel() {
		stopSound();
		if (player.needsReset) {
			player.resetActor();
		}

		if (menuSelection < 0 || menuSelection >= 2) {
			menuSelection = 0;
		}

		setPendingIndex(20);
	}

	/**
	 * In phase 0, currentLevel and unlockedCount are moved forward only for the call to
	 * saveSettings(2) and then restored. The save therefore holds the next level while the screen
	 * keeps the current one, and only levelIndex keeps the advanced value.
	 */
	private void updateState(int phase) {
		if (phase == 0) {
			rebuildChannels();
			prevKeyMask = -1;
			lastKeyMask = -1;
			confirmMode = false;
			unloadLevel();
			int savedLevel = currentLevel;
			int savedUnlocked = unlockedCount;
			for (int i = 0; i < levelChain.length - 1; ++i) {
				if (currentLevel == levelChain[i]) {
					currentLevel = levelChain[i + 1];
					break;
				}
			}

			// Example: with 5 levels, currentLevel 4 and unlockedCount 3, unlockedCount becomes 5.
			// A chain step past the end is capped at 5.
			if (currentLevel >= unlockedCount) {
				unlockedCount = currentLevel + 1;
				if (unlockedCount > levelCount.length) {
					unlockedCount = levelCount.length;
				}
			}

			// The flag is set only once, when the chain leads past the last level while menuOffset
			// is 1.
			if (currentLevel >= levelCount.length && menuOffset == 1 && !allLevelsDone) {
				allLevelsDone = true;
			}

			saveSettings(2);
			levelIndex = currentLevel;
			unlockedCount = savedUnlocked;
			currentLevel = savedLevel;
			playAsync(4, 1);
		}

		if (phase == 1) {
			// frameCount << 2 goes above 255 once frameCount reaches 64, because 64 * 4 = 256.
			if ((frameCount << 2) > 255) {
				setPendingIndex(21);
			}
		}

		if (phase == 2) {
			String message;
			// On the last level this draws string 59, otherwise string 60, wrapped 60 pixels
			// narrower than settingA.
			if (currentLevel == levelCount.length - 1) {
				message = GameCanvas.getString(59);
			} else {
				message = GameCanvas.getString(60);
			}

			String wrapped = sprites[7].wrapText(message, GameConfig.settingA - 60);
			sprites[7].drawText(GameCanvas.offscreen, wrapped, 64, GameConfig.settingB / 2, 3);
		}

	}

	/**
	 * Resets the reveal position and the end pause. The layout width is fixed at 98 and the pause
	 * at 24 frames.
	 */
	private static void setDialogText(String text, int width, int pause) {
		textPosition = 0;
		dialogText = text;
		dialogFontSize = 98;
		dialogPauseMax = 24;
		dialogPause = 0;
	}

	/**
	 * In phase 0 currentLevel is never left advanced, because it is restored after the save. Phase
	 * 1 advances it for good when a key is taken.
	 */
	private static void enterStage(int phase) {
		if (phase == 0) {
			// On level 3 the calling thread blocks for half a second, and any interruption is
			// ignored.
			if (currentLevel == 3) {
				try {
					Thread.sleep(500L);
				} catch (Exception e) {
				}
			}

			playAsync(4, 1);
			rebuildChannels();
			// Example for level 2: with frameCounters[1] at 12 and frameCounters[3] at 4,
			// flagShorts[6..8] becomes {1, 1, 0} and flagBytes[2] becomes 2.
			int level = currentLevel;
			flagBytes[level] = 1;
			flagShorts[level * 3] = 1;
			flagShorts[level * 3 + 1] = 0;
			flagShorts[level * 3 + 2] = 0;
			switch (level) {
			case 0:
				if (frameCounters[1] >= 5) {
					flagShorts[level * 3 + 1] = 1;
					++flagBytes[level];
				}

				if (frameCounters[3] >= 5) {
					flagShorts[level * 3 + 2] = 1;
					++flagBytes[level];
				}
				break;
			case 1:
				if (frameCounters[3] >= 5) {
					flagShorts[level * 3 + 1] = 1;
					++flagBytes[level];
				}

				if (frameCounters[2] <= 3) {
					flagShorts[level * 3 + 2] = 1;
					++flagBytes[level];
				}
				break;
			case 2:
				if (frameCounters[1] >= 10) {
					flagShorts[level * 3 + 1] = 1;
					++flagBytes[level];
				}

				if (frameCounters[3] >= 5) {
					flagShorts[level * 3 + 2] = 1;
					++flagBytes[level];
				}
				break;
			case 3:
				// This is integer division, so any value up to 300999 still passes the limit of
				// 300.
				if (frameCounters[0] / 1000 <= 300) {
					flagShorts[level * 3 + 1] = 1;
					++flagBytes[level];
				}

				if (frameCounters[7] == 0) {
					flagShorts[level * 3 + 2] = 1;
					++flagBytes[level];
				}
				break;
			case 4:
				if (frameCounters[3] >= 7) {
					flagShorts[level * 3 + 1] = 1;
					++flagBytes[level];
				}

				if (frameCounters[1] >= 10) {
					flagShorts[level * 3 + 2] = 1;
					++flagBytes[level];
				}
				break;
			case 5:
				if (frameCounters[1] >= 15) {
					flagShorts[level * 3 + 1] = 1;
					++flagBytes[level];
				}

				if (frameCounters[0] / 1000 <= 420) {
					flagShorts[level * 3 + 2] = 1;
					++flagBytes[level];
				}
				break;
			case 6:
				if (frameCounters[1] >= 15) {
					flagShorts[level * 3 + 1] = 1;
					++flagBytes[level];
				}

				if (frameCounters[2] <= 2) {
					flagShorts[level * 3 + 2] = 1;
					++flagBytes[level];
				}
				break;
			default:
				break;
			}

			// Looks up the next level only to choose the selection. If it lies past the last
			// level, -1 is passed instead of 2.
			int nextLevel = currentLevel;

			for (int i = 0; i < levelChain.length - 1; ++i) {
				if (nextLevel == levelChain[i]) {
					nextLevel = levelChain[i + 1];
					break;
				}
			}

			if (nextLevel >= levelCount.length) {
				setSelection(-1, 0, false);
			} else {
				setSelection(2, 0, false);
			}

			// Uses the same advance, save and restore steps as updateState phase 0.
			unloadLevel();
			int savedLevel = currentLevel;
			int savedUnlocked = unlockedCount;

			for (int i = 0; i < levelChain.length - 1; ++i) {
				if (currentLevel == levelChain[i]) {
					currentLevel = levelChain[i + 1];
					break;
				}
			}

			if (currentLevel >= unlockedCount) {
				unlockedCount = currentLevel + 1;
				if (unlockedCount > levelCount.length) {
					unlockedCount = levelCount.length;
				}
			}

			if (currentLevel >= levelCount.length && menuOffset == 1 && !allLevelsDone) {
				allLevelsDone = true;
			}

			saveSettings(2);
			levelIndex = currentLevel;
			unlockedCount = savedUnlocked;
			currentLevel = savedLevel;
			GameCanvas.showProgress(0, 20);
			// Asset pack "/6" is opened only when at least one of the two sprites is missing, and
			// a sprite that is already loaded is kept. Phase 3 sets sprites[15] to null, so the
			// pack is read again on the next entry.
			if (sprites[14] == null || sprites[15] == null) {
				GameCanvas.loadAssets("/6");
				if (sprites[14] == null) {
					sprites[14] = createSprite(7, 3, true, true);
				}

				if (sprites[15] == null) {
					sprites[15] = createSprite(8, 1, true, true);
				}

				GameCanvas.finishLoad();
			}

			// The title is string 20 + currentLevel.
			currentText = GameCanvas.getString(20 + currentLevel);
			if (actionCounts == null) {
				actionCounts = new int[9];
			}

			for (int i = 0; i < actionCounts.length; ++i) {
				actionCounts[i] = 0;
			}

			animFrame4 = 0;

			(cursorAnim = new Animation(sprites[15], 0, -100)).play(1, 1);
			(secondAnim = new Animation(sprites[15], 0, -100)).play(2, 1);
			(thirdAnim = new Animation(sprites[15], 0, -100)).play(3, 1);
			needsRedraw = true;
			String levelCode = levelCodes[currentLevel << 1];
			int codeIndex;
			if ("/10".equals(levelCode)) {
				codeIndex = 0;
			} else if ("/11".equals(levelCode)) {
				codeIndex = 1;
			} else if ("/12".equals(levelCode)) {
				codeIndex = 2;
			} else {
				codeIndex = 0;
			}

			dialogLine = codeIndex;
			(pointerAnim = new Animation(sprites[15], 0, -100)).play(7, 1);
			// itemTotal is the number of marks earned, which bounds how many items phase 2
			// reveals, starting from item 0.
			itemTotal = flagBytes[currentLevel];
			itemSelection = 0;
			dialogLine = currentLevel;
			scrollPos = 0;
			dialogLine = currentLevel;
			needsRedraw = true;
		}

		if (phase == 1) {
			// Key 65536 is honoured only when a later level exists. Key 32768 advances in every
			// case.
			if (currentLevel >= levelCount.length - 1) {
				hasNextLevel = false;
			} else {
				hasNextLevel = wasKeyPressed(65536);
			}

			if (wasKeyPressed(32768) || hasNextLevel) {
				for (int i = 0; i < levelChain.length - 1; ++i) {
					if (currentLevel == levelChain[i]) {
						currentLevel = levelChain[i + 1];
						break;
					}
				}

				// Unlike phase 0, the advance and the raised unlockedCount are kept here.
				flags[currentLevel] = true;
				if (currentLevel >= unlockedCount) {
					unlockedCount = currentLevel + 1;
					if (unlockedCount > levelCount.length) {
						unlockedCount = levelCount.length;
					}
				}

				// If the chain has run past the last level, currentLevel is clamped back to the
				// last level and state 18 is queued through pending index 4.
				if (currentLevel >= levelCount.length) {
					currentLevel = levelCount.length - 1;
					ensurePanelLoaded();
					if (menuOffset == 1 && !allLevelsDone) {
						allLevelsDone = true;
					}

					menuIndex = 2;
					nextState = 18;
					setPendingIndex(4);
				} else {
					// If both keys report as pressed, the 32768 branch runs second, so nextState
					// 17 and menuIndex 1 win.
					if (wasKeyPressed(65536)) {
						playAsync(14, 1);
						hasShownBonus = true;
						menuIndex = 2;
						nextState = 6;
						setPendingIndex(4);
					}

					if (wasKeyPressed(32768)) {
						playAsync(15, 1);
						nextState = 17;
						menuIndex = 1;
						setPendingIndex(4);
					}
				}
			}
		}

		if (phase == 2) {
			// The full panel is repainted only when needsRedraw is set or the game is paused, and
			// needsRedraw is cleared afterwards.
			if (needsRedraw || GameCanvas.paused) {
				GameCanvas.fillRect(0, 0, 128, 128, 0, 3355443, 32);
				sprites[7].setColor(0);
				sprites[14].drawFrame(GameCanvas.offscreen, dialogLine, 0, 47, 12, 0);
				sprites[7].setColor(5);
				sprites[7].drawText(GameCanvas.offscreen, currentText, 64, 4, 17);
				sprites[7].setColor(0);
				sprites[15].drawFrame(GameCanvas.offscreen, 0, 0, 64, 72, 0);
				sprites[6].setColor(0);
				// Item 0 uses string 155 + level, and item 1 uses 164 + level only if objective 1
				// was met. Every other case uses 173 + level, so when only objective 2 was met,
				// item 1 shows string 173 + level.
				if (itemSelection == 0) {
					String text = GameCanvas.getString(155 + currentLevel);
					String layoutSource = GameCanvas.getString(155 + currentLevel);
					short[] layout = sprites[6].layoutText(layoutSource, 98, 250);
					sprites[6].drawWrapped(GameCanvas.offscreen, text, layout, 64, 104, 0, 3, 17);
				} else if (itemSelection == 1 && flagShorts[currentLevel * 3 + 1] == 1) {
					String text = GameCanvas.getString(164 + currentLevel);
					String layoutSource = GameCanvas.getString(164 + currentLevel);
					short[] layout = sprites[6].layoutText(layoutSource, 98, 250);
					sprites[6].drawWrapped(GameCanvas.offscreen, text, layout, 64, 104, 0, 3, 17);
				} else {
					String text = GameCanvas.getString(173 + currentLevel);
					String layoutSource = GameCanvas.getString(173 + currentLevel);
					short[] layout = sprites[6].layoutText(layoutSource, 98, 250);
					sprites[6].drawWrapped(GameCanvas.offscreen, text, layout, 64, 104, 0, 3, 17);
				}

				String header = GameCanvas.getString(154);
				sprites[6].drawText(GameCanvas.offscreen, header, 64, 88, 17);
				// Keeps the animations of items revealed earlier running, but not the one for the
				// current item.
				if (itemSelection < itemTotal && itemSelection > 0) {
					if (itemSelection == 1) {
						cursorAnim.tick();
						cursorAnim.update(GameCanvas.frameTime);
					} else if (itemSelection == 2) {
						cursorAnim.tick();
						cursorAnim.update(GameCanvas.frameTime);
						secondAnim.tick();
						secondAnim.update(GameCanvas.frameTime);
					}
				}

				needsRedraw = false;
			}

			// scrollPos steps through: 0 loads the text, 1 reveals it, 2 plays the pointer
			// animation, and 3 starts the mark animation and moves to the next item.
			switch (scrollPos) {
			case 0: {
				String text = GameCanvas.getString(155 + currentLevel);
				setDialogText(text, 98, 24);
				scrollPos = 1;
				break;
			}
			case 1: {
				GameCanvas.clearRect(0, 96, 128, 38);
				GameCanvas.fillRect(0, 0, 128, 128, 0, 3355443, 32);
				String header = GameCanvas.getString(154);
				sprites[6].drawText(GameCanvas.offscreen, header, 64, 88, 17);
				// The copy assumes layoutText returns at least 31 entries, because
				// System.arraycopy throws otherwise.
				short[] fullLayout = sprites[6].layoutText(dialogText, dialogFontSize, -1);
				short[] fullLayoutCopy = new short[31];
				System.arraycopy(fullLayout, 0, fullLayoutCopy, 0, fullLayoutCopy.length);
				boolean textDone;
				if (textPosition >= dialogText.length()) {
					sprites[6].drawWrapped(GameCanvas.offscreen, dialogText, fullLayout, 64, 104, 0, 1000, 17);
					// After the whole text is shown, the stage waits dialogPauseMax frames, 24,
					// before finishing.
					if (dialogPause >= dialogPauseMax) {
						textDone = true;
					} else {
						++dialogPause;
						textDone = false;
					}
				} else {
					// Reveal the text gradually, keeping line widths from the full layout
					String shown = dialogText.substring(0, textPosition);
					short[] partialLayout = sprites[6].layoutText(shown, dialogFontSize, -1);
					// Entry 0 is the line count. Each line's width sits at stride * (line - 1) +
					// 1, where the stride is 3 when settingCn is set and 2 otherwise. For a second
					// line that gives index 4 or 3; in the shift form, the subtraction binds
					// before <<.
					short lineCount = partialLayout[0];
					short partialWidth = 0;
					short fullWidth = 0;
					if (GameConfig.settingCn) {
						if (lineCount > 0) {
							partialWidth = partialLayout[(lineCount - 1) * 3 + 1];
						}

						if (lineCount > 0) {
							fullWidth = fullLayoutCopy[(lineCount - 1) * 3 + 1];
						}

						// Only the last partly revealed line is clamped, and only when it is wider
						// than the same line in the full layout.
						if (partialWidth > fullWidth) {
							partialLayout[(lineCount - 1) * 3 + 1] = fullLayoutCopy[(lineCount - 1) * 3 + 1];
						}
					} else {
						if (lineCount > 0) {
							partialWidth = partialLayout[(lineCount - 1 << 1) + 1];
						}

						if (lineCount > 0) {
							fullWidth = fullLayoutCopy[(lineCount - 1 << 1) + 1];
						}

						if (partialWidth > fullWidth) {
							partialLayout[(lineCount - 1 << 1) + 1] = fullLayoutCopy[(lineCount - 1 << 1) + 1];
						}
					}

					sprites[6].drawWrapped(GameCanvas.offscreen, shown, partialLayout, 64, 104, 0, 1000, 17);
					// The position is clamped to the text length so substring stays in range on
					// the next frame.
					textPosition += textSpeed;
					if (textPosition >= dialogText.length()) {
						textPosition = dialogText.length();
					}

					textDone = false;
				}

				if (textDone) {
					scrollPos = 2;
					pointerAnim.setPosition(64, 112);
					pointerAnim.play(7, 1);
				}

				if (itemSelection == 1) {
					cursorAnim.tick();
					cursorAnim.update(GameCanvas.frameTime);
				} else if (itemSelection == 2) {
					cursorAnim.tick();
					cursorAnim.update(GameCanvas.frameTime);
					secondAnim.tick();
					secondAnim.update(GameCanvas.frameTime);
				}

				GameCanvas.clearRect(0, 0, 128, 128);
				break;
			}
			case 2:
				++animFrame4;
				// Plays sound 21 when the counter reaches the length of GameScreen.frames, then
				// holds it at the last index.
				if (animFrame4 >= GameScreen.frames.length) {
					playAsync(21, 1);
					animFrame4 = GameScreen.frames.length - 1;
				}

				pointerAnim.tick();
				pointerAnim.update(GameCanvas.frameTime);
				if (itemSelection == 1) {
					cursorAnim.tick();
					cursorAnim.update(GameCanvas.frameTime);
				} else if (itemSelection == 2) {
					cursorAnim.tick();
					cursorAnim.update(GameCanvas.frameTime);
					secondAnim.tick();
					secondAnim.update(GameCanvas.frameTime);
				}

				// Once the pointer animation finishes, the animation for the current item starts
				// at 63, 71 and the state moves to 3.
				if (pointerAnim.isFinished()) {
					scrollPos = 3;
					if (itemSelection == 0) {
						cursorAnim.setPosition(63, 71);
						cursorAnim.play(1, 1);
					} else if (itemSelection == 1) {
						secondAnim.setPosition(63, 71);
						secondAnim.play(2, 1);
					} else if (itemSelection == 2) {
						thirdAnim.setPosition(63, 71);
						thirdAnim.play(3, 1);
					}
				}
				break;
			case 3:
				pointerAnim.tick();
				cursorAnim.tick();
				cursorAnim.update(GameCanvas.frameTime);
				if (itemSelection == 1) {
					secondAnim.tick();
					secondAnim.update(GameCanvas.frameTime);
				} else if (itemSelection == 2) {
					thirdAnim.tick();
					thirdAnim.update(GameCanvas.frameTime);
				}

				// While more marks remain, the next item's text is loaded and the state returns to
				// 1. After the last mark the state stays at 3.
				if (itemSelection < itemTotal - 1) {
					++itemSelection;
					animFrame4 = 0;
					if (itemSelection == 1 && flagShorts[currentLevel * 3 + 1] == 1) {
						String text = GameCanvas.getString(164 + currentLevel);
						setDialogText(text, 98, 24);
						scrollPos = 1;
					} else {
						String text = GameCanvas.getString(173 + currentLevel);
						setDialogText(text, 98, 24);
						scrollPos = 1;
					}
				}
				break;
			default:
				break;
			}
		}

		// Requires phase 0 to have created actionCounts. The first 9 entries of frameCounters are
		// zeroed here as well.
		if (phase == 3) {
			for (int i = 0; i < actionCounts.length; ++i) {
				frameCounters[i] = 0;
				actionCounts[i] = 0;
			}

			cursorAnim = null;
			secondAnim = null;
			thirdAnim = null;
			pointerAnim = null;
			if (sprites[15] != null) {
				sprites[15] = null;
			}
		}

	}

	/**
	 * Always allocates a new buffer filled with -1, whatever existed before.
	 */
	private static void clearSaveBuffer() {
		if (packedLevelData != null) {
			packedLevelData = null;
		}

		packedLevelData = new byte[4686];

		for (int i = 0; i < packedLevelData.length; ++i) {
			packedLevelData[i] = -1;
		}

	}

	/**
	 * Header offsets: 0 and 2 hold the camera, 4 the sprite count, 6 the type, 8 and 10 the
	 * position, 12 the controller state, and 14 the variant. The int at 16 holds the flags,
	 * followed by health, score, six stats and the timer at 36, with 38 to 45 left at -1.
	 * Positions are stored shifted right by 8.
	 */
	public static void saveLevelInfo() {
		if (packedLevelData == null || packedLevelData.length != 4686) {
			clearSaveBuffer();
		}

		for (int i = 0; i < packedLevelData.length; ++i) {
			packedLevelData[i] = -1;
		}

		StringBuffer debugText = new StringBuffer();
		debugText.append("Save Level Info:");
		debugText.append(activeSpriteCount);
		// Player record
		GameCanvas.writeShort(packedLevelData, 0, (short)cameraOffsetX);
		GameCanvas.writeShort(packedLevelData, 2, (short)cameraOffsetY);
		GameCanvas.writeShort(packedLevelData, 4, (short)activeSpriteCount);
		GameCanvas.writeShort(packedLevelData, 6, (short)player.spriteType);
		GameCanvas.writeShort(packedLevelData, 8, (short)(player.posX >> 8));
		GameCanvas.writeShort(packedLevelData, 10, (short)(((Sprite) player).posY >> 8));
		// Without an attachment, fixed values 1 and 0 are stored instead of the variant and the
		// controller state.
		if (player.attachment != null) {
			GameCanvas.writeShort(packedLevelData, 14, (short)((Sprite) player).variant);
			GameCanvas.writeShort(packedLevelData, 12, (short)player.controller.getState());
		} else {
			GameCanvas.writeShort(packedLevelData, 14, (short)1);
			GameCanvas.writeShort(packedLevelData, 12, (short)0);
		}

		GameCanvas.writeInt(packedLevelData, 16, player.stateFlags);
		GameCanvas.writeShort(packedLevelData, 20, (short)player.health);
		GameCanvas.writeShort(packedLevelData, 22, (short)player.score);
		GameCanvas.writeShort(packedLevelData, 24, (short)player.stats[9]);
		GameCanvas.writeShort(packedLevelData, 26, (short)player.stats[10]);
		GameCanvas.writeShort(packedLevelData, 28, (short)player.stats[11]);
		GameCanvas.writeShort(packedLevelData, 30, (short)player.stats[16]);
		GameCanvas.writeShort(packedLevelData, 32, (short)player.stats[17]);
		GameCanvas.writeShort(packedLevelData, 34, (short)player.stats[18]);
		GameCanvas.writeShort(packedLevelData, 36, (short)player.timer);
		// One 16-byte record per sprite, starting at offset 46
		int lastEmpty = activeSpriteCount;

		for (int index = 0; index < activeSpriteCount; ++index) {
			int offset = 46 + (index << 4);
			if (index > lastEmpty) {
				offset -= 16;
			}

			if (activeSprites[index] != null && activeSprites[index].kind == 0) {
				lastEmpty = index;
			}

			// Sprites of type -1, or with bit 0x8000 set, are skipped, so their slots stay at -1.
			if (activeSprites[index] != null && activeSprites[index].spriteType != -1 && (activeSprites[index].stateFlags & 0x8000) == 0) {
				if (activeSprites[index].kind != 0) {
					GameCanvas.writeShort(packedLevelData, offset, (short)activeSprites[index].spriteType);
					// Resets variant 10 to 0 on the live sprite itself, not only in the buffer.
					if (activeSprites[index].kind == 1 && ((Sprite) activeSprites[index]).variant == 10) {
						((Sprite) activeSprites[index]).variant = 0;
					}

					int tileX = activeSprites[index].posX >> 8;
					int tileY = ((Sprite) activeSprites[index]).posY >> 8;
					GameCanvas.writeShort(packedLevelData, offset + 2, (short)tileX);
					GameCanvas.writeShort(packedLevelData, offset + 4, (short)tileY);
					GameCanvas.writeShort(packedLevelData, offset + 6, (short)activeSprites[index].getDirection());
					GameCanvas.writeShort(packedLevelData, offset + 8, (short)((Sprite) activeSprites[index]).variant);
					GameCanvas.writeInt(packedLevelData, offset + 10, activeSprites[index].stateFlags);
					GameCanvas.writeShort(packedLevelData, offset + 14, (short)activeSprites[index].health);
				}
			}
		}

	}

	/**
	 * Returns true only for a buffer of exactly 4686 bytes whose stored sprite count is positive.
	 * A freshly cleared buffer reads -1 there, so it returns false.
	 */
	private static boolean hasSaveData() {
		short savedCount = 0;
		if (packedLevelData != null && packedLevelData.length == 4686) {
			savedCount = GameCanvas.readShort(packedLevelData, 4);
			if (savedCount <= 0) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	private static void drawEntities(Graphics graphics) {
		for (int i = 0; i < entityCount; ++i) {
			entities[i].draw(graphics);
		}

	}

	/**
	 * Sums the widths of every character. An empty string gives 0.
	 */
	private static int measureText(String text) {
		int width = 0;

		for (int i = 0; i < text.length(); ++i) {
			char ch = text.charAt(i);
			width += sprites[6].charWidth(ch);
		}

		return width;
	}

	/**
	 * A linear search, so a level listed twice still returns true once.
	 */
	private static boolean containsLocked(int level) {
		for (int i = 0; i < lockedLevels.length; ++i) {
			if (level == lockedLevels[i]) {
				return true;
			}
		}

		return false;
	}

	private static boolean containsCleared(int level) {
		for (int i = 0; i < clearedLevels.length; ++i) {
			if (level == clearedLevels[i]) {
				return true;
			}
		}

		return false;
	}

}
