/*
 * Checks the settings screen: the player-facing labels against the stored values of the difficulty
 * and scheme lists, how the player name is cleaned, and the restart prompt after a scheme change.
 * Each test builds BridgesSettings through Robolectric and offers values through the change
 * listener the screen installed, as a preference dialog would. It then reads the shared
 * preferences, the preference titles, the latest alert dialog and the scheduled alarm.
 */
package com.lanvato.bridges;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends GameTestSupport {

	BridgesSettings openSettings() {
		return Robolectric.buildActivity(BridgesSettings.class).setup().get();
	}

	/** Offers a new value as the preference's dialog does, through the listener the screen set. */
	static boolean change(Preference preference, Object value) {
		// Android stores the value itself only when the listener returns true. A false return
		// leaves any storing to the listener.
		return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
	}

	@Test
	public void theDifficultiesAreNamedForThePlayerAndStoredAsEngineLevels() {
		ListPreference difficulty = (ListPreference) openSettings().findPreference("listpref");
		assertArrayEquals(new String[] { "Beginner", "Normal", "Intermediate", "Hard" }, difficulty.getEntries());
		// Labels and stored values are paired by position: "Beginner" is stored as "Easy",
		// "Intermediate" as "Hard" and "Hard" as "Advanced".
		assertArrayEquals(new String[] { "Easy", "Normal", "Hard", "Advanced" }, difficulty.getEntryValues());
	}

	@Test
	public void thePlayerNameIsCleanedStoredAndShownAndAnEmptyNameIsAnonymous() {
		EditTextPreference name = (EditTextPreference) openSettings().findPreference("username");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

		// The listener refuses "ab c!", yet "ABC" is stored. It drops the space and punctuation,
		// upper-cases the rest and writes the name itself.
		assertFalse(change(name, "ab c!"));
		assertEquals("ABC", prefs.getString("username", null));
		assertEquals("Name [ABC]", name.getTitle().toString());

		change(name, "");
		assertEquals("ANONYMOUS", prefs.getString("username", null));
		assertEquals("Name [ANONYMOUS]", name.getTitle().toString());
	}

	@Test
	public void theSchemesAreTheBuiltInOnesAndEachInstalledSchemePackByItsLabel() {
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		ComponentName pack = new ComponentName("com.example.neonpack", "com.example.neonpack.Scheme");
		// Registers an activity answering the scheme-pack action. Its label "Neon" becomes both
		// its entry and its value, while the built-in schemes store their atlas file names.
		packages.addActivityIfNotPresent(pack).nonLocalizedLabel = "Neon";
		packages.addIntentFilterForActivity(pack, new IntentFilter("com.lanvato.bridges.scheme.SCHEMEPACK"));

		ListPreference scheme = (ListPreference) openSettings().findPreference("listscheme");
		assertArrayEquals(new String[] { "Dark Laser", "Lily Pads", "Pale Grey", "Neon" }, scheme.getEntries());
		assertArrayEquals(new String[] { "dark-laser-image-atlas.png", "lilypad-image-atlas.png",
				"palegrey-image-atlas.png", "Neon" }, scheme.getEntryValues());
	}

	@Test
	public void changingTheSchemeRestartsTheGameWhenThePlayerAgrees() {
		launch();
		BridgesSettings settings = openSettings();
		assertTrue(change(settings.findPreference("listscheme"), "dark-laser-image-atlas.png"));

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Scheme Changed", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work posted by the click before the alarm is read.
		shadowOf(Looper.getMainLooper()).idle();

		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(game.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
		// assertSame requires the very RESTART_INTENT object the game holds, not merely an equal
		// one.
		assertSame(BridgesGame.RESTART_INTENT, alarm.operation);
		assertEquals(PendingIntent.FLAG_IMMUTABLE, shadowOf(alarm.operation).getFlags());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED,
				shadowOf(alarm.operation).getSavedIntent().getFlags());
		assertEquals(BridgesGame.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		assertTrue(BridgesGame.RESTART);
		assertTrue(settings.isFinishing());
	}
}
