// Stand-in for the host's procedural runtime client: something that offers attribute lists.
package com.esri.prt.clients.ce;

public interface IAttributeSourceProvider<T> {
	int getNumAttributeLists();
	Object getAttributeList(int i);
}
