package io.tormera.sdk

import com.google.gson.Gson
import com.google.gson.GsonBuilder

class GsonProvider {
    /**
     * AdFlowSource values go through AdTriggerJsonAdapter in this Gson instance.
     */
    val gson: Gson =
        GsonBuilder()
            .registerTypeAdapter(AdFlowSource::class.java, AdTriggerJsonAdapter())
            .create()
}
