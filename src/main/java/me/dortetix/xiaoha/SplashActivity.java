/*
 * Shows a three-second countdown with the app version, then offers an app open ad through
 * MainApplication and opens IndexActivity once the ad is dismissed, unavailable or fails to show.
 */
package me.dortetix.xiaoha;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import helper.AppUtils;

public class SplashActivity extends AppCompatActivity {
    private static final long COUNTER_TIME = 3;
    private static final String LOG_TAG = "SplashActivity";
    private TextView counterTextView;
    private long secondsRemaining;
    private CountDownTimer countDownTimer;

    private void createTimer(long time) {
        TextView textView = findViewById(R.id.counter_tv);
        // time is in seconds; the timer runs for time × 1000 ms and ticks every 1000 ms, updating
        // the counter text each tick.
        this.countDownTimer = new CountDownTimer(time * 1000, 1000L) {
            public void onFinish() {
                secondsRemaining = 0L;
                String text = "v" + AppUtils.getVersionName(getApplicationContext()) + " " + getString(R.string.official_yellow_tip);
                textView.setText(text);
                try {
                    Application application = getApplication();
                    // With MainApplication, the main screen opens only from the ad listener, which
                    // the manager calls at once when no ad is ready; the return stops it from also
                    // opening here.
                    if (application instanceof MainApplication) {
                        ((MainApplication) application).showAdIfAvailable(SplashActivity.this, new MainApplication.AdDismissListener() {
                            @Override
                            public final void onAdDismissed() {
                                startMainActivity();
                            }
                        });
                        return;
                    }
                    startMainActivity();
                } catch (Exception unused) {
                    // An exception during the ad hand-off still leads to the main screen.
                    startMainActivity();
                }
            }

            public void onTick(long millisUntilFinished) {
                // Adding 1 rounds the remaining time up to whole seconds: 2999 ms left gives 2 + 1
                // = 3.
                secondsRemaining = (millisUntilFinished / 1000) + 1;
                textView.setText("v" + AppUtils.getVersionName(getApplicationContext()) + " " + getString(R.string.official_sitename) + secondsRemaining);
            }
        }.start();
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_splash);
        this.counterTextView = findViewById(R.id.counter_tv);
        createTimer(COUNTER_TIME);
    }

    @Override
    protected void onDestroy() {
        // A splash closed before the countdown ends opens neither the ad nor the main screen.
        this.countDownTimer.cancel();
        super.onDestroy();
    }

    /**
     * finish removes the splash, so pressing back on the main screen does not return to it.
     */
    public void startMainActivity() {
        startActivity(new Intent(this, IndexActivity.class));
        finish();
    }
}
