/*
 * Holds, for each of four viewing directions (Left, Right, Top, Bottom), an array of normalised
 * depths per downsampled row, and tests handle segments against those depths. Points enter a
 * direction's frame through toAxis, toAxisX and toAxisY, where X is the depth from that side and Y
 * the row along it, using the width and height kept in dims; fromAxis maps back. Arrays come from
 * setWithLines or setAllTo and can be lowered by addLine; isInside, findOccludedIntervals and
 * leftOf2 read them by level, a pixel row shifted right by GpuImageContentUnit.downSizeBits.
 * Static scratch objects (tmpIR, tmpBoolean1/2, debugPts) are shared by all instances and
 * overwritten on each call. Points collected in debugPts are drawn by debug, with null entries
 * switching colour.
 */
package com.esri.handles;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.media.opengl.GL4;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.buffers.C3DVboBuilder;
import org.corebounce.math.IntersectionUtilities;
import org.corebounce.math.MathUtilities;
import org.corebounce.math.Vector3Df;

public class GpuImage {
	/**
	 * Indexed by Direction.index; each entry holds one depth per level as a fraction of getDepth
	 * for that direction. leftOf2 treats a value of exactly 1 as no hit, and addLine, isInside and
	 * findOccludedIntervals skip directions whose array is still null.
	 */
	public float[][] valuesDepthsWithLines = new float[4][];
	/**
	 * Reached only through set and get; downsample, delta and add build their copies from
	 * valuesDepthsWithLines alone, so a derived image leaves these null.
	 */
	public float[][] valuesDepths = new float[4][];
	/**
	 * Laid out as {0, 0, width, height} by setDimension, so Direction.position can pick either a
	 * zero or a full extent for each start and end coordinate.
	 */
	public int[] dims = new int[4];
	public static boolean DBG = false;
	
	/**
	 * Shared by every instance and never cleared here; a null entry is a separator that makes
	 * debug switch to the next colour.
	 */
	public static List<Vector3Df> debugPts = new ArrayList<>();

	public static void addSWTDBG2D(C3DContext ctx, Vector3Df pt) {
		if (pt == null) return;
		// Mirrors y about the viewport's GL height, reversing the row order before the point is
		// stored.
		float rh = ctx.getViewport().getSize().getGL().y();
		Vector3Df copy = new Vector3Df(pt);
		copy.c[1] = rh - copy.c[1];
		debugPts.add(copy);
	}
	public static void addSWTDBG3D(C3DContext ctx, Vector3Df pt) {
		if (pt == null) return;
		float rh = ctx.getViewport().getSize().getGL().y();
		// Projects the 3D point to the viewport first, then applies the same y mirror as
		// addSWTDBG2D.
		Vector3Df copy = ctx.mapToViewportLegacy(pt);
		copy.c[1] = rh - copy.c[1];
		debugPts.add(copy);
	}
	
	public void setDimension(int width, int height) {
		dims = new int[]{0,0,width,height};
	}
	
	// Returns the clipping parameters along the extension lines of the two handles, {0, 0} when line data is missing
	public double[] leftOf2(Direction direction, Direction direction2, Vector3Df unscaledLeft, Vector3Df unscaledRight, Vector3Df scaledLeft, Vector3Df scaledRight, GpuImage extensionLineImage) {
		// toAxis may take the same vector as point and store because both coordinates are computed
		// before set writes them.
		Vector3Df posScaledLeft = unscaledLeft.add(scaledLeft);
		toAxis(direction, posScaledLeft, posScaledLeft);
		Vector3Df posScaledRight = unscaledRight.add(scaledRight);
		toAxis(direction, posScaledRight, posScaledRight);
		
		// With a null store toAxis allocates new vectors, so reassigning the parameters leaves the
		// caller's handles unchanged.
		unscaledLeft = toAxis(direction, unscaledLeft, null);
		unscaledRight = toAxis(direction, unscaledRight, null);
		
		// order left&right segments
		boolean swapped = unscaledLeft.c[1] > unscaledRight.c[1];
		// After this swap unscaledLeft has the smaller row, and each scaled position stays paired
		// with its own handle.
		if (swapped) {
			Vector3Df tmp = unscaledLeft; unscaledLeft = unscaledRight; unscaledRight = tmp;
			tmp = posScaledLeft; posScaledLeft = posScaledRight; posScaledRight = tmp;
		}

		// The deltas run along each handle's extension line, from the unscaled to the scaled
		// position.
		Vector3Df deltaLeft = posScaledLeft.sub(unscaledLeft);
		Vector3Df deltaRight = posScaledRight.sub(unscaledRight);
		Vector3Df leftToRight = unscaledRight.sub(unscaledLeft); // from the left to the right handle
		Vector3Df scaledLeftToRight = posScaledRight.sub(posScaledLeft);
		
		// res[0] is only ever lowered with min and res[1] only raised with max, so with line data
		// present but no row hit the result stays {MAX_VALUE, -MAX_VALUE}.
		double[] res = new double[]{Double.MAX_VALUE, -Double.MAX_VALUE};

		// All four directions must have line data, not just the two read below; otherwise the
		// result is {0, 0}.
		if (valuesDepthsWithLines[0] == null || valuesDepthsWithLines[1] == null || valuesDepthsWithLines[2] == null || valuesDepthsWithLines[3] == null) {
			res[1] = 0;
			res[0] = 0;
			return res;
		}
		
		ExtensionLineIntersector scaledIntersectorLeft, scaledIntersectorRight;
		
		// When the segment between the scaled positions is not parallel to the one between the
		// handles, both intersectors get the point where the two lines cross; otherwise they get
		// the shared direction leftToRight.
		if (leftToRight.angle(scaledLeftToRight) > 0.0001) {
			// tmpIR is a shared static result overwritten by every lineLine2D call, so its point
			// is read before the next call.
			IntersectionUtilities.lineLine2D(unscaledLeft.c, unscaledRight.c, posScaledRight.c, posScaledLeft.c, 1, tmpIR);
			Vector3Df ip = new Vector3Df(tmpIR.point[0], tmpIR.point[1], 0);
			
			scaledIntersectorLeft = new ExtensionLineIntersector(unscaledRight, posScaledRight, false, ip);
			scaledIntersectorRight = new ExtensionLineIntersector(unscaledLeft, posScaledLeft, false, ip);
		} else {	
			scaledIntersectorLeft = new ExtensionLineIntersector(unscaledRight, posScaledRight, true, leftToRight);
			scaledIntersectorRight = new ExtensionLineIntersector(unscaledLeft, posScaledLeft, true, leftToRight);
		}

		// Undo the ordering swap on the intersectors so their roles follow the caller's argument
		// order again.
		if (swapped) {
			ExtensionLineIntersector tmp = scaledIntersectorLeft;
			scaledIntersectorLeft = scaledIntersectorRight;
			scaledIntersectorRight = tmp;
		}
		
		// In the axis frame x spans the depth (getDepth) and y the rows (getColumns).
		final int width = getDepth(direction);
		final int height = getColumns(direction);
		
		float minY = unscaledLeft.c[1], maxY = unscaledRight.c[1]; 
		
		// only care for solid intersects of the two extension lines
		IntersectionUtilities.lineLine2D(unscaledRight.c, posScaledRight.c, unscaledLeft.c, posScaledLeft.c, 1, tmpIR);
		// When the two extension lines cross, the sign of ub makes it the lower or the upper
		// bound, and border hits with ub outside (uaMin, uaMax) are ignored; a crossing with x
		// inside [0, width) also widens the row range. Other result types leave both bounds
		// unlimited.
		float uaMin = -Float.MAX_VALUE, uaMax = Float.MAX_VALUE;
		if (tmpIR.type == IntersectionUtilities.LineLine2DResult.Type.NOT_INTERSECTING || tmpIR.type == IntersectionUtilities.LineLine2DResult.Type.INTERSECTING) {
			if (tmpIR.ub < 0) uaMin = tmpIR.ub; else uaMax = tmpIR.ub;
			if (tmpIR.point[0] >= 0 && tmpIR.point[0] < width) {
				minY = Math.min(minY, tmpIR.point[1]);
				maxY = Math.max(maxY, tmpIR.point[1]);
			}
		}
		
		// extend the row range by the intersections with the image borders
		final float[] leftTop = new float[]{0,height,0};
		final float[] rightBottom = new float[]{width,height,0};
		final float[] rightTop = new float[]{width,0,0};
		// Each entry pairs an image border, x = 0 or x = width spanning rows 0 to height, with one
		// extension line.
		for (float[][] line : new float[][][]{
			{Vector3Df.ZERO.c, leftTop, unscaledLeft.c, posScaledLeft.c},
			{Vector3Df.ZERO.c, leftTop, unscaledRight.c, posScaledRight.c},
			{rightTop, rightBottom, unscaledLeft.c, posScaledLeft.c},
			{rightTop, rightBottom, unscaledRight.c, posScaledRight.c},
		}) {
			IntersectionUtilities.lineLine2D(line[0], line[1], line[2], line[3], 1, tmpIR);
			if (tmpIR.ub > uaMin && tmpIR.ub < uaMax) {	
				minY = Math.min(minY, tmpIR.point[1]);				
				maxY = Math.max(maxY, tmpIR.point[1]);
			}
		}
		
		// Clamp the row range to the image, e.g. minY -7.5 and maxY 320 with height 300 give rows
		// 0 to 300.
		minY = Math.max(0, minY);
		maxY = Math.min(height, maxY);
		
		// Slopes are the x change per row in the axis frame; a zero row change gives an infinite
		// slope.
		float slopeLeft = deltaLeft.c[0] / deltaLeft.c[1];
		float slopeRight = deltaRight.c[0] / deltaRight.c[1];
		
		final float slopeRotated = leftToRight.c[0] / leftToRight.c[1];
		
		// sanitize inputs
		if (Math.abs(slopeLeft) > 100000f) slopeLeft = Float.POSITIVE_INFINITY;
		// Slopes beyond 100000 in either sign are flagged as POSITIVE_INFINITY, which turns off
		// that line's slope checks below.
		if (Math.abs(slopeRight) > 100000f) slopeRight = Float.POSITIVE_INFINITY;
		
		// baseXLeft and baseXRight are the x positions of the extension lines at row minY, found
		// by crossing them with the line from (0, minY) along Vector3Df.X.
		final int startRow = (int)minY;
		final Vector3Df rayP0 = new Vector3Df(0, minY, 0);
		final Vector3Df rayP1 = rayP0.add(Vector3Df.X);
		IntersectionUtilities.lineLine2D(rayP0.c, rayP1.c, unscaledLeft.c, posScaledLeft.c, 1, tmpIR);
		float baseXLeft = tmpIR.point[0];
		IntersectionUtilities.lineLine2D(rayP0.c, rayP1.c, unscaledRight.c, posScaledRight.c, 1, tmpIR);
		float baseXRight = tmpIR.point[0];
			
		// index of the result that the first clip line narrows with a minimum
		int leftClipIndex = posScaledLeft.sub(unscaledLeft).cross(leftToRight).c[2] < 0 ? 1 : 0;
					
		// Rows advance by downSize pixels, one stored level per step, with level = row >>
		// downSizeBits.
		for (int row = startRow; row < maxY; row+=GpuImageContentUnit.downSize) {
			
			// on left clip line
			int trow = row >> GpuImageContentUnit.downSizeBits;
			// Levels past the array end are skipped, not clamped.
			if (valuesDepthsWithLines[direction.index].length > trow) {
				final float value = valuesDepthsWithLines[direction.index][trow];
				if (value != 1) {
					float depLeft = value * width;

					// adjust by slope
					if (slopeLeft != Float.POSITIVE_INFINITY) {
						// If the left extension's slope is below the handle line's, the depth is
						// pushed out to at least that extension's x at this row; otherwise a depth
						// beyond it is rejected by setting it to infinity. The right extension
						// applies the same test next.
						if (slopeLeft < slopeRotated) depLeft = Math.max(depLeft, baseXLeft);
						else if (depLeft > baseXLeft) depLeft = Float.POSITIVE_INFINITY;
					}
					if (depLeft != Float.POSITIVE_INFINITY && slopeRight != Float.POSITIVE_INFINITY) {
						if (slopeRight > slopeRotated) depLeft = Math.max(depLeft, baseXRight);
						else if (depLeft > baseXRight) depLeft = Float.POSITIVE_INFINITY;
					}

					// A surviving depth becomes the point (depth, row); sect writes into the
					// shared static ExtensionLineIntersector.tmpRes, whose ua is folded into the
					// result.
					if (depLeft != Float.POSITIVE_INFINITY) {
						scaledIntersectorRight.sect(new Vector3Df(depLeft, row, 0));
						res[leftClipIndex] = leftClipIndex == 0 ? Math.min(res[leftClipIndex], ExtensionLineIntersector.tmpRes.ua) : Math.max(res[leftClipIndex], ExtensionLineIntersector.tmpRes.ua);
					}
				}
			}
						
			// right clip line, rows of the second direction run the other way
			int trowRight = height - row >> GpuImageContentUnit.downSizeBits;
			// Subtraction binds tighter than >>, so the level is (height - row) >> downSizeBits.
			if (valuesDepthsWithLines[direction2.index].length > trowRight) {
				final float value = valuesDepthsWithLines[direction2.index][trowRight];
				if (value != 1) {
					// This direction measures depth from the far side, so value * width is
					// subtracted from width, e.g. value 0.25 with width 200 gives x 150.
					float depRight = width - value * width;

					// adjust by slope
					if (slopeLeft != Float.POSITIVE_INFINITY) {
						// Mirror of the left-line checks: depths are capped with min, and a depth
						// below an extension's x is rejected.
						if (slopeLeft > slopeRotated) depRight = Math.min(depRight, baseXLeft);
						else if (depRight < baseXLeft) depRight = Float.POSITIVE_INFINITY;
					}
					if (depRight != Float.POSITIVE_INFINITY && slopeRight != Float.POSITIVE_INFINITY) {
						if (slopeRight < slopeRotated) depRight = Math.min(depRight, baseXRight);
						else if (depRight < baseXRight) depRight = Float.POSITIVE_INFINITY;
					}
					if (depRight != Float.POSITIVE_INFINITY) {
						scaledIntersectorRight.sect(new Vector3Df(depRight, row, 0));
						res[1 - leftClipIndex] = leftClipIndex == 0 ? Math.max(res[1 - leftClipIndex], ExtensionLineIntersector.tmpRes.ua) : Math.min(res[1 - leftClipIndex], ExtensionLineIntersector.tmpRes.ua);
					}
				}
			}
			// Move both base x values to the next sampled row; a flagged slope makes its base
			// infinite, but that base is only read while its slope is finite.
			baseXLeft += slopeLeft*GpuImageContentUnit.downSize;
			baseXRight += slopeRight*GpuImageContentUnit.downSize;
		}
			
		return res;
	}
	
	/**
	 * Looks up dims through position, e.g. Right starts at (width, height) and ends at (width, 0).
	 */
	public Vector3Df getStart(Direction direction) {
		return new Vector3Df(dims[direction.position[0]], dims[direction.position[1]], 0);
	}
	public Vector3Df getEnd(Direction direction) {
		return new Vector3Df(dims[direction.position[2]], dims[direction.position[3]], 0);
	}
	/**
	 * Left and Right measure depth along x, so depth is the width and columns the height; Top and
	 * Bottom swap them.
	 */
	public int getDepth(Direction direction) {
		return dims[direction.widthDepth ? 2 : 3];
	}
	public int getColumns(Direction direction) {
		return dims[direction.widthDepth ? 3 : 2];
	}
	/**
	 * Compares the row coordinates of end and start; with positive dims this is true for Right and
	 * Bottom, whose rows run from the far edge back.
	 */
	public boolean isAxisFlipped(Direction direction) {
		int base = direction.widthDepth ? 1 : 0;
		if (dims[direction.position[base+2]] - dims[direction.position[base]] < 0) return true;
		return false;
	}
	public boolean isDepthFlipped(Direction direction) {
		int base = direction.widthDepth ? 0 : 1;
		if (dims[direction.position[base+2]] - dims[direction.position[base]] < 0) return true;
		return false;
	}
	
	/**
	 * Depth from the named side, e.g. in a 100 x 50 image point (10, 20) gives 10 for Left, 89 for
	 * Right, 29 for Top and 20 for Bottom.
	 */
	public float toAxisX(Direction direction, Vector3Df point) {
		switch (direction) {
		case Left: return point.c[0];
		case Right: return dims[2]-point.c[0]-1;
		case Top: return dims[3]-point.c[1]-1;
		case Bottom: return point.c[1];
		}
		return point.c[0];
	}

	/**
	 * Row along that side for the same example: 20 for Left, 29 for Right, 10 for Top and 89 for
	 * Bottom.
	 */
	public float toAxisY(Direction direction, Vector3Df point) {
		switch (direction) {
		case Left: return point.c[1];
		case Right: return dims[3]-point.c[1]-1;
		case Top: return point.c[0];
		case Bottom: return dims[2]-point.c[0]-1;
		}
		return point.c[1];
	}

	
	// maps a point into the coordinate frame of the given direction
	public Vector3Df toAxis(Direction direction, Vector3Df point, Vector3Df store) {
		if (store == null) store = new Vector3Df();
		store.set(toAxisX(direction, point), toAxisY(direction, point), 0);
		return store;
	}
	
	/**
	 * index addresses the per-direction arrays and must match the declaration order, because
	 * getOpposite looks directions up in values by index.
	 */
	public enum Direction {
		Left(0, 0, true, 0, 1, 0, 3),
		Right(Math.PI, 1, true, 2, 3, 2, 1),
		Top(1.5 * Math.PI, 2, false, 0, 3, 2, 3), 
		Bottom(0.5 * Math.PI, 3, false, 2, 1, 0, 1);
	
		float angle;
		int index;
		public boolean widthDepth;
		int[] position; // dims indices of start x, start y, end x, end y
		
		Direction(double angle, int index, boolean widthDepth, int startX, int startY, int endX, int endY) {
			this.angle = (float)angle;
			this.index = index;
			this.widthDepth = widthDepth;
			this.position = new int[]{startX,startY,endX,endY};
		}
	
		
		/**
		 * Left and Right swap through 1 - index, Top and Bottom through 5 - index, e.g. Top (2)
		 * gives values[3], Bottom.
		 */
		public Direction getOpposite() {
			if (index < 2) return values[1-index]; 
			return values[2*2 + 1 - index];
		}
		
		public int getIndex() {
			return index;
		}
			
		static final Direction [] values;
		
		static {
			values = Direction.values();
		}
		
	}
	
	static final int TOP = 0, BOT = 1;

	
	static final IntersectionUtilities.LineLine2DResult tmpLL2Res = new IntersectionUtilities.LineLine2DResult();
	static final Vector3Df tmpV = new Vector3Df();
	/**
	 * Static scratch results shared by all instances and overwritten on each use.
	 */
	static final IntersectionUtilities.LineLine2DResult tmpIR = new IntersectionUtilities.LineLine2DResult();
	

	/**
	 * min is a limit above which a depth is rejected, and max1 and max2 are floors; each moves by
	 * its delta per step, tracing straight lines across rows.
	 */
	class Shadow {
		float min, minDelta, max1, max1Delta, max2, max2Delta;
		
		public Shadow(float min, float minDelta, float max1, float max1Delta, float max2, float max2Delta) {
			this.min = min;
			this.minDelta = minDelta;
			this.max1 = max1;
			this.max1Delta = max1Delta;
			this.max2 = max2;
			this.max2Delta = max2Delta;
		}

		/**
		 * With no floors given, max1 and max2 start at -MAX_VALUE with zero delta, so they never
		 * raise a depth until set.
		 */
		public Shadow(float min, float minDelta) {
			this.min = min;
			this.minDelta = minDelta;
			this.max1 = -Float.MAX_VALUE;
			this.max1Delta = 0;
			this.max2 = -Float.MAX_VALUE;
			this.max2Delta = 0;
		}

		public void setMax1(float max1, float max1Delta) {
			this.max1 = max1;
			this.max1Delta = max1Delta;
		}
		public void setMax2(float max2, float max2Delta) {
			this.max2 = max2;
			this.max2Delta = max2Delta;
		}
		/**
		 * A depth above min becomes MAX_VALUE, otherwise it is raised to the larger floor, e.g.
		 * min 10 and max1 4: d 3 gives 4, d 12 gives MAX_VALUE.
		 */
		public float clamp(float d) {
			if (d > min) d = Float.MAX_VALUE;
			return Math.max(Math.max(d, max1), max2);
		}
		/**
		 * Unlike clamp, a depth under either floor is rejected as MAX_VALUE, and one above min is
		 * either rejected or capped at min depending on leftRight.
		 */
		public float clampBackwards(float d, boolean leftRight) {
			if (d > min) {
				if (leftRight) d = Float.MAX_VALUE;
				else d = min;
			}
			else if (d < max1 || d < max2) d = Float.MAX_VALUE;
			return d;
		}
		/**
		 * Advances all three lines by steps rows at once.
		 */
		public void increment(int steps) {
			min += steps * minDelta;
			max1 += steps * max1Delta;
			max2 += steps * max2Delta;
		}
		/**
		 * Samples 1000 rows from startDepth, mapping each bound back to image coordinates; the
		 * nulls between points advance debug's colour.
		 */
		public void dbg(Direction direction, float startDepth) {
			float currMin = min;
			float currMax1 = max1;
			float currMax2 = max2;
			for (int i = 0; i < 1000; i++) {
				debugPts.add(fromAxis(direction, new Vector3Df(currMin, startDepth+i, 0)));
				debugPts.add(null);
				debugPts.add(fromAxis(direction, new Vector3Df(currMax1, startDepth+i, 0)));
				debugPts.add(null);
				debugPts.add(fromAxis(direction, new Vector3Df(currMax2, startDepth+i, 0)));
				debugPts.add(null);
				debugPts.add(null);
				currMin += minDelta;
				currMax1 += max1Delta;
				currMax2 += max2Delta;
			}
		}
	}
	/**
	 * Per-slot flags for findOccludedIntervals: tmpBoolean1 collects raw results and tmpBoolean2
	 * receives the filtered copy.
	 */
	private static boolean[] tmpBoolean1, tmpBoolean2;

	/**
	 * Writes the image coordinates back into point and returns that same vector, so the caller's
	 * vector is changed.
	 */
	Vector3Df fromAxis(Direction direction, Vector3Df point) {
		switch (direction) {
		case Left: break;
		case Right: 
			point.set(dims[2]-point.c[0], dims[3]-point.c[1], point.c[2]); 
			break;
		case Top: 
			point.set(point.c[1], dims[3]-point.c[0], point.c[2]);
			break;
		case Bottom: 
			point.set(dims[2]-point.c[1], point.c[0], point.c[2]);
			break;
		default:
			break;
		}
		return point;
	}
	
	public void setWithLines(Direction direction, float[] values) {
		valuesDepthsWithLines[direction.index] = values;
	}
	public float[] getWithLines(Direction direction) {
		return valuesDepthsWithLines[direction.index];
	}
	
	public void set(Direction direction, float[] values) {
		valuesDepths[direction.index] = values;
	}
	public float[] get(Direction direction) {
		return valuesDepths[direction.index];
	}
	/**
	 * Draws each collected point as a 3 x 3 rectangle in an orthographic projection spanning dims,
	 * then restores both matrix stacks. A null entry advances the colour through the first four
	 * rows of colors.
	 */
	public void debug(GL4 gl, C3DContext context, MatricesStack mStack, IRenderer.IImmutableState state2d) {
		mStack.getProj().pushMatrix();
		mStack.getProj().loadIdentity();
		mStack.getProj().ortho(0, dims[2], 0, dims[3], -1, 1);
		mStack.getMv().pushMatrix();
		mStack.getMv().loadIdentity();
		IRenderer.IImmutableState stateLine = context.setThickLinesShader(gl, state2d, 2, false);
		
		float[][] colors = new float[][]{
			{1,0,0},
			{0.8f,0.8f,0},
			{0,0.8f,0},
			{0,0.8f,0.8f},
			{0,0,0.8f}
		};
		C3DVboBuilder vboBuilder = new C3DVboBuilder();
		vboBuilder.normal(0, 0, 1);
		vboBuilder.color(0, 0, 0.5f, 1);
	
		context.getRenderer().setColor(stateLine, 0, 0, 0.5f, 1);
		int currColor = 0;
		for (Vector3Df pt : debugPts) {
			if (pt == null) {
				context.getRenderer().setColor(stateLine, colors[currColor%4][0], colors[currColor%4][1], colors[currColor%4][2], 1);
				currColor++;
				continue;
			}
			context.getQuadrics().drawCallRect(gl, context, stateLine, mStack.getMvCurrent(null), mStack.getProjCurrent(null), pt.c[0], pt.c[1], pt.c[0] + 3, pt.c[1] + 3);
		}
		
		
		mStack.getMv().popMatrix();
		mStack.getProj().popMatrix();
		vboBuilder.dispose(gl);
	}

	private static final Direction[] LR_DIRS = new Direction[]{Direction.Left, Direction.Right};
	private static final Direction[] TB_DIRS = new Direction[]{Direction.Top, Direction.Bottom};

	public GpuImage() {
		
	}
	
	public GpuImage(int width, int height) {
		setDimension(width, height);
	}
			
	public GpuImage downsample(int levels) {
		// Only the line arrays are averaged; the new image keeps the full width and height, and
		// all four arrays must be non-null.
		GpuImage ret = new GpuImage(dims[2], dims[3]);
		for (int i = 0; i < 4; i++) {
			ret.valuesDepthsWithLines[i] = downsample(levels, valuesDepthsWithLines[i]);
		}
		return ret;
	}
	/**
	 * Averages consecutive groups of levels entries; cols = length / levels drops any remainder,
	 * e.g. 10 entries with levels 3 average 0-2, 3-5 and 6-8 and drop entry 9. levels 0 throws
	 * ArithmeticException.
	 */
	private static float[] downsample(int levels, float[] valuesDepthsWithLine) {
		int cols = valuesDepthsWithLine.length/levels;
		float[] res = new float[cols];	
		for (int i = 0; i < res.length; i++) {
			int c = 0;
			float sum = 0;
			for (int k = i*levels; k < (i+1)*levels; k++) {
				if (k>=valuesDepthsWithLine.length) continue;
				c++;
				sum += valuesDepthsWithLine[k];
			}
			res[i] = sum / c;
		}
		return res;
	}

	public GpuImage delta() {
		GpuImage ret = new GpuImage(dims[2], dims[3]);
		for (int i = 0; i < 4; i++) {
			ret.valuesDepthsWithLines[i] = delta(valuesDepthsWithLines[i]);
		}
		return ret;
	}
	/**
	 * Each entry minus the next, so the result is one shorter; an empty input gives a negative
	 * array size and throws.
	 */
	private static float[] delta(float[] valuesDepthsWithLine) {
		float[] res = new float[valuesDepthsWithLine.length-1];	
		for (int i = 0; i < res.length; i++) {
			res[i] = valuesDepthsWithLine[i] - valuesDepthsWithLine[i+1];
		}
		return res;
	}
		
	// point on the line for the given level, clamped to the stored range
	public Vector3Df getCoords(Direction direction, int level) {
		float[] decoded = getWithLines(direction);
		level = MathUtilities.clamp(0, decoded.length-1, level);
		int width = dims[2], height = dims[3];
		switch (direction) {
		case Left: return new Vector3Df(decoded[level] * width, level, 0);
		case Right: return new Vector3Df(width - decoded[level] * width, height - level, 0);
		case Top: return new Vector3Df(level, height - decoded[level] * height, 0);
		case Bottom: return new Vector3Df(level, decoded[level] * height, 0);
		default:
			break;
		}
		return null;
	}
	
	/**
	 * Returns a new image with every line value shifted by value; it needs all four arrays and
	 * leaves valuesDepths null.
	 */
	public GpuImage add(float value) {
		GpuImage ret = new GpuImage(dims[2], dims[3]);
		for (int i = 0; i < 4; i++) {
			ret.valuesDepthsWithLines[i] = add(valuesDepthsWithLines[i], value);
		}
		return ret;
	}
	private static float[] add(float[] valuesDepthsWithLine, float value) {
		float[] res = new float[valuesDepthsWithLine.length];	
		for (int i = 0; i < res.length; i++) {
			res[i] = valuesDepthsWithLine[i] + value;
		}
		return res;
	}
	
	/**
	 * In each direction with data, every level between the endpoints gets the minimum of its value
	 * and the linearly interpolated depth of the segment, pushed deeper by width pixels.
	 */
	public void addLine(Vector3Df pLeft, Vector3Df pRight, int width) {
		for (Direction dir : Direction.values()) {
			float[] values = getWithLines(dir);
			if (values == null) continue;
			// >> downSizeBits turns a pixel row into a level; depths are normalised by getDepth.
			int levelLeft = (int)toAxisY(dir, pLeft)>>GpuImageContentUnit.downSizeBits;
			int levelRight = (int)toAxisY(dir, pRight)>>GpuImageContentUnit.downSizeBits;
			float depthLeft = (toAxisX(dir, pLeft)+width) / getDepth(dir);
			float depthRight = (toAxisX(dir, pRight)+width) / getDepth(dir);
			// swap
			if (levelLeft >= levelRight) {
				int tmp = levelLeft;
				levelLeft = levelRight;
				levelRight = tmp;
				float f = depthLeft;
				depthLeft = depthRight;
				depthRight = f;
			}
			// A start before level 0 moves to level 0 with its depth interpolated, e.g. levels -2
			// and 2 with depths 0.0 and 0.4 start at 0.2.
			if (levelLeft < 0) {
				depthLeft += (depthRight - depthLeft) * -levelLeft / (levelRight - levelLeft);
				levelLeft = 0;
			}
			// E.g. levels 2 and 6 with depths 0.2 and 0.6 give step 0.1 and write 0.2, 0.3 up to
			// 0.6. Equal levels divide by zero, but then only one level is written, with pRight's
			// depth since equal levels are swapped too.
			float step = (depthRight - depthLeft) / (levelRight - levelLeft);
			float depth = depthLeft;
			for (int i = levelLeft; i <= levelRight; i++) {
				if (i >= values.length) {
					break;
				}
				if (i >= 0) {
					values[i] = Math.min(depth, values[i]);
				}
				depth += step;
			}
		}
	}

	/**
	 * Returns true only when, in every direction with data, some sampled row has the segment
	 * deeper than the stored depth plus threshold; directions without data are skipped, so with
	 * none set the result is true.
	 */
	public boolean isInside(Vector3Df left, Vector3Df right, int threshold) {
		for (Direction dir : Direction.values()) {
			float leftX = toAxisX(dir, left);
			float leftY = toAxisY(dir, left);
			float rightX = toAxisX(dir, right);
			float rightY = toAxisY(dir, right);
			float[] values = getWithLines(dir);
			if (values == null) {
				continue;
			}
			if (rightY < leftY) {
				float tY = rightY; rightY = leftY; leftY = tY;
				float tX = rightX; rightX = leftX; leftX = tX;
			}
			float depth = leftX;
			// One sample covers four rows, so the depth advances by four rows' slope.
			float step = GpuImageContentUnit.downSize * (rightX - leftX) / (rightY - leftY);
			boolean weOutside = false;
			int width = getDepth(dir);
			for (int i = (int)leftY; i < rightY; i+=GpuImageContentUnit.downSize) {
				int level = (i>>GpuImageContentUnit.downSizeBits);
				// depth is advanced before the first comparison, so each row is compared with the
				// segment's depth one step further on.
				depth += step;
				if (level >=0 && level < values.length) {
					float depthE = values[level] * width;
					if (depthE + threshold < depth) weOutside = true;
				}
			}
			if (!weOutside) return false;
		}
		return true;
	}

	/**
	 * Missing arrays are created with one entry per pixel of getColumns, not per level; existing
	 * arrays keep their length.
	 */
	public void setAllTo(float value) {
		for (Direction dir : Direction.values()) {
			float[] values = valuesDepthsWithLines[dir.index];
			if (values == null) valuesDepthsWithLines[dir.index] = values = new float[getColumns(dir)];
			for (int i = 0; i < values.length; i++) {
				values[i] = value;
			}
		}
	}
	/**
	 * Returns parameters t along handle to handle2 (0 at handle, 1 at handle2) in start/end pairs
	 * marking where the segment lies beyond the stored depths, less wHandle, in both opposite
	 * directions of its major axis. The values are not clamped and may fall outside 0 to 1.
	 */
	public List<Float> findOccludedIntervals(C3DContext context, Vector3Df handle, Vector3Df handle2, float wHandle) {
		// A mostly vertical segment uses Left and Right, whose rows run along y, so each slot
		// matches one point on the segment; otherwise Top and Bottom are used.
		Direction majorAxisDir = (Math.abs(handle2.y() - handle.y()) > Math.abs(handle2.x() - handle.x())) ? Direction.Left : Direction.Top;
		Direction[] DIRS = majorAxisDir == Direction.Left ? LR_DIRS : TB_DIRS;
		int slotCount = getColumns(DIRS[0])>>GpuImageContentUnit.downSizeBits; 
		// Static buffers, shared by all instances and only ever grown; they may be longer than
		// slotCount.
		if (tmpBoolean1 == null || tmpBoolean1.length < slotCount) {
			tmpBoolean1 = new boolean[slotCount];
			tmpBoolean2 = new boolean[slotCount];
		}
		Arrays.fill(tmpBoolean1, true);
		List<Float> res = new ArrayList<>();
		
		for (Direction dir : DIRS) {
			float r0x = toAxisX(dir, handle);
			float r0y = toAxisY(dir, handle);
			float r1x = toAxisX(dir, handle2);
			float r1y = toAxisY(dir, handle2);
			float[] values = getWithLines(dir);
			if (values == null) continue;
			if (r1y < r0y) {
				float tY = r1y; r1y = r0y; r0y = tY;
				float tX = r1x; r1x = r0x; r0x = tX;
			}
			float step = (r1x - r0x) / (r1y - r0y);
			// depth starts as the segment's x extrapolated to row 0, so after the increment slot i
			// is compared at row (i + 1) * downSize.
			float depth = r0x - step * r0y;
			step = GpuImageContentUnit.downSize*step;
			int width = getDepth(dir);
			for (int i = 0; i < slotCount && i < values.length; i++) {
				float depthE = values[i] * width;
				depth += step;
				// A slot stays true only if every direction sees the segment beyond the stored
				// depth minus wHandle. The second direction runs its rows the other way, so its
				// index is mirrored; slots a direction has no value for keep their flag.
				tmpBoolean1[(dir == DIRS[0] ? i : (slotCount-1-i))] &= depthE - wHandle < depth;
			}
		}
		
		// clear the unused tail
		Arrays.fill(tmpBoolean1, slotCount, tmpBoolean1.length, false);
		
		// filter
		boxFilter(tmpBoolean1, tmpBoolean2, 3);
		// The radius-3 filter grows each run by 3 slots on both sides, merging runs split by up to
		// 6 free slots. Parameters are measured in the frame of DIRS[0] as t = (row - r0y) / (r1y
		// - r0y), stepping downSize rows per slot.
		Direction dir = DIRS[0];
		float r0y = toAxisY(dir, handle);
		float r1y = toAxisY(dir, handle2);
		float step = 1f / (r1y - r0y);
		float depth = -r0y*step;
		step = GpuImageContentUnit.downSize * step;
		boolean wasInside = false;
		
		for (int i = 0; i < slotCount; i++) {
			boolean inside = tmpBoolean2[i];			
			depth += step;
			// Each change of the filtered flag appends the current t, so entries alternate between
			// start and end.
			if (inside == false & wasInside) {
				res.add(depth);
			} else if (inside && !wasInside) {
				res.add(depth);
			}
			wasInside = inside;
		}
		// close an interval still open at the end
		if (wasInside) {
			// E.g. if slots from 5 to the end are all inside, the list gets a start t and a final
			// end t one step past the last slot.
			res.add(depth + step);
		}
		assert res.size() % 2 == 0;
		// In debug mode three nulls advance debug's colour, then each t is printed and turned back
		// into the point handle + t * (handle2 - handle).
		if (DBG) {
			debugPts.add(null);
			debugPts.add(null);
			debugPts.add(null);
			Vector3Df dirVec = handle2.sub(handle);
			System.out.println();
			for (float d : res) {
				System.out.println(d);
				Vector3Df pt = new Vector3Df(dirVec);
				pt.mulEq(d);
				pt.add(handle, pt);
				debugPts.add(pt);
			}
		}

		return res;
	}


	// dst[i] is true if any src value within radius r is true
	private static void boxFilter(boolean[] src, boolean[] dst, int r) {
		// E.g. with r 3, a single true at index 5 of a length-12 array makes indices 2 through 8
		// true; dst must be at least as long as src.
		for (int i = 0; i < src.length; i++)  {
			boolean b = false;
			for (int k = Math.max(0, i-r); k <= Math.min(src.length-1, i+r); k++) {
				b |= src[k];
			}
			dst[i] = b;
		}
	}
	
}
