/*
 * Records, for one profiler, a flat sequence of ENTER, EXIT and LAP snapshots, and when printed
 * replays that sequence into rows. Each row pairs an entry with its exit, or a lap with the point
 * before it, and the rows are drawn as an indented tree. snapshot appends to the array in call
 * order. toString rebuilds the rows from scratch on each call, using a map of the entry still open
 * at each stack level, so the output depends only on that order. Rows that close a grouped entry
 * are added to that group during this replay.
 */
package com.bravetor.profiling.internal.snapshot;

import com.bravetor.profiling.Group;
import com.bravetor.profiling.internal.snapshot.Snapshot.Type;
import com.bravetor.profiling.profiler.ComparableProfiler;
import com.bravetor.profiling.profiler.HeapProfiler;

import ej.basictool.ArrayTools;
import ej.bon.IllegalStateException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holder of snapshots measured by a {@link ComparableProfiler}.
 */
public class ProfilerSnapshots {

	/**
	 * Estimated heap bytes that one stored snapshot costs, measured once in the static block
	 * below.
	 */
	private static long SNAPSHOT_SIZE;

	static {
		final Runtime runtime = Runtime.getRuntime();
		Snapshot[] snapshots = new Snapshot[0];
		final HeapProfiler heapProfiler = new HeapProfiler();

		snapshots = ArrayTools.add(snapshots,
				new Snapshot(+1, null, null, null, heapProfiler));
		// Collecting before each reading keeps earlier garbage out of the difference; the drop in
		// free memory across the second add is taken as the cost of one snapshot plus the array
		// regrowth.
		System.gc();
		long memory = runtime.freeMemory();
		snapshots = ArrayTools.add(snapshots,
				new Snapshot(0, null, null, null, heapProfiler));
		System.gc();
		SNAPSHOT_SIZE = memory - runtime.freeMemory();
	}

	private final ComparableProfiler profiler;
	private Snapshot[] snapshots;

	/**
	 * Constructor.
	 * 
	 * @param profiler profiler
	 */
	public ProfilerSnapshots(final ComparableProfiler profiler) {
		this.profiler = profiler;
		this.snapshots = new Snapshot[0];
	}

	/**
	 * Adds a snapshot to the holder.
	 * 
	 * @param level snapshot level in the stack
	 * @param tag tag
	 * @param type snapshot type
	 * @param group snapshot group
	 */
	public void snapshot(final int level, final String tag, final Type type, final Group group) {
		// Raises the heap profiler's shared offset before the new record is built, so each stored
		// snapshot adds SNAPSHOT_SIZE to it.
		HeapProfiler.OFFSET += SNAPSHOT_SIZE;
		this.snapshots = ArrayTools.add(this.snapshots, new Snapshot(level, tag, type, group, this.profiler));
	}

	@Override
	public String toString() {
		final StringBuilder out = new StringBuilder();
		out.append(" - " + this.profiler.getName() + ":" + "\n");

		if (this.snapshots.length > 0) {
			// levels maps a stack level to the entry still open there; printable collects rows in
			// the order they are produced.
			final Map<Integer, PrintablePair> levels = new HashMap<>();
			final List<PrintableSnapshot> printable = new ArrayList<>();
			// A tag mismatch thrown from exit ends the replay, but the rows built so far,
			// including the mismatched one, are still printed below.
			try {
				for (final Snapshot snapshot : this.snapshots) {
					handleSnapshot(levels, printable, snapshot);
				}
			} catch (final IllegalStateException e) {
				// Enter and exit tags differ: the remaining snapshots are not handled.
			}
			// Lists the levels whose vertical bar is still being drawn, shared across rows so each
			// prefix reflects the rows above it.
			final List<Integer> openLevels = new ArrayList<>();
			for (int i = 0; i < printable.size(); i++) {
				final PrintableSnapshot printableTag = printable.get(i);
				appendTree(out, printableTag, printable, i, openLevels);
				out.append(printableTag + "\n");
			}
		} else {
			out.append("No infos\n");
		}
		return out.toString();
	}

	/**
	 * Each level below the row's own adds a '|' or a blank, then two spaces and a tab; the
	 * iterator advances only on a match, so openLevels is read in ascending order, and
	 * currentLevel starts at -1 so an empty list draws only blanks.
	 */
	private void appendTree(final StringBuilder out, final PrintableSnapshot printableTag,
			final List<PrintableSnapshot> printable,
			final int i, final List<Integer> openLevels) {
		final int level = printableTag.getLevel();
		final Iterator<Integer> iterator = openLevels.iterator();
		Integer currentLevel = -1;
		if (iterator.hasNext()) {
			currentLevel = iterator.next();
		}
		for (int j = 0; j < level; j++) {
			if (currentLevel.equals(j)) {
				out.append('|');
				if (iterator.hasNext()) {
					currentLevel = iterator.next();
				}
			} else {
				out.append(' ');
			}
			out.append("  ");
			out.append("\t");
		}
		// The last row of its level gets '\' and closes that bar; a lap that is not last gets '+';
		// any other row opens a bar that runs down to its level's last row.
		if (isEndLeaf(printable, i, level)) {
			out.append('\\');
			openLevels.remove(Integer.valueOf(level));
		} else {
			if (printableTag.getType() == Type.LAP) {
				out.append('+');
			} else {
				openLevels.add(Integer.valueOf(level));
				out.append('|');
			}
		}
		out.append("--");
	}

	/**
	 * Scans forward past deeper rows: a later row at the same level means more siblings follow,
	 * while a shallower row or the end of the list means this row is last; for levels [1, 2, 1],
	 * row 0 is not last and row 2 is.
	 */
	private boolean isEndLeaf(final List<PrintableSnapshot> printable, final int i, final int level) {
		boolean isLeaf = true;
		for (int j = i + 1; j < printable.size(); j++) {
			final int nextLevel = printable.get(j).getLevel();
			if (nextLevel == level) {
				isLeaf = false;
				break;
			} else if (nextLevel < level) {
				isLeaf = true;
				break;
			}
		}
		return isLeaf;
	}

	private void handleSnapshot(final Map<Integer, PrintablePair> levels, final List<PrintableSnapshot> printable,
			final Snapshot snapshot) throws IllegalStateException {
		final Integer level = snapshot.getLevel();
		// The entry still open at this level, or null when none is.
		final PrintablePair enterSnapshot = levels.get(level);
		switch (snapshot.getType()) {
			case ENTER:
				enter(levels, printable, snapshot, level, enterSnapshot);
				break;
			case EXIT:
				exit(levels, snapshot, level, enterSnapshot);
				break;
			case LAP:
			// Types other than ENTER and EXIT are handled as laps.
			default:
				tag(levels, printable, snapshot, level, enterSnapshot);
				break;
		}

	}

	private void tag(final Map<Integer, PrintablePair> levels, final List<PrintableSnapshot> printable,
			final Snapshot snapshot,
			final Integer level, final PrintablePair enterSnapshot) {
		// A lap with nothing open at its level starts a new row, exactly as an entry would.
		if (enterSnapshot == null) {
			enter(levels, printable, snapshot, level, enterSnapshot);
		} else {
			// The new row measures from the end of the pair's latest row, or from its start when
			// that row has no end yet, so consecutive laps cover adjacent intervals.
			final PrintableSnapshot last = enterSnapshot.getSecond();
			Snapshot lastTag = last.getEnd();
			if (lastTag == null) {
				lastTag = last.getStart();
			}
			final PrintableSnapshot printableTag = new PrintableSnapshot(lastTag, level);
			enterSnapshot.setSecond(printableTag);
			// The row takes its type from the lap snapshot, so it is printed with the lap's tag.
			printableTag.setEnd(snapshot);
			printable.add(printableTag);
		}

	}

	private void exit(final Map<Integer, PrintablePair> levels, final Snapshot snapshot, final Integer level,
			final PrintablePair enterSnapshot) throws IllegalStateException {
		// An exit with no open entry at its level is dropped.
		if (enterSnapshot != null) {
			final PrintableSnapshot printableSnapshot = enterSnapshot.getReference();
			printableSnapshot.setEnd(snapshot);
			final Snapshot start = printableSnapshot.getStart();
			final Group group = start.getGroup();
			if (group != null) {
				group.add(printableSnapshot);
			}
			// The row is closed, grouped and its level freed before the tag check, so a mismatched
			// row is still complete when printed.
			levels.remove(level);
			// Check that we enter and leave from the same caller.
			String endTag = snapshot.getTag();
			String startTag = start.getTag();
			// Identical or equal tags pass, as does a null exit tag; only a non-null exit tag that
			// differs from the entry tag throws.
			if (endTag != startTag && endTag != null && !endTag.equals(startTag)) {
				throw new IllegalStateException();
			}
		}
	}

	private void enter(final Map<Integer, PrintablePair> levels, final List<PrintableSnapshot> printable,
			final Snapshot snapshot,
			final Integer level, final PrintablePair enterSnapshot) {
		// A second entry at a level whose first was never exited closes the earlier row at this
		// snapshot, marked as an exit, and replaces it in the map; that earlier row is not added
		// to its group.
		if (enterSnapshot != null) {
			enterSnapshot.getReference().setEnd(snapshot, Type.EXIT);
		}
		final PrintablePair printableTag = new PrintablePair(snapshot, level);
		levels.put(level, printableTag);
		printable.add(printableTag.getReference());
	}

}
