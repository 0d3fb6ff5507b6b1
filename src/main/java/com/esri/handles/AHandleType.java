/*
 * Base for one parameter handle: it binds a rule attribute row to display params and the owning
 * HandleTool, keeps the scopes the handle was anchored to, and holds the current value. The tool
 * can override params: when it reports this handle below a local edit, slip becomes Inside and the
 * align direction is dropped. Subclasses supply rendering, value checks, bases and candidates. The
 * constructor colors the row and rejects the handle with an exception when isValueValid fails.
 */
package com.esri.handles;

import com.esri.handles.linear.LHBase;
import com.esri.handles.linear.LHCandidate;
import com.esri.handles.linear.LinearHandleType;
import com.esri.handles.params.Params;
import com.esri.lang.cga.ast.Annotation;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IShapeTree;
import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;
import com.procedural.cga.AttributeWithUnit;
import com.procedural.cga.CGAAttributeRow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.media.opengl.GL4;

import org.corebounce.lib3d2.C3DColor;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.buffers.C3DVboBuilder;
import org.corebounce.lib3d2.preferences.PreferenceConstants;
import org.corebounce.math.LinearInterpolation;
import org.corebounce.math.Matrix4x4;
import org.corebounce.math.Vector3Df;
import org.corebounce.rcp.ColorRegistry;

public abstract class AHandleType {
	public static final float OUTLINE_WIDTH = 3f;
	public CGAAttributeRow row;
	/**
	 * Filled by addAnchorScope, one entry per anchored shape node, each built by the subclass's
	 * createHandle.
	 */
	public List<LinearHandleType.LinearHandleScope> scopes = new ArrayList<LinearHandleType.LinearHandleScope>();
	final public Annotation.FloatRange floatRange;
	public final Annotation.EnumRange enumRange;
	public final AttributeWithUnit unit;
	public Params params;
	public HandleTool tool;
	/**
	 * Cached SWT color: set in the constructor only when params give a color, otherwise filled
	 * lazily by getColor.
	 */
	private org.eclipse.swt.graphics.Color swtColor;
	public boolean warning;

	public enum HandleCol {
		PARAM, GREY, WHITE
	};

	/**
	 * Inside replaces the configured slip whenever the tool reports this handle below a local
	 * edit.
	 */
	public Params.OffsetType getSlip() {
		if (tool.isHandleBelowLocalEdit(this)) {
			return Params.OffsetType.Inside;
		}
		return params.slip;
	}
	public Vector3Df getAlignDir() {
		if (tool.isHandleBelowLocalEdit(this)) {
			return Vector3Df.ZERO;
		}
		// Only x and y come from params; z is always 0.
		return new Vector3Df(params.alignDirX, params.alignDirY,0);
	}
	public boolean hasAlignDir() {
		if (tool.isHandleBelowLocalEdit(this)) {
			return false;
		}
		// Any nonzero component counts, e.g. alignDirX 0 and alignDirY -1 gives true.
		if (params.alignDirX != 0 || params.alignDirY != 0)
			return true;
		return false;
	}

	/**
	 * calcColor draws a locked handle in the error color regardless of the requested HandleCol.
	 */
	public boolean locked = false;

	/**
	 * Current value, refreshed from the attribute by updateValueFromAttr.
	 */
	public Object value;

	public boolean invertScope() {
		return true;
	}

	/**
	 * Used in place of any color whose three components all equal 1.
	 */
	private static final C3DColor ALMOST_WHITE = new C3DColor(254, 254, 254);

	protected void setColor(GL4 gl, C3DContext ogl, boolean hover, float alpha, HandleCol col, C3DVboBuilder vboBuilder) {
		// Same as the selFact overload with selFact 0.
		setColor(gl, ogl, hover, alpha, col, 0, vboBuilder);
	}

	protected void setColor(GL4 gl, C3DContext ogl, boolean hover, float alpha, HandleCol col, float selFact, C3DVboBuilder vboBuilder) {
		// The color is baked into the vertex buffer builder instead of being set as GL state.
		calcColor(gl, ogl, hover, alpha, col, selFact).bakeColor(vboBuilder);
	}

	/**
	 * Precedence: locked gives errorColor, then WHITE returns backgroundColor unchanged (hover,
	 * alpha and selFact are ignored), then PARAM uses the param color or wireframeSel2Color; GREY
	 * keeps wireframeColor.
	 */
	protected C3DColor calcColor(GL4 gl, C3DContext ogl, boolean hover, float alpha, HandleCol col, float selFact) {
		C3DColor c = ogl.wireframeColor;
		if (locked)
			c = ogl.errorColor;
		else if (col == HandleCol.WHITE)
			return ogl.backgroundColor;
		else if (col == HandleCol.PARAM)
			c = params.color != null ? params.color : ogl.wireframeSel2Color;
		// Exact white is swapped for ALMOST_WHITE before blending.
		if (c.getRed() == 1 && c.getGreen() == 1 && c.getBlue() == 1) {
			c = ALMOST_WHITE;
		}
		// Hover blends each component toward 1 with weight 0.4 + selFact, e.g. selFact 0.2 gives
		// weight 0.6; alpha is applied only to the result.
		if (hover) {
			return new C3DColor(LinearInterpolation.interpolate(c.getRed(), 1f, 0.4f + selFact), LinearInterpolation.interpolate(c.getGreen(), 1f, 0.4f + selFact), LinearInterpolation.interpolate(c.getBlue(), 1f, 0.4f + selFact), alpha);
		}
		// Without hover each component blends toward 0 with weight 0.1 - selFact, so selFact 0.1
		// gives weight 0 and the color stays as is.
		return new C3DColor(LinearInterpolation.interpolate(c.getRed(), 0f, 0.1f - selFact), LinearInterpolation.interpolate(c.getGreen(), 0f, 0.1f - selFact), LinearInterpolation.interpolate(c.getBlue(), 0f, 0.1f - selFact), alpha);
	}

	abstract public boolean render(GL4 gl, C3DContext ogl, Candidate candidate, boolean hover, boolean hoverActive, boolean lines, boolean forceExtensionLines, Object animData, int animIndex, boolean opaquePass, long time, MatricesStack mvpMat, final IRenderer.IImmutableState state);

	abstract public boolean isValueValid();

	public String getRowName() {
		return row.getName();
	}

	/**
	 * Leaves the range and unit finals null; row, params and tool stay unset too, so methods
	 * reading them depend on the subclass setting them.
	 */
	protected AHandleType() {
		floatRange = null;
		enumRange = null;
		unit = null;
	}

	public AHandleType(CGAAttributeRow cgaaRow, IDerivable ce, Params params, HandleTool tool) throws HandleTool.InvalidParamsException {
		this.row = cgaaRow;
		// The ranges are read once here and are final afterwards.
		this.floatRange = row.getAnnotationOrUnitOrUndefFloatRange();
		this.enumRange = row.getEnumRange();
		this.params = params;
		this.tool = tool;
		this.unit = cgaaRow.getAttributeWithUnit();
		// The row's foreground shows the param color when given, else the highlight preference
		// color.
		if (params.color != null) {
			this.swtColor = params.color.getSWTColor();
			row.setForeground(swtColor, 1);
		} else
			row.setForeground(ColorRegistry.getSWTColor(PreferenceConstants.HIGHLIGHT_COLOR), 1);
		// isValueValid runs inside this constructor, before a subclass's own field initializers
		// run, so an override can rely only on the state assigned above.
		if (!isValueValid())
			throw new HandleTool.InvalidParamsException();
	}

	public final void addAnchorScope(IDerivable ce, Matrix4x4 mat, Vector3Df scopeScale, IShapeTree.IShapeTreeNode sc) {
		// Appends the subclass-built scope; nothing is replaced or deduplicated.
		scopes.add(createHandle(ce, mat, scopeScale, sc));
	}

	abstract public LinearHandleType.LinearHandleScope createHandle(IDerivable ce, Matrix4x4 matrix, Vector3Df scopeScale, IShapeTree.IShapeTreeNode sc);

	public abstract Iterable<ABase> createBases(C3DContext ogl);

	abstract public LHCandidate createCandidate(LHBase base, C3DContext ogl, Vector3Df worldOffStart, Vector3Df screenFrom, Vector3Df screenTo, float value);

	abstract public LHCandidate createCandidate(float score, LHBase base);

	abstract public LHCandidate createCandidate(double score, LHBase base, Vector3Df worldOffStart, Vector3Df worldOffEnd, Vector3Df screenOffStart, Vector3Df screenOffEnd);

	public boolean overRideHover;

	public void updateValueFromAttr() {
		// Reads through findValue, so a pending flush or a local edit can be what gets stored
		// here, and both fields then reference the same object.
		value = findValue();
		valueFromAttrib = value;
	}

	// value as last read from the attribute, kept apart from value so that
	// later modifications of value can be detected
	public Object valueFromAttrib = null;

	/**
	 * Precedence is: a disposed editor gives 0.0, then a scheduled flush matched by row name
	 * with style, then a local edit matched by name with style when a filter is active, then the derived
	 * attribute value.
	 */
	public Object findValue() {
		// A disposed editor yields a boxed Double 0.0.
		if (tool.getEdc().isDisposed())
			return 0.0;
		// Map keys are ignored; if several entries share the name, the first in the map's
		// iteration order wins.
		for (Map.Entry<?, HandleTool.FlushParams> e : tool.sheduledFlushValues.entrySet())
			if (e.getValue().name.equals(row.getNameWithStyle()))
				return e.getValue().value;
		if (tool.hasFilterSTN()) {
			// Null means no local edit for this name, so lookup falls through to the derived
			// value.
			final Object value = tool.localEdits.getValue(row.getNameWithStyle());
			if (value != null)
				return value;
		}
		IDerivable ce = tool.getEdc().getDerivable();
		return row.getValue(ce);
	}


	public boolean isVisible(Vector3Df worldEnd, C3DContext ogl) {
		// With occlusion off the handle counts as visible without a depth test.
		if (!params.occlusion)
			return true;
		return tool.getDistance().isVisible(ogl, worldEnd);
	}

	public org.eclipse.swt.graphics.Color getColor(C3DContext ogl) {
		// The first context's color is cached, so later calls with another context return it
		// unchanged.
		if (swtColor != null)
			return swtColor;
		C3DColor col = params.color == null ? ogl.wireframeSel2Color : params.color;
		swtColor = col.getSWTColor();
		return swtColor;
	}
	public float getSSExtension() {
		// Negative outline width, i.e. -3.
		return -OUTLINE_WIDTH;
	}
}
