/*
 * Public mutable record of one remote endpoint with send counters and a timestamp.
 */
package me.dortetix.xiaoha.model;

public class XiaoHaNatSession {
    public String RemoteHost;
    public int RemoteIP;
    public short RemotePort;
    public int BytesSent;
    public int PacketSent;
    public long LastNanoTime;
}
