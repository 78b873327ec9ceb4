/*
 * Checks start-up behaviour over several launches within one test: the what's-new dialog, the
 * rating prompt driven by the static launch counter, and the colours taken from the chosen scheme.
 * Dialogs are read from Robolectric's record of the latest AlertDialog. If the same object is
 * still latest after a start, that start showed no new dialog.
 */
package com.lanvato.bridges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends GameTestSupport {

	static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void whatsNewShowsOnTheFirstLaunchOnly() {
		start();
		AlertDialog whatsNew = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(message(whatsNew).contains("Version 3.0"));
		close();

		start();
		// The first dialog is still the latest, so the second start showed none.
		assertSame(whatsNew, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void theRatingPromptComesWhenTheLaunchCountReachesZero() {
		start();
		// Set to 1 before closing, so the next start is the one expected to bring the prompt.
		BridgesGame.ratingCounter = 1;
		close();
		start();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(message(prompt).contains("rate"));
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs the queued main-thread work so the click's effect is in place before the counter is
		// read.
		frames(0);
		// Declining sets the count back to 10 launches.
		assertEquals(10, BridgesGame.ratingCounter);

		BridgesGame.ratingCounter = 1;
		close();
		start();
		prompt = ShadowAlertDialog.getLatestAlertDialog();
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		frames(0);
		// Accepting opens the app's store page. The last start in this test then checks that the
		// prompt does not return and that the counter stays at -1.
		assertEquals("market://details?id=com.lanvato.bridges",
				shadowOf(game).getNextStartedActivity().getData().toString());
		close();

		start();
		assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(-1, BridgesGame.ratingCounter);
	}

	@Test
	public void theChosenSchemeGivesTheColours() {
		int[] darkLaser = schemeColours("dark-laser-image-atlas.png");
		close();
		int[] paleGrey = schemeColours("palegrey-image-atlas.png");
		// Every sampled colour must differ between the two schemes, including the background pixel
		// at (10, 10).
		for (int i = 0; i < darkLaser.length; i++)
			assertNotEquals(darkLaser[i], paleGrey[i]);
	}

	int[] schemeColours(String scheme) {
		// Written before launch, so the scheme is in place when the game starts.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("listscheme", scheme).commit();
		launch();
		// Assets is static, so reading it straight after launch gives the colours of the scheme
		// this launch loaded.
		return new int[] { Assets.background.getPixelColour(10, 10), Assets.bridgeLineColour,
				Assets.guideLineColour, Assets.statusTextColour, Assets.bridgeCorrectColour,
				Assets.bridgeIncorrectColour };
	}
}
