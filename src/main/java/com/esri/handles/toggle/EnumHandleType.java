/*
 * Shows an enum attribute as a screen-space dial, with one small disk per enum value set in a
 * circle and a pointer rotated toward the chosen one. The public index and angle fields are shared
 * with EHCandidate: dragging writes them, and render reads them to place the pointer. While no
 * drag is active, render and updateValueFromAttr resync them from the attribute value. Two static
 * vertex buffers are shared by every instance. initStaticData must run before any instance is
 * built, because the constructor writes to them. In perspective views, render fades and moves the
 * handle between frames using the EnumAnimData stored on the opaque pass.
 */
package com.esri.handles.toggle;

import com.esri.handles.AHandleType;
import com.esri.handles.AnimData;
import com.esri.handles.Candidate;
import com.esri.handles.HandleTool;
import com.esri.handles.HandleUtils;
import com.esri.handles.linear.LHBase;
import com.esri.handles.linear.LinearHandleType;
import com.esri.handles.params.Params;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IShapeTree;
import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;
import com.procedural.cga.CGAAttributeRow;

import javax.media.opengl.GL4;

import org.corebounce.lib3d2.C3DColor;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DUtilities;
import org.corebounce.lib3d2.buffers.C3DVboBuilder;
import org.corebounce.math.LinearInterpolation;
import org.corebounce.math.Matrix4x4;
import org.corebounce.math.Vector2Df;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.hid.UIScalar;

public class EnumHandleType extends BooleanHandleType {

	private final UIScalar ENUM_HANDLE_SCREEN_SCALE = UIScalar.fromSWT(15);

	/**
	 * Position of the current value in enumRange.values, from 0 to length-1.
	 */
	public int index;
	/**
	 * Pointer angle in radians. It is negative for positive indices, because the drag mapping and
	 * setAngleFromIndex both negate it.
	 */
	public double angle;

	private static C3DVboBuilder vbbDial = null, vbbLines = null;

	public static void initStaticData() {
		if (vbbDial == null) {
			vbbDial = new C3DVboBuilder();
		}
		if (vbbLines == null) {
			vbbLines = new C3DVboBuilder();
		}
	}

	public static void disposeStaticData() {
		vbbDial = (C3DVboBuilder) C3DUtilities.tryDispose(vbbDial);
		vbbLines = (C3DVboBuilder) C3DUtilities.tryDispose(vbbLines);
	}

	public void setAngleFromIndex() {
		// Inverse of the drag mapping: with 4 values, index 1 gives -π/2. Render turns that into a
		// +90° pointer rotation, which matches disk 1.
		angle = -index * 2 * Math.PI / enumRange.values.length;
	}

	@Override
	public void updateValueFromAttr() {

		// While dragging, the handle's own value must not be replaced by the attribute it is still
		// writing.
		if (tool.isHandleDragging())
			return;

		value = findValue();

		// If no entry equals the value, index keeps its old position. If several match, the last
		// one wins.
		for (int i = 0; i < enumRange.values.length; i++) {
			if (enumRange.values[i].equals(value)) {
				index = i;
			}
		}
	}

	public EnumHandleType(CGAAttributeRow row, Params params, double lineLength, HandleTool tool, IDerivable input) throws HandleTool.InvalidParamsException {
		super(row, params, lineLength, tool, input);

		// The dial needs a list of values, so attributes without an enum range are rejected.
		if (enumRange == null)
			throw new HandleTool.InvalidParamsException();

		updateValueFromAttr();

		vbbDial.normal(0, 0, 1);
		vbbLines.normal(0, 0, 1);
	}

	@Override
	public LinearHandleType.LinearHandleScope createHandle(IDerivable input, Matrix4x4 attribTG, Vector3Df scopeScale, IShapeTree.IShapeTreeNode shape) {
		return new EnumHandleScope(input, attribTG, scopeScale, shape);
	}

	@Override
	public EHCandidate createCandidate(double score, LHBase base, Vector3Df worldOffStart, Vector3Df worldOffEnd, Vector3Df screenOffStart, Vector3Df screenOffEnd) {
		// Radial handles get the cylinder-updating candidate; all other references get the plain
		// one.
		switch (params.reference) {
		case Radial:
			return new EHCylinderCandidate(score, base, worldOffStart, worldOffEnd, screenOffStart, screenOffEnd);
		default:
			return new EHCandidate(score, base, worldOffStart, worldOffEnd, screenOffStart, screenOffEnd);
		}
	}

	@Override
	public EHCandidate createCandidate(LHBase base, C3DContext ctx, Vector3Df worldOffStart, Vector3Df screenFrom, Vector3Df screenTo, float value) {
		switch (params.reference) {
		case Radial:
			return new EHCylinderCandidate(base, ctx, worldOffStart, screenFrom, screenTo, value);
		default:
			return new EHCandidate(base, ctx, worldOffStart, screenFrom, screenTo, value);
		}
	}

	@Override
	public EHCandidate createCandidate(float score, LHBase base) {
		switch (params.reference) {
		case Radial:
			return new EHCylinderCandidate(score, base);
		default:
			return new EHCandidate(score, base);
		}
	}

	@Override
	public boolean isValueValid() {
		// Array-typed attributes cannot be shown as a single dial value.
		return !row.getType().isArray();
	}

	@Override
	public boolean render(GL4 gl, C3DContext context, Candidate candidate, boolean hover, boolean hoverActive, boolean lines, boolean forceExtensionLines,
			Object animData, int animIndex, boolean opaquePass, long time, MatricesStack ms, IRenderer.IImmutableState oldState) {

		// Nothing is drawn before initStaticData. Returning false requests no further redraw.
		if (vbbDial == null)
			return false;

		Vector3Df lastPosition = new Vector3Df(candidate.worldOffEnd);
		float lastTransV = candidate.transparency, hoverTransV = (hover && hoverActive) ? 1.0f : 0.0f;
		boolean redraw = false;
		boolean dragging = tool.isHandleDragging();
		
		if (!dragging)
			setAngleFromIndex();

		// Animation applies only in perspective views and not while dragging, so the pointer
		// follows the drag directly.
		if (context.getCamera().perspective && !dragging) {
			if (animData instanceof EnumAnimData) {
				EnumAnimData s = (EnumAnimData) animData;
				float fac = s.findFactor(time);
				LinearInterpolation.interpolate(s.lastPosition, lastPosition, fac, lastPosition);
				lastTransV = LinearInterpolation.interpolate(s.lastTransparency, lastTransV, fac);
				hoverTransV = LinearInterpolation.interpolate(s.lastHoverTrans, hoverTransV, fac);

				// Requests another frame while position, opacity or hover still differ noticeably
				// from the last frame.
				redraw = (s.lastPosition.distanceSquared(lastPosition) > 0.001) || (Math.abs(s.lastTransparency - lastTransV) > 0.01) //
						|| (Math.abs(s.lastHoverTrans - hoverTransV) > 0.01);
			} else {
				// With no earlier frame, the handle starts fully transparent at the base start, so
				// it fades and slides in toward worldOffEnd.
				lastTransV = 0;
				lastPosition = new Vector3Df(candidate.base.worldStart);
			}
		}

		if (opaquePass) {
			// Only the opaque pass records the frame, so the later passes reuse the same starting
			// point.
			tool.setAnimDataFor(this, context, animIndex, new EnumAnimData(time, lastPosition, lastTransV, hoverTransV));
		}

		// Skips drawing when the handle is nearly invisible, or only half visible on the lines pass.
		// redraw is still returned so the animation goes on.
		if ((lastTransV < 0.5 && lines) || lastTransV < 0.01f)
			return redraw;

		if (!opaquePass) {
			// Outside the opaque pass the handle is drawn at a third of its opacity.
			lastTransV *= 0.33;
		}

		Vector2Df size = context.getSize().getGL();
		Vector3Df screenPos = context.mapToViewportLegacy(lastPosition);

		IRenderer.IImmutableState state = context.getRenderer().setBlendOn(oldState, IRenderer.BlendFunc.SRC_ALPHA, IRenderer.BlendFunc.ONE_MINUS_SRC_ALPHA);

		ms.getProj().pushMatrix();

		ms.getProj().loadIdentity();
		// Sets a pixel-space projection. Below, positions are written as size minus viewport
		// coordinates to match these bounds.
		ms.getProj().ortho(size.x(), 0, 0, size.y(), -1, 1);
		ms.getMv().pushMatrix();// a

		ms.getMv().loadIdentity();

		setColor(gl, context, hover, lastTransV, lines ? AHandleType.HandleCol.WHITE : AHandleType.HandleCol.PARAM, vbbDial);
		setColor(gl, context, hover, lastTransV, lines ? AHandleType.HandleCol.WHITE : AHandleType.HandleCol.PARAM, vbbLines);

		C3DColor handleColor = calcColor(gl, context, hover, lastTransV, lines ? AHandleType.HandleCol.WHITE : AHandleType.HandleCol.PARAM, 0);

		// The lines pass draws outlines and points, otherwise filled shapes.
		for (int mode : lines ? HandleUtils.LINE_POINT : HandleUtils.FILL) {

			// Any mode other than GL_LINE, point mode included, is drawn filled.
			IRenderer.PolygonMode pm = mode == GL4.GL_LINE ? IRenderer.PolygonMode.LINE : ((mode == GL4.GL_FILL) ? IRenderer.PolygonMode.FILL : IRenderer.PolygonMode.FILL);
			IRenderer.IImmutableState modeState = state;
			if (mode == GL4.GL_POINT)
				modeState = context.setPointSizeShader(gl, state, 3, false);
			else if (mode == GL4.GL_LINE)
				modeState = context.setThickLinesShader(gl, state, 3, false);

			IRenderer.IImmutableState colorState = context.getRenderer().setColor(modeState, handleColor.getColor4f());

			ms.getMv().pushMatrix(); // b

			ms.getMv().translate(size.x() - screenPos.c[0], size.y() - screenPos.c[1], screenPos.c[2]);

			float scale = ENUM_HANDLE_SCREEN_SCALE.getGL();

			// one disk per enum value, arranged in a circle
			for (int i = 0; i < enumRange.values.length; ++i) {
				ms.getMv().pushMatrix(); // c
				ms.getMv().rotate(i * 360.0 / enumRange.values.length, 0, 0, 1);
				// Disk i sits at i·360/n degrees. Its distance from the centre grows from 1× to
				// 1.9× the scale as hover reaches full.
				ms.getMv().translate(0, scale * (1.0f + hoverTransV * 0.9f), 0);

				context.getQuadrics().drawCallDisk(gl, context, colorState, ms.getMvCurrent(null), ms.getProjCurrent(null), pm, 0, scale * 0.35, 16, 1);
				ms.getMv().popMatrix();
			}

			// Converts the angle to degrees with the sign flipped, so the dial points at disk
			// index.
			ms.getMv().rotate(-angle * 180 / Math.PI, 0, 0, 1);

			// With more hover, the gap shrinks from 1 to 0.4 radians and the dial grows: the inner
			// radius goes from 0.35 to 0.95 of the scale, the outer tip from 0.65 to 1.65.
			GLDial(gl, context, 1.0f - 0.6f * hoverTransV, scale * (0.6f * hoverTransV + 0.35f), scale * (1.0f * hoverTransV + 0.65f), ms, modeState, vbbDial,
					mode == GL4.GL_LINE);

			ms.getMv().popMatrix(); // b
		}

		ms.getProj().popMatrix();

		ms.getMv().popMatrix();// a

		// Extension lines are left out while dragging.
		if (!dragging)
			drawExtensionLines(gl, context, hover, context.mapViewportToRenderScale(candidate.worldOffEnd, ENUM_HANDLE_SCREEN_SCALE), lastTransV,
					candidate.extensionLines, ms, state, vbbLines);

		if (params.labels && hover) {
			Vector3Df lp = context.mapToViewportLegacy(lastPosition);

			// Lifts the label by up to 50 units as hover fades in, so it clears the enlarged dial.
			lp.add(new Vector3Df(0, 50 * hoverTransV, 0), lp);

			Object eV = enumRange.values[index];
			// Double values go through the handle's number formatting; every other value uses
			// toString.
			String sV = eV instanceof Double ? getFormattedNumber(candidate, (double) eV) : eV.toString();

			HandleUtils.drawString(gl, context, lp, String.format("%s = %s", candidate.base.hs.hFactory.getRowName(), sV), hoverTransV, HandleUtils.Align.CENTER, ms, state);
		}

		return redraw;
	}

	/**
	 * Builds and draws the pointer. It is an arc of radius inner that leaves a gap of length
	 * radians on each side of the +y axis, closed by a tip vertex at (0, outer).
	 */
	private static void GLDial(GL4 gl, C3DContext ctx, float length, float inner, float outer, MatricesStack ms, IRenderer.IImmutableState state, C3DVboBuilder bu,
			boolean lines) {

		bu.beginUpdate();

		double max = Math.PI * 2 - length;
		float min = length;

		// Splits the arc into 16 steps. The small subtraction lets float accumulation still reach
		// max, so with length 1 the arc runs from 1 to about 5.28 radians.
		double step = (Math.PI * 2 - length * 2.0f) / 16.0 - 0.001f;
		bu.setRuntimeTriangulation(lines ? C3DVboBuilder.RuntimeTriangulation.LINE_STRIP : C3DVboBuilder.RuntimeTriangulation.TRIANGLE_FAN);

		float x0 = 0;

		// In line mode the strip starts at the tip as well, so the outline closes on both sides.
		if (lines) {
			bu.vertex(x0, outer, x0);
		}

		for (float angle = min; angle <= max; angle += step) {
			bu.vertex(inner * Math.sin(angle), inner * Math.cos(angle));
		}

		bu.vertex(x0, outer, x0);

		bu.endUpdateAndDraw(ctx, gl, state, ms, lines ? GL4.GL_LINES : GL4.GL_TRIANGLES);
	}

	/**
	 * State of one rendered frame, used as the start of the next frame's interpolation.
	 */
	public static class EnumAnimData extends AnimData {
		public EnumAnimData(long lastTime, Vector3Df lastPosition, float lastTransparency, float lastHoverTrans) {
			super(lastTime);
			this.lastPosition = lastPosition;
			this.lastTransparency = lastTransparency;
			this.lastHoverTrans = lastHoverTrans;
		}

		public float lastTransparency;
		public Vector3Df lastPosition;
		public float lastHoverTrans;
	}

	public class EnumHandleScope extends BooleanHandleScope {

		public EnumHandleScope(IDerivable input, Matrix4x4 attribTG, Vector3Df scopeScale, IShapeTree.IShapeTreeNode shape) {
			super(input, attribTG, scopeScale, shape);
		}

	}
}
