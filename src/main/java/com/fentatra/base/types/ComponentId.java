package com.fentatra.base.types;

/**
 * The runtime components that an image may hold, with the versions that Fentatra supports.
 */
public enum ComponentId {
    LIBPNG("tar.gz", "1.6", "1.6.999", null),
    ZLIB("tar.gz", "1.2", "1.3.999", null),
    FREETYPE("tar.gz", "2.6", "2.999", null),
    TTF_BITSTREAM_VERA("tar.gz", "1.10", "1.10", "1.10"),
    OPENJDK("tar.gz", "8", "21.999", null),
    SPRINGLOADED("jar", "1.2", "1.2.999", null),
    NEWRELIC_JAVA("zip", "3.0", "8.999", null),
    TOMCAT("tar.gz", "8.5", "10.999", null);

    private final String format;
    private final Version minVersion;
    private final Version maxVersion;
    private final Version defaultVersion;

    ComponentId(String format, String minVersion, String maxVersion, String defaultVersion) {
        this.format = format;
        this.minVersion = new Version(minVersion);
        this.maxVersion = new Version(maxVersion);
        this.defaultVersion = defaultVersion == null ? null : new Version(defaultVersion);
    }

    /**
     * @return The file extension of the component as installed, e.g. "tar.gz".
     */
    public String getFormat() {
        return format;
    }

    /**
     * @return The oldest supported version (inclusive).
     */
    public Version getMinVersion() {
        return minVersion;
    }

    /**
     * @return The newest supported version (inclusive).
     */
    public Version getMaxVersion() {
        return maxVersion;
    }

    /**
     * @return The version to use when none is asked for, or null to take the newest available.
     */
    public Version getDefaultVersion() {
        return defaultVersion;
    }

    /**
     * @return Where the component can be fetched from outside the inventory, or null. No component
     * has such a source: all come from the remote inventory.
     */
    public String getDirectFetchUrl(Version version) {
        return null;
    }

    /**
     * @return The name used in inventory paths, e.g. "ttf-bitstream-vera".
     */
    @Override
    public String toString() {
        return name().toLowerCase().replace('_', '-');
    }
}
