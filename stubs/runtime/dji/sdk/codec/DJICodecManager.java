// Stand-in for the DJI SDK's DJICodecManager: plain, not DJI's code. There is no decoder here: it
// keeps the count of frames it was sent for the surface it was made for.
package dji.sdk.codec;

import android.content.Context;
import android.graphics.SurfaceTexture;

public class DJICodecManager {
    private int frames;

    public DJICodecManager(Context context, SurfaceTexture surface, int width, int height) {
    }

    public void sendDataToDecoder(byte[] videoBuffer, int size) {
        frames++;
    }

    public void cleanSurface() {
        frames = 0;
    }

    public boolean hasVideoData() {
        return frames > 0;
    }
}
