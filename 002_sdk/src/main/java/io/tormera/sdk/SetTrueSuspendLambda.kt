package io.tormera.sdk

// Marks the current ad as skippable.
internal class SetTrueSuspendLambda(private val holder: TormeraAdViewModel) {
    /**
     * This only ever sets the flag to true.
     */
    suspend operator fun invoke() { holder.canSkip.value = true }
}
