// Stand-in for the host's RCP helpers: a log per owner, handed on to java.util.logging.
package org.corebounce.rcp;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {
	private final Logger logger;

	private Log(Logger logger) { this.logger = logger; }

	public static Log get(Object owner) { return new Log(Logger.getLogger((owner instanceof Class<?> c ? c : owner.getClass()).getName())); }

	public void info(String msg) { logger.info(msg); }
	public void warning(String msg) { logger.warning(msg); }
	/** Logs an error without showing a dialog; t may be null. */
	public void severeNoDialog(String msg, Throwable t) { logger.log(Level.SEVERE, msg, t); }
}
