final class Player extends Actor {
  public static int[] bounds = new int[4];
  Actor target;
  Actor[] children = new Actor[MAX_SLOTS];
  boolean paused2 = false;
  boolean active2 = true;
  boolean active3 = true;
  public int direction = 0;
  public boolean active = false;
  static int[] stepTable;
  int pendingEvent;
  static int[] mapBounds;
  static boolean disabled = false;
  static int counter;
  public boolean forced = false;

  private int bufA = 0;
  private int bufB = 0;
  private int bobTimer = 0;
  private int bobDx = 0;
  private int bobDy = 0;
  private int bufF = 0;
  private int bufG = 0;

  public static Actor leader;

  private static int bonusTimerB;
  public static boolean boosted;
  private static int bonusTimerC;

  //Queue variables
  public static int gate;
  public static int[] buffer;


  private void updateAi() {
    switch (pendingEvent) {
      case -1:
      default:
        break;

      case 0:
        MathUtil.hold(4);

        if ((World.wasPressed(1))
            || (World.getMode() == 8)) {
          pendingEvent = 1;

          break;
        }

        if (World.isHeld(16350)) {
          bobTimer = 0;
          bobDy = 0;
          bobDx = 0;

          readInput();
        } else {
          if (bobTimer == 0) {
            // The bob direction flips each cycle, and the vertical offset is multiplied by a
            // random factor from MathUtil.random(1, 3).
            bobDx = (bobDx <= 0) ? 1 : -1;
            bobDy = (bobDy <= 0) ? 1 : -1;
            bobDy *= (MathUtil.random(1, 3));
          }

          bobTimer++;

          // Halving each frame lets leftover cursor momentum decay toward zero while no direction
          // is held.
          bufA /= 2;
          bufB /= 2;
        }

        World.cursorX += bufA;
        World.cursorY += bufB;

        // The bob offset is applied every fourth frame only, and its cycle restarts once bobTimer
        // passes 5.
        if ((MathUtil.frame % 4) == 0) {
          World.cursorY += bobDx;
          World.cursorX += bobDy;

          if (bobTimer > 5) {
            bobTimer = 0;
          }
        }

        if (World.isHeld(16416)) {
          pendingEvent = 2;
          // The cursor is offset by 200 and 120 to give the point that is tested.
          bufF = World.cursorX + 200;
          bufG = World.cursorY + 120;

          int zone = 4;

          for (int index = 0; index < World.actorCount; index++) {
            Actor actor;
            if (((actor = World.actors[index]).kind == 1)
                && (!Actor.isDefeated(actor))) {
              // Cursor coordinates are in whole units while actor boxes are stored shifted left by
              // 8, so the point is scaled the same way before testing.
              int pointX = bufF << 8;
              int pointY = bufG << 8;

              actor.updateBox(0);
              actor.updateBox(1);

              int[] box = actor.hitBox;
              // The hit box takes its bottom edge from the body box, so a point below the hit box
              // but within the body still counts as a hit.
              box[3] = actor.bodyBox[3];

              // The box is split by height into bands: the top 30% is zone 0, 30% to 60% is zone 1
              // and the rest down to the bottom is zone 2. For a height of 100, the edges sit at
              // top+30, top+60 and top+100.
              int height = box[3] - box[1];
              int upperEdge = box[1] + height * 3 / 10;
              int middleEdge = box[1] + height * 6 / 10;
              int lowerEdge = box[1] + height;
              int hitZone;

              //0=upper, 1=middle, 2=lower, 4=missed
              if (World.contains(pointX, pointY, box)) {
                if (pointY < upperEdge) {
                  hitZone = 0;
                } else if ((pointY >= upperEdge) && (pointY <= middleEdge)) {
                  hitZone = 1;
                } else if ((pointY > middleEdge) && (pointY <= lowerEdge)) {
                  hitZone = 2;
                } else {
                  hitZone = 4;
                }
              } else {
                hitZone = 4;
              }

              // Only the last matching actor's result is kept, so a miss on a later actor sets
              // zone back to 4 even after an earlier hit.
              zone = hitZone;

              if (hitZone != 4) {
                actor.onHit(zone);
              } else {
                int[] bb;

                //Missed: test the point against an enlarged collision box.
                bb = actor.collisionBox;
                // These adjustments write into the actor's own collision box array, so it grows by
                // 10240 (40 units shifted by 8) on each side every time this branch runs.
                bb[0] -= 10240;
                bb[1] -= 10240;
                bb[2] += 10240;
                bb[3] += 10240;

                if (World.contains(bufF << 8,
                    bufG << 8, bb)) {
                  Actor.cursorMode = 2;
                }
              }
            }

            else if ((actor.kind == 15) && (actor.params[0] == 13) && ((actor.params[2] == 2) || (actor.params[2] == 9))
                && (World.contains(bufF << 8,
                bufG << 8, actor.collisionBox))) {
              if (actor.params[2] == 9) {
                actor.probeTiles();

                if (actor.tileInfo[8] != 1) {
                  // Tile indices come from the position shifted right by 8 and divided by a tile
                  // size of 20.
                  World.setTile((actor.x >> 8) / 20, (actor.y >> 8) / 20, 1);
                }
              }

              actor.destroy();

              Actor spawned;

              if ((spawned = World.spawn(actor.x, actor.y, 50, 0)) != null) {
                spawned.variant = ((Actor) World.hero).variant & 3;
              }
            }
          }

          //Nothing was hit: spawn at the point if its tile is not empty.
          if (zone == 4) {
            // Here bufF and bufG are divided by 20 without the shift by 8 that is used elsewhere
            // for tile lookups.
            if (World.getTile(bufF / 20, bufG / 20) != 0) {
              World.spawn(bufF << 8,
                  bufG << 8, 7, 14);
            }
          }

          // Starts the short bounce that state 2 plays out: bobDx goes to 3 after 3 frames and
          // state 0 resumes after 6.
          bobDx = -5;
          bobTimer = 0;
        }

        break;

      case 1:
        endState();

        break;

      case 2:
        MathUtil.hold(4);

        if (World.wasPressed(1)) {
          pendingEvent = 1;
        } else {
          bobTimer++;

          if (bobTimer > 3) {
            bobDx = 3;
          }

          if (bobTimer > 6) {
            pendingEvent = 0;
          } else {
            World.cursorY += bobDx;
          }
        }

        break;

      case 3:
        MathUtil.hold(4);

        {
          int pointX = World.cursorX + 200;
          int pointY = World.cursorY + 120;
          pointX <<= 8;
          pointY <<= 8;
          int stepX = 5;
          int stepY = 5;

          if (target != null) {
            int targetX = target.x;
            int targetY = target.y;

            if ((target.params[0] == 13) && ((target.params[2] == 2) || (target.params[2] == 9))) {
              // The aim point sits above the target's position, by 20 units for kind 13 actors
              // with params[2] of 2 or 9 and by 40 units for all others (values shifted by 8).
              targetY -= 5120;
            } else {
              targetY -= 10240;
            }

            int dist = World.distance(pointX, pointY, targetX, targetY);
            int dx = pointX - targetX;
            int dy = pointY - targetY;
            // Deltas are brought back to whole units so the 5-unit dead zone is compared in the
            // same units as the cursor step.
            dx >>= 8;
            dy >>= 8;

            if (MathUtil.abs(dx) <= 5) {
              stepX = 0;
            } else if (dx > 0) {
              stepX = -5;
            }

            if (MathUtil.abs(dy) <= 5) {
              stepY = 0;
            } else if (dy > 0) {
              stepY = -5;
            }

            // The cursor moves 5 units per axis each frame until it is within 7 units of the aim
            // point, then control returns to state 0.
            if (dist <= 7) {
              pendingEvent = 0;
            } else {
              World.cursorX += stepX;
              World.cursorY += stepY;
            }
          } else {
            // With no target there is nothing to move toward, so the state ends at once.
            pendingEvent = 0;
          }
        }
    }
  }


  //Resets the pending event and restores the previous state
  final void endState() {
    // Mode 8 is kept as it is; any other mode is replaced by 7 before the previous state is
    // restored.
    if (World.getMode() != 8) {
      World.setMode(7);
    }

    // restoreState runs before pendingEvent is cleared and the hold on 4 is released.
    restoreState();
    pendingEvent = -1;
    MathUtil.release(4);
    forced = false;
  }

  final boolean isHurt() {
    switch (state) {
      case 29:
      case 30:
      case 31:
        return true;
    }

    return false;
  }

  final boolean isDucking() {
    return (state == 41) || (state == 40);
  }

  final boolean isAirborne() {
    return (state == 34) || (forced);
  }

  //Used for movement when player hasn't yet issued a movement command
  private void updateIdleInput() {
    if (World.inputLock != 0) {
      return;
    }

    if (World.isHeld(16350)) {
      probeTiles();

      if (Actor.isWalkable(
          tileInfo[8])) {
        if (World.isHeld(4112)) {
          sidestep(true);
        }

        if (World.isHeld(8256)) {
          sidestep(false);
        }

        if (World.isHeld(130)) {
          sidestep(true);
        }

        if (World.isHeld(520)) {
          sidestep(false);
        }

        state = 64;
      }
    } else {
      // Once bonusTimerB reaches Config.idleDelay, the idle animation is replayed and the count
      // starts again.
      if (++bonusTimerB >= Config.idleDelay) {
        if (boosted) {
          setAnimation(24, -1);
        } else {
          setAnimation(0, -1);
        }

        bonusTimerB = 0;
      }

      if ((boosted) && (super.vy == 0)) {
        setAnimation(24, -1);
      }
    }

    // shouldAdvance takes priority over the input handled above: velocity is zeroed before
    // engage(63) is called.
    if (shouldAdvance()) {
      super.vx = (super.vy = 0);
      engage(63);
    }
  }

  //Cycles through several possible horizontal and vertical movement patterns, assigning the player appropriate acceleration values.
  private void updateMove() {
    if (World.scrollX != 0) {
      if (World.scrollX > 0) {
        sidestep(false);
      } else {
        sidestep(true);
      }
    }

    if (World.isHeld(16350)) {
      probeTiles();

      if (Actor.isWalkable(
          tileInfo[8])) {
        int anim = 1;
        if (boosted) {
          anim = 24;
        }

        int moveDir = -1;

        if (World.isHeld(1028)) {
          moveDir = 2;

          if (boosted) {
            anim = 25;
          } else {
            anim = 6;
          }
        }

        if (World.isHeld(2304)) {
          moveDir = 6;

          if (boosted) {
            anim = 26;
          } else {
            anim = 7;
          }
        }

        if ((World.scrollX == 0) && (World.scrollY == 0)) {
          if (World.isHeld(4112)) {
            moveDir = 0;
          }

          if (World.isHeld(8256)) {
            moveDir = 4;
          }

          if (World.isHeld(2)) {
            moveDir = 1;

            if (boosted) {
              anim = 25;
            } else {
              anim = 6;
            }
          }

          if (World.isHeld(128)) {
            moveDir = 7;

            if (boosted) {
              anim = 26;
            } else {
              anim = 7;
            }
          }

          if (World.isHeld(8)) {
            moveDir = 3;

            if (boosted) {
              anim = 25;
            } else {
              anim = 6;
            }
          }

          if (World.isHeld(512)) {
            moveDir = 5;

            if (boosted) {
              anim = 26;
            } else {
              anim = 7;
            }
          }

          // Combined inputs are checked after the single-direction ones so that a diagonal
          // overrides whatever a single key set earlier.
          if ((World.isHeld(4112)) && (World.isHeld(2304))) {
            moveDir = 7;

            if (boosted) {
              anim = 26;
            } else {
              anim = 7;
            }
          }

          if ((World.isHeld(8256)) && (World.isHeld(2304))) {
            moveDir = 5;

            if (boosted) {
              anim = 26;
            } else {
              anim = 7;
            }
          }

          if ((World.isHeld(4112)) && (World.isHeld(1028))) {
            moveDir = 1;

            if (boosted) {
              anim = 25;
            } else {
              anim = 6;
            }
          }

          if ((World.isHeld(8256)) && (World.isHeld(1028))) {
            moveDir = 3;

            if (boosted) {
              anim = 25;
            } else {
              anim = 6;
            }
          }
        } else {
          // While the world is scrolling, input sets the scroll speed and not the player's
          // acceleration; the later checks override the earlier ones.
          if (World.isHeld(4112)) {
            World.scrollSpeed = -768;
          }

          if (World.isHeld(8256)) {
            World.scrollSpeed = 768;
          }

          if (World.isHeld(128)) {
            World.scrollSpeed = -768;

            if (boosted) {
              anim = 26;
            } else {
              anim = 7;
            }

            moveDir = 6;
          }

          if (World.isHeld(512)) {
            World.scrollSpeed = 768;

            if (boosted) {
              anim = 26;
            } else {
              anim = 7;
            }

            moveDir = 6;
          }

          if (World.isHeld(2)) {
            World.scrollSpeed = -768;

            if (boosted) {
              anim = 25;
            } else {
              anim = 6;
            }

            moveDir = 2;
          }

          if (World.isHeld(8)) {
            World.scrollSpeed = 768;

            if (boosted) {
              anim = 25;
            } else {
              anim = 6;
            }

            moveDir = 2;
          }
        }


        // moveDir runs from 0 (left) clockwise through 7 (down-left); -1 means no direction, and
        // velocity is left unchanged.
        switch (moveDir) {
          default:
            break;

          ///Left
          case 0:
            super.ax = -256;

            if (World.scrollY == 0) {
              // The axis that is not being pushed is braked toward zero by 256 per frame.
              if (super.vy > 0) {
                ay = -256;
              } else if (super.vy < 0) {
                ay = 256;
              } else {
                super.vy = 0;
              }
            }

            if ((World.scrollX == 0) && (World.driftX == 0)) {
              sidestep(true);
            }

            break;

          ///Up-left
          case 1:
            ay = (super.ax = -256);

            sidestep(true);

            break;

          ///Up
          case 2:
            ay = -256;

            if (World.scrollX == 0) {
              if (super.vx > 0) {
                super.ax = -256;
              } else if (super.vx < 0) {
                super.ax = 256;
              } else {
                super.vx = 0;
              }
            }

            break;

          ///Up-right
          case 3:
            super.ax = 256;
            ay = -256;

            sidestep(false);

            break;

          ///Right
          case 4:
            super.ax = 256;

            if (World.scrollY == 0) {
              if (super.vy > 0) {
                ay = -256;
              } else if (super.vy < 0) {
                ay = 256;
              } else {
                super.vy = 0;
              }
            }

            sidestep(false);

            break;

          ///Down-right
          case 5:
            ay = (super.ax = 256);

            sidestep(false);

            break;

          ///Down
          case 6:
            ay = 256;

            if (World.scrollX == 0) {
              if (super.vx > 0) {
                super.ax = -256;
              } else if (super.vx < 0) {
                super.ax = 256;
              } else {
                super.vx = 0;
              }
            }

            break;

          ///Down-left
          case 7:
            super.ax = -256;
            ay = 256;

            sidestep(true);
        }

        int holdFrames = 1;

        // Acceleration is cancelled on the frame bonusTimerC reaches 1 and applied on the next,
        // when the counter resets, so input pushes only every other frame.
        if ((++bonusTimerC) <= holdFrames) {
          ay = (super.ax = 0);
        } else {
          bonusTimerC = 0;
        }

        if ((World.scrollX == 0) && (World.scrollY == 0)) {
          // The velocity limit of 1024 applies only while there is no scrolling.
          clampVelocity(-1024, 1024, -1024, 1024);
        }

        setAnimation(anim, -1);
      }
    } else {
      World.scrollSpeed = 0;

      if (World.scrollX == 0) {
        if (super.vx > 0) {
          super.ax = -256;
        } else if (super.vx < 0) {
          super.ax = 256;
        } else {
          super.vx = 0;
        }
      }

      if (World.scrollY == 0) {
        if (super.vy > 0) {
          ay = -256;
        } else if (super.vy < 0) {
          ay = 256;
        } else {
          super.vy = 0;
        }
      }

      if ((super.vy == 0) && (super.vx == 0)) {
        state = 63;
        bonusTimerB = 0;
      }

      if ((boosted) && (super.vy == 0)) {
        setAnimation(24, -1);
      }
    }

    if (shouldAdvance()) {
      engage(64);
    }
  }

  //Adds acceleration to velocity; in slow motion both are divided by the slow factor and the position is moved here as well.
  private void applyMotion() {
    // In slow motion both the velocity change and the movement are divided by slowFactor, and the
    // position is updated here. Otherwise only the velocity changes.
    if (World.slowMotion) {
      super.vx += (super.ax / World.slowFactor);
      super.vy += (ay / World.slowFactor);

      x += (super.vx / World.slowFactor);
      y += (super.vy / World.slowFactor);
    } else {
      super.vx += super.ax;
      super.vy += ay;
    }

    // Acceleration is cleared after every step, so each frame's input must set it again.
    super.ax = (ay = 0);
  }

  private void clampVelocity(int minX, int maxX, int minY, int maxY) {
    if (super.vx >= maxX) {
      super.vx = maxX;
    }

    if (super.vx <= minX) {
      super.vx = minX;
    }

    if (super.vy >= maxY) {
      super.vy = maxY;
    }

    if (super.vy <= minY) {
      super.vy = minY;
    }
  }


  private void turn(boolean flag) {
    updateWallSide(flag);
  }

  //Clears scrolling, snaps when touching tile 103 and switches to state 66
  private void updateDrop() {
    World.scrollX = ( World.scrollY =
        (World.driftX = (World.driftY = 0))
        );

    // The tile probe is taken 6000 above the position, roughly 23 units once the shift by 8 is
    // undone.
    if (touchesTile(103,
        x, y - 6000)) {
      snapToGround();
    }

    setState(66);
  }

  //Waits for the prompt to be confirmed, then switches to state 67
  private void updateWaiting() {
    World.scrollX = ( World.scrollY =
        (World.driftX = (World.driftY = 0))
        );

    if (touchesTile(103,
        x, y - 6000)) {
      snapToGround();
    }

    int promptResult;

    // Only a result of 1 from the prompt moves on to state 67.
    if ((promptResult = (
        World.pollPrompt(16416, 0, 100, 30)
        )) == 1) {
      World.resetInput();
      setAnimation(22, 1);
      state = 67;
      World.playSound(18);
    }
  }

  private void updateLanding() {
    World.scrollX = ( World.scrollY =
        (World.driftX = (World.driftY = 0))
        );

    if ((animator.getAnimation() == 22) && (animator.isFinished())) {
      setAnimation(6, 1);
      super.vy = -768;
    }

    if ((animator.getAnimation() == 6)
        || (animator.getAnimation() == 35)) {
      super.vy = -768;

      if (animator.isFinished()) {
        setAnimation(6, 1);
        setState(64);
      }
    }
  }

  private void updateClimb() {
    if (getAnimation() == 10) {
      if (animator.isFinished()) {
        setAnimation(11, -1);
        // params[6] counts the frames spent in animation 11; state 64 returns when it reaches
        // zero.
        params[6] = 20;
      }

      if (getFrame() >= 2) {
        if (isFacingLeft()) {
          super.ax = -256;
        } else {
          super.ax = 256;
        }
      }
    } else {
      if (World.isHeld(1028)) {
        ay = -256;
      }

      if (World.isHeld(2304)) {
        ay = 256;
      }

      params[6]--;

      if (params[6] <= 0) {
        setState(64);
      }
    }
  }

  //Maps some animation ids to their alternate ids; all others map to themselves
  public static int mapAnimation(int anim) {
    switch (anim) {
      default:
        break;

      case 0:
        return 43;

      case 1:
        return 34;

      case 6:
        return 35;

      case 7:
        return 36;

      case 10:
        return 38;

      case 11:
        return 39;
    }

    return anim;
  }

  public final boolean isTrapped() {
    return (state == 79) || (state == 80) || (state == 81);
  }

  //Moves to a neighbouring tile in the held direction when the current tile allows it
  private void updateTileMove() {
    probeTiles();

    // Tile type 1 ends tile movement at once with direction 1.
    if (tileInfo[8] ==
        1) {
      super.vy = (super.vx = 0);
      setAnimation(7, 1);
      state = 1;
      direction = 1;

      return;
    }

    if ((getAnimation() == 3)
        || (getAnimation() == 5)) {
      super.vy = (super.vx = 0);
    }

    if ((getAnimation() == 3) && (animator.isFinished())) {
      setAnimation(5, -1);
    }

    if ((World.isHeld(16350)) && (Actor.isWalkable(
        tileInfo[8]
        ))) {
      int tileX = ( x >> 8 ) / 20;
      int tileY = ( y >> 8 ) / 20;

      // Tile types 17 to 20 allow leaving up, down, left or right. If the neighbouring tile in
      // that direction is not walkable, the player stays in state 79.
      if ((World.isHeld(1038)) && (tileInfo[8] == 17)) {
        if (Actor.isWalkable(
            World.getTile(tileX, tileY - 1))) {
          setAnimation(7, 1);
          state = 1;
          direction = 1;
          super.vx = (super.vy = 0);
          return;
        }
        setAnimation(5, -1);
        state = 79;
        super.vx = (super.vy = 0);
        return;
      }

      if ((World.isHeld(2944)) && (tileInfo[8] == 18)) {
        if (Actor.isWalkable(
            World.getTile(tileX, tileY + 1))) {
          setAnimation(7, 1);
          state = 1;
          direction = 3;
          super.vx = (super.vy = 0);
          return;
        }
        setAnimation(5, -1);
        state = 79;
        super.vx = (super.vy = 0);
        return;
      }

      if (World.isHeld(4242)) {
        sidestep(true);

        if (tileInfo[8] == 19) {
          if (Actor.isWalkable(
              World.getTile(tileX - 1, tileY))) {
            setAnimation(7, 1);
            state = 1;
            direction = 2;
            super.vx = (super.vy = 0);
            return;
          }
          setAnimation(5, -1);
          state = 79;
          super.vx = (super.vy = 0);
          return;
        }
      }

      if (World.isHeld(8776)) {
        sidestep(false);

        if (tileInfo[8] == 20) {
          if (Actor.isWalkable(
              World.getTile(tileX + 1, tileY))) {
            setAnimation(7, 1);
            state = 1;
            direction = 4;
            super.vx = (super.vy = 0);
            return;
          }
          setAnimation(5, -1);
          state = 79;
          super.vx = (super.vy = 0);
          return;
        }
      }

      setAnimation(6, -1);
      state = 80;
    }

    if (shouldAdvance()) {
      super.vx = (super.vy = 0);
      engage(79);
    } else if ((World.wasPressed(524288))
        && (!disabled) && (target != null)
        && (isWithinRange(target))
        && (params[16] > 0)) {
      startWait();
    }
  }

  //Moves between grid tiles in the held direction
  private void updateGrid() {
    // gridOffset is set again every frame before the grid step.
    gridOffset = 5120;

    if (World.isHeld(16350)) {
      probeTiles();

      if (Actor.isWalkable(
          tileInfo[8])) {
        super.vy = (super.vx = 0);
        int tileX = ( x >> 8 ) / 20;
        int tileY = ( y >> 8 ) / 20;

        if (World.isHeld(1038)) {
          if (tileInfo[8] == 17) {
            if (Actor.isWalkable(
                World.getTile(tileX, tileY - 1))) {
              setAnimation(7, 1);
              state = 1;
              direction = 1;
              super.vx = (super.vy = 0);
              return;
            }
            setAnimation(5, -1);
            state = 79;
            super.vx = (super.vy = 0);
            return;
          }
          super.vy = -1280;
        }

        if (World.isHeld(2944)) {
          if (tileInfo[8] == 18) {
            if (Actor.isWalkable(
                World.getTile(tileX, tileY + 1))) {
              setAnimation(7, 1);
              state = 1;
              direction = 3;
              super.vx = (super.vy = 0);
              return;
            }
            setAnimation(5, -1);
            state = 79;
            super.vx = (super.vy = 0);
            return;
          }
          super.vy = 1280;
        }

        if (World.isHeld(4242)) {
          sidestep(true);

          if (tileInfo[8] == 19) {
            if (Actor.isWalkable(
                World.getTile(tileX - 1, tileY))) {
              setAnimation(7, 1);
              state = 1;
              direction = 2;
              super.vx = (super.vy = 0);
              return;
            }
            setAnimation(5, -1);
            state = 79;
            super.vx = (super.vy = 0);
            return;
          }
          super.vx = -1536;
        }

        if (World.isHeld(8776)) {
          sidestep(false);

          if (tileInfo[8] == 20) {
            if (Actor.isWalkable(
                World.getTile(tileX + 1, tileY))) {
              setAnimation(7, 1);
              state = 1;
              direction = 4;
              super.vx = (super.vy = 0);
              return;
            }
            setAnimation(5, -1);
            state = 79;
            super.vx = (super.vy = 0);
            return;
          }
          super.vx = 1536;
        }

        setAnimation(6, -1);
        moveStep();
      }

      // This check runs even after a move step, so landing on a tile of type 1 ends grid movement.
      if (tileInfo[8] == 1) {
        setAnimation(7, 1);
        state = 1;
        direction = 1;
        super.vx = (super.vy = 0);

        return;
      }
    } else {
      super.vx = (super.vy = 0);
      setAnimation(5, -1);
      state = 79;
    }

    if (shouldAdvance()) {
      super.vx = (super.vy = 0);
      engage(79);
    }
  }


  //Appends four values to a buffer that holds at most 4 entries
  public static void enqueue(int x, int y,
      int fx, int fy) {
    // Once 4 entries are stored, further calls are dropped silently rather than overwriting
    // earlier ones.
    if (gate >= 4) {
      return;
    }

    // Each entry takes four consecutive ints, so entry n starts at index n << 2; with at most 4
    // entries the buffer must hold at least 16 values, e.g. entry 3 fills indices 12 to 15.
    buffer[gate << 2] = x;
    buffer[(gate << 2) + 1] = y;
    buffer[(gate << 2) + 2] = fx;
    buffer[(gate << 2) + 3] = fy;

    gate++;
  }
}
