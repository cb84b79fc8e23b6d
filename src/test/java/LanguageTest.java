/*
 * Moving down once and selecting loads the second language's table of 150 strings, in French,
 * whose last entry is empty.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class LanguageTest {

	@Test
	public void selectLoadsTheChosenLanguagesStrings() throws Exception {
		Phone.start();
		Phone.press(Phone.gameKey(Canvas.DOWN));
		Phone.press(Phone.LEFT_SOFT_KEY);
		Phone.waitForState(0);
		assertEquals(150, TextMenuCanvas.strings.length);
		assertEquals("Retour", TextMenuCanvas.strings[101]);
		assertEquals("Crédits", TextMenuCanvas.strings[105]);
		assertEquals("", TextMenuCanvas.strings[149]);
	}
}
