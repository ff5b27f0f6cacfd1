class Actor
{

	public static Waypoint[] pool = new Waypoint[500];
	public static int slotCount = 0;

	int state;
	int timer;
	int delay;

	int posX;
	int posY;
	int health;
	int velX;
	int velY;

	int screenX;

	int[] attributes; // per-actor values by index:
                      // 0 - default animation ID
                      // 2 - health
                      // 4 - behaviour mode
                      // 5 - starting waypoint ID, -1 once taken
                      // 6 - action counter
                      // 7 - direction / sub-state flag
                      // 8 - hit blink countdown
                      // 9 - target X / tracked position
                      // 10 - target Y / tracked position
                      // 11 - action cooldown
                      // 15 - aim target X of a spawned actor (param)
                      // 16 - aim target Y of a spawned actor (param)

	int[] bounds;

	int[] hitBox;
	int[] attackBox;
	int layer2;
	Animation2 animator;
    Animation2 altSprite;

    private static boolean paused = false;

    Actor owner;
    private static int counter3 = 0;
    private static short[] shortBuffer = new short[200];
    public static int mode = 0;
    public static int targetTileY = 0;
    public static int hitCount = 0;
    private static int bonusCounter = 0;

 	static boolean dirty = false;

 	Waypoint waypoint;

	private static int blockedTypes[] = { 81, 74, 73, 80 };

	public static boolean enabled = true;

	/**
	 * This is a per-frame state machine keyed by state. A scripted event replaces it entirely with
	 * aimed fire at a shared target.
	 */
	private void updateBehavior() {
        if (Game.scriptedEvent != null) {
            // Scripted sequence: fire at (mode, targetTileY) until hitCount runs out
            if (hitCount <= 0) {
                hitCount = 0;
                mode = 0;
                targetTileY = 0;
            } else {
                // mode and targetTileY are whole units shifted left by 8 to match the fixed-point
                // posX/posY, which carry 8 fraction bits. For example, mode 3 becomes 768.
                int angle = MathUtil.angle((mode << 8) - posX, (targetTileY << 8) - posY);

                // attackBox is read right after selectBoxSet(2) and hitBox right after
                // selectBoxSet(1). Keep each read directly after its own select call.
                selectBoxSet(2);

                // An all-zero box means this box set has no emitter. The two box sets are tested
                // separately, so a frame spawns zero, one or two projectiles.
                if (attackBox[1] != 0 || attackBox[3] != 0 || attackBox[0] != 0 || attackBox[2] != 0) {
                    Game.spawnActor(18, angle, attackBox[0], attackBox[1], layer2, attackBox[0], attackBox[1], false, 0);
                }

                selectBoxSet(1);

                if (hitBox[1] != 0 || hitBox[3] != 0 || hitBox[0] != 0 || hitBox[2] != 0) {
                    Game.spawnActor(18, angle, hitBox[0], hitBox[1], layer2, hitBox[0], hitBox[1], false, 0);
                }

                hitCount--;
            }
        } else {
            // This is reassigned on every update, so with several such actors the last one updated
            // becomes the owner.
            if (typeId() == 15 && Game.isAlternateMode() && Game.player.attributes[3] > 0) {
                Game.player.owner = this;
            }

            switch (state) {
                case 0: {
                    velX = 0;
                    velY = 0;

                    playAnim(attributes[0], 1);

                    // attributes[4] selects the starting state: 1 gives 10, 3 gives 18 with a
                    // waypoint, and 2 gives 13. Otherwise a positive waypoint ID gives 3 and
                    // anything else gives 1. Sound 15 plays once, on entry.
                    if (attributes[4] == 1) {
                        state = 10;
                    } else if (attributes[4] == 3) {
                        state = 18;

                        waypoint = findUnitById(attributes[5]);
                    } else if (attributes[4] == 2) {
                        state = 13;
                    } else if (attributes[5] > 0) {
                        waypoint = findUnitById(attributes[5]);

                        state = 3;
                    } else {
                        state = 1;
                    }

                    Game.playSound(15);
                    break;
                }

                case 1: {
                    int[] maze = new int[4];
                    // The box is 15360 to 20480 (60 to 80 units) relative to the player's Y,
                    // spanning the view horizontally.
                    maze[1] = Game.player.posY - 15360;
                    maze[3] = Game.player.posY - 20480;

                    maze[0] = Game.viewBounds[0];
                    maze[2] = Game.viewBounds[2];

                    if (animator.isFinished()) {
                        playAnim(attributes[0], 1);
                    }

                    // TODO: Evil hard-coded stuff
                    if (posX > maze[0] && posY > maze[1] && posY < maze[3]) {
                        state = 2;
                        attributes[6] = 0;

                        playAnim(1, 1);
                    } else {
                        if (posX <= maze[0]) {
                            // Steers at 1280 (5 units) horizontally and 768 (3 units) vertically
                            // per step until inside the box.
                            velX = 1280;
                        } else if (posX >= maze[2]) {
                            velX = -1280;
                        } else {
                            velX = 0;
                        }

                        if (posY <= maze[1]) {
                            velY = 768;
                        } else if (posY >= maze[3]) {
                            velY = -768;
                        } else {
                            velY = 0;
                        }
                    }

                    moveStep();
                    break;
                }

                case 2: {
                    if (attributes[5] > 0) {
                        state = 3;

                        return;
                    }

                    velX = 0;
                    velY = 0;

                    int[] maze = new int[4];
                    // The hover band is 60 to 80 units below the top of the view.
                    maze[1] = Game.viewBounds[1] + 15360;
                    maze[3] = Game.viewBounds[1] + 20480;
                    maze[0] = Game.viewBounds[0];
                    maze[2] = Game.viewBounds[2];

                    if (animator.isFinished()) {
                        playAnim(attributes[0], 1);
                    }

                    // TODO: Evil hard-coded stuff
                    if (posX > maze[0] && posY > maze[1] && posY < maze[3]) {
                        // The actor hovers more than 30 frames before picking a random attack.
                        if (attributes[6] > 30) {
                            attributes[6] = 0;
                            attributes[7] = 0;

                            int type = MathUtil.nextPositiveInt() % 3;
                            // The remainder is 0 to 2. Type 0 falls through to the else branch
                            // once the actor is past the right view edge.
                            if (type == 0 && posX < Game.viewBounds[2]) {
                                state = 5;

                                playAnim(0, 1);
                            } else if (type == 1) {
                                state = 6;

                                playAnim(0, 1);
                            } else {
                                state = 4;

                                playAnim(11, 1);

                                // Targets a point 25600 (100 units) ahead of the actor.
                                int temp = posX + 25600;
                                int minrow = 0;
                                // Tiles are 20 whole units wide. For example, temp 51200 is 200
                                // units, which is tile column 10.
                                int tilex = (temp >> 8) / 20;
                                int tiley = (Game.viewBounds[1] >> 8) / 20;

                                // find the first matching tile row below the top of the view
                                for (int k = 0; k < 16; k++) {
                                    if (Game.tileAt(tilex, tiley + k) == 1) {
                                        // The multiplication binds tighter than <<, so this is
                                        // (row * 20) << 8. For example, row 12 gives 240 << 8 =
                                        // 61440. If no row within 16 matches, minrow stays 0.
                                        minrow = (tiley + k) * 20 << 8;
                                        break;
                                    }
                                }

                                Game.spawnEffect(temp, minrow, 6, 22);
                            }

                            // Breaks before the counter increment. The counter was already cleared
                            // for the new attack.
                            break;
                        } else {
                            // The counter is also 0 on the first frame after a reset, so this
                            // fires then as well as at 29.
                            if (attributes[6] % 29 == 0) {
                                state = 7;

                                playAnim(0, 1);

                                attributes[8] = 5;
                            }

                            if (animator.isFinished()) {
                                playAnim(1, 1);
                            }

                            attributes[6]++;
                        }
                    } else {
                        state = 1;
                    }
                    break;
                }

                case 3: {
                    if (Game.isAlternateMode()) {
                        if (animator.isFinished() && typeId() != 15) {
                            playAnim(0, 1);
                        }

                        // moveToward returning true means the waypoint was reached. A null
                        // waypoint stops path following.
                        if (waypoint != null && moveToward(waypoint.x, waypoint.y, 768)) {
                            waypoint = findUnitById(waypoint.nextId);
                        }

                        // In alternate mode the actor only walks its waypoint chain, and the
                        // attack counter never advances.
                        break;
                    } else {
                        if (animator.isFinished()) {
                            playAnim(0, 1);
                        }

                        if (waypoint != null) {
                            // Outside alternate mode the actor advances along the path only while
                            // it is left of the player.
                            if (posX < Game.player.posX && moveToward(waypoint.x, waypoint.y, 768)) {
                                waypoint = findUnitById(waypoint.nextId);
                            }
                        }

                        if (attributes[6] > 30) {
                            attributes[6] = 0;
                            state = 7;

                            playAnim(0, 1);

                            attributes[8] = 5;
                        }
                    }

                    // When blocking is enabled, the attack counter only advances while isBlocked()
                    // is true. When it is disabled, the counter advances every frame.
                    if (Game.blockingEnabled) {
                        if (!isBlocked()) {
                            break;
                        }
                    }

                    attributes[6]++;
                    break;
                }

                case 4: {
                    if (animator.isFinished()) {
                        playAnim(attributes[0], 1);

                        state = 1;
                    }

                    // The actor moves with the player's velocity only while anim 7 is current.
                    // Otherwise it holds still until the animation finishes.
                    if (animator.currentAnim() == 7) {
                        velX = ((Actor) Game.player).velX;
                        velY = Game.player.velY;
                    } else {
                        break;
                    }

                    moveStep();
                    break;
                }

                case 5: {
                    if (animator.isFinished()) {
                        playAnim(0, 1);
                    }

                    // attributes[7] was cleared when the attack was chosen. This dash runs right
                    // until the actor passes the right view edge.
                    if (attributes[7] == 0) {
                        velX = 1280;

                        if (posX > Game.viewBounds[2]) {
                            playAnim(attributes[0], -1);

                            state = 1;
                        }
                    }

                    moveStep();
                    break;
                }

                case 6: {
                    if (animator.isFinished()) {
                        playAnim(0, 1);
                    }

                    // attributes[7] is the dive phase: 0 goes down to 80 units below the view top,
                    // and 1 comes back up to 60.
                    if (attributes[7] == 0) {
                        velY = 768;

                        if (posY > Game.viewBounds[1] + 20480) {
                            attributes[7] = 1;
                        }
                    } else {
                        velY = -768;

                        if (posY < Game.viewBounds[1] + 15360) {
                            playAnim(attributes[0], -1);

                            state = 1;
                        }
                    }

                    moveStep();
                    break;
                }

                case 7: {
                    // take damage once, then blink for a few frames
                    if (attributes[8] == 5) {
                        attributes[2] -= 10;
                    }

                    // The countdown 5, 4, 3, 2, 1 gives blink values 1, 0, 1, 0, 1.
                    animator.getSprite().setBlink(attributes[8] % 2);
                    attributes[8]--;

                    if (attributes[2] <= 0) {
                        // Health is clamped so it never stays negative.
                        attributes[2] = 0;

                        state = 8;

                        playAnim(9, 1);

                        animator.getSprite().setBlink(0);
                    } else if (attributes[8] <= 0) {
                        attributes[8] = 0;

                        // Returns to waypoint following or to hovering, according to whether a
                        // starting waypoint ID was set.
                        if (attributes[5] > 0) {
                            state = 3;
                        } else {
                            state = 2;
                        }

                        playAnim(1, 1);

                        animator.getSprite().setBlink(0);
                    }
                    break;
                }

                case 8: {
                    if (animator.isFinished()) {
                        // Removal needs two animation completions: one to leave state 8 and one in
                        // state 9.
                        state = 9;
                    }
                    break;
                }

                case 9: {
                    if (animator.isFinished()) {
                        markRemoved();
                    }
                    break;
                }

                case 10: {
                    // Player state 4 overrides states 10, 11, 19 and 22, sending the actor into
                    // state 12.
                    if (Game.player.state == 4) {
                        velY = 0;
                        velX = 0;
                        state = 12;
                        animator.setAnim(16, 1);
                        break;
                    }

                    // Firing cooldown. When it runs out the actor rests in state 22, which starts
                    // with 50 frames and returns here with 20.
                    attributes[11]--;
                    if (attributes[11] <= 0) {
                        state = 22;

                        attributes[11] = 50;
                    }

                    if (Game.isAlternateMode() && screenX < 15) {
                        state = 11;

                        velX = screenX > 225 ? -2560 : 3840;

                        animator.setAnim(18, -1);

                        setFacing(velX <= 0);

                        break;
                    }

                    if (animator.currentAnim() == 16 && animator.isFinished()) {
                        state = 11;

                        animator.setAnim(18, -1);

                        velX = isLeftFacing() ? -2560 : Game.isAlternateMode() ? 3840 : 2560;

                        break;
                    }

                    // More than 30720 (120 units) from the player horizontally means the actor
                    // turns to face the player and plays anim 16. When that animation finishes,
                    // the check above switches to running.
                    if (MathUtil.abs(posX - Game.player.posX) > 30720) {
                        if (posX > Game.player.posX) {
                            setFacing(true);
                        } else {
                            setFacing(false);
                        }

                        playAnim(16, 1);

                        break;
                    }

                    velY = 0;
                    velX = 0;

                    playAnim(7, -1);

                    // The starting waypoint is used once, for the first shot, and is then marked
                    // -1 so later shots track the player. The ID must resolve to a waypoint,
                    // because point is dereferenced directly.
                    if (attributes[5] != -1) {
                        Waypoint point = findUnitById(attributes[5]);

                        attributes[9] = point.x;
                        attributes[10] = point.y;

                        attributes[5] = -1;
                    } else if (Game.player.typeId() == 74 || Game.player.typeId() == 286) {
                        attributes[9] = Game.player.posX;
                        // For these player types the aim point jumps straight to 12800 (50 units)
                        // below the player instead of stepping toward it.
                        attributes[10] = Game.player.posY + 12800;
                    } else {
                        // The aim point steps 2560 (10 units) toward the player on each axis every
                        // frame and never snaps. A zero difference still steps by -2560, so the
                        // point hovers around the player.
                        attributes[9] += Game.player.posX - attributes[9] > 0 ? 2560 : -2560;
                        attributes[10] += Game.player.posY - attributes[10] > 0 ? 2560 : -2560;
                    }

                    int angle = MathUtil.angle(attributes[9] - posX, attributes[10] - posY);
                    Actor sprite1 = null, sprite2 = null;

                    selectBoxSet(2);

                    if (attackBox[1] != 0 || attackBox[3] != 0 || attackBox[0] != 0 || attackBox[2] != 0) {
                        sprite1 = Game.spawnActor(18, angle, attackBox[0], attackBox[1], layer2, attackBox[0], attackBox[1], false, 0);
                    }

                    selectBoxSet(1);

                    if (hitBox[1] != 0 || hitBox[3] != 0 || hitBox[0] != 0 || hitBox[2] != 0) {
                        sprite2 = Game.spawnActor(18, angle, hitBox[0], hitBox[1], layer2, hitBox[0], hitBox[1], false, 0);
                    }

                    if (sprite1 != null) {
                        sprite1.attributes[15] = attributes[9] >> 8;
                        sprite1.attributes[16] = attributes[10] >> 8;
                    }

                    if (sprite2 != null) {
                        // The second projectile's aim X is moved by the horizontal gap between the
                        // two emitters. For example, a target of 25600 with hitBox[0] 5120 and
                        // attackBox[0] 2560 gives (25600 + 2560) >> 8 = 110.
                        sprite2.attributes[15] = (attributes[9] + hitBox[0] - attackBox[0]) >> 8;
                        sprite2.attributes[16] = attributes[10] >> 8;
                    }
                    break;
                }

                case 11: {
                    if (Game.player.state == 4) {
                        velY = 0;
                        velX = 0;
                        state = 12;
                        playAnim(17, -1);
                        break;
                    }

                    if (animator.currentAnim() == 19 && animator.isFinished()) {
                        state = 10;

                        break;
                    }

                    int xpos = Game.viewBounds[0] + 30720;

                    // This detects crossing xpos in the direction of travel. With velX at 0, only
                    // an exact match stops the actor.
                    if (velX > 0 && posX > xpos || velX < 0 && posX < xpos || velX == 0 && posX == xpos) {
                        // Snapping to xpos keeps an overshoot from carrying into the next state.
                        posX = xpos; // flush
                        velY = 0;
                        velX = 0;

                        playAnim(19, 1);

                        break;
                    }

                    if (Game.isAlternateMode() || Game.player.typeId() == 74 || Game.player.typeId() == 286) {
                        attributes[9] = Game.player.posX;
                        attributes[10] = Game.player.posY + 12800;
                    } else {
                        attributes[9] += Game.player.posX - attributes[9] > 0 ? 2560 : -2560;
                        attributes[10] += Game.player.posY - attributes[10] > 0 ? 2560 : -2560;
                    }

                    int angle = MathUtil.angle(attributes[9] - posX, attributes[10] - posY);
                    Actor sprite1 = null, sprite2 = null;

                    selectBoxSet(2);

                    if (attackBox[1] != 0 || attackBox[3] != 0 || attackBox[0] != 0 || attackBox[2] != 0) {
                        // Moving states pass their own velX to spawnActor, while stationary states
                        // pass 0, and they spawn two layers below layer2.
                        sprite1 = Game.spawnActor(18, angle, attackBox[0], attackBox[1], layer2 - 2, attackBox[0], attackBox[1], false, velX);
                    }

                    selectBoxSet(1);

                    if (hitBox[1] != 0 || hitBox[3] != 0 || hitBox[0] != 0 || hitBox[2] != 0) {
                        sprite2 = Game.spawnActor(18, angle, hitBox[0], hitBox[1], layer2 - 2, hitBox[0], hitBox[1], false, velX);
                    }

                    if (sprite1 != null) {
                        sprite1.attributes[15] = attributes[9] >> 8;
                        sprite1.attributes[16] = attributes[10] >> 8;
                    }

                    if (sprite2 != null) {
                        sprite2.attributes[15] = (attributes[9] + hitBox[0] - attackBox[0]) >> 8;
                        sprite2.attributes[16] = attributes[10] >> 8;
                    }

                    moveStep();
                    break;
                }

                case 12: {
                    // State 12 lasts only while the player stays in state 4, then falls back to
                    // state 10.
                    if (Game.player.state != 4) {
                        velY = 0;
                        velX = 0;
                        state = 10;

                        break;
                    }

                    if (animator.currentAnim() == 16) {
                        if (animator.isFinished()) {
                            playAnim(17, -1);
                        }
                    }

                    // The actor bounces between the view edges, turning and replaying anim 16 at
                    // each edge.
                    if (velX > 0 && posX > Game.viewBounds[2]) {
                        setFacing(true);

                        playAnim(16, 1);
                    } else if (velX < 0 && posX < Game.viewBounds[0]) {
                        setFacing(false);

                        playAnim(16, 1);
                    }

                    // The speed is rewritten every frame from the facing, so the direction follows
                    // setFacing above.
                    velX = isLeftFacing() ? -2560 : Game.isAlternateMode() ? 3840 : 2560;

                    moveStep();
                    break;
                }

                case 13: {
                    if (animator.currentAnim() == 20) {
                        if (!animator.isFinished()) {
                            break;
                        }

                        playAnim(18, -1);

                        // Each sweep locks the aim height to the player's Y at the moment the
                        // sweep starts.
                        velX = isLeftFacing() ? -2560 : 2560;
                        attributes[10] = Game.player.posY;
                    }

                    if (velX > 0 && posX > Game.viewBounds[2]) {
                        setFacing(true);

                        velX = 0;

                        playAnim(20, 1);

                        attributes[9] = Game.viewBounds[2];
                    } else if (velX == 0 || (velX < 0 && posX < Game.viewBounds[0])) {
                        setFacing(false);

                        velX = 0;

                        playAnim(20, 1);

                        attributes[9] = Game.viewBounds[0];
                    }

                    // The aim X advances with the actor, so shots stay level with the sweep.
                    attributes[9] += velX;

                    int angle = MathUtil.angle(attributes[9] - posX, attributes[10] - posY);
                    Actor sprite1 = null, sprite2 = null;

                    selectBoxSet(2);

                    if (attackBox[1] != 0 || attackBox[3] != 0 || attackBox[0] != 0 || attackBox[2] != 0) {
                        sprite1 = Game.spawnActor(18, angle, attackBox[0], attackBox[1], layer2 - 2, attackBox[0], attackBox[1], false, velX);
                    }

                    selectBoxSet(1);

                    if (hitBox[1] != 0 || hitBox[3] != 0 || hitBox[0] != 0 || hitBox[2] != 0) {
                        sprite2 = Game.spawnActor(18, angle, hitBox[0], hitBox[1], layer2 - 2, hitBox[0], hitBox[1], false, velX);
                    }

                    if (sprite1 != null) {
                        sprite1.attributes[15] = attributes[9] >> 8;
                        sprite1.attributes[16] = attributes[10] >> 8;
                    }

                    if (sprite2 != null) {
                        sprite2.attributes[15] = (attributes[9] + hitBox[0] - attackBox[0]) >> 8;
                        sprite2.attributes[16] = attributes[10] >> 8;
                    }

                    moveStep();
                    break;
                }

                case 14: {
                    // Creeps at 768 until the actor is 120 units left of the view, then speeds up
                    // to 3584.
                    if (posX < Game.viewBounds[0] - 30720) {
                        velX = 3584;

                        animator.setAnim(18, -1);

                        // Player Y is captured once here. State 15 keeps aiming at that height
                        // rather than following the player.
                        bonusCounter = Game.player.posY;
                        Game.spawnEffect(Game.viewBounds[0] + 30720, bonusCounter, 5, 113);

                        state = 15;
                    } else {
                        velX = 768;
                    }

                    moveStep();
                    break;
                }

                case 15: {
                    // Aim stays 100 units ahead of the actor at the stored height.
                    attributes[9] = posX + 25600;
                    attributes[10] = bonusCounter;

                    int angle = MathUtil.angle(attributes[9] - posX, attributes[10] - posY);
                    Actor sprite1 = null, sprite2 = null;

                    selectBoxSet(2);

                    if (attackBox[1] != 0 || attackBox[3] != 0 || attackBox[0] != 0 || attackBox[2] != 0) {
                        sprite1 = Game.spawnActor(18, angle, attackBox[0], attackBox[1], layer2 - 2, attackBox[0], attackBox[1], false, velX);
                    }

                    selectBoxSet(1);

                    if (hitBox[1] != 0 || hitBox[3] != 0 || hitBox[0] != 0 || hitBox[2] != 0) {
                        sprite2 = Game.spawnActor(18, angle, hitBox[0], hitBox[1], layer2 - 2, hitBox[0], hitBox[1], false, velX);
                    }

                    if (sprite1 != null) {
                        sprite1.attributes[15] = attributes[9] >> 8;
                        sprite1.attributes[16] = attributes[10] >> 8;
                    }

                    if (sprite2 != null) {
                        sprite2.attributes[15] = (attributes[9] + hitBox[0] - attackBox[0]) >> 8;
                        sprite2.attributes[16] = attributes[10] >> 8;
                    }

                    // 16640 is 65 units past the right view edge. From there the actor leaves for
                    // state 17 and the next phase begins.
                    if (posX > Game.viewBounds[2] + 16640) {
                        velX = 768;

                        animator.setAnim(4, 1);

                        state = 17;

                        beginNextPhase();
                    }

                    moveStep();
                    break;
                }

                case 16: {
                    animator.setAnim(17, -1);

                    velX = 2304;

                    moveStep();
                    break;
                }

                case 17: {
                    if (animator.isFinished()) {
                        playAnim(5, 1);
                    }

                    // Once at the left view edge, the actor switches to state 16, which resets the
                    // animation and runs right every frame.
                    if (posX <= Game.viewBounds[0]) {
                        state = 16;
                    }

                    moveStep();
                    break;
                }

                case 18: {
                    attributes[11]--;

                    // After 50 frames of firing the actor rests in state 20, which hands back with
                    // a cooldown of 10.
                    if (attributes[11] <= 0) {
                        animator.setAnim(5, -1);

                        state = 20;
                        attributes[11] = 50;
                    }

                    if (animator.currentAnim() == 16 && animator.isFinished() && posX < Game.player.posX) {
                        state = 21;

                        animator.setAnim(17, -1);

                        velX = isLeftFacing() ? -2560 : 2560;

                        break;
                    }

                    if (MathUtil.abs(posX - Game.player.posX) > 30720) {
                        playAnim(16, 1);

                        break;
                    }

                    velY = 0;
                    velX = 0;

                    playAnim(7, -1);

                    // Unlike states 10 and 22, the first shot here aims straight at the player.
                    // The waypoint ID is only marked as used.
                    if (attributes[5] != -1) {
                        attributes[9] = Game.player.posX;
                        attributes[10] = Game.player.posY;

                        attributes[5] = -1;
                    } else {
                        attributes[9] += Game.player.posX - attributes[9] > 0 ? 2560 : -2560;
                        attributes[10] += Game.player.posY - attributes[10] > 0 ? 2560 : -2560;
                    }

                    int angle = MathUtil.angle(attributes[9] - posX, attributes[10] - posY);
                    Actor sprite1 = null, sprite2 = null;

                    selectBoxSet(2);

                    if (attackBox[1] != 0 || attackBox[3] != 0 || attackBox[0] != 0 || attackBox[2] != 0) {
                        sprite1 = Game.spawnActor(18, angle, attackBox[0], attackBox[1], layer2, attackBox[0], attackBox[1], false, 0);
                    }

                    selectBoxSet(1);

                    if (hitBox[1] != 0 || hitBox[3] != 0 || hitBox[0] != 0 || hitBox[2] != 0) {
                        sprite2 = Game.spawnActor(18, angle, hitBox[0], hitBox[1], layer2, hitBox[0], hitBox[1], false, 0);
                    }

                    if (sprite1 != null) {
                        sprite1.attributes[15] = attributes[9] >> 8;
                        sprite1.attributes[16] = attributes[10] >> 8;
                    }

                    if (sprite2 != null) {
                        sprite2.attributes[15] = (attributes[9] + hitBox[0] - attackBox[0]) >> 8;
                        sprite2.attributes[16] = attributes[10] >> 8;
                    }
                    break;
                }

                case 19: {
                    if (Game.player.state == 4) {
                        velY = 0;
                        velX = 0;
                        state = 12;
                        playAnim(17, -1);
                        break;
                    }

                    if (animator.currentAnim() == 19 && animator.isFinished()) {
                        state = 18;

                        break;
                    }

                    int xpos = Game.viewBounds[0] + 30720;

                    if (velX > 0 && posX > xpos || velX < 0 && posX < xpos || velX == 0 && posX == xpos) {
                        posX = xpos; // flush
                        velY = 0;
                        velX = 0;

                        playAnim(19, 1);

                        break;
                    }

                    attributes[9] += Game.player.posX - attributes[9] > 0 ? 2560 : -2560;
                    attributes[10] += Game.player.posY - attributes[10] > 0 ? 2560 : -2560;
                    // The height is pinned every frame to 60 units below the view top.
                    posY = Game.viewBounds[1] + 15360;

                    moveStep();
                    break;
                }

                case 20: {
                    if (animator.currentAnim() != 16) {
                        animator.setAnim(5, -1);
                    }

                    attributes[11]--;

                    if (attributes[11] <= 0) {
                        state = 18;
                        attributes[11] = 10;
                    }

                    if (animator.currentAnim() == 16 && animator.isFinished() && posX < Game.player.posX) {
                        state = 21;

                        animator.setAnim(17, -1);

                        velX = isLeftFacing() ? -2560 : 2560;

                        break;
                    }

                    if (MathUtil.abs(posX - Game.player.posX) > 30720) {
                        playAnim(16, 1);

                        break;
                    }
                    break;
                }

                case 21: {
                    attributes[9] += Game.player.posX - attributes[9] > 0 ? 2560 : -2560;
                    attributes[10] += Game.player.posY - attributes[10] > 0 ? 2560 : -2560;

                    if (animator.isFinished()) {
                        playAnim(0, 1);
                    }

                    // Runs at 2560 to the next waypoint, then returns to firing in state 18.
                    if (waypoint != null && moveToward(waypoint.x, waypoint.y, 2560)) {
                        state = 18;
                        waypoint = findUnitById(waypoint.nextId);
                    }
                    break;
                }

                case 22: {
                    if (Game.player.state == 4) {
                        velY = 0;
                        velX = 0;
                        state = 12;
                        animator.setAnim(16, 1);
                        break;
                    }

                    attributes[11]--;
                    if (attributes[11] <= 0) {
                        state = 10;

                        attributes[11] = 20;
                    }

                    if (animator.currentAnim() == 16 && animator.isFinished()) {
                        state = 11;

                        animator.setAnim(18, -1);

                        velX = isLeftFacing() ? -2560 : Game.isAlternateMode() ? 3840 : 2560;

                        break;
                    }

                    if (MathUtil.abs(posX - Game.player.posX) > 30720) {
                        if (posX > Game.player.posX) {
                            setFacing(true);
                        } else {
                            setFacing(false);
                        }

                        playAnim(16, 1);

                        break;
                    }

                    velY = 0;
                    velX = 0;

                    // Rest mirrors state 10 but only updates the aim point and fires nothing.
                    playAnim(5, -1);

                    if (attributes[5] != -1) {
                        Waypoint point = findUnitById(attributes[5]);

                        attributes[9] = point.x;
                        attributes[10] = point.y;

                        attributes[5] = -1;
                    } else if (Game.player.typeId() == 74 || Game.player.typeId() == 286) {
                        attributes[9] = Game.player.posX;
                        attributes[10] = Game.player.posY + 12800;
                    } else {
                        attributes[9] += Game.player.posX - attributes[9] > 0 ? 2560 : -2560;
                        attributes[10] += Game.player.posY - attributes[10] > 0 ? 2560 : -2560;
                    }
                    break;
                }
            }
        }
    }
}
