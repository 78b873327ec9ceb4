/*
 * Runs the play screen of a bridges puzzle: it turns touches and menu choices into engine moves,
 * draws the grid and keeps per-difficulty statistics. The game loop calls update, which redraws
 * the grid into an offscreen pixmap only when needsUpdating is set. update then runs the
 * currentState state machine under this object's lock and reads the current touch as a drag
 * between islands. Menu handlers mostly just set currentState, so update carries them out under
 * the same lock. present copies the offscreen pixmap to the screen and draws the hint, the drag
 * line and the status text over it. Timing and statistics live in static fields that the static
 * accessors also read, and save and load store them, plus any paused puzzle, in one "gamestate"
 * file.
 */
package com.lanvato.bridges;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.lanvato.bridges.engine.BridgeNodeInfo;
import com.lanvato.bridges.engine.BridgesEngine;
import com.lanvato.bridges.engine.GridNode;
import com.lanvato.bridges.engine.Point;
import com.lanvato.bridges.engine.PuzzleDifficulty;
import com.lanvato.games.framework.FileIO;
import com.lanvato.games.framework.Game;
import com.lanvato.games.framework.Graphics;
import com.lanvato.games.framework.Input;
import com.lanvato.games.framework.Pixmap;
import com.lanvato.games.framework.Screen;
import com.lanvato.games.framework.basic.AndroidGame;
import com.lanvato.games.framework.basic.AndroidPixmapBuilder;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

/**
 * Besides play, this screen owns the static timing and statistics state that other screens read
 * through the public static methods.
 */
public class MainScreen extends Screen 
{
	/**
	 * Selects which fields timeStampToString puts into its text; any value not matched falls to
	 * the minutes-and-seconds form.
	 */
	public enum TimeStampStringType { MinutesAndSeconds, MinutesSecondsAndHundreths, HoursMinutesAndSeconds };
		
	/**
	 * Written first in the save file and compared on load; a file whose leading string differs is
	 * ignored completely.
	 */
	private static final String magicSignature = "NingyBridgeState";
	/**
	 * Saved after the signature; load ignores any file whose version is below this value, so the
	 * in-memory statistics stay unchanged.
	 */
	private static final int magicVersion = 3;
	
	// Game window State
	static long pauseTime = 0;
	/**
	 * Static and shared with getCurrentGameTime and getGameStatistics; update's state machine
	 * consumes the New, Undo, Solve and GeneratingHint requests and turns them back into Running.
	 */
	static GameState currentState = GameState.Running;
	/**
	 * Epoch milliseconds at which the clock notionally started, so elapsed time is now minus
	 * gameTimer; resuming from pause moves it forward and hints move it back.
	 */
	static long gameTimer = 0;
	/**
	 * Set when the player asks the engine to solve; it stops statistics from being recorded and
	 * makes rendering compare the user's bridges with the solution.
	 */
	static boolean systemSolved = false;
	/**
	 * Elapsed milliseconds frozen when the puzzle is completed; present shows it in place of the
	 * live clock.
	 */
	static long completedTime = 0;
	
	// Statistics
	static Boolean [] statUploaded = new Boolean[4];	
	/**
	 * The statistics arrays each have four slots, indexed by
	 * engine.getDifficultyLevel().getValue(), and save writes them in one fixed order per level.
	 */
	static long [] statFastestTime = new long[4];
	static long [] statTotalCompletedTime = new long[4];
	static int [] statFastestEfficiency = new int[4];
	static float [] statTotalEfficiency = new float[4];
	static int [] statTotalGamesCounter = new int[4];
	/**
	 * True once the first move of an unfinished puzzle is made; on a new puzzle it makes update
	 * count the abandoned game and break the streak.
	 */
	static boolean statGameInSession = false;
	static long [] statTotalGamesTime = new long[4];
	static int [] statTotalGamesCompletedCounter = new int[4];
	static int [] statCurrentStreak = new int[4];
	static int [] statLongestStreak = new int[4];
	/**
	 * Marks levels reset in memory, so that the next load reads and then discards that level's
	 * stored figures.
	 */
	static boolean [] statReset = new boolean[4];
	/**
	 * Set when a world rank is shown for a level; load ORs it into the stored uploaded flag so the
	 * confirmation survives over an older saved false.
	 */
	static boolean [] statCommitOverride = new boolean[4];
	/**
	 * Rebuilt by each getGameStatistics call and appended to only through addStat.
	 */
	private static StringBuilder _statBuilder = new StringBuilder();
	
	BridgesEngine engine = BridgesEngine.getInstance();
	/**
	 * Dirty flag for the offscreen grid image; anything that changes bridges or the layout sets it
	 * so the next update redraws.
	 */
	boolean needsUpdating = true;	
	/**
	 * Offscreen canvas that the grid is drawn into; update creates it on first use and present
	 * copies its pixmap each frame.
	 */
	AndroidPixmapBuilder _builder = null ;		
	int statusLineOffset = 0;
	
	/**
	 * dragSource and dropTarget hold pixel positions in the Point column (x) and row (y) fields,
	 * unlike the puzzle-cell Points below.
	 */
	boolean inDrag = false;
	Point dragSource = new Point(0, 0);
	Point dropTarget = new Point(0,0);
	
	// Rendering constants and offsets
	int cellSize = 0;
	/**
	 * halfCellSize is cellSize / 2 and centres bridge lines; sepSize is the offset of each line of
	 * a double bridge from that centre, so a double's lines are 2 * sepSize apart.
	 */
	int halfCellSize = 0;
	int gridOffsetX = 0;
	int gridOffsetY = 75;
	int gridColSize = 0;
	int gridRowSize = 0;
	int sepSize = 2;
	/**
	 * Display density from the resources; present multiplies text sizes by it, so 16 * 1.5 gives
	 * 24 on a 1.5 density screen.
	 */
	float systemDensity = 1;
	
	// Variables for handling event processing
	Point dragSourcePuzzle = new Point(0, 0);
	/**
	 * Grid column and row of the drag's source and target cells, plus their pixel rectangles from
	 * puzzleToView.
	 */
	Point dropTargetPuzzle = new Point(0, 0);
	Rect dragSourceCellView = new Rect();	
	Rect dropTargetCellView = new Rect();
	Rect tempRect3 = new Rect();
	boolean validDragLink = false;
	/**
	 * Output slot filled by engine.getNextNode when the drop cell is moved onto a node.
	 */
	Point dropTargetPuzzleNode = new Point(0, 0);
    
	// Game hint variables
	long hintTimer = 0;
	/**
	 * A hint is shown while System.currentTimeMillis() is below hintTimer; present sets hintTimer
	 * back to 0 once that time passes.
	 */
	Point hintSourcePuzzle = new Point(0,0);
	Point hintTargetPuzzle = new Point(0,0);
	Rect hintSourceCellView = new Rect();
	Rect hintTargetCellView = new Rect();
	GridNode hintSourceNode = GridNode.Empty;
	GridNode hintTargetNode = GridNode.Empty;
	
	// Connectivity variables
	ConnectivityManager connectivityManager = null;
	
	// Ad refresh variables
	long lastTimeAdUpdated = 0;	
	/**
	 * Timestamp of the last web launch from the bottom strip; update requires at least 1000 ms
	 * between launches.
	 */
	long lastTimeLaunchedWeb = 0;
	
	// Solve state rendering information
	boolean lowResMode = true;
	String solutionText = "";
	/**
	 * Last connectivity result; it is rechecked before web access and score submission, and
	 * resumeFromPause requires it.
	 */
	boolean hasConnectivity = true;
	long connectivityTime = 0;
	
	// Predefined variable storage locations
	ArrayList<Point> pointList = new ArrayList<Point>(4);
	/**
	 * Copies of the user's bridges taken just before the engine is solved, used afterwards to
	 * colour and count the user's moves.
	 */
	List<BridgeNodeInfo> userAttempt;
	
	/**
	 * Requests a new puzzle on the first update and zeroes the in-memory statistics, which load
	 * later replaces with stored values.
	 */
	public MainScreen(Game game) 
	{
		super(game);	
		
		currentState = GameState.New;
		statGameInSession = false;
		
		for (int i = 0; i < 4; i++) {
			statUploaded[i] = true;
			statFastestTime[i] = 0;
			statTotalCompletedTime[i] = 0;
			statFastestEfficiency[i] = 0;		
			statTotalEfficiency[i] = 0;
			statTotalGamesCounter[i] = 0;
			statTotalGamesTime[i] = 0;
			statTotalGamesCompletedCounter[i] = 0;
			statCurrentStreak[i] = 0;
			statLongestStreak[i] = 0;
			statReset[i] = false;
		}
		
		// Screens narrower than 480 pixels use the low-res layout and 26-pixel node tiles; wider
		// ones scale offsets by 5/3 and use 39-pixel tiles.
		lowResMode = game.getGraphics().getWidth() < 480;
		float resolutionScaler = lowResMode ? 1.0f : 5.0f / 3.0f;
		
		systemDensity = ((Activity) game).getApplicationContext().getResources().getDisplayMetrics().density;
		
		// TODO: better value for this?
		gridOffsetY = (int) (100 * resolutionScaler);	
		statusLineOffset =  lowResMode ? 72 : 115;
		
		connectivityManager = (ConnectivityManager)((Activity)game).getSystemService(Context.CONNECTIVITY_SERVICE);
		sepSize = lowResMode ? 2 : 3;
		
		userAttempt = new ArrayList<BridgeNodeInfo>(10);
	}
	
	/**
	 * Returns the current game time (ms)
	 */
	public static long getCurrentGameTime() {
		// While Running or New the clock is live, otherwise it is frozen at pauseTime; a game
		// started at 1,000,000 and paused at 1,090,000 reports 90,000 ms.
		long currentGameTime = (((currentState == GameState.Running) || (currentState == GameState.New) ? System.currentTimeMillis() : pauseTime)) - gameTimer;
		return currentGameTime;
	}
	
	/**
	 * Clears all game statistics
	 */
	public static void resetStats() {
		// Applies the per-level reset to each of the four difficulty slots, 0 to 3.
		for (int i = 0; i < 4; i++) {
			resetStats(i);
		}
	}
	
	/**
	 * Clears game statistics for the passed in game level
	 * 
	 * @param	gameLevel	the integer representing the puzzle difficulty level
	 */
	public static void resetStats(int gameLevel) {
		
		// Marking the level as uploaded and reset keeps a pending fastest time from counting as
		// unsent, and makes the next load discard the stored figures.
		statUploaded[gameLevel] = true;
		statCommitOverride[gameLevel] = false;
		statFastestTime[gameLevel] = 0;
		statTotalCompletedTime[gameLevel] = 0;
		statFastestEfficiency[gameLevel] = 0;		
		statTotalEfficiency[gameLevel] = 0;
		statTotalGamesCounter[gameLevel] = 0;	
		statTotalGamesTime[gameLevel] = 0;
		statTotalGamesCompletedCounter[gameLevel] = 0;
		statCurrentStreak[gameLevel] = 0;
		statLongestStreak[gameLevel] = 0;	
		statReset[gameLevel] = true;
	}
	
	/**
	 * Returns the best time in ms for the passed in game level
	 * 
	 * @param	gameLevel	the integer representing the puzzle difficulty level
	 * @return				the fastest time in ms
	 */
	public static long getBestTime(int gameLevel) {		
		// A best time not yet uploaded is returned negated, so callers can tell it from the sign;
		// 83,450 ms unsent gives -83,450, and a level with no solved games gives 0.
		return 
			statTotalGamesCompletedCounter[gameLevel] == 0 ? 0 : 
				(statUploaded[gameLevel] ? statFastestTime[gameLevel] : -statFastestTime[gameLevel]);
	}
	
	/**
	 * Returns the best efficiency percent for the passed in game level
	 * 
	 * @param	gameLevel	the integer representing the puzzle difficulty level
	 * @return				the efficiency percent of the fastest game
	 */
	public static int getBestEfficiency(int gameLevel) {
		// Returns 0 until the level has at least one solved game, whatever statFastestEfficiency
		// holds.
		return statTotalGamesCompletedCounter[gameLevel] == 0 ? 0 : statFastestEfficiency[gameLevel];
	}
	
	/**
	 * Returns a pre-formatted statistics info as a string for the passed in game level
	 * 
	 * @param	gameLevel	the integer representing the puzzle difficulty level
	 * @param	rank		the world ranking of the user
	 * @return				a pre-formatted string
	 */
	public static String getGameStatistics(int gameLevel, int rank) 
	{
		_statBuilder = new StringBuilder();
		
		// Current game stats
		String efficiencyCurrent = "n/a";
		String timeStamp = "n/a";
		String movesMade = "n/a";
		
		// After a system solve the current-game figures stay "n/a"; efficiency is filled in only
		// once the puzzle is Complete.
		if (!systemSolved) {
			
			timeStamp = timeStampToString(getCurrentGameTime(), TimeStampStringType.MinutesSecondsAndHundreths);			
			float moves = BridgesEngine.getInstance().getCurrentMoveCount();
			float minMoves = BridgesEngine.getInstance().getMinimumMovesToSolve();
			movesMade = String.valueOf((int) moves);
			
			if (currentState == GameState.Complete) {
				// Minimum moves over moves taken, as a truncated percentage: 12 minimum over 15
				// taken gives 80%.
				efficiencyCurrent = String.valueOf((int) ((minMoves / moves) * 100)) + "%" ;
			} 
		}
		
		addStat("THIS GAME:");
		addStat("Time Played: " + timeStamp);
		addStat("Moves Taken: " + movesMade);
		addStat("Efficiency: " + efficiencyCurrent);
		
		// Lifetime stats
		int totalGames = statTotalGamesCounter[gameLevel];
		int totalCompleted = statTotalGamesCompletedCounter[gameLevel];
		// Solved over played, truncated: 7 of 10 gives 70, and no games played gives 0 rather than
		// dividing by zero.
		int completedPercent = ((totalGames > 0) ? (int) (((float) totalCompleted / (float) totalGames) * 100.0f) : 0);		
		
		addStat("");
		addStat("ALL GAMES:");
		addStat("Time Played: " + timeStampToString(statTotalGamesTime[gameLevel], TimeStampStringType.HoursMinutesAndSeconds));
		addStat("Puzzles Played: " + totalGames);
		addStat("Puzzles Solved: " + totalCompleted + " (" + completedPercent + "%)");		
		addStat("");
		
		// Solved games time stats
		long aveCompletionTime = (int) ((float) statTotalCompletedTime[gameLevel] / (float) totalCompleted);
		// This divides a float by an int; zero solved games gives NaN or infinity, and the int
		// cast maps that to 0 or to Integer.MAX_VALUE.
		int aveEfficiency = (int) (statTotalEfficiency[gameLevel] / totalCompleted);
		addStat("SOLVED GAMES:");
		addStat("Fastest: " + timeStampToString(statFastestTime[gameLevel], TimeStampStringType.MinutesSecondsAndHundreths) + " (" + statFastestEfficiency[gameLevel] + "% Moves)");
		addStat("Average: " + timeStampToString(aveCompletionTime, TimeStampStringType.MinutesSecondsAndHundreths)  + " (" + aveEfficiency + "% Moves)");
		addStat("Longest Streak: " + statLongestStreak[gameLevel]);
		addStat("Current Streak: " + statCurrentStreak[gameLevel]);
		addStat("");
		
		// Ranking stats
		if (rank == 0)
			addStat("WORLD RANKING: n/a");
		else {
			addStat("WORLD RANKING: " + rank);
			statCommitOverride[gameLevel] = true;
			statUploaded[gameLevel] = true;
		}
		
		return _statBuilder.toString();
	}
	
	/**
	 * Returns the ticks as a formatted hours, minutes and seconds string
	 * @param	timeStamp	the time stamp
	 * @param	type		the desired output string format
	 * @return				the formatted time string
	 */
	private static String timeStampToString(long timeStamp, TimeStampStringType type) 
	{		
		// Splits the milliseconds into hundredths, seconds, minutes modulo 60 and whole hours:
		// 3,725,340 ms gives 34, 5, 2 and 1, so the hours format reads "1 Hrs, 2 Mins, 5 Secs".
		int subseconds = (int) (timeStamp % 1000) / 10;
		int seconds = (int) (timeStamp / 1000) % 60;
		int minutes = (int) ((timeStamp / 60000) % 60);
		int hours = (int) (timeStamp / 3600000);
		
		String returnValue;
		
		switch (type) {
		// The minute-based formats omit hours, so a 62-minute time reads as 2 minutes.
		case MinutesSecondsAndHundreths :
			returnValue = String.format("%d Mins, %d.%02d Secs", minutes, seconds, subseconds);
			break;
		case HoursMinutesAndSeconds:
			returnValue = String.format("%d Hrs, %d Mins, %d Secs", hours, minutes, seconds);
			break;
		case MinutesAndSeconds:
		default:
			returnValue = String.format("%d Mins, %d Secs", minutes, seconds);
			break;
		}
		
		return returnValue;
	}
	
	/**
	 * Adds a string to the statistic string array
	 * 
	 * @param	info	the string to add
	 */
	private static void addStat(String info) {
		// Each statistic becomes one newline-terminated line of the text that getGameStatistics
		// returns.
		_statBuilder.append(info);
		_statBuilder.append("\n");
	}
	
	/*
	 * Returns the resolution scaler
	 */
	float getResolutionScaler() {
		// Recomputes lowResMode from the current graphics width as a side effect, using the same
		// 480-pixel rule as the constructor.
		lowResMode = game.getGraphics().getWidth() < 480;
		return lowResMode ? 1.0f : 5.0f / 3.0f;
	}
	
	/*
	 * Calculates the grid offset based on difficulty
	 */
	void calculateGridOffsetY() {
		// Advanced puzzles start the grid higher: at high res, 80 * 5/3 gives 133 pixels against
		// 166 for other levels.
		float gridOffsetPercent =  (engine.getDifficultyLevel() == PuzzleDifficulty.Advanced) ? 80.0f : 100.0f;		
		gridOffsetY = (int) (getResolutionScaler() * gridOffsetPercent);
	}
	
	/**
	 * Forwards to BridgesGame.Log.
	 */
	void Log(String output) {
		BridgesGame.Log(output);
	}
	
	// ============================================================
	// Event handlers
	// ============================================================
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// Pause shows unless paused and is disabled once complete, and resume shows only while
		// paused; undo and hint need a game that is neither paused nor complete, and solve stays
		// available until completion.
		boolean paused = currentState == GameState.Paused;
		boolean complete = currentState == GameState.Complete;
			
		menu.findItem(R.id.pause).setVisible(!paused);
		menu.findItem(R.id.pause).setEnabled(!complete);
		
		menu.findItem(R.id.resume).setVisible(paused);
		
		menu.findItem(R.id.undo).setEnabled(!paused && !complete && engine.canUndo());
		menu.findItem(R.id.hint).setEnabled(!paused && !complete);
		menu.findItem(R.id.solve).setEnabled(!complete);
		
		return true;
	}	
	/*
	 * Handles event notifications for menu selection
	 */	
	@Override
	public boolean onMenuOptionSelected(MenuItem item) 
	{
		// Locks the same monitor as update's state processing, so a menu choice cannot change
		// currentState in the middle of a state-machine step.
		synchronized (this) 
		{
			switch (item.getItemId()) 
			{
				case R.id.pause:
					pause();
					break;
					
				case R.id.resume:
					resumeFromPause();
					break;
					
				// New puzzle, hint, solve and undo only set a requested state; update performs the
				// work on its next pass.
				case R.id.newpuzzle:
					currentState = GameState.New;
					break;
					
				case R.id.hint:
					currentState = GameState.GeneratingHint;
					break;
					
				case R.id.solve:	
					currentState = GameState.Solve;					
					break;
					
				case R.id.undo:
					currentState = GameState.Undo;
					break;
				
				case R.id.options:
					Intent optionsIntent = new Intent();	
					// Opens the settings and statistics screens by explicit class name within this
					// package.
					optionsIntent.setClassName("com.lanvato.bridges", "com.lanvato.bridges.BridgesSettings");			
					((Activity) game).startActivity(optionsIntent);								
					break;
					
				case R.id.stats:
					Intent statsIntent = new Intent();	
					statsIntent.setClassName("com.lanvato.bridges", "com.lanvato.bridges.StatisticsActivity");			
					((Activity) game).startActivity(statsIntent);							
					break;
					
				case R.id.rate:					
					Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.lanvato.bridges"));
					((Activity) game).startActivity(goToMarket);
					break;
					
				case R.id.help:	
					// Checks for a network before opening the help page, and shows a toast when
					// none is found.
					NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
					hasConnectivity = (netInfo != null) && netInfo.isConnectedOrConnecting();
					
					if (!hasConnectivity) {
						showToast("No internet connectivity detected!");
					} else {
						Intent browseIntent = new Intent(Intent.ACTION_VIEW);
						browseIntent.setData(Uri.parse("http://puzzles.example/how-to-play-hashi-bridges.html"));
						((BridgesGame) game).startActivity(browseIntent);
					}
					
					break;
					
				case R.id.about:

					// Get the main activity, and it's version name
					Activity activity = (Activity) game;
					// Used if the package lookup throws NameNotFoundException, in which case the
					// dialog shows this fallback version name.
					String versionName = "Beta";
					try {
						versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;						
					} catch (PackageManager.NameNotFoundException e) {
					}
					
					AlertDialog alertDialog = new AlertDialog.Builder((Activity) game).create();
					
					alertDialog.setTitle("Bridges (Hashi)");
					alertDialog.setMessage("(C)2011 Example Games.\r\nAll rights reserved.\r\nVersion " + versionName);
					
					alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) { }
					});					
					
					alertDialog.setIcon(R.drawable.lanvato_icon);	
					
					// A running game is paused before the dialog appears, so the clock does not
					// run while it is open.
					if (currentState == GameState.Running)
						pause();
					
					alertDialog.show();
					
					break;
			}
		
			return true;
		}
	}
	
	// ============================================================
	// Coordinate Conversion Rountines
	// ============================================================
	
	boolean viewToPuzzle(int x, int y, Point documentCoordinates) {
	
		// Maps a pixel to a grid cell by integer division; with cellSize 48 and gridOffsetY 166,
		// the pixel (100, 300) gives column 2, row 2. Points outside the grid give (-1, -1) and
		// false.
		boolean rValue = false;
		
		// Check the event was within the limits of the game panel, if not, ignore it
		if ((x >= gridOffsetX) && (x < gridOffsetX + (gridColSize * cellSize)) && 
				(y >= gridOffsetY) && (y < gridOffsetY + (gridRowSize * cellSize))) {			
			
			documentCoordinates.setPoint((x - gridOffsetX) / cellSize, (y - gridOffsetY) / cellSize);
			rValue = true;
			
		} else {
			documentCoordinates.setPoint(-1, -1);
		}
		
		return rValue;
	}
	
	/**
	 * With constrain set, any pixel maps to the nearest valid cell and the result is true, so a
	 * finger dragged past the grid edge still names an edge cell.
	 */
	boolean viewToPuzzle(int x, int y, Point documentCoordinates, Boolean constrain) {
		
		boolean rValue = false;
		
		if (!constrain) {
			rValue = viewToPuzzle(x, y, documentCoordinates);
		} else {
			// Constrain the x and y coordinate per column
			documentCoordinates.setPoint(
				Math.max(0, Math.min((x - gridOffsetX) / cellSize, gridColSize - 1)),
				Math.max(0, Math.min((y - gridOffsetY) / cellSize, gridRowSize - 1)));
			
			rValue = true;
		}
		
		return rValue;
	}
	
	/**
	 * Inverse of viewToPuzzle: column 2, row 2 with cellSize 48 and gridOffsetY 166 gives the
	 * rectangle (96, 166 + 96 = 262) to (144, 310).
	 */
	void puzzleToView(int column, int row,  Rect viewCoordinates) {
		
		int startX = (column * cellSize) + gridOffsetX;
		int startY = (row * cellSize) + gridOffsetY;
			
		viewCoordinates.set(startX, startY, startX + cellSize, startY + cellSize);
	}
	
	// ============================================================
	// Game loop routines
	// ============================================================
	
	/* (non-Javadoc)
	 * Update is called by the BridgesGame game loop
	 * 
	 * @see com.lanvato.games.framework.Screen#update(float)
	 */
	@Override
	public void update(float deltaTime) {
		// While BridgesGame.RESTART is set, update does nothing; resume finishes the activity in
		// that case.
		if (!BridgesGame.RESTART) {
			
			int gameLevel = engine.getDifficultyLevel().getValue();
			
			if (_builder == null) {
				_builder = new AndroidPixmapBuilder(game);
			}
						
			// Generate the bridge grid, if required	
			if (needsUpdating && engine.getGridRowSize() > 0) {			
							
				int goodMoves = 0, badMoves = 0;
				boolean doubleOverride;
				needsUpdating = false;
				
				Graphics g = _builder;
				GridNode userNode;
				GridNode solutionNode;				
				
				// Render the square grid (no bridges yet)
				g.drawPixmap(Assets.background, 0, 0);
								
				// Draw over each node (but no bridges yet)																
				int x1, x2, y1, y2;
				
				// Island colouring by remaining bridges depends on the "shownodehints" preference,
				// which defaults to on.
				Boolean showNodeHints = true;
				
				Collection<BridgeNodeInfo> nodes = engine.getPuzzleNodeLocations();
				
				// Get the properties based on preferences
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences((Activity) game);		
				if (prefs != null) {
					showNodeHints = prefs.getBoolean("shownodehints", true);		
				}
				
				for (BridgeNodeInfo thisNode : nodes) {
					
					userNode = null;
					
					solutionNode = thisNode.nodeType;					
														
					x1 = gridOffsetX + (thisNode.sourceCoordinate.getColumn() * cellSize);
					y1 = gridOffsetY + (thisNode.sourceCoordinate.getRow() * cellSize);					
					// With no target coordinate, the end falls back to one pixel left of or above
					// the grid offset instead of a cell position.
					x2 = gridOffsetX + (thisNode.targetCoordinate == null ? -1 : thisNode.targetCoordinate.getColumn() * cellSize);
					y2 = gridOffsetY + (thisNode.targetCoordinate == null ? -1 : thisNode.targetCoordinate.getRow() * cellSize);
					
					Pixmap assetType = Assets.islandGroupStandard;					
					
					if (showNodeHints && !systemSolved) {
						// An island with 0 bridges left gets the correct tiles and one with more
						// bridges than its value gets the incorrect tiles; once solved, all
						// islands use the standard tiles.
						int remainingBridges = engine.getBridgeAvailability(thisNode.sourceCoordinate);
						if (remainingBridges == 0) {
							assetType = Assets.islandGroupCorrect;
						} else if (remainingBridges < 0) {
							assetType = Assets.islandGroupIncorrect;
						}				
					}
									
					renderNodePart(g, solutionNode, assetType, x1, y1);
					
					// When showing the solution, offset single bridges that overlap a double bridge in the user's attempt
					doubleOverride = false;
					
					// Look up the user's bridge at the same location
					if (systemSolved && solutionNode.isBridge()) {											
						
						// Matches a user bridge by exact source and target cells; the first match
						// wins.
						for (BridgeNodeInfo uNode : userAttempt) {

							if (uNode.sourceCoordinate.column == thisNode.sourceCoordinate.column && 
								uNode.sourceCoordinate.row == thisNode.sourceCoordinate.row && 
								uNode.targetCoordinate.column == thisNode.targetCoordinate.column && 
								uNode.targetCoordinate.row == thisNode.targetCoordinate.row) {
								
								userNode = uNode.nodeType;
								break;
							}
						}
							
						if (userNode != null)
							doubleOverride = userNode.isDoubleBridge() || solutionNode.isDoubleBridge();						
					}
										
					solutionNode = thisNode.nodeType;		
					// Single bridges go through the cell centres; doubles are drawn at sepSize
					// either side of the centre.
					switch (solutionNode) {		
						case HorizontalSingle:
							
							if (doubleOverride) {
								g.drawLine(x1, halfCellSize + y1 - sepSize, x2 + cellSize, halfCellSize + y2 - sepSize, Assets.bridgeLineColour);					
							} else {						
								g.drawLine(x1, y1 + (cellSize / 2), x2 + cellSize, y2 + (cellSize / 2), Assets.bridgeLineColour);
							}					
							break;						
						case HorizontalDouble:						
							g.drawLine(x1, halfCellSize + y1 - sepSize, x2 + cellSize, halfCellSize + y2 - sepSize, Assets.bridgeLineColour);
							g.drawLine(x1, halfCellSize + y1 + sepSize, x2 + cellSize, halfCellSize + y2 + sepSize, Assets.bridgeLineColour);					
							break;						
						case VerticalSingle:
							
							if (doubleOverride) {
								g.drawLine(halfCellSize + x1 + sepSize, y1, halfCellSize + x2 + sepSize, y2 + cellSize, Assets.bridgeLineColour);					
							} else {						
								g.drawLine(x1 + halfCellSize, y1, x2 + halfCellSize, y2 + cellSize, Assets.bridgeLineColour);
							}					
							break;					
						case VerticalDouble:						
							g.drawLine(halfCellSize + x1 + sepSize, y1, halfCellSize + x2 + sepSize, y2 + cellSize, Assets.bridgeLineColour);
							g.drawLine(halfCellSize + x1 - sepSize, y1, halfCellSize + x2 - sepSize, y2 + cellSize, Assets.bridgeLineColour);					
							break;
					}
				}
								
				// Draw all user bridges over the solution and evaluate them against it												
				if (systemSolved) {
					
					int lineColour, lineColour2;		
					
					for (BridgeNodeInfo thisNode : userAttempt) {
											
						x1 = gridOffsetX + (thisNode.sourceCoordinate.getColumn() * cellSize);
						y1 = gridOffsetY + (thisNode.sourceCoordinate.getRow() * cellSize);
						x2 = gridOffsetX + (thisNode.targetCoordinate == null ? -1 : thisNode.targetCoordinate.getColumn() * cellSize);
						y2 = gridOffsetY + (thisNode.targetCoordinate == null ? -1 : thisNode.targetCoordinate.getRow() * cellSize);					
										
						// Default incorrect
						lineColour = Assets.bridgeIncorrectColour;
						lineColour2 = lineColour;
						
						// Search the solution
						solutionNode = null;
						
						if (systemSolved) {
													
							userNode = thisNode.nodeType;
							
							if (userNode.isBridge()) {
							
								// if the node is correct
								for (BridgeNodeInfo sNode : nodes) {
									if (sNode.sourceCoordinate.column == thisNode.sourceCoordinate.column && 
										sNode.sourceCoordinate.row == thisNode.sourceCoordinate.row && 
										sNode.targetCoordinate.column == thisNode.targetCoordinate.column && 
										sNode.targetCoordinate.row == thisNode.targetCoordinate.row) {				
										
										// Only a solution bridge on exactly the same span counts;
										// a matching non-bridge node leaves solutionNode null, so
										// every line stays incorrect.
										if (sNode.nodeType.isBridge())
											solutionNode = sNode.nodeType;
										
										break;
									}
								}
																
								doubleOverride = false;
								if (solutionNode != null) {								
										
									// An exact type match makes both lines correct, while a match
									// in orientation alone makes only the first line correct. A
									// user double over a solution single therefore counts 1 good
									// and 1 bad move.
									if (solutionNode == userNode) 
										lineColour = lineColour2 = Assets.bridgeCorrectColour;															
									if (userNode.isVerticalBridge() && solutionNode.isVerticalBridge()) 
										lineColour = Assets.bridgeCorrectColour;
									else if (userNode.isHorizontalBridge() && solutionNode.isHorizontalBridge()) 
										lineColour = Assets.bridgeCorrectColour;							
									
									if (userNode.isDoubleBridge() || solutionNode.isDoubleBridge()) {
										doubleOverride = true;
									} 
								} 
																				
								switch (userNode) {		
	
									case HorizontalSingle:
										
										if (doubleOverride) {
											g.drawLine(x1, halfCellSize + y1 - sepSize, x2 + cellSize, halfCellSize + y2 - sepSize, lineColour);					
										} else {						
											g.drawLine(x1, y1 + (cellSize / 2), x2 + cellSize, y2 + (cellSize / 2), lineColour);
										}	
	
										if (lineColour == Assets.bridgeIncorrectColour) {
											badMoves++;
										} else {
											goodMoves++;
										}
										
										break;						
																	
									case HorizontalDouble:						
										
										g.drawLine(x1, halfCellSize + y1 - sepSize, x2 + cellSize, halfCellSize + y2 - sepSize, lineColour);
										g.drawLine(x1, halfCellSize + y1 + sepSize, x2 + cellSize, halfCellSize + y2 + sepSize, lineColour2);							
										
										if (lineColour == Assets.bridgeIncorrectColour) badMoves++;
										else goodMoves++;
										if (lineColour2 == Assets.bridgeIncorrectColour) badMoves++;
										else goodMoves++;
										
										break;						
																		
									case VerticalSingle:
										
										if (doubleOverride) {
											g.drawLine(halfCellSize + x1 + sepSize, y1, halfCellSize + x2 + sepSize, y2 + cellSize, lineColour);					
										} else {						
											g.drawLine(x1 + halfCellSize, y1, x2 + halfCellSize, y2 + cellSize, lineColour);
										}					
										
										if (lineColour == Assets.bridgeIncorrectColour) {
											badMoves++;
										} else {
											goodMoves++;
										}
										
										break;					
																		
									case VerticalDouble:						
										
										g.drawLine(halfCellSize + x1 + sepSize, y1, halfCellSize + x2 + sepSize, y2 + cellSize, lineColour);
										g.drawLine(halfCellSize + x1 - sepSize, y1, halfCellSize + x2 - sepSize, y2 + cellSize, lineColour2);
										
										if (lineColour == Assets.bridgeIncorrectColour) badMoves++;
										else goodMoves++;
										if (lineColour2 == Assets.bridgeIncorrectColour) badMoves++;
										else goodMoves++;
										
										break;
								}
							
							}	
						}
					}
					
					// Shown by present in place of the status line while systemSolved is true.
					solutionText = "You made " + goodMoves + " good moves, and " + badMoves + " bad moves.";
				}
			}
			
			// With no grid loaded, a new puzzle is requested, so the first frame creates one.
			if (engine.getGridRowSize() == 0)
				currentState = GameState.New;
			
			// Process the game state						
			synchronized(this) {
				
				switch (currentState) {
					case New:
						
						// TODO: Catch problem with un-incremented counters when game terminates in middle of puzzle
						
						// Increment the "statTotalGamesCounter counter", in case it was a partially completed game
						if (statGameInSession) {
							statCurrentStreak[gameLevel] = 0;
							statTotalGamesTime[gameLevel] += getCurrentGameTime();
							statTotalGamesCounter[gameLevel]++;
						}
						
						long timeStamp = System.currentTimeMillis();
						
						// One minute update cycle, and an update to existing ads in the system...
						if (timeStamp - lastTimeAdUpdated >= 60000) {
							refreshAds();
							lastTimeAdUpdated = timeStamp;
						}
													
						// Set up a new puzzle
						PuzzleDifficulty level = PuzzleDifficulty.Normal;			
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences((Activity) game);		
						if (prefs != null) {
							// The difficulty comes from the "listpref" preference as an enum name,
							// with "Normal" as the default.
							level = PuzzleDifficulty.valueOf(prefs.getString("listpref", "Normal"));
						}
										
						engine.createNewPuzzle(level);	
						
						gridRowSize = engine.getGridRowSize();
						gridColSize = engine.getGridColumnSize();				
						
						// Cells are square and fill the screen width; a 480-pixel screen with 10
						// columns gives 48-pixel cells. The horizontal offset stays 0.
						cellSize = game.getGraphics().getWidth() / engine.getGridColumnSize();
						halfCellSize = cellSize / 2;
						calculateGridOffsetY();
												
						currentState = GameState.Running;
						// The clock restarts here; statGameInSession stays false until the first
						// move.
						gameTimer = System.currentTimeMillis();
						pauseTime = 0;
						statGameInSession = false;
						systemSolved = false;
						needsUpdating = true;
						solutionText = "";
											
						break;
						
					case Paused:							
					
						// A touch while paused resumes the game, and resetting input keeps that
						// touch from also starting a drag.
						if (game.getInput().isTouchDown(0)) {
							resumeFromPause();
							game.getInput().reset();
						}					
						// Drop through
						
					case Complete:
						// Both Paused and Complete return before any touch handling, so a finished
						// puzzle ignores drags until a new one is chosen from the menu.
						return;
					
					case Undo:
						
						engine.undo();
						currentState = GameState.Running;
						needsUpdating = true;
						
						break;
					
					case Solve:
						
						systemSolved = true;
						
						// The user's bridges are copied before solveFromTemplate replaces the
						// engine's grid, so the solved view can compare against them.
						userAttempt.clear();			
						// Store the user attempt in the userAttempt variable
						for (BridgeNodeInfo bni : engine.getPuzzleNodeLocations()) {
							if (bni.nodeType.isBridge()) {
								userAttempt.add(new BridgeNodeInfo(bni));
							}
						}
						
						engine.solveFromTemplate();
						
						// systemSolved stays true, so the completion check below records no
						// statistics for this puzzle.
						currentState = GameState.Running;
						needsUpdating = true;
						
						break;
						
					case GeneratingHint:
						
						currentState = GameState.Running;
						
						// Fills the hint cells when a move is found, shows them for 3000 ms, and
						// adds 30 seconds to the elapsed time by moving gameTimer back 30,000 ms.
						if (engine.findTacticalMove(hintSourcePuzzle, hintTargetPuzzle)) {						
						 
							puzzleToView(hintSourcePuzzle.column, hintSourcePuzzle.row, hintSourceCellView);
							puzzleToView(hintTargetPuzzle.column, hintTargetPuzzle.row, hintTargetCellView);
							hintSourceNode = engine.getGridNode(hintSourcePuzzle.column, hintSourcePuzzle.row);
							hintTargetNode = engine.getGridNode(hintTargetPuzzle.column, hintTargetPuzzle.row);
							hintTimer = System.currentTimeMillis() + 3000;						
							gameTimer -= 30000;
							
						} else {
							showToast("No moves could be found!");
						}
						
						break;
						
					
				}				
			}
			
			try {
				
				// Determine what the drag source and targets are
				Input i = game.getInput();
				
				// The drag source is where the current touch began; mx and my give the finger's
				// present position.
				int dx = i.getTouchDragSourceX(0);
				int dy = i.getTouchDragSourceY(0);
				
				// Get the touch points for processing
				int mx = i.getTouchX(0);
				int my = i.getTouchY(0);
				
				dropTarget.setPoint(mx, my);
				
				long tickCount = System.currentTimeMillis();
				
				// Attempt to process touch link onto the webpage
				if ((tickCount - lastTimeLaunchedWeb >= 1000) && 						
					((lowResMode && dy > 430) || (!lowResMode && dy > 725))) {
					
					// Check for connectivity before trying the web link
					NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
					hasConnectivity = (netInfo != null) && netInfo.isConnectedOrConnecting();
					
					if (!hasConnectivity) {
						showToast("No internet connectivity detected!");
						i.reset();						
						
					} else {							
						lastTimeLaunchedWeb = tickCount;
						
						Intent browseIntent = new Intent(Intent.ACTION_VIEW);
						browseIntent.setData(Uri.parse("http://puzzles.example"));
						((BridgesGame) game).startActivity(browseIntent);
						i.reset();
					}	
					
				} else {					
				
					
					// Check the drag source exists (it won't if the user touch is outside of the play area, but
					// it should otherwise!)
					if (dx >= 0 && dy >= 0 && viewToPuzzle(dx, dy, dragSourcePuzzle)) {
						
						validDragLink = false;
						puzzleToView(dragSourcePuzzle.column, dragSourcePuzzle.row, dragSourceCellView);
						
						// We need to move the start source point to the closet side of the dot
						// Basically, if the grid node is on the edge, then the closet side is the nearest wall
						// If the node IS the edge, then the closet side is the side that the user dragged from...
						
						if (!engine.getGridNode(dragSourcePuzzle).isValueNode()) {
							
							int fromTop = dy - dragSourceCellView.top;
							int fromBottom = dragSourceCellView.bottom - dy;
							int fromLeft = dx - dragSourceCellView.left;
							int fromRight = dragSourceCellView.right - dx;
							
							boolean HTop = fromTop <= fromBottom;
							boolean VLeft = fromLeft <= fromRight;
							
							pointList.clear();
							
							// Example: a touch 5 px from the top and 20 px from the left tries up,
							// then left, then down or right, whichever edge is nearer.
							if (HTop && VLeft) {
								if (fromTop <= fromLeft) {
									pointList.add(new Point(dx, dragSourceCellView.top - 1)); // up
									pointList.add(new Point(dragSourceCellView.left - 1, dy)); // left
								} else {
									pointList.add(new Point(dragSourceCellView.left - 1, dy)); // left
									pointList.add(new Point(dx, dragSourceCellView.top - 1)); // up
								}								
								if (fromBottom <= fromRight) {
									pointList.add(new Point(dx, dragSourceCellView.bottom + 1)); // down
									pointList.add(new Point(dragSourceCellView.right + 1, dy)); // right
								} else {
									pointList.add(new Point(dragSourceCellView.right + 1, dy)); // right
									pointList.add(new Point(dx, dragSourceCellView.bottom + 1)); // down
								}
							} 
							if (HTop && !VLeft) {								
								if (fromTop <= fromRight) {
									pointList.add(new Point(dx, dragSourceCellView.top - 1)); // up									
									pointList.add(new Point(dragSourceCellView.right + 1, dy)); // right
								} else {
									pointList.add(new Point(dragSourceCellView.right + 1, dy)); // right
									pointList.add(new Point(dx, dragSourceCellView.top - 1)); // up									
								}								
								if (fromBottom <= fromLeft) {
									pointList.add(new Point(dx, dragSourceCellView.bottom + 1)); // down
									pointList.add(new Point(dragSourceCellView.left - 1, dy)); // left
								} else {
									pointList.add(new Point(dragSourceCellView.left - 1, dy)); // left
									pointList.add(new Point(dx, dragSourceCellView.bottom + 1)); // down									
								}
							}

							if (!HTop && !VLeft) {								
								if (fromBottom <= fromRight) {
									pointList.add(new Point(dx, dragSourceCellView.bottom + 1)); // down
									pointList.add(new Point(dragSourceCellView.right + 1, dy)); // right
								} else {
									pointList.add(new Point(dragSourceCellView.right + 1, dy)); // right
									pointList.add(new Point(dx, dragSourceCellView.bottom + 1)); // down
								}								
								if (fromTop <= fromLeft) {
									pointList.add(new Point(dx, dragSourceCellView.top - 1)); // up
									pointList.add(new Point(dragSourceCellView.left - 1, dy)); // left
								} else {
									pointList.add(new Point(dragSourceCellView.left - 1, dy)); // left
									pointList.add(new Point(dx, dragSourceCellView.top - 1)); // up
								}
							}

							if (!HTop && VLeft) {								
								if (fromBottom <= fromLeft) {
									pointList.add(new Point(dx, dragSourceCellView.bottom + 1)); // down
									pointList.add(new Point(dragSourceCellView.left - 1, dy)); // left
								} else {
									pointList.add(new Point(dragSourceCellView.left - 1, dy)); // left
									pointList.add(new Point(dx, dragSourceCellView.bottom + 1)); // down
								}
								if (fromTop <= fromRight) {
									pointList.add(new Point(dx, dragSourceCellView.top - 1)); // up
									pointList.add(new Point(dragSourceCellView.right + 1, dy)); // right
								} else {
									pointList.add(new Point(dragSourceCellView.right + 1, dy)); // right
									pointList.add(new Point(dx, dragSourceCellView.top - 1)); // up
								}										
							}						
							
							// Iterate through the points, return the first that is a value node
							for (Point p : pointList) {
								if (viewToPuzzle(p.column, p.row, dragSourcePuzzle)) {
									if (engine.getGridNode(dragSourcePuzzle).isValueNode()) {
										dx = p.column;
										dy = p.row;
										puzzleToView(dragSourcePuzzle.column, dragSourcePuzzle.row, dragSourceCellView);
										break;
									}
								}
							}
						}
						
						if (engine.getGridNode(dragSourcePuzzle).isValueNode()) {
							inDrag = true;
							
							// If left or right is closet, bias the drop/end points to the side of the node
							int cmpLeft = mx - dragSourceCellView.left;
							int cmpTop = my - dragSourceCellView.top;
							int cmpRight = dragSourceCellView.right - mx;
							int cmpBottom = dragSourceCellView.bottom - my;
							
							int horz = cmpLeft < cmpRight ? cmpLeft : cmpRight;							
							int vert = cmpTop < cmpBottom ? cmpTop : cmpBottom;
							
							boolean biasH = horz <= vert;
							
							// Determine if we are starting a drag from an end point
							int newLeft = dragSourceCellView.centerX();
							int newTop = dragSourceCellView.centerY();
							
							// The line starts at the edge of the source cell that faces the
							// finger, in the direction chosen by biasH.
							if (mx > newLeft && biasH) {
								dragSource.column = dragSourceCellView.right;
								dragSource.row = dragSourceCellView.centerY();
							} else if ( mx < newLeft && biasH) {
								dragSource.column = dragSourceCellView.left;
								dragSource.row = dragSourceCellView.centerY();
							} else if ( my > newTop && !biasH) {
								dragSource.row = dragSourceCellView.bottom;
								dragSource.column = dragSourceCellView.centerX();
							} else if ( my < newTop && !biasH) {
								dragSource.row = dragSourceCellView.top;
								dragSource.column = dragSourceCellView.centerX();
							}						
							
							// A drop cell counts only if it shares the source's row or column;
							// constraining keeps a finger past the grid edge mapped to an edge
							// cell.
							if (viewToPuzzle(mx, my, dropTargetPuzzle, true) &&
								(dragSourcePuzzle.row == dropTargetPuzzle.row || dragSourcePuzzle.column == dropTargetPuzzle.column)) {
															
								// Test if we can move the point to a node that is not blank
																											
								if (engine.getNextNode(dragSourcePuzzle, dropTargetPuzzle, dropTargetPuzzleNode)) {
										
									dropTargetPuzzle.setPoint(dropTargetPuzzleNode);
								}				
									
								// Only act if the drop target is also a value node
								if (engine.getGridNode(dropTargetPuzzle.column, dropTargetPuzzle.row).isValueNode()) {
									// The link is valid when the engine could either add a bridge
									// or remove one between the two islands.
									validDragLink = engine.canBuildBridge(dragSourcePuzzle, dropTargetPuzzle) || 
													engine.canDestroyBridge(dragSourcePuzzle, dropTargetPuzzle);							
								
									if (validDragLink) {									
										puzzleToView(dropTargetPuzzle.column, dropTargetPuzzle.row, dropTargetCellView);													
										// The line's end snaps to the side of the target cell that
										// faces the source anchor.
										if (dragSource.column < dropTargetCellView.left && biasH) {										
										
											dropTarget.column = dropTargetCellView.left;
											dropTarget.row = dropTargetCellView.centerY();
																
										} else if (dragSource.column > dropTargetCellView.right && biasH) {
											
											dropTarget.column = dropTargetCellView.right;
											dropTarget.row = dropTargetCellView.centerY();
																
										} else if (dragSource.row < dropTargetCellView.top && !biasH) {
										
											dropTarget.column = dropTargetCellView.centerX();
											dropTarget.row = dropTargetCellView.top;
																
										} else if (dragSource.row > dropTargetCellView.bottom && !biasH) {
											
											dropTarget.column = dropTargetCellView.centerX();
											dropTarget.row = dropTargetCellView.bottom;
										}
									}
								}
							}						
							
							// An invalid link is drawn from the centre of the source cell instead
							// of its edge.
							if (!validDragLink) {						
								dragSource.column = dragSourceCellView.centerX();
								dragSource.row = dragSourceCellView.centerY();							
							}	
						}						
					} else {
						
						// Release branch: a valid drag is applied once, then the drag state is
						// cleared whether or not anything changed.
						if (inDrag && validDragLink) {												
														
							// Attempt to draw/destroy the bridge
							if (engine.canBuildBridge(dragSourcePuzzle, dropTargetPuzzle)) {
								engine.buildBridge(dragSourcePuzzle, dropTargetPuzzle);
							} else {
								// Removal calls destroyBridge twice inside one undo group, so a
								// single undo restores both, and then adjusts the move counter by
								// -1.
								engine.startUndoGroup();
								engine.destroyBridge(dragSourcePuzzle, dropTargetPuzzle);
								engine.destroyBridge(dragSourcePuzzle, dropTargetPuzzle);
								engine.endUndoGroup();
								engine.incrementMoveCounter(-1);
							}
							
							if (engine.isPuzzleCompletedWithIslands()) {
								showToast("The puzzle contains islands!", true);
							}
							
							// The game becomes "in session" on its first move; if it is abandoned
							// later, the New state counts it.
							if (engine.getCurrentMoveCount() == 1)
								statGameInSession = true;
							
							// Redraw the grid with the changed bridge
							needsUpdating = true;
						}
						
						inDrag = false;
						validDragLink = false;			
					}
					
					if (engine.isPuzzleCompleted()) {
						
						// Setting pauseTime freezes getCurrentGameTime at the finish, and
						// completedTime keeps that value for display.
						pauseTime = System.currentTimeMillis();					
						completedTime = pauseTime - gameTimer;				
						currentState = GameState.Complete;
						
						if (!systemSolved) {
							
							statGameInSession = false;
							
							// Update streak and percent stats
							float solveEfficiency = ((float) engine.getMinimumMovesToSolve() / (float) engine.getCurrentMoveCount()) * 100.0f;
							
							statTotalGamesCompletedCounter[gameLevel]++;
							statTotalGamesCounter[gameLevel]++;
							statTotalCompletedTime[gameLevel] += completedTime;
							statTotalGamesTime[gameLevel] += completedTime;
							statTotalEfficiency[gameLevel] += solveEfficiency;							
							statCurrentStreak[gameLevel]++;
							// The current streak grows by one per solve, so the longest streak
							// needs only a +1 when it is passed.
							if (statCurrentStreak[gameLevel] > statLongestStreak[gameLevel]) {
								statLongestStreak[gameLevel]++;
							}
							
							// A stored 0 means no fastest time yet, so the first solve always sets
							// one. A new best is marked as not uploaded until a submission
							// succeeds.
							if (statFastestTime[gameLevel] == 0 || completedTime < statFastestTime[gameLevel]) {
								
								showToast("You got the fastest time!");
								
								statFastestTime[gameLevel] = completedTime;
								statFastestEfficiency[gameLevel] = (int) solveEfficiency;
								statUploaded[gameLevel] = false;
								
								// Re-check connectivity before submitting
								NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
								hasConnectivity = (netInfo != null) && netInfo.isConnectedOrConnecting();
								
								if (hasConnectivity) {
									
									String userName = null;
									Boolean submitScores = false;
									
									SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences((Activity) game);
									
									if (prefs != null) {
										userName = prefs.getString("username", "");
										submitScores = prefs.getBoolean("submitscores", false);
									}
									
									// Submission needs a network and the "submitscores"
									// preference; the user name defaults to empty.
									if (submitScores) {
										
										int eff = getBestEfficiency(gameLevel);
										if (userName == null) userName = "";
										// Compute hash, send and close service
										byte [] bytes = new StringBuilder("LanvaToBridges:").append(completedTime).append(":").append(gameLevel).append(":").append(eff).toString().getBytes();
										Checksum checksum = new CRC32();
										checksum.update(bytes, 0, bytes.length);
										long key = checksum.getValue();
										
										submitScoreToWeb(gameLevel, completedTime, (int) solveEfficiency, userName, key);
									}
								}
							}								
						}
					}
				} 
			}
			catch (Exception e) {
			}			
		}
	}
	
	// ============================================================
	// Supporting Threading
	// ============================================================	
	/**
	 * Shows a short toast message on the UI thread.
	 */
	private void showToast(String theString) {
	    // Short-duration form of the toast helper.
	    showToast(theString, false);
	}
	
	/**
	 * Shows a toast message on the UI thread, for a long or short time.
	 */
	private void showToast(String theString, boolean longShow) {
		
		// A Toast must be created on a thread with a Looper, so the message is posted to the
		// activity's UI thread.
		Activity activity = (Activity) game;
		activity.runOnUiThread(new ToastMarshaller(activity, theString, longShow));
	}
	
	/**
	 * A helper method to handle the refresh of any accompanying ads
	 */
	private void refreshAds() {	
		// Ad refreshing happens on the UI thread through the activity's refreshAds.
		AndroidGame ag = (AndroidGame) game;
		ag.runOnUiThread(new RefreshAdMarshaller(ag));		
	}
	
	/**
	 * A helper method to handle the submission of a game score, using a seperate thread
	 */
	private void submitScoreToWeb(int gameLevel, long time, int eff, String userName, long key) {
		
		// Each submission gets its own thread, so the HTTP request does not block the game loop;
		// the thread sets statUploaded itself on success.
		Thread submissionThread = new Thread(new SubmissionMarshaller(gameLevel, time, eff, userName, key));
		submissionThread.start();
	}
	
	private void terminate() {
		// Finishes the activity on the UI thread; resume uses this when a restart is pending.
		AndroidGame ag = (AndroidGame) game;
		ag.runOnUiThread(new TerminateAppMarshaller(ag));	
	}
	
	// ============================================================
	// Supporting Rendering methods
	// ============================================================	
	void renderNodePart(Graphics g, GridNode node, Pixmap asset, int x, int y) {
		
		// Node tiles are stacked vertically in the asset by value: value 3 at high res reads the
		// 39-pixel tile at y = 78 and scales it to cellSize.
		boolean lowRes = (g.getWidth() < 480);
		int assetSize = lowRes ? 26 : 39;		
		g.drawPixmap(asset, x, y, cellSize, cellSize, 0, ( node.getNodeValue() - 1) * assetSize, assetSize, assetSize);
	}
	
	/* (non-Javadoc)
	 * Main render method called from the BridgesGame game loop
	 * 
	 * @see com.lanvato.games.framework.Screen#present(float)
	 */
	@Override
	public void present(float deltaTime) {
		if (BridgesGame.RESTART)
			return;
		
		try {
			
			Graphics g = game.getGraphics();
			
			// While paused, the grid is hidden behind the background with the paused image
			// centred.
			if (currentState == GameState.Paused) {
				
				g.drawPixmap(Assets.background, 0, 0);
				int pauseWidth = Assets.paused.getWidth();
				int pauseHeight = Assets.paused.getHeight();
				g.drawPixmap(Assets.paused, g.getWidth() / 2 - pauseWidth / 2, g.getHeight() / 2 - pauseHeight / 2);
				
			} else {
				
				// Copies the offscreen image that update created and maintains, then draws
				// frame-specific overlays on top.
				g.drawPixmap(_builder.getPixmap(), 0, 0);
				
				// Compute and draw the hint
				if (hintTimer != 0) {
					
					// The hint stays visible until its deadline and is then cleared, so the next
					// hint can run.
					if (System.currentTimeMillis() >= hintTimer) {
						hintTimer = 0;
						
					} else {
						renderNodePart(g, hintSourceNode, Assets.islandGroupHint, hintSourceCellView.left, hintSourceCellView.top);
						renderNodePart(g, hintTargetNode, Assets.islandGroupHint, hintTargetCellView.left, hintTargetCellView.top);
					}
				}
												
				// Draw the drag line if in drag
				if (inDrag) {
					
					// During a drag the source island is highlighted; a valid link also highlights
					// the target and uses the bridge colour, an invalid one the guide colour.
					renderNodePart(g, engine.getGridNode(dragSourcePuzzle), Assets.islandGroupHint, dragSourceCellView.left, dragSourceCellView.top);
					if (validDragLink) {
						g.drawLine(dragSource.column, dragSource.row, dropTarget.column, dropTarget.row, Assets.bridgeLineColour);
						renderNodePart(g, engine.getGridNode(dropTargetPuzzle), Assets.islandGroupHint, dropTargetCellView.left, dropTargetCellView.top);
					} else {
						g.drawLine(dragSource.column, dragSource.row, dropTarget.column, dropTarget.row, Assets.guideLineColour);
					}
				}
				
				// Draw the status display
				if (!systemSolved) {				
					
					g.drawTextLeft("Moves: " + engine.getCurrentMoveCount(), statusLineOffset, 16 * systemDensity,  Assets.statusTextColour);			
					g.drawTextRight("Min Moves: " + engine.getMinimumMovesToSolve(), statusLineOffset, 16 * systemDensity, Assets.statusTextColour);			
					
					// Unlike getCurrentGameTime, only Running is live here; any other state shows
					// the time frozen at pauseTime.
					long currentGameTime = (((currentState == GameState.Running) ? System.currentTimeMillis() : pauseTime)) - gameTimer;
					
					if (currentState == GameState.Complete)					
						currentGameTime = completedTime;
					
					int subseconds = (int) (currentGameTime % 1000) / 10; 
					int seconds = (int) (currentGameTime / 1000) % 60;
					int minutes = (int) ((currentGameTime / 60000) % 60);
					
					String timeStamp;
					// A finished game shows hundredths: 83,450 ms reads "01:23.45"; a running game
					// shows only "01:23".
					if (currentState == GameState.Complete)
						timeStamp = String.format("%02d:%02d.%02d", minutes, seconds, subseconds);
					else
						timeStamp = String.format("%02d:%02d", minutes, seconds);
					
					g.drawTextCentre(timeStamp, statusLineOffset, 16 * systemDensity, Assets.statusTextColour);
					
					if (currentState == GameState.Complete) {
						
						int pauseWidth = Assets.completed.getWidth();
						int pauseHeight = Assets.completed.getHeight();						
						g.drawPixmap(Assets.completed, g.getWidth() / 2 - pauseWidth / 2, g.getHeight() / 2 - pauseHeight / 2);
					}
					
				} else {
					
					// Display the system solution information
					g.drawTextCentre(solutionText, statusLineOffset, 12 * systemDensity, Assets.statusTextColour);		
				}
			}
		} catch (Exception e) {
		}
	}
	
	void resumeFromPause() {
				
		// Resume is refused without connectivity, so the game stays paused in that case; a failed
		// check is repeated here, so the game resumes once connectivity is back.
		if (!hasConnectivity) {
			NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
			hasConnectivity = (netInfo != null) && netInfo.isConnectedOrConnecting();
		}
		if (currentState == GameState.Paused && hasConnectivity) {		
		
			// We are resuming from a previous "new" state if the pausetime is 0
			if (pauseTime > 0) {
				gameTimer += System.currentTimeMillis() - pauseTime;
			}
			
			pauseTime = 0;			
			// A redraw is forced because paused frames showed only the paused image.
			needsUpdating = true;
			currentState = GameState.Running;			
		}
	}
	
	@Override
	public void pause() {	
		
		
		// If we are running, set state to pause, and save variable state
		if (currentState == GameState.Running) {
			
			currentState = GameState.Paused;												
			pauseTime = System.currentTimeMillis();
		}
		
		this.save(game.getFileIO());
	}

	@Override
	public void resume() 
	{	
		// With a restart pending, the activity is finished instead of restoring state.
		if (BridgesGame.RESTART) {
			terminate();
		} else {	
			this.load(game.getFileIO());
			needsUpdating = true;
		}
	}

	@Override
	public void dispose() 
	{
	}
	
	/**
	 * Restores the statistics and, if paused, the game state from storage
	 * 
	 * @param files	the file access to read from
	 */
	public void load(FileIO files) {
		
		FileInputStream fin = null;
		
		try {
			
			// Layout matches save: signature, version, the state enum, ten fields for each of the
			// four levels, then, for a paused game, grid geometry and timers followed by the
			// engine's own data.
			fin = files.readFile("gamestate");
			
			if (fin != null) {			
			
				ObjectInput oin = new ObjectInputStream(fin);
		   	   		   		
		   		String signature = oin.readUTF();
		   		if (!magicSignature.equals(signature))
		   			return;
		   		
		   		int version = oin.readInt();
		   		if (version < magicVersion)
		   			return;
		   		
		   		// The saved state decides whether the puzzle part follows; any state other than
		   		// Paused restores only the statistics.
		   		GameState state = (GameState) oin.readObject();		   		
			    	
		   		// Read in the statistics for each difficulty level
		   		for (int i = 0; i < 4; i++) {
					   	   		
		   			boolean uploaded = oin.readBoolean();
		   			
		   			// An in-memory override, set when a rank was shown, survives over a stored
		   			// false; the override is then cleared.
		   			statUploaded[i] = statCommitOverride[i] || uploaded;
		   			statCommitOverride[i] = false;		
		   			statFastestTime[i] = oin.readLong();
		   			statTotalCompletedTime[i] = oin.readLong();
		   			statFastestEfficiency[i] =  oin.readInt();
		   			statTotalEfficiency[i] = oin.readFloat();
		   			statTotalGamesCounter[i] = oin.readInt();
		   			statTotalGamesTime[i] = oin.readLong();
		   			statTotalGamesCompletedCounter[i] = oin.readInt();
		   			statCurrentStreak[i] = oin.readInt();
		   			statLongestStreak[i] = oin.readInt();
			   		
		   			// Every field is read before a pending reset discards it, which keeps the
		   			// stream aligned for the levels after it.
		   			if (statReset[i]) {
		   				resetStats(i);
		   			}
		   			
		   			statReset[i] = false;		   			
		   		}
		       
			   	if (state == GameState.Paused) {
			   		
			   		// These reads must match the paused-only writes in save field by field, or the
			   		// engine data that follows would be misread.
			   		cellSize = oin.readInt();
			   		halfCellSize = oin.readInt();
			   		gridRowSize = oin.readInt();
			   		gridColSize = oin.readInt();
			   		gameTimer = oin.readLong();
			   		pauseTime = oin.readLong();
			   		
			   		hintTimer = 0;
			   		systemSolved = false;
			   		currentState = GameState.Paused;			   		
					completedTime = 0;	
					
					// Tee up the engine instance from file
					engine.deserializeFromStream(fin);
							
					// One minute update cycle, and an update to existing ads in the system
					if (lastTimeAdUpdated == 0) {
						long timeStamp = System.currentTimeMillis();
						refreshAds();
						lastTimeAdUpdated = timeStamp;
					}
					
					// Correct for Advanced puzzles
					calculateGridOffsetY();			   		
					// A restored puzzle with moves counts as in session, so abandoning it later
					// still records the game.
					statGameInSession =  (engine.getCurrentMoveCount() > 0);					
			   	}
			}
		   
		} catch (IOException e) {			 
			
		} catch (ClassNotFoundException e) {			
			;
		} finally {
			
			if(fin != null) try { fin.close(); } catch (IOException e){ }
		}
	}
	
	/**
	 * Writes the statistics and, if paused, the game state to storage
	 * 
	 * @param files	the file access to write to
	 */
	public void save(FileIO files) {
		
		// The paused flag is taken once, so the state written and the optional puzzle block stay
		// consistent with each other.
		boolean paused = currentState == GameState.Paused;
		FileOutputStream fout = null;
		
		try {
			
			fout = files.writeFile("gamestate");
			
			if (fout != null) {
			
				// Writing the object stream to memory first lets its bytes be copied whole into
				// the file before the engine appends its own data.
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
			    ObjectOutput out = new ObjectOutputStream(bos);		    	   
			    
			   out.writeUTF(magicSignature);
			   out.writeInt(magicVersion);
			   
			   // The state is written before the statistics; load uses it to decide whether the
			   // paused block and engine data follow.
			   out.writeObject(currentState);
		    	
		   		// Write out the statistics for each difficulty level
		   		for (int i = 0; i < 4; i++) {
			   		
			   		out.writeBoolean(statUploaded[i]);		   			
			   		out.writeLong(statFastestTime[i]);
			   		out.writeLong(statTotalCompletedTime[i]);
			   		out.writeInt(statFastestEfficiency[i]);
			   		out.writeFloat(statTotalEfficiency[i]);
			   		out.writeInt(statTotalGamesCounter[i]);
			   		out.writeLong(statTotalGamesTime[i]);
			   		out.writeInt(statTotalGamesCompletedCounter[i]);
			   		out.writeInt(statCurrentStreak[i]);
			   		out.writeInt(statLongestStreak[i]);
		   		}
		   		
		   		if (paused) {
		   			
		   			out.writeInt(cellSize);
			   		out.writeInt(halfCellSize);
			   		out.writeInt(gridRowSize);
			   		out.writeInt(gridColSize);
			   		out.writeLong(gameTimer);
			   		out.writeLong(pauseTime);			   		
		   		}
			   	        
			   	out.flush();			   	
			   	byte[] rawBytes = bos.toByteArray();
			   	
			   	out.close();
			   	bos.close();
			   	
			   	fout.write(rawBytes);

				// Only a paused game saves the puzzle itself, matching the condition load checks
				// on the stored state.
				if (paused) {
					engine.serializeToStream(fout);
				}
			}
		   
		} catch (IOException e) {
			
		} finally {
			
			if(fout != null) try { fout.close(); } catch (IOException e){ }
		}
	}	
	
	/**
	 * Runnable posted to the UI thread that shows one toast with the stored text and duration.
	 */
	public class ToastMarshaller implements Runnable {
		
		private String theInfo;
		private Activity theActivity;
		private boolean longShow;

		public ToastMarshaller(Activity activity, String theInfo, boolean longShow) {
			super();
			this.theInfo = theInfo;
			this.theActivity = activity;
			this.longShow = longShow;
		}
		
		@Override
		public void run() {
			Toast.makeText(theActivity, theInfo, longShow ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Runnable posted to the UI thread that calls the game activity's refreshAds.
	 */
	public class RefreshAdMarshaller implements Runnable {
		
		private AndroidGame theActivity;

		public RefreshAdMarshaller(AndroidGame game) {
			super();
			theActivity = game;
		}
		
		@Override
		public void run() {
			theActivity.refreshAds();
		}
	}
	
	/**
	 * Runnable run on its own thread that posts one score and marks the level as uploaded when the
	 * server replies with a positive number.
	 */
	public class SubmissionMarshaller implements Runnable {
		
		private long time;
		private long key;
		private int eff;
		private String name;
		private int gameLevel;

		public SubmissionMarshaller(int level, long newTime, int efficiency, String userName, long hashKey) {
			
			time = newTime;
			key = hashKey;
			eff = efficiency;
			name = userName;
			gameLevel = level;
		}
		
		@Override
		public void run() {
			
			int result = 0;
			
			try {
				// Level goes in the path and time, efficiency, URL-encoded name and check key in
				// the query; a name encoding failure falls to the outer catch.
				String requestUrl = "http://api.puzzles.example/bridges/rankquery/" + 
						gameLevel + "?format=plain&time=" + time + "&eff=" + eff + "&name=" + URLEncoder.encode(name, "UTF-8") + "&key=" + key;							
						
				
				RESTClient client = new RESTClient(requestUrl);
				
				try {
		            client.Execute(RESTClient.RequestMethod.POST);	            
		            	// The reply must be a plain integer once carriage returns and newlines are
		            	// removed; any failure leaves result at 0.
		            	result = Integer.parseInt(client.getResponse().replaceAll("(\\r|\\n)", ""));	            		                
		            
		        } catch (Exception e) {
		        	;
		        }		
				
				// Only mark the score as uploaded if the call succeeded
				if (result > 0)
					MainScreen.statUploaded[gameLevel] = true;
				
			} catch (Exception e) {
				;
			}
		}
	}
	
	/**
	 * Runnable posted to the UI thread that finishes the game activity.
	 */
	public class TerminateAppMarshaller implements Runnable {
		
		private AndroidGame theActivity;

		public TerminateAppMarshaller(AndroidGame game) {
			super();
			theActivity = game;
		}
		
		@Override
		public void run() {
			theActivity.finish();
		}
	}
}
