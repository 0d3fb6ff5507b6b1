/*
 * Checks chained and clustered handles. One test runs the example with no scene, so the tool falls
 * back to ZeroDistance and the floorHeight handle on four Floor nodes becomes one MultiRow that is
 * hovered and dragged. The other tests drive Clusterer, LODPlaneCluster, Guide and ProjPlane
 * directly with minimal Clusterable items built by item(), and they check arm placement on a
 * placed height candidate.
 */
package com.esri.handles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.handles.linear.LHBase;
import com.esri.handles.linear.LHCandidate;

import example.HandlesExample;

import java.util.List;
import java.util.Set;

import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.math.Vector3Df;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MultiHandleTest {
	final HandlesExample ex = new HandlesExample(HandlesExample.attributes());
	static final Vector3Df X = new Vector3Df(1, 0, 0), Y = new Vector3Df(0, 1, 0), Z = new Vector3Df(0, 0, 1);

	@AfterEach
	void off() {
		ex.stop();
	}

	@Test
	void chainedHandleOnFourFloorsIsOneMultiRowHoveredAndDraggedOnTheSoftwareFallback() {
		// With no scene on the model, start logs the software fallback.
		ex.model.getUI().scene = null; // no scene: no GpuDistance can be built
		List<String> log = HandlesFromAnnotationsTest.logged(ex::start);
		assertTrue(log.contains("handles using software fallback"), log.toString());
		assertInstanceOf(ZeroDistance.class, ex.tool.getDistance());
		MultiRow r = assertInstanceOf(MultiRow.class, ex.row("floorHeight"));
		int n = 0;
		for (ABase b : r.multiHandle.createBases(ex.ctx)) { // two scope planes (z 0, 10), a base at each side (x 0, 10)
			LHBase l = (LHBase) b;
			assertEquals(8, l.clusterResult.items.size());
			// Each base spans the four floors' scopes together, y 0 to 10, since the floors sit at
			// 0, 2.5, 5 and 7.5 with a height of 2.5 each.
			assertEquals(0, l.worldStart.y(), 1e-4);
			assertEquals(10, l.worldEnd.y(), 1e-4);
			n++;
		}
		assertEquals(4, n);
		assertEquals(4, r.finalCans.size()); // one per Floor
		ex.td.move(ex.ctx, ex.end(r.finalCans.get(0)));
		assertSame(r, MainHandleEffectUnit.instance.currentRow);
		ex.drag(ex.end(r.finalCans.get(0)), 0, -40, 4);
		// floorHeight starts at 2.5, and dragging 40 pixels up must raise it past 3.
		assertTrue((Double) ex.value("floorHeight") > 3, "" + ex.value("floorHeight"));
	}

	/**
	 * A Clusterable with one point, one delta, the same normals for scope and global, and no
	 * blockers.
	 */
	static Clusterable item(float x, float y, float z, Vector3Df delta, Vector3Df... normals) {
		return new Clusterable(null) {
			public Vector3Df[] points() { return new Vector3Df[] { new Vector3Df(x, y, z) }; }
			public Vector3Df[] multiDeltas() { return new Vector3Df[] { delta }; }
			public Vector3Df[] scopeNormals() { return normals; }
			public Vector3Df[] globalNormals() { return normals; }
			public void addBlockersTo(C3DContext c, Vector3Df o, Vector3Df d, List<GuideBlocker> r) {}
		};
	}

	static List<ClusterResult> cluster(Clusterer.OrientationCriteria oc, Clusterable... items) {
		Clusterer c = new Clusterer(oc);
		for (Clusterable i : items) c.add(i);
		return c.cluster();
	}

	@Test
	void scopeItemsJoinOnAPlaneOfTheFirstWithEqualNormalsScreenItemsOnItsLine() {
		Clusterable a = item(0, 0, 0, Y, Z, X), b = item(0, 5, 0, Y, new Vector3Df(0, 0, -1), X), c = item(0, 0, 3, Y, Z, X),
			e = item(0.02f, 7, 0, Y, Z, X), turned = item(0, 1, 0, Y, X, Z), off = item(0.05f, 9, 5, Y, Z, X);
		// plane z=0 holds b, e; plane x=0 holds b, c, e (0.02 within tolerance): the larger wins
		List<ClusterResult> r = cluster(Clusterer.OrientationCriteria.ATTR_SCOPE, a, b, c, e, turned, off);
		// turned has its normals swapped and off lies 0.05 from the plane x = 0, so each stays
		// alone, giving three clusters.
		assertEquals(3, r.size());
		assertEquals(Set.of(a, b, c, e), Set.copyOf(r.get(0).items));
		assertSame(X, r.get(0).normal);

		Clusterable s = item(0, 0, 0, Y), t = item(0, 5, 0, new Vector3Df(0, -2, 0)), u = item(0, 0, 0.2f, Y), v = item(0, 3, 0, X), w = item(0, 0, 0.5f, Y);
		r = cluster(Clusterer.OrientationCriteria.ATTR_SCREEN, v, s, t, u, w);
		// u, at 0.2 from s, joins it, and t joins too despite its opposite, longer delta; v, with
		// delta X, and w, at 0.5, stay apart.
		assertEquals(3, r.size());
		assertEquals(Set.of(s, t, u), Set.copyOf(r.get(0).items));
	}

	@Test
	void globalClustersByNormalGiveLODPlanesPickedByThrowDistance() {
		Clusterer g = new Clusterer(Clusterer.OrientationCriteria.GLOBAL_SCOPE);
		for (Clusterable c : new Clusterable[] { item(0, 0, 0, X, Y), item(0, 0.05f, 0, X, Y), item(9, 2.5f, 9, X, new Vector3Df(0, -1, 0), Z),
			item(0, 5, 0, X, Y), item(0, 10, 0, X, Y) })
			g.add(c);
		List<LODPlaneCluster> planes = g.globalClusterToLODPlanes();
		// Two planes result, the first for normal Y; the item with normals -Y and Z adds its level
		// 2.5 to it.
		assertEquals(2, planes.size());
		LODPlaneCluster p = planes.get(0); // levels 0, 2.5, 5, 10 (0.05 merges into 0)
		assertSame(Y, p.normal);
		Vector3Df q = new Vector3Df(3, 9, 4), above = new Vector3Df(0, 30, 0), below = new Vector3Df(0, -30, 0);
		// Planes picked earlier are kept until resetPlanes is called, so each series starts from a
		// reset.
		LODPlaneCluster.resetPlanes();
		assertEquals(2.5f, p.getPlane(new Vector3Df(0, 1, 0), above, 1).project(q).y(), 1e-4); // the level nearest the origin
		// From y 8 with the camera below and a throw of 1, level 10 is the nearest.
		assertEquals(10f, p.getPlane(new Vector3Df(0, 8, 0), below, 1).project(q).y(), 1e-4);
		assertEquals(5f, p.getPlane(new Vector3Df(0, 1, 0), above, 5).project(q).y(), 1e-4); // a wide throw: the group 0..5, side facing the camera
		assertEquals(5f, p.getPlane(new Vector3Df(0, 1, 0), below, 5).project(q).y(), 1e-4); // kept for the frame
		LODPlaneCluster.resetPlanes();
		assertEquals(0f, p.getPlane(new Vector3Df(0, 1, 0), below, 5).project(q).y(), 1e-4);

		ClusterResult pairs = new ClusterResult(Y); // 0..1 and 3..4 join first (gap 1), then each other (gap 2)
		for (float y : new float[] { 0, 1, 3, 4 })
			pairs.items.add(item(0, y, 0, X, Y));
		Vector3Df at3 = new Vector3Df(0, 3, 0);
		assertEquals(4f, new LODPlaneCluster(pairs).getPlane(at3, at3, 1.5f).project(q).y(), 1e-4);
		LODPlaneCluster.resetPlanes();
	}

	@Test
	void guidesBlockWhatCoversThemFacesClipOutsideAndArmsWithOneWaypointMoveOffOccupiedLines() {
		Vector3Df a = new Vector3Df(0, 0, 10), b = new Vector3Df(10, 0, 10);
		Guide g = new Guide(ex.ctx, a, b, b.sub(a), null, 1);
		// Marking 3..6 along the ten units gives u 0.3..0.6, with each end moved 0.001 inward.
		g.markOccupied(ex.ctx, ex.ctx.mapToViewportLegacy(new Vector3Df(3, 0, 10)), ex.ctx.mapToViewportLegacy(new Vector3Df(6, 0, 10)));
		assertEquals(0.301f, g.blockers.get(0).uStart, 1e-4); // as 3D guide coordinates, shrunk by 0.001
		assertEquals(0.599f, g.blockers.get(0).uEnd, 1e-4);

		C3DBoundingBox bb = new C3DBoundingBox();
		bb.add(0, 0, 0);
		bb.add(10, 10, 10);
		ProjPlane face = new ProjPlane(bb, 0); // x = 0
		assertFalse(face.clip(new Vector3Df(0, 5, 5)));
		// On face x = 0 of the 0..10 box, a point at z 12 lies beyond the face and is clipped.
		assertTrue(face.clip(new Vector3Df(0, 5, 12)));

		ex.start();
		LHCandidate c = (LHCandidate) ex.placed("height").get(0);
		// The candidate gets a ProjPlane built from Z and its offset start, and the base and
		// offset points of both arms are marked occupied on it.
		c.plane = new ProjPlane(Z, c.worldOffStart);
		c.plane.markOccupied(c.base.worldEnd, c.worldOffEnd, c.base.worldStart, c.worldOffStart);
		c.armWaypointStart = null;
		// Only the end arm gets a waypoint, halfway between the base end and the offset end.
		c.armWaypointEnd = c.worldOffEnd.add(c.base.worldEnd).mulEq(0.5f);
		c.updateImpl(ex.ctx, true, false);
		assertEquals(3, c.extensionLines.size());
		ExtensionLine start = c.extensionLines.get(2); // the start arm, moved once along the base, off the marked lines
		// The start arm moved by 3 units, at the render scale of the global box centre.
		assertEquals(ex.ctx.mapViewportToRenderScale(ex.tool.globalBBCen, 3), start.end.distance(c.base.worldStart), 1e-4);
	}
}
