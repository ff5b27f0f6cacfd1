// Chaser.java — enemy AI definitions
final class Chaser extends Actor implements Behavior {
    /**
     * Chosen by findTarget() as the nearest valid actor, or taken from the current waypoint's
     * actor ids in states 7, 8 and 14. It is forced to null at the start of every state-8 tick so
     * that case 8 picks again.
     */
    private Actor target;           // current target to chase
    /**
     * Set on the first spawning tick of a daytime chase (states 7/14), so only one projectile is
     * spawned per chase. States 2/15 and 8 clear it again.
     */
    private boolean retargeted;     // targeting flag
    /**
     * Holds two kinds of value: a navTable.distance() result when the target is in the nav table,
     * or an MathUtil.angleTo() result written by the chase and shot states. The latter is passed
     * as the direction argument to world.spawn().
     */
    private int targetDistance;     // angle toward current target
    /**
     * Angle from this actor to its waypoint, set when roaming picks a waypoint. The daytime chase
     * uses its sin/cos to shift the world offset.
     */
    private int goalAngle;          // heading for movement
    /**
     * Computed as (angle + 16) / 32 % 8. It is added to base 28 for the walk animation, 36 for the
     * animator frame, and shifted by 5 to compare with target angles.
     */
    private int facingIndex;        // direction index 0..7
    /**
     * Loaded with 20 by armCooldown() and counted down by the blink logic in updateAi(). Even
     * values show blinkState 2 and odd values show 0, so the actor flickers.
     */
    private int cooldown;           // blink timer
    /**
     * Static and shared by all chasers. setOffset() writes these, and every updateAi() call zeroes
     * them before its state switch.
     */
    static int lastOffsetX;
    static int lastOffsetY;
    static boolean paused;

    // Countdown before attacking once provoked
    private static int angerCountdown = 50;
    /**
     * Static as well; any chaser whose target's state is not 1 turns this on for all chasers.
     */
    private static boolean provoked = false;

    static boolean locked;          // when true the region is not updated around this actor
    /**
     * Post-decremented only while stats[3] is below stats[8], because of short-circuit evaluation.
     * Regeneration begins once its old value is already negative.
     */
    static int idleTicks = 0;   // countdown before regeneration starts
    // Walking/alert frames indexed by direction 0..8
    private static int[] walkFrames = {76, 77, 78, 79, 80, 81, 74, 75, 76};
    private static int[] alertFrames = {84, 85, 86, 87, 88, 89, 82, 83, 84};

    /**
     * Static and post-decremented each daytime tick. Once it reaches zero or below, the blink
     * branch runs on every later daytime tick.
     */
    static int blinkTimer;


    // Resets chaser to defaults
    @Override
    public final void reset(boolean event) {
        // Clears the path target and both generic state fields. The chase target is dropped only
        // when stats[0] is nonzero.
        pathTarget = null;
        super.stateA = 0;
        super.stateB = 0;
        Chaser lp = this;
        if (lp.stats[0] != 0) {
            lp.target = null;
        }
    }

    // --- State machine helpers ----------------------------------

    // Sets direction from the current frame, then starts the animation
    private void startAction(int action) {
        // When the sprite is on frame 21, direction keeps its previous value instead of taking the
        // frame number.
        switch (sprite.currentFrame()) {
            case 21:
                break;
            default:
                super.direction = sprite.currentFrame();
                break;
        }
        setAnimation(action, 1);
    }

    // Switches state and initializes per-state defaults
    private void changeState(int newState) {
        // Only states 2 and 5 have entry actions. Every other state just records lastState and
        // switches.
        switch (newState) {
            case 2:  // ROAMING
                // The roaming entry animation 124 plays only when none of the four world phase
                // predicates holds.
                if (!world.isDaytime() && !world.isEnemyPhase() && !world.isAlertPhase() && !world.isNight()) {
                    startAction(124);
                }
                break;
            case 5:  // ATTACK_INIT
                stateA = 0;
                stateB = 0;
                chaseTicks = 0;
                chaseFlag = 0;
                // Needs a non-null target; the shown path into state 5 (roaming) checks lp.target
                // != null first.
                int angle = MathUtil.angleTo(this.target.x - x, this.target.y - y);
                int anim = 0;
                // Angles 0..64 and 245 or more give animation 250, 128..244 give 249, and 65..127
                // or negative values leave 0. For example, angle 30 gives 250, 200 gives 249 and
                // 100 gives 0.
                if (angle < 245 && (angle < 0 || angle > 64)) {
                    if (angle >= 128 && angle < 245) {
                        anim = 249;
                    }
                } else {
                    anim = 250;
                }
                startAction(anim);
                break;
        }
        // lastState is overwritten even when the new state equals the current one, so re-entering
        // state 14 from 14 leaves lastState at 14.
        lastState = this.state;
        this.state = newState;
    }

    // --- Target management ----------------------------------------

    // Targets nearest valid actor in view
    private void findTarget() {
        // Only actors of kind 1 or 14 are considered. The strict < at the distance test means ties
        // keep the lowest index, and a candidate at distance 999999 or more is never picked.
        target = null;
        int bestDistance = 999999;
        for (int i = 0; i < world.count; i++) {
            boolean isValid = false;
            if (world.actors[i] != null) {
                Actor actor = world.actors[i];
                Chaser lp = this;
                if (actor.kind == 1 || actor.kind == 14) {
                    Actor player = actor;
                    Chaser s = lp;
                    // Outside daytime and outside the enemy phase every candidate passes the side
                    // test. In the enemy phase, flag bit 1 accepts players at or left of this
                    // actor, and otherwise only players strictly to the right.
                    if (!world.isDaytime()) {
                        if (!world.isEnemyPhase()) {
                            isValid = true;
                        } else if ((s.flags & 1) != 0) {
                            isValid = player.x <= s.x;
                        } else {
                            isValid = player.x > s.x;
                        }
                    } else {
                        // Daytime: only targets outside 64..192 relative to the facing direction
                        int angle = MathUtil.angleTo(player.x - s.x, player.y - s.y) - (s.facingIndex << 5);
                        angle = MathUtil.wrap(angle);
                        isValid = angle < 64 || angle > 192;
                    }
                    // Even a candidate that passes the side test is dropped unless it is alive,
                    // not dying and its region is visible within the world bounds.
                    if (isValid && actor.isAlive() && !Actor.isDying(actor) && world.isVisible(actor.region, world.bounds)) {
                        isValid = true;
                    } else {
                        isValid = false;
                    }
                }
            }
            if (isValid) {
                int selected = world.distanceBetween(this, world.actors[i]);
                if (selected < bestDistance) {
                    target = null;
                    target = world.actors[i];
                    bestDistance = selected;
                }
            }
        }
    }

    // Ensures cooldown is armed when zero
    final void armCooldown() {
        // Arms only from zero, so repeated hits during a running blink do not lengthen it.
        if (cooldown == 0) {
            cooldown = 20;
        }
    }

    // Sets the stored offsets
    public static void setOffset(int x, int y) {
        // These static values last only until the next updateAi() of any chaser, which zeroes
        // them.
        lastOffsetX = x;
        lastOffsetY = y;
    }

    // --- Main AI ----------------------------
    final void updateAi() {
        // Each tick runs the daytime housekeeping, updates the animator and hitbox, may reacquire
        // a target, then runs exactly one case of the state switch. Some cases return early.
        Actor actor = this;

        // Daytime: slot spawning, regeneration, steering back into bounds
        if (world.isDaytime()) {
            Actor actor1 = actor;
            // The scan stops at the first null slot even if later slots are filled. Setting mode
            // to 2 afterwards makes each qualifying slot spawn only once.
            for (int i = 0; i < world.sentinelCount && world.slots[i] != null; i++) {
                if ((world.slots[i].stats[0] == 1 || world.slots[i].stats[0] == 8 || world.slots[i].stats[0] == 5 || world.slots[i].stats[0] == 10 || world.slots[i].stats[0] == 18 || world.slots[i].stats[0] == 14 || world.slots[i].stats[0] == 13 || world.slots[i].stats[0] == 17 || world.slots[i].stats[0] == 25)
                        && world.slots[i].priority <= actor1.priority && world.slots[i].mode != 2 && world.isInRange(world.slots[i], actor1.home)) {
                    actor1.spawn(actor1, Actor.spawnKind(world.slots[i].stats[0]), 0, 0, 0);
                    world.slots[i].mode = 2;
                }
            }
            Actor lp = actor;
            // With the idle delay used up, stats[3] rises by one every fourth tick until it
            // reaches stats[8]. Any excess is clamped back to stats[8].
            if (lp.stats[3] < lp.stats[8] && idleTicks-- < 0) {
                if (MathUtil.tick % 4 == 0) {
                    lp.stats[3]++;
                }
            } else if (lp.stats[3] >= lp.stats[8]) {
                lp.stats[3] = lp.stats[8];
            }
            // Steering is skipped when the region is inside the bounds or flag 16 is set.
            if (world.isInside(actor.region, world.bounds) || (actor.flags & 16) != 0) {
                actor.clearSteer();
            } else {
                // Steer back toward the bounds
                int cx = world.bounds[0] + 6400;
                int cy = world.bounds[1] + 30720;
                // The facing frame comes from the angle relative to a point 51200 right of and
                // 30720 below the bounds origin. The steer goal starts at 6400 and 30720 from the
                // origin.
                int angle = MathUtil.angleTo(actor.x - (world.bounds[0] + 51200), actor.y - (world.bounds[1] + 30720));
                // --- Direction index from the angle to the reference point ---
                angle = MathUtil.sinAngle(angle);
                // Rounds to the nearest 45-unit sector; for example, angle 100 gives (100 + 22) /
                // 45 = 2.
                int fi = (angle + 22) / 45;
                int fi2;
                if (world.scrollSpeed > 0) {
                    fi2 = alertFrames[fi];
                } else {
                    fi2 = walkFrames[fi];
                }

                // Above the top edge, the goal moves near the right edge, 20480 below the top.
                if (actor.y < world.bounds[1]) {
                    cx = world.bounds[2] - 51200;
                    cy = world.bounds[1] + 20480;
                }
                // Below the bottom edge, the goal moves near the right edge, 10240 above the
                // bottom. Otherwise, being right of the right edge pulls only cx to 6400 inside,
                // which also overrides the cx set for the above-top case.
                if (actor.y > world.bounds[3]) {
                    cx = world.bounds[2] - 51200;
                    cy = world.bounds[3] - 10240;
                } else if (actor.x > world.bounds[2]) {
                    cx = world.bounds[2] - 6400;
                }
                actor.steer(fi2, cx, cy);
                actor.updateBounds();
            }
        }
        if (world.isDaytime()) {
            Actor actor1 = this;
            // The item pass is skipped entirely for flag-16 actors.
            if ((flags & 16) == 0) {
                for (int i = 0; i < world.count2; i++) {
                    // items[i] is checked for null here and in the second test in this loop.
                    if (world.items[i] != null && world.items[i].lastIndex != -2 && ((Actor) world.items[i]).kind == 14 && world.isInside(world.items[i].region, actor1.region) && world.items[i].mode != 15) {
                        world.items[i].mode = 15;
                        world.items[i].lastIndex = -2;
                    }
                    // Kind-15 items on frame 23 or 30 inside the region switch to animation 28 or
                    // 31, chosen by randomRange. They are then marked with -2 like the others.
                    if (world.items[i] != null && world.items[i].lastIndex != -2 && ((Actor) world.items[i]).kind == 15 && (world.items[i].currentFrame() == 23 || world.items[i].currentFrame() == 30)
                            && world.isInside(world.items[i].region, actor1.region)) {
                        if (MathUtil.randomRange(1, 4) > 2) {
                            world.items[i].setAnimation(28, 1);
                        } else {
                            world.items[i].setAnimation(31, 1);
                        }
                        world.items[i].lastIndex = -2;
                    }
                }
            }
            Chaser lp = this;
            if (blinkTimer-- <= 0) {
                // Parsed as (boss active and bossFlag) or cooldown <= 0; either case ends the
                // blink at once.
                if (world.activeBoss != null && world.bossFlag || lp.cooldown <= 0) {
                    lp.blinkState = 0;
                    lp.cooldown = 0;
                } else {
                    // From cooldown 20 the sequence shows 2, 0, 2, 0 and so on, until the counter
                    // reaches zero.
                    if (lp.cooldown % 2 == 0) {
                        lp.blinkState = 2;
                    } else {
                        lp.blinkState = 0;
                    }
                    lp.cooldown--;
                }
            }
        }
        if (animator != null) {
            // The animator advances before updateHitbox(0), so the hitbox reflects this tick's
            // frame.
            animator.update(MathUtil.zero);
        }
        updateHitbox(0);
        boolean inside = world.isVisible(home, world.bounds);

        // Target acquisition: daytime always, otherwise only when the current target is gone
        if (world.isDaytime() || !world.isDaytime() && (inside || world.isEnemyPhase()) && state != 3
                && (target == null || Actor.isDying(target) || (((Actor) target).flags & 32768) != 0 || (((Actor) target).flags & 32) != 0)) {
            findTarget();
        }

        // State 8 chooses its target from the waypoint actors, so any target found above is
        // discarded for that tick.
        if (state == 8) {
            target = null;
        }
        // Later states overwrite this value with an angle before they use it as a spawn direction.
        if (target != null && world.navTable.contains(target)) {
            targetDistance = world.navTable.distance(target, x, y);
        }

        // Daytime: lazy-init region and animator
        if (world.isDaytime()) {
            // The region array is created once and shared through a static field on Player.
            if (Player.bossRegion == null) {
                Player.bossRegion = new int[4];
                world.setRegion(Player.bossRegion);
            }
            // Unless locked, a flag-16 actor spreads the region randomly around its position,
            // using bound 500 horizontally and 300 vertically.
            if (!locked && (flags & 16) != 0) {
                Player.bossRegion[0] = x - MathUtil.random(500);
                Player.bossRegion[2] = x + MathUtil.random(500);
                Player.bossRegion[1] = y - MathUtil.random(300);
                Player.bossRegion[3] = y + MathUtil.random(300);
            }
            // The daytime states that call animator methods (waypoint roaming, chase and patrol)
            // depend on this lazy creation having run.
            if (animator == null) {
                animator = new Animator(world.frames[37], markers, layer);
                animator.setFrame(36 + facingIndex, -1);
            }
        }
        lastOffsetX = 0;
        lastOffsetY = 0;
        switch (state) {
            case 0:
            case 13:
                Chaser lp2 = this;
                // In the enemy phase, state 13 reached from roaming has lastState 2 and chases at
                // once. Reached from 15, it waits until stats[10] passes 49, about 50 ticks.
                if (world.isEnemyPhase()) {
                    lp2.setAnimation(5, -1);
                    if (lp2.target == null) {
                        if (lp2.stats[4] > 0) {
                            // A positive stats[4] selects dialog content through Dialog.of(). The
                            // dialog must be started and reset before state 1 polls it.
                            lp2.dialog = new Dialog();
                            lp2.dialog.start(Dialog.of(lp2.stats[4]), lp2);
                            lp2.dialog.reset();
                            lp2.changeState(1);
                        } else {
                            lp2.changeState(2);
                        }
                    } else {
                        lp2.stats[10]++;
                        if (lp2.stats[10] > 49 && lp2.lastState == 15) {
                            lp2.stats[10] = 0;
                            lp2.changeState(14);
                        } else if (lp2.lastState == 2 || lp2.lastState == -1) {
                            lp2.stats[10] = 0;
                            lp2.changeState(14);
                        }
                    }
                } else if (lp2.stats[4] > 0) {
                    lp2.changeState(1);
                } else {
                    lp2.changeState(2);
                }
                break;

            case 1: // DIALOG
                // A missing dialog, or one reporting isActiveFlag(), ends the dialog state. At
                // night the actor goes to 16, which returns to 1 only if a dialog is attached
                // again.
                if (dialog == null || dialog.isActiveFlag()) {
                    if (dialog != null) {
                        dialog.clear();
                        dialog = null;
                    }
                    if (world.isNight()) {
                        changeState(16);
                    } else {
                        changeState(2);
                    }
                } else {
                    dialog.update();
                }
                break;

            case 2: // ROAMING
            case 15:
                retargeted = false;
                Chaser lp = this;
                int newState;
                if (world.isDaytime()) {
                    // Post-decrement then test, so stats[10] equal to 1 becomes 0 and moves on in
                    // the same tick.
                    lp.stats[10]--;
                    if (lp.stats[10] > 0) {
                        lp.setAnimation(28 + lp.facingIndex, 1);
                        break;
                    } else if (lp.stats[9] == -1) {
                        lp.setAnimation(28 + lp.facingIndex, 1);
                        lp.animator.setFrame(36 + lp.facingIndex, -1);
                        lp.stats[10] = lp.stats[11];
                        break;
                    } else {
                        lp.waypoint = Actor.byId(lp.stats[9]);
                        lp.stats[10] = lp.waypoint.waitTicks;
                        lp.stats[11] = lp.waypoint.waitTicks;
                        int angle = MathUtil.angleTo(lp.waypoint.x - lp.x, lp.waypoint.y - lp.y);
                        // Example: angle 100 gives 116 / 32 = 3, and angle 250 gives 266 / 32 = 8,
                        // which % 8 wraps to 0.
                        lp.facingIndex = (angle + 16) / 32 % 8;
                        lp.setAnimation(28 + lp.facingIndex, -1);
                        lp.animator.setFrame(36 + lp.facingIndex, -1);
                        lp.goalAngle = MathUtil.angleTo(lp.waypoint.x - lp.x, lp.waypoint.y - lp.y);
                        newState = 6;
                    }
                } else if (world.isEnemyPhase()) {
                    if (lp.sprite.frameCount() != 0) {
                        // Replays the current frame while the sprite has frames, and returns until
                        // it finishes.
                        lp.setAnimation(lp.currentFrame(), 1);
                    }
                    if (!lp.sprite.isFinished()) {
                        return;
                    }
                    newState = 13;
                } else {
                    if (lp.target != null && lp.target.state != 1) {
                        provoked = true;
                    }
                    if (provoked) {
                        angerCountdown--;
                    }
                    if (angerCountdown <= 0 && lp.target != null && world.isVisible(lp.home, world.bounds)) {
                        // Melee state 5 is used except in the alert phase or at night, which use
                        // ranged state 17.
                        newState = !world.isAlertPhase() && !world.isNight() ? 5 : 17;
                    } else {
                        return;
                    }
                }
                lp.changeState(newState);
                break;

            case 3: // FOLLOW
                // While the followed object's stats[3] is zero or below, the actor plays 142 and
                // stops copying its position.
                if (world.navTable.stats[3] <= 0) {
                    if (currentFrame() != 142) {
                        setAnimation(142, 1);
                    }
                    return;
                }
                // Position is copied from the followed object, one unit higher.
                x = world.navTable.x;
                y = world.navTable.y - 1;
                if (currentFrame() != 165) {
                    if (world.navTable.state == 74) {
                        setAnimation(244, 1);
                    } else if (world.navTable.state == 75) {
                        setAnimation(257, 1);
                    } else {
                        setAnimation(246, 1);
                    }
                } else if (facing() == 2) {
                    setAnimation(246, 1);
                }
                break;

            case 5: // ATTACK_INIT
                if (sprite.isFinished()) {
                    // A finished melee attack resets the shared anger counter for every chaser
                    // before roaming resumes.
                    angerCountdown = 50;
                    provoked = false;
                    changeState(2);
                } else {
                    updateHitbox(2);
                    // Attack frame has a hitbox
                    if ((hitbox[1] != 0 || hitbox[3] != 0 || hitbox[0] != 0 || hitbox[2] != 0)) {
                        world.playSound(26);
                        if (target != null) {
                            provoked = false;
                            angerCountdown = 50;
                            startAnim(17, target.x, target.y);
                        }
                    }
                }
                break;

            case 6: // PATROL_STEP
                // Retargeting happens only on every 32nd tick. Otherwise, the actor moves to state
                // 8 once within 768 units of the waypoint.
                if (target != null && MathUtil.tick % 32 == 0 && (flags & 16) == 0) {
                    targetDistance = MathUtil.angleTo(target.x - x, target.y - y);
                    int dirIndex = (targetDistance + 16) / 32 % 8;
                    if (animator.currentFrame() != dirIndex + 44) {
                        animator.setFrame(dirIndex + 44, 1);
                    }
                    computeHitbox();
                    changeState(7);
                } else if (hasReached(this.waypoint.x, this.waypoint.y, 768)) {
                    changeState(8);
                }
                break;

            case 7: // CHASING
            case 14: // CHASING_ORDER
                Chaser lp3 = this;
                if (!world.isEnemyPhase()) {
                    if (world.isDaytime()) {
                        if ((lp3.flags & 16) != 0) {
                            // Flag-16 actors scroll the world offset along goalAngle by 3 * sin or
                            // cos, shifted right by 8.
                            int shiftX = 3 * MathUtil.sin(lp3.goalAngle);
                            int shiftY = 3 * MathUtil.cos(lp3.goalAngle);
                            world.offsetX += shiftX >> 8;
                            world.offsetY += shiftY >> 8;
                        }
                        // If the waypoint is reached and the animator finishes in the same tick,
                        // lastState is then 7 or 14, not 8, so the actor ends in state 6.
                        if (lp3.hasReached(lp3.waypoint.x, lp3.waypoint.y, 768)) {
                            lp3.changeState(8);
                        }
                        if (lp3.animator.isFinished()) {
                            if (lp3.lastState == 8) {
                                // lastState is 8 here, so this re-enters state 8.
                                int newCd = lp3.lastState;
                                lp3.changeState(newCd);
                                lp3.setAnimation(28 + lp3.facingIndex, -1);
                                lp3.animator.setFrame(36 + lp3.facingIndex, -1);
                            } else {
                                lp3.changeState(6);
                                lp3.setAnimation(28 + lp3.facingIndex, -1);
                                lp3.animator.setFrame(36 + lp3.facingIndex, -1);
                            }
                        }
                        // Fires at most once per chase, on a tick divisible by 3, and only when
                        // the hitbox has horizontal width.
                        if ((lp3.flags & 16) == 0 && hasHorizontalSpan(lp3.hitbox) && MathUtil.tick % 3 == 0 && !lp3.retargeted) {
                            lp3.retargeted = true;
                            if (lp3.waypoint != null && lp3.target == null) {
                                if (lp3.waypoint.firstActorId != -1) {
                                    lp3.target = world.actorById(lp3.waypoint.firstActorId);
                                } else if (lp3.waypoint.secondActorId != -1) {
                                    lp3.target = world.actorById(lp3.waypoint.secondActorId);
                                }
                                if (lp3.target != null) {
                                    lp3.targetDistance = MathUtil.angleTo(lp3.target.x - lp3.x, lp3.target.y - lp3.y);
                                }
                            }
                            Actor spawned;
                            if ((spawned = world.spawn(23, lp3.targetDistance, lp3.hitbox[0], lp3.hitbox[1], lp3.radius, lp3.hitbox[0], lp3.hitbox[1], false, 0)) != null
                                    && lp3.target != null) {
                                // Within distance 40 the projectile always gets the target's
                                // position. Farther away, it gets it only when randomRange returns
                                // 2.
                                if (world.distanceBetween(lp3, lp3.target) < 40) {
                                    spawned.stats[15] = lp3.target.x >> 8;
                                    spawned.stats[16] = lp3.target.y >> 8;
                                } else if (MathUtil.randomRange(1, 4) == 2) {
                                    spawned.stats[15] = lp3.target.x >> 8;
                                    spawned.stats[16] = lp3.target.y >> 8;
                                }
                            }
                        }
                    }
                } else if (lp3.target == null) {
                    if (lp3.currentFrame() != 5) {
                        lp3.setAnimation(5, 1);
                    }
                    lp3.changeState(2);
                } else if (lp3.target != null) {
                    lp3.stats[10]++;
                    // After stats[10] exceeds 7 (eight shots) the actor backs off to state 15.
                    if (lp3.stats[10] > 7) {
                        lp3.setAnimation(5, 1);
                        lp3.changeState(15);
                        lp3.stats[10] = 0;
                    } else {
                        // Aims 5120 below the target. dirIndex rounds to 30-unit sectors; for
                        // example, 100 gives 115 / 30 = 3, which selects the animation from
                        // Player.ratios.
                        lp3.targetDistance = MathUtil.angleTo(lp3.target.x - lp3.x, lp3.target.y - lp3.y + 5120);
                        int angle2 = MathUtil.sinAngle(lp3.targetDistance);
                        int dirIndex = (angle2 + 15) / 30;
                        lp3.setAnimation(Player.ratios[dirIndex], -1);
                        // Stays in state 14 but makes lastState 14.
                        lp3.changeState(14);
                        Actor.asleep = 2;
                        lp3.updateHitbox(2);
                        if (hasHorizontalSpan(lp3.hitbox)) {
                            Actor spawned = world.spawn(3, lp3.targetDistance, lp3.hitbox[0], lp3.hitbox[1], lp3.radius, lp3.x, lp3.y, false, 0);
                            if (spawned != null) {
                                spawned.stats[15] = lp3.target.x >> 8;
                                spawned.stats[16] = lp3.target.y >> 8;
                            }
                        }
                    }
                }
                break;

            case 8: // PATROL_RETURN — pick a target from the waypoint actors
                retargeted = false;
                if (this.waypoint.firstActorId == -1 && this.waypoint.secondActorId == -1) {
                    // States 8 and 9 assign state directly, so lastState keeps the value from
                    // before and no entry action runs.
                    state = 9;
                } else {
                    Actor w1 = world.actorById(this.waypoint.firstActorId);
                    Actor w2 = world.actorById(this.waypoint.secondActorId);
                    if (w1 == null && w2 == null) {
                        state = 9;
                    } else {
                        label_waypoint:
                        {
                            if (this.waypoint.firstActorId != -1 && this.waypoint.secondActorId == -1) {
                                // A waypoint actor counts as spent when it is kind 15 with flagR
                                // set, or kind 14 and dying.
                                if (w1 != null && (w1.kind == 15 && w1.flagR || w1.kind == 14 && Actor.isDying(w1))) {
                                    state = 9;
                                    break label_waypoint;
                                }
                            } else if (this.waypoint.secondActorId != -1 && this.waypoint.firstActorId == -1) {
                                if (w2 != null && w2.kind == 15 && w2.flagR || w2.kind == 14 && Actor.isDying(w2)) {
                                    state = 9;
                                    break label_waypoint;
                                }
                            } else if (this.waypoint.firstActorId != -1 && this.waypoint.secondActorId != -1) {
                                // With both ids set, the actor moves on only when each actor is
                                // missing or spent.
                                if ((w1 == null || w1 != null && (w1.kind == 15 && w1.flagR || w1.kind == 14 && Actor.isDying(w1)))
                                        && (w2 == null || w2 != null && (w2.kind == 15 && w2.flagR || w2 != null && w2.kind == 14 && Actor.isDying(w2)))) {
                                    state = 9;
                                    break label_waypoint;
                                }
                            }
                            // The first waypoint actor is preferred. Without the 32-tick alignment
                            // the actor stays in state 8 and retries next tick.
                            target = w1 == null ? w2 : w1;
                            if (target == null || MathUtil.tick % 32 != 0 || (flags & 16) != 0) {
                                break label_waypoint;
                            }
                            targetDistance = MathUtil.angleTo(target.x - x, target.y - y);
                            int i4 = (targetDistance + 16) / 32 % 8;
                            if (animator.currentFrame() != i4 + 44) {
                                animator.setFrame(i4 + 44, 1);
                            }
                            computeHitbox();
                            changeState(7);
                        }
                    }
                }
                break;

            case 9: // PATROL_RESUME — move on to the next waypoint
                // Advances to the next waypoint id and reloads the wait counter. Roaming then
                // fetches the new waypoint.
                stats[9] = this.waypoint.nextId;
                stats[10] = stats[11];
                setAnimation(28 + facingIndex, -1);
                state = 2;
                break;

            case 10: // DEATH_INIT
                if (animator != null) {
                    animator = null;
                }
                // Drops the animator and zeroes stats[3] before showing frame 52 and shaking the
                // world.
                stats[3] = 0;
                sprite.setFrame(52, 5);
                world.shake(x, y, -1, false, false, false, 3);
                state = 11;
                break;

            case 11: // DEATH — count death frames
                stats[12]++;
                // Ends after the sprite finishes or after more than 5 counted ticks. The state is
                // not changed, so this repeats on every later tick.
                if (sprite.isFinished() || stats[12] > 5) {
                    resetAltitude();
                    world.clearAll();
                }
                break;

            case 12: // IDLE_HEALING
                setAnimation(52, -1);
                // Needs animator to have been created by the daytime setup.
                animator.setFrame(40, -1);
                break;

            case 16: // ALERT_INIT — back to DIALOG when a dialog exists
                if (dialog != null) {
                    changeState(1);
                }
                break;

            case 17: // ranged shot
                // Unlike melee state 5, finishing a shot does not reset the shared anger counter.
                if (sprite.isFinished()) {
                    changeState(2);
                } else {
                    updateHitbox(2);
                    if ((hitbox[1] != 0 || hitbox[3] != 0 || hitbox[0] != 0 || hitbox[2] != 0) && target != null) {
                        targetDistance = MathUtil.angleTo(target.x - x, target.y - y + 5120);
                        int dirIndex = (MathUtil.sinAngle(targetDistance) + 15) / 30;
                        setAnimation(Player.ratios[dirIndex], -1);
                        Actor spawned = world.spawn(3, targetDistance, hitbox[0], hitbox[1], radius, x, y, false, 0);
                        if (spawned != null) {
                            spawned.stats[15] = target.x >> 8;
                            spawned.stats[16] = target.y >> 8;
                        }
                    }
                }
                break;
        }
    }

    private void computeHitbox() {
        // A fresh array is allocated each call. Entries 2 and 3 are treated as width and height
        // added to the origin, then all four values are scaled to fixed point by << 8. For
        // example, x = 2560 (10) with offset 2 and width 4 gives 3072 and 4096.
        hitbox = new int[4];
        animator.sprite().update(animator.currentFrame(), 1, 2, hitbox, 0);
        hitbox[0] += x >> 8;
        hitbox[1] += y >> 8;
        hitbox[2] += hitbox[0];
        hitbox[3] += hitbox[1];
        hitbox[0] = hitbox[0] << 8;
        hitbox[1] = hitbox[1] << 8;
        hitbox[2] = hitbox[2] << 8;
        hitbox[3] = hitbox[3] << 8;
    }

    // True when the box has a nonzero horizontal extent
    static boolean hasHorizontalSpan(int[] b) {
        // Needs an array of at least three entries. An all-zero box returns false.
        return b[0] != b[2];
    }

}
