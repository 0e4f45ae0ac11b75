// Stand-in for Bukkit's PluginDescriptionFile (the real API is not served here): only the members RPEngine calls.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** Stand-in for Bukkit's plugin.yml reader. */
public final class PluginDescriptionFile {
    private final Map<String, Object> map;

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream in) {
        Object loaded = new Yaml().load(in);
        // A document that is not a map is read as empty, and a missing name later reads as "null";
        // Bukkit rejects such a plugin.yml with an InvalidDescriptionException.
        this.map = loaded instanceof Map<?, ?> m ? (Map<String, Object>) m : new LinkedHashMap<>();
    }

    public String getName() { return String.valueOf(map.get("name")); }

    public String getMain() { return String.valueOf(map.get("main")); }

    public String getVersion() { return String.valueOf(map.getOrDefault("version", "")); }

    public List<String> getSoftDepend() {
        Object soft = map.get("softdepend");
        return soft instanceof List<?> list ? list.stream().map(String::valueOf).toList() : new ArrayList<>();
    }

    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        Object commands = map.get("commands");
        return commands instanceof Map<?, ?> m ? (Map<String, Map<String, Object>>) m : Map.of();
    }
}
