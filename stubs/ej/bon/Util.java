/*
 * Stand-in for the ej.bon library, which no registry here serves: hands on to the JVM's clock.
 */
package ej.bon;

public final class Util {

	private Util() {
	}

	/**
	 * @return the monotonic platform time in nanoseconds.
	 */
	public static long platformTimeNanos() {
		return System.nanoTime();
	}
}
