package com.altero.pugpigbolt.util

import java.util.regex.Matcher

// Regex steps that report failure instead of throwing.

fun Matcher.findSafely(): Boolean =
    try {
        find()
    } catch (e: Exception) {
        false
    }

fun Matcher.groupSafely(i: Int): String? =
    try {
        group(i)
    } catch (e: Exception) {
        null
    }
