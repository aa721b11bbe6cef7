/*
 * Links a Canton with a CapType level; neither field may be null.
 */
package ch.admin.babs.alertswiss.shared.user

import ch.admin.babs.alertswiss.shared.cap.Canton
import ch.admin.babs.alertswiss.shared.cap.CapType
import java.io.Serializable

data class Favorite (
    val canton: Canton,
    val level: CapType,
): Serializable
