package com.lanvato.games.framework.basic;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The game loop: a thread that updates and presents the current screen, then shows the frame
 * buffer scaled to the view, at most 60 times a second.
 */
public class AndroidFastRenderView extends SurfaceView implements Runnable {
	/**
	 * About 16.7 ms a frame: 1000000000 / 60 = 16666666 ns.
	 */
	static final long FRAME_NANOS = 1000000000L / 60;

	final AndroidGame game;
	final Bitmap frameBuffer;
	final SurfaceHolder holder;
	final Rect dstRect = new Rect();
	Thread renderThread = null;
	/**
	 * volatile because pause() clears it on a different thread from the loop that reads it.
	 */
	volatile boolean running = false;

	public AndroidFastRenderView(AndroidGame game, Bitmap frameBuffer) {
		super(game);
		this.game = game;
		this.frameBuffer = frameBuffer;
		this.holder = getHolder();
	}

	public void resume() {
		running = true;
		renderThread = new Thread(this);
		renderThread.start();
	}

	public void run() {
		long startTime = System.nanoTime();
		while (running) {
			// The first frame measures from the start of run(); later frames cover the whole
			// previous pass, sleep included.
			float deltaTime = (System.nanoTime() - startTime) / 1000000000.0f;
			startTime = System.nanoTime();

			game.getCurrentScreen().update(deltaTime);
			game.getCurrentScreen().present(deltaTime);

			// Without a surface there is no canvas, and only the showing is skipped.
			Canvas canvas = holder.lockCanvas();
			if (canvas != null) {
				canvas.getClipBounds(dstRect);
				canvas.drawBitmap(frameBuffer, null, dstRect, null);
				holder.unlockCanvasAndPost(canvas);
			}

			long rest = FRAME_NANOS - (System.nanoTime() - startTime);
			if (rest > 0) {
				try {
					// Splits the rest into millis and leftover nanos: 5300000 ns sleeps 5 ms and
					// 300000 ns.
					Thread.sleep(rest / 1000000, (int) (rest % 1000000));
				} catch (InterruptedException e) {
				}
			}
		}
	}

	public void pause() {
		running = false;
		// Keeps joining through interrupts, so pause() returns only after the loop thread has
		// ended.
		while (true) {
			try {
				renderThread.join();
				return;
			} catch (InterruptedException e) {
			}
		}
	}
}
