/*
 * Starts a Python log server as a child process that stores uploads in a temp folder. It then runs
 * LogSender in new JVMs under script, so LogSender has a terminal, and feeds it typed lines. A
 * hosts file sends the log server's host name to the loopback address, and the JVM trusts the
 * truststore found in the server's store folder. Each run is checked three ways: what it printed,
 * the files the server kept, and the server's own output, which a background thread collects. All
 * runs in the test share one server and folder, so each run builds on the files the previous runs
 * left.
 */
package vc.bjn.catalyst.listenerservice.logging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs LogSender in a terminal of its own, as a user does, with its log server's host name pointed
 * at the log server stand-in on this machine.
 */
public class LogSenderTest {

	private File folder;
	private File store;
	private Process logServer;
	/**
	 * A StringBuffer, because the drain thread appends while the test thread reads.
	 */
	private final StringBuffer logServerOutput = new StringBuffer();
	/**
	 * Not final, because the last part of the test puts a jar in front of it.
	 */
	private String classPath = System.getProperty("java.class.path");

	@Before
	public void startLogServer() throws Exception {
		// Skips rather than fails when not running as root, since binding port 443 needs
		// privileges.
		assumeTrue("the log server listens on port 443", "root".equals(System.getProperty("user.name")));
		folder = Files.createTempDirectory("logsender").toFile();
		store = new File(folder, "store");
		// Errors are merged into the output, so the banner check and the drain thread see
		// everything the server prints.
		logServer = new ProcessBuilder("python3", "stubs/logserver.py", "--dir", store.getPath()).redirectErrorStream(true).start();
		final BufferedReader output = new BufferedReader(new InputStreamReader(logServer.getInputStream(), StandardCharsets.UTF_8));
		// Blocks until the server prints its banner, so it is ready before any upload.
		assertTrue(output.readLine().contains("log server stand-in"));
		// Drains the server's output to its end, which also keeps the process from blocking on a
		// full pipe.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					for (String line = output.readLine(); line != null; line = output.readLine()) {
						logServerOutput.append(line).append('\n');
					}
				} catch (java.io.IOException ended) {
				}
			}
		}).start();
		// Read through jdk.net.hosts.file when LogSender runs, so the server's host name resolves
		// to loopback.
		Files.write(new File(folder, "hosts").toPath(), "127.0.0.1 logupload.example\n".getBytes(StandardCharsets.UTF_8));
		// LogSender's working folder. The first part of the test leaves it without
		// config.properties.
		new File(folder, "work").mkdirs();
	}

	@After
	public void stopLogServer() {
		if (logServer != null) {
			logServer.destroy();
		}
	}

	/**
	 * @return what LogSender printed, given the typed lines
	 */
	private String sendLogs(String typed) throws Exception {
		// Built as one string because script takes the command as a single argument.
		String java = new File(System.getProperty("java.home"), "bin/java").getPath() + " -Djdk.net.hosts.file=" + new File(folder, "hosts")
				+ " -Djavax.net.ssl.trustStore=" + new File(store, "truststore.jks") + " -cp " + classPath + " "
				+ LogSender.class.getName();
		// script -qec runs the command quietly in a pseudo-terminal and returns its exit status,
		// with the typescript discarded to /dev/null.
		Process process = new ProcessBuilder("script", "-qec", java, "/dev/null").directory(new File(folder, "work"))
				.redirectErrorStream(true).start();
		// Closing stdin after the typed lines means LogSender sees end of input if it asks for
		// more.
		try (OutputStream in = process.getOutputStream()) {
			in.write(typed.getBytes(StandardCharsets.UTF_8));
		}
		// Output is read to its end before waiting, so the child cannot block on a full pipe.
		String printed = new String(readAll(process), StandardCharsets.UTF_8);
		assertTrue(process.waitFor(30, TimeUnit.SECONDS));
		// Gives the drain thread time to pick up the server's lines for this upload before the
		// test checks them.
		Thread.sleep(300);
		return printed;
	}

	private static byte[] readAll(Process process) throws java.io.IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Stops at end of stream, where read returns -1.
		for (int n = process.getInputStream().read(buffer); n > 0; n = process.getInputStream().read(buffer)) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/**
	 * The server keeps each upload under a prefix followed by a dash and the file's name. Returns
	 * the first match, or null if there is none.
	 */
	private File kept(String name) {
		for (File file : store.listFiles()) {
			if (file.getName().endsWith("-" + name)) {
				return file;
			}
		}
		return null;
	}

	@Test
	public void uploadsTheLogsAndConfigAskingAgainForAnInvalidAddressAndNothingWithoutConfig() throws Exception {
		byte[] log = "2026-12-12 INFO listener started\n".getBytes(StandardCharsets.UTF_8);
		byte[] rotated = "2026-12-11 INFO older lines\n".getBytes(StandardCharsets.UTF_8);
		byte[] config = "listenerServiceId=listener-1\n".getBytes(StandardCharsets.UTF_8);
		// Run with no config present, pressing only Enter.
		String printed = sendLogs("\n");
		assertTrue(printed, printed.contains("Couldn't find config.properties"));
		// The store held three entries before any upload, so still three means nothing was stored.
		assertEquals("nothing sent", 3, store.list().length);

		Files.write(new File(folder, "work/config.properties").toPath(), config);
		Files.write(new File(folder, "work/logs/listenerService.log.1").toPath(), rotated);
		Files.write(new File(folder, "work/logs/listenerService.log").toPath(), log);
		// The first address is rejected and asked for again, and the second is accepted.
		printed = sendLogs("not-an-address\nops@acme.example\n");
		assertTrue(printed, printed.contains("That doesn't look like a valid email address") && printed.contains("Logs submitted successfully"));
		assertArrayEquals(log, Files.readAllBytes(kept("listenerService.log").toPath()));
		assertArrayEquals(rotated, Files.readAllBytes(kept("listenerService.log.1").toPath()));
		// The config file's bytes come back stored as comment.txt.
		assertArrayEquals(config, Files.readAllBytes(kept("comment.txt").toPath()));
		assertTrue(logServerOutput.toString(), logServerOutput.toString().contains("email 'ops@acme.example', encoding gzip"));

		// Pressing only Enter sends an empty address, and the upload still succeeds.
		printed = sendLogs("\n");
		assertTrue(printed, printed.contains("Logs submitted successfully"));
		assertTrue(logServerOutput.toString(), logServerOutput.toString().contains("email '', encoding gzip"));

		// run from another folder, it finds config.properties in its jar's folder
		File jar = new File(folder, "listenerservice.jar");
		// The jar holds only LogSender and its nested class, and the rest still comes from the
		// class path.
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			for (String name : new String[] { "LogSender.class", "LogSender$LogPostFailed.class" }) {
				out.putNextEntry(new JarEntry("vc/bjn/catalyst/listenerservice/logging/" + name));
				out.write(Files.readAllBytes(new File(LogSender.class.getResource(name).toURI()).toPath()));
			}
		}
		// Moves the config from the working folder to the jar's folder, so only the jar's folder
		// has it.
		assertTrue(new File(folder, "work/config.properties").renameTo(new File(folder, "config.properties")));
		// Put first, so LogSender is loaded from the jar.
		classPath = jar + File.pathSeparator + classPath;
		printed = sendLogs("\n");
		assertTrue(printed, printed.contains("Logs submitted successfully"));
	}
}
