package com.fentatra.generator.inventory;

import com.fentatra.base.types.Version;

import java.util.SortedSet;

/**
 * Helpers for choosing component versions.
 */
public final class InventoryUtils {
    private InventoryUtils() {
    }

    /**
     * @return The newest of the versions.
     */
    public static Version findDefaultVersion(SortedSet<Version> versions) {
        return versions.last();
    }
}
