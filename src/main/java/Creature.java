final class Creature extends Entity {
   private Entity target;
   private boolean hasFired;
   private int heading;
   private int aimAngle;
   private int facing;
   private int flashTimer;
   static int sceneOffsetX;
   static int sceneOffsetY;
   static boolean paused;
   private static int alertTimer = 50;
   private static boolean alerted = false;
   static boolean rangeLocked;
   static int idleCounter = 0;
   private static int[] walkFrames = new int[]{76, 77, 78, 79, 80, 81, 74, 75, 76};
   private static int[] chaseFrames = new int[]{84, 85, 86, 87, 88, 89, 82, 83, 84};
   static int thinkCooldown;

   public final void reset() {
      this.spriteRef = null;
      this.velX = 0;
      this.velY = 0;
      if(this.attrs[0] != 0) {
         this.target = null;
      }

   }

   private void playAction(int action) {
      switch(this.motion.getFrame()) {
      case 21:
         break;
      default:
         this.defaultAnim = this.motion.getFrame();
      }

      this.setAction(action, 1);
   }

   private void setState(int newState) {
      switch(newState) {
      case 2:
         if(!world.inSiege() && !world.inBattle() && !world.hasAlarm() && !world.hasReserve()) {
            this.playAction(124);
         }
         break;
      case 5:
         this.velX = 0;
         this.velY = 0;
         this.velZ = 0;
         this.turnRate = 0;
         int angle = MathUtil.angle(this.target.x - this.x, this.target.y - this.y);
         int action = 0;
         if(angle < 245 && (angle < 0 || angle > 64)) {
            if(angle >= 128 && angle < 245) {
               action = 249;
            }
         } else {
            action = 250;
         }

         this.playAction(action);
      }

      this.prevState = this.state;
      this.state = newState;
   }

   final void startFlash() {
      if(this.flashTimer == 0) {
         this.flashTimer = 20;
      }

   }

   public static void setSceneOffset(int x, int y) {
      sceneOffsetX = x;
      sceneOffsetY = y;
   }

   /**
    * Runs once per frame. The siege-only passes come first so that target selection and the state
    * switch below see items already collected, the recovered stat and the current blink.
    */
   final void update() {
      if(world.inSiege()) {
         for(int n = 0; n < world.entityCount && world.entities[n] != null; ++n) {
            // Collects a listed pickup kind only if it sits at or above this creature's depth and
            // is not already in state 2. Setting state 2 afterwards keeps the same item from being
            // attached twice.
            if((world.entities[n].attrs[0] == 1 || world.entities[n].attrs[0] == 8 || world.entities[n].attrs[0] == 5 || world.entities[n].attrs[0] == 10 || world.entities[n].attrs[0] == 18 || world.entities[n].attrs[0] == 14 || world.entities[n].attrs[0] == 13 || world.entities[n].attrs[0] == 17 || world.entities[n].attrs[0] == 25) && world.entities[n].depth <= this.depth && world.entities[n].state != 2 && world.touches(world.entities[n], this.targetBox)) {
               this.attach(this, Entity.spriteFor(world.entities[n].attrs[0]), 0, 0, 0);
               world.entities[n].state = 2;
            }
         }

         // The short-circuit means idleCounter is only decremented while the stat is below its
         // cap. After it goes negative the stat rises by one every fourth frame until it reaches
         // attrs[8].
         if(this.attrs[3] < this.attrs[8] && idleCounter-- < 0) {
            if(MathUtil.frameCount % 4 == 0) {
               ++this.attrs[3];
            }
         } else if(this.attrs[3] >= this.attrs[8]) {
            this.attrs[3] = this.attrs[8];
         }

         // Outside the player's area: head back towards it
         if(!world.overlaps(this.box, world.playerBounds) && (this.flags & 16) == 0) {
            int destX = world.playerBounds[0] + 6400;
            int destY = world.playerBounds[1] + 40960;
            // Eight compass sectors of 45 degrees each. Adding 22 rounds to the nearest sector, so
            // 30 degrees gives (30+22)/45 = 1. The frame tables have nine entries, so 338 to 360
            // degrees yields sector 8, which holds the same frame as sector 0.
            int sector = (MathUtil.degrees(MathUtil.angle(this.x - (world.playerBounds[0] + 30720), this.y - (world.playerBounds[1] + 40960))) + 22) / 45;
            int frame;
            if(world.alarmTimer > 0) {
               frame = chaseFrames[sector];
            } else {
               frame = walkFrames[sector];
            }

            // The tests are applied in order and later ones override earlier ones. Above the area
            // picks the top entry, below picks the bottom entry, and only when not below does
            // being right of the area change destX.
            if(this.y < world.playerBounds[1]) {
               destX = world.playerBounds[2] - 30720;
               destY = world.playerBounds[1] + 20480;
            }

            if(this.y > world.playerBounds[3]) {
               destX = world.playerBounds[2] - 30720;
               destY = world.playerBounds[3] - 10240;
            } else if(this.x > world.playerBounds[2]) {
               destX = world.playerBounds[2] - 6400;
            }

            this.moveTo(frame, destX, destY);
            this.moveAlongWaypoints();
         } else {
            this.stopMoving();
         }
      }

      if(world.inSiege()) {
         if((this.flags & 16) == 0) {
            for(int n = 0; n < world.objectCount; ++n) {
               // deadMark -2 marks an object as already handled, so each one reacts to this
               // creature at most once.
               if(world.objects[n] != null && world.objects[n].deadMark != -2 && world.objects[n].kind == 14 && world.overlaps(world.objects[n].box, this.box) && world.objects[n].state != 15) {
                  world.objects[n].state = 15;
                  world.objects[n].deadMark = -2;
               }

               if(world.objects[n] != null && world.objects[n].deadMark != -2 && world.objects[n].kind == 15 && (world.objects[n].currentAction() == 23 || world.objects[n].currentAction() == 30) && world.overlaps(world.objects[n].box, this.box)) {
                  if(MathUtil.randomRange(1, 4) > 2) {
                     world.objects[n].setAction(28, 1);
                  } else {
                     world.objects[n].setAction(31, 1);
                  }

                  world.objects[n].deadMark = -2;
               }
            }
         }

         // thinkCooldown is static and shared by all creatures, so the blink update only runs on
         // frames where the shared counter has already reached zero.
         if(thinkCooldown-- <= 0) {
            // While an active tower exists, or once the timer has run out, blinking is cleared.
            // Otherwise blink alternates between 2 and 0 each step, as the timer parity changes.
            if(world.tower != null && world.towerActive || this.flashTimer <= 0) {
               this.blink = 0;
               this.flashTimer = 0;
            } else {
               if(this.flashTimer % 2 == 0) {
                  this.blink = 2;
               } else {
                  this.blink = 0;
               }

               --this.flashTimer;
            }
         }
      }

      if(this.animation != null) {
         this.animation.advance(MathUtil.time);
      }

      this.setMotion(0);
      boolean inPlayArea = world.intersects(this.targetBox, world.playerBounds);
      // In siege mode a target is chosen again every frame. Elsewhere a new target is chosen only
      // when the old one is missing, dead, or carries flag 32768 or 32, and only while the
      // creature is not in state 3 and is either within the player's area or in battle.
      if(world.inSiege() || !world.inSiege() && (inPlayArea || world.inBattle()) && this.state != 3 && (this.target == null || Entity.isDead(this.target) || (this.target.flags & 32768) != 0 || (this.target.flags & 32) != 0)) {
         // Pick the nearest eligible target
         this.target = null;
         int bestDistance = 999999;

         for(int n = 0; n < world.npcCount; ++n) {
            if(world.npcs[n] != null) {
               Entity candidate = world.npcs[n];
               boolean eligible = false;
               if(candidate.kind == 1 || candidate.kind == 14) {
                  int inSight;
                  if(world.inSiege()) {
                     int relative;
                     // facing is an eighth-turn index, so shifting left by 5 turns it into the
                     // same 256-step angle units. Candidates at a relative angle of 64 to 192, the
                     // half behind the creature, are out of sight.
                     if((relative = MathUtil.normalizeAngle(MathUtil.angle(candidate.x - this.x, candidate.y - this.y) - (this.facing << 5))) >= 64 && relative <= 192) {
                        inSight = 0;
                     } else {
                        inSight = 1;
                     }
                  } else if(world.inBattle()) {
                     // In battle, sight depends only on which horizontal side the candidate is on.
                     // Flag 1 flips which side counts as visible.
                     if((this.flags & 1) != 0) {
                        if(candidate.x > this.x) {
                           inSight = 0;
                        } else {
                           inSight = 1;
                        }
                     } else if(candidate.x <= this.x) {
                        inSight = 0;
                     } else {
                        inSight = 1;
                     }
                  } else {
                     inSight = 1;
                  }

                  if(inSight != 0 && candidate.canBeTargeted() && !Entity.isDead(candidate) && world.intersects(candidate.box, world.playerBounds)) {
                     eligible = true;
                  }
               }

               if(eligible) {
                  int distance = world.distance(this, world.npcs[n]);
                  // Strict less-than means that when two candidates are equally close, the one met
                  // first in the array is kept.
                  if(distance < bestDistance) {
                     this.target = null;
                     this.target = world.npcs[n];
                     bestDistance = distance;
                  }
               }
            }
         }
      }

      if(this.state == 8) {
         this.target = null;
      }

      if(this.target != null && world.hero.canSee(this.target)) {
         this.heading = world.hero.facingTo(this.target, this.x, this.y);
      }

      if(world.inSiege()) {
         if(Globals.lockRegion == null) {
            world.setRegion(Globals.lockRegion = new int[4]);
         }

         // Unless rangeLocked is set, a creature with flag 16 moves the shared lock region to a
         // random box around itself every frame, up to 300 horizontally and 400 vertically.
         if(!rangeLocked && (this.flags & 16) != 0) {
            Globals.lockRegion[0] = this.x - MathUtil.random(300);
            Globals.lockRegion[2] = this.x + MathUtil.random(300);
            Globals.lockRegion[1] = this.y - MathUtil.random(400);
            Globals.lockRegion[3] = this.y + MathUtil.random(400);
         }

         // The siege animation is created lazily. States 2, 6, 7, 8 and 12 call it in siege mode
         // without a null check, so they rely on this having happened first.
         if(this.animation == null) {
            this.animation = new Animation(world.images[32], this.sprites, this.transform);
            this.animation.play(36 + this.facing, -1);
         }
      }

      sceneOffsetX = 0;
      sceneOffsetY = 0;
      switch(this.state) {
      case 0:
      case 13:
         if(world.inBattle()) {
            this.setAction(5, -1);
            if(this.target == null) {
               if(this.attrs[4] > 0) {
                  this.behavior = new Behavior();
                  this.behavior.begin(Behavior.forId(this.attrs[4]), this);
                  this.behavior.start();
               } else {
                  this.setState(2);
               }
            } else {
               ++this.attrs[10];
               // The counter grows once per frame. After a shot (prevState 15) the creature waits
               // until the count passes 49 before firing again. Coming from state 2 or the start
               // (-1), it switches to state 14 immediately.
               if(this.attrs[10] <= 49 || this.prevState != 15) {
                  if(this.prevState == 2 || this.prevState == -1) {
                     this.attrs[10] = 0;
                     this.setState(14);
                  }
               } else {
                  this.attrs[10] = 0;
                  this.setState(14);
               }
            }
         } else if(this.attrs[4] > 0) {
            this.setState(1);
         } else {
            this.setState(2);
         }
         break;
      case 1:
         if(this.behavior != null && !this.behavior.isDone()) {
            this.behavior.tick();
         } else {
            if(this.behavior != null) {
               this.behavior.cancel();
               this.behavior = null;
            }

            if(world.hasReserve()) {
               this.setState(16);
            } else {
               this.setState(2);
            }
         }
         break;
      case 2:
      case 15:
         this.hasFired = false;
         int nextState;
         if(world.inSiege()) {
            --this.attrs[10];
            // Counts down the pause at the current waypoint, holding the facing pose until the
            // count reaches zero.
            if(this.attrs[10] > 0) {
               this.setAction(28 + this.facing, 1);
               return;
            }

            if(this.attrs[9] != -1) {
               this.waypoint = Entity.findWaypoint(this.attrs[9]);
               this.attrs[11] = this.attrs[10] = this.waypoint.frames;
               // Rounds the 256-step angle to the nearest of eight facings: adding 16 centres each
               // 32-wide slot, so an angle of 200 gives (216/32)%8 = 6.
               this.facing = (MathUtil.angle(this.waypoint.x - this.x, this.waypoint.y - this.y) + 16) / 32 % 8;
               this.setAction(28 + this.facing, -1);
               this.animation.play(36 + this.facing, -1);
               this.aimAngle = MathUtil.angle(this.waypoint.x - this.x, this.waypoint.y - this.y);
               nextState = 6;
            } else {
               this.setAction(28 + this.facing, 1);
               this.animation.play(36 + this.facing, -1);
               this.attrs[10] = this.attrs[11];
               return;
            }
         } else {
            if(world.inBattle()) {
               if(this.motion.getTick() != 0) {
                  this.setAction(this.currentAction(), 1);
               }

               if(!this.motion.isFinished()) {
                  return;
               }

               nextState = 13;
            } else {
               if(this.target != null && this.target.state != 1) {
                  alerted = true;
               }

               if(alerted) {
                  --alertTimer;
               }

               // Outside battle and siege, this waits for about 50 frames after becoming alerted,
               // and also needs a target and overlap with the player's area.
               if(alertTimer > 0 || this.target == null || !world.intersects(this.targetBox, world.playerBounds)) {
                  return;
               }

               nextState = world.hasAlarm()?17:(world.hasReserve()?17:5);
            }
         }

         this.setState(nextState);
         break;
      case 3:
         if(world.hero.attrs[3] <= 0) {
            if(this.currentAction() != 142) {
               this.setAction(142, 1);
            }
         } else {
            this.x = world.hero.x;
            this.y = world.hero.y - 1;
            if(this.currentAction() != 165) {
               if(world.hero.state == 74) {
                  this.setAction(244, 1);
               } else if(world.hero.state == 75) {
                  this.setAction(257, 1);
               } else {
                  this.setAction(246, 1);
               }
            } else if(this.getCount() == 2) {
               this.setAction(246, 1);
            }
         }
         break;
      case 5:
         if(this.motion.isFinished()) {
            alertTimer = 50;
            alerted = false;
            this.setState(2);
            return;
         }

         this.setMotion(2);
         // Non-zero bounds from setMotion(2) are taken to mean the motion produced a firing frame
         // this tick.
         if(this.bounds[1] != 0 || this.bounds[3] != 0 || this.bounds[0] != 0 || this.bounds[2] != 0) {
            world.playSound(26);
            if(this.target != null) {
               alerted = false;
               alertTimer = 50;
               this.alertAt(17, this.target.x, this.target.y);
            }
         }
         break;
      case 6:
         if(this.target != null && MathUtil.frameCount % 32 == 0 && (this.flags & 16) == 0) {
            this.heading = MathUtil.angle(this.target.x - this.x, this.target.y - this.y);
            int sector;
            // Plays the aim animation only when the facing changed, so an unchanged direction does
            // not restart it.
            if((sector = (this.heading + 16) / 32 % 8) + 44 != this.animation.getFrame()) {
               this.animation.play(sector + 44, 1);
            }

            this.computeBounds();
            this.setState(7);
            break;
         }

         if(this.isNear(this.waypoint.x, this.waypoint.y, 768)) {
            this.setState(8);
         }
         break;
      case 7:
      case 14:
         if(world.inBattle()) {
            if(this.target == null) {
               if(this.currentAction() != 5) {
                  this.setAction(5, 1);
               }

               this.setState(2);
            } else if(this.target != null) {
               ++this.attrs[10];
               // Fires for at most 7 frames, then rests in state 15 with the counter reset. The
               // rest length is then judged in state 0.
               if(this.attrs[10] > 7) {
                  this.setAction(5, 1);
                  this.setState(15);
                  this.attrs[10] = 0;
               } else {
                  // Adding 5120 in fixed point, 20 pixels, shifts the aim point away from the
                  // target's origin. degrees plus 15, divided by 30, selects one of twelve
                  // 30-degree facing animations.
                  this.heading = MathUtil.angle(this.target.x - this.x, this.target.y - this.y + 5120);
                  int animIndex = (MathUtil.degrees(this.heading) + 15) / 30;
                  this.setAction(Globals.facingAnims[animIndex], -1);
                  this.setState(14);
                  Entity.motionMode = 2;
                  this.setMotion(2);
                  if(isMoving(this.bounds)) {
                     Entity shot = world.spawn(3, this.heading, this.bounds[0], this.bounds[1], this.spawnSource, this.x, this.y, false, 0);
                     if(shot != null) {
                        // Shot destinations are stored in whole pixels. Positions here are fixed
                        // point with 8 fractional bits, so they are shifted right by 8.
                        shot.attrs[15] = this.target.x >> 8;
                        shot.attrs[16] = this.target.y >> 8;
                        this.aimAt(this.bounds[0], this.bounds[1]);
                     }
                  }
               }
            }
         } else {
            if(world.inSiege()) {
               if((this.flags & 16) != 0) {
                  int dx = 3 * MathUtil.sin(this.aimAngle);
                  int dy = 3 * MathUtil.cos(this.aimAngle);
                  world.scrollX += dx >> 8;
                  world.scrollY += dy >> 8;
               }

               if(this.isNear(this.waypoint.x, this.waypoint.y, 768)) {
                  this.setState(8);
               }

               if(this.animation.isFinished()) {
                  if(this.prevState == 8) {
                     this.setState(this.prevState);
                     this.setAction(28 + this.facing, -1);
                     this.animation.play(36 + this.facing, -1);
                  } else {
                     this.setState(6);
                     this.setAction(28 + this.facing, -1);
                     this.animation.play(36 + this.facing, -1);
                  }
               }

               // hasFired allows only one shot per aim cycle. It is cleared again in states 2 and
               // 8.
               if((this.flags & 16) == 0 && isMoving(this.bounds) && MathUtil.frameCount % 3 == 0 && !this.hasFired) {
                  this.hasFired = true;
                  if(this.waypoint != null && this.target == null) {
                     if(this.waypoint.targetId != -1) {
                        this.target = world.findEntity(this.waypoint.targetId);
                     } else if(this.waypoint.altTargetId != -1) {
                        this.target = world.findEntity(this.waypoint.altTargetId);
                     }

                     if(this.target != null) {
                        this.heading = MathUtil.angle(this.target.x - this.x, this.target.y - this.y);
                     }
                  }

                  Entity shot;
                  if((shot = world.spawn(23, this.heading, this.bounds[0], this.bounds[1], this.spawnSource, this.bounds[0], this.bounds[1], false, 0)) != null && this.target != null) {
                     // Close targets, under 40 away, are always given an exact destination.
                     // Farther ones get one only on a random roll of 2 in the range 1 to 4, so
                     // most far shots carry no destination values.
                     if(world.distance(this, this.target) < 40) {
                        shot.attrs[15] = this.target.x >> 8;
                        shot.attrs[16] = this.target.y >> 8;
                     } else {
                        if(MathUtil.randomRange(1, 4) == 2) {
                           shot.attrs[15] = this.target.x >> 8;
                           shot.attrs[16] = this.target.y >> 8;
                        }
                     }
                  }
               }
            }
         }
         break;
      case 8:
         this.hasFired = false;
         // The waypoint is finished (state 9) when it has no targets or its targets have been
         // dealt with: kind 15 counts once active, kind 14 once dead.
         if(this.waypoint.targetId == -1 && this.waypoint.altTargetId == -1) {
            this.state = 9;
            break;
         }

         Entity primary = world.findEntity(this.waypoint.targetId);
         Entity secondary = world.findEntity(this.waypoint.altTargetId);
         if(primary == null && secondary == null) {
            this.state = 9;
            break;
         }

         if(this.waypoint.targetId != -1 && this.waypoint.altTargetId == -1) {
            if(primary != null && (primary.kind == 15 && primary.active || primary.kind == 14 && Entity.isDead(primary))) {
               this.state = 9;
               break;
            }
         } else if(this.waypoint.altTargetId != -1 && this.waypoint.targetId == -1) {
            if(secondary != null && secondary.kind == 15 && secondary.active || secondary.kind == 14 && Entity.isDead(secondary)) {
               this.state = 9;
               break;
            }
         } else if(this.waypoint.targetId != -1 && this.waypoint.altTargetId != -1 && (primary == null || primary != null && (primary.kind == 15 && primary.active || primary.kind == 14 && Entity.isDead(primary))) && (secondary == null || secondary != null && (secondary.kind == 15 && secondary.active || secondary != null && secondary.kind == 14 && Entity.isDead(secondary)))) {
            this.state = 9;
            break;
         }

         // The primary target is preferred whenever it exists.
         this.target = primary == null?secondary:primary;
         if(this.target != null && MathUtil.frameCount % 32 == 0 && (this.flags & 16) == 0) {
            this.heading = MathUtil.angle(this.target.x - this.x, this.target.y - this.y);
            int sector;
            if((sector = (this.heading + 16) / 32 % 8) + 44 != this.animation.getFrame()) {
               this.animation.play(sector + 44, 1);
            }

            this.computeBounds();
            this.setState(7);
         }
         break;
      case 9:
         // Keeps the waypoint id and restores the full wait count, so state 2 waits there before
         // moving on.
         this.attrs[9] = this.waypoint.id;
         this.attrs[10] = this.attrs[11];
         this.setAction(28 + this.facing, -1);
         this.state = 2;
         break;
      case 10:
         if(this.animation != null) {
            this.animation = null;
         }

         this.attrs[3] = 0;
         this.motion.play(52, 5);
         world.alert(this.x, this.y, false, 3);
         this.state = 11;
         break;
      case 11:
         ++this.attrs[12];
         // Removal happens once the death motion ends, or after 5 extra frames even if it has not
         // ended.
         if(!this.motion.isFinished() && this.attrs[12] <= 5) {
            return;
         }

         this.remove();
         world.endLevel();
         break;
      case 12:
         this.setAction(52, -1);
         this.animation.play(40, -1);
         break;
      case 16:
         if(this.behavior != null) {
            this.setState(1);
            return;
         }
         break;
      case 17:
         if(this.motion.isFinished()) {
            this.setState(2);
            return;
         }

         this.setMotion(2);
         if((this.bounds[1] != 0 || this.bounds[3] != 0 || this.bounds[0] != 0 || this.bounds[2] != 0) && this.target != null) {
            this.heading = MathUtil.angle(this.target.x - this.x, this.target.y - this.y + 5120);
            int animIndex = (MathUtil.degrees(this.heading) + 15) / 30;
            this.setAction(Globals.facingAnims[animIndex], -1);
            Entity shot;
            if((shot = world.spawn(3, this.heading, this.bounds[0], this.bounds[1], this.spawnSource, this.x, this.y, false, 0)) != null) {
               shot.attrs[15] = this.target.x >> 8;
               shot.attrs[16] = this.target.y >> 8;
               this.aimAt(this.bounds[0], this.bounds[1]);
            }
         }
      }

   }

   // Bounds of the current animation frame, in world units
   private void computeBounds() {
      // The sprite gives an offset and size in pixels. Adding the pixel position and width or
      // height gives corners, which are shifted left by 8 into fixed point. For example, x = 2560
      // (10 px) with offset 3 and width 4 gives a left edge of 13 px = 3328 and a right edge of 17
      // px = 4352.
      this.bounds = new int[4];
      this.animation.getSprite().getBounds(this.animation.getFrame(), 1, 2, this.bounds, 0);
      this.bounds[0] += this.x >> 8;
      this.bounds[1] += this.y >> 8;
      this.bounds[2] += this.bounds[0];
      this.bounds[3] += this.bounds[1];
      this.bounds[0] = this.bounds[0] << 8;
      this.bounds[1] = this.bounds[1] << 8;
      this.bounds[2] = this.bounds[2] << 8;
      this.bounds[3] = this.bounds[3] << 8;
   }

   /**
    * Only the horizontal edges are compared. A box with zero width counts as not moving even if
    * its height is non-zero.
    */
   static boolean isMoving(int[] box) {
      if(box[0] != box[2]) {
         return true;
      } else {
         return false;
      }
   }
}
