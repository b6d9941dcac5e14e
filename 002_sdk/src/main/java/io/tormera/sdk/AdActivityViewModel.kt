package io.tormera.sdk

/** The ad activity's view model, as the ad screen names it. */
internal typealias AdActivityViewModel = TormeraAdViewModel
