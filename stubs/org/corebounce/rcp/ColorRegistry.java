// Stand-in for the host's colour registry: SWT colours by preference key.
package org.corebounce.rcp;

import java.util.HashMap;
import java.util.Map;

import org.corebounce.lib3d2.preferences.PreferenceConstants;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

public class ColorRegistry {
	public static final Map<String, RGB> colors = new HashMap<>(Map.of(PreferenceConstants.HIGHLIGHT_COLOR, new RGB(255, 153, 0)));

	public static Color getSWTColor(String key) {
		RGB c = colors.get(key);
		return new Color(c.red, c.green, c.blue);
	}
}
