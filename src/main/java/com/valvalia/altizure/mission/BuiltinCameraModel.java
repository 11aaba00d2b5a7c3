/*
 * Enumerates fixed camera presets, each constant overriding two abstract methods: getID returns a
 * display string and getCameraParam builds a CameraParam from image width, image height and
 * diagonal field of view in degrees. fromID maps a string back to its constant by scanning
 * values() in declaration order. Several constants share identical parameters; for example, 4000
 * by 3000 at 94 degrees appears three times, so only the ID, not the parameters, tells constants
 * apart.
 */
package com.valvalia.altizure.mission;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Known camera models and their parameters.
 */
public enum BuiltinCameraModel {
    DJI_PHANTOM_3 {
        @Override
        @NonNull
        public String getID() {
            return "Phantom 3";
        }


        @Override
        @NonNull
        public CameraParam getCameraParam() {
            // A new CameraParam is built on every call, so each caller gets its own object.
            return new CameraParam(4000, 3000, 94);
        }
    },
    DJI_PHANTOM_4 {
        @Override
        @NonNull
        public String getID() {
            return "Phantom 4";
        }


        @Override
        @NonNull
        public CameraParam getCameraParam() {
            return new CameraParam(4000, 3000, 94);
        }
    },
    DJI_PHANTOM_4_ADV {
        @Override
        @NonNull
        public String getID() {
            return "Phantom 4 Advanced";
        }


        @Override
        @NonNull
        public CameraParam getCameraParam() {
            // 5472 by 3648 is a 3:2 frame, unlike the 4:3 frames such as 4000 by 3000.
            return new CameraParam(5472, 3648, 84);
        }
    },
    DJI_PHANTOM_4_PRO {
        @Override
        @NonNull
        public String getID() {
            return "Phantom 4 Pro";
        }


        @Override
        @NonNull
        public CameraParam getCameraParam() {
            return new CameraParam(5472, 3648, 84);
        }
    },
    DJI_MAVIC_PRO {
        @Override
        @NonNull
        public String getID() {
            return "Mavic Pro";
        }


        @Override
        @NonNull
        public CameraParam getCameraParam() {
            // Fractional angles need the f suffix because the constructor takes a float, while
            // whole numbers like 94 widen to float without it.
            return new CameraParam(4000, 3000, 78.8f);
        }
    },
    DJI_SPARK {
        @Override
        @NonNull
        public String getID() {
            return "Spark";
        }


        @Override
        @NonNull
        public CameraParam getCameraParam() {
            return new CameraParam(3968, 2976, 81.9f);
        }
    },
    DJI_X3 {
        @Override
        @NonNull
        public String getID() {
            return "Zenmuse X3";
        }


        @Override
        @NonNull
        public CameraParam getCameraParam() {
            return new CameraParam(4000, 3000, 94);
        }
    },
    DJI_X4S {
        @Override
        @NonNull
        public String getID() {
            return "Zenmuse X4S";
        }


        @Override
        @NonNull
        public CameraParam getCameraParam() {
            return new CameraParam(5472, 3648, 84);
        }
    },
    DJI_X5 {
        @Override
        @NonNull
        public String getID() {
            return "Zenmuse X5";
        }


        @Override
        @NonNull
        public CameraParam getCameraParam() {
            return new CameraParam(4600, 3450, 72);
        }
    },
    DJI_X5R {
        @Override
        @NonNull
        public String getID() {
            return "Zenmuse X5R";
        }


        @Override
        @NonNull
        public CameraParam getCameraParam() {
            return new CameraParam(4600, 3450, 72);
        }
    },
    DJI_X5S {
        @Override
        @NonNull
        public String getID() {
            return "Zenmuse X5S";
        }


        @Override
        @NonNull
        public CameraParam getCameraParam() {
            return new CameraParam(5280, 3956, 72);
        }
    },
    DJI_Z3 {
        @Override
        @NonNull
        public String getID() {
            return "Zenmuse Z3";
        }


        @Override
        @NonNull
        public CameraParam getCameraParam() {
            return new CameraParam(4000, 3000, 89);
        }
    },
    DJI_Z30 {
        @Override
        @NonNull
        public String getID() {
            return "Zenmuse Z30";
        }


        @Override
        @NonNull
        public CameraParam getCameraParam() {
            return new CameraParam(5330, 4000, 73.44f);
        }
    },
    DJI_XT {
        @Override
        @NonNull
        public String getID() {
            return "Zenmuse XT";
        }


        @Override
        @NonNull
        public CameraParam getCameraParam() {
            // At 640 by 512, this is far below the other entries and gives a 5:4 frame.
            return new CameraParam(640, 512, 86.5f);
        }
    };


    /**
     * IDs must stay unique, because fromID returns the first constant whose ID matches, so a
     * duplicate would leave later constants unreachable by ID.
     */
    @NonNull
    public abstract String getID();

    /**
     * Every constant overrides this, since the enum supplies no shared default.
     */
    @NonNull
    public abstract CameraParam getCameraParam();

    /**
     * Linear search with case-sensitive equals, so an ID such as "spark" finds nothing; a null
     * argument also yields null, since equals(null) is false.
     */
    @Nullable
    public static BuiltinCameraModel fromID(@NonNull final String id) {
        for (BuiltinCameraModel m : BuiltinCameraModel.values()) {
            if (m.getID().equals(id)) {
                return m;
            }
        }
        // Unknown IDs fall through to null, which callers must check before use.
        return null;
    }
}
