/*
 * Turns a shared Compose boolean state false each time the WebView reports that a page has
 * finished loading.
 */
package io.tormera.sdk.open.ads;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.compose.runtime.MutableState;

import org.jetbrains.annotations.Nullable;

public final class PageLoadingWebViewClient extends WebViewClient {
    /**
     * Supplied by the constructor's caller; this client only ever writes false to it.
     */
    public final MutableState<Boolean> loading;

    public PageLoadingWebViewClient(MutableState<Boolean> loading) {
        this.loading = loading;
    }

    @Override
    public void onPageFinished(@Nullable WebView view, @Nullable String url) {
        super.onPageFinished(view, url);
        // Page is done loading, so clear the loading flag
        loading.setValue(Boolean.FALSE);
    }
}
