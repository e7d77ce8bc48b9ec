// Stand-in for Paper's YamlConfiguration, on SnakeYAML. getString(path) without a default falls
// back to the defaults set on it, as the plug-in's config falls back to the jar's config.yml.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends ConfigurationSection {
    private YamlConfiguration defaults;

    public YamlConfiguration() { super(new LinkedHashMap<>()); }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file.exists()) {
            try (Reader reader = Files.newBufferedReader(file.toPath())) {
                config.map.putAll(keysAsText(new Yaml().load(reader)));
            } catch (IOException ex) {
                throw new IllegalStateException("Cannot load " + file, ex);
            }
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(InputStream in) {
        YamlConfiguration config = new YamlConfiguration();
        config.map.putAll(keysAsText(new Yaml().load(in)));
        return config;
    }

    /** YAML reads a key such as 0 as a number; Paper's sections name every key as text. */
    private static Map<String, Object> keysAsText(Object yaml) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (yaml instanceof Map<?, ?> map) {
            map.forEach((key, value) -> out.put(String.valueOf(key), value instanceof Map ? keysAsText(value) : value));
        }
        return out;
    }

    public void setDefaults(YamlConfiguration defaults) { this.defaults = defaults; }

    @Override
    public String getString(String path) {
        return getString(path, defaults != null ? defaults.getString(path) : null);
    }

    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Files.writeString(file.toPath(), new Yaml(options).dump(map));
    }
}
