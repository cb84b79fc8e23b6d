import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

/**
 * @file Billboard3D.java
 * @brief Billboard sprite renderer using 3D primitives.
 */
public final class Billboard3D {

	/**
	 * Only bits inside 0x70 are kept here, because setFlags masks its argument; render() ORs them
	 * into the draw flags.
	 */
	private int flags;
	private int[] vertices;
	private int[] textureCoords;
	private int originX;
	private int originY;
	public int width;
	public int height;
	private short extraWidth;
	private short extraHeight;
	private static Texture texture;
	private static AffineTrans drawTransform;
	private static AffineTrans fixedTransform;
	private static FigureLayout layout;
	private static Effect3D effect;
	/**
	 * Shared with PrimitiveBatch and VertexBatch, which also pass it to renderPrimitives, so
	 * writing into it changes their draws too.
	 */
	public static int[] zeroBuffer;
	private static int renderFlags;

	public Billboard3D() {
		vertices      = new int[12];
		textureCoords = new int[8];
		flags = 0;
	}

	public final void setBounds(int x, int y, int w, int h, short extraWidth, short extraHeight) {
		originX = x;
		originY = y;
		width   = w;
		height  = h;
		this.extraWidth  = extraWidth;
		this.extraHeight = extraHeight;
		int ox = originX;
		int oy = originY;
		int fw = width + this.extraWidth;
		int fh = height + this.extraHeight;
		
		// Calculate vertex positions centered at origin
		// Vertex order: top-left, bottom-left, bottom-right, top-right
		int halfW = fw / 2;
		// Integer halving; the far edges use fw - halfW so odd sizes keep the full span. For
		// example, fw = 5 gives halfW = 2 and x edges at -2 and 3.
		int halfH = fh / 2;
		
		// Four x,y,z triples with z always 0: a flat quad in local space centred on the origin.
		vertices[0] = -halfW;  vertices[1] = -halfH;           vertices[2] = 0;  // top-left
		vertices[3] = -halfW;  vertices[4] = fh - halfH;       vertices[5] = 0;  // bottom-left
		vertices[6] = fw - halfW;  vertices[7] = fh - halfH;   vertices[8] = 0;  // bottom-right
		vertices[9] = fw - halfW;  vertices[10] = -halfH;      vertices[11] = 0; // top-right
		
		// Texture coordinates of the sprite rectangle
		textureCoords[0] = ox;       textureCoords[1] = oy;      // u0, v0
		// The u,v rectangle has the same fw by fh extent as the quad and lists its corners in the
		// same order as the vertices.
		textureCoords[2] = ox;       textureCoords[3] = oy + fh; // u1, v1
		textureCoords[4] = ox + fw;  textureCoords[5] = oy + fh; // u2, v2
		textureCoords[6] = ox + fw;  textureCoords[7] = oy;      // u3, v3
		return;
	}

	public final void setFlags(int flags) {
		// This replaces the flags rather than merging them: earlier bits are dropped and only the
		// 0x70 bits of the argument survive. For example, 0x1F5 stores 0x70.
		this.flags = 0;
		this.flags &= ~0x70;
		this.flags |= flags & 0x70;
		return;
	}

	/**
	 * Render this billboard at its current position.
	 * @param graphics3D Graphics3D rendering context
	 */
	public final void render(Graphics3D graphics3D) {
		// This local shadows the static renderFlags. Count 1 below means one quad drawn from
		// vertices[] and textureCoords[].
		int renderFlags = 0x4003080 | this.flags;
		try {
			graphics3D.renderPrimitives(
			    texture,
			    TextMenuCanvas.offsetX, TextMenuCanvas.offsetY,
			    layout, effect,
			    renderFlags,
			    1, vertices, zeroBuffer, textureCoords, zeroBuffer);
		} catch (Exception e) {
			// A failed draw skips this billboard silently.
			return;
		}
		return;
	}

	/**
	 * Render this billboard at the specified 3D position.
	 * @param graphics3D Graphics3D rendering context
	 * @param x X coordinate
	 * @param y Y coordinate
	 * @param z Z coordinate
	 */
	public final void renderAt(Graphics3D graphics3D, int x, int y, int z) {
		// Set up translation to center of billboard
		VectorMath.setIdentity(drawTransform);
		// x,y name the top-left corner; the quad is centred at x + width/2. For example, x = 10
		// and width = 20 give 20. Extra size is not included, so it grows around the centre.
		drawTransform.m03 = x + width / 2;
		drawTransform.m13 = y + height / 2;
		drawTransform.m23 = -z;
		// The layout is shared with renderBatch, which replaces its transform, so it must be set
		// again before each render.
		layout.setAffineTrans(drawTransform);
		render(graphics3D);
		return;
	}

	/**
	 * Render this billboard at the specified position with z = 0.
	 * @param graphics3D Graphics3D rendering context
	 * @param x X coordinate
	 * @param y Y coordinate
	 */
	public final void renderAtOrigin(Graphics3D graphics3D, int x, int y) {
		renderAt(graphics3D, x, y, 0);
		return;
	}

	/**
	 * Render a batch of untextured primitives with the fixed transform.
	 * @param graphics3D Graphics3D rendering context
	 * @param primitiveCount number of primitives
	 * @param vertices vertex coordinates
	 * @param colors per-primitive colors
	 */
	public static final void renderBatch(Graphics3D graphics3D, int primitiveCount, int[] vertices, int[] colors) {
		// renderAt leaves drawTransform in the shared layout, so this restores the fixed one
		// first.
		layout.setAffineTrans(fixedTransform);
		try {
			graphics3D.renderPrimitives(
			    null,
			    TextMenuCanvas.offsetX, TextMenuCanvas.offsetY,
			    layout, effect,
			    renderFlags,
			    primitiveCount, vertices, zeroBuffer, zeroBuffer, colors);
		} catch (Exception e) {
			return;
		}
		return;
	}

	/**
	 * Reset the figure layout to identity.
	 */
	public static final void resetLayout() {
		AffineTrans affineTrans = new AffineTrans();
		VectorMath.setIdentity(affineTrans);
		layout.setAffineTrans(affineTrans);
		layout.setCenter(0, 0);
		// 4096 is 1.0 in Micro3D fixed point, so the layout applies no scaling.
		layout.setScale(4096, 4096);
		VectorMath.setIdentity(fixedTransform);
		return;
	}

	/**
	 * Set the texture for all billboard rendering.
	 * @param texture Texture object
	 */
	public static final void setTexture(Texture texture) {
		// Static: one texture is used by every billboard's render().
		Billboard3D.texture = texture;
		return;
	}

	static {
		// Vertex order permutations (unused)
		int[][] rotationIndices = {
		    { 0, 1, 2, 3 },
		    { 1, 2, 3, 0 },
		    { 2, 3, 0, 1 },
		    { 3, 0, 1, 2 },
		    { 3, 2, 1, 0 },
		    { 2, 1, 0, 3 },
		    { 1, 0, 3, 2 },
		    { 0, 3, 2, 1 }
		};
		// Offset adjustments per permutation (unused)
		int[][] rotationOffsets = {
		    {  0,  0,  0,  0 },
		    {  0, -1,  0, -1 },
		    { -1,  0, -1, -1 },
		    {  0,  0, -1,  0 },
		    { -1,  0, -1,  0 },
		    {  0, -1, -1, -1 },
		    {  0,  0,  0, -1 },
		    {  0,  0,  0,  0 }
		};
		// Shared zero-filled array for normals and colors
		zeroBuffer = new int[256 * 4];
		drawTransform = new AffineTrans();
		fixedTransform = new AffineTrans();
		layout = new FigureLayout();
		effect = new Effect3D(null, 0, true, null);
		// Used only by renderBatch; instance renders build their own value.
		renderFlags = 0x4000880;
	}
}
