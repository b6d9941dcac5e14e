package io.tormera.sdk

import android.annotation.SuppressLint
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The formatter of the stored event timestamps (UTC, "yyyy-MM-dd'T'HH:mm:ss'Z'", as written by
 * Date.formatIso8601()).
 */
@SuppressLint("NewApi")
internal object DateFormats {
    val isoFormatter: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH).withZone(ZoneOffset.UTC)
}
