/**
 * Every non-negative entry indexes a row of its own table, so rows stay in step.
 */
interface TransitionTable {

	/** Seven rows of four linked indices; -1 means no link. */
	int[][] forwardTable = { { 6, 1, -1, 1 }, { 0, 2, 0, -1 },
			{ 1, 3, -1, 3 }, { 2, 4, 2, -1 }, { 3, 5, 6, 5 },
			{ 4, 6, 4, -1 }, { 5, 0, -1, 4 } };

	/** Eight rows of four linked indices; -1 means no link. */
	int[][] altTable = { { 7, 1, -1, 1 }, { 0, 2, 0, -1 },
			{ 1, 3, -1, 3 }, { 2, 4, 2, -1 }, { 3, 5, 7, 5 },
			{ 4, 6, 4, -1 }, { 5, 7, 7, -1 }, { 6, 0, -1, 4 } };
}
