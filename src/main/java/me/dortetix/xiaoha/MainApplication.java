/*
 * Sets up process-wide state at launch and shows app open ads. onCreate initializes MMKV, copies
 * the geo data assets, sets app config values, registers a connection receiver and the activity
 * callbacks, then creates the shared ad manager and observes the process lifecycle. Activity
 * starts record the current activity, and each move of the process to the foreground asks the
 * manager to show an ad over it; the splash screen reaches the same manager through
 * showAdIfAvailable.
 */
package me.dortetix.xiaoha;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.tencent.mmkv.MMKV;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import common.AppConfig;
import common.FileUtils;
import helper.AdConfig;
import receiver.V2RayConnectionReceiver;

public class MainApplication extends Application implements Application.ActivityLifecycleCallbacks, DefaultLifecycleObserver {
    private static final String TAG = "MyApplication";
    /**
     * One static manager serves both the foreground hook and showAdIfAvailable, so its loading and
     * showing flags guard both paths.
     */
    private static AppOpenAdManager appOpenAdManager;
    private Activity currentActivity;

    public interface AdDismissListener {
        void onAdDismissed();
    }

    /**
     * Holds at most one loaded ad: loading blocks a second concurrent load, showing blocks a
     * second show, and loadTime stamps when the ad arrived for the expiry check.
     */
    public final class AppOpenAdManager {
        public AppOpenAd ad = null;
        public boolean loading = false;
        public boolean showing = false;
        public long loadTime = 0;

        public AppOpenAdManager() {
        }

        // A loaded ad is usable for four hours
        public boolean isAdAvailable() {
            // 14400000 ms is 4 × 60 × 60 × 1000; an older ad, or no ad, counts as unavailable.
            return this.ad != null && new Date().getTime() - this.loadTime < 14400000;
        }

        public void loadAd(Context context) {
            if (this.loading || isAdAvailable()) {
                return;
            }
            // The flag is set before the asynchronous load and cleared in both callbacks, so a
            // failed load lets the next call retry.
            this.loading = true;
            AppOpenAd.load(context, AdConfig.appOpenAdUnitId, new AdRequest.Builder().build(), new AppOpenAd.AppOpenAdLoadCallback() {
                @Override
                public final void onAdFailedToLoad(LoadAdError loadAdError) {
                    AppOpenAdManager.this.loading = false;
                }

                @Override
                public final void onAdLoaded(AppOpenAd appOpenAd) {
                    AppOpenAdManager.this.ad = appOpenAd;
                    AppOpenAdManager.this.loading = false;
                    AppOpenAdManager.this.loadTime = new Date().getTime();
                }
            });
        }

        /**
         * A call made while an ad is showing is ignored. Without a usable ad the listener runs at
         * once, so callers never wait on a load, and a load starts for next time.
         */
        public void showAd(final Activity activity, final AdDismissListener adDismissListener) {
            if (this.showing) {
                return;
            }
            if (!isAdAvailable()) {
                adDismissListener.onAdDismissed();
                loadAd(activity);
                return;
            }
            // The callback is attached before show so that dismissal or failure clears the ad,
            // resets showing and triggers a reload.
            this.ad.setFullScreenContentCallback(new AppOpenAdCallback(activity, this, adDismissListener));
            this.showing = true;
            this.ad.show(activity);
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        // Starts that happen while an ad is on screen are not recorded, so currentActivity stays
        // the activity the ad covered.
        if (appOpenAdManager.showing) {
            return;
        }
        this.currentActivity = activity;
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public final void onCreate(LifecycleOwner lifecycleOwner) {
        DefaultLifecycleObserver.super.onCreate(lifecycleOwner);
    }

    @Override
    public final void onDestroy(LifecycleOwner lifecycleOwner) {
        DefaultLifecycleObserver.super.onDestroy(lifecycleOwner);
    }

    @Override
    public final void onPause(LifecycleOwner lifecycleOwner) {
        DefaultLifecycleObserver.super.onPause(lifecycleOwner);
    }

    @Override
    public final void onResume(LifecycleOwner lifecycleOwner) {
        DefaultLifecycleObserver.super.onResume(lifecycleOwner);
    }

    @Override
    public void onStart(@NonNull LifecycleOwner lifecycleOwner) {
        DefaultLifecycleObserver.super.onStart(lifecycleOwner);
        // Runs each time the whole process comes to the foreground; if the splash is already
        // showing an ad, the showing flag makes this call do nothing.
        appOpenAdManager.showAd(this.currentActivity, new ForegroundAdListener());
    }

    @Override
    public final void onStop(LifecycleOwner lifecycleOwner) {
        DefaultLifecycleObserver.super.onStop(lifecycleOwner);
    }

    public void showAdIfAvailable(@NonNull Activity activity, @NonNull AdDismissListener adDismissListener) {
        appOpenAdManager.showAd(activity, adDismissListener);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MMKV.initialize(this);
        MMKV.defaultMMKV();
        String assetDir = FileUtils.getAssetDir(this);
        // Copy the bundled geo data files out of the assets
        try {
            // contains tests substrings of the comma-separated text, so any asset whose name
            // occurs within it is copied. Each copy overwrites the file in the asset directory,
            // and any exception ends the copying, is logged, and startup continues.
            for (String name : getAssets().list("")) {
                if ("geosite.dat,geoip.dat".contains(name)) {
                    File file = new File(assetDir, name);
                    try (InputStream input = getAssets().open(name);
                         OutputStream output = new FileOutputStream(file)) {
                        byte[] buffer = new byte[1024];
                        while (true) {
                            int read = input.read(buffer);
                            if (read <= 0) {
                                break;
                            }
                            output.write(buffer, 0, read);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("Utilities", "copyAssets failed=>", e);
        }
        AppConfig.iconRes = R.raw.icon_round;
        AppConfig.appName = "xiaoha";
        registerReceiver(new V2RayConnectionReceiver(), new IntentFilter("V2RAY_CONNECTION_INFO"));
        registerActivityLifecycleCallbacks(this);
        if (Build.VERSION.SDK_INT >= 28) {
            // Gives this process its own WebView data directory, which Android requires when
            // several processes of one app use WebView; the call exists only from API 28.
            WebView.setDataDirectorySuffix(Application.getProcessName());
        }
        // Made first, as the activity callbacks registered above use it even when the ad setup fails.
        appOpenAdManager = new AppOpenAdManager();
        // If initialization throws, the lifecycle observer is not added, so no foreground ads
        // appear, while showAdIfAvailable still calls back through the manager created above.
        try {
            MobileAds.initialize(this, new InitCompleteListener());
            ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        } catch (Exception e) {
            Log.e(TAG, "ad setup failed=>", e);
        }
    }
}
