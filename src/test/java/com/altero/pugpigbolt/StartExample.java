package com.altero.pugpigbolt;

import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.navigation.NavBackStackEntry;
import androidx.navigation.fragment.NavHostFragment;
import androidx.work.impl.background.systemjob.SystemJobService;

import com.altero.pugpigbolt.ui.LauncherActivity;
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity;
import com.altero.stubs.ContentServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The README's start command, not part of the test suite (surefire's default patterns do not match
 * its name):  mvn test -Dtest=StartExample -Dlinks="LINK LINK ..." -Dpages="PATH PATH ..."
 * It does the host's part only: starts the content stand-in on ports 8765 and 8443, launches
 * LauncherActivity under Robolectric, runs the work the app scheduled that is due (as the OS's
 * JobScheduler would), hands each link to App.handleDeepLink, lets the main looper run, and prints
 * the app's new log lines, the destination reached and the editions' progress after each step.
 * Then it asks the app's local server for each page path, as a web view would, and prints the
 * status, content type and length of the answer.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample
{
	/**
	 * Lines already printed, kept across reports so that each one prints only the new lines.
	 */
	private static int printedLines;

	@BeforeClass
	public static void startContentServer() throws Exception
	{
		ContentServer.start(8765, 8443);
	}

	@Test
	public void start() throws Exception
	{
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		// The launcher starts the tabs through an intent, and building from that intent keeps its
		// data.
		Intent opened = shadowOf(launcher).getNextStartedActivity();
		TabContainerActivity tabs = Robolectric.buildActivity(TabContainerActivity.class, opened).setup().get();
		report("launcher opened " + opened.getComponent().getShortClassName(), tabs);
		runDueJobs();
		report("due scheduled work ran", tabs);

		// An unset or blank property splits to one empty string, which the check below skips.
		for (String link : System.getProperty("links", "").trim().split("\\s+"))
		{
			if (!link.isEmpty())
			{
				App.handleDeepLink(tabs, Uri.parse(link));
				report(link, tabs);
			}
		}
		for (String path : System.getProperty("pages", "").trim().split("\\s+"))
		{
			if (!path.isEmpty())
			{
				// try-with-resources closes the response, including its body.
				try (Response page = new OkHttpClient().newCall(new Request.Builder().url(App.getNoxyBaseUrl() + path).build()).execute())
				{
					System.out.println("== page " + path + "\n   " + page.code() + " " + page.header("Content-Type") + ", " + page.body().bytes().length + " bytes");
				}
			}
		}
	}

	/**
	 * The OS's part for WorkManager: JobScheduler starts WorkManager's SystemJobService for each job
	 * due now (no minimum latency; the network a job may require is up) and waits until the service
	 * reports it finished.
	 */
	private static void runDueJobs() throws Exception
	{
		JobScheduler scheduler = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
		// Ids already run, so a job still pending after it ran is not started again and the loop
		// ends.
		Set<Integer> started = new HashSet<>();
		JobInfo job;
		// Only jobs with no minimum latency count as due.
		while ((job = scheduler.getAllPendingJobs().stream()
				.filter(j -> j.getMinLatencyMillis() == 0 && started.add(j.getId())).findFirst().orElse(null)) != null)
		{
			SystemJobService service = Robolectric.setupService(SystemJobService.class);
			service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null));
			// There is no time limit, so a job that never reports finished keeps this loop
			// waiting.
			while (!shadowOf(service).getIsJobFinished())
			{
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
	}

	private static void report(String step, TabContainerActivity tabs) throws Exception
	{
		// The app's own threads (downloads) run in real time; then the main looper catches up
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		List<String> lines = Files.readAllLines(App.getLog().getLogFile().toPath(), StandardCharsets.UTF_8);
		// If the log now has fewer lines than were printed, nothing is printed instead of subList
		// failing.
		for (String line : lines.subList(Math.min(printedLines, lines.size()), lines.size()))
		{
			System.out.println("  log| " + line);
		}
		printedLines = lines.size();

		NavBackStackEntry entry = NavHostFragment.findNavController(
			tabs.getSupportFragmentManager().findFragmentById(R.id.nav_host_container)).getCurrentBackStackEntry();
		System.out.println("== " + step + "\n   destination: " + entry.getDestination().getDisplayName() + " " + entry.getArguments());
		System.out.println("   editions: " + App.getEditionLibrary().getProgress().getValue());
		// Taking the next started intent consumes it, so each one is printed once.
		Intent started = shadowOf(tabs).getNextStartedActivity();
		if (started != null)
		{
			System.out.println("   started: " + started + " " + started.getDataString());
		}
	}
}
