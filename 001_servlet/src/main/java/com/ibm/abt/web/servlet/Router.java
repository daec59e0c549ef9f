package com.ibm.abt.web.servlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import sun.io.CharToByteConverter;
import sun.io.CharToByteISO8859_1;
import sun.io.MalformedInputException;

/**
 * Servlet for routing to the VisualAge for Smalltalk Web Connection
 */
public class Router extends HttpServlet implements WsiConstants
{
	// static byte[] used to store request header bytes
	public static byte[] HeaderBytes = null;
	// the 'CharToByteISO8859_1' used to convert strings to byte arrays
	private CharToByteISO8859_1 stringConverter=null;
	// the configuration for this servlet
	public RouterConfiguration configuration;
	
	/**
	* Writes the specified string to the log as a debug message
	*
	* @param debugString the message to be logged
	*/
private void addDebugString(String debugString) {
	// add the debug string to the log
	getConfiguration()
		.logMessage("Debug: " + debugString);
}
/**
 * Builds a cookie from the infromation currently in the specified input stream
 * 
 * @param sourceStream input stream
 */
private javax.servlet.http.Cookie buildCookieFromInputStream(java.io.InputStream sourceStream) throws java.io.IOException {
	javax.servlet.http.Cookie targetCookie = null;
	// A null name, which is a length of zero or less, gives no cookie and the remaining fields are
	// not read.
	String name = readNextString(sourceStream);
	if (name != null) {
		// read value info from stream
		targetCookie = new javax.servlet.http.Cookie(name, readNextString(sourceStream));
	}
	// optional info
	if (targetCookie != null) {
		// buffer used to hold the cookie info
		String cookieInfo;
		// is there valid data?
		cookieInfo = readNextString(sourceStream);
		if (cookieInfo != null) {
			targetCookie.setComment(cookieInfo);
		}	
		// is there valid data?
		cookieInfo = readNextString(sourceStream);
		if (cookieInfo != null) {
			targetCookie.setDomain(cookieInfo);
		}	
		// is there valid data?
		cookieInfo = readNextString(sourceStream);
		if (cookieInfo != null) {
			targetCookie.setPath(cookieInfo);
		}	
		// set value info
		targetCookie.setMaxAge(this.readNextInt(sourceStream));
		targetCookie.setVersion(this.readNextInt(sourceStream));
		targetCookie.setSecure(this.readNextInt(sourceStream) != 0);
	}
	return targetCookie;
}
/**
 * Builds a request string and stores it in the specified output stream
 * 
 * @param sourceRequest the request to be serialized
 * @param targetStream output stream
 */
private void buildVastRequestBuffer(javax.servlet.http.HttpServletRequest sourceRequest, java.io.OutputStream targetStream) {		
	// number of total environment variables.
	int envVariableCount = 0;
	byte[] contentBuffer = null;
	// Environment variables are them selves comprised of several informational items:
	// 	1. Name (ie: CONTENT_TYPE)
	//	2. Value (ie: text/html)
	// determine how many environment variables there are to be serialized
	if (sourceRequest.getContentType() != null) {
		envVariableCount++;
	}
	if (sourceRequest.getQueryString() != null) {
		envVariableCount++;
	}
	if (sourceRequest.getMethod() != null) {
		envVariableCount++;
	}
	if (sourceRequest.getPathInfo() != null) {
		envVariableCount++;
	}
	if (sourceRequest.getAttribute("XWSI_CONTENT_DATA") != null) {
		envVariableCount++;
	}	
	// get cookies from the request
	javax.servlet.http.Cookie[] cookiesFromRequest = sourceRequest.getCookies();
	// All cookies together count as one variable. The cookie records are written right after the
	// WSI_COOKIE_COUNT pair.
	if (cookiesFromRequest != null) {
		envVariableCount++;
	}						
	try {			
		// start writing to the stream
		// write HeaderBytes
		targetStream.write(getRequestHeaderBytes());
		// write the number of environment variables
		writeInteger(envVariableCount, targetStream);
		// write the client encoding
		writeString(getConfiguration().getCodePage(), targetStream); 
		// write variable data to the target stream:	
		//  1. Name (ie: CONTENT_TYPE)
		//  2. Value (ie: text/html)	
		if (sourceRequest.getContentType() != null) {
			writeString("CONTENT_TYPE", targetStream);
			writeString(sourceRequest.getContentType(), targetStream);
		}	
		if (sourceRequest.getQueryString() != null) {
			writeString("QUERY_STRING", targetStream);
			writeString(sourceRequest.getQueryString(), targetStream);
		}
		if (sourceRequest.getMethod()!= null) {
			writeString("REQUEST_METHOD", targetStream);
			writeString(sourceRequest.getMethod(), targetStream);
		}
		if (sourceRequest.getPathInfo() != null) {
			writeString("PATH_INFO", targetStream);
			writeString(sourceRequest.getPathInfo(), targetStream);
		}
		// write the 'XWSI_CONTENT_DATA' request attribute, if present
		String contentData = (String)sourceRequest.getAttribute("XWSI_CONTENT_DATA");
		if (contentData != null) {
			// a total of two strings will be written for this variable:
			//
			//	(1). The name of the environment variable ('XWSI_CONTENT_DATA')
			//	(2). The attribute value
			//
			// write the environment name
			writeString("XWSI_CONTENT_DATA", targetStream);
			// write the attribute value
			writeString(contentData, targetStream);									
		}	
		if (cookiesFromRequest != null) {
			// write the cookie array count
			writeString("WSI_COOKIE_COUNT", targetStream);
			writeString(String.valueOf(cookiesFromRequest.length), targetStream);
			// write the data
			saveCookiesToStream(cookiesFromRequest, targetStream);
		}	
		// Send the client document as the last variable
		if (sourceRequest.getContentLength() > 0) {
			// write HTML data to the stream
			contentBuffer = getContentFromRequest(sourceRequest);
		} else {
			if (getConfiguration().getDebug()) {
				addDebugString("Content length: " + sourceRequest.getContentLength());
			}
			// The body is always sent last, so an empty or unknown-length body still goes out as a
			// zero length.
			contentBuffer = new byte[0];
		}
		writeBytes(contentBuffer, targetStream);		
	} catch (java.io.IOException e) {
		// swallow this exception
		return;
	}
}
/**
 * Returns a byte array representing this integer
 * 
 * @param sourceInteger the integer to be represented
 */
private static byte[] byteArrayFromInt(int sourceInteger) {
	// the target array
	byte[] targetArray = new byte[4];
	// Splits the value into two 16-bit halves, stored high half first, giving big-endian order:
	// 70000 (0x00011170) becomes 00 01 11 70.
	int low = sourceInteger & 0xFFFF;
	// An arithmetic shift keeps the sign bits, but only the low 16 bits of each half reach the
	// array, so -1 still becomes FF FF FF FF.
	int high = sourceInteger >> 16;
	putIntoByteArray(targetArray, low, 2);
	putIntoByteArray(targetArray, high, 0);
	return targetArray;
}
/**
 * Clears all bytes in the specified array
 * 
 * @param sourceBytes the byte array
 */
static private void clearBuffer(byte[] sourceBytes) {
	for (int i=0; i < sourceBytes.length; i++) {
		sourceBytes[i] = 0;
	}
}
/**
 * Copies 'sourceLength' number of bytes from the specified 'sourceBytes'
 * and stores them in 'targetBytes' starting at 'startPos';
 * 
 * @param sourceBytes the source
 * @param targetBytes the target
 * @param startPos the initial position to store to
 * @param sourceLength the number of bytes to be copied
 */
static private void copyBytes(byte[] sourceBytes, byte[] targetBytes, int startPos, int sourceLength) {
	int targetLocalIndex=0;
	// When sourceLength is larger than sourceBytes, the extra target positions keep their old
	// values.
	for (int i=startPos; i < startPos + sourceLength; i++) {
		if (targetLocalIndex < sourceBytes.length) {
			targetBytes[i] = sourceBytes[targetLocalIndex];
		}	
		targetLocalIndex++;
	}
}
/**
 * Format the error using the error file.
 *
 * @param errorText - Description of the error processing
 * @return the error using the error file if available
 */
public String formatHtmlError(String errorText)
{
	String errorFileName = getConfiguration().getErrorFileName();
	java.io.FileReader errorFileReader = null;

	String htmlMessage = null;
	try {
		// A missing file, or a null name, lands in the catch, and the default page is used.
		errorFileReader = new java.io.FileReader(errorFileName);
	} catch (Throwable t) {
		// Fail silently
	}
	if (errorFileReader != null) {
		java.io.ByteArrayOutputStream errorTextStream = new java.io.ByteArrayOutputStream();
		java.io.PrintWriter errorTextWriter = new java.io.PrintWriter(errorTextStream);

		java.io.BufferedReader bufReader = new java.io.BufferedReader(errorFileReader);
		String lineRead;
	
		try {
			while ((lineRead = bufReader.readLine()) != null) {
				// Every line starting with '#' is replaced by the error text. All other lines are
				// copied unchanged.
				if((lineRead.length() > 0) && (lineRead.charAt(0) == '#')) {
					errorTextWriter.println(errorText);
				} else {
					errorTextWriter.println(lineRead);
				}
			}
		} catch (java.io.IOException ex) { }
		try {
			bufReader.close();
			errorTextWriter.close();
			htmlMessage = errorTextStream.toString();
		} catch (java.io.IOException ex) { }
	}
	// Also reached when closing fails. A read failure partway through still keeps the lines
	// already copied.
	if (htmlMessage == null)
		htmlMessage = formatHtmlErrorUsingDefault(errorText);

	return htmlMessage;
}
/**
 * Format the error using a default string.
 *
 * @param errorText - Description of the error processing
 * @return the error formated using a default string
 */
private String formatHtmlErrorUsingDefault(String errorText)
{
	java.io.ByteArrayOutputStream messageByteStream = new java.io.ByteArrayOutputStream();
	java.io.PrintWriter messageWriter = new java.io.PrintWriter(messageByteStream);	

	messageWriter.println("<html>");
	messageWriter.println("<head>");
	messageWriter.println("<title>Web Server Interface Error</title>");
	messageWriter.println("</head>");
	messageWriter.println("<body>");
	messageWriter.println("<h1>Web Server Interface Error</h1>");
	messageWriter.println("<p>Error processing an HTTP server transaction."); 
	messageWriter.println(errorText);
	messageWriter.println("<h1>");
	messageWriter.println("</body>");
	messageWriter.println("</html>");		
	messageWriter.close();
	return messageByteStream.toString();
}
/**
 * Returns the current router configuration
 * 
 * @return RouterConfiguration
 */
public RouterConfiguration getConfiguration() {
	return RouterConfiguration.getCurrent();
}
/**
* Reads the content of the HTTP data from the specified request and 
* returns the content in a byte array
* 
* @param request servlet request
*/
private byte[] getContentFromRequest(HttpServletRequest request) {	
	// the input stream used to read the data from the HTTP request
	InputStream contentInputStream=null;
	// the number of bytes declared by the request
	int contentLength = request.getContentLength();
	// the buffer used to collect the data as it arrives
	ByteArrayOutputStream contentStream = new ByteArrayOutputStream();
	// open the input stream
	try {
		contentInputStream = request.getInputStream();
	} catch (Throwable e) {
		// swallow this exception
		getConfiguration().logMessage("An exception occured while opening the input stream for the HTTP request");
		getConfiguration().logMessage(e.toString());				
	}
	if (contentInputStream != null) {
		if (getConfiguration().getDebug()) {
			addDebugString("Reading from input stream");
		}
		try {	
			// read the content from the request until the declared length is reached or the stream ends
			byte[] chunk = new byte[Math.max(0, Math.min(contentLength, 8192))];
			int remaining = contentLength;
			int count;
			// Stops at the declared length or at end of stream, so a shorter body yields fewer
			// bytes, and any bytes past the declared length are left unread.
			while (remaining > 0
					&& (count = contentInputStream.read(chunk, 0, Math.min(chunk.length, remaining))) > 0) {
				contentStream.write(chunk, 0, count);
				remaining -= count;
			}
			// close the stream
			if (getConfiguration().getDebug()) {
				addDebugString("Closing input stream");
			}
			contentInputStream.close();				
		} catch (Throwable e) {
			// swallow this exception
			getConfiguration().logMessage("An exception occured while reading the input stream for the HTTP request");
			getConfiguration().logMessage(e.toString());
		}
		// Also reached after a read failure, so the stream is closed on both paths. On success
		// this is a second close.
		try {
			if (contentInputStream != null) {
				contentInputStream.close();
			}
		} catch (Throwable e) {
			// swallow this exception
		}
	}
	byte[] targetBuffer = contentStream.toByteArray();
	if (getConfiguration().getDebug()) {
		addDebugString("Buffer contents: ");
		addDebugString(new String(targetBuffer));
	}
	return targetBuffer;
}
/** 
 * Returns byte array as this static class variable.
 * 
 * @return byte[] the initial bytes for a HTTP Server request
 */
static private byte[] getRequestHeaderBytes() {
	// Built once and shared across requests. Concurrent first calls may each build the array, but
	// they produce the same bytes. reset() forces a rebuild.
	if (HeaderBytes == null) {
		// Twenty bytes are five 4-byte slots: the cookie from offset 0, revision level at 4-7,
		// reserved zero at 8-11, slot 12-15 left zero, and the function code at 16-19.
		byte[] tmpHeader = new byte[20];
		// build the header from several informational pieces:
		// 		1. The magic cookie
		//		2. The specification revision level
		//		3. Reserved value ("0")
		//		4. The function code to use
		int functionCode;
		int nextPosition = 0;
		// write the cookie string to the byte array
		for (int i=0; i < WSI_MAGIC_COOKIE.length; i++) {		
			tmpHeader[i] = (byte)java.lang.Integer.parseInt(WSI_MAGIC_COOKIE[i], 16);
		}
		// The revision level always starts at offset 4, so any cookie bytes past offset 3 would be
		// overwritten.
		nextPosition++;
		// spec. rev. level and reserved value
		copyBytes(byteArrayFromInt (0x2), tmpHeader, nextPosition*4, 4);
		nextPosition++;
		copyBytes(byteArrayFromInt(0x0), tmpHeader, nextPosition*4, 4);
		nextPosition++;
		// function code
		nextPosition++;
		functionCode = 0x1;
		copyBytes(byteArrayFromInt(functionCode), tmpHeader, nextPosition*4, 4);
		HeaderBytes = tmpHeader;
	}
	return HeaderBytes;
}
/**
 * Returns an information string describing this servlet
 */
public String getServletInfo() {
	return "Servlet used to route requests to the VisualAge for Smalltalk Web Connection.";
}
/**
 * Returns the 'CharToByteISO8859_1' used to write strings to the stream
 */
private CharToByteConverter getStringConverter() {
	if (stringConverter == null) {
		stringConverter = new CharToByteISO8859_1();
	}
	return stringConverter;
}
/**
 * Returns the key for the String object passed in
 *
 * @param key system key for value
 */
private String headerKeyFor(String key)
{	
	// Only these two keys are renamed. Every other key passes through unchanged.
	if ("_X_ABTWSI_LOCATION".equals(key)) {
		return "Location";
	} else if ("_X_ABTWSI_CONTENT_TYPE".equals(key)) {
		return "Content-Type";
	} else {
		return key;
	}
}
/**
 * Creates a new Integer from 4 bytes in hi to lo order
 * 
 * @param theByteArray the byte array
 */
private int intFromByteArray(byte[] theByteArray) {
	int i = 0;
	int bitMask = 0xFF;
	// Reverses byteArrayFromInt: bytes 00 00 01 2C give 300, and FF FF FF FF gives -1.
	i = (((theByteArray[0] & bitMask) << 8) + (theByteArray[1] & bitMask)) << 16;
	i += (((theByteArray[2] & bitMask) << 8) + (theByteArray[3] & bitMask));
	return i;
}
/**
 * Processes the response bytes from the specified input stream 
 * and transfers the information to the HttpServletResponse object
 * 
 * @param responseInputStream the input stream (socket connection)
 * @param targetResponse the HttpServletResponse object
 */
private void processResponseHeaderBytes(java.io.InputStream responseInputStream, HttpServletResponse targetResponse) throws java.io.IOException {
	// read the first 12 bytes
	byte[] bytes = new byte[12];
	// the bytes that describe the entry count
	byte[] entryCountBytes = new byte[4];
	// the number of header entries
	int headerEntryCount = 0;		
	// The number of cookies represented by the response bytes
	int cookieCount = 0;
	Cookie tempCookie = null;
	// read the header bytes
	new java.io.DataInputStream(responseInputStream).readFully(bytes);
	// the header count is represented by the last four bytes
	for (int i = 8; i < 12; i++) {
		entryCountBytes[i-8] = bytes[i];	
	}			
	headerEntryCount = intFromByteArray(entryCountBytes);				
	// loop through the header entries read from the socket connection; each entry
	// consists of a key string followed by a value string, each of which is
	// preceded by a 4-byte length
	String attributeName;
	String valueString = null;
	String key;
	for (int i=0; i < headerEntryCount; i++) {
		// read the key, then the value
		key = readNextString(responseInputStream);
		valueString = readNextString(responseInputStream);
		// map special keys to HTTP header names
		attributeName = headerKeyFor(key);
		if (attributeName != null && valueString != null) {
			// Keys are compared after headerKeyFor, so only the two mapped keys become Location
			// and Content-Type. The status and cookie keys arrive as sent.
			if (attributeName.equals("WSI_COOKIE_COUNT")) {
				// A non-numeric value throws NumberFormatException, which is not caught here.
				cookieCount = java.lang.Integer.parseInt(valueString);						
			} else if (attributeName.equals("Content-Type")) {
				// set the content type, which must be done using a specific method
				targetResponse.setContentType(valueString);
			} else if (attributeName.equals("_X_ABTWSI_STATUS_CODE")) {
				// set the status code
				targetResponse.setStatus(Integer.parseInt(valueString));
			} else {
				targetResponse.setHeader(attributeName, valueString);
			}	
		}
	}
	// add each of these cookies to the response	
	for (int i=0; i < cookieCount; i++) {
		tempCookie = buildCookieFromInputStream(responseInputStream);
		if (tempCookie != null) {
			targetResponse.addCookie(tempCookie);
		}
	}						
}
/**
 * Puts a 16-bit value into a byte array at arbitrary
 * position, high byte first
 * 
 * @param sourceArray the source array
 * @param sourceInt the integer to be added to the array
 * @param position the position to start adding to
 */
static private void putIntoByteArray(byte[] sourceArray, int sourceInt, int position) {
	// Writes two bytes, at position and position + 1, so position + 1 must be inside the array.
	sourceArray[position + 1] = (byte)(sourceInt & 0xFF);
	sourceArray[position] = (byte)(sourceInt  >> 8);
}
/**
 * Reads the next integer in the stream and returns this value
 * 
 * @param sourceStream the input stream
 */
private int readNextInt(java.io.InputStream sourceStream) throws java.io.IOException {
	byte[] tempBytes = new byte[4];
	// four bytes in high to low order
	new java.io.DataInputStream(sourceStream).readFully(tempBytes);
	return intFromByteArray(tempBytes);
}
/**
 * Reads the next string from the stream
 * 
 * @param sourceStream the input stream
 */
private String readNextString(java.io.InputStream sourceStream) throws java.io.IOException {
	// a temporary byte array (used to get the data value)
	byte[] tmpByteArray = null;
	int byteCount = 0;
	// value (String) instance var.
	String valueString = null;
	// A length of zero or less returns null without reading further bytes, so an empty string and
	// null both arrive as null.
	byteCount = readNextInt(sourceStream);
	if (byteCount > 0) {
		tmpByteArray = new byte[byteCount];
		// the length has been read; the remaining bytes are the value
		new java.io.DataInputStream(sourceStream).readFully(tmpByteArray);
		valueString = new String(tmpByteArray);
	}		
	return valueString;
}
/**
 * Reset the reusable object HeaderBytes
 */
public static void reset() {
	HeaderBytes = null;
}
/**
 * Saves the specified cookies to the specified
 * output stream. This method simply writes the relevant data members
 * to the output stream.
 */
private void saveCookiesToStream(Cookie[] theCookies, java.io.OutputStream targetStream)
						 throws java.io.IOException {
	// The field order must match buildCookieFromInputStream: five length-prefixed strings, then
	// max age, version and a secure flag, each as 4-byte integers.
	for (int i=0; i < theCookies.length; i++) {
		// write the name
		writeString(theCookies[i].getName(), targetStream);				
		// write the value
		writeString(theCookies[i].getValue(), targetStream);				
		// write the comment
		writeString(theCookies[i].getComment(), targetStream);				
		// write the domain
		writeString(theCookies[i].getDomain(), targetStream);					
		// write the path
		writeString(theCookies[i].getPath(), targetStream);						
		// write the max age
		writeInteger(theCookies[i].getMaxAge(), targetStream);					
		// write the version
		writeInteger(theCookies[i].getVersion(), targetStream);					
		// write the security value
		writeInteger(theCookies[i].getSecure() ? 1 : 0, targetStream);
	}
}
/**
 * Passes the request to the appropriate Smalltalk transport (application).
 *
 * @param request the servlet request
 * @param response the servlet response
 */
public void service(HttpServletRequest request, HttpServletResponse response) throws javax.servlet.ServletException, java.io.IOException {
	ByteArrayOutputStream targetStream = new ByteArrayOutputStream();
	boolean debugMode = getConfiguration().getDebug();
	// the path information
	String pathInfo = request.getPathInfo();
	String hostName = null;
	// the transport to be used by this HTTP request
	WsiTransport targetTransport;
	// the socket to be used for this request
	Socket targetSocket = null;
	// A default only. A Content-Type entry in the response header replaces it.
	response.setContentType("text/html");
	// output stream used to write data back to the client
	OutputStream clientOutputStream=null;
	// input stream
	InputStream responseInputStream = null;				
	// build the request
	if (pathInfo != null && pathInfo.length() > 0) {
		if (debugMode) {
			addDebugString("Looking for transport to be used.");
		}	
		targetTransport = getConfiguration().getTransportForPathInfo(pathInfo);
		// create a socket that is connected to the Smalltalk transport
		if (targetTransport != null) {
			try {			
				hostName = targetTransport.getHostName();
				// "-" as the host name stands for the machine running this servlet.
				if (hostName.equals("-")) {
					hostName = InetAddress.getLocalHost().getHostName();
				}
				if (debugMode) {
					addDebugString("Host name of target transport: " + hostName);
					addDebugString("Creating new socket.");
				}				
				targetSocket = new Socket(hostName, targetTransport.getPortNumber());	
			} catch (java.net.UnknownHostException e) {
				// UnknownHostException is a subclass of IOException, so this handler must stay
				// ahead of the next one.
				getConfiguration().logMessage(e.toString());
				// unable to determine the host name or port number for the transport
				if (!debugMode) {	
					try {		
						writeHtmlError(e.toString(), response);					
						return;						
					} catch (java.io.IOException e2) {
						// fall through and rethrow the original exception
					}	
				} else {
					getConfiguration().logMessage("Host name of target transport: " + hostName);
				} 
				// there is no reason to continue
				throw e;
			} catch (java.io.IOException e) {
				getConfiguration().logMessage(e.toString());
				// unable to establish a connection to the transport
				if (!debugMode) {	
					try {		
						writeHtmlError(e.toString(), response);					
						return;						
					} catch (java.io.IOException e2) {
						// fall through and rethrow the original exception
					}	
				} 
				// there is no reason to continue
				throw e;
			}	
			try {
				// set the time out value
				if (debugMode) {
					addDebugString("Setting socket timeout value.");
				}	
				// The configured timeout makes a blocked read throw SocketTimeoutException, which
				// the IOException handler below catches.
				targetSocket.setSoTimeout(getConfiguration().getSoTimeout());
				// build the request
				if (debugMode) {
					addDebugString("Building request data structure to be passed to Smalltalk.");
				}	
				buildVastRequestBuffer(request, targetStream);
				if (debugMode) {
					addDebugString("Writing to socket.");
				}				
				// The whole request is built in memory first and then sent in one write.
				targetSocket.getOutputStream().write(targetStream.toByteArray());
				responseInputStream = targetSocket.getInputStream();
				if (debugMode) {
					addDebugString("Reading header bytes from socket.");
				}
				processResponseHeaderBytes(responseInputStream, response);
				// number of HTML bytes in the response (used to create a stream of
				// appropriate size)
				byte[] htmlByteBuffer = new byte[4];
				// The body arrives as a 4-byte length and then bytes. A negative length makes the
				// allocation throw, which ends the relay through finally.
				int bytesRead = 0;
				// get the html data							
				new java.io.DataInputStream(responseInputStream).readFully(htmlByteBuffer);
				// size the HTML data buffer accordingly
				htmlByteBuffer = new byte[intFromByteArray(htmlByteBuffer)];
				if (debugMode) {
					addDebugString("Reading HTML bytes from socket.");
				}							
				clientOutputStream = response.getOutputStream();
				// Reads until read returns 0 or -1, meaning end of stream, not until the declared
				// length. A zero-length buffer returns 0 at once.
				while ((bytesRead = responseInputStream.read(htmlByteBuffer)) > 0) {
					if (debugMode) {
						addDebugString("Writing HTML to the HttpServletResponse stream. Number of bytes: " + bytesRead);
					}
					clientOutputStream.write(htmlByteBuffer, 0, bytesRead);
					clearBuffer(htmlByteBuffer);

				}
				// done with the socket
				if (debugMode) {
					addDebugString("Closing socket. ");
				}
				targetSocket.close();					
				// done with the stream
				if (debugMode) {
					addDebugString("Closing HTML stream. ");
				}						
				clientOutputStream.close();
				return;
			} catch (java.io.IOException e) {
				getConfiguration().logMessage(e.toString() );
				// in a catch...cannot assume success
				try {
					targetSocket.close();
					// Once the response output stream is open, debug mode rethrows instead of
					// trying an error page.
					if (debugMode && clientOutputStream != null) {
						// the response stream is already open; skip writing the error page
						throw e;
					} else {
						// getWriter throws IllegalStateException after getOutputStream has been
						// used, and that is caught below.
						try {		
							writeHtmlError(e.toString(), response);						
							return;
						} catch (java.io.IOException | IllegalStateException e2) {
							// give up; the writer can't be had once the output stream is open
						}	
					}
				} catch (java.io.IOException outer) {
					// swallow this exception
					// give up...
					return;
				}	
			} finally {
				// closed here too when a runtime exception ends the relay
				targetSocket.close();
			}
		} else {
			String errorMessage = "No valid link entries for this request were found in the configuration file";
			try {	
				writeHtmlError(errorMessage, response);
			} catch (java.io.IOException e2) {
				// Used only when the error page itself cannot be written.
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorMessage);
			}	
		}	
	} else {
		String errorMessage = "The 'PATH_INFO' environment variable was not set by the calling program.";
		try {	
			// write the HTML response to the client with the error information
			writeHtmlError(errorMessage, response);
		} catch (java.io.IOException e) {
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorMessage);
		}	
	}
}
/**
 * Writes the specified byte array to the specified byte stream
 * 
 * @param sourceBytes the byte array
 * @param targetStream the output stream
 */
private void writeBytes(byte[] sourceBytes, java.io.OutputStream targetStream) {
	try {
		// write the number of bytes stored to the stream
		targetStream.write(byteArrayFromInt(sourceBytes.length));
		// The 4-byte length always precedes the data. An IOException is logged, and the stream
		// keeps whatever was already written.
		if (sourceBytes.length > 0) {
			// write the bytes
			targetStream.write(sourceBytes);
		}	
	} catch (java.io.IOException e) {
		// swallow this exception
		getConfiguration().logMessage(e.toString());
	}
}
/**
 * Writes the specified error message to the specified Servlet Response
 *
 * @param sourceMessage - Description of the error processing
 * @param theResponse - the servlet Response
 */
private void writeHtmlError(String sourceMessage, HttpServletResponse theResponse)
	throws IOException {
	// the printwriter used to write the HTML data to the client
	PrintWriter respWriter;
	String htmlErrorMessage;
	// Calling getWriter commits this response to a writer, so callers must not have opened its
	// output stream.
	respWriter = theResponse.getWriter();
	if (respWriter != null) {
		htmlErrorMessage = formatHtmlError(sourceMessage);
		respWriter.print(htmlErrorMessage);
		respWriter.close();
	}
}
/**
 * Writes the specified integer to the stream
 * 
 * @param sourceInt the integer
 * @param targetStream the output stream
 */
private void writeInteger(int sourceInt, java.io.OutputStream targetStream) throws java.io.IOException {
	targetStream.write(byteArrayFromInt(sourceInt));
}
/**
 * Writes the specified string to the stream; synchronized, as the string
 * converter is shared by the requests that this servlet serves at once
 * 
 * @param sourceString the string
 * @param targetStream the output stream
 */
private synchronized void writeString(String sourceString, java.io.OutputStream targetStream) {
	// A null string goes out as a zero length, the same as an empty one.
	if (sourceString == null) {
		writeBytes(new byte[0], targetStream);
	} else {
		try {
			byte[] tmpBytes = getStringConverter().convertAll(sourceString.toCharArray());
			writeBytes(tmpBytes, targetStream); 
		} catch (MalformedInputException e) {
			// If the ISO-8859-1 conversion fails, the bytes come from the platform default charset
			// instead.
			writeBytes(sourceString.getBytes(), targetStream);
		}
	}	
}
}
