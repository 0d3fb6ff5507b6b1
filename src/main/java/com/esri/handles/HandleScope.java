/*
 * Holds the scope (matrix and per-axis scale) and shape tree node of the shape a handle is
 * attached to, plus its handle type. flushValue snaps the handle type's current value to its range
 * and passes it to the tool, and the three matrix methods compose transforms from the scope.
 */
package com.esri.handles;

import com.esri.lang.cga.ast.Annotation;
import com.esri.prt.clients.ce.IShapeTree;

import org.corebounce.math.Matrix4x4;
import org.corebounce.math.Vector3Df;

public abstract class HandleScope {
	protected boolean selected = false;
	protected static final Vector3Df tmpP = new Vector3Df();
	
	public boolean indirect = false;
	
	// scope of the shape the handle is attached to
	public Matrix4x4 scopeMatrix;
	public Vector3Df scopeScale;
	
	public AHandleType hFactory;
	public IShapeTree.IShapeTreeNode stn;
	
	public HandleScope(Matrix4x4 scopeTransform, Vector3Df scopeMeasure, AHandleType hFactory, IShapeTree.IShapeTreeNode stn) {
		this.scopeMatrix = scopeTransform;
		this.scopeScale = scopeMeasure;
		this.hFactory = hFactory;
		this.stn = stn;
	}
	
	public void flushValue(boolean singleShape, boolean merge) {
		// sanity checking
		if (hFactory.value == null) return;

		// skip if the value is unchanged
		if (hFactory.valueFromAttrib != null && hFactory.valueFromAttrib.equals(hFactory.value) && merge) return;

		// Recorded before snapping, so valueFromAttrib keeps the value as it was set, not the
		// snapped one.
		hFactory.valueFromAttrib = hFactory.value;
		// snap to enum range if available
		if (hFactory.value instanceof Double) {
			double vd = ((Double) hFactory.value).doubleValue();
			// A restricted enum range takes precedence; the float range is only consulted when no
			// restricted enum range exists. The warning reflects the value before snapping.
			if (hFactory.enumRange != null && hFactory.enumRange.restricted == Annotation.EnumRange.Restricted.YES) {
				hFactory.warning = !hFactory.enumRange.inRange(vd);
				hFactory.value = hFactory.enumRange.snap(vd);
			} else {
				if (hFactory.floatRange.isValid() && hFactory.floatRange.restricted) {
					hFactory.warning = !hFactory.floatRange.inRange(vd);
					hFactory.value = hFactory.floatRange.snapAndClamp(vd);
				}
			}
		}

		// forAllShapes is the inverse of singleShape.
		hFactory.tool.flushValue(hFactory.tool.edc.getDerivable(), hFactory.row.getNameWithStyle(), hFactory.value, !singleShape,
				merge);
	}
	
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	public Matrix4x4 orientScopeToParams() {
		Matrix4x4 m = new Matrix4x4(scopeMatrix);
		// The scale is multiplied in before the pre-transform, so scopePreTransform acts in the
		// scaled scope's frame.
		m.scale(scopeScale.c[0], scopeScale.c[1], scopeScale.c[2]);
		m.multiply(hFactory.params.scopePreTransform);
		return m;
	}
	
	public Matrix4x4 scopeWithScale() {
		Matrix4x4 m = new Matrix4x4(scopeMatrix);
		m.scale(scopeScale.c[0], scopeScale.c[1], scopeScale.c[2]);
		return m;
	}
	
	public Matrix4x4 orientScopeToParamsNoScale() {
		Matrix4x4 m = new Matrix4x4(scopeMatrix);
		// Same as orientScopeToParams but without the scope scale.
		m.multiply(hFactory.params.scopePreTransform);
		return m;
	}
}
