package io.tormera.sdk

/**
 * Response model for unclaimed and claimed rewards
 * @property claimed List of IDs whose rewards were claimed
 * @property unclaimed List of IDs whose rewards were not claimed
 */
data class Rewards (
    val claimed: List<String>,
    val unclaimed: List<String>
)
