/*
 * Reads playlist lines in 4096-character blocks, ending a line at CR, LF or CRLF even when the
 * pair straddles a block or a call. Lines longer than 8192 characters are dropped: readLine()
 * returns "" and oversized() reports true until the next call. Cancellation is checked before each
 * refill, and end of input returns any partial line or null.
 */
package uk.vallaren.omniplayer;

import java.io.IOException;
import java.io.Reader;

final class PlaylistLineReader {
    private static final int MAX_LINE = 8 * 1024;
    private final Reader input;
    private final char[] block = new char[4096];
    private int at, end;
    private boolean skipLf, oversized;

    PlaylistLineReader(Reader input) { this.input = input; }

    boolean oversized() { return oversized; }

    String readLine() throws IOException, ProviderHttp.Failure {
        StringBuilder line = new StringBuilder(128);
        oversized = false;
        while (true) {
            if (at == end) {
                ProviderHttp.checkCancelled();
                end = input.read(block);
                at = 0;
                if (end < 0) {
                    end = 0;
                    // An empty file, or EOF right after a line break, gives null; an oversized
                    // tail still gives "".
                    return oversized || line.length() > 0 ? line.toString() : null;
                }
                if (end == 0) continue;
            }
            char value = block[at++];
            if (skipLf) {
                skipLf = false;
                if (value == '\n') continue;
            }
            if (value == '\r' || value == '\n') {
                skipLf = value == '\r';
                return line.toString();
            }
            // At the limit the text is thrown away and appending stops until the line ends, so
            // 9000 characters then LF return "".
            if (line.length() == MAX_LINE) {
                oversized = true;
                line.setLength(0);
            }
            if (!oversized) line.append(value);
        }
    }
}
