package com.fentatra.generator.builder.ramdisk.jvm.tomcat;

import com.fentatra.generator.builder.ramdisk.jvm.JvmPayload;

/**
 * A web application that runs in Tomcat.
 */
public interface TomcatPayload extends JvmPayload {
    /**
     * @return The payload's WEB-INF/keystore.jks for Tomcat, or null.
     */
    byte[] getKeyStore();

    /**
     * @return The payload's WEB-INF/server.xml for Tomcat, or null.
     */
    byte[] getServerXml();
}
