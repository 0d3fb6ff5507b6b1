// Stand-in for the host's projection matrix: angle of view, aspect, and an orthographic blend (0 perspective, 1 orthographic).
package org.corebounce.lib3d2.trans;

import org.corebounce.lib3d2.misc.C3DNearFar;

public class C3DProjectionMatrix {
	final float angleOfView, aspect, orthoHalfHeight;
	float ortho;

	public C3DProjectionMatrix(float angleOfView, float aspect, float ortho, float orthoHalfHeight) {
		this.angleOfView = angleOfView;
		this.aspect = aspect;
		this.ortho = ortho;
		this.orthoHalfHeight = orthoHalfHeight;
	}

	public float aspect() { return aspect; }
	public float ortho() { return ortho; }
	public void ortho(float ortho) { this.ortho = ortho; }

	/** Half the vertical extent of the view at the near plane (orthographic: of the view volume); the caller scales by the aspect. */
	public float getHalfWidth(C3DNearFar nf) {
		return ortho >= 1 ? orthoHalfHeight : nf.getNear() * (float) Math.tan(Math.toRadians(angleOfView) / 2);
	}
}
