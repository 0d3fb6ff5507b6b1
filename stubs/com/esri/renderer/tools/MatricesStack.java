// Stand-in for the host's matrix stacks: model-view and projection, column-major, with push, pop and multiply.
package com.esri.renderer.tools;

import java.util.ArrayDeque;

import org.corebounce.math.Matrix4x4;

public class MatricesStack {
	final MatrixStack mv = new MatrixStack(), proj = new MatrixStack();

	public MatricesStack(double[] mv, double[] proj) {
		this.mv.m.setColumnFirst(mv);
		this.proj.m.setColumnFirst(proj);
	}

	public MatrixStack getMv() { return mv; }
	public MatrixStack getProj() { return proj; }
	public double[] getMvCurrent(double[] store) { return mv.getMatrixColumnFirst(store); }
	public double[] getProjCurrent(double[] store) { return proj.getMatrixColumnFirst(store); }

	public static class MatrixStack {
		Matrix4x4 m = new Matrix4x4();
		final ArrayDeque<Matrix4x4> stack = new ArrayDeque<>();

		public void pushMatrix() { stack.push(new Matrix4x4(m)); }
		public void popMatrix() { m = stack.pop(); }
		public void loadIdentity() { m = new Matrix4x4(); }
		public double[] getMatrixColumnFirst(double[] store) { return m.toArrayColumnFirst(store); }

		/** Current = current * a (column-major). */
		public void multMatrix(double[] a) {
			Matrix4x4 b = new Matrix4x4();
			b.setColumnFirst(a);
			m.multiply(b);
		}

		public void multMatrix(float[] a) {
			double[] d = new double[16];
			for (int i = 0; i < 16; i++) d[i] = a[i];
			multMatrix(d);
		}

		public void translate(double x, double y, double z) { m.translate(x, y, z); }
		public void scale(double x, double y, double z) { m.scale(x, y, z); }
		/** Rotation by angle degrees about the axis (x, y, z), as glRotate. */
		public void rotate(double angle, double x, double y, double z) { m.rotate(Math.toRadians(angle), x, y, z); }

		public void ortho(double l, double r, double b, double t, double n, double f) {
			multMatrix(new double[] { 2 / (r - l), 0, 0, 0, 0, 2 / (t - b), 0, 0, 0, 0, -2 / (f - n), 0,
					-(r + l) / (r - l), -(t + b) / (t - b), -(f + n) / (f - n), 1 });
		}
	}
}
