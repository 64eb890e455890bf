// Stand-in for the host platform's service factory.
package kd.bos.service;

public class ServiceFactory {

    public static <T> T getService(Class<T> type) {
        try {
            // Interfaces fail here, having no constructor; the platform's factory returns an
            // implementation of the requested service type.
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
