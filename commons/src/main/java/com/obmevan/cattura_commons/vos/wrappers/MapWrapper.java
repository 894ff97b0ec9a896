package com.obmevan.cattura_commons.vos.wrappers;

import com.obmevan.share.utils.json.parsing.JSON;
import com.google.common.collect.ForwardingMap;

import java.util.Map;

/**
 * A map of parsed JSON: nested values are plain maps, lists, strings, booleans and numbers.
 */
public class MapWrapper extends ForwardingMap<String, Object> {
	private final Map<String, Object> _map;

	private MapWrapper(final Map<String, Object> $map) {
		_map = $map;
	}

	@SuppressWarnings("unchecked")
	public static MapWrapper fromJSON(final String $json) {
		// The keys are taken to be strings without being checked.
		return new MapWrapper(JSON.JSON.parse($json, Map.class).getOrRethrow());
	}

	@Override
	protected Map<String, Object> delegate() {
		// Every map operation, writes included, goes to the parsed map.
		return _map;
	}
}
