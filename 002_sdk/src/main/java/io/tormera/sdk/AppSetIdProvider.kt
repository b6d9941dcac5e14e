/*
 * Requests the App Set ID asynchronously at construction; id stays null until the lookup succeeds,
 * and only a developer-scoped ID is stored.
 */
package io.tormera.sdk

import android.content.Context
import com.google.android.gms.appset.AppSet
import com.google.android.gms.appset.AppSetIdInfo

internal class AppSetIdProvider(context: Context) {

    var id: String? = null

    init {
        val client = AppSet.getClient(context)
        client.appSetIdInfo.addOnSuccessListener { info ->
            if(info.scope == AppSetIdInfo.SCOPE_DEVELOPER) {
                id = info.id
            }
        }
    }
}
