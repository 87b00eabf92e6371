/*
 * Drives extractPoster on the video_preview channel against videos scripted by video lines. It
 * checks the poster reply, rotation and the errors for bad calls and for a call after destroy.
 */
package com.solrodor.mobile;

import static org.junit.Assert.assertEquals;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.io.File;
import java.util.Collections;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class VideoPreviewTest extends AppTest {
    private static final String CALL = "call com.solrodor.mobile/video_preview extractPoster ";
    private static final String ERROR = "error com.solrodor.mobile/video_preview extractPoster ";

    @Test
    public void extractsAPosterWithItsSizeAndDuration() throws Exception {
        String path = File.createTempFile("clip", ".mp4").getPath();
        // The reply keeps the video's own 1920 by 1080 size and 5000 ms duration even though
        // maxDimension is 320, and its poster bytes come as b64 text with slashes escaped.
        assertSaid(play(
                        "video " + path + " 1920 1080 5000 320",
                        CALL + "{\"path\":\"" + path + "\",\"maxDimension\":320}"),
                "reply com.solrodor.mobile/video_preview extractPoster {\"bytes\":\"b64:\\/9j\\/",
                "\"width\":1920,\"height\":1080,\"durationMs\":5000}");
    }

    @Test
    public void turnsQuarterRotationsAndRefusesBadCalls() throws Exception {
        String path = File.createTempFile("clip", ".mp4").getPath();
        // With a rotation of 90 the reported size swaps to 1080 by 1920. A call without a path
        // gives invalid_arguments, and a path that does not exist gives poster_failed.
        assertSaid(play(
                        "video " + path + " 1920 1080 4000 320 90",
                        CALL + "{\"path\":\"" + path + "\",\"maxDimension\":320}",
                        CALL + "{\"maxDimension\":320}",
                        CALL + "{\"path\":\"" + path + ".missing\",\"maxDimension\":320}"),
                "\"width\":1080,\"height\":1920,\"durationMs\":4000}",
                ERROR + "invalid_arguments",
                ERROR + "poster_failed");
        // The plugin is taken from the activity before destroy, so it can still be called directly
        // afterwards.
        VideoPreviewPlugin plugin = ReflectionHelpers.getField(session.activity(), "videoPreview");
        play("destroy");
        String[] code = new String[1];
        // Only error records a code; if success or notImplemented were called instead, code[0]
        // stays null and the check fails.
        plugin.onMethodCall(new MethodCall("extractPoster", Collections.singletonMap("path", path)),
                new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                    }

                    @Override
                    public void error(String errorCode, String message, Object details) {
                        code[0] = errorCode;
                    }

                    @Override
                    public void notImplemented() {
                    }
                });
        assertEquals("disposed", code[0]);
    }
}
