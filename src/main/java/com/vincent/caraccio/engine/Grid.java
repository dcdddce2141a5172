package com.vincent.caraccio.engine;

import com.badlogic.gdx.graphics.Color;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The board is indexed grid[line][column] with line 0 at the bottom; a null cell is empty.
 */
public class Grid implements Serializable {

	private static final long serialVersionUID = -9078272516013722131L;

	public static enum Orientation {
		Normal,
		UpsideDown,
		FlipLeft,
		FlipRight
	}

	public static final int NB_LINES = 13;
	public static final int NB_COLS = 8;

	private Bubble[][] grid;
	/**
	 * oldGrid holds the board as it was before the last pop, for undo.
	 */
	private Bubble[][] oldGrid;

	private int totalScore;
	private int oldTotalScore;
	private int markedScore;
	private int lastBubblesPoppedCount;
	private boolean isUndoAvailable;
	
	private boolean gameOver;
	private boolean powerUp;
	
	private Orientation orientation;

	/**
	 * Default Constructor
	 */
	public Grid() {
		initDatas();
		initGrid();
	}

	/**
	 * Init the game from the datas {@code tempGrid} and {@code score}.
	 * 
	 * @param tempGrid
	 * @param score
	 */
	public Grid(Color[][] tempGrid, int score) {
		initDatas();
		initGrid(tempGrid, score);
		// A loaded board may already have no moves, so it can start over.
		checkIfGameIsOver();
	}

	private void initDatas() {
		grid = new Bubble[NB_LINES][NB_COLS];
		oldGrid = new Bubble[NB_LINES][NB_COLS];
		powerUp = false;
		oldTotalScore = 0;
		
		setTotalScore(0);
		setGameOver(false);
		orientation = Orientation.Normal;
	}
	
	/*
	 * Initialization for the first game.
	 */
	private void initGrid() {
		for (int l = 0; l < NB_LINES; l++)
			for (int c = 0; c < NB_COLS; c++)
				grid[l][c] = oldGrid[l][c] = new Bubble(Colors.getRandomColor());
	}
	
	/*
	 * Initialization for loaded game.
	 */
	private void initGrid(Color[][] tempGrid, int score) {
		for (int l = 0; l < NB_LINES; l++)
			for (int c = 0; c < NB_COLS; c++)
				if (tempGrid[l][c] != null)
					grid[l][c] = oldGrid[l][c] = new Bubble(tempGrid[l][c]);
		totalScore = score;
	}

	
	public final Bubble getBubbleAt(int line, int column) {
		return line < NB_LINES && line > -1 && column < NB_COLS && column > -1 ? grid[line][column] : null;
	}

	public final Color getBubbleColorAt(int line, int column) {
		return line < NB_LINES && line > -1 && column < NB_COLS && column > -1 && grid[line][column] != null ? grid[line][column].color : null;
	}

	/*
	 * In the grid, the origin (0,0) is at the bottom left: line 0 is the bottom line
	 * and line numbers grow upwards.
	 */

	private void clearAllMarkedBubbles() {
		for (int l = 0; l < NB_LINES; l++) {
			for (int c = 0; c < NB_COLS; c++) {
				if (grid[l][c] != null) {
					grid[l][c].marked = false;
					grid[l][c].top = false;
					grid[l][c].right = false;
					grid[l][c].left = false;
					grid[l][c].bottom = false;
				}
			}
		}
		markedScore = 0;
	}

	/**
	 * To mark bubbles start by the given position.
	 * @param line
	 * @param column
	 * @return the score of the marked group, (n - 1) * n for n marked items.
	 */
	public int selectStartingFrom(int line, int column) {
		// Clearing first makes markedScore reflect only this group.
		clearAllMarkedBubbles();

		if (line < NB_LINES && line >= 0 && column < NB_COLS && column >= 0) {
			int result = selectAndMarkAll(line, column);
			// A lone bubble gives result 1 and an empty cell gives 0; both score 0 and leave
			// nothing marked.
			if (result <= 1) {
				clearAllMarkedBubbles();
			}
			// For example, a group of 4 scores (4 - 1) * 4 = 12.
			markedScore = (result - 1) * result;
			return markedScore;
		}
		return 0;
	}

	/*
	 * Crawl recursively to find contiguous bubbles
	 */
	private int selectAndMarkAll(int line, int column) {
		// Returns the size of the group. Colors match only when they are the same instance; equal
		// but separate Color objects are not grouped.
		if (line < NB_LINES && line >= 0 && column < NB_COLS && column >= 0) {
			int result = 0;
			if (grid[line][column] != null) {
				grid[line][column].marked = true;

				// UP
				if (line < NB_LINES - 1) {
					// Test the color with the top bubble
					if (grid[line + 1][column] != null && grid[line + 1][column].color == grid[line][column].color) {
						// Skipping marked bubbles stops the walk from looping back; recursion
						// depth is at most 104 cells.
						if (!grid[line + 1][column].marked) {
							result += selectAndMarkAll(line + 1, column);
						}
					} else {
						grid[line][column].top = true;
					}
				} else {
					grid[line][column].top = true;
				}

				// DOWN
				if (line > 0) {
					if (grid[line - 1][column] != null && grid[line - 1][column].color == grid[line][column].color) {
						if (!grid[line - 1][column].marked) {
							result += selectAndMarkAll(line - 1, column);
						}
					} else {
						grid[line][column].bottom = true;
					}
				} else {
					grid[line][column].bottom = true;
				}

				// RIGHT
				if (column < NB_COLS - 1) {
					// Test the color with the next bubble
					if (grid[line][column + 1] != null && grid[line][column + 1].color == grid[line][column].color) {
						if (!grid[line][column + 1].marked) {
							result += selectAndMarkAll(line, column + 1);
						}
					} else {
						grid[line][column].right = true;
					}
				} else {
					grid[line][column].right = true;
				}

				// LEFT
				if (column > 0) {
					// Test the color with the previous bubble
					if (grid[line][column - 1] != null && grid[line][column - 1].color == grid[line][column].color) {
						if (!grid[line][column - 1].marked) {
							result += selectAndMarkAll(line, column - 1);
						}
					} else {
						grid[line][column].left = true;
					}
				} else {
					grid[line][column].left = true;
				}

				// The +1 counts this bubble.
				return result + 1;
			}
		}
		return 0;
	}

	/*
	 * Pop marked bubbles and drop others.
	 */
	public void popMarkedBubbles() {
		// This scores the last selection: call it only right after selectStartingFrom, else
		// markedScore is 0 and nothing is marked.
		oldTotalScore = getTotalScore();
		lastBubblesPoppedCount = 0;
		setTotalScore(getTotalScore() + markedScore);
		
		for (int l = 0; l < NB_LINES; l++) {
			for (int c = 0; c < NB_COLS; c++) {
				// The snapshot copies references before popping, so undo brings back the popped
				// bubbles.
				oldGrid[l][c] = grid[l][c];
				if (grid[l][c] != null && grid[l][c].marked) {
					grid[l][c] = null;
					lastBubblesPoppedCount++;
				}
			}
		}

		switch (orientation) {
		case UpsideDown:
			dropAllBubblesPortraitUpsideDown();
			break;
		case FlipLeft:
			dropAllBubblesLeft();
			break;
		case FlipRight:
			dropAllBubblesRight();
			break;
		case Normal:
		default:
			dropAllBubblesNormal();
			break;
		}

		// checkIfGameIsOver reselects every group, so afterwards nothing is marked and markedScore
		// is 0.
		checkIfGameIsOver();
		setUndoAvailable(false);
		
		if (!gameOver) {
			// Popping 8 or more grants a power-up, and undo is then off.
			if (lastBubblesPoppedCount >= 8) {
				powerUp = true;
				setUndoAvailable(false);
			} else {
				setUndoAvailable(true);
			}
		}
	}

	/*
	 * Drop all bubbles if top items have empty place under them : do it for each column from bottom to top.
	 */
	public void dropAllBubblesNormal() {
		// Scanning from the bottom up lets lower bubbles settle first, so each one falls onto a
		// settled stack.
		for (int l = 1; l < NB_LINES; l++) {
			for (int c = 0; c < NB_COLS; c++) {
				// If there is bubble...
				if (grid[l][c] != null) {
					// Drop the bubble while there is no more place under it
					int currentLine = l;
					while (currentLine > 0 && grid[currentLine - 1][c] == null) {
						grid[currentLine - 1][c] = grid[currentLine][c];
						grid[currentLine][c] = null;
						currentLine--;
					}
				}
			}
		}

		// Now, each column holding bubbles is moved to the right over empty columns.
		for (int c = NB_COLS - 2; c >= 0; c--) {
			// If there is bubble...
			if (grid[0][c] != null) {
				// After gravity a column is empty exactly when its bottom cell is; columns start
				// from the right so the rightmost settle first.
				int currentColumn = c;
				// Move each column if there is a(n empty) column on its right
				while (currentColumn < NB_COLS - 1 && grid[0][currentColumn + 1] == null) {
					// Drop the column
					for (int l = 0; l < NB_LINES; l++) {
						grid[l][currentColumn + 1] = grid[l][currentColumn];
						grid[l][currentColumn] = null;
					}
					currentColumn++;
				}
			}
		}
	}

	/*
	 * Reorient the grid to the Left.
	 */
	public void dropAllBubblesLeft() {
		// Column by column, move bubbles to the left when possible
		for (int c = 1; c < NB_COLS; c++) {
			for (int l = 0; l < NB_LINES; l++) {
				if (grid[l][c] != null) {
					int currentColumn = c;
					// Bubbles slide toward column 0, then rows empty at column 0 close up toward
					// line 0.
					while (currentColumn > 0 && grid[l][currentColumn - 1] == null) {
						grid[l][currentColumn - 1] = grid[l][currentColumn];
						grid[l][currentColumn] = null;
						currentColumn--;
					}
				}
			}
		}

		// Now each line holding bubbles is moved down over empty lines.
		for (int l = 1; l < NB_LINES; l++) {
			if (grid[l][0] != null) {
				int currentLine = l;
				while (currentLine > 0 && grid[currentLine - 1][0] == null) {
					for (int c = 0; c < NB_COLS; c++) {
						grid[currentLine - 1][c] = grid[currentLine][c];
						grid[currentLine][c] = null;
					}
					currentLine--;
				}
			}
		}
	}

	/*
	 * Reorient the grid to the right.
	 */
	public void dropAllBubblesRight() {
		// Column by column, move bubbles to the right when possible
		for (int c = NB_COLS - 2; c >= 0; c--) {
			for (int l = 0; l < NB_LINES; l++) {
				if (grid[l][c] != null) {
					int currentColumn = c;
					while (currentColumn < NB_COLS - 1 && grid[l][currentColumn + 1] == null) {
						grid[l][currentColumn + 1] = grid[l][currentColumn];
						grid[l][currentColumn] = null;
						currentColumn++;
					}
				}
			}
		}

		// Now each line holding bubbles is moved up over empty lines.
		for (int l = NB_LINES - 2; l >= 0; l--) {
			// Rows empty in the last column close up toward the top line.
			if (grid[l][NB_COLS - 1] != null) {
				int currentLine = l;
				while (currentLine < NB_LINES - 1 && grid[currentLine + 1][NB_COLS - 1] == null) {
					for (int c = 0; c < NB_COLS; c++) {
						grid[currentLine + 1][c] = grid[currentLine][c];
						grid[currentLine][c] = null;
					}
					currentLine++;
				}
			}
		}
	}

	/*
	 * Reorient the grid to display the grid upside down.
	 */
	public void dropAllBubblesPortraitUpsideDown() {
		// Move each bubble up while there is room above it.
		for (int l = NB_LINES - 2; l >= 0; l--) {
			// Bubbles rise toward the top line, then columns empty at the top shift toward column
			// 0.
			for (int c = 0; c < NB_COLS; c++) {
				if (grid[l][c] != null) {
					int currentLine = l;
					while (currentLine < NB_LINES - 1 && grid[currentLine + 1][c] == null) {
						grid[currentLine + 1][c] = grid[currentLine][c];
						grid[currentLine][c] = null;
						currentLine++;
					}
				}
			}
		}

		for (int c = 1; c < NB_COLS; c++) {
			if (grid[NB_LINES - 1][c] != null) {
				int currentColumn = c;
				while (currentColumn > 0 && grid[NB_LINES -1][currentColumn - 1] == null) {
					for (int l = 0; l < NB_LINES; l++) {
						grid[l][currentColumn - 1] = grid[l][currentColumn];
						grid[l][currentColumn] = null;
					}
					currentColumn--;
				}
			}
		}
	}

	/*
	 * Search in the grid if there is no more marked bubble, if yes game over.
	 */
	private void checkIfGameIsOver() {
		int possibilities = 0;
		for (int l = 0; l < NB_LINES; l++) {
			for (int c = 0; c < NB_COLS; c++) {
				if (grid[l][c] != null) {
					// Any group of two or more adds a positive score, so zero means no move
					// remains. This only ever sets gameOver to true.
					possibilities += selectStartingFrom(l, c);
					clearAllMarkedBubbles();
				}
			}
		}

		if (possibilities == 0) {
			setGameOver(true);
		}
	}

	/**
	 * Power up feature : add {@code 'nbBubbles'} {@code color} bubbles if it's
	 * possible.
	 * 
	 * @param nbBubbles count of new items
	 * @param color of new items
	 */
	public void addNBubbles(int nbBubbles, Color color) {
		List<Integer> coordinatesL = new ArrayList<Integer>();
		List<Integer> coordinatesC = new ArrayList<Integer>();

		for (int l = 0; l < NB_LINES; l++) {
			for (int c = 0; c < NB_COLS; c++) {
				if (grid[l][c] == null) {
					coordinatesL.add(l);
					coordinatesC.add(c);
				}
			}
		}

		// Fills distinct random empty cells, at most as many as are empty; a null color picks a
		// random one per bubble.
		int n = Math.min(nbBubbles, coordinatesC.size());
		Random rand = new Random();
		for (int i = 0; i < n; i++) {
			int index = rand.nextInt(coordinatesC.size());
			grid[coordinatesL.get(index)][coordinatesC.get(index)] = new Bubble(color == null ? Colors.getRandomColor() : color);
			// Both lists drop the same index so each line stays paired with its column.
			coordinatesL.remove(index);
			coordinatesC.remove(index);
		}
		powerUp = false;

		// New bubbles then fall with the current orientation. No game-over check follows.
		switch (orientation) {
		case UpsideDown:
			dropAllBubblesPortraitUpsideDown();
			break;
		case FlipLeft:
			dropAllBubblesLeft();
			break;
		case FlipRight:
			dropAllBubblesRight();
			break;
		case Normal:
		default:
			dropAllBubblesNormal();
			break;
		}
	}

	/**
	 * Power up feature : removing {@code 'n'} random bubbles from the grid and get 20 points for each.
	 * @param nbBubbles count of items to remove.
	 */
	public void popNRandomBubbles(int nbBubbles) {
		List<Integer> coordinatesL = new ArrayList<Integer>();
		List<Integer> coordinatesC = new ArrayList<Integer>();

		for (int l = 0; l < NB_LINES; l++) {
			for (int c = 0; c < NB_COLS; c++) {
				if (grid[l][c] != null) {
					coordinatesL.add(l);
					coordinatesC.add(c);
				}
			}
		}

		// For example, asking for 5 with 3 bubbles left removes 3 and adds 60 points.
		int n = Math.min(nbBubbles, coordinatesC.size());
		Random rand = new Random();
		for (int i = 0; i < n; i++) {
			int index = rand.nextInt(coordinatesC.size());
			grid[coordinatesL.get(index)][coordinatesC.get(index)] = null;
			coordinatesL.remove(index);
			coordinatesC.remove(index);
		}

		totalScore += n * 20;
		powerUp = false;

		switch (orientation) {
		case UpsideDown:
			dropAllBubblesPortraitUpsideDown();
			break;
		case FlipLeft:
			dropAllBubblesLeft();
			break;
		case FlipRight:
			dropAllBubblesRight();
			break;
		case Normal:
		default:
			dropAllBubblesNormal();
			break;
		}

		checkIfGameIsOver();
	}

	/**
	 * Power up feature : transforming N bubbles to same color.
	 * @param nbBubbles count of items to transform.
	 */
	public void transformNBubblesToSameColor(int nbBubbles) {
		List<Integer> coordinatesL = new ArrayList<Integer>();
		List<Integer> coordinatesC = new ArrayList<Integer>();

		for (int l = 0; l < NB_LINES; l++) {
			for (int c = 0; c < NB_COLS; c++) {
				if (grid[l][c] != null) {
					coordinatesL.add(l);
					coordinatesC.add(c);
				}
			}
		}

		int n = Math.min(nbBubbles, coordinatesC.size());
		Random rand = new Random();
		// Every chosen bubble gets this one color; the distinct picks mean no bubble is counted
		// twice.
		Color c = Colors.getRandomColor();
		for (int i = 0; i < n; i++) {
			int index = rand.nextInt(coordinatesC.size());
			Bubble b = grid[coordinatesL.get(index)][coordinatesC.get(index)];
			b.color = c;
			// Cells do not move, so no drop is run, and no game-over check follows.
			b.currentX = 0;
			b.currentY = 0;
			coordinatesL.remove(index);
			coordinatesC.remove(index);
		}
		powerUp = false;
	}

	/**
	 * @return The score
	 */
	public int getTotalScore() {
		return totalScore;
	}

	/**
	 * @param totalScore
	 */
	public void setTotalScore(int totalScore) {
		this.totalScore = totalScore;
	}

	/**
	 * @return {@code true} if game is over, {@code false} if not
	 */
	public boolean isGameOver() {
		return gameOver;
	}

	public void setGameOver(boolean gameOver) {
		this.gameOver = gameOver;
	}

	/**
	 * @return the markedScore
	 */
	public int getMarkedScore() {
		return markedScore;
	}

	/**
	 * @param markedScore the markedScore to set
	 */
	public void setMarkedScore(int markedScore) {
		this.markedScore = markedScore;
	}

	/**
	 * @return the orientation
	 */
	public Orientation getOrientation() {
		return orientation;
	}

	/**
	 * @param orientation the orientation to set
	 */
	public void setOrientation(Orientation orientation) {
		// A new orientation is ignored once the game is over; the board settles toward the new
		// side and any selection is dropped.
		if (this.orientation != orientation && !isGameOver()) {
			this.orientation = orientation;
			
			switch (this.orientation) {
			case UpsideDown:
				dropAllBubblesPortraitUpsideDown();
				break;
			case FlipLeft:
				dropAllBubblesLeft();
				break;
			case FlipRight:
				dropAllBubblesRight();
				break;
			case Normal:
			default:
				dropAllBubblesNormal();
				break;
			}

			clearAllMarkedBubbles();
		}
	}

	public void restart() {
		setTotalScore(0);
		setGameOver(false);
		setUndoAvailable(false);
		// The orientation is kept, and initGrid also refreshes oldGrid, so undo cannot reach the
		// previous game.
		initGrid();
	}

	public void undo() {
		// undo does not consult isUndoAvailable; callers must check it. oldGrid is left as is, so
		// repeating undo restores the same board again.
		if (!gameOver) {
			for (int l = 0; l < NB_LINES; l++)
				for (int c = 0; c < NB_COLS; c++)
					grid[l][c] = oldGrid[l][c];
			setTotalScore(oldTotalScore);
			
			// The snapshot may come from another orientation, so the board is settled again
			// for the current one.
			switch (orientation) {
			case UpsideDown:
				dropAllBubblesPortraitUpsideDown();
				break;
			case FlipLeft:
				dropAllBubblesLeft();
				break;
			case FlipRight:
				dropAllBubblesRight();
				break;
			case Normal:
			default:
				dropAllBubblesNormal();
				break;
			}
	
			clearAllMarkedBubbles();
			isUndoAvailable = false;
		}
	}

	public int getLastBubblesPoppedCount() {
		return lastBubblesPoppedCount;
	}

	public boolean isPowerUp() {
		return powerUp;
	}

	/**
	 * @param powerUp
	 */
	public void setPowerUp(boolean powerUp) {
		this.powerUp = powerUp;
	}

	/**
	 * @return the isUndoAvailable
	 */
	public boolean isUndoAvailable() {
		return isUndoAvailable;
	}

	/**
	 * @param isUndoAvailable the isUndoAvailable to set
	 */
	public void setUndoAvailable(boolean isUndoAvailable) {
		this.isUndoAvailable = isUndoAvailable;
	}
	
}
