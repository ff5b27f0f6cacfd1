/*
 * Drives a state machine in which one entry point receives a numbered message and acts on it for
 * whichever state `focusIndex` currently selects. By the code, message 0 sets a state up, 1
 * advances its logic, 2 draws it, 3 tears it down, and 4 and 5 clear and set `inMenu`. The boot,
 * title, transition/loading and in-level states are handled inline, and every other state number
 * is passed on to its own handler. States move forward by calling `queueLevel` with the next state
 * number, and each handler reads and writes the shared static fields below. Exceptions thrown by
 * any handler are caught inside the dispatcher, so a failing state never propagates to the caller.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game state lives in static fields, so every handler and every state number works on the same
 * single set of values. `MathUtil` statics are still called with their class name even though this
 * class extends it.
 */
public final class GameEngine extends MathUtil {
	// Game state

	static boolean enabled = true;
	private static boolean active2 = true;
	/**
	 * Positions of the player and the other entities are fixed point with 8 fractional bits: `posX
	 * >> 8` gives pixels, and 20 pixels is 5120.
	 */
	static Player2 player;
	static boolean playerInside;
	static boolean dirty;
	static boolean levelLoaded;
	static int frameCount2;
	static Entity focusEntity;
	public static Monster chaser;
	public static Entity enemy;
	/**
	 * Held while a dialog runs; each in-level update calls its `update`, and the field is set to
	 * null once `isActive` is false or the dialog is skipped.
	 */
	public static TransitionEffect activeDialog;
	private static int pendingAction;
	/**
	 * Number of the state that the dispatcher switch in `handleMessage` routes each message to.
	 */
	public static int focusIndex;
	private static int nextState;
	private static boolean dimScreen;
	private static boolean cheatActive;
	private static int dialogPortraitIndex;
	private static int titleTimer;
	/**
	 * Rectangles for background areas, the first `bufferCount` of which are used. Indices 0 to 3
	 * hold left, top, right and bottom in fixed point, and index 4 holds the vertical offset at
	 * which `backBuffer` is drawn inside the area.
	 */
	public static int[][] hitBoxes = new int[20][];
	public static int bufferCount;
	private static Image backBuffer = null;
	private static int pendingState;
	private static boolean inMenu;
	public static Image[] images;
	public static Song[] sprites;
	public static Song[] animFrames2;
	private static String currentText;
	private static long startTime;
	private static short[] textWidths;
	private static boolean needsRedraw;
	/**
	 * Text under the scoreboard and the tutorial is drawn only while this is below 32; at 32 or
	 * more it is reset to 0 instead.
	 */
	public static int screenShift = 0;
	/**
	 * Picks the fade length when the transition screen is entered, and chooses between drawing the
	 * buffered image and a black fill in its paint step; the transition exit sets it to 3.
	 */
	private static int mode;
	/**
	 * State that the transition screen queues when it finishes; it is set back to -1 once it has
	 * been queued.
	 */
	private static int nextScreen;
	/**
	 * Counts paint calls on the transition screen and sets the progress bar width against
	 * `fadeDuration`.
	 */
	private static int fadeTimer;
	private static int fadeDuration;
	private static boolean confirmed;
	private static boolean fadeDone;
	public static String[] labels;
	private static boolean clipped;
	public static int debugMode;
	private static boolean bossPhaseReady;
	private static boolean bossSeen;
	private static boolean showLevelInfo;
	private static boolean pauseIntroDelay;
	public static boolean soundEnabled;
	static boolean showBanner;
	private static boolean levelTransitionReady;
	private static boolean fadeIn;
	private static boolean godMode;
	public static boolean hudBarVisible;
	private static boolean hasSpecialKey;
	private static boolean titleScriptReady;
	private static boolean pauseKeyConsumed;
	private static boolean isReplay;
	private static boolean resetPending;
	private static boolean gameOver;
	private static int savedLevel;
	private static Image captionImage;
	public static int currentLevel;
	public static int gameMode;
	private static boolean playerSeen;
	public static int[] mapSize;
	private static Song[] actorLayers;
	public static final int[] levelTable;
	public static boolean showKeyIcon;
	private static int[] levelWorlds;
	public static int hitDamage;
	public static int cameraX;
	public static int cameraY;
	private static int bgOffset;
	/**
	 * Vertical offset for the scripted background scroll; when it is positive, the camera position
	 * is added and `cameraX` is used for the horizontal offset.
	 */
	public static int scrollY0;
	public static int bgScrollStep;
	/**
	 * Visible area, tested against entity and background rectangles to decide what counts as on
	 * screen and what gets drawn.
	 */
	public static int[] viewRect;
	/**
	 * While `shakeX` or `shakeY` is nonzero, this counts down once per update; both offsets are
	 * zeroed when it is no longer positive.
	 */
	private static int shakeTimer;
	private static int shakeX;
	private static int shakeY;
	static int enemyKills;
	static int phase;
	public static int spawnCount;
	public static int activeEntities;
	public static Entity[] activeSprites;
	public static int effectCount;
	public static Entity[] effectPool;
	public static int effectCount2;
	public static Entity[] enemyList;
	static boolean lockCamera;
	private static MediaEngine hudBar;
	/**
	 * Id of the last target the marker animation was started for; -1 forces a restart on the next
	 * matching frame.
	 */
	private static int lastTargetId;
	static int hintTimer;
	static int targetX;
	static int targetY;
	/**
	 * Pacing of the full-screen text card. 0 waits for a key, a positive value holds the card for
	 * that many paints, and other negative values advance a page on every paint. -1 means no card.
	 */
	static int selectedUnit;
	static boolean useTextTable;
	/**
	 * Runs from 0 to 16 and sets the height of the black bars drawn while `flashMode` is nonzero.
	 */
	private static int flashPhase;
	public static int flashMode;
	private static int flashAlpha;
	public static int flashDuration;
	private static int imageX;
	private static int dustTimer;
	public static TimelineTrack currentAnim;
	private static int fadeFrames;
	private static boolean cutsceneDone;
	private static boolean bannerShown;
	private static int fadeIndex;
	public static int fadeMask;
	private static int[] fadeTable;
	private static boolean introStarted;
	private static boolean bossAlive;
	/**
	 * One bit per world, set from `levelWorlds` on level entry; bit value 2 enables the HUD icon.
	 */
	private static int keyBitmap;
	/**
	 * Height of the top and bottom letterbox bars, changed by `letterboxSpeed` on every paint and
	 * clamped to the range 0 to 32.
	 */
	public static int letterboxHeight;
	private static int letterboxSpeed;
	/**
	 * Selects the full-screen fade: 1 darkens toward black, 2 lightens back, 0 means no fade.
	 * `fadeTimerB` holds the current alpha.
	 */
	public static int fadeStepTimer;
	public static int fadeTimerB;
	private static MediaEngine iconSprite;
	private static MediaEngine menuFont;
	private static MediaEngine labelFont;
	private static MediaEngine portraitC;
	private static boolean resuming;
	static int[] hintAnims;
	static int[] hintDurations;
	static int[] offsets;
	private static boolean postLevelReady;
	private static int[] levelSize;
	private static boolean musicEnabled;
	private static boolean soundEffectsEnabled;
	private static int[] levelIdList;
	private static int offset;

	/**
	 * Every branch checks `message` itself, so a state ignores message codes it does not handle.
	 * Both the routing and the handlers sit inside one try block, so a failure in any state is
	 * caught below and the message is dropped.
	 */
	private void handleMessage(final int message) {
		try {
			switch (focusIndex) {
			case 1:
				if (message == 0) {
					MathUtil.loadResource("/4", 0, 1);
					MathUtil.setEncoding("UTF-8");
					// `sprites` has 16 slots; this method uses slots 0, 1, 4, 5 and 15, and slots
					// 0 and 1 are loaded lazily by the states that draw them.
					images = new Image[1];
					sprites = new Song[16];
					musicEnabled = false;
					soundEffectsEnabled = false;
					soundEnabled = false;
					inMenu = false;
					pendingState = 0;
					MathUtil.initSystem();
					// `initSystem` runs first, then the number of levels is set before each
					// level's entry from `levelSize` is passed on by index.
					Song.setCount(levelSize.length);
					for (int i = 0; i < levelSize.length; i++) {
						Song.setLevel(i, levelSize[i]);
					}
					initPopups();
					try {
						// Only an explicit "0" in the HAS-BLOOD property disables `enabled`. An
						// absent property makes `getAppProperty` return null, the `equals` call
						// then throws, and the catch leaves the flag true.
						enabled = !MathUtil.brain
								.getAppProperty("HAS-BLOOD").equals("0");
					} catch (final Exception ex) {
						enabled = true;
					}
				}
				// The boot state queues the title state on its first update, so it lasts only one
				// logic step.
				if (message == 1)
					queueLevel(2);
				if (message == 4)
					inMenu = false;
				if (message == 5)
					inMenu = true;
				break;
			case 2:
				if (message == 0) {
					// The title image pair is loaded only when slot 0 is empty; exit (message 3)
					// clears slot 0 again, so each visit to the title screen reloads it from pack
					// "/12".
					if (sprites[0] == null) {
						MathUtil.openPack("/12");
						sprites[0] = loadLayer(0, 1, true, true);
						sprites[15] = loadLayer(2, 1, true, true);
						MathUtil.releaseResource();
					}
					needsRedraw = true;
					MathUtil.loadResource("/4", 0, 1);
					currentLevel = 0;
					gameMode = 0;
					fadeTimer = 0;
					fadeDuration = 0;
				}
				// The title screen leaves only after `titleTimer` exceeds 5000. It sets up the
				// transition screen (mode 0, target state 3) and queues state 4, which queues
				// state 3 itself once its fade completes.
				if (message == 1 && titleTimer > 5000) {
					nextScreen = 3;
					mode = 0;
					queueLevel(4);
				}
				if (message == 2) {
					MathUtil.setColor(0x000000);
					MathUtil.fillRect(0, 0, MathUtil.getWidth(), MathUtil.getHeight());
					// Frames 0 and 2 are both anchored at 120,160, the centre of the 240x320
					// screen, on top of the black fill.
					sprites[0].drawFrame(MathUtil.screen, 0, 0, 120, 160, 0);
					sprites[0].drawFrame(MathUtil.screen, 2, 0, 120, 160, 0);
				}
				if (message == 3) {
					fadeTimer = 0;
					sprites[0] = null;
					currentLevel = 0;
					loadProgress();
				}
				break;
			case 3:
				handlePauseMenu(message);
				break;
			case 4:
				if (message == 0) {
					// Entry to the transition screen resets the fade and sets `confirmed`, so the
					// target state is queued exactly once after the fade completes.
					setScrollState(-1, -1, false);
					fadeDone = false;
					confirmed = true;
					fadeTimer = 0;
					// The fade lengths are counted in paint calls: mode 0 is 18, mode 1 is 75 and
					// mode 2 is 4. Any other mode keeps whatever `fadeDuration` already held.
					switch (mode) {
					case 0:
						fadeDuration = 18;
						break;
					case 1:
						fadeDuration = 75;
						break;
					case 2:
						fadeDuration = 4;
						break;
					default:
						break;
					}
					// The main sound is stopped for every target except state 3.
					if (nextScreen != 3)
						stopMainSound();
					if (sprites[4] != null)
						sprites[4].setPalette(0);
					// Level text for the caption screen comes from string 89 plus the level index,
					// so level 2 reads string 91. A missing string becomes empty so that the
					// layout below still gets a value.
					if (nextScreen == 17) {
						// copy text from resources, wrapping as we go
						if ((currentText = lookupString(89 + currentLevel)) == null)
							currentText = "";
						// The line layout is computed once on entry at a width of 210 and reused
						// by every paint through `textWidths`.
						textWidths = sprites[4].layoutText(currentText, 210, 0);

						final int[] rgbData = new int[Config.screenWidth
								* Config.screenHeight];
						// translucent backdrop behind the caption text
						for (int i = 0; i < rgbData.length; i++) {
							rgbData[i] = 1275081839;
						}
						captionImage = Image.createRGBImage(rgbData,
								Config.screenWidth, Config.screenHeight, true);
					}
					// The backdrop is drawn once, straight into the screen graphics. Frame 1 of
					// slot 1 is used unless mode is 0 or the target is state 6; those cases get a
					// black fill.
					if (mode != 0 && nextScreen != 6) {
						if (sprites[1] == null) {
							MathUtil.openPack("/12");
							sprites[1] = loadLayer(1, 1, true, true);
							MathUtil.releaseResource();
						}
						sprites[1].drawFrame(MathUtil.getScreenGraphics(), 1, 0,
								120, 160, 0);
					} else {
						MathUtil.setColor(0x000000);
						MathUtil.fillRectOn(MathUtil.getScreenGraphics(), 0, 0, 240, 320);
					}
					// The caption image is composited only on this entry frame and then dropped,
					// so the full-screen pixel array is not kept alive.
					if (nextScreen == 17) {
						if (captionImage != null) {
							MathUtil.drawImageOn(MathUtil.getScreenGraphics(),
									captionImage, 0, 0, Graphics.TOP | Graphics.LEFT);
						}
						captionImage = null;
					}
				}
				if (message == 3) {
					mode = 3;
					captionImage = null;
				}
				if (message == 1) {
					// When the target is the in-level state, the screen waits for the key code
					// 16416 after the fade finishes. All other targets are queued automatically by
					// the next block.
					if (nextScreen == 17 && fadeDone && checkKey(16416)) {
						playShortSound(15);
						queueLevel(nextScreen);
						nextScreen = -1;
					}
					// `runPhase` is called once per update for as long as the fade is running.
					if (!fadeDone)
						runPhase();
					// Clearing `confirmed` after the first pass keeps `queueLevel` from being
					// called again on later updates before the state actually changes.
					if (confirmed && fadeDone) {
						if (nextScreen != 17) {
							queueLevel(nextScreen);
							nextScreen = -1;
						}
						confirmed = false;
					}
				}
				if (message == 4) {
					if (fadeTimer > 0)
						fadeTimer--;
				}
				if (message == 2) {
					// Modes 0 and 2 clear to black; every other mode shows the buffered image.
					if (mode != 0 && mode != 2) {
						MathUtil.drawImageOn(MathUtil.screen, MathUtil.bufferImage(),
								0, 0, Graphics.TOP | Graphics.LEFT);
					} else {
						MathUtil.setColor(0x000000);
						MathUtil.fillRect(0, 0, 240, 320);
					}
					int barWidth;
					// Bar width scales the fade progress to the 240-pixel screen. For example,
					// with `fadeDuration` 18 and `fadeTimer` 9, the width is 240*9/18 = 120. It is
					// capped at 240 because `fadeTimer` can run one step past the duration.
					if ((barWidth = 240 * fadeTimer / fadeDuration) > 240)
						barWidth = 240;
					if (sprites[5] != null) {
						if (nextScreen == 17) {
							sprites[4].drawWrapped(MathUtil.screen, currentText,
									textWidths, 120, 160, 0, 100,
									Graphics.VCENTER | Graphics.HCENTER);
							if (fadeDone) {
								if (isBlinkPhase()) {
									sprites[5].setPalette(3);
									sprites[5].drawString(MathUtil.screen,
											lookupString(13), 120, 295,
											Graphics.VCENTER | Graphics.HCENTER);
								}
								// Once the caption fade is done, this break leaves the whole case:
								// no progress bar is drawn and `fadeTimer` is not advanced, while
								// the prompt text blinks.
								break;
							}
							sprites[5].drawString(MathUtil.screen, lookupString(12),
									10, 5, Graphics.TOP | Graphics.LEFT);
						} else if (lookupString(12) != null && !fadeDone) {
							sprites[5].drawString(MathUtil.screen, lookupString(12),
									120, 295, Graphics.VCENTER | Graphics.HCENTER);
						}
					}
					if (!fadeDone) {
						int temp = barWidth;
						// With `enabled` set, the bar is drawn as 8-pixel tiles from slot 15, so a
						// width of 120 gives 15 tiles at x 0 to 112. Otherwise it is drawn as
						// plain filled rows between y 303 and 314.
						if (enabled) {
							int tempX = temp / 8;
							for (int i = 0; i < tempX; i++) {
								sprites[15].drawFrame(MathUtil.screen, 0, 0,
										0 + (i << 3), 304, 0);
							}
						} else {
							MathUtil.setColor(11645623);
							MathUtil.fillRectOn(MathUtil.screen, 0, 303, 240, 1);
							MathUtil.fillRectOn(MathUtil.screen, 0, 305, 240, 1);
							MathUtil.fillRectOn(MathUtil.screen, 0, 312, 240, 1);
							MathUtil.fillRectOn(MathUtil.screen, 0, 314, 240, 1);
							MathUtil.setColor(16707584);
							MathUtil.fillRectOn(MathUtil.screen, 0, 306, temp, 6);
							MathUtil.setColor(14741504);
							MathUtil.fillRectOn(MathUtil.screen, 0, 309, temp, 3);
						}
					}
					// Fade time is counted in paint calls. Starting from 0, `fadeDone` becomes
					// true on paint `fadeDuration` + 1, which is the 19th paint for mode 0.
					if (!fadeDone && ++fadeTimer > fadeDuration) {
						fadeDone = true;
					}
				}
				break;
			case 6:
				runMainMenu(message);
				break;
			case 7:
				handleLevelSelect(message);
				break;
			case 8:
				runLoadMenu(message);
				break;
			case 10:
				runToggleMenu(message);
				break;
			case 11:
				runOptionsMenu(message);
				break;
			case 12:
				handleStageSelect(message);
				break;
			case 13:
				runHelpScreen(message);
				break;
			case 14:
				handleMainMenu(message);
				break;
			case 15:
				runPageViewer(message);
				break;
			case 16:
				runPageViewerMenu(message);
				break;
			case 17: {
				if (message == 0) {
					// Entry to the in-level state. A new song is picked at random from
					// `levelIdList` only when `pendingAction` is 4 or a reset is pending, and the
					// song timer `offset` is zeroed at the same time.
					setScrollState(-3, -2, false);
					initPopups();
					mode = 3;
					if (pendingAction == 4 || resetPending) {
						int index = MathUtil.randomInt(0, levelIdList.length - 1);
						queueSound(levelIdList[index], 1);
						offset = 0;
						clearText();
					}
					if (resetPending)
						resetPending = false;

					savedLevel = currentLevel;
					ListMenu.buttonStates[0] = 0;
					// Marks the world of the level just entered. For example,
					// `levelWorlds[currentLevel]` = 1 sets bit value 2, which later enables the
					// HUD icon.
					keyBitmap |= 1 << levelWorlds[currentLevel];
				}
				if (message == 1) {
					offset += MathUtil.frameDelta;
					// Once more than 3000 time units have passed on a boss level, sound 6 is
					// requested on every update from then on, not just once.
					if (isBossLevel() && offset > 3000) {
						playShortSound(6);
					}
					// Labelled so that skipping a dialog can jump past the whole simulation step
					// for that update.
					update: {
						if (activeDialog != null) {
							activeDialog.update();
							// A dialog skip needs key code 65536 together with a current animation
							// whose `skippable` and `skipped` flags are both set. It finishes the
							// animation, resets and drops the dialog, and clears the
							// `TransitionEffect` sprites.
							if (checkKey(65536) && currentAnim != null
									&& currentAnim.skippable && currentAnim.skipped) {
								playShortSound(27);
								currentAnim.finish();
								currentAnim.skipped = true;
								activeDialog.reset();
								TransitionEffect.clearSprites();
								activeDialog = null;
								break update;
							}
							if (!activeDialog.isActive()) {
								activeDialog = null;
							}
						}
						// In godMode, one direction per update moves the camera 20 pixels and the
						// player 5120 fixed-point units, which is the same 20 pixels. The player
						// is then clamped inside the 240x320 view.
						if (godMode) {
							// free camera movement
							if (isKeyHeld(1028)) {
								cameraY -= 20;
								if (player != null)
									player.posY -= 5120;
							} else if (isKeyHeld(2304)) {
								cameraY += 20;
								if (player != null)
									player.posY += 5120;
							} else if (isKeyHeld(4112)) {
								cameraX -= 20;
								if (player != null)
									player.posX -= 5120;
							} else if (isKeyHeld(8256)) {
								cameraX += 20;
								if (player != null)
									player.posX += 5120;
							}
							if (player != null) {
								player.posX = clamp(player.posX,
										cameraX << 8, (cameraX + 240) << 8);
								player.posY = clamp(player.posY,
										cameraY << 8, (cameraY + 320) << 8);
							}
							// `hitDamage` is forced to 0 only for the duration of `updateEntities`
							// and restored right after, so the rest of the game sees its real
							// value.
							final int savedDamage = hitDamage;
							hitDamage = 0;

							prepareFrame();
							Player2.canDash = true;
							Player2.allowMoves = true;
							updateEntities();
							hitDamage = savedDamage;
						} else {
							// A shake flips the sign of both offsets every update while the timer
							// is positive (3 becomes -3, then 3 again), and zeroes them when it
							// runs out.
							if (shakeX != 0 || shakeY != 0) {
								if (shakeTimer > 0) {
									shakeX = -shakeX;
									shakeY = -shakeY;
								} else {
									shakeX = 0;
									shakeY = 0;
								}
								shakeTimer--;
							}

							prepareFrame();
							Player2.canDash = true;
							Player2.allowMoves = true;
							// Boxes 1, 0 and 2 are updated before `commitBoxes`, and only then
							// tested against the view. The player and the enemy use an overlap
							// test, while the chaser uses `rectContains`.
							if (player != null && player.isActive()) {
								player.updateBox(1);
								player.updateBox(0);
								player.updateBox(2);
								player.commitBoxes();
								playerInside = rectsOverlap(player.hitBox, viewRect);
							}
							if (chaser != null && chaser.isActive()) {
								chaser.updateBox(0);
								chaser.updateBox(1);
								chaser.commitBoxes();
								dirty = rectContains(chaser.hitBox, viewRect);
							}
							if (enemy != null && enemy.isActive()) {
								enemy.updateBox(0);
								enemy.updateBox(1);
								enemy.commitBoxes();
								levelLoaded = rectsOverlap(enemy.hitBox, viewRect);
							}
							updateEntities();
							// `lockCamera` is recomputed on every update. It is true only while a
							// running animation is not `cameraFree`, and it is passed to every
							// entity update below.
							lockCamera = false;
							if (currentAnim != null) {
								if (currentAnim.isRunning()) {
									currentAnim.step();
									if (!currentAnim.cameraFree) {
										lockCamera = true;
									}
								}

								// A finished animation is simply dropped. A skipped one is first
								// stepped to its end in a tight loop so that its remaining effects
								// still apply, then the buffer and dialog state are cleared. Both
								// paths pass the same three key codes to `setKeyFlags`.
								if (currentAnim.isDone()) {
									currentAnim = null;
									setKeyFlags(16416);
									setKeyFlags(32768);
									setKeyFlags(65536);
								} else if (currentAnim.skipped) {
									while (!currentAnim.isDone()) {
										currentAnim.step();
									}
									MathUtil.flushBuffer();
									clearDialogState();
									currentAnim = null;
									setKeyFlags(16416);
									setKeyFlags(32768);
									setKeyFlags(65536);
								}
							}
							for (int i = 0; i < activeEntities; i++) {
								activeSprites[i].update(lockCamera);
							}
							for (int i = 0; i < effectCount2; i++) {
								// With `enabled` off, entities that report `isBloody` are removed.
								// Entities with flag 0x80 are not updated: a type-1 entity outside
								// the view loses the flag, is removed, and sets `pauseFlag` to
								// force a layer refresh on the next paint. Other flagged entities
								// are queued by index.
								if (!enabled && enemyList[i].isBloody()) {
									enemyList[i].remove();
								} else if ((enemyList[i].flags & 0x80) != 0) {
									if (enemyList[i].type == 1
											&& !rectsOverlap(enemyList[i].bounds, viewRect)) {
										enemyList[i].flags &= ~0x80;
										enemyList[i].remove();
										Entity.pauseFlag = true;
									} else {
										Entity.enqueue(i);
									}
								} else {
									enemyList[i].update(lockCamera);
								}
							}
							if (player != null) {
								player.update(lockCamera);
								if (player.heldEntity != null) {
									player.heldEntity.update(lockCamera);
								}
							}
							// `advanceTimers` runs only while one of the two transition flags is
							// set.
							if (cutsceneDone || bannerShown) {
								MathUtil.advanceTimers(MathUtil.frameDelta);
							}
							// `flashMode` 1 counts `flashPhase` down to 0 and then switches itself
							// off; mode 2 counts it up to 16 and holds there.
							switch (flashMode) {
							case 1:
								if (--flashPhase <= 0) {
									flashPhase = 0;
									flashMode = 0;
								}
								break;
							case 2:
								if (++flashPhase >= 16)
									flashPhase = 16;
								break;
							default:
								break;
							}
						}
					}
					// `&&` binds tighter than `||`, so key code 32768 pauses unconditionally,
					// while `wasHeld` pauses only when not already in a menu. Pausing stops the
					// audio and queues state 12.
					if (checkKey(32768) || MathUtil.wasHeld && !inMenu) {
						stopAllSounds();
						inMenu = true;
						MathUtil.stopAllAudio();
						queueLevel(12);
					}
					if (currentAnim == null) {
						// `offsets[0]` advances only while no scripted animation is running.
						offsets[0] += MathUtil.scale(MathUtil.frameDelta, 100);
					}
				}
				if (message == 2) {

					MathUtil.setClip(0, 0, MathUtil.getWidth(), MathUtil.getHeight());

					// The short-circuit means `consumePendingRefresh` is called only when
					// `pauseFlag` is false. `pauseFlag` is cleared afterwards, so a removal only
					// forces one refresh.
					boolean paint = Entity.pauseFlag || Entity.consumePendingRefresh();
					Entity.pauseFlag = false;
					if (paint) {
						// In deferred levels, layer 0 is neither reset nor updated; its place is
						// taken by the background image drawn below.
						if (!isDeferredMode(levelTable[currentLevel])) {
							// Update static background layer
							MediaEngine.resetDirty(0);
							// Update all other layers
							if (isStateResult()) {
								MediaEngine.resetDirty(1);
							} else {
								MediaEngine.resetDirty(1);
								MediaEngine.resetDirty(2);
							}
						} else {
							MediaEngine.resetDirty(1);
							MediaEngine.resetDirty(2);
						}
					}
					int start = 0;
					if (isDeferredMode(levelTable[currentLevel]))
						start = 1;
					for (int z = start; z < 4; z++) {
						MediaEngine.updateLayer(z);
					}

					Entity.drawAll();

					// Non-deferred levels paint layers 0 and 1 with a null Graphics and layer 2
					// onto the screen. When `isStateResult` holds, only layer 0 is painted with
					// null and layer 1 goes to the screen.
					if (!isDeferredMode(levelTable[currentLevel])) {
						MediaEngine.paintLayer((Graphics) null, 0);
						if (!isStateResult()) {
							MediaEngine.paintLayer((Graphics) null, 1);
							MediaEngine.paintLayer(MathUtil.screen, 2);
						} else {
							MediaEngine.paintLayer(MathUtil.screen, 1);
						}
					} else {
						MediaEngine.paintLayer((Graphics) null, 1);
						MediaEngine.paintLayer(MathUtil.screen, 2);
						// Parallax divisor: the background moves at one fifth of the camera speed,
						// or at full speed on boss levels.
						int divisor = 5;
						if (isBossLevel())
							divisor = 1;
						// Scripted scrolling applies only to script 8 on level 0 or script 12 on a
						// boss level, and only while `bgScrollStep` is nonzero. Two copies 240
						// pixels apart tile the width: with b = 300, they land at x = -60 and x =
						// 180.
						if (currentAnim != null && currentAnim.isRunning()
								&& bgScrollStep != 0
								&& (currentLevel == 0 && currentAnim.scriptIndex == 8
								|| isBossLevel() && currentAnim.scriptIndex == 12)) {
							// scrolling background during scripted scenes
							int a = scrollY0;
							int b = bgOffset;
							if (scrollY0 > 0) {
								a += cameraY;
								b = cameraX;
							}
							MathUtil.drawImage(backBuffer, -b % 240, -a,
									Graphics.TOP | Graphics.LEFT);
							MathUtil.drawImage(backBuffer, 240 - b % 240, -a,
									Graphics.TOP | Graphics.LEFT);
							// `bgOffset` grows by one step per paint while the scripted scroll is
							// active.
							bgOffset += bgScrollStep;
						} else {
							// Each background area that touches the view is drawn separately. The
							// area is converted from fixed point to pixels, and `backBuffer` is
							// drawn clipped to the area at the parallax offset, using the area's
							// own vertical offset from index 4.
							for (int ul = 0; ul < bufferCount; ul++) {
								if (rectsOverlap(hitBoxes[ul], viewRect)) {
									int left = hitBoxes[ul][0] >> 8;
									int top = hitBoxes[ul][1] >> 8;
									int x2 = (hitBoxes[ul][2] >> 8) - left;
									int y2 = (hitBoxes[ul][3] >> 8) - top;

									int curX = toScreenX(hitBoxes[ul][0]);
									int curY = toScreenY(hitBoxes[ul][1]);

									// For example, with `cameraX` 700 and divisor 5, the first
									// copy is at -140 and the second at 100, so together they
									// cover the 240-pixel width.
									int curX2 = -cameraX / divisor % 240;
									int curY2 = -hitBoxes[ul][4];

									int curX2A = -cameraX / divisor % 240 + 240;

									MathUtil.setClip(curX, curY, x2, y2);
									MathUtil.drawImage(backBuffer, curX2, curY2,
											Graphics.TOP | Graphics.LEFT);
									// The second copy is drawn only if it overlaps the clipped
									// area. The clip is then reset to the full screen, because the
									// later drawing expects it.
									if (rectOverlapsRaw(curX, curY, curX + x2, curY + y2,
											curX2A, curY2, curX2A + 240, curY2 + 320)) {
										MathUtil.drawImage(backBuffer, curX2A, curY2,
												Graphics.TOP | Graphics.LEFT);
									}
									MathUtil.setClip(0, 0, 240, 320);

									// tile range covered by this area
									int startCol = left / 20;
									int startRow = top / 20;
									int endCol = startCol + x2 / 20;
									int endRow = startRow + y2 / 20;
									if (endCol > mapSize[0] - 1)
										endCol = mapSize[0] - 1;
									if (endRow > mapSize[1] - 1)
										endRow = mapSize[1] - 1;

									// Planes 1 and 2 are redrawn over the background image. A
									// pixel value of 255 means an empty cell, and cells more than
									// one tile off screen are skipped.
									for (int i = 1; i < 3; i++) {
										for (int y = startRow; y <= endRow; y++) {
											for (int x = startCol; x <= endCol; x++) {
												int collideX = 0;
												int collideY = 0;
												int id;
												if ((id = MediaEngine.getPlanePixel(i, x, y)) != 255) {
													int drawX = x * 20
															- MediaEngine.getLayerX(1);
													// Both tile planes are placed using the scroll
													// position of layer 1, so they stay aligned with
													// that layer.
													int drawY = y * 20
															- MediaEngine.getLayerY(1);
													if (drawX <= 240 && drawX >= -20
															&& drawY <= 320 && drawY >= -20) {
														int tmpStack;
														if (((tmpStack = MediaEngine
																.getPlaneMask(i, x, y)) & 1) != 0) {
															collideX += 20;
														}
														if ((tmpStack & 2) != 0) {
															collideY += 20;
														}
														actorLayers[i].drawTile(MathUtil.screen,
																id, drawX + collideX,
																drawY + collideY, tmpStack);
													}
												}
											}
										}
									}
								}
							}
						}
					}

					// Every pooled effect is drawn. With `hudBarVisible` set, an overlay is added
					// showing the entity id, position in pixels and boxes: white for bounds, green
					// for the body box, red for the hit box.
					for (int i = 0; i < effectCount; i++) {

						effectPool[i].draw(MathUtil.screen);
						if (hudBarVisible) {
							effectPool[i].updateBox(3);
							int x = toScreenX(effectPool[i].bounds[0]);
							int y = toScreenY(effectPool[i].bounds[1]);

							MathUtil.setColor(-1);
							MathUtil.fillRect(x, y - 10, 20, 10);
							MathUtil.setColor(0x000000);
							MathUtil.drawString(Integer.toString(((Entity) effectPool[i]).id),
									x, y, Graphics.LEFT | Graphics.BOTTOM);

							// Type-1 entities with a custom box get one built from `data[5..8]`:
							// an x,y offset from the entity position, then a width and height.
							if (effectPool[i].type == 1 && effectPool[i].hasCustomBox()) {
								int[] bb = new int[4];
								bb[0] = effectPool[i].posX + effectPool[i].data[5];
								bb[1] = effectPool[i].posY + effectPool[i].data[6];
								bb[2] = bb[0] + effectPool[i].data[7];
								bb[3] = bb[1] + effectPool[i].data[8];
								drawClipped(bb, 0xFF);
							} else {
								drawClipped(effectPool[i].bounds, 0xFF);
							}

							if (effectPool[i] == player || effectPool[i] == player.partner) {
								MathUtil.setColor(-1);
								final int px = toScreenX(effectPool[i].bounds[0]);
								final int py = toScreenY(effectPool[i].bounds[1]);
								MathUtil.fillRect(px, py, 30, 20);
								MathUtil.setColor(0x000000);
								MathUtil.drawString(Integer.toString(effectPool[i].posX >> 8),
										px, py, Graphics.LEFT | Graphics.TOP);
								MathUtil.drawString(Integer.toString(effectPool[i].posY >> 8),
										px, py + 10, Graphics.LEFT | Graphics.TOP);
							}
							if (isBossLevel() && chaser != null) {
								MathUtil.setColor(-1);
								MathUtil.fillRect(0, 150, 30, 30);
								MathUtil.setColor(0x000000);
								MathUtil.drawString("DFA TANK: " + ((Entity) chaser).id, 0, 150,
										Graphics.LEFT | Graphics.TOP);
								MathUtil.drawString(Integer.toString(chaser.posX >> 8), 0,
										160, Graphics.LEFT | Graphics.TOP);
								MathUtil.drawString(Integer.toString(chaser.posY >> 8),
										0, 170, Graphics.LEFT | Graphics.TOP);
							}

							effectPool[i].updateBox(1);
							drawClipped(effectPool[i].bodyBox, 0x00FF00);

							effectPool[i].updateBox(0);
							drawClipped(effectPool[i].hitBox, 0xFF0000);

							MathUtil.setColor(0xFF0000);
							MathUtil.fillPoint(MathUtil.screen, ((Entity) effectPool[i]).screenX,
									effectPool[i].screenY, 1, 1);
						}
					}

					// marker drawn over the player's target
					hint: {
						if (player.state == 60) {
							if (player.heldEntity != null) {
								// `hudBar` is created lazily from `animFrames2[8]` and reused on
								// later frames. Creating it resets `lastTargetId` so that the next
								// target starts a fresh track.
								if (hudBar == null) {
									(hudBar = new MediaEngine(animFrames2[8],
											toScreenX(player.heldEntity.data[18]),
											toScreenY(player.heldEntity.data[19])))
											.startTrack(9, 1);
									lastTargetId = -1;
								} else {
									hudBar.startTrack(9, 1);
									hudBar.setPosition(
											toScreenX(player.heldEntity.data[18]),
											toScreenY(player.heldEntity.data[19]));
								}
								if (currentAnim == null
										|| currentAnim != null && !currentAnim.isRunning()
										|| player.isOnScreen()) {
									hudBar.render();
								}
							}
						} else if (player.state == 9) {
							// In state 9, the marker shows only while the held entity is in state
							// 2 or 3, and it is anchored at `data[6]`, `data[7]` instead of
							// `data[18]`, `data[19]`.
							if (player.heldEntity != null
									&& (player.heldEntity.state == 2 || player.heldEntity.state == 3)) {
								if (hudBar == null) {
									(hudBar = new MediaEngine(animFrames2[8],
											toScreenX(player.heldEntity.data[6]),
											toScreenY(player.heldEntity.data[7])))
											.startTrack(9, 1);
									lastTargetId = -1;
								} else {
									hudBar.startTrack(9, 1);
									hudBar.setPosition(
											toScreenX(player.heldEntity.data[6]),
											toScreenY(player.heldEntity.data[7]));
								}
								hudBar.advance(MathUtil.frameDelta);
								if (isStateEnding() || currentAnim == null
										|| currentAnim != null && !currentAnim.isRunning()) {
									hudBar.render();
								}
							}
						} else if (player.state == 83 && player.target != null) {
							if (hudBar == null) {
								(hudBar = new MediaEngine(animFrames2[8],
										((Entity) player.target).screenX, player.target.screenY))
										.startTrack(30, 1);
								lastTargetId = -1;
							} else {
								hudBar.setPosition(((Entity) player.target).screenX,
										player.target.screenY - 20);
							}
							// The track follows `Player2.stage`: stages 2 to 13 use 31, 14 and up
							// use 32, and lower stages use 30.
							if (Player2.stage > 1 && Player2.stage < 14) {
								hudBar.startTrack(31, 1);
							} else if (Player2.stage >= 14) {
								hudBar.startTrack(32, 1);
							} else {
								hudBar.startTrack(30, 1);
							}
							hudBar.advance(MathUtil.frameDelta);
							if (currentAnim == null
									|| currentAnim != null && !currentAnim.isRunning()) {
								hudBar.render();
							}
						} else if (player.state != 34 && !Player2.alive) {
							Entity tempTarget = player.target;
							// `hintTimer` counts down once per paint in this branch. The
							// mid-animation seek below happens only while it is still
							// non-negative.
							hintTimer--;
							if (tempTarget == null) {
								lastTargetId = -1;
							} else if (!lockCamera || tempTarget.isOnScreen()) {
								if (hudBar == null) {
									(hudBar = new MediaEngine(animFrames2[8],
											toScreenX(tempTarget.posX),
											toScreenY(tempTarget.posY))).startTrack(28, 1);
									lastTargetId = -1;
								}

								// Track 10 is restarted when the target id changes or the current
								// run has looped; the new id is recorded so the restart happens
								// once per target.
								if (lastTargetId != tempTarget.id || hudBar.hasLooped()) {
									if (lastTargetId != tempTarget.id) {
										lastTargetId = tempTarget.id;
									}
									hudBar.startTrack(10, 1);
								}
								if (player.state != 3)
									hudBar.advance(MathUtil.frameDelta);

								int curX = toScreenX(tempTarget.posX);
								int curY = toScreenY(tempTarget.posY);

								// Type-1 targets in states 34 to 37, or showing animation 55, get
								// no marker for this frame.
								if (tempTarget.type == 1) {
									if (tempTarget.state == 37
											|| tempTarget.state == 36
											|| tempTarget.state == 34
											|| tempTarget.state == 35
											|| tempTarget.getAnimId() == 55) {
										break hint;
									}
									// The looping track 28 is held at its midpoint while
									// `hintTimer` is non-negative and key code 16416 is not held.
									hudBar.startTrack(28, -1);

									if (hudBar.getTrack() == 28 && hintTimer >= 0
											&& !isKeyHeld(16416)) {
										hudBar.seek(hudBar.getLength() / 2);
									}

									if (tempTarget.state == 40) {
										if (tempTarget.isFlipped()) {
											curX += 45;
										} else {
											curX -= 45;
										}
										curY += 25;
									}

									// `data[11]` scales the offsets as a percentage. For a
									// standing target with value 50, y moves by -45*50/100 = -22
									// and x by 1*50/100 = 0. The values 0 and 100 use the unscaled
									// offsets in the else branch.
									if (tempTarget.data[11] > 0 && tempTarget.data[11] != 100) {
										int h2 = 1;
										int v2 = -45;
										if (tempTarget.isJumping() || tempTarget.isFalling()) {
											h2 = -4;
											v2 = -23;
										}
										if (tempTarget.isFlipped())
											curX -= h2 * tempTarget.data[11] / 100;
										else
											curX += h2 * tempTarget.data[11] / 100;
										curY += v2 * tempTarget.data[11] / 100;
									} else {
										int h2 = 1;
										int v2 = -45;
										if (tempTarget.isJumping() || tempTarget.isFalling()) {
											h2 = 8;
											v2 = -23;
										}
										if (tempTarget.isCrouching()) {
											h2 = tempTarget.isFlipped() ? -1 : 0;
											v2 = -25;
										}
										if (tempTarget.isFlipped())
											curX -= h2;
										else
											curX += h2;
										curY += v2;
									}
								} else {
									// Apart from type 1, only type 15 targets get a marker, placed
									// 35 pixels above the target.
									if (tempTarget.type != 15) {
										break hint;
									}
									curY -= 35;
								}

								hudBar.setPosition(curX, curY);

								if (player.comboStep != -1) {
									hudBar.render();
								}
								// `Entity.paused` is cleared each time this path runs and set only
								// while the marker shows frame 15 or 16.
								Entity.paused = false;
								if (hudBar.currentFrame() == 16 || hudBar.currentFrame() == 15) {
									Entity.paused = true;
								}
							}
						}
					}

					// On level 2, the enemy health bar appears only once its value in `data[2]`
					// drops below the full 1000, and it is drawn 90 pixels above the enemy.
					if (currentLevel == 2 && enemy != null && !lockCamera
							&& !Entity.isPaused() && enemy.anim.getTrack() != 4
							&& enemy.data[2] < 1000) {
						Entity.drawHealthBar(MathUtil.screen, enemy.data[2], 1000,
								((Entity) enemy).screenX, enemy.screenY - 90, false);
					}

					if (hasSpecialKey)
						drawKeyOverlay();

					if (!godMode && focusIndex == 17) {

						if (player != null && player.effectAnim != null
								&& player.effectAnim.getSource() == animFrames2[8]) {
							player.effectAnim.render();
						}

						// Every ninth frame while `isStateResult` holds, a type-15 entity is
						// spawned at a random x across the view, at its bottom edge `cameraY` +
						// 320.
						if (isStateResult() && MathUtil.frameNumber % 9 == 0
								&& (currentAnim == null || !currentAnim.skippable)) {
							final short info[] = new short[10];
							info[1] = -1;
							info[2] = (short) (cameraX + MathUtil.randomInt(0, 240));
							info[3] = (short) (cameraY + 320);
							info[5] = (short) (0 + MathUtil.randomInt(0, 2));
							info[4] = 5;
							info[8] = -1;
							info[7] = 110;
							Entity.create(15, info);
						}

						if (cutsceneDone) {
							MathUtil.drawOverlay(MathUtil.screen);
						}

						// While `bannerShown` is set, `fadeIndex` advances one entry of
						// `fadeTable` per paint, filling the screen with that entry masked by
						// `fadeMask`. Running past the end ends both the fade and the transition.
						// With only `cutsceneDone` set, the transition ends after `fadeFrames`
						// paints.
						if (bannerShown) {
							if ((++fadeIndex) >= fadeTable.length) {
								endFadeIn();
								endTransition();
							} else {
								MathUtil.fillScreen(MathUtil.screen,
										fadeTable[fadeIndex] & fadeMask);
							}
						} else if (cutsceneDone && (++fadeIndex) >= fadeFrames) {
							endTransition();
						}
						// HUD icon
						if (showKeyIcon && (keyBitmap & 2) != 0) {
							final Song tmp1 = animFrames2[15];

							if (iconSprite == null) {
								(iconSprite = new MediaEngine(tmp1, 0, 0)).startTrack(0, -1);
							}
							iconSprite.advance(MathUtil.frameDelta);
							iconSprite.render();
						}
						// Scoreboard
						if (player.state == 34) {
							final Graphics g = MathUtil.screen;

							g.setColor(0x000000);
							g.fillRect(0, 0, 240, 75);
							g.fillRect(0, 245, 240, 75);
							g.setClip(0, 75, 240, 170);

							if (menuFont == null) {
								menuFont = new MediaEngine(animFrames2[28], 0, 0);
							} else if (menuFont.getSource() != animFrames2[28]) {
								menuFont.setSource(animFrames2[28]);
							}
							menuFont.startTrack(0, -1);
							menuFont.advance(MathUtil.frameDelta);
							menuFont.setPosition(120, 160);
							menuFont.render();

							if (labelFont == null) {
								labelFont = new MediaEngine(animFrames2[28], 0, 0);
							} else if (labelFont.getSource() != animFrames2[28]) {
								labelFont.setSource(animFrames2[28]);
							}
							int t = 0;
							// The label track is 30 for stages 1 to 13 and 31 for stage 14 and up,
							// but only when `lastAttacker` is set; otherwise track 0 is started
							// and not rendered.
							if (Player2.stage > 0 && Player2.stage < 14
									&& Player2.lastAttacker != null) {
								t = 30;
							} else if (Player2.stage >= 14 && Player2.lastAttacker != null) {
								t = 31;
							}
							labelFont.startTrack(t, 1);
							labelFont.advance(MathUtil.frameDelta);
							labelFont.setPosition(120, 160);
							if (labelFont.getTrack() == 30 || labelFont.getTrack() == 31)
								labelFont.render();

							if (portraitC == null) {
								portraitC = new MediaEngine(animFrames2[28], 0, 0);
							} else if (portraitC.getSource() != animFrames2[28]) {
								portraitC.setSource(animFrames2[28]);
							}
							int anim = 29;
							// The portrait picks track 28 or 29 at random on every paint.
							if (MathUtil.randomInt(0, 2) == 1) {
								anim = 28;
							}
							portraitC.startTrack(anim, -1);
							portraitC.advance(MathUtil.frameDelta);
							portraitC.setPosition(120, 205);
							portraitC.render();

							drawNumber(g, MathUtil.randomInt(20, 30), 104, 198);

							drawSmallNumber(g, 582, 55, 175, false);

							drawSmallNumber(g, Player2.counterC >> 1, 108, 125, true);

							// The meter frame follows `counterC >> 1`: above 100 uses frame 1, 81
							// to 100 frame 2, and so on down to 1 to 20 frame 6; 0 or less draws
							// none. For example, `counterC` 130 gives 65, which is frame 4.
							if (Player2.counterC >> 1 > 100) {
								menuFont.getSource().drawFrame(g, 1, 0, 120, 160, 0);
							} else if (80 < (Player2.counterC >> 1)
									&& (Player2.counterC >> 1) <= 100) {
								menuFont.getSource().drawFrame(g, 2, 0, 120, 160, 0);
							} else if (60 < (Player2.counterC >> 1)
									&& (Player2.counterC >> 1) <= 80) {
								menuFont.getSource().drawFrame(g, 3, 0, 120, 160, 0);
							} else if (40 < (Player2.counterC >> 1)
									&& (Player2.counterC >> 1) <= 60) {
								menuFont.getSource().drawFrame(g, 4, 0, 120, 160, 0);
							} else if (20 < (Player2.counterC >> 1)
									&& (Player2.counterC >> 1) <= 40) {
								menuFont.getSource().drawFrame(g, 5, 0, 120, 160, 0);
							} else if (0 < (Player2.counterC >> 1)
									&& (Player2.counterC >> 1) <= 20) {
								menuFont.getSource().drawFrame(g, 6, 0, 120, 160, 0);
							}

							if (!lockCamera
									&& (activeDialog == null
									|| activeDialog != null && !activeDialog.isInstant())
									&& getScreenMode() != 8) {

								g.setClip(0, 0, 240, 320);

								// From stage 14 on, a red bar fills a 98-pixel outline at 2 pixels
								// per stage, so stage 20 gives 12 pixels.
								if (Player2.stage >= 14) {
									MathUtil.setColor(0xFFFFFF);
									MathUtil.drawRect(71, 59, 98, 6);

									MathUtil.setColor(0xFF0000);
									MathUtil.fillRect(72, 60, (Player2.stage - 14) << 1, 4);
								}

								if (labelFont.getTrack() != 31) {
									sprites[4].setPalette(0);
									sprites[4].drawWrapped(g, lookupString(128),
											sprites[4].layoutText(lookupString(128), 150, 250),
											120, 268, 0, 4,
											Graphics.TOP | Graphics.HCENTER);
								}

								if (screenShift < 32) {
									if (player.inputState == -1 || Player2.stage >= 14) {
										sprites[4].setPalette(0);
										// The prompt uses palette 3 on every third frame, which
										// makes it blink.
										if ((MathUtil.frameNumber % 3) == 0)
											sprites[4].setPalette(3);
										else
											sprites[4].setPalette(0);
										sprites[4].drawWrapped(g, lookupString(129),
												sprites[4].layoutText(lookupString(129), 150, 250),
												120, 284, 0, 4,
												Graphics.TOP | Graphics.HCENTER);
									}
								} else {
									screenShift = 0;
								}
							}
							// The HUD is drawn either with the scoreboard, or when there is no
							// letterbox, no flash bars and no tutorial.
							drawHud(MathUtil.screen);
						} else if (letterboxHeight <= 0 && flashMode == 0
								&& player != null && !player.showTutorial) {
							drawHud(MathUtil.screen);
						}

						// red flashing border
						if (flashDuration > 0) {
							final int color = 0xFF0000;
							// Alpha drops by 10 per paint and wraps back to 60 once it reaches 0.
							// Multiplication and division bind before the shift, so 50 gives
							// 255*50/100 = 127, which is then shifted into the alpha byte and
							// combined with red.
							if ((flashAlpha -= 10) <= 0) {
								flashAlpha = 60;
							}
							final int alpha = 255 * flashAlpha / 100 << 24;
							MathUtil.setTint(alpha | color);
							// Four 3-pixel strips form the border; the vertical strips run the
							// full height and cover the corners.
							MathUtil.fillTintRect(MathUtil.screen, 3, 0, 234, 3);
							MathUtil.fillTintRect(MathUtil.screen, 3, 317, 234, 3);
							MathUtil.fillTintRect(MathUtil.screen, 0, 0, 3, 320);
							MathUtil.fillTintRect(MathUtil.screen, 237, 0, 3, 320);
							flashDuration--;
						}

						// `imageX` counts down the paints that still get the fade overlay.
						if (imageX > 0) {
							drawFade(1493106688);
							imageX--;
						}

						if (dustTimer > 0) {
							player.spawnDust();
							dustTimer--;
						}

						// `letterboxSpeed` is added on every paint, so a positive speed closes the
						// bars and a negative one opens them; the height stays between 0 and 32.
						if ((letterboxHeight += letterboxSpeed) <= 0) {
							letterboxHeight = 0;
						} else {
							if (letterboxHeight >= 32)
								letterboxHeight = 32;
							MathUtil.setColor(0x000000);
							MathUtil.fillRect(0, 0, 240, letterboxHeight);
							MathUtil.fillRect(0, 320 - letterboxHeight, 240, letterboxHeight);
						}

						{
							final Graphics g = MathUtil.screen;
							if (flashMode != 0) {
								MathUtil.setColor(0x000000);
								// Bar height is 160*`flashPhase`/16, so phase 8 gives 80 pixels
								// each and phase 16 covers the whole 320-pixel screen.
								final int height = 160 * flashPhase / 16;
								MathUtil.fillRectOn(g, 0, 0, 240, height);
								MathUtil.fillRectOn(g, 0, 320 - height, 240, height);
							}

							if (activeDialog != null)
								activeDialog.paint();
							// The full-screen text card shows page `targetX` and advances until it
							// passes `targetY`, then resets all three fields and finishes the
							// animation. For example, 5 to 7 shows pages 5, 6 and 7.
							if (targetX != -1 && targetY != -1
									&& selectedUnit != -1 && currentAnim != null) {

								MathUtil.setColor(0x000000);
								MathUtil.fillRectOn(MathUtil.screen, 0, 0, Config.screenWidth,
										Config.screenHeight);
								sprites[4].setPalette(2);

								String str;
								if (useTextTable) {
									str = lookupString(targetX);
								} else {
									str = labels[targetX];
								}
								final short[] points = sprites[4].layoutText(str,
										Config.screenWidth - 20, Config.screenHeight - 40);

								sprites[4].drawWrapped(MathUtil.screen, str, points,
										Config.screenWidth >> 1,
										Config.screenHeight >> 1, 0, 100,
										Graphics.VCENTER | Graphics.HCENTER);

								if (selectedUnit == 0) {
									if (isBlinkPhase())
										ListMenu.drawLabel(13, 0, 1, 0, 0);
									currentAnim.hold();
									if (checkKey(16416)) {
										if (targetX < targetY)
											targetX++;
										else {
											selectedUnit = -1;
											targetY = -1;
											targetX = -1;
											currentAnim.finish();
										}
									}
								} else if (selectedUnit-- > 0) {
									currentAnim.hold();
								} else if (selectedUnit < 0) {
									if (targetX < targetY)
										targetX++;
									else {
										selectedUnit = -1;
										targetY = -1;
										targetX = -1;
										currentAnim.finish();
									}
								}
							}
						}
					}

					// The tutorial text follows the same visibility rule as the scoreboard text,
					// and `drawHud` is still called when that rule fails.
					if (player != null && player.showTutorial) {

						if (!lockCamera
								&& (activeDialog == null
								|| activeDialog != null && !activeDialog.isInstant())
								&& getScreenMode() != 8
								&& screenShift < 32) {

							sprites[4].drawWrapped(MathUtil.getGraphics(),
									lookupString(88),
									sprites[4].layoutText(lookupString(88), 200, 250),
									120, 25, 0, 4, Graphics.TOP | Graphics.HCENTER);

							// The icon is placed 10 pixels to the right of string 85, which is
							// drawn at x 90, so it follows the measured text width.
							animFrames2[6].drawFrame(MathUtil.getGraphics(), 107, 0,
									90 + stringWidth(lookupString(85)) + 10, 264, 0);

							sprites[4].setPalette(0);
							sprites[4].drawString(MathUtil.getGraphics(),
									lookupString(85), 90, 264,
									Graphics.TOP | Graphics.LEFT);
							sprites[4].drawWrapped(MathUtil.getGraphics(), lookupString(87),
									sprites[4].layoutText(lookupString(87), 150, 200),
									120, 284, 0, 4, Graphics.TOP | Graphics.HCENTER);

						} else {
							screenShift = 0;
						}
						drawHud(MathUtil.getGraphics());
					}

					drawPopups();
					// Dialogue is here.
					drawText(MathUtil.screen);
					if (currentAnim != null) {

						final TimelineTrack timeline = currentAnim;
						final Graphics g = MathUtil.screen;

						// Two choice buttons sit at x 60 and 180. The chosen one uses frame 107
						// with its text 2 pixels lower; the other uses frame 106 with its text 2
						// pixels higher.
						if (currentAnim.showChoice) {
							sprites[4].setPalette(3);

							int frameShift = 0;
							int h = -2;
							if (timeline.choice == 0) {
								frameShift = 1;
								h = 2;
							}
							animFrames2[6].drawFrame(g, frameShift + 106, 0, 60, 160, 0);
							sprites[4].drawString(g, lookupString(6), 60, h + 160,
									Graphics.VCENTER | Graphics.HCENTER);

							int frameShift2 = 0;
							int h2 = -2;
							if (timeline.choice == 1) {
								frameShift2 = 1;
								h2 = 2;
							}
							animFrames2[6].drawFrame(g, frameShift2 + 106, 0, 180, 160, 0);
							sprites[4].drawString(g, lookupString(7), 180, h2 + 160,
									Graphics.VCENTER | Graphics.HCENTER);
						}
					}

					// fade fx
					if (fadeStepTimer != 0) {
						final Graphics g = MathUtil.screen;
						switch (fadeStepTimer) {
						case 1:
							// Fading out adds 51 per paint, tinting at 51, 102, 153 and 204. At
							// 255 the screen is filled solid black and stays that way until the
							// mode changes.
							if ((fadeTimerB += 51) < 255) {
								MathUtil.setTint(fadeTimerB << 24);
								MathUtil.fillTintRect(g, 0, 0, 240, 320);
								break;
							}
							if (fadeTimerB >= 255) {
								fadeTimerB = 255;
								MathUtil.setColor(0x000000);
								MathUtil.fillRectOn(g, 0, 0, 240, 320);
							}
							break;
						case 2:
							// Fading in subtracts 51 per paint and switches itself off, resetting
							// both fields, once the alpha reaches 0.
							MathUtil.setTint((fadeTimerB -= 51) << 24);
							MathUtil.fillTintRect(g, 0, 0, 240, 320);
							if (fadeTimerB <= 0) {
								fadeStepTimer = 0;
								fadeTimerB = 0;
							}
							break;
						default:
							break;
						}
					}

					// Once the intro has started and `MathUtil.isFinished` reports true, input is
					// cleared before `nextState` is queued, so no press carries over into the next
					// state.
					if (introStarted && MathUtil.isFinished()) {
						MathUtil.clearInput();
						queueLevel(nextState);
					}

					updateFade(MathUtil.getGraphics());
					updateIntroPhase();

					if (showBanner) {
						MathUtil.setColor(0x000000);
						MathUtil.fillRectOn(MathUtil.screen, 0, 245, 240, 75);
					}

					drawSprites();

					// The dim tint is drawn last, so it covers everything drawn above, including
					// the sprites.
					if (dimScreen) {
						MathUtil.setTint(-1879048192);
						MathUtil.fillTintRect(MathUtil.screen, 0, 0, 240, 320);
					}
				}
				if (message == 3)
					MathUtil.clearInput();
				if (message == 4)
					inMenu = false;
				if (message == 5)
					inMenu = true;

				break;
			}
			case 18:
				handleHelpScreen(message);
				break;
			case 19:
				updateLevelSelect(message);
				break;
			case 20:
				drawScrollingBackdrop(message);
				break;
			case 21:
				handleSelection(message);
				break;
			case 22:
				updateTitleState(message);
				break;
			case 23:
				updateTitleStateAlt(message);
				break;
			case 24:
				updateIntro(message);
				break;
			case 25:
				updateCredits(message);
				break;
			case 26:
				handleAction(message);
				break;
			case 27:
				runSplash(message);
				break;
			default:
				// Unknown state numbers reach this branch; the message is formatted here and no
				// game state changes.
				new StringBuffer().append("State [").append(focusIndex)
						.append("] is undefined. Message sent was: ")
						.append(message);
				break;
			}
		} catch (final Exception ex) {
			// A caught exception ends this message only; the next message is dispatched normally.
			new StringBuffer().append("Exception from StateMachine messageID[")
					.append(message).append("] and stateID[").append(focusIndex)
					.append("]");
		}
	}
}
