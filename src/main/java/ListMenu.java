/**
 * Holds static state for a scrolling list menu: it turns binary page data into per-page arrays of
 * short fields, keeps a working copy of the item list whose top bit marks a disabled item, and
 * tracks the cursor and visible window. initArrays must run first, then parsePage for each page,
 * before any lookup or draw touches pageEntries. setItems and setViewport load the items and pick
 * the first selection, loadPage pairs the list page's entries with widgets and pendingEntries, and
 * navigate moves the cursor. Each frame updatePage hands every entry to updateEntry, which picks a
 * drawing path from the entry's type byte and draws rectangles, text through drawText, sprites
 * through drawSprite and list rows through bindSprite.
 */
public final class ListMenu
{
    /**
     * Parsed UI entry data indexed by page and entry.
     */
    private static short[][][] pageEntries = null;
    /**
     * Entries exactly as parsed. pageEntries gets element-by-element copies of the same length, so
     * writes through pageEntries, such as setItems does for page 7, leave these arrays unchanged;
     * loadPage reads the type of entry 0 from here.
     */
    private static short[][][] rawEntries = null;

    /**
     * Loaded sprites and fonts for the menu UI.
     */
    private static SpriteData[] sprites = null;
    /**
     * Two fonts: drawText uses index 0 when an entry's field 7 is 0 and index 1 for any other
     * value.
     */
    private static SpriteData[] fonts = null;

    /**
     * Pending entry copies used while rebuilding the current page.
     */
    private static short[][] pendingEntries = null;

    /**
     * Animated widgets per page and entry.
     */
    public static MediaEngine[][] widgets = null;

    /**
     * Active page bookkeeping.
     */
    private static int selectedSlot = -1;
    /**
     * Page id of the list page chosen by the last loadPage; type-208 entries draw their rows from
     * this page, not from the page being updated.
     */
    private static int pageIndex = -1;
    private static int pageOffset = -1;
    /**
     * Type-208 entries draw nothing until loadPage sets this; initArrays clears it again.
     */
    private static boolean pageLoaded = false;
    /**
     * Pixels that the scrolling label of item 44 has moved left; it goes back to 0 when the cycle
     * ends or when the label is drawn without scrolling.
     */
    private static int scrollOffset = 0;
    /**
     * Frames the scrolling label has waited before it starts moving; it counts up to 30.
     */
    private static int scrollTicks = 0;

    /**
     * Initial selection index for each menu slot.
     */
    public static int[] slotStarts = new int[10];

    /**
     * Source item list and its working copy; the high bit of a copied id marks a disabled item.
     */
    private static int[] itemIds;
    /**
     * Each value keeps the item id in its low 28 bits and uses bit 31 as the disabled flag;
     * setItems copies at most 20 values into it.
     */
    public static int[] itemList = new int[20];

    /**
     * Current cursor and pagination state.
     */
    public static int selectedIndex;
    /**
     * Index into itemList, not a screen row; it stays within 0 to itemCount - 1.
     */
    private static int firstVisible;
    /**
     * Number of valid values at the front of itemList; removeItem lowers it by one.
     */
    public static int itemCount;
    /**
     * Number of rows shown at once; navigate and setViewport keep selectedIndex within
     * firstVisible to firstVisible + visibleCount - 1.
     */
    private static int visibleCount;

    /**
     * Motion and bounce animation state.
     */
    private static int bounceAccel = 2;  // Bounce acceleration step.
    private static int bounceDecel = 4;  // Bounce deceleration step.
    private static boolean bounceArmed = false; // Whether the next text draw starts a bounce.
    private static int bounceState = 0; // Current animation phase.
    /**
     * How far left an oversized selected label is shifted; it runs from about -10 up to the
     * overflow plus 10.
     */
    private static int bounceOffset = 0;

    /**
     * Allocates every lookup array used by the menu renderer.
     */
    static final void initArrays()
    {
        // Room for 40 pages; a page's slot stays null until parsePage fills it, and other methods
        // index it without a null check.
        pageEntries = new short[40][][];
        rawEntries = new short[40][][];
        for (int i = 0; i < 40; i++)
        {
            ListMenu.pageEntries[i] = null;
            ListMenu.rawEntries[i] = null;
        }

        // Eleven sprite slots, filled through setSprite; field 5 of a sprite entry picks the slot.
        sprites = new SpriteData[11];
        fonts = new SpriteData[2];
        ListMenu.pendingEntries = null;
        // 24 widget rows of 24 slots each; loadPage swaps in a 40-slot row for the list page.
        widgets = new MediaEngine[24][];
        for (int i = 0; i < 24; i++)
        {
            widgets[i] = new MediaEngine[24];
        }

        // Blocks type-208 list drawing until a page is loaded again.
        ListMenu.pageLoaded = false;
    }

    public static final void setSprite(int i, SpriteData song) {
        // Does nothing before initArrays; after that, i must be in 0 to 10.
        if (sprites == null)
        {
            return;
        }

        sprites[i] = song;
    }

    public static final void setFont(int i, SpriteData song)
    {
        // No null check, so initArrays must run first; i is 0 or 1.
        fonts[i] = song;
    }

    /**
     * Clears all dynamic widgets attached to a menu page.
     */
    public static final void clearRow(int pageId)
    {
        // Uses the same count as updatePage. On page 4, when every item fits in the window, the
        // last two entries are left alone, so their widgets survive.
        int entryCount = pageEntries[pageId].length;
        if (4 == pageId
                && itemCount <= visibleCount)
        {
            entryCount -= 2;
        }

        for (int i = 0; i < entryCount; i++)
        {
            widgets[pageId][i] = null;
        }
    }

    public static final void releaseSprite(int i)
    {
        // Release happens once; the slot is then nulled, so a second call does nothing and
        // bindSprite and drawSprite skip the slot.
        if (sprites != null && sprites[i] != null)
        {
            sprites[i].release();
            sprites[i] = null;
        }

    }

    /**
     * Parses all UI management entries for a page.
     */
    public static final void parsePage(int pageId)
    {
        // Three passes follow: count the entries, read each one into rawEntries, then copy every
        // entry into pageEntries.
        byte[] data = MathUtil.readBytes(pageId);
        // The first pass only counts, so both arrays can be allocated at their exact size before
        // any field is read.
        int size = 0;
        int index = 0;

        // Each entry is an 8-byte header followed by a type-specific payload.
        while (index < data.length)
        {
            size++;
            // Each step is the 8-byte header plus the payload for the type byte, matching the
            // bytes the second pass reads. For example, type 201 moves 8 + 9 = 17 bytes (two
            // shorts and five bytes) and type 204 moves 8 + 17.
            switch (MathUtil.readByte(data, index) & 0xFF)
            {
                case 208:
                    index = index + (8 + 1);
                    break;
                case 201:
                    index = index + (8 + 9);
                    break;
                case 202:
                    index = index + (8 + 10);
                    break;
                case 203:
                    index = index + (8 + 14);
                    break;
                default:
                    // Unknown types are taken to be header only, so a page with an unexpected type
                    // byte still advances by 8.
                    index = index + 8;
                    break;
                case 206:
                    index = index + (8 + 12);
                    break;
                case 207:
                    index = index + (8 + 13);
                    break;
                case 204:
                    index = index + (8 + 17);
                    break;
                case 205:
                    index = index + (8 + 18);
                    break;
            }
        }

        // Rewind for the second pass, which must walk the same offsets as the counting pass.
        index = 0;
        rawEntries[pageId] = new short[size][];
        pageEntries[pageId] = new short[size][];

        for (int i = 0; i < size; i++)
        {
            // Five header shorts plus one short per payload field, so 208 gets 6, 201 gets 12, 202
            // gets 13, 203 gets 17, 204 gets 16, 206 gets 15, and 205 and 207 get 18; the indices
            // written below stop at size - 1.
            int entrySize = 5;
            int mode = MathUtil.readByte(data, index) & 0xFF;
            switch (mode)
            {
                case 208:
                    entrySize += 1;
                    break;
                case 201:
                    entrySize += 7;
                    break;
                case 202:
                    entrySize += 8;
                    break;
                case 203:
                    entrySize += 12;
                    break;
                case 204:
                    entrySize += 11;
                    break;
                default:
                    break;
                case 206:
                    entrySize += 10;
                    break;
                case 207:
                    entrySize += 13;
                    break;
                case 205:
                    entrySize += 13;
                    break;
            }

            rawEntries[pageId][i] = new short[entrySize];
            switch (mode)
            {
                case 208:
                    index = readEntryHeader(data, index, rawEntries[pageId][i]);
                    // Single bytes are masked to 0 to 255 unless noted otherwise; shorts come
                    // straight from readShort.
                    rawEntries[pageId][i][5] = (short) (MathUtil.readByte(data, index) & 0xFF);
                    index++;
                    break;
                case 201:
                    index = readEntryHeader(data, index, rawEntries[pageId][i]);
                    rawEntries[pageId][i][5] = MathUtil.readShort(data, index);
                    index += 2;
                    rawEntries[pageId][i][6] = MathUtil.readShort(data, index);
                    index += 2;
                    rawEntries[pageId][i][7] = (short) (MathUtil.readByte(data, index) & 0xFF);
                    index++;
                    rawEntries[pageId][i][8] = (short) (MathUtil.readByte(data, index) & 0xFF);
                    index++;
                    rawEntries[pageId][i][9] = (short) (MathUtil.readByte(data, index) & 0xFF);
                    index++;
                    rawEntries[pageId][i][10] = (short) (MathUtil.readByte(data, index) & 0xFF);
                    index++;
                    rawEntries[pageId][i][11] = (short) (MathUtil.readByte(data, index) & 0xFF);
                    index++;
                    break;
                case 202:
                    index = readEntryHeader(data, index, rawEntries[pageId][i]);
                    rawEntries[pageId][i][5] = MathUtil.readShort(data, index);
                    index += 2;
                    rawEntries[pageId][i][6] = MathUtil.readShort(data, index);
                    index += 2;
                    rawEntries[pageId][i][7] = (short) (MathUtil.readByte(data, index) & 0xFF);
                    index++;
                    rawEntries[pageId][i][8] = (short) (MathUtil.readByte(data, index) & 0xFF);
                    index++;
                    rawEntries[pageId][i][9] = (short) (MathUtil.readByte(data, index) & 0xFF);
                    index++;
                    rawEntries[pageId][i][10] = (short) (MathUtil.readByte(data, index) & 0xFF);
                    index++;
                    rawEntries[pageId][i][11] = (short) (MathUtil.readByte(data, index) & 0xFF);
                    index++;
                    rawEntries[pageId][i][12] = (short) (MathUtil.readByte(data, index) & 0xFF);
                    index++;
                    break;
                case 203:
                    index = readEntryHeader(data, index, rawEntries[pageId][i]);
                    rawEntries[pageId][i][5] = MathUtil.readShort(data, index);
                    index += 2;
                    rawEntries[pageId][i][6] = MathUtil.readShort(data, index);
                    index += 2;
                    rawEntries[pageId][i][7] = (short) (MathUtil.readByte(data, index) & 0xFF);
                    index++;
                    rawEntries[pageId][i][8] = (short) (MathUtil.readByte(data, index) & 0xFF);
                    index++;
                    rawEntries[pageId][i][9] = (short) (MathUtil.readByte(data, index) & 0xFF);
                    index++;
                    rawEntries[pageId][i][10] = (short) (MathUtil.readByte(data, index) & 0xFF);
                    index++;
                    rawEntries[pageId][i][11] = (short) (MathUtil.readByte(data, index) & 0xFF);
                    index++;
                    rawEntries[pageId][i][12] = (short) (MathUtil.readByte(data, index) & 0xFF);
                    index++;
                    rawEntries[pageId][i][13] = (short) (MathUtil.readByte(data, index) & 0xFF);
                    index++;
                    rawEntries[pageId][i][14] = (short) (MathUtil.readByte(data, index) & 0xFF);
                    index++;
                    rawEntries[pageId][i][15] = (short) (MathUtil.readByte(data, index) & 0xFF);
                    index++;
                    rawEntries[pageId][i][16] = (short) (MathUtil.readByte(data, index) & 0xFF);
                    index++;
                    break;
                case 204:
                    index = readEntryHeader(data, index, rawEntries[pageId][i]);
                    rawEntries[pageId][i][5] = MathUtil.readShort(data, index);
                    index += 2;
                    rawEntries[pageId][i][6] = MathUtil.readShort(data, index);
                    index += 2;
                    rawEntries[pageId][i][7] = (short) (MathUtil.readByte(data, index) & 0xFF);
                    index++;
                    rawEntries[pageId][i][8] = (short) (MathUtil.readByte(data, index) & 0xFF);
                    index++;
                    rawEntries[pageId][i][9] = (short) (MathUtil.readByte(data, index) & 0xFF);
                    index++;
                    rawEntries[pageId][i][10] = (short) (MathUtil.readByte(data, index) & 0xFF);
                    index++;
                    rawEntries[pageId][i][11] = (short) (MathUtil.readByte(data, index) & 0xFF);
                    index++;
                    rawEntries[pageId][i][12] = MathUtil.readShort(data, index);
                    index += 2;
                    rawEntries[pageId][i][13] = MathUtil.readShort(data, index);
                    index += 2;
                    rawEntries[pageId][i][14] = MathUtil.readShort(data, index);
                    index += 2;
                    rawEntries[pageId][i][15] = MathUtil.readShort(data, index);
                    index += 2;
                    break;
                default:
                    index = readEntryHeader(data, index, rawEntries[pageId][i]);
                    break;
                case 206:
                    index = readEntryHeader(data, index, rawEntries[pageId][i]);
                    rawEntries[pageId][i][5] = (short) (MathUtil.readByte(data, index) & 0xFF);
                    index++;
                    rawEntries[pageId][i][6] = MathUtil.readShort(data, index);
                    index += 2;
                    rawEntries[pageId][i][7] = MathUtil.readShort(data, index);
                    index += 2;
                    rawEntries[pageId][i][8] = (short) (MathUtil.readByte(data, index) & 0xFF);
                    index++;
                    rawEntries[pageId][i][9] = (short) (MathUtil.readByte(data, index) & 0xFF);
                    index++;
                    rawEntries[pageId][i][10] = (short) (MathUtil.readByte(data, index) & 0xFF);
                    index++;
                    rawEntries[pageId][i][11] = (short) (MathUtil.readByte(data, index) & 0xFF);
                    index++;
                    rawEntries[pageId][i][12] = (short) (MathUtil.readByte(data, index) & 0xFF);
                    index++;
                    rawEntries[pageId][i][13] = (short) (MathUtil.readByte(data, index) & 0xFF);
                    index++;
                    rawEntries[pageId][i][14] = (short) (MathUtil.readByte(data, index) & 0xFF);
                    index++;
                    break;
                case 207:
                    index = readEntryHeader(data, index, rawEntries[pageId][i]);
                    // These 13 fields skip the & 0xFF mask, so each one keeps whatever sign
                    // readByte gives instead of being forced into 0 to 255.
                    rawEntries[pageId][i][5] = (short) MathUtil.readByte(data, index);
                    index++;
                    rawEntries[pageId][i][6] = (short) MathUtil.readByte(data, index);
                    index++;
                    rawEntries[pageId][i][7] = (short) MathUtil.readByte(data, index);
                    index++;
                    rawEntries[pageId][i][8] = (short) MathUtil.readByte(data, index);
                    index++;
                    rawEntries[pageId][i][9] = (short) MathUtil.readByte(data, index);
                    index++;
                    rawEntries[pageId][i][10] = (short) MathUtil.readByte(data, index);
                    index++;
                    rawEntries[pageId][i][11] = (short) MathUtil.readByte(data, index);
                    index++;
                    rawEntries[pageId][i][12] = (short) MathUtil.readByte(data, index);
                    index++;
                    rawEntries[pageId][i][13] = (short) MathUtil.readByte(data, index);
                    index++;
                    rawEntries[pageId][i][14] = (short) MathUtil.readByte(data, index);
                    index++;
                    rawEntries[pageId][i][15] = (short) MathUtil.readByte(data, index);
                    index++;
                    rawEntries[pageId][i][16] = (short) MathUtil.readByte(data, index);
                    index++;
                    rawEntries[pageId][i][17] = (short) MathUtil.readByte(data, index);
                    index++;
                    break;
                case 205:
                    index = readEntryHeader(data, index, rawEntries[pageId][i]);
                    rawEntries[pageId][i][5] = (short) (MathUtil.readByte(data, index) & 0xFF);
                    index++;
                    // Field 6 skips the mask so it can hold a negative value; drawSprite treats a
                    // negative field 6 as no idle frame, and directionOf maps -1, -2 and -3 to a
                    // direction.
                    rawEntries[pageId][i][6] = (short) MathUtil.readByte(data, index);
                    index++;
                    rawEntries[pageId][i][7] = (short) (MathUtil.readByte(data, index) & 0xFF);
                    index++;
                    rawEntries[pageId][i][8] = (short) (MathUtil.readByte(data, index) & 0xFF);
                    index++;
                    rawEntries[pageId][i][9] = (short) (MathUtil.readByte(data, index) & 0xFF);
                    index++;
                    rawEntries[pageId][i][10] = (short) (MathUtil.readByte(data, index) & 0xFF);
                    index++;
                    rawEntries[pageId][i][11] = (short) (MathUtil.readByte(data, index) & 0xFF);
                    index++;
                    rawEntries[pageId][i][12] = (short) (MathUtil.readByte(data, index) & 0xFF);
                    index++;
                    rawEntries[pageId][i][13] = MathUtil.readShort(data, index);
                    index += 2;
                    rawEntries[pageId][i][14] = MathUtil.readShort(data, index);
                    index += 2;
                    rawEntries[pageId][i][15] = MathUtil.readShort(data, index);
                    index += 2;
                    rawEntries[pageId][i][16] = MathUtil.readShort(data, index);
                    index += 2;
                    rawEntries[pageId][i][17] = MathUtil.readShort(data, index);
                    index += 2;
                    break;
            }
        }

        int pageIndex = pageId;

        // Third pass: each pageEntries entry is a fresh array filled from its raw twin, sized
        // again from its stored type in field 0.
        for (int i = rawEntries[pageIndex].length - 1; i >= 0; i--)
        {
            int entrySize = 5;
            int mode = rawEntries[pageIndex][i][0];
            switch (mode)
            {
                case 208:
                    entrySize += 1;
                    break;
                case 201:
                    entrySize += 7;
                    break;
                case 202:
                    entrySize += 8;
                    break;
                case 203:
                    entrySize += 12;
                    break;
                case 204:
                    entrySize += 11;
                    break;
                default:
                    break;
                case 206:
                    entrySize += 10;
                    break;
                case 207:
                    entrySize += 13;
                    break;
                case 205:
                    entrySize += 13;
                    break;
            }

            pageEntries[pageIndex][i] = new short[entrySize];
            for (int j = entrySize - 1; j >= 0; j--)
            {
                pageEntries[pageIndex][i][j] = rawEntries[pageIndex][i][j];
            }
        }
    }
    /**
     * Redraws a full page of menu entries.
     */
    static void updatePage(int pageId)
    {
        // On page 4, when itemCount is at most visibleCount, the last two entries are not drawn at
        // all.
        int entryCount = pageEntries[pageId].length;
        if (4 == pageId
                && itemCount <= visibleCount)
        {
            entryCount -= 2;
        }

        for (int i = 0; i < entryCount; i++)
        {
            updateEntry(pageId, i);
        }
    }

    /**
     * Updates and renders a single menu entry.
     */
    static void updateEntry(int pageId, int entryIndex)
    {
        // Null entries draw nothing; parsePage fills every slot, so this only skips entries
        // cleared elsewhere.
        if (pageEntries[pageId][entryIndex] != null)
        {
            short[] entry;
            short x;
            short y;
            short width;
            short height;
            int mode;
            int r;
            int g;
            int b;
            int argb;

            entry = pageEntries[pageId][entryIndex];
            // Dispatch on the type in field 0: 201 fills an opaque rectangle, 202 fills with
            // alpha, 204 draws text, 205 draws a sprite and 208 draws the item list. Types 203,
            // 206, 207 and unknown types draw nothing.
            switch (entry[0])
            {
                case 201:
                    x = 0;
                    y = 0;
                    x = entry[2];
                    y = entry[3];
                    width = entry[5];
                    height = entry[6];
                    // Fields 7 to 9 pack into 0xRRGGBB; for example 255, 128 and 0 give 0xFF8000.
                    MathUtil.setColor((entry[7] & 0xFF) << 16 | (entry[8] & 0xFF) << 8 | entry[9] & 0xFF);
                    MathUtil.fillRect(x, y, width, height);
                    break;
                case 202:
                    x = 0;
                    y = 0;
                    x = entry[2];
                    y = entry[3];
                    width = entry[5];
                    height = entry[6];
                    // Field 7 is the alpha byte: 0 draws nothing, 255 takes the opaque path, and
                    // other values blend. For example, alpha 128 with black gives 0x80000000.
                    mode = entry[7] & 0xFF;
                    r = entry[8] & 0xFF;
                    g = entry[9] & 0xFF;
                    b = entry[10] & 0xFF;
                    argb = mode << 24 | r << 16 | g << 8 | b;
                    switch (mode)
                    {
                        case 0:
                            break;
                        case 255:
                            MathUtil.setColor(argb);
                            MathUtil.fillRect(x, y, width, height);
                            break;
                        default:
                            MathUtil.setAlphaColor(argb);
                            MathUtil.fillAlphaRect(MathUtil.graphics, x, y, width, height);
                            break;
                    }
                    break;
                default:
                    break;
                case 204:
                    // Field 15 is the string id; -1 means the entry has no text.
                    if (entry[15] != -1)
                    {
                        drawText(MathUtil.getString(entry[15]), entry, 0, 0, -1);
                    }
                    break;
                case 205:
                    drawSprite(pageId, pageEntries[pageId][entryIndex], entryIndex, 0, 0);
                    break;
                case 203:
                    break;
                case 208:
                    // The list is drawn from the page loadPage chose, together with the item list
                    // and window.
                    if (pageLoaded)
                    {
                        int[] list = itemList;
                        int page = pageIndex;
                        int selected = selectedIndex;
                        int count = itemCount;
                        // Widgets of items above and below the window are set back to the idle
                        // track in field 6 of entry 2*i+1, so they return idle when scrolled into
                        // view.
                        for (int i = 0; i < firstVisible; i++)
                        {
                            if (widgets[page][i << 1] != null)
                            {
                                widgets[page][i << 1].startTrack(pageEntries[page][i * 2 + 1][6], -1);
                            }
                        }

                        for (int i = firstVisible + visibleCount; i < count; i++)
                        {
                            if (widgets[page][i << 1] != null)
                            {
                                widgets[page][i << 1].startTrack(pageEntries[page][i * 2 + 1][6], -1);
                            }
                        }

                        // Pass one draws the row sprites; pass two, below, draws labels over them.
                        // Row i shows item (firstVisible + i) % itemCount; with firstVisible 3 and
                        // four rows, the slots are 3 to 6.
                        for (int i = 0; i < (count < visibleCount ? count : visibleCount); i++)
                        {
                            int slot = (firstVisible + i) % itemCount;
                            // pendingEntries is indexed by screen row while widgets are indexed by
                            // item slot, so the layout follows the row and the animation state
                            // follows the item.
                            if (pendingEntries[i << 1] != null)
                            {
                                short[] clone = new short[pendingEntries[i << 1].length];
                                for (int n = 0; n < clone.length; n++)
                                {
                                    clone[n] = pendingEntries[i << 1][n];
                                }

                                // Pages 4, 5 and 23 draw a sprite for every visible item. Other
                                // pages draw only the selected item's sprite and place
                                // Game.camera, on track 3, at the row's label entry as a cursor.
                                if (page != 4 && page != 5 && page != 23)
                                {
                                    if (selected == slot)
                                    {
                                        bindSprite(page, clone, slot);
                                        short cursorX = pageEntries[page][(i << 1) + 1][2];
                                        short cursorY = pageEntries[page][(i << 1) + 1][3];
                                        Game.camera.startTrack(3, -1);
                                        Game.camera.setPosition(cursorX, cursorY);
                                        Game.camera.render();
                                        // The camera is advanced after rendering, so the frame
                                        // shown is the one from the previous advance.
                                        Game.camera.advance(MathUtil.frameTime);
                                    }
                                }
                                else
                                {
                                    bindSprite(page, clone, slot);
                                }
                            }
                        }

                        for (int i = 0; i < (count < visibleCount ? count : visibleCount); i++)
                        {
                            int slot = (firstVisible + i) % itemCount;
                            // slotIndex and labelEntryIndex pick this row's sprite and label
                            // layout from pendingEntries. textEntryIndex points at the item's own
                            // odd entry in pageEntries, which supplies the palettes.
                            int slotIndex = i << 1;
                            int labelEntryIndex = (i << 1) + 1;
                            int textEntryIndex = (slot << 1) + 1;
                            if (pendingEntries[slotIndex] != null)
                            {
                                // Cleared for every row so that only the selected label, on pages
                                // other than 3, bounces; drawText clears the flag again after
                                // using it.
                                bounceArmed = false;
                                short textPalette;

                                // Palette choice: field 15 when selected, field 16 when disabled,
                                // otherwise field 14. The selected case wins even for a disabled
                                // item.
                                if (selected == slot)
                                {
                                    textPalette = pageEntries[page][textEntryIndex][15];
                                    if (page != 3)
                                    {
                                        bounceArmed = true;
                                    }
                                }
                                else if ((list[slot] & 0x80000000) == Integer.MIN_VALUE)
                                {
                                    textPalette = pageEntries[page][textEntryIndex][16];
                                }
                                else
                                {
                                    textPalette = pageEntries[page][textEntryIndex][14];
                                }

                                // Copies keep per-frame changes, such as the palette written into
                                // clone2[8], out of the shared page entries; clone is read only
                                // for its sprite id.
                                short[] clone = new short[pendingEntries[slotIndex].length];
                                for (int n = 0; n < clone.length; n++)
                                {
                                    clone[n] = pendingEntries[slotIndex][n];
                                }

                                if (selectedSlot != slot)
                                {
                                    short[] clone2 = new short[pendingEntries[labelEntryIndex].length];
                                    for (int n = 0; n < clone2.length; n++)
                                    {
                                        clone2[n] = pendingEntries[labelEntryIndex][n];
                                    }

                                    if (textPalette > -1)
                                    {
                                        // A value of -1 or below keeps the label entry's own
                                        // palette in field 8.
                                        clone2[8] = textPalette;
                                    }

                                    // The id in the low 28 bits doubles as the string id.
                                    String str = MathUtil.getString(list[slot] & 0xFFFFFFF);
                                    // On page 19, item 47 shows string 219 or 220 depending on
                                    // Game.soundEnabled, instead of its own string.
                                    if (page == 19
                                            && (list[slot] & 0xFFFFFFF) == 47)
                                    {
                                        if (Game.soundEnabled)
                                        {
                                            str = MathUtil.getString(219);
                                        }
                                        else
                                        {
                                            str = MathUtil.getString(220);
                                        }
                                    }

                                    // Items 44 and 45 draw depending on their widget's track;
                                    // every other item draws its uppercased label at the row's
                                    // label box.
                                    if ((list[slot] & 0xFFFFFFF) != 44
                                            && (list[slot] & 0xFFFFFFF) != 45)
                                    {
                                        drawText(str.toUpperCase(), clone2, 0, 0, textPalette);
                                    }
                                    else
                                    {
                                        // The sprite frame's x offset moves the text so that it
                                        // follows the widget's animation; this needs the widget at
                                        // slot*2 to exist already.
                                        short spriteId = clone[5];
                                        int widgetIndex = slot << 1;
                                        SpriteData song = sprites[spriteId];
                                        int frameOffset = song.getFrameXOffset(widgets[page][widgetIndex].getTrack(), widgets[page][widgetIndex].getPosition());
                                        if ((list[slot] & 0xFFFFFFF) == 44)
                                        {
                                            // For item 44: track 29 draws an icon, track 31 may
                                            // scroll the label, and any other track draws plain
                                            // text and resets the scroll.
                                            if (widgets[page][widgetIndex].getTrack() != 29)
                                            {
                                                if (widgets[page][widgetIndex].getTrack() != 31)
                                                {
                                                    scrollOffset = 0;
                                                    drawText(str.toUpperCase(), clone2, frameOffset, 0, 3);
                                                }
                                                else
                                                {
                                                    short fontIndex = clone2[7];
                                                    // measureText sets SpriteData.textWidth, which the
                                                    // check below reads.
                                                    fonts[fontIndex].measureText(str.toUpperCase());
                                                    // Long labels scroll inside a fixed clip window.
                                                    if (SpriteData.textWidth > 155)
                                                    {
                                                        // The window is 155 px wide at (85, 288). The text
                                                        // holds still for 30 frames, then moves 1 px per
                                                        // frame. The cycle restarts once scrollOffset
                                                        // reaches textWidth - 140, for example 60 for a 200
                                                        // px label, which leaves 15 px of space after the
                                                        // end of the text.
                                                        MathUtil.setClip(85, 288, 155, 24);
                                                        if (scrollTicks >= 30)
                                                        {
                                                            scrollOffset++;
                                                        }
                                                        else
                                                        {
                                                            scrollTicks++;
                                                        }

                                                        drawText(str.toUpperCase(), clone2, -scrollOffset + frameOffset, 0, 3);
                                                        if (scrollOffset >= SpriteData.textWidth - 155 + 15)
                                                        {
                                                            scrollOffset = 0;
                                                            scrollTicks = 0;
                                                        }

                                                        // The clip is set back to the full 240 by 320 area
                                                        // rather than to the clip in force before.
                                                        MathUtil.setClip(0, 0, 240, 320);
                                                    }
                                                    else
                                                    {
                                                        drawText(str.toUpperCase(), clone2, frameOffset, 0, 3);
                                                    }
                                                }
                                            }
                                            else if (!Game.levelLoaded2)
                                            {
                                                // On track 29, item 44 shows icon 0 to the left of
                                                // the label instead of the text, unless
                                                // Game.hideIcons is set.
                                                MathUtil.drawImage(MathUtil.graphics, Game.images[0], clone2[2] - 20 + frameOffset, clone2[3] + (clone2[6] >> 1), 10);
                                            }
                                        }
                                        else if ((list[slot] & 0xFFFFFFF) == 45
                                                && widgets[page][widgetIndex].getTrack() != 35)
                                        {
                                            // For item 45: track 35 draws nothing, track 37
                                            // measures the label and then draws it without
                                            // scrolling, and any other track draws plain text and
                                            // resets the scroll shared with item 44.
                                            if (widgets[page][widgetIndex].getTrack() != 37)
                                            {
                                                scrollOffset = 0;
                                                drawText(str.toUpperCase(), clone2, frameOffset, 0, 3);
                                            }
                                            else
                                            {
                                                short fontIndex = clone2[7];
                                                fonts[fontIndex].measureText(str.toUpperCase());
                                                drawText(str.toUpperCase(), clone2, frameOffset, 0, 3);
                                            }
                                        }
                                    }

                                    // Disabled items get frame 44 of menu sprite 14 just right of
                                    // the label box. It sits 10 px further right when the source
                                    // list is Game.actionCodes, compared by reference.
                                    if ((list[slot] & 0x80000000) == Integer.MIN_VALUE)
                                    {
                                        Game.sprites[14].drawPartsOf(MathUtil.graphics, 44, 0, clone2[2] + clone2[5] + (itemIds == Game.actionCodes ? 10 : 0), clone2[3] + 15,
                                                0, 0, 0);
                                    }
                                }
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Refreshes a menu sprite widget.
     */
    private static void bindSprite(int pageId, short[] entry, int itemIndex)
    {
        // Fields 6, 7 and 8 are the idle, active and inactive tracks; a negative active or
        // inactive track turns off that step.
        short spriteId = entry[5];
        short idleTrack = entry[6];
        short activeTrack = entry[7];
        short inactiveTrack = entry[8];
        short x = entry[2];
        short y = entry[3];
        SpriteData song = sprites[spriteId];
        // Same index updateEntry uses for the item's widget, slot times two.
        int idx = itemIndex << 1;
        if (song == null)
        {
            // With no sprite loaded in the slot, nothing is created or drawn.
            return;
        }

        if (widgets[pageId][idx] == null)
        {
            widgets[pageId][idx] = new MediaEngine();
            widgets[pageId][idx].setSequence(song);
            // directionOf(-1) returns -1, the direction also used for looping idle and inactive
            // tracks below.
            widgets[pageId][idx].startTrack(idleTrack, directionOf(-1));
        }

        // The selected item moves from idle to active with direction 1, then to inactive once
        // active has finished. Any other item is set back to idle on each call.
        if (selectedIndex == itemIndex)
        {
            if (activeTrack >= 0
                    && widgets[pageId][idx].getTrack() == idleTrack)
            {
                widgets[pageId][idx].startTrack(activeTrack, 1);
            }
            else if (inactiveTrack >= 0
                    && widgets[pageId][idx].getTrack() == activeTrack
                    && widgets[pageId][idx].isFinished())
            {
                widgets[pageId][idx].startTrack(inactiveTrack, -1);
            }
        }
        else
        {
            widgets[pageId][idx].startTrack(idleTrack, -1);
        }

        // The order is advance, then position, then render, so each frame shows the newly advanced
        // state.
        widgets[pageId][idx].advance(MathUtil.frameTime);
        widgets[pageId][idx].setPosition(x, y);
        widgets[pageId][idx].render();
    }

    /**
     * Draws a sprite-based menu item.
     */
    private static void drawSprite(int pageId, short[] entry, int itemIndex, int offsetX, int offsetY)
    {
        // Field 5 picks the sprite, field 6 is a static frame or direction code, field 7 is the
        // widget track, and field 17 switches to a widget when it is 0 or more. Fields 14 to 16
        // drive the offset below.
        short spriteId = entry[5];
        short idleTrack = entry[6];
        short activeTrack = entry[7];
        short bounceControl = entry[17];
        short offsetXMax = entry[14];
        short offsetYMax = entry[15];
        short bounceAmount = entry[16];
        SpriteData song = sprites[spriteId];
        if (song == null)
        {
            return;
        }

        // Field 14 acts as a progress value for the offset built from fields 15 and 16. m2 = (400
        // - field14) / 20 picks how many terms of 1 + 2 + ... + 20 count, which sets what share of
        // the full offset is applied.
        int localX = 0;

        int m = 400 - offsetXMax;
        int x = -(offsetYMax * 5) / 100;
        int y = -(bounceAmount * 5) / 100;
        int m2 = m * 50 / 1000;
        // Example with field 15 = 100: x = -5. Field 14 = 0 gives m2 = 20, t = 210 and i = 20, so
        // localX = -5 + 100*190/210 = 85. Field 14 = 400 gives i = t, so localX = -5.
        if (m2 >= 0)
        {
            int t = 0;
            int i = 0;

            for (int j = 1; j <= 20; j++)
            {
                t += j;
                if (j >= m2)
                {
                    i += j;
                }
            }

            localX = offsetX + (x + offsetYMax * (t - i) / t);
            offsetY = offsetY + (y + bounceAmount * (t - i) / t);
        }
        else
        {
            // Past 400, field 14 eases back over 1 to 5. Field 14 = 500 gives m2 = 5, t = 15 and i
            // = 5, so localX = -5*5/15 = -1 with integer division.
            m2 = -m2;
            int t = 0;
            int i = 0;

            for (int j = 1; j <= 5; j++)
            {
                t += j;

                if (j >= m2)
                {
                    i += j;
                }
            }

            localX = offsetX + x * i / t;
            offsetY += y * i / t;
        }

        int savedPalette = song.getPaletteIndex();
        // Field 9 equal to 1 applies palette field 8 for this draw only; the saved palette is put
        // back at the end.
        if (entry[9] == 1)
        {
            song.setPaletteIndex(entry[8]);
        }

        // When field 6 and field 17 are both negative, nothing is drawn.
        if (idleTrack >= 0
                || bounceControl >= 0)
        {
            // An existing widget with a negative track falls through to the static frame. Widgets
            // here are indexed by entry index, not by slot*2 as in bindSprite.
            if (bounceControl >= 0
                    && (widgets[pageId][itemIndex] == null
                    || widgets[pageId][itemIndex].getTrack() >= 0))
            {
                if (widgets[pageId][itemIndex] == null)
                {
                    widgets[pageId][itemIndex] = new MediaEngine();
                    widgets[pageId][itemIndex].setSequence(song);
                    widgets[pageId][itemIndex].startTrack(activeTrack, directionOf(idleTrack));
                }

                // The track is started again on every call, with the direction taken from field 6
                // through directionOf.
                widgets[pageId][itemIndex].startTrack(activeTrack, directionOf(idleTrack));
                widgets[pageId][itemIndex].advance(MathUtil.frameTime);
                widgets[pageId][itemIndex].setPosition(entry[2] + localX, entry[3] + offsetY);
                widgets[pageId][itemIndex].render();
            }
            else
            {
                // The static path passes field 6 to drawFrame, so it must be a valid frame of the
                // sprite here.
                song.drawFrame(MathUtil.graphics, idleTrack, entry[2] + localX, entry[3] + offsetY, 0);
            }
        }

        song.setPaletteIndex(savedPalette);
    }

    private static final int directionOf(int track)
    {
        int direction = 0;

        // Maps -1 to -1, -2 and -3 to 1, and everything else, including 0 and 1, to 0; the result
        // is the direction argument for startTrack.
        switch (track)
        {
            case 0:
            case 1:
            default:
                direction = 0;
                break;
            case -1:
                direction = -1;
                break;
            case -2:
            case -3:
                direction = 1;
                break;
        }

        return direction;
    }

    /**
     * Draws a text label using the second entry of a page.
     */
    public static final void drawLabel(int stringId, int pageId, int x, int y, int color)
    {
        // Box, font, alignment and palette all come from entry 1 of the page; only stringId and
        // pageId shape the output.
        drawText(MathUtil.getString(stringId), pageEntries[pageId][1], 0, 0, -1);
    }

    /**
     * Draws an uppercase text label using the second entry of page 3.
     */
    public static final void drawLabelUpper(int stringId, int x, int y, int color, int fontId)
    {
        // Layout is taken from entry 1 of page 3, whatever arguments are passed.
        drawText(MathUtil.getString(stringId).toUpperCase(), pageEntries[3][1], 0, 0, -1);
    }

    /**
     * Draws text inside an entry's box, clipping and bouncing labels wider than the box.
     */
    private static final void drawText(String text, short[] entry, int x, int y, int color)
    {
        // Entry layout: fields 2 and 3 are x and y, 5 and 6 are the box width and height, 7 is the
        // font, 8 the default palette, 9 and 10 the horizontal and vertical alignment, and 12 to
        // 14 drive the offset.
        int labelWidth = 0;
        short offsetXMax = entry[12];
        short offsetYMax = entry[13];
        short bounceAmount = entry[14];
        short horizontalAlign = entry[9];

        // Same easing as drawSprite, with field 12 as progress and fields 13 and 14 as the full x
        // and y offsets.
        int m = 400 - offsetXMax;
        int n = -(offsetYMax * 5) / 100;
        int o = -(bounceAmount * 5) / 100;
        int m2 = m * 50 / 1000;
        if (m2 >= 0)
        {
            int t = 0;
            int i = 0;

            for (int j = 1; j <= 20; j++)
            {
                t += j;
                if (j >= m2)
                {
                    i += j;
                }
            }

            x = x + (n + offsetYMax * (t - i) / t);
            y = y + (o + bounceAmount * (t - i) / t);
        }
        else
        {
            m2 = -m2;
            int t = 0;
            int i = 0;

            for (int j = 1; j <= 5; j++)
            {
                t += j;

                if (j >= m2)
                {
                    i += j;
                }
            }

            x += n * i / t;
            y += o * i / t;
        }

        // The clip is saved because an oversized label narrows it to its box; the last line puts
        // it back.
        int xP = MathUtil.getClipX();
        int yP = MathUtil.getClipY();
        int wP = MathUtil.getClipWidth();
        int hP = MathUtil.getClipHeight();

        int useLargeFont = entry[7] == 0 ? 0 : 1;
        // The width is read back from SpriteData right after measureText, so measuring must use the
        // same font as the drawText below.
        fonts[useLargeFont].measureText(text);
        // A label wider than field 5 is drawn left-aligned and clipped to its box, and it bounces
        // when armed. Example: a width of 150 in a 100 box gives an overflow of 50, so the offset
        // climbs 2 px per frame to 60, then drops 4 px per frame to -12, then climbs again.
        if ((labelWidth = SpriteData.getTextWidth()) > entry[5])
        {
            horizontalAlign = 0;
            if (bounceArmed)
            {
                labelWidth -= entry[5];
                switch (bounceState)
                {
                    case 0:
                        bounceOffset += bounceAccel;
                        if (bounceOffset >= labelWidth + 10)
                        {
                            bounceState = 1;
                        }
                        break;
                    case 1:
                        bounceOffset -= bounceDecel;
                        if (bounceOffset <= -10)
                        {
                            bounceState = 0;
                        }
                        break;
                }

                // Moving the text left brings its hidden end into the box.
                x -= bounceOffset;
            }

            MathUtil.graphics.setClip(entry[2], entry[3], entry[5], entry[6]);
            // Disarmed after one draw; updateEntry arms it again each frame for the selected row.
            bounceArmed = false;
        }

        int textX = entry[2] + x;
        int textY = entry[3] + y;
        short width = entry[5];
        short height = entry[6];
        short verticalAlign = entry[10];
        short fontId = entry[7];
        // A negative color means use the entry's palette in field 8.
        int palette = color < 0 ? (int) entry[8] : color;
        // With no text or no fonts nothing is drawn, but the saved clip is still restored.
        if (text != null && fonts != null)
        {
            int u = 0;
            int i = 0;
            int j = 0;

            int useLarge = fontId == 0 ? 0 : 1;
            // u collects one vertical and one horizontal anchor bit for drawText, and i and j
            // hold the matching anchor point. An alignment value outside 0..2 leaves its bit and
            // its coordinate at 0.
            switch (verticalAlign)
            {
                case 0:
                    u |= 16;
                    j = textY;
                    break;
                case 1:
                    u |= 2;
                    j = textY + (height >> 1);
                    break;
                case 2:
                    u |= 32;
                    j = textY + height;
                    break;
            }

            switch (horizontalAlign)
            {
                case 0:
                    u |= 4;
                    i = textX;
                    break;
                case 1:
                    u |= 1;
                    i = textX + (width >> 1);
                    break;
                case 2:
                    u |= 8;
                    i = textX + width;
                    break;
            }

            // The font's palette is saved and put back so the override does not carry into later
            // draws; a negative palette leaves the font as it was.
            int savedPalette = fonts[useLarge].getPaletteIndex();
            if (palette >= 0)
            {
                fonts[useLarge].setPaletteIndex(palette);
            }

            if (text == null)
            {
                MathUtil.setColor(16711680);
                MathUtil.fillRect(i, j, width, height);
            }
            else
            {
                fonts[useLarge].drawText(MathUtil.graphics, text, i, j, u);
            }

            fonts[useLarge].setPaletteIndex(savedPalette);
        }

        MathUtil.graphics.setClip(xP, yP, wP, hP);
    }

    /**
     * Parses the shared menu item header fields.
     */
    private static int readEntryHeader(byte[] data, int offset, short[] entry)
    {
        // The header is 8 bytes: the type byte, three shorts (field 1, then x and y), and one more
        // byte in field 4. The return value is the offset of the payload.
        int cursor = offset;

        entry[0] = (short) (MathUtil.readByte(data, cursor) & 0xFF);
        cursor++;
        entry[1] = MathUtil.readShort(data, cursor);
        cursor += 2;
        entry[2] = MathUtil.readShort(data, cursor);
        cursor += 2;
        entry[3] = MathUtil.readShort(data, cursor);
        cursor += 2;
        entry[4] = (short) (MathUtil.readByte(data, cursor) & 0xFF);
        cursor++;
        return cursor;
    }

    /**
     * Stores the active item list and visible viewport.
     */
    public static void setItems(int index, int[] list, int j)
    {
        // Index 9 does not touch the list: it writes each value as a string id into field 15 of
        // page 7's entries 2, 4, 6 and so on, and sets their palette field 8 to 4. For example,
        // {5, 7} fills entries 2 and 4.
        if (index != 9)
        {
            // The reference is kept so updateEntry can tell, by identity, when the list is
            // Game.actionCodes.
            itemIds = list;
            itemCount = list.length;
            for (int i = 0; i < itemCount; i++)
            {
                // Values are copied as given, so no disabled flags remain from an earlier list;
                // more than 20 values would run past itemList.
                itemList[i] = list[i];
            }

            setViewport(index, j);
        }
        else
        {
            for (int i = 0; i < list.length; i++)
            {
                pageEntries[7][(i << 1) + 2][15] = (short) list[i];
                pageEntries[7][(i << 1) + 2][8] = 4;
            }
        }

    }

    /**
     * Initializes the visible portion of the active menu page.
     */
    public static void setViewport(int slot, int visibleCount2)
    {
        // The window starts at the top and then scrolls so the starting selection is on the last
        // visible row. Example: a start of 6 with 4 rows gives firstVisible 3, showing items 3 to
        // 6.
        firstVisible = 0;
        visibleCount = visibleCount2;
        // A negative slot starts at item 0, and a start past the end also falls back to 0.
        selectedIndex = slot >= 0 ? slotStarts[slot] : 0;
        if (selectedIndex >= itemCount)
        {
            selectedIndex = 0;
        }

        if (selectedIndex > visibleCount - 1)
        {
            firstVisible = selectedIndex - (visibleCount - 1);
        }

    }

    /**
     * Disables an item in the active menu, or removes it when requested.
     */
    public static void removeItem(int itemId, boolean remove)
    {
        // The match needs exact equality, so an item that is already disabled no longer matches
        // its plain id.
        boolean needsShift = false;

        for (int i = 0; i < itemCount; i++)
        {
            if (itemList[i] == itemId)
            {
                itemList[i] |= 0x80000000;
                if (remove)
                {
                    needsShift = true;
                }
            }

            // From the first match on, each value takes its successor's, moving the list left by
            // one. For example, removing 2 from {1,2,3,4} leaves {1,3,4} with itemCount 3.
            if (needsShift)
            {
                // The last slot, 19, has no successor and becomes 0.
                itemList[i] = i + 1 < itemList.length ? itemList[i + 1] : 0;
            }
        }

        if (needsShift)
        {
            itemCount--;
            // Keeps the selection on a valid item and inside the window after the list shrinks.
            if (selectedIndex >= itemCount)
            {
                selectedIndex = 0;
            }

            if (selectedIndex > visibleCount - 1)
            {
                firstVisible = selectedIndex - (visibleCount - 1);
            }
        }

    }

    /**
     * Returns the currently selected item id.
     */
    public static final int getSelectedId()
    {
        // The mask drops the disabled flag, and the other top bits, before the id is returned.
        return itemList[selectedIndex] & 0xFFFFFFF;
    }

    /**
     * Moves without wrapping: at either end of the list the selection stays where it was.
     */
    public static final void pollNavigation()
    {
        navigate(false);
    }

    /**
     * Polls keyboard input and moves the menu selection.
     */
    public static final void navigate(boolean mode)
    {
        // The previous values are saved so a move that is refused can be undone.
        int previousIndex = selectedIndex;
        int previousFirstVisible = firstVisible;

        // All input is ignored while Game.phase is non-zero.
        if (Game.phase != 0)
        {
            return;
        }

        // Focus 6 uses table-driven movement: row previousIndex, column 0 to 3 per direction key.
        // The window is not scrolled and disabled items are not skipped; a -1 result means no move
        // and is undone.
        if (Game.focusIndex == 6)
        {
            if (Game.isKeyPressed(4 | 1024))
            {
                // Each lookup starts from previousIndex, so when several keys are down the last
                // match wins; DeviceCaps.isExtended picks the table.
                selectedIndex = DeviceCaps.isExtended() ? TransitionTable.altTable[previousIndex][0] : TransitionTable.forwardTable[previousIndex][0];
                resetBounce();
            }

            if (Game.isKeyPressed(2048 | 256))
            {
                selectedIndex = DeviceCaps.isExtended() ? TransitionTable.altTable[previousIndex][1] : TransitionTable.forwardTable[previousIndex][1];
                resetBounce();
            }

            if (Game.isKeyPressed(16 | 4096))
            {
                selectedIndex = DeviceCaps.isExtended() ? TransitionTable.altTable[previousIndex][2] : TransitionTable.forwardTable[previousIndex][2];
                resetBounce();
            }

            if (Game.isKeyPressed(8192 | 64))
            {
                selectedIndex = DeviceCaps.isExtended() ? TransitionTable.altTable[previousIndex][3] : TransitionTable.forwardTable[previousIndex][3];
                resetBounce();
            }

            if (selectedIndex == -1)
            {
                selectedIndex = previousIndex;
            }
            return;
        }

        // Moving up repeats until the selection lands on an item that is not disabled, scrolling
        // the window up when it passes the top row.
        if (Game.isKeyPressed(4 | 1024))
        {
            boolean skip = false;
            do
            {
                selectedIndex--;
                if (selectedIndex < firstVisible)
                {
                    firstVisible--;
                }

                // Past the top, mode false undoes the whole move, while mode true wraps to the
                // last item and shows the final page. For example, 10 items with 4 rows give
                // firstVisible 6.
                if (selectedIndex < 0)
                {
                    if (!mode)
                    {
                        selectedIndex = previousIndex;
                        firstVisible = previousFirstVisible;
                        break;
                    }

                    selectedIndex = itemCount - 1;
                    firstVisible = 0 > itemCount - visibleCount ? 0 : itemCount - visibleCount;
                }

                skip = (itemList[selectedIndex] & 0x80000000) == Integer.MIN_VALUE;
            } while (skip);
            resetBounce();
        }

        // Moving down mirrors moving up; with mode true it wraps to item 0 and resets the window
        // to the top. If both keys are down, both moves apply in turn.
        if (Game.isKeyPressed(256 | 2048))
        {
            boolean skip = false;
            do
            {
                selectedIndex++;
                if (selectedIndex > firstVisible
                        + visibleCount
                        - 1)
                {
                    firstVisible++;
                }

                if (selectedIndex == itemCount)
                {
                    if (!mode)
                    {
                        selectedIndex = previousIndex;
                        firstVisible = previousFirstVisible;
                        break;
                    }

                    selectedIndex = 0;
                    firstVisible = 0;
                }

                skip = (itemList[selectedIndex] & 0x80000000) == Integer.MIN_VALUE;
            } while (skip);
            resetBounce();
            return;
        }

    }

    /**
     * Loads dynamic widgets from a serialized menu page.
     */
    static void loadPage(int loadedPage, int pageId, int scrollSpeed)
    {
        int index = 0;
        // Pages whose first entry has type 206 get no list setup, and pageLoaded and pageIndex
        // keep their previous values.
        if (rawEntries[pageId][0][0] == 206)
        {
            return;
        }

        selectedSlot = -1;
        pageLoaded = true;
        pageIndex = pageId;
        pageOffset = index;

        // Entry 0 is left out (drawHeader draws it); entries after it come in pairs, a sprite
        // entry at 2i+1 and a label entry at 2i+2.
        int totalElements = pageEntries[pageIndex].length / 2;

        int pp = pageIndex;
        int[] list = itemList;
        int pageId2 = pp;
        int maxVisiblePos = list.length;
        int totalListSize = list.length + maxVisiblePos;
        // Grows the widget row to at least 40 slots, two for each possible itemList index.
        if (widgets[pageId2] == null || widgets[pageId2].length < totalListSize)
        {
            widgets[pageId2] = new MediaEngine[totalListSize];
        }

        // Holds row i's sprite entry at 2i and its label entry at 2i+1, which is the layout
        // updateEntry reads for each screen row.
        pendingEntries = new short[totalListSize][];
        for (int i = 0; i < totalElements; i++)
        {
            int ii = (i << 1) + 1;
            // Stops at the first incomplete pair or null entry, leaving later rows null.
            if (ii + 1 >= pageEntries[pp].length || pageEntries[pp][ii] == null)
            {
                break;
            }

            pendingEntries[i * 2] = pageEntries[pp][ii];
            short[] entry = pageEntries[pp][ii];
            int w = i * 2;
            int wPage = pp;
            // Each row's widget, at slot 2i, uses the sprite in field 5 and starts on track field
            // 6 when that value is 0 or more.
            widgets[wPage][w] = new MediaEngine(sprites[entry[5]], 0, 0);
            if (entry[6] > -1)
            {
                widgets[wPage][w].startTrack(entry[6], -1);
            }

            short[] data = pageEntries[pp][ii + 1];
            pendingEntries[(i << 1) + 1] = data;
        }
    }

    static void drawHeader(int pageId, int x, int y, int fontId)
    {
        // Draws entry 0 through drawSprite using widget slot 0, with the position taken from the
        // entry's fields 2 and 3.
        drawSprite(pageId, pageEntries[pageId][0], 0, 0, 0);
    }

    static short getEntryX(int pageId, int entryIndex)
    {
        // Field 2 of an entry is its x position.
        return pageEntries[pageId][entryIndex][2];
    }

    static short getEntryY(int pageId, int entryIndex)
    {
        // Field 3 of an entry is its y position.
        return pageEntries[pageId][entryIndex][3];
    }

    /**
     * Resets bounce animation state for text effects.
     */
    private static void resetBounce()
    {
        // Called after each navigation key, so the next selected label starts its bounce from
        // offset 0 in the climbing phase.
        bounceState = 0;
        bounceOffset = 0;
    }
}
