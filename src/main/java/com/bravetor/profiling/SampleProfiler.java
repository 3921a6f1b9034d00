package com.bravetor.profiling;

import com.bravetor.profiling.internal.snapshot.Snapshot;
import com.bravetor.profiling.internal.snapshot.ThreadInfo;
import com.bravetor.profiling.profiler.ComparableProfiler;
import com.bravetor.profiling.profiler.HeapProfiler;

import ej.basictool.ArrayTools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Facade that is the main entry point to use to profile a program.
 */
public class SampleProfiler {
	private static final int INITIAL_CAPACITY = 32;

	/**
	 * Measured once at class load. Added to HeapProfiler.OFFSET for each thread that gets a
	 * ThreadInfo; clear() sets OFFSET back to 0.
	 */
	private static long THREAD_INFO_SIZE = 0;

	private static final Map<Thread, ThreadInfo> ThreadInfos = new HashMap<Thread, ThreadInfo>(
			INITIAL_CAPACITY);

	private static final List<ComparableProfiler> Profilers = new ArrayList<ComparableProfiler>();

	private static final Set<Group> Groups = new HashSet<Group>(
			INITIAL_CAPACITY);

	private static Level LoggerLevel = Level.INFO;

	private SampleProfiler() {
		//private constructor
	}
	
	// Measures the heap size taken by one ThreadInfo.
	static {
		Runtime runtime = Runtime.getRuntime();
		ThreadInfo[] infos = new ThreadInfo[0];

		// Creates a first instance before measuring, so costs of the first creation are not
		// counted against one ThreadInfo.
		infos = ArrayTools.add(infos, new ThreadInfo(Profilers, null));
		System.gc();
		long snapStart = runtime.freeMemory();
		// infos stays referenced across both collections, so the new instance is still live
		// when free memory is read. The difference also includes the grown array.
		infos = ArrayTools.add(infos, new ThreadInfo(Profilers, null));
		System.gc();
		THREAD_INFO_SIZE = snapStart - runtime.freeMemory();
	}

	/**
	 * Sets SampleProfiler logger level.
	 *
	 * @param sampleProfilerLoggerLevel
	 *            Log {@link Level} to use.
	 */
	public static void setLoggerLevel(Level sampleProfilerLoggerLevel) {
		LoggerLevel = sampleProfilerLoggerLevel;
	}

	/**
	 * Add profilers to the tagged snapshot when {@link #lap(String)} is called.
	 *
	 * No thread must be running to be able to change the profiler list.
	 *
	 * @param newProfilers
	 *            profilers that are declared statically.
	 * @throws ej.bon.IllegalStateException
	 *             when at least a thread pending.
	 */
	public static void addProfilers(Collection<ComparableProfiler> newProfilers)
			throws ej.bon.IllegalStateException {
		// Lock order is ThreadInfos then Groups, the same in all three profiler-list methods. The
		// list can only change while no ThreadInfo or Group exists, because every ThreadInfo is
		// built from this shared list.
		synchronized (ThreadInfos) {
			synchronized (Groups) {
				if (!ThreadInfos.isEmpty() || !Groups.isEmpty()) {
					throw new ej.bon.IllegalStateException();
				}
				Profilers.addAll(newProfilers);
			}
		}
	}

	/**
	 * Add a profiler to the tagged snapshot when {@link #lap(String)} is
	 * called.
	 *
	 * No thread must be running to be able to change the profiler list.
	 *
	 * @param newProfiler
	 *            profiler that is declared statically.
	 * @throws ej.bon.IllegalStateException
	 *             when at least a thread pending.
	 */
	public static void addProfiler(ComparableProfiler newProfiler)
			throws ej.bon.IllegalStateException {
		synchronized (ThreadInfos) {
			synchronized (Groups) {
				if (!ThreadInfos.isEmpty() || !Groups.isEmpty()) {
					throw new ej.bon.IllegalStateException();
				}
				Profilers.add(newProfiler);
			}
		}
	}

	/**
	 * Removes all the current profilers to initialize a new sampling.
	 *
	 * No thread must be running to be able to change the profiler list.
	 *
	 * @throws ej.bon.IllegalStateException
	 *             when at least a thread pending.
	 */
	public static void clearProfilers() throws ej.bon.IllegalStateException {
		synchronized (ThreadInfos) {
			synchronized (Groups) {
				if (!ThreadInfos.isEmpty() || !Groups.isEmpty()) {
					throw new ej.bon.IllegalStateException();
				}
				Profilers.clear();
			}
		}
	}

	/**
	 * Request a snapshot on current thread having tag as argument.
	 *
	 * @param tag
	 *            this value can be null.
	 */
	public static void lap(String tag) {
		// A lap snapshot leaves the stack level unchanged.
		tag(Thread.currentThread(), tag, Snapshot.Type.LAP, null);
	}

	/**
	 * Request an enter snapshot on current thread having tag as argument. The
	 * current stack level is increased.
	 *
	 * @param tag
	 *            this value can be null.
	 */
	public static void enter(String tag) {
		enter(Thread.currentThread(), tag, null);
	}

	/**
	 * Request an enter snapshot on current thread having tag as argument. The
	 * current stack level is increased.
	 *
	 * @param tag
	 *            this value can be null.
	 * @param group
	 *            The group this entry belongs to. can be null.
	 */
	public static void enter(String tag, Group group) {
		// The group is registered before the snapshot, so print() and clear() reach it.
		if (group != null) {
			synchronized (Groups) {
				Groups.add(group);
			}
		}
		enter(Thread.currentThread(), tag, group);
	}

	/**
	 * Request an enter snapshot on current thread having tag as argument. The
	 * current stack level is increased.
	 *
	 * @param group
	 *            The group this entry belongs to. can be null.
	 */
	public static void enter(Group group) {
		if (group != null) {
			synchronized (Groups) {
				Groups.add(group);
			}
		}
		enter(Thread.currentThread(), group != null ? group.getName() : null,
				group);
	}

	/**
	 * Request an exit snapshot on current thread having tag as argument. The
	 * stack level is decreased <b>after</b> the snapshot is taken.
	 *
	 * @param tag
	 *            this value can be null.
	 */
	public static void exit(String tag) {
		exit(Thread.currentThread(), tag);
	}

	/**
	 * Request an exit snapshot on current thread having tag as argument. The
	 * stack level is decreased <b>after</b> the snapshot is taken.
	 *
	 * @param group
	 *            The group this entry belongs to. can be null.
	 */
	public static void exit(Group group) {
		exit(Thread.currentThread(), group == null ? null : group.getName());
	}

	/**
	 * Request an exit snapshot on current thread having tag as argument. The
	 * stack level is decreased <b>after</b> the snapshot is taken.
	 *
	 * @param tag
	 *            this value can be null.
	 * @param group
	 *            The group this entry belongs to. can be null.
	 */
	public static void exit(String tag, Group group) {
		exit(Thread.currentThread(), tag);
	}

	/**
	 * Logs all thread samplings and groups.
	 */
	public static void print() {
		StringBuilder out = new StringBuilder("\n");
		synchronized (ThreadInfos) {
			for (ThreadInfo threadInfo : ThreadInfos.values()) {
				out.append(threadInfo + "\n");
			}
		}
		if (!Groups.isEmpty()) {
			out.append("Groups:\n");
			synchronized (Groups) {
				for (Group group : Groups) {
					out.append(group + "\n");
				}
			}
		}

		Logger.getLogger(SampleProfiler.class.getSimpleName()).log(
				LoggerLevel, out.toString());
	}

	/**
	 * Removes all snapshots and threads
	 */
	public static void clear() {
		// Every ThreadInfo is dropped here, so the offset added for each of them is dropped too.
		HeapProfiler.OFFSET = 0;
		synchronized (ThreadInfos) {
			ThreadInfos.clear();
		}
		synchronized (Groups) {
			// Each group is emptied before the set is cleared, so a Group still held by callers
			// starts again with no snapshots.
			for (Group group : Groups) {
				group.clear();
			}
			Groups.clear();
		}
	}

	/**
	 * @param thread
	 *            valid thread
	 * @param tag
	 *            this value can be null.
	 * @param type
	 *            Snapshot type
	 * @param group
	 *            The group this snapshot belongs to. can be null.
	 */
	private static void tag(final Thread thread, String tag, Snapshot.Type type, Group group) {
		getThreadInfo(thread).snapshot(tag, type, group);
	}

	/**
	 * @param thread
	 *            valid thread
	 * @return thread information
	 */
	private static ThreadInfo getThreadInfo(final Thread thread) {
		// One ThreadInfo per thread, created on the thread's first snapshot.
		synchronized (ThreadInfos) {
			ThreadInfo info = ThreadInfos.get(thread);
			if (info == null) {
				info = new ThreadInfo(Profilers, thread);
				HeapProfiler.OFFSET += THREAD_INFO_SIZE;
				ThreadInfos.put(thread, info);
			}
			return info;
		}
	}

	/**
	 * @param thread
	 *            valid thread
	 * @param tag
	 *            this value can be null.
	 * @param group
	 *            The group this entry belongs to. can be null.
	 */
	private static void enter(final Thread thread, final String tag, Group group) {
		// The level is raised before the enter snapshot and lowered after the exit snapshot. Both
		// snapshots of a pair are therefore taken at the same level.
		getThreadInfo(thread).increaseStackLevel();
		tag(thread, tag, Snapshot.Type.ENTER, group);
	}

	/**
	 * @param thread
	 *            valid thread
	 * @param tag
	 *            this value can be null.
	 */
	private static void exit(final Thread thread, final String tag) {
		tag(thread, tag, Snapshot.Type.EXIT, null);
		getThreadInfo(thread).decreaseStackLevel();
	}
}
