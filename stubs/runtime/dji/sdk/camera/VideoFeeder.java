// Stand-in for the DJI SDK's VideoFeeder: plain, not DJI's code. Its primary feed passes on the
// frames the camera of the aircraft on the link sends.
package dji.sdk.camera;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class VideoFeeder {
    private static final VideoFeeder INSTANCE = new VideoFeeder();

    private final Feed primaryVideoFeed = new Feed();

    private VideoFeeder() {
    }

    public static VideoFeeder getInstance() {
        return INSTANCE;
    }

    public VideoFeed getPrimaryVideoFeed() {
        return primaryVideoFeed;
    }

    void deliver(byte[] frame) {
        for (VideoDataListener listener : new ArrayList<>(primaryVideoFeed.listeners)) {
            listener.onReceive(frame, frame.length);
        }
    }

    public interface VideoDataListener {
        void onReceive(byte[] videoBuffer, int size);
    }

    public interface VideoFeed {
        boolean addVideoDataListener(VideoDataListener listener);
    }

    private static final class Feed implements VideoFeed {
        private final Set<VideoDataListener> listeners = new LinkedHashSet<>();

        @Override
        public boolean addVideoDataListener(VideoDataListener listener) {
            return listeners.add(listener);
        }
    }
}
