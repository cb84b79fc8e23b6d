/*
 * Plain stand-in for the phone's MascotCapsule Micro3D v3 renderer, which no registry serves.
 * It holds only the members the game calls and draws nothing.
 */
package com.mascotcapsule.micro3d.v3;

public class AffineTrans {

	public int m00, m01, m02, m03;
	public int m10, m11, m12, m13;
	public int m20, m21, m22, m23;
}
