/*
 * Computes, per display context, a downsampled depth profile of the selected object and GPU
 * visibility results for handle locations. During the AUX pass, renderContent gets or creates a
 * per-context State and runs its GpuVisibility queries. For each render item, it then either
 * zeroes the images when the view is too close to the object or calls findDepth. findDepth renders
 * one of four Directions per pass into a narrow strip FBO and reads it back through a two-slot
 * PBO, so each direction's data arrives one pass after it is drawn. Callers poll isReady,
 * isTooClose and the GpuImage getters.
 */
package com.esri.handles;

import com.esri.handles.Distance.ScopeExtent;
import com.esri.handles.GpuImage.Direction;
import com.esri.prt.clients.ce.DerivationContext;
import com.esri.prt.clients.ce.IRenderableDerivationContext;
import com.esri.prt.clients.ce.RenderDomain;
import com.esri.renderer.IRenderer.DepthFunc;
import com.esri.renderer.IRenderer.IImmutableState;
import com.esri.renderer.IRenderer.Mode;
import com.esri.renderer.IRenderer.UnitOff;
import com.esri.renderer.RendererHelper.ParameterHelper;
import com.esri.renderer.tools.MatricesStack;
import com.procedural.cga.UIDerivationContext;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.media.opengl.GL;
import javax.media.opengl.GL2ES2;
import javax.media.opengl.GL4;

import org.corebounce.collections.IdentityHashMap;
import org.corebounce.collections.IntList;
import org.corebounce.collections.LongList;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.misc.C3DGLFrameBufferObject;
import org.corebounce.lib3d2.misc.C3DGLNamedObject.C3DGLHandle;
import org.corebounce.lib3d2.misc.C3DGLPixelBuffers;
import org.corebounce.lib3d2.misc.C3DGLSLProgram;
import org.corebounce.lib3d2.misc.C3DNearFar;
import org.corebounce.lib3d2.misc.C3DShaderRegistry;
import org.corebounce.lib3d2.trans.C3DProjectionMatrix;
import org.corebounce.lib3d2.units.C3DAbstractContentUnit;
import org.corebounce.lib3d2.units.C3DRenderCore;
import org.corebounce.lib3d2.units.IC3DRenderContentUnit.RenderContent;
import org.corebounce.math.Vector2Df;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.hid.UIVector;
import org.corebounce.video.RGBA8Frame;

public class GpuImageContentUnit extends C3DAbstractContentUnit {
	/**
	 * Render items by key; setObjectSelection keeps at most one entry, under OBJECT_KEY, which is
	 * the only key the getters look up.
	 */
	private Map<Object, RI> renderLists;
	private static final Object OBJECT_KEY="object";

	private HandleTool tool;

	/**
	 * With no derivation context on the tool, renderLists stays empty and renderContent returns
	 * early until setObjectSelection supplies one.
	 */
	public GpuImageContentUnit(C3DRenderCore core, HandleTool tool) {
		super(core, "Screen Space Handle",RenderContent.AUX);
		this.renderLists = new HashMap<>();
		this.tool=tool;
		if(tool.edc!=null){
			setObjectSelection(tool.edc);
		}
	}

	@Override
	public void renderContent(RenderContent content, GL4 gl, C3DContext displayContext, MatricesStack stack, IImmutableState state) {

		if (content == RenderContent.AUX) { // aux render the depth and coverage for all the viewpoints
			if (renderLists.isEmpty()) {
				return;
			}

			// State is created lazily here, so isReady, isTooClose and the per-context
			// setVisibilityLocations see nothing for a context until its first AUX pass.
			State unitState = getState(displayContext);
			
			unitState.visibility.render(gl,displayContext,stack,state);
			
			Vector2Df size = displayContext.getViewport().getSize().getGL();
			// The four viewport corners in GL pixels, going round from the origin; each becomes a
			// world-space view ray for the bounding-box test below.
			UIVector[] screenCorners = new UIVector[]{UIVector.fromGL(0,0),UIVector.fromGL(size.x(),0),UIVector.fromGL(size.x(),size.y()),UIVector.fromGL(0,size.y())};
			
			Vector3Df[] rayDirs = new Vector3Df[screenCorners.length];
			Vector3Df[] rayOrigins = new Vector3Df[screenCorners.length];
			
			for(int i=0;i<screenCorners.length;i++){
				rayOrigins[i] = new Vector3Df();
				rayDirs[i] = new Vector3Df();
				displayContext.getViewRay(screenCorners[i], rayOrigins[i], rayDirs[i]);
			}
			
			
			//render the depth for any of the viewpoints that need it
			for(RI ri:renderLists.values()){
				GpuImage image = ri.getImage(displayContext);
			    if(image==null){continue;}
			    
			    image.setDimension((int)size.x(), (int)size.y());
			    
			    // Two or more of the four corner rays hitting the bounding box marks the view too
			    // close (2 of 4 sets it, 1 does not), and the depth pass is skipped for this item.
			    unitState.tooClose = ri.hitsSingleBB(rayOrigins,rayDirs)>=2;
			    
			    if(unitState.tooClose){
			    	for(Direction d:Direction.values()){
			    		if(image.getWithLines(d)==null){
			    			// Arrays are quarter size (columns >> 2, e.g. 800 columns gives 200)
			    			// and are zeroed on every pass while the object stays too close.
			    			image.setWithLines(d,new float[image.getColumns(d)>>downSizeBits]);
			    		}
				    	Arrays.fill(image.getWithLines(d), 0);
			    	}
			    }else{
			    	findDepth(gl,unitState,displayContext,ri,stack,state);
			    }
			    
			    
			}
			
			// frame cycles 0,1,2,3 and picks the next Direction, so all four directions take four
			// AUX passes; isReady only says that at least one pass ran.
			unitState.isReady=true;
			unitState.frame++;
			unitState.frame%=4;
		}
		
	}
	
	/**
	 * Synchronized so the get-then-put cannot interleave with another caller and create a second
	 * State for the same context.
	 */
	private synchronized State getState(C3DContext displayContext) {
		State unitState = ctx2state.get(displayContext);
		if(unitState==null){
			ctx2state.put(displayContext, unitState=new State());
		}
		return unitState;
	}

	public void findDepth(GL4 gl,State unitState,C3DContext displayContext,RI ri,MatricesStack stack, IImmutableState state){
		// The direction index equals the frame counter, e.g. frame 2 renders
		// Direction.values()[2].
		Direction dir = Direction.values()[unitState.frame];
		GpuImage image = ri.getImage(displayContext);
		
		IntList coverage = new IntList();
		LongList rHandles = ri.getRHandles(displayContext);
		for (long h : (long[]) rHandles._getArray()){
			if(h!=0){
				coverage.add(1);
			}
		}
		int dimension=image.getColumns(dir);
		// Buffers are sized for the larger of the Top and Left column counts so that any direction
		// fits; resizeBuffers only grows them.
		int maxDimension=Math.max(image.getColumns(Direction.Top),image.getColumns(Direction.Left));
		
		unitState.resizeBuffers(maxDimension,gl);
		unitState.fboHandle.directBind(gl, displayContext);

		int[] viewport = new int[4];
		gl.glGetIntegerv(GL2ES2.GL_VIEWPORT, viewport, 0);
		// Draws into a stripWidth-wide, quarter-height strip, e.g. 1 x 256 for 1024 columns; the
		// saved viewport is restored on every path below, including the shader-error exit.
		gl.glViewport(0, 0, stripWidth,dimension>>downSizeBits);

		IImmutableState tmpState = displayContext.getRenderer().setUnitOff(state, UnitOff.BLEND);
		tmpState = displayContext.getRenderer().setDepthFunc(tmpState, DepthFunc.LEQUAL);

		try {
			C3DGLSLProgram glslProgram = C3DShaderRegistry.getGLSLProgram(displayContext.renderHost, 
		    		"linearDepth");
			if(glslProgram.hasPrepareError()){
				//shader not prepared shows error - leave immediately
				gl.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
				unitState.fboHandle.directUnbind(gl,displayContext);
				// On a shader error no readback is started and Distance.useFallback is called
				// instead.
				Distance.useFallback(tool);
		    	return;
		    }

			tmpState = displayContext.getRenderer().setProgram(tmpState,glslProgram);
			C3DProjectionMatrix projectionMatrixCurrent = displayContext.getShallowCopyProjectionMatrix();

			// RI.forceOrthog returns false, so only an overriding item switches this projection to
			// orthographic.
			if(ri.forceOrthog(displayContext)){
				projectionMatrixCurrent.ortho(1);
			}
				
			C3DNearFar nearFar = displayContext.updateAndGetNearFar();
			float maxDist = projectionMatrixCurrent.getHalfWidth(nearFar);
			
			ParameterHelper parameterHelper = new ParameterHelper();
			parameterHelper.uniform1f("near",nearFar.getNear());
			parameterHelper.uniform1f("far", nearFar.getFar());
			parameterHelper.uniform1i("ortho",(int)projectionMatrixCurrent.ortho());
			parameterHelper.uniform1f("angle",dir.angle);
			
			// The shader gets t and r as half-extents. Width-depth directions scale t by aspect;
			// the others scale r instead. E.g. maxDist 10 and aspect 1.5 give t 15, r 10, or t 10,
			// r 15.
			if(dir.widthDepth){
				parameterHelper.uniform1f("t", maxDist*projectionMatrixCurrent.aspect());
				parameterHelper.uniform1f("r", maxDist);
			}else{
				parameterHelper.uniform1f("t",maxDist);
				parameterHelper.uniform1f("r", maxDist*projectionMatrixCurrent.aspect());
			}
			
			tmpState = displayContext.getRenderer().setUniforms(tmpState,parameterHelper);
			tmpState = displayContext.getRenderer().setUiMode(tmpState, Mode.M_WIREFRAME);
			displayContext.getRenderer().drawCallLegacyPRT(tmpState,stack.getMvCurrent(null) , stack.getProjCurrent(null) );
			// Color is cleared to white and depth is reset before prtRender draws, so pixels with
			// no geometry keep the clear value.
			displayContext.getRenderer().clearNow(true, true, 1,1,1,1, tmpState);

			float[] tmp = new float[16];
			RenderDomain.prtRender(0,(long[]) rHandles._getArray(),(int[]) coverage._getArray(), rHandles.size(), displayContext, 
					glslProgram.getGLName(gl), glslProgram.getGLName(gl) , 0,0, stack.getMvCurrent(null) , 
					stack.getProjCurrent(null) ,-1, tmp, 0, true,true, displayContext.getRenderer().getUiMode(tmpState).ordinal());
		} catch (Throwable e) {
			e.printStackTrace();
		}

		gl.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
		unitState.pboHandle.directBind(gl,displayContext);
		
		// Starts an asynchronous read into PBO slot frame%2; the slot filled on the previous pass,
		// (frame+1)%2, is collected below.
		unitState.pbo.startRead(gl, unitState.frame%2,GL.GL_RGBA,GL.GL_UNSIGNED_BYTE);
		unitState.pboHandle.directUnbind(gl,displayContext);
		unitState.fboHandle.directUnbind(gl,displayContext);
		
		// The collected data belongs to the direction rendered on the previous pass, e.g. frame 0
		// collects Direction 3 from slot 1; because frame wraps at 4, an even number, slot and
		// direction stay paired across the wrap.
		Direction prev = Direction.values()[(unitState.frame+3)%4];
		float[] res = image.get(prev);
		int newLength = image.getColumns(prev)>>downSizeBits;
		// res is reallocated when missing or when the column count changed, e.g. after the
		// viewport size changed.
		if(res==null||res.length!=newLength){
			image.set(prev, res=new float[newLength*stripWidth]);
		}
		unitState.pbo.getResult(gl,(unitState.frame+1)%2,res);
		
		//update the results in the view
		
		for(Direction d:Direction.values()){
			float[] b = image.get(d);
			float[] w = image.getWithLines(d);
	
			if(b==null){
				break;
			}
			if(w==null||w.length!=b.length){
				image.setWithLines(d, w=new float[b.length]);
			}
			System.arraycopy(b,0,w,0,w.length);
		}
	}
	
	/**
	 * Replaces any previous selection; a null context leaves no items, so renderContent returns
	 * early and the getters return null.
	 */
	public void setObjectSelection(DerivationContext edc){
		renderLists.clear();
		
		if(edc!=null){
			renderLists.put(OBJECT_KEY,new ObjectRenderItem(edc));
		}
	}
	
	/**
	 * Drains the GL error queue, printing for each code whether it matches each of three error
	 * enums.
	 */
	void glDebug(GL4 gl) {
		int err = 0;
		while ((err = gl.glGetError()) != GL.GL_NO_ERROR) {
			System.out.println("an error code was " + ((err & GL.GL_INVALID_ENUM) == err) + " " + ((err & GL.GL_INVALID_VALUE) == err) + " " + ((err & GL.GL_INVALID_OPERATION) == err) );
		}
	}
	
	public GpuImage getObjectGI(C3DContext displayContext){
		RI ri = renderLists.get(OBJECT_KEY);
		if(ri==null){
			return null;
		}
		return ri.getImage(displayContext);
	}
	
	public GpuImage getExtensionLineGI(C3DContext displayContext){
		RI ri = renderLists.get(OBJECT_KEY);
		if(ri==null){
			return null;
		}
		return ri.getExtensionLineImage(displayContext);
	}
	
	/**
	 * Paints a w x h row-major array as hues (hue = distance * 0.8) and prints its minimum; does
	 * nothing without a preview.
	 */
	void debugShow(int w,int h,float[] from,JBufferedImagePreview preview){
		if(preview==null){
			return;
		}
		
		float min = Float.MAX_VALUE;
		for(float f:from){
			min=Math.min(f,min);
		}
		
		System.out.println("min is "+min);

		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
		for(int x=0;x<w;x++){
			for(int y=0;y<h;y++){
				float distance = from[x+y*w];
				float hue = (distance*.8f);
				im.setRGB(x, y, Color.HSBtoRGB(hue,1,1));
			}
		}
		
		preview.setImage(im);
	}

	/**
	 * Render item holding GpuImages per context, created on first request for a context and kept
	 * for the item's lifetime.
	 */
	abstract class RI{
		
		protected Map<C3DContext,GpuImage> mainShadow = new HashMap<C3DContext, GpuImage>();
		protected Map<C3DContext,GpuImage> extensionLineShadow = new HashMap<C3DContext, GpuImage>();

		abstract LongList getRHandles(C3DContext displayContext);
		abstract int hitsSingleBB(Vector3Df[] rayOrigins,Vector3Df[] rayDirs);
		public boolean forceOrthog(C3DContext displayContext) {
			return false;
		}
		public GpuImage getImage(C3DContext displayContext){
			GpuImage gpuImage = mainShadow.get(displayContext);
			if(gpuImage==null){
				mainShadow.put(displayContext, gpuImage = new GpuImage());
			}
			return gpuImage;
		}
		public GpuImage getExtensionLineImage(C3DContext displayContext){
			GpuImage gpuImage = extensionLineShadow.get(displayContext);
			if(gpuImage==null){
				extensionLineShadow.put(displayContext, gpuImage = new GpuImage());
			}
			return gpuImage;
		}

	}
	

    /**
     * Strips are downsampled by 2^2 = 4 along their length.
     */
    public static final int downSizeBits = 2;
    public static final int downSize = 1<<downSizeBits;
	/**
	 * Strip width in pixels, shared by the viewport, FBO and PBO sizes.
	 */
	private int stripWidth = 1;
	
	private class ObjectRenderItem extends RI {

		DerivationContext edc;
		
		public ObjectRenderItem(DerivationContext edc){
			this.edc=edc;
		}

		@Override
		LongList getRHandles(C3DContext displayContext) {
			// Holds at most one handle: the render handle when the context is renderable and the
			// handle is non-zero; otherwise empty, so prtRender gets a count of 0.
			LongList rHandles=new LongList();
			if(edc instanceof IRenderableDerivationContext){
				long rHandle= ((IRenderableDerivationContext)edc).getRHandle();
				if(rHandle!=0){
					rHandles.add(rHandle);
				}
			}
			return rHandles;
		}
		
		@Override
		int hitsSingleBB(Vector3Df[] rayOrigins,Vector3Df[] rayDirs) { //count the number of intersections
			int hitCount = 0;
			// Without a bounding box there are zero hits, so the object is never treated as too
			// close.
			if(((UIDerivationContext)edc).getBoundingBox()==null){
				return hitCount;
			}
			for(int i=0;i<rayOrigins.length;i++){
				if(((UIDerivationContext)edc).intersectsRay(rayOrigins[i], rayDirs[i])){
					hitCount++;
				}
			}
			
			return hitCount;
		}

	}

	/**
	 * Per-context GL resources and the frame counter for the depth passes, owned by ctx2state and
	 * released by dispose or disposeContextSpecificData.
	 */
	private class State{
		private boolean tooClose=false;
		private C3DGLHandle fboHandle;
		private C3DGLHandle pboHandle;
		private C3DGLFrameBufferObject fbo;
		private C3DGLPixelBuffers pbo;
		private int buffersLength=-1;
		private GpuVisibility visibility;

		private State() {
			visibility = new GpuVisibility();
			
			// A State created after setVisibilityLocations(List) picks up the stored scope list
			// here.
			if(scopeVisibilities!=null){
				visibility.setLocations(scopeVisibilities);
			}
		}
		private int frame=0; // the dir pass to render, used as a queue
		private boolean isReady=false; // false until the first pass has been rendered
		/**
		 * Rebuilds the FBO and the two-slot RGBA PBO only when maxDimension exceeds the size built
		 * so far, disposing the old handles first; e.g. 1024 then 800 keeps the 1024 buffers.
		 */
		public synchronized void resizeBuffers(int maxDimension, GL4 gl) {
			if(maxDimension>buffersLength){
				if(fboHandle!=null){
					fboHandle.dispose(gl);
					fboHandle=null;
					fbo=null;
				}
				if(pboHandle!=null){
					pboHandle.dispose(gl);
					pboHandle=null;
					pbo=null;
				}
				fbo = new C3DGLFrameBufferObject(new RGBA8Frame(stripWidth, maxDimension>>downSizeBits), 1);
				pbo = new C3DGLPixelBuffers(stripWidth,maxDimension>>downSizeBits,4,2);
				fboHandle = fbo.newHandle();
				pboHandle = pbo.newHandle();
				buffersLength=maxDimension;
			}
		}
		
		public void dispose(C3DContext displayContext) {
			displayContext.dispose(visibility);
			if(fboHandle!=null){
				displayContext.dispose(fboHandle);
			}
			if(pboHandle!=null){
				displayContext.dispose(pboHandle);
			}
			fboHandle=null;
			pboHandle=null;
		}
	
	}

	public int getNumImages() {
		return renderLists.size();
	}
	/**
	 * Keys on context instance rather than equals.
	 */
	private Map<C3DContext,State> ctx2state=new IdentityHashMap();

	public void dispose() {
		// Frees every context's resources and forgets them; states are recreated on the next AUX
		// pass.
		for(Entry<C3DContext, State> entry:ctx2state.entrySet()){
			entry.getValue().dispose(entry.getKey());
		}
		ctx2state.clear();
	}

	public void disposeContextSpecificData(C3DContext displayContext) {
		State state = ctx2state.get(displayContext);
		if(state!=null){
			state.dispose(displayContext);
			ctx2state.remove(displayContext);
		}
	}
	
	public boolean isReady(C3DContext displayContext){
		State state = ctx2state.get(displayContext);
		if(state==null){
			return false;
		}
		return state.isReady;
	}
	
	public boolean isTooClose(C3DContext displayContext){
		State state = ctx2state.get(displayContext);
		if(state==null){
			return false;
		}
		return state.tooClose;
	}
	/**
	 * set what location we should do a GL visibility test for
	 * @param ctx
	 * @param loc
	 */
	public void setVisibilityLocations(C3DContext ctx,LinkedHashMap<Vector3Df,Boolean> loc){
		// Ignored for a context with no State yet, i.e. before its first AUX pass.
		State state = ctx2state.get(ctx);
		if(state==null){
			return;
		}
		state.visibility.setLocations(loc);
	}
	
	private List<ScopeExtent> scopeVisibilities;
	
	/**
	 * Stored for States created later and pushed to all existing ones.
	 */
	public void setVisibilityLocations(List<ScopeExtent> scopeVisibilities) {
		this.scopeVisibilities=scopeVisibilities;
		for(State state:ctx2state.values()){
			state.visibility.setLocations(scopeVisibilities);
		}		
	}

}
