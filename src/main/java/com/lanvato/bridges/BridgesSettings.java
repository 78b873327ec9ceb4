/*
 * Preference screen that relabels the difficulty list, builds the scheme list and normalises the
 * user name. The scheme list holds three built-in atlas files plus one entry per installed scheme
 * pack, and each pack uses its label as both display text and stored value, which matches how
 * BridgesGame resolves "listscheme". Changing the scheme offers a restart: an alarm relaunches the
 * game activity through BridgesGame.RESTART_INTENT one second later, and this screen finishes.
 */
package com.lanvato.bridges;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import java.util.List;

public class BridgesSettings extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		addPreferencesFromResource(R.xml.preferences);

		ListPreference p = (ListPreference) findPreference("listpref");
		// Display labels and stored values are offset: "Intermediate" is stored as "Hard", and
		// "Hard" as "Advanced".
		p.setEntries(new CharSequence[] { "Beginner", "Normal", "Intermediate",
				"Hard" });
		p.setEntryValues(new CharSequence[] { "Easy", "Normal", "Hard",
				"Advanced" });

		// Names and values are built as parallel line-separated strings and split later, so index
		// i in each refers to the same scheme.
		StringBuilder schemeNames = new StringBuilder("Dark Laser\r\nLily Pads\r\nPale Grey");
		StringBuilder schemeValues = new StringBuilder("dark-laser-image-atlas.png\r\nlilypad-image-atlas.png\r\npalegrey-image-atlas.png");
		PackageManager pm = this.getPackageManager();
		Intent schemesIntent = new Intent("com.lanvato.bridges.scheme.SCHEMEPACK");
		List<ResolveInfo> schemePacks = pm.queryIntentActivities(schemesIntent,0);
		for (ResolveInfo thisScheme : schemePacks)
		{
			String theName = thisScheme.activityInfo.loadLabel(pm).toString();
			schemeNames.append("\r\n"+theName);
			// A pack's stored value is its label rather than a file name, so BridgesGame takes its
			// pack-lookup path for it.
			schemeValues.append("\r\n"+theName);
		}

		EditTextPreference userNamePref = (EditTextPreference)findPreference("username");
		// The title shows the currently stored name in brackets.
		userNamePref.setTitle("Name ["+userNamePref.getText()+"]");
		userNamePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference pref, Object newValue)
			{
				EditTextPreference etp = (EditTextPreference)pref;
				// Upper-cased, spaces removed and reduced to letters and digits, so "ab c!"
				// becomes "ABC"; input with no letters or digits becomes "ANONYMOUS".
				String name = newValue.toString().toUpperCase().replaceAll(" ", "");
				if (name.length() != 0) {
					StringBuilder sb = new StringBuilder();
					for (int x=0; x<name.length(); x++) {
						Character n = name.charAt(x);
						if (Character.isLetterOrDigit(n)) {
							sb.append(n);
						}
					}
					name = sb.toString();
					if (name.length() == 0) {
						name = "ANONYMOUS";
					}
				}
				else
				{
					name = "ANONYMOUS";
				}
				etp.setText(name);
				etp.setTitle("Name ["+name+"]");
				// The cleaned name is stored by setText above, and returning false stops the raw
				// input from overwriting it.
				return false;
			}
		});

		ListPreference px = (ListPreference) findPreference("listscheme");
		// The split pattern accepts any common line break, keeping both arrays the same length as
		// long as no label contains one.
		px.setEntries(schemeNames.toString().split("(\r\n|\r|\n|\n\r)"));
		px.setEntryValues(schemeValues.toString().split("(\r\n|\r|\n|\n\r)"));
		px.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {

				AlertDialog alertDialog = new AlertDialog.Builder(BridgesSettings.this)
						.create();
				alertDialog.setTitle("Scheme Changed");
				alertDialog
						.setMessage("The scheme cannot not be applied until the application is restarted. Restart Now?");
				alertDialog.setButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Relies on BridgesGame.ACTIVITY having been set by the game's
								// onCreate.
								AlarmManager mgr = (AlarmManager) BridgesGame.ACTIVITY
										.getSystemService(Context.ALARM_SERVICE);
								// An RTC alarm one second ahead fires the captured intent,
								// relaunching the game after this screen finishes.
								mgr.set(AlarmManager.RTC, System
										.currentTimeMillis() + 1000,
										BridgesGame.RESTART_INTENT);
								BridgesGame.RESTART = true;
								BridgesSettings.this.finish();
							}
						});
				alertDialog.setButton2("No",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				// Not cancelable, so the user must choose Yes or No.
				alertDialog.setCancelable(false);
				alertDialog.setIcon(R.drawable.icon);
				alertDialog.show();
				// Returning true saves the new scheme whichever button is pressed; after No, it
				// takes effect at the next launch.
				return true;

			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	public void onDestroy() {
		super.onDestroy();

	}
}
