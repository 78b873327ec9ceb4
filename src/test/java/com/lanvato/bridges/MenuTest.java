/*
 * Exercises the options menu of a launched game. Each test selects items through menu, which waits
 * until the game is Running, Paused or Complete. It then checks the engine, the screen's fields,
 * toasts, dialogs or the next started activity. The offline branches are reached by clearing the
 * active network on the shadow ConnectivityManager. Item visibility and enablement are read from a
 * menu created and prepared the way the activity does it.
 */
package com.lanvato.bridges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MotionEvent;

import com.lanvato.bridges.engine.GridNode;
import com.lanvato.bridges.engine.Point;
import com.lanvato.bridges.engine.PuzzleDifficulty;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MenuTest extends GameTestSupport {

	/** The options menu as BridgesGame creates and prepares it. */
	Menu preparedMenu() {
		// A fresh menu on each call, so every check sees the items as they are prepared now.
		Menu menu = new RoboMenu(game);
		game.onCreateOptionsMenu(menu);
		game.onPrepareOptionsMenu(menu);
		return menu;
	}

	void goOffline() {
		shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
	}

	String nextPageOpened() {
		// Robolectric hands out each started activity once, so each call reads the next one that
		// was started.
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getDataString();
	}

	@Test
	public void newPuzzleHasTheDifficultyChosenInOptions() {
		launch();
		// Stored after launch, so only the new-puzzle action can pick it up.
		PreferenceManager.getDefaultSharedPreferences(game).edit().putString("listpref", "Advanced").commit();
		menu(R.id.newpuzzle);
		// The new puzzle may not exist yet when menu returns, so the test waits for its difficulty
		// before reading the size. An Advanced puzzle is expected to have 19 rows.
		waitFor(() -> engine.getDifficultyLevel() == PuzzleDifficulty.Advanced);
		assertEquals(19, engine.getGridRowSize());
	}

	@Test
	public void undoTakesBackTheLastBridgeAndIsDisabledWithNothingToUndo() {
		launch();
		// A fresh puzzle has nothing to undo, so the item starts disabled.
		assertFalse(preparedMenu().findItem(R.id.undo).isEnabled());
		Point[] pair = buildablePair();
		String before = engine.toString();
		drag(pair[0], pair[1]);
		assertTrue(preparedMenu().findItem(R.id.undo).isEnabled());

		menu(R.id.undo);
		// Undo must bring back exactly the text form from before the drag.
		assertEquals(before, engine.toString());
		assertFalse(preparedMenu().findItem(R.id.undo).isEnabled());
	}

	@Test
	public void hintHighlightsTwoIslandsAndCosts30Seconds() {
		launch();
		menu(R.id.hint);
		MainScreen screen = screen();
		// A hint starts its timer and names two islands that a bridge can join.
		assertTrue(screen.hintTimer > 0);
		assertTrue(screen.hintSourceNode.isValueNode() && screen.hintTargetNode.isValueNode());
		assertTrue(engine.canBuildBridge(screen.hintSourcePuzzle, screen.hintTargetPuzzle));
		// Taking a hint adds at least 30000 milliseconds to the game time.
		assertTrue(MainScreen.getCurrentGameTime() >= 30000);
	}

	@Test
	public void hintOnAPuzzleWithNoMoveLeftSaysSo() throws Exception {
		launch();
		// The puzzle is swapped only once the game has drawn the one it launched with.
		waitFor(() -> !screen().needsUpdating);
		frames(200);
		// Two pairs of 1s, each pair joined: every island is full, and no move is left.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		// Written in order: a header string, an int, the difficulty, the two grid sizes, three
		// GridNode objects per cell and two closing ints.
		out.writeUTF("NingyTechBridge");
		out.writeInt(3);
		out.writeObject(PuzzleDifficulty.Easy);
		out.writeInt(8);
		out.writeInt(8);
		for (int row = 0; row < 8; row++) {
			for (int column = 0; column < 8; column++) {
				// Islands sit at columns 0 and 2 of rows 0 and 4, four 1s in all.
				boolean island = (row == 0 || row == 4) && (column == 0 || column == 2);
				GridNode node = island ? GridNode.One
						: (row == 0 || row == 4) && column == 1 ? GridNode.HorizontalSingle : GridNode.Empty;
				out.writeObject(node);
				// The middle object of each cell holds the islands without any bridge, unlike the
				// other two.
				out.writeObject(island ? GridNode.One : GridNode.Empty);
				out.writeObject(node);
			}
		}
		out.writeInt(2);
		out.writeInt(2);
		out.close();
		// The swap happens while holding the screen's monitor, so it cannot run alongside code
		// that synchronizes on that screen.
		synchronized (screen()) {
			engine.deserializeFromStream(new ByteArrayInputStream(bytes.toByteArray()));
		}

		menu(R.id.hint);
		// The toast may appear after menu has returned, so the test polls for it.
		waitFor(() -> "No moves could be found!".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void solveShowsTheSolutionAndGradesThePlayersBridges() {
		launch();
		Point[] pair = buildablePair();
		Point between = cellBetween(pair);
		drag(pair[0], pair[1]);
		// The player's bridge counts as good when the solution has a bridge in that cell running
		// the same way.
		boolean good = engine.getSolutionNode(between).isBridge()
				&& engine.getSolutionNode(between).isHorizontalBridge() == engine.getGridNode(between).isHorizontalBridge();

		menu(R.id.solve);
		// solutionText stays empty until grading is done, so the test polls for it.
		waitFor(() -> screen().solutionText.length() > 0);
		// With one bridge built, the grade is either 1 good and 0 bad, or 0 good and 1 bad.
		assertEquals("You made " + (good ? 1 : 0) + " good moves, and " + (good ? 0 : 1) + " bad moves.",
				screen().solutionText);
		// After solving, every cell of the grid must equal the solution.
		for (int row = 0; row < engine.getGridRowSize(); row++)
			for (int column = 0; column < engine.getGridColumnSize(); column++)
				assertEquals(engine.getSolutionNode(column, row), engine.getGridNode(column, row));
	}

	@Test
	public void pauseAndResumeSwapInTheMenu() {
		launch();
		// The prepared menu shows exactly one of pause and resume, matching the current state.
		assertTrue(preparedMenu().findItem(R.id.pause).isVisible());
		assertFalse(preparedMenu().findItem(R.id.resume).isVisible());

		menu(R.id.pause);
		assertEquals(GameState.Paused, MainScreen.currentState);
		assertFalse(preparedMenu().findItem(R.id.pause).isVisible());
		assertTrue(preparedMenu().findItem(R.id.resume).isVisible());

		menu(R.id.resume);
		assertEquals(GameState.Running, MainScreen.currentState);
	}

	@Test
	public void aGamePausedAfterAnOfflineHelpCheckResumesOnceConnectivityIsBack() {
		launch();
		ConnectivityManager network = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = network.getActiveNetworkInfo();
		goOffline();
		// The help check runs while offline and the game is then paused. Resuming after
		// connectivity returns must still reach Running.
		menu(R.id.help);
		menu(R.id.pause);

		shadowOf(network).setActiveNetworkInfo(online);
		menu(R.id.resume);
		assertEquals(GameState.Running, MainScreen.currentState);
	}

	@Test
	public void rateOpensTheMarketPage() {
		launch();
		menu(R.id.rate);
		assertEquals("market://details?id=com.lanvato.bridges", nextPageOpened());
	}

	@Test
	public void helpOpensTheHowToPlayPageOrSaysThereIsNoConnectivity() {
		launch();
		menu(R.id.help);
		// Online, help opens the how-to-play page with ACTION_VIEW. Offline, it shows the toast
		// instead.
		assertEquals("http://puzzles.example/how-to-play-hashi-bridges.html", nextPageOpened());

		goOffline();
		menu(R.id.help);
		assertEquals("No internet connectivity detected!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aboutShowsTheVersionAndPausesTheGame() {
		launch();
		menu(R.id.about);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(about.isShowing());
		assertTrue(shadowOf(about).getMessage().toString().contains("Version 3.0"));
		// Showing the about dialog also leaves the game Paused.
		assertEquals(GameState.Paused, MainScreen.currentState);
	}

	@Test
	public void aTouchOnTheBannerOpensTheWebSiteOrSaysThereIsNoConnectivity() {
		launch();
		// A down and an up at the same frame-buffer point, (160, 460), make one tap on the banner.
		touch(MotionEvent.ACTION_DOWN, 160, 460);
		touch(MotionEvent.ACTION_UP, 160, 460);
		assertEquals("http://puzzles.example", nextPageOpened());

		goOffline();
		// A second of frames runs before the offline tap.
		frames(1000);
		touch(MotionEvent.ACTION_DOWN, 160, 460);
		touch(MotionEvent.ACTION_UP, 160, 460);
		// The offline toast may come a few frames after the tap, so the test polls for it.
		waitFor(() -> "No internet connectivity detected!".equals(ShadowToast.getTextOfLatestToast()));
	}
}
