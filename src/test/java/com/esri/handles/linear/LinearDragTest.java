/*
 * Drives the example's handle tool through hover, press, drag and release on screen points
 * computed from the placed handle. It then runs frames until the dragged value reaches the model,
 * and checks snapping, clamping, undo, selection and the cylinder frame.
 */
package com.esri.handles.linear;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.handles.Candidate;
import com.procedural.cemodel.CELayer;
import com.procedural.cga.CERuleFile;
import com.procedural.cga.CESingleDerivableSource;

import example.HandlesExample;

import java.util.List;

import org.corebounce.math.LinearInterpolation;
import org.corebounce.math.Vector3Df;
import org.corebounce.operations.OperationManager;
import org.corebounce.ui.hid.UIVector;
import org.eclipse.jface.viewers.StructuredSelection;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LinearDragTest {
	/**
	 * Set by start; off() calls stop on it after each test, so every test must call start first.
	 */
	HandlesExample ex;

	@AfterEach
	void off() {
		ex.stop();
	}

	/** The example with one of its attributes (0: height, @Range(1, 12, stepsize 0.5); 1: width, no range), started. */
	void start(int attr) {
		ex = new HandlesExample(HandlesExample.attributes()[attr]);
		ex.start();
	}

	/** The screen point where the attribute's handle line shows the value v. */
	UIVector at(String attr, double v) {
		Candidate c = ex.placed(attr).get(0);
		// The end of the handle line shows the current value, so v divided by that value is the
		// fraction along it. For example, width 10 and v 4 give 0.4 of the way from start to end,
		// which is then mapped to the viewport.
		return ex.ctx.mapToViewport(LinearInterpolation.interpolate(c.worldOffStart, c.worldOffEnd, (float) (v / (Double) ex.value(attr)), null));
	}

	/** Grabs the attribute's handle a few pixels off its end and drags the end to where its line shows v. */
	void drag(String attr, double v) {
		// The grab point is 4 GL pixels off the end, and the drag moves it by the vector from the
		// end to q, so the end itself lands on q.
		UIVector p = ex.end(attr), q = at(attr, v);
		ex.drag(UIVector.fromGL(p.getGL().x() + 4, p.getGL().y() + 4), q.getGL().x() - p.getGL().x(), q.getGL().y() - p.getGL().y(), 3);
	}

	@Test
	void valueFollowsDrag() {
		start(1);
		drag("width", 4);
		assertEquals(4, (Double) ex.value("width"), 0.01);
	}

	@Test
	void snappedAndClampedWithWarning() {
		start(0);
		UIVector p = ex.end("height"), q = at("height", 7.2), r = at("height", 15);
		// Hovers at the end first, then presses at that same point, before any drag.
		ex.td.move(ex.ctx, p);
		ex.td.begin(ex.ctx, p);
		ex.td.drag(ex.ctx, q);
		// 7.2 lies on the 0.5 grid counted from the minimum 1 between 7.0 and 7.5 and is nearer
		// 7.0; that is inside the range, so no warning.
		assertEquals(7.0, ex.handle("height").value);
		assertFalse(ex.handle("height").warning);
		ex.td.drag(ex.ctx, r);
		// 15 is past the maximum 12, so the value is clamped to 12 and the handle is flagged with
		// a warning.
		assertEquals(12.0, ex.handle("height").value);
		assertTrue(ex.handle("height").warning);
		ex.td.end(ex.ctx, r);
		// The value is written to the model only after release, once frames have run.
		ex.frames(2);
		assertEquals(12.0, ex.value("height"));
	}

	@Test
	void dragIsOneOperationWhoseRedoGivesTheValueTheDragLeft() {
		start(1);
		List<OperationManager.Operation> ops = OperationManager.instance.undoStack;
		int n = ops.size();
		UIVector p = ex.end("width"), q = at("width", 11), r = at("width", 12), s = at("width", 13);
		ex.td.move(ex.ctx, p);
		ex.td.begin(ex.ctx, p);
		ex.td.drag(ex.ctx, q);
		// One frame lets the value from q be written while later drag steps are still coming.
		ex.frames(1);
		// The host is still deriving: the last step is scheduled and written after the release.
		ex.td.drag(ex.ctx, r);
		ex.td.drag(ex.ctx, s);
		ex.td.end(ex.ctx, s);
		ex.frames(2);
		// All value writes of one drag add a single entry to the undo stack.
		assertEquals(n + 1, ops.size());
		double v = (Double) ex.value("width");
		assertEquals(13, v, 0.01);
		OperationManager.instance.undo();
		// Undo goes back to the width the example started with.
		assertEquals(10.0, ex.value("width"));
		OperationManager.instance.redo();
		assertEquals(v, ex.value("width"));
	}

	@Test
	void valueGoesToSelectedShapesWithSameRuleOrWithAlternativeToDraggedOnly() {
		start(0);
		CESingleDerivableSource same = new CESingleDerivableSource(ex.model, new CELayer(), ex.ruleFile);
		// A source on a rule file built anew from the same attributes, so it does not share the
		// example's rule file.
		CESingleDerivableSource other = new CESingleDerivableSource(ex.model, new CELayer(), new CERuleFile(HandlesExample.attributes()));
		ex.model.getSelectionProvider().setSelection(new StructuredSelection(new Object[] { ex.shape, same, other }));
		drag("height", 8);
		assertEquals(8.0, ex.value("height"));
		assertEquals(8.0, ex.model.getAttributeMap().get(same, "/ce/rule/height"));
		// The source with the other rule file gets no value.
		assertNull(ex.model.getAttributeMap().get(other, "/ce/rule/height"));
		// With the alternative option on, only the dragged shape changes; the other selected
		// source keeps 8.
		ex.td.getOptions().alternative = true;
		drag("height", 5);
		assertEquals(5.0, ex.value("height"));
		assertEquals(8.0, ex.model.getAttributeMap().get(same, "/ce/rule/height"));
	}

	@Test
	void aNegativeScaleFlipsTheCylinderFrameEveryUpdateAndLeavesTheBase() {
		start(0);
		LHCandidate c = (LHCandidate) ex.placed("height").get(0);
		Vector3Df d = new Vector3Df(c.base.delta);
		// Makes the scope scale along the primary axis negative.
		c.base.hs.scopeScale.c[c.base.hs.hFactory.params.getPrimaryAxis().ordinal()] = -1;
		LHUtils.updateCylinder(c, ex.ctx, false, false);
		// A second update must not flip the frame back: each update flips it from the base, which
		// stays unchanged.
		LHUtils.updateCylinder(c, ex.ctx, false, false);
		assertEquals(d, c.base.delta);
		assertEquals(new Vector3Df(d).mulEq(-1), c.startMatrix.getCol3(0));
	}
}
