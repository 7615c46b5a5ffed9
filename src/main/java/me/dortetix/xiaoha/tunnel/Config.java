/*
 * Abstract base whose only shared state is a public server socket address.
 */
package me.dortetix.xiaoha.tunnel;

import java.net.InetSocketAddress;

/**
 * 配置抽象类
 */
abstract public class Config {

    public InetSocketAddress ServerAddress;

}
