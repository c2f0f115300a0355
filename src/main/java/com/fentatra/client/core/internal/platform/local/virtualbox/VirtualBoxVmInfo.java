/*
 * Parses VM info text of key=value lines into a Properties map and answers queries over it. Keys
 * keep any quotes, while values are unquoted only when read through getValue. Forwarding(...)
 * entries hold comma-separated rules whose first field names the service and whose fourth field is
 * read as a Port.
 */
package com.fentatra.client.core.internal.platform.local.virtualbox;

import com.fentatra.base.exception.FentatraBugException;
import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.port.Port;
import com.fentatra.base.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Information about a VirtualBox VM, parsed from key=value lines.
 */
public class VirtualBoxVmInfo {
    private final Properties props = new Properties();

    private final String info;

    public VirtualBoxVmInfo(String info) {
        this.info = info;

        try {
            // Backslashes become slashes and doubled slashes collapse, so C:\VMs\a.vbox reads as
            // C:/VMs/a.vbox; carriage returns are removed so CRLF text splits cleanly on newlines.
            String infoCleaned = info.replace("\\", "/").replace("//", "/").replace("\r", "");
            for (String property : StringUtils.tokenizeToStringArray(infoCleaned, "\n")) {
                int cut = property.indexOf("=");
                // Skips lines with no '=' and lines starting with one; the value keeps everything
                // after the first '=', including further '=' signs.
                if (cut > 0) {
                    props.put(property.substring(0, cut), property.substring(cut + 1));
                }
            }
        } catch (Exception e) {
            throw new FentatraBugException("Unable to read VirtualBox VM info: " + info, e);
        }
    }

    public Collection<String> forwardedServices() {
        List<String> result = new ArrayList<>();
        for (Map.Entry<Object, Object> entry : props.entrySet()) {
            if (((String) entry.getKey()).startsWith("Forwarding(")) {
                // Takes the first comma field of each forwarding value, minus a leading quote;
                // result order follows Properties iteration, not input order.
                result.add(toService(StringUtils.tokenizeToStringArray((String) entry.getValue(), ",")[0]));
            }
        }
        return result;
    }

    public Port getNatForwardedPort(String service) {
        for (Map.Entry<Object, Object> entry : props.entrySet()) {
            if (((String) entry.getKey()).startsWith("Forwarding(")) {
                String[] tokens = StringUtils.tokenizeToStringArray((String) entry.getValue(), ",");
                if (service.equals(toService(tokens[0]))) {
                    // The first matching rule found wins; null is returned when no rule names the
                    // service.
                    return Port.of(tokens[3]);
                }
            }
        }
        return null;
    }

    /**
     * Only a leading quote is removed; a trailing quote stays part of the name.
     */
    private String toService(String forwardingRule) {
        String service = forwardingRule;
        if (service.startsWith("\"")) {
            service = service.substring(1);
        }
        return service;
    }

    public String getCfgFile() {
        return getValue("CfgFile");
    }

    /**
     * Every accessor goes through here, so a missing key raises FentatraException carrying the
     * full original text.
     */
    private String getValue(String key) {
        String value = props.getProperty(key);
        if (value == null) {
            throw new FentatraException("Invalid VirtualBox VM info (missing " + key + "): " + info);
        }
        return stripQuotes(value);
    }

    public String getDiskFile() {
        // The disk path lives under a quoted key built from the first controller's name, e.g.
        // controller SATA gives the key "SATA-0-0" including quotes; either lookup throws when
        // absent.
        String storageControllerName = getValue("storagecontrollername0");
        return getValue("\"" + storageControllerName + "-0-0\"");
    }

    private String stripQuotes(String str) {
        if (str.startsWith("\"")) {
            str = str.substring(1);
        }
        if (str.endsWith("\"")) {
            str = str.substring(0, str.length()-1);
        }
        return str;
    }
}
