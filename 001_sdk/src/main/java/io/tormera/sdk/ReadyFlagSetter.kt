package io.tormera.sdk

/** Enables the end screen of the [AdViewModel]. */
internal class ReadyFlagSetter(
    private val owner: AdViewModel,
) {
    /**
     * Only ever sets the flag to true; nothing here clears it.
     */
    suspend operator fun invoke() {
        owner.isEndscreenEnabled.value = true
    }
}
