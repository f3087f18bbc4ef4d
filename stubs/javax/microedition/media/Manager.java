/*
 * Stand-in for the handset's media player (JSR-135 Manager and its Player), for running the
 * MIDlet in MicroEmulator, whose own Manager reports no content type and sends no player event.
 * It sits ahead of the emulator on the run and test class paths and never goes into the MIDlet
 * jar. MP3 is decoded by JLayer and played through JavaSound, or through JLayer's silent device
 * where the machine has no output line; the other types play silently, of unknown length.
 */
package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.Vector;
import java.util.WeakHashMap;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.decoder.SampleBuffer;
import javazoom.jl.player.AudioDevice;
import javazoom.jl.player.JavaSoundAudioDevice;
import javazoom.jl.player.NullAudioDevice;

public final class Manager {

    private static final String[] TYPES = { "audio/mpeg", "audio/x-ms-wma", "audio/3gpp", "audio/3gpp2", "audio/mp4" };

    /** The bytes read from each stream, so a new player on the same stream plays the same song. */
    private static final Map<InputStream, byte[]> CONTENT = Collections.synchronizedMap(new WeakHashMap<InputStream, byte[]>());

    /**
     * The protocol is ignored here, and the same five types come back for any protocol, whereas
     * JSR-135 answers per protocol.
     */
    public static String[] getSupportedContentTypes(String protocol) {
        return (String[]) TYPES.clone();
    }

    /**
     * A null stream is not rejected here, while JSR-135 throws IllegalArgumentException for one.
     */
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        return new StreamPlayer(stream, type);
    }

    private static final class StreamPlayer implements Player, Runnable {
        private final InputStream stream;
        private final String type;
        private final Vector listeners = new Vector();
        private byte[] content;
        private int state = UNREALIZED;
        private long duration = TIME_UNKNOWN;
        private long mediaTime;
        private long startedAt;
        private volatile Thread playback;

        StreamPlayer(InputStream stream, String type) {
            this.stream = stream;
            this.type = type;
        }

        public void realize() throws MediaException {
            checkOpen();
            if (state == UNREALIZED) {
                state = REALIZED;
            }
        }

        public void prefetch() throws MediaException {
            realize();
            if (state != REALIZED) {
                return;
            }
            if ("audio/mpeg".equals(type)) {
                content = CONTENT.get(stream);
                try {
                    if (content == null) {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];
                        for (int n; (n = stream.read(buffer)) != -1;) {
                            bytes.write(buffer, 0, n);
                        }
                        content = bytes.toByteArray();
                        CONTENT.put(stream, content);
                    }
                    Bitstream frames = new Bitstream(new ByteArrayInputStream(content));
                    float ms = 0;
                    for (Header h; (h = frames.readFrame()) != null; frames.closeFrame()) {
                        ms += h.ms_per_frame();
                    }
                    if (ms == 0) {
                        throw new MediaException("no MPEG audio frame");
                    }
                    duration = (long) (ms * 1000);
                } catch (IOException e) {
                    throw new MediaException(e.toString());
                } catch (JavaLayerException e) {
                    throw new MediaException(e.toString());
                }
            }
            state = PREFETCHED;
        }

        public synchronized void start() throws MediaException {
            prefetch();
            if (state == STARTED) {
                return;
            }
            startedAt = System.currentTimeMillis();
            state = STARTED;
            if (content != null) {
                playback = new Thread(this);
                playback.start();
            }
            send(PlayerListener.STARTED, new Long(mediaTime));
        }

        /**
         * This does nothing in this stub: the state stays STARTED, playback goes on and no STOPPED
         * event is sent, unlike JSR-135, which pauses the player and returns it to PREFETCHED.
         */
        public void stop() {
        }

        /**
         * This is empty here, whereas JSR-135 releases resources and drops a prefetched player
         * back to REALIZED.
         */
        public void deallocate() {
        }

        /**
         * No CLOSED event reaches the listeners here, unlike JSR-135, which delivers one on close.
         */
        public synchronized void close() {
            playback = null;
            state = CLOSED;
            listeners.removeAllElements();
        }

        public synchronized long setMediaTime(long now) throws MediaException {
            checkOpen();
            mediaTime = Math.max(0, duration == TIME_UNKNOWN ? now : Math.min(now, duration));
            return mediaTime;
        }

        public synchronized long getMediaTime() {
            if (state != STARTED) {
                return mediaTime;
            }
            long now = mediaTime + (System.currentTimeMillis() - startedAt) * 1000;
            return duration == TIME_UNKNOWN ? now : Math.min(now, duration);
        }

        public int getState() {
            return state;
        }

        public long getDuration() {
            return duration;
        }

        public String getContentType() {
            return type;
        }

        /**
         * The count is ignored, so playback runs once, whereas JSR-135 repeats it count times,
         * with -1 meaning forever.
         */
        public void setLoopCount(int count) {
        }

        public void addPlayerListener(PlayerListener listener) {
            if (state != CLOSED && listener != null && !listeners.contains(listener)) {
                listeners.addElement(listener);
            }
        }

        public void removePlayerListener(PlayerListener listener) {
            listeners.removeElement(listener);
        }

        public Control[] getControls() {
            return new Control[0];
        }

        public Control getControl(String name) {
            return null;
        }

        /** Decodes from the media time and plays until closed or at the end. */
        public void run() {
            Thread self = Thread.currentThread();
            long from = mediaTime;
            long began = startedAt;
            AudioDevice device = null;
            try {
                Bitstream frames = new Bitstream(new ByteArrayInputStream(content));
                Decoder decoder = new Decoder();
                device = new JavaSoundAudioDevice();
                device.open(decoder);
                boolean silent = false;
                float ms = 0;
                for (Header h; playback == self && (h = frames.readFrame()) != null; frames.closeFrame()) {
                    ms += h.ms_per_frame();
                    if (ms * 1000 <= from) {
                        continue;
                    }
                    SampleBuffer samples = (SampleBuffer) decoder.decodeFrame(h, frames);
                    if (!silent) {
                        try {
                            device.write(samples.getBuffer(), 0, samples.getBufferLength());
                            continue;
                        } catch (JavaLayerException noLine) {
                            device.close();
                            device = new NullAudioDevice();
                            device.open(decoder);
                            silent = true;
                        }
                    }
                    device.write(samples.getBuffer(), 0, samples.getBufferLength());
                    // The silent device takes samples at once: keep to the clock instead.
                    long ahead = began + (long) ms - from / 1000 - System.currentTimeMillis();
                    if (ahead > 0) {
                        Thread.sleep(ahead);
                    }
                }
                // At the end no END_OF_MEDIA event is sent and the state stays STARTED, unlike
                // JSR-135, which fires END_OF_MEDIA and moves the player back to PREFETCHED.
                if (playback == self) {
                    device.flush();
                }
            } catch (Exception e) {
                if (playback == self) {
                    send(PlayerListener.ERROR, e.toString());
                }
            } finally {
                if (device != null) {
                    device.close();
                }
            }
        }

        private void checkOpen() {
            if (state == CLOSED) {
                throw new IllegalStateException("player is closed");
            }
        }

        private void send(String event, Object data) {
            Vector targets = (Vector) listeners.clone();
            for (int i = 0; i < targets.size(); i++) {
                ((PlayerListener) targets.elementAt(i)).playerUpdate(this, event, data);
            }
        }
    }
}
