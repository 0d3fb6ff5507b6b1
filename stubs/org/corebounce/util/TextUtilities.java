// Stand-in for the host's utilities: text helpers.
package org.corebounce.util;

import java.util.Arrays;

public class TextUtilities {
	public static String toString(Object[] array) { return Arrays.toString(array); }
}
