package com.fentatra.client.core.internal.platform.local;

/**
 * The state of a local virtualization platform on this machine.
 */
public enum LocalPlatformHealth {
    OK, OUTDATED, BROKEN, NOT_INSTALLED, UNSUPPORTED_OS, NOT_ADMIN
}
