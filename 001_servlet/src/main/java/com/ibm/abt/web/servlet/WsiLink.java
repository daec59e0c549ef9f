package com.ibm.abt.web.servlet;

/**
 * A link entry mapping a path to a transport.
 * 
 */
public class WsiLink {
	protected transient java.beans.PropertyChangeSupport propertyChange;
	/**
	 * Starts as an empty string so unset values avoid null checks; "*" marks a default route.
	 */
	private java.lang.String fieldPathInfo = new String();
	/**
	 * Must equal a transport's name for the link to resolve to it.
	 */
	private java.lang.String fieldTransportName = new String();
/**
 * Return the fieldPathInfo property value.
 * @return java.lang.String
 */
public java.lang.String getPathInfo() {
	return fieldPathInfo;
}
/**
 * Return the fieldTransportName property value.
 * @return String
 */
public String getTransportName() {
	return fieldTransportName;
}
/**
 * Set the fieldPathInfo property value.
 * @param newFieldPathInfo java.lang.String
 */
public void setPathInfo(java.lang.String newFieldPathInfo) {
	fieldPathInfo = newFieldPathInfo;
}
/**
 * Set the fieldTransportName property value.
 * @param newFieldTransportName String
 */
public void setTransportName(String newFieldTransportName) {
	fieldTransportName = newFieldTransportName;
}
}
