/*
 * Lists the drone models the library can name, each paired with a fixed display string through an
 * abstract property that every constant overrides. Besides specific products, it has two generic
 * entries, UNKNOWN and DJI_UNKNOWN.
 */
package com.valvalia.dronecapture.library.drone

/**
 * Declaration order fixes each constant's ordinal and natural ordering, so inserting or reordering
 * entries changes those values for any code that compares, sorts or stores them.
 */
enum class DroneModel {
    UNKNOWN {
        override val modelName: String
            get() = "Unknown"
    },
    DJI_UNKNOWN {
        override val modelName: String
            get() = "DJI Unknown"
    },
    DJI_PHANTOM_2_VISION {
        override val modelName: String
            get() = "DJI Phantom 2 Vision"
    },
    DJI_PHANTOM_3_STANDARD {
        override val modelName: String
            get() = "DJI Phantom 3 Standard"
    },
    DJI_PHANTOM_3_4K {
        override val modelName: String
            get() = "DJI Phantom 3 4K"
    },
    DJI_PHANTOM_3_ADV {
        override val modelName: String
            get() = "DJI Phantom 3 Advanced"
    },
    DJI_PHANTOM_3_PRO {
        override val modelName: String
            get() = "DJI Phantom 3 Professional"
    },
    DJI_PHANTOM_4 {
        override val modelName: String
            get() = "DJI Phantom 4"
    },
    DJI_PHANTOM_4_ADV {
        override val modelName: String
            get() = "DJI Phantom 4 Advanced"
    },
    DJI_PHANTOM_4_PRO {
        override val modelName: String
            get() = "DJI Phantom 4 Pro"
    },
    DJI_PHANTOM_4_PRO_V2 {
        override val modelName: String
            get() = "DJI Phantom 4 Pro V2"
    },
    DJI_PHANTOM_4_RTK {
        override val modelName: String
            get() = "DJI Phantom 4 RTK"
    },
    DJI_MAVIC_PRO {
        override val modelName: String
            get() = "DJI Mavic Pro"
    },
    DJI_MAVIC_AIR {
        override val modelName: String
            get() = "DJI Mavic Air"
    },
    DJI_MAVIC_2_PRO {
        override val modelName: String
            get() = "DJI Mavic 2 Pro"
    },
    DJI_MAVIC_2_ZOOM {
        override val modelName: String
            get() = "DJI Mavic 2 Zoom"
    },
    DJI_SPARK {
        override val modelName: String
            get() = "DJI Spark"
    },
    DJI_INSPIRE_1 {
        override val modelName: String
            get() = "DJI Inspire 1"
    },
    DJI_INSPIRE_1_PRO {
        override val modelName: String
            get() = "DJI Inspire 1 Pro"
    },
    DJI_INSPIRE_1_RAW {
        override val modelName: String
            get() = "DJI Inspire 1 Raw"
    },
    DJI_INSPIRE_2 {
        override val modelName: String
            get() = "DJI Inspire 2"
    },
    DJI_M100 {
        override val modelName: String
            get() = "DJI M100"
    },
    DJI_M600 {
        override val modelName: String
            get() = "DJI M600"
    },
    DJI_M600_PRO {
        override val modelName: String
            get() = "DJI M600 Pro"
    },
    DJI_M200 {
        override val modelName: String
            get() = "DJI M200"
    },
    DJI_M210 {
        override val modelName: String
            get() = "DJI M210"
    },
    DJI_M210_RTK {
        override val modelName: String
            get() = "DJI M200 RTK"
    },
    DJI_A3 {
        override val modelName: String
            get() = "DJI A3"
    },
    DJI_N3 {
        override val modelName: String
            get() = "DJI N3"
    },
    /**
     * Kotlin needs the semicolon after this last constant because the enum body goes on with a
     * member declaration.
     */
    DJI_Z3 {
        override val modelName: String
            get() = "DJI Zenmuse Z3"
    };

    /**
     * Because this is abstract, each new constant must supply its own string or the enum fails to
     * compile. The value is a fixed label written by hand, not derived from the constant's name().
     */
    abstract val modelName: String
}
