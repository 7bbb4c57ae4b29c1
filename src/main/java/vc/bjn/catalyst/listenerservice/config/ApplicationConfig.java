/*
 * Loads application settings from a properties file on disk and publishes the shared beans built
 * from them: a Jackson ObjectMapper with Joda time support, an empty ConfigurationInfo, and a
 * StormClient for the Relay API. The file path comes from the config.file system property, else
 * config.properties in the working directory. When log.http is true, several HTTP wire loggers are
 * raised to TRACE after injection. The Environment captured through setEnvironment is read only
 * when the AMQP password fails to decrypt, to decide whether the active profile may continue
 * without credentials.
 */
package vc.bjn.catalyst.listenerservice.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Provider;
import javax.ws.rs.client.Client;

import org.apache.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.env.Environment;
import org.springframework.core.io.FileSystemResource;
import org.springframework.scheduling.annotation.EnableAsync;

import vc.bjn.catalyst.config.ObjectMapperConfigurer;
import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.crypto.TwoWayEncrypter;
import vc.bjn.catalyst.listenerservice.wizard.model.ConfigurationInfo;
import vc.bjn.catalyst.storm.client.StormClient;
import vc.bjn.catalyst.storm.client.StormClientBuilder;

@Configuration
@ComponentScan("vc.bjn.catalyst")
@EnableAsync
public class ApplicationConfig implements EnvironmentAware {
	private static final Logger LOGGER = LoggerFactory.getLogger(ApplicationConfig.class);

	public static final String CONFIG_PROPERTY = "config.file";
	public static final String CONFIG_FILENAME = "config.properties";

	/**
	 * Defaults to false, so the HTTP wire loggers keep their configured levels unless log.http is
	 * set.
	 */
	@Value("${log.http:false}")
	private boolean enableHttpLogging;

	@Value("${api.uri:https://relay.conference.example/api/}")
	protected String apiRoot;

	@Value("${amqp.username:}")
	protected String amqpUsername;

	/**
	 * Holds the encrypted form; stormClient decrypts it using the username's bytes.
	 */
	@Value("${amqp.password:}")
	protected String amqpPassword;

	private Environment environment;

	public static File getActiveConfigFile() {
		// A relative path, including the default, resolves against the process working directory.
		return new File(System.getProperty(CONFIG_PROPERTY) != null ? System.getProperty(CONFIG_PROPERTY) : CONFIG_FILENAME);
	}

	@Bean
	public ObjectMapper objectMapper() {
		ObjectMapper objectMapper = new ObjectMapper();
		objectMapper.registerModule(new JodaModule());
		ObjectMapperConfigurer.configureObjectMapper(objectMapper);
		return objectMapper;
	}

	/**
	 * Find the application configuration at "config.properties" or using the system
	 * property "config.file" to override.
	 *
	 * @return Application configuration
	 */
	@Bean
	public static PropertySourcesPlaceholderConfigurer propertySourcesPlaceholderConfigurer() {
		// The method is static so Spring can create this post-processor before the configuration
		// instance, letting the @Value fields above be resolved from the file.
		PropertySourcesPlaceholderConfigurer configurer = new PropertySourcesPlaceholderConfigurer();
		configurer.setLocation(new FileSystemResource(getActiveConfigFile()));
		// A missing file is not an error; every @Value then falls back to its default, e.g. empty
		// AMQP username and password.
		configurer.setIgnoreResourceNotFound(true);
		return configurer;
	}

	@PostConstruct
	public void setHttpLogLevels() {
		// Runs after field injection, so the flag already reflects log.http; levels are only
		// raised, never reset.
		if (enableHttpLogging) {
			List<String> httpLoggerNames = Arrays.asList(
					"org.apache.http.wire", // Apache HTTP Client 4
					"org.apache.axis2.transport.http", // Axis2
					"org.apache.commons.httpclient", // Apache HTTP Client 3
					"httpclient",
					"org.apache.http.impl.execchain", // Apache HTTP Client 4
					"org.glassfish.grizzly.http.wire"
			);
			for (String httpLoggerName : httpLoggerNames) {
				// Uses the log4j API directly rather than SLF4J, so it changes levels only on
				// log4j loggers.
				org.apache.log4j.Logger.getLogger(httpLoggerName).setLevel(Level.TRACE);
			}
		}
	}

	@Bean
	public ConfigurationInfo getWorkingConfiguration() {
		return new ConfigurationInfo();
	}

	@Bean
	@Profile({"default", "versioncheck", "setup"}) // The setup wizard can also use the shared stormClient
	public StormClient stormClient(@Qualifier(Qualifiers.CLIENT_RELAY) Provider<Client> httpClientProvider) throws UnsupportedEncodingException, EncryptionException {
		// Stays null if decryption throws, which later leaves the client without credentials.
		String password = null;

		try {
			TwoWayEncrypter decrypter = new AesSecretKeyPasswordEncrypter();
			password = decrypter.decrypt(amqpPassword, amqpUsername.getBytes(StandardCharsets.UTF_8));
		} catch (EncryptionException e) {
			LOGGER.error("Error initializing Relay HTTP client due to improperly encrypted amqp.password in config.properties.");
			LOGGER.error("Please re-enter the correct Relay username and password by re-running setup or editing config.properties.");
			// Set through EnvironmentAware before this bean method runs.
			List<String> activeProfiles = Arrays.asList(environment.getActiveProfiles());
			// In setup or version check, we can still run without a readable password
			if (!activeProfiles.contains("setup") && !activeProfiles.contains("versioncheck")) {
				throw e;
			}
		}

		StormClientBuilder builder = new StormClientBuilder()
				.apiRoot(apiRoot);
		if (password != null) {
			builder = builder.credentials(amqpUsername, password);
		}
		// A Provider is passed rather than a client; the relay client bean is prototype-scoped, so
		// each get on it yields a new client.
		return builder.jaxRs2Client()
				.httpClient(httpClientProvider)
				.build();
	}

	@Override
	public void setEnvironment(Environment environment) {
		// Called by Spring because the class implements EnvironmentAware.
		this.environment = environment;
	}
}
