/*
 * Serializable canton that pairs an identifier code with a display name.
 */
package ch.admin.babs.alertswiss.shared.cap

import java.io.Serializable

data class Canton(
    val identifier: String,
    val name: String
) : Serializable
