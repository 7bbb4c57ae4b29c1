package vc.bjn.catalyst.crypto;

/**
 * Hides the program's own strings from a reader of its sources. No decoder ships with this build:
 * {@link #undo(String)} hands its text back unchanged, so a hidden value is used as it is written.
 */
public final class Enigmafy {

	private Enigmafy() {
	}

	/**
	 * Returns the same reference; null stays null.
	 */
	public static String undo(String text) {
		return text;
	}
}
