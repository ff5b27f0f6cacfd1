/**
 * Game object whose per-kind state lives in attributes. runStateMachine reads attributes[0] as
 * category, attributes[1] as sub-kind and attributes[2] as a step counter.
 */
class Actor
{

    /**
     * Capacity is fixed at 500 entries.
     */
    public static Element[] elements = new Element[500];
    public static int elementCount = 0;
    int type;
    /**
     * World position in 1/256 pixel units. >> 8 gives pixels, and tiles are 20 pixels wide.
     */
    int posX, posY;
    int velX, velY;
    int layer2;
    int screenX, drawY;
    int flags;
    int delay;
    int health;
    int[] attributes;
    int[] bounds;
    int[] hitBox;
    int[] boundsBox;
    int[] auxBox;
    int[] tileData;
    Animator animator;
    private static boolean paused = false;
    Actor owner, target;
    int state, timer;
    private Actor owner2;
    private Actor target2;
    public static int mode = 0;
    private static int maxHeight = 768;
    static boolean enabled2 = true;
    static boolean dirty = false;
    static int stage = 0;

    /**
     * Returns true when the tile stops this actor for the given kind. Kind 1 also moves the actor
     * to a random spot inside the tile and sets state 2.
     */
    private boolean handleTile(int kind, int tileX, int tileY)
    {
        switch (kind)
        {
            case 0:
                if (Game.getTile(tileX, tileY) == 2)
                {
                    if (type == 2)
                    {
                        attributes[13] = 2;
                    }
                    return true;
                }
                break;
            case 1:
                // Stops the actor on tile 2, on tile 1 once health is 0 or less, or on tile 3 when
                // health is below 8192. At 8192 or more, tile 3 stops it only on a roll of 6 or
                // more, and never for attributes[0] 0, 26, 28 or 29. The roll is made only in that
                // case.
                if (Game.getTile(tileX, tileY) != 2 && (Game.getTile(tileX, tileY) != 1 || health > 0) && (Game.getTile(tileX, tileY) != 3 || health >= 8192 && (MathUtil.randomRange(0, 10) < 6 || attributes[0] == 0 || attributes[0] == 29 || attributes[0] == 26 || attributes[0] == 28)))
                {
                    break;
                }
                attributes[13] = Game.getTile(tileX, tileY);
                state = 2;
                if (attributes[3] == 0)
                {
                    // Shift binds looser than +, so the whole pixel sum is scaled. tileY 4 with a
                    // roll of 7 gives (80 + 7) << 8 = 22272.
                    posY = tileY * 20 + MathUtil.randomRange(0, 20) << 8;
                    posY += attributes[12];
                }
                else if (attributes[4] == 0)
                {
                    posX = tileX * 20 + MathUtil.randomRange(0, 20) << 8;
                }
                else if (attributes[3] != 0 && attributes[4] != 0)
                {
                    // place the actor on the slope at a random column of the tile
                    int centerX;
                    // attributes[3] is nonzero here because the first branch took zero, so the
                    // division is defined. With attributes[5] = 12800 (50 px), a column of 70,
                    // attributes[4] = 1 and attributes[3] = 2, offset = (70 - 50) * 1 / 2 = 10,
                    // placing posY 2560 below attributes[6].
                    int offset = ((centerX = tileX * 20 + MathUtil.randomRange(0, 20)) - (attributes[5] >> 8)) * attributes[4] / attributes[3];
                    posX = centerX << 8;
                    posY = attributes[6] + (offset << 8);
                }
                return true;
            case 2:
                if (!Actor.isPassableTile(Game.getTile(tileX, tileY)))
                {
                    return true;
                }
                break;
        }
        return false;
    }

    final boolean isSameSideAs(Actor other)
    {
        if (other == null)
        {
            return false;
        }
        // True when bit 0 of flags matches whether this actor lies right of the other. Null gives
        // false.
        int facingA = (flags & 1) != 0 ? 1 : 0;
        int facingB = posX - other.posX > 0 ? 1 : 0;
        // 5120 is 20 pixels, one tile: actors this close count as the same side whatever their
        // facing.
        if ((MathUtil.abs(posX - other.posX) < 5120 ? 1 : 0) != 0)
        {
            return true;
        }
        if (facingA != 0 && facingB != 0)
        {
            return true;
        }
        if (facingA == 0 && facingB == 0)
        {
            return true;
        }
        return false;
    }

    final boolean isLeftFacing()
    {
        if ((flags & 1) != 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Per-frame behaviour chosen by category and sub-kind. A return skips the shared removal check
     * at the end.
     */
    private void runStateMachine()
    {
        switch (attributes[0])
        {
            case 1:
                return;
            case 4:
            {
                int limit = 8;
                if (attributes[1] == 62)
                {
                    limit = 5;
                }
                switch (attributes[1])
                {
                    case 5:
                    case 9:
                    case 10:
                        setAnimation(attributes[1], -1);
                        notifyNearby(5, 1, true);
                        if (!Game.overlaps(bounds, Game.viewRect))
                        {
                            markRemoved();
                        }
                        return;
                    case 16:
                    case 17:
                    case 32:
                    case 36:
                    case 62:
                        // The counter is drawn from 0 through limit, and the transition happens on
                        // the frame after it passes limit.
                        if (attributes[2] > limit)
                        {
                            if (attributes[1] == 62)
                            {
                                Game.spawnEffect(posX, posY, false, 1);
                                markRemoved();
                            }
                            else if (attributes[1] == 17)
                            {
                                attributes[1] = 19;
                                setAnimation(19, 1);
                            }
                            else if (attributes[1] == 16)
                            {
                                attributes[1] = 18;
                                setAnimation(18, 1);
                            }
                            else if (attributes[1] == 32)
                            {
                                attributes[1] = 33;
                                setAnimation(33, 1);
                            }
                            else if (attributes[1] == 36)
                            {
                                attributes[1] = 37;
                                setAnimation(37, 1);
                            }
                            return;
                        }
                        // follow the curve through the three stored points
                        MathUtil.bezier(Game.toScreenX(attributes[4]), Game.toScreenY(attributes[5]), Game.toScreenX(attributes[6]), Game.toScreenY(attributes[7]), Game.toScreenX(attributes[8]), Game.toScreenY(attributes[9]), attributes[2] * MathUtil.bezierScale / limit);
                        screenX = MathUtil.resultX;
                        drawY = MathUtil.resultY;
                        applyScreenPosition();
                        attributes[2]++;
                        if (attributes[1] == 17)
                        {
                            for (int idx = 0; idx < Game.actorCount; idx++)
                            {
                                // Sub-kind 17 cuts its flight short on touching a live type-1
                                // actor whose attributes[9] is positive.
                                if (Game.actors[idx].type == 1 && Game.actors[idx].isAlive() && Game.actors[idx].attributes[9] > 0 && Game.overlaps(bounds, Game.actors[idx].bounds))
                                {
                                    attributes[1] = 19;
                                    setAnimation(19, 1);
                                    return;
                                }
                            }
                        }
                        return;
                    case 18:
                    case 19:
                        if (animator.isFinished())
                        {
                            Game.spawnEffect(posX, posY, false, 0);
                            markRemoved();
                            Config.hintVisible = false;
                            hideHint();
                            return;
                        }
                        // Pickup is offered only while the player has neither a target nor an
                        // owner.
                        if (Game.overlaps(Game.player.hitBox, bounds) && Game.player.target == null && Game.player.owner == null)
                        {
                            if (isWithin(45, Game.player.posX, Game.player.posY))
                            {
                                showHint();
                            }
                            if (Game.isKeyPressed(524288))
                            {
                                Game.player.setMode(36);
                                markRemoved();
                                hideHint();
                                return;
                            }
                        }
                        else
                        {
                            Config.hintVisible = false;
                        }
                        // While the player rides a type-23 owner, the item takes the velocity of
                        // whichever type-23 box contains it. A later type-23 in the list overrides
                        // the owner's.
                        if (Game.player.owner != null && Game.player.owner.type == 23)
                        {
                            Game.player.owner.updateBoundsBox(0);
                            if (Game.containsPoint(posX, posY, Game.player.owner.boundsBox))
                            {
                                velX = ((Actor) Game.player.owner).velX;
                                velY = Game.player.owner.velY;
                                move();
                            }
                            for (int idx = 0; idx < Game.actorCount; idx++)
                            {
                                if (Game.actors[idx].type == 23 && Game.actors[idx] != Game.player.owner)
                                {
                                    Game.actors[idx].updateBoundsBox(0);
                                    if (Game.containsPoint(posX, posY, Game.actors[idx].boundsBox))
                                    {
                                        velX = ((Actor) Game.actors[idx]).velX;
                                        velY = Game.actors[idx].velY;
                                    }
                                }
                            }
                            move();
                            if (Game.overlaps(Game.player.hitBox, bounds))
                            {
                                Config.hintVisible = true;
                                if (isWithin(45, Game.player.posX, Game.player.posY))
                                {
                                    showHint();
                                }
                                if (Game.isKeyPressed(524288))
                                {
                                    Config.hintVisible = false;
                                    Game.player.setMode(36);
                                    markRemoved();
                                    hideHint();
                                    return;
                                }
                            }
                            else
                            {
                                Config.hintVisible = false;
                            }
                        }
                        for (int idx = 0; idx < Game.actorCount; idx++)
                        {
                            if (Game.actors[idx].type == 15 && Game.actors[idx].attributes[0] == 11 && Game.actors[idx].attributes[2] == 2 && Game.overlaps(Game.actors[idx].bounds, bounds))
                            {
                                if (Game.actors[idx].attributes[2] == 9)
                                {
                                    Game.actors[idx].refreshTileData();
                                    if (Game.actors[idx].tileData[8] != 1)
                                    {
                                        Game.updateTileAt((Game.actors[idx].posX >> 8) / 20, (Game.actors[idx].posY >> 8) / 20);
                                    }
                                }
                                if (!Actor.isHarmless(Game.actors[idx]))
                                {
                                    Game.playSound(10);
                                }
                                Game.actors[idx].markRemoved();
                                Actor other;
                                if ((other = Game.spawnActor(posX, posY, 44, 0)) != null)
                                {
                                    other.flags = Game.player.flags & 3;
                                }
                            }
                        }
                        return;
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                    case 29:
                    case 30:
                        // shift the trail history one slot back
                        for (int idx = 4; idx != 0; idx--)
                        {
                            // Five entries of three ints (age, x, y) sit at attributes[10..24].
                            // Entries 3..0 are copied into 4..1, each aged by one and capped at
                            // 22, freeing entry 0 for the current position below.
                            int off = idx * 3;
                            attributes[off + 10] = attributes[off + 10 - 3];
                            attributes[off + 10]++;
                            if (attributes[off + 10] >= 22)
                            {
                                attributes[off + 10] = 22;
                            }
                            attributes[off + 10 + 1] = attributes[off + 10 - 3 + 1];
                            attributes[off + 10 + 2] = attributes[off + 10 - 3 + 2];
                        }
                        // The flight ends once progress passes 20 or the actor touches the
                        // player's boundsBox.
                        if (attributes[2] <= 20 && !Game.overlaps(Game.player.boundsBox, bounds))
                        {
                            if (attributes[2] < 0)
                            {
                                move();
                                // In this lead-in attributes[2] rises by two per frame, and
                                // velocity is cleared only when the first increment lands on 0.
                                // That happens from odd starts: -3 goes to -1, then 0 (cleared),
                                // then 1. From -4 it goes -2, then 0, and the curve starts with
                                // the velocity kept.
                                attributes[2]++;
                                if (attributes[2] == 0)
                                {
                                    velX = 0;
                                    velY = 0;
                                }
                                attributes[2]++;
                                return;
                            }
                            MathUtil.bezier(Game.toScreenX(attributes[4]), Game.toScreenY(attributes[5]), Game.toScreenX(attributes[6]), Game.toScreenY(attributes[7]), Game.toScreenX(attributes[8]), Game.toScreenY(attributes[9]), attributes[2] * MathUtil.bezierScale / 20);
                            screenX = MathUtil.resultX;
                            drawY = MathUtil.resultY;
                            applyScreenPosition();
                            attributes[10] = 20;
                            attributes[11] = posX;
                            attributes[12] = posY;
                            // velX and velY are reused here as a frame count and a step size. The
                            // step is 1 for three frames, then 2, 3 and 4, capped at 4. From zero
                            // velocities the drawn progress runs 0, 1, 2, 3, 5, 8, 12, 16, 20, and
                            // the actor is removed the frame after.
                            velX++;
                            if (velX > 3)
                            {
                                velY++;
                                if (velY >= 4)
                                {
                                    velY = 4;
                                }
                            }
                            if (velY <= 0)
                            {
                                velY = 1;
                            }
                            attributes[2] += velY;
                            // For the first half of the curve it faces along the first control
                            // segment. After that it faces from its current position toward the
                            // end point.
                            if (attributes[2] <= 10)
                            {
                                animator.play(23 + angleToDirection(MathUtil.atan2(attributes[6] - attributes[4], attributes[7] - attributes[5])), -1);
                                return;
                            }
                            animator.play(23 + angleToDirection(MathUtil.atan2(attributes[8] - posX, attributes[9] - posY)), -1);
                            return;
                        }
                        Game.spawnEffect(posX, posY, false, 1);
                        markRemoved();
                        return;
                    case 33:
                        if (animator.isFinished())
                        {
                            Game.spawnBlast(posX, posY, true, false);
                            for (int idx = 0; idx < Game.actorCount; idx++)
                            {
                                Actor other;
                                if ((other = Game.actors[idx]).type == 1 && !Actor.isHarmless(other))
                                {
                                    Actor alias = other;
                                    other.delay = other.getKind();
                                    alias.timer = alias.state;
                                    // stage is static, so this affects every Actor, not only the
                                    // actor in this iteration.
                                    Actor.stage = 2;
                                    alias.setAnimation(102, 1);
                                    alias.enterState(48);
                                }
                                markRemoved();
                            }
                        }
                        return;
                    case 37:
                        if (animator.isFinished())
                        {
                            Game.spawnEffect(posX, posY, true, 0);
                            markRemoved();
                        }
                        return;
                    case 39:
                        if (owner2 != null && owner2.type == 17)
                        {
                            applyScreenPosition();
                        }
                        break;
                    case 40:
                        if (owner2 != null)
                        {
                            move();
                            applyGravity();
                            if (posY < owner2.posY)
                            {
                                return;
                            }
                            posY = owner2.posY;
                            Game.spawnEffect(owner2.posX, owner2.posY, false, 7);
                            // Writing -2 into the owner's counter puts its countdown back at -2,
                            // so the owner lingers at least four more frames after this piece
                            // lands.
                            owner2.attributes[2] = -2;
                        }
                        markRemoved();
                        return;
                    case 46:
                        screenX = attributes[4];
                        applyScreenPosition();
                        move();
                        if (attributes[2] >= 0)
                        {
                            // Post-increment compares the old value, so from 0 the switch to 51
                            // comes on the ninth frame.
                            if (attributes[2]++ >= 8)
                            {
                                attributes[1] = 51;
                                setAnimation(51, 1);
                            }
                        }
                        else
                        {
                            attributes[4] -= 8;
                        }
                        if (Game.overlaps(bounds, Game.player.hitBox))
                        {
                            Game.spawnEffect(posX, posY, true, 0);
                        }
                        else if (posX >= Game.viewRect[0] && posY <= Game.viewRect[3])
                        {
                            return;
                        }
                        markRemoved();
                        return;
                    case 48:
                        layer2 = 30;
                        move();
                        if (Actor.isTileBlocked(posX, posY))
                        {
                            setAnimation(49, 1);
                            attributes[1] = 49;
                            int angle = MathUtil.atan2(Game.player.posX - posX, Game.player.posY - posY);
                            // The new speed is half the current vertical speed, and horizontal
                            // speed is ignored. The >> 8 rescales the cos and sin products.
                            int vx = (velY >> 1) * MathUtil.cos(angle);
                            int vy = (velY >> 1) * MathUtil.sin(angle);
                            velX = vx >> 8;
                            velY = vy >> 8;
                        }
                        return;
                    case 49:
                        layer2 = ((Actor) Game.player).layer2;
                        move();
                        if (animator.isFinished())
                        {
                            setAnimation(50, -1);
                            attributes[1] = 50;
                        }
                        return;
                    case 50:
                        layer2 = ((Actor) Game.player).layer2;
                        move();
                        if (Game.overlaps(bounds, Game.player.hitBox))
                        {
                            Game.spawnEffect(posX, posY, true, 0);
                        }
                        else if (posX >= Game.viewRect[0] && posY <= Game.viewRect[3])
                        {
                            return;
                        }
                        markRemoved();
                        return;
                    case 51:
                        screenX = attributes[4];
                        attributes[4] -= 4;
                        applyScreenPosition();
                        if (animator.isFinished())
                        {
                            attributes[2] = -1;
                            attributes[1] = 46;
                            setAnimation(46, 1);
                            layer2 = ((Actor) Game.player).layer2;
                            // Returning to 46 with attributes[2] = -1 makes 46 drift left by 8 per
                            // frame instead of counting.
                            velY >>= 1;
                        }
                        return;
                    case 69:
                        notifyNearby(1, 1, true);
                        if (animator.isFinished())
                        {
                            markRemoved();
                        }
                        return;
                    default:
                        notifyNearby(70, 2, true);
                        break;
                }
                break;
            }
            case 5:
                switch (attributes[1])
                {
                    case 113:
                        // 30720 keeps it pinned 120 pixels right of the view's left edge.
                        posX = Game.viewRect[0] + 30720;
                        if (animator.isFinished())
                        {
                            markRemoved();
                        }
                        break;
                }
                break;
            case 6:
                if (!Game.overlaps(bounds, Game.viewRect))
                {
                    markRemoved();
                }
                break;
            case 7:
                switch (attributes[1])
                {
                    case 22:
                        setAnimation(attributes[1], -1);
                        if (attributes[2] == 0)
                        {
                            attributes[2] = -1;
                            Actor other;
                            (other = Game.spawnActor(posX, posY - 81920, 4, 40)).layer2 = layer2 - 1;
                            other.flags = 4;
                            other.velX = velX;
                            other.velY = 30 * 256;
                            other.owner2 = this;
                        }
                        else if (attributes[2] <= -6)
                        {
                            if (owner2 != null)
                            {
                                // Only sub-kind 22 reaches this branch, so the slot index is
                                // always 10 + 22 - 22 = 10.
                                owner2.attributes[10 + attributes[1] - 22] = 0;
                            }
                            markRemoved();
                        }
                        if (attributes[2] > -6)
                        {
                            // The counter drops by one per frame once spawned: -1, -2 ... -6, and
                            // the frame it reads -6 or less the actor is removed.
                            attributes[2]--;
                        }
                        if (owner2 == null)
                        {
                            markRemoved();
                            return;
                        }
                        if (owner2.type == 17 && !Game.overlaps(bounds, Game.viewRect))
                        {
                            owner2.attributes[10 + attributes[1] - 22] = 0;
                            markRemoved();
                        }
                        return;
                }
                break;
            case 8:
                switch (attributes[1])
                {
                    case 6:
                        if (animator.isFinished())
                        {
                            markRemoved();
                        }
                        // markRemoved does not return, so the position still follows the player on
                        // the last frame.
                        posX = Game.player.posX;
                        posY = Game.player.posY;
                        break;
                }
                if (!Game.overlaps(bounds, Game.viewRect))
                {
                    markRemoved();
                }
                break;
            case 44:
                switch (attributes[1])
                {
                    case 0:
                    case 4:
                    case 8:
                        updateBoundsBox(0);
                        // A zero-width box skips the scan. The mask -17 clears only bit 16 of the
                        // object's flags.
                        if (boundsBox[0] != boundsBox[2])
                        {
                            for (int index = 0; index < Game.objectCount; index++)
                            {
                                if (Game.objects[index].type == 4 && (Game.objects[index].getKind() == 5 || Game.objects[index].getKind() == 6))
                                {
                                    Game.objects[index].updateBoundsBox(0);
                                    if (Game.overlaps(boundsBox, Game.objects[index].boundsBox) && (Game.objects[index].flags & 16) != 0)
                                    {
                                        Game.objects[index].flags &= -17;
                                    }
                                }
                            }
                        }
                        if (Game.isCompactMode())
                        {
                            notifyNearby(70, 2, true);
                        }
                        else
                        {
                            notifyNearby(70, 2, true);
                        }
                        break;
                    case 1:
                        notifyNearby(70, 2, false);
                        break;
                    case 3:
                        notifyNearby(105, 2, true);
                        break;
                    case 5:
                        notifyNearby(100, 2, true);
                        if (animator.isFinished())
                        {
                            Game.spawnActor(posX, posY, 4, 66);
                            markRemoved();
                        }
                        notifyNearby(105, 2, true);
                        break;
                    case 6:
                        if (animator.isFinished())
                        {
                            markRemoved();
                        }
                        break;
                    case 7:
                        notifyNearby(70, 2, true);
                        if (animator.isFinished())
                        {
                            markRemoved();
                        }
                        break;
                    case 9:
                        notifyNearby(70, 3, true);
                        if (animator.isFinished())
                        {
                            markRemoved();
                        }
                        break;
                }
                break;
            case 45:
                switch (attributes[1])
                {
                    case 0:
                        // velX is set after move, so the first frame moves with whatever velX held
                        // before.
                        move();
                        velX = 2880 * 4;
                        // 440 * 64 = 28160, i.e. 110 pixels past the right edge of the view.
                        if (posX > Game.viewRect[2] + 440 * 64)
                        {
                            markRemoved();
                            // maxHeight is static, so this writes the value shared by every Actor,
                            // not a field of the player.
                            Game.player.maxHeight = 1;
                        }
                        break;
                    case 1:
                        if (animator == null || animator.isFinished())
                        {
                            markRemoved();
                            Game.player.maxHeight = 2;
                        }
                        break;
                }
                break;
            default:
                break;
        }
        // Branches that break, rather than return, end here. They are removed once their animation
        // ends or when no animator exists. Only 4/65 and 45/0 are exempt.
        if (animator == null || animator.isFinished())
        {
            if (attributes[0] == 4 && attributes[1] == 65)
            {
                return;
            }
            if (attributes[0] == 45 && attributes[1] == 0)
            {
                return;
            }
            markRemoved();
        }
    }

    /**
     * Decides whether the player is inside this zone and takes or releases the camera lock. Bits
     * 0-3 of attributes[1] pick the left, top, right and bottom edges.
     */
    private void updateCursorHover()
    {
        // In player state 17 the lock is left exactly as it was, held or not.
        if (Game.player.state == 17)
        {
            return;
        }
        // Later checks override earlier ones, so follow mode wins over state 34, focus, alt mode
        // and the compact test.
        boolean inside;
        if (Game.isCompactMode())
        {
            inside = Game.overlaps(Game.player.boundsBox, bounds);
        }
        else
        {
            inside = Game.touches(Game.player.boundsBox, bounds);
        }
        if (Game.player.isAltMode())
        {
            inside = Game.touches(Game.player.bounds, bounds);
        }
        if (Config.followFocus)
        {
            inside = Game.touches(Game.focusActor.bounds, bounds);
        }
        if (Game.player.state == 34)
        {
            inside = true;
        }
        if (Game.isFollowMode())
        {
            inside = Game.touches(Game.player.bounds, bounds);
        }
        // Category 1 takes the camera even when the player is outside, unless another lock with
        // camera priority holds it.
        if ((attributes[0] != 1 && !inside) || (Game.cameraLock != null && Game.cameraLock.hasCameraPriority() && Game.cameraLock != this))
        {
            // release the camera if this actor was holding it
            if (Game.cameraLock == this)
            {
                Game.cameraLock = null;
                Game.applyCameraBounds(Game.scrollLimits);
                Config.viewClamp[0] = 0;
                Config.viewClamp[1] = 0;
                Config.viewClamp[2] = Game.levelBounds[2];
                Config.viewClamp[3] = Game.levelBounds[3];
                return;
            }
        }
        else
        {
            // Each frame the clamp is reset to the whole level before the selected edges narrow it
            // again.
            Game.cameraLock = this;
            Config.viewClamp[0] = 0;
            Config.viewClamp[1] = 0;
            Config.viewClamp[2] = Game.levelBounds[2];
            Config.viewClamp[3] = Game.levelBounds[3];
            // the low four bits select which edges of the bounds limit scrolling
            if ((attributes[1] & 0x1) != 0)
            {
                Game.scrollLimits[0] = bounds[0] >> 8;
                if (attributes[0] == 1)
                {
                    Config.viewClamp[0] = Game.scrollLimits[0];
                    Config.viewClamp[0] = Game.clamp(Config.viewClamp[0], Game.levelBounds[7], Game.levelBounds[8]);
                }
            }
            if ((attributes[1] & 0x2) != 0)
            {
                Game.scrollLimits[1] = bounds[1] >> 8;
                if (attributes[0] == 1)
                {
                    Config.viewClamp[1] = Game.scrollLimits[1];
                    Config.viewClamp[1] = (Config.viewClamp[1] = Game.clamp(Config.viewClamp[1], Game.levelBounds[9], Game.levelBounds[10]));
                }
            }
            if ((attributes[1] & 0x4) != 0)
            {
                // The right limit is offset by 240 pixels: bounds[2] = 256000 gives 1000 - 240 =
                // 760.
                Game.scrollLimits[2] = (bounds[2] >> 8) - 240;
                if (attributes[0] == 1)
                {
                    Config.viewClamp[2] = bounds[2] >> 8;
                    Config.viewClamp[2] = Game.clamp(Config.viewClamp[2], Game.levelBounds[7], Game.levelBounds[2]);
                }
            }
            if ((attributes[1] & 0x8) != 0)
            {
                // The bottom limit is offset by 320 pixels the same way.
                Game.scrollLimits[3] = (bounds[3] >> 8) - 320;
                if (attributes[0] == 1)
                {
                    Config.viewClamp[3] = bounds[3] >> 8;
                    Config.viewClamp[3] = Game.clamp(Config.viewClamp[3], Game.levelBounds[9], Game.levelBounds[3]);
                }
            }
        }
    }

    /**
     * Clamps one view edge at this actor's position while the player is on the matching side.
     */
    private void updateHoverHighlight()
    {
        // Only one actor holds edgeLock. It is taken while this actor is on screen and the lock is
        // free or already its own.
        if (Game.overlaps(bounds, Game.viewRect) && (Game.edgeLock == null || Game.edgeLock == this))
        {
            Game.edgeLock = this;
            Config.viewClamp[0] = 0;
            Config.viewClamp[1] = 0;
            Config.viewClamp[2] = Game.levelBounds[2];
            Config.viewClamp[3] = Game.levelBounds[3];
            if ((attributes[0] == 0 || attributes[0] == 2) && Game.player.posX >= posX)
            {
                // Kinds 2 and 3 clamp the view without moving a scroll limit, so release has no
                // limit to zero for them.
                if (attributes[0] != 2)
                {
                    Game.scrollLimits[0] = posX >> 8;
                }
                Config.viewClamp[0] = posX >> 8;
                Config.viewClamp[0] = Game.clamp(Config.viewClamp[0], Game.levelBounds[7], Game.levelBounds[8]);
            }
            else if ((attributes[0] == 1 || attributes[0] == 3) && Game.player.posX <= posX)
            {
                if (attributes[0] != 3)
                {
                    Game.scrollLimits[2] = (posX >> 8) - 240;
                }
                Config.viewClamp[2] = posX >> 8;
                Config.viewClamp[2] = Game.clamp(Config.viewClamp[2], Game.levelBounds[7], Game.levelBounds[2]);
            }
            else if (attributes[0] == 4 && Game.player.posY >= posY)
            {
                Config.viewClamp[1] = posY >> 8;
                Config.viewClamp[1] = Game.clamp(Config.viewClamp[1], Game.levelBounds[9], Game.levelBounds[10]);
            }
            else if (attributes[0] == 5 && Game.player.posY <= posY)
            {
                Config.viewClamp[3] = posY >> 8;
                Config.viewClamp[3] = Game.clamp(Config.viewClamp[3], Game.levelBounds[9], Game.levelBounds[3]);
            }
        }
        else if (Game.edgeLock == this)
        {
            // Leaving the view releases the lock, restores the full-level clamp and zeroes the
            // scroll limit this kind had set.
            Game.edgeLock = null;
            Config.viewClamp[0] = 0;
            Config.viewClamp[1] = 0;
            Config.viewClamp[2] = Game.levelBounds[2];
            Config.viewClamp[3] = Game.levelBounds[3];
            if (attributes[0] == 0)
            {
                Game.scrollLimits[0] = 0;
            }
            else if (attributes[0] == 1)
            {
                Game.scrollLimits[2] = 0;
            }
            else if (attributes[0] == 4)
            {
                Game.scrollLimits[1] = 0;
            }
            else if (attributes[0] == 5)
            {
                Game.scrollLimits[3] = 0;
            }
        }
    }
}
