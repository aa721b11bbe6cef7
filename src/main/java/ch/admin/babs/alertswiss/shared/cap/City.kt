package ch.admin.babs.alertswiss.shared.cap

import java.io.Serializable

data class City(
    val name: String,
    val location: Location
) : Serializable
