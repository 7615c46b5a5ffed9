/*
 * Receives the full-screen events of an app open ad shown by AppOpenAdManager; dismissal and a
 * failure to show are handled the same way, and the shown event does nothing.
 */
package me.dortetix.xiaoha;

import android.app.Activity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

public final class AppOpenAdCallback extends FullScreenContentCallback {
    public final MainApplication.AppOpenAdManager manager;
    public final MainApplication.AdDismissListener listener;
    public final Activity activity;

    public AppOpenAdCallback(Activity activity, MainApplication.AppOpenAdManager appOpenAdManager, MainApplication.AdDismissListener adDismissListener) {
        this.manager = appOpenAdManager;
        this.listener = adDismissListener;
        this.activity = activity;
    }

    @Override
    public final void onAdDismissedFullScreenContent() {
        // The ad is cleared before loadAd because loadAd returns early while isAdAvailable still
        // sees an ad. Resetting showing lets the next showAd proceed, and the listener lets the
        // caller move on.
        this.manager.ad = null;
        this.manager.showing = false;
        this.listener.onAdDismissed();
        this.manager.loadAd(this.activity);
    }

    @Override
    public final void onAdFailedToShowFullScreenContent(AdError adError) {
        this.manager.ad = null;
        this.manager.showing = false;
        this.listener.onAdDismissed();
        this.manager.loadAd(this.activity);
    }

    @Override
    public final void onAdShowedFullScreenContent() {
    }
}
