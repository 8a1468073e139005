/*
 * Turns an HTTP media URL into a file descriptor and format name for the player, choosing a path
 * from the first response in open. An HLS playlist is followed to a media playlist and its MPEG-TS
 * segments are copied in order into a pipe by a background thread. A progressive file whose ranged
 * first response covers it from byte 0 is exposed on API 26+ through a seekable proxy descriptor
 * that reissues Range requests on seeks. Anything else is streamed once through a pipe. Each
 * request goes through connect, which releases the previous call and response first, so one
 * exchange is held at a time. cancel and close set closed, which every loop and read checks, and
 * failures on worker threads are kept for error() rather than thrown.
 */
package uk.vallaren.omniplayer;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.os.ProxyFileDescriptorCallback;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.system.ErrnoException;
import android.system.OsConstants;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

final class MediaSource implements AutoCloseable, PlaybackInput {
  /**
   * Redirects are followed by hand in request so each hop passes the policy checks, failed
   * connections are not retried by the client, and the pool keeps no idle connections.
   */
  private static final OkHttpClient HTTP = PublicNetwork.direct(new OkHttpClient.Builder())
      .followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false)
      .connectionPool(new ConnectionPool(0, 1, TimeUnit.SECONDS))
      .protocols(Collections.singletonList(Protocol.HTTP_1_1))
      .connectTimeout(8, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).build();
  private static final Pattern RANGE = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)");
  private final String url;
  private final PlaybackRedirects redirectPolicy;
  /**
   * The in-flight call, published under the lock so cancel() can abort a blocking execute.
   */
  private Call currentCall;
  /**
   * True while MediaCallBoundary.enter has no matching exit; releaseConnection clears it so exit
   * runs once per enter.
   */
  private boolean ownsConnection;
  private volatile Response response;
  private InputStream input;
  private volatile ParcelFileDescriptor descriptor;
  private HandlerThread reader;
  /**
   * File position that the next byte of input comes from; onRead compares it with the requested
   * position to decide whether a new Range request is needed.
   */
  private long offset;
  private volatile boolean closed;
  /**
   * Stays empty until a worker-side failure; it is only set while not closed, so a user cancel is
   * never reported as an error.
   */
  private volatile String inputError = "";
  private String mediaFormat;

  MediaSource(String url, PlaybackRedirects redirectPolicy) {
    this.url = url;
    this.redirectPolicy = redirectPolicy;
  }

  void open(Context context, String requestedFormat, boolean requiresRandomAccess) throws Exception {
    mediaFormat = requestedFormat;
    try {
      // A Range header is sent only when random access is not required and the format is not HLS,
      // and only such a request can lead to the seekable path.
      boolean useRange = !requiresRandomAccess && !"hls".equals(requestedFormat);
      HttpUrl initialUrl = redirectPolicy.initial(url);
      PlaybackRecovery recovery = new PlaybackRecovery(SystemClock.elapsedRealtime());
      Response initial;
      try {
        initial = connect(initialUrl, 0, useRange, recovery);
      } catch (ProviderHttp.Failure failure) {
        // A 416 to the ranged probe is retried once without Range, which then leads to the pipe
        // path; other failures propagate.
        if (!useRange || failure.status != 416) throw failure;
        initial = connect(initialUrl, 0, false, recovery);
      }
      String type = ProviderData.lower(initial.header("Content-Type", ""));
      // HLS is recognised by the requested format, an mpegurl content type, or a body beginning
      // "#EXTM3U"; the pipe then carries concatenated TS segments, hence "mpegts".
      if ("hls".equals(requestedFormat) || type.contains("mpegurl") || looksLikePlaylist(initial)) {
        HlsFeed feed = hlsFeed(initial);
        mediaFormat = "mpegts";
        openPipe(feed::write);
        return;
      }
      validateProgressive(initial);
      mediaFormat = progressiveFormat(type, requestedFormat);
      if ("unknown".equals(mediaFormat)) throw new ProviderHttp.Failure("stream_format");
      input = initial.body().byteStream();
      Matcher accepted = RANGE.matcher(initial.header("Content-Range", ""));
      // Needs a 206 whose range starts at 0, e.g. "bytes 0-4999/5000"; the initial body then lines
      // up with offset 0 and group 3 gives the size.
      boolean wholeFile = initial.code() == 206 && accepted.matches() && "0".equals(accepted.group(1));
      // Proxy file descriptors exist from API 26 (O) onward.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && useRange && wholeFile) {
        try {
          openSeekable(context, initialUrl, Long.parseLong(accepted.group(3)));
          return;
        } catch (IOException | RuntimeException ignored) {
          if (reader != null) reader.quitSafely();
          reader = null;
        }
      }
      openPipe(output -> copy(input, output));
    } catch (Exception failure) {
      close();
      throw failure;
    }
  }

  /**
   * peekBody reads at most 10 bytes without consuming them, so the same body can still be
   * streamed; byte-order marks are removed before the check.
   */
  private boolean looksLikePlaylist(Response succeeded) throws IOException {
    byte[] header = succeeded.peekBody(10).bytes();
    String value = new String(header, StandardCharsets.UTF_8).replace("\uFEFF", "");
    return value.startsWith("#EXTM3U");
  }

  private Response connect(HttpUrl target, long position, boolean range) throws Exception {
    return connect(target, position, range, null);
  }

  /**
   * The recovery argument is null for seeks, variant and segment requests, so only the first
   * request in open is ever retried; if closed is already set, the boundary is exited at once and
   * nothing is sent.
   */
  private Response connect(
      HttpUrl target, long position, boolean range, PlaybackRecovery recovery) throws Exception {
    releaseConnection();
    MediaCallBoundary.enter();
    synchronized (this) {
      if (closed) {
        MediaCallBoundary.exit();
        throw new ProviderHttp.Failure("cancelled");
      }
      ownsConnection = true;
    }
    try {
      return request(target, position, range, recovery);
    } catch (Exception failure) {
      releaseConnection();
      throw failure;
    }
  }

  /**
   * Loops until a successful response, following redirects through chain and retrying through
   * recovery; every hop must pass isApproved and the cleartext-host rule before it is sent.
   */
  private Response request(
      HttpUrl target,
      long position,
      boolean range,
      PlaybackRecovery recovery) throws Exception {
    PlaybackRedirects.Chain chain = redirectPolicy.new Chain(target);
    while (!closed) {
      if (!redirectPolicy.isApproved(target)) {
        throw new ProviderHttp.Failure("stream_destination");
      }
      if (!target.isHttps() && !ProviderHttp.allowsCleartextHost(target.host())) {
        throw new ProviderHttp.Failure("blocked_cleartext");
      }
      // Identity encoding makes Range and Content-Range offsets refer to the stored file bytes
      // rather than a compressed body.
      Request.Builder request = new Request.Builder().url(target)
          .header("Accept-Encoding", "identity").header("Connection", "close");
      if (range) request.header("Range", "bytes=" + position + "-");
      Call activeCall = HTTP.newCall(request.build());
      synchronized (this) {
        if (closed) throw new ProviderHttp.Failure("cancelled");
        currentCall = activeCall;
      }
      Response attempt;
      try {
        attempt = activeCall.execute();
      } catch (IOException failure) {
        // An I/O failure is retried only when a recovery is present and agrees, and never after a
        // cancel.
        if (closed || activeCall.isCanceled() || recovery == null
            || !recovery.retry(failure, SystemClock.elapsedRealtime())) {
          throw failure;
        }
        activeCall.cancel();
        continue;
      }
      if (!attempt.isSuccessful()) {
        int status = attempt.code();
        String redirect = attempt.header("Location");
        // The failed response is closed before the next hop, after reading Location from it.
        activeCall.cancel();
        attempt.close();
        if (PlaybackRedirects.isRedirect(status)) {
          target = chain.follow(
              redirect,
              status,
              redirectStatus -> Log.i("OmniRedirect", "Playback redirect status " + redirectStatus));
          continue;
        }
        // Other non-success statuses are retried if recovery allows, otherwise reported with their
        // status code.
        if (recovery == null || !recovery.retry(status, SystemClock.elapsedRealtime())) {
          throw ProviderHttp.streamFailure(status);
        }
        continue;
      }
      // Stored under the same lock cancel uses, so a cancel racing execute either finds this
      // response in releaseConnection or is caught by the closed check here.
      synchronized (this) {
        if (closed) {
          attempt.close();
          throw new ProviderHttp.Failure("cancelled");
        }
        response = attempt;
      }
      return attempt;
    }
    // Reached only when closed was set between iterations.
    throw new ProviderHttp.Failure("cancelled");
  }

  /**
   * Matches the MIME type without parameters, e.g. "video/mp4; codecs=avc1" gives "mp4"; any other
   * type returns the fallback, which open rejects when it is "unknown".
   */
  static String progressiveFormat(String type, String fallback) {
    String mimeType = type.split(";", 2)[0].trim();
    switch (mimeType) {
      case "video/mp4":
        return "mp4";
      case "video/mp2t":
        return "mpegts";
      case "video/x-matroska":
        return "mkv";
      case "video/x-msvideo":
        return "avi";
      default:
        return fallback;
    }
  }

  /**
   * contains() catches compound types such as "application/vnd.apple.mpegurl"; a rejected response
   * is closed and reported as "parse" with its status code.
   */
  private void validateProgressive(Response succeeded) throws Exception {
    String type = ProviderData.lower(succeeded.header("Content-Type", ""));
    if (type.contains("html") || type.contains("mpegurl") || type.contains("json")
        || type.contains("dash+xml") || succeeded.body() == null) {
      succeeded.close();
      throw new ProviderHttp.Failure("parse", succeeded.code());
    }
  }

  /**
   * The peeked body's length is the number of bytes buffered, so more than MAX_BYTES means the
   * playlist is too large; the response is closed after parsing either way.
   */
  private HlsPlaylist parsePlaylist(Response response) throws Exception {
    try (Response ignored = response) {
      ResponseBody body = response.peekBody(HlsPlaylist.MAX_BYTES + 1);
      if (body.contentLength() > HlsPlaylist.MAX_BYTES) throw new ProviderHttp.Failure("hls_playlist");
      return HlsPlaylist.read(body.byteStream());
    }
  }

  /**
   * Follows variant entries to a media playlist, allowing two variant hops: the third throws;
   * current tracks the post-redirect URL so relative segment URIs resolve against it.
   */
  private HlsFeed hlsFeed(Response requested) throws Exception {
    HttpUrl current = requested.request().url();
    HlsPlaylist playlist = parsePlaylist(requested);
    int variants = 0;
    while (playlist.variant != null) {
      if (variants++ >= 2) throw new ProviderHttp.Failure("hls_playlist");
      Response response = connect(
          redirectPolicy.mediaResource(current, playlist.variant), 0, false);
      current = response.request().url();
      playlist = parsePlaylist(response);
    }
    return new HlsFeed(current, playlist);
  }

  private final class HlsFeed {
    private HttpUrl base;
    private HlsPlaylist playlist;
    private long next;

    HlsFeed(HttpUrl url, HlsPlaylist first) {
      base = url;
      playlist = first;
      // A live playlist starts three segments from its end, e.g. firstSequence 100 with 10
      // segments gives next 107; an ended one starts at its first segment.
      long skipped = first.ended ? 0 : Math.max(0, first.segments.size() - 3);
      next = first.firstSequence + skipped;
    }

    void write(OutputStream output) throws Exception {
      long stalledAt = SystemClock.elapsedRealtime();
      while (!closed) {
        long first = playlist.firstSequence;
        long availableEnd = first + playlist.segments.size();
        // If the live window has moved past next, lost segments are skipped rather than failing.
        if (next < first) next = first;
        while (!closed && next < availableEnd) {
          HttpUrl segment = redirectPolicy.mediaResource(
              base, playlist.segments.get((int) (next - first)));
          try (Response response = connect(segment, 0, false)) {
            validateProgressive(response);
            byte[] start = response.peekBody(1).bytes();
            // MPEG-TS packets begin with the 0x47 sync byte.
            if (start.length == 0 || start[0] != 0x47) {
              throw new ProviderHttp.Failure("hls_variant");
            }
            copy(response.body().byteStream(), output);
          }
          // Releases the boundary and clears currentCall after each segment, so the next connect
          // starts clean.
          releaseConnection();
          ++next;
          stalledAt = SystemClock.elapsedRealtime();
        }
        if (closed || playlist.ended) return;
        // With no new segment for max(30 s, three target durations) the feed fails, e.g. a 6 s
        // target gives 18 s, so 30 s applies.
        if (SystemClock.elapsedRealtime() - stalledAt
            > Math.max(30_000, playlist.targetSeconds * 3_000)) {
          throw new ProviderHttp.Failure("hls_stalled");
        }
        // Waits max(0.5 s, half the target duration) in 200 ms steps so closed is noticed quickly,
        // e.g. a 6 s target waits 3000 ms.
        int delay = Math.max(500, playlist.targetSeconds * 500);
        for (int waited = 0; !closed && waited < delay; waited += 200) Thread.sleep(200);
        if (closed) return;
        try (Response refreshed = connect(base, 0, false)) {
          base = refreshed.request().url();
          playlist = parsePlaylist(refreshed);
          // A refreshed playlist that turns into a variant playlist is rejected.
          if (playlist.variant != null) throw new ProviderHttp.Failure("hls_variant");
        }
      }
    }
  }

  /**
   * Copies in 64 KiB chunks until end of stream, or returns early without error once closed is
   * set.
   */
  private void copy(InputStream source, OutputStream output) throws IOException {
    byte[] buffer = new byte[65536];
    int read;
    while (!closed && (read = source.read(buffer)) != -1) output.write(buffer, 0, read);
  }

  interface PipeWriter {
    void write(OutputStream output) throws Exception;
  }

  /**
   * The read end becomes descriptor and a new thread fills the write end; closing that stream when
   * the writer returns ends the stream for the reader, and the connection is released in every
   * case.
   */
  private void openPipe(PipeWriter writer) throws IOException {
    ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createReliablePipe();
    descriptor = pipe[0];
    ParcelFileDescriptor output = pipe[1];
    new Thread(() -> {
      try (ParcelFileDescriptor.AutoCloseOutputStream stream =
          new ParcelFileDescriptor.AutoCloseOutputStream(output)) {
        try {
          writer.write(stream);
        } catch (Exception failure) {
          if (!closed) {
            inputError = failure instanceof ProviderHttp.Failure
                ? failure.getMessage()
                : "The connection to the stream was interrupted. Reconnect to try again.";
          }
        }
      } catch (IOException ignored) {
      } finally {
        releaseConnection();
      }
    }, "OmniPlayer media input").start();
  }

  /**
   * Callbacks run on the reader thread's looper; onRead continues the current stream for
   * sequential reads and, on a seek, closes it and requests bytes from the new position, which
   * must answer 206 starting exactly there, e.g. offset 1000 and a read at 5000000 sends
   * "bytes=5000000-".
   */
  private void openSeekable(Context context, HttpUrl entry, long length) throws IOException {
    reader = new HandlerThread("OmniPlayer media reads");
    reader.start();
    StorageManager storage = context.getSystemService(StorageManager.class);
    descriptor = storage.openProxyFileDescriptor(
        ParcelFileDescriptor.MODE_READ_ONLY,
        new ProxyFileDescriptorCallback() {
          @Override
          public long onGetSize() {
            return length;
          }

          @Override
          public int onRead(long position, int requested, byte[] data)
              throws ErrnoException {
            if (closed) throw new ErrnoException("read", OsConstants.EIO);
            if (position >= length) return 0;
            try {
              if (position != offset) {
                Response previous = response;
                if (previous != null) previous.close();
                Response seeked = connect(entry, position, true);
                validateProgressive(seeked);
                Matcher accepted = RANGE.matcher(seeked.header("Content-Range", ""));
                if (seeked.code() != 206 || !accepted.matches()
                    || Long.parseLong(accepted.group(1)) != position) {
                  throw new IOException();
                }
                input = seeked.body().byteStream();
                offset = position;
              }
              // Caps the read at the remaining length, e.g. length 5000, position 4990, requested
              // 4096 gives 10; a short body returns fewer bytes.
              int wanted = (int) Math.min(requested, length - position);
              int total = 0;
              while (total < wanted) {
                int read = input.read(data, total, wanted - total);
                if (read == -1) break;
                total += read;
              }
              offset += total;
              return total;
            } catch (Exception failure) {
              if (!closed) {
                inputError = failure instanceof ProviderHttp.Failure
                    ? failure.getMessage()
                    : "The provider could not read the requested part of the stream.";
              }
              // Every failure reaches the player as EIO, with the reason kept in inputError.
              throw new ErrnoException("read", OsConstants.EIO);
            }
          }

          @Override
          public void onRelease() {
            reader.quitSafely();
          }
        }, new Handler(reader.getLooper()));
  }

  /**
   * Valid only after open succeeded.
   */
  @Override public FileDescriptor descriptor() { return descriptor.getFileDescriptor(); }
  @Override public String format() { return mediaFormat; }
  @Override public String error() { return inputError; }
  @Override public synchronized void cancel() {
    // closed is set before the release so running loops stop instead of opening new requests.
    closed = true;
    releaseConnection();
  }

  /**
   * Takes and clears currentCall and response under the lock, so a second call finds nothing to
   * cancel and exits the boundary only if still owned.
   */
  private synchronized void releaseConnection() {
    Call activeCall = currentCall;
    currentCall = null;
    Response activeResponse;
    try {
      if (activeCall != null) activeCall.cancel();
      activeResponse = response;
      response = null;
      // Once the call is cancelled, closing the response can race the reader thread's timed read
      // in Okio ("Unbalanced enter/exit"); the cancel has already closed the socket.
      if (activeResponse != null) {
        try {
          activeResponse.close();
        } catch (IllegalStateException readerStillInside) {
        }
      }
    } finally {
      if (ownsConnection) {
        ownsConnection = false;
        MediaCallBoundary.exit();
      }
    }
  }

  /**
   * The descriptor and reader thread are released even if cancel throws.
   */
  @Override public void close() {
    try {
      cancel();
    } finally {
      try {
        if (descriptor != null) descriptor.close();
      } catch (IOException ignored) {
      }
      if (reader != null) reader.quitSafely();
    }
  }
}
