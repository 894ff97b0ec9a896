package com.obmevan.oauth.clients;

import static com.google.common.base.Preconditions.checkArgument;

import com.obmevan.oauth.vos.Request;
import com.obmevan.oauth.vos.Response;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.scribe.model.OAuthRequest;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.oauth.OAuthService;

/**
 * Calls an OAuth-protected API through named methods. Requests are signed with an access token that the service
 * hands out for the client's token: fetched before the first request and again on refreshAccessToken.
 */
public class Client {
	/**
	 * Suppliers give a new Request on every call, because a Request changes as placeholders are
	 * filled.
	 */
	private final Map<String, Supplier<Request>> _methods = new ConcurrentHashMap<>();
	private final OAuthService _service;
	private final Token _token;
	private volatile Token _accessToken;
	private Logger _logger = Logger.getLogger(getClass().getName());

	public Client(final OAuthService $service, final Token $token) {
		_service = $service;
		_token = $token;
	}

	protected void method(final String $name, final Verb $verb, final String $url) {
		_methods.put($name, () -> new Request($verb, $url));
	}

	public Request requestTo(final String $name) {
		// An unknown name throws IllegalArgumentException.
		checkArgument(_methods.containsKey($name), "No method named %s", $name);
		return _methods.get($name).get();
	}

	/**
	 * The body of the reply to the named method called with these query parameters.
	 */
	public String call(final String $name, final Map<String, String> $parameters) {
		final Request request = requestTo($name);
		// These go in as query parameters, so {placeholders} in the method's URL stay unfilled.
		$parameters.forEach(request::queryParameter);
		return execute(request).body();
	}

	public Response execute(final Request $request) {
		// The access token is fetched only when none is held. It is not renewed on an error reply
		// here; that takes refreshAccessToken.
		if(_accessToken == null) refreshAccessToken();
		final OAuthRequest request = $request.toOAuthRequest();
		_service.signRequest(_accessToken, request);
		_logger.log(Level.FINE, "{0} {1}", new Object[]{request.getVerb(), request.getUrl()});
		return send(request);
	}

	public void refreshAccessToken() {
		_accessToken = _service.getAccessToken(_token, null);
	}

	/**
	 * Sends a request as it is; a reply of 400 or above is thrown as an OAuthClientException.
	 */
	public static Response send(final OAuthRequest $request) {
		final Response response = new Response($request.send());
		// Redirects and 308 come back as replies, not as exceptions; ResumableUpload relies on
		// 308.
		if(response.code() >= 400) throw new OAuthClientException(response);
		return response;
	}

	public Logger getLogger() {
		return _logger;
	}

	public void setLogger(final Logger $logger) {
		_logger = $logger;
	}

	/**
	 * An error reply, kept whole so callers can act on its code and message.
	 */
	public static class OAuthClientException extends RuntimeException {
		private final Response _response;

		public OAuthClientException(final Response $response) {
			// The message reads like "404 Not Found: <body>".
			super($response.code() + " " + $response.message() + ": " + $response.body());
			_response = $response;
		}

		public Response getResponse() {
			return _response;
		}
	}
}
