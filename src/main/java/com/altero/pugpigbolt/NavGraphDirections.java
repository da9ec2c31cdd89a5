/*
 * Each factory returns a NavDirections whose action id and argument Bundle a NavController reads
 * when it navigates with it. Actions without arguments use ActionOnlyNavDirections. The three
 * builder classes put required arguments into a private Bundle in their constructors and take
 * optional ones through chained setters. Each getArguments call hands out a copy of that Bundle.
 */
package com.altero.pugpigbolt;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

/**
 * Written by hand in the shape Safe Args generates from res/navigation/nav_graph.xml: one factory
 * per global action, and a builder class for each action that has arguments. Arguments left unset
 * take the graph's defaults.
 */
public class NavGraphDirections
{
	/**
	 * Only the static factories are used; the class is never instantiated.
	 */
	private NavGraphDirections()
	{
	}

	@NonNull
	public static NavDirections actionGlobalAudioPlayer()
	{
		// ActionOnlyNavDirections supplies an empty argument Bundle, so these destinations get no
		// arguments from here.
		return new ActionOnlyNavDirections(R.id.action_global_audio_player);
	}

	@NonNull
	public static NavDirections actionGlobalLog()
	{
		return new ActionOnlyNavDirections(R.id.action_global_log);
	}

	/**
	 * timelineSetId is this action's one required argument, so it is a factory parameter rather
	 * than a setter.
	 */
	@NonNull
	public static ActionGlobalTimelineSet actionGlobalTimelineSet(@NonNull String timelineSetId)
	{
		return new ActionGlobalTimelineSet(timelineSetId);
	}

	@NonNull
	public static NavDirections actionGlobalAnalyticsConsent()
	{
		return new ActionOnlyNavDirections(R.id.action_global_analytics_consent);
	}

	@NonNull
	public static NavDirections actionGlobalSubscribe()
	{
		return new ActionOnlyNavDirections(R.id.action_global_subscribe);
	}

	@NonNull
	public static ActionGlobalOnboarding actionGlobalOnboarding()
	{
		return new ActionGlobalOnboarding();
	}

	@NonNull
	public static ActionGlobalWebContent actionGlobalWebContent(@NonNull String url, @NonNull String contentType)
	{
		return new ActionGlobalWebContent(url, contentType);
	}

	public static class ActionGlobalTimelineSet implements NavDirections
	{
		private final Bundle arguments = new Bundle();

		/**
		 * Private, so instances come only from actionGlobalTimelineSet, and timelineSetId is
		 * always present in the Bundle.
		 */
		private ActionGlobalTimelineSet(@NonNull String timelineSetId)
		{
			arguments.putString("timelineSetId", timelineSetId);
		}

		@Override
		public int getActionId()
		{
			return R.id.action_global_timeline_set;
		}

		@NonNull
		@Override
		public Bundle getArguments()
		{
			// A copy, so whatever the caller does with the returned Bundle leaves this builder's
			// arguments unchanged, and the same directions can be navigated with again.
			return new Bundle(arguments);
		}
	}

	public static class ActionGlobalOnboarding implements NavDirections
	{
		private final Bundle arguments = new Bundle();

		/**
		 * No required arguments, so the Bundle starts empty.
		 */
		private ActionGlobalOnboarding()
		{
		}

		@NonNull
		public ActionGlobalOnboarding setSlideIn(boolean slideIn)
		{
			// Returns this so calls chain, e.g. actionGlobalOnboarding().setSlideIn(true).
			arguments.putBoolean("slideIn", slideIn);
			return this;
		}

		@Override
		public int getActionId()
		{
			return R.id.action_global_onboarding;
		}

		@NonNull
		@Override
		public Bundle getArguments()
		{
			return new Bundle(arguments);
		}
	}

	public static class ActionGlobalWebContent implements NavDirections
	{
		private final Bundle arguments = new Bundle();

		/**
		 * url and contentType are required; each of the six setters below is optional and returns
		 * this for chaining.
		 */
		private ActionGlobalWebContent(@NonNull String url, @NonNull String contentType)
		{
			arguments.putString("url", url);
			arguments.putString("contentType", contentType);
		}

		@NonNull
		public ActionGlobalWebContent setTitle(@Nullable String title)
		{
			// Calling a setter again overwrites the earlier value under the same key.
			arguments.putString("title", title);
			return this;
		}

		@NonNull
		public ActionGlobalWebContent setAnalyticsScreenName(@Nullable String analyticsScreenName)
		{
			arguments.putString("analyticsScreenName", analyticsScreenName);
			return this;
		}

		@NonNull
		public ActionGlobalWebContent setBackgroundColour(int backgroundColour)
		{
			arguments.putInt("backgroundColour", backgroundColour);
			return this;
		}

		@NonNull
		public ActionGlobalWebContent setToolbarTintColour(int toolbarTintColour)
		{
			arguments.putInt("toolbarTintColour", toolbarTintColour);
			return this;
		}

		@NonNull
		public ActionGlobalWebContent setToolbarBackgroundColour(int toolbarBackgroundColour)
		{
			arguments.putInt("toolbarBackgroundColour", toolbarBackgroundColour);
			return this;
		}

		@NonNull
		public ActionGlobalWebContent setToolbarFont(@Nullable String toolbarFont)
		{
			arguments.putString("toolbarFont", toolbarFont);
			return this;
		}

		@Override
		public int getActionId()
		{
			return R.id.action_global_web_content;
		}

		@NonNull
		@Override
		public Bundle getArguments()
		{
			return new Bundle(arguments);
		}
	}
}
