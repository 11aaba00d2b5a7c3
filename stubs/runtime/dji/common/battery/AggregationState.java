// Stand-in for the DJI SDK's battery AggregationState: plain snapshot, not DJI's code. Sent only by
// products with more than one battery.
package dji.common.battery;

public class AggregationState {
    private final int chargeRemainingInPercent;

    public AggregationState(int chargeRemainingInPercent) {
        this.chargeRemainingInPercent = chargeRemainingInPercent;
    }

    public int getChargeRemainingInPercent() { return chargeRemainingInPercent; }

    public interface Callback {
        void onUpdate(AggregationState state);
    }
}
