/*
 * Attaches itself as a handler to a named logger when constructed, and keeps each record published
 * until close detaches it. Tests read the list directly or wait on it with await.
 */
package com.bravetor.profiling;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Collects what one logger logs, from its creation until it is closed.
 */
class LogCapture extends Handler implements AutoCloseable {

	/**
	 * Copy-on-write because records may be published from a timer thread while the test thread
	 * reads them.
	 */
	final List<LogRecord> records = new CopyOnWriteArrayList<>();

	private final Logger logger;

	LogCapture(String loggerName) {
		logger = Logger.getLogger(loggerName);
		logger.addHandler(this);
	}

	String last() {
		return records.get(records.size() - 1).getMessage();
	}

	/**
	 * Polls every 5 ms for up to five seconds, then fails if fewer than count records came.
	 */
	void await(int count) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (records.size() < count && System.currentTimeMillis() < end) {
			Thread.sleep(5);
		}
		assertTrue(records.size() >= count, "logged " + records.size() + " of " + count);
	}

	@Override
	public void publish(LogRecord record) {
		records.add(record);
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() {
		logger.removeHandler(this);
	}
}
