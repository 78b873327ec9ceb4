package com.lanvato.games.framework;

import android.view.Menu;
import android.view.MenuItem;

/**
 * One screen of the game; the game loop calls update and then present on the current screen.
 */
public abstract class Screen {
	/**
	 * The game this screen runs in, which gives it graphics, input, files and the screen switch.
	 */
	protected final Game game;

	public Screen(Game game) {
		this.game = game;
	}

	public abstract void update(float deltaTime);

	public abstract void present(float deltaTime);

	public abstract void pause();

	public abstract void resume();

	public abstract void dispose();

	/**
	 * A screen that does not override this shows no options menu.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		return false;
	}

	/**
	 * Returns whether the item was handled; by default no item is handled.
	 */
	public boolean onMenuOptionSelected(MenuItem item) {
		return false;
	}
}
