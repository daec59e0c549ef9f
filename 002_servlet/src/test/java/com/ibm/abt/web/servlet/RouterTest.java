/*
 * Runs RouterWebApp against 002_servlet's webapp. It checks that requests are routed by this
 * module's Router, that a missing path is reported, and that answers split into pieces or with no
 * body are relayed.
 */
package com.ibm.abt.web.servlet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import javax.servlet.Servlet;

import org.junit.Rule;
import org.junit.Test;

/**
 * Requests through the Router of 002_servlet's webapp to the Smalltalk server stand-in.
 */
public class RouterTest {
	@Rule
	public RouterWebApp webApp = new RouterWebApp();

@Test
public void routesThroughThisModulesRouter() throws Exception {
	String page = webApp.get("/Router/app?x=1");
	assertTrue(page, page.contains("PATH_INFO=/app<"));
	assertTrue(page, page.contains("QUERY_STRING=x=1<"));
	// The servlet registered under the name Router is fetched so its info text shows which
	// module's class serves the request.
	Servlet router = webApp.context.getServletHandler().getServlet("Router").getServlet();
	// the text of 001_servlet's Router has " for Smalltalk"
	assertTrue(router.getServletInfo().startsWith("Servlet used to route requests to the "));
	assertFalse(router.getServletInfo().contains(" for Smalltalk"));
}
@Test
public void missingPathInfo() throws Exception {
	// A bare /Router has no PATH_INFO.
	assertTrue(webApp.get("/Router").contains("The 'PATH_INFO' environment variable was not set"));
}
@Test
public void answersInPiecesOrWithNoBody() throws IOException {
	webApp.assertRelaysPiecesAndNoBody();
}
}
