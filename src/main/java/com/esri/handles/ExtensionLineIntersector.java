/*
 * Intersects, in 2D, the fixed line through `lineStart` and `lineEnd` with a second line built
 * around a probe point, and returns the hit with z set to 0. `isOrtho` decides whether `point`
 * acts as a direction offset from the probe or as a fixed second point.
 */
package com.esri.handles;

import org.corebounce.math.GeometryUtilities;
import org.corebounce.math.IntersectionUtilities;
import org.corebounce.math.Vector3Df;

public class ExtensionLineIntersector
{
	public Vector3Df lineStart, lineEnd;
	public Vector3Df point;
	private boolean isOrtho;
	
	public ExtensionLineIntersector(Vector3Df lineStart, Vector3Df lineEnd, boolean isOrtho, Vector3Df point)
	{
		this.lineStart = lineStart;
		this.lineEnd = lineEnd;
		this.point = point;
		this.isOrtho = isOrtho;
	}

	/**
	 * Scratch result shared by every instance and overwritten by each `sect` call; `sect` copies
	 * the point out of it at once.
	 */
	static IntersectionUtilities.LineLine2DResult tmpRes = new IntersectionUtilities.LineLine2DResult(); 
	static GeometryUtilities.Projection2DResult tmpProjRes = new GeometryUtilities.Projection2DResult()
	{
		public boolean isInside()
		{
			return true;
		}
	};

	public Vector3Df sect(Vector3Df probe)
	{
		// In ortho mode the second line runs from probe to point + probe; otherwise point
		// and probe are passed as its two points.
		if(isOrtho)
		{
			Vector3Df tmpPt = new Vector3Df(point);
			tmpPt.add(probe, tmpPt);
			
			IntersectionUtilities.lineLine2D(lineStart.c, lineEnd.c, probe.c, tmpPt.c, 1, tmpRes);
		}
		else
		{
			IntersectionUtilities.lineLine2D(lineStart.c, lineEnd.c, point.c, probe.c, 1, tmpRes);
		}

		// Only the x and y of the intersection are kept; z is forced to 0.
		return new Vector3Df(tmpRes.point[0], tmpRes.point[1], 0f);
	}
}
