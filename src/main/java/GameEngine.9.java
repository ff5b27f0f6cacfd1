/**
 * Keeps the game's shared static state and runs the per-frame camera plus the spawning of
 * projectiles, effects and ambient creatures. updateCamera picks a target point for the camera
 * mode held in lives2 and eases coinCount/keyCount toward it through computeStep. It then clamps
 * the result to bounds from mapSize or the speedBuffer overrides and pushes it to the MediaEngine
 * layers. Finally it rebuilds the colorTable and defenseBuffer rectangles that isHidden tests
 * entities against. The spawn methods fill a short init array and hand it to Entity.create. The
 * queueSceneCue family sets entityCount2 or effectCount first, and queueSceneCueFull reads and
 * resets them.
 */
public final class GameEngine extends MathUtil {

	static Player2 player;
	public static Entity currentDialog;
	public static Monster chaser;
	public static Entity enemy;
	public static TransitionEffect activeDialog;
	public static int menuIndex = 0;
	public static int auxValue;
	public static Song[] animFrames2;
	public static int auxIndex;
	public static final int[] actionCodes;
	public static boolean bossAlive;
	public static int currentLevel;
	public static int[] mapSize;
	public static final int[] levelTable;
	public static int lives2;
	/**
	 * Camera x in whole units (positions are shifted right by 8), written by updateCamera and used
	 * as the left edge of every view rectangle.
	 */
	public static int coinCount;
	public static int keyCount;
	public static int[] colorTable;
	/**
	 * Wider test rectangle around the view, stored as min x, min y, max x, max y shifted left by
	 * 8, and read by isHidden for kind 9 entities.
	 */
	public static int[] defenseBuffer;
	/**
	 * Optional camera bounds as min x, min y, max x, max y. A zero entry leaves the matching
	 * mapSize bound in force.
	 */
	public static int[] speedBuffer;
	private static int maxRetries;
	private static Entity chaseTarget;
	private static int dialogDuration;
	private static int dialogPosX;
	private static int dialogPosY;
	private static int spawnCounterD;
	private static int spawnCounterE;
	private static int spawnCounterF;
	private static int spawnCounterG;
	static int enemyKills;
	static int frameCount2;
	/**
	 * Frame countdown that keeps the mode 1 horizontal follow active while it is above zero; mode
	 * 8 sets it to 32 when it hands over to mode 1.
	 */
	public static int coins;
	public static int mapScrollX;
	public static int bulletCount;
	public static int entityCount2;
	public static int effectCount;
	static boolean bossWave;
	public static boolean auxFlag;
	public static boolean helpShown;
	public static int difficulty;
	public static TimelineTrack currentAnim;
	public static int screenShift;

	// Moves the camera toward its target for the current camera mode, clamps it
	// to the level bounds and updates the layer positions and view rectangles.
	public static void updateCamera() {
		int x;
		int y;
		switch (lives2) {
			// Follow mode: the player sits 60 units from the left and 240 from the top of the
			// view, or 180 from the left when flag bit 0 is set.
			case 1: {
				x = (player.posX >> 8) - 60;
				y = (player.posY >> 8) - 240;
				if ((player.flags & 0x0001) != 0) {
					x = (player.posX >> 8) - 180;
				}

				if (player.target != null) {
					// With a target within 60<<10 raw units, the camera centres on the midpoint
					// instead, e.g. player at 1000 and target at 1040 gives x = 1020 - 120 = 900.
					if (MathUtil.abs(player.posX - player.target.posX) <= 60 << 10) {
						x = ((player.posX >> 8) + (player.target.posX >> 8) >> 1) - 120;
					}

					if (MathUtil.abs(player.posY - player.target.posY) <= 80 << 10) {
						y = ((player.posY >> 8) + (player.target.posY >> 8) >> 1) - 160;
					}
				}

				// dx caps the horizontal step per frame; the listed states allow a faster catch-up
				// of 30.
				int dx = 10;
				if (player.state == 12 || player.state == 20 || player.state == 40
						|| player.state == 41 || player.state == 42) {
					dx = 30;
				}

				if (player.state == 6 || player.state == 11) {
					switch (player.facing) {
						case 2: {
							if (checkFlags(0, 4112)) {
								x = (player.posX >> 8) - 210;
								dx = 8;
							}
							break;
						}
						case 4: {
							if (checkFlags(0, 8256)) {
								x = (player.posX >> 8) - 30;
								dx = 8;
							}
							break;
						}
					}
				}

				// x only moves when one of these conditions holds, so the camera can hold still
				// horizontally while y keeps easing with a cap of 4.
				int vx = x - coinCount;
				int vy = y - keyCount;
				if (checkFlags(0, 13018) || player.target != null
						|| ((player.state == 6) || (player.state == 11))
						|| (player.state == 9 && currentAnim == null)
						|| player.state == 22 || player.state == 23 || player.state == 27
						|| isStateResult() || coins > 0) {
					// An instant transition sets the step cap to zero, freezing x for this frame.
					if (activeDialog != null && activeDialog.isInstant()) {
						dx = 0;
					}

					if (!bossWave || currentAnim == null || player.isActive()) {
						coinCount += computeStep(vx, dx);
					}
				}

				coins--;
				if (coins < 0) {
					coins = 0;
				}

				keyCount += computeStep(vy, 4);
				break;
			}
			case 0: {
				// Snaps straight to the target with no easing, so a mode switch here jumps rather
				// than pans.
				x = (player.posX >> 8) - 120;
				y = (player.posY >> 8) - 160;
				coinCount = x;
				keyCount = y;
				if (isStatePaused()) {
					setScreenMode(11);
				} else {
					if (Entity.isPaused()) {
						setScreenMode(10);
					} else {
						setScreenMode(1);
					}
				}
				clearRect(speedBuffer);
				break;
			}
			case 3:
			case 4:
			case 6:
			case 13: {
				int margX = 288;
				int margY = 120;
				if (lives2 == 6) {
					margX = 160;
					margY = 120;
				} else {
					if (lives2 == 13) {
						margY = 60;
						margX = 160;
					} else if (lives2 == 4) {
						margX = 160;
					}
				}

				if (enemyKills != 0) {
					margX = enemyKills;
				}

				if (frameCount2 != 0) {
					margY = frameCount2;
				}

				// The x offset uses margY and the y offset uses margX; in mode 13 with no
				// overrides this puts the player 60 units from the left and 160 from the top.
				x = (player.posX >> 8) - margY;
				y = (player.posY >> 8) - margX;
				int vx = x - coinCount;
				int vy = y - keyCount;
				coinCount += computeStep(vx, 30);
				keyCount += computeStep(vy, 30);
				break;
			}
			case 14: {
				if (currentAnim != null && currentAnim.isRunning()) {
					x = (player.target2.posX >> 8) - 60;
					y = (player.target2.posY >> 8) - 240;
					int vx = x - coinCount;
					int vy = y - keyCount;
					coinCount += computeStep(vx, 30);
					keyCount += computeStep(vy, 30);
				} else {
					y = (player.target2.posY >> 8) - 240;
					// Between animations the camera scrolls by target2's own horizontal speed
					// rather than easing, so it keeps pace with that entity.
					int vx = ((Entity) player.target2).velX;
					int vy = y - keyCount;
					if (helpShown) {
						vx /= difficulty;
					}

					coinCount += vx >> 8;
					keyCount += computeStep(vy, 30);
				}
				break;
			}
			case 8: {
				if (chaseTarget != null) {
					if (chaseTarget == enemy) {
						x = (chaseTarget.posX >> 8) - 70;
						y = (chaseTarget.posY >> 8) - 204;
					} else {
						x = (chaseTarget.posX >> 8) - 120;
						y = (chaseTarget.posY >> 8) - 160;
					}

					int vx = x - coinCount;
					int vy = y - keyCount;
					// dialogDuration is both the step cap and the arrival tolerance. Once both
					// axes are within it, the mode switches to maxRetries, forced to 1 for kind 0
					// targets. chaseTarget is then cleared, so the switch happens once.
					coinCount += computeStep(vx, dialogDuration);
					keyCount += computeStep(vy, dialogDuration);
					if (MathUtil.abs(x - coinCount) < dialogDuration && MathUtil.abs(y - keyCount) < dialogDuration) {
						if (chaseTarget.kind == 0) {
							maxRetries = 1;
						}

						if (maxRetries == 1) {
							coins = 32;
						}

						setScreenMode(maxRetries);
						if (chaseTarget != null) {
							chaseTarget = null;
						}
					}
				}
				break;
			}
			case 10: {
				// Snaps to a fixed offset from enemy each frame; enemy must be non-null while this
				// mode is active.
				x = (enemy.posX >> 8) - 40;
				y = (enemy.posY >> 8) - 320 + 40;
				coinCount = x;
				keyCount = y;
				break;
			}
			case 12: {
				if (currentAnim != null && currentAnim.isRunning()) {
					x = (player.posX >> 8) - 60;
					y = (player.posY >> 8) - 240;
					if ((player.flags & 0x0001) != 0) {
						x = (player.posX >> 8) - 180;
					}

					int vx = x - coinCount;
					int vy = y - keyCount;
					coinCount += computeStep(vx, 30);
					keyCount += computeStep(vy, 30);
				} else {
					y = (player.posY >> 8) - 240;
					// Auto-scroll speed of 36<<6 = 2304 raw units, which moves the camera 9 units
					// per frame after the shift by 8. A player moving slower than 1024 raw units
					// sets the speed instead, sign included.
					int vx = 36 << 6;
					int vy = y - keyCount;
					if (player.isFlipped()) {
						vx = -vx;
					}

					if (1024 > MathUtil.abs(((Entity) player).velX)) {
						vx = ((Entity) player).velX;
					}

					if (helpShown) {
						vx /= difficulty;
					}

					coinCount += vx >> 8;
					keyCount += computeStep(vy, 4);
				}
				break;
			}
			case 9: {
				// Mode 9 pans by menuIndex units every frame with no target and no easing.
				coinCount += menuIndex;
				break;
			}
		}

		// mapSize entries 7 and 8 bound x and entries 9 and 10 bound y. Modes other than 2, 6 and
		// 8 may narrow them with speedBuffer, each override still clamped inside the map bounds.
		spawnCounterD = mapSize[7];
		spawnCounterE = mapSize[9];
		spawnCounterF = mapSize[8];
		spawnCounterG = mapSize[10];
		if ((lives2 != 2) && (lives2 != 6) && (lives2 != 8)) {
			if (speedBuffer[0] != 0) {
				spawnCounterD = clamp(speedBuffer[0], mapSize[7], mapSize[8]);
			}

			if (speedBuffer[1] != 0) {
				spawnCounterE = clamp(speedBuffer[1], mapSize[9], mapSize[10]);
			}

			if (speedBuffer[2] != 0) {
				spawnCounterF = clamp(speedBuffer[2], mapSize[7], mapSize[8]);
			}

			if (speedBuffer[3] != 0) {
				spawnCounterG = clamp(speedBuffer[3], mapSize[9], mapSize[10]);
			}
		}

		// The dialogPos offsets are added after clamping, so they can carry the view past the
		// bounds.
		coinCount = clamp(coinCount, spawnCounterD, spawnCounterF) + dialogPosX;
		keyCount = clamp(keyCount, spawnCounterE, spawnCounterG) + dialogPosY;
		// Layer 0 is left alone in deferred mode, and layer 3 only moves for level type 4.
		if (!isDeferredMode(levelTable[currentLevel])) {
			MediaEngine.setLayerPosition(0, coinCount, keyCount);
		}

		MediaEngine.setLayerPosition(1, coinCount, keyCount);
		MediaEngine.setLayerPosition(2, coinCount, keyCount);
		if (levelTable[currentLevel] == 4) {
			MediaEngine.setLayerPosition(3, coinCount, keyCount);
		}

		// View rectangle of 240 by 320 units. For example, coinCount 100 gives colorTable[0] =
		// 100<<8 = 25600 and colorTable[2] = 340<<8.
		colorTable[1] = keyCount << 8;
		colorTable[0] = coinCount << 8;
		colorTable[3] = (keyCount + 320) << 8;
		colorTable[2] = (coinCount + 240) << 8;
		// The margin is 168 left, 224 above and 96 below; the right margin is 20 when paused and
		// 168 otherwise.
		if (isStatePaused()) {
			defenseBuffer[1] = (keyCount - 224) << 8;
			defenseBuffer[0] = (coinCount - 168) << 8;
			defenseBuffer[3] = (keyCount + 320 + 96) << 8;
			defenseBuffer[2] = (coinCount + 240 + 20) << 8;
		} else {
			defenseBuffer[1] = (keyCount - 224) << 8;
			defenseBuffer[0] = (coinCount - 168) << 8;
			defenseBuffer[3] = (keyCount + 320 + 96) << 8;
			defenseBuffer[2] = (coinCount + 240 + 168) << 8;
		}
	}

	/**
	 * Returns half the remaining distance, capped to plus or minus dx. For example, dist 100 with
	 * dx 10 gives 10, and dist 7 gives 3. A distance of 1 gives 0, so easing stops one unit short.
	 * With helpShown, integer division can bring the cap to 0 (dx 4, difficulty 5), which freezes
	 * that axis.
	 */
	private static int computeStep(int dist, int dx) {
		int maxStep = dx;
		if (helpShown) {
			maxStep = dx / difficulty;
		}

		int step = dist / 2;
		if (step > maxStep) {
			step = maxStep;
		} else {
			if (step < -maxStep) {
				step = -maxStep;
			}
		}

		return step;
	}

	public static Entity spawnEntity(int s1, int s2, int s3, int s4,
									 int s5, int s6, int s7,
									 boolean flag, int s9) {
		// Uses flags 100 and hiddenFlag 0.
		return spawnEntityEx(s1, s2, s3, s4, s5, s6, s7,
				flag, s9, 100, 0);
	}

	// Spawn a projectile/entity with full configuration.
	public static Entity spawnEntityEx(int type, int angle, int startX, int startY, int speed,
								int timeout, int startFrame, boolean flag, int seed2, int flags, int hiddenFlag) {
		switch (type) {
			case 2:
			case 5:
			case 8:
			case 12:
			case 18:
			case 20:
			case 27: {
				startSound(18, 1);
				break;
			}
			case 14:
			case 15: {
				startSound(13, 1);
				break;
			}
			case 16:
			case 17: {
				startSound(36, 1);
				break;
			}
			case 21:
			case 28: {
				startSound(20, 1);
				break;
			}
			case 23: {
				startSound(32, 1);
				break;
			}
			case 29: {
				startSound(16, 1);
				break;
			}
			default: {
				startSound(25, 1);
				break;
			}
		}

		// Shots are given a random aim spread, ±2 under the flag set and ±6 for type 2, but never
		// while Entity reports paused.
		int var10 = angle;
		if (!Entity.isPaused()) {
			if (checkFlags(0, 16416)) {
				var10 = angle + MathUtil.randomRange(-2, 2);
			} else if (type == 2) {
				var10 = angle + MathUtil.randomRange(-6, 6);
			}
		}

		// var11 is the speed magnitude: 32 by default, 3 for ranged kinds, 40 for type 13, 18 for
		// types 16 and 17, 60 for type 18, and 15 for types 22 and 28.
		int var11 = 32;
		if (Entity.isRangedKind(type)) {
			var11 = 3;
		} else if (type == 13) {
			var11 = 40;
		} else {
			if (type != 16 && type != 17) {
				if (type == 18) {
					var11 = 60;
				} else if (type == 22) {
					var11 = 15;
				} else if (type == 28) {
					var11 = 15;
				}
			} else {
				var11 = 18;
			}
		}

		// Velocity is the magnitude times cosine and sine of the jittered angle; seed2 is then
		// added to the x part only, before both are shifted right by 8 into init.
		int var12 = var11 * MathUtil.cosine(var10);
		int var13 = var11 * MathUtil.sine(var10);
		var12 += seed2;
		// var14 goes into init[6] and defaults to 10240–12800. When the relevant health equals
		// 5120 it may drop lower: to 5120 on a valid aim, or with a 90% or 70% roll (35<<1) into a
		// lower range. Type 13 always gets 5120.
		int var14 = MathUtil.randomRange(10240, 12800);
		int var15 = MathUtil.randomRange(0, 100);
		if (type != 27 && type != 26 && type != 0 && type != 2) {
			if (type == 1 || type == 25 || type == 5 || type == 8 || type == 12 || type == 18 || Entity.isRangedKind(type)) {
				if (player.health == 5120) {
					boolean var16 = Entity.isAimValid(player, var10);
					if (var16) {
						var14 = 5120;
					} else if (var15 < 90) {
						var14 = MathUtil.randomRange(8192, 10240);
					} else {
						var14 = MathUtil.randomRange(10240, 12800);
					}
				}
			} else if (type == 13) {
				var14 = 5120;
			}
		} else {
			if (player.target != null && player.target.health == 5120) {
				if (var15 < 35 << 1) {
					var14 = MathUtil.randomRange(5120, 10240);
				} else {
					var14 = MathUtil.randomRange(10240, 12800);
				}
			}
		}

		int var17 = 1;
		int var18 = 1;
		// Type 2 alternates between +3 and -3 on odd and even frames, and that value is passed to
		// setDialogPosition when flag is set.
		if (type == 2) {
			var18 = 3;
			var17 = 3;
			if (MathUtil.frameTick % 2 == 0) {
				var18 = -3;
				var17 = -3;
			}
		}

		if (flag) {
			setDialogPosition(var17, var18, 2);
		}

		// Type 0 travels at a third of the speed while paused.
		if (type == 0 && isStatePaused()) {
			var12 /= 3;
			var13 /= 3;
		}

		short[] init = new short[10];
		init[0] = (short) type;
		init[1] = -1;
		init[2] = (short) (startX >> 8);
		init[3] = (short) (startY >> 8);
		init[4] = (short) (var12 >> 8);
		init[5] = (short) (var13 >> 8);
		init[6] = (short) var14;
		init[7] = (short) (speed + 1);
		init[8] = (short) angle;
		init[9] = (short) flags;

		// Entity.create can return null, in which case the stats setup is skipped and null is
		// returned. stats 8 and 10 both start at timeout, stats 9 and 11 at startFrame, and stats
		// 12 holds posY minus startFrame.
		Entity entity = Entity.create(2, init);
		if (entity != null) {
			entity.stats[8] = timeout;
			entity.stats[9] = startFrame;
			entity.stats[10] = timeout;
			entity.stats[11] = startFrame;
			entity.stats[12] = entity.posY - startFrame;
			entity.stats[21] = hiddenFlag;
			if (type == 13 || type == 18 || type == 20) {
				entity.stats[18] = 40;
			} else {
				entity.stats[18] = 24;
			}
			entity.computeTilePosition();
			entity.effectSprite = new MediaEngine(animFrames2[11], entity.screenX, entity.screenY);
		}

		return entity;
	}

	// Spawn an indicator entity (kind=15, gfx=4) at the given fixed-point position.
	public static void spawnIndicator(int x, int y) {
		short[] init = new short[10];
		init[1] = -1;
		// x and y are shifted right by 8 here, unlike spawnBlink, which takes x already in whole
		// units.
		init[2] = (short) (x >> 8);
		init[3] = (short) (y >> 8);
		init[5] = 31;
		init[4] = 4;
		init[8] = -1;
		Entity.create(15, init);
	}

	// Spawn a blink/flash effect entity (kind=15, gfx=36).
	public static void spawnBlink(int x) {
		short[] init = new short[10];
		init[1] = -1;
		init[2] = (short) x;
		// The y position is the camera's top edge, but never less than 20.
		if (keyCount <= 20) {
			init[3] = 20;
		} else {
			init[3] = (short) keyCount;
		}
		init[5] = 2;
		init[4] = 36;
		init[8] = -1;
		init[7] = 21;
		Entity entity = Entity.create(15, init);
		entity.velY = 1024;
		entity.stats[11] = 1;
	}

	// Spawn a flying entity (kind=4) near the top of the visible layer.
	public static void spawnFlyer() {
		short[] init = new short[14];
		init[4] = 1;
		init[8] = 0;
		init[9] = 0;
		init[10] = 1;
		init[6] = 12;
		// At most two flyers are counted; bulletCount is only ever raised here.
		if (bulletCount >= 2) {
			return;
		}

		init[5] = 68;
		int side = MathUtil.randomRange(0, 5);
		boolean rightSide = side > 2;

		if (rightSide) {
			if (MathUtil.frameTick % 3 != 0) {
				startSound(28, 1);
			}

			init[7] = -6;
			init[11] = 3 << 10;
			init[12] = 3 << 10;
			// Both branches place the flyer 120–440 units right of and up to 40 above the layer 1
			// origin, differing only in graphic, speed fields and the chance of a sound.
			init[2] = (short) (MathUtil.randomRange(120, 440) + MediaEngine.getLayerX(1));
			init[3] = (short) (MathUtil.randomRange(-40, 0) + MediaEngine.getLayerY(1));
			init[5] = 86;
		} else {
			startSound(28, 1);
			init[7] = 100;
			init[11] = 6 << 10;
			init[12] = 6 << 10;
			init[2] = (short) (MathUtil.randomRange(120, 440) + MediaEngine.getLayerX(1));
			init[3] = (short) (MathUtil.randomRange(-40, 0) + MediaEngine.getLayerY(1));
			init[5] = 87;
		}

		bulletCount++;
		Entity.create(4, init);
	}

	// Spawn an ambient entity (kind=4, gfx=131) on a random matching tile.
	public static void spawnAmbientBug() {
		short[] init = new short[14];
		init[4] = 1;
		init[8] = 0;
		init[9] = 0;
		init[10] = 1;
		init[6] = 13;
		int tx = MathUtil.randomRange(0, 12);
		int ty = MathUtil.randomRange(8, 16);
		// Layer 1's position divided by 20 turns the random offset into a tile index, so the bug
		// lands on a visible tile.
		tx += MediaEngine.getLayerX(1) / 20;
		ty += MediaEngine.getLayerY(1) / 20;
		// Only tile types 1, 14 and 15 accept a bug, and no more than eight are created
		// (mapScrollX).
		if (tileAt(tx, ty) != 1 && tileAt(tx, ty) != 14 && tileAt(tx, ty) != 15) {
			return;
		}

		if (mapScrollX >= 8) {
			return;
		}

		init[5] = 131;
		init[7] = 20;
		init[11] = 0;
		init[12] = 0;
		// Centres the bug on its 20-unit tile, e.g. tile 3 gives x = 70.
		init[2] = (short) (tx * 20 + 10);
		init[3] = (short) (ty * 20 + 10);
		init[13] = 100;
		mapScrollX++;
		Entity.create(4, init);
	}

	// Spawn a visual puff effect (kind=7).
	public static Entity spawnPuff(int x, int y, int p3, int p4) {
		// Only variants 5 and 53 make a sound, and neither does for p4 of 16 or 17.
		if ((p3 == 5 || p3 == 53)
				&& p4 != 16 && p4 != 17) {
			if (p3 == 5 && p4 == 40) {
				startSound(28, 1);
			} else {
				startSound(12, 1);
			}
		}

		short[] regs = new short[7];
		regs[0] = 7;
		regs[1] = -1;
		regs[2] = (short) (x >> 8);
		regs[3] = (short) (y >> 8);
		regs[4] = (short) p3;
		regs[5] = (short) p4;
		regs[6] = 0;
		Entity LocoEntity = Entity.create(7, regs);
		return LocoEntity;
	}

	public static void queueSceneCue(int x, int y, int unused1, boolean unused2, boolean flagB, boolean flagC, int unused3, int s7) {
		// Ignores most of its parameters: it forces variant 6, scene -1, and flagD on.
		entityCount2 = 6;
		queueSceneCueFull(x, y, -1, false, false, false, true, s7);
	}

	public static void queueSceneCueMode(int x, int y, int sceneId, boolean flagA, boolean flagB, boolean flagC, int cueMode) {
		entityCount2 = cueMode;
		queueSceneCueFull(x, y, -1, false, flagB, false, true, -1);
	}

	public static void queueSceneCueSimple(int x, int y, int sceneId, boolean flagA, boolean flagB, boolean flagC, boolean flagD) {
		// flagB is always forced on, so every call ends with setDialogPosition(1, 1, 16).
		queueSceneCueFull(x, y, sceneId, flagA, true, flagC, flagD, -1);
	}

	private static void queueSceneCueFull(int x, int y, int sceneId,
										  boolean flagA, boolean flagB, boolean flagC, boolean flagD, int s7) {
		startSound(12, 1);
		playSound(300);
		// With flagC the depth-ordered puff below is skipped entirely; only the plain puffs are
		// spawned.
		if (flagC) {
			spawnPuff(x, y, 4, 0);
		}

		if (flagC) {
			if (flagD) {
				spawnPuff(x, y, 53, 0);
			}
		} else if (entityCount2 >= 0) {
			Entity entity;
			Entity entity3;
			// Puff depth depends on the variant in entityCount2: 10 for variant 2; 19, 20 or 21
			// for variant 1 depending on pause and the player's target; and otherwise the player's
			// depth, one lower while paused. An s7 other than -1 overrides it.
			if (entityCount2 == 2) {
				entity3 = spawnPuff(x, y, 53, entityCount2);
				entity = entity3;
				entity.depth = 10;
			} else if (entityCount2 == 1) {
				entity3 = spawnPuff(x, y, 53, entityCount2);
				entity = entity3;
				if (isStatePaused()) {
					entity.depth = 19;
				} else {
					if (player.currentPhase > 0 && player.target != null && player.target.stats[53] != 1) {
						entity.depth = 21;
					} else {
						entity.depth = 20;
					}
				}
			} else {
				entity3 = spawnPuff(x, y, 53, entityCount2);
				entity = entity3;
				entity.depth = !isStatePaused() ? ((Entity) player).depth : ((Entity) player).depth - 1;
			}

			if (s7 != -1) {
				entity.depth = s7;
			}

			if (entity != null && effectCount > 0) {
				// A pending effectCount is handed to the puff once and then cleared.
				entity.stats[3] = effectCount;
				effectCount = 0;
			}
		}

		startScene(sceneId);
		if (flagA) {
			// Only a negative sceneId together with flagA starts the fade-in.
			if (sceneId < 0) {
				screenShift = -1;
				startFadeIn();
			}
		}

		if (flagB) {
			setDialogPosition(1, 1, 16);
		}
	}

	public static void queueCue(int zoneId, int enemyCount) {
		// zoneId and enemyCount are passed as the x and y of the cue, with scene 32 and flagB on.
		queueSceneCueFull(zoneId, enemyCount, 32, false, true, false, false, -1);
	}

	static boolean isHidden(Entity entity) {
		// Returns true for flagged kind 8 entities that have a brain, and for kind 9 entities with
		// stats[7] of 4 that overlap defenseBuffer.
		if (entity.kind == 8 && entity.brain != null && (entity.flags & 0x0008) != 0) {
			return true;
		}

		if (entity.kind == 9 && entity.stats[7] == 4 && rectIntersects(entity.bounds, defenseBuffer)) {
			return true;
		}

		// Entities with flag 0x10 or 0x8000 fall through to false. Kinds 100, 101, 103 and 105
		// return false while no boss is alive. Others return true when flag 0x08 is set or their
		// bounds overlap the view rectangle.
		if ((entity.flags & 0x0010) == 0 && (entity.flags & 0x8000) == 0) {
			boolean isHiddenEntity = false;
			switch (entity.kind) {
				case 100:
				case 101:
				case 103:
				case 105:
					isHiddenEntity = !bossAlive;
			}

			if (!isHiddenEntity) {
				if ((entity.flags & 0x0008) != 0 || (entity.bounds != null && rectIntersects(entity.bounds, colorTable))) {
					return true;
				}

				return false;
			}
		}

		return false;
	}

	private static void insertEntity(Entity[] list, Entity entity, int from, int to) {
		// Shifts entries from..to-1 up by one slot and writes entity at from; the old entry at to
		// is overwritten, and to must be below list.length. An out-of-range from leaves the list
		// unchanged.
		if (from >= 0 && from < list.length) {
			for (int i = to; i > from; i--) {
				list[i] = list[i - 1];
			}

			list[from] = entity;
		}
	}

}
