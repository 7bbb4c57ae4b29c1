/*
 * Holds an in-memory Lanterna terminal for tests. Characters the screen draws land in a 100×30
 * grid at a cursor the screen moves. Keys queued by type are handed back through pollInput and
 * readInput. The grid methods are synchronized, so a test thread can read getText while the screen
 * draws from another. Colour, style and mode calls do nothing, so only characters are recorded.
 */
package vc.bjn.catalyst.listenerservice.wizard;

import com.googlecode.lanterna.SGR;
import com.googlecode.lanterna.TerminalSize;
import com.googlecode.lanterna.TextColor;
import com.googlecode.lanterna.input.KeyStroke;
import com.googlecode.lanterna.terminal.AbstractTerminal;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A terminal in memory, as the Lanterna release the wizard is written for has no virtual one:
 * it keeps what is drawn and hands out the keys a test types.
 */
public class MemoryTerminal extends AbstractTerminal {

	private final TerminalSize size = new TerminalSize(100, 30);
	/**
	 * Indexed [row][column], that is [y][x].
	 */
	private final char[][] cells = new char[size.getRows()][size.getColumns()];
	/**
	 * An unbounded queue, filled by the test thread and drained by the thread reading input.
	 */
	private final BlockingQueue<KeyStroke> keys = new LinkedBlockingQueue<>();
	private int column;
	private int row;

	public MemoryTerminal() {
		// Starting every cell as a space rather than '\0' keeps blank rows readable in getText.
		clearScreen();
	}

	public void type(KeyStroke... keyStrokes) {
		keys.addAll(Arrays.asList(keyStrokes));
	}

	public void type(String text) {
		for (char c : text.toCharArray()) {
			// Each character becomes a plain keystroke with neither ctrl nor alt.
			keys.add(new KeyStroke(c, false, false));
		}
	}

	/**
	 * @return what the terminal shows, a line per row
	 */
	public synchronized String getText() {
		StringBuilder text = new StringBuilder();
		// Every row is returned in full, trailing spaces included, so the text always has 30
		// lines.
		for (char[] line : cells) {
			text.append(line).append('\n');
		}
		return text.toString();
	}

	@Override
	public KeyStroke pollInput() {
		// Gives null when no key is waiting.
		return keys.poll();
	}

	@Override
	public KeyStroke readInput() {
		try {
			// Blocks until the test types something.
			return keys.take();
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public synchronized void clearScreen() {
		for (char[] line : cells) {
			Arrays.fill(line, ' ');
		}
	}

	@Override
	public synchronized void setCursorPosition(int x, int y) {
		column = x;
		row = y;
	}

	@Override
	public synchronized void putCharacter(char c) {
		// A character off the grid is dropped, but the column still advances, just as it does for
		// one on the grid.
		if (row < size.getRows() && column < size.getColumns()) {
			cells[row][column] = c;
		}
		column++;
	}

	@Override
	public TerminalSize getTerminalSize() {
		return size;
	}

	@Override
	public byte[] enquireTerminal(int timeout, java.util.concurrent.TimeUnit timeUnit) {
		// Any enquiry gets an empty reply.
		return new byte[0];
	}

	@Override
	public void enterPrivateMode() {
	}

	@Override
	public void exitPrivateMode() {
	}

	@Override
	public void setCursorVisible(boolean visible) {
	}

	@Override
	public void enableSGR(SGR sgr) {
	}

	@Override
	public void disableSGR(SGR sgr) {
	}

	@Override
	public void resetColorAndSGR() {
	}

	@Override
	public void setForegroundColor(TextColor color) {
	}

	@Override
	public void setBackgroundColor(TextColor color) {
	}

	@Override
	public void flush() {
	}
}
