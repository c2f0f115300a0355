package com.fentatra.generator.image;

import com.fentatra.generator.payload.Payload;

/**
 * What an image is made of: its payload, how its JVM runs, and its options.
 */
public class ImageSpecImpl {
    private final Payload payload;
    private final boolean live;
    private final Jvm jvm;
    private String newRelicLicenseKey;
    private String jmxCredentials = "fentatra  fentatra";

    /**
     * @param live Whether the payload is reached live at /live, with classes reloaded as they change.
     */
    public ImageSpecImpl(Payload payload, boolean live, Jvm jvm) {
        this.payload = payload;
        this.live = live;
        this.jvm = jvm;
    }

    public Payload getPayload() {
        return payload;
    }

    public boolean isLive() {
        return live;
    }

    public Jvm getJvm() {
        return jvm;
    }

    /**
     * @return The New Relic license key, or null for no New Relic agent.
     */
    public String getNewRelicLicenseKey() {
        return newRelicLicenseKey;
    }

    public void setNewRelicLicenseKey(String newRelicLicenseKey) {
        this.newRelicLicenseKey = newRelicLicenseKey;
    }

    /**
     * @return The line of the JVM's JMX password file: a role and its password, "fentatra  fentatra"
     * unless set.
     */
    public String getJmxCredentials() {
        return jmxCredentials;
    }

    public void setJmxCredentials(String jmxCredentials) {
        this.jmxCredentials = jmxCredentials;
    }

    /**
     * How the JVM of the image runs; each value may be null.
     */
    public static class Jvm {
        private final String jvmArgs;
        private final String mainClass;
        private final String mainArgs;
        private final boolean jmx;

        public Jvm(String jvmArgs, String mainClass, String mainArgs, boolean jmx) {
            this.jvmArgs = jvmArgs;
            this.mainClass = mainClass;
            this.mainArgs = mainArgs;
            this.jmx = jmx;
        }

        public String getJvmArgs() {
            return jvmArgs;
        }

        public String getMainClass() {
            return mainClass;
        }

        public String getMainArgs() {
            return mainArgs;
        }

        public boolean isJmx() {
            return jmx;
        }
    }
}
