// Stand-in for the Bukkit API.
package org.bukkit.configuration.file;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public abstract class FileConfiguration {
    private Map<?, ?> values = Map.of();

    public void load(Reader reader) {
        Map<?, ?> loaded = new Yaml().load(reader);
        values = loaded == null ? Map.of() : loaded;
    }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (values.get(path) instanceof List<?> entries) {
            for (Object entry : entries) {
                // Keeps any non-null entry; Bukkit keeps only strings and wrapped primitives.
                if (entry != null) {
                    list.add(entry.toString());
                }
            }
        }
        return list;
    }
}
