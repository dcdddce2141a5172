/*
 * Holds one grid cell: its color, draw position, and flags that group selection sets to mark it
 * and its boundary sides.
 */
package com.vincent.caraccio.engine;

import com.badlogic.gdx.graphics.Color;

public class Bubble
{
	public float currentX;
	public float currentY;
	public Color color;
	public boolean marked;
	public boolean left;
	public boolean right;
	public boolean top;
	public boolean bottom;
	
	public Bubble(Color color)
	{
		this.color = color;
		marked = false;
		left = false;
		right = false;
		top = false;
		bottom = false;
	}
}
