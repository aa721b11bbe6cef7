/*
 * Pairs a canton code with its display name; neither may be null.
 */
package ch.admin.babs.alertswiss.shared.user

import java.io.Serializable

data class CantonConfiguration (
    val canton: String,
    val cantonName: String,
): Serializable
