package com.fentatra.generator.builder.certificate;

import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.util.IOUtils;

import java.io.File;

/**
 * Supplies the Java trust store that an image uses unless its payload brings its own.
 */
public class CertificateManager {
    private final File trustStore;

    /**
     * Uses the trust store of the JDK that runs this library, lib/security/cacerts.
     */
    public CertificateManager() {
        this(new File(System.getProperty("java.home"), "lib/security/cacerts"));
    }

    public CertificateManager(File trustStore) {
        this.trustStore = trustStore;
    }

    /**
     * @return The bytes of the default trust store.
     */
    public byte[] getDefaultTrustStore() {
        byte[] bytes = IOUtils.copyToByteArray(trustStore);
        if (bytes == null) {
            throw new FentatraException("Missing Java trust store: " + trustStore);
        }
        return bytes;
    }
}
