package com.fentatra.base.logs.cloudwatchlogs;

/**
 * How the logs of an image are laid out, as the configuration says.
 */
public enum LogsLayout {
    TEXT, JSON
}
