/*
 * Runs OpenGL occlusion queries that decide whether scope face points and single 3D locations are
 * visible against the current depth buffer. The setters only store data and mark it dirty. When
 * dirty, render rebuilds the vertex buffer and query objects. Otherwise it first reads the
 * previous call's results into ScopeExtent.isVisible and the location map. It then issues new
 * queries with color and depth writes off, so results lag one render call behind.
 */
package com.esri.handles;

import com.esri.handles.Distance.ScopeExtent;
import com.esri.renderer.IRenderer;
import com.esri.renderer.IRenderer.DepthFunc;
import com.esri.renderer.IRenderer.IImmutableState;
import com.esri.renderer.tools.MatricesStack;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import javax.media.opengl.GL4;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.IC3DDisposable;
import org.corebounce.lib3d2.buffers.C3DBufferObjects;
import org.corebounce.lib3d2.buffers.C3DBufferObjects.C3DBufferObject;
import org.corebounce.lib3d2.buffers.C3DBufferObjects.C3DBufferObjectsHandle;
import org.corebounce.lib3d2.buffers.C3DBufferObjects.Type;
import org.corebounce.lib3d2.buffers.C3DVboBuilder;
import org.corebounce.math.Vector3Df;

public class GpuVisibility implements IC3DDisposable{
	
	/**
	 * Insertion-ordered, so the i-th key pairs with query index scopes.size()+i both when issuing
	 * and when reading.
	 */
	private LinkedHashMap<Vector3Df,Boolean> locations;
	
	private List<ScopeExtent> scopes = new ArrayList<ScopeExtent>();
	private boolean locationsDirty =true;
	private boolean scopeDirty=true;
	private C3DBufferObjectsHandle vboHandle;
	private IntBuffer queryHandles;
	private C3DBufferObjects verts;
	private IntBuffer tmpInt = IntBuffer.allocate(1);
	private static final boolean DBG=false;
	
	C3DVboBuilder vboBuilderPoints = new C3DVboBuilder();
	C3DVboBuilder vboBuilderDbg = new C3DVboBuilder();
	
	public void setLocations(LinkedHashMap<Vector3Df, Boolean> loc) {
		this.locations=loc;
		locationsDirty=true;
	}
	
	public void setLocations(List<ScopeExtent> scopes) {
		this.scopes=scopes;
		for(ScopeExtent se:scopes){
			se.isVisible=true; //assume it visible then its disproven by test
		}
		scopeDirty=true;
	}

	public void render(GL4 gl,C3DContext displayContext, MatricesStack stack, IImmutableState state){
		// Both must be set; a null skips the pass and leaves earlier results unchanged.
		if(locations==null||scopes==null){
			return;
		}
		
		if(scopes.isEmpty()&&locations.isEmpty()){
			return;
		}
		
		int numFacePoints = Distance.facePoints.length;
		
		int verticesCount=scopes.size()*numFacePoints;
		
		// The query buffer holds verticesCount plus one per location; scopes use indices 0 to
		// scopes-1 and locations follow.
		int queryCount = locations.size()+verticesCount;
		
		if(scopeDirty){
			if(vboHandle!=null){
				//rebuild
				vboHandle.dispose(gl);
			}
			verts = new C3DBufferObjects("Handle visiblity", new C3DBufferObject[]{	new C3DBufferObject(
																		Type.VERTEX, 3)	});
			
			C3DBufferObject pos = verts.getBufferObject(Type.VERTEX);
			pos.growElements(verticesCount);
			for(ScopeExtent extent:scopes){
				for(Vector3Df v:extent.getVerts()){
					pos.putFloats(v.c);
				}
			}
			pos.setBPosition();
			this.vboHandle = verts.newHandle();
		}
		
		if(scopeDirty||locationsDirty){
			if(queryHandles!=null){
				gl.glDeleteQueries(queryHandles.limit(), queryHandles);
			}
			queryHandles=IntBuffer.allocate(queryCount);
			gl.glGenQueries(queryCount, queryHandles);
		}
		
		// If a count changed without a setter marking data dirty, query indices would misalign, so
		// the pass is skipped.
		if(queryHandles.limit()!=queryCount){
			return;
		}
		
		// Results are read only when the previous call's queries still match the data;
		// GL_QUERY_RESULT waits for each one. A scope or location counts as visible if any sample
		// passed.
		if(!locationsDirty&&!scopeDirty){
			if(queryHandles!=null){
				for(int i=0;i<scopes.size();i++){
					gl.glGetQueryObjectuiv(queryHandles.get(i), GL4.GL_QUERY_RESULT, tmpInt);
					scopes.get(i).isVisible=tmpInt.get(0)>0;
				}
				
				Iterator<Vector3Df> it = locations.keySet().iterator();
				for(int i=0;i<locations.size();i++){
					gl.glGetQueryObjectuiv(queryHandles.get(i+scopes.size()), GL4.GL_QUERY_RESULT, tmpInt);
					// put on an existing key changes only its value, so the key iterator stays
					// valid.
					locations.put(it.next(), tmpInt.get(0)>0);
				}
			}
		}
	
		IImmutableState bs = displayContext.getRenderer().setColorMask(state, false,false,false,false);
		IImmutableState dce = displayContext.getRenderer().setDepthMask(bs, false);

		IImmutableState ios = vboHandle.getImmutableState(gl,displayContext,dce);
		ios = displayContext.getRenderer().setDepthFunc(ios, DepthFunc.LESS);
		// Compressing depth to 0..0.99996 makes drawn points slightly nearer than scene surfaces
		// at the same spot, so a point lying on a surface still passes LESS; the range is reset to
		// 0..1 at the end.
		gl.glDepthRange(0.0 ,0.99996f);
			
		IRenderer renderer = displayContext.getRenderer();
		
		double[] mvCache  = stack.getMv().getMatrixColumnFirst(null);
		double[] projCache  = stack.getProj().getMatrixColumnFirst(null);

		for(int i=0;i<scopes.size();i++){
			gl.glBeginQuery(GL4.GL_SAMPLES_PASSED, queryHandles.get(i));
			// Each scope draws its own run of numFacePoints vertices, starting at i*numFacePoints.
			renderer.drawCallArrays(ios,mvCache,projCache, 0,i*numFacePoints, numFacePoints);
			gl.glEndQuery(GL4.GL_SAMPLES_PASSED);
		}

		Iterator<Vector3Df> it = locations.keySet().iterator();
		for(int i=0;i<locations.size();i++){
			gl.glBeginQuery(GL4.GL_SAMPLES_PASSED, queryHandles.get(i+scopes.size()));
			vboBuilderPoints.beginUpdate();
			Vector3Df location = it.next();
			vboBuilderPoints.vertex(location.c,0);
			vboBuilderPoints.endUpdateAndDraw(displayContext, gl, ios, stack, 0);
			gl.glEndQuery(GL4.GL_SAMPLES_PASSED);
		}
		gl.glDepthRange(0,1);
		
		// Cleared only after the queries are issued, so the next call reads these results.
		locationsDirty = false;
		scopeDirty = false;
	}



	@Override
	public void dispose(GL4 gl) {
		if(vboHandle!=null){
			vboHandle.dispose(gl);
		}
		if(queryHandles!=null){
			gl.glDeleteQueries(queryHandles.limit(), queryHandles);
		}
		vboBuilderPoints.dispose(gl);
		vboBuilderDbg.dispose(gl);
	}
}
