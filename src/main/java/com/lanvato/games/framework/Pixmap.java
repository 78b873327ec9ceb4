package com.lanvato.games.framework;

/**
 * A picture in memory.
 */
public interface Pixmap {
	/**
	 * Sizes in pixels; getPixelColour needs x below the width and y below the height.
	 */
	public int getWidth();

	public int getHeight();

	/** Frees the picture; it is not drawn afterwards. */
	public void dispose();

	/** The ARGB colour of one pixel. */
	public int getPixelColour(int x, int y);
}
