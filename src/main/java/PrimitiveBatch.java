import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;

/**
 * Batch accumulator for untextured Micro3D primitives.
 */
public final class PrimitiveBatch {

	private int primitiveCount = 0;
	private int flags = 0;
	private int[] vertices = null;
	private int[] colors = null;

	/**
	 * Begin a new batch of primitives.
	 *
	 * @param flags renderPrimitives flags; determines vertex/color layout
	 * @param primitiveCount number of primitive entries to accumulate
	 */
	public final boolean begin(int flags, int primitiveCount) {
		// Clears earlier arrays first, so a begin that returns false leaves no buffers.
		reset();
		this.flags = flags;
		this.primitiveCount = primitiveCount;
		// Arrays exist only with bit 0x2000000 set; otherwise vertices and colors stay null and
		// the setters must not be called.
		if ((this.flags & 0x2000000) != 0) {
			return allocate();
		}
		return false;
	}

	/**
	 * Reset and release all buffered state.
	 */
	public final void reset() {
		if (this.vertices != null) {
			this.vertices = null;
		}
		if (this.colors != null) {
			this.colors = null;
		}
		this.primitiveCount = 0;
		this.flags = 0;
		return;
	}

	/**
	 * Store a vertex's coordinates at the given slot.
	 *
	 * @param vertexIndex slot index (0-based)
	 * @param x x coordinate
	 * @param y y coordinate
	 * @param z z coordinate
	 * @return true when added successfully
	 */
	public final boolean setTriangle(int vertexIndex, int x, int y, int z) {
		// No bounds check; indices are 0 to 2 * primitiveCount - 1, and anything outside throws.
		vertices[vertexIndex * 3 + 0] = x;
		vertices[vertexIndex * 3 + 1] = y;
		vertices[vertexIndex * 3 + 2] = z;
		return true;
	}

	/**
	 * Set an attribute value at the given slot.
	 *
	 * @param attrIndex slot index (0-based)
	 * @param attribute attribute value
	 * @return true when stored successfully
	 */
	public final boolean setAttribute(int attrIndex, int attribute) {
		colors[attrIndex] = attribute;
		return true;
	}

	/**
	 * Render the accumulated primitives with the provided layout and effect.
	 */
	public final void render(Graphics3D graphics3D, FigureLayout layout, Effect3D effect3d) {
		// Normals and texture coordinates come from the shared zero buffer.
		graphics3D.renderPrimitives(
			null,
			TextMenuCanvas.offsetX,
			TextMenuCanvas.offsetY,
			layout,
			effect3d,
			flags,
			primitiveCount,
			vertices,
			Billboard3D.zeroBuffer,
			Billboard3D.zeroBuffer,
			colors);
	}

	/** Allocate vertex/color arrays based on current flags. */
	private boolean allocate() {
		// Two x,y,z vertices per primitive; for example, 10 primitives give 60 ints.
		vertices = new int[primitiveCount * 2 * 3];
		if ((flags & 0x800) != 0) {
			// Colors are one int per primitive and exist only when bit 0x800 is set.
			colors = new int[primitiveCount * 1];
		}
		return true;
	}

}
