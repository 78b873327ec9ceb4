/*
 * On creation, picks the image atlas and asset manager the splash screen will load, restores a
 * small persisted state record, and then shows either a what's-new dialog or a rating prompt
 * before handing over to the framework. The atlas is either a built-in file named by the
 * "listscheme" preference or the first .png asset of an installed scheme-pack app whose label
 * matches that preference. The record in "sysstate" is a signature, a format version, the
 * what's-new flag and the rating countdown. onPause writes these back in the same order that
 * onCreate reads them. Menu events are forwarded to whichever screen is current.
 */
package com.lanvato.bridges;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.lanvato.games.framework.Screen;
import com.lanvato.games.framework.basic.AndroidFileIO;
import com.lanvato.games.framework.basic.AndroidGame;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.List;

public class BridgesGame extends AndroidGame {

	public static final String TAG = "NingyBridge";

	public static boolean DEBUG = false;

	/**
	 * Messages are emitted only while DEBUG is true, so release builds log nothing through this
	 * helper.
	 */
	public static void Log(String string) {
		if (DEBUG) {
			Log.d(TAG, string);
		}
	}

	/**
	 * Set to true by the settings screen when it schedules a relaunch, and cleared again at the
	 * start of onCreate.
	 */
	public static boolean RESTART = false;

	/**
	 * Launch countdown to the rating prompt. Each launch decrements it while it is above zero, and
	 * at 0 the prompt appears. Yes stores -1, which is never decremented, so the prompt does not
	 * return; No stores 10, which restarts the countdown.
	 */
	public static int ratingCounter = 5;
	public static boolean showWhatsNew = true;
	/**
	 * Static handle that the settings screen uses to reach the alarm service, so it is valid only
	 * after this activity has been created.
	 */
	static Activity ACTIVITY;
	static PendingIntent RESTART_INTENT;

	/**
	 * Default atlas, used when no scheme preference resolves to something else; SplashScreen reads
	 * this field and the manager below directly.
	 */
	String schemeAssetFileName = "lilypad-image-atlas.png";
	AssetManager schemeAssetManager = null;

	@Override
	public Screen getStartScreen() {
		return new SplashScreen(this);
	}

	public void onCreate(Bundle savedInstanceState) {
		RESTART = false;
		ACTIVITY = this;
		// Captured so the settings screen can schedule a relaunch of this activity with the same
		// intent and flags; the copy carries the intent's flags.
		RESTART_INTENT = PendingIntent.getActivity(this.getBaseContext(), 0,
				new Intent(getIntent()), PendingIntent.FLAG_IMMUTABLE);

		// Defaults are restored before the state file is read, so a missing or foreign file gives
		// a countdown of 5 and shows the what's-new dialog.
		ratingCounter = 5;
		showWhatsNew = true;

		try {
			PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// Holds either a built-in atlas file name or a scheme-pack label, because
			// BridgesSettings stores pack labels as the entry values.
			String schemeName = prefs.getString("listscheme", "");
			schemeAssetFileName = "lilypad-image-atlas.png";
			schemeAssetManager = null;
			boolean externalScheme = false;
			// A value containing ".png" after its first character is treated as a built-in asset
			// name and loaded from this app's own assets.
			if (schemeName.indexOf(".png") > 0) {
				schemeAssetFileName = schemeName;
			} else if ((schemeName != null) && (schemeName.length() > 0)) {

				PackageManager pm = getPackageManager();
				Intent schemesIntent = new Intent(
						"com.lanvato.bridges.scheme.SCHEMEPACK");
				List<ResolveInfo> schemePacks = pm
						.queryIntentActivities(schemesIntent, 0);
				ResolveInfo selectedScheme = null;
				// The loop has no break, so if several packs share the label, the last match wins.
				for (ResolveInfo thisScheme : schemePacks) {
					String theName = thisScheme.activityInfo.loadLabel(pm)
							.toString();
					if (schemeName.equals(theName)) {
						selectedScheme = thisScheme;
					}
				}
				if (selectedScheme != null) {
					try {
						Resources res = pm
								.getResourcesForApplication(selectedScheme.activityInfo.applicationInfo);
						schemeAssetManager = res.getAssets();
						// find the image atlas first...
						for (String pngs : schemeAssetManager.list("")) {
							if (pngs.indexOf(".png") > 0) {
								schemeAssetFileName = pngs;
								externalScheme = true;
								break;
							}
						}
					} catch (PackageManager.NameNotFoundException e) {
					} catch (IOException e) {
					}
				}
			}
			// If the pack is missing, has no .png or fails to load, the app's own assets are used,
			// and the file name stays at its previous value.
			if (!externalScheme) {
				schemeAssetManager = getAssets();
			}
		} catch (Exception e) {
		}

		AndroidFileIO files = new AndroidFileIO(this.getAssets(), this);
		FileInputStream fin = null;
		try {
			// The fields are read in the order onPause writes them: UTF signature, int version,
			// boolean flag, int counter.
			fin = files.readFile("sysstate");
			if (fin != null) {
				ObjectInput oin = new ObjectInputStream(fin);
				String signature = oin.readUTF();
				// A file with any other signature is ignored and the defaults are kept.
				if (magicSignature.equals(signature)) {
					int version = oin.readInt();
					showWhatsNew = oin.readBoolean();
					ratingCounter = oin.readInt();
					// State saved under an older format triggers the what's-new dialog once; for
					// example, a saved version 2 is below magicVersion 3, so the flag is set to
					// true.
					if (version < magicVersion) {
						// detect version changes
						showWhatsNew = true;
					}
				}
			}
		} catch (IOException e) {
		} finally {
			if (fin != null)
				try {
					fin.close();
				} catch (IOException e) {
				}
		}

		if (ratingCounter > 0) {
			ratingCounter--;
		}
		// The what's-new dialog takes precedence, so a counter that reaches 0 on this launch stays
		// at 0 and triggers the prompt on the next launch instead.
		if (showWhatsNew) {
			String versionName = "Beta";
			try {
				versionName = getPackageManager().getPackageInfo(
						this.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
			}
			StringBuilder sb = new StringBuilder();
			sb.append("(C)2011 Example Studio.\r\n");
			sb.append("All rights reserved.\r\n");
			sb.append("Version " + versionName + "\r\n");

			sb.append("\r\n* Increased the puzzle size and complexity for intermediate and hard puzzles.\r\n");
			sb.append("\r\n* Added game statistics including world ranking.\r\n");
			sb.append("\r\n* Added internet high-score table submission (Enable and set your initials from the options menu!)\r\n");
			sb.append("\r\n* Added menu option to rate bridges at the Android Market.\r\n");
			// The reminder is left out once the user has chosen Yes, which sets the counter to -1.
			if (ratingCounter>=0)
			{
			sb.append("\r\n\r\nPlease don't forget to rate bridges when you get a few minutes spare!\r\n");
			}
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle("Bridges (Hashi)");
			alertDialog.setMessage(sb.toString());
			alertDialog.setButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			alertDialog.setIcon(R.drawable.lanvato_icon);
			alertDialog.show();
			// The message view is looked up after show() and its text is shrunk to size 12.
			TextView textView = (TextView) alertDialog
					.findViewById(android.R.id.message);
			textView.setTextSize(12);
		}
		else if (ratingCounter == 0) {
			StringBuilder sb = new StringBuilder();
			sb.append("If you haven't already done so we'd really appreciate it if you could rate our game!  Would you like to leave a rating for bridges now?");
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle("Bridges (Hashi)");
			alertDialog.setMessage(sb.toString());
			alertDialog.setButton("Yes", 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ratingCounter = -1;
							Intent goToMarket = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=com.lanvato.bridges"));
							startActivity(goToMarket);
						}
					});
			alertDialog.setButton2("No", 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ratingCounter = 10;
						}
					});
			alertDialog.setIcon(R.drawable.lanvato_icon);
			alertDialog.show();
			TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
			textView.setTextSize(12);
		}
		// Cleared so that onPause persists false and the dialog is not repeated until the format
		// version rises.
		showWhatsNew = false;

		// Runs after the scheme fields are set, so they are ready for the splash screen.
		super.onCreate(savedInstanceState);
	}

	public String getSchemeFileName() {
		return schemeAssetFileName;
	}

	public AssetManager getSchemeAssetManager() {
		return schemeAssetManager;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Both menu callbacks defer entirely to the current screen, which decides visibility and
		// handling.
		return this.getCurrentScreen().onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return this.getCurrentScreen().onMenuOptionSelected(item);
	}

	/**
	 * The signature identifies the state file; raising the version makes every existing install
	 * show the what's-new dialog once.
	 */
	final static String magicSignature = "NingyBridgeSystem";
	final static int magicVersion = 3;

	@Override
	public void onPause() {
		AndroidFileIO files = new AndroidFileIO(this.getAssets(), this);
		FileOutputStream fout = null;
		try {
			fout = files.writeFile("sysstate");
			if (fout != null) {
				// The record is serialised into a memory buffer first and then written to the file
				// with a single write call.
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				ObjectOutput out = new ObjectOutputStream(bos);
				out.writeUTF(magicSignature);
				out.writeInt(magicVersion);
				out.writeBoolean(showWhatsNew);
				out.writeInt(ratingCounter);
				out.flush();
				byte[] rawBytes = bos.toByteArray();
				out.close();
				bos.close();
				fout.write(rawBytes);
			}
		} catch (IOException e) {
		} finally {
			if (fout != null)
				try {
					fout.close();
				} catch (IOException e) {
				}
		}

		super.onPause();
	}
}
