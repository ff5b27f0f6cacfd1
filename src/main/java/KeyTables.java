    /**
     * Holds constant tables of small ints: a five-entry map and five longer layouts. As interface
     * fields they are implicitly public, static and final, though the array contents can still be
     * changed.
     */
    interface KeyTables
    {
        int[] keyMap           = {0, 12, 21, 20, 7};

        /**
         * 29 entries; keyMapAlt also has 29, keyMapCompact 23, keyMapExtended 21 and keyMapLegacy
         * 26.
         */
        int[] keyMapFull       = {1, 2, 3, 4, 5, 6, 7, 8, 9,
            29, 10, 11, 30, 12, 13, 31, 14, 15, 16,
            17, 18, 19, 20, 21, 32, 22, 23, 26, 27};

        int[] keyMapAlt        = {1, 2, 3, 4, 5, 6, 7, 8, 9,
            29, 10, 30, 12, 13, 31, 14, 15, 16,
            17, 18, 19, 20, 21, 32, 22, 23, 24, 25,
            26};

        int[] keyMapCompact    = {1, 2, 3, 4, 5, 6, 7,
            9,      29, 10,
            12,     14, 15, 16, 17,
            19,     20, 21, 22, 23, 24, 25,
            27};

        int[] keyMapExtended   = {1, 2, 3, 4, 5, 6, 7,
            9,      29, 10,
            12,     31, 17, 18, 20, 21,
            22, 23, 26, 27, 28};

        int[] keyMapLegacy     = {1, 2, 3, 4, 5, 6, 7, 8, 9,
            29, 10, 11, 30, 12, 31, 14, 16,
            17, 18, 19, 20, 21, 32, 22, 23, 26};

    }
