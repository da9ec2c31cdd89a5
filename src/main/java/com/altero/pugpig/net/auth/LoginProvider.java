package com.altero.pugpig.net.auth;

// How a provider's users sign in when it is not by posting subscriber data (see WebLoginProvider).
public interface LoginProvider
{
}
