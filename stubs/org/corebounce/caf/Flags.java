// Stand-in for the host's adaptable-field framework: field flags.
package org.corebounce.caf;

public class Flags {
	public enum Flag { GUI_READONLY }
}
