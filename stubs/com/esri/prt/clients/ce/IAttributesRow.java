// Stand-in for the procedural runtime (com.esri.prt.clients.ce): plain, lets the plug-in's code run.
package com.esri.prt.clients.ce;

/** A row (one attribute) of an attribute table over objects of type T. */
public interface IAttributesRow<T> {

	Object getValue(T object);

	String getValueString(T object);

	void setValue(T object, Object value);
}
