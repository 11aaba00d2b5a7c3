/*
 * Immutable record of one tracked aircraft: its code, heading, distance, warning level and
 * relative direction. Instances are assembled through the nested Builder, whose values the
 * constructor copies into final fields. They are delivered in arrays through Callback.onUpdate.
 * equals and hashCode cover all five values, so two states can be compared between updates or used
 * as keys.
 */
package dji.common.flightcontroller.adsb;

import android.support.annotation.NonNull;

public class AirSenseAirplaneState {
    private final String code;
    private final float heading;
    private final int distance;
    private final AirSenseWarningLevel warningLevel;
    private final AirSenseDirection relativeDirection;

    /**
     * Setters chain and may be called in any order. A setter that is never called leaves null for
     * the code and both enums, and 0 for heading and distance. build can be called repeatedly, and
     * each call makes a new state from the current values.
     */
    public static class Builder {
        private String code;
        private float heading;
        private int distance;
        private AirSenseWarningLevel warningLevel;
        private AirSenseDirection relativeDirection;

        public AirSenseAirplaneState build() {
            return new AirSenseAirplaneState(this);
        }

        public Builder code(String code) {
            this.code = code;
            return this;
        }

        public Builder heading(float heading) {
            this.heading = heading;
            return this;
        }

        public Builder distance(int distance) {
            this.distance = distance;
            return this;
        }

        public Builder relativeDirection(AirSenseDirection relativeDirection) {
            this.relativeDirection = relativeDirection;
            return this;
        }

        public Builder warningLevel(AirSenseWarningLevel warningLevel) {
            this.warningLevel = warningLevel;
            return this;
        }
    }

    public AirSenseAirplaneState(Builder builder) {
        this.code = builder.code;
        this.heading = builder.heading;
        this.distance = builder.distance;
        this.warningLevel = builder.warningLevel;
        this.relativeDirection = builder.relativeDirection;
    }

    public int hashCode() {
        int i = 0;
        int result = (getCode() != null ? getCode().hashCode() : 0) * 31;
        // A heading of 0.0f or -0.0f adds 0 to the hash, because both compare equal here. equals
        // still tells them apart through Float.compare, which only lets unequal states share a
        // hash, so the contract holds.
        if (getHeading() != 0.0f) {
            i = Float.floatToIntBits(getHeading());
        }
        // Multiply-by-31 chain over the fields. For example, a null code, heading 0, distance 5
        // and null enums give ((5*31)+0)*31+0 = 4805.
        return ((((((((result + i) * 31) + getDistance()) * 31) + (getWarningLevel() != null ? getWarningLevel().hashCode() : 0)) * 31) + (getRelativeDirection() != null ? getRelativeDirection().hashCode() : 0)));
    }

    public String getCode() {
        return this.code;
    }

    public float getHeading() {
        return this.heading;
    }

    public int getDistance() {
        return this.distance;
    }

    public AirSenseWarningLevel getWarningLevel() {
        return this.warningLevel;
    }

    public AirSenseDirection getRelativeDirection() {
        return this.relativeDirection;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AirSenseAirplaneState that = (AirSenseAirplaneState) o;
        // Float.compare makes a NaN heading equal to NaN and separates 0.0f from -0.0f. The enum
        // fields are compared by identity.
        if (Float.compare(that.getHeading(), getHeading()) == 0 && getDistance() == that.getDistance() && (getCode() != null ? getCode().equals(that.getCode()) : that.getCode() == null) && getWarningLevel() == that.getWarningLevel() && getRelativeDirection() == that.getRelativeDirection()) {
            return true;
        }
        return false;
    }

    /**
     * Receives a non-null array holding the current states on each update.
     */
    public interface Callback {
        void onUpdate(@NonNull AirSenseAirplaneState[] airSenseAirplaneStateArr);
    }
}
