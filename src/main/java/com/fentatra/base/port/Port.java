/*
 * Wraps a TCP port number parsed and range-checked by of, so every Port holds a value from 1 to
 * 65535. Equal numbers give equal ports and equal hash codes.
 */
package com.fentatra.base.port;

/**
 * A TCP port.
 */
public final class Port {
    private final int port;

    private Port(int port) {
        this.port = port;
    }

    /**
     * @throws IllegalArgumentException When the text is not a number from 1 to 65535.
     */
    public static Port of(String port) {
        int value;
        try {
            // Surrounding spaces are dropped first, so " 8080 " parses as 8080, while "80a" fails
            // to parse.
            value = Integer.parseInt(port.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid port: " + port);
        }
        // The range check also rejects text that parses, such as "0" or "65536".
        if (value < 1 || value > 65535) {
            throw new IllegalArgumentException("Invalid port: " + port);
        }
        return new Port(value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Port && ((Port) o).port == port;
    }

    @Override
    public int hashCode() {
        return port;
    }

    @Override
    public String toString() {
        return String.valueOf(port);
    }
}
