package com.ibm.abt.web.servlet;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The <code>RouterConfiguration</code> class holds properties
 * for the router servlet cartridge.
 * 
 */
public class RouterConfiguration
	implements WsiConstants
{
	//
	// Configuration Settings
	//
	private String abtWsiBaseName;
	/**
	 * Filled by TRANSPORT lines in file order; lookups take the first entry whose name matches.
	 */
	private Vector transports;
	/**
	 * Filled by LINK lines in file order; for path matching a later matching entry overrides an
	 * earlier one.
	 */
	private Vector links;
	private boolean verbose = false;
	private boolean debug = false;
	private boolean log = true;
	private String debugFileName;
	private String errorFileName;
	private String codePage;
	/**
	 * Milliseconds-style default, also reapplied when SOCKET_TIMEOUT is absent or not an integer.
	 */
	private int socketTimeOut = 5000;

	//
	// Internal state
	//
	private static RouterConfiguration current;

/**
 * Returns the name of the base file to use for properties, config, log
 * @return java.lang.String
 */
public String getAbtWsiBaseName() {
	return abtWsiBaseName;
}
/**
 * Returns the codePage.
 * @return String
 */
public String getCodePage() {
	return codePage;
}
/**
 * Returns the full pathname for the configuration file name
 * @return java.lang.String
 */
public String getConfigurationFileName() {
	String retVal = null;
	
	// A base name is used as given plus ".cnf", so it must already carry any directory; without
	// one the file is abtwsi.cnf under the working directory.
	retVal = getAbtWsiBaseName();
	if (retVal == null)
		retVal = new StringBuffer(getDefaultDirectory()).append("abtwsi").append(".cnf").toString();
	else
		retVal = new StringBuffer(retVal).append(".cnf").toString();
	return retVal;
}
/**
 * Return the current configuration instance.
 * @return RouterConfiguration
 */
public static synchronized RouterConfiguration getCurrent() {
	// Lazily built and loaded on first use; reset() clears it so the next call rereads both files.
	// Synchronized with reset(), so no caller gets an instance before its load has finished.
	if (current == null) {
		current = new RouterConfiguration();
		current.load();		
	}

	return current;
}
/**
 * Return the debug flag.
 * @return boolean
 */
public boolean getDebug() {
	return debug;
}
/**
 * Return the debug filename.
 * @return java.lang.String
 */
public String getDebugFileName() {
	return debugFileName;
}
public static String getDefaultDirectory() {
	// Working directory plus separator, e.g. "/srv/app" gives "/srv/app/" so names can be appended
	// directly.
	return new StringBuffer(System.getProperty("user.dir"))
							   .append(System.getProperty("file.separator"))
							   .toString();
}
/**
 * Returns the errorFileName.
 * @return String
 */
public String getErrorFileName() {
	// Computed once and cached; an ERRORFILE line or setErrorFileName overrides it.
	if (errorFileName == null) {
		if (getAbtWsiBaseName() != null) {
			errorFileName = new StringBuffer(getAbtWsiBaseName()).append(".htm").toString();
		} else {
			errorFileName = new StringBuffer(getDefaultDirectory()).append("abtwsi").append(".htm").toString();
		}
	}

	return errorFileName;
}
/**
 * Retrieve the link information for the path
 * @return WsiLink
 */
public WsiLink getLinkForPathInfo(String pathInfo) {
	Vector links = getLinks();
	WsiLink currentLink, theLink = null;
	StringTokenizer tok = null;
	String name;
	
	// Every entry is scanned, so the last match wins, including a "*" default appearing after a
	// more specific prefix.
	for (int i =0; i < links.size(); i++) {
		currentLink = ((WsiLink) links.elementAt(i));
		name = currentLink.getPathInfo();
		
		if (name.equals("*")) {
			// Default route...
			theLink = currentLink;
		} else {
			// Only the text before the first "*" is used as a prefix: "/app*" matches "/app/x". A
			// pattern starting with "*" such as "*x" yields "x" as its prefix.
			tok = new StringTokenizer(currentLink.getPathInfo(), "*");
			if (tok.hasMoreTokens()) {
				// A null pathInfo throws here once any non-default link exists.
				if (pathInfo.startsWith(tok.nextToken()))
					theLink = currentLink;
			}
		}
	}
	
	return theLink;
}
/**
 * Returns the links.
 * @return Vector
 */
public Vector getLinks() {
	if (links == null)
		links = new Vector();
	
	return links;
}
/**
 * Return the log flag.
 * @return boolean
 */
public boolean getLog() {
	return log;
}
/**
 * Return the log filename.
 * @return java.lang.String
 */
public String getLogFileName() {
	// Returning null when logging is off also silences every logMessage call.
	if (!getLog())
		return null;
		
	// A file name given on the LOG line takes precedence over the base-name default.
	String fileName = getDebugFileName();
	
	if (fileName == null) {
		if (getAbtWsiBaseName() != null) {
			fileName = new StringBuffer(getAbtWsiBaseName()).append(".log").toString();
		} else {
			fileName = new StringBuffer(getDefaultDirectory()).append("abtwsi").append(".log").toString();
		}
	}
	return fileName;
}
/**
 * Retrieves the property file InputStream for the abtwsi.pro file
 * located in the default directory, or null if it cannot be opened.
 * @return java.io.InputStream
 */

private java.io.InputStream getPropertyFileInputStream() {
	
	//Look for a property file in the default directory.  Use abtwsi.pro
	FileInputStream f = null;
	
	// Always looks in the working directory, independent of ABTWSI_BASENAME, because the base name
	// is read from this file.
	String defLoc = new StringBuffer(getDefaultDirectory()).append("abtwsi").append(".pro").toString();
			
	try {
		f = new FileInputStream(defLoc);
	} catch(FileNotFoundException e1) {
		f = null;
	}
			
	return f;
}
/**
 * Retrieve the Socket Timeout
 * @return int
 */
public int getSoTimeout() {
	return socketTimeOut;
}
/**
 * Retrieve the transport for the path
 * @return WsiTransport
 */
public WsiTransport getTransportForPathInfo(String pathInfo) {
	WsiLink theLink = getLinkForPathInfo(pathInfo);
	WsiTransport currentTransport, theTransport = null;
	Vector tran = getTransports();
	boolean found = false;
	
	if (theLink == null)
		return null;
		
	// Stops at the first transport whose name equals the link's transport name; duplicates later
	// in the list are ignored.
	for (int i = 0; ((i < tran.size()) && !found); i++) {
		currentTransport = (WsiTransport) tran.elementAt(i);
		if (theLink.getTransportName().equals(currentTransport.getTransportName())) {
			theTransport = currentTransport;
			found = true;
		}
	}
	
	if (found)
		return theTransport;
	else
		return null;
}
/**
 * Returns the transports.
 * @return Vector
 */
public Vector getTransports() {
	if (transports == null)
		transports = new Vector();
	
	return transports;
}
/**
 * Return the verbose flag.
 * @return boolean
 */
public boolean getVerbose() {
	return verbose;
}
/**
 * Handle a configuration file line.
 * @param configurationLine java.lang.String
 */
public void handleConfigurationLine(String configurationLine) {
	String keyword = "";
	String line;
	StringTokenizer tokens = null;
	
	line = configurationLine;
	// Blank lines fall through to the tokenizer, which yields no token and returns below.
	if (line.length() > 0) {
		if (line.charAt(0) == '#')
			return;
	}
	
	tokens = new StringTokenizer(line);
	
	try {
		keyword = tokens.nextToken();
	} catch (NoSuchElementException e) {
		keyword = null;
	}
	
	if (keyword == null)
		return;
		
	// Catches comments preceded by whitespace, which the first-character check misses.
	if (keyword.charAt(0) == '#')
		return;
		
	// Keywords are case-insensitive; their arguments are passed on unchanged.
	keyword = keyword.toUpperCase();

	if (keyword.equals("LINK")) {
		processLink(tokens);
		return;
	} else if (keyword.equals("TRANSPORT")) {
		processTransport(tokens);
		return;
	} else if (keyword.equals("VERBOSE")) {
		processVerbose(tokens);
		return;
	} else if (keyword.equals("LOG")) {
		processLog(tokens);
		return;
	} else if (keyword.equals("CODEPAGE")) {
		processCodePage(tokens);
		return;
	} else if (keyword.equals("ERRORFILE")) {
		processErrorFile(tokens);
		return;
	} else {
		logMessage("An invalid keyword '%s' was found in the configuration file.", keyword);
	}
}
/**
 * Load the properties and then the configuration file.
 * @return int 0 if the configuration file was read, -1 if it could not be opened
 */
public int load() {
	BufferedReader inStream = null;
	FileReader fileReader = null;
	String line;
	
	// Properties must load first because ABTWSI_BASENAME decides the configuration file name.
	loadProperties();
	
	try {
		fileReader = new java.io.FileReader(getConfigurationFileName());
	} catch (Throwable t) {
		// Logging here already uses the base name from the properties; LOG settings from the
		// configuration are not yet applied, so logging is on by default.
		logMessage("The configuration file '%s' could not be found or was unreadable.", getConfigurationFileName());
	}
	
	if (fileReader != null) {
		inStream = new BufferedReader(fileReader);
		
		try {
			// Lines apply in order, so a LOG OFF line silences messages for later lines only.
			while ((line = inStream.readLine()) != null) {
				handleConfigurationLine(line);
			}
		} catch (IOException e) {
			logMessage("An error occurred reading the configuration file %s.", getConfigurationFileName());
		}

		try {
			inStream.close();
		} catch (IOException e) {
		}
		
	} else {
		// Signals a missing configuration file; defaults and properties remain in effect.
		return -1;
	}
	return 0;
}
/**
 * Load the properties from our file.
 */
private void loadProperties() {
	InputStream inStream;

	inStream = getPropertyFileInputStream();
	
	if (inStream == null)
		return;

	Properties props = new Properties();
	try {
		props.load(inStream);
		
		//Basic properties 
		setAbtWsiBaseName(props.getProperty("ABTWSI_BASENAME"));
		String soTimeout= props.getProperty("SOCKET_TIMEOUT");
		if (soTimeout == null) {
			setSoTimeout(5000);
		} else {
			try {
				// Negative or zero values are accepted unchanged.
				setSoTimeout(Integer.parseInt(soTimeout));
			} catch (java.lang.NumberFormatException e) {
				//Write to the error file
				logMessage("The value for the 'SOCKET_TIMEOUT' property must be an integer.  Using default");
				setSoTimeout(5000);
			}
		}
		
	} catch (IOException e) {
	}

	try {
		inStream.close();
	} catch (IOException e) {
	}
}
/**
 * Main entry point for logging messages
 */
public void logMessage(String message)
{
	logMessage(message,  (String[]) null);
}
public void logMessage(String message, String[] parms)
{
	String logFileName = null;
	String newMessage = message;
	StringBuffer messageBuf = new StringBuffer();
	
	logFileName = getLogFileName();
	if (logFileName == null)
		return;
	
	// Each "%s" is replaced left to right by the next parameter; extra parameters without a
	// placeholder are dropped, and unused placeholders remain literal.
	if (parms != null) {
		if (parms.length > 0) {
			for (int i=0; i < parms.length; i++) {
				int insertLoc = newMessage.indexOf("%s");
				if (insertLoc != -1) {
					messageBuf.append(newMessage.substring(0, insertLoc));
					messageBuf.append(parms[i]);
					newMessage = newMessage.substring(insertLoc+2);
				}
			}
			messageBuf.append(newMessage);
			newMessage = new String(messageBuf);
		}
	}
	
	Date now = new Date();
	
	newMessage = new StringBuffer(now.toString()).append("   ").append(newMessage).toString();

	try {
		// Opened in append mode and closed per message, so each entry is flushed immediately.
		FileOutputStream f = new FileOutputStream(logFileName, true);
		PrintWriter w = new PrintWriter(f);

		w.println(newMessage);
		w.close();
	} catch (IOException e) {
		System.err.println(e.toString());
	}
	

}
/**
 * A null parm is printed as "null" in the message.
 */
public void logMessage(String message, String parm)
{
	String[] parms = new String[1];
	parms[0] = parm;
	
	logMessage(message,  parms);
}
/**
 * Process the CODEPAGE keyword.
 */
private void processCodePage(StringTokenizer tokens) {
	try {
		setCodePage(tokens.nextToken());
	} catch (NoSuchElementException e) {
		logMessage("No parameters for the keyword '%s' were defined in the configuration file.", "CODEPAGE");
	}
}
/**
 * Process the ERRORFILE keyword.
 */
private void processErrorFile(StringTokenizer tokens) {
	try {
		setErrorFileName(tokens.nextToken());
	} catch (NoSuchElementException e) {
		logMessage("No parameters for the keyword '%s' were defined in the configuration file.", "ERRORFILE");
	}
}
/**
 * Process a LINK keyword.
 */
private void processLink(StringTokenizer tokens) {
	WsiLink newLink = new WsiLink();
	
	try {
		newLink.setPathInfo(tokens.nextToken());
		newLink.setTransportName(tokens.nextToken());
	} catch (NoSuchElementException e) {
		logMessage("Not enough parameters for the keyword '%s' were defined in the configuration file.", "LINK");
	}

	// The link is added even when parameters are missing, leaving empty or partial fields in
	// place.
	getLinks().addElement(newLink);
}
/**
 * Process the LOG keyword.
 */
private void processLog(StringTokenizer tokens) {
	String option;
	try {
		// Any value other than ON or DEBUG, e.g. OFF, turns logging off. DEBUG never resets to
		// false once set.
		option = tokens.nextToken().toUpperCase();
		if (option.equals("ON")) {
			setLog(true);
		} else if (option.equals("DEBUG")) {
			setLog(true);
			setDebug(true);
		} else {
			setLog(false);
		}
	} catch (NoSuchElementException e) {
		logMessage("Not enough parameters for the keyword '%s' were defined in the configuration file.", "LOG");
	}

	try {
		// An optional second token names the log file.
		setDebugFileName(tokens.nextToken());
	} catch (NoSuchElementException e) {
	}
	
}
/**
 * Process a TRANSPORT keyword.
 */
private void processTransport(StringTokenizer tokens) {
	WsiTransport newTransport = new WsiTransport ();	
	String port;
	
	try {
		newTransport.setTransportName(tokens.nextToken());
		newTransport.setLibraryName(tokens.nextToken());
		newTransport.setHostName(tokens.nextToken());
		port = tokens.nextToken();
		// nextToken never returns null, so this check always passes. A non-numeric port is logged
		// like a missing one and leaves the port 0.
		if (port != null) {
			newTransport.setPortNumber(Integer.parseInt(port));
		}

	} catch (NoSuchElementException | NumberFormatException e) {
		logMessage("An invalid link transport '%s' was specified in the configuration file.", newTransport.getTransportName());
	}

	// Added even when incomplete, keeping the fields set before the missing token.
	getTransports().addElement(newTransport);
}
/**
 * Process the VERBOSE keyword.
 */
private void processVerbose(StringTokenizer tokens) {
	try {
		// Only ON changes the flag; other values leave the current setting.
		if (tokens.nextToken().equalsIgnoreCase("ON")) {
			setVerbose(true);
		}
	} catch (NoSuchElementException e) {
		logMessage("Not enough parameters for the keyword '%s' were defined in the configuration file.", "VERBOSE");
	}
}
/**
 * Reset the current configuration.
 * Needed to re-read the configuration file
 */
public static synchronized void reset() {
	current = null;
}
/**
 * Assigns the name of the base file to use for properties, config, log
 * @param newAbtWsiBaseName java.lang.String
 */
public void setAbtWsiBaseName(String newAbtWsiBaseName) {
	abtWsiBaseName = newAbtWsiBaseName;
}
/**
 * Sets the codePage.
 * @param codePage The codePage to set
 */
public void setCodePage(String codePage) {
	this.codePage = codePage;
}
/**
 * Set the debug flag.
 * @param newDebug boolean
 */
public void setDebug(boolean newDebug) {
	debug = newDebug;
}
/**
 * Set the debug filename.
 * @param newDebugFileName java.lang.String
 */
public void setDebugFileName(String newDebugFileName) {
	debugFileName = newDebugFileName;
}
/**
 * Sets the errorFileName.
 * @param errorFileName The errorFileName to set
 */
public void setErrorFileName(String errorFileName) {
	this.errorFileName = errorFileName;
}
/**
 * Set the log flag.
 * @param newLog boolean
 */
public void setLog(boolean newLog) {
	log = newLog;
}
/**
 * Set the socket timeout
 * @param timeout int
 */
public void setSoTimeout(int timeout) {
	socketTimeOut = timeout;
}
/**
 * Set the verbose flag.
 * @param newVerbose boolean
 */
public void setVerbose(boolean newVerbose) {
	verbose = newVerbose;
}
}
