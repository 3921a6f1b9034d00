package com.bravetor.profiling.profiler;

/**
 * Profiles the JVM heap. Values are free memory; the profiler's own structures are added back
 * through {@link #OFFSET}.
 */
public class HeapProfiler extends MemoryProfiler {

	private static final String TYPE = " heap";

	/**
	 * Heap taken by the profiling structures themselves, added to every reading.
	 */
	public static long OFFSET = 0;

	@Override
	public long getCurrentValue() {
		return Runtime.getRuntime().freeMemory() + OFFSET;
	}

	@Override
	protected long getTotal() {
		return Runtime.getRuntime().totalMemory();
	}

	@Override
	protected String getType() {
		return TYPE;
	}
}
