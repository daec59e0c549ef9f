/*
 * Each GET request reloads the router configuration from disk and renders it as an HTML page with
 * three tables: the basic properties, one row per transport and one row per link. Every value
 * shown comes from the RouterConfiguration getters, so the page shows the file names and defaults
 * those getters derive as well as the values actually read.
 */
package com.ibm.abt.web.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Display the current configuration information.
 * 
 */
public class RouterConfigurationInfoServlet extends HttpServlet {
/**
 * Standard GET handler.
 */
public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
{
	// Clearing the shared instance first makes the next getCurrent reread abtwsi.pro and the
	// configuration file, so edits on disk appear without a restart; other callers of getCurrent
	// then get this fresh instance too.
	RouterConfiguration.reset();
	RouterConfiguration config = RouterConfiguration.getCurrent();

	response.setContentType("text/html");
	PrintWriter pw = response.getWriter();
	pw.println("<HTML>");
	pw.println("<HEAD><TITLE>VisualAge for Smalltalk router servlet configuration</TITLE></HEAD>");
	pw.println("<table border cellpadding=5>");
	pw.println("<font size=+2>Basic properties</font>");
	pw.println("<TH>Property</TH>");
	pw.println("<TH>Value</TH>");
	pw.println("<TR><TD>");pw.println("Default directory (abtwsi.pro)");pw.println("</TD><TD>"); 
	// This is user.dir plus the file separator, the only place abtwsi.pro is looked for.
	pw.println(RouterConfiguration.getDefaultDirectory());pw.println("</TD></TR>");
	pw.println("<TR><TD>");pw.println("SOCKET_TIMEOUT");pw.println("</TD><TD>"); 
	// Shows 5000 when abtwsi.pro is absent, lacks SOCKET_TIMEOUT or holds a non-integer value.
	pw.println(String.valueOf(config.getSoTimeout()));pw.println("</TD></TR>");
	pw.println("<TR><TD>");pw.println("ABTWSI_BASENAME");pw.println("</TD><TD>"); 
	// Null unless abtwsi.pro sets ABTWSI_BASENAME, and println then writes the text null.
	pw.println(config.getAbtWsiBaseName());pw.println("</TD></TR>");
	pw.println("<TR><TD>");pw.println("Configuration file name");pw.println("</TD><TD>");
	// The base name plus .cnf, or abtwsi.cnf in the default directory when there is no base name.
	pw.println(config.getConfigurationFileName());pw.println("</TD></TR>");
	pw.println("<TR><TD>");pw.println("Log file name");pw.println("</TD><TD>");
	// Null when a LOG line turned logging off; otherwise the LOG line's second token, or the base
	// name plus .log.
	pw.println(config.getLogFileName());pw.println("</TD></TR>");
	pw.println("<TR><TD>");pw.println("Error format file");pw.println("</TD><TD>");
	// The derived name is cached in the configuration, so an ERRORFILE entry read later would not
	// change it.
	pw.println(config.getErrorFileName());pw.println("</TD></TR>");
	pw.println("<TR><TD>");pw.println("Codepage");pw.println("</TD><TD>");
	pw.println(config.getCodePage());pw.println("</TD></TR>");
	pw.println("<TR><TD>");pw.println("Log");pw.println("</TD><TD>");
	pw.println(config.getLog() ? "true":"false");pw.println("</TD></TR>");
	pw.println("<TR><TD>");pw.println("Debug");pw.println("</TD><TD>");
	pw.println(config.getDebug() ? "true":"false");pw.println("</TD></TR>");
	pw.println("<TR><TD>");pw.println("Verbose");pw.println("</TD><TD>");
	pw.println(config.getVerbose() ? "true":"false");pw.println("</TD></TR>");
	
	pw.println("</TABLE>");
	
	pw.println("<BR><BR>");

	pw.println("<table border cellpadding=5>");
	pw.println("<font size=+2>Transport entries</font>");
	pw.println("<TR>");
	pw.println("<TH>Transport Name</TH>");
	pw.println("<TH>Library</TH>");
	pw.println("<TH>Host name</TH>");
	pw.println("<TH>Port</TH>");
	pw.println("</TR>");
	
	WsiTransport transport;
	Vector transports = config.getTransports();
	// Rows follow file order and include entries that failed to parse, whose port stays 0.
	for (int i = 0; i < transports.size(); i++) {
		transport = (WsiTransport) transports.elementAt(i);
		pw.println("<TR>");
		pw.println(new StringBuffer("<TD>").append(transport.getTransportName()).append("</TD>").toString());
		pw.println(new StringBuffer("<TD>").append(transport.getLibraryName()).append("</TD>").toString());
		pw.println(new StringBuffer("<TD>").append(transport.getHostName()).append("</TD>").toString());
		pw.println(new StringBuffer("<TD>").append(String.valueOf(transport.getPortNumber())).append("</TD>").toString());
		pw.println("</TR>");
	}

	pw.println("</TABLE>");

	pw.println("<BR><BR>");

	pw.println("<table border cellpadding=5>");
	pw.println("<font size=+2>Link entries</font>");
	pw.println("<TR>");
	pw.println("<TH>Transport Name</TH>");
	pw.println("<TH>Path Info</TH>");
	pw.println("</TR>");

	WsiLink link;
	Vector links = config.getLinks();
	// Rows follow file order; route lookup keeps the last matching link, so later rows win.
	for (int i = 0; i < links.size(); i++) {
		link = (WsiLink) links.elementAt(i);
		pw.println("<TR>");
		pw.println(new StringBuffer("<TD>").append(link.getTransportName()).append("</TD>").toString());
		pw.println(new StringBuffer("<TD>").append(link.getPathInfo()).append("</TD>").toString());
		pw.println("</TR>");
	}

	pw.println("</TABLE>");
	pw.println("</HTML>");
	pw.close();
}
/**
 * Return info about this servlet.
 * @return java.lang.String
 */
public String getServletInfo() {
	return "Servlet to display configuration information for the VisualAge for Smalltalk RouterServlet";
}
}
