package is.obrevik.mtv.stubs;

import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.SystemClock;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the device's playback capture, which Robolectric does not give. consent() is the
 * Intent that the screen-capture consent hands back when the user allows it: it carries a
 * projection token, from which the real MediaProjectionManager.getMediaProjection makes a
 * MediaProjection. An AudioRecord built with an AudioPlaybackCaptureConfiguration then records
 * the device's playback, here a steady 440 Hz tone at a quarter of full scale, paced by the
 * device's clock: one second of samples for each second that passes.
 */
@Implements(AudioRecord.Builder.class)
public class PlaybackCapture {
    private static final Map<AudioRecord, ShadowAudioRecord.AudioRecordSource> captures = new WeakHashMap<>();
    @RealObject private AudioRecord.Builder builder;

    /** The consent's answer: a projection that may capture audio. */
    public static Intent consent() {
        Binder token = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
            new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                Class<?> type = method.getReturnType();
                if (method.getName().equals("asBinder")) return token;
                return type == boolean.class ? Boolean.TRUE : type == int.class ? 0 : null;
            });
        token.attachInterface(projection, IMediaProjection.Stub.DESCRIPTOR);
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
        return new Intent().putExtras(extras);
    }

    /** Where a device registers an audio policy for the capture, this records the tone instead. */
    @Implementation
    protected AudioRecord buildAudioPlaybackCaptureRecord() {
        AudioFormat format = ReflectionHelpers.getField(builder, "mFormat");
        int size = ReflectionHelpers.getField(builder, "mBufferSizeInBytes");
        AudioRecord record = new AudioRecord.Builder().setAudioFormat(format).setBufferSizeInBytes(size).build();
        synchronized (captures) {
            captures.put(record, new Tone(format.getSampleRate(), format.getChannelCount()));
            ShadowAudioRecord.setSourceProvider(r -> { synchronized (captures) { return captures.getOrDefault(r, new ShadowAudioRecord.AudioRecordSource() {}); } });
        }
        return record;
    }

    private static final class Tone implements ShadowAudioRecord.AudioRecordSource {
        private final int rate, channels;
        private long started = -1, frames;

        Tone(int rate, int channels) { this.rate = rate; this.channels = channels; }

        @Override public synchronized int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            long now = SystemClock.elapsedRealtime();
            if (started < 0) started = now;
            long due = (now - started) * rate / 1000 - frames;
            if (due <= 0) {
                // Nothing recorded yet: wait a little real time, then let the reader look again.
                try { Thread.sleep(10); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
                return 0;
            }
            int count = (int) Math.min(size / channels, due);
            for (int i = 0; i < count; i++) {
                short sample = (short) Math.round(8192 * Math.sin(2 * Math.PI * 440 * (frames + i) / rate));
                for (int c = 0; c < channels; c++) data[offset + i * channels + c] = sample;
            }
            frames += count;
            return count * channels;
        }
    }
}
