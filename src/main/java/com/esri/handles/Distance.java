/*
 * Defines the screen-space distance and occlusion queries a handle tool relies on, plus helpers
 * that map unit-cube points into a scope. `create` tries a `GpuDistance` and calls its `init` with
 * the current model; if either step throws anything, it returns a `ZeroDistance` and logs an info
 * message. `useFallback` installs a `ZeroDistance` on the tool directly and logs a warning. The
 * defaults report every point visible, the implementation ready and never too close, and
 * `postrender` does nothing, so subclasses override only what they support.
 */
package com.esri.handles;

import com.esri.prt.clients.ce.DerivationContext;
import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;
import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.CEModelProvider;

import java.util.List;

import javax.media.opengl.GL4;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.math.Matrix4x4;
import org.corebounce.math.Vector2Df;
import org.corebounce.math.Vector3Df;

public abstract class Distance
{

	/**
	 * Centres of the six faces of the unit cube: each point has one coordinate at 0 or 1 and the
	 * other two at 0.5.
	 */
	public static final Vector3Df[] facePoints = new Vector3Df[] { new Vector3Df(0.0, 0.5, 0.5), new Vector3Df(0.5, 0.0, 0.5), new Vector3Df(0.5, 0.5, 0.0), new Vector3Df(1.0, 0.5, 0.5), new Vector3Df(0.5, 1.0, 0.5), new Vector3Df(0.5, 0.5, 1.0), };

	/**
	 * The eight corners of the unit cube.
	 */
	public static final Vector3Df[] vertPoints = new Vector3Df[] { new Vector3Df(0.0f, 0.0f, 0.0f), new Vector3Df(1.0f, 0.0f, 0.0f), new Vector3Df(0.0f, 1.0f, 0.0f), new Vector3Df(0.0f, 0.0f, 1.0f), new Vector3Df(1.0f, 0.0f, 1.0f), new Vector3Df(1.0f, 1.0f, 0.0f), new Vector3Df(0.0f, 1.0f, 1.0f), new Vector3Df(1.0f, 1.0f, 1.0f), };

	public static final Vector3Df[] tmpVertPoints = new Vector3Df[vertPoints.length];


	/**
	 * Scales a copy of `matrix` by the per-axis `scale` and transforms each point of `inVert` with
	 * it, writing the results in order into `out`. `out` needs at least `inVert.length` slots or
	 * the loop throws `ArrayIndexOutOfBoundsException`.
	 */
	public static void toScope(Matrix4x4 matrix, Vector3Df scale, Vector3Df[] out, Vector3Df[] inVert)
	{
		// Works on a copy so that the scale applied below leaves the caller's matrix unchanged.
		final Matrix4x4 scopeMat = new Matrix4x4(matrix);

		scopeMat.scale(scale.c[0], scale.c[1], scale.c[2]);

		int i = 0;

		for (Vector3Df v : inVert)
			out[i++] = scopeMat.multiply4v(v, null);
	}
	
	/**
	 * Holds the six face centres of a scope after `toScope` has mapped them, one per entry of
	 * `facePoints`.
	 */
	public static class ScopeExtent
	{
		Vector3Df[] verts;
		
		public ScopeExtent(Matrix4x4 matrix, Vector3Df scale)
		{
			verts = new Vector3Df[facePoints.length];
			toScope(matrix, scale, verts, facePoints);
		}

		public Vector3Df[] getVerts()
		{
			return verts;
		}

		/**
		 * Not set by the constructor; it starts false until a caller assigns it.
		 */
		public boolean isVisible;
	}

	/**
	 * Range result of `fatRayCastNearest`; `GpuDistance` uses ±`Double.MAX_VALUE` to mean
	 * unbounded on both sides.
	 */
	public static class D2Res
	{
		public double min, max;
		public boolean hitSoftMin, hitSoftMax;
	}

	public Distance(STNTool tool)
	{
		this.tool = tool;
	}


	abstract public void init(CEModel cemodel);

	abstract public void dispose();

	abstract public void setSelection(DerivationContext ctx);

	abstract public void prerender(GL4 gl, C3DContext viewport, MatricesStack matrices, IRenderer.IImmutableState state);

	public void postrender(GL4 gl, C3DContext viewport, MatricesStack matrices, IRenderer.IImmutableState state)
	{}

	abstract public D2Res fatRayCastNearest(C3DContext viewport, Vector3Df startSS, Vector3Df endSS, Vector3Df scopeRight, Vector3Df scopeUp, HandleScope scopeXStretch);

	abstract public boolean isLineInside(Vector3Df begin, Vector3Df end, int frameBorderThickness, C3DContext ctx);

	abstract public void addOccludingDimensionLine(Vector3Df start, Vector3Df end, C3DContext ctx);

	abstract public void addOccludingExtensionLine(Vector3Df start, Vector3Df end, C3DContext ctx);

	public boolean isVisible(C3DContext ctx, Vector3Df point)
	{
		return true;
	}

	/**
	 * Bounds are inclusive: with a GL width of 800, x = 800 counts as inside and x = 800.5 as
	 * outside.
	 */
	public static boolean outsideViewport(Vector3Df pt, C3DContext ctx)
	{
		Vector2Df s = ctx.getSize().getGL();

		return pt.x() < 0 || pt.x() > s.x() || pt.y() < 0 || pt.y() > s.y();

	}

	/**
	 * Catching `Throwable` lets any failure while building or initialising the GPU path, errors
	 * included, fall through to the software implementation.
	 */
	static public Distance create(HandleTool tool)
	{
		Distance result;

		CEModel model = CEModelProvider.getDefault().getCurrentModel();

		try
		{
			result = new GpuDistance(tool);
			result.init(model);
		}
		catch (Throwable t)
		{
			result = new ZeroDistance(tool);
			
			if(result instanceof ZeroDistance)
				Activator.getDefault().log.info("handles using software fallback");
		}
		return result;
	}

	/**
	 * Tool passed at construction; `GpuDistance` casts it to `HandleTool` in `init`.
	 */
	STNTool tool;

	public boolean isReady(C3DContext ctx)
	{
		return true;
	}

	public boolean isTooClose(C3DContext ctx)
	{
		return false;
	}

	abstract public List<Float> findOccludedIntervals(C3DContext ctx, Vector3Df startFat, Vector3Df endFat, float minIntervalDepth);

	/**
	 * Replaces the tool's distance implementation immediately, without trying the GPU path.
	 */
	public static void useFallback(HandleTool tool)
	{
		tool.setDistance(new ZeroDistance(tool));
		doWarning();
	}

	private static void doWarning()
	{
		Activator.getDefault().log.warning("Warning: Graphics card does not support handles");
	}

}
