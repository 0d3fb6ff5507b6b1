// Stand-in for the host's procedural runtime client: one attribute row of an attribute list.
package com.esri.prt.clients.ce;

public interface IAttributesRow<T> {
	Object getValue(T source);
}
