/*
 * Mimics the program's start-up for tests. writeConfig writes a properties file with the listener
 * id, the broker password encrypted as the program expects and a free HTTP port, then points the
 * config system property at it. start then refreshes a Spring context on ApplicationConfig, and
 * runJava runs a main in a separate JVM on a given file. Because the location is a JVM-wide
 * property, the last writeConfig wins for contexts started afterward.
 */
package vc.bjn.catalyst.listenerservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.listenerservice.config.ApplicationConfig;

/**
 * Starts the program's Spring context the way the program does, from a config.properties written
 * for the test.
 */
public final class ListenerContexts {

	public static final String AMQP_USERNAME = "acme";
	public static final String AMQP_PASSWORD = "relay-password";

	private ListenerContexts() {
	}

	/**
	 * Writes a config.properties like a user's, with the given properties added.
	 *
	 * @return the file, also set as the <code>config.file</code> system property
	 */
	public static File writeConfig(Properties properties) throws IOException, EncryptionException {
		Properties config = new Properties();
		config.setProperty("listenerServiceId", "listener-1");
		config.setProperty("amqp.username", AMQP_USERNAME);
		// The password is stored encrypted with the username's bytes as key, so only the matching
		// amqp.username decrypts it.
		config.setProperty("amqp.password", new AesSecretKeyPasswordEncrypter().encrypt(AMQP_PASSWORD,
				AMQP_USERNAME.getBytes(StandardCharsets.UTF_8)));
		config.setProperty("http.server.ports", String.valueOf(freePort()));
		// Caller properties are applied last and override the defaults, so a given
		// listenerServiceId replaces listener-1.
		config.putAll(properties);
		File file = File.createTempFile("config", ".properties");
		file.deleteOnExit();
		try (OutputStream out = new FileOutputStream(file)) {
			config.store(out, null);
		}
		// Must happen before the context refreshes, since ApplicationConfig finds the file through
		// this property.
		System.setProperty(ApplicationConfig.CONFIG_PROPERTY, file.getPath());
		return file;
	}

	public static AnnotationConfigApplicationContext start(Properties properties, String... profiles)
			throws IOException, EncryptionException {
		writeConfig(properties);
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
		// Profiles are set before register and refresh so that profile-conditional beans are
		// chosen against them.
		context.getEnvironment().setActiveProfiles(profiles);
		context.register(ApplicationConfig.class);
		context.refresh();
		return context;
	}

	/**
	 * Runs a class's main in a process of its own, on the given class path and config file.
	 *
	 * @return what it printed; it must exit with 0 within a minute
	 */
	public static String runJava(String classPath, File config, Class<?> mainClass, String... options)
			throws IOException, InterruptedException {
		List<String> command = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", classPath, "-D" + ApplicationConfig.CONFIG_PROPERTY + "=" + config.getPath()));
		// Options go before the class name, so the JVM reads them rather than passing them to
		// main.
		command.addAll(Arrays.asList(options));
		command.add(mainClass.getName());
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		StringBuilder output = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
			// Draining the output to EOF before waitFor keeps the child from blocking on a full
			// output pipe.
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				output.append(line).append('\n');
			}
		}
		assertTrue(output.toString(), process.waitFor(60, TimeUnit.SECONDS));
		assertEquals(output.toString(), 0, process.exitValue());
		return output.toString();
	}

	public static int freePort() throws IOException {
		// Port 0 asks the OS for any free port, and the socket closes on return so the caller can
		// bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
