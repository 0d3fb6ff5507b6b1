// Stand-in for the host's 3D preference keys.
package org.corebounce.lib3d2.preferences;

public class PreferenceConstants {
	public static final String HIGHLIGHT_COLOR = "highlightColor";
}
