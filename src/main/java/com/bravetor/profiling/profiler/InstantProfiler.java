package com.bravetor.profiling.profiler;

/**
 * Profiler whose current value is meaningful on its own, so it can be sampled on a timer.
 */
public interface InstantProfiler extends Profiler {
}
