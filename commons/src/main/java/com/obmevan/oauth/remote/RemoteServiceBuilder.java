/*
 * provider and debugStream only record the API instance and the debug stream, so provider must be
 * called before build() or _api is null. build() makes the API's own service from a config with no
 * credentials. It wraps that service so the portal supplies access tokens and every other call
 * goes to the API's service.
 */
package com.obmevan.oauth.remote;

import java.io.OutputStream;

import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.Api;
import org.scribe.model.OAuthConfig;
import org.scribe.model.OAuthRequest;
import org.scribe.model.SignatureType;
import org.scribe.model.Token;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

/**
 * Builds the API's service with access tokens from the remote credentials service instead of the API's own token
 * endpoint; it therefore needs no API key or secret, which scribe's own build() demands.
 */
public class RemoteServiceBuilder extends ServiceBuilder {
	private final RemoteCredentialsServiceClient _portal;
	private Api _api;
	private OutputStream _debugStream;

	public RemoteServiceBuilder(final RemoteCredentialsServiceClient $portal) {
		_portal = $portal;
	}

	@Override
	public ServiceBuilder provider(final Class<? extends Api> $api) {
		try {
			// Needs a no-argument constructor. Reflection failures come out as
			// IllegalArgumentException.
			_api = $api.getDeclaredConstructor().newInstance();
		} catch(final ReflectiveOperationException $exception) {
			throw new IllegalArgumentException("Cannot create the API " + $api, $exception);
		}
		return this;
	}

	@Override
	public ServiceBuilder debugStream(final OutputStream $stream) {
		_debugStream = $stream;
		return this;
	}

	@Override
	public OAuthService build() {
		// The key and secret are empty and there is no callback or scope. Signing only uses the
		// access token, and the debug stream may be null.
		final OAuthConfig config = new OAuthConfig("", "", null, SignatureType.Header, null, _debugStream);
		final OAuthService service = _api.createService(config);
		return new OAuthService() {
			@Override
			public Token getRequestToken() {
				return service.getRequestToken();
			}

			@Override
			public Token getAccessToken(final Token $token, final Verifier $verifier) {
				config.log("Access token from the remote credentials service");
				// The verifier is ignored, and the portal exchanges the stored token itself.
				return _portal.getAccessToken($token);
			}

			@Override
			public void signRequest(final Token $accessToken, final OAuthRequest $request) {
				config.log("Signing " + $request.getVerb() + " " + $request.getUrl());
				service.signRequest($accessToken, $request);
			}

			@Override
			public String getVersion() {
				return service.getVersion();
			}

			@Override
			public String getAuthorizationUrl(final Token $requestToken) {
				return service.getAuthorizationUrl($requestToken);
			}
		};
	}
}
