// Stand-in for the host's viewport context: a perspective camera and a viewport size (mapping world to screen and back), view flags, colours, renderer and quadrics.
package org.corebounce.lib3d2;

import com.esri.renderer.IRenderer;
import com.esri.renderer.IRenderer.IImmutableState;
import com.esri.renderer.IRenderer.PolygonMode;
import com.esri.renderer.tools.MatricesStack;

import java.util.HashSet;
import java.util.Set;

import javax.media.opengl.GL;
import javax.media.opengl.GL4;

import org.corebounce.lib3d2.leaf.C3DText.FontHandle;
import org.corebounce.lib3d2.misc.C3DNearFar;
import org.corebounce.lib3d2.misc.C3DShaderRegistry;
import org.corebounce.lib3d2.state.C3DCameras.Camera;
import org.corebounce.lib3d2.trans.C3DProjectionMatrix;
import org.corebounce.lib3d2.units.C3DRenderCore;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.hid.UIScalar;
import org.corebounce.ui.hid.UIVector;

/** Screen coordinates are GL pixels, x right and y down from the top left corner; depth is 0 (near) to 1 (far). */
public class C3DContext {
	public final C3DRenderCore renderHost;
	public int width, height;
	public boolean isolationEnabled, tumbling;
	public final Set<String> viewFlags = new HashSet<>(Set.of("MODEL"));
	/** Objects not shown in this viewport. */
	public final Set<Object> hidden = new HashSet<>();
	public C3DColor wireframeColor = new C3DColor(0.9f, 0.9f, 0.9f, 1), wireframeSel2Color = new C3DColor(1, 0.6f, 0, 1),
			errorColor = new C3DColor(1, 0, 0, 1), backgroundColor = new C3DColor(0.3f, 0.3f, 0.3f, 1);
	final Camera camera;
	final Quadrics quadrics = new Quadrics();
	final IRenderer renderer = new IRenderer() {
		@Override
		public void clearNow(boolean color, boolean depth, float r, float g, float b, float a, IImmutableState s) {
			renderHost.gl.glClearColor(r, g, b, a);
			renderHost.gl.glClear((color ? GL.GL_COLOR_BUFFER_BIT : 0) | (depth ? GL.GL_DEPTH_BUFFER_BIT : 0));
		}
	};

	public C3DContext(C3DRenderCore core, int width, int height, Camera camera) {
		renderHost = core;
		this.width = width;
		this.height = height;
		this.camera = camera;
	}

	public Camera getCamera() { return camera; }
	public IRenderer getRenderer() { return renderer; }
	public Quadrics getQuadrics() { return quadrics; }
	public C3DContext getViewport() { return this; }
	public UIVector getSize() { return UIVector.fromGL(width, height); }
	public boolean isViewFlagSet(String flag) { return viewFlags.contains(flag); }
	public boolean isTumbling() { return tumbling; }
	public boolean isVisible(Object o) { return !hidden.contains(o); }
	public boolean shouldRunUnit(Object unit) { return true; }
	public void bindDefaultRenderTarget(GL4 gl) {}
	public void dispose(IC3DDisposable d) { d.dispose(renderHost.gl); }
	public C3DNearFar updateAndGetNearFar() { return new C3DNearFar(camera.near, camera.far); }

	float tan() { return (float) Math.tan(Math.toRadians(camera.angleOfView) / 2); }
	float aspect() { return (float) width / height; }
	float[] eye() { return camera.getTranslate(null).c; }
	static float dot(float[] a, float[] b) { return a[0] * b[0] + a[1] * b[1] + a[2] * b[2]; }

	public C3DProjectionMatrix getShallowCopyProjectionMatrix() {
		float[] e = eye(), p = camera.getPoI(null).c, d = { p[0] - e[0], p[1] - e[1], p[2] - e[2] };
		return new C3DProjectionMatrix(camera.angleOfView, aspect(), camera.perspective ? 0 : 1, (float) Math.sqrt(dot(d, d)) * tan());
	}

	/** The camera's view matrix, column-major. */
	public double[] getMVMatrix() {
		float[][] b = camera.basis();
		float[] e = eye(), r = b[1], u = b[2], f = b[0];
		return new double[] { r[0], u[0], -f[0], 0, r[1], u[1], -f[1], 0, r[2], u[2], -f[2], 0, -dot(r, e), -dot(u, e), dot(f, e), 1 };
	}

	/** The perspective projection, column-major. */
	public double[] getProjectionMatrix() {
		double c = 1 / tan(), n = camera.near, f = camera.far;
		return new double[] { c / aspect(), 0, 0, 0, 0, c, 0, 0, 0, 0, (f + n) / (n - f), -1, 0, 0, 2 * f * n / (n - f), 0 };
	}

	/** Screen position and depth of a point; store may be p itself. */
	public Vector3Df mapToViewportLegacy(Vector3Df p, Vector3Df store) {
		float[][] b = camera.basis();
		float[] e = eye(), v = { p.c[0] - e[0], p.c[1] - e[1], p.c[2] - e[2] };
		float z = dot(v, b[0]), x = dot(v, b[1]) / (z * tan() * aspect()), y = dot(v, b[2]) / (z * tan()), n = camera.near, f = camera.far;
		if (store == null) store = new Vector3Df();
		store.set((x + 1) / 2 * width, (1 - y) / 2 * height, ((f + n) / (f - n) - 2 * f * n / ((f - n) * z) + 1) / 2);
		return store;
	}

	public Vector3Df mapToViewportLegacy(Vector3Df p) { return mapToViewportLegacy(p, null); }

	public UIVector mapToViewport(Vector3Df p) {
		Vector3Df s = mapToViewportLegacy(p);
		return UIVector.fromGL(s.c[0], s.c[1]);
	}

	/** Unit direction of the view ray through the screen point (x, y). */
	float[] ray(float x, float y) {
		float[][] b = camera.basis();
		float sx = (2 * x / width - 1) * tan() * aspect(), sy = (1 - 2 * y / height) * tan(), d[] = new float[3];
		for (int i = 0; i < 3; i++) d[i] = b[0][i] + sx * b[1][i] + sy * b[2][i];
		float l = (float) Math.sqrt(dot(d, d));
		return new float[] { d[0] / l, d[1] / l, d[2] / l };
	}

	/** Origin (the eye) and unit direction of the view ray through p; origin and dir may be the same vector. */
	public void getViewRay(UIVector p, Vector3Df origin, Vector3Df dir) {
		float[] e = eye(), d = ray(p.getGL().x(), p.getGL().y());
		origin.set(e[0], e[1], e[2]);
		dir.set(d[0], d[1], d[2]);
	}

	/** The point on the near plane under the screen point (x, y). */
	public Vector3Df mapToNearplane(float x, float y) {
		float[] e = eye(), d = ray(x, y);
		float t = camera.near / dot(d, camera.basis()[0]);
		return new Vector3Df(e[0] + t * d[0], e[1] + t * d[1], e[2] + t * d[2]);
	}

	/** Where the view ray through p meets the plane n.x + d = 0; null if parallel or behind the eye. */
	public Vector3Df mapToRenderCoordinatesPlanar(UIVector p, Vector3Df n, float d) {
		float[] e = eye(), r = ray(p.getGL().x(), p.getGL().y());
		float den = dot(n.c, r), t = -(dot(n.c, e) + d) / den;
		return den == 0 || t < 0 ? null : new Vector3Df(e[0] + t * r[0], e[1] + t * r[1], e[2] + t * r[2]);
	}

	/** World length of the given number of pixels at the depth of p. */
	public float mapViewportToRenderScale(Vector3Df p, float pixels) {
		float[] e = eye(), v = { p.c[0] - e[0], p.c[1] - e[1], p.c[2] - e[2] };
		return pixels * 2 * Math.abs(dot(v, camera.basis()[0])) * tan() / height;
	}

	public float mapViewportToRenderScale(Vector3Df p, UIScalar pixels) { return mapViewportToRenderScale(p, pixels.getGL()); }

	public IImmutableState setThickLinesShader(GL4 gl, IImmutableState s, float width, boolean b) {
		return renderer.setProgram(s, C3DShaderRegistry.getGLSLProgram(renderHost, "thickLines"));
	}

	public IImmutableState setPointSizeShader(GL4 gl, IImmutableState s, float size, boolean b) {
		return renderer.setProgram(s, C3DShaderRegistry.getGLSLProgram(renderHost, "pointSize"));
	}

	public void bitmapString(GL4 gl, IImmutableState s, MatricesStack ms, FontHandle font, String text, C3DColor bg, Vector3Df pos, boolean a,
			boolean b, C3DColor fg, boolean c) {}

	/** Quadric draw calls; they draw nothing. */
	public static class Quadrics {
		public void drawCallSolidCube(GL4 gl, C3DContext c, IImmutableState s, double[] mv, double[] p, float size) {}
		public void drawCallSphere(GL4 gl, C3DContext c, IImmutableState s, double[] mv, double[] p, PolygonMode m, float r) {}
		public void drawCallHemiSphere(GL4 gl, C3DContext c, IImmutableState s, double[] mv, double[] p, PolygonMode m, float r) {}
		public void drawCallCone(GL4 gl, C3DContext c, IImmutableState s, double[] mv, double[] p, PolygonMode m, float r) {}
		public void drawCallCylinder(GL4 gl, C3DContext c, IImmutableState s, double[] mv, double[] p, PolygonMode m, double base, double top, double h, int slices, int stacks) {}
		public void drawCallDisk(GL4 gl, C3DContext c, IImmutableState s, double[] mv, double[] p, PolygonMode m, double in, double out, int slices, int loops) {}
		public void drawCallPartialDisk(GL4 gl, C3DContext c, IImmutableState s, double[] mv, double[] p, PolygonMode m, double in, double out, int slices, int loops, double start, double sweep) {}
		public void drawCallRect(GL4 gl, C3DContext c, IImmutableState s, double[] mv, double[] p, float x0, float y0, float x1, float y1) {}
	}
}
