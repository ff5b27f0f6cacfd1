interface NavigationTables {

	// Each row lists four neighbour indices; -1 marks a missing one
	static final int[][] navTable = { {6, 1, -1, 1}, {0, 2, 0, -1}, {1, 3, -1, 3},
	{2, 4, 2, -1}, {3, 5, 6, 5}, {4, 6, 4, -1},
	{5, 0, -1, 4}
	};

	static final int[][] navTableLong = { {7, 1, -1, 1}, {0, 2, 0, -1}, {1, 3, -1, 3},
	{2, 4, 2, -1}, {3, 5, 7, 5}, {4, 6, 4, -1},
	{5, 7, 7, -1}, {6, 0, -1, 4}
	};

}
