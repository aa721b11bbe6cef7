/*
 * Serializable value pairing a latitude with a longitude, compared by value.
 */
package ch.admin.babs.alertswiss.shared.cap

import java.io.Serializable

data class Location(
    val latitude: Double,
    val longitude: Double
) : Serializable
