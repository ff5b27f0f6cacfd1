import javax.microedition.lcdui.Graphics;

class Actor
{
    
    /**
     * Fixed pool; only the first slotCount entries are scanned.
     */
    public static Waypoint[] waypoints = new Waypoint[500];
    public static int slotCount;
    int state;
    int timer;
    int delay;
    int type;
    int posX;
    int y;
    int health;
    int velX;
    int layer;
    int screenX;
    int drawY;
    int flags;
    int[] attributes;
    int[] bounds;
    int[] boundsBox;
    int[] attackBox;
    int actionIndex;
    int layer2;
    Animation2 animator;
    Animation2 overlaySprite;
    private Animation2 auxSprite;
    private static boolean paused;
    Animation ai;
    int ownerId;
    Cinematic aiController;
    Actor leader;
    Actor owner;
    private Actor owner2;
    int[] tileData;
    private Actor target2;
    int pendingAction = -1;
    private static short[] shortBuffer = new short[200];
    private boolean dirty3;
    public static int mode;
    public static int targetTileY;
    public static int hitCount;
    private static int[] cachedTiles;
    static int baseSpeed = 50;
    static boolean dirty;
    static int flags2 = 768;
    static int bonusTimer;
    Waypoint waypoint;
    private Actor target3;
    static int attackTimer;
    private static int baseDelay = 30;
    private static int[] blockedTypes = {81, 74, 73, 80};
    private static int waitTimer = 30;
    public static int[] animTable;
    public static boolean enabled3 = true;
    public static int[] angleTable;
    static int sharedValue;
    private int frameIndex;
    private static int sharedCounter;
    
    private void drawActor(Graphics graphics) {
        
        // Each base frame from sprites[34] is drawn before the animator, so it sits beneath the
        // actor.
        if(attributes[1] != 0 && Game.currentScene == null) {
            if(animator.getAnimationId() == 68 || animator.getAnimationId() == 69) {
                Game.sprites[34].drawFrame(graphics, 42, screenX, drawY, 1);
            } else if(animator.getAnimationId() == 53 || animator.getAnimationId() == 54) {
                Game.sprites[34].drawFrame(graphics, 42, screenX, drawY, 0);
            } else if(animator.getAnimationId() == 55) {
                Game.sprites[34].drawFrame(graphics, 43, screenX, drawY, 0);
            } else if(animator.getAnimationId() == 70) {
                Game.sprites[34].drawFrame(graphics, 43, screenX, drawY, 0);
            } else {
                Game.sprites[34].drawFrame(graphics, 31, screenX, drawY, 1);
            }
            
            // Variant 0 is swapped for 3 when variants are disabled.
            if(!Game.variantsEnabled && actionIndex == 0)
                animator.getSprite().setVariant(3);
            else
                animator.getSprite().setVariant(actionIndex);
            animator.setPosition(screenX, drawY);
            animator.draw();
        } else {
            if(Game.currentScene == null)
                animator.getSprite().setState(0);
            if(animator.getAnimationId() == 20 || animator.getAnimationId() == 28 || animator.getAnimationId() == 44) {
                Game.sprites[34].drawFrame(graphics, 33, screenX, drawY, 0);
            } else if(animator.getAnimationId() == 21 || animator.getAnimationId() == 29 || animator.getAnimationId() == 45) {
                Game.sprites[34].drawFrame(graphics, 34, screenX, drawY, 0);
            } else if(animator.getAnimationId() == 22 || animator.getAnimationId() == 30 || animator.getAnimationId() == 46) {
                Game.sprites[34].drawFrame(graphics, 35, screenX, drawY, 0);
            } else if(animator.getAnimationId() == 23 || animator.getAnimationId() == 31 || animator.getAnimationId() == 47) {
                Game.sprites[34].drawFrame(graphics, 36, screenX, drawY, 0);
            } else if(animator.getAnimationId() == 24 || animator.getAnimationId() == 32 || animator.getAnimationId() == 48) {
                Game.sprites[34].drawFrame(graphics, 37, screenX, drawY, 0);
            } else if(animator.getAnimationId() == 25 || animator.getAnimationId() == 33 || animator.getAnimationId() == 49) {
                Game.sprites[34].drawFrame(graphics, 38, screenX, drawY, 0);
            } else if(animator.getAnimationId() == 26 || animator.getAnimationId() == 34 || animator.getAnimationId() == 50) {
                Game.sprites[34].drawFrame(graphics, 39, screenX, drawY, 0);
            } else if(animator.getAnimationId() == 27 || animator.getAnimationId() == 35 || animator.getAnimationId() == 51) {
                Game.sprites[34].drawFrame(graphics, 40, screenX, drawY, 0);
            } else if(animator.getAnimationId() == 52) {
                Game.sprites[34].drawFrame(graphics, 41, screenX, drawY, 0);
            } else if(animator.getAnimationId() == 82 || animator.getAnimationId() == 83) {
                Game.sprites[34].drawFrame(graphics, 37, screenX, drawY, 0);
            }
            animator.getSprite().setVariant(actionIndex);
            animator.setPosition(screenX, drawY);
            if(!Game.variantsEnabled && actionIndex == 0) {
                animator.getSprite().setVariant(3);
            }
            animator.draw();
            if(state != 15) {
                if(overlaySprite == null) {
                    // Created on the first draw and reused afterwards.
                    overlaySprite = new Animation2(Game.sprites[32], screenX, drawY);
                }
                // Update position
                overlaySprite.setPosition(screenX, drawY);
                // Update and draw
                overlaySprite.draw();
            }
        }
        // attributes[14] drops by one per drawn frame, so it sets how many frames the indicator
        // stays up, 50 px above the actor.
        if(!Game.hideIndicators && attributes[14] > 0 && attributes[2] > 0) {
            drawIndicator(graphics, attributes[2], attributes[3], screenX, drawY - 50);
            // Reduce remaining display time
            attributes[14]--;
        }
    }
    
    private void setMode(int state) {
        // Saves the outgoing state in timer so resolveNextAction can return to it.
        timer = this.state;
        this.state = state;
    }
    
    private static boolean hasClearPath(int x1, int y1, int x2, int y2) {
        // Points within 20 of each other count as connected without sampling any tile.
        if(Game.distance(x1, y1, x2, y2) <= 20)
            return true;
        
        int dx = x2 - x1;
        int dy = y2 - y1;

        int steps;
        
        if(MathUtil.abs(dx) > MathUtil.abs(dy)) {
            // Positions carry 8 fractional bits and tiles are 20 wide, so this counts whole tiles
            // along x. For dx = 25600 (100 px), 25600 / 20 = 1280 and 1280 >> 8 = 5 steps of 20 px
            // each.
            steps = MathUtil.abs((dx / 20) >> 8);
            dx /= steps;
            dy /= steps;
            
            for(int i = 0; i < steps; i++) {
                x1 += dx;
                y1 += dy;

                // Each sample drops the fraction and divides by the tile size: x1 = 12800 is pixel
                // 50, which is tile column 2.
                if(!isWalkable(Game.getTile((x1 >> 8) / 20, (y1 >> 8) / 20)))
                    return false;
            }
        } else {
            // The +1 keeps steps at least one when dy spans less than a tile, so the divisions
            // below always have a nonzero divisor.
            steps = MathUtil.abs((dy / 20) >> 8) + 1;
            dx /= steps;
            dy /= steps;
            
            for(int i = 0; i < steps; i++) {
                x1 += dx;
                y1 += dy;

                if(!isWalkable(Game.getTile((x1 >> 8) / 20, (y1 >> 8) / 20)))
                    return false;
            }
        }
        return true;
    }
    
    private boolean isInvulnerable() {
        // Invulnerable
        if((attributes[2] & 0x400) != 0) {
            return true;
        }
        return false;
    }
    

    private boolean isRooted() { // immobilized
        if((attributes[2] & 0x100) != 0) {
            return true;
        }
        return false;
    }

    /**
     * True at half of attributes[30] or below, rounded down: with 31 the threshold is 15. The
     * player check uses horizontal distance only, since both y arguments are 0.
     */
    private boolean shouldRetreat() {
        // Check if low on HP
        if(attributes[9] <= (attributes[30] >> 1)) {
            return true;
        }
        
        // Check distance to player
        if(isSameSideAs(Game.player) && Game.distance(posX, 0, Game.player.posX, 0) <= 80) {
            return true;
        }
        return false;
    }

    final boolean isDying() {
        if(attributes[19] == 25) {
            return true;
        }
        return false;
    }

    private boolean isBlocked() {
        if((attributes[2] & 0x40) != 0) {
            return true;
        }
        return false;
    }
    
    private boolean matchesType(int id) {
        // Check IDs
        if(id != attributes[0]) {
            // True only when id equals attributes[0] and that value is 67 or 81.
            return false;
        }
        switch(attributes[0]) {
            case 67: {
                return true;
            } case 81: {
                return true;
            } default: {
                return false;
            }
        }
    }
    
    private boolean isSpecialAnim() {
        switch(animator.getAnimationId()) {
            case 24:
            case 25:
            case 26:
            case 40:
            case 41:
            case 50:
            case 57:
            case 58:
            case 60:
            case 61:
            case 62:
            case 63:
            case 68:
            case 69:
            case 73:
            case 74:
            case 77:
            case 78:
            case 79:
            case 80:
            case 81:
            case 82:
            case 83:
            case 84:
            case 85:
            case 86:
            case 87:
            case 88:
            case 92:
            case 94:
            case 95:
            case 96:
            case 97:
            case 98:
            case 99:
            case 100:
            case 101:
            case 123:
            case 210:
            case 211:
            case 212:
            case 213:
            case 214:
                return true;
            default:
                return false;
        }
    }


    private void markDone() {
        attributes[32] = 1; // Mark as done
        flags |= 4;
    }
    

    private boolean isHasted() {
        if((attributes[2] & 0x1000) != 0) {
            return true;
        }
        return false;
    }

    private boolean isShielded() {
        if((attributes[2] & 0x2000) != 0) {
            return true;
        }
        return false;
    }

    
    final boolean isAttacking() {
        if(attributes[29] == 4) {
            return true;
        }
        return false;
    }

    final boolean isCharging() {
        // Only for type 1
        if(type != 1) {
            return false;
        }
        if(attributes[29] == 5) {
            return true;
        }
        return false;
    }

    private boolean isCasting() {
        if(attributes[29] == 6) {
            return true;
        }
        return false;
    }

    private boolean hasActiveTarget() {
        if(waypoint != null && waypoint.status == 1) {
            return true;
        }
        return false;
    }
    
    final boolean isWaiting() {
        if(attributes[29] == 8) { // waiting
            return true;
        }
        return false;
    }

    final boolean isFlying() {
        if((attributes[2] & 0x200) != 0) {
            return true;
        }
        return false;
    }

    final boolean isPoisoned() {
        if((attributes[2] & 0x4000) != 0) {
            return true;
        }
        return false;
    }

    final boolean isRetreating() {
        if(attributes[29] == 9) { // retreating
            return true;
        }
        return false;
    }

    final boolean isSleeping() {
        if(attributes[29] == 11) { // sleeping
            return true;
        }
        return false;
    }

    private boolean isHurt() {
        if(attributes[29] == 12) { // hurt
            return true;
        }
        return false;
    }

    private boolean isDefending() {
        if(attributes[29] == 10) { // defending
            return true;
        }
        return false;
    }

    private boolean isArmored() {
        if((attributes[2] & 0x800) != 0) {
            return true;
        }
        return false;
    }

    private boolean isMelee() {
        if(attributes[1] == 6) { // is a melee unit
            return true;
        }
        return false;
    }

    private boolean isNearPlayer() {
        // Check vertical distance to the player
        if(MathUtil.abs(y - Game.player.y) <= 5120) {
            return true;
        }
        return false;
    }
    
    private boolean tryAttackOrSkill(boolean engaged) {
        // No skill while out of health or while the player would itself retreat. Also none when
        // the shared attackTimer is zero and combat is suspended.
        if(attributes[9] <= 0 || Game.player.shouldRetreat() || (attackTimer == 0 && isCombatSuspended())) {
            return false;
        }
        
        if(!Game.overlaps(bounds, Game.viewport)) {
            return false;
        }
        
        // Haste is checked before aggression, so an actor with both takes this branch. It needs
        // the target at least 60 away and attributes[34] no longer positive.
        if(isHasted() && attributes[34] <= 0 && engaged && target3 != null && Game.distance(posX, y, target3.posX, target3.y) >= 60) {
            // Stores the default animation and the current state for after the dash, which state
            // 43 runs. Returning true tells callers this turn is used.
            delay = getDefaultAnimation();
            timer = state;
            // Face towards target
            faceToward(target3.posX, target3.y);
            
            if(useAlternateJump()) {
                setAnimation(22, 1);
            } else {
                setAnimation(21, 1);
            }
            state = 43;
            return true;
        }
        if(isAggressive() && attributes[35] <= 0 && engaged && target3 != null && Game.distance(posX, y, target3.posX, target3.y) >= 80) {
            delay = getDefaultAnimation();
            timer = state;
            faceToward(target3.posX, target3.y);
            
            // Pick animation by direction to target
            int i = MathUtil.angle(target3.posX - posX, target3.y - y);
            // Angles from 138 to 245 pick 89 and 10 to 117 pick 91. Everything else, including 118
            // to 137 and above 245, picks 90.
            if(i >= 138 && i <= 245) {
                setAnimation(89, 1);
            } else {
                if(i >= 10 && i <= 117) {
                    setAnimation(91, 1);
                } else {
                    setAnimation(90, 1);
                }
            }
            state = 44;
            return true;
        }
        if(!engaged && isFleeingState()) {
            state = 15;
            return true;
        }
        return false;
    }
    
    private boolean isAggressive() {
        if(attributes[29] == 2) {
            return true;
        }
        return false;
    }

    final boolean isSummoned() {
        if(attributes[19] == 14) {
            return true;
        }
        return false;
    }

    private boolean isFleeingState() {
        if(attributes[29] == 3) { // fleeing
            return true;
        }
        return false;
    }
    
    private void chooseIdleAction() {
        // Check if summoned
        if(!isSummoned()) {
            // Get random value
            int i = MathUtil.random(0, 100);
            if(isAttacking()) {
                setAnimation(193, 1);
            } else if(isSleeping() || isRetreating()) {
                // waitTimer is static, so this clears it for every actor.
                waitTimer = 0;
                setAnimation(190, 1);
            } else if(isWaiting()) {
                setAnimation(191, 1);
            } else if(i <= 50) {
                setAnimation(15, 1);
            } else {
                setAnimation(93, 1);
            }
        }
    }
    
    private void queueAction(int action, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6) {
        // Check if visible
        if(!Game.overlaps(boundsBox, Game.viewport)) {
            return;
        }
        // Check if waiting
        if(isWaiting()) {
            // Waiting actors always fire kind 14 aimed by facing, whatever action was passed.
            Game.spawnDirectedProjectile(14, arg1, arg2, arg3, arg4, arg5, arg6, false, 0, 10, isLeftFacing()?1:0);
        } else {
            Game.spawnProjectile(action, arg1, arg2, arg3, arg4, arg5, arg6, false, 0);
        }
    }
    
    /**
     * Facing values other than 4 to 7 never allow targeting. Facing 6 accepts the wrapped range
     * outside 35 to 175.
     */
    public static boolean canTargetAt(Actor unit, int angle) {
                // Get facing
                int i = unit.getFacing();
                // Default
                boolean flag = false;

                // Check direction
                if(i == 5) {
                    if((angle >= 140) && (angle <= 280)) {
                        flag = true;
                    }
                } else if(i == 6) {
                    if((angle < 35) || (angle > 175)) {
                        flag = true;
                    }
                } else if(i == 7) {
                    if((angle >= 35) && (angle <= 175)) {
                        flag = true;
                    }
                } else if(i == 4) {
                    if((angle >= 0) && (angle <= 140)) {
                        flag = true;
                    }
                }
                return flag;
            }
    
    private boolean isInAttackArc(int slot) {
        boolean flag3;
        // Get target range and angle
        int i = Game.distance(posX, y, Game.player.posX, Game.player.y);
        int j = MathUtil.angle(Game.player.posX - posX, Game.player.y - y);
        if(Game.player.state == 58 || Game.player.state == 53) {
            return false;
        }
        if(Game.player.state == 4 || Game.player.state == 5) {
            flag3 = canTargetAt(Game.player, j);
        } else {
            flag3 = true;
        }
        // Default
        boolean flag = false;
        // Beyond 160, or when a player in state 4 or 5 faces away from this angle, no slot
        // qualifies.
        if(i > 160 || !flag3) {
            return flag;
        }

        // Each slot covers a 64-wide arc, and slot 4 wraps through 0. Ends are shared, so 32, 96,
        // 160 and 224 each belong to two slots. Slot values other than 0, 2, 4 and 6 always give
        // false.
        switch (slot) {
            case 0: {
                if((j >= 96) && (j <= 160)) {
                    flag = true;
                }
                break;

            }
            case 2: {
                if((j >= 160) && (j <= 224)) {
                    flag = true;
                }
                break;
            }
            case 4: {
                if((j <= 32) || (j >= 224)) {
                    flag = true;
                }
                break;
            }
            case 6: {
                if((j >= 32) && (j <= 96)) {
                    flag = true;
                }
                break;
            }
        }
        return flag;
    }
    
    
    /**
     * 122880 and 81920 are 480 and 320 px in 8-bit fixed point.
     */
    private void updateMovement2() {
        // Player within horizontal range
        boolean flag5 = MathUtil.abs(Game.player.posX - posX) < 122880;

        // Player within vertical range
        boolean flag6 = MathUtil.abs(Game.player.y - y) < 81920;

        // Within 120 px (30720) of the viewport's right edge, the goal is x 220 with animation 68
        // instead of x 20 with 69. Goal y is the viewport top plus 160 px (40960).
        if(flag5 && flag6 && attributes[9] > 0 && attributes[46] == 1) {
            // Set tile X offset
            int i = 20;
            // Set animation
            int k = 69;
            // Check if near the right edge of the view
            if(posX > Game.viewport[2] - 30720) {
                i = 220;
                k = 68;
            }
            // Check if we can move there
            if(canMoveTo(k, Game.viewport[0] + (i << 8), Game.viewport[1] + 40960)) {
                startMovement();
            }
        } else {
            updateMovement();
        }
        if(attributes[46] == 0) {
            updateMovement();
        }
    }
    
    private void decideCombat(boolean engaged) {
        if(tryAttackOrSkill(engaged)) {
            return;
        } else if(isRooted() && shouldRetreat()) {
            waypoint = null;
            setAction(38);
            return;
        } else if(!engaged) {
            setAction(2);
            setAnimation(2, -1);
            return;
        } else if(isAggressive()) {
            setAnimation(0, -1);
            return;
        } else if(attributes[16] <= 0) {
            if(animator.isFinished()) {
                setAnimation(54, 1);
                setAction(13);
            }
            return;
        }
        // Reaching here needs target3 set, since it is read without a null check.
        faceToward(target3.posX, target3.y);
        setAnimation(adjustForDirection(5, distanceToTarget()), 1);
        setAttackPhase(2);
        // Check if it has damage
        if(attackBox[1] != 0 || attackBox[3] != 0 || attackBox[0] != 0 || attackBox[2] != 0) {
            // An all-zero attack box fires nothing and spends no shot.
            queueAction(1, MathUtil.angle(target3.posX - posX, target3.y - y), attackBox[0], attackBox[1], layer2, posX, y);
            attributes[16]--;
        }
    }
    
    private void updateChase(boolean engaged) {
        if(attributes[9] <= 0) {
            updateAi2();
            return;
        }
        
        if(tryAttackOrSkill(engaged)) {
            return;
        }
        
        if(owner != null && !Game.containsPoint(Game.player.posX, Game.player.y, owner.boundsBox)) {
            owner = null;
        }
        
        if(Game.isSpecialMode() && engaged && !isNearPlayer()) {
            forceAnimation(1, 1);
            setAction(81);
            return;
        }
        
        if(isArmored() && Game.player.state == 4) {
            if(waypoint == null) {
                // An id of -1 means no waypoint to head for, so the actor idles.
                if(attributes[10] == -1) {
                    setAnimation(0, -1);
                    return;
                } else {
                    waypoint = findUnitById(attributes[10]);
                }
            }
            // Leaves only when neither coordinate matches the waypoint. Setting attributes[19] to
            // 8 lets the actor skip the not-engaged exits below.
            if(posX != waypoint.x && y != waypoint.y) {
                attributes[19] = 8;
                setAction(61);
                return;
            }
        }
        
        
        if(isRooted() && shouldRetreat()) {
            waypoint = null;
            setAction(38);
            return;
        } else if(attributes[19] != 8) {
            if(!engaged) {
                setAnimation(2, -1);
                setAction(2);
                return;
            }
        }
        
        // attackTimer is static, so a shot by any actor affects this check for all of them.
        if(attackTimer > 0 && attributes[19] != 8 && overlapsUnit(Game.player) && !Game.overlaps(bounds, Game.viewport)) {
            setAnimation(2, -1);
            setAction(52);
            return;
        } else if(overlapsUnit(this) && getTarget(engaged)) {
            return;
        } else if(target3 != null) {
            // Check if has target
            faceToward(target3.posX, target3.y);
        }
        
        if(isAggressive()) {
            setAnimation(0, -1);
        } else if(attributes[16] <= 0) {
            if(!animator.isFinished()) {
                return;
            } else if(isWaiting()) {
                setAnimation(153, 1);
                attributes[27] = attributes[26];
            } else if(isAttacking()) {
                attributes[27] = attributes[26];
            } else {
                setAnimation(53, 1);
            }
            setAction(13);
        } else if(target3 == null) {
            setAnimation(0, 1);
        } else {
            if(Game.isSpecialMode()) {
                // Check if target is attackable and close
                if(target3.type == 0 && isAttackable(target3.state) && Game.distanceBetween(Game.player, this) <= 20 && !Config.meleeDisabled) {
                    setAction(64);
                    return;
                } else if(attributes[27] > 0) {
                    setAnimation(0, 1);
                    attributes[27]--;
                    return;
                }
            } else {
                // Check if target is attackable and not poisoned
                if(target3.type == 0 && isAttackable(target3.state) && !isPoisoned()) {
                    int i = Game.distanceBetween(target3, this);

                    // Get angle of target
                    int k;

                    k = MathUtil.angle(target3.posX - posX, target3.y - y);

                    // Sector direction
                    k = (MathUtil.toDegrees(k) + 45) / 90;

                    // Check distance
                    int l = 40;
                    // Adding 45 before dividing by 90 centres each sector on an axis: 0 to 44
                    // degrees give 0 and 45 to 134 give 1. Angles from 315 give 4, which keeps the
                    // 40 reach like sector 0. Sectors 1 and 3 halve the melee reach to 20.
                    if(k == 1 || k == 3) {
                        l = 20;
                    }

                    // Check if target is very close
                    if((i <= l) && hasLineOfSight()) {
                        if(!isAttacking() || attributes[53] != 0) {
                            setAction(64);
                        }
                    }
                }
            }
            
            if(isWaiting()) {
                int j1 = distanceToTarget();
                int i2 = 0;
                // The bands share their end values and later checks override earlier ones, so 149
                // and 234 give 176, 21 gives 175 and 42 gives 154. Every value falls in some band,
                // so i2 is never left at 0.
                if(j1 >= 149 && j1 <= 234) {
                    i2 = 177;
                }
                if(j1 >= 106 && j1 <= 149 || j1 >= 234 || j1 <= 21) {
                    i2 = 176;
                }
                if(j1 >= 85 && j1 <= 106 || j1 >= 21 && j1 <= 42 ) {
                    i2 = 175;
                }
                if(j1 >= 42 && j1 <= 85) {
                    i2 = 154;
                }
                if(j1 >= 64 && j1 <= 192) {
                    setFlipped(true);
                } else {
                    setFlipped(false);
                }
                setAnimation(i2, 1);
            } else {
                // Check if attacking
                if(isAttacking()) {
                    int l1;
                    if(!Game.isSimpleAim()) {
                        int k1 = distanceToTarget();
                        l1 = 183;
                        // Only values above 128 or below 0 keep 183. From 42 up to just below 85
                        // the later check gives 187, so 42 itself is 187 and not 186. Exactly 64
                        // becomes 188, and 0 to 41 and 85 to 128 give 186.
                        if(k1 >= 85 && k1 <= 128 || k1 >= 0 && k1 <= 42) {
                            l1 = 186;
                        }
                        if(k1 >= 64 && k1 < 85 || k1 >= 42 && k1 < 64) {
                            l1 = 187;
                        }
                        if(k1 == 64) {
                            l1 = 188;
                        }
                        if(k1 >= 64 && k1 <= 128) {
                            setFlipped(true);
                        } else {
                            setFlipped(false);
                        }
                        
                        
                    } else {
                        l1 = 186;
                    }
                    setAnimation(l1, 1);
                } else {
                    setAnimation(adjustForDirection(5, distanceToTarget()), 1);
                }
            }
            
            setAttackPhase(2);
            // Check if it has damage
            if(attackBox[1] != 0 || attackBox[3] != 0 || attackBox[0] != 0 || attackBox[2] != 0) {
                int i1;
                if(Game.isSpecialMode()) {
                    // The two y terms cancel to target3.y - boundsBox[1], so the angle is measured
                    // from boundsBox[1] rather than from y.
                    i1 = MathUtil.angle(target3.posX - posX, (target3.y - y) + (y - boundsBox[1]));
                    queueAction(17, i1, attackBox[0], attackBox[1], layer2, posX, y);
                    // Ten passes of the attributes[27] countdown above must go by before the next
                    // special-mode shot.
                    attributes[27] = 10;
                } else {
                    int xDif = target3.posX - posX;
                    int yDif = target3.y - y;
                    // Check if the player's animation is one of the blocked types
                    boolean flag = false;
                    Actor actor1 = Game.player;
                    int ai[] = blockedTypes;
                    if(ai != null && actor1 != null && actor1.getDefaultAnimation() != -1) {
                        for(int j = 0; j < ai.length; j++) {
                            if(actor1.getDefaultAnimation() != ai[j]) {
                                continue;
                            }
                            flag = true;
                            break;
                        }
                    }
                    
                    if(flag) {
                        // Against these player animations the aim point moves 0x7800 (120 px in
                        // 8-bit fixed point) along +y before the angle is taken.
                        yDif += 0x7800;
                    }
                    i1 = MathUtil.angle(xDif, yDif);
                    if(attributes[53] == 1) {
                        queueAction(25, i1, attackBox[0], attackBox[1], layer2, posX, y);
                    } else {
                        // Check if poisoned
                        if(isPoisoned()) {
                            // Adds the player's velX to the third argument and to the start x, and
                            // also passes it as the last argument.
                            Game.spawnProjectile(1, i1, attackBox[0] + ((Actor) Game.player).velX,
                                    attackBox[1], layer2, posX + ((Actor) Game.player).velX, y, false, ((Actor) Game.player).velX);
                        } else {
                            // Sets the shared timer read by every actor's chase, wander and idle
                            // updates.
                            attackTimer = 2;
                            queueAction(1, i1, attackBox[0], attackBox[1], layer2, posX, y);
                        }
                    }
                }
                if(Game.isSpecialMode()) {
                    // In special mode the shot count is refilled to 10 instead of spent, so it
                    // never runs out there.
                    attributes[16] = 10;
                } else {
                    attributes[16]--;
                }
            }
        }

    }
    
    private void updateWander(boolean engaged) {
        if(attributes[9] <= 0) {
            updateAi2();
            return;
        }
        
        if(tryAttackOrSkill(engaged)) {
            return;
        } else if(isRooted() && shouldRetreat()) {
            waypoint = null;
            setAction(38);
            return;
        }
        
        if(!engaged && !overlapsUnit(Game.player)) {
            if(Game.distance(posX, y, attributes[3], attributes[4]) <= 20) {
                setAnimation(0, 1);
                setAction(8);
                return;
            }
            setAnimation(52, 1);
            // Go to co-ordinates
            setAction(attributes[19]);
            return;
        } else if(target3 == Game.player && Game.chaseEnabled) {
            // Frees every waypoint this actor owns among the first slotCount entries.
            // attributes[22] is cleared only if one was found.
            if(!engaged) {
                // Release waypoints claimed by this actor
                for(int i = 0; i < slotCount; i++) {
                    if(waypoints[i].ownerId == ownerId) {
                        // Remove ID
                        waypoints[i].ownerId = -1;
                        attributes[22] = 0;
                    }
                }
                faceToward(target3.posX, target3.y);
            }
            getTarget(engaged);
            return;
        } else if(attackTimer != 0) {
            if(attributes[19] != 8 && overlapsUnit(Game.player)) {
                setAnimation(2, -1);
                setAction(52);
                return;
            }
            setAnimation(49, 1);
        } else {
            setAnimation(0, 1);
        }
    }
    
    private void updateIdle(boolean engaged) {
        if(attributes[9] <= 0) {
            updateAi2();
            return;
        }
        
        if(owner != null && !Game.containsPoint(Game.player.posX, Game.player.y, owner.boundsBox)) {
            owner = null;
        }
        
        if(engaged) {
            // Animation 220 has to finish before the actor moves to action 1. Any other default
            // switches at once.
            if(getDefaultAnimation() != 220) {
                setAction(1);
            } else if(animator.isFinished()) {
                setAction(1);
            }
        } else {
            if(attackTimer != 0) {
                if(isWaiting()) {
                    setAnimation(180, 1);
                } else {
                    setAnimation(49, 1);
                }
            } else if(getDefaultAnimation() != 0) {
                if(isWaiting()) {
                    setAnimation(180, 1);
                } else {
                    setAnimation(0, 1);
                }
            } else if(animator.isFinished())
                setAnimation(getDefaultAnimation(), 1);
        }
    }
    
    private void resolveNextAction() {
        // Check if animation is complete
        if(!animator.isFinished() && attributes[9] > 0 && !isDying() && pendingAction != -1) {
            return;
        }
        // A raised attributes[31] points this actor and every type 1 actor at the player and
        // clears the flag on all of them, so it acts once.
        if(attributes[31] > 0) {
            attributes[31] = 0;
            // Target the player
            target3 = Game.player;
            for(int i = 0; i < Game.actorCount; i++) {
                if(Game.actors[i].type == 1) {
                    Game.actors[i].attributes[31] = 0;
                    Game.actors[i].target3 = Game.player;
                }
            }
        }
        
        // Check if summoned
        if(isSummoned()) {
            setAction(14);
        } else if(timer > 0) {
            setAction(timer);
        } else {
            updateDefaultAction();
        }
    }
    
}
