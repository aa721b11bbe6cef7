/*
 * Holds the minimum alert type and two opt-in flags, both false unless set.
 */
package ch.admin.babs.alertswiss.shared.user

import ch.admin.babs.alertswiss.shared.cap.CapType
import java.io.Serializable

data class UserSettings(
    val meldungMinType: CapType,
    val wantsGpsPush: Boolean = false,
    val wantsSystemTestMeldungen: Boolean = false,
) : Serializable
