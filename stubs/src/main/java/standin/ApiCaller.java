/*
 * Stand-in for another plug-in on the server: it calls an api RPEngine published in the services manager, by the
 * api's name and a method's name, with arguments written as words, and prints what the call gave. {@code $} in
 * place of the api calls the handle the last call gave (a puppet, a mob...).
 */
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Optional;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class ApiCaller {
    private final StandinServer server;
    /** The item the last call gave, which {@code $} stands for. */
    private ItemStack last;
    /** The handle the last call gave that was no item, number, text, truth or id, which {@code $} also stands for. */
    private Object handle;

    public ApiCaller(StandinServer server) { this.server = server; }

    public ItemStack last() { return last; }

    /** A word as an item: {@code $} for the last item a call gave, {@code -} for none, else a material's name. */
    public ItemStack item(String word) {
        if (word.equals("$")) return last;
        org.bukkit.Material material = org.bukkit.Material.matchMaterial(word);
        return material == null ? null : new ItemStack(material);
    }

    /** Calls the first method of that name whose parameters the words can be read as; text parameters are tried last. */
    public void call(String api, String name, String... words) {
        Object provider = api.equals("$") ? handle : server.services().find(api);
        if (provider == null) {
            server.print("console", "No api called " + api + " is published.");
            return;
        }
        for (Class<?> type : provider.getClass().getInterfaces()) {
            if (!api.equals("$") && !type.getSimpleName().equals(api)) continue;
            Method[] methods = type.getMethods();
            java.util.Arrays.sort(methods, java.util.Comparator.comparing(m -> java.util.List.of(m.getParameterTypes()).contains(String.class)));
            for (Method method : methods) {
                if (!method.getName().equals(name) || method.getParameterCount() != words.length) continue;
                Object[] args = new Object[words.length];
                try {
                    for (int i = 0; i < words.length; i++) args[i] = value(words[i], method.getParameterTypes()[i]);
                } catch (IllegalArgumentException | ReflectiveOperationException notThisOne) {
                    continue;
                }
                try {
                    Object result = method.invoke(provider, args);
                    Object given = result instanceof Optional<?> o ? o.orElse(null) : result;
                    if (given instanceof ItemStack item) last = item;
                    else if (given != null && !(given instanceof Boolean || given instanceof Number || given instanceof String
                            || given instanceof ai.resourcepack.engine.api.ContentId)) handle = given;
                    server.print("api", api + "." + name + " gave " + result);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    server.print("api", api + "." + name + " failed: " + (e.getCause() == null ? e : e.getCause()));
                }
                return;
            }
        }
        server.print("console", api + " has no " + name + " taking " + words.length + " arguments like those.");
    }

    /** A player by name (for a place, where the player stands), a number, $ for the last item or handle, - for none, text, or a type read from text by its static parse. */
    private Object value(String word, Class<?> type) throws ReflectiveOperationException {
        if (type == ItemStack.class) return item(word);
        if (word.equals("$") && type.isInstance(handle)) return handle;
        if (word.equals("-") && !type.isPrimitive()) return null;
        if (type == org.bukkit.Location.class) {
            Player standing = server.getPlayerExact(word);
            if (standing == null) throw new IllegalArgumentException(word);
            return standing.getLocation();
        }
        if (Player.class.isAssignableFrom(type)) {
            Player player = server.getPlayerExact(word);
            if (player == null) throw new IllegalArgumentException(word);
            return player;
        }
        if (type == String.class) return word;
        if (type == boolean.class && (word.equals("true") || word.equals("false"))) return Boolean.parseBoolean(word);
        if (type == int.class) return Integer.parseInt(word);
        if (type == float.class) return Float.parseFloat(word);
        if (type == double.class) return Double.parseDouble(word);
        Object parsed = type.getMethod("parse", String.class).invoke(null, word);
        Object value = parsed instanceof Optional<?> o ? o.orElse(null) : parsed;
        if (!type.isInstance(value)) throw new IllegalArgumentException(word);
        return value;
    }
}
