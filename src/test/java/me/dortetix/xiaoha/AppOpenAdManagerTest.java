/*
 * Robolectric tests of the app-open ad manager: expiry, showing with no ad, a second show while
 * one is on screen, and a failed show. Each test uses a fresh manager and an IndexActivity to show
 * over. Idling the main looper runs the queued load and dismissal callbacks.
 */
package me.dortetix.xiaoha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.ads.AdError;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AppOpenAdManagerTest {
    private MainApplication.AppOpenAdManager manager;
    private Activity activity;
    private final AtomicInteger dismissed = new AtomicInteger();
    /**
     * Counts dismissals, so each test can check that the caller was released exactly once.
     */
    private final MainApplication.AdDismissListener listener = dismissed::incrementAndGet;

    @Before
    public void setUp() {
        // AppOpenAdManager is an inner class, so it is built through the application instance; it
        // is a fresh manager, separate from the one the app holds.
        manager = ((MainApplication) RuntimeEnvironment.getApplication()).new AppOpenAdManager();
        activity = Robolectric.buildActivity(IndexActivity.class).setup().get();
    }

    private void loadAd() {
        manager.loadAd(activity);
        shadowOf(Looper.getMainLooper()).idle();
        // Fails early if the load did not produce an ad.
        assertNotNull(manager.ad);
    }

    @Test
    public void anAdExpiresAfterFourHours() {
        loadAd();
        // 14400000 ms is four hours. One minute short of that the ad is still available, and at
        // four hours it has expired.
        manager.loadTime = System.currentTimeMillis() - 14400000 + 60000;
        assertTrue(manager.isAdAvailable());
        manager.loadTime = System.currentTimeMillis() - 14400000;
        assertFalse(manager.isAdAvailable());
    }

    @Test
    public void withoutAnAdTheCallerIsReleasedAtOnceAndALoadStarts() {
        // With no ad loaded, showAd releases the caller at once and starts a load that completes
        // when the looper runs.
        manager.showAd(activity, listener);
        assertEquals(1, dismissed.get());
        assertTrue(manager.loading);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(manager.isAdAvailable());
    }

    @Test
    public void aShowWhileShowingIsDroppedAndTheDismissalResetsAndReloads() {
        loadAd();
        AtomicInteger second = new AtomicInteger();
        manager.showAd(activity, listener);
        // Arrives while the first ad is showing, so this listener must never fire.
        manager.showAd(activity, second::incrementAndGet);
        assertTrue(manager.showing);
        assertEquals(0, dismissed.get());
        // Delivers the first ad's dismissal, which clears showing and loads a fresh ad.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, dismissed.get());
        assertEquals(0, second.get());
        assertFalse(manager.showing);
        assertTrue(manager.isAdAvailable());
    }

    @Test
    public void aFailedShowResetsReleasesTheCallerAndReloads() {
        loadAd();
        // Marks the ad as on screen, as a real show would, so the failure callback has a state to
        // reset.
        manager.showing = true;
        new AppOpenAdCallback(activity, manager, listener).onAdFailedToShowFullScreenContent(new AdError());
        assertNull(manager.ad);
        assertFalse(manager.showing);
        assertEquals(1, dismissed.get());
        assertTrue(manager.loading);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(manager.isAdAvailable());
    }
}
