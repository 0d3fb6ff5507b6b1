/*
 * Candidate standing for a guide position rather than a draggable line. It carries a fixed
 * location, the projected guide blockers and the guide, reports that location with a hover
 * distance of zero, and returns null for end-position and value queries.
 */
package com.esri.handles.linear;

import com.esri.handles.Guide;
import com.esri.handles.GuideBlocker;

import java.util.List;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.ui.tools.AbstractToolDispatcher;
import org.corebounce.math.Matrix4x4;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.hid.UIVector;

public class GuideCandidate extends LHCandidate {

	public Vector3Df offsetLocation;
	public List<GuideBlocker> projected;
	public Guide guide;
	
	/**
	 * Uses the score-only parent constructor, so this class sets no world or screen offsets.
	 */
	public GuideCandidate(double score, LHBase h, Vector3Df location, List<GuideBlocker> projected, Guide g) {
		super(score, h);
		offsetLocation = location;
		this.projected = projected;
		guide = g;
	}

	@Override
	public void updateImpl(C3DContext ctx, boolean isInteractive, boolean showExternal) {
		System.err.println("updateImpl called on "+getClass().getSimpleName());
	}

	@Override
	public Vector3Df getLocation() {
		return offsetLocation;
	}

	@Override
	public float getHoverDist(C3DContext ctx, AbstractToolDispatcher<?> disp, UIVector mouseVec) {
		return 0;
	}

	@Override
	public Matrix4x4 calcEndPositionFromStart(Matrix4x4 start) {
		return null;
	}

	@Override
	public Object findValue(Vector3Df orig) {
		return null;
	}

}
