// Stand-in for the host's CGA compiler: the value types of rule attributes.
package com.esri.lang.cga;

public class CGABackendInfo {
	public enum Type {
		BOOL, FLOAT, STR, BOOL_ARRAY, FLOAT_ARRAY, STR_ARRAY;

		public boolean isArray() { return ordinal() > STR.ordinal(); }
	}
}
