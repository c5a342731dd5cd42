// Stand-in for the host platform's service dispatcher: calls the service registered under
// cloud/app/name (the "services" section of the metadata file) by its method name.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import kd.bos.host.Meta;

public class DispatchServiceHelper {

    public static <T> T invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        String className = Meta.service(cloudId + "/" + appId + "/" + serviceName);
        if (className == null) {
            throw new IllegalStateException("no service " + cloudId + "/" + appId + "/" + serviceName);
        }
        try {
            Class<?> type = Class.forName(className);
            Object[] args = params == null ? new Object[0] : params;
            for (Method method : type.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                    Object target = Modifier.isStatic(method.getModifiers()) ? null : type.getDeclaredConstructor().newInstance();
                    @SuppressWarnings("unchecked")
                    T result = (T) method.invoke(target, args);
                    return result;
                }
            }
            throw new IllegalStateException("no method " + methodName + " on " + className);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
