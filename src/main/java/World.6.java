/*
 * Loads levels, runs the title, main-menu and level-select screens, and frees level resources, all
 * through static fields shared by every caller. loadLevel reads the level's map layout and clears
 * the old actors. It then either rebuilds the player and saved actors by matching script records
 * against the byte record in saveData, or resets and loads the script fresh. Each screen handler
 * takes a phase number: 0 sets the screen up, 1 updates it from input each tick, 2 draws it and 3
 * tears it down, and handleTitle also uses 4 to reset keys. Phase 0 must run before 1 and 2,
 * because it creates the animators, text and buffers the later phases use. unloadGame and
 * unloadResources release and drop level data, then ask for garbage collection.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so all instances and callers share one set of screen and level state;
 * MathUtil helpers are still called through the class name.
 */
public final class World extends MathUtil implements Updatable {
   static boolean firstRun = true;
   private static boolean levelLoaded;
   /**
    * Set by phase 0 of the title and level-select screens; the level-select draw repaints the back
    * buffer and draws straight to the screen only while this is true, then clears it.
    */
   private static boolean fullRedraw;
   static Player player;
   static int cursorX;
   static int cursorY;
   static int pendingAction;
   static int scrollX;
   public static Chaser camera;
   public static Actor player2;
   public static DialogBox dialogBox;
   public static Actor focusActor;
   private static int stateTimer;
   private static int stateCounter;
   public static TextRenderer[] spriteSets;
   public static Animator promptAnim;
   private static Animator titleAnim;
   private static Animator logoAnim;
   public static TextRenderer[] blockTypes;
   private static String currentText;
   private static int fadeState;
   private static long fadeStartTime;
   private static short[] textWidths;
   /**
    * Level-select phase 2 draws nothing unless this or MathUtil.repaintAll is set.
    */
   private static boolean needsRedraw;
   private static int holdTicks;
   private static int fadeTarget;
   private static int scrollY;
   public static int menuSelection;
   public static final int[] levelModes;
   public static final int[] levelTypes;
   private static int[] menuItems;
   public static boolean active2;
   private static boolean pendingExit;
   public static int currentTextId;
   public static int keyRepeat;
   private static int menuIndex;
   private static int levelScroll;
   /**
    * Read by loadLevel at fixed offsets: shorts at 0 and 2 are the camera position, 4 is the
    * saved-actor count, 6 is the script id of the player's record, 8 to 60 hold player values, and
    * actor records start at 68.
    */
   private static byte[] saveData;
   static boolean saveLoaded;
   private static boolean confirmed;
   private static int scrollSpeed;
   private static int lineCount;
   public static boolean finished2;
   private static boolean bonusUnlocked;
   public static boolean fastScrollHeld;
   public static boolean reverseScrollHeld;
   /**
    * Zero while no slide runs; otherwise equal to slideLeft or slideRight for the slide in
    * progress.
    */
   private static int slideDirection;
   private static int slideLeft;
   private static int slideRight;
   private static Animator prevArrow;
   private static Animator nextArrow;
   private static Image offscreenImage;
   private static Graphics offscreenGraphics;
   /**
    * Indexed by level-select page number; each value is the index into enabledFlags that says
    * whether that page can be chosen.
    */
   public static final int[] layouts;
   public static int frameTotal;
   private static boolean[] enabledFlags;
   private static int slideFrame;
   private static int slideFrames;
   private static int slideStep;
   /**
    * Per level; 0 picks star frame 4, any other value n picks frame n - 1 + 5.
    */
   private static int[] levelStars;
   /**
    * Three entries per level; entries level*3+1 and level*3+2 decide whether frame 9 is drawn over
    * the second and third rows of a level page.
    */
   private static int[] cellFlags;
   private static int[] levelScores;
   /**
    * Set to the chosen level-select page; loadLevel uses it for hitTable and to pick the resource
    * name at (difficulty << 1) + 1.
    */
   public static int difficulty;
   public static int[] mapSize;
   private static byte[] mapLayout;
   private static byte[] scriptBytes;
   private static TextRenderer[] levelFonts;
   public static final int[] hitTable;
   private static int[] levelTimes;
   private static String[] levelResourceNames;
   public static int cameraX;
   public static int cameraY;
   public static int viewMode;
   public static int cloudCount;
   public static int cooldown;
   public static int frameCount;
   static int loadStep;
   public static Dialog dialog2;
   /**
    * Entry 2 is increased by every loadLevel call that is not a new game.
    */
   static int[] counters;
   private static int[] levelData;
   public static boolean autoFire;
   public static boolean autoMode;
   public static DisplayCanvas displayCanvas;
   public static boolean bannerShown;
   private static boolean resumePending;
   private static boolean exitPending;

   /**
    * Clears the global player and actor flags, loads the map layout, then restores from saveData
    * when this is not a new game and the config is valid, or otherwise resets and loads the
    * script. onNewGame or the counter step, then onLevelReady, always run last. If the config is
    * valid but scriptBytes is null, no actors are created, yet the counter still rises and
    * onLevelReady still runs.
    */
   private static void loadLevel(boolean isNewGame) {
      Player.paused = false;
      Player.frozen = false;
      Chaser.locked = false;
      Player.boosted = false;
      bannerShown = false;
      Actor.isFrozen = false;
      Actor.aiming = false;
      int index;
      int offset;
      int recordOffset;
      int dialogIndex;
      short actorId;
      short actionA;
      short actionB;
      short savedCount;
      short count;
      Actor actor;
      // In game-over mode the cursor, scroll and pending action start from zero before anything is
      // loaded.
      if(isGameOverMode()) {
         pendingAction = 0;
         scrollX = 0;
         cursorX = 0;
         cursorY = 0;
      }

      cloudCount = 0;
      cooldown = 0;
      if(isNewGame) {
         confirmed = true;
      }

      // Dropping the old layout first lets it be reclaimed before the new entry is read. Example:
      // difficulty 2 opens resource name index 5.
      mapLayout = null;
      MathUtil.openResource(levelResourceNames[(difficulty << 1) + 1]);
      mapLayout = MathUtil.readEntry(2);
      MathUtil.closeResource();
      clearObjects();
      releaseActors(false);
      // The old dialog is stopped before the reference is dropped, so it does not keep running
      // after the load.
      if(dialog2 != null) {
         dialog2.stop();
      }

      dialog2 = null;
      if(!isNewGame && hasValidConfig()) {
         if(hasValidConfig() && scriptBytes != null) {
            // restore the saved state of the player and of every saved actor
            cameraX = MathUtil.readShort(saveData, 0);
            cameraY = MathUtil.readShort(saveData, 2);
            savedCount = MathUtil.readShort(saveData, 4);
            offset = 0;

            // Each script record is one count byte followed by count little-endian 16-bit values;
            // bytes 02, 05 00, 0A 01 give params {5, 266}. params[0] is passed to createSprite and
            // params[1] is the id matched against saved data.
            while(offset < scriptBytes.length) {
               count = (short)(scriptBytes[offset++] & 255);
               short[] params = new short[count];

               for(index = 0; index < count; ++index) {
                  params[index] = (short)(scriptBytes[offset] & 255 | (scriptBytes[offset + 1] & 255) << 8);
                  offset += 2;
               }

               // The record whose id equals the short at offset 6 becomes the player; the cast
               // requires createSprite to return a Player for it.
               if((actorId = params[1]) == MathUtil.readShort(saveData, 6)) {
                  actor = Actor.createSprite((short)params[0], params);
                  player = (Player)actor;
                  // The player may move over the whole map, from 0,0 to mapSize[2], mapSize[3].
                  Player.bounds[0] = 0;
                  Player.bounds[1] = 0;
                  Player.bounds[2] = mapSize[2];
                  Player.bounds[3] = mapSize[3];
                  player.attributes[10] = MathUtil.readShort(saveData, 24);
                  player.attributes[11] = MathUtil.readShort(saveData, 26);
                  player.attributes[16] = MathUtil.readShort(saveData, 28);
                  player.mode = MathUtil.readShort(saveData, 22);
                  player.attributes[0] = MathUtil.readShort(saveData, 30);
                  player.attributes[12] = MathUtil.readShort(saveData, 32);
                  player.attributes[13] = MathUtil.readShort(saveData, 34);
                  player.attributes[14] = MathUtil.readShort(saveData, 36);
                  player.attributes[15] = MathUtil.readShort(saveData, 38);
                  player.nextLevelA = MathUtil.readShort(saveData, 50);
                  player.nextIndex = MathUtil.readShort(saveData, 52);
                  player.attributes[21] = MathUtil.readShort(saveData, 54);
                  // player2 is only assigned in the saved-actor loop below, so these two values
                  // are applied only when player2 is already non-null here.
                  if(player2 != null) {
                     Player.paused = MathUtil.readShort(saveData, 56) == 1;
                     player2.attributes[2] = MathUtil.readShort(saveData, 58);
                  }

                  // Because of the short circuit, Actor.blocked is only read from the save in hard
                  // mode; otherwise it keeps its earlier value.
                  if(isHardMode() && (Actor.blocked = MathUtil.readShort(saveData, 60) != 0)) {
                     player.armed2 = true;
                     Actor.effectTimer = 140;
                  }

                  // Saved positions are whole units and are shifted into 8 fractional bits, so a
                  // saved 10 becomes 2560.
                  actor.posX = MathUtil.readShort(saveData, 8) << 8;
                  actor.posY = MathUtil.readShort(saveData, 10) << 8;
                  actor.state = MathUtil.readShort(saveData, 14);
                  actor.flags = MathUtil.readInt(saveData, 16);
                  actionB = MathUtil.readShort(saveData, 20);
                  actionA = MathUtil.readShort(saveData, 12);
                  // applyAction runs only for kinds 0 to 99 that are not inactive.
                  if(actor.kind >= 0 && actor.kind < 100 && !Actor.isInactiveKind(actor.kind)) {
                     actor.applyAction(actionA, actionB);
                  }
               }

               // each saved actor record is 18 bytes long
               for(index = 0; index < savedCount; ++index) {
                  // Example: index 2 starts at 68 + 2 * 18 = 104.
                  recordOffset = 68 + index * 18;
                  if(actorId == MathUtil.readShort(saveData, recordOffset)) {
                     actor = Actor.createSprite((short)params[0], params);
                     // A kind-0 actor is created but nothing from its record is applied.
                     if(actor.kind != 0) {
                        if(actor.kind == 20) {
                           // Outside the menu, a kind-20 actor only gets attribute 5 back and
                           // skips the position restore; with the menu open it falls through and
                           // gets the full restore.
                           if(!isMenuOpen()) {
                              actor.attributes[5] = MathUtil.readShort(saveData, recordOffset + 16);
                              break;
                           }
                        } else if(actor.kind == 8) {
                           // Kind 8 with attribute 0 equal to 1 becomes the camera; other kind-8
                           // actors may lose flag bit 32 (-33 clears only that bit).
                           if(actor.attributes[0] == 1) {
                              camera = (Chaser)actor;
                              camera.flags |= 4;
                           } else {
                              if((actor.flags & 32) != 0 && isTransitionMode()) {
                                 actor.flags &= -33;
                              }

                              // A kind-8 actor with a dialog id gets a new started Dialog, and the
                              // break skips its position and state restore.
                              if(actor.attributes[4] != -1) {
                                 actor.ai = null;
                                 actor.ai = new Dialog();
                                 dialogIndex = Dialog.find(actor.attributes[4]);
                                 actor.ai.load(dialogIndex, null);
                                 actor.ai.start();
                                 break;
                              }
                           }
                        } else if(actor.kind == 5) {
                           player2 = actor;
                        }

                        actor.posX = MathUtil.readShort(saveData, recordOffset + 2) << 8;
                        actor.posY = MathUtil.readShort(saveData, recordOffset + 4) << 8;
                        actor.state = MathUtil.readShort(saveData, recordOffset + 8);
                        // This overwrites the flags, including bit 4 set on the camera above, with
                        // the saved value.
                        actor.flags = MathUtil.readInt(saveData, recordOffset + 10);
                        if(actor.kind == 8 && actor.attributes[0] == 1) {
                           camera = (Chaser)actor;
                        }

                        actionB = MathUtil.readShort(saveData, recordOffset + 14);
                        actionA = MathUtil.readShort(saveData, recordOffset + 6);
                        // In hard mode, kinds 8 and 14 take a value from offset 16 and restart
                        // from state 0, overriding the state read just before.
                        if(isHardMode()) {
                           if(actor.kind == 8) {
                              Chaser chaser = (Chaser)actor;
                              chaser.attributes[9] = MathUtil.readShort(saveData, recordOffset + 16);
                              chaser.state = 0;
                           }

                           if(actor.kind == 14) {
                              actor.state = 0;
                              actor.attributes[4] = MathUtil.readShort(saveData, recordOffset + 16);
                           }
                        }

                        // Kind 18 is restored but never has applyAction called.
                        if(actor.kind != 18 && actor.kind >= 0 && actor.kind < 100 && !Actor.isInactiveKind(actor.kind)) {
                           actor.applyAction(actionA, actionB);
                        }
                     }
                     break;
                  }
               }
            }

            // Scroll and view state are set only after every actor exists, so they see the
            // restored camera and player.
            updateScroll(0);
            setViewState(0);
            // Picks player2's frame from attribute 2: 500 gives frame 1, 501 gives frame 0.
            if(hitTable[difficulty] == 1 && player2 != null && !isMenuOpen()) {
               if(player2.attributes[2] <= 500) {
                  player2.sprite.attributes.setFrame(1);
               } else {
                  player2.sprite.attributes.setFrame(0);
               }
            }

            // Repeated after the restore so that, in game-over mode, these values are zero once
            // restoring is complete.
            if(isGameOverMode()) {
               pendingAction = 0;
               scrollX = 0;
               cursorX = 0;
               cursorY = 0;
            }
         }
      } else {
         // The fresh path, for a new game or an invalid config: the level is reset and the script
         // is loaded whole, then the player, if the script created one, gets full-map bounds and
         // mode 1.
         resetLevel();
         confirmed = true;
         loadScriptData(scriptBytes, true);
         updateScroll(0);
         if(player != null) {
            Player.bounds[0] = 0;
            Player.bounds[1] = 0;
            Player.bounds[2] = mapSize[2];
            Player.bounds[3] = mapSize[3];
            player.mode = 1;
            setViewState(0);
         }
      }

      if(isNewGame) {
         onNewGame();
      } else {
         ++counters[2];
      }

      onLevelReady();
   }

   /**
    * Drives the scrolling title text. Phase 0 builds and wraps the text, phase 1 reads input and
    * moves it, phase 2 draws it between two panel draws, and phase 4 resets keys and speed.
    */
   private static void handleTitle(int phase) {
      if(phase == 0) {
         if(finished2) {
            setOverlayMode(-1, 0, false);
         } else {
            setOverlayMode(2, -1, false);
         }

         String versionText = MathUtil.getString(54);
         currentText = versionText;
         // The MIDlet-Version application property is merged into string 54 before wrapping;
         // lineCount is taken from element 0 of the wrap result.
         currentText = MathUtil.formatString(versionText, MathUtil.midlet.getAppProperty("MIDlet-Version"));
         textWidths = spriteSets[4].wrap(currentText, MathUtil.screenWidth() - 20, 0);
         scrollY = MathUtil.screenHeight() - 32;
         lineCount = textWidths[0];
         scrollSpeed = 2;
         if(bonusUnlocked) {
            if(autoFire) {
               playSound(0, 0);
            } else {
               playSound(0, 1);
            }
         }

         fullRedraw = true;
      }

      if(phase == 4) {
         MathUtil.resetKeys();
         scrollSpeed = 2;
      }

      if(phase == 1) {
         needsRedraw = true;
         // Input that leaves the screen is handled first; scroll-speed keys are read only when
         // neither exit case matched.
         if(finished2 && checkFlags(1, 32768)) {
            finished2 = false;
            if(bonusUnlocked) {
               playSound(12, 1);
            } else {
               playSound(21, 1);
            }

            bonusUnlocked = false;
            setPendingState(27);
         } else if(!finished2 && checkFlags(1, 65536)) {
            if(bonusUnlocked) {
               playSound(12, 1);
            } else {
               playSound(21, 1);
            }

            bonusUnlocked = false;
            setPendingState(6);
         } else if(!checkFlags(0, 2304) && !fastScrollHeld) {
            if(!checkFlags(0, 1028) && !reverseScrollHeld) {
               scrollSpeed = 2;
            } else {
               scrollSpeed = -2;
            }
         } else {
            scrollSpeed = 4;
         }

         int lineHeight = spriteSets[4].lineHeight() + spriteSets[4].lineGap() + 1;
         // Text keeps moving up until scrollY reaches the limit, then restarts near the bottom.
         // Example: line height 12 and 20 lines give a limit of 240 - 240 - 230 = -230.
         if(scrollY > 240 - lineHeight * lineCount - 230) {
            scrollY -= scrollSpeed;
         } else {
            scrollY = MathUtil.screenHeight() - 32;
         }
      }

      if(phase == 2) {
         releaseResources();
         ActorTable.drawPanel(42, 3, 1, 0, 0);
         MathUtil.setClip(MathUtil.graphics, 0, 30, 400, 210);
         // The text is wrapped to 380 pixels here, not the width used in phase 0, and drawn
         // centred at x 200 with anchor 17, which is HCENTER | TOP.
         textWidths = spriteSets[4].wrap(currentText, 380, 0);
         MathUtil.setClip(MathUtil.graphics, 0, 0, 400, 240);
         spriteSets[4].setStyle(1);
         spriteSets[4].drawWrapped(MathUtil.graphics, currentText, textWidths, 200, scrollY, 0, 999, 17);
         // The panel is drawn again, clipped to the top 25 rows, so it covers text that has
         // scrolled up into that area.
         MathUtil.setClip(MathUtil.graphics, 0, 0, 400, 25);
         ActorTable.drawPanel(42, 3, 1, 0, 0);
         MathUtil.setClip(MathUtil.graphics, 0, 0, 400, 240);
      }

   }

   /**
    * Main-menu screen. Phase 0 creates the three animators once and reuses them on later visits,
    * phase 1 handles input, phase 2 draws and phase 3 releases layer 0.
    */
   private void handleMainMenu(int phase) {
      if(phase == 0) {
         setOverlayMode(-1, -1, false);
         autoFire = false;
         autoMode = true;
         if(logoAnim == null) {
            logoAnim = new Animator(spriteSets[9], 0, 0);
            logoAnim.setAnimation(0, -1);
         }

         if(titleAnim == null) {
            titleAnim = new Animator(spriteSets[9], 0, 0);
            titleAnim.setAnimation(1, -1);
         }

         if(promptAnim == null) {
            promptAnim = new Animator(spriteSets[9], 0, 0);
            promptAnim.setAnimation(4, -1);
         }

         playSound(0, 1);
         fadeState = 1;
         fadeStartTime = 0L;
         setIndex(menuIndex);
      }

      if(phase == 1) {
         // pendingExit is consumed once. Only when currentTextId is 8 does keyRepeat choose
         // between the playSound path and clearing both auto flags.
         if(pendingExit) {
            pendingExit = false;
            if(currentTextId == 8) {
               if(keyRepeat == 1) {
                  autoFire = false;
                  autoMode = true;

                  // An interrupted or failed sleep is ignored and the sound still plays.
                  try {
                     Thread.sleep(15L);
                  } catch (Exception ignored) {
                  }

                  playSound(0, 1);
               } else {
                  autoFire = false;
                  autoMode = false;
               }
            }
         }

         if(checkFlags(1, 16416)) {
            setPendingState(6);
            playSound(12, 1);
         }
      }

      if(phase == 3) {
         ActorTable.releaseLayer(0);
         ActorTable.clearLayer(0);
      }

      if(phase == 2) {
         // When active2 is set, the frame is drawn with a tint over it and the dialog is queued;
         // otherwise the background and soft key are drawn.
         if(active2) {
            spriteSets[3].drawFrame(MathUtil.graphics, 0, 0, 200, 120, 0);
            drawTint(MathUtil.graphics, 1879048192);
         } else {
            ActorTable.drawBackground(0, 0, 0, 0);
            spriteSets[14].drawFrame(MathUtil.graphics, 46, 0, 200, 240, 0);
         }

         if(active2) {
            queueDialog(55, menuIndex, keyRepeat, true, MathUtil.getString(8));
         } else {
            MathUtil.getString(13);
            if(!ActorTable.isVisible(0, 1) && isTouchEnabled()) {
               ActorTable.drawSoftKey(13, 0, 1, 0, 0);
            }

            MathUtil.getString(13);
            if(ActorTable.isVisible(0, 1)) {
               ActorTable.drawSoftKey(13, 0, 1, 0, 0);
            }
         }
      }

   }

   /**
    * Level-select carousel. Phase 0 creates the arrows, the offscreen buffer and, once, font set
    * 12. Phase 1 handles input and advances slides. Phase 2 draws the current page, or two pages
    * while a slide runs. Phase 3 drops the buffer.
    */
   private void handleLevelSelect(int phase) {
      if(phase == 0) {
         if(prevArrow == null) {
            prevArrow = new Animator(spriteSets[9], 40, 102);
         }

         prevArrow.setAnimation(10, -1);
         if(nextArrow == null) {
            nextArrow = new Animator(spriteSets[9], 360, 102);
         }

         nextArrow.setAnimation(9, -1);
         ActorTable.setSoftKeys(9, menuItems, 10);
         setOverlayMode(2, 0, false);
         fadeState = 1;
         fadeStartTime = 0L;
         needsRedraw = true;
         levelScroll = 0;
         // Every visit starts on page 0, since difficulty and frameTotal are both reset.
         difficulty = 0;
         frameTotal = 0;
         offscreenImage = Image.createImage(Config.width, Config.height);
         offscreenGraphics = offscreenImage.getGraphics();
         if(spriteSets[12] == null) {
            MathUtil.openResource("/22");
            spriteSets[12] = loadFontSet(5, 1, true, true);
            MathUtil.closeResource();
         }

         fullRedraw = true;
      }

      if(phase == 3) {
         offscreenImage = null;
         offscreenGraphics = null;
      }

      if(phase == 1) {
         if(pendingExit) {
            pendingExit = false;
            fadeStartTime = 0L;
            fadeState = 1;
         }

         // Moving left wraps from page 0 to the last page, for example 0 to 2 with three layouts.
         // Input is taken only while no slide is running and slideFrame is back at 0.
         if(checkFlags(1, 4112) && slideDirection == 0 && slideFrame == 0) {
            playSound(20, 1);
            if(frameTotal > 0) {
               --frameTotal;
            } else {
               frameTotal = layouts.length - 1;
            }

            slideDirection = slideLeft;
            difficulty = frameTotal;
         }

         // Moving right starts a slide toward the next page; both moves keep difficulty equal to
         // frameTotal.
         if(checkFlags(1, 8256) && slideDirection == 0 && slideFrame == 0) {
            playSound(20, 1);
            if(frameTotal + 1 < layouts.length) {
               ++frameTotal;
            } else {
               frameTotal = 0;
            }

            slideDirection = slideRight;
            difficulty = frameTotal;
         }

         // A page can only be confirmed when its layout is enabled; this sets fadeTarget and
         // holdTicks before asking for state 4.
         if(enabledFlags[layouts[difficulty]] && checkFlags(1, 49184) && slideDirection == 0 && slideFrame == 0) {
            playSound(12, 1);
            fadeTarget = 17;
            holdTicks = 1;
            setPendingState(4);
         }

         if(checkFlags(1, 65536)) {
            playSound(21, 1);
            setPendingState(6);
         }

         // A slide advances one frame per tick until slideFrames; slideFrame returns to 0 only on
         // the next idle tick, so input stays blocked for that tick too.
         if(slideDirection == slideRight) {
            ++slideFrame;
            if(slideFrame >= slideFrames) {
               slideDirection = 0;
            }
         } else if(slideDirection == slideLeft) {
            ++slideFrame;
            if(slideFrame >= slideFrames) {
               slideDirection = 0;
            }
         } else {
            slideFrame = 0;
         }

         // The overlay's second argument is 0 for an enabled page and -1 for a locked one.
         if(enabledFlags[layouts[difficulty]]) {
            setOverlayMode(2, 0, false);
         } else {
            setOverlayMode(2, -1, false);
         }

         if(displayCanvas.isPressed(4)) {
            prevArrow.setAnimation(14, -1);
         } else {
            prevArrow.setAnimation(10, -1);
         }

         if(displayCanvas.isPressed(6)) {
            nextArrow.setAnimation(13, -1);
         } else {
            nextArrow.setAnimation(9, -1);
         }

         prevArrow.update(MathUtil.frameTime);
         nextArrow.update(MathUtil.frameTime);
      }

      // After the first full redraw, pages are drawn into the offscreen graphics and copied to the
      // screen. MathUtil.graphics is swapped for this and then restored, so anything drawn in
      // between lands in the buffer.
      if(phase == 2 && (needsRedraw || MathUtil.repaintAll)) {
         Graphics screen = MathUtil.graphics;
         if(!fullRedraw) {
            MathUtil.graphics = offscreenGraphics;
         }

         // The background and tinted box go into the back buffer only on a full redraw; later
         // frames reuse that buffer.
         if(fullRedraw) {
            MathUtil.setTarget(MathUtil.backGraphics());
            ActorTable.drawBackground(2, 0, 0, 0);
            fillTinted(MathUtil.graphics, 1879048192, 40, 20, 320, 184);
            MathUtil.setTarget((Graphics)null);
         }

         MathUtil.drawImage(MathUtil.graphics, MathUtil.backImage(), 0, 0, 20);
         MathUtil.setClip(MathUtil.graphics, 40, 20, 320, 184);
         // difficulty has already moved to the new page, so the old page is difficulty - 1
         // (wrapped). It slides left from 0 while the new page comes in from 320. Example:
         // slideStep 40 at frame 8 puts the new page at 0.
         if(slideDirection == slideRight) {
            drawLevelPage(-slideFrame * slideStep, difficulty - 1 < 0 ? layouts.length - 1 : difficulty - 1);
            drawLevelPage(320 - slideFrame * slideStep, difficulty);
         } else if(slideDirection == slideLeft) {
            drawLevelPage(slideFrame * slideStep, difficulty + 1 >= layouts.length ? 0 : difficulty + 1);
            drawLevelPage(-320 + slideFrame * slideStep, difficulty);
         } else {
            drawLevelPage(0, difficulty);
         }

         MathUtil.setClip(MathUtil.graphics, 0, 0, 400, 240);
         prevArrow.draw();
         nextArrow.draw();

         // One dot per page at x 160 + index * 10; frame 13 marks the current page and frame 12
         // the others.
         for(int index = 0; index < layouts.length; ++index) {
            if(index == difficulty) {
               spriteSets[11].drawFrame(MathUtil.graphics, 13, 0, 160 + index * 10, 214, 0);
            } else {
               spriteSets[11].drawFrame(MathUtil.graphics, 12, 0, 160 + index * 10, 214, 0);
            }
         }

         if(!fullRedraw) {
            MathUtil.graphics = screen;
            MathUtil.drawImage(screen, offscreenImage, 0, 0, 20, false);
         }

         fullRedraw = false;
      }

   }

   /**
    * Draws one level page shifted by offsetX, using string ids derived from the level. Example:
    * level 2 uses 140 for the description and 157, 166 and 175 for the three rows. It overwrites
    * the shared currentText and textWidths, which handleTitle rebuilds in its phase 0.
    */
   private static void drawLevelPage(int offsetX, int level) {
      spriteSets[4].setStyle(0);
      TextRenderer renderer = spriteSets[4];
      Graphics target = MathUtil.graphics;
      StringBuffer buffer = new StringBuffer();
      renderer.drawString(target, buffer.append(MathUtil.getString(182)).append(" ").append(level + 1).toString(), offsetX + 48, 20, 20);
      spriteSets[5].setStyle(4);
      spriteSets[5].drawString(MathUtil.graphics, MathUtil.getString(level + 20), offsetX + 48, 33, 20);
      // A locked page's picture is drawn in grayscale with frame 44 of set 14 on top.
      if(enabledFlags[layouts[level]]) {
         spriteSets[11].setStyle(0);
         spriteSets[11].drawFrame(MathUtil.graphics, level, 0, offsetX + 48, 93, 0);
      } else {
         spriteSets[11].setStyle(1);
         spriteSets[11].setGrayscale(true);
         spriteSets[11].drawFrame(MathUtil.graphics, level, 0, offsetX + 48, 93, 0);
         spriteSets[11].setGrayscale(false);
         spriteSets[14].drawFrame(MathUtil.graphics, 44, 0, offsetX + 48 + 35, 133, 0);
      }

      spriteSets[11].setStyle(0);
      // Example: levelStars 3 draws star frame 7, and 0 draws frame 4.
      if(levelStars[level] != 0) {
         spriteSets[12].drawFrame(MathUtil.graphics, levelStars[level] - 1 + 5, 0, offsetX + 300, 56, 0);
      } else {
         spriteSets[12].drawFrame(MathUtil.graphics, 4, 0, offsetX + 300, 56, 0);
      }

      spriteSets[4].setStyle(5);
      renderer = spriteSets[4];
      target = MathUtil.graphics;
      renderer.drawString(target, MathUtil.getString(135), offsetX + 48, 59, 20);
      spriteSets[4].setStyle(0);
      currentText = MathUtil.getString(136 + (level << 1));
      textWidths = spriteSets[4].wrap(currentText, 312, 0);
      spriteSets[4].drawWrapped(MathUtil.graphics, currentText, textWidths, offsetX + 48, 73, 0, 999, 20);
      spriteSets[4].setStyle(5);
      currentText = MathUtil.getString(154);
      spriteSets[4].drawString(MathUtil.graphics, currentText, offsetX + 48 + 72, 90, 20);
      spriteSets[4].setStyle(0);
      // Each row draws frame 14 and overlays frame 9 when its value is non-zero; the first row
      // uses levelStars, the other two use cellFlags.
      spriteSets[11].drawFrame(MathUtil.graphics, 14, 0, offsetX + 120, 115, 0);
      if(levelStars[level] != 0) {
         spriteSets[11].drawFrame(MathUtil.graphics, 9, 0, offsetX + 120, 115, 0);
      }

      // Row text wraps to 240 pixels minus the icon width and starts just right of the icon.
      int iconWidth = spriteSets[11].frameWidth(spriteSets[11].frameIndex(14, 0));
      currentText = MathUtil.getString(level + 155);
      textWidths = spriteSets[4].wrap(currentText, 240 - iconWidth, 0);
      spriteSets[4].drawWrapped(MathUtil.graphics, currentText, textWidths, offsetX + 120 + iconWidth, 115, 0, 999, 20);
      spriteSets[11].drawFrame(MathUtil.graphics, 14, 0, offsetX + 120, 145, 0);
      if(cellFlags[level * 3 + 1] != 0) {
         spriteSets[11].drawFrame(MathUtil.graphics, 9, 0, offsetX + 120, 145, 0);
      }

      currentText = MathUtil.getString(level + 164);
      textWidths = spriteSets[4].wrap(currentText, 240 - iconWidth, 0);
      spriteSets[4].drawWrapped(MathUtil.graphics, currentText, textWidths, offsetX + 120 + iconWidth, 145, 0, 999, 20);
      spriteSets[11].drawFrame(MathUtil.graphics, 14, 0, offsetX + 120, 175, 0);
      if(cellFlags[level * 3 + 2] != 0) {
         spriteSets[11].drawFrame(MathUtil.graphics, 9, 0, offsetX + 120, 175, 0);
      }

      currentText = MathUtil.getString(level + 173);
      textWidths = spriteSets[4].wrap(currentText, 240 - iconWidth, 0);
      spriteSets[4].drawWrapped(MathUtil.graphics, currentText, textWidths, offsetX + 120 + iconWidth, 175, 0, 999, 20);
      if(!enabledFlags[layouts[level]]) {
         spriteSets[14].drawFrame(MathUtil.graphics, 44, 0, offsetX + 48 + 35, 133, 0);
      }

   }

   /**
    * Frees shared data, all actors and the 53 block-type renderers, releasing each before dropping
    * it, then runs unloadResources.
    */
   private static void unloadGame() {
      clearSharedData();
      releaseActors(true);
      if(blockTypes != null) {
         for(int index = 0; index < 53; ++index) {
            if(blockTypes[index] != null) {
               blockTypes[index].release();
               blockTypes[index] = null;
            }
         }
      }

      blockTypes = null;
      unloadResources();
      MathUtil.collectGarbage();
   }

   /**
    * Drops animator sets, map and level data so they can be reclaimed; set 2 is kept in game-over
    * mode.
    */
   private static void unloadResources() {
      Animator.unloadSet(0);
      Animator.unloadSet(1);
      if(!isGameOverMode()) {
         Animator.unloadSet(2);
      }

      mapLayout = null;
      mapSize = null;
      if(levelFonts != null) {
         for(int index = 0; index < levelFonts.length; ++index) {
            if(levelFonts[index] != null) {
               levelFonts[index] = null;
            }
         }
      }

      levelFonts = null;
      levelData = null;
      MathUtil.collectGarbage();
   }

}
