/*
 * Plain stand-in for the phone's MascotCapsule Micro3D v3 renderer, which no registry serves.
 * It holds only the members the game calls and draws nothing.
 */
package com.mascotcapsule.micro3d.v3;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {

	public void bind(Graphics graphics) {
	}

	public void renderPrimitives(Texture texture, int x, int y, FigureLayout layout, Effect3D effect,
			int command, int numPrimitives, int[] vertexCoords, int[] normals, int[] textureCoords, int[] colors) {
	}

	public void flush() {
	}

	public void release(Graphics graphics) {
	}
}
