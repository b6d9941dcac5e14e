package io.tormera.sdk

/**
 * A shown ad as the game sees it: the id that its callbacks and events carry.
 */
interface TormeraAd {
    val objectId: String
}
