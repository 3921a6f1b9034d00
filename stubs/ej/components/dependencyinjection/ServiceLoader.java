/*
 * Stand-in for the ej.components library, which no registry here serves.
 */
package ej.components.dependencyinjection;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds one instance per service, created from its default implementation on first request.
 */
public class ServiceLoader {

	private final Map<Class<?>, Object> services = new HashMap<>();

	public synchronized <T> T getService(Class<T> service, Class<? extends T> defaultImplementation) {
		Object instance = services.get(service);
		if (instance == null) {
			try {
				instance = defaultImplementation.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException("Cannot create " + defaultImplementation.getName(), e);
			}
			services.put(service, instance);
		}
		return service.cast(instance);
	}
}
