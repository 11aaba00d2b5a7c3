/*
 * Holds a camera's image size in pixels and its diagonal field of view in final fields, and can be
 * passed between Android components through Parcelable.
 */
package com.valvalia.altizure.mission;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.FloatRange;
import android.support.annotation.NonNull;

/**
 * Camera parameters used by the drone.
 */
public class CameraParam implements Parcelable {
    final int imageWidth, imageHeight;
    /**
     * "Diagonal Field of View" is a common measurement parameter for cameras.
     */
    @FloatRange(from = 0.0, to = 180.0)
    final float fovDiagonal;


    /**
     * The FloatRange bound is only an annotation, so the constructor stores any value unchecked.
     */
    CameraParam(final int imageWidth, final int imageHeight, final float fovDiagonal) {
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.fovDiagonal = fovDiagonal;
    }

    /**
     * Copy constructor; since all fields are primitives, the copy shares nothing with the source.
     */
    CameraParam(@NonNull final CameraParam cameraParam) {
        this.imageWidth = cameraParam.imageWidth;
        this.imageHeight = cameraParam.imageHeight;
        this.fovDiagonal = cameraParam.fovDiagonal;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The write order (width, then height, then angle) must match the read order in the
        // private Parcel constructor, or values land in the wrong fields.
        dest.writeInt(this.imageWidth);
        dest.writeInt(this.imageHeight);
        dest.writeFloat(this.fovDiagonal);
    }

    private CameraParam(@NonNull Parcel in) {
        this.imageWidth = in.readInt();
        this.imageHeight = in.readInt();
        this.fovDiagonal = in.readFloat();
    }

    /**
     * Android looks up this static CREATOR field to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<CameraParam> CREATOR = new Parcelable.Creator<CameraParam>() {
        @Override
        public CameraParam createFromParcel(@NonNull Parcel source) {
            return new CameraParam(source);
        }

        @NonNull
        @Override
        public CameraParam[] newArray(int size) {
            return new CameraParam[size];
        }
    };
}
