/*
 * Pairs an advertising item with its overlay metadata, which may be null.
 */
package io.tormera.sdk

internal class AdRecord(val ad: Advertising, val metadata: AdOverlay?)
