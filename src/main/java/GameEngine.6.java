/*
 * Runs a set of menu screens, each a handler that takes an event code: 0 sets the screen up, 1
 * runs one frame of input logic, 2 paints, 3 stores the list cursor in listMenu.slotStarts and 4
 * clears deviceVariant. All state is static and shared between handlers. A handler asks for a
 * screen change by setting phase to 4 with nextScreen, or by calling queueLevel. mpMax records
 * which screen to return to. A yes/no prompt is opened with beginSelection; its answer comes back
 * through gameOver, selectedIndex and deviceVariant and is read on the next logic frame. The page
 * viewers share initPaging, scrollPages and drawPageIndicator, which move through wrapped text
 * page by page.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Every member is static, so all screen handlers read and write one shared set of menu state.
 */
public final class GameEngine extends MathUtil {
    public static Entity currentDialog;
    static boolean dirty;
    /**
     * Main-menu painting stops after the header unless this is -1.
     */
    private static int pendingState;
    private static boolean dimScreen;
    private static boolean initPending;
    private static int elapsedTime;
    private static boolean inMenu;
    public static Song[] sprites;
    public static MediaEngine camera;
private static String currentText;
private static int fadeDirection;

    /**
     * Set back to 0 on each screen init and whenever a prompt answer is handled.
     */
    private static long elapsedTicks;

    private static short[] textWidths;
    private static boolean needsRedraw;
    private static int mode;
    /**
     * Target screen id; handlers set it together with phase = 4.
     */
    private static int nextScreen;
    private static boolean confirmed;
    private static boolean fadeDone;
    private static int[] flags = new int[55];
    private static boolean clipped;
    public static int phase;
    /**
     * Chooses which setting the toggle menu edits: 1 is hasSound, 2 is musicEnabled, 3 is
     * soundEnabled.
     */
    private static int hpMax;
    /**
     * Screen to come back to. The options menu returns here on back, and only a value of 8 stops
     * its confirm from starting a game.
     */
    private static int mpMax;
    private static int[] keyCodes2;
    private static int[] armorIds;
    public static final int[] actionCodes;
    private static int[] loadMenuItems;
    private static boolean gameWon;
    private static boolean gameOver;
    private static int deviceType;
    private static int selectedIndex;
private static String menuLabel;

    private static int deviceVariant;
    private static int brightness;
    private static boolean helpOpened;
    private static int dialogTarget;
    private static int lastMode;
    private static int cursorY;
    public static boolean soundEnabled;
    private static boolean cheatActive;
    private static boolean featureSix;

    /**
     * Key masks of the first main-menu key sequence; paletteIndex counts how many have been
     * matched in a row.
     */
    private static int[]      hitboxSizes;
    /**
     * Key masks of the second key sequence, matched in order and tracked by downKeyIndex.
     */
    private static int[] downKeyCodes;
    private static int paletteIndex;
    private static int downKeyIndex;
    private static boolean fullVersion;
    /**
     * Main-menu sub-state: 0 while menuWidget plays its intro, 1 once the menu accepts input.
     */
    private static int dialogIndex;

    private static MediaEngine menuWidget;
    private static int pageIndex;
    private static int pageCount;
    /**
     * Page size, in the units returned by wrapText, and the step for animTick. initPaging divides
     * by it, so it must be nonzero first.
     */
    private static int fadeLevel;
    /**
     * Offset into the current text that drawWrapped starts from; always a multiple of fadeLevel.
     */
    private static int animTick;

    /**
     * First wrapText value for each page-viewer text, from text id 100 upward.
     */
    private static int[] columnWidths;
    private static int pageListIndex;
    private static boolean exitRequested;
    public static boolean gameOver2;
    private static int savedLevel;
    public static int currentLevel;
    public static int gameMode;
    private static boolean completedAll;
    public static int[] mapSize;
    public static final int[] levelTable;
    public static int lives2;
    static int frameCount2;
    public static int spawnCount;
    private static boolean fadeDone2;
    private static boolean bannerShown;


    private static int currentWorld;
    private static boolean hasSound;
    private static boolean musicEnabled;

    /**
     * Splash screen: on a matching key it plays sound 15 and queues screen 26; otherwise it only
     * paints.
     */
    private static void runSplash(int event){ // 0 - init, 1 - logic, 2 - paint
		if(event == 0){
			setScrollState(-1,-1, false);
		}
		if(event == 1)
		{
			if(checkFlags(1, 16416))
			{
				startSound(15, 1);
				queueLevel(26);
			}
		}
		if(event == 2){
			listMenu.drawHeader(8, 0, 0, 0);
			MathUtil.setColor(0xFFFFFFFF);
			String textPress = MathUtil.getText(64);
			sprites[5].setAlignment(0);
			sprites[5].drawWrapped(MathUtil.screenGraphics,  textPress, sprites[5].wrapText(textPress,
			220, 0), 120, 160, 0, 100 , Graphics.VCENTER | Graphics.HCENTER);
			// Text 13 is drawn only in the blink phase, so the prompt flashes.
			if(isBlinkPhase())
			{
				sprites[5].setAlignment(3);
				sprites[5].drawString(MathUtil.screenGraphics, MathUtil.getText(13), 120, 295, Graphics.VCENTER | Graphics.HCENTER);
			}
		}
	}
private void runMainMenu(int event){ // 0 - init, 1 - logic, 2 - paint
		if(event == 0){
			// Once set, fullVersion stays true; currentWorld above 1 also switches it on.
			fullVersion = fullVersion || currentWorld > 1;
			setScrollState(-1,0, false);
			fadeDirection = 1;
			elapsedTicks = 0;
			needsRedraw = true;
			// Centres the dialog vertically around 110. For example, a dialogTarget of 64 gives
			// cursorY 78.
			cursorY = 110 - (dialogTarget >> 1);
			lastMode = 2;
			startSound(0, 0);
			listMenu.setItems(0, keyCodes2, 10);
			// Exactly one of items 50 and 37 stays, depending on fullVersion.
			if( !fullVersion )
			{
				listMenu.removeItem(50, true);
			}
			if( fullVersion )
			{
				listMenu.removeItem(37, true);
			}
			// Without a d-pad, item 44 is removed and page layout 4 is used instead of 5.
			if( !platform.hasDpad() )
			{
				listMenu.removeItem(44, true);
			}
			if( platform.hasDpad() )
			{
				listMenu.loadPage(0, 5, 0);
			}
			else
			{
				listMenu.loadPage(0, 4, 0);
			}
			// menuWidget and camera are created only the first time and then reused. The intro
			// track starts only on that first creation.
			if(menuWidget == null){
				menuWidget = new MediaEngine(sprites[14], 120, 160);
				menuWidget.startTrack(5, 1);
			}
			// Reset on every init, so input is ignored again until menuWidget reports finished.
			dialogIndex = 0;
			if(camera == null){
				camera = new MediaEngine(sprites[9], 0, 0);
				camera.startTrack(3, -1);
			}
		}
		if(event == 3)
		{
			listMenu.slotStarts[0] = listMenu.selectedIndex;
		}
		if(event == 4)
		{
			deviceVariant = 0;
		}
		if(event == 1){
			if(dialogIndex == 0){
				if(menuWidget.isFinished())
					dialogIndex = 1;
			}else{
				// A prompt answer is consumed once. Its effect depends on which prompt was shown
				// (selectedIndex) and only acts when deviceVariant is 1.
				if( gameOver )
				{
					gameOver = false;
					elapsedTicks = 0;
					fadeDirection = 1;
					if( selectedIndex == 14 && deviceVariant == 1 )
					{
						quit();
						return;
					}
					if( selectedIndex == 17 && deviceVariant == 1 )
					{
						// Confirming prompt 17 resets level state, saves with argument 3 and heads
						// to screen 11, which returns to 6.
						phase = 4;
						nextScreen = 11;
						mpMax = 6;
						resetLevelState();
						saveProgress(3);
						listMenu.slotStarts[1] = 0;
						fadeDirection = -1;
					}
				}
				else
				{
					// two key sequences; completing the first skips the second
					codeCheck:
					{
						// If the expected mask is matched, progress moves on; if checkFlags is
						// false for it, progress drops back to 0. Completing the first sequence
						// sets phase 2 and breaks out, so the second sequence is not checked that
						// frame.
						if(checkFlags(1, hitboxSizes[paletteIndex]))
						{
							paletteIndex = paletteIndex + 1;
							if( paletteIndex == hitboxSizes.length ) 
							{
								paletteIndex = 0;
								phase = 2;
								break codeCheck;
							}
						}
						else
						{
							paletteIndex = 0;
						}
						if(checkFlags(1, downKeyCodes[downKeyIndex]))
						{
							downKeyIndex = downKeyIndex + 1;
							if( downKeyIndex == downKeyCodes.length ) 
							{
								downKeyIndex = 0;
								phase = 2;
							}
						}
						else
						{
							downKeyIndex = 0;
						}
					}
					int selectedId = listMenu.getSelectedId();
					if( checkFlags(1, 49184) )
					{
						startSound(15, 1);
						// In the full version, a new game first asks prompt 17. Otherwise it goes
						// straight to screen 11 at level 0.
						if( selectedId == 39 )
						{
							gameOver2 = false;
							helpOpened = true;
							if( fullVersion )
							{
								phase = 2;
								beginSelection(17, 0, true);
								return;
							}
							phase = 4;
							nextScreen = 11;
							mpMax = 6;
							fadeDirection = 0;
							currentLevel = 0;
							listMenu.slotStarts[1] = 0;
							return;
						}
						if( selectedId == 50 )
						{
							gameOver2 = false;
							nextScreen = 17;
							mode = 1;
							queueLevel(4);
							// Keeps the continue level inside levelTable. For example, with 10
							// entries a savedLevel of 12 becomes 9.
							if( savedLevel >= levelTable.length )
							{
								savedLevel = levelTable.length - 1;
							}
							currentLevel = savedLevel;
							return;
						}
						if( selectedId == 40 )
						{
							phase = 4;
							nextScreen = 8;
							mpMax = 6;
							listMenu.slotStarts[2] = 0;
							return;
						}
						if( selectedId == 41 )
						{
							phase = 4;
							nextScreen = 15;
							return;
						}
						if( selectedId == 42 )
						{
							phase = 4;
							nextScreen = 18;
							return;
						}
						if( selectedId == 43 )
						{
							helpOpened = true;
							phase = 2;
							beginSelection(14, 0, true);
							return;
						}
						if( selectedId == 19 )
						{
							phase = 4;
							nextScreen = 7;
							return;
						}
						if( selectedId == 37 )
						{
							currentLevel = 0;
							gameOver2 = true;
							nextScreen = 17;
							mode = 1;
							queueLevel(4);
							return;
						}
						if( selectedId == 44 )
						{
							queueLevel(26);
						}
						// Every confirm returns early, even for an id not handled above, so
						// navigate and updateFade do not run on that frame.
						return;
					}
					if( checkFlags(1, 15700) )
					{
						startSound(26, 1);
					}
					listMenu.navigate(true);
				}
				updateFade(true);
			}
		}
		if(event == 2){
			// During the intro the widget is drawn and fed the pressed keys until it finishes.
			if(dialogIndex == 0){
				listMenu.drawHeader(2, 0, 0, 0);
				listMenu.updatePage(17);
				menuWidget.render();
				sprites[14].drawFrame(MathUtil.screenGraphics, 45, 0, 238, 2, 0);
				listMenu.updatePage(3);
				menuWidget.advance(MathUtil.pressedKeys);
			}else{
				// Skips painting unless a redraw was requested or the surface is ready.
				if(!needsRedraw && !MathUtil.surfaceReady)
					return;
				listMenu.drawHeader(2, 0, 0, 0);
				if(pendingState != -1)
					return;
				if(gameWon){
					fillTint(0x70000000);
					cursorY = 110 - (dialogTarget >> 1);
					// initSlide runs again whenever dialogTarget no longer equals 32 + brightness.
					if( dialogTarget != 32 + brightness )
					{
						initSlide(brightness);
					}
					if(helpOpened){
						updateDialog(cursorY,  brightness,(deviceVariant == 1) ? 0 : 1 , true, currentText);
					}
				}
				else
				{
					if( platform.hasDpad() )
					{
						listMenu.updatePage(5);
					} 
					else
					{
						listMenu.updatePage(4);
					}
					listMenu.updatePage(3);
					sprites[14].drawFrame(MathUtil.screenGraphics, 45, 0, 238, 2, 0);
				}
			}
		}
	}
	private void runLoadMenu(int event){
		if(event == 0){
			setScrollState(2,0, false);
			fadeDirection = 1;
			elapsedTicks = 0;
			needsRedraw = true;
			listMenu.setItems(2, loadMenuItems, loadMenuItems.length);
			// Item 46 is shown only in the full version.
			if( !fullVersion )
			{
				listMenu.removeItem(46, true);
			}
			listMenu.loadPage(2, 19, 0);
			lastMode = 2;
		}
		if(event == 3)
		{
			listMenu.slotStarts[2] = listMenu.selectedIndex;
		}
		if(event == 4)
		{
			deviceVariant = 0;
		}
		if(event == 1){
			if( gameOver )
			{
				gameOver = false;
				elapsedTicks = 0;
				fadeDirection = 1;
				// Confirming prompt 48 wipes progress, clears completedAll and saves. It then
				// shows text 49 as a plain message (selectedIndex -1), wrapped to 160, and drops
				// item 46 from the list and viewport.
				if( selectedIndex == 48 && deviceVariant == 1 )
				{
					resetLevelState();
					completedAll = false;
					saveProgress(3);
					String continueText = MathUtil.getText(49);
					deviceType = 0;
					selectedIndex = -1;
					menuLabel = continueText;
					currentText = sprites[5].wrapString(menuLabel, 160);
					sprites[5].setText(currentText);
					brightness = Song.getSelection();
					needsRedraw = true;
					gameWon = true;
					listMenu.removeItem(46, true);
					listMenu.setViewport(2, loadMenuItems.length);
				}
			}
			else
			{
				if( checkFlags(1, 3332) )
				{
					startSound(26, 1);
				}
				listMenu.pollNavigation();
				if( checkFlags(1, 49184) )
				{
					// The 0xfffffff mask removes the top four bits of an item entry so only its id
					// is compared.
					if( (listMenu.itemList[listMenu.selectedIndex] & 0xfffffff) == 46 )
					{
						phase = 2;
						helpOpened = true;
						beginSelection(48, 0, true);
					}
					else if( (listMenu.itemList[listMenu.selectedIndex] & 0xfffffff) == 9 )
					{
						phase = 4;
						nextScreen = 22;
						mpMax = 8;
					}
					else if( (listMenu.itemList[listMenu.selectedIndex] & 0xfffffff) == 47 )
					{
						soundEnabled = !soundEnabled;
						if(soundEnabled)
							playSound(300);
						saveProgress(1);
					}
					else if( (listMenu.itemList[listMenu.selectedIndex] & 0xfffffff) == 30 )
					{
						phase = 4;
						nextScreen = 11;
						mpMax = 8;
					}
					// The confirm sound plays after any selection, including one with no matching
					// id.
					startSound(15, 1);
				}
				else if( checkFlags(1, 65536) )
				{
					startSound(27, 1);
					phase = 4;
					nextScreen = 6;
				}
			}
			updateFade(true);
		}
		if(event == 2){
			if(!needsRedraw && !MathUtil.surfaceReady)
				return;
			initGame();
			if(gameWon){
				fillTint(0x70000000);
				// A selectedIndex of -1 marks a plain message with a flashing prompt; any other
				// value draws the prompt dialog.
				if(selectedIndex == -1)
				{
					textWidths = sprites[5].wrapText(currentText, 300, 0);
					sprites[5].setAlignment(0);
					sprites[5].drawWrapped(MathUtil.screenGraphics, currentText, textWidths, 120, 170, 0, 999 , Graphics.TOP | Graphics.HCENTER);
					if(isBlinkPhase())
					{
						sprites[5].setAlignment(3);
						sprites[5].drawString(MathUtil.screenGraphics, MathUtil.getText(13), 120, 295, Graphics.HCENTER | Graphics.BOTTOM);
					}
				}
				else
				{
					if( dialogTarget != 32 + brightness )
					{
						initSlide(brightness);
					}
					if(helpOpened){
						updateDialog(70,  brightness,(deviceVariant == 1) ? 0 : 1 , true, currentText);
					}
				}
			}
			else
			{
				listMenu.drawLabel(40, 3, Graphics.HCENTER, 0, 0);
				listMenu.updatePage(19);
			}
		}
	}
	/**
	 * A reduced copy of the load menu without items 46 and 30. Back leads to 12 and item 9 opens
	 * 23, returning to 13.
	 */
	private void runHelpScreen(int event){
		if(event == 0){
			setScrollState(2,0, false);
			fadeDirection = 1;
			elapsedTicks = 0;
			needsRedraw = true;
			listMenu.setItems(2, loadMenuItems, loadMenuItems.length);
			listMenu.loadPage(2, 19, 0);
			listMenu.removeItem(46, true);
			listMenu.removeItem(30, true);
			lastMode = 2;
			// The cursor is put back on the first entry after the removals.
			listMenu.selectedIndex = 0;
		}
		if(event == 3)
		{
			listMenu.slotStarts[2] = listMenu.selectedIndex;
		}
		if(event == 1){
			if( checkFlags(1, 3332) )
			{
				startSound(26, 1);
			}
			listMenu.pollNavigation();
			if( checkFlags(1, 49184) )
			{
				if( (listMenu.itemList[listMenu.selectedIndex] & 0xfffffff) == 9 )
				{
					phase = 4;
					nextScreen = 23;
					mpMax = 13;
				}
				else if( (listMenu.itemList[listMenu.selectedIndex] & 0xfffffff) == 47 )
				{
					soundEnabled = !soundEnabled;
					if(soundEnabled)
						playSound(300);
					saveProgress(1);
				}
				startSound(15, 1);
			}
			else if( checkFlags(1, 65536) )
			{
				startSound(27, 1);
				phase = 4;
				nextScreen = 12;
			}
			updateFade(true);
		}
		if(event == 2){
			if(!needsRedraw && !MathUtil.surfaceReady)
				return;
			MathUtil.drawImage(MathUtil.screenGraphics, getBackdrop(), 0, 0, Graphics.TOP | Graphics.LEFT);
			MathUtil.setColor(0);
			// Draws an 18-pixel black band along the bottom edge over the backdrop.
			MathUtil.fillBand(MathUtil.screenGraphics, 0, ScreenSize.height - 18, ScreenSize.width, 18);
			sprites[5].setAlignment(0);
			listMenu.drawLabel(40, 3, Graphics.HCENTER, 0, 0);
			listMenu.updatePage(19);
		}
	}
	/**
	 * Only one text (id 100) is measured, since columnWidths has length 1.
	 */
	private static void initPaging(){
		pageIndex = 0;
		pageListIndex = 0;
		animTick = 0;
		pageCount = 0;
		columnWidths = new int[1];
		for(int i = 0; i < columnWidths.length; i++){
			textWidths = sprites[4].wrapText(MathUtil.getText(i + 100), getScreenWidth() - 20, 0);
			columnWidths[i] = textWidths[0];
			// Rounds up to whole pages. For example, a width of 25 with fadeLevel 10 gives 2 + 1 =
			// 3 pages.
			pageCount += (columnWidths[i] / fadeLevel) + (columnWidths[i] % fadeLevel != 0 ? 1 : 0);
		}
	}
	private static void scrollPages(){
		// Forward paging: the counter wraps to 0 and animTick moves by one page. When it reaches
		// the text width, the next text starts at 0. With width 25 and step 10, animTick goes 0,
		// 10, 20, then back to 0.
		if(checkFlags(1, 8256)){
			startSound(26, 1);
			if(++pageIndex >= pageCount)
				pageIndex = 0;
			if((animTick += fadeLevel) >= columnWidths[pageListIndex]){
				pageListIndex++;
				animTick = 0;
				if(pageListIndex >= columnWidths.length)
					pageListIndex = 0;
			}
		}else if(checkFlags(1, 4112)){
			startSound(26, 1);
			if(--pageIndex < 0)
				pageIndex = pageCount - 1;
			// Backward paging: within a text it steps back one page. From offset 0 it jumps to the
			// last page of the previous text, or of text 0 when already on the first text.
			if(animTick != 0){
				animTick -= fadeLevel;
			}else{
				if(columnWidths[pageListIndex > 0 ? pageListIndex - 1 : 0] > fadeLevel){
					int remainder = columnWidths[pageListIndex > 0 ? pageListIndex - 1 : 0] % fadeLevel;
					// The last page starts at width minus the remainder, or minus a full page when
					// the width divides evenly. For example, width 25 with step 10 gives 20, and
					// width 30 also gives 20.
					animTick = columnWidths[pageListIndex > 0 ? pageListIndex - 1 : 0] - (remainder != 0 ? remainder : fadeLevel);
				}else{
					animTick = 0;
				}
				if(--pageListIndex < 0)
					pageListIndex = 0;
			}
			// Guard that keeps the offset from ever going negative.
			if(animTick < 0){
				animTick = 0;
				if(--pageListIndex < 0)
					pageListIndex = 0;
			}
		}
		// Refreshed every frame, even with no key pressed, so the draw step always uses the
		// current text.
		currentText = MathUtil.getText(100 + pageListIndex);
	}

	private static void drawPageIndicator(){
		// draw label
		textWidths = sprites[4].wrapText(currentText, getScreenWidth() - 20, 0);
		// Draws only one page: the wrapped text from animTick onward, limited by fadeLevel.
		sprites[4].drawWrapped(MathUtil.screenGraphics, currentText, textWidths, getScreenWidth() >> 1, getScreenHeight() >> 1, animTick, fadeLevel, Graphics.VCENTER | Graphics.HCENTER);
		// draw current page and number of pages
		sprites[4].drawString(MathUtil.screenGraphics, "" + (pageIndex + 1) + "/" + pageCount, getScreenWidth() >> 1, getScreenHeight() - 10, Graphics.VCENTER | Graphics.HCENTER);
		MathUtil.setColor(0xFFFFFFFF);
		// Two drawWipe calls at x 96 and 144, either side of the centred counter.
		drawWipe(96, getScreenHeight() - 10, 2, 5);
		drawWipe(144, getScreenHeight() - 10, 3, 5);
	}

	/**
	 * Page viewer reached from the load menu; back queues screen 6.
	 */
	private void runPageViewer(int event){
		if(event == 0){
			initPaging();
			setScrollState(2,-1, false);
			fadeDirection = 1;
			elapsedTicks = 0;
			needsRedraw = true;
		}
		if(event == 1){
			if( checkFlags(1, 65536) )
			{
				startSound(27, 1);
				queueLevel(6);
			}
			scrollPages();
			updateFade(true);
		}
		if(event == 2){
			if(!needsRedraw && !MathUtil.surfaceReady)
				return;
			initGame();
			MathUtil.setBackColor(0x80000000);
			// A translucent fill covers the full 240 by 320 area before the text is drawn.
			MathUtil.fillRect(MathUtil.screenGraphics, 0, 0, 240, 320);
			// draw page indicator and label
			drawPageIndicator();
			listMenu.drawLabelUpper(41, 3, Graphics.HCENTER, 0, 0);
			sprites[4].setAlignment(0);
			sprites[4].setSpacing(-1);
		}
	}
	/**
	 * Same pager as runPageViewer but reached from the help screen. It also polls list navigation,
	 * and back queues 12.
	 */
	private void runPageViewerMenu(int event){
		if(event == 0){
			initPaging();
			setScrollState(2,-1, false);
			fadeDirection = 1;
			elapsedTicks = 0;
			needsRedraw = true;
		}
		if(event == 1){
			listMenu.pollNavigation();
			if( checkFlags(1, 65536) )
			{
				startSound(27, 1);
				queueLevel(12);
			}
			scrollPages();
			updateFade(true);
		}
		if(event == 2){
			if(!needsRedraw && !MathUtil.surfaceReady)
				return;
			MathUtil.drawImage(MathUtil.screenGraphics, getBackdrop(), 0, 0, Graphics.TOP | Graphics.LEFT);
			initGame();

			MathUtil.setBackColor(0x80000000);
			MathUtil.fillRect(MathUtil.screenGraphics, 0, 0, 240, 320);
			MathUtil.setColor(0);
			MathUtil.fillBand(MathUtil.screenGraphics, 0, ScreenSize.height - 18, ScreenSize.width, 18);
			listMenu.drawLabelUpper(41, 3, Graphics.HCENTER, 0, 0);
			sprites[4].setAlignment(0);
			sprites[4].setSpacing(-1);
			drawPageIndicator();
		}
	}
	
	private void runOptionsMenu(int event){ // 0 - init, 1 - logic, 2 - paint
		if(event == 0){
			setScrollState(2,0, false);
			fadeDirection = 1;
			elapsedTicks = 0;
			needsRedraw = true;
			listMenu.setItems(-1, actionCodes, actionCodes.length);
			listMenu.loadPage(-1, 20, 0);
			// The cursor starts on the stored gameMode row, and item 33 is listed only after
			// completedAll is set.
			listMenu.selectedIndex = gameMode;
			if( !completedAll )
			{
				listMenu.removeItem(33, false);
			}
			lastMode = 2;
		}
		if(event == 1){
			if( checkFlags(1, 3332) )
			{
				startSound(26, 1);
			}
			listMenu.pollNavigation();
			if( checkFlags(1, 49184) )
			{
				// The chosen row index is stored directly as gameMode.
				gameMode = listMenu.selectedIndex;
				startSound(15, 1);
				phase = 4;
				if( mpMax == 8 )
				{
					nextScreen = 8;
				}
				else
				{
					// When mpMax is not 8, confirming starts play: phase 0 replaces the 4 set just
					// above, and the menu queues screen 4 with 11 as the return point.
					phase = 0;
					nextScreen = 17;
					mode = 1;
					mpMax = 11;
					queueLevel(4);
				}
				saveProgress(1);
			}
			else if( checkFlags(1, 65536) )
			{
				startSound(27, 1);
				phase = 4;
				// Back returns to whichever screen opened this menu.
				nextScreen = mpMax;
			}
			updateFade(true);
		}
		if(event == 2){
			if(!needsRedraw && !MathUtil.surfaceReady)
				return;
			initGame();
			listMenu.drawLabel(30, 3, Graphics.HCENTER, 0, 0);
			listMenu.updatePage(20);
		}
	}
	private void runToggleMenu(int event){ // 0 - init, 1 - logic, 2 - paint
		if(event == 0){
			setScrollState(2,0, false);
			fadeDirection = 1;
			elapsedTicks = 0;
			needsRedraw = true;
			listMenu.setItems(-1, armorIds, armorIds.length);
			listMenu.loadPage(-1, 21, 0);
			lastMode = 2;
			// Preselects row 0 if the chosen setting is on, and row 1 if it is off.
			switch(hpMax)
			{
					case 1:
							if(hasSound)
							{
									listMenu.selectedIndex = 0;
							}
							else
							{
									listMenu.selectedIndex = 1;
							}
							break;
					case 2:
							if(musicEnabled)
							{
									listMenu.selectedIndex = 0;
							}
							else
							{
									listMenu.selectedIndex = 1;
							}
							break;
					case 3:
							if(soundEnabled)
							{
									listMenu.selectedIndex = 0;
							}
							else
							{
									listMenu.selectedIndex = 1;
							}
							break;
			}
		}
		if(event == 1){
			if( checkFlags(1, 3332) )
			{
				startSound(26, 1);
			}
			listMenu.pollNavigation();
			if( checkFlags(1, 49184) )
			{
				// Item 10 turns the setting on and item 11 turns it off. Either way the choice is
				// saved and the menu returns to screen 8.
				if( (listMenu.itemList[listMenu.selectedIndex] & 0xfffffff) == 10 )
				{
					switch(hpMax)
					{
							case 1:
									hasSound = true;
									startSound(0, 0);
									break;
							case 2:
									musicEnabled = true;
									startSound(26, 1);
									break;
							case 3:
									soundEnabled = true;
									playSound(300);
									break;
					}
				}
				else if( (listMenu.itemList[listMenu.selectedIndex] & 0xfffffff) == 11 )
				{
					switch(hpMax)
					{
							case 1:
									hasSound = false;
									stopSoundChannel(0);
									break;
							case 2:
									musicEnabled = false;
									stopExtraSounds();
									break;
							case 3:
									soundEnabled = false;
									break;
					}
				}
				startSound(15, 1);
				saveProgress(1);
				phase = 4;
				nextScreen = 8;
				
			}
			else if( checkFlags(1, 65536) )
			{
				startSound(27, 1);
				phase = 4;
				nextScreen = 8;
			}
			updateFade(true);
		}
		if(event == 2){
			if(!needsRedraw && !MathUtil.surfaceReady)
				return;
			initGame();
			// The title text id depends on which setting hpMax selects.
			switch(hpMax)
			{
				case 1:
					listMenu.drawLabel(183, 3, Graphics.HCENTER, 0, 0);
					break;
				case 2:
					listMenu.drawLabel(184, 3, Graphics.HCENTER, 0, 0);
					break;
				case 3:
					listMenu.drawLabel(47, 3, Graphics.HCENTER, 0, 0);
					break;
			}
			listMenu.updatePage(21);
		}
	}
   
}
