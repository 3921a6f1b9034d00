/*
 * Samples the thread count as a comparable value, and can also build and log a text dump of every
 * live thread's stack. The dump and the sampled count come from different sources, so they can
 * disagree.
 */
package com.bravetor.profiling.profiler;

import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Logs the number of running threads.
 */
public class ThreadsProfiler implements ComparableProfiler, InstantProfiler {

	private static final String PREFIX = "Active threads";

	/**
	 * Prints stack traces and thread information for all threads running in the VM.
	 */
	public static void printStackTraces() {
		final Logger logger = Logger.getLogger(ThreadsProfiler.class.getSimpleName());
		logger.info(vmDump());
	}

	/**
	 * Returns a string describing all threads running in the VM.
	 * 
	 * @return a string describing all threads running in the VM.
	 */
	public static String vmDump() {
		final StringBuffer dump = new StringBuffer("============ VM Dump ============\n");
		final Map<Thread, StackTraceElement[]> allStackTraces = Thread.getAllStackTraces();
		final Set<Thread> keys = allStackTraces.keySet();
		// The count and the prefix are joined without a space, so 3 threads give "3Active
		// threads".
		dump.append(keys.size() + PREFIX + "\n");

		for (final Thread thread : keys) {
			dump.append("---------------------------------\n");
			dump.append("Java Thread[" + thread.getId() + "]" + "\n");
			dump.append("name=\"" + thread.getName() + "\"" + " prio=" + thread.getPriority() + " state="
					+ thread.getState() + "\n" + "\n");

			dump.append(thread.getClass().getName() + ":" + "\n");

			// Frames come from the same map as the keys, so each trace matches the snapshot taken
			// above.
			StackTraceElement[] stackTraceElements = allStackTraces.get(thread);
			for (final StackTraceElement stackTraceElement : stackTraceElements) {
				dump.append("\tat " + stackTraceElement.getClassName() + "." + stackTraceElement.getMethodName()
						+ "(" + stackTraceElement.getFileName() + ":" + stackTraceElement.getLineNumber() + ")" + "\n");
			}
		}
		dump.append("=================================");
		return dump.toString();
	}

	@Override
	public long getCurrentValue() {
		// An estimate limited to the current thread's group and its subgroups, unlike the dump
		// above, which covers all threads.
		return Thread.activeCount();
	}

	@Override
	public String printValue(final long value) {
		return Long.toString(value);
	}

	@Override
	public String getName() {
		return PREFIX;
	}

	@Override
	public long compare(final long start, final long end) {
		// Positive when threads were started between the two samples.
		return end - start;
	}

	@Override
	public boolean isBiggerPrinted(final long v1, final long v2) {
		// A plain comparison, with no inversion like the used-memory mode of the memory profiler.
		if (v1 > v2) {
			return true;
		}
		return false;
	}

}
