/*
 * Plane used to lay out handles, optionally bounded by four edge planes built from one face of a
 * bounding box. clip tests points against those edges, removeBackfacingBoundaries prunes edges by
 * view direction and offsetByWsp shifts the plane along its normal. Guides registered by MultiRow
 * are kept in guides and marked occupied together, while occupiedExtensionLines records pairs of
 * segments so isOccupied can report near-parallel, nearby matches. Intersection and vector helpers
 * write into static scratch objects shared by all instances.
 */
package com.esri.handles;

import com.procedural.ceshape.Planef;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.math.GeometryUtilities;
import org.corebounce.math.IntersectionUtilities;
import org.corebounce.math.LinearInterpolation;
import org.corebounce.math.MathUtilities;
import org.corebounce.math.Vector3Df;
import org.corebounce.util.TextUtilities;

public class ProjPlane {

	public Planef plane;
	public Planef[] boundaries;
	public List<Guide> guides = new ArrayList<Guide>();
	public List<OccupiedLines> occupiedExtensionLines = new ArrayList<OccupiedLines>();
	
	/**
	 * Indexed by a face-table code and a corner number; true picks component i of ext, false picks
	 * component i+3 (see findCorners).
	 */
	final static boolean[][] mask = {
		{false, false, false, false},
		{false, true, true, false},
		{false, false, true, true},
		{true, true, true, true}
	};
	/**
	 * Six rows, one per plane index the box constructor accepts; findNormal and findCorners read a
	 * row's three entries as per-axis codes into mask.
	 */
	final static int[][] planes = {
		{0, 1, 2},
		{3, 2, 1},
		{1, 0, 2},
		{2, 3, 1},
		{1, 2, 0},
		{2, 1, 3}
	};
	
	/**
	 * plane must be 0 to 5 to index the face tables.
	 */
	public ProjPlane(C3DBoundingBox bb, int plane) {
		
		boundaries = new Planef[4];
		
		final Vector3Df[] corners = findCorners(bb.ext, plane);
		final Vector3Df normal = findNormal(bb.ext, plane);
		this.plane = new Planef(normal, corners[0]);
		// Boundary i passes through corner i, with its normal along the edge from the next corner,
		// pointing out of the face and wrapping from the fourth corner to the first.
		for (int i=0; i<corners.length; i++) {
			Vector3Df edgeNormal = corners[i].sub(corners[(i+1)%corners.length]);
			edgeNormal.normalize();
			boundaries[i] = new Planef(edgeNormal, corners[i]);
		}
	}

	/**
	 * Unbounded plane: with no boundaries, clip always returns false.
	 */
	public ProjPlane(Vector3Df normal, float d) {
		boundaries = new Planef[0];
		this.plane = new Planef(normal, d);
	}
	
	/**
	 * @param p - point in world coordinates
	 */
	public ProjPlane(Vector3Df normal, Vector3Df p) {
		this.plane = new Planef(normal, p);
		boundaries = new Planef[0];
	}
	
	/**
	 * The first axis whose code is 0 yields -1 on that axis and code 3 yields +1; plane 0 has
	 * codes {0,1,2}, giving (-1,0,0), and plane 1 has {3,2,1}, giving (1,0,0).
	 */
	private static Vector3Df findNormal(float[] ext, int plane) {

		final int[] p = planes[plane];
		for (int i=0; i<3; i++) {
			if (p[i] == 0) {
				Vector3Df result = new Vector3Df();
				result.c[i] = -1;
				return result;
			} else if (p[i] == 3) {
				Vector3Df result = new Vector3Df();
				result.c[i] = 1;
				return result;
			}
		}
		// Every row of the face table holds a 0 or a 3, so the loop above returns for each valid
		// plane index.
		throw new Error("invalid algorithm state");
	}
	
	private static Vector3Df[] findCorners(float[] ext, int plane) {

		final int[] p = planes[plane];
		Vector3Df[] result = new Vector3Df[4];
		// Corner j takes component i from ext[i] or ext[i+3] by mask; for plane 0 axis 0 has code
		// 0, whose mask row is all false, so all four corners take ext[3] as x.
		for (int j=0; j<result.length; j++) {
			float[] tmp = new float[3];
			for (int i=0; i<tmp.length; i++) {
				tmp[i] = ext[mask[p[i]][j] ? i : (i+3)];
			}
			result[j] = new Vector3Df(tmp);
		}
		return result;
	}
	
	public void setMerit(Vector3Df p, float costShrink, float costGrow) {
	}
	
	/**
	 * True as soon as p is in front of any boundary, with -0.1f passed as isInFront's margin.
	 */
	public boolean clip(Vector3Df p) {
		for (final Planef b : boundaries) {
			if (b.isInFront(p, -0.1f)) return true;
		}
		return false;
	}
	
	public void removeBackfacingBoundaries(Vector3Df eye) {
		
		List<Planef> boundaries = new ArrayList<Planef>();
		
		// front tells which side of the plane eye lies toward; a boundary stays only if its normal
		// agrees with that side by more than angleTol, so with front true an angle of 1.30 rad
		// (below about 1.37) keeps it and 1.40 drops it.
		boolean front = plane.normal.angle(eye) < (float) (Math.PI/2);
		for (final Planef b : this.boundaries) {
			final float angle = b.normal.angle(eye);
			if ((front && angle < (float) (Math.PI/2) - angleTol) || (!front && angle > (float) (Math.PI/2) + angleTol))
				boundaries.add(b);
		}
		this.boundaries = boundaries.toArray(new Planef[boundaries.size()]);
	}
	public Vector3Df project(Vector3Df p) {
		return plane.project(p);
	}
	
	/**
	 * Shared by every instance; project copies the point out before returning.
	 */
	private static final IntersectionUtilities.RayPlane3DResult tmpRayPlane = new IntersectionUtilities.RayPlane3DResult();
	
	public Vector3Df project(Vector3Df orig, Vector3Df dir) {
		IntersectionUtilities.rayPlane(orig, dir, plane.normal, -plane.d, tmpRayPlane);
		if (tmpRayPlane.type == IntersectionUtilities.RayPlane3DResult.Type.PARALLEL) return null;
		return new Vector3Df(tmpRayPlane.point);
	}
	
	/**
	 * Folds the angle into 0..pi/2, interpolates between 0 and max by angle - 0.5, clamps into
	 * 0..max, and moves the plane that far against its normal; boundaries are left unchanged.
	 */
	public void offsetByWsp(Vector3Df dir, float max) {
		float angle = dir.angle(plane.normal);
		if (angle > Math.PI/2) angle = (float)Math.PI - angle;
		final float offsetValue = MathUtilities.clamp(0, max,
				LinearInterpolation.interpolate(0, max, angle - 0.5f));
		Vector3Df offset = new Vector3Df(plane.normal);
		offset.mulEq( -offsetValue / offset.length());
		final Vector3Df p = plane.getPtOnPlane();
		plane = new Planef(plane.normal, p.add(offset)); 
	}
	
	public String toString() {
		return plane + " :==: " + TextUtilities.toString(boundaries);
	}
	
	public boolean isOccupied(Vector3Df worldStart1, Vector3Df worldEnd1, Vector3Df worldStart2, Vector3Df worldEnd2, float tolerance) {
		// True when any recorded pair matches both given segments.
		for (final OccupiedLines ol : occupiedExtensionLines) {
			if (ol.hits(worldStart1, worldEnd1, worldStart2, worldEnd2, tolerance))
				return true;
		}
		return false;
	}
	
	public void markOccupied(Vector3Df worldStart1, Vector3Df worldEnd1, Vector3Df worldStart2, Vector3Df worldEnd2) {
		occupiedExtensionLines.add(new OccupiedLines(worldStart1, worldEnd1, worldStart2, worldEnd2));
	}

	public static class OccupiedLines {
		
		public Vector3Df l00, l01, l10, l11;
		
		public OccupiedLines(Vector3Df l00, Vector3Df l01, Vector3Df l10, Vector3Df l11) {
			super();
			this.l00 = l00;
			this.l01 = l01;
			this.l10 = l10;
			this.l11 = l11;
		}

		/**
		 * Either given segment may match the first stored line; the other must then match the
		 * second.
		 */
		public boolean hits(final Vector3Df worldStart1, Vector3Df worldEnd1, Vector3Df worldStart2, Vector3Df worldEnd2, float tolerance) {
			if (hits2(worldStart1, worldEnd1, l00, l01, tolerance)) {
				return hits2(worldStart2, worldEnd2, l10, l11, tolerance);
			} else if (hits2(worldStart2, worldEnd2, l00, l01, tolerance)) {
				return hits2(worldStart1, worldEnd1, l10, l11, tolerance);
			}
			return false;
		}
		
		private static boolean hits2(final Vector3Df worldStart1, final Vector3Df worldEnd1, final Vector3Df worldStart2, final Vector3Df worldEnd2, float tolerance) {
			final float angle = 
				worldStart1.sub(worldEnd1, tmpV1).angle
				(
					worldEnd2.sub(worldStart2, tmpV2));
			// Both near 0 and near pi pass, so direction order does not matter; only segments
			// within 0.1 rad of parallel reach the distance test.
			if (angle > 0.1 && angle < Math.PI - 0.1) return false;
			
			// Writes into the static tmpSS, passing 0.01f as the last argument.
			IntersectionUtilities.segmentSegment3D(worldStart1, worldEnd1, worldStart2, worldEnd2, tmpSS, 0.01f);
			if (tmpSS.distance < tolerance) return true;
			return false;
			
		}
	}
	
	final static
	GeometryUtilities.Projection3DResult tmpProj = new GeometryUtilities.Projection3DResult();
	
	final static
	IntersectionUtilities.SegmentSegment3DResult tmpSS = new IntersectionUtilities.SegmentSegment3DResult();
	
	final static
	Vector3Df tmpV1 = new Vector3Df();
	
	final static
	Vector3Df tmpV2 = new Vector3Df();
	
	/**
	 * Margin in radians used by removeBackfacingBoundaries.
	 */
	public static final float angleTol = 0.2f;
	
	public void addGuide(Guide guide) {
		guides.add(guide);
	}

	/**
	 * Marks every registered guide with the same segment; MultiRow passes screen positions here.
	 */
	public void markAllGuides(C3DContext ctx, Vector3Df worldOffStart, Vector3Df worldOffEnd) {
		for (final Guide g : guides) {
			g.markOccupied(ctx, worldOffStart, worldOffEnd);
		}
	}

}
