package com.ibm.abt.web.servlet;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import sun.io.CharToByteConverter;
import sun.io.CharToByteISO8859_1;
import sun.io.MalformedInputException;

/** 
 * <p> This servlet class receives HTTP requests from an application
 * server and passes them to the appropriate VisualAge Smalltalk
 * server. The servlet then returns HTML results received from the
 * Smalltalk server back to the originating client.</p>
 * <p> This servlet relies on a configuration file loaded by
 * <b>RouterConfiguration</b>. </p>
 * <p> The class <b>RouterConfiguration</b> must be appropriately
 * configured before this servlet attempts to process any requests.</p>
 */
public class Router extends HttpServlet implements WsiConstants {

	/**
	 * The byte array used to preface all requests sent to the
	 * Smalltalk server.
	 */
	public static byte[] HeaderBytes = null;

	/**
	 * The configuration that guides the behavior of this router.
	 */
	public RouterConfiguration configuration;

	/**
	 * The character to byte converter that converts <code>String</code> objects to 
	 * arrays of <code>byte</code>.
	 */
	private CharToByteISO8859_1 stringConverter;

	/**
	 * Appends a <code>String</code> message to the debug
	 * messages by logging it through the current configuration.
	 * @param debugString the String to be logged
	 */
	private void addDebugString(String debugString) {
		getConfiguration().logMessage("Debug: "  + debugString);
	}

	/**
	 * Constructs and returns a <code>Cookie</code> object from an
	 * <code>InputStream</code> assumed to contain cookie data.
	 * @param inStream the input stream containing cookie data.
	 * @return the newly constructed <code>Cookie</code> object.
	 */
	private Cookie buildCookieFromInputStream(InputStream inStream) throws java.io.IOException {
		// Fields are read in the order saveCookiesToStream writes them: name, value, comment,
		// domain and path as strings, then max age, version and the secure flag as four-byte
		// integers.
		String cookieName = readNextString(inStream);
		Cookie cookie = null;
		String propValue = null;

		if (cookieName != null) {
			cookie = new Cookie(cookieName, readNextString(inStream));
			if (cookie != null) {
				propValue = readNextString(inStream);
				if (propValue != null)
					cookie.setComment(propValue);
				propValue = readNextString(inStream);
				if (propValue != null)
					cookie.setDomain(propValue);
				propValue = readNextString(inStream);
				if (propValue != null)
					cookie.setPath(propValue);
				cookie.setMaxAge(readNextInt(inStream));
				cookie.setVersion(readNextInt(inStream));
				// Any nonzero value means secure.
				cookie.setSecure(readNextInt(inStream) != 0);
			}
		}
		return cookie;
	}

	/**
	 * <p> Collects data from the <code>HttpServletRequest</code>
	 * object and writes it to <var>outStream</var>. </p> 
	 * @param request the request to be sent to the configured VisualAge Smalltalk server
	 * @param outStream the stream to which the data is written.
	 */
	private void buildVastRequestBuffer(HttpServletRequest request, OutputStream outStream) {
		// propertyCount counts only the optional name/value entries, so each test here must match
		// its write test below. The code page written first and the content bytes written last are
		// not counted. The cookie entry counts once, however many cookie records follow it. For
		// example, a request with a query string, method and path info, and no content type,
		// attribute or cookies, gives 3.
		int propertyCount = 0;
		String propertyString = null;
		Cookie[] cookies = null;

		if (request.getContentType() != null)
			propertyCount++;
		if (request.getQueryString() != null)
			propertyCount++;
		if (request.getMethod() != null)
			propertyCount++;
		if (request.getPathInfo() != null)
			propertyCount++;
		if (request.getAttribute("XWSI_CONTENT_DATA") != null)
			propertyCount++;
		cookies = request.getCookies();
		if (cookies != null)
			propertyCount++;

		try {
			// write appropriate header bytes
			outStream.write(getRequestHeaderBytes());
			// next four byte integer is # of properties contained in this buffer
			writeInteger(propertyCount, outStream);
			// The code page to be used is always written first.
			propertyString = getConfiguration().getCodePage();
			writeString(propertyString, outStream);
			if (request.getContentType() != null) {
				writeString("CONTENT_TYPE", outStream);
				writeString(request.getContentType(), outStream);
			}
			if (request.getQueryString() != null) {
				writeString("QUERY_STRING", outStream);
				writeString(request.getQueryString(), outStream);
			}
			if (request.getMethod() != null) {
				writeString("REQUEST_METHOD", outStream);
				writeString(request.getMethod(), outStream);
			}
			if (request.getPathInfo() != null) {
				writeString("PATH_INFO", outStream);
				writeString(request.getPathInfo(), outStream);
			}
			propertyString = (String) request.getAttribute("XWSI_CONTENT_DATA");
			if (propertyString != null) {
				writeString("XWSI_CONTENT_DATA", outStream);
				writeString(propertyString, outStream);
			}

			// note that the arguments for the cookies are stored in the cookie object; they require
			// no further processing.
			if (cookies != null) {
				writeString("WSI_COOKIE_COUNT", outStream);
				writeString(String.valueOf(cookies.length), outStream);
				saveCookiesToStream(cookies, outStream);
			}

			byte[] buf;
			// An unknown length (-1) is treated like zero, so only a zero length field is sent.
			if (request.getContentLength() > 0) 
				buf = getContentFromRequest(request);
			else {
				if (getConfiguration().getDebug())
					addDebugString("Content length: " + request.getContentLength());
				buf = new byte[0];
			}
			writeBytes(buf, outStream);
		}
		catch (IOException io) {
		}
	}

	/**
	 * Returns a byte array that contains all four
	 * bytes that represent <var>theInt</var>.
	 * @param theInt the integer to be converted into a byte array.
	 * @return the newly constructed, four byte byte array.
	 */
	private static byte[] byteArrayFromInt(int theInt) {
		// Big-endian: 0x01020304 puts 0x0102 at indexes 0-1 and 0x0304 at indexes 2-3, giving 01
		// 02 03 04.
		byte[] byteArray = new byte[4];
		int lo = (theInt & 0xFFFF);
		// The shift keeps the sign, but putIntoByteArray keeps only the low 16 bits, so -1 becomes
		// FF FF FF FF.
		int hi = (theInt >> 16);

		putIntoByteArray(byteArray, lo, 2);
		putIntoByteArray(byteArray, hi, 0);
		return byteArray;
	}

	/**
	 * Sets all of the bytes contained within <var>byteArray</var>
	 * to zero.
	 * @param byteArray the byte array that is to be 'cleared' or reinitialized.
	 */
	private static void clearBuffer(byte[] byteArray) {
		int i;

		for (i = 0; i < byteArray.length; i++)
			byteArray[i] = 0;
	}

	/**
	 * Copies the bytes contained by <var>sourceByteArray</var> to
	 * <var>targetByteArray</var> starting at the position <var>targetOffset</var>, 
	 * copying <var>numBytesToCopy</var> bytes. Assumes that both the source
	 * and target arrays are already initialized byte arrays. If the number
	 * of bytes in <var>sourceByteArray</var> is less than <var>numBytesToCopy</var>
	 * then the remaining target bytes are left unchanged.
	 * @param sourceByteArray the byte array that supplies elements to be copied
	 * @param targetByteArray the byte array that receives the elements to be copied.
	 * @param targetOffset the 0-based offset into the target byte array at which 
	 * copying is to begin.
	 * @param numBytesToCopy the number of bytes to be copied from the source byte
	 * array to the target byte array.
	 */
	private static void copyBytes(byte[] sourceByteArray, byte[] targetByteArray, int targetOffset, int numBytesToCopy) {
		int sourceByteIndex = 0;
		int i = 0;

		for (i = targetOffset; i < targetOffset + numBytesToCopy; i++) {
			if (sourceByteIndex < sourceByteArray.length)
				targetByteArray[i] = sourceByteArray[sourceByteIndex];
			sourceByteIndex++;
		}
	}

	/**
	 * Formats the <code>String</code> object <var>errorString</var>
	 * into a one or multi-line representation. Uses the name of the
	 * html error template file contained by the configuration to
	 * read html from a file that serves as the html template. Within
	 * the template, any line that starts with the character "#" is
	 * replaced by the error message. All other lines are transferred
	 * directly to the newly created string. Falls back to a default
	 * template if the file cannot be used.
	 * @param errorString the string to be converted into a region
	 * of the html template specified by the configuration.
	 * @return the <code>String</code> object representing the 
	 * complete string.
	 */
	public String formatHtmlError(String errorString) {
		String fileName;
		FileReader fileReader;
		String resultString = null;

		// Read the error information from a file
		fileName = getConfiguration().getErrorFileName();
		fileReader = null;
		try {
			// Any failure to open, including a null file name, leads to the default template.
			fileReader = new FileReader(fileName);
		}
		catch (Throwable throwable) {
		}
		if (fileReader != null) {
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			PrintWriter printWriter = new PrintWriter(outputStream);
			BufferedReader bufferedReader = new BufferedReader(fileReader);
			String line;
			try {
				// A line is a placeholder when its first character is '#'. Each such line is
				// replaced whole by errorString, so a template may hold several.
				while ((line = bufferedReader.readLine()) != null) {
					if (line.length() > 0 && line.charAt(0) == '#')
						printWriter.println(errorString);
					else
						printWriter.println(line);
				}
			}
			catch (IOException e) {
			}
			// Also reached after a read error, so a partly copied template is still returned. Only
			// a failed close falls back to the default.
			try {
				bufferedReader.close();
				printWriter.close();
				resultString = outputStream.toString();
			}
			catch (IOException e) {
			}
		}
		if (resultString == null)
			resultString = formatHtmlErrorUsingDefault(errorString);
		return resultString;
	}

	/**
	 * Returns the <code>String</code> object representation of
	 * <var>errorString</var>. Uses a default html error
	 * template string.
	 * @param errorString the string to be inserted into the 
	 * default template.
	 * @return the newly constructed stream contents as a
	 * <code>String</code>.
	 */
	private String formatHtmlErrorUsingDefault(String errorString) {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		PrintWriter printWriter = new PrintWriter(outputStream);

		printWriter.println("<html>");
		printWriter.println("<head>");
		printWriter.println("<title>Web Server Interface Error</title>");
		printWriter.println("</head>");
		printWriter.println("<body>");
		printWriter.println("<h1>Web Server Interface Error</h1>");
		printWriter.println("<p>Error processing an HTTP server transaction.");
		printWriter.println(errorString);
		printWriter.println("<h1>");
		printWriter.println("</body>");
		printWriter.println("</html>");
		printWriter.close();
		return outputStream.toString();
	}

	/**
	 * Returns the configuration for this servlet router.
	 * @return the current configuration object for the 
	 * router servlet.
	 */
	public RouterConfiguration getConfiguration() {
		return RouterConfiguration.getCurrent();
	}

	/**
	 * Returns a byte array that holds the contents of
	 * <var>request</var>. The entire contents are read
	 * from the input stream of the request by this method.
	 * @param request the request from which to retrieve the
	 * contents.
	 * @return the byte array that contains the contents 
	 * of <var>request</var>.
	 */
	private byte[] getContentFromRequest(HttpServletRequest request) {
		InputStream inputStream = null;
		int bytesRead;
		int numBytesRead;
		int contentLength = request.getContentLength();
		ByteArrayOutputStream contentStream = new ByteArrayOutputStream();
		byte[] content;

		try {
			inputStream = request.getInputStream();
		}
		catch (Throwable exception) {
			getConfiguration().logMessage("An exception occured while opening the input stream for the HTTP request");
			getConfiguration().logMessage(exception.toString());
		}
		if (inputStream != null) {
			if (getConfiguration().getDebug())
					addDebugString("Reading from input stream");
			try {
				numBytesRead = 0;
				bytesRead = 0;
				// The chunk is at most 8192 bytes and smaller for short bodies; a declared length
				// of 100 allocates 100.
				byte[] chunk = new byte[Math.max(0, Math.min(contentLength, 8192))];
				// Read until the declared length is reached or the stream ends
				while (bytesRead < contentLength
						&& (numBytesRead = inputStream.read(chunk, 0, Math.min(chunk.length, contentLength - bytesRead))) >= 0) {
					// Each read asks for no more than the bytes still declared, so the result
					// never exceeds contentLength. A stream that ends early gives a shorter array,
					// and writeBytes then sends that shorter length.
					contentStream.write(chunk, 0, numBytesRead);
					bytesRead += numBytesRead;
				}
				if (getConfiguration().getDebug())
					addDebugString("Closing input stream");
				inputStream.close();
			}
			catch (Throwable exception) {
				getConfiguration().logMessage("An exception occured while reading the input stream for the HTTP request");
				getConfiguration().logMessage(exception.toString());
			}
			// Also runs when reading failed, so the stream is closed on that path too.
			try {
				if (inputStream != null)
					inputStream.close();
			}
			catch (Throwable exception) {
			}
		}
		content = contentStream.toByteArray();
		if (getConfiguration().getDebug()) {
			addDebugString("Buffer contents: ");
			addDebugString(new String(content));
		}
		return content;
	}

	/**
	 * Returns the byte array that forms the beginning bytes
	 * of any requests made by this router to a Smalltalk 
	 * server. Constructs the bytes if necessary.
	 * @return the byte array that is the initial section of 
	 * the requests made by this router to a Smalltalk server.
	 */
	private static byte[] getRequestHeaderBytes() {
		int fieldNum;
		byte[] byteArray;
		int i;

		// Built once and kept in the static field until reset(). This is not synchronized:
		// concurrent first calls may each build an array, and all builds have identical content.
		if (HeaderBytes == null) {
			fieldNum = 0;
			// Five four-byte fields: the magic cookie, then 2, then 0, then a field left zero,
			// then 1.
			byteArray = new byte[20];
			// Each entry is one byte given in hex. Entries past the fourth would be overwritten by
			// the field written next.
			for (i = 0; i < WsiConstants.WSI_MAGIC_COOKIE.length; i++)
				byteArray[i] = (byte) Integer.parseInt(WsiConstants.WSI_MAGIC_COOKIE[i], 16);
			fieldNum++;

			copyBytes(byteArrayFromInt(2), byteArray, fieldNum * 4, 4);
			fieldNum++;
			copyBytes(byteArrayFromInt(0), byteArray, fieldNum * 4, 4);
			// The second increment skips field 3, which stays zero.
			fieldNum++;
			fieldNum++;
			copyBytes(byteArrayFromInt(1), byteArray, fieldNum * 4, 4);

			HeaderBytes = byteArray;
		}
		return HeaderBytes;
	}

	/** 
	 * Returns a <code>String</code> object that describes
	 * this servlet class.
	 * @return the string describing this servlet.
	 */
	public String getServletInfo() {
		return "Servlet used to route requests to the VisualAge Smalltalk Web Connection.";
	}

	/** 
	 * Returns the character to byte converter that converts <code>String</code> objects to 
	 * arrays of <code>byte</code>. Lazily instantiates the converter. 
	 * @return the <code>CharToByteISO8859_1</code> object that converts <code>String</code> 
	 * objects to arrays of <code>byte</code>.
	 */
	private CharToByteConverter getStringConverter() {
		// Lazy creation has no lock of its own; it is reached only from writeString, which is
		// synchronized.
		if (stringConverter == null)
			stringConverter = new CharToByteISO8859_1();
		return stringConverter;
	}

	/**
	 * Returns the string that is used to record
	 * the header value, probably by calling
	 * <code>HttpServletResponse</code>::<code>setHeader()</code>.
	 * @param keyName the token used to communicate the
	 * value from the Smalltalk image to the servlet.
	 * @return the key to be used when calling <code>setHeader()</code>.
	 */
	private String headerKeyFor(String keyName) {
		if ("_X_ABTWSI_LOCATION".equals(keyName))
			return "Location";
		if ("_X_ABTWSI_CONTENT_TYPE".equals(keyName))
			return "Content-Type";
		return keyName;
	}

	/**
	 * Returns the integer equivalent of the four elements
	 * contained by <var>byteArray</var>.
	 * @param byteArray the byte array that contains the 
	 * integer to be returned.
	 * @return the four byte integer represented by the byte
	 * array <var>byteArray</var>
	 */
	private int intFromByteArray(byte[] byteArray) {
		int hi;
		int lo;
		int unsigned = 0xFF;

		hi = ((byteArray[0] & unsigned) << 8) + (byteArray[1] & unsigned);
		lo = ((byteArray[2] & unsigned) << 8) + (byteArray[3] & unsigned);
		// hi << 16 overflows for hi >= 0x8000, which yields the two's-complement value. FF FF FF
		// FF gives -65536 + 65535 = -1, the inverse of byteArrayFromInt.
		return (hi << 16) + lo;
	}

	/**
	 * Parses a stream containing encoded header data
	 * and sets the encoded headers into the response
	 * object.
	 * @param socketDataIn input stream from the Smalltalk
	 * server. Should contain encoded headers.
	 * @param res the <code>HttpServletResponse</code> object
	 * that is to receive the header information.
	 */
	private void processResponseHeaderBytes(InputStream socketDataIn, HttpServletResponse res) throws java.io.IOException {
		byte[] buffer;
		int i;
		byte[] intByteArray;
		String propName;
		String propValue;
		int numProperties;
		int numCookies;
		Cookie cookie;

		// 3 four byte integers make up the response header. Only the
		// third integer is used: it is the number of response properties
		// that are stored in the next section of bytes.
		buffer = new byte[12];
		intByteArray = new byte[4];
		propName = null;
		propValue = null;
		numCookies = 0;
		cookie = null;
		// Blocks until all 12 bytes arrive, subject to the socket timeout, or throws EOFException.
		new DataInputStream(socketDataIn).readFully(buffer);
		for (i = 8; i < 12; i++)
			intByteArray[i - 8] = buffer[i];
		numProperties = intFromByteArray(intByteArray);

		// Process the response properties. Each property is made up of
		// a name/value pair, with the name coming first. Every name
		// and value pair starts with a four byte integer that holds
		// the length of that name/value. These are followed by a series
		// of bytes that hold the name or value data.
		for (i = 0; i < numProperties; i++) {
			propName = readNextString(socketDataIn);
			propValue = readNextString(socketDataIn);
			// Mapping happens before the checks below, so _X_ABTWSI_CONTENT_TYPE reaches
			// setContentType. A pair with an empty name or value is read and then dropped.
			propName = headerKeyFor(propName);
			if (propName != null && propValue != null) {
				// special handling for a few properties
				if (propName.equals("WSI_COOKIE_COUNT"))
					numCookies = Integer.parseInt(propValue);
				else if (propName.equals("Content-Type"))
					res.setContentType(propValue);
				else if (propName.equals("_X_ABTWSI_STATUS_CODE"))
					res.setStatus(Integer.parseInt(propValue));
				else
					res.setHeader(propName, propValue);
			}
		}

		// process each individual cookie
		for (i = 0; i < numCookies; i++) {
			cookie = buildCookieFromInputStream(socketDataIn);
			if (cookie != null)
				res.addCookie(cookie);
		}
	}

	/**
	 * Computes the two byte equivalent of an integer,
	 * sticks them in <var>byteArray</var> at an offset of 
	 * <var>offset</var>.
	 * @param byteArray the byte array to receive the integer
	 * data.
	 * @param value the integer to be split and copied into
	 * <var>byteArray</var>.
	 * @param offset the 0-based offset into <var>byteArray</var> at
	 * which the first of the two bytes are to be copied, the 
	 * second being copied immediately after the first.
	 */
	private static void putIntoByteArray(byte[] byteArray, int value, int offset) {
		int lo;
		int hi;

		// Only the low 16 bits survive the byte casts. For example, value 0x0304 at offset 2 puts
		// 0x03 at index 2 and 0x04 at index 3.
		lo = (value & 0xFF);
		hi = value >> 8;
		byteArray[offset + 1] = (byte) lo;
		byteArray[offset] = (byte) hi;
	}

	/**
	 * Returns the next four byte integer contained by
	 * <var>inStream</var>. Advances
	 * past the bytes that comprise the integer.
	 * @param inStream the stream from which the integer
	 * is to be read.
	 * @return the integer that is read.
	 */
	private int readNextInt(InputStream inStream) throws java.io.IOException {
		byte[] buf = new byte[4];
		// DataInputStream does no buffering of its own, so wrapping the stream anew on each call
		// loses no bytes. readFully throws EOFException if the stream ends before four bytes
		// arrive.
		new DataInputStream(inStream).readFully(buf);
		return intFromByteArray(buf);
	}

	/**
	 * Returns the next string contained by <var>inStream</var>.
	 * Advances past the bytes that compose the string in 
	 * that stream.
	 * @param inStream the stream from which the string is
	 * to be read.
	 * @return the <code>String</code> object read from the 
	 * stream, or null if its length is not positive.
	 */
	private String readNextString(InputStream inStream) throws java.io.IOException {
		int propSize = 0;
		String nextString = null;

		propSize = readNextInt(inStream);
		// A length of zero or less returns null without reading further, so an empty string sent
		// by the peer arrives as null. Decoding uses the platform default charset.
		if (propSize > 0) {
			byte[] buffer = new byte[propSize];
			new DataInputStream(inStream).readFully(buffer);
			nextString = new String(buffer);
		}
		return nextString;
	}

	/**
	 * Causes significant information allocated by this class
	 * to be discarded. This can be necessary when data that is
	 * used by this class changes, such as values in a 
	 * configuration file.
	 */
	public static void reset() {
		// The next request rebuilds the header from WSI_MAGIC_COOKIE.
		HeaderBytes = null;
	}

	/**
	 * Used to extract cookie information from <var>cookies</var>
	 * and save the information to <var>outStream</var>.
	 * @param cookies the array of cookie objects that contain
	 * the information to be saved.
	 * @param outStream the output stream to which information
	 * from each cookie is to be stored.
	 */
	private void saveCookiesToStream(Cookie[] cookies, OutputStream outStream) throws java.io.IOException {
		int i;

		for (i = 0; i < cookies.length; i++) {
			// This layout must match buildCookieFromInputStream, which reads cookies coming back
			// in the same form.
			writeString(cookies[i].getName(), outStream);
			writeString(cookies[i].getValue(), outStream);
			writeString(cookies[i].getComment(), outStream);
			writeString(cookies[i].getDomain(), outStream);
			writeString(cookies[i].getPath(), outStream);
			writeInteger(cookies[i].getMaxAge(), outStream);
			writeInteger(cookies[i].getVersion(), outStream);
			writeInteger(cookies[i].getSecure() ? 1 : 0, outStream);
		}
	}

	/**
	 * Positions a socket for reading, formats initial header bytes
	 * that provide specific environment information to the Smalltalk
	 * image. After setting up those bytes, passes the entire contents
	 * of <var>req</var> to the socket, and writes inbound data from
	 * that socket to the <var>res</var> object.
	 * @param req the request sent to this http servlet by the servlet framework.
	 * @param res a <code>HttpServletResponse</code> that can write data back
	 * to the servlet framework. This is the return path to the client of 
	 * this servlet.
	 * @exception IOException if problems occur while communicating with
	 * the Smalltalk image or while writing data to <var>res</var>.
	 */
	public void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		ByteArrayOutputStream socketDataOut = new ByteArrayOutputStream();
		boolean debug = getConfiguration().getDebug();
		String hostName = null;

		// A default only; a Content-Type property from the Smalltalk server replaces it in
		// processResponseHeaderBytes.
		res.setContentType("text/html");
		ServletOutputStream htmlOutputStream = null;
		Socket socket = null;
		// The transport is chosen by path info, so a request without it cannot be routed.
		if (req.getPathInfo() == null || req.getPathInfo().length() <= 0) {
			try {
				writeHtmlError("The 'PATH_INFO' environment variable was not set by the calling program.", res);
				return;
			}
			catch (java.io.IOException ioException) {
				res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "The 'PATH_INFO' environment variable was not set by the calling program.");
				return;
			}
		}

		// Look for the appropriate entry to use in the configuration file.
		if (debug)
				addDebugString("Looking for transport to be used.");
		WsiTransport transport = getConfiguration().getTransportForPathInfo(req.getPathInfo());
		if (transport != null) {
			try {
				hostName = transport.getHostName();
				// A host name of "-" selects the local host.
				if (hostName.equals("-"))
						hostName = InetAddress.getLocalHost().getHostName();
				if (debug) {
						addDebugString("Host name of target transport: "  + hostName);
						addDebugString("Creating new socket.");
				}
				socket = new Socket(hostName, transport.getPortNumber());
			}
			catch (UnknownHostException unknownHostException) {
				// This handler must stay ahead of the IOException handler, since
				// UnknownHostException extends IOException. With debug on, the exception goes to
				// the container rather than to an error page.
				getConfiguration().logMessage(unknownHostException.toString());
				if (debug) {
						getConfiguration().logMessage("Host name of target transport: "  + hostName);
						throw unknownHostException;
				}
				try {
						writeHtmlError(unknownHostException.toString(), res);
						return;
				}
				catch (java.io.IOException ioException) {
						throw unknownHostException;
				}
			}
			catch (java.io.IOException ioError) {
				getConfiguration().logMessage(ioError.toString());
				// With debug on, the container sees the connection failure instead of an error
				// page.
				if (debug)
						throw ioError;
				try {
						writeHtmlError(ioError.toString(), res);
						return;
				}
				catch (java.io.IOException ioException) {
						throw ioError;
				}
			}
			try {
				if (debug)
						addDebugString("Setting socket timeout value.");
				socket.setSoTimeout(getConfiguration().getSoTimeout());
				if (debug)
						addDebugString("Building request data structure to be passed to Smalltalk.");
				buildVastRequestBuffer(req, socketDataOut);
				if (debug)
						addDebugString("Writing to socket.");
				socket.getOutputStream().write(socketDataOut.toByteArray());
				InputStream socketDataIn = socket.getInputStream();
				if (debug)
						addDebugString("Reading header bytes from socket.");
				// Response layout: a 12-byte header, the properties, the cookies, then a four-byte
				// length and the body.
				processResponseHeaderBytes(socketDataIn, res);
				byte[] buffer = new byte[4];
				new DataInputStream(socketDataIn).readFully(buffer);
				int contentLength = intFromByteArray(buffer);
				buffer = new byte[contentLength];
				int bytesRead;
				if (debug)
						addDebugString("Reading HTML bytes from socket.");
				htmlOutputStream = res.getOutputStream();
				// The loop copies until the Smalltalk server closes the connection and read
				// returns -1. contentLength only sets the buffer size and does not limit how much
				// is copied. A declared length of zero gives a zero-length buffer, read returns 0
				// at once, and no body is relayed.
				while ((bytesRead = socketDataIn.read(buffer)) > 0) {
						if (debug)
							addDebugString("Writing HTML to the HttpServletResponse stream. Number of bytes: "  + 
								bytesRead);
						htmlOutputStream.write(buffer, 0, bytesRead);
						clearBuffer(buffer);

				}
				if (debug)
						addDebugString("Closing socket. ");
				socket.close();
				if (debug)
						addDebugString("Closing HTML stream. ");
				htmlOutputStream.close();

			}
			catch (java.io.IOException ioError) {
				getConfiguration().logMessage(ioError.toString());
				// When ioError is rethrown inside this try, it is itself an IOException and lands
				// in the catch below. That catch rethrows it by identity.
				try {
						socket.close();
						if (debug && (htmlOutputStream != null))
							throw ioError;
						// Once getOutputStream has been called, getWriter throws
						// IllegalStateException. In that case the original ioError is rethrown
						// instead of an error page being written.
						try {
							writeHtmlError(ioError.toString(), res);
						}
						catch (java.io.IOException | IllegalStateException ioException) {
							throw ioError;
						}
				}
				catch (java.io.IOException exception) {
					// a failure of the close alone is dropped
					if (exception == ioError)
						throw ioError;
				}
			}
			finally {
				// closed here too when a runtime exception ends the relay
				socket.close();
			}
		}
		else {
			try {
				writeHtmlError("No valid link entries for this request were found in the configuration file", res);
			}
			catch (java.io.IOException ioError) {
				res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "No valid link entries for this request were found "
					+ "in the configuration file");
			}
		}
	}

	/**
	 * <p> Writes <var>byteArray</var> to the <code>OutputStream</code> 
	 * <var>outStream</var>. Writes the length of <var>byteArray</var>
	 * as a four-byte integer, followed by the contents of <var>byteArray</var>.
	 * If the array is empty, only writes the length.</p>
	 * @param byteArray the array of <code>byte</code>s to be copied to <var>outStream</var>.
	 * @param outStream the stream to which <var>byteArray</var> will be appended.
	 */
	private void writeBytes(byte[] byteArray, OutputStream outStream) {
		try {
			// The length prefix uses the same four-byte big-endian layout as writeInteger. An
			// IOException is logged and not passed on, so the caller continues.
			byte[] buf = byteArrayFromInt(byteArray.length);
			outStream.write(buf);
			if (byteArray.length > 0)
				outStream.write(byteArray);
		}
		catch (java.io.IOException e) {
			getConfiguration().logMessage(e.toString());
		}
	}

	/**
	 * The HTML errors within the servlet that are deemed to be
	 * very serious need to be reported directly to the output
	 * stream.
	 * @param errorString the string that is to describe the
	 * error to the user.
	 * @param res the <code>HttpServletResponse</code> object to which the 
	 * error string is to be written.
	 */
	private void writeHtmlError(String errorString, HttpServletResponse res) throws java.io.IOException {
		// No buffering is done here because the Writer has already
		// initialized its own buffering.
		PrintWriter html;

		// Throws IllegalStateException if the response output stream was already obtained.
		html = res.getWriter();
		if (html != null) {
			html.print(formatHtmlError(errorString));
			// Closing the writer commits the response, so nothing more can be written to it
			// afterwards.
			html.close();
		}
	}

	/**
	 * Utility routine writes <var>passedInt</var> to <var>outStream</var>
	 * as four bytes in network byte order.
	 * @param passedInt the integer to be written.
	 * @param outStream the OutputStream to receive the integer.
	 */
	private void writeInteger(int passedInt, OutputStream outStream) throws java.io.IOException {
		byte[] buf = byteArrayFromInt(passedInt);
		outStream.write(buf);
	}

	/**
	 * <p> Writes <var>propertyString</var> to the <code>OutputStream</code> 
	 * <var>outStream</var>. Uses a four-byte integer value to write the number of bytes that
	 * will comprise the string, followed immediately by the ISO 8859-1 bytes
	 * of the string. If <var>propertyString</var> is null, only writes
	 * the initial four byte integer indicating a string of zero length.
	 * Synchronized, as the converter is shared by concurrent requests. </p>
	 * @param propertyString what is to be written. If <var>propertyString</var> is null,
	 * behaves as if it has a length of zero. Does not warn caller of null input.
	 * @param outStream the stream to which <var>propertyString</var> will be appended.
	 */
	private synchronized void writeString(String propertyString, OutputStream outStream) {
		// Null and empty strings both go out as a zero length, and the reader turns both into
		// null.
		if (propertyString == null) {
			writeBytes(new byte[0], outStream);
		}
		else {
			try {
				writeBytes(getStringConverter().convertAll(propertyString.toCharArray()), outStream);
			}
			catch (MalformedInputException e) {
				// Used when the ISO 8859-1 converter rejects the input; this encodes with the
				// platform default charset.
				writeBytes(propertyString.getBytes(), outStream);
			}
		}
	}
}
