/*
 * Carries only the push-test identifier read from a verified payload. Instances are equal when the
 * identifiers match.
 */
package ch.admin.babs.alertswiss.shared.cap

import java.io.Serializable

data class PushTestPushModel (
    val pushTestId: String
)  : Serializable {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as PushTestPushModel

        return pushTestId == other.pushTestId
    }
}
