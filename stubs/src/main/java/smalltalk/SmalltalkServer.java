/*
 * Stand-in for the Smalltalk server that a TRANSPORT line of abtwsi.cnf names,
 * which can't be had here. It speaks the router's socket protocol and answers
 * each request with a page that lists what it received.
 */
package smalltalk;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Serves one router connection after another until it is stopped.
 * Integers are 4 bytes, high byte first; a string is an integer length and
 * that many ISO-8859-1 bytes, length 0 for null.
 */
public class SmalltalkServer {
/**
 * Starts the stand-in on the port given as the only argument.
 *
 * @param args the port
 */
public static void main(String[] args) throws IOException {
	serve(new ServerSocket(Integer.parseInt(args[0])));
}
/**
 * Answers the connections of the given server socket one after another.
 *
 * @param serverSocket the listening socket
 */
public static void serve(ServerSocket serverSocket) throws IOException {
	while (true) {
		Socket socket = serverSocket.accept();
		try {
			socket.getOutputStream().write(answer(new DataInputStream(socket.getInputStream())));
		} catch (IOException e) {
			System.err.println(e);
		}
		socket.close();
	}
}
/**
 * Reads one request and builds the whole answer.
 *
 * @param in the request stream
 * @return the answer bytes
 */
private static byte[] answer(DataInputStream in) throws IOException {
	byte[] header = new byte[20];
	in.readFully(header);
	int count = in.readInt();
	StringBuilder page = new StringBuilder("<html><head><title>Smalltalk server stand-in</title></head><body>\n<ul>\n");
	line(page, "CODEPAGE", readString(in));
	ByteArrayOutputStream properties = new ByteArrayOutputStream();
	DataOutputStream props = new DataOutputStream(properties);
	writeString(props, "_X_ABTWSI_CONTENT_TYPE");
	writeString(props, "text/html");
	int propertyCount = 1;
	ByteArrayOutputStream cookies = new ByteArrayOutputStream();
	int cookieCount = 0;
	for (int i = 0; i < count; i++) {
		String name = readString(in);
		String value = readString(in);
		line(page, name, value);
		if ("QUERY_STRING".equals(name) && value != null) {
			for (String pair : value.split("&")) {
				String[] nameValue = pair.split("=", 2);
				if (nameValue.length == 2) {
					writeString(props, nameValue[0]);
					writeString(props, nameValue[1]);
					propertyCount++;
				}
			}
		} else if ("WSI_COOKIE_COUNT".equals(name)) {
			cookieCount = Integer.parseInt(value);
			cookies.write(copyCookies(in, cookieCount, page));
		}
	}
	byte[] content = new byte[in.readInt()];
	in.readFully(content);
	page.append("</ul>\n<pre>").append(escape(new String(content, StandardCharsets.ISO_8859_1))).append("</pre>\n</body></html>\n");
	writeString(props, "WSI_COOKIE_COUNT");
	writeString(props, String.valueOf(cookieCount));
	propertyCount++;

	ByteArrayOutputStream answer = new ByteArrayOutputStream();
	DataOutputStream out = new DataOutputStream(answer);
	out.write(header, 0, 8);
	out.writeInt(propertyCount);
	properties.writeTo(out);
	cookies.writeTo(out);
	writeString(out, page.toString());
	return answer.toByteArray();
}
/**
 * Reads the given number of cookies, lists them on the page and returns them
 * written again, to be sent back.
 *
 * @param in the request stream
 * @param cookieCount the number of cookies
 * @param page the page
 * @return the cookies as protocol bytes
 */
private static byte[] copyCookies(DataInputStream in, int cookieCount, StringBuilder page) throws IOException {
	ByteArrayOutputStream cookies = new ByteArrayOutputStream();
	DataOutputStream out = new DataOutputStream(cookies);
	for (int i = 0; i < cookieCount; i++) {
		String name = readString(in);
		String value = readString(in);
		line(page, "cookie " + name, value);
		writeString(out, name);
		writeString(out, value);
		for (int j = 0; j < 3; j++) {
			writeString(out, readString(in));
		}
		for (int j = 0; j < 3; j++) {
			out.writeInt(in.readInt());
		}
	}
	return cookies.toByteArray();
}
private static void line(StringBuilder page, String name, String value) {
	page.append("<li>").append(escape(name)).append('=').append(escape(value)).append("</li>\n");
}
private static String escape(String text) {
	return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
}
private static String readString(DataInputStream in) throws IOException {
	byte[] bytes = new byte[in.readInt()];
	in.readFully(bytes);
	return bytes.length == 0 ? null : new String(bytes, StandardCharsets.ISO_8859_1);
}
private static void writeString(DataOutputStream out, String text) throws IOException {
	byte[] bytes = text == null ? new byte[0] : text.getBytes(StandardCharsets.ISO_8859_1);
	out.writeInt(bytes.length);
	out.write(bytes);
}
}
