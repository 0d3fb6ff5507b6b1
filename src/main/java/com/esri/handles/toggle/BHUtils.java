/*
 * BHUtils holds the shared helpers for the toggle handle bases. construct places a base at a
 * corner or the centre of the scope's unit cube, in world space, with a zero-length extent and X
 * as delta. The axisNNN methods turn the configured parameter axes into lists of scope-matrix
 * columns, each using its own rule for one, two or three axes. getOther returns the axis missing
 * from a pair.
 */
package com.esri.handles.toggle;

import com.esri.handles.linear.LHBase;
import com.esri.handles.params.Params;

import java.util.EnumSet;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.math.Vector3Df;

public class BHUtils {

    // 0,0,0 => 0
    // 0,0,1 => 1
    // 0,1,1 => 2
    // 0,1,0 => 3
    // 1,0,0 => 4
    // 1,0,1 => 5
    // 1,1,1 => 6
    // 1,1,0 => 7
    public static final int DIRECTIONS = 8;

    /**
     * Any handleId outside 0..7 places the handle at the cube centre (0.5, 0.5, 0.5).
     */
    public static void construct(LHBase hb, C3DContext ctx, int handleId) {
        switch (handleId) {
            case 0:
                hb.worldStart = new Vector3Df(0, 0, 0);
                break;
            case 1:
                hb.worldStart = new Vector3Df(0, 0, 1);
                break;
            case 2:
                hb.worldStart = new Vector3Df(0, 1, 1);
                break;
            case 3:
                hb.worldStart = new Vector3Df(0, 1, 0);
                break;
            case 4:
                hb.worldStart = new Vector3Df(1, 0, 0);
                break;
            case 5:
                hb.worldStart = new Vector3Df(1, 0, 1);
                break;
            case 6:
                hb.worldStart = new Vector3Df(1, 1, 1);
                break;
            case 7:
                hb.worldStart = new Vector3Df(1, 1, 0);
                break;
            default:
                hb.worldStart = new Vector3Df(0.5, 0.5, 0.5);
        }

        // Scope-relative coordinates are transformed in place into world space, including the
        // scope's scale.
        hb.hs.orientScopeToParams().multiply4v(hb.worldStart, hb.worldStart);

        // Start and end are the same vector, so the base has zero length.
        hb.worldEnd = hb.worldStart;
        hb.delta = hb.hs.orientScopeToParamsNoScale().getCol3(0); // for now, use X. Possibly using a avg or maxim delta or something else makes sense here.
        // The screen positions come from the world positions at construction time.
        hb.screenStart = ctx.mapToViewportLegacy(hb.worldStart);
        hb.screenEnd = ctx.mapToViewportLegacy(hb.worldEnd);
    }

    public static Vector3Df[] axis223(LHBase linearHandleBase) {
        Params.Axis[] paramAxis = linearHandleBase.hs.hFactory.params.axis;
        // With one axis at ordinal k, the result is columns (k + 1) % 3 and (k + 2) % 3. For
        // example, ordinal 2 gives columns 0 and 1. Two axes give their own columns, and any other
        // count gives all three columns.
        if (paramAxis.length == 1) {
            return new Vector3Df[]{
                    linearHandleBase.hs.scopeMatrix.getCol3((paramAxis[0].ordinal() + 1) % 3),
                    linearHandleBase.hs.scopeMatrix.getCol3((paramAxis[0].ordinal() + 2) % 3)
            };
        } else if (paramAxis.length == 2) {
            return new Vector3Df[]{
                    linearHandleBase.hs.scopeMatrix.getCol3(paramAxis[0].ordinal()),
                    linearHandleBase.hs.scopeMatrix.getCol3(paramAxis[1].ordinal())
            };
        }
        return new Vector3Df[]{
                linearHandleBase.hs.scopeMatrix.getCol3(0),
                linearHandleBase.hs.scopeMatrix.getCol3(1),
                linearHandleBase.hs.scopeMatrix.getCol3(2),
        };
    }


    /**
     * One column per parameter axis, in parameter order. An empty axis array gives an empty
     * result.
     */
    protected static Vector3Df[] axis123(LHBase linearHandleBase) {
        Params.Axis[] paramAxis = linearHandleBase.hs.hFactory.params.axis;
        Vector3Df[] rv = new Vector3Df[paramAxis.length];
        for (int i = 0; i < paramAxis.length; i++) {
            rv[i] = linearHandleBase.hs.scopeMatrix.getCol3(paramAxis[i].ordinal());
        }
        return rv;
    }

    public static Vector3Df[] axis213(final BHScope bhScope) {
        Params.Axis[] paramAxis = bhScope.hs.hFactory.params.axis;
        // Needs at least one axis, since element 0 is read. The set removes the repeated first
        // element.
        EnumSet<Params.Axis> axis = EnumSet.of(paramAxis[0], paramAxis);
        // With fewer than three entries, the columns of the unused axes are returned. Iteration
        // follows the enum declaration order.
        if (paramAxis.length != 3) {
            axis = EnumSet.complementOf(axis);
        }

        Vector3Df[] rv = new Vector3Df[axis.size()];
        int p = 0;
        for (Params.Axis a : axis) {
            rv[p++] = bhScope.hs.scopeMatrix.getCol3(a.ordinal());
        }
        return rv;
    }

    public static Vector3Df[] axis233(final BHScope bhScope) {
        Params.Axis[] paramAxis = bhScope.hs.hFactory.params.axis;
        // A single axis gives the other two columns; every other count gives all three.
        if (paramAxis.length == 1) {
            return new Vector3Df[]{
                    bhScope.hs.scopeMatrix.getCol3((paramAxis[0].ordinal() + 1) % 3),
                    bhScope.hs.scopeMatrix.getCol3((paramAxis[0].ordinal() + 2) % 3)
            };
        }
        return new Vector3Df[]{
                bhScope.hs.scopeMatrix.getCol3(0),
                bhScope.hs.scopeMatrix.getCol3(1),
                bhScope.hs.scopeMatrix.getCol3(2),
        };
    }

    /**
     * Assumes two distinct axes. For example, (Y, X) gives Z and (Z, X) gives Y, and any pair
     * whose first element is Z and second is not X falls through to X.
     */
    public static Params.Axis getOther(Params.Axis axes[]) {
        if (axes[0] == Params.Axis.X) {
            return (axes[1] == Params.Axis.Y) ? Params.Axis.Z : Params.Axis.Y;
        } else if (axes[0] == Params.Axis.Y) {
            return (axes[1] == Params.Axis.Z) ? Params.Axis.X : Params.Axis.Z;
        } else if (axes[1] == Params.Axis.X) {
            return Params.Axis.Y;
        }
        return Params.Axis.X;
    }

    public static Vector3Df[] axis113(final BHScreen bhScreen) {
        Params.Axis[] paramAxis = bhScreen.hs.hFactory.params.axis;
        // One axis gives its own column, two give the remaining axis, and any other count gives
        // all three columns.
        if (paramAxis.length == 1) {
            return new Vector3Df[]{
                    bhScreen.hs.scopeMatrix.getCol3(paramAxis[0].ordinal())
            };
        }
        if (paramAxis.length == 2) {
            Params.Axis other = getOther(paramAxis);
            return new Vector3Df[]{
                    bhScreen.hs.scopeMatrix.getCol3(other.ordinal()),
            };
        } else {
            return new Vector3Df[]{
                    bhScreen.hs.scopeMatrix.getCol3(0),
                    bhScreen.hs.scopeMatrix.getCol3(1),
                    bhScreen.hs.scopeMatrix.getCol3(2),
            };
        }
    }
}
