// Stand-in for the host's UI framework: an interactive viewport tool.
package org.corebounce.ui.hid;

public interface ITool {
	enum PersistenceState { UNKNOWN, PERSISTENT, NOT_PERSISTENT }

	String getId();
}
