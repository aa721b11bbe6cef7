/*
 * Latitude and longitude as Float, each defaulting to 0f when omitted.
 */
package ch.admin.babs.alertswiss.shared.user

import java.io.Serializable

data class GpsPosition (
    val latitude: Float = 0f,
    val longitude: Float = 0f,
): Serializable
