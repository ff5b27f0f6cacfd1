import javax.microedition.lcdui.Graphics;

class Actor
{
	public static Waypoint[] pool = new Waypoint[500];
	
	// state machine
	int state;
	int posX;
	int posY;
	int posZ;
	private int cooldown;
	private int timer;
	int velX;
	int velY;
	int accel;
	int layer;
	int screenX;
	int drawY;
	int flags;
	int[] attributes;
	int layer2;
	int[] bounds;
	
	private static int stepSize = 4;
	Actor owner;
	int[] tileData;
	private Actor target2;
	private static int lastIndex = -1;
	public static int mode = 0;
	static boolean aggressive = false;
	static int counter = 0;
	
	
	private void updateHitbox()
	{
		if ((flags & 0x8000) != 0)
		{
			return;
		}
		World.rangeLocked = true;
		if (Config.hitbox == null)
		{
			Config.hitbox = new int[4];
		}
		Config.hitbox[0] = posX;
		Config.hitbox[2] = posX + Math.toFixed(attributes[0]);
		Config.hitbox[1] = posY;
		Config.hitbox[3] = posY + Math.toFixed(attributes[1]);
	}
	
	private void tryGrab()
	{
		if (attributes[2] == 0)
		{
			Actor g;
			attributes[6] = posX;
			attributes[7] = posY;
			if (attributes[4] != -1)
			{
				if ((g = Game.findActor(attributes[4])) != null)
				{
					attributes[8] = g.posX;
					attributes[9] = g.posY;
				}
				// The id is cleared after one lookup even when no actor is found. attributes[10]
				// is only copied on success.
				attributes[4] = -1;
				if (g != null)
				{
					attributes[10] = g.attributes[3];
				}
			}
			if (Game.overlapsBounds(Game.player.bounds, bounds))
			{
				Config.bottomPromptLock = true;
				Game.player.state = 78;
				Game.player.posX = this.posX;
				Game.player.posY = this.posY - 768;
				Game.player.owner = this;
				Game.player.velX = Game.player.velY = 0;
				Game.player.setSprite(attributes[5] == 0 ? 74 : 305, -1);
				Game.player.attributes[24] = 0;
				// Setting -1 keeps the grab from running again.
				attributes[2] = -1;
			}
		}
	}

	// 0: show the prompt, 1: wait for a choice, 2: apply the choice
	private void runPhase()
	{
		switch (phase)
		{
			case 0:
			Game.targetPos[0] = attributes[6];
			Game.targetPos[1] = attributes[7];
			Game.targetPos[2] = attributes[8];
			if (attributes[0] > 0)
			{
				Game.pendingDelay = attributes[0];
			}
			if (Game.player.state == 76)
			{
				if (Game.isWide())
				{
					Game.showMarker(120, ((Actor) Game.player).drawY - 80, Game.targetPos[0] == -1);
				}
				else
				{
					Game.showMarker(((Actor) Game.player).screenX + 50, ((Actor) Game.player).drawY - 80, Game.targetPos[0] == -1);
				}
			}
			else
			{
				Game.showMarker(((Actor) Game.player).screenX, ((Actor) Game.player).drawY - 80, Game.targetPos[0] == -1);
			}
			phase = 1;
			// lastIndex is static, so clear it before a stale result from another prompt can be
			// read.
			lastIndex = -1;
			if (attributes[5] == 1)
			{
				Game.setScene(5);
			}
			break;
			case 1:
			// Decrement comes before the check, so attributes[1] = 2 allows at most three polls.
			attributes[1]--;
			// A poll of 0 counts as no choice. If the wait runs out while it is 0, choice 0 is
			// still applied in phase 2. If it is -1, no branch runs.
			if (((lastIndex = Game.pollChoice()) == 0 || lastIndex == -1) && attributes[1] >= 0)
			{
				break;
			}
			phase = 2;
			Game.closeMenu();
			break;
			case 2:
			Actor g;
			switch (lastIndex)
			{
				case 0:
				Game.sceneFlags[6] = 1;
				if (attributes[4] != -1)
				{
					if ((g = Game.findActor(attributes[4])) != null)
					{
						g.clearFlags();
					}
					resetState();
				}
				break;
				case 1:
				if (attributes[2] != -1)
				{
					if ((g = Game.findActor(attributes[2])) != null)
					{
						g.clearFlags();
					}
					resetState();
				}
				break;
				case 2:
				Game.sceneFlags[6] = 1;
				if (attributes[3] != -1)
				{
					if ((g = Game.findActor(attributes[3])) != null)
					{
						g.clearFlags();
					}
					resetState();
				}
				break;
			}
			// These run for every result, including -1, so the prompt actor always ends itself.
			Game.finishTurn();
			markRemoved();
			Game.pendingDelay = 3;
			break;
		}
	}

	private static void resetState()
	{
		((Actor) Game.player).velX = 0;
		Game.player.velY = 0;
		Game.player.accel = 0;
		((Actor) Game.player).layer = 0;
		if (Game.player.state != 76 && (Game.player.state != 1 || Game.player.state != 63))
		{
			if (Game.canSpawn())
			{
				Game.player.setMode(63);
			}
			else
			{
				Game.player.setMode(1);
			}
		}
	}

	final void spawnEffect(int fixedX, int fixedY)
	{
		// This checks the player's cooldown, not this actor's.
		if (Game.player.cooldown > 0)
		{
			return;
		}
		// >> 8 turns fixed-point into pixels. fixedX 2560 gives 10, then plus 10 when facing left
		// gives 20. The result is cast to short below.
		int spawnX = (fixedX >> 8) + ((isLeftFacing()) ? 10 : -10);
		int spawnY = (fixedY >> 8) - 5;
		short[] params;
		(params = new short[4])[0] = 19;
		params[1] = -1;
		params[2] = (short) spawnX;
		params[3] = (short) spawnY;
		spawnActor(19, params);
	}

	private void updateMovement()
	{
		refreshTarget();
		if (tileData[8] != 14 && tileData[8] != 15)
		{
			// Once the shot has dropped below the line in attributes[0] while still moving down,
			// it hits the surface. Tiles that are neither fragile nor type 3 add 512 here on top
			// of the 512 below, so the fall speeds up twice as fast.
			if (posY > attributes[0] && attributes[2] > 0)
			{
				layer2 = 20;
				if (!isFragile(tileData[8]) && tileData[8] != 3)
				{
					attributes[2] += 512;
				}
				else
				{
					// With no bounces left, attributes[3] keeps counting down as a resting
					// lifetime. The return skips the move below, and the shot is removed at -50 or
					// when its tile is no longer walkable.
					if (attributes[3] <= 0)
					{
						attributes[3]--;
						if (!Game.isWalkable(posX, posY, Game.solidMap) || attributes[3] <= -50)
						{
							markRemoved();
						}
						return;
					}
					// Bounces left map to the rebound speed: 3 gives -256, 2 gives -512, any other
					// positive count gives -1024.
					if (attributes[3] == 3)
					{
						attributes[2] = -256;
					}
					else
					{
						if (attributes[3] == 2)
						{
							attributes[2] = -512;
						}
						else
						{
							attributes[2] = -1024;
						}
					}
					attributes[3]--;
					// + binds before >>, so this is the midpoint. For example, posY 2000 and
					// attributes[0] 1000 give 1500, so each bounce lands higher.
					attributes[0] = posY + attributes[0] >> 1;
				}
			}
			if (!Game.isWalkable(posX, posY, Game.solidMap))
			{
				markRemoved();
				return;
			}
			if (isLeftFacing())
			{
				posX += attributes[1];
			}
			else
			{
				posX -= attributes[1];
			}
			posY += attributes[2];
			attributes[2] += 512;
		}
		else
		{
			markRemoved();
		}
	}

	private void drawTail(Graphics g)
	{
		// & 1023 keeps the jitter within 0 to 1023 below the surface line.
		if (posY > attributes[0] && attributes[2] > 0 && attributes[3] > 0)
		{
			posY = attributes[0] + (Math.nextRandom() & 1023);
		}
		--screenX;
		drawY = drawY;
		Math.setColor(15790080);
		if (attributes[3] < 0)
		{
			if (isLeftFacing())
			{
				Math.setColor(16762493);
				Math.drawLine(g, screenX, drawY, screenX - 2, drawY);
				Math.setColor(16528693);
				Math.drawLine(g, screenX, drawY + 1, screenX - 2, drawY + 1);
			}
			else
			{
				Math.setColor(16762493);
				Math.drawLine(g, screenX, drawY, screenX + 2, drawY);
				Math.setColor(16528693);
				Math.drawLine(g, screenX, drawY + 1, screenX + 2, drawY + 1);
			}
		}
		else
		{
			if (isLeftFacing())
			{
				Math.setColor(16762493);
				Math.drawLine(g, screenX, drawY, screenX - 1, drawY - 1);
				Math.setColor(16528693);
				Math.drawLine(g, screenX, drawY + 1, screenX + 1, drawY - 1 + 1);
			}
			else
			{
				Math.setColor(16762493);
				Math.drawLine(g, screenX, drawY, screenX + 1, drawY - 1);
				Math.setColor(16528693);
				Math.drawLine(g, screenX, drawY + 1, screenX + 1, drawY - 1 + 1);
			}
		}
	}

	static int phase = 0;
	private static int[] cachedTiles;
	static int counter2;
	public static int targetTileY = 0;
	private static int[] walkFrames = new int[]
	{ 97, 98, 99, 98, 97, 94, 95, 96, 97 };
	private static int chaseRange = 30;

	static void clearCache()
	{
		cachedTiles = null;
	}
}
