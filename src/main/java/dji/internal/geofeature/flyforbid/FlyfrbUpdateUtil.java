/*
 * Decides whether the current position calls for a fresh data check.
 */
package dji.internal.geofeature.flyforbid;

import dji.midware.data.forbid.FlyForbidProtocol;
import dji.midware.data.forbid.util.FlyforbidUtils;

public class FlyfrbUpdateUtil {

    public static boolean needCheckDataUpdate(double curLat, double curLng,
                                              double lastLat, double lastLng, long lastStamp) {
        double curDis = FlyforbidUtils.getDistance(curLat, curLng, lastLat, lastLng);
        // True when the distance exceeds SEARCH_RADIUS or more than 18,000,000 ms (five hours)
        // have passed since lastStamp.
        return curDis > FlyForbidProtocol.SEARCH_RADIUS
                || System.currentTimeMillis() - lastStamp > (5 * 60 * 60 * 1000);
    }
}
