/*
 * Eclipse UI plugin activator that keeps the last constructed instance statically; getDefault logs
 * to stderr and creates one when none exists yet.
 */
package com.esri.handles;

import org.corebounce.rcp.IDUtilities;
import org.corebounce.rcp.Log;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class Activator extends AbstractUIPlugin {
	public static final String ID = IDUtilities.id(Activator.class);
	private static Activator plugin;
	public Log log = Log.get(this);
	public Activator() {
		plugin = this;
	}

	public static Activator getDefault() {
		if (plugin == null) {
			System.err.println(Activator.class.getName()+ ".getDefault called before plugin initialization.");
			plugin=new Activator();
		}
		return plugin;
	}
}
