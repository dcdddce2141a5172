/*
 * Runs a bubble-popping puzzle as a libGDX application listener. create restores the grid and
 * score saved in preferences and sizes every font and layout value from the screen. Each render
 * frame eases bubbles toward their cells, outlines marked groups, draws the score, and then draws
 * at most one overlay: game over, menu, quit or the power-up wheel. The TouchInputProcessor
 * receives the grid and this instance, and its button rectangles are set while popups are drawn,
 * so a button's hit area exists only after its popup has been drawn once. dispose writes an
 * unfinished grid back to preferences.
 */
package com.vincent.caraccio;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.BitmapFont.TextBounds;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer.ShapeType;
import com.vincent.caraccio.engine.Bubble;
import com.vincent.caraccio.engine.Colors;
import com.vincent.caraccio.engine.Grid;
import com.vincent.caraccio.engine.Grid.Orientation;
import com.vincent.caraccio.engine.TouchInputProcessor;

import java.util.Random;

public class BubblePopMain implements ApplicationListener {

	/**
	 * World camera one unit wide and height/width units tall, centered on the origin; the
	 * ShapeRenderer draws in these units while the SpriteBatch keeps its default pixel projection.
	 */
	private OrthographicCamera	camera;
	private ShapeRenderer shapeRenderer;
	/**
	 * radius, span and offsetLeft are fractions of the screen width (world units); the two score
	 * label positions are in pixels.
	 */
	private float radius, span, offsetLeft, scoreLabelPositionX, scoreLabelPositionY;
	private Grid gameGrid;
	private TouchInputProcessor inputProcessor;
	private BitmapFont topScoreFont, popupFont, currentScoreFont;
	private SpriteBatch spriteBatch;
	private Texture menuButton, restartButton;
	private Texture soundIconOn, soundIconOff, vibrateIconOn, vibrateIconOff, powerUpArrow;
	private Preferences preferences;
	/**
	 * Set from outside through the setters; render checks game over before either of them, so a
	 * finished game hides the menu and quit popups.
	 */
	private boolean menuDisplayed, quitDisplayed;
	private Sound popSound;
	private NinePatch popupPatch;
	private Sprite powerUpWheel;
	/**
	 * The wheel runs as three countdowns in seconds (spin, pause, delay before the effect), and
	 * arrowTime accumulates time for the arrow blink during the pause.
	 */
	private float wheelTimeRotationTotal, wheelTimePauseTotal, wheelTimeBeforeApplying, arrowTime;
	/**
	 * Both hold the quadrant color picked during the spin; currentArrowColor then alternates
	 * between white and otherArrowColor while the wheel is paused.
	 */
	private Color otherArrowColor, currentArrowColor;

	@Override
	public void create() {
		
		preferences = Gdx.app.getPreferences("bubble-pop-prefs");
		
		// The saved grid is stored as 13 x 8 comma-separated color names, "null" for empty cells
		String savedState = preferences.getString("SAVED_GRID_STATE");
				
		// An empty string means there is no game to resume, which is what dispose writes after a
		// game over.
		if (savedState != null && savedState.length() > 0) {
			
			String[] colors = savedState.split(",");
			
			Color[][] tmpGrid = new Color[Grid.NB_LINES][Grid.NB_COLS];
			
			for (int l = 0 ; l < Grid.NB_LINES; l++) {
				for (int c = 0; c < Grid.NB_COLS; c++) {
					
					if (!"null".equalsIgnoreCase(colors[l * Grid.NB_COLS + c])) {
						tmpGrid[l][c] = Colors.getColor(colors[l * Grid.NB_COLS + c]);
					}
				}
			}
			
			// The saved score is restored with the grid, so a resumed game keeps its total.
			gameGrid = new Grid(tmpGrid, preferences.getInteger("SAVED_CURRENT_SCORE"));
		}
		else {
			gameGrid = new Grid();
		}
		
		// The processor gets this instance so it can toggle the popups, play sounds and read the
		// layout values through the public accessors.
		inputProcessor = new TouchInputProcessor(gameGrid, this);	
		popSound = Gdx.audio.newSound(Gdx.files.internal("data/pop.ogg"));
		
	    Gdx.input.setInputProcessor(inputProcessor);
		// Catching the back and menu keys delivers them to the input processor instead of letting
		// the system act on them.
		Gdx.input.setCatchBackKey(true);
		Gdx.input.setCatchMenuKey(true);

		int width = Gdx.graphics.getWidth();
		int height = Gdx.graphics.getHeight();
		
		// The bubble diameter is the smaller of 9/80 of the width or 80% of the screen height
		// split over 13 rows. For 480x800, 0.8*1.667/13 = 0.1026 beats 0.1125, so radius = 0.0513;
		// span = min(0.0111, 0.0119) = 0.0111; offsetLeft = (1 - (8*0.1137 + 0.0111))/2 ≈ 0.0397,
		// which centers the 8 columns.
		radius = Math.min(9f / 80f, 0.8f * height / width / 13f) / 2f;
		span = Math.min(1f / 90f, 0.1f * height / width / 14f);
		offsetLeft = (1f - (8 * (radius * 2 + span) + span)) / 2;
		
		camera = new OrthographicCamera(1, height / (float) width);
		shapeRenderer = new ShapeRenderer();
		spriteBatch = new SpriteBatch();
		
		menuButton = new Texture(Gdx.files.internal("data/menu-button.png"));
		menuButton.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		
		restartButton = new Texture(Gdx.files.internal("data/restart-button.png"));
		restartButton.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);	
		
		soundIconOn = new Texture(Gdx.files.internal("data/sound-icon-on.png"));
		soundIconOn.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);	
		
		soundIconOff = new Texture(Gdx.files.internal("data/sound-icon-off.png"));
		soundIconOff.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);	
		
		vibrateIconOn = new Texture(Gdx.files.internal("data/vibrate-icon-on.png"));
		vibrateIconOn.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);	
		
		vibrateIconOff = new Texture(Gdx.files.internal("data/vibrate-icon-off.png"));
		vibrateIconOff.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);	
		
		powerUpArrow = new Texture(Gdx.files.internal("data/power-ups-arrow.png"));
		powerUpArrow.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);	
		
		Texture powerUpWheelTex = new Texture(Gdx.files.internal("data/power-ups.png"));
		powerUpWheelTex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);	
		
		// The wheel is square, with a side equal to the shorter screen side minus one span in
		// pixels: 480 - 0.0111*480 gives 474 px on a 480-wide screen.
		int powerUpWheelSize = (int) (Math.min(width, height) - span * width);
		
		powerUpWheel = new Sprite(powerUpWheelTex);
		powerUpWheel.setSize(powerUpWheelSize, powerUpWheelSize);
		
		// The origin is the center of the square sprite, so setRotation spins the wheel in place.
		powerUpWheel.setOrigin(powerUpWheel.getWidth() / 2f, powerUpWheel.getWidth() / 2f);
						
		topScoreFont = new BitmapFont(Gdx.files.internal("data/opficio.fnt"));
		
		// Scales the font so "Score: 0000" fits the width less a margin and is at most 4% of the
		// screen height tall; the bounds are measured again after scaling because they depend on
		// the scale.
		TextBounds bounds = topScoreFont.getBounds("Score: 0000");
		float scaleX = (width - 0.02f * height) / bounds.width;
		float scaleY = (0.04f * height) / bounds.height;
		
		topScoreFont.setScale(Math.min(scaleX, scaleY));
		topScoreFont.getRegion().getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		bounds = topScoreFont.getBounds("Score: 0000");
		
		topScoreFont.setColor(Colors.FLAT_BLUE);
		
		// Right-aligns the full "Score: 0000" width to the grid's right edge less one span, and
		// sets the baseline above 13 rows plus three spans. render draws "Score:" here and
		// right-aligns the number to the same edge.
		scoreLabelPositionX = (8 * (radius * 2 + span) + span) * width -bounds.width - width * span + offsetLeft * width;
		scoreLabelPositionY = (13 * (radius * 2 + span) + span * 3) * width + bounds.height;

		popupFont = new BitmapFont(Gdx.files.internal("data/opficio.fnt"));
		
		bounds = popupFont.getBounds("Your best score: 0000");		
		// The popup font is scaled so the longest popup line is the screen width minus 60 px wide.
		scaleX = (Gdx.graphics.getWidth() - 60) / bounds.width;
		
		popupFont.setScale(scaleX);
		popupFont.getRegion().getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

		currentScoreFont = new BitmapFont(Gdx.files.internal("data/opficio-outlined.fnt"));
		
		bounds = currentScoreFont.getBounds("000");		
		currentScoreFont.setColor(Color.WHITE);
		// Makes a three-digit number about one bubble radius tall in pixels, so the marked-group
		// score fits on a bubble.
		currentScoreFont.setScale(radius * width / bounds.height);

		currentScoreFont.getRegion().getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		
		// The 30 px borders on every side stay unscaled when the patch is stretched to popup or
		// button size.
		popupPatch = new NinePatch(new Texture(Gdx.files.internal("data/popup.png")), 30, 30, 30, 30);
	}
	
	
	@Override
	public void dispose() {
		
		// Only an unfinished game is saved; after a game over the save is cleared so the next
		// create starts a new Grid.
		if (!gameGrid.isGameOver()) {
			
			// Builds one comma-terminated entry per cell in the row-major order create reads back.
			// Each color's toString must be a name Colors.getColor accepts.
			String colors = "";
			
			for (int l = 0 ; l < Grid.NB_LINES; l++) {
				for (int c = 0; c < Grid.NB_COLS; c++) {
					
					if (gameGrid.getBubbleAt(l, c) == null) {
						colors += "null,";
					}
					else {
						colors += gameGrid.getBubbleAt(l, c).color.toString() + ","; 
					}
				}
			}
			
			preferences.putString("SAVED_GRID_STATE", colors); 
			preferences.putInteger("SAVED_CURRENT_SCORE", gameGrid.getTotalScore()); 
		}
		else {
			preferences.putString("SAVED_GRID_STATE", "");
			preferences.putInteger("SAVED_CURRENT_SCORE", 0);
		}
		
		// flush commits the grid and score before the resources are released.
		preferences.flush();
		
		shapeRenderer.dispose();
		spriteBatch.dispose();
		topScoreFont.dispose();
		popSound.dispose();
		popupFont.dispose();
		currentScoreFont.dispose();
		inputProcessor.dispose();
		
		menuButton.dispose();
		restartButton.dispose();
		soundIconOn.dispose();
		soundIconOff.dispose();
		vibrateIconOn.dispose();
		vibrateIconOff.dispose();
		powerUpArrow.dispose();
		// The wheel and popup textures have no fields of their own, so they are released through
		// the sprite and the nine-patch.
		powerUpWheel.getTexture().dispose();
		popupPatch.getTexture().dispose();
	}
	
	@Override
	public void render() {

		Gdx.gl.glClearColor(1f, 1f, 1f, 1f);
		// The coverage bit is added only when the buffer format uses coverage sampling; otherwise
		// it contributes 0.
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT | (Gdx.graphics.getBufferFormat().coverageSampling?GL20.GL_COVERAGE_BUFFER_BIT_NV:0));

		int width = Gdx.graphics.getWidth();
		int height = Gdx.graphics.getHeight();
		
		// Stays true only if every bubble is already at its cell this frame; the power-up wheel
		// waits for that.
		boolean waitForAnimationsToEnd = true;
		
		// A reading beyond 7 m/s² on one axis picks the orientation, and X is tested before Y.
		// When both axes stay within ±7 the previous orientation is kept.
		if (Gdx.input.getAccelerometerX() > 7) {
			gameGrid.setOrientation(Orientation.FlipLeft);
		}
		else if (Gdx.input.getAccelerometerX() < -7) { 
			gameGrid.setOrientation(Orientation.FlipRight);
		}
		else if (Gdx.input.getAccelerometerY() > 7) { 
			gameGrid.setOrientation(Orientation.Normal);
		}
		else if (Gdx.input.getAccelerometerY() < -7) { 
			gameGrid.setOrientation(Orientation.UpsideDown);
		}		
		
		shapeRenderer.begin(ShapeType.Filled);
		
		for (int line = 0 ; line < Grid.NB_LINES; line++) {
			for (int col = 0 ; col < Grid.NB_COLS; col++) {
				
				// Cell center in world units: x starts at the left edge -0.5 plus offsetLeft, and
				// y starts at the bottom edge -height/width/2.
				float circlePositionX = span + col * (radius * 2 + span) -0.5f + radius + offsetLeft;
				float circlePositionY = span + line * (span + radius * 2) - (height / (float) width) / 2f + radius;
				
				Bubble b = gameGrid.getBubbleAt(line, col);
		
				if (b != null) {

					// Each frame a bubble moves one fifth of its remaining distance and snaps into
					// place within 0.001. The speed therefore depends on the frame rate, and any
					// move clears waitForAnimationsToEnd.
					if (b.currentX <= circlePositionX - 0.001f || b.currentX >= circlePositionX + 0.001f) {
						waitForAnimationsToEnd = false;
						b.currentX += (circlePositionX - b.currentX) / 5f;
					}
					else {
						b.currentX = circlePositionX;
					}
					
					if (b.currentY <= circlePositionY - 0.001f || b.currentY >= circlePositionY + 0.001f) {
						waitForAnimationsToEnd = false;
						b.currentY += (circlePositionY - b.currentY) / 5f;
					}
					else {
						b.currentY = circlePositionY;
					}
					
					shapeRenderer.setColor(b.color);
					// The circle uses 100 segments so large bubbles look smooth.
					shapeRenderer.circle(b.currentX, b.currentY, radius, 100);
				}
			}
		}
		
		shapeRenderer.end();
		
		// -1 marks that no bubble has a top edge. Otherwise the pair holds the highest top edge,
		// in world units, where the group score is placed.
		float scoreX = -1f, scoreY = -1f;
		
		shapeRenderer.begin(ShapeType.Line);
		shapeRenderer.setColor(Color.BLACK);
		
		for (int line = 0 ; line < Grid.NB_LINES; line++) { 
			for (int col = 0 ; col < Grid.NB_COLS; col++) {
			
				// This x leaves out offsetLeft, which each line endpoint adds instead. Edges
				// follow the cell position, not the animated position.
				float circlePositionX = span + col * (radius * 2 + span) -0.5f + radius;
				float circlePositionY = span + line * (span + radius * 2) - (height / (float) width) / 2f + radius;
			
				Bubble b = gameGrid.getBubbleAt(line, col);
				
				if (b != null) {
					
					// Each flagged side gets a black edge half a span outside the circle, so
					// adjacent flagged bubbles form one outline around the group.
					if (b.top) {
						
						float tmpX = circlePositionX - radius - span / 2f + offsetLeft;
						float tmpY = circlePositionY + radius + span / 2f;
						
						shapeRenderer.line(tmpX, tmpY, circlePositionX + radius + span / 2f + offsetLeft, circlePositionY + radius + span / 2f);
						
						// With the strict comparison and lines scanned upward, the leftmost bubble
						// on the highest flagged line keeps the score position.
						if (tmpY > scoreY) {
							scoreX = tmpX;
							scoreY = tmpY;
						}
					}
					
					if (b.bottom) {
						shapeRenderer.line(circlePositionX - radius - span / 2f + offsetLeft, circlePositionY - radius - span / 2f, circlePositionX + radius + span / 2f + offsetLeft, circlePositionY - radius - span / 2f);
					}
					
					if (b.left) {
						shapeRenderer.line(circlePositionX - radius - span / 2f + offsetLeft, circlePositionY - radius - span / 2f, circlePositionX - radius - span / 2f + offsetLeft, circlePositionY + radius + span / 2f);
					}
					
					if (b.right) {
						shapeRenderer.line(circlePositionX + radius + span / 2f + offsetLeft, circlePositionY - radius - span / 2f, circlePositionX + radius + span / 2f + offsetLeft, circlePositionY + radius + span / 2f);
					}
				}
			}
		}
		
		shapeRenderer.end();
		
		spriteBatch.begin();
		
		topScoreFont.draw(spriteBatch, "Score:", scoreLabelPositionX, scoreLabelPositionY);
		
		// Pads to four digits, so 42 shows as "0042"; a score above 9999 is wider and still
		// right-aligned.
		String stringToDisplay = String.format("%04d", gameGrid.getTotalScore());
		TextBounds scoreBounds = topScoreFont.getBounds(stringToDisplay);
		
		float scoreNumberPositionX = (8 * (radius * 2 + span) + span) * width - scoreBounds.width - width * span + offsetLeft * width;
		float scoreNumberPositionY = (13 * (radius * 2 + span) + span * 3) * width + scoreBounds.height;
		
		topScoreFont.draw(spriteBatch, stringToDisplay, scoreNumberPositionX, scoreNumberPositionY);

		// Resets the batch tint the power-up arrow may have left from the previous frame before
		// the menu button is drawn.
		spriteBatch.setColor(Color.WHITE);
		// The menu button is one bubble diameter square at the top left, above the 13 rows.
		spriteBatch.draw(menuButton, (span + offsetLeft) * width, (13 * (radius * 2 + span) + span * 2) * width, radius * 2 * width, radius * 2 * width);
		
		if (scoreX != -1 && scoreY != -1) {

			// Converts world units to pixels (x + 0.5, and y plus half the world height, times
			// width). Adding and removing one radius moves from the top-left corner to roughly the
			// bubble's center; the bounds divisors then roughly center the text there.
			scoreX = (scoreX + 0.5f) * width + radius * width;
			scoreY = ((height / (float) width) / 2 + scoreY) * width - radius  * width;
			
			TextBounds currentScoreBounds = currentScoreFont.getBounds(Integer.toString(gameGrid.getMarkedScore()));

			scoreX -= currentScoreBounds.width / 2.3f;
			scoreY += currentScoreBounds.height / 2.4f;
			
			currentScoreFont.draw(spriteBatch, Integer.toString(gameGrid.getMarkedScore()), scoreX, scoreY);
		}

		spriteBatch.end();
		
		if (gameGrid.isGameOver()) {	
			
			// Runs every frame while the game is over but writes only when the score beats the
			// stored best.
			if (preferences != null && gameGrid.getTotalScore() > preferences.getInteger("LOCAL_BEST_SCORE")) { 
				preferences.putInteger("LOCAL_BEST_SCORE", gameGrid.getTotalScore());
				preferences.flush();
			}
			
			drawGameOverPopup();
		}
		else 
		if (menuDisplayed) {
			drawMenuPopup();
		}
		else if (quitDisplayed) {		
			drawQuitPopup();
		}
		else if (gameGrid.isPowerUp() && waitForAnimationsToEnd) {
		
			// A new spin starts only when all three countdowns are spent; it lasts 2 to 3 s, then
			// pauses 1 s and waits 0.3 s before the effect.
			if (wheelTimeRotationTotal <= 0 && wheelTimePauseTotal <= 0 && wheelTimeBeforeApplying <= 0) {
				wheelTimeRotationTotal = 2f + new Random().nextFloat();
				wheelTimePauseTotal = 1f;
				wheelTimeBeforeApplying = 0.3f;
				powerUpWheel.setRotation(0);
			}
			
			drawPowerUpWheel();
		}
	}

	private void drawPowerUpWheel() {
		
		int width = Gdx.graphics.getWidth();
		int height = Gdx.graphics.getHeight();

		// This countdown keeps falling during the later phases, so it stays negative until render
		// resets it.
		wheelTimeRotationTotal -= Gdx.graphics.getDeltaTime();
		
		float arrowSize = powerUpWheel.getWidth() / 4f;
		
		spriteBatch.begin();
		powerUpWheel.setPosition((width - powerUpWheel.getWidth()) / 2, (height - powerUpWheel.getHeight()) / 2);
		
		if (wheelTimeRotationTotal >= 0) {
		
			// Each frame adds 8 degrees per remaining second, so the wheel slows to a stop; at 2.5
			// s left it turns 20 degrees per frame. The rotation only grows, so the modulo below
			// is never negative.
			powerUpWheel.setRotation(powerUpWheel.getRotation() + (8f * wheelTimeRotationTotal));
			powerUpWheel.draw(spriteBatch);
			
			float currentRotation = powerUpWheel.getRotation() % 360;
			
			// The 90-degree quadrant sets the arrow tint. The same quadrant later selects the
			// effect, so the color shows which effect will apply.
			if (currentRotation >= 270 && currentRotation < 360) {
				spriteBatch.setColor(Colors.FLAT_PURPLE);
			}			
			else
			if (currentRotation >= 180 && currentRotation < 270) {
				spriteBatch.setColor(Colors.FLAT_ORANGE);
			}
			else
			if (currentRotation >= 90 && currentRotation < 180) {
				spriteBatch.setColor(Colors.FLAT_GREEN);
			}
			else {
				spriteBatch.setColor(Colors.FLAT_BLUE);
			}

			currentArrowColor = otherArrowColor = spriteBatch.getColor();

			// The arrow is a quarter of the wheel size and sits above the wheel center by two
			// arrow sizes less a tenth, just inside the top rim.
			spriteBatch.draw(powerUpArrow, (width - arrowSize) / 2f, powerUpWheel.getHeight() / 2f + powerUpWheel.getY() + 2f * arrowSize - arrowSize / 10f, arrowSize, arrowSize);
		}
		else {
			
			// After the spin, the wheel stays still for the pause. Once the pause ends nothing is
			// drawn during the final 0.3 s delay.
			wheelTimePauseTotal -= Gdx.graphics.getDeltaTime();
			
			if (wheelTimePauseTotal <= 0) {

				wheelTimeBeforeApplying -= Gdx.graphics.getDeltaTime();
				
				// All four effects use the count from the last pop. If gameGrid.isPowerUp() is
				// still true on the next settled frame, render starts another spin because every
				// timer is spent.
				if (wheelTimeBeforeApplying <= 0) {
				
					float currentRotation = powerUpWheel.getRotation() % 360;
					
					if (currentRotation >= 270 && currentRotation < 360) {
						gameGrid.transformNBubblesToSameColor(gameGrid.getLastBubblesPoppedCount());
					}
					else
					if (currentRotation >= 180 && currentRotation < 270) {
						gameGrid.addNBubbles(gameGrid.getLastBubblesPoppedCount(), Colors.getRandomColor());
					}
					else					
					if (currentRotation >= 90 && currentRotation < 180) {
						gameGrid.popNRandomBubbles(gameGrid.getLastBubblesPoppedCount());
					}
					else {
						gameGrid.addNBubbles(gameGrid.getLastBubblesPoppedCount(), null);
					}
				}
			}
			else {
				powerUpWheel.draw(spriteBatch);
				
				arrowTime += Gdx.graphics.getDeltaTime();
				
				if (arrowTime >= 0.15f) {
					// Compares references with Color.WHITE, switching the arrow between white and
					// the quadrant color every 0.15 s.
					currentArrowColor = currentArrowColor == Color.WHITE ? otherArrowColor : Color.WHITE;
					arrowTime = 0f;
				}
				
				spriteBatch.setColor(currentArrowColor);
				spriteBatch.draw(powerUpArrow, (width - arrowSize) / 2f, powerUpWheel.getHeight() / 2f + powerUpWheel.getY() + 2f * arrowSize - arrowSize / 10f, arrowSize, arrowSize);
			}
		}
		
		spriteBatch.end();
	}


	private void drawQuitPopup() {
		
		int width = Gdx.graphics.getWidth();
		int height = Gdx.graphics.getHeight();
		
		float popupWidth = 0, popupHeight = 0;
		
		popupFont.setColor(Colors.FLAT_BLUE);
		TextBounds gameOverBounds = popupFont.getBounds("EXIT GAME?");
		
		// The popup is as wide as its title plus 60 px. Its height adds the title, a divider, one
		// button row and gaps of height/40.
		popupWidth = Math.max(popupWidth, gameOverBounds.width);
		
		popupHeight += gameOverBounds.height;
		popupHeight += 0.005f * height + height / 40f;
		popupHeight += popupFont.getLineHeight() + height / 40f;
	
		spriteBatch.begin();
		
		// The 60 px padding is added after measuring; the popup is then centered on screen in
		// pixel coordinates.
		popupWidth += 60;
		popupHeight += 60;
		
		float popupPositionX = width / 2f - popupWidth / 2f;
		float popupPositionY = height / 2f - popupHeight / 2f;
		
		popupPatch.setColor(Color.WHITE);
		popupPatch.draw(spriteBatch, popupPositionX, popupPositionY, popupWidth, popupHeight);
		
		gameOverBounds = popupFont.getBounds("EXIT GAME?");

		float currentTextX = popupWidth / 2f + popupPositionX - gameOverBounds.width / 2f;
		float currentTextY = popupPositionY + popupHeight - height / 40f;
		
		popupFont.draw(spriteBatch, "EXIT GAME?", currentTextX, currentTextY);
				
		// The buttons sit 15 px above the popup bottom and are one font line plus 20 px tall.
		float buttonsY = popupPositionY + 15;
		
		popupPatch.setColor(Colors.FLAT_GREEN);		
		// Each button is (popupWidth - 40)/2 wide, leaving 15 px margins and a 10 px gap. For
		// popupWidth 400 the buttons span 15-195 and 205-385.
		popupPatch.draw(spriteBatch, popupPositionX + 15, buttonsY, (popupWidth - 40) / 2, popupFont.getLineHeight() + 20);
		
		// The hit rectangle uses the same pixel values as the drawn button, so moving a button
		// means changing both calls.
		inputProcessor.setNoButtonPosition(15 + popupPositionX, buttonsY, (popupWidth - 40) / 2, popupFont.getLineHeight() + 20);

		TextBounds buttonBounds = popupFont.getBounds("No");	
				
		currentTextX = (15 + popupPositionX) + (popupWidth - 40) / 4f - buttonBounds.width / 2f;
		
		popupFont.setColor(Color.WHITE);
		// The label is centered in its half, and 0.019 of the screen height lifts the baseline
		// into the button.
		popupFont.draw(spriteBatch, "No", currentTextX, buttonBounds.height + buttonsY + 0.019f * height) ;
		
		popupPatch.setColor(Colors.FLAT_RED);		
		popupPatch.draw(spriteBatch, 25 + popupPositionX + (popupWidth - 40) / 2, buttonsY, (popupWidth - 40) / 2, popupFont.getLineHeight() + 20);
		
		inputProcessor.setYesButtonPosition(25 + popupPositionX + (popupWidth - 40) / 2, buttonsY, (popupWidth - 40) / 2, popupFont.getLineHeight() + 20);

		buttonBounds = popupFont.getBounds("Yes");	
		
		currentTextX = (25 + popupPositionX + (popupWidth - 40) / 2) + (popupWidth - 40) / 4f - buttonBounds.width / 2;		
		
		popupFont.setColor(Color.WHITE);
		popupFont.draw(spriteBatch, "Yes", currentTextX, buttonBounds.height + buttonsY + 0.019f * height);
		
		spriteBatch.end();
		
		shapeRenderer.begin(ShapeType.Filled);
		shapeRenderer.setColor(Colors.FLAT_BLUE);

		gameOverBounds = popupFont.getBounds("GAME OVER");
		
		// Draws the divider under the title with the ShapeRenderer in world units. Pixel values
		// are divided by width and shifted by half the world size, and the line is 0.005 of the
		// width thick.
		shapeRenderer.rect((15 + popupPositionX) / width - 0.5f, (height - popupPositionY - gameOverBounds.height - height / 40f * 1.5f) / width - (height / (float) width) / 2f, (popupWidth - 30) / width, 0.005f);
		
		shapeRenderer.end();
	}
	
	private void drawMenuPopup() {

		int width = Gdx.graphics.getWidth();
		int height = Gdx.graphics.getHeight();
		
		float popupWidth = 0, popupHeight = 0;
		
		popupFont.setColor(Colors.FLAT_BLUE);
		TextBounds gameOverBounds = popupFont.getBounds("MENU");
		
		popupWidth = Math.max(popupWidth, gameOverBounds.width);
		popupHeight += gameOverBounds.height;
		popupHeight += 0.005f * height + height / 40f;

		// The best-score line is measured and drawn only when preferences exist; its value
		// defaults to 0 when unsaved.
		if (preferences != null) {
			
			TextBounds yourBestScoreBounds = popupFont.getBounds(String.format("Your best score: %04d", preferences.getInteger("LOCAL_BEST_SCORE")));
			
			popupWidth = Math.max(popupWidth, yourBestScoreBounds.width);
			popupHeight += yourBestScoreBounds.height + height / 40f; 
		}
		
		// The icon row is width/5 tall, matching the square icons below.
		popupHeight += (width / 5f) + height / 40f; 	
		
		spriteBatch.begin();
		
		popupWidth += 60;
		popupHeight += 60;
		
		float popupPositionX = width / 2f - popupWidth / 2f;
		float popupPositionY = height / 2f - popupHeight / 2f;
		
		popupPatch.setColor(Color.WHITE);
		popupPatch.draw(spriteBatch, popupPositionX, popupPositionY, popupWidth, popupHeight);
		
		gameOverBounds = popupFont.getBounds("MENU");

		float currentTextX = popupWidth / 2f + popupPositionX - gameOverBounds.width / 2f;
		float currentTextY = popupPositionY + popupHeight - height / 40f;  
		
		popupFont.draw(spriteBatch, "MENU", currentTextX, currentTextY) ;		
		
		if (preferences != null) {
			
			TextBounds yourBestScoreBounds = popupFont.getBounds(String.format("Your best score: %04d", preferences.getInteger("LOCAL_BEST_SCORE")));
			
			currentTextX = popupWidth / 2f + popupPositionX - yourBestScoreBounds.width / 2f;
			currentTextY -= yourBestScoreBounds.height + height / 40f; 
			
			popupFont.draw(spriteBatch, String.format("Your best score: %04d", preferences.getInteger("LOCAL_BEST_SCORE")), currentTextX, currentTextY) ;
		}
		
		// Moves from the best-score baseline down by one icon size and three gaps to the icons'
		// bottom edge.
		currentTextY -= (width / 5f) + 3 * height / 40f; 
		
		// A missing SOUND or VIBRATE key is shown as on.
		if (preferences.contains("SOUND")) {
			if (preferences.getBoolean("SOUND")) {
				spriteBatch.draw(soundIconOn, width / 10f, currentTextY, width / 5f, width / 5f);
			}
			else {
				spriteBatch.draw(soundIconOff, width / 10f, currentTextY, width / 5f, width / 5f);
			}
		}
		else {
			spriteBatch.draw(soundIconOn, width / 10f, currentTextY, width / 5f, width / 5f);
		}

		if (preferences.contains("VIBRATE")) {
			if (preferences.getBoolean("VIBRATE")) {
				spriteBatch.draw(vibrateIconOn, 4 * width / 10f, currentTextY, width / 5f, width / 5f);
			}
			else {
				spriteBatch.draw(vibrateIconOff, 4 * width / 10f, currentTextY, width / 5f, width / 5f);
			}
		}
		else {
			spriteBatch.draw(vibrateIconOn, 4 * width / 10f, currentTextY, width / 5f, width / 5f);
		}
		
		// The three icons start at 1/10, 4/10 and 7/10 of the width, each 1/5 wide, leaving 1/10
		// gaps and margins.
		spriteBatch.draw(restartButton, 7 * width / 10f, currentTextY, width / 5f, width / 5f);

		spriteBatch.end();
		
		// Hit rectangles are registered after drawing with the drawn values; the popup bounds are
		// registered as well.
		inputProcessor.setSoundButtonPosition(width / 10f, currentTextY, width / 5f, width / 5f);
		inputProcessor.setVibrateButtonPosition(4 * width / 10f, currentTextY, width / 5f, width / 5f);
		inputProcessor.setRestartButtonPosition(7 * width / 10f, currentTextY, width / 5f, width / 5f);
		inputProcessor.setMenuPopupPosition(popupPositionX, popupPositionY, popupWidth, popupHeight);
		
		shapeRenderer.begin(ShapeType.Filled);
		shapeRenderer.setColor(Colors.FLAT_BLUE);

		gameOverBounds = popupFont.getBounds("GAME OVER");
		
		shapeRenderer.rect((15 + popupPositionX) / width - 0.5f, (height - popupPositionY - gameOverBounds.height - height / 40f * 1.5f) / width - (height / (float) width) / 2f, (popupWidth - 30) / width, 0.005f);
		
		shapeRenderer.end();
	}

	private void drawGameOverPopup() {

		int width = Gdx.graphics.getWidth();
		int height = Gdx.graphics.getHeight();
		
		float popupWidth = 0, popupHeight = 0;
		
		popupFont.setColor(Colors.FLAT_BLUE);
		TextBounds gameOverBounds = popupFont.getBounds("GAME OVER");
		
		popupWidth = Math.max(popupWidth, gameOverBounds.width);
		popupHeight += gameOverBounds.height;
		popupHeight += 0.005f * height + height / 40f;
		
		// Sizes the box from the title, the score line, the optional best-score line and one
		// button row, taking the widest line as the width.
		TextBounds yourScoreBounds = popupFont.getBounds(String.format("Your score: %04d", gameGrid.getTotalScore()));
		
		popupWidth = Math.max(popupWidth, yourScoreBounds.width);
		popupHeight += yourScoreBounds.height + height / 40f;

		if (preferences != null) {
			TextBounds yourBestScoreBounds = popupFont.getBounds(String.format("Your best score: %04d", preferences.getInteger("LOCAL_BEST_SCORE")));
			
			popupWidth = Math.max(popupWidth, yourBestScoreBounds.width);
			popupHeight += yourBestScoreBounds.height + height / 40f;
		}

		popupHeight += popupFont.getLineHeight() + height / 40f;

		spriteBatch.begin();
		
		popupWidth += 60;
		popupHeight += 60;
		
		float popupPositionX = width / 2f - popupWidth / 2f;
		float popupPositionY = height / 2f - popupHeight / 2f;
		
		popupPatch.setColor(Color.WHITE);
		popupPatch.draw(spriteBatch, popupPositionX, popupPositionY, popupWidth, popupHeight);
		
		gameOverBounds = popupFont.getBounds("GAME OVER");

		float currentTextX = popupWidth / 2f + popupPositionX - gameOverBounds.width / 2f;
		float currentTextY = popupPositionY + popupHeight - height / 40f;  
		
		popupFont.draw(spriteBatch, "GAME OVER", currentTextX, currentTextY) ;
		
		yourScoreBounds = popupFont.getBounds(String.format("Your score: %04d", gameGrid.getTotalScore()));

		currentTextX = popupWidth / 2f + popupPositionX - yourScoreBounds.width / 2f;
		// Steps down by the title height, the divider and one and a half gaps.
		currentTextY -= gameOverBounds.height + 0.005f * height + height / 40f * 1.5f; // height of previous text
		
		popupFont.draw(spriteBatch, String.format("Your score: %04d", gameGrid.getTotalScore()), currentTextX, currentTextY) ;
		
		if (preferences != null) {
			TextBounds yourBestScoreBounds = popupFont.getBounds(String.format("Your best score: %04d", preferences.getInteger("LOCAL_BEST_SCORE")));
			
			currentTextX = popupWidth / 2f + popupPositionX - yourBestScoreBounds.width / 2f;
			currentTextY -= yourBestScoreBounds.height + height / 40f;
			
			popupFont.draw(spriteBatch, String.format("Your best score: %04d", preferences.getInteger("LOCAL_BEST_SCORE")), currentTextX, currentTextY) ;
		}
		
		float buttonsY = popupPositionY + 15;
		
		popupPatch.setColor(Colors.FLAT_GREEN);		
		popupPatch.draw(spriteBatch, popupPositionX + 15, buttonsY, (popupWidth - 40) / 2, popupFont.getLineHeight() + 20);
		
		// Retry uses the same restart rectangle as the menu's restart icon, so whichever popup was
		// drawn last owns it.
		inputProcessor.setRestartButtonPosition(15 + popupPositionX, buttonsY, (popupWidth - 40) / 2, popupFont.getLineHeight() + 20);

		TextBounds buttonBounds = popupFont.getBounds("Retry");	
		
		currentTextX = (15 + popupPositionX) + (popupWidth - 40) / 4f - buttonBounds.width / 2f;
		
		popupFont.setColor(Color.WHITE);
		popupFont.draw(spriteBatch, "Retry", currentTextX, buttonBounds.height + buttonsY + 0.019f * height) ;
		
		popupPatch.setColor(Colors.FLAT_RED);		
		popupPatch.draw(spriteBatch, 25 + popupPositionX + (popupWidth - 40) / 2, buttonsY, (popupWidth - 40) / 2, popupFont.getLineHeight() + 20);
		
		// Quit takes the right half, laid out like the quit popup's Yes button.
		inputProcessor.setQuitButtonPosition(25 + popupPositionX + (popupWidth - 40) / 2, buttonsY, (popupWidth - 40) / 2, popupFont.getLineHeight() + 20);

		buttonBounds = popupFont.getBounds("Quit");	
		
		currentTextX = (25 + popupPositionX + (popupWidth - 40) / 2) + (popupWidth - 40) / 4f - buttonBounds.width / 2;		
		
		popupFont.setColor(Color.WHITE);
		popupFont.draw(spriteBatch, "Quit", currentTextX, buttonBounds.height + buttonsY + 0.019f * height);
		
		spriteBatch.end();
		
		shapeRenderer.begin(ShapeType.Filled);
		shapeRenderer.setColor(Colors.FLAT_BLUE);

		gameOverBounds = popupFont.getBounds("GAME OVER");
		
		shapeRenderer.rect((15 + popupPositionX) / width - 0.5f, (height - popupPositionY - gameOverBounds.height - height / 40f * 1.5f) / width - (height / (float) width) / 2f, (popupWidth - 30) / width, 0.005f);
		
		shapeRenderer.end();
	}
	
	@Override
	public void resize(int width, int height) {

		// The parameters are replaced by the current graphics size. Only radius, span, offsetLeft
		// and the camera are recomputed; font scales, score label positions and wheel size keep
		// their create values.
		width = Gdx.graphics.getWidth();
		height = Gdx.graphics.getHeight();
		
		radius = Math.min(9f / 80f, 0.8f * height / width / 13f) / 2f;
		span = Math.min(1f / 90f, 0.1f * height / width / 14f);
		offsetLeft = (1f - (8 * (radius * 2 + span) + span)) / 2;
		
		camera = new OrthographicCamera(1, height / (float) width);
		// Only the ShapeRenderer gets the world projection; the SpriteBatch keeps drawing in
		// pixels.
		shapeRenderer.setProjectionMatrix(camera.combined);
	}

	@Override
	public void pause() {
		
	}

	@Override
	public void resume() {
		
	}
	
	/**
	 * Returns the bubble radius in world units (a fraction of the screen width); resize recomputes
	 * it.
	 */
	public float getRadius() {
		return radius;
	}

	/**
	 * Overrides the radius until the next resize, which recomputes it from the screen size.
	 */
	public void setRadius(float radius) {
		this.radius = radius;
	}

	/**
	 * Returns the gap between cells in world units (a fraction of the screen width); resize
	 * recomputes it.
	 */
	public float getSpan() {
		return span;
	}

	/**
	 * Overrides the gap until the next resize, which recomputes it from the screen size.
	 */
	public void setSpan(float span) {
		this.span = span;
	}
	
	public Preferences getPreferences() {
		return preferences;
	}
	
	/**
	 * A preferences object set to null only skips the best-score lines; the menu's SOUND and
	 * VIBRATE checks still call it.
	 */
	public void setPreferences(Preferences preferences) {
		this.preferences = preferences;
	}
	
	public boolean isMenuDisplayed() {
		return menuDisplayed;
	}
	
	/**
	 * Takes effect on the next frame, and only while the game is not over.
	 */
	public void setMenuDisplayed(boolean menuDisplayed) {
		this.menuDisplayed = menuDisplayed;
	}
	
	/**
	 * Plays the sound loaded in create, so it can only be called after create and before dispose.
	 */
	public void playPopSound() {
		popSound.play();
	}
	
	public boolean isQuitDisplayed() {
		return quitDisplayed;
	}
	
	/**
	 * Takes effect on the next frame, and only if the game is not over and the menu is not shown.
	 */
	public void setQuitDisplayed(boolean quitDisplayed) {
		this.quitDisplayed = quitDisplayed;
	}

	/**
	 * Returns the left margin, in world units, that centers the 8 columns.
	 */
	public float getOffsetLeft() {
		return offsetLeft;
	}


	/**
	 * Overrides the margin until the next resize, which recomputes it.
	 */
	public void setOffsetLeft(float offsetLeft) {
		this.offsetLeft = offsetLeft;
	}
	
}
