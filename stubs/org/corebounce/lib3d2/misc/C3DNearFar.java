// Stand-in for the host's near and far plane distances of a viewport.
package org.corebounce.lib3d2.misc;

public class C3DNearFar {
	final float near, far;

	public C3DNearFar(float near, float far) {
		this.near = near;
		this.far = far;
	}

	public float getNear() { return near; }
	public float getFar() { return far; }
}
