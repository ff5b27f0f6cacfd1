/*
 * Runs the game's between-level screens as state handlers that share the static fields below. Each
 * handler takes a mode: 0 prepares the state, 1 reads input and schedules the next state through
 * setPendingState, 2 draws, and 3 or 4 clear up or reset. The setup in s_processWorld scores the
 * finished level into cellCounts, cellIndex and levelStars. runChoiceState then reveals those
 * stars one at a time and moves difficulty along levelSequence. Because the handlers keep their
 * progress in shared statics, a state's mode 0 must run before its update and draw. createSlots
 * and checkSlotStatus check that the player enters each slot's value in order.
 */
import javax.microedition.lcdui.Graphics;

public final class World extends MathUtil
	implements Updatable {

	static boolean active = true;

	private static boolean loaded;

	static Player player;

	public static DialogBox dialog;

	private static boolean dimScreen;

	private static boolean firstFrame;

	private static int animTick;

	private static int itemComboScroll;

	private static boolean redrawPending;

	public static TextRenderer[] spriteSets;

	public static TextRenderer[] blockTypes;

	private static String currentText;

	private static int frameCounter2;

	private static long elapsedTime;

	private static short[] textWidths;

	private static boolean animating;

	private static int holdTicks;

	private static int duration;

	private static int scrollY;

	private static int menuCounter;

	private static boolean menuLocked;

	private static int lastCursorX;

	private static int lastAction;

	private static boolean selectionActive;

	public static int level;

	/**
	 * The length of hitTable below is used as the level count: furthestStage is capped at it, and
	 * a difficulty at or past it ends the game.
	 */
	public static int[] levelMask;

	public static boolean titleVisible;

	private static boolean titleConfirmed;

	private static int titleTick;

	public static int currentTextId;

	private static String currentTitle;

	private static int lineCount;

	private static int lastPointerY;

	private static boolean overlayActive;

	private static int maxItems;

	private static int itemOffset;

	public static boolean finished2;

	private static boolean helpTextReady;

	private static Animator audio;

	private static int currentLevelStage;

	/**
	 * Play order of level indices: the level after the one at position j is the entry at j + 1,
	 * and a level missing from it keeps its current value.
	 */
	private static int[] levelSequence;

	/**
	 * Indexed by level; runChoiceState sets an entry to true when play advances into that level.
	 */
	private static boolean[] enabledFlags;

	/**
	 * Per-level star total: the sum of that level's three cellFlags entries, from 0 to 3.
	 */
	private static int[] levelStars;

	/**
	 * Three entries per level, starting at level * 3; once an entry is set to 1 nothing here
	 * clears it, so the best result earned for each goal is kept.
	 */
	private static int[] cellFlags;

	private static int cellIndex;

	/**
	 * Goals met on the level just scored: entry 0 is always 1, and entries 1 and 2 are the two
	 * level-specific goals; cellIndex holds how many are set.
	 */
	private static int[] cellCounts;

	public static int difficulty;

	public static int playerMode;

	public static boolean confirmed2;

	public static final int[] hitTable;

	public static int credits;

	static int focusOffsetX;

	static int deaths;

	private static int comboTimer;

	private static int comboLimit;

	private static String creditsText;

	private static int textWrapWidth;

	private static int bossPhase;

	private static int bossTimer;

	public static byte[][][] animFrames;

	private static int furthestStage;

	private static int[] pickedOptions;

	static int[] scoreTable;

	private static Animator star1;

	private static Animator star2;

	private static Animator star3;

	private static Animator starMarker;

	private static int badgeTimer;

	private static int badgeCount;

	private static boolean autoAdvance;

	private static int starValue;

	private static int starCount;

	static int slotCount;

	public static int[] alarmValues;

	public static boolean allowMove;

	/**
	 * One animator per slot, created by createSlots; an entry stays null when its alarmValues
	 * value is -1.
	 */
	private static Animator[] pendingItems;

	private static int bankIndex;

	private static int bankCount;

	private static int bankOffset;

	public static boolean autoFire;

	/**
	 * In mode 0, scores the level just finished, saves progress one step ahead through
	 * applyState(2), then restores difficulty and furthestStage so later states still see the
	 * finished level.
	 */
	private void s_processWorld(int mode) {
		initSpriteLayers();

		if (mode == 0) {
			unloadGame();
			MathUtil.beginFrame();
			MathUtil.endFrame();

			// Each case tests two scoreTable goals for its level. For example, at difficulty 2
			// with scoreTable[5] == 0 and scoreTable[7] == 3, cellCounts ends as {1, 1, 0} and
			// cellIndex as 2.
			int peres = difficulty;
			cellIndex = 0;
			cellCounts[0] = 0; // clean boarder
			cellCounts[1] = 0;
			cellCounts[2] = 0;
			cellIndex = 1;
			cellCounts[0] = 1;

			switch (peres) {
				case 0:
					if (scoreTable[1] >= 25) {
						cellCounts[1] = 1;
						cellIndex++;
					}
					if (scoreTable[3] >= 10) {
						cellCounts[2] = 1;
						cellIndex++;
					}
					break;
				case 1:
					if (scoreTable[6] == 0) {
						cellCounts[1] = 1;
						cellIndex++;
					}
					if (scoreTable[1] >= 25) {
						cellCounts[2] = 1;
						cellIndex++;
					}
					break;
				case 2:
					if (scoreTable[5] == 0) {
						cellCounts[1] = 1;
						cellIndex++;
					}
					if (scoreTable[7] == 0) {
						cellCounts[2] = 1;
						cellIndex++;
					}
					break;
				case 3:
					if (scoreTable[3] >= 10) {
						cellCounts[1] = 1;
						cellIndex++;
					}
					if (scoreTable[5] == 0) {
						cellCounts[2] = 1;
						cellIndex++;
					}
					break;
				case 4:
					if (scoreTable[4] >= 35) {
						cellCounts[1] = 1;
						cellIndex++;
					}
					if (scoreTable[7] == 0) {
						cellCounts[2] = 1;
						cellIndex++;
					}
					break;
				case 5:
					if (scoreTable[1] >= 10) {
						cellCounts[1] = 1;
						cellIndex++;
					}
					if (scoreTable[6] == 0) {
						cellCounts[2] = 1;
						cellIndex++;
					}
					break;
				case 6:
					if (scoreTable[3] >= 5) {
						cellCounts[1] = 1;
						cellIndex++;
					}
					if (scoreTable[8] >= 25) {
						cellCounts[2] = 1;
						cellIndex++;
					}
					break;
				case 7:
					if (scoreTable[3] >= 5) {
						cellCounts[1] = 1;
						cellIndex++;
					}
					if (scoreTable[1] >= 20) {
						cellCounts[2] = 1;
						cellIndex++;
					}
					break;
				case 8:
					if (scoreTable[6] == 0) {
						cellCounts[1] = 1;
						cellIndex++;
					}
					if (scoreTable[1] >= 20) {
						cellCounts[2] = 1;
						cellIndex++;
					}
					break;
			}

			// Only sets flags and never clears them, so a replay that meets fewer goals keeps the
			// stars already earned; levelStars is then summed from all three stored flags, not
			// from this run alone.
			cellFlags[peres * 3] = 1;
			for (int i = 1; i < 3; i++) {
				if (cellCounts[i] != 0) cellFlags[peres * 3 + i] = 1;
			}

			levelStars[peres] = cellFlags[peres * 3] + cellFlags[peres * 3 + 1] + cellFlags[peres * 3 + 1 + 1];

			int presave_stage = difficulty;
			int presave_level = furthestStage;
			// Temporarily moves difficulty to the next level in levelSequence so that
			// applyState(2) records the advanced stage and raised furthestStage; both are restored
			// just below.
			for (int j = 0; j < levelSequence.length - 1; j++) {
				if (difficulty == levelSequence[j]) {
					difficulty = levelSequence[j + 1];
					break;
				}
			}

			if (difficulty >= furthestStage) {
				furthestStage = difficulty + 1;
				if (furthestStage > hitTable.length) furthestStage = hitTable.length;
			}

			applyState(2);

			// currentLevelStage keeps the advanced value, and the other two fields go back to the
			// finished level.
			currentLevelStage = difficulty;
			furthestStage = presave_level;
			difficulty = presave_stage;

			MathUtil.loadResource("/12");
			spriteSets[1] = loadSprite(1, 1, false, false);
			MathUtil.finishLoading();
			ActorTable.setSprite(1, spriteSets[1]);

			lastAction = -1;
			lastCursorX = -1;
			selectionActive = false;

		}

		if (mode == 1) {
			int peres = 7;
			playSound(peres, 1);
			// animTick * 100 exceeds 255 once animTick reaches 3, and from then on every update
			// requests state 21.
			if ((animTick * 100) > 0xFF) {
				setPendingState(21);
			}
			new StringBuffer().append(" s_stateFrameCounter = ").append(animTick);
		}

		if (mode == 2) {
			MathUtil.drawBackground(MathUtil.screen, MathUtil.getBackground(), 0, 0, Graphics.TOP | Graphics.LEFT);

			// Level index 8 gets string 62 and every other level gets 63; the text is wrapped 60
			// pixels narrower than the screen and centred.
			String text = difficulty != 8 ? MathUtil.getString(63) : MathUtil.getString(62);

			text = spriteSets[5].wrap(text, Config.screenWidth - 60);
			spriteSets[5].drawString(MathUtil.screen, text, Config.screenWidth / 2, Config.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	/**
	 * If the player is disabled, calls computeSpan on it before requesting state 20.
	 */
	public static void restoreSession() {
		stopAllSounds();
		if (player.disabled) player.computeSpan();
		setPendingState(20);
	}

	private static void runMenuState(int mode) {
		if (mode == 0) {
			setScreenView(-1, -1, false);
			menuCounter = 0;
			// scrollY gets a random start taken from randomRange(0, 20).
			scrollY = MathUtil.randomRange(0, 20);
		}

		if (mode == 1) {
			// The pending state is set before setActiveMode runs, so that call happens with state
			// 17 already requested.
			loadSave(false);
			setPendingState(17);
			if (hasValidConfig()) {
				setActiveMode();
			}
		}
	}

	/**
	 * Results screen that reveals the stars counted by s_processWorld. lastPointerY holds the
	 * reveal phase: 0 sets the intro text, 1 types the text out, 2 plays the marker animation and
	 * 3 shows the placed star.
	 */
	private static void runChoiceState(int mode) {
		if (mode == 0) {
			int peres2 = difficulty;
			// Get next level
			for (int j = 0; j < levelSequence.length - 1; j++) {
				if (peres2 == levelSequence[j]) {
					peres2 = levelSequence[j + 1];
					break;
				}
			}
			// When no next level exists, meaning the next index reaches hitTable.length, the view
			// is set up without the option passed for ordinary levels.
			if (peres2 >= hitTable.length) {
				// End levels
				setScreenView(-1, 0, false);
			} else {
				setScreenView(2, 0, false);
			}

			unloadGame();
			MathUtil.beginFrame();
			MathUtil.endFrame();

			MathUtil.randomRange(0, 20);
			// Choice images
			if (spriteSets[11] == null || spriteSets[12] == null) {
				MathUtil.loadResource("/22");
				if (spriteSets[11] == null) {
					spriteSets[11] = loadSprite(4, 1, false, false);
				}
				if (spriteSets[12] == null) {
					spriteSets[12] = loadSprite(5, 1, true, false);
				}
				MathUtil.finishLoading();
			}

			currentText = MathUtil.getString(20 + difficulty);
			if (pickedOptions == null) pickedOptions = new int[9];

			for (int j = 0; j < pickedOptions.length; j++)
				pickedOptions[j] = 0;

			badgeTimer = 0;
			// The four animators start at y -100 and are only placed at (240, 70) or (200, 170)
			// when their reveal step comes.
			star1 = new Animator(spriteSets[12], 0, -100);
			star1.play(1, 1);
			star2 = new Animator(spriteSets[12], 0, -100);
			star2.play(2, 1);
			star3 = new Animator(spriteSets[12], 0, -100);
			star3.play(3, 1);
			starMarker = new Animator(spriteSets[12], 0, -100);
			starMarker.play(8, 1);

			// Relies on s_processWorld mode 0 having set cellIndex. The reveal ends once starCount
			// reaches starValue - 1.
			starValue = cellIndex;
			starCount = 0;

			badgeCount = difficulty;

			lastPointerY = 0;
			loaded = true;
		}

		if (mode == 1) {
			switch (lastPointerY) {
				case 0: // Start choice
					setText(MathUtil.getString(155 + difficulty), 252, 24);
					lastPointerY = 1;
					break;
				case 2: // Super-star found
					if (starMarker.isDone()) {
						lastPointerY = 3; // unlocked
						if (starCount == 0) {
							star1.setPosition(240, 70);
							star1.play(1, 1);
						} else if (starCount == 1) {
							star2.setPosition(240, 70);
							star2.play(2, 1);
						} else if (starCount == 2) {
							star3.setPosition(240, 70);
							star3.play(3, 1);
						}
					}
					break;
				case 3:
					// When no key is pressed and stars remain, phase 3 moves on by itself to the
					// next star's text.
					if (!checkFlags(1, 49184) && starCount < starValue - 1) {
						starCount++;
						badgeTimer = 0;
						// For the second star, the text from 164 + difficulty is used only when
						// goal 1 was met. Otherwise the star stands for goal 2 and the text comes
						// from 173 + difficulty; for example, with goals {1, 0, 1} at difficulty
						// 2, the second star shows string 175.
						if (starCount == 1 && cellCounts[1] == 1)
							setText(MathUtil.getString(164 + difficulty), 252, 24);
						else
							setText(MathUtil.getString(173 + difficulty), 252, 24);
						lastPointerY = 1;
					}
					break;
			}

			//blokirovka inter-keys if boss lev-l and go to boss-level
			if (difficulty >= hitTable.length - 1) {
				autoAdvance = false;
			} else {
				autoAdvance = checkFlags(1, 65536);
			}

			// While autoAdvance holds but the reveal is unfinished, the outer test passes and the
			// inner one fails, so neither this branch nor the key-skip branch below acts that
			// frame.
			if ((starCount >= starValue - 1 && lastPointerY == 3) || autoAdvance) {
				// new levels
				if ((checkFlags(1, 49184) || autoAdvance) && (starCount >= starValue - 1 && lastPointerY == 3)) {
					for (int j = 0; j < levelSequence.length - 1; j++) {
						if (difficulty == levelSequence[j]) {
							difficulty = levelSequence[j + 1];
							break;
						}
					}
					enabledFlags[difficulty] = true;

					if (difficulty >= furthestStage) {
						furthestStage = difficulty + 1;
						if (furthestStage > hitTable.length) furthestStage = hitTable.length;
					}

					// Moving past the last level clamps difficulty back to the last index and
					// completes the game. In player mode 1 the first time through, it goes to
					// state 24 and sets confirmed2, so that path runs only once.
					if (difficulty >= hitTable.length) {
						difficulty = hitTable.length - 1;
						completeGame();
						// end game
						if (playerMode == 1 && !confirmed2) {
							playSound(12, 1);
							confirmed2 = true;
							MathUtil.resetTimers();
							setPendingState(24);
							return;
						}

						playSound(12, 1);
						holdTicks = 2;
						if (Util.isUnlocked()) finished2 = true;
						duration = 25;
						setPendingState(4);
					} else {
						// Both checks can pass in the same frame; the second one runs last, so its
						// duration of 17 and holdTicks of 1 win.
						if (checkFlags(1, 65536)) {
							playSound(21, 1);
							holdTicks = 2;
							duration = 6;
							setPendingState(4);
						}

						if (checkFlags(1, 49184)) {
							playSound(12, 1);
							duration = 17;
							holdTicks = 1;
							setPendingState(4);
						}
					}
				}
			} else {
				if (checkFlags(1, 49184) || autoAdvance) {
					// A key press skips ahead one phase. In phase 1, badgeTimer jumps to the last
					// frame, so the marker shows its final frame at once.
					switch (lastPointerY) {
						case 1:
							playSound(10, 1);
							lastPointerY = 2;

							starMarker.setPosition(200, 170);
							starMarker.play(8, 1);
							badgeTimer = FrameTable.frames.length - 1;
							break;
						case 2:
							lastPointerY = 3;
							if (starCount == 0) {
								star1.setPosition(240, 70);
								star1.play(1, 1);
							} else if (starCount == 1) {
								star2.setPosition(240, 70);
								star2.play(2, 1);
							} else if (starCount == 2) {
								star3.setPosition(240, 70);
								star3.play(3, 1);
							}
							break;
						case 3:
							starCount++;
							badgeTimer = 0;
							if (starCount == 1 && cellCounts[1] == 1)
								setText(MathUtil.getString(164 + difficulty), 252, 24);
							else
								setText(MathUtil.getString(173 + difficulty), 252, 24);
							lastPointerY = 1;
							break;
					}
				}
			}
		}

		if (mode == 2) {
			if (spriteSets[1] != null) {
				// loaded is true only on the first draw after mode 0. That draw renders frame 1 of
				// sprite set 1 into the off-screen buffer once, and later frames just copy the
				// background.
				if (loaded) {
					MathUtil.setGraphics(MathUtil.getBuffer());
					spriteSets[1].draw(MathUtil.screen, 1, 0, 200, 120, 0);
					MathUtil.setGraphics((Graphics) null);
				}
				MathUtil.drawBackground(MathUtil.screen, MathUtil.getBackground(), 0, 0, Graphics.TOP | Graphics.LEFT);
				loaded = false;
			}

			spriteSets[5].setStyle(0);
			spriteSets[11].draw(MathUtil.screen, badgeCount, 0, 73, 25, 0);

			spriteSets[5].setStyle(4);
			spriteSets[5].drawString(MathUtil.screen, currentText, 235, 24, Graphics.TOP | Graphics.HCENTER);
			spriteSets[5].setStyle(0);

			spriteSets[12].draw(MathUtil.screen, 0, 0, 240, 70, 0);
			drawTintedArea(MathUtil.screen, 0x70000000, 70, 120, 260, 100);

			spriteSets[4].setStyle(0);
			spriteSets[4].drawString(MathUtil.screen, MathUtil.getString(154), 75, 124, Graphics.TOP | Graphics.LEFT);

			switch (lastPointerY) {
				case 0: // Start choice
					setText(MathUtil.getString(155 + difficulty), 252, 24);
					lastPointerY = 1;
					break;
				// Typewriter phase: comboTimer counts the characters revealed so far and grows by
				// comboLimit on each drawn frame. Once the whole text shows, bossPhase counts up
				// to bossTimer before the marker phase starts.
				case 1: {
					TextRenderer drawer = spriteSets[4];
					int lineSpacing = 20;
					int textY = 146;
					int textX = 74;
					// Copies the first 31 entries of the full-text layout; measure must return at
					// least 31 entries, or arraycopy throws IndexOutOfBoundsException.
					short[] widths = drawer.measure(creditsText, textWrapWidth, -1);
					short[] widths_ = new short[31];
					System.arraycopy(widths, 0, widths_, 0, widths_.length);
					boolean completed = false;
					if (comboTimer >= creditsText.length()) {
						drawer.drawWrapped(MathUtil.screen, creditsText, widths, textX, textY, 0, 1000, lineSpacing);

						if (bossPhase >= bossTimer) {
							completed = true;
						} else {
							bossPhase++;
						}
					} else {
						// Typewriter effect: draw only the part revealed so far
						String substring_60_ = creditsText.substring(0, comboTimer);
						widths = drawer.measure(substring_60_, textWrapWidth, -1);
						// widths[0] is the line count, and the last line's entry sits at 1 + (n -
						// 1) * 3 in the stride-3 layout or at 1 + (n - 1) * 2 otherwise. For two
						// lines those are index 4 and index 3. A partial value larger than the
						// full-text one is replaced by it.
						short short4 = widths[0];
						short short5 = Config.useStride3 ? (short4 > 0 ? widths[1 + (short4 - 1) * 3] : (short) 0) : (short4 > 0 ? widths[((short4 - 1) << 1) + 1] : (short) 0);
						short short6 = Config.useStride3 ? (short4 > 0 ? widths_[1 + (short4 - 1) * 3] : (short) 0) : (short4 > 0 ? widths_[1 + ((short4 - 1) << 1)] : (short) 0);
						if (Config.useStride3) {
							if (short5 > short6) widths[1 + (short4 - 1) * 3] = widths_[1 + (short4 - 1) * 3];
						} else {
							if (short5 > short6) widths[1 + ((short4 - 1) << 1)] = widths_[1 + ((short4 - 1) << 1)];
						}
						drawer.drawWrapped(MathUtil.screen, substring_60_, widths, textX, textY, 0, 1000, lineSpacing);
						comboTimer = comboTimer + comboLimit;
						if (comboTimer >= creditsText.length()) comboTimer = creditsText.length();
					}

					if (completed) {
						playSound(10, 1);
						lastPointerY = 2;
						starMarker.setPosition(200, 170);
						starMarker.play(8, 1);
					}
					if (starCount == 1) {
						star1.update();
						star1.draw(MathUtil.tickDelta);
					} else if (starCount == 2) {
						star1.update();
						star1.draw(MathUtil.tickDelta);
						star2.update();
						star2.draw(MathUtil.tickDelta);
					}
					break;
				}
				case 2: // Super-star found
					spriteSets[4].drawWrapped(MathUtil.screen, creditsText, spriteSets[4].measure(creditsText, textWrapWidth, -1), 74, 146, 0, 1000, 20);
					// Steps the marker through FrameTable.frames one frame per draw and holds it
					// on the last frame.
					if (++badgeTimer >= FrameTable.frames.length) badgeTimer = FrameTable.frames.length - 1;
					starMarker.setAnim(FrameTable.frames[badgeTimer]);
					starMarker.update();
					starMarker.draw(MathUtil.tickDelta);
					if (starCount == 1) {
						star1.update();
						star1.draw(MathUtil.tickDelta);
					} else if (starCount == 2) {
						star1.update();
						star1.draw(MathUtil.tickDelta);
						star2.update();
						star2.draw(MathUtil.tickDelta);
					}

					break;
				case 3: // Unlocks
					spriteSets[4].drawWrapped(MathUtil.screen, creditsText, spriteSets[4].measure(creditsText, textWrapWidth, -1), 74, 146, 0, 1000, 20);
					starMarker.update();
					if (starCount == 0) {
						star1.update();
						star1.draw(MathUtil.tickDelta);
					} else if (starCount == 1) {
						star1.update();
						star1.draw(MathUtil.tickDelta);
						star2.update();
						star2.draw(MathUtil.tickDelta);
					} else if (starCount == 2) {
						star1.update();
						star1.draw(MathUtil.tickDelta);
						star2.update();
						star2.draw(MathUtil.tickDelta);
						star3.update();
						star3.draw(MathUtil.tickDelta);
					}
					break;
			}
		}

		if (mode == 3) {
			// Zeros the first pickedOptions.length entries of scoreTable along with the options,
			// so scoreTable needs at least 9 entries; this assumes mode 0 has already created
			// pickedOptions.
			for (int i = 0; i < pickedOptions.length; i++) {
				scoreTable[i] = pickedOptions[i] = 0;
			}

			star1 = null;
			star2 = null;
			star3 = null;
			starMarker = null;
		}
	}

	private static void runTitleState(int mode) {
		if (mode == 0) {
			setScreenView(-1, -1, false);
			titleTick = 0;
			currentTextId = 61;
			currentTitle = MathUtil.getString(61);
			currentText = spriteSets[5].wrap(currentTitle, 160);
			spriteSets[5].setContent(currentText);
			lineCount = TextRenderer.readCount();
			animating = true;
			titleVisible = true;
			frameCounter2 = 1;
			elapsedTime = 0L;
			confirmed2 = true;
			applyState(2);
		}

		if (mode == 1) {
			// Confirming schedules state 4 with the same duration and hold as the game-end path in
			// runChoiceState.
			if (titleConfirmed) {
				titleConfirmed = false;
				holdTicks = 2;
				if (Util.isUnlocked()) finished2 = true;
				duration = 25;
				setPendingState(4);
			}
		}

		// Draws only while titleVisible is set: a darkened background, a black strip across the
		// bottom 20 rows, the title centred at (200, 120) and, when skip is pressed, prompt string
		// 13.
		if (mode == 2 && titleVisible) {
			MathUtil.beginFrame();

			MathUtil.drawBackground(MathUtil.screen, MathUtil.getBackground(), 0, 0, Graphics.TOP | Graphics.LEFT);
			drawTint(MathUtil.screen, 0xd0000000);
			MathUtil.setColor(0x00000000);
			MathUtil.fillRect(0, 220, 400, 20);
			String text = MathUtil.getString(61);
			spriteSets[5].setStyle(0);
			textWidths = spriteSets[5].measure(text, 380, 0);

			spriteSets[5].drawWrapped(MathUtil.screen, text, textWidths, 200, 120, 0, 100, 3);

			if (isSkipPressed()) {
				spriteSets[5].setStyle(3);
				spriteSets[5].drawString(MathUtil.screen, MathUtil.getString(13), 200, 215, Graphics.HCENTER | Graphics.VCENTER);
			}
		}
	}

	private static void runVersionState(int mode) {
		if (mode == 0) {
			setScreenView(-1, 0, false);
			currentText = MathUtil.getString(218);
			// Fills string 218 with the MIDlet-Version application property; itemOffset keeps the
			// wrapped line count from textWidths[0].
			currentText = MathUtil.formatString(currentText, MathUtil.midlet.getAppProperty("MIDlet-Version"));
			textWidths = spriteSets[4].measure(currentText, MathUtil.getScreenWidth() - 20, 0);
			scrollY = MathUtil.getScreenHeight() - 32;
			itemOffset = textWidths[0];
			maxItems = 2;
			if (autoFire) {
				playSound(0, 0);
			} else {
				playSound(0, 1);
			}
			loaded = true;
		}

		// Mode 4 clears input and sets the scroll step back to 2 pixels per update.
		if (mode == 4) {
			MathUtil.resetInput();
			maxItems = 2;
		}

		if (mode == 1) {
			animating = true;

			if (checkFlags(1, 32768)) {
				playSound(12, 1);
				helpTextReady = true;
				setPendingState(18);
			}

			int heightLinesWrapped = spriteSets[4].getLineHeight() + spriteSets[4].getLineSpacing() + 1;

			// Scroll the text up, restarting from the bottom once it has passed
			if ((scrollY) > (240 - heightLinesWrapped * itemOffset - 360)) {
				scrollY -= maxItems;
			} else {
				scrollY = MathUtil.getScreenHeight() - 32;
			}
		}

		if (mode == 2) {
			releaseResources();
			textWidths = spriteSets[4].measure(currentText, 380, 0);
			spriteSets[4].setStyle(0);
			spriteSets[4].drawWrapped(MathUtil.screen, currentText, textWidths, 200, scrollY, 0, 999, 17);
			// The full-screen area and the bottom 60-pixel gradient are painted after the text, on
			// top of it.
			MathUtil.fillArea(MathUtil.screen, 0, 0, 400, 240);
			MathUtil.drawGradient(0, 180, 400, 60, 0xff14445c, 0, 16);
		}
	}

	/**
	 * Gives every slot the same slotId and startHour arguments. With createNewSlot, each slot gets
	 * a new value from randomRange(0, 9); otherwise slots holding -1 are skipped. alarmValues must
	 * have at least slotCount entries.
	 */
	public static void createSlots(int slotId, int startHour, boolean createNewSlot) {
		if (pendingItems != null || (pendingItems != null && pendingItems.length < slotCount)) {
			pendingItems = null;
		}
		pendingItems = new Animator[slotCount];
		for (int i = 0; i < slotCount; i++) {
			if (createNewSlot) {
				alarmValues[i] = MathUtil.randomRange(0, 9);
			} else if (alarmValues[i] == -1) continue;
			// These resets happen inside the loop, so when every slot is skipped the previous
			// bankIndex and allowMove stay as they were.
			bankIndex = 0;
			bankCount = slotId;
			bankOffset = startHour;
			allowMove = true;
			pendingItems[i] = new Animator(blockTypes[6], slotId, startHour);
			// Loops animation 47 + value unless Actor.dying is set; the failure animations start
			// at 57.
			if (!Actor.dying) pendingItems[i].play(47 + alarmValues[i], -1);
		}
	}

	public static int getSlotResult() {
		return checkSlotStatus(false);
	}

	/**
	 * Returns 1 once every slot has been matched in order, 2 once a slot's failure animation has
	 * finished, and 0 otherwise. With forceCheck set, matching is skipped and the current slot
	 * fails.
	 */
	public static int checkSlotStatus(boolean forceCheck) {
		if (hasPendingInput() || forceCheck) {
			boolean matched = false;
			if (!forceCheck && bankIndex < slotCount) {
				// The expected input is 1 shifted left by the slot's value, with five values
				// swapped for the combined masks below. For example, value 3 checks 8, and value 2
				// gives 4, which becomes 1028.
				int shiftedValue = 1 << alarmValues[bankIndex];
				switch (shiftedValue) {
					case 4:
						shiftedValue = 1028;
						break;
					case 16:
						shiftedValue = 4112;
						break;
					case 32:
						shiftedValue = 16416;
						break;
					case 64:
						shiftedValue = 8256;
						break;
					case 256:
						shiftedValue = 2304;
						break;
				}
				if (checkFlags(1, shiftedValue)) {
					if (++bankIndex >= slotCount) {
						allowMove = false;
						return 1;
					}
					matched = true;
				}
			}
			// A wrong input, or a forced check, plays animation 57 + value once on the current
			// slot; the loop below reports 2 when it finishes.
			if (!matched && pendingItems != null && bankIndex < slotCount && pendingItems[bankIndex] != null && !Actor.dying) {
				pendingItems[bankIndex].play(57 + alarmValues[bankIndex], 1);
			}
		}
		for (int i = 0; i < slotCount; i++) {
			if ((pendingItems != null && pendingItems[i] != null && pendingItems[i].getCurrentAnim() >= 57)) {
				if (pendingItems[i].isDone()) {
					allowMove = false;
					return 2;
				}
			}
		}
		return 0;
	}
}
