package io.tormera.sdk

import com.google.gson.Gson
import com.google.gson.GsonBuilder

class GsonProvider {
    /**
     * AdFlowSource values go through AdTriggerJsonAdapter in this Gson instance.
     */
    @JvmField
    val gson: Gson =
        GsonBuilder()
            .registerTypeAdapter(AdFlowSource::class.java, AdTriggerJsonAdapter())
            .create()

    companion object {
        /** One shared instance for the callers that need no converter object of their own. */
        @JvmField
        val GSON: Gson = GsonProvider().gson
    }
}
