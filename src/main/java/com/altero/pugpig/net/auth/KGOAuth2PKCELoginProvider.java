package com.altero.pugpig.net.auth;

// An OAuth2 PKCE sign-in. Auth only tells it apart by type; this client offers no login screen for it.
public class KGOAuth2PKCELoginProvider implements LoginProvider
{
}
