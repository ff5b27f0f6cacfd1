/**
 * Turns touch events into key presses and releases for the game by testing the touch point against
 * screen-specific sets of on-screen buttons, menu markers and drag items. touchDown, touchDrag and
 * touchUp only store the point and set the shared touchState: 2 for down, 0 for drag, 1 for up and
 * -1 for no touch. The work happens in update, which must run once per frame after those calls.
 * When World.screen or the dialog flag changes, update wipes the layout and builds the new
 * screen's one. Each frame it then runs hitTestButtons, hitMarker and updateItems as that screen
 * needs, and passes the resulting key codes to the game through pressKey and releaseKey; a tap is
 * pressed in one update and released in the next through the pendingRelease queue, while a delayed
 * tap waits out a frame countdown during which update does nothing else.
 */
public final class InputHandler {
  /**
   * Number of touchDown calls since the last update, which zeroes it at its end; a positive count
   * at touch-up tells hitTestButtons that the press and the release both arrived within one frame.
   */
  private int actionCount;
  private int dragCount;
  /**
   * Screen value the current layout was built for, and the value the per-screen switch in update
   * uses; it starts at -1, so the first update rebuilds unless World.screen is itself -1.
   */
  private int lastMode;
  /**
   * World.dialogOpen as 1 or 0 at the last rebuild, so a dialog opening or closing on the same
   * screen also rebuilds the layout.
   */
  private int lastSub;
  private int lastPending;
  /**
   * True only during the update call that saw the screen or dialog change; each screen case builds
   * its regions, markers and items only on that call.
   */
  private boolean stateChanged;
  /**
   * One flag per button row (14 rows); queueRelease sets it and the next update releases that
   * row's key code, so the game sees a tap as down across one frame boundary.
   */
  private boolean[] pendingRelease;
  private boolean hasPendingRelease;
  /**
   * While true, update counts down delayFrames and returns at once, so no hit testing or layout
   * change happens until the delayed key fires.
   */
  private boolean delayActive;
  /**
   * Frames left in the delay countdown, also read by isBlinkOn; -1 when no countdown has run or
   * after one has fired.
   */
  private int delayFrames;
  /**
   * 1 fires the button row in delayButton using delayFlags and delayValue; 2 fires the marker key
   * code in pendingButton.
   */
  private int delayType;
  private boolean sceneReady;
    // each row: x, y, width, height, key code, state, kind, press delay
    private int[][] buttons;
  /**
   * Row index of the button whose tap is being delayed.
   */
  private int delayButton;
  private int delayValue;
  /**
   * Bit 0x1 resets the touch, 0x2 writes delayValue into the row's state and 0x4 queues the key's
   * release; the hit tests always set 7 with value 1, so a delayed tap ends the same way as an
   * immediate one.
   */
  private int delayFlags;
  /**
   * Row most recently tapped or touched; with focusTimer it keeps isPressed true for a row that
   * has already returned to state 1.
   */
  private int focusButton;
  private int focusTimer;
  /**
   * Set while a touch down or drag is on a menu marker, and cleared when the touch is released
   * over that same marker.
   */
  public static boolean isPressing;
  /**
   * Number of markers in use, capped at 20 by addMarker to fit the 100-int array.
   */
  private int markerCount;
  // five ints per marker: x, y, width, height, key code
  private int[] markers;
  /**
   * Value hitMarker found under the last down or drag, -1 if none; a release fires only when it
   * lands on this same value.
   */
  private int lastMarker;
  /**
   * Frames to hold back a marker tap, 0 to fire at once; clearMarkers zeroes it, so screen cases
   * set it after laying out markers.
   */
  private int pendingDelay;
  /**
   * Key code taken from the marker for a type-2 delayed press.
   */
  private int pendingButton;
    // six ints per item: id, x, y, width, height, flags
    private int[] items;
  /**
   * Rows used in items, at most 20; registerItem sets flag bits 0x1 and 0x2, updateItems needs
   * both to test a row, and bit 0x4 marks the row the touch is on.
   */
  private int itemCount;
  /**
   * touchState seen by the last updateItems call that had a touch; set to -1 once the 0x4 bits
   * have been cleared after the touch ended, so that clearing runs once.
   */
  private int lastHitGroup;
  /**
   * Last touch point copied in by updateItems; anchorX and anchorY hold the point where the
   * current drag over an item began.
   */
  private int touchX;
  private int anchorX;
  private int touchY;
  private int anchorY;
  /**
   * Array index of the item under a down or drag this frame, -1 otherwise; update compares it with
   * currentItem to notice a change of item.
   */
  private int hitIndex;
  private int currentItem;
  /**
   * Id, not index, of the item a touch was released over this frame, -1 otherwise; update only
   * checks it for being non-negative.
   */
  private int pendingItem;
  /**
   * Offset of the touch from the drag anchor, or -9999 when no drag is under way; callers must
   * exclude -9999 because it also passes tests such as < -80 or < 0.
   */
  private int dragDx;
  private int dragDy;
  /**
   * True while the joystick touch sits in its dead zone, that is while directionKey returns -9999;
   * set by updateBinding and read by updateItems.
   */
  private boolean holdStarted;
  /**
   * System.currentTimeMillis when the current hold began, 0 when no hold is being timed.
   */
  private long holdStart;
  /**
   * Set when a down or drag touches item 991; cleared when a touch is released over that item.
   */
  private boolean overlayHit;
  /**
   * Code last passed to pressKey or picked by the 3x3 grid, -1 at start; pressKey releases it
   * before pressing a different key.
   */
  private int lastKey;
  /**
   * Number of updateItems calls since a touch was last released over an item.
   */
  private int idleTicks;
  /**
   * hudShowA and hudShowB choose whether updateHud shows row 12 and row 13; hudWide gives row 12
   * its alternative place near the top left.
   */
  private boolean hudShowA;
  private boolean hudShowB;
  private boolean hudWide;
    /**
     * Twelve direction codes in four groups of three, one group per folded quadrant, indexed by
     * directionKey's sector 0, 3, 6 or 9 plus 0 to 2.
     */
    private static int[] angleKeys;
  /**
   * Turns the joystick binding on; inside this class only the screen-17 case sets it true, and
   * every screen change sets it false.
   */
  public static boolean hudActive;
  /**
   * Direction code found for the joystick touch this frame: -1 for none, -9999 for the dead zone.
   */
  private static int heldKey;
  /**
   * Direction code the binding has currently pressed, -1 if none.
   */
  private static int prevKey;
  /**
   * updateBinding works only at 0 and releaseHeld taps a key only when it is not 0; the static
   * block sets -1 and the screen-17 case sets 0.
   */
  private static int bindMode;
    private static boolean bindFlag;
    /**
     * World given to the first getInstance call; pressKey and releaseKey cast it to MainCanvas to
     * deliver key events.
     */
    private static World game;
    /**
     * -1 no touch, 2 touch down, 0 drag, 1 release; shared by every hit test and reset to -1 once
     * a handler has acted on the touch.
     */
    private static int touchState;
    private static InputHandler instance;
    /**
     * Last touch point in screen coordinates, or -9999 when there is no touch, which keeps a
     * cleared point outside every region.
     */
    private int touchXpos;
    private int touchYpos;

    /**
     * Stores a touch-down for the next update. TouchTrail.down gets touchXpos and touchYpos as
     * they were before this event, since the fields are overwritten only after that call, while
     * World.touchAt gets the new point.
     */
    final void touchDown(final int px, final int py) {
        TouchTrail.down(this.touchXpos, this.touchYpos);
        final int[] point = pair(px, py);
        final int nx = point[0];
        final int ny = point[1];
        this.touchXpos = nx;
        this.touchYpos = ny;
        // State 2 fires kind-2 buttons, starts holding kind-0 buttons and only highlights kind-1
        // buttons and markers.
        touchState = 2;
        ++this.actionCount;
        InputHandler.game.touchAt(this.touchXpos, this.touchYpos);
    }

    /**
     * Moves the touch and sets state 0, so held buttons and highlights follow the finger without
     * firing taps.
     */
    final void touchDrag(final int px, final int py) {
        TouchTrail.drag(this.touchXpos, this.touchYpos);
        final int[] point = pair(px, py);
        final int nx = point[0];
        final int ny = point[1];
        this.touchXpos = nx;
        this.touchYpos = ny;
        touchState = 0;
        // Counted like actionCount and zeroed at the end of update.
        ++this.dragCount;
    }

    /**
     * Stores a release; state 1 is what kind-0 and kind-1 buttons and markers fire on, and it
     * stays 1 across frames until one of the handlers resets it.
     */
    final void touchUp(final int px, final int py) {
        TouchTrail.up(this.touchXpos, this.touchYpos);
        final int[] point = pair(px, py);
        final int nx = point[0];
        final int ny = point[1];
        this.touchXpos = nx;
        this.touchYpos = ny;
        touchState = 1;
    }

    /**
     * -9999 lies outside every region, and state -1 makes hitTestButtons, hitMarker and
     * updateItems skip the touch.
     */
    private void resetTouch() {
        this.touchXpos = -9999;
        this.touchYpos = -9999;
        touchState = -1;
    }

    /**
     * Per-frame step, in this order: the delay countdown (and nothing else while it runs),
     * releases queued last frame, change detection with a full reset, the current screen's layout
     * and hit tests, the joystick binding, and finally the counter reset.
     */
    public final void update() {
        if (this.delayActive) {
            // Example: delayFrames 4 counts 3, 2, 1, 0, -1, so the key fires on the fifth update,
            // and that update still returns before any hit test.
            --this.delayFrames;
            if (this.delayFrames < 0) {
                this.delayActive = false;
                if (this.delayType == 1) {
                    final int held = this.delayButton;
                    this.pressKey(this.buttons[held][4]);
                    // With the hit tests' flags of 7 and value 1, the touch is reset, the row goes
                    // back to state 1 and its release is queued for the next update.
                    if ((this.delayFlags & 0x1) != 0x0) {
                        this.resetTouch();
                    }
                    if ((this.delayFlags & 0x2) != 0x0) {
                        this.buttons[held][5] = this.delayValue;
                    }
                    if ((this.delayFlags & 0x4) != 0x0) {
                        this.queueRelease(this.buttons[held][4]);
                    }
                }
                else if (this.delayType == 2) {
                    // A marker tap fires its key code and queues the release in the same way.
                    this.pressKey(this.pendingButton);
                    this.queueRelease(this.pendingButton);
                }
            }
            return;
        }
        // These releases were queued on an earlier update; setting touchState to -1 also ends a
        // release touch that is still at 1, so it cannot fire a second time.
        if (this.hasPendingRelease) {
            this.hasPendingRelease = false;
            for (int i = 0; i < 14; ++i) {
                if (this.pendingRelease[i]) {
                    releaseKey(this.buttons[i][4]);
                    touchState = -1;
                    this.pendingRelease[i] = false;
                }
            }
        }
        final int worldMode = World.screen;
        final int flag = World.dialogOpen ? 1 : 0;
        // lastPending is set to -1 wherever it is written, so in practice only a screen change or
        // a dialog change triggers a rebuild.
        final boolean changed = worldMode != this.lastMode || -1 != this.lastPending || flag != this.lastSub;
        if (changed) {
            this.lastMode = worldMode;
            this.lastSub = flag;
            this.lastPending = -1;
        }
        this.stateChanged = changed;
        if (this.stateChanged) {
            this.resetTouch();
            this.clearMarkers();
            // Every column except the key code in column 4 goes to 0, so position, state, kind and
            // delay are wiped and every row is inactive until the new screen sets it.
            for (int i = 0; i < this.buttons.length; ++i) {
                for (int j = 0; j < this.buttons[i].length; ++j) {
                    if (j != 4) {
                        this.buttons[i][j] = 0;
                    }
                }
            }
            // Forgets all drag items; markers were cleared just above.
            this.itemCount = 0;
            MainCanvas.resetKeys();
            // Cases that do not set the HUD flags again leave both false, so their updateHud call
            // hides rows 12 and 13.
            this.setHudFlags(false, false);
            for (int i = 0; i < this.buttons.length; ++i) {
                this.clearState(i);
            }
            InputHandler.hudActive = false;
        }
        // lastMode now equals World.screen; each case builds its layout only when stateChanged is
        // set and runs its hit tests every frame.
        switch (this.lastMode) {
            case 3: {
                if (this.stateChanged) {
                    this.sceneReady = false;
                    if (World.dialogOpen) {
                        World.dialogChoice = -1;
                        final int width = World.sprites[9].frameWidth(World.sprites[9].frameIndex(0, 0));
                        final int height = World.sprites[9].frameHeight(World.sprites[9].frameIndex(0, 0));
                        // Two markers side by side around x 200, centred on y 127; example: a
                        // 60x40 frame gives markers at (130,107) and (200,107), with a 10-pixel
                        // gap between x 190 and 200.
                        this.layoutGrid(2, 200 - (width + 10), 127 - (height >> 1), width, height, width + 10, 0, 53);
                        // Set after layoutGrid because its clearMarkers zeroes pendingDelay; taps
                        // on these markers fire after the four-frame countdown.
                        this.pendingDelay = 4;
                    }
                    else {
                        // Without a dialog the whole 400x240 screen is row 5 (key 53) of kind 1,
                        // so a release anywhere fires 53.
                        this.setRegionDefault(5, 0, 0, 400, 240);
                    }
                    this.setHudFlags(false, false);
                    this.updateHud();
                }
                if (World.dialogOpen) {
                    this.hitMarker();
                }
                else {
                    this.hitTestButtons();
                }
                // When the item under the touch changes, releaseHeld runs for the item left
                // behind, and a release over an item runs it once more; releaseHeld only taps a
                // key while hudActive is set and bindMode is not 0. Every case below ends with
                // this same block.
                if (this.currentItem != this.hitIndex) {
                    if (this.currentItem >= 0) {
                        this.releaseHeld();
                    }
                    this.currentItem = this.hitIndex;
                }
                if (this.pendingItem >= 0) {
                    this.releaseHeld();
                    this.pendingItem = -1;
                }
                break;
            }
            case 4: {
                if (this.stateChanged) {
                    this.sceneReady = false;
                    // A release anywhere on screen fires row 5's key 53.
                    this.setRegionDefault(5, 0, 0, 400, 240);
                    this.setHudFlags(false, false);
                    this.updateHud();
                }
                this.hitTestButtons();
                if (this.currentItem != this.hitIndex) {
                    if (this.currentItem >= 0) {
                        this.releaseHeld();
                    }
                    this.currentItem = this.hitIndex;
                }
                if (this.pendingItem >= 0) {
                    this.releaseHeld();
                    this.pendingItem = -1;
                }
                break;
            }
            case 6: {
                if (this.stateChanged) {
                    this.sceneReady = false;
                    if (World.dialogOpen) {
                        final int width2 = World.sprites[9].frameWidth(World.sprites[9].frameIndex(0, 0));
                        final int height2 = World.sprites[9].frameHeight(World.sprites[9].frameIndex(0, 0));
                        World.dialogChoice = -1;
                        this.layoutGrid(2, 200 - (width2 + 10), 127 - (height2 >> 1), width2, height2, width2 + 10, 0, 53);
                    }
                    else {
                        // No entry is highlighted until a touch lands on one.
                        Menu.selected = -1;
                        final int buttonCount = Menu.entryCount;
                        this.clearMarkers();
                        for (int k = 0; k < buttonCount; ++k) {
                            final int imageId = TouchTrail.hasExtraButton() ? 5 : 4;
                            // Menu rectangles are read at odd indices, (k<<1)+1, giving 1, 3, 5
                            // for k = 0, 1, 2; the image id depends on whether TouchTrail reports
                            // the extra button.
                            this.addMarker(Menu.rectX(imageId, (k << 1) + 1), Menu.rectY(imageId, (k << 1) + 1), Menu.rectWidth(imageId, (k << 1) + 1), Menu.rectHeight(imageId, (k << 1) + 1), 53);
                        }
                        this.lastMarker = -1;
                        // These two markers are zero-sized, so hitMarker's strict upper bound
                        // never matches them, but they take marker slots, so the extra-button
                        // marker added next sits at slot entryCount + 2.
                        this.addMarker(0, 240, 0, 0, 53);
                        this.addMarker(10, 240, 0, 0, 53);
                        if (TouchTrail.hasExtraButton()) {
                            this.addMarker(0, 0, 100, 50, 53);
                        }
                    }
                    // Runs after the marker layout in both branches, since clearMarkers would
                    // otherwise zero it.
                    this.pendingDelay = 4;
                    this.setHudFlags(false, false);
                    this.updateHud();
                }
                this.hitMarker();
                if (this.currentItem != this.hitIndex) {
                    if (this.currentItem >= 0) {
                        this.releaseHeld();
                    }
                    this.currentItem = this.hitIndex;
                }
                if (this.pendingItem >= 0) {
                    this.releaseHeld();
                    this.pendingItem = -1;
                }
                break;
            }
            case 7: {
                if (this.stateChanged) {
                    this.sceneReady = false;
                    // Item 990 spans the middle of the screen, x 40 to 360 and y 20 to 204; its
                    // drag offset drives the swipe check below.
                    this.registerItem(990, 40, 20, 320, 184);
                    this.pendingDelay = 4;
                    this.setHudFlags(true, true);
                    // Rows 13, 5, 4 and 6 all get a four-frame press delay on this screen.
                    this.markDelay(13, 4);
                    this.markDelay(5, 4);
                    this.markDelay(4, 4);
                    this.markDelay(6, 4);
                    this.updateHud();
                }
                World.sprites[11].frameWidth(World.sprites[11].frameIndex(0, 0));
                World.sprites[11].frameHeight(World.sprites[11].frameIndex(0, 0));
                final int leftWidth = World.sprites[9].frameWidth(World.sprites[9].frameIndex(10, 0));
                final int leftHeight = World.sprites[9].frameHeight(World.sprites[9].frameIndex(10, 0));
                // The arrow rows are placed every frame: row 4 (key 52) ends at x 40 and row 6
                // (key 54) starts at x 360. setRegion also puts their state back to 1 before
                // hitTestButtons runs.
                this.setRegionDefault(4, 40 - leftHeight, 102, leftHeight, leftWidth);
                final int rightWidth = World.sprites[9].frameWidth(World.sprites[9].frameIndex(9, 0));
                final int rightHeight = World.sprites[9].frameHeight(World.sprites[9].frameIndex(9, 0));
                this.setRegionDefault(6, 360, 102, rightHeight, rightWidth);
                this.setRegionDefault(5, 48, 93, World.sprites[11].frameWidth(World.sprites[11].frameIndex(0, 0)), World.sprites[11].frameHeight(World.sprites[11].frameIndex(0, 0)));
                this.hitTestButtons();
                this.hitMarker();
                this.updateItems();
                // A horizontal drag over item 990 of more than 80 pixels presses a key; example:
                // anchor x 200, touch at x 100 gives dragDx -100 and presses 54, while a drag to x
                // 290 gives +90 and presses 52.
                if (this.dragDx < -80 && this.dragDx != -9999) {
                    this.pressKey(54);
                }
                else if (this.dragDx > 80 && this.dragDx != -9999) {
                    this.pressKey(52);
                }
                // Swipe presses are not queued for release, so they are released here once the
                // finger lifts or the touch is cleared.
                if (InputHandler.touchState == 1 || InputHandler.touchState == -1) {
                    releaseKey(54);
                    releaseKey(52);
                }
                if (this.currentItem != this.hitIndex) {
                    if (this.currentItem >= 0) {
                        this.releaseHeld();
                    }
                    this.currentItem = this.hitIndex;
                }
                if (this.pendingItem >= 0) {
                    this.releaseHeld();
                    this.pendingItem = -1;
                }
                break;
            }
            case 8: {
                if (this.stateChanged) {
                    this.sceneReady = false;
                    final int width2 = World.sprites[9].frameWidth(World.sprites[9].frameIndex(0, 0));
                    final int height2 = World.sprites[9].frameHeight(World.sprites[9].frameIndex(0, 0));
                    if (World.dialogOpen) {
                        World.dialogChoice = -1;
                        this.layoutGrid(2, 200 - (width2 + 10), 127 - (height2 >> 1), width2, height2, width2 + 10, 0, 53);
                    }
                    else {
                        Menu.selected = -1;
                        // Without World.lastEntryShown the final main-menu entry gets no marker.
                        int length2 = World.mainMenuEntries.length;
                        if (!World.lastEntryShown) {
                            --length2;
                        }
                        this.layoutList(length2, 19, 9, 53);
                        // Only the list, not the dialog, shows row 13 and gives it a delay; the
                        // dialog keeps both HUD rows hidden.
                        this.setHudFlags(false, true);
                        this.markDelay(13, 4);
                    }
                    this.pendingDelay = 4;
                    this.updateHud();
                }
                // While a dialog is open with no pending message, row 5 is made a full-screen tap
                // again whenever it is inactive.
                if (World.dialogOpen && World.pendingMessage == -1 && !this.isActive(5)) {
                    this.setRegionDefault(5, 0, 0, 400, 240);
                }
                this.hitTestButtons();
                this.hitMarker();
                if (this.currentItem != this.hitIndex) {
                    if (this.currentItem >= 0) {
                        this.releaseHeld();
                    }
                    this.currentItem = this.hitIndex;
                }
                if (this.pendingItem >= 0) {
                    this.releaseHeld();
                    this.pendingItem = -1;
                }
                break;
            }
            case 10: {
                if (this.stateChanged) {
                    this.sceneReady = false;
                    World.sprites[9].frameWidth(World.sprites[9].frameIndex(0, 0));
                    World.sprites[9].frameHeight(World.sprites[9].frameIndex(0, 0));
                    // Settings list from menu 21; case 14 builds the same layout.
                    this.layoutList(World.settingsEntries.length, 21, 9, 53);
                    this.pendingDelay = 4;
                    this.setHudFlags(false, false);
                    this.markDelay(13, 4);
                    this.updateHud();
                }
                this.hitTestButtons();
                this.hitMarker();
                if (this.currentItem != this.hitIndex) {
                    if (this.currentItem >= 0) {
                        this.releaseHeld();
                    }
                    this.currentItem = this.hitIndex;
                }
                if (this.pendingItem >= 0) {
                    this.releaseHeld();
                    this.pendingItem = -1;
                }
                break;
            }
            case 11: {
                if (this.stateChanged) {
                    this.sceneReady = false;
                    World.sprites[9].frameWidth(World.sprites[9].frameIndex(0, 0));
                    World.sprites[9].frameHeight(World.sprites[9].frameIndex(0, 0));
                    // Pause list from menu 20, dropping the last entry when
                    // World.pauseLastEntryShown is false.
                    int length3 = World.pauseEntries.length;
                    if (!World.pauseLastEntryShown) {
                        --length3;
                    }
                    this.layoutList(length3, 20, 9, 53);
                    this.pendingDelay = 4;
                    this.setHudFlags(false, true);
                    this.markDelay(13, 4);
                    this.updateHud();
                }
                this.hitTestButtons();
                this.hitMarker();
                if (this.currentItem != this.hitIndex) {
                    if (this.currentItem >= 0) {
                        this.releaseHeld();
                    }
                    this.currentItem = this.hitIndex;
                }
                if (this.pendingItem >= 0) {
                    this.releaseHeld();
                    this.pendingItem = -1;
                }
                break;
            }
            case 12: {
                if (this.stateChanged) {
                    this.sceneReady = false;
                    final int width2 = World.sprites[9].frameWidth(World.sprites[9].frameIndex(0, 0));
                    final int height2 = World.sprites[9].frameHeight(World.sprites[9].frameIndex(0, 0));
                    final int top = Menu.anchorY(6, 1);
                    final int centerX = Menu.anchorX(6, 1);
                    // Spacing is the vertical distance from menu anchor 1 to anchor 3 and becomes
                    // the step between the stacked markers.
                    final int spacing = Menu.anchorY(6, 3) - top;
                    if (World.dialogOpen) {
                        World.dialogChoice = -1;
                        this.layoutGrid(2, 200 - (width2 + 10), 127 - (height2 >> 1), width2, height2, width2 + 10, 0, 53);
                    }
                    else {
                        Menu.selected = -1;
                        // A single column of at most three markers (dx 0, dy spacing); example: a
                        // 60-wide frame puts them at x 200 - 30 + 7 = 177.
                        this.layoutGrid(World.choiceEntries.length < 3 ? World.choiceEntries.length : 3, 200 - (width2 >> 1) + 7, top - (height2 >> 1), width2, height2, 0, spacing, 53);
                    }
                    if (!World.dialogOpen) {
                        final int arrowWidth = World.sprites[9].frameWidth(World.sprites[9].frameIndex(11, 0));
                        final int arrowHeight = World.sprites[9].frameHeight(World.sprites[9].frameIndex(11, 0));
                        final int arrowX = centerX - (arrowWidth >> 1);
                        final int upY = top - (arrowHeight << 1);
                        // Example: top 80, frame height 40, spacing 50 and arrow height 10 put the
                        // up arrow at y 60 and the down arrow at 80 + 80 + 50 + 20 = 230.
                        final int downY = top + height2 * 2 + spacing + (height2 >> 1);
                        // Rows 2 and 8 carry keys 50 and 56 and are kind 1 with no delay, so they
                        // fire on release without waiting.
                        this.setRegionDefault(2, arrowX, upY, arrowWidth, arrowHeight);
                        this.setRegionDefault(8, arrowX, downY, arrowWidth, arrowHeight);
                    }
                    this.pendingDelay = 4;
                    this.setHudFlags(false, false);
                    this.updateHud();
                }
                this.hitTestButtons();
                this.hitMarker();
                if (this.currentItem != this.hitIndex) {
                    if (this.currentItem >= 0) {
                        this.releaseHeld();
                    }
                    this.currentItem = this.hitIndex;
                }
                if (this.pendingItem >= 0) {
                    this.releaseHeld();
                    this.pendingItem = -1;
                }
                break;
            }
            case 13: {
                if (this.stateChanged) {
                    this.sceneReady = false;
                    World.sprites[9].frameWidth(World.sprites[9].frameIndex(0, 0));
                    World.sprites[9].frameHeight(World.sprites[9].frameIndex(0, 0));
                    Menu.selected = -1;
                    // Main-menu list minus its last two entries; layoutList moves each marker down
                    // by 47 pixels on this screen.
                    this.layoutList(World.mainMenuEntries.length - 2, 19, 9, 53);
                    this.setHudFlags(false, true);
                    this.markDelay(13, 4);
                    this.pendingDelay = 4;
                    this.updateHud();
                }
                this.hitTestButtons();
                this.hitMarker();
                if (this.currentItem != this.hitIndex) {
                    if (this.currentItem >= 0) {
                        this.releaseHeld();
                    }
                    this.currentItem = this.hitIndex;
                }
                if (this.pendingItem >= 0) {
                    this.releaseHeld();
                    this.pendingItem = -1;
                }
                break;
            }
            case 14: {
                if (this.stateChanged) {
                    this.sceneReady = false;
                    World.sprites[9].frameWidth(World.sprites[9].frameIndex(0, 0));
                    World.sprites[9].frameHeight(World.sprites[9].frameIndex(0, 0));
                    this.layoutList(World.settingsEntries.length, 21, 9, 53);
                    this.pendingDelay = 4;
                    this.setHudFlags(false, false);
                    this.markDelay(13, 4);
                    this.updateHud();
                }
                this.hitTestButtons();
                this.hitMarker();
                if (this.currentItem != this.hitIndex) {
                    if (this.currentItem >= 0) {
                        this.releaseHeld();
                    }
                    this.currentItem = this.hitIndex;
                }
                if (this.pendingItem >= 0) {
                    this.releaseHeld();
                    this.pendingItem = -1;
                }
                break;
            }
            case 15: {
                if (this.stateChanged) {
                    this.sceneReady = false;
                    // Left arrow (row 4, key 52) ends at x 30 and right arrow (row 6, key 54)
                    // starts at x 370, both at y 120; case 16 repeats this layout.
                    this.setRegionDefault(4, 30 - ArrowIcon.width, 120, ArrowIcon.width, ArrowIcon.height);
                    this.setRegionDefault(6, 370, 120, ArrowIcon.width, ArrowIcon.height);
                    this.setHudFlags(false, true);
                    this.markDelay(13, 4);
                    this.updateHud();
                }
                this.hitTestButtons();
                if (this.currentItem != this.hitIndex) {
                    if (this.currentItem >= 0) {
                        this.releaseHeld();
                    }
                    this.currentItem = this.hitIndex;
                }
                if (this.pendingItem >= 0) {
                    this.releaseHeld();
                    this.pendingItem = -1;
                }
                break;
            }
            case 16: {
                if (this.stateChanged) {
                    this.sceneReady = false;
                    this.setRegionDefault(4, 30 - ArrowIcon.width, 120, ArrowIcon.width, ArrowIcon.height);
                    this.setRegionDefault(6, 370, 120, ArrowIcon.width, ArrowIcon.height);
                    this.setHudFlags(false, true);
                    this.markDelay(13, 4);
                    this.updateHud();
                }
                this.hitTestButtons();
                if (this.currentItem != this.hitIndex) {
                    if (this.currentItem >= 0) {
                        this.releaseHeld();
                    }
                    this.currentItem = this.hitIndex;
                }
                if (this.pendingItem >= 0) {
                    this.releaseHeld();
                    this.pendingItem = -1;
                }
                break;
            }
            case 17: {
                if (this.stateChanged) {
                    this.sceneReady = false;
                    // Resets the drag state and the joystick binding; bindMode 0 is what lets
                    // updateBinding run.
                    this.dragDx = -9999;
                    this.dragDy = -9999;
                    InputHandler.hudActive = false;
                    InputHandler.heldKey = -1;
                    InputHandler.prevKey = -1;
                    InputHandler.bindMode = 0;
                    InputHandler.bindFlag = false;
                    // Joystick item 10000 covers (0,110) to (130,240), so its centre (65,175) is
                    // the point directionKey measures from.
                    this.registerItem(10000, 0, 110, 130, 130);
                    // The joystick binding is on only when World does not use screen zones; with
                    // zones, item 991 drives movement through the 3x3 grid instead.
                    if (World.useScreenZones()) {
                        InputHandler.hudActive = false;
                    }
                    else {
                        InputHandler.hudActive = true;
                    }
                    this.setRegion(5, 0, 0, 400, 240, 2);
                    // Both calls write row 5, so the second wins: a 70x70 hold button of kind 0 at
                    // (275,170).
                    this.setRegion(5, 275, 170, 70, 70, 0);
                    if (World.useScreenZones()) {
                        this.registerItem(991, 0, 0, 400, 240);
                    }
                    this.hudWide = true;
                    this.setHudFlags(true, true);
                    this.markDelay(13, 4);
                    this.markDelay(12, 4);
                    this.updateHud();
                }
                final int queried = World.queryValue(16416, 0, 100, 15);
                // With the hero in state 56 or 66 and the queried value equal to 2, row 5 becomes
                // a full-screen kind-2 region that fires key 53 on any touch-down; otherwise it is
                // the 70x70 hold button, hidden when quick slots are shown and slot 0 is not 5.
                if (World.hero.state != 56 && World.hero.state != 66 || queried != 2) {
                    if (World.quickSlotsShown && World.quickSlots[0] == 5) {
                        this.setRegion(5, 275, 170, 70, 70, 0);
                    }
                    else if (!World.quickSlotsShown) {
                        this.setRegion(5, 275, 170, 70, 70, 0);
                    }
                    else if (World.quickSlotsShown && World.quickSlots[0] != 5) {
                        this.clearState(5);
                    }
                }
                else {
                    this.setRegion(5, 275, 170, 70, 70, 2);
                }
                // With screen zones, row 5 is hidden when the hero has no action available or when
                // an event is active.
                if (World.useScreenZones() && !World.hero.actionAvailable) {
                    this.clearState(5);
                }
                if (World.useScreenZones() && World.activeEvent != null) {
                    this.clearState(5);
                }
                // In event mode without hero flag 0x10000, shown quick slots with
                // Hero.specialReady bring back the hold button and hide row 13, and otherwise a
                // waiting event or an overlay turns row 5 into a full-screen touch-down tap.
                if ((World.eventMode || World.activeEvent != null) && (((Hero) World.hero).flags & 0x10000) == 0x0) {
                    if (World.quickSlotsShown) {
                        if (Hero.specialReady) {
                            this.setRegion(5, 275, 170, 70, 70, 0);
                            this.clearState(13);
                        }
                    }
                    else if (World.activeEvent != null && World.activeEvent.isRunning() && World.activeEvent.isWaiting() || World.overlay != null) {
                        this.setRegion(5, 0, 0, 400, 240, 2);
                    }
                }
                // Row 13 is placed by the first matching case: open panel at the bottom right,
                // hero dialog at the top right, an interactable hero with an action at (345,162);
                // the idle-event branch clears row 5 and leaves row 13 as it was, and the last
                // branch hides row 13.
                if (World.panel != null && World.panel.shown && World.screen == 17) {
                    if (World.screen == 17) {
                        this.setRegionDefault(13, 338, 210, 62, 30);
                    }
                }
                else if (World.hero.hasDialog()) {
                    this.setRegionDefault(13, 329, 0, 82, 30);
                }
                else if (World.hero.interactable && !Hero.busy) {
                    if (World.hero.actionAvailable) {
                        this.setRegionDefault(13, 345, 162, 50, 50);
                    }
                    else {
                        this.clearState(13);
                    }
                }
                else if (World.activeEvent != null && !World.activeEvent.isRunning()) {
                    this.clearState(5);
                }
                else {
                    this.clearState(13);
                }
                // Row 11 (key 42) at (345,175), 50x50, while the star button is enabled and not
                // hidden.
                if (Hero.starButtonEnabled && !World.starButtonHidden) {
                    this.setRegionDefault(11, 345, 175, 50, 50);
                }
                else {
                    this.clearState(11);
                }
                // Row 0 (key 48) takes the first matching place of three. When it shares (345,175)
                // with row 11, hitTestButtons scans rows from 13 down, so row 11 takes the touch.
                if (Hero.zeroButtonEnabled) {
                    this.setRegionDefault(0, 345, 175, 50, 50);
                }
                else if (World.hero.counters[21] >= 10 && World.hero.state != 9 && !Scene.paused && !World.useScreenZones() && World.panel == null && !World.zeroButtonHidden) {
                    this.setRegionDefault(0, 345, 75, 50, 50);
                }
                else if (Hero.zeroButtonAlt) {
                    this.setRegionDefault(0, 275, 170, 70, 70);
                }
                else {
                    this.clearState(0);
                }
                // Buttons are tested before items because updateItems reads isPressed on rows 0,
                // 5, 11, 12 and 13 to decide whether the 3x3 grid may press directions.
                this.hitTestButtons();
                this.updateItems();
                this.updateBinding();
                if (this.currentItem != this.hitIndex) {
                    if (this.currentItem >= 0) {
                        this.releaseHeld();
                    }
                    this.currentItem = this.hitIndex;
                }
                if (this.pendingItem >= 0) {
                    this.releaseHeld();
                    this.pendingItem = -1;
                }
                break;
            }
            case 18: {
                if (this.stateChanged) {
                    this.sceneReady = false;
                    // Item 995 covers the whole screen (edges excluded by isInside), so any drag
                    // sets dragDy for scrolling.
                    this.registerItem(995, 0, 0, 400, 240);
                    // Only one HUD row shows: row 12 when World.leftSoftKeyShown is set, otherwise
                    // row 13.
                    if (World.leftSoftKeyShown) {
                        this.setHudFlags(true, false);
                    }
                    else {
                        this.setHudFlags(false, true);
                    }
                    this.markDelay(13, 4);
                    this.updateHud();
                }
                this.hitTestButtons();
                this.updateItems();
                // Any vertical drag sets a scroll flag each frame; example: anchor y 100 and touch
                // y 95 give dragDy -5, so scrollUp is true and scrollDown false. The -9999 check
                // keeps a finished drag from reading as upward.
                if (this.dragDy < 0 && this.dragDy != -9999) {
                    World.scrollUp = true;
                }
                else {
                    World.scrollUp = false;
                }
                if (this.dragDy > 0 && this.dragDy != -9999) {
                    World.scrollDown = true;
                }
                else {
                    World.scrollDown = false;
                }
                if (this.currentItem != this.hitIndex) {
                    if (this.currentItem >= 0) {
                        this.releaseHeld();
                    }
                    this.currentItem = this.hitIndex;
                }
                if (this.pendingItem >= 0) {
                    this.releaseHeld();
                    this.pendingItem = -1;
                }
                break;
            }
            case 20: {
                if (this.stateChanged) {
                    this.sceneReady = false;
                    // hudWide false puts row 12 at the bottom left (0,210); both HUD rows show,
                    // and row 13 has a delay on this screen only.
                    this.hudWide = false;
                    this.setHudFlags(true, true);
                    this.markDelay(12, 4);
                    this.markDelay(13, 4);
                    this.updateHud();
                }
                this.hitTestButtons();
                if (this.currentItem != this.hitIndex) {
                    if (this.currentItem >= 0) {
                        this.releaseHeld();
                    }
                    this.currentItem = this.hitIndex;
                }
                if (this.pendingItem >= 0) {
                    this.releaseHeld();
                    this.pendingItem = -1;
                }
                break;
            }
            case 21: {
                if (this.stateChanged) {
                    this.sceneReady = false;
                    this.hudWide = false;
                    this.setHudFlags(true, true);
                    this.markDelay(12, 4);
                    this.updateHud();
                }
                this.hitTestButtons();
                if (this.currentItem != this.hitIndex) {
                    if (this.currentItem >= 0) {
                        this.releaseHeld();
                    }
                    this.currentItem = this.hitIndex;
                }
                if (this.pendingItem >= 0) {
                    this.releaseHeld();
                    this.pendingItem = -1;
                }
                break;
            }
            case 22: {
                if (this.stateChanged) {
                    this.sceneReady = false;
                    World.sprites[9].frameWidth(World.sprites[9].frameIndex(0, 0));
                    World.sprites[9].frameHeight(World.sprites[9].frameIndex(0, 0));
                    // Store list from menu 22; case 23 builds the same layout.
                    this.layoutList(World.storeEntries.length, 22, 9, 53);
                    this.pendingDelay = 4;
                    this.setHudFlags(false, true);
                    this.markDelay(13, 4);
                    this.updateHud();
                }
                this.hitTestButtons();
                this.hitMarker();
                if (this.currentItem != this.hitIndex) {
                    if (this.currentItem >= 0) {
                        this.releaseHeld();
                    }
                    this.currentItem = this.hitIndex;
                }
                if (this.pendingItem >= 0) {
                    this.releaseHeld();
                    this.pendingItem = -1;
                }
                break;
            }
            case 23: {
                if (this.stateChanged) {
                    this.sceneReady = false;
                    World.sprites[9].frameWidth(World.sprites[9].frameIndex(0, 0));
                    World.sprites[9].frameHeight(World.sprites[9].frameIndex(0, 0));
                    this.layoutList(World.storeEntries.length, 22, 9, 53);
                    this.pendingDelay = 4;
                    this.setHudFlags(false, true);
                    this.markDelay(13, 4);
                    this.updateHud();
                }
                this.hitTestButtons();
                this.hitMarker();
                if (this.currentItem != this.hitIndex) {
                    if (this.currentItem >= 0) {
                        this.releaseHeld();
                    }
                    this.currentItem = this.hitIndex;
                }
                if (this.pendingItem >= 0) {
                    this.releaseHeld();
                    this.pendingItem = -1;
                }
                break;
            }
            case 24: {
                if (this.stateChanged) {
                    this.sceneReady = false;
                    // A release anywhere fires row 5's key 53, as in cases 4 and 27.
                    this.setRegionDefault(5, 0, 0, 400, 240);
                    this.setHudFlags(false, false);
                    this.updateHud();
                }
                this.hitTestButtons();
                if (this.currentItem != this.hitIndex) {
                    if (this.currentItem >= 0) {
                        this.releaseHeld();
                    }
                    this.currentItem = this.hitIndex;
                }
                if (this.pendingItem >= 0) {
                    this.releaseHeld();
                    this.pendingItem = -1;
                }
                break;
            }
            case 25: {
                if (this.stateChanged) {
                    this.sceneReady = false;
                    this.hudWide = false;
                    this.setHudFlags(true, true);
                    this.markDelay(12, 4);
                    this.updateHud();
                }
                this.hitTestButtons();
                if (this.currentItem != this.hitIndex) {
                    if (this.currentItem >= 0) {
                        this.releaseHeld();
                    }
                    this.currentItem = this.hitIndex;
                }
                if (this.pendingItem >= 0) {
                    this.releaseHeld();
                    this.pendingItem = -1;
                }
                break;
            }
            case 27: {
                if (this.stateChanged) {
                    this.sceneReady = false;
                    this.setRegionDefault(5, 0, 0, 400, 240);
                    this.setHudFlags(false, false);
                    this.updateHud();
                }
                this.hitTestButtons();
                if (this.currentItem != this.hitIndex) {
                    if (this.currentItem >= 0) {
                        this.releaseHeld();
                    }
                    this.currentItem = this.hitIndex;
                }
                if (this.pendingItem >= 0) {
                    this.releaseHeld();
                    this.pendingItem = -1;
                }
                break;
            }
            case 28: {
                if (this.stateChanged) {
                    this.sceneReady = false;
                    // The flags were cleared by the reset, so updateHud hides rows 12 and 13; no
                    // hit test runs for this screen.
                    this.updateHud();
                }
                if (this.currentItem != this.hitIndex) {
                    if (this.currentItem >= 0) {
                        this.releaseHeld();
                    }
                    this.currentItem = this.hitIndex;
                }
                if (this.pendingItem >= 0) {
                    this.releaseHeld();
                    this.pendingItem = -1;
                }
                break;
            }
            // Other screens get no layout; the reset has cleared every row, marker and item and
            // set hudActive false.
            default:
                break;
        }
        if (InputHandler.hudActive) {
            // In case 17 this is a second call in the same frame; if the direction is unchanged it
            // returns at once.
            this.updateBinding();
        }
        // Zeroed so the next update only counts events that arrive between the two calls.
        this.actionCount = 0;
        this.dragCount = 0;
    }

    /**
     * Marks the first row whose key code matches; a code that no row carries is not queued, so its
     * release must come from elsewhere.
     */
    private void queueRelease(final int button) {
        for (int i = 0; i < 14; ++i) {
            if (this.buttons[i][4] == button) {
                this.hasPendingRelease = true;
                this.pendingRelease[i] = true;
                break;
            }
        }
    }

    /**
     * State 1 means shown and idle and 2 means touched; 0 is hidden.
     */
    private boolean isActive(final int index) {
        return this.buttons[index][5] > 0;
    }

    /**
     * Hides the row; its position, kind and delay stay for a later setRegion.
     */
    public final void clearState(final int index) {
        this.buttons[index][5] = 0;
    }

    /**
     * Also sets the state to 1, so a row touched last frame (state 2) drops back until
     * hitTestButtons marks it again. Kind 0 holds its key while touched, kind 1 fires on release
     * and kind 2 fires on touch-down.
     */
    public final void setRegion(final int index, final int x, final int y, final int w, final int h, final int kind) {
        this.buttons[index][0] = x;
        this.buttons[index][1] = y;
        this.buttons[index][2] = w;
        this.buttons[index][3] = h;
        this.buttons[index][5] = 1;
        this.buttons[index][6] = kind;
    }

    private void setRegionDefault(final int index, final int x, final int y, final int w, final int h) {
        this.setRegion(index, x, y, w, h, 1);
    }

    /**
     * Tests active rows from 13 down to 0 with inclusive edges; example: a row at (345,175) sized
     * 50x50 matches x 345 to 395 and y 175 to 225. Only the first matching row takes the touch.
     */
    private void hitTestButtons() {
        final int px = this.touchXpos;
        final int ty = this.touchYpos;
        // setFocus sets the timer to 1 and this call clears it the next time, so a tapped row
        // shows as pressed until the following hit test.
        if (this.focusTimer > 0) {
            this.focusTimer--;
            if (this.focusTimer == 0) {
                this.focusButton = -1;
            }
        }
        if (InputHandler.touchState != -1) {
            boolean hit = false;
            // Once hit is set, every later row is handled as untouched even if it overlaps, so a
            // higher row such as 13 wins over a full-screen row 5.
            for (int i = this.buttons.length - 1; i >= 0; --i) {
                final int kind = this.buttons[i][6];
                if (this.isActive(i)) {
                    switch (kind) {
                        case 0: {
                            if (!hit && px >= this.buttons[i][0] && px <= this.buttons[i][0] + this.buttons[i][2] && ty >= this.buttons[i][1] && ty <= this.buttons[i][1] + this.buttons[i][3]) {
                                hit = true;
                                if (InputHandler.touchState == 1) {
                                    // A positive actionCount means the touch went down since the
                                    // last update, so the key is pressed and its release queued to
                                    // give a whole tap; otherwise the key has been held since the
                                    // down and is released now.
                                    if (this.actionCount > 0) {
                                        this.pressKey(this.buttons[i][4]);
                                        this.queueRelease(this.buttons[i][4]);
                                    }
                                    else {
                                        releaseKey(this.buttons[i][4]);
                                    }
                                    InputHandler.touchState = -1;
                                    this.buttons[i][5] = 1;
                                    this.setFocus(i);
                                    // The touch is spent: later rows see no touch state, and the
                                    // break leaves only the switch, so the loop still resets those
                                    // rows.
                                    this.resetTouch();
                                    break;
                                }
                                if (InputHandler.touchState != 2 && InputHandler.touchState != 0) {
                                    break;
                                }
                                // State 2 marks the key as already pressed, so a held row presses
                                // once rather than every frame.
                                if (this.buttons[i][5] != 2) {
                                    this.pressKey(this.buttons[i][4]);
                                }
                                this.setFocus(i);
                                this.buttons[i][5] = 2;
                                break;
                            }
                            // Reached for every active hold row the touch is not on, each frame,
                            // so its key is released and the row goes idle.
                            releaseKey(this.buttons[i][4]);
                            this.buttons[i][5] = 1;
                            break;
                        }
                        case 1: {
                            if (!hit && px >= this.buttons[i][0] && px <= this.buttons[i][0] + this.buttons[i][2] && ty >= this.buttons[i][1] && ty <= this.buttons[i][1] + this.buttons[i][3]) {
                                hit = true;
                                if (InputHandler.touchState == 1) {
                                    // With a press delay the countdown is started and the touch is
                                    // left as it is; flags 7 reset the touch, restore state 1 and
                                    // queue the release when the key fires.
                                    if (this.buttons[i][7] > 0) {
                                        this.delayActive = true;
                                        this.delayType = 1;
                                        this.delayFrames = this.buttons[i][7];
                                        this.delayButton = i;
                                        this.delayValue = 1;
                                        this.delayFlags = 7;
                                        break;
                                    }
                                    this.pressKey(this.buttons[i][4]);
                                    this.resetTouch();
                                    this.buttons[i][5] = 1;
                                    this.queueRelease(this.buttons[i][4]);
                                    this.setFocus(i);
                                    break;
                                }
                                // A down or drag over a kind-1 row only highlights it; its key
                                // waits for the release.
                                if (InputHandler.touchState != 2 && InputHandler.touchState != 0) {
                                    break;
                                }
                                this.setFocus(i);
                                this.buttons[i][5] = 2;
                                break;
                            }
                            this.buttons[i][5] = 1;
                            break;
                        }
                        case 2: {
                            if (!hit && px >= this.buttons[i][0] && px <= this.buttons[i][0] + this.buttons[i][2] && ty >= this.buttons[i][1] && ty <= this.buttons[i][1] + this.buttons[i][3]) {
                                hit = true;
                                // Fires on the down itself; the resetTouch in the immediate path
                                // turns touchState to -1, so the check below breaks, while the
                                // delayed path leaves it at 2 and the row is highlighted.
                                if (InputHandler.touchState == 2) {
                                    if (this.buttons[i][7] > 0) {
                                        this.delayActive = true;
                                        this.delayType = 1;
                                        this.delayFrames = this.buttons[i][7];
                                        this.delayButton = i;
                                        this.delayValue = 1;
                                        this.delayFlags = 7;
                                    }
                                    else {
                                        this.pressKey(this.buttons[i][4]);
                                        this.resetTouch();
                                        this.queueRelease(this.buttons[i][4]);
                                        this.buttons[i][5] = 1;
                                    }
                                }
                                // A release over a kind-2 row does nothing, and a drag over it
                                // only highlights.
                                if (InputHandler.touchState != 2 && InputHandler.touchState != 0) {
                                    break;
                                }
                                this.setFocus(i);
                                this.buttons[i][5] = 2;
                                break;
                            }
                            this.buttons[i][5] = 1;
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
            // If no row took the touch, key 53 is released when it is still down and the joystick
            // holds no direction.
            if (!hit && World.isKeyDown(53) && InputHandler.heldKey == -1) {
                releaseKey(53);
            }
        }
    }

    public final boolean isPressed(final int index) {
        // Example: a kind-1 row just tapped is back at state 1 with focusTimer 1, so it still
        // reads as pressed until the next hitTestButtons.
        return this.buttons[index][5] == 2 || (index == this.focusButton && this.buttons[index][5] == 1 && this.focusTimer > 0);
    }

    /**
     * Gives the row a press delay of 4 frames in column 7, which kind-1 and kind-2 taps then wait
     * out through update's countdown.
     */
    private void markDelay(final int index, final int frames) {
        this.buttons[index][7] = 4;
    }

    private void setFocus(final int button) {
        this.focusButton = button;
        this.focusTimer = 1;
    }

    public final boolean isBlinkOn() {
        // Example: a 4-frame countdown shows 3, 2, 1, 0 between updates, so it is on at 2 and 0;
        // at -1 it is off, since -1 % 2 is -1 in Java.
        return this.delayFrames % 2 == 0;
    }

    private void clearMarkers() {
        this.markerCount = 0;
        this.lastMarker = -1;
        // Zeroing pendingDelay here is why every screen case sets it after its layout calls.
        this.pendingDelay = 0;
    }

    /**
     * Lays out count markers from (x,y), stepping by dx and dy each time; each gets key code 53.
     * Example: count 3, dx 0 and dy 50 from y 60 gives markers at y 60, 110 and 160.
     */
    private void layoutGrid(final int count, final int x, final int y, final int w, final int h, final int dx, final int dy, final int flags) {
        this.clearMarkers();
        int cx = x;
        int cy = y;
        for (int i = 0; i < count; ++i) {
            this.addMarker(cx, cy, w, h, 53);
            cx += dx;
            cy += dy;
        }
        this.lastMarker = -1;
    }

    /**
     * One marker per list entry, centred on menu rectangle point i*2+1 and sized to sprite set 9,
     * frame 0; example: a centre of (200,100) with a 60x40 frame gives a marker at (170,80).
     */
    private void layoutList(final int count, final int menuId, final int spriteSet, final int keyCode) {
        this.clearMarkers();
        for (int i = 0; i < count; ++i) {
            final short sx = Menu.rectX(menuId, i * 2 + 1);
            int sy;
            if (World.screen == 13) {
                sy = Menu.rectY(menuId, i * 2 + 1) + 47;
            }
            else {
                sy = Menu.rectY(menuId, i * 2 + 1);
            }
            final int width = World.sprites[9].frameWidth(World.sprites[9].frameIndex(0, 0));
            final int height = World.sprites[9].frameHeight(World.sprites[9].frameIndex(0, 0));
            this.addMarker(sx - (width >> 1), sy - (height >> 1), width, height, 53);
        }
        this.lastMarker = -1;
    }

    private void addMarker(final int x, final int y, final int w, final int h, final int code) {
        // Beyond 20 markers, further ones are dropped without notice.
        if (this.markerCount < 20) {
            final int base = this.markerCount * 5;
            this.markers[base] = x;
            this.markers[base + 1] = y;
            this.markers[base + 2] = w;
            this.markers[base + 3] = h;
            this.markers[base + 4] = code;
            ++this.markerCount;
        }
    }

    /**
     * Returns the matched marker value, or -1 when there is no touch or no match, and updates
     * selection, press and fire state on the way.
     */
    private int hitMarker() {
        final int px = this.touchXpos;
        final int ty = this.touchYpos;
        if (InputHandler.touchState == -1) {
            return -1;
        }
        int found = -1;
        int slot = -1;
        int idx = 0;
        for (int i = 0; i < this.markerCount; ++i) {
            final int mx = this.markers[idx];
            final int my = this.markers[idx + 1];
            final int mw = this.markers[idx + 2];
            final int mh = this.markers[idx + 3];
            idx += 5;
            // Edges are half-open: a marker at x 130 of width 60 matches 130 to 189, so the
            // earlier marker wins only up to 189, and the first match in order is used.
            if (px >= mx && ty >= my && px < mx + mw && ty < my + mh) {
                slot = i;
                if (!World.dialogOpen) {
                    // Outside dialogs the value is shifted by Menu.firstVisible so it indexes the
                    // full list rather than the visible rows.
                    found = Menu.firstVisible + i;
                    break;
                }
                found = i;
                break;
            }
        }
        if (found >= 0) {
            switch (InputHandler.touchState) {
                case 2:
                case 0: {
                    this.lastMarker = found;
                    switch (World.screen) {
                        default: {
                            Menu.selected = found;
                            break;
                        }
                        case 3: {
                            // In a two-button dialog the first marker sets choice 1 and any other
                            // marker sets 0.
                            World.dialogChoice = ((found == 0) ? 1 : 0);
                            break;
                        }
                        case 6:
                        case 8:
                        case 12: {
                            if (World.dialogOpen) {
                                World.dialogChoice = ((found == 0) ? 1 : 0);
                                break;
                            }
                            Menu.selected = found;
                            break;
                        }
                        case 7: {
                            World.selectedIndex = found;
                            World.hoverIndex = found;
                            break;
                        }
                    }
                    InputHandler.isPressing = true;
                    break;
                }
                case 1: {
                    // A release fires only on the marker last pressed or dragged over; released
                    // anywhere else, the touch is simply ended.
                    if (this.lastMarker == found) {
                        InputHandler.isPressing = false;
                        switch (World.screen) {
                            default: {
                                Menu.selected = found;
                                break;
                            }
                            case 7: {
                                World.selectedIndex = found;
                                break;
                            }
                        }
                        // The touch is not reset here; on both paths the queued release in the
                        // following update sets touchState to -1 before any hit test, so the
                        // release cannot fire twice.
                        if (this.pendingDelay > 0) {
                            this.delayActive = true;
                            this.delayType = 2;
                            this.delayFrames = this.pendingDelay;
                            // The key is read from the unshifted marker slot, not from found,
                            // which includes Menu.firstVisible outside dialogs.
                            this.pendingButton = this.markers[slot * 5 + 4];
                        }
                        else {
                            this.pressKey(this.markers[slot * 5 + 4]);
                            this.queueRelease(this.markers[slot * 5 + 4]);
                        }
                        break;
                    }
                    this.resetTouch();
                    break;
                }
                default:
                    break;
            }
        }
        else if (this.lastMarker >= 0) {
            this.lastMarker = found;
            switch (World.screen) {
                default: {
                    Menu.selected = -1;
                    break;
                }
                case 3: {
                    World.dialogChoice = -1;
                    break;
                }
                case 6:
                case 8:
                case 12: {
                    if (World.dialogOpen) {
                        World.dialogChoice = -1;
                        break;
                    }
                    Menu.selected = -1;
                    break;
                }
                case 7: {
                    World.hoverIndex = -1;
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Finds the row with this id, or else the first row with bit 0x1 clear, or else appends if
     * fewer than 20 rows exist; the chosen row is overwritten with flags 3. With 20 rows in use
     * and a new id, nothing is written.
     */
    private void registerItem(final int id, final int x, final int y, final int w, final int h) {
        int slot = -1;
        int off = 0;
        for (int i = 0; i < this.itemCount; ++i) {
            if (this.items[off] == id) {
                slot = i;
                break;
            }
            off += 6;
        }
        if (slot == -1) {
            int off2 = 0;
            for (int j = 0; j < this.itemCount; ++j) {
                if ((this.items[off2 + 5] & 0x1) == 0x0) {
                    slot = j;
                    break;
                }
                off2 += 6;
            }
        }
        if (slot == -1 && this.itemCount < 20) {
            slot = this.itemCount++;
        }
        if (slot >= 0) {
            final int b = slot * 6;
            this.items[b] = id;
            this.items[b + 1] = x;
            this.items[b + 2] = y;
            this.items[b + 3] = w;
            this.items[b + 4] = h;
            this.items[b + 5] = 3;
        }
        // keep the items sorted by id for the lookup in isItemActive
        int off3 = 0;
        final int[] tmp = new int[6];
        // Exchange sort by id over at most 20 rows; example: case 17 registers 10000 and then 991,
        // and the sort swaps them to 991, 10000.
        for (int i2 = 0; i2 < this.itemCount - 1; ++i2) {
            int k = off3 + 6;
            for (int m = i2 + 1; m < this.itemCount; ++m) {
                if (this.items[off3] > this.items[k]) {
                    System.arraycopy(this.items, off3, tmp, 0, 6);
                    System.arraycopy(this.items, k, this.items, off3, 6);
                    System.arraycopy(tmp, 0, this.items, k, 6);
                }
                k += 6;
            }
            off3 += 6;
        }
    }

    /**
     * Hit-tests the drag items for the current touch: on down or drag it tracks the first item
     * touched, its drag offset, the 3x3 grid of item 991 and the hold timer; on release it records
     * pendingItem; with no touch it clears the touch bits once.
     */
    private void updateItems() {
        final int px = this.touchXpos;
        final int ty = this.touchYpos;
        if (this.itemCount == 0) {
            return;
        }
        int off = 0;
        this.touchX = px;
        this.touchY = ty;
        this.hitIndex = -1;
        this.pendingItem = -1;
        switch (InputHandler.touchState) {
            // An active event gets touchPending; pressKey and releaseKey clear that flag on their
            // next call.
            case -1: {
                if (World.activeEvent != null) {
                    World.touchPending = true;
                }
                if (this.lastHitGroup != -1) {
                    this.lastHitGroup = -1;
                    for (int i = 0; i < this.itemCount; ++i) {
                        this.items[off + 5] &= ~0x4;
                        off += 6;
                    }
                }
                break;
            }
            case 2:
            case 0: {
                this.lastHitGroup = InputHandler.touchState;
                boolean stopped = false;
                for (int i = 0; i < this.itemCount; ++i) {
                    if ((this.items[off + 5] & 0x1) != 0x0) {
                        if ((this.items[off + 5] & 0x2) != 0x0) {
                            final int id = this.items[off];
                            final int x = this.items[off + 1];
                            final int y = this.items[off + 2];
                            final int w = this.items[off + 3];
                            final int h = this.items[off + 4];
                            if (id == 991 && !this.overlayHit && isInside(px, ty, x, y, w, h)) {
                                this.overlayHit = true;
                            }
                            // The grid only presses directions while none of rows 0, 11, 13, 12 or
                            // 5 is pressed, so a touch on one of those buttons over item 991 does
                            // not also steer.
                            if (id == 991 && !this.isPressed(0) && !this.isPressed(11) && !this.isPressed(13) && !this.isPressed(12) && !this.isPressed(5)) {
                                // the screen is split into a 3x3 grid of direction keys
                                int arrowKey = -1;
                                // Example: a touch at (300,100) misses the left band (300 is not
                                // below 133) and lands in (266,80,133,80), pressing 54. The centre
                                // cell has no key and gives -1.
                                if (isInside(px, ty, 0, 80, 133, 80)) {
                                    this.pressKey(52);
                                    arrowKey = 52;
                                }
                                else if (isInside(px, ty, 266, 80, 133, 80)) {
                                    this.pressKey(54);
                                    arrowKey = 54;
                                }
                                else if (isInside(px, ty, 133, 160, 133, 80)) {
                                    this.pressKey(56);
                                    arrowKey = 56;
                                }
                                else if (isInside(px, ty, 133, 0, 133, 80)) {
                                    this.pressKey(50);
                                    arrowKey = 50;
                                }
                                else if (isInside(px, ty, 0, 0, 133, 80)) {
                                    this.pressKey(49);
                                    arrowKey = 49;
                                }
                                else if (isInside(px, ty, 266, 0, 133, 80)) {
                                    this.pressKey(51);
                                    arrowKey = 51;
                                }
                                else if (isInside(px, ty, 0, 160, 133, 80)) {
                                    this.pressKey(55);
                                    arrowKey = 55;
                                }
                                else if (isInside(px, ty, 266, 160, 133, 80)) {
                                    this.pressKey(57);
                                    arrowKey = 57;
                                }
                                // pressKey already stored arrowKey in lastKey, so this block only
                                // runs when arrowKey is -1 and a key was held: then all eight
                                // direction codes are released.
                                if (this.lastKey != arrowKey) {
                                    releaseKey(49);
                                    releaseKey(50);
                                    releaseKey(51);
                                    releaseKey(52);
                                    releaseKey(54);
                                    releaseKey(55);
                                    releaseKey(56);
                                    releaseKey(57);
                                }
                                this.lastKey = arrowKey;
                            }
                            // Only the first item containing the point is tracked.
                            if (!stopped && !stopped && isInside(px, ty, x, y, w, h)) {
                                // The first frame of contact anchors the drag at the current
                                // point, so dragDx and dragDy start at 0.
                                if (this.dragDx == -9999 || this.dragDy == -9999) {
                                    this.anchorX = this.touchX;
                                    this.anchorY = this.touchY;
                                }
                                this.dragDx = this.touchX - this.anchorX;
                                this.dragDy = this.touchY - this.anchorY;
                                this.items[off + 5] |= 0x4;
                                stopped = true;
                                this.hitIndex = i;
                                if (this.holdStarted) {
                                    if (this.holdStart == 0L) {
                                        this.holdStart = System.currentTimeMillis();
                                    }
                                    // After 500 ms of holding the joystick dead zone, 52 or 54 is
                                    // pressed depending on hero flag bit 0x1; resetting holdStart
                                    // to 0 restarts the timer on the next frame, so this repeats
                                    // about every 500 ms while the hold lasts.
                                    if (System.currentTimeMillis() - this.holdStart >= 500L && this.holdStart > 0L) {
                                        World.holdTriggered = true;
                                        if ((((Hero) World.hero).flags & 0x1) != 0x0) {
                                            this.pressKey(52);
                                            World.holdLeft = true;
                                        }
                                        else {
                                            this.pressKey(54);
                                            World.holdRight = true;
                                        }
                                        this.holdStart = 0L;
                                    }
                                }
                                else if ((World.holdLeft || World.holdRight) && World.holdTriggered) {
                                    releaseKey(52);
                                    releaseKey(54);
                                    World.holdLeft = false;
                                    World.holdRight = false;
                                    World.holdTriggered = false;
                                    this.holdStart = 0L;
                                }
                                else {
                                    this.holdStart = 0L;
                                }
                            }
                            else {
                                this.items[off + 5] &= ~0x4;
                            }
                        }
                    }
                    off += 6;
                }
                break;
            }
            case 1: {
                if (World.activeEvent != null) {
                    World.touchPending = true;
                }
                this.dragDx = -9999;
                this.dragDy = -9999;
                this.lastHitGroup = InputHandler.touchState;
                for (int i = 0; i < this.itemCount; ++i) {
                    // Only the first item containing the release point is recorded, and by id; for
                    // example, a release over the joystick sets pendingItem to 10000.
                    if (this.pendingItem < 0 && (this.items[off + 5] & 0x1) != 0x0 && (this.items[off + 5] & 0x2) != 0x0
                            && isInside(px, ty, this.items[off + 1], this.items[off + 2], this.items[off + 3], this.items[off + 4])) {
                        this.pendingItem = this.items[off];
                        this.idleTicks = 0;
                        if (this.pendingItem == 991) {
                            this.overlayHit = false;
                        }
                        if (this.holdStarted) {
                            if ((((Hero) World.hero).flags & 0x1) != 0x0) {
                                releaseKey(52);
                            }
                            else {
                                releaseKey(54);
                            }
                            World.holdLeft = false;
                            World.holdRight = false;
                            World.holdTriggered = false;
                        }
                    }
                    // Runs for every row, so the hold timer and each row's touch bit are cleared
                    // on any release.
                    this.holdStart = 0L;
                    this.items[off + 5] &= ~0x4;
                    off += 6;
                }
                // The touch is consumed only when it ended over an item; buttons were tested
                // earlier in the frame and already saw the release.
                if (this.pendingItem >= 0) {
                    this.resetTouch();
                }
                // With screen zones, every grid direction is released on lift, since the grid only
                // presses and releases while the finger is down.
                if (World.useScreenZones()) {
                    releaseKey(49);
                    releaseKey(50);
                    releaseKey(51);
                    releaseKey(52);
                    releaseKey(54);
                    releaseKey(55);
                    releaseKey(56);
                    releaseKey(57);
                }
                break;
            }
            default:
                break;
        }
        // Counts every call that has items, whatever the touch state.
        ++this.idleTicks;
    }

    /**
     * Binary search over ids, which works because registerItem keeps items sorted; example: ids
     * 991 and 10000, looking up 10000, gives idx 1 at once. Answers true only when the touch is on
     * that item this frame (bit 0x4).
     */
    public final boolean isItemActive(final int id) {
        int low = 0;
        int high = this.itemCount;
        int found = -1;
        while (high > low) {
            final int idx = low + (high - low >> 1);
            final int val = this.items[idx * 6];
            if (id > val) {
                low = idx + 1;
            }
            else {
                if (id >= val) {
                    found = idx;
                    break;
                }
                high = idx;
            }
        }
        return found >= 0 && (this.items[found * 6 + 5] & 0x4) != 0x0;
    }

    /**
     * Row 12 goes to (0,210) at 62x30, or to (0,33) at 40x30 when hudWide is set; hiding row 12 in
     * wide mode also drops wide mode. Row 13 goes to (338,210) except on screen 17, where update
     * places it every frame.
     */
    private void updateHud() {
        if (!this.hudWide) {
            if (this.hudShowA) {
                this.setRegionDefault(12, 0, 210, 62, 30);
            }
            else {
                this.clearState(12);
            }
        }
        else if (this.hudShowA) {
            this.setRegionDefault(12, 0, 33, 40, 30);
        }
        else {
            this.clearState(12);
            this.hudWide = false;
        }
        if (this.hudShowB) {
            if (World.screen != 17) {
                this.setRegionDefault(13, 338, 210, 62, 30);
            }
        }
        else {
            this.clearState(13);
        }
    }

    private void setHudFlags(final boolean showA, final boolean showB) {
        this.hudShowA = showA;
        this.hudShowB = showB;
    }

    private static boolean isInside(final int px, final int py, final int x, final int y, final int w, final int h) {
        // All edges are exclusive; example: a touch at x 0 is never inside a region starting at x
        // 0, and x 133 falls between two grid columns.
        return px > x && py > y && px < x + w && py < y + h;
    }

    /**
     * Drives the joystick: while item 10000 is touched it keeps exactly one direction key pressed
     * to match directionKey; when the item is not touched it releases everything the binding or
     * the hold had pressed.
     */
    private void updateBinding() {
        if (!InputHandler.hudActive) {
            return;
        }
        if (!InputHandler.hudActive || InputHandler.bindMode != 0) {
            return;
        }
        if (this.isItemActive(10000)) {
            InputHandler.heldKey = this.directionKey();
            // The dead-zone result is what arms the 500 ms hold in updateItems.
            this.holdStarted = (InputHandler.heldKey == -9999);
            // Unchanged direction, including a second call in the same frame, does nothing, so the
            // key is not pressed again each frame.
            if (InputHandler.prevKey == InputHandler.heldKey) {
                return;
            }
            // A change first releases the old key.
            if (InputHandler.prevKey >= 0) {
                releaseKey(InputHandler.prevKey);
                InputHandler.prevKey = -1;
            }
            if (InputHandler.prevKey != -1) {
                // A negative direction (dead zone) releases the old key but presses nothing.
                // prevKey is cleared on release, so returning to the same direction presses it
                // again.
                if (InputHandler.heldKey < 0) {
                    return;
                }
                InputHandler.prevKey = InputHandler.heldKey;
                this.pressKey(InputHandler.heldKey);
            }
            else {
                if (InputHandler.heldKey < 0) {
                    return;
                }
                InputHandler.prevKey = InputHandler.heldKey;
                this.pressKey(InputHandler.heldKey);
            }
        }
        else {
            // Joystick not touched: both the current and the previous direction are released and
            // reset, and any fired hold is undone.
            if (InputHandler.heldKey >= 0) {
                releaseKey(InputHandler.heldKey);
            }
            if (InputHandler.prevKey >= 0) {
                releaseKey(InputHandler.prevKey);
            }
            InputHandler.heldKey = -1;
            InputHandler.prevKey = -1;
            if ((World.holdLeft || World.holdRight) && World.holdTriggered) {
                releaseKey(52);
                releaseKey(54);
                World.holdLeft = false;
                World.holdRight = false;
                World.holdTriggered = false;
                this.holdStart = 0L;
            }
        }
    }

    /**
     * Only acts while hudActive is set and bindMode is not 0: it taps the joystick's current
     * direction once with a queued release. heldKey is cleared in every case that passes the first
     * check.
     */
    private void releaseHeld() {
        if (!InputHandler.hudActive) {
            return;
        }
        if (InputHandler.hudActive && InputHandler.bindMode != 0) {
            InputHandler.heldKey = this.directionKey();
            if (InputHandler.heldKey >= 0) {
                this.pressKey(InputHandler.heldKey);
                this.queueRelease(InputHandler.heldKey);
            }
        }
        InputHandler.heldKey = -1;
    }

    /**
     * Maps the touch point, relative to the joystick centre (65,175), to a direction code. Each
     * quadrant is folded onto the first one with a sector offset, then the slope picks one of
     * three keys. Example: (165,195) gives dx 100 and dy 20, sector 0, ratio 51 and sq 10, so the
     * result is angleKeys[0] = 54.
     */
    public final int directionKey() {
        int dy = this.touchY - 175;
        int dx = this.touchX - 65;
        int sector = 0;
        // Folding: both negative uses sector 6 and negates both; only dx negative uses sector 3
        // and rotates; only dy negative uses sector 9 and rotates the other way. This leaves dx
        // and dy both non-negative.
        if (dx < 0 && dy < 0) {
            sector = 6;
            dx = -dx;
            dy = -dy;
        }
        else if (dx < 0) {
            sector = 3;
            final int tmp = -dx;
            dx = dy;
            dy = tmp;
        }
        else if (dy < 0) {
            sector = 9;
            final int tmp = -dy;
            dy = dx;
            dx = tmp;
        }
        // Within 20 pixels of the centre on both axes is the dead zone, -9999; example: (70,180)
        // gives dx 5 and dy 5.
        if (dx < 20 && dy < 20) {
            return -9999;
        }
        if (dx != 0) {
            // ratio is 256 times dy/dx and sq is 256 times its square, so sq up to 54 means a
            // slope below about 0.46 and sq up to 1200 below about 2.17. Example: dx 50 and dy 50
            // give ratio 256 and sq 256, so the key is angleKeys[sector + 1].
            final int ratio = (dy << 8) / dx;
            final int sq = ratio * ratio >> 8;
            if (sq <= 54) {
                return InputHandler.angleKeys[sector];
            }
            if (sq <= 1200) {
                return InputHandler.angleKeys[sector + 1];
            }
            return InputHandler.angleKeys[sector + 2];
        }
        else {
            return InputHandler.angleKeys[sector + 2];
        }
    }

    /**
     * Turns the joystick's held code into 1 to 8 in the order 49, 50, 51, 52, 54, 55, 56, 57; -1,
     * -9999 and any other code give 0.
     */
    public static int keyToIndex() {
        switch (InputHandler.heldKey) {
            case 49: {
                return 1;
            }
            case 50: {
                return 2;
            }
            case 51: {
                return 3;
            }
            case 52: {
                return 4;
            }
            case 54: {
                return 5;
            }
            case 55: {
                return 6;
            }
            case 56: {
                return 7;
            }
            case 57: {
                return 8;
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * Packs the two coordinates as given; the touch handlers store them without scaling.
     */
    private static int[] pair(final int a, final int b) {
        return new int[] {
                a,
                b
        };
    }

    /**
     * Releases the previously pressed key when a different one comes in, so only one key sent
     * through pressKey is held at a time; any key press also clears World.touchPending.
     */
    private void pressKey(final int key) {
        if (this.lastKey != key) {
            releaseKey(this.lastKey);
        }
        this.lastKey = key;
        ((MainCanvas) InputHandler.game).keyPressed(key);
        if (World.touchPending) {
            World.touchPending = false;
        }
    }

    /**
     * Does not change lastKey, so pressKey may later release a key that is already up.
     */
    private static void releaseKey(final int key) {
        ((MainCanvas) InputHandler.game).keyReleased(key);
        if (World.touchPending) {
            World.touchPending = false;
        }
    }

    /**
     * Private; instances come only from getInstance.
     */
    private InputHandler(final World world) {
        this.actionCount = 0;
        this.dragCount = 0;
        this.lastMode = -1;
        this.lastSub = -1;
        this.lastPending = -1;
        this.stateChanged = true;
        this.pendingRelease = new boolean[14];
        this.hasPendingRelease = false;
        this.delayActive = false;
        this.delayFrames = -1;
        this.delayType = 0;
        this.sceneReady = false;
        // Fourteen rows with key codes 48 to 57, then 35, 42, -6 and -7; positions start at -1 and
        // every row starts hidden (state 0).
        this.buttons = new int[][] { { -1, -1, -1, -1, 48, 0, 0, 0 }, { -1, -1, -1, -1, 49, 0, 0, 0 }, { -1, -1, -1, -1, 50, 0, 0, 0 }, { -1, -1, -1, -1, 51, 0, 0, 0 }, { -1, -1, -1, -1, 52, 0, 0, 0 }, { -1, -1, -1, -1, 53, 0, 0, 0 }, { -1, -1, -1, -1, 54, 0, 0, 0 }, { -1, -1, -1, -1, 55, 0, 0, 0 }, { -1, -1, -1, -1, 56, 0, 0, 0 }, { -1, -1, -1, -1, 57, 0, 0, 0 }, { -1, -1, -1, -1, 35, 0, 0, 0 }, { -1, -1, -1, -1, 42, 0, 0, 0 }, { -1, -1, -1, -1, -6, 0, 0, 0 }, { -1, -1, -1, -1, -7, 0, 0, 0 } };
        this.delayButton = -1;
        this.delayValue = -1;
        this.delayFlags = 0;
        this.focusButton = -1;
        this.focusTimer = 0;
        // 20 markers of 5 ints; items below hold 20 rows of 6 ints.
        this.markers = new int[100];
        this.pendingDelay = 0;
        this.pendingButton = 0;
        this.items = new int[120];
        this.itemCount = 0;
        this.lastHitGroup = -9999;
        this.touchX = -9999;
        this.anchorX = -9999;
        this.touchY = -9999;
        this.anchorY = -9999;
        this.hitIndex = -1;
        this.currentItem = -1;
        this.pendingItem = -1;
        this.dragDx = -9999;
        this.dragDy = -9999;
        this.holdStarted = false;
        this.holdStart = 0L;
        this.overlayHit = false;
        this.lastKey = -1;
        this.idleTicks = 0;
        this.hudShowA = false;
        this.hudShowB = false;
        this.hudWide = false;
        // Stored statically, so pressKey and releaseKey reach the World through the class.
        InputHandler.game = world;
        this.touchXpos = -9999;
        this.touchYpos = -9999;
    }

    /**
     * Later calls return the existing instance and ignore their World argument.
     */
    public static InputHandler getInstance(final World world) {
        if (InputHandler.instance == null) {
            InputHandler.instance = new InputHandler(world);
        }
        return InputHandler.instance;
    }

    public static boolean isDragging() {
        // True while touchState is 2, which touchDown sets and which stays until a drag, a release
        // or a reset changes it.
        return InputHandler.touchState == 2;
    }

    /**
     * True while touchState is 0, which only touchDrag sets.
     */
    public static boolean isIdle() {
        return InputHandler.touchState == 0;
    }

    static {
        // Groups for sectors 0, 3, 6 and 9; within each group the first key lies along the
        // quadrant's first folded axis, the second is the diagonal and the third lies along the
        // other axis.
        InputHandler.angleKeys = new int[] { 54, 57, 56, 56, 55, 52, 52, 49, 50, 50, 51, 54 };
        InputHandler.hudActive = false;
        InputHandler.heldKey = -1;
        InputHandler.prevKey = -1;
        // -1 keeps updateBinding inactive until the screen-17 case sets 0.
        InputHandler.bindMode = -1;
        InputHandler.bindFlag = false;
        InputHandler.touchState = -1;
    }
}
