// Stand-in for the host platform's service dispatch: calls kd.<cloud>.<app>.service.<service without its leading I>.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.KDException;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... params) {
        String simpleName = serviceName.matches("I[A-Z].*") ? serviceName.substring(1) : serviceName;
        try {
            Object service = Class.forName("kd." + cloudId + "." + appId + ".service." + simpleName)
                .getDeclaredConstructor().newInstance();
            for (Method m : service.getClass().getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == params.length) {
                    return m.invoke(service, params);
                }
            }
            throw new NoSuchMethodException(serviceName + "." + methodName);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw KDException.of(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw KDException.of(e);
        }
    }
}
