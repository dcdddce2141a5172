/*
 * Turns key and touch events for a bubble-popping game into calls on a Grid and a BubblePopMain,
 * using a libGDX Stage as the input receiver. Touches are tested against rectangles stored through
 * the position setters. Until a setter is called, its rectangle keeps the default zero origin and
 * size. Checks run in priority order: the game-over screen, the quit dialog, the menu popup and
 * then the grid. While the grid reports a power-up, all input is ignored, and missing vibrate or
 * sound preferences count as on.
 */
package com.vincent.caraccio.engine;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.vincent.caraccio.BubblePopMain;

public class TouchInputProcessor extends Stage {
	private Grid gameGrid;
	private BubblePopMain renderer;
	/**
	 * Hit rectangles are in pixels with y measured up from the bottom, since touchDown compares
	 * them against the flipped y.
	 */
	private float restartButtonX, restartButtonY, restartButtonW, restartButtonH;
	private float quitButtonX, quitButtonY, quitButtonW, quitButtonH;
	private float vibrateButtonX, vibrateButtonY, vibrateButtonW, vibrateButtonH;
	private float soundButtonX, soundButtonY, soundButtonW, soundButtonH;
	private float yesButtonX, yesButtonY, yesButtonW, yesButtonH;
	private float noButtonX, noButtonY, noButtonW, noButtonH;
	private float popupMenuX, popupMenuY, popupMenuW, popupMenuH;

	public TouchInputProcessor(Grid gameGrid, BubblePopMain renderer) {
		this.gameGrid = gameGrid;
		this.renderer = renderer;
	}

	/**
	 * The back key resolves in priority order: exit after game over, close the menu, close the
	 * quit dialog, undo, and only when no undo is left, ask to quit; the menu key opens the menu.
	 */
	public boolean keyUp (int keyCode) {
		if(!gameGrid.isPowerUp()) {
			if(keyCode == Keys.BACK && gameGrid.isGameOver()) {
				Gdx.app.exit();
			}
			else if(keyCode == Keys.BACK && renderer.isMenuDisplayed()) {
				renderer.setMenuDisplayed(false);
			}
			else if(keyCode == Keys.BACK && renderer.isQuitDisplayed()) {
				renderer.setQuitDisplayed(false);
			}
			else if(keyCode == Keys.BACK && gameGrid.isUndoAvailable()) {
				gameGrid.undo();
			}
			else if(keyCode == Keys.BACK && !gameGrid.isUndoAvailable()) {
				renderer.setQuitDisplayed(true);
			}
			else if (keyCode == Keys.MENU) {
				renderer.setMenuDisplayed(true);
			}
		}
		// The event is reported as handled in every case, even during a power-up or for unrelated
		// keys.
		return true;
	}
	
	@Override
	public boolean touchDown(int x, int y, int pointer, int button) {
		if (button == Input.Buttons.LEFT && !gameGrid.isPowerUp()) {    
			float w = Gdx.graphics.getWidth();
			float h = Gdx.graphics.getHeight();
			// libGDX touch y grows downward, so it is flipped to match the bottom-up rectangles
			// and grid rows.
			float invertedY = h - y;
			
			if(gameGrid.isGameOver()) {
				if(x >= restartButtonX && x <= restartButtonX + restartButtonW && invertedY >= restartButtonY && invertedY <= restartButtonY + restartButtonH) {
					gameGrid.restart();
				}
				else if(x >= quitButtonX && x <= quitButtonX + quitButtonW && invertedY >= quitButtonY && invertedY <= quitButtonY + quitButtonH) {
					Gdx.app.exit();
				}
			}
			else if(renderer.isQuitDisplayed()) {
				if(x >= yesButtonX && x <= yesButtonX + yesButtonW && invertedY >= yesButtonY && invertedY <= yesButtonY + yesButtonH) {
					Gdx.app.exit();
				}
				else if(x >= noButtonX && x <= noButtonX + noButtonW && invertedY >= noButtonY && invertedY <= noButtonY + noButtonH) {
					renderer.setQuitDisplayed(false);
				}
			}
			else {
				// Radius, span and offset are fractions of screen width. With radius 0.05, span
				// 0.01 and width 1000, a cell is 110 px; x=300 with offset 20 gives column
				// floor(280/110)=2.
				float containerSize = (renderer.getRadius() * 2 + renderer.getSpan()) * w;
				float offsetLeft = renderer.getOffsetLeft() * w;
				
				// Flooring keeps a tap left of the offset at column -1 rather than truncating it
				// into column 0.
				int column = (int) Math.floor((x - offsetLeft) / containerSize);
				int line = (int) Math.floor(invertedY / containerSize);
				
				// A tap in the cell at row 13, column 0 opens the menu instead of selecting
				// bubbles.
				if(line == 13 && column == 0 && !renderer.isMenuDisplayed()) {
					// check if menu is clicked
					renderer.setMenuDisplayed(true);
				}
				else if(renderer.isMenuDisplayed()) {
					if(x >= vibrateButtonX && x <= vibrateButtonX + vibrateButtonW && invertedY >= vibrateButtonY && invertedY <= vibrateButtonY + vibrateButtonH) {
						// we modified the vibrate setting
						if(renderer.getPreferences().contains("VIBRATE")) {
							renderer.getPreferences().putBoolean("VIBRATE", !renderer.getPreferences().getBoolean("VIBRATE"));
						}
						else {
							renderer.getPreferences().putBoolean("VIBRATE", false);
						}
						renderer.getPreferences().flush();
					}
					else if(x >= soundButtonX && x <= soundButtonX + soundButtonW && invertedY >= soundButtonY && invertedY <= soundButtonY + soundButtonH) {
						// we modified the sound
						if(renderer.getPreferences().contains("SOUND")) {
							renderer.getPreferences().putBoolean("SOUND", !renderer.getPreferences().getBoolean("SOUND"));
						}
						else {
							renderer.getPreferences().putBoolean("SOUND", false);
						}
						renderer.getPreferences().flush();
					}
					else if(x < popupMenuX || x > popupMenuX + popupMenuW || invertedY < popupMenuY || invertedY > popupMenuY + popupMenuH) {
						// clicked outside the popup menu
						renderer.setMenuDisplayed(false);
					}
					else if(x >= restartButtonX && x <= restartButtonX + restartButtonW && invertedY >= restartButtonY && invertedY <= restartButtonY + restartButtonH) {
						// we clicked on restart
						gameGrid.restart();
						renderer.setMenuDisplayed(false);
					}
				}
				else {
					Bubble b = gameGrid.getBubbleAt(line, column);
					// Tapping an already marked bubble pops the marked group; any other cell,
					// including an empty one, starts a new selection there.
					if(b != null && b.marked) {
						gameGrid.popMarkedBubbles();
						
						// Vibration lasts 100 ms and happens unless the stored preference is
						// false.
						if(renderer.getPreferences().contains("VIBRATE")) {
							if(renderer.getPreferences().getBoolean("VIBRATE")) {
								Gdx.input.vibrate(100);
							}
						}
						else {
							Gdx.input.vibrate(100);
						}
						
						if(renderer.getPreferences().contains("SOUND")) {
							if(renderer.getPreferences().getBoolean("SOUND")) {
								renderer.playPopSound();
							}
						}
						else {
							renderer.playPopSound();
						}
					}
					else {
						gameGrid.selectStartingFrom(line, column);
					}
				}
			}
		}
		return true;
	}

	/**
	 * The restart rectangle serves both the game-over screen and the menu popup.
	 */
	public void setRestartButtonPosition(float x, float y, float width, float height) {
		this.restartButtonX = x;
		this.restartButtonY = y;
		this.restartButtonW = width;
		this.restartButtonH = height;
	}
	
	public void setQuitButtonPosition(float x, float y, float width, float height) {
		this.quitButtonX = x;
		this.quitButtonY = y;
		this.quitButtonW = width;
		this.quitButtonH = height;
	}

	public void setSoundButtonPosition(float x, float y, float width, float height) {
		this.soundButtonX = x;
		this.soundButtonY = y;
		this.soundButtonW = width;
		this.soundButtonH = height;
	}

	public void setVibrateButtonPosition(float x, float y, float width, float height) {
		this.vibrateButtonX = x;
		this.vibrateButtonY = y;
		this.vibrateButtonW = width;
		this.vibrateButtonH = height;
	}

	public void setMenuPopupPosition(float x, float y, float width, float height) {
		this.popupMenuX = x;
		this.popupMenuY = y;
		this.popupMenuW = width;
		this.popupMenuH = height;
	}

	public void setNoButtonPosition(float x, float y, float width, float height) {
		this.noButtonX = x;
		this.noButtonY = y;
		this.noButtonW = width;
		this.noButtonH = height;
	}
	
	public void setYesButtonPosition(float x, float y, float width, float height) {
		this.yesButtonX = x;
		this.yesButtonY = y;
		this.yesButtonW = width;
		this.yesButtonH = height;
	}
}
