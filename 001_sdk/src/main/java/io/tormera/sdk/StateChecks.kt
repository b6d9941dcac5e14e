/*
 * Ready to show requires a non-zero loadCount, a ConsentId consent and a LoadedState result.
 */
package io.tormera.sdk

internal fun AdData.isReadyToShow(): Boolean =
    loadCount != 0 && consent is AdData.ConsentState.ConsentId && result is AdLoadState.LoadedState
