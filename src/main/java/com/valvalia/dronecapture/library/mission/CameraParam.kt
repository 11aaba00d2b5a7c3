/*
 * Holds a camera's image size in pixels and its diagonal field of view, and carries them between
 * Android components in a Parcel.
 */
package com.valvalia.dronecapture.library.mission

import android.os.Parcel
import android.os.Parcelable

/**
 * Camera metrics for calculation
 */
data class CameraParam(val imageWidth: Int, val imageHeight: Int, val fovDiagonal: Float) : Parcelable {
    /**
     * Reads the fields in the same order writeToParcel writes them: width, height, then field of
     * view. Changing the order on only one side would mix up the values.
     */
    private constructor(src: Parcel) : this(src.readInt(), src.readInt(), src.readFloat())

    constructor(param: CameraParam) : this(param.imageWidth, param.imageHeight, param.fovDiagonal)

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(imageWidth)
        dest.writeInt(imageHeight)
        dest.writeFloat(fovDiagonal)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<CameraParam> {
        override fun createFromParcel(source: Parcel): CameraParam {
            return CameraParam(source)
        }

        override fun newArray(size: Int): Array<CameraParam?> {
            return arrayOfNulls(size)
        }
    }
}
