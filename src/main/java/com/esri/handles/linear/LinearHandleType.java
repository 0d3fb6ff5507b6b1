/*
 * Draws and builds interactive linear handles that show and edit a float attribute as a length
 * along an axis. createBases makes one or more base objects per scope, and the createCandidate
 * overloads make the matching candidate class; both choose by the reference and slip settings in
 * params. render draws a candidate's end markers, the thick middle line, extension lines and,
 * while dragging, a text label. Each opaque pass saves a LinearHandleAnimData snapshot through the
 * tool, and later frames interpolate from that snapshot toward the current state. The shared
 * static VBO builders must be created with initStaticData before render draws anything, and
 * released with disposeStaticData.
 */
package com.esri.handles.linear;

import com.esri.handles.ABase;
import com.esri.handles.AHandleType;
import com.esri.handles.AnimData;
import com.esri.handles.Candidate;
import com.esri.handles.HandleScope;
import com.esri.handles.HandleTool;
import com.esri.handles.HandleUtils;
import com.esri.handles.params.Params;
import com.esri.handles.params.Params.Terminator;
import com.esri.lang.cga.CGABackendInfo;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IShapeTree.IShapeTreeNode;
import com.esri.renderer.IRenderer;
import com.esri.renderer.IRenderer.IImmutableState;
import com.esri.renderer.IRenderer.PolygonMode;
import com.esri.renderer.IRenderer.UnitOff;
import com.esri.renderer.tools.MatricesStack;
import com.procedural.cemodel.CEModelProvider;
import com.procedural.cga.AttributeWithUnit;
import com.procedural.cga.CGAAttributeRow;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.media.opengl.GL4;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DUtilities;
import org.corebounce.lib3d2.buffers.C3DVboBuilder;
import org.corebounce.math.LinearInterpolation;
import org.corebounce.math.Matrix4x4;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.hid.UIScalar;

/**
 * Handle type whose value is stored as a Double and shown along the primary axis of the
 * parameters; isValueValid accepts only FLOAT attribute rows.
 */
public class LinearHandleType extends AHandleType {

	/**
	 * Shared by every instance and null until initStaticData runs; vboBuilderLine is handed to the
	 * extension-line drawing, and vboBuilderLines draws the thick middle line in render.
	 */
	protected static C3DVboBuilder vboBuilderLine = null;
	protected static C3DVboBuilder vboBuilderLines = null;

	public LinearHandleType(CGAAttributeRow r, Params params, double lineLength, HandleTool tool, IDerivable ce)
			throws HandleTool.InvalidParamsException {
		super(r, ce, params, tool);
		// The value starts at 0.0, so a fresh handle renders with a zero drawn length.
		value = 0.0;
	}

	@Override
	public LinearHandleScope createHandle(IDerivable derivable, Matrix4x4 matrix4, Vector3Df scopeScale,
			IShapeTreeNode shapeTreeNode) {
		return new LinearHandleScope(derivable, matrix4, scopeScale, shapeTreeNode);
	}

	/**
	 * Calling this more than once keeps the builders that already exist.
	 */
	public static void initStaticData() {
		if (vboBuilderLine == null)
			vboBuilderLine = new C3DVboBuilder();
		if (vboBuilderLines == null)
			vboBuilderLines = new C3DVboBuilder();
	}

	/**
	 * The fields take whatever tryDispose returns, so a later initStaticData recreates a builder
	 * only if that value is null.
	 */
	public static void disposeStaticData() {
		vboBuilderLine = C3DUtilities.tryDispose(vboBuilderLine);
		vboBuilderLines = C3DUtilities.tryDispose(vboBuilderLines);
	}

	@Override
	public boolean render(GL4 gl, C3DContext context, Candidate candidate, boolean hover, boolean hoverActive,
			boolean lines, boolean forceExtensionLines, Object animData, int animIndex,
			boolean opaquePass, long time, MatricesStack matrixStack, IRenderer.IImmutableState state) {

		// Only vboBuilderLine is checked; returning false asks for no further refresh.
		if (vboBuilderLine == null)
			return false;

		LHCandidate hc = (LHCandidate) candidate;

		final float scale = 1.0f;

		boolean forceRefresh = false;

		Vector3Df camPos = context.getCamera()
				.getTranslate(CEModelProvider.getDefault().getCurrentModel().getOrigin());

		Vector3Df worldOffStartTmp = new Vector3Df(hc.worldOffStart);
		Vector3Df worldOffEndTmp = new Vector3Df(hc.worldOffEnd);
		Matrix4x4 modelMatrix = new Matrix4x4(hc.endMatrix);

		// setup scaling
		Vector3Df direction = hc.worldOffEnd.sub(hc.worldOffStart);
		// The mulEq calls below rescale direction in place: first to the drawn length, later to
		// the line cut-back.
		boolean extended = hc.screenOffEnd.distance(hc.screenOffStart) < 20 && !tool.forceTransparency();

		// various scaling options, here done by uneven scaling
		boolean dragging = hover && hoverActive;
		// Example: a candidate shorter than 20 screen units, without forced transparency, is
		// "extended", so its markers shrink to 0.01 unless dragged (0.7). Otherwise the size is
		// 0.4, or 0.7 while dragged.
		float scaleMod = 0.4f; // normal (default) state
		if (extended) {
			scaleMod = dragging ? 0.7f : 0.01f;
		} else {
			scaleMod += dragging ? 0.3f : 0.0f;
		}

		// -----------------------------------------------
		// calculate last position in animation
		// -----------------------------------------------
		float lastDVal = 0;
		// An infinite factor would give an infinite length, so the drawn length falls back to 0.
		if (Float.isInfinite(hc.base.hs.indirectDisplayFactor)) {
			lastDVal = 0;
		} else {
			// Example: value 2.0 with indirectDisplayFactor 1.5 gives 3.0. A negative scope scale
			// on the primary axis flips it to -3.0, which render later mirrors with scale(-1, 1,
			// 1).
			lastDVal = ((Double) value).floatValue() * hc.base.hs.indirectDisplayFactor;
			if (hc.base.hs.scopeScale.c[hc.base.hs.hFactory.params.getPrimaryAxis().ordinal()] < 0.0f) {
				// the shape / splitting group may be upside down
				lastDVal = -lastDVal;
			}
		}
		float lastHemi = scaleMod;
		float lastTransparency = hc.transparency;
		// While a handle is dragged, nothing is interpolated, so the handle follows the pointer
		// without lag.
		if (!tool.isHandleDragging()) {
			if (animData instanceof LinearHandleAnimData) {
				LinearHandleAnimData rc = (LinearHandleAnimData) animData;
				// Factor a comes from the snapshot's start time and the current time, and is used
				// to blend every stored value toward the current one.
				float a = rc.findFactor(time);
				if (!rc.lastPosition.isNaNorInf()) {
					// interpolate in world space (with world matrices, see below)
					LinearInterpolation.interpolate(rc.lastPosition, worldOffEndTmp, a, worldOffEndTmp);
				}
				// The interpolated end position goes into the translation column of the model
				// matrix, so the markers follow the animated end.
				modelMatrix.m03 = worldOffEndTmp.c[0];
				modelMatrix.m13 = worldOffEndTmp.c[1];
				modelMatrix.m23 = worldOffEndTmp.c[2];
				lastDVal = LinearInterpolation.interpolate(rc.lastDVal, lastDVal, a);
				lastHemi = LinearInterpolation.interpolate(rc.lastHemi, scaleMod, a);
				lastTransparency = LinearInterpolation.interpolate(rc.lastTransparency, lastTransparency, a);
				// update renderer again as long as animation is running
				forceRefresh = rc.lastPosition.distance(worldOffEndTmp) > 0.001
						|| Math.abs(rc.lastTransparency - lastTransparency) > 0.01
						|| Math.abs(rc.lastHemi - lastHemi) > 0.01;
			} else {
				// Without a snapshot, the handle is fully transparent for this frame; the snapshot
				// saved below then lets the next frame fade in from 0.
				lastTransparency = 0;
			}
		}

		// Snapshots are only recorded in the opaque pass; the next frame blends from what is
		// stored here.
		if (opaquePass) {
			LinearHandleAnimData rc = new LinearHandleAnimData(new Vector3Df(worldOffEndTmp), time,
					lastDVal, lastHemi, lastTransparency);
			tool.setAnimDataFor(this, context, animIndex, rc);
		}

		// skip render
		if ((lastTransparency < 0.5) && lines || lastTransparency < 0.01f)
			return forceRefresh; // skip candidates that are (nearly) fully transparent

		// -----------------------------------------------
		float length = calcHandleLength(lastDVal, direction);
		// show only reach of indirect handle
		direction.mulEq(Math.abs(length) / direction.length());

		// Direction now has length |length|, so this end lies |length| from the start. Example:
		// direction length 4 and length -2 scale direction by 0.5; the sign is handled by the
		// mirror below.
		Vector3Df worldOffEnd = worldOffStartTmp.add(direction);
		final int maxDistanceUpScale = 10;
		// The marker size is 10 UI units converted to world size at each end, so both ends keep a
		// steady screen size under perspective.
		final float axisZoom = context.mapViewportToRenderScale(worldOffEnd, UIScalar.fromSWT(maxDistanceUpScale));
		final float axisZoomStart = context.mapViewportToRenderScale(worldOffStartTmp,
				UIScalar.fromSWT(maxDistanceUpScale));

		// Face culling is switched off so mirrored or rotated markers still show; the push is
		// matched by the final pop after the loop.
		final IImmutableState stateOff = context.getRenderer().setUnitOff(state, UnitOff.CULL_FACE);
		matrixStack.getMv().pushMatrix();

		matrixStack.getMv().multMatrix(modelMatrix.toArrayColumnFirst(null)); // currently in world space
		// A negative length mirrors the x axis, so both markers and the offsets point the other
		// way.
		if (length < 0)
			matrixStack.getMv().scale(-1, 1, 1);

		// supported picking algorithm
		int glPolygonModes[] = lines ? HandleUtils.LINE_POINT : HandleUtils.FILL;
		// In line mode the LINE_POINT modes are used, otherwise FILL; the markers are drawn once
		// per mode.
		for (int i = 0, be = glPolygonModes.length; i < be; i++) {
			int glPickMode = glPolygonModes[i];
			// Every mode except GL_LINE, including GL_POINT, maps to a FILL polygon mode; the
			// point size comes from the state below.
			PolygonMode mode = glPickMode == GL4.GL_LINE ? PolygonMode.LINE
					: glPickMode == GL4.GL_FILL ? PolygonMode.FILL : PolygonMode.FILL;

			final IImmutableState statePickable =
					// assures 'pick point size' to be set.
					glPickMode == GL4.GL_POINT ? context.setPointSizeShader(gl, stateOff, 3, false)
							// assures 'line thickness' to be set.
					: (glPickMode == GL4.GL_LINE ? context.setThickLinesShader(gl, stateOff, 3 * scale, false)
					// assures culling to be set.
					: context.getRenderer().setUnitOff(state, UnitOff.CULL_FACE));

			// Since blinkState is always true, the highlight reduces to canDrag && hover.
			final boolean blinkState = true;
			final IRenderer.IImmutableState stateBody = calcColor(gl, context,
					tool.canDrag() ? blinkState && hover : false, lastTransparency,
					lines ? AHandleType.HandleCol.WHITE : AHandleType.HandleCol.PARAM,
					0).iStateColor4(context.getRenderer(), statePickable);

			matrixStack.getMv().pushMatrix();
			// Example: axisZoom 0.5 and lastHemi 0.4 give a marker size m of 0.2.
			double m = axisZoom * lastHemi * scale;
			// In warning state a cylinder replaces the end marker; it is turned so its z axis
			// follows the handle and shifted by its own length of 0.7·m.
			if (hc.base.hs.hFactory.warning) {
				matrixStack.getMv().rotate(90, 0, 1, 0);
				matrixStack.getMv().translate(0, 0, -m * 0.7);
				solidCylinder(gl, context, mode, m, matrixStack, stateBody);
			} else {
				// The shift by -m keeps the sphere inside the handle end instead of centred on it.
				if (params.skin == Terminator.Sphere) {
					matrixStack.getMv().translate(-m, 0, 0);
					context.getQuadrics().drawCallSphere(gl, context, stateBody, matrixStack.getMvCurrent(null),
							matrixStack.getProjCurrent(null), mode, (float) m);
				} else if (params.skin == Terminator.Hemisphere) {
					matrixStack.getMv().translate(-m, 0, 0);
					context.getQuadrics().drawCallHemiSphere(gl, context, stateBody, matrixStack.getMvCurrent(null),
							matrixStack.getProjCurrent(null), mode, (float) m);
				} else {
					// The translate runs in the scaled frame, so the cone moves by 2.8·m and is
					// stretched 2.8 times along the handle.
					matrixStack.getMv().scale(2.8, 0.7, 0.7);
					matrixStack.getMv().translate(-m, 0, 0);
					context.getQuadrics().drawCallCone(gl, context, stateBody, matrixStack.getMvCurrent(null),
							matrixStack.getProjCurrent(null), mode, (float) m);
				}
			}
			matrixStack.getMv().popMatrix();

			// The second marker sits at the start, |length| back along x, and is turned 180° about
			// z so it faces the opposite way.
			matrixStack.getMv().pushMatrix();
			matrixStack.getMv().translate(-Math.abs(length), 0, 0);
			// Diameter candidates colour both ends with the parameter colour; the others show a
			// grey start marker.
			final IRenderer.IImmutableState stateBody2 = calcColor(gl, context,
					tool.canDrag() ? blinkState && hover : false, lastTransparency,
					lines ? AHandleType.HandleCol.WHITE
							: (hc.isDiam() ? AHandleType.HandleCol.PARAM : AHandleType.HandleCol.GREY),
					0).iStateColor4(context.getRenderer(), statePickable);
			// opposite handles
			matrixStack.getMv().rotate(180, 0, 0, 1);
			// Sphere and SingleArrow skins have only the end marker.
			if (params.skin == Terminator.Sphere ||
					params.skin == Terminator.SingleArrow) {
				// nothing to do, no second marker
			} else {
				// The start marker uses the zoom at the start point, not at the end.
				double m2 = axisZoomStart * lastHemi * scale;
				// The warning cylinder at the start appears only for DiameterArrow; other skins in
				// warning state keep a hemisphere or cone here.
				if (params.skin == Terminator.DiameterArrow && hc.base.hs.hFactory.warning) {
					matrixStack.getMv().rotate(90, 0, 1, 0);
					matrixStack.getMv().translate(0, 0, -m2 * 0.7);
					solidCylinder(gl, context, mode, m2, matrixStack, stateBody2);
				} else {
					if (params.skin == Terminator.Hemisphere) {
						// If the two hemispheres would overlap, the negative maxLen pulls this one
						// back. Example: |length| 0.3 and m 0.2 give maxLen -0.1, so the shift is
						// -m2 + 0.1.
						double maxLen = Math.abs(length) - axisZoom * 2 * lastHemi * scale;
						matrixStack.getMv().translate(-m2 - (maxLen < 0 ? maxLen : 0), 0, 0);
						context.getQuadrics().drawCallHemiSphere(gl, context, stateBody2, matrixStack.getMvCurrent(null),
								matrixStack.getProjCurrent(null), mode, (float) m2);
					} else {
						// The cone is skipped when no room is left and shortened when room is
						// short. Example: m2 0.2 and maxLen 0.28 give an x scale of 0.5 · 2.8 =
						// 1.4.
						double maxLen = Math.abs(length) - axisZoom * lastHemi * 2.8f * scale;
						if (maxLen > 0) {
							matrixStack.getMv().pushMatrix();
							if (maxLen > 2.8f * m2)
								maxLen = 2.8f * m2;
							// do not ruin the model matrix, push matrices on the stack
							matrixStack.getMv().scale(Math.min(1, maxLen / (2.8f * m2)) * 2.8, 0.7, 0.7);
							matrixStack.getMv().translate(-m2, 0, 0);
							context.getQuadrics().drawCallCone(gl, context, stateBody2, matrixStack.getMvCurrent(null),
									matrixStack.getProjCurrent(null), mode, (float) m2);
							matrixStack.getMv().popMatrix();
						}
					}
				}
			}
			matrixStack.getMv().popMatrix();
		}
		// Matches the push before the mode loop.
		matrixStack.getMv().popMatrix();

		// checks, if there is space for a thick middle line
		float r = scale * 3f * axisZoom * lastHemi * 0.5f / direction.length();
		// r is divided by the direction's length, so direction·r is a cut-back vector of
		// 1.5·axisZoom·lastHemi, scaled by the skin factor. Example: 0.5·0.4·1.5 = 0.3, and Sphere
		// gives 0.21.
		if (params.skin == Terminator.Sphere || params.skin == Terminator.SingleArrow) {
			r *= 0.7f;
		} else if (params.skin == Terminator.Hemisphere) {
			r *= 0.3f;
		}
		if (Math.abs(length) > r) {
			direction.mulEq(r);
			// The line end is pulled back from the marker; the start is only pushed forward for
			// skins with a marker at both ends.
			worldOffEnd.sub(direction, worldOffEnd);
			if (params.skin == Params.Terminator.DoubleArrow || params.skin == Params.Terminator.DiameterArrow) {
				worldOffStartTmp = worldOffStartTmp.add(direction);
			}

			// A wider line in line mode gives a larger area for picking.
			float lineWidth = lines ? 4.5f : 2.0f;
			final IImmutableState stateLine1 = context.setThickLinesShader(gl, state, lineWidth * scale, false);
			// setColor writes the colour into vboBuilderLines before its vertices are added.
			setColor(gl, context, tool.canDrag() ? hover : false, lastTransparency,
					lines ? AHandleType.HandleCol.WHITE : AHandleType.HandleCol.GREY, vboBuilderLines);
			vboBuilderLines.beginUpdate();
			// Each normal points from its vertex toward the camera, for the thick-line shader.
			vboBuilderLines.normal(camPos.c[0] - worldOffStartTmp.c[0],
					camPos.c[1] - worldOffStartTmp.c[1],
					camPos.c[2] - worldOffStartTmp.c[2]);
			vboBuilderLines.vertex(worldOffStartTmp.c[0], worldOffStartTmp.c[1], worldOffStartTmp.c[2]);
			vboBuilderLines.normal(camPos.c[0] - worldOffEnd.c[0],
					camPos.c[1] - worldOffEnd.c[1],
					camPos.c[2] - worldOffEnd.c[2]);
			vboBuilderLines.vertex(worldOffEnd.c[0], worldOffEnd.c[1], worldOffEnd.c[2]);
			// The two vertices form one segment drawn with the thick-line state.
			vboBuilderLines.endUpdateAndDraw(context, gl, stateLine1, matrixStack, 1);
		}

		final IRenderer.IImmutableState stateExt =
				calcColor(gl, context, tool.canDrag() ? hover : false, lastTransparency,
						lines ? AHandleType.HandleCol.WHITE : AHandleType.HandleCol.GREY, 0)
								.iStateColor4(context.getRenderer(), state);
		// Extension lines use the separate vboBuilderLine, so they do not disturb the middle-line
		// buffer.
		HandleUtils.drawExtensionLines(gl, context, hover, lines, forceExtensionLines, hc, scale,
				lastTransparency, tool, matrixStack, stateExt, vboBuilderLine);

		// The label shows only while a handle is being dragged.
		if (params.labels && hc.base.hs.hFactory.tool.isHandleDragging()) {
			// The label offset points from the offset end toward the base end in screen space. If
			// those coincide, the base direction is used, and the result is scaled to 30 screen
			// units.
			Vector3Df lDir = hc.base.screenEnd.sub(hc.screenOffEnd);
			float len2 = lDir.length();
			if (len2 < 1e-5) {
				lDir = hc.base.screenStart.sub(hc.base.screenEnd);
				len2 = lDir.length();
			}
			if (len2 > 1e-5)
				lDir.mulEq(30.0f / len2);
			// tick end
			worldOffEnd = context.mapToViewportLegacy(worldOffEnd);

			// measureName
			String finalValue = getFormattedNumber(hc, (double) value);
			// Indirect handles also show the drawn length, e.g. "<name> = 2.00 (3.00)".
			String measureName;
			if (hc.base.hs.indirect)
				measureName = String.format("%s = %s (%.2f)", hc.base.hs.hFactory.getRowName(), finalValue,
						(double) length);
			else
				measureName = String.format("%s = %s", hc.base.hs.hFactory.getRowName(), finalValue);

			// flip label
			HandleUtils.Align a;
			// A mostly vertical offset centres the label; otherwise the sign of x chooses right or
			// left alignment.
			if (Math.abs(lDir.c[0]) < Math.abs(lDir.c[1])) {
				a = HandleUtils.Align.CENTER;
			} else {
				if (lDir.c[0] > 0)
					a = HandleUtils.Align.RIGHT;
				else
					a = HandleUtils.Align.LEFT;
			}
			// The label sits 30 screen units from the projected end, opposite to lDir.
			HandleUtils.drawString(gl, context, worldOffEnd.sub(lDir), measureName, lastTransparency, a, matrixStack,
					state);
		}

		return forceRefresh;
	}

	/**
	 * Snapshot of one frame's interpolated state; lastHemi defaults to the normal marker size 0.4.
	 */
	public static class LinearHandleAnimData extends AnimData {
		float lastHemi = 0.4f;
		Vector3Df lastPosition = new Vector3Df();
		public float lastDVal;
		public float lastTransparency;

		public LinearHandleAnimData(Vector3Df lastPosition, long renderStartTime, float lastDVal, float lastHemi,
				float lastTransparency) {
			super(renderStartTime);
			this.lastPosition = lastPosition;
			this.lastDVal = lastDVal;
			this.lastHemi = lastHemi;
			this.lastTransparency = lastTransparency;
		}
	}

	/**
	 * Inner class so it can read the enclosing handle type's value when it computes the indirect
	 * factor.
	 */
	public class LinearHandleScope extends HandleScope {
		public float indirectFactor = 1;
		public float indirectDisplayFactor = 1;

		public LinearHandleScope(IDerivable derivable, Matrix4x4 matrix4, Vector3Df scopeScale, IShapeTreeNode node) {
			super(matrix4, scopeScale, LinearHandleType.this, node);
			// Indirect display applies only to linear handles whose reference is not Radial,
			// CylinderDiam or Sphere.
			if (hFactory.params.indirect && hFactory.params.type == Params.HandleType.Linear &&
					hFactory.params.reference != Params.Base.Radial && hFactory.params.reference != Params.Base.CylinderDiam
					&& hFactory.params.reference != Params.Base.Sphere) {
				indirectDisplayFactor = indirectFactor = findIndirectFactor(
						((Double) LinearHandleType.this.value).floatValue());
				// Example: a scope length of 3 with value 2 gives a factor of 1.5, so the handle
				// is indirect; factors within 1% of 1 count as direct.
				indirect = Math.abs(indirectDisplayFactor - 1) > 0.01f;
			}
		}

		/**
		 * This constructor leaves both factors at 1.
		 */
		public LinearHandleScope(Matrix4x4 matrix4, Vector3Df scopeScale, AHandleType handleType, IShapeTreeNode node) {
			super(matrix4, scopeScale, handleType, node);
		}

		/**
		 * Maps the origin and the unit x point through the scope-to-params transform; their
		 * distance, divided by length, is the factor. A zero length with a nonzero distance gives
		 * an infinite factor, which render handles.
		 */
		public float findIndirectFactor(float length) {
			Vector3Df origin = new Vector3Df(0, 0, 0);
			Vector3Df reference = new Vector3Df(1, 0, 0);
			Matrix4x4 orientScopeToParams = orientScopeToParams();
			orientScopeToParams.multiply4v(origin, origin);
			orientScopeToParams.multiply4v(reference, reference);
			return origin.distance(reference) / length;
		}
	}

	/**
	 * Returns dVal unchanged and ignores diff; the method is protected so a subclass can supply
	 * another length.
	 */
	protected float calcHandleLength(float dVal, Vector3Df diff) {
		return dVal;
	}

	/**
	 * Draws a cylinder of radius base1 and length 0.7·base1 along z, with a disk at each end. It
	 * moves the current matrix without pushing, so callers wrap it in push/pop as render does.
	 */
	public void solidCylinder(GL4 gl, C3DContext context, PolygonMode mode, double base1, MatricesStack matrixStack,
			IImmutableState state) {
		double lP2 = base1 * 0.7; // position end

		// level of detail of tesselation
		int lod1 = 16;
		int lod2 = 16;
		// draw cylinder
		double base2 = base1;
		context.getQuadrics().drawCallCylinder(gl, context, state, matrixStack.getMvCurrent(null),
				matrixStack.getProjCurrent(null), mode, base1, base2, lP2, lod1, lod2);
		// draw lids
		context.getQuadrics().drawCallDisk(gl, context, state, matrixStack.getMvCurrent(null),
				matrixStack.getProjCurrent(null), mode, 0, base1, lod1, lod2);
		matrixStack.getMv().translate(0, 0, lP2);
		context.getQuadrics().drawCallDisk(gl, context, state, matrixStack.getMvCurrent(null),
				matrixStack.getProjCurrent(null), mode, 0, base1, lod1, lod2);
	}

	@Override
	public Iterable<ABase> createBases(C3DContext context) {
		List<ABase> list = new ArrayList<ABase>();
		// Slip chooses between the Scope and the Screen variant of each base.
		Params.OffsetType slip = getSlip();
		// The raw cast expects every scope to be a LinearHandleScope, as createHandle produces.
		for (Iterator<LinearHandleScope> iterator = (Iterator) scopes.iterator(); iterator.hasNext();) {
			LinearHandleScope sc = iterator.next();
			switch (params.reference) {
			// Center uses index 4, Edges adds one base for each index from 0 to 3, and the default
			// uses index 0.
			case Center:
				list.add(slip == Params.OffsetType.Scope
						? new LHScope(sc, context, 4)
						: new LHScreen(sc, context, 4));
				break;
			case Edges:
				for (int i = 0; i < 4; i++)
					list.add(slip == Params.OffsetType.Scope
							? new LHScope(sc, context, i)
							: new LHScreen(sc, context, i));
				break;
			case Radial:
				list.add(slip == Params.OffsetType.Scope
						? new LHCylinderScope(sc, context)
						: new LHCylinderScreen(sc, context));
				break;
			case Sphere:
				// Sphere references ignore the slip setting.
				list.add(new LHSphere(sc, context));
				break;
			default: {
				list.add(slip == Params.OffsetType.Scope ? new LHScope(sc, context, 0) : new LHScreen(sc, context, 0));
			}
			}
		}
		return list;
	}

	@Override
	public boolean isValueValid() {
		if (row.getType() == CGABackendInfo.Type.FLOAT) {
			return true;
		}
		return false;
	}

	@Override
	public LHCandidate createCandidate(double score, LHBase base, Vector3Df worldOffStart, Vector3Df worldOffEnd,
			Vector3Df screenOffStart, Vector3Df screenOffEnd) {
		// All three createCandidate overloads share one mapping: Radial gives a cylinder
		// candidate, Sphere a sphere candidate, and every other reference a plain LHCandidate.
		switch (params.reference) {
		case Center:
			return new LHCandidate(score, base, worldOffStart, worldOffEnd, screenOffStart, screenOffEnd);
		case Edges:
			return new LHCandidate(score, base, worldOffStart, worldOffEnd, screenOffStart, screenOffEnd);
		case Radial:
			return new LHCylinderCandidate(score, base, worldOffStart, worldOffEnd, screenOffStart, screenOffEnd);
		case Sphere:
			return new LHSphereCandidate(score, base, worldOffStart, worldOffEnd, screenOffStart, screenOffEnd);
		default:
			return new LHCandidate(score, base, worldOffStart, worldOffEnd, screenOffStart, screenOffEnd);
		}
	}

	@Override
	public LHCandidate createCandidate(LHBase base, C3DContext ctx, Vector3Df worldOffStart,
			Vector3Df screenFrom, Vector3Df screenTo, float value) {
		switch (params.reference) {
		case Center:
			return new LHCandidate(base, ctx, worldOffStart, screenFrom, screenTo, value);
		case Edges:
			return new LHCandidate(base, ctx, worldOffStart, screenFrom, screenTo, value);
		case Radial:
			return new LHCylinderCandidate(base, ctx, worldOffStart, screenFrom, screenTo,
					value);
		case Sphere:
			return new LHSphereCandidate(base, ctx, worldOffStart, screenFrom, screenTo, value);
		default:
			return new LHCandidate(base, ctx, worldOffStart, screenFrom, screenTo, value);
		}
	}

	@Override
	public LHCandidate createCandidate(float score, LHBase base) {
		switch (params.reference) {
		case Center:
			return new LHCandidate(score, base);
		case Edges:
			return new LHCandidate(score, base);
		case Radial:
			return new LHCylinderCandidate(score, base);
		case Sphere:
			return new LHSphereCandidate(score, base);
		default:
			return new LHCandidate(score, base);
		}
	}

	/**
	 * With a unit, the number is multiplied by the display factor, formatted and followed by the
	 * unit text; without one it is shown as "%.2f", e.g. 2 gives "2.00".
	 */
	protected String getFormattedNumber(Candidate hc, double number) {
		String finalValue;
		AttributeWithUnit unit = hc.base.hs.hFactory.unit;
		if (unit != null) {
			finalValue = unit.getDecimalFormat().format(number * unit.getDisplayFactor()) + unit.getUnit();
		} else {
			finalValue = String.format("%.2f", number);
		}
		return finalValue;
	}

}
