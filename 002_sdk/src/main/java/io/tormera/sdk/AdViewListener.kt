/*
 * Reports shown impressions and show failures; a failure may carry null ad info.
 */
package io.tormera.sdk

interface AdViewListener {
    fun onShowImpression(adInfo: TormeraAdInfo)
    fun onShowFailed(adInfo: TormeraAdInfo?, error: ShowError)
}
