/*
 * Reduces a point set to a simplified outline polygon in the plane of components 0 and 2.
 * filterQuickhull flattens every point, builds its convex hull with a recursive quickhull, then
 * repeatedly drops hull vertices whose turn is almost straight or almost reversed, and finally
 * merges walls shorter than a quarter of the longest wall by extending the neighbouring walls
 * until they meet. quickHull seeds the hull with the points of minimum and maximum component 0 and
 * splits the rest by side. qh then inserts the farthest point of each side just before the
 * segment's end point and recurses on the outer subsets.
 */
package com.esri.handles;

import java.util.ArrayList;
import java.util.List;

import org.corebounce.math.IntersectionUtilities;
import org.corebounce.math.Vector3Df;

public class Quickhull_unused
{
  /**
   * Component indices used as the 2D axes: the hull and both side and distance tests read only
   * c[0] and c[2], so c[1] plays no part.
   */
  private static final int               X      = 0;
  private static final int               Y      = 2;

  /**
   * One result object shared by every call, so each lineLine3D result is read before the next
   * intersection overwrites it.
   */
  private static final IntersectionUtilities.LineLine3DResult  tmpLL3DR = new IntersectionUtilities.LineLine3DResult();

  public List<Vector3Df> filterQuickhull(List<Vector3Df> allVertices)
  {
    // Writes into the caller's own vector objects, so the input points stay flattened to c[1] = 0
    // after the call.
    for(Vector3Df v : allVertices)
      v.c[1] = 0f;
    // quickHull also removes the two extreme points from allVertices, so the caller's list is
    // changed.
    final List<Vector3Df> orderedPoints2d = quickHull(allVertices);

    boolean filteredAnyInThisRun;
    // Repeats until a full pass removes nothing, because removing a vertex changes the turn angle
    // at both of its neighbours.
    do
    {
      filteredAnyInThisRun = false;
      for(int i = 0; i < orderedPoints2d.size(); i++)
      {
        // angle test
        final Vector3Df prev = orderedPoints2d.get((i + orderedPoints2d.size() - 1) % orderedPoints2d.size());
        final Vector3Df curr = orderedPoints2d.get(i);
        final Vector3Df next = orderedPoints2d.get((i + 1) % orderedPoints2d.size());
        // Turn angle at curr between the incoming and outgoing edge, in radians.
        final float turnAngle = curr.sub(prev).angle(next.sub(curr));
        // 0.1 rad is about 5.7 degrees. A turn below it means curr lies almost on the line
        // prev-next; a turn above pi - 0.1 means the outline doubles back at curr.
        if(turnAngle < 0.1 || turnAngle > (float) Math.PI - 0.1)
        {
          orderedPoints2d.remove(i);
          filteredAnyInThisRun = true;
        }
      }
    } while(filteredAnyInThisRun);

    // length test
    float maxPossibleWallLength = -Float.MAX_VALUE;
    // Includes the closing edge from the last vertex back to index 0 through the modulo.
    for(int i = 0; i < orderedPoints2d.size(); i++)
      maxPossibleWallLength = Math.max(maxPossibleWallLength,
          orderedPoints2d.get(i).distance(orderedPoints2d.get((i + 1) % orderedPoints2d.size())));
    // The threshold is fixed before any merge: if the longest wall is 20, every wall shorter than
    // 5 counts as too short.
    final float defaultMinWallLength = maxPossibleWallLength / 4f;
    // merge the shortest wall into its neighbours as long as too short walls remain
    while(true)
    {
      // Each pass rescans all walls for the index of the shortest one and the number still below
      // the threshold.
      float minFound = Float.MAX_VALUE;
      int noOfTooShortWalls = 0;
      int indexOfTooShortWall = -1;
      int i = 0;
      for(; i < orderedPoints2d.size(); i++)
      {
        final float distance = orderedPoints2d.get(i).distance(orderedPoints2d.get((i + 1) % orderedPoints2d.size()));
        if(distance < minFound)
        {
          minFound = distance;
          indexOfTooShortWall = i;
        }
        if(distance < defaultMinWallLength)
          noOfTooShortWalls++;
      }
      // Ends once no wall is too short or 4 or fewer vertices remain, so merging never takes the
      // polygon below 4 vertices. An empty hull also returns here, since its count stays 0.
      if(noOfTooShortWalls == 0 || orderedPoints2d.size() <= 4)
        return orderedPoints2d;
      final Vector3Df prev = orderedPoints2d.get((indexOfTooShortWall + orderedPoints2d.size() - 1) % orderedPoints2d.size());
      final Vector3Df wallStart = orderedPoints2d.get(indexOfTooShortWall);
      final Vector3Df wallEnd = orderedPoints2d.get((indexOfTooShortWall + 1) % orderedPoints2d.size());
      final Vector3Df next = orderedPoints2d.get((indexOfTooShortWall + 2) % orderedPoints2d.size());
      // Intersects the line through wallStart along edge prev->wallStart with the line through wallEnd along edge
      // next->wallEnd. The point where they meet replaces wallStart, and wallEnd is dropped, which removes the
      // shortest wall.
      IntersectionUtilities.lineLine3D(wallStart, wallStart.sub(prev), wallEnd, wallEnd.sub(next), tmpLL3DR);
      // With prev (0,0,0), wallStart (10,0,0), wallEnd (12,0,1) and next (12,0,10), the two lines
      // meet at (12,0,0), which becomes the vertex. Any other result type returns the polygon as
      // it stands.
      if(tmpLL3DR.type != IntersectionUtilities.LineLine3DResult.Type.NOT_PARALLEL)
        return orderedPoints2d;
      orderedPoints2d.get(indexOfTooShortWall).set(tmpLL3DR.p0);
      // If wallStart is the last vertex, wallEnd is index 0, and its removal shifts all indices
      // down by one; the next pass recomputes them all.
      orderedPoints2d.remove((indexOfTooShortWall + 1) % orderedPoints2d.size());
    }
  }

  /**
   * Returns a new list of hull vertices in cyclic order. With fewer than 3 points it returns a
   * copy and leaves the input untouched.
   */
  private static List<Vector3Df> quickHull(List<Vector3Df> aPointList)
  {
    final ArrayList<Vector3Df> hullPointList = new ArrayList<Vector3Df>();
    if(aPointList.size() < 3)
    {
      return new ArrayList<Vector3Df>(aPointList);
    }
    int maxIndex = -1;
    int minIndex = -1;
    float minval = Float.MAX_VALUE;
    float maxval = -Float.MAX_VALUE;
    // Strict comparisons keep the first index on ties, so equal extreme coordinates pick the
    // earliest point.
    for(int i = 0; i < aPointList.size(); i++)
    {
      if(aPointList.get(i).c[X] > maxval)
      {
        maxval = aPointList.get(i).c[X];
        maxIndex = i;
      }
      if(aPointList.get(i).c[X] < minval)
      {
        minval = aPointList.get(i).c[X];
        minIndex = i;
      }
    }
    final Vector3Df p1 = aPointList.get(minIndex);
    final Vector3Df p2 = aPointList.get(maxIndex);

    // The hull starts as [p1, p2]. Both are taken out of the input so the side split below does
    // not classify them.
    hullPointList.add(p1);
    aPointList.remove(p1);
    hullPointList.add(p2);
    aPointList.remove(p2);

    final ArrayList<Vector3Df> leftSet = new ArrayList<Vector3Df>();
    final ArrayList<Vector3Df> rightSet = new ArrayList<Vector3Df>();

    for(int i = 0; i < aPointList.size(); i++)
    {
      final Vector3Df p = aPointList.get(i);
      // pointSide returns -1 for points exactly on the line p1-p2 as well, so collinear points go
      // to leftSet.
      if(pointSide(p1, p2, p) == -1)
      {
        leftSet.add(p);
      }
      else
      {
        rightSet.add(p);
      }
    }

    // Right-set points end up between p1 and p2. The left call inserts before p1, which sits at
    // index 0, so its points go to the front; read cyclically, the list still runs around the
    // hull.
    qh(hullPointList, rightSet, p1, p2);
    qh(hullPointList, leftSet, p2, p1);
    return hullPointList;
  }

  private static void qh(ArrayList<Vector3Df> hullPointList, ArrayList<Vector3Df> aPointSet, Vector3Df mA, Vector3Df mB)
  {
    // Taken before the checks: every point found for segment mA-mB is inserted just before mB,
    // which keeps the list in hull order between mA and mB.
    final int insertPosition = hullPointList.indexOf(mB);

    if(aPointSet.size() == 0)
    {
      return;
    }
    if(aPointSet.size() == 1)
    {
      // A single remaining point is inserted without a side test or a distance check.
      hullPointList.add(insertPosition, aPointSet.remove(0));
      return;
    }

    float maxDist = -Float.MAX_VALUE;
    int farthestPointIndex = -1;
    Vector3Df pivotPoint;
    int i;
    // Scans for the largest absDst; ties keep the first point found.
    for(i = 0; i < aPointSet.size(); i++)
    {
      pivotPoint = aPointSet.get(i);
      final float d = absDst(mA, mB, pivotPoint);
      if(d > maxDist)
      {
        maxDist = d;
        farthestPointIndex = i;
      }
    }

    final Vector3Df p = aPointSet.get(farthestPointIndex);
    aPointSet.remove(farthestPointIndex);

    // Only points strictly on side 1 of mA-p or p-mB survive. Points inside the triangle mA, p,
    // mB, or on its two new edges, are dropped.
    final ArrayList<Vector3Df> leftSetA = separate(aPointSet, mA, p);
    final ArrayList<Vector3Df> rightSetA = separate(aPointSet, p, mB);

    // p is inserted before recursing so the nested calls can find it with indexOf as their end
    // point.
    hullPointList.add(insertPosition, p);
    qh(hullPointList, leftSetA, mA, p);
    qh(hullPointList, rightSetA, p, mB);
  }

  /**
   * Builds a new list of the points strictly on side 1 of p1-p2, leaving aPointSet unchanged.
   */
  private static ArrayList<Vector3Df> separate(ArrayList<Vector3Df> aPointSet, Vector3Df p1, Vector3Df p2)
  {
    final ArrayList<Vector3Df> s = new ArrayList<Vector3Df>();
    for(int i = 0; i < aPointSet.size(); i++)
    {
      final Vector3Df p = aPointSet.get(i);
      if(pointSide(p1, p2, p) == 1)
      {
        s.add(p);
      }
    }
    return s;
  }

  private static int pointSide(Vector3Df p1, Vector3Df p2, Vector3Df pivotPoint)
  {
    final Vector3Df a = p2.sub(p1);
    final Vector3Df v = pivotPoint.sub(p1);
    final Vector3Df cross = a.cross(v);
    // This is the y component of (p2 - p1) x (pivot - p1), a.z*v.x - a.x*v.z. For p1 (0,0,0), p2
    // (1,0,0) and pivot (0,0,1) it is -1, so the method returns 1; a result of 0 (collinear)
    // returns -1.
    final float direction = cross.c[1];
    if(direction < 0)
    {
      return 1;
    }
    else
    {
      return -1;
    }
  }

  /**
   * Returns the absolute value: twice the triangle area, which is
   * proportional to the distance from line mA-mB. Example: mA=(0,0), mB=(2,0), pivot=(1,3) gives
   * 0*-1 - 2*-3 = 6.
   */
  private static float absDst(Vector3Df mA, Vector3Df mB, Vector3Df pivotPoint)
  {
    final float Aedge = mB.c[Y]-mA.c[Y];
    final float Bedge = mA.c[Y]-pivotPoint.c[Y];
    final float Cedge = mB.c[X]-mA.c[X];
    final float Dedge = mA.c[X]-pivotPoint.c[X];
    float dst = Aedge*Dedge-Cedge*Bedge;
    // Dropping the sign lets qh compare points from either side of the line by distance alone.
    if(dst<0f) dst=-dst;
    return dst;
  }
}
