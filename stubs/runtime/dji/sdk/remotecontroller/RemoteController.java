// Stand-in for the DJI SDK's RemoteController: plain, not DJI's code. The app names the type only.
package dji.sdk.remotecontroller;

import dji.sdk.base.BaseComponent;

public abstract class RemoteController extends BaseComponent {
}
