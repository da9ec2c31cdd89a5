package com.altero.pugpig.net.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Pair;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.altero.pugpig.util.DeviceIdentity;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.net.Auth;
import com.altero.pugpigbolt.ui.fragment.WebContentFragment;
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity;
import com.altero.pugpigbolt.util.StringUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

// The shipped config's providers (third-party and PugpigVoucher) point at localhost; the auth server
// is played by a MockWebServer on that port, answering by "auth/<endpoint>" or "voucher/<endpoint>".
@RunWith(RobolectricTestRunner.class)
public class AuthTest
{
	private final MockWebServer server = new MockWebServer();
	private final Map<String, Function<HttpUrl, MockResponse>> answers = new HashMap<>();
	private final Map<String, RecordedRequest> seen = new HashMap<>();
	private final List<String> messages = new ArrayList<>();
	private Auth auth;

	@Before
	public void setUp() throws Exception
	{
		auth = App.getAuth();
		auth.logout();
		auth.clearVouchers();
		shadowOf(Looper.getMainLooper()).idle();
		auth.addOnAuthChanged(6, messages::add);

		String voucherPath = null;
		int port = -1;
		for (BoltConfig.AuthConfig config : App.getConfig().authProviders)
		{
			port = config.url.getPort();
			if (config.type.equals("PugpigVoucher")) { voucherPath = config.url.getPath(); }
		}
		String voucher = voucherPath;
		server.setDispatcher(new Dispatcher()
		{
			@Override
			public MockResponse dispatch(RecordedRequest request)
			{
				List<String> segments = request.getRequestUrl().pathSegments();
				String key = (voucher != null && request.getPath().startsWith(voucher) ? "voucher/" : "auth/") +
					(segments.size() < 2 ? "" : segments.get(segments.size() - 2));
				seen.put(key, request);
				Function<HttpUrl, MockResponse> answer = answers.get(key);
				return (answer == null) ? new MockResponse().setResponseCode(404) : answer.apply(request.getRequestUrl());
			}
		});
		server.start(port);
	}

	@After
	public void tearDown() throws Exception
	{
		auth.removeOnAuthChanged(6);
		server.shutdown();
	}

	private void answer(String key, int code, String body)
	{
		answers.put(key, url -> json(code, body));
	}

	private static MockResponse json(int code, String body)
	{
		return new MockResponse().setResponseCode(code).setBody(body.replace('\'', '"'));
	}

	private static void await(BooleanSupplier done) throws InterruptedException
	{
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	private void signIn() throws InterruptedException
	{
		HashMap<String, String> data = new HashMap<>();
		data.put("email", "a@b.c");
		auth.login(data);
		await(auth::isLoggedIn);
	}

	private static TabContainerActivity startTabs()
	{
		TabContainerActivity activity = Robolectric.buildActivity(TabContainerActivity.class).setup().get();
		App.setForegroundActivity(activity);
		return activity;
	}

	// The state kept for the app's next start, as a new PugpigAuthorisation reads it.
	private static PugpigAuthorisation restarted()
	{
		PugpigAuthorisation authorisation = new PugpigAuthorisation();
		authorisation.initWithName(App.getConfig().authProviders.get(0).key, null, null, null, "");
		return authorisation;
	}

	private static int loggedLoginFailures() throws Exception
	{
		return (int) Files.readAllLines(App.getLog().getLogFile().toPath()).stream().filter(line -> line.contains("\"Login Failed\"")).count();
	}

	@Test
	public void signInKeepsTokenAndStateAcrossRestartsUntilLogout() throws Exception
	{
		answer("auth/sign_in", 200, "{'token':'T1'}");
		answer("auth/verify_subscription", 200, "{'status':'active','issues':['granted'],'message':'Premium','userinfo':{'name':'Ann'}}");
		signIn();

		assertEquals("a@b.c", seen.get("auth/sign_in").getRequestUrl().queryParameter("email"));
		assertEquals(DeviceIdentity.deviceIdentity(), seen.get("auth/sign_in").getRequestUrl().queryParameter("uuid"));
		assertEquals("T1", seen.get("auth/verify_subscription").getRequestUrl().queryParameter("token"));
		assertEquals("T1", auth.activeThirdPartyToken());
		assertTrue(auth.isThirdPartySubscriptionActive());
		assertEquals("Premium", auth.subscriptionMessage());
		assertEquals(Auth.VagueAuthState.ExistingSubscriber, auth.subscriberStatus());

		assertEquals("T1", restarted().activeToken());
		assertTrue(restarted().hasPurchasedSubscription());
		assertEquals("Ann", restarted().userInfo().objectForKey("name"));

		auth.logout();
		assertFalse(auth.isLoggedIn());
		assertFalse(restarted().hasLoggedIn());
		assertFalse(restarted().hasPurchasedSubscription());
	}

	@Test
	public void refusedSignInLeavesUserSignedOutWithServerMessage() throws Exception
	{
		answer("auth/sign_in", 401, "{'error':'Wrong password'}");
		int failures = loggedLoginFailures();
		HashMap<String, String> data = new HashMap<>();
		data.put("email", "a@b.c");
		auth.login(data);
		await(() -> messages.contains("Wrong password"));

		assertFalse(auth.isLoggedIn());
		assertEquals(failures + 1, loggedLoginFailures());
	}

	@Test
	public void webSignInPageRedirectCompletesTheLogin() throws Exception
	{
		answer("auth/verify_subscription", 200, "{'status':'active'}");
		TabContainerActivity activity = startTabs();
		App.handleDeepLink(activity, Uri.parse(App.INSTANCE.sourceBaseUrl + "/c/signin"));
		shadowOf(Looper.getMainLooper()).idle();
		Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_container)
			.getChildFragmentManager().getPrimaryNavigationFragment();
		assertTrue(page instanceof WebContentFragment);

		// The page's form redirects back to its login URL with the token
		WebView webView = (WebView) page.requireView();
		String redirect = shadowOf(webView).getLastLoadedUrl().replace("session=signIn", "token=T1");
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebLoginProviderManagementActivity.class.getName(), started.getComponent().getClassName());
		Robolectric.buildActivity(WebLoginProviderManagementActivity.class, started).setup();
		await(auth::isLoggedIn);

		assertEquals("T1", seen.get("auth/verify_subscription").getRequestUrl().queryParameter("token"));
		assertTrue(auth.isThirdPartySubscriptionActive());
		auth.logout();
	}

	@Test
	public void grantsAndUserInfoPreferSubscribedSource() throws Exception
	{
		answer("auth/sign_in", 200, "{'token':'T1'}");
		answer("auth/verify_subscription", 200, "{'status':'inactive','issues':['granted'],'userinfo':{'name':'Third','plan':'basic'}}");
		answer("voucher/sign_in", 200, "{'token':'V1'}");
		answer("voucher/verify_subscription", 200, "{'status':'active','issues':['voucher-issue'],'userinfo':{'name':'Voucher'}}");
		signIn();
		List<Pair<Boolean, AuthError>> results = new ArrayList<>();
		HashMap<String, String> code = new HashMap<>();
		code.put("code", "VALID");
		auth.submitVoucherCodeRequest(code, results::add);
		await(() -> !results.isEmpty());

		assertTrue(results.get(0).first);
		assertTrue(auth.isAuthorisedForFeed("granted"));
		assertTrue(auth.isAuthorisedForFeed("voucher-issue"));
		assertFalse(auth.isAuthorisedForFeed("other"));
		assertEquals("Voucher", auth.userInfo().get("name"));
		assertEquals("basic", auth.userInfo().get("plan"));
		assertEquals(Auth.VagueAuthState.InactiveSubscriber, auth.subscriberStatus());
	}

	@Test
	public void voucherDeepLinkRedeemsOrToastsTheRefusal() throws Exception
	{
		answer("voucher/sign_in", 200, "{'token':'V1'}");
		answer("voucher/verify_subscription", 200, "{'status':'inactive'}");
		TabContainerActivity activity = startTabs();
		int toasts = ShadowToast.shownToastCount();
		App.handleDeepLink(activity, Uri.parse(App.INSTANCE.sourceBaseUrl + "/c/voucher/VALID"));
		await(() -> ShadowToast.shownToastCount() == toasts + 1);

		assertTrue(auth.isAuthorisedByVoucher());
		assertTrue(seen.get("voucher/sign_in").getPath().contains("=VALID"));
		assertEquals(StringUtils.getNamedLocalisableString("voucher_redeemed"), ShadowToast.getTextOfLatestToast());

		auth.clearVouchers();
		answer("voucher/sign_in", 401, "{'error':'Voucher expired'}");
		App.handleDeepLink(activity, Uri.parse(App.INSTANCE.sourceBaseUrl + "/c/voucher/OLD"));
		await(() -> ShadowToast.shownToastCount() == toasts + 2);

		assertFalse(auth.isAuthorisedByVoucher());
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Voucher expired"));
	}

	@Test
	public void verifyDeepLinkReverifiesAndRenewsARefusedToken() throws Exception
	{
		answer("auth/sign_in", 200, "{'token':'T1'}");
		answer("auth/verify_subscription", 200, "{'status':'inactive'}");
		signIn();
		assertFalse(auth.isThirdPartySubscriptionActive());

		answers.put("auth/verify_subscription", url -> "T2".equals(url.queryParameter("token")) ?
			json(200, "{'status':'active'}") : json(401, "{'error':'Token expired'}"));
		answer("auth/renew_token", 200, "{'token':'T2'}");
		App.handleDeepLink(startTabs(), Uri.parse(App.INSTANCE.sourceBaseUrl + "/c/verify"));
		await(auth::isThirdPartySubscriptionActive);

		assertEquals("T2", auth.activeThirdPartyToken());
	}
}
