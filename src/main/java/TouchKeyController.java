/**
 * Turns touch events into keypad key presses for the game canvas. onPress, onDrag and onRelease
 * only store a landscape position and a shared phase. update, run once per frame, rebuilds the
 * touch layout whenever GameWorld.state or its confirm mode changes, then matches the stored touch
 * against that layout. Three layouts coexist: fourteen fixed keypad regions in keyTable, up to 20
 * menu list entries, and up to 20 id-sorted drag widgets that drive a direction pad, a swipe grid
 * and drag offsets. Matches become key codes sent through pressKey and releaseKey; a tap's release
 * is queued for the next update, and delayed taps wait in a countdown during which update does
 * nothing else.
 */
public final class TouchKeyController {
    /**
     * Set while a list entry is under a pressed or dragging touch in handleWidgetTouch, and
     * cleared when a release lands on the entry it was hovering.
     */
    public static boolean touchHit = false;
    /**
     * Single instance, created by the first getInstance call.
     */
    private static TouchKeyController instance;

    /**
     * Static so the static releaseKey can reach it; every key event is forwarded to it cast to
     * MathUtil.
     */
    private static GameWorld canvas;
    /**
     * Shared touch phase. -1 means no touch, 2 is set by onPress, 0 by onDrag and 1 by onRelease.
     * Handlers reset it to -1 once a touch has been consumed, so one touch fires at most once.
     */
    private static int touchState = -1;
    /**
     * Last touch position in landscape coordinates; -9999 on both axes means no touch, as set by
     * the constructor and resetTouch.
     */
    private int touchPosX;
    private int touchPosY;
    /**
     * Presses recorded since the last update; update zeroes it at the end, so handleRegions can
     * treat a press and release arriving between the same two frames as one quick tap.
     */
    private int pressCount = 0;
    /**
     * Counts onDrag calls since the last update and is zeroed together with pressCount.
     */
    private int releaseCount = 0;
    /**
     * GameWorld.state seen on the previous update; a different value triggers the layout rebuild.
     */
    private int lastState = -1;
    /**
     * Confirm mode of the previous update, stored as 1 or 0 and compared like lastState.
     */
    private int lastFlag = -1;
    private int lastMode = -1;
    /**
     * True only on the update that rebuilt the layout; each state case builds its regions and
     * widgets on that update alone.
     */
    private boolean stateChanged = true;
    /**
     * One flag per keyTable row; a set flag sends that row's key release on the next update.
     */
    private boolean[] pendingRelease = new boolean[14];
    /**
     * Lets update skip the pendingRelease scan when nothing is queued.
     */
    private boolean hasPendingRelease = false;
    /**
     * While set, update only counts repeatCount down and returns, so no touch handling runs until
     * the deferred key fires.
     */
    private boolean repeatActive = false;
    /**
     * Frames left before the deferred key fires; it fires once the count drops below zero, and
     * isBlinkPhase reads its parity.
     */
    private int repeatCount = -1;
    /**
     * 1 defers the key of the keyTable row in activeButton, 2 defers the list key held in
     * pendingKey.
     */
    private int repeatKind = 0;
    private boolean layoutSelected = false;
    // Per key: x, y, width, height, key code, state (0 off, 1 idle, 2 held), trigger mode, delay.
    private int[][] keyTable = {{-1, -1, -1, -1, 48, 0, 0, 0}, {-1, -1, -1, -1, 49, 0, 0, 0}, {-1, -1, -1, -1, 50, 0, 0, 0},
            {-1, -1, -1, -1, 51, 0, 0, 0}, {-1, -1, -1, -1, 52, 0, 0, 0}, {-1, -1, -1, -1, 53, 0, 0, 0},
            {-1, -1, -1, -1, 54, 0, 0, 0}, {-1, -1, -1, -1, 55, 0, 0, 0}, {-1, -1, -1, -1, 56, 0, 0, 0},
            {-1, -1, -1, -1, 57, 0, 0, 0}, {-1, -1, -1, -1, 35, 0, 0, 0}, {-1, -1, -1, -1, 42, 0, 0, 0},
            {-1, -1, -1, -1, -6, 0, 0, 0}, {-1, -1, -1, -1, -7, 0, 0, 0}};
    /**
     * keyTable row whose key fires when a kind 1 countdown ends.
     */
    private int activeButton = -1;
    /**
     * State value written back to the activeButton row when bit 2 of actionFlags is set;
     * handleRegions always stores 1, the idle state.
     */
    private int savedValue = -1;
    /**
     * Bits applied when a kind 1 countdown fires: 1 drops the touch, 2 restores the row state from
     * savedValue, 4 queues the key release. handleRegions sets all three, giving 7.
     */
    private int actionFlags = 0;
    /**
     * Row last fired or touched, read by isRegionActive to keep it highlighted briefly after
     * release; -1 means none.
     */
    private int lastButton = -1;
    /**
     * Frames left for lastButton. setActiveRegion sets it to 1, and the next handleRegions call
     * counts it to 0 and clears lastButton, so the highlight outlives the touch by one frame.
     */
    private int lastButtonTimer = 0;
    /**
     * Number of list entries in regions; addWidget stops at 20, which fills the 100-int array at
     * five ints per entry.
     */
    private int regionCount;
    // Up to 20 list entries of x, y, width, height, key code.
    private int[] regions = new int[100];
    /**
     * Entry under the current press or drag, as the index handleWidgetTouch returns; a release
     * fires only when it lands on this same entry. -1 means none.
     */
    private int hoverIndex;
    /**
     * Countdown length for list taps. Above zero, a released entry fires through a kind 2 repeat
     * instead of at once. clearWidgets zeroes it, and most menu layouts set it to 4.
     */
    private int repeatDelay = 0;
    /**
     * Key code taken from the tapped list entry for a kind 2 countdown.
     */
    private int pendingKey = 0;
    // Up to 20 entries of id, x, y, width, height, flags (1 used, 2 enabled, 4 touched), sorted by id.
    private int[] widgets = new int[120];
    /**
     * Number of widget records in use; only update's rebuild sets it back to 0.
     */
    private int widgetCount = 0;
    /**
     * Phase seen by the last handleDrag call; -1 records that touched bits were already cleared,
     * so the no-touch branch clears them only once.
     */
    private int lastGesture = -9999;
    /**
     * Touch position copied by handleDrag; getAngleKey measures the pad direction from touchX and
     * touchY.
     */
    private int touchX = -9999;
    /**
     * Start point of the current drag, set on the first handleDrag frame that hits a widget while
     * dragDx or dragDy is -9999.
     */
    private int anchorX = -9999;
    private int touchY = -9999;
    private int anchorY = -9999;
    /**
     * Index of the widget hit in this handleDrag frame, -1 for none; update compares it with
     * lastDragIndex to notice the touch moving between widgets.
     */
    private int dragIndex = -1;
    private int lastDragIndex = -1;
    /**
     * Id of the widget a release landed on in this handleDrag call, -1 if none; update clears it
     * after calling clearWidgetHover.
     */
    private int selection = -1;
    /**
     * Drag offset from the anchor in pixels, -9999 when no drag is tracked. Callers test for the
     * sentinel before comparing, since -9999 would otherwise read as a large leftward or upward
     * drag.
     */
    private int dragDx = -9999;
    private int dragDy = -9999;
    /**
     * True while the pad touch sits in getAngleKey's dead zone; handleDrag then times a hold that
     * presses 52 or 54.
     */
    private boolean holdFlag = false;
    /**
     * Start of the current hold in System.currentTimeMillis terms; 0 means no hold is being timed.
     */
    private long holdStartTime = 0L;
    /**
     * Set when a touch first falls inside widget 991, and cleared when a release selects that
     * widget.
     */
    private boolean gestureMatched = false;
    /**
     * Last key sent by pressKey or chosen by the swipe grid. pressKey releases it before pressing
     * a different key, and -1 means none.
     */
    private int lastKey = -1;
    /**
     * Counts handleDrag calls since the last release that selected a widget.
     */
    private int frameCounter = 0;
    /**
     * Decides whether updateHints shows region 12; showBottomHint does the same for region 13.
     * Both are set through setHints.
     */
    private boolean showTopHint = false;
    private boolean showBottomHint = false;
    /**
     * Selects the alternate placement of region 12 at (0, 73); updateHints clears it when region
     * 12 is hidden.
     */
    private boolean hintsFlag = false;
    /**
     * Four groups of three direction keys, one group per quadrant after getAngleKey folds the
     * offset. Each group runs from the shallow slope through the diagonal to the steep slope.
     * Group 0 is right, down-right and down in screen terms, and the key codes are the characters
     * of the keypad digits.
     */
    private static int[] angleKeys = new int[] {
       '6', '9', '8',
       '8', '7', '4',
       '4', '1', '2',
       '2', '3', '6'
    };
    /**
     * True when the direction pad widget drives keys; update calls updateWidgetSelection after the
     * state switch only while it is set.
     */
    public static boolean inWidgetMode = false;
    /**
     * Direction key getAngleKey chose for the pad this frame, -1 for none; getCurrentKeyCode maps
     * it to 1 through 8.
     */
    private static int currentKey = -1;
    /**
     * Direction key currently held down by updateWidgetSelection; it is released when the
     * direction changes or the pad is let go.
     */
    private static int heldKey = -1;
    /**
     * 0 makes the pad hold keys while touched through updateWidgetSelection; any other value makes
     * clearWidgetHover tap the key instead. State 17 sets it to 0 on entry.
     */
    private static int gestureState = -1;
    private static boolean gestureFinished = false;

    /**
     * Private so creation goes through getInstance; the world is stored in the static canvas
     * field.
     */
    private TouchKeyController(GameWorld world) {
        canvas = world;
        this.touchPosX = -9999;
        this.touchPosY = -9999;
    }

    /**
     * Creates the instance on the first call only; the world passed to later calls is ignored, and
     * the first canvas stays in use.
     */
    public static TouchKeyController getInstance(GameWorld world) {
        if (instance == null) {
            instance = new TouchKeyController(world);
        }
        return instance;
    }

    /**
     * Records a touch-down: converts it to landscape coordinates, stores the position, sets phase
     * 2, counts the press and tells the canvas at once. Key handling waits for update.
     */
    final void onPress(int rawX, int rawY) {
        int[] pos;

        // With rotateInput the raw point is turned a quarter turn into the 800x480 landscape
        // space: (x, y) becomes (y, 480 - x), so a raw (100, 300) is stored as (300, 380).
        // TouchInput receives the raw point before the turn.
        if (GameConfig.rotateInput) {
            TouchInput.press(rawX, rawY);
            // Rotate into landscape coordinates.
            int x = rawX;
            rawX = rawY;
            rawY = 480 - x;
        } else {
            TouchInput.press(this.touchPosX, this.touchPosY);
        }

        pos = pair(rawX, rawY);
        this.touchPosX = pos[0];
        this.touchPosY = pos[1];
        // Phase 2 is what mode 2 regions fire on and what handleWidgetTouch treats as hovering.
        touchState = 2;
        // Lets handleRegions tell a press and release inside one frame from a release that ends a
        // touch already held.
        ++this.pressCount;
        canvas.onTouchDown(this.touchPosX, this.touchPosY);
    }

    /**
     * Tracks a moving touch with the same conversion as onPress, sets phase 0, and sends no canvas
     * callback.
     */
    final void onDrag(int rawX, int rawY) {
        int[] pos;

        if (GameConfig.rotateInput) {
            TouchInput.drag(rawX, rawY);
            int x = rawX;
            rawX = rawY;
            rawY = 480 - x;
        } else {
            TouchInput.drag(this.touchPosX, this.touchPosY);
        }

        pos = pair(rawX, rawY);
        this.touchPosX = pos[0];
        this.touchPosY = pos[1];
        // A drag moves the phase to 0, so held keys and highlights follow the finger without firing
        // a tap.
        touchState = 0;
        ++this.releaseCount;
    }

    /**
     * Records the lift-off point with the same conversion as onPress.
     */
    final void onRelease(int rawX, int rawY) {
        int x;
        int[] pos;

        if (GameConfig.rotateInput) {
            TouchInput.release(rawX, rawY);
            x = rawX;
            rawX = rawY;
            rawY = 480 - x;
        } else {
            TouchInput.release(this.touchPosX, this.touchPosY);
        }

        pos = pair(rawX, rawY);
        this.touchPosX = pos[0];
        this.touchPosY = pos[1];
        // Release only records the position and phase 1. Keys are fired or released by update on
        // its next run.
        touchState = 1;
    }

    /**
     * Drops the current touch, so no handler in this or a later frame acts on it again until a new
     * press arrives.
     */
    private void resetTouch() {
        this.touchPosX = -9999;
        this.touchPosY = -9999;
        touchState = -1;
    }

    /**
     * Runs once per frame. It first drains a deferred key countdown, then releases keys queued by
     * the last frame's taps, rebuilds the layout if the state changed, runs the current state's
     * handlers, and finally clears the per-frame press counters.
     */
    public final void update() {
        // While a countdown runs, update returns right after the decrement, so touch handling,
        // layout rebuilds and the counter reset all wait. Armed with 4, the key fires on the fifth
        // update as the count goes 3, 2, 1, 0 and then -1.
        if (this.repeatActive) {
            --this.repeatCount;
            if (this.repeatCount < 0) {
                this.repeatActive = false;
                // Kind 1 comes from a keyTable region. handleRegions always sets actionFlags to 7,
                // so the touch is dropped, the row returns to idle and the release is queued.
                if (this.repeatKind == 1) {
                    int button = this.activeButton;
                    this.pressKey(this.keyTable[button][4]);
                    if ((this.actionFlags & 1) != 0) {
                        this.resetTouch();
                    }

                    if ((this.actionFlags & 2) != 0) {
                        this.keyTable[button][5] = this.savedValue;
                    }

                    if ((this.actionFlags & 4) != 0) {
                        this.queueRelease(this.keyTable[button][4]);
                    }
                } else if (this.repeatKind == 2) {
                    this.pressKey(this.pendingKey);
                    this.queueRelease(this.pendingKey);
                }
            }
            return;
        }

        // Releasing one frame after the press gives each tap a key-down that lasts exactly one
        // update. Setting the phase to -1 stops a release phase that is still recorded from firing
        // the key again.
        if (this.hasPendingRelease) {
            this.hasPendingRelease = false;

            for (int i = 0; i < 14; ++i) {
                if (this.pendingRelease[i]) {
                    releaseKey(this.keyTable[i][4]);
                    touchState = -1;
                    this.pendingRelease[i] = false;
                }
            }
        }

        // The layout is rebuilt when either GameWorld.state or confirm mode differs from the last
        // update.
        int state = GameWorld.state;
        int flag = GameWorld.confirmMode ? 1 : 0;
        boolean changed;
        if (state == this.lastState && -1 == this.lastMode && flag == this.lastFlag) {
            changed = false;
        } else {
            this.lastState = state;
            this.lastFlag = flag;
            this.lastMode = -1;
            changed = true;
        }

        this.stateChanged = changed;
        // Rebuild: drop the touch and list entries, and zero every keyTable column except the key
        // code. That disables every region and clears its position, mode and delay. Then forget
        // all drag widgets, call MathUtil.clearKeyStates and hide both hints. Each state case lays
        // out its own regions afterwards.
        if (this.stateChanged) {
            this.resetTouch();
            this.clearWidgets();

            for (int row = 0; row < this.keyTable.length; ++row) {
                for (int col = 0; col < this.keyTable[row].length; ++col) {
                    if (col != 4) {
                        this.keyTable[row][col] = 0;
                    }
                }
            }

            this.widgetCount = 0;
            MathUtil.clearKeyStates();
            this.setHints(false, false);

            for (int row = 0; row < this.keyTable.length; ++row) {
                this.clearRegion(row);
            }

            // The pad is off by default; state 17 turns it back on when swipe mode is off.
            inWidgetMode = false;
        }

        // Each case builds its layout when stateChanged is true and then handles the touch on
        // every frame; states without a case get no touch handling.
        switch (this.lastState) {
            case 3:
                if (this.stateChanged) {
                    this.layoutSelected = false;
                    if (GameWorld.confirmMode) {
                        GameWorld.confirmChoice = -1;
                        int width = GameWorld.sprites[9].frameWidth(GameWorld.sprites[9].frameAt(0, 0));
                        int height = GameWorld.sprites[9].frameHeight(GameWorld.sprites[9].frameAt(0, 0));
                        // Confirm dialog: two entries side by side, each the size of sprite 9
                        // frame 0 and centred on y 255. With a frame width of 100 they start at x
                        // 290 and 400, leaving a 10 px gap left of the centre line. Both send key
                        // 53.
                        this.layoutWidgets(2, 400 - (width + 10), 255 - (height >> 1), width, height, width + 10, 0, 53);
                        this.repeatDelay = 4;
                    } else {
                        // Outside confirm mode the whole 800x480 screen is region 5 in mode 1, so
                        // any tap released on screen sends its key 53.
                        this.setRegionEnabled(5, 0, 0, 800, 480);
                    }

                    this.setHints(false, false);
                    // Both hints are off here, so this clears regions 12 and 13.
                    this.updateHints();
                }

                // Confirm mode uses the list entries; otherwise the full-screen region handles the
                // touch.
                if (GameWorld.confirmMode) {
                    this.handleWidgetTouch();
                } else {
                    this.handleRegions();
                }

                // When the touch moves to another widget or off one, clearWidgetHover ends the old
                // widget's pad key. A widget selected by a release gets the same treatment once,
                // and the selection is then consumed. Every listed case repeats this step.
                if (this.lastDragIndex != this.dragIndex) {
                    if (this.lastDragIndex >= 0) {
                        this.clearWidgetHover();
                    }
                    this.lastDragIndex = this.dragIndex;
                }
                if (this.selection >= 0) {
                    this.clearWidgetHover();
                    this.selection = -1;
                }
                break;
            // Same full-screen tap region as the non-confirm branch of state 3, with no confirm
            // handling.
            case 4:
                if (this.stateChanged) {
                    this.layoutSelected = false;
                    this.setRegionEnabled(5, 0, 0, 800, 480);
                    this.setHints(false, false);
                    this.updateHints();
                }

                this.handleRegions();
                if (this.lastDragIndex != this.dragIndex) {
                    if (this.lastDragIndex >= 0) {
                        this.clearWidgetHover();
                    }
                    this.lastDragIndex = this.dragIndex;
                }
                if (this.selection >= 0) {
                    this.clearWidgetHover();
                    this.selection = -1;
                }
                break;
            case 6:
                if (this.stateChanged) {
                    this.layoutSelected = false;
                    if (GameWorld.confirmMode) {
                        int width = GameWorld.sprites[9].frameWidth(GameWorld.sprites[9].frameAt(0, 0));
                        int height = GameWorld.sprites[9].frameHeight(GameWorld.sprites[9].frameAt(0, 0));
                        GameWorld.confirmChoice = -1;
                        this.layoutWidgets(2, 400 - (width + 10), 255 - (height >> 1), width, height, width + 10, 0, 53);
                    } else {
                        // Menu list built from Layout item positions, using the odd item indices
                        // 1, 3, 5 and so on, of layout 5 on extended input and layout 4 otherwise.
                        Layout.selected = -1;
                        int count = Layout.itemCount;
                        this.clearWidgets();

                        for (int i = 0; i < count; ++i) {
                            int layout;
                            if (TouchInput.isExtended()) {
                                layout = 5;
                            } else {
                                layout = 4;
                            }

                            this.addWidget(Layout.itemX(layout, (i << 1) + 1), Layout.itemY(layout, (i << 1) + 1),
                                    Layout.itemWidth(layout, (i << 1) + 1), Layout.itemHeight(layout, (i << 1) + 1), 53);
                        }

                        this.hoverIndex = -1;
                        // Three extra entries follow the items: two of zero size, which no touch
                        // can fall inside, and, on extended input, a 100x50 entry in the top-left
                        // corner.
                        this.addWidget(0, 480, 0, 0, 53);
                        this.addWidget(10, 480, 0, 0, 53);
                        if (TouchInput.isExtended()) {
                            this.addWidget(0, 0, 100, 50, 53);
                        }
                    }

                    this.repeatDelay = 4;
                    this.setHints(false, false);
                    this.updateHints();
                }

                this.handleWidgetTouch();
                if (this.lastDragIndex != this.dragIndex) {
                    if (this.lastDragIndex >= 0) {
                        this.clearWidgetHover();
                    }
                    this.lastDragIndex = this.dragIndex;
                }
                if (this.selection >= 0) {
                    this.clearWidgetHover();
                    this.selection = -1;
                }
                break;
            case 7:
                if (this.stateChanged) {
                    this.layoutSelected = false;
                    // Widget 990 covers the 640x356 area at (80, 50); dragging on it feeds dragDx
                    // for the swipe check below.
                    this.addOrUpdateWidget(990, 80, 50, 640, 356);
                    this.repeatDelay = 4;
                    // Both hints are shown, and regions 13, 5, 4 and 6 get the 4-frame countdown,
                    // so their keys fire through repeat kind 1.
                    this.setHints(true, true);
                    this.setRegionAction(13, 4);
                    this.setRegionAction(5, 4);
                    this.setRegionAction(4, 4);
                    this.setRegionAction(6, 4);
                    this.updateHints();
                }

                GameWorld.sprites[11].frameWidth(GameWorld.sprites[11].frameAt(0, 0));
                GameWorld.sprites[11].frameHeight(GameWorld.sprites[11].frameAt(0, 0));
                int leftWidth = GameWorld.sprites[9].frameWidth(GameWorld.sprites[9].frameAt(10, 0));
                int leftHeight = GameWorld.sprites[9].frameHeight(GameWorld.sprites[9].frameAt(10, 0));
                // Left and right arrow regions are sized from sprite 9 frames 10 and 9, each
                // region as wide as its frame is tall and as tall as its frame is wide. These
                // arrows and region 5 are re-placed on every frame.
                this.setRegionEnabled(4, 80 - leftHeight, 203, leftHeight, leftWidth);
                int rightWidth = GameWorld.sprites[9].frameWidth(GameWorld.sprites[9].frameAt(9, 0));
                this.setRegionEnabled(6, 720, 203, GameWorld.sprites[9].frameHeight(GameWorld.sprites[9].frameAt(9, 0)), rightWidth);
                this.setRegionEnabled(5, 96, 190, GameWorld.sprites[11].frameWidth(GameWorld.sprites[11].frameAt(0, 0)),
                        GameWorld.sprites[11].frameHeight(GameWorld.sprites[11].frameAt(0, 0)));
                this.handleRegions();
                this.handleWidgetTouch();
                this.handleDrag();
                // A horizontal drag beyond 160 px presses a key: leftward, with dragDx below -160,
                // sends 54, and rightward sends 52. The -9999 check stops the no-drag sentinel
                // from counting as a left swipe.
                if (this.dragDx < -160 && this.dragDx != -9999) {
                    this.pressKey(54);
                } else if (this.dragDx > 160 && this.dragDx != -9999) {
                    this.pressKey(52);
                }

                // Once the touch is lifted or gone, both swipe keys are released, so a swipe
                // never leaves a key stuck down.
                if (touchState == 1 || touchState == -1) {
                    releaseKey(54);
                    releaseKey(52);
                }

                if (this.lastDragIndex != this.dragIndex) {
                    if (this.lastDragIndex >= 0) {
                        this.clearWidgetHover();
                    }
                    this.lastDragIndex = this.dragIndex;
                }
                if (this.selection >= 0) {
                    this.clearWidgetHover();
                    this.selection = -1;
                }
                break;
            case 8:
                if (this.stateChanged) {
                    this.layoutSelected = false;
                    int width = GameWorld.sprites[9].frameWidth(GameWorld.sprites[9].frameAt(0, 0));
                    int height = GameWorld.sprites[9].frameHeight(GameWorld.sprites[9].frameAt(0, 0));
                    if (GameWorld.confirmMode) {
                        GameWorld.confirmChoice = -1;
                        this.layoutWidgets(2, 400 - (width + 10), 255 - (height >> 1), width, height, width + 10, 0, 53);
                    } else {
                        Layout.selected = -1;
                        // The menu drops its last option when that option is disabled; entries
                        // come from Layout 19.
                        int length = GameWorld.menuOptions.length;
                        if (!GameWorld.lastOptionEnabled) {
                            --length;
                        }

                        // layoutList entries all send key 53, whatever the last two arguments are.
                        this.layoutList(length, 19, 9, 53);
                        this.setHints(false, true);
                        this.setRegionAction(13, 4);
                    }

                    this.repeatDelay = 4;
                    this.updateHints();
                }

                // While a confirm dialog is up and no popup is pending, region 5 is re-enabled
                // full screen whenever it is off. This check runs on every frame, not only on
                // rebuild.
                if (GameWorld.confirmMode && GameWorld.pendingPopup == -1 && !this.isEnabled(5)) {
                    this.setRegionEnabled(5, 0, 0, 800, 480);
                }

                this.handleRegions();
                this.handleWidgetTouch();
                if (this.lastDragIndex != this.dragIndex) {
                    if (this.lastDragIndex >= 0) {
                        this.clearWidgetHover();
                    }
                    this.lastDragIndex = this.dragIndex;
                }
                if (this.selection >= 0) {
                    this.clearWidgetHover();
                    this.selection = -1;
                }
                break;
            case 10:
                if (this.stateChanged) {
                    this.layoutSelected = false;
                    GameWorld.sprites[9].frameWidth(GameWorld.sprites[9].frameAt(0, 0));
                    GameWorld.sprites[9].frameHeight(GameWorld.sprites[9].frameAt(0, 0));
                    // Settings list from Layout 21.
                    this.layoutList(GameWorld.settingsOptions.length, 21, 9, 53);
                    this.repeatDelay = 4;
                    this.setHints(false, false);
                    this.setRegionAction(13, 4);
                    this.updateHints();
                }

                this.handleRegions();
                this.handleWidgetTouch();
                if (this.lastDragIndex != this.dragIndex) {
                    if (this.lastDragIndex >= 0) {
                        this.clearWidgetHover();
                    }
                    this.lastDragIndex = this.dragIndex;
                }
                if (this.selection >= 0) {
                    this.clearWidgetHover();
                    this.selection = -1;
                }
                break;
            case 11:
                if (this.stateChanged) {
                    this.layoutSelected = false;
                    GameWorld.sprites[9].frameWidth(GameWorld.sprites[9].frameAt(0, 0));
                    GameWorld.sprites[9].frameHeight(GameWorld.sprites[9].frameAt(0, 0));
                    // Pause list from Layout 20, one entry shorter when pauseOptionsFull is false.
                    int length = GameWorld.pauseOptions.length;
                    if (!GameWorld.pauseOptionsFull) {
                        length = GameWorld.pauseOptions.length - 1;
                    }

                    this.layoutList(length, 20, 9, 53);
                    this.repeatDelay = 4;
                    this.setHints(false, true);
                    this.setRegionAction(13, 4);
                    this.updateHints();
                }

                this.handleRegions();
                this.handleWidgetTouch();
                if (this.lastDragIndex != this.dragIndex) {
                    if (this.lastDragIndex >= 0) {
                        this.clearWidgetHover();
                    }
                    this.lastDragIndex = this.dragIndex;
                }
                if (this.selection >= 0) {
                    this.clearWidgetHover();
                    this.selection = -1;
                }
                break;
            case 12:
                if (this.stateChanged) {
                    this.layoutSelected = false;
                    int width = GameWorld.sprites[9].frameWidth(GameWorld.sprites[9].frameAt(0, 0));
                    int height = GameWorld.sprites[9].frameHeight(GameWorld.sprites[9].frameAt(0, 0));
                    // Save slot list: the top entry centres on Layout anchor (6, 1), and spacing
                    // is the distance down to anchor (6, 3).
                    int top = Layout.anchorY(6, 1);
                    int centerX = Layout.anchorX(6, 1);
                    int spacing = Layout.anchorY(6, 3) - top;
                    if (GameWorld.confirmMode) {
                        GameWorld.confirmChoice = -1;
                        this.layoutWidgets(2, 400 - (width + 10), 255 - (height >> 1), width, height, width + 10, 0, 53);
                    } else {
                        Layout.selected = -1;
                        // At most three slots, stacked vertically, each at x 400 minus half the
                        // frame width plus 7.
                        this.layoutWidgets(GameWorld.saveSlots.length < 3 ? GameWorld.saveSlots.length : 3,
                                400 - (width >> 1) + 7, top - (height >> 1), width, height, 0, spacing, 53);
                    }

                    if (!GameWorld.confirmMode) {
                        // Up and down arrows on keypad rows 2 and 8, centred on the anchor x. With
                        // top 200, slot height 60, spacing 80 and arrow height 20, upY is 200 - 40
                        // = 160 and downY is 200 + 120 + 80 + 30 = 430.
                        int arrowWidth = GameWorld.sprites[9].frameWidth(GameWorld.sprites[9].frameAt(11, 0));
                        int arrowHeight = GameWorld.sprites[9].frameHeight(GameWorld.sprites[9].frameAt(11, 0));
                        int arrowX = centerX - (arrowWidth >> 1);
                        int upY = top - (arrowHeight << 1);
                        int downY = top + height * 2 + spacing + (height >> 1);
                        this.setRegionEnabled(2, arrowX, upY, arrowWidth, arrowHeight);
                        this.setRegionEnabled(8, arrowX, downY, arrowWidth, arrowHeight);
                    }

                    this.repeatDelay = 4;
                    this.setHints(false, false);
                    this.updateHints();
                }

                this.handleRegions();
                this.handleWidgetTouch();
                if (this.lastDragIndex != this.dragIndex) {
                    if (this.lastDragIndex >= 0) {
                        this.clearWidgetHover();
                    }
                    this.lastDragIndex = this.dragIndex;
                }
                if (this.selection >= 0) {
                    this.clearWidgetHover();
                    this.selection = -1;
                }
                break;
            case 13:
                if (this.stateChanged) {
                    this.layoutSelected = false;
                    GameWorld.sprites[9].frameWidth(GameWorld.sprites[9].frameAt(0, 0));
                    GameWorld.sprites[9].frameHeight(GameWorld.sprites[9].frameAt(0, 0));
                    Layout.selected = -1;
                    // Two fewer entries than the main menu; layoutList also moves every entry down
                    // 80 px in this state.
                    this.layoutList(GameWorld.menuOptions.length - 2, 19, 9, 53);
                    this.setHints(false, true);
                    this.setRegionAction(13, 4);
                    this.repeatDelay = 4;
                    this.updateHints();
                }

                this.handleRegions();
                this.handleWidgetTouch();
                if (this.lastDragIndex != this.dragIndex) {
                    if (this.lastDragIndex >= 0) {
                        this.clearWidgetHover();
                    }
                    this.lastDragIndex = this.dragIndex;
                }
                if (this.selection >= 0) {
                    this.clearWidgetHover();
                    this.selection = -1;
                }
                break;
            case 14:
                if (this.stateChanged) {
                    this.layoutSelected = false;
                    GameWorld.sprites[9].frameWidth(GameWorld.sprites[9].frameAt(0, 0));
                    GameWorld.sprites[9].frameHeight(GameWorld.sprites[9].frameAt(0, 0));
                    this.layoutList(GameWorld.settingsOptions.length, 21, 9, 53);
                    this.repeatDelay = 4;
                    this.setHints(false, false);
                    this.setRegionAction(13, 4);
                    this.updateHints();
                }

                this.handleRegions();
                this.handleWidgetTouch();
                if (this.lastDragIndex != this.dragIndex) {
                    if (this.lastDragIndex >= 0) {
                        this.clearWidgetHover();
                    }
                    this.lastDragIndex = this.dragIndex;
                }
                if (this.selection >= 0) {
                    this.clearWidgetHover();
                    this.selection = -1;
                }
                break;
            case 15:
                if (this.stateChanged) {
                    this.layoutSelected = false;
                    // Left and right arrows at x 60 minus the icon width and at x 740, both at y
                    // 240, as keys 52 and 54 in mode 1.
                    this.setRegionEnabled(4, 60 - ArrowIcon.width, 240, ArrowIcon.width, ArrowIcon.height);
                    this.setRegionEnabled(6, 740, 240, ArrowIcon.width, ArrowIcon.height);
                    this.setHints(false, true);
                    this.setRegionAction(13, 4);
                    this.updateHints();
                }

                this.handleRegions();
                if (this.lastDragIndex != this.dragIndex) {
                    if (this.lastDragIndex >= 0) {
                        this.clearWidgetHover();
                    }
                    this.lastDragIndex = this.dragIndex;
                }
                if (this.selection >= 0) {
                    this.clearWidgetHover();
                    this.selection = -1;
                }
                break;
            case 16:
                if (this.stateChanged) {
                    this.layoutSelected = false;
                    // Same arrow layout as state 15.
                    this.setRegionEnabled(4, 60 - ArrowIcon.width, 240, ArrowIcon.width, ArrowIcon.height);
                    this.setRegionEnabled(6, 740, 240, ArrowIcon.width, ArrowIcon.height);
                    this.setHints(false, true);
                    this.setRegionAction(13, 4);
                    this.updateHints();
                }

                this.handleRegions();
                if (this.lastDragIndex != this.dragIndex) {
                    if (this.lastDragIndex >= 0) {
                        this.clearWidgetHover();
                    }
                    this.lastDragIndex = this.dragIndex;
                }
                if (this.selection >= 0) {
                    this.clearWidgetHover();
                    this.selection = -1;
                }
                break;
            case 17:
                if (this.stateChanged) {
                    this.layoutSelected = false;
                    // Gameplay: pad state is reset on entry. Every frame then re-derives which
                    // buttons show from player, event and dialog state before handling the touch.
                    this.dragDx = -9999;
                    this.dragDy = -9999;
                    inWidgetMode = false;
                    currentKey = -1;
                    heldKey = -1;
                    gestureState = 0;
                    gestureFinished = false;
                    // Pad widget 10000 is 390x390 at (-65, 155), so its centre is (130, 350), the
                    // point getAngleKey measures from.
                    this.addOrUpdateWidget(10000, -65, 155, 390, 390);
                    // Swipe mode uses the full-screen grid of widget 991 instead of the pad.
                    if (GameWorld.isSwipeMode()) {
                        inWidgetMode = false;
                    } else {
                        inWidgetMode = true;
                    }

                    // The second call overwrites the first, so region 5 starts as the 120x120
                    // button at (560, 350) in held mode 0.
                    this.setRegion(5, 0, 0, 800, 480, 2);
                    this.setRegion(5, 560, 350, 120, 120, 0);
                    if (GameWorld.isSwipeMode()) {
                        this.addOrUpdateWidget(991, 0, 0, 800, 480);
                    }

                    this.hintsFlag = true;
                    this.setHints(true, true);
                    this.setRegionAction(13, 4);
                    this.setRegionAction(12, 4);
                    this.updateHints();
                }

                // Region 5 becomes a press-fired button at stages 56 and 66 when lookupValue
                // returns 2. Otherwise it is a held button, unless an active event has a first
                // parameter other than 5, in which case it is off.
                int value = GameWorld.lookupValue(16416, 0, 100, 15);
                if (GameWorld.player.stage != 56 && GameWorld.player.stage != 66 || value != 2) {
                    if (GameWorld.eventActive && GameWorld.eventParams[0] == 5) {
                        this.setRegion(5, 560, 350, 120, 120, 0);
                    } else if (!GameWorld.eventActive) {
                        this.setRegion(5, 560, 350, 120, 120, 0);
                    } else if (GameWorld.eventActive && GameWorld.eventParams[0] != 5) {
                        this.clearRegion(5);
                    }
                } else {
                    this.setRegion(5, 560, 350, 120, 120, 2);
                }

                // In swipe mode region 5 is hidden while the player hides the buttons or while a
                // dialog is open.
                if (GameWorld.isSwipeMode() && !GameWorld.player.showButtons) {
                    this.clearRegion(5);
                }

                if (GameWorld.isSwipeMode() && GameWorld.dialog != null) {
                    this.clearRegion(5);
                }

                // With a dialog pending or open and player flag 0x10000 clear, an active event
                // lets the interact button replace region 13. Otherwise a finished dialog or a
                // notice turns region 5 into a full-screen press-fired tap.
                if ((GameWorld.dialogPending || GameWorld.dialog != null) && (((Player) GameWorld.player).flags & 0x10000) == 0) {
                    if (GameWorld.eventActive) {
                        if (Player.canInteract) {
                            this.setRegion(5, 560, 350, 120, 120, 0);
                            this.clearRegion(13);
                        }
                    } else if (GameWorld.dialog != null && GameWorld.dialog.isShown() && GameWorld.dialog.isComplete()
                            || GameWorld.notice != null) {
                        this.setRegion(5, 0, 0, 800, 480, 2);
                    }
                }

                // Region 13's place follows the first match: overlay shown, player menu open,
                // talking available, a dialog not yet shown (which hides region 5 instead), and
                // finally off.
                if (GameWorld.overlay != null && GameWorld.overlay.visible && GameWorld.state == 17) {
                    if (GameWorld.state == 17) {
                        this.setRegionEnabled(13, 672, 420, 128, 60);
                    }
                } else if (GameWorld.player.isMenuOpen()) {
                    this.setRegionEnabled(13, 660, 0, 168, 60);
                } else if (GameWorld.player.canTalk && !Player.busy) {
                    if (GameWorld.player.showButtons) {
                        this.setRegionEnabled(13, 685, 345, 100, 100);
                    } else {
                        this.clearRegion(13);
                    }
                } else if (GameWorld.dialog != null && !GameWorld.dialog.isShown()) {
                    this.clearRegion(5);
                } else {
                    this.clearRegion(13);
                }

                // Item button region 11 sits at the lower right while items are shown and the menu
                // is not locked.
                if (Player.itemButtonShown && !GameWorld.menuLocked) {
                    this.setRegionEnabled(11, 685, 365, 115, 115);
                } else {
                    this.clearRegion(11);
                }

                // Region 0 takes one of three places by priority: special ready, counter 21 at 10
                // or more with the listed conditions, or special available; otherwise it is off.
                // handleRegions checks higher rows first, so where regions 13, 11, 5 and 0
                // overlap, the higher row takes the touch.
                if (Player.specialReady) {
                    this.setRegionEnabled(0, 685, 365, 115, 115);
                } else if (GameWorld.player.counters[21] >= 10 && GameWorld.player.stage != 9 && !Actor.paused
                        && !GameWorld.isSwipeMode() && GameWorld.overlay == null && !GameWorld.inCutscene) {
                    this.setRegionEnabled(0, 685, 145, 100, 100);
                } else if (Player.specialAvailable) {
                    this.setRegionEnabled(0, 560, 350, 120, 120);
                } else {
                    this.clearRegion(0);
                }

                // Regions run first, then drag widgets, then the pad; this updateWidgetSelection
                // call comes before the shared one after the switch.
                this.handleRegions();
                this.handleDrag();
                this.updateWidgetSelection();
                if (this.lastDragIndex != this.dragIndex) {
                    if (this.lastDragIndex >= 0) {
                        this.clearWidgetHover();
                    }
                    this.lastDragIndex = this.dragIndex;
                }
                if (this.selection >= 0) {
                    this.clearWidgetHover();
                    this.selection = -1;
                }
                break;
            case 18:
                if (this.stateChanged) {
                    this.layoutSelected = false;
                    // Full-screen widget 995 supplies vertical drags; the hint shown depends on
                    // whether going back is allowed.
                    this.addOrUpdateWidget(995, 0, 0, 800, 480);
                    if (GameWorld.canGoBack) {
                        this.setHints(true, false);
                    } else {
                        this.setHints(false, true);
                    }

                    this.setRegionAction(13, 4);
                    this.updateHints();
                }

                this.handleRegions();
                this.handleDrag();
                // An upward drag sets scrollUp and a downward drag sets scrollDown for as long as
                // the offset holds; zero or the sentinel clears both.
                if (this.dragDy < 0 && this.dragDy != -9999) {
                    GameWorld.scrollUp = true;
                } else {
                    GameWorld.scrollUp = false;
                }

                if (this.dragDy > 0 && this.dragDy != -9999) {
                    GameWorld.scrollDown = true;
                } else {
                    GameWorld.scrollDown = false;
                }

                if (this.lastDragIndex != this.dragIndex) {
                    if (this.lastDragIndex >= 0) {
                        this.clearWidgetHover();
                    }
                    this.lastDragIndex = this.dragIndex;
                }
                if (this.selection >= 0) {
                    this.clearWidgetHover();
                    this.selection = -1;
                }
                break;
            case 20:
                if (this.stateChanged) {
                    this.layoutSelected = false;
                    // hintsFlag is cleared, so region 12 takes its normal bottom-left place;
                    // regions 12 and 13 get the countdown.
                    this.hintsFlag = false;
                    this.setHints(true, true);
                    this.setRegionAction(12, 4);
                    this.setRegionAction(13, 4);
                    this.updateHints();
                }

                this.handleRegions();
                if (this.lastDragIndex != this.dragIndex) {
                    if (this.lastDragIndex >= 0) {
                        this.clearWidgetHover();
                    }
                    this.lastDragIndex = this.dragIndex;
                }
                if (this.selection >= 0) {
                    this.clearWidgetHover();
                    this.selection = -1;
                }
                break;
            case 21:
                if (this.stateChanged) {
                    this.layoutSelected = false;
                    // Like state 20, but only region 12 gets the countdown.
                    this.hintsFlag = false;
                    this.setHints(true, true);
                    this.setRegionAction(12, 4);
                    this.updateHints();
                }

                this.handleRegions();
                if (this.lastDragIndex != this.dragIndex) {
                    if (this.lastDragIndex >= 0) {
                        this.clearWidgetHover();
                    }
                    this.lastDragIndex = this.dragIndex;
                }
                if (this.selection >= 0) {
                    this.clearWidgetHover();
                    this.selection = -1;
                }
                break;
            case 22:
                if (this.stateChanged) {
                    this.layoutSelected = false;
                    GameWorld.sprites[9].frameWidth(GameWorld.sprites[9].frameAt(0, 0));
                    GameWorld.sprites[9].frameHeight(GameWorld.sprites[9].frameAt(0, 0));
                    // Extra options list from Layout 22; states 22 and 23 build the same layout.
                    this.layoutList(GameWorld.extraOptions.length, 22, 9, 53);
                    this.repeatDelay = 4;
                    this.setHints(false, true);
                    this.setRegionAction(13, 4);
                    this.updateHints();
                }

                this.handleRegions();
                this.handleWidgetTouch();
                if (this.lastDragIndex != this.dragIndex) {
                    if (this.lastDragIndex >= 0) {
                        this.clearWidgetHover();
                    }
                    this.lastDragIndex = this.dragIndex;
                }
                if (this.selection >= 0) {
                    this.clearWidgetHover();
                    this.selection = -1;
                }
                break;
            case 23:
                if (this.stateChanged) {
                    this.layoutSelected = false;
                    GameWorld.sprites[9].frameWidth(GameWorld.sprites[9].frameAt(0, 0));
                    GameWorld.sprites[9].frameHeight(GameWorld.sprites[9].frameAt(0, 0));
                    this.layoutList(GameWorld.extraOptions.length, 22, 9, 53);
                    this.repeatDelay = 4;
                    this.setHints(false, true);
                    this.setRegionAction(13, 4);
                    this.updateHints();
                }

                this.handleRegions();
                this.handleWidgetTouch();
                if (this.lastDragIndex != this.dragIndex) {
                    if (this.lastDragIndex >= 0) {
                        this.clearWidgetHover();
                    }
                    this.lastDragIndex = this.dragIndex;
                }
                if (this.selection >= 0) {
                    this.clearWidgetHover();
                    this.selection = -1;
                }
                break;
            case 24:
                if (this.stateChanged) {
                    this.layoutSelected = false;
                    // Full-screen tap region sending key 53 on release, as in state 4.
                    this.setRegionEnabled(5, 0, 0, 800, 480);
                    this.setHints(false, false);
                    this.updateHints();
                }

                this.handleRegions();
                if (this.lastDragIndex != this.dragIndex) {
                    if (this.lastDragIndex >= 0) {
                        this.clearWidgetHover();
                    }
                    this.lastDragIndex = this.dragIndex;
                }
                if (this.selection >= 0) {
                    this.clearWidgetHover();
                    this.selection = -1;
                }
                break;
            case 25:
                if (this.stateChanged) {
                    this.layoutSelected = false;
                    // Same hint setup as state 21.
                    this.hintsFlag = false;
                    this.setHints(true, true);
                    this.setRegionAction(12, 4);
                    this.updateHints();
                }

                this.handleRegions();
                if (this.lastDragIndex != this.dragIndex) {
                    if (this.lastDragIndex >= 0) {
                        this.clearWidgetHover();
                    }
                    this.lastDragIndex = this.dragIndex;
                }
                if (this.selection >= 0) {
                    this.clearWidgetHover();
                    this.selection = -1;
                }
                break;
            case 27:
                if (this.stateChanged) {
                    this.layoutSelected = false;
                    // Same full-screen tap region as state 24.
                    this.setRegionEnabled(5, 0, 0, 800, 480);
                    this.setHints(false, false);
                    this.updateHints();
                }

                this.handleRegions();
                if (this.lastDragIndex != this.dragIndex) {
                    if (this.lastDragIndex >= 0) {
                        this.clearWidgetHover();
                    }
                    this.lastDragIndex = this.dragIndex;
                }
                if (this.selection >= 0) {
                    this.clearWidgetHover();
                    this.selection = -1;
                }
                break;
            case 28:
                if (this.stateChanged) {
                    this.layoutSelected = false;
                    // Both hints are off after the rebuild, so updateHints clears regions 12 and
                    // 13. No region or widget handling runs, so touches in this state reach no
                    // key.
                    this.updateHints();
                }

                if (this.lastDragIndex != this.dragIndex) {
                    if (this.lastDragIndex >= 0) {
                        this.clearWidgetHover();
                    }
                    this.lastDragIndex = this.dragIndex;
                }
                if (this.selection >= 0) {
                    this.clearWidgetHover();
                    this.selection = -1;
                }
                break;
            default:
                break;
        }

        // Pad keys follow the touch on every frame while the pad is active, in any state.
        if (inWidgetMode) {
            this.updateWidgetSelection();
        }

        // The counters cover one frame only; handleRegions has already read pressCount.
        this.pressCount = 0;
        this.releaseCount = 0;
    }

    /**
     * Marks the first keyTable row with a matching key code for release on the next update; a key
     * code not in the table is ignored.
     */
    private void queueRelease(int key) {
        for (int i = 0; i < 14; ++i) {
            if (this.keyTable[i][4] == key) {
                this.hasPendingRelease = true;
                this.pendingRelease[i] = true;
                return;
            }
        }
    }

    /**
     * A region counts as enabled when its state is 1 (idle) or 2 (held).
     */
    private boolean isEnabled(int index) {
        return this.keyTable[index][5] > 0;
    }

    /**
     * Disables the region by zeroing its state; position, mode and delay are kept for the next
     * setRegion.
     */
    public final void clearRegion(int index) {
        this.keyTable[index][5] = 0;
    }

    /**
     * Places and enables a region as idle with a trigger mode: 0 holds the key while touched, 1
     * fires on release, 2 fires on press. The delay column is left unchanged.
     */
    public final void setRegion(int index, int x, int y, int width, int height, int mode) {
        this.keyTable[index][0] = x;
        this.keyTable[index][1] = y;
        this.keyTable[index][2] = width;
        this.keyTable[index][3] = height;
        this.keyTable[index][5] = 1;
        this.keyTable[index][6] = mode;
    }

    /**
     * Enables a region in mode 1, which fires on release.
     */
    private void setRegionEnabled(int index, int x, int y, int width, int height) {
        this.setRegion(index, x, y, width, height, 1);
    }

    /**
     * Matches the touch against every enabled keyTable region from row 13 down to row 0. The first
     * region containing the point takes the touch, and all others see it as outside, so mode 0
     * keys are released and other rows return to idle. Bounds are inclusive on all four edges.
     */
    private void handleRegions() {
        int x = this.touchPosX;
        int y = this.touchPosY;
        // Counts down the one-frame highlight set by setActiveRegion.
        if (this.lastButtonTimer > 0) {
            this.lastButtonTimer--;
            if (this.lastButtonTimer == 0) {
                this.lastButton = -1;
            }
        }

        if (touchState != -1) {
            boolean hit = false;

            for (int i = this.keyTable.length - 1; i >= 0; --i) {
                int mode = this.keyTable[i][6];
                if (this.isEnabled(i)) {
                    switch (mode) {
                        // Mode 0: the key stays held for as long as the touch stays inside.
                        case 0:
                            if (!hit && x >= this.keyTable[i][0] && x <= this.keyTable[i][0] + this.keyTable[i][2]
                                    && y >= this.keyTable[i][1] && y <= this.keyTable[i][1] + this.keyTable[i][3]) {
                                hit = true;
                                // On release, a press counted since the last update means the
                                // whole tap fell between two frames, so the key is pressed now and
                                // released on the next update. Otherwise the key was already held
                                // and is released here.
                                if (touchState == 1) {
                                    if (this.pressCount > 0) {
                                        this.pressKey(this.keyTable[i][4]);
                                        this.queueRelease(this.keyTable[i][4]);
                                    } else {
                                        releaseKey(this.keyTable[i][4]);
                                    }

                                    touchState = -1;
                                    this.keyTable[i][5] = 1;
                                    this.setActiveRegion(i);
                                    this.resetTouch();
                                    break;
                                }

                                if (touchState != 2 && touchState != 0) {
                                    break;
                                }

                                // State 2 marks the key as already down, so a drag inside does not
                                // press it again on every frame.
                                if (this.keyTable[i][5] != 2) {
                                    this.pressKey(this.keyTable[i][4]);
                                }

                                this.setActiveRegion(i);
                                this.keyTable[i][5] = 2;
                                break;
                            }

                            // Reached for a touch outside the region, or one already taken by a
                            // higher row.
                            releaseKey(this.keyTable[i][4]);
                            this.keyTable[i][5] = 1;
                            break;
                        // Mode 1: pressing or dragging inside only highlights the region; the key
                        // fires when the touch is released inside.
                        case 1:
                            if (!hit && x >= this.keyTable[i][0] && x <= this.keyTable[i][0] + this.keyTable[i][2]
                                    && y >= this.keyTable[i][1] && y <= this.keyTable[i][1] + this.keyTable[i][3]) {
                                hit = true;
                                if (touchState == 1) {
                                    // With a delay, the key is deferred through a kind 1
                                    // countdown, and the touch stays recorded until the countdown
                                    // drops it. With delay 4 the key goes out on the fifth update.
                                    if (this.keyTable[i][7] > 0) {
                                        this.repeatActive = true;
                                        this.repeatKind = 1;
                                        this.repeatCount = this.keyTable[i][7];
                                        this.activeButton = i;
                                        this.savedValue = 1;
                                        this.actionFlags = 7;
                                        break;
                                    }

                                    this.pressKey(this.keyTable[i][4]);
                                    this.resetTouch();
                                    this.keyTable[i][5] = 1;
                                    this.queueRelease(this.keyTable[i][4]);
                                    this.setActiveRegion(i);
                                    break;
                                }

                                if (touchState != 2 && touchState != 0) {
                                    break;
                                }

                                this.setActiveRegion(i);
                                this.keyTable[i][5] = 2;
                                break;
                            }

                            this.keyTable[i][5] = 1;
                            break;
                        // Mode 2: the key fires on the press itself, and releasing inside does
                        // nothing more.
                        case 2:
                            if (!hit && x >= this.keyTable[i][0] && x <= this.keyTable[i][0] + this.keyTable[i][2]
                                    && y >= this.keyTable[i][1] && y <= this.keyTable[i][1] + this.keyTable[i][3]) {
                                hit = true;
                                if (touchState == 2) {
                                    // A deferred press leaves the phase at 2, so the row is also
                                    // marked held below. An immediate press drops the touch first,
                                    // so the phase check below breaks out.
                                    if (this.keyTable[i][7] > 0) {
                                        this.repeatActive = true;
                                        this.repeatKind = 1;
                                        this.repeatCount = this.keyTable[i][7];
                                        this.activeButton = i;
                                        this.savedValue = 1;
                                        this.actionFlags = 7;
                                    } else {
                                        this.pressKey(this.keyTable[i][4]);
                                        this.resetTouch();
                                        this.queueRelease(this.keyTable[i][4]);
                                        this.keyTable[i][5] = 1;
                                    }
                                }

                                if (touchState != 2 && touchState != 0) {
                                    break;
                                }

                                this.setActiveRegion(i);
                                this.keyTable[i][5] = 2;
                                break;
                            }

                            this.keyTable[i][5] = 1;
                            break;
                        default:
                            break;
                    }
                }
            }

            // When no region took the touch, key 53 is released if it is down and the pad holds no
            // direction.
            if (!hit && GameWorld.isKeyDown(53) && currentKey == -1) {
                releaseKey(53);
            }
        }
    }

    /**
     * True while the region is held, or, for the last region touched, until the next handleRegions
     * call counts its timer to zero.
     */
    public final boolean isRegionActive(int index) {
        return this.keyTable[index][5] == 2 || index == this.lastButton && this.keyTable[index][5] == 1 && this.lastButtonTimer > 0;
    }

    /**
     * Stores a delay of 4 frames in the region's delay column, which makes modes 1 and 2 fire
     * through the countdown. The value survives clearRegion but not a rebuild.
     */
    private void setRegionAction(int index, int delay) {
        this.keyTable[index][7] = 4;
    }

    private void setActiveRegion(int index) {
        this.lastButton = index;
        this.lastButtonTimer = 1;
    }

    /**
     * True on even countdown values. For a countdown of 4, repeatCount goes 4, 3, 2, 1, 0, -1,
     * giving true, false, true, false, true, false, since -1 % 2 is -1 in Java.
     */
    public final boolean isBlinkPhase() {
        return this.repeatCount % 2 == 0;
    }

    /**
     * Empties the list entries and resets the hover and the countdown length; widget records and
     * keyTable are left alone.
     */
    private void clearWidgets() {
        this.regionCount = 0;
        this.hoverIndex = -1;
        this.repeatDelay = 0;
    }

    /**
     * Replaces the list with count entries of the same size. The first is at (x, y), and each next
     * one is stepX and stepY further on. Every entry sends key 53.
     */
    private void layoutWidgets(int count, int x, int y, int width, int height, int stepX, int stepY, int key) {
        this.clearWidgets();
        int posX = x;
        int posY = y;
        for (int i = 0; i < count; ++i) {
            this.addWidget(posX, posY, width, height, 53);
            posX += stepX;
            posY += stepY;
        }

        this.hoverIndex = -1;
    }

    /**
     * Replaces the list with count entries centred on the odd item points 1, 3, 5 and so on of the
     * given Layout, each sized to sprite 9 frame 0. In state 13 each entry moves down 80 px.
     */
    private void layoutList(int count, int layout, int unusedA, int unusedB) {
        this.clearWidgets();

        for (int i = 0; i < count; ++i) {
            short itemX = Layout.itemX(layout, i * 2 + 1);
            int itemY;
            if (GameWorld.state == 13) {
                itemY = Layout.itemY(layout, i * 2 + 1) + 80;
            } else {
                itemY = Layout.itemY(layout, i * 2 + 1);
            }

            int width = GameWorld.sprites[9].frameWidth(GameWorld.sprites[9].frameAt(0, 0));
            int height = GameWorld.sprites[9].frameHeight(GameWorld.sprites[9].frameAt(0, 0));
            this.addWidget(itemX - (width >> 1), itemY - (height >> 1), width, height, 53);
        }

        this.hoverIndex = -1;
    }

    /**
     * Appends one list entry; calls beyond 20 entries are dropped without notice.
     */
    private void addWidget(int x, int y, int width, int height, int key) {
        if (this.regionCount < 20) {
            int offset = this.regionCount * 5;
            this.regions[offset] = x;
            this.regions[offset + 1] = y;
            this.regions[offset + 2] = width;
            this.regions[offset + 3] = height;
            this.regions[offset + 4] = key;
            ++this.regionCount;
        }
    }

    /**
     * Handles the touch for the list entries and returns the touched index, or -1. Entry bounds
     * include the left and top edges and exclude the right and bottom ones, so entries placed edge
     * to edge never both match.
     */
    private int handleWidgetTouch() {
        int x = this.touchPosX;
        int y = this.touchPosY;
        if (touchState == -1) {
            return -1;
        }

        int index = -1;
        int slot = -1;
        int offset = 0;

        for (int i = 0; i < this.regionCount; ++i) {
            int left = this.regions[offset];
            int top = this.regions[offset + 1];
            int width = this.regions[offset + 2];
            int height = this.regions[offset + 3];
            offset += 5;
            // The first entry in list order that contains the point wins.
            if (x >= left && y >= top && x < left + width && y < top + height) {
                if (!GameWorld.confirmMode) {
                    // Outside confirm mode the returned index is shifted by Layout.firstVisible so
                    // it names the menu item. The unshifted slot is kept for the key lookup below.
                    index = Layout.firstVisible + i;
                } else {
                    index = i;
                }
                slot = i;
                break;
            }
        }

        // A press or drag over an entry hovers it and sets the selection the current state reads.
        // On confirm screens entry 0 sets confirmChoice to 1 and any other entry sets it to 0.
        if (index >= 0) {
            switch (touchState) {
                case 0:
                case 2:
                    this.hoverIndex = index;
                    switch (GameWorld.state) {
                        case 3:
                            GameWorld.confirmChoice = index == 0 ? 1 : 0;
                            break;
                        case 6:
                        case 8:
                        case 12:
                            if (GameWorld.confirmMode) {
                                GameWorld.confirmChoice = index == 0 ? 1 : 0;
                                break;
                            }
                            Layout.selected = index;
                            break;
                        case 7:
                            GameWorld.selectedItem = index;
                            GameWorld.highlightedItem = index;
                            break;
                        default:
                            Layout.selected = index;
                            break;
                    }

                    touchHit = true;
                    break;
                case 1:
                    // A release fires only when an earlier frame left the touch hovering this same
                    // entry. A tap whose press and release both arrive between two updates finds
                    // hoverIndex still -1, so it is dropped.
                    if (this.hoverIndex == index) {
                        touchHit = false;
                        switch (GameWorld.state) {
                            case 7:
                                GameWorld.selectedItem = index;
                                break;
                            default:
                                Layout.selected = index;
                                break;
                        }

                        // With a countdown length, the key is deferred as repeat kind 2. The key
                        // comes from the entry's slot, not from the shifted index.
                        if (this.repeatDelay > 0) {
                            this.repeatActive = true;
                            this.repeatKind = 2;
                            this.repeatCount = this.repeatDelay;
                            this.pendingKey = this.regions[slot * 5 + 4];
                            break;
                        }

                        this.pressKey(this.regions[slot * 5 + 4]);
                        this.queueRelease(this.regions[slot * 5 + 4]);
                        break;
                    }

                    this.resetTouch();
                    break;
                default:
                    break;
            }
        } else if (this.hoverIndex >= 0) {
            this.hoverIndex = index;
            switch (GameWorld.state) {
                case 3:
                    GameWorld.confirmChoice = -1;
                    break;
                case 6:
                case 8:
                case 12:
                    if (GameWorld.confirmMode) {
                        GameWorld.confirmChoice = -1;
                        break;
                    }
                    Layout.selected = -1;
                    break;
                case 7:
                    GameWorld.highlightedItem = -1;
                    break;
                default:
                    Layout.selected = -1;
                    break;
            }
        }

        return index;
    }

    /**
     * Adds or updates a drag widget by id. It reuses the record with that id, else a record whose
     * used bit is clear, else a new record while fewer than 20 exist; with no room the call stores
     * nothing. The record is stored as used and enabled (3) with its touched bit clear, and all
     * records are then sorted by id.
     */
    private void addOrUpdateWidget(int id, int x, int y, int width, int height) {
        int slot = -1;
        int offset = 0;

        for (int i = 0; i < this.widgetCount; ++i) {
            if (this.widgets[offset] == id) {
                slot = i;
                break;
            }

            offset += 6;
        }

        if (slot == -1) {
            offset = 0;

            for (int i = 0; i < this.widgetCount; ++i) {
                if ((this.widgets[offset + 5] & 1) == 0) {
                    slot = i;
                    break;
                }

                offset += 6;
            }
        }

        if (slot == -1 && this.widgetCount < 20) {
            slot = this.widgetCount;
            ++this.widgetCount;
        }

        if (slot >= 0) {
            offset = slot * 6;
            this.widgets[offset] = id;
            this.widgets[offset + 1] = x;
            this.widgets[offset + 2] = y;
            this.widgets[offset + 3] = width;
            this.widgets[offset + 4] = height;
            this.widgets[offset + 5] = 3;
        }

        // Exchange sort on six-int records, ascending by id, which the binary search in
        // isDragging2 relies on. Adding 10000 and then 991 leaves 991 first.
        int first = 0;
        int[] temp = new int[6];

        for (int i = 0; i < this.widgetCount - 1; ++i) {
            int second = first + 6;

            for (int j = i + 1; j < this.widgetCount; ++j) {
                if (this.widgets[first] > this.widgets[second]) {
                    System.arraycopy(this.widgets, first, temp, 0, 6);
                    System.arraycopy(this.widgets, second, this.widgets, first, 6);
                    System.arraycopy(temp, 0, this.widgets, second, 6);
                }

                second += 6;
            }

            first += 6;
        }
    }

    /**
     * Runs the drag widgets for one frame. It tracks which widget holds the touch and its offset
     * from the drag start, maps swipe-grid touches to direction keys, times the hold, and on
     * release reports the widget let go on. It does nothing while no widget exists.
     */
    private void handleDrag() {
        int x = this.touchPosX;
        int y = this.touchPosY;
        if (this.widgetCount != 0) {
            int offset = 0;
            this.touchX = x;
            this.touchY = y;
            // Cleared on each call, so dragIndex and selection report only this frame.
            this.dragIndex = -1;
            this.selection = -1;
            switch (touchState) {
                // No touch: only the first such frame after a gesture clears every touched bit.
                case -1:
                    if (GameWorld.dialog != null) {
                        GameWorld.dialogTouched = true;
                    }

                    if (this.lastGesture != -1) {
                        this.lastGesture = -1;

                        for (int i = 0; i < this.widgetCount; ++i) {
                            this.widgets[offset + 5] &= ~4;
                            offset += 6;
                        }
                    }
                    break;
                case 0:
                case 2: {
                    this.lastGesture = touchState;
                    boolean hit = false;

                    for (int i = 0; i < this.widgetCount; ++i) {
                        // Only records that are both used (1) and enabled (2) are checked.
                        if ((this.widgets[offset + 5] & 1) != 0 && (this.widgets[offset + 5] & 2) != 0) {
                            int id = this.widgets[offset];
                            int left = this.widgets[offset + 1];
                            int top = this.widgets[offset + 2];
                            int width = this.widgets[offset + 3];
                            int height = this.widgets[offset + 4];
                            int key = -1;
                            if (id == 991 && !this.gestureMatched && contains(x, y, left, top, width, height)) {
                                this.gestureMatched = true;
                            }

                            // Swipe area: the screen is split into a 3x3 grid of direction keys.
                            if (id == 991 && !this.isRegionActive(0) && !this.isRegionActive(11) && !this.isRegionActive(13)
                                    && !this.isRegionActive(12) && !this.isRegionActive(5)) {
                                // Cells are 266 by 160 px, and the keys follow the keypad digits
                                // around the centre: 49, 50 and 51 across the top, 52 and 54 at
                                // the sides, 55, 56 and 57 along the bottom. The centre cell
                                // presses nothing and leaves key at -1. Since contains is strict,
                                // a touch exactly on x 266 or y 160 also presses nothing.
                                if (contains(x, y, 0, 160, 266, 160)) {
                                    this.pressKey(52);
                                    key = 52;
                                } else if (contains(x, y, 533, 160, 266, 160)) {
                                    this.pressKey(54);
                                    key = 54;
                                } else if (contains(x, y, 266, 320, 266, 160)) {
                                    this.pressKey(56);
                                    key = 56;
                                } else if (contains(x, y, 266, 0, 266, 160)) {
                                    this.pressKey(50);
                                    key = 50;
                                } else if (contains(x, y, 0, 0, 266, 160)) {
                                    this.pressKey(49);
                                    key = 49;
                                } else if (contains(x, y, 533, 0, 266, 160)) {
                                    this.pressKey(51);
                                    key = 51;
                                } else if (contains(x, y, 0, 320, 266, 160)) {
                                    this.pressKey(55);
                                    key = 55;
                                } else if (contains(x, y, 533, 320, 266, 160)) {
                                    this.pressKey(57);
                                    key = 57;
                                }

                                // pressKey already releases the previous key when the direction
                                // changes. This release of all eight keys therefore acts mainly
                                // when the touch enters the centre cell or a border: key is -1
                                // while lastKey still holds the last direction.
                                if (this.lastKey != key) {
                                    releaseKey(49);
                                    releaseKey(50);
                                    releaseKey(51);
                                    releaseKey(52);
                                    releaseKey(54);
                                    releaseKey(55);
                                    releaseKey(56);
                                    releaseKey(57);
                                }

                                this.lastKey = key;
                            }

                            // Only the first widget containing the touch is tracked; the others
                            // get their touched bit cleared.
                            if (!hit && contains(x, y, left, top, width, height)) {
                                // The first frame inside a widget sets the anchor, so the offset
                                // starts at 0 and measures the drag from there.
                                if (this.dragDx == -9999 || this.dragDy == -9999) {
                                    this.anchorX = this.touchX;
                                    this.anchorY = this.touchY;
                                }

                                this.dragDx = this.touchX - this.anchorX;
                                this.dragDy = this.touchY - this.anchorY;
                                this.widgets[offset + 5] |= 4;
                                hit = true;
                                this.dragIndex = i;
                                // While the pad touch rests in its dead zone, a 500 ms hold
                                // presses 52 when player flag bit 1 is set and 54 otherwise. The
                                // timer then restarts, so the press repeats about every 500 ms
                                // while the hold lasts.
                                if (this.holdFlag) {
                                    if (this.holdStartTime == 0L) {
                                        this.holdStartTime = System.currentTimeMillis();
                                    }

                                    if (System.currentTimeMillis() - this.holdStartTime >= 500L && this.holdStartTime > 0L) {
                                        GameWorld.holdTriggered = true;
                                        if ((((Player) GameWorld.player).flags & 1) != 0) {
                                            this.pressKey(52);
                                            GameWorld.holdLeft = true;
                                        } else {
                                            this.pressKey(54);
                                            GameWorld.holdRight = true;
                                        }

                                        this.holdStartTime = 0L;
                                    }
                                } else if (!GameWorld.holdLeft && !GameWorld.holdRight || !GameWorld.holdTriggered) {
                                    this.holdStartTime = 0L;
                                } else {
                                    releaseKey(52);
                                    releaseKey(54);
                                    GameWorld.holdLeft = false;
                                    GameWorld.holdRight = false;
                                    GameWorld.holdTriggered = false;
                                    this.holdStartTime = 0L;
                                }
                            } else {
                                this.widgets[offset + 5] &= ~4;
                            }
                        }

                        offset += 6;
                    }
                    break;
                }
                // Release: the drag ends, and the first used, enabled widget under the point
                // becomes the selection, releasing the hold key if a hold was in progress.
                case 1:
                    if (GameWorld.dialog != null) {
                        GameWorld.dialogTouched = true;
                    }

                    this.dragDx = -9999;
                    this.dragDy = -9999;
                    this.lastGesture = touchState;

                    for (int i = 0; i < this.widgetCount; ++i) {
                        if (this.selection < 0 && (this.widgets[offset + 5] & 1) != 0 && (this.widgets[offset + 5] & 2) != 0
                                && contains(x, y, this.widgets[offset + 1], this.widgets[offset + 2], this.widgets[offset + 3], this.widgets[offset + 4])) {
                            this.selection = this.widgets[offset];
                            this.frameCounter = 0;
                            if (this.selection == 991) {
                                this.gestureMatched = false;
                            }

                            if (this.holdFlag) {
                                if ((((Player) GameWorld.player).flags & 1) != 0) {
                                    releaseKey(52);
                                } else {
                                    releaseKey(54);
                                }

                                GameWorld.holdLeft = false;
                                GameWorld.holdRight = false;
                                GameWorld.holdTriggered = false;
                            }
                        }

                        this.holdStartTime = 0L;
                        this.widgets[offset + 5] &= ~4;
                        offset += 6;
                    }

                    // A release that selected a widget consumes the touch, so nothing else acts on
                    // it.
                    if (this.selection >= 0) {
                        this.resetTouch();
                    }

                    // Swipe mode lets go of all eight direction keys when the finger lifts.
                    if (GameWorld.isSwipeMode()) {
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
                default:
                    break;
            }

            ++this.frameCounter;
        }
    }

    /**
     * Finds the widget with id 10000 by binary search over the id-sorted records, and reports true
     * only if it exists and its touched bit (4) is set.
     */
    public final boolean isDragging2(int id) {
        int target = 10000;
        int low = 0;
        int high = this.widgetCount;
        int found;

        // Binary search over the widgets, which are kept sorted by id.
        while (true) {
            if (high <= low) {
                found = -1;
                break;
            }

            // Halves the remaining range; a missing id ends with found at -1.
            int mid = low + (high - low >> 1);
            int midId = this.widgets[mid * 6];
            if (target > midId) {
                low = mid + 1;
                continue;
            }

            if (target >= midId) {
                found = mid;
                break;
            }

            high = mid;
        }

        return found >= 0 && (this.widgets[found * 6 + 5] & 4) != 0;
    }

    /**
     * Places or clears the two hint regions from showTopHint and showBottomHint. Region 12 sits at
     * (0, 420), or at (0, 73) when hintsFlag is set. Region 13 sits at (672, 420) except in state
     * 17, where update places it on every frame.
     */
    private void updateHints() {
        if (!this.hintsFlag) {
            if (this.showTopHint) {
                this.setRegionEnabled(12, 0, 420, 128, 60);
            } else {
                this.clearRegion(12);
            }
        } else if (this.showTopHint) {
            this.setRegionEnabled(12, 0, 73, 100, 52);
        } else {
            this.clearRegion(12);
            this.hintsFlag = false;
        }

        if (this.showBottomHint) {
            if (GameWorld.state != 17) {
                this.setRegionEnabled(13, 672, 420, 128, 60);
            }
        } else {
            this.clearRegion(13);
        }
    }

    private void setHints(boolean top, boolean bottom) {
        // Only stores the flags; updateHints applies them.
        this.showTopHint = top;
        this.showBottomHint = bottom;
    }

    private static boolean contains(int px, int py, int x, int y, int width, int height) {
        // Strict on all four edges, so a point on a border is outside and a zero-size box contains
        // nothing.
        return px > x && py > y && px < x + width && py < y + height;
    }

    /**
     * Holds the pad direction key while widget 10000 is touched and gestureState is 0. A change of
     * direction releases the old key and presses the new one. Lifting off the pad releases both
     * tracked keys and any triggered hold on 52 and 54.
     */
    private void updateWidgetSelection() {
        if (!inWidgetMode) {
            return;
        }

        if (inWidgetMode && gestureState == 0) {
            if (this.isDragging2(10000)) {
                currentKey = this.getAngleKey();
                // A touch in the dead zone returns -9999, which holds no key but arms the hold
                // timer in handleDrag.
                this.holdFlag = currentKey == -9999;
                if (heldKey != currentKey) {
                    if (heldKey >= 0) {
                        releaseKey(heldKey);
                        heldKey = -1;
                    }

                    if (heldKey == -1) {
                        if (currentKey >= 0) {
                            heldKey = currentKey;
                            this.pressKey(currentKey);
                        }
                    } else if (currentKey >= 0) {
                        heldKey = currentKey;
                        this.pressKey(currentKey);
                    }
                }
            } else {
                if (currentKey >= 0) {
                    releaseKey(currentKey);
                }

                if (heldKey >= 0) {
                    releaseKey(heldKey);
                }

                currentKey = -1;
                heldKey = -1;
                if ((GameWorld.holdLeft || GameWorld.holdRight) && GameWorld.holdTriggered) {
                    releaseKey(52);
                    releaseKey(54);
                    GameWorld.holdLeft = false;
                    GameWorld.holdRight = false;
                    GameWorld.holdTriggered = false;
                    this.holdStartTime = 0L;
                }
            }
        }
    }

    /**
     * When gestureState is not 0, taps the direction under the last touch once: pressed now,
     * released on the next update. currentKey is cleared either way.
     */
    private void clearWidgetHover() {
        if (!inWidgetMode) {
            return;
        }

        if (inWidgetMode && gestureState != 0) {
            currentKey = this.getAngleKey();
            if (currentKey >= 0) {
                this.pressKey(currentKey);
                this.queueRelease(currentKey);
            }
        }

        currentKey = -1;
    }

    // Maps the touch offset from the pad centre to one of eight direction keys.
    public final int getAngleKey() {
        // The offset is first turned by quarter turns into the quadrant where dx and dy are both
        // non-negative, and base picks the matching group of angleKeys. A touch at (80, 300) gives
        // dx -50 and dy -50, so base 6 with dx 50 and dy 50.
        int dy = this.touchY - 350;
        int dx = this.touchX - 130;
        int base = 0;
        if (dx < 0 && dy < 0) {
            base = 6;
            dx = -dx;
            dy = -dy;
        } else if (dx < 0) {
            base = 3;
            int swap = -dx;
            dx = dy;
            dy = swap;
        } else if (dy < 0) {
            base = 9;
            int swap = -dy;
            dy = dx;
            dx = swap;
        }

        // Dead zone: an offset under 30 px on both axes after folding returns -9999 instead of a
        // key.
        if (dx < 30 && dy < 30) {
            return -9999;
        }

        if (dx != 0) {
            // slope is dy/dx in 8.8 fixed point, and squared is its square, still scaled by 256.
            // 54 marks a ratio of about 0.46, near 25 degrees, and 1200 a ratio of about 2.17,
            // near 65 degrees. For dx 50 and dy 50, slope and squared are both 256, giving
            // angleKeys[7], '1', up-left. For dx 100 and dy 10, slope 25 and squared 2 give
            // angleKeys[0], '6', right.
            int slope = (dy << 8) / dx;
            int squared = slope * slope >> 8;
            if (squared <= 54) {
                return angleKeys[base];
            }
            if (squared <= 1200) {
                return angleKeys[base + 1];
            }
            return angleKeys[base + 2];
        }

        // dx of 0 after folding means the touch lies straight along the steep axis; a touch
        // directly below the centre gives '8'.
        return angleKeys[base + 2];
    }

    /**
     * Maps the pad key to its place among the eight directions in keypad order, skipping 53: 49
     * gives 1, 54 gives 5 and 57 gives 8. Anything else, including -1 and -9999, gives 0.
     */
    public static int getCurrentKeyCode() {
        switch (currentKey) {
            case 49:
                return 1;
            case 50:
                return 2;
            case 51:
                return 3;
            case 52:
                return 4;
            case 54:
                return 5;
            case 55:
                return 6;
            case 56:
                return 7;
            case 57:
                return 8;
            default:
                return 0;
        }
    }

    /**
     * Returns a new two-element array holding a and b.
     */
    private static int[] pair(int a, int b) {
        int[] pos = new int[2];
        pos[0] = a;
        pos[1] = b;
        return pos;
    }

    /**
     * lastKey tracks one key: pressing a different key first releases the previous one. The press
     * reaches the canvas through MathUtil.keyPressed, and a set dialogTouched flag is cleared.
     */
    private void pressKey(int key) {
        if (this.lastKey != key) {
            releaseKey(this.lastKey);
        }
        this.lastKey = key;
        ((MathUtil) canvas).keyPressed(key);
        if (GameWorld.dialogTouched) {
            GameWorld.dialogTouched = false;
        }
    }

    /**
     * Sends the release through the shared static canvas and clears dialogTouched the same way.
     */
    private static void releaseKey(int key) {
        ((MathUtil) canvas).keyReleased(key);
        if (GameWorld.dialogTouched) {
            GameWorld.dialogTouched = false;
        }
    }

    /**
     * True in phase 2, the value set by onPress.
     */
    public static boolean isDragging() {
        return touchState == 2;
    }

    /**
     * True in phase 0, the value set by onDrag.
     */
    public static boolean isPressing() {
        return touchState == 0;
    }
}
