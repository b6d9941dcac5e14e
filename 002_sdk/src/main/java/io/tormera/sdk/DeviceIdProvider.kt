package io.tormera.sdk

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings

/**
 * Class that provide device's Android ID.
 * @property context context instance
 * @constructor sets [context] property of class
 */
class DeviceIdProvider(val context: Context) {

    /**
     * Android ID of the device, read from [Settings.Secure.ANDROID_ID].
     */
    @get:SuppressLint("HardwareIds")
    val androidId: String
        get() = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
}
