// Stand-in for the host's utilities: enum lookups by name, ignoring case.
package org.corebounce.util;

public class EnumUtilities {
	/** The constant whose name is the given name, ignoring case; null when there is none. */
	public static <T extends Enum<T>> T nocaseValueOf(Class<T> type, String name) {
		for (T e : type.getEnumConstants()) if (e.name().equalsIgnoreCase(name)) return e;
		return null;
	}

	/** The first constant whose name begins the text, ignoring case; null when there is none. */
	public static Enum<?> startsWithIgnoreCase(Class<?> type, String text) {
		for (Object e : type.getEnumConstants()) {
			String n = ((Enum<?>) e).name();
			if (text.regionMatches(true, 0, n, 0, n.length())) return (Enum<?>) e;
		}
		return null;
	}
}
