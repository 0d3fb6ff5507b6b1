// Stand-in for the host's CGA layer: told when a rule file changes.
package com.procedural.cga;

public interface ICERuleFileChangedListener {
	void changed(CERuleFile source, boolean structureChanged, boolean filePropertiesChanged, boolean fileContentsChanged);
}
