/*
 * Plays a puzzle to completion with score submission on and checks that the completion is counted,
 * the fastest-time toast appears and the fastest time reaches the rank server. RankServerStandIn
 * is a JUnit rule. Its start() runs stubs/RankServer.java as a child JVM on a free port and sets
 * the JVM's http proxy properties to that port, so the app's score requests are answered there.
 * Its after() clears those properties and ends the process. start() is called before launch(), so
 * the proxy is set before the game can upload anything.
 */
package com.lanvato.bridges;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;

import com.lanvato.bridges.engine.GridNode;
import com.lanvato.bridges.engine.Point;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScoreSubmissionTest extends GameTestSupport {

	@Rule
	public final RankServerStandIn rankServer = new RankServerStandIn();

	@Test
	public void aSolvedPuzzleIsCountedAndItsFastestTimeIsUploaded() throws Exception {
		// commit() writes synchronously, so submission is on and the name is stored before the
		// game starts.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("submitscores", true).putString("username", "ABC").commit();
		rankServer.start();
		launch();
		int level = engine.getDifficultyLevel().getValue();

		List<Point[]> bridges = solutionBridges();
		// The last bridge is held back and laid with drag() rather than engine.buildBridge(), so
		// the puzzle is finished by that drag.
		Point[] last = bridges.remove(bridges.size() - 1);
		for (Point[] bridge : bridges)
			engine.buildBridge(bridge[0], bridge[1]);
		drag(last[0], last[1]);

		waitFor(() -> MainScreen.currentState == GameState.Complete);
		waitFor(() -> "You got the fastest time!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, MainScreen.statTotalGamesCompletedCounter[level]);
		waitFor(() -> MainScreen.statUploaded[level]);
		long time = MainScreen.statFastestTime[level];
		// The server ranks a time as 1 plus the number of recorded times strictly below it. The
		// uploaded time itself ranks "1", and time + 1 ranks "2" only if exactly one score at or
		// below that time was stored, the upload.
		assertEquals("1", rankServer.query("GET", level, time));
		assertEquals("2", rankServer.query("GET", level, time + 1));
	}

	/** Every bridge of the solution as {source, target}, a double bridge twice. */
	List<Point[]> solutionBridges() {
		// Scans the solution grid. From each island it looks one cell east and one cell south, and
		// where that cell is a bridge of the matching direction it walks to the island at the
		// bridge's far end.
		List<Point[]> bridges = new ArrayList<>();
		for (int row = 0; row < engine.getGridRowSize(); row++) {
			for (int column = 0; column < engine.getGridColumnSize(); column++) {
				if (!engine.getSolutionNode(column, row).isValueNode())
					continue;
				// Only east and south are tried, so each bridge is found once, from its west or
				// north island.
				for (int[] step : new int[][] { { 1, 0 }, { 0, 1 } }) {
					int c = column + step[0], r = row + step[1];
					if (!engine.checkBoundsNoException(c, r))
						continue;
					GridNode bridge = engine.getSolutionNode(c, r);
					if (step[0] == 1 ? !bridge.isHorizontalBridge() : !bridge.isVerticalBridge())
						continue;
					// The walk has no bounds check, so it relies on every bridge run in the
					// solution ending at an island.
					while (!engine.getSolutionNode(c, r).isValueNode()) {
						c += step[0];
						r += step[1];
					}
					Point[] pair = { new Point(column, row), new Point(c, r) };
					bridges.add(pair);
					// The same pair is added a second time, so building both entries makes the
					// double bridge.
					if (bridge.isDoubleBridge())
						bridges.add(pair);
				}
			}
		}
		return bridges;
	}

	/**
	 * The score server's stand-in, stubs/RankServer.java, run as its own process while a test needs
	 * it, with the JVM's proxy setting pointing the app's score URLs at it.
	 */
	static class RankServerStandIn extends ExternalResource {
		private Process process;
		private int port;

		void start() throws IOException {
			port = freePort();
			// Runs the single-file source with the test JVM's own java launcher, from a path
			// relative to the working directory. Stderr is merged into the stream read below.
			process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/RankServer.java",
					String.valueOf(port)).redirectErrorStream(true).start();
			BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			// Blocks until the server prints its "listening" line, which RankServer.main prints
			// after server.start(), so the port accepts requests once start() returns. End of
			// stream first means the process exited, and the test fails.
			do {
				line = out.readLine();
				if (line == null)
					throw new IOException("RankServer did not start");
			} while (!line.contains("listening"));
			proxyTo(port);
		}

		/**
		 * HttpURLConnection routes plain http requests through these standard properties.
		 * RankServer takes the path from the absolute request URI, so the app's own score URLs
		 * reach it unchanged.
		 */
		static void proxyTo(int port) {
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(port));
		}

		/**
		 * Port 0 lets the OS choose an unused port. The socket is closed on return, which leaves
		 * the port free for the child process to bind.
		 */
		static int freePort() throws IOException {
			try (ServerSocket socket = new ServerSocket(0)) {
				return socket.getLocalPort();
			}
		}

		/** Asks the stand-in directly: GET answers the rank of the time, POST records it first. */
		String query(String method, int level, long time) throws IOException {
			// Proxy.NO_PROXY ignores the proxy properties and connects straight to the port.
			HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port
					+ "/bridges/rankquery/" + level + "?time=" + time).openConnection(Proxy.NO_PROXY);
			connection.setRequestMethod(method);
			// A POST is sent with an empty body of fixed length 0. Closing the output stream
			// completes the request before the answer is read.
			if (method.equals("POST")) {
				connection.setDoOutput(true);
				connection.setFixedLengthStreamingMode(0);
				connection.getOutputStream().close();
			}
			// The body is the rank as plain text. A 400 answer makes getInputStream() throw
			// IOException.
			try (InputStream in = connection.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		}

		@Override
		protected void after() {
			// Runs after every test, passed or failed, so later tests are not routed to a port
			// nobody serves. process stays null when start() was never called.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			if (process != null)
				process.destroy();
		}
	}
}
