package com.lanvato.bridges.engine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Random;
import java.util.Vector;

/**
 * BridgesEngine contains all the logic necessary to create a solvable playing grid.
 * 
 *
 */
public class BridgesEngine {

	/**
	 * Each entry in a serialized puzzle will be prefixed with this string.
	 * 
	 */
	private static final String _serializationMagicId = "NingyTechBridge";

	/**
	 * The current version of the puzzle format used when serializing to file.
	 * 
	 */
	private static final int _serializationVersion = 3;

	/**
	 * The one and only instance of BridgesEngine.
	 * 
	 */
	private static BridgesEngine _theInstance = null;
	/**
	 * Array of all potential combinations of bridges, indexed by the number of bridges still needed minus one.
	 * 
	 * <p>
	 * Lowercase letters are single bridges and uppercase letters are double bridges. For example 'Nse' adds 4 bridges: a double bridge north plus single bridges south and east.
	 * 
	 */
	private static final String[][] _combinations = new String[][] {
		new String[] { "n", "s", "e", "w" }, //1
		new String[] { "N", "S", "E", "W", "ne", "nw", "ns", "se", "sw", "ew" }, //2

		// 3
		new String[] {
			"Ns", "Ne", "Nw", "Se", "Sw", "Sn", "En", "Ew", "Es", "Wn", "We", "Ws", "nse", "nsw", "swe", "ewn"
		},

		new String[] { //4
			"Nse", "Nsw", "New", "Sew", "Sne", "Snw", "Esw", "Esn", "Enw", "Wne", "Wns", "Wse", "nsew", "NS", "NE", "NW", "EW", "SE", "SW"
		},

		new String[] { //5
			"Nsew", "NWs", "NWe", "NSe", "NSw", "NEw", "NEs", "SEw", "SEn", "SWn", "SWe", "EWn", "EWs", "Ensw", "Snew", "Wnse"
		},

		new String[] { ///6
			"NSE", "NSW", "EWS", "EWN", "NSew", "EWns", "NEsw", "NesW", "nESw", "neSW"
		},

		new String[] { //7
			"NEsW", "nESW", "NESw", "NeSW"
		},

		new String[] { "NSEW" }//8
	};

	/**
	 * The number of moves the player has made since the last resetPuzzle()
	 * 
	 */
	private int _moveCount = 0;

	/**
	 * The number of moves that must be made to solve the puzzle.
	 * 
	 */
	private int _minMoveCount = 0;

	/**
	 * The current state of the grid.
	 * 
	 */
	private GridNode[][] _mainGrid = null;

	/**
	 * The solved state of the grid.
	 * 
	 */
	private GridNode[][] _solutionGrid = null;

	/**
	 * The original state of the grid when the puzzle was created.
	 * 
	 */
	private GridNode[][] _originalGrid = null;

	/**
	 * The undo state of the grid at the last setUndoMarker().
	 * 
	 */
	private GridNode[][] _undoGrid = null;

	/**
	 * Temporary buffer used for storage during solving.
	 * 
	 */
	private GridNode[][] _saveGrid = null;

	/**
	 * This is the random number generator that the engine should use when needing random values.
	 * 
	 */
	private Random _randomNumberGenerator = null;

	/**
	 * True if the controls need redrawing.
	 * 
	 */
	private boolean hasChanged = false;

	/**
	 * True if the puzzle has been completed in it's entirety.
	 * 
	 */
	private boolean hasCompleted = false;

	/**
	 * True if the undo marker has been set.
	 * 
	 */
	private boolean isMarkerSet = false;

	/**
	 * True if the puzzle has been saved to temporary memory space.
	 * 
	 */
	private boolean hasSavedState = false;

	/**
	 * True if the state of the puzzle has changed since the node locations were last cached.
	 * 
	 */
	private boolean puzzleStateChanged = false;

	/**
	 * True if every value node has all of its bridges.
	 * 
	 */
	private boolean allNodesCompleted = false;

	/**
	 * Id of the current undoable event group.
	 * 
	 */
	private int _undoGroupId = 0;

	/**
	 * The last id assigned to an undoable group.
	 * 
	 */
	private int _lastUndoId = 0;

	/**
	 * When nesting undo groups, the groups are joined into a super group.
	 * 
	 */
	private int _groupUndoNest = 0;

	/**
	 * Contains the queue of moves that can be undone.
	 * 
	 */
	private Vector<UndoInfo> _undoBuffer = new Vector<UndoInfo>();

	/**
	 * Copy of the undo buffer taken at the last setUndoMarker().
	 * 
	 */
	private Vector<UndoInfo> _undoUndoBuffer = new Vector<UndoInfo>();

	/**
	 * Temporary slot used to conserve memory.
	 * 
	 */
	private Point tempPoint1 = new Point(0, 0);

	/**
	 * Temporary slot used to conserve memory.
	 * 
	 */
	private Point tempPoint2 = new Point(0, 0);

	/**
	 * Once the puzzle state has been requested once, the data is cached into this entity.
	 * 
	 * <p>
	 * When something changes that warrants possible changes to the puzzle state, this is cleared.
	 * 
	 */
	private Collection<BridgeNodeInfo> clientPuzzleState = null;

	/**
	 * Collection used to cache client puzzle state data prior to making an immutable copy.
	 * 
	 */
	private Vector<BridgeNodeInfo> puzzleState = new Vector<BridgeNodeInfo>();

	/**
	 * The current game difficulty.
	 * 
	 */
	private PuzzleDifficulty _currentDifficulty = PuzzleDifficulty.Normal;

	/**
	 * Default constructor.
	 * 
	 */
	private BridgesEngine() {
		_randomNumberGenerator = new Random();
	}

	/**
	 * Only one instance of this class should ever exist.
	 * 
	 */
	public static BridgesEngine getInstance() {
		// Lazy creation without locking assumes a single thread.
		if ( _theInstance == null ) {
			_theInstance = new BridgesEngine();
		}
		return _theInstance;
	}

	/**
	 * The current difficulty level of the puzzle.
	 * 
	 */
	public PuzzleDifficulty getDifficultyLevel() {
		return _currentDifficulty;
	}

	/**
	 * Gets the current state of the grid at the specified node position.
	 * 
	 */
	public GridNode getGridNode(Point ptPosition) {
		return getGridNode(ptPosition.column, ptPosition.row);
	}

	/**
	 * Gets the current state of the grid at the specified node position.
	 * 
	 */
	public GridNode getGridNode(int column, int row) {
		checkBounds(column, row);
		return _mainGrid[row][column];
	}

	/**
	 * Gets the solution grid state at the specified node position.
	 * 
	 */
	public GridNode getSolutionNode(Point ptPosition) {
		return getSolutionNode(ptPosition.column, ptPosition.row);
	}

	/**
	 * Gets the solution grid state at the specified node position.
	 * 
	 */
	public GridNode getSolutionNode(int column, int row) {
		checkBounds(column, row);
		return _solutionGrid[row][column];
	}

	/**
	 * True if the puzzle has been completed in it's entirety.
	 * 
	 */
	public boolean isPuzzleCompleted() {
		return hasCompleted;
	}

	/**
	 * True if every value node has all of its bridges but the nodes are not all connected.
	 * 
	 */
	public boolean isPuzzleCompletedWithIslands() {
		return allNodesCompleted && ! hasCompleted;
	}

	/**
	 * Examines the grid to see if all islands are connected and all islands are completed.
	 * 
	 */
	private boolean checkIsCompleted() {
		Point ptNode = new Point( - 1, - 1);
		int gridColSize = getGridColumnSize();
		int gridRowSize = getGridRowSize();
		boolean[][] visitMatrix = new boolean[ gridRowSize ][gridColSize];

		
		allNodesCompleted = false;
		
		// Check bridge availability.  (Fast early out.)
		for ( int Y = 0; Y < gridRowSize; ++Y ) {
			for ( int X = 0; X < gridColSize; ++X ) {
				// A node with too few or too many bridges fails at once, before the connectivity
				// walk.
				if ( 	getGridNode( X , Y ).isValueNode() &&
						getBridgeAvailability( X, Y ) != 0
					) {
					hasCompleted = false;
					return false;
				}
			}
		}
		// Set before the walk so isPuzzleCompletedWithIslands can tell full nodes that are split
		// into islands from a finished puzzle.
		allNodesCompleted = true;

		// Clear visit matrix and find the first value node.
		for ( int Y = 0; Y < gridRowSize; ++Y ) {
			for ( int X = 0; X < gridColSize; ++X ) {
				visitMatrix [ Y ] [ X ] = false;
				// Only the first value node in row-major order seeds the walk; every other node
				// must be reached from it.
				if ( ( ptNode.column < 0 ) && _mainGrid [ Y ] [ X ].isValueNode() ) {
					ptNode.column = X;
					ptNode.row = Y;
				} 
			}			
		}

		// Build the visitMatrix from the first found node.
		visitGameNode(ptNode.column, ptNode.row, visitMatrix);


		// Check the visit matrix
		for ( int Y = 0; Y < gridRowSize; ++Y ) {
			for ( int X = 0; X < gridColSize; ++X ) {
				if (	_mainGrid [ Y ] [ X ].isValueNode() && 
						(
						! visitMatrix [ Y ] [ X ] 
						||
						getBridgeCountAtNode ( X , Y ) != _mainGrid [ Y ] [ X ].getNodeValue() 
						)
					)	{
					hasCompleted = false;
					return false;
				}
			}
		}

		// Puzzle is solved.
		hasCompleted = true;
		return true;
	}

	/**
	 * Recursively marks the value nodes reachable over bridges, for checkIsCompleted().
	 * 
	 */
	private void visitGameNode(int column, int row, boolean[][] visitMatrix ) {
		if ( _mainGrid [ row ] [column].isValueNode() ) {
			visitMatrix [ row ] [column] = true;

			Point ptTarget = new Point( - 1, - 1);
			for ( BridgeDirection thisDirection : BridgeDirection.values() ) {
				if ( getBridgeCountAtNode( column, row, thisDirection ) > 0 ) {
					// Follows bridges across crossing cells too, since getNextNode here jumps
					// bridges.
					if ( getNextNode ( column, row, ptTarget, thisDirection ) ) { // Next node in this direction
						if ( ! visitMatrix [ ptTarget.row ] [ ptTarget.column ] ) {
							visitGameNode( ptTarget.column, ptTarget.row, visitMatrix );
						}
					}
				}
			}
		}
	}

	/**
	 * Retrieve the first value node crossed when moving from sourceNode, through waypointNode, and onto targetNode.
	 * 
	 * <p>
	 * This function assumes that the sourceNode, waypointNode, and targetNode are all horizontally or vertically aligned.
	 * </p>
	 * 
	 * @param sourceNode - The source node where the bridge is starting.
	 * @param waypointNode - The node we can use to determine the direction of the bridge.
	 * @param targetNode - The next value node in the specified direction.
	 * @return True if the next node was found.
	 * 
	 */
	public boolean getNextNode(Point sourceNode, Point waypointNode, Point targetNode) {
		targetNode.setPoint( - 1, - 1);

		// Passing identical sourceNode and waypointNode points isn't valid.
		if ( sourceNode.row == waypointNode.row && sourceNode.column == waypointNode.column ) {
			return false;
		}

		//Passing unaligned points as sourceNode and waypointNode isn't valid.
		if ( sourceNode.row != waypointNode.row && sourceNode.column != waypointNode.column ) {
			return false;
		}

		// Stays North when the waypoint lies above; the checks above already rule out equal or
		// unaligned points.
		BridgeDirection direction = BridgeDirection.North;
		if ( sourceNode.row < waypointNode.row ) {
			direction = BridgeDirection.South;
		} else {
			if ( sourceNode.column < waypointNode.column ) {
				direction = BridgeDirection.East;
			} else {
				if ( sourceNode.column > waypointNode.column ) {
					direction = BridgeDirection.West;
				}
			}
		}

		return getNextNode(sourceNode.column, sourceNode.row, targetNode, direction, true);
	}

	/**
	 * Determine the next value node starting at the specified location, directly in front of the specified direction.
	 * 
	 * @param column - The starting position.
	 * @param row - The starting position.
	 * @param targetPoint - The value node in front of the specified direction starting at the specified location.
	 * @param direction - Each direction has allowable starting positions.
	 * 
	 * @return True if the value node was found.
	 * 
	 */
	private boolean getNextNode(int column, int row, Point targetPoint, BridgeDirection direction) {
		return getNextNode(column, row, targetPoint, direction, true);
	}

	/**
	 * Determine the next value node starting at the specified location, directly in front of the specified direction.
	 * 
	 * @param column - The starting position.
	 * @param row - The starting position.
	 * @param targetPoint - The value node in front of the specified direction starting at the specified location.
	 * @param direction - Each direction has allowable starting positions.
	 * @param canJumpBridges - May pass over crossing bridges.
	 * 
	 * @return True if the value node was found.
	 * 
	 */
	private boolean getNextNode(int column, int row, Point targetPoint, BridgeDirection direction, boolean canJumpBridges) {
		int gridColSize = getGridColumnSize();
		int gridRowSize = getGridRowSize();

		// The column and row guards also keep the scan inside the grid when starting on an edge.
		if ( (column > 0) && direction == BridgeDirection.West ) {
			for ( int X = column - 1; X >= 0; --X ) {
				// Without jumping, a bridge across the path stops the search, so a node behind it
				// counts as unreachable.
				if ( !canJumpBridges ) {
					if ( _mainGrid [ row ] [X] == GridNode.VerticalSingle ||
						    _mainGrid [ row ] [X] == GridNode.VerticalDouble ) {
						break;
					}
				}
				if ( _mainGrid [ row ] [X].isValueNode() ) {
					targetPoint.setPoint( X, row );
					return true;
				}
			}
		} else {
			if ( (column < gridColSize - 1) && direction == BridgeDirection.East ) {
				for ( int X = column + 1; X < gridColSize; ++X ) {
					if ( !canJumpBridges ) {
						if ( _mainGrid [ row ] [X] == GridNode.VerticalSingle ||
							    _mainGrid [ row ] [X] == GridNode.VerticalDouble ) {
							break;
						}
					}
					if ( _mainGrid [ row ] [X].isValueNode() ) {
						targetPoint.setPoint( X, row );
						return true;
					}
				}
			} else {
				if ( (row > 0) && direction == BridgeDirection.North ) {
					for ( int Y = row - 1; Y >= 0; --Y ) {
						if ( !canJumpBridges ) {
							if ( _mainGrid [ Y ] [column] == GridNode.HorizontalSingle ||
								    _mainGrid [ Y ] [column] == GridNode.HorizontalDouble ) {
								break;
							}
						}
						if ( _mainGrid [ Y ] [column].isValueNode() ) {
							targetPoint.setPoint( column, Y );
							return true;
						}
					}
				} else {
					if ( (row < gridRowSize - 1) && direction == BridgeDirection.South ) {
						for ( int Y = row + 1; Y < gridRowSize; ++Y ) {
							if ( !canJumpBridges ) {
								if ( _mainGrid [ Y ] [column] == GridNode.HorizontalSingle ||
									    _mainGrid [ Y ] [column] == GridNode.HorizontalDouble ) {
									break;
								}
							}
							if ( _mainGrid [ Y ] [column].isValueNode() ) {
								targetPoint.setPoint( column, Y );
								return true;
							}
						}
					}
				}
			}
		}
		// Any failed search, including a direction blocked at an edge, leaves the target at
		// (-1,-1).
		targetPoint.setPoint( - 1, - 1);
		return false;
	}

	/**
	 * Get the number of bridges coming off of the specified node.
	 * 
	 * @param column
	 * @param row
	 * 
	 * @return The number of bridges coming off of this node. (0 to 8)
	 * 
	 */
	private int getBridgeCountAtNode(int column, int row) {
		return getBridgeCountAtNode(column, row, EnumSet.allOf(BridgeDirection.class));
	}

	/**
	 * Get the number of bridges coming off of the specified node in the specified direction.
	 * 
	 * @param column
	 * @param row
	 * @param singleDirection
	 * 
	 * @return The number of bridges coming off of this node in this direction. (0 to 2)
	 * 
	 */
	private int getBridgeCountAtNode(int column, int row, BridgeDirection singleDirection) {
		return getBridgeCountAtNode(column, row, EnumSet.of(singleDirection));
	}

	/**
	 * Get the number of bridges coming off of the specified node in the specified directions.
	 * 
	 * @param column
	 * @param row
	 * @param direction - This is an aggregate of all directions to test.
	 * 
	 * @return The number of bridges coming off of this node in this direction. (0 to 8 for all, 0 - 2 for specific directional bridges)
	 * 
	 */
	private int getBridgeCountAtNode(int column, int row, EnumSet<BridgeDirection> direction) {
		int nCount = 0;

		int gridColSize = getGridColumnSize();
		int gridRowSize = getGridRowSize();

		if ( column > 0 && direction.contains(BridgeDirection.West) ) {
			if ( _mainGrid [ row ] [column - 1] == GridNode.HorizontalSingle ) {
				++nCount;
			}
			if ( _mainGrid [ row ] [column - 1] == GridNode.HorizontalDouble ) {
				nCount += 2;
			}
		}

		if ( column < gridColSize - 1 && direction.contains(BridgeDirection.East) ) {
			if ( _mainGrid [ row ] [column + 1] == GridNode.HorizontalSingle ) {
				++nCount;
			}
			if ( _mainGrid [ row ] [column + 1] == GridNode.HorizontalDouble ) {
				nCount += 2;
			}
		}

		if ( row > 0 && direction.contains(BridgeDirection.North) ) {
			if ( _mainGrid [ row - 1] [column] == GridNode.VerticalSingle ) {
				++nCount;
			}
			if ( _mainGrid [ row - 1] [column] == GridNode.VerticalDouble ) {
				nCount += 2;
			}
		}

		if ( row < gridRowSize - 1 && direction.contains(BridgeDirection.South) ) {
			if ( _mainGrid [ row + 1] [column] == GridNode.VerticalSingle ) {
				++nCount;
			}
			if ( _mainGrid [ row + 1] [column] == GridNode.VerticalDouble ) {
				nCount += 2;
			}
		}
		return nCount;
	}

	/**
	 * Get a random number between the specified range.
	 * 
	 * @param minRange
	 * @param maxRange
	 * 
	 * @return A random number between minRange and maxRange.
	 * 
	 */
	private int rand(int minRange, int maxRange) {
		if ( minRange != maxRange ) {
			// A reversed range is turned into a two-value range starting at minRange.
			if ( maxRange < minRange ) {
				maxRange = minRange + 1;
			}

			final int interval = (1 + maxRange - minRange);
			// The draw is taken modulo the range, so the range should stay well under 32768 or the
			// lower values come up more often.
			final int randomOffset = _randomNumberGenerator.nextInt(32768);
			minRange += (randomOffset % interval);
		}

		return minRange;
	}


	public int getGridRowSize() {
		return _mainGrid == null ? 0 : _mainGrid.length;
	}


	public int getGridColumnSize() {
		// Assumes every row has the same length as row 0.
		return _mainGrid == null ? 0 : _mainGrid [ 0 ].length;
	}


	/**
	 * Create and generate a puzzle for the specified difficulty.
	 * 
	 * @param difficultyLevel - Easy, Normal, Hard or Advanced. 
	 * 
	 */
	public void createNewPuzzle(PuzzleDifficulty difficultyLevel) {
		_currentDifficulty = difficultyLevel;
		hasChanged = false;
		_minMoveCount = 0;

		int gridSizeY;
		int gridSizeX;
		switch ( _currentDifficulty ) {
			case Easy:
				gridSizeY = 8;
				gridSizeX = gridSizeY;
				break;
			default:
			case Normal:
				gridSizeY = 10;
				gridSizeX = gridSizeY;
				break;
			case Hard:
				gridSizeY = 14;
				gridSizeX = gridSizeY;
				break;
			case Advanced:
				gridSizeX = 17;
				gridSizeY = 19;
				break;
		}

		_mainGrid = new GridNode[ gridSizeY ][gridSizeX];
		_undoGrid = new GridNode[ gridSizeY ][gridSizeX];
		_saveGrid = new GridNode[ gridSizeY ][gridSizeX];
		_originalGrid = new GridNode[ gridSizeY ][gridSizeX];
		_solutionGrid = new GridNode[ gridSizeY ][gridSizeX];

		// Clear the Grid 
		int y = 0;
		int x = 0;
		for ( y = 0; y < gridSizeY; ++y ) {
			for ( x = 0; x < gridSizeX; ++x ) {
				_mainGrid [ y ] [x] = GridNode.Empty;
				_undoGrid[ y ][x] = GridNode.Empty;
				_originalGrid[ y ][x] = GridNode.Empty;
				_solutionGrid[ y ][x] = GridNode.Empty;
			}
		}

		// The seed uses thirds of the width for both axes; in Advanced (17 by 19) both fall in
		// 5..10.
		int gridThirds = gridSizeX / 3;
		// The first node is placed near the middle and the rest of the puzzle grows from it in
		// createGameNode.
		createGameNode( rand( gridThirds, gridThirds * 2 ), rand( gridThirds, gridThirds * 2 ) );

		for ( y = 0; y < gridSizeY; ++y ) {
			for ( x = 0; x < gridSizeX; ++x ) {
				// The solution keeps the bridges; the player grid and the original keep only the
				// value nodes.
				_solutionGrid[ y ][x] = _mainGrid[ y ][x];
				if ( _mainGrid[ y ][x].isBridge() ) {
					_mainGrid[ y ][x] = GridNode.Empty;
				}
				_originalGrid [ y ] [x] = _mainGrid [ y ] [x];
			}
		}

		// init() must follow the grid build because it clears the undo buffers and marks the state
		// changed for the display.
		init();
		checkIsCompleted();
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();

		int gridSize = _mainGrid[0].length;

		for ( int y = 0; y < _mainGrid.length; ++y ) {
			for ( int x = 0; x < gridSize; ++x ) {
				switch ( _mainGrid[ y ][x] ) {
					case Empty:	{
						builder.append(" ");
						break;
					}

					case One: {
						builder.append("1");
						break;
					}
	
					case Two: {
						builder.append("2");
						break;
					}

					case Three: {
						builder.append("3");
						break;
					}

					case Four: {
						builder.append("4");
						break;
					}
					case Five: {
						builder.append("5");
						break;
					}

					case Six: {
						builder.append("6");
						break;
					}

					case Seven: {
						builder.append("7");
						break;
					}

					case Eight: {
						builder.append("8");
						break;
					}

					case HorizontalSingle: {
						builder.append("-");
						break;
					}

					case HorizontalDouble: {
						builder.append("=");
						break;
					}

					case VerticalSingle: {
						builder.append("|");
						break;
					}

					case VerticalDouble: {
						builder.append("\u2551");
						break;
					}

				}

			}
			builder.append( System.getProperty( "line.separator" ) );
		}
		
		return builder.toString();
		
	}
	/**
	 * Dumps the current puzzle state to std.out. Useful for debugging the puzzle data.
	 * 
	 */
	public void dumpPuzzleToConsole() {
		System.out.println(toString());
	}

	/**
	 * Increment the node value whether the node is empty, or already a number.
	 */
	private void incrementNodeValue(int row, int column) {
		// Eight wraps to Empty, which would lose a node; the generator relies on no node taking
		// more than four doubles.
		switch( _mainGrid[ row ][column] ) {
			case Empty:
				_mainGrid[ row ][column] = GridNode.One;
				break;
			case One:
				_mainGrid[ row ][column] = GridNode.Two;
				break;
			case Two:
				_mainGrid[ row ][column] = GridNode.Three;
				break;
			case Three:
				_mainGrid[ row ][column] = GridNode.Four;
				break;
			case Four:
				_mainGrid[ row ][column] = GridNode.Five;
				break;
			case Five:
				_mainGrid[ row ][column] = GridNode.Six;
				break;
			case Six:
				_mainGrid[ row ][column] = GridNode.Seven;
				break;
			case Seven:
				_mainGrid[ row ][column] = GridNode.Eight;
				break;
			default:
				_mainGrid[ row ][column] = GridNode.Empty;
				break;
		}
	}

	/**
	 * All of the information related to value node and bridge node positions.
	 */
	public Collection<BridgeNodeInfo> getPuzzleNodeLocations() {
		// Only update the puzzleNodeInfo if puzzle state has changed.
		if ( puzzleStateChanged || clientPuzzleState == null ) {
			puzzleState.clear();

			{
				int gridRowSize = getGridRowSize();
				int gridColSize = getGridColumnSize();

				// Scan our grid looking for value nodes and the bridges leaving them east and south.
				int X = 0;
				for ( int Y = 0; Y < gridRowSize; ++Y ) {
					for ( X = 0; X < gridColSize; ++X ) {
						if ( _mainGrid [ Y ] [X].isValueNode() ) {
							Point sourceNode = new Point( X, Y );
							puzzleState.add( new BridgeNodeInfo( _mainGrid[ Y ][X], sourceNode, null ) );

							if ( getBridgeCountAtNode( X, Y,  BridgeDirection.East ) > 0 ) {

								// The span record runs from the cell next to the node to the cell
								// just before the next node, for east and south bridges only, so
								// each span is listed once.
								Point sourceNode1 = new Point( (X + 1), Y );

								Point targetNode = new Point(0, 0);
								getNextNode ( X, Y, targetNode, BridgeDirection.East );
								--targetNode.column;

								puzzleState.add( new BridgeNodeInfo( _mainGrid[ Y ][ X+1 ], sourceNode1, targetNode ) );
							}

							if ( getBridgeCountAtNode( X, Y,  BridgeDirection.South  ) > 0 ) {

								Point sourceNode1 = new Point( X, (Y + 1) );
								Point targetNode = new Point(0, 0);

								getNextNode ( X, Y, targetNode, BridgeDirection.South );
								--targetNode.row;

								puzzleState.add( new BridgeNodeInfo( _mainGrid[ Y+1 ][ X ], sourceNode1, targetNode ) );
							}
						}
					}
				}
			}

			// Reset flags, and copy current state of puzzle.
			puzzleStateChanged = false;

			// The caller gets a read-only view of puzzleState, which is cleared and refilled on
			// the next rebuild, so the view changes with it.
			clientPuzzleState = Collections.unmodifiableCollection( puzzleState );
			
		}

		return clientPuzzleState;
	}

	/**
	 * Build a game by creating value nodes around the initial row and column point specified.
	 */
	private boolean createGameNode(int column, int row) {
		int[] doubleIncidence = new int[ 4 ];

		doubleIncidence[ 1 ] = 500;
		doubleIncidence[ 2 ] = 300;
		doubleIncidence[ 3 ] = 100;

		Vector<Integer> compassNorth = new Vector<Integer>();
		Vector<Integer> compassEast = new Vector<Integer>();
		Vector<Integer> compassSouth = new Vector<Integer>();
		Vector<Integer> compassWest = new Vector<Integer>();
		Vector<Point> arrNodes = new Vector<Point>();
		Vector<Boolean> arrDoubles = new Vector<Boolean>();

		int gridRowSize = getGridRowSize();
		int gridColSize = getGridColumnSize();

		doubleIncidence[ 1 ] = rand( 500, 800 );
		doubleIncidence[ 2 ] = rand( 200, 500 );
		doubleIncidence[ 3 ] = rand( 100, 800 );

		// Find possible create locations to the north.
		int Y = 0;
		for ( Y = row - 1; Y >= 0; --Y ) {
			if ( _mainGrid [ Y ] [column].isEmpty() ) {
				// A new node may not be next to the current node, and its neighbours along the
				// line and to both sides must be empty or bridge, so no two value nodes touch.
				if (
					 (Y != row - 1)
					 &&
				(
					      (Y == 0 || _mainGrid [ Y - 1 ] [column].isEmpty() || _mainGrid [ Y - 1 ] [column].isBridge() ) &&
					      (column == 0 || _mainGrid [ Y ] [column - 1].isEmpty() || _mainGrid [ Y ] [column - 1].isBridge() ) &&
					      (column == gridColSize - 1 || _mainGrid [ Y ] [column + 1].isEmpty() || _mainGrid [ Y ] [column + 1].isBridge() )
				) )
					compassNorth.add( Y );
			} else
				break;
		}
		// Find possible create locations to the west.
		int X = 0;
		for ( X = column - 1; X >= 0; --X ) {
			if ( _mainGrid [ row ] [X].isEmpty() ) {
				if (
					 (X != column - 1)
					 &&
				(
					      (X == 0 || _mainGrid [ row ] [X - 1].isEmpty() || _mainGrid [ row ] [X - 1].isBridge() ) &&
					      (row == 0 || _mainGrid [ row - 1 ] [X].isEmpty() || _mainGrid [ row - 1 ] [X].isBridge() ) &&
					      (row == gridRowSize - 1 || _mainGrid [ row + 1 ] [X].isEmpty() || _mainGrid [ row + 1 ] [X].isBridge() )
				) )
					compassWest.add( X );
			} else
				break;
		}
		// Find possible create locations to the south.
		for ( Y = row + 1; Y < gridRowSize; ++Y ) {
			if ( _mainGrid [ Y ] [column].isEmpty() ) {
				if (
					 (Y != row + 1)
					 &&
				(
					      (Y == gridRowSize - 1 || _mainGrid [ Y + 1 ] [column].isEmpty() || _mainGrid [ Y + 1 ] [column].isBridge() ) &&
					      (column == 0 || _mainGrid [ Y ] [column - 1].isEmpty() || _mainGrid [ Y ] [column - 1].isBridge() ) &&
					      (column == gridColSize - 1 || _mainGrid [ Y ] [column + 1].isEmpty() || _mainGrid [ Y ] [column + 1].isBridge() )
				) )
					compassSouth.add( Y );
			} else
				break;
		}
		// Find possible create locations to the east.
		for ( X = column + 1; X < gridColSize; ++X ) {
			if ( _mainGrid [ row ] [X].isEmpty() ) {
				if (
					 (X != column + 1)
					 &&
				(
					      (X == gridColSize - 1 || _mainGrid [ row ] [X + 1].isEmpty() || _mainGrid [ row ] [X + 1].isBridge() ) &&
					      (row == 0 || _mainGrid [ row - 1 ] [X].isEmpty() || _mainGrid [ row - 1 ] [X].isBridge() ) &&
					      (row == gridRowSize - 1 || _mainGrid [ row + 1 ] [X].isEmpty() || _mainGrid [ row + 1 ] [X].isBridge() )
				) )
					compassEast.add( X );
			} else
				break;
		}

		// Check if false alarm.
		int directionCount = 0;

		if ( ! compassNorth.isEmpty() )
			++directionCount;
		if ( ! compassEast.isEmpty() )
			++directionCount;
		if ( ! compassSouth.isEmpty() )
			++directionCount;
		if ( ! compassWest.isEmpty() )
			++directionCount;

		if ( directionCount != 0 ) {
			Point pt;
			boolean bDouble;

			// North
			if ( ! compassNorth.isEmpty() ) {
				// The chance of a double is drawn per direction from doubleIncidence by
				// difficulty; index 0 is never set, so a difficulty with value 0 never gets
				// doubles.
				bDouble = rand( 0, 1000 ) < doubleIncidence[ _currentDifficulty.getValue() ] ? true : false;
				pt = new Point(column, compassNorth.get(rand( 0, compassNorth.size() - 1 )));

				for ( Y = row - 1; Y > pt.row; --Y )
					_mainGrid[ Y ][column] = ! bDouble ? GridNode.VerticalSingle : GridNode.VerticalDouble; 

				arrNodes.add( pt );
				arrDoubles.add( bDouble );

				// +1N or +2N
				incrementNodeValue( row, column );
				if ( bDouble )
					incrementNodeValue( row, column );

				// The minimum move count grows by the number of bridges laid, 2 for a double.
				_minMoveCount += bDouble ? 2 : 1;
			}

			// West
			if ( ! compassWest.isEmpty() ) {
				bDouble = rand( 0, 1000 ) < doubleIncidence[ _currentDifficulty.getValue() ] ? true : false;
				pt = new Point( compassWest.get(rand( 0, compassWest.size() - 1 )), row);

				for ( X = column - 1; X > pt.column; --X )
					_mainGrid[ row ][X] = ! bDouble ? GridNode.HorizontalSingle : GridNode.HorizontalDouble; 

				arrNodes.add( pt );
				arrDoubles.add( bDouble );

				// +1W or +2W
				incrementNodeValue( row, column );
				if ( bDouble )
					incrementNodeValue( row, column );

				_minMoveCount += bDouble ? 2 : 1;
			}

			// South
			if ( ! compassSouth.isEmpty() ) {
				bDouble = rand( 0, 1000 ) < doubleIncidence[ _currentDifficulty.getValue() ] ? true : false;
				pt = new Point(column, compassSouth.get(rand( 0, compassSouth.size() - 1 )));

				for ( Y = row + 1; Y < pt.row; ++Y )
					_mainGrid[ Y ][column] = ! bDouble ? GridNode.VerticalSingle : GridNode.VerticalDouble;

				arrNodes.add( pt );
				arrDoubles.add( bDouble );

				// +1S or +2S
				incrementNodeValue( row, column );
				if ( bDouble )
					incrementNodeValue( row, column );

				_minMoveCount += bDouble ? 2 : 1;
			}

			// East
			if ( ! compassEast.isEmpty() ) {
				bDouble = rand( 0, 1000 ) < doubleIncidence[ _currentDifficulty.getValue() ] ? true : false;
				pt = new Point(compassEast.get(rand( 0, compassEast.size() - 1 )), row);
				
				for ( X = column + 1; X < pt.column; ++X )				
					_mainGrid[ row ][X] = ! bDouble ? GridNode.HorizontalSingle : GridNode.HorizontalDouble;

				arrNodes.add( pt );
				arrDoubles.add( bDouble );

				// +1E or +2E
				incrementNodeValue( row, column );
				if ( bDouble )
					incrementNodeValue( row, column );
				_minMoveCount += bDouble ? 2 : 1;
			}


			// Update the nodes with increment values.
			for ( X = 0; X < arrNodes.size(); ++X ) {
				incrementNodeValue( arrNodes.get(X).row, arrNodes.get(X).column );
				if ( arrDoubles.get(X) )
					incrementNodeValue( arrNodes.get(X).row, arrNodes.get(X).column );
			}

			// Recurse for each node.
			for ( X = 0; X < arrNodes.size(); ++X ) {
				// Recursion is depth first from each new node; the bridges just laid make later
				// scans stop on them, so spans never cross.
				createGameNode( arrNodes.get(X).column, arrNodes.get(X).row );
			}

			return true;
		}

		return false;
	}

	/**
	 * Reset the puzzle to its original state (undoing all moves).
	 * 
	 */
	public void resetPuzzle() {
		int gridRowSize = getGridRowSize();
		int gridColSize = getGridColumnSize();

		for ( int Y = 0; Y < gridRowSize; ++Y ) {
			for ( int X = 0; X < gridColSize; ++X ) {
				_mainGrid[ Y ][ X ] = _originalGrid[ Y ][ X ];
			}
		}
		init();
	}


	private void init() {
		_moveCount = 0;
		hasCompleted = false;
		allNodesCompleted = false;
		isMarkerSet = false;
		hasChanged = true;
		hasSavedState = false;
		// Forces getPuzzleNodeLocations to rebuild its cached list.
		puzzleStateChanged = true;		

		_undoBuffer.clear();
		_undoUndoBuffer.clear();
	}

	/**
	 * True if the controls need redrawing or the puzzle state has changed.
	 * 
	 */
	public boolean hasPuzzleStateChanged() {
		return hasChanged;
	}

	/**
	 * This is to tell the engine that the puzzle state has been copied and the state has not changed.
	 * 
	 */
	public void setPuzzleStateUnchanged() {
		hasChanged = false;
	}

	/**
	 * Specify the node at the specified position.
	 * 
	 */
	private void setNodeAtPosition(int column, int row, GridNode nodeType) {
		setNodeAtPosition(column, row, nodeType, false);
	}

	/**
	 * Specify the node at the specified position.
	 */
	private void setNodeAtPosition(int column, int row, GridNode nodeType, boolean actionUndoable) {
		if ( actionUndoable ) {
			updateUndoBuffer( column, row, nodeType );
			puzzleStateChanged = true;
		}
		_mainGrid[ row ][column] = nodeType;
		hasChanged = true;
	}


	/**
	 * The minimum number of moves to solve the puzzle: 1 move is the equivalent of creating a bridge, 2 moves is the equivalent of creating a double bridge, and so on.
	 * 
	 */
	public int getMinimumMovesToSolve() {
		return _minMoveCount;
	}


	/**
	 * The total number of moves the player has made since the last resetPuzzle().
	 * 
	 */
	public int getCurrentMoveCount() {
		return _moveCount;
	}

	/**
	 * Helper function that throws an IndexOutOfBoundsException if the specified row and column do not lie inside the valid range.
	 * 
	 */
	public void checkBounds(Point ptBounds) {
		checkBounds(ptBounds.column, ptBounds.row);
	}

	/**
	 * Helper function that validates the specified row and column lie inside the valid range, but does not throw an exception.
	 * 
	 */
	public boolean checkBoundsNoException(Point ptBounds) {
		return checkBoundsNoException(ptBounds.column, ptBounds.row);
	}

	/**
	 * Helper function that throws an IndexOutOfBoundsException if the specified row and column do not lie inside the valid range.
	 * 
	 */
	public void checkBounds(int column, int row) {
		int gridRowSize = getGridRowSize();
		int gridColSize = getGridColumnSize();
		
		if ( ! ((column < gridColSize) && (row < gridRowSize) && (column >= 0) && (row >= 0)) ) {
			throw new IndexOutOfBoundsException("The grid position specified was not valid.");
		} 
	}

	/**
	 * Helper function that validates the specified row and column lie inside the valid range, but does not throw an exception.
	 * 
	 */
	public boolean checkBoundsNoException(int column, int row) {
		int gridRowSize = getGridRowSize();
		int gridColSize = getGridColumnSize();
		return ((column < gridColSize) && (row < gridRowSize) && (column >= 0) && (row >= 0));		
	}


	/**
	 * Create a bridge between the specified source and target nodes.
	 * 
	 */
	public void buildBridge(int sourceNodeColumn, int sourceNodeRow, int targetNodeColumn, int targetNodeRow) {
		tempPoint1.setPoint(sourceNodeColumn, sourceNodeRow);
		tempPoint2.setPoint(targetNodeColumn, targetNodeRow);
		buildBridge(tempPoint1, tempPoint2);
	}

	/**
	 * Create a bridge between the specified source and target nodes.
	 */
	public void buildBridge(Point sourceNode, Point targetNode) {
		checkBounds(sourceNode);
		checkBounds(targetNode);
		buildBridge(sourceNode, targetNode, true);
	}

	/**
	 * Create a bridge between the specified source and target nodes.
	 */
	private void buildBridge(Point sourceNode, Point targetNode, boolean actionUndoable) {
		// The check comes first so a rejected request neither changes the grid nor counts a move.
		if ( canBuildBridge(sourceNode, targetNode) ) {
			++_moveCount;
			startUndoGroup();
			// All cells of one bridge share one undo group, so a single undo removes the whole
			// span.
			canBuildBridge(sourceNode, targetNode, true, actionUndoable);
			endUndoGroup();
		}
	}

	/**
	 * Destroy the bridge between the specified source and target nodes.
	 */
	public void destroyBridge(int sourceNodeColumn, int sourceNodeRow, int targetNodeColumn, int targetNodeRow) {
		tempPoint1.setPoint(sourceNodeColumn, sourceNodeRow);
		tempPoint2.setPoint(targetNodeColumn, targetNodeRow);
		destroyBridge(tempPoint1, tempPoint2);
	}

	/**
	 * Destroy the bridge between the specified source and target nodes.
	 */
	public void destroyBridge(Point sourceNode, Point targetNode) {
		checkBounds(sourceNode);
		checkBounds(targetNode);
		destroyBridge(sourceNode, targetNode, true);
	}

	/**
	 * Destroy the bridge between the specified source and target nodes.
	 */
	private void destroyBridge(Point sourceNode, Point targetNode, boolean actionUndoable) {
		if ( canDestroyBridge(sourceNode, targetNode) ) {
			++_moveCount;
			startUndoGroup();
			canDestroyBridge(sourceNode, targetNode, true, actionUndoable);
			endUndoGroup();
		}
	}

	/**
	 * Increment/decrement the number of moves the player has made since the last resetPuzzle().
	 * 
	 */
	public void incrementMoveCounter(int amount) {
		_moveCount += amount;
	}

	/**
	 * Determine if a bridge can be built between the specified source and target node.
	 * 
	 */
	public boolean canBuildBridge(int sourceNodeColumn, int sourceNodeRow, int targetNodeColumn, int targetNodeRow) {
		tempPoint1.setPoint(sourceNodeColumn, sourceNodeRow);
		tempPoint2.setPoint(targetNodeColumn, targetNodeRow);
		return canBuildBridge(tempPoint1, tempPoint2);
	}

	/**
	 * Determine if a bridge can be built between the specified source and target node.
	 * 
	 */
	public boolean canBuildBridge(Point sourceNode, Point targetNode) {
		checkBounds(sourceNode);
		checkBounds(targetNode);
		return canBuildBridge(sourceNode, targetNode, false, false); 
	}

	/**
	 * Determine if a bridge can be built between the specified source and target node.
	 * 
	 */
	private boolean canBuildBridge(Point sourceNode, Point targetNode, boolean buildBridge, boolean actionUndoable) {
		boolean bVertBridge;
		if ( sourceNode.column == targetNode.column ) {
			bVertBridge = true;
		} else {
			bVertBridge = false;
		}

		boolean bHorzBridge;
		if ( sourceNode.row == targetNode.row ) {
			bHorzBridge = true;
		} else {
			bHorzBridge = false;
		}

		// Exactly one of the two must hold: both true means the same cell, neither means the
		// points are not in line.
		if ( bHorzBridge != bVertBridge ) {
			// If both bridges are true this is a zero length bridge.
			if ( bHorzBridge )  {
				int nStart = Math.min(sourceNode.column, targetNode.column);
				int nEnd = Math.max(sourceNode.column, targetNode.column);

				// Verify the length of the bridge.
				if ( nEnd - nStart < 2 ) return false;

				// Validate that there's no walls in our way and no value nodes.
				for ( int X = nStart + 1; X < nEnd; ++X ) {
					boolean bSingle, bEmpty;

					bSingle = _mainGrid[ sourceNode.row ][X] == GridNode.HorizontalSingle ? true : false;
					bEmpty = _mainGrid [ sourceNode.row ] [X].isEmpty();

					// The check pass allows empty cells or cells already holding a single bridge
					// in this orientation; a double, a crossing bridge or a value node blocks it.
					if ( ! buildBridge ) {
						if ( ! bSingle ) {
							if ( ! bEmpty )
								return false;
						}
					} else {
						// Create the bridge as requested.
						setNodeAtPosition(X, sourceNode.row, bSingle ? GridNode.HorizontalDouble : GridNode.HorizontalSingle, actionUndoable);
					}
				}
			} else {
				if ( bVertBridge ) {

					int nStart = Math.min(sourceNode.row, targetNode.row);
					int nEnd = Math.max(sourceNode.row, targetNode.row);

					// Verify the length of the bridge.
					if ( nEnd - nStart < 2 ) return false;

					// Validate that there's no walls in our way and no value nodes.
					for ( int Y = nStart + 1; Y < nEnd; ++Y ) {
						boolean bSingle, bEmpty;

						bSingle = _mainGrid[ Y ][sourceNode.column] == GridNode.VerticalSingle ? true : false;
						bEmpty = _mainGrid [ Y ] [sourceNode.column].isEmpty();

						if ( ! buildBridge ) {
							if ( ! bSingle ) {
								if ( ! bEmpty )
									return false;
							}
						} else {
							setNodeAtPosition(sourceNode.column, Y, bSingle ? GridNode.VerticalDouble : GridNode.VerticalSingle, actionUndoable);
						}
					}
				}
			}

			if ( buildBridge )
				checkIsCompleted();

			// Bridge was/can be created.
			return true;
		}

		return false;
	}

	/**
	 * Determine if a bridge can be destroyed between the specified source and target node.
	 * 
	 */
	public boolean canDestroyBridge(int sourceNodeColumn, int sourceNodeRow, int targetNodeColumn, int targetNodeRow) {
		tempPoint1.setPoint(sourceNodeColumn, sourceNodeRow);
		tempPoint2.setPoint(targetNodeColumn, targetNodeRow);
		return canDestroyBridge(tempPoint1, tempPoint2);
	}

	/**
	 * Determine if a bridge can be destroyed between the specified source and target node.
	 * 
	 */
	public boolean canDestroyBridge(Point sourceNode, Point targetNode) {
		checkBounds(sourceNode);
		checkBounds(targetNode);
		// Unlike canBuildBridge, the check passes actionUndoable as true, but with destroyBridge
		// false nothing is written, so the flag has no effect.
		return canDestroyBridge(sourceNode, targetNode, false, true);
	}

	/**
	 * Determine if a bridge can be destroyed between the specified source and target node.
	 * 
	 */
	private boolean canDestroyBridge(Point sourceNode, Point targetNode, boolean destroyBridge, boolean actionUndoable) {
		boolean bVertBridge;
		if ( sourceNode.column == targetNode.column ) {
			bVertBridge = true;
		} else {
			bVertBridge = false;
		}

		boolean bHorzBridge;
		if ( sourceNode.row == targetNode.row ) {
			bHorzBridge = true;
		} else {
			bHorzBridge = false;
		}

		if ( bHorzBridge != bVertBridge ) {
			// If both bridges are true this is a zero length bridge.
			if ( bHorzBridge ) {
				int nStart = Math.min(sourceNode.column, targetNode.column);
				int nEnd = Math.max(sourceNode.column, targetNode.column);

				// Verify the length of the bridge.
				if ( nEnd - nStart < 2 ) return false;

				// Validate that every tile in between is part of a bridge.
				for ( int X = nStart + 1; X < nEnd; ++X ) {
					boolean bSingle, bDouble;

					bSingle = _mainGrid[ sourceNode.row ][X] == GridNode.HorizontalSingle ? true : false;
					bDouble = _mainGrid [ sourceNode.row ][X] == GridNode.HorizontalDouble ? true : false;

					if ( ! destroyBridge ) {
						if ( ! bSingle && ! bDouble )
							return false;
					} else {
						// Removing takes a double down to single and a single down to empty, one
						// bridge per call.
						setNodeAtPosition(X, sourceNode.row, bDouble ? GridNode.HorizontalSingle : GridNode.Empty, actionUndoable);
					}
				}
			} else {
				if ( bVertBridge ) {

					int nStart = Math.min(sourceNode.row, targetNode.row);
					int nEnd = Math.max(sourceNode.row, targetNode.row);

					// Verify the length of the bridge.
					if ( nEnd - nStart < 2 )
						return false;

					for ( int Y = nStart + 1; Y < nEnd; ++Y ) {
						boolean bSingle, bDouble;

						bSingle = _mainGrid[ Y ] [sourceNode.column] == GridNode.VerticalSingle ? true : false;
						bDouble = _mainGrid [ Y ] [sourceNode.column] == GridNode.VerticalDouble ? true : false;

						if ( ! destroyBridge ) {
							if ( ! bSingle && ! bDouble )
								return false;
						} else {
							setNodeAtPosition(sourceNode.column, Y, bDouble ? GridNode.VerticalSingle : GridNode.Empty, actionUndoable);
						}
					}
				}
			}

			if ( destroyBridge )
				checkIsCompleted();

			// Bridge was/can be destroyed.
			return true;
		}

		return false;
	}

	/**
	 * Restore the undo buffer from its saved copy.
	 * 
	 */
	private void copyUndoUndoBuffer() {		
		_undoBuffer.clear();

		for ( UndoInfo info : _undoUndoBuffer ) {
			_undoBuffer.add( new UndoInfo( info ) );
		}
	}


	/**
	 * Save copy of the undo buffer.
	 * 
	 */
	private void copyUndoBuffer() {
		_undoUndoBuffer.clear();

		for ( UndoInfo info : _undoBuffer ) {
			_undoUndoBuffer.add( new UndoInfo( info ) );
		}
	}


	/**
	 * Place an intermediate undo marker in the undo stream.
	 * 
	 */
	public void setUndoMarker() {
		int gridRowSize = getGridRowSize();
		int gridColSize = getGridColumnSize();

		// X walks rows and Y columns here, the reverse of the rest of the class.
		for ( int X = 0; X < gridRowSize; ++X ) {
			for ( int Y = 0; Y < gridColSize; ++Y ) {
				_undoGrid[ X ][ Y ] = _mainGrid[ X ][ Y ];
			}
		}

		copyUndoBuffer();
		isMarkerSet = true;
	}


	/**
	 * Undo all the moves to the intermediate undo marker set by setUndoMarker().
	 * 
	 */
	public void undoToMarker() {
		if ( isMarkerSet ) {
			int gridRowSize = getGridRowSize();
			int gridColSize = getGridColumnSize();

			for ( int X = 0; X < gridRowSize; ++X ) {
				for ( int Y = 0; Y < gridColSize; ++Y ) {
					_mainGrid[ X ][ Y ] = _undoGrid[ X ][ Y ];
				}
			}

			// Restores the undo list saved with the marker so undo goes on from that point.
			copyUndoUndoBuffer();
			checkIsCompleted();
			hasChanged = true;
			puzzleStateChanged = true;
		}
	}

	/**
	 * Save the current node information in an undo buffer so that it may be recovered at a later time.
	 * 
	 */
	private void updateUndoBuffer(int column, int row, GridNode nodeType) {
		// Stores the old value of the cell before it is overwritten, under the open group id;
		// nodeType is not stored.
		_undoBuffer.add(new UndoInfo( column, row, getGridNode(column, row), _undoGroupId));
	}

	/**
	 * When entering into a group, the undo command should just set a group id and remember this unique id.
	 * 
	 * <p>
	 * The first entry into a undo group will begin a new group, each group after this will just add to the same group until the call to end group.
	 * </p>
	 */
	public void startUndoGroup() {
		// Nested starts keep the outer id and only count depth, so one undo reverts the whole
		// outer group.
		if ( _undoGroupId != 0 )			{
			++_groupUndoNest;
		} else {				
			_undoGroupId = ++_lastUndoId;
		}
	}

	/**
	 * When leaving a group, the undo stack should end the unique id if there is no nesting, otherwise it should just decrement the 'in-group' count.
	 * 
	 */
	public void endUndoGroup() {
		// Each end must match a start; one end too many closes the group early and later changes
		// get id 0.
		if ( _groupUndoNest > 0 )
			--_groupUndoNest;
		else
			_undoGroupId = 0;
	}

	/**
	 * True if currently in an undo group.
	 * 
	 */
	public boolean isInUndoGroup() {
		return _undoGroupId != 0;
	}

	/**
	 * True if there is any history to undo.
	 * 
	 */
	public boolean canUndo() {
		return ( _undoBuffer != null && ! _undoBuffer.isEmpty() );
	}


	/**
	 * Undo the last move, including every change in its undo group.
	 * 
	 */
	public void undo() {
		// Closes any group left open so later moves do not join the group being undone.
		if ( isInUndoGroup() )
			endUndoGroup();

		if ( canUndo() ) {
			int nPos = 0;
			nPos = _undoBuffer.size();
			if ( nPos != 0 ) {
				UndoInfo info;
				int dwGroup = 0;
			
				// An undo counts as a move, like building or destroying.
				++_moveCount;

				info = _undoBuffer.get(nPos - 1);
				dwGroup = info._undoGroupId;
				// Restores cells newest first until the group id changes; entries with id 0 are
				// undone one at a time.
				do {
					// The three-argument setNodeAtPosition is not undoable, so undoing adds no new
					// undo entries.
					setNodeAtPosition( info._pos.column, info._pos.row, info._nodeType );
					_undoBuffer.remove(nPos - 1);
					nPos = _undoBuffer.size();
					if ( nPos > 0 ) {
						info = _undoBuffer.get(nPos - 1);
					}
					else {
						info = null;
					}
				} while ( dwGroup != 0 && nPos != 0 && info._undoGroupId == dwGroup );
				checkIsCompleted();
				puzzleStateChanged = true;
			}
		}
	}

	/**
	 * Processes the specified construction plans to build bridges starting at the source node.
	 * 
	 */
	private void constructFromPlans(Point sourcePoint, String constructionPlans, ConstructionType constructMode) {
		boolean isDouble = false;

		int nPlanCount = constructionPlans.length();
		for ( int nDir = 0; nDir < nPlanCount; ++nDir ) {
			isDouble = false;
			BridgeDirection compass = BridgeDirection.North;
			switch ( constructionPlans.charAt(nDir) ) {
				case 'N':
					isDouble = true;
				// Uppercase falls through to lowercase to share the direction; only the double
				// flag differs.
				case 'n':
					compass = BridgeDirection.North;
					break;

				case 'S':
					isDouble = true;
				case 's':
					compass = BridgeDirection.South;
					break;

				case 'E':
					isDouble = true;
				case 'e':
					compass = BridgeDirection.East;
					break;

				case 'W':
					isDouble = true;
				case 'w':
					compass = BridgeDirection.West;
					break;
			}

			// Construct from the current source node.
			Point ptTarget = new Point(0, 0);
			// If no node lies that way, ptTarget is (-1,-1) and the public checks would throw; the
			// plans come from getViableCombinations, which checked the target exists.
			getNextNode ( sourcePoint.column, sourcePoint.row, ptTarget, compass );

			if ( constructMode == ConstructionType.Build )
				buildBridge( sourcePoint, ptTarget, false );
			if ( constructMode == ConstructionType.Destroy ) {
				destroyBridge( sourcePoint, ptTarget, false );
			}
			// A double is laid or removed as two single steps on the same span.
			if ( isDouble ) {
				if ( constructMode == ConstructionType.Build )
					buildBridge( sourcePoint, ptTarget, false );
				if ( constructMode == ConstructionType.Destroy )
					destroyBridge( sourcePoint, ptTarget, false );
			}
		}
	}

	/**
	 * Get the viable directions where a bridge may be built at the specified node position.
	 * 
	 * <p>
	 * Lowercase letters mark directions where a single bridge may be added, uppercase letters
	 * directions where a double bridge may be added.
	 * </p>
	 */
	private String getViableDirections(int column, int row) {
		int nRemThis = 0;
		StringBuilder strInfo = new StringBuilder();

		int nNodeValue = _mainGrid [ row ][column].getNodeValue();
		if ( nNodeValue == 0 )
			return ("");
		nRemThis = nNodeValue - getBridgeCountAtNode( column, row );

		// All bridges are complete from this point.
		if ( nRemThis ==  0 )
			return ("");

		for ( BridgeDirection thisDirection : BridgeDirection.values() ) {
			int nXMod = 0;
			int nYMod = 0;
			GridNode bridgeType = GridNode.Empty;
			String singleBridge = "";
			String doubleBridge = "";

			switch( thisDirection ) {
				case North:
					nXMod = 0;
					nYMod = - 1;
					bridgeType = GridNode.VerticalSingle;
					singleBridge = "n";
					doubleBridge = "N";
					break;
				case South:
					nXMod = 0;
					nYMod = 1;
					bridgeType = GridNode.VerticalSingle;
					singleBridge = "s";
					doubleBridge = "S";
					break;
				case East:
					nXMod = 1;
					nYMod = 0;
					bridgeType = GridNode.HorizontalSingle;
					singleBridge = "e";
					doubleBridge = "E";
					break;
				case West:
					nXMod = - 1;
					nYMod = 0;
					bridgeType = GridNode.HorizontalSingle;
					singleBridge = "w";
					doubleBridge = "W";
					break;
			}

			Point ptTarget = new Point( 0, 0);
			Point ptSource = new Point( 0, 0);
			if ( getNextNode ( column, row, ptTarget, thisDirection ) ) {
				ptSource.setPoint(column, row);
				if ( canBuildBridge ( ptSource, ptTarget ) ) {
					int nRemTarget = 0;
					int nTargetValue = _mainGrid [ ptTarget.row ][ ptTarget.column ].getNodeValue();
					nRemTarget = nTargetValue - getBridgeCountAtNode( ptTarget.column, ptTarget.row );

					// All bridges are complete from this point.
					if ( nRemTarget != 0  ) {
						boolean hasBridge = _mainGrid[row + nYMod][column + nXMod] == bridgeType;

						// A single bridge is offered when a single already exists (turning it into
						// a double) unless both ends are 2, and when none exists unless both ends
						// are 1; this keeps two 2s or two 1s from closing each other off, since in
						// a connected puzzle they could never join the rest.
						if ( (hasBridge && ! (nNodeValue == 2 && nTargetValue == 2)) || (!hasBridge && ! (nNodeValue == 1 && nTargetValue == 1)) ) {
							strInfo.append(singleBridge);
						}

						// A double is offered only over an empty span and only when both ends
						// still need at least 2, so 'N' here means laying two bridges from
						// nothing.
						if ( !hasBridge && nRemThis >= 2 && nRemTarget >= 2 ) {
							strInfo.append(doubleBridge);
						}
					}
				}
			}
		} // for each direction

		return strInfo.toString();		
	}


	/**
	 * True if there is a bridge at the specified position. If you are only interested in value nodes, see getGridNode() or isValueNodeAtPosition().
	 */
	public boolean isBridgeAtPosition(Point nodeCoordinates) {
		return isBridgeAtPosition(nodeCoordinates.column, nodeCoordinates.row);
	}

	/**
	 * True if there is a bridge at the specified position. If you are only interested in value nodes, see getGridNode() or isValueNodeAtPosition().
	 */
	public boolean isBridgeAtPosition(int column, int row) {
		checkBounds(column, row);
		return _mainGrid[ row ][column].isBridge();
	}

	/**
	 * True if there is a value node at the specified position. If you are only interested in bridges, see getGridNode() or isBridgeAtPosition().
	 */
	public boolean isValueNodeAtPosition(Point nodeCoordinates) {
		return isValueNodeAtPosition(nodeCoordinates.column, nodeCoordinates.row);
	}



	/**
	 * True if there is a value node at the specified position. If you are only interested in bridges, see getGridNode() or isBridgeAtPosition().
	 */
	public boolean isValueNodeAtPosition(int column, int row) {
		checkBounds(column, row);
		return _mainGrid[ row ][column].isValueNode();
	}

	/**
	 * Find next source/target nodes for the specified bridge position.
	 * 
	 * @return True if both the source and target nodes were found.
	 */
	public boolean getBridgeNodes(Point bridgeNode, Point sourceNode, Point targetNode) {
		return getBridgeNodes(bridgeNode.column, bridgeNode.row, sourceNode, targetNode);
	}

	/**
	 * Find next source/target nodes for the specified bridge position.
	 * 
	 * @return True if both the source and target nodes were found.
	 */
	public boolean getBridgeNodes(int column, int row, Point sourceNode, Point targetNode) {
		checkBounds( column, row );
		if ( ! isBridgeAtPosition( column, row ) ) {
			return false;
		}

		if ( _mainGrid[ row ][column].isHorizontalBridge() ) {
			// Starting on the bridge cell itself, the walk west or north finds the node at the
			// near end; the target is the next node beyond it.
			for ( int X = column ; X >= 0; --X ) {
				if ( isValueNodeAtPosition( X, row ) ) {
					sourceNode.setPoint( X, row );
					return getNextNode( X, row, targetNode, BridgeDirection.East );
				}
			}

		} else {
			for ( int Y = row ; Y >= 0; --Y ) {
				if ( isValueNodeAtPosition( column, Y ) ) {
					sourceNode.setPoint( column, Y );
					return getNextNode( column, Y, targetNode, BridgeDirection.South );
				}
			}
		}

		return false;
	}


	/**
	 * Find the next move the player should make.
	 * 
	 * <p>
	 * This should return an 'easy' tile based on solving tactics.
	 * </p>
	 */
	public boolean findTacticalMove(Point sourceNode, Point targetNode) {
		boolean bFound = false;

		Vector<String> Options = new Vector<String>();
		String strViable, strThisVariant;
		int nDigit;
		int nVariantCount, nRemaining;
		int gridRowSize = getGridRowSize();
		int gridColSize = getGridColumnSize();

		for ( int Y = 0; Y < gridRowSize; ++Y ) {
			for ( int X = 0; X < gridColSize; ++X ) {
				nDigit = _mainGrid [ Y ] [X].getNodeValue();
				if ( nDigit > 0 && nDigit < 9 ) {
					nRemaining = nDigit - getBridgeCountAtNode(X, Y);
					if ( nRemaining > 0 ) {
						strViable = getViableDirections( X, Y );
						Options.clear();

						// Only nodes with viable directions have options.
						if ( strViable.length() > 0 ) {

							// Get the number of variations based on the remaining bridges needed
							nVariantCount = _combinations[ nRemaining - 1 ].length;

							for ( int nVariant = 0; nVariant < nVariantCount; ++nVariant ) {
								strThisVariant = _combinations[ nRemaining - 1][nVariant];
								int nChoiceCount = strThisVariant.length();

								boolean bValidOption = true;
								for ( int nChoice = 0; nChoice < nChoiceCount; ++nChoice ) {
									// A combination counts only when every letter appears in the
									// viable directions, with case kept, so 'N' needs a double to
									// be viable that way.
									if (strViable.indexOf(strThisVariant.charAt(nChoice)) < 0 ) {
										bValidOption = false;
										break;
									}
								}

								if ( bValidOption )
									Options.add( strThisVariant );
							}
						}

						// Only allow tactical moves that have exactly one option.
						if ( Options.size() == 1 ) {
							sourceNode.setPoint( X, Y );

							// We found a hit that only yielded one option, so do it.
							if ( Options.get(0).charAt(0) == 'n' || Options.get(0).charAt(0) == 'N' ) {
								getNextNode( X, Y, targetNode, BridgeDirection.North );
							} else if (  Options.get(0).charAt(0) == 's' || Options.get(0).charAt(0) == 'S' ) {
								getNextNode( X, Y, targetNode, BridgeDirection.South );
							} else if (  Options.get(0).charAt(0) == 'e' || Options.get(0).charAt(0) == 'E' ) {
								getNextNode( X, Y, targetNode, BridgeDirection.East );
							} else if (  Options.get(0).charAt(0) == 'w' || Options.get(0).charAt(0) == 'W' ) {
								getNextNode( X, Y, targetNode, BridgeDirection.West );
							}
							// Return our findings
							return true;
						}
					}
				}
			}
		}

		// The first pass of tactical solving wasn't solved, so go to phase 2.
		if ( ! findTacticalBridge( sourceNode, Options ) ) {
			// If there was no value nodes that looked promising, solve the puzzle and pick a bridge from the solution.
			GridNode[][] nTemp = new GridNode[ gridRowSize ][gridColSize];

			// Back up the current puzzle state to our temporary buffer.
			for ( int X = 0; X < gridRowSize; ++X ) {
				for ( int Y = 0; Y < gridColSize; ++Y ) {
					nTemp[ X ][Y] = _mainGrid[ X ][Y];
				}
			}
			// _saveGrid is a second copy; restorePuzzleState below puts the pre-solve grid back
			// whether or not solve() changed it.
			savePuzzleState();


			// Solve this puzzle, we will compare the solution to our current state.
			if ( solve() ) {
				// Search for bridges in the solved state that are not in current state.
				for ( int Y = 0; ! bFound && Y < gridRowSize; ++Y ) {
					for ( int X = 0; ! bFound && X < gridColSize; ++X ) {
						// After solve() the grid holds the solution, so any cell that differs from
						// the backup lies on a bridge still to be built.
						if ( nTemp [ Y ] [X] != _mainGrid [ Y ] [X] ) {
							if( _mainGrid [ Y ] [X].isVerticalBridge()  ) {
								// Walks up to the first value node to get the northern end, then
								// finds the node beyond it to the south as the target.
								for ( int y = Y ; ! bFound && y >= 0; --y ) {
									if ( _mainGrid [ y ] [X].isValueNode() ) {
										sourceNode.setPoint( X, y );
										getNextNode( X, y, targetNode, BridgeDirection.South );
										bFound = true;
									}
								}
							} else {
								for ( int x = X; ! bFound && x >= 0; --x ) {
									if ( _mainGrid[ Y ][x].isValueNode() ) {
										sourceNode.setPoint( x, Y );
										getNextNode( x, Y, targetNode, BridgeDirection.East );
										bFound = true;
									}
								}
							}
						}
					}
				}
			}

			restorePuzzleState();

			checkIsCompleted();
		} else {
			// The first pass of tactical solving could be completed by following the tactical bridge moves.
			if ( Options.get(0).charAt(0) == 'n' || Options.get(0).charAt(0) == 'N' ) {
				getNextNode( sourceNode.column, sourceNode.row, targetNode, BridgeDirection.North );
			} else if (  Options.get(0).charAt(0) == 's' || Options.get(0).charAt(0) == 'S' ) {
				getNextNode( sourceNode.column, sourceNode.row, targetNode, BridgeDirection.South );
			} else if ( Options.get(0).charAt(0) == 'e' || Options.get(0).charAt(0) == 'E' ) {
				getNextNode( sourceNode.column, sourceNode.row, targetNode, BridgeDirection.East );
			} else if (  Options.get(0).charAt(0) == 'w' || Options.get(0).charAt(0) == 'W' ) {
				getNextNode( sourceNode.column, sourceNode.row, targetNode, BridgeDirection.West );
			}

			// Return our findings
			return true;
		}

		return bFound;
	}


	/*
	 * Core of recursive solver.
	 */
	private boolean solvecore(int depth) {
		checkIsCompleted();
		if ( isPuzzleCompleted() ) {
			return true;
		}

		Vector<String> Options = new Vector<String>();
		Point ptSource = new Point(0, 0);

		int nTacticalCount = findBestMove( ptSource, Options, false );

		// -1 from findBestMove means a dead end below this point; 0 cannot occur here because a
		// completed grid returned above.
		if ( nTacticalCount < 0 ) {
			return false;
		} else {
			for ( int nTry = 0; nTry < nTacticalCount; ++nTry ) {
				// Depth-first search: lay one combination, recurse, and tear it down again on
				// failure so the grid returns to how it was before this try.
				constructFromPlans ( ptSource, Options.get(nTry), ConstructionType.Build );
				if ( solvecore( depth + 1 ) ) {
					hasCompleted = true;
					allNodesCompleted = true;
					hasChanged = true;
					return true;
				}
				constructFromPlans ( ptSource, Options.get(nTry), ConstructionType.Destroy );
			}

		}

		return false;
	}

	/**
	 * Instantaneously solve the puzzle using the solution grid as the template.
	 * 
	 * This method bypasses solving tactics, it also does not set any undo markers.
	 */
	public void solveFromTemplate() {
		int gridRowSize = getGridRowSize();
		int gridColSize = getGridColumnSize();

		for ( int Y = 0; Y < gridRowSize; ++Y ) {
			for ( int X = 0; X < gridColSize; ++X ) {
				_mainGrid[ Y ][X] = _solutionGrid[ Y ][X];
			}			
		}
		hasCompleted = true;
		allNodesCompleted = true;
		puzzleStateChanged = true;
		hasChanged = true;
	}

	/**
	 * Instantaneously solve the puzzle.
	 */
	public boolean solve() {
		// Solving lays bridges through buildBridge, which bumps _moveCount; the count is restored
		// on every return so solving does not count as player moves.
		int moveCountStore = _moveCount;

		Vector<String> Options = new Vector<String>();
		Point ptSource = new Point(0, 0);
		int[] dimensions = new int[] {
			getGridRowSize(),
			getGridColumnSize()
		};						
		GridNode[][] nUndo = new GridNode[ dimensions[0] ][dimensions[1]];

		// Save our puzzle state.
		for ( int X = 0; X < dimensions[0]; ++X ) {
			for ( int Y = 0; Y < dimensions[1]; ++Y ) {
				nUndo[ X ][ Y ] = _mainGrid[ X ][Y];
			}			
		}		

		// On each pass, check the grid for any value nodes that aren't completed.  (for bridge balancing)
		// Cycle through for a best move in all directions.  (for bridge matching)
		// Repeat for each node that we found.
		// Keep looping until either a move cannot be matched, or we find a solution.

		int nTacticalCount = 1;
		// Forced moves are applied in a loop with no backtracking; branching only starts when the
		// best node has more than one choice, and the first solvecore success returns at once.
		while( nTacticalCount == 1) {
			if ( findTacticalBridge( ptSource, Options ) ) {
				constructFromPlans(ptSource, Options.get(0), ConstructionType.Build);
				nTacticalCount = 1;
				continue;
			}
			else {
				nTacticalCount = findBestMove( ptSource, Options, false );
			}

			if ( nTacticalCount < 0 ) {
				break;
			} else {
				if ( nTacticalCount == 1 ) {
					constructFromPlans(ptSource, Options.get(0), ConstructionType.Build);
				}
				else {
					for ( int nTry = 0; nTry < nTacticalCount; ++nTry ) {
						constructFromPlans ( ptSource, Options.get(nTry), ConstructionType.Build );
						if ( solvecore(1) ) {
							hasCompleted = true;
							allNodesCompleted = true;
							hasChanged = true;
							puzzleStateChanged = true;
							_moveCount = moveCountStore;
							return true;
						}
						constructFromPlans ( ptSource, Options.get(nTry), ConstructionType.Destroy );
					}
				}
			}
		}

		checkIsCompleted();
		boolean bCompleted = hasCompleted;
		boolean bXCompleted = allNodesCompleted;

		// On failure the grid goes back to the state on entry; on success the solved grid stays in
		// place.
		if ( ! bCompleted ) {
			// Reset our grid.
			for ( int X = 0; X < dimensions[0]; ++X ) {
				for ( int Y = 0; Y < dimensions[1]; ++Y ) {
					_mainGrid[ X ][Y] = nUndo[ X ][Y];
				}			
			}			
		}
		hasCompleted = bCompleted;
		allNodesCompleted = bXCompleted;
		hasChanged = true;
		puzzleStateChanged = true;
		_moveCount = moveCountStore;
		return bCompleted;
	}

	/*
	* Find nodes that must either be a bridge or matched with another bridge.
	*/

	private boolean findTacticalBridge(Point targetNode, Vector<String> Options) {
		boolean bNorth;
		boolean bSouth;
		boolean bEast;
		boolean bWest;
		String strTarget;
		int nCount;
		int nDigit;
		int gridRowSize = getGridRowSize();
		int gridColSize = getGridColumnSize();
		Point ptTemp = new Point( 0, 0);

		Options.clear();
		targetNode.setPoint( - 1, - 1);

		for ( int Y = 0; Y < gridRowSize; ++Y ) {
			for ( int X = 0; X < gridColSize; ++X ) {
				nDigit = _mainGrid [ Y ] [X].getNodeValue();
				if ( nDigit > 0 && nDigit < 9 ) {
					nCount = 0;
					// Uses the no-jump search so a neighbour behind a crossing bridge is not
					// counted.
					bNorth = getNextNode ( X, Y, ptTemp, BridgeDirection.North, false );
					if ( bNorth ) 
						++nCount;
					bSouth = getNextNode ( X, Y, ptTemp, BridgeDirection.South, false );
					if ( bSouth ) 
						++nCount;
					bEast = getNextNode ( X, Y, ptTemp,BridgeDirection.East, false );
					if ( bEast ) 
						++nCount;
					bWest = getNextNode ( X, Y, ptTemp, BridgeDirection.West, false );
					if ( bWest ) 
						++nCount;
					// A node whose value is twice its free neighbours (or one less) must use every
					// neighbour at least once: for example a 5 with 3 neighbours cannot reach 5
					// with one neighbour left out, since each direction holds at most 2.
					if ( 	(	nDigit == 1 && nCount == 1 ) ||
							(	nDigit == 2 && nCount == 1 ) ||
							(	nDigit == 3 && nCount == 2 ) ||
							(	nDigit == 4 && nCount == 2 ) ||
							(	nDigit == 5 && nCount == 3 ) ||
							(	nDigit == 6 && nCount == 3 ) ||
							(	nDigit == 7 && nCount == 4 ) ||
							(	nDigit == 8 && nCount == 4 ) 
					) {
						StringBuilder strTargetBuilder = new StringBuilder();
						// Only directions without any bridge yet are listed, so a node already
						// joined in every forced direction yields an empty string and the scan
						// goes on.
						if ( bNorth && getBridgeCountAtNode( X, Y, BridgeDirection.North ) == 0 )
							strTargetBuilder.append("n");
						if ( bSouth && getBridgeCountAtNode( X, Y, BridgeDirection.South ) == 0 )
							strTargetBuilder.append("s");
						if ( bEast && getBridgeCountAtNode( X, Y, BridgeDirection.East ) == 0 )
							strTargetBuilder.append("e");
						if ( bWest && getBridgeCountAtNode( X, Y, BridgeDirection.West ) == 0 )
							strTargetBuilder.append("w");
						strTarget = strTargetBuilder.toString();
						if ( strTarget.length() > 0 ) { // Bridge was added
							targetNode.setPoint(X, Y);

							// Found a value node, don't scan anymore
							Options.add( strTarget );
							return true; // Found a viable bridge.
						}
					}
				}
			}
		}

		return false; // There was no node on the grid that would require a fixed bridge.
	}


	/*
	* Retrieves the number of bridges that can be connected to the specified node.
	*/

	public int getBridgeAvailability(int column, int row) {
		// -1 marks a cell that is not a value node; otherwise the result is the bridges still
		// needed, negative if too many are laid.
		return ! _mainGrid[ row ][column].isValueNode() ? - 1 : _mainGrid [ row ] [column].getNodeValue() - getBridgeCountAtNode( column, row );
	}

	/*
	* Retrieves the number of bridges that can be connected to the specified node.
	*/

	public int getBridgeAvailability(Point nodeCoordinates) {
		return getBridgeAvailability(nodeCoordinates.column, nodeCoordinates.row);
	}

	/**
	 * Gets the valid combinations for the specified node position.
	 * 
	 */
	private int getViableCombinations(Point nodeCoordinates, Vector<String> validCombinations) {
		// Base our results on the remaining bridges needed to complete the source node.
		validCombinations.clear();
		int nRemaining = getBridgeAvailability( nodeCoordinates );
		if ( nRemaining > 0 ) {
			int nVariantCount = _combinations[ nRemaining - 1 ].length;

			for ( int nVariant = 0; nVariant < nVariantCount; ++nVariant ) {
				String strThisVariant = _combinations[ nRemaining - 1][nVariant];
				int nPlanCount = strThisVariant.length();
				boolean found = nPlanCount > 0;

				for ( int nDir = 0; nDir < nPlanCount; ++nDir ) {
					boolean isDouble = false;
					BridgeDirection compass = BridgeDirection.North;

					// Determine this direction
					switch ( strThisVariant.charAt(nDir) ) {
						case 'N':
							isDouble = true;
						case 'n':
							compass = BridgeDirection.North;
							break;

						case 'S':
							isDouble = true;
						case 's':
							compass = BridgeDirection.South;
							break;

						case 'E':
							isDouble = true;
						case 'e':
							compass = BridgeDirection.East;
							break;

						case 'W':
							isDouble = true;
						case 'w':
							compass = BridgeDirection.West;
							break;
					}

					Point ptTarget = new Point( 0, 0);
					// Uses the no-jump search, so a crossing bridge in the way hides the node
					// behind it and the combination is dropped.
					if ( ! getNextNode ( nodeCoordinates.column, nodeCoordinates.row, ptTarget, compass, false ) ) {
						found = false;
						break;
					} else {
						// The target must have room for this many bridges: 2 for an uppercase
						// letter, 1 for lowercase.
						if ( getBridgeAvailability( ptTarget ) < (isDouble ? 2 : 1 ) ) {
							found = false;
							break;
						}

						if ( ! canBuildBridge ( nodeCoordinates, ptTarget, false, false ) ) {
							// Bridge can't be built, because it's not allowed by the engine.						
							found = false;
							break;
						}

						// Builds one bridge, asks whether a second still fits, then removes the
						// first again, so the grid is unchanged afterwards; the second check fails
						// when the span has become a double or the route is otherwise blocked.
						if ( isDouble ) {
							canBuildBridge ( nodeCoordinates, ptTarget, true, false );
							boolean stillValid = canBuildBridge( nodeCoordinates, ptTarget, false, false );
							canDestroyBridge( nodeCoordinates, ptTarget, true, false );
							if ( ! stillValid ) {
								// A double bridge can't be completed once the single bridge is in place.
								found = false;
								break;
							}
						}
					}
				}

				if ( found ) 
					validCombinations.add( strThisVariant );
			}

			// Bridges are still needed but no combination is valid.
			if ( validCombinations.isEmpty() ) {
				// -1 means this node still needs bridges but no combination fits, so the present
				// grid cannot be completed; callers use it to backtrack.
				return - 1;
			}

		}

		return validCombinations.size();
	}

	/**
	 * Find the most viable moves that can be made against the specified grid.
	 * 
	 */
	private int findBestMove(Point targetNode, Vector<String> finalOptions, boolean ignoreInsolvableNodes ) {
		Vector<String> Options = new Vector<String>();
		int options;
		int gridRowSize = getGridRowSize();
		int gridColSize = getGridColumnSize();
		// 20 is above the largest row of _combinations (19 entries for four remaining), so any
		// real count beats it.
		int nBest = 20; // More than enough.
		Point ptSource = new Point(0, 0);

		for ( int Y = 0; Y < gridRowSize; ++Y ) {
			for ( int X = 0; X < gridColSize; ++X ) {
				if ( _mainGrid [ Y ] [X].isValueNode() ) {
					ptSource.setPoint( X, Y );

					options = getViableCombinations( ptSource, Options );
					// A single dead node ends the search with -1 unless insolvable nodes are being
					// ignored.
					if ( options < 0 && ! ignoreInsolvableNodes ) {
						return - 1;
					} else if ( options > 0 ) {// Valid combination was found 

						if ( options < nBest ) {
							targetNode.setPoint( X, Y );
							nBest = options;

							// Save the best options.
							finalOptions.clear();
							for ( String thisVariant : Options ) {
								finalOptions.add( thisVariant );
							}

							// A node with exactly one choice is forced, so scanning stops early.
							if ( nBest == 1 )
								return 1;
						}

					}
				}
			}
		}

		// 0 means no value node needs more bridges.
		return nBest < 20 ? nBest : 0;
	}

	/**
	 * Save current puzzle state, this is done through memory not UndoHistory.
	 * 
	 */
	private void savePuzzleState() {
		int gridRowSize = getGridRowSize();
		int gridColSize = getGridColumnSize();

		for ( int X = 0; X < gridRowSize; ++X ) {
			for ( int Y = 0; Y < gridColSize; ++Y ) {
				_saveGrid[ X ][Y] = _mainGrid[ X ][Y];
			}
		}

		hasSavedState = true;
	}

	/**
	 * Restores the current puzzle state from memory (not UndoHistory).
	 * 
	 */
	private void restorePuzzleState() {
		if ( hasSavedState ) {
			int gridRowSize = getGridRowSize();
			int gridColSize = getGridColumnSize();

			for ( int X = 0; X < gridRowSize; ++X ) {
				for ( int Y = 0; Y < gridColSize; ++Y ) {
					_mainGrid[ X ][Y] = _saveGrid[ X ][Y];
				}
			}

			hasSavedState = false;
		}
	}

	/**
	 * Converts the current class instance to a stream.
	 * 
	 */
	public void serializeToStream(OutputStream stream) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutput out = new ObjectOutputStream(bos); 

		// The written order of fields is the file format; deserializeFromStream reads them back in
		// the same order and version 3 adds the grid sizes.
		out.writeUTF(_serializationMagicId);
		out.writeInt(_serializationVersion);
		out.writeObject(_currentDifficulty);

		int gridRowSize = getGridRowSize();
		int gridColSize = getGridColumnSize();

		out.writeInt(gridRowSize);
		out.writeInt(gridColSize);
		for ( int x = 0; x < gridRowSize; ++x ) {
			for ( int y = 0; y < gridColSize; ++y ) {
				out.writeObject( _mainGrid[ x ] [ y] );
				out.writeObject( _originalGrid[ x ] [ y] );
				out.writeObject( _solutionGrid[ x ] [ y] );
			}
		}

		out.writeInt( _minMoveCount );
		out.writeInt( _moveCount );

		out.flush();
		// The whole record is built in memory first and only written to the stream once it is
		// complete.
		byte[] rawBytes = bos.toByteArray();
		out.close();
		bos.close();

		stream.write(rawBytes);
	}

	/**
	 * Converts the specified stream contents to the current class instance.
	 * 
	 */
	public boolean deserializeFromStream(InputStream stream) throws IOException {
		ObjectInput in = new ObjectInputStream(stream);

		try {
			hasChanged = true;

			if ( in.readUTF().equals(_serializationMagicId) ) {
				int version = in.readInt();

				if ( version > 0 ) {
					_currentDifficulty = (PuzzleDifficulty) in.readObject();
					int savedRowSize = 0;
					int savedColSize = 0;
					
					if ( version >= 3 ) {
						savedRowSize = in.readInt();
						savedColSize = in.readInt();
					}
					else {
						// Files before version 3 hold no sizes, so they are taken from the
						// difficulty; Hard and Advanced differ from the sizes createNewPuzzle
						// makes now, so such files fail the check below.
						switch ( _currentDifficulty ) {
							case Easy: {
								savedRowSize = savedColSize = 8;
								break;
							}
							case Normal: {
								savedRowSize = savedColSize = 10;
								break;
							}
							case Hard: {
								savedRowSize = savedColSize = 12;
								break;
							}
							case Advanced: {
								savedRowSize = savedColSize = 14;
								break;
							}	
						}
					}

					// A fresh puzzle is created first to allocate all grids at the right size; its
					// generated contents are then overwritten by the file.
					createNewPuzzle(_currentDifficulty);

					int gridRowSize = getGridRowSize();
					int gridColSize = getGridColumnSize();

					// A size mismatch returns false after the current puzzle has already been
					// replaced by a new random one.
					if ( gridRowSize != savedRowSize || gridColSize != savedColSize )
						return false;

					for ( int x = 0; x < savedRowSize; ++x ) {
						for ( int y = 0; y < savedColSize; ++y ) {
							_mainGrid[ x ] [ y] = (GridNode) in.readObject();
							_originalGrid[ x ] [ y] = (GridNode) in.readObject();
							_solutionGrid[ x ] [ y] = (GridNode) in.readObject();
						}
					}


					// Version 1 files have no move counts, so the counts set by createNewPuzzle
					// stay.
					if ( version >= 2 ) {
						_minMoveCount = in.readInt();
						_moveCount = in.readInt();
					}

					return true;
				}
			}
		} catch (ClassNotFoundException e) {
		} catch ( Exception e ) {
			e.printStackTrace();
			return false;
		} finally {
			// Closing the object stream also closes the stream passed in.
			in.close();
		}
		return false;
	}

}
