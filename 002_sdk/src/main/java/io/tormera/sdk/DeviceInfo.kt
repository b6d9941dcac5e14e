/*
 * Collects device attributes as a string-keyed map for reporting. Hardware, OS and capacity values
 * are computed on the first call and kept for the rest of the process. Orientation, usable screen
 * size, free storage and timezone offset are measured again on every call and merged on top.
 * Screen size comes from window metrics minus system-bar insets on API 30 and up, and from the
 * default display below that.
 */
package io.tormera.sdk

import android.app.ActivityManager
import android.content.Context
import android.content.res.Configuration
import android.graphics.Insets
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.util.DisplayMetrics
import android.view.WindowManager
import androidx.core.view.WindowInsetsCompat
import java.util.Locale
import java.util.TimeZone

@Suppress("PrivatePropertyName")
object DeviceInfo {

    val manufacturer: String = Build.MANUFACTURER
    val model: String = Build.MODEL

    /**
     * Returns width and height in pixels; for example, bounds of 1080 by 2400 with insets of 63
     * top and 126 bottom give 1080 by 2211.
     */
    fun getScreenSize(context: Context): Pair<Int, Int> {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val metrics = DisplayMetrics()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowMetrics = wm.currentWindowMetrics
            val insets: Insets = windowMetrics.windowInsets
                .getInsetsIgnoringVisibility(WindowInsetsCompat.Type.systemBars())

            metrics.widthPixels = windowMetrics.bounds.width() - (insets.left + insets.right)
            metrics.heightPixels = windowMetrics.bounds.height() - (insets.top + insets.bottom)
        } else {
            @Suppress("DEPRECATION")
            wm.defaultDisplay.getMetrics(metrics)
        }

        return Pair(metrics.widthPixels, metrics.heightPixels)
    }

    /**
     * Null until the first getDeviceInfo call; once set, the static values, including language and
     * the device_type string, are never recomputed.
     */
    private var cachedDeviceInfo: Map<String, String>? = null
    fun getDeviceInfo(context: Context): Map<String, String> {
        val staticInfo = (cachedDeviceInfo ?: run {
            // SOC fields exist only from API 31, so older devices report "unknown".
            val soc_manufacturer = if (Build.VERSION.SDK_INT >= 31) Build.SOC_MANUFACTURER else "unknown"
            val soc_model = if (Build.VERSION.SDK_INT >= 31) Build.SOC_MODEL else "unknown"
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memoryInfo = ActivityManager.MemoryInfo()
            am.getMemoryInfo(memoryInfo)
            // Total storage is the block size times the block count of the data partition; for
            // example, 4096 times 1,000,000 gives 4096000000 bytes.
            val statFs = StatFs(Environment.getDataDirectory().path)
            val totalBlocks = statFs.blockCountLong
            mapOf(
                "platform" to "android",
                "device_make" to manufacturer,
                "device_model" to model,
                "os_name" to "android",
                "os_version" to Build.VERSION.RELEASE.toString(),
                "device_type" to context.resources.getString(R.string.device_type),
                "device_language" to Locale.getDefault().language,
                "device_soc_manufacturer" to soc_manufacturer,
                "device_soc_model" to soc_model,
                "device_hardware" to Build.HARDWARE,
                "device_abis" to Build.SUPPORTED_ABIS.joinToString(","),
                "device_cpu_cores" to Runtime.getRuntime().availableProcessors().toString(),
                "ram_total" to memoryInfo.totalMem.toString(),
                "storage_total" to (statFs.blockSizeLong * totalBlocks).toString(),
                "screen_density_dpi" to context.resources.displayMetrics.densityDpi.toString(),
            )
        }).also { cachedDeviceInfo = it }

        val (width, height) = getScreenSize(context)
        // A new StatFs is read here so available space reflects the current moment rather than the
        // cached snapshot.
        val statFs = StatFs(Environment.getDataDirectory().path)
        val blockSize = statFs.blockSizeLong
        // The timezone offset is in seconds and includes daylight saving; for example, UTC+5:30
        // gives 19800000 ms, reported as 19800.
        val dynamicInfo = mapOf(
            "device_orientation" to (if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) "landscape" else "portrait"),
            "screen_width" to width.toString(),
            "screen_height" to height.toString(),
            "available_space" to (blockSize * statFs.availableBlocksLong).toString(),
            "timezone_offset" to (TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000).toString()
        )

        // On duplicate keys the dynamic map wins; at present the two key sets do not overlap.
        return staticInfo + dynamicInfo
    }

}
