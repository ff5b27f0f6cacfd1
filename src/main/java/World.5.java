/**
 * A screen state machine: each update method handles one screen and is called with a phase, where
 * 0 sets the screen up, 1 reads input, 2 paints and 3 runs on leaving. Screens do not call each
 * other; they leave the next step in shared statics (level, duration, menuIndex, holdTicks) or
 * call setPendingState, and updateTransition acts on these at the end of the input phase. Progress
 * is read from a stored byte record into the level, star and flag arrays, and written back through
 * saveProgress. The selector screens share the page and scroll counters that initSelectorList
 * resets, updateSelector moves and drawSelector paints.
 */
public final class World extends MathUtil implements Updatable {
	static boolean active = true ;

	private static boolean loaded ;
	static int mode ;
	public static DialogBox dialog ;

	public static TextRenderer[] spriteSets;

	private static int frameCounter2 ;
	private static long elapsedTime ;
	private static boolean finished ;
	private static boolean extraDone ;

	/**
	 * Vertical scroll offset into the wrapped selector text, kept as a whole multiple of
	 * lineSpacing.
	 */
	private static int fontSize ;
	/**
	 * Scroll step for the selector; initSelectorList divides by it, so it must not be zero there.
	 */
	private static int lineSpacing ;
	private static int pageIndex ;
	private static int[] itemCounts ;
	/**
	 * Total number of selector pages, counted in initSelectorList.
	 */
	private static int animTimer ;

	private static int duration ;
	private static int holdTicks ;
	private static short[] textWidths ;
	public static int level ;
	private static boolean animating ;
	public static final int[] keyCodesD;
	private static Entity activeEntity ;
	/**
	 * Zero-based page shown in the selector; drawSelector prints it one-based against animTimer.
	 */
	private static int animStep ;
	private static int menuIndex ;
	private static boolean suspended ;
	private static int lastScene ;

	private static boolean flagV ;
	private static int menuSelection ;
	private static int lastPointerX ;
	private static int lastPointerY ;
	public static final int[] keyCodesF;
	private static boolean pendingExit ;
	public static int currentTextId ;
	public static int keyRepeat ;
	private static boolean flagP ;
	public static final int[] helpIds;
	private static int frameCounter ;
	private static byte[] byteBufferB ;
	public static final int[] gridTable;
	private static int pageIndex2 ;
	public static int bonusCount = 0 ;
	public static final int[] colStarts;
	private static int[] colBuffer = new int[53];
	private static String currentText ;
	static int currentLevelStage ;
	static int frameTotal ;

	static int frameX ;
	public static int frameY ;
	public static final int[] hitTable;
	public static int lives ;
	public static int dynamicCount ;
	private static int furthestStage ;
	public static InputHandler displayCanvas ;
	private static boolean[] enabledFlags;
	private static int[] levelStars;
	private static int[] cellFlags;
	public static int difficulty;
	public static int playerMode;
	public static boolean hasInput;
	private static int[] levelSequence;
	static boolean flagH;
	private static int overlayId;
	private static byte[] byteBufferA;
	private static int savedDifficulty;
	public static int levelIndex;
	public static boolean confirmed2;
	public static boolean flagI;
	public static boolean active2;
	private static boolean viewChanged;
	private static int[] offsets;
	private static int[] counters;
	public static boolean bannerShown;

	private static void updateIntro(int phase) {
		if (phase == 0) {
			setSoftKeys(-1, -1, false);
			TextScreen.init(MathUtil.getString(12), 0);
			flagH = true;

			Entity.stopChannel(0);
		}
		if (phase == 1) {
			int key = 0;
			// The flag groups are tested in this order, so when several are set the first match
			// picks the key passed to TextScreen.
			if (checkFlags(1, 65536)) {
				key = 26;
			} else if (checkFlags(1, 4112)) {
				key = 23;
			} else if (checkFlags(1, 8256)) {
				key = 24;
			} else if (checkFlags(1, 1028)) {
				key = 21;
			} else if (checkFlags(1, 2304)) {
				key = 32;
			} else if (checkFlags(1, 32768) || checkFlags(1, 16416)) {
				key = 25;
			}
			// TextScreen.update returning true ends the text and queues state 6.
			if (TextScreen.update(key)) {
				setPendingState(6);
			}
		}
		if (phase == 2) {
			TextScreen.paint(MathUtil.graphics);
		}
	}

	private static void updateTitle(int phase) {
		if (phase == 0) {
			initSpriteLayers();
			setSoftKeys(-1, -1, false);
		}
		if (phase == 1 && checkFlags(1, 16416)) {
			playSound(12, 1);
			setPendingState(26);
		}
		if (phase == 2) {
			Menu.drawTitle(8, 0, 0, 0);
			MathUtil.setColor(-1);
			String text = MathUtil.getString(64);
			spriteSets[5].setPalette(0);
			// String 64 is wrapped to 380 pixels and drawn centred on the middle of the 400-wide
			// screen.
			spriteSets[5].drawWrapped(MathUtil.graphics, text, spriteSets[5].wrapText(text, 380, 0), 200, 120, 0, 100, 3);
			// The prompt under it is drawn only on the visible half of the blink.
			if (isBlinkVisible()) {
				spriteSets[5].setPalette(3);
				TextRenderer renderer = spriteSets[5];
				renderer.drawString(MathUtil.graphics, MathUtil.getString(13), 200, 215, 3);
			}
		}
	}

	private static void loadProgress() {
		// The buffer is cleared before the test, so the test always holds and the record is read
		// on every call; a failed read leaves the buffer null.
		if ((byteBufferA = (byte[]) null) == null) {
			try {
				byteBufferA = MathUtil.readRecord("MAHE");
			} catch (Exception e) {
			}
		}
		// A save that is missing, too short or not starting with 1 is replaced by an empty one
		if (byteBufferA == null || byteBufferA.length < Constants.saveSize || byteBufferA[0] != 1) {
			// Both branches make a zero-filled buffer of saveSize bytes, which saveProgress(0)
			// then writes; the method returns without reading any fields, so they keep their
			// current values.
			if (byteBufferA == null) {
				byteBufferA = new byte[Constants.saveSize];
				for (int i = 0; i < Constants.saveSize; i++) {
					byteBufferA[i] = 0;
				}
			} else if (byteBufferA.length < Constants.saveSize || byteBufferA[0] != 1) {
				byteBufferA = (byte[]) null;
				byteBufferA = new byte[Constants.saveSize];
				for (int i = 0; i < Constants.saveSize; i++) {
					byteBufferA[i] = 0;
				}
			}
			saveProgress(0);
			return;
		}
		savedDifficulty = (difficulty = MathUtil.readShort(byteBufferA, 6));
		// The short at offset 8 is the index of the last unlocked entry in levelSequence; entries
		// 0 through that index are unlocked, e.g. a value of 2 sets the flags of levelSequence[0],
		// [1] and [2].
		for (int i = 0; i < levelSequence.length && i <= MathUtil.readShort(byteBufferA, 8); i++) {
			enabledFlags[levelSequence[i]] = true;
		}
		// The stage after the last unlocked one becomes the furthest reachable stage.
		furthestStage = levelSequence[MathUtil.readShort(byteBufferA, 8)] + 1;
		playerMode = MathUtil.readByte(byteBufferA, 3);
		confirmed2 = MathUtil.readByte(byteBufferA, 4) == 1;
		hasInput = MathUtil.readByte(byteBufferA, 5) == 1;
		for (int i = 0; i < levelStars.length; i++) {
			levelStars[i] = MathUtil.readByte(byteBufferA, 10 + i);
		}
		// Each level has three shorts of cell flags, two bytes apiece, so element i sits at
		// cellFlagsOffset + 2i; element 4 is read at cellFlagsOffset + 8.
		for (int i = 0; i < levelStars.length * 3; i++) {
			cellFlags[i] = MathUtil.readShort(byteBufferA, Constants.cellFlagsOffset + (i << 1));
		}
		flagH = MathUtil.readByte(byteBufferA, Constants.flagOffset) == 1;
	}

	private static boolean hasValidConfig() {
		// Only a buffer of exactly 23468 bytes with a positive short at offset 4 counts as valid.
		if (byteBufferB == null || byteBufferB.length != 23468 || MathUtil.readShort(byteBufferB, 4) <= 0) {
			return false;
		}
		return true;
	}

	private static void resetProgress() {
		difficulty = (levelIndex = 0);
		furthestStage = 1;
		flagI = false;
		playerMode = 0;
		// The loop starts at 1, so the first entry of enabledFlags stays as it was.
		for (int i = 1; i < enabledFlags.length; i++) {
			enabledFlags[i] = false;
		}
		for (int i = 0; i < levelStars.length; i++) {
			levelStars[i] = 0;
		}
		for (int i = 0; i < levelStars.length * 3; i++) {
			cellFlags[i] = 0;
		}
	}

	/**
	 * MathUtil.vibrate is called only while hasInput is set; the main menu toggles that setting.
	 */
	public static void playSound(int value) {
		if (hasInput) {
			MathUtil.vibrate(value);
		}
	}

	private static void loadMenuSprites() {
		// Each loadSprite call must sit between openPack and closePack of the pack that holds it.
		// Sets 11, 14 and 10 are loaded only once, while set 1 is reloaded on every call.
		MathUtil.openPack("/22");
		if (spriteSets[11] == null) {
			spriteSets[11] = loadSprite(4, 3, true, false);
		}
		if (spriteSets[14] == null) {
			spriteSets[14] = loadSprite(7, 3, true, false);
			configureSprite(spriteSets[14], 2, 40);
		}
		if (spriteSets[10] == null) {
			spriteSets[10] = loadSprite(3, 3, true, true);
		}
		MathUtil.closePack();
		Menu.setSprite(6, spriteSets[11]);
		Menu.setSprite(4, spriteSets[14]);
		Menu.setSprite(5, spriteSets[10]);
		MathUtil.openPack("/12");
		spriteSets[1] = loadSprite(1, 1, true, true);
		MathUtil.closePack();
		Menu.setSprite(1, spriteSets[1]);
		// The actor grid is always rebuilt as 24 rows of 24 empty slots, dropping any earlier
		// actors.
		Menu.actors = null;
		Menu.actors = new Entity[24][];
		for (int i = 0; i < 24; i++) {
			Menu.actors[i] = new Entity[24];
		}
	}

	private void updateMainMenu(int phase) {
		if (phase == 0) {
			setSoftKeys(2, -1, false);
			frameCounter2 = 1;
			elapsedTime = 0L;
			animating = true;
			Menu.setItems(2, colStarts, colStarts.length);
			Menu.setLayout(2, 19, 0);
			Menu.setItemEnabled(46, true);
			Menu.setItemEnabled(30, true);
			lastPointerY = 2;
			Menu.selectedIndex = 0;
		}
		if (phase == 3) {
			// Saving the index on leave lets the menu restore its cursor on the next visit.
			Menu.savedIndices[2] = Menu.selectedIndex;
		}
		if (phase == 1) {
			if (checkFlags(1, 3332)) {
				playSound(20, 1);
			}
			Menu.handleInput();
			if (checkFlags(1, 49184)) {
				// The upper four bits of each entry are masked off before the item id is compared.
				if ((Menu.entries[Menu.selectedIndex] & 0xFFFFFFF) == 9) {
					playSound(12, 1);
					level = 4;
					duration = 23;
					menuIndex = 13;
					saveProgress(1);
				} else if ((Menu.entries[Menu.selectedIndex] & 0xFFFFFFF) == 47) {
					// The assignment toggles the setting, and vibrate(300) runs only when it has
					// just been switched on. Setting selectedIndex to -1 clears the cursor
					// afterwards.
					if (hasInput = !hasInput) {
						playSound(300);
					}
					saveProgress(1);
					Menu.selectedIndex = -1;
					playSound(12, 1);
				}
			} else if (checkFlags(1, 65536)) {
				playSound(21, 1);
				level = 4;
				duration = 12;
			}
			// level and duration set above are left for updateTransition in this same frame.
			updateTransition(true);
		}
		if (phase == 2) {
			// A still screen is repainted only when MathUtil asks for it.
			if (!animating && !MathUtil.needsRepaint) {
				return;
			}
			MathUtil.fillBackground(0, 0, 400, 240, 0, 12102574, 32);
			spriteSets[5].setPalette(0);
			Menu.drawHeader(40, 3, 1, 0, 0);
			Menu.draw(19);
		}
	}

	private static void initSelectorList() {
		animStep = 0;
		pageIndex = 0;
		fontSize = 0;
		itemCounts = new int[1];
		animTimer = 0;
		for (int i = 0; i < 1; i++) {
			// Element 0 of the wrap result becomes the text length in scroll units, and the page
			// count rounds it up by lineSpacing: 25 with a step of 10 gives 2 + 1 = 3 pages.
			textWidths = spriteSets[4].wrapText(MathUtil.getString(100), MathUtil.screenWidth() - 110, 0);
			itemCounts[0] = textWidths[0];
			animTimer += itemCounts[0] / lineSpacing + ((itemCounts[0] % lineSpacing != 0) ? 1 : 0);
		}
		spriteSets[4].setPalette(0);
	}

	private static void updateSelector() {
		if (checkFlags(1, 8256)) {
			playSound(20, 1);
			// Moving down wraps the page number from animTimer - 1 back to 0.
			if (++animStep >= animTimer) {
				animStep = 0;
			}
			// With a length of 25 and a step of 10, the offset goes 0, 10, 20 and then 30, which
			// is at least 25, so it restarts at 0. As there is one page, pageIndex wraps straight
			// back to 0.
			if ((fontSize += lineSpacing) >= itemCounts[pageIndex]) {
				pageIndex += 1;
				fontSize = 0;
				if (pageIndex >= 1) {
					pageIndex = 0;
				}
			}
		} else if (checkFlags(1, 4112)) {
			playSound(20, 1);
			if (--animStep < 0) {
				animStep = animTimer - 1;
			}
			if (fontSize != 0) {
				fontSize -= lineSpacing;
			} else {
				// Moving up from offset 0 jumps to the start of the last page: for a length of 25,
				// 25 - 5 = 20; for 30, the remainder is 0, so 30 - 10 = 20; a length no greater
				// than one step gives 0.
				if (itemCounts[(pageIndex > 0) ? pageIndex - 1 : 0] > lineSpacing) {
					int remainder = itemCounts[(pageIndex > 0) ? pageIndex - 1 : 0] % lineSpacing;
					fontSize = itemCounts[(pageIndex > 0) ? pageIndex - 1 : 0] - ((remainder != 0) ? remainder : lineSpacing);
				} else {
					fontSize = 0;
				}
				if (--pageIndex < 0) {
					pageIndex = 0;
				}
			}
			if (fontSize < 0) {
				fontSize = 0;
				if (--pageIndex < 0) {
					pageIndex = 0;
				}
			}
		}
		// The shown text follows the page index, from string 100 upward.
		currentText = MathUtil.getString(100 + pageIndex);
	}

	private static void drawSelector() {
		// The text is wrapped again on every paint, 110 pixels narrower than the screen, and drawn
		// from the current scroll offset.
		textWidths = spriteSets[4].wrapText(currentText, MathUtil.screenWidth() - 110, 0);
		spriteSets[4].drawWrapped(MathUtil.graphics, currentText, textWidths, MathUtil.screenWidth() >> 1, MathUtil.screenHeight() >> 1, fontSize, lineSpacing, 3);
		spriteSets[4].drawString(MathUtil.graphics, new StringBuffer().append(animStep + 1).append("/").append(animTimer).toString(), MathUtil.screenWidth() >> 1, MathUtil.screenHeight() - 10, 3);
		// Each side arrow shows its pressed frame while key 4 or 6 is held and its idle frame
		// otherwise.
		if (displayCanvas.isKeyDown(4)) {
			spriteSets[9].drawFrame(MathUtil.graphics, 14, 0, 30, 120, 0);
		} else {
			spriteSets[9].drawFrame(MathUtil.graphics, 10, 0, 30, 120, 0);
		}
		if (displayCanvas.isKeyDown(6)) {
			spriteSets[9].drawFrame(MathUtil.graphics, 13, 0, 370, 120, 0);
		} else {
			spriteSets[9].drawFrame(MathUtil.graphics, 9, 0, 370, 120, 0);
		}
	}

	private void updateDifficultyLevels(int phase) {
		if (phase == 0) {
			initSelectorList();
			setSoftKeys(2, -1, false);
			frameCounter2 = 1;
			elapsedTime = 0L;
			animating = true;
			loaded = true;
		}
		if (phase == 1) {
			if (checkFlags(1, 65536)) {
				playSound(21, 1);
				// Back queues state 6; paging is still handled in the same frame.
				setPendingState(6);
			}
			updateSelector();
			updateTransition(true);
		}
		if (phase == 2) {
			if (!animating && !MathUtil.needsRepaint) {
				return;
			}
			releaseResources();
			drawSelector();
			Menu.drawFooter(41, 3, 1, 0, 0);
			Menu.drawFooter(41, 3, 1, 0, 0);
			spriteSets[4].setPalette(0);
			spriteSets[4].setPalette(0);
			spriteSets[4].setSelection(-1);
		}
	}

	private void updateStatsScene(int phase) {
		if (phase == 0) {
			initSelectorList();
			setSoftKeys(2, -1, false);
			frameCounter2 = 1;
			elapsedTime = 0L;
			animating = true;
			loaded = true;
		}
		if (phase == 1) {
			Menu.handleInput();
			if (checkFlags(1, 65536)) {
				playSound(21, 1);
				// Back from this screen queues state 12.
				setPendingState(12);
			}
			updateSelector();
			updateTransition(true);
		}
		if (phase == 2) {
			if (!animating && !MathUtil.needsRepaint) {
				return;
			}
			MathUtil.drawImage(MathUtil.graphics, MathUtil.getBackground(), 0, 0, 20);
			MathUtil.fillBackground(0, 0, 400, 240, 0, 12102574, 32);
			MathUtil.setColor(0);
			// An 18-pixel black strip along the bottom gives the footer its backing, and the
			// footer is drawn before the selector text.
			MathUtil.fillRect(MathUtil.graphics, 0, ScreenSize.height - 18, ScreenSize.width, 18);
			Menu.drawFooter(41, 3, 1, 0, 0);
			spriteSets[4].setPalette(0);
			spriteSets[4].setSelection(-1);
			drawSelector();
		}
	}

	private void updateLevelSelect(int phase) {
		if (phase == 0) {
			setSoftKeys(2, -1, false);
			frameCounter2 = 1;
			elapsedTime = 0L;
			animating = true;
			Menu.setItems(-1, keyCodesF, keyCodesF.length);
			Menu.setLayout(-1, 20, 0);
			Menu.selectedIndex = -1;
			if (!confirmed2) {
				// Item 33 can be chosen only once confirmed2 is set.
				Menu.setItemEnabled(33, false);
			}
			lastPointerY = 2;
			loaded = true;
		}
		if (phase == 1) {
			if (checkFlags(1, 3332)) {
				playSound(20, 1);
			}
			Menu.handleInput();
			if (checkFlags(1, 49184)) {
				// The cursor position is stored as the player mode before the save is written.
				playerMode = Menu.selectedIndex;
				playSound(12, 1);
				level = 4;
				// When this screen was opened from scene 8 it returns there. Otherwise it sets up
				// the start of play: state 4 is queued, with 17 and a hold of 1 left in duration
				// and holdTicks.
				if (menuIndex == 8) {
					duration = 8;
					saveProgress(1);
				} else {
					level = 0;
					duration = 17;
					holdTicks = 1;
					menuIndex = 11;
					saveProgress(1);
					setPendingState(4);
				}
			} else if (checkFlags(1, 65536)) {
				playSound(21, 1);
				level = 4;
				// Back returns to whichever screen menuIndex records, e.g. 13 when opened from the
				// main menu.
				duration = menuIndex;
			}
			updateTransition(true);
		}
		if (phase == 2) {
			if (!animating && !MathUtil.needsRepaint) {
				return;
			}
			releaseResources();
			Menu.drawHeader(30, 3, 1, 0, 0);
			Menu.draw(20);
		}
	}

	private void updateShop(int phase) {
		if (phase == 0) {
			setSoftKeys(2, -1, false);
			frameCounter2 = 1;
			elapsedTime = 0L;
			animating = true;
			Menu.setItems(-1, helpIds, helpIds.length);
			Menu.setLayout(-1, 21, 0);
			lastPointerY = 2;
			loaded = true;
		}
		if (phase == 1) {
			if (checkFlags(1, 3332)) {
				playSound(20, 1);
			}
			Menu.handleInput();
			if (checkFlags(1, 49184)) {
				playSound(12, 1);
				saveProgress(1);
				level = 4;
				// Confirm and back both go to 8; only confirm saves.
				duration = 8;
			} else if (checkFlags(1, 65536)) {
				playSound(21, 1);
				level = 4;
				duration = 8;
			}
			updateTransition(true);
		}
		if (phase == 2) {
			if (!animating && !MathUtil.needsRepaint) {
				return;
			}
			releaseResources();
			Menu.draw(21);
		}
	}

	private void updateHelp(int phase) {
		if (phase == 0) {
			setSoftKeys(2, -1, false);
			frameCounter2 = 1;
			elapsedTime = 0L;
			animating = true;
			Menu.setItems(-1, helpIds, helpIds.length);
			Menu.setLayout(-1, 21, 0);
			lastPointerY = 2;
		}
		if (phase == 1) {
			if (checkFlags(1, 3332)) {
				playSound(20, 1);
			}
			Menu.handleInput();
			if (checkFlags(1, 49184)) {
				playSound(12, 1);
				saveProgress(1);
				level = 4;
				// Confirm and back both go to 13; only confirm saves.
				duration = 13;
			} else if (checkFlags(1, 65536)) {
				playSound(21, 1);
				level = 4;
				duration = 13;
			}
			updateTransition(true);
		}
		if (phase == 2) {
			if (!animating && !MathUtil.needsRepaint) {
				return;
			}
			MathUtil.drawImage(MathUtil.graphics, MathUtil.getBackground(), 0, 0, 20);
			MathUtil.setColor(0);
			MathUtil.fillRect(MathUtil.graphics, 0, ScreenSize.height - 18, ScreenSize.width, 18);
			spriteSets[5].setPalette(0);
			Menu.draw(21);
		}
	}

	private void updateGameplay(int phase) {
		if (phase == 0) {
			setSoftKeys(-1, -1, false);
			frameCounter2 = 1;
			elapsedTime = 0L;
			animating = true;
			lastPointerY = 2;
			Menu.setItems(3, gridTable, 3);
			Menu.setLayout(3, 6, 0);
			// The cursor restarts on the first item only when arriving from scene 17.
			if (lastScene == 17) {
				Menu.selectedIndex = 0;
			}
			// Channel 0 is stopped unless it is playing sound 21.
			if (Entity.isChannelPlaying(0) && Entity.getChannelSound(0) != 21) {
				Entity.stopChannel(0);
			}
		}
		if (phase == 3) {
			Menu.savedIndices[3] = Menu.selectedIndex;
			flagP = false;
		}
		if (phase == 1) {
			// pendingExit marks an answered confirmation: currentTextId says which question was
			// shown, and only a keyRepeat of 1 acts on it. Any other answer does nothing this
			// frame, and the menu runs again on the next.
			if (pendingExit) {
				pendingExit = false;
				elapsedTime = 0L;
				frameCounter2 = 1;
				if (currentTextId == 53 && keyRepeat == 1) {
					bannerShown = false;
					Actor.isFrozen = false;
					Actor.aiming = false;
					// dying is cleared only when the current difficulty maps to 4 in hitTable.
					if (hitTable[difficulty] == 4) {
						Actor.dying = false;
					}
					holdTicks = 2;
					duration = 6;
					setPendingState(4);
					return;
				}
				if (currentTextId == 14 && keyRepeat == 1) {
					stopAllSounds();
					GloftMAHE.instance.destroyApp(true);
					return;
				}
				if (currentTextId == 16 && keyRepeat == 1) {
					loadSave(true);
					duration = 17;
					setPendingState(17);
					return;
				}
			} else {
				if (checkFlags(1, 3332)) {
					playSound(20, 1);
				}
				Menu.navigate(true);
				if (checkFlags(1, 49184)) {
					if ((Menu.entries[Menu.selectedIndex] & 0xFFFFFFF) == 51) {
						level = 4;
						duration = 17;
					} else if ((Menu.entries[Menu.selectedIndex] & 0xFFFFFFF) == 52) {
						// Items 52, 38 and 43 open confirmations 16, 53 and 14, whose answers are
						// handled through pendingExit on a later frame.
						level = 2;
						flagV = true;
						showConfirm(16, 0, true);
					} else if ((Menu.entries[Menu.selectedIndex] & 0xFFFFFFF) == 40) {
						level = 4;
						duration = 13;
					} else if ((Menu.entries[Menu.selectedIndex] & 0xFFFFFFF) == 41) {
						level = 4;
						duration = 16;
					} else if ((Menu.entries[Menu.selectedIndex] & 0xFFFFFFF) == 38) {
						level = 2;
						flagV = true;
						showConfirm(53, 0, true);
					} else if ((Menu.entries[Menu.selectedIndex] & 0xFFFFFFF) == 43) {
						level = 2;
						flagV = true;
						showConfirm(14, 0, true);
					}
					// Item 51 plays the back sound; every other confirmed item plays the select
					// sound.
					if ((Menu.entries[Menu.selectedIndex] & 0xFFFFFFF) == 51) {
						playSound(21, 1);
					} else {
						playSound(12, 1);
					}
				} else if (checkFlags(1, 65536)) {
					playSound(21, 1);
					level = 4;
					duration = 17;
				}
				updateTransition(true);
			}
		}
		if (phase == 2) {
			if (!animating && !MathUtil.needsRepaint) {
				return;
			}
			MathUtil.clearScreen();
			MathUtil.fillBackground(0, 0, 400, 240, 0, 12102574, 32);
			if (active2) {
				// The dialog is laid out again only when its cached key, 32 plus the selection, no
				// longer matches.
				if (lastPointerX != 32 + menuSelection) {
					layoutDialog(menuSelection);
				}
				if (flagV) {
					drawDialog(70, menuSelection, keyRepeat, true, currentText);
				}
			} else if (overlayId == -1) {
				Menu.draw(6);
			}
			if (!active2) {
				spriteSets[9].getFrameWidth(spriteSets[9].getFrameIndex(0, 0));
				int frameHeight = spriteSets[9].getFrameHeight(spriteSets[9].getFrameIndex(0, 0));
				int itemTop = Menu.getItemY(6, 1);
				int itemX = Menu.getItemX(6, 1);
				int menuHeight = Menu.getItemY(6, 3) - itemTop;
				int arrowWidth = spriteSets[9].getFrameWidth(spriteSets[9].getFrameIndex(11, 0));
				int arrowHeight = spriteSets[9].getFrameHeight(spriteSets[9].getFrameIndex(11, 0));
				// The two half-width terms cancel, so the arrows sit at the item's x. The up arrow
				// is one arrow height above the first item, e.g. 10 pixels above for a height of
				// 10. The down arrow is 2.5 frame heights plus the menu span below that item.
				int arrowX = itemX - (arrowWidth >> 1) + (arrowWidth >> 1);
				int upArrowY = itemTop - (arrowHeight << 1) + arrowHeight;
				int downArrowY = itemTop + frameHeight * 2 + menuHeight + (frameHeight >> 1);
				// Scroll arrows: pressed frame while the key is held, blinking otherwise
				if (displayCanvas.isKeyDown(2)) {
					spriteSets[9].drawFrame(MathUtil.graphics, 15, 0, arrowX, upArrowY, 0);
				} else if (currentTextId != 16 && currentTextId != 53 || keyRepeat != 1) {
					spriteSets[9].drawFrame(MathUtil.graphics, 11, frameCounter % 8 < 4 ? 0 : 1, arrowX, upArrowY, 0);
				}
				if (displayCanvas.isKeyDown(8)) {
					spriteSets[9].drawFrame(MathUtil.graphics, 16, 0, arrowX, downArrowY, 0);
				} else {
					// In that pending case keyRepeat is reset to 0 and painting stops before the
					// down arrow is drawn.
					if ((currentTextId == 16 || currentTextId == 53) && keyRepeat == 1) {
						keyRepeat = 0;
						return;
					}
					spriteSets[9].drawFrame(MathUtil.graphics, 12, frameCounter % 8 < 4 ? 0 : 1, arrowX, downArrowY, 0);
				}
			}
		}
	}
}
