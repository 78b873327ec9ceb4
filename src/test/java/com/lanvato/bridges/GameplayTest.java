/*
 * Each test launches BridgesGame through GameTestSupport, acts as a player with drags, taps and
 * menu items, then checks the engine state or pixels read back from the frame buffer. The engine
 * is one shared instance, so whatever one launch leaves behind is what the next launch in the same
 * test finds.
 */
package com.lanvato.bridges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.MotionEvent;

import com.lanvato.bridges.engine.GridNode;
import com.lanvato.bridges.engine.Point;
import com.lanvato.bridges.engine.PuzzleDifficulty;
import com.lanvato.games.framework.Pixmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameplayTest extends GameTestSupport {

	@Test
	public void afterTheSplashAPuzzleOfTheStoredDifficultyIsShown() {
		// Written before launch, so the difficulty is already stored when the first puzzle is
		// made.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("listpref", "Hard").commit();
		launch();
		assertEquals(PuzzleDifficulty.Hard, engine.getDifficultyLevel());
		// A Hard puzzle is expected to be 14 columns wide.
		assertEquals(14, engine.getGridColumnSize());
		assertEquals(GameState.Running, MainScreen.currentState);
	}

	@Test
	public void dragBuildsDoublesAndRemovesABridge() {
		launch();
		Point[] pair = buildablePair();
		Point between = cellBetween(pair);

		drag(pair[0], pair[1]);
		// The bridge lies in the cell between the two islands. The first drag makes a single
		// bridge and counts as one move.
		assertTrue(engine.getGridNode(between).isSingleBridge());
		assertEquals(1, engine.getCurrentMoveCount());

		drag(pair[0], pair[1]);
		assertTrue(engine.getGridNode(between).isDoubleBridge());

		drag(pair[0], pair[1]);
		// A third drag over a double bridge clears the cell back to Empty.
		assertEquals(GridNode.Empty, engine.getGridNode(between));
	}

	@Test
	public void islandsAreTintedByTheBridgesTheyStillNeedWhenNodeHintsAreOn() {
		launch();
		// An island of value 1 or 2 can be filled on this one link, first as a single and then as
		// a double, so value drags fill it.
		Point[] pair = buildablePair(2);
		int value = engine.getGridNode(pair[0]).getNodeValue();
		for (int i = 0; i < value; i++)
			drag(pair[0], pair[1]);
		// Zero availability means the island has every bridge it needs, so its tint is taken from
		// the correct strip.
		assertEquals(0, engine.getBridgeAvailability(pair[0]));
		frames(200);
		assertEquals(islandColour(Assets.islandGroupCorrect, value), shownColour(pair[0]));

		PreferenceManager.getDefaultSharedPreferences(game).edit().putBoolean("shownodehints", false).commit();
		// The changed preference is checked only after a pause and resume round trip, followed by
		// a few frames so the island has been redrawn.
		menu(R.id.pause);
		menu(R.id.resume);
		frames(200);
		assertEquals(islandColour(Assets.islandGroupStandard, value), shownColour(pair[0]));
	}

	static int islandColour(Pixmap strip, int value) {
		int size = strip.getWidth();
		// The strip is one column of square tiles, one per value. For a 40-pixel-wide strip and
		// value 3, the sample is (20, 2*40+20) = (20, 100), the middle of the third tile.
		return strip.getPixelColour(size / 2, (value - 1) * size + size / 2);
	}

	int shownColour(Point island) {
		int[] centre = cellCentre(island);
		return screen()._builder.getPixmap().getPixelColour(centre[0], centre[1]);
	}

	@Test
	public void aPausedGameIsRestoredOnTheNextLaunchAndATouchResumesIt() {
		launch();
		Point[] pair = buildablePair();
		drag(pair[0], pair[1]);
		// The engine's text form stands for the whole puzzle state in the comparison below.
		String puzzle = engine.toString();
		close();

		// A different Easy puzzle is made after closing, so the equality below holds only if the
		// launch brought back the saved one.
		engine.createNewPuzzle(PuzzleDifficulty.Easy);
		launch();
		assertEquals(GameState.Paused, MainScreen.currentState);
		assertEquals(puzzle, engine.toString());
		assertEquals(1, engine.getCurrentMoveCount());

		// A tap anywhere on the paused screen, here at (100, 200), is expected to resume play.
		touch(MotionEvent.ACTION_DOWN, 100, 200);
		touch(MotionEvent.ACTION_UP, 100, 200);
		assertEquals(GameState.Running, MainScreen.currentState);
	}
}
