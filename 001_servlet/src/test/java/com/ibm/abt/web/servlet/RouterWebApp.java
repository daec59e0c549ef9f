package com.ibm.abt.web.servlet;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Assert;

import smalltalk.SmalltalkServer;

/**
 * Runs the module's src/main/webapp in Jetty, with the Smalltalk server stand-in
 * on a free port and the working directory in a temporary folder.
 */
public class RouterWebApp extends WorkingFolder {
	public WebAppContext context;
	public int smalltalkPort;
	private Server server;
	private ServerSocket smalltalk;

protected void before() throws Throwable {
	// Taken before super.before() points user.dir at the temporary folder, so the path is resolved
	// against the module directory.
	String webapp = new File("src/main/webapp").getAbsolutePath();
	super.before();
	smalltalk = new ServerSocket(0);
	smalltalkPort = smalltalk.getLocalPort();
	// A daemon thread, so it cannot keep the JVM alive. after() closes the socket, which ends
	// serve with an IOException.
	Thread thread = new Thread(() -> {
		try {
			SmalltalkServer.serve(smalltalk);
		} catch (IOException e) {
			// closed at the end of the test
		}
	});
	thread.setDaemon(true);
	thread.start();
	// Written before Jetty starts, so the first request reads this configuration.
	configure("TRANSPORT smalltalk stub localhost " + smalltalkPort, "LINK * smalltalk");
	server = new Server(0);
	context = new WebAppContext(webapp, "/");
	// Parent-first loading makes the webapp share the test's RouterConfiguration class, so the
	// tests' reset calls reach the configuration the Router uses.
	context.setParentLoaderPriority(true);
	server.setHandler(context);
	server.start();
}
protected void after() {
	try {
		server.stop();
		smalltalk.close();
	} catch (Exception e) {
		throw new IllegalStateException(e);
	}
	super.after();
}
public HttpURLConnection open(String path) throws IOException {
	int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	return (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
}
public static String body(HttpURLConnection connection) throws IOException {
	try (InputStream in = connection.getInputStream()) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int count; (count = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, count);
		}
		// ISO-8859-1 maps each byte to one character, so bodies compare byte for byte.
		return new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
	}
}
public String get(String path) throws IOException {
	return body(open(path));
}
/**
 * Builds a Smalltalk server answer: the header, the properties as name, value
 * pairs, no cookies, then the body.
 */
private static byte[] answer(String body, String... properties) throws IOException {
	ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	DataOutputStream out = new DataOutputStream(bytes);
	out.write(new byte[8]);
	// writeBytes writes one byte per character, so lengths in characters equal lengths in bytes,
	// for ISO-8859-1 text only.
	out.writeInt(properties.length / 2);
	for (String text : properties) {
		out.writeInt(text.length());
		out.writeBytes(text);
	}
	out.writeInt(body.length());
	out.writeBytes(body);
	return bytes.toByteArray();
}
/**
 * Routes /Router/app to a server of the test's own, which answers with the given
 * bytes, cut at the given offsets into pieces written apart, and returns the connection.
 */
private HttpURLConnection relay(byte[] answer, int... cuts) throws IOException {
	ServerSocket own = new ServerSocket(0);
	configure("TRANSPORT own stub localhost " + own.getLocalPort(), "LINK * own");
	Thread thread = new Thread(() -> {
		// Serves a single connection, and closes both sockets when done.
		try (ServerSocket listening = own; Socket socket = listening.accept()) {
			// No delay plus the pauses make each piece likely to arrive apart.
			socket.setTcpNoDelay(true);
			int from = 0;
			for (int cut : cuts) {
				socket.getOutputStream().write(Arrays.copyOfRange(answer, from, cut));
				from = cut;
				Thread.sleep(100);
			}
			socket.getOutputStream().write(Arrays.copyOfRange(answer, from, answer.length));
			// Marks the end of the answer, then drains the request, because closing with unread
			// input could reset the connection.
			socket.shutdownOutput();
			while (socket.getInputStream().read() != -1) {
				// the rest of the request
			}
		} catch (IOException | InterruptedException e) {
			// the test sees the answer that the router gives
		}
	});
	thread.setDaemon(true);
	thread.start();
	HttpURLConnection connection = open("/Router/app");
	// A router that waits for more bytes than were sent fails the test instead of hanging it.
	connection.setReadTimeout(5000);
	return connection;
}
/**
 * Checks that the router relays an answer that comes in pieces, and one with no body.
 */
public void assertRelaysPiecesAndNoBody() throws IOException {
	// The answer is 38 bytes: 8 header, 4 count, 4+7 "X-Split", 4+3 "yes", 4+4 "done". The cuts
	// fall in the header (6), in the length of "yes" (25), inside "yes" (28) and in the body
	// length (32).
	HttpURLConnection connection = relay(answer("done", "X-Split", "yes"), 6, 25, 28, 32);
	Assert.assertEquals("done", body(connection));
	Assert.assertEquals("yes", connection.getHeaderField("X-Split"));
	Assert.assertEquals("", body(relay(answer(""))));
}
}
