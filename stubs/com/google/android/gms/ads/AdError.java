// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): only the members the app calls.
package com.google.android.gms.ads;

/**
 * Holds no code, message or domain, unlike the SDK's AdError, which carries all three.
 */
public class AdError {
}
