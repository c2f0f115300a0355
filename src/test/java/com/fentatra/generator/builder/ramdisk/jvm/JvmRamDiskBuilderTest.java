/*
 * Checks the java command built for the RAM disk: the first argument follows the binary and the
 * second follows ${jvmsysprops}, both kept as passed, trailing space included, and every ${...}
 * placeholder is left unexpanded for the shell.
 */
package com.fentatra.generator.builder.ramdisk.jvm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class JvmRamDiskBuilderTest {
    @Test
    void theJavaCommandJoinsItsPartsAndReferencesTheVariables() {
        String cmd = JvmRamDiskBuilder.createJavaCmd("-javaagent:/a.jar ", "-Dx=1");
        assertEquals("/jre/bin/java  -javaagent:/a.jar  ${xmx} -XX:OnOutOfMemoryError=\"killall -3 java\" "
                + "-Djavax.net.ssl.trustStore=/cacerts/cacerts -Djavax.net.ssl.trustStorePassword=changeit "
                + "-Djava.awt.headless=true -Dfile.encoding=UTF-8 -Djava.net.preferIPv4Stack=true "
                + "-Djava.security.egd=file:/dev/./urandom -Djdk.reflect.allowGetCallerClass=true ${debug} ${jmx} "
                + "${jvmsysprops}  -Dx=1 ${FENTATRA_JVM_ARGS} ${FENTATRA_JVM_MAIN_CLASS} ${FENTATRA_JVM_MAIN_ARGS}", cmd);
    }
}
