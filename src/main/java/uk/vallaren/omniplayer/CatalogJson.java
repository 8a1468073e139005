/*
 * Streams a JSON catalogue into flat rows. The top level must be an array whose elements are
 * objects, or an object whose member values are objects. Each such object goes to the consumer as
 * a JSONObject that holds only its string and number fields. A bad envelope, too many rows or
 * trailing content ends the read with ProviderHttp.Failure("parse"), and the returned count is the
 * number of object rows read.
 */
package uk.vallaren.omniplayer;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class CatalogJson
{
    /**
     * Ceiling on object rows per body; only elements that are objects count toward it.
     */
    private static final int MAX_ROWS = 250_000;

    static int read(InputStream body, Consumer consumer)
            throws Exception
    {
        int count = 0;
        // Closing the reader on exit also closes the body stream, whether parsing finishes or
        // throws.
        try (JsonReader reader =
                     new JsonReader(new InputStreamReader(body,
                             StandardCharsets.UTF_8
                     )))
        {
            JsonToken envelope =
                    reader.peek();
            if (envelope ==
                    JsonToken.BEGIN_ARRAY)
            {
                reader.beginArray();
            }
            else if (envelope ==
                    JsonToken.BEGIN_OBJECT)
            {
                reader.beginObject();
            }
            else
            {
                throw new
                        ProviderHttp.Failure(
                        "parse");
            }
            while (reader.hasNext())
            {
                // Runs before every top-level element, so the cancellation check happens between
                // rows rather than once per body.
                ProviderHttp.checkCancelled();
                if (envelope ==
                        JsonToken.BEGIN_OBJECT)
                {
                    // Member names of an object envelope are discarded; {"a":{...},"b":{...}}
                    // yields two rows.
                    reader.nextName();
                }
                // Non-object elements, such as a bare string or a nested array, are skipped and do
                // not count as rows.
                if (reader.peek() !=
                        JsonToken.BEGIN_OBJECT)
                {
                    reader.skipValue();
                    continue;
                }
                // The 250,001st object row fails the whole read instead of truncating it.
                if (++count > MAX_ROWS)
                {
                    throw new
                            ProviderHttp.Failure(
                            "parse");
                }

                JSONObject row =
                        new JSONObject();
                reader.beginObject();
                while (reader.hasNext())
                {
                    String key =
                            reader.nextName();
                    JsonToken type =
                            reader.peek();
                    // Booleans, nulls, arrays and nested objects are skipped. nextString gives
                    // numbers as their source text, so 12.50 is stored as "12.50".
                    if (type != JsonToken.STRING &&
                            type !=
                                    JsonToken.NUMBER)
                    {
                        reader.skipValue();
                        continue;
                    }
                    String value =
                            reader.nextString();
                    // A value longer than 4,096 characters is dropped, which leaves its key absent
                    // rather than truncated.
                    if (value.length() <= 4096)
                    {
                        row.put(key, value);
                    }
                }
                reader.endObject();
                consumer.accept(row);
            }
            if (envelope ==
                    JsonToken.BEGIN_ARRAY)
            {
                reader.endArray();
            }
            else
            {
                reader.endObject();
            }
            // && binds first. The read fails if anything follows the envelope, or if an object
            // envelope held no object rows. An empty array [] is accepted and returns 0.
            if (reader.peek() !=
                    JsonToken.END_DOCUMENT ||
                    count == 0 &&
                            envelope !=
                                    JsonToken.BEGIN_ARRAY)
            {
                throw new
                        ProviderHttp.Failure(
                        "parse");
            }
        }
        return count;
    }

    interface Consumer
    {
        void accept(JSONObject row)
                throws Exception;
    }

}
