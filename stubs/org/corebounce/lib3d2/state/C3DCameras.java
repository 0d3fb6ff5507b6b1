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
		final float[] poi = new float[3], up = { 0, 1, 0 };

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
		public Vector3Df getPoI(C3DOrigin origin) { return new Vector3Df(poi[0], poi[1], poi[2]); }
		public Value getTranslateWC() { return translate; }
		public Value getRotate() { return rotate; }
		public void fireValuesChanged() {}

		public Vector3Df getViewUpVector() { return v(basis()[2]); }
		public Vector3Df getNegatedViewVector() {
			float[] f = basis()[0];
			return new Vector3Df(-f[0], -f[1], -f[2]);
		}

		/** Unit forward, right and up vectors. */
		public float[][] basis() {
			float[] p = translate.c, f = norm(new float[] { poi[0] - p[0], poi[1] - p[1], poi[2] - p[2] }), r = norm(cross(f, up));
			return new float[][] { f, r, cross(r, f) };
		}

		static float[] cross(float[] a, float[] b) {
			return new float[] { a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0] };
		}

		static float[] norm(float[] a) {
			float l = (float) Math.sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2]);
			return new float[] { a[0] / l, a[1] / l, a[2] / l };
		}

		static Vector3Df v(float[] a) { return new Vector3Df(a[0], a[1], a[2]); }
	}

	/** A camera's translation or rotation (x, y, z). */
	public static class Value {
		public final float[] c = new float[3];

		public Vector3Df toVector3Df() { return Camera.v(c); }
		public void set(Vector3Df v) { System.arraycopy(v.c, 0, c, 0, 3); }
		public void y(float y) { c[1] = y; }
	}
}
