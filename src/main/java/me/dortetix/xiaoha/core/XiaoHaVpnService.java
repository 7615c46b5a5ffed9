/*
 * Holds one process-wide static flag for a pending stop.
 */
package me.dortetix.xiaoha.core;

public class XiaoHaVpnService {
    /**
     * Set while a stop of the connection is pending; choosing a new line clears it.
     */
    public static boolean pendingStop;
}
