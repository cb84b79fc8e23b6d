import com.mascotcapsule.micro3d.v3.AffineTrans;

/**
 * Fixed-point helpers for Micro3D, where 4096 is 1.0.
 */
public final class VectorMath {

	/** Makes trans the identity transform. */
	public static final void setIdentity(AffineTrans trans) {
		trans.m00 = 4096;
		trans.m01 = 0;
		trans.m02 = 0;
		trans.m03 = 0;
		trans.m10 = 0;
		trans.m11 = 4096;
		trans.m12 = 0;
		trans.m13 = 0;
		trans.m20 = 0;
		trans.m21 = 0;
		trans.m22 = 4096;
		trans.m23 = 0;
	}
}
