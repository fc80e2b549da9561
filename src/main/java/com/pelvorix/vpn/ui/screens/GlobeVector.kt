/*
 * Converts longitude and latitude in degrees into a point on the unit sphere, with y toward the
 * north pole and lon 0, lat 0 at (0, 0, 1).
 */
package com.pelvorix.vpn.ui.screens

import kotlin.math.cos
import kotlin.math.sin

/** Immutable world-space point used by globe math. */
internal data class GlobeVector(
  val x: Float,
  val y: Float,
  val z: Float,
) {
  companion object {
    fun at(
      lon: Double,
      lat: Double,
    ): GlobeVector {
      val lonRad = Math.toRadians(lon)
      val latRad = Math.toRadians(lat)
      // Example: lon 90, lat 0 gives roughly (1, 0, 0).
      return GlobeVector(
        x = (cos(latRad) * sin(lonRad)).toFloat(),
        y = sin(latRad).toFloat(),
        z = (cos(latRad) * cos(lonRad)).toFloat(),
      )
    }
  }
}
