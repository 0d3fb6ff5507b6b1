// Stand-in for the host's CGA helpers.
package com.procedural.cga;

import com.esri.prt.clients.ce.IDerivable;

public class CGAUtilities {
	public static String getBaseStyle(IDerivable d) { return d instanceof CESingleDerivableSource s ? s.style : "Default"; }
}
