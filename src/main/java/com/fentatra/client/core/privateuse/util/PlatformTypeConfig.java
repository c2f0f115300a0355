package com.fentatra.client.core.privateuse.util;

/**
 * The local platform that the user asks for; AUTO picks a healthy one.
 */
public enum PlatformTypeConfig {
    AUTO, VIRTUALBOX, HYPERV
}
