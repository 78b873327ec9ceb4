package com.lanvato.bridges.engine;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BridgesEngineTest {
	final BridgesEngine engine = BridgesEngine.getInstance();

	@Test
	public void hintsLeaveTheMoveCountAsItWas() {
		Point source = new Point(0, 0);
		Point target = new Point(0, 0);
		for (int puzzle = 0; puzzle < 50; puzzle++) {
			engine.createNewPuzzle(PuzzleDifficulty.Hard);
			int built = 0;
			while (!engine.isPuzzleCompleted() && engine.findTacticalMove(source, target)) {
				assertEquals(built, engine.getCurrentMoveCount());
				if (!engine.canBuildBridge(source, target))
					break;
				engine.buildBridge(source, target);
				built++;
			}
		}
	}
}
