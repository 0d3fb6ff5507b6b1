/*
 * Turns drags on a colour handle into HSB changes on its ColorHandleType. begin records the press
 * point and resets the drag flag and the hue offset. Each drag call then picks one of three
 * regions. Near the handle centre it sets saturation and brightness from a triangle. On a swatch
 * it copies that swatch's colour. Anywhere else it turns the hue by the change in drag angle.
 * After updating, drag writes the colour back and flushes it. end closes the interactive change
 * only if a drag happened; a plain click goes to the superclass, and clickValue does nothing.
 */
package com.esri.handles.toggle;

import com.esri.handles.linear.LHBase;
import com.procedural.cemodel.AttributeOperations;

import java.awt.Color;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.ui.tools.AbstractToolDispatcher;
import org.corebounce.math.GeometryUtilities;
import org.corebounce.math.IntersectionUtilities;
import org.corebounce.math.MathUtilities;
import org.corebounce.math.Vector2Df;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.hid.UIVector;

public class CHCandidate extends BHCandidate{
	/**
	 * Set by drag; end uses it to tell a drag from a plain click.
	 */
	boolean drag;
	UIVector start;
	/**
	 * Drag angle from the previous drag call, mapped to [0, 1); hue turns by the difference from
	 * it.
	 */
	float offset;
	/**
	 * Static scratch results, reused by every drag call of every instance.
	 */
	private static IntersectionUtilities.LineLine3DResult tmpll3DR = new IntersectionUtilities.LineLine3DResult();
	private static GeometryUtilities.Projection3DResult p3dr = new GeometryUtilities.Projection3DResult();
	
	public CHCandidate(double score, LHBase base) {
		super(score, base);
	}
	
	public CHCandidate(double score, LHBase base, Vector3Df worldOffStart, Vector3Df worldOffEnd, Vector3Df screenOffStart, Vector3Df screenOffEnd) {
		super(score, base, worldOffStart, worldOffEnd, screenOffStart, screenOffEnd);
	}
	
	public CHCandidate(LHBase base, C3DContext  context, Vector3Df worldOffStart, Vector3Df screenFrom, Vector3Df screenTo, float value) {
		super(base, context, worldOffStart, screenFrom,screenTo,value);
	}
	
	@Override
	protected void clickValue(C3DContext context, AbstractToolDispatcher<?> uitool, UIVector position) {
		// a click alone does not change the colour
	}
	
	@Override
	public void begin(C3DContext  context, AbstractToolDispatcher<?> uitool, UIVector position) {
		super.begin(context, uitool,position);
		start = position;
		drag = false;
		offset = 0;
	}
	
	/**
	 * The handle factory is cast to ColorHandleType, so these candidates must belong to a colour
	 * handle.
	 */
	private ColorHandleType getCH() {		
		return (ColorHandleType) base.hs.hFactory;
	}	
	
	@Override
	public void drag(C3DContext context,  AbstractToolDispatcher<?> uitool, UIVector position) {
		drag = true;
		
		ColorHandleType ch =getCH();
		float hsb[] = ch.getHSB();

		Vector3Df off = context.mapToViewportLegacy(worldOffStart);
		
		Vector2Df diff0 = start.sub(position).getGL();
		
		// angle of the drag direction, mapped to [0, 1)
		float r = -(float)Math.atan2(diff0.x(),diff0.y()) + (float) Math.PI;
		// Example: a press-to-pointer vector of (0, 1) gives atan2 0 and r equal to pi, so rr is
		// 1.0 and revOffset is 0; a vector of (1, 0) gives r of pi/2 and revOffset 0.75.
		float rr =  r / (float) (Math.PI*2) + 0.5f;
		float revOffset = rr % 1;

		Vector2Df d = position.getGL();
		Vector3Df pos = new Vector3Df(d.x(), d.y(), 0);

		//Get distance to center and saturation and intensity endpoint.		
		Vector3Df intensityLineStart = off;

		// Within 65 screen units of the handle centre the drag sets saturation and brightness;
		// farther out it checks swatches or turns the hue.
		if (pos.distanceSquared(intensityLineStart) < 65*65) {
			float satSize = 50;

			// saturation / intensity triangle
			
			  Vector3Df satPos = new Vector3Df(0, -satSize, 0); 
			  Vector3Df lumPos = new Vector3Df(-0.866 * satSize,
			  0.5 * satSize, 0.0); 
			  Vector3Df valPos = new Vector3Df(0.866 * satSize, 0.5 * satSize, 0.0);
			 

			//starting in point before upper point:		
			pos.sub(intensityLineStart, pos);
			// Intersects the edge from satPos toward valPos with the ray from lumPos through the
			// pointer; t0 is the position along that edge.
			IntersectionUtilities.lineLine3D(satPos,
					valPos.sub(satPos, null), lumPos, pos.sub(lumPos, null), tmpll3DR);
			
			float sat = tmpll3DR.t0;
			// Values under 0.1 snap to 0 and values over 0.9 snap to 1, so the triangle's edges
			// are easy to reach.
			if (sat < 0.1f) sat = 0;
			else if (sat > 0.9f) sat = 1;
			Vector3Df satPoint = new Vector3Df(tmpll3DR.p0);			
			GeometryUtilities.projectOnto3D(pos, lumPos, satPoint, 0.1f, p3dr);
			// Brightness is the pointer's distance from lumPos divided by the distance from lumPos
			// to the hit point on the edge.
			float intensity = pos.distance(lumPos) / satPoint.distance(lumPos);
			if (intensity < 0.1f) intensity = 0;
			else if (intensity > 0.9f) intensity = 1;

			hsb[1] = MathUtilities.clamp(0, 1, 1 - sat);
			hsb[2] = MathUtilities.clamp(0, 1, intensity);			
		}
		else {
			boolean swatchHit = false;
			for(int i =0; i < getCH().getSwatches().size(); i++) {							
				Vector3Df vSwatch = new Vector3Df(ColorHandleType.swatchPlacements[i]);
				// Swatches lie 115 units from the centre along their placement directions, and a
				// pointer within about 14.1 units (squared distance under 200) hits one.
				vSwatch.mulEq(-65-50);

				Vector3Df posSwatch = vSwatch.add(intensityLineStart);

				if(posSwatch.distanceSquared(pos) < 200) {
					swatchHit = true;
					Color swatchColor = getCH().getSwatches().get(i);					
					Color.RGBtoHSB(swatchColor.getRed(), swatchColor.getGreen(), swatchColor.getBlue(), hsb);
					break;
				}
			}
			if(!swatchHit) {
				// Adding 1 before the modulo keeps the step positive across the wrap; for example,
				// offset 0.9 and revOffset 0.1 give (0.1 - 0.9 + 1) % 1, a step of 0.2.
				hsb[0] += (revOffset - offset + 1)%1;
			}
		}
		// The offset is updated in every branch, so a later hue turn starts from the current angle
		// without a jump.
		offset= revOffset;
		

		ch.setHSB(hsb);
		ch.value = ch.valToString();

		base.hs.flushValue(uitool.getOptions().isAlternative(), true);
	}
	
	@Override
	public void end(C3DContext context, AbstractToolDispatcher<?> uitool, UIVector position) {
		if(drag) {			
			ColorHandleType.addLastSeenColor(getCH().color);
			
			base.hs.flushValue(uitool.getOptions().isAlternative(), true);
			
			// end user actions
			AttributeOperations.endInteractiveChange();
		}else
			super.end(context, uitool,position);
	}
	
}
