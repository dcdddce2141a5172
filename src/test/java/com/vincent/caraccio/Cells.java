/*
 * Converts boards between the tests' cell notation and the game's forms. board() builds the Color
 * array that Grid's constructor takes, and cells() prints a Grid back. save() and cellsOfSave()
 * write and read the comma-separated SAVED_GRID_STATE. Cells are always printed by line, then
 * column, so boards compare as plain strings.
 */
package com.vincent.caraccio;

import com.badlogic.gdx.graphics.Color;
import com.vincent.caraccio.engine.Bubble;
import com.vincent.caraccio.engine.Colors;
import com.vincent.caraccio.engine.Grid;

import java.util.Arrays;

/**
 * Boards written as "line,column=colour" cells, line 0 at the bottom, with the colours B(lue),
 * P(urple), G(reen), R(ed) and Y(ellow); every other cell is empty.
 */
public final class Cells {

	/**
	 * The three arrays are parallel: index i holds a letter, the hex string the save holds for it
	 * and the matching Colors constant.
	 */
	private static final String LETTERS = "BPGRY";
	private static final String[] HEX = { "3498dbff", "9b59b6ff", "2ecc71ff", "e74c3cff", "f1c40fff" };
	private static final Color[] COLORS = { Colors.FLAT_BLUE, Colors.FLAT_PURPLE, Colors.FLAT_GREEN, Colors.FLAT_RED, Colors.FLAT_YELLOW };

	public static Color[][] board(String cells) {
		Color[][] board = new Color[Grid.NB_LINES][Grid.NB_COLS];
		for (String cell : cells.split(" ")) {
			String[] parts = cell.split("[,=]");
			// "1,7=Y" splits on the comma and the equals sign into 1, 7 and Y. An unknown letter
			// gives -1 and an ArrayIndexOutOfBoundsException.
			board[Integer.parseInt(parts[0])][Integer.parseInt(parts[1])] = COLORS[LETTERS.indexOf(parts[2])];
		}
		return board;
	}

	public static String cells(Grid grid) {
		StringBuilder cells = new StringBuilder();
		for (int l = 0; l < Grid.NB_LINES; l++) {
			for (int c = 0; c < Grid.NB_COLS; c++) {
				Bubble b = grid.getBubbleAt(l, c);
				if (b != null) {
					// index matches colours with equals. A colour outside the five gives -1, and
					// charAt throws.
					cells.append(' ').append(l).append(',').append(c).append('=').append(LETTERS.charAt(index(b.color)));
				}
			}
		}
		return cells.toString().trim();
	}

	/** The game's SAVED_GRID_STATE for these cells: 104 colours row by row from the bottom. */
	public static String save(String cells) {
		Color[][] board = board(cells);
		StringBuilder save = new StringBuilder();
		for (int l = 0; l < Grid.NB_LINES; l++) {
			for (int c = 0; c < Grid.NB_COLS; c++) {
				// Every cell is written, empty ones as "null", each followed by a comma.
				save.append(board[l][c] == null ? "null" : HEX[index(board[l][c])]).append(',');
			}
		}
		return save.toString();
	}

	/** Reads a SAVED_GRID_STATE back as cells; a colour that is none of the five reads as '?'. */
	public static String cellsOfSave(String save) {
		String[] entries = save.split(",");
		StringBuilder cells = new StringBuilder();
		// split drops the empty entry after the last comma. Entry i is line i / NB_COLS, column i
		// % NB_COLS, so with 8 columns entry 13 is 1,5.
		for (int i = 0; i < entries.length; i++) {
			if (!"null".equals(entries[i])) {
				int index = Arrays.asList(HEX).indexOf(entries[i]);
				cells.append(' ').append(i / Grid.NB_COLS).append(',').append(i % Grid.NB_COLS).append('=').append(index < 0 ? '?' : LETTERS.charAt(index));
			}
		}
		return cells.toString().trim();
	}

	private static int index(Color color) {
		return Arrays.asList(COLORS).indexOf(color);
	}
}
