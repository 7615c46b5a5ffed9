/*
 * Tests the cold start. The application has already copied the geo data assets into the asset
 * folder and registered the V2Ray receiver. SplashActivity then counts down 3, 2, 1 and shows the
 * app-open ad loaded at the first foreground. Only after that ad is dismissed does it open
 * IndexActivity and finish. A second test checks that a splash destroyed mid-countdown starts
 * nothing.
 */
package me.dortetix.xiaoha;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;

import common.FileUtils;
import receiver.V2RayConnectionReceiver;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Reads MainApplication's static appOpenAdManager field by reflection; get(null) works because
     * the field is static. ForegroundAdTest reuses this helper.
     */
    static MainApplication.AppOpenAdManager appOpenAdManager() throws Exception {
        java.lang.reflect.Field field = MainApplication.class.getDeclaredField("appOpenAdManager");
        field.setAccessible(true);
        return (MainApplication.AppOpenAdManager) field.get(null);
    }

    @Test
    public void launchCountsDownShowsTheAdThenOpensTheMainScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (String name : new String[]{"geosite.dat", "geoip.dat"}) {
            try (InputStream asset = app.getAssets().open(name)) {
                // Compares each bundled asset byte for byte with its copy under
                // FileUtils.getAssetDir, so a partial or stale copy fails.
                assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(new File(FileUtils.getAssetDir(app), name).toPath()));
            }
        }
        boolean registered = false;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            // The |= keeps any match found during the loop, so the order of registered receivers
            // does not matter.
            registered |= wrapper.broadcastReceiver instanceof V2RayConnectionReceiver && wrapper.intentFilter.hasAction("V2RAY_CONNECTION_INFO");
        }
        assertTrue(registered);

        // As on a device, the manifest's provider is created before the first activity.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TextView counter = splash.findViewById(R.id.counter_tv);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        looper.idle();
        // The first idle runs the initial tick, so the count starts at 3; each further second of
        // fake time lowers it by one.
        assertEquals("v1.0 Starting in 3", counter.getText().toString());
        looper.idleFor(Duration.ofSeconds(1));
        assertEquals("v1.0 Starting in 2", counter.getText().toString());
        looper.idleFor(Duration.ofSeconds(1));
        assertEquals("v1.0 Starting in 1", counter.getText().toString());
        // The ad loaded at the first foreground is shown when the countdown ends.
        assertTrue(appOpenAdManager().isAdAvailable());
        // runOneTask runs only the next queued tick, the one that ends the countdown. The state
        // between the ad showing and its dismissal is checked before idle drains the rest.
        looper.runOneTask();
        assertEquals("v1.0 Choose the line closest to you", counter.getText().toString());
        assertTrue(appOpenAdManager().showing);
        // No activity may start while the ad is on screen.
        assertNull(shadowOf(app).getNextStartedActivity());
        // Once the ad is dismissed, the main screen opens and the splash is gone.
        looper.idle();
        assertFalse(appOpenAdManager().showing);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(IndexActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aSplashClosedBeforeTheCountdownEndsOpensNothing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        // Destroys the splash right after setup. Idling five seconds, past the whole countdown,
        // shows that no leftover tick starts the main screen.
        Robolectric.buildActivity(SplashActivity.class).setup().pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
