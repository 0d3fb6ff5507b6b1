// Stand-in for the host's cameras: a perspective camera with a position, a point of interest, an up vector and an angle of view.
package org.corebounce.lib3d2.state;

import org.corebounce.lib3d2.trans.C3DOrigin;
import org.corebounce.math.Vector3Df;

public class C3DCameras {
	public static class Camera {
		public boolean perspective = true;
		/** Vertical angle of view in degrees, near and far plane distances. */
		public float angleOfView = 45, near = 0.1f, far = 10000;
		final Value translate = new Value(), rotate = new Value();
		final float[] poi = new float[3];

		public Camera(Vector3Df position, Vector3Df poi, float angleOfView) {
			set(position, poi, angleOfView);
		}

		public void set(Vector3Df position, Vector3Df poi, float angleOfView) {
			translate.set(position);
			System.arraycopy(poi.c, 0, this.poi, 0, 3);
			this.angleOfView = angleOfView;
		}

		public float getAngleOfView() { return angleOfView; }
		/** The position; the camera is kept in render coordinates, so the origin changes nothing. */
		public Vector3Df getTranslate(C3DOrigin origin) { return translate.toVector3Df(); }
		public Vector3Df getPoI(C3DOrigin origin) { return new Vector3Df(poi); }
		public Value getTranslateWC() { return translate; }
		public Value getRotate() { return rotate; }
		public void fireValuesChanged() {}

		public Vector3Df getViewUpVector() { return new Vector3Df(basis()[2]); }
		public Vector3Df getNegatedViewVector() { return new Vector3Df(basis()[0]).negate(null); }

		/** Unit forward, right and up vectors (up is world y). */
		public float[][] basis() {
			Vector3Df f = getPoI(null).sub(translate.toVector3Df()).normalize(), r = f.cross(Vector3Df.Y).normalize();
			return new float[][] { f.c, r.c, r.cross(f).c };
		}
	}

	/** A camera's translation or rotation (x, y, z). */
	public static class Value {
		final float[] c = new float[3];

		public Vector3Df toVector3Df() { return new Vector3Df(c); }
		public void set(Vector3Df v) { System.arraycopy(v.c, 0, c, 0, 3); }
		public void y(float y) { c[1] = y; }
	}
}
