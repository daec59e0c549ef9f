package com.ibm.abt.web.servlet;

/**
 * A transport entry.
 * 
 */
public class  WsiTransport {
	protected transient java.beans.PropertyChangeSupport propertyChange;
	/**
	 * Empty strings are the defaults for fields a short TRANSPORT line never reached.
	 */
	private java.lang.String fieldLibraryName = new String();
	private java.lang.String fieldHostName = new String();
	/**
	 * Compared with link transport names using case-sensitive equality.
	 */
	private java.lang.String fieldTransportName = new String();
	/**
	 * Stays 0 when the TRANSPORT line gives no port.
	 */
	private int fieldPortNumber = 0;
/**
 * Return the fieldHostName property value.
 * @return java.lang.String
 */
public java.lang.String getHostName() {
	return fieldHostName;
}
/**
 * Return the fieldLibraryName property value.
 * @return java.lang.String
 */
public java.lang.String getLibraryName() {
	return fieldLibraryName;
}
/**
 * Return the fieldPortNumber property value.
 * @return int
 */
public int getPortNumber() {
	return fieldPortNumber;
}
/**
 * Return the fieldTransportName property value.
 * @return String
 */
public String getTransportName() {
	return fieldTransportName;
}
/**
 * Set the fieldHostName property value.
 * @param newFieldHostName java.lang.String
 */
public void setHostName(java.lang.String newFieldHostName) {
	fieldHostName = newFieldHostName;
}
/**
 * Set the fieldLibraryName property value.
 * @param newFieldLibraryName java.lang.String
 */
public void setLibraryName(java.lang.String newFieldLibraryName) {
	fieldLibraryName = newFieldLibraryName;
}
/**
 * Set the fieldPortNumber property value.
 * @param newFieldPortNumber int
 */
public void setPortNumber(int newFieldPortNumber) {
	fieldPortNumber = newFieldPortNumber;
}
/**
 * Set the fieldTransportName property value.
 * @param newFieldTransportName String
 */
public void setTransportName(String newFieldTransportName) {
	fieldTransportName = newFieldTransportName;
}
}
