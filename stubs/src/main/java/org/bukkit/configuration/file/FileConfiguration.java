// Stand-in for the Bukkit API: a flat YAML file of top-level keys, falling back to the defaults
// that the plugin jar's own copy gives.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
	private final Map<String, Object> values;
	private final Map<String, Object> defaults;

	public FileConfiguration(File file, URL defaults) throws IOException {
		this.values = read(file.exists() ? file.toURI().toURL() : null);
		this.defaults = read(defaults);
	}

	private static Map<String, Object> read(URL url) throws IOException {
		Map<String, Object> map = null;
		if(url != null) {
			try(InputStream in = url.openStream()) {
				map = new Yaml().load(in);
			}
		}
		return map == null ? new LinkedHashMap<String, Object>() : map;
	}

	public void save(File file) throws IOException {
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		try(Writer out = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
			new Yaml(options).dump(values, out);
		}
	}

	/**
	 * Paths are flat here: a path with dots names a single top-level key, whereas Bukkit walks
	 * nested sections.
	 */
	private Object get(String path) {
		return values.containsKey(path) ? values.get(path) : defaults.get(path);
	}

	public String getString(String path) {
		Object value = get(path);
		return value == null ? null : value.toString();
	}

	public boolean getBoolean(String path) {
		return Boolean.TRUE.equals(get(path));
	}

	public List<String> getStringList(String path) {
		List<String> list = new ArrayList<String>();
		Object value = get(path);
		if(value instanceof List) {
			for(Object item : (List<?>) value) {
				list.add(String.valueOf(item));
			}
		}
		return list;
	}

	/**
	 * Setting null stores a null that then hides the default; Bukkit removes the key instead.
	 */
	public void set(String path, Object value) {
		values.put(path, value);
	}
}
