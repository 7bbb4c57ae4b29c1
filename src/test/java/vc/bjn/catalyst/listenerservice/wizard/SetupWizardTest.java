package vc.bjn.catalyst.listenerservice.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.googlecode.lanterna.input.KeyStroke;
import com.googlecode.lanterna.input.KeyType;
import com.googlecode.lanterna.screen.TerminalScreen;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Scanner;

import org.junit.Test;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;
import vc.bjn.catalyst.listenerservice.ListenerContexts;
import vc.bjn.catalyst.listenerservice.ListenerServiceMain;
import vc.bjn.catalyst.listenerservice.RelayStandIns;
import vc.bjn.catalyst.listenerservice.config.ApplicationConfig;

/**
 * Walks the setup wizard, as a user types, against the Relay API stand-in.
 */
public class SetupWizardTest {

	private static final KeyStroke TAB = new KeyStroke(KeyType.Tab);
	private static final KeyStroke ENTER = new KeyStroke(KeyType.Enter);
	private static final KeyStroke BACK_TAB = new KeyStroke(KeyType.ReverseTab);

	/**
	 * Replaced by each startWizard call; await reads the latest one.
	 */
	private MemoryTerminal terminal;

	private Thread startWizard(RelayStandIns relay) throws Exception {
		// Each run starts from a config written from empty properties.
		ListenerContexts.writeConfig(new Properties());
		System.setProperty("api.uri", relay.getApiUri());
		terminal = new MemoryTerminal();
		final TerminalScreen screen = new TerminalScreen(terminal);
		// The screen is started on the test thread before the wizard's context exists, so it is
		// ready when the wizard first draws.
		screen.startScreen();
		Thread wizard = new Thread(new Runnable() {
			@Override
			public void run() {
				// the wizard's thread is its user interface's, as the program's main thread is
				AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
				context.getEnvironment().setActiveProfiles("setup");
				// the wizard's screen on this terminal, in place of the one on the console
				context.addBeanFactoryPostProcessor(new BeanFactoryPostProcessor() {
					@Override
					public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) {
						((BeanDefinitionRegistry) beanFactory).removeBeanDefinition("screen");
						beanFactory.registerSingleton("screen", screen);
					}
				});
				context.register(ApplicationConfig.class);
				context.refresh();
				// start returns once the wizard ends, and the context is closed after it on the
				// same thread.
				context.getBean(SetupWizard.class).start();
				context.close();
			}
		});
		wizard.start();
		return wizard;
	}

	private Thread startWizardAndLogIn(RelayStandIns relay) throws Exception {
		Thread wizard = startWizard(relay);
		// Waiting for the login form before typing keeps keys from going to an earlier view.
		await("Log in to Relay");
		terminal.type("acme");
		terminal.type(TAB);
		terminal.type(ListenerContexts.AMQP_PASSWORD);
		terminal.type(TAB, ENTER);
		return wizard;
	}

	private void await(String text) throws InterruptedException {
		// Polls up to 200 times, 50 ms apart, about ten seconds in all.
		for (int i = 0; i < 200 && !terminal.getText().contains(text); i++) {
			Thread.sleep(50);
		}
		// On failure the message carries the whole screen, to show where the wizard stopped.
		assertTrue("waited for " + text + " on\n" + terminal.getText(), terminal.getText().contains(text));
	}

	private static Properties config() throws Exception {
		Properties config = new Properties();
		// Reads whichever file ApplicationConfig reports as active at the moment of the call.
		try (InputStream in = new FileInputStream(ApplicationConfig.getActiveConfigFile())) {
			config.load(in);
		}
		return config;
	}

	@Test
	public void newListenerWithEncryptionThenExistingOneWithExchange() throws Exception {
		try (RelayStandIns relay = new RelayStandIns()) {
			Thread wizard = startWizard(relay);
			await("Log in to Relay");
			terminal.type("acme");
			// Two tabs pass over the empty password field, so Enter gives "Password is required".
			terminal.type(TAB, TAB, ENTER);
			await("Password is required");
			// Enter dismisses the message, and BACK_TAB moves back to the password field.
			terminal.type(ENTER, BACK_TAB);
			terminal.type("wrong");
			terminal.type(TAB, ENTER);
			await("Invalid login");
			terminal.type(ENTER, BACK_TAB);
			// Five backspaces erase the five characters of "wrong".
			terminal.type(new KeyStroke(KeyType.Backspace), new KeyStroke(KeyType.Backspace), new KeyStroke(KeyType.Backspace),
					new KeyStroke(KeyType.Backspace), new KeyStroke(KeyType.Backspace));
			terminal.type(ListenerContexts.AMQP_PASSWORD);
			terminal.type(TAB, ENTER);
			await("New Listener Service");
			terminal.type("Site A");
			terminal.type(TAB, ENTER);
			await("Enhanced Encryption");
			// Enter here leads to encryption being set up; the key file is checked below.
			terminal.type(ENTER);
			// The ─ characters on each side make this match only where the word is drawn within a
			// line of them.
			await("─Exchange─");
			// Tab then Enter moves past this step without settings, which contrasts with the plain
			// Enter in the second run.
			terminal.type(TAB, ENTER);
			await("Create listener service Site A");
			terminal.type(ENTER);
			await("Setup complete");
			terminal.type(ENTER);
			// Waits at most ten seconds and does not itself fail if the thread is still running.
			wizard.join(10_000);

			JsonNode relayState = new ObjectMapper().readTree(new URL(relay.getApiUri().replace("api/", "stub/state")));
			assertEquals("Site A", relayState.path("listenerServices").path(0).path("name").asText());
			Properties config = config();
			assertEquals(relayState.path("listenerServices").path(0).path("id").asText(), config.getProperty("listenerServiceId"));
			assertEquals("acme", config.getProperty("amqp.username"));
			// The stored password is encrypted with the bytes of the user name as key, so
			// decrypting with "acme" must give the typed password back.
			assertEquals(ListenerContexts.AMQP_PASSWORD, new AesSecretKeyPasswordEncrypter().decrypt(config.getProperty("amqp.password"),
					"acme".getBytes(StandardCharsets.UTF_8)));
			assertEquals("127.0.0.1", config.getProperty("amqp.host"));
			File privateKey = new File(config.getProperty("encryption.private_key_file"));
			try {
				assertTrue(privateKey.length() > 0);
				assertTrue(relayState.path("enterprise").path("publicKey").asText().length() > 100);
			} finally {
				// The key file is removed so it does not remain for later runs.
				privateKey.delete();
			}

			wizard = startWizardAndLogIn(relay);
			await("Site A");
			// ArrowDown selects the existing service in the list before the two Enters.
			terminal.type(new KeyStroke(KeyType.ArrowDown), ENTER, ENTER);
			await("Enhanced Encryption");
			// Tab then Enter takes the other choice this time, which is why the key file entry
			// must be absent at the end.
			terminal.type(TAB, ENTER);
			await("─Exchange─");
			// A plain Enter here opens the server settings form that the following keys fill.
			terminal.type(ENTER);
			await("Exchange Server");
			terminal.type("https://exchange.acme.example/EWS/Exchange.asmx");
			terminal.type(TAB);
			terminal.type("calendar@acme.example");
			terminal.type(TAB);
			terminal.type("exchange-password");
			terminal.type(TAB);
			terminal.type("ACME");
			terminal.type(TAB, ENTER);
			await("Write new config.properties file");
			terminal.type(ENTER);
			await("Setup complete");
			terminal.type(ENTER);
			wizard.join(10_000);

			config = config();
			assertEquals(relayState.path("listenerServices").path(0).path("id").asText(), config.getProperty("listenerServiceId"));
			assertEquals("https://exchange.acme.example/EWS/Exchange.asmx", config.getProperty("calendar.exchange.soapUri"));
			assertEquals("calendar@acme.example", config.getProperty("calendar.exchange.username"));
			assertEquals("exchange-password", new AesSecretKeyPasswordEncrypter().decrypt(config.getProperty("calendar.exchange.password"),
					"calendar@acme.example".getBytes(StandardCharsets.UTF_8)));
			assertEquals("ACME", config.getProperty("calendar.exchange.domain"));
			assertEquals(null, config.getProperty("encryption.private_key_file"));
		} finally {
			System.clearProperty("api.uri");
		}
	}

	@Test
	public void aFailedActionEndsTheWizardWithAnError() throws Exception {
		// The wizard's key file would be written to the working folder; it must not exist
		// beforehand, and finally deletes it.
		File privateKey = new File("private.der");
		assertTrue(!privateKey.exists());
		try (RelayStandIns relay = new RelayStandIns()) {
			Thread wizard = startWizardAndLogIn(relay);
			// the config file cannot be written
			System.setProperty(ApplicationConfig.CONFIG_PROPERTY, new File(Files.createTempDirectory("setup").toFile(), "missing/config.properties").getPath());
			await("New Listener Service");
			terminal.type("Site B");
			terminal.type(TAB, ENTER);
			await("Enhanced Encryption");
			terminal.type(TAB, ENTER);
			await("─Exchange─");
			terminal.type(TAB, ENTER);
			await("Write new config.properties file");
			terminal.type(ENTER);
			// The error must end the wizard once it is dismissed with Enter.
			await("Unexpected error");
			terminal.type(ENTER);
			wizard.join(10_000);

			// Relay refuses the public key
			wizard = startWizardAndLogIn(relay);
			await("Site B");
			terminal.type(new KeyStroke(KeyType.ArrowDown), ENTER, ENTER);
			await("Enhanced Encryption");
			// The API is stopped and a server answering 500 to everything takes its port, so the
			// wizard's call to Relay fails.
			relay.stopApi();
			HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", new URL(relay.getApiUri()).getPort()), 0);
			refusing.createContext("/", new HttpHandler() {
				@Override
				public void handle(HttpExchange exchange) throws IOException {
					exchange.sendResponseHeaders(500, -1);
					exchange.close();
				}
			});
			refusing.start();
			try {
				terminal.type(ENTER);
				await("─Exchange─");
				terminal.type(TAB, ENTER);
				await("Write new config.properties file");
				terminal.type(ENTER);
				await("Unexpected error");
				terminal.type(ENTER);
				wizard.join(10_000);
			} finally {
				refusing.stop(0);
			}
			// After the failed run the active config holds no key file entry.
			assertEquals(null, config().getProperty("encryption.private_key_file"));
		} finally {
			System.clearProperty("api.uri");
			privateKey.delete();
		}
	}

	/**
	 * Runs tmux on a server of the test's own, for a real terminal.
	 *
	 * @return what it printed
	 */
	private static String tmux(String... args) throws Exception {
		// Every command starts with -L setup-wizard-test, so the test uses a tmux server of its
		// own and kill-server stops only that one.
		String[] command = new String[args.length + 3];
		command[0] = "tmux";
		command[1] = "-L";
		command[2] = "setup-wizard-test";
		System.arraycopy(args, 0, command, 3, args.length);
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// With "\\A" as delimiter the whole output is one token; empty output gives "".
		try (Scanner output = new Scanner(process.getInputStream(), "UTF-8").useDelimiter("\\A")) {
			return output.hasNext() ? output.next() : "";
		} finally {
			// waitFor runs in finally, so the process has ended before the method returns.
			process.waitFor();
		}
	}

	private static String awaitOnTerminal(String text) throws Exception {
		String screen = "";
		// Captures the pane up to 300 times, 100 ms apart, about thirty seconds in all.
		for (int i = 0; i < 300 && !screen.contains(text); i++) {
			Thread.sleep(100);
			screen = tmux("capture-pane", "-p", "-t", "wizard");
		}
		assertTrue("waited for " + text + " on\n" + screen, screen.contains(text));
		return screen;
	}

	@Test
	public void setupLogsToTheLogFileOnlyNotOverTheWizard() throws Exception {
		File folder = Files.createTempDirectory("setup").toFile();
		try {
			// The detached session is 100×30 and starts in the temp folder, so relative log paths
			// land there; api.uri points at a free port where nothing listens, so the login cannot
			// reach Relay.
			tmux("new-session", "-d", "-s", "wizard", "-x", "100", "-y", "30", "-c", folder.getPath(),
					new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
					"-Dapi.uri=http://127.0.0.1:" + ListenerContexts.freePort() + "/api/", ListenerServiceMain.class.getName(), "--setup");
			awaitOnTerminal("Log in to Relay");
			tmux("send-keys", "-t", "wizard", "acme", "Tab", "secret", "Tab", "Enter");
			String screen = awaitOnTerminal("Unable to reach Relay; check the network and the proxy settings.");
			// No exception text may appear on the wizard's screen.
			assertTrue(screen, !screen.contains("Exception"));
			// The log is read from logs/listenerService.log under the working folder and must hold
			// the failure and its ConnectException.
			String log = new String(Files.readAllBytes(new File(folder, "logs/listenerService.log").toPath()), StandardCharsets.UTF_8);
			assertTrue(log, log.contains("Unable to fetch enterprise!") && log.contains("java.net.ConnectException"));
		} finally {
			// Killing the server in finally ends the session even when an assertion fails.
			tmux("kill-server");
		}
	}
}
