package com.bravetor.profiling.internal.snapshot;

import com.bravetor.profiling.Group;
import com.bravetor.profiling.profiler.ComparableProfiler;

/**
 * One value read by a profiler at a tagged point.
 */
public class Snapshot {

	/** Kind of snapshot. */
	public enum Type {
		ENTER, EXIT, LAP;
	}

	private final int level;
	private final String tag;
	private final Type type;
	private final Group group;
	private final ComparableProfiler profiler;
	private final long sample;

	/**
	 * Constructor. The profiler's current value is read last, as the sample.
	 * 
	 * @param level stack level
	 * @param tag tag, can be null
	 * @param type snapshot type
	 * @param group group, can be null
	 * @param profiler profiler that takes the sample
	 */
	public Snapshot(final int level, final String tag, final Type type, final Group group,
			final ComparableProfiler profiler) {
		this.level = level;
		this.tag = tag;
		this.type = type;
		this.group = group;
		this.profiler = profiler;
		this.sample = profiler.getCurrentValue();
	}

	public int getLevel() {
		return level;
	}

	public String getTag() {
		return tag;
	}

	public Type getType() {
		return type;
	}

	public Group getGroup() {
		return group;
	}

	public ComparableProfiler getProfiler() {
		return profiler;
	}

	public long getSample() {
		return sample;
	}
}
