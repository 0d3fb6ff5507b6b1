/*
 * Abstract base bound to one linear handle scope: subclasses give a base length, append scored
 * candidates to a caller's list, and build a clusterable.
 */
package com.esri.handles;

import com.esri.handles.linear.LinearHandleType;

import java.util.List;

import org.corebounce.lib3d2.C3DContext;

abstract public class ABase {
	public LinearHandleType.LinearHandleScope hs;

	public ABase(LinearHandleType.LinearHandleScope hs) {
		this.hs = hs;
	}

	abstract public float getBaseLength();

	abstract public void getScore(C3DContext ogl, boolean forceInside, Distance distance, List<Candidate> result);

	abstract public Clusterable createClusterable();
}
