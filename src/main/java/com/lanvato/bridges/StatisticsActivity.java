/*
 * Shows saved game statistics for one of four difficulty levels, chosen with a spinner, and
 * fetches an online rank for that level. Choosing a level first renders the local statistics with
 * rank 0. If score submission is enabled, a network is available and a best time exists, it also
 * shows a progress dialog and starts a RetrieveRank thread. That thread queries the rank, or
 * submits the score, over REST and posts the result to the handler. The handler then dismisses the
 * dialog and re-renders the statistics with the rank, which the view-scores button later adds to
 * its link.
 */
package com.lanvato.bridges;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanvato.bridges.engine.BridgesEngine;

import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class StatisticsActivity extends Activity {

	TextView textMain;
	Spinner comboLevel;
	Button btnReset;
	Button btnViewScores;
	/**
	 * Last rank received. It starts at -1 and is reset to 0 by every updateUI call, so the
	 * high-score link includes it only after a positive reply from the server.
	 */
	int ranking = -1;
	ProgressDialog progressDialog;
	ConnectivityManager connectivityManager;
	Boolean submitScores;
	String userName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set up fullscreen
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.stats);

		textMain = (TextView) findViewById(R.id.textMain);
		comboLevel = (Spinner) findViewById(R.id.spinner1);
		btnReset = (Button) findViewById(R.id.btnReset);
		btnViewScores = (Button) findViewById(R.id.btnViewScores);

		progressDialog = null;

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		if (prefs != null) {
			userName = prefs.getString("username", "");
			submitScores = prefs.getBoolean("submitscores", false);
		}

		int gameLevel = BridgesEngine.getInstance().getDifficultyLevel()
				.getValue();

		connectivityManager = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Setup the ArrayAdapter adapter
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
				this, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapter.add("Beginner");
		adapter.add("Normal");
		adapter.add("Intermediate");
		adapter.add("Hard");

		comboLevel.setAdapter(adapter);
		comboLevel
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parentView,
							View selectedItemView, int position, long id) {
						updateUI(position);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parentView) {
					}
				});
		// Difficulty values 0 to 3 follow the same order as the four adapter entries. Setting the
		// selection fires onItemSelected, which runs the first updateUI.
		comboLevel.setSelection(gameLevel);

		btnReset.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clears the statistics of the selected level only, then re-renders them and, if
				// possible, queries the rank again.
				MainScreen.resetStats(comboLevel.getSelectedItemPosition());
				updateUI();
			}
		});

		btnViewScores.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				StringBuilder sb = new StringBuilder(
						"http://scores.example/m/highscores/hashi-bridges-high-scores-");
				switch (comboLevel.getSelectedItemPosition()) {
				case 0:
					sb.append("beginner.html");
					break;
				case 1:
					sb.append("normal.html");
					break;
				case 2:
					sb.append("intermediate.html");
					break;
				case 3:
					sb.append("hard.html");
					break;
				default:
					sb.append("beginner.html");
					break;
				}
				// A rank of 0, which means unknown or failed, or the initial -1 leaves the link
				// without a rank parameter.
				if (ranking > 0)
					sb.append("?myrank=" + ranking);

				Intent browseIntent = new Intent(Intent.ACTION_VIEW);
				browseIntent.setData(Uri.parse(sb.toString()));
				startActivity(browseIntent);
			}
		});

	}

	@Override
	public boolean onSearchRequested() {
		// While the ranking dialog is showing, search requests are refused so the dialog cannot be
		// covered or left.
		if (progressDialog == null || progressDialog.isShowing() == false)
			return super.onSearchRequested();
		return false;
	}

	/**
	 * Runs on the thread that creates the activity, so RetrieveRank can update views through it.
	 * arg1 carries the rank and arg2 the level.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (progressDialog != null)
				progressDialog.dismiss();
			updateRankUI(msg.arg1, msg.arg2);
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH) {
			// Back and search are swallowed while a rank query is pending. Every other key is
			// passed to super but still reported as handled.
			if (progressDialog != null && progressDialog.isShowing())
				return true;
		}

		// default
		super.onKeyDown(keyCode, event);

		// we overrode the key behavior
		return true;
	}

	public void updateUI() {
		updateUI(comboLevel.getSelectedItemPosition());
	}

	public void updateRankUI(int rank, int gameLevel) {
		ranking = rank; // use this for leaderboard lookup

		// Levels outside 0 to 3 only update ranking, not the text.
		if (gameLevel >= 0 && gameLevel < 4) {
			textMain.setText(MainScreen.getGameStatistics(gameLevel, rank));
		}
	}

	public void updateUI(int gameLevel) {
		// Shows the statistics at once, with rank 0, so the screen is filled while any query runs.
		updateRankUI(0, gameLevel);
		NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
		boolean networkAvailable = netInfo != null
				&& netInfo.isConnectedOrConnecting();
		long bestTime = MainScreen.getBestTime(gameLevel);
		int bestEff = MainScreen.getBestEfficiency(gameLevel);
		// A best time of 0 means no recorded time for this level, so there is nothing to rank.
		if (submitScores && networkAvailable && bestTime != 0) {
			progressDialog = ProgressDialog.show(this, "",
					"Determining Ranking..", true);

			progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_SEARCH
							&& event.getRepeatCount() == 0) {
						return true;
					}
					return false;
				}
			});

			// background task
			Thread computeRankThread = new Thread(new RetrieveRank(gameLevel,
					bestTime, bestEff, userName));
			computeRankThread.start();
		}
	}

	/**
	 * Runs off the UI thread with a snapshot of the level's best score, and always answers through
	 * the handler.
	 */
	class RetrieveRank implements Runnable {
		boolean commit;
		long time;
		int level;
		int efficiency;
		String name;

		public RetrieveRank(int gameLevel, long bestTime, int eff, String userName) {
			level = gameLevel;
			time = bestTime;
			efficiency = eff;
			name = userName;
			// a negative time marks a score to be submitted
			commit = (bestTime < 0);
			// For example, a best time of -95 gives commit true and time 95, so the server always
			// receives a positive time.
			if (commit)
				time = -time;
			if (name == null)
				name = "";
		}

		@Override
		public void run() {
			Message msg = new Message();
			msg.arg1 = 0;
			msg.arg2 = level;
			String requestUrl;
			long key = 0;

			if (commit) {
				// checksum of the submitted score, sent along as the key
				String hashKey = "ExampleBridges:" + time + ":" + level + ":"
						+ efficiency;
				byte b[] = hashKey.getBytes();
				Checksum checksum = new CRC32();
				checksum.update(b, 0, b.length);
				key = checksum.getValue();
			}

			// REST API construction
			requestUrl = "http://api.example/bridges/rankquery/" + level
					+ "?format=plain" + "&time=" + time + "&eff=" + efficiency
					+ "&name=" + Uri.encode(name);
			// The checksum key is sent only with submissions, not with plain rank queries.
			if (commit)
				requestUrl = requestUrl + "&key=" + key;

			RESTClient client = new RESTClient(requestUrl);

			try {
				// Submissions use POST and rank lookups use GET.
				client.Execute(commit ? RESTClient.RequestMethod.POST : RESTClient.RequestMethod.GET);
				String response = client.getResponse();
				// Line breaks are stripped before parsing, so "12\r\n" gives rank 12. Any failure,
				// including a non-numeric reply, leaves arg1 at 0.
				msg.arg1 = Integer.parseInt(response.replaceAll("(\\r|\\n)", ""));
			} catch (Exception e) {
			}
			// Sent even after a failure, so the progress dialog is always dismissed.
			handler.sendMessage(msg);
		}
	}
};
