package com.fentatra.base.util;

/**
 * Facts about the operating system that runs this JVM.
 */
public final class OSUtils {
    private OSUtils() {
    }

    public static boolean runningOnWindows() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }
}
