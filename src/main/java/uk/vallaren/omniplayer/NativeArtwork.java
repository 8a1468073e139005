/*
 * Serves provider artwork to a WebView as WebP images whose long edge is at most 240, 420 or 720
 * pixels. load answers from a byte-size-limited cache, otherwise waits up to 1.5 s for one of four
 * download slots, fetches with hand-followed redirects, re-encodes the image and caches it under
 * token and size. Single requests are stopped by id through cancel, and all of them through clear,
 * which bumps a generation counter that loads compare before returning or caching. Every failure,
 * including timeouts and decode errors, becomes an empty 404.
 */
package uk.vallaren.omniplayer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.LruCache;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

final class NativeArtwork {
  private static final int MAX_DIMENSION = 720;
  /**
   * Limits both a single download and the total bytes held by the cache.
   */
  private static final int MAX_DOWNLOAD = 4 * 1024 * 1024;
  private final LruCache<String, byte[]> cache =
      new LruCache<String, byte[]>(MAX_DOWNLOAD) {
        @Override protected int sizeOf(String key, byte[] value) {
          return value.length;
        }
      };
  /**
   * callTimeout bounds the whole call; redirects are handled in fetch so each hop passes
   * checkArtwork.
   */
  private final OkHttpClient client = PublicNetwork.direct(new OkHttpClient.Builder())
      .followRedirects(false)
      .followSslRedirects(false)
      .retryOnConnectionFailure(false)
      .callTimeout(3_800, TimeUnit.MILLISECONDS)
      .build();
  private final Semaphore slots = new Semaphore(4);
  /**
   * Maps a request id to its live call so cancel can abort it mid-download.
   */
  private final ConcurrentHashMap<String, Call> pending = new ConcurrentHashMap<>();
  /**
   * Remembers up to 512 cancelled ids, so a cancel that arrives before its load starts still stops
   * it.
   */
  private final LruCache<String, Boolean> cancelled = new LruCache<>(512);
  private volatile int generation;

  void cancel(String requestId) {
    // Ids must be 1 to 45 lowercase letters, digits or hyphens; others are ignored.
    if (requestId == null || !requestId.matches("[a-z0-9-]{1,45}")) {
      return;
    }
    cancelled.put(requestId, true);
    Call call = pending.remove(requestId);
    if (call != null) call.cancel();
  }

  void clear() {
    // The generation is bumped first so in-flight loads drop their results instead of caching them
    // after the cache is emptied.
    ++generation;
    client.dispatcher().cancelAll();
    cache.evictAll();
    cancelled.evictAll();
    pending.clear();
  }

  WebResourceResponse load(
      String token, String requestedSize, String requestId, NativeProvider provider) {
    HttpUrl artwork = provider.artworkUrl(token);
    if (artwork == null
        || (requestId != null && !requestId.matches("[a-z0-9-]{1,45}"))) {
      return missing();
    }
    // Captured before waiting, so a clear during the wait or the download is detected; "240" and
    // "420" select those sizes, anything else 720.
    int generation = this.generation;
    int size = "240".equals(requestedSize)
        ? 240
        : "420".equals(requestedSize) ? 420 : MAX_DIMENSION;
    String cacheKey = token + ":" + size;
    byte[] cached = cache.get(cacheKey);
    if (cached != null) return response(cached);
    boolean acquired = false;
    try {
      acquired = slots.tryAcquire(1500, TimeUnit.MILLISECONDS);
      if (!acquired || generation != this.generation || stopped(requestId)) return missing();
      // Checked again because another load of the same key may have finished while this one waited
      // for a slot.
      cached = cache.get(cacheKey);
      if (cached == null) cached = fetch(artwork, provider, generation, size, requestId);
      if (cached == null || generation != this.generation) return missing();
      cache.put(cacheKey, cached);
      return response(cached);
    } catch (InterruptedException ignored) {
      Thread.currentThread().interrupt();
      return missing();
    } catch (OutOfMemoryError failure) {
      // An out-of-memory decode empties the cache to free memory.
      cache.evictAll();
      Log.w("OmniArtwork", "Artwork decoding exceeded available memory");
      return missing();
    } catch (Exception ignored) {
      return missing();
    } finally {
      if (acquired) slots.release();
      if (requestId != null) pending.remove(requestId);
    }
  }

  private byte[] fetch(
      HttpUrl request,
      NativeProvider provider,
      int requestGeneration,
      int size,
      String requestId)
      throws Exception {
    HttpUrl current = request;
    // At most three requests are made, the original plus two redirects, each rechecked for clear
    // and cancel first.
    for (int redirects = 0; redirects < 3
        && requestGeneration == generation && !stopped(requestId); ++redirects) {
      Call call = client.newCall(new Request.Builder()
          .url(ArtworkPolicy.preferredTransport(current, ProviderHttp::allowsCleartextHost))
          .header("Accept", "image/avif,image/webp,image/png,image/jpeg,image/*;q=0.8")
          .get()
          .build());
      if (requestId != null) pending.put(requestId, call);
      if (stopped(requestId)) {
        call.cancel();
        return null;
      }
      try (Response response = call.execute()) {
        if (!response.isRedirect()) {
          // Declared length is checked up front, and the streamed size again in the loop since
          // length can be unknown (-1).
          if (!response.isSuccessful() || response.body() == null
              || response.body().contentLength() > MAX_DOWNLOAD) return null;
          String type = ProviderData.lower(response.header("Content-Type", ""));
          // SVG is refused; other image types, octet-stream or a missing type are accepted.
          if (type.contains("svg")
              || (!type.startsWith("image/") && !type.startsWith("application/octet-stream")
              && !type.isEmpty())) return null;
          InputStream input = response.body().byteStream();
          ByteArrayOutputStream output = new ByteArrayOutputStream();
          byte[] buffer = new byte[8192];
          for (int read; (read = input.read(buffer)) != -1;) {
            if (output.size() + read > MAX_DOWNLOAD || requestGeneration != generation
                || stopped(requestId)) return null;
            output.write(buffer, 0, read);
          }
          return resize(output.toByteArray(), size);
        }
        String location = response.header("Location");
        // Location is resolved against the request URL and must pass provider.checkArtwork; a
        // missing or rejected target ends with null.
        HttpUrl next = location == null
            ? null
            : response.request().url().resolve(location);
        next = next == null ? null : provider.checkArtwork(next.toString());
        if (next == null) return null;
        // After an HTTPS hop, a non-HTTPS target goes through preferredTransport with a predicate
        // that allows no cleartext host.
        if (response.request().url().isHttps() && !next.isHttps()) {
          next = ArtworkPolicy.preferredTransport(next, ignored -> false);
        }
        current = next;
      }
    }
    return null;
  }

  private boolean stopped(String requestId) {
    return requestId != null && cancelled.get(requestId) != null;
  }

  private byte[] resize(byte[] source, int maxDimension) {
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    BitmapFactory.decodeByteArray(source, 0, source.length, bounds);
    int longEdge = Math.max(bounds.outWidth, bounds.outHeight);
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || longEdge > 16384) return null;
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inSampleSize = 1;
    // Doubles the sample size until the rounded-up long edge fits, e.g. 3000 with limit 720 goes
    // 3000, 1500, 750, 375, giving sample 8.
    while ((longEdge + options.inSampleSize - 1) / options.inSampleSize > maxDimension) {
      options.inSampleSize *= 2;
    }
    Bitmap bitmap = BitmapFactory.decodeByteArray(source, 0, source.length, options);
    if (bitmap == null) return null;
    try {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      return bitmap.compress(Bitmap.CompressFormat.WEBP, 84, output) ? output.toByteArray() : null;
    } finally {
      bitmap.recycle();
    }
  }

  /**
   * no-store keeps the WebView from caching; this class's cache is used instead.
   */
  private WebResourceResponse response(byte[] bytes) {
    return new WebResourceResponse("image/webp", null, 200, "OK",
        Collections.singletonMap("Cache-Control", "no-store"), new ByteArrayInputStream(bytes));
  }

  private WebResourceResponse missing() {
    return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found",
        Collections.singletonMap("Cache-Control", "no-store"), new ByteArrayInputStream(new byte[0]));
  }
}
