package com.ibm.abt.web.servlet;

/**
 * Constants of the protocol between the router and the Smalltalk server.
 */
public interface WsiConstants {
	/**
	 * The first four bytes of every request header, as two-digit hex strings.
	 */
	String[] WSI_MAGIC_COOKIE = { "57", "53", "49", "00" };
}
