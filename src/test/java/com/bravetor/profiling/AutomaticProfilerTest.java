/*
 * Drives AutomaticProfiler with a counter profiler whose samples are 1, 2, 3, ... in read order,
 * so each logged minimum, maximum and average follows from how many samples fall in each print
 * period. The tests check the logged ranges and their level, that stop ends logging, the raw value
 * logged when a period holds one sample, and the checks on the two rates.
 */
package com.bravetor.profiling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.bravetor.profiling.profiler.InstantProfiler;

import java.util.logging.Level;

import org.junit.jupiter.api.Test;

class AutomaticProfilerTest {

	/** Samples 1, 2, 3, ... in turn. */
	static class Counter implements InstantProfiler {
		private long count;

		@Override
		public long getCurrentValue() {
			return ++count;
		}

		@Override
		public String printValue(long value) {
			return value + " u";
		}

		@Override
		public String getName() {
			return "Count";
		}

		@Override
		public boolean isBiggerPrinted(long v1, long v2) {
			return v1 > v2;
		}
	}

	@Test
	void logsIntervalAndOverallRangesUntilStopped() throws InterruptedException {
		AutomaticProfiler automatic = new AutomaticProfiler(new Counter());
		automatic.watchIntervalRange(true);
		automatic.setLogLevel(Level.WARNING);
		// Sampling every 50 ms within a 200 ms print period gives four samples a period: 1..4,
		// then 5..8. Their averages, 2.5 and 6.5, are logged as 2 and 6.
		automatic.setRates(200, 50);
		// The logger is named after the profiler's simple class name, as the "Sampled" logger in
		// ProfilersTest also shows.
		try (LogCapture log = new LogCapture("Counter")) {
			automatic.start();
			log.await(2);
			Thread.sleep(60);
			automatic.stop();
			int logged = log.records.size();
			// Samples were taken since the last print, but stop() released them.
			automatic.print();
			assertEquals(Level.WARNING, log.records.get(0).getLevel());
			assertEquals("\tInterval\tCount\t min=1 u max=4 u avg=2 u\n\tOverall\tCount\t min=1 u max=4 u avg=2 u",
					log.records.get(0).getMessage());
			// Overall average of 1..8 by count: (2 * 4 + 26) / 8.
			assertEquals("\tInterval\tCount\t min=5 u max=8 u avg=6 u\n\tOverall\tCount\t min=1 u max=8 u avg=4 u",
					log.records.get(1).getMessage());
			// Waiting well past two print periods after stop shows that no further record arrives.
			Thread.sleep(500);
			assertEquals(logged, log.records.size());
		}
	}

	@Test
	void aOneSampleBufferLogsTheRawValue() throws InterruptedException {
		AutomaticProfiler automatic = new AutomaticProfiler(new Counter());
		// Equal rates leave one sample per period, which is logged only as its printed value.
		automatic.setRates(50, 50);
		try (LogCapture log = new LogCapture("Counter")) {
			automatic.start();
			log.await(1);
			automatic.stop();
			assertEquals("1 u", log.records.get(0).getMessage());
		}
	}

	@Test
	void ratesMustBePositiveAndSamplingNoSlowerThanPrinting() {
		AutomaticProfiler automatic = new AutomaticProfiler(new Counter());
		assertThrows(IllegalArgumentException.class, () -> automatic.setRates(0, 10));
		// Rejected because the sampling period is longer than the print period.
		assertThrows(IllegalArgumentException.class, () -> automatic.setRates(100, 200));
	}
}
