package com.fentatra.generator.inventory;

import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.types.ComponentId;
import com.fentatra.base.types.Proxy;
import com.fentatra.base.types.Version;
import com.fentatra.base.util.HttpUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The remote inventory: an HTTP server that holds the component files as
 * {@code <baseUrl>/<id>/<id>-<version>.<format>} and answers each {@code <baseUrl>/<id>/} with an
 * HTML listing that links to the files of that component.
 */
public class RemoteInventory {
    private static final Logger LOGGER = LoggerFactory.getLogger(RemoteInventory.class);

    private final String baseUrl;
    private final Proxy proxy;
    private final boolean insecure;

    /**
     * @param baseUrl  The server's address, e.g. "http://127.0.0.1:8000".
     * @param proxy    The HTTP proxy to go through, or null.
     * @param insecure Whether to skip the checks of the server's TLS certificate.
     */
    public RemoteInventory(String baseUrl, Proxy proxy, boolean insecure) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        this.proxy = proxy;
        this.insecure = insecure;
    }

    /**
     * @return Whether the server answers.
     */
    public boolean isOnline() {
        try {
            read(baseUrl + "/");
            return true;
        } catch (FentatraException e) {
            LOGGER.debug("Remote inventory offline: " + e.getMessage());
            return false;
        }
    }

    public String generateDownloadUrl(ComponentId id, Version version) {
        return baseUrl + "/" + id + "/" + id + "-" + version + "." + id.getFormat();
    }

    /**
     * @return The versions of each component that the server holds files of; a component that it
     * holds none of is left out.
     */
    public Map<ComponentId, SortedSet<Version>> listAllComponents() {
        Map<ComponentId, SortedSet<Version>> result = new TreeMap<>();
        if (!isOnline()) {
            throw new FentatraException("Unable to list the remote inventory at " + baseUrl + " => ensure you are online and try again");
        }
        for (ComponentId id : ComponentId.values()) {
            String listing;
            try {
                listing = read(baseUrl + "/" + id + "/");
            } catch (FentatraException e) {
                LOGGER.debug("No versions of " + id + " in remote inventory: " + e.getMessage());
                continue;
            }
            SortedSet<Version> versions = parseListing(id, listing);
            if (!versions.isEmpty()) {
                result.put(id, versions);
            }
        }
        return result;
    }

    /**
     * @return The versions of the files of the component that the listing links to.
     */
    static SortedSet<Version> parseListing(ComponentId id, String listing) {
        SortedSet<Version> versions = new TreeSet<>();
        Matcher matcher = Pattern.compile("href=\"(?:[^\"]*/)?" + Pattern.quote(id + "-") + "([0-9]+(?:\\.[0-9]+)*)"
                + Pattern.quote("." + id.getFormat()) + "\"").matcher(listing);
        while (matcher.find()) {
            versions.add(new Version(matcher.group(1)));
        }
        return versions;
    }

    private String read(String url) {
        try (InputStream in = HttpUtils.downloadWithProgress(url, proxy, insecure)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new FentatraException("Unable to read " + url, e);
        }
    }
}
