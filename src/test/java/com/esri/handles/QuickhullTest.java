package com.esri.handles;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.corebounce.math.Vector3Df;
import org.junit.jupiter.api.Test;

class QuickhullTest {
	/** Points at height 3 from x, z pairs; the hull comes back flattened to y = 0. */
	private static List<Vector3Df> points(float y, float... xz) {
		List<Vector3Df> r = new ArrayList<>();
		for (int i = 0; i < xz.length; i += 2) r.add(new Vector3Df(xz[i], y, xz[i + 1]));
		return r;
	}

	private static void assertHull(float[] expected, float... xz) {
		List<Vector3Df> hull = new Quickhull_unused().filterQuickhull(points(3, xz));
		assertEquals(expected.length / 2, hull.size());
		assertEquals(new HashSet<>(points(0, expected)), new HashSet<>(hull));
	}

	private static final float[] SQUARE = { 0, 0, 10, 0, 10, 10, 0, 10 };

	@Test
	void dropsInnerAndEdgePoints() {
		assertHull(SQUARE, 5, 5, 0, 0, 2, 3, 10, 0, 5, 0, 10, 10, 7, 8, 0, 10, 9, 1);
	}

	@Test
	void mergesShortWallIntoCorner() {
		// the cut corner (10,9)-(9,10) is shorter than a quarter of the longest wall
		assertHull(SQUARE, 0, 0, 10, 0, 10, 9, 9, 10, 0, 10, 4, 6);
	}
}
