package com.fentatra.base.payload;

/**
 * The kinds of application an image can run.
 */
public enum PayloadType {
    TOMCAT, REVEL
}
