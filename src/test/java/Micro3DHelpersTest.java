/*
 * Drives the Micro3D helpers into a recording renderer. It checks a billboard quad's geometry and
 * flag masking, and an untextured billboard batch with one colour per face. It also checks
 * VertexBatch splitting into calls of at most 255 primitives and emptying on render, and
 * PrimitiveBatch accepting only line commands.
 */
import static org.junit.Assert.*;

import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

import org.junit.Test;

public class Micro3DHelpersTest {

	/**
	 * JUnit makes a new instance for each test, so calls.get(0) is that test's first call.
	 */
	final RecordingGraphics3D renderer = new RecordingGraphics3D();
	final FigureLayout layout = new FigureLayout();
	final Effect3D effect = new Effect3D(null, 0, true, null);
	final Texture texture = new Texture(new byte[0], true);

	@Test
	public void billboardQuadFollowsItsBoundsAndKeepsOnlyItsFlags() {
		Billboard3D.resetLayout();
		Billboard3D.setTexture(texture);
		Billboard3D billboard = new Billboard3D();
		billboard.setBounds(8, 16, 4, 6, (short) 1, (short) 1);
		billboard.setFlags(0x7F);
		billboard.renderAt(renderer, 10, 20, 30);
		billboard.setFlags(0x10);
		billboard.renderAtOrigin(renderer, 0, 0);

		RecordingGraphics3D.Call call = renderer.calls.get(0);
		assertSame(texture, call.texture);
		// Of the flags 0x7F only 0x70 reaches the command; the base command is 0x4003080.
		assertEquals(0x4003080 | 0x70, call.command);
		assertEquals(1, call.count);
		// 5x7 around the centre: the odd pixel goes right and down
		assertArrayEquals(new int[] {-2, -3, 0, -2, 4, 0, 3, 4, 0, 3, -3, 0}, call.vertices);
		// Texture coordinates start at the bounds' corner (8, 16) and span the same 5x7.
		assertArrayEquals(new int[] {8, 16, 8, 23, 13, 23, 13, 16}, call.textureCoords);
		// setFlags replaces the earlier flags: only 0x10 is added to 0x4003080.
		assertEquals(0x4003090, renderer.calls.get(1).command);
	}

	@Test
	public void billboardBatchIsUntexturedWithAColourAFace() {
		Billboard3D.resetLayout();
		int[] quads = new int[24];
		int[] colours = {0xFF0000, 0x00FF00};
		// 24 ints are two quads of four vertices, each x, y, z.
		Billboard3D.renderBatch(renderer, 2, quads, colours);
		RecordingGraphics3D.Call call = renderer.calls.get(0);
		assertNull(call.texture);
		assertEquals(0x4000880, call.command);
		assertEquals(2, call.count);
		assertArrayEquals(colours, call.colors);
	}

	@Test
	public void vertexBatchRendersInChunksOf255AndEmpties() {
		VertexBatch batch = new VertexBatch();
		batch.texture = texture;
		// A command without the 0x4000000 bit is refused.
		assertFalse(batch.begin(0x3000, 1));
		assertTrue(batch.begin(0x4003000, 300));
		int[] quad = {0, 0, 0, 0, 1, 0, 1, 1, 0, 1, 0, 0};
		int[] coords = {0, 0, 0, 1, 1, 1, 1, 0};
		int[] normal = {0, 0, 4096};
		for (int i = 0; i < 300; i++) {
			// Quad i is offset by i in x, so its third vertex's x is i + 1.
			assertTrue(batch.addPrimitives(1, quad, normal, coords, new Vector3D(i, 0, 0)));
		}
		// The 301st quad does not fit in the capacity of 300.
		assertFalse(batch.addPrimitives(1, quad, normal, coords, new Vector3D(0, 0, 0)));
		batch.render(renderer, layout, effect);
		// The first render emptied the batch, so this one adds no call.
		batch.render(renderer, layout, effect);

		// 300 quads go out as 255 and then 45.
		assertEquals(2, renderer.calls.size());
		RecordingGraphics3D.Call full = renderer.calls.get(0);
		RecordingGraphics3D.Call trailing = renderer.calls.get(1);
		assertEquals(255, full.count);
		assertEquals(45, trailing.count);
		assertSame(texture, trailing.texture);
		// Index 254 * 12 + 6 is the x of quad 254's third vertex: 1 + 254.
		assertEquals(254 + 1, full.vertices[254 * 12 + 6]);
		// The trailing call starts at quad 255, whose first x is 0 + 255.
		assertEquals(255, trailing.vertices[0]);
		assertEquals(299 + 1, trailing.vertices[44 * 12 + 6]);
		// Index 44 * 8 + 3 is the y of the last quad's second coordinate pair, 1; below, 44 * 3 +
		// 2 is its normal's z.
		assertEquals(1, trailing.textureCoords[44 * 8 + 3]);
		assertEquals(4096, trailing.normals[44 * 3 + 2]);

		// two at once: the second is read after the first
		batch.begin(0x4003000, 2);
		int[] two = new int[24];
		// Index 12 is the first x of the second quad.
		two[12] = 7;
		batch.addPrimitives(2, two, new int[6], new int[16], new Vector3D(0, 0, 0));
		batch.render(renderer, layout, effect);
		assertEquals(7, renderer.calls.get(2).vertices[12]);

		// a line has two vertices, and a batch without texture coordinates reads none
		assertTrue(batch.begin(0x2000000, 1));
		// A line batch reads no texture coordinates, so null is accepted.
		batch.addPrimitives(1, new int[] {1, 2, 3, 4, 5, 6}, new int[3], null, new Vector3D(0, 0, 0));
		batch.render(renderer, layout, effect);
		assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6}, renderer.calls.get(3).vertices);
	}

	@Test
	public void primitiveBatchBeginsOnlyForLines() {
		PrimitiveBatch batch = new PrimitiveBatch();
		// A quad command is refused by PrimitiveBatch.
		assertFalse(batch.begin(0x4000800, 1));
		assertTrue(batch.begin(0x2000000, 1));
		batch.render(renderer, layout, effect);
		// Without the 0x800 bit, render passes no colours.
		assertNull(renderer.calls.get(0).colors);

		assertTrue(batch.begin(0x2000800, 2));
		// Two lines need four vertices, one setTriangle each, with its index first.
		batch.setTriangle(0, 1, 2, 3);
		batch.setTriangle(1, 4, 5, 6);
		batch.setTriangle(2, 7, 8, 9);
		batch.setTriangle(3, 10, 11, 12);
		batch.setAttribute(0, 0xFF0000);
		batch.setAttribute(1, 0x0000FF);
		batch.render(renderer, layout, effect);
		RecordingGraphics3D.Call call = renderer.calls.get(1);
		assertNull(call.texture);
		assertEquals(0x2000800, call.command);
		assertEquals(2, call.count);
		assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12}, call.vertices);
		assertArrayEquals(new int[] {0xFF0000, 0x0000FF}, call.colors);
	}
}
