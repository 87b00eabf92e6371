/*
 * Serves a Flutter method channel that turns a local video path into a JPEG poster frame, along
 * with its display size and duration. onMethodCall checks and clamps the arguments, then hands
 * extractPoster to a two-thread pool. extractPoster reads metadata, grabs a sync frame near the
 * start and shrinks it on older Android versions. It then encodes the frame and posts the reply
 * through the activity's UI thread. The volatile disposed flag is shared by dispose, onMethodCall
 * and the reply helpers, so after dispose no new work is queued and pending replies are dropped.
 */
package com.solrodor.mobile;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Build;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.math.MathKt;
import kotlin.text.StringsKt;

final class VideoPreviewPlugin implements MethodChannel.MethodCallHandler {
  private final MethodChannel channel;
  private final FlutterActivity activity;
  private final ExecutorService executor;
  /**
   * Set by dispose and read from the platform, worker and UI threads, hence volatile; nothing here
   * sets it back to false.
   */
  private volatile boolean disposed;

  public VideoPreviewPlugin(FlutterActivity activity, FlutterEngine flutterEngine) {
    this.activity = activity;
    this.channel = new MethodChannel(
        flutterEngine.getDartExecutor().getBinaryMessenger(),
        "com.solrodor.mobile/video_preview");
    // Two workers cap the number of concurrent decodes; further requests wait in the pool's queue.
    this.executor = Executors.newFixedThreadPool(2);
    this.channel.setMethodCallHandler(this);
  }

  /**
   * Static entry used by kind 2 of VideoPosterRunnable; it runs the extraction on whatever thread
   * executes that runnable, which onMethodCall hands to this plugin's pool.
   */
  public static void runPosterExtraction(String path, int maxDimension, VideoPreviewPlugin plugin,
                                         MethodChannel.Result result) {
    plugin.extractPoster(path, maxDimension, result);
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    // Only extractPoster is served; any other method name is answered with notImplemented.
    if (!Intrinsics.areEqual(call.method, "extractPoster")) {
      result.notImplemented();
      return;
    }

    final String rawPath = call.argument("path");
    // A missing path becomes an empty string, so null and empty input both end in
    // invalid_arguments.
    final String path = StringsKt.trim(rawPath == null ? "" : rawPath).toString();
    if (path.isEmpty()) {
      result.error("invalid_arguments", "Video path is required.", null);
      return;
    }

    final Integer requestedMaxDimension = call.argument("maxDimension");
    // Clamped to 64..1280, with 640 as the default: null gives 640, 2000 gives 1280 and 10 gives
    // 64.
    final int maxDimension = Math.max(64, Math.min(
        requestedMaxDimension == null ? 640 : requestedMaxDimension,
        1280));

    // Checked after argument validation, so bad arguments still report invalid_arguments on a
    // disposed plugin; a disposed plugin queues no work.
    if (disposed) {
      result.error("disposed", "Video preview plugin is disposed.", null);
      return;
    }

    executor.execute(new VideoPosterRunnable(path, maxDimension, this, result));
  }

  /**
   * Runs on a pool thread. Success or any Throwable is posted to the UI thread as one reply, which
   * is skipped if the plugin is disposed by then. The bitmaps and the retriever are released in
   * finally on every path.
   */
  private void extractPoster(String path, int maxDimension,
                             MethodChannel.Result result) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    Bitmap frame = null;
    Bitmap output = null;

    try {
      // Any exception from here on ends in a poster_failed error through the catch below.
      retriever.setDataSource(path);

      // Missing or unparsable metadata becomes 0 through the parse helpers.
      final int durationMs = parseDuration(
          retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
      final int rawWidth = parseInt(
          retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
      final int rawHeight = parseInt(
          retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
      final int rotation = parseInt(
          retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
      // A quarter-turn rotation swaps the displayed width and height.
      final boolean quarterTurn = rotation == 90 || rotation == 270;
      // Example: raw 1920x1080 with rotation 90 gives width 1080 and height 1920.
      final int width = quarterTurn ? rawHeight : rawWidth;
      final int height = quarterTurn ? rawWidth : rawHeight;
      // Seeks 100 ms (the value is in microseconds) into clips longer than 200 ms; shorter clips
      // and clips of unknown duration use time 0.
      final long timeUs = durationMs > 200 ? 100_000L : 0L;

      // API 27+ decodes straight to a bitmap bounded by maxDimension on both sides; older versions
      // decode at full size and are scaled further down.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        frame = retriever.getScaledFrameAtTime(
            timeUs,
            MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
            maxDimension,
            maxDimension);
        // When no frame is found at the chosen time, the call retries at the start of the clip.
        if (frame == null) {
          frame = retriever.getScaledFrameAtTime(
              0L,
              MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
              maxDimension,
              maxDimension);
        }
      } else {
        frame = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        if (frame == null) {
          frame = retriever.getFrameAtTime(
              0L,
              MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        }
      }
      if (frame == null) throw new IllegalStateException("Unable to extract video frame.");

      output = frame;
      // Only the full-size frame from before API 27 needs scaling, and the aspect ratio is kept.
      // Example: 1920x1080 with maxDimension 640 gives scale min(0.333, 0.593) = 0.333, so the
      // result is 640x360.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1 &&
          (frame.getWidth() > maxDimension || frame.getHeight() > maxDimension)) {
        final float scale = Math.min(
            maxDimension / (float) frame.getWidth(),
            maxDimension / (float) frame.getHeight());
        // Kept at 1 pixel or more so that an extreme aspect ratio can't produce a zero dimension,
        // which createScaledBitmap rejects.
        final int scaledWidth = Math.max(1, MathKt.roundToInt(frame.getWidth() * scale));
        final int scaledHeight = Math.max(1, MathKt.roundToInt(frame.getHeight() * scale));
        output = Bitmap.createScaledBitmap(frame, scaledWidth, scaledHeight, true);
      }
      // The reported size is the rotated source size from metadata, not the poster's pixel size;
      // it falls back to the bitmap's size only when the metadata lacks a positive width or
      // height.
      final boolean knownSize = width > 0 && height > 0;
      final int outputWidth = knownSize ? width : output.getWidth();
      final int outputHeight = knownSize ? height : output.getHeight();

      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      // A false return or empty output counts as an encoding failure.
      final boolean encoded = output.compress(Bitmap.CompressFormat.JPEG, 82, stream);
      byte[] bytes = stream.toByteArray();
      if (!encoded || bytes.length == 0) {
        throw new IllegalStateException("Unable to encode video frame.");
      }

      Pair[] entries = new Pair[4];
      entries[0] = new Pair<>("bytes", bytes);
      entries[1] = new Pair<>("width", outputWidth);
      entries[2] = new Pair<>("height", outputHeight);
      entries[3] = new Pair<>("durationMs", durationMs);
      final Map payload = MapsKt.mapOf(entries);
      // toByteArray has already copied the bytes, so recycling the bitmaps in finally doesn't
      // touch the payload.
      activity.runOnUiThread(new PluginReplyRunnable(this, result, payload, 4));
    } catch (Throwable error) {
      // Catches Throwable so that errors such as out-of-memory also get a reply instead of leaving
      // the result unanswered.
      activity.runOnUiThread(new PluginReplyRunnable(this, result, error, 5));
    } finally {
      // output is the same object as frame unless a scaled copy was made; testing for that keeps
      // one bitmap from being recycled twice.
      if (output != null && output != frame) {
        try { output.recycle(); } catch (Throwable ignored) {}
      }
      if (frame != null) {
        try { frame.recycle(); } catch (Throwable ignored) {}
      }
      // Each release step swallows its own errors, so one failure can't skip the rest.
      try { retriever.release(); } catch (Throwable ignored) {}
    }
  }

  /**
   * Null, unparsable or negative values give 0.
   */
  private static int parseDuration(String value) {
    if (value == null) return 0;
    final Long parsed = StringsKt.toLongOrNull(value);
    if (parsed == null) return 0;
    final long durationMs = parsed;
    return (int) (durationMs < 0L ? 0L : durationMs);
  }

  /**
   * Null or unparsable values give 0.
   */
  private static int parseInt(String value) {
    if (value == null) return 0;
    final Integer parsed = StringsKt.toIntOrNull(value);
    return parsed != null ? parsed : 0;
  }

  public static void replySuccess(VideoPreviewPlugin plugin, MethodChannel.Result result, Map payload) {
    if (!plugin.disposed) result.success(payload);
  }

  /**
   * Uses the throwable's message when there is one, otherwise a generic message, always under code
   * poster_failed.
   */
  public static void replyError(VideoPreviewPlugin plugin, MethodChannel.Result result, Throwable error) {
    if (!plugin.disposed) {
      String message = error.getMessage();
      result.error("poster_failed", message == null ? "Unable to extract video frame." : message, null);
    }
  }

  /**
   * Sets the flag first so that in-flight replies are dropped, then unhooks the channel;
   * shutdownNow discards queued tasks and tries to interrupt running ones.
   */
  public void dispose() {
    disposed = true;
    channel.setMethodCallHandler(null);
    executor.shutdownNow();
  }
}
