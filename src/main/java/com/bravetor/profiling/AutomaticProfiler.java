/*
 * Samples an InstantProfiler's current value on a timer and logs min, max and average summaries of
 * those samples. start() allocates a buffer of printRate/samplingRate slots and schedules a task
 * every samplingRate milliseconds. Each tick, sample() stores one value. When the buffer is full,
 * print() swaps in a fresh buffer, folds the interval into running overall statistics and logs at
 * logLevel. stop() cancels the task and drops the buffer, and mutex serialises start, stop and
 * reset.
 */
package com.bravetor.profiling;

import com.bravetor.profiling.profiler.InstantProfiler;
import com.bravetor.profiling.profiler.Profiler;

import ej.bon.Timer;
import ej.bon.TimerTask;
import ej.components.dependencyinjection.ServiceLoaderFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AutomaticProfiler {

	/**
	 * With the defaults, the buffer holds 1000/50 = 20 samples between two logs.
	 */
	private static final int DEFAULT_PRINT = 1000;

	private static final int DEFAULT_SAMPLING = 50;

	private final InstantProfiler profiler;

	private boolean interval;

	private boolean overall;

	private Level logLevel = Level.INFO;

	private int printRate = DEFAULT_PRINT;

	private int samplingRate = DEFAULT_SAMPLING;

	/**
	 * Running statistics across intervals. start() resets them, and print() updates them only for
	 * intervals of two or more samples.
	 */
	private long overallCount;

	private long overallMax;

	private long overallMin;

	private long overallAvg;

	private long[] values;

	private TimerTask sampleTask;

	private int current;

	private final Object mutex = new Object();

	private Timer timer;

	public AutomaticProfiler(InstantProfiler profiler) {
		if (profiler == null)
			throw new NullPointerException();
		this.overall = true;
		this.interval = false;
		this.profiler = profiler;
	}

	public boolean watchOverallRange() {
		return this.overall;
	}

	public void watchOverallRange(boolean on) {
		this.overall = on;
	}

	public boolean watchIntervalRange() {
		return this.interval;
	}

	public void watchIntervalRange(boolean on) {
		this.interval = on;
	}

	public void setLogLevel(Level value) {
		this.logLevel = value;
	}

	public int getSamplingRate() {
		return samplingRate;
	}

	public int getPrintRate() {
		return printRate;
	}

	/**
	 * samplingRate may not exceed printRate, so the buffer always has at least one slot: (1000,
	 * 50) passes, (50, 1000) throws. A running task keeps its old period, but the next buffer
	 * sized by newValues uses the new ratio.
	 */
	public void setRates(int printRate, int samplingRate) {
		if (printRate <= 0 || samplingRate <= 0 || samplingRate > printRate)
			throw new IllegalArgumentException();
		this.printRate = printRate;
		this.samplingRate = samplingRate;
	}

	public void setTimer(Timer timer) {
		this.timer = timer;
	}

	/**
	 * The overall statistics are reset on every call, even when a task is already running and
	 * nothing new is scheduled.
	 */
	public void start() {
		this.overallCount = 0;
		this.overallMin = Long.MAX_VALUE;
		this.overallMax = Long.MIN_VALUE;
		synchronized (mutex) {
			if (this.sampleTask == null) {
				newValues();
				final Timer timer = getTimer();
				this.sampleTask = new TimerTask() {

					@Override
					public void run() {
						try {
							sample();
						} catch (NullPointerException e) { // values were released by stop()
						}
					}
				};
				// A zero delay takes the first sample right away.
				timer.schedule(this.sampleTask, 0, samplingRate);
			}
		}
	}

	public void stop() {
		synchronized (mutex) {
			if (this.sampleTask != null) {
				this.sampleTask.cancel();
				this.sampleTask = null;
				// Samples taken since the last print are discarded, and a later print() finds null
				// and logs nothing.
				this.values = null;
			}
		}
	}

	public void reset() {
		synchronized (mutex) {
			if (this.sampleTask != null) {
				// The lock is reentrant, so calling stop and start here under mutex is allowed.
				// This restarts with an empty buffer and fresh overall statistics.
				this.stop();
				this.start();
			}
		}
	}

	public Profiler getProfiler() {
		return profiler;
	}

	public void print() {
		// Fields are copied first because sample() on the timer thread or stop() may replace or
		// null them during the print.
		long[] saveValues = this.values;
		int saveCurrent = this.current;
		// With no samples, or once stop() has released them, nothing is logged. With exactly one
		// sample, its raw value is logged and the overall statistics are left unchanged.
		if (saveCurrent > 0 && saveValues != null) {
			// A fresh buffer is installed before the computation so that sampling carries on into
			// new slots.
			newValues();
			StringBuilder out = new StringBuilder();
			Logger logger = Logger.getLogger(profiler.getClass()
					.getSimpleName());
			if (saveCurrent > 1) {
				long min = saveValues[0];
				long max = min;
				long average = 0;
				for (int i = 0; i < saveCurrent; i++) {
					long value = saveValues[i];
					min = Math.min(min, value);
					max = Math.max(max, value);
					average += value;
				}
				this.overallMin = Math.min(min, this.overallMin);
				this.overallMax = Math.max(max, this.overallMax);
				long count = overallCount + saveCurrent;
				// Weighted running mean, for example an old average of 10 over 20 samples plus an
				// interval sum of 600 over 20 gives (200 + 600) / 40 = 20.
				this.overallAvg = (this.overallAvg * this.overallCount + average)
						/ count;
				this.overallCount = count;

				if (interval) {
					print(profiler, "Interval", out, min, max, average
							/ saveCurrent);
				}

				if (interval && overall) {
					out.append('\n');
				}

				if (overall) {
					print(profiler, "Overall", out, overallMin, overallMax,
							overallAvg);
				}
			} else if (saveCurrent == 1) {
				out.append(profiler.printValue(saveValues[0]));
			}
			logger.log(logLevel, out.toString());
		}
	}

	private void print(Profiler profiler, String type, StringBuilder out,
			long min, long max, long average) {
		out.append("\t" + type + "\t" + profiler.getName() + "\t");
		// When the profiler reports true, the values printed under min and max are swapped.
		if (profiler.isBiggerPrinted(min, max)) {
			long tmp = min;
			min = max;
			max = tmp;
		}
		out.append(" min=");
		out.append(profiler.printValue(min));
		out.append(" max=");
		out.append(profiler.printValue(max));
		out.append(" avg=");
		out.append(profiler.printValue(average));
	}

	private void sample() {
		// A full buffer is printed first. That resets current to 0, so with 20 slots the 21st
		// tick's value lands at index 0.
		if (current >= values.length) {
			print();
		}

		values[current] = this.profiler.getCurrentValue();
		current++;
	}

	private Timer getTimer() {
		// Falls back to the Timer from the service loader when none was set.
		Timer timer = this.timer;
		if (timer == null)
			timer = ServiceLoaderFactory.getServiceLoader()
					.getService(Timer.class, Timer.class);
		return timer;
	}

	private void newValues() {
		// The ratio is rounded and at least 1 by setRates' check, for example 1000/300 gives 3
		// slots and 1000/400 = 2.5 also gives 3.
		values = new long[Math.round((float) printRate / samplingRate)];
		current = 0;
	}
}
