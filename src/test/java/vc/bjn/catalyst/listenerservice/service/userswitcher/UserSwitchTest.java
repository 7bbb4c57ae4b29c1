/*
 * Starts the context as root in a child JVM with -Drunas.user, then checks the uids the child
 * prints from /proc/self/status. The child's jars are first copied into a temp folder anyone can
 * read, so a process that has switched to another user can still load them. A known user must give
 * uid 65534 in all four fields. An unknown one must leave the child as root and log a failure
 * message. The test is skipped unless it runs as root.
 */
package vc.bjn.catalyst.listenerservice.service.userswitcher;

import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import org.apache.log4j.BasicConfigurator;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import vc.bjn.catalyst.listenerservice.ListenerContexts;
import vc.bjn.catalyst.listenerservice.config.ApplicationConfig;

/**
 * Starts the program's context as root in a process of its own, with <code>-Drunas.user</code>.
 */
public class UserSwitchTest {

	/**
	 * The child process: starts the context, then prints the Uid line of its status.
	 */
	public static void main(String[] args) throws IOException {
		// Log4j writes to the console, so the child's failure message reaches the output the test
		// captures.
		BasicConfigurator.configure();
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
			context.getEnvironment().setActiveProfiles("default");
			context.register(ApplicationConfig.class);
			context.refresh();
			// The status is read only after refresh has finished starting the context.
			for (String line : Files.readAllLines(Paths.get("/proc/self/status"))) {
				if (line.startsWith("Uid:")) {
					// Runs of whitespace become single spaces, so "Uid: 65534 65534 65534 65534"
					// matches whatever tabs the status file uses.
					System.out.println("STATUS " + line.replaceAll("\\s+", " "));
				}
			}
		}
		// System.exit ends the child even if threads left by the context are still running.
		System.exit(0);
	}

	/**
	 * The test class path, its jars copied where the other user can read them, as it reads the
	 * installed program.
	 */
	private static String readableClassPath() throws IOException {
		// The folder is reused across runs, and REPLACE_EXISTING overwrites earlier copies.
		File folder = new File(System.getProperty("java.io.tmpdir"), "userswitch-classpath");
		folder.mkdirs();
		folder.setReadable(true, false);
		folder.setExecutable(true, false);
		StringBuilder classPath = new StringBuilder();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			File file = new File(entry);
			if (file.isFile()) {
				// The prefix is the class path built so far, so two jars with the same name get
				// different copies, such as "0-a.jar" and "57-a.jar".
				File copy = new File(folder, classPath.length() + "-" + file.getName());
				Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
				copy.setReadable(true, false);
				file = copy;
			}
			// Folders stay where they are and only jar files are copied; a separator goes before
			// every entry but the first.
			classPath.append(classPath.length() == 0 ? "" : File.pathSeparator).append(file.getPath());
		}
		return classPath.toString();
	}

	private static String run(String user, String classPath) throws Exception {
		File config = ListenerContexts.writeConfig(new Properties());
		// The config is made readable to all, so the child can still read it after switching
		// users.
		config.setReadable(true, false);
		return ListenerContexts.runJava(classPath, config, UserSwitchTest.class, "-Drunas.user=" + user);
	}

	@Test
	public void switchesToTheNamedUserAfterBindingAndKeepsItsUserForAnUnknownOne() throws Exception {
		assumeTrue("needs root", "root".equals(System.getProperty("user.name")));

		String classPath = readableClassPath();
		String output = run("nobody", classPath);
		// The four fields are the real, effective, saved and filesystem uids, all of which must
		// have moved to the named user.
		assertTrue(output, output.contains("STATUS Uid: 65534 65534 65534 65534"));

		output = run("no-such-user-here", classPath);
		// With an unknown user the process keeps root in every field and logs why.
		assertTrue(output, output.contains("STATUS Uid: 0 0 0 0"));
		assertTrue(output, output.contains("Failed to switch user of Listener Service Java process from root to no-such-user-here"));
	}
}
