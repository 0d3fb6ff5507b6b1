// Stand-in for the host's immediate-mode style vertex buffer builder; what it is given is drawn nowhere.
package org.corebounce.lib3d2.buffers;

import com.esri.renderer.IRenderer.IImmutableState;
import com.esri.renderer.tools.MatricesStack;

import javax.media.opengl.GL4;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.IC3DDisposable;

/**
 * Every method has an empty body, so vertices, normals and colours given here are dropped and
 * nothing is drawn.
 */
public class C3DVboBuilder implements IC3DDisposable {
	public enum RuntimeTriangulation { NONE, LINE_STRIP, QUADS, QUAD_STRIP, TRIANGLE_FAN }

	public void beginUpdate() {}
	public void setRuntimeTriangulation(RuntimeTriangulation t) {}
	public void restartRuntimeTriangulation() {}
	public void normal(double x, double y, double z) {}
	public void color(float r, float g, float b) {}
	public void color(float r, float g, float b, float a) {}
	public void color(float[] c, int offset, int n) {}
	public void vertex(double x, double y) {}
	public void vertex(double x, double y, double z) {}
	public void vertex(float[] v, int offset) {}
	public void endUpdateAndDraw(C3DContext ctx, GL4 gl, IImmutableState s, MatricesStack ms, int mode) {}
	@Override
	public void dispose(GL4 gl) {}
}
