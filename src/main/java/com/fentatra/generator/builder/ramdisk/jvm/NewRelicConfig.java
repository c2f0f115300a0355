package com.fentatra.generator.builder.ramdisk.jvm;

import com.fentatra.base.util.StringUtils;

import java.util.Arrays;

/**
 * A New Relic Java agent configuration (newrelic.yml).
 */
public class NewRelicConfig {
    private final String config;

    public NewRelicConfig(String config) {
        this.config = config;
    }

    /**
     * @return The YAML text.
     */
    public String getConfig() {
        return config;
    }

    /**
     * @return The first license_key value, without its quotes, or null when there is none.
     */
    public String getLicenseKey() {
        String line = StringUtils.findFirstMatching(Arrays.asList(config.split("\r?\n")), "\\s*license_key:.*");
        if (line == null) {
            return null;
        }
        String key = StringUtils.firstMatchingGroup(line, "\\s*license_key:\\s*['\"]?([^'\"#\\s]*)['\"]?\\s*(#.*)?");
        return key == null || key.isEmpty() ? null : key;
    }
}
