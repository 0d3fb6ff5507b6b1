// Stand-in for the host's RCP helpers: plug-in ids.
package org.corebounce.rcp;

public class IDUtilities {
	/** The id of the plug-in that holds the class: its package name. */
	public static String id(Class<?> c) { return c.getPackageName(); }
}
