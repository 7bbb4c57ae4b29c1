/*
 * Builds the Axis2 ConfigurationContext bean and registers an "addressing" module in it, described
 * by META-INF/module.xml from the classpath instead of a deployed module archive. The module is
 * added before the context is returned, so every consumer of the bean sees it already registered.
 */
package vc.bjn.catalyst.listenerservice.config;

import java.io.IOException;
import java.io.InputStream;

import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.ConfigurationContextFactory;
import org.apache.axis2.deployment.DeploymentEngine;
import org.apache.axis2.deployment.ModuleBuilder;
import org.apache.axis2.description.AxisModule;
import org.apache.axis2.engine.AxisConfiguration;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.Resource;

@Configuration
public class AxisConfig {

	@Value("classpath:META-INF/module.xml")
	private Resource moduleMetadata;

	@Bean
	public ConfigurationContext createAxisConfigurationContext() throws Exception {
		ConfigurationContext context = ConfigurationContextFactory.createDefaultConfigurationContext();
		addAddressingModule(context);
		return context;
	}

	private void addAddressingModule(ConfigurationContext context) throws IOException {
		AxisConfiguration axisConfiguration = context.getAxisConfiguration();

		AxisModule addressing = new AxisModule("addressing");
		addressing.setParent(axisConfiguration);
		// Uses this class's loader so classes named in module.xml resolve from the application
		// classpath.
		addressing.setModuleClassLoader(this.getClass().getClassLoader());
		// try-with-resources closes the stream even when populateModule throws.
		try (InputStream moduleXmlInputStream = moduleMetadata.getInputStream()) {
			new ModuleBuilder(moduleXmlInputStream, addressing, axisConfiguration).populateModule();
		}
		// Added only after populateModule has filled in the description from the XML.
		DeploymentEngine.addNewModule(addressing, axisConfiguration);
	}

}
