package com.lanvato.bridges;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanvato.bridges.engine.BridgesEngine;
import com.lanvato.games.framework.Pixmap;
import com.lanvato.games.framework.basic.AndroidPixmapBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * The start (mvn -Pstart test): does the host's part that Android plays on a phone. It starts
 * BridgesGame through its real lifecycle under Robolectric, keeps the main looper turning while
 * the splash gives way to the main screen, then writes the game's frame buffer to
 * target/bridges-screen.png and prints the puzzle.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		// setup() takes the activity through create, start and resume, and resuming starts the
		// loop thread.
		ActivityController<BridgesGame> controller = Robolectric.buildActivity(BridgesGame.class).setup();
		BridgesGame game = controller.get();
		long end = System.currentTimeMillis() + 6000;
		// Six seconds of real time, with the main looper idled every 50 ms, give the splash time
		// to hand over.
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// Pausing joins the loop thread, so the frame buffer is no longer being drawn while it is
		// read.
		controller.pause();

		Pixmap frame = ((AndroidPixmapBuilder) game.getGraphics()).getPixmap();
		BufferedImage image = new BufferedImage(frame.getWidth(), frame.getHeight(), BufferedImage.TYPE_INT_ARGB);
		// Both sides use ARGB ints, so each pixel is copied unchanged.
		for (int y = 0; y < frame.getHeight(); y++)
			for (int x = 0; x < frame.getWidth(); x++)
				image.setRGB(x, y, frame.getPixelColour(x, y));
		// The path is relative to the working directory.
		File picture = new File("target/bridges-screen.png");
		ImageIO.write(image, "png", picture);

		System.out.println(BridgesEngine.getInstance());
		System.out.println("Screen written to " + picture.getAbsolutePath());
		controller.stop().destroy();
	}
}
