package com.bravetor.profiling.profiler;

import ej.bon.Util;

/**
 * Retrieves the platform time.
 */
public class TimeProfiler implements ComparableProfiler {

	private static final int NS_IN_MS = 1000000;
	private static final int NS_IN_S = 1000000000;
	private static final String PREFIX = "Time";

	private static final String MS = " ms";
	private static final String NS = " ns";
	private static final String S = " s";

	/**
	 * Shared by all instances and read at print time, so changing it also changes how earlier
	 * differences print.
	 */
	private static TimeBase base = TimeBase.MS;

	public enum TimeBase {
		NS, MS, S;
	}

	/**
	 * Returns the time base used by the profiler.
	 * 
	 * @return the base used in this profiler
	 */
	public static TimeBase getBase() {
		return TimeProfiler.base;
	}

	/**
	 * Sets the base to be used by the profiler.
	 * 
	 * @param base the base to use
	 */
	public static void setBase(final TimeBase base) {
		TimeProfiler.base = base;
	}

	@Override
	public long getCurrentValue() {
		return Util.platformTimeNanos();
	}

	@Override
	public String printValue(final long value) {
		return Long.toString(getValue(value)) + getTime();
	}

	@Override
	public String getName() {
		return PREFIX;
	}

	@Override
	public long compare(final long start, final long end) {
		// Differences are in nanoseconds whatever the base.
		return end - start;
	}

	private static String getTime() {
		switch (base) {
			case MS:
				return MS;
			case S:
				return S;
			default:
			case NS:
				return NS;
		}
	}

	private static long getValue(final long value) {
		switch (base) {
			case MS:
				// Integer division truncates: 2500000 ns prints as 2 ms, and 1999999999 ns as 1 s.
				return value / NS_IN_MS;
			case S:
				return value / NS_IN_S;
			default:
			case NS:
				return value;
		}
	}

	@Override
	public boolean isBiggerPrinted(long v1, long v2) {
		if (v1 > v2) {
			return true;
		}
		return false;
	}

}
