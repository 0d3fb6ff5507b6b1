// Stand-in for the host's utilities: shared boxed numbers.
package org.corebounce.util;

public class NumberUtilities {
	public static final Double D0 = 0.0;
}
