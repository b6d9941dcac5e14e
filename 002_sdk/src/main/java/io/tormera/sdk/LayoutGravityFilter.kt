/*
 * Predicate that is true only when every bit of the given gravity is also set in the params'
 * gravity.
 */
package io.tormera.sdk

import android.widget.FrameLayout

class LayoutGravityFilter(private val layoutParams: FrameLayout.LayoutParams) : (Int) -> Boolean {

    override fun invoke(gravity: Int): Boolean {
        return (this.layoutParams.gravity and gravity) == gravity
    }
}
