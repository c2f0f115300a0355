package com.fentatra.generator.builder.ramdisk.generic.go.revel;

import com.fentatra.generator.payload.Payload;

/**
 * A Go application built with the Revel framework.
 */
public interface RevelPayload extends Payload {
    /**
     * @return The text of the application's conf/app.conf, or null.
     */
    String getAppConf();

    /**
     * @return The command that starts the application, relative to its folder.
     */
    String getCmd();
}
