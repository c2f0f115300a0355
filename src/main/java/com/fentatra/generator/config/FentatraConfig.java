/*
 * Wraps a map of string settings in typed accessors that parse on demand. Each Setting keeps the
 * map, its key and a parser, and reads the map again on every get rather than once at
 * construction. Logs and Windows only group related settings under readable field names.
 */
package com.fentatra.generator.config;

import com.fentatra.base.logs.cloudwatchlogs.LogsLayout;

import java.util.Map;
import java.util.function.Function;

/**
 * The configuration, read from the settings that the caller hands in: logs.layout (TEXT or JSON),
 * windows.user, windows.password and virtualbox.natnetwork (true or false). An unset setting
 * reads as null.
 */
public class FentatraConfig {
    public final Logs logs;
    public final Windows windows;
    public final Setting<Boolean> virtualboxNatnetwork;

    public FentatraConfig(Map<String, String> settings) {
        logs = new Logs(new Setting<>(settings, "logs.layout", LogsLayout::valueOf));
        windows = new Windows(new Setting<>(settings, "windows.user", Function.identity()),
                new Setting<>(settings, "windows.password", Function.identity()));
        // Boolean.valueOf never throws: "TRUE" reads as true, and any other text, such as "yes" or
        // "1", reads as false.
        virtualboxNatnetwork = new Setting<>(settings, "virtualbox.natnetwork", Boolean::valueOf);
    }

    /**
     * One setting, parsed when read.
     */
    public static final class Setting<T> {
        private final Map<String, String> settings;
        private final String key;
        private final Function<String, T> parser;

        Setting(Map<String, String> settings, String key, Function<String, T> parser) {
            this.settings = settings;
            this.key = key;
            this.parser = parser;
        }

        public T get() {
            String value = settings.get(key);
            // The value is trimmed first, so " true " parses as true. A blank value reaches the
            // parser as "" and is not turned into null.
            return value == null ? null : parser.apply(value.trim());
        }
    }

    public static final class Logs {
        public final Setting<LogsLayout> layout;

        Logs(Setting<LogsLayout> layout) {
            this.layout = layout;
        }
    }

    public static final class Windows {
        public final Setting<String> user;
        public final Setting<String> password;

        Windows(Setting<String> user, Setting<String> password) {
            this.user = user;
            this.password = password;
        }
    }
}
