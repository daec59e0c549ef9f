/*
 * Sends HTTP requests through the Router servlet of the webapp that RouterWebApp runs in Jetty,
 * which relays them over a socket to SmalltalkServer. That server echoes what it received as list
 * items and returns each name=value pair of the query string as an answer property, so the URL
 * steers the status, Location and extra headers. Error cases rewrite abtwsi.cnf through configure,
 * which also clears the cached configuration.
 */
package com.ibm.abt.web.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;

/**
 * Requests through the Router of 001_servlet's webapp to the Smalltalk server stand-in.
 */
public class RouterTest {
	@Rule
	public RouterWebApp webApp = new RouterWebApp();

@Test
public void relaysRequestAndAnswer() throws IOException {
	// The server returns these query pairs as properties; the router is expected to turn them into
	// status 201, a Location header and an X-Extra header.
	HttpURLConnection connection = webApp.open("/Router/app?x=1&_X_ABTWSI_STATUS_CODE=201&_X_ABTWSI_LOCATION=/there&X-Extra=yes");
	connection.setRequestProperty("Cookie", "c=1");
	String page = RouterWebApp.body(connection);
	// Each echoed value is followed by "</li>", so the trailing "<" checks the whole value rather
	// than a prefix.
	assertTrue(page, page.contains("PATH_INFO=/app<"));
	// The page HTML-escapes "&" as "&amp;".
	assertTrue(page, page.contains("QUERY_STRING=x=1&amp;_X_ABTWSI_STATUS_CODE=201"));
	assertTrue(page, page.contains("REQUEST_METHOD=GET<"));
	assertTrue(page, page.contains("cookie c=1<"));
	assertEquals(201, connection.getResponseCode());
	assertEquals("/there", connection.getHeaderField("Location"));
	assertEquals("yes", connection.getHeaderField("X-Extra"));
	assertTrue(connection.getContentType().startsWith("text/html"));
	// The server sends back every cookie it received, so the router must set c=1 again.
	assertTrue(connection.getHeaderField("Set-Cookie"), connection.getHeaderField("Set-Cookie").startsWith("c=1"));
}
@Test
public void postBodyReachesTheServer() throws IOException {
	HttpURLConnection connection = webApp.open("/Router/form");
	connection.setDoOutput(true);
	connection.setRequestProperty("Content-Type", "text/plain");
	try (OutputStream out = connection.getOutputStream()) {
		out.write("posted <body>".getBytes(StandardCharsets.ISO_8859_1));
	}
	String page = RouterWebApp.body(connection);
	assertTrue(page, page.contains("REQUEST_METHOD=POST<"));
	assertTrue(page, page.contains("CONTENT_TYPE=text/plain<"));
	// The posted bytes come back inside the pre block with HTML escaping.
	assertTrue(page, page.contains("<pre>posted &lt;body&gt;</pre>"));
}
@Test
public void errorPages() throws IOException {
	// Without a path after /Router there is no PATH_INFO to route on.
	assertTrue(webApp.get("/Router").contains("<h1>Web Server Interface Error</h1>"));
	assertTrue(webApp.get("/Router").contains("The 'PATH_INFO' environment variable was not set"));

	webApp.configure("TRANSPORT smalltalk stub localhost " + webApp.smalltalkPort, "LINK /app* smalltalk");
	// /other matches no LINK pattern.
	assertTrue(webApp.get("/Router/other").contains("No valid link entries for this request"));

	// Binding a free port and closing it leaves a port where the connection is refused.
	int closedPort;
	try (ServerSocket socket = new ServerSocket(0)) {
		closedPort = socket.getLocalPort();
	}
	// The test expects the template lines around "# replaced" to be kept and the exception text to
	// take that line's place.
	String template = webApp.write("error.htm", "<p>before</p>", "# replaced", "<p>after</p>");
	webApp.configure("TRANSPORT smalltalk stub localhost " + closedPort, "LINK * smalltalk", "ERRORFILE " + template);
	assertEquals("<p>before</p>\njava.net.ConnectException: Connection refused\n<p>after</p>\n",
		webApp.get("/Router/app"));
}
@Test
public void answersInPiecesOrWithNoBody() throws IOException {
	webApp.assertRelaysPiecesAndNoBody();
}
}
