class Actor
{
    public static Waypoint[] pool = new Waypoint[500];
    public static int slotCount = 0;
    int state;
    int timer;
    int delay;
    int type;
    int posX;
    int posY;
    int health;
    int velX;
    int velY;
    int layer;
    int flags;
    int[] attributes;
    int[] bounds;
    int[] hitBox;
    int[] boundsBox;
    int[] attackBox;
    int layer2;
    Animation2 animator;
    private Animation2 auxSprite;
    private static boolean paused = false;
    Cinematic aiController;
    Actor leader;
    Actor owner;
    Actor target;
    int[] tileData;
    private static short[] shortBuffer = new short[200];
    private boolean dirty3;
    public static int mode = 0;
    public static int targetTileY = 0;
    public static int hitCount = 0;
    private static int[] cachedTiles;
    static int baseSpeed = 50;
    static boolean enabled2 = true;
    static boolean dirty = false;
    Waypoint waypoint;
    private Actor target3;
    static int searchMode = 0;
    public static int[] animTable;
    public static int[] angleTable;
    public Waypoint currentWaypoint;
    private static int fadeTimer = 0;
    private static int counter4 = 0;
    private static int attackRange = 30;
    private static int chaseRange = 30;
    private static int moveStep = 10;

    private boolean findTarget()
    {
        markDirty(0);
        for(int i = 0; i < GameWorld.actorCount; i++)
        {
            Actor le = GameWorld.actors[i];
            if(le == null)
                continue;
            if(le.state == 2)
                continue;
            if(le.attributes[0] == 1 || le.attributes[0] == 25 || le.attributes[0] == 8 || le.attributes[0] == 10 || le.attributes[0] == 5 || le.attributes[0] == 14 || le.attributes[0] == 18 || le.attributes[0] == 21 || le.attributes[0] == 22 || le.attributes[0] == 23 || le.attributes[0] == 24)
                continue;
            // This test does not depend on le. Once it holds, every remaining actor is skipped for
            // this call.
            if(cachedTiles != null && cachedTiles[0] != cachedTiles[2] && isSummoned() && GameWorld.isPathClear(posX, posY, cachedTiles))
                continue;
            if(le.attributes[0] == 2 || le.attributes[0] == 20)
            {
                if(le.attributes[0] == 20)
                {
                    // Kind 20 keeps its position in attributes[15] and [16] already in shifted
                    // units. Other kinds store it unshifted, hence the << 8 on the next test.
                    if(GameWorld.isPathClear(le.attributes[15], le.attributes[16], boundsBox))
                        le.state = 2;
                } else
                if(GameWorld.isPathClear(le.attributes[15] << 8, le.attributes[16] << 8, boundsBox))
                    le.state = 2;
                GameWorld.player.markDirty(0);
                // area around the player
                int viewBox[] = {
                    (GameWorld.player.posX - 3840) + 0, (GameWorld.player.posY - 3072) + 0, (GameWorld.player.posX + 3840) - 0, (GameWorld.player.posY + 3072) - 0
                };
                if(!GameWorld.isPathClear(le.attributes[15] << 8, le.attributes[16] << 8, bounds))
                {
                    if(le.attributes[0] != 20 || !GameWorld.isPathClear(le.attributes[15] << 8, le.attributes[16] << 8, GameWorld.player.boundsBox))
                        continue;
                    int offset = 0;
                    if(GameWorld.isManualMode() && type == 14 && attributes[1] == 4)
                        offset = -1024;
                    if(!GameWorld.isPathClear(posX, posY - 1024 + offset, viewBox))
                        continue;
                }
                if(le.attributes[0] != 7)
                {
                    onHit(this, getDamage(le.attributes[0]), 0, le.attributes[3], le.attributes[4]);
                    if(GameWorld.isManualMode())
                    {
                        if(GameWorld.player.currentAnim() != 2 && state != 16 && state != 6)
                            GameWorld.player.playAnim(2, 1);
                        else
                        if(GameWorld.player.currentAnim() != 2 && (state == 16 || state == 6))
                            GameWorld.player.playAnim(3, 1);
                    }
                }
                // Only one hit is taken per call: the first matching actor ends the scan.
                return true;
            }
            if(isRangedType(le.attributes[0]) && GameWorld.boxesOverlap(le.boundsBox, boundsBox))
            {
                onHit(this, getDamage(le.attributes[0]), 1, le.attributes[3], le.attributes[4]);
                return true;
            }
            if(!GameWorld.collidesWith(le, boundsBox))
                continue;
            if(le.attributes[0] != 7)
            {
                // In state 3 a random roll can let a non-ranged hit through without effect. The
                // scan then returns false at once, so actors later in the list are not checked
                // this frame.
                if(state == 3 && !isRangedType(le.attributes[0]) && MathUtil.randomInt(0, 10) < 8)
                    return false;
                onHit(this, getDamage(le.attributes[0]), 0, le.attributes[3], le.attributes[4]);
                // Setting state 2 makes the scan skip this actor from now on, so one contact is
                // counted only once. Kind 16 is also removed.
                le.state = 2;
                if(le.attributes[0] == 16)
                    le.markRemoved();
            }
            return true;
        }

        return false;
    }

    private void updateMovement3()
    {
        if(aiController == null || aiController.isDone())
        {
            // attributes[3] and [4] record the resting position. updateFlee and updateCharge later
            // measure their vertical offsets and the return point from it.
            attributes[3] = posX;
            attributes[4] = posY;
            // The order sets the priority: flag bit 8 of attributes[2] wins over dying, which wins
            // over flying, and only otherwise does the idle action 1 run with attributes[19] set
            // to 8.
            if((attributes[2] & 8) == 8)
            {
                setAction(11);
                return;
            }
            if(isDying())
            {
                if(hasAltDeathAnim())
                    playAnim(105, 1);
                else
                    playAnim(75, 1);
                setAction(25);
                return;
            }
            if(isFlying())
            {
                setAction(6);
                return;
            }
            attributes[19] = 8;
            setAction(1);
            return;
        }
        aiController.advance();
        int anim = currentAnim();
        if(anim >= 5 & anim <= 11)
        {
            markDirty(2);
            if(attackBox[1] != 0 || attackBox[3] != 0 || attackBox[0] != 0 || attackBox[2] != 0)
            {
                // direction of the shot for each frame of the attack animation
                int j = 0;
                if(flipDirection(flags) == 4)
                {
                    switch(anim)
                    {
                    default:
                        break;

                    case 7:
                        j = 234;
                        break;

                    case 8:
                        j = 0;
                        break;

                    case 9:
                        j = 21;
                        break;

                    case 10:
                        j = 42;
                        break;

                    case 5:
                        j = 192;
                        break;

                    case 6:
                        j = 213;
                        break;

                    case 11:
                        j = 64;
                        break;
                    }
                } else
                if(flipDirection(flags) == 0)
                    switch(anim)
                    {
                    case 5:
                        j = 192;
                        break;

                    case 6:
                        j = 170;
                        break;

                    case 7:
                        j = 149;
                        break;

                    case 8:
                        j = 128;
                        break;

                    case 9:
                        j = 106;
                        break;

                    case 10:
                        j = 85;
                        break;

                    case 11:
                        j = 64;
                        break;
                    }
                queueAction(1, j, attackBox[0], attackBox[1], layer2, posX, posY);
            }
        }
    }

    private void updateCombat()
    {
        if(attributes[9] <= 0)
        {
            updateAi2();
            return;
        }
        if(waypoint != null && isRooted() && shouldRetreat())
        {
            chooseStance();
            setAction(6);
            return;
        }
        if(attributes[19] != 8 && overlapsUnit(GameWorld.player) && !GameWorld.boxesOverlap(bounds, GameWorld.regionMap))
        {
            playAnim(2, -1);
            setAction(52);
            return;
        }
        if(isWaiting())
        {
            attributes[27]--;
            int i = distanceToTarget();
            int j = 0;
            // Later tests overwrite earlier ones, so where ranges overlap the last match wins. For
            // example, 149 first gives 179, then 181, and 234 ends as 181. Values matching no test
            // keep 0.
            if(i >= 149 && i <= 234)
                j = 179;
            if(i >= 106 && i <= 149 || i >= 234 || i <= 21)
                j = 181;
            if(i >= 85 && i <= 106 || i >= 21 && i <= 42)
                j = 180;
            if(i >= 42 && i <= 85)
                j = 180;
            if(i >= 64 && i <= 192)
                setFacing(true);
            else
                setFacing(false);
            playAnim(j, 1);
            chooseStance();
            if(attributes[27] <= 0)
                setAction(1);
            return;
        }
        if(isAttacking())
        {
            attributes[27]--;
            chooseStance();
            int k = distanceToTarget();
            int l = 183;
            // As above, the last matching test wins: exactly 64 ends as 185 even though it also
            // falls in the 184 range. Values above 128 keep the default 183.
            if(k >= 85 && k <= 128 || k >= 0 && k <= 42)
                l = 183;
            if(k >= 64 && k < 85 || k >= 42 && k < 64)
                l = 184;
            if(k == 64)
                l = 185;
            if(k >= 64 && k <= 128)
                setFacing(true);
            else
                setFacing(false);
            playAnim(l, 1);
            if(attributes[27] <= 0)
                setAction(1);
            return;
        }
        if(GameWorld.isHeroBusy())
        {
            if(currentAnim() != 23)
                playAnim(53, 1);
        } else
        if(currentAnim() != 53 && currentAnim() != 54)
        {
            boolean flag = false;
            switch(currentAnim())
            {
            case 3:
            case 4:
            case 13:
            case 14:
            case 22:
            case 54:
            case 119:
                flag = true;
                break;
            }
            if(flag)
                playAnim(54, 1);
            else
                playAnim(53, 1);
        }
        // When the animation ends, the stance is chosen again and the default action takes over.
        if(animator.isFinished())
        {
            chooseStance();
            updateDefaultAction();
        }
    }

    private void updateShoot()
    {
        markDirty(0);
        if(boundsBox[0] != boundsBox[2] && attributes[34] <= 0)
        {
            // attributes[34] is a cooldown: each shot resets it to 100, and no shot fires until it
            // is 0 or below.
            attributes[34] = 100;
            GameWorld.playSound(26);
            if(isPoisoned())
                setupSpawn(16, GameWorld.player.posX + 40960, GameWorld.player.posY);
            else
                setupSpawn(16, target3.posX, target3.posY);
        }
        if(animator.isFinished())
        {
            playAnim(delay, 1);
            // A negative timer keeps the current action after the animation ends.
            if(timer >= 0)
                setAction(timer);
        }
    }

    private void updateSpawnChild()
    {
        markDirty(2);
        if(attackBox[0] != attackBox[2] && attributes[35] <= 0)
        {
            attributes[35] = 60;
            int i = attackBox[0];
            int j = attackBox[1];
            // The random spread is a multiple of 15. It only moves the start point recorded in
            // attributes[4] and [5]; the child itself is spawned at attackBox[0], [1].
            int k = MathUtil.randomBelow(32) * 15;
            int l = 0;
            int i1 = 0;
            int j1 = 23;
            // Animations other than 89, 90 and 91 spawn kind 23 with no spread and no velocity.
            switch(currentAnim())
            {
            case 91:
                if(isLeftFacing())
                {
                    j1 = 26;
                    i -= k;
                    j += k;
                    l = -768;
                    i1 = 768;
                } else
                {
                    j1 = 24;
                    i += k;
                    j += k;
                    l = 768;
                    i1 = 768;
                }
                break;

            case 89:
                if(isLeftFacing())
                {
                    j1 = 28;
                    i -= k;
                    j -= k;
                    l = -768;
                    i1 = -768;
                } else
                {
                    j1 = 30;
                    i += k;
                    j -= k;
                    l = 768;
                    i1 = -768;
                }
                break;

            case 90:
                if(isLeftFacing())
                {
                    j1 = 27;
                    i -= k;
                    l = -768;
                } else
                {
                    j1 = 23;
                    i += k;
                    l = 768;
                }
                break;
            }
            int k1 = target3.posX;
            // l1 is the vertical middle of the target's box. attributes[6] and [7] get the
            // midpoint between start and target, and [8] and [9] the target itself.
            int l1 = target3.boundsBox[1] + target3.boundsBox[3] >> 1;
            int i2 = i + k1 >> 1;
            Actor le = GameWorld.spawnActor(attackBox[0], attackBox[1], 4, j1);
            le.layer2 = layer2;
            le.attributes[2] = -5;
            le.attributes[4] = i;
            le.attributes[5] = j;
            le.attributes[6] = i2;
            le.attributes[7] = j + l1 >> 1;
            le.attributes[8] = k1;
            le.attributes[9] = l1;
            le.velX = l;
            le.velY = i1;
        }
        if(animator.isFinished())
        {
            playAnim(delay, 1);
            if(timer >= 0)
                setAction(timer);
        }
    }

    private void updateFollow()
    {
        if(target == null)
            target = GameWorld.findActor(attributes[18]);
        if(isInvulnerable())
        {
            if(target == null)
                return;
            target.posX = posX;
            target.posY = posY;
            if(attributes[26] == 0)
            {
                attributes[27]--;
                if(attributes[27] < 0 && attributes[28] > 0)
                {
                    // The ramp speeds up as it goes: 1 per tick below 30, 3 from 30 to 59, 5 from
                    // 60. Reaching 240 wraps to 0, waits 30 ticks and uses up one pass from
                    // attributes[28].
                    if(attributes[20] >= 60)
                        attributes[20] += 5;
                    else
                    if(attributes[20] >= 30)
                        attributes[20] += 3;
                    else
                        attributes[20]++;
                    if(attributes[20] >= 240)
                    {
                        attributes[20] = 0;
                        attributes[27] = 30;
                        attributes[28]--;
                        // When the last pass ends, the actor whose id is in attributes[13] has its
                        // flags cleared; an id of 0 or below is ignored.
                        if(attributes[28] <= 0 && attributes[13] > 0)
                        {
                            Actor le = GameWorld.findActor(attributes[13]);
                            if(le != null)
                                le.clearFlags();
                        }
                    }
                }
            } else
            {
                attributes[27]--;
                // When attributes[26] is set, the value ramps back down by 5 per tick to 0, then
                // clears attributes[26] so the next call ramps up again.
                if(attributes[27] < 0)
                {
                    attributes[20] -= 5;
                    if(attributes[20] <= 0)
                    {
                        attributes[20] = 0;
                        attributes[27] = 30;
                        attributes[26] = 0;
                    }
                }
            }
            if(attributes[27] < 0 && attributes[28] > 0)
                target.attributes[6] = GameWorld.regionMap[0] + (attributes[20] << 8);
            else
                target.attributes[6] = GameWorld.regionMap[0] + 0x7800;
            if(attributes[20] <= 0)
                target.attributes[7] = GameWorld.player.hitBox[1] + GameWorld.player.hitBox[3] >> 1;
            faceToward(target.attributes[6], target.attributes[7]);
            MathUtil.angleOf(target.attributes[6] - posX, target.attributes[7] - posY);
            return;
        }
        if(attributes[31] > 0)
        {
            target3 = GameWorld.findActor(attributes[31]);
            if(target3 == null)
                canAttack(posX, posY);
        }
        int k = distanceToTarget();
        if(target3 != null)
        {
            faceToward(target3.posX, target3.posY);
            if(attributes[16] <= 0)
                playAnim(adjustForDirection(126, k), -1);
            else
                playAnim(adjustForDirection(31, k), -1);
            target.target3 = target3;
            if(target != null && target.type == 6)
            {
                target.state = 1;
                target.faceToward(target3.posX, target3.posY);
                if(attributes[16] <= 0)
                    target.playAnim(adjustForDirection(0, k), -1);
                else
                    target.playAnim(adjustForDirection(7, k), -1);
            }
            if(attributes[16] <= 0)
            {
                attributes[17]--;
                if(attributes[17] <= 0)
                    chooseStance();
            } else
            {
                attributes[16]--;
            }
        }
        // stay attached to the linked actor, above or below it depending on the animation
        if(currentAnim() == 31 || currentAnim() == 32 || currentAnim() == 33 || currentAnim() == 126 || currentAnim() == 127 || currentAnim() == 128)
        {
            // Carried with the linked actor: 256 below it for animations 31–33 and 126–128, 256
            // above it otherwise.
            posX = target.posX;
            posY = target.posY + 256;
        } else
        {
            posX = target.posX;
            posY = target.posY - 256;
        }
    }

    private void updateAlert()
    {
        int i = 0;
        if(!GameWorld.isHeroBusy())
        {
            if(GameWorld.player.animator.getCurrentFrame() != 213)
                if(posX < GameWorld.player.posX)
                    setFacing(true);
                else
                    setFacing(false);
            posX = GameWorld.player.posX;
        } else
        if(isLeftFacing())
            posX = GameWorld.player.posX + 0x1400;
        else
            posX = GameWorld.player.posX - 0x1400;
        posY = GameWorld.player.posY + 256;
        if(GameWorld.player.animator.getCurrentFrame() == 20 && GameWorld.player.animator.getFrameIndex() == GameWorld.player.animator.getSequence().getFrameLength(animator.getCurrentFrame()) >> 1)
            GameWorld.playSound(18);
        if(GameWorld.player.animator.getCurrentFrame() == 127)
            i = 142;
        else
        if(GameWorld.player.animator.getCurrentFrame() == 184)
            i = 167;
        else
        if(GameWorld.player.animator.getCurrentFrame() == 213)
            i = 92;
        else
            i = 56;
        playAnim(i, 1);
        setAction(12);
        // Zeroing attributes[9] makes the next updateCombat go straight to updateAi2.
        attributes[9] = 0;
        if(target == null)
            target = GameWorld.findActor(attributes[18]);
        if(target != null && target.type == 6)
        {
            target.state = 0;
            target.playAnim(target.attributes[1], -1);
            // Only bit 0 of attributes[11] is copied, and it is ORed in, so a set facing bit is
            // never cleared here.
            target.flags |= target.attributes[11] & 1;
        }
    }

    private void updateAttackMode(boolean flag)
    {
        if(waypoint == null)
        {
            // attributes[10] of -1 means no waypoint; the method does nothing until one is
            // assigned.
            if(attributes[10] == -1)
                return;
            waypoint = findUnitById(attributes[10]);
        }
        if(hasActiveTarget())
        {
            if(tryAttackOrSkill(flag))
                return;
            if(GameWorld.boxesOverlap(bounds, GameWorld.regionMap))
            {
                if(attributes[16] <= 0)
                {
                    if(animator.isFinished())
                    {
                        playAnim(53, 1);
                        setAction(13);
                    }
                    return;
                }
                playAnim(adjustForDirection(5, distanceToTarget()), 1);
                if(attributes[16] > 0 && target3 != null)
                {
                    if(target3.type == 0 && isAttackable(target3.state))
                    {
                        faceToward(target3.posX, target3.posY);
                        int i = GameWorld.distanceBetween(target3, this);
                        int j = MathUtil.angleOf(target3.posX - posX, target3.posY - posY);
                        j = MathUtil.normalizeAngle(j);
                        // Adding 45 and dividing by 90 rounds the normalized angle to the nearest
                        // quarter turn. Quarters 1 and 3 get the shorter reach of 20; for example,
                        // an angle of 100 gives (100 + 45) / 90 = 1.
                        j += 45;
                        j /= 90;
                        int k = 40;
                        if(j == 1 || j == 3)
                            k = 20;
                        if(i <= k && hasLineOfSight())
                            setAction(64);
                    }
                    markDirty(2);
                    if(attackBox[1] != 0 || attackBox[3] != 0 || attackBox[0] != 0 || attackBox[2] != 0)
                    {
                        queueAction(1, MathUtil.angleOf(target3.posX - posX, target3.posY - posY), attackBox[0], attackBox[1], layer2, posX, posY);
                        attributes[16]--;
                    }
                }
            } else
            {
                faceToward(waypoint.x, waypoint.y);
                playAnim(1, 1);
                if(isNear(waypoint.x, waypoint.y, 1280))
                {
                    // The waypoint's arrivalTime is copied into attributes[20], which updateWait
                    // and updateBurst count down to 0 before switching to action 26.
                    attributes[20] = waypoint.arrivalTime;
                    velX = velY = 0;
                    if(waypoint.kind == 4)
                    {
                        // Kind 4 waypoints start a burst: 6 shots in attributes[28], then a pause
                        // of 6 ticks in attributes[17], as reloaded by updateBurst.
                        attributes[28] = 6;
                        attributes[17] = 6;
                        setAction(28);
                    } else
                    {
                        setAction(27);
                    }
                }
            }
        } else
        {
            faceToward(waypoint.x, waypoint.y);
            playAnim(4, 1);
            if(isNear(waypoint.x, waypoint.y, 1280))
            {
                attributes[20] = waypoint.arrivalTime;
                velX = velY = 0;
                if(waypoint.kind == 4)
                {
                    attributes[28] = 6;
                    attributes[17] = 6;
                    setAction(28);
                } else
                {
                    setAction(27);
                }
            }
        }
    }

    private void updateWait(boolean flag) {
        if(tryAttackOrSkill(flag))
            return;
        if(isCharging())
        {
            playAnim(119, 1);
            if(!flag)
                attributes[26] = attributes[26];
            if(attributes[27] > 0)
                attributes[27]--;
            else
            {
                // Once the charge count in attributes[27] runs out, it is reloaded from
                // attributes[26] before the burst action 28 starts.
                attributes[27] = attributes[26];
                playAnim(3, -1);
                setAction(28);
            }
        } else
        {
            playAnim(3, -1);
            if(attributes[20] > 0)
                attributes[20]--;
            else
                setAction(26);
        }
    }

    private boolean updateBurst(boolean flag) {
        if(tryAttackOrSkill(flag))
            return flag;
        if(attributes[28] > 0)
        {
            attributes[28]--;
            playAnim(adjustForDirection(5, distanceToTarget()), 1);
            if(target3 == null)
            {
                searchMode = 2;
                flag = canAttack(posX, posY);
            } else
            {
                faceToward(target3.posX, target3.posY);
                if(target3.type == 0 && isAttackable(target3.state))
                {
                    int i = GameWorld.distanceBetween(target3, this);
                    int j = MathUtil.angleOf(target3.posX - posX, target3.posY - posY);
                    j = MathUtil.normalizeAngle(j);
                    j += 45;
                    j /= 90;
                    int k = 40;
                    if(j == 1 || j == 3)
                        k = 20;
                    if(i <= k && hasLineOfSight())
                        setAction(64);
                }
                if(attributes[16] > 0)
                {
                    markDirty(2);
                    if(attackBox[1] != 0 || attackBox[3] != 0 || attackBox[0] != 0 || attackBox[2] != 0)
                    {
                        queueAction(1, MathUtil.angleOf(target3.posX - posX, target3.posY - posY), attackBox[0], attackBox[1], layer2, posX, posY);
                        attributes[16]--;
                    }
                }
            }
        } else
        {
            if(isCharging())
            {
                // Out of shots while charging: the shot count is set to 30 and the actor goes back
                // to action 27 rather than pausing.
                attributes[28] = 30;
                setAction(27);
                chooseStance();
                return flag;
            }
            if(attributes[17] > 0)
            {
                attributes[17]--;
                playAnim(adjustForDirection(42, distanceToTarget()), -1);
            } else
            {
                attributes[28] = 6;
                attributes[17] = 6;
                chooseStance();
            }
        }
        // The waypoint wait in attributes[20] does not count down while charging.
        if(!isCharging())
        {
            if(attributes[20] > 0)
                attributes[20]--;
            else
                setAction(26);
        }
        // flag is returned possibly replaced by canAttack when no target was set.
        return flag;
    }

    private boolean hasLineOfSight() {
        // There is no line of sight while the player is in state 7 or outside the region map.
        if(GameWorld.player.state != 7 && GameWorld.withinRegionOf(GameWorld.player.bounds, GameWorld.regionMap))
            return !isLineBlocked(GameWorld.player.posX, GameWorld.player.posY, posX, posY, 2);
        else
            return false;
    }

    /**
     * Returns false for states in which an actor must not be chosen as a ranged target.
     */
    private static boolean isAttackable(int i)
    {
        switch(i)
        {
        default:
            return true;

        case 16:
        case 53:
        case 54:
        case 55:
        case 56:
        case 57:
        case 58:
        case 65:
        case 66:
        case 67:
        case 68:
        case 73:
        case 74:
        case 75:
        case 76:
            return false;
        }
    }

    private void updateFlee()
    {
        if(animator.isFinished())
            playAnim(121, -1);
        // Vertical position is pinned to the resting Y from attributes[4] each tick while fleeing.
        posY = attributes[4];
        if(posX < GameWorld.player.posX)
        {
            posY = attributes[4];
            updateDefaultAction();
            return;
        }
        if(attributes[17] > 0)
        {
            attributes[17]--;
        } else
        {
            // After the countdown the actor drops 1280 below its resting Y and waits 40 ticks
            // under action 51.
            posY = attributes[4] + 1280;
            playAnim(2, -1);
            attributes[17] = 40;
            setAction(51);
        }
    }

    private boolean updateCharge(boolean flag)
    {
        if(tryAttackOrSkill(flag))
            return flag;
        // While charging, the actor is held 2560 below its resting Y.
        posY = attributes[4] + 2560;
        if(attributes[28] > 0)
        {
            // With no ammo left in attributes[16], the charge ends in animation 53 and action 13.
            if(attributes[16] <= 0)
            {
                playAnim(53, 1);
                setAction(13);
                return flag;
            }
            attributes[28]--;
            playAnim(adjustForDirection(5, distanceToTarget()), 1);
            if(target3 == null)
            {
                searchMode = 2;
                flag = canAttack(posX, posY);
            } else
            {
                faceToward(target3.posX, target3.posY);
                if(attributes[16] > 0)
                {
                    markDirty(2);
                    if(attackBox[1] != 0 || attackBox[3] != 0 || attackBox[0] != 0 || attackBox[2] != 0)
                    {
                        queueAction(1, MathUtil.angleOf(target3.posX - posX, target3.posY - posY), attackBox[0], attackBox[1], layer2, posX, posY);
                        attributes[16]--;
                    }
                }
            }
        } else
        if(posX < GameWorld.player.posX)
        {
            if(attributes[28] <= 0)
                attributes[28] = 15;
        } else
        {
            attributes[28] = 15;
            playAnim(120, 1);
            // It returns to the resting X, 1280 below resting Y, with facing taken from bit 0 of
            // attributes[1].
            posX = attributes[3];
            posY = attributes[4] + 1280;
            setFacing((attributes[1] & 1) != 0);
            setAction(50);
        }
        return flag;
    }

    private void clampToView(Actor le)
    {
        le.markDirty(3);
        // The camera is in unshifted units, so it is shifted by 8 to compare with bounds. This
        // actor's bounds are tested, but le is the one moved.
        if(bounds[2] > (GameWorld.cameraX + 240 << 8))
            le.posX = (GameWorld.cameraX + 240 << 8) - (bounds[2] - bounds[0]);
        else
        if(bounds[0] < GameWorld.cameraX << 8)
            le.posX = (GameWorld.cameraX << 8) + (bounds[2] - bounds[0]);
    }
}
