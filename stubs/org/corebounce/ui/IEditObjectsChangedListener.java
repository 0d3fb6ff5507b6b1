// Stand-in for the host's UI framework: what the user edits (whole shapes or local edits).
package org.corebounce.ui;

public interface IEditObjectsChangedListener {
	enum EditObjectMode { SHAPES, LOCALEDITS }
}
