/*
 * Carries the host and port of an HTTP proxy for downloads to go through; neither is checked.
 */
package com.fentatra.base.types;

/**
 * An HTTP proxy.
 */
public final class Proxy {
    private final String host;
    private final int port;

    public Proxy(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
