import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Test helper: runs the game in MicroEmulator, headless, in this JVM (one game a JVM), and
 * presses its keys the way the phone does.
 */
public final class Emulator {
	static Donald midlet;
	static Renderer canvas;

	static Donald start() {
		return start("Donald.jad");
	}

	/**
	 * Starts the game with the given JAD, skips the intro and waits for the main menu.
	 */
	static synchronized Donald start(String jad) {
		if (midlet == null) {
			Headless.main(new String[] { "--device", "org/microemu/device/large/device.xml", "--appclassloader", "system", "--propertiesjad", jad, "Donald" });
			midlet = (Donald) GameMIDlet.getInstance();
			canvas = (Renderer) midlet.softkeys;
			for (int i = 0; i < 400 && Renderer.getDisplayState() != 0; i++) {
				if (i % 10 == 9) press(Canvas.KEY_NUM0);
				sleep(25);
			}
			// a few frames for the menu to be built
			sleep(300);
		}
		return midlet;
	}

	/** Presses and releases a key on the event thread, then lets a few frames pass. */
	static void press(final int key) {
		serially(() -> canvas.keyPressed(key));
		sleep(60);
		serially(() -> canvas.keyReleased(key));
		sleep(200);
	}

	/** Runs the task on the event thread, where frames, keys and painting run, and waits for it. */
	static void serially(Runnable task) {
		final boolean[] done = new boolean[1];
		Display.getDisplay(midlet).callSerially(() -> {
			task.run();
			done[0] = true;
		});
		for (int i = 0; i < 400 && !done[0]; i++)
			sleep(5);
	}

	/** Waits up to ten seconds for the display state, then for the frame that shows it. */
	static boolean waitForDisplay(int state) {
		for (int i = 0; i < 400 && Renderer.getDisplayState() != state; i++)
			sleep(25);
		serially(() -> {});
		return Renderer.getDisplayState() == state;
	}

	/** What the screen shows now. */
	static int[] screen() {
		Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
		serially(() -> canvas.paint(image.getGraphics()));
		int[] rgb = new int[image.getWidth() * image.getHeight()];
		image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		return rgb;
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
