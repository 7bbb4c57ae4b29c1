package vc.bjn.catalyst.listenerservice.wizard.action;

import vc.bjn.catalyst.listenerservice.wizard.model.ConfigurationInfo;

/**
 * Something the setup wizard does once the user confirms, described to the user beforehand.
 */
public abstract class AbstractConfigurationAction {

	private final String description;
	/**
	 * The wizard's shared configuration. Actions read it when performed, not when made.
	 */
	protected final ConfigurationInfo configurationInfo;

	public AbstractConfigurationAction(String description, ConfigurationInfo configurationInfo) {
		this.description = description;
		this.configurationInfo = configurationInfo;
	}

	/**
	 * Shown to the user before anything is performed.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @return the configuration, updated with what the action did
	 */
	public abstract ConfigurationInfo performAction();
}
