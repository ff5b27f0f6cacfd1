import javax.microedition.lcdui.Graphics;

class Actor {
    /**
     * This is a fixed pool of 500 waypoints.
     */
    public static Waypoint[] pool = new Waypoint[500];

    public static int slotCount = 0;

    /**
     * state 값이 적용될 변수
     */
    int state;

    int timer;

    int delay;

    /**
     * 캐릭터의 X좌표
     */
    int posX;

    /**
     * 캐릭터의 Y좌표
     */
    int posY;

    int health;

    /**
     * 이동 로직에 사용될 변수
     */
    int velX;
    int velY;

    /**
     * 그래픽으로 전환하기 위한 변수
     */
    int screenX;
    int drawY;
    /**
     * 변경될 flag들의 값이 적용될 변수
     */
    int flags;
    /**
     * 변경될 attribute들의 값이 적용될 변수
     */
    int[] attributes;
    int[] bounds;
    /**
     * 충돌 처리에 사용될 수치 값을 확인하기 위한 변수
     */
    int[] hitBox;
    /**
     * 충돌 처리에 사용될 수치 값을 확인하기 위한 변수
     */
    int[] boundsBox;
    /**
     * 충돌 처리에 사용될 수치 값을 확인하기 위한 변수
     */
    int[] attackBox;

    int actionIndex;

    int layer2;

    /**
     * 애니메이션을 위한 변수
     */
    Animation2 animator;

    Animation2 overlaySprite;
    private Animation2 auxSprite;

    private static boolean paused = false;

    Actor leader;
    private Actor owner2;

    private Actor target2;
    int pendingAction = -1;

    private static short[] shortBuffer = new short[200];

    private static int lastIndex = -1;

    public static int mode = 0;

    public static int targetTileY = 0;

    public static int hitCount = 0;

    private static int bonusCounter = 0;

    /**
     * 공격 쿨타임 체크 변수 (자동 공격에서 사용)
     */
    private static int fireCooldown = 15;

    private static int maxHeight = 768;

    static int baseSpeed = 50;

    static boolean enabled2 = true;

    static boolean dirty = false;

    static int flags2 = 768;

    static boolean aggressive = false;

    Waypoint waypoint;
    private Actor target3;
    static int aiMode = 0;

    private static int[] blockedTypes = {81, 74, 73, 80};

    public static int[] animTable;

    public static int[] angleTable;


    private void tick() {
        if (Game.scriptedMode && !isPlayerControlled()) {
            if (hitCount <= 0) {
                hitCount = 0;
                mode = 0;
                targetTileY = 0;
                return;
            }
            // mode and targetTileY are shifted left by 8 to match posX/posY, which carry 8
            // fraction bits.
            int angle = Engine.angleTo((mode << 8) - posX, (targetTileY << 8) - posY);
            setHitSlot(0);
            setHitSlot(2);
            if (attackBox[1] != 0 || attackBox[3] != 0 || attackBox[0] != 0 || attackBox[2] != 0) {
                Game.fireBullet(5, angle, attackBox[0], attackBox[1], layer2, attackBox[0], attackBox[1], false, 0);
            }
            setHitSlot(1);
            if (hitBox[1] != 0 || hitBox[3] != 0 || hitBox[0] != 0 || hitBox[2] != 0) {
                Game.fireBullet(5, angle, hitBox[0], hitBox[1], layer2, hitBox[0], hitBox[1], false, 0);
            }
            hitCount--;
            return;
        }
        setHitSlot(0);
        int index = 0;
        // The scan stops at the first null slot, so actors after a gap in Game.actors are never
        // checked for hits.
        while (index < Game.actorCount) {
            if (Game.actors[index] == null) {
                return;
            }
            // Only projectile types 0, 29, 11, 2 and 27 hurt this actor. Setting state 2 below
            // spends the projectile, so it hits once.
            if ((Game.actors[index].attributes[0] == 0 ||
                    Game.actors[index].attributes[0] == 29 ||
                    Game.actors[index].attributes[0] == 11 ||
                    Game.actors[index].attributes[0] == 2 ||
                    Game.actors[index].attributes[0] == 27) &&
                    Game.actors[index].state != 2 && Game.collides(Game.actors[index], boundsBox)) {
                int type = Game.actors[index].attributes[0];
                // With attributes[4] == 1 the projectile is still spent but does no damage, and
                // attributes[17] is left unchanged.
                if (attributes[4] != 1) {
                    onHit(this, getDamage(type), 1, Game.actors[index].attributes[3], Game.actors[index].attributes[4]);
                }
                Game.actors[index].state = 2;
                if (attributes[4] != 1) {
                    Game.actors[index].attributes[17] = 2;
                }
            }
            index++;
        }
        // attributes[11]이 남아있는 동안 actionIndex를 번갈아 바꿔 깜빡이게 함
        if (this.attributes[11] > 0) {
            if (this.attributes[11] % 2 == 0) {
                this.actionIndex = 1;
            } else {
                this.actionIndex = 0;
            }
            this.attributes[11]--;
        } else {
            this.actionIndex = 0;
            this.attributes[11] = 0;
        }
        switch (this.state) {
            case 0:
                this.velX = 0;
                this.velY = 0;
                playAction(this.attributes[0], 1);
                if (this.attributes[5] > 0) {
                    this.waypoint = findUnitById(this.attributes[5]);
                    this.state = 3;
                    return;
                }
                return;
            case 3:
                // fireCooldown is static, so every actor in state 3 decrements it and they all
                // share one burst cycle. With one actor it fires on each tick from 0 down to -15
                // (16 ticks), then resets to 15 and waits 15 ticks.
                fireCooldown--;
                if (fireCooldown <= 0) {
                    if (this.attributes[0] == 4) {
                        playAction(5, -1);
                    } else {
                        playAction(1, -1);
                    }
                    if (fireCooldown <= -15) {
                        fireCooldown = 15;
                    }
                    // The first firing tick only picks the player as target. Shots start on the
                    // following tick.
                    if (this.target3 == null) {
                        aiMode = 2;
                        this.target3 = Game.player;
                    } else {
                        setHitSlot(0);
                        setHitSlot(2);
                        if (attackBox[1] != 0 || attackBox[3] != 0 || attackBox[0] != 0 || attackBox[2] != 0) {
                            // The aim point is shifted horizontally by Engine.random(10, 24),
                            // converted to position units.
                            Game.fireBullet(5, Engine.angleTo(this.target3.posX + (Engine.random(10, 24) << 8) - this.posX, this.target3.posY - this.posY),
                                    attackBox[0], attackBox[1], this.layer2, this.posX, this.posY, false, 0);
                        }
                    }
                } else if (this.attributes[0] == 4) {
                    playAction(4, -1);
                } else {
                    playAction(0, -1);
                }
                // maxHeight is static and shared. A waypoint speed of 0 keeps whatever speed the
                // last actor set.
                if (this.waypoint != null && this.waypoint.speed != 0) {
                    maxHeight = this.waypoint.speed << 8;
                }
                // On arrival the actor pauses 15 ticks (attributes[9]) and fires in bursts of 6
                // ticks on, 6 ticks off (attributes[6] and [7]). A type 9 waypoint sends it to
                // state 11 instead.
                if (this.waypoint != null && moveTo(this.waypoint.x, this.waypoint.y, maxHeight)) {
                    this.attributes[9] = 15;
                    this.velX = 0;
                    this.velY = 0;
                    this.attributes[6] = 6;
                    this.attributes[7] = 6;
                    if (this.waypoint.type == 9) {
                        this.state = 11;
                    } else {
                        this.state = 4;
                    }
                    // The next waypoint is fetched on arrival, before the pause. If there is none,
                    // the actor is removed at once, even when it has just entered state 11.
                    this.waypoint = findUnitById(this.waypoint.next);
                    if (this.waypoint == null) {
                        markRemoved();
                        return;
                    }
                    return;
                }
                return;
            case 4:
                if (this.attributes[6] > 0) {
                    this.attributes[6]--;
                    if (this.attributes[0] == 4) {
                        playAction(5, -1);
                    } else {
                        playAction(1, -1);
                    }
                    if (this.target3 == null) {
                        aiMode = 2;
                        this.target3 = Game.player;
                    } else {
                        setHitSlot(0);
                        setHitSlot(2);
                        if (attackBox[1] != 0 || attackBox[3] != 0 || attackBox[0] != 0 || attackBox[2] != 0) {
                            Game.fireBullet(5, Engine.angleTo(this.target3.posX + (Engine.random(10, 24) << 8) - this.posX, this.target3.posY - this.posY),
                                    attackBox[0], attackBox[1], this.layer2, this.posX, this.posY, false, 0);
                        }
                    }
                } else if (this.attributes[7] > 0) {
                    this.attributes[7]--;
                } else {
                    this.attributes[6] = 6;
                    this.attributes[7] = 6;
                }
                if (this.attributes[9] > 0) {
                    this.attributes[9]--;
                    return;
                } else {
                    // Leaving the pause resets the shared cooldown to 15, which delays every other
                    // actor in state 3 as well.
                    fireCooldown = 15;
                    this.state = 3;
                    return;
                }
            case 7:
                // The actor leaves the hit reaction when the animation ends or no action is
                // pending. Health in attributes[2] at 0 or below leads to state 9.
                if (this.animator.isFinished() || this.pendingAction == -1) {
                    if (this.attributes[2] <= 0) {
                        this.state = 9;
                        return;
                    } else {
                        this.state = 3;
                        return;
                    }
                }
                return;
            case 9:
                if (this.animator.isFinished()) {
                    // With attributes[4] == 1, action 11 is requested again every tick. Type 4 is
                    // removed, and other types stay on their last frame.
                    if (this.attributes[4] == 1) {
                        playAction(11, -1);
                        return;
                    } else if (this.attributes[0] == 4) {
                        markRemoved();
                        return;
                    } else {
                        return;
                    }
                }
                return;
            case 10:
                // baseSpeed is a static countdown shared by all actors in states 10 and 12. It is
                // restarted at 50.
                baseSpeed--;
                if (this.attributes[10] == 0 && baseSpeed <= 0) {
                    playAction(9, -1);
                } else {
                    playAction(8, -1);
                }
                // Once the countdown runs out, this waits until slot 2 of the current frame
                // defines an attack box before it acts.
                if (baseSpeed <= 0) {
                    setHitSlot(2);
                    if (attackBox[1] != 0 || attackBox[3] != 0 || attackBox[0] != 0 || attackBox[2] != 0) {
                        Game.playSound(16);
                        if (this.attributes[10] == 0) {
                            // The + binds before <<, so this is (screenX + offset) << 8. Screen
                            // pixels become position units with 8 fraction bits.
                            int spawnX = ((Actor) Game.player).screenX + Animation2.getOffsetX() << 8;
                            int spawnY = ((Actor) Game.player).drawY + Animation2.getOffsetY() << 8;
                            // attributes[10] makes sure the spawn and its effect happen only once
                            // per actor.
                            if (this.attributes[10] == 0) {
                                Actor spawned = Game.spawnActor(spawnX, spawnY, 7, 22);
                                spawned.flags = spawned.flags | 4;
                                spawned.attributes[2] = 15;
                                spawned.layer2 = 10;
                                spawned.velX = 0;
                                spawned.velY = 0;
                                spawned.owner2 = this;
                                this.attributes[10] = 1;
                                Actor effect = Game.spawnActor(this.attackBox[0], this.attackBox[1], 4, 39);
                                effect.layer2 = this.layer2 + 1;
                                effect.flags = 12;
                                effect.velX = 0;
                                // -5120 is -20 << 8, so the effect rises 20 units per tick.
                                effect.velY = -5120;
                                effect.owner2 = this;
                            }
                        }
                        baseSpeed = 50;
                        this.state = 12;
                        return;
                    }
                    return;
                }
                return;
            case 11:
                // 768 is 3 << 8, so the actor moves 3 units per tick. 30720 is 120 << 8, so it
                // turns around 120 units beyond the view edge.
                this.velX = isLeftFacing() ? -768 : 768;
                playAction(8, -1);
                if (this.velX > 0 && this.posX > Game.viewRect[2] + 30720) {
                    setFacing(true);
                    this.velX = 0;
                } else if (this.velX == 0 || (this.velX < 0 && this.posX < Game.viewRect[0] - 30720)) {
                    setFacing(false);
                    this.velX = 0;
                }
                // 12800 is 50 << 8. Once the actor is 50 units inside the view in its direction of
                // travel, it switches to state 10.
                if (this.velX > 0 && this.posX >= Game.viewRect[0] + 12800) {
                    baseSpeed = 50;
                    this.state = 10;
                }
                if (this.velX < 0 && this.posX <= Game.viewRect[2] - 12800) {
                    baseSpeed = 50;
                    this.state = 10;
                }
                clampBounds();
                return;
            case 12:
                // enabled2 is static, so after it is cleared only the first actor to reach this
                // point releases its linked actors. The actor in attributes[13] is tried only when
                // the first one is absent or harmless.
                if (!enabled2) {
                    enabled2 = true;
                    if (this.attributes[12] != -1 || this.attributes[13] != -1) {
                        Actor first = null;
                        if (this.attributes[12] != -1) {
                            first = Game.findActor(this.attributes[12]);
                        }
                        if (!isHarmless(first)) {
                            first.clearFlags();
                        } else if (this.attributes[13] != -1) {
                            Actor second = Game.findActor(this.attributes[13]);
                            if (!isHarmless(second)) {
                                second.clearFlags();
                            }
                        }
                    }
                }
                this.velX = isLeftFacing() ? -768 : 768;
                playAction(8, -1);
                if (this.velX > 0 && this.posX > Game.viewRect[2] + 30720) {
                    this.state = 11;
                    setFacing(true);
                    this.velX = 0;
                } else if (this.velX == 0 || (this.velX < 0 && this.posX < Game.viewRect[0] - 30720)) {
                    setFacing(false);
                    this.velX = 0;
                    this.state = 11;
                }
                // While the player is in state 85, the countdown is held.
                if (Game.player.state != 85) {
                    baseSpeed--;
                }
                if (baseSpeed <= 0) {
                    clampBounds();
                    return;
                }
                return;
            case 13:
                // The actor is parked 120 units beyond the edge it faces away from, so that it
                // walks into view. It stays there until enabled2 is set.
                if (isLeftFacing()) {
                    this.posX = Game.viewRect[2] + 30720;
                } else {
                    this.posX = Game.viewRect[0] - 30720;
                }
                if (enabled2) {
                    this.state = 11;
                    return;
                }
                return;
            default:
                return;
        }
    }

    final void setState(int newState) {
        // Setting the same state again changes nothing.
        if (this.state == newState) {
            return;
        }
        this.state = newState;
    }

    static boolean isPlayerAttached() {
        return GameData.playerAttached;
    }

    final void kill() {
        // Action 216 is skipped if the animation is already 221. The game state does not change in
        // scripted mode with gameMode 2.
        Game.player.state = 60;
        if (getAnimId() != 221) {
            Game.player.playAction(216, 1);
        }
        if (!(Game.scriptedMode && Game.gameMode == 2)) {
            Game.setGameState(10);
        }
        Game.partner.playAction(1, -1);
    }

    private void act() {
        // The attached player copies the position before this tick's movement, so it trails by one
        // tick.
        if (GameData.playerAttached) {
            Game.player.posX = this.posX;
            Game.player.posY = this.posY;
        }
        switch (this.state) {
            case 0:
                playAction(0, -1);
                break;
            case 2:
                Game.playSound(25);
                if (getAnimId() != 4) {
                    playAction(1, -1);
                }
                // attributes[7] holds the first waypoint id, and -1 means no path.
                if (this.attributes[7] != -1) {
                    if (this.waypoint == null) {
                        this.waypoint = findUnitById(this.attributes[7]);
                    }
                    if (this.waypoint == null) {
                        setState(1);
                        playAction(0, -1);
                        return;
                    } else {
                        if (this.waypoint.speed > 0) {
                            // flags2 is a shared static speed. It is reset to 0 at the end of a
                            // path, and a waypoint speed of 0 keeps the previous value.
                            flags2 = this.waypoint.speed << 8;
                        }
                        faceToward(this.waypoint.x, this.waypoint.y);
                        if (moveAlongPath(this.waypoint.x, this.waypoint.y, flags2)) {
                            if (this.waypoint.next == -1) {
                                setState(1);
                                flags2 = 0;
                                if (getAnimId() != 4) {
                                    playAction(0, -1);
                                }
                                return;
                            } else {
                                this.waypoint = findUnitById(this.waypoint.next);
                                break;
                            }
                        }
                    }
                } else {
                    setState(1);
                    playAction(0, -1);
                    break;
                }
                break;
            case 3:
                Game.updateScene();
                break;
            case 5:
                // The sound plays on the middle frame of action 2. With 10 frames that is frame 5,
                // and it repeats for every tick spent on that frame.
                if (this.animator.getAction() == 2 && this.animator.getFrame() == this.animator.getSprite().getFrameCount(this.animator.getAction()) >> 1) {
                    Game.playSound(24);
                }
                if (this.animator.isFinished()) {
                    Game.targetX = Game.partner.attributes[21];
                    Game.targetY = Game.partner.attributes[22];
                    Game.player.subState = 2;
                    setState(2);
                    break;
                }
                break;
            case 6:
                if (this.animator.isFinished()) {
                    setState(3);
                    playAction(4, -1);
                    break;
                }
                break;
        }
        // auxSprite is advanced in every state, so it must be set before act runs.
        this.auxSprite.update(Engine.frameTime);
    }

    private void checkHits() {
        // An actor with attributes[3] at 0 or below never checks for hits.
        if (this.attributes[3] <= 0) {
            return;
        }
        int index = 0;
        while (true) {
            int i = index;
            if (i < Game.actorCount) {
                if (Game.actors[i] == null) {
                    return;
                }
                // Only spent projectiles with attributes[17] == 3 count here. Resetting it to 0
                // lets each one hit only once.
                if (Game.actors[i].state == 2 && Game.actors[i].attributes[17] == 3 && Game.collides(Game.actors[i], this.bounds)) {
                    int type = Game.actors[i].attributes[0];
                    Game.actors[i].attributes[17] = 0;
                    onHit(this, getDamage(type), 1, Game.actors[i].attributes[3], Game.actors[i].attributes[4]);
                }
                index = i + 1;
            } else {
                return;
            }
        }
    }

    private void updateBehavior2() {
        setHitSlot(0);
        int category = Game.typeCategory[this.attributes[0]];
        int action = this.animator.getAction();
        boolean hit = false;
        // Action 83 is consumed by the first colliding projectile of the listed types. That
        // projectile is marked spent, and this actor is removed.
        if (category == 4 && action == 83) {
            int index = 0;
            while (true) {
                int i2 = index;
                if (i2 < Game.actorCount) {
                    if (Game.actors[i2] == null || Game.actors[i2].state == 2 ||
                            !(Game.actors[i2].attributes[0] == 0 || Game.actors[i2].attributes[0] == 29 ||
                                    Game.actors[i2].attributes[0] == 27 || Game.actors[i2].attributes[0] == 26 || Game.actors[i2].attributes[0] == 2 ||
                                    Game.actors[i2].attributes[0] == 11 || Game.actors[i2].attributes[0] == 20) ||
                            !Game.collides(Game.actors[i2], this.boundsBox)) {
                        index = i2 + 1;
                    } else {
                        Game.actors[i2].state = 2;
                        switch (category) {
                            case 4:
                                switch (action) {
                                    case 83:
                                        Game.spawnEffect(this.posX, this.posY, false, 3);
                                        markRemoved();
                                        break;
                                }
                        }
                        hit = true;
                        break;
                    }
                } else {
                    break;
                }
            }
        }
        if (!hit) {
            switch (Game.typeCategory[this.attributes[0]]) {
                case 4:
                    switch (this.animator.getAction()) {
                        case 5:
                        case 6:
                        case 130:
                            setHitSlot(0);
                            int scan = 0;
                            while (true) {
                                int i3 = scan;
                                if (i3 < Game.actorCount) {
                                    if (Game.actors[i3] == null || Game.actors[i3].attributes[0] != 15 || !Game.overlaps(Game.actors[i3].bounds, this.bounds) || (this.flags & 16) == 0) {
                                        scan = i3 + 1;
                                    } else {
                                        // -17 is ~16, so this clears flag 16 when the actor
                                        // overlaps a type 15 actor.
                                        this.flags &= -17;
                                        break;
                                    }
                                } else {
                                    break;
                                }
                            }
                            // Nearby actors are notified only while flag 16 is clear and the
                            // action is not 130.
                            if (this.animator.getAction() != 130 && (this.flags & 16) == 0) {
                                notifyNearby(5, 1, true);
                                return;
                            }
                            return;
                        case 56:
                        case 57:
                            // The current animation is restarted once when no action is pending.
                            if (this.pendingAction == -1) {
                                playAction(getAnimId(), 1);
                            }
                            if (this.animator.isFinished()) {
                                // attributes[4] holds a linked actor id. It is released once and
                                // then set to -1.
                                if (this.attributes[4] > 0) {
                                    Actor linked = Game.findActor(this.attributes[4]);
                                    if (linked != null) {
                                        linked.clearFlags();
                                        this.attributes[4] = -1;
                                    }
                                }
                                playAction(1, 1);
                                return;
                            }
                            return;
                        case 63:
                            if (isNear(70, this.posX, this.posY)) {
                                attachToLeader();
                                this.leader.layer2 = 1;
                            }
                            if (this.animator.isFinished()) {
                                detachFromLeader();
                                Game.spawnEffect(this.posX, this.posY, true, 2);
                                this.animator.setAction(66, -1);
                            }
                            this.screenX = Game.toScreenX(this.posX);
                            this.drawY = Game.toScreenY(this.posY);
                            return;
                        case 65:
                            this.layer2 = -4;
                            this.screenX = Game.toScreenX(this.posX);
                            this.drawY = Game.toScreenY(this.posY);
                            return;
                        case 66:
                            this.layer2 = -4;
                            this.screenX = Game.toScreenX(this.posX);
                            this.drawY = Game.toScreenY(this.posY);
                            return;
                        case 68:
                        case 86:
                        case 87:
                            if (this.animator.getAction() == 86) {
                                int zone = 0;
                                while (true) {
                                    int i4 = zone;
                                    if (i4 >= Game.zoneCount) {
                                        break;
                                    } else if (Game.overlaps(Game.viewRect, Game.zones[i4]) && this.posY > Game.zones[i4][3] - 10240) {
                                        markRemoved();
                                        Game.remaining--;
                                        break;
                                    } else {
                                        zone = i4 + 1;
                                    }
                                }
                            }
                            // 320 is the screen height. The actor is dropped once it is drawn
                            // below it, allowing for one more tick of fall.
                            if (this.drawY > 320 + (this.velY >> 8)) {
                                markRemoved();
                                Game.remaining--;
                                return;
                            }
                            // posX subtracts velX, so a positive velX moves this actor left.
                            this.posX -= this.velX;
                            this.posY += this.velY;
                            return;
                        case 83:
                            setHitSlot(0);
                            // A box whose left and right edges are equal is empty, so no hit is
                            // tested.
                            if (this.boundsBox[0] != this.boundsBox[2]) {
                                if (Game.overlaps(this.boundsBox, Game.player.hitBox) || (Game.partner != null && Game.overlaps(this.boundsBox, Game.partner.hitBox))) {
                                    Game.spawnEffect(this.posX, this.posY, false, 3);
                                    markRemoved();
                                    return;
                                }
                                return;
                            }
                            return;
                        case 131:
                            if (this.animator.isFinished()) {
                                Game.spawnEffect(this.posX, this.posY, true, 1);
                                this.animator.setAction(66, -1);
                            }
                            this.screenX = Game.toScreenX(this.posX);
                            this.drawY = Game.toScreenY(this.posY);
                            return;
                        default:
                            return;
                    }
                case 29:
                    if (this.animator.getAction() < 20 || this.animator.getAction() > 23) {
                        return;
                    }
                    return;
                case 44:
                    switch (this.animator.getAction()) {
                        case 0:
                        case 4:
                        case 8:
                            notifyNearby(70, 2, true);
                            // Category 44 actors are removed as soon as their animation ends.
                            if (this.animator.isFinished()) {
                                markRemoved();
                                return;
                            }
                            return;
                        case 1:
                            this.velX = 0;
                            this.velY = 0;
                            notifyNearby(70, 2, false);
                            if (this.animator.isFinished()) {
                                markRemoved();
                                return;
                            }
                            return;
                        case 2:
                        default:
                            return;
                        case 3:
                        case 5:
                            notifyNearby(70, 2, true);
                            if (this.animator.isFinished()) {
                                markRemoved();
                                return;
                            }
                            return;
                        case 6:
                            if (this.animator.isFinished()) {
                                markRemoved();
                                return;
                            }
                            return;
                        case 7:
                            notifyNearby(70, 2, true);
                            if (this.animator.isFinished()) {
                                markRemoved();
                                return;
                            }
                            return;
                        case 9:
                            notifyNearby(70, 3, true);
                            if (this.animator.isFinished()) {
                                markRemoved();
                                return;
                            }
                            return;
                    }
                default:
                    return;
            }
        }
    }

    public static void drawBar(Graphics graphics, int value, int max, int screenX, int screenY) {
        if (value > max) {
            value = max;
        }
        Game.sprites[13].drawFrame(graphics, 47, screenX, screenY, 0);
        // The bar is 48 pixels wide, starting 24 pixels left of screenX. For example, 30 of 60
        // draws 24 pixels. max must be positive, since 0 throws ArithmeticException.
        Engine.setClip(screenX - 24, screenY - 1, (value * 48) / max, 3);
        Game.sprites[13].drawFrame(graphics, 48, screenX, screenY, 0);
        // The clip is restored to the full 240 by 320 screen.
        Engine.setClip(0, 0, 240, 320);
    }

    static int getDamage(int i) {
        // The multiplier is 2 when Engine.random(0, 100) exceeds 70, and 1 otherwise.
        int i2 = Engine.random(0, 100) > 70 ? 2 : 1;
        switch (i) {
            case 0:
            case 11:
            case 26:
            case 29:
                if (aggressive) {
                    return 250;
                }
                // Damage uses entry 1 of the player's 7-entry row in GameData.stats. Type 29
                // always triples it, and the others multiply it by the random factor.
                return i == 29 ? GameData.stats[(Game.player.level * 7) + 1] * 3 : GameData.stats[(Game.player.level * 7) + 1] * i2;
            case 1:
            case 25:
                return 10;
            case 2:
            case 27:
                aggressive = false;
                // This gives 100, or 200 on a doubled roll. It also clears aggressive as a side
                // effect.
                return (i2 * 50) << 1;
            case 3:
                if (aggressive) {
                    return 0;
                }
                return Game.player.isSpecialAnim() ? 8 : 15;
            case 4:
            case 6:
            case 7:
            case 9:
            case 12:
            case 21:
            case 22:
            default:
                return 0;
            case 5:
                return 10;
            case 8:
                return 5;
            case 10:
                return 20;
            case 13:
                return 50;
            case 14:
                return 12;
            case 15:
                aggressive = false;
                return 50;
            case 16:
                return 50;
            case 17:
                return 30;
            case 18:
                // Difficulty 0, 1 and 2 give 3, 4 and 5. Any other value also gives 5.
                if (Game.difficulty == 0) {
                    return 3;
                }
                if (Game.difficulty == 1) {
                    return 4;
                }
                if (Game.difficulty == 2) {
                    return 5;
                }
                return 5;
            case 19:
                return 3;
            case 20:
                return 5;
        }
    }

}
