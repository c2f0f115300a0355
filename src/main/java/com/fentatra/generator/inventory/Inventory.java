package com.fentatra.generator.inventory;

import com.fentatra.base.exception.FentatraBugException;
import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.types.ComponentId;
import com.fentatra.base.types.Pair;
import com.fentatra.base.types.Proxy;
import com.fentatra.base.types.Version;
import com.fentatra.base.util.HttpUtils;
import com.fentatra.base.util.IOUtils;
import com.fentatra.base.util.IdUtils;
import com.fentatra.base.util.ShellUtils;
import com.fentatra.base.util.StringUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A local inventory for downloading Fentatra core runtime components.
 */
public class Inventory {
    private static final Logger LOGGER = LoggerFactory.getLogger(Inventory.class);

    private final File inventoryDir;
    private final RemoteInventory remoteInventory;
    private final Proxy proxy;
    private final boolean insecure;

    /**
     * Keyed by id and resolved version, so a request with a null version shares an entry with an
     * explicit request for the same default. Entries are never evicted.
     */
    private final Map<Pair<ComponentId, Version>, Component> cache =
        new HashMap<Pair<ComponentId, Version>, Component>();

    public Inventory(RemoteInventory remoteInventory, Proxy proxy, boolean insecure, File inventoryDir) {
        this.remoteInventory = remoteInventory;
        this.proxy = proxy;
        this.insecure = insecure;
        this.inventoryDir = inventoryDir;
    }

    public Component get(ComponentId id, Version version) {
        // When offline this can throw if the component was never downloaded locally.
        SortedSet<Version> versions = versions(id).get(id);
        if (versions == null || versions.isEmpty()) {
            throw new FentatraBugException("Unable to find any versions for " + id);
        }
        // Resolution order: the explicit version, then the id's own default, then one chosen from
        // the available versions. A version missing from the list is still accepted if the id has
        // a direct fetch URL for it.
        if (version == null) {
            Version defaultVersion = id.getDefaultVersion();
            if (defaultVersion != null) {
                version = defaultVersion;
            } else {
                version = InventoryUtils.findDefaultVersion(versions);
            }
        } else if (!versions.contains(version) && id.getDirectFetchUrl(version) == null) {
            throw new FentatraException("Unknown version for " + id + ": " + version +
                " => possible choices: " + StringUtils.collectionToDelimitedString(versions, ", "));
        }

        String info = id + " " + version;
        Pair<ComponentId, Version> cacheKey = Pair.of(id, version);
        Component component = cache.get(cacheKey);
        if (component != null) {
            return component;
        }
        // The local file is tried before the remote, so being offline fails only when the file is
        // missing.
        component = retrieveFromLocalInventory(id, version);
        if (component != null) {
            LOGGER.debug(info + " found in local inventory");
        } else {
            if (!remoteInventory.isOnline()) {
                throw new FentatraException("Unable to download " + info +
                    " as you are currently offline => ensure you are online and try again");
            }
            LOGGER.info("Downloading " + info + " ...");
            download(id, version);
            LOGGER.debug("Installed " + info + " in local inventory");
            // Re-read after download so the Component refers to the renamed final file.
            component = retrieveFromLocalInventory(id, version);
        }

        // Only successful lookups are cached. Any exception above leaves the cache unchanged.
        cache.put(cacheKey, component);
        return component;
    }

    public Component retrieveFromLocalInventory(ComponentId id, Version version) {
        File file = new File(computeFileName(id, version));
        if (!file.isFile()) {
            LOGGER.debug("Component not found in local inventory: " + file.getPath());
            return null;
        }
        return new Component(id, version, file);
    }
    
    private String computeDirectory(ComponentId id) {
        return inventoryDir.getAbsolutePath() + "/" + id;
    }

    private String computeFileName(ComponentId id, Version version) {
        // Layout: <inventoryDir>/<id>/<id>-<version>.<format>. For example, version 1.2.3 of id X
        // with format F lands at <inventoryDir>/X/X-1.2.3.F.
        return computeDirectory(id) + "/" + id + "-" + version + "." + id.getFormat();
    }

    void download(ComponentId id, Version version) {
        ShellUtils.mkdir(computeDirectory(id));
        String downloadUrl = remoteInventory.generateDownloadUrl(id, version);
        try {
            String finalName = computeFileName(id, version);
            // The download is written under a unique temporary name and renamed only after the
            // copy finishes. A partial download never carries the final name that
            // retrieveFromLocalInventory tests with isFile.
            String tempName = IdUtils.generateLocallyUniqueId(finalName);
            File tempFile = new File(tempName);
            IOUtils.copy(HttpUtils.downloadWithProgress(downloadUrl, proxy, insecure), tempFile);
            File finalFile = new File(finalName);
            ShellUtils.renameFile(tempFile, finalFile);
        } catch (Exception e) {
            String source = id.getDirectFetchUrl(version);
            throw new FentatraException("Unable to download " + id + " " + version + " from " +
                (source == null ? "inventory" : source), e);
        }
    }

    /**
     * @param id Component to list or null for all components.
     * @return All available versions of the specified component or all versions of all components.
     */
    public Map<ComponentId, SortedSet<Version>> versions(ComponentId id) {
        Map<ComponentId, SortedSet<Version>> result = new TreeMap<ComponentId, SortedSet<Version>>();
        // Offline, versions come from local files only. A requested component with no readable
        // local directory makes the whole call throw.
        if (!remoteInventory.isOnline()) {
            ComponentId[] components = (id == null ? ComponentId.values() : new ComponentId[] { id });
            for (ComponentId componentId : components) {
                result.put(componentId, localInventoryVersions(componentId));
            }
            return hideVersionsOutsideRange(result);
        }
        if (id == null) {
            return hideVersionsOutsideRange(remoteInventory.listAllComponents());
        }
        // If the remote list lacks this id, the value is null. hideVersionsOutsideRange then drops
        // the entry, and get() reports no versions.
        result.put(id, remoteInventory.listAllComponents().get(id));
        return hideVersionsOutsideRange(result);
    }

    /**
     * Given a Map of ComponentId -> list of version,
     * returns a copy of the map with all versions outside the min and max version
     * of their ComponentId masked out. Entries without versions are dropped.
     *
     * @param componentIdListMap a map of ComponentID -> list of version of ComponentID
     * @return a copy of the map componentIdListMap where each entry in the list has been filtered
     * on being between the min and max version of the ComponentID
     */
    private Map<ComponentId, SortedSet<Version>> hideVersionsOutsideRange(Map<ComponentId, SortedSet<Version>> componentIdListMap) {
        Map<ComponentId, SortedSet<Version>> result = new TreeMap<ComponentId, SortedSet<Version>>();
        for (Map.Entry<ComponentId, SortedSet<Version>> entry : componentIdListMap.entrySet()) {
            SortedSet<Version> versions = new TreeSet<Version>();
            ComponentId componentId = entry.getKey();
            if (entry.getValue() != null) {
                for (Version version : entry.getValue()) {
                    // Both bounds are inclusive. With min 1.0 and max 2.0, both 1.0 and 2.0 are
                    // kept.
                    if (
                        componentId.getMinVersion().compareTo(version) <= 0 &&
                        componentId.getMaxVersion().compareTo(version) >= 0
                    ) {
                        versions.add(version);
                    }
                }
                result.put(componentId, versions);
            }
        }
        return result;
    }

    private SortedSet<Version> localInventoryVersions(final ComponentId id) {
        File directory = new File(computeDirectory(id));
        if (!directory.isDirectory() || !directory.canRead()) {
            throw new FentatraException("No versions of " + id + " available offline.");
        }
        String[] names = directory.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // The suffix filter is coarse. The version itself is extracted from each name
                // below.
                return name.endsWith(id.getFormat());
            }
        });
        return getComponentVersions(id, names);
    }

    static SortedSet<Version> getComponentVersions(ComponentId id, String... fileNames) {
        SortedSet<Version> versions = new TreeSet<Version>();
        for (String name : fileNames) {
            // For id X and format F, the name .F yields version 1.2.3 from the
            // digits-and-dots group.
            versions.add(new Version(StringUtils.firstMatchingGroup(name,
                ".*" + id + "-([0-9\\.]+)\\." + id.getFormat())));
        }
        // An existing but empty directory is treated the same as having no offline versions.
        if (versions.isEmpty()) {
            throw new FentatraException("No versions of " + id + " available offline.");
        }
        return versions;
    }
}
