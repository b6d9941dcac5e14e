/*
 * On each non-null manifest, launches flush(owner) in a new scope on the owner's IO dispatcher.
 */
package io.tormera.sdk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RefreshTrigger(
    private val owner: BillingManager,
) : (Manifest?) -> Unit {
    override fun invoke(it: Manifest?) {
        if (it != null) CoroutineScope(owner.ioDispatcher).launch { flush(owner) }
    }
}
