// Stand-in for the host's preference helpers.
package org.corebounce.ui.preferences;

import java.util.Properties;

public class PreferencesUtilities {
	public static boolean getBoolean(Properties store, String key, boolean def) {
		String v = store.getProperty(key);
		return v == null ? def : Boolean.parseBoolean(v);
	}
}
