// Stand-in for the Airship SDK (not served), only what AnalyticsUrbanAirship calls; state in memory.
package com.urbanairship.push;

/** Only a parameter type of NotificationListener here. */
public class NotificationActionButtonInfo
{
}
