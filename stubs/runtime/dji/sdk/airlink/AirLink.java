// Stand-in for the DJI SDK's AirLink: plain, not DJI's code. The app names the type only.
package dji.sdk.airlink;

import dji.sdk.base.BaseComponent;

public class AirLink extends BaseComponent {
    private AirLink() {
    }
}
