package com.obmevan.oauth.vos;

import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.util.Map;

/**
 * The reply to a request: its status code and reason, headers (names in any case) and body.
 */
public class Response {
	private final org.scribe.model.Response _response;

	public Response(final org.scribe.model.Response $response) {
		_response = $response;
	}

	public int code() {
		return _response.getCode();
	}

	public String message() {
		return Strings.nullToEmpty(_response.getMessage());
	}

	public Optional<String> header(final String $name) {
		// The first header whose name matches in any case is returned. A null name key never
		// matches.
		return Optional.fromJavaUtil(_response.getHeaders().entrySet().stream()
			.filter($header -> $name.equalsIgnoreCase($header.getKey()))
			.map(Map.Entry::getValue)
			.findFirst());
	}

	public String body() {
		return _response.getBody();
	}
}
