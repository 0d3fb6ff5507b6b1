// Stand-in for the host's tool framework: the viewport cursor a tool asks for.
package org.corebounce.lib3d2.ui.tools;

public enum ToolCursor { DEFAULT, HANDLE }
