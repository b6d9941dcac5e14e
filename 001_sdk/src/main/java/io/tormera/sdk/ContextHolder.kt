/*
 * Wraps an Android Context in its own type for passing around.
 */
package io.tormera.sdk

import android.content.Context

internal class ContextHolder(val context: Context)
