/*
 * A scored handle placement on an LHBase, with world and screen offsets for its start and end;
 * candidates sort by ascending score. Interaction runs begin, drag, end: begin flushes the current
 * value, drag projects the pointer onto a camera-facing plane at worldOffEnd, turns that point
 * into a value through the subclass's findValue, stores it on the handle factory and flushes
 * again, and end closes the interactive change. Visibility is tested either at the base's own ends
 * or at the offset ends, depending on the params.
 */
package com.esri.handles;

import com.esri.handles.linear.LHBase;
import com.esri.handles.params.Params;
import com.procedural.cemodel.AttributeOperations;

import java.util.List;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.ui.tools.AbstractToolDispatcher;
import org.corebounce.math.Matrix4x4;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.hid.UIVector;

public abstract class Candidate implements Comparable<Candidate> {
	/**
	 * Scratch vector shared by every drag call; its content is used before the call returns.
	 */
	private static final Vector3Df tmpP4 = new Vector3Df();
	public LHBase base;
	public Vector3Df worldOffStart, worldOffEnd;
	public Vector3Df screenOffStart, screenOffEnd;
	public double score;
	/**
	 * Only endMatrix gets an initial object; startMatrix stays null until setStartEndMats.
	 */
	public Matrix4x4 startMatrix, endMatrix = new Matrix4x4();
	public abstract Vector3Df getLocation();
	public List<ExtensionLine> extensionLines = null;
	public float transparency = 1f;
	public Candidate() {
	}
	public Candidate(LHBase base) {
		this.base = base;
	}
	public Candidate(double score, LHBase base) {
		this.score = score;
		this.base=base;
	}
	@Override
	public int compareTo(Candidate o) {
		// Lower scores sort first.
		return Double.compare(score, o.score);
	}

	public abstract float getHoverDist(C3DContext ogl, AbstractToolDispatcher<?> disp, UIVector vector);

	public void begin(C3DContext ogl, AbstractToolDispatcher<?> disp, UIVector vector) {
		// Flushes with the last flag false here, while drag passes true.
		base.hs.flushValue(disp.getOptions().isAlternative(), false);
	}
	public void drag(C3DContext ogl, AbstractToolDispatcher<?> disp, UIVector vector) {
		// A locked factory ignores drags and flushes nothing.
		if (base.hs.hFactory.locked)
			return;
		// When the pointer ray gives no point on the plane, the drag step is dropped without a
		// flush.
		if (getPositionOnPlane(ogl, vector, tmpP4, ogl.getCamera().getNegatedViewVector()))
			base.hs.hFactory.value = findValue(tmpP4);
		else
			return;
		base.hs.flushValue(disp.getOptions().isAlternative(), true);
	}

	public void end(C3DContext ogl, AbstractToolDispatcher<?> disp, UIVector vector) {
		AttributeOperations.endInteractiveChange();
	}
	public abstract Object findValue(Vector3Df wsOnPlane);

	public abstract Matrix4x4 calcEndPositionFromStart(Matrix4x4 ms);

	public void updateImpl(C3DContext ogl, boolean selected, boolean hover) {
	}

	public void setStartEndMats(Matrix4x4 m) {
		startMatrix = m;
		// endMatrix is always derived from the given start by the subclass.
		endMatrix = calcEndPositionFromStart(m);
	}

	public boolean getPositionOnPlane(C3DContext ogl, UIVector vector, Vector3Df np, Vector3Df flipViewVector) {
		// The plane's normal is flipViewVector and its offset is taken from worldOffEnd, so it is
		// placed at the handle's end point along that normal.
		Vector3Df res = ogl.mapToRenderCoordinatesPlanar(vector, flipViewVector, -flipViewVector.dot(worldOffEnd));
		if (res == null)
			return false;
		np.set(res);
		return true;
	}

	public float getSelectionDist(C3DContext ogl, AbstractToolDispatcher<?> disp, UIVector vector) {
		// Screen distance from the pointer to screenOffEnd: 10 is returned as 10, while 30 exceeds
		// the 25 limit and gives Float.MAX_VALUE.
		float len = vector.distanceSWT(UIVector.fromGL(screenOffEnd.x(), screenOffEnd.y()));
		if (len < 25f)
			return len;
		return Float.MAX_VALUE;
	}

	public boolean isVisible(C3DContext ogl) {
		final Params params = base.hs.hFactory.params;
		Params.OffsetType slip = base.hs.hFactory.getSlip();
		// With occlusion on, an Edges or Origin reference and a Scope or Inside slip, the base's
		// own ends are tested; otherwise the offset ends. The non-short-circuit | evaluates both
		// ends.
		if (params.occlusion && (params.reference == Params.Base.Edges || params.reference == Params.Base.Origin) && (slip == Params.OffsetType.Scope || slip == Params.OffsetType.Inside)) {
			return base.hs.hFactory.isVisible(base.worldStart, ogl) | base.hs.hFactory.isVisible(base.worldEnd, ogl);
		}
		return base.hs.hFactory.isVisible(worldOffStart, ogl) | base.hs.hFactory.isVisible(worldOffEnd, ogl);
	}
}
