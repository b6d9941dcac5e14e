/*
 * Returns the device advertising ID as the key, or an empty string when it is null or the lookup
 * throws.
 */
package io.tormera.sdk

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient

class AdvertisingIdProvider(
    val context: Context,
) : KeyProvider {

    override fun getKey(): String = try {
        AdvertisingIdClient.getAdvertisingIdInfo(context).id.orEmpty()
    } catch (e: Exception) {
        ""
    }
}
