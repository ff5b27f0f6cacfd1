/**
 * Parses packed layout records for up to 40 rows from resources into short arrays, then draws each
 * row's slots as filled or tinted rectangles, text labels, animated sprites or a scrollable
 * selection list. init must run first to allocate the shared arrays, and loadRow must run for a
 * row before drawRow, clearRow or startRow use it; sprite sheets and fonts come in through
 * setSprite and setFont. A list is prepared by load and setScroll, which fill entries and the
 * visible window, and by startRow, which binds the row's sprite and text slot pairs to
 * pendingSlots and actors; a type-208 slot in drawSlot then draws the visible lines. navigate and
 * removeEntry change selectedIndex and scrollTop, bit 31 of an entry marks it removed, and
 * drawText and resetScroll share one marquee offset for labels wider than their box.
 */
public final class SlotList {

    private static short[][][] slotData = null;  // copy of rawSlotData used for drawing
    /**
     * Parsed records per row, indexed [row][record][field]; fields 0–4 are the header read by
     * readSlotHeader and the rest depend on the type in field 0. startRow reads the type of record
     * 0 from here.
     */
    private static short[][][] rawSlotData = null;
    /**
     * Sprite sheets indexed by field 5 of sprite slots; a null entry makes placeActor and
     * drawEntry draw nothing for that slot.
     */
    private static TextRenderer[] sprites = null;
    /**
     * Two fonts: index 0 when a text slot's field 7 is 0, index 1 for any other value.
     */
    private static TextRenderer[] fonts = null;
    /**
     * Per visible line, references to the row's sprite slot at even positions and its text slot at
     * odd positions, set by startRow; drawSlot copies them before editing so slotData keeps its
     * values.
     */
    private static short[][] pendingSlots = null;
    /**
     * Animators per row; in a list row, position 2·n holds entry n's animator as placed by
     * placeActor, while drawEntry uses the slot index itself.
     */
    public static Animator[][] actors = null;
    /**
     * Entry index whose label drawSlot skips; startRow sets it to -1 so every label is drawn.
     */
    private static int focusSlot = -1;
    /**
     * Row whose list a type-208 slot draws, set by startRow.
     */
    private static int currentTable = -1;
    private static int currentColumn = -1;
    /**
     * Set by startRow; until then a type-208 slot draws nothing.
     */
    private static boolean loaded = false;
    /**
     * Drives only the entry-44 label marquee in drawSlot, apart from scrollPos, which drawText
     * uses.
     */
    private static int scrollOffset = 0;   // horizontal scroll pixels
    private static int scrollStep = 0;     // frames waited before scrolling starts
    /**
     * Indexed by the list id given to setScroll, so a non-negative id must be below 10.
     */
    public static int[] savedIndices = new int[10];  // initial selection per list, read by setScroll
    /**
     * List entries: the low 28 bits are a text id and bit 31 marks an entry removed by
     * removeEntry. Holds at most 20 values, so load accepts at most 20 ids.
     */
    public static int[] entries = new int[20];
    /**
     * Index into entries of the highlighted entry.
     */
    public static int selectedIndex;
    public static int scrollTop;
    /**
     * Number of valid values at the start of entries.
     */
    public static int entryCount;
    /**
     * Lines in the window, set by setScroll.
     */
    private static int visibleCount;
    // marquee speeds: forward by scrollSpeedUp, back by scrollSpeedDown
    private static int scrollSpeedUp = 2;   // pixels per frame while scrolling forward
    private static int scrollSpeedDown = 4; // pixels per frame while scrolling back
    private static int scrollPhase = 0; // 0 = scrolling forward, 1 = scrolling back
    /**
     * Shared by every overflowing label drawText draws; each such call moves it, so two long
     * labels in one frame advance it twice.
     */
    private static int scrollPos = 0;     // current scroll offset

    /**
     * Allocates the shared arrays and clears loaded, so every row reads as unloaded; must run
     * before setSprite, setFont or loadRow. Each actor row starts with 24 positions, which
     * startRow enlarges to 40 for list rows.
     */
    static final void init() {
        slotData = new short[40][][];
        rawSlotData = new short[40][][];
        for (int i = 0; i < 40; i++) {
            slotData[i] = null;
            rawSlotData[i] = null;
        }
        sprites = new TextRenderer[11];
        fonts = new TextRenderer[2];
        pendingSlots = null;
        actors = new Animator[24][];
        for (int i = 0; i < 24; i++) {
            actors[i] = new Animator[24];
        }
        loaded = false;
    }

    /**
     * Stores a sprite sheet at index i (0–10); calls before init are ignored.
     */
    public static final void setSprite(int i, TextRenderer renderer) {
        if (sprites == null) {
            return;
        }
        sprites[i] = renderer;
    }

    /**
     * Stores font 0 or 1; unlike setSprite it needs init to have run.
     */
    public static final void setFont(int i, TextRenderer renderer) {
        fonts[i] = renderer;
    }

    /**
     * Drops the animators of row i so drawEntry and placeActor create fresh ones on their next
     * call, over the same slot count drawRow draws.
     */
    public static final void clearRow(int i) {
        int slotCount = slotData[i].length;
        // Row 4 leaves its last two slots alone when every entry fits in the window; e.g. 10
        // slots, 3 entries and 5 lines clear positions 0–7.
        if (4 != i || entryCount > visibleCount) {
        } else {
            slotCount -= 2;
        }
        for (int j = 0; j < slotCount; j++) {
            actors[i][j] = null;
        }
    }

    /**
     * Calls reset on sprite sheet i and forgets it; a missing array or entry is ignored.
     */
    public static final void releaseSprite(int i) {
        if (sprites == null || sprites[i] == null) {
            return;
        }
        sprites[i].reset();
        sprites[i] = null;
    }

    // Parse the row's resource data into rawSlotData, then copy each record into slotData.
    public static final void loadRow(int i) {
        // Two passes: the first only counts records so the arrays can be sized, the second decodes
        // them.
        int byteCode = 0;
        int size = 0;
        byte[] data = MathUtil.loadResource(i);
        // Each record is an 8-byte header plus a payload whose byte count depends on the type
        // byte; e.g. a type-201 record at offset 0 ends at 8 + 9 = 17. Unknown types carry no
        // payload.
        for (int cp = 0; cp < data.length; cp += 8 + size) {
            // Counts records, not bytes.
            byteCode++;
            switch ((MathUtil.readByte(data, cp) & 0xFF)) {
                case 201:
                    size = 9;
                    break;

                case 202:
                    size = 10;
                    break;

                case 203:
                    size = 14;
                    break;

                case 204:
                    size = 17;
                    break;

                case 205:
                    size = 18;
                    break;

                case 206:
                    size = 12;
                    break;

                case 207:
                    size = 13;
                    break;

                case 208:
                    size = 1;
                    break;

                default:
                    size = 0;
                    break;
            }
        }

        // Second pass restarts at byte 0; each case reads exactly the bytes counted for its type
        // in the first pass, so cp stays on record boundaries.
        int cp = 0;
        rawSlotData[i] = new short[byteCode][];
        slotData[i] = new short[byteCode][];
        for (int eid = 0; eid < byteCode; eid++) {
            int type = MathUtil.readByte(data, cp) & 255;
            // Record length in shorts: five header fields plus slotSize(type) payload fields, one
            // per value read below; e.g. type 201 reads two shorts and five bytes into fields
            // 5–11, twelve fields in all.
            int dataSize = 5 + slotSize(type);
            rawSlotData[i][eid] = new short[dataSize];
            switch (type) {
                case 201:
                    // Header fields 0–4 take 8 bytes; cp then points at the payload.
                    cp = readSlotHeader(data, cp, rawSlotData[i][eid]);

                    // drawSlot reads fields 5 and 6 as width and height and 7–9 as the red, green
                    // and blue of the fill.
                    rawSlotData[i][eid][5] = (short) (MathUtil.readShort(data, cp));
                    cp += 2;

                    rawSlotData[i][eid][6] = (short) (MathUtil.readShort(data, cp));
                    cp += 2;

                    rawSlotData[i][eid][7] = (short) (MathUtil.readByte(data, cp) & 255);
                    cp++;

                    rawSlotData[i][eid][8] = (short) (MathUtil.readByte(data, cp) & 255);
                    cp++;

                    rawSlotData[i][eid][9] = (short) (MathUtil.readByte(data, cp) & 255);
                    cp++;

                    rawSlotData[i][eid][10] = (short) (MathUtil.readByte(data, cp) & 255);
                    cp++;

                    rawSlotData[i][eid][11] = (short) (MathUtil.readByte(data, cp) & 255);
                    cp++;
                    break;

                case 202:
                    cp = readSlotHeader(data, cp, rawSlotData[i][eid]);

                    // drawSlot reads fields 5–6 as the size, 7 as alpha and 8–10 as the colour.
                    rawSlotData[i][eid][5] = (short) (MathUtil.readShort(data, cp));
                    cp += 2;

                    rawSlotData[i][eid][6] = (short) (MathUtil.readShort(data, cp));
                    cp += 2;

                    rawSlotData[i][eid][7] = (short) (MathUtil.readByte(data, cp) & 255);
                    cp++;

                    rawSlotData[i][eid][8] = (short) (MathUtil.readByte(data, cp) & 255);
                    cp++;

                    rawSlotData[i][eid][9] = (short) (MathUtil.readByte(data, cp) & 255);
                    cp++;

                    rawSlotData[i][eid][10] = (short) (MathUtil.readByte(data, cp) & 255);
                    cp++;

                    rawSlotData[i][eid][11] = (short) (MathUtil.readByte(data, cp) & 255);
                    cp++;

                    rawSlotData[i][eid][12] = (short) (MathUtil.readByte(data, cp) & 255);
                    cp++;
                    break;

                // Type 203 is stored but drawSlot draws nothing for it.
                case 203:
                    cp = readSlotHeader(data, cp, rawSlotData[i][eid]);

                    rawSlotData[i][eid][5] = (short) (MathUtil.readShort(data, cp));
                    cp += 2;

                    rawSlotData[i][eid][6] = (short) (MathUtil.readShort(data, cp));
                    cp += 2;

                    rawSlotData[i][eid][7] = (short) (MathUtil.readByte(data, cp) & 255);
                    cp++;

                    rawSlotData[i][eid][8] = (short) (MathUtil.readByte(data, cp) & 255);
                    cp++;

                    rawSlotData[i][eid][9] = (short) (MathUtil.readByte(data, cp) & 255);
                    cp++;

                    rawSlotData[i][eid][10] = (short) (MathUtil.readByte(data, cp) & 255);
                    cp++;

                    rawSlotData[i][eid][11] = (short) (MathUtil.readByte(data, cp) & 255);
                    cp++;

                    rawSlotData[i][eid][12] = (short) (MathUtil.readByte(data, cp) & 255);
                    cp++;

                    rawSlotData[i][eid][13] = (short) (MathUtil.readByte(data, cp) & 255);
                    cp++;

                    rawSlotData[i][eid][14] = (short) (MathUtil.readByte(data, cp) & 255);
                    cp++;

                    rawSlotData[i][eid][15] = (short) (MathUtil.readByte(data, cp) & 255);
                    cp++;

                    rawSlotData[i][eid][16] = (short) (MathUtil.readByte(data, cp) & 255);
                    cp++;
                    break;

                // Text record as drawText reads it: 5 width, 6 height, 7 font choice, 8 font
                // state, 9 horizontal and 10 vertical alignment, 12–14 the slide inputs; drawSlot
                // takes the text id from field 15.
                case 204:
                    cp = readSlotHeader(data, cp, rawSlotData[i][eid]);

                    rawSlotData[i][eid][5] = (short) (MathUtil.readShort(data, cp));
                    cp += 2;

                    rawSlotData[i][eid][6] = (short) (MathUtil.readShort(data, cp));
                    cp += 2;

                    rawSlotData[i][eid][7] = (short) (MathUtil.readByte(data, cp) & 255);
                    cp++;

                    rawSlotData[i][eid][8] = (short) (MathUtil.readByte(data, cp) & 255);
                    cp++;

                    rawSlotData[i][eid][9] = (short) (MathUtil.readByte(data, cp) & 255);
                    cp++;

                    rawSlotData[i][eid][10] = (short) (MathUtil.readByte(data, cp) & 255);
                    cp++;

                    rawSlotData[i][eid][11] = (short) (MathUtil.readByte(data, cp) & 255);
                    cp++;

                    rawSlotData[i][eid][12] = (short) (MathUtil.readShort(data, cp));
                    cp += 2;

                    rawSlotData[i][eid][13] = (short) (MathUtil.readShort(data, cp));
                    cp += 2;

                    rawSlotData[i][eid][14] = (short) (MathUtil.readShort(data, cp));
                    cp += 2;

                    rawSlotData[i][eid][15] = (short) (MathUtil.readShort(data, cp));
                    cp += 2;
                    break;

                // Sprite record: bytes go to fields 5–12, and field 6 is stored without the 0–255
                // mask the other bytes get; shorts fill 13–17. drawEntry reads 14–16 as slide
                // inputs and 17 as the animator switch, while the list code reads 6–8 and 14–16 in
                // other roles.
                case 205:
                    cp = readSlotHeader(data, cp, rawSlotData[i][eid]);

                    rawSlotData[i][eid][5] = (short) (MathUtil.readByte(data, cp) & 255);
                    cp++;

                    rawSlotData[i][eid][6] = (short) (MathUtil.readByte(data, cp));
                    cp++;

                    rawSlotData[i][eid][7] = (short) (MathUtil.readByte(data, cp) & 255);
                    cp++;

                    rawSlotData[i][eid][8] = (short) (MathUtil.readByte(data, cp) & 255);
                    cp++;

                    rawSlotData[i][eid][9] = (short) (MathUtil.readByte(data, cp) & 255);
                    cp++;

                    rawSlotData[i][eid][10] = (short) (MathUtil.readByte(data, cp) & 255);
                    cp++;

                    rawSlotData[i][eid][11] = (short) (MathUtil.readByte(data, cp) & 255);
                    cp++;

                    rawSlotData[i][eid][12] = (short) (MathUtil.readByte(data, cp) & 255);
                    cp++;

                    rawSlotData[i][eid][13] = (short) (MathUtil.readShort(data, cp));
                    cp += 2;

                    rawSlotData[i][eid][14] = (short) (MathUtil.readShort(data, cp));
                    cp += 2;

                    rawSlotData[i][eid][15] = (short) (MathUtil.readShort(data, cp));
                    cp += 2;

                    rawSlotData[i][eid][16] = (short) (MathUtil.readShort(data, cp));
                    cp += 2;

                    rawSlotData[i][eid][17] = (short) (MathUtil.readShort(data, cp));
                    cp += 2;
                    break;

                // Type 206 is stored but drawn as nothing; startRow skips a row whose first record
                // has this type.
                case 206:
                    cp = readSlotHeader(data, cp, rawSlotData[i][eid]);

                    rawSlotData[i][eid][5] = (short) (MathUtil.readByte(data, cp) & 255);
                    cp++;

                    rawSlotData[i][eid][6] = (short) (MathUtil.readShort(data, cp));
                    cp += 2;

                    rawSlotData[i][eid][7] = (short) (MathUtil.readShort(data, cp));
                    cp += 2;

                    rawSlotData[i][eid][8] = (short) (MathUtil.readByte(data, cp) & 255);
                    cp++;

                    rawSlotData[i][eid][9] = (short) (MathUtil.readByte(data, cp) & 255);
                    cp++;

                    rawSlotData[i][eid][10] = (short) (MathUtil.readByte(data, cp) & 255);
                    cp++;

                    rawSlotData[i][eid][11] = (short) (MathUtil.readByte(data, cp) & 255);
                    cp++;

                    rawSlotData[i][eid][12] = (short) (MathUtil.readByte(data, cp) & 255);
                    cp++;

                    rawSlotData[i][eid][13] = (short) (MathUtil.readByte(data, cp) & 255);
                    cp++;

                    rawSlotData[i][eid][14] = (short) (MathUtil.readByte(data, cp) & 255);
                    cp++;
                    break;

                // All thirteen payload bytes are stored without the 0–255 mask.
                case 207:
                    cp = readSlotHeader(data, cp, rawSlotData[i][eid]);

                    rawSlotData[i][eid][5] = (short) (MathUtil.readByte(data, cp));
                    cp++;

                    rawSlotData[i][eid][6] = (short) (MathUtil.readByte(data, cp));
                    cp++;

                    rawSlotData[i][eid][7] = (short) (MathUtil.readByte(data, cp));
                    cp++;

                    rawSlotData[i][eid][8] = (short) (MathUtil.readByte(data, cp));
                    cp++;

                    rawSlotData[i][eid][9] = (short) (MathUtil.readByte(data, cp));
                    cp++;

                    rawSlotData[i][eid][10] = (short) (MathUtil.readByte(data, cp));
                    cp++;

                    rawSlotData[i][eid][11] = (short) (MathUtil.readByte(data, cp));
                    cp++;

                    rawSlotData[i][eid][12] = (short) (MathUtil.readByte(data, cp));
                    cp++;

                    rawSlotData[i][eid][13] = (short) (MathUtil.readByte(data, cp));
                    cp++;

                    rawSlotData[i][eid][14] = (short) (MathUtil.readByte(data, cp));
                    cp++;

                    rawSlotData[i][eid][15] = (short) (MathUtil.readByte(data, cp));
                    cp++;

                    rawSlotData[i][eid][16] = (short) (MathUtil.readByte(data, cp));
                    cp++;

                    rawSlotData[i][eid][17] = (short) (MathUtil.readByte(data, cp));
                    cp++;
                    break;

                // One payload byte; drawSlot draws the selection list for this type.
                case 208:
                    cp = readSlotHeader(data, cp, rawSlotData[i][eid]);

                    rawSlotData[i][eid][5] = (short) (MathUtil.readByte(data, cp) & 255);
                    cp++;
                    break;

                // Unknown types keep just the five header fields.
                default:
                    cp = readSlotHeader(data, cp, rawSlotData[i][eid]);
                    break;
            }
        }
        // Each record is copied into a separate slotData array, so the drawing copy and
        // rawSlotData do not share storage.
        for (int eid = rawSlotData[i].length - 1; eid >= 0; eid--) {
            int type = rawSlotData[i][eid][0];
            int dataSize = 5 + slotSize(type);
            slotData[i][eid] = new short[dataSize];
            for (int field = dataSize - 1; field >= 0; field--) {
                slotData[i][eid][field] = rawSlotData[i][eid][field];
            }
        }
    }

    /**
     * Payload field count per type, one per value loadRow reads after the header; it differs from
     * the byte sizes of the first pass because shorts take two bytes, e.g. type 204 reads six
     * shorts and five bytes, 11 fields from 17 bytes.
     */
    private static int slotSize(int type) {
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
     * Draws row i in array order, so later slots paint over earlier ones; row 4 skips its last two
     * slots when the whole list fits, as clearRow does.
     */
    static void drawRow(final int i) {
        int slotCount = slotData[i].length;
        if (4 != i || entryCount > visibleCount) {
        } else {
            slotCount -= 2;
        }
        for (int j = 0; j < slotCount; j++) {
            drawSlot(i, j);
        }
    }

    /**
     * Dispatches on the type in field 0; header fields 2 and 3 give the position.
     */
    static void drawSlot(final int i, final int slot) {
        if (slotData[i][slot] == null) {
            return;
        }
        short[] ch = slotData[i][slot];
        int s = 0;
        int nLeft = 0;
        switch (ch[0]) {
            case 201:
                s = ch[2];
                nLeft = ch[3];
                int width = ch[5];
                int height = ch[6];
                // Packs fields 7–9 into 0xRRGGBB; e.g. 255, 128 and 0 give 0xFF8000.
                int color = (ch[7] & 255) << 16 | (ch[8] & 255) << 8 | ch[9] & 255;
                MathUtil.setColor(color);
                MathUtil.fillRect(s, nLeft, width, height);
                break;
            case 202:
                s = ch[2];
                nLeft = ch[3];
                width = ch[5];
                height = ch[6];
                int cr = ch[8] & 255;
                int cg = ch[9] & 255;
                int cb = ch[10] & 255;
                int alpha = ch[7] & 255;
                // Alpha goes in the top byte: alpha 0 draws nothing, 255 outlines the box in that
                // colour, and any other value goes through setAlpha and drawSprite.
                int ca = alpha << 24 | cr << 16 | cg << 8 | cb;
                switch (alpha) {
                    default:
                        MathUtil.setAlpha(ca);
                        MathUtil.drawSprite(MathUtil.graphics, s, nLeft, width, height);
                        break;
                    case 0:
                        break;
                    case 255:
                        MathUtil.setColor(ca);
                        MathUtil.drawRect(s, nLeft, width, height);
                        break;
                }
                break;
            case 203:
                break;
            case 204:
                // A text id of -1 means no label.
                int textId = ch[15];
                if (textId != -1) {
                    String str2 = World.getText(textId);
                    drawText(str2, ch, 0, 0, -1);
                }
                break;
            case 205:
                // The sprite slot uses the animator at its own slot index.
                drawEntry(i, ch, slot, 0, 0);
                break;
            case 206:
                break;
            case 207:
                break;
            case 208:
                // Depends on startRow having set currentTable and pendingSlots.
                if (loaded) {
                    int cssId_info = 0;
                    int table = currentTable;
                    int listCount = entryCount;
                    int[] tableItems = entries;
                    // Entries above and below the window go back to the idle animation in field 6
                    // of their sprite slot, so an entry that scrolls out while highlighted shows
                    // idle when it returns.
                    for (int k = 0; k < scrollTop; k++) {
                        if (actors[table][k * 2] != null) {
                            cssId_info = slotData[table][k * 2 + 1][6];
                            actors[table][k * 2].play(cssId_info, -1);
                        }
                    }
                    for (int k = scrollTop + visibleCount; k < listCount; k++) {
                        if (actors[table][k * 2] != null) {
                            cssId_info = slotData[table][k * 2 + 1][6];
                            actors[table][k * 2].play(cssId_info, -1);
                        }
                    }
                    // Visible lines run over min(entryCount, visibleCount); line k shows entry
                    // (scrollTop + k) mod entryCount, e.g. scrollTop 3 with 5 entries and 4 lines
                    // shows entries 3, 4, 0 and 1.
                    for (int k = 0; k < ((listCount < visibleCount) ? listCount : visibleCount); k++) {
                        int index = (scrollTop + k) % entryCount;
                        if (pendingSlots[k * 2] != null) {
                            // Copied so placeActor gets its own array rather than the row's slot.
                            short[] items = new short[pendingSlots[k * 2].length];
                            for (int m = 0; m < items.length; m++) {
                                items[m] = pendingSlots[k * 2][m];
                            }
                            // Rows 4, 5 and 23 only place the entry's animator; any other row also
                            // plays animation 4 of World.menuAnim at the line's sprite slot
                            // position.
                            switch (table) {
                                case 4:
                                case 5:
                                case 23:
                                    placeActor(table, items, index);
                                    break;
                                default:
                                    placeActor(table, items, index);
                                    int x = slotData[table][k * 2 + 1][2];
                                    int y = slotData[table][k * 2 + 1][3];
                                    World.menuAnim.play(4, -1);
                                    World.menuAnim.setPosition(x, y);
                                    World.menuAnim.update();
                                    World.menuAnim.setTick(MathUtil.frameTick);
                                    break;
                            }
                        }
                    }
                    for (int k = 0; k < ((listCount < visibleCount) ? listCount : visibleCount); k++) {
                        int index = (scrollTop + k) % entryCount;
                        // pendingSlots is indexed by line, but slotPos indexes slotData by entry,
                        // so the label's font states come from the entry's own sprite slot.
                        int headerPos = 2 * k;
                        int textPos = 2 * k + 1;
                        int slotPos = index * 2 + 1;
                        if (pendingSlots[headerPos] != null) {
                            short headerAnim;
                            // Label font state: field 15 when selected, 16 when removed (bit 31),
                            // 14 otherwise; a value of -1 leaves the text slot's own field 8 in
                            // force.
                            if (selectedIndex == index) {
                                headerAnim = slotData[table][slotPos][15];
                            } else if ((tableItems[index] & (1 << 31)) == (1 << 31)) {
                                headerAnim = slotData[table][slotPos][16];
                            } else {
                                headerAnim = slotData[table][slotPos][14];
                            }
                            short[] headerSlot = new short[pendingSlots[headerPos].length];
                            for (int m = 0; m < headerSlot.length; m++) {
                                headerSlot[m] = pendingSlots[headerPos][m];
                            }
                            // The entry in focusSlot gets no label.
                            if (focusSlot != index) {
                                short[] textSlot = new short[pendingSlots[textPos].length];
                                for (int m = 0; m < textSlot.length; m++) {
                                    textSlot[m] = pendingSlots[textPos][m];
                                }
                                if (headerAnim > -1) {
                                    // Written into the copy, so the shared text slot keeps its
                                    // state.
                                    textSlot[8] = headerAnim;
                                }
                                // The low 28 bits of the entry give the text id.
                                String str3 = World.getText(tableItems[index] & 268435455);
                                // Entries 183 and 184 in table 22, and entry 47 in table 19, swap
                                // to one of two texts chosen by a World flag.
                                if (table == 22 && (tableItems[index] & 268435455) == 183) {
                                    if (World.hasKeyA) {
                                        str3 = World.getText(223);
                                    } else {
                                        str3 = World.getText(224);
                                    }
                                } else if (table == 22 && (tableItems[index] & 268435455) == 184) {
                                    if (World.hasKeyB) {
                                        str3 = World.getText(221);
                                    } else {
                                        str3 = World.getText(222);
                                    }
                                }
                                if (table == 19 && (tableItems[index] & 268435455) == 47) {
                                    if (World.hasLamp) {
                                        str3 = World.getText(219);
                                    } else {
                                        str3 = World.getText(220);
                                    }
                                }
                                // Labels of entries 44 and 45 move by the sprite's x offset for
                                // the animator's current animation and frame, so the text follows
                                // the sprite.
                                if ((tableItems[index] & 268435455) == 44 || (tableItems[index] & 268435455) == 45) {
                                    int spriteId_info = headerSlot[5];
                                    int actorPos = index * 2;
                                    int xOffset = sprites[spriteId_info].getOffsetX(actors[table][actorPos].currentAnim(), actors[table][actorPos].getFrame());

                                    if ((tableItems[index] & 268435455) == 44) {
                                        if (actors[table][actorPos].currentAnim() == 31) {
                                            short nTex = textSlot[7];
                                            fonts[nTex].setText(str3.toUpperCase());
                                            // Labels wider than 315 pixels scroll inside a 315×24
                                            // window at (85, 288): 30 frames of pause, then 1
                                            // pixel per frame until the offset reaches lineWidth −
                                            // 300, then back to 0; e.g. a width of 400 restarts
                                            // after 100 pixels.
                                            if (TextRenderer.lineWidth > 315) {
                                                MathUtil.setClip(85, 288, 315, 24);
                                                if (scrollStep >= 30) {
                                                    scrollOffset++;
                                                } else {
                                                    scrollStep++;
                                                }
                                                drawText(str3.toUpperCase(), textSlot, -scrollOffset + xOffset, 0, 3);
                                                if (scrollOffset >= TextRenderer.lineWidth - 315 + 15) {
                                                    scrollOffset = 0;
                                                    scrollStep = 0;
                                                }
                                                // Restores a fixed 400×240 clip, not the clip in
                                                // force before.
                                                MathUtil.setClip(0, 0, 400, 240);
                                            } else {
                                                drawText(str3.toUpperCase(), textSlot, xOffset, 0, 3);
                                            }
                                        } else if (actors[table][actorPos].currentAnim() == 29) {
                                            // Animation 29 shows icon 0 twenty pixels left of the
                                            // text box, vertically centred on it, in place of the
                                            // label, unless World.locked is set.
                                            if (!World.locked) {
                                                Util.drawImage(MathUtil.graphics, World.icons[0], textSlot[2] - 20 + xOffset, textSlot[3] + (textSlot[6] >> 1), 10);
                                            }
                                        } else {
                                            // Any other animation resets the marquee so the label
                                            // starts from the left next time.
                                            scrollOffset = 0;
                                            drawText(str3.toUpperCase(), textSlot, xOffset, 0, 3);
                                        }
                                    } else if ((tableItems[index] & 268435455) == 45) {
                                        // For entry 45, animation 37 draws the label at the sprite
                                        // offset, animation 35 draws none, and any other animation
                                        // resets scrollOffset and draws.
                                        if (actors[table][actorPos].currentAnim() == 37) {
                                            short nTex = textSlot[7];
                                            fonts[nTex].setText(str3.toUpperCase());
                                            drawText(str3.toUpperCase(), textSlot, xOffset, 0, 3);
                                        } else if (actors[table][actorPos].currentAnim() == 35) {
                                        } else {
                                            scrollOffset = 0;
                                            drawText(str3.toUpperCase(), textSlot, xOffset, 0, 3);
                                        }
                                    }
                                } else if (World.screenMode == 13) {
                                    // Screen mode 13 moves labels down 47 pixels, matching
                                    // placeActor.
                                    drawText(str3.toUpperCase(), textSlot, 0, 47, headerAnim);
                                } else {
                                    drawText(str3.toUpperCase(), textSlot, 0, 0, headerAnim);
                                }
                                // Removed entries get overlay 14 drawn 15 pixels below the top of
                                // the label box.
                                if ((tableItems[index] & (1 << 31)) == (1 << 31)) {
                                    World.overlays[14].drawOverlay(MathUtil.graphics, 44, 0, textSlot[2], textSlot[3] + 15, 0);
                                }
                            }
                        }
                    }
                }

                break;
        }
    }

    /**
     * Creates on first use, animates and positions the animator of entry index in row i from the
     * line's sprite slot ch: 5 sprite sheet, 6 idle, 7 selected and 8 blink animation, 2–3
     * position. Returns with no animator when the sprite sheet is missing.
     */
    private static void placeActor(final int i, final short[] ch, final int index) {
        short frameId_info = ch[5];
        short frameId_info_1 = ch[6];
        short frameId_info_2 = ch[7];
        short frameId_info_3 = ch[8];
        short offset_info = ch[2];
        short offset_info_1 = ch[3];
        TextRenderer s = sprites[frameId_info];
        if (s == null) {
            return;
        }
        if (actors[i][index * 2] == null) {
            actors[i][index * 2] = new Animator();
            actors[i][index * 2].bind(s);
            actors[i][index * 2].play(frameId_info_1, visibilityFlag(-1));
        }
        // The selected entry moves from idle to the selected animation and plays the blink
        // animation while World.input.isBlinkOn(); every other entry is held on idle.
        if (selectedIndex == index) {
            if (InputHandler.isPressing || selectedIndex != -1) {
                // Switching only from idle keeps the selected animation from restarting each
                // frame.
                if (frameId_info_2 >= 0 && actors[i][index * 2].currentAnim() == frameId_info_1) {
                    actors[i][index * 2].play(frameId_info_2, 1);
                }
                // Runs after the switch above, so when both apply the blink animation is the one
                // left playing.
                if (frameId_info_3 >= 0 && World.input.isBlinkOn()) {
                    actors[i][index * 2].play(frameId_info_3, 1);
                }
            }
        } else {
            actors[i][index * 2].play(frameId_info_1, -1);
        }
        actors[i][index * 2].setTick(MathUtil.frameTick);
        // Mode 13 shifts the sprite 47 pixels down, as drawSlot does for labels.
        if (World.screenMode == 13) {
            actors[i][index * 2].setPosition(offset_info, offset_info_1 + 47);
        } else {
            actors[i][index * 2].setPosition(offset_info, offset_info_1);
        }
        actors[i][index * 2].update();
    }

    /**
     * Draws slot 0 of row i as a sprite slot through drawEntry, with animator position 0 and no
     * extra offset.
     */
    static final void drawRowHeader(final int i, final int width_sum, final int height_sum, final int mode) {
        drawEntry(i, slotData[i][0], 0, 0, 0);
    }

    // Draws a sprite slot, either through its actor or as a single frame.
    private static void drawEntry(final int i, final short[] ch, final int slot, final int offsetX, final int offsetY) {
        // Fields: 5 sprite sheet, 6 frame, 7 animation, 8 a sheet state applied when 9 is 1, 17
        // selects animator drawing when non-negative, and 14–16 drive the slide offset.
        short spriteId = ch[5];
        short frameId = ch[6];
        short animId = ch[7];
        int rotateId = ch[17];
        int keyframe = ch[14];
        int animation_info = ch[15];
        int duration_info = ch[16];
        TextRenderer s = sprites[spriteId];
        if (s == null) {
            return;
        }
        // Slide-in offset derived from the slot's motion fields
        int moveX = 400 - keyframe;
        // Starting offsets are −1/20 of the slide amounts in fields 15 and 16, rounded toward
        // zero; step is (400 − field 14) / 20, also truncated toward zero.
        int moveStartX = -(animation_info * 5) / 100;
        int moveStartY = -(duration_info * 5) / 100;
        int x1;
        int y1;
        int step = moveX * 50 / 1000;
        // For step ≥ 0 the offset adds dx × (sum of frames 1 to step − 1, capped at 20) / 210;
        // e.g. field 14 = 200 and dx 100 give step 10, 100 × 45 / 210 = 21 and x1 = 16, while
        // field 14 = 400 gives −5 and −20 or less gives 95.
        if (step >= 0) {
            int frameSum = 0;
            int timerSum = 0;
            for (int frame = 1; frame <= 20; frame++) {
                frameSum += frame;
                if (frame >= step) {
                    timerSum += frame;
                }
            }
            x1 = offsetX + (moveStartX + animation_info * (frameSum - timerSum) / frameSum);
            y1 = offsetY + (moveStartY + duration_info * (frameSum - timerSum) / frameSum);
        } else {
            // For step < 0 (field 14 at 420 or more) the start offset shrinks to 0 over steps −1
            // to −6; e.g. field 14 = 460 gives step −3, and dx 100 gives −5 × 12 / 15 = −4.
            int frameSum = 0;
            int timerSum = 0;
            for (int frame = 1; frame <= 5; frame++) {
                frameSum += frame;
                if (frame >= -step) {
                    timerSum += frame;
                }
            }
            x1 = offsetX + moveStartX * timerSum / frameSum;
            y1 = offsetY + moveStartY * timerSum / frameSum;
        }
        // The sheet's state is saved here and restored on every exit, so field 8 affects only this
        // draw.
        int state_info = s.getState();
        if (ch[9] == 1) {
            s.setState(ch[8]);
        }
        // With no frame and no animator there is nothing to draw.
        if (frameId < 0 && rotateId < 0) {
            s.setState(state_info);
            return;
        }
        // An existing animator whose current animation is negative falls back to a direct draw of
        // the frame in field 6.
        if (rotateId >= 0 && (actors[i][slot] == null || actors[i][slot].currentAnim() >= 0)) {
            if (actors[i][slot] == null) {
                actors[i][slot] = new Animator();
                actors[i][slot].bind(s);
                // A new animator is bound to the sheet and started, then played again below like
                // an existing one.
                actors[i][slot].play(animId, visibilityFlag(frameId));
            }
            actors[i][slot].play(animId, visibilityFlag(frameId));
            actors[i][slot].setTick(MathUtil.frameTick);
            actors[i][slot].setPosition(ch[2] + x1, ch[3] + y1);
            actors[i][slot].update();
        } else {
            s.drawFrame(MathUtil.graphics, frameId, ch[2] + x1, ch[3] + y1, 0);
        }
        s.setState(state_info);
    }

    /**
     * Maps −3 and −2 to 1, −1 to −1 and every other value to 0, as the second argument to play.
     */
    private static final int visibilityFlag(final int i) {
        switch (i) {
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
     * Draws text id i in the box of slot 1 of the given row with that slot's own font state.
     */
    public static final void drawIconLabel(final int i, final int row, final int x, final int y, final int anchor) {
        String str = World.getText(i);
        drawText(str, slotData[row][1], 0, 0, -1);
    }

    /**
     * Draws text id i in capitals in the box of slot 1 of row 3.
     */
    public static final void drawUpperLabel(final int i, final int width_sum, final int x, final int y, final int anchor) {
        String str = World.getText(i).toUpperCase();
        drawText(str, slotData[3][1], 0, 0, -1);
    }

    /**
     * Draws str in text slot ch's box (x 2, y 3, width 5, height 6), shifted by rolling and
     * offsetY plus a slide offset, using font state fontState or, when that is negative, field 8.
     */
    private static final void drawText(final String str, final short[] ch, final int rolling, final int offsetY, final int fontState) {
        int nAniIn = ch[12];
        int nAniOut = ch[13];
        int nMoveType = ch[14];
        int drawPosOffsetX = 0;
        int drawPosOffsetY = 0;
        // Same slide formula as drawEntry, with fields 12–14 in place of 14–16.
        int nOffsetMoveX = 400 - nAniIn;
        int nMoveStartX = -(nAniOut * 5) / 100;
        int nMoveStartY = -(nMoveType * 5) / 100;
        nOffsetMoveX = nOffsetMoveX * 50 / 1000;
        if (nOffsetMoveX >= 0) {
            int nMoveFrame_sum = 0;
            int nTimer_sum = 0;
            for (int nFrame = 1; nFrame <= 20; nFrame++) {
                nMoveFrame_sum += nFrame;
                if (nFrame >= nOffsetMoveX) {
                    nTimer_sum += nFrame;
                }
            }
            drawPosOffsetX = rolling + (nMoveStartX + (nAniOut * (nMoveFrame_sum - nTimer_sum) / nMoveFrame_sum));
            drawPosOffsetY = offsetY + (nMoveStartY + (nMoveType * (nMoveFrame_sum - nTimer_sum) / nMoveFrame_sum));
        } else {
            int fadeFrame_sum = 0;
            int fadeTimer_sum = 0;
            for (int delta = 1; delta <= 5; delta++) {
                fadeFrame_sum += delta;
                if (delta >= -nOffsetMoveX) {
                    fadeTimer_sum += delta;
                }
            }
            drawPosOffsetX = rolling + nMoveStartX * fadeTimer_sum / fadeFrame_sum;
            drawPosOffsetY = offsetY + nMoveStartY * fadeTimer_sum / fadeFrame_sum;
        }

        // Horizontal alignment: 0 left, 1 centre, 2 right.
        int state_info = ch[9];

        // The clip is saved here and restored at the end whether or not it was narrowed.
        int clipX = MathUtil.clipX();
        int clipY = MathUtil.clipY();
        int clipW = MathUtil.clipW();
        int clipH = MathUtil.clipH();
        int fontId_info = ch[7] == 0 ? 0 : 1;

        final int maxWidth = ch[5];
        fonts[fontId_info].setText(str);
        // getTextLength is static, so it reports the width of the text just set on the font.
        int textLength = TextRenderer.getTextLength();

        // We can make the text scroll if it is larger than the layout area
        if (textLength > maxWidth) {
            // Overflowing text is forced to left alignment so the marquee starts at the box's left
            // edge.
            state_info = 0;
            int overflow = textLength - maxWidth;
            // Marquee: forward 2 pixels per call until overflow + 10, then back 4 per call until
            // −10 or below; e.g. overflow 50 goes from 0 to 60 in 30 calls, then back to −12 in
            // 18.
            switch (scrollPhase) {
                case 0:
                    if ((scrollPos += scrollSpeedUp) >= overflow + 10) {
                        scrollPhase = 1;
                    }
                    break;
                case 1:
                    if ((scrollPos -= scrollSpeedDown) <= -10) {
                        scrollPhase = 0;
                    }
                    break;
                default:
                    break;
            }
            // The clip matches the box, moved 47 pixels down in screen mode 13; drawY gets that
            // shift only through offsetY.
            drawPosOffsetX -= scrollPos;
            // Scroll the line in the layout area
            MathUtil.graphics.setClip(ch[2], ch[3] + (World.screenMode == 13 ? 47 : 0), ch[5], ch[6]);
        }

        int drawX = ch[2] + drawPosOffsetX;
        int drawY = ch[3] + drawPosOffsetY;
        short width = ch[5];
        short height = ch[6];
        short vAlign = ch[10];
        short fontFlag = ch[7];
        int state = fontState < 0 ? (int) ch[8] : fontState;
        if (str != null && fonts != null) {
            int anchor = 0;
            int anchorX = 0;
            int anchorY = 0;
            int font = fontFlag == 0 ? 0 : 1;
            // Vertical anchor: 16 at the top, 2 at the middle and 32 at the bottom of the box;
            // other values leave anchor and anchorY at 0.
            switch (vAlign) {
                case 0:
                    anchor = 16;
                    anchorY = drawY;
                    break;
                case 1:
                    anchor = 2;
                    anchorY = drawY + (height >> 1);
                    break;
                case 2:
                    anchor = 32;
                    anchorY = drawY + height;
                    break;
                default:
                    break;
            }
            // Horizontal anchor bits 4, 1 and 8 pair with the left edge, centre and right edge;
            // e.g. drawX 10, width 100 and centred alignment give anchorX 60.
            switch (state_info) {
                case 0:
                    anchor |= 4;
                    anchorX = drawX;
                    break;
                case 1:
                    anchor |= 1;
                    anchorX = drawX + (width >> 1);
                    break;
                case 2:
                    anchor |= 8;
                    anchorX = drawX + width;
                    break;
                default:
                    break;
            }
            // Font state is restored after drawing so the change stays local to this label.
            int savedState = fonts[font].getState();
            if (state >= 0) {
                fonts[font].setState(state);
            }
            if (str == null) {
                MathUtil.setColor(16711680);
                MathUtil.fillRect(anchorX, anchorY, width, height);
            } else {
                fonts[font].drawString(MathUtil.graphics, str, anchorX, anchorY, anchor);
            }
            fonts[font].setState(savedState);
        }

        MathUtil.graphics.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Returns true when text 13, set on the font chosen by row 0 slot 1, is wider than that slot's
     * width in field 5.
     */
    public static boolean isExpired(int i, int slot) {
        boolean scroll = false;
        int fontId_info = slotData[0][1][7] == 0 ? 0 : 1;

        fonts[fontId_info].setText(World.getText(13));
        if (TextRenderer.getTextLength() > slotData[0][1][5]) {
            scroll = true;
        }
        return scroll;
    }

    /**
     * Reads the 8-byte header into fields 0–4: an unsigned type byte, three shorts (the last two
     * are the x and y used in drawing) and an unsigned byte; returns pos + 8.
     */
    private static int readSlotHeader(byte[] buf, int pos, short[] slotData) {
        slotData[0] = (short) (MathUtil.readByte(buf, pos) & 255);
        pos++;
        slotData[1] = (short) MathUtil.readShort(buf, pos);
        pos += 2;
        slotData[2] = (short) MathUtil.readShort(buf, pos);
        pos += 2;
        slotData[3] = (short) MathUtil.readShort(buf, pos);
        pos += 2;
        slotData[4] = (short) (MathUtil.readByte(buf, pos) & 255);
        pos++;
        return pos;
    }

    /**
     * Copies ids into entries and sets the window; entries past ids.length keep their old values.
     */
    public static void load(int listId, int[] ids, int reset_cf_list) {
        entryCount = ids.length;
        for (int idx = 0; idx < entryCount; idx++) {
            entries[idx] = ids[idx];
        }
        // listId picks the saved selection, and the third argument becomes visibleCount.
        setScroll(listId, reset_cf_list);
    }

    /**
     * Selects savedIndices[cf_list] (0 for a negative id or an index past the end) and, if that is
     * below the window, scrolls so it is on the last line; e.g. 4 lines and selection 6 give
     * scrollTop 3.
     */
    public static void setScroll(int cf_list, int reset_cf_list) {
        scrollTop = 0;
        visibleCount = reset_cf_list;
        selectedIndex = cf_list < 0 ? 0 : savedIndices[cf_list];
        if (selectedIndex >= entryCount) {
            selectedIndex = 0;
        }
        if (selectedIndex > visibleCount - 1) {
            scrollTop = selectedIndex - (visibleCount - 1);
        }
    }

    /**
     * Marks every entry equal to cf_id with bit 31; the comparison includes bit 31, so an already
     * marked entry no longer matches. Without shift, entries stay in place and navigation skips
     * them; with shift, everything after the first match moves one place left.
     */
    public static void removeEntry(int cf_id, boolean shift) {
        boolean match = false;
        for (int cf_list = 0; cf_list < entryCount; cf_list++) {
            if (entries[cf_list] == cf_id) {
                entries[cf_list] = entries[cf_list] | 1 << 31;
                if (shift) {
                    match = true;
                }
            }
            // e.g. [A, B, C] with B removed and shift set gives [A, C, ...] and entryCount 2.
            if (match && cf_list + 1 < entries.length) {
                entries[cf_list] = entries[cf_list + 1];
            }
        }
        if (match) {
            // entryCount drops by one however many entries matched.
            entryCount--;
            if (selectedIndex >= entryCount) {
                selectedIndex = 0;
            }
            // Same window rule as setScroll.
            if (selectedIndex > visibleCount - 1) {
                scrollTop = selectedIndex - (visibleCount - 1);
            }
        }
    }

    /**
     * Text id of the selected entry, with bit 31 and the other top flag bits masked off.
     */
    public static final int selectedEntry() {

        return entries[selectedIndex] & 268435455;
    }

    /**
     * Calls navigate with wrap off, so the selection stops at either end.
     */
    public static final void moveSelection() {
        navigate(false);
    }

    /**
     * Moves the selection by the buttons held, in one of three ways chosen by World.screenMode;
     * does nothing while World.pauseState is non-zero.
     */
    public static final void navigate(boolean wrap) {
        int curIndex = selectedIndex;
        int curTop = scrollTop;

        if (World.pauseState != 0) {
            return;
        }

        // Mode 6: each of four button codes reads column 0–3 of the navigation table row for the
        // current index, the long table when Util.isSwapped(). Lookups use the index from before
        // the call, so with several buttons down the last one checked wins, and a table value of
        // −1 keeps the current index.
        if (World.screenMode == 6) {
            if (World.isButtonDown(1028)) {
                if (Util.isSwapped()) {
                    selectedIndex = NavigationTables.navTableLong[curIndex][0];
                } else {
                    selectedIndex = NavigationTables.navTable[curIndex][0];
                }
                resetScroll();
            }
            if (World.isButtonDown(2304)) {
                if (Util.isSwapped()) {
                    selectedIndex = NavigationTables.navTableLong[curIndex][1];
                } else {
                    selectedIndex = NavigationTables.navTable[curIndex][1];
                }
                resetScroll();
            }
            if (World.isButtonDown(4112)) {
                if (Util.isSwapped()) {
                    selectedIndex = NavigationTables.navTableLong[curIndex][2];
                } else {
                    selectedIndex = NavigationTables.navTable[curIndex][2];
                }
                resetScroll();
            }
            if (World.isButtonDown(8256)) {
                if (Util.isSwapped()) {
                    selectedIndex = NavigationTables.navTableLong[curIndex][3];
                } else {
                    selectedIndex = NavigationTables.navTable[curIndex][3];
                }
                resetScroll();
            }
            if (selectedIndex == -1) {
                selectedIndex = curIndex;
            }
        } else if (World.screenMode == 12) {
            // Scroll the list without moving the selection
            if (World.isButtonDown(1028)) {
                // Wraps over a range that assumes three visible lines: with 10 entries, back from
                // 0 goes to 7 and forward from 7 goes to 0.
                scrollTop--;
                if (scrollTop < 0) {
                    scrollTop = entryCount - 3;
                }
            }
            if (World.isButtonDown(2304)) {
                scrollTop++;
                if (scrollTop > entryCount - 3) {
                    scrollTop = 0;
                }
            }
        } else {
            // Default mode: code 1028 steps back and 2304 forward, repeating while the landed
            // entry has bit 31 set so removed entries are skipped.
            if (World.isButtonDown(1028)) {
                label:
                do {
                    selectedIndex--;

                    // Scrolls one line to keep the selection inside the window.
                    if (selectedIndex < scrollTop) {
                        scrollTop--;
                    }

                    if (selectedIndex < 0) {
                        if (wrap) {
                            // Wrapping to the end shows the last full window; e.g. 5 entries and 3
                            // lines give selection 4 and scrollTop 2.
                            selectedIndex = entryCount - 1;
                            scrollTop = 0 > entryCount - visibleCount ? 0 : entryCount - visibleCount;
                        } else {
                            // Restore the previous selection
                            selectedIndex = curIndex;
                            scrollTop = curTop;
                            // Leaves the loop; resetScroll still runs below.
                            break label;
                        }
                    }
                } while ((entries[selectedIndex] & 1 << 31) == 1 << 31);
                // Restarts the drawText marquee for the new label, even when the selection ended
                // where it began.
                resetScroll();
            }
            if (World.isButtonDown(2304)) {
                label:
                do {
                    selectedIndex++;

                    // Scrolls one line when the selection passes the last visible line.
                    if (selectedIndex > scrollTop + visibleCount - 1) {
                        scrollTop++;
                    }
                    // Wrapping past the end returns to the first window.
                    if (selectedIndex == entryCount) {
                        if (wrap) {
                            selectedIndex = 0;
                            scrollTop = 0;
                        } else {
                            // Restore the previous selection
                            selectedIndex = curIndex;
                            scrollTop = curTop;
                            break label;
                        }
                    }
                } while ((entries[selectedIndex] & 1 << 31) == 1 << 31);
                resetScroll();
            }
        }
    }

    /**
     * Binds a row's slot pairs to the list after slot 0: slot 2n+1 is line n's sprite slot and
     * 2n+2 its text slot. Rows whose first record has type 206 are left as they were.
     */
    static void startRow(int i, final int row, int index) {
        if (rawSlotData[row][0][0] != 206) {
            int eid = 0;
            int rid = row;
            focusSlot = -1;
            loaded = true;
            currentTable = rid;
            currentColumn = eid;

            // Create the animation blocks
            eid = slotData[rid].length / 2;
            int table = currentTable;
            // With 20 entries this gives 40 animator and pendingSlots positions.
            int entryLimit = entries.length;
            int pendingCount = entryLimit + entries.length;
            // Arrays shorter than two slots per entry, such as the 24-long ones from init, are
            // replaced.
            if (actors[table] == null || actors[table].length < entryLimit * 2) {
                actors[table] = new Animator[entryLimit * 2];
            }
            // A new array each call, so lines from the previously started row do not carry over.
            pendingSlots = new short[pendingCount][];

            // Lines in this view, up to the first missing slot
            int pos;
            for (int line = 0; line < eid && (pos = (line * 2) + 1) < slotData[rid].length - 1 && slotData[rid][pos] != null; line++) {
                pendingSlots[line * 2] = slotData[rid][pos];//sprite
                short idx_0 = slotData[rid][pos][5];
                short idx_1 = slotData[rid][pos][6];
                // Each call replaces the line's animator, bound to the sheet in field 5 and
                // started on the idle animation in field 6 when that is not negative.
                actors[table][line * 2] = new Animator(sprites[idx_0], 0, 0);
                if (idx_1 > -1) {
                    actors[table][line * 2].play(idx_1, -1);
                }

                pendingSlots[(line * 2) + 1] = slotData[rid][pos + 1];//text
            }
        }
    }

    /**
     * Returns frameDelay of the frame findFrame gives for animation field 7 at position 0 of the
     * slot's sheet, or 0 when field 7 is negative.
     */
    static int getSlotDelay(final int i, final int slot) {
        TextRenderer s = sprites[slotData[i][slot][5]];
        if (slotData[i][slot][7] >= 0) {
            return s.frameDelay(s.findFrame(slotData[i][slot][7], 0));
        } else {
            return 0;
        }
    }

    /**
     * Same lookup as getSlotDelay, returning that frame's width.
     */
    static int getSlotEnd(final int i, final int slot) {
        TextRenderer s = sprites[slotData[i][slot][5]];
        if (slotData[i][slot][7] >= 0) {
            return s.frameWidth(s.findFrame(slotData[i][slot][7], 0));
        } else {
            return 0;
        }
    }

    /**
     * Always reads row 6 slot 1: its x plus field 15, the horizontal slide amount drawEntry uses.
     */
    static int getSumX(final int rid_1, final int slot_1) {
        return (slotData[6][1][2] + slotData[6][1][15]);
    }

    /**
     * Row 6 at slot slot_1: its y plus field 16, the vertical slide amount drawEntry uses.
     */
    static int getSumY(final int rid_1, final int slot_1) {
        return (slotData[6][slot_1][3] + slotData[6][slot_1][16]);
    }

    // Get the position of a slot
    static short getSlotX(final int rid_1, final int slot_1) {
        // Header field 2; drawEntry and drawText add their offsets to it.
        return slotData[rid_1][slot_1][2];
    }

    /**
     * Header field 3, before any 47-pixel shift for screen mode 13.
     */
    static short getSlotY(final int rid_1, final int slot_1) {
        return slotData[rid_1][slot_1][3];
    }

    // Reset the scrolling text
    private static void resetScroll() {
        // Affects only the drawText marquee; the entry-44 scrollOffset is reset in drawSlot.
        scrollPhase = 0;
        scrollPos = 0;
    }
}
