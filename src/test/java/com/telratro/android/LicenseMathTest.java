/*
 * Checks ISO time parsing to epoch milliseconds, with 0 for empty or unreadable text, and the
 * strict before-expiry rule of allowed.
 */
package com.telratro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LicenseMathTest {
    private static final long AT = 1797460013000L; // 2026-12-16T22:26:53Z

    @Test
    public void parsesServerTimes() {
        assertEquals(AT, LicenseMath.parseIso("2026-12-16T22:26:53Z"));
        assertEquals(AT + 123, LicenseMath.parseIso("2026-12-16T22:26:53.123Z"));
        // Digits beyond milliseconds are dropped, so .123456 adds 123.
        assertEquals(AT + 123, LicenseMath.parseIso("2026-12-16T22:26:53.123456+00:00"));
        assertEquals(0, LicenseMath.parseIso(""));
        assertEquals(0, LicenseMath.parseIso("ontem"));
    }

    @Test
    public void allowsOnlyActiveBeforeExpiry() {
        assertTrue(LicenseMath.allowed(true, AT + 1000, AT, 999));
        // AT + 1000 is not below an expiry of AT + 1000, so the exact boundary is refused.
        assertFalse(LicenseMath.allowed(true, AT + 1000, AT, 1000));
        assertFalse(LicenseMath.allowed(false, AT + 1000, AT, 0));
    }
}
