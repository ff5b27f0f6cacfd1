class Actor {
	public static Waypoint[] pool = new Waypoint[500];
	public static int slotCount = 0;
	int state, timer, delay;
	int type, posX, posY;
	int health, velX, velY;
	int layer;
	int screenX, drawY, flags;
	int[] attributes, bounds;
	int[] hitBox, boundsBox, attackBox;
	int actionIndex, layer2;
	Animation2 animator, altSprite, overlaySprite;
	private Animation2 auxSprite;
	Animation ai;
	Actor owner, target;
	int[] tileData;
	private Actor homeActor;
	static boolean canSee = false, enabled2 = true, dirty = false;
	private Actor target3;
	public static boolean enabled3 = true;
	public static int[] angleTable;
	static boolean dirty2 = false;

	boolean aiming = false;
	public Waypoint currentWaypoint;
	private static int attackRange = 30;
	private static int chaseRange = 30;
	private static int moveStep = 10;

	/**
	 * This moves to the next state in the group, playing it once and recording it in
	 * attributes[2]. Most indices step by one, 35 jumps to 37, and 43 returns to 3. Indices 0 and
	 * 43 do nothing while attributes[9] is above zero. Unlisted indices replay themselves.
	 */
	private void advanceState(int groupIndex) {
		int depth = groupIndex;

		switch (groupIndex) {
		default:
			break;
		case 0:
			if (attributes[9] > 0) {
				return;
			}
			depth = 1;
			break;
		case 5:
			depth = 6;
			break;
		case 8:
			depth = 9;
			break;
		case 12:
			depth = 13;
			break;
		case 14:
			depth = 15;
			break;
		case 16:
			depth = 17;
			break;
		case 19:
			depth = 20;
			break;
		case 22:
			depth = 23;
			break;
		case 25:
			depth = 26;
			break;
		case 28:
			depth = 29;
			break;
		case 32:
			depth = 33;
			break;
		case 35:
			depth = 37;
			break;
		case 39:
			depth = 40;
			break;
		case 43:
			if (attributes[9] > 0) {
				return;
			}
			depth = 3;
		}

		setAnimation(depth, 1);
		attributes[2] = depth;
	}

	/**
	 * This waits for the current animation to end, then loops the follow-on state. Indices 1 and 3
	 * both lead to 2 and clear the flags of the actor linked in attributes[5], where -1 means
	 * none.
	 */
	private void retreatState(int groupIndex) {
		if (animator.isFinished() == false) {
			return;
		}

		int state = groupIndex;
		switch (groupIndex) {
		default:
			break;
		case 1:
			state = 2;
			if (attributes[5] != -1) {
				Game.findActor(attributes[5]).clearFlags();
			}
			break;
		case 3:
			state = 2;
			if (attributes[5] != -1) {
				Game.findActor(attributes[5]).clearFlags();
			}
			break;
		case 6:
			state = 7;
			break;
		case 9:
			state = 10;
			break;
		case 13:
			state = 14;
			break;
		case 15:
			state = 16;
			break;
		case 17:
			state = 18;
			break;
		case 20:
			state = 21;
			break;
		case 23:
			state = 24;
			break;
		case 26:
			state = 27;
			break;
		case 29:
			state = 30;
			break;
		case 33:
			state = 34;
			break;
		case 37:
			state = 38;
			break;
		case 40:
			state = 41;
		}

		setAnimation(state, -1);
		attributes[2] = state;
	}

	/**
	 * A null actor counts as dormant. Only types 1 and 21 can be dormant, and any exception
	 * reading their attributes counts as dormant too.
	 */
	static boolean isDormant(Actor actor) {
		if (actor == null) {
			return true;
		}

		if (actor.type == 1 || actor.type == 21) {
			try {
				if (actor.attributes[9] > 0) {
					return false;
				}
				return true;
			} catch (Exception ex) {
				return true;
			}
		}
		return false;
	}

	static boolean isHarmless(Actor actor) {
		// The 0x8000 flag makes any type harmless, before any per-type test.
		if (actor == null || (actor.flags & 0x8000) != 0) {
			return true;
		}

		int animId;
		if (actor.type == 1 || actor.type == 21) {
			if (actor.animator == null) {
				return true;
			}
			try {
				animId = actor.animator.getAnimationId();
				// || binds looser than &&. So this actor is harmless only when it is dormant and
				// also either in one of the listed states, showing one of the listed animations,
				// or in alt mode.
				if (!isDormant(actor) || actor.state != 12 && actor.state != 24 && actor.state != 22
						&& actor.state != 30 && actor.state != 23 && actor.state != 29 && actor.state != 46
						&& animId != 41 && animId != 78 && animId != 63 && animId != 74 && animId != 26
						&& animId != 69 && animId != 94 && !Game.isAltMode()) {
					return false;
				}
				return true;
			} catch (Exception ex) {
				return true;
			}
		}
		if (actor.type == 14) {
			if (actor.animator == null || actor.attributes[2] <= 0) {
				return true;
			}
			if (actor.getAnimation() == 19 || actor.getAnimation() == 52) {
				return true;
			}
			if (actor.state == 16) {
				return true;
			}
		} else if (actor.type == 15) {
			if (actor.attributes[0] == 11) {
				if ((actor.flags & 0x8000) != 0) {
					return true;
				}
			} else if (actor.attributes[0] == 26
					&& ((actor.flags & 0x8000) != 0 || actor.attributes[2] == 8 || actor.attributes[2] == 9
							|| actor.attributes[2] == 12 || actor.attributes[2] == 21 || actor.attributes[2] == 27
							|| actor.attributes[2] == 29 || actor.attributes[2] == 32 || actor.attributes[2] == 35)) {
				return true;
			}
		} else if (actor.type == 17) {
			if ((actor.flags & 0x8000) != 0 || actor.state == 9) {
				return true;
			}
		} else if (actor.type == 20 && ((actor.flags & 0x8000) != 0 || actor.state == 9)) {
			return true;
		}
		return false;
	}

	/**
	 * This counts the links after the current waypoint. 20 or more, which is a route of at least
	 * 21 points, is too long.
	 */
	private boolean isRouteTooLong() {
		int count;
		int steps;

		count = 0;
		steps = 0;
		if (currentWaypoint == null) {
			return false;
		}
		for (Waypoint wp = currentWaypoint; wp.next != null; wp = wp.next) {
			count++;
		}
		steps = count;
		if (count >= 20) {
			new StringBuffer().append("too many turn ways!!! + len ").append(steps);
			return true;
		}
		return false;
	}

	/**
	 * The chain from the second waypoint on is cleared before the head is dropped.
	 */
	private void clearRoute() {
		if (currentWaypoint != null && currentWaypoint.next != null) {
			currentWaypoint.next.clear();
		}
		currentWaypoint = null;
	}

	/**
	 * The start must not be null. This walks to the tail on every call.
	 */
	private static void appendWaypoint(Waypoint waypoint, int x, int y) {
		Waypoint newWaypoint = new Waypoint(x, y);
		while (waypoint.next != null) {
			waypoint = waypoint.next;
		}
		waypoint.next = newWaypoint;
	}

	public static boolean isTileBlocked(int tx, int ty) {
		return isSolidTile(Game.tileAtPixel(tx >> 8, ty >> 8));
	}

	public final void setupSpawn(int culprit, int x, int y) {
		Actor actor = Game.spawnActor(posX, posY, 4, culprit);
		if (culprit == 36) {
			actor.layer2 = 10;
		} else {
			actor.layer2 = layer2;
		}
		int actorBoundsX = boundsBox[0];
		int actorBoundsY = boundsBox[1];
		// Only culprit 62 launches from the attack box. All others start from the bounds box.
		if (culprit == 62) {
			actorBoundsX = attackBox[0];
			actorBoundsY = attackBox[1];
		}
		// The shift binds after the addition, so this is the midpoint (start + x) / 2. For
		// example, a start of 1000 and an x of 3000 give 2000. peakY is the higher of the two
		// ends, meaning the smaller y.
		int midX = actorBoundsX + x >> 1;
		int peakY = actorBoundsY <= y ? actorBoundsY : y;
		actor.attributes[2] = 0;
		actor.attributes[4] = actorBoundsX;
		actor.attributes[5] = actorBoundsY;
		actor.attributes[6] = midX;
		// 12800 is 50 pixels in these shifted units (12800 >> 8), so the peak sits 50 pixels above
		// the higher end.
		actor.attributes[7] = peakY - 12800;
		actor.attributes[8] = x;
		actor.attributes[9] = y;
	}

	private void enterIdle() {
		removeMarker();
		state = 68;
		if (Game.isAltMode()) {
			Game.player.setAnimation(5, 1);
		} else {
			Game.player.setAnimation(209, 1);
		}
		Game.player.setPlayerState(54);
		((Actor) Game.player).velX = 0;
		Game.player.velY = 0;
	}

	private void enterWalk() {
		Actor actor = this;
		actor.removeMarker();
		actor.hideMarker();
		if (actor.isWaiting()) {
			actor.setAnimation(224, 1);
		} else {
			actor.setAnimation(201, 1);
		}
		actor.velX = 0;
		actor.velY = 0;
		actor.setAction(65);
	}

	private void updateChase() {
		// 40960 is 160 pixels. A player further down the view gets the marker 80 pixels (20480)
		// above them.
		if (Game.player.posY < Game.viewBounds[1] + 40960) {
			if (showMarker(52, Game.player.posX, Game.player.posY)) {
				onMarkerShown();
			}
		} else if (showMarker(52, Game.player.posX, Game.player.posY - 20480)) {
			onMarkerShown();
		}
		// attackRange is a static countdown. Once below zero, with neither key held, the player is
		// locked and the actor goes idle.
		attackRange--;
		if (Game.isKeyPressed(16416)) {
			removeMarker();
			Game.player.inputLocked = true;
			Game.player.motionLocked = true;
			Game.player.setAnimation(213, 1);
			Game.player.state = '9';
			if (Game.player.isLeftFacing()) {
				setFacing(false);
			} else {
				setFacing(true);
			}
			state = 21;
		}
		if (attackRange < 0 && !Game.isKeyPressed(16416) && !Game.isKeyPressed(262144)) {
			Game.player.inputLocked = true;
			Game.player.motionLocked = true;
			if (isLeftFacing()) {
				setFacing(false);
			} else {
				setFacing(true);
			}
			enterIdle();
		}
	}

	private static int stage = 0;
	private static int mode = 0;
	private static int stageLimit = 0;

	private void updateStage() {
		if (stage == stageLimit) {
			if (Game.player.posY < Game.viewBounds[1] + 40960) {
				if (showMarker(47 + stageLimit, Game.player.posX, Game.player.posY)) {
					onMarkerShown();
				}
			} else if (showMarker(47 + stageLimit, Game.player.posX, Game.player.posY - 20480)) {
				onMarkerShown();
			}
		}
		// mode -1 waits for input, 1 means the key was pressed, 0 means it was not
		chaseRange -= 15;
		if (mode == -1) {
			if (Game.isKeyPressed(16416)) {
				Game.playSound(17);
				removeMarker();
				mode = 1;
				chaseRange = -1;
			} else if (Game.isOtherKeyPressed()) {
				removeMarker();
				mode = 0;
				chaseRange = -1;
			}
		} else {
			if (animator.isFinished() && chaseRange < 0) {
				if (mode > 0) {
					Game.resetKeys();
					attackRange = 30;
					if (Game.isAltMode()) {
						Game.player.setAnimation(9, 1);
						removeMarker();
						Game.player.inputLocked = true;
						Game.player.motionLocked = true;
						Game.player.state = '9';
						state = 21;
					} else {
						Game.player.setAnimation(212, 1);
						Game.player.setPlayerState('7');
						setAction(69);
						Game.player.grabbedBy = this;
					}
				} else {
					enterIdle();
				}
			} else {
				if (animator.getAnimationId() == 0) {
					state = 1;
				}
			}
		}
		if ((mode != -1 || animator.isFinished()) && chaseRange < 0) {
			removeMarker();
			// A window that times out without input counts as not pressed.
			if (mode == -1) {
				mode = 0;
			}
			if (mode > 0) {
				if (!Game.isAltMode()) {
					Game.player.inputLocked = false;
					Game.player.motionLocked = false;
				}
			}
		}
	}

	private void updateApproach() {
		if (Game.overlapsPlayer(this)) {
			hideMarker();
		}

		if (animator.getAnimationId() == 24 && !animator.isFinished()) {
			return;
		}

		if (Game.isAltMode()) {
			if (animator.getAnimationId() != 1) {
				switchAnimation(1, -1);
			}
		} else if (animator.getAnimationId() != 2) {
			setAnimation(2, -1);
		}
		if (target == null) {
			target = Game.findActor(attributes[18]);
		}
		if (attributes[27] > 0) {
			attributes[27]--;
			if (target == null) {
				faceToward(Game.player.posX, Game.player.posY);
			} else {
				faceToward(target.posX, target.posY);
			}
			updateDirection();
		}

		boolean closeEnough = false;
		int dist = Game.distance(Game.player, this);
		if (target == null) {
			if (isInRange(posX, posY) || Game.isAltMode()) {
				faceToward(Game.player.posX, Game.player.posY);
				closeEnough = moveTowards(Game.player.posX, Game.player.posY, 1024);
			}
		} else {
			closeEnough = Game.intersects(bounds, target.bounds);
		}
		if (Game.isAltMode()) {
			if (Game.player.state != 3 && isActiveState(Game.player.state)) {
				if (dist <= 20)
					closeEnough = true;
			}
		} else {
			if (Game.player.state != 3 && ((dist <= 40))) {
				closeEnough = true;
			}
		}
		// No grab happens while the player is in state 9 with a target whose attributes[2] is 2.
		if (closeEnough && (Game.player.state != 9 || Game.player.target.attributes[2] != 2)) {
			if (Game.isAltMode()) {
				state = 74;
				((Actor) Game.player).faceToward(posX, posY);
				// This steps the actor 20 pixels (5120) back from the way it faces, so it ends up
				// beside the player rather than on top of them.
				posX += isLeftFacing() ? 5120 : -5120;
				Game.player.setPlayerState(56);
				Game.playSound(17);
				((Actor) Game.player).faceToward(posX, posY);
				Game.player.grabbedBy = this;
				velX = 0;
				velY = 0;
				((Actor) Game.player).velX = 0;
				Game.player.velY = 0;
			} else {
				Game.player.inputLocked = false;
				Game.player.motionLocked = false;
				Actor actor = this;
				actor.clearRoute();
				if (actor.isWaiting()) {
					actor.setAnimation(223, 1);
				} else {
					actor.setAnimation(200, 1);
				}
				// stage and stageLimit are equal, so updateStage shows marker 52 (47 + 5), the
				// same marker used in updateChase.
				stageLimit = 5;
				stage = 5;
				mode = -1;
				Game.resetKeys();
				actor.state = 66;
				chaseRange = 30;
				((Actor) Game.player).faceToward(actor.posX, actor.posY);
				actor.faceToward(Game.player.posX, Game.player.posY);
				actor.posY = Game.player.posY;
				if (Game.player.isAirborne() && Game.player.state != '\007') {
					Game.player.setPlayerState('\004');
				} else {
					Game.player.setPlayerState('\001');
				}
			}
		} else if (isWaiting() || !isDefending() && Game.isAltMode()) {
			setAction(1);
		}
	}

	/**
	 * Animations 224 and 201 are the ones enterWalk starts. Each ends in a hit on the player
	 * before the next animation.
	 */
	private void updateDeathAnim() {
		if (animator.isFinished()) {
			if (animator.getAnimationId() == 224) {
				hitTarget(Game.player, 25, 1, 0, 0);
				setAnimation(181, 1);
			} else if (animator.getAnimationId() == 201) {
				hitTarget(Game.player, 25, 1, 0, 0);
				setAnimation(0, 1);
			} else {
				setAction(1);
			}
		}
	}

	private void updateIdleAnim() {
		if (isWaiting()) {
			setAnimation(225, 1);
		} else {
			setAnimation(202, 1);
		}
		if (Game.player.state != 56) {
			setAction(1);
		}
		if (Game.isAltMode() && Game.player.state != 56) {
			setAction(1);
		}
	}

	private void updateSpecial() {
		Game.playSound(16);
		if (animator.isFinished()) {
			hitTarget(Game.player, 25, 1, 0, 0);
			setAnimation(208, 1);
			setAction(73);
		}
	}

	private void updateAnimEnd() {
		if (animator.isFinished()) {
			setAnimation(209, 1);
			setAction(71);
		}
	}

	private void updateTileSeek() {
		int posX2,
				posY2;
		updateHitBoxes(1);
		// The shift binds after the addition: ((left + right) / 2 >> 8) / 20 gives the 20-pixel
		// cell column. For example, 5120 and 10240 give 7680, which is pixel 30 and cell 1.
		posX2 = (hitBox[0] + hitBox[2] >> 1 >> 8) / 20;
		// Moving up tests the top edge. Otherwise the bottom edge is tested.
		if (velY < 0) {
			posY2 = (hitBox[1] >> 8) / 20;
		} else {
			posY2 = (hitBox[3] >> 8) / 20;
		}
		if (tileData == null) {
			// This is allocated lazily, with slot 8 holding the cell under the leading edge.
			tileData = new int[25];
		}
		tileData[8] = Game.tileAtCell(posX2, posY2);
		if (tileData[8] != 1) {
			velY = 0;
			if (isNearPlayer()) {
				setAction(6);
			} else {
				setAction(1);
			}
		}
		// moveStep is static, so all actors share one countdown. Once it is at or below zero,
		// every call stops vertical movement.
		if (--moveStep <= 0) {
			velY = 0;
			if (isNearPlayer()) {
				setAction(6);
			} else {
				setAction(1);
			}
		}
		applyVelocity();
	}

	private void pathfindToPlayer(boolean fromPath) {
		// A goal of exactly (0, 0) counts as no goal, so it is searched for again on every call.
		if (attributes[50] == 0 || attributes[51] == 0) {
			int ax = posX >> 8;
			int px = Game.player.posX >> 8;
			int py = Game.player.posY >> 8;
			// This scans along the player's row in 20-pixel cell steps from the actor toward the
			// player. The first solid cell becomes the goal. The scan stops once within 20 pixels
			// of the player.
			while (MathUtil.abs(ax - px) > 20) {
				if (isSolidTile(Game.tileAtCell(ax / 20, py / 20))) {
					attributes[50] = ax << 8;
					attributes[51] = py << 8;
					faceToward(px << 8, py << 8);
					break;
				}
				if (ax > px) {
					ax -= 20;
				} else {
					ax += 20;
				}
			}
			if (attributes[50] != 0 || attributes[51] != 0) {
			} else {
				if (!Config.simpleMode && isActiveState(target3.state)) {
					setAction(64);
				} else {
					setAction(1);
				}
			}
		}
		if (posY > Game.player.posY) {
			switchAnimation(6, -1);
		} else {
			switchAnimation(7, -1);
		}
		if (fromPath && isPlayerInReach()) {
			setAction(1);
		}
		// The goal is cleared on arrival, so the next call scans again.
		if (moveTowards(attributes[50], attributes[51], 768)) {
			attributes[50] = 0;
			attributes[51] = 0;
			if (fromPath && isPlayerInReach()) {
				setAction(1);
			}
		}
	}

	private void updateChaseWalk() {
		if (isLeftFacing()) {
			velX = -2048;
			if (posX <= Game.cameraX << 8
					&& MathUtil.abs((Game.cameraX << 8) - posX) >> 8 >= 120) {
				posY = Game.player.posY - 2560;
				faceToward(Game.player.posX, Game.player.posY);
			}
		} else {
			velX = 2048;
			if (posX >= Game.cameraX + 240 << 8
					&& MathUtil.abs((Game.cameraX + 240 << 8) - posX) >> 8 >= 120) {
				posY = Game.player.posY - 2560;
				faceToward(Game.player.posX, Game.player.posY);
			}
		}
		updateHitBoxes(1);
		if (Game.intersects(hitBox, Game.player.boundsBox)) {
			Game.player.receiveHit(this, 10, 2);
		}
		if (!Game.intersects(bounds, Game.viewBounds)) {
			if (isLeftFacing()) {
				// Off screen, the marker is shown 20 pixels inside the edge the actor will come in
				// from.
				if (posX > Game.cameraX + 240 << 8
						&& showMarker(44, Game.cameraX + 240 - 20 << 8, posY)) {
					onMarkerShown();
				}
			} else {
				if (posX < Game.cameraX << 8 && showMarker(44, Game.cameraX + 20 << 8, posY)) {
					onMarkerShown();
				}
			}
		} else {
			removeMarker();
		}
	}

	/**
	 * timer keeps the previous state only when the state really changes. Setting the same state
	 * leaves it untouched.
	 */
	private void setState2(int val) {
		if (val == state) {
			return;
		} else {
			timer = this.state;
			state = val;
			return;
		}
	}

	private void drawAll() {
		animator.setPosition(screenX, drawY);
		animator.render();
		if (overlaySprite != null) {
			if (attributes[18] == 1) {
				overlaySprite.setPosition(Game.toScreenX(attributes[16]), Game.toScreenY(attributes[17]));
				overlaySprite.render();
			}
		}
		// The aux sprite is created once and reused every frame after.
		if (state == 5 && Game.player.attributes[22] > 0) {
			if (auxSprite == null) {
				auxSprite = new Animation2(Game.sprites[33], screenX, drawY);
			}
			auxSprite.play(8, -1);
			auxSprite.setPosition(Game.toScreenX(attributes[16]), Game.toScreenY(attributes[17]));
			auxSprite.render();
			auxSprite.advance(MathUtil.deltaTime);
		}
		if (altSprite != null) {
			// The alt sprite is pinned to screen x 20 or 220 by facing, not to the actor.
			altSprite.setPosition(isLeftFacing() ? 20 : 220, drawY);
			altSprite.render();
		}
	}

	private void updateByState() {
		switch (state) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		default:
			break;

		case 5:
			if (Game.player.attributes[22] > 0) {
				updateHitBoxes(0);
				int centerX = (boundsBox[0] + boundsBox[2]) >> 1;
				int centerY = (boundsBox[1] + boundsBox[3]) >> 1;
				attributes[16] = centerX;
				attributes[17] = centerY;
				if (Game.intersects(Game.player.boundsBox, boundsBox)) {
					if (Game.isKeyPressed(16416)) {
						removeMarker();
						setState2(6);
						if (overlaySprite == null) {
							overlaySprite = new Animation2(Game.sprites[4], screenX, drawY);
						}
						overlaySprite.setPosition(Game.toScreenX(attributes[16]), Game.toScreenY(attributes[17]));
						overlaySprite.play(90, 1);
						Game.player.setAnimation(28, 1);
						Game.player.setPlayerState(77);
						// attributes[18] tracks the phases: 0 while the player animation plays, 1
						// while the overlay plays, then back to 0.
						attributes[18] = 0;
						((Actor) Game.player).velX = 0;
						Game.player.velY = 0;
						Game.resetKeys();
					}
					if (showMarker(52, centerX, centerY)) {
						onMarkerShown();
					}
				} else {
					hideMarker();
				}
			}
			break;
		case 6:
			removeMarker();
			if (Game.player.animator.isFinished() && attributes[18] == 0) {
				Game.player.setPlayerState(63);
				Game.player.attributes[22] -= 1;
				attributes[18] = 1;
			}
			if (attributes[18] == 1) {
				if (overlaySprite != null) {
					overlaySprite.advance(MathUtil.deltaTime);
				}
				if (overlaySprite.isFinished()) {
					overlaySprite = null;
					Game.spawnObject(boundsBox[0], boundsBox[1], false, 8);
					Game.spawnActor(boundsBox[0], boundsBox[1], 31, 14);
					setState2(7);
					attributes[14] = 1;
					attributes[18] = 0;
				}
			}
			break;
		case 7:
			if (attributes[11] == 0) {
				setAnimation('\005', -1);
			} else if (attributes[11] == 1) {
				setAnimation('\006', -1);
			} else if (attributes[11] == 2) {
				setAnimation('\007', -1);
			}
		}
	}

	/**
	 * This copies the frame to the actors linked in attributes[12] and attributes[13], where -1
	 * means no link.
	 */
	private void updateAttached() {
		if (attributes[11] == 1) {
			animator.advance(MathUtil.deltaTime);
			if (attributes[12] != -1) {
				Actor actor1 = Game.findActor(attributes[12]);
				if (actor1 != null) {
					actor1.animator.setFrame(animator.getFrame());
				}
			}
			if (attributes[13] != -1) {
				Actor actor2 = Game.findActor(attributes[13]);
				if (actor2 != null) {
					actor2.animator.setFrame(animator.getFrame());
				}
			}
		}
	}

	/**
	 * attributes[12] counts down once per call. Even values set actionIndex to 1, so it
	 * alternates: 4, 3, 2, 1 give 1, 0, 1, 0.
	 */
	private void updateBlink() {
		if (attributes[12] > 0) {
			if (attributes[12] % 2 == 0) {
				actionIndex = 1;
			} else {
				actionIndex = 0;
			}
			attributes[12] = attributes[12] - 1;
		} else {
			actionIndex = 0;
			attributes[12] = 0;
		}
	}

	private void updateWander() {
		// With no attributes[9] left, this forces state 2 on every call before the switch.
		if (attributes[9] <= 0) {
			state = 2;
			setAnimation(58, 1);
		}
		switch (state) {
		default:
			return;

		case 0:
			setAnimation('\003', -1);
			if (attributes[13] <= 0) {
				attributes[13] = 5;
				if (Game.player.grabbedBy != null) {
					state = 1;
					setAnimation('\007', 1);
					attributes[13] = 0;
				}
			} else {
				attributes[13]--;
			}
			break;

		case 1:
			if (getAnimation() == 7 && animator.isFinished()) {
				setAnimation('\t', 1);
			}
			if (getAnimation() == 9 && animator.isFinished()) {
				// Animation 9 repeats until the count reaches 3, then the actor rests for 38 calls
				// in state 0.
				if (attributes[13] >= 3) {
					state = 0;
					attributes[13] = 38;
				} else {
					attributes[13] = attributes[13] + 1;
					setAnimation('\t', 1);
				}
			}
			break;
		}
	}

	public static void assignTarget(Actor owner) {
		Game.player.owner = owner;
		Game.player.owner.state = 7;
		Game.changeMode(14);
		Game.player.setAnimation(5, 1);
		Game.player.state = 32;
	}

}// end class Actor
