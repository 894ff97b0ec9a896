package com.obmevan.oauth.api;

import org.scribe.builder.api.DefaultApi20;
import org.scribe.model.OAuthConfig;

/**
 * Google's OAuth 2.0; requests are signed with the access token as a query parameter.
 */
public class GoogleApi20 extends DefaultApi20 {

	@Override
	public String getAccessTokenEndpoint() {
		return "https://accounts.google.com/o/oauth2/token";
	}

	@Override
	public String getAuthorizationUrl(final OAuthConfig $config) {
		// Only response_type and client_id are set here. Scope and redirect are not added.
		return "https://accounts.google.com/o/oauth2/auth?response_type=code&client_id=" + $config.getApiKey();
	}
}
