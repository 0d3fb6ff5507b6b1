/*
 * Helper routines for handle placement and drawing. They build a shape's scope matrix from
 * shape-tree attributes, derive a scope signature from node signatures, and score and project
 * candidate handle positions between world space and the viewport. They also draw labels and
 * extension lines. intersectWithOffset is the common core of armToTouch, offsetWorldSpace and
 * offsetWorldSpace_. The two regex matchers and tmpLlRes are static fields reused by every call,
 * so each call overwrites the previous call's state.
 */
package com.esri.handles;

import com.esri.handles.linear.LHCandidate;
import com.esri.prt.clients.ce.IShapeTree.IShapeTreeNode;
import com.esri.renderer.IRenderer.BlendFunc;
import com.esri.renderer.IRenderer.IImmutableState;
import com.esri.renderer.IRenderer.UnitOff;
import com.esri.renderer.tools.MatricesStack;
import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.CEModelProvider;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.media.opengl.GL4;

import org.corebounce.collections.SortedFloatMultiMap;
import org.corebounce.lib3d2.C3DColor;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.buffers.C3DVboBuilder;
import org.corebounce.lib3d2.leaf.C3DText;
import org.corebounce.lib3d2.leaf.C3DText.FontHandle;
import org.corebounce.lib3d2.leaf.C3DText.Size;
import org.corebounce.math.GeometryUtilities.Projection3DResult;
import org.corebounce.math.IntersectionUtilities;
import org.corebounce.math.IntersectionUtilities.LineLine3DResult;
import org.corebounce.math.MathUtilities;
import org.corebounce.math.Matrix4x4;
import org.corebounce.math.Vector2Df;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.hid.UIVector;

public class HandleUtils {

	/**
	 * Pairs of GL polygon-mode constants: outline plus points, or fill only.
	 */
	public static final int[] LINE_POINT = new int[] { GL4.GL_LINE, GL4.GL_POINT };
	public static final int[] FILL = new int[] { GL4.GL_FILL };

	/**
	 * Four groups: text before the first '$', text up to '(', the first parenthesised part, and
	 * the second parenthesised part; e.g. "a$b(c)(dd)x" gives "a", "b", "c", "dd".
	 */
	private static final Pattern nativePattern = Pattern.compile(
			"([^\\$]*)\\$([^\\(]*)\\(([^\\)]*)\\)\\(([^\\)]*)\\).*");
	/**
	 * Two matchers so scopeSigFor can hold a node's groups while matching its parent's signature.
	 */
	private static final Matcher nativeMatcher1 = nativePattern.matcher("");
	private static final Matcher nativeMatcher2 = nativePattern.matcher("");

	public static final Vector3Df tmpIsect = new Vector3Df();
	public static final LineLine3DResult tmpLineLine3DRes = new LineLine3DResult();
	/**
	 * Reports every projection as inside, whatever the projected position.
	 */
	public static final Projection3DResult tmpProj3DResAlwaysInside = new Projection3DResult() {
		@Override
		public boolean isInside() {
			return true;
		}
	};
	public static final Projection3DResult tmpProj3DRes = new Projection3DResult();
	/**
	 * Scratch result for intersectWithOffset; its returned point is copied out before the next
	 * call reuses it.
	 */
	private static final LineLine3DResult tmpLlRes = new LineLine3DResult();

	/**
	 * Bakes the scope scale into the matrix; returns null under the same condition as
	 * getScopeForSTN.
	 */
	public static Matrix4x4 getScopeForSTNWithScale(IShapeTreeNode stn) {
		Vector3Df scale = new Vector3Df();
		Matrix4x4 scope = getScopeForSTN(stn, scale);
		if (scope == null) return null;
		scope.scale(scale.c[0], scale.c[1], scale.c[2]);
		return scope;
	}

	/**
	 * Chains three frames (initial shape, pivot, scope), each a translation followed by rotations
	 * about Z, then Y, then X. Only the first translation is converted from world to render
	 * coordinates. Scale is not applied to the matrix; it is written to outScale instead. Only
	 * pivot.o is checked; the other six attributes must be present.
	 */
	public static Matrix4x4 getScopeForSTN(IShapeTreeNode stn, Vector3Df outScale) {
		Vector3Df initialShapeOrigin = stn.getAttrValueVector("initialShape.origin.o");
		Vector3Df initialShapePointOfOrigin = stn.getAttrValueVector("initialShape.origin.p");
		Vector3Df pivotOrigin = stn.getAttrValueVector("pivot.o");
		Vector3Df pivotPointOfOrigin = stn.getAttrValueVector("pivot.p");
		Vector3Df scopeRotation = stn.getAttrValueVector("scope.r");
		Vector3Df scopeScale = stn.getAttrValueVector("scope.s");
		Vector3Df scopeTranslation = stn.getAttrValueVector("scope.t");

		if (pivotOrigin == null) {
			return null;
		}
		{
			Vector3Df wcPointOfOrigin = initialShapePointOfOrigin;
			Vector3Df renderPointOfOrigin = getModel().getOrigin().wc2render(wcPointOfOrigin);

			Matrix4x4 scope = Matrix4x4.identity();
			scope.translate(renderPointOfOrigin.c[0],
					renderPointOfOrigin.c[1],
					renderPointOfOrigin.c[2]);
			// Attribute angles are in degrees.
			double deg2rad = Math.PI / 180.0;
			scope.rotate(initialShapeOrigin.c[2] * deg2rad, 0, 0, 1);
			scope.rotate(initialShapeOrigin.c[1] * deg2rad, 0, 1, 0);
			scope.rotate(initialShapeOrigin.c[0] * deg2rad, 1, 0, 0);
			scope.translate(pivotPointOfOrigin.c[0],
					pivotPointOfOrigin.c[1],
					pivotPointOfOrigin.c[2]);
			scope.rotate(pivotOrigin.c[2] * deg2rad, 0, 0, 1);
			scope.rotate(pivotOrigin.c[1] * deg2rad, 0, 1, 0);
			scope.rotate(pivotOrigin.c[0] * deg2rad, 1, 0, 0);
			scope.translate(scopeTranslation.c[0],
					scopeTranslation.c[1],
					scopeTranslation.c[2]);
			scope.rotate(scopeRotation.c[2] * deg2rad, 0, 0, 1);
			scope.rotate(scopeRotation.c[1] * deg2rad, 0, 1, 0);
			scope.rotate(scopeRotation.c[0] * deg2rad, 1, 0, 0);
			float sx = scopeScale.c[0];
			float sy = scopeScale.c[1];
			float sz = scopeScale.c[2];
			// A zero scale component becomes 1 so a flat scope does not collapse the matrix; e.g.
			// scope.s (4,0,2) yields outScale (4,1,2).
			if (sx == 0) sx = 1;
			if (sy == 0) sy = 1;
			if (sz == 0) sz = 1;
			outScale.set(sx, sy, sz);
			return scope;
		}
	}

	public static CEModel getModel() {
		return CEModelProvider.getDefault().getCurrentModel();
	}

	/**
	 * Builds group 2, an optional "*", then "^" plus the length of group 4; e.g. "a$b(c)(dd)"
	 * gives "b^2". A leaf whose parent matches groups 1, 2 and 4 gets "b*^2". Returns null when
	 * the signature does not match.
	 */
	public static String scopeSigFor(IShapeTreeNode stn) {
		nativeMatcher1.reset(stn.getFullSignature());
		if (nativeMatcher1.matches() && nativeMatcher1.groupCount() == 4) {
			int ord = nativeMatcher1.group(4).length();
			String scopeSig = nativeMatcher1.group(2);

			if (stn.getChildren().size() == 0 && stn.getParent() != null) {
				nativeMatcher2.reset(stn.getParent().getFullSignature());
				if (nativeMatcher2.matches() &&
						nativeMatcher2.group(1).equals(nativeMatcher1.group(1)) &&
						nativeMatcher2.group(2).equals(nativeMatcher1.group(2)) &&
						nativeMatcher2.group(4).equals(nativeMatcher1.group(4))) {
					scopeSig += "*";
				}
			}

			scopeSig += "^" + ord;
			return scopeSig;
		} else {
			return null;
		}
	}

	/**
	 * Folds angles above π/2 onto π−angle, then ramps linearly from 0 to 1 across a 0.1-wide
	 * window that moves with the camera angle of view. E.g. aov 15 gives steep 0.2, min 0.1, max
	 * 0.2, so angle 0.15 maps to 0.5.
	 */
	public static float angleToTransparency(C3DContext context, float angle) {
		if (angle > Math.PI / 2) {
			angle = (float) Math.PI - angle;
		}
		float aov = context.getCamera().getAngleOfView();
		float steepness = .15f;
		float aovMaxSteepness = .2f;
		float aovd = aov - 15f;
		float steep = aovMaxSteepness + aovd / 120.0f * steepness;
		float min = steep - .1f;
		float max = steep;
		return angle < min ? 0 : angle > max ? 1.0f : (angle - min) / (max - min);
	}

	/**
	 * higher (return) value is less preferable!
	 */
	public static double directionPreference(C3DContext context, HandleScope hScope, Vector3Df... points) {
		// Any point off screen disqualifies the whole candidate.
		for (Vector3Df vector3Df : points) {
			if (outsideViewport(context, vector3Df))
				return Double.MAX_VALUE;
		}
		double dmin = Double.MAX_VALUE;
		// Without an align direction, the score is the smallest distance from the camera position
		// to any point.
		if (!hScope.hFactory.hasAlignDir()) {
			for (Vector3Df vector3Df : points) {
				Vector3Df translate = context.getCamera().getTranslate(getModel().getOrigin());
				dmin = Math.min(dmin, translate.distance(vector3Df));
			}
			return dmin;
		}
		float s = -Float.MAX_VALUE;
		Vector3Df alignDir = hScope.hFactory.getAlignDir();
		float padding = 0;
		// With exactly two points, their screen distance is subtracted, so longer on-screen spans
		// score lower.
		if (points.length == 2) {
			padding = context.mapToViewportLegacy(points[0]).distance(context.mapToViewportLegacy(points[1]));
		}
		UIVector viewportSize = context.getSize();
		Vector2Df dim = viewportSize.mul(0.5f).getGL();
		Vector3Df mid = new Vector3Df(dim.x(), dim.y(), 0);
		float l = mid.length();
		// Each point's offset from the viewport centre is divided by the half-diagonal length,
		// projected onto alignDir and scaled by 1000; the score is the largest (worst) value over
		// all points.
		for (Vector3Df vector3Df : points) {
			Vector3Df viewport = context.mapToViewportLegacy(vector3Df);
			viewport.sub(mid, viewport);
			viewport.mulEq(1f / l);
			float sx = -padding - alignDir.dot(viewport) * 1000.0f;
			if (sx > s) {
				s = sx;
			}
		}
		// Reached only when points is empty.
		if (s == -Float.MAX_VALUE)
			return Float.MAX_VALUE;
		return s;
	}

	public static boolean outsideViewport(C3DContext ctx, Vector3Df wc) {
		Vector3Df s = ctx.mapToViewportLegacy(wc);
		return outsideViewport2D(ctx, s);
	}

	public static boolean outsideViewport2D(C3DContext ctx, Vector3Df s) {
		Vector2Df size = ctx.getSize().getGL();
		// Bounds are inclusive: a point exactly on an edge counts as inside.
		return s.x() < 0 || s.x() > size.x() || s.y() < 0 || s.y() > size.y();
	}

	/**
	 * Returns viewport points vp1 − p and vp1 + p, plus p itself. p is the screen direction from
	 * wc1 to wc2, rotated 90° ((x,y)→(−y,x)) and scaled to len. If both points map to the same
	 * viewport spot, the division yields non-finite values.
	 */
	public static Vector3Df[] screenSpacePerp(C3DContext context, Vector3Df wc1, Vector3Df wc2, float len) {

		Vector3Df dir = new Vector3Df(wc2);
		dir.sub(wc1, dir);

		Vector3Df vp1 = context.mapToViewportLegacy(wc1);
		Vector3Df vp2 = context.mapToViewportLegacy(wc2);

		Vector3Df dirVp = vp2.sub(vp1);
		dirVp.mulEq(len / dirVp.length());
		float x = dirVp.c[0];
		dirVp.c[0] = -dirVp.c[1];
		dirVp.c[1] = x;

		Vector3Df left = vp1.add(dirVp);
		Vector3Df right = vp1.sub(dirVp);
		return new Vector3Df[] { right, left, dirVp };
	}

	/**
	 * Maps only the x and y of wc1 and wc1+vc to the near plane and returns their normalized
	 * difference. The passed result object is not written; use the return value.
	 */
	public static Vector3Df screenSpaceOffset(C3DContext ctx, Vector3Df wc1, Vector3Df vc, Vector3Df result) {
		Vector3Df vp1 = ctx.mapToNearplane(wc1.c[0], wc1.c[1]);
		Vector3Df wc2 = wc1.add(vc);
		Vector3Df vp2 = ctx.mapToNearplane(wc2.c[0], wc2.c[1]);
		result = vp2.sub(vp1);
		result.normalize();
		return result;
	}

	/**
	 * Takes wc1 + offset·vc as viewport coordinates and casts the view ray through that pixel. It
	 * then returns p1 of the line–line closest points between that ray and the line wc2 + t·vc2,
	 * and writes t1 into distAlongNewLine[0] when the array is given.
	 */
	public static Vector3Df intersectWithOffset(C3DContext ctx, float offset, Vector3Df wc1, Vector3Df vc,
			Vector3Df wc2, Vector3Df vc2, float[] distAlongNewLine) {
		Vector3Df offsetVector = new Vector3Df(vc);
		offsetVector.mulEq(offset);
		offsetVector.add(wc1, offsetVector);
		Vector3Df rayStart = new Vector3Df(), rayDir = new Vector3Df();

		ctx.getViewRay(UIVector.fromGL(offsetVector.x(), offsetVector.y()), rayStart, rayDir);

		double angle = rayDir.angle(vc2);
		// Rays within 0.1 rad (about 5.7°) of parallel to vc2 give an unstable intersection, so
		// null is returned.
		if (angle < 0.1 || angle > Math.PI - 0.1) {
			return null;
		}

		IntersectionUtilities.lineLine3D(rayStart, rayDir, wc2, vc2, tmpLlRes);
		if (distAlongNewLine != null) {
			distAlongNewLine[0] = tmpLlRes.t1;
		}
		return new Vector3Df(tmpLlRes.p1);
	}

	public static void armToTouch(C3DContext ctx, ExtensionLine extensionLine, HandleScope hsScopeForL) {
		// Only line ends flagged as true ends are extended.
		if (!extensionLine.endIsEnd) {
			return;
		}
		Vector3Df dir = new Vector3Df(extensionLine.end);
		extensionLine.end.sub(extensionLine.start, dir);
		Vector3Df vcStart = ctx.mapToViewportLegacy(extensionLine.start);
		Vector3Df vcEnd = ctx.mapToViewportLegacy(extensionLine.end);
		Vector3Df vcDir = vcEnd.sub(vcStart);
		float rayAlignThickness = 5.0f;
		// Casts a 5-pixel-wide ray along the line's screen direction, starting at the projected
		// start point.
		vcDir.mulEq(rayAlignThickness / vcDir.length());
		Vector3Df vcDirPerp = new Vector3Df(vcDir.c[1], -vcDir.c[0], 0);
		Vector3Df left = vcStart.sub(vcDirPerp);
		Vector3Df right = vcStart.add(vcDirPerp);
		HandleTool tool = hsScopeForL.hFactory.tool;
		Distance.D2Res res = tool.getDistance().fatRayCastNearest(ctx, left, right, vcDir, vcDir, hsScopeForL);
		// The negated comparison also catches NaN, so no positive finite hit means the line fades
		// out instead of reaching anything.
		if (!(res.min > 0) || Double.isInfinite(res.min)) {
			// arm to nothing
			extensionLine.fade = true;
		} else {
			// The hit distance along the screen ray is converted back to a point on the 3D line
			// start + t·dir.
			extensionLine.end = intersectWithOffset(ctx, (float) res.min, vcStart, vcDir, extensionLine.start, dir,
					null);
		}
	}

	/**
	 * vec is mapped as a position, so the result is the screen vector from from to vec.
	 */
	public static Vector3Df mapToScreenVector(C3DContext context, Vector3Df from, Vector3Df vec) {
		Vector3Df vp1 = context.mapToViewportLegacy(from);
		Vector3Df vp2 = context.mapToViewportLegacy(vec);
		vp2.sub(vp1, vp2);
		return vp2;
	}

	private static final FontHandle FONT = C3DText.getFont(Size.NORMAL);
	private static final float minScreenPadding = 15;
	private static final float maxScreenPadding = 60;

	public static enum Align {
		LEFT, CENTER, RIGHT
	}

	public static int stringWidth(C3DContext context,
			String text) {
		return FONT.getTextLength(context, text, false);
	}

	public static void drawString(GL4 gl, C3DContext context, Vector3Df wc, String text, float opacity, Align align,
			MatricesStack ms, IImmutableState state) {
		// Raises opacity to the 8th power so the background box fades quickly; e.g. 0.9 becomes
		// about 0.43. Text alpha stays fixed at 0.6.
		opacity = opacity * opacity * opacity * opacity * opacity * opacity * opacity * opacity;
		text = " " + text + " ";
		int w = stringWidth(context, text);
		// Blending on and depth test off, so the label is drawn over scene geometry.
		IImmutableState draw2dStateChange = context.getRenderer().setBlendOn(state, BlendFunc.SRC_ALPHA,
				BlendFunc.ONE_MINUS_SRC_ALPHA);
		draw2dStateChange = context.getRenderer().setUnitOff(draw2dStateChange, UnitOff.DEPTH_TEST);

		C3DColor bgColor = new C3DColor(0, 0, 0, opacity);
		C3DColor fgColor = new C3DColor(1, 1, 1, 0.6f);

		int underCross = 2;
		Vector3Df tmp = new Vector3Df();

		// w/2 is integer division; every alignment lifts the text by underCross pixels.
		switch (align) {
		case CENTER:
			tmp.set(wc.x() - w / 2, wc.y() + underCross, 0);
			break;
		case LEFT:
			tmp.set(wc.x(), wc.y() + underCross, 0);
			break;
		case RIGHT:
			tmp.set(wc.x() - w, wc.y() + underCross, 0);
			break;
		}

		context.bitmapString(gl, draw2dStateChange, ms,
				FONT, text, bgColor, tmp, true, false, fgColor, true);
	}

	/**
	 * Collects up to two screen-space candidate points keyed by priority. Candidates come from
	 * where the viewport positions at minOffset and maxOffset along planeDir land on the line wc1
	 * + t·vecWorldSpaceX. The map stays empty when both offsets are unbounded or either
	 * intersection fails.
	 */
	public static SortedFloatMultiMap<Vector3Df> offsetWorldSpace(C3DContext context,
			double minOffset, double maxOffset, float tolerance,
			Vector3Df wc1, Vector3Df vecWorldSpaceX,
			Vector3Df vcSpaceFactorCalc, Vector3Df pointOnPlane, Vector3Df planeDir
			) {
		SortedFloatMultiMap<Vector3Df> ret = new SortedFloatMultiMap<Vector3Df>();

		if (maxOffset == Double.MAX_VALUE && minOffset == -Double.MAX_VALUE) {
			return ret;
		}

		float basis = vecWorldSpaceX.length();
		float[] f = new float[1];

		Vector3Df wc2min = intersectWithOffset(context, (float) minOffset, pointOnPlane, planeDir,
				wc1, vecWorldSpaceX, f);
		float distMin = f[0];
		Vector3Df wc2max = intersectWithOffset(context, (float) maxOffset, pointOnPlane, planeDir,
				wc1, vecWorldSpaceX, f);
		float distMax = f[0];

		if (wc2max == null || wc2min == null) {
			return ret;
		}
		float vcSpaceFactorMin = findFactor(context, vcSpaceFactorCalc, planeDir, wc2min);
		float vcSpaceFactorMax = findFactor(context, vcSpaceFactorCalc, planeDir, wc2max);

		// From here on wc2min and wc2max hold viewport coordinates, which offsetWorldSpace_ relies
		// on.
		context.mapToViewportLegacy(wc2min, wc2min);
		context.mapToViewportLegacy(wc2max, wc2max);
		float d = planeDir.length();
		// If the whole range lies past the tolerance on one side, a single candidate at offset 0
		// with priority 0 is produced. Otherwise each side with a defined parameter gives one
		// candidate, just outside the tolerance, with priority offset·d.
		if (!Float.isNaN(distMin) && distMin > tolerance) {
			offsetWorldSpace_(context, false, 0.0f, 0, d, vcSpaceFactorMin, wc1, vecWorldSpaceX, wc2min, planeDir, ret);
		} else if (!Float.isNaN(distMax) && distMax < -tolerance) {
			offsetWorldSpace_(context, true, 0.0f, 0, d, vcSpaceFactorMax, wc1, vecWorldSpaceX, wc2max, planeDir, ret);
		} else {
			if (!Float.isNaN(distMin))
				offsetWorldSpace_(context, false, distMin - tolerance / basis,
						(float) minOffset * d, d, vcSpaceFactorMin, wc1, vecWorldSpaceX, wc2min, planeDir, ret);
			if (!Float.isNaN(distMax))
				offsetWorldSpace_(context, true, distMax + tolerance / basis,
						(float) maxOffset * d, d, vcSpaceFactorMax, wc1, vecWorldSpaceX, wc2max, planeDir, ret);
		}
		return ret;
	}

	/**
	 * Returns 1/sin of the screen-space angle (via angle2d) between planeDir and vcSpaceFactorCalc
	 * at the point; e.g. 30° gives 2, and parallel directions give infinity.
	 */
	private static float findFactor(C3DContext context, Vector3Df vcSpaceFactorCalc, Vector3Df planeDir,
			Vector3Df intersectPoint) {
		Vector3Df vcSpaceFactorVc = intersectPoint.add(vcSpaceFactorCalc);
		Vector3Df vcSpaceVc1 = new Vector3Df(intersectPoint);
		context.mapToViewportLegacy(vcSpaceFactorVc, vcSpaceFactorVc);
		context.mapToViewportLegacy(vcSpaceVc1, vcSpaceVc1);
		vcSpaceFactorVc.sub(vcSpaceVc1, vcSpaceFactorVc);
		float a = vcSpaceFactorVc.angle2d(planeDir, 1);
		return 1.0f / (float) Math.sin(a);
	}

	private static void offsetWorldSpace_(C3DContext context, boolean max, float offset,
			float prio, float d, float vcSpaceFactor, Vector3Df wc1,
			Vector3Df vecWorldSpaceX, Vector3Df wc2, Vector3Df planeDir,
			SortedFloatMultiMap<Vector3Df> ret) {
		Vector3Df offs = new Vector3Df(vecWorldSpaceX);
		offs.mulEq(offset);
		wc1.add(offs, offs);
		// Screen distance from the shifted line point to wc2, which is already in viewport
		// coordinates.
		float prioPreview = context.mapToViewportLegacy(offs).distance(wc2);
		// Nonzero-priority candidates are kept 15–60 pixels from the line; the min side is negated
		// to point the other way.
		if (prio != 0) {
			prioPreview = MathUtilities.clamp(minScreenPadding, maxScreenPadding, prioPreview);
		}
		if (!max) {
			prioPreview = -prioPreview;
		}
		// Dividing by d makes the offset a distance along unit planeDir; e.g. d 2 and 60 pixels on
		// the min side give −30·planeDir, i.e. 60 pixels back.
		final Vector3Df clipSpace = intersectWithOffset(context, prioPreview / d, wc2, planeDir,
				wc1,
				vecWorldSpaceX, null);
		if (clipSpace != null)
			ret.put(prio, clipSpace);
	}

	/**
	 * Chooses the plane whose normal is most nearly parallel to the tool's view vector; the angle
	 * is folded so facing either way counts the same. Returns null only for an empty array. If
	 * every normal equals ignoreNormal, lodPlanes[0] is returned anyway.
	 */
	public static LODPlaneCluster findBestPlane(HandleTool tool, LODPlaneCluster[] lodPlanes, Vector3Df ignoreNormal) {
		final Vector3Df effectiveCompareVector = tool.globalViewVector;

		float bestAlignment = Float.MAX_VALUE;
		if (lodPlanes.length == 0)
			return null;
		LODPlaneCluster bestPlane = lodPlanes[0];
		for (LODPlaneCluster receiver : lodPlanes) {
			if (receiver.normal.equals(ignoreNormal)) {
				continue;
			}
			float angle = receiver.normal.angle(effectiveCompareVector);
			if (angle > (float) (Math.PI / 2)) {
				angle = (float) Math.PI - angle;
			}
			if (angle < bestAlignment) {
				bestAlignment = angle;
				bestPlane = receiver;
			}
		}
		return bestPlane;
	}

	public static void drawExtensionLines(GL4 gl, C3DContext context,
			boolean extensionLinesMode, boolean intenseExtensionLines,
			boolean forceExtensionLines,
			LHCandidate cnd, float scale, float opacity, HandleTool handleTool,
			MatricesStack ms, IImmutableState state, C3DVboBuilder vboBuilder) {
		// Drawing happens only when forceExtensionLines is set and intense mode is off.
		if (cnd.extensionLines == null || !forceExtensionLines || intenseExtensionLines) {
			return;
		}
		// Maps these lines into the far end of the depth range so geometry at equal depth wins;
		// the range is reset after the loop.
		gl.glDepthRange(.9, 1);
		final int c = intenseExtensionLines ? 1 : 0;
		for (ExtensionLine extensionLine : cnd.extensionLines) {
			if (extensionLine == null || extensionLine.start == null) {
				continue;
			}

			// Skips lines whose squared length is below 0.01·worldSpacePadding.
			if (extensionLine.start.distanceSquared(extensionLine.end) < .01 *
					handleTool.worldSpacePadding) {
				continue;
			}

			Vector3Df a1 = new Vector3Df(extensionLine.start);
			Vector3Df b1 = new Vector3Df(extensionLine.end);

			Vector3Df z = new Vector3Df(b1);
			z.sub(a1, z);
			// ARM_GAP pixels in render units, pointing from end toward start.
			z.mulEq(-context.mapViewportToRenderScale(extensionLine.start, HandleTool.ARM_GAP) / z.length());

			// Each flagged endpoint is shifted by z, leaving a gap at that end.
			if (extensionLine.startIsStart) {
				a1.add(z, a1);
			}
			if (extensionLine.endIsEnd) {
				b1.add(z, b1);
			}

			IImmutableState thickLinesStateChange = context.setThickLinesShader(gl, state,
					scale * (intenseExtensionLines ? 1.5f : 1.0f),
					false);
			vboBuilder.beginUpdate();

			// The end vertex goes fully transparent when faded, so the line fades out toward its
			// end.
			vboBuilder.color(c, c, c, extensionLine.fade ? 0 : extensionLinesMode ? opacity : opacity * .5f);
			vboBuilder.vertex(b1.x(), b1.y(), b1.z());

			vboBuilder.color(c, c, c, extensionLinesMode ? 1f * opacity : .5f * opacity);
			vboBuilder.vertex(a1.x(), a1.y(), a1.z());

			vboBuilder.endUpdateAndDraw(context, gl, thickLinesStateChange, ms, 1);
		}
		gl.glDepthRange(0, 1);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void printShapeTree(IShapeTreeNode stn, int depth) {
		for (int j = 0; j < depth; j++) {
			System.out.print(" ");
		}
		System.out.println(stn);
		for (int j = 0; j < depth; j++) {
			System.out.print(" ");
		}
		System.out.println(stn.getFullSignature());
		for (IShapeTreeNode shapeTreeNode : (List<IShapeTreeNode>) (List) stn.getChildren()) {
			printShapeTree(shapeTreeNode, depth + 1);
		}
	}

}
