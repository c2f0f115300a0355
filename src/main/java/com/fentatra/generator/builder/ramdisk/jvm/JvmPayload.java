package com.fentatra.generator.builder.ramdisk.jvm;

import com.fentatra.base.enums.DbType;
import com.fentatra.generator.payload.Payload;

import java.util.Collection;

/**
 * A payload that runs on a JVM.
 */
public interface JvmPayload extends Payload {
    /**
     * @return The paths of the payload's Java agents, as installed in the image.
     */
    Collection<String> getJavaAgents();

    /**
     * @return The payload's New Relic configuration, or null.
     */
    NewRelicConfig getNewRelicConfig();

    /**
     * @return Whether the payload ships its own JRE.
     */
    boolean hasCustomJRE();

    /**
     * @return The payload's Java trust store, or null.
     */
    byte[] getCACerts();

    /**
     * @return The payload's local_policy.jar, or null.
     */
    byte[] getLocalPolicyJar();

    /**
     * @return The payload's US_export_policy.jar, or null.
     */
    byte[] getUsExportPolicyJar();

    /**
     * @return The database whose JDBC driver the payload carries, or NONE.
     */
    DbType detectDbType();
}
