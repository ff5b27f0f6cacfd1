class Actor {

	public static Waypoint[] pool = new Waypoint[500];
	public static int slotCount = 0;
	int state;
	int timer;
	int delay;
	int type;
	// World-space position (pixels * 256).
	int posX, posY;
	int health;
	private int blockTimer;
	private int delayTicks;
	int velX, velY;
	int layer;
	// Cached screen position.
	int screenX, drawY;
	int flags;
	int[] attributes;
	int[] bounds;
	int[] hitBox;
	int[] collisionBox;
	int[] attackBox;
	int layer2;
	Animation2 animator;
	Animation2 secondaryAnimator;
	Animation ai;
	Actor leader;
	private Actor linkedActor;
	int[] tileData;
	private Actor target2;
	int pendingAction = -1;
	static boolean dirty = false;
	static boolean aggressive = false;
	public static boolean showHud = false;
	public static int[] angleTable;

	// ── Actor Update Logic ───────────────────────────────────────

	final void updateIdleState() {
		// needsUpdate treats bit 0x10000 as the mark that keeps this actor updating.
		if ((flags & 0x10000) == 0) {
			flags |= 0x10000;
		}
		// This drives Game.player, not this actor. It does so only when this actor has type 0 and
		// state 0.
		if (type == 0 && state == 0) {
			Game.player.velX = 0;
			Game.player.velY = 0;
			if (Game.isPlayerDead()) {
				Game.player.state = 63;
			} else if (Game.isHazardMode()) {
				Game.player.state = 69;
			} else {
				// The checks run in priority order: death, then hazard mode, then water (unless
				// state 7 or 83), then attributes[1] == 81, then the default.
				if (Game.player.isInWaterTile()
						&& Game.player.state != 7
						&& Game.player.state != 83) {
					Game.player.setAnimation(5, -1);
					Game.player.state = 4;
				} else {
					if (Game.player.attributes[1] == 81) {
						// In slot 78 the state is left unchanged.
						if (Game.player.getSlot() != 78) {
							Game.player.state = 86;
						}
					} else {
						Game.player.state = 1;
					}
				}
			}
		}
	}

	final void onRemoved() {
		flags |= 0x20;
		if (Game.focusActor != null
				&& Game.focusActor == this) {
			Game.focusActor = null;
			Game.reset(Game.cameraEdges);
		}
		if (Game.cameraLimiter != null
				&& Game.cameraLimiter == this) {
			Game.cameraLimiter = null;
			// The view rectangle is reset to the whole map once the limiter goes.
			Config.viewRect[0] = 0;
			Config.viewRect[1] = 0;
			Config.viewRect[2] = Game.mapInfo[2];
			Config.viewRect[3] = Game.mapInfo[3];
			// Attribute values other than 0, 1, 4 and 5 clear no camera edge.
			if (attributes[0] == 0) {
				Game.cameraEdges[0] = 0;
			} else {
				if (attributes[0] == 1) {
					Game.cameraEdges[2] = 0;
				} else {
					if (attributes[0] == 4) {
						Game.cameraEdges[1] = 0;
					} else {
						if (attributes[0] == 5) {
							Game.cameraEdges[3] = 0;
						}
					}
				}
			}
		}
		if (type == 108) {
			Creature.rangeLocked = false;
		}
		if (type == 104 && attributes[2] == 19) {
			Game.zoneLeft = 0;
			Game.zoneTop = 0;
			Game.zoneRight = 0;
			Game.zoneBottom = 0;
		}
		// The reference is nulled after release, so calling onRemoved again does not release ai a
		// second time.
		if (ai != null) {
			ai.release();
			ai = null;
		}
	}
 
	final void saveScreenPos() {
		// Converts the world position to whole pixels relative to the current view.
		screenX = (posX >> 8) - Animation2.getViewX();
		drawY = (posY >> 8) - Animation2.getViewY();
	}

	final void restoreScreenPos() {
		// Shift binds looser than +, so this is (screenX + viewX) << 8, the inverse of
		// saveScreenPos. The low 8 fractional bits of the old position are lost. For example, posX
		// 25700 saves as 100 px with view 0 and restores as 25600.
		posX = screenX + Animation2.getViewX() << 8;
		posY = drawY + Animation2.getViewY() << 8;
	}

	final int getLayer2() {
		return layer2;
	}

	public static Actor createActor(int kind, short[] params) {
		Actor actor;
		int kindCopy = kind;
		if (kind == 0) {
			Config config;
			(actor = config = new Config()).init(kindCopy, params);
			Game.addActor(config);
		} else {
			if (kindCopy == 8) {
				Creature creature;
				(actor = creature = new Creature()).init(kindCopy, params);
				Game.addActor(creature);
			} else {
				// At most 40 projectiles (kind 2) may exist. Beyond that this returns null, so
				// callers must check the result.
				if (kindCopy == 2
						&& Game.projectileCount >= 40) {
					return null;
				}
				(actor = new Actor()).init(kindCopy, params);
				Game.addActor(actor);
			}
		}
		return actor;
	}

	final boolean spawnLinked(int index, int x, int y) {
		if (index < 0) {
			return false;
		}
		if (leader == null) {
			short[] params;
			(params = new short[16])[0] = 9;
			params[1] = -1;
			params[2] = (short) x;
			params[3] = (short) y;
			params[4] = (short) index;
			params[7] = 50;
			params[8] = 50;
			params[9] = 0;
			params[10] = 0;
			params[11] = 0;
			params[5] = 0;
			params[6] = 102;
			params[13] = 0;
			params[14] = 0;
			params[15] = -1;
			Actor actor;
			int made;
			if ((actor = createActor(9, params)) != null) {
				leader = actor;
				// Set only on a freshly created leader. A reused leader keeps its value.
				leader.attributes[7] = 3;
				made = 1;
			} else {
				made = 0;
			}
			if (made != 0) {
				return true;
			}
		} else {
			if (leader != null) {
				leader.setAnimation(index, -1);
				leader.posX = x;
				leader.posY = y;
				return true;
			}
		}
		return false;
	}

	final void unlinkLeader() {
		if (leader != null) {
			leader.markRemoved();
			leader = null;
		}
	}

	final void setLeaderFlagsOn() {
		if (leader != null) {
			// Clear bit 4 and set bits 3,2.
			leader.flags &= -17;
			leader.flags |= 8;
			leader.flags |= 4;
		}
	}

	final void setLeaderFlagsOff() {
		if (leader != null) {
			// Set bit 4, clear bits 3 and 2.
			leader.flags |= 16;
			leader.flags &= -9;
			leader.flags &= -5;
		}
	}

	final int getCenterTile() {
		int rx, ry;
		// For example, posX 12800 is 50 px, which lies in 20 px tile column 2.
		rx = (posX >> 8) / 20;
		ry = (posY >> 8) / 20;
		if (tileData == null) {
			// Allocated lazily with the full 25 slots so that updateTileCache can reuse the array.
			tileData = new int[25];
		}
		tileData[8] = Game.getTile(rx, ry);
		return tileData[8];
	}

	public final void updateTileCache() {
		int rx, ry, rw, rh, lx, rz;
		// The hit box is refreshed first because the edge tiles below are read from it, so it must
		// be current for this frame.
		updateBoundsFor(1);
		rx = (posX >> 8) / 20;
		ry = (posY >> 8) / 20;
		rw = (hitBox[1] >> 8) / 20;
		rh = (hitBox[3] >> 8) / 20;
		lx = (hitBox[0] >> 8) / 20;
		rz = (hitBox[2] >> 8) / 20;
		if (tileData == null) {
			tileData = new int[25];
		}
		// Slots 0..3 hold the left, top, right and bottom neighbours, in the same order isTileOpen
		// indexes by dir. Keep that order.
		tileData[1] = Game.getTile(rx, rw);
		tileData[4] = Game.getTile(lx, rw);
		tileData[5] = Game.getTile(rz, rw);
		// Lower left corner.
		tileData[6] = Game.getTile(lx, rh);
		// Lower right corner.
		tileData[7] = Game.getTile(rz, rh);
		// Lower center.
		tileData[3] = Game.getTile(rx, rh);
		tileData[0] = Game.getTile(lx, ry);
		tileData[2] = Game.getTile(rz, ry);
		tileData[8] = Game.getTile(rx, ry);
		// Center left (i-1).
		tileData[10] = Game.getTile(rx - 1, ry);
		// Center right (i+1).
		tileData[11] = Game.getTile(rx + 1, ry);
		// Center top (j-1).
		tileData[9] = Game.getTile(rx, ry - 1);
		// Center bottom (j+1).
		tileData[12] = Game.getTile(rx, ry + 1);
		// Left edge (j-1).
		tileData[13] = Game.getTile(lx, ry - 1);
		// Right edge (j-1).
		tileData[14] = Game.getTile(rz, ry - 1);
		// Left edge (j+1).
		tileData[15] = Game.getTile(lx, ry + 1);
		// Right edge (j+1).
		tileData[16] = Game.getTile(rz, ry + 1);
		// Center j-2.
		tileData[17] = Game.getTile(rx, ry - 2);
		// Center j+2.
		tileData[18] = Game.getTile(rx, ry + 2);
		// Center i-2.
		tileData[19] = Game.getTile(rx - 2, ry);
		// Center i+2.
		tileData[20] = Game.getTile(rx + 2, ry);
		// Up-left.
		tileData[21] = Game.getTile(rx - 2, ry - 1);
		// Up-right.
		tileData[23] = Game.getTile(rx + 2, ry - 1);
		// Down-left.
		tileData[22] = Game.getTile(rx - 2, ry + 1);
		// Down-right.
		tileData[24] = Game.getTile(rx + 2, ry + 1);
	}

	final void updateBoundsFor(int which) {
		int slot;
		switch (which) {
		case 0:
			if (collisionBox == null) {
				collisionBox = new int[4];
			}
			break;
		case 1:
			if (hitBox == null) {
				hitBox = new int[4];
			}
			break;
		case 2:
			if (attackBox == null) {
				attackBox = new int[4];
			}
			break;
		case 3:
			if (bounds == null) {
				bounds = new int[4];
			}
			break;
		default:
			break;
		}
		// Animated sprites take their boxes from the current frame;
		// types 9 and 10 and actors without sprite data use fixed boxes.
		if (animator == null 
				|| animator.getData() == null
				|| type == 9 || type == 10) {
			if (type == 100) {
				if (bounds == null) {
					bounds = new int[4];
				}
				Game.reset(bounds);
				bounds[0] = posX;
				bounds[1] = posY;
				bounds[2] = posX + (attributes[1] << 8);
				bounds[3] = posY + (attributes[2] << 8);
			} else {
				if (type != 104 && type != 105) {
					if (type == 103) {
						if (bounds == null) {
							bounds = new int[4];
						}
						Game.reset(bounds);
						bounds[0] = posX;
						bounds[1] = posY;
						bounds[2] = bounds[0] + (attributes[2] << 8);
						bounds[3] = bounds[1] + (attributes[3] << 8);
					} else {
						if (type == 9) {
							if (bounds == null) {
								bounds = new int[4];
							}
							Game.reset(bounds);
							bounds[0] = posX + (attributes[8] << 8);
							bounds[1] = posY + (attributes[9] << 8);
							bounds[2] = bounds[0] + (attributes[1] << 8);
							bounds[3] = bounds[1] + (attributes[2] << 8);
						} else {
							if (type == 10) {
								if (bounds == null) {
									bounds = new int[4];
								}
								Game.reset(bounds);
								bounds[0] = posX;
								bounds[1] = posY;
								bounds[2] = bounds[0] + (attributes[1] << 8);
								bounds[3] = bounds[1] + (attributes[2] << 8);
							} else {
								if (type == 2) {
                                    if (attributes[0] == 2) {
                                        if (bounds == null) {
                                            bounds = new int[4];
                                        }
                                        Game.reset(bounds);
                                        // 2560 is 10 px, giving a 20×20 box centred on the
                                        // position.
                                        bounds[0] = posX - 2560;
                                        bounds[1] = posY - 2560;
                                        bounds[2] = posX + 2560;
                                        bounds[3] = posY + 2560;
                                    } else {
                                        if (attributes[0] == 16) {
                                            if (bounds == null) {
                                                bounds = new int[4];
                                            }
                                            Game.reset(bounds);
                                            bounds[0] = posX - 2560;
                                            bounds[1] = posY - 2560;
                                            bounds[2] = posX + 2560;
                                            bounds[3] = posY + 2560;
                                        }
                                    }
                                } else {
                                    if (type == 106) {
                                        if (bounds == null) {
                                            bounds = new int[4];
                                        }
                                        Game.reset(bounds);
                                        // This gives ±20 px horizontally and ±160 px vertically
                                        // around the position.
                                        bounds[0] = posX - 5120;
                                        bounds[1] = posY - 40960;
                                        bounds[2] = posX + 5120;
                                        bounds[3] = posY + 40960;
                                    } else {
                                        if (type == 107) {
                                            if (bounds == null) {
                                                bounds = new int[4];
                                            }
                                            Game.reset(bounds);
                                            bounds[0] = posX;
                                            bounds[1] = posY;
                                            bounds[2] = bounds[0] + (attributes[1] << 8);
                                            bounds[3] = bounds[1] + (attributes[2] << 8);
                                        } else {
                                            if (type == 108) {
                                                if (bounds == null) {
                                                    bounds = new int[4];
                                                }
                                                Game.reset(bounds);
                                                bounds[0] = posX;
                                                bounds[1] = posY;
                                                bounds[2] = bounds[0] + (attributes[0] << 8);
                                                bounds[3] = bounds[1] + (attributes[1] << 8);
                                            } else {
                                                if (type == 109) {
                                                    if (bounds == null) {
                                                        bounds = new int[4];
                                                    }
                                                    Game.reset(bounds);
                                                    bounds[0] = posX;
                                                    bounds[1] = posY;
                                                    bounds[2] = bounds[0] + (attributes[0] << 8);
                                                    bounds[3] = bounds[1] + (attributes[1] << 8);
                                                }
                                            }
                                        }
                                    }
                                }
							}
						}
					}
				} else {
					if (bounds == null) {
						bounds = new int[4];
					}
					Game.reset(bounds);
					bounds[0] = posX;
					bounds[1] = posY;
					bounds[2] = bounds[0] + (attributes[0] << 8);
					bounds[3] = bounds[1] + (attributes[1] << 8);
					// 5120 is 20 px. Two 20×20 squares sit at opposite corners of the bounds. With
					// attributes[3] == 1 they are bottom-left (collision) and top-right (hit).
					// Otherwise they are top-left and bottom-right.
					if (type == 104 && attributes[2] == 1) {
						if (collisionBox == null) {
							collisionBox = new int[4];
						}
						Game.reset(collisionBox);
						if (hitBox == null) {
							hitBox = new int[4];
						}
						Game.reset(hitBox);
						if (attributes[3] == 1) {
							collisionBox[0] = bounds[0];
							collisionBox[1] = bounds[3] - 5120;
							collisionBox[2] = bounds[0] + 5120;
							collisionBox[3] = bounds[3];
							hitBox[0] = bounds[2] - 5120;
							hitBox[1] = bounds[1];
							hitBox[2] = bounds[2];
							hitBox[3] = bounds[1] + 5120;
						} else {
							collisionBox[0] = bounds[0];
							collisionBox[1] = bounds[1];
							collisionBox[2] = bounds[0] + 5120;
							collisionBox[3] = bounds[1] + 5120;
							hitBox[0] = bounds[2] - 5120;
							hitBox[1] = bounds[3] - 5120;
							hitBox[2] = bounds[2];
							hitBox[3] = bounds[3];
						}
					}
				}
			}
		} else {
			// These offsets are refreshed only while slot and delta are non-negative. Otherwise
			// the values from the last valid frame stay in use.
			if (getSlot() >= 0
					&& getDelta() >= 0) {
				int frameLo = animator.getData()
						.frameStarts[getSlot()]
						+ getDelta();
				blockTimer = animator.getData()
						.getOffsetX(frameLo) << 8;
				if ((flags & 1) != 0) {
					// Horizontal flip.
					blockTimer = -blockTimer;
				}
				delayTicks = animator.getData().getOffsetY(frameLo) << 8;
				if ((flags & 2) != 0) {
					// Vertical flip.
					delayTicks = -delayTicks;
				}
			}
			slot = getSlot();
			int frame = getFrame();
			int depth = getDepth();
			switch (which) {
			case 0:
				Game.reset(collisionBox);
				break;
			case 1:
				Game.reset(hitBox);
				break;
			case 2:
				Game.reset(attackBox);
				break;
			case 3:
				Game.reset(bounds);
				break;
			default:
				// In the animated path a which outside 0..3 returns before any box is touched.
				return;
			}
			// The frame must lie in 0..depth-1 for the current slot. Otherwise the box stays as
			// just reset.
			if (slot >= 0 && frame >= 0 && frame <= depth - 1) {
				int flg = animator.getData()
						.getFrameIndex(slot, frame);
				// Select the bounding box based on which.
				switch (which) {
				case 0:
					if (type == 4) {
						int kindIndex, action;
						kindIndex = Game.kindTable[attributes[0]];
						action = animator.getActionId();
						if (kindIndex == 4 && action == 83) {
							computeHitBox(slot, frame, 0,
									collisionBox, flags & 7);
						} else {
							collisionBox[0] = posX;
							collisionBox[1] = posY;
							collisionBox[2] = posX + (attributes[2] << 8);
							collisionBox[3] = posY + (attributes[3] << 8);
						}
					} else {
						if (type == 12) {
							computeHitBox(slot, frame, 0,
									collisionBox, flags & 7);
							// The vertical span is replaced by a fixed 40 px band, from 30 px
							// above posY to 10 px below it, in fixed point.
							collisionBox[1] = posY - 30 * 256;
							collisionBox[3] = posY + 10 * 256;
						} else {
							if (animator.getData().getBoxCount(flg) > 0) {
								computeHitBox(slot, frame, 0,
										collisionBox, flags & 7);
							}
						}
					}
					break;
				case 1:
					// Box set 0 is the collision box, 1 the hit box and 2 the attack box. A frame
					// supplies set n only when its box count exceeds n.
					if (animator.getData().getBoxCount(flg) > 1) {
						computeHitBox(slot, frame, 1,
								hitBox, flags & 7);
					}
					break;
				case 2:
					// Type 6 in state 3 accepts its attack box from any frame that has at least
					// one box.
					if (type == 6
							&& state == 3
							&& animator.getData().getBoxCount(flg) > 0) {
						computeHitBox(slot, frame, 2,
								attackBox, flags & 7);
					} else {
						if (animator.getData().getBoxCount(flg) > 2) {
							computeHitBox(slot, frame, 2,
									attackBox, flags & 7);
						}
					}
					break;
				case 3: {
					int mirror = flags & 1;
					SpriteData data = animator.getData();
					int frameLo = data.frameStarts[slot] + frame;
					int box = data.getFrameIndex(slot, frame);
					int offsetX = data.getOffsetX(frameLo);
					int offsetY = data.getOffsetY(frameLo);
					// The offsets scale by an integer percent. For example, 150% of an offset of 7
					// gives 10.
					if (Features.scaleEnabled && MathUtil.hasFlag(13)) {
						int percent;
						offsetX = (percent = MathUtil.getScalePercent()) * offsetX / 100;
						offsetY = percent * offsetY / 100;
					}
					bounds[0] = data.getBoxX(box);
					bounds[1] = data.getBoxY(box);
					bounds[2] = data.getBoxWidth(box);
					bounds[3] = data.getBoxHeight(box);
					bounds[0] += offsetX;
					bounds[1] += offsetY;
					bounds[2] += bounds[0];
					bounds[3] += bounds[1];
					// Mirroring flips the box about the actor origin before the position is added.
					// For example, x 4..14 becomes -14..-4.
					if ((mirror & 1) != 0) {
						int left = bounds[0];
						bounds[0] = -bounds[2];
						bounds[2] = -left;
					}
					if ((mirror & 2) != 0) {
						int top = bounds[1];
						bounds[1] = -bounds[3];
						bounds[3] = -top;
					}
					bounds[0] += posX >> 8;
					bounds[1] += posY >> 8;
					bounds[2] += posX >> 8;
					bounds[3] += posY >> 8;
					bounds[0] = bounds[0] << 8;
					bounds[1] = bounds[1] << 8;
					bounds[2] = bounds[2] << 8;
					bounds[3] = bounds[3] << 8;
					break;
				}
				default:
					break;
				}
			}
		}
	}

	private void computeHitBox(int actionIdx, int frameIdx, int setIdx, int[] outputBox, int flg) {
		animator.getData()
				.getBox(actionIdx, frameIdx, setIdx, outputBox,
						flg & 0x7);
		// blockTimer and delayTicks hold the frame offset in fixed point, already negated for
		// flips, so >> 8 brings them back to pixels before the box is positioned.
		outputBox[0] += blockTimer >> 8;
		outputBox[1] += delayTicks >> 8;
		// A scale of 0 or 100 means unscaled. Integer division truncates toward zero. For example,
		// box x -10 at 150% with posX 25600 gives -15 + 100 = 85 px, stored as 21760.
		if (type == 1 && attributes[11] > 0
				&& attributes[11] != 100) {
			outputBox[0] = outputBox[0] * attributes[11] / 100
					+ (posX >> 8);
			outputBox[1] = outputBox[1] * attributes[11] / 100
					+ (posY >> 8);
			if (setIdx != 2) {
				outputBox[2] = outputBox[2] * attributes[11] / 100
						+ outputBox[0];
				outputBox[3] = outputBox[3] * attributes[11] / 100
						+ outputBox[1];
			}
		} else {
			if (type == 0 && attributes[19] > 0
					&& attributes[19] != 100) {
				outputBox[0] = outputBox[0] * attributes[19] / 100
						+ (posX >> 8);
				outputBox[1] = outputBox[1] * attributes[19] / 100
						+ (posY >> 8);
				if (setIdx != 2) {
					outputBox[2] = outputBox[2] * attributes[19] / 100
							+ outputBox[0];
					outputBox[3] = outputBox[3] * attributes[19] / 100
							+ outputBox[1];
				}
			} else {
				if (type == 5 && attributes[15] > 0
						&& attributes[15] != 100) {
					outputBox[0] = outputBox[0] * attributes[15] / 100
							+ (posX >> 8);
					outputBox[1] = outputBox[1] * attributes[15] / 100
							+ (posY >> 8);
					if (setIdx != 2) {
						outputBox[2] = outputBox[2] * attributes[15] / 100
								+ outputBox[0];
						outputBox[3] = outputBox[3] * attributes[15] / 100
								+ outputBox[1];
					}
				} else {
					outputBox[0] += posX >> 8;
					outputBox[1] += posY >> 8;
					outputBox[2] += outputBox[0];
					outputBox[3] += outputBox[1];
				}
			}
		}
		// The box is built in pixels above and converted to world fixed point (×256) only here, so
		// every branch must stay in pixels until this point.
		outputBox[0] <<= 8;
		outputBox[1] <<= 8;
		outputBox[2] <<= 8;
		outputBox[3] <<= 8;
	}

	static boolean isSpecialType14(int type) {
		return type == 14;
	}

	static boolean isTypeSixteen(int type) {
		return type == 16;
	}

	final boolean canAct(int actorType) {
		int monsterNumber;
		if (actorType == 15) {
			if (type == 0 && Game.isRestrictedMode()) {
				monsterNumber = getSlot();
				// Precedence matters here: && binds tighter than ||, so the frame > 1 test applies
				// only to the first group of slots, while slots 68, 69, 71 and 72 block this actor
				// in restricted mode at any frame. The first group lists 204 and 205 twice.
				if (getFrame() > 1
						&& (monsterNumber == 65
								|| monsterNumber == 66
								|| monsterNumber == 204
								|| monsterNumber == 205
								|| monsterNumber == 204
								|| monsterNumber == 205
								|| monsterNumber == 229
								|| monsterNumber == 228
								|| monsterNumber == 230
								|| monsterNumber == 231
								|| monsterNumber == 232
								|| monsterNumber == 233)
						|| monsterNumber == 68
						|| monsterNumber == 69
						|| monsterNumber == 71
						|| monsterNumber == 72) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	final boolean isInWaterTile() {
		int t;
		// This reads the cached centre tile and does not query the map. Call updateTileCache or
		// getCenterTile first, or tileData is null.
		if ((t = tileData[8]) == 5
				|| t == 6
				|| t == 7
				|| t == 4) {
			return true;
		} else {
			return false;
		}
	}

	final boolean isInFireTile() {
		int t;
		if ((t = tileData[8]) == 18
				|| t == 19
				|| t == 20
				|| t == 17) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * This needs updateTileCache to have run, so that tileData and hitBox exist. Dir 1 also needs
	 * bounds.
	 */
	boolean isTileOpen(int dir) {
		switch (dir) {
		case 0:
			if (hitBox[0] >> 8 <=  0) {
				return false;
			}
			break;
		case 1:
			if (bounds[1] >> 8 <= 0) {
				return false;
			}
			break;
		case 2:
			if (hitBox[2] >> 8 >= Game.mapInfo[2]) {
				return false;
			}
			break;
		case 3:
			if (hitBox[3] >> 8 >= Game.mapInfo[6]) {
				return false;
			}
			break;
		default:
			break;
		}
		if (tileData[dir] == 0
				|| tileData[dir] == 2
				|| tileData[dir] == 3
				|| tileData[dir] == 24
				|| tileData[dir] == 21
				|| tileData[dir] == 22
				|| tileData[dir] == 23) {
			return false;
		}
		return true;
	}

	static boolean isWalkableType(int type) {
		// Hazard mode also rejects 14 and 17..20, the same values isInFireTile reports.
		if (Game.isHazardMode()) {
			if (type != 1
					&& type != 4
					&& type != 5
					&& type != 6
					&& type != 7
					&& type != 11
					&& type != 9
					&& type != 10
					&& type != 8
					&& type != 15) {
				return false;
			}
		} else {
			if (type != 1
					&& type != 4
					&& type != 5
					&& type != 6
					&& type != 7
					&& type != 11
					&& type != 9
					&& type != 10
					&& type != 8
					&& type != 14
					&& type != 15
					&& type != 17
					&& type != 18
					&& type != 19
					&& type != 20) {
				return false;
			}
		}
		return true;
	}

	final boolean needsUpdate() {
		// An actor without the 0x10000 bit still updates if it is type 7, type 2, or type 104 with
		// attributes[2] == 38.
		if ((flags & 0x10000) == 0
				&& type != 7
				&& type != 2
				&& (type != 104 || attributes[2] != 38)) {
			return false;
		}
		return true;
	}

	// Walks the tiles between two points (Bresenham) and stops at the first one handleTile accepts.
	private boolean hasClearLine(int startX, int startY, int destX, int destY, int srcDir) {
		int tx1, ty1, tx2, ty2, slope, dy, error, b, k;
		tx1 = (startX >> 8) / 20;
		tx2 = (destX >> 8) / 20;
		ty1 = (startY >> 8) / 20;
		ty2 = (destY >> 8) / 20;
		slope = tx2 - tx1;
		dy = ty2 - ty1;
		b = 1;
		k = 1;
		if (slope < 0) {
			slope = -slope;
			b = -1;
		}
		if (dy < 0) {
			dy = -dy;
			k = -1;
		}
		if (slope > dy) {
			error = slope >> 1;
			// The destination tile itself is never passed to handleTile, and equal start and end
			// tiles return false at once. For example, from tile (0,0) to (4,2) the visits are
			// (0,0), (1,0), (2,1) and (3,1).
			while (tx1 != tx2) {
				if (handleTile(srcDir, tx1, ty1)) {
					return true;
				}
				// When srcDir is 3 or more, only the starting tile is tested.
				if (srcDir >= 3) {
					return false;
				}
				tx1 += b;
				error += dy;
				if (error > slope) {
					ty1 += k;
					error -= slope;
				}
			}
		} else {
			error = dy >> 1;
			while (ty1 != ty2) {
				if (handleTile(srcDir, tx1, ty1)) {
					return true;
				}
				if (srcDir >= 3) {
					return false;
				}
				ty1 += k;
				error += slope;
				if (error > dy) {
					tx1 += b;
					error -= dy;
				}
			}
		}
		return false;
	}

}
