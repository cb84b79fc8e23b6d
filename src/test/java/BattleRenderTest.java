/*
 * Enters the battle view, swaps in a recording renderer and paints twice. It then checks the first
 * paint's seven renderer events, the four primitive commands, the shared floor and ninja texture,
 * the floor's bottom edge and the health-bar colour.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class BattleRenderTest {

	@Test
	public void battleViewHandsEachElementToTheRenderer() throws Exception {
		TextMenuCanvas screen = Phone.start();
		Phone.press(Phone.LEFT_SOFT_KEY);
		Phone.waitForState(0);
		RecordingGraphics3D renderer = new RecordingGraphics3D();
		screen.renderer3D = renderer;
		Phone.paint();
		// 14 events are two paints of seven, so the second paint repeats the first's steps.
		Phone.paint();

		assertEquals(Arrays.asList("bind", "render", "render", "render", "render", "flush", "release"),
			renderer.events.subList(0, 7));
		assertEquals(14, renderer.events.size());
		int[] commands = new int[4];
		for (int i = 0; i < 4; i++) {
			commands[i] = renderer.calls.get(i).command;
		}
		// floor, line, health bar, ninja
		assertArrayEquals(new int[] {0x4003000, 0x2000800, 0x4000880, 0x4003080}, commands);
		assertNotNull(renderer.calls.get(0).texture);
		assertNull(renderer.calls.get(1).texture);
		assertSame(renderer.calls.get(0).texture, renderer.calls.get(3).texture);
		// Index 4 is the y of the floor's second vertex, its bottom-left corner.
		assertEquals(TextMenuCanvas.viewHeight, renderer.calls.get(0).vertices[4]);
		assertEquals(0xCC0000, renderer.calls.get(2).colors[0]);
	}
}
