/*
 * Runs a set of menu and message screens for the game and keeps the player's progress in the "MC2"
 * record. Each screen method takes a mode number: 0 sets the screen up, 1 handles input, 2 draws,
 * and 3 or 4 run on leaving. The screens share static state such as the item list, cursor, text
 * and redraw flags. Input handlers change screen by setting nextState and inputMode or by calling
 * setPendingIndex. When drawHeader is true, a screen draws its fixed parts once between
 * pushOffscreen and popOffscreen; after that, each frame calls drawOffscreen and then draws only
 * the parts that change.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameScreen2 extends GameCanvas
{
	
	private static boolean firstLaunch = true;
	public static boolean needsRedraw;
	public static int currentLevel;
	public static int menuOffset;
	private static boolean isOnline;
	private static int dialogSlot;
	
	private static boolean gameFinished;
	private static boolean hasSave;
	private static int unlockedCount;
	private static int score;
	private static boolean canPlay;
	private static int difficulty;
	private static int extraFlagB;
	private static int levelIndex;
	private static int[] levelCache;
	private static int menuIndex;
	private static int dialogId;
	private static int dialogResult;
	private static String loadedPath;
	private static String currentText;
	private static byte[] fileBuffer;
	private static short[] textLines;
	private static int[] flagBytes;
	private static int[] flagShorts;
	static int heldKeys;
	private static int cursorIndex;
	private static int inputMode;
	
	public static int frame;
	private static int fireState;
	
	private static int[] levelChain;
	/**
	 * lastKeyMask, prevSelection and confirmMode hold the selection arguments that restoreMenu
	 * puts back after it draws the overlay.
	 */
	private static int lastKeyMask = -1;
	private static int prevSelection = -1;
	private static boolean canScroll;
	
	private static boolean hasBonus;
	
	public static Sprite2[] sprites;
	private static boolean allLevelsDone;
	private static int levelCount[];
	private static boolean[] flags;
	
	private static boolean backgroundLoaded;
	private static Image[] frameImages;
	private static boolean animFlag;
	private static boolean busy;
	
	
	/**
	 * Item ids for the options menu; runOptionsMenu removes 30 until allLevelsDone is set.
	 */
	private static int[] menuIdsB = new int[]{
		28,
		29,
		30,
	};
	
	static boolean busy2;
	private static int animFrame3;
	private static int frameCount2;
	private static int selectionY;
	private static boolean dirtyHeader;
	private static boolean dialogAnswered;
	private static boolean dirty;
	private static boolean busyFlag3;
	
	private static Player music;
	
	private static int nextState;
	
	private static boolean drawHeader;
	
	private static int cursor;
	private static int scrollOffset;
	private static int baseY;
	
	/**
	 * In each item code the low 28 bits are the string id and bit 31 flags the item. Flagged items
	 * get palette 2 and a marker, and the exact code 41 gets palette 3 and sets highlightRow.
	 */
	private static int[] itemCodes = new int[20];
	private static int itemCount;
	
	private static boolean hasFocus;
	private static int busyCount;
	private static int highlightRow = -1;
	private static boolean hideText;
	private static boolean hideColor;
	private static boolean busyFlag;
	
	private static int[] actionKeys = new int[] {
		34, 47, 36, 41, 19,
		37, 38, 39, 40
	};
	private static boolean inSubmenu;
	
	private static int[] customNames;

	private static boolean confirmMode = false;
	/**
	 * Slot 2 keeps the level-menu cursor when that screen is left in mode 3.
	 */
	private static int[] history = new int[9];

	private static void drawItemList(int x, int y, boolean flag, boolean flag1)
	{
		// The cursor is saved here and restored at the end, because during a header pass
		// (drawHeader) it is set to -1 so that no row is drawn as selected into the cached image.
		int origCursor = cursor;
			highlightRow = -1;
		
		if (drawHeader)
			cursor = -1;

		// Scroll arrows appear only when there are more items (baseY) than visible rows
		// (cursorIndex).
		if (baseY > cursorIndex)
		{

			// Draw scroll arrows up and down
			sprites[11].drawFrame(GameCanvas.offscreen, 5, 64, y - sprites[11].frameHeight(5) * 3 / 2 + 29, 0);
			sprites[11].drawFrame(GameCanvas.offscreen, 6, 64, y + cursorIndex * 20 + sprites[11].frameHeight(5) / 2 + 14, 0);
		}
		
		String str = "";
		
		// Draws min(baseY, cursorIndex) rows, 20 pixels apart; with baseY 0 the loop does not run,
		// so the modulo below never divides by zero.
		for (int i = 0; i < ((baseY < cursorIndex) ? baseY : cursorIndex); i++)
		{
			// The slot index wraps around the list. For example, with baseY 5, cursorIndex 3 and
			// scrollOffset 4, the rows show slots 4, 0 and 1.
			int slot = (scrollOffset + i) % baseY;
			if (slot >= 0)
			{
				// The name and palette are set only when the flags ask for text to be drawn, so a
				// pass that draws only markers keeps the previous palette.
				if (!flag || flag1)
				{
					
					if (customNames != null)
					str = GameCanvas.getString(itemCodes[slot] & 0xfffffff);
					else
					str = GameCanvas.getString(itemCount) + " " + (slot + 1);
					
					// Item names are shown in upper case
					str = str.toUpperCase();
					sprites[7].setText(str);
					if (itemCodes[slot] == 41)
					{
						sprites[7].setPalette(3);
						highlightRow = i + 1;
					}
					else if ((itemCodes[slot] & 0x80000000) == Integer.MIN_VALUE)
					{
						sprites[7].setPalette(2);
					}
					else if (!busyFlag)
					{
						sprites[7].setPalette(0);
					}
				}
				
				// Items 218 and 184 replace the uppercased name with their label plus string 10
				// when inSubmenu or canPlay is set, and string 11 when it is not; this suffix text
				// is not uppercased.
				if ((itemCodes[slot] & 0xfffffff) == 218)
				{
					if (inSubmenu)
						str = GameCanvas.getString(218) + ": " + GameCanvas.getString(10);
					else
						str = GameCanvas.getString(218) + ": " + GameCanvas.getString(11);
				} else if ((itemCodes[slot] & 0xfffffff) == 184) {
					if (canPlay)
						str = GameCanvas.getString(184) + ": " + GameCanvas.getString(10);
					else
						str = GameCanvas.getString(184) + ": " + GameCanvas.getString(11);
				}

				// The compare uses the slot index, not the row index, so the highlight follows the
				// item when the list has scrolled.
				boolean sel = (cursor == slot);

				// Highlight the selected item
				if (sel)
				{
					sprites[7].setPalette(5);
					sprites[11].drawFrame(GameCanvas.offscreen, 16, 64, y + i * 20 + 21, 0);
				}
				else if ((flag || flag1))
				{
					sprites[7].setPalette(0);

					// Mark flagged items
					if ((itemCodes[slot] & 0x80000000) == Integer.MIN_VALUE && sprites[10] != null)
						sprites[10].drawFrame(GameCanvas.offscreen, 4, 158, y + i * 20 + 19, 0);
				}

				// Draw the item text
				if (!flag || flag1)
				{
					sprites[7].drawString(GameCanvas.offscreen, str, x, y + i * 20 + 19, 0x3);
				}
				
			}
		}

	cursor = origCursor;
	}

	
	private static void drawHighlight()
	{
		if (gameFinished)
			return;
		
		// A highlight is drawn only when the last item list pass found item code 41 (highlightRow
		// set) and the marker image is loaded.
		if (highlightRow == -1 || frameImages[0] == null)
			return;
		
		captureState();
		// Only a 21x7 strip around the marked row is redrawn. highlightRow is the row plus one, so
		// the first row gives y = 38 + 20 = 58.
		GameCanvas.clipArea(2, 38 + highlightRow * 20 - 3, 21, 7);
		drawScene();

		// Uses itemCodes[cursor], so the selection bar is drawn again only when the cursor itself
		// is on item 41.
		if (itemCodes[cursor] == 41)
			sprites[11].drawFrame(GameCanvas.offscreen, 16, 64, 38 + highlightRow * 20, 0);
		
		// Blinking marker
		if (isBlinkPhase())
		{
			GameCanvas.drawImage(frameImages[0], 2, 38 + highlightRow * 20, 0x6);
		}

		restoreState();
	}
	
	private static void showMessage2(int id, int result, boolean online)
	{
		// fireState 1 marks a dialog that asks for a choice; tick takes the answer keys only then,
		// and restoreMenu reads it together with isOnline.
		fireState = 1;
		isOnline = online;
		dialogId = id;
		
		loadedPath = GameCanvas.getString(id);
		dialogResult = result;
		// The text is wrapped to width 98, and the line count from that wrap becomes dialogSlot,
		// which sets where the option buttons go.
		currentText = sprites[7].wrapText(loadedPath, 98);
		sprites[7].setText(currentText);
		dialogSlot = Sprite2.getLineCount();
		sprites[7].setPalette(0);
		textLines = sprites[7].splitLines(currentText, 108, 0);
		needsRedraw = true;
	}
	
	private static void restoreMenu()
	{
		int mask = lastKeyMask;
		int prev = prevSelection;
		boolean confirm = confirmMode;
		// Changes the selection settings only while drawOverlay runs, then puts back the values
		// saved in lastKeyMask, prevSelection and confirmMode.
		if (fireState == 1)
		{
			if (isOnline)
			{
				setSelection(2, 0, confirm);
			}
			else
			{
				setSelection(-1, 0, false);
			}
		}
		else
		{
			setSelection(-1, 1, confirm);
		}
		drawOverlay();
		setSelection(prev, mask, confirm);
	}
	
	public static final String getText(int id)
	{
		return GameCanvas.getString(id);
	}

	/**
	 * Record layout: byte 0 is the validity marker 1, byte 1 is hasFocus, byte 2 is menuOffset and
	 * byte 3 is allLevelsDone. The short at 4 is currentLevel and the short at 6 is the last
	 * unlocked chain entry. From byte 8 come the flagBytes, and from SaveLayout.shortsOffset come
	 * three shorts per flag byte. The byte at SaveLayout.finishedOffset is gameFinished.
	 */
	private static void saveSettings(int i)
	{
		switch (i)
		{
			// Only case 0 writes the marker byte, which is why loadSettings calls it when it
			// creates a new record.
			case 0:
				GameCanvas.putByte(fileBuffer, 0, (byte) 0x01);
				GameCanvas.putShort(fileBuffer, 4, (short) currentLevel);
				// Needs unlockedCount of at least 1, otherwise the index is -1.
				GameCanvas.putShort(fileBuffer, 6, (short) levelChain[unlockedCount - 1]);
				GameCanvas.putByte(fileBuffer, 1, (byte) (hasFocus ? 1 : 0));
				GameCanvas.putByte(fileBuffer, 2, (byte) menuOffset);
				GameCanvas.putByte(fileBuffer, SaveLayout.finishedOffset, (byte) (gameFinished ? 1 : 0));
				break;
			case 1:
				GameCanvas.putByte(fileBuffer, 1, (byte) (hasFocus ? 1 : 0));
				GameCanvas.putByte(fileBuffer, 2, (byte) menuOffset);
				GameCanvas.putByte(fileBuffer, 3, (byte) (allLevelsDone ? 1 : 0));
				break;
			case 2:
			case 3:
				GameCanvas.putShort(fileBuffer, 4, (short) currentLevel);
				GameCanvas.putByte(fileBuffer, 3, (byte) (allLevelsDone ? 1 : 0));
				GameCanvas.putByte(fileBuffer, 2, (byte) menuOffset);
				GameCanvas.putShort(fileBuffer, 6, (short) levelChain[unlockedCount - 1]);
				for (int j = 0; j < flagBytes.length; j++)
				{
					GameCanvas.putByte(fileBuffer, j + 8, (byte) flagBytes[j]);
				}

				for (int k = 0; k < flagBytes.length * 3; k++)
				{
					GameCanvas.putShort(fileBuffer, SaveLayout.shortsOffset + (k << 1), (short) flagShorts[k]);
				}
				break;
		}
		// A save that fails is ignored; the progress stays in memory only.
		try
		{
			GameCanvas.saveRecord("MC2", fileBuffer);
		}
		catch (Exception _ex)
		{
		}
	}

	private static void loadSettings()
	{
		fileBuffer = null;
		try
		{
			fileBuffer = GameCanvas.loadRecord("MC2");
		}
		catch (Exception _ex)
		{
		}

		// A missing or short record, or one without marker 1, is replaced by a zeroed buffer of
		// SaveLayout.size and written back through case 0. In that case the fields in memory keep
		// their current values.
		if (fileBuffer == null || fileBuffer.length < SaveLayout.size || fileBuffer[0] != 1)
		{
			if (fileBuffer == null)
			{
				fileBuffer = new byte[SaveLayout.size];
			}
			else if (fileBuffer.length < SaveLayout.size || fileBuffer[0] != 1)
			{
				fileBuffer = null;
				fileBuffer = new byte[SaveLayout.size];
			}
			for (int i = 0; i < SaveLayout.size; i++)
			{
				fileBuffer[i] = 0;
			}
			saveSettings(0);
		} else {
			currentLevel = GameCanvas.getShort(fileBuffer, 4);
			// The stored level is clamped to the last valid index of levelCount.
			if (currentLevel >= levelCount.length)
				currentLevel = levelCount.length - 1;
	
			levelIndex = currentLevel;
	
			// The stored short at 6 is used as an index into levelChain. If it holds 2, the flags
			// for levelChain[0] to levelChain[2] are set and unlockedCount becomes 1 +
			// levelChain[2].
			for (int i = 0; i < levelChain.length; i++)
			{
				if (i <= GameCanvas.getShort(fileBuffer, 6))
					flags[levelChain[i]] = true;
			}
			unlockedCount = 1 + levelChain[GameCanvas.getShort(fileBuffer, 6)];
	
			menuOffset = GameCanvas.getByte(fileBuffer, 2);
	
			allLevelsDone = GameCanvas.getByte(fileBuffer, 3) == 1;
	
			for (int j = 0; j < flagBytes.length; j++)
			{
				flagBytes[j] = GameCanvas.getByte(fileBuffer, j + 8);
			}
	
			for (int k = 0; k < flagBytes.length * 3; k++)
			{
				flagShorts[k] = GameCanvas.getShort(fileBuffer, SaveLayout.shortsOffset + (k << 1));
			}
			gameFinished = GameCanvas.getByte(fileBuffer, SaveLayout.finishedOffset) == 1;
		}
	}

	private static void resetSettings()
	{
		currentLevel = 0;
		score = 0;
		unlockedCount = 1;
		hasSave = false;
		menuOffset = 0;
		// The flag at index 0 is never cleared. allLevelsDone and gameFinished are left as they
		// are, so callers reset them and save on their own.
		for (int i = 1; i < flags.length; i++)
		{
			flags[i] = false;
		}
		for (int i = 0; i < flagBytes.length; i++)
		{
			flagBytes[i] = 0;
		}

		for (int j = 0; j < flagBytes.length * 3; j++)
		{
			flagShorts[j] = 0;
		}
	}

	private static void ensurePanelLoaded()
	{
		// The panel sprite is created once from pack "/6", and the pack is closed straight after.
		// onCommand clears the slot so that the sprite can be loaded again later.
		if (sprites[14] == null)
		{
			GameCanvas.openPack("/6");
			sprites[14] = createSprite(7, 3, true, true);
			GameCanvas.closePack();
		}
	}

	private static void onEnter(int mode)
	{
		if (mode == 0)
		{
			releaseResources();
			setSelection(-1, -1, false);
			int code = 12;
			String text;
			MessageScreen.show(text = GameCanvas.getString(code), 0);
			// Marks the game as finished and saves at once with case 0, so the finished flag is
			// written even if the player quits on this message.
			gameFinished = true;
			saveSettings(0);
			stopSound();
		}
		if (mode == 1)
		{
			// Map the held keys to a key code
			int gameKey = 0;
			// Held key bits map to one code, and the first matching test wins. For example, if
			// bits 0x10000 and 0x1010 are both held, the code is 26.
			if ((heldKeys & 0x10000) != 0)
				gameKey = 26;
			else if ((heldKeys & 0x1010) != 0)
				gameKey = 23;
			else if ((heldKeys & 0x2040) != 0)
				gameKey = 24;
			else if ((heldKeys & 0x404) != 0)
				gameKey = 21;
			else if ((heldKeys & 0x900) != 0)
				gameKey = 32;
			else if ((heldKeys & 0x8000) != 0 || (heldKeys & 0x4020) != 0)
				gameKey = 25;
			// When the message screen reports it is done, the screen goes on to state 6 through
			// pending index 4.
			if (MessageScreen.handleKey(gameKey))
			{
				nextState = 6;
				menuIndex = 4;
				setPendingIndex(4);
			}
		}
		if (mode == 2)
		{
			MessageScreen.draw(GameCanvas.offscreen);
		}
	}

	private static void onCommand(int mode)
	{
		if (mode == 0)
		{
			rebuildChannels();
			// Dropping the panel sprite frees it; ensurePanelLoaded creates it again the next time
			// it is needed.
			if (sprites[14] != null)
			{
				sprites[14] = null;
			}
			needsRedraw = true;
			setSelection(-1, 0, false);
		}
		if (mode == 1 && wasKeyPressed(0x4020))
		{
			setPendingIndex(22);
		}
		if (mode == 2)
		{
			 drawScene();

			GameCanvas.setColor(-1);

			int code = 61;
			String text;
			String str = text = GameCanvas.getString(code);
			sprites[7].setPalette(0);
			sprites[7].drawLines(GameCanvas.offscreen, str, sprites[6].splitLines(str, 108, 200), 64, 64, 0, 4, 3);

			// The prompt under the text blinks, drawn 48 pixels below the centre only in the blink
			// phase.
			if (isBlinkPhase())
				sprites[6].drawString(GameCanvas.offscreen, GameCanvas.getString(13), 64, 64 + 48, 3);
		}
	}
	
	private void runLevelMenu(int mode)
	{
		if (mode == 0)
		{
			busyFlag3 = false;
			setItems(2, levelCache, levelCache.length);
			// The item that resets progress (43) is hidden while at most one level is unlocked.
			if (unlockedCount <= 1)
			{
				removeItem(43, true);
			}
			setSelection(2, 0, false);
			needsRedraw = true;
			setScrollOffset(baseY);
			drawHeader = true;
		}
		if (mode == 3)
		{
			history[2] = cursor;
			hasBonus = false;
		}
		if (mode == 4)
		{
			dialogResult = 0;
		}
		if (mode == 1)
		{
			// Music starts once per visit: busyFlag3 stops a retry every frame. It starts only
			// when sound is enabled and the player is missing or not in state 400, which is
			// STARTED in the media API.
			if (!backgroundLoaded && !busyFlag3 && canPlay)
			{
				if (music == null || (music != null && music.getState() != 400))
				{
					busyFlag3 = true;
					playAsync(0, 1);
				}
			}
			if (dialogAnswered)
			{
				dialogAnswered = false;
				// Runs after the reset dialog (45) is answered with choice 1. It wipes progress
				// and saves it with case 3, then shows message 46 as plain text (dialogId -1) with
				// no buttons. It also removes the reset item and puts the cursor on the first
				// item.
				if (dialogId == 45 && dialogResult == 1)
				{
					resetSettings();
					allLevelsDone = false;
					saveSettings(3);
					int code = 46;
					String text;
					String str = text = GameCanvas.getString(code);
					fireState = 0;
					dialogId = -1;
					loadedPath = str;
					currentText = sprites[7].wrapText(loadedPath, 98);
					sprites[7].setText(currentText);
					dialogSlot = Sprite2.getLineCount();
					needsRedraw = true;
					busyFlag = true;
					removeItem(43, true);
					cursor = 0;
				}
				hasBonus = false;
			} else {
				if (wasKeyPressed(3332))
				{
					playAsync(16, 0x1);
				}
				moveSelection();
				if (wasKeyPressed(49184))
				{
					int code = 15;
					playAsync(code, 0x1);
					// Choosing item 43 opens a yes/no dialog and sets hasBonus, so that Back then
					// goes to state 8 instead of state 6.
					if ((itemCodes[cursor] & 0xfffffff) == 43)
					{
						inputMode = 2;
						showMessage2(45, 0, true);
						extraFlagB = 8;
						hasBonus = true;
					}
					else if ((itemCodes[cursor] & 0xfffffff) == 9)
					{
						inputMode = 4;
						nextState = 10;
						difficulty = 1;
					}
					else if ((itemCodes[cursor] & 0xfffffff) == 27)
					{
						inputMode = 4;
						nextState = 11;
						extraFlagB = 8;
					}
				}
				else if (wasKeyPressed(65536))
				{
					int code = 14;
					playAsync(code, 0x1);
					inputMode = 4;
					if (hasBonus)
					{
						nextState = 8;
					}
					else
					{
						nextState = 6;
					}
				}
			}
			handleCommand(true);
		}
		if (mode == 2)
		{
			// Nothing is drawn unless something changed or the canvas was paused, which may have
			// lost the screen contents.
			if (!needsRedraw && !GameCanvas.paused)
			{
				return;
			}
			if (drawHeader)
			{
				pushOffscreen();
				drawScene();
				if (busyFlag)
				{
					if (dialogId == -1)
					{
						textLines = sprites[7].splitLines(currentText, 108, 0);
						sprites[7].setPalette(0);
						sprites[7].drawLines(GameCanvas.offscreen, currentText, textLines, 64, 68, 0, 999, 17);
					}
					else
					{
						// The dialog's selection row is moved only when the line count changed,
						// that is when selectionY is not 12 + dialogSlot.
						if (selectionY != 12 + dialogSlot)
						{
							setSelectionY(dialogSlot);
						}
						// Button 0 is chosen when dialogResult is 1, else button 1. The cached
						// pass uses false and the per-frame pass below uses true.
						drawOptionButton(24, 28, dialogSlot, dialogResult == 1 ? 0 : 1, false, currentText);
					}
				}
				else
				{
					sprites[7].drawString(GameCanvas.offscreen, GameCanvas.getString(37), 5, 10, 0x6);
					showMessage(64, 38, true);
				}
				popOffscreen();
				drawHeader = false;
			}
			drawOffscreen();
			if (busyFlag)
			{
				drawOptionButton(24, 28, dialogSlot, dialogResult == 1 ? 0 : 1, true, currentText);
			}
			else
			{
				showMessage(64, 38, false);
			}
			needsRedraw = false;
		}
	}

	private static void runVersionMenu(int mode)
	{
		if (mode == 0)
		{
			busyFlag3 = false;

			setSelection(2, -1, false);

			int code = 97;
			String str = GameCanvas.getString(code);
			currentText = str;
			// The version string from the application descriptor is put into text 97.
			currentText = GameCanvas.insertParam(str, GameCanvas.midlet.getAppProperty("MIDlet-Version"));
			textLines = sprites[6].splitLines(currentText, 123, 0);
			animFrame3 = 0;
			// frameCount2 is the last page index. If textLines[0] is 20, it is 2, so the pages
			// start at offsets 0, 9 and 18 and the counter shows 1/3 to 3/3.
			frameCount2 = (textLines[0] - 1) / 9;
			needsRedraw = true;
			drawHeader = true;
		}
		if (mode == 1)
		{
			if (!backgroundLoaded && !busyFlag3 && canPlay)
			{
				if (music == null || (music != null && music.getState() != 400))
				{
					busyFlag3 = true;
					playAsync(0, 1);
				}
			}
			if (wasKeyPressed(4112))
			{
				// The scroll sound plays only when there is more than one page.
				if (frameCount2 > 0)
				{
					playAsync(16, 1);
				}
				drawHeader = true;
				needsRedraw = true;
				// Paging wraps around: going back from the first page shows the last one, and
				// going forward from the last shows the first.
				animFrame3--;
				if (animFrame3 < 0)
					animFrame3 = frameCount2;
			}
			else if (wasKeyPressed(8256))
			{
				if (frameCount2 > 0)
				{
					playAsync(16, 1);
				}
				drawHeader = true;
				needsRedraw = true;
				animFrame3++;
				if (animFrame3 > frameCount2)
					animFrame3 = 0;
			}
			else if (wasKeyPressed(65536))
			{
				playAsync(14, 1);
				setPendingIndex(6);
			}
			handleCommand(true);
		}
		if (mode == 2)
		{
			if (!needsRedraw && !GameCanvas.paused)
			{
				return;
			}
			if (drawHeader)
			{
				drawHeader = false;
				pushOffscreen();
				drawScene();
				// The text is split again on each header pass, because drawLines uses the
				// textLines from this split.
				textLines = sprites[6].splitLines(currentText, 123, 0);
				sprites[7].drawString(GameCanvas.offscreen, GameCanvas.getString(38), 5, 10, 0x6);
				sprites[6].setPalette(0);
				sprites[6].setSpacing(1);
				sprites[6].drawLines(GameCanvas.offscreen, currentText, textLines, 64, 64, animFrame3 * 9, 9, 3);
				if (frameCount2 > 0)
				{
					sprites[7].drawString(GameCanvas.offscreen, "" + (animFrame3 + 1) + "/" + (frameCount2 + 1), 64, 113, 3);
					sprites[11].drawFrame(GameCanvas.offscreen, 13, 90, 118, 3);
					sprites[11].drawFrame(GameCanvas.offscreen, 12, 38, 118, 3);
				}
				popOffscreen();
				needsRedraw = false;
			}
			drawOffscreen();
		}
		if (mode == 3)
		{
			animFrame3 = 0;
		}
	}

	/**
	 * Shows the same version pages as runVersionMenu but draws the whole screen on every redraw
	 * without the cached image, and Back goes to pending index 12 instead of 6.
	 */
	private static void runSimpleMenu(int mode)
	{
		if (mode == 0)
		{
			setSelection(2, -1, false);
			int code = 97;
			String str = GameCanvas.getString(code);
			currentText = str;
			currentText = GameCanvas.insertParam(str, GameCanvas.midlet.getAppProperty("MIDlet-Version"));
			textLines = sprites[6].splitLines(currentText, 123, 0);
			frameCount2 = (textLines[0] - 1) / 9;
			animFrame3 = 0;
			needsRedraw = true;
		}
		if (mode == 1)
		{
			if (wasKeyPressed(4112))
			{
				if (frameCount2 > 0)
				{
					playAsync(16, 1);
				}
				needsRedraw = true;
				animFrame3--;
				if (animFrame3 < 0)
					animFrame3 = frameCount2;
			}
			else if (wasKeyPressed(8256))
			{
				if (frameCount2 > 0)
				{
					playAsync(16, 1);
				}
				needsRedraw = true;
				animFrame3++;
				if (animFrame3 > frameCount2)
					animFrame3 = 0;
			}
			else if (wasKeyPressed(65536))
			{
				playAsync(14, 1);
				setPendingIndex(12);
			}
			handleCommand(true);
		}
		if (mode == 2)
		{
			if (!needsRedraw && !GameCanvas.paused)
			{
				return;
			}
			if (GameCanvas.getBackground() != null)
				GameCanvas.offscreen.drawImage(GameCanvas.getBackground(), 0, 0, 0);

			// Clear the screen
			GameCanvas.setColor(10538479);
			GameCanvas.fillRect(GameCanvas.offscreen, 0, 0, 128, 128);

			// Draw the menu
			drawScene();
			// The draw pass splits at width 123, the same width the page count was worked out
			// from.
			textLines = sprites[6].splitLines(currentText, 123, 0);
			sprites[7].drawString(GameCanvas.offscreen, GameCanvas.getString(38), 5, 10, 0x6);
			sprites[6].drawLines(GameCanvas.offscreen, currentText, textLines, 64, 64, animFrame3 * 9, 9, 3);
			if (frameCount2 > 0)
			{
				sprites[7].drawString(GameCanvas.offscreen, "" + (animFrame3 + 1) + "/" + (frameCount2 + 1), 64, 113, 3);
			}
			needsRedraw = false;

			// Arrows
			if (frameCount2 > 0)
			{
				sprites[11].drawFrame(GameCanvas.offscreen, 12, 34, 118, 3);
				sprites[11].drawFrame(GameCanvas.offscreen, 13, 94, 118, 3);
			}

			needsRedraw = false;
		}
	}

	private void runOptionsMenu(int mode)
	{
		if (mode == 0)
		{
			setItems(-1, menuIdsB, 3);
			if (!allLevelsDone)
			{
				removeItem(30, false);
			}
			// The cursor starts on the choice saved in menuOffset.
			cursor = menuOffset;
			setSelection(2, 0, false);

			needsRedraw = true;
			setScrollOffset(baseY);
			drawHeader = true;
		}
		if (mode == 1)
		{
			moveSelection();
			if (wasKeyPressed(3332))
			{
				playAsync(16, 0x1);
			}
			if (wasKeyPressed(49184))
			{
				// The chosen index is saved as menuOffset and written with save case 1.
				menuOffset = cursor;
				inputMode = 4;
				// extraFlagB is 8 when the level menu opened this screen, so confirming returns to
				// state 8. Otherwise the flow goes on to state 17, and extraFlagB becomes 11 for
				// the next Back.
				if (extraFlagB == 8)
				{
					nextState = 8;
				}
				else
				{
					inputMode = 0;
					nextState = 17;
					menuIndex = 1;
					extraFlagB = 11;
					setPendingIndex(4);
				}
				saveSettings(1);
			}
			else if (wasKeyPressed(65536))
			{
				playAsync(14, 1);
				inputMode = 4;
				// Back returns to whichever state extraFlagB names.
				nextState = extraFlagB;
			}
			handleCommand(true);
		}
		if (mode == 2)
		{
			if (!needsRedraw && !GameCanvas.paused)
			{
				return;
			}
			if (drawHeader)
			{
				pushOffscreen();
				drawScene();
				sprites[7].drawString(GameCanvas.offscreen, GameCanvas.getString(27), 5, 10, 0x6);
				showMessage(64, 38, true);
				popOffscreen();
				drawHeader = false;
			}
			drawOffscreen();
			showMessage(64, 38, false);
			needsRedraw = false;
		}
	}
}
