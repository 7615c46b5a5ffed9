/*
 * Holds an icon resource id and an app name as static fields that the whole app reads.
 */
package common;

/**
 * Values the application sets at start for the rest of the app.
 */
public class AppConfig {
    public static int iconRes;
    public static String appName;
}
