class Actor {

    Animation2 overlaySprite;
    Cinematic aiController;
    int state;
    int[] attributes;
    int[] bounds;
    int type;
    int health;
    int posX;
    int posY;
    int[] attackBox;
    int velX;
    int velY;
    int screenX;
    int drawY;
    int timer;
    int layer;
    int layer2;

    /**
     * Clears motion, timer and layer but leaves layer2 untouched.
     */
    final void resetCounters() {
        this.velX = 0;
        this.velY = 0;
        this.timer = 0;
        this.layer = 0;
    }

    /**
     * True when the body animation is one of a fixed set of ids. This decides which animation pair
     * is used on routes.
     */
    private boolean isAttackFrame() {
        int frame = this.animator.getCurrent();

        return frame == 53
                || frame == 54
                || frame == 57
                || frame == 58
                || frame == 68
                || frame == 69;
    }

    /**
     * Runs once per tick. A running aiController takes over completely, so the state switch below
     * runs only on ticks when no controller is attached.
     */
    private void updateAI() {
        // A positive attributes[3] triggers a target search before anything else, so the states
        // below see the result on the same tick.
        if (this.attributes[3] > 0) {
            this.findTarget();
        }

        // attributes[13] is a countdown that flips actionIndex between 2 and 0/1 on each tick. For
        // example, from 3 the ticks give 0/1, then 2, then 0/1, and then it settles.
        if (this.attributes[13] > 0) {
            if (this.attributes[13] % 2 == 0) {
                this.actionIndex = 2;
            } else if (this.attributes[1] == 0) {
                this.actionIndex = 1;
            } else {
                this.actionIndex = 0;
            }

            this.attributes[13]--;
        } else {
            if (this.attributes[1] == 0) {
                this.actionIndex = 1;
            } else {
                this.actionIndex = 0;
            }

            // Clamps a negative attributes[13] back to 0 so the countdown branch cannot fire
            // again.
            this.attributes[13] = 0;
        }

        aiMode = 2;
        this.target3 = Main.player;
        int direction;
        // Once the controller reports it is finished it is dropped. The state machine resumes only
        // on the next tick, because this tick still returns early.
        if (this.aiController != null) {
            this.aiController.update();
            if (this.aiController.isFinished()) {
                this.aiController = null;
            }
            return;

        }
        // State 0 is only a dispatcher. attributes[1] selects the behaviour family, and the chosen
        // state runs from the next tick.
        switch (this.state) {
            case 0:
                switch (this.attributes[1]) {
                    case 0:
                        this.state = 1;
                        break;
                    case 1:
                    case 6:
                        this.state = 7;
                        break;
                    case 2:
                        if (this.attributes[7] == 1) {
                            this.state = 10;
                        } else {
                            this.state = 9;
                        }
                        break;
                    case 3:
                        this.state = 13;
                        break;
                    case 4:
                        this.state = 20;
                        break;
                    case 5:
                        this.state = 23;
                        break;
                    case 7:
                        this.state = 5;
                        break;
                }
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                // States 1 to 6 share this inner switch so that overlaySprite is advanced once,
                // after whichever sub-state ran.
                Actor self = this;
                switch (self.state) {
                    case 1:
                        if (self.overlaySprite == null) {
                            self.overlaySprite = new Animation2(Main.spriteData[32], self.screenX, self.drawY);
                        }

                        // Keeps the overlay on the same facing offset as the actor's animation,
                        // measured from 20 for the body and from 36 for the overlay.
                        self.overlaySprite.setAnimation(36 + (self.currentAnimation() - 20), -1);
                        // An assigned route in attributes[4] takes priority over looking for a
                        // target.
                        if (self.attributes[4] != -1) {
                            self.setMode(5);
                        } else {
                            // Picks the first non-blocking type 8 actor with a clear path. Actors
                            // that are not visible are skipped with continue and do not end the
                            // scan.
                            for (int i = 0; i < Main.actorCount; i++) {
                                if (Main.actors[i] != null && Main.actors[i].type == 8 && !Main.actors[i].isBlocking()) {
                                    self.target2 = Main.actors[i];
                                    if (!hasClearPath(self.target2.posX, self.target2.posY, self.posX, self.posY)) {
                                        continue;
                                    }

                                    // A target beyond 160 is chased. Otherwise the actor attacks
                                    // at once, and the aim angle is stored in attributes[12] for
                                    // the spawned shots.
                                    if (Main.distance(self.target2.posX, self.target2.posY, self.posX, self.posY) > 160) {
                                        self.setMode(3);
                                        return;
                                    }

                                    self.setMode(4);
                                    direction = MathUtil.angle(self.target2.posX - self.posX, self.target2.posY - self.posY);
                                    self.attributes[12] = direction;
                                    // Rounds the angle to the nearest of eight sectors of 32, with
                                    // wrap-around. For example, 40 gives (56/32)%8 = 1, and 250
                                    // gives (266/32)%8 = 0.
                                    direction = (direction + 16) / 32 % 8;
                                    if (self.overlaySprite.getCurrent() != direction + 44) {
                                        self.overlaySprite.setAnimation(direction + 44, 1);
                                    }

                                    return;
                                }
                            }
                        }
                        break;
                    case 2:
                        // Attacking continues only while the target stays within 160 and in view.
                        // Losing either one switches to the chase mode.
                        if (Main.distance(self.target2.posX, self.target2.posY, self.posX, self.posY) <= 160) {
                            if (hasClearPath(self.target2.posX, self.target2.posY, self.posX, self.posY)) {
                                self.setMode(4);
                                direction = MathUtil.angle(self.target2.posX - self.posX, self.target2.posY - self.posY);
                                self.attributes[12] = direction;
                                direction = (direction + 16) / 32 % 8;
                                if (self.overlaySprite.getCurrent() != direction + 44) {
                                    self.overlaySprite.setAnimation(direction + 44, 1);
                                }
                                break;
                            }
                        }

                        self.setMode(3);
                        break;
                    case 3:
                        // Event 25 is raised on every tick of the chase, not only on the first
                        // one.
                        Main.notifyEvent(25);
                        if (self.moveAlongPath(self.target2.posX, self.target2.posY, 256)) {
                            self.setMode(1);
                        }

                        // Facing and walk animations follow the next path waypoint rather than the
                        // target, so the sprite points where it is actually moving.
                        if (self.currentWaypoint != null) {
                            self.faceWaypoint(self.currentWaypoint);
                            self.playAction(28 + self.attributes[11], -1);
                            if (self.overlaySprite == null) {
                                self.overlaySprite = new Animation2(Main.spriteData[32], self.screenX, self.drawY);
                            }

                            self.overlaySprite.setAnimation(36 + self.attributes[11], -1);
                        }

                        // The range and line-of-sight check runs after the move step, so a target
                        // that comes into view ends the chase on the same tick.
                        if (Main.distance(self.target2.posX, self.target2.posY, self.posX, self.posY) <= 160 && hasClearPath(self.target2.posX, self.target2.posY, self.posX, self.posY)) {
                            self.setMode(4);
                            direction = MathUtil.angle(self.target2.posX - self.posX, self.target2.posY - self.posY);
                            self.attributes[12] = direction;
                            direction = (direction + 16) / 32 % 8;
                            if (self.overlaySprite.getCurrent() != direction + 44) {
                                self.overlaySprite.setAnimation(direction + 44, 1);
                            }
                        }
                        break;
                    case 4:
                        self.playAction(20 + self.attributes[11], -1);
                        // The attack box is rebuilt every tick from the overlay's current frame,
                        // because each frame can have a different box.
                        self.attackBox = new int[4];
                        self.overlaySprite.getSprite().getFrameBox(self.overlaySprite.getCurrent(), 1, 2, self.attackBox, 0);
                        // Move the frame box to the actor's position, then back to fixed point
                        self.attackBox[0] += self.posX >> 8;
                        self.attackBox[1] += self.posY >> 8;
                        // Turns the frame's width and height into right and bottom edges. For
                        // example, box (-4,-10,8,20) at pixel (100,50) becomes (96,40,104,60)
                        // before the shift.
                        self.attackBox[2] += self.attackBox[0];
                        self.attackBox[3] += self.attackBox[1];
                        self.attackBox[0] <<= 8;
                        self.attackBox[1] <<= 8;
                        self.attackBox[2] <<= 8;
                        self.attackBox[3] <<= 8;
                        Actor actor;
                        // When random(1,10) returns 2 a type 24 actor is spawned at the box
                        // corner. Only when the second roll is above 1 does it receive the
                        // target's pixel position in attributes[15] and [16].
                        if (MathUtil.random(1, 10) == 2
                                && (actor = Main.spawnActor(24, self.attributes[12], self.attackBox[0], self.attackBox[1], self.layer2, self.attackBox[0], self.attackBox[1], false, 0)) != null
                                && MathUtil.random(1, 4) > 1) {
                            actor.attributes[15] = self.target2.posX >> 8;
                            actor.attributes[16] = self.target2.posY >> 8;
                        }

                        // The attack lasts exactly as long as the overlay animation. After that it
                        // re-checks range through state 2.
                        if (self.overlaySprite.isFinished()) {
                            self.setState(2);
                        }
                        break;
                    case 5:
                        Main.notifyEvent(25);
                        // attributes[4] holds the id of the next route waypoint, and -1 means
                        // there is no route. attributes[5] is the wait counter at each stop.
                        if (self.attributes[4] != -1) {
                            if (self.waypoint == null) {
                                // A waypoint is looked up only on the first tick of the route.
                                // Later waypoints come from the advance step below.
                                self.waypoint = findUnitById(self.attributes[4]);
                                self.faceWaypoint(self.waypoint);
                                self.playAction(28 + self.attributes[11], -1);
                                self.overlaySprite.setAnimation(36 + self.attributes[11], -1);
                            }

                            // The actor stands still until the stop's delay runs out, and only
                            // then moves on.
                            if (self.attributes[5] > 0) {
                                self.attributes[5]--;
                            } else if (self.moveToward(self.waypoint.x, self.waypoint.y, 256)) {
                                self.attributes[5] = self.waypoint.delay;
                                if (self.waypoint.next != -1) {
                                    self.waypoint = findUnitById(self.waypoint.next);
                                    self.faceWaypoint(self.waypoint);
                                    self.playAction(28 + self.attributes[11], -1);
                                    self.overlaySprite.setAnimation(36 + self.attributes[11], -1);
                                } else {
                                    self.setState(1);
                                }

                                // This runs after the waypoint may have advanced, so attributes[4]
                                // holds the id beyond the one now being walked to. At the final
                                // stop it becomes -1.
                                self.attributes[4] = self.waypoint.next;
                            }
                        } else {
                            self.attributes[4] = -1;
                            self.setState(1);
                        }
                        break;
                    case 6:
                        self.returnToIdle();
                        break;
                }

                if (self.overlaySprite != null) {
                    self.overlaySprite.update(MathUtil.frameDelta);
                }
                return;
            case 7:
                // attributes[5] counts down the wait, and attributes[6] keeps the last waypoint
                // delay so a wait can be restarted when no waypoint is found.
                --this.attributes[5];
                if (this.attributes[5] <= 0) {
                    if (this.attributes[4] != -1) {
                        this.waypoint = findUnitById(this.attributes[4]);
                        if (this.waypoint != null) {
                            this.attributes[6] = this.attributes[5] = this.waypoint.delay;
                            this.faceToward(this.waypoint.x, this.waypoint.y);
                            MathUtil.random(0, 9);
                            if (this.isAttackFrame()) {
                                this.playAction(this.attributes[0] + 1, -1);
                            } else if (this.isMelee()) {
                                if (Main.alternateMode) {
                                    this.playAction(74, -1);
                                } else {
                                    this.playAction(0, -1);
                                    this.attributes[1] = 1;
                                }
                            } else if (MathUtil.random(0, 9) >= 0) {
                                // Converts the direction to degrees and rounds it to quarters: 0
                                // to 44 gives 0, 45 to 134 gives 1, and so on. Both 0 and 4 cover
                                // the wrap around 0°, so they share an animation.
                                direction = MathUtil.toDegrees(MathUtil.angle(this.waypoint.x - this.posX, this.waypoint.y - this.posY));
                                direction = (direction + 45) / 90;
                                if (direction == 0 || direction == 4 || direction == 2) {
                                    this.playAction(9, -1);
                                } else if (direction == 1) {
                                    this.playAction(8, -1);
                                } else if (direction == 3) {
                                    this.playAction(7, -1);
                                }
                            } else {
                                this.playAction(0, -1);
                            }

                            // attributes[0] set to 0 overrides whichever walk animation was chosen
                            // above.
                            if (this.attributes[0] == 0) {
                                this.playAction(0, -1);
                            }

                            this.state = 8;
                        } else {
                            this.attributes[5] = this.attributes[6];
                            this.state = 9;
                        }
                    } else {
                        this.attributes[5] = this.attributes[6];
                        this.state = 9;
                    }
                }
                break;
            case 8:
                // On arrival the idle animation matches the walk animation that was playing: 7
                // gives 1, 8 gives 2, and any other gives 3.
                if (this.moveAlongPath(this.waypoint.x, this.waypoint.y, 256)) {
                    this.attributes[4] = this.waypoint.next;
                    if (this.isAttackFrame()) {
                        this.playAction(this.attributes[0], -1);
                    } else if (this.isMelee()) {
                        this.playAction(81, 1);
                    } else {
                        direction = 3;
                        switch (this.animator.getCurrent()) {
                            case 7:
                                direction = 1;
                                break;
                            case 8:
                                direction = 2;
                        }

                        this.playAction(direction, -1);
                    }

                    // Melee actors go to state 16 after arriving, so they leave the patrol loop
                    // once their animation ends.
                    if (this.isMelee()) {
                        this.state = 16;
                    } else {
                        this.state = 7;
                    }
                }
                break;
            case 9:
                --this.attributes[5];
                if (this.attributes[5] <= 0) {
                    if (this.attributes[4] != -1) {
                        // A missing waypoint does not stop the actor. It idles in state 10 facing
                        // target3, with the animation picked from the quarter the target lies in.
                        this.waypoint = findUnitById(this.attributes[4]);
                        if (this.waypoint != null) {
                            this.attributes[5] = this.waypoint.delay;
                            direction = MathUtil.toDegrees(MathUtil.angle(this.waypoint.x - this.posX, this.waypoint.y - this.posY));
                            direction = (direction + 45) / 90;
                            if (direction != 0 && direction != 4) {
                                if (direction == 1) {
                                    this.playAction(8, -1);
                                } else if (direction == 2) {
                                    this.faceToward(this.waypoint.x, this.waypoint.y);
                                    this.playAction(9, -1);
                                } else if (direction == 3) {
                                    this.playAction(7, -1);
                                }
                            } else {
                                this.playAction(9, -1);
                            }

                            this.state = 11;
                        } else {
                            this.attributes[5] = this.attributes[6];
                            direction = 0;
                            if (this.target3 != null) {
                                direction = MathUtil.toDegrees(MathUtil.angle(this.target3.posX - this.posX, this.target3.posY - this.posY));
                                direction = (direction + 45) / 90;
                            }

                            int anim = 6;
                            if (direction == 1) {
                                anim = 4;
                            } else if (direction == 2) {
                                this.faceToward(this.target3.posX, this.target3.posY);
                            } else if (direction == 3) {
                                anim = 5;
                            }

                            this.playAction(anim, -1);
                            this.state = 10;
                        }
                    } else {
                        // With no route, a delay of 0 or less is replaced by 20 so the idle
                        // countdown cannot fire on every tick.
                        if (this.attributes[6] <= 0) {
                            this.attributes[6] = 20;
                        }

                        this.attributes[5] = this.attributes[6];
                        direction = 0;
                        if (this.target3 != null) {
                            direction = MathUtil.toDegrees(MathUtil.angle(this.target3.posX - this.posX, this.target3.posY - this.posY));
                            direction = (direction + 45) / 90;
                        }

                        int anim = 6;
                        if (direction == 1) {
                            anim = 4;
                        } else if (direction == 2) {
                            this.faceToward(this.target3.posX, this.target3.posY);
                        } else if (direction == 3) {
                            anim = 5;
                        }

                        this.playAction(anim, -1);
                        this.state = 10;
                    }
                }
                break;
            case 10:
                --this.attributes[5];
                if (this.attributes[5] <= 0) {
                    // Without a route, the wait is restarted only if a delay is stored. Otherwise
                    // the actor stays in state 10 and the counter keeps falling below zero.
                    if (this.attributes[4] == -1) {
                        if (this.attributes[6] > 0) {
                            this.attributes[5] = this.attributes[6];
                            this.state = 9;
                            this.playAction(3, -1);
                            return;
                        }
                        break;
                    }
                    this.waypoint = findUnitById(this.attributes[4]);
                    if (this.waypoint != null) {
                        this.attributes[5] = this.waypoint.delay;
                        direction = MathUtil.toDegrees(MathUtil.angle(this.waypoint.x - this.posX, this.waypoint.y - this.posY));
                        direction = (direction + 45) / 90;
                        if (direction != 0 && direction != 4) {
                            if (direction == 1) {
                                this.playAction(8, -1);
                            } else if (direction == 2) {
                                this.faceToward(this.waypoint.x, this.waypoint.y);
                                this.playAction(9, -1);
                            } else if (direction == 3) {
                                this.playAction(7, -1);
                            }
                        } else {
                            this.playAction(9, -1);
                        }

                        this.state = 11;
                    } else {
                        this.attributes[5] = this.attributes[6];
                        this.state = 9;
                        this.playAction(3, -1);
                    }
                } else {
                    // While waiting, the hit check runs only once every 32 ticks, and only when
                    // there is a target and the actor is inside viewBounds.
                    if (MathUtil.tick % 32 != 0 || this.target3 == null) {
                        return;
                    }

                    if (!Main.isInside(this.posX, this.posY, Main.viewBounds)) {
                        return;
                    }

                    this.markDirty(2);
                    // Damage is applied only when the attack box is not all zeros. The effect is
                    // spawned whether or not damage was applied.
                    if (this.attackBox[1] != 0 || this.attackBox[3] != 0 || this.attackBox[0] != 0 || this.attackBox[2] != 0) {
                        this.onHit(this.target3, getDamage(19), 0, 0, 0);
                    }

                    Main.spawnEffect(this.target3.posX - 2560, this.target3.posY + 12800, 6, 11);
                }
                break;
            case 11:
                if (this.moveAlongPath(this.waypoint.x, this.waypoint.y, 256)) {
                    // With an ownerId of -1 the route is not advanced, so the actor falls to the
                    // else branch and waits in state 9.
                    if (this.ownerId != -1) {
                        this.attributes[4] = this.waypoint.next;
                        this.waypoint = findUnitById(this.attributes[4]);
                    }

                    if (this.waypoint != null && this.ownerId != -1) {
                        this.attributes[5] = this.waypoint.delay;
                        // A kind 4 waypoint is a stop where the actor waits in state 10. Any other
                        // kind leads back to walking through state 9.
                        if (this.waypoint.kind == 4) {
                            this.state = 10;
                            int anim = 6;
                            switch (this.animator.getCurrent()) {
                                case 7:
                                    anim = 5;
                                    break;
                                case 8:
                                    anim = 4;
                            }

                            this.playAction(anim, -1);
                        } else {
                            this.state = 9;
                            int anim = 3;
                            switch (this.animator.getCurrent()) {
                                case 7:
                                    anim = 1;
                                    break;
                                case 8:
                                    anim = 2;
                            }

                            this.playAction(anim, -1);
                        }
                    } else {
                        this.attributes[5] = this.attributes[6];
                        this.state = 9;
                        int anim = 3;
                        switch (this.animator.getCurrent()) {
                            case 7:
                                anim = 1;
                                break;
                            case 8:
                                anim = 2;
                        }

                        this.playAction(anim, -1);
                    }
                }
                break;
            case 13:
                --this.attributes[5];
                boolean inRange = false;
                // Each type 8 actor overwrites target3 and inRange, so both end up describing the
                // last type 8 actor in the list.
                for (int i = 0; i < Main.actorCount; i++) {
                    if (Main.actors[i] != null && Main.actors[i].type == 8) {
                        this.target3 = Main.actors[i];
                        if (Main.distance(this.target3.posX, this.target3.posY, this.posX, this.posY) > 160) {
                            inRange = false;
                        } else {
                            inRange = true;
                        }
                    }
                }

                if (this.attributes[5] <= 0) {
                    // Until that actor is within 160 the counter keeps falling, so the action
                    // fires on the first tick it comes within range.
                    if (!inRange) {
                        return;
                    }

                    if (this.attributes[4] != -1) {
                        this.waypoint = findUnitById(this.attributes[4]);
                        if (this.waypoint != null) {
                            this.attributes[5] = this.waypoint.delay;
                            this.faceToward(this.waypoint.x, this.waypoint.y);
                            this.state = 26;
                            this.playAction(67, 1);
                        } else {
                            this.attributes[5] = this.attributes[6];
                            this.playAction(angleToFrame(this.distanceToTarget()), 1);
                            this.state = 14;
                        }
                    } else {
                        if (this.attributes[6] <= 0) {
                            this.attributes[6] = 20;
                        }

                        this.attributes[5] = this.attributes[6];
                        this.playAction(angleToFrame(this.distanceToTarget()), 1);
                        this.state = 14;
                    }
                }
                break;
            case 14:
                this.markDirty(2);
                // The branch below makes the same move to state 26 whenever a waypoint is set, so
                // this check changes the outcome only when waypoint is null.
                if (this.animator.isFinished()) {
                    if (this.waypoint != null) {
                        this.attributes[5] = this.waypoint.delay;
                        this.faceToward(this.waypoint.x, this.waypoint.y);
                        this.state = 26;
                        this.playAction(67, 1);
                    } else {
                        this.attributes[5] = this.attributes[6];
                        this.state = 13;
                        this.playAction(61, 1);
                    }
                }

                if (this.waypoint != null) {
                    this.attributes[5] = this.waypoint.delay;
                    this.faceToward(this.waypoint.x, this.waypoint.y);
                    this.state = 26;
                    this.playAction(67, 1);
                }

                // A projectile is attempted on every tick spent in state 14. spawnProjectile
                // itself skips an empty attack box.
                this.spawnProjectile();
                break;
            case 15:
                // Velocity, timer and layer are cleared so the actor does not drift while the
                // death animation plays.
                this.resetCounters();
                if (this.attributes[1] == 0) {
                    if (this.overlaySprite != null) {
                        this.overlaySprite = null;
                    }

                    this.playAction(52, -1);
                    Main.spawnDeathEffect(this.posX, this.posY, false, 3);
                } else if (this.attributes[1] == 4) {
                    this.playAction(19, 1);
                    this.attributes[2] = 0;
                } else if (this.attributes[1] == 5) {
                    // Actors of family 5 get animation 55 only when their base animation
                    // attributes[0] is 53, 54, 57 or 58. All others get 70.
                    if (this.attributes[0] != 53 && this.attributes[0] != 54 && this.attributes[0] != 57 && this.attributes[0] != 58) {
                        this.playAction(70, -1);
                    } else {
                        this.playAction(55, -1);
                    }
                } else {
                    this.playAction(MathUtil.random(10, 13), 1);
                }

                this.state = 16;
                break;
            case 16:
                // Any claimed waypoint is released on every tick until the animation ends, so
                // another actor can take it.
                if (this.waypoint != null) {
                    this.waypoint.owner = -1;
                }

                if (!this.animator.isFinished()) {
                    return;
                }

                int frame = this.animator.getCurrent();
                // Some final animations remove the actor, and the 10 to 13 group does so only when
                // alternateMode is off. Every other animation returns the actor to idle.
                if (frame == 76 || frame == 77 || frame == 78 || frame == 79 || frame == 80 || !Main.alternateMode && (frame == 10 || frame == 11 || frame == 12 || frame == 13)) {
                    this.markRemoved();
                } else {
                    this.returnToIdle();
                }
                break;
            case 17:
                if (this.aiController != null && !this.aiController.isFinished()) {
                    this.aiController.update();
                } else {
                    this.state = 0;
                }
                break;
            case 18:
                // Loads the script chosen by attributes[8] and hands control to state 17, which
                // runs it until it finishes and then returns to dispatch in state 0.
                this.aiController = new Cinematic();
                this.aiController.setScript(Cinematic.loadScript(this.attributes[8]), null);
                this.aiController.start();
                this.state = 17;
                break;
            case 19:
                int count = 0;
                int[] candidates = new int[80];
                new Waypoint(this.posX, this.posY);

                int k;
                // The pool is scanned only up to its first null entry, so waypoints must be stored
                // without gaps.
                for (k = 0; k < pool.length && pool[k] != null; k++) {
                    // Only kind 0 waypoints qualify, and only when they are unclaimed or already
                    // claimed by this actor's ownerId and lie inside owner2's bounds.
                    if (pool[k].kind == 0 && (pool[k].owner == -1 || pool[k].owner == this.ownerId)) {
                        if (Main.isInside(pool[k].x, pool[k].y, this.owner2.bounds)) {
                            candidates[count++] = k;
                        }
                    }
                }

                Waypoint chosen;
                if (count == 0) {
                    chosen = null;
                } else {
                    k = candidates[MathUtil.random(0, count - 1)];
                    chosen = pool[k];
                }

                this.waypoint = chosen;
                if (this.waypoint != null) {
                    this.attributes[5] = this.waypoint.delay;
                    this.faceToward(this.waypoint.x, this.waypoint.y);
                    this.state = 11;
                    this.playAction(9, -1);
                    // Marks an unclaimed waypoint as taken. A waypoint already claimed by this
                    // ownerId is left unchanged.
                    if (this.waypoint.owner == -1) {
                        this.waypoint.owner = 0;
                    }
                } else {
                    this.attributes[5] = this.attributes[6];
                    this.playAction(6, -1);
                    this.state = 10;
                }
                break;
            case 20:
                --this.attributes[5];
                if (this.attributes[5] <= 0) {
                    if (this.attributes[4] != -1) {
                        this.waypoint = findUnitById(this.attributes[4]);
                        // attributes[6] keeps the delay so the wait can be restarted when
                        // attributes[4] is -1.
                        this.attributes[6] = this.attributes[5] = this.waypoint.delay;
                        this.playAction(17, -1);
                        // The move starts only while attributes[2] is positive.
                        if (this.state != 15 && this.attributes[2] > 0) {
                            this.state = 21;
                            return;
                        }
                    } else {
                        this.attributes[5] = this.attributes[6];
                        return;
                    }
                }
                break;
            case 21:
                // This route moves at 512 per step, twice the rate used by the other routes.
                if (this.moveToward(this.waypoint.x, this.waypoint.y, 512)) {
                    this.attributes[4] = this.waypoint.next;
                    this.attributes[5] = this.waypoint.delay;
                    if (this.waypoint.kind == 4) {
                        this.state = 22;
                        this.playAction(18, 1);
                    } else {
                        this.state = 20;
                        this.playAction(16, -1);
                    }
                }
                break;
            case 22:
                this.markDirty(2);
                // Firing cycle: animation 18 plays once, 16 is held for 20 ticks, and then 18
                // plays again. Projectiles are fired only while 18 is current.
                if (this.currentAnimation() == 18 && this.animator.isFinished()) {
                    this.playAction(16, -1);
                    this.attributes[5] = 20;
                } else if (this.currentAnimation() == 16 && this.attributes[5] > 0) {
                    --this.attributes[5];
                    if (this.attributes[5] <= 0) {
                        this.playAction(18, 1);
                    }
                }

                if (this.currentAnimation() == 18) {
                    this.spawnProjectile();
                }
                break;
            case 23:
                --this.attributes[5];
                if (this.attributes[5] <= 0) {
                    if (this.attributes[4] != -1) {
                        this.waypoint = findUnitById(this.attributes[4]);
                        this.attributes[6] = this.attributes[5] = this.waypoint.delay;
                        // attributes[0] + 1 is played while moving, and attributes[0] is played on
                        // arrival.
                        this.playAction(this.attributes[0] + 1, -1);
                        this.faceToward(this.waypoint.x, this.waypoint.y);
                        this.state = 24;
                    } else {
                        this.attributes[5] = this.attributes[6];
                        return;
                    }
                }
                break;
            case 24:
                if (this.moveToward(this.waypoint.x, this.waypoint.y, 256)) {
                    this.attributes[4] = this.waypoint.next;
                    this.attributes[5] = this.waypoint.delay;
                    this.state = 23;
                    this.playAction(this.attributes[0], -1);
                }
                break;
            case 26:
                if (this.moveAlongPath(this.waypoint.x, this.waypoint.y, 256)) {
                    this.state = 14;
                    // At the firing waypoint the actor switches to state 14 and looks up the next
                    // waypoint. A next value with no match leaves waypoint null, which state 14
                    // handles.
                    int anim = angleToFrame(this.distanceToTarget());
                    this.playAction(anim, -1);
                    this.waypoint = findUnitById(this.waypoint.next);
                }
        }

    }

    /**
     * Fires a type 22 actor from the attack box corner toward target3 and stores the target's
     * pixel position in attributes[15] and [16]. It requires a box with nonzero width and height.
     */
    private void spawnProjectile() {
        if (this.attackBox[0] != this.attackBox[2] && this.attackBox[1] != this.attackBox[3]) {
            if (this.target3 == null) {
                return;
            }

            int angle = MathUtil.angle(this.target3.posX - this.attackBox[0], this.target3.posY - this.attackBox[1]);
            Actor a = Main.spawnActor(22, angle, this.attackBox[0], this.attackBox[1], 100, this.attackBox[0], this.attackBox[1], false, 0);
            if (a != null) {
                a.attributes[15] = this.target3.posX >> 8;
                a.attributes[16] = this.target3.posY >> 8;
            }
        }

    }

    /**
     * A null waypoint leaves the facing unchanged. attributes[11] selects the walk animation (28 +
     * facing) and the overlay animation (36 + facing).
     */
    private void faceWaypoint(Waypoint target) {
        if (target != null) {
            int angle = MathUtil.angle(target.x - this.posX, target.y - this.posY);
            // Quantize the angle to one of eight facings
            this.attributes[11] = (angle + 16) / 32 % 8;
        }
    }

    private Actor owner2;
    private Actor target2;
    private static short[] shortBuffer = new short[200];
    static int phase = 0;
    static boolean dirty = false;

    int screenX2;
    int drawY2;
    Waypoint waypoint;

    /**
     * The cooldown is reset only after it has expired, so a running cooldown is never lengthened.
     * Type 0 uses the shared Main.instance value, type 1 uses attributes[48], and other types are
     * ignored.
     */
    final void resetAttackCooldown() {
        if (this.type == 0) {
            if (Main.instance.attackCooldown <= 0) {
                Main.instance.attackCooldown = 5;
            }
        } else if (this.type == 1 && this.attributes[48] <= 0) {
            this.attributes[48] = 5;
        }

    }

    private Actor target3;
    int actionIndex;
    static int aiMode = 0;
    private static int flagMask = 0;
    private static int frameCounter = 0;
    /**
     * Fixed pool of 500 waypoints. The claim search in state 19 stops at the first null, so
     * entries must stay contiguous.
     */
    public static Waypoint[] pool = new Waypoint[500];
    public static int slotCount = 0;
    public static int[] animTable;
    private static boolean paused = false;
    private Animation2 badgeSprite;
    Animation2 animator;
    public Waypoint currentWaypoint;
    private static int moveStep = 10;
    Animation ai;
    int ownerId;
}
