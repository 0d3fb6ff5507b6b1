// Stand-in for the host's procedural runtime client: the CGA listeners, told when asked-for derivations complete.
package com.esri.prt.clients.ce;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class CGAListenerRegistry {
	static final List<ICGAListener> listeners = new ArrayList<>();
	static final Set<DerivationContext> pending = new LinkedHashSet<>();

	public static void addCGAListener(ICGAListener l) { listeners.add(l); }
	public static void removeCGAListener(ICGAListener l) { listeners.remove(l); }

	/** Asks for the derivation of the given contexts; the host completes it later, on its UI thread. */
	public static void derive(Set<DerivationContext> dcs) { pending.addAll(dcs); }

	/** The host's UI loop: completes the pending derivations and tells the CGA listeners. */
	public static void completeDerivations() {
		if (pending.isEmpty()) return;
		Set<DerivationContext> dcs = new LinkedHashSet<>(pending);
		pending.clear();
		for (ICGAListener l : new ArrayList<>(listeners)) l.derivedOnSWTThread(dcs);
	}
}
