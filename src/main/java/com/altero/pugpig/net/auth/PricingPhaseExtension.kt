package com.altero.pugpig.net.auth

import com.android.billingclient.api.ProductDetails

// Plain English for a Play pricing phase's ISO-8601 billing period: "P1M" has cycle "month" and
// (one cycle) duration "1 month"; "P3M" has cycle "3 months"; "P1W" billed 4 times lasts "4 weeks".

private val periodPattern = Regex("^P(?:(\\d+)Y)?(?:(\\d+)M)?(?:(\\d+)W)?(?:(\\d+)D)?$")
/**
 * In the order of the pattern's groups 1 to 4.
 */
private val periodUnits = listOf("year", "month", "week", "day")

/** The first non-zero part of the period as (count, unit), e.g. "P3M" → (3, "month"); null if unreadable. */
private fun period(billingPeriod: String): Pair<Int, String>? {
    val match = periodPattern.find(billingPeriod) ?: return null
    for (i in periodUnits.indices) {
        // An absent part is empty text, read as 0. "P1Y6M" gives (1, "year"); "P0D" gives null.
        val count = match.groupValues[i + 1].toIntOrNull() ?: 0
        if (count > 0) return Pair(count, periodUnits[i])
    }
    return null
}

private fun phrase(count: Int, unit: String) = if (count == 1) "1 $unit" else "$count ${unit}s"

/** How often the phase bills: "month" for P1M, "3 months" for P3M; an unreadable period as given. */
val ProductDetails.PricingPhase.cycle: String
    get() {
        val (count, unit) = period(billingPeriod) ?: return billingPeriod
        return if (count == 1) unit else phrase(count, unit)
    }

/** How long the phase lasts, its period times its billing cycles (at least one): "1 week", "3 months". */
val ProductDetails.PricingPhase.duration: String
    get() {
        val (count, unit) = period(billingPeriod) ?: return billingPeriod
        // Example: P1W with 4 billing cycles gives "4 weeks". A cycle count of 0 is taken as one,
        // so P1M gives "1 month".
        return phrase(count * maxOf(billingCycleCount, 1), unit)
    }
