import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

/**
 * @file VertexBatch.java
 * @brief Batch accumulator for textured Micro3D primitives, stored in chunks of 255.
 */
public final class VertexBatch {

	private int[][] positionChunks;
	private int[][] normalChunks;
	private int[][] attributeChunks;
	private int[] currentChunk;
	private int renderFlags;
	private int count;
	private int verticesPerPrimitive;
	private int positionStride;
	private int attributeStride;
	private int capacity;
	public Texture texture;

	/**
	 * Begin a new batch of primitives.
	 *
	 * @param flags renderPrimitives flags; determines vertex and attr layout
	 * @param capacity maximum number of primitives in this batch
	 */
	public final boolean begin(int flags, int capacity) {
		renderFlags = flags;
		// Order matters: 0x3000000 contains 0x2000000, so the pair is tested before the single
		// bit. Without 0x2000000 this returns false and allocates nothing.
		if ((renderFlags & 0x4000000) != 0) {
			verticesPerPrimitive = 4;
		} else if ((renderFlags & 0x3000000) == 0x3000000) {
			verticesPerPrimitive = 3;
		} else if ((renderFlags & 0x2000000) != 0) {
			verticesPerPrimitive = 2;
		} else {
			return false;
		}
		// For example, four vertices per primitive give 12 ints.
		positionStride = verticesPerPrimitive * 3;
		if ((renderFlags & 0x3000) != 0) {
			// Two values per vertex only when a 0x3000 bit is set; at 0, the attributes argument
			// is never read.
			attributeStride = verticesPerPrimitive * 2;
		} else {
			attributeStride = 0;
		}
		this.capacity = capacity;
		count = 0;
		return allocate(this.capacity, verticesPerPrimitive);
	}

	/**
	 * Add primitives with contiguous vertex data and a translation.
	 *
	 * @param primCount number of primitives to add
	 * @param vertices vertex positions (x,y,z per vertex)
	 * @param normals per-primitive normals (3 per primitive)
	 * @param attributes per-vertex attribute values
	 * @param offset translation applied to vertex positions
	 */
	public final boolean addPrimitives(
		final int primCount,
		final int[] vertices,
		final int[] normals,
		final int[] attributes,
		final Vector3D offset)
	{
		for (int i = 0; i < primCount; i++) {
			// Stops at capacity and returns false, keeping the primitives already copied.
			if (count >= capacity) {
				return false;
			}
			// Storage is split into chunks of 255; for example, count 300 is chunk 1, slot 45.
			int chunk = count / 255;
			int local = count % 255;
			int vOffset = local * positionStride;
			// Input is indexed from i, so each call's arrays start at their first primitive.
			int inOffset = i * positionStride;
			currentChunk = positionChunks[chunk];
			for (int v = 0; v < verticesPerPrimitive; v++) {
				currentChunk[vOffset + 0] = vertices[inOffset + 0] + offset.x;
				currentChunk[vOffset + 1] = vertices[inOffset + 1] + offset.y;
				currentChunk[vOffset + 2] = vertices[inOffset + 2] + offset.z;
				vOffset += 3;
				inOffset += 3;
			}
			// One normal triple per primitive, not per vertex.
			int nOffset = local * 3;
			int inNormalOffset = i * 3;
			currentChunk = normalChunks[chunk];
			for (int idx = 0; idx < 3; idx++) {
				currentChunk[nOffset + idx] = normals[inNormalOffset + idx];
			}
			int aOffset = local * attributeStride;
			int inAttributeOffset = i * attributeStride;
			currentChunk = attributeChunks[chunk];
			for (int att = 0; att < attributeStride; att++) {
				currentChunk[aOffset + att] = attributes[inAttributeOffset + att];
			}
			count++;
		}
		return true;
	}

	/**
	 * Render accumulated primitives chunk by chunk and clear the batch.
	 */
	public final void render(Graphics3D graphics3D, FigureLayout layout, Effect3D effect3d) {
		// An empty batch issues no draw call.
		if (count <= 0) {
			return;
		}
		int fullChunks = count / 255;
		int trailing = count % 255;
		// Each full chunk is drawn as its own call of 255 primitives.
		for (int fc = 0; fc < fullChunks; fc++) {
			graphics3D.renderPrimitives(
				texture,
				TextMenuCanvas.offsetX,
				TextMenuCanvas.offsetY,
				layout,
				effect3d,
				renderFlags,
				255,
				positionChunks[fc],
				normalChunks[fc],
				attributeChunks[fc],
				Billboard3D.zeroBuffer);
		}
		if (trailing > 0) {
			graphics3D.renderPrimitives(
				texture,
				TextMenuCanvas.offsetX,
				TextMenuCanvas.offsetY,
				layout,
				effect3d,
				renderFlags,
				trailing,
				positionChunks[fullChunks],
				normalChunks[fullChunks],
				attributeChunks[fullChunks],
				Billboard3D.zeroBuffer);
		}
		// The arrays are kept, so the batch can be filled again without calling begin.
		count = 0;
	}

	/** Allocate chunked vertex/normal/attribute arrays. */
	private boolean allocate(int primitiveCount, int verticesPerPrimitive) {
		int fullChunks = primitiveCount / 255;
		int trailing = primitiveCount % 255;
		// For example, capacity 600 gives two full chunks plus one of 90. The last chunk is sized
		// exactly, which the capacity check in addPrimitives keeps from overrunning.
		int totalChunks = fullChunks + (trailing > 0 ? 1 : 0);
		positionChunks = new int[totalChunks][];
		normalChunks = new int[totalChunks][];
		attributeChunks = new int[totalChunks][];
		for (int chunk = 0; chunk < fullChunks; chunk++) {
			positionChunks[chunk] = new int[255 * verticesPerPrimitive * 3];
			normalChunks[chunk] = new int[255 * 3];
			attributeChunks[chunk] = new int[255 * verticesPerPrimitive * 2];
		}
		if (trailing > 0) {
			positionChunks[fullChunks] = new int[trailing * verticesPerPrimitive * 3];
			normalChunks[fullChunks] = new int[trailing * 3];
			attributeChunks[fullChunks] = new int[trailing * verticesPerPrimitive * 2];
		}
		return true;
	}
}
