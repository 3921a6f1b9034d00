/*
 * Registers time, heap and thread-count profilers, runs the same tagged work on a worker thread
 * and on main, and prints the per-thread report once the worker has joined. It then gives a heap
 * profiler to an AutomaticProfiler that samples every 50 ms and logs interval and overall ranges
 * every 250 ms. Meanwhile twenty 100,000-byte blocks are allocated 50 ms apart, about one second
 * in all.
 */
package example;

import com.bravetor.profiling.AutomaticProfiler;
import com.bravetor.profiling.Group;
import com.bravetor.profiling.SampleProfiler;
import com.bravetor.profiling.profiler.HeapProfiler;
import com.bravetor.profiling.profiler.ThreadsProfiler;
import com.bravetor.profiling.profiler.TimeProfiler;

/**
 * Profiles some work on two threads, logs the report, then samples the heap for about a second.
 */
public class ProfilingExample {

	private static final Group STEP = new Group("step");

	public static void main(String[] args) throws InterruptedException {
		// Profilers are added before any enter, since the profiler list cannot change while
		// snapshots exist.
		SampleProfiler.addProfiler(new TimeProfiler());
		SampleProfiler.addProfiler(new HeapProfiler());
		SampleProfiler.addProfiler(new ThreadsProfiler());

		Thread worker = new Thread(ProfilingExample::work, "worker");
		worker.start();
		work();
		worker.join();
		SampleProfiler.print();

		AutomaticProfiler heap = new AutomaticProfiler(new HeapProfiler());
		heap.watchIntervalRange(true);
		heap.watchOverallRange(true);
		heap.setRates(250, 50);
		heap.start();
		// The array keeps every block reachable, so the heap readings show the allocations adding
		// up.
		byte[][] blocks = new byte[20][];
		for (int i = 0; i < blocks.length; i++) {
			blocks[i] = new byte[100_000];
			Thread.sleep(50);
		}
		heap.stop();
	}

	private static void work() {
		SampleProfiler.enter("work");
		byte[] buffer = new byte[1_000_000];
		SampleProfiler.lap("allocated " + buffer.length);
		for (int i = 0; i < 3; i++) {
			// The steps of both threads go to the one STEP group.
			SampleProfiler.enter("step", STEP);
			sleep(10);
			SampleProfiler.exit("step", STEP);
		}
		SampleProfiler.lap("steps done");
		SampleProfiler.exit("work");
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
