class Actor {
	public static Waypoint[] pool = new Waypoint[500];

	int state;
	int posX;
	int posY;
	int velX;
	int velY;
	int flags;
	int[] attributes;
	int[] bounds;
	int[] boundsBox;
	int layer2;

	private static boolean paused = false;
	Actor owner;
	private static int bonusCounter = 0;
	static int baseSpeed = 50;
	static int flags2 = 768;

	// Lets the player interact with this trigger, depending on its type in attributes[0]
	private void handleAction() {
		if (!Game.player.isSpecialAnim()) {
			switch (attributes[0]) {
				case 1: {
					if (Game.player.state == 22 || Game.player.isBlocked()) {
						if (Game.boxesOverlap(bounds, Game.player.boundsBox)) {
							if (Game.player.isBlocked())
								Game.signal(1);
							Game.player.velX = 0;
							Game.player.velY = 0;
							Game.player.state = 24;
							int width = bounds[2] - bounds[0];
							int height = bounds[3] - bounds[1];
							if (attributes[3] == 1)
								height = bounds[1] - bounds[3];
							// Sizes are shifted right by 8 before scaling, so only whole units
							// reach the slope ratio.
							int scaledWidth = MathUtil.scale(width >> 8);
							int scaledHeight = MathUtil.scale(height >> 8);
							// place the player on the slope at the edge of its box
							if (attributes[3] == 1) {
								Game.player.playAnim(73, 1);
								// Moves the player along the box in proportion to how far its left
								// edge is into it: halfway across gives bounds[1] plus half of
								// scaledHeight.
								Game.player.posY = (bounds[1]
										+ (((Game.player.boundsBox[0] - bounds[0]) * scaledHeight) / scaledWidth));
								Game.player.posX = Game.player.boundsBox[0];
								// Leaves the switch here so the right-edge placement below is
								// skipped.
								break;
							}
							Game.player.playAnim(70, 1);
							Game.player.posY = (bounds[1]
									+ (((Game.player.boundsBox[2] - bounds[0]) * scaledHeight) / scaledWidth));
							Game.player.posX = Game.player.boundsBox[2];
						}
					}
					break;
				}
				case 3:
				case 0: {
					if ((Game.player.state == 2) || (Game.player.state == 1)) {
						if (Game.containsPoint(Game.player.posX, Game.player.posY,
								bounds)) {
							// the player has to face the direction this trigger expects
							boolean facing = false;
							// Directions 1 and 3 need the player facing left; 0 and 2 need it
							// facing right.
							if (((attributes[3] == 1) || (attributes[3] == 3))
									&& Game.player.isLeftFacing())
								facing = true;
							if (((attributes[3] == 0) || (attributes[3] == 2))
									&& !Game.player.isLeftFacing())
								facing = true;
							if (facing) {
								if (attributes[0] == 0) {
									Game.player.velX = 0;
									Game.player.velY = 0;
									Game.player.state = 21;
									Game.player.playAnim(64, 1);
									if (attributes[3] == 1)
										bonusCounter = 2;
									else if (attributes[3] == 0)
										bonusCounter = 4;
									else if ((attributes[3] == 2)
											|| (attributes[3] == 3)) {
										bonusCounter = 1;
										// Centres the player, for example edges 100 and 300 give
										// 200.
										Game.player.posX = ((bounds[0]
												+ bounds[2]) >> 1);
									}
								} else if (attributes[0] == 3) {
									Game.player.velX = 0;
									Game.player.velY = 0;
									if (Game.player.isLeftFacing())
										Game.player.posX = bounds[0];
									else
										Game.player.posX = bounds[2];
									Game.player.state = 28;
									Game.player.playAnim(71, 1);
								}
							}
						}
					}
					break;
				}
				case 4: {
					if ((Game.player.state == 2) && (Game.player.owner == null)
							&& Game.isRangedType(1028)
							&& Game.player.posY > bounds[3]) {
						if (Game.boxesOverlap(bounds, Game.player.bounds)) {
							Game.player.velX = 0;
							Game.player.velY = 0;
							// Setting owner stops this case from firing again, because it requires
							// owner to be null.
							Game.player.owner = this;
							Game.player.posX = ((bounds[0] + bounds[2]) >> 1);
							Game.player.setMode(37);
							Game.player.layer2 = 21;
						}
					}
					break;
				}
				case 2:
				default:
					break;
			}
		}
	}

	private boolean canMove() {
		// Bit 0x100 of flags blocks movement.
		if ((flags & 0x100) != 0)
			return false;
		return true;
	}
}
