/*
 * Wraps a Bitmap as a Pixmap and passes size and pixel reads through to it. dispose recycles the
 * bitmap, so it must not be drawn or read afterwards.
 */
package com.lanvato.games.framework.basic;

import android.graphics.Bitmap;

import com.lanvato.games.framework.Pixmap;

/**
 * A picture held in a Bitmap.
 */
public class AndroidPixmap implements Pixmap {
	final Bitmap bitmap;

	public AndroidPixmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public int getWidth() {
		return bitmap.getWidth();
	}

	public int getHeight() {
		return bitmap.getHeight();
	}

	public void dispose() {
		bitmap.recycle();
	}

	public int getPixelColour(int x, int y) {
		// Gives a packed ARGB int; x and y must lie inside the bitmap.
		return bitmap.getPixel(x, y);
	}
}
