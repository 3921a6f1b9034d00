/*
 * Stand-in for the ej.bon library, which no registry here serves.
 */
package ej.bon;

/**
 * Thrown when a method is called while the object is not in a state that allows it.
 */
public class IllegalStateException extends java.lang.IllegalStateException {

	private static final long serialVersionUID = 1L;
}
