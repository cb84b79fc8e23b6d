/*
 * Fire on the language menu opens the battle view with About, Exit and the looping tune. The left
 * key goes to the about screen and back, and the right key ends the MIDlet.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class BattleTest {

	@Test
	public void battleViewOpensAboutAndBackAndExits() throws Exception {
		final TextMenuCanvas screen = Phone.start();
		Phone.press(Phone.gameKey(Canvas.FIRE));
		Phone.waitForState(0);
		assertEquals("About", TextMenuCanvas.softKeys[0].getLabel());
		assertEquals("Exit", TextMenuCanvas.softKeys[1].getLabel());
		assertEquals(0, TextMenuCanvas.playingTrack);
		assertTrue(TextMenuCanvas.playingLoop);

		Phone.press(Phone.LEFT_SOFT_KEY);
		Phone.waitForState(-3);
		assertEquals("Back", TextMenuCanvas.softKeys[0].getLabel());

		Phone.press(Phone.LEFT_SOFT_KEY);
		Phone.waitForState(0);
		assertEquals("About", TextMenuCanvas.softKeys[0].getLabel());
		assertTrue(TextMenuCanvas.soundStarted);

		Phone.press(Phone.RIGHT_SOFT_KEY);
		Phone.waitFor(() -> !screen.running);
	}
}
