/*
 * Overrides bind, renderPrimitives, flush and release to record each call's name in order, and
 * keeps each renderPrimitives argument except the layout and effect. None of the overrides calls
 * the superclass, so nothing is drawn.
 */
import java.util.ArrayList;
import java.util.List;

import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

import javax.microedition.lcdui.Graphics;

/**
 * A renderer that keeps, in order, what the game hands it.
 */
class RecordingGraphics3D extends Graphics3D {

	/** One renderPrimitives call, its arrays copied as they were at the call. */
	static final class Call {
		Texture texture;
		int x, y, command, count;
		int[] vertices, normals, textureCoords, colors;
	}

	final List<String> events = new ArrayList<String>();
	final List<Call> calls = new ArrayList<Call>();

	public void bind(Graphics graphics) {
		events.add("bind");
	}

	public void renderPrimitives(Texture texture, int x, int y, FigureLayout layout, Effect3D effect,
			int command, int count, int[] vertices, int[] normals, int[] textureCoords, int[] colors) {
		events.add("render");
		Call call = new Call();
		call.texture = texture;
		call.x = x;
		call.y = y;
		call.command = command;
		call.count = count;
		// Arrays are cloned, so later writes by the caller into the same array don't change what
		// was recorded; null stays null.
		call.vertices = vertices == null ? null : vertices.clone();
		call.normals = normals == null ? null : normals.clone();
		call.textureCoords = textureCoords == null ? null : textureCoords.clone();
		call.colors = colors == null ? null : colors.clone();
		calls.add(call);
	}

	public void flush() {
		events.add("flush");
	}

	public void release(Graphics graphics) {
		events.add("release");
	}
}
