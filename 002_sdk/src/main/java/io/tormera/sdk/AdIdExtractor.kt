/*
 * Maps a Reward to its id, used as a joinToString transform.
 */
package io.tormera.sdk

internal val AdIdExtractor: (Reward) -> CharSequence = { it.id }
