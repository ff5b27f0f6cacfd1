// Lookup tables; -1 marks an empty entry.
interface NeighborTable {
    /**
     * Seven rows of four entries; each non-negative entry, 0 to 6, indexes a row of this table.
     */
    int[][] neighbors6 = {
        {6, 5, -1, 1},
        {3, 2, 0, -1},
        {1, 3, 5, -1},
        {2, 4, 4, -1},
        {2, 6, 6, 3},
        {0, 6, -1, 2},
        {5, 0, -1, 4}
    };
    /**
     * Eight rows; entries 0 to 7 likewise index its own rows.
     */
    int[][] neighbors8 = {
        {7, 5, -1, 1},
        {6, 3, 0, -1},
        {3, 4, 5, 3},
        {1, 2, 2, -1},
        {2, 6, 7, 6},
        {0, 7, -1, 2},
        {4, 1, 4, -1},
        {5, 0, -1, 4}
    };
}
