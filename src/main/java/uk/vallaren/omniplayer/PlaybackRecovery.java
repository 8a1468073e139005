/*
 * Allows at most one retry per playback attempt, and only within four seconds of the start time
 * given to the constructor. Connect, no-route and socket-timeout failures and HTTP 502, 503 or 504
 * qualify, and the first qualifying call uses the retry up. With a start of 1000, a failure at
 * 4999 may retry; one at 5000 may not.
 */
package uk.vallaren.omniplayer;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;

final class PlaybackRecovery {
    private static final long RETRY_WINDOW_MS = 4_000;
    private final long started;
    private boolean retried;

    PlaybackRecovery(long started) {
        this.started = started;
    }

    boolean retry(IOException failure, long now) {
        return (failure instanceof ConnectException
                || failure instanceof NoRouteToHostException
                || failure instanceof SocketTimeoutException)
                && consume(now);
    }

    boolean retry(int status, long now) {
        return (status == 502 || status == 503 || status == 504) && consume(now);
    }

    private boolean consume(long now) {
        if (retried || now - started >= RETRY_WINDOW_MS) return false;
        retried = true;
        return true;
    }
}
