package vc.bjn.catalyst.listenerservice;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.data.entity.ConnectionShutdownReason;
import vc.bjn.catalyst.listenerservice.config.ApplicationConfig;
import vc.bjn.catalyst.listenerservice.wizard.SetupWizard;

/**
 * Starts the Listener Service. With no option it runs the service; <code>--setup</code> runs the
 * setup wizard; <code>--encrypt-password</code> encrypts a password for config.properties.
 */
public class ListenerServiceMain {
	private static final Logger LOGGER = LoggerFactory.getLogger(ListenerServiceMain.class);

	/**
	 * Volatile: written on the main thread, read by the shutdown thread.
	 */
	private static volatile AnnotationConfigApplicationContext context;

	public static void main(String[] args) throws IOException, EncryptionException {
		// Only the first argument is read; any others are ignored.
		String option = args.length > 0 ? args[0] : "";
		if ("--encrypt-password".equals(option)) {
			encryptPassword();
		} else if ("--setup".equals(option)) {
			// the wizard draws on the console, so it logs to the log file only
			org.apache.log4j.Logger.getRootLogger().removeAppender("console");
			startContext("setup");
			context.getBean(SetupWizard.class).start();
			context.close();
			// System.exit ends the process even if non-daemon threads are left.
			System.exit(0);
		} else if (option.isEmpty()) {
			startContext("default", "webstomp");
		} else {
			System.err.println("Usage: java -jar listenerservice-jar-with-dependencies.jar [--setup | --encrypt-password]");
			// Exit status 2 marks a usage error.
			System.exit(2);
		}
	}

	/**
	 * Starts the program's context with the given profiles, closed when the process ends.
	 */
	private static void startContext(String... profiles) {
		context = new AnnotationConfigApplicationContext();
		context.getEnvironment().setActiveProfiles(profiles);
		context.register(ApplicationConfig.class);
		// Closes the context on JVM exit, including the System.exit calls here.
		context.registerShutdownHook();
		context.refresh();
	}

	/**
	 * Asks for a username and password and prints the password encrypted with that username, for
	 * the matching password property of config.properties.
	 */
	private static void encryptPassword() throws IOException, EncryptionException {
		Console console = System.console();
		String username;
		String password;
		// There is no console when input or output is redirected; the password is then read as a
		// plain line, without hiding it.
		if (console != null) {
			username = console.readLine("Username: ");
			password = new String(console.readPassword("Password: "));
		} else {
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
			System.out.print("Username: ");
			System.out.flush();
			username = in.readLine();
			System.out.print("Password: ");
			System.out.flush();
			password = in.readLine();
			System.out.println();
		}
		// The username is trimmed, the password is not; decrypting needs the same trimmed
		// username.
		System.out.println(new AesSecretKeyPasswordEncrypter().encrypt(password, username.trim().getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Ends the service because Relay closed its connection: logs why, closes the context and ends
	 * the process, on a thread of its own, as the caller's thread belongs to the connection.
	 */
	public static void shutdown(ConnectionShutdownReason reason) {
		LOGGER.warn("Relay closed the connection ({}): {}", reason.getAction(), reason.getMessage());
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Null only if shutdown comes before startContext assigns the context.
				if (context != null) {
					context.close();
				}
				System.exit(0);
			}
		}, "shutdown").start();
	}
}
