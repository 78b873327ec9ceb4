package com.lanvato.bridges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.MotionEvent;

import com.lanvato.bridges.engine.GridNode;
import com.lanvato.bridges.engine.Point;
import com.lanvato.bridges.engine.PuzzleDifficulty;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameplayTest extends GameTestSupport {

	@Test
	public void afterTheSplashAPuzzleOfTheStoredDifficultyIsShown() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("listpref", "Hard").commit();
		launch();
		assertEquals(PuzzleDifficulty.Hard, engine.getDifficultyLevel());
		assertEquals(14, engine.getGridColumnSize());
		assertEquals(GameState.Running, MainScreen.currentState);
	}

	@Test
	public void dragBuildsDoublesAndRemovesABridge() {
		launch();
		Point[] pair = buildablePair();
		Point between = pair[0].row == pair[1].row ? new Point(pair[0].column + 1, pair[0].row)
				: new Point(pair[0].column, pair[0].row + 1);

		drag(pair[0], pair[1]);
		assertTrue(engine.getGridNode(between).isSingleBridge());
		assertEquals(1, engine.getCurrentMoveCount());

		drag(pair[0], pair[1]);
		assertTrue(engine.getGridNode(between).isDoubleBridge());

		drag(pair[0], pair[1]);
		assertEquals(GridNode.Empty, engine.getGridNode(between));
	}

	@Test
	public void aPausedGameIsRestoredOnTheNextLaunchAndATouchResumesIt() {
		launch();
		Point[] pair = buildablePair();
		drag(pair[0], pair[1]);
		String puzzle = engine.toString();
		close();

		engine.createNewPuzzle(PuzzleDifficulty.Easy);
		launch();
		assertEquals(GameState.Paused, MainScreen.currentState);
		assertEquals(puzzle, engine.toString());
		assertEquals(1, engine.getCurrentMoveCount());

		touch(MotionEvent.ACTION_DOWN, 100, 200);
		touch(MotionEvent.ACTION_UP, 100, 200);
		assertEquals(GameState.Running, MainScreen.currentState);
	}
}
