package com.fentatra.client.core.internal.dev;

/**
 * The development agent that the local platforms are handed; this library calls none of it.
 */
public class DevAgent {
}
