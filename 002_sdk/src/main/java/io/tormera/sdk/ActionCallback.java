package io.tormera.sdk;

public interface ActionCallback {
    /**
     * Takes no arguments, so success and failure look the same here.
     */
    void onFinished();
}
