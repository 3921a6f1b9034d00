/*
 * Stand-in for the ej.components library, which no registry here serves.
 */
package ej.components.dependencyinjection;

/**
 * Gives the one service loader of the program.
 */
public final class ServiceLoaderFactory {

	private static final ServiceLoader SERVICE_LOADER = new ServiceLoader();

	private ServiceLoaderFactory() {
	}

	public static ServiceLoader getServiceLoader() {
		return SERVICE_LOADER;
	}
}
