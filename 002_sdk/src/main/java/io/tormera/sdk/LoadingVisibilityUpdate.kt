/*
 * With visible true, the bar shows and the text hides but keeps its space; otherwise the text
 * shows and the bar leaves layout.
 */
package io.tormera.sdk

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

internal class LoadingVisibilityUpdate(
    private val textView: TextView,
    private val visible: Boolean,
    private val progressBar: ProgressBar,
) {
    fun update() {
        textView.visibility = if (visible) View.INVISIBLE else View.VISIBLE
        progressBar.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
