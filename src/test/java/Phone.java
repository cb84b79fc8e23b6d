import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs TenchuMidlet in MicroEmulator without a window, as the phone starts it,
 * and hands it keys and paints as the phone does.
 */
final class Phone {

	/**
	 * The key codes the emulator gives the left and right soft keys.
	 */
	static final int LEFT_SOFT_KEY = -6;
	static final int RIGHT_SOFT_KEY = -7;

	/** Starts the MIDlet with the emulator's options and waits for the language menu. */
	static TextMenuCanvas start(String... options) throws Exception {
		// Two more slots: the class loader flag goes first and the MIDlet class last.
		String[] args = new String[options.length + 2];
		args[0] = "--usesystemclassloader";
		System.arraycopy(options, 0, args, 1, options.length);
		args[args.length - 1] = "TenchuMidlet";
		Headless.main(args);
		// State -2 with no state pending, on the game screen, is the language menu ready for keys.
		waitFor(() -> TextMenuCanvas.state == -2 && TextMenuCanvas.nextState == -1
			&& display().getCurrent() == TenchuMidlet.gameScreen);
		return TenchuMidlet.gameScreen;
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static int gameKey(int gameAction) {
		return TenchuMidlet.gameScreen.getKeyCode(gameAction);
	}

	/** Presses and releases a key, each held over a few frames of the game loop. */
	static void press(int keyCode) throws Exception {
		keyPressed(keyCode);
		Thread.sleep(300);
		keyReleased(keyCode);
		Thread.sleep(300);
	}

	static void keyPressed(int keyCode) throws Exception {
		display().keyPressed(keyCode);
		flush();
	}

	static void keyReleased(int keyCode) throws Exception {
		display().keyReleased(keyCode);
		flush();
	}

	/** Waits until the phone's event queue has delivered what came before. */
	static void flush() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		TenchuMidlet.display.callSerially(done::countDown);
		done.await(5, TimeUnit.SECONDS);
	}

	/** Waits until the game loop has entered the state. */
	static void waitForState(int wanted) throws Exception {
		waitFor(() -> TextMenuCanvas.state == wanted && TextMenuCanvas.nextState == -1);
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Up to 100 tries 50 ms apart, about five seconds, then a last check that throws.
		for (int i = 0; i < 100 && !condition.call(); i++) {
			Thread.sleep(50);
		}
		if (!condition.call()) {
			throw new AssertionError("timed out");
		}
	}

	/** Paints the current screen into an image as the phone's display does. */
	static Image paint() {
		Image image = Image.createImage(TenchuMidlet.gameScreen.getWidth(), TenchuMidlet.gameScreen.getHeight());
		display().paint(image.getGraphics());
		return image;
	}

	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// The mask drops the alpha byte so colours compare as 0xRRGGBB.
		return rgb[0] & 0xFFFFFF;
	}

	/** Counts the pixels in a rectangle that are of the colour. */
	static int count(Image image, int x0, int y0, int x1, int y1, int colour) {
		int n = 0;
		for (int y = y0; y < y1; y++) {
			for (int x = x0; x < x1; x++) {
				n += pixel(image, x, y) == colour ? 1 : 0;
			}
		}
		return n;
	}

	/** Reads a private field of the canvas framework. */
	static Object field(Object canvas, String name) throws Exception {
		// Only fields declared in TextMenuCanvas itself are found, not those of BattleScene.
		Field field = TextMenuCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(canvas);
	}
}
