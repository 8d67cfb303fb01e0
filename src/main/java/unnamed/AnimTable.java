package unnamed;

/**
 * Animation ids by state. table[state][pose] is the role's animation for each of its states and
 * poses 0-8 (none, up, down, left, right, then the four diagonals); stateAnims[state][0] is an
 * enemy's animation for state 0 (flying) and state 1 (destroyed).
 */
public interface AnimTable {
	short[][] table = {
		{ 0, 1, 2, 3, 4, 5, 6, 7, 8 },
		{ 9, 9, 9, 9, 9, 9, 9, 9, 9 },
		{ 0, 1, 2, 3, 4, 5, 6, 7, 8 },
		{ 0, 1, 2, 3, 4, 5, 6, 7, 8 },
		{ 10, 10, 10, 10, 10, 10, 10, 10, 10 },
		{ 11, 11, 11, 11, 11, 11, 11, 11, 11 } };
	short[][] stateAnims = { { 0 }, { 1 } };
}
