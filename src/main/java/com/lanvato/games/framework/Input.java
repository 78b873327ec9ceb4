package com.lanvato.games.framework;

/**
 * Touch input in frame-buffer coordinates.
 */
public interface Input {
	public boolean isTouchDown(int pointer);

	/** Where the touch is now, or was last. */
	public int getTouchX(int pointer);

	/**
	 * Kept after the touch lifts, so the release point stays readable.
	 */
	public int getTouchY(int pointer);

	/** Where the current touch went down, -1 while no touch is down. */
	public int getTouchDragSourceX(int pointer);

	public int getTouchDragSourceY(int pointer);

	/** Forgets the current touch until the next one goes down. */
	public void reset();
}
