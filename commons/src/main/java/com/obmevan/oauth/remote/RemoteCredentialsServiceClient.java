package com.obmevan.oauth.remote;

import com.obmevan.cattura_commons.utilities.parsing.DataStructure;
import com.obmevan.oauth.clients.Client;
import com.obmevan.share.processor.data_provider.elements.OAuthToken;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.scribe.model.OAuthRequest;
import org.scribe.model.Token;
import org.scribe.model.Verb;

/**
 * The remote credentials service (the "portal") that holds a user's tokens and hands out access tokens for them:
 * a form POST of "service" and "token" to <portal>/token answers {"access_token": ...}, and an error status for a
 * token it does not know.
 */
public class RemoteCredentialsServiceClient {
	private static final String PREFIX = "portal:";

	private final String _service;
	private final String _url;
	private Logger _logger = Logger.getLogger(RemoteCredentialsServiceClient.class.getName());

	private RemoteCredentialsServiceClient(final String $service, final String $url) {
		_service = $service;
		_url = $url.endsWith("/") ? $url : $url + "/";
	}

	/**
	 * A client of the portal that the token's source names ("portal:<url>"); absent when it names none.
	 */
	public static Optional<RemoteCredentialsServiceClient> forToken(final OAuthToken $token) {
		// A token with no source counts as one without a portal.
		final String source = Strings.nullToEmpty($token.getSource());
		if(!source.startsWith(PREFIX)) return Optional.absent();
		return Optional.of(new RemoteCredentialsServiceClient($token.getService(), source.substring(PREFIX.length())));
	}

	public void setLogger(final Logger $logger) {
		_logger = $logger;
	}

	public Token getAccessToken(final Token $token) {
		_logger.log(Level.INFO, "Requesting a {0} access token from {1}", new Object[]{_service, _url});
		final OAuthRequest request = new OAuthRequest(Verb.POST, _url + "token");
		request.addBodyParameter("service", _service);
		request.addBodyParameter("token", $token.getToken());
		// An error status is thrown as Client.OAuthClientException.
		final String body = Client.send(request).body();
		// The secret is empty, and the whole reply is kept as the token's raw response.
		return new Token(DataStructure.fromJSON(body).get("access_token").toString(), "", body);
	}
}
