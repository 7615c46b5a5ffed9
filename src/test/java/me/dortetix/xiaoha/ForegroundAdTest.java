/*
 * Checks the ad shown when the app comes back to the foreground. After the first foreground loads
 * an ad, stopping and restarting IndexActivity shows the ad over it. An activity started under the
 * ad does not replace the tracked current activity.
 */
package me.dortetix.xiaoha;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ForegroundAdTest {
    /**
     * Reads MainApplication's currentActivity instance field by reflection from the test
     * application.
     */
    private static Activity currentActivity() throws Exception {
        Field field = MainApplication.class.getDeclaredField("currentActivity");
        field.setAccessible(true);
        return (Activity) field.get(RuntimeEnvironment.getApplication());
    }

    @Test
    public void backInTheForegroundTheAdShowsOverTheCurrentActivity() throws Exception {
        // Without this provider, ProcessLifecycleOwner sends no process foreground events, so no
        // ad would load or show.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        ActivityController<IndexActivity> index = Robolectric.buildActivity(IndexActivity.class).setup();
        // The first foreground finds no ad and loads one.
        shadowOf(Looper.getMainLooper()).idle();
        MainApplication.AppOpenAdManager manager = AppStartTest.appOpenAdManager();
        assertTrue(manager.isAdAvailable());

        index.pause().stop();
        // ProcessLifecycleOwner reports the move to the background only after a short delay, which
        // one second of fake time covers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        index.start();
        assertTrue(manager.showing);
        assertSame(index.get(), currentActivity());
        // An activity started while the ad shows does not replace the one under the ad.
        Robolectric.buildActivity(IndexActivity.class).create().start();
        assertSame(index.get(), currentActivity());

        // Delivers the dismissal, which clears showing.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(manager.showing);
    }
}
