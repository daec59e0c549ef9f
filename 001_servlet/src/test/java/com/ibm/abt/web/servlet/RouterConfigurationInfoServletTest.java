/*
 * Checks that the RouterConfigurationInfo page lists the transports and links of abtwsi.cnf as
 * table cells, and that a rewritten file shows up on the next request.
 */
package com.ibm.abt.web.servlet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;

/**
 * The configuration page of 001_servlet's webapp.
 */
public class RouterConfigurationInfoServletTest {
	@Rule
	public RouterWebApp webApp = new RouterWebApp();

@Test
public void showsTheCurrentConfiguration() throws IOException {
	String page = webApp.get("/RouterConfigurationInfo");
	// The transport that RouterWebApp configures by default is expected in one row, as name,
	// library, host and port.
	assertTrue(page, page.contains("<TD>smalltalk</TD>\n<TD>stub</TD>\n<TD>localhost</TD>\n<TD>" + webApp.smalltalkPort + "</TD>"));
	assertTrue(page, page.contains("<TD>smalltalk</TD>\n<TD>*</TD>"));

	// write, unlike configure, does not call RouterConfiguration.reset, so the page itself must
	// pick up the new file.
	webApp.write("abtwsi.cnf", "TRANSPORT other lib host 7", "LINK /other* other");
	page = webApp.get("/RouterConfigurationInfo");
	assertTrue(page, page.contains("<TD>other</TD>\n<TD>/other*</TD>"));
	// The old transport must be gone, not merely joined by the new one.
	assertFalse(page, page.contains("<TD>smalltalk</TD>"));
}
}
