final class Player extends Actor
{
    
    Actor target;
    boolean paused2 = false;
    public static boolean paused;
    boolean canMove = true;
    boolean canAct = true;
    
    int mode = -1;
    
    public int ammo = 0;
    public int combo = 0;
    private int comboCount = 0;
    public static boolean boosted;
    
    private static int deltaX;
    private static int deltaY = 0;
    private static int[] curveA = {314, 159, 160, 159, 314, 313, 312, 313, 314};
    
    private static int hitPause;
    static boolean hitPending;
    static int anchor;
    private static boolean backingOff;
    
    
    public static Actor leader;
    
    Actor[] children = new Actor[MAX_SLOTS];
    private static int counterZ = 0;
    
    private int facing;
    private int lastFacing;
    
    private int countA = 0;
    private int chargeFrames = 0;
    private int countC = 0;
    private int bufA = 0;
    private int bufB = 0;
    public int direction = 0;
    
    /**
     * With a type 23 owner, horizontal speed is forced to 2816 even when not pressing, and the
     * branch checks put a left hit ahead of the owner check.
     */
    private void updateOnGround()
    {
        if(world.player.owner != null && ((Actor)world.player.owner).type == 23)
        {
            super.velX = 2816;
        }
        
        if(input.isPressing())
        {
            if(world.player.owner != null && ((Actor)world.player.owner).type == 23)
            {
                super.velX = 2816;
            }
            else
            {
                super.velX = 0;
                super.velY = 0;
            }
            
            refreshPos();
            if(hitLeft())
            {
                playAnim(5, -1);
                state = 4;
            }
            else if(world.player.owner != null && ((Actor)world.player.owner).type == 23)
            {
                playAnim(5, -1);
                state = 32;
            }
            else if(hitRight())
            {
                playAnim(5, -1);
                state = 79;
            }
            else if(world.hasKeyItem())
            {
                if(boosted)
                {
                    playAnim(24, -1);
                    state = 64;
                }
                else
                {
                    playAnim(0, -1);
                    state = 63;
                }
            }
            else
            {
                if(mode == 3)
                {
                    setState(83);
                }
                else
                {
                    playAnim(0, -1);
                    state = 1;
                }
            }
        }
        else
        {
            moveStep();
        }
    }
    
    /**
     * Damage is ignored while paused, while a combo is running, and in the excluded states or
     * while airborne.
     */
    final void takeDamage(Actor attacker, int damage, int attackType)
    {
        if(paused)
        {
            return;
        }
        
        if(combo > 0)
        {
            return;
        }
        
        if(state != 8 && state != 17 && state != 12 && state != 16 && !isAirborne() && state != 77)
        {
            hitPause = 30;
            
            // With a type 6 lock the damage is halved; otherwise attack type 3 quarters it. For
            // example, 40 becomes 20 or 10.
            if(lockedTarget != null && ((Actor)lockedTarget).type == 6)
            {
                damage >>= 1;
            }
            else if(attackType == 3)
            {
                damage >>= 2;
            }
            
            // A type 1 lock takes the damage in place of the player.
            if(lockedTarget != null && ((Actor)lockedTarget).type == 1)
            {
                attackTarget(lockedTarget, damage, 1, 0, 0);
            }
            else
            {
                stats[3] -= damage;
                
                // Health is floored at 0 and the method returns at once after death, so no
                // knockback or hit flags are set.
                if(stats[3] <= 0)
                {
                    stats[3] = 0;
                    setState(17);
                    world.onPlayerDeath();
                    return;
                }
                if(owner != null && ((Actor)owner).type == 104 && owner.stats[2] == 1)
                {
                    return;
                }
                
                if(state != 7 && state != 9 && state != 11 && state != 15 && state != 16)
                {
                    switch (attackType)
                    {
                        case 2:

                            if(attacker.x >= x)
                            {
                                setSide(false);
                            }

                            if(world.hasKeyItem())
                            {
                                if(boosted)
                                {
                                    playAnim(27, 1);
                                }
                                else
                                {
                                    playAnim(5, 1);
                                }
                            }
                            else
                            {
                                playAnim(21, 1);
                            }

                            // These states and mode 3 keep their state through a type 2 hit; only
                            // the animation and facing change.
                            if((world.warping && !canTurn()) || state == 73 || state == 74 || state == 75 || mode == 3)
                            {
                            }
                            else
                            {
                                state = 8;
                            }

                            break;
                        default:

                            // Bit 0 of flags is toggled only for an idle player (state 1) with no
                            // target, hit by a type 2 attacker facing the matching way.
                            if(attacker != null && attacker.type == 2 && (attacker.stats[3] < 0 && isFacingLeft() || attacker.stats[3] > 0 && !isFacingLeft()) && target == null && state == 1)
                            {
                                flags ^= 1;
                            }

                            break;
                    }
                    
                }

                // hitPending is latched only once; later hits leave anchor alone until something
                // else clears the flag.
                if(attackType != 2 && !hitPending)
                {
                    hitPending = true;
                    anchor = 6;
                }
                if(state == 16)
                {
                    interrupt(5);
                }
                
            }
            
        }
    }

    private void updateChase2()
    {
        // lockedTarget is dereferenced here before the null checks below, so this method assumes a
        // locked target is present.
        lockedTarget.advance(1);

        // The player's own position in the same 8-bit fixed point as the cursor; for example
        // playerX 100 gives (100 + 200) << 8 = 76800.
        int dist, tx, ty;
        int scaledX = world.playerX + 200 << 8;
        int scaledY = world.playerY + 240 << 8;

        if(lockedTarget != null && ((Actor)lockedTarget).type == 6)
        {
            if((world.keyDown(16416) || lockedTarget.state == 0) && world.player.canAct)
            {
                lockedTarget.stats[4] = 1;
                if(!canMove && lockedTarget.state == 0)
                {
                    canMove = true;
                }
                if(lockedTarget.state == 0)
                {
                    lockedTarget.state = 2;
                }
            }

            // Touch input adds to the cursor X; otherwise, when the camera is locked, the cursor
            // follows the player and keeps the stored offset in stats[8]/stats[9].
            if(world.touchInput != null && world.touchInput.enabled)
            {
                lockedTarget.stats[6] += (world.touchInput.stats << 8);
            }
            else if(world.cameraLock != 0)
            {
                lockedTarget.stats[6] = (world.playerX << 8) + lockedTarget.stats[8];
                lockedTarget.stats[7] = (world.playerY << 8) + lockedTarget.stats[9];
            }

            if(world.keyDown(16350))
            {
                // Cursor coordinates are 8-bit fixed point; each held direction nudges by 4096,
                // which is 16 whole units.
                tx = world.tileX(lockedTarget.stats[6]) << 8;
                ty = world.tileY(lockedTarget.stats[7]) << 8;
                int mx = tx + (world.playerX << 8);
                int my = ty + (world.playerY << 8);

                int width;
                boolean skip = false;

                if(world.keyDown(8776))
                {
                    tx += 4096;
                }
                if(world.keyDown(4242))
                {
                    tx -= 4096;
                }
                if(world.keyDown(1038))
                {
                    ty -= 4096;
                }
                if(world.keyDown(2944))
                {
                    ty += 4096;
                }

                lockedTarget.stats[8] = tx;
                lockedTarget.stats[9] = ty;
                tx += (world.playerX << 8);
                ty += (world.playerY << 8);

                // X is always clamped to the world bounds; in mode stats[2] == 2 both axes get
                // extra margins, with a wider bottom margin than top margin.
                tx = world.clampAxis(tx, world.bounds[0], world.bounds[2]);

                if(lockedTarget.stats[2] == 2)
                {
                    tx = world.clampAxis(tx, world.bounds[0] + 5120, world.bounds[2] - 5120);
                    ty = world.clampAxis(ty, world.bounds[1] + 14848, world.bounds[3] - 20480);
                }
                else
                {
                    ty = world.clampAxis(ty, world.bounds[1], world.bounds[3]);
                }

                dist = MathUtil.dist(tx - lockedTarget.pos[0], ty - lockedTarget.pos[1]);

                width = world.rayCast(tx, ty, rect[0] + ((rect[2] - rect[0]) >> 1), rect[1] + ((rect[3] - rect[1]) >> 1));

                int clampedX = tx;
                int clampedY = ty;

                // Blocked or out of range: keep the unclamped cursor position
                if(width <= 0 || !inRange(dist))
                {
                    tx = mx;
                    ty = my;
                    skip = true;
                }

                switch (lockedTarget.stats[3])
                {
                    // With stats[3] == 5, backing off turns on when the cursor is beyond 234 and
                    // left or up is held, or nearer than 149 and right or up is held.
                    case 5:

                        if(dist > 234 && (world.keyDown(4242) || world.keyDown(1038)))
                        {
                            backingOff = true;
                        }
                        else if(dist < 149 && (world.keyDown(8776) || world.keyDown(1038)))
                        {
                            backingOff = true;
                        }
                        else
                        {
                            backingOff = false;
                        }

                        break;
                }

                // Backing off overrides the snap-back: the clamped, nudged position is used and
                // the chase update runs even if the ray was blocked or the distance was out of
                // range.
                if(backingOff)
                {
                    skip = false;

                    tx = clampedX;
                    ty = clampedY;
                }

                // The offset relative to the player is stored again after clamping, so that the
                // camera-lock branch above rebuilds the same cursor next frame.
                lockedTarget.stats[8] = tx - (world.playerX << 8);
                lockedTarget.stats[9] = ty - (world.playerY << 8);
                lockedTarget.stats[6] = tx;
                lockedTarget.stats[7] = ty;

                // stats[10] is the ray-cast result plus 20.
                lockedTarget.stats[10] = world.rayCast(tx, ty, lockedTarget.pos[0], lockedTarget.pos[1]) + 20;
                lockedTarget.advance(1);

                if(!skip)
                {
                    if(lockedTarget.stats[2] == 2)
                    {
                        lockedTarget.stats[5] = MathUtil.dist(tx - scaledX, ty - scaledY);
                    }
                    else
                    {
                        lockedTarget.stats[5] = dist;
                    }

                    if(lockedTarget.stats[2] == 2)
                    {
                        if(lockedTarget.stats[5] > 202)
                        {
                            lockedTarget.playAnim(11, -1);
                        }
                        else
                        {
                            if(lockedTarget.stats[5] < 181)
                            {
                                lockedTarget.playAnim(8, -1);
                            }
                            else
                            {
                                lockedTarget.playAnim(5, -1);
                            }
                        }
                    }
                    else
                    {
                        lockedTarget.chase(this, lockedTarget.stats[5]);
                    }
                }
            }

            // In mode 2 the player only follows the target's X; the animation, sprite and dismount
            // handling below do not run.
            if(lockedTarget.stats[2] == 2)
            {
                x = lockedTarget.x;
                return;
            }

            if(lockedTarget != null && lockedTarget.stats[2] != 2)
            {
                int stateOffset = 0;
                int base = Actor.animBase(lockedTarget.currentAnim());
                if(lockedTarget.state == 2)
                {
                    stateOffset = 7;
                }
                lockedTarget.playAnim(stateOffset + base, -1);
            }
            int animId = lockedTarget.currentAnim();
            int animOffset = 31;
            if(lockedTarget.stats[4] == 1)
            {
                if(lockedTarget.state == 2)
                {
                    animOffset = 31;
                }
                else
                {
                    animOffset = 148;
                }
                animId = Actor.animBase(lockedTarget.currentAnim());
            }
            this.playAnim(animOffset + animId, -1);
            // Sums from 34 to 37, and sums above 150, use sprite 19; everything else uses sprite
            // 20.
            if((animOffset + animId > 33 && animOffset + animId <= 37) || (animOffset + animId > 150))
            {
                this.sprite = 19;
            }
            else
            {
                this.sprite = 20;
            }
            lockedTarget.x = this.x;

            // The target is placed one unit above or below the player depending on stats[5], which
            // changes which one draws in front; 0 and values beyond maxAngle leave y unchanged.
            if(lockedTarget.stats[5] >= 128 && lockedTarget.stats[5] <= MathUtil.maxAngle)
            {
                lockedTarget.y = this.y - 1;
            }
            else
            {
                if(lockedTarget.stats[5] > 0 && lockedTarget.stats[5] < 128)
                {
                    lockedTarget.y = this.y + 1;
                }
            }

            // Dismounting is only allowed when bit 0 of stats[2] is set; stats[1] picks both the
            // target's animation and the side the player is placed on.
            if(world.keyPressed(1) && (lockedTarget.stats[2] & 1) != 0)
            {
                lockedTarget.state = 0;
                lockedTarget.stats[4] = 0;
                lockedTarget.playAnim(lockedTarget.stats[1], -1);
                this.sprite = 20;
                if(lockedTarget.stats[1] > 3)
                {
                    this.y = lockedTarget.y - 5120;
                }
                else if(lockedTarget.stats[1] == 3)
                {
                    this.x = lockedTarget.x - 7680;
                }
                else
                {
                    this.y = lockedTarget.y + 7680;
                }
                this.playAnim(0, -1);
                this.state = 1;
                world.resetCamera();
                lockedTarget.parent = null;
                // The parent link is cleared before the reference is dropped, so the target no
                // longer points back at this player.
                lockedTarget = null;
            }
        }
    }

    /**
     * lockOn() runs before the stats[18]/stats[19] reads, but the key-held branch and the final
     * line still use lockedTarget without a lock.
     */
    private void updateAim()
    {
        if(world.keyPressed(16416) && world.homeBase.state != 6)
        {
            lockOn();
            int dist;

            // The distance is measured from a point 16896 (66 whole units) above the player's
            // origin; only 10 to 245 picks a graded animation.
            if((dist = MathUtil.dist(lockedTarget.stats[18] - x, lockedTarget.stats[19] - (y - 16896))) <= 245 && dist >= 10)
            {
                if(dist > 224)
                {
                    playAnim(225, -1);
                }
                else if(dist > 202)
                {
                    playAnim(224, -1);
                }
                else if(dist > 181)
                {
                    playAnim(223, -1);
                }
                else if(dist > 64 && dist <= 128)
                {
                    playAnim(226, -1);
                }
                else if(dist > 128 && dist <= 192)
                {
                    playAnim(223, -1);
                }
                else
                {
                    playAnim(227, -1);
                }
            }
            else
            {
                playAnim(226, -1);
            }
        }
        if(world.keyDown(16350))
        {
            int dist;
            int ix = lockedTarget.stats[18];
            int iy = lockedTarget.stats[19];

            int ox = ix;
            int oy = iy;

            if(world.keyDown(8776))
            {
                ix += 4096;
            }
            if(world.keyDown(4242))
            {
                ix -= 4096;
            }
            if(world.keyDown(1038))
            {
                iy -= 4096;
            }
            if(world.keyDown(2944))
            {
                iy += 4096;
            }

            int cx = world.clampAxis(ix, world.bounds[0], world.bounds[2]);
            int cy = world.clampAxis(iy, world.bounds[1], world.bounds[3]);

            // The home-base rectangle is widened by half its height above and below; a cursor
            // entering it reverts to the previous frame's position.
            int halfH = (world.homeBase.rect[3] - world.homeBase.rect[1]) >> 1;
            if(world.overlapsRect(cx, cy, world.homeBase.rect[0], world.homeBase.rect[1] - halfH, world.homeBase.rect[2], world.homeBase.rect[3] + halfH))
            {
                cx = ox;
                cy = oy;
            }
            int w = world.rayCast(cx, cy, rect[0] + ((rect[2] - rect[0]) >> 1), rect[1] + ((rect[3] - rect[1]) >> 1));

            // A non-positive ray cast from the player's centre means the line is blocked, so the
            // move is rejected.
            if(w <= 0)
            {
                cx = ox;
                cy = oy;
            }

            lockedTarget.stats[18] = cx;
            lockedTarget.stats[19] = cy;

            lockedTarget.stats[20] = world.rayCast(cx, cy, lockedTarget.pos[0], lockedTarget.pos[1]) + 20;


            if((dist = MathUtil.dist(lockedTarget.stats[18] - x, lockedTarget.stats[19] - (y - 16896))) <= 245 && dist >= 10)
            {
                if(dist > 224)
                {
                    playAnim(220, -1);
                }
                else if(dist > 202)
                {
                    playAnim(219, -1);
                }
                else if(dist > 181)
                {
                    playAnim(218, -1);
                }
                else if(dist > 64 && dist <= 128)
                {
                    playAnim(221, -1);
                }
                else if(dist > 128 && dist <= 192)
                {
                    playAnim(218, -1);
                }
                else
                {
                    playAnim(222, -1);
                }
            }
            else
            {
                playAnim(221, -1);
            }
        }
        // The cursor X drifts by Actor.gravity every frame, even when no key is held.
        lockedTarget.stats[18] += Actor.gravity;
    }

    private void updateAttackState()
    {
        ((Actor)world.player).sprite = 21;

        switch (currentAnim())
        {
            case 216:
            case 221:

                if(input.isPressing())
                {
                    playAnim(226, -1);
                    lockedTarget.stats[18] = x + 38400;
                    lockedTarget.stats[19] = y - 15360;
                }

                break;
            case 217:

                if(input.isPressing())
                {
                    playAnim(214, -1);
                    world.player.state = 59;
                }

                break;
            default:
                int dist;

                // A fresh press sets state 59 and leaves the switch early, skipping the drift,
                // advance and spawn for this frame.
                if(world.keyPressed(16416))
                {

                    world.player.state = 59;
                    if((dist = MathUtil.dist(lockedTarget.stats[18] - x, lockedTarget.stats[19] - (y - 16896))) <= 245 && dist >= 10)
                    {
                        if(dist > 224)
                        {
                            playAnim(220, -1);
                        }
                        else if(dist > 202)
                        {
                            playAnim(219, -1);
                        }
                        else if(dist > 181)
                        {
                            playAnim(218, -1);
                        }
                        else if(dist > 64 && dist <= 128)
                        {
                            playAnim(221, -1);
                        }
                        else if(dist > 128 && dist <= 192)
                        {
                            playAnim(218, -1);
                        }
                        else
                        {
                            playAnim(222, -1);
                        }
                    }
                    else
                    {
                        playAnim(221, -1);
                    }
                    break;
                }
                if(world.keyDown(16350))
                {

                    int ix = lockedTarget.stats[18];
                    int iy = lockedTarget.stats[19];

                    int ox = ix;
                    int oy = iy;

                    if(world.keyDown(8776))
                    {
                        ix += 4096;
                    }
                    if(world.keyDown(4242))
                    {
                        ix -= 4096;
                    }
                    if(world.keyDown(1038))
                    {
                        iy -= 4096;
                    }
                    if(world.keyDown(2944))
                    {
                        iy += 4096;
                    }

                    int cx = world.clampAxis(ix, world.bounds[0], world.bounds[2]);
                    int cy = world.clampAxis(iy, world.bounds[1], world.bounds[3]);

                    int halfH = (world.homeBase.rect[3] - world.homeBase.rect[1]) >> 1;
                    if(world.overlapsRect(cx, cy, world.homeBase.rect[0], world.homeBase.rect[1] - halfH, world.homeBase.rect[2], world.homeBase.rect[3] + halfH))
                    {
                        cx = ox;
                        cy = oy;
                    }
                    int w = world.rayCast(cx, cy, rect[0] + ((rect[2] - rect[0]) >> 1), rect[1] + ((rect[3] - rect[1]) >> 1));

                    if(w <= 0)
                    {
                        cx = ox;
                        cy = oy;
                    }

                    lockedTarget.stats[18] = cx;
                    lockedTarget.stats[19] = cy;

                    lockedTarget.stats[20] = world.rayCast(cx, cy, lockedTarget.pos[0], lockedTarget.pos[1]) + 20;

                    if((dist = MathUtil.dist(lockedTarget.stats[18] - x, lockedTarget.stats[19] - (y - 16896))) <= 245 && dist >= 10)
                    {
                        if(dist > 224)
                        {
                            playAnim(225, -1);
                        }
                        else if(dist > 202)
                        {
                            playAnim(224, -1);
                        }
                        else if(dist > 181)
                        {
                            playAnim(223, -1);
                        }
                        else if(dist > 64 && dist <= 128)
                        {
                            playAnim(226, -1);
                        }
                        else if(dist > 128 && dist <= 192)
                        {
                            playAnim(223, -1);
                        }
                        else
                        {
                            playAnim(227, -1);
                        }
                    }
                    else
                    {
                        playAnim(226, -1);
                    }

                }

                lockedTarget.stats[18] += Actor.gravity;


                advance(2);


                Actor order;

                // Something is spawned only when advance left a non-zero offset; its
                // stats[15]/stats[16] record the aim point at that moment.
                if(offset[1] != 0 || offset[3] != 0 || offset[0] != 0 || offset[2] != 0)
                {
                    order = world.spawn(27, MathUtil.dist(lockedTarget.stats[18] - offset[0], lockedTarget.stats[19] - offset[1]), offset[0], offset[1], 20, this.x, this.y, false, 0);

                    if(order != null)
                    {
                        order.stats[15] = lockedTarget.stats[18];
                        order.stats[16] = lockedTarget.stats[19];
                    }
                }
                break;
        }
    }

    /**
     * Order matters: the type 104 owner hold, then the combo countdown, then dashing while
     * stats[6] has at least 5 left.
     */
    private void updateWalk()
    {
        if(owner != null && ((Actor)owner).type == 104 && owner.stats[2] == 1)
        {
            state = 20;
            stats[6] = 25;
            super.velY = 0;
            super.velX = 0;
            return;
        }

        if(comboCount > 0)
        {
            comboCount--;
            if(comboCount <= 0)
            {
                super.velX = 0;
                super.velY = 0;
                playAnim(0, -1);
                state = 1;
                comboCount = 0;
            }
            moveStep();
            return;
        }

        if(stats[6] >= 5)
        {
            // A dash continues only while the key for the stored direction is held; each frame
            // costs 5 from stats[6], floored at 0.
            if((direction == 3 && world.keyDown(2304)) || (direction == 1 && world.keyDown(1028)) || (direction == 2 && world.keyDown(4112)) || (direction == 4 && world.keyDown(8256)))
            {
                switch (direction)
                {
                    case 1:
                        super.velY = -1024;
                        break;
                    case 3:
                        super.velY = 1024;
                        break;
                    case 2:
                        super.velX = -3584;
                        playAnim(23, -1);
                        updateWallSide(true);
                        break;
                    case 4:
                        super.velX = 3584;
                        playAnim(23, -1);
                        updateWallSide(false);
                        break;
                }
                stats[6] -= 5;
                if(stats[6] < 0)
                {
                    stats[6] = 0;
                }
                moveStep();
                return;
            }

            // Deceleration is 512 per frame on one axis at a time: X settles before Y starts
            // slowing.
            if(velX > 0)
            {
                velX -= 512;
                if(velX <= 0)
                {
                    velX = 0;
                }
            }
            else if(velX < 0)
            {
                velX += 512;
                if(velX >= 0)
                {
                    velX = 0;
                }
            }
            else if(velY > 0)
            {
                velY -= 512;
                if(velY <= 0)
                {
                    velY = 0;
                }
            }
            else if(velY < 0)
            {
                velY += 512;
                if(velY >= 0)
                {
                    velY = 0;
                }
            }

            // When fully stopped, the player returns to idle state 1 and direction is reset.
            if(velY == 0 && velX == 0)
            {
                direction = 0;
                playAnim(0, -1);
                state = 1;
                return;
            }
            moveStep();
            return;
        }

        if(velX > 0)
        {
            velX -= 512;
            if(velX <= 0)
            {
                velX = 0;
            }
        }
        else if(velX < 0)
        {
            velX += 512;
            if(velX >= 0)
            {
                velX = 0;
            }
        }
        else if(velY > 0)
        {
            velY -= 512;
            if(velY <= 0)
            {
                velY = 0;
            }
        }
        else if(velY < 0)
        {
            velY += 512;
            if(velY >= 0)
            {
                velY = 0;
            }
        }

        if(velY == 0 && velX == 0)
        {
            direction = 0;
            playAnim(0, -1);
            state = 1;
            return;
        }
        moveStep();
    }

    private void updateDescend()
    {
        if(input.isPressing())
        {
            playAnim(120, -1);
        }
        // An upward velocity eases by 256 a frame; at zero, hazard or tile 15 plays a sound and
        // the state moves to 41 with a small downward speed.
        if(velY < 0)
        {
            velY += 256;
            if(velY >= 0)
            {
                velY = 0;
            }
        }
        if(velY == 0)
        {
            if(Actor.isHazard(refreshPos()) || frames[8] == 15)
            {
                world.playSound(27);
            }
            state = 41;
            velY = 256;
        }
    }

    private void updateLaunch()
    {
        // Falling speed grows by 256 a frame up to 2560; reaching that cap lands the player into
        // state 42.
        if(velY > 0)
        {
            velY += 256;
            if(velY >= 2560)
            {
                velY = 2560;
            }
        }
        if(velY == 2560)
        {
            super.velX = 0;
            super.velY = 0;
            playAnim(121, 1);
            state = 42;
        }
    }

    private void updateRecover()
    {
        playAnim(6, -1);
        // After 10 frames the position is restored from stats[7]/stats[8] and the player
        // reattaches to a wall or goes idle.
        stats[9]++;
        if(stats[9] >= 10)
        {
            refreshPos();
            x = stats[7];
            y = stats[8];
            velX = velY = 0;
            if(hitLeft())
            {
                if(world.keyDown(16350))
                {
                    playAnim(6, -1);
                    state = 5;
                }
                else
                {
                    playAnim(5, -1);
                    state = 4;
                }
            }
            else if(hitRight())
            {
                if(world.keyDown(16350))
                {
                    playAnim(6, -1);
                    state = 80;
                }
                else
                {
                    playAnim(5, -1);
                    state = 79;
                }
            }
            else
            {
                playAnim(0, -1);
                state = 1;
            }
            stats[9] = 0;
        }
    }

    private void updateStop()
    {
        // Too little left in stats[6] for a dash puts the player in state 19 first; the code below
        // can still overwrite that.
        if(stats[6] < 5)
        {
            state = 19;
        }
        if(owner != null && ((Actor)owner).type == 104 && owner.stats[2] == 1)
        {
            if(world.keyDown(16350))
            {

                int animId = 1;

                // From state 20 the owner's velocity is ten times the cos/sin of its angle,
                // otherwise five times, and the left key reverses it.
                if(state == 20)
                {
                    owner.stats[5] = 10 * MathUtil.cosOf(owner.stats[4]);
                    owner.stats[6] = 10 * MathUtil.sinOf(owner.stats[4]);
                    animId = 23;
                }
                else
                {
                    owner.stats[5] = 5 * MathUtil.cosOf(owner.stats[4]);
                    owner.stats[6] = 5 * MathUtil.sinOf(owner.stats[4]);
                }

                if(world.keyDown(8776))
                {
                    setSide(false);
                    playAnim(animId, -1);
                    super.velX = owner.stats[5];
                    super.velY = owner.stats[6];
                }
                else if(world.keyDown(4242))
                {
                    setSide(true);
                    playAnim(animId, -1);
                    super.velX = -owner.stats[5];
                    super.velY = -owner.stats[6];
                }
                return;
            }

            velX = 0;
            velY = 0;
        }
        else
        {
            velX = 0;
            velY = 0;
            // Off the owner, state 20 ends in state 12 with animation 23, not idle.
            if(state == 20)
            {
                if(Actor.isHazard(refreshPos()) || frames[8] == 15)
                {
                    world.playSound(27);
                }
                state = 12;
                playAnim(23, -1);
                return;
            }
        }

        state = 1;
        playAnim(0, -1);

    }

    private void updateKickAttack()
    {
        if(ammo == 1)
        {
            state = 22;
            playAnim(66, 1);
        }
        else if(ammo != 2 && ammo != 4 || currentAnim() == 64 && input.isPressing())
        {
            resetKeys();
            state = 22;
            playAnim(65, 1);
        }
    }

    private void updateSlide2()
    {
        // When ammo is 1, the existing X velocity is kept; otherwise it is set by facing bit 0.
        if(ammo != 1)
        {
            if((flags & 1) != 0)
            {
                velX = -3840;
            }
            else
            {
                velX = 3840;
            }
        }
        if(input.isPressing())
        {
            refreshPos();
            // A solid tile under frames[8] stops the slide into state 10; otherwise pressing moves
            // to state 27.
            if(Actor.isSolid(frames[8]))
            {
                super.velX = 0;
                super.velY = 0;
                playAnim(78, 1);
                state = 10;
                return;
            }

            state = 27;
            playAnim(72, -1);
        }

    }
}
