/*
 * Implements the ad dismissal callback with an empty body, so a dismissal triggers no follow-up.
 */
package me.dortetix.xiaoha;

/**
 * Nothing waits on a foreground ad, so its dismissal needs no further step.
 */
public final class ForegroundAdListener implements MainApplication.AdDismissListener {
    @Override
    public final void onAdDismissed() {
    }
}
