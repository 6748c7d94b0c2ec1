/*
 * Checks how GpVersion parses dotted version strings and compares them part by part as numbers.
 */
package com.torterex.wsdk.domain.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GpVersionTest {

    @Test
    public void comparesDottedVersionsNumericallyPartByPart() {
        // 10 beats 9 numerically, although "10" sorts before "9" as text.
        assertTrue(GpVersion.newInstance("1.10.0").compareTo(GpVersion.newInstance("1.9.5")) > 0);
        // The major parts tie, so the minor parts decide: 0 against 1.
        assertTrue(GpVersion.newInstance("5.0.2").compareTo(GpVersion.newInstance("5.1")) < 0);
        // The first part decides even when the other version has more parts.
        assertTrue(GpVersion.newInstance("15").compareTo(GpVersion.newInstance("5.1.0")) > 0);
        // A missing third part equals 0.
        assertEquals(0, GpVersion.newInstance("5.1").compareTo(new GpVersion(5, 1, 0)));
    }

    @Test
    public void missingOrNonNumericPartsCountAsZero() {
        // A non-numeric part becomes 0, and a null string gives all zeros.
        assertEquals("7.0.0", GpVersion.newInstance("7.beta").toString());
        assertEquals("0.0.0", GpVersion.newInstance(null).toString());
        // Trailing letters are dropped, leaving the digits 4.
        assertEquals("4.4.0", GpVersion.newInstance("4.4W").toString());
    }
}
