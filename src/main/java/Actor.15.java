import javax.microedition.lcdui.Graphics;

class Actor {
	public static Waypoint[] pool = new Waypoint[500];
	public static int slotCount = 0;

	// ─── shared_fields ─────────────────────────────────────────────
	int flags;
	int state;
	int type;
	int posX, posY;
	int health;
	int layer;
	Actor owner;
	Actor target;
	Animation2 animator;
	int timer;
	static boolean dirty = false;

	static void toggleBorder() {
		// The assignment flips paused before the test, so the border is drawn on every other call
		// only, which makes it blink.
		if (paused = !paused) {
			MathUtil.setColor(0xff0000);
			MathUtil.fillRect(MathUtil.screen, 0, 0, borderWidth, 320);
			MathUtil.fillRect(MathUtil.screen, 0, 0, 240, borderWidth);
			MathUtil.fillRect(MathUtil.screen, 0, 320 - borderWidth, 240, borderWidth);
			MathUtil.fillRect(MathUtil.screen, 240 - borderWidth, 0, borderWidth, 320);
		}
	}

	final void flashBorder() {
		// Nothing flashes until the alarm is raised and its delay has run down to zero.
		if (!Game.alarm || Game.alarmDelay > 0) {
			return;
		}
		if (state == 8 || Config.flashAlways) {
			// Same alternating toggle as toggleBorder, and it shares the paused flag with it.
			if (paused = !paused) {
				MathUtil.setColor(0xff0000);
				MathUtil.fillRect(MathUtil.screen, 0, 0, borderWidth, 320);
				MathUtil.fillRect(MathUtil.screen, 0, 0, 240, borderWidth);
				MathUtil.fillRect(MathUtil.screen, 0, 320 - borderWidth, 240, borderWidth);
				MathUtil.fillRect(MathUtil.screen, 240 - borderWidth, 0, borderWidth, 320);
			}
		}
	}
	int velX;
	int screenX;
	int drawY;
	int delay;
	int[] attributes;
	int[] bounds;
	int[] boundsBox;
	int[] tileData;
	Animation2 altSprite;
	int layer2;
	private Actor target2;
	private Actor target3;
	static int baseSpeed = 50;
	private static boolean ambient;
	static int flags2 = 768;
	public static boolean enabled = false;
	public static int[] animTable;

	private static boolean paused = false;
	private static int borderWidth = 4;

	// Animation ids by direction (index = angle / 45)
	private static int[] rangedFrames = {75, 76, 77, 76, 75, 74, 73, 74, 75};
	private static int[] blastFrames = {97, 98, 99, 98, 97, 94, 95, 96, 97};

	// ─── AI handlers ───────────────────────────────────────────────

	// Per-state update for shots, blasts and other short-lived actors
	private void updateAi() {
		switch (attributes[0]) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 5:
			case 6:
			case 7:
			case 8:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
				switch (state) {
					case 0: {
						// Remember the start point as the trail anchor; drawTrail draws nothing
						// while the position still equals it.
						attributes[5] = posX;
						attributes[6] = posY;
						state = 1;
						int speedX = attributes[3];
						if (Game.drift != null && Game.drift.active) {
							speedX = attributes[3] + (Game.drift.speed << 8);
						}
						// When both are set, forcedDrift is checked second, so it overrides the
						// drift speed.
						if (Game.forcedDrift != 0) {
							speedX = attributes[3] + (Game.forcedDrift << 8);
						}
						// In the first tick, attributes[10] and [11] get one step ahead of the
						// others; with [8] and [9] they form the segment passed to hitsObstacle.
						attributes[10] += speedX / Game.tickScale;
						attributes[11] += attributes[4] / Game.tickScale;
						if (attributes[0] == 21) {
							if (this.animator == null) {
								this.animator = new Animation2(Game.spriteSets[4], screenX, drawY);
							}
							setAnimation(93, -1);
						}
						if (attributes[0] == 24 || attributes[0] == 22 || attributes[0] == 23) {
							if (this.animator == null) {
								this.animator = new Animation2(Game.spriteSets[4], screenX, drawY);
							}
							// Adding 22 rounds to the nearest 45 degrees, e.g. 340 gives 362 / 45
							// = 8. That is why the tables have nine entries, with the last
							// repeating the first.
							int dir = (MathUtil.wrapAngle(attributes[14]) + 22) / 45;
							setAnimation(blastFrames[dir], 1);
						}
						// Ranged types do not move. They only play their animation, and the return
						// skips the type 28 setup.
						if (isRangedType(attributes[0])) {
							attributes[3] = 0;
							attributes[4] = 0;
							if (this.animator == null) {
								this.animator = new Animation2(Game.spriteSets[4], screenX, drawY);
							}
							int dir = (MathUtil.wrapAngle(attributes[14]) + 22) / 45;
							if (attributes[0] == 15) {
								if (this.animator == null) {
									this.animator = new Animation2(Game.spriteSets[4], screenX, drawY);
								}
								if (!Config.altLaunch) {
									setAnimation(Config.launchFrames[dir], 1);
								} else {
									setAnimation(Config.altLaunchFrames[dir], 1);
								}
							} else {
								setAnimation(rangedFrames[dir], 1);
							}
							if (attributes[21] == 1) {
								setMirrored(true);
							} else {
								setMirrored(false);
							}
							setPhase(0);
							return;
						}
						if (attributes[0] == 28) {
							if (this.animator == null) {
								this.animator = new Animation2(Game.spriteSets[9], screenX, drawY);
							}
							int frame = 5;
							// Type 28 uses frame 5 by default and frame 6 in the two heading
							// bands; only the upper band is mirrored.
							if (attributes[14] > 149 && attributes[14] < 170
									|| attributes[14] > 213 && attributes[14] < 234) {
								if (attributes[14] > 213 && attributes[14] < 234) {
									setMirrored(true);
								}
								frame = 6;
							}
							setAnimation(frame, 1);
						}
						break;
					}
					case 1:
						if (attributes[0] == 12) {
							velX = 3072;
							applySpeed();
						}
						// Most types move only while on screen. The listed types, or a boosted
						// player, keep them moving off screen.
						if (attributes[0] == 6 || attributes[0] == 22 || attributes[0] == 23 || attributes[0] == 24
								|| Game.inRect(posX, posY, Game.screenRect) || attributes[0] == 20 || attributes[0] == 21
								|| Game.player.isBoosted() || attributes[0] == 22) {
							int speedX = attributes[3];
							if (Game.drift != null && Game.drift.active) {
								speedX = attributes[3] + (Game.drift.speed << 8);
							}
							if (Game.forcedDrift != 0) {
								speedX = attributes[3] + (Game.forcedDrift << 8);
							}
							if (attributes[0] == 16 || attributes[0] == 17) {
								attributes[4] += 42;
							}
							posX += speedX / Game.tickScale;
							posY += attributes[4] / Game.tickScale;
							attributes[10] += speedX / Game.tickScale;
							attributes[11] += attributes[4] / Game.tickScale;
							attributes[8] += speedX / Game.tickScale;
							attributes[9] += attributes[4] / Game.tickScale;
							// health falls by 256 / tickScale each tick, so the shot runs out on a
							// fixed time budget whatever the tick scale.
							health -= (1 << 8) / Game.tickScale;
							layer2 = 21;
							// The anchor stays put until the shot is more than 70 away, then moves
							// with it, so the trail length is capped.
							if (Game.distance(posX, posY, attributes[5],
									attributes[6]) > 5 * 14) {
								attributes[5] += speedX / Game.tickScale;
								attributes[6] += attributes[4] / Game.tickScale;
							}
							// Ranged types live only as long as their animation and are removed
							// once it finishes.
							if (isRangedType(attributes[0])) {
								if (this.animator != null && !this.animator.isDone()) {
									setPhase(0);
								} else {
									markRemoved();
									this.animator = null;
									break;
								}
							}
						} else if (attributes[0] == 28 || attributes[0] == 22) {
							int stepX = 1 * MathUtil.stepX(attributes[14]);
							int stepY = 1 * MathUtil.stepY(attributes[14]);
							attributes[3] += stepX;
							attributes[4] += stepY;
						} else {
							// Off screen and not kept alive, the shot ends as a plain impact
							// (attributes[17] = 0).
							attributes[17] = 0;
							state = 2;
							return;
						}
						if (attributes[0] == 2) {
							// Type 2 stops at the target's point once its travel from the start
							// reaches the target's attributes[10].
							if (Game.player.target != null && Game.player.target.type == 6) {
								int travelled = Game.distance(attributes[1] << 8, attributes[2] << 8,
										posX, posY);
								if (!(travelled < Game.player.target.attributes[10])) {
									posX = Game.player.target.attributes[6];
									posY = Game.player.target.attributes[7];
									for (int idx = 0; idx < Game.actorCount; idx++) {
										if (Game.actors[idx] != null && Game.actors[idx].type == 104 && Game.actors[idx].attributes[2] == 0 && Game.inRect(posX, posY, Game.actors[idx].bounds)) {
											attributes[13] = 2;
										}
									}
									attributes[17] = 0;
									state = 2;
									return;
								}
							}
						} else if (attributes[0] == 21) {
							int travelled = Game.distance(attributes[1] << 8, attributes[2] << 8,
									posX, posY);
							int total = Game.distance(attributes[1] << 8, attributes[2] << 8, attributes[15] << 8, attributes[16] << 8);
							attributes[20] = attributes[20] - 10;
							if (travelled >= total) {
								posX = attributes[15] << 8;
								posY = attributes[16] << 8;
								attributes[17] = 0;
								state = 2;
								return;
							}
						} else {
							if (!(attributes[0] == 24 || attributes[0] == 22 || attributes[0] == 23)) {
								if (attributes[0] == 18 || attributes[0] == 20 || attributes[0] == 28) {
									int travelled = Game.distance(attributes[1] << 8, attributes[2] << 8,
											posX, posY);
									if (!(travelled < Game.distance(attributes[1] << 8,
											attributes[2] << 8, attributes[15] << 8,
											attributes[16] << 8))) {
										posX = attributes[15] << 8;
										posY = attributes[16] << 8;
										attributes[17] = 0;
										// attributes[15] and [16] are whole pixels, and tiles are
										// 20 pixels wide. The tile found there picks the impact
										// effect in state 2.
										int tileX = attributes[15] / 20;
										int tileY = attributes[16] / 20;
										attributes[13] = Game.tileAt(tileX, tileY);
										state = 2;
										return;
									}
								} else if (attributes[0] == 6) {
									if (posY >= attributes[16]) {
										state = 2;
										posX = attributes[15];
										posY = attributes[16];
									}
									return;
								} else if (attributes[0] == 10 || attributes[0] == 11) {
									if (Game.distance(attributes[1] << 8, attributes[2] << 8,
											posX, posY) > 320) {
										attributes[17] = 0;
										state = 2;
										return;
									}
								} else if (attributes[0] == 14 || attributes[0] == 15) {
									// Types 14 and 15 stay alive until the last frame. Type 15
									// then swaps its launch animation for the matching land
									// animation and is removed only after that one.
									if (this.animator != null && !this.animator.isDone() && this.animator.getFrame() != this.animator.getFrameCount() - 1) {
										state = 1;
									} else {
										if (attributes[0] == 15) {
											if (indexOfAnimation(Config.launchFrames) != -1) {
												setAnimation(Config.landFrames[indexOfAnimation(Config.launchFrames)],
														1);
											} else if (indexOfAnimation(Config.altLaunchFrames) != -1) {
												setAnimation(Config.landFrames[indexOfAnimation(Config.altLaunchFrames)],
														1);
											} else if (indexOfAnimation(Config.landFrames) != -1) {
												markRemoved();
												this.animator = null;
												break;
											}
										} else {
											markRemoved();
											this.animator = null;
											break;
										}
									}
								} else if (attributes[0] == 12) {
									if (posY <= attributes[16]) {
										state = 2;
										posY = attributes[16];
									}
									return;
								} else if (attributes[0] == 16 || attributes[0] == 17) {
									if (!Game.inRect(posX, posY, Game.screenRect)) {
										markRemoved();
										break;
									}
									refreshTileData();
									if (!isSoftTile(tileData[8])) {
										attributes[13] = 2;
										attributes[17] = 0;
										state = 2;
										return;
									}
								}
							} else {
								int travelled = Game.distance(attributes[1] << 8, attributes[2] << 8,
										posX, posY);
								int total = Game.distance(attributes[1] << 8, attributes[2] << 8, attributes[15] << 8, attributes[16] << 8);
								attributes[20] = attributes[20] - 10;
								if (travelled >= total) {
									posX = attributes[15] << 8;
									posY = attributes[16] << 8;
									attributes[17] = 0;
									state = 2;
									return;
								}
							}
						}
						// Any type 104 actor with attributes[2] == 0 that contains the shot only
						// marks the surface. Hitting the player's box ends the shot.
						if (!Config.noHitCheck && attributes[0] != 25) {
							Game.player.setPhase(0);
							for (int idx = 0; idx < Game.actorCount; idx++) {
								if (Game.actors[idx] != null && Game.actors[idx].type == 104 && Game.actors[idx].attributes[2] == 0 && Game.inRect(posX, posY, Game.actors[idx].bounds)) {
									attributes[13] = 2;
								}
							}
							if (Game.inRect(posX, posY, Game.player.boundsBox)) {
								attributes[13] = 2;
								attributes[17] = 0;
								state = 2;
								return;
							}
						}
						// attributes[17] = 3 marks an obstacle hit, which state 2 handles the same
						// way as 0.
						if (hitsObstacle(attributes[8], attributes[9], attributes[10], attributes[11], 1)) {
							state = 2;
							attributes[17] = 3;
						}
						break;
					case 2:
						// With bit 0x8000 set, the actor stays in state 2 and nothing below runs.
						if ((flags & 0x8000) == 0) {
							// Ranged types and types 16 and 17 are not removed here, because they
							// remove themselves later.
							if (!isRangedType(attributes[0]) && attributes[0] != 16 && attributes[0] != 17) {
								markRemoved();
							}
							Actor actor = null;
							switch (attributes[0]) {
								case 0:
								case 1:
								case 2:
								case 3:
								case 5:
								case 8:
								case 18:
								case 20:
								case 25:
								case 26:
								case 27:
								case 29:
									// attributes[17] picks the effect: 0 or 3 gives an impact
									// chosen by surface, 1 and 2 give markers.
									if (attributes[17] == 0 || attributes[17] == 3) {
										if (attributes[13] == 2) {
											actor = Game.spawn(posX, posY, 6, 10);
										} else if (attributes[13] == 3) {
											actor = Game.spawn(posX, posY, 6, 8 + MathUtil.random(0, 1));
										} else if (attributes[13] == 1) {
											if (Game.player.target != null && Game.player.target.attributes[2] == 2) {
												actor = Game.spawn(posX + (MathUtil.random(-10, 10) << 8),
														posY + (MathUtil.random(-10, 10) << 8), 6, 8 + MathUtil.random(0, 1));
											} else {
												actor = Game.spawn(posX, posY, 6, 8 + MathUtil.random(0, 1));
											}
											if (Game.isAltMode()) {
												actor.layer2 = 19;
											}
										} else if (attributes[13] == 14) {
											// In alt mode, surface 14 makes an effect on only one
											// tick in three.
											if (Game.isAltMode() && MathUtil.tick % 3 != 0) {
												break;
											}
											actor = Game.spawn(posX, posY, 6, 25 + MathUtil.random(0, 1));
										}
										if (actor != null) {
											// The effect copies the player's two low flag bits.
											actor.flags = Game.player.flags & 3;
										}
									} else if (attributes[17] == 1) {
										Actor marker = Game.spawn(posX, posY, 6, 11);
										// The marker gets flag bit 0 when the start x lies left of
										// the current position.
										if (!(marker == null || !(attributes[1] << 8 < posX))) {
											marker.flags |= 0x1;
										}
									} else if (attributes[17] == 2) {
										Actor marker = Game.spawn(posX, posY, 6, 17);
										if (!(marker == null || !(attributes[1] << 8 < posX))) {
											marker.flags |= 0x1;
										}
									}
									break;
								case 16:
								case 17:
									attributes[3] = 0;
									attributes[4] = 0;
									int shit = 30;
									// Types 16 and 17 stay in state 2 and are removed after 30
									// ticks there.
									attributes[22]++;
									if (!(attributes[22] < shit)) {
										markRemoved();
										break;
									}
									break;
								case 6:
									actor = Game.spawn(posX, posY, 44, 7);
									if (actor != null) {
										actor.flags = Game.player.flags & 3;
										Game.postEvent(2, 4, 8);
										Game.addScore(300);
									}
									break;
								case 10:
								case 11:
									Game.spawn(posX, posY, 6, 16);
									break;
								case 14:
								case 15:
									if (this.animator == null || this.animator.isDone() || this.animator.getFrame() == this.animator.getFrameCount() - 1) {
										if (attributes[0] == 15) {
											if (indexOfAnimation(Config.launchFrames) != -1) {
												setAnimation(Config.landFrames[indexOfAnimation(Config.launchFrames)],
														1);
											} else if (indexOfAnimation(Config.altLaunchFrames) != -1) {
												setAnimation(Config.landFrames[indexOfAnimation(Config.altLaunchFrames)],
														1);
											} else if (indexOfAnimation(Config.landFrames) != -1) {
												markRemoved();
												this.animator = null;
											}
										} else {
											markRemoved();
											this.animator = null;
										}
									} else {
										return;
									}
									break;
								case 21:
									markRemoved();
									// Position is 8.8 fixed point: posX = 12800 is 50 pixels,
									// which is tile 2.
									if (isSoftTile(Game.tileAt((posX >> 8) / 20, (posY >> 8) / 20))) {
										((Actor) Game.spawn(posX, posY, 4, 65)).layer2 = 10;
									}
									Game.explode(posX, posY, false, 3);
									break;
								case 22:
									markRemoved();
									Game.explode(posX, posY, false, 5);
									break;
								case 23:
									markRemoved();
									Game.scatter(posX, posY, layer2);
									break;
								case 24:
									markRemoved();
									Game.explode(posX, posY, false, 5);
									break;
								case 28:
									ambient = true;
									Game.spawn(posX, posY, 44, 0);
									markRemoved();
									break;
							}
						}
						break;
				}
			case 4:
				break;
		}
	}

	/**
	 * Returns the first index in vals holding the current animation id, or -1 if vals is null or
	 * has no match.
	 */
	int indexOfAnimation(int[] vals) {
		if (vals == null) {
			return -1;
		}
		int cur = getAnimationId();
		for (int i = 0; i < vals.length; i++) {
			if (vals[i] == cur) {
				return i;
			}
		}
		return -1;
	}

	private void drawTrail(Graphics g, int kind) {
		// Some types never get a trail. The rest are drawn only on screen and once they have left
		// the anchor point.
		if (!(attributes[0] == 24 || attributes[0] == 23 || attributes[0] == 22
				|| attributes[0] == 21 || attributes[0] == 28
				|| isRangedType(attributes[0])
				|| (Game.player.target != null && Game.player.target.attributes[2] == 2
						&& (attributes[0] == 27 || attributes[0] == 20)))
				&& Game.inRect(posX, posY, Game.screenRect)
				&& !(attributes[5] == posX && attributes[6] == posY)) {
			int startX = posX;
			int startY = posY;
			if (altSprite != null) {
				Animation2 currAnim = altSprite;
				SpriteData sprite = currAnim.getSprite();
				int moveA = 0;
				int moveB = 0;
				if (kind != 6) {
					moveA = -1 * MathUtil.stepX(attributes[14]);
					moveB = -1 * MathUtil.stepY(attributes[14]);
					int setId = 0;
					int shit = 0;
					if (Game.levelStyles[Game.level] == 1) {
						setId = 1;
					}
					if (kind == 2 || kind == 27 || kind == 5 || kind == 20) {
						setId = 2;
					}
					if (kind == 16 || kind == 17) {
						setId = 3;
						if (attributes[14] > 64) {
							shit = 1;
						}
					}
					int trailX = startX;
					int trailY = startY;
					// In this heading band the trail shortens by 2 each frame, down to the floor
					// below.
					if (attributes[14] > 160 && attributes[14] < 224) {
						attributes[18] -= 2;
					}
					// The floor of 2 keeps the divisor in the alpha fade above zero.
					if (attributes[18] < 2) {
						attributes[18] = 2;
					}
					if (kind == 18 || kind == 20) {
						MathUtil.setColor(16767000);
						MathUtil.drawLine(
								Game.toScreenX(startX), Game.toScreenY(startY),
								Game.toScreenX(startX + moveA * attributes[18]),
								Game.toScreenY(startY + moveB * attributes[18]));
						MathUtil.drawLine(
								Game.toScreenX(startX) + 1, Game.toScreenY(startY) + 1,
								Game.toScreenX(startX + moveA * attributes[18]),
								Game.toScreenY(startY + moveB * attributes[18]));
					} else {
						if (kind != 16 && kind != 17) {
							for (int j = 0; j < attributes[18]; j++) {
								// Alpha fades from 186 toward the tail. With length 4, j = 0 gives
								// 186 and j = 3 gives 46.
								int mod = 186 * (attributes[18] - j) / attributes[18];
								sprite.setFrameAlpha(0, mod);
								trailX += moveA;
								trailY += moveB;
								sprite.draw(g, setId, Game.toScreenX(trailX),
										Game.toScreenY(trailY), shit);
							}
						}
						// Restore full alpha before drawing the head, since the sprite's frame
						// alpha persists between draws.
						sprite.setFrameAlpha(0, 255);
						sprite.draw(g, setId, Game.toScreenX(startX),
								Game.toScreenY(startY), shit);
					}
				}
			}
		}
	}

	private static boolean isPassable(int tile) {
		boolean passable = true;
		switch (tile) {
			case 28:
			case 43:
			case 44:
			case 45:
			case 50:
			case 51:
			case 65:
			case 66:
			case 67:
			case 68:
			case 69:
			case 70:
			case 72:
			case 74:
			case 81:
			case 109:
			case 130:
			case 133:
			case 134:
			case 136:
			case 144:
			case 228:
			case 229:
			case 230:
			case 231:
			case 232:
			case 238:
			case 240:
			case 242:
			case 304:
			case 305:
			case 306:
				// The listed tiles fall through to default, which returns the false set here.
				passable = false;
			default:
				return passable;
		}
	}
}
