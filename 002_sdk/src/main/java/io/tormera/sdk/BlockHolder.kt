package io.tormera.sdk

/**
 * Simple holder for a replaceable block.
 */
class BlockHolder(var block: () -> Unit)
