// Stand-in for the device's service loader: services are named by system properties.
package ej.components.dependencyinjection;

public class ServiceLoaderFactory {
    public static ServiceLoaderFactory getServiceLoader() {
        return new ServiceLoaderFactory();
    }

    public <T> T getService(Class<T> service) {
        String implementation = System.getProperty(service.getName());
        if (implementation == null) {
            return null;
        }
        try {
            return service.cast(Class.forName(implementation).getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
