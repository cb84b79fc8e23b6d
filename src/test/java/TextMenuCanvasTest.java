/*
 * Starts one shared screen before all tests, in English, in the battle view. Tests that call
 * canvas methods directly first park the game loop with hideNotify and wait until a thread sits in
 * waitWhilePaused, so the loop cannot race them. Tests that need the loop running call resume.
 * Since test order is not fixed, each test parks or resumes for itself, and tests that change
 * shared static state restore it. Private layout fields are read by reflection.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * The canvas framework's jobs, in English on a phone with a resizable 176x220 screen.
 * Tests that drive the canvas alone park the game loop first, as the phone's hideNotify does.
 */
public class TextMenuCanvasTest {

	static TextMenuCanvas screen;

	@BeforeClass
	public static void start() throws Exception {
		screen = Phone.start("--resizableDevice", "176", "220");
		// Selecting the first language enters the battle view.
		Phone.press(Phone.LEFT_SOFT_KEY);
		Phone.waitForState(0);
	}

	static void park() throws Exception {
		screen.hideNotify();
		Phone.waitFor(TextMenuCanvasTest::parked);
	}

	/** The game loop waits in waitWhilePaused. */
	static boolean parked() {
		// Scans every live thread's stack for a waitWhilePaused frame, which is how a test knows
		// the loop is parked.
		return Thread.getAllStackTraces().values().stream().anyMatch(frames -> Arrays.stream(frames)
			.anyMatch(frame -> frame.getMethodName().equals("waitWhilePaused")));
	}

	static void resume() throws Exception {
		screen.showNotify();
		Phone.waitFor(() -> !screen.paused && !TextMenuCanvas.hidden);
	}

	/** The leftmost lit column between rows y0 and y1. */
	static int firstLitX(Image image, int y0, int y1) {
		// Columns are scanned outermost, so the result is the smallest lit x in any row from y0 up
		// to y1, or -1 if none is lit.
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = y0; y < y1; y++) {
				if (Phone.pixel(image, x, y) != 0) {
					return x;
				}
			}
		}
		return -1;
	}

	static Image blank(int width, int height) {
		Image image = Image.createImage(width, height);
		// A new mutable image is white and its graphics start black, so this fills it black and
		// any nonzero pixel is drawn text.
		image.getGraphics().fillRect(0, 0, width, height);
		return image;
	}

	/** The text of each laid out line. */
	static String[] lines() throws Exception {
		// Each layoutLines row holds a line's start and end in text, and at [2] its height.
		int[][] layout = (int[][]) Phone.field(screen, "layoutLines");
		String text = (String) Phone.field(screen, "text");
		String[] lines = new String[(Integer) Phone.field(screen, "lineCount")];
		for (int i = 0; i < lines.length; i++) {
			lines[i] = text.substring(layout[i][0], layout[i][1]);
		}
		return lines;
	}

	@Test
	public void aboutScreenShowsTitleAndTextAndFireGoesBack() throws Exception {
		resume();
		Phone.press(Phone.LEFT_SOFT_KEY);
		Phone.waitForState(-3);
		assertEquals("Back", TextMenuCanvas.softKeys[0].getLabel());
		Image image = Phone.paint();
		// The title band starts a quarter of the title font's height down and is one font height
		// tall; the text follows it.
		int titleTop = screen.titleFont.getHeight() / 4;
		int textTop = titleTop + screen.titleFont.getHeight();
		assertTrue(Phone.count(image, 0, titleTop, image.getWidth(), textTop, 0xFFFFFF) > 0);
		assertTrue(Phone.count(image, 0, textTop, image.getWidth(), TextMenuCanvas.gameHeight, 0xFFFFFF) > 0);
		Phone.press(Phone.gameKey(Canvas.FIRE));
		Phone.waitForState(0);
	}

	@Test
	public void setTextWrapsWordsAndBreaksAtLineBreaks() throws Exception {
		park();
		TextFont font = new TextFont(0, 0, 8);
		// Room for "one two " plus 4 pixels, so "three" has to wrap.
		int width = font.stringWidth("one two ") + 4;
		screen.setText("one two three\nfour\\nfive\n\nsix", font, width, 100);
		// A newline and the two characters backslash and n both end a line without being part of
		// it. Of two newlines in a row, the second forms a line of its own.
		assertArrayEquals(new String[] {"one two ", "three", "four", "five", "\n", "six"}, lines());
		screen.setText(" one", font, width, 100);
		// A leading space stays on the line.
		assertArrayEquals(new String[] {" one"}, lines());
		// a word wider than the text is broken between its letters, each line within the width
		String word = "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxx";
		screen.setText(word, font, width, 100);
		String joined = "";
		for (String line : lines()) {
			// Each broken piece stays at least 2 pixels narrower than the text width.
			assertTrue(font.stringWidth(line) <= width - 2);
			joined += line;
		}
		assertEquals(word, joined);
		// <wl> breaks every word between its letters instead of moving it to the next line
		screen.setText("<wl>one two three", font, font.stringWidth("one two th") + 3, 100);
		assertArrayEquals(new String[] {"<wl>one two th", "ree"}, lines());
	}

	@Test
	public void setTextTagsAlignColourAndChangeFont() throws Exception {
		park();
		TextFont small = new TextFont(0, 0, 8);
		TextFont large = new TextFont(0, 0, 16);
		TextFont[] fonts = {small, large};
		screen.setText("<al>left\n<ac>mid\n<ar>right", fonts, 100, 200);
		Image image = blank(100, 200);
		screen.drawText(image.getGraphics(), 0, 0);
		int top = small.getHeight() / 2 + 2;
		int h = small.getHeight();
		// The third argument is a tolerance of one pixel. Left text starts near x 1, centred text
		// at 50 less half its width, and right text ends at x 99.
		assertEquals(1, firstLitX(image, top, top + h), 1);
		assertEquals(50 - small.stringWidth("mid") / 2, firstLitX(image, top + h, top + 2 * h), 1);
		assertEquals(99 - small.stringWidth("right"), firstLitX(image, top + 2 * h, top + 3 * h), 1);

		screen.setText("a <cFF0000>red <f1>big <d4>gap <zz>b", fonts, 200, 200);
		assertEquals(1, lines().length);
		int[][] layout = (int[][]) Phone.field(screen, "layoutLines");
		// Switching to fonts[1] with <f1> makes the line as tall as the large font.
		assertEquals(large.getHeight(), layout[0][2]);
		image = blank(200, 200);
		screen.drawText(image.getGraphics(), 0, 0);
		assertTrue(Phone.count(image, 0, 0, 200, 200, 0xFF0000) > 0);
		// Text after <cFF0000> is no longer white, so white pixels lie only within the width of "a
		// ".
		assertEquals(0, Phone.count(image, 0, 0, 200, 200, 0xFFFFFF) - Phone.count(image, 0, 0, small.stringWidth("a  "), 200, 0xFFFFFF));
	}

	@Test
	public void scrollingStopsAtTheTextsEnds() throws Exception {
		park();
		TextFont font = new TextFont(0, 0, 8);
		int h = font.getHeight();
		// room for three of the six lines, between the arrows
		screen.setText("1\n2\n3\n4\n5\n6", font, 100, 3 * h + h + 4);
		Graphics g = blank(100, 200).getGraphics();
		screen.drawText(g, 0, 0);
		// Scrolling up at the top leaves the first line at 0.
		screen.scrollUp();
		assertEquals(0, Phone.field(screen, "firstLine"));
		for (int i = 0; i < 5; i++) {
			// Each round sleeps 210 ms and calls updateState before scrolling twice. Ten requests
			// still stop at firstLine 3, where the last three of six lines show.
			Thread.sleep(210);
			screen.updateState();
			screen.scrollDown();
			screen.scrollDown();
			screen.drawText(g, 0, 0);
		}
		assertEquals(3, Phone.field(screen, "firstLine"));
	}

	@Test
	public void softKeysAreDrawnInTheBarAndTheirCodesBecomeCommands() throws Exception {
		park();
		screen.setSoftKeys("Left", "Right");
		Command left = TextMenuCanvas.softKeys[0];
		assertEquals("Left", left.getLabel());
		assertEquals("Right", TextMenuCanvas.softKeys[1].getLabel());
		// Setting a key to the label it already has keeps the same Command object.
		screen.setSoftKey(1, "Left");
		assertSame(left, TextMenuCanvas.softKeys[0]);

		Image image = Phone.paint();
		int bar = TextMenuCanvas.gameHeight;
		int width = image.getWidth();
		// The labels are drawn below gameHeight in the left and right thirds of the bar, and
		// nothing in the middle third.
		assertTrue(Phone.count(image, 0, bar, width / 3, image.getHeight(), 0xFFFFFF) > 0);
		assertTrue(Phone.count(image, width * 2 / 3, bar, width, image.getHeight(), 0xFFFFFF) > 0);
		assertEquals(0, Phone.count(image, width / 3, bar, width * 2 / 3, image.getHeight(), 0xFFFFFF));

		// A soft-key press sets pendingCommand at once, and a later press replaces it.
		Phone.keyPressed(Phone.RIGHT_SOFT_KEY);
		assertSame(TextMenuCanvas.softKeys[1], TextMenuCanvas.pendingCommand);
		Phone.keyPressed(Phone.LEFT_SOFT_KEY);
		assertSame(left, TextMenuCanvas.pendingCommand);
		assertTrue(screen.handleCommand());
		assertNull(TextMenuCanvas.pendingCommand);

		screen.removeCommand(left);
		assertNull(TextMenuCanvas.softKeys[0]);
		// Restores the battle view's labels for later tests.
		screen.setSoftKeys(TextMenuCanvas.strings[106], TextMenuCanvas.strings[100]);
	}

	@Test
	public void keyEdgesFollowTheHostsKeyEvents() throws Exception {
		park();
		int up = Phone.gameKey(Canvas.UP);
		Phone.keyPressed(up);
		screen.updateKeyState();
		// After one update, Up shows as pressed on bit 4096 and as held on bit 4.
		assertTrue(TextMenuCanvas.isKeyPressed(4096) && TextMenuCanvas.isKeyHeld(4));
		// A second update with the key still down is no longer a press but still a hold.
		screen.updateKeyState();
		assertFalse(TextMenuCanvas.isKeyPressed(4096));
		assertTrue(TextMenuCanvas.isKeyHeld(4096));
		Phone.keyReleased(up);
		// the phone's key states latch a key until the second read after its release
		screen.updateKeyState();
		screen.updateKeyState();
		assertTrue(TextMenuCanvas.isKeyReleased(4096));
		assertFalse(TextMenuCanvas.isKeyHeld(4096));
		// a number key that is no game action keeps its own bit
		Phone.keyPressed('#');
		screen.updateKeyState();
		assertTrue(TextMenuCanvas.isKeyPressed(2048));
		Phone.keyReleased('#');
		screen.updateKeyState();
		assertTrue(TextMenuCanvas.isKeyReleased(2048));
	}

	@Test
	public void secretCodeStaysOffWhileItsTimeWindowIsOver() throws Exception {
		park();
		// The whole sequence is keyed in while the loop is parked, and neither the unlock flag nor
		// the screen flash may be set afterwards.
		for (int key : new int[] {42, 42, 54, 52, 50, 54, 53, 51, 42, 42}) {
			Phone.keyPressed(key);
			Phone.keyReleased(key);
		}
		assertFalse(TextMenuCanvas.secretUnlocked);
		assertFalse((Boolean) Phone.field(screen, "flashScreen"));
	}

	@Test
	public void hidingStopsTheSoundAndParksTheLoopUntilShown() throws Exception {
		resume();
		TextMenuCanvas.requestSound(0, true);
		// The running loop handles the request, so the test waits for it to create a player.
		Phone.waitFor(() -> TextMenuCanvas.player != null);
		// Showing a Form hides the canvas, which stops the sound and parks the loop.
		Phone.display().setCurrent(new Form(""));
		Phone.waitFor(TextMenuCanvasTest::parked);
		assertNull(TextMenuCanvas.player);
		int timer = TextMenuCanvas.stateTimer;
		Thread.sleep(300);
		// The state timer doesn't move while the loop is parked.
		assertEquals(timer, TextMenuCanvas.stateTimer);
		Phone.display().setCurrent(screen);
		Phone.waitFor(() -> TextMenuCanvas.stateTimer > timer);

		// hidden and shown again before the loop reaches its check: the loop goes on
		Phone.display().setCurrent(new Form(""));
		Phone.flush();
		Phone.display().setCurrent(screen);
		int shown = TextMenuCanvas.stateTimer;
		// The loop goes on to advance the timer by more than 160, so it didn't stay parked.
		Phone.waitFor(() -> TextMenuCanvas.stateTimer > shown + 160);
	}

	@Test
	public void viewIsAtMost240x320CentredAboveTheSoftKeyBar() throws Exception {
		park();
		J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
		display.setDisplayRectangle(new Rectangle(0, 0, 320, 400));
		display.setDisplayPaintable(new Rectangle(0, 0, 320, 400));
		// Resizes the emulator's display to 320x400 and tells the canvas.
		Phone.display().sizeChanged();
		int gameHeight = 400 - TextMenuCanvas.softKeyFont.getHeight();
		assertEquals(gameHeight, TextMenuCanvas.gameHeight);
		// The view is capped at 240x320 and centred: offsetX is (320 - 240) / 2 = 40, and offsetY
		// centres 320 within gameHeight.
		assertEquals(240, TextMenuCanvas.viewWidth);
		assertEquals(320, TextMenuCanvas.viewHeight);
		assertEquals(40, TextMenuCanvas.offsetX);
		assertEquals((gameHeight - 320) / 2, TextMenuCanvas.offsetY);
		TextMenuCanvas.repaintPending = true;
		// The pixel just below gameHeight lies in the soft-key bar, which has this colour.
		assertEquals(0x001122, Phone.pixel(Phone.paint(), 160, gameHeight + 1));
	}

	@Test
	public void soundRequestsStartStopMuteAndReset() throws Exception {
		park();
		TextMenuCanvas.setSoundTable(new String[] {"b.mid", "b.mid"}, new byte[] {0, 0});
		TextMenuCanvas.requestSound(1, false);
		// The loop is parked, so each request is processed by hand.
		TextMenuCanvas.processSoundRequest();
		assertEquals(1, TextMenuCanvas.playingTrack);
		assertFalse(TextMenuCanvas.playingLoop);
		assertNotNull(TextMenuCanvas.player);
		// another tune stops this one first, and starts on the next request
		TextMenuCanvas.requestSound(0, true);
		// Changing tune takes two calls: the first stops the player and the next starts the new
		// tune.
		TextMenuCanvas.processSoundRequest();
		assertNull(TextMenuCanvas.player);
		TextMenuCanvas.processSoundRequest();
		assertEquals(0, TextMenuCanvas.playingTrack);
		assertTrue(TextMenuCanvas.playingLoop);
		// the same looped tune goes on
		Object playing = TextMenuCanvas.player;
		TextMenuCanvas.requestSound(0, true);
		// Asking again for the same looped tune keeps the same player.
		TextMenuCanvas.processSoundRequest();
		assertSame(playing, TextMenuCanvas.player);

		TextMenuCanvas.requestMuteChange(true);
		// Muting drops the player, and unmuting starts the current tune again.
		TextMenuCanvas.processSoundRequest();
		assertTrue(TextMenuCanvas.muted);
		assertNull(TextMenuCanvas.player);
		TextMenuCanvas.requestMuteChange(false);
		TextMenuCanvas.processSoundRequest();
		assertFalse(TextMenuCanvas.muted);
		assertNotNull(TextMenuCanvas.player);

		TextMenuCanvas.requestStopSound();
		TextMenuCanvas.processSoundRequest();
		// Stopping also clears soundStarted, and a reset sets playingTrack back to -1.
		assertNull(TextMenuCanvas.player);
		assertFalse(TextMenuCanvas.soundStarted);
		TextMenuCanvas.requestSoundReset();
		TextMenuCanvas.processSoundRequest();
		assertEquals(-1, TextMenuCanvas.playingTrack);
	}

	@Test
	public void saveRecordCreatesRecordOneAndReadsBackWhatLoadRecordWrote() throws Exception {
		// The asserts show saveRecord storing the array as record 1 of store r. After loadRecord
		// writes 7, 8, 9 into that record, saveRecord copies the record back into data.
		TextMenuCanvas.saveRecord(new byte[] {1, 2, 3}, 3);
		RecordStore store = RecordStore.openRecordStore("r", false);
		assertEquals(1, store.getNumRecords());
		assertArrayEquals(new byte[] {1, 2, 3}, store.getRecord(1));
		store.closeRecordStore();
		TextMenuCanvas.loadRecord(new byte[] {7, 8, 9}, 3);
		byte[] data = new byte[3];
		TextMenuCanvas.saveRecord(data, 3);
		assertArrayEquals(new byte[] {7, 8, 9}, data);
	}

	@Test
	public void clipAndStateStacksHoldFifteen() throws Exception {
		park();
		Graphics g = Image.createImage(TextMenuCanvas.screenWidth, TextMenuCanvas.gameHeight).getGraphics();
		TextMenuCanvas.resetClip(g);
		// The clip stack keeps fifteen entries: this one plus pushes 1 to 14, with pushes 15 to 20
		// dropped. popClip removes the top and applies the one below, so the first pop gives x 13.
		TextMenuCanvas.clipAndPush(g, 1, 2, 3, 4);
		for (int i = 1; i <= 20; i++) {
			TextMenuCanvas.pushClip(i, 0, 1, 1);
		}
		TextMenuCanvas.popClip(g);
		assertEquals(13, g.getClipX());
		for (int i = 0; i < 13; i++) {
			TextMenuCanvas.popClip(g);
		}
		assertEquals(1, g.getClipX());
		assertEquals(4, g.getClipHeight());
		// Popping the last entry resets the clip to the whole game area.
		TextMenuCanvas.popClip(g);
		assertEquals(TextMenuCanvas.gameHeight, g.getClipHeight());

		// The state stack is static and shared with the game loop, so it is saved here and
		// restored at the end.
		int[] saved = TextMenuCanvas.stateStack.clone();
		int depth = TextMenuCanvas.stackDepth;
		// replaceState with true leaves a single entry.
		TextMenuCanvas.replaceState(5, true);
		assertEquals(1, TextMenuCanvas.stackDepth);
		for (int i = 6; i <= 30; i++) {
			TextMenuCanvas.pushState(i);
		}
		assertEquals(15, TextMenuCanvas.stackDepth);
		// State 5 and pushes 6 to 19 fill the fifteen slots, and pushes 20 to 30 are dropped.
		assertEquals(19, TextMenuCanvas.nextState);
		TextMenuCanvas.popState();
		assertEquals(18, TextMenuCanvas.nextState);
		TextMenuCanvas.replaceState(7, true);
		// Popping at depth 1 leaves the entry in place, and nextState stays 7.
		TextMenuCanvas.popState();
		assertEquals(7, TextMenuCanvas.nextState);
		assertEquals(1, TextMenuCanvas.stackDepth);
		System.arraycopy(saved, 0, TextMenuCanvas.stateStack, 0, saved.length);
		TextMenuCanvas.stackDepth = depth;
		// -1 means no pending state change, which waitForState waits for.
		TextMenuCanvas.nextState = -1;
	}
}
