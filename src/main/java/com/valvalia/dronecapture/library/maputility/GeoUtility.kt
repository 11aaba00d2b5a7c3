/*
 * Stateless helpers that convert between Google Maps LatLng and GeoCoordinate2D, and that measure
 * distance or planar offset between two points.
 */
package com.valvalia.dronecapture.library.maputility

import com.valvalia.maputility.coordinate.Distance
import com.valvalia.maputility.coordinate.EquirectangularPoint
import com.valvalia.maputility.coordinate.EquirectangularProjection
import com.valvalia.maputility.coordinate.GeoCoordinate2D
import com.google.android.gms.maps.model.LatLng

object GeoUtility {
    fun distance(from: LatLng, to: LatLng): Float {
        // Passes raw degrees to Distance.between and narrows the Double result to Float, so very
        // large or very fine distances lose precision.
        return Distance.between(from.latitude, from.longitude, to.latitude, to.longitude).toFloat()
    }

    fun vector(
        fromLatitude: Double,
        fromLongitude: Double,
        toLatitude: Double,
        toLongitude: Double
    ): EquirectangularPoint {
        // The projection is centred on the start point, so the returned point is the end point's
        // offset from the start, not an absolute position.
        return EquirectangularProjection(fromLatitude, fromLongitude).fromGeo(toLatitude, toLongitude)
    }

    fun vector(from: LatLng, to: LatLng): EquirectangularPoint {
        return vector(from.latitude, from.longitude, to.latitude, to.longitude)
    }

    fun getLatLng(coordinate: GeoCoordinate2D): LatLng {
        return LatLng(coordinate.latitude, coordinate.longitude)
    }

    fun getGeoCoordinate(latLng: LatLng): GeoCoordinate2D {
        return GeoCoordinate2D(latLng.latitude, latLng.longitude)
    }
}
