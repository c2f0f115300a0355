package com.fentatra.base.types;

import java.util.Arrays;

/**
 * A version made of dot-separated numbers, such as "8.0.312". Versions compare number by number,
 * a missing number counting as 0, so "9" and "9.0.0" are equal.
 */
public final class Version implements Comparable<Version> {
    private final String version;
    private final int[] parts;

    /**
     * @throws IllegalArgumentException When the text is not dot-separated numbers.
     */
    public Version(String version) {
        if (version == null || !version.matches("[0-9]+(\\.[0-9]+)*")) {
            throw new IllegalArgumentException("Invalid version: " + version);
        }
        this.version = version;
        this.parts = Arrays.stream(version.split("\\.")).mapToInt(Integer::parseInt).toArray();
    }

    @Override
    public int compareTo(Version other) {
        for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
            int cmp = Integer.compare(part(i), other.part(i));
            if (cmp != 0) {
                return cmp;
            }
        }
        return 0;
    }

    private int part(int i) {
        return i < parts.length ? parts[i] : 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Version && compareTo((Version) o) == 0;
    }

    @Override
    public int hashCode() {
        // Trailing zeros are left out, as they are in the comparison
        int length = parts.length;
        while (length > 1 && parts[length - 1] == 0) {
            length--;
        }
        return Arrays.hashCode(Arrays.copyOf(parts, length));
    }

    /**
     * @return The version as written, e.g. "1.10".
     */
    @Override
    public String toString() {
        return version;
    }
}
