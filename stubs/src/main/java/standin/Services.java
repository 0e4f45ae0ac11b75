/* Stand-in for the server's services manager: the highest-priority provider of each service. */
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

public final class Services implements ServicesManager {
    private record Provider(Class<?> service, Object provider, Plugin plugin, ServicePriority priority) {}

    private final List<Provider> providers = new CopyOnWriteArrayList<>();

    /**
     * Fires no ServiceRegisterEvent, unlike Bukkit, and unregisterAll below fires no
     * ServiceUnregisterEvent.
     */
    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        providers.add(new Provider(service, provider, plugin, priority));
    }

    @Override
    public <T> T load(Class<T> service) {
        List<Provider> found = new ArrayList<>();
        for (Provider p : providers) if (p.service == service) found.add(p);
        return found.stream().max(Comparator.comparing(Provider::priority)).map(p -> service.cast(p.provider)).orElse(null);
    }

    /** The provider of the service with that simple name (Items, Sounds...), or null. */
    public Object find(String simpleName) {
        for (Provider p : providers) if (p.service.getSimpleName().equals(simpleName)) return p.provider;
        return null;
    }

    @Override
    public void unregisterAll(Plugin plugin) { providers.removeIf(p -> p.plugin == plugin); }
}
