/*
 * Lists the drone and flight-hardware models the app distinguishes. Each constant overrides
 * getName with a constant-specific body to supply its own human-readable display string. Two
 * fallbacks, UNKNOWN and DJI_UNKNOWN, come first, followed by the named DJI models.
 */
package com.valvalia.altizure.drone;

import android.support.annotation.NonNull;

/**
 * Constants keep their declared order, so inserting one in the middle shifts ordinal() for every
 * later constant, which matters to any code that stores or compares ordinals.
 */
public enum DroneModel {


    /**
     * Generic fallback whose display name carries no brand.
     */
    UNKNOWN {
        @NonNull
        @Override
        public String getName() {
            return "Unknown";
        }
    },


    /**
     * Fallback that still carries the DJI brand in its display name.
     */
    DJI_UNKNOWN {
        @NonNull
        @Override
        public String getName() {
            return "DJI Unknown";
        }
    },

    DJI_PHANTOM_2_VISION {
        @NonNull
        @Override
        public String getName() {
            return "DJI Phantom 2 Vision";
        }
    },


    /**
     * The Phantom 3 line has one constant per edition: Standard, 4K, Advanced and Professional,
     * each spelled out in full in its display name.
     */
    DJI_PHANTOM_3_STANDARD {
        @NonNull
        @Override
        public String getName() {
            return "DJI Phantom 3 Standard";
        }
    },


    DJI_PHANTOM_3_4K {
        @NonNull
        @Override
        public String getName() {
            return "DJI Phantom 3 4K";
        }
    },


    DJI_PHANTOM_3_ADV {
        @NonNull
        @Override
        public String getName() {
            return "DJI Phantom 3 Advanced";
        }
    },


    DJI_PHANTOM_3_PRO {
        @NonNull
        @Override
        public String getName() {
            return "DJI Phantom 3 Professional";
        }
    },


    /**
     * The Phantom 4 family follows the same pattern, with the base model plus Advanced and Pro
     * editions.
     */
    DJI_PHANTOM_4 {
        @NonNull
        @Override
        public String getName() {
            return "DJI Phantom 4";
        }
    },


    DJI_PHANTOM_4_ADV {
        @NonNull
        @Override
        public String getName() {
            return "DJI Phantom 4 Advanced";
        }
    },


    DJI_PHANTOM_4_PRO {
        @NonNull
        @Override
        public String getName() {
            return "DJI Phantom 4 Pro";
        }
    },


    DJI_MAVIC_PRO {
        @NonNull
        @Override
        public String getName() {
            return "DJI Mavic Pro";
        }
    },


    DJI_SPARK {
        @NonNull
        @Override
        public String getName() {
            return "DJI Spark";
        }
    },


    DJI_INSPIRE_1 {
        @NonNull
        @Override
        public String getName() {
            return "DJI Inspire 1";
        }
    },


    DJI_INSPIRE_1_PRO {
        @NonNull
        @Override
        public String getName() {
            return "DJI Inspire 1 Pro";
        }
    },


    DJI_INSPIRE_1_RAW {
        @NonNull
        @Override
        public String getName() {
            return "DJI Inspire 1 Raw";
        }
    },


    DJI_INSPIRE_2 {
        @NonNull
        @Override
        public String getName() {
            return "DJI Inspire 2";
        }
    },


    /**
     * The M-series constants keep their short model codes in the display string rather than a
     * longer marketing name.
     */
    DJI_M100 {
        @NonNull
        @Override
        public String getName() {
            return "DJI M100";
        }
    },


    DJI_M600 {
        @NonNull
        @Override
        public String getName() {
            return "DJI M600";
        }
    },


    DJI_M600_PRO {
        @NonNull
        @Override
        public String getName() {
            return "DJI M600 Pro";
        }
    },


    DJI_M200 {
        @NonNull
        @Override
        public String getName() {
            return "DJI M200";
        }
    },

    DJI_M210 {
        @NonNull
        @Override
        public String getName() {
            return "DJI M210";
        }
    },


    DJI_M210_RTK {
        @NonNull
        @Override
        public String getName() {
            return "DJI M200 RTK";
        }
    },


    /**
     * The last three constants are displayed as DJI A3, DJI N3 and DJI Zenmuse Z3; Z3 ends with
     * the semicolon that closes the constant list before the abstract method.
     */
    DJI_A3 {
        @NonNull
        @Override
        public String getName() {
            return "DJI A3";
        }
    },


    DJI_N3 {
        @NonNull
        @Override
        public String getName() {
            return "DJI N3";
        }
    },


    DJI_Z3 {
        @NonNull
        @Override
        public String getName() {
            return "DJI Zenmuse Z3";
        }
    };


    /**
     * Abstract, so every constant must supply a body; a new constant without one fails to compile.
     * All returned strings are fixed literals and never null.
     */
    @NonNull
    public abstract String getName();

}
