/*
 * Holds values under two keys as a map from the first key to an inner map keyed by the second, and
 * creates each inner map on the first put for its key.
 */
package com.esri.handles.params;

import java.util.HashMap;
import java.util.Map;

public class MultiMapMap<I1,I2,O> extends HashMap<I1,Map <I2,O>> {
	
	private static final long serialVersionUID = -8725152133053792839L;

	public O get(I1 v1, I2 v2) {
		Map<I2,O> mapForV1=get(v1);
		if (mapForV1==null) return null;
		return mapForV1.get(v2);	
	}
	
	public void put(I1 v1, I2 v2, O obj) {
		Map<I2,O> mapForV1=get(v1);
		if (mapForV1==null) {
			mapForV1=new HashMap<I2,O>();
			put(v1,mapForV1);
		}
		mapForV1.put(v2, obj);
	}

	public void removeAll(I1 v1) {
		remove(v1);
	}
	
	public void removeAll(I1 v1,I2 v2) {
		Map<I2,O> subMap=get(v1);
		if (subMap!=null) {
			subMap.remove(v2);
			// Dropping the emptied inner map removes the first key along with its last pair.
			if (subMap.isEmpty()) {
				remove(v1);
			}
		}
	}
	
}
