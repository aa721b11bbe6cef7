/*
 * Describes one image of a message by its URL key, MIME type, optional title and description, and
 * a ShaChecksum, as a serializable value.
 */
package ch.admin.babs.alertswiss.shared.cap

import ch.admin.babs.alertswiss.shared.signing.ShaChecksum
import java.io.Serializable

data class MeldungImage(
    val urlKey: String,
    val mimeType: String,
    val title: String?,
    val descriptionText: String?,
    val checksum: ShaChecksum
) : Serializable
