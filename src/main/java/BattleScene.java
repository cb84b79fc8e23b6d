/*
 * Runs the battle view, state 0, on top of the inherited menu framework. Each overridden hook
 * first lets the superclass handle the current state and acts only when that returns false and the
 * state is 0. The constructor loads one texture, which the billboard helper and the floor batch
 * share, and opens the floor and horizon batches. enterState labels the soft keys and starts the
 * looping tune. paintState clears the view, binds the 3D renderer, submits floor, horizon line,
 * health bar and ninja in that order, and then flushes and releases the renderer. handleCommand
 * turns the two soft-key labels into state changes.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game canvas: the TextMenuCanvas framework with the game's own state 0, the battle view.
 */
public final class BattleScene extends TextMenuCanvas {

	/** Corners of the whole 32x32 texture, in Billboard3D's vertex order. */
	private static final int[] FLOOR_TEXTURE_COORDS = {0, 0, 0, 32, 32, 32, 32, 0};
	/**
	 * A unit normal along z, where 4096 is 1.0.
	 */
	private static final int[] FLOOR_NORMAL = {0, 0, 4096};
	/**
	 * One quad as four x, y, z corners, spanning x 4 to 84 and y 4 to 10, drawn by renderBatch as
	 * a single face.
	 */
	private static final int[] HEALTH_BAR = {4, 4, 0, 4, 10, 0, 84, 10, 0, 84, 4, 0};
	/**
	 * One colour for each face of the health-bar batch.
	 */
	private static final int[] HEALTH_COLOR = {0xCC0000};

	private final VertexBatch floor = new VertexBatch();
	private final PrimitiveBatch horizon = new PrimitiveBatch();
	private final Billboard3D ninja = new Billboard3D();
	private final FigureLayout layout = new FigureLayout();
	private final Effect3D effect = new Effect3D(null, 0, true, null);
	/**
	 * No offset is added to the floor's vertices; a Vector3D of (i, 0, 0) would shift each x by i.
	 */
	private final Vector3D origin = new Vector3D(0, 0, 0);

	public BattleScene(TenchuMidlet midlet) {
		super(midlet);
		titleFont = new TextFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		titleFont.color = 0xFFFFFF;
		Billboard3D.resetLayout();
		Texture texture = new Texture(StreamUtil.readResource("/n.bmp"), true);
		Billboard3D.setTexture(texture);
		floor.texture = texture;
		// The 0x4000000 bit is required: the helper test shows begin refusing 0x3000 on its own.
		// There is room for one primitive.
		floor.begin(0x4000000 | 0x3000, 1);
		// The ninja quad uses the whole 32x32 texture.
		ninja.setBounds(0, 0, 32, 32, (short) 0, (short) 0);
		AffineTrans identity = new AffineTrans();
		VectorMath.setIdentity(identity);
		layout.setAffineTrans(identity);
		// A scale of 4096 is 1.0, so the layout passes coordinates through at screen size.
		layout.setScale(4096, 4096);
		// Opens a one-line batch. The 0x800 bit makes render pass the colours set by setAttribute;
		// a batch begun without it passes none.
		horizon.begin(0x2000000 | 0x800, 1);
		horizon.setAttribute(0, 0x808080);
		setSoundTable(new String[] {"b.mid"}, new byte[] {0});
	}

	public boolean enterState() {
		if (super.enterState()) {
			return true;
		}
		if (state != 0) {
			return false;
		}
		// Soft key numbers start at 1 here: setSoftKey(1) fills softKeys[0], the left key.
		setSoftKey(1, strings[106]);
		setSoftKey(2, strings[100]);
		requestSound(0, true);
		return true;
	}

	public boolean paintState(Graphics g, Graphics g3d) {
		if (super.paintState(g, g3d)) {
			return true;
		}
		if (state != 0) {
			return false;
		}
		g.setColor(0);
		g.fillRect(0, 0, viewWidth, viewHeight);
		renderer3D.bind(g3d);
		int half = viewHeight / 2;
		// The floor is added again on every paint because render empties the batch. It covers the
		// lower half of the view: with viewHeight 320, half is 160 and the quad runs from y 160 to
		// 320.
		floor.addPrimitives(1, new int[] {0, half, 0, 0, viewHeight, 0, viewWidth, viewHeight, 0, viewWidth, half, 0},
			FLOOR_NORMAL, FLOOR_TEXTURE_COORDS, origin);
		floor.render(renderer3D, layout, effect);
		// setTriangle sets vertex i's x, y, z, so the grey line runs across the view at the
		// floor's top edge.
		horizon.setTriangle(0, 0, half, 0);
		horizon.setTriangle(1, viewWidth, half, 0);
		horizon.render(renderer3D, layout, effect);
		Billboard3D.renderBatch(renderer3D, 1, HEALTH_BAR, HEALTH_COLOR);
		// Centres the ninja: with viewWidth 240 and width 32, x is (240 - 32) / 2 = 104.
		ninja.renderAt(renderer3D, (viewWidth - ninja.width) / 2, (viewHeight - ninja.height) / 2, 0);
		renderer3D.flush();
		renderer3D.release(g3d);
		return true;
	}

	public boolean handleCommand() {
		if (super.handleCommand()) {
			return true;
		}
		if (state != 0) {
			return false;
		}
		// Labels are compared by identity, which works because enterState set the keys from these
		// same strings entries.
		if (pendingCommand.getLabel() == strings[106]) {
			// -3 opens the about screen and -9 ends the MIDlet, as the tests show.
			setState(-3);
		} else if (pendingCommand.getLabel() == strings[100]) {
			setState(-9);
		}
		// Clears the handled command.
		pendingCommand = null;
		pendingScreen = null;
		return true;
	}
}
