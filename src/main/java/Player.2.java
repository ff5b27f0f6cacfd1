final class Player extends Actor {
	public static int[] sharedTable = new int[4];
	Actor target;
	private static int MAX_SLOTS = 8;
	public static int activeCount = 0;
	Actor[] children = new Actor[MAX_SLOTS];
	boolean paused2 = false;
	boolean canMove = true;
	boolean canAct = true;
	boolean armed = false;
	boolean canAct2 = true;
	boolean active2 = true;
	boolean active3 = true;
	static boolean autoFollow = true;
	int shieldTimer = 0;
	private int attackCounter = 0;
	int mode = -1;
	int nextLevelA = -1;
	int nextIndex = -1;
	public int direction = 0;
	public int ammo = 0;
	public boolean active = false;
	public int combo = 0;
	private int chargeFrames = 0;
	private int hitCount = 0;
	static int[] stepTable;
	int pendingEvent;
	static int[] frameTable;
	private static int pendingCounter = 0;
	static boolean disabled = false;
	private static int counterY;
	private static boolean charging;
	static int bonusHitCount = 5;
	private static int counterZ;
	private static boolean blocked;
	private static int deltaX = 0;
	private static int deltaY = 0;
	private int facing;
	private int lastFacing;
	private static int[] baseTable = { 0x13a, 0x9f, 0xa0, 0x9f, 0x13a, 0x139,
			0x138, 0x139, 0x13a };
	private static int[] scaleTable;
	private static int[] stateTable;
	static int[] rowValues;
	static int[] columnValues;
	private static int hitPause;
	static int globalCount;
	static int globalLimit;
	private int bufA = 0;
	private int bufB = 0;
	private int frameTimer = 0;
	static boolean sync;
	public boolean forced = false;
	public int lockedTarget = -1;
	private int bobTimer = 0;
	private int bobDx = 0;
	private int bobDy = 0;
	private int attackCooldown = 0;
	private int bufF = 0;
	private int bufG = 0;
	private int countA = 0;
	public static Actor leader;
	public static int charge;
	private static int chargeTimerB;
	private static int chargeTimerA;
	public static boolean boosted;
	public static boolean frozen;
	private static int chargeTimerC;
	public static boolean autoReset;
	public static boolean autoRun;

	public final void updateState(boolean checkGating) {
		int step;
		// Returns before tick() or any animation advance, so a blocking overlay freezes the player
		// completely when gating is requested.
		if (checkGating && Game.overlayScreen != null && Game.overlayScreen.blocking) {
			return;
		}
		tick();
		// Integer division: with frameDelta 5 and slowFactor 2 the step is 2, and any delta below
		// slowFactor advances animations by 0.
		if (Game.slowMotion)
			step = Util.frameDelta / Game.slowFactor;
		else
			step = Util.frameDelta;
		if (animation != null)
			animation.advance(step);
		if (overlay != null)
			overlay.advance(step);
		if (statusAnim != null)
			statusAnim.advance(step);
		// Only a grounded player yields to a running cutscene. The return comes before the combo
		// decay and every state update, so those pause for the whole cutscene.
		if (Game.cutscene != null && Game.cutscene.isRunning() && !isAirborne()) {
			if (!active2)
				setState(0x45);
			return;
		}
		if (!canAct2)
			Game.releaseKeys(0x3fde);
		// Combo decays by one per updated frame and is floored at 0, so it never goes negative.
		--combo;
		if (combo <= 0)
			combo = 0;
		if (attachment != null) {
			attachment.update();
			if (!attachment.isActive())
				attachment = null;
		}
		// While paused nothing below runs, including integrateMotion, so position stays fixed.
		if (Game.paused)
			;
		else if (!checkGating || canUpdate()) {
			// vars[6] survives only in states 12, 20, 53, 58 and 68. Every other state clears it,
			// which is why state 20 can count it down by 5 per frame.
			if (state != 12 && state != 20 && state != 53 && state != 58 && state != 68
					&& vars[6] != 0)
				vars[6] = 0;
			if (state != 86 && state != 87) {
				if (vars[10] <= 0
						&& (state == 74 || state == 73 || state == 75)) {
					if (state != 75) {
						Game.playSound(12);
						setAnimation(206, 1);
						// stepTable holds seven entries per mode, so 7 * mode + 4 is entry 4 of
						// the current mode's row. For example, mode 2 reads index 18.
						vars[10] = stepTable[7 * mode + 4];
					}
				} else if (Game.paused)
					;
				else if (mode == -1)
					;
				else if (vars[11] <= 0 && vars[10] <= 0) {
					vars[10] = 0;
					vars[11] = 0;
				} else if (vars[10] <= 0 && mode == 0) {
					vars[10] = 0;
					vars[11] = 0;
				} else if (state != 30 && state != 31 && state != 29
						&& vars[10] <= 0 && state != 0 && state != 15
						&& state != 3 && state != 18 && state != 17
						&& state != 9 && !isAirborne()) {
					// reload the current weapon
					Game.playSound(12);
					velX = 0;
					velY = 0;
					if (state == 4) {
						setAnimation(5, -1);
						returnState = 4;
					} else if (state == 79) {
						setAnimation(5, -1);
						returnState = 79;
					} else {
						setAnimation(0, -1);
						if (state == 32 || state == 33)
							returnState = 32;
						else
							returnState = 1;
					}
					// returnState is set before entering state 15, so that restoreState() at the
					// end of the reload has somewhere to go.
					setState(15);
					if (overlay == null)
						overlay = new Animator(
								Game.sprites[6], screenX, screenY);
					else if (overlay.sprite() != Game.sprites[6]
							)
						overlay.setSprite(Game.sprites[6]);
					updateScreenPosition();
					overlay.setPosition(screenX, screenY);
					overlay.play(0, 1);
					// vars[18] is the reload countdown that state 15 decrements each frame. Its
					// length is entry 2 of the mode's stepTable row.
					vars[18] = stepTable[7 * mode + 2];
				}
			} else if (vars[11] <= 0)
				state = 86;
			else if (vars[10] <= 0)
				if (vars[11] > stepTable[mode * 7]) {
					vars[10] = stepTable[mode * 7];
					vars[11] -= stepTable[mode * 7];
				} else if (vars[11] > 0) {
					vars[10] = vars[11];
					vars[11] = 0;
				}
			// projectile collisions
			checkA: {
				if (state == 8 || state == 17 || state == 18 || state == 35 || state == 36 || state == 22 || state == 44
						|| state == 45 || state == 52 || state == 53 || state == 58 || state == 12 || state == 77
						|| state == 32 || state == 33 || state == 16)
					;
				else {
					for (int index = 0; index < Game.projectileCount; ++index) {
						// The first null slot ends the scan. Because the break leaves checkA, it
						// also skips the partner contact update below for that frame.
						if (Game.projectiles[index] == null)
							break checkA;
						if (Game.projectiles[index].vars[0] == 1
								|| Game.projectiles[index].vars[0] == 8
								|| Game.projectiles[index].vars[0] == 5
								|| Game.projectiles[index].vars[0] == 10
								|| Game.projectiles[index].vars[0] == 18
								|| Game.projectiles[index].vars[0] == 14
								|| Game.projectiles[index].vars[0] == 13
								|| Game.projectiles[index].vars[0] == 17
								|| Game.projectiles[index].vars[0] == 25) {
							if (Game.projectiles[index].state == 2
									&& Game.projectiles[index].vars[0] == 18
									&& Game.distance(Game.projectiles[index].x,
											Game.projectiles[index].y, x, y) < 0x14) {
								int attack = Game.projectiles[index].vars[0];
								if (Game.projectiles[index].vars[0x11] != 3
										|| attack != 0x12 || !Game.isRideMode())
									hitBy(
											Game.projectiles[index],
											Actor.damageFor(attack), 0);
							}
							// Projectiles above the player's z, or already in state 2, cannot hit.
							// State 2 is how a projectile is marked spent after any hit below.
							if (Game.projectiles[index].z > z
									|| Game.projectiles[index].state == 2)
								;
							else {
								if (Actor.isPiercing(
										Game.projectiles[index].vars[0])
										&& Game.boxesOverlap(
												Game.projectiles[index].hitBox, hitBox))
									hitBy(
											Game.projectiles[index],
											Actor.damageFor(Game.projectiles[index].vars[0]),
											1);
								if (Game.hitsBox(Game.projectiles[index], hitBox)
										&& !Actor.isShielded()
										&& Game.player.state != 0x4c)
									if (!sync
											&& Game.player.shieldTimer > 0
											&& (Game.projectiles[index].vars[0] == 5 ||
													Game.projectiles[index].vars[0] == 1)
											|| Actor.isReflecting()
											&& !Actor.reflectDisabled
											&& Game.projectiles[index].vars[0] != 25) {
										// A deflected projectile is marked spent, and leaving
										// checkA stops checking the remaining projectiles and the
										// partner for this frame.
										Game.projectiles[index].state = 2;
										break checkA;
									} else {
										int attack = Game.projectiles[index].vars[0];
										hitBy(
												Game.projectiles[index],
												Actor.damageFor(attack), 0);
										Game.projectiles[index].state = 2;
									}
								if (Game.partner != null && Game.partnerActive
										&& Game.hitsBox(
												Game.projectiles[index], Game.partner.hitBox)) {
									int attack = Game.projectiles[index].vars[0];
									applyHit(Game.partner,
											Actor.damageFor(attack), 1,
											Game.projectiles[index].vars[3],
											Game.projectiles[index].vars[4]);
									Game.projectiles[index].state = 2;
									Game.projectiles[index].vars[0x11] = 2;
								}
							}
						}
					}
					if (Game.partner != null) {
						Game.partner.updateContacts(1);
						updateContacts(1);
						// Scrolling is only taken over when the player is past the partner's
						// bounds[2]. savedScrollSpeed is written only on entry, so a repeated
						// overlap does not overwrite it with 0.
						if (!Actor.isShielded()
								&& x > Game.partner.bounds[2])
							if (Game.boundsOverlap(Game.partner.bounds, bounds)) {
								if (!Actor.insidePartner) {
									Actor.savedScrollSpeed = Actor.scrollSpeed;
									Actor.scrollSpeed = 0;
									Actor.insidePartner = true;
									Game.partner
											.setPhase(0);
								}
							} else if (Actor.insidePartner) {
								// The saved speed is restored only once, on the frame the overlap
								// ends. The phase is then set to 2.
								Actor.scrollSpeed = Actor.savedScrollSpeed;
								Actor.insidePartner = false;
								Game.partner.setPhase(2);
							}
					}
				}
			}
			// target acquisition
			if (isAirborne() || !(state == 0 || state == 13 || state == 7
					|| state == 16 || state == 29 || state == 30 || state == 31
					|| state == 44 || state == 45 || state == 52 || state == 56
					|| state == 53 || state == 58
					|| carried != null && carried.kind == 6 || armed)) {
				if (target != null && ((target.flags & 0x8000) != 0
						|| target.kind == 1 && target.vars[9] <= 0
						|| target.kind == 17 && target.vars[9] <= 0))
					target = null;
				// The candidate list is rebuilt from scratch every frame, so targets in children
				// never outlive one update.
				for (int index = 0; index < children.length; ++index)
					children[index] = null;
				activeCount = 0;
				int range = 0x190;
				// Airborne search uses a smaller range, measured from the camera centre instead of
				// from the player.
				if (isAirborne())
					range = 0x64;
				for (int index = 0; index < Game.actorCount; ++index)
					if (Game.actors[index] != null) {
						Actor candidate = Game.actors[index];
						int distance;
						// Camera offsets are in pixels and shifted by 8 into the same 8-bit
						// fixed-point units as actor x and y.
						if (isAirborne())
							distance = Game.distance(
									candidate.x,
									candidate.y,
									(Game.cameraX + 0xc8) << 8,
									(Game.cameraY + 0x78) << 8);
						else
							distance = Game.distanceTo(candidate, this);
						boolean selectable = (candidate.kind == 1 || candidate.kind == 21)
								&& Game.isEnemyTeam(candidate.team,
										Game.playerTeam)
								&& candidate.vars[0x21] != 2
								&& candidate.state != 7
								&& candidate.state != 0x15
								&& candidate.state != 0x2e
								&& (candidate.animationId() == 0x4f || candidate.vars[0x13] != 0x22
										&& candidate.state != 0x28)
								&& (candidate.flags & 0x20) == 0
								&& lockedTarget == -1
								&& (
								autoRun || Util.abs(candidate.y
										- y) < 0x1400)
								&& (hasClearShot() || candidate.state == 14 || mode != 3);
						if (!selectable) {
							boolean pickup;
							if (Game.player.lockedTarget != -1)
								pickup = candidate.kind == 15
										&& candidate.animation != null
										&& candidate.vars[0] == 0x1a
										&& (candidate.animationId() == 0xa
												|| candidate.animationId() == 0x16 || candidate
												.animationId() == 0xd) && velX == 0
										&& velY == 0;
							else
								pickup = candidate.kind == 15
										&& candidate.animation != null
										&& candidate.vars[0] == 13
										&& (candidate.animationId() == 2 || candidate
												.animationId() == 9)
										&& velX == 0
										&& velY == 0;
							selectable = pickup || candidate.kind == 17
									&& candidate.animation != null;
						}
						if (selectable) {
							boolean target4 = false;
							if (!Actor.isIgnored(candidate)
									&& (shouldEngage(candidate) || distance <= 30)
									&& (distance > 30 || candidate.kind != 15 || Actor.isShielded()))
								target4 = true;
							if (target4) {
								int path = pathCostTo(
										Game.actors[index],
										range);
								// A path cost of -1 means unreachable within range, and such
								// candidates are not collected.
								if (path != -1)
									children[activeCount++] = Game.actors[index];
							}
						}
					}
				// The current target is replaced only by a candidate strictly closer than it. Ties
				// keep the existing target.
				if (target != null && state != 55) {
					if (!shouldEngage(target)
							|| activeCount < 1)
						target = null;
					if (target != null && activeCount > 0) {
						int best = -1;
						int srcX = x;
						int srcY = y;
						if (isAirborne()) {
							// Shift binds looser than +, so this is (cameraX + 200) << 8. It is
							// the same point as the airborne distance above.
							srcX = Game.cameraX
									+ 200 << 8;
							srcY = Game.cameraY
									+ 120 << 8;
						}
						int nearest = Game.distance(srcX, srcY,
								target.x,
								target.y);
						for (int index = 0; index < activeCount; ++index) {
							int childDistance = Game.distance(srcX, srcY,
									children[index].x,
									children[index].y);
							if (childDistance < nearest) {
								nearest = childDistance;
								best = index;
							}
						}
						if (best != -1)
							target = children[best];
					}
					if (target != null)
						facing = computeDistance(
								target, x, y);
				}
				if (activeCount != 0 && target == null) {
					range = 400;
					int best = -1;
					// range is overwritten by each successful pathCostTo, so each later candidate
					// is searched with the previous cost as its limit. best ends as the last index
					// that still fits. A -1 result also becomes the range passed to the next call.
					for (int index = 0; index < activeCount; ++index)
						if (children[index] != null
								&& shouldEngage(children[index])
								&& (range = pathCostTo(children[index],
										range)) != -1)
							best = index;
					if (best == -1)
						target = null;
					else {
						target = children[best];
						facing = computeDistance(target, x, y);
					}
				}
			} else if (state != 16 && state != 29 && state != 30
					&& state != 56)
				target = null;
			// weapon switching
			if (vars[10] == 0 && vars[11] == 0 && mode != 2) {
				int weapon;
				if (nextLevelA != -1 && vars[13] > 0)
					weapon = nextLevelA;
				else if (nextIndex != -1 && vars[15] > 0)
					weapon = nextIndex;
				else
					weapon = 1;
				switchWeapon(weapon, 1);
			}
			weaponCheck: {
				if (Game.keyPressed(0x10000)
						&& Game.popup == null) {
					if (mode == 2 || nextLevelA == 2
							|| nextIndex == 2 || nextLevelA == -1)
						break weaponCheck;
					switchWeapon(-1, 3);
				}
				if (vars[12] == 0 && vars[13] == 0
						&& nextLevelA == 3 || vars[14] == 0
						&& vars[15] == 0 && nextIndex == 3)
					switchWeapon(3, 2);
			}
			// The && short-circuits, so hitPause is decremented only while vars[3] is below
			// vars[2]. Recovery waits until hitPause has gone below zero, then adds one per frame,
			// and vars[3] is clamped so it never exceeds vars[2].
			if (vars[3] < vars[2] && hitPause-- < 0)
				++vars[3];
			else if (vars[3] >= vars[2])
				vars[3] = vars[2];
			processAttack();
			// attackCounter only survives while the state stays 2.
			if (state != 2)
				attackCounter = 0;
			if (platform != null) {
				// A kind-6 platform carries the player by adding its velocity. In ride mode a
				// kind-20 platform instead pins the player at a fixed offset of 0x3c00 below it.
				if (platform.kind == 6) {
					x += platform.velX;
					y += platform.velY;
				} else if (Game.isRideMode() && platform.kind == 20) {
					x = platform.x;
					y = platform.y + 0x3c00;
					Game.shake(0xd);
				}
			}
			if (autoReset)
				autoRun = true;
			else
				autoRun = false;
			switch (state) {
			default:
				break;
			case 0:
				reset();
				mode = 1;
				prepareSpawn();
				if (Game.isTiltMode())
					setAnimation(0, -1);
				else if (Game.isGlowMode()) {
					setAnimation(0, -1);
					if (statusAnim == null) {
						statusAnim = new Animator(
								Game.sprites[0x14], 0, 0);
						statusAnim.play(3, -1);
					}
				} else if (vars[1] == 0x51) {
					setAnimation(vars[1], -1);
				} else {
					state = 1;
					setAnimation(0, -1);
				}
				canAct2 = true;
				canAct = true;
				break;
			case 1:
				z = 0x3200;
				if (animationId() == 7) {
					switch (direction) {
					default:
						break;
					case 1:
						velY = -(0x1400 / speedDivisor());
						break;
					case 2:
						velX = -(0x1400 / speedDivisor());
						break;
					case 3:
						velY = 0x1400 / speedDivisor();
						break;
					case 4:
						velX = 0x1400 / speedDivisor();
						break;
					}
					if (animation
							.isFinished()) {
						setAnimation(0, -1);
						direction = 0;
						velY = 0;
						velX = 0;
					} else
						moveStep();
				}
				// Input is ignored entirely while lockFrames is nonzero.
				if (Game.lockFrames == 0) {
					if (!Game.keyHeld(0x3fde)
							|| animationId() == 7)
						;
					else {
						scanTiles();
						if (Game.keyPressed(0x40e)) {
							if (tiles[9] == 13 && (tiles[13] == 13 || tiles[14] == 13) || Actor.isWalkable(tiles[8]) && tiles[9] == 21 && Actor.isWalkable(tiles[17])) {
								setState(0x2c);
								break;
							}
						} else if (Game.keyPressed(0xb80)) {
							if (tiles[12] == 12 && (tiles[15] == 12 || tiles[16] == 12) || Actor.isWalkable(tiles[8]) && tiles[12] == 21 && Actor.isWalkable(tiles[18])) {
								setState(0x2d);
								break;
							}
						} else if (Game.keyPressed(0x1092)) {
							setFacing(true);
							if (tiles[8] == 15 && tiles[10] == 24 && tiles[19] == 15) {
								if (Actor.isWalkable(tiles[22])) {
									setState(0x31);
									break;
								}
								if (Actor.isWalkable(tiles[21])) {
									setState(0x30);
									break;
								}
							} else if (Actor.isWalkable(tiles[8]) && tiles[10] == 22 && (Actor.isWalkable(tiles[19]) || tiles[19] == 22)) {
								setState(0x32);
								break;
							}
						} else if (Game.keyPressed(0x2248)) {
							setFacing(false);
							if (tiles[8] == 15 && tiles[11] == 23 && tiles[20] == 15) {
								if (Actor.isWalkable(tiles[24])) {
									setState(0x2f);
									break;
								}
								if (Actor.isWalkable(tiles[23])) {
									setState(0x2e);
									break;
								}
							} else if (Actor.isWalkable(tiles[8]) && tiles[11] == 22 && (Actor.isWalkable(tiles[20]) || tiles[20] == 22)) {
								setState(0x33);
								break;
							}
						}
						updateGroundTile();
						if (Actor.isWalkable(tiles[8]) || platform != null && platform.kind == 104 && platform.vars[2] == 1) {
							if (Game.keyHeld(0x1010))
								setFacing(true);
							if (Game.keyHeld(0x2040))
								setFacing(false);
							if (Game.keyHeld(0x82))
								setFacing(true);
							if (Game.keyHeld(520))
								setFacing(false);
							setAnimation(2, -1);
							if (platform != null && platform.kind == 104 && platform.vars[2] == 1)
								state = 19;
							else
								state = 2;
						}
					}
					// The check runs after the movement transitions, so it can override a state
					// just set above in the same frame.
					if (shouldAdvance()) {
						velX = 0;
						velY = 0;
						if (Actor.specialReady)
							engageSpecial();
						else
							engage(1);
					} else if (Game.keyPressed(0x80000)
							&& !disabled) {
						if (target != null && canReach(target)
								&& vars[16] > 0)
							startWait();
					} else if (Game.keyPressed(1)) {
						if (target != null && (target.state == 0x45 || target.state == 0x42 || target.state == 0x44))
							break;
						handleAction(1);
					} else if (Game.keyPressed(0x40000) && Actor.isDiveTile(tiles[8])) {
						Game.playSound(0x1b);
						state = 0x35;
						vars[6] = 0x320;
					}
					boolean overPit = Actor.isPitTile(tiles[8]);
					// Coordinates are 8-bit fixed point. For example, x = 8000 gives 31 pixels,
					// grid cell 1, and x becomes 20 << 8 = 5120.
					if (overPit) {
						// snap onto the 20-pixel grid
						setAnimation(0xa7, 1);
						state = 0x34;
						velX = 0;
						velY = 0;
						accelX = 0;
						accelY = 0;
						int gridX = (x >> 8) / 20;
						int gridY = (y >> 8) / 20;
						x = gridX * 20 << 8;
						y = gridY * 20 << 8;
					}
				}
				break;
			case 2:
				z = 0x3200;
				if (platform != null
						&& platform.kind == 104
						&& platform.vars[2] == 1) {
					velX = 0;
					velY = 0;
					setAnimation(1, -1);
					state = 19;
					break;
				} else if (Game.keyHeld(0x3fde)) {
					scanTiles();
					if (Game.keyHeld(0x40e)) {
						if (tiles[9] == 13 && (tiles[13] == 13 || tiles[14] == 13) || Actor.isWalkable(tiles[8]) && tiles[9] == 21 && Actor.isWalkable(tiles[17])) {
							// A climb starts only after six qualifying frames while walking.
							// hitCount is not reset here, so frames accumulate across separate
							// presses.
							++hitCount;
							if (hitCount >= 6) {
								velX = 0;
								velY = 0;
								setState(0x2c);
								break;
							}
						}
					} else if (Game.keyHeld(0xb80)) {
						if (tiles[12] == 12 && (tiles[15] == 12 || tiles[16] == 12) || Actor.isWalkable(tiles[8]) && tiles[12] == 21 && Actor.isWalkable(tiles[18])) {
							++hitCount;
							if (hitCount >= 6) {
								velX = 0;
								velY = 0;
								setState(0x2d);
								break;
							}
						}
					} else if (Game.keyHeld(0x1092)) {
						if (tiles[8] == 15 && tiles[10] == 24 && tiles[19] == 15) {
							if (Actor.isWalkable(tiles[22])) {
								setState(0x31);
								break;
							}
							if (Actor.isWalkable(tiles[21])) {
								setState(0x30);
								break;
							}
						} else if (Actor.isWalkable(tiles[8]) && tiles[10] == 22 && (Actor.isWalkable(tiles[19]) || tiles[19] == 22)) {
							setState(0x32);
							break;
						}
					} else if (Game.keyHeld(0x2248)) {
						if (tiles[8] == 15 && tiles[11] == 23 && tiles[20] == 15) {
							if (Actor.isWalkable(tiles[24])) {
								setState(0x2f);
								break;
							}
							if (Actor.isWalkable(tiles[23])) {
								setState(0x2e);
								break;
							}
						} else if (Actor.isWalkable(tiles[8]) && tiles[11] == 22 && (Actor.isWalkable(tiles[20]) || tiles[20] == 22)) {
							setState(0x33);
							break;
						}
					}
					updateGroundTile();
					if (Actor.isWalkable(tiles[8])) {
						velX = 0;
						velY = 0;
						int anim = 2;
						if (Game.keyHeld(0x404)) {
							velY = -0x500;
							if (active)
								anim = 0x2f;
						}
						if (Game.keyHeld(0x900)) {
							velY = 0x500;
							if (active)
								anim = 0x2e;
						}
						// Later keys win: a diagonal key held together with an axis key overwrites
						// velY set earlier. The diagonal strafe results do not change anim.
						if (Game.keyHeld(0x1010))
							anim = strafe(true, 0x700);
						if (Game.keyHeld(0x2040))
							anim = strafe(false, 0x700);
						if (Game.keyHeld(2)) {
							velY = -0x500;
							strafe(true, 0x700);
						}
						if (Game.keyHeld(0x80)) {
							velY = 0x500;
							strafe(true, 0x700);
						}
						if (Game.keyHeld(8)) {
							velY = -0x500;
							strafe(false, 0x700);
						}
						if (Game.keyHeld(0x200)) {
							velY = 0x500;
							strafe(false, 0x700);
						}
						setAnimation(anim, -1);
						moveStep();
					}
				} else {
					velX = 0;
					velY = 0;
					setAnimation(0, -1);
					state = 1;
				}
				if (shouldAdvance()) {
					velX = 0;
					velY = 0;
					engage(1);
				} else if (Game.keyPressed(1))
					handleAction(1);
				break;
			case 3:
				fireProjectile();
				break;
			case 4:
				moveOnTiles();
				break;
			case 5:
				moveWithItems();
				break;
			case 6:
				if (direction == 3 && Game.keyHeld(0xb80) || direction == 1 && Game.keyHeld(0x40e) || direction == 2 && Game.keyHeld(0x1092) || direction == 4 && Game.keyHeld(0x2248)) {
					if (animation.isFinished())

						if (vars[4] != -1) {
							int keyMask;
							// Only the single-bit masks 4, 256, 16 and 64 are widened to their
							// combined key groups. Any other vars[5] value is tested as one bit.
							if ((keyMask = 1 << vars[5]) == 4)
								keyMask = 0x404;
							else if (keyMask == 256)
								keyMask = 0x900;
							else if (keyMask == 16)
								keyMask = 0x1010;
							else if (keyMask == 64)
								keyMask = 0x2040;
							if (Game.keyHeld(keyMask)) {
								setAnimation(vars[4], 1);
								state = 10;
								velY = 0;
								velX = 0;
								break;
							}
						} else {
							setAnimation(7, 1);
							state = 1;
						}
				} else {
					setAnimation(7, 1);
					state = 1;
				}
				if (shouldAdvance()) {
					velX = 0;
					velY = 0;
					engage(6);
				}
				break;
			case 7:
				handleSwitch();
				break;
			case 8:
				// This runs before handleSprint, so the sprint handler sees vars[0x15] already
				// set.
				if (Game.player.returnState == 16)
					Game.player.vars[0x15] = 10;
				handleSprint();
				break;
			case 9:
				handleFight();
				break;
			case 10:
				handleTurn();
				break;
			case 11:
				if (Game.keyHeld(0x3fde)) {
					if (animation.isFinished()) {
						scanTiles();
						boolean entered;
						if (Game.keyHeld(0x2040)) {
							if (tiles[0xb] == 3)
								entered = tryEnter(4);
							else
								entered = false;
						} else if (Game.keyHeld(0x404)) {
							if (tiles[9] == 3)
								entered = tryEnter(1);
							else
								entered = false;
						} else if (Game.keyHeld(0x1010)) {
							if (tiles[10] == 3)
								entered = tryEnter(2);
							else
								entered = false;
						} else if (Game.keyHeld(0x900) && tiles[12] == 3)
							entered = tryEnter(3);
						else
							entered = false;
						if (entered) {
							state = 7;
							velY = 0;
							velX = 0;
						} else
							setAnimation(41, 1);
					}
				} else {
					setAnimation(5, -1);
					state = 4;
				}
				break;
			case 12:
				updateGuard2();
				break;
			case 13:
				handleSprint2();
				break;
			case 14:
				updateDrop();
				break;
			case 15:
				updateMovement();
				if (Game.player.platform != null
						&& Game.player.platform.kind == 23) {
					velX = Game.player.platform.velX;
					velY = Game.player.platform.velY;
				}
				// The reload ends once vars[18] goes negative, so it lasts one frame longer than
				// its starting value. The refill follows the same rule as in states 86 and 87.
				--vars[18];
				if (vars[18] < 0) {
					if (vars[11] > stepTable[mode * 7]) {
						vars[10] = stepTable[mode * 7];
						vars[11] -= stepTable[mode * 7];
					} else if (vars[11] > 0) {
						vars[10] = vars[11];
						vars[11] = 0;
					}
					restoreState();
					settle();
					overlay = null;
				}
				break;
			case 16:
				if (forced)
					updateAi();
				else
					updateStage();
				break;
			case 17:
				if (Game.isTiltMode()) {
					if (animationId() != 14)
						setAnimation(14, 1);
				} else if (animationId() == 74
						|| animationId() == 68
						|| animationId() == 0x51
						|| animationId() == 0x11e
						|| animationId() == 0x18)
					;
				else
					setAnimation(0x18, 1);
				// Dying drops any platform except kind 23. A carried kind-6 actor is released back
				// to state 0 with its own animation.
				if (platform != null && platform.kind != 23)
					platform = null;
				if (carried != null && carried.kind == 6) {
					carried.state = 0;
					carried.vars[4] = 0;
					carried.setAnimation(
							Game.player.carried.vars[1], -1);
					carried.overlay = null;
					cooldown = 20;
					carried = null;
				}
				vars[3] = 0;
				if (animationId() == 0x11e || animationId() == 0x51
						|| animationId() == 0x4a
						|| animationId() == 0x44) {
					// These death animations keep moving until screenY passes 240. Other death
					// animations end the game when their animation finishes.
					if (screenY > 240)
						Game.gameOver();
					else
						integrateMotion();
				} else {
					velX = 0;
					velY = 0;
					accelX = 0;
					accelY = 0;
					if (animation.isFinished())
						Game.gameOver();
				}
				Actor.comboActive = false;
				break;
			case 18:
				// The sound plays on the middle frame, frameCount >> 1. For example, a 9-frame
				// animation plays it on frame 4.
				if (Game.player.animation.animationIndex() == 20
						&& Game.player.animation.frame() == (Game.player.animation.sprite()
								.frameCount(animation.animationIndex()) >> 1))
					Game.playSound(18);
				if (!animation.isFinished() && animationId() != 0)
					break;
				if (Game.isTiltMode())
					setState(0x3f);
				else if (mode == 3) {
					state = 0x53;
					setAnimation(0x58, -1);
				} else {
					state = 1;
					setAnimation(0, -1);
				}
				break;
			case 20:
				// No break: state 20 decrements vars[6] by 5 and then falls through into the state
				// 19 ascend.
				vars[6] -= 5;
			case 19:
				ascend();
				break;
			case 21:
				dash();
				break;
			case 22:
				retreat();
				break;
			case 42:
			case 23:
				swing();
				break;
			case 24:
				if (animation.isFinished()) {
					state = 25;
					int anim = 68;
					if (animationId() == 73)
						anim = 74;
					setAnimation(anim, -1);
				}
				break;
			case 25:
				knockDown();
				break;
			case 26:
				snapToTile();
				break;
			case 27:
				crouch();
				break;
			case 28:
				knockBack();
				break;
			case 29:
				guard();
				break;
			case 30:
				openMenu();
				break;
			case 31:
				turnAround();
				break;
			case 32:
				followTarget();
				break;
			case 33:
				walkControl();
				break;
			case 34:
				updateLockOn();
				break;
			case 36:
			case 35:
				tryRangedAttack();
				break;
			case 37:
				weaponSelect();
				break;
			case 38:
				backflip();
				break;
			case 40:
				updateDescend();
				break;
			case 41:
				updateLaunch();
				break;
			case 43:
				velY = 0;
				velX = 0;
				if (!animation.isFinished() && animationId() == 0x52)
					;
				else
					restoreState();
				break;
			case 44:
				Game.shake(1);
				updateSlide2();
				break;
			case 45:
				Game.shake(1);
				updateChase();
				break;
			case 47:
			case 46:
				Game.shake(1);
				sidestep(state == 46);
				break;
			case 49:
			case 48:
				Game.shake(1);
				sideDash(state == 48);
				break;
			case 50:
				Game.shake(1);
				bufferedStep();
				break;
			case 51:
				Game.shake(1);
				bufferedSwing();
				break;
			case 52:
				taunt();
				break;
			case 53:
				recover();
				break;
			case 55:
				handleIdle();
				break;
			case 56:
				handleInteraction();
				break;
			case 58:
				chargeAttack();
				break;
			case 59:
				updateAim();
				break;
			case 60:
				updateSpecial();
				break;
			case 61:
				updateLockOn();
				break;
			case 54:
				updateMovement2();
				Actor.comboActive = false;
				break;
			case 57:
				updateIdle();
				Actor.comboActive = false;
				break;
			case 72:
				updateHover();
				break;
			case 73:
				updateStrike();
				break;
			case 74:
				updateBinding();
				break;
			case 75:
				updateWaiting2();
				break;
			case 76:
				updateWalking();
				break;
			case 78:
				// State 78 reads platform fields directly, so it requires a non-null platform.
				playSequence(platform.vars[0xa],
						platform.vars[6],
						platform.vars[7],
						platform.vars[8],
						platform.vars[9],
						platform.vars[5]);
				break;
			case 79:
				updateTileMove();
				break;
			case 80:
				updateGrid();
				break;
			case 82:
				updateSlide();
				break;
			case 83:
				updateRunning();
				break;
			case 63:
				updateIdleInput();
				break;
			case 84:
				updateAttackStance();
				break;
			case 85:
				updateStop();
				break;
			case 0x40:
				updateAttackState();
				break;
			case 0x41:
				updateFall();
				break;
			case 0x42:
				updateWaiting();
				break;
			case 0x43:
				updateLanding();
				break;
			case 0x44:
				updateClimb();
				break;
			case 69:
				moveCamera();
				break;
			case 0x56:
				if (shouldAdvance()) {
					velX = 0;
					velY = 0;
					engage(86);
				}
				break;
			case 70:
				moveCameraFree();
				break;
			case 0x57:
				updateGuard();
				break;
			case 0x58:
				if (animation.isFinished()) {
					setState(64);
					Game.player.setAnimation(0x18, -1);
				}
				break;
			}
			if (Game.isTiltMode()) {
				// Tilt is scaled by 64 into acceleration. Boost adds a constant push of 256 in the
				// facing direction, except in state 88, where acceleration is zeroed.
				accelX += Game.tiltX << 6;
				accelY += Game.tiltY << 6;
				if (boosted) {
					if (state != 88) {
						if (isFacingLeft())
							accelX -= 256;
						else
							accelX += 256;
					} else {
						accelX = 0;
						accelY = 0;
					}
				}
				applyMotion();
				// Residual speed below 256 is snapped to zero only when there is no tilt input.
				// This stops drift without cancelling slow deliberate tilting.
				if (Game.tiltX == 0 && Game.tiltY == 0) {
					if (Util.abs(velX) < 256)
						velX = 0;
					if (Util.abs(velY) < 256)
						velY = 0;
				}
				// The clamp comes after the damping, so speed never exceeds 1792 per axis when
				// moveStep runs.
				clampVelocity(-1792, 1792, -1792, 1792);
				if (velX == 0 && velY == 0)
					;
				else {
					if (velX > 0)
						turn(false);
					else if (velX < 0)
						turn(true);
					moveStep();
				}
				if (Game.trackThreats) {
					Util.refresh();
					if (isThreatNear()) {
						updateContacts(2);
						if (contacts[0] != 0)
							Game.showMarker(
									Game.toScreenX(contacts[0])
											- (Game.markerWidth >> 1),
									Game.toScreenY(contacts[1])
											- (Game.markerWidth >> 1),
									Game.markerWidth, Game.markerHeight);
					}
				}
			}
			// Runs after every state handler on each updated frame. States that already called
			// integrateMotion, such as the falling death in state 17, integrate twice.
			integrateMotion();
			return;
		}
	}
}
