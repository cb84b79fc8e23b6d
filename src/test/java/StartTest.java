import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {

	@Test
	public void startShowsTheLanguageMenuAndExitEndsTheMidlet() throws Exception {
		final TextMenuCanvas screen = Phone.start();
		assertTrue(screen instanceof BattleScene);
		assertSame(screen, Phone.display().getCurrent());
		assertEquals(5, TextMenuCanvas.menuCount);
		assertEquals(" Select", TextMenuCanvas.softKeys[0].getLabel());
		assertEquals("Exit ", TextMenuCanvas.softKeys[1].getLabel());

		Phone.press(Phone.gameKey(Canvas.DOWN));
		assertEquals(1, TextMenuCanvas.menuSelection);
		assertEquals(" Choisir", TextMenuCanvas.softKeys[0].getLabel());

		Phone.press(Phone.RIGHT_SOFT_KEY);
		Phone.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !screen.running;
			}
		});
		assertEquals(-9, TextMenuCanvas.state);
	}
}
