/*
 * Each test clears and seeds the game's preferences and opens a fresh LwjglApplication around a
 * BubblePopMain whose dispose() releases the quit latch. It then drives the game only through
 * onGame, which runs a step on the game's thread and waits for it. Touches, key releases and a
 * proxied Gdx.input imitate the phone, and results are read from the game's getters, from a
 * rendered frame's pixels, or from the preferences read back after the game quits. Pixel positions
 * come from the game's radius, span and left offset, which are in units of the window width.
 */
package com.vincent.caraccio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Input.Buttons;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.backends.lwjgl.LwjglApplication;
import com.badlogic.gdx.backends.lwjgl.LwjglApplicationConfiguration;
import com.badlogic.gdx.backends.lwjgl.LwjglNativesLoader;
import com.badlogic.gdx.backends.lwjgl.LwjglPreferences;
import com.badlogic.gdx.utils.ScreenUtils;
import com.vincent.caraccio.engine.Grid;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;

/**
 * Plays the game in a real window on the desktop backend, as the launcher starts it. Each test seeds
 * the board through the game's save, drives it with the calls the backend makes, and reads what the
 * game shows or saves. The preferences live under the user.home that the pom gives the tests.
 */
public class BubblePopGameTest {

	/** The launcher's window size; the popup buttons tapped below are placed for it. */
	private static final int WIDTH = 480, HEIGHT = 800;
	/** Settled for normal gravity: a blue and a yellow pair. Popping the blue pair gives POPPED. */
	private static final String BOARD = "0,4=B 0,5=B 0,6=G 0,7=Y 1,4=R 1,7=Y";
	/**
	 * The blue pair scores 2. The red falls from 1,4 to 0,4, and the columns then close toward
	 * column 7, which puts it at 0,5.
	 */
	private static final String POPPED = "0,5=R 0,6=G 0,7=Y 1,7=Y";
	/**
	 * These are y positions from the top edge: first the quit popup's No/Yes row, then the
	 * game-over Retry/Quit row, then the menu's icons. The buttons are touched 20 px either side
	 * of the centre.
	 */
	private static final int BUTTONS_Y = 440, GAME_OVER_BUTTONS_Y = 484, MENU_ICONS_Y = 438;

	private LwjglApplication app;
	private BubblePopMain game;
	/**
	 * JUnit makes a new instance for each test, so each test gets a fresh latch. Awaiting it waits
	 * for the game's dispose().
	 */
	private final CountDownLatch quit = new CountDownLatch(1);

	@BeforeClass
	public static void needsAnX86Machine() {
		// assumeTrue skips every test of the class here instead of failing them.
		assumeTrue("LWJGL 2 ships no Arm natives: the game's window needs an x86 machine",
			System.getProperty("os.arch").matches("amd64|x86_64|x86|i386"));
	}

	@After
	public void closeWindow() {
		// app stays null when start() failed before opening a window. Stopping here ends a window
		// that a failed test left open, so that the next test's window is the only one.
		if (app != null) {
			app.stop();
		}
	}

	@Test
	public void newGameDealsAFullBoardAndFollowsTheWindowSize() throws Exception {
		start(null, 0);
		// At 480x800 the radius is 0.8 * 800 / 480 / 13 / 2 ≈ 0.0513 of the width, about 24.6 px.
		assertEquals(0.8f * HEIGHT / WIDTH / 13f / 2f, game.getRadius(), 1e-5f);
		// This turns the window to 800x480. The empty step that follows lets the backend pass the
		// new size to the game before the radius, now 0.8 * 480 / 800 / 13 / 2 ≈ 0.0185, is read.
		onGame(() -> Gdx.graphics.setDisplayMode(HEIGHT, WIDTH, false));
		onGame(() -> { });
		assertEquals(0.8f * WIDTH / HEIGHT / 13f / 2f, game.getRadius(), 1e-5f);
		quitGame();
		assertSavedNewGame();
	}

	@Test
	public void resumesTheSavedBoardAndScore() throws Exception {
		start(BOARD, 42);
		quitGame();
		assertSaved(BOARD, 42);
	}

	@Test
	public void tapMarksAGroupAndDrawsItsScoreButALoneBubbleMarksNothing() throws Exception {
		start(BOARD, 0);
		// The green at 0,6 has no same-coloured neighbour, so nothing is marked and the whole
		// frame holds no near-black pixel.
		tap(0, 6);
		assertEquals(0, darkPixels(0, 0, WIDTH, HEIGHT));
		tap(0, 4);
		// The score is drawn in the outlined font, the only dark pixels inside a bubble.
		float cell = (game.getRadius() * 2 + game.getSpan()) * WIDTH, half = game.getRadius() * WIDTH * 0.7f;
		// The square is 1.4 radii wide around the centre of cell 0,4. Its y counts from the bottom
		// edge, as the frame buffer is read, so there is no HEIGHT flip as in tap().
		int x = (int) ((game.getOffsetLeft() + game.getSpan() + game.getRadius()) * WIDTH + 4 * cell - half);
		int y = (int) ((game.getSpan() + game.getRadius()) * WIDTH - half);
		assertTrue(darkPixels(x, y, (int) (2 * half), (int) (2 * half)) > 0);
	}

	@Test
	public void tappingAMarkedGroupPopsItDropsAndClosesColumns() throws Exception {
		start(BOARD, 0);
		List<Object> vibrations = new ArrayList<Object>();
		// A tilt of 0 keeps normal gravity, and each vibrate argument is recorded.
		phone(0f, vibrations);
		// The first tap marks the blue pair and the second pops it, which vibrates once for 100
		// ms.
		tap(0, 4);
		tap(0, 4);
		assertEquals(Arrays.asList(100), vibrations);
		quitGame();
		assertSaved(POPPED, 2);
	}

	@Test
	public void tiltingThePhoneLeftDropsTheBubblesLeft() throws Exception {
		start("0,5=B 0,6=B 0,7=R 1,7=R", 0);
		// A phone tilted to the left reads +9.81 on its x axis.
		phone(9.81f, new ArrayList<Object>());
		// The empty step lets the game run once more with the tilt in place before it quits. The
		// save then shows each line's bubbles slid to column 0 in order.
		onGame(() -> { });
		quitGame();
		assertSaved("0,0=B 0,1=B 0,2=R 1,0=R", 0);
	}

	@Test
	public void backUndoesAPopOnceThenAsksToQuit() throws Exception {
		start(BOARD, 3);
		tap(0, 4);
		tap(0, 4);
		// The first BACK undoes the pop, which scored 3 + 2 = 5. The second finds nothing left to
		// undo and shows the quit popup.
		key(Keys.BACK);
		assertFalse(game.isQuitDisplayed());
		key(Keys.BACK);
		assertTrue(game.isQuitDisplayed());
		quitGame();
		assertSaved(BOARD, 3);
	}

	@Test
	public void popOfEightSpinsTheWheelWithoutInputThenAppliesAPowerUp() throws Exception {
		// A red bottom line under columns of one colour each, so no power-up can end the game.
		StringBuilder board = new StringBuilder();
		for (int l = 0; l < Grid.NB_LINES; l++) {
			for (int c = 0; c < Grid.NB_COLS; c++) {
				board.append(' ').append(l).append(',').append(c).append('=').append(l == 0 ? 'R' : "BBGGYYPP".charAt(c));
			}
		}
		start(board.toString().trim(), 0);
		// Marking and popping the red line of eight scores 8 * 7 = 56 and starts the wheel.
		tap(0, 0);
		tap(0, 0);
		// MENU is ignored while the wheel spins. The loop resends it every 200 ms for up to 15 s
		// until the menu opens, which shows input is back.
		key(Keys.MENU);
		assertFalse(game.isMenuDisplayed());
		long end = System.currentTimeMillis() + 15000;
		while (!game.isMenuDisplayed() && System.currentTimeMillis() < end) {
			Thread.sleep(200);
			key(Keys.MENU);
		}
		assertTrue("the wheel gave input back", game.isMenuDisplayed());
		quitGame();
		int bubbles = savedCells().split(" ").length, score = preferences().getInteger("SAVED_CURRENT_SCORE");
		// Recolour 8 or add 8 keep the pop's 56 points; popping 8 more adds 20 points each.
		assertTrue(bubbles + " bubbles, score " + score, (bubbles == 96 || bubbles == 104) && score == 56 || bubbles == 88 && score == 216);
	}

	@Test
	public void menuTogglesSoundAndVibrateClosesAndRestarts() throws Exception {
		start(BOARD, 30);
		key(Keys.MENU);
		assertTrue(game.isMenuDisplayed());
		// The first icon turns sound off and the second turns vibration off. Both reads default to
		// true, so false means the toggle wrote it.
		touch(WIDTH / 5, MENU_ICONS_Y);
		touch(WIDTH / 2, MENU_ICONS_Y);
		assertFalse(game.getPreferences().getBoolean("SOUND", true));
		assertFalse(game.getPreferences().getBoolean("VIBRATE", true));
		// A touch near the top closes the menu. tap(13, 0) opens it again, and BACK closes it.
		touch(WIDTH / 2, 50);
		assertFalse(game.isMenuDisplayed());
		tap(13, 0);
		assertTrue(game.isMenuDisplayed());
		key(Keys.BACK);
		assertFalse(game.isMenuDisplayed());
		tap(13, 0);
		// The third icon restarts the game, so a full new board and score 0 are saved.
		touch(4 * WIDTH / 5, MENU_ICONS_Y);
		assertFalse(game.isMenuDisplayed());
		quitGame();
		assertSavedNewGame();
	}

	@Test
	public void backWithNothingToUndoAsksBeforeQuittingAndYesSaves() throws Exception {
		start(BOARD, 7);
		key(Keys.BACK);
		assertTrue(game.isQuitDisplayed());
		// Left of centre on the popup row is No. Two BACKs after it open and close the popup
		// again, and right of centre is Yes.
		touch(WIDTH / 2 - 20, BUTTONS_Y);
		assertFalse(game.isQuitDisplayed());
		key(Keys.BACK);
		key(Keys.BACK);
		assertFalse(game.isQuitDisplayed());
		key(Keys.BACK);
		touch(WIDTH / 2 + 20, BUTTONS_Y);
		// Yes closes the game by itself, so only the latch is awaited and app.exit() is not
		// called.
		assertTrue("Yes quits", quit.await(10, TimeUnit.SECONDS));
		assertSaved(BOARD, 7);
	}

	@Test
	public void gameOverRaisesTheBestScoreAndRetryDealsANewGame() throws Exception {
		start("0,6=R 0,7=R", 10);
		// Popping the only pair scores 10 + 2 = 12 and empties the board, which ends the game. The
		// empty step waits another loop pass before the best score is read.
		tap(0, 6);
		tap(0, 6);
		onGame(() -> { });
		assertEquals(12, game.getPreferences().getInteger("LOCAL_BEST_SCORE"));
		// The left game-over button retries and deals a new game with score 0.
		touch(WIDTH / 2 - 20, GAME_OVER_BUTTONS_Y);
		quitGame();
		assertSavedNewGame();
	}

	@Test
	public void quitAfterGameOverClearsTheSave() throws Exception {
		// No two neighbours share a colour, so the game is over from the start. The right button
		// quits, and the save is emptied with score 0.
		start("0,6=R 0,7=B", 5);
		touch(WIDTH / 2 + 20, GAME_OVER_BUTTONS_Y);
		assertTrue("Quit quits", quit.await(10, TimeUnit.SECONDS));
		assertEquals("", preferences().getString("SAVED_GRID_STATE"));
		assertEquals(0, preferences().getInteger("SAVED_CURRENT_SCORE"));
	}

	/** Seeds the save (none when cells is null) and opens the game's window as the launcher does. */
	private void start(String cells, int score) throws Exception {
		Preferences preferences = preferences();
		// Clearing removes every key, best score included. The flush puts the seed on disk before
		// the game's create() reads it.
		preferences.clear();
		if (cells != null) {
			preferences.putString("SAVED_GRID_STATE", Cells.save(cells));
			preferences.putInteger("SAVED_CURRENT_SCORE", score);
		}
		preferences.flush();
		LwjglApplicationConfiguration config = new LwjglApplicationConfiguration();
		config.width = WIDTH;
		config.height = HEIGHT;
		// With forceExit false the backend does not call System.exit on closing, which would end
		// the test JVM.
		config.forceExit = false;
		// A second window in one JVM: the backend would touch the last window's GL, and would skip
		// the size when the last window had it, while a closed Display is back at the screen's size.
		Gdx.gl = null;
		// The natives must be loaded before Display is used directly.
		LwjglNativesLoader.load();
		Display.setDisplayMode(new DisplayMode(WIDTH, HEIGHT));
		game = new BubblePopMain() {
			@Override
			public void dispose() {
				super.dispose();
				// Counting down here, in the game's last call, tells quitGame and the Yes/Quit
				// tests that the game has closed.
				quit.countDown();
			}
		};
		app = new LwjglApplication(game, config);
		// This waits until the game thread has run create() and entered its loop, so the getters
		// read a built game.
		onGame(() -> { });
	}

	/** Runs a step on the game's thread, between two frames, and waits for it. */
	private void onGame(Runnable step) throws Exception {
		FutureTask<Void> task = new FutureTask<Void>(step, null);
		app.postRunnable(task);
		// get rethrows a failing step's exception wrapped in ExecutionException, and it throws
		// TimeoutException after 10 s.
		task.get(10, TimeUnit.SECONDS);
	}

	/** A touch in window pixels, y from the top edge as the backend reports it. */
	private void touch(int x, int y) throws Exception {
		// Only touchDown is sent, for pointer 0 with the left button. The game acts on it without
		// a touchUp.
		onGame(() -> Gdx.input.getInputProcessor().touchDown(x, y, 0, Buttons.LEFT));
	}

	private void tap(int line, int column) throws Exception {
		float cell = (game.getRadius() * 2 + game.getSpan()) * WIDTH;
		float x = (game.getOffsetLeft() + game.getSpan() + game.getRadius()) * WIDTH + column * cell;
		float y = HEIGHT - (game.getSpan() + game.getRadius()) * WIDTH - line * cell;
		touch((int) x, (int) y);
	}

	/** From here on the backend's Input reads this tilt and records each vibration. */
	private void phone(float accelerometerX, List<Object> vibrations) throws Exception {
		onGame(() -> {
			Input desktop = Gdx.input;
			// getInputProcessor and every other call go through to the backend's input, so touch()
			// and key() keep working through the proxy.
			Gdx.input = (Input) Proxy.newProxyInstance(Input.class.getClassLoader(), new Class<?>[] { Input.class }, (proxy, method, args) -> {
				switch (method.getName()) {
				case "getAccelerometerX":
					return accelerometerX;
				case "vibrate":
					vibrations.add(args[0]);
					return null;
				default:
					return method.invoke(desktop, args);
				}
			});
		});
	}

	private void key(int keyCode) throws Exception {
		// Only the release is sent, and the game reacts to it for BACK and MENU.
		onGame(() -> Gdx.input.getInputProcessor().keyUp(keyCode));
	}

	/** Draws a frame and counts its near-black pixels in a rectangle, y from the bottom edge. */
	private int darkPixels(int x, int y, int width, int height) throws Exception {
		// The value goes in an array element because the lambda can only assign into an
		// effectively final local.
		byte[][] pixels = new byte[1][];
		onGame(() -> {
			// Rendering in the same step keeps this frame in the buffer when it is read.
			game.render();
			pixels[0] = ScreenUtils.getFrameBufferPixels(x, y, width, height, false);
		});
		int dark = 0;
		// Pixels come 4 bytes each as RGBA. A pixel counts when red, green and blue are all below
		// 64, and alpha is ignored.
		for (int i = 0; i < pixels[0].length; i += 4) {
			if ((pixels[0][i] & 0xff) < 64 && (pixels[0][i + 1] & 0xff) < 64 && (pixels[0][i + 2] & 0xff) < 64) {
				dark++;
			}
		}
		return dark;
	}

	private void quitGame() throws Exception {
		app.exit();
		// This waits up to 10 s for the game's dispose().
		assertTrue("the game quit", quit.await(10, TimeUnit.SECONDS));
	}

	private static Preferences preferences() {
		// A new instance is made on each call, so it reads the file afresh and sees what the game
		// wrote.
		return new LwjglPreferences("bubble-pop-prefs", ".prefs/");
	}

	private static String savedCells() {
		return Cells.cellsOfSave(preferences().getString("SAVED_GRID_STATE"));
	}

	/** A full board of the five colours and no score, as a new game deals. */
	private static void assertSavedNewGame() {
		String saved = savedCells();
		// A full board lists every cell, and a '?' would mark a colour that is none of the five.
		assertEquals(Grid.NB_LINES * Grid.NB_COLS, saved.split(" ").length);
		assertFalse(saved, saved.contains("?"));
		assertEquals(0, preferences().getInteger("SAVED_CURRENT_SCORE"));
	}

	private static void assertSaved(String cells, int score) {
		assertEquals(cells, savedCells());
		assertEquals(score, preferences().getInteger("SAVED_CURRENT_SCORE"));
	}
}
