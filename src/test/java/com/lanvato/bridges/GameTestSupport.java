package com.lanvato.bridges;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lanvato.bridges.engine.BridgesEngine;
import com.lanvato.bridges.engine.Point;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.EnumSet;
import java.util.function.BooleanSupplier;

/**
 * Starts BridgesGame as Android would and acts on it as a player: touches on its view and
 * options-menu items, with the main looper turning while the game thread runs.
 */
public abstract class GameTestSupport {
	ActivityController<BridgesGame> controller;
	BridgesGame game;
	/**
	 * Fetched once; the tests read and change the puzzle through it while the game runs.
	 */
	final BridgesEngine engine = BridgesEngine.getInstance();

	/** Starts the game from the home screen through its lifecycle, without waiting for the splash. */
	void start() {
		// A launcher intent, as when the game is opened from the home screen.
		Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		controller = Robolectric.buildActivity(BridgesGame.class, home).setup();
		game = controller.get();
	}

	/** Launches the game and waits until the splash has given way to a puzzle. */
	BridgesGame launch() {
		start();
		// All three must hold: the main screen is current, a puzzle exists, and the state has left
		// New.
		waitFor(() -> game.getCurrentScreen() instanceof MainScreen && engine.getGridRowSize() > 0
				&& MainScreen.currentState != GameState.New);
		return game;
	}

	/** Pauses and destroys the game, which stops its loop. */
	void close() {
		if (controller != null) {
			// pause() joins the loop thread, so no game loop outlives the test.
			controller.pause().stop().destroy();
			controller = null;
		}
	}

	@After
	public void closeGame() {
		close();
	}

	MainScreen screen() {
		return (MainScreen) game.getCurrentScreen();
	}

	/** Turns the main looper and lets the game thread run until the condition holds (10 s at most). */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			// Checked after each 50 ms step, so a wait can run up to one step past 10 s.
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			frames(50);
		}
	}

	static void frames(long millis) {
		try {
			// The sleep gives the game thread time; idle then runs whatever is queued on the main
			// looper.
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Selects the menu item as the options menu does, and lets the game loop act on it. */
	void menu(int itemId) {
		game.onOptionsItemSelected(new RoboMenuItem(itemId));
		waitFor(() -> EnumSet.of(GameState.Running, GameState.Paused, GameState.Complete)
				.contains(MainScreen.currentState));
		// Extra time lets the loop draw after the state change.
		frames(100);
	}

	/** The centre of the puzzle cell on the frame buffer. */
	int[] cellCentre(Point cell) {
		Rect r = new Rect();
		screen().puzzleToView(cell.column, cell.row, r);
		return new int[] { r.centerX(), r.centerY() };
	}

	/** A touch on the game's view, given in frame-buffer coordinates. */
	void touch(int action, int x, int y) {
		View view = ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
		// View pixels per frame-buffer pixel, the inverse of AndroidInput's scaling. At 960 / 480
		// = 2, frame x 150 is sent as 300.5. The half pixel stops the truncating scale-back from
		// landing one pixel short.
		float sx = (float) view.getWidth() / game.getGraphics().getWidth();
		float sy = (float) view.getHeight() / game.getGraphics().getHeight();
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x * sx + 0.5f, y * sy + 0.5f, 0));
		frames(150);
	}

	/** Drags a finger from one island to another. */
	void drag(Point from, Point to) {
		int[] a = cellCentre(from);
		int[] b = cellCentre(to);
		touch(MotionEvent.ACTION_DOWN, a[0], a[1]);
		touch(MotionEvent.ACTION_MOVE, b[0], b[1]);
		// The finger lifts only once the screen has accepted the drag, so the move is not lost.
		waitFor(() -> screen().validDragLink);
		touch(MotionEvent.ACTION_UP, b[0], b[1]);
		waitFor(() -> !screen().inDrag);
	}

	/** The cell next to the source on the way to the target. */
	static Point cellBetween(Point[] pair) {
		// signum gives -1, 0 or 1: from (2,3) towards (5,3) the cell between is (3,3).
		return new Point(pair[0].column + Integer.signum(pair[1].column - pair[0].column),
				pair[0].row + Integer.signum(pair[1].row - pair[0].row));
	}

	/** Finds an island and a neighbour that a bridge can reach, as {source, target}. */
	Point[] buildablePair() {
		return buildablePair(8);
	}

	/** The same, from an island of at most that value. */
	Point[] buildablePair(int maxValue) {
		Point target = new Point(0, 0);
		for (int row = 0; row < engine.getGridRowSize(); row++) {
			for (int column = 0; column < engine.getGridColumnSize(); column++) {
				Point source = new Point(column, row);
				// Skips cells that are not islands, and islands worth more than maxValue.
				if (!engine.isValueNodeAtPosition(source) || engine.getGridNode(source).getNodeValue() > maxValue)
					continue;
				// Right, down, left, then up; the first direction that reaches a buildable island
				// wins.
				for (Point way : new Point[] { new Point(column + 1, row), new Point(column, row + 1),
						new Point(column - 1, row), new Point(column, row - 1) }) {
					// getNextNode fills in target, which is reused, so the result is copied.
					if (engine.checkBoundsNoException(way) && engine.getNextNode(source, way, target)
							&& engine.canBuildBridge(source, target))
						return new Point[] { source, new Point(target) };
				}
			}
		}
		throw new AssertionError("no bridge can be built");
	}
}
