/*
 * Places and draws interactive attribute handles for each rendering context and routes pointer
 * input to the handle under the cursor. On a frame where a context has no cached rows, render
 * builds metaRows from the attribute rows, clustering chained handles into multi rows, and sorts
 * them by average base length. processRows then picks the best-scoring candidate for each row into
 * renderedRows, which renderRows draws in a line pass and an opaque pass. move hit-tests
 * renderedRows and stores the hit in currentCan, currentRow, currentBeh and currentCtx, which
 * begin, drag and end consume. While isDragging is set, move returns at once and render only
 * redraws the manipulated candidate.
 */
package com.esri.handles;

import com.esri.handles.linear.LinearHandleType;
import com.esri.handles.params.Params;
import com.esri.handles.rotate.RotHandleType;
import com.esri.handles.toggle.BooleanHandleType;
import com.esri.handles.toggle.ColorHandleType;
import com.esri.handles.toggle.EnumHandleType;
import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;
import com.procedural.cemodel.CELayer;
import com.procedural.cemodel.CEModel;
import com.procedural.ceui.tools.ToolDispatcher;
import com.procedural.cga.CGAAttributeRow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.media.opengl.GL4;

import org.corebounce.collections.IdentityHashMap;
import org.corebounce.collections.MultiMap;
import org.corebounce.lib3d2.C3DColor;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.misc.C3DGLSLProgram;
import org.corebounce.lib3d2.misc.C3DShaderRegistry;
import org.corebounce.lib3d2.state.C3DCameras;
import org.corebounce.lib3d2.trans.IC3DOriginProvider;
import org.corebounce.lib3d2.ui.tools.AbstractToolDispatcher;
import org.corebounce.lib3d2.ui.tools.ToolCursor;
import org.corebounce.lib3d2.units.C3DAbstractEffectUnit;
import org.corebounce.lib3d2.units.C3DRenderCore;
import org.corebounce.lib3d2.units.IC3DRenderContentUnit;
import org.corebounce.lib3d2.units.IC3DRenderUnitFactory;
import org.corebounce.math.Matrix4x4;
import org.corebounce.math.Vector3Df;
import org.corebounce.threads.Exec;
import org.corebounce.ui.HoverObjectControl;
import org.corebounce.ui.hid.UIVector;

public class MainHandleEffectUnit extends C3DAbstractEffectUnit {

	/**************************** NON static ******************************/

	static final boolean DBG = false;

	/**
	 * Snapshot of a context's isolation flag and of the handle tool's camera position; render
	 * compares it each frame and resets consecutiveFrames when either differs, which buys a few
	 * extra redraws after the view changes.
	 */
	private class C3DState {
		Vector3Df cameraPos;
		boolean isolate;

		C3DState(C3DContext ctx) {
			isolate = ctx.isolationEnabled;
			cameraPos = new Vector3Df(handleTool.cameraPos);
		}

		public boolean hasChanged(C3DContext ctx) {
			return (isolate != ctx.isolationEnabled) || !cameraPos.equals(handleTool.cameraPos);
		}
	}

	/**
	 * One attribute row plus the candidates placed for it; the summed base lengths collected while
	 * building metaRows decide the processing order.
	 */
	public static class Row implements Comparable<Row>{
		public CGAAttributeRow row;
		public List<Candidate> finalCans=new ArrayList<>();
		float totalHandleLengths;
		int numHandles;
		Object dampingKey;
		// so that a row can toggle the visibility of extension lines
		boolean renderExtensionLines;
		public boolean currentBehOnly;
		C3DContext ctx;
		boolean strict;

		public Row(CGAAttributeRow row, C3DContext ctx) {
			super();
			this.row = row;
			// The damping key defaults to the attribute row itself and keys the handle tool's
			// lastPos table.
			this.dampingKey = row;
			this.ctx = ctx;
		}

		public void reset() {
			totalHandleLengths = 0;
			numHandles = 0;
		}

		public void add(float handleLength) {
			totalHandleLengths += handleLength;
			++numHandles;
		}

		public Set<AHandleType> getHandles(STNTool tool) {
			return tool.getHandlesFor(row);
		}

		/**
		 * With no handles this is 0/0, giving NaN; Float.compare orders NaN after every number, so
		 * rows without handles sort last.
		 */
		private float getAvgHandleLength() {
			return totalHandleLengths / numHandles;
		}

		@Override
		public int compareTo(Row o) {
			float avgHandleLength =  getAvgHandleLength();
			float oavgHandleLength =  o.getAvgHandleLength();
			if (avgHandleLength == oavgHandleLength) {
				if (row != null && o.row != null) {
					return row.getName().compareTo(o.row.getName());
				}
			}
			return Float.compare(avgHandleLength, oavgHandleLength);
		}

		/**
		 * When no candidate was found and the row is not strict, an InsideRow copy goes to the
		 * front of the buffer so processRows retries it at once with inside placement forced.
		 */
		public void addFallback(List<Row> rowBuffer, boolean collision) {
			if (collision && !strict) {
				rowBuffer.add(0, new InsideRow(this));
			}
		}

		/**
		 * A standard row shows only the chosen candidate; subclasses can return one candidate per
		 * scope.
		 */
		public List<Candidate> expandToScopes(Candidate candidate, Distance distance) {
			return Collections.singletonList(candidate);
		}

		@Override
		public String toString() {
			return "Standard Row>> " + row;
		}

		public boolean shouldForceInside() {
			return false;
		}

		public Object getDampingKey() {
			return dampingKey;
		}

	}
	
	/**
	 * Retry form of a row that forces inside placement; its addFallback does nothing, so each row
	 * gets at most one retry per frame.
	 */
	public static class InsideRow extends Row {

		public InsideRow(Row o) {
			super(o.row, o.ctx);
			this.totalHandleLengths = o.totalHandleLengths;
			this.numHandles = o.numHandles;
			this.dampingKey = o.dampingKey;
			this.renderExtensionLines = o.renderExtensionLines;
			this.currentBehOnly = o.currentBehOnly;
		}

		@Override
		public boolean shouldForceInside() {
			return true;
		}

		@Override
		public void addFallback(List<Row> rowBuffer, boolean collision ) {
			// do nothing if we are already inside;
		}

		@Override
		public String toString() {
			return "Inside Row>> " + row;
		}
	}

	/**
	 * link back to the handleTool
	 */
	private HandleTool handleTool;

	public HandleTool getHandleTool() {
		return handleTool;
	}

	public void setHandleTool(HandleTool handleTool) {
		this.handleTool = handleTool;
	}

	/**
	 * handles from the behavior, needs to be set
	 */
	public List<CGAAttributeRow> rows = new ArrayList<>();

	/**
	 * Clearing the per-context caches makes the next render rebuild metaRows for every context and
	 * restarts the extra-redraw count.
	 */
	public void setRows(List<CGAAttributeRow> rows) {
		this.rows = rows;
		metaRows.clear();
		renderedRows.clear();
		lastCameraPos.clear();
	}

	/**
	 * Rows that received a candidate in the current frame, per context; move and renderRows read
	 * only this map.
	 */
	public MultiMap<C3DContext, Row> renderedRows = new MultiMap<>(); // rows are renderedone more time

	/**
	 * Built once per context and reused on later frames until setRows clears it.
	 */
	public MultiMap<C3DContext, Row> metaRows = new MultiMap<>(); // including multi rows
	private Map<C3DContext, C3DState> lastCameraPos = new IdentityHashMap<>();

	/// current candidate
	Candidate currentCan;
	/// side candidate for hover event
	Candidate hoverCandidate;
	/// bullet candidate index
	int currentCanI = -1;
	// current row
	Row currentRow;
	// current  behaviour
	ABase currentBeh;
	
	/**
	 * Context in which the current selection was made; render and renderRows treat the selection
	 * as current only in this context.
	 */
	C3DContext currentCtx;

	/**
	 * Remembers the pointer from the last end call so that, after metaRows are rebuilt, move can
	 * hit-test again against the new candidates.
	 */
	@SuppressWarnings(value = "unused")
	private class ReRunIntersects {
		C3DContext c3dctx;
		AbstractToolDispatcher<?> toolctx;
		UIVector p;

		public ReRunIntersects(C3DContext c3dctx, AbstractToolDispatcher<?> toolctx, UIVector p) {
			super();
			this.c3dctx = c3dctx;
			this.toolctx = toolctx;
			this.p = p;
		}

		public void runIntersects() {
			move(c3dctx, toolctx, p, Float.MAX_VALUE);
		}
	};

	ReRunIntersects rerunIntersects;
	
	/**
	 * Each constructor call overwrites this, so it refers to the most recently created unit.
	 */
	public static MainHandleEffectUnit instance;

	/**
	 * Static data of the five handle types is set up here and released in dispose.
	 */
	public MainHandleEffectUnit(C3DRenderCore host) {
		super(host, "handle renderer");
		instance = this;
		LinearHandleType.initStaticData();
		RotHandleType.initStaticData();
		BooleanHandleType.initStaticData();
		ColorHandleType.initStaticData();
		EnumHandleType.initStaticData();
	}

	public int consecutiveFrames = 0;
	boolean isDragging = false;
	/**
	 * Two hit-test passes: selectable candidates with transparency of at least 0.05, then, only if
	 * none was hit, hover targets of at least 0.5 that must also beat the distance already found.
	 * A distance of Float.MAX_VALUE counts as a miss. Returns the smallest distance, or the dist
	 * argument unchanged while dragging.
	 */
	public float move(C3DContext ctx, AbstractToolDispatcher<?> toolctx, UIVector p, float dist) {

		if (isDragging)
			return dist;

		// Cleared first so a selection from a previous move cannot outlive this hit test.
		this.currentCan = null;
		this.currentRow = null;
		this.currentBeh = null;
		this.currentCanI = -1;
		this.hoverCandidate = null;

		float minDist = Float.MAX_VALUE;
		for (Row row : renderedRows.get(ctx)) {
			for (int i = 0; i < row.finalCans.size(); i++) {
				Candidate c = row.finalCans.get(i);
				if (c.transparency < 0.05f)
					continue;
				float clusterDist = c.getSelectionDist(ctx, toolctx, p);
				if (clusterDist < minDist) {
					if (clusterDist != Float.MAX_VALUE) {
						this.currentCan = c;
						this.currentCanI = i;
						this.currentRow = row;
						this.currentBeh = c.base;
						this.currentCtx = ctx;
					}
					minDist = clusterDist;
				}
			}
		}
		if (currentCan == null) {
			for (Row row : renderedRows.get(ctx)) {
				for (Candidate c : row.finalCans) {
					if (c.transparency < 0.5f)
						continue;
					float clusterDist = c.getHoverDist(ctx, toolctx, p);
					if (clusterDist < minDist) {
						if (clusterDist != Float.MAX_VALUE) {
							this.hoverCandidate = c;
						}
						minDist = clusterDist;
					}
				}
			}

		}

		// TODO - store the last handle moved by the user,
		// and given the option ( a tag? ), do the hover over this one first
		// TODO - check Distance to the handle and then who was clicked
		AHandleType hType = currentCan != null ? currentCan.base.hs.hFactory
				: (hoverCandidate == null ? null : hoverCandidate.base.hs.hFactory);
		// mouseEnter fires only when the hit row differs from the current hover, and mouseExit
		// only when nothing is hit but a hover is still set.
		if (hType != null && hType.row != HoverObjectControl.instance.currentHover) {
			HoverObjectControl.instance.mouseEnter(hType.row, hType.getColor(ctx), null);
		} else if (hType == null && HoverObjectControl.instance.currentHover != null) {
			HoverObjectControl.instance.mouseExit(null);
		}

		// We may have something here
		if (currentCan != null)
			toolctx.setToolCursor(ToolCursor.HANDLE);

		return minDist;
	}

	public boolean canDrag() {
		return currentCan != null ? true : false;
	}

	/**
	 * If a render in another context rebuilt the row's candidates, the stale current candidate is
	 * swapped for the new one sharing the same base. isDragging is set before forwarding, which
	 * freezes move and the per-frame recomputation.
	 */
	public boolean begin(C3DContext ctx, AbstractToolDispatcher<?> toolctx, UIVector p) {
		rerunIntersects = null;
		if (currentCan == null)
			return false;
		if (!currentRow.finalCans.contains(currentCan)) {
			// another ctx modifies renderedRows, and invalidates this one's Candidates
			for (Candidate can : currentRow.finalCans) {
				if (can.base == currentCan.base) {
					currentCan = can; // update 
				}
			}
		}
		isDragging = true;
		currentCan.begin(ctx, toolctx, p);
		return true;
	}

	public void drag(C3DContext ctx, AbstractToolDispatcher<?> toolctx, UIVector p) {
		// Clears the handle type's warning flag, then forwards the drag to the selected candidate.
		currentBeh.hs.hFactory.warning = false;
		if (currentCan == null) {
			return;
		}
		// let's pass the piping
		currentCan.drag(ctx, toolctx, p);
	}

	/**
	 * Ends the drag, schedules a hit-test rerun and an asynchronous redraw, and drops the
	 * selection. The rerun only fires on a later frame where render rebuilds metaRows and sets
	 * tryIntersect.
	 */
	public void end(C3DContext ctx, AbstractToolDispatcher<?> toolctx, UIVector p) {
		isDragging = false;
		currentBeh.hs.hFactory.warning = false;
		if (currentCan == null) {
			return;
		}
		currentCan.end(ctx, toolctx, p);
		rerunIntersects = new ReRunIntersects(ctx, toolctx, p);
		ctx.renderHost.doRedraw(Exec.ASYNC);

		this.currentRow = null;
		this.currentCan = null;
		this.currentCtx = null;
		this.currentBeh = null;
	}

	/**
	 * things that may change every frame? 1) camera position
	 */
	static final double[] bestScore = new double[1];
	boolean tryIntersect = false;

	List<ClusterResult> globalClusters;

	/**
	 * Animation clock handed to the handle renderers: nanoseconds accumulate only when neither the
	 * previous nor the current frame is tumbling, so it stands still during navigation.
	 */
	long time = 0;
	long lastTime = System.nanoTime();
	boolean tumblingLastFrame = false;
	float camAngle = 0;

	/**
	 * Returns null on every path. It exits early when there is no handle tool, the distance data
	 * is not ready, the model view flag is off or the model is hidden. Otherwise it recomputes or
	 * freezes placements, draws the hover cube and both handle passes, then decides whether to
	 * request another frame.
	 */
	public IRenderer.IImmutableState render(GL4 gl, C3DContext ctx, MatricesStack mvpMat, IRenderer.IImmutableState state) {

		if (ToolDispatcher.getToolDispatcher().getToolById("handleTool") == null)
			return null;
		if (!tumblingLastFrame) {
			time += ctx.isTumbling() ? 0 : (System.nanoTime() - lastTime);
		}
		lastTime = System.nanoTime();
		tumblingLastFrame = ctx.isTumbling();

		// safety check
		if (getHandleTool() == null) {
			return null;
		}

		// do not do anything if handle is not ready
		if (!getHandleTool().getDistance().isReady(ctx)) {
			return null;
		}

		// Don't render handles unless the model view flag is set and there's a visible model
		if (!ctx.isViewFlagSet("MODEL") || getHandleTool().edc == null || getHandleTool().edc.getDerivable() == null
				|| !ctx.isVisible(getHandleTool().edc)) {
			return null;
		}

		// Block UI while user navigates a model but render whatever is already computed
		// Also block UI while they tweak existing handle they're using
		boolean runIntersects = false;

		// Emptied every frame; in the frozen branch only the manipulated row is put back, so only
		// that handle is drawn while navigating or dragging.
		renderedRows.get(ctx).clear(); // cancel all recombos

		if (ctx.isTumbling() || STNTool.getFreezeHandles() || isDragging) {
			// just render previous results during manipulation
			if (currentRow != null && currentCtx == ctx) {
				currentRow.finalCans = Collections.singletonList(currentCan);
				currentCan.base.hs.hFactory.updateValueFromAttr();
				currentCan.updateImpl(ctx, true, true);
				currentRow.renderExtensionLines = getHandleTool().isHandleDragging();
				// The exact class is compared, so only MultiRow itself and not any subclass gets
				// the current-behaviour-only flag.
				currentRow.currentBehOnly = currentRow.getClass() == MultiRow.class;
				renderedRows.put(ctx, currentRow);
			}
		} else {

			// hack - cancel all distance fields
			LODPlaneCluster.resetPlanes();

			// need to render more than my distances because distances can change
			// during a frame ( manipulations etc )

			// Time to render
			getHandleTool().getDistance().prerender(gl, ctx, mvpMat, state);

			if (metaRows.get(ctx).isEmpty()) {
				if (getHandleTool().edc != null && getHandleTool().edc.getShapeTreeRoot() != null) {
					runIntersects = tryIntersect = true;
					consecutiveFrames = 0;
					Clusterer globals = new Clusterer(Clusterer.OrientationCriteria.GLOBAL_SCOPE);
					// Occlusion is off while bases are created for clustering; the finally block
					// turns it back on even if building throws.
					HandleTool.USE_OCCLUSION = false;
					try {
						for (CGAAttributeRow row : rows) {
							Row rowIt = new Row(row, ctx);
							for (AHandleType handle : rowIt.getHandles(getHandleTool())) {
								rowIt.strict = handle.params.strict;
								Params.OffsetType type = handle.getSlip();
								// Chains are clustered only if they are not angular (unless they
								// slip in scope), do not use a radial, sphere or cylinder-diameter
								// reference, and slip either in scope or on screen with fewer than
								// three axes; every other handle just adds its base lengths to the
								// row.
								if (handle.params.repeat == Params.Repeat.Chain && // clustering only if chains
										(handle.params.type != Params.HandleType.Angular || type == Params.OffsetType.Scope) &&
										handle.params.reference != Params.Base.Radial && handle.params.reference != Params.Base.Sphere
										&& handle.params.reference != Params.Base.CylinderDiam
										&& (type == Params.OffsetType.Scope || (type == Params.OffsetType.Screen && handle.params.axis.length < 3))) {
									// singles for now TODO - revise to a max_handle = 5ish
									Clusterer subGlb = new Clusterer(
											type == Params.OffsetType.Scope ? Clusterer.OrientationCriteria.ATTR_SCOPE
													: Clusterer.OrientationCriteria.ATTR_SCREEN);
									for (ABase base : handle.createBases(ctx)) {
										subGlb.add(base.createClusterable());
									}
									if (!subGlb.remaining.isEmpty()) {
										// Only scope-slipping clusters feed the global clusterer,
										// so screen-space clusters never contribute to the shared
										// LOD planes.
										rowIt = MultiBuilder.buildMultiRowAndHandle(ctx, subGlb.cluster(), row,
												type == Params.OffsetType.Scope ? globals : null);
									}
								} else {
									for (ABase base : handle.createBases(ctx)) {
										rowIt.add(base.getBaseLength());
									}
								}
							}
							metaRows.put(ctx, rowIt);
						}
			
						// TODO - order
						// here we need to sort by proximity or something much better
						// for now, we use the handle lengths
						Collections.sort(metaRows.get(ctx)); // better
			
						List<LODPlaneCluster> clusters = globals.globalClusterToLODPlanes();

						for (Row row : metaRows.valueIterator()) {
							if (row instanceof MultiRow) {
								MultiRow mergeRow = (MultiRow) row;
								mergeRow.multiHandle.findGlobalPlanes(clusters);
							}
						}

					
					} finally {
						HandleTool.USE_OCCLUSION = true;
					}
				}
			}
			getHandleTool().setupForFrame(ctx);
			boolean forceOpaque = false;
			if (getHandleTool().getModel() != null) {
				forceOpaque = getHandleTool().forceTransparency();
			}
	
			// Passed as a copy, because processRows removes rows from the buffer and may insert
			// fallback rows into it.
			processRows(ctx, forceOpaque, false, new ArrayList<>(metaRows.get(ctx)));

		if (tryIntersect) {
			if (rerunIntersects != null)
				rerunIntersects.runIntersects();
			tryIntersect = false;
		}
			
		}

		 // Depth test ALWAYS, alpha blending and a cleared depth buffer let the hover cube and the
		 // line pass draw over the model.
		 C3DGLSLProgram prog = C3DShaderRegistry.getGLSLProgram(ctx.renderHost, "nvcHeadLight");
		 state  = ctx.getRenderer().setProgram(state, prog);
			state  = ctx.getRenderer().setDepthFunc(state, IRenderer.DepthFunc.ALWAYS);
			state  = ctx.getRenderer().setBlendOn(state, IRenderer.BlendFunc.SRC_ALPHA, IRenderer.BlendFunc.ONE_MINUS_SRC_ALPHA);
			ctx.getRenderer().clearDepth(1f);
			
		if (currentBeh != null) {
			if (!isDragging) {
				//somehow just style it
				gl.glDepthRange(0.9, 1.0);
				// allway transparent
				C3DColor alphaColor = currentBeh.hs.hFactory.params.color;
				IRenderer.IImmutableState clr = (alphaColor == null ? ctx.wireframeSel2Color : alphaColor).iStateColor4(0.2f, ctx.getRenderer(), state);
				Matrix4x4 model = currentBeh.hs.scopeWithScale();
				mvpMat.getMv().pushMatrix();
				mvpMat.getMv().multMatrix(model.toArrayColumnFirst(null));
				// Offsets by half a unit on each axis inside the scaled scope matrix before the
				// size-1 cube is drawn.
				mvpMat.getMv().translate(0.5, 0.5, 0.5); 
				ctx.getQuadrics().drawCallSolidCube(gl, ctx, clr, mvpMat.getMvCurrent(null), mvpMat.getProjCurrent(null), 1f);
				mvpMat.getMv().popMatrix();
				gl.glDepthRange(0.0, 1.0);
			}
		}
		
		ctx.getRenderer().clearDepth(1f);
		state = ctx.getRenderer().setDepthMask(state, false);
		// Lines are drawn without depth writes; the opaque pass that follows writes depth and
		// tests with LESS.
		runIntersects |= renderRows(gl, ctx, false, true, time, mvpMat, state);
		state = ctx.getRenderer().setDepthMask(state, true);
		state  = ctx.getRenderer().setDepthFunc(state, IRenderer.DepthFunc.LESS);
		

		boolean renderAgain = runIntersects | renderRows(gl, ctx, true, false, time, mvpMat, state);
		
		
		// mark the last camera position 
		C3DState lastPos = lastCameraPos.get(ctx);
		if (lastPos==null || lastPos.hasChanged(ctx) ) {
			consecutiveFrames = 0;
			lastCameraPos.put(ctx, new C3DState(ctx));
		}

		// Requests redraws while any handle asks for one and for four frames after
		// consecutiveFrames was reset to zero (values 0 to 3).
		if (renderAgain || consecutiveFrames++ < 4) { // render needs timer support, not implemented right
			ctx.renderHost.requestRedraw();
		}
		
		getHandleTool().getDistance().postrender(gl, ctx, mvpMat, state);
		return null;
	}

	/**
	 * get the closest handle for each row
	 */
	private double processRows(C3DContext ctx, boolean forceOpaque, boolean singlesOnly, List<Row> rowBuffer) {
		double totalCollision = 0;
		while (!rowBuffer.isEmpty()) {
			Row row = rowBuffer.remove(0);
			Set<AHandleType> handles = row.getHandles(getHandleTool());
			Object container = getHandleTool().edc.getDerivable().getDerivableSource().getContainer();
			if (container instanceof CELayer) {
				if (!((CELayer) container).isVisible()) {
					continue;
				}
			}
			if (handles.isEmpty())
				continue;

			Candidate best = findBest(ctx, handles, row, false, singlesOnly, bestScore);

			if (best != null) {
				totalCollision += bestScore[0];
				// TODO - multi - place as many as we can
				renderedRows.put(ctx, row);
				// multi - place each result
				row.renderExtensionLines = true;
				row.currentBehOnly = false;
				// we need to have more info about this behavior at this time
				getHandleTool().lastPos.put(row.getDampingKey(), ctx, best.getLocation());
				// 1st - allow the inside row to force inness
				// 2nd - exclude the dragging row
				// 3rd - force the initial candidate inside and display as real current -
				// avoids intersect degeneration
				row.finalCans = row.expandToScopes(best, getHandleTool().getDistance());

				for (int i = 0; i < row.finalCans.size(); i++) {
					Candidate c = row.finalCans.get(i);
					// forceOpaque is passed in by render. When it is set, every candidate
					// becomes fully opaque.
					if (forceOpaque) { // forced: fully opaque
						c.transparency = 1.0f;
					} else if (!ctx.isTumbling() && currentCan != null && currentRow.row != row.row) {
						/// when something is being manipulated make sure everything else is
						// transparent
						c.transparency = Math.min(best.transparency, 0.2f);
					}

					c.updateImpl(ctx, false, true);
				}

			}

			// A null best is what triggers the inside-placement retry.
			row.addFallback(rowBuffer, best == null);
		}
		return totalCollision;
	}

	/**
	 * Every base of every handle type adds scored candidates to one list, with inside placement
	 * forced for InsideRow or when the distance field reports the camera too close. The list is
	 * sorted by Candidate's natural order and the first entry wins; an empty list yields null and
	 * leaves score untouched.
	 */
	private Candidate findBest(C3DContext ctx, Set<AHandleType> handles, Row row, boolean ignoreCollision,
			boolean behaviorsOnly, double[] score) {
		List<Candidate> cans = new ArrayList<>();

		// seems slow...
		// collect candidate bases
		if (row != null)
			row.reset();
		for (AHandleType handle : handles) {
			// BEGIN combinations
			// TODO - go into the base and start turning bits and pieces on/off ???
			// TODO - for now - only if more than 2 points
			for (ABase beh : handle.createBases(ctx)) {
				beh.getScore(ctx, row.shouldForceInside() || getHandleTool().getDistance().isTooClose(ctx) , getHandleTool().getDistance(), cans);
			}
		}

		if (cans.isEmpty())
			return null;

		Collections.sort(cans);
		Candidate best = cans.get(0);
		score[0] = best.score;
		return best;
	}

	/**
	 * Returns true if any handle renderer asked for another frame.
	 */
	private boolean renderRows(GL4 gl, C3DContext ctx, boolean opaquePass, boolean lines, long time, MatricesStack mvpMat, IRenderer.IImmutableState state) {
		boolean renderAgain = false;
		for (Row row : renderedRows.get(ctx)) {
			for (int i = 0; i < row.finalCans.size(); i++) {
				Candidate c = row.finalCans.get(i);
				boolean slipCurrent = row == currentRow && i == currentCanI;
				// draw the active candidate in front
				if (slipCurrent) {
					// The selected candidate gets depth range 0 to 0.1 so it draws in front of the
					// others, and the range is restored after it.
					gl.glDepthRange(0.0, 0.1f);
				}
				// Any drag in progress marks every candidate as current; otherwise only the
				// selected index of the selected handle set in this context counts.
				boolean current = (currentCtx == ctx && (currentCan != null && currentBeh.hs == c.base.hs && i == currentCanI)) || isDragging;
				boolean hoverEarly = current || c.base.hs.hFactory.overRideHover;
				boolean hoverActive = current || c.base.hs.hFactory.overRideHover;
				// Extension lines are suppressed in the selecting context while dragging, or while
				// a selection exists and this candidate is not hovered.
				boolean forceExtensionLines = row.renderExtensionLines && !(currentCtx == ctx && (isDragging || (currentCan != null && !hoverEarly)));
				renderAgain |= c.base.hs.hFactory.render(gl, ctx, c, hoverEarly, hoverActive, lines, forceExtensionLines,
						getHandleTool().getAnimDataFor(c.base.hs.hFactory, ctx, i), i, opaquePass, time, mvpMat, state);
				if (slipCurrent) {
					// acts on the currently active
					gl.glDepthRange(0.0, 1.0);
				}
			}
		}
		return renderAgain;
	}

	/**
	 * Orbits the camera around the y axis at radius 30, keeping its height. The angle grows by
	 * elapsed seconds modulo pi, so 0.5 s between calls adds 0.5 radians; it shares lastTime with
	 * render's clock.
	 */
	private void DO_CAMERA_ROTATE(C3DContext ctx) {
		// only when the attribute view flag is set
		if (!ctx.isViewFlagSet("ATTRIBUTE"))
			return;

		C3DCameras.Camera cam = ctx.getCamera();
		Vector3Df camPos = cam.getTranslateWC().toVector3Df();
		cam.getPoI(getHandleTool().getModel().getOrigin());
		float distXZ = 30;
		// orbit around the y axis
		Vector3Df ncam = new Vector3Df(distXZ * Math.sin(camAngle), camPos.c[1], distXZ * -Math.cos(camAngle));
		cam.getTranslateWC().set(ncam);
		cam.getRotate().y(-camAngle * 180 / (float) Math.PI + 180);

		// send the notification
		cam.fireValuesChanged();

		// add angle
		long diff = System.nanoTime() - lastTime;
		camAngle = (camAngle + diff * 1E-9f) % ((float) Math.PI);

		lastTime = System.nanoTime();
	}

	/**
	 * A unit is inserted only for CEModel origins.
	 */
	public static class MainHandleUnitFactory implements IC3DRenderUnitFactory {
		public void insertRenderUnit(C3DRenderCore host, IC3DOriginProvider origin) {
			// only render in CGA contexts
			if (origin instanceof CEModel) {
				host.insert(new MainHandleEffectUnit(host));
			}
		}
	}

	public void removeAllHandles() {
		LODPlaneCluster.resetPlanes();
	}

	/**
	 * Pairs with the constructor's static-data setup and also resets the LOD planes.
	 */
	public void dispose() {
		LinearHandleType.disposeStaticData();
		RotHandleType.disposeStaticData();
		BooleanHandleType.disposeStaticData();
		ColorHandleType.disposeStaticData();
		EnumHandleType.disposeStaticData();
		LODPlaneCluster.resetPlanes();
	}

	@Override
	public void applyEffect(GL4 gl, C3DContext ctx, MatricesStack mvMat, IRenderer.IImmutableState state) {
		// The default render target is bound before the handles are drawn as an overlay.
		ctx.bindDefaultRenderTarget(gl);
		render(gl, ctx, mvMat, state);
		
	}

	@Override
	public int numInstances(C3DContext ctx) {
		return 0;
	}

	@Override
	public int numPasses(C3DContext ctx) {
		return 0;
	}

	@Override
	public IC3DRenderContentUnit.RenderContent requestedContent() {
		return IC3DRenderContentUnit.RenderContent.OVERLAY;
	}

	@Override
	public boolean isActive(C3DContext ctx) {
		return ctx.shouldRunUnit(this);
	}

}
