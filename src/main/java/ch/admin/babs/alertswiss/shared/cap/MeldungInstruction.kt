/*
 * Pairs instruction text with an optional pictogram id, which is null when none is given.
 */
package ch.admin.babs.alertswiss.shared.cap

import java.io.Serializable

data class MeldungInstruction(
    val pictogrammId: String?,
    val instruction: String
) : Serializable
