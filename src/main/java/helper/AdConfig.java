/*
 * Holds the app-open ad unit id as a mutable static field.
 */
package helper;

/**
 * Ad unit ids.
 */
public class AdConfig {
    public static String appOpenAdUnitId = "ca-app-pub-3940256099942544/9257395921";
}
