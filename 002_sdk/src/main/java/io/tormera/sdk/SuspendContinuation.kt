@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package io.tormera.sdk

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

// ContinuationImpl and Result.value are internal to the standard library.
class SuspendContinuation(
    @JvmField val viewModel: TormeraAdViewModel,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {

    @JvmField
    var `result`: Any? = null

    @JvmField
    var `label`: Int = 0

    var `value`: Any? = null
    public override fun invokeSuspend(outcome: Result<Any?>): Any? {
        // Result.value holds either the success value or the failure wrapper.
        this.`result` = outcome.value
        // The sign bit flags a resumption, and the lower bits keep the step reached.
        this.`label` = this.`label` or Int.MIN_VALUE

        return TormeraAdViewModel.onAppStateChanged(
            viewModel,
            null as TormeraAdState?,
            this
        )
    }

}
