package uk.vallaren.omniplayer;

/** Decides whether locally stored provider credentials are still valid to use. */
final class SessionLifetime {
    /** Ends when the supplied device time reaches this instant. */
    static long expires(long issued, boolean rememberMe) {
        return issued + (rememberMe ? 720L : 12L) * 3_600_000L;
    }

    /** A session is valid only strictly before {@code expires}. */
    static boolean usable(long expires, long now) {
        return expires > now;
    }
}
