/*
 * Tests CatalogFeed against MockWebServer through a NewDownloader whose cache lives in a per-test
 * temporary folder. A CatalogFeed starts loading once it is constructed and publishes FeedResult
 * states on the main looper, so the tests idle the looper, through await or by hand, before
 * reading a state. Fetched bodies are stored in the cache, so a later CatalogFeed on the same URL
 * first serves the stored feed and then revalidates it with its ETag. The tests cover first loads,
 * refreshes that leave the state unchanged, failure types, 304 handling and whether a failed
 * network falls back to the cache.
 */
package com.altero.pugpigbolt.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.altero.pugpigbolt.net.Cache;
import com.altero.pugpigbolt.net.CachePolicy;
import com.altero.pugpigbolt.net.DownloaderCookieManager;
import com.altero.pugpigbolt.net.NewDownloader;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import kotlin.Unit;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** The catalog feed over the downloader and its cache, against mockwebserver. */
@RunWith(RobolectricTestRunner.class)
public class CatalogFeedTest
{
	/**
	 * Feed urls are relative: against /timelines.json, "editions/e1.json" resolves to
	 * /editions/e1.json.
	 */
	static final String TWO_FEEDS = "{\"feeds\":[{\"id\":\"e1\",\"url\":\"editions/e1.json\"},"
			+ "{\"id\":\"e2\",\"url\":\"editions/e2.json\"}]}";
	static final String ONE_FEED = "{\"feeds\":[{\"id\":\"e1\",\"url\":\"editions/e1.json\"}]}";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Each test instance gets a new server on a free port, started in setUp.
	 */
	private final MockWebServer server = new MockWebServer();
	private NewDownloader downloader;

	@Before
	public void setUp() throws Exception
	{
		server.start();
		downloader = newDownloader(folder);
	}

	@After
	public void tearDown() throws Exception
	{
		server.shutdown();
	}

	/**
	 * Builds a downloader with a new cache directory inside the given folder and metrics.json at
	 * the folder's root, so no cached response survives into another test.
	 */
	static NewDownloader newDownloader(TemporaryFolder folder) throws Exception
	{
		return new NewDownloader(new OkHttpClient(), new Cache(folder.newFolder(), new File(folder.getRoot(), "metrics.json")),
				Headers.of(), new DownloaderCookieManager("localhost"));
	}

	/** Runs the main looper until the feed's state passes the test. */
	static FeedResult await(CatalogFeed feed, Predicate<FeedResult> test) throws InterruptedException
	{
		// Up to 500 rounds of idling the looper and sleeping 10 ms, about 5 seconds; a null state
		// counts as not loaded yet.
		for (int i = 0; i < 500; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			FeedResult state = feed.getSynchronousState();
			if (state != null && test.test(state))
			{
				return state;
			}
			Thread.sleep(10);
		}
		// Includes the last state seen so a timeout shows how far the feed got.
		throw new AssertionError("state not reached: " + feed.getSynchronousState());
	}

	@Test
	public void feedsLoadAreFoundByIdAndARefreshWithAnIdenticalBodyOrAnErrorKeepsThem() throws Exception
	{
		server.enqueue(new MockResponse().setBody(TWO_FEEDS));
		CatalogFeed feed = new CatalogFeed(server.url("/timelines.json"), downloader);
		// With an always-true test, this returns the first state published.
		FeedResult state = await(feed, s -> true);

		assertTrue(state instanceof FeedSuccess);
		assertEquals(server.url("/editions/e1.json"), feed.getFeedByFeedIdSynchronously("e1").getUrl());
		assertEquals(server.url("/editions/e2.json"), feed.getFeedByFeedIdSynchronously("e2").getUrl());
		// Unknown ids and a null id both give null instead of throwing.
		assertNull(feed.getFeedByFeedIdSynchronously("e3"));
		assertNull(feed.getFeedByFeedIdSynchronously(null));

		server.enqueue(new MockResponse().setBody(TWO_FEEDS));
		feed.update();
		// The first takeRequest drains the initial load's request; the second waits for the
		// refresh's request.
		server.takeRequest();
		server.takeRequest(5, TimeUnit.SECONDS);
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		// The same object means a refresh with an identical body published no new state.
		assertSame(state, feed.getSynchronousState());

		server.enqueue(new MockResponse().setResponseCode(500));
		feed.update();
		server.takeRequest(5, TimeUnit.SECONDS);
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		// A 500 on refresh leaves the earlier success in place instead of replacing it with a
		// failure.
		assertSame(state, feed.getSynchronousState());
	}

	@Test
	public void httpErrorAndEmptyFeedsFail() throws Exception
	{
		server.enqueue(new MockResponse().setResponseCode(500));
		// A non-2xx status becomes RESPONSE_UNSUCCESSFUL carrying the status code and no feeds.
		FeedFailure failure = (FeedFailure) await(new CatalogFeed(server.url("/a.json"), downloader), s -> true);
		assertEquals(FeedFailure.Type.RESPONSE_UNSUCCESSFUL, failure.getType());
		assertEquals(500, failure.getCode());
		assertNull(failure.feeds);

		server.enqueue(new MockResponse().setBody("{\"feeds\":[]}"));
		failure = (FeedFailure) await(new CatalogFeed(server.url("/b.json"), downloader), s -> true);
		// A feed list that parses but is empty still counts as a failure.
		assertEquals(FeedFailure.Type.NO_FEEDS, failure.getType());
	}

	@Test
	public void staleCachedFeedIsServedThenReplacedAndAn304KeepsIt() throws Exception
	{
		HttpUrl url = server.url("/timelines.json");
		server.enqueue(new MockResponse().setBody(ONE_FEED).setHeader("ETag", "\"v1\""));
		await(new CatalogFeed(url, downloader), s -> true);

		// No max-age: the stored feed is stale, shown at once, then revalidated with its ETag
		server.enqueue(new MockResponse().setBody(TWO_FEEDS).setHeader("ETag", "\"v2\"").setBodyDelay(300, TimeUnit.MILLISECONDS));
		CatalogFeed feed = new CatalogFeed(url, downloader);
		List<FeedResult> seen = new ArrayList<>();
		// Records every state in order, since await alone would only see the final one.
		feed.getState().observeForever(seen::add);
		await(feed, s -> s.feeds.size() == 2);
		assertEquals(1, seen.get(0).feeds.size());
		// Drains the first load's request, so the next one is the revalidation.
		server.takeRequest();
		assertEquals("\"v1\"", server.takeRequest().getHeader("If-None-Match"));

		server.enqueue(new MockResponse().setResponseCode(304));
		CatalogFeed unchanged = new CatalogFeed(url, downloader);
		await(unchanged, s -> s.feeds.size() == 2);
		// The revalidation sends the ETag stored from the previous 200, now "v2".
		assertEquals("\"v2\"", server.takeRequest(5, TimeUnit.SECONDS).getHeader("If-None-Match"));
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		// After the 304 has been handled, the cached two-feed body remains the state.
		assertEquals(2, unchanged.getSynchronousState().feeds.size());
	}

	@Test
	public void networkFailureServesTheCacheOnlyUnderStaleFallback() throws Exception
	{
		HttpUrl url = server.url("/feed.json");
		server.enqueue(new MockResponse().setBody("cached"));
		// Downloads once so the body is cached, then shuts the server so later requests fail on
		// the network.
		downloader.download(url).close();
		server.shutdown();

		assertEquals("cached", download(url, CachePolicy.HTTP_STANDARD_STALE_FALLBACK));
		// Under plain HTTP_STANDARD the failure reaches the callback with a null response, so the
		// helper returns "error".
		assertEquals("error", download(url, CachePolicy.HTTP_STANDARD));
	}

	private String download(HttpUrl url, CachePolicy policy) throws Exception
	{
		CompletableFuture<String> body = new CompletableFuture<>();
		// The callback is a Kotlin function type, so it must return Unit.INSTANCE; the future
		// bridges it to a blocking result.
		downloader.download(url, null, policy, null, (response, exception) -> {
			try
			{
				body.complete(response != null ? response.body().string() : "error");
			}
			catch (Exception e)
			{
				// An error while reading the body makes get throw, failing the test instead of
				// waiting out the timeout.
				body.completeExceptionally(e);
			}
			return Unit.INSTANCE;
		}, null);
		return body.get(10, TimeUnit.SECONDS);
	}
}
