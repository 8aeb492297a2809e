/*
 * Host stand-in for the device's video encoder, used by the start and FeedbackTest: Robolectric's
 * MediaRecorder writes nothing, so on stop this shadow writes to the output path as many bytes as
 * the encoder would have recorded between start and stop on the host's clock, at the video bit
 * rate that was set. A stop right after the start writes nothing.
 */
package com.obteza.colonyonline;

import android.media.MediaRecorder;
import android.os.SystemClock;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class EncodingMediaRecorder extends ShadowMediaRecorder {
    private long started;

    @Implementation
    @Override
    protected void start() {
        super.start();
        started = SystemClock.uptimeMillis();
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        long bytes = (SystemClock.uptimeMillis() - started) * getVideoEncodingBitRate() / 8 / 1000;
        if (bytes <= 0) return;
        try (RandomAccessFile out = new RandomAccessFile(getOutputPath(), "rw")) {
            out.setLength(bytes);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
