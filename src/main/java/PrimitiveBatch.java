import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;

/**
 * Batch accumulator for untextured Micro3D primitives.
 */
public final class PrimitiveBatch {

	private int primitiveCount = 0;
	private int flags = 0;
	private int[] indices = null;
	private int[] attributes = null;

	/**
	 * Begin a new batch of primitives.
	 *
	 * @param flags renderPrimitives flags; determines index/attr layout
	 * @param primitiveCount number of primitive entries to accumulate
	 */
	public final boolean begin(int flags, int primitiveCount) {
		reset();
		this.flags = flags;
		this.primitiveCount = primitiveCount;
		if ((this.flags & 0x2000000) != 0) {
			return allocate();
		}
		return false;
	}

	/**
	 * Reset and release all buffered state.
	 */
	public final void reset() {
		if (this.indices != null) {
			this.indices = null;
		}
		if (this.attributes != null) {
			this.attributes = null;
		}
		this.primitiveCount = 0;
		this.flags = 0;
		return;
	}

	/**
	 * Store three values at the given slot.
	 *
	 * @param triangleIndex slot index (0-based)
	 * @param i0 first value
	 * @param i1 second value
	 * @param i2 third value
	 * @return true when added successfully
	 */
	public final boolean setTriangle(int triangleIndex, int i0, int i1, int i2) {
		indices[triangleIndex * 3 + 0] = i0;
		indices[triangleIndex * 3 + 1] = i1;
		indices[triangleIndex * 3 + 2] = i2;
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
		attributes[attrIndex] = attribute;
		return true;
	}

	/**
	 * Render the accumulated primitives with the provided layout and effect.
	 */
	public final void render(Graphics3D graphics3D, FigureLayout layout, Effect3D effect3d) {
		graphics3D.renderPrimitives(
			null,
			TextMenuCanvas.offsetX,
			TextMenuCanvas.offsetY,
			layout,
			effect3d,
			flags,
			primitiveCount,
			indices,
			Billboard3D.indexBuffer,
			Billboard3D.indexBuffer,
			attributes);
	}

	/** Allocate index/attribute arrays based on current flags. */
	private boolean allocate() {
		indices = new int[primitiveCount * 2 * 3];
		if ((flags & 0x800) != 0) {
			attributes = new int[primitiveCount * 1];
		}
		return true;
	}

}
