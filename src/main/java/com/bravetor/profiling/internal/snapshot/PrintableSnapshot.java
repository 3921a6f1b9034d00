package com.bravetor.profiling.internal.snapshot;

import com.bravetor.profiling.internal.snapshot.Snapshot.Type;
import com.bravetor.profiling.profiler.ComparableProfiler;

/**
 * This class abstracts a sampling step.
 */
public class PrintableSnapshot {

	private final Snapshot start;
	/**
	 * Null until an exit, lap or following entry closes this step; toString then prints "not
	 * exited".
	 */
	private Snapshot end;

	/**
	 * Stays null while end is unset, so getType may return null.
	 */
	private Type type;
	private final int level;

	/**
	 * Constructor.
	 * 
	 * @param start start snapshot
	 * @param level stack level
	 */
	public PrintableSnapshot(final Snapshot start, final int level) {
		this.start = start;
		this.level = level;
	}

	/**
	 * Returns the start snapshot.
	 * 
	 * @return the start snapshot
	 */
	public Snapshot getStart() {
		return start;
	}

	/**
	 * Sets the end snapshot and the snapshot type.
	 * 
	 * @param end end snapshot
	 * @param type the type of the snapshot
	 */
	public void setEnd(final Snapshot end, final Type type) {
		this.end = end;
		this.type = type;
	}

	/**
	 * Sets the end snapshot.
	 * 
	 * @param end end snapshot
	 */
	public void setEnd(final Snapshot end) {
		this.end = end;
		this.type = end.getType();
	}

	/**
	 * Returns the end snapshot.
	 * 
	 * @return the end snapshot
	 */
	public Snapshot getEnd() {
		return end;
	}

	@Override
	public String toString() {
		final StringBuilder s = new StringBuilder();
		final String endTag = end != null ? end.getTag() : null;
		final String startTag = start.getTag();
		String tag;
		// A lap row is labelled by the tag it reaches; other rows by the tag they entered with.
		if (getType() == Type.LAP) {
			tag = endTag;
		} else {
			tag = startTag;
		}

		if (tag == null) {
			tag = "No tag";
		}

		s.append(tag + "\t");

		final ComparableProfiler profiler = start.getProfiler();

		if (end != null) {
			// The reference test also accepts two null tags. Laps always print their difference;
			// other rows only when entry and exit tags match.
			if (getType() == Type.LAP || endTag == startTag || endTag != null && endTag.equals(startTag)) {
				final long diff = profiler.compare(start.getSample(), end.getSample());
				s.append(profiler.printValue(diff));
			} else {
				s.append(" /!\\ Enter tag (" + startTag + ") != Exit tag (" + endTag + ")");
			}
		} else {
			s.append("not exited");
		}
		return s.toString();
	}

	/**
	 * Rows rebuilt from the same start and end snapshots are equal, so a group counts a pair once.
	 */
	@Override
	public boolean equals(final Object obj) {
		return obj instanceof PrintableSnapshot && ((PrintableSnapshot) obj).start == start
				&& ((PrintableSnapshot) obj).end == end;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(start) * 31 + System.identityHashCode(end);
	}

	/**
	 * Getter for the stack level.
	 * 
	 * @return level
	 */
	public int getLevel() {
		return level;
	}

	/**
	 * Getter for the type of the snapshot.
	 * 
	 * @return type
	 */
	public Type getType() {
		return type;
	}

}
