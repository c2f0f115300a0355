package com.fentatra.generator.payload;

import com.fentatra.base.payload.PayloadType;
import com.fentatra.base.types.Pair;
import com.fentatra.generator.builder.ramdisk.RamDisk;

import java.io.IOException;

/**
 * An application to run in an image.
 */
public interface Payload {
    PayloadType getType();

    /**
     * @return The payload's sysctl.conf: its path inside the payload, or its contents, whichever the
     * payload knows; null when it has none.
     */
    Pair<String, byte[]> getSysCtlConf();

    /**
     * Installs the payload into the folder dir of the ramdisk.
     */
    void installInto(RamDisk ramDisk, String dir) throws IOException;
}
