/**
 * Turns touch presses, drags and releases into simulated key presses on the game canvas. pressAt,
 * dragTo and releaseAt store a mapped cursor and a shared touchState, and update, called once per
 * tick, reads them. When the screen id or multiplayer flag changes, update rebuilds the layout.
 * Each tick it then runs, in a fixed order, the screen's handlers: processTouch for the 14
 * on-screen buttons, dispatchTouch for list regions, updateHitItems for drag items, and updateHold
 * for the direction pad. Keys go out through pressKey and releaseKey. Most releases are deferred
 * by marking buttonPressed, so the next update releases them and each tap lasts one tick.
 */
public final class TouchControls {
   /**
    * Presses counted since the last completed update; processTouch uses it to tell a press and
    * release in the same tick from a plain release, and update zeroes it at its end.
    */
   private int pressCount = 0;
   private int releaseCount = 0;
   /**
    * Starts at -1 so the first update always sees a screen change and builds a layout.
    */
   private int screenState = -1;
   private int lastFlag = -1;
   private int lastKey = -1;
   private boolean stateChanged = true;
   /**
    * Buttons whose key must be released at the start of the next update; set by releaseKeyIndex
    * and cleared once the release is sent.
    */
   private boolean[] buttonPressed = new boolean[14];
   private boolean buttonsDirty = false;
   /**
    * While delayActive is set, update only counts delayTicks down and processes no input;
    * delayAction 1 fires pendingButton's key, 2 fires pendingTarget.
    */
   private boolean delayActive = false;
   private int delayTicks = -1;
   private int delayAction = 0;
   private boolean screenReady = false;
   // each button: x, y, width, height, key code, state (0 hidden, 1 shown, 2 held), type, release delay
   private int[][] buttons = new int[][]{
   {-1, -1, -1, -1, '0', 0, 0, 0},
   {-1, -1, -1, -1, '1', 0, 0, 0},
   {-1, -1, -1, -1, '2', 0, 0, 0},
   {-1, -1, -1, -1, '3', 0, 0, 0},
   {-1, -1, -1, -1, '4', 0, 0, 0},
   {-1, -1, -1, -1, '5', 0, 0, 0},
   {-1, -1, -1, -1, '6', 0, 0, 0},
   {-1, -1, -1, -1, '7', 0, 0, 0},
   {-1, -1, -1, -1, '8', 0, 0, 0},
   {-1, -1, -1, -1, '9', 0, 0, 0},
   {-1, -1, -1, -1, '#', 0, 0, 0},
   {-1, -1, -1, -1, '*', 0, 0, 0},
   {-1, -1, -1, -1, -6, 0, 0, 0},
   {-1, -1, -1, -1, -7, 0, 0, 0}};
   /**
    * pendingFlags bits used when a delayed button fires: 1 resets the cursor, 2 writes
    * pendingValue into the button state, 4 schedules the key release; processTouch always sets all
    * three (7).
    */
   private int pendingButton = -1;
   private int pendingValue = -1;
   private int pendingFlags = 0;
   /**
    * focusedButton stays reported as pressed by isPressed while focusTimer is above zero, which
    * lasts until the next processTouch call.
    */
   private int focusedButton = -1;
   private int focusTimer = 0;
   /**
    * Set true while a finger hovers over a list region and false when a release lands on it.
    */
   public static boolean touchHandled = false;
   /**
    * Number of list regions in use; each takes five ints, so the 100-int array holds at most 20,
    * which addRect enforces.
    */
   private int regionCount;
   // each region: x, y, width, height, key code
   private int[] regions = new int[100];
   /**
    * Index of the region last pressed or dragged over, or -1; a release only fires a region whose
    * index matches it.
    */
   private int hoverRegion;
   /**
    * Ticks to wait before a released region's key fires; 0 fires it at once.
    */
   private int delayLength = 0;
   private int pendingTarget = 0;
   // each hit item: id, x, y, width, height, flags
   private int[] hitItems = new int[120];
   private int hitItemCount = 0;
   /**
    * Last touch state seen by updateHitItems, so the idle branch clears bit 4 only once per lift.
    */
   private int lastDragState = -9999;
   /**
    * -9999 here and in the drag fields marks 'no value'; checks compare against it before using a
    * drag delta.
    */
   private int touchX = -9999;
   private int dragStartX = -9999;
   private int touchY = -9999;
   private int dragStartY = -9999;
   private int dragIndex = -1;
   private int curIndex = -1;
   private int pendingRelease = -1;
   private int dragDx = -9999;
   private int dragDy = -9999;
   /**
    * True when the pad touch sits in its dead zone; updateHitItems then starts a 500 ms hold
    * timer.
    */
   private boolean holdActive = false;
   /**
    * 0 means the hold timer is not running.
    */
   private long holdStartMillis = 0L;
   private boolean triggered = false;
   /**
    * Last key sent through pressKey or chosen by the zone grid; pressKey releases it before
    * pressing a different one.
    */
   private int heldKey = -1;
   private int frameCounter = 0;
   private boolean showLeftButton = false;
   private boolean showRightButton = false;
   private boolean showAltButton = false;
   /**
    * Three keys per quadrant; getTouchDirectionKey picks base 0, 3, 6 or 9 by quadrant and adds 0,
    * 1 or 2 by steepness.
    */
   private static int[] directionKeys = new int[]{'6', '9', '8', '8', '7', '4', '4', '1', '2', '2', '3', '6'};
   /**
    * Enables the direction pad; update runs updateHold after every screen while it is set.
    */
   public static boolean touchMode = false;
   private static int currentKey = -1;
   private static int secondKey = -1;
   /**
    * Only screen 17 sets phase, to 0; updateHold acts only when it is 0, and releaseHeld only when
    * it is not.
    */
   private static int phase = -1;
   private static boolean bonusFlag = false;
   private static GameState gameRef;
   /**
    * -1 no touch, 0 dragging, 1 released, 2 pressed; handlers set it back to -1 after they consume
    * a release or tap.
    */
   private static int touchState = -1;
   private static TouchControls instance;
   private int cursorX;
   private int cursorY;

   /**
    * Records a press: the pointer display is updated, the cursor stored, touchState set to 2, the
    * press counted, and the game told which point was selected.
    */
   final void pressAt(int x, int y) {
      if(GameSettings.cursorVisible) {
         GameDisplay.setPointer(x, y);
         // With the cursor visible the point is rotated, new x = old y and new y = 240 - old x, so
         // (100, 30) becomes (30, 140); otherwise the pointer is drawn at the previous cursor but
         // the raw point still becomes the new cursor.
         int oldX = x;
         x = y;
         y = 240 - oldX;
      } else {
         GameDisplay.setPointer(this.cursorX, this.cursorY);
      }

      int[] mapped = pair(x, y);
      this.cursorX = mapped[0];
      this.cursorY = mapped[1];
      touchState = 2;
      ++this.pressCount;
      gameRef.selectAt(this.cursorX, this.cursorY);
   }

   /**
    * Same mapping as pressAt; sets touchState to 1 so the next update fires release-triggered
    * buttons and regions.
    */
   final void releaseAt(int x, int y) {
      if(GameSettings.cursorVisible) {
         GameDisplay.setTouchPointer(x, y);
         int oldX = x;
         x = y;
         y = 240 - oldX;
      } else {
         GameDisplay.setTouchPointer(this.cursorX, this.cursorY);
      }

      int[] mapped = pair(x, y);
      this.cursorX = mapped[0];
      this.cursorY = mapped[1];
      touchState = 1;
      ++this.releaseCount;
   }

   /**
    * Same mapping as pressAt; state 0 lets held buttons and hover highlights follow the finger
    * without firing release actions.
    */
   final void dragTo(int x, int y) {
      if(GameSettings.cursorVisible) {
         GameDisplay.setHoverPointer(x, y);
         int oldX = x;
         x = y;
         y = 240 - oldX;
      } else {
         GameDisplay.setHoverPointer(this.cursorX, this.cursorY);
      }

      int[] mapped = pair(x, y);
      this.cursorX = mapped[0];
      this.cursorY = mapped[1];
      touchState = 0;
   }

   /**
    * -9999 lies outside every button, region and item, and touchState -1 makes processTouch and
    * dispatchTouch skip the tick, so a consumed touch cannot fire twice.
    */
   private void resetCursor() {
      this.cursorX = -9999;
      this.cursorY = -9999;
      touchState = -1;
   }

   /**
    * Per-tick driver: finishes any delayed action, sends deferred releases, rebuilds the layout on
    * a screen change, then runs the current screen's handlers.
    */
   public final void update() {
      // An active delay makes this tick end early, so no touch is processed and pressCount is not
      // zeroed until the countdown ends.
      if(this.delayActive) {
         --this.delayTicks;
         // With a delay of 4, delayTicks goes 3, 2, 1, 0, -1, so the action fires on the fifth
         // update after it was set.
         if(this.delayTicks < 0) {
            this.delayActive = false;
            if(this.delayAction == 1) {
               int button = this.pendingButton;
               this.pressKey(this.buttons[button][4]);
               if((this.pendingFlags & 1) != 0) {
                  this.resetCursor();
               }

               if((this.pendingFlags & 2) != 0) {
                  this.buttons[button][5] = this.pendingValue;
               }

               if((this.pendingFlags & 4) != 0) {
                  this.releaseKeyIndex(this.buttons[button][4]);
               }
               // Return without processing touch this tick; normal handling resumes on the next
               // call.
               return;
            }

            if(this.delayAction == 2) {
               this.pressKey(this.pendingTarget);
               this.releaseKeyIndex(this.pendingTarget);
            }
         }
         return;
      }

      // Keys pressed as taps in an earlier tick are released here, so the game sees each tap held
      // for at least one tick.
      if(this.buttonsDirty) {
         this.buttonsDirty = false;

         for(int i = 0; i < 14; ++i) {
            if(this.buttonPressed[i]) {
               releaseKey(this.buttons[i][4]);
               touchState = -1;
               this.buttonPressed[i] = false;
            }
         }
      }

      int stateId = GameState.stateId;
      int flag = GameState.multiplayer?1:0;
      boolean changed;
      // lastKey is only ever set to -1, so a change is decided by the screen id and the
      // multiplayer flag alone.
      if(stateId == this.screenState && -1 == this.lastKey && flag == this.lastFlag) {
         changed = false;
      } else {
         this.screenState = stateId;
         this.lastFlag = flag;
         this.lastKey = -1;
         changed = true;
      }

      this.stateChanged = changed;
      // Rebuild: every layout table is emptied before the new screen's case adds its own buttons,
      // regions and items.
      if(this.stateChanged) {
         this.resetCursor();
         this.clearHitItems();

         // Column 4, the key code, is kept because it is fixed per button; all geometry, state,
         // type and delay are zeroed.
         for(int i = 0; i < this.buttons.length; ++i) {
            for(int j = 0; j < this.buttons[i].length; ++j) {
               if(j != 4) {
                  this.buttons[i][j] = 0;
               }
            }
         }

         // Dropping the count discards all drag items, including the pad item, until the new
         // screen adds them again.
         this.hitItemCount = 0;
         GameCanvas.clearCanvas();
         this.setPanels(false, false);

         for(int i = 0; i < this.buttons.length; ++i) {
            this.clearButton(i);
         }

         touchMode = false;
      }

      // Each case builds its layout only on the tick the screen changed, then runs its input
      // handlers every tick.
      switch(this.screenState) {
      case 3:
         if(this.stateChanged) {
            this.screenReady = false;
            if(GameState.multiplayer) {
               GameState.selectedIndex = -1;
               int iconWidth = GameState.icons[9].widthOf(GameState.icons[9].frameIndex(0, 0));
               int iconHeight = GameState.icons[9].heightOf(GameState.icons[9].frameIndex(0, 0));
               // Two icon-sized regions side by side: with an icon 40 wide and 30 high they start
               // at x 115 and 165, both at y 112.
               this.addRectRow(2, 165 - (iconWidth + 10), 127 - (iconHeight >> 1), iconWidth, iconHeight, iconWidth + 10, 0, 53);
               this.delayLength = 4;
            } else {
               this.setButtonRegion(5, 0, 0, 320, 240);
            }

            this.setPanels(false, false);
            this.updateSideButtons();
         }

         if(GameState.multiplayer) {
            this.dispatchTouch();
         } else {
            this.processTouch();
         }

         // When the finger moves to another drag item (or off all of them), the pad key for the
         // previous one is tapped once through releaseHeld.
         if(this.curIndex != this.dragIndex) {
            if(this.curIndex >= 0) {
               this.releaseHeld();
            }

            this.curIndex = this.dragIndex;
         }

         // A release landed on a drag item in updateHitItems; releaseHeld acts on it once and the
         // marker is cleared.
         if(this.pendingRelease >= 0) {
            this.releaseHeld();
            this.pendingRelease = -1;
         }
         break;
      case 4:
         if(this.stateChanged) {
            this.screenReady = false;
            this.setButtonRegion(5, 0, 0, 320, 240);
            this.setPanels(false, false);
            this.updateSideButtons();
         }

         this.processTouch();
         if(this.curIndex != this.dragIndex) {
            if(this.curIndex >= 0) {
               this.releaseHeld();
            }

            this.curIndex = this.dragIndex;
         }

         if(this.pendingRelease >= 0) {
            this.releaseHeld();
            this.pendingRelease = -1;
         }
         break;
      case 6:
         if(this.stateChanged) {
            this.screenReady = false;
            if(GameState.multiplayer) {
               int iconWidth = GameState.icons[9].widthOf(GameState.icons[9].frameIndex(0, 0));
               int iconHeight = GameState.icons[9].heightOf(GameState.icons[9].frameIndex(0, 0));
               GameState.selectedIndex = -1;
               this.addRectRow(2, 165 - (iconWidth + 10), 127 - (iconHeight >> 1), iconWidth, iconHeight, iconWidth + 10, 0, 53);
            } else {
               ItemTable.selectedItem = -1;
               int count = ItemTable.itemCount;
               this.clearHitItems();

               for(int k = 0; k < count; ++k) {
                  // Item geometry comes from odd entries of table 5 on wide displays or 4
                  // otherwise.
                  int table = GameDisplay.isWide()?5:4;
                  int itemX = ItemTable.getItemX(table, (k << 1) + 1);
                  int itemY = ItemTable.getItemY(table, (k << 1) + 1);
                  int itemW = ItemTable.getItemW(table, (k << 1) + 1);
                  int itemH = ItemTable.getItemH(table, (k << 1) + 1);
                  // Item 6 grows 15 pixels up and left with its right edge unchanged, and its
                  // bottom edge moves 15 pixels down.
                  if(k == 6) {
                     itemX -= 15;
                     itemY -= 15;
                     itemW += 15;
                     itemH += 30;
                  }

                  this.addRect(itemX, itemY, itemW, itemH, 53);
               }

               this.hoverRegion = -1;
               // A zero-width region can never match dispatchTouch's half-open test, so these only
               // take up region indices.
               this.addRect(0, 240, 0, 0, 53);
               this.addRect(10, 240, 0, 0, 53);
               if(GameDisplay.isWide()) {
                  this.addRect(0, 0, 100, 50, 53);
               }
            }

            this.delayLength = 4;
            this.setPanels(false, false);
            this.updateSideButtons();
         }

         this.dispatchTouch();
         if(this.curIndex != this.dragIndex) {
            if(this.curIndex >= 0) {
               this.releaseHeld();
            }

            this.curIndex = this.dragIndex;
         }

         if(this.pendingRelease >= 0) {
            this.releaseHeld();
            this.pendingRelease = -1;
         }
         break;
      case 7:
         if(this.stateChanged) {
            this.screenReady = false;
            // One drag item covering the middle of the screen, whose horizontal drag distance is
            // read below.
            this.addHitItem(990, 28, 15, 264, 184);
            this.delayLength = 4;
            this.setPanels(true, true);
            // Buttons 4, 5, 6 and 13 get a release delay, so their keys fire after update's
            // countdown.
            this.setButtonDelay(13, 4);
            this.setButtonDelay(5, 4);
            this.setButtonDelay(4, 4);
            this.setButtonDelay(6, 4);
            this.updateSideButtons();
         }

         GameState.icons[11].widthOf(GameState.icons[11].frameIndex(0, 0));
         GameState.icons[11].heightOf(GameState.icons[11].frameIndex(0, 0));
         int leftWidth = GameState.icons[9].widthOf(GameState.icons[9].frameIndex(10, 0));
         int leftHeight = GameState.icons[9].heightOf(GameState.icons[9].frameIndex(10, 0));
         // The left button uses the frame's height as its width and its width as its height,
         // ending at x 28.
         this.setButtonRegion(4, 28 - leftHeight, 99, leftHeight, leftWidth);
         int rightWidth = GameState.icons[9].widthOf(GameState.icons[9].frameIndex(9, 0));
         this.setButtonRegion(6, 292, 99, GameState.icons[9].heightOf(GameState.icons[9].frameIndex(9, 0)), rightWidth);
         this.setButtonRegion(5, 34, 105, GameState.icons[11].widthOf(GameState.icons[11].frameIndex(0, 0)), GameState.icons[11].heightOf(GameState.icons[11].frameIndex(0, 0)));
         this.processTouch();
         this.dispatchTouch();
         this.updateHitItems();
         // A horizontal drag beyond 66 pixels holds a key: dragging left 70 gives dragDx -70 and
         // presses '6', dragging right presses '4'; -9999 means no drag is active.
         if(this.dragDx < -66 && this.dragDx != -9999) {
            this.pressKey('6');
         } else if(this.dragDx > 66 && this.dragDx != -9999) {
            this.pressKey('4');
         }

         // On lift or no touch both drag keys are released, so the held key lasts only while the
         // finger is down.
         if(touchState == 1 || touchState == -1) {
            releaseKey('6');
            releaseKey('4');
         }

         if(this.curIndex != this.dragIndex) {
            if(this.curIndex >= 0) {
               this.releaseHeld();
            }

            this.curIndex = this.dragIndex;
         }

         if(this.pendingRelease >= 0) {
            this.releaseHeld();
            this.pendingRelease = -1;
         }
         break;
      case 8:
         if(this.stateChanged) {
            this.screenReady = false;
            int iconWidth = GameState.icons[9].widthOf(GameState.icons[9].frameIndex(0, 0));
            int iconHeight = GameState.icons[9].heightOf(GameState.icons[9].frameIndex(0, 0));
            if(GameState.multiplayer) {
               GameState.selectedIndex = -1;
               this.addRectRow(2, 165 - (iconWidth + 10), 127 - (iconHeight >> 1), iconWidth, iconHeight, iconWidth + 10, 0, 53);
            } else {
               ItemTable.selectedItem = -1;
               // One option fewer is selectable when optionsFlag is false.
               int length = GameState.options.length;
               if(!GameState.optionsFlag) {
                  --length;
               }

               this.addGridRects(length, 19, 9, 53);
               this.setPanels(false, true);
               this.setButtonDelay(13, 4);
            }

            this.delayLength = 4;
            this.updateSideButtons();
         }

         // In multiplayer, before a menu choice is made, a full-screen button 5 is put back
         // whenever it is disabled.
         if(GameState.multiplayer && GameState.menuChoice == -1 && !this.isButtonEnabled(5)) {
            this.setButtonRegion(5, 0, 0, 320, 240);
         }

         this.processTouch();
         this.dispatchTouch();
         if(this.curIndex != this.dragIndex) {
            if(this.curIndex >= 0) {
               this.releaseHeld();
            }

            this.curIndex = this.dragIndex;
         }

         if(this.pendingRelease >= 0) {
            this.releaseHeld();
            this.pendingRelease = -1;
         }
         break;
      case 10:
         if(this.stateChanged) {
            this.screenReady = false;
            GameState.icons[9].widthOf(GameState.icons[9].frameIndex(0, 0));
            GameState.icons[9].heightOf(GameState.icons[9].frameIndex(0, 0));
            this.addGridRects(GameState.shopItems.length, 21, 9, 53);
            this.delayLength = 4;
            this.setPanels(false, false);
            this.setButtonDelay(13, 4);
            this.updateSideButtons();
         }

         this.processTouch();
         this.dispatchTouch();
         if(this.curIndex != this.dragIndex) {
            if(this.curIndex >= 0) {
               this.releaseHeld();
            }

            this.curIndex = this.dragIndex;
         }

         if(this.pendingRelease >= 0) {
            this.releaseHeld();
            this.pendingRelease = -1;
         }
         break;
      case 11:
         if(this.stateChanged) {
            this.screenReady = false;
            GameState.icons[9].widthOf(GameState.icons[9].frameIndex(0, 0));
            GameState.icons[9].heightOf(GameState.icons[9].frameIndex(0, 0));
            int length = GameState.equipItems.length;
            if(!GameState.equipFlag) {
               length = GameState.equipItems.length - 1;
            }

            this.addGridRects(length, 20, 9, 53);
            this.delayLength = 4;
            this.setPanels(false, true);
            this.setButtonDelay(13, 4);
            this.updateSideButtons();
         }

         this.processTouch();
         this.dispatchTouch();
         if(this.curIndex != this.dragIndex) {
            if(this.curIndex >= 0) {
               this.releaseHeld();
            }

            this.curIndex = this.dragIndex;
         }

         if(this.pendingRelease >= 0) {
            this.releaseHeld();
            this.pendingRelease = -1;
         }
         break;
      case 12:
         if(this.stateChanged) {
            this.screenReady = false;
            int iconWidth = GameState.icons[9].widthOf(GameState.icons[9].frameIndex(0, 0));
            int iconHeight = GameState.icons[9].heightOf(GameState.icons[9].frameIndex(0, 0));
            // rowStart and rowStep give the vertical position of the first row and the spacing
            // between rows; columnX is where the arrow buttons are centred.
            int rowStart = ItemTable.rowX(6, 1);
            int columnX = ItemTable.rowY(6, 1);
            int rowStep = ItemTable.rowX(6, 3) - rowStart;
            if(GameState.multiplayer) {
               GameState.selectedIndex = -1;
               this.addRectRow(2, 165 - (iconWidth + 10), 127 - (iconHeight >> 1), iconWidth, iconHeight, iconWidth + 10, 0, 53);
            } else {
               ItemTable.selectedItem = -1;
               // At most three party members, in a column centred on x 160 with stepX 0 and stepY
               // rowStep.
               this.addRectRow(GameState.partyMembers.length < 3?GameState.partyMembers.length:3, 160 - (iconWidth >> 1), rowStart - (iconHeight >> 1), iconWidth, iconHeight, 0, rowStep, 53);
            }

            if(!GameState.multiplayer) {
               // Arrow buttons 2 and 8 are the icon frame padded by 30 and 20; with rowStart 80
               // and arrowHeight 40 the up button sits at y 30.
               int arrowWidth = GameState.icons[9].widthOf(GameState.icons[9].frameIndex(11, 0)) + 30;
               int arrowHeight = GameState.icons[9].heightOf(GameState.icons[9].frameIndex(11, 0)) + 20;
               int arrowX = columnX - (arrowWidth >> 1) - 15;
               int upY = rowStart - (arrowHeight << 1) + 30;
               int downY = rowStart + iconHeight * 2 + rowStep + (iconHeight >> 1) - 10;
               this.setButtonRegion(2, arrowX, upY, arrowWidth, arrowHeight);
               this.setButtonRegion(8, arrowX, downY, arrowWidth, arrowHeight);
            }

            this.delayLength = 4;
            this.setPanels(false, false);
            this.updateSideButtons();
         }

         this.processTouch();
         this.dispatchTouch();
         if(this.curIndex != this.dragIndex) {
            if(this.curIndex >= 0) {
               this.releaseHeld();
            }

            this.curIndex = this.dragIndex;
         }

         if(this.pendingRelease >= 0) {
            this.releaseHeld();
            this.pendingRelease = -1;
         }
         break;
      case 13:
         if(this.stateChanged) {
            this.screenReady = false;
            GameState.icons[9].widthOf(GameState.icons[9].frameIndex(0, 0));
            GameState.icons[9].heightOf(GameState.icons[9].frameIndex(0, 0));
            ItemTable.selectedItem = -1;
            // Two options fewer than the list length; addGridRects shifts each rect down 47 pixels
            // on this screen.
            this.addGridRects(GameState.options.length - 2, 19, 9, 53);
            this.setPanels(false, true);
            this.setButtonDelay(13, 4);
            this.delayLength = 4;
            this.updateSideButtons();
         }

         this.processTouch();
         this.dispatchTouch();
         if(this.curIndex != this.dragIndex) {
            if(this.curIndex >= 0) {
               this.releaseHeld();
            }

            this.curIndex = this.dragIndex;
         }

         if(this.pendingRelease >= 0) {
            this.releaseHeld();
            this.pendingRelease = -1;
         }
         break;
      case 14:
         if(this.stateChanged) {
            this.screenReady = false;
            GameState.icons[9].widthOf(GameState.icons[9].frameIndex(0, 0));
            GameState.icons[9].heightOf(GameState.icons[9].frameIndex(0, 0));
            this.addGridRects(GameState.shopItems.length, 21, 9, 53);
            this.delayLength = 4;
            this.setPanels(false, false);
            this.setButtonDelay(13, 4);
            this.updateSideButtons();
         }

         this.processTouch();
         this.dispatchTouch();
         if(this.curIndex != this.dragIndex) {
            if(this.curIndex >= 0) {
               this.releaseHeld();
            }

            this.curIndex = this.dragIndex;
         }

         if(this.pendingRelease >= 0) {
            this.releaseHeld();
            this.pendingRelease = -1;
         }
         break;
      case 15:
         if(this.stateChanged) {
            this.screenReady = false;
            // The left button ends at x 30 and the right one starts at x 290, both the same size.
            this.setButtonRegion(4, 30 - Dimensions.width, 120, Dimensions.width, Dimensions.height);
            this.setButtonRegion(6, 290, 120, Dimensions.width, Dimensions.height);
            this.setPanels(false, true);
            this.setButtonDelay(13, 4);
            this.updateSideButtons();
         }

         this.processTouch();
         if(this.curIndex != this.dragIndex) {
            if(this.curIndex >= 0) {
               this.releaseHeld();
            }

            this.curIndex = this.dragIndex;
         }

         if(this.pendingRelease >= 0) {
            this.releaseHeld();
            this.pendingRelease = -1;
         }
         break;
      case 16:
         if(this.stateChanged) {
            this.screenReady = false;
            this.setButtonRegion(4, 30 - Dimensions.width, 120, Dimensions.width, Dimensions.height);
            this.setButtonRegion(6, 290, 120, Dimensions.width, Dimensions.height);
            this.setPanels(false, true);
            this.setButtonDelay(13, 4);
            this.updateSideButtons();
         }

         this.processTouch();
         if(this.curIndex != this.dragIndex) {
            if(this.curIndex >= 0) {
               this.releaseHeld();
            }

            this.curIndex = this.dragIndex;
         }

         if(this.pendingRelease >= 0) {
            this.releaseHeld();
            this.pendingRelease = -1;
         }
         break;
      case 17:
         if(this.stateChanged) {
            this.screenReady = false;
            // Resets the drag delta and pad state; phase 0 lets updateHold drive the direction pad
            // on this screen.
            this.dragDx = -9999;
            this.dragDy = -9999;
            touchMode = false;
            currentKey = -1;
            secondKey = -1;
            phase = 0;
            bonusFlag = false;
            // Pad item centred on (65, 175): -10 + 75 and 100 + 75, the same centre
            // getTouchDirectionKey measures from.
            this.addHitItem(10000, -10, 100, 150, 150);
            if(GameState.isPartyEmpty()) {
               touchMode = false;
            } else {
               touchMode = true;
            }

            // The second call overwrites the first, so button 5 ends this setup as a 70x70 type 0
            // button.
            this.setButton(5, 0, 0, 320, 240, 2);
            this.setButton(5, 203, 165, 70, 70, 0);
            if(GameState.isPartyEmpty()) {
               // With an empty party a full-screen item 991 is added, and updateHitItems turns
               // touches into the eight-zone grid.
               this.addHitItem(991, 0, 0, 320, 240);
            }

            this.showAltButton = true;
            this.setPanels(true, true);
            this.setButtonDelay(13, 4);
            this.setButtonDelay(12, 4);
            this.updateSideButtons();
         }

         int waitResult = GameState.waitKey(16416, 0, 100, 15);
         // For class 56 or 66 with waitKey result 2, button 5 becomes type 2 and fires on press;
         // otherwise it depends on the target list.
         if(GameState.player.classId != 56 && GameState.player.classId != 66 || waitResult != 2) {
            if(GameState.hasTarget && GameState.targetList[0] == 5) {
               this.setButton(5, 203, 165, 70, 70, 0);
            } else if(!GameState.hasTarget) {
               this.setButton(5, 203, 165, 70, 70, 0);
            } else if(GameState.hasTarget && GameState.targetList[0] != 5) {
               this.clearButton(5);
            }
         } else {
            this.setButton(5, 203, 165, 70, 70, 2);
         }

         if(GameState.isPartyEmpty() && !GameState.player.canTarget) {
            this.clearButton(5);
         }

         if(GameState.isPartyEmpty() && GameState.dialog != null) {
            this.clearButton(5);
         }

         // With a popup or dialog open and player flag bit 0x10000 clear, button 5 either shows as
         // a small button (pending cancel) or covers the screen to advance the dialog.
         if((GameState.popupOpen || GameState.dialog != null) && (((PlayerCharacter)GameState.player).flags & 0x10000) == 0) {
            if(GameState.hasTarget) {
               if(PlayerCharacter.pendingCancel) {
                  this.setButton(5, 203, 165, 70, 70, 0);
                  this.clearButton(13);
               }
            } else if(GameState.dialog != null && GameState.dialog.isUntimed() && GameState.dialog.isReady() || GameState.statusPanel != null) {
               this.setButton(5, 0, 0, 320, 240, 2);
            }
         }

         // Button 13's position follows the first match: active prompt, then casting, then a
         // pending command that can target.
         if(GameState.prompt != null && GameState.prompt.active && GameState.stateId == 17) {
            if(GameState.stateId == 17) {
               this.setButtonRegion(13, 258, 210, 62, 30);
            }
         } else if(GameState.player.canCast()) {
            this.setButtonRegion(13, 249, 0, 82, 30);
         } else if(GameState.player.hasPending && !PlayerCharacter.canCommand) {
            if(GameState.player.canTarget) {
               this.setButtonRegion(13, 263, 153, 55, 55);
            } else {
               this.clearButton(13);
            }
         } else if(GameState.dialog != null && !GameState.dialog.isUntimed()) {
            this.clearButton(5);
         } else {
            this.clearButton(13);
         }

         if(PlayerCharacter.canSwap && !GameState.inTown) {
            this.setButtonRegion(11, 268, 175, 50, 60);
         } else {
            this.clearButton(11);
         }

         // Button 0 shares one spot with button 11 and takes the first matching position: item
         // use, then a counter of at least 10 under several conditions, then skill.
         if(PlayerCharacter.canUseItem) {
            this.setButtonRegion(0, 268, 175, 50, 60);
         } else if(GameState.player.statusCounters[21] >= 10 && GameState.player.classId != 9 && !Rules.hardMode && !GameState.isPartyEmpty() && GameState.prompt == null && !GameState.inBoss) {
            this.setButtonRegion(0, 263, 59, 55, 55);
         } else if(PlayerCharacter.canSkill) {
            this.setButtonRegion(0, 203, 165, 70, 70);
         } else {
            this.clearButton(0);
         }

         // processTouch runs first so isPressed reflects this tick's buttons when updateHitItems
         // decides whether the 991 grid may send keys.
         this.processTouch();
         this.updateHitItems();
         // updateHold also runs after the switch while touchMode is set.
         this.updateHold();
         if(this.curIndex != this.dragIndex) {
            if(this.curIndex >= 0) {
               this.releaseHeld();
            }

            this.curIndex = this.dragIndex;
         }

         if(this.pendingRelease >= 0) {
            this.releaseHeld();
            this.pendingRelease = -1;
         }
         break;
      case 18:
         if(this.stateChanged) {
            this.screenReady = false;
            // A full-screen drag item whose vertical drag sets the movement flags below.
            this.addHitItem(995, 0, 0, 320, 240);
            if(GameState.isReturning) {
               this.setPanels(true, false);
            } else {
               this.setPanels(false, true);
            }

            this.setButtonDelay(13, 4);
            this.updateSideButtons();
         }

         this.processTouch();
         this.updateHitItems();
         // Dragging upward (negative dy) sets moveLeft, downward sets moveRight; both clear when
         // no drag is active.
         if(this.dragDy < 0 && this.dragDy != -9999) {
            GameState.moveLeft = true;
         } else {
            GameState.moveLeft = false;
         }

         if(this.dragDy > 0 && this.dragDy != -9999) {
            GameState.moveRight = true;
         } else {
            GameState.moveRight = false;
         }

         if(this.curIndex != this.dragIndex) {
            if(this.curIndex >= 0) {
               this.releaseHeld();
            }

            this.curIndex = this.dragIndex;
         }

         if(this.pendingRelease >= 0) {
            this.releaseHeld();
            this.pendingRelease = -1;
         }
         break;
      case 20:
         if(this.stateChanged) {
            this.screenReady = false;
            // Without the alt layout, button 12 is placed at the bottom left by updateSideButtons.
            this.showAltButton = false;
            this.setPanels(true, true);
            this.setButtonDelay(12, 4);
            this.setButtonDelay(13, 4);
            this.updateSideButtons();
         }

         this.processTouch();
         if(this.curIndex != this.dragIndex) {
            if(this.curIndex >= 0) {
               this.releaseHeld();
            }

            this.curIndex = this.dragIndex;
         }

         if(this.pendingRelease >= 0) {
            this.releaseHeld();
            this.pendingRelease = -1;
         }
         break;
      case 21:
         if(this.stateChanged) {
            this.screenReady = false;
            this.showAltButton = false;
            this.setPanels(true, true);
            this.setButtonDelay(12, 4);
            this.updateSideButtons();
         }

         this.processTouch();
         if(this.curIndex != this.dragIndex) {
            if(this.curIndex >= 0) {
               this.releaseHeld();
            }

            this.curIndex = this.dragIndex;
         }

         if(this.pendingRelease >= 0) {
            this.releaseHeld();
            this.pendingRelease = -1;
         }
         break;
      case 22:
         if(this.stateChanged) {
            this.screenReady = false;
            GameState.icons[9].widthOf(GameState.icons[9].frameIndex(0, 0));
            GameState.icons[9].heightOf(GameState.icons[9].frameIndex(0, 0));
            // Grid of skill icons from table 22.
            this.addGridRects(GameState.skillItems.length, 22, 9, 53);
            this.delayLength = 4;
            this.setPanels(false, true);
            this.setButtonDelay(13, 4);
            this.updateSideButtons();
         }

         this.processTouch();
         this.dispatchTouch();
         if(this.curIndex != this.dragIndex) {
            if(this.curIndex >= 0) {
               this.releaseHeld();
            }

            this.curIndex = this.dragIndex;
         }

         if(this.pendingRelease >= 0) {
            this.releaseHeld();
            this.pendingRelease = -1;
         }
         break;
      case 23:
         if(this.stateChanged) {
            this.screenReady = false;
            GameState.icons[9].widthOf(GameState.icons[9].frameIndex(0, 0));
            GameState.icons[9].heightOf(GameState.icons[9].frameIndex(0, 0));
            this.addGridRects(GameState.skillItems.length, 22, 9, 53);
            this.delayLength = 4;
            this.setPanels(false, true);
            this.setButtonDelay(13, 4);
            this.updateSideButtons();
         }

         this.processTouch();
         this.dispatchTouch();
         if(this.curIndex != this.dragIndex) {
            if(this.curIndex >= 0) {
               this.releaseHeld();
            }

            this.curIndex = this.dragIndex;
         }

         if(this.pendingRelease >= 0) {
            this.releaseHeld();
            this.pendingRelease = -1;
         }
         break;
      case 24:
         if(this.stateChanged) {
            this.screenReady = false;
            this.setButtonRegion(5, 0, 0, 320, 240);
            this.setPanels(false, false);
            this.updateSideButtons();
         }

         this.processTouch();
         if(this.curIndex != this.dragIndex) {
            if(this.curIndex >= 0) {
               this.releaseHeld();
            }

            this.curIndex = this.dragIndex;
         }

         if(this.pendingRelease >= 0) {
            this.releaseHeld();
            this.pendingRelease = -1;
         }
         break;
      case 25:
         if(this.stateChanged) {
            this.screenReady = false;
            this.showAltButton = false;
            this.setPanels(true, true);
            this.setButtonDelay(12, 4);
            this.updateSideButtons();
         }

         this.processTouch();
         if(this.curIndex != this.dragIndex) {
            if(this.curIndex >= 0) {
               this.releaseHeld();
            }

            this.curIndex = this.dragIndex;
         }

         if(this.pendingRelease >= 0) {
            this.releaseHeld();
            this.pendingRelease = -1;
         }
         break;
      case 27:
         if(this.stateChanged) {
            this.screenReady = false;
            this.setButtonRegion(5, 0, 0, 320, 240);
            this.setPanels(false, false);
            this.updateSideButtons();
         }

         this.processTouch();
         if(this.curIndex != this.dragIndex) {
            if(this.curIndex >= 0) {
               this.releaseHeld();
            }

            this.curIndex = this.dragIndex;
         }

         if(this.pendingRelease >= 0) {
            this.releaseHeld();
            this.pendingRelease = -1;
         }
         break;
      // This screen has no touch handlers, only side buttons and the shared release tail.
      case 28:
         if(this.stateChanged) {
            this.screenReady = false;
            this.updateSideButtons();
         }

         if(this.curIndex != this.dragIndex) {
            if(this.curIndex >= 0) {
               this.releaseHeld();
            }

            this.curIndex = this.dragIndex;
         }

         if(this.pendingRelease >= 0) {
            this.releaseHeld();
            this.pendingRelease = -1;
         }
         break;
      default:
         break;
      }

      // Drives the direction pad on every screen while touchMode is set.
      if(touchMode) {
         this.updateHold();
      }

      // Zeroed here so pressCount only counts presses since the last completed update.
      this.pressCount = 0;
      this.releaseCount = 0;
   }

   // marks the button with this key code so its key is released on the next update
   private void releaseKeyIndex(int keyCode) {
      for(int i = 0; i < 14; ++i) {
         // Only the first button carrying the code is marked; a code no button carries schedules
         // no release.
         if(this.buttons[i][4] == keyCode) {
            this.buttonsDirty = true;
            this.buttonPressed[i] = true;
            return;
         }
      }

   }

   private boolean isButtonEnabled(int buttonIndex) {
      // Enabled means shown (1) or held (2).
      return this.buttons[buttonIndex][5] > 0;
   }

   public final void clearButton(int buttonIndex) {
      // Only the state is cleared; geometry, type and delay stay for a later setButton or
      // setButtonRegion.
      this.buttons[buttonIndex][5] = 0;
   }

   /**
    * Enables a button as shown; column 7, the release delay, is left as it was.
    */
   public final void setButton(int index, int x, int y, int w, int h, int type) {
      this.buttons[index][0] = x;
      this.buttons[index][1] = y;
      this.buttons[index][2] = w;
      this.buttons[index][3] = h;
      this.buttons[index][5] = 1;
      this.buttons[index][6] = type;
   }

   /**
    * Type 1 buttons fire when the finger lifts inside them.
    */
   private void setButtonRegion(int buttonIndex, int x, int y, int width, int height) {
      this.setButton(buttonIndex, x, y, width, height, 1);
   }

   /**
    * Hit-tests the enabled buttons against the cursor and fires keys by type: 0 holds while
    * touched, 1 fires on release, 2 fires on press.
    */
   private void processTouch() {
      int px = this.cursorX;
      int py = this.cursorY;
      // setFocus sets the timer to 1, so focus lasts only until the next call.
      if(this.focusTimer > 0) {
         --this.focusTimer;
         if(this.focusTimer == 0) {
            this.focusedButton = -1;
         }
      }

      if(touchState != -1) {
         boolean hit = false;

         // Scans from the highest index down, and the first hit blocks the rest, so button 13 at
         // the bottom right wins over a full-screen button 5 beneath it.
         for(int i = this.buttons.length - 1; i >= 0; --i) {
            int type = this.buttons[i][6];
            if(this.isButtonEnabled(i)) {
               switch(type) {
               // Momentary button: the key is down while touched and up when the finger leaves or
               // lifts.
               case 0:
                  // Bounds are inclusive on all four edges.
                  if(!hit && px >= this.buttons[i][0] && px <= this.buttons[i][0] + this.buttons[i][2] && py >= this.buttons[i][1] && py <= this.buttons[i][1] + this.buttons[i][3]) {
                     hit = true;
                     if(touchState == 1) {
                        // A press and release in the same tick never sent a held key, so a full
                        // tap is sent instead; otherwise the held key is released.
                        if(this.pressCount > 0) {
                           this.pressKey(this.buttons[i][4]);
                           this.releaseKeyIndex(this.buttons[i][4]);
                        } else {
                           releaseKey(this.buttons[i][4]);
                        }

                        touchState = -1;
                        this.buttons[i][5] = 1;
                        this.setFocus(i);
                        this.resetCursor();
                     } else if(touchState == 2 || touchState == 0) {
                        // The key is pressed only when the button first becomes held, not again on
                        // every drag tick.
                        if(this.buttons[i][5] != 2) {
                           this.pressKey(this.buttons[i][4]);
                        }

                        this.setFocus(i);
                        this.buttons[i][5] = 2;
                     }
                  } else {
                     // Runs whenever this button was not the hit, including when a higher button
                     // took it, so its key is released.
                     releaseKey(this.buttons[i][4]);
                     this.buttons[i][5] = 1;
                  }
                  break;
               case 1:
                  if(!hit && px >= this.buttons[i][0] && px <= this.buttons[i][0] + this.buttons[i][2] && py >= this.buttons[i][1] && py <= this.buttons[i][1] + this.buttons[i][3]) {
                     hit = true;
                     if(touchState == 1) {
                        // With a delay the key fires from update's countdown, and its flags 7
                        // reset the cursor, restore state 1 and schedule the release.
                        if(this.buttons[i][7] > 0) {
                           this.delayActive = true;
                           this.delayAction = 1;
                           this.delayTicks = this.buttons[i][7];
                           this.pendingButton = i;
                           this.pendingValue = 1;
                           this.pendingFlags = 7;
                        } else {
                           this.pressKey(this.buttons[i][4]);
                           this.resetCursor();
                           this.buttons[i][5] = 1;
                           this.releaseKeyIndex(this.buttons[i][4]);
                           this.setFocus(i);
                        }
                     } else if(touchState == 2 || touchState == 0) {
                        this.setFocus(i);
                        this.buttons[i][5] = 2;
                     }
                  } else {
                     this.buttons[i][5] = 1;
                  }
                  break;
               case 2:
                  if(!hit && px >= this.buttons[i][0] && px <= this.buttons[i][0] + this.buttons[i][2] && py >= this.buttons[i][1] && py <= this.buttons[i][1] + this.buttons[i][3]) {
                     hit = true;
                     // Fires on press only, not on drag.
                     if(touchState == 2) {
                        if(this.buttons[i][7] > 0) {
                           this.delayActive = true;
                           this.delayAction = 1;
                           this.delayTicks = this.buttons[i][7];
                           this.pendingButton = i;
                           this.pendingValue = 1;
                           this.pendingFlags = 7;
                        } else {
                           this.pressKey(this.buttons[i][4]);
                           this.resetCursor();
                           this.releaseKeyIndex(this.buttons[i][4]);
                           this.buttons[i][5] = 1;
                        }
                     }

                     // After an immediate fire resetCursor has set touchState to -1, so this is
                     // skipped; with a delay the button stays shown as held until the countdown
                     // fires.
                     if(touchState == 2 || touchState == 0) {
                        this.setFocus(i);
                        this.buttons[i][5] = 2;
                     }
                  } else {
                     this.buttons[i][5] = 1;
                  }
                  break;
               default:
                  break;
               }
            }
         }

         // When no button is hit and the pad holds no key, key 53 is released, which is the code
         // every list region sends.
         if(!hit && GameState.isKeyHeld(53) && currentKey == -1) {
            releaseKey(53);
         }
      }
   }

   public final boolean isPressed(int buttonIndex) {
      // Also true in the tick after a type 1 or type 2 button fired, because setFocus keeps it
      // focused until the next processTouch.
      return this.buttons[buttonIndex][5] == 2 || buttonIndex == this.focusedButton && this.buttons[buttonIndex][5] == 1 && this.focusTimer > 0;
   }

   private void setButtonDelay(int buttonIndex, int ticks) {
      // Column 7 becomes 4, so type 1 and 2 buttons with it set fire through update's countdown.
      this.buttons[buttonIndex][7] = 4;
   }

   private void setFocus(int buttonIndex) {
      this.focusedButton = buttonIndex;
      this.focusTimer = 1;
   }

   public final boolean isBlinkOn() {
      // Alternates during a countdown (4, 3, 2, 1, 0); when idle at -1 the Java remainder is -1,
      // so it reports false.
      return this.delayTicks % 2 == 0;
   }

   private void clearHitItems() {
      // Only the list regions, hover and region delay are cleared; drag items are untouched.
      this.regionCount = 0;
      this.hoverRegion = -1;
      this.delayLength = 0;
   }

   // lays out count regions starting at (x, y), each shifted by (stepX, stepY)
   private void addRectRow(int count, int x, int y, int width, int height, int stepX, int stepY, int key) {
      // Replaces all earlier regions, so a row is the only region set on its screen.
      this.clearHitItems();
      int rectX = x;
      int rectY = y;

      for(int i = 0; i < count; ++i) {
         this.addRect(rectX, rectY, width, height, 53);
         rectX += stepX;
         rectY += stepY;
      }

      this.hoverRegion = -1;
   }

   /**
    * Lays out count icon-sized regions centred on positions from the given ItemTable table,
    * replacing earlier regions.
    */
   private void addGridRects(int count, int table, int layout, int key) {
      this.clearHitItems();

      for(int i = 0; i < count; ++i) {
         short itemX = ItemTable.getItemX(table, i * 2 + 1);
         int itemY;
         if(GameState.stateId == 13) {
            itemY = ItemTable.getItemY(table, i * 2 + 1) + 47;
         } else {
            itemY = ItemTable.getItemY(table, i * 2 + 1);
         }

         int iconWidth = GameState.icons[9].widthOf(GameState.icons[9].frameIndex(0, 0));
         int iconHeight = GameState.icons[9].heightOf(GameState.icons[9].frameIndex(0, 0));
         // Centres the icon on the point: an itemX of 100 with a 40-wide icon gives a rect
         // starting at x 80.
         this.addRect(itemX - (iconWidth >> 1), itemY - (iconHeight >> 1), iconWidth, iconHeight, 53);
      }

      this.hoverRegion = -1;
   }

   private void addRect(int x, int y, int width, int height, int key) {
      // A region past the 20th is dropped without notice.
      if(this.regionCount < 20) {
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
    * Finds the first region under the cursor in insertion order; a press or drag highlights it,
    * and a release on the highlighted one fires its key. Returns the hit index or -1.
    */
   private int dispatchTouch() {
      int px = this.cursorX;
      int py = this.cursorY;
      if(touchState == -1) {
         return -1;
      }

      int hit = -1;
      int region = -1;
      int offset = 0;

      for(int i = 0; i < this.regionCount; ++i) {
         int x = this.regions[offset];
         int y = this.regions[offset + 1];
         int w = this.regions[offset + 2];
         int h = this.regions[offset + 3];
         offset += 5;
         // Half-open bounds: the left and top edges count, the right and bottom do not.
         if(px < x || py < y || px >= x + w || py >= y + h) {
            continue;
         }

         if(!GameState.multiplayer) {
            // In single player the reported index is offset by the current page.
            hit = ItemTable.pageOffset + i;
         } else {
            hit = i;
         }
         region = i;
         break;
      }

      if(hit >= 0) {
         switch(touchState) {
         case 0:
         case 2:
            this.hoverRegion = hit;
            switch(GameState.stateId) {
            case 3:
               // Region 0 selects index 1 and any other region selects 0.
               GameState.selectedIndex = hit == 0?1:0;
               break;
            case 6:
            case 8:
            case 12:
               if(GameState.multiplayer) {
                  GameState.selectedIndex = hit == 0?1:0;
                  break;
               }

               ItemTable.selectedItem = hit;
               break;
            case 7:
               GameState.selectedSlot = hit;
               GameState.hoverSlot = hit;
               break;
            default:
               ItemTable.selectedItem = hit;
               break;
            }

            touchHandled = true;
            break;
         case 1:
            // Only a release on the region that was highlighted fires, so a finger that slid from
            // one region to another before lifting fires nothing.
            if(this.hoverRegion == hit) {
               touchHandled = false;
               switch(GameState.stateId) {
               case 7:
                  GameState.selectedSlot = hit;
                  break;
               default:
                  ItemTable.selectedItem = hit;
                  break;
               }

               // With a delay the key is sent by update's countdown, which both presses and
               // schedules its release.
               if(this.delayLength > 0) {
                  this.delayActive = true;
                  this.delayAction = 2;
                  this.delayTicks = this.delayLength;
                  this.pendingTarget = this.regions[region * 5 + 4];
               } else {
                  this.pressKey(this.regions[region * 5 + 4]);
                  this.releaseKeyIndex(this.regions[region * 5 + 4]);
               }
            } else {
               // A release elsewhere drops the touch without firing.
               this.resetCursor();
            }
            break;
         default:
            break;
         }
      } else if(this.hoverRegion >= 0) {
         this.hoverRegion = hit;
         switch(GameState.stateId) {
         case 3:
            GameState.selectedIndex = -1;
            break;
         case 6:
         case 8:
         case 12:
            if(GameState.multiplayer) {
               GameState.selectedIndex = -1;
               break;
            }

            ItemTable.selectedItem = -1;
            break;
         case 7:
            GameState.hoverSlot = -1;
            break;
         default:
            ItemTable.selectedItem = -1;
            break;
         }
      }

      return hit;
   }

   /**
    * Adds or updates a drag item: an existing slot with the same id is reused, else the first slot
    * with bit 1 clear, else a new slot up to 20; otherwise it is dropped.
    */
   private void addHitItem(int id, int x, int y, int width, int height) {
      int slot = -1;
      int offset = 0;

      for(int i = 0; i < this.hitItemCount; ++i) {
         if(this.hitItems[offset] == id) {
            slot = i;
            break;
         }

         offset += 6;
      }

      if(slot == -1) {
         offset = 0;

         for(int i = 0; i < this.hitItemCount; ++i) {
            if((this.hitItems[offset + 5] & 1) == 0) {
               slot = i;
               break;
            }

            offset += 6;
         }
      }

      if(slot == -1 && this.hitItemCount < 20) {
         slot = this.hitItemCount;
         ++this.hitItemCount;
      }

      if(slot >= 0) {
         int base = slot * 6;
         this.hitItems[base] = id;
         this.hitItems[base + 1] = x;
         this.hitItems[base + 2] = y;
         this.hitItems[base + 3] = width;
         this.hitItems[base + 4] = height;
         // Flags 3 makes the item active for hit tests with bit 4 clear.
         this.hitItems[base + 5] = 3;
      }

      // keep the items sorted by id
      int first = 0;
      int[] swap = new int[6];

      // Compares each slot with every later one and swaps when out of order, leaving ids ascending
      // for isItemFlagged's search.
      for(int i = 0; i < this.hitItemCount - 1; ++i) {
         int second = first + 6;

         for(int j = i + 1; j < this.hitItemCount; ++j) {
            if(this.hitItems[first] > this.hitItems[second]) {
               System.arraycopy(this.hitItems, first, swap, 0, 6);
               System.arraycopy(this.hitItems, second, this.hitItems, first, 6);
               System.arraycopy(swap, 0, this.hitItems, second, 6);
            }

            second += 6;
         }

         first += 6;
      }

   }

   /**
    * Tracks which drag item is under the finger, the drag delta, the long-hold timer and, for item
    * 991, the eight-zone grid; a release on an item records its id in pendingRelease.
    */
   private void updateHitItems() {
      int px = this.cursorX;
      int py = this.cursorY;
      // With no items nothing is updated, including dragIndex and pendingRelease.
      if(this.hitItemCount != 0) {
         int offset = 0;
         this.touchX = px;
         this.touchY = py;
         this.dragIndex = -1;
         this.pendingRelease = -1;
         switch(touchState) {
         case -1:
            if(GameState.dialog != null) {
               GameState.keyFlag = true;
            }

            // Bit 4 is cleared on every item once per lift, not on each idle tick.
            if(this.lastDragState != -1) {
               this.lastDragState = -1;

               for(int i = 0; i < this.hitItemCount; ++i) {
                  this.hitItems[offset + 5] &= ~4;
                  offset += 6;
               }
            }
            break;
         case 0:
         case 2:
            this.lastDragState = touchState;
            boolean found = false;

            for(int i = 0; i < this.hitItemCount; ++i) {
               if((this.hitItems[offset + 5] & 1) != 0 && (this.hitItems[offset + 5] & 2) != 0) {
                  int id = this.hitItems[offset];
                  int x = this.hitItems[offset + 1];
                  int y = this.hitItems[offset + 2];
                  int w = this.hitItems[offset + 3];
                  int h = this.hitItems[offset + 4];
                  int key = -1;
                  if(id == 991 && !this.triggered && isInside(px, py, x, y, w, h)) {
                     this.triggered = true;
                  }

                  // Splits the screen into 3x3 cells of 106x80 with no key for the centre cell; a
                  // touch at (50, 120) is in the left middle cell and sends 52. It only runs while
                  // none of buttons 0, 5, 11, 12 and 13 is pressed.
                  if(id == 991 && !this.isPressed(0) && !this.isPressed(11) && !this.isPressed(13) && !this.isPressed(12) && !this.isPressed(5)) {
                     if(isInside(px, py, 0, 80, 106, 80)) {
                        this.pressKey(52);
                        key = 52;
                     } else if(isInside(px, py, 213, 80, 106, 80)) {
                        this.pressKey(54);
                        key = 54;
                     } else if(isInside(px, py, 106, 160, 106, 80)) {
                        this.pressKey(56);
                        key = 56;
                     } else if(isInside(px, py, 106, 0, 106, 80)) {
                        this.pressKey(50);
                        key = 50;
                     } else if(isInside(px, py, 0, 0, 106, 80)) {
                        this.pressKey(49);
                        key = 49;
                     } else if(isInside(px, py, 213, 0, 106, 80)) {
                        this.pressKey(51);
                        key = 51;
                     } else if(isInside(px, py, 0, 160, 106, 80)) {
                        this.pressKey(55);
                        key = 55;
                     } else if(isInside(px, py, 213, 160, 106, 80)) {
                        this.pressKey(57);
                        key = 57;
                     }

                     // When the cell changes, all eight grid keys are released; isInside excludes
                     // edges, so a touch at x 106 falls in no cell and gives key -1.
                     if(this.heldKey != key) {
                        releaseKey(49);
                        releaseKey(50);
                        releaseKey(51);
                        releaseKey(52);
                        releaseKey(54);
                        releaseKey(55);
                        releaseKey(56);
                        releaseKey(57);
                     }

                     this.heldKey = key;
                  }

                  // Only the first item in id order that contains the touch is taken.
                  if(!found && isInside(px, py, x, y, w, h)) {
                     // The start point is taken on first contact: starting at (100, 120) and now
                     // at (40, 118) gives dragDx -60, dragDy -2.
                     if(this.dragDx == -9999 || this.dragDy == -9999) {
                        this.dragStartX = this.touchX;
                        this.dragStartY = this.touchY;
                     }

                     this.dragDx = this.touchX - this.dragStartX;
                     this.dragDy = this.touchY - this.dragStartY;
                     this.hitItems[offset + 5] |= 4;
                     found = true;
                     this.dragIndex = i;
                     // After 500 ms in the pad's dead zone, 52 or 54 is pressed depending on
                     // player flag bit 1, and the timer restarts.
                     if(this.holdActive) {
                        if(this.holdStartMillis == 0L) {
                           this.holdStartMillis = System.currentTimeMillis();
                        }

                        if(System.currentTimeMillis() - this.holdStartMillis >= 500L && this.holdStartMillis > 0L) {
                           GameState.holdTriggered = true;
                           if((((PlayerCharacter)GameState.player).flags & 1) != 0) {
                              this.pressKey(52);
                              GameState.leftHoldDone = true;
                           } else {
                              this.pressKey(54);
                              GameState.rightHoldDone = true;
                           }

                           this.holdStartMillis = 0L;
                        }
                     } else if(!GameState.leftHoldDone && !GameState.rightHoldDone || !GameState.holdTriggered) {
                        this.holdStartMillis = 0L;
                     } else {
                        releaseKey(52);
                        releaseKey(54);
                        GameState.leftHoldDone = false;
                        GameState.rightHoldDone = false;
                        GameState.holdTriggered = false;
                        this.holdStartMillis = 0L;
                     }
                  } else {
                     this.hitItems[offset + 5] &= ~4;
                  }
               }

               offset += 6;
            }
            break;
         case 1:
            if(GameState.dialog != null) {
               GameState.keyFlag = true;
            }

            this.dragDx = -9999;
            this.dragDy = -9999;
            this.lastDragState = touchState;

            for(int i = 0; i < this.hitItemCount; ++i) {
               // Takes the first active item under the lift point; update's tail then acts on it
               // through releaseHeld.
               if(this.pendingRelease < 0 && (this.hitItems[offset + 5] & 1) != 0 && (this.hitItems[offset + 5] & 2) != 0 && isInside(px, py, this.hitItems[offset + 1], this.hitItems[offset + 2], this.hitItems[offset + 3], this.hitItems[offset + 4])) {
                  this.pendingRelease = this.hitItems[offset];
                  this.frameCounter = 0;
                  if(this.pendingRelease == 991) {
                     this.triggered = false;
                  }

                  if(this.holdActive) {
                     if((((PlayerCharacter)GameState.player).flags & 1) != 0) {
                        releaseKey(52);
                     } else {
                        releaseKey(54);
                     }

                     GameState.leftHoldDone = false;
                     GameState.rightHoldDone = false;
                     GameState.holdTriggered = false;
                  }
               }

               // Runs for every item, so the hold timer always stops on lift.
               this.holdStartMillis = 0L;
               this.hitItems[offset + 5] &= ~4;
               offset += 6;
            }

            if(this.pendingRelease >= 0) {
               this.resetCursor();
            }

            // With an empty party every grid key is released on lift.
            if(GameState.isPartyEmpty()) {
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

   // binary search over the sorted items; the lookup always uses the touch pad item 10000
   public final boolean isItemFlagged(int id) {
      int key = 10000;
      int low = 0;
      int high = this.hitItemCount;
      int index;

      while(true) {
         if(high <= low) {
            index = -1;
            break;
         }

         int mid = low + (high - low >> 1);
         int value = this.hitItems[mid * 6];
         if(key > value) {
            low = mid;
            continue;
         }

         if(key >= value) {
            index = mid;
            break;
         }

         high = mid;
      }

      // True when the item found has bit 4 set, meaning the finger was on it in the last
      // updateHitItems.
      return index >= 0 && (this.hitItems[index * 6 + 5] & 4) != 0;
   }

   /**
    * Places buttons 12 and 13 from the panel flags; the alt layout moves 12 to the top left and is
    * dropped when 12 is hidden.
    */
   private void updateSideButtons() {
      if(!this.showAltButton) {
         if(this.showLeftButton) {
            this.setButtonRegion(12, 0, 210, 62, 30);
         } else {
            this.clearButton(12);
         }
      } else if(this.showLeftButton) {
         this.setButtonRegion(12, 0, 33, 40, 30);
      } else {
         this.clearButton(12);
         this.showAltButton = false;
      }

      if(this.showRightButton) {
         // Screen 17 positions button 13 itself each tick.
         if(GameState.stateId != 17) {
            this.setButtonRegion(13, 258, 210, 62, 30);
         }
      } else {
         this.clearButton(13);
      }

   }

   private void setPanels(boolean left, boolean right) {
      // Only records the choice; updateSideButtons applies it.
      this.showLeftButton = left;
      this.showRightButton = right;
   }

   private static boolean isInside(int px, int py, int x, int y, int w, int h) {
      // Strict bounds: a point on any edge is outside.
      return px > x && py > y && px < x + w && py < y + h;
   }

   /**
    * Drives the pad while the finger is on item 10000: a new direction releases the previous key
    * and presses the new one; lifting off releases everything.
    */
   private void updateHold() {
      if(!touchMode) {
         return;
      }

      if(touchMode && phase == 0) {
         if(this.isItemFlagged(10000)) {
            currentKey = this.getTouchDirectionKey();
            // In the dead zone the direction is -9999, so holdActive is set and no pad key is
            // pressed.
            this.holdActive = currentKey == -9999;
            // Pressing at (140, 175) gives dx 75, dy 0 and directionKeys[0]; moving to (65, 240)
            // changes the key, so the old one is released first.
            if(secondKey != currentKey) {
               if(secondKey >= 0) {
                  releaseKey(secondKey);
                  secondKey = -1;
               }

               if(secondKey == -1) {
                  if(currentKey >= 0) {
                     secondKey = currentKey;
                     this.pressKey(currentKey);
                  }
               } else if(currentKey >= 0) {
                  secondKey = currentKey;
                  this.pressKey(currentKey);
               }
            }
         } else {
            // The finger left the pad: both pad keys and any hold-triggered key are released.
            if(currentKey >= 0) {
               releaseKey(currentKey);
            }

            if(secondKey >= 0) {
               releaseKey(secondKey);
            }

            currentKey = -1;
            secondKey = -1;
            if((GameState.leftHoldDone || GameState.rightHoldDone) && GameState.holdTriggered) {
               releaseKey(52);
               releaseKey(54);
               GameState.leftHoldDone = false;
               GameState.rightHoldDone = false;
               GameState.holdTriggered = false;
               this.holdStartMillis = 0L;
            }
         }
      }

   }

   /**
    * Outside phase 0, taps the pad direction at the last touch point once, as a press now and a
    * release next tick; currentKey is always cleared.
    */
   private void releaseHeld() {
      if(!touchMode) {
         return;
      }

      if(touchMode && phase != 0 && (currentKey = this.getTouchDirectionKey()) >= 0) {
         this.pressKey(currentKey);
         this.releaseKeyIndex(currentKey);
      }

      currentKey = -1;
   }

   // maps the touch offset from the pad centre to one of eight direction keys
   public final int getTouchDirectionKey() {
      // Measured from (65, 175), the pad centre.
      int dy = this.touchY - 175;
      int dx = this.touchX - 65;
      int base = 0;
      // Each quadrant is turned onto the one with dx and dy both at least zero, so both are
      // non-negative below, and base picks that quadrant's three keys.
      if(dx < 0 && dy < 0) {
         base = 6;
         dx = -dx;
         dy = -dy;
      } else if(dx < 0) {
         base = 3;
         int swapped = -dx;
         dx = dy;
         dy = swapped;
      } else if(dy < 0) {
         base = 9;
         int swapped = -dy;
         dy = dx;
         dx = swapped;
      }

      // Within 20 pixels on both axes is the dead zone.
      if(dx < 20 && dy < 20) {
         return -9999;
      }

      if(dx != 0) {
         // ratio is dy/dx in 8.8 fixed point and squared is 256 times its square, so dx 40, dy 40
         // gives 256 and the middle key; up to 54 is the shallow key and above 1200 the steep one.
         int ratio = (dy << 8) / dx;
         int squared = ratio * ratio >> 8;
         if(squared <= 54) {
            return directionKeys[base];
         }

         if(squared <= 1200) {
            return directionKeys[base + 1];
         }

         return directionKeys[base + 2];
      }

      // A straight vertical offset, dx 0, takes the steep key.
      return directionKeys[base + 2];
   }

   public static int getCurrentKeyIndex() {
      // Maps the grid codes 49 to 57, without 53, to 1 to 8; any other value, including -1, gives
      // 0.
      switch(currentKey) {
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

   private static int[] pair(int a, int b) {
      return new int[]{a, b};
   }

   private void pressKey(int keyCode) {
      // At most one key sent through here is held at once; the first call releases -1, the
      // starting heldKey.
      if(this.heldKey != keyCode) {
         releaseKey(this.heldKey);
      }

      this.heldKey = keyCode;
      ((GameCanvas)gameRef).keyPressed(keyCode);
      if(GameState.keyFlag) {
         GameState.keyFlag = false;
      }

   }

   /**
    * Sends a release to the canvas and clears the shared keyFlag.
    */
   private static void releaseKey(int keyCode) {
      ((GameCanvas)gameRef).keyReleased(keyCode);
      if(GameState.keyFlag) {
         GameState.keyFlag = false;
      }

   }

   private TouchControls(GameState gameState) {
      // gameRef is static, so every key call from any instance goes to this game.
      gameRef = gameState;
      this.cursorX = -9999;
      this.cursorY = -9999;
   }

   public static TouchControls getInstance(GameState game) {
      // Created once; later calls return the same instance and ignore their argument.
      if(instance == null) {
         instance = new TouchControls(game);
      }

      return instance;
   }

   public static boolean isTouchMoveMode() {
      // True while a press (state 2) has not yet been consumed.
      return touchState == 2;
   }

   public static boolean isTouchDownMode() {
      // True while the last event was a drag (state 0).
      return touchState == 0;
   }
}
