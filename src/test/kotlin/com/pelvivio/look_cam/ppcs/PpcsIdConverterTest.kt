package com.pelvivio.look_cam.ppcs

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The id rules that adding a camera, the BLE serial number and the PPCS connect rest on. */
class PpcsIdConverterTest {
    @Test
    fun virtualAndRealIdsConvertBothWays() {
        assertEquals("BHCC-123456-789", PpcsIdConverter.virtualToReal("B123456789"))
        assertEquals("B123456789", PpcsIdConverter.realToVirtual("BHCC-123456-789"))
        assertEquals("X123456789", PpcsIdConverter.bleSerialNumberToVirtual(" XHBB-123456-789 , extra"))
    }

    @Test
    fun unknownAndShortIdsFollowTheirOwnRules() {
        // An unknown first letter gives no real id; a short id comes back unchanged.
        assertEquals("", PpcsIdConverter.virtualToReal("Z123456789"))
        assertEquals("B12", PpcsIdConverter.virtualToReal("B12"))
        assertEquals("PPCS-000001-ABCDE", PpcsIdConverter.virtualToReal("PPCS-000001-ABCDE"))
        assertEquals("ZZZZ-1-2", PpcsIdConverter.realToVirtual("ZZZZ-1-2"))
    }

    @Test
    fun platformFamiliesAreRecognised() {
        assertTrue(PpcsIdConverter.isMykjPlatform("FHBB-123456-789"))
        assertFalse(PpcsIdConverter.isMykjPlatform("BHCC-123456-789"))
        assertTrue(PpcsIdConverter.isSingleStreamAlarmVideoDevice("t123456789"))
        assertFalse(PpcsIdConverter.isSingleStreamAlarmVideoDevice("B123456789"))
    }
}
