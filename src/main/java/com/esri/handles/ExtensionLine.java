package com.esri.handles;

import org.corebounce.math.Vector3Df;

public class ExtensionLine
{
	// points are in world space
	public Vector3Df start, end;
	// indicates fade out to nothing
	public boolean fade;
	// endpoints are 'free'
	public boolean startIsStart, endIsEnd;
	
	public ExtensionLine(Vector3Df start, Vector3Df end, boolean fade, boolean startIsStart, boolean endIsEnd)
	{
		super();
		this.start = start;
		this.end = end;
		this.fade = fade;
		this.startIsStart = startIsStart;
		this.endIsEnd = endIsEnd;
	}
}
