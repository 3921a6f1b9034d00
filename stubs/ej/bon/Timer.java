/*
 * Stand-in for the ej.bon library, which no registry here serves: hands on to java.util.Timer.
 */
package ej.bon;

/**
 * Runs {@link TimerTask}s on one background thread. The thread is a daemon, so a program that
 * still has a scheduled task can end.
 */
public class Timer extends java.util.Timer {

	public Timer() {
		super(true);
	}
}
