// Stand-in for the DJI SDK's Battery: plain, lets the app run without an aircraft; not DJI's code. It
// keeps its charge (set by the test's own call), derives voltage and energy from it, and reports
// its state to the callbacks the app sets; a product with several batteries also reports their
// aggregate.
package dji.sdk.battery;

import dji.common.battery.AggregationState;
import dji.common.battery.BatteryState;
import dji.sdk.base.BaseComponent;
import dji.sdk.base.BaseProduct;

import java.util.List;

public class Battery extends BaseComponent {
    private static final int FULL_CHARGE_MAH = 5870;
    private static final int EMPTY_CELL_MV = 3500;
    private static final int FULL_CELL_MV = 4350;
    private static AggregationState.Callback aggregationStateCallback;

    private final int numberOfCells;
    private int percent = 100;
    private BatteryState.Callback stateCallback;

    /** Stand-in only: made by the stand-in product, fully charged. */
    public Battery(int index, int numberOfCells) {
        this.index = index;
        this.numberOfCells = numberOfCells;
    }

    public static void setAggregationStateCallback(AggregationState.Callback callback) {
        aggregationStateCallback = callback;
    }

    public void setStateCallback(BatteryState.Callback callback) {
        stateCallback = callback;
    }

    public int getNumberOfCells() {
        return numberOfCells;
    }

    /** Stand-in only: the test's own call. */
    public void setChargeRemainingInPercent(int percent) {
        this.percent = percent;
    }

    /** Stand-in only. */
    public int getChargeRemainingInPercent() {
        return percent;
    }

    @Override
    protected void onTick(BaseProduct product) {
        if (stateCallback != null) {
            int cellMillivolts = EMPTY_CELL_MV + (FULL_CELL_MV - EMPTY_CELL_MV) * percent / 100;
            stateCallback.onUpdate(new BatteryState(FULL_CHARGE_MAH, FULL_CHARGE_MAH * percent / 100, percent,
                    cellMillivolts * numberOfCells, -1000, 30f, 100, 0));
        }
        List<Battery> all = product.getBatteries();
        if (aggregationStateCallback != null && all.size() > 1 && all.get(0) == this) {
            int sum = 0;
            for (Battery battery : all) {
                sum += battery.percent;
            }
            aggregationStateCallback.onUpdate(new AggregationState(sum / all.size()));
        }
    }
}
