/*
 * Converts a Date to an ISO 8601 UTC string, picking the formatter by API level.
 */
package io.tormera.sdk

import android.os.Build
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Formats a [Date] in ISO 8601 UTC. */
internal fun Date.formatIso8601(): String {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        ISO8601DateTimeFormatter.format(this.toInstant())
    } else {
        // Built on every call so no SimpleDateFormat instance is shared between threads; the
        // output has seconds precision.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        sdf.format(this)
    }
}
