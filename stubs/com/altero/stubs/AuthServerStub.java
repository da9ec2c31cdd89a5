package com.altero.stubs;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.Status;

/**
 * Stands in for the publisher's Pugpig auth server and voucher server (the README start command).
 * ContentServer hands it every request under /auth/ and /voucher/. It grants no subscription:
 * <ul>
 * <li>/auth/sign_in/ with any subscriber field besides uuid gives a new token; /voucher/sign_in/ gives one
 * only for the code VALID (any field name);</li>
 * <li>verify_subscription/ answers {"status":"inactive","issues":[],"message":"","userinfo":{}} for tokens it gave;</li>
 * <li>renew_token/ gives the same token back; receipt_postback_googleplay/ accepts the receipts and grants nothing;</li>
 * <li>/auth/login is a web login page whose form returns to /auth/login?token=... (or ?cancelled=1).</li>
 * </ul>
 * Refusals are 401 with {"error":"..."}. Tokens live in memory only.
 */
public class AuthServerStub
{
	// token -> the server that gave it ("auth" or "voucher")
	private static final Map<String, String> tokens = new ConcurrentHashMap<>();

	public static Response serve(IHTTPSession session)
	{
		String[] parts = session.getUri().split("/");
		String server = (parts.length > 1) ? parts[1] : "";
		String endpoint = (parts.length > 2) ? parts[2] : "";
		Map<String, String> params = session.getParms();
		String token = params.get("token");
		boolean known = token != null && server.equals(tokens.get(token));

		switch (endpoint)
		{
			case "sign_in":
				boolean accepted = server.equals("voucher") ? params.containsValue("VALID") :
					params.keySet().stream().anyMatch(key -> !key.equals("uuid"));
				return accepted ? json(Status.OK, "{\"token\":\"" + newToken(server) + "\"}") :
					refused(server.equals("voucher") ? "Voucher code not recognised" : "No subscriber data");
			case "renew_token":
				return known ? json(Status.OK, "{\"token\":\"" + token + "\"}") : refused("Unknown token");
			case "verify_subscription":
				return known ? json(Status.OK, "{\"status\":\"inactive\",\"issues\":[],\"message\":\"\",\"userinfo\":{}}") :
					refused("Unknown token");
			case "receipt_postback_googleplay":
				try
				{
					session.parseBody(new HashMap<>());
				}
				catch (Exception e)
				{
					return refused("Unreadable receipts");
				}
				return known ? json(Status.OK, "{}") : refused("Unknown token");
			case "login":
				return NanoHTTPD.newFixedLengthResponse(Status.OK, NanoHTTPD.MIME_HTML,
					"<html><body><form action=\"web_sign_in\"><input name=\"email\" placeholder=\"Email\">" +
					"<input name=\"password\" type=\"password\"><button>Sign in</button></form>" +
					"<a href=\"login?cancelled=1\">Cancel</a></body></html>");
			case "web_sign_in":
				Response redirect = NanoHTTPD.newFixedLengthResponse(Status.REDIRECT_SEE_OTHER, NanoHTTPD.MIME_PLAINTEXT, "");
				redirect.addHeader("Location", "/auth/login?token=" + newToken("auth"));
				return redirect;
			default:
				return NanoHTTPD.newFixedLengthResponse(Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "Not found");
		}
	}

	private static String newToken(String server)
	{
		String token = UUID.randomUUID().toString();
		tokens.put(token, server);
		return token;
	}

	private static Response refused(String message)
	{
		return json(Status.UNAUTHORIZED, "{\"error\":\"" + message + "\"}");
	}

	private static Response json(Status status, String body)
	{
		return NanoHTTPD.newFixedLengthResponse(status, "application/json", body);
	}
}
