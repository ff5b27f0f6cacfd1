/**
 * A single entity in the game world, with position, animation state, combat
 * stats and AI behaviour.
 */
class Actor
{
    /** Shared waypoint pool; the used part ends at the first null entry. */
    public static Waypoint[] spawnHeap = new Waypoint[500];
    public static int spawnHeapSize = 0;

    // ---- Actor State ----
    /** Current action id. */
    int state;
    int direction;
    int element;
    /** Actor type index. */
    int type;
    int posX;
    int posY;
    int health;
    private int mode;
    int deltaX;
    int frame;
    int count;
    int flags;
    /** Stats and settings, indexed by slot. */
    int[] stats;
    int[] hitBox;
    /** Box as [x1, y1, x2, y2]; the first two entries are also used as an effect position. */
    int[] collisionBox;
    int[] extraData;
    int stateTimer;
    private Animation2 animation2;
    private static boolean sharedFlag = false;
    int ownerId;
    Actor leader;
    Actor lockedTarget;
    Actor target;
    private Actor partner;
    int[] tileData;
    int tempIndex = -1;
    private static short[] scratch = new short[200];
    private boolean tokenEquipped;
    public static int counter = 0;
    public static int total = 0;
    static boolean globalPause = false;
    static boolean globalActive = true;
    static boolean delaySecondary = false;
    /** Waypoint this actor has claimed. */
    Waypoint waypoint;
    private Actor target3;
    static int aggroOverride = 0;
    public static int[] primaryTable;
    public static boolean defaultFlag = true;
    public static int[] secondaryTable;
    /** Next node of the route being walked, or null when there is none. */
    public Waypoint currentWaypoint;


    // ===========================================================================
    // Main AI behavior
    // ===========================================================================
    /** Chooses the next action once the current one has ended. */
    final void updateAi2() {
        Actor entity;
        stopMoving();
        stats[9] = 0;
        lockedTarget = null;

        // stats[13] is looked up only when positive, and only in state 14. The flags are cleared
        // on that actor.
        if (state == 14 && stats[13] > 0 && (entity = Game.getActor(stats[13])) != null) {
            entity.clearFlags();
        }

        switch (stats[19]) {
            case 25:
                finishMove();
                break;
            case 34:
                stats[9] = 0;
                startAction(80, 1);
                setAction(40);
                break;
            case 39:
                startAction(40, 1);
                setAction(23);
                break;
            default:
                // mainRoll drives both phases. Phase 2 splits it at 15, 33 and 66.
                int mainRoll = MathUtil.randomInt(0, 100);
                // Phase 1: choose combat state
                if (isAttacking()) {
                    if (!Game.isPlayerReady())
                        stateTimer = 20;
                    startAction(122, 1);
                } else if (isHurt() && stats[21] < 0) {
                    playAnimation(44, 1);
                    Game.spawnEffect(collisionBox[0], collisionBox[1], false, 8);
                    Game.showMarker(collisionBox[0], collisionBox[1], 31, 14);
                } else if (isRetreating() || isSleeping()) {
                    startAction(194, 1);
                } else if (isWaiting()) {
                    startAction(195, 1);
                } else if (!(Game.player.mode != 0 || hasSpecialFlag())
                        && (Game.player.target == null || Game.player.target.type != 6)) {
                    startAction(40, 1);
                    setAction(23);
                    // This break leaves the switch, so phase 2 and setAction(12) are skipped. The
                    // release of the held entity below still runs.
                    break;
                }

                // Phase 2: random follow-up action
                if (delaySecondary && mainRoll > 15) {
                    if (!(isRetreating() || isSleeping())) {
                        if (isWaiting())
                            startAction(195, 1);
                        else if (!isAttacking()) {
                            startAction(100, 1);
                        }
                    } else {
                        startAction(194, 1);
                    }
                    // The bonus runs only with delaySecondary and a roll above 15. It also needs
                    // player mode 1, a state other than 14, and stats[47] of 0. It adds one to
                    // item slot 9, item total 1 and the player's stats[21].
                    if ((delaySecondary || !Config.debugMode)
                            && Game.player.mode == 1
                            && state != 14
                            && stats[47] == 0) {
                        Game.eventTimer = 20;
                        Game.itemValue[9] = 120;
                        Game.itemRate[9] = 12;
                        Game.itemTarget[9] = 10;
                        Game.itemCount[9]++;
                        Game.itemFlag[9] = 5;
                        Game.itemTotals[1] = Game.itemTotals[1] + 1;
                        Game.player.stats[21] = Game.player.stats[21] + 1;
                        Game.playSound(31);
                    }
                } else if (mainRoll > 33 && mainRoll <= 66 && !isAttacking() && !isRetreating() && !isSleeping()) {
                    if (isWaiting()) {
                        startAction(195, 1);
                    } else if (shouldFlankRight()) {
                        startAction(92, 1);
                    } else {
                        startAction(24, 1);
                    }
                } else if (mainRoll > 66 && mainRoll <= 100 && !isAttacking() && !isRetreating() && !isSleeping()) {
                    if (isWaiting()) {
                        startAction(195, 1);
                    } else {
                        startAction(103, 1);
                    }
                } else if (!isAttacking() && !isRetreating() && !isSleeping()) {
                    if (isWaiting()) {
                        startAction(195, 1);
                    } else if (shouldFlankRight()) {
                        startAction(68, 1);
                    } else {
                        startAction(24, 1);
                    }
                }
                setAction(12);
                break;
        }

        // Release the held entity
        if (target == null) {
            // With no target, the actor id in stats[18] is used.
            target = Game.getActor(stats[18]);
        }
        // Only a type 6 target is released. It restarts its stats[1] action and takes back bit 0
        // of stats[11] into its flags.
        if (target != null && target.type == 6) {
            target.state = 0;
            target.startAction(target.stats[1], -1);
            target.flags |= target.stats[11] & 1;
        }
        // target is always null when this method returns.
        target = null;
    }

    // ===========================================================================
    // Should Flank Right
    // ===========================================================================
    /**
     * Looks for blocking tiles up to two tiles to the left and right of this
     * actor and compares the results, taking the facing direction into account.
     */
    private boolean shouldFlankRight() {
        // These are tile coordinates: shift off 8 bits, then divide by the tile size of 20. For
        // example, posX 51200 gives 200 and then tile 10.
        int tx = posX >> 8;
        int tx2 = tx / 20;
        int ty = posY >> 8;
        int ty2 = ty / 20;
        int leftDir = 0;
        int rightDir = 0;
        int k = 1;
        while (k <= 2) {
            // Keeps the farthest blocking tile within two tiles. The value is 0 when there is
            // none.
            int tile = Game.getTile(tx2 - k, ty2);
            if (isBlockingTile(tile)) {
                leftDir = k;
            }
            k++;
        }
        k = 1;
        while (k <= 2) {
            int tile = Game.getTile(tx2 + k, ty2);
            if (isBlockingTile(tile)) {
                rightDir = k;
            }
            k++;
        }
        // The two sides use opposite tests. A left-facing actor returns true also when both sides
        // are clear (0 <= 0).
        if (!isLeftFacing()) {
            return leftDir > rightDir;
        } else {
            return leftDir <= rightDir;
        }
    }

    // ===========================================================================
    // Is Docked
    // ===========================================================================
    /** @return true if stats[2] has bit 1 set and the player is in state 3 or 4 */
    private boolean isDocked() {
        return (stats[2] & 2) != 0 && (Game.player.state == 4 || Game.player.state == 3);
    }

    // ===========================================================================
    // Find Best Target
    // ===========================================================================
    /**
     * Claims the nearest free waypoint this actor can attack from and heads
     * for it. When docked and not forced, only follows target3.
     *
     * @param ignoreStuck if false while docked, only keep following target3
     * @return true while heading for a newly claimed waypoint
     */
    private boolean findBestTarget(boolean ignoreStuck) {
        boolean docked = isDocked();
        boolean searching = false;
        // When docked and not forced, nothing is claimed and the method always returns false.
        if (!ignoreStuck && docked) {
            if (target3 != null) {
                moveAlongPath(target3.posX, target3.posY, 1280);
            }
        } else {
            if (docked) {
                // Find nearest free waypoint
                Actor self = this;
                int bestIdx = -1;
                int bestDist = -1;
                Waypoint selfPt = new Waypoint(self.posX, self.posY);
                int k = 0;
                // A waypoint qualifies only if its status is 0, it is free (ownerId -1) or already
                // ours, and it can be attacked from. The scan stops at the first null entry.
                while (k < spawnHeap.length && spawnHeap[k] != null) {
                    if (spawnHeap[k].status == 0
                            && (spawnHeap[k].ownerId == -1 || spawnHeap[k].ownerId == self.ownerId)
                            && self.canAttack(spawnHeap[k].x, spawnHeap[k].y)) {
                        Waypoint candidate = spawnHeap[k];
                        Waypoint ref = selfPt;
                        // tileDistance is shifted up by 8 before comparing. The limit of 40960
                        // below is 160 in tile units, which is eight tiles of 20.
                        int dist = Game.tileDistance(candidate.x, candidate.y, ref.x, ref.y) << 8;
                        if (bestDist == -1) {
                            bestDist = dist;
                            bestIdx = k;
                        }
                        // The comparison is strict, so on equal distance the earlier pool entry is
                        // kept.
                        if (bestDist > dist) {
                            bestDist = dist;
                            bestIdx = k;
                        }
                    }
                    k++;
                }
                // The search runs only while docked. With no candidate within eight tiles,
                // waypoint becomes null and the actor falls back to action 1.
                waypoint = (bestIdx != -1 && bestDist <= 40960) ? spawnHeap[bestIdx] : null;
            } else {
                waypoint = null;
            }
            if (waypoint == null) {
                setAction(1);
            } else {
                // The waypoint is claimed before the first move, so other actors skip it even on
                // the call where it is reached.
                waypoint.ownerId = ownerId;  // Claim this waypoint
                searching = true;
                startAction(2, -1);
                faceToward(waypoint.x, waypoint.y);
                // If the waypoint is reached on this call, the actor turns toward target3 (or the
                // player) and sets stats[22] for isStuck. The method then returns false.
                if (moveAlongPath(waypoint.x, waypoint.y, 1280)) {
                    startAction(adjustForDirection(5, distanceToTarget()), 1);
                    setAction(17);
                    stats[22] = 1;
                    searching = false;
                }
            }
        }
        return searching;
    }

    // ===========================================================================
    // Is Stuck
    // ===========================================================================
    /** @return true if stats[22] is 1, as set on reaching a claimed waypoint. */
    private boolean isStuck() {
        return stats[22] == 1;
    }

    // ===========================================================================
    // Set Action
    // ===========================================================================
    /**
     * Set the actor action, with the side effects some transitions have.
     *
     * @param actionId
     */
    private void setAction(int actionId) {
        int actionToSet = actionId;
        Actor self = this;
        // Leaving cover, the sound for 22 and dropping the target run before the same-state check,
        // so they also happen on repeated calls.
        if ((this.state == 68 || self.state == 69
                || self.state == 66 || self.state == 65
                || self.state == 64)
                && actionToSet == 24) {
            leaveCover();
            Game.player.needsUpdate = true;
            Game.player.needsRedraw = true;
        }
        // While the game is paused, action 6 is replaced by 80 before anything else uses it.
        if (Game.isPaused() && actionToSet == 6) {
            actionToSet = 80;
        }
        if (actionToSet == 22) {
            Game.playSound(22);
            stopMoving();
        }
        // The held target is dropped only for a flying actor with a leader. This happens on action
        // 1, or on action 8 when the hit box is near the trail.
        if ((actionToSet == 1
                || (Game.isNearTrail(hitBox, Game.trailLength)
                && actionToSet == 8))
                && isFlying()
                && leader != null) {
            dropTarget();
        }
        // The sounds below play only on a real state change.
        if (state == actionToSet)
            return;  // Already in this state
        state = actionToSet;

        if (type != 21
                && actionToSet == 23) {
            Game.playSound(22);
        }

        if (type == 21
                && state == 9) {
            Game.playSound(18);
        }
    }

    // ===========================================================================
    // Choose Stance
    // ===========================================================================
    /** Sets the sub-state mode (stats[16]) from the current condition. */
    private void chooseStance() {
        // The checks run in priority order, and the first match sets stats[16].
        if (isCharging()) {
            stats[16] = 10;
            return;
        }
        if (isSummoned()) {
            stats[16] = 30;
            stats[17] = 40;
            // Invulnerable summoned actors also have stats[20] and stats[26] zeroed and stats[27]
            // set to 30.
            if (isInvulnerable()) {
                stats[20] = 0;
                stats[26] = 0;
                stats[27] = 30;
            }
            return;
        }

        if (stats[29] == 1) {
            stats[16] = 1;
            return;
        }
        if ((stats[2] & 2) == 2) {
            stats[16] = 8;
            return;
        }
        // A stats[40] value other than -1 wins over the pause check. The default of 3 applies only
        // when stats[40] is -1 and the game is not paused.
        if (stats[40] != -1) {
            stats[16] = stats[40];
        } else {
            if (Game.isPaused()) {
                stats[16] = 1;
                return;
            }
            // Default mode
            stats[16] = 3;
        }
    }

    // ===========================================================================
    // Distance To Target
    // ===========================================================================
    /**
     * Angle from this actor to target3, or to the player when there is none.
     *
     * @return angle (0-255) to the target
     */
    private int distanceToTarget() {
        int dx, dy;
        if (target3 != null) {
            dx = target3.posX - posX;
            dy = target3.posY - posY;
        } else {
            dx = Game.player.posX - posX;
            dy = Game.player.posY - posY;
        }
        return MathUtil.angleOf(dx, dy);
    }

    // ===========================================================================
    // Angle To Frame
    // ===========================================================================
    /**
     * Map an angle (0-255) to a sprite frame.
     *
     * @param angle
     */
    private static int angleToFrame(int angle) {
        int frame = 64;
        // Exactly 64 and exactly 192 have their own frames (62 and 63). Angles strictly between
        // them give 71, and all others, including negative ones, give 64.
        if (angle >= 0 && angle < 64 || angle > 192) {
            frame = 64;
        }
        if (angle > 64 && angle < 192) {
            frame = 71;
        }
        if (angle == 64) {
            frame = 62;
        } else if (angle == 192) {
            frame = 63;
        }
        return frame;
    }

    // ===========================================================================
    // Adjust For Direction
    // ===========================================================================
    /**
     * Pick one of seven directional variants of a base action from an angle.
     * @param baseAction  the base animation action number
     * @param angle    angle from MathUtil.angleOf (0–255)
     * @return         the adjusted action number, or 0 if no range matched
     */
    private int adjustForDirection(int baseAction, int angle) {
        // Shared boundaries go to the earlier branch, so 202 gives baseAction and not +1. Angles
        // mirrored about the 64–192 axis give the same variant: 32 and 96 both give +4, and 0 and
        // 128 both give +3. The variant therefore carries no left/right information.
        if (angle >= 181 && angle <= 202) {
            return baseAction;
        } else if ((angle >= 202 && angle <= 224) || (angle >= 160 && angle <= 181)) {
            return baseAction + 1;
        } else if ((angle >= 224 && angle <= 245) || (angle >= 138 && angle <= 160)) {
            return baseAction + 2;
        } else if (angle >= 245 || (angle >= 117 && angle <= 138)) {
            return baseAction + 3;
        } else if (angle <= 10) {
            return baseAction + 3;
        } else if ((angle >= 10 && angle <= 32) || (angle >= 96 && angle <= 117)) {
            return baseAction + 4;
        } else if ((angle >= 32 && angle <= 53) || (angle >= 74 && angle <= 96)) {
            return baseAction + 5;
        } else if (angle >= 53 && angle <= 74) {
            return baseAction + 6;
        } else {
            // No range matched: only update the facing
            if (angle >= 64 && angle <= 192) {
                setFacing(true);
            } else {
                setFacing(false);
            }
            return 0;
        }
    }

    // ===========================================================================
    // Find Waypoint By ID
    // ===========================================================================
    /**
     * Look up a waypoint in the shared pool by its id.
     *
     * @param actorId the id to look up
     * @return the matching waypoint, or null if the id is negative or not found
     */
    public static Waypoint findUnitById(int actorId) {
        if (actorId < 0)
            return null;
        for (int k = 0; k < spawnHeap.length; k++) {
            // The pool is scanned only up to its first null entry.
            if (spawnHeap[k] == null)
                break;
            if (spawnHeap[k].id != actorId)
                continue;
            return spawnHeap[k];
        }
        return null;
    }

    // ===========================================================================
    // Move Along Path
    // ===========================================================================
    /**
     * Walk toward a position, building a tile route first when there is none.
     *
     * @return true once the position or the end of the route is reached
     */
    private boolean moveAlongPath(int targetX, int targetY, int speed) {
        int x;
        // A nonzero maxDistance on the claimed waypoint replaces the given speed. This applies
        // even when the call is following target3.
        if ((x = waypoint != null ? waypoint.maxDistance : 0) != 0) {
            speed = x;
        }
        // Arrival is tested in shifted units. With the usual speed of 1280 the actor counts as
        // arrived within 1280 >> 8 = 5 units, a quarter of a 20-unit tile.
        if (Game.tileDistance(posX, posY, targetX, targetY) <= speed >> 8) {
            clearRoute();
            return true;
        }
        if (currentWaypoint == null) {
            int myX = posX;
            int myY = posY;
            int goalX = targetX;
            int goalY = targetY;
            Actor self = this;
            new StringBuffer().append("Get a Path:").append(self.ownerId);
            self.clearRoute();
            int dist;
            // A route is built only when the goal is at least one tile (20) away. For a closer
            // goal no node is created, so the code below reports arrival without moving.
            if ((dist = Game.tileDistance(myX, myY, goalX, goalY)) >= 20) {
                // The first node is the actor's own position. The appended nodes are linked after
                // it through appendWaypoint.
                self.currentWaypoint = new Waypoint(myX, myY);
                Waypoint root = self.currentWaypoint;
                int stepX = 0;
                int stepY = 0;
                boolean upOpen = true;
                boolean downOpen = true;
                boolean leftOpen = true;
                boolean rightOpen = true;
                // Step toward the goal one tile (5120) at a time, detouring around blocked tiles
                while (dist >= 20 && (leftOpen || rightOpen || upOpen || downOpen)) {
                    int dx = goalX - myX;
                    int dy = goalY - myY;
                    // Each axis takes a full-tile step of 5120 (20 << 8) toward the goal only
                    // while at least a tile remains on that axis. Both axes can step at once,
                    // which gives a diagonal.
                    if (MathUtil.abs(dx) < 5120) {
                        stepX = 0;
                    } else if (dx < 0) {
                        stepX = -5120;
                    } else if (dx > 0) {
                        stepX = 5120;
                    }
                    if (MathUtil.abs(dy) < 5120) {
                        stepY = 0;
                    } else if (dy < 0) {
                        stepY = -5120;
                    } else if (dy > 0) {
                        stepY = 5120;
                    }
                    // Both axes are within one tile, so there is nothing left to step.
                    if (stepX == 0 && stepY == 0) {
                        if (self.currentWaypoint.next == null) {}
                        break;
                    }
                    // Go straight while possible
                    boolean reachable = false;
                    // The walk continues along the step while isTileBlocked reports true for the
                    // next tile. The last position reached becomes a route node.
                    while (isTileBlocked(myX + stepX, myY + stepY) && dist >= 20) {
                        myX += stepX;
                        myY += stepY;
                        reachable = true;
                        dist = Game.tileDistance(myX, myY, goalX, goalY);
                        dx = goalX - myX;
                        dy = goalY - myY;
                        // The run stops as soon as a stepping axis comes within a tile of the
                        // goal, so that the step can be recomputed.
                        if (stepX != 0 && MathUtil.abs(dx) < 5120 || stepY != 0 && MathUtil.abs(dy) < 5120) {
                            break;
                        }
                    }
                    if (reachable) {
                        appendWaypoint(root, myX, myY);
                        if (self.isRouteTooLong()) {
                            break;
                        }
                        // One axis has run out, so the loop restarts to pick a new step before any
                        // detour search.
                        if (stepX != 0 && MathUtil.abs(dx) < 5120 || stepY != 0 && MathUtil.abs(dy) < 5120) {
                            continue;
                        }
                    }
                    // Look left and right for a column that lets us advance vertically
                    boolean sideFound = false;
                    // The sideways search runs only when the tile one stepY ahead gives false from
                    // isTileBlocked. Otherwise both sides start closed.
                    rightOpen = leftOpen = !isTileBlocked(myX, myY + stepY);
                    // The side search favours the left unless the goal lies to the right (stepX >
                    // 0).
                    boolean preferLeft = leftOpen && stepX <= 0;
                    int sideSteps = 0;
                    int leftGap = 0;
                    int rightGap = 0;
                    while (dist >= 20 && (leftOpen || rightOpen)) {
                        sideSteps++;
                        if (leftOpen && leftGap == 0) {
                            if (!isTileBlocked(myX - sideSteps * 5120, myY)) {
                                leftOpen = false;
                            }
                            // A gap on the preferred side is taken at once. A gap on the other
                            // side is only recorded.
                            if (leftOpen && isTileBlocked(myX - sideSteps * 5120, myY + stepY)) {
                                if (preferLeft) {
                                    rightOpen = false;
                                    sideFound = true;
                                    break;
                                }
                                leftGap = sideSteps;
                            }
                        } else if (sideSteps >= 8 && leftGap != 0) {
                            rightOpen = false;
                            sideFound = true;
                            break;
                        }
                        if (rightOpen && rightGap == 0) {
                            if (!isTileBlocked(myX + sideSteps * 5120, myY)) {
                                rightOpen = false;
                            }
                            if (rightOpen && isTileBlocked(myX + sideSteps * 5120, myY + stepY)) {
                                if (!preferLeft) {
                                    leftOpen = false;
                                    sideFound = true;
                                    break;
                                }
                                rightGap = sideSteps;
                            }
                        } else if (sideSteps >= 8 && rightGap != 0) {
                            leftOpen = false;
                            sideFound = true;
                            break;
                        }
                        if (!leftOpen && !rightOpen) {
                            break;
                        }
                        if (leftOpen && !rightOpen) {
                            // While one side is still open, dist tracks the candidate cell one row
                            // ahead. The scan therefore stops when that cell is within a tile of
                            // the goal.
                            dist = Game.tileDistance(myX - sideSteps * 5120, myY + stepY, goalX, goalY);
                            continue;
                        }
                        if (!leftOpen && rightOpen) {
                            dist = Game.tileDistance(myX + sideSteps * 5120, myY + stepY, goalX, goalY);
                        }
                    }
                    // The actor walks sideways to one column short of the gap, then moves
                    // diagonally into it. For a gap three tiles left it makes two 5120 steps to x
                    // - 10240 and adds a node there. The last node is at (x - 15360, y + stepY).
                    if (sideFound) {
                        boolean moved = false;
                        if (leftOpen) {
                            if (leftGap != 0) {
                                sideSteps = leftGap;
                            }
                            while (sideSteps > 1) {
                                sideSteps--;
                                myX -= 5120;
                                moved = true;
                            }
                            if (moved) {
                                appendWaypoint(root, myX, myY);
                            }
                            myX -= 5120;
                            myY += stepY;
                            appendWaypoint(root, myX, myY);
                            if (self.isRouteTooLong()) {
                                break;
                            }
                            continue;
                        }
                        if (rightOpen) {
                            if (rightGap != 0) {
                                sideSteps = rightGap;
                            }
                            while (sideSteps > 1) {
                                sideSteps--;
                                myX += 5120;
                                moved = true;
                            }
                            if (moved) {
                                appendWaypoint(root, myX, myY);
                            }
                            myX += 5120;
                            myY += stepY;
                            appendWaypoint(root, myX, myY);
                            if (self.isRouteTooLong()) {
                                break;
                            }
                        }
                        continue;
                    }
                    // Look up and down for a row that lets us advance horizontally
                    boolean altFound = false;
                    upOpen = true;
                    downOpen = true;
                    // The vertical search favours up when stepY is zero or negative. It mirrors
                    // the sideways search, with rows in place of columns.
                    boolean preferUp = stepY <= 0;
                    int altSteps = 0;
                    int upGap = 0;
                    int downGap = 0;
                    while (dist >= 20 && (upOpen || downOpen)) {
                        altSteps++;
                        if (upOpen && upGap == 0) {
                            if (!isTileBlocked(myX, myY - altSteps * 5120)) {
                                upOpen = false;
                            }
                            if (upOpen && isTileBlocked(myX + stepX, myY - altSteps * 5120)) {
                                if (preferUp) {
                                    downOpen = false;
                                    altFound = true;
                                    break;
                                }
                                upGap = altSteps;
                            }
                        } else if (altSteps >= 8 && upGap != 0) {
                            downOpen = false;
                            altFound = true;
                            break;
                        }
                        if (downOpen && downGap == 0) {
                            if (!isTileBlocked(myX, myY + altSteps * 5120)) {
                                downOpen = false;
                            }
                            if (downOpen && isTileBlocked(myX + stepX, myY + altSteps * 5120)) {
                                if (!preferUp) {
                                    upOpen = false;
                                    altFound = true;
                                    break;
                                }
                                downGap = altSteps;
                            }
                        } else if (altSteps >= 8 && downGap != 0) {
                            upOpen = false;
                            altFound = true;
                            break;
                        }
                        if (!upOpen && !downOpen) {
                            break;
                        }
                        if (upOpen && !downOpen) {
                            dist = Game.tileDistance(myX + stepX, myY - altSteps * 5120, goalX, goalY);
                            continue;
                        }
                        if (!upOpen && downOpen) {
                            dist = Game.tileDistance(myX + stepX, myY + altSteps * 5120, goalX, goalY);
                        }
                    }
                    // This step is the same as the sideways commit with the axes swapped. The
                    // actor moves to one row short of the gap, then diagonally by stepX and one
                    // row.
                    if (altFound) {
                        boolean moved = false;
                        if (upOpen) {
                            if (upGap != 0) {
                                altSteps = upGap;
                            }
                            while (altSteps > 1) {
                                altSteps--;
                                myY -= 5120;
                                moved = true;
                            }
                            if (moved) {
                                appendWaypoint(root, myX, myY);
                            }
                            myX += stepX;
                            myY -= 5120;
                            appendWaypoint(root, myX, myY);
                            if (self.isRouteTooLong()) {
                                break;
                            }
                            continue;
                        }
                        if (downOpen) {
                            if (downGap != 0) {
                                altSteps = downGap;
                            }
                            while (altSteps > 1) {
                                altSteps--;
                                myY += 5120;
                                moved = true;
                            }
                            if (moved) {
                                appendWaypoint(root, myX, myY);
                            }
                            myX += stepX;
                            myY += 5120;
                            appendWaypoint(root, myX, myY);
                            if (self.isRouteTooLong()) {
                                break;
                            }
                        }
                    }
                }
            }
        }
        int targetSpeed = speed;
        Actor self = this;
        boolean targetVisited;
        // The route is followed one node per call. Running out of nodes, or having none, clears
        // the route and counts as arrival.
        if (this.currentWaypoint == null) {
            targetVisited = true;
        } else {
            if (self.moveToward(self.currentWaypoint.x, self.currentWaypoint.y, targetSpeed)) {
                self.currentWaypoint = self.currentWaypoint.next;
            }
            targetVisited = self.currentWaypoint == null;
        }
        if (targetVisited) {
            clearRoute();
            return true;
        }
        return false;
    }

    // ===========================================================================
    // Face Toward
    // ===========================================================================
    /**
     * Turn the actor left or right toward a target position.
     *
     * @param tx target X
     * @param ty target Y
     */
    private void faceToward(int tx, int ty) {
        if (posX == tx && posY == ty)
            return;
        // A target straight above or below (dx of 0) still calls setFacing(true).
        int dx = posX - tx;
        if (dx < 0) {
            setFacing(false);
        } else {
            setFacing(true);
        }
    }

    // ===========================================================================
    // Overlaps Unit
    // ===========================================================================
    /**
     * Check if another actor's position lies in the area given by stats[5..8].
     *
     * @param other the actor to test against
     * @return true if the other actor is inside the area
     */
    private boolean overlapsUnit(Actor other) {
        // stats[5] and stats[6] are absolute here, and stats[7] and stats[8] are doubled. With
        // stats[5] = 100 and stats[7] = 30 the area spans x 100 to 160.
        return Game.inArea(other.posX, other.posY,
                stats[5],
                stats[6],
                stats[5] + ((stats[7]) << 1),
                stats[6] + ((stats[8]) << 1));
    }

    // ===========================================================================
    // Collide
    // ===========================================================================
    /**
     * Test a box [x1, y1, x2, y2] against this actor's box from stats[5..8],
     * taken relative to the actor's position while fleeing.
     *
     * @param boxA bounding box [x1, y1, x2, y2]
     * @return true if the two boxes overlap
     */
    private boolean collidesWithBox(int[] boxA) {
        // While fleeing, stats[5..8] are offsets from the actor's position and are not doubled.
        // Otherwise they are absolute.
        if (isFleeingState()) {
            return Game.boxesOverlap(boxA[0], boxA[1],
                    boxA[2], boxA[3],
                    posX + stats[5], posY + stats[6],
                    posX + stats[5] + stats[7],
                    posY + stats[6] + stats[8]);
        }
        return Game.boxesOverlap(boxA[0], boxA[1],
                boxA[2], boxA[3],
                stats[5], stats[6],
                stats[5] + stats[7],
                stats[6] + stats[8]);
    }

    // ===========================================================================
    // In Range
    // ===========================================================================
    /**
     * Check if the player is within this actor's aggro area around a position.
     * The area lies on the side the actor faces.
     *
     * @param tx X in world units
     * @param ty Y in world units
     * @return true if the player is inside the area and may be noticed
     */
    private boolean isInAggroRange(int tx, int ty) {
        // A hidden player or an unloaded game is never noticed, whatever the range.
        if (Game.player.hidden) {
            return false;
        }
        if (!Game.loaded) {
            return false;
        }
        int range;
        if (isWaiting()) {
            // The range is 40960 while waiting and 76800 otherwise. That is 160 or 300 after >> 8,
            // which is eight or fifteen tiles.
            range = 40960;
        } else {
            range = 76800;
        }
        // The area spans range on both sides vertically but only one side horizontally. It is to
        // the left of (tx, ty) when facing left and to the right otherwise.
        if (isLeftFacing()) {
            if (Game.inArea(Game.player.posX, Game.player.posY, tx - range, ty - range,
                    tx, ty + range)) {
                // A nonzero aggroOverride or a player at exactly 12800 health is always noticed
                // inside the area.
                if (aggroOverride != 0) {
                    return true;
                } else if (Game.player.health != 12800) {
                    // In other cases the player's tileData[8] decides. It must be 7 when facing
                    // left, 6 when facing right, 5 when the player's posY is not greater than
                    // ours, or 4 when it is greater.
                    int playerState = Game.player.tileData[8];
                    if (playerState == 7) {
                        return true;
                    } else if (posY - Game.player.posY >= 0) {
                        if (playerState == 5) {
                            return true;
                        }
                    } else if (playerState == 4) {
                        return true;
                    }
                } else {
                    return true;
                }
            }
        } else if (Game.inArea(Game.player.posX, Game.player.posY, tx, ty - range,
                tx + range, ty + range)) {
            if (aggroOverride != 0) {
                return true;
            } else if (Game.player.health != 12800) {
                int playerState = Game.player.tileData[8];
                if (playerState == 6) {
                    return true;
                } else if (posY - Game.player.posY >= 0) {
                    if (playerState == 5) {
                        return true;
                    }
                } else if (playerState == 4) {
                    return true;
                }
            } else {
                return true;
            }
        }
        return false;
    }
}
