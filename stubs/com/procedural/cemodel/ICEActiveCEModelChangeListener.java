// Stand-in for the host's model: told when another model becomes the current one.
package com.procedural.cemodel;

public interface ICEActiveCEModelChangeListener {
	void activeModelChanged(CEModel oldModel, CEModel newModel);
}
