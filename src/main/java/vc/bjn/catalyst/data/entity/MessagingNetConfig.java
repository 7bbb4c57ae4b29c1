package vc.bjn.catalyst.data.entity;

/**
 * Where Relay's message broker is reached.
 */
public class MessagingNetConfig {

	private Webstomp webstomp;

	public Webstomp getWebstomp() {
		return webstomp;
	}

	public void setWebstomp(Webstomp webstomp) {
		this.webstomp = webstomp;
	}

	/**
	 * The WebSocket STOMP address of the broker and the broker node it names.
	 */
	public static class Webstomp {

		private String uri;
		/**
		 * May be null; nothing here checks the node against the uri.
		 */
		private Integer node;

		public String getUri() {
			return uri;
		}

		public void setUri(String uri) {
			this.uri = uri;
		}

		public Integer getNode() {
			return node;
		}

		public void setNode(Integer node) {
			this.node = node;
		}
	}
}
