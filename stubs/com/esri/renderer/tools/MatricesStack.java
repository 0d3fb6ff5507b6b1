// Stand-in for the host's matrix stacks: model-view and projection, column-major, with push, pop and multiply.
package com.esri.renderer.tools;

import java.util.ArrayDeque;

public class MatricesStack {
	final MatrixStack mv = new MatrixStack(), proj = new MatrixStack();

	public MatricesStack() {
	}

	public MatricesStack(double[] mv, double[] proj) {
		this.mv.m = mv.clone();
		this.proj.m = proj.clone();
	}

	public MatrixStack getMv() { return mv; }
	public MatrixStack getProj() { return proj; }
	public double[] getMvCurrent(double[] store) { return mv.getMatrixColumnFirst(store); }
	public double[] getProjCurrent(double[] store) { return proj.getMatrixColumnFirst(store); }

	public static class MatrixStack {
		double[] m = identity();
		final ArrayDeque<double[]> stack = new ArrayDeque<>();

		static double[] identity() {
			return new double[] { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };
		}

		public void pushMatrix() { stack.push(m.clone()); }
		public void popMatrix() { m = stack.pop(); }
		public void loadIdentity() { m = identity(); }

		public double[] getMatrixColumnFirst(double[] store) {
			if (store == null) store = new double[16];
			System.arraycopy(m, 0, store, 0, 16);
			return store;
		}

		/** Current = current * a (column-major). */
		public void multMatrix(double[] a) {
			double[] r = new double[16];
			for (int c = 0; c < 4; c++)
				for (int row = 0; row < 4; row++)
					for (int k = 0; k < 4; k++) r[c * 4 + row] += m[k * 4 + row] * a[c * 4 + k];
			m = r;
		}

		public void multMatrix(float[] a) {
			double[] d = new double[16];
			for (int i = 0; i < 16; i++) d[i] = a[i];
			multMatrix(d);
		}

		public void translate(double x, double y, double z) {
			multMatrix(new double[] { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, x, y, z, 1 });
		}

		public void scale(double x, double y, double z) {
			multMatrix(new double[] { x, 0, 0, 0, 0, y, 0, 0, 0, 0, z, 0, 0, 0, 0, 1 });
		}

		/** Rotation by angle degrees about the axis (x, y, z), as glRotate. */
		public void rotate(double angle, double x, double y, double z) {
			double l = Math.sqrt(x * x + y * y + z * z), a = Math.toRadians(angle), c = Math.cos(a), s = Math.sin(a), t = 1 - c;
			x /= l; y /= l; z /= l;
			multMatrix(new double[] { t * x * x + c, t * x * y + s * z, t * x * z - s * y, 0, t * x * y - s * z, t * y * y + c,
					t * y * z + s * x, 0, t * x * z + s * y, t * y * z - s * x, t * z * z + c, 0, 0, 0, 0, 1 });
		}

		public void ortho(double l, double r, double b, double t, double n, double f) {
			multMatrix(new double[] { 2 / (r - l), 0, 0, 0, 0, 2 / (t - b), 0, 0, 0, 0, -2 / (f - n), 0,
					-(r + l) / (r - l), -(t + b) / (t - b), -(f + n) / (f - n), 1 });
		}
	}
}
