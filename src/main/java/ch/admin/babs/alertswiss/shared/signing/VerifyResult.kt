/*
 * Outcome of a verification: isOk defaults to false, and embeddedJson may be null.
 */
package ch.admin.babs.alertswiss.shared.signing

import java.io.Serializable

data class VerifyResult (
    val isOk: Boolean = false,
    val embeddedJson: String?,
): Serializable
