/*
 * Runs a static state machine for a 400x240 game screen: handleMessage branches on the current
 * state id in frameCounter3 and on a message code, and either handles the state itself or hands
 * the message to a per-state helper. A state asks for a move to another state through
 * setPendingState or enterScene. The loading state 4 keeps its destination in duration and only
 * switches once its progress counter has filled. All data lives in static fields, so flags such as
 * hasProgress, difficulty, dialog and the fade counters carry over from one state to the next. Any
 * exception raised while a message is handled is caught, and that message is then abandoned.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so there is one shared copy for all states and it outlives state changes;
 * handleMessage is the only instance member and it just routes each message.
 */
public final class World extends MathUtil implements Updatable {
   /**
    * Set from the application property during startup (state 1). It chooses between the sprite
    * progress bar and the drawn striped bar in state 4, and it turns the red border flash in state
    * 17 on or off.
    */
   static boolean active = true;
   /**
    * Tells the loading screen to repaint its whole background on the next paint. It is set on
    * enter and on message 5, and cleared once a paint has used it.
    */
   private static boolean busy;
   private static boolean loaded;
   static Player player;
   static boolean playerCollidedA;
   static boolean dirty;
   static boolean fullScreen;
   static int pendingAction;
   public static Chaser camera;
   public static Actor playerSprite;
   public static DialogBox dialog;
   public static Actor cursor;
   private static int lastScene;
   public static int frameCounter3;
   /**
    * Compared with 12 in the state 17 paint: the on-screen control frame is not drawn while state
    * 12 is pending.
    */
   private static int pendingState;
   private static boolean dimScreen;
   private static boolean firstFrame;
   private static int elapsedTicks;
   private static int frameCounter;
   private static boolean paused;
   public static Image[] images;
   public static TextRenderer[] spriteSets;
   public static TextRenderer[] blockTypes;
   /**
    * Holds the loading tip text when the loading target is 17. The menu states also pass it to
    * showNotice.
    */
   private static String currentText;
   private static int frameCounter2;
   private static long elapsedTime;
   /**
    * Line layout that a measure call returns. The matching paint call reads it back, so it must
    * come from the same text and width.
    */
   private static short[] textWidths;
   private static boolean animating;
   public static int bonusCount = 0;
   private static int lastLayout = -1;
   /**
    * In state 4 this picks the total number of load steps (0, 1 or 2) and whether the old frame or
    * plain black is drawn behind the bar. Leaving state 4 resets it to 3.
    */
   private static int holdTicks;
   /**
    * Target state for the loading screen. The value 17 also adds a tip text and waits for a key.
    * It is set to -1 once the switch has been requested.
    */
   private static int duration;
   /**
    * Loading progress counter. It is reset on enter, and the load counts as finished once it
    * reaches livesValue.
    */
   private static int scrollY;
   /**
    * Total number of load steps, set from holdTicks: 0 gives 18, 1 gives 73, 2 gives 4. Any other
    * holdTicks value keeps the previous total.
    */
   private static int livesValue;
   /**
    * Makes sure the automatic switch out of the loading state is requested only once after
    * finished becomes true.
    */
   private static boolean sceneQueued;
   private static boolean finished;
   private static int[] flags = new int[53];
   public static String[] labels;
   public static int level;
   private static int menuIndex;
   private static int[] itemCounts;
   public static final int[] colStarts;
   private static int[] colBuffer;
   public static boolean active2;
   private static boolean pendingExit;
   public static int currentTextId;
   public static int keyRepeat;
   private static int menuSelection;
   private static boolean extraDone;
   private static int lastPointerX;
   private static int dragStart;
   public static boolean hasInput;
   static boolean bottomBarCovered;
   public static boolean hasProgress;
   /**
    * In menu state 6, 0 means the opening animation is still playing and input is ignored. It
    * becomes 1 once loadingAnim reports that it has finished.
    */
   private static int fadeLevel;
   private static Animator loadingAnim;
   private static int[] countArray;
   private static boolean confirmed;
   public static boolean flagL2;
   private static Animator audio;
   public static boolean newGame;
   private static Image backBuffer;
   private static int currentLevelStage;
   public static final int[] layoutTable;
   public static int frameTotal;
   private static Image foreImage;
   private static int[] levelSequence;
   private static int[] levelStars;
   private static int[] cellFlags;
   private static int[] cellCounts;
   public static int difficulty;
   public static int playerMode;
   public static boolean confirmed2;
   public static final int[] hitTable;
   public static boolean bossActive;
   private static int[] hitCounts;
   public static int cameraX;
   public static int cameraY;
   public static int credits;
   public static int maxLives;
   public static int[] anchors;
   private static int penaltyA;
   private static int penaltyB;
   private static int penaltyC;
   static int focusOffsetX;
   static int focusOffsetY;
   public static int lives;
   public static int dynamicCount;
   static boolean blocked;
   static int deaths;
   /**
    * hitTarget, endIndex and countdown together drive the full-screen text pages in state 17. They
    * hold the current page, the last page and a frame countdown, and -1 in any of them turns the
    * pages off.
    */
   static int hitTarget;
   static int endIndex;
   static int countdown;
   static boolean useStringTable;
   /**
    * Height step of the closing bars, from 0 to 16. A bar is 120*flashLevel/16 pixels high, so 16
    * covers the whole 240-pixel screen.
    */
   private static int flashLevel;
   /**
    * 1 opens the black bars by shrinking flashLevel until it reaches 0 and then clears the mode. 2
    * closes them by growing flashLevel up to 16 and holding it there.
    */
   public static int flashMode;
   private static int blinkTimer;
   /**
    * Number of frames left for the red border flash in state 17. It counts down even while the
    * border is turned off.
    */
   public static int flashTimer;
   private static int fadeStep;
   private static int fadeStep2;
   public static int lightLevel;
   private static boolean flagZ;
   public static int enemyCount;
   public static Dialog dialog2;
   private static boolean flagAA;
   private static boolean screenFlash;
   private static int bufferIndex;
   public static int keyMask;
   private static int[] keyTable;
   private static int flagBits;
   /**
    * Height of the top and bottom letterbox bars, kept between 0 and 32. offsetStep is added to it
    * every paint.
    */
   public static int coinCount;
   private static int offsetStep;
   /**
    * 1 fades to black in steps of 51 alpha per frame and then holds full black. 2 fades back out
    * from alphaValue and clears itself when alpha reaches 0.
    */
   public static int alphaMode;
   public static int alphaValue;
   private static Animator backgroundMap;
   private static Animator iconAnim;
   private static Animator faceAnim;
   private static Animator iconSpriteC;
   private static boolean fadeIn;
   private static Animator overlaySprite;
   private static String overlayText;
   private static int overlayTimer;
   /**
    * Overlay step: 0 creates the overlay, 1 waits while overlayTimer is negative, 2 plays the
    * sprite with its text, and -1 is idle.
    */
   static int overlayIndex;
   private static int furthestStage;
   static int[] scoreTable;
   private static boolean autoAdvance;
   public static int[] alarmValues;
   public static boolean allowMove;
   /**
    * Notice slots used in state 17: [1] target typed length, [2] typed count, [3] hold frames, [4]
    * opacity percent, [5] boxed style flag, [6],[7] position, [8] Graphics anchor, [9]
    * dismiss-by-key flag, [10],[11] top-left of the drawn box.
    */
   private static int[] noticeParams;
   private static String dialogText;
   static Animator dialogAnim;
   private static int[][] mapData;
   public static boolean autoFire;
   public static boolean autoMode;
   private static int[] introSounds;
   private static int introTimer;
   private static int introIndex;
   public static InputHandler displayCanvas;
   static boolean showHint;

   // Message 0 enters the current state, 1 updates it, 2 paints it and 3 leaves it; 4 and 5 clear and set the pause flag.
   private void handleMessage(int sceneId) {
    // Any exception from a state's code ends up in the catch at the bottom. The message is then
    // dropped and the method returns normally, so the calling loop keeps running.
    try {
      // frameCounter3 is the current state id. An id with no case reaches default, which has no
      // visible effect.
      switch(frameCounter3) {
      case 1:
        if(sceneId == 0) {
          // Startup enter: this resets the input and pause flags and sets up the display and one
          // font per mapData row. TextRenderer.setCount has to run before configureFont, because
          // configureFont takes indices up to mapData.length-1 and the third column of each row as
          // its argument.
          MathUtil.loadSet("/4", 0, 1);
          MathUtil.setEncoding("UTF-8");
          images = new Image[1];
          spriteSets = new TextRenderer[17];
          autoFire = false;
          autoMode = false;
          hasInput = false;
          paused = false;
          frameCounter = 0;
          MathUtil.initDisplay();
          TextRenderer.setCount(mapData.length);

          for(int i = 0; i < mapData.length; ++i) {
            TextRenderer.configureFont(i, mapData[i][2]);
          }

          resetInput();

          // getAppProperty returns null when the property is absent, and calling equals on null
          // throws. That exception lands in the catch, which sets active to true, so only an
          // explicit "0" turns it off.
          try {
            active = !MathUtil.midlet.getAppProperty("HAS-BLOOD").equals("0");
          } catch (Exception e) {
            active = true;
          }
        }

        // The first update of state 1 already requests state 2, so startup lasts one frame after
        // its enter setup.
        if(sceneId == 1) {
          setPendingState(2);
        }

        if(sceneId == 4) {
          paused = false;
        }

        if(sceneId == 5) {
          paused = true;
        }
        return;
      case 2:
        if(sceneId == 0) {
          // The two renderers are loaded only when slot 0 is empty, that is on the first entry or
          // after leaving state 2 cleared it. loadSet and endLoad enclose the loading calls, and
          // slot 15 later supplies the progress bar segments.
          if(spriteSets[0] == null) {
            MathUtil.loadSet("/12");
            spriteSets[0] = loadRenderer(0, 1, true, true);
            spriteSets[15] = loadRenderer(2, 1, true, true);
            MathUtil.endLoad();
          }

          animating = true;
          MathUtil.loadSet("/4", 0, 1);
          difficulty = 0;
          playerMode = 0;
          scrollY = 0;
          livesValue = 0;
        }

        // After more than 5000 elapsed ticks this goes to loading state 4 with target 3 and
        // holdTicks 0, which means 18 load steps on a black background.
        if(sceneId == 1 && elapsedTicks > 5000) {
          duration = 3;
          holdTicks = 0;
          setPendingState(4);
        }

        if(sceneId == 2) {
          MathUtil.setColor(0);
          MathUtil.fillRect(0, 0, MathUtil.getWidth(), MathUtil.getHeight());
          // Frames 0 and 2 of the same renderer are painted at (200,120), the centre of the
          // 400x240 screen, on top of the black fill.
          spriteSets[0].paint(MathUtil.gfx, 0, 0, 200, 120, 0);
          spriteSets[0].paint(MathUtil.gfx, 2, 0, 200, 120, 0);
        }

        // Setting slot 0 to null on leave makes the null check on enter load the renderer again if
        // state 2 ever comes back.
        if(sceneId == 3) {
          scrollY = 0;
          spriteSets[0] = null;
          difficulty = 0;
          cleanupScene();
        }
        return;
      case 3:
        handleMainMenu(sceneId);
        return;
      case 4:
        // Loading enter: this sets the step total from holdTicks, prepares the tip text for target
        // 17, and paints the background into the buffer from getBuffer. Later paints copy it back
        // from there.
        if(sceneId == 0) {
          beginScene(-1, -1, false);
          finished = false;
          sceneQueued = true;
          scrollY = 0;
          switch(holdTicks) {
          case 0:
            livesValue = 18;
            break;
          case 1:
            livesValue = 73;
            break;
          case 2:
            livesValue = 4;
            break;
          default:
            break;
          }

          // The sound channel keeps playing only when the loading leads to state 3. Every other
          // target stops it.
          if(duration != 3) {
            stopSoundChannel();
          }

          if(spriteSets[4] != null) {
            spriteSets[4].setFont(0);
          }

          // For target 17 the tip is string 89+difficulty, so difficulty 2 reads string 91. A
          // missing string becomes empty so that measure still receives text, and the layout wraps
          // at 350 pixels.
          if(duration == 17) {
            if((currentText = getString(89 + difficulty)) == null) {
              currentText = "";
            }

            textWidths = spriteSets[4].measure(currentText, 350, 0);
            // Builds a full-screen image filled with one constant ARGB value. createRGBImage is
            // called with processAlpha true, so that alpha is kept when the image is drawn over
            // the buffer.
            int[] pixels = new int[ScreenSize.width * ScreenSize.height];
            for(int i = 0; i < pixels.length; ++i) {
              pixels[i] = 1275081839;
            }

            foreImage = Image.createRGBImage(pixels, ScreenSize.width, ScreenSize.height, true);
          }

          // The buffer gets frame 1 of renderer 1, loaded on first use, unless holdTicks is 0 or
          // the target is 6. In those two cases it is filled black.
          if(holdTicks != 0 && duration != 6) {
            if(spriteSets[1] == null) {
              MathUtil.loadSet("/12");
              spriteSets[1] = loadRenderer(1, 1, true, true);
              MathUtil.endLoad();
            }

            spriteSets[1].paint(MathUtil.getBuffer(), 1, 0, 200, 120, 0);
          } else {
            MathUtil.setColor(0);
            MathUtil.fillArea(MathUtil.getBuffer(), 0, 0, 400, 240);
          }

          // foreImage is drawn once over the buffer and then dropped. Anchor 20 is
          // Graphics.TOP|LEFT, so the image covers the screen from (0,0).
          if(duration == 17) {
            if(foreImage != null) {
              MathUtil.drawImage(MathUtil.getBuffer(), foreImage, 0, 0, 20);
            }

            foreImage = null;
          }

          // Forces the first loading paint to copy the whole background.
          busy = true;
        }

        // Leaving sets holdTicks to 3. The next loading screen then keeps the previous step total
        // and the frame buffer background unless the caller sets holdTicks again.
        if(sceneId == 3) {
          holdTicks = 3;
          foreImage = null;
        }

        // Target 17 waits until loading has finished and the key mask 16416 has been tested, then
        // plays sound 12 and switches. Every other target switches without waiting, once, through
        // sceneQueued.
        if(sceneId == 1) {
          if(duration == 17 && finished && testSelectFlags(16416)) {
            playSoundOnce(12);
            setPendingState(duration);
            duration = -1;
          }

          // runLoadStep runs on each update until finished. finished is set only in paint, once
          // scrollY reaches livesValue, so a load also needs a painted frame before it completes.
          if(!finished) {
            runLoadStep();
          }

          if(sceneQueued && finished) {
            if(duration != 17) {
              setPendingState(duration);
              duration = -1;
            }

            sceneQueued = false;
          }
        }

        if(sceneId == 5) {
          busy = true;
        }

        if(sceneId == 2) {
          // The background is copied only when busy, when a key is down, or after finishing.
          // Otherwise the bar and text are drawn over the previous frame. After finishing with
          // busy cleared, the clip shrinks to the band from y 200 to 225, so only the prompt area
          // changes.
          if(busy || MathUtil.anyKey || finished) {
            if(finished && !busy) {
              MathUtil.clipTo(0, 200, 400, 25);
            }

            if(holdTicks != 0 && holdTicks != 2) {
              MathUtil.drawImage(MathUtil.gfx, MathUtil.getFrameBuffer(), 0, 0, 20);
            } else {
              MathUtil.setColor(0);
              MathUtil.fillRect(0, 0, 400, 240);
            }

            // For target 17 busy stays set here, so the tip text further down still gets its own
            // full repaint, and that step clears busy.
            if(duration != 17) {
              busy = false;
            }
          }

          int progress;
          // Maps progress onto 0..400 pixels. For example, livesValue 18 and scrollY 9 give
          // 400*9/18 = 200, and any overshoot is clamped to 400.
          if((progress = 400 * scrollY / livesValue) > 400) {
            progress = 400;
          }

          if(spriteSets[5] != null) {
            if(duration == 17) {
              if(busy || MathUtil.anyKey || finished) {
                spriteSets[4].paint(MathUtil.gfx, currentText, textWidths, 200, 120, 0, 100, 3);
                busy = false;
              }

              if(finished) {
                // Once target 17 has finished, prompt string 13 is drawn at the bottom centre on
                // frames where isActionPressed is true. The clip is widened first because the
                // narrowing above would hide the text. The break then ends the message, just as a
                // return would.
                if(isActionPressed()) {
                  MathUtil.clipTo(0, 0, 400, 240);
                  busy = false;
                  spriteSets[5].setFont(3);
                  spriteSets[5].paint(MathUtil.gfx, getString(13), 200, 215, 3);
                }
                break;
              }

              // The label (string 12) sits at the top left for target 17 and at the bottom centre
              // for the other targets, and it is hidden once loading has finished.
              spriteSets[5].paint(MathUtil.gfx, getString(12), 10, 5, 20);
            } else if(getString(12) != null && !finished) {
              spriteSets[5].paint(MathUtil.gfx, getString(12), 200, 212, 3);
            }
          }

          // Sprite bar: one 8-pixel segment per 8 pixels of progress, so progress 200 draws 25
          // segments at x 0, 8, ..., 192, y 224. Drawn bar: four 1-pixel rails, then a 6-pixel
          // fill and a 3-pixel fill, each progress pixels wide.
          if(!finished) {
            if(active) {
              int segments = progress / 8;

              for(int i = 0; i < segments; ++i) {
                spriteSets[15].paint(MathUtil.gfx, 0, 0, 0 + (i << 3), 224, 0);
              }
            } else {
              MathUtil.setColor(11645623);
              MathUtil.fillArea(MathUtil.gfx, 0, 223, 400, 1);
              MathUtil.fillArea(MathUtil.gfx, 0, 225, 400, 1);
              MathUtil.fillArea(MathUtil.gfx, 0, 232, 400, 1);
              MathUtil.fillArea(MathUtil.gfx, 0, 234, 400, 1);
              MathUtil.setColor(16707584);
              MathUtil.fillArea(MathUtil.gfx, 0, 226, progress, 6);
              MathUtil.setColor(14741504);
              MathUtil.fillArea(MathUtil.gfx, 0, 229, progress, 3);
            }
          }

          // Completion is detected here in paint, and busy is set so that the next paint redraws
          // the whole screen for the finished view.
          if(!finished && scrollY >= livesValue) {
            finished = true;
            busy = true;
            return;
          }
        }
        return;
      case 6:
        if(sceneId == 0) {
          // hasProgress becomes true once furthestStage passes 1 and is never cleared here. It
          // controls which menu entries are offered.
          hasProgress = hasProgress || furthestStage > 1;
          beginScene(-1, -1, false);
          frameCounter2 = 1;
          elapsedTime = 0L;
          animating = true;
          this.setupMenu(ActorTable.itemCount);
          // Horizontal position for the notice: lastPointerX 40 gives 70-20 = 50. It is worked out
          // again in paint because lastPointerX may change.
          dragStart = 70 - (lastPointerX >> 1);
          // Sound 0 is played with argument 0 when autoFire is on and autoMode is off, unless
          // channel 0 is enabled with a count of 0. Returning from state 4 or 26 in autoMode uses
          // argument 1.
          if(autoFire && !autoMode && (!Animator.isEnabled(0) || Animator.countOf(0) != 0)) {
            playSound(0, 0);
          } else if((lastScene == 4 || lastScene == 26) && autoMode) {
            playSound(0, 1);
          }

          // Loads menu 0 from the first 10 itemCounts. Entries 50 and 37 are removed depending on
          // hasProgress, so exactly one of them stays, and entry 44 stays only in touch mode,
          // which also picks row 5 over row 4.
          ActorTable.load(0, itemCounts, 10);
          if(!hasProgress) {
            ActorTable.removeEntry(50, true);
          }

          if(hasProgress) {
            ActorTable.removeEntry(37, true);
          }

          if(!Platform.isTouchMode()) {
            ActorTable.removeEntry(44, true);
          }

          if(Platform.isTouchMode()) {
            ActorTable.startRow(0, 5, 0);
          } else {
            ActorTable.startRow(0, 4, 0);
          }

          // loadingAnim is created only once and placed at (2000,2000), outside the 400x240
          // screen.
          if(loadingAnim == null) {
            (loadingAnim = new Animator(spriteSets[14], 200, 120)).setAnimation(5, 1);
            loadingAnim.setPosition(2000, 2000);
          }

          fadeLevel = 0;
          loaded = true;
        }

        // Leaving stores the selected index in slot 0 of ActorTable.savedIndices for this menu.
        if(sceneId == 3) {
          ActorTable.savedIndices[0] = ActorTable.selectedIndex;
        }

        if(sceneId == 1) {
          // Input is ignored until loadingAnim finishes. It advances only in paint, so this phase
          // ends only after frames have been drawn.
          if(fadeLevel == 0) {
            if(loadingAnim.isFinished()) {
              fadeLevel = 1;
            }
          } else {
            // When pendingExit is set, the dialog identified by currentTextId is acted on if
            // keyRepeat is 1. Text 14 exits the application. Text 17 resets progress and sets
            // duration 11 with level 4.
            if(pendingExit) {
              pendingExit = false;
              elapsedTime = 0L;
              frameCounter2 = 1;
              if(currentTextId == 14 && keyRepeat == 1) {
                MathUtil.exitApp();
                break;
              }

              if(currentTextId == 17 && keyRepeat == 1) {
                level = 4;
                duration = 11;
                menuIndex = 6;
                resetProgress();
                selectMenu(3);
                ActorTable.savedIndices[1] = 0;
                frameCounter2 = -1;
              }
            } else {
              if(testSelectFlags(15700)) {
                playSoundOnce(20);
              }

              // A frame with anyKey set clears the selection after navigation, so no entry can be
              // activated on that frame.
              ActorTable.navigate(true);
              if(MathUtil.anyKey) {
                ActorTable.selectedIndex = -1;
              }

              if(ActorTable.selectedIndex >= 0) {
                int entry = ActorTable.selectedEntry();
                // Entries 40, 41, 42 and 19 only set level 4 and a target duration (8, 15, 18, 7).
                // Entries 50 and 37 request loading state 4 directly with target 17 and holdTicks
                // 1, which means 73 steps. Entries 39 and 43 go through enterScene, and 44
                // requests state 26.
                if(testSelectFlags(49184)) {
                  playSoundOnce(12);
                  if(entry == 39) {
                    newGame = false;
                    extraDone = true;
                    if(hasProgress) {
                      level = 2;
                      enterScene(17, 0, true);
                    } else {
                      level = 4;
                      duration = 11;
                      menuIndex = 6;
                      frameCounter2 = 0;
                      difficulty = 0;
                      ActorTable.savedIndices[1] = 0;
                    }
                  } else if(entry == 50) {
                    newGame = false;
                    duration = 17;
                    holdTicks = 1;
                    setPendingState(4);
                    // Keeps the stage a valid index into hitTable, because it becomes difficulty,
                    // and state 17 reads hitTable[difficulty]. With a table of 5, stage 7 becomes
                    // 4.
                    if(currentLevelStage >= hitTable.length) {
                      currentLevelStage = hitTable.length - 1;
                    }

                    difficulty = currentLevelStage;
                  } else if(entry == 40) {
                    level = 4;
                    duration = 8;
                    menuIndex = 6;
                    ActorTable.savedIndices[2] = 0;
                  } else if(entry == 41) {
                    level = 4;
                    duration = 15;
                  } else if(entry == 42) {
                    level = 4;
                    duration = 18;
                  } else if(entry == 43) {
                    extraDone = true;
                    level = 2;
                    enterScene(14, 0, true);
                  } else if(entry == 19) {
                    level = 4;
                    duration = 7;
                  } else if(entry == 37) {
                    difficulty = 0;
                    newGame = true;
                    duration = 17;
                    holdTicks = 1;
                    setPendingState(4);
                  } else if(entry == 44) {
                    setPendingState(26);
                  }
                }
              }
            }

            // Runs on every frame after the intro, both while a pending dialog answer is handled
            // and during normal navigation.
            updateFlags(true);
          }
        }

        if(sceneId == 2) {
          // During the intro the header, rows 17 and 3, the animation and frame 45 at the top
          // right are redrawn each frame. loadingAnim is advanced by the frame time afterwards.
          if(fadeLevel == 0) {
            ActorTable.drawRowHeader(2, 0, 0, 0);
            ActorTable.drawRow(17);
            loadingAnim.draw();
            spriteSets[14].paint(MathUtil.gfx, 45, 0, 398, 2, 0);
            ActorTable.drawRow(3);
            loadingAnim.advance(MathUtil.frameTime);
            break;
          }

          // With no animation and no key, nothing is drawn and the previous frame stays on screen.
          if(!animating && !MathUtil.anyKey) {
            return;
          }

          // The header is drawn into the offscreen buffer only on the first paint after enter.
          // Later frames just copy the buffer, and setTarget(null) restores normal drawing.
          if(loaded) {
            MathUtil.setTarget(MathUtil.getBuffer());
            ActorTable.drawRowHeader(2, 0, 0, 0);
            MathUtil.setTarget((Graphics)null);
          }

          MathUtil.drawImage(MathUtil.gfx, MathUtil.getFrameBuffer(), 0, 0, 20);
          loaded = false;
          // While a dialog is up the menu rows are skipped: the frame is tinted and the dialog is
          // resized when lastPointerX does not equal 32+menuSelection. The notice is shown only
          // when extraDone is set.
          if(active2) {
            drawTint(MathUtil.gfx, 1879048192);
            dragStart = 70 - (lastPointerX >> 1);
            if(lastPointerX != 32 + menuSelection) {
              this.resizeDialog(menuSelection);
            }

            if(extraDone) {
              showNotice(dragStart, menuSelection, keyRepeat, true, currentText);
              break;
            }

            return;
          }

          if(Platform.isTouchMode()) {
            ActorTable.drawRow(5);
          } else {
            ActorTable.drawRow(4);
          }

          ActorTable.drawRow(3);
          spriteSets[14].paint(MathUtil.gfx, 45, 0, 398, 2, 0);
        }
        return;
      case 7:
        handleLevelSelect(sceneId);
        return;
      case 8:
        // Options enter: menu 2 is loaded from the whole colStarts table, and entry 46 is removed
        // when there is no progress yet.
        if(sceneId == 0) {
          beginScene(2, -1, false);
          frameCounter2 = 1;
          elapsedTime = 0L;
          animating = true;
          ActorTable.load(2, colStarts, colStarts.length);
          if(!hasProgress) {
            ActorTable.removeEntry(46, true);
          }

          ActorTable.startRow(2, 19, 0);
          this.setupMenu(ActorTable.itemCount);
          loaded = true;
        }

        if(sceneId == 3) {
          ActorTable.savedIndices[2] = ActorTable.selectedIndex;
        }

        if(sceneId == 1) {
          if(pendingExit) {
            pendingExit = false;
            elapsedTime = 0L;
            frameCounter2 = 1;
            // Answer 1 to text 48 resets progress, shows string 49 as a dialog, and removes entry
            // 46 with the scroll reset so the menu shrinks at once.
            if(currentTextId == 48 && keyRepeat == 1) {
              resetProgress();
              confirmed2 = false;
              selectMenu(3);
              showDialog(getString(49));
              active2 = true;
              ActorTable.removeEntry(46, true);
              ActorTable.setScroll(2, colStarts.length);
            }
          } else {
            if(testSelectFlags(3332)) {
              playSoundOnce(20);
            }

            ActorTable.moveSelection();
            if(testSelectFlags(49184)) {
              // Entries keep flag bits in their top four bits. The 0xfffffff mask leaves the low
              // 28 bits, which are compared as the entry id.
              if((ActorTable.entries[ActorTable.selectedIndex] & 0xfffffff) == 46) {
                level = 2;
                extraDone = true;
                enterScene(48, 0, true);
                playSoundOnce(12);
              } else if((ActorTable.entries[ActorTable.selectedIndex] & 0xfffffff) == 9) {
                playSoundOnce(12);
                level = 4;
                duration = 22;
                menuIndex = 8;
                selectMenu(1);
                ActorTable.selectedIndex = -1;
              } else if((ActorTable.entries[ActorTable.selectedIndex] & 0xfffffff) == 47) {
                // Entry 47 flips hasInput, and playSound(300) runs only when the flip turns it on.
                if(hasInput = !hasInput) {
                  playSound(300);
                }

                selectMenu(1);
                ActorTable.selectedIndex = -1;
                playSoundOnce(12);
              } else if((ActorTable.entries[ActorTable.selectedIndex] & 0xfffffff) == 30) {
                level = 4;
                duration = 11;
                menuIndex = 8;
                playSoundOnce(12);
              }
            } else if(testSelectFlags(65536)) {
              playSoundOnce(21);
              level = 4;
              duration = 6;
            }
          }

          updateFlags(true);
        }

        if(sceneId == 2 && (animating || MathUtil.anyKey)) {
          updateSelectionLayout();
          if(active2) {
            drawTint(MathUtil.gfx, 1879048192);
            // currentTextId -1 marks a plain message with no choice. It is wrapped to 220 pixels
            // at (200,170) with prompt string 13 below it.
            if(currentTextId == -1) {
              spriteSets[5].setFont(0);
              textWidths = spriteSets[5].measure(currentText, 220, 0);
              spriteSets[5].paint(MathUtil.gfx, currentText, textWidths, 200, 170, 0, 999, 17);
              if(isActionPressed()) {
                spriteSets[5].setFont(3);
                spriteSets[5].paint(MathUtil.gfx, getString(13), 200, 215, 33);
                break;
              }

              return;
            }

            if(lastPointerX != 32 + menuSelection) {
              this.resizeDialog(menuSelection);
            }

            if(extraDone) {
              showNotice(36, menuSelection, keyRepeat, true, currentText);
              break;
            }

            return;
          }

          ActorTable.drawIconLabel(40, 3, 1, 0, 0);
          ActorTable.drawRow(19);
        }
        return;
      // The states from 10 onward that are not handled inline send the same message code to their
      // own handler.
      case 10:
        updateShop(sceneId);
        return;
      case 11:
        updateLevelSelect(sceneId);
        return;
      case 12:
        updateGameplay(sceneId);
        return;
      case 13:
        updateMain(sceneId);
        return;
      case 14:
        updateHelp(sceneId);
        return;
      case 15:
        updateSelectionScene(sceneId);
        return;
      case 16:
        updateStatsScene(sceneId);
        return;
      case 17:
        if(sceneId == 0) {
          beginScene(-3, -2, false);
          resetInput();
          holdTicks = 3;
          // The intro sound from introSounds[introIndex] plays only when arriving from state 4 or
          // after confirmed was set, and those paths also reset the debug, hidden and invincible
          // actor flags.
          if(lastScene == 4 || confirmed) {
            new StringBuffer().append("Play intro sound: ").append(introSounds[introIndex]);
            playSound(introSounds[introIndex], 1);
            introTimer = 0;
            clearNotice();
            Actor.debugView = false;
            Actor.isHidden = false;
            Actor.isInvincible = false;
          }

          if(confirmed) {
            confirmed = false;
          }

          currentLevelStage = difficulty;
          ActorTable.savedIndices[0] = 0;
          // Sets one bit of flagBits for the current difficulty. If hitCounts[difficulty] is 3,
          // bit value 8 is OR-ed in, and bits that are already set stay set.
          flagBits |= 1 << hitCounts[difficulty];
        }

        if(sceneId == 1) {
          introTimer += MathUtil.frameTime;
          update:
          {
            // When the skip mask 65536 is seen while dialog2 is active and skippable, both dialogs
            // are closed. The labelled break then skips the penalty, movement and actor updates
            // for this frame.
            if(dialog != null) {
              dialog.update();
              if(testSelectFlags(65536) && dialog2 != null && dialog2.active && dialog2.skippable) {
                playSoundOnce(21);
                dialog2.close();
                dialog2.skippable = true;
                dialog.reset();
                DialogBox.clear();
                dialog = null;
                break update;
              }

              if(!dialog.isActiveFlag()) {
                dialog = null;
              }
            }

            // Shake offsets: while penaltyA is positive, penaltyB and penaltyC flip sign each
            // frame, and once it is not positive they are zeroed. With penaltyA 3 and penaltyB 5
            // the values run -5, 5, -5, then 0. penaltyA drops on every frame that has an offset.
            if(penaltyB != 0 || penaltyC != 0) {
              if(penaltyA > 0) {
                penaltyB = -penaltyB;
                penaltyC = -penaltyC;
              } else {
                penaltyB = 0;
                penaltyC = 0;
              }

              --penaltyA;
            }

            updateCamera();
            Player.frozen = true;
            Player.sync = true;
            // Each visible mover steps axis by axis and then finishes its move. The result of the
            // walkable or tile test against anchors is stored in playerCollidedA, dirty or
            // fullScreen for later code.
            if(player != null && player.isVisible2()) {
              player.moveAxis(1);
              player.moveAxis(0);
              player.moveAxis(2);
              player.finishMove();
              playerCollidedA = isWalkable2(player.targetBox, anchors);
            }

            if(camera != null && camera.isVisible2()) {
              camera.moveAxis(0);
              camera.moveAxis(1);
              camera.finishMove();
              dirty = testTile(camera.targetBox, anchors);
            }

            if(playerSprite != null && playerSprite.isVisible2()) {
              playerSprite.moveAxis(0);
              playerSprite.moveAxis(1);
              playerSprite.finishMove();
              fullScreen = isWalkable2(playerSprite.targetBox, anchors);
            }

            updateHud();
            updateTileLayers();
            updateAll();
            if(screenFlash) {
              MathUtil.advance(MathUtil.frameTime);
            }

            // Example for mode 1: flashLevel 3 counts down to 0 over three updates and then the
            // mode returns to 0. Mode 2 stops at 16 until something else changes the mode.
            switch(flashMode) {
            case 1:
              if(--flashLevel <= 0) {
                flashLevel = 0;
                flashMode = 0;
              }
              break;
            case 2:
              if(++flashLevel >= 16) {
                flashLevel = 16;
              }
              break;
            default:
              break;
            }
          }

          // && binds tighter than ||, so mask 32768 always pauses and anyKey pauses only when not
          // already paused. Pausing stops the sound and requests state 12.
          if(testSelectFlags(32768) || MathUtil.anyKey && !paused) {
            onPause();
            playSoundOnce(21);
            paused = true;
            MathUtil.pauseSound();
            setPendingState(12);
          }

          // scoreTable[0] gathers frame time divided by 100, through MathUtil.divide, only while
          // no dialog2 exists.
          if(dialog2 == null) {
            scoreTable[0] += MathUtil.divide(MathUtil.frameTime, 100);
          }
        }

        if(sceneId == 2) {
          MathUtil.clipTo(0, 0, MathUtil.getWidth(), MathUtil.getHeight());
          // A refresh happens when debugMode is set or a pending update is consumed. debugMode is
          // cleared right away, so it forces one refresh only.
          boolean refresh = Actor.debugMode || Actor.consumePendingUpdate();
          Actor.debugMode = false;
          if(refresh) {
            // hitTable[difficulty] picks the layer plan. Without a fixed camera, layer 0 is always
            // prepared, and in game-over mode layer 1 is the only other one. With a fixed camera,
            // layers 1 and 2 are prepared.
            if(!hasFixedCamera(hitTable[difficulty])) {
              Animator.prepareLayer(0);
              if(isGameOverMode()) {
                Animator.prepareLayer(1);
              } else {
                Animator.prepareLayer(1);
                Animator.prepareLayer(2);
              }
            } else {
              Animator.prepareLayer(1);
              Animator.prepareLayer(2);
            }
          }

          updateSpriteSlots();
          Actor.drawQueue();
          // Only the last layer of each plan is painted through MathUtil.gfx, while the layers
          // below it are given a null Graphics. The scrolling map is added only for fixed-camera
          // values other than 0, 1, 2 and 4.
          if(!hasFixedCamera(hitTable[difficulty])) {
            Animator.paintLayer((Graphics)null, 0);
            if(!isGameOverMode()) {
              Animator.paintLayer((Graphics)null, 1);
              Animator.paintLayer(MathUtil.gfx, 2);
            } else {
              Animator.paintLayer(MathUtil.gfx, 1);
            }
          } else {
            Animator.paintLayer((Graphics)null, 1);
            Animator.paintLayer(MathUtil.gfx, 2);
            if(hitTable[difficulty] != 1 && hitTable[difficulty] != 0 && hitTable[difficulty] != 2 && hitTable[difficulty] != 4) {
              drawScrollingMap();
            }
          }

          updateHud2();
          if(frameCounter3 == 17) {
            if(player != null && player.animation != null && player.animation.getRenderer() == blockTypes[8]) {
              player.animation.draw();
            }

            // In game-over mode, every ninth frame without an active dialog2 spawns a type-15
            // sprite at a random x across the screen width and just below the bottom edge
            // (cameraY+240).
            if(isGameOverMode() && MathUtil.frameCount % 9 == 0 && (dialog2 == null || !dialog2.active)) {
              short[] spriteData;
              (spriteData = new short[10])[1] = -1;
              spriteData[2] = (short)(cameraX + MathUtil.randomInRange(0, 400));
              spriteData[3] = (short)(cameraY + 240);
              spriteData[5] = (short)(0 + MathUtil.randomInRange(0, 2));
              spriteData[4] = 5;
              spriteData[8] = -1;
              spriteData[7] = 110;
              Actor.createSprite(15, spriteData);
            }

            // Each frame draws the next keyTable entry masked with keyMask. Once the index passes
            // the end of the table, releaseResources runs instead.
            if(screenFlash) {
              if(++bufferIndex >= keyTable.length) {
                releaseResources();
              } else {
                MathUtil.drawImage(MathUtil.gfx, keyTable[bufferIndex] & keyMask);
              }
            }

            // The boss background animation is created once from blockTypes[15] and then advanced
            // and drawn every frame while bit 2 of flagBits is set.
            if(bossActive && (flagBits & 2) != 0) {
              TextRenderer layer = blockTypes[15];
              if(backgroundMap == null) {
                (backgroundMap = new Animator(layer, 0, 0)).setAnimation(0, -1);
              }

              backgroundMap.advance(MathUtil.frameTime);
              backgroundMap.draw();
            }

            // Player state 34 covers the top and bottom 35 pixels in black and clips to the
            // 170-pixel band between them. The three animators share blockTypes[27] and only
            // switch renderer when that slot holds a different one.
            if(player.state == 34) {
              Graphics graphics = MathUtil.gfx;
              graphics.setColor(0);
              graphics.fillRect(0, 0, 400, 35);
              graphics.fillRect(0, 205, 400, 35);
              graphics.setClip(0, 35, 400, 170);
              if(iconAnim == null) {
                iconAnim = new Animator(blockTypes[27], 0, 0);
              } else if(iconAnim.getRenderer() != blockTypes[27]) {
                iconAnim.setRenderer(blockTypes[27]);
              }

              iconAnim.setAnimation(0, -1);
              iconAnim.advance(MathUtil.frameTime);
              iconAnim.setPosition(200, 120);
              iconAnim.draw();
              if(faceAnim == null) {
                faceAnim = new Animator(blockTypes[27], 0, 0);
              } else if(faceAnim.getRenderer() != blockTypes[27]) {
                faceAnim.setRenderer(blockTypes[27]);
              }

              // The face depends on Player.charge and needs Player.target to be set: 1 to 13 picks
              // animation 30 and 14 or more picks 31. Otherwise it is 0, which is advanced but not
              // drawn.
              int faceAnimation = 0;
              if(Player.charge > 0 && Player.charge < 14 && Player.target != null) {
                faceAnimation = 30;
              } else if(Player.charge >= 14 && Player.target != null) {
                faceAnimation = 31;
              }

              faceAnim.setAnimation(faceAnimation, 1);
              faceAnim.advance(MathUtil.frameTime);
              faceAnim.setPosition(200, 120);
              if(faceAnim.currentAnimation() == 30 || faceAnim.currentAnimation() == 31) {
                faceAnim.draw();
              }

              if(iconSpriteC == null) {
                iconSpriteC = new Animator(blockTypes[27], 0, 0);
              } else if(iconSpriteC.getRenderer() != blockTypes[27]) {
                iconSpriteC.setRenderer(blockTypes[27]);
              }

              int iconAnimation = 29;
              if(MathUtil.randomInRange(0, 2) == 1) {
                iconAnimation = 28;
              }

              iconSpriteC.setAnimation(iconAnimation, -1);
              iconSpriteC.advance(MathUtil.frameTime);
              iconSpriteC.setPosition(200, 165);
              iconSpriteC.draw();
              drawNumber(graphics, MathUtil.randomInRange(20, 30), 184, 158);
              drawSmallNumber(graphics, 582, 135, 135, false);
              drawSmallNumber(graphics, Player.energy >> 1, 188, 85, true);
              // Half of Player.energy chooses the gauge frame in bands of 20. Energy 170 gives 85,
              // which falls in 81..100 and draws frame 2. Above 100 draws frame 1, and 0 or less
              // draws nothing.
              if(Player.energy >> 1 > 100) {
                iconAnim.getRenderer().paint(graphics, 1, 0, 200, 120, 0);
              } else if(80 < Player.energy >> 1 && Player.energy >> 1 <= 100) {
                iconAnim.getRenderer().paint(graphics, 2, 0, 200, 120, 0);
              } else if(60 < Player.energy >> 1 && Player.energy >> 1 <= 80) {
                iconAnim.getRenderer().paint(graphics, 3, 0, 200, 120, 0);
              } else if(40 < Player.energy >> 1 && Player.energy >> 1 <= 60) {
                iconAnim.getRenderer().paint(graphics, 4, 0, 200, 120, 0);
              } else if(20 < Player.energy >> 1 && Player.energy >> 1 <= 40) {
                iconAnim.getRenderer().paint(graphics, 5, 0, 200, 120, 0);
              } else if(0 < Player.energy >> 1 && Player.energy >> 1 <= 20) {
                iconAnim.getRenderer().paint(graphics, 6, 0, 200, 120, 0);
              }

              if(!blocked && (dialog == null || dialog != null && !dialog.isShowing()) && getViewState() != 8) {
                graphics.setClip(0, 0, 400, 240);
                // The bar width is (charge-14)*2, since subtraction binds tighter than the shift.
                // Charge 30 gives 32 pixels, and charge 62 gives 96 pixels, which exactly fills
                // the inside of the 98-pixel white frame.
                if(Player.charge >= 14) {
                  MathUtil.setColor(16777215);
                  MathUtil.fillArea(151, 59, 98, 6);
                  MathUtil.setColor(16711680);
                  MathUtil.fillRect(152, 60, Player.charge - 14 << 1, 4);
                }

                if(faceAnim.currentAnimation() != 31) {
                  spriteSets[4].setFont(0);
                  spriteSets[4].paint(graphics, getString(128), spriteSets[4].measure(getString(128), 150, 250), 200, 208, 0, 4, 17);
                }

                // While bonusCount is below 32, prompt 129 is shown when no target is locked or
                // the charge is full, with the font changing every third frame. At 32 or more
                // bonusCount is reset instead.
                if(bonusCount < 32) {
                  if(player.lockedTarget == -1 || Player.charge >= 14) {
                    spriteSets[4].setFont(0);
                    if(MathUtil.frameCount % 3 == 0) {
                      spriteSets[4].setFont(3);
                    } else {
                      spriteSets[4].setFont(0);
                    }

                    spriteSets[4].paint(graphics, getString(129), spriteSets[4].measure(getString(129), 150, 250), 200, 224, 0, 4, 17);
                  }
                } else {
                  bonusCount = 0;
                }
              }

              drawHud(MathUtil.gfx);
            } else if(coinCount <= 0 && flashMode == 0 && player != null && !player.forced) {
              drawHud(MathUtil.gfx);
            }

            player.flashBorder();
            // The border alpha comes from blinkTimer, which drops by 10 per frame and wraps to 60.
            // At 60 the alpha is 255*60/100 = 153, and it fades to 25 before wrapping. Four
            // 3-pixel strips line the screen edges.
            if(flashTimer > 0) {
              if(active) {
                int red = 16711680;
                if((blinkTimer -= 10) <= 0) {
                  blinkTimer = 60;
                }

                MathUtil.setAlphaColor((255 * blinkTimer / 100 << 24) | red);
                MathUtil.fillTranslucent(MathUtil.gfx, 3, 0, 394, 3);
                MathUtil.fillTranslucent(MathUtil.gfx, 3, 237, 394, 3);
                MathUtil.fillTranslucent(MathUtil.gfx, 0, 0, 3, 240);
                MathUtil.fillTranslucent(MathUtil.gfx, 397, 0, 3, 240);
              }

              --flashTimer;
            }

            if(fadeStep > 0) {
              drawFade(1493106688);
              --fadeStep;
            }

            if(fadeStep2 > 0) {
              Actor.toggleFlash();
              --fadeStep2;
            }

            // offsetStep moves the letterbox. A positive step grows both bars up to 32 pixels, and
            // a negative step shrinks them to 0, at which point nothing is drawn.
            if((coinCount += offsetStep) <= 0) {
              coinCount = 0;
            } else {
              if(coinCount >= 32) {
                coinCount = 32;
              }

              MathUtil.setColor(0);
              MathUtil.fillRect(0, 0, 400, coinCount);
              MathUtil.fillRect(0, 240 - coinCount, 400, coinCount);
            }

            Graphics barGraphics = MathUtil.gfx;
            if(flashMode != 0) {
              MathUtil.setColor(0);
              int barHeight = 120 * flashLevel / 16;
              MathUtil.fillArea(barGraphics, 0, 0, 400, barHeight);
              MathUtil.fillArea(barGraphics, 0, 240 - barHeight, 400, barHeight);
            }

            // The dialog is painted over everything drawn so far, and at difficulty 8 the
            // on-screen input is hidden while it shows.
            if(dialog != null) {
              dialog.paint();
              if(difficulty == 8) {
                InputHandler.visible = false;
              }
            }

            // Pages run from hitTarget to endIndex on a black screen. countdown 0 waits for mask
            // 16416 before moving on. A positive countdown keeps the page open for that many
            // frames and then reaches 0. A value below -1 moves on by one page each frame. After
            // the last page all three are set to -1 and dialog2 closes.
            if(hitTarget != -1 && endIndex != -1 && countdown != -1 && dialog2 != null) {
              MathUtil.setColor(0);
              MathUtil.fillArea(MathUtil.gfx, 0, 0, ScreenSize.width, ScreenSize.height);
              spriteSets[4].setFont(2);
              String text;
              // useStringTable chooses whether the page number indexes the string table or labels.
              if(useStringTable) {
                text = getString(hitTarget);
              } else {
                text = labels[hitTarget];
              }

              short[] lines = spriteSets[4].measure(text, ScreenSize.width - 20, ScreenSize.height - 40);
              spriteSets[4].paint(MathUtil.gfx, text, lines, ScreenSize.width >> 1, ScreenSize.height >> 1, 0, 100, 3);
              if(countdown == 0) {
                if(isActionPressed()) {
                  ActorTable.drawIconLabel(13, 0, 1, 0, 0);
                }

                dialog2.keepOpen();
                if(testSelectFlags(16416)) {
                  if(hitTarget < endIndex) {
                    ++hitTarget;
                  } else {
                    countdown = -1;
                    endIndex = -1;
                    hitTarget = -1;
                    dialog2.close();
                  }
                }
              } else if(countdown-- > 0) {
                dialog2.keepOpen();
              } else if(countdown < 0) {
                if(hitTarget < endIndex) {
                  ++hitTarget;
                } else {
                  countdown = -1;
                  endIndex = -1;
                  hitTarget = -1;
                  dialog2.close();
                }
              }
            }
          }

          // The forced-player prompts and the HUD are drawn on the graphics from MathUtil.getFrame
          // rather than on MathUtil.gfx.
          if(player != null && player.forced) {
            if(!blocked && (dialog == null || dialog != null && !dialog.isShowing()) && getViewState() != 8 && bonusCount < 32) {
              spriteSets[4].paint(MathUtil.getFrame(), getString(88), spriteSets[4].measure(getString(88), 200, 250), 200, 5, 0, 4, 17);
              blockTypes[6].paint(MathUtil.getFrame(), 107, 0, 90 + measureText(getString(85)) + 10, 204, 0);
              spriteSets[4].setFont(0);
              spriteSets[4].paint(MathUtil.getFrame(), getString(85), 90, 204, 20);
              spriteSets[4].paint(MathUtil.getFrame(), getString(87), spriteSets[4].measure(getString(87), 150, 200), 200, 224, 0, 4, 17);
            } else {
              bonusCount = 0;
            }

            drawHud(MathUtil.getFrame());
          }

          drawPendingItems();
          Graphics noticeGraphics = MathUtil.gfx;

          notice:
          {
            // The notice types in one character per frame. Until [2] reaches [1] it shows the
            // typed prefix plus a random letter from 'A' onward. It then holds for [3] frames, or
            // until the dismiss key when [9] is 1, and then fades.
            if(dialogText != null) {
              noticeParams[2]++;
              spriteSets[4].prepare(dialogText);
              String shown;
              if(noticeParams[2] < noticeParams[1]) {
                // text still typing in: show the typed prefix plus one random letter
                shown = new StringBuffer().append(dialogText.substring(0, noticeParams[2]))
                        .append((char)(65 + MathUtil.randomInRange(0, 25))).toString();
              } else {
                shown = dialogText;
                noticeParams[3]--;
                boolean fading = false;
                if(noticeParams[3] <= 0 || noticeParams[9] == 1 && (testSelectFlags(16416) || testBlock(16416))) {
                  fading = true;
                  noticeParams[3] = 0;
                  dialogAnim = null;
                }

                // Boxed notices fade 12 percent per frame and plain ones 3. From 100 a boxed
                // notice passes 88, 76 and so on down to 4, is drawn at alpha 10, and is cleared
                // on the next frame. [3] stays at 0 or below, so the fade continues.
                if(fading) {
                  if(noticeParams[5] == 1) {
                    noticeParams[4] -= 12;
                  } else {
                    noticeParams[4] -= 3;
                  }

                  if(noticeParams[4] - 3 <= 0) {
                    clearNotice();
                    break notice;
                  }

                  spriteSets[4].setAlpha(0, noticeParams[4] * 255 / 100);
                }
              }

              // Anchor bits 0x2b are the Graphics RIGHT, HCENTER, BOTTOM and VCENTER flags. The
              // box moves left by the full or half text width and up by the full or half height of
              // the lines, with the line count in textWidths[0]. The box corner is stored in [10]
              // and [11] for the hint below.
              if(noticeParams[5] == 1) {
                textWidths = spriteSets[5].measure(dialogText, 380, 0);
                int boxX = noticeParams[6] - 3;
                int boxY = noticeParams[7] - 3;
                int anchor;
                if(((anchor = noticeParams[8]) & 0x2b) != 0) {
                  if((anchor & 8) != 0) {
                    boxX -= TextRenderer.measuredWidth;
                  } else if((anchor & 1) != 0) {
                    boxX -= TextRenderer.measuredWidth >> 1;
                  }

                  if((anchor & 0x20) != 0) {
                    boxY -= TextRenderer.lineHeight * textWidths[0];
                  } else if((anchor & 2) != 0) {
                    boxY -= TextRenderer.lineHeight * textWidths[0] >> 1;
                  }
                }

                MathUtil.setAlphaColor(112 * noticeParams[4] / 100 << 24);
                MathUtil.fillTranslucent(noticeGraphics, boxX, boxY - 3, TextRenderer.measuredWidth + 6, TextRenderer.lineHeight * textWidths[0] + 3);
                noticeParams[10] = boxX;
                noticeParams[11] = boxY;
                if(noticeParams[9] == 1 && dialogAnim != null) {
                  dialogAnim.setPosition(337, 168);
                }
              }

              spriteSets[4].setFont(0);
              // Text 380 pixels wide or more is wrapped and drawn in full, without the typing
              // prefix. All narrower cases draw the typed string at the same position.
              if(TextRenderer.measuredWidth >= 380) {
                textWidths = spriteSets[4].measure(dialogText, 380, 0);
                spriteSets[4].paint(noticeGraphics, dialogText, textWidths, noticeParams[6], noticeParams[7] - 5, 0, 999, noticeParams[8]);
              } else if(dialog2 == null && dialog == null) {
                spriteSets[4].paint(noticeGraphics, shown, noticeParams[6], noticeParams[7] - 5, noticeParams[8]);
              } else if(noticeParams[0] == 119) {
                spriteSets[4].paint(noticeGraphics, shown, noticeParams[6], noticeParams[7] - 5, noticeParams[8]);
              } else {
                spriteSets[4].paint(noticeGraphics, shown, noticeParams[6], noticeParams[7] - 5, noticeParams[8]);
              }

              // Restores full opacity so the fade does not carry over to later text drawn with
              // spriteSets[4].
              spriteSets[4].setAlpha(0, 255);
              if(noticeParams[9] == 1 && dialogAnim != null && isActionPressed()) {
                spriteSets[4].paint(noticeGraphics, getString(13), 200, 220, 3);
              }
            }
          }

          if(dialog2 != null) {
            Dialog box = dialog2;
            Graphics choiceGraphics = MathUtil.gfx;
            // The selected choice uses button frame 107 with its text 2 pixels lower. The other
            // uses frame 106 with its text 2 pixels higher, at x 140 and 260 for strings 6 and 7.
            if(dialog2.showChoice) {
              spriteSets[4].setFont(3);
              int frameShift = 0;
              int textShift = -2;
              if(box.choice == 0) {
                frameShift = 1;
                textShift = 2;
              }

              blockTypes[6].paint(choiceGraphics, frameShift + 106, 0, 140, 120, 0);
              spriteSets[4].paint(choiceGraphics, getString(6), 140, textShift + 120, 3);
              int secondFrameShift = 0;
              int secondTextShift = -2;
              if(box.choice == 1) {
                secondFrameShift = 1;
                secondTextShift = 2;
              }

              blockTypes[6].paint(choiceGraphics, secondFrameShift + 106, 0, 260, 120, 0);
              spriteSets[4].paint(choiceGraphics, getString(7), 260, secondTextShift + 120, 3);
            }
          }

          // Mode 1 draws alpha 51, 102, 153 and 204 on successive frames, then switches to solid
          // black at 255 and holds it. Mode 2 goes back down 51 per frame and resets itself once
          // it reaches 0.
          if(alphaMode != 0) {
            Graphics fadeGraphics = MathUtil.gfx;
            switch(alphaMode) {
            case 1:
              if((alphaValue += 51) < 255) {
                MathUtil.setAlphaColor(alphaValue << 24);
                MathUtil.fillTranslucent(fadeGraphics, 0, 0, 400, 240);
                break;
              }

              if(alphaValue >= 255) {
                alphaValue = 255;
                MathUtil.setColor(0);
                MathUtil.fillArea(fadeGraphics, 0, 0, 400, 240);
              }
              break;
            case 2:
              MathUtil.setAlphaColor((alphaValue -= 51) << 24);
              MathUtil.fillTranslucent(fadeGraphics, 0, 0, 400, 240);
              if(alphaValue <= 0) {
                alphaMode = 0;
                alphaValue = 0;
              }
              break;
            default:
              break;
            }
          }

          if(dimScreen) {
            MathUtil.setAlphaColor(-1879048192);
            MathUtil.fillTranslucent(MathUtil.gfx, 0, 0, 400, 240);
          }

          if(!Player.inCutscene || playerSprite == null) {
            drawPopups(MathUtil.getFrame());
          }

          // On the first frame, case 0 builds the overlay and falls into case 1. With overlayTimer
          // at 0 it moves straight to 2, so the sprite and string 104 start on the next frame and
          // run until the sprite finishes.
          TextRenderer overlayRenderer = spriteSets[13];
          switch(overlayIndex) {
          case 0:
            overlayText = getString(104);
            spriteSets[4].prepare(overlayText);
            (overlaySprite = new Animator(overlayRenderer, 0, 0)).setAnimation(33, 2);
            overlaySprite.setPosition(15, 66);
            overlayTimer = 0;
            overlayIndex = 1;
            // falls through
          case 1:
            if(overlayTimer < 0) {
              ++overlayTimer;
            } else {
              overlayIndex = 2;
            }
            break;
          case 2:
            if(!overlaySprite.isFinished()) {
              overlaySprite.advance(MathUtil.frameTime);
              overlaySprite.draw();
              spriteSets[4].setFont(0);
              overlayText = getString(104);
              spriteSets[4].paint(MathUtil.gfx, overlayText, 2, 85, 6);
              break;
            }

            overlayTimer = 0;
            overlayIndex = -1;
            break;
          default:
            break;
          }

          if(bottomBarCovered) {
            MathUtil.setColor(0);
            MathUtil.fillArea(MathUtil.gfx, 0, 205, 400, 35);
          }

          // The hint sits 40 pixels above the notice box once one was drawn, otherwise at y
          // 80. Its width is the text plus the icon with 6 pixels of padding on each side, its
          // height is twice the text height, and it is centred on x 200.
          if(showHint) {
            int hintY = 80;
            if(noticeParams != null && noticeParams[11] != 0) {
              hintY = noticeParams[11] - 40;
            }

            spriteSets[4].setFont(0);
            String hint = getString(56);
            spriteSets[4].prepare(hint);
            int iconWidth = blockTypes[8].frameWidth(15);
            int boxWidth = TextRenderer.textWidth() + iconWidth;
            int boxHeight = TextRenderer.textHeight() << 1;
            MathUtil.setAlphaColor(-1610612736);
            MathUtil.fillTranslucent(MathUtil.gfx, 200 - boxWidth / 2 - 6, hintY - boxHeight / 2, boxWidth + 12, boxHeight);
            blockTypes[8].drawFrame(MathUtil.gfx, 15, 200 - boxWidth / 2 + blockTypes[8].frameWidth(15) / 2, hintY, 6);
            spriteSets[4].paint(MathUtil.gfx, hint, 200 - boxWidth / 2 + iconWidth, hintY, 6);
          }

          boolean forceControls = false;
          if(dialog2 != null && dialog2.showControls) {
            forceControls = true;
          }

          // && binds tighter than ||, so forceControls on its own is enough. Without it, controls
          // need movement allowed or the player not blocked, no dialog unless moving is allowed,
          // no opening bar flash (mode 1) and a positive attributes[3].
          if((allowMove || !blocked || (((Actor)player).flags & 0x10000) != 0) && (dialog == null || allowMove) && flashMode != 1
                  && player.attributes[3] > 0 || forceControls) {
            if(dialog2 != null && dialog2.isBlocking() && dialog != null && dialog.isShowing() || dialog != null && dialog.isShowing()) {
              InputHandler.visible = false;
            } else {
              InputHandler.visible = true;
            }

            if(isHardMode()) {
              InputHandler.visible = false;
            }

            // The stick frame at (65,175) is hidden while dying, in player states 86, 87 and 16,
            // while invincible, in hard mode, or while state 12 is pending. It uses
            // InputHandler.frameIndex only when the canvas is active and its last value is not
            // -9999.
            if((!Actor.dying || allowMove && alarmValues[0] == 2) && player.state != 86 && player.state != 87 && !Actor.isInvincible
                    && player.state != 16 && (!isHardMode() && pendingState != 12)) {
              if(displayCanvas.isActive(10000)) {
                if(displayCanvas.lastValue() == -9999) {
                  spriteSets[16].drawFrame(MathUtil.gfx, 0, 65, 175, 0);
                } else {
                  spriteSets[16].drawFrame(MathUtil.gfx, InputHandler.frameIndex(), 65, 175, 0);
                }
              } else if(player.state != 86 && player.state != 87) {
                spriteSets[16].drawFrame(MathUtil.gfx, 0, 65, 175, 0);
              }
            }

            if(player.state != 34 && player.state != 61 && player.state != 16) {
              updateAnimation();
            }
          }
        }

        // Leaving gameplay flushes MathUtil, and messages 4 and 5 clear and set the pause flag
        // just as in startup.
        if(sceneId == 3) {
          MathUtil.flush();
        }

        if(sceneId == 4) {
          paused = false;
        }

        if(sceneId == 5) {
          paused = true;
        }
        return;
      case 18:
        handleTitle(sceneId);
        return;
      case 19:
        runStateStep(sceneId);
        return;
      case 20:
        runMenuState(sceneId);
        return;
      case 21:
        runChoiceState(sceneId);
        return;
      case 22:
        handleMenuEvent(sceneId);
        return;
      case 23:
        handleOptionsEvent(sceneId);
        return;
      case 24:
        runTitleState(sceneId);
        return;
      case 25:
        handleEndingEvent(sceneId);
        return;
      case 26:
        updateIntro(sceneId);
        return;
      case 27:
        updateTitle(sceneId);
        return;
      default:
        new StringBuffer().append("State [").append(frameCounter3).append("] is undefined. Message sent was: ").append(sceneId);
        break;
      }
      return;
    } catch (Exception e) {
      new StringBuffer().append("Exception from StateMachine messageID[").append(sceneId).append("] and stateID[").append(frameCounter3).append("]");
      return;
    }
  }

}
