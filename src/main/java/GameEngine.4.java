/*
 * Loads and releases the game's resources in small numbered steps, so that loading can be spread
 * over many calls. runPhase reads the static mode and fadeTimer fields and performs only the one
 * step they select. Mode 0 loads menu sprites, fonts, menu pages, sound timeouts and a splash
 * image. Mode 1 frees menu sprites, then loads a level's tables, tile layers, map sizes, collision
 * bytes, animation sets, entities and sounds. Mode 2 unloads the level again. Archives are opened
 * in one step and closed in a later one, so the steps must run in ascending order within a mode.
 */
import javax.microedition.lcdui.Image;

public final class GameEngine extends MathUtil {

	static Player2 player;
	static boolean loaded;
	public static Monster chaser;
	public static Entity enemy;

	private static int pendingAction;

	/**
	 * Filled by loadEntities with one five-int box per qualifying type-104 entity; bufferCount is
	 * the next free slot, and entries past the 20 slots are not possible without an exception.
	 */
	public static int[][] hitBoxes = new int[20][];

	public static int bufferCount;

	private static Image backBuffer = null;

	public static Image[] images;

	public static Song[] sprites;

	public static Song[] animFrames2;

	private static int mode;

	private static int fadeTimer;


	/**
	 * One entry per animation set 0..54; mode 1 skips loading set idx when flags[idx] != 1, unless
	 * the set is always loaded or the level needs it.
	 */
	private static int[] flags = new int[55];


	/**
	 * Each row is {animation set index, part number, archive entry}; mode 1 step 70 uses it to
	 * attach extra parts to sets that are already loaded, e.g. {24, 1, 5} gives set 24 part 1 from
	 * entry 5.
	 */
	private static int[][] layerTable = { { 0, 0, 0 }, { 0, 1, 1 },
			{ 0, 2, 2 }, { 0, 3, 3 }, { 24, 0, 4 }, { 24, 1, 5 },
			{ 34, 0, 6 }, { 1, 0, 7 }, { 1, 1, 8 }, { 19, 0, 10 },
			{ 38, 0, 9 } };

	private static int cursorX2;

	private static int bottomPanel;

	private static boolean clipped;

	public static int phase;


	private static boolean canFire;

	private static boolean godMode;

	private static boolean featureFive;

	private static boolean active;

	private static MediaEngine background;

	private static MediaEngine foreground;

	public static int currentLevel;

	/**
	 * Eleven map metrics computed in mode 1 step 7 from the tile layer sizes, with 20-pixel tiles
	 * and a 240 by 320 view.
	 */
	public static int[] mapSize;

	private static byte[] collisionData;

	private static byte[] compressedData;

	private static Song[] actorLayers;

	public static final int[] levelTable;

	/**
	 * Holds two archive names per level: index currentLevel*2 holds the actor sprites and
	 * currentLevel*2+1 holds the map data.
	 */
	private static String[] levelNames;

	private static int delay;

	private static boolean endingShown;

	private static boolean bannerShown;

	private static int[] pixels;

	static int cameraZoom;
	static int cameraTilt;

	private static byte[] saveBuffer2;

	private static int[] bonusTable;

	/**
	 * Runs one loading or unloading step chosen by mode and fadeTimer; it never advances fadeTimer
	 * itself, and any exception ends the step silently, leaving whatever it had loaded so far in
	 * place.
	 */
	private static void runPhase() {
		try {

			// Steps that read entries depend on the archive opened by an earlier step: step 1
			// opens "/6" for steps 2 and 3, step 5 opens "/12" for step 6, and step 4 or 6 closes
			// it again.
			if (mode == 0) {
				switch (fadeTimer) {
				case 0:
					MathUtil
							.openArchivePart(
									new StringBuffer().append("/").append(
											MathUtil.getResourceDir(0)).toString(), 0);
					return;
				case 1:
					MathUtil.openArchive("/6");

					return;
				case 2:
					sprites[4] = loadLayer(2, 7, false, false);
					sprites[5] = loadLayer(1, 7, false, false);

					return;
				case 3:
					// The palette read here is shared by both font sprites loaded in step 2, so
					// step 2 must run before this step.
					short[] de = (short[]) MathUtil.readObject(0);
					sprites[4].setPalette(de);

					sprites[5].setPalette(de);

					return;
				case 4:
					MathUtil.closeArchive();

					return;
				case 5:
					MathUtil.openArchive("/12");

					return;
				case 6:
					if (sprites[1] == null)
						sprites[1] = loadLayer(1, 1, true, true);

					MathUtil.closeArchive();

					return;
				case 7:
					MathUtil.openArchive("/22");

				// Step 7 falls through to step 8, and both leave the switch to reach the
				// sprites[3] load below; every other mode 0 step returns early.
				case 8:
					break;
				case 9:
					sprites[9] = loadLayer(1, 1, true, true);

					sprites[10] = loadLayer(2, 1, true, false);

					sprites[11] = loadLayer(6, 0, false, false);

					sprites[13] = loadLayer(7, 1, true, true);

					sprites[14] = loadLayer(5, 2, true, false);

					applyAlpha(sprites[14], 2, 40);

					return;
				case 10:
					sprites[7] = loadLayer(3, 0, false, false);

					return;
				case 11:
					MathUtil.closeArchive();

					return;
				case 12:
					MathUtil.openArchive("/2");

					saveBuffer2 = (byte[]) MathUtil.readObject(2);

					bonusTable = (int[]) MathUtil.readObject(7);

					MathUtil.closeArchive();

					return;
				case 13:
					MathUtil.openArchive("/23");

					loadSounds(0, 9, true);

					loadSounds(26, 28, false);

					loadSounds(15, 16, false);

					return;
				case 14:
					MathUtil.closeArchive();

					return;
				case 15:
					MathUtil.openArchive("/5");

					ListMenu.initArrays();

					ListMenu.parsePage(0);

					ListMenu.parsePage(1);

					ListMenu.parsePage(2);

					ListMenu.parsePage(3);

					ListMenu.parsePage(4);

					if (Platform.isExtended()) {
						ListMenu.parsePage(5);
					}
					ListMenu.parsePage(6);

					ListMenu.parsePage(7);

					ListMenu.parsePage(8);

					ListMenu.parsePage(17);

					ListMenu.parsePage(19);

					ListMenu.parsePage(20);

					ListMenu.parsePage(21);

					ListMenu.parsePage(22);

					MathUtil.closeArchive();

					return;
				case 16:
					// Registers sprites loaded in steps 2, 6, 7 and 9 with the menu, so those
					// steps must have run first; a sprite whose step failed is registered as null.
					ListMenu.setFont(0, sprites[4]);

					ListMenu.setFont(1, sprites[5]);

					ListMenu.setSprite(0, sprites[3]);

					ListMenu.setSprite(1, sprites[1]);

					ListMenu.setSprite(3, sprites[9]);

					ListMenu.setSprite(4, sprites[14]);

					ListMenu.setSprite(5, sprites[10]);

					ListMenu.setSprite(6, sprites[11]);

					return;
				case 17:
					MathUtil.openArchive("/1");

					MathUtil.readBytes(0);

					byte[] dumdum = MathUtil.readBytes(0);
					Image d = Image.createImage(dumdum, 0, dumdum.length);
					images[0] = d;

					MathUtil.closeArchive();

					return;
				default:
					return;
				}
				sprites[3] = loadLayer(0, 1, true, true);
			} else if (mode == 1) {
				switch (fadeTimer) {
				case 0:
					// Frees the menu sprites before level data is loaded, unregistering each from
					// its ListMenu slot first, then calls freeMemory to make room for the level.
					loadLevelTiles();
					if (sprites != null) {
						if (sprites[3] != null) {
							sprites[3].releaseSource();
							sprites[3] = null;
						}
						if (sprites[11] != null) {
							ListMenu.releaseSprite(6);
							sprites[11] = null;
						}
						if (sprites[14] != null) {
							ListMenu.releaseSprite(4);
							sprites[14].releaseSource();
							sprites[14] = null;
						}
						if (sprites[1] != null) {
							ListMenu.releaseSprite(1);
							sprites[1].releaseSource();
							sprites[1] = null;
						}
						if (sprites[10] != null) {
							ListMenu.releaseSprite(5);
							sprites[10] = null;
						}
						if (sprites[12] != null) {
							sprites[12].releaseSource();
							sprites[12] = null;
						}

						ListMenu.clearRow(4);
						if (Platform.isExtended())
							ListMenu.clearRow(5);
						ListMenu.clearRow(3);
						ListMenu.clearRow(7);
						ListMenu.clearRow(17);
						ListMenu.clearRow(20);
						background = null;
						foreground = null;
					}
					MathUtil.freeMemory();

					return;
				case 1:
					MathUtil.openArchive("/2");

					MathUtil.readObject(4);

					// These tables are dropped again in mode 2 step 0.
					Entity.headingTable = (int[]) MathUtil.readObject(1);

					Entity.angleTable = (int[]) MathUtil.readObject(0);

					Player2.ammoCosts = (int[]) MathUtil.readObject(6);

					MathUtil.closeArchive();

					return;
				case 2:
					loadStrings(new StringBuffer().append("/").append(
							MathUtil.getResourceDir(0)).toString(),
							1 + currentLevel);

					return;
				case 3:
					// Opens the actor archive for this level, which step 4 reads and step 5
					// closes.
					MathUtil.openArchive(levelNames[currentLevel << 1]);

					return;
				case 4:
					if (actorLayers != null)
						actorLayers = null;
					actorLayers = new Song[4];

					// Deferred-mode levels use only layers 1 and 2, plus layer 3 when the level
					// type is 4; other levels use layers 0 to 2, and layer 2 reuses layer 1's
					// sprite when isStateResult() is true.
					int lvl = levelTable[currentLevel];
					if (!isDeferredMode(lvl))
						actorLayers[0] = new Song();
					actorLayers[1] = new Song();

					actorLayers[2] = new Song();
					if (levelTable[currentLevel] == 4)
						actorLayers[3] = new Song();
					if (!isDeferredMode(lvl)) {
						actorLayers[0] = loadLayer(0, 1, true, true);

						actorLayers[1] = loadLayer(1, 1, true, true);
						if (isStateResult())
							actorLayers[2] = actorLayers[1];
						else
							actorLayers[2] = loadLayer(2, 1, true, true);
					}

					else {
						if (levelTable[currentLevel] == 4)
							actorLayers[3] = loadLayer(1, 1, true, true);
						actorLayers[1] = loadLayer(0, 1, true, true);
						actorLayers[2] = loadLayer(1, 1, true, true);
					}

					return;
				case 5:
					MathUtil.closeArchive();
					
					return;
				case 6:
					MathUtil.openArchive(levelNames[(currentLevel << 1) + 1]);

					if (mapSize != null)
						mapSize = null;

					if (compressedData != null)
						compressedData = null;

					mapSize = new int[11];

					MediaEngine.initLayers(240, 320, 20, 20);

					setScreenMode(0);
					// Entry 0 holds the packed entity records that step 72 passes to loadEntities.
					compressedData = MathUtil.readBytes(0);

					byte[] d = MathUtil.readBytes(1);
					loadAnimations(d);

					return;
				case 7:
					int compA = 0;

					int compB = 0;

					// Only layer 0 of a non-deferred level receives these values; level types 0, 1
					// and 4 set both to 1.
					if (levelTable[currentLevel] == 0
							|| levelTable[currentLevel] == 4
							|| levelTable[currentLevel] == 1) {
						compA = 1;
						compB = 1;
					}

					int tp = levelTable[currentLevel];

					// Tile layers take their three inputs from archive entries 3 to 5, 6 to 8 and
					// 9 to 11 in order, so the entry groups map to layers 1, 2, 3 in deferred mode
					// and to layers 0, 1, 2 otherwise.
					if (isDeferredMode(tp)) {
						MediaEngine.createAnimatedLayer(1,
								MathUtil.readBytes(3),
								MathUtil.readBytes(4),
								MathUtil.readBytes(5), actorLayers[1],
								1, 16, 0, 0);

						MediaEngine.setLayerPosition(1, 0, 0);

						MediaEngine.createAnimatedLayer(2,
								MathUtil.readBytes(6),
								MathUtil.readBytes(7),
								MathUtil.readBytes(8), actorLayers[2],
								1, 16, 0, 0);

						MediaEngine.setLayerPosition(2, 0, 0);

						if (levelTable[currentLevel] == 4) {
							MediaEngine.createLayer(3,
									MathUtil.readBytes(9),
									MathUtil.readBytes(10),
									MathUtil.readBytes(11), actorLayers[3],
									false, 16, 0, 0);

							MediaEngine.setLayerPosition(3, 0, 0);
							placeAt(202, 99);
						}
					} else {
						MediaEngine.createAnimatedLayer(0,
								MathUtil.readBytes(3),
								MathUtil.readBytes(4),
								MathUtil.readBytes(5),
								actorLayers[0], 0, 16, compA, compB);

						MediaEngine.setLayerPosition(0, 0, 0);

						MediaEngine.createAnimatedLayer(1,
								MathUtil.readBytes(6),
								MathUtil.readBytes(7),
								MathUtil.readBytes(8), actorLayers[1],
								0, 16, 0, 0);

						MediaEngine.setLayerPosition(1, 0, 0);

						MediaEngine.createAnimatedLayer(2,
								MathUtil.readBytes(9),
								MathUtil.readBytes(10),
								MathUtil.readBytes(11), actorLayers[2],
								0, 16, 0, 0);

						MediaEngine.setLayerPosition(2, 0, 0);
					}

					// For example, a layer 1 of 480 by 640 pixels gives 24 columns, 32 rows, 768
					// tiles, mapSize[8] = 240 and mapSize[10] = 320.
					mapSize[2] = MediaEngine.getLayerWidth(1);

					mapSize[3] = MediaEngine.getLayerHeight(1);

					// In deferred mode no layer 0 exists, so mapSize[5] and mapSize[6] keep their
					// value from the new array, which is zero.
					if (!isDeferredMode(levelTable[currentLevel])) {
						mapSize[5] = MediaEngine.getLayerWidth(0);

						mapSize[6] = MediaEngine.getLayerHeight(0);
					}

					mapSize[0] = mapSize[2] / 20;

					mapSize[1] = mapSize[3] / 20;

					mapSize[4] = mapSize[0] * mapSize[1];

					mapSize[7] = 0;

					mapSize[9] = 0;

					mapSize[8] = mapSize[2] - 240;

					
					mapSize[10] = mapSize[3] - 320;
					collisionData = MathUtil.readBytes(2);

					return;
				case 8:
					MathUtil.closeArchive();
					
					return;
				case 9:
					buildFlagTable();

					return;
				case 10:
					MathUtil.openArchive("/24");

					// The set array is created only once; the first time, this step returns early,
					// and otherwise it breaks out of the switch, which also ends the step.
					if (animFrames2 == null) {
						animFrames2 = new Song[55];

						return;
					}

					break;
				case 66:
					MathUtil.closeArchive();
					
					return;
				case 67:
					MathUtil.openArchive("/5");

					ListMenu.parsePage(9);

					ListMenu.parsePage(10);

					ListMenu.parsePage(11);

					ListMenu.parsePage(12);

					ListMenu.parsePage(13);

					ListMenu.parsePage(14);

					ListMenu.parsePage(15);

					ListMenu.parsePage(16);

					MathUtil.closeArchive();
					
					return;
				case 68:
					ListMenu.setSprite(7, sprites[13]);

					return;
				case 69:
					MathUtil.openArchive("/3");

					return;
				case 70:
					// Rows whose set was not loaded in steps 11 to 65 are skipped, and their
					// archive entries are never read.
					for (int idx = 0; idx < layerTable.length; idx++) {
						if (animFrames2[layerTable[idx][0]] != null)
							animFrames2[layerTable[idx][0]]
									.setPart(layerTable[idx][1],
											MathUtil.readBytes(layerTable[idx][2]));

					}

					break;
				case 71:
					MathUtil.closeArchive();
					
					return;
				case 72:
					// compressedData comes from step 6; if it is missing, no entities are created
					// but the buffers are still reset.
					if (compressedData != null) {
						loadEntities(compressedData, false);
						sortEntities(0);
					}

					resetSaveBuffer();

					clearBuffer();

					return;
				case 73:
					MathUtil.openArchive("/23");

					// Loads the sound slots 9 to 36 that mode 0 step 13 left out.
					loadSounds(9, 37, false);

					return;
				case 74:
					MathUtil.closeArchive();

					return;
				default:
					// Steps 11 to 65 each load one animation set, with idx 0..54; for example,
					// step 29 gives idx 18, which, when not flagged, loads only if the level type
					// is 0.
					if ((fadeTimer >= 11) && (fadeTimer < 66)) {
						int idx = fadeTimer - 11;

						// resources not flagged for this level are loaded only
						// when they are always needed or the level uses them
						if (flags[idx] != 1) {
							int idxA = idx;

							boolean alwaysLoaded = false;
							switch (idxA) {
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
							case 53:
								alwaysLoaded = true;
							}

							if (!alwaysLoaded) {
								int idxB = idx;

								boolean neededHere = false;
								switch (idxB) {
								case 18:
									if (levelTable[currentLevel] == 0) {
										neededHere = true;
									}
									break;
								case 20:
									if (isStateResult()) {
										neededHere = true;
									}
									break;
								case 28:
									if (currentLevel == 2) {
										neededHere = true;
									}
									break;
								case 29:
									if ((levelTable[currentLevel] == 0)
											|| (levelTable[currentLevel] == 2)) {
										neededHere = true;
									}
									break;
								case 38:
									if (levelTable[currentLevel] == 2) {
										neededHere = true;
									}
									break;
								case 43:
									if (levelTable[currentLevel] == 4) {
										neededHere = true;
									}
									break;
								}

								if (!neededHere) {
									return;
								}
							}

						}
						// A set that is already loaded is kept, so repeated runs of the same step
						// do nothing.
						if (animFrames2[idx] == null) {
							// This empty Song stays in the slot for sets 20, 29 and 43, whose
							// steps keep only data taken from the loaded file and then dispose of
							// the file.
							animFrames2[idx] = new Song();

							switch (idx) {
							case 0:
							case 1:
							case 34:
								animFrames2[idx] = loadLayer(idx, 0, false,
										false);

								if (idx == 0) {
									animFrames2[idx].setFrameValue(3, 128);
									animFrames2[idx].setFrameValue(4, 108);
								} else if (idx == 1) {
									animFrames2[idx].setFrameValue(5, 108);
								}

								return;
							case 4:
								animFrames2[idx] = loadLayer(idx, 0, false,
										false);

								animFrames2[idx].setFrameOffset(0, 0);

								animFrames2[idx].setFrameValue(0, 128);

								return;
							case 11:
								animFrames2[idx] = loadLayer(idx, 0, false,
										false);

								return;
							case 3:
							case 6:
							case 8:
							case 9:
								animFrames2[idx] = loadLayer(idx, 0, false,
										false);

								animFrames2[idx].setLooping(true);

								animFrames2[idx].setMode(1);

								break;
							case 24:
							case 32:
							case 38:
								animFrames2[idx] = loadLayer(idx, 1, true,
										false);

								return;
							case 19:
								if (currentLevel == 1)
									animFrames2[idx] = loadLayer(idx, 4,
											true, false);
								else
									animFrames2[idx] = loadLayer(idx, 1,
											true, false);

								return;
							case 18:
							case 33:
								animFrames2[idx] = loadLayer(idx, 1, true,
										true);

								return;
							case 23:
							case 26:
								animFrames2[idx] = loadLayer(idx, 1, true,
										true);

								return;
							case 15:
							case 16:
								animFrames2[idx] = loadLayer(idx, 1, true,
										true);

								return;
							case 12:
							case 41:
							case 42:
								animFrames2[idx] = loadLayerWith(
										idx, 1, 1, 108, false, false, false);

								if (isDeferredMode(levelTable[currentLevel])) {
									animFrames2[idx].setMode(0);
									return;
								}
								
								return;
							
							case 13:
							case 50:
								animFrames2[idx] = loadLayer(idx, 1, true,
										true);

								return;
							case 30:
								animFrames2[idx] = loadLayer(idx, 0, false,
										false);

								animFrames2[idx].setLooping(true);

								animFrames2[idx].setMode(1);

								return;
							case 28:
								animFrames2[idx] = loadLayer(idx, 0, false,
										false);

								animFrames2[idx].setLooping(true);

								animFrames2[idx].setMode(1);

								animFrames2[idx].setFrameValue(2, 160);

								animFrames2[idx].setFrameValue(3, 192);

								animFrames2[idx].setFrameValue(4, 176);

								animFrames2[idx].setFrameValue(5, 160);

								return;
							case 54:
								animFrames2[idx] = loadLayer(idx, 0, false,
										false);

								applyAlpha(animFrames2[idx], 1, 20);

								return;
							// Only frame 0's image is kept in backBuffer; sets 29 and 43 both
							// write the same field, so whichever loads last wins.
							case 29:
							case 43:
								Song frameSource = loadLayer(idx, 1, true,
										false);

								backBuffer = frameSource.getFrameImage(0, 0);

								frameSource.dispose();

								return;
							default:
								animFrames2[idx] = loadLayer(idx, 1,
										false, false);

								animFrames2[idx].setMode(0);

								return;
							case 20:
								// Copies the whole image into pixels as ARGB ints, row-major with
								// width w; cameraZoom and cameraTilt record the image's width and
								// height.
								Song pixelSource = loadLayer(idx, 1, true,
										false);

								Image image = pixelSource.getImage(0);

								int w = image.getWidth();

								int h = image.getHeight();

								cameraZoom = w;

								cameraTilt = h;

								pixels = new int[w * h];

								image.getRGB(pixels, 0, w, 0, 0, w, h);

								pixelSource.dispose();

								return;
							case 22:
								// Effect 2 with bit mask 1 marks frame 0, caches it and then
								// releases the file source.
								animFrames2[idx] = loadLayerWith(
										idx, 1, 2, -1, true, true,
										false);

								return;
							}
						}
						return;
					}
					break;
				}
			} else if (mode == 2) {
				// Undoes mode 1 in four steps: resetting game state and tables, unloading every
				// animation set, releasing level resources, then refreshing the layers.
				switch (fadeTimer) {
				case 0:
					clearAll();

					resetGameState(true);

					Entity.headingTable = null;

					Entity.angleTable = null;

					Player2.ammoCosts = null;

					return;
				case 1:
					if (animFrames2 != null) {
						for (int idx = 0; idx < 55; idx++) {
							if (animFrames2[idx] != null) {
								animFrames2[idx].unload();
								animFrames2[idx] = null;
							}
						}
					}

					animFrames2 = null;

					return;
				case 2:
					releaseLevelResources();

					// Puts sprites[1] back in menu slot 1, which mode 1 step 0 had released.
					ListMenu.setSprite(1, sprites[1]);

					MathUtil.freeMemory();

					return;
				case 3:
					refreshLayers();
				}
			}
			return;
		} catch (Exception e) {
			return;
		}

	}

	/**
	 * Parses packed entity records and creates each entity through Entity.create, storing the
	 * special ones in static fields. Each record is one count byte followed by that many
	 * little-endian 16-bit words, whose first word picks the entity kind. When noHitBoxes is
	 * false, type-104 entities with stats[2] == 13 add a box to hitBoxes. Any exception, such as a
	 * truncated record, stops parsing and keeps the entities made so far.
	 */
	private static void loadEntities(byte[] data, boolean noHitBoxes) {
		setSpeedSlow();
		delay = 32;
		short pos = 0;

		try {
			while (pos < data.length) {
				int count = data[(pos++)] & 0xFF;
				short[] words = new short[count];
				for (int w = 0; w < count; w++) {
					// For example, bytes 02 05 00 10 01 give count 2 and words {5, 0x0110}, that
					// is {5, 272}.
					words[w] = (short) ((data[(pos++)] & 0xFF) | (data[(pos++)] & 0xFF) << 8);
				}

				Entity entity = Entity.create(words[0], words);

				// A later type-0 record replaces an earlier one, so player ends up as the last
				// such entity.
				if (entity.type == 0)
					player = (Player2) entity;

				if (entity.type == 5) {
					enemy = entity;

					entity.anim.sequence.start(0);
				}

				if (entity.type == 8) {
					// The chaser's effect sprite uses animation set 6, so that set must be loaded
					// before this call; other type-8 entities get a running timeline only when
					// stats[4] is not -1.
					if (entity.stats[0] == 1) {
						chaser = (Monster) entity;

						chaser.effectSprite = null;

						chaser.effectSprite = new MediaEngine(animFrames2[6],
								((Entity) chaser).screenX, chaser.screenY);

						chaser.flags |= 4;
					} else if (entity.stats[4] != -1) {
						entity.aiState = null;

						entity.aiState = new TimelineTrack();

						int slot = TimelineTrack.findSlot(entity.stats[4]);
						entity.aiState.start(slot, null);

						entity.aiState.resume();
					}

				} else if ((!noHitBoxes) && (entity.type == 104)) {
					if (entity.stats[2] != 13)
						continue;
					// Boxes are {left, top, right, bottom, stats[6]}; sizes are shifted left by 8,
					// so stats[0] = 3 adds 768 to posX.
					hitBoxes[bufferCount] = new int[5];

					hitBoxes[bufferCount][0] = entity.posX;

					hitBoxes[bufferCount][1] = entity.posY;

					hitBoxes[bufferCount][2] = (entity.posX + (entity.stats[0] << 8));

					hitBoxes[bufferCount][3] = (entity.posY + (entity.stats[1] << 8));

					hitBoxes[bufferCount][4] = entity.stats[6];

					bufferCount += 1;
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Loads archive entry idA with no frame effect; each set bit of idB still selects a frame to
	 * cache when c is true, and autoPlay decides whether the file source is released afterwards.
	 */
	private static Song loadLayer(int idA, int idB, boolean c, boolean autoPlay) {
		return loadLayerWith(idA, idB, 0, 0, c, autoPlay, false);
	}

	/**
	 * Reads entry idA from the open archive into a new Song, applies one effect to every frame
	 * selected by idB, and returns it. Effect 1 sets frame value val, effect 2 marks the frame,
	 * effect 3 sets the frame offset to val, and 0 does nothing. The source is released only when
	 * frames were cached, since uncached frames still need it.
	 */
	private static Song loadLayerWith(int idA, int idB, int effect,
			int val, boolean c, boolean discardSource, boolean starA) {
		Song p = new Song();

		byte[] dumdum = MathUtil.readBytes(idA);
		p.load(dumdum, 0);

		// each set bit of idB selects a frame to adjust
		for (int idx = 0; (idB >> idx) != 0; idx++) {
			// For example, idB = 5 (binary 101) selects frames 0 and 2, and the loop stops at idx
			// 3 once idB >> 3 is 0.
			if (((idB >> idx) & 1) != 0) {
				switch (effect) {
				case 0:
					break;
				case 1:
					p.setFrameValue(idx, val);

					break;
				case 2:
					p.markFrame(idx);

					break;
				case 3:
					p.setFrameOffset(idx, val);
				}

				if (c) {
					p.cacheFrame(idx, 0, -1, -1);
				}

			}

		}

		if ((c) && (discardSource)) {
			p.releaseSource();
		}

		return p;
	}

	/**
	 * Loads sounds c to endA - 1 from "/23" after preparing "/0", skipping sounds that are already
	 * present. When starA is true the sound engine is first started with 37 slots, which is why
	 * mode 0 passes true only in its first call.
	 */
	private static void loadSounds(int c, int endA, boolean starA) {
		try {
			MathUtil.prepareArchive("/0");

			if (starA)
				MediaEngine.initEngine(37);

			for (int i = c; i < endA; i++) {
				new StringBuffer().append("sound ").append(i);
				if (!MediaEngine.hasSound(i)) {
					// bonusTable is read in mode 0 step 12, so loading sounds before that step
					// throws, and the catch then stops the rest of the range silently.
					MediaEngine.setTimeout(i, bonusTable[i]);
					MediaEngine.loadSound("/23", i);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Stores the three values as-is, with val in bottomPanel, y in cursorX2 and locked in clipped.
	 */
	private static void setScrollState(int val, int y, boolean locked) {
		cursorX2 = y;

		bottomPanel = val;

		clipped = locked;
	}

}
