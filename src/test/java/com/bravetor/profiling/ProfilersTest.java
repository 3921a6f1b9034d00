/*
 * Checks each concrete profiler through the SampleProfiler report: time in the chosen base, heap
 * as used or free memory, and thread count with a thread dump. It also checks how memory bounds
 * print in each memory type, both in the report and through an AutomaticProfiler. Each test
 * matches or parses the text last logged. setUp and tearDown clear snapshots and profilers, and
 * tearDown also restores the static time base and memory type that all tests share.
 */
package com.bravetor.profiling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bravetor.profiling.profiler.HeapProfiler;
import com.bravetor.profiling.profiler.InstantProfiler;
import com.bravetor.profiling.profiler.MemoryProfiler;
import com.bravetor.profiling.profiler.MemoryProfiler.MemoryType;
import com.bravetor.profiling.profiler.ThreadsProfiler;
import com.bravetor.profiling.profiler.TimeProfiler;
import com.bravetor.profiling.profiler.TimeProfiler.TimeBase;

import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ProfilersTest {

	/** Free memory that the test sets, out of a total of 1000 bytes. */
	static class FakeMemory extends MemoryProfiler {
		/**
		 * Static, so the test sets free memory between enter and exit; used memory comes out as
		 * 1000 minus it.
		 */
		static long free;

		@Override
		public long getCurrentValue() {
			return free;
		}

		@Override
		protected long getTotal() {
			return 1000;
		}

		@Override
		protected String getType() {
			return " fake";
		}
	}

	private final LogCapture log = new LogCapture("SampleProfiler");

	@BeforeEach
	void setUp() {
		// clear comes first because clearProfilers throws while snapshots remain.
		SampleProfiler.clear();
		SampleProfiler.clearProfilers();
	}

	@AfterEach
	void tearDown() {
		log.close();
		TimeProfiler.setBase(TimeBase.MS);
		MemoryProfiler.setMemoryType(MemoryType.USED);
		SampleProfiler.clear();
		SampleProfiler.clearProfilers();
	}

	/** Prints and returns the figure of the row with that tag. */
	private long figure(String tag, String unit) {
		SampleProfiler.print();
		// Captures the signed number after "--tag" and a tab, up to the unit and the line end; a
		// free-memory figure can be negative.
		Matcher m = Pattern.compile("--" + tag + "\t(-?\\d+)" + unit + "\n").matcher(log.last());
		assertTrue(m.find(), log.last());
		return Long.parseLong(m.group(1));
	}

	@Test
	void timeIsPrintedInTheChosenBase() throws InterruptedException {
		SampleProfiler.addProfiler(new TimeProfiler());
		SampleProfiler.enter("wait");
		// Longer than one second, so the seconds base prints at least 1 rather than 0.
		Thread.sleep(1100);
		SampleProfiler.exit("wait");
		long ms = figure("wait", " ms");
		assertTrue(ms >= 1100 && ms < 3000, ms + " ms");
		TimeProfiler.setBase(TimeBase.NS);
		long ns = figure("wait", " ns");
		// The same sample printed in each base truncates alike: 1234567890 ns prints as 1234 ms
		// and 1 s.
		assertEquals(ms, ns / 1_000_000);
		TimeProfiler.setBase(TimeBase.S);
		assertEquals(ns / 1_000_000_000, figure("wait", " s"));
	}

	@Test
	void heapShowsAnAllocationAsUsedOrFreeMemory() {
		SampleProfiler.addProfiler(new HeapProfiler());
		// Collecting first makes it less likely that a collection between enter and exit frees
		// memory and hides the 4 MiB block.
		System.gc();
		SampleProfiler.enter("alloc");
		byte[] block = new byte[4 << 20];
		SampleProfiler.exit("alloc");
		long used = figure("alloc", " bytes");
		// Allows up to 2 MiB beyond the 4 MiB block for other allocations in between.
		assertTrue(used >= block.length && used < block.length + (2 << 20), used + " bytes");
		MemoryProfiler.setMemoryType(MemoryType.FREE);
		// In free mode the same difference prints with its sign flipped.
		assertEquals(-used, figure("alloc", " bytes"));
	}

	@Test
	void threadsCountsAStartedThreadAndDumpsIt() throws InterruptedException {
		SampleProfiler.addProfiler(new ThreadsProfiler());
		CountDownLatch release = new CountDownLatch(1);
		Thread parked = new Thread(() -> {
			try {
				release.await();
			} catch (InterruptedException e) {
				// ends the thread
			}
		}, "parked-thread");
		SampleProfiler.enter("spawn");
		parked.start();
		SampleProfiler.exit("spawn");
		// Waits until the thread is parked in await, so the dump shows its lambda frame.
		while (parked.getState() != Thread.State.WAITING) {
			Thread.sleep(1);
		}
		String dump = ThreadsProfiler.vmDump();
		// Released only after the dump, then joined so that no thread outlives the test.
		release.countDown();
		parked.join();
		assertTrue(figure("spawn", "") >= 1, log.last());
		assertTrue(dump.contains("name=\"parked-thread\""), dump);
		assertTrue(dump.contains("\tat " + getClass().getName() + ".lambda$"), dump);
	}

	@Test
	void memoryBoundsAreSwappedSoUsedMinimumPrintsFirst() throws InterruptedException {
		SampleProfiler.addProfiler(new FakeMemory());
		Group group = new Group("g");
		// The two steps take free memory from 1000 to 900 and to 700, so used memory rises by 100
		// and 300.
		for (long end : new long[] { 900, 700 }) {
			FakeMemory.free = 1000;
			SampleProfiler.enter("step", group);
			FakeMemory.free = end;
			SampleProfiler.exit("step", group);
		}
		SampleProfiler.print();
		assertTrue(log.last().contains("Used fake:\tcount=2, min=100 bytes, max=300 bytes, avg=200 bytes"), log.last());
		MemoryProfiler.setMemoryType(MemoryType.FREE);
		SampleProfiler.print();
		// In free mode the figures are negated and swapped, so -300 still prints as the minimum.
		assertTrue(log.last().contains("Free fake:\tcount=2, min=-300 bytes, max=-100 bytes, avg=-200 bytes"), log.last());
		MemoryProfiler.setMemoryType(MemoryType.USED);

		class Sampled extends FakeMemory implements InstantProfiler {
			private final long[] frees = { 900, 700, 800, 600 };
			private int next;

			@Override
			public long getCurrentValue() {
				// Free values 900, 700, 800 and 600 mean used 100, 300, 200 and 400: minimum 100,
				// maximum 400, average 250.
				return frees[next++ % frees.length];
			}
		}
		AutomaticProfiler automatic = new AutomaticProfiler(new Sampled());
		// Four 50 ms samples fill one 200 ms period; watchIntervalRange is not called here, and
		// the logged line is the overall range alone.
		automatic.setRates(200, 50);
		try (LogCapture sampled = new LogCapture("Sampled")) {
			automatic.start();
			sampled.await(1);
			automatic.stop();
			assertEquals("\tOverall\tUsed fake\t min=100 bytes max=400 bytes avg=250 bytes", sampled.last());
		}
	}
}
