/*
 * Runs several menu-style screens and the level reload routine, all sharing static state. Each
 * screen method takes a phase code: 0 sets up, 1 reads keys, 2 paints, 3 cleans up on leaving and
 * 4 resets a value. The screens are a two-item sound settings list, a main menu with yes/no
 * confirmation dialogs, a paged about text and a startup sound prompt. Dialog answers arrive
 * through dialogAnswered, dialogId and dialogChoice. Painting is gated by needsRedraw or
 * repaintAll, and needsRefresh rebuilds the cached background between pushOffscreen and
 * popOffscreen before drawOffscreen copies it each frame.
 */
import javax.microedition.media.Player;

public final class GameScreen2 extends Engine {
   private static boolean enabled = true;
   static boolean initialized = false;
   static PlayerActor player;
   static boolean loaded;
   public static SpecialActor linkedActor;
   public static GButton tempButton;
   private static int currentScreen;
   public static int gameMode;
   private static int pendingScreen;
   private static boolean busy;
   private static boolean locked;
   public static boolean showHud = true;
   private static int moduleType;
   private static int nextState;
   private static int textScrollY;
   private static int stateCounter;
   private static boolean refreshPending;
   private static boolean overlayShown = false;
   /**
    * Slot 3 keeps the main menu's menuIndex when that menu is left in phase 3.
    */
   private static int[] screenOption = new int[9];
   /**
    * Item codes of the current list; only the low 28 bits (mask 268435455) are compared against
    * menu codes, so any flag bits above them are ignored.
    */
   private static int[] itemCodes = new int[20];
   private static int menuIndex;
   private static int firstVisibleItem;
   private static int bonusLevelIndex;
   private static int itemCount;
   private static int inputMode;
   private static int difficulty;
   private static int cursorY;
   private static int[] animationData = {48, 49, 9, 38, 35, 40};
   /**
    * Items of the sound settings list: 184 toggles reserveMem and sound 0, 218 toggles
    * soundEffectsOn.
    */
   private static int[] bottomMenuCode = {184, 218};
   private static int[] extraMenuCodes = {28, 29, 30};
   private static int[] menuCodes;
   private static boolean dialogOpen;
   private static boolean dialogAnswered;
   private static int dialogId;
   private static int dialogChoice;
   private static int dialogStyle;
   private static byte[] rawData;
   private static boolean menuExited;
   private static boolean bonusLevelAnimFlag;
   private static int bonusLevelAnimFrame;
   private static boolean restartRequested;
   private static boolean musicRestarted;
   private static boolean hasBonus;
   private static boolean levelReset;
   private static boolean paused;
   private static int scrollSpeed;
   private static int pageLine;
   private static boolean extrasAvailable;
   private static boolean extrasShown;
   private static int currentLine;
   private static int totalLines;
   private static int currentPage;
   /**
    * Number of 12-line steps in each of the four about pages, filled in aboutScreen phase 0 and
    * walked by selectPage.
    */
   private static int[] pageLineCounts;
   private static int lastWidth;
   private static int scrollPos;
   private static int dialogAnimSet;
   /**
    * Indexed as [dialogAnimSet][cursor row] to pick the cursor animation that drawItemList keeps
    * running.
    */
   private static int[][] dialogAnims;
   private static boolean musicBlocked;
   public static SpriteSheet[] sprites;
   private static Animation dialogCursor;
   private static String previousText;
   private static short[] textLines;
   public static boolean needsRedraw;
   private static boolean needsRefresh;
   private static int gameTimer;
   public static int[] screenBounds;
   private static byte[] levelDataRaw;
   public static int myLevelX;
   public static int myLevelY;
   public static int frameIndex;
   /**
    * Tile rows and columns of collectibles; -1 marks a slot already cleared by loadLevel.
    */
   private static int[] collectibleRows;
   private static int[] collectibleCols;
   private static int activeCollectibles;
   public static Animator activeLevel;
   public static boolean unloadTexts;
   static int[] stats;
   private static byte[] myLevelData;
   private static boolean reserveMem;
   private static boolean soundEffectsOn;
   private static Player musicPlayer;
   private static int currentSound;
   private static int soundState;
   /**
    * True while reserveMem or soundEffectsOn is on; showMainButton clears it as soon as both are
    * off.
    */
   private static boolean canPlay;
   private static String sortForeground;

   private void showMainButton(int var0) {
      // Selection starts on row 0 when sound is allowed, otherwise on row 1.
      if(var0 == 0) {
         setItems(-1, bottomMenuCode, 3);
         menuIndex = canPlay?0:1;
         setSelection(2, 0, false);
         needsRedraw = true;
         setScrollOffset(bonusLevelIndex);
         // Case 1 falls through to default, so needsRefresh is set whatever the difficulty.
         switch(difficulty) {
         case 1:
            menuIndex = canPlay?0:1;
         default:
            needsRefresh = true;
         }
      }

      if(var0 == 1) {
         moveSelection();
         if(wasKeyPressed(3332)) {
            playAsync(16, 1);
         }

         if(wasKeyPressed(49184)) {
            needsRedraw = true;
            // Turning effects on stops the current sound first, then plays sound 15 as feedback.
            if((itemCodes[menuIndex] & 268435455) == 218) {
               if(soundEffectsOn) {
                  soundEffectsOn = false;
               } else {
                  stopSound();
                  soundEffectsOn = true;
                  canPlay = true;
                  playAsync(15, 1);
               }
            } else if((itemCodes[menuIndex] & 268435455) == 184) {
               if(reserveMem) {
                  stopSound();
                  reserveMem = false;
               } else {
                  reserveMem = true;
                  canPlay = true;
                  playAsync(0, 1);
               }
            }

            // With both options off nothing may play, so canPlay is cleared and any sound stopped.
            if(!reserveMem && !soundEffectsOn) {
               canPlay = false;
               stopSound();
            }
         } else if(wasKeyPressed(65536)) {
            playAsync(14, 1);
            inputMode = 4;
            nextState = 8;
         }

         handleCommand(true);
      }

      if(var0 == 2) {
         if(!needsRedraw && !repaintAll) {
            return;
         }

         // needsRefresh is forced on here, so the background is rebuilt on every frame that is
         // painted.
         needsRefresh = true;
         if(needsRefresh != false) {
            pushOffscreen();
            drawScene();
            sprites[7].drawString(offscreen, getString(9), 5, 10, 6);
            showMessage(64, 38, true);
            popOffscreen();
            needsRefresh = false;
         }

         drawOffscreen();
         showMessage(64, 38, false);
      }

      // On leaving with music on and effects off, sound 0 is restarted, stopping it first when
      // soundState is 1.
      if(var0 == 3 && reserveMem && !soundEffectsOn) {
         if(soundState == 1) {
            stopSound();
         }

         playAsync(0, 1);
      }
   }

   /**
    * A true argument means a full restart: it sets levelReset, skips the save path and calls
    * resetProgress. A false argument restores from save data when present, otherwise reloads, and
    * in both cases counts the load in stats[2].
    */
   private static void loadLevel(boolean var0) {
      if(var0) {
         levelReset = true;
      }

      // Each live collectible gets its tile set back to type 0 and its slot marked -1, so that a
      // second call skips it.
      for(int var2 = 0; var2 < activeCollectibles; ++var2) {
         if(collectibleRows[var2] != -1 && collectibleCols[var2] != -1) {
            setTileType(collectibleRows[var2], collectibleCols[var2], 0);
            collectibleRows[var2] = -1;
            collectibleCols[var2] = -1;
         }
      }

      activeCollectibles = 0;
      releaseSprites();
      initGameObjects(false);
      if(activeLevel != null) {
         activeLevel.release();
      }

      activeLevel = null;
      if(!var0 && hasSaveData()) {
         // Rebuild the actors from the saved level state
         if(hasSaveData() && levelDataRaw != null) {
            // Save layout: 0 and 2 level x/y, 4 saved actor count, 6 player id, 8 to 36 player
            // fields, then 16-byte actor records from 46. Record 2, for example, starts at 46 + 32
            // = 78, so x is at 80, y 82, animation 84, state 86, the int flags 88 and the frame
            // 92.
            myLevelX = readShort(myLevelData, 0);
            myLevelY = readShort(myLevelData, 2);
            short var9 = readShort(myLevelData, 4);
            int var3 = 0;

            // Each record is a count byte followed by that many little-endian shorts. Bytes 0x34,
            // 0x12 give 0x1234; element 0 is the type passed to Actor.create and element 1 the id
            // matched against the save.
            while(var3 < levelDataRaw.length) {
               int var4 = levelDataRaw[var3++] & 255;
               short[] var6 = new short[var4];

               for(int var7 = 0; var7 < var4; ++var7) {
                  var6[var7] = (short)((levelDataRaw[var3] & 255) | (levelDataRaw[var3 + 1] & 255) << 8);
                  var3 += 2;
               }

               short var10 = var6[1];
               if(var10 == readShort(myLevelData, 6)) {
                  Actor var5 = Actor.create(var6[0], var6);
                  player = (PlayerActor)var5;
                  PlayerActor.clipRect[0] = 0;
                  PlayerActor.clipRect[1] = 0;
                  PlayerActor.clipRect[2] = screenBounds[2];
                  PlayerActor.clipRect[3] = screenBounds[3];
                  player.params[9] = readShort(myLevelData, 24);
                  player.params[10] = readShort(myLevelData, 26);
                  player.params[11] = readShort(myLevelData, 28);
                  player.savedEnergy = readShort(myLevelData, 22);
                  player.params[16] = readShort(myLevelData, 30);
                  player.params[17] = readShort(myLevelData, 32);
                  player.params[18] = readShort(myLevelData, 34);
                  player.savedScore = readShort(myLevelData, 36);
                  // Saved positions are whole units and actors use 8 fractional bits, so a saved
                  // 10 becomes 2560.
                  var5.x = readShort(myLevelData, 8) << 8;
                  var5.y = readShort(myLevelData, 10) << 8;
                  var5.state = readShort(myLevelData, 14);
                  var5.flags = readInt(myLevelData, 16);
                  short var8 = readShort(myLevelData, 20);
                  short var2 = readShort(myLevelData, 12);
                  // Only types 0 to 99 that Actor.isExcluded rejects are given their saved
                  // animation and frame.
                  if(var5.type >= 0 && var5.type < 100 && !Actor.isExcluded(var5.type)) {
                     var5.initAnimation(var2, var8);
                  }
               }

               // The saved actors are scanned for this record's id; the first match ends the scan
               // through the break after it.
               for(int var12 = 0; var12 < var9; ++var12) {
                  int var1 = 46 + (var12 << 4);
                  if(var10 == readShort(myLevelData, var1)) {
                     Actor var11 = Actor.create(var6[0], var6);
                     if(var11.type != 0) {
                        if(var11.type == 8) {
                           // A type 8 actor with params[0] 0 becomes linkedActor with flag 4.
                           // Other type 8 actors with params[9] set get a fresh started Animator,
                           // and the break skips restoring their position and state.
                           if(var11.params[0] == 0) {
                              SpecialActor var13 = (SpecialActor)var11;
                              linkedActor = var13;
                              var13.flags |= 4;
                           } else if(var11.params[9] != -1) {
                              var11.animator = null;
                              var11.animator = new Animator();
                              int var14 = Animator.lookupId(var11.params[9]);
                              var11.animator.load(var14);
                              var11.animator.start();
                              break;
                           }
                        }

                        var11.x = readShort(myLevelData, var1 + 2) << 8;
                        var11.y = readShort(myLevelData, var1 + 4) << 8;
                        var11.state = readShort(myLevelData, var1 + 8);
                        var11.flags = readInt(myLevelData, var1 + 10);
                        // A linked actor saved in state 4 is brought back in state 0.
                        if(var11.type == 8 && var11.params[0] == 0 && ((Actor)(linkedActor = (SpecialActor)var11)).state == 4) {
                           ((Actor)linkedActor).state = 0;
                        }

                        short var15 = readShort(myLevelData, var1 + 14);
                        short var2 = readShort(myLevelData, var1 + 6);
                        // Type 30 is also kept out of animation setup here, unlike for the player.
                        if(var11.type != 30 && var11.type >= 0 && var11.type < 100 && !Actor.isExcluded(var11.type)) {
                           var11.initAnimation(var2, var15);
                        }
                     }
                     break;
                  }
               }
            }

            sortSpritesByZ(0);
            setPhase(0);
         }

         // Runs on whichever actor was assigned to player by a matching record above.
         player.onRestored();
      } else {
         // Without save data all 50 actor slots are emptied before loadSprites rebuilds actors
         // from levelDataRaw.
         for(int var2 = 0; var2 < 50; ++var2) {
            Actor.actors[var2] = null;
            Actor.actorCount = 0;
         }

         clearSaveBuffer();
         loadSprites(levelDataRaw);
         sortSpritesByZ(0);
         if(player != null) {
            PlayerActor.clipRect[0] = 0;
            PlayerActor.clipRect[1] = 0;
            PlayerActor.clipRect[2] = screenBounds[2];
            PlayerActor.clipRect[3] = screenBounds[3];
            setPhase(0);
         }
      }

      if(var0) {
         resetProgress();
      } else {
         stats[2]++;
      }

      sortForeground = null;
   }

   private void mainMenu(int var0) {
      if(var0 == 0) {
         // Fills the list from animationData; the branches below act on those six codes.
         setItems(3, animationData, 3);
         setSelection(2, 0, false);
         needsRedraw = true;
         paused = false;
         // Coming back from screen 17 puts the selection back at the top.
         if(currentScreen == 17) {
            firstVisibleItem = 0;
            menuIndex = 0;
         }

         setScrollOffset(bonusLevelIndex);
         // Sound stops unless the menu was entered from screen 14. It also needs a sound playing
         // and either music on, or effects on with a sound other than 14.
         if(currentScreen != 14 && currentSound != -1 && (reserveMem || soundEffectsOn && currentSound != 14)) {
            stopSound();
         }

         needsRefresh = true;
      }

      if(var0 == 3) {
         screenOption[3] = menuIndex;
         Animation.resetAll(0);
         menuExited = true;
         unloadTexts = true;
         if(tempButton != null) {
            tempButton.needsUpdate = true;
         }

         hasBonus = false;
      }

      if(var0 == 4) {
         dialogChoice = 0;
      }

      if(var0 == 1) {
         // Answers arrive one frame after showMessage2 opens a dialog. Yes on 50 pauses and
         // changes to state 4. Yes on 14 quits the app. Yes on 16 restarts the level and goes to
         // state 17.
         if(dialogAnswered) {
            dialogAnswered = false;
            if(dialogId == 50 && dialogChoice == 1) {
               paused = true;
               moduleType = 2;
               nextState = 6;
               changeState(4);
               return;
            }

            if(dialogId == 14 && dialogChoice == 1) {
               stopSound();
               GloftMAHE.instance.destroyApp(true);
               return;
            }

            if(dialogId == 16 && dialogChoice == 1) {
               restartRequested = true;
               loadLevel(true);
               nextState = 17;
               changeState(17);
               return;
            }
         } else {
            moveSelection();
            if(wasKeyPressed(3332)) {
               playAsync(16, 1);
            }

            if(wasKeyPressed(49184)) {
               // Every item except 48 plays sound 15; item 48 plays sound 14 instead.
               if((itemCodes[menuIndex] & 268435455) != 48) {
                  playAsync(15, 1);
               }

               if((itemCodes[menuIndex] & 268435455) == 48) {
                  playAsync(14, 1);
                  inputMode = 4;
                  nextState = 17;
                  menuExited = true;
                  showHud = true;
                  gameTimer = 0;
                  if(reserveMem) {
                     ;
                  }
               } else if((itemCodes[menuIndex] & 268435455) == 49) {
                  // Items 49, 35 and 40 open confirmation dialogs 16, 50 and 14 and set hasBonus.
                  // This makes the back key go to state 12 rather than 17.
                  hasBonus = true;
                  inputMode = 2;
                  showMessage2(16, 0, true);
               } else if((itemCodes[menuIndex] & 268435455) == 9) {
                  inputMode = 4;
                  nextState = 14;
                  difficulty = 1;
               } else if((itemCodes[menuIndex] & 268435455) == 38) {
                  inputMode = 4;
                  nextState = 16;
               } else if((itemCodes[menuIndex] & 268435455) == 35) {
                  hasBonus = true;
                  inputMode = 2;
                  showMessage2(50, 0, true);
               } else if((itemCodes[menuIndex] & 268435455) == 40) {
                  hasBonus = true;
                  inputMode = 2;
                  showMessage2(14, 0, true);
               }
            } else if(wasKeyPressed(65536)) {
               playAsync(14, 1);
               inputMode = 4;
               if(hasBonus) {
                  nextState = 12;
               } else {
                  nextState = 17;
                  showHud = true;
                  gameTimer = 0;
               }
            }

            handleCommand(true);
         }
      }

      if(var0 == 2) {
         // Once the restart dialog has been accepted and closed, dialogId becomes 8 and nextState
         // is cleared, so this frame is not painted.
         if(dialogId == 16 && nextState == 17 && dialogChoice == 1 && !dialogOpen) {
            dialogId = 8;
            nextState = -1;
            return;
         }

         // On screen 17 in gameMode 12 with bonusLevelAnimFlag set, frames 1 to 3 paint a black
         // 128x128 square. On frame 4 the test fails and the flag and counter are reset below.
         if(currentScreen == 17 && gameMode == 12 && bonusLevelAnimFlag && ++bonusLevelAnimFrame <= 3) {
            setColor(0);
            fillRect(0, 0, 128, 128);
            drawBuffer(offscreen, 0, 0, 128, 128);
            return;
         }

         bonusLevelAnimFlag = false;
         bonusLevelAnimFrame = 0;
         if(!needsRedraw && !repaintAll) {
            return;
         }

         if(paused) {
            return;
         }

         if(needsRefresh) {
            fillGradient(0, 0, 128, 128, 0, 3355443, 32);
            if(dialogOpen) {
               // drawItemList only draws while scrollPos is 2 to 4; setSelectionY sets it back to
               // 2 whenever lastWidth no longer matches the style.
               if(lastWidth != 12 + dialogStyle) {
                  setSelectionY(dialogStyle);
               }

               drawItemList(24, 35, dialogStyle, dialogChoice == 1?0:1, false, previousText);
            } else if(pendingScreen == -1) {
               showMessage(64, 38, true);
            }

            drawOverlay();
            needsRefresh = false;
         }

         drawScene();
         if(dialogOpen) {
            if(lastWidth != 12 + dialogStyle) {
               setSelectionY(dialogStyle);
            }

            drawItemList(24, 35, dialogStyle, dialogChoice == 1?0:1, false, previousText);
         }

         // The false call paints text, buttons and overlay into the cached background; the true
         // call paints the animated cursor on top each frame.
         if(dialogOpen) {
            drawItemList(24, 35, dialogStyle, dialogChoice == 1?0:1, true, previousText);
         } else {
            drawTitle(64, 25, false, true);
         }

         needsRedraw = false;
      }
   }

   // Finds the text page that holds the given line and wraps that page's text
   private static void selectPage(int var0) {
      int var1 = 0;
      int var2 = 0;

      for(int var3 = 0; var3 < 4; ++var3) {
         var1 += pageLineCounts[var3];
         if(var0 >= var1 && var0 < var1 + pageLineCounts[var3 + 1]) {
            currentPage = var3 + 1;
            var2 = var1;
         } else if(var0 < var1 && var3 == 0) {
            currentPage = var3;
            var2 = 0;
         }
      }

      pageLine = var0 - var2;
      // Pages are strings 219 to 222, with the MIDlet version filled in by formatString.
      String var4 = getString(219 + currentPage);
      previousText = var4;
      previousText = formatString(var4, midlet.getAppProperty("MIDlet-Version"));
      textLines = sprites[6].wrapText(previousText, getScreenWidth() - 20, 0);
   }

   private void aboutScreen(int var0) {
      if(var0 == 0) {
         musicRestarted = false;
         setSelection(2, -1, false);
         // Coming from screen 4 with music on, sound 0 is restarted.
         if(currentScreen == 4 && reserveMem) {
            stopSound();
            playAsync(0, 1);
         }

         // Extras are offered only when entered from screen 4 and Extras.isAvailable says so; the
         // right softkey then opens them instead of going back.
         if(currentScreen == 4 && Extras.isAvailable()) {
            extrasAvailable = true;
            extrasShown = true;
         } else {
            extrasAvailable = false;
         }

         if(extrasAvailable) {
            setSelection(0, -1, false);
         }

         pageLine = 0;
         currentLine = 0;
         totalLines = 0;
         currentPage = 0;
         pageLineCounts = new int[4];

         for(int var1 = 0; var1 < 4; ++var1) {
            String var2 = getString(var1 + 219);
            String var3 = formatString(var2, midlet.getAppProperty("MIDlet-Version"));
            short[] var4 = sprites[6].wrapText(var3, getScreenWidth() - 20, 0);
            // Each page's wrapped line count is turned into 12-line steps rounded up, so 25 lines
            // give 3 steps.
            int var5 = var4[0] / 12;
            if(var4[0] % 12 > 0) {
               ++var5;
            }

            pageLineCounts[var1] = var5;
            totalLines += var5;
         }

         currentPage = 0;
         pageLine = 0;
         String var6 = getString(219);
         previousText = var6;
         previousText = formatString(var6, midlet.getAppProperty("MIDlet-Version"));
         textLines = sprites[6].wrapText(previousText, getScreenWidth() - 20, 0);
         textScrollY = getScreenHeight() - 32;
         scrollSpeed = 2;
         needsRedraw = true;
         prepareScreen();
         needsRefresh = true;
      }

      if(var0 == 4) {
         clearKeys();
         scrollSpeed = 2;
      }

      if(var0 == 1) {
         // 400 is Player.STARTED
         if(!musicBlocked && !musicRestarted && reserveMem && (musicPlayer == null || musicPlayer != null && musicPlayer.getState() != 400)) {
            // musicRestarted limits this to one restart per visit; phase 0 clears it.
            musicRestarted = true;
            playAsync(0, 1);
         }

         if(wasKeyPressed(1028)) {
            playAsync(16, 1);
            needsRedraw = true;
            if(--currentLine < 0) {
               currentLine = totalLines - 1;
            }

            selectPage(currentLine);
            needsRefresh = true;
         } else if(wasKeyPressed(2304)) {
            playAsync(16, 1);
            needsRedraw = true;
            if(++currentLine > totalLines - 1) {
               currentLine = 0;
            }

            selectPage(currentLine);
            needsRefresh = true;
         } else if(wasKeyPressed(65536) && !extrasAvailable) {
            playAsync(14, 1);
            changeState(6);
         } else if(wasKeyPressed(32768) && extrasAvailable) {
            playAsync(15, 1);
            if(Extras.isAvailable()) {
               changeState(23);
            }
         } else if(isKeyHeld(2304)) {
            scrollSpeed = 4;
         } else {
            scrollSpeed = 2;
         }

         // A line's height is font height plus gap plus 1. The scroll wraps back to 32 above the
         // bottom once it passes 128 - height * lines - 230; 20 lines of 10 pixels give -302.
         int var7 = sprites[6].getFontHeight() + sprites[6].getLineGap() + 1;
         if(textScrollY > 128 - var7 * textLines[0] - 230) {
            textScrollY -= scrollSpeed;
         } else {
            textScrollY = getScreenHeight() - 32;
         }
      }

      if(var0 == 2) {
         if(!needsRedraw && !repaintAll) {
            return;
         }

         if(needsRefresh) {
            pushOffscreen();
            drawScene();
            sprites[7].drawString(offscreen, getString(39), 5, 10, 6);
            popOffscreen();
            needsRefresh = false;
         }

         drawOffscreen();
         sprites[6].setPalette(1);
         sprites[6].setSpacing(1);
         // Shows 12 wrapped lines of the current page starting at line pageLine * 12.
         sprites[6].drawWrappedText(offscreen, previousText, textLines, 64, 64, pageLine * 12, 12, 3);
         sprites[7].setPalette(0);
         sprites[7].drawString(offscreen, "" + (currentLine + 1) + " / " + totalLines, 98, 118, 3);
         sprites[11].drawFrame(offscreen, 5, 64, 10, 0);
         sprites[11].drawFrame(offscreen, 6, 64, 123, 0);
         needsRedraw = false;
      }

      if(var0 == 3) {
         pageLine = 0;
      }
   }

   private void setScrollOffset(int var0) {
      // bonusLevelIndex 2 gives lastWidth 100. scrollPos 0 makes drawItemList draw nothing until
      // setSelectionY is called.
      lastWidth = 60 + var0 * 20;
      scrollPos = 0;
   }

   private void setSelectionY(int var0) {
      lastWidth = var0 + 12;
      scrollPos = 2;
   }

   /**
    * Draws the yes/no dialog; it returns false and draws nothing unless scrollPos is 2 to 4, and
    * leaves scrollPos at 4. Outside gameMode 12, dialogs 14 and 17 move 10 left and 36 down, and
    * dialog 45 moves 10 left.
    */
   private static boolean drawItemList(int var0, int var1, int var2, int var3, boolean var4, String var5) {
      int var6 = var2 / 2;
      if(gameMode == 12) {
         if(dialogId != 16 && dialogId != 50 && dialogId != 14) {
            ;
         }
      } else if(dialogId != 14 && dialogId != 17) {
         if(dialogId == 45) {
            var0 -= 10;
         }
      } else {
         var0 -= 10;
         var1 += 36;
      }

      switch(scrollPos) {
      case 2:
      case 3:
      case 4:
         if(dialogCursor != null) {
            dialogCursor.update(frameTime);
         }

         // An odd style adds frame 16 below the text; style 5 gives half 2, so it sits 10 below
         // var1.
         if(!var4 && var2 % 2 > 0) {
            sprites[11].drawFrameTransformed(offscreen, 16, 0, var0, var1 + 6 + var6 * 2, 0);
         }

         if(var4) {
            if(dialogCursor == null) {
               dialogCursor = new Animation(sprites[11], 0, 0);
            }

            dialogCursor.setAnim(3, -1);
            // Callers pass 0 when dialogChoice is 1, putting the cursor at 72 beside the string at
            // 74, or at 88 beside the one at 90.
            int var7 = var3 == 0?72:88;
            dialogCursor.setPosition(64, var7 - 3);
            if(dialogId != -1) {
               dialogCursor.paint();
            }

            // The cursor switches to its set animation once the current one ends or differs from
            // it.
            if(dialogCursor.isFinished() || dialogCursor.getAnim() != dialogAnims[dialogAnimSet][var3]) {
               dialogCursor.setAnim(dialogAnims[dialogAnimSet][var3], -1);
            }
         }

         if(!var4) {
            sprites[7].setPalette(0);
            sprites[6].setSpacing(1);
            sprites[7].drawWrappedText(offscreen, var5, textLines, 64, 47, 0, 100, 3);
            drawOverlay();
         }

         if(dialogId != -1) {
            // The option at 74 is highlighted with palette 5 when dialogChoice is 1, and the one
            // at 90 when it is 0.
            sprites[7].setPalette(dialogChoice == 1?5:0);
            sprites[7].drawString(offscreen, getString(6), 64, 74, 17);
            sprites[7].setPalette(dialogChoice == 0?5:0);
            sprites[7].drawString(offscreen, getString(7), 64, 90, 17);
         }

         scrollPos = 4;
         return true;
      default:
         return false;
      }
   }

   private static boolean isBlinkPhase() {
      // Bit 512 of the millisecond clock flips every 512 ms, so this is true half the time.
      return (System.currentTimeMillis() & 512L) != 0L;
   }

   private void soundPromptScreen(int var0) {
      if(var0 == 0) {
         prepareScreen();
         needsRefresh = true;
         setSelection(-1, 0, false);
         // Opens dialog 8 with the prompt text wrapped to 108 pixels for drawItemList.
         showMessage2(8, 1, false);
         dialogOpen = true;
         setSelectionY(dialogStyle);
         previousText = getString(8);
         textLines = sprites[7].wrapText(previousText, 108, 0);
      }

      if(var0 == 1) {
         if(dialogAnswered) {
            dialogAnswered = false;
            if(dialogId == 8) {
               // Yes turns effects on and music off and plays sound 0; no turns both off and
               // blocks playback.
               if(dialogChoice == 1) {
                  canPlay = true;
                  soundEffectsOn = true;
                  reserveMem = false;
                  playAsync(0, 1);
               } else {
                  canPlay = false;
                  soundEffectsOn = false;
                  reserveMem = false;
               }

               setSelection(-1, -1, false);
            }
         } else if(wasKeyPressed(16416)) {
            changeState(6);
         }
      }

      // sprites[3] is released only when the next screen is 6.
      if(var0 == 3 && sprites[3] != null && pendingScreen == 6) {
         sprites[3].release();
         sprites[3] = null;
      }

      if(var0 == 4) {
         // Phase 4 moves the default choice to 1, the option drawn at 74.
         dialogChoice = 1;
      }

      if(var0 == 2 && (needsRedraw || repaintAll)) {
         if(needsRefresh) {
            pushOffscreen();
            drawScene();
            if(dialogOpen) {
               drawItemList(16, 44, dialogStyle, dialogChoice == 1?0:1, false, getString(8));
            } else if(sprites[12] != null) {
               sprites[12].drawFrame(offscreen, 1, 64, 128, 0);
            }

            popOffscreen();
            needsRefresh = false;
         }

         drawOffscreen();
         if(dialogOpen) {
            drawItemList(16, 44, dialogStyle, dialogChoice == 1?0:1, true, getString(8));
            return;
         }

         // With no dialog open, string 13 blinks using isBlinkPhase.
         if(isBlinkPhase()) {
            short[] var1 = sprites[6].wrapText(getString(13), 108, 0);
            sprites[6].drawWrappedText(offscreen, getString(13), var1, 64, 56, 0, 4, 3);
         }
      }
   }
}
