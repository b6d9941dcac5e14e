/*
 * Clears a shared Compose loading flag when a WebView reports a finished page, so composables
 * reading that state recompose.
 */
package io.tormera.sdk.open.ads;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.compose.runtime.MutableState;

import org.jetbrains.annotations.Nullable;

public final class PageLoadingClient extends WebViewClient {

    public final MutableState<Boolean> isLoading;

    public PageLoadingClient(MutableState<Boolean> isLoading) {
        this.isLoading = isLoading;
    }

    @Override
    public void onPageFinished(@Nullable WebView view, @Nullable String url) {
        super.onPageFinished(view, url);
        // This client only ever sets the flag to false; it never sets it to true.
        isLoading.setValue(false);
    }
}
