/*
 * Builds a drag handle base whose line starts at a scope-relative point and runs along the first
 * column of the unscaled scope orientation, with a length taken from 80 viewport units at that
 * point rather than from the handle value.
 */
package com.esri.handles.drag;

import com.esri.handles.linear.LHScreen;
import com.esri.handles.linear.LinearHandleType;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.math.Vector3Df;

public class DragHandleBase extends LHScreen {

	public DragHandleBase(LinearHandleType.LinearHandleScope hs, C3DContext ctx, int i) { super(hs);
		Vector3Df pS;
		switch(i){
		case 0: pS = new Vector3Df(0,0,0); break;
		case 1: pS = new Vector3Df(0,1,0); break;
		case 2: pS = new Vector3Df(0,0,1); break;
		case 3: pS = new Vector3Df(0,1,1); break;
		default: pS = new Vector3Df(0, 0.5, 0.5); break;
		}
		hs.orientScopeToParams().multiply4v(pS, pS);
		delta = hs.orientScopeToParamsNoScale().getCol3(0);
		// Reverses the direction when the scope is mirrored along the primary axis.
		if (hs.scopeScale.c[hs.hFactory.params.getPrimaryAxis().ordinal()]<0) delta.mulEq(-1);
		Vector3Df worldOffsetEnd = new Vector3Df(delta);
		worldOffsetEnd.mulEq(ctx.mapViewportToRenderScale(pS, 80));
		worldStart = pS;
		worldEnd = pS.add(worldOffsetEnd);
	}

}
