/*
 * Runs the app the way a device launches it. The loop advances fake time in 100 ms steps and
 * switches to each activity that gets started. It ends only when the current activity's class
 * differs from the launcher's, so the launcher must eventually start another activity.
 */
package me.dortetix.xiaoha;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * The start, under Robolectric as the host: MainApplication from the manifest, its content
 * providers created as a device does, then the LAUNCHER activity; the main looper runs through the
 * countdown and the ad, and each screen's text is printed. Not part of the test run:
 * mvn -B test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        // Sends Robolectric's log output to stdout, so the app's Log calls appear between the
        // printed screens.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        PackageManager packageManager = app.getPackageManager();
        // GET_PROVIDERS fills the providers array; each provider class is loaded by name and
        // attached under its declared authority.
        for (ProviderInfo provider : packageManager.getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.setupContentProvider((Class<ContentProvider>) Class.forName(provider.name), provider.authority);
        }
        // The launch intent carries the launcher activity's component, which start turns back into
        // a class.
        Intent intent = packageManager.getLaunchIntentForPackage(app.getPackageName());
        Activity activity = start(intent);
        Class<?> launcher = activity.getClass();
        String shown = print(activity, "");
        while (activity.getClass() == launcher) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            shown = print(activity, shown);
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                activity = start(next);
                shown = print(activity, shown);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws ClassNotFoundException {
        // setup runs create, start, resume and visible, so the returned activity is on screen with
        // its views attached.
        return Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
    }

    private static String print(Activity activity, String shown) {
        // Passing back the last text suppresses repeats, so only changes are printed.
        String text = activity.getClass().getSimpleName() + ": " + screenText(activity.getWindow().getDecorView());
        if (!text.equals(shown)) {
            System.out.println(text);
        }
        return text;
    }

    private static String screenText(View view) {
        // An invisible or gone view adds nothing, and neither do its children.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            // A TextView is treated as a leaf. Buttons extend TextView, so their labels are
            // included, and brackets keep neighbours apart: texts A and B print as [A][B].
            return "[" + ((TextView) view).getText() + "]";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(screenText(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }
}
