class Actor {
	public static Waypoint[] pool = new Waypoint[500];
	public static int slotCount = 0;
	int state;
	int timer;
	int delay;
	int type;
	int posX, posY;
	int health;
	int velY;
	int velX;
	int[] attributes;
	int actionIndex;
	Animation2 animator;
	Animation2 altSprite;
	Animation2 overlaySprite;

	int[] tileData;
	int pendingAction = -1;

	private static int chaseRange = 30;

	/**
	 * Flags this actor for removal and marks the actor list as changed. Clearing
	 * a type 108 actor also clears Creature.rangeLocked.
	 */
	final void markRemoved() {
		// Bit 0x8000 marks the actor for removal; removalPending tells the game loop to purge the
		// list.
		flags |= 0x8000;
		Game.removalPending = true;
		if (type == 108) {
			Creature.rangeLocked = false;
		}
	}

	/**
	 * Called when an actor is unloaded or destroyed. Drops the references the game
	 * holds onto this actor, frees its sprite and animation objects and detaches it
	 * from its leader, if any.
	 */
	final void release() {
		// Losing the focus actor resets the view to the full screen. It also clears the edge lock
		// picked by attributes[0]: 0→0, 1→2, 4→1, 5→3.
		if (Game.focusActor != null && Game.focusActor == this) {
			Game.focusActor = null;
			Config.viewRect[0] = 0;
			Config.viewRect[1] = 0;
			Config.viewRect[2] = Game.screenRect[2];
			Config.viewRect[3] = Game.screenRect[3];
			if (attributes[0] == 0) {
				Game.edgeLocks[0] = 0;
			} else if (attributes[0] == 1) {
				Game.edgeLocks[2] = 0;
			} else if (attributes[0] == 4) {
				Game.edgeLocks[1] = 0;
			} else if (attributes[0] == 5) {
				Game.edgeLocks[3] = 0;
			}
		}
		// Runs after the focus block, so an edge lock cleared there is already gone when the
		// remaining locks are reapplied.
		if (Game.lockActor != null && Game.lockActor == this) {
			Game.lockActor = null;
			Game.applyEdgeLocks(Game.edgeLocks);
		}
		animator = null;
		altSprite = null;
		aiController = null;
		// The animation is disposed before its reference is dropped.
		if (ai != null) {
			ai.dispose();
			ai = null;
		}
		if (leader != null) {
			detachLeader();
		}
	}

	int screenX;
	int drawY;
	int flags;
	int layer2;
	private Animation2 auxSprite;
	Animation ai;
	int ownerId;
	Cinematic aiController;
	Actor leader;

	/**
	 * Builds an actor from a level record: ss[1] is the owner id, ss[2]/ss[3] the position, the
	 * rest depends on the type. Positions are stored with 8 fraction bits, e.g. 3 becomes 768. ss
	 * must reach the highest index the type reads; the per-type reads sit outside the try, so a
	 * short record throws.
	 */
	private void setAnim(int animType, short[] ss) {
		type = animType;
		ownerId = ss[1];
		posX = ss[2] << 8;
		posY = ss[3] << 8;
		clearAnimState();
		short action = 0;
		int flag = -1;
		int idx = -1;
		switch (type) {
		case 0: { // '\0'
			attributes = new int[25];
			idx = Game.monsterSpriteIds[ss[4]];
			action = (short) (attributes[1] = ss[5]);
			flags = ss[6];
			layer2 = ss[7];
			int scaled = ss[8] * 240 / 240;
			// Spawn value scaled by difficulty: 100 becomes 115, 90 or 60 for difficulty 0, 1 or
			// 2. Other difficulties keep it unscaled.
			if (Game.difficulty == 0) {
				scaled = (scaled * 115) / 100;
			} else {
				if (Game.difficulty == 1) {
					scaled = (scaled * 90) / 100;
				} else {
					if (Game.difficulty == 2) {
						scaled = (scaled * 60) / 100;
					}
				}
			}
			int[] attr = attributes;
			attributes[2] = scaled;
			attr[3] = scaled;
			attributes[6] = 0;
			attributes[19] = ss[9];
			attributes[23] = ss[10];
			health = 200 << 6; // 12800
			state = 0;
			if (Game.altModeActive()) {
				flags |= 8;
			}
			break;
		}
		case 1: // '\001'
		case 21: { // '\025'
			attributes = new int[55];
			if (Game.secondaryModeActive()) {
				actionIndex = 2;
			}
			// Record code 34 forces ss[4] to 70 before it is read into attributes[0]. This writes
			// into the caller's array, so a reused record sees 70 from then on.
			if (ss[20] == 34) {
				flag = 1;
				ss[4] = 70;
			}
			action = (short) (attributes[0] = ss[4]);
			// attributes[1] drops bit 0x20 (the non-interactable bit), while flags at 183 keeps
			// the full ss[5].
			attributes[1] = ss[5] & ~0x20;
			attributes[2] = ss[7];
			attributes[3] = posX;
			attributes[4] = posY;
			attributes[5] = posX + (ss[8] << 8);
			attributes[6] = posY + (ss[9] << 8);
			attributes[7] = ss[10] << 8;
			attributes[8] = ss[11] << 8;
			int[] attr_0 = attributes;
			int[] attr_1 = attributes;
			int[] attr_2 = attributes;
			short s = ss[12];
			attr_2[30] = s;
			attr_1[23] = s;
			attr_0[9] = s;
			// Only attributes[9] is forced to 1 here; attributes[23] and [30] keep ss[12].
			if (ss[20] == 34) {
				attributes[9] = 1;
			}
			attributes[10] = ss[13];
			attributes[11] = ss[14];
			// A negative value means "unset" and becomes 100.
			if (attributes[11] < 0) {
				attributes[11] = 100;
			}
			attributes[12] = ss[15];
			attributes[13] = ss[16];
			attributes[14] = ss[17];
			attributes[15] = ss[18];
			attributes[18] = ss[19];
			attributes[19] = ss[20];
			attributes[21] = ss[21];
			attributes[26] = attributes[27] = ss[22];
			attributes[29] = ss[23];
			attributes[32] = ss[24];
			attributes[33] = ss[25];
			attributes[31] = 0;
			attributes[17] = 40;
			attributes[22] = 0;
			attributes[34] = 100;
			attributes[35] = 0;
			attributes[36] = 0;
			attributes[38] = 0;
			attributes[39] = 50;
			attributes[40] = ss[26];
			attributes[53] = ss[27];
			attributes[54] = 0;
			attributes[16] = 0;
			chooseStance();
			flags = ss[5];
			attributes[42] = 0;
			attributes[43] = flags & 0x100;
			attributes[44] = 30;
			attributes[46] = 0;
			attributes[52] = 0;
			layer2 = ss[6];
			health = 12800;
			state = 0;
			// A dying actor ignores the record's action: 105 with a weapon, 75 without, and flag
			// is forced to 1.
			if (isDying()) {
				if (hasWeapon()) {
					action = 105;
				} else {
					action = 75;
				}
				flag = 1;
			}
			if (matchesType(action)) {
				flag = 1;
			}
			if (isFleeingState()) {
				// stored target becomes relative to the spawn position
				attributes[5] -= posX;
				attributes[6] -= posY;
			}
			if (isCharging()) {
				attributes[19] = 27;
				attributes[28] = 30;
				attributes[17] = 15;
				if (isHasted()) {
					attributes[34] = 0;
				}
			}
			// Runs after the charging block, so an actor that is both ends with the casting values
			// for [19], [28] and [17].
			if (isCasting()) {
				attributes[19] = 51;
				attributes[28] = 15;
				attributes[17] = 40;
			}
			break;
		}
		case 2: // '\002'
			attributes = new int[23];
			attributes[0] = ss[0];
			attributes[1] = ss[2];
			attributes[2] = ss[3];
			attributes[3] = ss[4] << 8;
			attributes[4] = ss[5] << 8;
			attributes[7] = 178;
			attributes[14] = ss[8];
			attributes[20] = ss[9];
			health = ss[6];
			layer2 = ss[7];
			flags |= 0x10008;
			state = 0;
			break;
		case 3: // '\003'
			attributes = new int[4];
			action = (short) (attributes[1] = ss[5]);
			attributes[0] = ss[4];
			attributes[2] = ss[8];
			attributes[3] = attributes[2];
			layer2 = ss[7];
			flags = ss[6];
			idx = Game.objectSpriteIds[attributes[0]];
			break;
		case 4: // '\004'
			attributes = new int[11];
			action = (short) (attributes[1] = ss[5]);
			attributes[0] = ss[4];
			attributes[2] = ss[8];
			attributes[3] = ss[9];
			attributes[4] = ss[10];
			layer2 = ss[7];
			flags = ss[6];
			switch (idx = Game.itemSpriteIds[attributes[0]]) {
			case 4:
				switch (action) {
				case 63:
				case 131:
					flag = 1;
					layer2 = ss[7];
					flags |= 0x10000;
					posX = ss[2] << 8;
					posY = ss[3] << 8;
					// Records longer than 12 entries carry velocity and attributes[10]; shorter
					// ones start at rest with 100.
					if (ss.length > 12) {
						velX = ss[11];
						velY = ss[12];
						attributes[10] = ss[13];
					} else {
						velX = 0;
						velY = 0;
						attributes[10] = 100;
					}
					break;
				case 68:
				case 86:
				case 87:
					flag = -1;
					layer2 = ss[7];
					flags |= 0x10000;
					posX = ss[2] << 8;
					posY = ss[3] << 8;
					attributes[10] = 100;
					// Action 68 stays at rest; 86 and 87 read velocity and attributes[10] from the
					// record.
					if (action != 68) {
						velX = ss[11];
						velY = ss[12];
						attributes[10] = ss[13];
					} else {
						velX = 0;
						velY = 0;
					}
					break;
				}
				break;
			case 44:
				flag = 1;
				break;
			// For sprite 29, only actions 20..23 load sprite range 2..3 and set the flags; other
			// actions skip both.
			case 29:
				int first = 0;
				int second = 2;
				if (idx == 29) {
					if (action < 20 || action > 23) {
						break;
					}
					first = 2;
					second = 3;
				}
				Game.loadSpriteRange(first, second);
				flags |= 0xc | 0x10000;
				break;
			}
			break;
		case 5: // '\005'
			attributes = new int[23];
			action = (short) (attributes[1] = ss[5]);
			idx = attributes[0] = 18;
			layer2 = ss[7];
			flags = ss[6];
			attributes[2] = ss[8];
			attributes[4] = ss[9];
			attributes[6] = ss[11];
			attributes[7] = ss[12];
			attributes[14] = ss[13];
			attributes[15] = ss[14];
			attributes[17] = ss[18];
			attributes[8] = 0;
			attributes[9] = ss[15];
			attributes[10] = ss[16];
			attributes[16] = ss[17];
			overlaySprite = new Animation2(Game.spriteSheets[0], screenX, drawY);
			// With overlayOnPlayer the player shows frame 214 instead of this actor's overlay.
			if (Config.overlayOnPlayer) {
				Game.player.setFrame(214, -1);
			} else {
				overlaySprite.setAction(214, -1);
				pendingAction = -1;
			}
			auxSprite = new Animation2(Game.spriteSheets[10], screenX, drawY);
			auxSprite.setAction(20, 1);
			break;
		case 6: // '\006'
			attributes = new int[12];
			attributes[0] = ss[4];
			attributes[1] = ss[5];
			attributes[2] = ss[8];
			attributes[3] = ss[9];
			attributes[4] = 0;
			attributes[10] = 85;
			state = 0;
			int frame = attributes[1];
			layer2 = ss[7];
			flags = (attributes[11] = ss[6]);
			int spriteIndex;
			if (attributes[0] == 1) {
				spriteIndex = 17;
			} else {
				spriteIndex = Game.defaultSpriteIds[type];
			}
			animator = new Animation2(Game.spriteSheets[spriteIndex], screenX, drawY);
			setFrame(frame, -1);
			// Type 6 builds its own animator and returns, so the shared animator and facing setup
			// below never run for it.
			return;
		case 7: // '\007'
			attributes = new int[28];
			action = (short) (attributes[1] = ss[5]);
			idx = attributes[0] = ss[4];
			attributes[3] = -1;
			for (int slot = 0; slot < 15; slot++) {
				attributes[slot + 10] = 0;
			}
			layer2 = 100;
			flags = 0xc | ss[6];
			flag = 1;
			break;
		case 8: // '\b'
			attributes = new int[13];
			idx = Game.effectSpriteIds[ss[4]];
			action = ss[5];
			attributes[0] = ss[6];
			attributes[1] = ss[7];
			attributes[2] = ss[8];
			attributes[4] = ss[11];
			attributes[5] = 0;
			attributes[6] = 0;
			attributes[7] = 1;
			attributes[3] = attributes[8] = ss[12];
			timer = -1;
			delay = -1;
			flags = ss[10];
			layer2 = ss[15];
			state = ss[9];
			attributes[9] = ss[13];
			attributes[11] = attributes[10] = ss[14];
			// Alt mode adds 0xc unless the record sets bit 0x10.
			if (Game.altModeActive() && (flags & 0x10) == 0) {
				flags |= 0xc;
			}
			break;
		case 9: // '\t'
			attributes = new int[12];
			action = (short) (attributes[0] = ss[4]);
			attributes[1] = ss[7];
			attributes[2] = ss[8];
			attributes[3] = 0;
			attributes[4] = ss[9];
			attributes[5] = ss[10];
			attributes[6] = ss[11];
			attributes[7] = ss[12];
			attributes[8] = ss[13];
			attributes[9] = ss[14];
			attributes[10] = ss[15];
			flags = ss[5];
			layer2 = ss[6];
			// Every value except 1 makes the actor blocking (bit 0x10).
			if (attributes[7] != 1) {
				flags |= 0x10;
			}
			break;
		case 10: // '\n'
			attributes = new int[15];
			attributes[0] = ss[5];
			attributes[1] = ss[6];
			attributes[2] = ss[7];
			attributes[4] = ss[8];
			attributes[5] = ss[9];
			attributes[7] = ss[10];
			attributes[10] = ss[11];
			// Scaled by 1000, e.g. 3 becomes 3000.
			attributes[11] = ss[12] * 1000;
			attributes[12] = 0;
			attributes[13] = ss[13];
			attributes[14] = ss[14];
			flags = ss[4];
			if (attributes[5] == 0) {
				state = 0;
			}
			idx = 5;
			layer2 = 100;
			break;
		case 11: // '\013'
			attributes = new int[4];
			flags = ss[5];
			layer2 = ss[6];
			action = (short) (attributes[0] = ss[4]);
			attributes[1] = ss[7];
			attributes[3] = ss[8];
			// Any action other than 5 starts in state 4.
			if (action != 5) {
				state = 4;
			}
			break;
		case 14: // '\016'
			attributes = new int[16];
			action = (short) (attributes[0] = ss[4]);
			attributes[1] = ss[7];
			attributes[3] = attributes[2] = ss[8];
			attributes[4] = ss[9];
			attributes[6] = attributes[5] = ss[10];
			flags = ss[5];
			layer2 = ss[6];
			attributes[7] = ss[11];
			attributes[8] = ss[12];
			if (attributes[1] == 0) {
				actionIndex = 1;
			}
			// A positive attributes[8] starts the actor in state 18.
			if (attributes[8] > 0) {
				state = 18;
			} else {
				state = 0;
			}
			break;
		case 12: // '\f'
			attributes = new int[2];
			action = (short) (attributes[0] = ss[4]);
			flags = ss[5];
			layer2 = ss[6];
			attributes[1] = ss[7];
			state = 0;
			break;
		case 13: // '\r'
			break;
		case 15: { // '\017'
			attributes = new int[14];
			int[] attr_0 = attributes;
			int[] attr_1 = attributes;
			short s = ss[5];
			attr_1[2] = s;
			attr_0[1] = s;
			action = s;
			attributes[5] = ss[8];
			attributes[9] = attributes[10] = ss[9];
			// Indices beyond the prop table are used directly as the sprite index.
			if (ss[4] < Game.propSpriteIds.length) {
				idx = attributes[0] = Game.propSpriteIds[ss[4]];
			} else {
				idx = attributes[0] = ss[4];
			}
			attributes[7] = 0;
			attributes[11] = 0;
			flags = ss[6];
			layer2 = ss[7];
			if (idx == 13 && (action == 7 || action == 9 || action == 10 || action == 8)) {
				flag = 1;
			}
			if (attributes[0] == 31) {
				flags |= 0x10000;
				break;
			}
			break;
		}
		case 18: // '\022'
			attributes = new int[9];
			if (ss[4] > 0) {
				// stageParam and attributes[0] change only for a positive ss[4]; otherwise
				// attributes[0] stays 0.
				Game.stageParam = attributes[0] = ss[4];
			}
			attributes[1] = ss[6];
			attributes[2] = ss[7];
			attributes[3] = ss[8];
			attributes[4] = ss[9];
			layer2 = ss[10];
			flags = ss[5];
			attributes[5] = ss[11];
			// Values above 9 are stored as -1; negative values pass through unchanged.
			attributes[6] = (ss[12] > 9) ? -1 : ss[12];
			attributes[7] = (ss[13] > 9) ? -1 : ss[13];
			attributes[8] = (ss[14] > 9) ? -1 : ss[14];
			break;
		case 17: // '\021'
			attributes = new int[14];
			attributes[0] = ss[4];
			attributes[2] = attributes[1] = ss[7];
			attributes[3] = ss[8];
			attributes[4] = ss[10];
			attributes[5] = ss[9];
			if (attributes[4] == 1) {
				attributes[12] = ss[11];
				attributes[13] = ss[12];
			}
			flags = ss[5];
			layer2 = ss[6];
			state = 0;
			break;
		case 19: // '\023'
			attributes = new int[4];
			// Adds bit 1 when the player faces left.
			flags |= 0x1000c | (Game.player.isLeftFacing() ? 1 : 0);
			attributes[0] = Game.player.posY;
			// Java's % keeps the sign of nextInt(), so attributes[1] lands in 1..255,
			// attributes[2] in -1279..-769 and attributes[3] in -1..3.
			attributes[1] = 128 + RandomGen.nextInt() % 128;
			attributes[2] = -(1024 + RandomGen.nextInt() % 256);
			attributes[3] = 1 + RandomGen.nextInt() % 3;
			layer2 = 30;
			return;
		case 20: // '\024'
			attributes = new int[12];
			attributes[0] = ss[4];
			attributes[2] = attributes[1] = ss[7];
			attributes[3] = ss[8];
			attributes[4] = ss[10];
			attributes[5] = ss[9];
			attributes[6] = 0;
			attributes[11] = 0;
			flags = ss[5];
			layer2 = ss[6];
			state = 0;
			break;
		case 22: // '\026'
			attributes = new int[19];
			action = (short) (attributes[0] = ss[4]);
			attributes[1] = ss[5] & ~0x20;
			attributes[2] = posX;
			attributes[3] = posY;
			attributes[4] = ss[7];
			attributes[5] = ss[8];
			attributes[6] = ss[9];
			if (attributes[6] < 0) {
				attributes[6] = 100;
			}
			attributes[7] = ss[10];
			attributes[8] = ss[11];
			attributes[11] = ss[14];
			attributes[12] = ss[15];
			attributes[13] = ss[16];
			attributes[14] = 0;
			flags = ss[5];
			layer2 = ss[6];
			state = 0;
			break;
		case 23: // '\027'
			attributes = new int[18];
			action = (short) (attributes[1] = ss[5]);
			attributes[0] = ss[4];
			layer2 = ss[7];
			flags = ss[6];
			attributes[2] = ss[8];
			attributes[4] = ss[9];
			attributes[5] = ss[10];
			attributes[6] = ss[11];
			attributes[13] = ss[12];
			attributes[14] = ss[13];
			attributes[16] = ss[17];
			attributes[17] = ss[18];
			attributes[7] = 0;
			attributes[8] = ss[14];
			attributes[9] = ss[15];
			attributes[15] = ss[16];
			break;
		case 100: // 'd'
			attributes = new int[9];
			flags = ss[6];
			attributes[0] = ss[7];
			attributes[1] = ss[4];
			attributes[2] = ss[5];
			attributes[3] = ss[8];
			attributes[4] = ss[9];
			attributes[5] = ss[10];
			attributes[6] = ss[11];
			attributes[7] = ss[12];
			attributes[8] = ss[13];
			break;
		case 102: // 'f'
			Waypoint wp;
			(wp = new Waypoint(posX, posY)).ownerId = ownerId;
			wp.kind = ss[4];
			wp.action = ss[5];
			wp.layer = ss[7];
			wp.offset = ss[8] << 8;
			wp.delay = ss[9];
			wp.count = ss[10];
			// Each type 102 record takes the next of the 500 pool slots; slotCount must stay below
			// 500 or this store throws ArrayIndexOutOfBoundsException. No attributes or animator
			// are set for this type.
			Actor.pool[Actor.slotCount++] = wp;
			break;
		case 101: // 'e'
			attributes = new int[2];
			attributes[0] = ss[4];
			attributes[1] = ss[6];
			flags = ss[5];
			break;
		case 103: // 'g'
			attributes = new int[4];
			attributes[0] = ss[5];
			attributes[1] = ss[6];
			attributes[3] = ss[8];
			attributes[2] = ss[7];
			flags = ss[4];
			break;
		case 104: // 'h'
			attributes = new int[14];
			attributes[0] = ss[4];
			attributes[1] = ss[5];
			attributes[2] = ss[7];
			attributes[3] = ss[8];
			attributes[5] = ss[9];
			attributes[6] = ss[10];
			attributes[7] = attributes[8] = ss[11];
			attributes[9] = ss[12];
			attributes[10] = ss[13];
			attributes[11] = ss[14];
			attributes[12] = ss[15];
			attributes[13] = ss[16];
			flags = ss[6];
			break;
		case 105:
			attributes = new int[2];
			attributes[0] = ss[4];
			attributes[1] = ss[5];
			flags = ss[6];
			break;
		case 106:
			attributes = new int[1];
			attributes[0] = ss[4];
			flags = ss[5];
			break;
		case 107:
			attributes = new int[7];
			attributes[0] = ss[4];
			attributes[1] = ss[6];
			attributes[2] = ss[7];
			attributes[3] = ss[8];
			attributes[4] = ss[9] << 8;
			attributes[5] = ss[10];
			attributes[6] = ss[11];
			flags = ss[5];
			break;
		case 108:
			attributes = new int[3];
			attributes[0] = ss[4];
			attributes[1] = ss[5];
			flags = ss[6];
			break;
		case 109:
			attributes = new int[11];
			attributes[0] = ss[4];
			attributes[1] = ss[5];
			attributes[2] = ss[6];
			attributes[3] = ss[7];
			attributes[4] = ss[8];
			attributes[5] = ss[9];
			flags |= 0xc;
			break;
		case 200:
		case 201:
		case 202:
			layer2 = ss[4];
			flags |= 0x28;
			break;
		default:
			// Unknown types become -1, which skips animator creation below.
			type = -1;
			break;
		}
		// Only types 0..99 outside 2, 18 and 19 get an animator here. idx -1 falls back to the
		// per-type default sprite.
		try {
			if (type >= 0 && type < 100 && !isSkipAnim(type)) {
				if (idx < 0) {
					idx = Game.defaultSpriteIds[type];
				}
				animator = new Animation2(Game.spriteSheets[idx], screenX, drawY);
				setFrame(action, flag);
				if (isLeftFacing()) {
					setFacing(true);
					return;
				}
				setFacing(false);
				return;
			}
			return;
		} catch (Exception ex) {
			new StringBuffer().append("SetAnim fail ... uniID : ").append(ownerId);
			return;
		}
	}

	/**
	 * Types 2, 18 and 19 never get an animator from setAnim.
	 */
	static boolean isSkipAnim(int type) {
		if (type != 2 && type != 18 && type != 19) {
			return false;
		}
		return true;
	}

	final boolean isInteractable() {
		if ((flags & 0x20) == 0) {
			return true;
		}
		return false;
	}

	final boolean isBlocking() {
		if ((flags & 0x10) != 0) {
			return true;
		}
		return false;
	}

	private boolean dirty3;

	/**
	 * Makes a non-interactable actor interactable and non-blocking. A type 101 actor stays locked
	 * while the player is in state 17.
	 */
	private void clearFlags() {
		if (isInteractable()) {
			return;
		}
		if (type == 101 && Game.player.state == 17) {
			return;
		}
		flags &= ~0x20;
		flags &= ~0x10;
		// Types 101 and 18 also gain bit 4 once released.
		if (type == 101 || type == 18) {
			flags |= 4;
		}
		// Sets the lock that markRemoved clears for the same type.
		if (type == 108) {
			Creature.rangeLocked = true;
		}
	}

	static int baseSpeed = 50;
	static int bonusTimer = 0;
	static int globalCount = 0;
}
