// Stand-in for the host's procedural runtime client: a derivation with a render handle.
package com.esri.prt.clients.ce;

public interface IRenderableDerivationContext {
	long getRHandle();
}
