/*
 * Plain stand-in for the phone's MascotCapsule Micro3D v3 renderer, which no registry serves.
 * It holds only the members the game calls and draws nothing.
 */
package com.mascotcapsule.micro3d.v3;

public class Effect3D {

	/**
	 * Keeps no argument, unlike Micro3D, which stores them.
	 */
	public Effect3D(Light light, int shading, boolean semiTransparent, Texture sphereMap) {
	}
}
