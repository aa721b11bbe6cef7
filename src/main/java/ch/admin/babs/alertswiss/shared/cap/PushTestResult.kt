/*
 * Pairs a CapUpdateResultType with the push-test model. From PushManagerImpl the model is non-null
 * exactly when the result is OKAY.
 */
package ch.admin.babs.alertswiss.shared.cap

import java.io.Serializable

data class PushTestResult (
    val result: CapUpdateResultType,
    val pushTest: PushTestPushModel?
)  : Serializable {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as PushTestResult

        return (result == other.result &&
                pushTest == other.pushTest)
    }
}
