// Stand-in for the platform's kd.bos.servicehelper.DispatchServiceHelper: calls a micro-service by cloud, app, service and
// method. This app's own services ("bd", "mpdm") are reached through kd.bd.mpdm.servicehelper.ServiceFactory and called in
// this process. The apps of other clouds are not here: a service of theirs that a job reaches has a plain stand-in, the
// class apps.<cloud>.<app>.<service> in stubs/ (answers from the arguments and the store); any other answers null.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

public class DispatchServiceHelper {
    private static final String OWN_FACTORY = "kd.bd.mpdm.servicehelper.ServiceFactory";

    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... args) {
        if (!"bd".equalsIgnoreCase(cloudId) || !"mpdm".equalsIgnoreCase(appId)) {
            Object standIn;
            try {
                standIn = Class.forName("apps." + cloudId.toLowerCase() + "." + appId.toLowerCase() + "." + serviceName)
                        .getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                System.err.println("service " + cloudId + "/" + appId + " " + serviceName + "." + methodName
                        + " is another app's; answers null");
                return null;
            }
            return invoke(standIn, methodName, args == null ? new Object[0] : args);
        }
        Object service;
        try {
            Method getService = Class.forName(OWN_FACTORY).getMethod("getService", String.class);
            service = getService.invoke(null, serviceName);
        } catch (InvocationTargetException e) {
            throw rethrow(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("service factory not found: " + OWN_FACTORY, e);
        }
        return invoke(service, methodName, args == null ? new Object[0] : args);
    }

    /** Calls the public method of that name and argument count, the arguments converted to its parameter types. */
    private static Object invoke(Object service, String methodName, Object[] args) {
        Method target = null;
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                target = method;
                if (accepts(method, args)) {
                    break;
                }
            }
        }
        if (target == null) {
            throw new IllegalArgumentException("no method " + methodName + " with " + args.length + " arguments in "
                    + service.getClass().getName());
        }
        Type[] types = target.getGenericParameterTypes();
        Class<?>[] classes = target.getParameterTypes();
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = convert(args[i], classes[i], types[i]);
        }
        try {
            target.setAccessible(true);
            return target.invoke(service, values);
        } catch (InvocationTargetException e) {
            throw rethrow(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean accepts(Method method, Object[] args) {
        Class<?>[] classes = method.getParameterTypes();
        for (int i = 0; i < args.length; i++) {
            if (args[i] != null && !wrap(classes[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Object convert(Object value, Class<?> clazz, Type type) {
        if (value == null) {
            return null;
        }
        boolean container = value instanceof java.util.Collection || value instanceof java.util.Map;
        if (wrap(clazz).isInstance(value) && (!container || type instanceof Class)) {
            return value;
        }
        if (value instanceof String && !CharSequence.class.isAssignableFrom(clazz)
                && (((String) value).startsWith("{") || ((String) value).startsWith("["))) {
            return JSON.parseObject((String) value, type);
        }
        return TypeUtils.cast(value, type, ParserConfig.getGlobalInstance());
    }

    private static Class<?> wrap(Class<?> clazz) {
        if (!clazz.isPrimitive()) {
            return clazz;
        }
        if (clazz == int.class) {
            return Integer.class;
        } else if (clazz == long.class) {
            return Long.class;
        } else if (clazz == boolean.class) {
            return Boolean.class;
        } else if (clazz == double.class) {
            return Double.class;
        } else if (clazz == float.class) {
            return Float.class;
        } else if (clazz == short.class) {
            return Short.class;
        } else if (clazz == byte.class) {
            return Byte.class;
        }
        return Character.class;
    }

    private static RuntimeException rethrow(Throwable cause) {
        if (cause instanceof RuntimeException) {
            return (RuntimeException) cause;
        }
        if (cause instanceof Error) {
            throw (Error) cause;
        }
        return new IllegalStateException(cause);
    }
}
