package com.altero.pugpig.net.auth;

// The Pugpig auth flow on a voucher server: the subscriber data is the voucher code, and the token,
// state and grants are kept apart from the third-party sign-in under the voucher provider's name.
public class PugpigVoucherAuthorisation extends PugpigAuthorisation
{
}
