/*
 * Implements the distance queries with a `GpuImageContentUnit`, which `init` inserts into the
 * current model's scene and `dispose` removes. The queries read that unit's per-viewport
 * `GpuImage` objects. Screen-space inputs are flipped in Y (height − y) before reaching a
 * `GpuImage`. Point visibility is cached per viewport in a `State`: `isVisible` records every
 * point it is asked about and answers from the previous frame. `postrender` rolls the current set
 * into the previous one and pushes it to the unit when a refresh is needed. `init` must run before
 * the other methods, since most of them use `handleUnit` or `scene`.
 */
package com.esri.handles;

import com.esri.prt.clients.ce.DerivationContext;
import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;
import com.procedural.cemodel.CEModel;

import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.media.opengl.GL4;

import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DScene;
import org.corebounce.math.IntersectionUtilities;
import org.corebounce.math.Vector2Df;
import org.corebounce.math.Vector3Df;

public class GpuDistance extends Distance
{
	public GpuImageContentUnit handleUnit;
	/**
	 * Set by `isVisible` when a point had no earlier answer; this makes the next `postrender` push
	 * a new visibility set.
	 */
	private boolean flipOcclusionQueries = false;
	private C3DBoundingBox bb;
	private C3DScene scene;
	final static float[] depthValue = new float[1];
	final static FloatBuffer depthBuffer = FloatBuffer.wrap(depthValue);

	/**
	 * One `State` per viewport, created on first use by `getState` and dropped by `dispose`.
	 */
	Map<C3DContext, State> ctx2state = new HashMap<C3DContext, State>(); 

	public GpuDistance(HandleTool tool)
	{
		super(tool);
	}


	@Override
	public void init(CEModel model)
	{ 
        // Exceptions thrown here propagate to `Distance.create`, which then falls back to
        // `ZeroDistance`.
        scene = model.getUI().getScene();
		 
		this.handleUnit = new GpuImageContentUnit(scene, (HandleTool)tool);

		scene.insert(handleUnit);
	}
	
	@Override
	public void dispose()
	{
      // Nulling `handleUnit` makes a repeated `dispose` skip the unit; removal from the scene is
      // skipped when the scene is already disposed.
      if(handleUnit != null) 
      {
      	if(!scene.isDisposed())
      		scene.remove(handleUnit);
      		
      	handleUnit.dispose(); 
      	handleUnit = null;
      }
      
      ctx2state.clear();
	}

	@Override
	public void setSelection(DerivationContext ctx)
	{
		if(handleUnit != null)
			handleUnit.setObjectSelection(ctx);
		
		// A fresh box is built on every call, so a null selection leaves it empty.
		bb = new C3DBoundingBox();
		
		if(ctx != null)
			bb.add(ctx.getDerivable().getBoundingBox());
	}

	@Override
	public void prerender(GL4 gl, C3DContext viewport, MatricesStack matrices, IRenderer.IImmutableState state)
	{
		// Resets the extension-line image for this viewport before drawing; this needs
		// `handleUnit` to be set.
		setupShadow(handleUnit.getExtensionLineGI(viewport), viewport);
	}

	@Override
	public void postrender(GL4 gl, C3DContext viewport, MatricesStack matrices, IRenderer.IImmutableState state)
	{
		final State occlusionState = getState(viewport);
		
		// Refreshes when some point was unknown this frame, or when the previous frame had more
		// than 50 more points than this one (e.g. 120 old vs 60 new gives 60 > 50).
		if(flipOcclusionQueries || occlusionState.oldOcclusionPts.size() - occlusionState.occlusionPts.size() > 50)
		{
			// Points that had an earlier answer keep it; new points keep the true placeholder set
			// in `isVisible`.
			for(Vector3Df pt : occlusionState.occlusionPts.keySet())
			{
				Boolean oldState = occlusionState.oldOcclusionPts.get(pt);
				
				if(oldState != null)
					occlusionState.occlusionPts.put(pt, oldState);
			}
			
			occlusionState.oldOcclusionPts = occlusionState.occlusionPts;
			handleUnit.setVisibilityLocations(viewport, occlusionState.oldOcclusionPts);
			flipOcclusionQueries = false;
		}
		// Always starts the next frame with an empty set, so only points queried in that frame are
		// carried forward.
		occlusionState.occlusionPts = new LinkedHashMap<Vector3Df, Boolean>();
	}

	private State getState(C3DContext viewport)
	{
		State state = ctx2state.get(viewport);
		
		if(state == null)
			ctx2state.put(viewport, state = new State());
		
		return state;
	}

	@Override
	public boolean isVisible(C3DContext viewport, Vector3Df pt)
	{
		boolean result = true;
		
		// With occlusion disabled or a null point, every point counts as visible.
		if(HandleTool.USE_OCCLUSION && pt != null)
		{
			final State occlusionState = getState(viewport);
			
	    Boolean oldState = occlusionState.oldOcclusionPts.get(pt);
	    // Records the point for this frame with a placeholder true; `postrender` later replaces it
	    // with the earlier answer if one exists.
	    occlusionState.occlusionPts.put(pt, true);
	    
	    if(oldState != null)
	    	result = oldState;
	    else
	    	flipOcclusionQueries = true;
		}
		return result;
	}

	
	/**
	 * Sizes the image to the viewport's GL size and, for each direction, makes sure the
	 * per-direction float array has `columns >> downSizeBits` entries. For example, 1024 columns
	 * with a shift of 2 gives 256 entries. A missing array or one of a different length is
	 * replaced by a new array, which Java fills with 0.0f; an array of the right length is reset
	 * to 1.0f.
	 */
	static private void setupShadow(GpuImage gpuImage, C3DContext viewport)
	{
		if(gpuImage == null)
			return;
		
		Vector2Df size = viewport.getViewport().getSize().getGL();
		
		gpuImage.setDimension((int)size.x(), (int)size.y());
		 
		for(GpuImage.Direction dir : GpuImage.Direction.values())
		{
			int reqWordCount = gpuImage.getColumns(dir) >> GpuImageContentUnit.downSizeBits;
			
			if(gpuImage.getWithLines(dir) == null || gpuImage.getWithLines(dir).length != reqWordCount)
				gpuImage.setWithLines(dir, new float[reqWordCount]);
			else
				Arrays.fill(gpuImage.getWithLines(dir), 1.0f);
		}
	}
	
	@Override
	public D2Res fatRayCastNearest(C3DContext viewport, Vector3Df startSS, Vector3Df endSS, Vector3Df scopeRightSS, Vector3Df scopeUpSS, HandleScope scopeXStretch)
	{
		// flip Y - GPU coordinates
		float height = viewport.getViewport().getSize().getGL().y();
		// Points are flipped against the viewport height (height 600, y 100 → 500); the two
		// direction vectors below only have their y negated, since they are offsets, not
		// positions.
		startSS = new Vector3Df(startSS.c[0], height - startSS.c[1], 0);
		endSS = new Vector3Df(endSS.c[0], height - endSS.c[1], 0);
		scopeRightSS = new Vector3Df(scopeRightSS.c[0], -scopeRightSS.c[1], 0);
		scopeUpSS = new Vector3Df(scopeUpSS.c[0], -scopeUpSS.c[1], 0);
		
		
		final D2Res res = new D2Res();
		
		// When both ends lie off screen, the range is reported as unbounded instead of querying
		// the image.
		if(outsideViewport(startSS, viewport) && outsideViewport(endSS, viewport))
		{
			res.min = -Double.MAX_VALUE;
			res.max = Double.MAX_VALUE;
			return res;
		}
			
		GpuImage img = handleUnit.getObjectGI(viewport);
		
		// With no image yet, the result keeps its default `min = max = 0`.
		if(img == null)
			return res;
		
		// A mostly horizontal segment (|dx| > |dy|, e.g. dx 100, dy 20) is searched using the
		// Top/Bottom pair; otherwise Left/Right is used.
		boolean preferVertical = Math.abs(endSS.c[0] - startSS.c[0]) > Math.abs(endSS.c[1]-startSS.c[1]);

		
		double[] avail = img.leftOf2(preferVertical
				? GpuImage.Direction.Top 
				: GpuImage.Direction.Left, 
				preferVertical
				? GpuImage.Direction.Bottom 
				: GpuImage.Direction.Right, 
				startSS, endSS, scopeRightSS, scopeUpSS, handleUnit.getExtensionLineGI(viewport));



		res.min = avail[0];
		res.max = avail[1];
		
		return res;
	}
	

	@Override
	public boolean isLineInside(Vector3Df begin, Vector3Df end, int frameBorderThickness, C3DContext ctx)
	{
		float height = ctx.getViewport().getSize().getGL().y();
		begin = new Vector3Df(begin.c[0], height - begin.c[1], 0);
		end = new Vector3Df(end.c[0], height - end.c[1], 0);

		// With no object image for this viewport, the line is reported as not inside.
		final GpuImage img = handleUnit.getObjectGI(ctx);
		if(img == null)
			return false;

		return img.isInside(begin, end, frameBorderThickness);
	}

	@Override
	public void addOccludingDimensionLine(Vector3Df start, Vector3Df end, C3DContext viewport)
	{
		if(handleUnit == null)
			return;
		
		final GpuImage img = handleUnit.getObjectGI(viewport);
		
		if(img == null)
			return;
		
		// Here the Y flip uses the image's `dims[3]`, not the viewport height used by the other
		// queries.
		img.addLine(new Vector3Df(start.c[0], img.dims[3] - start.c[1], 0), new Vector3Df(end.c[0], img.dims[3] - end.c[1], 0), 0);
	}


	@Override
	public void addOccludingExtensionLine(Vector3Df startWS, Vector3Df endWS, C3DContext viewport)
	{
	}


	@Override
	public boolean isReady(C3DContext viewport)
	{
		if(handleUnit != null && handleUnit.isReady(viewport))
			return true;
			
		return false;
	}


	@Override
	public boolean isTooClose(C3DContext viewport)
	{
		return handleUnit.isTooClose(viewport);
	}

	@Override
	public List<Float> findOccludedIntervals(C3DContext viewport, Vector3Df startFat, Vector3Df endFat, float minIntervalDepth)
	{
		float h = viewport.getViewport().getSize().getGL().y();
		Vector3Df startSS = new Vector3Df(startFat.c[0], h -startFat.c[1], 0);
		Vector3Df endSS = new Vector3Df(endFat.c[0], h -endFat.c[1], 0);
		
		final GpuImage img = handleUnit.getObjectGI(viewport);
		// With no object image, no intervals are reported.
		if(img == null)
			return Collections.emptyList();

		return img.findOccludedIntervals(viewport, startSS, endSS, minIntervalDepth);
	}

	
	/**
	 * Per-viewport visibility cache: `occlusionPts` collects this frame's queried points in
	 * insertion order, and `oldOcclusionPts` holds the answers from the last refresh.
	 */
	class State
	{
		private LinkedHashMap<Vector3Df, Boolean> occlusionPts = new LinkedHashMap<Vector3Df, Boolean>();
   	private LinkedHashMap<Vector3Df, Boolean> oldOcclusionPts = new LinkedHashMap<Vector3Df, Boolean>();
	}


	static final IntersectionUtilities.LineLine2DResult tmpIR = new IntersectionUtilities.LineLine2DResult();
}
