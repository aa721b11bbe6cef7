/*
 * Holds an expected hex digest; is512 picks SHA-512, otherwise SHA-256 by default.
 */
package ch.admin.babs.alertswiss.shared.signing

import java.io.Serializable

data class ShaChecksum (
    val checksum: String,
    val is512: Boolean = false,
): Serializable
