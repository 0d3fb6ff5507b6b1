/*
 * Provides a rotation handle for a float attribute, built on the linear handle type: the
 * constructor rejects non-float rows and picks the rotation plane from the primary axis.
 * createBases turns each scope into one or two RHScope bases, depending on the reference mode. The
 * candidate factories all return RHCandidate, which render relies on. render draws either a needle
 * skin (a line to the handle, a start line, a 10-degree-sliced arc, and a sphere with cones) or a
 * ring skin, easing between frames with RotAnimData stored through the tool. The three shared VBO
 * builders must exist through initStaticData before render draws anything.
 */
package com.esri.handles.rotate;

import com.esri.handles.ABase;
import com.esri.handles.AHandleType;
import com.esri.handles.AnimData;
import com.esri.handles.Candidate;
import com.esri.handles.HandleScope;
import com.esri.handles.HandleTool;
import com.esri.handles.HandleUtils;
import com.esri.handles.linear.LHBase;
import com.esri.handles.linear.LinearHandleType;
import com.esri.handles.params.Params;
import com.esri.lang.cga.CGABackendInfo;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IShapeTree;
import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;
import com.procedural.cga.CGAAttributeRow;

import java.util.ArrayList;
import java.util.List;

import javax.media.opengl.GL4;

import org.corebounce.lib3d2.C3DColor;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DUtilities;
import org.corebounce.lib3d2.buffers.C3DVboBuilder;
import org.corebounce.lib3d2.ui3d.UI3DAbstractAffineHandle;
import org.corebounce.math.LinearInterpolation;
import org.corebounce.math.Matrix4x4;
import org.corebounce.math.Matrix4x4f;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.hid.UIScalar;

public class RotHandleType extends LinearHandleType {
	/**
	 * Screen-space size that render converts to a world-space unit (worldScale); every sphere,
	 * cone and ring radius is a multiple of it.
	 */
	private final UIScalar ROTATE_HANDLE_SCREEN_SCALE = UIScalar.fromSWT(15);
	static final double deg2Rad = Math.PI / 180;
		
	public static final float ROT_SCREEN_SIZE = 50.0f;

	/**
	 * Shared by all instances, so render rebuilds each one on every draw. Line1 holds the
	 * centre-to-handle line, line2 the start line, and line3 goes to drawExtensionLines.
	 */
	private static C3DVboBuilder vboBuilderLine1 = null;
	private static C3DVboBuilder vboBuilderLine2 = null;
	private static C3DVboBuilder vboBuilderLine3 = null;
	
	/**
	 * Creates only the builders that are still null, so repeated calls keep the existing ones.
	 */
	public static void initStaticData() {
		if (vboBuilderLine1 == null)
			vboBuilderLine1 = new C3DVboBuilder();
		if (vboBuilderLine2 == null)
			vboBuilderLine2 = new C3DVboBuilder();
		if (vboBuilderLine3 == null)
			vboBuilderLine3 = new C3DVboBuilder();
	}
	
	/**
	 * Each field takes whatever tryDispose returns. render checks only vboBuilderLine1 before
	 * drawing.
	 */
	public static void disposeStaticData() {
		vboBuilderLine1 = (C3DVboBuilder) C3DUtilities.tryDispose(vboBuilderLine1);
		vboBuilderLine2 = (C3DVboBuilder) C3DUtilities.tryDispose(vboBuilderLine2);
		vboBuilderLine3 = (C3DVboBuilder) C3DUtilities.tryDispose(vboBuilderLine3);
	}
	
	/**
	 * The FLOAT check runs after the super constructor, so a non-float row still passes through
	 * LinearHandleType's setup before the exception is thrown.
	 */
	public RotHandleType(CGAAttributeRow row, Params params, double lineLength, HandleTool tool, IDerivable derivable)
			throws HandleTool.InvalidParamsException {
		super(row, params, lineLength, tool, derivable);
		if (row.getType() != CGABackendInfo.Type.FLOAT) {
			throw new HandleTool.InvalidParamsException();
		}
		// Every case of the switch overwrites this. Primary X gives ZY, Y gives XZ, and anything
		// else gives YX, so otherIndex ends up as the primary axis index (0, 1 or 2).
		axis = Axis.XY;
		switch (params.getPrimaryAxis()) {
		case X:
			axis = Axis.ZY;
			break;
		case Y:
			axis = Axis.XZ;
			break;
		default:
			axis = Axis.YX;
			break;			
		}
		this.value = 0.0;
	}

	/**
	 * Each constant names a pair of axes in one order. otherIndex is the index of the remaining
	 * axis (0=X, 1=Y, 2=Z), shared by both orderings of a pair.
	 */
	public enum Axis {
		YZ(0), ZY(0), XZ(1), ZX(1), XY(2), YX(2);

		public int otherIndex;
		Axis(int otherIndex) {
			this.otherIndex = otherIndex;
		}
		public int getOtherIndex() {
			return otherIndex;
		}
	}

	/**
	 * Set once in the constructor. Every RotHandleScope of this instance reads it through getAxis.
	 */
	Axis axis;

	@Override
	public LinearHandleType.LinearHandleScope createHandle(IDerivable derivable, Matrix4x4 matrix, Vector3Df scopeScale, IShapeTree.IShapeTreeNode parent) {
		return new RotHandleScope(derivable, matrix, scopeScale, parent);
	}

	@Override
	public Iterable<ABase> createBases(C3DContext context) {
		List<ABase> list = new ArrayList<>();

		// The cast assumes every scope was made by createHandle. Under Edges a scope yields two
		// bases (indices 0 and 1), under Center one base with index 2, and otherwise one base with
		// index 0.
		for (HandleScope scope_ : scopes) {
			RotHandleScope scope = (RotHandleScope) scope_;
			switch (params.reference) {
			case Edges:
				list.add(new RHScope(scope, context, 0));
				list.add(new RHScope(scope, context, 1));
				break;
			case Center:
				list.add(new RHScope(scope, context, 2));
				break;
			default:
				list.add(new RHScope(scope, context, 0));
			}
		}

		return list;
	}

	@Override
	public RHCandidate createCandidate(double score, LHBase base, Vector3Df worldOffStart, Vector3Df worldOffEnd,
			Vector3Df screenOffStart, Vector3Df screenOffEnd) {
		return new RHCandidate(score, base, worldOffStart, worldOffEnd, screenOffStart, screenOffEnd);
	}

	@Override
	public RHCandidate createCandidate(LHBase base, C3DContext context, Vector3Df worldOffStart, Vector3Df screenFrom,
			Vector3Df screenTo, float value) {
		return new RHCandidate(base, context, worldOffStart, screenFrom, screenTo, value);
	}

	@Override
	public RHCandidate createCandidate(float score, LHBase base) {
		return new RHCandidate(score, base);
	}

	@Override
	public boolean invertScope() {
		return false;
	}

	/**
	 * Applies the same FLOAT test that the constructor enforces.
	 */
	@Override
	public boolean isValueValid() {
		if (row.getType() == CGABackendInfo.Type.FLOAT)
			return true;
		return false;
	}

	/**
	 * Returns true while the animation has not yet converged, so the caller knows another frame is
	 * wanted. dval is treated as degrees throughout.
	 */
	@Override
	public boolean render(GL4 gl, C3DContext context, Candidate candidate, boolean hover,
			boolean hoverActive, boolean lines, boolean forceExtensionLines, Object animData, int animIndex,
			boolean opaquePass, long time, MatricesStack matricesStack, IRenderer.IImmutableState state) {
		if (RotHandleType.vboBuilderLine1 == null)
			return false;
		boolean interpolating = false;
		RHCandidate theCandidate = (RHCandidate) candidate;

		float finalTransparency = theCandidate.transparency;
		// The Ring skin sits at the start matrix and the other skins at the handle matrix. The
		// copy lets the animation overwrite the translation without touching the candidate's
		// matrices.
		Matrix4x4 matrix = new Matrix4x4(params.skin != Params.Terminator.Ring ? theCandidate.handleMat
				: theCandidate.startMatrix);
		// Column 3 holds the translation, that is, the handle position.
		Vector3Df handlePos = matrix.getCol3(3);
		Vector3Df interpPos = new Vector3Df(handlePos);

		float dval = ((Double) value).floatValue();
		// Fully highlighted when hovered with hover active, or during any drag.
		float hoverTrans = (hover && hoverActive) || tool.isHandleDragging() ? 1.0f : 0.0f;

		// While dragging, the current values are drawn directly and the candidate's transparency
		// is kept.
		if (!tool.isHandleDragging()) {
			// check for animation also leave dval alone if handle is
			// being dragged
			if (animData instanceof RotAnimData) {
				RotAnimData rotAnimData = (RotAnimData) animData;
				// The factor moves from the previous frame's values toward the current ones. For
				// example, lastDVal 30, dval 90 and factor 0.5 give 60.
				float factor = rotAnimData.findFactor(time);
				LinearInterpolation.interpolate(rotAnimData.lastPosition, interpPos, factor, interpPos);
				matrix.m03 = interpPos.c[0];
				matrix.m13 = interpPos.c[1];
				matrix.m23 = interpPos.c[2];
				dval = LinearInterpolation.interpolate(rotAnimData.lastDVal, dval, factor);
				hoverTrans = LinearInterpolation.interpolate(rotAnimData.lastHoverTrans, hoverTrans, factor);
				finalTransparency = LinearInterpolation.interpolate(rotAnimData.lastTransparency, finalTransparency,
						factor);

				// ask for update if original position and destination
				// position
				// have not met yet
				interpolating = rotAnimData.lastPosition.distance(interpPos) > 0.001
						|| Math.abs(rotAnimData.lastTransparency - finalTransparency) > 0.01
						|| Math.abs(rotAnimData.lastHoverTrans - hoverTrans) > 0.01;

			} else {
				// With no earlier animation data the handle is fully transparent, so the check
				// below returns early. The data stored next lets later frames fade in from 0.
				finalTransparency = 0.0f;
			}
		}

		// Only the opaque pass records the values, which become the "last" values the next frame
		// interpolates from.
		if (opaquePass) {
			tool.setAnimDataFor(this, context, animIndex,
					new RotAnimData(new Vector3Df(interpPos), time, dval, finalTransparency, hoverTrans));
		}

		// don't render if animation is showing a lines-pass handle that
		// is not supposed to be but still shows because of fade
		if ((finalTransparency < 0.5 && lines) || finalTransparency < 0.01f)
			return interpolating;

		// calculate width factor
		float worldScale = context.mapViewportToRenderScale(theCandidate.worldOffStart, ROTATE_HANDLE_SCREEN_SCALE);
		float lineLen = theCandidate.handleLengthWorld;

		// Needle skin. stateLines is declared here, and both the line draws and the arc below
		// reuse it.
		if (params.skin != Params.Terminator.Ring) {

			IRenderer.IImmutableState stateLines;
			// draw the line, from center to handle pos
			{
				final float lineWidth = 1.0f;
				// Black, at half opacity unless hovered.
				stateLines = context.setThickLinesShader(gl,
						context.getRenderer().setColor(state, 0.0f, 0.0f, 0.0f,
								hover ? finalTransparency : finalTransparency * 0.5f),
						lineWidth, false);
				{
					C3DVboBuilder vboB = vboBuilderLine1;

					vboB.beginUpdate();

					vboB.color(.0f, .0f, .0f, hover ? finalTransparency : finalTransparency * 0.5f);
					vboB.vertex(handlePos.x(), handlePos.y(), handlePos.z());

					// With Fade extension lines the far end gets alpha 0, so the line fades toward
					// the start point.
					vboB.color(.0f, .0f, .0f,
							params.extensionLines == Params.ExtensionLineType.Fade ? 0.0f : hover ? finalTransparency : finalTransparency * 0.5f);
					vboB.vertex(theCandidate.worldOffStart.x(), theCandidate.worldOffStart.y(),
							theCandidate.worldOffStart.z());

					vboB.endUpdateAndDraw(context, gl, stateLines, matricesStack, GL4.GL_LINES);
				}
			}

			// The start line is drawn in the start matrix's frame, along local y from the origin
			// to lineLen.
			matricesStack.getMv().pushMatrix();
			matricesStack.getMv().multMatrix(theCandidate.startMatrix.toArrayColumnFirst(null));
			{
				// draw the start line
				C3DVboBuilder vboB = vboBuilderLine2;

				vboB.beginUpdate();
				vboB.color(.0f, .0f, .0f,
						params.extensionLines == Params.ExtensionLineType.Fade ? 0.0f : hover ? finalTransparency : finalTransparency * 0.5f);
				vboB.vertex(0.0f, 0.0f, 0.0f);
				vboB.color(.0f, .0f, .0f, hover ? finalTransparency : finalTransparency * 0.5f);
				vboB.vertex(0.0f, lineLen, 0.0f);
				{
					vboB.endUpdateAndDraw(context, gl, stateLines, matricesStack, GL4.GL_LINES);
				}

				{
					matricesStack.getMv().pushMatrix();
					matricesStack.getMv().rotate(-90, 0.0f, 1.0f, 0.0f);

					// arc over the current angle, one slice per 10 degrees
					final int degreesPerSlice = 10;
					// The int casts truncate toward zero. dval 47 gives 4 slices and a 40-degree
					// sweep, and dval -35 gives 3 slices and -30. Any |dval| below 20 gives at
					// most 1 slice, so no arc is drawn.
					int slices = (int) Math.abs(dval / degreesPerSlice);
					int sweepAngle = (int) (dval / degreesPerSlice) * degreesPerSlice;
					if (slices > 1) {
						// The band spans lineLen ± worldScale·(0.2 + 0.3·hoverTrans), so it is
						// ±0.2 worldScale at rest and ±0.5 when highlighted.
						context.getQuadrics().drawCallPartialDisk(gl, context, stateLines, 
								matricesStack.getMvCurrent(null), matricesStack.getProjCurrent(null),
								IRenderer.PolygonMode.LINE,
								lineLen - worldScale * (hoverTrans * 0.3 + 0.2),
								lineLen + worldScale * (hoverTrans * 0.3 + 0.2), slices, 1, 0.0, sweepAngle);
					}
					matricesStack.getMv().popMatrix();
				}
			}
			matricesStack.getMv().popMatrix();
		}

		// The Ring skin is drawn at 66% of the final opacity.
		float colorTransp = finalTransparency * (params.skin == Params.Terminator.Ring ? 0.66f : 1.0f);

		
		// Uses the highlight colour only when the tool can drag and the handle is hovered. The
		// lines pass uses white, and other passes use the parameter colour.
		IRenderer.IImmutableState stateColor = calcColor(gl, context, tool.canDrag()&&hover,
				colorTransp, lines ? AHandleType.HandleCol.WHITE : AHandleType.HandleCol.PARAM, 0.0f)
				.iStateColor4(context.getRenderer(), state);

		// Lines-pass handles are drawn as outline and points, all others as filled shapes. Any mode
		// not matched below falls back to POINT.
		int faceMode[] = lines ? HandleUtils.LINE_POINT : HandleUtils.FILL;
		for (int mode : faceMode) {
			IRenderer.PolygonMode polygonMode = IRenderer.PolygonMode.POINT;
			if (mode == GL4.GL_LINE)
				polygonMode = IRenderer.PolygonMode.LINE;
			else if (mode == GL4.GL_FILL)
				polygonMode = IRenderer.PolygonMode.FILL;
			matricesStack.getMv().pushMatrix();
			IRenderer.IImmutableState stateMode = stateColor;
			// Point mode gets 3-pixel points and line mode 3-pixel lines. Fill mode keeps
			// stateColor unchanged.
			if (mode == GL4.GL_POINT) {
				stateMode = context.setPointSizeShader(gl, stateColor, 3.0f, false);
			} else if (mode == GL4.GL_LINE) {
				stateMode = context.setThickLinesShader(gl, stateColor, 3.0f, false);
			}
			// At rest the sphere radius is 0.4 and the arrow radius 0.2 times worldScale. Fully
			// highlighted, they become 0.55 and 0.4.
			float sphereRadius = worldScale * (0.4f + (hoverTrans * 0.15f));
			{

				float arrowRadius = worldScale * (0.2f + (hoverTrans * 0.2f));

				if (params.skin != Params.Terminator.Ring) {

					// matrix already carries the interpolated translation from the animation step.
					matricesStack.getMv().multMatrix(new Matrix4x4f(matrix).toArrayColumnFirst(null));
					context.getQuadrics().drawCallSphere(gl, context, stateMode, 
							matricesStack.getMvCurrent(null), matricesStack.getProjCurrent(null), polygonMode,
							sphereRadius);
					// With no warning both cones are drawn. With a warning, only this one is drawn
					// when warningStartNotEnd is false, and only the second when it is true.
					if (!theCandidate.base.hs.hFactory.warning || !theCandidate.warningStartNotEnd) { 
						matricesStack.getMv().pushMatrix();
						matricesStack.getMv().rotate(14.0f, 1.0f, 0.0f, 0.0f);
						// Places the cone base just outside the sphere, pushed out by another 0.5
						// worldScale when highlighted. A top radius of 0 makes the cylinder a cone
						// 4·arrowRadius long, always filled, and the disk caps its base in the
						// current mode.
						matricesStack.getMv().translate(0.0f, 0.0f,
								sphereRadius + worldScale * (-0.0f + (hoverTrans * 0.5f)));
						context.getQuadrics().drawCallCylinder(gl, context, stateMode, 
								matricesStack.getMvCurrent(null), matricesStack.getProjCurrent(null), IRenderer.PolygonMode.FILL,
								arrowRadius, 0, 4.0f * arrowRadius, 16, 1);

						context.getQuadrics().drawCallDisk(gl, context, stateMode, 
								matricesStack.getMvCurrent(null), matricesStack.getProjCurrent(null), polygonMode, 0,
								arrowRadius, 16, 1);
						matricesStack.getMv().popMatrix();
					}
					if (!theCandidate.base.hs.hFactory.warning || theCandidate.warningStartNotEnd) {
						matricesStack.getMv().pushMatrix();
						// Tilts the second cone 208 degrees away from the first one's 14, so it
						// points roughly the opposite way.
						matricesStack.getMv().rotate(-194.0f, 1.0f, 0.0f, 0.0f);
						matricesStack.getMv().translate(0.0f, 0.0f,
								sphereRadius + worldScale * (-0.0f + (hoverTrans * 0.5f)));
						context.getQuadrics().drawCallCylinder(gl, context, stateMode, 
								matricesStack.getMvCurrent(null), matricesStack.getProjCurrent(null),
								IRenderer.PolygonMode.FILL, arrowRadius, 0, 4.0f * arrowRadius, 16, 1);

						context.getQuadrics().drawCallDisk(gl, context, stateMode, 
								matricesStack.getMvCurrent(null), matricesStack.getProjCurrent(null), polygonMode, 0,
								arrowRadius, 16, 1);
						matricesStack.getMv().popMatrix();
					}
				} else {
					// ring Skin
					matricesStack.getMv().pushMatrix();
					matricesStack.getMv().multMatrix(new Matrix4x4f(matrix).toArrayColumnFirst(null));
					{
						matricesStack.getMv().rotate(-90, 0.0f, 1.0f, 0.0f);

						final int arcSteps = 36;
						// During a drag the ring covers only the candidate's relative min/max
						// angles. Otherwise, or when those angles are null, it covers the full
						// 0–360.
						double[] relativeAngles = (tool.isHandleDragging()) ? theCandidate.getRelativeMinMaxAngles() : null;
						if (relativeAngles == null)
							relativeAngles = new double[] { 0.0f, 360.0f };
						context.getQuadrics().drawCallPartialDisk(gl, context, stateMode, 
								matricesStack.getMvCurrent(null), matricesStack.getProjCurrent(null), polygonMode,
								lineLen - worldScale * ((hoverTrans * 0.3) + 0.2),
								lineLen + worldScale * ((hoverTrans * 0.3) + 0.2), arcSteps, 1,
								relativeAngles[0], relativeAngles[1]);
						// The border goes only on the filled pass, so a lines-pass handle, drawn in
						// line and point modes, gets no extra outline. It starts at dval and
						// sweeps 360.
						if (mode == GL4.GL_FILL) {
							// A 1-pixel outline whose colour is offset by -0.4 through calcColor's
							// last argument.
							IRenderer.IImmutableState stateBorder = context.setThickLinesShader(gl, stateMode, 1.0f,
									false);
							stateBorder = calcColor(gl, context, tool.canDrag()&&hover,
									colorTransp, lines ? AHandleType.HandleCol.WHITE : AHandleType.HandleCol.PARAM,
									-0.4f).iStateColor4(context.getRenderer(), stateBorder);
							context.getQuadrics().drawCallPartialDisk(gl, context, stateBorder, 
									matricesStack.getMvCurrent(null), matricesStack.getProjCurrent(null),
									IRenderer.PolygonMode.LINE, lineLen - worldScale * ((hoverTrans * 0.3) + 0.2),
									lineLen + worldScale * ((hoverTrans * 0.3) + 0.2), arcSteps, 1, dval,
									360.0f);
						}
					}
					matricesStack.getMv().popMatrix();
				}
			}
			matricesStack.getMv().popMatrix();
		}

		// Black state for the extension lines. It fades with finalTransparency and takes the flag
		// !hover.
		IRenderer.IImmutableState bfState = UI3DAbstractAffineHandle.calcColor(context.getRenderer(), C3DColor.BLACK, finalTransparency, false, false, !hover, stateColor);

		HandleUtils.drawExtensionLines(gl, context, hover, lines, forceExtensionLines, theCandidate, 1.0f, finalTransparency,
				tool, matricesStack, bfState, vboBuilderLine3);
		
		// Labels show only during a drag and never on the lines pass.
		if (params.labels && theCandidate.base.hs.hFactory.tool.isHandleDragging()) {
			if (!lines) {
				// The label reads "<row name> = <formatted angle>".
				String dvalStr = getFormattedNumber(theCandidate, dval);
				String str = String.format("%s = %s", theCandidate.base.hs.hFactory.getRowName(), dvalStr);
				int labelWidth = HandleUtils.stringWidth(context, str);
				
				// screen offset of the label from the start point
				Vector3Df labelPos = theCandidate.screenHandle.sub(theCandidate.screenOffStart);
				
				float labelDist = labelPos.length();				
				// Pushes the label out to 1.5 times its offset, plus half its width weighted by
				// how horizontal the offset is (labelWidth/2 is integer division). For example,
				// offset (30,40) with width 100 gives 1.5 + 50·10/2500 = 1.7, so the offset
				// becomes (51,68).
				labelPos.mulEq(1.5f + ((labelWidth/2) * (labelDist - Math.abs(labelPos.c[1])) / (labelDist * labelDist)));
				// Converts the offset back to an absolute screen position.
				labelPos.add(theCandidate.screenOffStart, labelPos);
				HandleUtils.drawString(gl, context, labelPos, str, hoverTrans,
						HandleUtils.Align.CENTER, matricesStack, stateColor);
			}
		}

		return interpolating;
	}

	@Override
	public float getSSExtension() {
		return 0;
	}
	
	/**
	 * An inner class, so each scope reports the axis of the handle type that created it.
	 */
	public class RotHandleScope extends LinearHandleScope {
		RotHandleScope(IDerivable derivable, Matrix4x4 matrix, Vector3Df scopeScale, IShapeTree.IShapeTreeNode parent) {
			super(matrix, scopeScale, RotHandleType.this, parent);
		}

		public Axis getAxis() {
			return axis;
		}
	};

	/**
	 * Snapshot of what was drawn in one frame. The time passed to AnimData is what findFactor
	 * measures from on the next frame.
	 */
	private class RotAnimData extends AnimData {
		public Vector3Df lastPosition;
		public float lastTransparency;
		public float lastDVal;
		public float lastHoverTrans;

		public RotAnimData(Vector3Df position, long time, float dVal, float trans, float hoverTrans) {
			super(time);
			this.lastDVal = dVal;
			this.lastPosition = position;
			this.lastTransparency = trans;
			this.lastHoverTrans = hoverTrans;
		}
	}
}
