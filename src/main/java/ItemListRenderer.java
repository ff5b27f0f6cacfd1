/**
 * Decodes per-row layout records from binary resources and draws them as filled rectangles,
 * outlines, text labels, sprites and a scrollable item list. loadRecords fills itemRecords[row]
 * with short arrays: the first five fields come from readHeader (type, a short, x, y, a byte), and
 * the rest depend on the type byte; drawRow and drawItem then dispatch on that type. A list row
 * needs startLoad first, which marks the row active and pairs each sprite record with the text
 * record after it in savedRecord. setItems and setWindow then supply item ids and the visible
 * window, moveSelection moves selected and firstVisible from key state, and a type-208 record
 * draws the visible items. All state is static and shared, including per-row Slot animations and
 * the back-and-forth scroll used for text wider than its box.
 */
public final class ItemListRenderer {

	/**
	 * Decoded records per row (40 rows): the copy that drawing reads and that setItems edits in
	 * place.
	 */
	private static short[][][] itemRecords = null;

	/**
	 * Records decoded straight from the data; startLoad checks the type of a row's first record
	 * here.
	 */
	private static short[][][] itemRecordsRaw = null;

	/**
	 * Eleven sprite entries, indexed by field 5 of sprite records; a null entry makes drawEntry
	 * and placeSprite draw nothing.
	 */
	private static Sprite[] sprites = null;

	/**
	 * Two text boxes; text records pick box 0 when field 7 is zero and box 1 otherwise.
	 */
	private static Sprite[] textBoxes = null;

	/**
	 * For the active list, even index 2i holds the sprite record and odd index 2i+1 the text
	 * record of visible position i.
	 */
	private static short[][] savedRecord = null;

	/**
	 * Per-row animation slots; a list item at index k uses slot 2k, and other records use the slot
	 * at their own record index.
	 */
	public static Slot[][] slots = null;

	/**
	 * Index of an item whose text the list skips; startLoad resets it to -1, so every visible text
	 * is drawn.
	 */
	private static int focusIndex = -1;

	private static int activeRow = -1;

	private static boolean active = false;

	private static int scrollOffset = 0;

	private static int scrollTicks = 0;

	/**
	 * Starting selection for each value of setWindow's count argument.
	 */
	public static int[] pageStarts = new int[10];

	/**
	 * Up to 20 list entries: the low 28 bits are a string id, and the sign bit marks an entry that
	 * navigation skips and that gets a different color and an extra marker.
	 */
	public static int[] itemIds = new int[20];

	/**
	 * Index into itemIds of the current item; firstVisible is the index shown at the top of the
	 * window.
	 */
	public static int selected;

	private static int firstVisible;

	private static int itemCount;

	private static int visibleCount;

	/**
	 * Back-and-forth scroll for overflowing text: pixels added per call while moving forward
	 * (state 0) and removed per call while moving back (state 1).
	 */
	private static int scrollAccel = 2;

	private static int scrollDecel = 4;

	private static int scrollState = 0;

	private static int scrollPos = 0;

	/**
	 * Must run before the other methods, which index these arrays without null checks (setImage
	 * returns early instead). Rows start empty until loadRecords fills them.
	 */
	static final void initBuffers() {

		itemRecords = new short[40][][];
		itemRecordsRaw = new short[40][][];
		for (int i = 0; i < 40; ++i) {
			itemRecords[i] = null;
			itemRecordsRaw[i] = null;
		}

		sprites = new Sprite[11];
		textBoxes = new Sprite[2];
		savedRecord = null;
		slots = new Slot[24][];

		for (int i = 0; i < 24; ++i) {
			slots[i] = new Slot[24];
		}

		active = false;
	}

	/**
	 * Does nothing if initBuffers has not run yet.
	 */
	public static final void setImage(int index, Sprite sprite) {

		if (sprites == null) {
			return;
		}

		sprites[index] = sprite;
	}

	public static final void setTextBox(int index, Sprite sprite) {
		textBoxes[index] = sprite;
	}

	/**
	 * Uses the same limit as drawRow: when row 4's items all fit in the window, its last two
	 * records keep their slots.
	 */
	public static final void clearSlots(int row) {

		int limit = itemRecords[row].length;
		if (4 == row && itemCount <= visibleCount) {
			limit -= 2;
		}

		for (int i = 0; i < limit; ++i) {
			slots[row][i] = null;
		}
	}

	public static final void releaseImage(int spriteId) {

		if (sprites == null || sprites[spriteId] == null) {
			return;
		}

		sprites[spriteId].release();
		sprites[spriteId] = null;
	}

	/**
	 * The argument is the row index, both for the resource to load and for where its records go. A
	 * first pass counts records by skipping the 8-byte header plus each type's body size, so the
	 * arrays can be sized before a second pass decodes them.
	 */
	public static final void loadRecords(int recordCount) {
		byte[] data = Gfx.loadRecord(recordCount);
		int pos = 0;
		int count = 0;
		while (true) {
			if (pos >= data.length) {
				break;
			}
			++count;
			int recType = Gfx.readByte(data, pos) & 255;
			// Skips the 8 bytes readHeader consumes: one type byte, three shorts and one byte.
			pos += 8;
			switch (recType) {
				// Each skip must equal the bytes the matching decode case reads: 201 reads 2+2+5 =
				// 9. A mismatch would put the second pass out of step and give a different count.
				case 201: // 5 header + 7
					pos += 9;
					break;
				case 202: // + 8
					pos += 10;
					break;
				case 203: // + 12
					pos += 14;
					break;
				case 204: // + 11
					pos += 17;
					break;
				case 205: // + 13
					pos += 18;
					break;
				case 206: // + 10
					pos += 12;
					break;
				case 207: // + 13
					pos += 13;
					break;
				case 208: // + 1
					pos += 1;
			}
		}

		pos = 0;
		itemRecordsRaw[recordCount] = new short[count][];
		itemRecords[recordCount] = new short[count][];

		for (int i = 0; i < count; ++i) {
			int recType = Gfx.readByte(data, pos) & 255;
			// Every record holds 5 header fields plus recordSize(type) body fields; field 0 keeps
			// the type so later passes can size and dispatch on it.
			itemRecordsRaw[recordCount][i] = new short[5 + recordSize(recType)];
			short[] rec = itemRecordsRaw[recordCount][i];
			switch (recType) {
				case 201: // solid color fill
					pos = readHeader(data, pos, rec);
					rec[5] = Gfx.readShort(data, pos);
					pos += 2;
					rec[6] = Gfx.readShort(data, pos);
					pos += 2;
					rec[7] = (short)(Gfx.readByte(data, pos) & 255);
					pos += 1;
					rec[8] = (short)(Gfx.readByte(data, pos) & 255);
					pos += 1;
					rec[9] = (short)(Gfx.readByte(data, pos) & 255);
					pos += 1;
					rec[10] = (short)(Gfx.readByte(data, pos) & 255);
					pos += 1;
					rec[11] = (short)(Gfx.readByte(data, pos) & 255);
					pos += 1;
					break;
				case 202: // rectangle border/stroke
					pos = readHeader(data, pos, rec);
					rec[5] = Gfx.readShort(data, pos);
					pos += 2;
					rec[6] = Gfx.readShort(data, pos);
					pos += 2;
					rec[7] = (short)(Gfx.readByte(data, pos) & 255);
					pos += 1;
					rec[8] = (short)(Gfx.readByte(data, pos) & 255);
					pos += 1;
					rec[9] = (short)(Gfx.readByte(data, pos) & 255);
					pos += 1;
					rec[10] = (short)(Gfx.readByte(data, pos) & 255);
					pos += 1;
					rec[11] = (short)(Gfx.readByte(data, pos) & 255);
					pos += 1;
					rec[12] = (short)(Gfx.readByte(data, pos) & 255);
					pos += 1;
					break;
				case 203:
					pos = readHeader(data, pos, rec);
					rec[5] = Gfx.readShort(data, pos);
					pos += 2;
					rec[6] = Gfx.readShort(data, pos);
					pos += 2;
					rec[7] = (short)(Gfx.readByte(data, pos) & 255);
					pos += 1;
					rec[8] = (short)(Gfx.readByte(data, pos) & 255);
					pos += 1;
					rec[9] = (short)(Gfx.readByte(data, pos) & 255);
					pos += 1;
					rec[10] = (short)(Gfx.readByte(data, pos) & 255);
					pos += 1;
					rec[11] = (short)(Gfx.readByte(data, pos) & 255);
					pos += 1;
					rec[12] = (short)(Gfx.readByte(data, pos) & 255);
					pos += 1;
					rec[13] = (short)(Gfx.readByte(data, pos) & 255);
					pos += 1;
					rec[14] = (short)(Gfx.readByte(data, pos) & 255);
					pos += 1;
					rec[15] = (short)(Gfx.readByte(data, pos) & 255);
					pos += 1;
					rec[16] = (short)(Gfx.readByte(data, pos) & 255);
					pos += 1;
					break;
				case 204: // text label (shorts for params)
					pos = readHeader(data, pos, rec);
					rec[5] = Gfx.readShort(data, pos);
					pos += 2;
					rec[6] = Gfx.readShort(data, pos);
					pos += 2;
					rec[7] = (short)(Gfx.readByte(data, pos) & 255);
					pos += 1;
					rec[8] = (short)(Gfx.readByte(data, pos) & 255);
					pos += 1;
					rec[9] = (short)(Gfx.readByte(data, pos) & 255);
					pos += 1;
					rec[10] = (short)(Gfx.readByte(data, pos) & 255);
					pos += 1;
					rec[11] = (short)(Gfx.readByte(data, pos) & 255);
					pos += 1;
					rec[12] = Gfx.readShort(data, pos);
					pos += 2;
					rec[13] = Gfx.readShort(data, pos);
					pos += 2;
					rec[14] = Gfx.readShort(data, pos);
					pos += 2;
					rec[15] = Gfx.readShort(data, pos);
					pos += 2;
					break;
				case 205: // sprite entry (shorts for params)
					pos = readHeader(data, pos, rec);
					rec[5] = (short)(Gfx.readByte(data, pos) & 255);
					pos += 1;
					// Read signed, unlike its neighbours, so the animation field can hold negative
					// codes that drawEntry and toScrollStep treat specially.
					rec[6] = (short)Gfx.readByte(data, pos);
					pos += 1;
					rec[7] = (short)(Gfx.readByte(data, pos) & 255);
					pos += 1;
					rec[8] = (short)(Gfx.readByte(data, pos) & 255);
					pos += 1;
					rec[9] = (short)(Gfx.readByte(data, pos) & 255);
					pos += 1;
					rec[10] = (short)(Gfx.readByte(data, pos) & 255);
					pos += 1;
					rec[11] = (short)(Gfx.readByte(data, pos) & 255);
					pos += 1;
					rec[12] = (short)(Gfx.readByte(data, pos) & 255);
					pos += 1;
					rec[13] = Gfx.readShort(data, pos);
					pos += 2;
					rec[14] = Gfx.readShort(data, pos);
					pos += 2;
					rec[15] = Gfx.readShort(data, pos);
					pos += 2;
					rec[16] = Gfx.readShort(data, pos);
					pos += 2;
					rec[17] = Gfx.readShort(data, pos);
					pos += 2;
					break;
				case 206:
					pos = readHeader(data, pos, rec);
					rec[5] = (short)(Gfx.readByte(data, pos) & 255);
					pos += 1;
					rec[6] = Gfx.readShort(data, pos);
					pos += 2;
					rec[7] = Gfx.readShort(data, pos);
					pos += 2;
					rec[8] = (short)(Gfx.readByte(data, pos) & 255);
					pos += 1;
					rec[9] = (short)(Gfx.readByte(data, pos) & 255);
					pos += 1;
					rec[10] = (short)(Gfx.readByte(data, pos) & 255);
					pos += 1;
					rec[11] = (short)(Gfx.readByte(data, pos) & 255);
					pos += 1;
					rec[12] = (short)(Gfx.readByte(data, pos) & 255);
					pos += 1;
					rec[13] = (short)(Gfx.readByte(data, pos) & 255);
					pos += 1;
					rec[14] = (short)(Gfx.readByte(data, pos) & 255);
					pos += 1;
					break;
				// All thirteen body bytes are sign-extended here, so values above 127 become
				// negative.
				case 207: // 13 signed bytes
					pos = readHeader(data, pos, rec);
					rec[5] = (short)Gfx.readByte(data, pos);
					pos += 1;
					rec[6] = (short)Gfx.readByte(data, pos);
					pos += 1;
					rec[7] = (short)Gfx.readByte(data, pos);
					pos += 1;
					rec[8] = (short)Gfx.readByte(data, pos);
					pos += 1;
					rec[9] = (short)Gfx.readByte(data, pos);
					pos += 1;
					rec[10] = (short)Gfx.readByte(data, pos);
					pos += 1;
					rec[11] = (short)Gfx.readByte(data, pos);
					pos += 1;
					rec[12] = (short)Gfx.readByte(data, pos);
					pos += 1;
					rec[13] = (short)Gfx.readByte(data, pos);
					pos += 1;
					rec[14] = (short)Gfx.readByte(data, pos);
					pos += 1;
					rec[15] = (short)Gfx.readByte(data, pos);
					pos += 1;
					rec[16] = (short)Gfx.readByte(data, pos);
					pos += 1;
					rec[17] = (short)Gfx.readByte(data, pos);
					pos += 1;
					break;
				case 208: // item list
					pos = readHeader(data, pos, rec);
					rec[5] = (short)(Gfx.readByte(data, pos) & 255);
					pos += 1;
					break;
				default:
					pos = readHeader(data, pos, rec);
			}
		}

		// Copies each raw record field by field into a fresh array, so later edits to itemRecords
		// leave itemRecordsRaw unchanged.
		for (int i = itemRecordsRaw[recordCount].length - 1; i >= 0; --i) {
			int size = 5 + recordSize(itemRecordsRaw[recordCount][i][0]);
			itemRecords[recordCount][i] = new short[size];
			for (int j = size - 1; j >= 0; --j) {
				itemRecords[recordCount][i][j] = itemRecordsRaw[recordCount][i][j];
			}
		}
	}

	/**
	 * Number of body fields after the 5-field header for each type; unknown types have none. It
	 * must agree with both the skip sizes and the decode cases in loadRecords.
	 */
	private static int recordSize(int type) {
		switch (type) {
			case 201:
				return 7;
			case 202:
				return 8;
			case 203:
				return 12;
			case 204:
				return 11;
			case 205:
				return 13;
			case 206:
				return 10;
			case 207:
				return 13;
			case 208:
				return 1;
			default:
				return 0;
		}
	}

	/**
	 * Draws records in index order, so later records paint over earlier ones.
	 */
	static void drawRow(int row) {

		int limit = itemRecords[row].length;
		if (4 == row && itemCount <= visibleCount) {
			limit -= 2;
		}

		for (int i = 0; i < limit; ++i) {
			drawItem(row, i);
		}
	}

	static void drawItem(int row, int index) {

		if (itemRecords[row][index] == null) {
			return;
		}

		short[] rec = itemRecords[row][index];
		short labelId;
		switch (rec[0]) {
			case 201: { // solid color fill
				short x = rec[2];
				short y = rec[3];
				short w = rec[5];
				short h = rec[6];
				// Only fields 7 to 9 become the 0xRRGGBB color; fields 10 and 11 are decoded but
				// not used here.
				int r = rec[7] & 0xff;
				int g = rec[8] & 0xff;
				int b = rec[9] & 0xff;
				Gfx.setColor(r << 16 | g << 8 | b);
				Gfx.fillRect(x, y, w, h);
				break;
			}
			case 202: { // rectangle border/stroke
				short x = rec[2];
				short y = rec[3];
				short w = rec[5];
				short h = rec[6];
				int a = rec[7] & 0xff;
				int r = rec[8] & 0xff;
				int g = rec[9] & 0xff;
				int b = rec[10] & 0xff;
				int argb = a << 24 | r << 16 | g << 8 | b;
				// Field 7 acts as alpha: 0 draws nothing, 255 draws a plain outline, and any value
				// in between goes through setAlpha with the full ARGB value.
				if (a == 0) {
					return;
				} else if (a == 255) {
					Gfx.setColor(argb);
					Gfx.drawRect(x, y, w, h);
				} else {
					Gfx.setAlpha(argb);
					Gfx.drawSprite(Gfx.canvas, x, y, w, h);
				}
				break;
			}
			case 203:
				break;
			case 204: // text label (shorts for params)
				// Field 15 is the string id; -1 means no label. Id 19 is drawn 26 pixels further
				// left.
				if ((labelId = rec[15]) != -1) {
					if (labelId == 19) {
						drawText(Game.getString(labelId), rec, -26, 0, -1);
					} else {
						drawText(Game.getString(labelId), rec, 0, 0, -1);
					}
				}
				break;
			case 205: // sprite entry (shorts for params)
				drawEntry(row, rec, index, 0, 0);
				break;
			case 206:
				break;
			case 207:
				break;
			case 208: // item list
				// The item list draws only after startLoad has set active and activeRow.
				if (!active) {
					break;
				}

				int[] itemIdsRef = itemIds;
				int activeRowRef = activeRow;
				int selectedRef = selected;
				int itemCountRef = itemCount;
				int selectedIdx = selectedRef;
				int rowIdx = activeRowRef;
				int[] itemIdsLocal = itemIdsRef;

				// Items before and after the window get their slot set back to the idle animation
				// (field 6 of their sprite record), so any select animation restarts when they
				// scroll back in.
				for (int i = 0; i < firstVisible; ++i) {
					if (slots[rowIdx][i << 1] != null) {
						slots[rowIdx][i << 1].setAnimation(itemRecords[rowIdx][(i << 1) + 1][6], -1);
					}
				}

				for (int i = firstVisible + visibleCount; i < itemCountRef; ++i) {
					if (slots[rowIdx][i << 1] != null) {
						slots[rowIdx][i << 1].setAnimation(itemRecords[rowIdx][(i << 1) + 1][6], -1);
					}
				}

				// The window shows at most itemCount entries. Indices wrap modulo itemCount, so
				// with itemCount 6, firstVisible 4 and visibleCount 3 the positions show items 4,
				// 5 and 0.
				int visibleLimit = itemCountRef < visibleCount ? itemCountRef : visibleCount;
				for (int i = 0; i < visibleLimit; ++i) {
					int modIdx = (firstVisible + i) % itemCount;
					int baseIdx = (i << 1);
					if (savedRecord[i << 1] != null) {
						short[] copy = new short[savedRecord[i << 1].length];
						for (int j = 0; j < copy.length; ++j) {
							copy[j] = savedRecord[i << 1][j];
						}

						// Rows 4, 5 and 23 place a sprite for every visible item; other rows place
						// only the selected item's sprite and draw widget 9 at that position's
						// sprite record as a cursor.
						if (rowIdx == 4 || rowIdx == 5 || rowIdx == 23) {
							placeSprite(rowIdx, copy, modIdx);
						} else if (selectedIdx == modIdx) {
							placeSprite(rowIdx, copy, modIdx);
							short cursorX = itemRecords[rowIdx][baseIdx + 1][2];
							short cursorY = itemRecords[rowIdx][baseIdx + 1][3];
							Game.widgets[9].draw(Gfx.canvas, 0, cursorX, cursorY, 0);
						}
					}
				}

				for (int i = 0; i < visibleLimit; ++i) {
					int modIdx = (firstVisible + i) % itemCount;
					int rawIdxSaved = (i << 1);
					int rawIdxRecord = (i << 1) + 1;
					int rawIdxItem = (modIdx << 1) + 1;

					if (savedRecord[rawIdxSaved] == null) {
						continue;
					}

					// Picks the text color from the item's own sprite record: field 15 when
					// selected, field 16 when its sign bit is set, field 14 otherwise; -1 keeps
					// the text record's own color.
					short initAnim;
					if (selectedIdx == modIdx) {
						initAnim = itemRecords[rowIdx][rawIdxItem][15];
					} else if ((itemIdsLocal[modIdx] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
						initAnim = itemRecords[rowIdx][rawIdxItem][16];
					} else {
						initAnim = itemRecords[rowIdx][rawIdxItem][14];
					}

					short[] copy = new short[savedRecord[rawIdxSaved].length];
					for (int j = 0; j < copy.length; ++j) {
						copy[j] = savedRecord[rawIdxSaved][j];
					}

					if (focusIndex != modIdx) {
						short[] textCopy = new short[savedRecord[rawIdxRecord].length];
						for (int j = 0; j < textCopy.length; ++j) {
							textCopy[j] = savedRecord[rawIdxRecord][j];
						}

						if (initAnim > -1) {
							textCopy[8] = initAnim;
						}

						// 268435455 is 0x0FFFFFFF, so the sign-bit marker is stripped before the
						// id is used as a string id.
						String text = Game.getString(itemIdsLocal[modIdx] & 268435455);
						// For these row and id pairs the label is chosen from two strings by a
						// Game flag, not taken from the id.
						if (rowIdx == 22 && (itemIdsLocal[modIdx] & 268435455) == 183) {
							text = Game.useAltA ? Game.getString(223) : Game.getString(224);
						} else if (rowIdx == 22 && (itemIdsLocal[modIdx] & 268435455) == 184) {
							text = Game.useAltB ? Game.getString(221) : Game.getString(222);
						}

						if (rowIdx == 19 && (itemIdsLocal[modIdx] & 268435455) == 47) {
							text = Game.useAltC ? Game.getString(219) : Game.getString(220);
						}

						// Ids 44 and 45 follow their slot's current animation. The width that
						// sprite's measure returns for the current frame is added to the text x,
						// so the label moves with the animation.
						if ((itemIdsLocal[modIdx] & 268435455) == 44
								|| (itemIdsLocal[modIdx] & 268435455) == 45) {
							short spriteId = copy[5];
							int slotIdx = modIdx << 1;
							int animFrameIdx = sprites[spriteId].measure(slots[rowIdx][slotIdx].getAnimId(),
									slots[rowIdx][slotIdx].getFrameIndex());

							if ((itemIdsLocal[modIdx] & 268435455) == 44) {
								int id = slots[rowIdx][slotIdx].getAnimId();
								if (id == 29) {
									if (!Game.hidden) {
										Device.drawIcon(Gfx.canvas, Game.icons[0],
												textCopy[2] - 20 + animFrameIdx, textCopy[3] + (textCopy[6] >> 1));
									}
								} else if (id == 31) {
									// Animation 31 on id 44 scrolls text wider than 155 pixels as
									// a marquee inside a fixed clip. It waits 30 calls, then moves
									// one pixel per call and restarts once the offset reaches
									// panelHeight - 140; with panelHeight 200 that happens at
									// offset 60.
									short boxId = textCopy[7];
									textBoxes[boxId].setText(text.toUpperCase());
									if (Sprite.panelHeight > 155) {
										Gfx.setClip(85, 288, 155, 24);
										if (scrollTicks >= 30) {
											++scrollOffset;
										} else {
											++scrollTicks;
										}
										drawText(text.toUpperCase(), textCopy, -scrollOffset + animFrameIdx, 0, 3);
										if (scrollOffset >= Sprite.panelHeight - 155 + 15) {
											scrollOffset = 0;
											scrollTicks = 0;
										}
										// Restores a full 240x320 clip, not the clip that was set
										// before.
										Gfx.setClip(0, 0, 240, 320);
									} else {
										drawText(text.toUpperCase(), textCopy, animFrameIdx, 0, 3);
									}
								} else {
									scrollOffset = 0;
									drawText(text.toUpperCase(), textCopy, animFrameIdx, 0, 3);
								}
							} else if ((itemIdsLocal[modIdx] & 268435455) == 45) {
								int id = slots[rowIdx][slotIdx].getAnimId();
								// Animation 35 draws no label at all for id 45.
								if (id != 35) {
									if (id == 37) {
										short boxId = textCopy[7];
										textBoxes[boxId].setText(text.toUpperCase());
										drawText(text.toUpperCase(), textCopy, animFrameIdx, 0, 3);
									} else {
										scrollOffset = 0;
										drawText(text.toUpperCase(), textCopy, animFrameIdx, 0, 3);
									}
								}
							}
						} else if (Game.screenMode == 13) {
							// Screen mode 13 moves list text down 28 pixels, as placeSprite does
							// for the sprites.
							drawText(text.toUpperCase(), textCopy, 0, 28, initAnim);
						} else {
							drawText(text.toUpperCase(), textCopy, 0, 0, initAnim);
						}

						// Entries with the sign bit set also get frame 44 of widget 14, 15 pixels
						// below the text origin.
						if ((itemIdsLocal[modIdx] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
							Game.widgets[14].drawFrame(Gfx.canvas, 44, textCopy[2], textCopy[3] + 15, 0);
						}
					}
				}
				break;
		}
	}

	/**
	 * Reads sprite id, idle, select and follow-up animations from fields 5 to 8, and x and y from
	 * fields 2 and 3. The slot is created on first use, then stepped, positioned and updated on
	 * every call.
	 */
	private static void placeSprite(int row, short[] rec, int itemIndex) {

		short spriteId = rec[5];
		short idleAnim = rec[6];
		short selectAnim = rec[7];
		short loopAnim = rec[8];
		short x = rec[2];
		short y = rec[3];
		Sprite sprite = sprites[spriteId];
		int slotIdx = itemIndex << 1;
		if (sprite == null) {
			return;
		}

		if (slots[row][slotIdx] == null) {
			slots[row][slotIdx] = new Slot();
			slots[row][slotIdx].bind(sprite);
			slots[row][slotIdx].setAnimation(idleAnim, toScrollStep(-1));
		}

		// The selected item goes from idle to the select animation, then to the follow-up
		// animation once isLooping reports true for the select animation. An unselected item
		// returns to idle.
		if (selected == itemIndex) {
			if (selectAnim >= 0 && slots[row][slotIdx].getAnimId() == idleAnim) {
				slots[row][slotIdx].setAnimation(selectAnim, 1);
			} else if (loopAnim >= 0 && slots[row][slotIdx].getAnimId() == selectAnim
					&& slots[row][slotIdx].isLooping()) {
				slots[row][slotIdx].setAnimation(loopAnim, 1);
			}
		} else {
			slots[row][slotIdx].setAnimation(idleAnim, -1);
		}

		slots[row][slotIdx].setTime(Gfx.frameTick);
		if (Game.screenMode == 13) {
			slots[row][slotIdx].setPos(x, y + 28);
		} else {
			slots[row][slotIdx].setPos(x, y);
		}

		slots[row][slotIdx].update();
	}

	/**
	 * Record 0 of a row is its header sprite; startLoad treats the records after it as sprite/text
	 * pairs.
	 */
	static final void drawHeader(int row) {
		drawEntry(row, itemRecords[row][0], 0, 0, 0);
	}

	/**
	 * Draws a sprite record, either directly or through the slot at the given index.
	 */
	private static void drawEntry(int row, short[] rec, int slotIndex, int ignoredX, int ignoredY) {

		// Fields 5, 6, 7 and 17 are sprite, animation, slot animation and slot mode; fields 14 to
		// 16 give a depth and a shift that produce an offset added to x and y.
		short spriteId = rec[5];
		short anim = rec[6];
		short slotAnim = rec[7];
		short slotMode = rec[17];
		short depth = rec[14];
		short shiftX = rec[15];
		short shiftY = rec[16];
		Sprite sprite;
		if ((sprite = sprites[spriteId]) == null) {
			return;
		}

		// The offset comes from depth: step = (400 - depth) * 50 / 1000. Depth 0 gives step 20,
		// tail 20 and total 210, so shiftX 100 yields -5 + 100*190/210 = 85; depth 400 gives step
		// 0 and an offset of just -5.
		int distance = 400 - depth;
		int baseX = -(shiftX * 5) / 100;
		int baseY = -(shiftY * 5) / 100;
		int step;
		int total;
		int tail;
		int n;
		int partX;
		int partY;
		int offsetX;
		int offsetY;
		if (distance * 50 / 1000 >= 0) {
			step = distance * 50 / 1000;
			total = 0;
			tail = 0;

			for (n = 1; n <= 20; ++n) {
				total += n;
				if (n >= step) {
					tail += n;
				}
			}

			partX = shiftX * (total - tail) / total;
			partY = shiftY * (total - tail) / total;
			offsetX = baseX + partX;
			offsetY = baseY + partY;
		} else {
			step = -(distance * 50 / 1000);
			total = 0;
			tail = 0;

			for (n = 1; n <= 5; ++n) {
				total += n;
				if (n >= step) {
					tail += n;
				}
			}

			offsetX = baseX * tail / total;
			offsetY = baseY * tail / total;
		}

		// The sprite's frame is restored before every return so a per-record frame override
		// does not leak into other draws.
		int savedFrame = sprite.getFrame();
		if (rec[9] == 1) {
			sprite.setFrame(rec[8]);
		}

		// With no animation and no slot mode the record draws nothing.
		if (anim < 0 && slotMode < 0) {
			sprite.setFrame(savedFrame);
			return;
		}

		// A slot is used when slot mode is set, unless an existing slot reports a negative
		// animation id; then the sprite is drawn directly with field 6.
		if (slotMode >= 0 && (slots[row][slotIndex] == null || slots[row][slotIndex].getAnimId() >= 0)) {
			if (slots[row][slotIndex] == null) {
				slots[row][slotIndex] = new Slot();
				slots[row][slotIndex].bind(sprite);
				slots[row][slotIndex].setAnimation(slotAnim, toScrollStep(anim));
			}

			slots[row][slotIndex].setAnimation(slotAnim, toScrollStep(anim));
			slots[row][slotIndex].setTime(Gfx.frameTick);
			slots[row][slotIndex].setPos(rec[2] + offsetX, rec[3] + offsetY);
			slots[row][slotIndex].update();
		} else {
			sprite.draw(Gfx.canvas, anim, rec[2] + offsetX, rec[3] + offsetY, 0);
		}

		sprite.setFrame(savedFrame);
	}

	/**
	 * Turns field 6 codes into the second setAnimation argument: -3 and -2 give 1, -1 gives -1,
	 * and every other value gives 0.
	 */
	private final static int toScrollStep(int loopStep) {
		switch (loopStep) {
			case -3:
			case -2:
				return 1;
			case -1:
				return -1;
			default:
				return 0;
		}
	}

	/**
	 * Record 1 of the row is the text record; color -1 keeps that record's own color from field 8.
	 */
	public static final void showLabel(int id, int row) {
		drawText(Game.getString(id), itemRecords[row][1], 0, 0, -1);
	}

	public static final void showUpperLabel(int id) {
		drawText(Game.getString(id).toUpperCase(), itemRecords[3][1], 0, 0, -1);
	}

	/**
	 * Text records give x, y, width and height in fields 2, 3, 5 and 6, box choice in 7, color in
	 * 8, horizontal and vertical alignment in 9 and 10, and depth and shift in 12 to 14. The
	 * offset math matches drawEntry's.
	 */
	private static final void drawText(String text, short[] rec, int x, int y, int color) {

		short animLoopVal = rec[12];
		short shiftX = rec[13];
		short shiftY = rec[14];
		int distance = 400 - animLoopVal;
		int baseX = -(shiftX * 5) / 100;
		int baseY = -(shiftY * 5) / 100;
		int drawX;
		int drawY;
		int tail;
		int n;
		int elementType;
		int partY;
		if (distance * 50 / 1000 >= 0) {
			drawX = distance * 50 / 1000;
			drawY = 0;
			tail = 0;

			for (n = 1; n <= 20; ++n) {
				drawY += n;
				if (n >= drawX) {
					tail += n;
				}
			}

			elementType = shiftX * (drawY - tail) / drawY;
			partY = shiftY * (drawY - tail) / drawY;
			x += baseX + elementType;
			y += baseY + partY;
		} else {
			drawX = -(distance * 50 / 1000);
			drawY = 0;
			tail = 0;

			for (n = 1; n <= 5; ++n) {
				drawY += n;
				if (n >= drawX) {
					tail += n;
				}
			}

			x += baseX * tail / drawY;
			y += baseY * tail / drawY;
		}

		short align = rec[9];
		// The current clip is saved here and restored on exit, because overflowing text narrows
		// the clip to its box.
		int clipX = Gfx.clipX();
		int clipY = Gfx.clipY();
		int clipW = Gfx.clipW();
		int clipH = Gfx.clipH();
		short flags = rec[7];
		int box = (flags == 0) ? 0 : 1;
		textBoxes[box].setText(text);

		int width;
		// After setText, the value Sprite.progress() returns is compared with the box width. Wider
		// text is left-aligned and scrolls back and forth: with 30 pixels of overflow, scrollPos
		// climbs by 2 to 40, then falls by 4 until it is at or below -10.
		if ((width = Sprite.progress()) > rec[5]) {
			align = 0;
			int over = width - rec[5];
			// scrollPos is shared by every overflowing text drawn, and resetScroll restarts it
			// whenever the selection moves.
			switch (scrollState) {
				case 0:
					scrollPos += scrollAccel;
					if (scrollPos >= over + 10) {
						scrollState = 1;
					}
					break;
				case 1:
					scrollPos -= scrollDecel;
					if (scrollPos <= -10) {
						scrollState = 0;
					}
					break;
			}

			x -= scrollPos;
			int clipOffset = Game.screenMode == 13 ? 28 : 0;
			Gfx.canvas.setClip(rec[2], rec[3] + clipOffset, rec[5], rec[6]);
		}

		int px = rec[2] + x;
		int py = rec[3] + y;
		short dw = rec[5];
		short dh = rec[6];
		short dAlign = rec[10];
		short dFlags = rec[7];
		int col = (color < 0) ? rec[8] : color;
		int align2 = 0;
		int py2 = 0;

		short xAlign = dFlags;
		short yAlign = align;
		short col2 = dAlign;
		short h2 = dh;
		short w2 = dw;
		int bottom = py;
		int right = px;
		String str = text;

		if (str != null && textBoxes != null) {
			int form = xAlign == 0 ? 0 : 1;

			// Vertical alignment 0, 1 and 2 sets flag 16, 2 or 32 and moves the anchor to the top,
			// middle or bottom of the box; other values leave the flag at 0 and the anchor y at 0.
			switch (col2) {
				case 0:
					align2 = 16;
					py2 = bottom;
					break;
				case 1:
					align2 = 2;
					py2 = bottom + (h2 >> 1);
					break;
				case 2:
					align2 = 32;
					py2 = bottom + h2;
			}

			int px2 = 0;
			// Horizontal alignment adds flag 4, 1 or 8 with the anchor at the left, center or
			// right; overflowing text was forced to 0 above.
			switch (yAlign) {
				case 0:
					align2 |= 4;
					px2 = right;
					break;
				case 1:
					align2 |= 1;
					px2 = right + (w2 >> 1);
					break;
				case 2:
					align2 |= 8;
					px2 = right + w2;
			}

			// A color of 0 or more is used as the text box frame only for this draw; the previous
			// frame is restored afterwards.
			int tf = textBoxes[form].getFrame();
			if (col >= 0) {
				textBoxes[form].setFrame(col);
			}

			if (str == null) {
				Gfx.setColor(16711680);
				Gfx.fillRect(px2, py2, w2, h2);
			} else {
				textBoxes[form].draw(Gfx.canvas, str, px2, py2, align2);
			}

			textBoxes[form].setFrame(tf);
		}

		Gfx.canvas.setClip(clipX, clipY, clipW, clipH);
	}

	/**
	 * Puts string 13 into the box chosen by record 0/1 of row 0 and reports whether it is wider
	 * than that record's width field.
	 */
	public static boolean isOverflowing(int row, int column) {

		boolean overflow = false;
		short flags = itemRecords[0][1][7];
		int box = flags == 0 ? 0 : 1;
		textBoxes[box].setText(Game.getString(13));
		if (Sprite.progress() > itemRecords[0][1][5]) {
			overflow = true;
		}

		return overflow;
	}

	/**
	 * Reads the shared 8-byte header and returns the offset just past it.
	 */
	private static int readHeader(byte[] data, int pos, short[] rec) {
		rec[0] = (short)(Gfx.readByte(data, pos) & 255);
		++pos;
		rec[1] = Gfx.readShort(data, pos);
		pos += 2;
		rec[2] = Gfx.readShort(data, pos);
		pos += 2;
		rec[3] = Gfx.readShort(data, pos);
		pos += 2;
		rec[4] = (short)(Gfx.readByte(data, pos) & 255);
		++pos;
		return pos;
	}

	/**
	 * A count of 9 writes the ids into the label fields of row 7's text records at indices 2, 4, 6
	 * and so on, with color 4. Any other count copies at most 20 ids into itemIds and passes the
	 * row argument to setWindow as the window size.
	 */
	public static void setItems(int count, int[] ids, int row) {

		int i;
		if (count == 9) {
			for (i = 0; i < ids.length; ++i) {
				itemRecords[7][(i << 1) + 2][15] = (short)ids[i];
				itemRecords[7][(i << 1) + 2][8] = 4;
			}
		} else {
			itemCount = ids.length;

			for (i = 0; i < itemCount; ++i) {
				itemIds[i] = ids[i];
			}

			setWindow(count, row);
		}
	}

	/**
	 * Starts from the page's stored selection, or 0 for a negative count, and falls back to 0 if
	 * that is past the end. If needed the window scrolls so the selection is the last visible row:
	 * window 5 and selected 7 give firstVisible 3.
	 */
	public static void setWindow(int count, int windowSize) {

		firstVisible = 0;
		visibleCount = windowSize;
		selected = count < 0 ? 0 : pageStarts[count];
		if (selected >= itemCount) {
			selected = 0;
		}

		if (selected > visibleCount - 1) {
			firstVisible = selected - (visibleCount - 1);
		}
	}

	/**
	 * Every entry equal to the id gets its sign bit set. With remove true, the first match and
	 * every later entry are overwritten by their successor, so [3, 7, 9] without 7 becomes [3, 9]
	 * and itemCount drops by one.
	 */
	public static void removeItem(int remCount, boolean remove) {

		int removed = 0;

		for (int i = 0; i < itemCount; ++i) {
			if (itemIds[i] == remCount) {
				itemIds[i] |= Integer.MIN_VALUE;
				if (remove) {
					removed = 1;
				}
			}

			if (removed != 0 && i + 1 < itemIds.length) {
				itemIds[i] = itemIds[i + 1];
			}
		}

		// Removal clamps the selection and moves the window the same way setWindow does.
		if (removed != 0) {
			--itemCount;
			if (selected >= itemCount) {
				selected = 0;
			}

			if (selected > visibleCount - 1) {
				firstVisible = selected - (visibleCount - 1);
			}
		}
	}

	public static final int currentItemId() {
		return itemIds[selected] & 268435455;
	}

	public static final void moveSelectionNoWrap() {
		moveSelection(false);
	}

	/**
	 * Does nothing while Game.busy is nonzero. Screen mode 6 moves through a grid with Nav tables;
	 * other modes step through the list, and both keys can act in one call.
	 */
	public static final void moveSelection(boolean wrap) {

		int selectedPersist = selected;
		int firstVisiblePersist = firstVisible;
		if (Game.busy != 0) {
			return;
		}

		if (Game.screenMode == 6) {
			if (Game.isKeyDown(1028) || Game.isKeyDown(4112)) {
				// Left-handed devices read rightMap instead of leftMap; column 0 or 1 depends on
				// the key pair, and -1 means no neighbour, so the selection stays.
				if (Device.isLeftHanded()) {
					selected = Nav.rightMap[selectedPersist][0];
				} else {
					selected = Nav.leftMap[selectedPersist][0];
				}

				resetScroll();
			}

			if (Game.isKeyDown(2304) || Game.isKeyDown(8256)) {
				if (Device.isLeftHanded()) {
					selected = Nav.rightMap[selectedPersist][1];
				} else {
					selected = Nav.leftMap[selectedPersist][1];
				}

				resetScroll();
			}

			if (selected == -1) {
				selected = selectedPersist;
			}
		} else {
			if (Game.isKeyDown(1028)) {
				// Steps up until it reaches an entry without the sign bit. Past the top without
				// wrap, both selection and window are restored; with wrap, 8 items and a window of
				// 5 give selected 7 and firstVisible 3.
				do {
					--selected;
					if (selected < firstVisible) {
						--firstVisible;
					}

					if (selected < 0) {
						if (!wrap) {
							selected = selectedPersist;
							firstVisible = firstVisiblePersist;
							break;
						}

						selected = itemCount - 1;
						firstVisible = itemCount - visibleCount;
						if (0 > firstVisible) {
							firstVisible = 0;
						}
					}
				} while ((itemIds[selected] & Integer.MIN_VALUE) == Integer.MIN_VALUE);

				resetScroll();
				Game.dirty = true;
			}

			if (Game.isKeyDown(2304)) {
				// Steps down the same way, skipping marked entries and wrapping to item 0 with the
				// window at the top.
				do {
					++selected;
					if (selected > firstVisible + visibleCount - 1) {
						++firstVisible;
					}

					if (selected == itemCount) {
						if (!wrap) {
							selected = selectedPersist;
							firstVisible = firstVisiblePersist;
							break;
						}

						selected = 0;
						firstVisible = 0;
					}
				} while ((itemIds[selected] & Integer.MIN_VALUE) == Integer.MIN_VALUE);

				resetScroll();
				Game.dirty = true;
			}
		}
	}

	/**
	 * Does nothing when the row starts with a type-206 record. Otherwise the row becomes the
	 * active list: record 0 is the header and records 2i+1 and 2i+2 form the sprite/text pair for
	 * position i.
	 */
	static void startLoad(int mode, int row, int flags) {

		if (itemRecordsRaw[row][0][0] != 206) {
			focusIndex = -1;
			active = true;
			activeRow = row;
			int pairCount = itemRecords[row].length / 2;
			int activeRowRef = activeRow;
			int[] ids = itemIds;
			int rowIdx = activeRowRef;
			int length = ids.length;
			// Twice itemIds' capacity, which is 40, so savedRecord and the slot array can hold a
			// pair for every possible item.
			int savedLength = length + ids.length;
			// Reuses the row's slot array unless it is missing or shorter than two slots per
			// item id.
			if (slots[rowIdx] == null || slots[rowIdx].length < savedLength) {
				slots[rowIdx] = new Slot[savedLength];
			}

			savedRecord = new short[savedLength][];

			for (int i = 0; i < pairCount; ++i) {
				int recIdx = (i << 1) + 1;
				// Stops at the first pair whose sprite record is null or whose text record would
				// be past the end of the row.
				if (recIdx + 1 >= itemRecords[row].length || itemRecords[row][recIdx] == null) {
					break;
				}

				savedRecord[i << 1] = itemRecords[row][recIdx];
				short[] spriteRec = itemRecords[row][recIdx];
				int slotIdx = i << 1;
				// Each position gets a fresh slot, replacing any animation left from an earlier
				// load, and starts on the idle animation when field 6 is not negative.
				slots[row][slotIdx] = new Slot(sprites[spriteRec[5]], 0, 0);
				if (spriteRec[6] > -1) {
					slots[row][slotIdx].setAnimation(spriteRec[6], -1);
				}

				short[] textRec = itemRecords[row][recIdx + 1];
				savedRecord[(i << 1) + 1] = textRec;
			}
		}
	}

	/**
	 * Fields 2 and 3 are the x and y that drawing uses.
	 */
	static short getRecordField2(int row, int index) {
		return itemRecords[row][index][2];
	}

	static short getRecordField3(int row, int index) {
		return itemRecords[row][index][3];
	}

	/**
	 * Restarts the back-and-forth text scroll moving forward from 0.
	 */
	private static void resetScroll() {
		scrollState = 0;
		scrollPos = 0;
	}
}
