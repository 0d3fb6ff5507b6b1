// Stand-in for the host's math library: 4x4 double matrix; points are column vectors (p' = M p), translation in m03, m13, m23.
package org.corebounce.math;

import java.awt.geom.NoninvertibleTransformException;

public class Matrix4x4 {
	public double m00 = 1, m01, m02, m03, m10, m11 = 1, m12, m13, m20, m21, m22 = 1, m23, m30, m31, m32, m33 = 1;

	public Matrix4x4() {}
	public Matrix4x4(Matrix4x4 m) { setRowFirst(m.rowFirst()); }
	public Matrix4x4(double... rowFirst) { setRowFirst(rowFirst); }
	public static Matrix4x4 identity() { return new Matrix4x4(); }

	private double[] rowFirst() { return new double[] { m00, m01, m02, m03, m10, m11, m12, m13, m20, m21, m22, m23, m30, m31, m32, m33 }; }
	public void setRowFirst(double[] m) {
		m00 = m[0]; m01 = m[1]; m02 = m[2]; m03 = m[3];
		m10 = m[4]; m11 = m[5]; m12 = m[6]; m13 = m[7];
		m20 = m[8]; m21 = m[9]; m22 = m[10]; m23 = m[11];
		m30 = m[12]; m31 = m[13]; m32 = m[14]; m33 = m[15];
	}
	public void setRowFirst(double[][] m) {
		double[] a = new double[16];
		for (int i = 0; i < 16; i++) a[i] = m[i / 4][i % 4];
		setRowFirst(a);
	}
	public void setColumnFirst(double... m) { setRowFirst(transpose(m, new double[16])); }
	public void toArray(double[][] m) {
		double[] a = rowFirst();
		for (int i = 0; i < 16; i++) m[i / 4][i % 4] = a[i];
	}
	public double[] toArrayColumnFirst(double[] r) { return transpose(rowFirst(), r == null ? new double[16] : r); }
	private static double[] transpose(double[] a, double[] r) {
		for (int i = 0; i < 16; i++) r[i] = a[i % 4 * 4 + i / 4];
		return r;
	}

	private static double[] mul(double[] a, double[] b) {
		double[] r = new double[16];
		for (int i = 0; i < 16; i++) for (int k = 0; k < 4; k++) r[i] += a[i / 4 * 4 + k] * b[k * 4 + i % 4];
		return r;
	}
	/** this = this * m */
	public Matrix4x4 multiply(Matrix4x4 m) { setRowFirst(mul(rowFirst(), m.rowFirst())); return this; }
	/** this = m * this */
	public Matrix4x4 preMultiply(Matrix4x4 m) { setRowFirst(mul(m.rowFirst(), rowFirst())); return this; }
	public Matrix4x4 translate(double x, double y, double z) { return multiply(new Matrix4x4(1, 0, 0, x, 0, 1, 0, y, 0, 0, 1, z, 0, 0, 0, 1)); }
	public Matrix4x4 scale(double x, double y, double z) { return multiply(new Matrix4x4(x, 0, 0, 0, 0, y, 0, 0, 0, 0, z, 0, 0, 0, 0, 1)); }
	/** Right-handed rotation by angle (radians) about the axis (x, y, z). */
	public Matrix4x4 rotate(double angle, double x, double y, double z) {
		double l = Math.sqrt(x * x + y * y + z * z), c = Math.cos(angle), s = Math.sin(angle), t = 1 - c;
		x /= l; y /= l; z /= l;
		return multiply(new Matrix4x4(t * x * x + c, t * x * y - s * z, t * x * z + s * y, 0,
				t * x * y + s * z, t * y * y + c, t * y * z - s * x, 0,
				t * x * z - s * y, t * y * z + s * x, t * z * z + c, 0,
				0, 0, 0, 1));
	}

	/** Transforms the point v (w = 1) into r (a new vector when null). */
	public Vector3Df multiply4v(Vector3Df v, Vector3Df r) {
		double x = v.c[0], y = v.c[1], z = v.c[2];
		return (r == null ? new Vector3Df() : r).set((float) (m00 * x + m01 * y + m02 * z + m03),
				(float) (m10 * x + m11 * y + m12 * z + m13), (float) (m20 * x + m21 * y + m22 * z + m23));
	}
	public Vector3Df getCol3(int i) {
		double[] a = rowFirst();
		return new Vector3Df(a[i], a[4 + i], a[8 + i]);
	}

	public Matrix4x4 createInverse(Matrix4x4 r) throws NoninvertibleTransformException {
		double[] a = rowFirst();
		double[][] m = new double[4][8];
		for (int i = 0; i < 4; i++) {
			System.arraycopy(a, 4 * i, m[i], 0, 4);
			m[i][4 + i] = 1;
		}
		for (int c = 0; c < 4; c++) {
			int p = c;
			for (int i = c + 1; i < 4; i++) if (Math.abs(m[i][c]) > Math.abs(m[p][c])) p = i;
			if (Math.abs(m[p][c]) < 1e-12) throw new NoninvertibleTransformException("singular matrix");
			double[] t = m[c]; m[c] = m[p]; m[p] = t;
			for (int j = 7; j >= c; j--) m[c][j] /= m[c][c];
			for (int i = 0; i < 4; i++) if (i != c) for (int j = 7; j >= c; j--) m[i][j] -= m[i][c] * m[c][j];
		}
		for (int i = 0; i < 16; i++) a[i] = m[i / 4][4 + i % 4];
		if (r == null) r = new Matrix4x4();
		r.setRowFirst(a);
		return r;
	}
}
