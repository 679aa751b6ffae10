package com.telratro.android;

import java.time.OffsetDateTime;

/** Contas da licença feitas só com o relógio do servidor. */
final class LicenseMath {
    private LicenseMath() {
    }

    /**
     * ISO-8601 with an offset, such as 2026-12-16T22:26:53.123Z, to epoch ms. Empty or unreadable
     * text gives 0, which means no time.
     */
    static long parseIso(final String text) {
        if (text == null || text.isEmpty()) return 0;
        try {
            return OffsetDateTime.parse(text).toInstant().toEpochMilli();
        } catch (final RuntimeException error) {
            return 0;
        }
    }

    /** The server's clock moved on by the locally measured time must still be before expiry. */
    static boolean allowed(final boolean active, final long expiresMs, final long serverMs, final long elapsedMs) {
        return active && serverMs > 0 && serverMs + elapsedMs < expiresMs;
    }
}
