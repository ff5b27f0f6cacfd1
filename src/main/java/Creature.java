/**
 * Runs one game creature whose behaviour splits by game mode. When Game.isStatePaused() holds, it
 * walks a chain of waypoints, takes hits from listed shot kinds, regains a stat, steers back into
 * the area held in Game.colorTable and fires bursts at targets. In intro mode it turns toward the
 * nearest target and shoots. Otherwise it waits for a shared alert countdown and then plays an
 * attack. update() does all of this each frame: it refreshes bounds, picks a target through
 * findNearestTarget(), then switches on state. enterState() copies the old state into timer, which
 * later states read to decide where to go. The static alert, idle, cooldown and scene-offset
 * fields are shared by every instance.
 */
final class Creature extends Actor {
   /**
    * Cleared whenever states 2, 15 or 8 run and set when state 7 fires, so the paused firing
    * branch shoots once per visit.
    */
   private boolean hasFired;
   /**
    * Direction used for spawned shots; it keeps its last value on frames where nothing recomputes
    * it.
    */
   private int heading;
   /**
    * Angle toward the current waypoint, stored when state 2 leaves for state 6; state 7 uses it to
    * scroll the view for creatures with flag 16.
    */
   private int aimAngle;
   /**
    * Sector 0 to 7, got as (angle + 16) / 32 % 8; for example, an angle of 100 gives 116 / 32 = 3.
    * It selects frame 28 + facing and overlay track 36 + facing.
    */
   private int facing;
   /**
    * Blink countdown: startFlash sets it to 20, and update lowers it by one on each pass through
    * the flash step.
    */
   private int flashTimer;
   // Cleared by reset(); nothing sets it (Monster twin lastHit, Chaser twin pathTarget).
   private Actor spriteRef;
   /**
    * Set by setSceneOffset and zeroed by every update before the state switch, so a value lasts
    * only until the next creature update.
    */
   static int sceneOffsetX;
   static int sceneOffsetY;
   static boolean paused;
   /**
    * Shared by all creatures: while alerted is set, every state-2 update of any creature lowers
    * it. The attack starts only when it is no longer positive, and it goes back to 50 when an
    * attack fires or ends.
    */
   private static int alertTimer = 50;
   /**
    * Set by any creature in state 2 whose target's state is not 1.
    */
   private static boolean alerted = false;
   /**
    * While false, a creature with flag 16 picks new random Player.mapBounds around itself every
    * paused frame.
    */
   static boolean rangeLocked;
   /**
    * Counts down only while the stat is under its cap; regain starts once it goes negative.
    */
   static int idleCounter = 0;
   /**
    * Indexed by (degrees + 22) / 45, giving 0 to 8. Entry 8 repeats entry 0, so 350 degrees gives
    * 372 / 45 = 8 and shows the same frame as 0 degrees.
    */
   private static int[] walkFrames = new int[]{76, 77, 78, 79, 80, 81, 74, 75, 76};
   /**
    * Used in place of walkFrames while Game.menuIndex is above zero.
    */
   private static int[] chaseFrames = new int[]{84, 85, 86, 87, 88, 89, 82, 83, 84};
   /**
    * Shared countdown tested before it is decremented; the blink step runs only while its old
    * value is at or below zero.
    */
   static int thinkCooldown;

   /**
    * Stops motion and drops the linked sprite; the target is dropped only when attributes[0] is
    * nonzero.
    */
   public final void reset() {
      this.spriteRef = null;
      this.velX = 0;
      this.velY = 0;
      if(this.attributes[0] != 0) {
         this.target = null;
      }

   }

   /**
    * Stores the current animator track in delay, except track 21, then plays the action once.
    */
   private void playAction(int action) {
      switch(this.animator.getTrack()) {
      case 21:
         break;
      default:
         this.delay = this.animator.getTrack();
      }

      this.setFrame(action, 1);
   }

   /**
    * Callers must have a non-null target before entering state 5, which reads the target's
    * position; state 2 checks this before it calls.
    */
   private void enterState(int newState) {
      switch(newState) {
      case 2:
         // The action for state 2 plays only when none of the four game-mode tests holds.
         if(!Game.isStatePaused() && !Game.isStateIntro() && !Game.isStateEnding() && !Game.isStateOver()) {
            this.playAction(124);
         }
         break;
      case 5:
         this.velX = 0;
         this.velY = 0;
         this.accel = 0;
         this.layer = 0;
         int angle = MathUtil.angle(this.target.posX - this.posX, this.target.posY - this.posY);
         int action = 0;
         // An angle of 245 or more, or 0 to 64, gives action 250, and 128 to 244 gives 249.
         // Others, such as 100, leave action 0.
         if(angle < 245 && (angle < 0 || angle > 64)) {
            if(angle >= 128 && angle < 245) {
               action = 249;
            }
         } else {
            action = 250;
         }

         this.playAction(action);
      }

      // timer holds the previous state, which states 0, 13, 7 and 14 read to choose their next
      // step.
      this.timer = this.state;
      this.state = newState;
   }

   // Picks the nearest eligible target
   private void findNearestTarget() {
      // If no candidate qualifies, target stays null; because the test is strict, of two equally
      // near candidates the earlier in the list wins.
      this.target = null;
      int bestDistance = 999999;

      for(int n = 0; n < Game.effectCount2; ++n) {
         if(Game.enemyList[n] != null) {
            Actor candidate = Game.enemyList[n];
            boolean eligible = false;
            // Only candidates of type 1 or 14 that pass the sight test, can be interacted with,
            // are not harmless and whose hit box overlaps Game.colorTable are counted.
            if(candidate.type == 1 || candidate.type == 14) {
               int inSight;
               if(Game.isStatePaused()) {
                  int relative;
                  // facing << 5 turns the sector back into angle steps, and a relative angle of 64
                  // to 192 is out of sight. With facing 2 (64), a candidate at angle 200 gives 136
                  // and is skipped.
                  if((relative = MathUtil.normalizeAngle(MathUtil.angle(candidate.posX - this.posX, candidate.posY - this.posY) - (this.facing << 5))) >= 64 && relative <= 192) {
                     inSight = 0;
                  } else {
                     inSight = 1;
                  }
               } else if(Game.isStateIntro()) {
                  // In intro mode, flag bit 1 limits sight to candidates at or left of this
                  // creature; otherwise only candidates strictly to its right are seen.
                  if((this.flags & 1) != 0) {
                     if(candidate.posX > this.posX) {
                        inSight = 0;
                     } else {
                        inSight = 1;
                     }
                  } else if(candidate.posX <= this.posX) {
                     inSight = 0;
                  } else {
                     inSight = 1;
                  }
               } else {
                  // In any other mode, direction does not matter.
                  inSight = 1;
               }

               if(inSight != 0 && candidate.isInteractable() && !Actor.isHarmless(candidate) && Game.rectIntersects(candidate.hitBox, Game.colorTable)) {
                  eligible = true;
               }
            }

            if(eligible) {
               int distance = Game.distanceBetween(this, Game.enemyList[n]);
               if(distance < bestDistance) {
                  this.target = null;
                  this.target = Game.enemyList[n];
                  bestDistance = distance;
               }
            }
         }
      }
   }

   final void startFlash() {
      // A call made while a blink is running does not restart it.
      if(this.flashTimer == 0) {
         this.flashTimer = 20;
      }

   }

   public static void setSceneOffset(int x, int y) {
      sceneOffsetX = x;
      sceneOffsetY = y;
   }

   /**
    * Each frame, in order: paused-mode hit checks, stat regain, return to the area, pickup checks
    * and blink; then overlay advance, bounds refresh and retargeting; and last the state switch,
    * whose early returns skip the rest of the frame.
    */
   final void update() {
      if(Game.isStatePaused()) {
         // The scan stops at the first null slot or after Game.mapScrollX entries.
         for(int n = 0; n < Game.mapScrollX && Game.activeSprites[n] != null; ++n) {
            // A shot of a listed kind hits only if its height (health, set at the spawn and falling
            // as it flies) is at or below this creature's and it is not already spent (state 2).
            // Setting state 2 afterwards keeps the same shot from hitting twice.
            if((Game.activeSprites[n].attributes[0] == 1 || Game.activeSprites[n].attributes[0] == 8 || Game.activeSprites[n].attributes[0] == 5 || Game.activeSprites[n].attributes[0] == 10 || Game.activeSprites[n].attributes[0] == 18 || Game.activeSprites[n].attributes[0] == 14 || Game.activeSprites[n].attributes[0] == 13 || Game.activeSprites[n].attributes[0] == 17 || Game.activeSprites[n].attributes[0] == 25) && Game.activeSprites[n].health <= this.health && Game.activeSprites[n].state != 2 && Game.entityHitsRect(Game.activeSprites[n], this.boundsBox)) {
               this.onHit(this, Actor.getDamage(Game.activeSprites[n].attributes[0]), 0, 0, 0);
               Game.activeSprites[n].state = 2;
            }
         }

         // The short-circuit means idleCounter is only decremented while the stat is below its
         // cap. After it goes negative the stat rises by one every fourth frame until it reaches
         // attributes[8].
         if(this.attributes[3] < this.attributes[8] && idleCounter-- < 0) {
            if(MathUtil.frameCounter % 4 == 0) {
               ++this.attributes[3];
            }
         } else if(this.attributes[3] >= this.attributes[8]) {
            // Clamps the stat back to its cap if something pushed it above.
            this.attributes[3] = this.attributes[8];
         }

         // Outside the player's area: head back towards it
         if(!Game.rectContains(this.hitBox, Game.colorTable) && (this.flags & 16) == 0) {
            // colorTable is read as left, top, right, bottom. The default destination is 6400
            // right of and 40960 below the top-left corner.
            int destX = Game.colorTable[0] + 6400;
            int destY = Game.colorTable[1] + 40960;
            // The frame sector comes from the direction away from a point 30720 right of and 40960
            // below the top-left corner. For example, 90 degrees gives (90 + 22) / 45 = 2, which
            // is frame 78 when walking.
            int sector = (MathUtil.toDegrees(MathUtil.angle(this.posX - (Game.colorTable[0] + 30720), this.posY - (Game.colorTable[1] + 40960))) + 22) / 45;
            int frame;
            if(Game.menuIndex > 0) {
               frame = chaseFrames[sector];
            } else {
               frame = walkFrames[sector];
            }

            if(this.posY < Game.colorTable[1]) {
               destX = Game.colorTable[2] - 30720;
               destY = Game.colorTable[1] + 20480;
            }

            // The test above the area is a separate if, so a creature both above and to the right
            // ends with the right-side destX and the above-area destY.
            if(this.posY > Game.colorTable[3]) {
               destX = Game.colorTable[2] - 30720;
               destY = Game.colorTable[3] - 10240;
            } else if(this.posX > Game.colorTable[2]) {
               destX = Game.colorTable[2] - 6400;
            }

            // Leader flags stay on while the creature is outside the area and are turned off as
            // soon as it is back inside.
            this.spawnLinked(frame, destX, destY);
            this.setLeaderFlagsOn();
         } else {
            this.setLeaderFlagsOff();
         }
      }

      if(Game.isStatePaused()) {
         // Pool entries touching the creature are handled once each, since both checks skip
         // entries already marked -2. Type 14 entries go to state 15, and type 15 entries playing
         // action 23 or 30 switch at random to action 28 or 31.
         if((this.flags & 16) == 0) {
            for(int n = 0; n < Game.bulletCount; ++n) {
               if(Game.entityPool[n] != null && Game.entityPool[n].deadMark != -2 && Game.entityPool[n].type == 14 && Game.rectContains(Game.entityPool[n].hitBox, this.hitBox) && Game.entityPool[n].state != 15) {
                  Game.entityPool[n].state = 15;
                  Game.entityPool[n].deadMark = -2;
               }

               if(Game.entityPool[n] != null && Game.entityPool[n].deadMark != -2 && Game.entityPool[n].type == 15 && (Game.entityPool[n].getCurrentAction() == 23 || Game.entityPool[n].getCurrentAction() == 30) && Game.rectContains(Game.entityPool[n].hitBox, this.hitBox)) {
                  if(MathUtil.random(1, 4) > 2) {
                     Game.entityPool[n].setFrame(28, 1);
                  } else {
                     Game.entityPool[n].setFrame(31, 1);
                  }

                  Game.entityPool[n].deadMark = -2;
               }
            }
         }

         if(thinkCooldown-- <= 0) {
            // The blink is cancelled when an enemy exists on a loaded level or the count is spent.
            // Otherwise even counts show actionIndex 2 and odd counts 0, so starting from 20 the
            // creature alternates ten times.
            if(Game.enemy != null && Game.levelLoaded || this.flashTimer <= 0) {
               this.actionIndex = 0;
               this.flashTimer = 0;
            } else {
               if(this.flashTimer % 2 == 0) {
                  this.actionIndex = 2;
               } else {
                  this.actionIndex = 0;
               }

               --this.flashTimer;
            }
         }
      }

      if(this.overlaySprite != null) {
         this.overlaySprite.advance(MathUtil.frameTime);
      }

      // Refreshes boundsBox for the overlap test below and for state 2's attack check.
      this.updateBoundsFor(0);
      boolean inPlayArea = Game.rectIntersects(this.boundsBox, Game.colorTable);
      // In paused mode the target is chosen again every frame. Otherwise it is chosen again only
      // outside state 3, inside the area or in intro mode, and when the current target is missing,
      // harmless or carries flag 32768 or 32.
      if(Game.isStatePaused() || !Game.isStatePaused() && (inPlayArea || Game.isStateIntro()) && this.state != 3 && (this.target == null || Actor.isHarmless(this.target) || (this.target.flags & 32768) != 0 || (this.target.flags & 32) != 0)) {
         this.findNearestTarget();
      }

      if(this.state == 8) {
         // State 8 takes its target from the waypoint's links instead.
         this.target = null;
      }

      if(this.target != null && Game.player.isWithinRange(this.target)) {
         this.heading = Game.player.computeDistance(this.target, this.posX, this.posY);
      }

      if(Game.isStatePaused()) {
         // Player.mapBounds is created on first use and shared by all creatures.
         if(Player.mapBounds == null) {
            Game.clearRect(Player.mapBounds = new int[4]);
         }

         if(!rangeLocked && (this.flags & 16) != 0) {
            // Picks new bounds up to 300 units either side horizontally and 400 vertically around
            // the creature.
            Player.mapBounds[0] = this.posX - MathUtil.random(300);
            Player.mapBounds[2] = this.posX + MathUtil.random(300);
            Player.mapBounds[1] = this.posY - MathUtil.random(400);
            Player.mapBounds[3] = this.posY + MathUtil.random(400);
         }

         // Created once in paused mode; the waypoint states that restart its tracks depend on
         // this.
         if(this.overlaySprite == null) {
            this.overlaySprite = new MediaEngine(Game.animFrames2[32], this.screenX, this.drawY);
            this.overlaySprite.startTrack(36 + this.facing, -1);
         }
      }

      sceneOffsetX = 0;
      sceneOffsetY = 0;
      switch(this.state) {
      case 0:
      case 13:
         // In intro mode with no target, a script slot from attributes[4] starts state 1, and
         // without one the creature goes to state 2.
         if(Game.isStateIntro()) {
            this.setFrame(5, -1);
            if(this.target == null) {
               if(this.attributes[4] > 0) {
                  this.aiController = new TimelineTrack();
                  this.aiController.start(TimelineTrack.findSlot(this.attributes[4]), this);
                  this.aiController.resume();
                  this.enterState(1);
               } else {
                  this.enterState(2);
               }
            } else {
               // Coming from state 15, the creature waits until the counter passes 49 before
               // returning to state 14; coming from state 2 or from -1 it goes at once.
               ++this.attributes[10];
               if(this.attributes[10] <= 49 || this.timer != 15) {
                  if(this.timer == 2 || this.timer == -1) {
                     this.attributes[10] = 0;
                     this.enterState(14);
                  }
               } else {
                  this.attributes[10] = 0;
                  this.enterState(14);
               }
            }
         } else if(this.attributes[4] > 0) {
            this.enterState(1);
         } else {
            this.enterState(2);
         }
         break;
      case 1:
         // The script is ticked every frame until it finishes, then closed and dropped before the
         // next state is chosen.
         if(this.aiController != null && !this.aiController.isFinished()) {
            this.aiController.tick();
         } else {
            if(this.aiController != null) {
               this.aiController.finish();
               this.aiController = null;
            }

            if(Game.isStateOver()) {
               this.enterState(16);
            } else {
               this.enterState(2);
            }
         }
         break;
      case 2:
      case 15:
         this.hasFired = false;
         int nextState;
         if(Game.isStatePaused()) {
            // attributes[10] is the waiting count; the standing frame is held until it runs out.
            --this.attributes[10];
            if(this.attributes[10] > 0) {
               this.setFrame(28 + this.facing, 1);
               return;
            }

            // attributes[9] holds the next waypoint's id, -1 meaning none. Both wait counters take
            // the waypoint's delay so the wait can be restarted later from attributes[11].
            if(this.attributes[9] != -1) {
               this.waypoint = Actor.findUnitById(this.attributes[9]);
               this.attributes[11] = this.attributes[10] = this.waypoint.delay;
               this.facing = (MathUtil.angle(this.waypoint.posX - this.posX, this.waypoint.posY - this.posY) + 16) / 32 % 8;
               this.setFrame(28 + this.facing, -1);
               this.overlaySprite.startTrack(36 + this.facing, -1);
               this.aimAngle = MathUtil.angle(this.waypoint.posX - this.posX, this.waypoint.posY - this.posY);
               nextState = 6;
            } else {
               this.setFrame(28 + this.facing, 1);
               this.overlaySprite.startTrack(36 + this.facing, -1);
               // With no waypoint, the wait is refilled and the creature keeps standing.
               this.attributes[10] = this.attributes[11];
               return;
            }
         } else {
            if(Game.isStateIntro()) {
               // In intro mode the current action is replayed once if it repeats, and the creature
               // moves to state 13 only when it has finished.
               if(this.animator.getRepeats() != 0) {
                  this.setFrame(this.getCurrentAction(), 1);
               }

               if(!this.animator.isFinished()) {
                  return;
               }

               nextState = 13;
            } else {
               if(this.target != null && this.target.state != 1) {
                  alerted = true;
               }

               // Every alerted creature lowers the shared timer, so several creatures together run
               // it out sooner.
               if(alerted) {
                  --alertTimer;
               }

               if(alertTimer > 0 || this.target == null || !Game.rectIntersects(this.boundsBox, Game.colorTable)) {
                  return;
               }

               // The attack is state 17 in ending or game-over mode and state 5 otherwise.
               nextState = Game.isStateEnding()?17:(Game.isStateOver()?17:5);
            }
         }

         this.enterState(nextState);
         break;
      case 3:
         // While the player's stat is spent, this plays action 142. Otherwise the creature sticks
         // one unit above the player and picks its pose from the player's state, except that
         // action 165 plays until its frame 2.
         if(Game.player.attributes[3] <= 0) {
            if(this.getCurrentAction() != 142) {
               this.setFrame(142, 1);
            }
         } else {
            this.posX = Game.player.posX;
            this.posY = Game.player.posY - 1;
            if(this.getCurrentAction() != 165) {
               if(Game.player.state == 74) {
                  this.setFrame(244, 1);
               } else if(Game.player.state == 75) {
                  this.setFrame(257, 1);
               } else {
                  this.setFrame(246, 1);
               }
            } else if(this.getCurrentFrame() == 2) {
               this.setFrame(246, 1);
            }
         }
         break;
      case 5:
         // When the attack animation ends, the shared alert is cleared for all creatures.
         if(this.animator.isFinished()) {
            alertTimer = 50;
            alerted = false;
            this.enterState(2);
            return;
         }

         this.updateBoundsFor(2);
         // A projectile is set up at the target on every frame whose attack box is not empty, and
         // each one restarts the alert countdown.
         if(this.attackBox[1] != 0 || this.attackBox[3] != 0 || this.attackBox[0] != 0 || this.attackBox[2] != 0) {
            Game.playShortSound(26);
            if(this.target != null) {
               alerted = false;
               alertTimer = 50;
               this.setupSpawn(17, this.target.posX, this.target.posY);
            }
         }
         break;
      case 6:
         // On every 32nd frame with a target, the creature stops to aim: the overlay track becomes
         // 44 plus the sector toward the target, and state 7 fires from the new bounds.
         if(this.target != null && MathUtil.frameCounter % 32 == 0 && (this.flags & 16) == 0) {
            this.heading = MathUtil.angle(this.target.posX - this.posX, this.target.posY - this.posY);
            int sector;
            if((sector = (this.heading + 16) / 32 % 8) + 44 != this.overlaySprite.getTrack()) {
               this.overlaySprite.startTrack(sector + 44, 1);
            }

            this.computeBounds();
            this.enterState(7);
            break;
         }

         // moveToward returns true on arrival at the waypoint, which leads to state 8.
         if(this.moveToward(this.waypoint.posX, this.waypoint.posY, 768)) {
            this.enterState(8);
         }
         break;
      case 7:
      case 14:
         if(Game.isStateIntro()) {
            if(this.target == null) {
               if(this.getCurrentAction() != 5) {
                  this.setFrame(5, 1);
               }

               this.enterState(2);
            } else if(this.target != null) {
               ++this.attributes[10];
               if(this.attributes[10] > 7) {
                  this.setFrame(5, 1);
                  this.enterState(15);
                  this.attributes[10] = 0;
               } else {
                  // Aims 5120 units below the target. The animation index is (degrees + 15) / 30,
                  // so 100 degrees picks Player.ratios[3].
                  this.heading = MathUtil.angle(this.target.posX - this.posX, this.target.posY - this.posY + 5120);
                  int animIndex = (MathUtil.toDegrees(this.heading) + 15) / 30;
                  this.setFrame(Player.ratios[animIndex], -1);
                  this.enterState(14);
                  Actor.phase = 2;
                  this.updateBoundsFor(2);
                  if(isMoving(this.attackBox)) {
                     Actor shot = Game.spawnEntity(3, this.heading, this.attackBox[0], this.attackBox[1], this.layer2, this.posX, this.posY, false, 0);
                     if(shot != null) {
                        // The shot stores the target position shifted right by 8, the same scale
                        // computeBounds works in.
                        shot.attributes[15] = this.target.posX >> 8;
                        shot.attributes[16] = this.target.posY >> 8;
                        this.spawnEffect(this.attackBox[0], this.attackBox[1]);
                     }
                  }
               }
            }
         } else {
            if(Game.isStatePaused()) {
               if((this.flags & 16) != 0) {
                  // Creatures with flag 16 scroll the view by three times the cosine and sine of
                  // aimAngle, shifted right by 8, each frame.
                  int dx = 3 * MathUtil.cos(this.aimAngle);
                  int dy = 3 * MathUtil.sin(this.aimAngle);
                  Game.scrollX += dx >> 8;
                  Game.scrollY += dy >> 8;
               }

               if(this.moveToward(this.waypoint.posX, this.waypoint.posY, 768)) {
                  this.enterState(8);
               }

               // When the aiming overlay ends, the creature goes back to state 8 if it came from
               // there and to walking in state 6 otherwise.
               if(this.overlaySprite.isFinished()) {
                  if(this.timer == 8) {
                     this.enterState(this.timer);
                     this.setFrame(28 + this.facing, -1);
                     this.overlaySprite.startTrack(36 + this.facing, -1);
                  } else {
                     this.enterState(6);
                     this.setFrame(28 + this.facing, -1);
                     this.overlaySprite.startTrack(36 + this.facing, -1);
                  }
               }

               // Firing needs flag 16 clear, an attack box with width and a frame number divisible
               // by 3, and happens once per visit.
               if((this.flags & 16) == 0 && isMoving(this.attackBox) && MathUtil.frameCounter % 3 == 0 && !this.hasFired) {
                  this.hasFired = true;
                  // With no target, the creature takes the waypoint's first link, or the second if
                  // the first is -1.
                  if(this.waypoint != null && this.target == null) {
                     if(this.waypoint.prevX != -1) {
                        this.target = Game.findEntityAt(this.waypoint.prevX);
                     } else if(this.waypoint.prevY != -1) {
                        this.target = Game.findEntityAt(this.waypoint.prevY);
                     }

                     if(this.target != null) {
                        this.heading = MathUtil.angle(this.target.posX - this.posX, this.target.posY - this.posY);
                     }
                  }

                  Actor shot;
                  if((shot = Game.spawnEntity(23, this.heading, this.attackBox[0], this.attackBox[1], this.layer2, this.attackBox[0], this.attackBox[1], false, 0)) != null && this.target != null) {
                     // Within distance 40 the shot always gets the target position; farther away
                     // it gets it only when MathUtil.random(1, 4) returns 2.
                     if(Game.distanceBetween(this, this.target) < 40) {
                        shot.attributes[15] = this.target.posX >> 8;
                        shot.attributes[16] = this.target.posY >> 8;
                     } else {
                        if(MathUtil.random(1, 4) == 2) {
                           shot.attributes[15] = this.target.posX >> 8;
                           shot.attributes[16] = this.target.posY >> 8;
                        }
                     }
                  }
               }
            }
         }
         break;
      case 8:
         this.hasFired = false;
         // Leaving by setting state directly rather than through enterState keeps timer unchanged.
         if(this.waypoint.prevX == -1 && this.waypoint.prevY == -1) {
            this.state = 9;
            break;
         }

         Actor primary = Game.findEntityAt(this.waypoint.prevX);
         Actor secondary = Game.findEntityAt(this.waypoint.prevY);
         if(primary == null && secondary == null) {
            this.state = 9;
            break;
         }

         if(this.waypoint.prevX != -1 && this.waypoint.prevY == -1) {
            // A type 15 link counts as spent when marked, and a type 14 link when harmless; when
            // every link that is present is spent, the creature moves on to the next waypoint.
            if(primary != null && (primary.type == 15 && primary.marked || primary.type == 14 && Actor.isHarmless(primary))) {
               this.state = 9;
               break;
            }
         } else if(this.waypoint.prevY != -1 && this.waypoint.prevX == -1) {
            if(secondary != null && secondary.type == 15 && secondary.marked || secondary.type == 14 && Actor.isHarmless(secondary)) {
               this.state = 9;
               break;
            }
         } else if(this.waypoint.prevX != -1 && this.waypoint.prevY != -1 && (primary == null || primary != null && (primary.type == 15 && primary.marked || primary.type == 14 && Actor.isHarmless(primary))) && (secondary == null || secondary != null && (secondary.type == 15 && secondary.marked || secondary != null && secondary.type == 14 && Actor.isHarmless(secondary)))) {
            this.state = 9;
            break;
         }

         // The first link wins when both resolve. Every 32nd frame the creature aims and fires
         // through state 7, whose timer of 8 brings it back here.
         this.target = primary == null?secondary:primary;
         if(this.target != null && MathUtil.frameCounter % 32 == 0 && (this.flags & 16) == 0) {
            this.heading = MathUtil.angle(this.target.posX - this.posX, this.target.posY - this.posY);
            int sector;
            if((sector = (this.heading + 16) / 32 % 8) + 44 != this.overlaySprite.getTrack()) {
               this.overlaySprite.startTrack(sector + 44, 1);
            }

            this.computeBounds();
            this.enterState(7);
         }
         break;
      case 9:
         // Takes the id of the next waypoint and restores the full wait count, so state 2 waits
         // before moving on.
         this.attributes[9] = this.waypoint.nextIndex;
         this.attributes[10] = this.attributes[11];
         this.setFrame(28 + this.facing, -1);
         // Set directly, so state 2's entry action does not play.
         this.state = 2;
         break;
      case 10:
         if(this.overlaySprite != null) {
            this.overlaySprite = null;
         }

         // Death: the stat is zeroed, track 52 plays and a scene cue is queued before the creature
         // waits in state 11.
         this.attributes[3] = 0;
         this.animator.startTrack(52, 5);
         Game.queueSceneCueMode(this.posX, this.posY, -1, false, false, false, 3);
         this.state = 11;
         break;
      case 11:
         ++this.attributes[12];
         // The creature is removed when the animation ends or once the counter passes 5, whichever
         // comes first.
         if(!this.animator.isFinished() && this.attributes[12] <= 5) {
            return;
         }

         this.markRemoved();
         Game.enterPlaying();
         break;
      case 12:
         // Reapplies the same frame and overlay track on every frame while the creature is held in
         // state 12.
         this.setFrame(52, -1);
         this.overlaySprite.startTrack(40, -1);
         break;
      case 16:
         // Stays in state 16 until aiController is non-null, then runs the script again.
         if(this.aiController != null) {
            this.enterState(1);
            return;
         }
         break;
      case 17:
         if(this.animator.isFinished()) {
            this.enterState(2);
            return;
         }

         this.updateBoundsFor(2);
         // A shot is spawned on every frame whose attack box is not empty while a target exists,
         // aimed as in intro state 14.
         if((this.attackBox[1] != 0 || this.attackBox[3] != 0 || this.attackBox[0] != 0 || this.attackBox[2] != 0) && this.target != null) {
            this.heading = MathUtil.angle(this.target.posX - this.posX, this.target.posY - this.posY + 5120);
            int animIndex = (MathUtil.toDegrees(this.heading) + 15) / 30;
            this.setFrame(Player.ratios[animIndex], -1);
            Actor shot;
            if((shot = Game.spawnEntity(3, this.heading, this.attackBox[0], this.attackBox[1], this.layer2, this.posX, this.posY, false, 0)) != null) {
               shot.attributes[15] = this.target.posX >> 8;
               shot.attributes[16] = this.target.posY >> 8;
               this.spawnEffect(this.attackBox[0], this.attackBox[1]);
            }
         }
      }

   }

   // Bounds of the current animation frame, in world units
   private void computeBounds() {
      // The part bounds come as offset and size in coarse units. Adding the position and then the
      // offset turns them into corners before scaling up. For example, posX 25600 (100) with part
      // x 5 and width 10 gives 105 to 115, stored as 26880 to 29440.
      this.attackBox = new int[4];
      this.overlaySprite.getSequence().getPartBounds(this.overlaySprite.getTrack(), 1, 2, this.attackBox, 0);
      this.attackBox[0] += this.posX >> 8;
      this.attackBox[1] += this.posY >> 8;
      this.attackBox[2] += this.attackBox[0];
      this.attackBox[3] += this.attackBox[1];
      this.attackBox[0] = this.attackBox[0] << 8;
      this.attackBox[1] = this.attackBox[1] << 8;
      this.attackBox[2] = this.attackBox[2] << 8;
      this.attackBox[3] = this.attackBox[3] << 8;
   }

   /**
    * True when the left and right edges differ, so an all-zero box from frames without an attack
    * part reads false.
    */
   static boolean isMoving(int[] box) {
      if(box[0] != box[2]) {
         return true;
      } else {
         return false;
      }
   }
}
