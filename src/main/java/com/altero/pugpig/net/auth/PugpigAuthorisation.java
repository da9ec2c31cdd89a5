package com.altero.pugpig.net.auth;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.navigation.NavDirections;

import com.altero.pugpig.util.DeprecatedUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.NavGraphDirections;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.net.Auth;
import com.altero.pugpigbolt.util.IRunnableWith;
import com.altero.pugpigbolt.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.UnknownHostException;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The client of a Pugpig auth server. Every answer is a JSON object:
 * <ul>
 * <li>GET sign_in/?&lt;subscriber data&gt;&amp;&lt;default params&gt; and GET renew_token/?token=T give {"token":"..."};</li>
 * <li>GET verify_subscription/?token=T gives {"status":"active"|"inactive"|"expired", "issues":[ids],
 * "message":"...", "userinfo":{...}} (no "issues" with an active status grants every issue);</li>
 * <li>POST receipt_postback_googleplay/?token=T with the receipts JSON array links them, any 2xx answer;</li>
 * <li>a refusal is a 4xx status or {"error":"message"} (AuthError -7 with that message); a 5xx is a network failure.</li>
 * </ul>
 * The token and the last verification are kept in UserDefaults.settings under keys named after the provider.
 * Requests run on the background pool; state changes and completion handlers run on the main thread.
 */
public class PugpigAuthorisation extends Authorisation
{
	public interface PugpigAuthorisationLoginCompletionHandler
	{
		void run(AuthError error);
	}

	public enum AuthSessionType
	{
		signIn,
		register
	}

	public LoginProvider loginProvider;
	public String registerReceiptEndpoint;
	public String name;

	private String signInURLFmt;
	private String renewTokenURLFmt;
	private String verifySubscriptionURLFmt;

	private String token;
	private JSONObject verification = new JSONObject();

	// The web login on screen, if any, and who hears how it ends.
	private static PugpigAuthorisation webLoginAuthorisation;
	private static PugpigAuthorisationLoginCompletionHandler webLoginHandler;

	private static String settingsKey(String name, String item)
	{
		// Example: name "main", item "token" gives "com.altero.pugpig.auth.main.token".
		return "com.altero.pugpig.auth." + name + "." + item;
	}

	/**
	 * Moves a token kept under the older key "com.altero.publish.auth.KEY.token" to this provider's
	 * key, unless the provider already has one.
	 */
	public static void migratePublishAuthorisation(String key)
	{
		String oldKey = "com.altero.publish.auth." + key + ".token";
		String oldToken = UserDefaults.settings.getString(oldKey, null);
		if (oldToken != null)
		{
			// A token already under the new key wins; the old key is removed either way.
			if (!UserDefaults.settings.contains(settingsKey(key, "token")))
			{
				UserDefaults.settings.edit().putString(settingsKey(key, "token"), oldToken).apply();
			}
			UserDefaults.settings.edit().remove(oldKey).apply();
		}
	}

	// The cancel URL format is not used by this client.
	public void initWithName(String name, String signInURLFmt, String renewTokenURLFmt, String verifySubscriptionURLFmt, String cancel)
	{
		this.name = name;
		this.signInURLFmt = signInURLFmt;
		this.renewTokenURLFmt = renewTokenURLFmt;
		this.verifySubscriptionURLFmt = verifySubscriptionURLFmt;

		token = UserDefaults.settings.getString(settingsKey(name, "token"), null);
		try
		{
			// A missing or unreadable verification becomes empty, so there is no status and no
			// issues.
			verification = new JSONObject(UserDefaults.settings.getString(settingsKey(name, "verification"), "{}"));
		}
		catch (JSONException e)
		{
			verification = new JSONObject();
		}
	}

	public boolean isEnabled()
	{
		return name != null;
	}

	public boolean hasLoggedIn()
	{
		return !TextUtils.isEmpty(token);
	}

	public String activeToken()
	{
		return token;
	}

	@Override
	public boolean hasPurchasedSubscription()
	{
		// A kept "active" status counts only while there is a token.
		return hasLoggedIn() && "active".equals(verification.optString("status"));
	}

	private JSONArray issues()
	{
		JSONArray issues = verification.optJSONArray("issues");
		return (issues == null) ? new JSONArray() : issues;
	}

	public boolean hasIssueGrants()
	{
		// A verification listing issues limits access to those issues.
		return hasLoggedIn() && issues().length() > 0;
	}

	public boolean hasPurchasedProductIdentifier(String productIdentifier)
	{
		// Without issue grants an active subscription covers every issue.
		if (!hasIssueGrants())
		{
			return hasPurchasedSubscription();
		}

		JSONArray issues = issues();
		for (int i = 0; i < issues.length(); i++)
		{
			if (issues.optString(i).equals(productIdentifier))
			{
				return true;
			}
		}
		return false;
	}

	public String subscriptionMessage()
	{
		return hasLoggedIn() ? verification.optString("message", null) : null;
	}

	@Override
	public Dictionary userInfo()
	{
		JSONObject info = verification.optJSONObject("userinfo");
		return (info == null) ? new Dictionary() : Dictionary.fromJSON(info);
	}

	public BoltConfig.PugpigAuthConfig getAuthConfig()
	{
		for (BoltConfig.AuthConfig config : App.getConfig().authProviders)
		{
			// The config whose key is this provider's name; null when none matches.
			if (name != null && name.equals(config.key))
			{
				return config.pugpigAuthConfig;
			}
		}
		return null;
	}

	/**
	 * The web page of a WebLoginProvider for the session type, or null when there is no page to show.
	 * The handler hears how the login ends (WebLoginProviderManagementActivity).
	 */
	public NavDirections loginNavDirection(AuthSessionType sessionType, PugpigAuthorisationLoginCompletionHandler handler)
	{
		if (!(loginProvider instanceof WebLoginProvider))
		{
			return null;
		}

		// Set only when a page will be shown; a null return keeps the previous pair.
		webLoginAuthorisation = this;
		webLoginHandler = handler;

		String title = StringUtils.getLocalisableString(sessionType == AuthSessionType.register ?
			R.string.pugpig_auth_title_register : R.string.pugpig_auth_title_signin);
		return NavGraphDirections.actionGlobalWebContent(((WebLoginProvider) loginProvider).loginUrl(sessionType), "Login")
			.setTitle(title);
	}

	public boolean isRedirectUrl(Uri uri)
	{
		return loginProvider instanceof WebLoginProvider && ((WebLoginProvider) loginProvider).isRedirectUrl(uri);
	}

	static void completeWebLogin(Uri response)
	{
		// Taken and cleared first, so a second redirect for the same login finds none and only
		// logs.
		PugpigAuthorisation authorisation = webLoginAuthorisation;
		PugpigAuthorisationLoginCompletionHandler handler = webLoginHandler;
		webLoginAuthorisation = null;
		webLoginHandler = null;

		String token = (response == null) ? null : response.getQueryParameter("token");
		if (authorisation == null)
		{
			App.getLog().w("Web login response with no web login open: %s", response);
		}
		else if (TextUtils.isEmpty(token))
		{
			// A redirect without a token counts as the user leaving the login.
			authorisation.complete(handler, new AuthError(AuthError.CANCELLED, new WebLoginProvider.CancelledException(), null));
		}
		else
		{
			// The redirect's token goes through the same verify-and-save path as a sign-in.
			authorisation.login(() -> token, handler);
		}
	}

	public void loginWithSubscriberData(Dictionary subscriberData, PugpigAuthorisationLoginCompletionHandler handler)
	{
		StringBuilder query = new StringBuilder();
		// Pairs joined by "&", then defaultParams appended: {a: 1, b: 2} with "&x=y" gives
		// "a=1&b=2&x=y".
		Dictionary.toStringMap(subscriberData).forEach((key, value) -> query
			.append(query.length() == 0 ? "" : "&")
			.append(DeprecatedUtils.urlEncode(key)).append('=').append(DeprecatedUtils.urlEncode(value)));
		if (defaultParams != null)
		{
			query.append(defaultParams);
		}

		// signInURLFmt takes the whole query in one %s.
		String url = String.format(signInURLFmt, query);
		login(() -> tokenFrom(fetch(get(url))), handler);
	}

	/**
	 * Verifies the token again. A token the server refuses is renewed once; a refused renewal signs the
	 * user out. Without a token the handler hears at once.
	 */
	public void verifySubscription(PugpigAuthorisationLoginCompletionHandler handler)
	{
		// Captured, so the background work uses the token held at the time of the call.
		String current = token;
		if (!hasLoggedIn())
		{
			complete(handler, null);
			return;
		}

		Outcome outcome = new Outcome();
		outcome.token = current;
		// Starts from the kept verification, so a failure leaves it as it was.
		outcome.verification = verification;
		App.INSTANCE.backgroundExecutor.execute(() -> {
			try
			{
				outcome.verification = verify(current);
			}
			catch (Failure failure)
			{
				outcome.error = failure.error;
				// Only a refusal leads to renewal; network failures keep the token and the
				// verification.
				if (failure.error.code() == AuthError.SIGN_IN_REQUIRED)
				{
					try
					{
						outcome.token = tokenFrom(fetch(get(String.format(renewTokenURLFmt, DeprecatedUtils.urlEncode(current)))));
						outcome.verification = verify(outcome.token);
						// A renewed and verified token clears the first error.
						outcome.error = null;
					}
					catch (Failure renewal)
					{
						outcome.error = renewal.error;
						if (renewal.error.code() == AuthError.SIGN_IN_REQUIRED)
						{
							// Only a refusal signs out. If renewal succeeded but its verification
							// hit a network failure, the new token is kept with the old
							// verification.
							outcome.token = null;
						}
					}
				}
			}

			onMain(() -> {
				App.getLog().d("%s verified: %s", name, (outcome.error == null) ? outcome.verification.optString("status") : outcome.error);
				// Saved even on error. A null token also empties the verification.
				save(outcome.token, outcome.verification);
				// login when the user is signed out, else subscribe.
				broadcast(outcome.token == null ? ChangeType.login : ChangeType.subscribe);
				complete(handler, outcome.error);
			});
		});
	}

	public void logout()
	{
		save(null, null);
		broadcast(ChangeType.login);
	}

	/**
	 * Posts the receipts with the token; on success the token is verified again, as the receipts may
	 * change the subscription. The completion gets null on success.
	 */
	public void linkTokenAndReceiptWithServer(String receiptsJsonArray, IRunnableWith<Exception> completion)
	{
		Request request = new Request.Builder()
			.url(registerReceiptEndpoint + "?token=" + DeprecatedUtils.urlEncode(token))
			.post(RequestBody.create(receiptsJsonArray, MediaType.get("application/json")))
			.build();

		Outcome outcome = new Outcome();
		App.INSTANCE.backgroundExecutor.execute(() -> {
			try
			{
				fetch(request);
			}
			catch (Failure failure)
			{
				outcome.error = failure.error;
			}

			onMain(() -> {
				if (outcome.error == null)
				{
					// The completion runs at once, not after this verification.
					verifySubscription(null);
					completion.run(null);
				}
				else
				{
					// The AuthError becomes an Exception carrying the user-facing text.
					completion.run(new Exception(Auth.getUserFacingMessage(outcome.error)));
				}
			});
		});
	}

	private interface TokenRequest
	{
		String token() throws Failure;
	}

	/**
	 * Filled on the background thread and read only in the runnable posted to the main thread
	 * after that.
	 */
	private static class Outcome
	{
		String token;
		JSONObject verification;
		AuthError error;
	}

	private static class Failure extends Exception
	{
		final AuthError error;

		Failure(AuthError error)
		{
			this.error = error;
		}
	}

	// Gets a token, verifies it and keeps both. A token whose verification fails is kept unverified.
	private void login(TokenRequest request, PugpigAuthorisationLoginCompletionHandler handler)
	{
		Outcome outcome = new Outcome();
		App.INSTANCE.backgroundExecutor.execute(() -> {
			try
			{
				outcome.token = request.token();
				outcome.verification = verify(outcome.token);
			}
			catch (Failure failure)
			{
				outcome.error = failure.error;
			}

			onMain(() -> {
				// A failed token request leaves the stored login as it was. A token whose
				// verification failed is saved with an empty verification.
				if (outcome.token != null)
				{
					save(outcome.token, outcome.verification);
					broadcast(ChangeType.login);
				}
				complete(handler, outcome.error);
			});
		});
	}

	private void complete(PugpigAuthorisationLoginCompletionHandler handler, AuthError error)
	{
		// On every path through here, a signed-in "expired" status with no other error reaches the
		// handler as SUBSCRIPTION_EXPIRED.
		if (error == null && hasLoggedIn() && "expired".equals(verification.optString("status")))
		{
			error = new AuthError(AuthError.SUBSCRIPTION_EXPIRED);
		}

		if (handler != null)
		{
			handler.run(error);
		}
	}

	private void save(String token, JSONObject verification)
	{
		this.token = token;
		// Without a token the verification is always emptied, so no status survives a sign-out.
		this.verification = (token == null || verification == null) ? new JSONObject() : verification;
		// apply writes in the background. A null token removes the token key.
		UserDefaults.settings.edit()
			.putString(settingsKey(name, "token"), token)
			.putString(settingsKey(name, "verification"), this.verification.toString())
			.apply();
	}

	private void broadcast(ChangeType type)
	{
		Bundle extras = new Bundle();
		extras.putString("provider", name);
		extras.putSerializable("type", type);
		AppBroadcastReceiver.sendBroadcast(App.getBroadcastManager(), AppBroadcastReceiver.Action.AuthorisationUpdated, extras);
	}

	private static void onMain(Runnable runnable)
	{
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	private JSONObject verify(String token) throws Failure
	{
		return fetch(get(String.format(verifySubscriptionURLFmt, DeprecatedUtils.urlEncode(token))));
	}

	private static Request get(String url)
	{
		return new Request.Builder().url(url).build();
	}

	private static String tokenFrom(JSONObject response) throws Failure
	{
		String token = response.optString("token");
		if (TextUtils.isEmpty(token))
		{
			throw new Failure(new AuthError(AuthError.UNKNOWN, new JSONException("no token in the answer"), null));
		}
		return token;
	}

	private static JSONObject fetch(Request request) throws Failure
	{
		try (Response response = App.okHttpClient.newCall(request).execute())
		{
			String body = response.body().string().trim();
			// A body that is not an object, such as empty text or HTML, reads as {}; a token
			// request then fails with "no token in the answer".
			JSONObject json = body.startsWith("{") ? new JSONObject(body) : new JSONObject();
			if (!response.isSuccessful() || json.has("error"))
			{
				// Example: 401 gives -7, 503 gives -2, and 200 with {"error":"x"} gives -7 with
				// message "x".
				int code = (response.code() >= 500) ? AuthError.NETWORK_FAILURE : AuthError.SIGN_IN_REQUIRED;
				throw new Failure(new AuthError(code, null, json.optString("error", null)));
			}
			return json;
		}
		catch (UnknownHostException e)
		{
			throw new Failure(new AuthError(AuthError.NO_INTERNET, e, null));
		}
		catch (IOException e)
		{
			throw new Failure(new AuthError(AuthError.NETWORK_FAILURE, e, null));
		}
		catch (JSONException e)
		{
			throw new Failure(new AuthError(AuthError.UNKNOWN, e, null));
		}
	}
}
