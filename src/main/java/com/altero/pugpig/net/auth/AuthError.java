package com.altero.pugpig.net.auth;

// An auth failure: a code, the exception behind it (if any) and the server's message (if any).
public class AuthError
{
	public static final int UNKNOWN = -1;
	/**
	 * Also used for a 5xx answer from an auth server, not only for I/O failures.
	 */
	public static final int NETWORK_FAILURE = -2;
	// The user left a web login; no message is shown for it.
	public static final int CANCELLED = -3;
	public static final int SUBSCRIPTION_EXPIRED = -4;
	// The server refused the subscriber data or the token.
	public static final int SIGN_IN_REQUIRED = -7;
	public static final int NO_INTERNET = -9;

	private final int code;
	private final Throwable originalError;
	private final String customMessage;

	public AuthError(int code)
	{
		this(code, null, null);
	}

	public AuthError(int code, Throwable originalError, String customMessage)
	{
		this.code = code;
		this.originalError = originalError;
		this.customMessage = customMessage;
	}

	public int code()
	{
		return code;
	}

	public Throwable originalError()
	{
		return originalError;
	}

	public String customMessage()
	{
		return customMessage;
	}

	@Override
	public String toString()
	{
		// Example: code -7 with message "Bad token" and no exception gives: AuthError -7 "Bad
		// token".
		return "AuthError " + code +
			(customMessage != null ? " \"" + customMessage + "\"" : "") +
			(originalError != null ? " (" + originalError + ")" : "");
	}
}
