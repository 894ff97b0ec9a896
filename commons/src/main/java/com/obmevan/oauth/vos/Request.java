package com.obmevan.oauth.vos;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.scribe.model.OAuthRequest;
import org.scribe.model.Verb;

/**
 * A request to be signed and sent by a client: a verb and URL with query parameters, headers and a body. The URL may
 * hold {placeholders}, which parameters of that name fill.
 */
public class Request {
	private final Verb _verb;
	private String _url;
	/**
	 * A later parameter of the same name replaces the earlier one.
	 */
	private final Map<String, String> _query = new LinkedHashMap<>();
	private final Map<String, String> _headers = new LinkedHashMap<>();
	private byte[] _body;

	public Request(final Verb $verb, final String $url) {
		_verb = $verb;
		_url = $url;
	}

	public Request queryParameter(final String $name, final String $value) {
		_query.put($name, $value);
		return this;
	}

	/**
	 * Fills the URL's placeholder of that name, or else adds a query parameter.
	 */
	public Request parameter(final String $name, final Object $value) {
		final String placeholder = "{" + $name + "}";
		// Every occurrence is replaced and the URL keeps the value, so a placeholder can be filled
		// only once. The value goes in as is, without URL encoding.
		if(_url.contains(placeholder)) _url = _url.replace(placeholder, String.valueOf($value));
		else queryParameter($name, String.valueOf($value));
		return this;
	}

	public Request parameters(final Map<String, Object> $parameters) {
		$parameters.forEach(this::parameter);
		return this;
	}

	public Request header(final String $name, final Object $value) {
		_headers.put($name, String.valueOf($value));
		return this;
	}

	/**
	 * A JSON body; it is sent as application/json unless a Content-Type header says otherwise.
	 */
	public Request body(final String $json) {
		// A Content-Type set earlier is kept. One set later replaces this default. Byte bodies get
		// no default.
		_headers.putIfAbsent("Content-Type", "application/json; charset=UTF-8");
		return body($json.getBytes(StandardCharsets.UTF_8));
	}

	public Request body(final byte[] $bytes) {
		_body = $bytes;
		return this;
	}

	public OAuthRequest toOAuthRequest() {
		final OAuthRequest request = new OAuthRequest(_verb, _url);
		_query.forEach(request::addQuerystringParameter);
		_headers.forEach(request::addHeader);
		if(_body != null) request.addPayload(_body);
		return request;
	}
}
