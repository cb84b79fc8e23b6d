import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs TenchuMidlet in MicroEmulator without a window, as the phone starts it,
 * and hands it keys and paints as the phone does.
 */
final class Phone {

	static final int LEFT_SOFT_KEY = -6;
	static final int RIGHT_SOFT_KEY = -7;

	/** Starts the MIDlet and waits for the language menu. */
	static TextMenuCanvas start() throws Exception {
		Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "TenchuMidlet"});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return TextMenuCanvas.state == -2 && TextMenuCanvas.nextState == -1
						&& display().getCurrent() == TenchuMidlet.gameScreen;
			}
		});
		return TenchuMidlet.gameScreen;
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static int gameKey(int gameAction) {
		return TenchuMidlet.gameScreen.getKeyCode(gameAction);
	}

	/** Presses and releases a key, each held over a few frames of the game loop. */
	static void press(int keyCode) throws InterruptedException {
		display().keyPressed(keyCode);
		Thread.sleep(300);
		display().keyReleased(keyCode);
		Thread.sleep(300);
	}

	/** Waits until the game loop has entered the state. */
	static void waitForState(final int wanted) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return TextMenuCanvas.state == wanted && TextMenuCanvas.nextState == -1;
			}
		});
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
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
}
