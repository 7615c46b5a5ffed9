/*
 * Receives the MobileAds.initialize result from MainApplication and ignores it, so startup never
 * waits on the initialization status.
 */
package me.dortetix.xiaoha;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class InitCompleteListener implements OnInitializationCompleteListener {
    @Override
    public final void onInitializationComplete(InitializationStatus initializationStatus) {
    }
}
