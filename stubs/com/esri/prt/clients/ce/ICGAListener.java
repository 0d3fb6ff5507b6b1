// Stand-in for the host's procedural runtime client: told when derivations complete.
package com.esri.prt.clients.ce;

import java.util.Set;

public interface ICGAListener {
	void derivedOnSWTThread(Set<DerivationContext> resultDerivations);
}
