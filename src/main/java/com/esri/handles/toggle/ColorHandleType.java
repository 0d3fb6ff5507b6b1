/*
 * Lets the user edit a string attribute that holds a "#RRGGBB" color through an on-screen handle.
 * The value read from the attribute is kept both as a `Color` and as HSB floats, and the rest of
 * the class works from these two. `render` draws in screen pixels: a triangle with hue, black and
 * white corners, a hue ring when hovered, and a ring of swatch disks. The swatches come from the
 * enum palette, or from a shared list of recent colors when there is no palette. The static vertex
 * builders are shared by all instances, so `initStaticData` must run before any constructor and
 * `disposeStaticData` releases them. Animation state passes from one frame to the next through a
 * `ColorAnimData` stored on the tool.
 */
package com.esri.handles.toggle;

import static java.lang.Math.PI;
import static java.lang.Math.abs;
import static java.lang.Math.cos;
import static java.lang.Math.pow;
import static java.lang.Math.sin;

import com.esri.handles.AHandleType.HandleCol;
import com.esri.handles.AnimData;
import com.esri.handles.Candidate;
import com.esri.handles.HandleTool;
import com.esri.handles.HandleUtils;
import com.esri.handles.linear.LHBase;
import com.esri.handles.linear.LinearHandleType;
import com.esri.handles.params.Params;
import com.esri.lang.cga.CGABackendInfo;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IShapeTree;
import com.esri.renderer.IRenderer.BlendFunc;
import com.esri.renderer.IRenderer.DepthFunc;
import com.esri.renderer.IRenderer.IImmutableState;
import com.esri.renderer.IRenderer.PolygonMode;
import com.esri.renderer.tools.MatricesStack;
import com.procedural.cga.CGAAttributeRow;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.media.opengl.GL4;

import org.corebounce.lib3d2.C3DColor;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DUtilities;
import org.corebounce.lib3d2.buffers.C3DVboBuilder;
import org.corebounce.lib3d2.buffers.C3DVboBuilder.RuntimeTriangulation;
import org.corebounce.math.LinearInterpolation;
import org.corebounce.math.Matrix4x4;
import org.corebounce.math.Vector2Df;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.hid.UIScalar;

/**
 * Handle for a hex color string attribute ("#RRGGBB"), drawn as a
 * saturation/brightness triangle with a hue dial and a ring of color swatches.
 */
public class ColorHandleType extends BooleanHandleType {

	/**
	 * Base size unit for the handle; `render` reads it as `rad`, and every radius and offset in
	 * the drawing is a multiple of it.
	 */
	private final UIScalar COLOR_HANDLE_SCREEN_SCALE = UIScalar.fromSWT(15);

	/**
	 * One decoded color per enum value, in enum order; stays null when the attribute has no enum
	 * range, and `getSwatches` then falls back to the shared recent-color list.
	 */
	public List<Color> palette;

	Color color;

	float[] hsbvals = new float[3];

	/**
	 * `RGBtoHSB` reports hue 0 for any grey (saturation 0), so the hue of the last saturated color
	 * is kept here and used instead.
	 */
	float lastNonZeroHue = 0;

	/**
	 * Shared by every instance and null until `initStaticData` runs.
	 */
	private static C3DVboBuilder vboBuilderTriangle = null;

	private static C3DVboBuilder vboBuilderTriangle2 = null;

	private static C3DVboBuilder vboBuilderLine = null;

	private static C3DVboBuilder vboBuilderLineDisc = null;

	/**
	 * Upper bound on drawn swatches; `swatchPlacements` has exactly this many entries.
	 */
	private static int maxNumSwatches = 20;

	/**
	 * Unit direction of each swatch, computed once in the static block.
	 */
	public static Vector3Df[] swatchPlacements = new Vector3Df[maxNumSwatches];

	/**
	 * Fallback swatch list, most recent first, capped at six entries by `addLastSeenColor`.
	 */
	private static List<Color> lastSeenColors;

	static {
		// Angle in radians is (i + 1.4)·0.2. For i = 0 it is 0.28, giving about (-0.276, 0.961,
		// 0), and each later swatch sits 0.2 rad further round.
		for (int i = 0; i < maxNumSwatches; i++) {
			float angle = (i + 1.4f) * 0.2f;
			swatchPlacements[i] = new Vector3Df(-Math.sin(angle), Math.cos(angle), 0.0);
		}
		// Precomputes a 32-segment unit ring and its hue colors for `disc`.
		buildDial(32);

		lastSeenColors = new ArrayList<Color>();
		// Seeds six colors, so the fallback list starts at its cap.
		lastSeenColors.add(decode("#0079C1"));
		lastSeenColors.add(decode("#F4DA6E"));
		lastSeenColors.add(decode("#31872E"));
		lastSeenColors.add(decode("#D94C1D"));
		lastSeenColors.add(decode("#9081BC"));
		lastSeenColors.add(decode("#B78A54"));

	}

	/**
	 * Must be called before any instance is built, because the constructor calls `normal` on these
	 * builders without a null check. Calling it again keeps builders that already exist.
	 */
	public static void initStaticData()
	{
		if (vboBuilderTriangle == null)
			vboBuilderTriangle = new C3DVboBuilder();
		if (vboBuilderTriangle2 == null)
			vboBuilderTriangle2 = new C3DVboBuilder();
		if (vboBuilderLine == null)
			vboBuilderLine = new C3DVboBuilder();
		if (vboBuilderLineDisc == null)
			vboBuilderLineDisc = new C3DVboBuilder();
	}
	
	
	/**
	 * `render` checks `vboBuilderTriangle` for null and draws nothing in that case.
	 */
	public static void disposeStaticData()
	{
		vboBuilderTriangle = C3DUtilities.tryDispose(vboBuilderTriangle);
		vboBuilderTriangle2 = C3DUtilities.tryDispose(vboBuilderTriangle2);
		vboBuilderLine = C3DUtilities.tryDispose(vboBuilderLine);
		vboBuilderLineDisc = C3DUtilities.tryDispose(vboBuilderLineDisc);

	}

	public class ColorHandleScope extends BooleanHandleScope {

		public ColorHandleScope(IDerivable derivable, Matrix4x4 xf, Vector3Df scopeScale, IShapeTree.IShapeTreeNode node) {
			super(derivable, xf, scopeScale, node);
		}
	}

	/**
	 * Decodes the enum values into the palette, sets the normal on each shared builder, then loads
	 * the current attribute value.
	 */
	public ColorHandleType(CGAAttributeRow row, Params params, double lineLength, HandleTool tool, IDerivable derivable)
			throws HandleTool.InvalidParamsException {
		super(row, params, lineLength, tool, derivable);
		// A value that fails to decode becomes blue, so the palette always has one entry per enum
		// value.
		if (enumRange != null) {
			palette = new ArrayList<Color>(enumRange.values.length);
			for (int i = 0; i < enumRange.values.length; i++)
				palette.add(decode(enumRange.values[i].toString()));
		}
		vboBuilderTriangle.normal(0, 0, -1);
		vboBuilderTriangle2.normal(0, 0, -1);
		vboBuilderLine.normal(0, 0, -1);
		vboBuilderLineDisc.normal(0, 0, -1);

		updateValueFromAttr();
	}

	@Override
	public void updateValueFromAttr() {
		// Any non-String value falls back to blue before the HSB values are derived.
		super.updateValueFromAttr();
		if (value instanceof String)
			color = decode((String) value);
		else
			color = Color.blue;

		// Writes into the existing `hsbvals` array. For example, "#FFFFFF" has saturation 0, so
		// the hue from the previous color is kept.
		Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), hsbvals);
		if (hsbvals[1] == 0)
			hsbvals[0] = lastNonZeroHue;
		else
			lastNonZeroHue = hsbvals[0];
	}

	/**
	 * Takes the six characters after the first one (the '#'). Any exception, such as a string
	 * shorter than seven characters, a null or a non-hex digit, yields blue.
	 */
	private static Color decode(String s) {
		try {
			return Color.decode("0x" + s.substring(1, 7));
		} catch (Throwable t) {
			return Color.blue;
		}
	}

	/**
	 * set hsb float values
	 */
	public void setHSB(float[] v) {
		// Keeps the caller's array itself, so a later `updateValueFromAttr` writes into it. The
		// hue is recorded even when the saturation is 0.
		hsbvals = v;
		lastNonZeroHue = hsbvals[0];
		color = new Color(Color.HSBtoRGB(v[0], v[1], v[2]));
	}

	/**
	 * Returns the internal array, not a copy.
	 */
	public float[] getHSB() {
		return hsbvals;
	}

	/**
	 * Colors built here are opaque, so `getRGB` gives eight hex digits starting with the alpha
	 * byte "ff". Dropping the first two leaves RRGGBB; for example, (18, 52, 86) gives "ff123456",
	 * which becomes "#123456", in lowercase.
	 */
	public String valToString() {
		return "#" + Integer.toHexString(color.getRGB()).substring(2, 8);
	}

	@Override
	public LinearHandleType.LinearHandleScope createHandle(IDerivable derivable, Matrix4x4 xf, Vector3Df scopeScale, IShapeTree.IShapeTreeNode node) {
		return new ColorHandleScope(derivable, xf, scopeScale, node);
	}

	/**
	 * A Radial reference gets the cylinder candidate; every other reference gets the plain one.
	 */
	@Override
	public CHCandidate createCandidate(double score, LHBase base, Vector3Df worldOffStart, Vector3Df worldOffEnd,
			Vector3Df screenOffStart, Vector3Df screenOffEnd) {
		switch (params.reference) {
		case Radial:
			return new CHCylinderCandidate(score, base, worldOffStart, worldOffEnd, screenOffStart, screenOffEnd);
		default:
			return new CHCandidate(score, base, worldOffStart, worldOffEnd, screenOffStart, screenOffEnd);
		}
	}

	@Override
	public CHCandidate createCandidate(LHBase base, C3DContext ctx, Vector3Df worldOffStart, Vector3Df screenFrom,
			Vector3Df screenTo, float value) {
		switch (params.reference) {
		case Radial:
			return new CHCylinderCandidate(base, ctx, worldOffStart, screenFrom, screenTo, value);
		default:
			return new CHCandidate(base, ctx, worldOffStart, screenFrom, screenTo, value);
		}
	}

	@Override
	public CHCandidate createCandidate(float score, LHBase base) {
		switch (params.reference) {
		case Radial:
			return new CHCylinderCandidate(score, base);
		default:
			return new CHCandidate(score, base);
		}
	}

	@Override
	public boolean isValueValid() {
		// Only string-typed attribute rows can hold a hex color.
		if (row.getType() == CGABackendInfo.Type.STR)
			return true;
		else
			return false;
	}

	@Override
	public boolean render(GL4 gl, C3DContext ctx, Candidate cand, boolean hover, boolean hoverActive, boolean lines,
			boolean forceExtensionLines, Object animData, int animIndex, boolean opaquePass, long time, MatricesStack ms, IImmutableState rs) {

		if (vboBuilderTriangle == null)
			return false;

		Vector3Df animHead = new Vector3Df(cand.worldOffEnd);
		float animTransparency = cand.transparency;
		// Target hover weight: 1 while hovered with hover active, otherwise 0. The animation
		// blends toward it.
		float hoverTrans = hover && hoverActive ? 1f : 0f;

		boolean interpolating = false;

		boolean draggingHandle = tool.isHandleDragging();

		// Animation runs only with a perspective camera and no drag. On the first frame (no
		// `ColorAnimData` yet) the handle starts at the base's start point with transparency 0, so
		// it fades in from there.
		if (ctx.getCamera().perspective && !draggingHandle) {
			if (animData instanceof ColorAnimData) {
				ColorAnimData ad = (ColorAnimData) animData;
				float f = ad.findFactor(time);
				LinearInterpolation.interpolate(ad.lastPosition, animHead, f, animHead);
				animTransparency = LinearInterpolation.interpolate(ad.lastTransparency, animTransparency, f);
				hoverTrans = LinearInterpolation.interpolate(ad.lastHoverTrans, hoverTrans, f);
				// True while position, transparency or hover weight is still changing beyond these
				// thresholds; returned so the caller keeps redrawing.
				interpolating = ad.lastPosition.distanceSquared(animHead) > 1e-3 || abs(ad.lastTransparency - animTransparency) > 1e-2
						|| abs(ad.lastHoverTrans - hoverTrans) > 1e-2;
			} else {
				animTransparency = 0;
				animHead = new Vector3Df(cand.base.worldStart);
			}
		}

		// State is stored only in the opaque pass; the next frame's `findFactor` blends from it.
		if (opaquePass)
			tool.setAnimDataFor(this, ctx, animIndex, new ColorAnimData(time, animHead, animTransparency, hoverTrans));

		// Skips drawing when too faint: below 0.5 in line mode, below 0.01 otherwise. The
		// animation flag is still returned.
		if ((animTransparency < 0.5 && lines) || animTransparency < 0.01f)
			return interpolating;

		// The non-opaque pass draws at a third of the alpha.
		if (!opaquePass)
			animTransparency *= 0.33;

		Vector2Df viewportSize = ctx.getSize().getGL();

		// Switches to a pixel-space orthographic projection and an identity modelview, so radii in
		// `rad` are pixels. Both are popped after the loop.
		ms.getProj().pushMatrix();
		IImmutableState blendState = ctx.getRenderer().setBlendOn(rs, BlendFunc.SRC_ALPHA, BlendFunc.ONE_MINUS_SRC_ALPHA);
		ms.getProj().loadIdentity();
		ms.getProj().ortho(viewportSize.x(), 0, 0, viewportSize.y(), -1, 1);

		ms.getMv().pushMatrix();
		ms.getMv().loadIdentity();

		IImmutableState modeState = blendState;

		Vector3Df screenPosition = ctx.mapToViewportLegacy(animHead);
		for (int m : lines ? HandleUtils.LINE_POINT : HandleUtils.FILL) {

			// `GL_POINT` also maps to FILL here; points differ only through the point-size shader
			// chosen below.
			PolygonMode mode = m == GL4.GL_LINE ? PolygonMode.LINE : m == GL4.GL_FILL ? PolygonMode.FILL : PolygonMode.FILL;

			modeState = blendState;
			if (m == GL4.GL_POINT)
				modeState = ctx.setPointSizeShader(gl, blendState, 3, false);
			else if (m == GL4.GL_LINE)
				modeState = ctx.setThickLinesShader(gl, blendState, 3, false);

			ms.getMv().pushMatrix();
			// The projection mirrors x (left = viewportSize.x, right = 0), so viewportSize.x - x puts
			// the handle back at screen x. The y term places y = 0 at the top edge.
			ms.getMv().translate(viewportSize.x() - screenPosition.c[0], viewportSize.y() - screenPosition.c[1], screenPosition.c[2]);

			float rad = COLOR_HANDLE_SCREEN_SCALE.getGL();

			drawTriangle(gl, lines, mode, ctx, hover, animTransparency, rad, hoverTrans, color, ms, modeState);

			// The hue ring is skipped while almost unhovered and is rotated by the hue in degrees.
			if (hoverTrans > 0.05f)
				disc(gl, ctx, lines, hsbvals[0] * 360f, hoverTrans, rad, ms, modeState, vboBuilderLineDisc);

			drawSwatches(gl, lines, mode, ctx, hover, animTransparency, rad, hoverTrans, ms, modeState);

			ms.getMv().popMatrix();
		}

		ms.getMv().popMatrix();

		ms.getProj().popMatrix();

		// Extension lines are hidden while any handle is being dragged.
		if (!draggingHandle)
			drawExtensionLines(gl, ctx, hover, ctx.mapViewportToRenderScale(cand.worldOffEnd,
					COLOR_HANDLE_SCREEN_SCALE), animTransparency, cand.extensionLines, ms, blendState, vboBuilderLine);

		// The label shows only during a drag, raised by 110·hoverTrans pixels above the handle.
		if (params.labels && cand.base.hs.hFactory.tool.isHandleDragging()) {
			Vector3Df labelPosition = ctx.mapToViewportLegacy(animHead);
			labelPosition.add(new Vector3Df(0, 110f * hoverTrans, 0), labelPosition);
			HandleUtils.drawString(gl, ctx, labelPosition,
					String.format("%s = %s", cand.base.hs.hFactory.getRowName(), value.toString()), hoverTrans, HandleUtils.Align.CENTER, ms, blendState);
		}

		return interpolating;
	}

	private void drawSwatches(GL4 gl, boolean lines, PolygonMode mode, C3DContext ctx, boolean hpEmit, float animTransparency, float rad,
			float hoverTrans, MatricesStack ms, IImmutableState modeState) {

		float swatchRing = rad * 7.5f;

		List<Color> pal = getSwatches();

		float orbitRad = rad * 7.3f;
		// Draws the smaller of the list size and 20.
		for (int i = 0; i < pal.size() && i < maxNumSwatches; i++) {
			Color swatchColor = pal.get(i);
			IImmutableState rs4;

			// Line mode outlines every swatch in the handle's white. Fill mode uses the swatch RGB
			// with alpha hoverTrans, so swatches fade out when not hovered.
			C3DColor c = lines ? //
					calcColor(gl, ctx, hpEmit, animTransparency, HandleCol.WHITE, 0) : //
					new C3DColor(swatchColor.getRed() / 255f, swatchColor.getGreen() / 255f, swatchColor.getBlue() / 255f, hoverTrans);
			rs4 = c.iStateColor4(ctx.getRenderer(), modeState);

			ms.getMv().pushMatrix();
			// Swatches orbit at 7.3·rad, pulled in toward the centre as hoverTrans drops.
			ms.getMv().translate(swatchPlacements[i].c[0] * orbitRad * hoverTrans, swatchPlacements[i].c[1] * orbitRad * hoverTrans, 0);

			// Disk radius is 0.6·rad·hoverTrans, with 14 slices.
			ctx.getQuadrics().drawCallDisk(gl, ctx, rs4, ms.getMvCurrent(null), ms.getProjCurrent(null), mode, 0, hoverTrans * rad * 0.6f, 14, 1);

			ms.getMv().popMatrix();
		}
	}

	/**
	 * The enum palette when there is one, otherwise the shared recent-color list.
	 */
	public List<Color> getSwatches() {
		return palette == null ? lastSeenColors : palette;
	}

	private void drawTriangle(GL4 gl, boolean lines, PolygonMode mode, C3DContext ctx, boolean hpEmit, float animTransparency, float rad,
			float hoverTrans, Color color, MatricesStack ms, IImmutableState modeState) {

		vboBuilderTriangle.beginUpdate();
		vboBuilderTriangle.setRuntimeTriangulation(lines ? RuntimeTriangulation.LINE_STRIP : RuntimeTriangulation.NONE);

		vboBuilderTriangle.normal(0, 0, 1);

		// The triangle's circumradius grows from 1.5·rad to 3.3·rad as hoverTrans goes from 0 to 1.
		float r = rad * (1.5f + 1.8f * hoverTrans);

		// The current hue at full saturation and brightness, used for the hue corner.
		Color sat = new Color(Color.HSBtoRGB(hsbvals[0], 1, 1));

		float factor = getFactor(sat);

		// When not hovered, the corners show this default color; hoverTrans blends each corner
		// toward its true color (hue, black, white).
		C3DColor def = params.color != null ? params.color : ctx.wireframeSel2Color;
		// Equilateral triangle with circumradius r: hue at the top, black at +x, white at -x.
		// 0.866 is cos 30°.
		float hueCorner[] = { 0, r, 0 };
		float blackCorner[] = { 0.866f * r, -0.5f * r, 0 };
		float whiteCorner[] = { -0.866f * r, -0.5f * r, 0 };

		if (lines)
			setColor(gl, ctx, hpEmit, animTransparency, HandleCol.WHITE, vboBuilderTriangle);
		else
			vboBuilderTriangle.color( //
					LinearInterpolation.interpolate(def.getRed(), sat.getRed() / factor, hoverTrans),
					LinearInterpolation.interpolate(def.getGreen(), sat.getGreen() / factor, hoverTrans),
					LinearInterpolation.interpolate(def.getBlue(), sat.getBlue() / factor, hoverTrans), animTransparency);

		vboBuilderTriangle.vertex(hueCorner, 0);

		if (lines)
			setColor(gl, ctx, hpEmit, animTransparency, HandleCol.WHITE, vboBuilderTriangle);
		else
			vboBuilderTriangle.color( //
					LinearInterpolation.interpolate(def.getRed(), 0, hoverTrans),
					LinearInterpolation.interpolate(def.getGreen(), 0, hoverTrans),
					LinearInterpolation.interpolate(def.getBlue(), 0, hoverTrans), animTransparency);

		vboBuilderTriangle.vertex(blackCorner, 0);

		if (lines)
			setColor(gl, ctx, hpEmit, animTransparency, HandleCol.WHITE, vboBuilderTriangle);
		else
			vboBuilderTriangle.color( //
					LinearInterpolation.interpolate(def.getRed(), 1, hoverTrans),
					LinearInterpolation.interpolate(def.getGreen(), 1, hoverTrans),
					LinearInterpolation.interpolate(def.getBlue(), 1, hoverTrans), animTransparency);

		vboBuilderTriangle.vertex(whiteCorner, 0);

		// Repeats the first corner so the line strip closes the outline.
		if (lines)
			vboBuilderTriangle.vertex(hueCorner, 0);

		vboBuilderTriangle.endUpdateAndDraw(ctx, gl, modeState, ms, lines ? GL4.GL_LINES : GL4.GL_TRIANGLES);

		if (!lines) {

			// Depth test is set to always, so the marker draws over the triangle.
			IImmutableState rs4 = ctx.getRenderer().setDepthFunc(modeState, DepthFunc.ALWAYS);

			// Until fully hovered, a small triangle in the current color is drawn. It shrinks from
			// 0.5·rad to 0.25·rad and rises by r·hoverTrans as hoverTrans goes from 0 to 1.
			if (hoverTrans < 0.95f) {
				vboBuilderTriangle2.beginUpdate();

				if (lines)
					setColor(gl, ctx, hpEmit, animTransparency, HandleCol.WHITE, vboBuilderTriangle2);
				else
					vboBuilderTriangle2.color(color.getRed() / 255f, color.getGreen() / 255f, color.getBlue() / 255f, animTransparency);

				// Computed before `r` is reassigned, so the offset uses the large radius. For
				// hoverTrans 0.5: r = 2.4·rad, off = 1.2·rad, small r = 0.375·rad.
				float off = r * hoverTrans;
				r = rad * (0.25f + 0.25f * (1f - hoverTrans));
				vboBuilderTriangle2.vertex(0, r + off);
				vboBuilderTriangle2.vertex(0.866f * r, -0.5f * r + off);
				vboBuilderTriangle2.vertex(-0.866f * r, -0.5f * r + off);
				vboBuilderTriangle2.endUpdateAndDraw(ctx, gl, rs4, ms, GL4.GL_TRIANGLES);
			} else {
				float[] col2;
				// Picks black or white for the marker ring so it contrasts with the color under
				// it.
				if (hsbvals[1] > 0.5 && hsbvals[2] > 0.5)
					col2 = hsbvals[0] > 0.6 ? new float[] { 1, 1, 1 } : new float[] { 0, 0, 0 };
				else
					col2 = hsbvals[2] < 0.5 ? new float[] { 1, 1, 1 } : new float[] { 0, 0, 0 };

				// Marker position: blend from white to hue by saturation, then from black to that
				// point by brightness. Brightness 0 lands on the black corner whatever the
				// saturation; s = b = 1 lands on the hue corner.
				Vector3Df ab = LinearInterpolation.interpolate(new Vector3Df(whiteCorner), new Vector3Df(hueCorner), hsbvals[1], null);
				Vector3Df ac = LinearInterpolation.interpolate(new Vector3Df(blackCorner), ab, hsbvals[2], null);

				IImmutableState rs6 = ctx.getRenderer().setColor(rs4, col2);

				ms.getMv().pushMatrix();
				ms.getMv().translate(ac.c[0], ac.c[1], 0);

				// Ring from 0.4·rad to 0.5·rad, scaled by hoverTrans.
				ctx.getQuadrics().drawCallDisk(gl, ctx, rs6, ms.getMvCurrent(null), ms.getProjCurrent(null), PolygonMode.FILL, hoverTrans * rad * 0.4f,
						hoverTrans * rad * 0.5f, 14, 1);

				ms.getMv().popMatrix();
			}
		}
	}

	/**
	 * Unit-circle (sin, cos) pairs; `dialCols` holds one RGB triple per pair.
	 */
	static float dialVerts[];
	static float dialCols[];

	static void buildDial(int segs) {
		// Reallocates only when too small. `disc` walks the whole array, so it draws
		// dialVerts.length / 2 segments.
		if ((dialVerts == null) || (dialVerts.length < (segs * 2))) {
			dialVerts = new float[segs * 2];
			dialCols = new float[segs * 3];
		}
		// With 32 segments the step is π/16, about 0.196 rad.
		final double step = 2. * PI / segs;
		double a = 0.0;
		for (int i = 0; i < segs; i++) {
			{
				dialVerts[i * 2 + 0] = (float) sin(a);
				dialVerts[i * 2 + 1] = (float) cos(a);

				Color sat = new Color(Color.HSBtoRGB((float) i / segs, 1, 1));

				float factor = getFactor(sat);

				dialCols[i * 3 + 0] = sat.getRed() / factor;
				dialCols[i * 3 + 1] = sat.getGreen() / factor;
				dialCols[i * 3 + 2] = sat.getBlue() / factor;

				a += step;
			}
		}
	}

	/**
	 * (r² + g² + b²)^0.45 on 0–255 components. Pure red gives about 146, so red becomes about
	 * 1.74; yellow gives about 200, so each of its channels becomes about 1.27. It is called only
	 * with full-saturation, full-brightness colors, which always have a 255 channel, so it is
	 * never zero.
	 */
	protected static float getFactor(Color sat) {
		return (float) pow(//
				sat.getRed() * sat.getRed() + //
						sat.getGreen() * sat.getGreen() + //
						sat.getBlue() * sat.getBlue(), 0.45f);
	}

	/**
	 * Draws the hue ring rotated by `deg`. Fill mode builds a quad strip of inner/outer vertex
	 * pairs; line mode draws two closed loops.
	 */
	private static void disc(GL4 gl, C3DContext ctx, boolean lines, float deg, float hoverTrans, float rad, MatricesStack ms, IImmutableState rs, C3DVboBuilder vboBuilder) {

		// The ring spans 4.5·rad to 5.5·rad, scaled by hoverTrans so it collapses when not hovered.
		final float r0 = rad * 4.5f * hoverTrans;
		final float r1 = r0 + 1f * rad * hoverTrans;

		ms.getMv().pushMatrix();
		ms.getMv().rotate(((deg - 0) % 360f), 0, 0, 1);

		vboBuilder.beginUpdate();
		vboBuilder.setRuntimeTriangulation(lines ? RuntimeTriangulation.LINE_STRIP : RuntimeTriangulation.QUAD_STRIP);

		vboBuilder.normal(0, 0, 1);

		if (!lines) {
			for (int i = 0; i < dialVerts.length / 2; i++) {
				vboBuilder.color(dialCols, i * 3, 3);
				vboBuilder.vertex(dialVerts[i * 2] * r0, dialVerts[i * 2 + 1] * r0);
				vboBuilder.vertex(dialVerts[i * 2] * r1, dialVerts[i * 2 + 1] * r1);
			}
			// Repeats the first pair so the strip closes the ring.
			vboBuilder.color(dialCols, 0, 3);
			vboBuilder.vertex(dialVerts[0] * r0, dialVerts[1] * r0);
			vboBuilder.vertex(dialVerts[0] * r1, dialVerts[1] * r1);
		} else {
			vboBuilder.color(1, 1, 1);
			for (int i = 0; i < dialVerts.length / 2; i++)
				vboBuilder.vertex(dialVerts[i * 2] * r0, dialVerts[i * 2 + 1] * r0);
			vboBuilder.vertex(dialVerts[0] * r0, dialVerts[1] * r0);
			// Restarts the strip so no segment joins the inner loop to the outer one.
			vboBuilder.restartRuntimeTriangulation();
			for (int i = 0; i < dialVerts.length / 2; i++)
				vboBuilder.vertex(dialVerts[i * 2] * r1, dialVerts[i * 2 + 1] * r1);
			vboBuilder.vertex(dialVerts[0] * r1, dialVerts[1] * r1);
		}

		vboBuilder.endUpdateAndDraw(ctx, gl, rs, ms, lines ? GL4.GL_LINES : GL4.GL_TRIANGLES);

		ms.getMv().popMatrix();
	}

	/**
	 * Ignores a color already in the list (`Color.equals` compares RGBA). Otherwise trims from the
	 * end to five entries and inserts at the front, so the list holds at most six, newest first.
	 */
	public static void addLastSeenColor(Color color) {
		if (lastSeenColors.contains(color))
			return;
		while (lastSeenColors.size() >= 6)
			lastSeenColors.remove(lastSeenColors.size() - 1);
		lastSeenColors.add(0, color);
	}

	/**
	 * One frame's animated head position, transparency and hover weight, which the next frame
	 * blends from.
	 */
	public static class ColorAnimData extends AnimData {

		public Vector3Df lastPosition;

		public float lastTransparency;

		public float lastHoverTrans;

		public ColorAnimData(long timeMSec, Vector3Df origin, float alpha, float trans) {
			super(timeMSec);
			lastPosition = origin;
			lastTransparency = alpha;
			lastHoverTrans = trans;
		}
	}
}
