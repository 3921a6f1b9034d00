package com.bravetor.profiling.profiler;

import java.util.logging.Logger;

/**
 * Base class for memory profilers.
 */
public abstract class MemoryProfiler implements ComparableProfiler, InstantProfiler {

	private static final String UNIT = " bytes";

	/** Printed memory type. */
	public enum MemoryType {
		/** Free memory. */
		FREE,
		/** Used memory. */
		USED,
	}

	/**
	 * Shared by all memory profilers. compare, printValue, getName and isBiggerPrinted all read
	 * it, so it must not change between comparing a pair and printing the result.
	 */
	private static MemoryType memoryType = MemoryType.USED;

	/**
	 * Sets if free or used memory will be printed.
	 * 
	 * @param memoryType memory type
	 */
	public static void setMemoryType(final MemoryType memoryType) {
		MemoryProfiler.memoryType = memoryType;
	}

	/**
	 * Logs the memory.
	 * 
	 * @param logger logger
	 * @param total total memory
	 * @param freeMemory free memory
	 * @param printUsedMemory if shall print used or free memory
	 * @param printTotal if shall print total memory
	 */
	protected static void printMemory(final Logger logger, final long total, final long freeMemory,
			final boolean printUsedMemory,
			final boolean printTotal) {
		final long memory = getMemory(total, freeMemory, printUsedMemory);
		logger.info(printMemory(total, memory, printTotal));
	}

	/**
	 * Returns a String describing the memory usage.
	 * 
	 * @param total total memory
	 * @param memory free or used memory
	 * @param printTotal if shall print total memory
	 * @return the usage string
	 */
	protected static String printMemory(final long total, final long memory, final boolean printTotal) {
		final StringBuffer buffer = new StringBuffer();
		buffer.append(memory).append(UNIT);
		if (printTotal) {
			// The total carries no unit, e.g. "300 bytes / 1024".
			buffer.append(" / ").append(total);
		}
		return buffer.toString();
	}

	/**
	 * Returns free or used memory depending on the conversion boolean.
	 * 
	 * @param total total memory
	 * @param free free memory
	 * @param usedMemory used memory if true. free memory othewise.
	 * @return the requested used or free memory
	 */
	protected static long getMemory(final long total, final long free,
			final boolean usedMemory) {
		// E.g. total 1024 and free 724 give 300 used.
		return (usedMemory) ? total - free : free;
	}

	/**
	 * Returns the total value of the profiler (total memory).
	 * 
	 * @return the total value from the memory profiler (total memory)
	 */
	protected abstract long getTotal();

	/**
	 * Returns the type of the memory profiler.
	 * 
	 * @return type
	 */
	protected abstract String getType();

	@Override
	public String printValue(long value) {
		if (memoryType == MemoryType.USED) {
			long totalMemory = getTotal();
			value = totalMemory - value;
		}
		return value + UNIT;
	}

	@Override
	public String getName() {
		String type = "Free";
		if (memoryType == MemoryType.USED) {
			type = "Used";
		}
		return type + getType();
	}

	@Override
	public long compare(long start, long end) {
		long diff;
		if (memoryType == MemoryType.USED) {
			long totalMemory = getTotal();
			// Adding the total lets printValue subtract it again. Start 1000, end 800 and total
			// 4096 give 3896, printed as 200 bytes, that is start minus end.
			diff = end - start + totalMemory;
		} else {
			diff = end - start;
		}
		return diff;
	}

	@Override
	public boolean isBiggerPrinted(long v1, long v2) {
		boolean bigger = v1 > v2;
		if (memoryType == MemoryType.USED) {
			// In used mode a larger compared value prints smaller, so the order is reversed.
			bigger = !bigger;
		}
		return bigger;
	}

}
