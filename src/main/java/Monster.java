/**
 * Drives one enemy per frame. update first does mode-specific housekeeping: triggering nearby
 * actors, raising attrs[3] toward attrs[8], steering back into the view, handling linked dynamic
 * entities and blinking. It then advances the animator, refreshes sensors, picks the nearest
 * visible target and steps an integer state machine. The states cover waiting, timeline scripts,
 * moving between spawn points, aiming, spawning aimed entities, following the player and dying.
 * setState runs entry actions and records prevState, which later transitions read, while some
 * cases assign state directly; static fields such as aggroTimer, aggroed, thinkDelay and regenTick
 * are shared by every instance.
 */
final class Monster extends Entity {
    /**
     * Current target. reset clears it when attrs[0] is nonzero, findNearestTarget clears it before
     * each scan, and update clears it while in state 8; states 8 and 7 may refill it from the
     * spawn point's linked ids instead of the scan.
     */
    private Entity target;
    private boolean moved; // set once the current attack has fired a shot
    private int targetDistance; // target distance or relative angle
    /**
     * Angle from this monster to its current spawn point, set when a spawn point is loaded in
     * state 2; in mode A with flag 0x10 it drives camera scrolling during states 7 and 0xe.
     */
    private int heading;
    /**
     * One of eight direction sectors, 0 to 7, from (angle + 16) / 32 % 8; it offsets animation
     * tracks 28 and 36 and sets the forward direction for findNearestTarget's mode A view check.
     */
    private int facing;
    private int cooldown; // blink counter
    /**
     * Set through setOffset and zeroed again in every update before the state switch, so a value
     * set elsewhere lasts only until the next update.
     */
    static int offsetX;
    static int offsetY;
    static boolean flag;
    /**
     * Shared by all monsters: it counts down from 50 once aggroed is set, and an attack from state
     * 2 or 0xf can begin only after it reaches zero; state 5 restores both when it fires or
     * finishes.
     */
    private static int aggroTimer = 50;
    private static boolean aggroed = false;
    /**
     * When true, update leaves Player2.mapBounds alone instead of moving it around a monster that
     * has flag 0x10.
     */
    static boolean viewLocked;
    /**
     * Shared regeneration gate: it is decremented only while a monster is below its cap, and
     * attrs[3] rises only once the value before decrementing is negative; starting at 0, the first
     * such frame fails the check and later ones pass.
     */
    static int regenTick = 0;
    /**
     * Nine frames chosen in update's off-screen branch by rounding the direction toward a point of
     * the view to a 45 step; frameTableAlert is used instead while Game.alertLevel is positive.
     * The index (a + 22) / 45 must stay within 0 to 8.
     */
    private static int[] frameTableNormal = {
            0x4C,
            0x4D,
            0x4E,
            0x4F,
            0x50,
            0x51,
            0x4A,
            0x4B,
            0x4C,
    };
    private static int[] frameTableAlert = {
            0x54,
            0x55,
            0x56,
            0x57,
            0x58,
            0x59,
            0x52,
            0x53,
            0x54,
    };
    /**
     * Shared by every monster; each mode A update decrements it, and the blink step runs only
     * while the value before decrementing is zero or less.
     */
    static int thinkDelay;

    /**
     * Stops horizontal motion and clears lastHit and moveStep; the target is dropped only when
     * attrs[0] is nonzero, since the double test reduces to attrs[0] != 0.
     */
    public final void reset(boolean firstTime) {
        lastHit = null;
        super.velX = 0;
        moveStep = 0;
        if ((attrs[0] == 0 ? 1 : 0) == 0) {
            target = null;
        }
    }

    /**
     * Keeps frameId equal to the track media is playing, except while that track is 0x15, when the
     * previous frameId stays; then starts animation i through setAnim with a second argument of 1.
     */
    private void setAnimation(int i) {
        switch (media.getTrack()) {
            case 0x15: // '\025'
                break;

            default:
                super.frameId = media.getTrack();
                break;
        }
        setAnim(i, 1);
    }

    /**
     * Runs entry actions for states 5 and 2, then records the old state in prevState; code that
     * assigns state directly, as cases 8 and 9 of update do, skips both and leaves prevState
     * unchanged.
     */
    private void setState(int state) {
        switch (state) {
            // Entering state 5 halts all motion and picks a facing animation from the angle to the
            // target, so target must be non-null here. Angles 0 to 64 or 245 and above give 0xFA,
            // 128 to 244 give 0xF9, and 65 to 127 leave anim at 0; for example an angle of 200
            // selects 0xF9.
            case 5: // '\005'
                super.velX = 0;
                moveStep = 0;
                moveStep2 = 0;
                super.velY = 0;
                int angle = MathUtil.angleTo(target.x - x, target.y - y);
                int anim = 0;
                if (angle >= 0xF5 || angle >= 0 && angle <= 64) {
                    anim = 0xFA;
                } else if (angle >= 128 && angle < 245) {
                    anim = 0xF9;
                }
                setAnimation(anim);
                break;

            case 2: // '\002'
                // Outside modes A to D, entering state 2 starts animation 124.
                if (!Game.isModeA() && !Game.isModeB() && !Game.isModeC() && !Game.isModeD()) {
                    setAnimation(124);
                }
                break;

            default:
                break;
        }
        prevState = super.state;
        super.state = state;
    }

    /**
     * Scans Game.entities up to entityCount for entities of type 1 or 0xe that pass the mode's
     * side check, are alive and not dead, and whose tileRect overlaps the view bounds. It keeps
     * the one with the smallest distanceBetween. Only a strictly smaller distance replaces the
     * pick, so on a tie the earlier entry wins, and target stays null when nothing qualifies.
     */
    private void findNearestTarget() {
        target = null;
        int minDist = 999999;
        int i = 0;
        do {
            if (i >= Game.entityCount) {
                break;
            }
            Entity entity;
            boolean containsPlayer;
            if (Game.entities[i] != null && ((entity = Game.entities[i]).type == 1 || entity.type == 0xe)) {
                if (Game.isModeA()) {
                    // Shift binds looser than subtraction, so facing is shifted by 5, giving
                    // facing * 32 as the forward angle; entities whose wrapped relative angle
                    // lands from 64 to 192 are rejected.
                    int angle = MathUtil.wrapAngle(MathUtil.angleTo(entity.x - x, entity.y - y) - (facing << 8 - 3));
                    if (angle >= 64 && angle <= 192) {
                        containsPlayer = false;
                    } else {
                        containsPlayer = true;
                    }
                } else if (Game.isModeB()) {
                    // In mode B the low bit of flags selects the side: with it set, only entities
                    // at or left of x are kept, otherwise only entities strictly right of x.
                    if ((flags & 1) != 0) {
                        if (entity.x > x) {
                            containsPlayer = false;
                        } else {
                            containsPlayer = true;
                        }
                    } else if (entity.x <= x) {
                        containsPlayer = false;
                    } else {
                        containsPlayer = true;
                    }
                } else {
                    containsPlayer = true;
                }
                if (containsPlayer && Game.entities[i].isAlive() && !isDead(Game.entities[i])) {
                    if (Game.overlaps(Game.entities[i].tileRect, Game.viewBounds)) {
                        containsPlayer = true;
                    } else {
                        containsPlayer = false;
                    }
                } else {
                    containsPlayer = false;
                }
            } else {
                containsPlayer = false;
            }
            if (containsPlayer) {
                int dist = Game.distanceBetween(this, Game.entities[i]);
                if (dist < minDist) {
                    target = null;
                    target = Game.entities[i];
                    minDist = dist;
                }
            }
            i++;
        } while (true);
    }

    /**
     * Starts a 20-step blink only when none is running, so repeated calls during a blink neither
     * restart nor extend it.
     */
    final void startCooldown() {
        if (cooldown == 0) {
            cooldown = 20;
        }
    }

    public static void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    /**
     * Ordering matters here: the state cases read target, targetDistance, hitbox and animator,
     * which the steps above the switch prepare in the same frame.
     */
    final void update() {

        Monster entity = this;

        if (Game.isModeA()) {
            Monster entity1 = this;
            if (!Game.frozen) {
                // The loop ends at the first empty slot, so actors after a null are never checked.
                // Qualifying actors are triggered and set to state 2, which keeps each from
                // triggering again while it stays in that state.
                for (int i = 0; i < Game.maxActors && Game.actors[i] != null; i++) {
                    if ((Game.actors[i].attrs[0] == 1 || Game.actors[i].attrs[0] == 8 || Game.actors[i].attrs[0] == 5
                            || Game.actors[i].attrs[0] == 10 || Game.actors[i].attrs[0] == 18 || Game.actors[i].attrs[0] == 14
                            || Game.actors[i].attrs[0] == 13 || Game.actors[i].attrs[0] == 17 || Game.actors[i].attrs[0] == 25)
                            && Game.actors[i].depth <= entity1.depth && Game.actors[i].state != 2 && Game.inRange(Game.actors[i], entity1.range)) {
                        entity1.trigger(entity1, Entity.frameFor(Game.actors[i].attrs[0]), 0, 0, 0);
                        Game.actors[i].state = 2;
                    }
                }

            }
            Monster entity2 = this;
            // The regenTick check sits behind the short circuit, so it only counts down while
            // attrs[3] is below attrs[8]. Once past the gate, attrs[3] rises by one on every
            // fourth tick, and any value at or over the cap is clamped back to it.
            if (entity2.attrs[3] < entity2.attrs[8] && regenTick-- < 0) {
                if (MathUtil.tick % 4 == 0) {
                    entity2.attrs[3]++;
                }
            } else if (entity2.attrs[3] >= entity2.attrs[8]) {
                entity2.attrs[3] = entity2.attrs[8];
            }
            // Monsters inside the view, or carrying flag 0x10, take their normal idle step; others
            // get a frame and goal point that lead back toward the view.
            if (Game.contains(entity.tileRect, Game.viewBounds) || (entity.flags & 0x10) != 0) {
                entity.idleStep();
            } else {
                // steer back towards the visible area
                int frame;
                // Default goal: 0x1900 right of the left edge and 0xa000 below the top; the frame
                // comes from the direction to a point 0x7800 right of the left edge.
                int ax = Game.viewBounds[0] + 0x1900;
                int ay = Game.viewBounds[1] + 0xa000;
                int angle = MathUtil.absAngle(MathUtil.angleTo(entity.x - (Game.viewBounds[0] + 0x7800), entity.y - (Game.viewBounds[1] + 0xa000)));
                // Rounds to the nearest 45 step: an absolute angle of 100 gives (100 + 22) / 45 =
                // 2.
                angle = (angle + 22) / 45;
                if (Game.alertLevel > 0) {
                    frame = frameTableAlert[angle];
                } else {
                    frame = frameTableNormal[angle];
                }

                // Above the view the goal moves to 0x7800 left of the right edge, but the next
                // checks can still override it. Right of the view and not below, only ax changes,
                // so a monster above and to the right ends at right - 0x1900, top + 0x5000.
                if (entity.y < Game.viewBounds[1]) {
                    ax = Game.viewBounds[2] - 0x7800;
                    ay = Game.viewBounds[1] + 0x5000;
                }

                if (entity.y > Game.viewBounds[3]) {
                    ax = Game.viewBounds[2] - 0x7800;
                    ay = Game.viewBounds[3] - 0x2800;
                } else if (entity.x > Game.viewBounds[2]) {
                    ax = Game.viewBounds[2] - 0x1900;
                }

                entity.setGoal(frame, ax, ay);
                entity.applyGoal();

            }
        }

        if (Game.isModeA()) {
            Monster entity3 = this;
            // Skipped for monsters with flag 0x10. Linked dynamic entities inside this monster's
            // tileRect are handled once: linkState -2 marks them so later frames pass them over.
            if ((flags & 0x10) == 0) {
                for (int i = 0; i < Game.dynamicCount; i++) {
                    // Type 0xe entities are switched to state 0xf.
                    if (Game.dynamicEntities[i] != null && ((Entity) Game.dynamicEntities[i]).linkState != -2 && Game.dynamicEntities[i].type == 0xe && Game.contains(Game.dynamicEntities[i].tileRect, entity3.tileRect) && Game.dynamicEntities[i].state != 0xf) {
                        Game.dynamicEntities[i].state = 0xf;
                        ((Entity) Game.dynamicEntities[i]).linkState = -2;
                    }
                    // Type 0xf entities showing frame 0x17 or 0x1e get animation 0x1c or 0x1f,
                    // chosen by randomBetween(1, 4) > 2.
                    if (Game.dynamicEntities[i] != null && ((Entity) Game.dynamicEntities[i]).linkState != -2 && Game.dynamicEntities[i].type == 0xf && (Game.dynamicEntities[i].getFrame() == 0x17 || Game.dynamicEntities[i].getFrame() == 0x1e) && Game.contains(Game.dynamicEntities[i].tileRect, entity3.tileRect)) {
                        if (MathUtil.randomBetween(1, 4) > 2) {
                            Game.dynamicEntities[i].setAnim(0x1c, 1);
                        } else {
                            Game.dynamicEntities[i].setAnim(0x1f, 1);
                        }
                        ((Entity) Game.dynamicEntities[i]).linkState = -2;
                    }
                }

            }

            Monster entity4 = this;
            // blink while the cooldown runs, unless an event is pending
            if (thinkDelay-- <= 0) {
                // A pending ready event cancels the blink. Otherwise even counts show pose 2 and
                // odd counts pose 0, so a cooldown of 20 alternates over 20 passes and ends on
                // pose 0.
                if ((Game.pendingEvent == null || !Game.eventReady) && entity4.cooldown > 0) {
                    if (entity4.cooldown % 2 == 0) {
                        entity4.pose = 2;
                    } else {
                        entity4.pose = 0;
                    }
                    entity4.cooldown--;
                } else {
                    entity4.pose = 0;
                    entity4.cooldown = 0;
                }
            }
        }

        if (animator != null) {
            animator.advance(MathUtil.animSpeed);
        }
        updateSensors(0);
        // Sampled before the switch. Outside mode A, retargeting needs the range to overlap the
        // view or mode B, a state other than 3, and a missing, dead or flagged (0x8000 or 0x20)
        // target; in mode A the search runs every frame.
        boolean rangeOverlaps = Game.overlaps(range, Game.viewBounds);
        if (Game.isModeA() || !Game.isModeA() && (rangeOverlaps || Game.isModeB())
                && state != 3
                && (target == null || isDead(target) || (target.flags & 0x8000) != 0 || (target.flags & 0x20) != 0)) {
            findNearestTarget();
        }
        // Clearing it here lets case 8 choose again from the spawn point's linked ids.
        if (state == 8) {
            target = null;
        }
        // targetDistance is refreshed here only when the player can see the target; otherwise it
        // keeps its last value, and the attack states overwrite it with angles.
        if (target != null && Game.player.isVisible(target)) {
            targetDistance = Game.player.distance(target, x, y);
        }

        if (Game.isModeA()) {
            Monster entity5 = this;

            // Player2.mapBounds is created once, as four zeros, and handed to Game.setViewBounds.
            if (Player2.mapBounds == null) {
                Game.setViewBounds(Player2.mapBounds = new int[4]);
            }
            
            // Each frame a flag 0x10 monster sets the bounds to a box around itself with random
            // margins up to 300 horizontally and 400 vertically, unless viewLocked.
            if (!viewLocked && (flags & 0x10) != 0) {
                Player2.mapBounds[0] = entity5.x - MathUtil.randomUpTo(300);
                Player2.mapBounds[2] = entity5.x + MathUtil.randomUpTo(300);
                Player2.mapBounds[1] = entity5.y - MathUtil.randomUpTo(400);
                Player2.mapBounds[3] = entity5.y + MathUtil.randomUpTo(400);
            }
            
            // The animator is built lazily from sheet 0x26 with this monster's palette, starting
            // track 0x24 plus facing.
            if (animator == null) {
                animator = new MediaEngine(Game.sheets[0x26], palette, paletteIndex);
                animator.startTrack(0x24 + facing, -1);
            }
        }
        offsetX = 0;
        offsetY = 0;
        switch (state) {

            case 0: // '\0'
            case 0xd: // '\r'
                Monster detailarster = this;
                // In mode B with no target, a positive attrs[4] picks a timeline slot to play in
                // state 1, else state 2 follows. With a target, attrs[10] counts frames: coming
                // from 0xf it waits until the count passes 49, while coming from 2 or -1 it moves
                // to 0xe at once.
                if (Game.isModeB()) {
                    detailarster.setAnim(5, -1);
                    if (detailarster.target == null) {
                        if (detailarster.attrs[4] > 0) {
                            detailarster.timeline = new TimelineTrack();
                            int slot = TimelineTrack.findSlot(detailarster.attrs[4]);
                            detailarster.timeline.start(slot, detailarster);
                            detailarster.timeline.resume();
                            detailarster.setState(1);
                        } else {
                            detailarster.setState(2);
                        }
                    } else {
                        detailarster.attrs[10]++;
                        if (detailarster.attrs[10] > 49 && detailarster.prevState == 0xf) {
                            detailarster.attrs[10] = 0;
                            detailarster.setState(0xe);
                        } else if (detailarster.prevState == 2 || detailarster.prevState == -1) {
                            detailarster.attrs[10] = 0;
                            detailarster.setState(0xe);
                        }
                    }
                } else {
                    // Other modes branch only on attrs[4] and create no timeline, so state 1 then
                    // finds timeline null and moves on during the next update.
                    if (detailarster.attrs[4] > 0) {
                        detailarster.setState(1);
                    } else {
                        detailarster.setState(2);
                    }
                }
                break;

            case 1: // '\001'
                // A finished timeline is finished and released before leaving; mode D then waits
                // in state 16, which returns here only once a timeline exists again.
                if (timeline == null || timeline.isFinished()) {
                    if (timeline != null) {
                        timeline.finish();
                        timeline = null;
                    }
                    if (Game.isModeD()) {
                        setState(0x10);
                    } else {
                        setState(2);
                    }
                } else {
                    timeline.tick();
                }
                break;

            case 2: // '\002'
            case 0xf: // '\017'
                moved = false;
                Monster that = this;
                Monster that1;
                int newState;
                // Mode A waits attrs[10] frames per spawn point. When the wait ends with attrs[9]
                // == -1 there is no next point, so the wait restarts from attrs[11]. Otherwise the
                // point at index attrs[9] is loaded, its waitTime becomes both counter and reload
                // value, facing and heading turn toward it, and state 6 follows.
                if (Game.isModeA()) {
                    Monster entity3 = this;
                    entity3.attrs[10]--;
                    if (entity3.attrs[10] > 0) {
                        entity3.setAnim(28 + entity3.facing, 1);
                        break;
                    } else if (entity3.attrs[9] == -1) {
                        entity3.setAnim(28 + entity3.facing, 1);
                        entity3.animator.startTrack(36 + entity3.facing, -1);
                        entity3.attrs[10] = entity3.attrs[11];
                        break;
                    } else {
                        entity3.spawn = Entity.spawnPoint(entity3.attrs[9]);
                        entity3.attrs[11] = entity3.attrs[10] = entity3.spawn.waitTime;
                        SpawnPoint spawnpoint = entity3.spawn;
                        Monster current = entity3;
                        // Rounds the angle to one of eight 32-wide sectors: an angle of 100 gives
                        // (100 + 16) / 32 = 3, and 250 gives 266 / 32 = 8, which % 8 wraps to 0.
                        current.facing = (MathUtil.angleTo(spawnpoint.posX - current.x, spawnpoint.posY - current.y) + 16) / 32 % 8;
                        entity3.setAnim(28 + entity3.facing, -1);
                        entity3.animator.startTrack(36 + entity3.facing, -1);
                        entity3.heading = MathUtil.angleTo(entity3.spawn.posX - entity3.x, entity3.spawn.posY - entity3.y);
                        that1 = entity3;
                        newState = 6;
                    }
                } else if (Game.isModeB()) {
                    // Mode B replays the current frame while repeats remain and moves to 0xd once
                    // media finishes.
                    if (that.media.getRepeats() != 0) {
                        that.setAnim(that.getFrame(), 1);
                    }
                    if (that.media.isFinished()) {
                        that1 = that;
                        newState = 0xd;
                    } else {
                        break;
                    }
                } else {
                    // The static aggro pair is shared by all monsters: the first target not in
                    // state 1 starts the countdown, and from 50 it takes 50 frames to reach 0. An
                    // attack then also needs a target and a range overlapping the view; modes C
                    // and D use state 17, others state 5.
                    Monster monster = that;
                    if (monster.target != null && monster.target.state != 1) {
                        aggroed = true;
                    }
                    if (aggroed) {
                        aggroTimer--;
                    }
                    if (aggroTimer > 0 || monster.target == null || !Game.overlaps(monster.range, Game.viewBounds)) {
                        break;
                    }
                    that1 = that;
                    if (Game.isModeC() || Game.isModeD()) {
                        newState = 0x11;
                    } else {
                        newState = 5;
                    }
                }
                that1.setState(newState);
                break;

            case 3: // '\003'
                // While the player's attrs[3] is zero or less, animation 0x8e is started once and
                // then left running.
                if (Game.player.attrs[3] <= 0) {
                    if (getFrame() != 0x8e) {
                        setAnim(0x8e, 1);
                    }
                    break;
                }
                // Otherwise the monster sits at the player's position one unit higher and picks
                // its animation from the player's state; frame 0xa5 is left running unless
                // getDirection() returns 2.
                x = Game.player.x;
                y = Game.player.y - 1;
                if (getFrame() == 0xa5) {
                    if (getDirection() == 2) {
                        setAnim(0xf6, 1);
                    }
                    break;
                }
                if (Game.player.state == 0x4a) {
                    setAnim(0xf4, 1);
                } else if (Game.player.state == 0x4b) {
                    setAnim(0x101, 1);
                } else {
                    setAnim(0xf6, 1);
                }
                break;

            case 5: // '\005'
                // Any non-zero side of the sensor box from updateSensors(2) counts as a hit: a
                // sound plays and, with a target, event 0x11 is sent at its position and the
                // shared aggro countdown is rearmed. When the media ends the countdown is rearmed
                // as well and the monster waits in state 2.
                if (media.isFinished()) {
                    aggroTimer = 50;
                    aggroed = false;
                    setState(2);
                } else {
                    updateSensors(2);
                    if (hitbox[1] != 0 || hitbox[3] != 0 || hitbox[0] != 0 || hitbox[2] != 0) {
                        Game.playSound(0x22);
                        if (target != null) {
                            aggroed = false;
                            aggroTimer = 50;
                            sendEvent(0x11, target.x, target.y);
                        }
                        break;
                    }
                }
                break;

            case 8: // '\b'
                moved = false;
                // spawn.prevX and spawn.prevY hold entity ids, -1 meaning none. State 9 follows
                // when neither is set, neither is found, or the links are a type 0xf entity with
                // flag or a dead type 0xe entity; these direct assignments skip setState.
                if (spawn.prevX == -1 && spawn.prevY == -1) {
                    state = 9;
                } else {
                    Entity entity1 = Game.findById(spawn.prevX);
                    Entity entity2 = Game.findById(spawn.prevY);
                    if (entity1 == null && entity2 == null) {
                        state = 9;
                    } else if (spawn.prevX != -1 && spawn.prevY == -1) {
                        if (entity1 != null && (entity1.type == 0xf && entity1.flag || entity1.type == 0xe && isDead(entity1))) {
                            state = 9;
                            break;
                        }
                    } else if (spawn.prevY != -1 && spawn.prevX == -1) {
                        if (entity2 != null && entity2.type == 0xf && entity2.flag || entity2.type == 0xe && isDead(entity2)) {
                            state = 9;
                            break;
                        }
                    } else if (spawn.prevX != -1 && spawn.prevY != -1
                            && (entity1 == null || entity1 != null && (entity1.type == 0xf && entity1.flag || entity1.type == 0xe && isDead(entity1)))
                            && (entity2 == null || entity2 != null && (entity2.type == 0xf && entity2.flag || entity2 != null && entity2.type == 0xe && isDead(entity2)))) {
                        state = 9;
                        break;
                    }
                    // Otherwise the first found link becomes the target and, on every 32nd tick
                    // without flag 0x10, the monster aims at it and attacks from state 7, as in
                    // state 6.
                    target = entity1 == null ? entity2 : entity1;
                    if (target != null && MathUtil.tick % 32 == 0 && (flags & 0x10) == 0) {
                        targetDistance = MathUtil.angleTo(target.x - x, target.y - y);
                        int dir = (targetDistance + 16) / 32 % 8;
                        if (animator.getTrack() != dir + 0x2c) {
                            animator.startTrack(dir + 0x2c, 1);
                        }
                        updateHitbox();
                        setState(7);
                    }
                }
                break;

            case 9: // '\t'
                // Moves to the next spawn point index and reloads the wait before returning to
                // state 2, which then loads that point.
                attrs[9] = spawn.nextIndex;
                attrs[10] = attrs[11];
                setAnim(28 + facing, -1);
                state = 2;
                break;

            // The animator is dropped, attrs[3] is zeroed, track 0x34 and an effect start, and
            // state 11 follows.
            case 10: // '\n'
                if (super.animator != null) {
                    super.animator = null;
                }
                attrs[3] = 0;
                media.startTrack(0x34, 5);
                Game.requestEffect(x, y, -1, false, false, false, 3);
                state = 11;
                break;

            case 11: // '\013'
                // attrs[12] counts frames from its current value, so the level ends when media
                // finishes or on the pass that takes the count above 5, whichever comes first.
                attrs[12]++;
                if (media.isFinished() || attrs[12] > 5) {
                    finishDeath();
                    Game.endLevel();
                }
                break;

            case 12: // '\f'
                // Restarts animation 0x34 and animator track 0x28 on every update while in this
                // state.
                setAnim(0x34, -1);
                animator.startTrack(0x28, -1);
                break;

            case 6: // '\006'
                // Every 32nd tick, with a target and without flag 0x10, the monster aims its
                // animator and hitbox at the target and attacks in state 7; otherwise coming
                // within 768 of the spawn point sends it to state 8.
                if (target != null && MathUtil.tick % 32 == 0 && (flags & 0x10) == 0) {
                    targetDistance = MathUtil.angleTo(target.x - x, target.y - y);
                    // The angle is rounded to eight sectors that select tracks 0x2c to 0x33; for
                    // example 200 gives (200 + 16) / 32 = 6 and track 0x32.
                    int dir = (targetDistance + 16) / 32 % 8;
                    if (animator.getTrack() != dir + 0x2c) {
                        animator.startTrack(dir + 0x2c, 1);
                    }
                    updateHitbox();
                    setState(7);
                } else if (isNear(spawn.posX, spawn.posY, 768)) {
                    setState(8);
                }
                break;

            case 7: // '\007'
            case 0xe: // '\016'
                Monster self = this;
                // Mode B: without a target it returns to state 2. With one, attrs[10] counts
                // shots, and on the pass that takes it above 7 the monster rests in 0xf instead.
                // Each shot aims at the target offset by 0x1400 in y, sets state 14 and, when the
                // sensor box has width, spawns a type 3 entity carrying the target's whole-unit
                // coordinates in attrs 15 and 16.
                if (Game.isModeB()) {
                    if (self.target == null) {
                        if (self.getFrame() != 5) {
                            self.setAnim(5, 1);
                        }
                        self.setState(2);
                    } else if (self.target != null) {
                        self.attrs[10]++;
                        if (self.attrs[10] > 7) {
                            self.setAnim(5, 1);
                            self.setState(0xf);
                            self.attrs[10] = 0;
                        } else {
                            self.targetDistance = MathUtil.angleTo(self.target.x - self.x, self.target.y - self.y + 0x1400);
                            int frameIndex = MathUtil.absAngle(self.targetDistance);
                            // (a + 15) / 30 picks one of Player2.moveFrames: an absolute angle of
                            // 45 gives 60 / 30 = 2.
                            frameIndex = (frameIndex + 15) / 30;
                            self.setAnim(Player2.moveFrames[frameIndex], -1);
                            self.setState(14);
                            Entity.phase = 2;
                            self.updateSensors(2);
                            if (hasMovement(self.hitbox)) {
                                Entity entity8 = Game.spawnEntity(3, self.targetDistance, self.hitbox[0], self.hitbox[1], self.layer, self.x, self.y, false, 0);
                                if (entity8 != null) {
                                    entity8.attrs[15] = self.target.x >> 8;
                                    entity8.attrs[16] = self.target.y >> 8;
                                    self.setGoal(self.hitbox[0], self.hitbox[1]);
                                }
                            }
                        }
                    }
                } else if (Game.isModeA()) {
                    Monster entity7 = self;
                    if ((entity7.flags & 0x10) != 0) {
                        // cos and sin scaled by 3 and shifted right by 8 give the per-frame scroll
                        // step along heading.
                        int dx = 3 * MathUtil.cosOf(entity7.heading);
                        int dy = 3 * MathUtil.sinOf(entity7.heading);
                        Game.scrollX += dx >> 8;
                        Game.scrollY += dy >> 8;
                    }
                    entity7 = self;
                    if (entity7.isNear(entity7.spawn.posX, entity7.spawn.posY, 768)) {
                        entity7.setState(8);
                    }
                    entity7 = self;
                    // When the aim animation ends the monster returns to state 8 if it came from
                    // there, otherwise to state 6, restarting its walk animations.
                    if (entity7.animator.isFinished()) {
                        if (entity7.prevState == 8) {
                            entity7.setState(entity7.prevState);
                            entity7.setAnim(0x1c + entity7.facing, -1);
                            entity7.animator.startTrack(0x24 + entity7.facing, -1);
                        } else {
                            entity7.setState(6);
                            entity7.setAnim(0x1c + entity7.facing, -1);
                            entity7.animator.startTrack(0x24 + entity7.facing, -1);
                        }
                    }
                    entity7 = self;
                    // Fires at most one shot per attack: moved is cleared in states 2 and 8 and
                    // set here. The shot also needs a box with width and a tick divisible by 3,
                    // and a missing target is filled from the spawn point's links first.
                    if ((entity7.flags & 0x10) == 0 && hasMovement(entity7.hitbox) && MathUtil.tick % 3 == 0 && !entity7.moved) {
                        entity7.moved = true;
                        if (entity7.spawn != null && entity7.target == null) {
                            if (entity7.spawn.prevX != -1) {
                                entity7.target = Game.findById(entity7.spawn.prevX);
                            } else if (entity7.spawn.prevY != -1) {
                                entity7.target = Game.findById(entity7.spawn.prevY);
                            }
                            if (entity7.target != null) {
                                entity7.targetDistance = MathUtil.angleTo(entity7.target.x - entity7.x, entity7.target.y - entity7.y);
                            }
                        }
                        // The type 0x17 entity starts at the sensor box corner; it gets the
                        // target's whole-unit coordinates when the target is under 40 away, and
                        // otherwise only when randomBetween(1, 4) returns 2.
                        Entity entity9 = Game.spawnEntity(0x17, entity7.targetDistance, entity7.hitbox[0], entity7.hitbox[1], entity7.layer, entity7.hitbox[0], entity7.hitbox[1], false, 0);
                        if (entity9 != null && entity7.target != null) {
                            int dist = Game.distanceBetween(entity7, entity7.target);
                            if (dist < 40) {
                                entity9.attrs[15] = entity7.target.x >> 8;
                                entity9.attrs[16] = entity7.target.y >> 8;
                            } else if (MathUtil.randomBetween(1, 4) == 2) {
                                entity9.attrs[15] = entity7.target.x >> 8;
                                entity9.attrs[16] = entity7.target.y >> 8;
                            }
                        }
                    }
                }
                break;

            case 16: // '\020'
                if (timeline != null) {
                    setState(1);
                }
                break;

            case 17: // '\021'
                // Like mode B shooting, but a type 3 entity is spawned on every update whose
                // sensor box is non-empty, until the media ends and the monster returns to state
                // 2.
                if (media.isFinished()) {
                    setState(2);
                } else {
                    updateSensors(2);
                    if ((hitbox[1] != 0 || hitbox[3] != 0 || hitbox[0] != 0 || hitbox[2] != 0) && target != null) {
                        targetDistance = MathUtil.angleTo(target.x - x, target.y - y + 0x1400);
                        int frameIndex = MathUtil.absAngle(targetDistance);
                        frameIndex = (frameIndex + 15) / 30;
                        setAnim(Player2.moveFrames[frameIndex], -1);
                        Entity entity4 = Game.spawnEntity(3, targetDistance, hitbox[0], hitbox[1], layer, x, y, false, 0);
                        if (entity4 != null) {
                            entity4.attrs[15] = target.x >> 8;
                            entity4.attrs[16] = target.y >> 8;
                            setGoal(hitbox[0], hitbox[1]);
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Builds a fresh box from the animator's current track through computeBox, moves it by the
     * whole-unit position, turns the last two slots into far edges and scales all four back by
     * 256. With x = 0x1400 (20) and slots 0 and 2 of 3 and 8, the left edge becomes 23 and the
     * right 31, stored as 5888 and 7936.
     */
    private void updateHitbox() {
        hitbox = new int[4];
        animator.getSequence().computeBox(animator.getTrack(), 1, 2, hitbox, 0);
        hitbox[0] += x >> 8;
        hitbox[1] += y >> 8;
        hitbox[2] += hitbox[0];
        hitbox[3] += hitbox[1];
        hitbox[0] = hitbox[0] << 8;
        hitbox[1] = hitbox[1] << 8;
        hitbox[2] = hitbox[2] << 8;
        hitbox[3] = hitbox[3] << 8;
    }

    /**
     * True when the box's first and third values differ, meaning its left and right edges are not
     * the same.
     */
    static boolean hasMovement(int box[]) {
        return box[0] != box[2];
    }

}
