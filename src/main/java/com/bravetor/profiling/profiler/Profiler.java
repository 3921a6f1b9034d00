package com.bravetor.profiling.profiler;

/**
 * Common interface of all profilers: reads a value and prints it.
 */
public interface Profiler {

	/**
	 * Returns the value measured now.
	 * 
	 * @return the current value
	 */
	long getCurrentValue();

	/**
	 * Returns the printable form of a value of this profiler.
	 * 
	 * @param value value to print
	 * @return the value with its unit
	 */
	String printValue(long value);

	/**
	 * Returns the name of the profiler.
	 * 
	 * @return the name
	 */
	String getName();

	/**
	 * Tells whether v1 prints as the bigger of the two values.
	 * 
	 * @param v1 first value
	 * @param v2 second value
	 * @return true if v1 prints bigger than v2
	 */
	boolean isBiggerPrinted(long v1, long v2);
}
