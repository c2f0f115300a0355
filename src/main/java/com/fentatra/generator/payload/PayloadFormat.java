package com.fentatra.generator.payload;

/**
 * How a payload is packed.
 */
public enum PayloadFormat {
    DIRECTORY, ZIP, TARGZ
}
