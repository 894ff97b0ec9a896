package com.obmevan.cattura_commons.vos.parsing;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Arguments of the form "key=value" by key, in their order; the key is kept as written, "--"
 * included, and an argument without "=" has the value "".
 */
public class Parameters implements Iterable<String> {
	private final Map<String, String> _values = new LinkedHashMap<>();

	public Parameters(final String... $args) {
		for(final String arg : $args) {
			// Splits at the first '=', so "a=b=c" gives key "a" and value "b=c".
			final int split = arg.indexOf('=');
			// A repeated key takes the later value but keeps its first place.
			if(split < 0) _values.put(arg, "");
			else _values.put(arg.substring(0, split), arg.substring(split + 1));
		}
	}

	public Parameters(final Properties $properties) {
		// Defaults are included, and only string keys and values are kept. Their order is that of
		// the name set, not the file.
		for(final String key : $properties.stringPropertyNames()) _values.put(key, $properties.getProperty(key));
	}

	public String getString(final String $key) {
		return _values.get($key);
	}

	public String getString(final String $key, final String $default) {
		return _values.getOrDefault($key, $default);
	}

	public Iterator<String> iterator() {
		return _values.keySet().iterator();
	}
}
