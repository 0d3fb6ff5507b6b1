/*
 * Group of clusterables with an optional normal; compareTo puts larger groups first, and the copy
 * constructor shares the items list rather than copying it.
 */
package com.esri.handles;

import java.util.ArrayList;

import org.corebounce.math.Vector3Df;

public class ClusterResult implements Comparable<ClusterResult>{
	public ArrayList<Clusterable> items = new ArrayList<Clusterable>();

	public Vector3Df normal;

	public ClusterResult(ClusterResult cl) {
		items = cl.items;
		normal = cl.normal;
		isColumn = cl.isColumn;
	}
	public ClusterResult(Vector3Df normal) {
		this.normal=normal;
	}
	public ClusterResult() {
	}
	@Override
	public int compareTo(ClusterResult o) {
		return Integer.compare(o.items.size(), items.size());
	}
	public boolean isColumn = false;
}
