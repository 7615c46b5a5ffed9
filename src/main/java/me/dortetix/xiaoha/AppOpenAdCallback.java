package me.dortetix.xiaoha;

import android.app.Activity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

/**
 * Resets the manager after each full-screen ad and releases the waiting caller.
 */
public final class AppOpenAdCallback extends FullScreenContentCallback {
    public final MainApplication.AppOpenAdManager val$manager;
    public final MainApplication.AdDismissListener val$listener;
    public final Activity val$activity;

    public AppOpenAdCallback(Activity activity, MainApplication.AppOpenAdManager appOpenAdManager, MainApplication.AdDismissListener adDismissListener) {
        this.val$manager = appOpenAdManager;
        this.val$listener = adDismissListener;
        this.val$activity = activity;
    }

    @Override
    public final void onAdDismissedFullScreenContent() {
        MainApplication.AppOpenAdManager appOpenAdManager = this.val$manager;
        // An app-open ad is single use, so it is dropped and a new one is preloaded.
        appOpenAdManager.ad = null;
        appOpenAdManager.showing = false;
        // The listener runs only after showing is cleared, so it may start another show.
        this.val$listener.onAdDismissed();
        appOpenAdManager.loadAd(this.val$activity);
    }

    @Override
    public final void onAdFailedToShowFullScreenContent(AdError adError) {
        // A failed show is handled like a dismissal so the caller is never left waiting.
        MainApplication.AppOpenAdManager appOpenAdManager = this.val$manager;
        appOpenAdManager.ad = null;
        appOpenAdManager.showing = false;
        this.val$listener.onAdDismissed();
        appOpenAdManager.loadAd(this.val$activity);
    }

    @Override
    public final void onAdShowedFullScreenContent() {
    }
}
