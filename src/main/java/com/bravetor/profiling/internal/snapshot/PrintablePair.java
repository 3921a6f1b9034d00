package com.bravetor.profiling.internal.snapshot;

/**
 * The row opened at a level, and the last row at that level.
 */
public class PrintablePair {

	private final PrintableSnapshot reference;
	private PrintableSnapshot second;

	/**
	 * Constructor.
	 * 
	 * @param snapshot snapshot that opens the row
	 * @param level stack level
	 */
	public PrintablePair(final Snapshot snapshot, final int level) {
		this.reference = new PrintableSnapshot(snapshot, level);
		this.second = this.reference;
	}

	/**
	 * Returns the row opened at this level.
	 * 
	 * @return the reference row
	 */
	public PrintableSnapshot getReference() {
		return reference;
	}

	/**
	 * Returns the last row at this level: the reference until a lap replaces it.
	 * 
	 * @return the last row
	 */
	public PrintableSnapshot getSecond() {
		return second;
	}

	public void setSecond(final PrintableSnapshot second) {
		this.second = second;
	}
}
