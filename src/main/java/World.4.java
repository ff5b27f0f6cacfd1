/*
 * Spreads the game's resource loading and unloading across many calls so no single frame does it
 * all. runLoadStep does one numbered step per call, and holdTicks picks the sequence. Phase 0
 * loads the fonts, sprites and ActorTable rows shared by every level. Phase 1 loads one level: its
 * packs, its layers and up to 53 block renderers. Phase 2 tears the level down and reloads the
 * menu set. All state lives in static fields shared between the phases, and phase 1 depends on
 * renderers that phase 0 left in aText.
 */
import javax.microedition.lcdui.Image;

public final class World extends MathUtil implements Updatable {

    static boolean active = true;
    private static boolean busy = false;
    private static boolean loaded = false;
    static Player player;
    public static Chaser camera;
    public static Actor playerSprite;
    private static int lastScene;
    private static int pendingState;
    private static boolean dimScreen;
    private static boolean firstFrame;
    private static int animTick;
    private static int elapsedTicks;
    public static Image[] images;
    public static TextRenderer aText[];
    public static TextRenderer blockTypes[];
    private static boolean animating;
    private static int hintTimer = 0;
    /**
     * runLoadStep reads only the values 0, 1 and 2 here; any other value makes a call do nothing.
     */
    private static int holdTicks;
    /**
     * runLoadStep only ever increments this, so each phase's first step needs it set to 0
     * elsewhere. After a phase's last step, further calls match no case and do nothing.
     */
    private static int scrollY;
    /**
     * Indexed by block slot 0 to 52, which is scrollY - 13 during phase 1; a value of 1 forces
     * that slot to load regardless of the other rules.
     */
    private static int flags[] = new int[53]; // bitmark for load sprites
    /**
     * Each row is {blockTypes slot, frame index, byte block number} and is applied in phase 1 step
     * 70. Example: row {23, 0, 4} calls blockTypes[23].setFrameData(0, readBytes(4)), and the row
     * is skipped when slot 23 was never loaded.
     */
    private static int layerTable[][] = new int[][] { {0, 0, 0}, {0, 1, 1}, {0, 2, 2}, {0, 3, 3}, {23, 0, 4}, {23, 1, 5}, {33, 0, 6}, {1, 0, 7}, {
        1, 1, 8}, {18, 0, 10}, {37, 0, 9}
    };
	private static boolean flagT = false;
    public static int level;
    private static Animator loadingAnim;
	private static boolean bonusUnlocked = false;
    private static Animator audio;
    private static Animator ambientSound;
    public static int difficulty;
    /**
     * Eleven values rebuilt on every level load in phase 1 step 7 from the layer sizes.
     */
    public static int mapSize[];
    private static byte mapLayout[];
    private static byte scriptBytes[];
    private static TextRenderer actorSprites[];
    /**
     * Indexed by difficulty; its value chooses the camera mode, the layer arguments and some of
     * the block slots that load.
     */
    public static int hitTable[];
    /**
     * Holds two pack paths per difficulty: index (difficulty << 1) is opened in phase 1 step 3 and
     * the next index in step 6.
     */
    private static String helpStrings[];
    public static int cameraY;
    public static int dynamicCount;
    static int hitTarget;
    public static short[] animDurations;
    /**
     * Pixels of block slot 19's first image, alarmA wide and alarmB high, filled in phase 1.
     */
    private static int alarmBuffer[];
    static int alarmA;
    static int alarmB;
    private static int mapData[][];
    /**
     * One entry is picked at random per level load; introIndex keeps the pick so teardown unloads
     * the same sound.
     */
    private static int introSounds[];
    private static int introIndex;
    private static byte byteBufferC[];
    private static int indexBuffer[];
    private static boolean flagA;

	// Runs one loading step per call: holdTicks selects the phase, scrollY the step within it.
	private static void runLoadStep() {
        // Any exception is caught below and dropped. Every step advances scrollY only after its
        // work, so a step that throws leaves scrollY unchanged and runs again on the next call.
        try {
            // Phase 0 covers steps 0 to 17; each step advances scrollY and breaks. Opening and
            // closing a pack happen in separate steps, so the pack stays open across calls in
            // between.
            if (holdTicks == 0) {
                switch (scrollY) {
                case 0:
					openPackWithMode("/" + MathUtil.resourceId(0), 0);
					scrollY++;
                break;
                case 1:
                    openPack("/6");
					scrollY++;
                break;
                case 2:
                    aText[4] = loadSprite(2, 7, false, false);
                    aText[5] = loadSprite(1, 7, false, false);
                    int index;
                    // Both checks must pass before the renderer is bound to the prepared slot;
                    // otherwise it keeps what loadSprite gave it. The same prepareSlot and useSlot
                    // pairing, with column 2 of the entry's mapData row, recurs throughout this
                    // method.
                    if (hasEntry(2, "/6") && (index = findEntryIndex(2, "/6")) != -1) {
                        TextRenderer.prepareSlot(index, mapData[index][2]);
                        aText[4].useSlot(index);
                    }

                    if (hasEntry(1, "/6") && (index = findEntryIndex(1, "/6")) != -1) {
                        TextRenderer.prepareSlot(index, mapData[index][2]);
                        aText[5].useSlot(index);
                    }
					scrollY++;
                break;
                case 3:
                    // Read while pack /6 is still open; the pack is only closed in step 4. The
                    // same array reference goes to both renderers.
                    short animDurations[] = (short[]) readObject(0);
                    aText[4].setAnimDurations(animDurations);
                    aText[5].setAnimDurations(animDurations);
					scrollY++;
                break;
                case 4:
                    closePack();
					scrollY++;
                break;
                case 5:
                    openPack("/12");
					scrollY++;
                break;
                case 6:
                    // Loaded only while null, so an existing renderer in this slot is kept.
                    if (aText[1] == null)
                        aText[1] = loadSprite(1, 1, true, true);
                    closePack();
					scrollY++;
                break;
                case 7:
                    openPack("/22");
					scrollY++;
                break;
                case 8:
                    aText[3] = loadSprite(0, 1, true, true);
					scrollY++;
                break;
                case 9:
                    aText[9] = loadSprite(2, 1, true, true);
                    aText[10] = loadSprite(3, 3, true, true);
                    aText[11] = loadSprite(4, 3, true, false);
                    aText[13] = loadSprite(6, 1, true, true);
                    aText[14] = loadSprite(7, 3, true, false);
                    // aText[14] is altered straight after loading, before step 14 hands it to
                    // ActorTable.
                    fadeTileAlpha(aText[14], 2, 40);
                    aText[16] = loadSprite(8, 1, true, true);
                    if (hasEntry(2, "/22") && (index = findEntryIndex(2, "/22")) != -1) {
                        TextRenderer.prepareSlot(index, mapData[index][2]);
                        aText[9].useSlot(index);
                    }
                    if (hasEntry(6, "/22") && (index = findEntryIndex(6, "/22")) != -1) {
                        TextRenderer.prepareSlot(index, mapData[index][2]);
                        aText[13].useSlot(index);
                    }
					scrollY++;
                break;
                case 10:
                    aText[7] = loadSprite(1, 0, false, false);
					scrollY++;
                break;
                case 11:
                    closePack();
					scrollY++;
                break;
                case 12:
                    openPack("/2");
                    byteBufferC = (byte[]) readObject(2);
                    indexBuffer = (int[]) readObject(7);
                    closePack();
					scrollY++;
                break;
                case 13:
                    // Loads rows 0 to 8, 17 and 19 to 22, with row 5 only when Util.isExtended()
                    // is true. Rows 9 to 16 come later, in phase 1 step 67.
                    ActorTable.init();
                    openPack("/5");
                    ActorTable.init();
                    ActorTable.loadRow(0);
                    ActorTable.loadRow(1);
                    ActorTable.loadRow(2);
                    ActorTable.loadRow(3);
                    ActorTable.loadRow(4);
                    if (Util.isExtended())
                        ActorTable.loadRow(5);
                    ActorTable.loadRow(6);
                    ActorTable.loadRow(7);
                    ActorTable.loadRow(8);
                    ActorTable.loadRow(17);
                    ActorTable.loadRow(19);
                    ActorTable.loadRow(20);
                    ActorTable.loadRow(21);
                    ActorTable.loadRow(22);
                    closePack();
					scrollY++;
                break;
                case 14:
                    // These ActorTable pairings are undone in phase 1 step 0 with the same
                    // indices: 1 for aText[1], 4 for aText[14], 5 for aText[10] and 6 for
                    // aText[11].
                    ActorTable.setFont(0, aText[4]);
                    ActorTable.setFont(1, aText[5]);
                    ActorTable.setSprite(0, aText[3]);
                    ActorTable.setSprite(1, aText[1]);
                    ActorTable.setSprite(3, aText[9]);
                    ActorTable.setSprite(4, aText[14]);
                    ActorTable.setSprite(5, aText[10]);
                    ActorTable.setSprite(6, aText[11]);
					scrollY++;
                break;

                case 15:
                    openPack("/23");
                    // Pack /23 stays open from this step until step 16 closes it.
                    Animator.allocate(50);
					turnAroundHint();
                    loadCommonData();
					scrollY++;
                break;
                case 16:
                    closePack();
					scrollY++;
                break;
                case 17:
                    openPack("/1");
                    MathUtil.readBytes(0);
                    byte stream[] = MathUtil.readBytes(0);
                    images[0] = Image.createImage(stream, 0, stream.length);
                    closePack();
					scrollY++;
                break;
                }
            } else if (holdTicks == 1) {
                // Phase 1 loads the level for the current difficulty. Most steps break to the
                // shared scrollY++ at the end of the switch. Steps 4, 12 and 70 advance and return
                // instead, which has the same effect.
                switch (scrollY) {
                case 0:
                    // When the last scene was 21, exitSpecialScene runs before any renderer is
                    // released.
                    if (lastScene == 21) {
                        exitSpecialScene();
                    }
                    // Releases the phase 0 renderers a level does not keep, unbinding each from
                    // ActorTable first where step 14 bound it. aText[4], [5], [7], [9], [13] and
                    // [16] survive, and step 68 later binds aText[13].
                    if (aText != null) {
                        if (aText[3] != null) {
                            aText[3].releaseFrames();
                            aText[3] = null;
                        }
                        if (aText[11] != null) {
                            ActorTable.releaseSprite(6);
                            aText[11] = null;
                        }
                        if (aText[14] != null) {
                            ActorTable.releaseSprite(4);
                            aText[14].releaseFrames();
                            aText[14] = null;
                        }
                        loadingAnim = null;
                        if (aText[1] != null) {
                            ActorTable.releaseSprite(1);
                            aText[1].releaseFrames();
                            aText[1] = null;
                        }
                        if (aText[10] != null) {
                            ActorTable.releaseSprite(5);
                            aText[10] = null;
                        }
                        if (aText[12] != null) {
                            aText[12].releaseFrames();
                            aText[12] = null;
                        }
                        // Clears rows 3, 4, 7, 17 and 20, and row 5 when Util.isExtended() is
                        // true; step 67 then loads rows 9 to 16.
                        ActorTable.clearRow(4);
                        if (Util.isExtended()) {
                            ActorTable.clearRow(5);
                        }
                        ActorTable.clearRow(3);
                        ActorTable.clearRow(7);
                        ActorTable.clearRow(17);
                        ActorTable.clearRow(20);
                        audio = null;
                        ambientSound = null;
                    }
					updateSpriteSlots();
					initSpriteLayers();
					turnAroundHint();
					releaseCommonData();
                    MathUtil.finishStep();
					break;
                case 1:
                    openPack("/2");
                    MathUtil.readObject(4);
                    // These three tables stay set for the whole level; clearSharedData nulls them
                    // in phase 2 step 0.
                    Actor.costTable = (int[]) readObject(1);
                    Actor.spriteIds = (int[]) readObject(0);
                    Player.stepTable = (int[]) readObject(6);
                    closePack();
                break;
                case 2:
                    // The string set number is 1 + difficulty, so difficulty 0 reads set 1 and
                    // difficulty 2 reads set 3.
                    loadStrings("/" + MathUtil.resourceId(0), 1+difficulty);
                break;
                case 3:
                    // Opens the first of this difficulty's two packs; for difficulty 2 that is
                    // helpStrings[4], and step 6 opens helpStrings[5].
                    openPack(helpStrings[(difficulty << 1) + 0]);
                break;
                case 4:
                {
                    int index;
                    if (actorSprites != null) {
                        actorSprites = null;
                    }
                    // A fresh array of four each level, and slot 3 is never filled here. The plain
                    // renderers made next are placeholders. They stay only when hasEntry succeeds
                    // but findEntryIndex returns -1. In game-over mode slot 2 stays null.
                    actorSprites = new TextRenderer[4];
                    if(!hasFixedCamera(hitTable[difficulty])) {
                        actorSprites[0] = new TextRenderer();
                    }
                    actorSprites[1] = new TextRenderer();
                    if(!isGameOverMode()) {
                        actorSprites[2] = new TextRenderer();
                    }
                    // Scrolling-camera branch: pack entries 0, 1 and 2 feed slots 0, 1 and 2. Slot
                    // 0 is always loaded with both flags true. For slots 1 and 2, a slot whose
                    // entry exists is loaded with both flags false and bound to its prepared slot,
                    // and otherwise it is loaded with both flags true.
                    if(!hasFixedCamera(hitTable[difficulty])) {
                        actorSprites[0] = loadSprite(0, 1, true, true);
                        if(hasEntry(1, helpStrings[(difficulty << 1) + 0])) {
                            if((index=findEntryIndex(1, helpStrings[(difficulty << 1) + 0])) != -1) {
                                actorSprites[1] = loadSprite(1, 1, false, false);
                                TextRenderer.prepareSlot(index, mapData[index][2]);
                                actorSprites[1].useSlot(index);
                            }
                        } else {
                            actorSprites[1]= loadSprite(1, 1, true, true);
                        }
                        if(!isGameOverMode()) {
                            if(hasEntry(2, helpStrings[(difficulty << 1) + 0])) {
                                if((index=findEntryIndex(2, helpStrings[(difficulty << 1) + 0])) != -1) {
                                    actorSprites[2] = loadSprite(2, 1, false, false);
                                    TextRenderer.prepareSlot(index, mapData[index][2]);
                                    actorSprites[2].useSlot(index);
                                }
                            } else {
                                actorSprites[2] = loadSprite(2, 1, true, true);
                            }
                        }
                    } else {
                        // Fixed-camera branch: hasEntry lookups shift down by one, so entry 0
                        // fills slot 1 and entry 1 fills slot 2. The sprite numbers shift too,
                        // except when hitTable[difficulty] is 1, where they stay 1 and 2. Example:
                        // hitTable value 2 loads sprite 0 into slot 1.
                        if(hasEntry(0, helpStrings[(difficulty << 1) + 0])) {
                            if((index=findEntryIndex(0, helpStrings[(difficulty << 1) + 0])) != -1) {
								if(hitTable[difficulty] == 1) {
									actorSprites[1] = loadSprite(1, 1, false, false);
								} else {
									actorSprites[1] = loadSprite(0, 1, false, false);
								}
                                TextRenderer.prepareSlot(index, mapData[index][2]);
                                actorSprites[1].useSlot(index);
                            }
                        } else {
							if(hitTable[difficulty] == 1) {
								actorSprites[1] = loadSprite(1, 1, true, true);
							} else {
								actorSprites[1] = loadSprite(0, 1, true, true);
							}
                        }
                        if(!isGameOverMode()) {
                            if(hasEntry(1, helpStrings[(difficulty << 1) + 0])) {
                                if((index=findEntryIndex(1, helpStrings[(difficulty << 1) + 0])) != -1) {
									if(hitTable[difficulty] == 1) {
									    actorSprites[2] = loadSprite(2, 1, false, false);
									} else {
									    actorSprites[2] = loadSprite(1, 1, false, false);
									}
									TextRenderer.prepareSlot(index, mapData[index][2]);
                                    actorSprites[2].useSlot(index);
                                }
                            } else {
								if(hitTable[difficulty] == 1) {
									actorSprites[2] = loadSprite(2, 1, true, true);
								} else {
									actorSprites[2] = loadSprite(1, 1, true, true);
								}
                            }
                        }
                    }
                }
				// Advances and returns here instead of reaching the shared increment; either way
				// exactly one step passes.
				scrollY++;
                return;
                case 5:
                    closePack();
                    break;
                case 6:
                    openPack(helpStrings[(difficulty << 1) + 1]);
                    if (mapSize != null) {
                        mapSize = null;
                    }
                    if (scriptBytes != null) {
                        scriptBytes = null;
                    }
                    // Recreated with eleven entries for every level and filled in step 7.
                    mapSize = new int[11];
                    // The 400 and 240 passed here are the amounts subtracted in step 7 for
                    // mapSize[8] and mapSize[10]. The 20s match the divisor used there for
                    // mapSize[0] and mapSize[1].
                    Animator.setViewport(400, 240, 20, 20);
                    setViewState(0);
                    // Block 0 is kept as scriptBytes for step 72 and block 1 goes to
                    // loadLevelData. Blocks 2 to 11 are read in step 7, because this pack stays
                    // open until step 8.
                    scriptBytes = MathUtil.readBytes(0);
                    loadLevelData(MathUtil.readBytes(1));
                break;
                case 7:
                    int lWidth           = 0;
                    int lHeight          = 0;
                    // Layer 0 gets 1 and 1 as its last two createLayer arguments only for hitTable
                    // values 0, 1 and 4; any other value passes 0 and 0.
                    if(hitTable[difficulty] == 0 ||
                        hitTable[difficulty] == 4 ||
                        hitTable[difficulty] == 1)
                    {
                        lWidth = 1;
                        lHeight = 1;
                    }
					// Fixed camera builds layer 1 from blocks 3 to 5 and layer 2 from blocks 6 to
					// 8, skipping layer 2 when hitTable is 3. Otherwise blocks 3-5, 6-8 and 9-11
					// build layers 0, 1 and 2, and layer 2 is skipped in game-over mode. The
					// argument after the renderer is 1 in fixed mode and 0 otherwise.
					if(hasFixedCamera(hitTable[difficulty])) {
						Animator.createLayer(1, MathUtil.readBytes(3), MathUtil.readBytes(4), MathUtil.readBytes(5), actorSprites[1], 1, 16, 0, 0);
						Animator.setLayerPosition(1, 0, 0);
						if(hitTable[difficulty] != 3) {
							Animator.createLayer(2, MathUtil.readBytes(6), MathUtil.readBytes(7), MathUtil.readBytes(8), actorSprites[2], 1, 16, 0, 0);
							Animator.setLayerPosition(2, 0, 0);
						}
					} else {
						Animator.createLayer(0, MathUtil.readBytes(3), MathUtil.readBytes(4), MathUtil.readBytes(5), actorSprites[0], 0, 16, lWidth, lHeight);
						Animator.setLayerPosition(0, 0, 0);
						Animator.createLayer(1, MathUtil.readBytes(6), MathUtil.readBytes(7), MathUtil.readBytes(8), actorSprites[1], 0, 16, 0, 0);
						Animator.setLayerPosition(1, 0, 0);
						if(!isGameOverMode()) {
							Animator.createLayer(2, MathUtil.readBytes(9), MathUtil.readBytes(10), MathUtil.readBytes(11), actorSprites[2], 0, 16, 0, 0);
							Animator.setLayerPosition(2, 0, 0);
						}
					}
					// Layer 1 is built in both branches, so its pixel size drives the map. Layer
					// 0's size goes to mapSize[5] and mapSize[6] only when that layer exists.
					mapSize[2] = Animator.getLayerWidth(1);
					mapSize[3] = Animator.getLayerHeight(1);
					if(!hasFixedCamera(hitTable[difficulty])) {
							mapSize[5] = Animator.getLayerWidth(0);
							mapSize[6] = Animator.getLayerHeight(0);
					}
					// Integer division truncates. Example: an 800 by 480 layer gives
					// mapSize[0]=40, mapSize[1]=24, mapSize[4]=960, mapSize[8]=400 and
					// mapSize[10]=240; a width of 810 would still give 40.
					mapSize[0] = mapSize[2] / 20;
					mapSize[1] = mapSize[3] / 20;
					mapSize[4] = mapSize[0] * mapSize[1];
					mapSize[7] = 0;
					mapSize[9] = 0;
					mapSize[8] = mapSize[2] - 400;
					mapSize[10] = mapSize[3] - 240;
					// Block 2 is read last, after all the layers are built.
					mapLayout = MathUtil.readBytes(2);
                break;
                case 8:
                    closePack();
                break;
                case 9:
					// Runs before steps 13 to 65, which consult flags.
					initFlags();
                break;
                case 10:
                    openPack("/23");
                    loadCommonData();
                    // Stored in introIndex so phase 2 step 1 unloads the same sound loaded here.
                    introIndex = MathUtil.randomRange(0, introSounds.length - 1);
                    loadSound(introSounds[introIndex]);
                break;
                case 11:
                    closePack();
                break;
                case 12:
                    openPack("/24");
                    // Created once and reused, with 53 entries to match flags and the slots 0 to
                    // 52 handled by steps 13 to 65. Pack /24 stays open across all of those steps
                    // until step 66 closes it.
                    if (blockTypes == null) blockTypes = new TextRenderer[53];
					scrollY++;
					return;
					// Steps 66 to 72 follow the 53 block-slot steps handled by the default branch
					// below.
					case 66:
						closePack();
					break;
					case 67:
						openPack("/5");
						ActorTable.loadRow(9);
						ActorTable.loadRow(10);
						ActorTable.loadRow(11);
						ActorTable.loadRow(12);
						ActorTable.loadRow(13);
						ActorTable.loadRow(14);
						ActorTable.loadRow(15);
						ActorTable.loadRow(16);
						closePack();
					break;
					case 68:
						// aText[13] was loaded in phase 0 step 9, so phase 0 must finish before
						// this step runs.
						ActorTable.setSprite(7, aText[13]);
					break;
					case 69:
						openPack("/3");
					break;
					case 70:
						// Runs while pack /3 is open; slots left null by the loading rules are
						// skipped, and their blocks are never read.
						for(int i=0;i < layerTable.length;i++) {
							if (blockTypes[layerTable[i][0]] != null)
								blockTypes[layerTable[i][0]].setFrameData(layerTable[i][1], MathUtil.readBytes(layerTable[i][2]));
						}
						scrollY++;
					return;
					case 71:
						closePack();
					break;
					case 72:
                        // scriptBytes comes from step 6; without it, animation loading and sorting
                        // are skipped, but resetSprites and clearCounters still run.
                        if (scriptBytes != null)
                        {
                            loadAnimations(scriptBytes, false);
                            sortSprites(0);
                        }
                        resetSprites();
                        clearCounters();	
						MathUtil.finishStep();
					break;
					default:
						// Steps 13 to 65 each handle block slot scrollY - 13. A skipped slot still
						// counts as a step, because the break leaves the outer switch and reaches
						// the scrollY++ after it.
						if(scrollY >= 13 && scrollY < 66) {
							// an unflagged slot is loaded only when it is always needed or needed by the current level
							if(flags[(scrollY - 13)] != 1) {
								boolean alwaysLoaded;
								switch(scrollY-13) {
										case 4:
										case 5:
										case 6:
										case 7:
										case 8:
										case 9:
										case 10:
										case 11:
										case 15:
										case 50:
										 alwaysLoaded = true;
										break;
										default:
										 alwaysLoaded = false;
										break;
								}
								if(!alwaysLoaded) {
									boolean neededHere;
									// Example: scrollY 30 is slot 17, and unless its flag is 1 it
									// loads only when hitTable[difficulty] is 0; slot 27, at
									// scrollY 40, needs difficulty 2.
									switch(scrollY-13) {
											case 17:
											 neededHere = hitTable[difficulty] == 0;
											break;
											case 19:
											 neededHere = isGameOverMode();
											break;
											case 27:
											 neededHere = difficulty == 2;
											break;
											case 37:
											 neededHere = hitTable[difficulty] == 2;
											break;
											default:
											 neededHere = false;
											break;
									}
									if(!neededHere) {
										// This break leaves the switch on scrollY, so the slot
										// stays null while the step still advances.
										break;
									}
								}
							}
								// A slot that already holds a renderer is never reloaded.
								if (blockTypes[scrollY-13] == null) {
									// A placeholder; every case below replaces it except slot 19,
									// which keeps this empty renderer.
									blockTypes[scrollY-13] = new TextRenderer();

									int types;
									switch(scrollY-13) {
											case 0:
											case 1:
											case 33:
											 // Slots 0 and 1 get extra frame values after loading;
											 // slot 33 is loaded plain.
											 blockTypes[scrollY-13] = loadSprite(scrollY-13, 0, false, false);
											 if((scrollY-13)==0) {
												 blockTypes[scrollY-13].setFrameValue(3, 128);
												 blockTypes[scrollY-13].setFrameValue(4, 108);
											 } else if((scrollY-13)==1) {
												 blockTypes[scrollY-13].setFrameValue(5, 108);
											 }
											break;
											case 3:
											case 6:
											case 8:
											case 9:
											 blockTypes[scrollY-13] = loadSprite(scrollY-13, 0, false, false);
											 blockTypes[scrollY-13].setMode(true);
											break;
											case 4:
											 blockTypes[scrollY-13] = loadSprite(scrollY-13, 0, false, false);
											 blockTypes[scrollY-13].setOrigin(0, 0);
											 blockTypes[scrollY-13].setFrameValue(0, 128);
											break;
											case 11:
											 blockTypes[scrollY-13] = loadSprite(scrollY-13, 0, false, false);
											break;
											case 12:
											case 40:
											case 41:
											 // Slots 12, 40 and 41 come from queueSpawnSimple
											 // rather than loadSprite.
											 blockTypes[scrollY-13] = queueSpawnSimple(scrollY-13, 1, 1, 108, false, false, false);
											break;
											case 13:
											case 15:
											case 17:
											case 32:
											case 47:
											 blockTypes[scrollY-13] = loadSprite(scrollY-13, 1, true, true);
											break;
											case 18:
											 // Slot 18 passes 5 on difficulty 1 and 1 on any other
											 // difficulty.
											 if(difficulty == 1) {
												 blockTypes[scrollY-13] = loadSprite(scrollY-13, 5, true, false);
											 } else {
												 blockTypes[scrollY-13] = loadSprite(scrollY-13, 1, true, false);
											 }
											break;
											case 19:
											 // Slot 19's image is used only for its pixels. Its
											 // size goes to alarmA and alarmB, its ARGB values are
											 // copied into alarmBuffer with a scan length equal to
											 // the width, and the images are then freed.
											 TextRenderer lFadeBuffer = loadSprite(scrollY-13, 1, true, false);
											 Image lOpaqueImage = lFadeBuffer.getImage(0);
											 int lImageWidth = lOpaqueImage.getWidth();
											 int lImageHeight = lOpaqueImage.getHeight();
											 alarmA = lImageWidth;
											 alarmB = lImageHeight;
											 alarmBuffer = new int[lImageWidth * lImageHeight];
											 lOpaqueImage.getRGB(alarmBuffer, 0, lImageWidth, 0, 0, lImageWidth, lImageHeight);
											 lFadeBuffer.freeImages();
											break;
											case 21:
											 blockTypes[scrollY-13] = queueSpawnSimple(scrollY-13, 1, 2, -1, true, true, false);
											break;
											case 22:
											case 25:
											 blockTypes[scrollY-13] = loadSprite(scrollY-13, 1, true, true);
											break;
											case 23:
											case 31:
											case 37:
											 blockTypes[scrollY-13] = loadSprite(scrollY-13, 1, true, false);
											break;
											case 27:
											 blockTypes[scrollY-13] = loadSprite(scrollY-13, 0, false, false);
											 blockTypes[scrollY-13].setMode(true);
											 blockTypes[scrollY-13].setFrameValue(2, 160);
											 blockTypes[scrollY-13].setFrameValue(3, 192);
											 blockTypes[scrollY-13].setFrameValue(4, 176);
											 blockTypes[scrollY-13].setFrameValue(5, 160);
											break;
											// Every slot not listed, such as 2 or 5, loads with
											// argument 1 and is bound to slot 0; the lookup after
											// the switch may rebind it. Where default sits among
											// the cases does not change which case matches.
											default:
											 blockTypes[scrollY-13] = loadSprite(scrollY-13, 1, false, false);
											 blockTypes[scrollY-13].useSlot(0);
											break;
											case 29:
											 blockTypes[scrollY-13] = loadSprite(scrollY-13, 0, false, false);
											 blockTypes[scrollY-13].setMode(true);
											break;
											case 51:
											 blockTypes[scrollY-13] = loadSprite(scrollY-13, 0, false, false);
											 fadeTileAlpha(blockTypes[scrollY-13], 1, 20);
											break;
									}
									// Rebinds the renderer when pack /24 has an entry for this
									// slot number.
									if((types=findEntryIndex(scrollY-13, "/24")) != -1) {
										TextRenderer.prepareSlot(types, mapData[types][2]);
										blockTypes[scrollY-13].useSlot(types);
									}
								}
						}
					break;
                }
                scrollY++;
            } else if (holdTicks == 2) {
                switch (scrollY) {
                case 0:
                    updateBudgeState();
                    resetState(true);
					// Drops the tables loaded in phase 1 step 1.
					clearSharedData();
                    scrollY++;
                return;
                case 1:
				{
					if(blockTypes != null) {
						for (int i = 0; i < 53; i++) {
							int types;
							if (blockTypes[i] != null) {
								blockTypes[i].destroy();
								blockTypes[i] = null;
								// Only entry indices above 1 are passed to releaseSlot, so -1, 0
								// and 1 never are.
								if ((types = findEntryIndex(i, "/24")) > 1) {
									TextRenderer.releaseSlot(types);
								}
							}
						}
					}
					// Nulled after the loop so phase 1 step 12 creates a fresh array on the next
					// level load.
					blockTypes = null;
					turnAroundHint();
					releaseCommonData();
					// Uses the introIndex chosen in phase 1 step 10.
					unloadSound(introSounds[introIndex]);
					if (playerSprite != null) {
						playerSprite = null;
					}
					if (player != null) {
						player = null;
					}
					if (camera != null) {
						camera = null;
					}
					MathUtil.finishStep();
                    scrollY++;
				}
                return;
                case 2:
					unloadResources();
                    // Rebinds ActorTable sprite 1 to the current aText[1] after unloadResources
                    // and before the sprite slots and layers are refreshed.
                    ActorTable.setSprite(1, aText[1]);
					updateSpriteSlots();
					initSpriteLayers();
                    MathUtil.finishStep();
                    scrollY++;
                return;
                case 3:
                    loadMenuSprites();
                    loadCommonData();
                    scrollY++;
                break;
                }
            }
        } catch (Exception loadException) {
        }
    }

	/**
	 * Nulls the three tables read in phase 1 step 1, so the next level load must read them again
	 * before use.
	 */
	private static void clearSharedData() {
		Actor.costTable = null;
		Actor.spriteIds = null;
		Player.stepTable = null;
	}
}
