/*
 * Lists the built-in cameras, each with a display id, image width and height in pixels, and a
 * field of view in degrees, and turns an entry into a CameraParam. Mission reads that field of
 * view as the diagonal one when it computes ground distance per pixel. fromID maps a stored id
 * string back to its constant.
 */
package com.valvalia.dronecapture.library.mission;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public enum BuiltinCameraModel {

    /* ----------------- <id> ------------------- <width> <height> <FOV> */

    DJI_PHANTOM_3             ("Phantom 3",           4000, 3000, 94),
    DJI_PHANTOM_4             ("Phantom 4",           4000, 3000, 94),
    DJI_PHANTOM_4_ADV         ("Phantom 4 Advanced",  5472, 3648, 84),
    DJI_PHANTOM_4_PRO         ("Phantom 4 Pro",       5472, 3648, 84),
    DJI_PHANTOM_4_PRO_V2      ("Phantom 4 Pro V2",    5472, 3648, 84),
    DJI_PHANTOM_4_RTK         ("Phantom 4 RTK",       5472, 3648, 84),
    DJI_MAVIC_PRO             ("Mavic Pro",           4000, 3000, 78.8F),
    DJI_MAVIC_AIR             ("Mavic Air",           4000, 3000, 85),
    DJI_MAVIC_2_PRO           ("Mavic 2 Pro",         5472, 3648, 77),
    DJI_MAVIC_2_ZOOM          ("Mavic 2 Zoom",        4000, 3000, 83),
    DJI_SPARK                 ("Spark",               3968, 2976, 81.9F),
    DJI_X3                    ("Zenmuse X3",          4000, 3000, 94),
    DJI_X4S                   ("Zenmuse X4S",         5472, 3648, 84),
    DJI_X5                    ("Zenmuse X5",          4600, 3450, 72),
    DJI_X5R                   ("Zenmuse X5R",         4600, 3450, 72),
    DJI_X5S                   ("Zenmuse X5S",         5280, 3956, 72),
    DJI_Z3                    ("Zenmuse Z3",          4000, 3000, 89),
    DJI_Z30                   ("Zenmuse Z30",         5330, 4000, 73.44F),
    /**
     * A 640 x 512 image has a diagonal of about 820 pixels, so at the same altitude its ground
     * distance per pixel is far larger than that of the 4000 x 3000 entries.
     */
    DJI_XT                    ("Zenmuse XT",          640,  512,  86.5F);

    @NonNull
    private final String mID;
    private final int mImageWidth;
    private final int mImageHeight;
    private final float mFov;

    BuiltinCameraModel(@NonNull String id, int imageWidth, int imageHeight, float fov) {
        mID = id;
        mImageWidth = imageWidth;
        mImageHeight = imageHeight;
        mFov = fov;
    }

    @NonNull
    public String getID() {
        return mID;
    }

    // Returns a new parameter object on every call.
    @NonNull
    public CameraParam getCameraParam() {
        // The field of view is passed on unchanged, and Mission.getGSD halves it to get the
        // half-angle of the image diagonal.
        return new CameraParam(mImageWidth, mImageHeight, mFov);
    }

    @Nullable
    public static BuiltinCameraModel fromID(@NonNull String ID) {
        // Linear, case-sensitive match on the display id, not the constant name: "Phantom 3" finds
        // its constant, while "DJI_PHANTOM_3" matches nothing and returns null.
        for (BuiltinCameraModel m : BuiltinCameraModel.values()) {
            if (m.getID().equals(ID)) {
                return m;
            }
        }
        return null;
    }
}
