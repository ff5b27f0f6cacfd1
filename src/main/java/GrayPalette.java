interface GrayPalette {
    final static int[] DARK_GRAYS = {0x7B7B7B, 0x333333, 0x444444, 0x555555, 0x666666, 0x777777};
    final static int[] LIGHT_GRAYS = {0x9B9B9B, 0x707070, 0x797979, 0x808080, 0x898989, 0x909090};

    // Offsets that center the entries on a 160 px wide and high area
    final static int originX = (160 - Layout.columnEntries.length * 15) / 2;
    /**
     * Rows are 14 px apart; -12 + 15 shifts the block 3 px down.
     */
    final static int originY = (160 - 14 * Layout.rowEntries.length) / 2 - 12 + 15;
}
