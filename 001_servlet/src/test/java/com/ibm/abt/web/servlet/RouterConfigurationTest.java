/*
 * Tests how RouterConfiguration reads abtwsi.pro and abtwsi.cnf from the WorkingFolder rule's
 * temporary directory, which the rule sets as user.dir for each test. Each test writes the files
 * and then calls load, which clears the shared current configuration and reads it again, so each
 * check sees the files just written. Bad input is checked through the log file that the
 * configuration writes.
 */
package com.ibm.abt.web.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * Reads abtwsi.pro and abtwsi.cnf from a temporary working directory.
 */
public class RouterConfigurationTest {
	@Rule
	public WorkingFolder folder = new WorkingFolder();
	private String dir;

@Before
public void useFolder() {
	// The trailing separator lets a bare file name be appended to build the full paths that the
	// configuration reports.
	dir = folder.getRoot().getPath() + File.separator;
}
/**
 * Without the reset, getCurrent would give back the configuration cached by an earlier load.
 */
private RouterConfiguration load() {
	RouterConfiguration.reset();
	return RouterConfiguration.getCurrent();
}
@Test
public void propertiesNameTheFilesAndTheTimeout() throws IOException {
	// ABTWSI_BASENAME is a path without an extension; the test expects the .cnf, .log and .htm
	// names to come from it, so dir + "other" gives dir + "other.cnf".
	folder.write("abtwsi.pro", "ABTWSI_BASENAME=" + dir + "other", "SOCKET_TIMEOUT=1234");
	folder.write("other.cnf", "LINK * T");
	// This file has two links, so a size of 1 shows that other.cnf was read instead.
	folder.write("abtwsi.cnf", "LINK /ignored T", "LINK /ignored T");
	RouterConfiguration config = load();
	assertEquals(1, config.getLinks().size());
	assertEquals(dir + "other.cnf", config.getConfigurationFileName());
	assertEquals(dir + "other.log", config.getLogFileName());
	assertEquals(dir + "other.htm", config.getErrorFileName());
	assertEquals(1234, config.getSoTimeout());

	// With no ABTWSI_BASENAME the default abtwsi names apply; a timeout that is not an integer
	// falls back to 5000 and is reported in abtwsi.log.
	folder.write("abtwsi.pro", "SOCKET_TIMEOUT=soon");
	config = load();
	assertEquals(5000, config.getSoTimeout());
	assertTrue(folder.read("abtwsi.log").contains("'SOCKET_TIMEOUT' property must be an integer"));
}
@Test
public void configurationKeywords() throws IOException {
	// Keywords in any case, blank lines and indented comments; of the three LOG lines the last one
	// is expected to set both the debug flag and the log file.
	folder.write("abtwsi.cnf",
		"# a comment",
		"",
		"   # an indented comment",
		"transport T1 lib1 host1 2001",
		"TRANSPORT T2 lib2 host2 2002",
		"link /a* T1",
		"LINK * T2",
		"verbose on",
		"CodePage 8859_1",
		"ERRORFILE " + dir + "error.htm",
		"LOG OFF",
		"Log On " + dir + "on.log",
		"LOG debug " + dir + "debug.log",
		"BOGUS 1");
	RouterConfiguration config = load();
	assertEquals(2, config.getTransports().size());
	WsiTransport transport = (WsiTransport) config.getTransports().elementAt(0);
	assertEquals("T1 lib1 host1 2001", transport.getTransportName() + " " + transport.getLibraryName() + " "
		+ transport.getHostName() + " " + transport.getPortNumber());
	assertEquals(2, config.getLinks().size());
	WsiLink link = (WsiLink) config.getLinks().elementAt(0);
	assertEquals("/a* T1", link.getPathInfo() + " " + link.getTransportName());
	assertTrue(config.getVerbose());
	assertEquals("8859_1", config.getCodePage());
	assertEquals(dir + "error.htm", config.getErrorFileName());
	assertTrue(config.getLog());
	assertTrue(config.getDebug());
	assertEquals(dir + "debug.log", config.getLogFileName());
	// The invalid keyword goes to the log that the LOG line names, and the default abtwsi.log is
	// never created.
	assertTrue(folder.read("debug.log").contains("An invalid keyword 'BOGUS' was found"));
	assertFalse(new File(dir + "abtwsi.log").exists());
}
@Test
public void logOffSilencesTheLog() throws IOException {
	// With logging off, the BOGUS line is reported nowhere and no log file name is kept.
	folder.write("abtwsi.cnf", "LOG OFF", "BOGUS");
	RouterConfiguration config = load();
	assertFalse(config.getLog());
	assertFalse(config.getDebug());
	assertNull(config.getLogFileName());
	assertFalse(new File(dir + "abtwsi.log").exists());
}
@Test
public void missingConfigurationFile() throws IOException {
	// Nothing was written to the folder, so load on a fresh instance returns -1 and still logs to
	// the default abtwsi.log.
	assertEquals(-1, new RouterConfiguration().load());
	assertTrue(folder.read("abtwsi.log").contains("could not be found"));
}
@Test
public void routingRules() throws IOException {
	// The duplicate transport A is expected to resolve to its first entry (port 1). Where links
	// overlap, the last matching LINK decides: /app/special/x matches both /app* and
	// /app/special*, so it goes to B (port 2). A link to the unknown transport NONE gives null.
	folder.write("abtwsi.cnf",
		"TRANSPORT A lib host 1",
		"TRANSPORT B lib host 2",
		"TRANSPORT A lib host 3",
		"LINK /app* A",
		"LINK /app/special* B",
		"LINK /lost* NONE");
	RouterConfiguration config = load();
	assertEquals(1, config.getTransportForPathInfo("/app/x").getPortNumber());
	assertEquals(2, config.getTransportForPathInfo("/app/special/x").getPortNumber());
	assertNull(config.getTransportForPathInfo("/lost/x"));
	assertNull(config.getTransportForPathInfo("/elsewhere"));

	// Here the catch-all * comes after /app*, so by the same last-match rule /app/x goes to B on
	// port 2.
	folder.write("abtwsi.cnf", "TRANSPORT A lib host 1", "TRANSPORT B lib host 2", "LINK /app* A", "LINK * B");
	assertEquals(2, load().getTransportForPathInfo("/app/x").getPortNumber());
}
}
