package vc.bjn.catalyst.data.message.command;

/**
 * Dial the endpoint into a bridge address.
 */
public class DialCommand extends RemoteCommand<Void> {

	/**
	 * The address the endpoint dials; passed unchanged to the dispatcher's dial.
	 */
	private String bridgeAddress;

	public String getBridgeAddress() {
		return bridgeAddress;
	}

	public void setBridgeAddress(String bridgeAddress) {
		this.bridgeAddress = bridgeAddress;
	}
}
