/*
 * On a 320x400 screen the language menu has five entries, with the chosen one drawn in white and
 * balanced about x 160. The soft-key labels carry a space on their inner side. Down moves the
 * selection and relabels Select in that language, and the right key ends the MIDlet in state -9.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {

	@Test
	public void startShowsTheLanguageMenuAndExitEndsTheMidlet() throws Exception {
		TextMenuCanvas screen = Phone.start("--resizableDevice", "320", "400");
		assertTrue(screen instanceof BattleScene);
		assertEquals(5, TextMenuCanvas.menuCount);
		// the chosen language, in white, is centred on the screen
		Image menu = Phone.paint();
		int left = Phone.count(menu, 0, 0, 160, TextMenuCanvas.gameHeight, 0xFFFFFF);
		int right = Phone.count(menu, 160, 0, 320, TextMenuCanvas.gameHeight, 0xFFFFFF);
		// The halves must differ by less than a quarter of the left count.
		assertTrue(left > 0 && Math.abs(left - right) < left / 4);
		assertEquals(" Select", TextMenuCanvas.softKeys[0].getLabel());
		assertEquals("Exit ", TextMenuCanvas.softKeys[1].getLabel());

		Phone.press(Phone.gameKey(Canvas.DOWN));
		assertEquals(1, TextMenuCanvas.menuSelection);
		assertEquals(" Choisir", TextMenuCanvas.softKeys[0].getLabel());

		Phone.press(Phone.RIGHT_SOFT_KEY);
		Phone.waitFor(() -> !screen.running);
		assertEquals(-9, TextMenuCanvas.state);
	}
}
