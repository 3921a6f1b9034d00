package com.bravetor.profiling.profiler;

/**
 * Profiler whose start and end values form a measured difference.
 */
public interface ComparableProfiler extends Profiler {

	/**
	 * Returns the difference between two values, in the form printValue prints.
	 * 
	 * @param start start value
	 * @param end end value
	 * @return the difference
	 */
	long compare(long start, long end);
}
