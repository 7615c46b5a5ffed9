/*
 * Mutable static URLs for the line server: baseUrl is asked in Chinese and altUrl in English, plus
 * a backup base and two list URLs. Tests point all of them at a local server.
 */
package me.dortetix.xiaoha.stream;

/**
 * Where the line lists come from. They point at the line server from stubs/ on this machine.
 */
public class AdConfig {
    public static String baseUrl = "http://localhost:8086/cn";
    public static String altUrl = "http://localhost:8086/en";
    public static String backupUrl = "http://localhost:8086/backup";
    public static String backupLinesUrl = "http://localhost:8086/lines";
    public static String encodedLinesUrl = "http://localhost:8086/lines-encoded";
}
