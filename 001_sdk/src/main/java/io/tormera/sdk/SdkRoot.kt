package io.tormera.sdk

/**
 * The names under which the files reach the one composition root, [SdkSingletons].
 */
internal typealias SdkContainer = SdkSingletons
internal typealias ServiceLocator = SdkSingletons
internal typealias ComponentProvider = SdkSingletons
internal typealias SdkComponentsProvider = SdkSingletons
