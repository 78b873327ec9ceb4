/*
 * Draws through a Canvas onto one Bitmap and hands that same bitmap out as a Pixmap, so the Pixmap
 * shows every draw. The package constructor wraps the game's frame buffer. The public constructors
 * make either a mutable copy of a region of another pixmap or a blank screen-sized picture.
 * Pictures loaded from assets are decoded as ARGB_8888. Lines and text share one anti-aliased
 * Paint, and its colour, size and alignment are set on each call.
 */
package com.lanvato.games.framework.basic;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.lanvato.games.framework.Game;
import com.lanvato.games.framework.Graphics;
import com.lanvato.games.framework.Pixmap;

import java.io.IOException;
import java.io.InputStream;

/**
 * Draws onto a Bitmap of its own: the game's frame buffer, a copy of a region of another pixmap,
 * or a blank picture the size of the screen.
 */
public class AndroidPixmapBuilder implements Graphics {
	final AssetManager assets;
	final Bitmap bitmap;
	final Canvas canvas;
	final AndroidPixmap pixmap;
	/**
	 * Shared by drawLine and drawText, so each call sets the colour it needs rather than relying
	 * on the previous one.
	 */
	final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Kept and reset on each scaled draw rather than allocated per call.
	 */
	final Rect srcRect = new Rect();
	final Rect dstRect = new Rect();

	AndroidPixmapBuilder(AssetManager assets, Bitmap bitmap) {
		this.assets = assets;
		this.bitmap = bitmap;
		this.canvas = new Canvas(bitmap);
		// Wraps the same bitmap, so getPixmap shows what has been drawn so far without a copy.
		this.pixmap = new AndroidPixmap(bitmap);
	}

	/** Copies the region of the source, which may then be disposed. */
	public AndroidPixmapBuilder(Pixmap source, int x, int y, int width, int height) {
		// A Canvas needs a mutable bitmap, and a region taken with createBitmap may be immutable
		// and may share pixels with the source. The region is therefore copied as a mutable
		// ARGB_8888 bitmap, and the copy no longer depends on the source.
		this(null, Bitmap.createBitmap(((AndroidPixmap) source).bitmap, x, y, width, height)
				.copy(Bitmap.Config.ARGB_8888, true));
	}

	/** A blank picture the size of the game's screen. */
	public AndroidPixmapBuilder(Game game) {
		// The game must be an Activity, because its assets are taken from it. The size comes from
		// the game's graphics, which is the frame buffer, for example 320x480 on a narrow display.
		this(((Activity) game).getAssets(), Bitmap.createBitmap(game.getGraphics().getWidth(),
				game.getGraphics().getHeight(), Bitmap.Config.ARGB_8888));
	}

	public Pixmap getPixmap() {
		return pixmap;
	}

	public Pixmap newPixmap(String fileName, PixmapFormat format) {
		return newPixmap(assets, fileName, format);
	}

	public Pixmap newPixmap(AssetManager assets, String fileName, PixmapFormat format) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		// try-with-resources closes the asset stream after decoding or on failure.
		try (InputStream in = assets.open(fileName)) {
			Bitmap loaded = BitmapFactory.decodeStream(in, null, options);
			// decodeStream gives null for data it cannot decode. That case and a missing asset
			// both become unchecked exceptions, so callers need no throws clause.
			if (loaded == null)
				throw new RuntimeException("Couldn't decode '" + fileName + "'");
			return new AndroidPixmap(loaded);
		} catch (IOException e) {
			throw new RuntimeException("Couldn't load '" + fileName + "'", e);
		}
	}

	public void drawPixmap(Pixmap pixmap, int x, int y) {
		canvas.drawBitmap(((AndroidPixmap) pixmap).bitmap, x, y, null);
	}

	/** Draws the whole pixmap scaled into the region. */
	public void drawPixmap(Pixmap pixmap, int x, int y, int width, int height) {
		dstRect.set(x, y, x + width, y + height);
		// A null source rectangle takes the whole bitmap and stretches it to fill dstRect.
		canvas.drawBitmap(((AndroidPixmap) pixmap).bitmap, null, dstRect, null);
	}

	public void drawPixmap(Pixmap pixmap, int x, int y, int width, int height, int srcX, int srcY,
			int srcWidth, int srcHeight) {
		// Android Rects take right and bottom edges, so the sizes are added: srcX 10 with srcWidth
		// 32 gives right 42.
		srcRect.set(srcX, srcY, srcX + srcWidth, srcY + srcHeight);
		dstRect.set(x, y, x + width, y + height);
		canvas.drawBitmap(((AndroidPixmap) pixmap).bitmap, srcRect, dstRect, null);
	}

	public void drawLine(int x1, int y1, int x2, int y2, int colour) {
		paint.setColor(colour);
		canvas.drawLine(x1, y1, x2, y2, paint);
	}

	public void drawTextLeft(String text, int y, float size, int colour) {
		drawText(text, 0, y, size, colour, Paint.Align.LEFT);
	}

	public void drawTextRight(String text, int y, float size, int colour) {
		// With right alignment the text ends at x = getWidth(), for example 480, which puts it
		// against the right edge.
		drawText(text, getWidth(), y, size, colour, Paint.Align.RIGHT);
	}

	public void drawTextCentre(String text, int y, float size, int colour) {
		// Centre alignment at x = width / 2, for example 240 on a 480-wide frame, centres the text
		// on the picture.
		drawText(text, getWidth() / 2, y, size, colour, Paint.Align.CENTER);
	}

	void drawText(String text, int x, int y, float size, int colour, Paint.Align align) {
		paint.setColor(colour);
		paint.setTextSize(size);
		paint.setTextAlign(align);
		canvas.drawText(text, x, y, paint);
	}

	public int getWidth() {
		return bitmap.getWidth();
	}

	public int getHeight() {
		return bitmap.getHeight();
	}
}
