package com.esri.handles;

import com.esri.handles.linear.LHCandidate;

/**
 * One event of a blocked interval along a guide. Every interval is added twice, with isStart true
 * and false.
 */
public class GuideBlocker implements Comparable<GuideBlocker> {
	float uStart;
	float uEnd;
	LHCandidate can;
	float depth;
	boolean isStart;

	public GuideBlocker(LHCandidate can, float uStart, float uEnd, float depth, boolean isStart) {
		this.can = can;
		// shrink the interval slightly while keeping it non-empty; a short one by a quarter of its
		// length at each end
		float shrink = Math.min(0.001f, (uEnd - uStart) / 4);
		this.uStart = Math.min(uStart + shrink, uEnd - Math.ulp(uEnd));
		this.uEnd = Math.max(uEnd - shrink, uStart + Math.ulp(uStart));
		this.depth = depth;
		this.isStart = isStart;
	}
	
	/**
	 * Start events sort by uStart and end events by uEnd, so events from different intervals
	 * interleave by position.
	 */
	public int compareTo(GuideBlocker b) {
		float f = isStart ? uStart : uEnd;
		float fb = b.isStart ? b.uStart : b.uEnd;
		return Float.compare(f, fb);
	}
}
