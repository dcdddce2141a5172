/*
 * Writes each named colour with toString and reads it back with getColor, expecting the very same
 * constant. Text that matches no colour, and null, both read back as FLAT_BLUE.
 */
package com.vincent.caraccio.engine;

import static org.junit.Assert.assertSame;

import com.badlogic.gdx.graphics.Color;

import org.junit.Test;

public class ColorsTest {

	@Test
	public void savedColorsLoadBackAsTheSameConstants() {
		Color[] all = { Colors.FLAT_DARK_GREEN, Colors.FLAT_GREEN, Colors.FLAT_BLUE, Colors.FLAT_PURPLE, Colors.FLAT_RED,
			Colors.FLAT_YELLOW, Colors.FLAT_ORANGE, Colors.FLAT_BLUED_GREY, Colors.FLAT_GREY };
		for (Color color : all) {
			// The save writes toString and Grid groups colours by reference.
			assertSame(color.toString(), color, Colors.getColor(color.toString()));
		}
		assertSame(Colors.FLAT_BLUE, Colors.getColor("not a colour"));
		assertSame(Colors.FLAT_BLUE, Colors.getColor(null));
	}
}
