/*
 * Integer width and height measured for a city label and its texture.
 */
package ch.admin.babs.alertswiss.shared.map

import java.io.Serializable

data class TextureSize(
    val width: Int,
    val height: Int
) : Serializable
