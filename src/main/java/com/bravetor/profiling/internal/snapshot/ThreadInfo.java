package com.bravetor.profiling.internal.snapshot;

import com.bravetor.profiling.Group;
import com.bravetor.profiling.internal.snapshot.Snapshot.Type;
import com.bravetor.profiling.profiler.ComparableProfiler;
import com.bravetor.profiling.profiler.HeapProfiler;

import ej.basictool.ArrayTools;

import java.util.List;

/**
 * Describe a java thread. This class contains all the snapshots performed on a thread and stores the thread stack
 * level.
 */
public class ThreadInfo {

	/**
	 * Heap cost of one ProfilerSnapshots, measured at class load as the free-memory drop across
	 * the second add, each side read after a collection.
	 */
	private static long PROFILER_SIZE;

	static {
		final Runtime runtime = Runtime.getRuntime();
		ProfilerSnapshots[] snapshots = new ProfilerSnapshots[0];
		final HeapProfiler heapProfiler = new HeapProfiler();

		snapshots = ArrayTools.add(snapshots,
				new ProfilerSnapshots(heapProfiler));
		System.gc();
		long memory = runtime.freeMemory();
		snapshots = ArrayTools.add(snapshots,
				new ProfilerSnapshots(heapProfiler));
		System.gc();
		PROFILER_SIZE = memory - runtime.freeMemory();
	}

	private final Thread thread;
	private final ProfilerSnapshots[] profilers;
	/**
	 * Changed only by increaseStackLevel and decreaseStackLevel; every snapshot is recorded at the
	 * current value.
	 */
	private int level;

	/**
	 * Constructor.
	 * 
	 * @param profilers profilers to use for the snapshots
	 * @param thread instance of the thread
	 */
	public ThreadInfo(final List<ComparableProfiler> profilers, final Thread thread) {
		final int size = profilers.size();
		this.profilers = new ProfilerSnapshots[size];
		for (int i = 0; i < size; i++) {
			this.profilers[i] = new ProfilerSnapshots(profilers.get(i));
			// Charged once per created holder, after it is allocated.
			HeapProfiler.OFFSET += PROFILER_SIZE;
		}
		this.thread = thread;
		this.level = 0;
	}

	/**
	 * Add a snapshot.
	 * 
	 * @param tag snapshot tag
	 * @param type snapshot type
	 * @param group snapshot group
	 */
	public void snapshot(final String tag, final Type type, final Group group) {
		// Every profiler receives the same level, tag, type and group, in list order.
		for (final ProfilerSnapshots profilerSnapshots : this.profilers) {
			profilerSnapshots.snapshot(this.level, tag, type, group);
		}
	}

	/**
	 * Returns the instance of the thread this info relates to.
	 * 
	 * @return the thread instance
	 */
	public Thread getThread() {
		return this.thread;
	}

	@Override
	public String toString() {
		final StringBuilder out = new StringBuilder(this.thread.getName() + ":" + "\n");
		for (final ProfilerSnapshots profilerSnapshots : this.profilers) {
			out.append(profilerSnapshots);
		}
		return out.toString();
	}

	/**
	 * Increase the stack level.
	 */
	public void increaseStackLevel() {
		this.level++;
	}

	/**
	 * Decrease the stack level.
	 */
	public void decreaseStackLevel() {
		this.level--;
	}

}
