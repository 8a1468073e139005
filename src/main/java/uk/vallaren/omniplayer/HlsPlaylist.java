/*
 * Parses an HLS playlist in one pass into either a master-playlist choice (variant, the URI picked
 * by bandwidth) or a media playlist (segments, first sequence, target duration and end flag). Tags
 * the parser will not follow, such as encryption keys, init maps, byte ranges, gaps and separate
 * audio renditions, fail with ProviderHttp.Failure("hls_variant"). Bad structure and out-of-range
 * numbers fail with "hls_playlist".
 */
package uk.vallaren.omniplayer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class HlsPlaylist
{
    static final int MAX_BYTES = 256 * 1024;

    /** Bandwidth that variant selection aims for. */
    private static final long TARGET_BANDWIDTH = 3_000_000;

    /**
     * Media segment URIs in playlist order, at most 5,000, and empty whenever variant is set.
     */
    final List<String> segments = new ArrayList<>();
    /**
     * URI of the selected variant; set only for a master playlist.
     */
    String variant;
    /**
     * Value of EXT-X-MEDIA-SEQUENCE, or 0 when the tag is absent.
     */
    long firstSequence;
    /**
     * From EXT-X-TARGETDURATION and kept between 1 and 120; stays 6 when the tag is absent.
     */
    int targetSeconds = 6;
    boolean ended;

    static HlsPlaylist read(InputStream body)
            throws Exception {
        BufferedReader reader =
                new BufferedReader(
                        new InputStreamReader(body,
                                StandardCharsets.UTF_8
                        ));
        // A leading byte order mark and surrounding spaces are removed before the first line is
        // compared with #EXTM3U.
        String first = reader.readLine();
        if (first == null ||
                !"#EXTM3U".equals(
                        first.replace("\ufeff", "")
                                .trim()))
        {
            throw new ProviderHttp.Failure(
                    "hls_playlist");
        }
        HlsPlaylist playlist = new HlsPlaylist();
        // chosenBandwidth belongs to the current variant. pendingBandwidth is -1 except between an
        // EXT-X-STREAM-INF tag and its URI line.
        long chosenBandwidth = -1;
        long pendingBandwidth = -1;
        boolean audioRendition = false;
        for (String line; (line = reader.readLine()) != null;)
        {
            String value = line.trim();
            if (value.isEmpty())
            {
                continue;
            }
            if (value.startsWith(
                    "#EXT-X-MEDIA-SEQUENCE:"
            ))
            {
                // Capped 10,000 below Long.MAX_VALUE, so adding an offset under 10,000, such as a
                // segment index (at most 4,999), cannot overflow.
                playlist.firstSequence =
                        number(
                                value.substring(
                                        value.indexOf(
                                                ':'
                                        ) + 1),
                                Long.MAX_VALUE - 10_000
                        );
            }
            else if (value.startsWith(
                    "#EXT-X-TARGETDURATION:"
            ))
            {
                // number allows 0 to 120, and Math.max turns 0 into 1.
                playlist.targetSeconds =
                        (int) Math.max(1,
                                number(
                                        value.substring(
                                                value.indexOf(
                                                        ':'
                                                ) + 1),
                                        120
                                ));
            }
            else if (value.equals(
                    "#EXT-X-ENDLIST"
            ))
            {
                playlist.ended = true;
            }
            else if (value.startsWith(
                    "#EXT-X-MEDIA:"
            ) && value.contains(
                    "TYPE=AUDIO"
            ) && value.contains(
                    "URI="
            ))
            {
                // Only recorded here; the read fails after the loop.
                audioRendition = true;
            }
            else if (value.startsWith(
                    "#EXT-X-KEY:"
            ) && !value.equals(
                    "#EXT-X-KEY:METHOD=NONE"
            ) || value.startsWith(
                    "#EXT-X-SESSION-KEY:"
            ) || value.startsWith(
                    "#EXT-X-MAP:"
            ) || value.startsWith(
                    "#EXT-X-BYTERANGE:"
            ) || value.startsWith(
                    "#EXT-X-GAP"
            ))
            {
                // Reached for any EXT-X-KEY other than exactly METHOD=NONE, so
                // "METHOD=NONE,IV=..." also fails. Session keys, init maps, byte ranges and gaps
                // also reach it. && binds before ||, so the METHOD=NONE exception applies only to
                // EXT-X-KEY.
                throw new ProviderHttp.Failure(
                        "hls_variant");
            }
            else if (value.startsWith(
                    "#EXT-X-STREAM-INF:"
            ))
            {
                // The match must start right after the colon or a comma, so AVERAGE-BANDWIDTH=...
                // is not taken. A tag without BANDWIDTH gets 0, and a value above
                // Integer.MAX_VALUE fails the playlist.
                Matcher match =
                        Pattern.compile(
                                        "(?:^|[:,])"
                                                + "BANDWIDTH=(\\d+)"
                                )
                                .matcher(value);
                if (match.find())
                {
                    pendingBandwidth =
                            number(
                                    match.group(1),
                                    Integer.MAX_VALUE
                            );
                }
                else
                {
                    pendingBandwidth = 0;
                }
            }
            else if (!value.startsWith("#"))
            {
                // The first URI after a STREAM-INF belongs to it.
                if (pendingBandwidth >= 0)
                {
                    // The first variant is always taken. After that, a lower bandwidth replaces
                    // one above TARGET_BANDWIDTH, and a higher one at or below the target replaces
                    // a lower one. For 5M, 2M, 4M, 1M in that order, 5M is taken and 2M replaces
                    // it. 4M is above target and 1M is below 2M, so 2M is kept. Equal bandwidths
                    // keep the earlier URI.
                    if (playlist.variant == null ||
                            chosenBandwidth >
                                    TARGET_BANDWIDTH &&
                                    pendingBandwidth <
                                            chosenBandwidth ||
                            pendingBandwidth <=
                                    TARGET_BANDWIDTH &&
                                    pendingBandwidth >
                                            chosenBandwidth
                    )
                    {
                        chosenBandwidth = pendingBandwidth;
                        playlist.variant = value;
                    }
                    // Reset so that only the first URI after the tag counts as a variant. Later
                    // URIs become segments and then fail the exactly-one check.
                    pendingBandwidth = -1;
                }
                else if (playlist.segments.size() <
                        5_000)
                {
                    playlist.segments.add(value);
                }
                else
                {
                    // The 5,001st segment URI fails the read rather than being dropped.
                    throw new
                            ProviderHttp.Failure(
                            "hls_playlist");
                }
            }
        }
        if (audioRendition)
        {
            // Fails even when a usable variant was chosen, since the rendition's audio would be
            // carried separately.
            throw new ProviderHttp.Failure(
                    "hls_variant");
        }
        // Exactly one of a variant or media segments must be present.
        if (playlist.variant == null && playlist.segments.isEmpty() ||
                playlist.variant != null &&
                        !playlist.segments.isEmpty())
        {
            throw new ProviderHttp.Failure(
                    "hls_playlist");
        }
        return playlist;
    }

    /**
     * Parses a non-negative number no greater than maximum, failing the
     * playlist otherwise.
     */
    private static long number(String value,
            long maximum)
            throws ProviderHttp.Failure {
        // Non-numeric text and values outside 0..maximum, such as "-1" or digits beyond the long
        // range, all reach the same hls_playlist failure below.
        try
        {
            long result =
                    Long.parseLong(
                            value.trim());
            if (result >= 0 &&
                    result <= maximum)
            {
                return result;
            }
        }
        catch (NumberFormatException ignored)
        {
        }
        throw new ProviderHttp.Failure(
                "hls_playlist");
    }
}
