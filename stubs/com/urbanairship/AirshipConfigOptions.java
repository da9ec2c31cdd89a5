// Stand-in for the Airship SDK (not served), only what AnalyticsUrbanAirship calls; state in memory.
package com.urbanairship;

public class AirshipConfigOptions
{
	public String developmentAppKey;
	public String developmentAppSecret;
	public String productionAppKey;
	public String productionAppSecret;
	public String[] urlAllowList;
	public String site = "US";
	public boolean inProduction;
	public boolean analyticsEnabled = true;
	public int productionLogLevel;
	public int developmentLogLevel;
	public int notificationAccentColor;
	public int notificationIcon;

	/** Throws IllegalArgumentException when the key or secret of the mode in use is missing. */
	public void validate()
	{
		String key = inProduction ? productionAppKey : developmentAppKey;
		String secret = inProduction ? productionAppSecret : developmentAppSecret;
		if (key == null || key.isEmpty() || secret == null || secret.isEmpty())
		{
			throw new IllegalArgumentException("Airship " + (inProduction ? "production" : "development") + " app key and secret are required");
		}
	}

	public static class Builder
	{
		private final AirshipConfigOptions options = new AirshipConfigOptions();

		/**
		 * These setters return void, while the Airship SDK's builder setters return the Builder
		 * for chaining.
		 */
		public void setDevelopmentAppKey(String value) { options.developmentAppKey = value; }
		public void setDevelopmentAppSecret(String value) { options.developmentAppSecret = value; }
		public void setProductionAppKey(String value) { options.productionAppKey = value; }
		public void setProductionAppSecret(String value) { options.productionAppSecret = value; }
		public void setUrlAllowList(String[] value) { options.urlAllowList = value; }
		public void setSite(String value) { options.site = value; }
		public void setInProduction(boolean value) { options.inProduction = value; }
		public void setAnalyticsEnabled(boolean value) { options.analyticsEnabled = value; }
		public void setProductionLogLevel(int value) { options.productionLogLevel = value; }
		public void setDevelopmentLogLevel(int value) { options.developmentLogLevel = value; }
		public void setNotificationAccentColor(int value) { options.notificationAccentColor = value; }
		public void setNotificationIcon(int value) { options.notificationIcon = value; }

		public AirshipConfigOptions build()
		{
			// This gives the builder's own object, so a setter called after build changes options
			// already built. The Airship SDK makes a new instance on each build.
			return options;
		}
	}
}
