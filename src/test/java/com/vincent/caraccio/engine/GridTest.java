/*
 * Builds Grid objects straight from Cells boards, with no window, and compares cells() snapshots
 * and scores after each move. A group of n scores n * (n - 1) on top of the starting score, so a
 * pair gives 2, three give 6 and a line of eight gives 56. The tests cover marking, pops under
 * each orientation, game over, the single undo, power-ups and restart.
 */
package com.vincent.caraccio.engine;

import static com.vincent.caraccio.Cells.board;
import static com.vincent.caraccio.Cells.cells;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vincent.caraccio.engine.Grid.Orientation;

import org.junit.Test;

public class GridTest {

	private static final String BOTTOM_ROW_RED = "0,0=R 0,1=R 0,2=R 0,3=R 0,4=R 0,5=R 0,6=R 0,7=R";

	private static Grid grid(String cells, int score) {
		return new Grid(board(cells), score);
	}

	private static int count(Grid grid) {
		String cells = cells(grid);
		// An empty board prints as "", which split would still count as one cell.
		return cells.isEmpty() ? 0 : cells.split(" ").length;
	}

	@Test
	public void groupScoresNMinusOneTimesNAndALoneBubbleNothing() {
		Grid grid = grid("0,0=R 0,1=R 1,0=R 0,2=B 2,2=G", 0);
		// The red L of three scores 3 * 2 = 6 and marks all three.
		assertEquals(6, grid.selectStartingFrom(0, 0));
		assertTrue(grid.getBubbleAt(1, 0).marked);
		// Selecting the lone blue scores 0 and unmarks the red group. 5,5 is an empty cell, with
		// nothing to select and a null colour.
		assertEquals(0, grid.selectStartingFrom(0, 2));
		assertFalse(grid.getBubbleAt(0, 0).marked);
		assertFalse(grid.getBubbleAt(0, 2).marked);
		assertEquals(0, grid.selectStartingFrom(5, 5));
		assertNull(grid.getBubbleColorAt(5, 5));
	}

	@Test
	public void popDropsBubblesAndClosesColumnsForEachOrientation() {
		String normal = "0,0=R 1,0=R 2,0=Y 0,1=B 0,2=G";
		String turned = "10,7=Y 11,7=R 12,5=G 12,6=B 12,7=R";
		assertPop(Orientation.Normal, normal, 0, 0, "0,5=Y 0,6=B 0,7=G");
		assertPop(Orientation.FlipLeft, normal, 0, 0, "0,0=B 0,1=G 1,0=Y");
		assertPop(Orientation.FlipRight, turned, 12, 7, "11,7=Y 12,6=G 12,7=B");
		// Turning upside down first closes the columns toward column 0, so the red pair is in column 2.
		assertPop(Orientation.UpsideDown, turned, 12, 2, "12,0=G 12,1=B 12,2=Y");
	}

	private static void assertPop(Orientation orientation, String cells, int line, int column, String expected) {
		Grid grid = grid(cells, 0);
		grid.setOrientation(orientation);
		assertEquals(orientation + " selection", 2, grid.selectStartingFrom(line, column));
		grid.popMarkedBubbles();
		assertEquals(orientation.toString(), expected, cells(grid));
		assertEquals(2, grid.getTotalScore());
	}

	@Test
	public void gameIsOverWhenNoGroupOfTwoRemainsAndTiltIsThenIgnored() {
		assertTrue(grid("0,0=R 0,1=B", 0).isGameOver());

		Grid grid = grid("0,0=R 0,1=R 0,2=B", 0);
		assertFalse(grid.isGameOver());
		grid.selectStartingFrom(0, 0);
		grid.popMarkedBubbles();
		// After the last pair goes, the lone blue sits at 0,7. With the game over there is no
		// undo, and FlipLeft leaves the orientation Normal and the board as it was.
		assertTrue(grid.isGameOver());
		assertFalse(grid.isUndoAvailable());
		grid.setOrientation(Orientation.FlipLeft);
		assertEquals(Orientation.Normal, grid.getOrientation());
		assertEquals("0,7=B", cells(grid));
	}

	@Test
	public void undoRestoresBoardAndScoreOnceButNotAfterAPopOfEight() {
		String cells = "0,4=R 0,5=R 0,6=B 0,7=B";
		Grid grid = grid(cells, 5);
		grid.selectStartingFrom(0, 4);
		grid.popMarkedBubbles();
		// The score is 5 + 2 for the red pair. Undo then restores board and score once and is
		// spent.
		assertEquals(7, grid.getTotalScore());
		assertTrue(grid.isUndoAvailable());
		grid.undo();
		assertEquals(cells, cells(grid));
		assertEquals(5, grid.getTotalScore());
		assertFalse(grid.isUndoAvailable());

		grid = grid(BOTTOM_ROW_RED + " 1,0=B 1,1=B", 0);
		grid.selectStartingFrom(0, 0);
		// Popping eight reds sets the power-up and leaves nothing to undo.
		grid.popMarkedBubbles();
		assertEquals(8, grid.getLastBubblesPoppedCount());
		assertTrue(grid.isPowerUp());
		assertFalse(grid.isUndoAvailable());
	}

	@Test
	public void powerUpsAreCappedByWhatTheBoardHolds() {
		Grid grid = grid("0,0=R 0,1=R 0,2=B", 0);
		grid.setPowerUp(true);
		// Asked for 5, it recolours only the 3 bubbles there are, all to one colour, and clears
		// the power-up flag.
		grid.transformNBubblesToSameColor(5);
		assertFalse(grid.isPowerUp());
		String recoloured = cells(grid);
		assertEquals(3, count(grid));
		// The group captures the first cell's letter, and the next two cells must repeat it.
		assertTrue(recoloured, recoloured.matches("(\\S+=(.) )\\S+=\\2 \\S+=\\2"));

		// A null colour still adds 3 bubbles. The request for 200 is capped at a full board, so at
		// most the 6 older cells are not yellow.
		grid.addNBubbles(3, null);
		assertEquals(6, count(grid));
		grid.addNBubbles(200, Colors.FLAT_YELLOW);
		assertEquals(Grid.NB_LINES * Grid.NB_COLS, count(grid));
		assertTrue(cells(grid).replaceAll("[^Y]", "").length() >= Grid.NB_LINES * Grid.NB_COLS - 6);

		grid = grid("0,0=R 0,1=R 0,2=B", 10);
		// Asked for 5, it pops the 3 there are at 20 points each: 10 + 3 * 20 = 70. The emptied
		// board is game over.
		grid.popNRandomBubbles(5);
		assertEquals(0, count(grid));
		assertEquals(70, grid.getTotalScore());
		assertTrue(grid.isGameOver());
	}

	@Test
	public void restartDealsAFullBoardAndLeavesNothingToUndo() {
		Grid grid = grid("0,0=R 0,1=R 0,2=B 0,3=B", 30);
		grid.selectStartingFrom(0, 0);
		grid.popMarkedBubbles();
		// Restart after a pop resets the score to 0, deals a full board and drops the undo.
		grid.restart();
		assertEquals(0, grid.getTotalScore());
		assertFalse(grid.isGameOver());
		assertFalse(grid.isUndoAvailable());
		assertEquals(Grid.NB_LINES * Grid.NB_COLS, count(grid));
	}
}
