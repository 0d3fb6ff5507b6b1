// Stand-in for the host's procedural runtime client: the CGA listeners, told after each derivation.
package com.esri.prt.clients.ce;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class CGAListenerRegistry {
	static final List<ICGAListener> listeners = new ArrayList<>();

	public static void addCGAListener(ICGAListener l) { listeners.add(l); }
	public static void removeCGAListener(ICGAListener l) { listeners.remove(l); }

	/** Called by the host when the given derivations are complete. */
	public static void derived(Set<DerivationContext> dcs) {
		for (ICGAListener l : new ArrayList<>(listeners)) l.derivedOnSWTThread(dcs);
	}
}
