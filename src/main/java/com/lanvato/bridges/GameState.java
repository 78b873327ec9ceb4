/*
 * Phases a puzzle session moves through, from loading to hint generation.
 */
package com.lanvato.bridges;

public enum GameState {
	Loading,
	Running,
	Reset,
	New,
	Paused,
	Undo,
	Solve,
	Complete,
	GeneratingHint
}
