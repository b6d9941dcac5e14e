/*
 * Describes where an ad flow came from, as a flat string map, in three variants. The automatic
 * variant always pairs "automatic" with trigger type "override". The manual variant records
 * "manual" plus the called product id when there is one. The trigger variant also reports
 * "automatic", adding its trigger type only when it is set.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

sealed class AdFlowSource {
    abstract fun toMap(): Map<String, String>

    object AutomaticAdFlowSource : AdFlowSource() {
        const val AD_FLOW_SOURCE = "ad_flow_source"
        override fun toMap(): Map<String, String> {
            return mapOf(
                AD_FLOW_SOURCE to "automatic",
                "ad_trigger_type" to "override"
            )
        }
    }

    class ManualAdFlowSource(@SerializedName("productId") val productId: String?) : AdFlowSource() {
        companion object {
            const val AD_FLOW_SOURCE = "ad_flow_source"
        }

        override fun toMap(): Map<String, String> {
            val map = mutableMapOf(AD_FLOW_SOURCE to "manual")
            // A null productId leaves the key out, so the map never holds a null value.
            productId?.let {
                map["called_product_id"] = it
            }
            return map
        }
    }

    /**
     * With no trigger type, TriggerAdFlowSource().toMap() gives just {ad_flow_source=automatic}.
     */
    class TriggerAdFlowSource(@SerializedName("ad_trigger_type") val triggerType: String? = null) : AdFlowSource() {
        companion object {
            const val AD_FLOW_SOURCE = "ad_flow_source"
        }

        override fun toMap(): Map<String, String> {
            val map = mutableMapOf(AD_FLOW_SOURCE to "automatic")
            triggerType?.let {
                map["ad_trigger_type"] = it
            }
            return map
        }
    }
}
