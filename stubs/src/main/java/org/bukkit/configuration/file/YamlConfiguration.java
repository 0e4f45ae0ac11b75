// Stand-in for Bukkit's YamlConfiguration (the real API is not served here): only the members RPEngine calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.util.Map;

import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** Stand-in for Bukkit's YamlConfiguration, over SnakeYAML as the server's own is. */
public class YamlConfiguration extends FileConfiguration {
    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // An empty config saves as an empty string, as in Bukkit, but this stub never writes a
        // header or comments, while Bukkit's YamlConfiguration can.
        return map.isEmpty() ? "" : new Yaml(options).dump(plain());
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object loaded;
        try {
            loaded = new Yaml().load(contents);
        } catch (RuntimeException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
        map.clear();
        if (loaded instanceof Map<?, ?> values) values.forEach((k, v) -> set(String.valueOf(k), v));
        else if (loaded != null) throw new InvalidConfigurationException("Top level is not a Map.", null);
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            if (file.exists()) yaml.load(file);
        } catch (Exception e) {
            org.bukkit.Bukkit.getLogger().severe("Cannot load " + file + ": " + e.getMessage());
        }
        return yaml;
    }
}
