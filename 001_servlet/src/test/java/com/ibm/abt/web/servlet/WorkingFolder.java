package com.ibm.abt.web.servlet;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.rules.TemporaryFolder;

/**
 * A temporary folder that is the working directory RouterConfiguration reads during a test.
 */
public class WorkingFolder extends TemporaryFolder {
	private String userDir;

protected void before() throws Throwable {
	super.before();
	userDir = System.getProperty("user.dir");
	// RouterConfiguration reads its files from user.dir. after() restores the saved value.
	System.setProperty("user.dir", getRoot().getPath());
}
protected void after() {
	System.setProperty("user.dir", userDir);
	// Keeps a configuration loaded from this folder from carrying over into the next test.
	RouterConfiguration.reset();
	super.after();
}
/**
 * Writes a file into the working directory and returns its path.
 */
public String write(String name, String... lines) throws IOException {
	File file = new File(getRoot(), name);
	// Lines are joined by \n with none after the last.
	Files.write(file.toPath(), String.join("\n", lines).getBytes(StandardCharsets.ISO_8859_1));
	return file.getPath();
}
public String read(String name) throws IOException {
	return new String(Files.readAllBytes(new File(getRoot(), name).toPath()), StandardCharsets.ISO_8859_1);
}
/**
 * Writes abtwsi.cnf and makes the next use of the configuration read it.
 */
public void configure(String... lines) throws IOException {
	write("abtwsi.cnf", lines);
	RouterConfiguration.reset();
}
}
