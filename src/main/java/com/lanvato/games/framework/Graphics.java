package com.lanvato.games.framework;

import android.content.res.AssetManager;

/**
 * Drawing onto a picture the size of the game's frame buffer or of a pixmap being built.
 */
public interface Graphics {
	/**
	 * The only format; pictures are decoded as 32-bit ARGB.
	 */
	public static enum PixmapFormat {
		ARGB8888
	}

	/** Loads a picture from the app's own assets. */
	public Pixmap newPixmap(String fileName, PixmapFormat format);

	/** Loads a picture from the given assets, such as an installed scheme pack's. */
	public Pixmap newPixmap(AssetManager assets, String fileName, PixmapFormat format);

	/**
	 * Draws unscaled, with the top-left corner at x, y.
	 */
	public void drawPixmap(Pixmap pixmap, int x, int y);

	/** Draws the source region of the pixmap scaled into the destination region. */
	public void drawPixmap(Pixmap pixmap, int x, int y, int width, int height, int srcX, int srcY,
			int srcWidth, int srcHeight);

	/**
	 * Colours are ARGB ints, as getPixelColour returns them.
	 */
	public void drawLine(int x1, int y1, int x2, int y2, int colour);

	/** Draws the text against the left edge, with its baseline at y. */
	public void drawTextLeft(String text, int y, float size, int colour);

	/** Draws the text against the right edge, with its baseline at y. */
	public void drawTextRight(String text, int y, float size, int colour);

	/** Draws the text centred on the width, with its baseline at y. */
	public void drawTextCentre(String text, int y, float size, int colour);

	/**
	 * The size of the picture drawn on, in pixels. Centred and right-aligned text are placed
	 * against this width.
	 */
	public int getWidth();

	public int getHeight();
}
