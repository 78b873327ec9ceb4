/*
 * Tests the statistics screen as opened from the game menu: which level it shows first, switching
 * levels with the spinner, resetting one level, the high-score page, and the world ranking from
 * the rank server. Statistics are written straight into MainScreen's static arrays, indexed by
 * difficulty value, before the screen opens. The ranking tests reuse ScoreSubmissionTest's
 * RankServerStandIn rule and wait for the progress dialog the screen shows while it asks for a
 * rank.
 */
package com.lanvato.bridges;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest extends GameTestSupport {

	@Rule
	public final ScoreSubmissionTest.RankServerStandIn rankServer = new ScoreSubmissionTest.RankServerStandIn();

	/**
	 * Robolectric's spinner otherwise reports a selection at once and again after layout, where
	 * Android reports it once, after layout.
	 */
	@Before
	public void selectAsAndroidDoes() {
		// Set before each test and cleared after it, so only these tests get the real selection
		// timing.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@After
	public void restoreSpinnerSelection() {
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	/** Opens the statistics from the running game's menu, as the player does. */
	StatisticsActivity openStatistics() {
		menu(R.id.stats);
		// Robolectric records the started activity rather than running it. The screen is built
		// from that recorded intent, so whatever the game put in it reaches the screen.
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(StatisticsActivity.class.getName(), intent.getComponent().getClassName());
		StatisticsActivity stats = Robolectric.buildActivity(StatisticsActivity.class, intent).setup().get();
		frames(0);
		return stats;
	}

	String text(StatisticsActivity stats) {
		return stats.textMain.getText().toString();
	}

	@Test
	public void itOpensOnTheCurrentPuzzlesLevelWithThatLevelsStatistics() {
		launch();
		int level = engine.getDifficultyLevel().getValue();
		// Written before the screen opens, so the count is there when the screen first reads it.
		MainScreen.statTotalGamesCounter[level] = 3;

		StatisticsActivity stats = openStatistics();
		assertEquals(level, stats.comboLevel.getSelectedItemPosition());
		assertThat(text(stats), containsString("THIS GAME:"));
		assertThat(text(stats), containsString("Puzzles Played: 3"));
		assertThat(text(stats), containsString("WORLD RANKING: n/a"));
	}

	@Test
	public void theSpinnerShowsAnotherLevelsStatistics() {
		launch();
		// Adding 1 modulo 4 picks another of the four levels, wrapping level 3 to 0.
		int other = (engine.getDifficultyLevel().getValue() + 1) % 4;
		MainScreen.statTotalGamesCounter[other] = 5;

		StatisticsActivity stats = openStatistics();
		assertThat(text(stats), containsString("Puzzles Played: 0"));
		stats.comboLevel.setSelection(other);
		frames(0);
		assertThat(text(stats), containsString("Puzzles Played: 5"));
	}

	@Test
	public void resetClearsTheShownLevelOnly() {
		launch();
		int level = engine.getDifficultyLevel().getValue();
		int other = (level + 1) % 4;
		MainScreen.statTotalGamesCounter[level] = MainScreen.statTotalGamesCompletedCounter[level] = 2;
		// The other level gets the same numbers, so the last check can show the reset left it at
		// 2.
		MainScreen.statTotalGamesCounter[other] = MainScreen.statTotalGamesCompletedCounter[other] = 2;

		StatisticsActivity stats = openStatistics();
		assertThat(text(stats), containsString("Puzzles Solved: 2 (100%)"));
		stats.btnReset.performClick();
		// Zero of zero solved is shown as 0%.
		assertThat(text(stats), containsString("Puzzles Solved: 0 (0%)"));
		assertEquals(2, MainScreen.statTotalGamesCompletedCounter[other]);
	}

	@Test
	public void viewScoresOpensTheLevelsHighScorePage() {
		// Stored value "Hard" is the level the settings list labels "Intermediate", and the page
		// name ends in "intermediate".
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("listpref", "Hard").commit();
		launch();

		StatisticsActivity stats = openStatistics();
		stats.btnViewScores.performClick();
		Intent page = shadowOf(stats).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("http://scores.example/m/highscores/hashi-bridges-high-scores-intermediate.html",
				page.getDataString());
	}

	/** Turns on score submission and gives the current level a solved game of one minute. */
	int solvedGameWithSubmission() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("submitscores", true).commit();
		launch();
		int level = engine.getDifficultyLevel().getValue();
		// One game played and solved, with a fastest time of 60000 ms.
		MainScreen.statTotalGamesCounter[level] = MainScreen.statTotalGamesCompletedCounter[level] = 1;
		MainScreen.statFastestTime[level] = 60000;
		return level;
	}

	/** Waits until the rank query has been answered and its answer shown. */
	static void waitForRank(StatisticsActivity stats) {
		// A null progressDialog means the screen never started a rank query.
		assertNotNull("no rank was asked for", stats.progressDialog);
		waitFor(() -> !stats.progressDialog.isShowing());
	}

	@Test
	public void theWorldRankingIsTheScoreServersAnswer() throws Exception {
		rankServer.start();
		int level = solvedGameWithSubmission();
		// Records a faster time, 30000, directly, so the stored 60000 best time ranks 2.
		assertEquals("1", rankServer.query("POST", level, 30000));

		StatisticsActivity stats = openStatistics();
		waitForRank(stats);
		assertThat(text(stats), containsString("WORLD RANKING: 2"));
	}

	@Test
	public void aBestTimeNotYetUploadedIsSubmittedWhenTheRankingIsAsked() throws Exception {
		rankServer.start();
		int level = solvedGameWithSubmission();
		// With the flag false, the screen POSTs the 60000 time before reading its rank. On an
		// empty server that rank is 1, and 60001 then ranking 2 proves the time was stored.
		MainScreen.statUploaded[level] = false;

		StatisticsActivity stats = openStatistics();
		waitForRank(stats);
		assertThat(text(stats), containsString("WORLD RANKING: 1"));
		assertEquals("1", rankServer.query("GET", level, 60000));
		assertEquals("2", rankServer.query("GET", level, 60001));
		assertTrue(MainScreen.statUploaded[level]);
	}

	@Test
	public void theWorldRankingIsNotAvailableWhenTheServerCannotBeReached() throws Exception {
		// Points the proxy at a port nothing listens on, so the rank request fails. The rule is
		// never started, so after() only clears the properties.
		ScoreSubmissionTest.RankServerStandIn.proxyTo(ScoreSubmissionTest.RankServerStandIn.freePort());
		solvedGameWithSubmission();

		StatisticsActivity stats = openStatistics();
		waitForRank(stats);
		assertThat(text(stats), containsString("WORLD RANKING: n/a"));
	}
}
