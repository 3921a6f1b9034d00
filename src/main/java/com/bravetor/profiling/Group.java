/*
 * Collects PrintableSnapshots under a name and, on toString, reduces them per profiler to a count,
 * min, max and average. Each value is the profiler's comparison of a snapshot's start and end
 * samples. add, clear and toString all lock the snapshot set, so statistics are rebuilt fresh from
 * the current snapshots on every call.
 */
package com.bravetor.profiling;

import com.bravetor.profiling.internal.snapshot.PrintableSnapshot;
import com.bravetor.profiling.internal.snapshot.Snapshot;
import com.bravetor.profiling.profiler.ComparableProfiler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Represents a group of snapshots.
 *
 */
public class Group {
	private final String name;

	/**
	 * Being a set, adding an equal snapshot twice keeps one entry.
	 */
	private final Set<PrintableSnapshot> snapshots;

	public Group(String name) {
		super();
		this.name = name;
		this.snapshots = new HashSet<>();
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		// Entries are keyed by the start snapshot's profiler, relying on its equals and hashCode.
		Map<ComparableProfiler, Statitics> samplers = new HashMap<>();
		synchronized (this.snapshots) {
			for (PrintableSnapshot printableSnapshot : this.snapshots) {
				Snapshot snapshot = printableSnapshot.getStart();
				ComparableProfiler profiler = snapshot.getProfiler();
				Statitics value = samplers.get(profiler);
				if (value == null) {
					value = new Statitics();
					samplers.put(profiler, value);
				}
				// Each snapshot contributes exactly one value, the start sample compared with the
				// end sample.
				value.add(profiler.compare(snapshot.getSample(),
						printableSnapshot.getEnd().getSample()));
			}
		}
		StringBuilder out = new StringBuilder("\t" + getName() + ":" + "\n");
		// samplers is local, so this runs outside the lock. HashMap iteration leaves the order of
		// profiler lines unspecified.
		for (Map.Entry<ComparableProfiler, Statitics> entry : samplers
				.entrySet()) {
			ComparableProfiler sampler = entry.getKey();
			Statitics value = entry.getValue();
			long min = value.getMin();
			long max = value.getMax();
			// When the profiler reports true, the values printed under min and max are swapped.
			if (sampler.isBiggerPrinted(min, max)) {
				long tmp = min;
				min = max;
				max = tmp;
			}
			out.append("\t");
			out.append(" - ");
			out.append(sampler.getName());
			out.append(":");
			out.append("\t");
			out.append("count=");
			out.append(value.getCount());
			out.append(",");
			out.append(" min=");
			out.append(sampler.printValue(min));
			out.append(",");
			out.append(" max=");
			out.append(sampler.printValue(max));
			out.append(",");
			out.append(" avg=");
			out.append(sampler.printValue(value.getAverage()));
			out.append("\n");
		}
		return out.toString();
	}

	public void add(PrintableSnapshot printableSnapshot) {
		synchronized (this.snapshots) {
			this.snapshots.add(printableSnapshot);
		}
	}

	public void clear() {
		synchronized (this.snapshots) {
			this.snapshots.clear();
		}
	}

	/**
	 * The first add seeds min and max so that they do not start from 0. For example, adding 5 then
	 * 3 gives min 3, max 5, sum 8, count 2 and average 4.
	 */
	private static class Statitics {
		private int count;
		private long sum;
		private long max;
		private long min;

		public void add(long value) {
			if (count == 0) {
				max = value;
				min = value;
			}
			max = Math.max(value, max);
			min = Math.min(value, min);
			count++;
			sum += value;
		}

		public long getAverage() {
			// Truncating integer division. toString calls it only on entries that already hold at
			// least one value.
			return sum / count;
		}

		public int getCount() {
			return count;
		}

		public long getMin() {
			return min;
		}

		public long getMax() {
			return max;
		}

	}
}
