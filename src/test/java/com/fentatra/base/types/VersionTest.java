/*
 * Checks that versions compare number by number, so trailing zero parts change neither equality
 * nor hash, while toString keeps the text as given and malformed text is rejected.
 */
package com.fentatra.base.types;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class VersionTest {
    @Test
    void versionsCompareNumberByNumber() {
        assertTrue(new Version("1.10").compareTo(new Version("1.9")) > 0);
        assertTrue(new Version("8.0.312").compareTo(new Version("9.0.0")) < 0);
        assertEquals(new Version("9"), new Version("9.0.0"));
        assertEquals(new Version("9").hashCode(), new Version("9.0.0").hashCode());
        assertEquals("1.6.037", new Version("1.6.037").toString());
        // A TreeSet orders by compareTo, so 1.2 comes before 1.10 because 2 < 10, unlike plain
        // string order.
        assertEquals(List.of("1.2", "1.10", "2"), new TreeSet<>(List.of(new Version("2"), new Version("1.10"), new Version("1.2")))
                .stream().map(Version::toString).toList());
        for (String bad : new String[] {"", "1.", "1..2", "1.2a", "gar"}) {
            assertThrows(IllegalArgumentException.class, () -> new Version(bad), bad);
        }
    }
}
