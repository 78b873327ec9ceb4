package com.lanvato.games.framework;

/**
 * What a screen reaches of the game it runs in: its graphics, touch input, files, and the switch
 * to another screen.
 */
public interface Game {
	/**
	 * Touch coordinates from here and sizes from getGraphics() are in the same frame-buffer
	 * pixels.
	 */
	public Input getInput();

	public FileIO getFileIO();

	public Graphics getGraphics();

	/**
	 * Pauses and disposes the current screen, then resumes the new one.
	 */
	public void setScreen(Screen screen);
}
