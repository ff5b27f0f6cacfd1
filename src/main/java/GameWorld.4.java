/*
 * Loads and releases game resources a little at a time: each call to runLoadStep runs one numbered
 * step of the current phase (loadPhase) and then advances loadStep, so a long load can be spread
 * over many calls. Phase 0 loads shared fonts, HUD elements, sounds and an image. Phase 1 frees
 * the previous level's data, builds the level's tile layers and map metrics, loads the stage
 * resources selected by preloadFlags, and finally turns the level's actor records into actors with
 * parseSprites. Phase 2 disposes stage resources and restores the HUD. Every read with getBytes or
 * getObject is placed between an openPack and the matching closePack, and steps depend on data
 * loaded by earlier steps.
 */
import javax.microedition.lcdui.Image;

public final class GameWorld extends MathUtil implements Tickable {

	static boolean enabled = true;
	private static boolean isPaused;
	static PlayerActor player;
	public static Hud2 hud;
	public static Actor baseEntity;
	/*
	 * cellBounds[i][0] left
	 * cellBounds[i][1] top
	 * cellBounds[i][2] right
	 * cellBounds[i][3] bottom
	 * cellBounds[i][4] cell id
	 */
	public static int[][] cellBounds = new int[20][];
	/**
	 * Number of filled rows in cellBounds; parseSprites writes a row at this index and then
	 * increments it, and cellBounds has 20 rows.
	 */
	public static int doorCount;

	private static Image background = null;

	public static Image[] images;

	public static Font[] commonFonts;
	public static Font[] stageFonts;

	private static boolean suspended;

	// 0 loads shared resources, 1 loads the current level, 2 releases it
	private static int loadPhase;
	/**
	 * Step to run on the next call within the current phase; each branch increments it only after
	 * its work completes.
	 */
	private static int loadStep;

	// 1 marks a stage resource that has to be loaded
	private static int[] preloadFlags = new int[54];

	// { stage font index, frame slot, resource index }
	private static int[][] frameLoadTable = { { 0, 0, 0 }, { 0, 1, 1 }, { 0, 2, 2 }, { 0, 3, 3 }, { 24, 0, 4 }, { 24, 1, 5 }, { 34, 0, 6 },
			{ 1, 0, 7 }, { 1, 1, 8 }, { 19, 0, 10 }, { 38, 0, 9 } };

	/**
	 * The three camera fields are only written by setScroll in this class.
	 */
	private static int cameraSpeed;
	private static int cameraLimit;
	private static boolean canScroll;

	public static int sceneIndex;

	private static boolean active;
	private static boolean finished;

	private static Sprite shieldAnim;
	public static boolean visible;
	private static Sprite effectAnim;
	private static Sprite overlayAnim;
	public static int level;

	/*
	 * shield[0], shield[1] map size in 40 pixel tiles
	 * shield[2], shield[3] map size in pixels
	 * shield[4] tile count
	 * shield[5], shield[6] size of layer 0
	 * shield[7], shield[9] scroll position
	 * shield[8], shield[10] largest scroll position
	 */
	public static int[] shield;

	/**
	 * Raw bytes from entry 2 of the level's second pack, read in phase 1 step 7.
	 */
	private static byte[] navData;
	/**
	 * Actor records from entry 0 of the level's second pack, kept until phase 1 step 73 passes
	 * them to parseSprites.
	 */
	private static byte[] spriteData;
	private static Font[] layerFonts;
	/**
	 * Type code per level, indexed by level; the code compares it with 0 to 4 and passes it to
	 * isMenuState to choose the layer setup.
	 */
	public static final int[] levelTypes;
	/**
	 * Two pack paths per level: index level*2 holds the layer images and level*2+1 the map and
	 * actor data, so level 2 uses entries 4 and 5.
	 */
	private static String[] levelFiles;

	public static int inputCode;
	static int timer;
	/**
	 * Set to 32 each time parseSprites runs.
	 */
	private static int actorLimit;

	/**
	 * ARGB pixels copied from the first image of stage resource 20, stored row by row with
	 * maskWidth values per row.
	 */
	private static int[] maskPixels;
	static int maskWidth;
	static int maskHeight;

	private static byte[] configData;
	/**
	 * Indexed by sound id and passed to Sprite.createSound, so it must be read (phase 0 step 12)
	 * before any call to loadSounds.
	 */
	private static int[] soundParams;

	private static boolean stageLoaded;
	private static boolean stageUnloading;

	/**
	 * Runs one step of the current load phase.
	 */
	private static void runLoadStep() {
		// An exception in any step is printed and swallowed; because loadStep is only incremented
		// after a step's work, a failed step is run again on the next call.
		try {
			if (loadPhase == 0) {
				switch (loadStep) {
				case 0: {
					// Path is "/" followed by resourceName(0); phase 1 step 2 builds the same path
					// for the level's string table.
					String url = new StringBuffer().append("/").append(resourceName(0)).toString();
					loadText(url, 0);
					loadStep++;
					break;
				}
				case 1:
					openPack("/6");
					loadStep++;
					break;
				case 2:
					commonFonts[4] = loadFont(2, 7, true, false);
					commonFonts[5] = loadFont(1, 7, true, false);
					loadStep++;
					break;
				case 3: {
					// Object 0 of the open pack is used as a palette for both button fonts loaded
					// in step 2, so this step must follow that one.
					short[] palette = (short[]) getObject(0);
					commonFonts[4].setPalette(palette);
					commonFonts[5].setPalette(palette);
					loadStep++;
					break;
				}
				case 4:
					closePack();
					loadStep++;
					break;
				case 5:
					openPack("/12");
					loadStep++;
					break;
				case 6:
					// Slot 1 is loaded only when empty, so an already present font is kept.
					if (commonFonts[1] == null) {
						commonFonts[1] = loadFont(1, 1, true, true);
					}
					closePack();
					loadStep++;
					break;
				case 7:
					openPack("/22");
					loadStep++;
					break;
				case 8:
					commonFonts[3] = loadFont(0, 1, true, true);
					loadStep++;
					break;
				case 9:
					commonFonts[9] = loadFont(2, 1, true, true);
					commonFonts[10] = loadFont(3, 3, true, true);
					commonFonts[11] = loadFont(4, 0, false, false);
					commonFonts[13] = loadFont(6, 1, true, true);
					commonFonts[14] = loadFont(7, 3, true, false);
					fadeFrame(commonFonts[14], 2, 40);
					commonFonts[16] = loadFont(8, 1, true, true);
					loadStep++;
					break;
				case 10:
					commonFonts[7] = loadFont(1, 0, false, false);
					loadStep++;
					break;
				case 11:
					closePack();
					loadStep++;
					break;
				case 12:
					openPack("/2");
					// Configuration and sound parameters come from the same pack; soundParams is
					// needed by step 15.
					configData = (byte[]) getObject(2);
					soundParams = (int[]) getObject(7);
					closePack();
					loadStep++;
					break;
				case 13:
					// HUD elements
					Hud.init();
					openPack("/5");
					Hud.init();
					Hud.loadElement(0);
					Hud.loadElement(1);
					Hud.loadElement(2);
					Hud.loadElement(3);
					Hud.loadElement(4);

					// Element 5 is loaded only when the platform reports extra controls; phase 1
					// step 0 unloads it under the same condition.
					if (Platform.hasExtraControls()) {
						Hud.loadElement(5);
					}

					Hud.loadElement(6);
					Hud.loadElement(7);
					Hud.loadElement(8);
					Hud.loadElement(17);
					Hud.loadElement(19);
					Hud.loadElement(20);
					Hud.loadElement(21);
					Hud.loadElement(22);
					closePack();
					loadStep++;
					break;
				case 14:
					// Runs after steps 2 to 13 so that every font and HUD element given to the HUD
					// here already exists.
					Hud.setButtonFont(0, commonFonts[4]);
					Hud.setButtonFont(1, commonFonts[5]);

					Hud.setFont(0, commonFonts[3]);
					Hud.setFont(1, commonFonts[1]);
					Hud.setFont(3, commonFonts[9]);
					Hud.setFont(4, commonFonts[14]);
					Hud.setFont(5, commonFonts[10]);
					Hud.setFont(6, commonFonts[11]);
					loadStep++;
					break;
				case 15:
					openPack("/23");
					// Only the first call passes true, so Sprite.initSounds(50) runs once before
					// any sound is created; ranges exclude their upper bound, so 0 to 8 loads ids
					// 0 through 7.
					loadSounds(0, 8, true);
					loadSounds(20, 22, false);
					loadSounds(12, 13, false);
					loadSounds(41, 43, false);
					loadSounds(33, 34, false);
					loadStep++;
					break;
				case 16:
					closePack();
					loadStep++;
					break;
				case 17: {
					openPack("/1");
					getBytes(0);
					byte[] data = getBytes(0);
					// The image is decoded from entry 0's bytes; after this step loadStep is 18
					// and further phase 0 calls fall to the default branch and do nothing.
					images[0] = Image.createImage(data, 0, data.length);
					closePack();
					loadStep++;
					return;
				}
				default:
					return;
				}
			} else {
				if (loadPhase == 1) {
					switch (loadStep) {
					// Frees the shared fonts and HUD elements that phase 0 loaded; each removeFont
					// index matches the setFont slot given to that font in phase 0 step 14 (6 for
					// slot 11, 4 for 14, 1 for 1, 5 for 10), so the HUD drops its use before the
					// slot is nulled.
					case 0:
						// release what the previous level used
						if (commonFonts != null) {
							if (commonFonts[3] != null) {
								commonFonts[3].refresh();
								commonFonts[3] = null;
							}

							if (commonFonts[11] != null) {
								Hud.removeFont(6);
								commonFonts[11] = null;
							}

							if (commonFonts[14] != null) {
								Hud.removeFont(4);
								commonFonts[14].refresh();
								commonFonts[14] = null;
							}

							shieldAnim = null;

							if (commonFonts[1] != null) {
								Hud.removeFont(1);
								commonFonts[1].refresh();
								commonFonts[1] = null;
							}

							if (commonFonts[10] != null) {
								Hud.removeFont(5);
								commonFonts[10] = null;
							}

							if (commonFonts[12] != null) {
								commonFonts[12].refresh();
								commonFonts[12] = null;
							}

							Hud.unloadElement(4);

							if (Platform.hasExtraControls()) {
								Hud.unloadElement(5);
							}

							Hud.unloadElement(3);
							Hud.unloadElement(7);
							Hud.unloadElement(17);
							Hud.unloadElement(20);

							effectAnim = null;
							overlayAnim = null;
						}

						onStageUnload();

						freeMemory();
						break;
					case 1:
						openPack("/2");
						getObject(4);
						// Actor and player tables are read from fixed object indices of the
						// configuration pack and stay in place until phase 2 step 0 clears them.
						Actor.attributeTable = (int[]) getObject(1);
						Actor.offsetTable = (int[]) getObject(0);
						PlayerActor.motionTable = (int[]) getObject(6);
						closePack();
						break;
					case 2: {
						String url = new StringBuffer().append("/").append(resourceName(0)).toString();
						// The string table is picked by 1 + level, so level 0 reads table 1.
						loadStringTable(url, 1 + level);
						break;
					}
					case 3:
						openPack(levelFiles[level << 1]);
						break;
					case 4:
						if (layerFonts != null) {
							layerFonts = null;
						}

						// Four slots are made for the level's layer images. Slot 0 exists only for
						// non-menu levels and slot 2 is skipped when isStateSix holds. In menu
						// levels other than type 1 the resource indices shift down by one, so slot
						// 1 reads resource 0 and slot 2 reads resource 1.
						layerFonts = new Font[4];
						if (!isMenuState(levelTypes[level])) {
							layerFonts[0] = new Font();
						}
						layerFonts[1] = new Font();
						if (!isStateSix()) {
							layerFonts[2] = new Font();
						}
						if (!isMenuState(levelTypes[level])) {
							layerFonts[0] = loadFont(0, 1, true, true);
							layerFonts[1] = loadFont(1, 1, true, true);
							if (!isStateSix()) {
								layerFonts[2] = loadFont(2, 1, true, true);
							}
						} else {
							if (levelTypes[level] == 1) {
								layerFonts[1] = loadFont(1, 1, true, true);
							} else {
								layerFonts[1] = loadFont(0, 1, true, true);
							}

							if (!isStateSix()) {
								if (levelTypes[level] == 1) {
									layerFonts[2] = loadFont(2, 1, true, true);
								} else {
									layerFonts[2] = loadFont(1, 1, true, true);
								}
							}
						}
						break;
					case 5:
						closePack();
						break;
					case 6:
						openPack(levelFiles[(level << 1) + 1]);

						if (shield != null) {
							shield = null;
						}

						if (spriteData != null) {
							spriteData = null;
						}

						// A fresh metrics array is made for every level; its layout is described
						// at the field.
						shield = new int[11];

						// The grid uses an 800 by 480 view with 40 pixel cells, the same sizes
						// used for the tile counts and scroll limits in step 7.
						Sprite.initGrid(800, 480, 40, 40);

						setScreenState(0);

						// Entry 0 is kept for step 73 and entry 1 is handed straight to
						// loadTileData.
						spriteData = getBytes(0);
						loadTileData(getBytes(1));
						break;
					case 7: {
						int imageType = 0;
						int imageType1 = 0;

						// Both image types become 1 only for level types 0, 1 and 4, and they are
						// only passed to layer 0.
						if (levelTypes[level] == 0 || levelTypes[level] == 4 || levelTypes[level] == 1) {
							imageType = 1;
							imageType1 = 1;
						}

						// Menu levels build layer 1 from entries 3 to 5 and, unless the type is 3,
						// layer 2 from entries 6 to 8; other levels build layer 0 from 3 to 5,
						// layer 1 from 6 to 8 and layer 2 from 9 to 11.
						if (isMenuState(levelTypes[level])) {
							Sprite.createLayer(1, getBytes(3), getBytes(4), getBytes(5), layerFonts[1], 1, 16, 0, 0);
							Sprite.setLayerPosition(1, 0, 0);
							if (levelTypes[level] != 3) {
								Sprite.createLayer(2, getBytes(6), getBytes(7), getBytes(8), layerFonts[2], 1, 16, 0, 0);
								Sprite.setLayerPosition(2, 0, 0);
							}
						} else {
							Sprite.createLayer(0, getBytes(3), getBytes(4), getBytes(5), layerFonts[0], 0, 16, imageType, imageType1);
							Sprite.setLayerPosition(0, 0, 0);

							Sprite.createLayer(1, getBytes(6), getBytes(7), getBytes(8), layerFonts[1], 0, 16, 0, 0);
							Sprite.setLayerPosition(1, 0, 0);
							if (!isStateSix()) {
								Sprite.createLayer(2, getBytes(9), getBytes(10), getBytes(11), layerFonts[2], 0, 16, 0, 0);
								Sprite.setLayerPosition(2, 0, 0);
							}
						}

						// Map size always comes from layer 1, which both branches create.
						shield[2] = Sprite.getLayerWidth(1);
						shield[3] = Sprite.getLayerHeight(1);

						if (!isMenuState(levelTypes[level])) {
							shield[5] = Sprite.getLayerWidth(0);
							shield[6] = Sprite.getLayerHeight(0);
						}

						// A 1600 by 960 layer gives 40 by 24 tiles, 960 tiles in all, and largest
						// scroll positions of 800 and 480.
						shield[0] = shield[2] / 40;
						shield[1] = shield[3] / 40;
						shield[4] = shield[0] * shield[1];

						shield[7] = 0;
						shield[9] = 0;
						shield[8] = shield[2] - 800;
						shield[10] = shield[3] - 480;

						navData = getBytes(2);
						break;
					}
					case 8:
						closePack();
						break;
					case 9:
						initFlags();
						break;
					case 10:
						// sound effects
						openPack("/23");
						// Loads ids 8 to 49; ids already loaded in phase 0 are skipped by
						// loadSounds.
						loadSounds(8, 50, false);
						break;
					case 11:
						closePack();
						break;
					case 12:
						openPack("/24");

						// The 54 slots match preloadFlags; this pack stays open through steps 13
						// to 66 and is closed at step 67.
						if (stageFonts == null) {
							stageFonts = new Font[54];
						}
						break;
					case 67:
						closePack();
						break;
					case 68:
						openPack("/5");
						Hud.loadElement(9);
						Hud.loadElement(10);
						Hud.loadElement(11);
						Hud.loadElement(12);
						Hud.loadElement(13);
						Hud.loadElement(14);
						Hud.loadElement(15);
						Hud.loadElement(16);
						closePack();
						break;
					case 69:
						Hud.setFont(7, commonFonts[13]);
						break;
					case 70:
						openPack("/3");
						break;
					case 71:
						// Each row of frameLoadTable sends one entry of the open pack to a frame
						// slot of a stage resource: row {24, 1, 5} loads entry 5 into frame slot 1
						// of stageFonts[24]. Rows whose resource was not loaded are skipped.
						for (int i = 0; i < frameLoadTable.length; i++) {
							if (stageFonts[frameLoadTable[i][0]] != null) {
								stageFonts[frameLoadTable[i][0]].loadFrames(frameLoadTable[i][1], getBytes(frameLoadTable[i][2]));
							}
						}
						break;
					case 72:
						closePack();
						break;
					case 73:
						// Actors are parsed with isDead false, so door cells are recorded, and
						// they are sorted before the stage starts.
						if (spriteData != null) {
							parseSprites(spriteData, false);
							sortSpritesById(0);
						}
						startStage();
						onStageLoaded();
						freeMemory();
						break;
					default:
						// steps 13 to 66 load one stage resource each
						if (loadStep >= 13 && loadStep < 67) {
							int index = loadStep - 13;
							// Some resources load whatever the flags say; 18 needs level type 0,
							// 20 needs isStateSix, 28 needs level 2 and 38 needs level type 2.
							boolean needed = preloadFlags[index] == 1;
							if (!needed) {
								switch (index) {
								case 4:
								case 5:
								case 6:
								case 7:
								case 8:
								case 9:
								case 10:
								case 11:
								case 15:
								case 16:
								case 51:
									needed = true;
									break;
								case 18:
									needed = levelTypes[level] == 0;
									break;
								case 20:
									needed = isStateSix();
									break;
								case 28:
									needed = level == 2;
									break;
								case 38:
									needed = levelTypes[level] == 2;
									break;
								default:
									break;
								}
							}
							if (!needed) {
								break;
							}
							// A slot that already holds a resource is left as it is.
							if (stageFonts[index] == null) {
								stageFonts[index] = new Font();
								switch (index) {
								case 0:
								case 1:
								case 34:
									stageFonts[index] = loadFont(index, 0, false, false);
									if (index == 0) {
										stageFonts[index].setLayerAlpha(3, 128);
										stageFonts[index].setLayerAlpha(4, 108);
										break;
									}
									if (index == 1) {
										stageFonts[index].setLayerAlpha(5, 108);
									}
									break;
								case 3:
								case 6:
								case 8:
								case 9:
									stageFonts[index] = loadFont(index, 0, false, false);
									stageFonts[index].setLooping(true);
									stageFonts[index].prepareLayer(1);
									break;
								case 4:
									stageFonts[index] = loadFont(index, 0, false, false);
									stageFonts[index].setLayerOffset(0, 0);
									stageFonts[index].setLayerAlpha(0, 128);
									break;
								case 11:
									stageFonts[index] = loadFont(index, 0, false, false);
									break;
								case 12:
								case 41:
								case 42:
									// Flag 1 with action 1 sets layer 0's alpha to 108.
									stageFonts[index] = loadFont(index, 1, 1, 108, false, false, false);
									if (isMenuState(levelTypes[level])) {
										stageFonts[index].prepareLayer(0);
									}
									break;
								case 13:
								case 15:
								case 16:
								case 18:
								case 33:
								case 48:
									stageFonts[index] = loadFont(index, 1, true, true);
									break;
								case 19:
									if (level == 1) {
										stageFonts[index] = loadFont(index, 4, true, false);
										break;
									}
									stageFonts[index] = loadFont(index, 1, true, false);
									break;
								case 20: {
									// only the pixels of this image are kept
									Font sheet = loadFont(index, 1, true, false);
									Image image = sheet.getImage(0);
									int width = image.getWidth();
									int height = image.getHeight();
									maskWidth = width;
									maskHeight = height;
									maskPixels = new int[width * height];
									image.getRGB(maskPixels, 0, width, 0, 0, width, height);
									sheet.release();
									break;
								}
								case 22:
									// Action 2 flips layer 0.
									stageFonts[index] = loadFont(index, 1, 2, -1, true, true, false);
									break;
								case 23:
								case 26:
									stageFonts[index] = loadFont(index, 1, true, true);
									break;
								case 24:
								case 32:
								case 38:
									stageFonts[index] = loadFont(index, 1, true, false);
									break;
								case 28:
									stageFonts[index] = loadFont(index, 0, false, false);
									stageFonts[index].setLooping(true);
									stageFonts[index].prepareLayer(1);
									stageFonts[index].setLayerAlpha(2, 160);
									stageFonts[index].setLayerAlpha(3, 192);
									stageFonts[index].setLayerAlpha(4, 176);
									stageFonts[index].setLayerAlpha(5, 160);
									break;
								case 30:
									stageFonts[index] = loadFont(index, 0, false, false);
									stageFonts[index].setLooping(true);
									stageFonts[index].prepareLayer(1);
									break;
								case 52:
									stageFonts[index] = loadFont(index, 0, false, false);
									fadeFrame(stageFonts[index], 1, 20);
									break;
								default:
									stageFonts[index] = loadFont(index, 1, false, false);
									stageFonts[index].prepareLayer(0);
									stageFonts[index].prepareLayer(0);
									break;
								}
							}
						}
						break;
					}
					// Every phase 1 call advances loadStep, whether or not its value matched a
					// case; after step 73 calls only keep advancing it.
					loadStep++;
					return;
				}
				if (loadPhase == 2) {
					switch (loadStep) {
					case 0:
						// Effects and actors are cleared before the tables loaded in phase 1 step
						// 1 are dropped.
						releaseEffects();
						clearActors(true);
						Actor.attributeTable = null;
						Actor.offsetTable = null;
						PlayerActor.motionTable = null;
						loadStep++;
						return;
					case 1:
						if (stageFonts != null) {
							// Every one of the 54 stage slots is disposed before the array itself
							// is dropped.
							for (int i = 0; i < 54; i++) {
								if (stageFonts[i] != null) {
									stageFonts[i].dispose();
									stageFonts[i] = null;
								}
							}
						}
						stageFonts = null;
						background = null;
						if (baseEntity != null) {
							baseEntity = null;
						}
						if (player != null) {
							player = null;
						}
						if (hud != null) {
							hud = null;
						}
						freeMemory();
						loadStep++;
						return;
					case 2:
						// HUD font slot 1 is set again from commonFonts[1] after the HUD is
						// restored.
						restoreHud();
						Hud.setFont(1, commonFonts[1]);
						freeMemory();
						loadStep++;
						return;
					case 3:
						// After this step loadStep is 4, and the default branch leaves it there,
						// so later phase 2 calls do nothing.
						finishUnload();
						loadStep++;
						break;
					default:
						break;
					}
				}
			}
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Each record is a count byte followed by that many little-endian
	 * 16-bit values; the first value selects the actor to create.
	 */
	private static void parseSprites(byte[] data, boolean isDead) {
		// Actors are reset before parsing, so only this data's actors remain apart from those kept
		// in the static fields. Example record: bytes 03 01 00 05 00 FF FF give count 3 and values
		// 1, 5 and -1.
		resetActors();
		actorLimit = 32;

		short dataIndex = 0;
		try {
			while (dataIndex < data.length) {
				int count = data[dataIndex++] & 0xff;
				short[] dataSet = new short[count];
				for (int i = 0; i < count; i++) {
					dataSet[i] = (short) ((data[dataIndex] & 0xff) | ((data[dataIndex + 1] & 0xff) << 8));
					dataIndex += 2;
				}

				// The first value of each record selects the actor, and the whole record is passed
				// along as its data.
				Actor actor = Actor.create(dataSet[0], dataSet);

				if (actor.type == 0) {
					player = (PlayerActor) actor;
				}
				// Type 5 becomes baseEntity with its controller state set to 0.
				if (actor.type == 5) {
					baseEntity = actor;
					actor.controller.state.set(0);
				}
				// A type 8 actor with params[0] equal to 1 becomes the HUD actor and draws with
				// stageFonts[6]; other type 8 actors get a marker only when params[4] is not -1.
				// Both paths skip the door check below.
				if (actor.type == 8) {
					if (actor.params[0] == 1) {
						hud = (Hud2) actor;
						hud.sprite = null;
						hud.sprite = new Sprite(stageFonts[6], hud.spriteId, hud.facing);
						hud.flags |= 4;
						continue;
					}
					if (actor.params[4] != -1) {
						actor.marker = null;
						actor.marker = new Marker();
						int markerId = Marker.indexOf(actor.params[4]);
						actor.marker.setup(markerId, null);
						actor.marker.start();
					}
					continue;
				}
				// Type 104 actors with params[2] equal to 13 record a cell unless isDead is true;
				// width and height are params[0] and params[1] times 256, so x 1000 with params[0]
				// 2 gives a right edge of 1512.
				if (!isDead && actor.type == 104 && actor.params[2] == 13) {
					cellBounds[doorCount] = new int[5];
					cellBounds[doorCount][0] = actor.x;
					cellBounds[doorCount][1] = actor.y;
					cellBounds[doorCount][2] = actor.x + (actor.params[0] << 8);
					cellBounds[doorCount][3] = actor.y + (actor.params[1] << 8);
					cellBounds[doorCount][4] = actor.params[6];
					doorCount++;
				}
			}
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	private static Font loadFont(int resourceId, int flag, boolean action,
			boolean finish) {
		// With action 0 only the clipping and refresh settings apply to the selected layers.
		return loadFont(resourceId, flag, 0, 0, action, finish, false);
	}

	/**
	 * Every bit set in flag selects a layer that gets the given action.
	 */
	private static Font loadFont(int resourceId, int flag,
			int action, int imagesrcX,
			boolean setHiden, boolean needFinishSet,
			boolean setAllHidenAtOnce) {
		Font s01 = new Font();
		s01.load(getBytes(resourceId), 0);
		// Loops over the bits of flag until no set bit remains: flag 5 (binary 101) affects layers
		// 0 and 2, and flag 0 affects none. imagesrcX is the alpha value for action 1 and the
		// offset for action 3.
		for (int sequence = 0; (flag >> sequence) != 0; sequence++) {
			if (((flag >> sequence) & 1) != 0) {
				if (action != 0) {
					switch (action) {
					case 1:
						s01.setLayerAlpha(sequence, imagesrcX);
						break;
					case 2:
						s01.flipLayer(sequence);
						break;
					case 3:
						s01.setLayerOffset(sequence, imagesrcX);
						break;
					}
				}
				if (setHiden == true) {
					s01.setLayerClip(sequence, 0, -1, -1);
				}
			}
		}
		// refresh runs only when both setHiden and needFinishSet are true.
		if ((setHiden == true) && (needFinishSet == true)) {
			s01.refresh();
		}
		return s01;
	}

	private static void loadSounds(int soundIdStart, int soundIdMax,
			boolean isFirstLoad) {
		try {
			// The raw pack is opened on every call, before any sound is created.
			openRawPack("/0");
			if (isFirstLoad == true) {
				Sprite.initSounds(50);
			}
			for (int sound = soundIdStart; sound < soundIdMax; sound++) {
				new StringBuffer().append("sound ").append(sound);

				// Ids already loaded are skipped, so overlapping ranges across calls load each
				// sound once.
				if (Sprite.isSoundLoaded(sound) == false) {
					Sprite.createSound(sound, soundParams[sound]);
					Sprite.loadSound("/23", sound);
				}
			}
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Only stores the camera speed, limit and scroll permission; nothing in this class reads them.
	 */
	private static void setScroll(int max, int cameraXSpeed,
			boolean canMove) {
		cameraSpeed = cameraXSpeed;
		cameraLimit = max;
		canScroll = canMove;
	}
}
