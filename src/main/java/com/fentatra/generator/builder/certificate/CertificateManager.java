package com.fentatra.generator.builder.certificate;

import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.util.IOUtils;

import java.io.File;

/**
 * Supplies the Java trust store that an image uses unless its payload brings its own.
 */
public class CertificateManager {
    /**
     * The trust store of the JDK that runs this library.
     */
    private final File trustStore = new File(System.getProperty("java.home"), "lib/security/cacerts");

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
