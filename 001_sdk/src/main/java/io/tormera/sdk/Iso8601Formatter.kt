package io.tormera.sdk

import android.os.Build
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale

/** The API 26+ formatter: the same UTC pattern as the fallback below. */
private val ISO8601DateTimeFormatter: DateTimeFormatter =
    DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH).withZone(ZoneOffset.UTC)

/** Formats the date as an ISO-8601 timestamp in UTC. */
fun Date.formatIso8601(): String =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        ISO8601DateTimeFormatter.format(toInstant())
    } else {
        // Below API 26 the pattern prints a literal 'Z', which is only correct because the zone is
        // set to UTC next.
        val df = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH)
        df.timeZone = java.util.TimeZone.getTimeZone("UTC")
        df.format(this)
    }
