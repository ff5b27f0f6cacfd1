class Actor {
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
  int screenX;
  int drawY;
  int flags;
  int[] attributes;
  int[] bounds;
  int[] boundsBox;
  int[] attackBox;
  int layer2;
  Animation2 animator;
  private static boolean paused = false;
  int ownerId;
  Actor target;
  private Actor owner2;
  int[] tileData;
  private Actor target2;
  private static boolean ambient;
  int pendingAction = -1;
  private boolean dirty3;
  public static int targetTileY = 0;
  static boolean canSee = false;
  private static int[] cachedTiles;
  static int baseSpeed = 50;
  static boolean enabled2 = true;
  static boolean dirty = false;
  Waypoint waypoint;
  private Actor target3;
  static int aiMode = 0;
  private static int baseDelay = 30;
  public static boolean showHud = false;
  private static int waitTimer = 30;
  public static int[] animTable;
  static int counter2;

  private void moveAlongRoute() {
    Actor actor = this;
    int iter = 0;
    for (; iter < 10; iter++) {
      int rnd = MathUtil.random(0, animTable.length);
      int angle = animTable[rnd];
      // The offset 10240 * value >> 8 equals 40 * value, so each try looks a fixed distance out
      // from the current position along a random angle from animTable.
      int x2 = actor.posX + (10240 * MathUtil.cos(angle) >> 8);
      int y2 = actor.posY + (10240 * MathUtil.sin(angle) >> 8);
      int x0 = actor.posX;
      int y0 = actor.posY;
      int ty = y2;
      int tx = x2;
      int cy = ty;
      int cx = x2;
      int dyBase = y0;
      int dxBase = x0;
      int dx = cx - dxBase;
      int dy = cy - dyBase;
      // This samples about every 10 units along the longer axis. The +1 keeps steps at least 1, so
      // the divisions below cannot divide by zero. For dx = 10240 and dy = 0, steps is 1025 and
      // stepX is 9.
      int steps = MathUtil.max(MathUtil.abs(dx) / 20, MathUtil.abs(dy) / 20) << 1;
      steps++;
      int stepX = dx / steps;
      int stepY = dy / steps;
      int k = 0;
      // Step toward the candidate point and stop at the first free tile
      Waypoint wp = null;
      for (; k < steps; k++) {
        dxBase += stepX;
        dyBase += stepY;
        if (!isTileBlocked(dxBase, dyBase)) {
          wp = new Waypoint(dxBase, dyBase);
          break;
        }
      }
      // If no sample along the line was free, the endpoint itself is used.
      if (k >= steps) wp = new Waypoint(tx, ty);
      Waypoint wp2 = new Waypoint(x2, ty);
      Waypoint wp3 = wp;
      // The candidate is accepted only when the first free sample lands in the same whole unit (>>
      // 8) as the endpoint, or when no sample was free.
      if ((wp2.x >> 8 == wp3.x >> 8 && wp2.y >> 8 == wp3.y >> 8)) {
        actor.attributes[24] = x2;
        actor.attributes[25] = y2;
        break;
      }
    }
    // If all 10 tries were rejected, the destination is the current position.
    if (iter >= 10) {
      actor.attributes[24] = actor.posX;
      actor.attributes[25] = actor.posY;
    }
    actor.playAnim(39, -1);
    this.attributes[9] = 0;
    setAction(22);
    if (attributes[21] != -1) {
      Actor actor2;
      (actor2 = Game.findActor(attributes[21])).posX = posX;
      if (Game.isAltMode()) {
        clampToView(actor2);
      }
      // The carried actor is placed at this actor's position, one unit lower. Clearing 0x10 (&=
      // -17) leaves its other flags alone.
      actor2.posY = posY + 1;
      actor2.clearFlags();
      actor2.flags &= -17;
    }
    if (target == null) target = Game.findActor(attributes[18]);
    if ((target != null) && (target.type == 6)) {
      target.state = 0;
      target.playAnim(target.attributes[1], -1);
      // Only bit 0 of target.attributes[11] is copied into flags.
      target.flags |= target.attributes[11] & 1;
    }
  }

  private void updateChase2() {
    if (isBlocked()) {
      state = 49;
      return;
    }
    if (Game.shouldHalt(this)) stopMoving();
    if ((animator.getAnimId() == 75) && (!animator.isFinished())) {
      return;
    }
    if (animator.getAnimId() != 76) playAnim(76, -1);
    if (target == null) target = Game.findActor(attributes[18]);
    if (attributes[27] > 0) {
      attributes[27]--;
      if (target == null) faceToward(Game.player.posX, Game.player.posY);
      else faceToward(target.posX, target.posY);
      computeAngle();
    }
    int speed = 1024;
    if ((attributes[2] & 0x20) != 0) speed = 256;
    // The speed scales with the attributes[27] countdown over its start value attributes[26], plus
    // a floor of 256. With 1024, 25 and 50 this gives 768. The > 0 check avoids dividing by zero.
    if (attributes[26] > 0) speed = 256 + speed * attributes[27] / attributes[26];
    boolean reached = false;
    if (target == null) {
      if (isInAggroRange(posX, posY)) reached = moveToward(Game.player.posX, Game.player.posY, speed);
    } else {
      reached = Game.intersects(bounds, target.bounds);
    }
    // The move ends when the countdown or attributes[9] runs out, when the tile is not type 1, or
    // on contact.
    if ((attributes[27] <= 0) || (attributes[9] <= 0) || (tileData[8] != 1) || reached) {
      finishMove();
    }
  }

  private boolean updateState() {
    if (Game.enemyCreator == null) {
      if (attributes[14] > 0) Game.enemyCreator = Game.findActor(attributes[14]);
      else new StringBuffer().append("The Enemy not in Enemy creater:").append(ownerId);
    }
    flags |= 4;
    if (Game.shouldHalt(this)) stopMoving();
    switch (getAnim()) {
      case 75:
      case 105:
        if (pendingAction == -1) playAnim(getAnim(), 1);
        setLooping(false);
        if (!animator.isFinished())
          return true;
        // After 75 or 105 finishes, control falls through into case 76, so velX is zeroed in the
        // same tick.
        playAnim(76, -1);
      case 76:
        velX = 0;
        break;
      case 106:
        velX = 0;
        if (animator.isFinished()) playAnim(107, 1);
        break;
      case 107:
        velX = 1024;
        if ((!animator.isFinished()) && (!Game.intersects(bounds, Game.player.boundsBox)))
          break;
        // velX is 1024 here, so the effect appears one unit-block right of the horizontal centre
        // of bounds, at the bottom edge. For bounds 0 to 2048 this gives posX 2048.
        posX = (bounds[0] + bounds[2] >> 1) + velX;
        posY = bounds[3];
        Game.spawnEffect(posX, posY, false, 6);
        playAnim(108, 1);
        setAction(23);
        velX = 0;
        velY = 0;
        layer2 = 0;
        break;
      case 108:
        if (animator.isFinished()) markRemoved();
        break;
    }
    return false;
  }

  private void updateApproach2() {
    if (waypoint == null) {
      playAnim(40, 1);
      setAction(23);
      return;
    }
    if (Game.distance(posX, posY, waypoint.x, waypoint.y) <= 40) {
      playAnim(39, -1);
      if (moveToward(waypoint.x, waypoint.y, 256)) {
        playAnim(40, 1);
        setAction(23);
      }
    } else {
      playAnim(38, -1);
      moveToward(waypoint.x, waypoint.y, 512);
    }
  }

  private void updateHoldPosition() {
    if (Game.shouldHalt(this)) stopMoving();
    if (isWaiting()) {
      playAnim(40, 1);
      setAction(23);
    }
    faceToward(attributes[24], attributes[25]);
    if (((attributes[24] != 0) || (attributes[25] != 0)) && (!moveToward(attributes[24], attributes[25], 512))) return;
    playAnim(40, 1);
    setAction(23);
  }

  private void updateSequence() {
    int anim = animator.getAnimId();
    // Only attributes[47] values 1 to 3 in extended mode use the 210 to 213 sequence. All others
    // use the sequence ending at 61 and 62.
    if ((Game.extendedMode) && ((this.attributes[47] == 1) || (this.attributes[47] == 2) || (this.attributes[47] == 3))) {
      if (animator.isFinished()) {
        if (anim < 212) {
          playAnim(anim + 1, 1);
        } else {
          // The last animation of the chain loops, with layer2 fixed at -6.
          layer2 = -6;
          playAnim(anim, -1);
        }
      }
      velY = 0;
      if (anim == 212) {
        showHud = false;
        // Positions are shifted down by 8 bits to whole units, then divided into 20-unit tiles, so
        // posX 25600 is tile 5. The row comes from the vertical midpoint of bounds.
        int tx = (posX >> 8) / 20;
        int ty = (bounds[3] + bounds[1] >> 1 >> 8) / 20;
        if (tileData == null) tileData = new int[25];
        tileData[8] = Game.tileAt(tx, ty);
        // Tile type 1 lands the actor. Any other tile keeps it falling at velY 2048.
        if (tileData[8] == 1) {
          playAnim(213, 1);
          setAction(30);
          velY = 0;
        } else {
          velY = 2048;
        }
      }
    } else {
      if (animator.isFinished()) {
        if (anim < 61) {
          playAnim(anim + 1, 1);
        } else {
          layer2 = -6;
          playAnim(anim, -1);
        }
      }
      velY = 0;
      if (anim == 61) {
        int tx = (posX >> 8) / 20;
        int ty = (bounds[3] + bounds[1] >> 1 >> 8) / 20;
        if (tileData == null) tileData = new int[25];
        tileData[8] = Game.tileAt(tx, ty);
        if ((tileData[8] == 1) || (tileData[8] == 15)) {
          playAnim(62, 1);
          setAction(30);
          velY = 0;
        } else {
          velY = 2048;
        }
      }
    }
  }

  private void updateBudge() {
    boolean moving = false;
    boolean arrived = false;
    // attributes[38] is the sub-state. 0 advances, and attributes[37] counts its ticks up to 500.
    // 1 spawns type-6 actors each tick until its animation ends. 2 holds the player, and
    // attributes[36] counts up to 500.
    switch (attributes[38]) {
      case 0:
        this.velX = -512;
        if (waypoint != null) faceToward(waypoint.x, waypoint.y);
        if ((animator.isFinished()) || (animator.getAnimId() != 1)) playAnim(1, 1);
        velY = 0;
        moving = collidesWithBox(Game.player.boundsBox);
        attributes[37]++;
        if (attributes[37] >= 500) {
          attributes[37] = 0;
          attributes[38] = 1;
          this.velX = 0;
          velY = 0;
          playAnim(141, 1);
        }
        break;
      case 1:
        moving = collidesWithBox(Game.player.boundsBox);
        int[] box = Game.player.boundsBox;
        Actor actor = this;
        // The player's box is tested against a square reaching 10240 (40 whole units) to the left
        // of posX and downward from posY.
        arrived = (Game.rectsOverlap(box[0], box[1], box[2], box[3], actor.posX - 10240, actor.posY, actor.posX, actor.posY + 10240));
        int d = MathUtil.random(60, 140);
        int dx = 40 * MathUtil.cos(d);
        int dy = 40 * MathUtil.sin(d);
        Game.spawnActor(posX + dx, posY + dy, 6, 8 + MathUtil.random(0, 1));
        if (animator.isFinished()) attributes[38] = 0;
        break;
      case 2:
        if (!(moving = collidesWithBox(Game.player.boundsBox))) {
          attributes[38] = 0;
          break;
        }
        attributes[36]++;
        if ((animator.isFinished()) || (animator.getAnimId() != 49)) playAnim(49, 1);
        if (attributes[36] >= 500) {
          // aiMode is static, so this switch applies to every Actor and not just this one.
          aiMode = 2;
          attributes[36] = 0;
        }
        break;
    }
    if (arrived) {
      this.velX = 0;
      velY = 0;
      if (Game.isAltMode()) {
        if (Config.useAltAnim) Game.player.playAnim(27, 1);
        else Game.player.playAnim(5, 1);
      } else {
        Game.player.playAnim(21, 1);
      }
      Game.player.state = 8;
      attributes[38] = 2;
      aiMode = 2;
    }
    // attributes[36] also acts as a latch. Contact switches to sub-state 2 only while it is still
    // 0.
    if ((moving) && (attributes[36] == 0)) {
      this.velX = 0;
      velY = 0;
      attributes[37] = 0;
      attributes[38] = 2;
      if (attributes[36] <= 0) {
        attributes[36] = 1;
      }
    }
    if ((aiMode == 2) && (attributes[38] == 2)) {
      Actor actor;
      if ((actor = Game.findActor(attributes[13])) != null)
        if (actor.type == 10) {
          actor.clearFlags();
        }
      updateDefaultAction();
      // Push fleeing actors that are outside the view back to its edge
      for (int i = 0; i < Game.actorCount; i++) {
        // Only type-1 actors in a fleeing state that lie entirely outside the view are moved.
        if ((Game.actors[i].type != 1) || (!Game.actors[i].isFleeingState()) || (Game.intersects(Game.viewBounds, Game.actors[i].bounds)))
          continue;
        int w = Game.actors[i].bounds[2] - Game.actors[i].bounds[0];
        // The actor is placed one body width beyond whichever view edge it is on. With view left
        // edge 0 and width 2560 it goes to -2560.
        if (Game.actors[i].posX < Game.viewBounds[0]) Game.actors[i].posX = (Game.viewBounds[0] - w);
        else
          Game.actors[i].posX = (Game.viewBounds[2] + w);
        Game.actors[i].markDone();
      }
    }
    if (waypoint != null) {
      if (MathUtil.abs(posX - waypoint.x) <= 512) {
        this.velX = 0;
        velY = 0;
      }
    } else new StringBuffer().append("No Way Point of Budge Enemy:").append(ownerId);
  }

  private void updateAction() {
    attributes[9] = 0;
    // enabled2 is static, so bit 0x400 on any actor turns it on for all of them.
    if ((flags & 0x400) != 0) enabled2 = true;
    if (Game.isAltMode()) {
      if (attributes[21] != -1) {
        Actor actor;
        (actor = Game.findActor(attributes[21])).posX = posX;
        if (Game.isAltMode()) clampToView(actor);
        actor.posY = (posY + 1);
        actor.clearFlags();
        actor.flags &= -17;
        // Only this branch releases the carried actor by setting attributes[21] to -1. The later
        // branches reposition it but keep the link.
        attributes[21] = -1;
      }
      if (animator.getAnimId() == 15) {
        int b1;
        // In animation 15, frames 0 to 6 shift the actor 512 horizontally, in a direction set by
        // facing. Frames 7 to 17 raise it 512 per tick.
        if ((b1 = animator.getFrame()) < 7) {
          if (isLeftFacing()) posX += 512;
          else posX -= 512;
        } else if (b1 <= 17) {
          posY -= 512;
        }
      } else if (animator.getAnimId() == 13)
        if (animator.getFrame() >= 7)
          posY -= 512;
    }
    if (isDefending()) {
      dropTarget();
      Game.player.released = true;
      Game.player.controlRestored = true;
    }
    if (hasSpecialFlag()) {
      setAction(29);
      if (((attributes[47] != 1) && (attributes[47] != 2) && (attributes[47] != 3)) || (!Game.extendedMode)) {
        playAnim(59, 1);
      } else {
        playAnim(210, 1);
        showHud = true;
      }
    } else if (animator.isFinished()) {
      if (Game.isAltMode()) switch (getAnim()) {
        case 13:
          playSequence(14, -1);
          break;
        case 15:
        case 45:
          playSequence(16, -1);
          break;
        default:
          playAnim(26, -1);
      }
      else {
        switch (getAnim()) {
          case 56:
            playAnim(95, 1);
            break;
          case 68:
            playAnim(69, -1);
            break;
          case 92:
            playAnim(94, -1);
            break;
          case 98:
            playAnim(99, -1);
            break;
          case 100:
            playAnim(101, -1);
            break;
          case 122:
            playAnim(123, -1);
            break;
          case 195:
            playAnim(226, 1);
            break;
          // These animations are left playing when they finish; no follow-up is chosen.
          case 74:
          case 80:
          case 112:
          case 116:
          case 148:
          case 167:
          case 194:
            break;
          default:
            if (canRecover()) playAnim(50, 1);
            else {
              playAnim(26, -1);
            }
            break;
        }
      }
      setAction(46);
      if (attributes[21] != -1) {
        Actor actor = Game.findActor(attributes[21]);
        // While carrying is frozen, the carried actor keeps its position, but its flags are still
        // cleared.
        if (!Game.isCarryFrozen()) {
          actor.posX = posX;
          if (Game.isAltMode()) clampToView(actor);
          actor.posY = (posY + 1);
        }
        actor.clearFlags();
        actor.flags &= -17;
      }
    } else if (pendingAction == -1) {
      setAction(46);
      if (attributes[21] != -1) {
        Actor actor = Game.findActor(attributes[21]);
        if (!Game.isCarryFrozen()) {
          actor.posX = posX;
          if (Game.isAltMode()) clampToView(actor);
          actor.posY = (posY + 1);
        }
        actor.clearFlags();
        actor.flags &= -17;
      }
    }
  }

  private void updateMovement4() {
    if (attributes[41] != 0) {
      // attributes[41] is one-based: 0 means nothing is queued, so 1 maps to id 0. It is consumed
      // once.
      int id = 0 + attributes[41] - 1;
      int posX = this.posX;
      int posY = this.posY;
      int x = posX;
      int y = id;
      short[] data;
      (data = new short[8])[0] = 12;
      data[1] = -1;
      // Coordinates are packed as whole units (>> 8) into shorts.
      data[2] = (short) (x >> 8);
      data[3] = (short) (posY >> 8);
      data[4] = (short) y;
      data[5] = 0;
      data[6] = 20;
      setAnim(12, data);
      attributes[41] = 0;
    }
    if (Game.isAltMode()) {
      if (Game.intersects(bounds, Game.viewBounds)) {
        if (isWaterTile(Game.tileAt((this.posX >> 8) / 20, (posY >> 8) / 20))) {
          posY -= 512;
        } else if (!Game.extendedMode)
          markRemoved();
      } else {
        markRemoved();
      }
    } else if (!Game.extendedMode) {
      markRemoved();
    } else {
      int i;
      boolean nearWater = isNearWater(i = computeAngle());
      boolean blocked = isBlockedNear(i);
      // i is reused here as a keep flag. It is 1 when something near, a zone or an attack keeps
      // the actor; otherwise the target is reset.
      if ((nearWater) || (blocked) || ((attributes[11] > 0) && (attributes[11] != 100)) || (isAttacking())) i = 1;
      else i = 0;
      if (i == 0) {
        for (int j = 0; j < Game.zoneCount; j++) {
          if (Game.intersects(bounds, Game.zoneBoxes[j])) {
            i = 1;
            break;
          }
        }
      }
      if (i == 0) resetTarget();
      else if (!Game.intersects(bounds, Game.areaBounds)) {
        markRemoved();
      }
    }
  }

  private void updateRetreat() {
    this.velX = 0;
    velY = 0;
    faceToward(Game.player.posX, Game.player.posY);
    if (animator.isFinished()) playAnim(0, -1);
    // The countdown in attributes[27] only runs while the actor overlaps the view.
    if (Game.intersects(bounds, Game.viewBounds)) attributes[27]--;
    // The 120 to 230 band of screenX decides between the two exits below.
    int i = (screenX >= 120) && (screenX <= 230) ? 1 : 0;
    if ((attributes[27] > 0) && ((i == 0) || (attributes[39] == 0))) return;
    if (i != 0) {
      playAnim(138, 1);
      attributes[39] = 0;
      state = 55;
    } else {
      playAnim(21, 1);
      attributes[39] = 100;
      state = 54;
    }
  }

  private void updateCallAlly() {
    faceToward(Game.player.posX, Game.player.posY);
    if ((getAnim() != 138) || (animator.isFinished())) playAnim(138, 1);
    scanAttack(2);
    // An all-zero attackBox means no attack point this tick, so nothing is spawned.
    if ((attackBox[1] == 0) && (attackBox[3] == 0) && (attackBox[0] == 0) && (attackBox[2] == 0)) return;
    Actor actor;
    if (Game.isHardMode()) {
      (actor = Game.spawnActor(attackBox[0], attackBox[1], 4, 48)).velY = 3072;
    } else {
      (actor = Game.spawnActor(attackBox[0], attackBox[1], 4, 46)).velY = 2560;
    }
    actor.attributes[2] = 0;
    actor.attributes[4] = Game.facingFor(attackBox[0]);
    // The spawned actor is layered one step below the player.
    actor.layer2 = (((Actor) Game.player).layer2 - 1);
    attributes[27] = 50;
    state = 53;
  }

  private void updateCharge() {
    if ((getAnim() != 21) || (animator.isFinished())) playAnim(21, 1);
    faceToward(Game.player.posX, Game.player.posY);
    scanAttack(2);
    if ((attackBox[1] == 0) && (attackBox[3] == 0) && (attackBox[0] == 0) && (attackBox[2] == 0)) return;
    // The spawn point is 20480 (80 whole units) to the right of the player.
    setupSpawn(16, Game.player.posX + 20480, Game.player.posY);
    attributes[27] = 50;
    state = 53;
  }

  private void updateWatch() {
    // Health is reset to 5120 on every tick of this state.
    health = 5120;
    if (pendingAction == -1) playAnim(149, 1);
    if (animator.isFinished()) {
      // waitTimer is static and shared by every Actor.
      if (waitTimer <= 0) {
        if (Game.pointInRect(Game.player.posX, Game.player.posY, attributes[5], attributes[6], attributes[5] + attributes[7], attributes[6] + attributes[8])) {
          setAction(63);
          playAnim(150, 1);
        }
      } else {
        waitTimer--;
      }
    }
  }

  private void updateFollow2() {
    health = 5120;
    if (target3 == null) {
      waitTimer = 10;
      setAction(62);
      playAnim(149, 1);
      return;
    }
    scanAttack(2);
    if ((attackBox[1] != 0) || (attackBox[3] != 0) || (attackBox[0] != 0) || (attackBox[2] != 0)) {
      Actor spawn = this;
      Game.playSound(16);
      spawn.health = 5120;
      int vx = 20 * MathUtil.cos(160);
      int vy = 20 * MathUtil.sin(160);
      Actor spirit = Game.spawnActor(target3.posX, target3.posY, 7, 22);
      (spirit).flags |= 4;
      spirit.attributes[2] = 15;
      spirit.layer2 = 10;
      spirit.velX = 0;
      spirit.velY = 0;
      spirit.owner2 = spawn;
      spirit.attributes[11] = target3.posX;
      spirit.attributes[12] = target3.posY;
      Actor bolt = Game.spawnActor(attackBox[0], attackBox[1], 4, 85);
      (bolt).layer2 = (spawn.layer2 + 1);
      // Assigning 12 replaces any flags the new bolt already had.
      bolt.flags = 12;
      bolt.velX = vx;
      bolt.velY = vy;
      bolt.owner2 = spawn;
    }
    if (animator.isFinished()) {
      waitTimer = 30;
      setAction(62);
      playAnim(149, 1);
    }
  }

  private void updateIdle() {
    health = 5120;
    if (animator.isFinished()) {
      waitTimer = 30;
      setAction(78);
      playAnim(149, 1);
    }
  }

  private boolean hasSpecialFlag() {
    if ((attributes[2] & 0x10) != 0) return true;

    return false;
  }

  private void updateEnd() {
    // This only acts in states 47 and 48. A timer of 47 is handled like no follow-up action.
    if ((state != 48) && (state != 47)) return;
    if (delay > 0) playAnim(delay, 1);
    else playAnim(0, 1);
    if ((timer > 0) && (timer != 47)) {
      setAction(timer);
    } else updateDefaultAction();
  }

  private int angleToDirection(int angle) {
    int dir;
    // The angle is split into 8 sectors of 11520 >> 8 = 45 units each, rounded by half a sector
    // (5760). For angle 22 the result is 0, and for 23 it is 1. A negative angle means
    // distanceToTarget() is used instead.
    if (angle < 0) dir = ((MathUtil.wrapAngle(distanceToTarget()) << 8) + 5760) / 11520;
    else dir = ((MathUtil.wrapAngle(angle) << 8) + 5760) / 11520;
    // Values rounding up to 8 wrap to sector 0.
    if (dir >= 8) {
      dir = 0;
    }
    return dir;
  }

  private void updateDefaultAction() {
    // The checks run in priority order, and the first match wins. Action 1 is the fallback.
    if (isStuck()) setAction(3);
    else if (isRooted()) setAction(6);
    else if (isCasting()) setAction(51);
    else if ((hasActiveTarget()) && (!Game.isAltMode())) setAction(26);
    else if (isPoisoned2()) setAction(78);
    else if (isSleeping()) setAction(62);
    else
      setAction(1);
  }

  final void onCommand(int cmd) {
    if (!Game.isAltMode()) {
      if (cmd == 0) {
        Game.playSound(31);
      } else {
        Game.playSound(29);
      }
    }
    switch (cmd) {
      case 0:
        attributes[9] = 0;
        Game.effectTimers[9] = 120;
        Game.effectFrames[9] = 12;
        Game.effectSpeeds[9] = 10;
        Game.effectCounts[9]++;
        Game.effectLevels[9] = 5;
        Game.killCounts[1]++;
        Game.player.attributes[21]++;
        // A special-flag actor hands off to updateAi2 and skips action 45.
        if (hasSpecialFlag()) {
          updateAi2();
          return;
        }
        playAnim(100, 1);
        break;
      case 1:
        attributes[9] = 0;
        if (hasSpecialFlag()) {
          updateAi2();
          return;
        }
        playAnim(103, 1);
        break;
      case 2:
        attributes[9] = 5;
        playAnim(96, 1);
        break;
      case 3:
        attributes[9] = 0;
        setAction(12);
        if (hasSpecialFlag()) {
          updateAi2();
          return;
        }
        playAnim(98, 1);
        // Command 3 ends with action 12 rather than 45. Unlisted commands only set 45.
        return;
    }
    setAction(45);
  }

  final void startWarning() {
    if (!Game.isAltMode()) Game.playSound(29);
    playAnim(73, 1);
    setAction(37);
  }

  final void startRetreatAnim() {
    playAnim(109, 1);
    setAction(37);
  }

  private void finishMove() {
    dropTarget();
    stopMoving();
    Game.spawnEffect(posX, posY, false, 6);
    playAnim(77, 1);
    velX = 0;
    velY = 0;
    setAction(23);
  }
}
