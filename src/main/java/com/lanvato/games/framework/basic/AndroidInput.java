/*
 * Keeps a single touch as shared state. onTouch writes the scaled position and drag source on the
 * UI thread, and the synchronized getters let the game thread read a consistent set. Every pointer
 * index gives back that same one touch.
 */
package com.lanvato.games.framework.basic;

import android.view.MotionEvent;
import android.view.View;

import com.lanvato.games.framework.Input;

/**
 * Single touch on the view, scaled to frame-buffer coordinates. Touches arrive on the UI thread
 * and are read on the game thread.
 */
public class AndroidInput implements Input, View.OnTouchListener {
	final int frameWidth;
	final int frameHeight;
	boolean touchDown = false;
	int touchX = -1;
	int touchY = -1;
	int dragSourceX = -1;
	int dragSourceY = -1;

	public AndroidInput(View view, int frameWidth, int frameHeight) {
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
		view.setOnTouchListener(this);
	}

	public synchronized boolean onTouch(View v, MotionEvent event) {
		// Scales view pixels to frame-buffer pixels. On a 640-wide view with a 320-wide frame
		// buffer, x 200 becomes 200*320/640 = 100, truncated toward zero.
		touchX = (int) (event.getX() * frameWidth / v.getWidth());
		touchY = (int) (event.getY() * frameHeight / v.getHeight());

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			touchDown = true;
			dragSourceX = touchX;
			dragSourceY = touchY;
			break;
		// Up and cancel clear the flag and the drag source but leave touchX and touchY at the last
		// position, so getTouchX still reports where the finger lifted.
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			reset();
			break;
		}
		// Returning true consumes the event, so the view keeps delivering the moves and the up of
		// this gesture.
		return true;
	}

	public synchronized boolean isTouchDown(int pointer) {
		return touchDown;
	}

	public synchronized int getTouchX(int pointer) {
		return touchX;
	}

	public synchronized int getTouchY(int pointer) {
		return touchY;
	}

	public synchronized int getTouchDragSourceX(int pointer) {
		return dragSourceX;
	}

	public synchronized int getTouchDragSourceY(int pointer) {
		return dragSourceY;
	}

	public synchronized void reset() {
		touchDown = false;
		dragSourceX = -1;
		dragSourceY = -1;
	}
}
