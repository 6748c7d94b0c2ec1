package com.torterex.wsdk.domain.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GpVersionTest {

    @Test
    public void comparesDottedVersionsNumericallyPartByPart() {
        assertTrue(GpVersion.newInstance("1.10.0").compareTo(GpVersion.newInstance("1.9.5")) > 0);
        assertTrue(GpVersion.newInstance("5.0.2").compareTo(GpVersion.newInstance("5.1")) < 0);
        assertTrue(GpVersion.newInstance("15").compareTo(GpVersion.newInstance("5.1.0")) > 0);
        assertEquals(0, GpVersion.newInstance("5.1").compareTo(new GpVersion(5, 1, 0)));
    }

    @Test
    public void missingOrNonNumericPartsCountAsZero() {
        assertEquals(new GpVersion(7, 0, 0), GpVersion.newInstance("7.beta"));
        assertEquals(new GpVersion(0, 0, 0), GpVersion.newInstance(null));
        assertEquals(new GpVersion(4, 4, 0), GpVersion.newInstance("4.4W"));
    }
}
