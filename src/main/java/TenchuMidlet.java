import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point — creates the BattleScene canvas on startup.
 */
public final class TenchuMidlet extends MIDlet {

	/** Active game canvas (BattleScene). */
	public static TextMenuCanvas gameScreen;

	/** Device display handle. */
	public static Display display;

	/**
	 * Constructs the MIDlet and acquires the display.
	 */
	public TenchuMidlet() {
		display = Display.getDisplay(this);
	}

	/**
	 * Called when the app is started or resumed. Creates BattleScene on first launch.
	 */
	public final void startApp() {
		// startApp also runs on each resume; only the first call builds the canvas and starts its
		// thread.
		if (gameScreen == null) {
			gameScreen = new BattleScene(this);
			display.setCurrent(gameScreen);
			gameScreen.startThread();
			return;
		}
		if (gameScreen != null) {
			display.setCurrent(gameScreen);
		}
	}

	/**
	 * Called when the app is paused.
	 */
	public final void pauseApp() {}

	/**
	 * Called when the app is destroyed.
	 */
	public final void destroyApp(boolean unconditional) {}
}
