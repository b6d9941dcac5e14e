/*
 * Supplies the same fixed string each time it is invoked.
 */
package io.tormera.sdk

class StringProvider(private val value: String) : kotlin.jvm.functions.Function0<String> {
    override fun invoke() = value
}
