package com.lanvato.games.framework.basic;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.lanvato.games.framework.FileIO;
import com.lanvato.games.framework.Game;
import com.lanvato.games.framework.Graphics;
import com.lanvato.games.framework.Input;
import com.lanvato.games.framework.Screen;

/**
 * The activity that is the game: a full-screen view showing the frame buffer, the game loop that
 * runs the current screen, touch input and file access.
 * 
 * refreshAds() is a plain stand-in for the ad service, which is not rebuilt here: it does nothing,
 * and the placeholder banner that SplashScreen draws into the background stays.
 */
public abstract class AndroidGame extends Activity implements Game {
	AndroidFastRenderView renderView;
	Graphics graphics;
	Input input;
	FileIO fileIO;
	Screen screen;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, so the window is set up first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// The screens choose their art by width: 320x480 below 480 pixels, else 480x800.
		boolean lowResolution = getResources().getDisplayMetrics().widthPixels < 480;
		// A 720-pixel-wide display gets a 480x800 frame buffer; a 240-pixel-wide one gets 320x480.
		Bitmap frameBuffer = Bitmap.createBitmap(lowResolution ? 320 : 480,
				lowResolution ? 480 : 800, Bitmap.Config.ARGB_8888);

		renderView = new AndroidFastRenderView(this, frameBuffer);
		graphics = new AndroidPixmapBuilder(getAssets(), frameBuffer);
		// Touches on the view are scaled into frame-buffer pixels using these sizes.
		input = new AndroidInput(renderView, frameBuffer.getWidth(), frameBuffer.getHeight());
		fileIO = new AndroidFileIO(getAssets(), this);
		// The start screen is not resumed here; onResume does that.
		screen = getStartScreen();
		setContentView(renderView);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The screen resumes before the loop thread starts, so the first update finds it ready.
		screen.resume();
		renderView.resume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The loop is stopped and joined first, so no update or present runs while the screen
		// pauses.
		renderView.pause();
		screen.pause();
	}

	public Input getInput() {
		return input;
	}

	public FileIO getFileIO() {
		return fileIO;
	}

	public Graphics getGraphics() {
		return graphics;
	}

	/**
	 * The old screen is paused and disposed before the new one resumes. The loop reads the current
	 * screen on every call, so the next frame runs the new one.
	 */
	public void setScreen(Screen screen) {
		this.screen.pause();
		this.screen.dispose();
		screen.resume();
		this.screen = screen;
	}

	public Screen getCurrentScreen() {
		return screen;
	}

	public abstract Screen getStartScreen();

	/**
	 * Stand-in for the ad service: there is no ad to fetch, the placeholder banner stays.
	 */
	public void refreshAds() {
	}
}
