/*
 * One process-wide fair semaphore with a single permit admits media calls one at a time; each
 * successful enter must be paired with exit, or waiting callers fail as "network".
 */
package uk.vallaren.omniplayer;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

final class MediaCallBoundary {
    private static final Semaphore GATE = new Semaphore(1, true);

    static void enter() throws InterruptedException, ProviderHttp.Failure {
        // Serialises media calls; gives up after ten seconds.
        if (!GATE.tryAcquire(10, TimeUnit.SECONDS)) {
            throw new ProviderHttp.Failure("network");
        }
    }

    static void exit() {
        GATE.release();
    }
}
