/*
 * Each start, stop or software fallback bumps the revision, so callbacks holding an older value no
 * longer match.
 */
package uk.vallaren.omniplayer;

/** Monotonic ownership for asynchronous playback commands. */
final class PlaybackRequests {
    private int revision;
    private boolean active;
    private boolean software;

    int start() {
        return start(false);
    }

    int start(boolean softwareDecode) {
        active = true;
        software = softwareDecode;
        return ++revision;
    }
    int stop() { active = false; return ++revision; }
    int revision() { return revision; }
    boolean matches(int candidate) { return revision == candidate; }
    boolean active() { return active; }
    boolean software() { return software; }

    boolean fallback() {
        // Falls back at most once per start and only while active; refusals leave the revision
        // alone.
        if (!active || software) return false;
        software = true;
        ++revision;
        return true;
    }
}
