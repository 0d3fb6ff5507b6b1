/*
 * Turns pointer gestures on an enum handle into a choice of enum value, working on the index,
 * angle and value held by the handle's EnumHandleType. begin records where the press started. drag
 * ignores movement within 20 units of that point. After that it maps the drag direction to the
 * nearest of the values spread evenly round a circle and flushes it live. end either snaps the
 * dial to the chosen value or, if no drag happened, hands over to the superclass.
 */
package com.esri.handles.toggle;

import com.esri.handles.linear.LHBase;
import com.procedural.cemodel.AttributeOperations;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.ui.tools.AbstractToolDispatcher;
import org.corebounce.math.Vector2Df;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.hid.UIVector;

public class EHCandidate extends BHCandidate {

	/**
	 * Screen position recorded by begin; drag measures each movement from here.
	 */
	UIVector start;
	/**
	 * Becomes true once the pointer leaves the 20-unit dead zone and stays true until the next
	 * begin; end uses it to tell a drag from a click.
	 */
	boolean drag;

	public EHCandidate(double score, LHBase base) {
		super(score, base);
	}

	public EHCandidate(double score, LHBase base, Vector3Df worldOffStart, Vector3Df worldOffEnd, Vector3Df screenOffStart, Vector3Df screenOffEnd) {
		super(score, base, worldOffStart, worldOffEnd, screenOffStart, screenOffEnd);
	}

	public EHCandidate(LHBase base, C3DContext ctx, Vector3Df worldOffStart, Vector3Df screenFrom, Vector3Df screenTo, float value) {
		super(base, ctx, worldOffStart, screenFrom, screenTo, value);
	}

	@Override
	public void begin(C3DContext context, AbstractToolDispatcher<?> atd, UIVector screen) {
		super.begin(context, atd, screen);
		start = screen;
		drag = false;
	}

	private EnumHandleType getEH() {
		return ((EnumHandleType) base.hs.hFactory);
	}

	@Override
	public void drag(C3DContext context, AbstractToolDispatcher<?> atd, UIVector screen) {
		// Small moves count as a click, so the selection is left unchanged.
		if (screen.distanceSWT(start) < 20)
			return;
		drag = true;

		EnumHandleType eh = getEH();
		Vector2Df diff = start.sub(screen).getGL();

		// pick the enum value whose dial direction is closest to the drag direction
		eh.angle = Math.atan2(diff.x(), diff.y());
		// Splits the full turn into one slot per value, counting clockwise from the drag
		// direction. For 4 values, angle -π/2 gives round(1.0) = 1, and angle π/2 gives -1, which
		// wraps to 3.
		eh.index = (int) Math.round(-eh.angle * eh.enumRange.values.length / (2 * Math.PI));
		if (eh.index < 0)
			eh.index += eh.enumRange.values.length;
		eh.value = eh.enumRange.values[eh.index];

		base.hs.flushValue(atd.getOptions().isAlternative(), true);
	}

	@Override
	public void end(C3DContext context, AbstractToolDispatcher<?> atd, UIVector screen) {

		if (drag) {
			EnumHandleType eh = getEH();
			// Snaps the free drag angle to the exact slot of the chosen index before the final
			// flush.
			eh.setAngleFromIndex();
			base.hs.flushValue(atd.getOptions().isAlternative(), true);
			AttributeOperations.endInteractiveChange();
		}
		else {
			super.end(context, atd, screen);
		}
	}

	@Override
	protected void clickValue(C3DContext ctx, AbstractToolDispatcher<?> atd, UIVector screen) {
		EnumHandleType eh = getEH();
		// Steps to the next value and wraps at the end, so with 3 values index 2 goes to 0.
		eh.index = (eh.index + 1) % eh.enumRange.values.length;
		eh.value = eh.enumRange.values[eh.index];
		eh.setAngleFromIndex();
	}
}
