/*
 * Holds the game's flat palette as shared Color constants, draws random cell colors from a
 * five-color subset, and maps eight-digit RGBA hex strings back to those same constant instances.
 */
package com.vincent.caraccio.engine;

import com.badlogic.gdx.graphics.Color;

import java.util.Random;

/**
 * Flat UI colors used by the game.
 */
public class Colors {

	public final static Color FLAT_DARK_GREEN = new Color(0x1ABC9CFF);
	public final static Color FLAT_GREEN = new Color(0x2ECC71FF);
	public final static Color FLAT_BLUE = new Color(0x3498DBFF);
	public final static Color FLAT_PURPLE = new Color(0x9B59B6FF);
	public final static Color FLAT_RED = new Color(0xE74C3CFF);
	public final static Color FLAT_YELLOW = new Color(0xF1C40FFF);
	public final static Color FLAT_ORANGE = new Color(0xE67E22FF);
	public final static Color FLAT_BLUED_GREY = new Color(0x34495EFF);
	public final static Color FLAT_GREY = new Color(0x95A5A6FF);
	
	private final static Random random = new Random();
	/**
	 * Only these five seed new bubbles; dark green, orange, grey and blue-grey are never chosen at
	 * random.
	 */
	private final static Color[] usedColors = { FLAT_BLUE, FLAT_PURPLE, FLAT_GREEN, FLAT_RED, FLAT_YELLOW };
	
	/**
	 * Returns a random item that is in the usedColors tab.
	 * @return a random color used to init the grid.
	 */
	public final static Color getRandomColor() {
		// Uniform pick, since nextInt(5) yields an index from 0 to 4.
		return usedColors[random.nextInt(usedColors.length)];
	}
	
	/**
	 * Case-insensitive lookup that returns the shared constant rather than a new Color, so Grid's
	 * reference comparison (==) still groups loaded bubbles with freshly drawn ones.
	 */
	public static final Color getColor(String hexColor) {
		if ("1ABC9CFF".equalsIgnoreCase(hexColor)) {
			return FLAT_DARK_GREEN;
		}
		else if ("2ECC71FF".equalsIgnoreCase(hexColor)) {
			return FLAT_GREEN;
		}
		else if ("3498DBFF".equalsIgnoreCase(hexColor)) {
			return FLAT_BLUE;
		}
		else if ("9B59B6FF".equalsIgnoreCase(hexColor)) {
			return FLAT_PURPLE;
		}
		else if ("E74C3CFF".equalsIgnoreCase(hexColor)) {
			return FLAT_RED;
		}
		else if ("F1C40FFF".equalsIgnoreCase(hexColor)) {
			return FLAT_YELLOW;
		}
		else if ("E67E22FF".equalsIgnoreCase(hexColor)) {
			return FLAT_ORANGE;
		}
		else if ("34495EFF".equalsIgnoreCase(hexColor)) {
			return FLAT_BLUED_GREY;
		}
		else if ("95A5A6FF".equalsIgnoreCase(hexColor)) {
			return FLAT_GREY;
		}
		
		// Null or any unlisted string falls back to blue.
		return FLAT_BLUE;
	}
}
