/*
 * Stand-in for the ej.bon library, which no registry here serves: hands on to java.util.TimerTask.
 */
package ej.bon;

/**
 * A task that a {@link Timer} runs; {@link #run()} holds the work and {@link #cancel()} stops it.
 */
public abstract class TimerTask extends java.util.TimerTask {
}
