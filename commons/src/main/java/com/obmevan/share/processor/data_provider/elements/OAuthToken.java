package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;
import lombok.Getter;
import lombok.Setter;

/**
 * An OAuth token and secret for a service; the source names where it can be refreshed.
 */
@Getter
public class OAuthToken extends Element {
	private String _service;
	private String _token;
	private String _secret;
	/**
	 * Only the source can change later; service, token and secret are fixed by the constructor.
	 */
	@Setter private String _source;

	public OAuthToken() {
	}

	public OAuthToken(final String $service) {
		_service = $service;
	}

	public OAuthToken(final String $service, final String $token, final String $secret) {
		this($service);
		_token = $token;
		_secret = $secret;
	}

	@Override
	public TYPE getType() {
		return TYPE.OAUTH_TOKEN;
	}
}
