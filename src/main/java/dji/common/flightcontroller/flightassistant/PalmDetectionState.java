/*
 * Maps between palm-detection states and their integer codes. find turns a received code into a
 * constant, and value returns the code.
 */
package dji.common.flightcontroller.flightassistant;

public enum PalmDetectionState {
    IDLE(0),
    RECOGNIZING(1),
    CONTROLLING(2),
    OTHER(100);
    
    private final int data;

    private PalmDetectionState(int data) {
        this.data = data;
    }

    /**
     * Scans the constants in declaration order for an exact code match. Unknown codes fall back to
     * IDLE, not OTHER: find(100) returns OTHER, but find(5) returns IDLE.
     */
    public static PalmDetectionState find(int data) {
        PalmDetectionState fallback = IDLE;
        PalmDetectionState[] values = values();
        int i = 0;
        int length = values.length;
        while (i < length) {
            PalmDetectionState item = values[i];
            if (item._equals(data)) {
                return item;
            }
            i++;
        }
        return fallback;
    }

    public boolean _equals(int anotherVal) {
        return this.data == anotherVal;
    }

    public int value() {
        return this.data;
    }
}
