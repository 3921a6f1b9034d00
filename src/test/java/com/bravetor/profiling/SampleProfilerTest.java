/*
 * Tests the SampleProfiler trace and report with a manual profiler whose value is a static clock
 * times a factor, so the test sets each figure. The tests cover the profiler list being locked
 * while snapshots exist, and the tree printed per thread and per profiler with laps and nesting.
 * They also cover group statistics that repeat on every print until cleared, a tag mismatch, and
 * untagged and unclosed entries. setUp leaves one "Units" profiler, and tearDown clears all state
 * and sets the logger level back to INFO.
 */
package com.bravetor.profiling;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bravetor.profiling.profiler.ComparableProfiler;

import java.util.List;
import java.util.logging.Level;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SampleProfilerTest {

	/** Reads the test's clock, scaled, so every figure is known. */
	static class ManualProfiler implements ComparableProfiler {
		/**
		 * Static and shared by all threads; the other thread in the tree test runs and is joined
		 * before main sets the clock again.
		 */
		static long now;
		private final String name;
		private final long factor;

		ManualProfiler(String name, long factor) {
			this.name = name;
			this.factor = factor;
		}

		@Override
		public long getCurrentValue() {
			return now * factor;
		}

		@Override
		public String printValue(long value) {
			return value + " u";
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public boolean isBiggerPrinted(long v1, long v2) {
			return v1 > v2;
		}

		@Override
		public long compare(long start, long end) {
			return end - start;
		}
	}

	private final LogCapture log = new LogCapture("SampleProfiler");

	@BeforeEach
	void setUp() {
		// clear must come before clearProfilers, which throws while any snapshot exists.
		SampleProfiler.clear();
		SampleProfiler.clearProfilers();
		SampleProfiler.addProfiler(new ManualProfiler("Units", 1));
	}

	@AfterEach
	void tearDown() {
		log.close();
		SampleProfiler.setLoggerLevel(Level.INFO);
		SampleProfiler.clear();
		SampleProfiler.clearProfilers();
	}

	private static void at(long now) {
		ManualProfiler.now = now;
	}

	private String print() {
		SampleProfiler.print();
		return log.last();
	}

	@Test
	void profilerListIsLockedWhileSnapshotsExist() {
		SampleProfiler.addProfilers(List.of(new ManualProfiler("Tens", 10)));
		SampleProfiler.enter("a");
		// Even an empty list is refused while the "a" snapshot is held.
		assertThrows(ej.bon.IllegalStateException.class,
				() -> SampleProfiler.addProfiler(new ManualProfiler("x", 1)));
		assertThrows(ej.bon.IllegalStateException.class,
				() -> SampleProfiler.addProfilers(List.of()));
		assertThrows(ej.bon.IllegalStateException.class, SampleProfiler::clearProfilers);
		String report = print();
		assertTrue(report.contains(" - Units:\n") && report.contains(" - Tens:\n"), report);

		// Once snapshots are cleared the list can be replaced, and the next report shows only the
		// new profiler.
		SampleProfiler.clear();
		assertDoesNotThrow(SampleProfiler::clearProfilers);
		SampleProfiler.addProfiler(new ManualProfiler("Hundreds", 100));
		SampleProfiler.enter("b");
		report = print();
		assertTrue(report.contains(" - Hundreds:\n") && !report.contains("Units"), report);
	}

	@Test
	void traceIsPrintedAsTreePerThreadAndProfiler() throws InterruptedException {
		SampleProfiler.clearProfilers();
		SampleProfiler.addProfilers(List.of(new ManualProfiler("Units", 1), new ManualProfiler("Tens", 10)));
		SampleProfiler.setLoggerLevel(Level.WARNING);
		Thread other = new Thread(() -> {
			at(100);
			SampleProfiler.enter("job");
			at(104);
			SampleProfiler.exit("job");
		}, "other");
		other.start();
		// Joined before main moves the shared clock, so the readings of the two threads never mix.
		other.join();

		at(0);
		SampleProfiler.enter("outer");
		at(5);
		SampleProfiler.lap("first");
		at(7);
		SampleProfiler.enter("inner");
		at(10);
		SampleProfiler.exit("inner");
		at(12);
		// A lap measures from the previous lap, not from the enter: first is 5 - 0 = 5 and second
		// is 12 - 5 = 7. Meanwhile inner is 10 - 7 = 3 and outer is 20 - 0 = 20.
		SampleProfiler.lap("second");
		at(20);
		SampleProfiler.exit("outer");

		String report = print();
		assertEquals(Level.WARNING, log.records.get(0).getLevel());
		// Each profiler repeats the same rows with its own values, so every Tens figure is ten
		// times the Units one.
		String main = Thread.currentThread().getName() + ":\n"
				+ " - Units:\n"
				+ "   \t|--outer\t20 u\n"
				+ "   \t+--first\t5 u\n"
				+ "   \t|  \t\\--inner\t3 u\n"
				+ "   \t\\--second\t7 u\n"
				+ " - Tens:\n"
				+ "   \t|--outer\t200 u\n"
				+ "   \t+--first\t50 u\n"
				+ "   \t|  \t\\--inner\t30 u\n"
				+ "   \t\\--second\t70 u\n";
		assertTrue(report.contains(main), report);
		// The job on the other thread runs from 100 to 104, which gives 4 u and 40 u.
		assertTrue(report.contains("other:\n - Units:\n   \t\\--job\t4 u\n - Tens:\n   \t\\--job\t40 u\n"), report);
	}

	@Test
	void groupsReportTheSameStatisticsOnEveryPrintUntilCleared() {
		Group group = new Group("loop");
		// The durations 3, 5 and 7 give count 3, minimum 3, maximum 7 and average 5.
		long[][] pairs = { { 0, 3 }, { 10, 15 }, { 20, 27 } };
		for (int i = 0; i < pairs.length; i++) {
			at(pairs[i][0]);
			if (i < 2) {
				SampleProfiler.enter("step", group);
			} else {
				// The untagged group form adds to the same group as the tagged one.
				SampleProfiler.enter(group);
			}
			at(pairs[i][1]);
			if (i < 2) {
				SampleProfiler.exit("step", group);
			} else {
				SampleProfiler.exit(group);
			}
		}
		String stats = "Groups:\n\tloop:\n\t - Units:\tcount=3, min=3 u, max=7 u, avg=5 u\n";
		assertTrue(print().contains(stats), log.last());
		assertTrue(print().contains(stats), log.last());

		SampleProfiler.clear();
		// After clear, print logs only a line break.
		assertEquals("\n", print());
	}

	@Test
	void tagMismatchIsReportedAndStopsTheRowsAfterIt() {
		SampleProfiler.enter("a");
		SampleProfiler.exit("b");
		SampleProfiler.enter("c");
		SampleProfiler.exit("c");
		String report = print();
		assertTrue(report.contains("a\t /!\\ Enter tag (a) != Exit tag (b)\n"), report);
		// Rows after the mismatch are not printed, so the balanced "c" pair is missing.
		assertFalse(report.contains("c\t"), report);
	}

	@Test
	void untaggedAndUnclosedEntriesArePrinted() {
		at(0);
		SampleProfiler.enter((String) null);
		at(1);
		SampleProfiler.exit((String) null);
		SampleProfiler.enter("a");
		SampleProfiler.exit((String) null);
		SampleProfiler.enter("b");
		at(3);
		SampleProfiler.exit("b");
		SampleProfiler.enter("open");
		String report = print();
		// The null-tagged pair from 0 to 1 prints as "No tag" with 1 u; b runs from 1 to 3.
		assertTrue(report.contains("No tag\t1 u\n"), report);
		assertTrue(report.contains("b\t2 u\n"), report);
		// An enter with no exit prints "not exited" in place of a figure.
		assertTrue(report.contains("open\tnot exited\n"), report);
	}
}
