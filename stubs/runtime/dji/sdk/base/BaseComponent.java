// Stand-in for the DJI SDK's BaseComponent: plain, lets the app run without an aircraft; not DJI's
// code. Components of a stand-in product are driven by the product's tick (onTick).
package dji.sdk.base;

public abstract class BaseComponent {
    protected int index;
    private ComponentListener componentListener;

    public void setComponentListener(ComponentListener listener) {
        componentListener = listener;
    }

    public int getIndex() {
        return index;
    }

    /** Stand-in only: called by the powered product ten times a second (every TICK_MS). */
    protected void onTick(BaseProduct product) {
    }

    public interface ComponentListener {
        void onConnectivityChange(boolean isConnected);
    }
}
