/*
 * Maps integer codes to interfered-terminal kinds, and find turns a raw code back into its
 * constant by a linear scan.
 */
package dji.common.airlink;

public enum SDRInterferedTerminal {
    Ground(1),
    UAV(2),
    Non(255);

    private int value;

    private SDRInterferedTerminal(int value) {
        this.value = value;
    }

    public static SDRInterferedTerminal find(int value) {
        // Non is the fallback, so find(7) returns Non, just as find(255) does.
        SDRInterferedTerminal result = Non;
        for (int i = 0; i < SDRInterferedTerminal.values().length; ++i) {
            if (SDRInterferedTerminal.values()[i]._equals(value)) {
                result = SDRInterferedTerminal.values()[i];
                break;
            }
        }
        return result;
    }

    public boolean _equals(int other) {
        return this.value == other;
    }

    public int value() {
        return this.value;
    }
}
