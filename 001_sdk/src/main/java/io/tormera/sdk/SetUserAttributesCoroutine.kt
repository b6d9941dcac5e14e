/*
 * Merges caller-supplied user attributes into the stored attribute map, persists it, then notifies
 * attribute observers.
 */
package io.tormera.sdk

import android.content.Context

internal class SetUserAttributesCoroutine(
    private val context: Context,
    private val userAttributes: Map<String, Any?>
) {
    suspend operator fun invoke() {
        val context = context.applicationContext
        val provider = SdkSingletons.provider
        val userAttributesRepository = provider.userAttributesStore(context)
        // The copy, merge and save all happen under the repository lock. putAll overwrites
        // existing keys and leaves keys missing from the input untouched. Observers are notified
        // only after the lock is released.
        synchronized(userAttributesRepository.lock) {
            val attributes = userAttributesRepository.data.userAttributes
            val attributesMapped = userAttributes.mapValues { (_, value) ->
                AttributeValueMapper.deepCopy(value)
            }
            attributes.putAll(attributesMapped)
            userAttributesRepository.storage.setUserContext(userAttributesRepository.data)
        }
        SdkSingletons.provider.attributeEvents().notifyObservers(Unit)
    }
}
