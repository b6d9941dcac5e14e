package io.tormera.sdk

/** The gesture that triggered an ad action; callers name it ActionEvent, MonetizationAction or ClickEvent. */
typealias ActionEvent = GestureType
typealias MonetizationAction = GestureType
typealias ClickEvent = GestureType

/** The ad screen's state (PLAYBACK, ENDSCREEN) under the names its screens use. */
typealias LayoutMode = LoadState
typealias AdScreen = LoadState
typealias ScreenState = LoadState
