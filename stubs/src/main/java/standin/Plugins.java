/* Stand-in for the server's plugin manager: plugins by name, @EventHandler methods called by priority. */
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class Plugins implements PluginManager {
    private record Handler(Listener listener, Plugin plugin, Method method, Class<?> event, EventHandler settings) {}

    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    void add(Plugin plugin) { plugins.add(plugin); }

    /**
     * Accepts a plugin that is not enabled, where Bukkit throws IllegalPluginAccessException.
     */
    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        List<Handler> found = new ArrayList<>();
        for (Class<?> type = listener.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                EventHandler settings = method.getAnnotation(EventHandler.class);
                if (settings == null || method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
                method.setAccessible(true);
                found.add(new Handler(listener, plugin, method, method.getParameterTypes()[0], settings));
            }
        }
        handlers.addAll(found);
    }

    /** One handler for an event class known only at run time, called through its executor. */
    @Override
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin) {
        EventHandler settings = new EventHandler() {
            @Override public EventPriority priority() { return priority; }
            @Override public boolean ignoreCancelled() { return false; }
            @Override public Class<? extends java.lang.annotation.Annotation> annotationType() { return EventHandler.class; }
        };
        Listener call = new Listener() {
            public void on(Event fired) { executor.execute(listener, fired); }
        };
        try {
            Method on = call.getClass().getMethod("on", Event.class);
            on.setAccessible(true);
            handlers.add(new Handler(call, plugin, on, event, settings));
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    public void unregister(Listener listener) { handlers.removeIf(h -> h.listener == listener); }

    public void unregister(Plugin plugin) { handlers.removeIf(h -> h.plugin == plugin); }

    /**
     * Runs handlers on any calling thread, where Bukkit throws IllegalStateException for an
     * asynchronous event fired on the main thread or a synchronous one fired elsewhere.
     */
    @Override
    public void callEvent(Event event) {
        List<Handler> called = new ArrayList<>();
        for (Handler h : handlers) if (h.event.isInstance(event)) called.add(h);
        called.sort(Comparator.comparing(h -> h.settings.priority()));
        for (Handler h : called) {
            if (h.settings.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException e) {
                h.plugin.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + h.plugin.getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public Plugin getPlugin(String name) {
        for (Plugin plugin : plugins) if (plugin.getName().equalsIgnoreCase(name)) return plugin;
        return null;
    }

    @Override
    public Plugin[] getPlugins() { return plugins.toArray(new Plugin[0]); }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    @Override
    public boolean isPluginEnabled(Plugin plugin) { return plugin != null && plugin.isEnabled(); }

    /**
     * Exceptions from setEnabled propagate, where Bukkit logs them, and plugin messaging channels
     * stay registered, where Bukkit removes them.
     */
    @Override
    public void disablePlugin(Plugin plugin) {
        if (plugin instanceof JavaPlugin java && java.isEnabled()) {
            try {
                java.setEnabled(false);
            } finally {
                unregister(plugin);
                StandinServer.get().scheduler().cancelTasks(plugin);
                StandinServer.get().services().unregisterAll(plugin);
            }
        }
    }
}
