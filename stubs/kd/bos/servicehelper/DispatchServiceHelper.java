// Stand-in for the host platform's service dispatcher: calls a microservice method with arguments converted to its parameter types.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

public class DispatchServiceHelper {

    /** service: an interface of kd.epm.epdm.mservice (its impl.NAMEImpl is called) or a full class name. */
    public static Object invokeService(String service, String method, Object... args) {
        try {
            Class<?> type = Class.forName(service.contains(".") ? service : "kd.epm.epdm.mservice.impl." + service + "Impl");
            for (Method m : type.getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    Object[] typed = new Object[args.length];
                    for (int i = 0; i < args.length; i++) {
                        typed[i] = TypeUtils.cast(args[i], m.getGenericParameterTypes()[i], ParserConfig.getGlobalInstance());
                    }
                    return m.invoke(type.getDeclaredConstructor().newInstance(), typed);
                }
            }
            throw new IllegalArgumentException("no method " + service + "." + method + " with " + args.length + " arguments");
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
