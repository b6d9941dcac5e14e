package io.tormera.sdk

import android.os.Build
import java.util.Date
import java.util.Locale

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
