/*
 * Receives one result per request: the body text or the error.
 */
package me.dortetix.xiaoha.net.callback;

import okhttp3.Call;

/**
 * Result of an ApiClient request, delivered on the main thread.
 */
public interface HttpCallback {
    void onSuccess(String resp);

    void onFailure(Call call, Exception e);
}
