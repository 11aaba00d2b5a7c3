// Stand-in for the DJI SDK's BatteryState: plain snapshot, not DJI's code. The stand-in battery
// computes the values from its charge.
package dji.common.battery;

public class BatteryState {
    private final int fullChargeCapacity, chargeRemaining, chargeRemainingInPercent, voltage, current;
    private final int lifetimeRemaining, numberOfDischarges;
    private final float temperature;

    /** Capacities in mAh, voltage in mV, current in mA (negative while discharging). */
    public BatteryState(int fullChargeCapacity, int chargeRemaining, int chargeRemainingInPercent, int voltage,
                        int current, float temperature, int lifetimeRemaining, int numberOfDischarges) {
        this.fullChargeCapacity = fullChargeCapacity;
        this.chargeRemaining = chargeRemaining;
        this.chargeRemainingInPercent = chargeRemainingInPercent;
        this.voltage = voltage;
        this.current = current;
        this.temperature = temperature;
        this.lifetimeRemaining = lifetimeRemaining;
        this.numberOfDischarges = numberOfDischarges;
    }

    public int getFullChargeCapacity() { return fullChargeCapacity; }

    public int getChargeRemaining() { return chargeRemaining; }

    public int getChargeRemainingInPercent() { return chargeRemainingInPercent; }

    public int getVoltage() { return voltage; }

    public int getCurrent() { return current; }

    public float getTemperature() { return temperature; }

    public int getLifetimeRemaining() { return lifetimeRemaining; }

    public int getNumberOfDischarges() { return numberOfDischarges; }

    public interface Callback {
        void onUpdate(BatteryState state);
    }
}
