package com.obmevan.oauth.clients;

import com.obmevan.cattura_commons.utilities.parsing.DataStructure;

import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.oauth.OAuthService;

/**
 * A client of Google's APIs, which also knows the account its token belongs to.
 */
public class GoogleClient extends Client {

	public GoogleClient(final OAuthService $service, final Token $token) {
		super($service, $token);
		method("userinfo", Verb.GET, "https://www.googleapis.com/oauth2/v2/userinfo");
		// Registered for callers to use through requestTo or call.
		method("about", Verb.GET, "https://www.googleapis.com/drive/v2/about");
	}

	public String getUserId() {
		// Each call fetches userinfo again. Nothing is cached.
		return DataStructure.fromJSON(execute(requestTo("userinfo")).body()).get("id").toString();
	}
}
