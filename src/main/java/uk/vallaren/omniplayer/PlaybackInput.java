/*
 * Contract for a playable stream: descriptor, container format, error, cancellation and closing.
 */
package uk.vallaren.omniplayer;

import java.io.FileDescriptor;

interface PlaybackInput {
    FileDescriptor descriptor();
    String format();
    String error();
    void cancel();
    void close();
}
