/*
 * Provides an on-screen toggle handle for boolean rule attributes. createBases makes one base per
 * scope for each reference point, choosing the screen or scope variant by the slip type.
 * createCandidate builds a cylinder candidate for a Radial reference and a plain one otherwise.
 * render draws a framed box whose inner bar shifts with the value, plus extension lines and a
 * label. In perspective views, while no handle is dragging, render eases position, transparency
 * and hover factor from the BooleanAnimData the tool kept from the previous frame. Three static
 * vertex builders are shared by every instance and are managed through initStaticData and
 * disposeStaticData.
 */
package com.esri.handles.toggle;

import com.esri.handles.ABase;
import com.esri.handles.AHandleType;
import com.esri.handles.AnimData;
import com.esri.handles.Candidate;
import com.esri.handles.ExtensionLine;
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

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DUtilities;
import org.corebounce.lib3d2.buffers.C3DVboBuilder;
import org.corebounce.math.LinearInterpolation;
import org.corebounce.math.Matrix4x4;
import org.corebounce.math.Vector2Df;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.hid.UIScalar;

public class BooleanHandleType extends LinearHandleType {

	/**
	 * Shared by all instances, so each constructor call resets their normal and every draw
	 * rebuilds their vertices from scratch.
	 */
	private static C3DVboBuilder vboBuilderRect = new C3DVboBuilder(), vboBuilderLine = new C3DVboBuilder(),vboBuilderFrame = new C3DVboBuilder();
	/**
	 * Base size of the handle; render multiplies its GL value into the frame, border, bar and
	 * offset sizes.
	 */
	private final UIScalar BOOLEAN_HANDLE_SCREEN_SCALE=UIScalar.fromSWT(15);

	/**
	 * Creates only the builders that are null, so builders already present are kept and calling
	 * this twice is harmless.
	 */
	static public void initStaticData() {
		if(vboBuilderRect==null)vboBuilderRect = new C3DVboBuilder();
		if(vboBuilderLine==null)vboBuilderLine = new C3DVboBuilder();	
		if(vboBuilderFrame==null)vboBuilderFrame = new C3DVboBuilder();
	}

	/**
	 * Each builder is replaced by whatever tryDispose returns; render draws nothing while the rect
	 * builder is null.
	 */
	static public void disposeStaticData() {
		// we must dispose these
		vboBuilderRect = (C3DVboBuilder) C3DUtilities.tryDispose(vboBuilderRect);
		vboBuilderLine = (C3DVboBuilder) C3DUtilities.tryDispose(vboBuilderLine);	
		vboBuilderFrame = (C3DVboBuilder) C3DUtilities.tryDispose(vboBuilderFrame);
	}
	
	
	/**
	 * Each scope is an inner BooleanHandleScope, so it keeps a reference to this handle type.
	 */
	@Override
	public LinearHandleScope createHandle(IDerivable d, Matrix4x4 matrix, Vector3Df scopeScale, IShapeTree.IShapeTreeNode shapeTreeNode) {
		return new BooleanHandleScope(d, matrix, scopeScale, shapeTreeNode);
	}
	
	public BooleanHandleType(CGAAttributeRow row, Params params, double lineLength,HandleTool tool, IDerivable d) throws HandleTool.InvalidParamsException{		
		super(row, params, lineLength,tool, d);
		// Starts false; render casts value to Boolean, so value must hold a Boolean whenever the
		// handle is drawn.
		value = false;
		
		vboBuilderRect.normal(0, 0,-1);
		vboBuilderFrame.normal(0, 0,-1);
		vboBuilderLine.normal(0, 0, -1);
	}
	
	public class BooleanHandleScope extends LinearHandleScope{		
		public BooleanHandleScope(IDerivable d, Matrix4x4 matrix, Vector3Df scopeScale, IShapeTree.IShapeTreeNode shapeTreeNode) {
			super(matrix, scopeScale, BooleanHandleType.this, shapeTreeNode);	
		}		
	}
	
	/**
	 * Builds a column-major matrix whose first three columns are the third, second and first rows
	 * of the model-view rotation part, with the translation dropped and replaced by eye.
	 */
	static double[] lookAt(Vector3Df eye, C3DContext  context) {
		// get the model-view matrix
		double m[]=context.getMVMatrix();			
		// get translation and rotation only
		double m1[] = new double[16];
		m1[ 0] = m[ 2];	m1[ 1] = m[ 6]; m1[ 2] = m[10]; m1[ 3] = 0;
		m1[ 4] = m[ 1]; m1[ 5] = m[ 5]; m1[ 6] = m[ 9]; m1[ 7] = 0;
		m1[ 8] = m[ 0]; m1[ 9] = m[ 4]; m1[10] = m[ 8]; m1[11] = 0;
		m1[12] = eye.c[0]; m1[13] = eye.c[1]; m1[14] = eye.c[2]; m1[15] = 1;		
		return m1;
	}

	/**
	 * Origin gives base index 0 and Center gives index 8 per scope, Edges gives one base for each
	 * of the BHUtils.DIRECTIONS indices, and Radial gives one cylinder base; any other reference
	 * adds nothing for that scope.
	 */
	@Override
	public Iterable<ABase> createBases(C3DContext  context) {
		List<ABase> res = new ArrayList<ABase>();
		
		Params.OffsetType slip = getSlip();
		
		for(LinearHandleScope s : scopes)	{ 
			switch(params.reference) {
			case Origin:
				res.add(slip==Params.OffsetType.Screen ? new BHScreen(s, context, 0) : new BHScope(s, context, 0));
				break;			
			case Edges:
				for(int i=0; i<BHUtils.DIRECTIONS; i++)
					res.add(slip==Params.OffsetType.Screen ? new BHScreen(s, context, i) : new BHScope(s, context, i));
				break;			
			case Center:
				res.add(slip==Params.OffsetType.Screen ? new BHScreen(s, context, 8) : new BHScope(s, context, 8));
				break;
			case Radial:			
				res.add(slip==Params.OffsetType.Screen ? new BHCylinderScreen(s, context) : new BHCylinderScope(s, context));			
				break;
			}
		}
		return res;
	}

	/**
	 * Each createCandidate overload uses the same rule: a Radial reference yields a cylinder
	 * candidate and every other reference yields a plain BHCandidate.
	 */
	@Override
	public BHCandidate createCandidate(double score, LHBase base, Vector3Df worldOffStart, Vector3Df worldOffEnd, Vector3Df screenOffStart, Vector3Df screenOffEnd) {
		switch(params.reference) {
		case Radial:
			return new BHCylinderCandidate(score,base, worldOffStart, worldOffEnd, screenOffStart, screenOffEnd);
		}
		return new BHCandidate(score, base, worldOffStart, worldOffEnd, screenOffStart, screenOffEnd);		
	}

	@Override
	public BHCandidate createCandidate(LHBase base, C3DContext context, Vector3Df worldOffStart, Vector3Df screenFrom, Vector3Df screenTo, float value) {
		switch(params.reference) {
		case Radial:
			return new BHCylinderCandidate(base, context, worldOffStart, screenFrom,screenTo,value);
		}
		return new BHCandidate(base, context, worldOffStart, screenFrom,screenTo,value);
	}

	@Override
	public BHCandidate createCandidate(float score, LHBase base) {
		switch(params.reference) {
		case Radial:
			return new BHCylinderCandidate(score, base);
		}
		return new BHCandidate(score, base);
	}

	/**
	 * Only a BOOL attribute row is a valid value for this handle.
	 */
	@Override
	public boolean isValueValid() {
		if (row.getType() == CGABackendInfo.Type.BOOL)
		    	return true;			
		return false;	
	}


	/**
	 * Returns whether the eased state is still changing, and returns false without drawing while
	 * the rect builder is null.
	 */
	@Override
	public boolean render(GL4 gl, C3DContext  context, Candidate candidate, boolean hover, boolean hoverActive, boolean lines, boolean forceExtensionLines, Object animData, int animIndex, boolean opaquePass, long time, MatricesStack matricesStack, IRenderer.IImmutableState state) {
		if(vboBuilderRect==null)return false;

		// A factor of 0.5 puts the handle at the midpoint of the offset line, while Radial uses
		// factor 0.
		Vector3Df pos = LinearInterpolation.interpolate(candidate.worldOffEnd, candidate.worldOffStart, params.reference==Params.Base.Radial ? 0 : 0.5f, null);

		// hoverTrans is 1 only with hover and hoverActive. It enlarges the frame and rectangle and
		// fades in the label.
		float trans = candidate.transparency, hoverTrans = (hover && hoverActive) ? 1 : 0;
		boolean interpolating = false;
		
		// Easing applies only to perspective cameras while no handle is dragging, so orthographic
		// views and drags show the plain candidate state.
		if (context.getCamera().perspective && !tool.isHandleDragging()) {
			if (animData instanceof BooleanAnimData) {
			    BooleanAnimData previousAnimData = (BooleanAnimData) animData;
				float easeInPerc = previousAnimData.findFactor(time);
				LinearInterpolation.interpolate(previousAnimData.lastPosition, pos, easeInPerc, pos);
				trans = LinearInterpolation.interpolate(previousAnimData.lastTransparency, trans, easeInPerc);
				hoverTrans = LinearInterpolation.interpolate(previousAnimData.lastHoverTrans, hoverTrans, easeInPerc);
				// The state counts as still changing while position differs from the last one by
				// more than 0.001, or transparency or hover by more than 0.01.
				interpolating = previousAnimData.lastPosition.distance(pos) > 0.001 || Math.abs(previousAnimData.lastTransparency - trans) > 0.01 || Math.abs(previousAnimData.lastHoverTrans - hoverTrans) > 0.01;				
			} else {
			    // With no earlier anim data the handle starts fully transparent at the base's
			    // world start, so the following frames ease it in from there.
			    trans = 0;
			    pos = new Vector3Df(candidate.base.worldStart);
			}
		}

		// Only the opaque pass stores the eased state that the next frame eases from, so other
		// passes of the same frame do not overwrite it.
		if(opaquePass) tool.setAnimDataFor(this, context, animIndex, new BooleanAnimData(time, new Vector3Df(pos), trans, hoverTrans));

		// Nearly invisible handles, and lines-pass ones under half opacity, are not drawn.
		// interpolating is still returned.
		if((trans < 0.5 && lines) || trans < 0.01f) return interpolating;
		
		// Both matrices are pushed and later popped, which leaves the caller's projection and
		// model-view unchanged for the extension lines drawn afterwards.
		matricesStack.getProj().pushMatrix();
		state = context.getRenderer().setBlendOn(state, IRenderer.BlendFunc.SRC_ALPHA, IRenderer.BlendFunc.ONE_MINUS_SRC_ALPHA);	
		//ortho projection for 2D	  
		matricesStack.getProj().loadIdentity();		
		Vector2Df viewportSize = context.getSize().getGL();		
		// Left is the viewport width and right is 0; the translate in the loop uses width minus
		// screen x, which pairs with this projection to place the handle.
		matricesStack.getProj().ortho(viewportSize.x(), 0, 0, viewportSize.y(), -1, 1);
		matricesStack.getMv().pushMatrix();
		matricesStack.getMv().loadIdentity();

		// In the lines pass all three builders get white, and otherwise the parameter colour.
		setColor(gl, context, hover, trans, lines ? AHandleType.HandleCol.WHITE : AHandleType.HandleCol.PARAM, vboBuilderRect);
		setColor(gl, context, hover, trans, lines ? AHandleType.HandleCol.WHITE : AHandleType.HandleCol.PARAM, vboBuilderFrame);
		setColor(gl, context, hover, trans, lines ? AHandleType.HandleCol.WHITE : AHandleType.HandleCol.PARAM, vboBuilderLine);
						
		Vector3Df spos = context.mapToViewportLegacy(pos);		
		
		// Lines-pass handles are drawn as outlines with 3-wide lines and points; others are filled.
		for(int mode : lines ? HandleUtils.LINE_POINT : HandleUtils.FILL) {
			// Points get a 3-pixel point shader and lines a 3-wide line shader, while filled mode
			// keeps the incoming state.
			IRenderer.IImmutableState modeState = mode == GL4.GL_POINT ? context.setPointSizeShader(gl, state, 3, false) : mode == GL4.GL_LINE ? context.setThickLinesShader(gl, state, 3, false) : state;
			
			// Pushed per mode and popped after the bar is drawn, so each mode translates again
			// from identity.
			matricesStack.getMv().pushMatrix();
			matricesStack.getMv().translate(viewportSize.x()-spos.c[0], viewportSize.y()-spos.c[1], spos.c[2]);
		
			float scale = BOOLEAN_HANDLE_SCREEN_SCALE.getGL();
				
			// The frame grows from 1.5 to 2.4 times scale while hovered, and its border from 0.3
			// to 0.5. At a GL scale of 15, the frame is 22.5 wide, or 36 while hovered.
			drawFrame(context, gl, scale*(1.5f+hoverTrans*0.9f), scale*(1.5f+hoverTrans*0.9f), scale*(0.3f+hoverTrans*0.2f), matricesStack, modeState, vboBuilderFrame, mode==GL4.GL_LINE);				

			//inner rect with a trans
			float trans_rect_offs = scale*(0.2f+0*hoverTrans);
			
			// The bar sits 0.2 times scale from the frame centre, on the opposite side when the
			// value is true; at a GL scale of 15 that is plus or minus 3.
			if(((Boolean)value))
				trans_rect_offs = -trans_rect_offs; 

			matricesStack.getMv().translate(0, trans_rect_offs, 0);

			// The bar is 0.6 by 0.3 times scale, growing to 1.0 by 0.6 while hovered; at a GL
			// scale of 15 that is 9 by 4.5, or 15 by 9.
			drawRect(context, gl, scale*(0.6f+hoverTrans*0.4f), scale*(0.3f+hoverTrans*0.3f), matricesStack, modeState, vboBuilderRect, mode==GL4.GL_LINE);

			matricesStack.getMv().popMatrix();
		}
	
		matricesStack.getMv().popMatrix();
		matricesStack.getProj().popMatrix();

		drawExtensionLines(gl, context, hover, hoverTrans, trans, candidate.extensionLines, matricesStack, state, vboBuilderLine);

		// The label shows only while a handle is dragging. It is raised by 50*hoverTrans pixels, so it
		// appears as hoverTrans grows.
		if(params.labels && candidate.base.hs.hFactory.tool.isHandleDragging()){			
			Vector3Df pos3 = context.mapToViewportLegacy(pos);
			Vector3Df offsetSpos = new Vector3Df(0, 50 * hoverTrans, 0);			
			pos3.add(offsetSpos,pos3);
			HandleUtils.drawString( gl,  context,  pos3,
					String.format("%s = %s", candidate.base.hs.hFactory.getRowName(), value.toString()),
					hoverTrans, HandleUtils.Align.CENTER, matricesStack, state);
		}
		
		return interpolating;
	}
	
	/**
	 * Draws each non-null line as a single segment that is shortened at its flagged ends and
	 * coloured black, with alpha taken from transparency.
	 */
	protected void drawExtensionLines(GL4 gl, C3DContext context, boolean hover, float hoverTrans, float transparency, List<ExtensionLine> extensionLines, MatricesStack matricesStack, IRenderer.IImmutableState state, C3DVboBuilder vboBuilderLine) {
		// Lines are written into the far end of the depth range, so other geometry in the nearer
		// range is drawn in front of them; the range is restored to 0 to 1 at the end.
		gl.glDepthRange(0.9, 1);
		state = context.setThickLinesShader(gl, state, 0.5f, false);

		for(ExtensionLine el : extensionLines) {
			if(el == null)continue;
			
			Vector3Df win0 = new Vector3Df(el.start);
			Vector3Df win1 = new Vector3Df(el.end);
						
			Vector3Df dirScaled = win1.sub(win0);
			float length = dirScaled.length();
			
			// The start is pulled in by a screen radius of 24.5 pixels, plus 6 while hovered, so
			// the line stops at the handle. The end is pulled in by 7.5 pixels.
			if(el.startIsStart) {
				// The pixel radius is converted to render units at win0 before it is subtracted
				// from the length.
				float radius = context.mapViewportToRenderScale(win0, 24+0.5f+hoverTrans * 6);
				//This extension line must stop from start!
				length -= radius;
			
								
				//top
				dirScaled.mulEq(radius / dirScaled.length());
				// dirScaled now has length radius; the end step rescales it by its current length,
				// so it still gets exactly its own radius.
				win0.add(dirScaled, win0);
			}
								
			if(el.endIsEnd) {
				float radius = context.mapViewportToRenderScale(win0, 7.5f);
				//This extension line must stop from end!
				length -= radius;
			
								
				//bottom
				dirScaled.mulEq(radius / dirScaled.length());		
				win1.sub(dirScaled, win1);				
			}
			
			// If the two pull-ins together reach or pass the line's length, that line is skipped.
			if(length > 0) {				
				
				vboBuilderLine.beginUpdate();
				// A faded line is fully transparent at its end vertex. Lines are half opacity
				// unless the hover flag is set.
				vboBuilderLine.color(0, 0, 0, el.fade ? 0 : hover ? transparency : transparency * 0.5f);
				vboBuilderLine.vertex(win1.x(), win1.y(), win1.z());
				vboBuilderLine.color(0, 0, 0, hover ? 1.0f * transparency : 0.5f * transparency);
				vboBuilderLine.vertex(win0.x(), win0.y(), win0.z());
				vboBuilderLine.endUpdateAndDraw(context, gl, state, matricesStack, GL4.GL_LINES);		
			}
		}
		gl.glDepthRange(0, 1);
	}

	@Override
	public float getSSExtension() {
		return 18;
	}
	
	/**
	 * Draws an axis-aligned rectangle of scaleX by scaleY centred on the current origin, filled as
	 * quads or outlined.
	 */
	private static void drawRect(C3DContext context, GL4 gl, float scaleX, float scaleY, MatricesStack matricesStack, IRenderer.IImmutableState state, C3DVboBuilder vboBuilderRect, boolean lines) {		
		vboBuilderRect.beginUpdate();
		vboBuilderRect.setRuntimeTriangulation(lines ? C3DVboBuilder.RuntimeTriangulation.LINE_STRIP : C3DVboBuilder.RuntimeTriangulation.QUADS);
		float sX = scaleX/2;
		float sY = scaleY/2;
		vboBuilderRect.vertex(-sX,  -sY);
		vboBuilderRect.vertex( sX,  -sY);		
		vboBuilderRect.vertex( sX,  sY);	
		vboBuilderRect.vertex(-sX,  sY);
		// The first corner is repeated so the outline strip closes the loop.
		if(lines) vboBuilderRect.vertex(-sX,  -sY);
		vboBuilderRect.endUpdateAndDraw(context, gl, state, matricesStack, lines ? GL4.GL_LINES : GL4.GL_TRIANGLES);
	}

	/**
	 * Draws a square ring whose border is lineScale wide, as a filled strip or as two outlines.
	 */
	private static void drawFrame(C3DContext context, GL4 gl, float scaleY, float scaleX, float lineScale, MatricesStack matricesStack, IRenderer.IImmutableState state, C3DVboBuilder vboBuilderFrame, boolean lines) {		
		float sX = scaleX / 2;
		float sY = scaleY / 2;
		vboBuilderFrame.beginUpdate();
		vboBuilderFrame.setRuntimeTriangulation( lines ? C3DVboBuilder.RuntimeTriangulation.LINE_STRIP : C3DVboBuilder.RuntimeTriangulation.QUAD_STRIP);
		// Filled mode walks the corners pairing each outer vertex with its inner one, and repeats
		// the first pair so the quad strip closes the ring.
		if(!lines) {
			//draw elbows
			vboBuilderFrame.vertex(-sX,            -sY			);
			vboBuilderFrame.vertex(-sX + lineScale,-sY + lineScale);		
			vboBuilderFrame.vertex( sX,            -sY			);
			vboBuilderFrame.vertex( sX - lineScale,-sY + lineScale);	
			vboBuilderFrame.vertex( sX,             sY			);
			vboBuilderFrame.vertex( sX - lineScale, sY - lineScale);	
			vboBuilderFrame.vertex(-sX,             sY			);	
			vboBuilderFrame.vertex(-sX + lineScale, sY - lineScale);	
			vboBuilderFrame.vertex(-sX,            -sY			);		
			vboBuilderFrame.vertex(-sX + lineScale,-sY + lineScale);	
		} else {
			//inner rect
			vboBuilderFrame.vertex(-sX + lineScale,-sY + lineScale);
			vboBuilderFrame.vertex( sX - lineScale,-sY + lineScale);		
			vboBuilderFrame.vertex( sX - lineScale, sY - lineScale);	
			vboBuilderFrame.vertex(-sX + lineScale, sY - lineScale);	
			vboBuilderFrame.vertex(-sX + lineScale,-sY + lineScale);	
			// The restart starts a new strip, so no segment joins the inner and outer outlines.
			vboBuilderFrame.restartRuntimeTriangulation();
			//outer rect
			vboBuilderFrame.vertex(-sX,            -sY			);
			vboBuilderFrame.vertex( sX,            -sY			);
			vboBuilderFrame.vertex( sX,             sY			);
			vboBuilderFrame.vertex(-sX,             sY			);
			vboBuilderFrame.vertex(-sX,            -sY			);		
		}		
		vboBuilderFrame.endUpdateAndDraw(context, gl, state, matricesStack, !lines ? GL4.GL_TRIANGLES : GL4.GL_LINES);
	}	

    /**
     * Holds one frame's eased position, transparency and hover factor, and the time from which
     * render computes the next ease factor.
     */
    public static class BooleanAnimData extends AnimData {
    	public float lastTransparency, lastHoverTrans;
    	public Vector3Df lastPosition;
    	public BooleanAnimData(long time, Vector3Df position, float trans, float hoverTrans) {
    	    super(time);
    		lastPosition = position;  
    		lastTransparency = trans;	
    		lastHoverTrans = hoverTrans;
    	}
    }

}
