/*
 * Exercises the shared BridgesEngine on newly created puzzles. It checks that asking for a
 * tactical move leaves the move count alone, that a solved puzzle's node list includes bridges,
 * and that undo and undoToMarker take back a completion. The first two tests repeat over 50 Hard
 * puzzles. buildTheSolution lays each solution bridge through buildBridge, as a player would.
 */
package com.lanvato.bridges.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BridgesEngineTest {
	/**
	 * getInstance() gives one engine shared by all tests, so each test creates a new puzzle before
	 * using it.
	 */
	final BridgesEngine engine = BridgesEngine.getInstance();

	@Test
	public void hintsLeaveTheMoveCountAsItWas() {
		Point source = new Point(0, 0);
		Point target = new Point(0, 0);
		for (int puzzle = 0; puzzle < 50; puzzle++) {
			engine.createNewPuzzle(PuzzleDifficulty.Hard);
			int built = 0;
			// findTacticalMove fills source and target in place. The move count must equal the
			// bridges built so far, so the search adds no moves. The loop ends on completion, when
			// no move is found, or on a move that cannot be built.
			while (!engine.isPuzzleCompleted() && engine.findTacticalMove(source, target)) {
				assertEquals(built, engine.getCurrentMoveCount());
				if (!engine.canBuildBridge(source, target))
					break;
				engine.buildBridge(source, target);
				built++;
			}
		}
	}

	@Test
	public void solvingListsTheBridgesItLaid() {
		for (int puzzle = 0; puzzle < 50; puzzle++) {
			engine.createNewPuzzle(PuzzleDifficulty.Hard);
			// The first call is made before solve() and its result dropped; only the list after a
			// successful solve must contain a bridge.
			engine.getPuzzleNodeLocations();
			if (engine.solve())
				assertTrue(engine.getPuzzleNodeLocations().stream().anyMatch(info -> info.nodeType.isBridge()));
		}
	}

	@Test
	public void undoingTheLastBridgeOrToAMarkerTakesBackTheCompletion() {
		engine.createNewPuzzle(PuzzleDifficulty.Easy);
		buildTheSolution();
		assertTrue(engine.isPuzzleCompleted());
		engine.undo();
		assertFalse(engine.isPuzzleCompleted());

		engine.createNewPuzzle(PuzzleDifficulty.Easy);
		// The marker is set on the fresh puzzle, so undoToMarker takes back every bridge built
		// after it.
		engine.setUndoMarker();
		buildTheSolution();
		assertTrue(engine.isPuzzleCompleted());
		engine.undoToMarker();
		assertFalse(engine.isPuzzleCompleted());
	}

	/** Builds each bridge of the solution as a player would, from its west or north island. */
	void buildTheSolution() {
		Point target = new Point(0, 0);
		for (int row = 0; row < engine.getGridRowSize(); row++) {
			for (int column = 0; column < engine.getGridColumnSize(); column++) {
				if (!engine.isValueNodeAtPosition(column, row))
					continue;
				Point source = new Point(column, row);
				for (Point way : new Point[] { new Point(column + 1, row), new Point(column, row + 1) }) {
					// Skips neighbours outside the grid, neighbours that are not bridges, and
					// bridges whose direction does not match the step: horizontal only to the
					// east, vertical only to the south.
					if (!engine.checkBoundsNoException(way) || !engine.getSolutionNode(way).isBridge()
							|| engine.getSolutionNode(way).isHorizontalBridge() != (way.row == row))
						continue;
					// getNextNode writes into target the island reached from source through that
					// neighbour.
					engine.getNextNode(source, way, target);
					// A double bridge takes two builds, a single one takes one.
					for (int i = engine.getSolutionNode(way).isDoubleBridge() ? 2 : 1; i > 0; i--)
						engine.buildBridge(source, target);
				}
			}
		}
	}
}
