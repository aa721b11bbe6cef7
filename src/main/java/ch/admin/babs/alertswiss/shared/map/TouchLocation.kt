/*
 * A touch point's x and y coordinates, held as floats and serializable.
 */
package ch.admin.babs.alertswiss.shared.map

import java.io.Serializable

data class TouchLocation(
    val x: Float,
    val y: Float
) : Serializable
