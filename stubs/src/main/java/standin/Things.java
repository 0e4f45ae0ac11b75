/*
 * Stand-in machinery for the server: Bukkit's entity-like interfaces (entities, players, worlds, blocks, item
 * meta...) are served by a dynamic proxy. A call goes to the behaviour object's public method of the same name
 * and parameter types where there is one; otherwise setX/getX/isX/hasX pairs store and read a value; anything
 * else answers the return type's empty value.
 */
package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each proxy call is matched against the behaviour class's public methods by name plus parameter
 * type names, using a table built once per behaviour class and kept in METHODS. An interface's
 * default body is tried before the setter and getter fallback. An empty collection or map handed
 * out by a getter is stored, so what a caller adds to it shows on the next call. Setters return
 * the proxy itself when the return type allows, so calls can be chained.
 */
public final class Things implements InvocationHandler {
    private static final Map<Class<?>, Map<String, Method>> METHODS = new ConcurrentHashMap<>();

    final Map<String, Object> values = new ConcurrentHashMap<>();
    final Behaviour behaviour;
    final Class<?>[] types;

    private Things(Behaviour behaviour, Class<?>[] types) {
        this.behaviour = behaviour;
        this.types = types;
    }

    /** A new proxy answering to every type given, with the behaviour's methods. */
    @SuppressWarnings("unchecked")
    public static <T> T make(Behaviour behaviour, Class<?>... types) {
        Things handler = new Things(behaviour, types);
        Object proxy = Proxy.newProxyInstance(Things.class.getClassLoader(), types, handler);
        behaviour.self = proxy;
        behaviour.thing = handler;
        return (T) proxy;
    }

    /** The behaviour behind a proxy made here, or null for anything else. */
    @SuppressWarnings("unchecked")
    public static <B extends Behaviour> B behaviour(Object proxy) {
        if (proxy == null || !Proxy.isProxyClass(proxy.getClass())) return null;
        return Proxy.getInvocationHandler(proxy) instanceof Things things ? (B) things.behaviour : null;
    }

    /** A value stored by a setter (the name without get/set/is), or null. */
    public Object value(String name) { return values.get(name); }

    public void value(String name, Object value) {
        if (value == null) values.remove(name);
        else values.put(name, value);
    }

    /** The stored values, copied into another proxy (item meta copies). */
    public void copyTo(Things other) { other.values.putAll(values); }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        int count = args == null ? 0 : args.length;
        if (method.getDeclaringClass() == Object.class) {
            return switch (name) {
                case "equals" -> behaviour.same(args[0]);
                case "hashCode" -> behaviour.sameHash();
                default -> behaviour.describe();
            };
        }
        Method own = find(behaviour.getClass(), method);
        if (own != null) {
            try {
                return own.invoke(behaviour, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
        if (method.isDefault()) return InvocationHandler.invokeDefault(proxy, method, args);
        if (name.startsWith("set") && count == 1) {
            value(name.substring(3), args[0]);
            return method.getReturnType().isInstance(proxy) ? proxy : null;
        }
        String property = property(name);
        if (property != null && count == 0) {
            Object stored = values.get(property);
            if (stored != null) return stored;
            Object empty = empty(method.getReturnType());
            if (empty instanceof Collection<?> || empty instanceof Map<?, ?>) values.put(property, empty);
            return empty;
        }
        return empty(method.getReturnType());
    }

    private static String property(String name) {
        if (name.startsWith("get") && name.length() > 3) return name.substring(3);
        if (name.startsWith("is") && name.length() > 2) return name.substring(2);
        if (name.startsWith("has") && name.length() > 3) return name.substring(3);
        return null;
    }

    private static Method find(Class<?> type, Method wanted) {
        Map<String, Method> methods = METHODS.computeIfAbsent(type, t -> {
            Map<String, Method> out = new ConcurrentHashMap<>();
            for (Method m : t.getMethods()) {
                if (m.getDeclaringClass() != Object.class) out.put(key(m.getName(), m.getParameterTypes()), m);
            }
            return out;
        });
        return methods.get(key(wanted.getName(), wanted.getParameterTypes()));
    }

    private static String key(String name, Class<?>[] parameters) {
        StringBuilder out = new StringBuilder(name);
        for (Class<?> p : parameters) out.append(',').append(p.getName());
        return out.toString();
    }

    static Object empty(Class<?> type) {
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        if (type == double.class) return 0d;
        if (type == float.class) return 0f;
        if (type == short.class) return (short) 0;
        if (type == byte.class) return (byte) 0;
        if (type == char.class) return (char) 0;
        if (type == Optional.class) return Optional.empty();
        if (type == List.class || type == Collection.class) return new ArrayList<>();
        if (type == Set.class) return new LinkedHashSet<>();
        if (type == Map.class) return new LinkedHashMap<>();
        if (type.isArray()) return java.lang.reflect.Array.newInstance(type.getComponentType(), 0);
        return null;
    }
}
