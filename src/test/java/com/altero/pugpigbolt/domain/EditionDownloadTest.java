/*
 * Runs the EditionDownload worker against a MockWebServer that serves a four-edition catalog and
 * each edition's asset list, then checks the worker's result and the progress the library records.
 * setUp starts the server, waits for the catalog feed to load, builds a library under a temporary
 * folder, and swaps the catalog and library into App's fields by reflection. tearDown writes the
 * saved originals back, so each test sees only its own catalog and library. run drives one worker
 * to completion by idling the main looper, and progress reads the library's counts for one
 * edition.
 */
package com.altero.pugpigbolt.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.testing.TestListenableWorkerBuilder;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.net.NewDownloader;
import com.altero.pugpigbolt.net.noxy.WebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

/** The EditionDownload worker over a catalog and library of its own (set into App). */
@RunWith(RobolectricTestRunner.class)
public class EditionDownloadTest
{
	/**
	 * Gives each test a fresh root for the downloader cache and for the library's two JSON files.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final MockWebServer server = new MockWebServer();
	/**
	 * App field values from before the first replacement, keyed by field name, which tearDown
	 * restores.
	 */
	private final Map<String, Object> saved = new HashMap<>();
	private NewDownloader downloader;
	private EditionLibrary library;

	@Before
	public void setUp() throws Exception
	{
		// Assets named in the edition lists decide each failure case: "drop" disconnects after the
		// request and "404.html" answers 404. Any other path echoes "asset <path>", which the
		// proxy test compares against.
		server.setDispatcher(new Dispatcher()
		{
			@Override
			public MockResponse dispatch(RecordedRequest request)
			{
				switch (request.getPath())
				{
					// Feed ids here are the identifiers that run passes to the worker; "unknown"
					// is deliberately absent.
					case "/timelines.json": return new MockResponse().setBody("{\"feeds\":[{\"id\":\"ok\",\"url\":\"ok.json\"},"
							+ "{\"id\":\"broken\",\"url\":\"broken.json\"},{\"id\":\"missing\",\"url\":\"missing.json\"},"
							+ "{\"id\":\"empty\",\"url\":\"empty.json\"}]}");
					case "/ok.json": return new MockResponse().setBody("{\"assets\":[\"a.html\",\"b.css\",\"img/c.jpg\"]}");
					case "/broken.json": return new MockResponse().setBody("{\"assets\":[\"a.html\",\"drop\"]}");
					case "/missing.json": return new MockResponse().setBody("{\"assets\":[\"a.html\",\"404.html\"]}");
					case "/empty.json": return new MockResponse().setBody("{\"assets\":[]}");
					case "/drop": return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
					case "/404.html": return new MockResponse().setResponseCode(404);
					default: return new MockResponse().setBody("asset " + request.getPath());
				}
			}
		});
		server.start();
		// The catalog must report FeedSuccess before any worker runs, so the edition ids are
		// known.
		downloader = CatalogFeedTest.newDownloader(folder);
		CatalogFeed catalog = new CatalogFeed(server.url("/timelines.json"), downloader);
		CatalogFeedTest.await(catalog, s -> s instanceof FeedSuccess);
		library = new EditionLibrary(new File(folder.getRoot(), "library.json"), new File(folder.getRoot(), "state.json"), downloader);
		replace("catalogFeed", catalog);
		replace("editionLibrary", library);
	}

	@After
	public void tearDown() throws Exception
	{
		for (Map.Entry<String, Object> entry : saved.entrySet())
		{
			replace(entry.getKey(), entry.getValue());
		}
		server.shutdown();
	}

	private void replace(String name, Object value) throws Exception
	{
		Field field = App.class.getDeclaredField(name);
		field.setAccessible(true);
		// putIfAbsent keeps the value that was there first, so replacing the same field twice
		// still restores the original.
		saved.putIfAbsent(name, field.get(App.INSTANCE));
		field.set(App.INSTANCE, value);
	}

	/**
	 * Marks the work as foreground through is_background false. Polls up to 1000 times at 10 ms
	 * each, about 10 seconds, idling the paused main looper so work posted to it can run. The last
	 * idle flushes callbacks posted as the future completed, so progress reads see them.
	 */
	private ListenableWorker.Result run(String id) throws Exception
	{
		Data input = new Data.Builder().putString("identifier", id).putBoolean("is_background", false).build();
		EditionDownload worker = TestListenableWorkerBuilder.from(RuntimeEnvironment.getApplication(), EditionDownload.class)
				.setInputData(input).build();
		Future<ListenableWorker.Result> result = worker.startWork();
		for (int i = 0; i < 1000 && !result.isDone(); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return result.get();
	}

	private EditionLibrary.Progress progress(String id)
	{
		// Gives null for an edition the library has no entry for.
		return library.getProgress().getValue().get(id);
	}

	@Test
	public void allAssetsDownloadForOfflineReading() throws Exception
	{
		assertTrue(run("ok") instanceof ListenableWorker.Result.Success);
		// ok.json lists three assets, and all three are counted.
		assertEquals(new EditionLibrary.Progress(false, 3, 3), progress("ok"));
		// The relative path img/c.jpg resolves against the server root and lands in the
		// downloader's cache.
		assertTrue(downloader.getCache().cacheFileFor(server.url("/img/c.jpg")).exists());
	}

	@Test
	public void theLocalProxyServesADownloadedPageOnceItsServerHasGone() throws Exception
	{
		// Also puts this downloader into App, so the proxy started below works from the cache the
		// worker filled.
		replace("downloader", downloader);
		assertTrue(run("ok") instanceof ListenableWorker.Result.Success);
		String source = server.url("/").toString();
		WebServer proxy = new WebServer(0, source.substring(0, source.length() - 1)).startServer();
		// With the origin gone, any 200 can only come from the cache.
		server.shutdown();

		// A web view's requests: the downloaded page is served from the cache, a page never cached fails
		OkHttpClient webView = new OkHttpClient();
		try (Response page = webView.newCall(new Request.Builder().url(proxy.getLocalBaseURL() + "/a.html").build()).execute();
			Response never = webView.newCall(new Request.Builder().url(proxy.getLocalBaseURL() + "/never.html").build()).execute())
		{
			assertEquals(200, page.code());
			assertEquals("asset /a.html", page.body().string());
			assertEquals(503, never.code());
		}
		finally
		{
			proxy.stop();
		}
	}

	@Test
	public void anHttpErrorIsNotCountedAndTheEditionIsNotComplete() throws Exception
	{
		assertTrue(run("missing") instanceof ListenableWorker.Result.Failure);
		// missing.json lists two assets; the 404 asset is not counted, giving 1 of 2 and a Failure
		// result.
		assertEquals(new EditionLibrary.Progress(false, 1, 2), progress("missing"));
	}

	@Test
	public void failedAssetUnknownEditionAndEmptyListFail() throws Exception
	{
		// The dropped connection on "drop" is treated like the 404: 1 of 2 counted.
		assertTrue(run("broken") instanceof ListenableWorker.Result.Failure);
		assertEquals(new EditionLibrary.Progress(false, 1, 2), progress("broken"));

		assertTrue(run("unknown") instanceof ListenableWorker.Result.Failure);
		// An id the catalog doesn't list fails without creating a progress entry.
		assertNull(progress("unknown"));

		assertTrue(run("empty") instanceof ListenableWorker.Result.Failure);
		// An empty asset list fails and is recorded as 0 of 1, not 0 of 0.
		assertEquals(new EditionLibrary.Progress(false, 0, 1), progress("empty"));
	}
}
